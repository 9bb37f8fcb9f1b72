/*
 * Runs CrossmatchForQC.startQC on each .fa file in a folder, in sorted name order, against one
 * haplotype file, first printing a banner with the part of the name before its first hyphen.
 */
package fileOperation;

import java.io.File;
import java.util.Arrays;

public class CrossMatchHapTypeForQCwraper {
	public static void main(String[] args) throws Exception {
		File fastaFileRoot = new File(args[0]);
		File hapTypeF = new File(args[1]);

		File[] fastaFiles = fastaFileRoot.listFiles();
		Arrays.sort(fastaFiles);
		for(File fastaFile : fastaFiles) {
			if (fastaFile.getName().endsWith(".fa")) {
				System.out.println(">>>>>>>>>>>>>>>>>>>QC for " + fastaFile.getName().split("-")[0] + "<<<<<<<<<<<<<<<<<<");

				CrossmatchForQC.startQC(fastaFile, hapTypeF);
			}
		}
	}
	
}
