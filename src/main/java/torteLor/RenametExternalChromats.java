/*
 * Copies each .ab1 file from the folders under args[1] into args[2], renamed cellLine_primer.ab1.
 * Folder 'SSPs_3$4' with file '2$4-PNR021-1_U25-1_B07.ab1' gives '3_1_U25.ab1'.
 */
package torteLor;

import java.io.File;

import misc.FileManager;

public class RenametExternalChromats {

	public static void main(String[] args) {
		String projectName = args[0];
		
		File srcroot = new File(args[1]);
		File destroot = new File(args[2]);
		
		File[] dirs = srcroot.listFiles();
		File[] files = null;
		
		String cellLine = null;
		String primer = null;
		String newName =null;
		for (File dir : dirs){
			cellLine = getClName(dir.getName());
			
			files = dir.listFiles();
			for (File file : files){
				if (file.getName().endsWith("ab1")){
					primer = getPrimerName(file.getName());
					newName = cellLine + "_" + primer + ".ab1";
					FileManager.copyFile(file,  new File(destroot, newName),true);
				}
			}
		}
	}
	
	// 2$4-PNR021-1_U25-1_B07.ab1
	private static String getPrimerName(String fileName){
		// Takes the third hyphen-separated field, cut at its first dot.
		return fileName.split("-")[2].split("\\.")[0];
	}

	// SSPs_3$4
	private static String getClName(String dirName) {
		// Takes the text between the first and second underscores, cut at the first '$'.
		return dirName.split("_")[1].split("\\$")[0];
	}

}
