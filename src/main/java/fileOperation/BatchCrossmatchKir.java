/*
 * For each "fa" file in a directory, calls CrossMatchforKir.match with the shared sequence and
 * exon files and an output location named after the file's text before its first dot. Unlike
 * BatchCrossmatchKirForAllHaps, it does not check whether that output already exists.
 */
package fileOperation;

import java.io.File;

public class BatchCrossmatchKir {
	static int BASE = 33; 

	public static void main(String[] args) throws Exception {
		File fastaqFileDir = new File(args[0]);
		File kirSeqFile = new File(args[1]);
		File kirExonFile = new File(args[2]);
		File outputDir = new File(args[3]);
		for (File fastaFile : fastaqFileDir.listFiles()){
			if (!fastaFile.getName().endsWith("fa")) {
				System.out.println("Skip " + fastaFile.getName());
				continue;
			} else {
				System.out.println(fastaFile.getName());
				// For example, "donor7.run2.fa" produces the output location "donor7" under
				// outputDir.
				File output = new File(outputDir, generateDirName(fastaFile.getName()));
				CrossMatchforKir.match(fastaFile, kirSeqFile, kirExonFile, output);
			}
		}
	}
	private static String generateDirName(String name){
    	return name.split("\\.")[0];
    }
}
