/*
 * For each "fa" file, in sorted name order, calls CrossMatchforKirAllHap.match with the shared
 * sequence and exon files, writing to an output location named from the text before the file's
 * first dot. Files whose output already exists are skipped, so an interrupted batch can be
 * restarted without redoing work.
 */
package fileOperation;

import java.io.File;
import java.util.Arrays;

public class BatchCrossmatchKirForAllHaps {
	static int BASE = 33; 

	public static void main(String[] args) throws Exception {
		File fastaqFileDir = new File(args[0]);
		File kirSeqFile = new File(args[1]);
		File kirExonFile = new File(args[2]);
		File outputDir = new File(args[3]);
		
		File[] fastaFiles = fastaqFileDir.listFiles();
		// File comparison is by abstract pathname, so files are handled in lexicographic path
		// order instead of the directory's listing order.
		Arrays.sort(fastaFiles);
		
		for (File fastaFile : fastaFiles){
			if (!fastaFile.getName().endsWith("fa")) {
				System.out.println("Skip " + fastaFile.getName());
				continue;
			} else {
				System.out.println(fastaFile.getName());
				File output = new File(outputDir, generateDirName(fastaFile.getName()));
				// This existence check comes before match, so a partial output left by a crashed
				// run also counts as done.
				if (output.exists()) {
					System.out.println("Skip " + output.getName() + " exist");
					continue;
				}
				CrossMatchforKirAllHap.match(fastaFile, kirSeqFile, kirExonFile, output);
			}
		}
	}
	private static String generateDirName(String name){
    	return name.split("\\.")[0];
    }
}
