package misc;

/**
 * Runs a command line through /bin/sh, so that redirections and quoted arguments work, and hands
 * back what it wrote to standard output once it has ended.
 */
public class OsHelper {

	public static String excuteCommand(String cmd) {
		SystemCommand systemCommand = new SystemCommand(new String[] { "/bin/sh", "-c", cmd }, null, true);
		systemCommand.makeItSo();
		// Standard error goes to System.err and is not part of what is returned.
		if (systemCommand.getStandardError() != null && systemCommand.getStandardError().length() > 0) {
			System.err.print(systemCommand.getStandardError());
		}
		// No output comes back as "", so callers need not check for null.
		return systemCommand.getStandardOut() == null ? "" : systemCommand.getStandardOut();
	}
}
