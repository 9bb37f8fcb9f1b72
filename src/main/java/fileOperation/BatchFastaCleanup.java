/*
 * Rewrites each "fa" file in a directory in place. The first line is treated as the header, and
 * all later lines are joined into a single sequence. If a run of ten X characters starts after
 * position 20, the file is split there into two new files and the original is deleted. Otherwise
 * every X is removed and the file is overwritten.
 */
package fileOperation;

import java.io.File;
import java.io.InputStream;

import misc.FileManager;

public class BatchFastaCleanup {

	public static void main(String[] args) throws Exception {
		
		File fastaFileDir = new File(args[0]);
		
		// listFiles returns a fixed array, so the "-1.fa" and "-2.fa" files written during the
		// loop are not visited in this run.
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
		// Every line after the first is appended, including any further '>' line, so each file is
		// handled as one record.
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		String sequence = seq.toString();
		// indexOf gives -1 when no run exists, so this single test rejects both a missing run and
		// a run starting at index 0 to 20; a run at 25 splits the sequence into characters 0 to 24
		// and the rest.
		if (sequence.indexOf("XXXXXXXXXX") > 20) {
			int i = sequence.indexOf("XXXXXXXXXX");
			String sequence1 = sequence.substring(0, i);
			String sequence2 = sequence.substring(i);
			StringBuilder out1 = new StringBuilder();
			out1.append(lines[0].trim() + "-1").append("\n");
			// X characters are removed from both halves, not only the run at the split point.
			out1.append(sequence1.replaceAll("X", ""));
			StringBuilder out2 = new StringBuilder();
			out2.append(lines[0].trim() + "-2").append("\n");
			out2.append(sequence2.replaceAll("X", ""));
			// "sample.fa" yields "sample-1.fa" and "sample-2.fa" in the same directory, with
			// headers given the same "-1" and "-2" suffixes.
			FileManager.writeTextFile(new File(fasta.getParentFile(), fasta.getName().substring(0, fasta.getName().length() - 3) + "-1.fa"), out1.toString(), true);			
			FileManager.writeTextFile(new File(fasta.getParentFile(), fasta.getName().substring(0, fasta.getName().length() - 3) + "-2.fa"), out2.toString(), true);
			// The original is deleted only after both halves have been written.
			fasta.delete();
		} else {
			StringBuilder out = new StringBuilder();
			out.append(lines[0].trim()).append("\n");
			out.append(seq.toString().replaceAll("X",""));
			FileManager.writeTextFile(fasta, out.toString(), true);
		}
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
