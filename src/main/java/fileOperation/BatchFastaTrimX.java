/*
 * Overwrites each "fa" file in a directory in place with its first line as the header and every
 * later line joined into a single line with all X characters removed. Files with other endings are
 * reported and skipped.
 */
package fileOperation;

import java.io.File;
import java.io.InputStream;

import misc.FileManager;

public class BatchFastaTrimX {

	public static void main(String[] args) throws Exception {
		
		File fastaFileDir = new File(args[0]);
		
		for (File fastaFile : fastaFileDir.listFiles()){
			if (!fastaFile.getName().endsWith("fa")) {
				System.out.println("Skip " + fastaFile.getName());
				continue;
			} else {
				fixSequenceFromFasta(fastaFile);
			}
		}
	}
	
	public static void fixSequenceFromFasta(File fasta) {
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		// Line breaks are dropped, so the lines ">s", "ACXX", "GT" are rewritten as ">s", a
		// newline and "ACGT", with no newline after the sequence.
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		StringBuilder out = new StringBuilder();
		// Only the first line is kept as a header; any later '>' line is merged into the sequence.
		out.append(lines[0].trim()).append("\n");
		out.append(seq.toString().replaceAll("X",""));
		FileManager.writeTextFile(fasta, out.toString(), true);
	}
    private static void closeInputStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }	

    
    private static String generateFileName(String name){
    	return name.split("\\.")[0] + "_contigs.fa";
    }

}
