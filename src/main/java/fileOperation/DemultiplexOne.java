/*
 * Splits two line-aligned FASTQ files into per-sample .fq files by a single barcode cut from the
 * end of each first-file read. initBarcodeMap builds the barcode-to-sample map, initBarcodeCount
 * zeroes a tally per barcode, and main reads both files in lockstep, assembling one record pair
 * before each lookup. Matching pairs are appended through appendToFile, the first read losing its
 * barcode and the second kept whole; misses are tallied per barcode string and the frequent ones
 * printed at the end.
 */
package fileOperation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import misc.FileManager;

public class DemultiplexOne {

	public static void main(String[] args) throws Exception {
		File file1 = new File(args[0]);
		File file2 = new File(args[1]);
		File barcodeFile = new File(args[2]);
		File targetFolder = new File(args[3]);
		// Only "true", in any case, turns on test mode: unmatched barcodes are printed and reading
		// stops once count exceeds max.
		boolean isTest = new Boolean(args[4]);
		
		int max = 100;
		
		int nomatch = 0;
		int nomatchB1 = 0;
		int nomatchB2 = 0;
		
		Map<String, String> barcodeMap = initBarcodeMap(barcodeFile);
		Map<String, Integer> countMap = initBarcodeCount(barcodeMap);
		
		// barcode length is taken from the first barcode
		int bLen = 0;
		// HashMap order is unspecified, so this takes the length of any one key; every barcode
		// must share that length for lookups to work.
		for (String key : barcodeMap.keySet()) {
			bLen = key.length();
			break;
		}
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
			Map<String, Integer> noMatchGroup = new HashMap<>();
			while ((line1 = f1Reader.readLine()) != null) {
				if ((line2 = f2Reader.readLine()) == null) {
					break;
				}
				totalLine ++;
				if (totalLine == 1) {
					// The text before the first colon of the first line marks name lines in both
					// files; after a lone "+" line the next line is stored as quality.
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
					// With bLen 8 and a 158-base read, bases 150-157 form the barcode and bases
					// 0-149 of the sequence and of the quality are written.
					String b1 = sequence1.substring(sequence1.length() - bLen, sequence1.length());
					if (barcodeMap.keySet().contains(b1)) {
						// The quality is cut at the sequence length minus bLen, so a quality
						// shorter than that makes substring throw.
						appendToFile(sequence1.substring(0, sequence1.length() - bLen), quality1.substring(0, sequence1.length() - bLen), seqName1, targetFolder,
								barcodeMap.get(b1));
						
						appendToFile(sequence2.trim(), quality2.trim(), seqName2, targetFolder,
								barcodeMap.get(b1));
						
						countMap.put(b1, countMap.get(b1) + 1);
					} else {
						if (isTest) {
							System.out.println("no " + b1);
						}
						// Each unmatched barcode string gets its own tally, starting at zero
						// before the increment.
						if (!noMatchGroup.containsKey(b1)) {
							noMatchGroup.put(b1, 0);
						}
						noMatchGroup.put(b1, noMatchGroup.get(b1)+1);
						nomatch ++;
					}
					count++;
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
			// Assumes four lines per record.
			System.out.println("processed read pairs " + totalLine / 4);
			
			System.out.println("noMatch Count barcode: " + nomatch);
			for (String key : countMap.keySet()) {
				System.out.println(barcodeMap.get(key) + " : " +key + " : " + countMap.get(key));
			}
			// Only unmatched barcodes seen more than 500 times are listed.
			System.out.println("noMatch barcode group > 500 count: ");
			for (String key : noMatchGroup.keySet()) {
				if (noMatchGroup.get(key) > 500) {
					System.out.println(key + " : " + noMatchGroup.get(key));
				}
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
	 * Reopens the file in append mode for every record, so output from earlier runs is kept.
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
	 * Stops at the first blank line; each line is barcode then sample, both trimmed, and a
	 * repeated barcode keeps the last sample.
	 */
	private static Map<String, String> initBarcodeMap(File barcodeFile) {
		Map<String, String> barcodeCount = new HashMap<>();
		String text = FileManager.readTextFile(barcodeFile);
		String[] lines = text.split("\n");
		for (String line : lines) {
			if (line.trim().length() == 0) {
				break;
			}
			String[] tk = line.trim().split(",");
			String b1 = tk[0].trim();
			String ss = tk[1].trim();
			barcodeCount.put(b1, ss);
		}
		System.out.println(barcodeCount.size() + " total barcodes");
		return barcodeCount;
	}

	/**
	 * Reverses the string while complementing each character through complement.
	 */
	private static String revComp(String string) {
		StringBuilder rcSeq = new StringBuilder();
		for (int i = string.length() - 1; i >= 0; i--) {
			rcSeq.append(complement(string.charAt(i)));
		}
		return rcSeq.toString();
	}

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
