/*
 * Archives run directories. Each root subdirectory whose name contains the label anywhere but at
 * its very start loses its Images and Thumbnail_Images folders, is packed into <name>.tar.gz in
 * the archive directory, and is then removed. A non-zero tar exit raises IllegalStateException,
 * which main catches to keep that directory and move on.
 */
package fileOperation;

import java.io.File;

import misc.SystemCommand;

public class CleanAndZiipMiSeqDir {
	static String LABEL = "000000000-";
	static String IMAGE_DIR = "Images";
	static String T_IMAGE_DIR = "Thumbnail_Images";

	public static void main(String[] args) throws Exception {
		File rootDir = new File(args[0]);
		File archieveDir = new File(args[1]);
		File[] dirs = rootDir.listFiles();
		for (File dir : dirs) {
			if (dir.getName().indexOf(LABEL) > 0 && dir.isDirectory()) {
				cleanupImage(dir);
				try {
					archieve(dir, archieveDir);
				} catch (IllegalStateException e) {
					System.out.println(e.getMessage());
					continue;
				}
				// Runs only if tar succeeded.
				deleteDir(dir);
			}
		}
	}

	private static void archieve(File dir, File archieveDir) {
		// The archive is named after the directory, so a second run overwrites it.
		File archive = new File(archieveDir.getAbsoluteFile(), dir.getName() + ".tar.gz");
		// Only the printed log line uses this string; the command actually run is the array below.
		String cmd = "tar -czf " + archive + " " + dir.getAbsolutePath();
		// arguments are passed directly, so paths are not interpreted by a shell
		String[] commandArray = new String[]{
				"tar", "-czf", archive.getPath(), dir.getAbsolutePath()};
		SystemCommand command = new SystemCommand(commandArray, archieveDir,
				true);
		command.makeItSo();	
		System.out.println(cmd + " " + command.getExitValue());
		if (command.getExitValue() != 0) {
			throw new IllegalStateException("archive failed, keeping " + dir.getAbsolutePath());
		}
	}

	private static void cleanupImage(File dir) {
		System.out.println("cleanup " + dir.getName());
		File imageDir = new File(dir, IMAGE_DIR);
		if (imageDir.exists() && imageDir.isDirectory()) {
			System.out.println("delete " + imageDir.getName());
			deleteDir(imageDir);
		}
		File tImageDir = new File(dir, T_IMAGE_DIR);
		if (tImageDir.exists() && tImageDir.isDirectory()) {
			System.out.println("delete " + tImageDir.getName());
			deleteDir(tImageDir);
		}
	}

	private static void deleteDir(File imageDir) {
		String cmd = "rm -rf " + imageDir.getAbsolutePath();
		String[] commandArray = new String[]{
				"rm", "-rf", imageDir.getAbsolutePath()};
		// rm runs from the parent directory, and its exit value is only printed.
		SystemCommand command = new SystemCommand(commandArray, imageDir.getParentFile(),
				true);
		command.makeItSo();	
		System.out.println(cmd + " " + command.getExitValue());
	}

}
