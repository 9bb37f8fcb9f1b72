/*
 * Runs an external command as a child process and collects its standard output, standard error and
 * exit status. A constructor only records the command, environment, working directory and capture
 * flag. makeItSo then starts the process, drains both output pipes on separate StreamReaderThread
 * instances, waits for exit, joins the readers and stores the results. destroy kills a started
 * process and performs the same collection steps. Until one of those two methods has run, the
 * getters return null output and exit value 0.
 */
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;

public class SystemCommand implements Serializable {

	private static final long serialVersionUID = -6057303895055874647L;

	/**
	 * Splits on runs of whitespace, so "ls  -l /tmp" becomes [ls, -l, /tmp]; quoting is not
	 * honoured, and a leading space yields an empty first element.
	 */
	private static final String WHITESPACE = "\\s+";

	private String[] commandAndArguments; // Could be anything. A script, an
											// application, a unix command,
											// etc.
	private String[] environmentVariables; // NAME=VALUE pairs.
	private File workingDirectory;
	/**
	 * The reader threads fill these buffers; every constructor creates them before initialize, so
	 * makeItSo and destroy can read them even when exec fails.
	 */
	private StringBuffer standardOutBuffer;
	private StringBuffer standardErrorBuffer;

	/**
	 * Null when capture is off or the stream produced no bytes, because getOutput maps an empty
	 * buffer to null.
	 */
	private String standardOut;
	private String standardError;

	private Process process; // The java.lang.Process of the command.

	private boolean isOutputCaptured;
	/**
	 * Stays 0 until a run finishes, and is set to -1 when exec throws before a Process exists.
	 */
	private int exitValue;

	private StreamReaderThread standardOutThread;
	private StreamReaderThread standardErrorThread;

	private InputStream inputStream;
	private InputStream errorStream;

	/**
	 * This constructor turns capture off, though both streams are still read and discarded.
	 */
	public SystemCommand(String commandAndArguments) {

		this.standardOutBuffer = new StringBuffer();
		this.standardErrorBuffer = new StringBuffer();

		this.initialize(this.splitCommandAndArguments(commandAndArguments), null, null, false);
	}

	public SystemCommand(String commandAndArguments, boolean isOutputCaptured) {

		this.standardOutBuffer = new StringBuffer();
		this.standardErrorBuffer = new StringBuffer();

		this.initialize(this.splitCommandAndArguments(commandAndArguments), null, null, isOutputCaptured);
	}

	public SystemCommand(String commandAndArguments, File workingDirectory, boolean isOutputCaptured) {

		this.standardOutBuffer = new StringBuffer();
		this.standardErrorBuffer = new StringBuffer();

		this.initialize(this.splitCommandAndArguments(commandAndArguments), null, workingDirectory, isOutputCaptured);
	}

	public SystemCommand(String[] commandAndArguments, File workingDirectory, boolean isOutputCaptured) {

		this.standardOutBuffer = new StringBuffer();
		this.standardErrorBuffer = new StringBuffer();

		this.initialize(commandAndArguments, null, workingDirectory, isOutputCaptured);
	}

	public SystemCommand(String commandAndArguments, String[] environmentVariables, File workingDirectory, boolean isOutputCaptured) {

		this.standardOutBuffer = new StringBuffer();
		this.standardErrorBuffer = new StringBuffer();

		this.initialize(this.splitCommandAndArguments(commandAndArguments), environmentVariables, workingDirectory, isOutputCaptured);
	}

	public SystemCommand(String[] commandAndArguments, String[] environmentVariables, File workingDirectory, boolean isOutputCaptured) {

		this.standardOutBuffer = new StringBuffer();
		this.standardErrorBuffer = new StringBuffer();

		this.initialize(commandAndArguments, environmentVariables, workingDirectory, isOutputCaptured);
	}

	private void initialize(String[] commandAndArguments, String[] environmentVariables, File workingDirectory, boolean isOutputCaptured) {

		this.commandAndArguments = commandAndArguments;
		this.environmentVariables = environmentVariables;
		this.workingDirectory = workingDirectory;
		this.isOutputCaptured = isOutputCaptured;
	}

	public void makeItSo() {

		try {

			// As Runtime.exec specifies, a null environment makes the child inherit this JVM's
			// environment, and a null directory uses the current working directory.
			this.process = Runtime.getRuntime().exec(this.getCommandAndArguments(), this.getEnvironmentVariables(),
					this.getWorkingDirectory());

			this.inputStream = this.process.getInputStream();
			this.errorStream = this.process.getErrorStream();

			// Both pipes are drained at the same time so the child cannot block on a full pipe
			// while this thread sits in waitFor.
			this.standardOutThread = new StreamReaderThread(this.inputStream, this.standardOutBuffer, this.isOutputCaptured());
			this.standardErrorThread = new StreamReaderThread(this.errorStream, this.standardErrorBuffer, this.isOutputCaptured());

			this.standardOutThread.start();
			this.standardErrorThread.start();

			// The child can exit before its readers finish, so the buffers are complete only after
			// the joins in the finally block.
			this.process.waitFor();

		} catch (Exception ex) {

			// A started process is killed and awaited so that exitValue in the finally block can
			// return a value.
			if (this.process != null) {
				this.process.destroy();

				try {
					this.process.waitFor();
				} catch (InterruptedException ix) {

				}

			}
			if (this.process == null) {
				// The command never started, so report a non-zero exit value.
				this.setExitValue(-1);
			}
			ex.printStackTrace();

		} finally {

			// Joining first ensures the readers have appended everything before the buffers are
			// turned into strings.
			this.joinThread(this.standardOutThread);
			this.joinThread(this.standardErrorThread);

			this.closeInputStream(this.inputStream);
			this.closeInputStream(this.errorStream);

			this.setStandardOut(this.getOutput(this.standardOutBuffer));
			this.setStandardError(this.getOutput(this.standardErrorBuffer));

			if (this.process != null) {
				// Reached only when the process exists; if exec failed, the exit value is the -1
				// set above.
				this.setExitValue(this.process.exitValue());
			}

		}

	}

	/**
	 * Kills and awaits the child if one was started, then collects output and exit status as
	 * makeItSo does; with no process, both outputs become null and the exit value is left
	 * unchanged.
	 */
	public void destroy() {

		if (this.process != null) {
			this.process.destroy();

			try {
				this.process.waitFor();
			} catch (InterruptedException ix) {

			}

		}

		this.joinThread(this.standardOutThread);
		this.joinThread(this.standardErrorThread);

		this.closeInputStream(this.inputStream);
		this.closeInputStream(this.errorStream);

		this.setStandardOut(this.getOutput(this.standardOutBuffer));
		this.setStandardError(this.getOutput(this.standardErrorBuffer));

		if (this.process != null) {
			this.setExitValue(this.process.exitValue());
		}

	}

	private String getOutput(StringBuffer stringBuffer) {
		return (stringBuffer.length() > 0 ? stringBuffer.toString() : null);
	}

	private void joinThread(Thread thread) {

		// Null when makeItSo never reached thread creation, in which case nothing is joined.
		if (thread != null) {

			try {

				// Thread.join() waits for the thread to die.
				// The join method allows one thread to wait
				// for the completion of another.

				// t.join(); causes the current thread to pause execution until
				// t's thread terminates.
				thread.join();

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

	private void closeInputStream(InputStream in) {

		if (in != null) {

			try {

				// Errors from closing are printed and ignored so the remaining cleanup steps still
				// run.
				in.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	private String[] splitCommandAndArguments(String commandAndArguments) {
		return commandAndArguments.split(SystemCommand.WHITESPACE);
	}

	public int getExitValue() {
		return exitValue;
	}

	private void setExitValue(int exitValue) {
		this.exitValue = exitValue;
	}

	private String[] getCommandAndArguments() {
		return this.commandAndArguments;
	}

	private String[] getEnvironmentVariables() {
		return this.environmentVariables;
	}

	private boolean isOutputCaptured() {
		return isOutputCaptured;
	}

	public String getStandardError() {
		return standardError;
	}

	private void setStandardError(String standardError) {
		this.standardError = standardError;
	}

	public String getStandardOut() {
		return standardOut;
	}

	private void setStandardOut(String standardOut) {
		this.standardOut = standardOut;
	}

	public File getWorkingDirectory() {
		return workingDirectory;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {

		StringBuffer stringBuffer = new StringBuffer();

		// Arrays are wrapped with Arrays.asList so their elements print, for example
		// CommandAndArguments="[ls, -l]"; null fields print as null.
		stringBuffer.append("CommandAndArguments=\"").append(this.commandAndArguments != null ? Arrays.asList(this.commandAndArguments) : null);
		stringBuffer.append("\" EnvironmentVariables:=\"").append(this.environmentVariables != null ? Arrays.asList(this.environmentVariables) : null);
		stringBuffer.append("\" WorkingDirectory:=\"").append(this.workingDirectory);
		stringBuffer.append("\" IsOutputCaptured:=\"").append(this.isOutputCaptured);
		stringBuffer.append("\" ExitValue:=\"").append(this.exitValue);
		stringBuffer.append("\" StandardOut:=\"").append(this.standardOut);
		stringBuffer.append("\" StandardError:=\"").append(this.standardError).append("\"");

		return stringBuffer.toString();
	}

}
