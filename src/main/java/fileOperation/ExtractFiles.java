/*
 * Copies sample files named in a list file. main passes each trimmed line as a sample name to
 * findThisFile. That method scans every subdirectory one level below the source directory and
 * copies each file whose derived sample name matches into the destination.
 */
package fileOperation;

import java.io.File;

import misc.FileManager;

public class ExtractFiles {

	public static void main(String[] args) throws Exception {
		File inputFile = new File(args[0]);
		File sourceDir = new File(args[1]);
		File destDir = new File(args[2]);
		
		System.out.println("parsing " + inputFile.getName());
		String[] data = FileManager.readTextFile(inputFile).split("\n");
		for(String line:data) {
			findThisFile(line.trim(), sourceDir, destDir);
		}
	}
	
	private static void findThisFile(String name, File sourceDir, File destDir) {
		
			for (File subDir:sourceDir.listFiles()) {
				if (subDir.isDirectory()) {
					for (File file:subDir.listFiles()){
						if (findSampleName(file.getName()).equals(name)) {
							
							FileManager.copyFile(file, new File(destDir, file.getName()), true);
							
							System.out.println(name + ": " + file.getAbsolutePath());
						}
					}
				}
			}
		
	}
	
	// sample ids are 7-character NA/HG fields; otherwise the first '_' field is used
	private static String findSampleName(String name) {
		// For example, "run-NA00001-x_R1.fq" gives "NA00001", and "s12_R1.fq" gives "s12".
		String[] mainFields = name.split("_")[0].split("-");
		for (String field:mainFields) {
			if (field.length() == 7 && (field.startsWith("NA") || field.startsWith("HG"))) {
				return field;
			}
		}
		return name.split("_")[0];
	}
}
