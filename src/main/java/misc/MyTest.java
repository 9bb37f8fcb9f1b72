/*
 * Moves each file named in a list file from a source directory to a destination directory with a
 * shell mv, renaming it by dropping its last four characters and adding .trim.seq.
 */
package misc;

import java.io.File;

public class MyTest {

	public static void main(String[] args) throws Exception {
		File chr_list = new File(args[0]);
		File srcDir = new File(args[1]);		
		File destDir = new File(args[2]);
		String[] chrs = FileManager.readTextFile(chr_list).split("\n");
		String name = null;
		String src = null;
		String dest = null;
		String cmd = null;
		for (int i = 0; i < chrs.length; i++) {
			if (chrs[i].trim().length() > 0) {
				// Drops the last four characters, e.g. chr1.seq becomes chr1 and is moved as
				// chr1.trim.seq; a name shorter than four characters throws here.
				name = chrs[i].trim().substring(0, chrs[i].trim().length() -4);
				src = new File(srcDir, chrs[i].trim()).getAbsolutePath();
				dest = new File(destDir, name + ".trim.seq").getAbsolutePath();
				cmd = "mv " + src + " " + dest;
				OsHelper.excuteCommand(cmd);
				System.out.println(cmd);
			}
		}
	}

}
