/*
 * Splits paired reads into one FASTQ file per sample by the exact index sequence of each record,
 * using barcodes as written in the barcode file with no reverse complement. The index file drives
 * the loop. When a record's sequence and quality have both been read, a hit appends the next four
 * lines of each read file to the sample's file and a miss skips them, so the three files must list
 * the same records in the same order. A check line is printed for every record, and output name
 * lines gain a slash and a read number.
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

public class Demultiplex2 {

	public static void main(String[] args) throws Exception {
		File indexFile = new File(args[0]);
		File read1File = new File(args[1]);
		File read2File = new File(args[2]);
		File barcodeFile = new File(args[3]);
		File outputDir = new File(args[4]);
		// new Boolean gives true only for the text true in any letter case.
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
					// The first line must be a record name line, because its text before the first
					// colon becomes the prefix that marks every later record.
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

				if (sequence != null && qualityChars != null) {
					// Printed for every completed record, so without the limit the console output
					// grows with the input.
					System.out.println("check " + sequence + " " + barcodeMap.keySet().contains(sequence));
					if (barcodeMap.keySet().contains(sequence)) {
						appendToFile(read1Reader, outputDir, barcodeMap.get(sequence));
						appendToFile(read2Reader, outputDir, barcodeMap.get(sequence));
						barcodeCount.put(sequence, barcodeCount.get(sequence) + 1);
					} else {
						jumpLines(read1Reader, 4);
						jumpLines(read2Reader, 4);
						noMatchCount++;
					}
					count++;
					sequence = null;
					qualityChars = null;
					name = null;
				}
				// Checked on every line. With the limit on, the run stops once 101 records have
				// been counted.
				if (count > limit && withLimit) {
					break;
				} else {
					continue;
				}
			}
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
	 * Each line is barcode,name. The first blank line ends parsing, and a line without a comma
	 * throws. Keys are the barcodes exactly as written, and a repeated barcode keeps the last
	 * name.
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
			barcodeCount.put(barcode, name);
		}
		System.out.println(barcodeCount.size() + " total barcodes");
		return barcodeCount;
	}

	/**
	 * Builds the reverse complement by walking the string backwards, so AACG gives CGTT.
	 */
	private static String revComp(String barcode) {
		StringBuilder builder = new StringBuilder();
		for (int x = barcode.length() - 1; x >= 0; x--) {
			builder.append(complement(barcode.charAt(x)));
		}
		return builder.toString();
	}

	/**
	 * Complements letters in either case and returns upper case for A, C, G, T and N. Other
	 * characters pass through unchanged.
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
