/*
 * Aligns a FASTA file of reads against a reference FASTA with the external cross_match program,
 * then prints how many alignment lines hit each reference type. startQC runs the steps in a fixed
 * order: it maps reference header names to type names, captures the aligner's text output, counts
 * the qualifying lines per type, and prints each count with its share of a fixed 10000. A line is
 * counted only if it contains LABEL after its first character, has at least 12 fields and scores
 * above MIN_SCORE.
 */
package fileOperation;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import misc.FileManager;
import misc.OsHelper;

public class CrossmatchForQC {
	private static final int MIN_HIT = 10;
	/**
	 * Fixed denominator for the printed percentages, whatever the number of counted lines: 2500
	 * hits print as 25%.
	 */
	private static final double TOTAL = 10000.0;
	/**
	 * Used both as the aligner's -minscore and as a strict filter when counting, so a line scoring
	 * exactly 50 is not counted.
	 */
	static int MIN_SCORE = 50;
	static String LABEL = "M00116";

	public static void main(String[] args) throws Exception {
		File fastaFile = new File(args[0]);
		File hapFile = new File(args[1]);

		startQC(fastaFile, hapFile);

	}

	public static void startQC(File fastaFile, File hapFile) {
		Map<String, String> types = getAllTypes(hapFile);
		String matchResult = runCrossMatch(fastaFile, hapFile);
		Map<String, Integer> result = ParseResult(matchResult, types);
		output(result);
	}
	
	private static void output(Map<String, Integer> result) {
		Object[] types = result.keySet().toArray();
		Arrays.sort(types);
		double total = 0;
		int matchedCount = 0;
		for (String typeName : result.keySet()) {
			// Example: 1234 hits give 1234 / 10000 * 100 = 12.34, printed as 12%, while the
			// unrounded 12.34 is added to total.
			double percent = ((double) result.get(typeName) / TOTAL) * 100.0D;
			total += percent;
			matchedCount += result.get(typeName);
			System.out.println(typeName + " : " + result.get(typeName) + " "
					+ Math.round(percent) + "%");
		}
		// Unmatched is printed as a double such as 1234.0. Its percentage is 100 minus the rounded
		// sum of the unrounded shares, so it need not equal 100 minus the printed per-type
		// figures.
		System.out.println("unmatched : " + (TOTAL - matchedCount) + " "
				+ (100 - Math.round(total)) + "%");		
	}

	/**
	 * Maps the first field of each header line to its second field, or to
	 * itself when the header has only one field.
	 */
	private static Map<String, String> getAllTypes(File hapFile) {
		Map<String, String> types = new HashMap<>();
		String[] lines = FileManager.readTextFile(hapFile).split("\n");
		for (String line : lines) {
			if (line.startsWith(">")) {
				String[] items = line.substring(1).split("\\s+");
				if (items.length == 1) {
					types.put(items[0], items[0]);
				} else {
					types.put(items[0], items[1]);
				}
			}
		}
		return types;
	}

	private static Map<String, Integer> ParseResult(String matchResult,
			Map<String, String> types) {
		String[] lines = matchResult.split("\n");
		Map<String, Integer> result = new HashMap<>();
		for (String line : lines) {
			// indexOf greater than 0 rejects lines without LABEL (-1) and also lines where LABEL
			// sits at the very start.
			if (line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12) {
				String[] items = line.trim().split("\\s+");
				if (Integer.valueOf(items[0]) > MIN_SCORE) {
					String thisRead = ConvertFastaQdataMiSeq
							.generateName(items[4].trim());
					String name = thisRead.substring(0, thisRead.length() - 2);

					// When field 8 is the letter C, the reference name is taken one field further
					// right, from field 9.
					boolean isRevComp = items[8].trim().equals("C");
					String type = isRevComp ? items[9].trim() : items[8].trim();
					// Every reference name in the aligner output must appear as a header in the
					// reference file. Otherwise typeName is null and the startsWith call below
					// throws.
					String typeName = types.get(type);
					// DRB alleles are folded into their gene, so a type named DRB1*01 counts under
					// DRB1. Every other type name is counted as it stands.
					if (typeName.startsWith("DRB1")) {
						typeName = "DRB1";
					} else if (typeName.startsWith("DRB3")) {
						typeName = "DRB3";
					} else if (typeName.startsWith("DRB4")) {
						typeName = "DRB4";
					} else if (typeName.startsWith("DRB5")) {
						typeName = "DRB5";
					}
					if (!result.containsKey(typeName)) {
						result.put(typeName, 0);
					}
					result.put(typeName, result.get(typeName) + 1);
				}
			}
		}
		return result;
	}

	/**
	 * Groups alignments by reference name and then by read name, keeping forward and complementary
	 * scores apart. If one read has several lines of the same orientation against one reference,
	 * the score from the last of those lines is the one kept.
	 */
	private static Map<String, Map<String, OneMatch>> ParseResult(
			String matchResult) {
		String[] lines = matchResult.split("\n");
		Map<String, Map<String, OneMatch>> result = new HashMap<>();
		for (String line : lines) {
			if (line.indexOf(LABEL) > 0
					&& line.trim().split("\\s+").length >= 12) {
				String[] items = line.trim().split("\\s+");
				// Keeps only lines whose fields 1, 2 and 3 are all the literal text 0.00.
				if (!items[1].equals("0.00") || !items[2].equals("0.00")
						|| !items[3].equals("0.00")) {
					continue;
				}
				String thisRead = ConvertFastaQdataMiSeq
						.generateName(items[4].trim());
				String name = thisRead.substring(0, thisRead.length() - 2);

				boolean isRevComp = items[8].trim().equals("C");
				String type = isRevComp ? items[9].trim() : items[8].trim();

				if (!result.containsKey(type)) {
					result.put(type, new HashMap<String, OneMatch>());
				}
				Map<String, OneMatch> matches = result.get(type);
				if (!matches.containsKey(name)) {
					OneMatch aMatch = new OneMatch();
					aMatch.setName(name);
					matches.put(name, aMatch);
				}
				OneMatch aMatch = matches.get(name);
				if (isRevComp) {
					aMatch.setReverseExist(true);
					aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
				} else {
					aMatch.setForwardExist(true);
					aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
				}
			}
		}
		return result;
	}

	/**
	 * The reads file is passed before the reference file. The command uses a fixed binary path,
	 * -minmatch 25 and MIN_SCORE, and the captured output text is returned for parsing.
	 */
	private static String runCrossMatch(File fastaFile, File hapFile) {
		String cmd = "/genome/bin/cross_match -minmatch 25 -minscore "
				+ MIN_SCORE + " " + fastaFile.getAbsolutePath() + " "
				+ hapFile.getAbsolutePath();
		String data = OsHelper.excuteCommand(cmd);
		return data;
	}
}
