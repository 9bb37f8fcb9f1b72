/*
 * Runs ParseFastaByKirSeq.startType on every .fa file in a directory, in name order, against one
 * reference directory, labelling each block with the file name up to its first hyphen.
 */
package fileOperation;

import java.io.File;
import java.util.Arrays;

public class ParseFastaByKirSeqWraper {

	public static void main(String[] args) throws Exception {
		File fastaFileRoot = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		File[] fastaFiles = fastaFileRoot.listFiles();
		Arrays.sort(fastaFiles);
		for (File fastaFile : fastaFiles) {
			if (!fastaFile.getName().endsWith(".fa"))
				continue;
			System.out.println(">>>>>>>>>>>>>>>>>>>" + "Typing for " + fastaFile.getName().split("-")[0]
					+ "<<<<<<<<<<<<<<<<<<");
			ParseFastaByKirSeq.startType(fastaFile, hapTypeRoot);
		}
	}

}
