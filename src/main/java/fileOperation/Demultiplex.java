/*
 * Splits paired reads into one FASTQ file per sample according to each record's index read. The
 * index file drives the loop. Once a record's sequence and quality lines have both been seen, the
 * sequence is looked up among the reverse-complemented barcodes. On a hit, the next four-line
 * record of each read file is appended to that sample's file; on a miss, four lines of each are
 * skipped. The read files advance only in this lockstep, so all three files must hold the same
 * records in the same order.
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

public class Demultiplex {

	public static void main(String[] args) throws Exception {
		File indexFile = new File(args[0]);
		File read1File = new File(args[1]);
		File read2File = new File(args[2]);
		File barcodeFile = new File(args[3]);
		File outputDir = new File(args[4]);
		// Only the text true, in any letter case, turns the limit on.
		boolean withLimit = new Boolean(args[5]);

		int limit = 100;
		int noMatchCount = 0;
		Map<String, String> barcodeMap = initBarcodeMap(barcodeFile);
		Map<String, Integer> barcodeCount = initBarcodeCount(barcodeMap);
		BufferedReader indexReader = new BufferedReader(new FileReader(
				indexFile));

		BufferedReader read1Reader = new BufferedReader(
				new FileReader(read1File));

		BufferedReader read2Reader = new BufferedReader(new FileReader(read2File));

		try {
			String line;
			String name = null, sequence = null, qualityChars = null;
			boolean isSeq = false;
			int count = 0, lineCount = 0;
			String header = null;
			while ((line = indexReader.readLine()) != null) {
				lineCount++;
				if (lineCount == 1) {
					// The header prefix is the first line's text up to its first colon, so
					// @ABC:1:2 gives @ABC. Any later line starting with that prefix begins a
					// record.
					header = line.split(":")[0];
					System.out.println("detect header : " + header);
				}

				if (line.startsWith(header)) {
					name = line.trim().split("\\s+")[0];
					isSeq = true;
				} else if (line.startsWith("+") && line.trim().length() == 1) {
					isSeq = false;
				} else {
					if (isSeq) {
						sequence = line.trim();
					} else {
						qualityChars = line.trim();
					}
				}

				// A record is complete once its sequence and quality have both been seen. Clearing
				// them below readies the next record.
				if (sequence != null && qualityChars != null) {
					// Matching is exact, so an index with one mismatch or an N counts as no match.
					if (barcodeMap.keySet().contains(sequence)) {
						appendToFile(read1Reader, outputDir, barcodeMap.get(sequence));
						appendToFile(read2Reader, outputDir, barcodeMap.get(sequence));
						barcodeCount.put(sequence, barcodeCount.get(sequence) + 1);
					} else {
						// Skipping keeps both read files on the same record as the index file.
						jumpLines(read1Reader, 4);
						jumpLines(read2Reader, 4);
						noMatchCount++;
					}
					count++;
					sequence = null;
					qualityChars = null;
					name = null;
				}
				// The test runs on every line. Because it uses count > limit, a limited run stops
				// after 101 records.
				if (count > limit && withLimit) {
					break;
				} else {
					continue;
				}
			}
			// Assumes four lines per record, so reading 4000 lines reports 1000.
			System.out.println("processed barcodes " + lineCount / 4);
			System.out.println("noMatch Count " + noMatchCount);
			for (String barcode : barcodeCount.keySet()){
				System.out.println(barcodeMap.get(barcode) + " : " + barcodeCount.get(barcode));
			}
		} finally {
			indexReader.close();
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

	/**
	 * Opens the sample's file in append mode on every call, so output from earlier runs is kept,
	 * and read 1 and read 2 records interleave in one file. The name line is cut to its first
	 * whitespace-separated field. Exactly four lines are consumed; if a read file ends early,
	 * readLine returns null and trim throws.
	 */
	private static void appendToFile(BufferedReader readReader, File outputDir, String barcode) throws Exception {
		File targetFile = new File(outputDir, barcode + ".fq");
		BufferedWriter writer = new BufferedWriter(new FileWriter(targetFile, true));
		writer.write(readReader.readLine().trim().split("\\s+")[0].trim());writer.write("\n");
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
	 * Reads barcode,name lines up to the first blank line and keys each name by the barcode's
	 * reverse complement, so AACG is stored as CGTT. A repeated barcode keeps the last name given.
	 */
	private static Map<String, String> initBarcodeMap(File barcodeFile) {
		Map<String, String> barcodeCount = new HashMap<>();
		for (String line : FileManager.readTextFile(barcodeFile).split("\n")) {
			if (line.trim().length() == 0) {
				break;
			}
			String[] items = line.trim().split(",");
			String barcode = items[0].trim();
			String name = items[1].trim();
			barcodeCount.put(revComp(barcode), name);
		}
		System.out.println(barcodeCount.size() + " total barcodes");
		return barcodeCount;
	}

	private static String revComp(String barcode) {
		StringBuilder builder = new StringBuilder();
		for (int x = barcode.length() - 1; x >= 0; x--) {
			builder.append(complement(barcode.charAt(x)));
		}
		return builder.toString();
	}

	/**
	 * Matches letters in either case but always returns upper case for A, C, G, T and N. Any other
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
