/*
 * Splits aligned allele sequences into exons and writes one FASTA per exon. loadAllSequence joins
 * each name's chunks, and translateExons fills '-' positions from the anchor, the first sequence
 * starting with a base. writeSeqFiles counts the anchor's '|'-separated exons and calls
 * writeExonFastaFile for each one. That method skips mostly-N entries and fills Ns from each
 * name's pad partner.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class ExtractFastaAllExon {

	/**
	 * Arguments in order: alignment text, output directory, gene prefix and pad table.
	 */
	public static void main(String[] args) throws Exception {
		
		File input = new File(args[0]);
		File outputDir = new File(args[1]);
		String header = args[2]; // gene name prefix of the sequence lines, e.g. DRB
		// padding information
		File padFile = new File(args[3]);

		// all sequences
		Map<String, String> seq = new LinkedHashMap<String, String>();
		// pad information
		Map<String, String> pad = getPadInfo(FileManager.readTextFile(padFile).split("\n"));

		loadAllSequence(input, header, seq);
		Map<String, String> actualSeq = translateExons(seq);
		writeSeqFiles(actualSeq, outputDir, pad, header);
	}

	/**
	 * The exon count is the number of '|' fields in the first sequence that starts with a base:
	 * "AC|GT|TA" gives 3, so header-exon1.fa to header-exon3.fa are written. If no sequence starts
	 * with a base, "" still yields one field, so one file is written.
	 */
	private static void writeSeqFiles(Map<String, String> actualSeqs,
			File outputDir, Map<String, String> pad, String header) {
		String headerSeq = "";
		for(String type : actualSeqs.keySet()) {
			String seq = actualSeqs.get(type);
			if(seq.startsWith("A") || seq.startsWith("C") || seq.startsWith("T") || seq.startsWith("G")) {
				headerSeq = seq;
				break;
			}
		}
		int exonCount = headerSeq.split("\\|").length;
		for(int exonNumber = 0; exonNumber < exonCount; exonNumber++) {
			Map<String, String> map = new LinkedHashMap<String, String>();
			writeExonFastaFile(actualSeqs, outputDir, pad, header, exonNumber, map);
		}
	}
	
	/**
	 * write out ambiguous sequence info
	 * 
	 * @param outputDir
	 * @param header
	 * @param exonNumber
	 * @param map
	 */
	private static void writeExonAmbFile(File outputDir, String header,
			int exonNumber, Map<String, String> map) {
		File exonAmbFa = new File(outputDir, header + "-exon" + (exonNumber + 1) + "-hap-amb.txt");
		Map<String, List<String>> seqMap = new LinkedHashMap<String, List<String>>();
		StringBuilder ambBuilder = new StringBuilder();
		for(String name : map.keySet()) {
			String seq = map.get(name);
			if(!seqMap.containsKey(seq)) {
				seqMap.put(seq, new ArrayList<String>());
			}
			seqMap.get(seq).add(name);
		}
		for(List<String> names : seqMap.values()) {
			if(names.size() > 1) {
				ambBuilder.append(names.get(0) + "R" + "\t");
				for(String name : names) {
					ambBuilder.append(name);
					ambBuilder.append("\t");
				}
				ambBuilder.append("\n");
			}
		}
		FileManager.writeTextFile(exonAmbFa, ambBuilder.toString(), true);
	}

	public static void writeExonFastaFile(Map<String, String> actualSeqs,
			File outputDir, Map<String, String> pad, String header,
			int exonNumber, Map<String, String> map) {
		// Exon files are numbered from 1, while exonNumber counts from 0.
		File exonFa = new File(outputDir, header + "-exon" + (exonNumber + 1) + ".fa");
		StringBuilder builder = new StringBuilder();
		System.out.println("----- contains N in exon" + (exonNumber+1));
		for(String name : actualSeqs.keySet()) {
			// A sequence with too few '|' fields for this exon is reported and left out of this
			// file.
			if(actualSeqs.get(name).split("\\|").length <= exonNumber) {
				System.out.println(name + " not exist exon " + exonNumber);
				System.out.println(actualSeqs.get(name));
				continue;
			}
			// For this exon's field, '.' is removed and '*' becomes N. The result is skipped
			// entirely when empty or at least three quarters N.
			String s = actualSeqs.get(name).split("\\|")[exonNumber].replaceAll("\\.", "").replaceAll("\\*", "N");
			if(allN(s)) continue;
			if(mostlyN(s)) continue;
			builder.append(">").append(name).append("\n");
			if(s.indexOf("N") >= 0) {
				if(pad.containsKey(name)) {
					// The field is taken again with its '.' kept, so positions line up with the
					// partner's field, which also keeps '.'. Dots are removed only after merging:
					// s "A.N" with partner "A.C" gives "A.C", then "AC".
					s = actualSeqs.get(name).split("\\|")[exonNumber].replaceAll("\\*", "N");
					String newseq = "";
					if(actualSeqs.get(pad.get(name)) == null) {
						System.out.println(pad.get(name) + " not exist ");
					}
					String padSeq = actualSeqs.get(pad.get(name)).split("\\|")[exonNumber].replaceAll("\\*", "N");
					for(int i = 0; i < s.length(); i++) {
						// When both have N at a position, a diagnostic is printed and the N stays.
						if(s.charAt(i) == 'N' && padSeq.charAt(i) == 'N') {
							System.out.println(padSeq);
							System.out.println(s);
							System.out.println(name + " pad contains N in exon " + (exonNumber + 1)); 
						}
						newseq += (s.charAt(i) == 'N' ? padSeq.charAt(i) : s.charAt(i));
					}
					builder.append(newseq.replaceAll("\\.", "")).append("\n");
					map.put(name, newseq.replaceAll("\\.", ""));
				} else {
					System.out.println(name); 
					builder.append(s).append("\n");
					map.put(name, s);
				}
			} else {
				builder.append(s).append("\n");
				map.put(name, s);
			}
			// When an N remains, the record name is reported on standard output.
			if(map.get(name).indexOf("N") >= 0) {
				System.out.println(name);
			}
		}
		FileManager.writeTextFile(exonFa, builder.toString(), true);
	}
	
	private static boolean allN(String s) {
		if(s.replaceAll("N", "").length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when the non-N characters are at most a quarter of the length. "NNNA" has 1 ≤ 1.0, so
	 * it is dropped; "NNAA" has 2 > 1, so it is kept. An empty string also counts.
	 */
	private static boolean mostlyN(String s) {
		final int len = s.length();
		if(s.replaceAll("N", "").length() <= 0.25 * len) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * every '-' in a sequence is replaced by the base at the same position of
	 * the anchor sequence, the first one that starts with a base
	 * 
	 * @param seqs Type->Sequence
	 * @return Type->translated sequence
	 */
	private static Map<String, String> translateExons(Map<String, String> seqs) {
		// Every result has the anchor's length. For example, anchor "AC|GT" with raw "-T|" becomes
		// "AT|**".
		Map<String, String> actualSeq = new LinkedHashMap<String, String>();	
		String headerSeq = "";
		String anchorType = "";
		for(String type : seqs.keySet()) {
			String seq = seqs.get(type);
			// If no sequence starts with a base, headerSeq stays empty and every other sequence
			// translates to "".
			if(seq.startsWith("A") || seq.startsWith("C") || seq.startsWith("T") || seq.startsWith("G")) {
				headerSeq = seq;
				anchorType = type;
				break;
			}
		}
		for(String type : seqs.keySet()) {
			if(type.equals(anchorType)) {
				actualSeq.put(type, headerSeq);
				continue;
			}
			String rawSeq = seqs.get(type);
			String translatedSeq = "";
			for(int i = 0; i < headerSeq.length(); i++) {
				// Positions past headerSeq's length are dropped; positions past the end of a shorter
				// rawSeq are unknown bases, keeping the anchor's exon borders.
				if(i >= rawSeq.length()) {
					translatedSeq += (headerSeq.charAt(i) == '|' ? '|' : '*');
				} else if(rawSeq.charAt(i) == '-') {
					translatedSeq += headerSeq.charAt(i);
				} else {
					translatedSeq += rawSeq.charAt(i);
				}
			}
			actualSeq.put(type, translatedSeq);
		}
		return actualSeq;
	}

	/**
	 * Header DRB matches any line beginning with DRB. Any other header must be followed by '*':
	 * header X matches "X*01" but not "XY".
	 */
	private static void loadAllSequence(File input, String header,
			Map<String, String> seq) {
		String[] data = FileManager.readTextFile(input).split("\n");			
		for(String line : data) {
			if(header.equals("DRB") ? line.trim().length() != 0 && line.trim().startsWith(header) : 
				line.trim().length() != 0 && line.trim().startsWith(header + "*")) {
				String[] info = line.trim().split("\\s+");
				String name = info[0].trim();
				if(!seq.containsKey(name)) {
					seq.put(name, "");
				}
				String thisSeq = seq.get(name);
				for(int k = 1; k < info.length; k++) {
					thisSeq += info[k].trim();
				}
				seq.put(name, thisSeq);
			}
		}
	}
	
	/**
	 * Reading stops at the first blank line; lines before it need at least two fields, name then
	 * pad partner.
	 */
	private static Map<String, String> getPadInfo(String[] data) {
		Map<String, String> pad = new LinkedHashMap<String, String>();
		for(String line : data) {
			if(line.trim().length() == 0) break;
			String[] items = line.trim().split("\\s+");
			pad.put(items[0].trim(), items[1].trim());
		}
		return pad;
	}

}
