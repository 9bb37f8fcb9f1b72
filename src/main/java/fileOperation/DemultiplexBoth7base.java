/*
 * Splits two line-aligned FASTQ files into per-sample .fq files by a combined barcode cut from the
 * end of each first-file read and the start of each second-file read. initBarcodeMap supplies the
 * barcode-to-sample map and the lists of known halves, initBarcodeCount zeroes a tally per key,
 * and main reads both files in lockstep, assembling one record pair before each lookup. Matches
 * are trimmed and appended through appendToFile; misses only raise counters, and all counters are
 * printed at the end.
 */
package fileOperation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class DemultiplexBoth7base {

	public static void main(String[] args) throws Exception {
		File file1 = new File(args[0]);
		File file2 = new File(args[1]);
		File barcodeFile = new File(args[2]);
		File targetFolder = new File(args[3]);
		// Only "true", in any case, turns on test mode: unmatched first barcodes are printed and
		// reading stops once count exceeds max.
		boolean isTest = new Boolean(args[4]);
		
		int max = 100;
		
		int nomatch = 0;
		int nomatchB1 = 0;
		int nomatchB2 = 0;
		
		List<String> allbarcode1Strings = new ArrayList<>();
		List<String> allbarcode2Strings = new ArrayList<>();
		Map<String, String> barcodeMap = initBarcodeMap(barcodeFile, allbarcode1Strings, allbarcode2Strings);
		Map<String, Integer> countMap = initBarcodeCount(barcodeMap);
		BufferedReader f1Reader = new BufferedReader(new FileReader(file1));
		BufferedReader f2Reader = new BufferedReader(new FileReader(file2));
		try {
			String line2;
			String line1;

			String seqName1 = null;
			String seqName2 = null;
			String sequence1 = null;
			String sequence2 = null;
			String quality1 = null;
			String quality2 = null;
			boolean isSeq = false;

			int count = 0;
			int totalLine = 0;
			
			String seqHead = null;
			while ((line1 = f1Reader.readLine()) != null) {
				// Reading ends as soon as the second file runs out, even if the first still has
				// lines.
				if ((line2 = f2Reader.readLine()) == null) {
					break;
				}
				totalLine ++;
				if (totalLine == 1) {
					// The text before the first colon of the very first line becomes the prefix
					// that marks name lines in both files.
					seqHead = line1.split(":")[0];
					System.out.println("detect header : " + seqHead);
				}
				
				if (line1.startsWith(seqHead) && line2.startsWith(seqHead)) { 
					seqName1 = line1.trim().split("\\s+")[0];
					seqName2 = line2.trim().split("\\s+")[0];
					isSeq = true;
				} else if (line1.startsWith("+") && line1.trim().length() == 1) {
					isSeq = false;
				} else {
					if (isSeq) { // sequence
						sequence1 = line1.trim();
						sequence2 = line2.trim();

					} else {
						quality1 = line1.trim();
						quality2 = line2.trim();
					}
				}
				
				if (sequence1 != null && quality1 != null) {
					// Fixed offsets: read 1 keeps bases 0-150, drops base 151 and uses 152 onward
					// as barcode 1, so a 159-base read gives a 7-base b1 and a read under 152
					// bases makes substring throw. Read 2 drops base 0, uses bases 1-7 as barcode
					// 2 and keeps base 8 onward.
					String b1 = sequence1.substring(152, sequence1.length());
					String b2 = sequence2.substring(1, 8);
					if (barcodeMap.keySet().contains(b1+b2)) {
						appendToFile(sequence1.substring(0, 151), quality1.substring(0, 151), seqName1, targetFolder,
								barcodeMap.get(b1+b2));
						
						appendToFile(sequence2.substring(8), quality2.substring(8), seqName2, targetFolder,
								barcodeMap.get(b1+b2));
						
						countMap.put(b1+b2, countMap.get(b1+b2) + 1);
					} else {
						// A missed combination can come from either half, both halves, or neither
						// when each half is known but that pair is not listed.
						if (!allbarcode1Strings.contains(b1)) {
							nomatchB1++;
							if (isTest) {
								System.out.println("no " + b1);
							}
						}
						if (!allbarcode2Strings.contains(b2)) {
							nomatchB2++;
						}
						nomatch ++;
					}
					count++;
					// Clearing all six fields makes the next record start empty.
					sequence1 = null;
					sequence2 = null;
					quality1 = null;
					quality2 = null;
					seqName1 = null;
					seqName2 = null;
				} 
				
				if (count > max && isTest) {
					break;
				}

			}
			// Assumes four lines per record, so this is the number of read pairs read.
			System.out.println("processed barcodes " + totalLine / 4);
			
			System.out.println("noMatch Count combined barcode: " + nomatch);
			System.out.println("noMatch Count barcode1: " + nomatchB1);
			System.out.println("noMatch Count barcode2: " + nomatchB2);
			for (String key : countMap.keySet()) {
				System.out.println(barcodeMap.get(key) + " : " +key + " : " + countMap.get(key));
			}
		} finally {
			f1Reader.close();
			f2Reader.close();
		}
	}

	private static Map<String, Integer> initBarcodeCount(Map<String, String> barcodeCount) {
		Map<String, Integer> countMap = new HashMap<>();
		for (String key : barcodeCount.keySet()) {
			countMap.put(key, 0);
		}
		return countMap;
	}

	/**
	 * Reopens the file in append mode for every record, so output from earlier runs is kept and
	 * grows.
	 */
	private static void appendToFile(String sequence, String quality, String seqName, File targetFolder, String fname)
			throws Exception {
		File out = new File(targetFolder, fname + ".fq");
		BufferedWriter bw = new BufferedWriter(new FileWriter(out, true));
		bw.write(seqName.trim());
		bw.write("\n");
		bw.write(sequence.trim());
		bw.write("\n");
		bw.write("+");
		bw.write("\n");
		bw.write(quality.trim());
		bw.write("\n");
		bw.close();
	}

	private static void jumpLines(BufferedReader bufferedReader, int i) throws Exception {
		for (int in = 0; in < i; in++) {
			bufferedReader.readLine();
		}
	}

	/**
	 * Stops at the first blank line; each line is barcode 1, barcode 2 and sample, with the first
	 * character of each barcode dropped. A repeated joined key keeps the last sample, and each
	 * list holds each half only once.
	 */
	private static Map<String, String> initBarcodeMap(File barcodeFile, List<String> allbarcode1Strings, List<String> allbarcode2Strings) {
		Map<String, String> barcodeCount = new HashMap<>();
		String text = FileManager.readTextFile(barcodeFile);
		String[] lines = text.split("\n");
		for (String line : lines) {
			if (line.trim().length() == 0) {
				break;
			}
			String[] tk = line.trim().split(",");
			String b1 = tk[0].trim().substring(1);
			String b2 = tk[1].trim().substring(1);
			String ss = tk[2].trim();
			barcodeCount.put(b1+b2, ss);
			if (!allbarcode1Strings.contains(b1)) {
				allbarcode1Strings.add(b1);
			}
			if (!allbarcode2Strings.contains(b2)) {
				allbarcode2Strings.add(b2);
			}
		}
		System.out.println(barcodeCount.size() + " total barcodes");
		System.out.println(allbarcode1Strings.size() + " total barcodes1");
		System.out.println(allbarcode2Strings.size() + " total barcodes2");
		return barcodeCount;
	}

	private static String revComp(String string) {
		StringBuilder rcSeq = new StringBuilder();
		for (int i = string.length() - 1; i >= 0; i--) {
			rcSeq.append(complement(string.charAt(i)));
		}
		return rcSeq.toString();
	}

	/**
	 * Maps A, T, C, G and N of either case to the uppercase complement; any other character comes
	 * back unchanged.
	 */
	public static char complement(char charAt) {
		switch (charAt) {
		case 'A':
		case 'a':
			return 'T';
		case 'T':
		case 't':
			return 'A';
		case 'C':
		case 'c':
			return 'G';
		case 'G':
		case 'g':
			return 'C';
		case 'N':
		case 'n':
			return 'N';
		default:
			return charAt;
		}
	}
}
