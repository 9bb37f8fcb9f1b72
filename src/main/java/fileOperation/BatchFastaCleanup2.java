/*
 * Reads a multi-record FASTA file into an ordered map of header to sequence. It can split each
 * sequence at its first run of ten X characters, removes every X, and writes only records of at
 * least 5000 characters to one output file. getSequences finds header lines and calls getSeq to
 * gather the lines that follow, up to the next header. LinkedHashMap keeps the input order from
 * reading through to output.
 */
package fileOperation;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class BatchFastaCleanup2 {

	public static void main(String[] args) throws Exception {
		
		File fastaFile = new File(args[0]);
		boolean doSplit = new Boolean(args[1]);
		File outputFile = new File(args[2]);
		fixSequenceFromFasta(fastaFile, doSplit, outputFile);
	}
	
	public static void fixSequenceFromFasta(File fasta, boolean doSplit, File outputFile) {
		
		Map<String, String> sequences = getSequences(fasta);
		// A split adds names with "a" and "b" suffixes, so "chr1" becomes "chr1a" and "chr1b";
		// reusing an existing key replaces the value but keeps its first position.
		Map<String, String> newsequences = new LinkedHashMap<>();
		for (String name : sequences.keySet()) {
			String sequence = sequences.get(name);
			if (doSplit) {
				// A run starting at index 20 or earlier, or no run at all (-1), leaves the record
				// whole, and its X characters are still removed.
				if (sequence.indexOf("XXXXXXXXXX") > 20) {
					int i = sequence.indexOf("XXXXXXXXXX");
					String sequence1 = sequence.substring(0, i).replaceAll("X", "");
					String sequence2 = sequence.substring(i).replaceAll("X", "");
					newsequences.put(name + "a", sequence1);
					newsequences.put(name + "b", sequence2);
				} else {
					newsequences.put(name, sequence.replaceAll("X", ""));
				}
			} else {
				newsequences.put(name, sequence.replaceAll("X", ""));
			}
		}
		StringBuilder seq = new StringBuilder();
		for (String name : newsequences.keySet()) {
			// The length filter applies after X removal and to each half separately: a
			// 5200-character record with 300 X characters keeps 4900 and is dropped.
			if (newsequences.get(name).length() >= 5000) {
				seq.append(">").append(name).append("\n");
				seq.append(newsequences.get(name)).append("\n");
			}
		}
		FileManager.writeTextFile(outputFile, seq.toString(), true);
	}
	
	private static Map<String, String> getSequences(File fastaFile) {
		Map<String, String> sequences = new LinkedHashMap<>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			// Lines that are neither blank nor headers are skipped here because getSeq has already
			// consumed them for the preceding header.
			if (lines[i].trim().length() == 0) {
				continue;
			} else {
				if (lines[i].trim().startsWith(">")) {
					// The key is the whole trimmed header line after '>', including any
					// description text; a repeated header overwrites the earlier sequence.
					String name = lines[i].trim().substring(1);
					String sequence = getSeq(i + 1, lines);
					sequences.put(name, sequence);
				}
			}
		}
		return sequences;
	}

	private static String getSeq(int index, String[] lines) {
		StringBuilder seq = new StringBuilder();
		for (int i = index; i < lines.length; i++) {
			// Collection stops at the next line starting with '>' or at end of input, and trimmed
			// lines are joined with no separators, so blank lines add nothing.
			if (lines[i].startsWith(">")) {
				return seq.toString();
			} else {
				seq.append(lines[i].trim());
			}
		}
		return seq.toString();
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
