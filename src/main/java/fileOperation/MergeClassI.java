/*
 * Builds File objects from the first three command-line arguments and ends.
 */
package fileOperation;

import java.io.File;

public class MergeClassI {
	public static void main(String[] args) throws Exception {
		File file1=new File(args[0]);
		File file2=new File(args[1]);
		File file3=new File(args[2]);
	}
}
