/*
 * Builds one FASTA file in which each exon sequence has its intron filled in. main reads every
 * "-intron6.txt" alignment in the input directory. For each one, loadAllSequence joins each
 * allele's pieces and translateExons resolves '-' against the gene's anchor allele into actualSeq,
 * a single map shared by all genes. The exon FASTA is then read, and fillIn splices in each
 * allele's intron, or the intron of its group's padding allele. writeSeqFile writes the result in
 * exon-file order.
 */
package fileOperation;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class ExtractFastaAllExonAllGeneAsOne {

	public static void main(String[] args) throws Exception {
		File inputDir = new File(args[0]); 
		File padFile = new File(args[1]);
		
		File exon67fasta = new File(args[2]);
		File outputFasta = new File(args[3]);
		
		File[] files = inputDir.listFiles();
		Map<String,String> actualSeq = new LinkedHashMap<String,String>();
		
		// Maps an allele group (the text before the first ':') to the allele whose intron stands
		// in for members that have no intron of their own.
		Map<String,String> pad = getPadInfo(FileManager.readTextFile(padFile).split("\n"));
		for (File input : files) {
			if (input.getName().endsWith("-intron6.txt")) {
				
				String gene = input.getName().replace("-intron6.txt", "");
				
				System.out.println("Work on gene " + gene);
				Map<String, String> intronSeq = new LinkedHashMap<String,String>();
				loadAllSequence(input, gene, intronSeq);
				// actualSeq is shared across genes, so an allele name that appears in two files
				// keeps the later file's sequence.
				translateExons(actualSeq, intronSeq);
				
			}
		}
		Map<String, String> ExonSeq = getSequences(exon67fasta);
		
		Map<String, String> ExonIntronSeq = fillIn(ExonSeq, actualSeq, pad);
		writeSeqFile(ExonIntronSeq, outputFasta);
	}

	/**
	 * Replaces the placeholder run around "XXXXXXXXXX" in each exon sequence with the
	 * intron sequence of the same allele, or of its padding allele if it has none.
	 */
	private static Map<String, String> fillIn(Map<String, String> exonSeq, Map<String,String> actualSeq, Map<String,String> pad) {
		Map<String,String> ExonIntronSeq = new LinkedHashMap<String,String>();
		
	
		for (String name:exonSeq.keySet())
		{
			String intronSeq = null; 
			
			// Alleles with no intron of their own borrow one through the pad map. An allele whose
			// group has no pad entry is left out of the output entirely.
			if (!actualSeq.containsKey(name))
			{
				if (!pad.containsKey(getGroup(name)))
				{
					System.out.println("need padding ...... " + name);
					continue;
				}
				else
				{
					intronSeq = actualSeq.get(pad.get(getGroup(name)));
				}
						
			}
			else
			{
				intronSeq = actualSeq.get(name);
			}
			
			if (intronSeq == null) System.out.println("intronSeq == null " + name);
			
			if (intronSeq.indexOf("*") >= 0)
			{
				System.out.println("intronSeq contain *. " + name);
			}
			
			// Fourteen characters are cut: two before the ten-X run, the run itself, and two after
			// it. For example, if the run begins at index 50, startIndex is 48 and endIndex is 62,
			// so indices 48 to 61 are replaced by the intron with its alignment dots removed.
			int startIndex = exonSeq.get(name).indexOf("XXXXXXXXXX") - 2;
			
			int endIndex = startIndex + 14;
				
			String newSeq = exonSeq.get(name).substring(0, startIndex) + intronSeq.replaceAll("\\.", "") + exonSeq.get(name).substring(endIndex);
			ExonIntronSeq.put(name, newSeq);
		}
			
		return ExonIntronSeq;
	}

	private static String getGroup(String name) {
		// For example, "A*01:01:01" gives "A*01".
		return name.split(":")[0];
	}

	private static Map<String, String> getSequences(File fastaFile) {
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		// Only the single line after each '>' header is taken as the sequence, so sequences must
		// not be wrapped. A repeated name keeps its last entry.
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() != 0
					&& lines[i].trim().startsWith(">")) {
				String name = lines[i].trim().substring(1);
				String sequence = lines[i+1].trim();
				sequences.put(name, sequence);
			}
		}
		return sequences;	

	}

	private static void writeSeqFile(Map<String, String> joinedSeqs, File output) {
		StringBuilder builder = new StringBuilder();
		for (String name:joinedSeqs.keySet()){
			builder.append(">").append(name).append("\n");
			builder.append(joinedSeqs.get(name)).append("\n");
		}
		FileManager.writeTextFile(output, builder.toString(), true);
	}

	private static void translateExons(Map<String,String> actualSeq,Map<String,String> seqs) {
		String headerSeq = "";
		String anchorType = "";
		// The anchor is the first allele, in file order, whose sequence starts with a base letter.
		// If none does, headerSeq stays empty and every other allele translates to an empty
		// string.
		for (String type:seqs.keySet()) {
			String seq = seqs.get(type);
			if (seq.startsWith("A") || seq.startsWith("C") || seq.startsWith("T") || seq.startsWith("G")) {
				headerSeq = seq;
				anchorType = type;
				break;
			}
		}
		
		// '-' in an aligned sequence stands for the reference base at that position
		for (String type:seqs.keySet()) {
			if (type.equals(anchorType)) {
				actualSeq.put(type, headerSeq);
			} else {
				String rawSeq = seqs.get(type);
				String translatedSeq = "";
				// Loops over the anchor's length, so a longer allele string is cut to the anchor's
				// length; positions past the end of a shorter one are unknown bases, keeping the
				// anchor's '|' borders.
				for (int i = 0; i < headerSeq.length(); i++) {
					if (i >= rawSeq.length()) {
						translatedSeq = translatedSeq + (headerSeq.charAt(i) == '|' ? '|' : '*');
					} else if (rawSeq.charAt(i) == '-') {
						translatedSeq = translatedSeq + headerSeq.charAt(i);
					} else {
						translatedSeq = translatedSeq + rawSeq.charAt(i);
					}
				}
				actualSeq.put(type, translatedSeq);
			}
		}
		
	}

	private static void loadAllSequence(File input, String header,
			Map<String, String> seq) {
		String[] data = FileManager.readTextFile(input).split("\n");
		for(String line:data){
			// DRB lines only need to start with "DRB", so every DRB locus in the file is read;
			// other genes need the gene name followed by '*'. Tokens after the name are appended,
			// which joins an allele's pieces across alignment blocks in order.
			if (header.equals("DRB")?(line.trim().length() != 0
					&& line.trim().startsWith(header)):(line.trim()
					.length() != 0
					&& line.trim().startsWith(header+"*"))) {
				String[] info = line.trim().split("\\s+");
				String name = info[0].trim();
				if (!seq.containsKey(name)) {
					seq.put(name, "");
				}
				String thisSeq = seq.get(name);
				for (int j = 1; j < info.length; j++) {
					thisSeq = thisSeq + info[j].trim();
				}
				seq.put(name, thisSeq);
			}
		}
		
	}
	
	private static Map<String, String> getPadInfo(String[] data) {
		Map<String, String> pad = new LinkedHashMap<String, String>();
		// Reading stops at the first blank line. Each line's first two whitespace-separated tokens
		// give the key and value, and a repeated key keeps its last value.
		for(String line:data){
			if (line.trim().length() == 0 ) break;
			String[] items = line.trim().split("\\s+");
			pad.put(items[0].trim(), items[1].trim());
		}
		return pad;
	}

}
