/*
 * Splits aligned cDNA sequences into one FASTA file per exon. main reads each "-cdna.txt"
 * alignment in the input directory. For each one, loadAllSequence joins each allele's pieces and
 * translateExons resolves '-' against the anchor allele into one actualSeq map shared by all
 * files. writeSeqFiles then works out how many exons exist and calls writeExonFastaFile once per
 * exon index. That method maps gene-specific exon numbers, turns unknown '*' bases into N and
 * fills N positions from padding alleles.
 */
package fileOperation;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class ExtractFastaAllExonAllGeneForKir {

	public static void main(String[] args) throws Exception {
		File inputDir = new File(args[0]); 
		File padFile = new File(args[1]);
		File outputDir= new File (args[2]);
		
		File[] files = inputDir.listFiles();
		Map<String,String> actualSeq = new LinkedHashMap<String,String>();
		
		Map<String,String> pad = getPadInfo(FileManager.readTextFile(padFile).split("\n"));
		for (File input : files) {
			if (input.getName().endsWith("-cdna.txt")) {
				
				String gene = input.getName().replace("-cdna.txt", "");
				
				System.out.println("Work on gene " + gene);
				Map<String, String> sequences = new LinkedHashMap<String,String>();
				loadAllSequence(input, gene, sequences);
				translateExons(actualSeq, sequences);
				
			}
			
		}
		
		writeSeqFiles(actualSeq, outputDir, pad);
	}

	private static void writeSeqFiles(Map<String, String> actualSeqs,File outputDir,Map<String, String> pad) {
		String headerSeq = "";
		
		// headerSeq is the first allele, across all loaded genes, that starts with a base letter.
		// It only seeds the exon count.
		for (String type:actualSeqs.keySet()) {
			String seq = actualSeqs.get(type);
			if (seq.startsWith("A") || seq.startsWith("C") || seq.startsWith("T") || seq.startsWith("G")) {
				headerSeq = seq;
				break;
			}
		}
		// The exon count is the largest number of '|' fields over all alleles, so genes with more
		// exons than the first allele still get their later exons written.
		String[] infos = headerSeq.split("\\|");
		int exonCount = infos.length;
		for (String seq : actualSeqs.values()) {
			exonCount = Math.max(exonCount, seq.split("\\|").length);
		}
		
		for (int exonNumber = 0; exonNumber < exonCount; exonNumber++ ) {
			
			Map<String, String> map = new LinkedHashMap<String,String>();
			// Output files are numbered from one, so index 0 writes exon1.fa.
			File exonFa = new File(outputDir, "exon" + (exonNumber+1)+".fa");
			
			System.out.println(exonNumber +" writing " + "exon" + (exonNumber+1)+".fa");
			writeExonFastaFile(actualSeqs, exonFa, pad, exonNumber,map);
		}
	}
	
	public static void writeExonFastaFile(Map<String, String> actualSeqs,File exonFa, Map<String, String> pad, int exonNumber,Map<String, String> map) {
		StringBuilder builder = new StringBuilder();
		System.out.println("----- contains N in exon" + exonFa.getName());
		
		
		for (String name:actualSeqs.keySet()){
			
			// correctNumber is the '|' field to read for this allele. A 2DL4 or 2DL5 allele is
			// skipped in exon4.fa (index 3), and in exon6.fa (index 5) it uses field 4. 3DL3 skips
			// index 5 and shifts later indexes down by one. 3DP1 appears only in exon1.fa to
			// exon5.fa.
			int correctNumber = exonNumber;
			
			// these genes lack one exon, so the following exons shift down by one
			if (name.startsWith("2DL4") || name.startsWith("2DL5")) {
				if (exonNumber == 3)continue;
				if (exonNumber > 3) correctNumber--;
			}
			
			if (name.startsWith("3DL3")) {
				if (exonNumber == 5)continue;
				if (exonNumber > 5) correctNumber--;
			} 
			
			if (name.startsWith("3DP1")) {
				
				if (exonNumber > 4)continue;
				
			}
			
			System.out.println(name + " "+ actualSeqs.get(name).split("\\|").length);
			// An allele with fewer than correctNumber+1 exons is skipped for this exon.
			String[] exons = actualSeqs.get(name).split("\\|");
			if (exons.length <= correctNumber) continue;
			// Unknown '*' bases become N before the N checks and the padding.
			String s = exons[correctNumber].replaceAll("\\*", "N");
			
			// Sequences that ExtractKirAllExon.allN or mostlyN flag are left out, header included,
			// so a file can list fewer alleles than actualSeqs holds.
			if (!ExtractKirAllExon.allN(s) && !ExtractKirAllExon.mostlyN(s)){
				builder.append(">").append(name).append("\n");
				if (s.indexOf("N") >= 0) {
					// Padding is looked up first by the full allele name, then by the text before
					// the first '*'.
					String padKey = null;
					if (pad.containsKey(name)){
						padKey = pad.get(name);
					} else if (pad.containsKey(name.split("\\*")[0])) {
						padKey = pad.get(name.split("\\*")[0]);
					} 
					
					if (padKey != null) {					
						String newseq = "";
						System.out.println(name + " pad with " + padKey + " " + actualSeqs.containsKey(padKey));
						
						// The padding allele must be in actualSeqs and must have this exon field.
						// Its '*' bases also become N.
						String padSeq = actualSeqs.get(padKey).split("\\|")[correctNumber].replaceAll("\\*", "N");
											
						if (padSeq.length() != s.length()){
							System.out.println(name + " pad seq diff length ");
						}
						// Each N takes the padding base at the same index, and every other
						// character is kept. The loop runs over s, so the padding sequence must be
						// at least as long. For example, s "AN.G" with padSeq "ATCG" gives "AT.G",
						// which is written as "ATG".
						for (int i=0; i < s.length(); i++){
							newseq = newseq + (s.charAt(i)=='N'?padSeq.charAt(i):s.charAt(i));
						}  
						
						builder.append(newseq.replaceAll("\\.", "")).append("\n");
						
						map.put(name, newseq.replaceAll("\\.", ""));
						
						// Names printed here and in the no-padding branch below still contain N in
						// their written sequence. They are listed under the header printed at the
						// start.
						if (newseq.indexOf("N") >= 0){
							System.out.println(name);
						}
						
					} else {
						System.out.println(name);
						
						builder.append(s.replaceAll("\\.", "")).append("\n");
						
						map.put(name, s.replaceAll("\\.", ""));
					}
				} else {
					// Sequences with no N are written with alignment dots removed, as padded ones are.
					builder.append(s.replaceAll("\\.", "")).append("\n");
					map.put(name, s.replaceAll("\\.", ""));
				}
			}
				
			
		}
		
		FileManager.writeTextFile(exonFa, builder.toString(), true);
	}

	private static void translateExons(Map<String,String> actualSeq,Map<String,String> seqs) {
		String headerSeq = "";
		String anchorType = "";
		for (String type:seqs.keySet()) {
			String seq = seqs.get(type);
			if (seq.startsWith("A") || seq.startsWith("C") || seq.startsWith("T") || seq.startsWith("G")) {
				headerSeq = seq;
				anchorType = type;
				break;
			}
		}
		
		// '-' in an aligned sequence stands for the reference base at that position; positions
		// past the end of a shorter line are unknown bases, keeping the anchor's exon borders
		for (String type:seqs.keySet()) {
			if (type.equals(anchorType)) {
				actualSeq.put(type, headerSeq);
			} else {
				String rawSeq = seqs.get(type);
				String translatedSeq = "";
				// The loop runs over the anchor's length, so a longer allele line is cut to that
				// length.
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
			// Unlike the other loaders, any line that starts with the gene prefix is taken, with
			// no '*' needed after it.
			if (line.trim().length() != 0
					&& line.trim().startsWith(header)) {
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
		for(String line:data){
			// Stops at the first blank line; a repeated key keeps its last value.
			if (line.trim().length() == 0 ) break;
			String[] items = line.trim().split("\\s+");
			pad.put(items[0].trim(), items[1].trim());
		}
		return pad;
	}



}
