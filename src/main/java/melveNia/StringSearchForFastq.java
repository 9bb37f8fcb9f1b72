/*
 * Lists the files of the directory given as the first argument, in sorted path order, and prints a
 * Skip line for each name not ending in fastq.
 */
package melveNia;

import java.io.File;
import java.util.Arrays;

public class StringSearchForFastq {
	public static void main(String[] args) throws Exception {
		File fastqFileDir = new File(args[0]);
		new File(args[1]);
		new File(args[2]);

		File[] fastaFiles = fastqFileDir.listFiles();
		Arrays.sort(fastaFiles);
		for (File fastaFile : fastaFiles) {
			if (!fastaFile.getName().endsWith("fastq")) {
				System.out.println("Skip " + fastaFile.getName());
			}

		}

	}
}
