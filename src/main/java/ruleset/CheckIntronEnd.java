/*
 * For each file ending in _gen.txt in a directory, the gene name is the file name without that
 * suffix. Rows whose first token starts with the gene and '*' are collected, or any row starting
 * with DRB for that gene. Tokens are concatenated per allele across wrapped blocks. '-' positions
 * are filled from the first allele, and the even-numbered '|'-separated blocks are checked. Each
 * allele's first and last two bases are compared with the first allele's and differences are
 * printed; nothing is written to files.
 */
package ruleset;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class CheckIntronEnd {
	private static final String EXT = "_gen.txt";

	public static void main(String[] args) throws Exception {
		File inputDir = new File(args[0]);
		
		for (File input : inputDir.listFiles()) {
			if (input.getName().endsWith(EXT)) {
				String gene = input.getName().replace(EXT, "");
				System.out.println("Work on gene " + gene + " " + input.getName());
				
				Map<String, String> seq = new LinkedHashMap<String, String>();
				loadAllSequence(input, gene, seq);
				Map<String, String> actualSeq = translateExons(seq);
				writeSeqFiles(actualSeq, gene);
			}
		}
	}
	
	/**
	 * Block count comes from the first allele; only blocks 0, 2, 4 and so on are checked.
	 */
	private static void writeSeqFiles(Map<String, String> actualSeqs, String header) {
		String headerSeq = "";
		for (String type : actualSeqs.keySet()) {
			String seq = actualSeqs.get(type);
			headerSeq = seq;
			break;
		}
		
		int exonCount = headerSeq.split("\\|").length;
		for (int number = 0; number < exonCount; number += 2) {
			Map<String, String> map = new LinkedHashMap<String, String>();
			writeExonFastaFile(actualSeqs, header, number, map, headerSeq);
		}
	}

	
	public static void writeExonFastaFile(Map<String, String> actualSeqs, String header, int number, Map<String, String> map, String headerSeq) {
		// Dots are removed and '*' becomes N before taking the ends, so the anchor block needs at
		// least two bases left.
		String anchor = headerSeq.split("\\|")[number].replaceAll("\\.", "").replaceAll("\\*", "N");
		String commonStart = anchor.substring(0, 2);
		String commonEnd = anchor.substring(anchor.length() - 2, anchor.length());
		System.out.println(anchor);
		System.out.println(header + " blockNumber=" + number + " start=" + commonStart + " end=" + commonEnd);
		
		for (String name : actualSeqs.keySet()) {
			// Missing blocks are reported here and that allele is skipped for this block.
			if (actualSeqs.get(name).split("\\|").length <= number) {
				System.out.println(name + " not exist block " + number);
				System.out.println(actualSeqs.get(name));
				continue;
			}
			String s = actualSeqs.get(name).split("\\|")[number].replaceAll("\\.", "").replaceAll("\\*", "N");
			// Blocks under four bases are skipped, because their start and end pairs would
			// overlap.
			if (s.length() < 4) {
				System.out.println("Too short Skip " + name);
				continue;
			}
			String thisStart = s.substring(0, 2);
			String thisEnd = s.substring(s.length() - 2, s.length());
			// An NN end means unknown bases and is never reported as a difference.
			if (!thisStart.equals("NN") && !thisStart.equals(commonStart)) {
				System.out.println("\t" +name + " start diff " + thisStart);
				System.out.println(s);
			}
			if (!thisEnd.equals("NN") && !thisEnd.equals(commonEnd)) {
				System.out.println("\t" +name + " end diff " + thisEnd);
				System.out.println(s);
			}
		}
	}
	
	/**
	 * True when removing every N leaves nothing, which includes the empty string.
	 */
	private static boolean allN(String s) {
		if (s.replaceAll("N", "").length() == 0) 
			return true;
		return false;
	}
	
	/**
	 * True when non-N characters are at most a quarter of the length: 8 characters with 2 non-N
	 * gives 2 <= 2.
	 */
	private static boolean mostlyN(String s) {
		int len = s.length();
		if (s.replaceAll("N", "").length() <= 0.25 * len) 
			return true;
		return false;
	}
	
	// '-' in a sequence means "same as the first (anchor) sequence" at that position
	private static Map<String, String> translateExons(Map<String, String> seqs) {
		// The first allele is the anchor and is stored unchanged; every other allele is rebuilt
		// position by position against it.
		Map<String, String> actualSeq = new LinkedHashMap<String, String>();
		String headerSeq = "";
		String anchorType = "";
		for (String type : seqs.keySet()) {
			String seq = seqs.get(type);
			System.out.println("Type = " + type);
			headerSeq = seq;
			anchorType = type;
			System.out.println("anchorType = " + anchorType);
			break;
		}
		
		for (String type : seqs.keySet()) {
			if (type.equals(anchorType)) {
				actualSeq.put(type, headerSeq);
				continue;
			}
			String rawSeq = seqs.get(type);
			String translatedSeq = "";
			// The loop runs over the anchor's length; positions past the end of a shorter line are
			// unknown bases, keeping the anchor's block borders.
			for (int i = 0; i < headerSeq.length(); i++) {
				if (i >= rawSeq.length()) {
					translatedSeq += (headerSeq.charAt(i) == '|' ? '|' : '*');
				} else if (rawSeq.charAt(i) == '-') {
					// With anchor "AC|G" and raw "-T", the result is "AT|*".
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
	 * Lines for one name accumulate in file order, so an allele split across several alignment
	 * blocks is joined into one string. Whitespace between tokens is dropped.
	 */
	private static void loadAllSequence(File input, String header, Map<String, String> seq) {
		System.out.println("header = " + header);
		String[] data = FileManager.readTextFile(input).split("\n");
		
		for (String line : data) {
			if (header.equals("DRB")) {
				if (line.trim().length() == 0 || !line.trim().startsWith(header)) {
					continue;
				}
			} else {
				if (line.trim().length() == 0 || !line.trim().startsWith (header + "*")) {
					continue;
				}
			}
			String[] info = line.trim().split("\\s+");
			String name = info[0].trim();
			if (!seq.containsKey(name)) {
				seq.put(name, "");
			}
			String thisSeq = seq.get(name);
			
			for (int i = 1; i < info.length; i++) {
				thisSeq += info[i].trim();
			}
			
			seq.put(name, thisSeq);
		}
	}
	
	/**
	 * Reads name-value pairs up to the first blank line; a repeated name keeps its last value.
	 */
	private static Map<String, String> getPadInfo(String[] data) {
		Map<String, String> pad = new LinkedHashMap<String, String>();
		for (String line : data) {
			if (line.trim().length() == 0) {
				break;
			}
			String[] items = line.trim().split("\\s+");
			pad.put(items[0].trim(), items[1].trim());
		}
		return pad;
	}

}
