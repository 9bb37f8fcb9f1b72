/*
 * For each line of the list file, copies the file found by its first comma-separated field into
 * the output directory and names the copy after that field plus .ab1.
 */
package bridaVo;

import java.io.File;

import misc.FileManager;

public class GetChromatFiles {
	public static void main(String[] args) {
		File chromatIds = new File(args[0]);
		File outputDir = new File(args[1]);
		String[] lines = FileManager.readFile(chromatIds).split("\n");
		
		for (String line : lines) {
			String[] items = line.trim().split(",");
			String id = items[0];
			File chromat = FileManager.getFile(id);
			String name = items[0] + ".ab1";
			
			FileManager.copyFile(chromat, new File(outputDir, name), true);
		}
	}
	
	
	
}
