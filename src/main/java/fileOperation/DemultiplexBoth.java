/*
 * Splits paired reads into per-sample FASTQ files using two index reads per record. The two index
 * files are read line by line together, but record boundaries and the quality line come only from
 * the first. When a record completes, the two index sequences are joined and looked up among the
 * barcode pairs. On a hit, the next four-line record of each read file is appended to the sample's
 * file; on a miss, it is skipped. All four input files must hold the same records in the same
 * order.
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

public class DemultiplexBoth {

	public static void main(String[] args) throws Exception {
		File index1File = new File(args[0]);
		File index2File = new File(args[1]);
		File read1File = new File(args[2]);
		File read2File = new File(args[3]);
		File barcodeFile = new File(args[4]);
		File outputDir = new File(args[5]);
		boolean withLimit = new Boolean(args[6]);

		int limit = 100;
		int noMatchCount = 0;
		Map<String, String> barcodeMap = initBarcodeMap(barcodeFile);
		Map<String, Integer> barcodeCount = initBarcodeCount(barcodeMap);
		BufferedReader index1Reader = new BufferedReader(new FileReader(
				index1File));
		BufferedReader index2Reader = new BufferedReader(new FileReader(
				index2File));

		BufferedReader read1Reader = new BufferedReader(
				new FileReader(read1File));

		BufferedReader read2Reader = new BufferedReader(new FileReader(read2File));

		try {
			String line1, line2;
			String name = null, sequence1 = null, sequence2 = null, qualityChars = null;
			boolean isSeq = false;
			int count = 0, lineCount = 0;
			String header = null;
			// The second file is read only when the first returns a line, and the loop ends as
			// soon as either file runs out.
			while ((line1 = index1Reader.readLine()) != null && (line2 = index2Reader.readLine()) != null) {
				lineCount++;
				if (lineCount == 1) {
					header = line1.split(":")[0];
					System.out.println("detect header : " + header);
				}

				// Line roles are decided from the first index file alone, so the second must have
				// the same four-line layout.
				if (line1.startsWith(header)) {
					name = line1.trim().split("\\s+")[0];
					isSeq = true;
				} else if (line1.startsWith("+") && line1.trim().length() == 1) {
					isSeq = false;
				} else {
					if (isSeq) {
						sequence1 = line1.trim();
						// The second index sequence is taken from the same line position as the
						// first.
						sequence2 = line2.trim();
					} else {
						qualityChars = line1.trim();
					}
				}

				if (sequence1 != null && qualityChars != null) {
					// The key is the first index sequence followed by the second, matching how
					// initBarcodeMap builds its keys.
					if (barcodeMap.keySet().contains(sequence1 + sequence2)) {
						appendToFile(read1Reader, outputDir, barcodeMap.get(sequence1 + sequence2));
						appendToFile(read2Reader, outputDir, barcodeMap.get(sequence1 + sequence2));
						barcodeCount.put(sequence1+sequence2, barcodeCount.get(sequence1+sequence2) + 1);
					} else {
						jumpLines(read1Reader, 4);
						jumpLines(read2Reader, 4);
						noMatchCount++;
					}
					count++;
					sequence1 = null;
					sequence2 = null;
					qualityChars = null;
					name = null;
				}
				// With the limit on, the loop stops after 101 records, because the test is count >
				// limit.
				if (count > limit && withLimit) {
					break;
				} else {
					continue;
				}
			}
			// Counts lines of the first index file only, divided by four.
			System.out.println("processed barcodes " + lineCount / 4);
			System.out.println("noMatch Count " + noMatchCount);
			for (String barcode : barcodeCount.keySet()){
				System.out.println(barcodeMap.get(barcode) + " : " + barcodeCount.get(barcode));
			}
		} finally {
			index1Reader.close();
			index2Reader.close();
			read1Reader.close();
			read2Reader.close();
		}
	}

	private static Map<String, Integer> initBarcodeCount(Map<String, String> barcodeMap) {
		Map<String, Integer> barcodeCount = new HashMap<>();
		for (String barcode : barcodeMap.keySet()){
			barcodeCount.put(barcode, 0);
		}
		return barcodeCount;
	}

	private static void appendToFile(BufferedReader readReader, File outputDir, String barcode) throws Exception {
		File targetFile = new File(outputDir, barcode + ".fq");
		BufferedWriter writer = new BufferedWriter(new FileWriter(targetFile, true));
		String[] nameLine = readReader.readLine().trim().split("\\s+");
		writer.write(nameLine[0].trim());writer.write("/");writer.write(nameLine[1].trim().charAt(0));writer.write("\n");
		writer.write(readReader.readLine().trim());writer.write("\n");
		writer.write(readReader.readLine().trim());writer.write("\n");
		writer.write(readReader.readLine().trim());writer.write("\n");
		writer.close();
	}

	private static void jumpLines(BufferedReader readReader, int jump)
			throws Exception {
		for (int j = 0; j < jump; j++) {
			readReader.readLine();
		}
	}

	/**
	 * Each line is barcode1,barcode2,name, and parsing stops at the first blank line. Example:
	 * GAACG,TTGCA drops the G to give AACG, reverse-complemented to CGTT, and keeps TTGC, four
	 * characters (one fewer than the first field's length). The key is CGTTTTGC. A second field
	 * shorter than that length makes substring throw.
	 */
	private static Map<String, String> initBarcodeMap(File barcodeFile) {
		Map<String, String> barcodeCount = new HashMap<>();
		for (String line : FileManager.readTextFile(barcodeFile).split("\n")) {
			if (line.trim().length() == 0) {
				break;
			}
			String[] items = line.trim().split(",");
			String barcode1 = items[0].trim().substring(1);
			String barcode2 = items[1].trim().substring(0, items[0].trim().length() - 1);
			String name = items[2].trim();
			barcodeCount.put(revComp(barcode1) + barcode2, name);
		}
		System.out.println(barcodeCount.size() + " total barcodes");
		return barcodeCount;
	}

	/**
	 * Walks the barcode backwards, complementing each base, so AACG gives CGTT.
	 */
	private static String revComp(String barcode) {
		StringBuilder builder = new StringBuilder();
		for (int x = barcode.length() - 1; x >= 0; x--) {
			builder.append(complement(barcode.charAt(x)));
		}
		return builder.toString();
	}

	/**
	 * Complements letters in either case and returns upper case for A, C, G, T and N. Any other
	 * character is returned unchanged.
	 */
	public static char complement(char a){
		switch(a){
		case 'a': return 'T';
		case 'A': return 'T';
		
		case 't': return 'A';
		case 'T': return 'A';
		
		case 'c': return 'G';
		case 'C': return 'G';

		case 'g': return 'C';
		case 'G': return 'C';
		
		case 'n': return 'N';
		case 'N': return 'N';
		default: return a;
		}
	}
}
