/*
 * Filters FASTQ reads and writes the survivors, unchanged and in FASTQ form, to one output file.
 * main parses the records, skipping lines before offset. It trims each read by quality, counts
 * reads whose window is under PROPER_Q bases, and sends the rest to passCheck. passCheck aligns
 * the trimmed bases against the backbone file with cross_match and records reads that do not match
 * or match only partly. Reads that pass go to writeFile until more than limit have been written,
 * and the totals are then printed.
 */
package fileOperation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import misc.FileManager;
import misc.SystemCommand;

public class ConvertFastaQdataMiSeqForVelvet {
	static int BASE = 33;
	/**
	 * The minimum trimmed window length. A window of 24 bases counts as low quality.
	 */
	static int PROPER_Q = 25;
	/**
	 * Unaligned margin allowed at either end of a read before its match counts as partial.
	 */
	static int NOISE_SIZE = 25;

	public static void main(String[] args) throws Exception {
		File fastaqFile = new File(args[0]);
		File outputFile = new File(args[1]);
		int limit = new Integer(args[2]);
		int offset = new Integer(args[3]);
		File backboneFile = new File(args[4]);

		BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
		BufferedReader reader = new BufferedReader(new FileReader(fastaqFile));
		String line;
		String name = null;
		String sequence = null;
		String qualityChars = null;
		int lowQualityCount = 0;

		List<SequencUnit> parialMatchReads = new ArrayList<SequencUnit>();
		List<SequencUnit> noMatchReads = new ArrayList<SequencUnit>();
		StringBuilder builder = new StringBuilder();

		try {

			boolean isSeq = false;
			int count = 0;
			int lineCount = 0;
			while ((line = reader.readLine()) != null) {
				lineCount++;
				if (lineCount < offset) {
					continue;
				}
				if (!isSeq && sequence != null) {
					qualityChars = line.trim();
				} else if (line.startsWith("@") && line.charAt(1) == 'M') {
					name = line.trim().substring(1);
					isSeq = true;
				} else if (line.startsWith("+")) {
					isSeq = false;
				} else {
					if (isSeq) {
						sequence = line.trim();
					} else {
						qualityChars = line.trim();
					}
				}
				if (sequence != null && qualityChars != null) {
					MatchUnit unit = setTrimStartAndEnd(qualityChars, 0.025);
					// Reads with start equal to end were rejected by the trimmer.
					if (unit.getMatchStart() == unit.getMatchEnd()
							|| Math.abs(unit.getMatchEnd()
									- unit.getMatchStart()) < PROPER_Q) {
						lowQualityCount++;
					} else {
						if (passCheck(generateName(name), sequence,
								backboneFile, unit, parialMatchReads,
								noMatchReads)) {
							// The full untrimmed sequence and quality are written under the raw
							// header name. Trimming only decides which reads pass.
							count += writeFile(writer, name, sequence,
									qualityChars, unit);
						}
					}
					sequence = null;
					qualityChars = null;
					name = null;
				}
				if (count > limit) {
					System.out.println("steped lines " + lineCount + " "
							+ lineCount / 4);
					break;
				}
			}
			System.out
					.println("low quality count (size < 25 after trimming) : "
							+ lowQualityCount);

			System.out
					.println("no match Reads (may includ the vector sequence not present in backbone) : "
							+ noMatchReads.size());
			System.out.println("--------------------");

			System.out.println("carmaric Reads : " + parialMatchReads.size());
			System.out.println("--------------------");

		} finally {
			reader.close();
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}
	}

	/**
	 * Returns true only when cross_match reports a single match that reaches both ends of the
	 * trimmed read within NOISE_SIZE. Reads with no match go to noMatchReads, and partial ones to
	 * parialMatchReads.
	 */
	private static boolean passCheck(String name, String sequence,
			File backbone, MatchUnit unit,
			List<SequencUnit> parialMatchReads, List<SequencUnit> noMatchReads)
			throws Exception {

		File tmpFile = File.createTempFile("name", "fa");
		StringBuilder builder = new StringBuilder();
		builder.append(">").append(name).append("\n");
		builder.append(sequence
				.substring(unit.getMatchStart(), unit.getMatchEnd()));

		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		SystemCommand command = new SystemCommand(
				"/genome/bin/cross_match  -minscore 30 "
						+ tmpFile.getAbsolutePath() + " " + backbone,
				tmpFile.getParentFile(), true);
		command.makeItSo();

		int b, e;
		String data = command.getStandardOut();
		tmpFile.delete();
		// The good size is the trimmed length, end - start.
		SequencUnit seqUnit = new SequencUnit(name, unit.getMatchEnd()
				- unit.getMatchStart(), 0);

		if (data.indexOf("0 matching entries") > 0) {
			noMatchReads.add(seqUnit);
			return false;
		}

		if (data.indexOf("Maximal single base matches") >= 0
				&& data.indexOf("1 matching entries") >= 0) {
			int start = data.indexOf("Maximal single base matches");
			int end = data.indexOf("matching entries");
			String[] out = data.substring(start, end).split("\n");
			for (String line : out) {
				// The two fields after the read name are taken as b and e, the alignment's bounds
				// in the read.
				if (line.indexOf(name) > 0) {
					String[] items = line.split("\\s+");
					int index = 0;
					for (int i1 = 0; i1 < items.length; i1++) {
						if (items[i1].trim().equals(name)) {
							index = i1;
							break;
						}
					}
					b = Integer.valueOf(items[index + 1]);
					e = Integer.valueOf(items[index + 2]);
					// Example: for a 150-base read, b=3 and e=148 pass because 3 ≤ 25 and 2 ≤ 25.
					// With b=40 the read is partial, with a match size of 108.
					if (b <= NOISE_SIZE
							&& seqUnit.getGoodSize() - e <= NOISE_SIZE) {
						break;
					}
					seqUnit.setMatchSize(e - b);
					parialMatchReads.add(seqUnit);
					return false;
				}
			}
			// This is also reached when no line in the section contains the name.
			return true;
		} else {
			// Any other output, such as several matching entries, rejects the read after logging
			// it.
			System.out.println("unknown " + name + " "
					+ command.getStandardError() + " " + data);
			return false;
		}
	}

	/**
	 * Same windowing as the other converters: a running error-weighted sum with a minimum window
	 * of 15 bases.
	 */
	private static MatchUnit setTrimStartAndEnd(String qualityChars,
			double trimCutoff) {
		MatchUnit unit = new MatchUnit(0, 0);
		int start = 0, end = 0, tbg = 0;
		double probScore = 0.0;
		double maxScore = 0.0;
		int qualScore = 0, quality;
		for (int i = 0; i < qualityChars.length(); i++) {
			quality = (int) qualityChars.charAt(i) - BASE;
			probScore += trimCutoff - (Math.pow(10, -quality / 10.0));
			qualScore += quality;
			if (probScore >= maxScore) {
				start = tbg;
				end = i;
				maxScore = probScore;
			}
			if (probScore < 0.0) {
				probScore = 0.0;
				qualScore = 0;
				tbg = i + 1;
			}
		}
		end++;
		if (end >= qualityChars.length()) {
			end = qualityChars.length() - 1;
		}
		if (end - start + 1 < 15) {
			start = 0;
			end = 0;
		}
		unit.setMatchStart(start);
		unit.setMatchEnd(end);
		return unit;
	}

	/**
	 * Writes one four-line FASTQ record and returns 1 so the caller can count it.
	 */
	public static int writeFile(BufferedWriter writer, String name,
			String sequence, String qualityChars, MatchUnit unit)
			throws Exception {
		writer.write("@");
		writer.write(name);
		writer.write("\n");
		writer.write(sequence);
		writer.write("\n");
		writer.write("+");
		writer.write("\n");
		writer.write(qualityChars);
		writer.write("\n");

		return 1;

	}

	private static File makeDirs(File outputRoot) {
		File phdDir = new File(outputRoot, "phd_dir");
		File assemblyDir = new File(outputRoot, "assembly");
		File chromatDir = new File(outputRoot, "chromat_dir");
		if (!phdDir.isDirectory()) {
			phdDir.mkdirs();
		}
		if (!assemblyDir.isDirectory()) {
			assemblyDir.mkdirs();
		}
		if (!chromatDir.isDirectory()) {
			chromatDir.mkdirs();
		}
		return phdDir;
	}

	/**
	 * Splits once at the first "/" or whitespace. The index is the text after it, up to the first
	 * ":". For example, "A:1:B:7:88 2:N:0" gives "A-7-88-2". Without a second part, the name ends
	 * in "-".
	 */
	private static String generateName(String line) {
		String[] items = line.split("[/\\s]+", 2);
		String index = items.length > 1 ? items[1].trim().split(":")[0] : "";
		items = items[0].split(":");
		String name = items[0] + "-" + items[items.length - 2] + "-"
				+ items[items.length - 1] + "-" + index;
		return name;
	}
}
