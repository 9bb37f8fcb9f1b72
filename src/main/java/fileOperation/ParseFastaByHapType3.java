/*
 * Types the reads in a FASTA file against each reference `.fa` file in a directory by running the
 * external cross_match aligner, then counting the read pairs that have perfect hits for each
 * haplotype type. For each reference, startType builds a deduplicated temporary reference and
 * aligns the reads to it. filterResult keeps each read's top-scoring perfect hits, and ParseResult
 * folds mates into OneMatch objects per type. output then computes coverage statistics, writes a
 * table row for each well-supported type, appends summary lines and draws up to ten coverage
 * panels into one JPEG. DRB1 references get an extra grep pass, whose read lists let ParseResult
 * add a synthetic forward segment to reverse-only hits. When no type reaches MIN_HIT pairs, output
 * runs a second round that accepts hits in a single direction.
 */
package fileOperation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import misc.FileManager;
import misc.OsHelper;
import misc.SystemCommand;

public class ParseFastaByHapType3 {

	/**
	 * Lowest pair count for the best type that ends typing after the first round; output asks for
	 * a single-direction round when the top count is below it.
	 */
	private static final int MIN_HIT = 10;
	/**
	 * Passed to cross_match as -minscore, so alignments scoring below it never reach the parsers.
	 */
	static int MIN_SCORE = 80;
	/**
	 * Only cross_match output lines containing this string are parsed as hits; all other output
	 * lines are skipped.
	 */
	static String LABEL = "A0NBFADXX";

	/**
	 * Suffix of the optional file that groups ambiguous haplotype names; DRB1.fa is paired with
	 * DRB1-hap-amb.txt.
	 */
	static String HAP_AMB_TXT = "-hap-amb.txt";
	/**
	 * A position counts as well covered when at least this many segments span it. The table header
	 * and image label print 8 as fixed text, so they do not follow this value.
	 */
	static int COVERAGE_CUTOFF = 8;
	/**
	 * Number of stacked panels per image and the multiplier for the image height; types ranked
	 * past this are listed in the table but not drawn.
	 */
	static int IMAGE_TO_DRAW = 10;
	/**
	 * Height of one panel; panel n occupies rows n*1000 to (n+1)*1000, and its bottom edge is the
	 * yBase used by the draw methods.
	 */
	private static final int IMAGE_HEIGHT = 1000;
	private static final int IMAGE_SEQUENCE_POSITION = 450;
	private static final int IMAGE_WIDTH = 1000;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;

	private static final int INDEX_SPACE = 16;
	/**
	 * Tick-label baseline, 450 - 10 - 16 = 424 pixels above the panel bottom. This puts the labels
	 * just below the sequence bar, which spans 450 to 440 above the bottom, and the amplicon rows
	 * start from this same row.
	 */
	private static final int INDEX_POSITION = IMAGE_SEQUENCE_POSITION - IMAGE_SEQUENCE_BAR_HEIGHT - INDEX_SPACE;
	/**
	 * Approximate pixel width of one character, used to right-align the exon length label at the
	 * panel's right edge.
	 */
	private static final int LETTER_WIDTH = 8;
	/**
	 * Pixel height a depth bar reaches when a position's depth equals 1.5 times the top type's
	 * pair count.
	 */
	private static final int DEEPTH_HEIGHT = 400;
	/**
	 * Distance above the panel bottom of the coverage-max and statistics text lines.
	 */
	private static final int LABEL_POSITION = 650;
	/**
	 * Cap on amplicon rows per panel; each row sits 4 pixels lower than the previous one, so 100
	 * rows span 400 pixels.
	 */
	private static final int AMPLICON_TO_DRAW = 100;
	private static final int AMPLICON_HEIGHT = 400;
	/**
	 * Motif whose occurrence count in the read FASTA decides whether the DRB1*07 handling is
	 * switched on.
	 */
	private static String DRB1_07_SPECIFIC = "TTCCTGTGGCAGGG";
	/**
	 * The first motif must occur more than this many times in the reads for the DRB1*07 handling
	 * to start.
	 */
	private static final int COUNT_CUTOFF = 25;

	/**
	 * End position and score of the synthetic forward segment given to motif-carrying reads that
	 * lack the other two motifs.
	 */
	private static final int DRB1_07_STABLE_SIZE = 22;

	/**
	 * Second and third motifs; reads carrying all three motifs may get the longer synthetic
	 * segment.
	 */
	private static String DRB1_07_SPECIFIC2 = "AAGTATAAGTGTCATTT";
	private static String DRB1_07_SPECIFIC3 = "TTCAACGGG";



	/**
	 * End position of the synthetic forward segment for reads carrying all three motifs, unless
	 * the hit type is in the excluding list.
	 */
	private static final int DRB1_07_STABLE_SIZE_EXTENSION = 47;

	/**
	 * Types that keep the short synthetic segment even for reads that carry all three motifs.
	 */
	private static final String[] DRB1_07_SPECIFIC23_EXCLUDING = new String[] { "DRB1*07:22", "DRB1*07:01:02", "DRB1*07:21" };

	/**
	 * A type is listed in the table, and drawn, only when its pair count is strictly greater than
	 * this.
	 */
	private static final int MIN_NUM_PAIRS_OUTPUT = 5;
	/**
	 * Types with at least this many pairs spanning the full exon are listed first in the summary;
	 * the first smaller count stops that pass.
	 */
	private static final int MIN_PAIRS_COMPLETE_COVERAGE_COUNT = 5;

	/**
	 * Takes arguments in this order: read FASTA, directory of reference .fa files, table output
	 * file, image directory, and the sample name used in image file names and summary lines. The
	 * summary is printed to standard output at the end.
	 */
	public static void main(String[] args) throws Exception {

		File fastaFile = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		File outputFile = new File(args[2]);
		File outputImageDir = new File(args[3]);
		String name = new String(args[4]);
		StringBuilder result = new StringBuilder();
		startType(fastaFile, hapTypeRoot, outputFile, outputImageDir, name, result);

		System.out.println(result.toString());
	}

	/**
	 * Processes each reference independently, with its own temporary reference and image; only the
	 * table builder and resultSummary accumulate across references. The table is written to
	 * outputFile in one write after the loop, so an exception midway leaves it unwritten. Files
	 * are visited in listFiles order, which Java does not guarantee.
	 */
	public static void startType(File fastaFile, File hapTypeRoot, File outputFile, File outputImageDir, String name, StringBuilder resultSummary) throws Exception {

		StringBuilder builder = new StringBuilder();
		for (File hapFile : hapTypeRoot.listFiles()) {
			// Only names ending in fa are treated as references; the amb text files in the same
			// directory are skipped here.
			if (hapFile.getName().endsWith("fa")) {

				boolean isDRB107Present = false;
				String[] log1 = null;
				String[] log2 = null;
				// Only DRB1 references trigger the motif search; for the others the flag stays
				// false and both logs stay null, which ParseResult depends on.
				if (hapFile.getName().startsWith("DRB1")) {

					// count reads carrying the DRB1*07 specific motif
					String cmd = "grep -o \"" + DRB1_07_SPECIFIC + "\" " + fastaFile.getAbsolutePath() + " | wc -w";
					String[] commandArray = { "bash", "-c", cmd };

					SystemCommand command = new SystemCommand(commandArray, null, true);
					command.makeItSo();

					// grep -o prints each occurrence on its own line, so the word count is the
					// number of motif occurrences, not of reads. Non-numeric output throws here
					// and stops the whole run.
					int count = Integer.valueOf(command.getStandardOut().trim());
					if (count > COUNT_CUTOFF) {
						System.out.println("find DRB1*07 " + count);
						isDRB107Present = true;

						// -B1 adds the line before each matching sequence line, which is its
						// header when each record is a header followed by one sequence line; only
						// the header lines are used later.
						cmd = "grep -R -B1 \"" + DRB1_07_SPECIFIC + "\" " + fastaFile.getAbsolutePath();
						String[] commandArray2 = { "bash", "-c", cmd };
						command = new SystemCommand(commandArray2, null, true);
						command.makeItSo();
						log1 = command.getStandardOut().trim().split("\n");

						// Each later grep keeps the matching lines plus the line before them, so
						// the surviving header lines belong to reads that contain all three
						// motifs.
						cmd = "grep -R -B1 \"" + DRB1_07_SPECIFIC + "\" " + fastaFile.getAbsolutePath() + " | grep -B1 \"" + DRB1_07_SPECIFIC2 + "\"" + " | grep -B1 \"" + DRB1_07_SPECIFIC3 + "\"";
						String[] commandArray3 = { "bash", "-c", cmd };
						command = new SystemCommand(commandArray3, null, true);
						command.makeItSo();

						log2 = command.getStandardOut().trim().split("\n");
					}
				}

				// Drops the last three characters, the .fa extension, so DRB1.fa looks for
				// DRB1-hap-amb.txt; without that file no names are merged.
				File hapAmbFile = new File(hapTypeRoot, hapFile.getName().substring(0, hapFile.getName().length() - 3) + HAP_AMB_TXT);
				Map<String, String> hapNames = new HashMap<String, String>();
				if (hapAmbFile.exists()) {
					System.out.println("parse hap amb file " + hapAmbFile.getName());
					populateHapAmbNames(hapNames, hapAmbFile);
				}

				builder.append("\n---------" + hapFile.getName());
				resultSummary.append("\n");
				// cross_match aligns against this rebuilt temporary reference, not against the
				// original file.
				File tmpFile = organizeFastaByHap(hapNames, hapFile, builder);
				// The exon size is the length of the first sequence line of the rebuilt reference,
				// so every sequence in the file is measured against that length. It scales every
				// coverage map and image.
				int exonSize = FileManager.readTextFile(tmpFile).split("\n")[1].trim().length();
				builder.append(" exon size=" + exonSize + "\n");

				builder.append("Hap Type\t" + "#Pairs Perfect Match\t" + "Average Amplicon Size\t" + "#Positions w >=8x Coverage\t" + "#Pairs Completely Cover Exon\n");
				// The image is named from the sample, a dash and the reference name up to its
				// first dot; sample S1 with DRB1.fa gives S1-DRB1.jpg. Both rounds write to this
				// same file, so a second round replaces the first round's picture.
				File outputImage = new File(outputImageDir, name + "-" + hapFile.getName().split("\\.")[0] + ".jpg");

				String matchResult = runCrossMatch(fastaFile, tmpFile);

				if (hapFile.getName().startsWith("kir")) {
					ParseKirResult(matchResult);
				}
				List<String> filteredResult = filterResult(matchResult);
				// The motif logs matter only when isDRB107Present is true; otherwise they are null
				// and ParseResult does not read them.
				Map<String, Map<String, OneMatch>> result = ParseResult(filteredResult, isDRB107Present, log1, log2);
				// Round 0 counts only pairs that have hits in both directions; its return value
				// says whether the best type fell short of MIN_HIT.
				boolean needMoreTyping = output(result, hapFile, 0, builder, exonSize, outputImage, resultSummary, hapFile.getName(), name);
				if (needMoreTyping) {
					builder.append("******* further typing based on single direction match \n");
					// Round 1 rebuilds all statistics from the same parsed hits but accepts a hit
					// in either direction, and appends its own table rows and summary lines after
					// those of round 0.
					output(result, hapFile, 1, builder, exonSize, outputImage, resultSummary, hapFile.getName(), name);
				}
			}
		}
		FileManager.writeTextFile(outputFile, builder.toString(), true);
	}

	// keeps, for each read, only the perfect hits with the highest score
	private static List<String> filterResult(String matchResult) {

		// Groups lines by generated read name and then by score; only the highest-score group
		// survives, and ties keep every line. For example, hits scored 120, 120 and 95 for one
		// read keep both 120 lines. Reads stay in first-seen order through the LinkedHashMap, and
		// empty input gives an empty list.
		List<String> results = new ArrayList<String>();
		Map<String, Map<Integer, List<String>>> groupedMap = new LinkedHashMap<String, Map<Integer, List<String>>>();
		String[] lines = matchResult.split("\n");
		Map<String, List<String>> selectedLines = new HashMap<String, List<String>>();

		for (String line : lines) {

			// Lines without LABEL, or with fewer than 12 fields, are not treated as hits.
			if (line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12) {

				String[] items = line.trim().split("\\s+");

				// All three columns after the score must read 0.00 for the hit to count; column 4
				// holds the read name.
				if (items[1].equals("0.00") && items[2].equals("0.00") && items[3].equals("0.00")) {

					String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());

					if (!groupedMap.containsKey(thisRead)) {
						groupedMap.put(thisRead, new HashMap<Integer, List<String>>());
					}

					Integer score = Integer.valueOf(items[0].trim());
					if (!groupedMap.get(thisRead).containsKey(score))
						groupedMap.get(thisRead).put(score, new ArrayList<String>());
					groupedMap.get(thisRead).get(score).add(line.trim());

				}
			}
		}

		for (String read : groupedMap.keySet()) {
			Map<Integer, List<String>> scoreMap = groupedMap.get(read);

			Object[] num = scoreMap.keySet().toArray();
			// The keys are Integers, so the sort is numeric and the last element is the highest
			// score.
			Arrays.sort(num);
			results.addAll(scoreMap.get(num[num.length - 1]));
		}

		return results;
	}

	/**
	 * Copies the reference FASTA to a temp file, replacing each name found in hapAmbNames with its
	 * group name and keeping only the first sequence of each group; unlisted names pass through
	 * unchanged. Each header must be followed by its whole sequence on one line, since only that
	 * line is copied.
	 */
	private static File organizeFastaByHap(Map<String, String> hapAmbNames, File fastaFile, StringBuilder log) throws Exception {

		File tmpFn = File.createTempFile("seq", "fasta");
		StringBuilder builder = new StringBuilder();
		List<String> existAmbTypes = new ArrayList<String>();

		String[] lines = FileManager.readTextFile(fastaFile).split("\n");

		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() != 0 && lines[i].trim().startsWith(">")) {

				String name = lines[i].trim().substring(1);
				String sequence = lines[i + 1].trim();
				if (!hapAmbNames.containsKey(name)) {
					builder.append(lines[i].trim() + "\n");
					builder.append(sequence + "\n");
				} else {
					String gname = hapAmbNames.get(name);
					// Later members of a group that is already written are dropped, so each group
					// is aligned against a single sequence.
					if (!existAmbTypes.contains(gname)) {
						builder.append(">" + gname + "\n");
						builder.append(sequence + "\n");
						existAmbTypes.add(gname);
					}
				}
			}
		}

		FileManager.writeTextFile(tmpFn, builder.toString(), true);
		return tmpFn;
	}

	/**
	 * Reads each non-blank line as a group name followed by member names, and maps every member to
	 * that group. A member listed on two lines maps to the later group, since put overwrites. A
	 * line holding only a group name adds nothing.
	 */
	private static void populateHapAmbNames(Map<String, String> hapNames, File hapAmbFile) {

		String[] lines = FileManager.readTextFile(hapAmbFile).split("\n");

		for (String line : lines) {
			if (line.trim().length() != 0) {
				String[] items = line.trim().split("\\s+");
				String gname = items[0].trim();

				for (int i = 1; i < items.length; i++) {
					hapNames.put(items[i].trim(), gname);
				}
			}
		}
	}


	/**
	 * Builds per-type statistics for one round, adds the summary lines, and appends one table row
	 * per type whose pair count exceeds MIN_NUM_PAIRS_OUTPUT. It draws the first IMAGE_TO_DRAW of
	 * those rows into a fresh image and writes it. Types come from the highest pair count down,
	 * with tied types in HashMap order. Returns true when there are no types or the best count is
	 * below MIN_HIT.
	 */
	private static boolean output(Map<String, Map<String, OneMatch>> result, File hapFile, int roundNum,
			StringBuilder builder, int exonSize, File outputImage, StringBuilder resultSummary, String locus, String sample) {
		Map<Integer, List<String>> orgnizedTypes = new HashMap<Integer, List<String>>();
		Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<String, List<OneMatch>>();
		Map<String, MatchStatistics> matchStatisticsList = new HashMap<String, MatchStatistics>();

		for (String type : result.keySet()) {
			Map<String, OneMatch> matches = result.get(type);

			List<OneMatch> effectiveMatches = new ArrayList<OneMatch>();
			int count = 0;

			for (OneMatch match : matches.values()) {
				// Round 0 counts a pair only when both directions hit; any later round accepts one
				// direction, so its counts are never smaller.
				if (roundNum == 0 && match.isForwardExist() && match.isReverseExist()) {
					effectiveMatches.add(match);
					count++;
				} else if (roundNum > 0 && (match.isForwardExist() || match.isReverseExist())) {
					effectiveMatches.add(match);
					count++;
				}
			}
			// Types with no qualifying pairs get no statistics, which keeps fillMatchStatistics
			// from dividing by a zero count.
			if (count > 0) {
				effectiveMatchesByType.put(type, effectiveMatches);
				matchStatisticsList.put(type, fillMatchStatistics(effectiveMatches, exonSize, roundNum));
				matchStatisticsList.get(type).setNumPairsPerfect(count);

				if (!orgnizedTypes.containsKey(count))
					orgnizedTypes.put(count, new ArrayList<String>());
				orgnizedTypes.get(count).add(type);
			}
		}

		// summaryResult receives every type that has statistics, including types too weak to get a
		// table row.
		summaryResult(resultSummary, matchStatisticsList, exonSize, locus, sample);

		BufferedImage bufferedImage = initializeBufferedImage(exonSize);
		Graphics2D graphics2D = initializeGraphics2D(bufferedImage);

		Object[] num = orgnizedTypes.keySet().toArray();
		Arrays.sort(num);

		int imageCount = 0;
		for (int i = num.length - 1; i >= 0; i--) {
			int c = (Integer) num[i];
			if (c > MIN_NUM_PAIRS_OUTPUT) {
				for (String t : orgnizedTypes.get(c)) {

					// The two branches differ only in the round value passed to getStatistics. The
					// last argument is the top pair count, which scales the depth bars of every
					// panel alike.
					if (roundNum == 0) {
						String info = t + "\t" + c;

						builder.append(info);
						builder.append(getStatistics(t, matchStatisticsList.get(t), effectiveMatchesByType.get(t), 0, exonSize, bufferedImage, graphics2D, imageCount, (Integer) num[num.length - 1]));
						builder.append("\n");
						imageCount++;
					} else {
						String info = t + "\t" + c;

						builder.append(info);
						builder.append(getStatistics(t, matchStatisticsList.get(t), effectiveMatchesByType.get(t), 1, exonSize, bufferedImage, graphics2D, imageCount, (Integer) num[num.length - 1]));
						builder.append("\n");
						imageCount++;

					}
				}
			}
		}

		// The image is written even when nothing was drawn, which leaves blank white panels.
		writeImageToFile(bufferedImage, outputImage);

		// further typing is needed when no type reaches the minimum number of hits
		if (num.length == 0 || (Integer) num[num.length - 1] < MIN_HIT)
			return true;
		else
			return false;
	}

	/**
	 * Picks types for the summary in two passes and appends one line per pick: sample, locus, type
	 * and the formatted statistics.
	 */
	private static void summaryResult(StringBuilder resultSummary, Map<String, MatchStatistics> matchStatisticsList, int exonSize, String locus, String sample) {

		Map<Integer, List<String>> orgnizedByPairCompleteCoverTypes = new HashMap<Integer, List<String>>();
		Map<Integer, List<String>> orgnizedByExonCoverageTypes = new HashMap<Integer, List<String>>();
		List<String> types = new ArrayList<String>();

		for (String type : matchStatisticsList.keySet()) {
			MatchStatistics matchStatistics = matchStatisticsList.get(type);

			if (!orgnizedByPairCompleteCoverTypes.containsKey(matchStatistics.getNumPairsCompletelyCoverExon()))
				orgnizedByPairCompleteCoverTypes.put(matchStatistics.getNumPairsCompletelyCoverExon(), new ArrayList<String>());
			orgnizedByPairCompleteCoverTypes.get(matchStatistics.getNumPairsCompletelyCoverExon()).add(type);

			if (!orgnizedByExonCoverageTypes.containsKey(matchStatistics.getNumPosGoodCoverage()))
				orgnizedByExonCoverageTypes.put(matchStatistics.getNumPosGoodCoverage(), new ArrayList<String>());
			orgnizedByExonCoverageTypes.get(matchStatistics.getNumPosGoodCoverage()).add(type);
		}

		// First pass: from the highest number of full-exon pairs down, lists every type until a
		// count drops below MIN_PAIRS_COMPLETE_COVERAGE_COUNT. DRB3, DRB4 and DRB5 types are
		// listed but not counted. Full-exon pairs are counted only in round 0, so in round 1 this
		// pass lists nothing.
		int count = 0;
		Object[] num = orgnizedByPairCompleteCoverTypes.keySet().toArray();
		Arrays.sort(num);
		for (int i = num.length - 1; i >= 0; i--) {
			int c = (Integer) num[i];
			if (c < MIN_PAIRS_COMPLETE_COVERAGE_COUNT)
				break;
			for (String t : orgnizedByPairCompleteCoverTypes.get(c)) {
				resultSummary.append(sample + "\t" + locus + "\t" + t + "\t" + matchStatisticsList.get(t).format() + "\n");
				types.add(t);
				if (!t.startsWith("DRB3") && !t.startsWith("DRB4") && !t.startsWith("DRB5"))
					count++;
			}
		}

		// Second pass: walks the levels of well-covered positions from the highest down. It
		// continues while the level equals the exon size or fewer than two types are counted, and
		// while the level is at least 30% of the exon. With exonSize 270, a level of 270 is always
		// taken, 200 only while count is below 2, and 80 never, since the floor is 81. The first
		// failing level ends the pass.
		num = orgnizedByExonCoverageTypes.keySet().toArray();
		Arrays.sort(num);
		for (int i = num.length - 1; i >= 0; i--) {
			int c = (Integer) num[i];
			if ((c == exonSize || count < 2) && c >= 0.3 * exonSize) {
				Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();
				for (String t : orgnizedByExonCoverageTypes.get(c)) {
					// Skips types already listed; the rest of this level are ordered by average
					// amplicon size, largest first, and each one raises count whatever its locus
					// prefix.
					if (!types.contains(t)) {
						if (!orgnizedByAmpliconSizeTypes.containsKey(matchStatisticsList.get(t).getAverageAmpliconSize()))
							orgnizedByAmpliconSizeTypes.put(matchStatisticsList.get(t).getAverageAmpliconSize(), new ArrayList<String>());
						orgnizedByAmpliconSizeTypes.get(matchStatisticsList.get(t).getAverageAmpliconSize()).add(t);
					}
				}

				Object[] num3 = orgnizedByAmpliconSizeTypes.keySet().toArray();
				Arrays.sort(num3);

				for (int j = num3.length - 1; j >= 0; j--) {
					int z = (Integer) num3[j];
					for (String tt : orgnizedByAmpliconSizeTypes.get(z)) {
						resultSummary.append(sample + "\t" + locus + "\t" + tt + "\t" + matchStatisticsList.get(tt).format() + "\n");
						types.add(tt);
						count++;
					}
				}
			} else
				break;
		}
	}

	/**
	 * In round 0, when the forward end reaches the reverse start, the pair covers fstart..rend
	 * once; otherwise the two segments count separately and the gap stays uncovered. Forward 1-150
	 * with reverse 121-270 gives size 270, while 1-100 with 171-270 gives 200. Round 1 counts each
	 * existing direction as its own segment and its own totalCount entry, so the average is per
	 * read. Each match stores its size for orgnizeMatches.
	 */
	private static MatchStatistics fillMatchStatistics(List<OneMatch> list, int exonSize, int rountNum) {

		MatchStatistics matchStatistics = new MatchStatistics();

		int totalSize = 0;
		int totalCount = 0;
		int pairsWithCompleteCoverage = 0;
		Map<Integer, Integer> posCount = initMap(exonSize);

		for (OneMatch match : list) {

			int fstart = match.getForwardTargetStart();
			int fend = match.getForwardTargetEnd();

			int rstart = match.getReverseTargetStart();
			int rend = match.getReverseTargetEnd();

			int size = 0;

			if (rountNum == 0) {
				if (fend >= rstart) {
					size = rend - fstart + 1;
					addToPosCount(posCount, fstart, rend);
					// A pair covers the exon completely only when it spans exactly 1 to exonSize
					// in one piece; separate segments never count.
					if (fstart == 1 && rend == exonSize)
						pairsWithCompleteCoverage++;
				} else {
					size = fend - fstart + 1 + rend - rstart + 1;
					addToPosCount(posCount, fstart, fend);
					addToPosCount(posCount, rstart, rend);
				}
				match.setCoverageSize(size);
				totalSize += size;
				totalCount++;
			} else {

				int thisSize = 0;
				if (match.isForwardExist()) {
					size = fend - fstart + 1;
					addToPosCount(posCount, fstart, fend);
					totalSize += size;
					thisSize += size;
					totalCount++;
				}

				if (match.isReverseExist()) {
					size = rend - rstart + 1;
					addToPosCount(posCount, rstart, rend);
					totalSize += size;
					thisSize += size;
					totalCount++;
				}
				match.setCoverageSize(thisSize);
			}
		}

		// Integer division truncates; totalCount is non-zero because output only passes non-empty
		// lists in which every match has at least one counted direction.
		matchStatistics.setAverageAmpliconSize(totalSize / totalCount);

		List<Integer> firmPos = new ArrayList<Integer>();
		// posCount holds only the keys 1..exonSize, so this counts exon positions that reach
		// COVERAGE_CUTOFF.
		for (int pos : posCount.keySet()) {
			if (posCount.get(pos) >= COVERAGE_CUTOFF) {
				firmPos.add(pos);
			}
		}

		matchStatistics.setPosCount(posCount);
		matchStatistics.setNumPosGoodCoverage(firmPos.size());
		matchStatistics.setNumPairsCompletelyCoverExon(pairsWithCompleteCoverage);
		matchStatistics.setExonSize(exonSize);
		return matchStatistics;
	}

	/**
	 * Returns the tab-separated average size, well-covered position count and full-exon pair count
	 * for the table row. It draws the type's panel in slot imageCount only when that slot is below
	 * IMAGE_TO_DRAW. scale is the top pair count, passed on to drawDeepth.
	 */
	private static String getStatistics(String hap, MatchStatistics matchStatistics, List<OneMatch> list, int rountNum, int exonSize, BufferedImage bufferedImage, Graphics2D graphics2D, int imageCount, int scale) {

		String output = "\t" + matchStatistics.getAverageAmpliconSize();
		String label = " average match size =" + matchStatistics.getAverageAmpliconSize();

		output += "\t" + matchStatistics.getNumPosGoodCoverage();
		label += ", positions with over 8x coverage =" + matchStatistics.getNumPosGoodCoverage() + " ";

		output += "\t" + matchStatistics.getNumPairsCompletelyCoverExon();
		label += ", number of pairs complete covered exon =" + matchStatistics.getNumPairsCompletelyCoverExon();

		if (imageCount < IMAGE_TO_DRAW) {
			drawSequence(matchStatistics.getPosCount(), exonSize, imageCount, bufferedImage, graphics2D, hap);
			drawDeepth(matchStatistics.getPosCount(), exonSize, imageCount, bufferedImage, graphics2D, scale, label);
			drawAmplicons(list, exonSize, imageCount, bufferedImage, graphics2D);
		}

		return output;
	}

	/**
	 * Draws each match as one horizontal line per existing direction, with both directions on the
	 * same row, largest coverage first. Each row sits 4 pixels below the previous one, and colors
	 * alternate blue and red starting with blue. x scales target positions to the 1000-pixel
	 * width, so position 135 of a 270 exon lands at x 500.
	 */
	private static void drawAmplicons(List<OneMatch> alllist, int exonSize, int count, BufferedImage bufferedImage, Graphics2D graphics2D) {

		int length = exonSize;
		Color[] colors = { Color.RED, Color.BLUE };
		List<OneMatch> list = orgnizeMatches(alllist, exonSize);

		// Panel bottom for slot count: 10000 - (10 - count - 1) * 1000 = (count + 1) * 1000, so
		// slot 0 ends at 1000 and slot 9 at the image bottom.
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT;

		int index = 1;

		for (OneMatch match : list) {

			graphics2D.setColor(colors[index % 2]);
			if (match.isForwardExist()) {

				int x1 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() * match.getForwardTargetStart()).floatValue());
				int y1 = yBase - INDEX_POSITION + index * 4;
				int x2 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() * match.getForwardTargetEnd()).floatValue());
				graphics2D.drawLine(x1, y1, x2, y1);
			}

			if (match.isReverseExist()) {

				int x1 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() * match.getReverseTargetStart()).floatValue());
				int y1 = yBase - INDEX_POSITION + index * 4;
				int x2 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() * match.getReverseTargetEnd()).floatValue());
				graphics2D.drawLine(x1, y1, x2, y1);
			}

			index++;
			// Stops after the 100th row, so at most AMPLICON_TO_DRAW matches are drawn.
			if (index > AMPLICON_TO_DRAW)
				return;
		}
	}

	// groups matches by coverage size, largest first
	private static List<OneMatch> orgnizeMatches(List<OneMatch> list, int exonSize) {

		// Groups only the first matches of the list: the loop breaks after adding the 101st, so at
		// most 101 are sorted. Sizes sort as Integers and come out largest first, and matches
		// sharing a size keep their list order.
		Map<Integer, List<OneMatch>> sortedMatches = new HashMap<Integer, List<OneMatch>>();
		List<OneMatch> sortedList = new ArrayList<OneMatch>();

		int count = 0;
		for (OneMatch match : list) {

			int size = match.getCoverageSize();
			if (!sortedMatches.containsKey(size))
				sortedMatches.put(size, new ArrayList<OneMatch>());
			sortedMatches.get(size).add(match);

			count++;
			if (count > AMPLICON_TO_DRAW) {
				break;
			}
		}

		Object[] num = sortedMatches.keySet().toArray();
		Arrays.sort(num);

		for (int i = num.length - 1; i >= 0; i--) {
			sortedList.addAll(sortedMatches.get(num[i]));
		}

		return sortedList;
	}

	/**
	 * Draws one vertical gray line per exon position, rising from 10 pixels above the sequence
	 * bar, with height 400 / (scale * 1.5) * depth; with scale 20, a depth of 15 gives 200 pixels.
	 * Because every panel gets the same scale, bar heights compare across types. It then prints
	 * the panel's maximum depth and the statistics label in black.
	 */
	private static void drawDeepth(Map<Integer, Integer> posCount, int exonSize, int count, BufferedImage bufferedImage, Graphics2D graphics2D, int scale, String output) {

		int length = exonSize;
		int countMax = getCountMax(posCount);

		graphics2D.setColor(Color.LIGHT_GRAY);
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT;

		for (int pos : posCount.keySet()) {

			int x1 = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() * pos).floatValue());
			int y1 = yBase - IMAGE_SEQUENCE_POSITION - IMAGE_SEQUENCE_BAR_HEIGHT;

			int y2 = Math.round(new Float(new Double(DEEPTH_HEIGHT).doubleValue() / new Double(scale * 1.5).doubleValue() * posCount.get(pos)).floatValue());
			graphics2D.drawLine(x1, y1 - y2, x1, y1);
		}

		graphics2D.setColor(Color.BLACK);

		graphics2D.drawString(" coverage max=" + countMax, 1, yBase - LABEL_POSITION);
		graphics2D.drawString(output, 1, yBase - LABEL_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
	}

	private static int getCountMax(Map<Integer, Integer> posCount) {

		// Starts at zero, so an empty map, or one where every position has zero depth, returns 0.
		int max = 0;
		for (int count : posCount.values()) {
			if (count > max) {
				max = count;
			}
		}

		return max;
	}

	/**
	 * Adds one to every position from start to end inclusive that exists in the map. Positions
	 * outside 1..exonSize are ignored, and a start greater than end adds nothing.
	 */
	private static void addToPosCount(Map<Integer, Integer> posCount, int start, int end) {
		for (int i = start; i < end + 1; i++) {
			if (posCount.get(i) != null) {
				int count = posCount.get(i) + 1;
				posCount.put(i, count);
			}
		}
	}

	/**
	 * Sets every exon position from 1 to exonSize to zero in ascending order, so later loops see
	 * each position even with no coverage; an exonSize of 0 gives an empty map.
	 */
	private static Map<Integer, Integer> initMap(int exonSize) {

		Map<Integer, Integer> posCount = new LinkedHashMap<Integer, Integer>();
		for (int i = 1; i < exonSize + 1; i++) {
			posCount.put(i, 0);
		}
		return posCount;
	}

	/**
	 * Returns the first key whose value equals t, or null when none does; with duplicate values,
	 * the key returned depends on HashMap order.
	 */
	private static Object getName(String t, Map<String, String> types) {

		for (String name : types.keySet()) {
			if (types.get(name).equals(t))
				return name;
		}

		return null;
	}

	@SuppressWarnings("unused")
	private static Map<String, String> getAllTypes(File hapFile) {
		Map<String, String> types = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(hapFile).split("\n");

		for (String line : lines) {
			if (line.startsWith(">")) {
				String[] items = line.substring(1).trim().split("\\s+");

				if (items.length == 1) {
					types.put(items[0], items[0]);
				} else {
					types.put(items[0], items[1]);
				}
			}
		}

		return types;
	}

	/**
	 * Groups hits scoring above 50 by type and by folded read name, recording only presence and
	 * score per direction. Unlike ParseResult, it does not require the 0.00 columns or record
	 * target coordinates.
	 */
	private static Map<String, Map<String, OneMatch>> ParseKirResult(String matchResult) {

		String[] lines = matchResult.split("\n");
		Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();

		for (String line : lines) {
			if (line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12) {
				String[] items = line.trim().split("\\s+");

				if (Integer.valueOf(items[0]) > 50) {

					String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
					String name = thisRead.substring(0, thisRead.length() - 2);

					boolean isRevComp = (items[8].trim()).equals("C");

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
		}

		return result;
	}

	/**
	 * Turns filtered hit lines into a map of type to pair name to OneMatch. Dropping the last two
	 * characters of the generated read name makes names that differ only there fold into one
	 * OneMatch, so mates share an entry. A column 8 equal to C marks a complement hit, whose type
	 * then sits one column later.
	 */
	private static Map<String, Map<String, OneMatch>> ParseResult(List<String> filteredResult, boolean isDRB107Present, String[] log1, String[] log2) {

		Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();

		List<String> names07 = null;
		List<String> name07MoreCoverage = null;
		if (isDRB107Present) {
			names07 = addDRB107SpecificReads(log1);
			System.out.println("total " + names07.size());
			name07MoreCoverage = addDRB107SpecificReads(log2);
		}

		for (String line : filteredResult) {

			if (line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12) {
				String[] items = line.trim().split("\\s+");

				if (items[1].equals("0.00") && items[2].equals("0.00") && items[3].equals("0.00")) {

					String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
					String name = thisRead.substring(0, thisRead.length() - 2);

					boolean isRevComp = (items[8].trim()).equals("C");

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
						// For complement hits, the target start comes from column 12 and the end
						// from column 11.
						aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
						aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));

						// DRB1*07 specific reads get a synthetic forward match at the exon start
						if (isDRB107Present && names07.contains(name) && !aMatch.isForwardExist()) {
							aMatch.setForwardExist(true);
							// Reads also in the three-motif list get end and score 47 unless the
							// type is excluded; all other listed reads get 22.
							aMatch.setForwardScore(name07MoreCoverage.contains(name) && !inExcludingList(type) ? DRB1_07_STABLE_SIZE_EXTENSION : DRB1_07_STABLE_SIZE);
							aMatch.setForwardTargetStart(1);
							aMatch.setForwardTargetEnd(name07MoreCoverage.contains(name) && !inExcludingList(type) ? DRB1_07_STABLE_SIZE_EXTENSION : DRB1_07_STABLE_SIZE);
						}
					} else {
						aMatch.setForwardExist(true);
						aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
						aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
						aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
					}
				}
			}
		}

		return result;
	}

	private static boolean inExcludingList(String type) {

		for (int i = 0; i < DRB1_07_SPECIFIC23_EXCLUDING.length; i++) {
			if (type.equals(DRB1_07_SPECIFIC23_EXCLUDING[i]))
				return true;
		}

		return false;
	}

	/**
	 * Keeps only the header lines of the grep output, skipping sequence lines and grep's --
	 * separators. It folds names the same way ParseResult does, so they can be compared with its
	 * pair names.
	 */
	private static List<String> addDRB107SpecificReads(String[] log) {

		List<String> names = new ArrayList<String>();

		for (String line : log) {
			if (line.trim().startsWith(">")) {

				String thisRead = ConvertFastaQdataMiSeq.generateName(line.trim().substring(1));
				String name = thisRead.substring(0, thisRead.length() - 2);
				names.add(name);
			}
		}

		return names;
	}

	/**
	 * Runs cross_match on the reads against the rebuilt reference and returns its output as text;
	 * -minscore comes from MIN_SCORE and the other options are fixed.
	 */
	private static String runCrossMatch(File fastaFile, File hapFile) {
		String cmd = "/genome/bin/cross_match -masklevel 101 -minmatch 60 -minscore " + MIN_SCORE + " " + fastaFile.getAbsolutePath() + " " + hapFile.getAbsolutePath();

		String data = OsHelper.excuteCommand(cmd);
		return data;
	}

	/**
	 * One tall image holds IMAGE_TO_DRAW panels stacked vertically, 1000 by 10000 pixels, with 5
	 * bits per color channel.
	 */
	private static BufferedImage initializeBufferedImage(int exonSize) {

		BufferedImage bufferedImage = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT * IMAGE_TO_DRAW, BufferedImage.TYPE_USHORT_555_RGB);
		return bufferedImage;
	}

	// step between axis ticks for the given length
	private static double getUnit(int length) {
		// Finds the power of ten that brings length to at most 10. If the scaled value is above 5,
		// that power is the step; otherwise the power is divided by the smallest 2j for which
		// value times 2j reaches 5. For 270 the value is 2.7 at 100, and 2.7*2 = 5.4, so the step
		// is 50. For 80 the step is 10. For 12 the value 1.2 needs j = 3, giving 10/6. Lengths up
		// to 5 use a step of 1.
		double num = length;
		int i = 0;

		if (length <= 5) {
			return 1.0;
		}
		while (num > 10) {

			i++;
			num = new Double(length / Math.pow(10, i));
		}

		if (num > 5) {
			return Math.pow(10, i);
		}

		int j = 1;
		while (num * j * 2 < 5) {
			j++;
		}

		return Math.pow(10, i) / ((new Double(j * 2)));
	}

	/**
	 * A new BufferedImage starts black, so the whole area is cleared to white before drawing;
	 * anti-aliasing smooths the lines and text.
	 */
	private static Graphics2D initializeGraphics2D(BufferedImage bufferedImage) {

		Graphics2D graphics2D = bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return graphics2D;
	}

	/**
	 * Draws the gray sequence bar across the full width, 450 to 440 pixels above the panel bottom.
	 * It adds end marks labelled with 1 plus the type name and with the exon length, then a tick
	 * mark at every getUnit step.
	 */
	private static void drawSequence(Map<Integer, Integer> posCount, int exonSize, int count, BufferedImage bufferedImage, Graphics2D graphics2D, String hap) {

		int length = exonSize;

		graphics2D.setColor(Color.LIGHT_GRAY);

		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT;
		graphics2D.draw3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);

		graphics2D.setColor(Color.BLACK);
		graphics2D.drawLine(1, yBase - IMAGE_SEQUENCE_POSITION, 1, (bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT) - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1 " + hap, 1, yBase - INDEX_POSITION);

		graphics2D.drawLine(bufferedImage.getWidth() - 1, yBase - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1, (bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT) - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		// Right-aligns the length label by backing off LETTER_WIDTH pixels per digit.
		graphics2D.drawString(new Integer(length).toString(), bufferedImage.getWidth() - new Integer(length).toString().length() * LETTER_WIDTH, yBase - INDEX_POSITION);

		double unit = getUnit(exonSize);

		// Number of whole steps in the exon; 270 with a step of 50 gives 5 ticks, at 50 through
		// 250.
		int num = new Double(exonSize / unit).intValue();
		int x = 0;
		String index = null;
		for (int i = 1; i <= num; i++) {
			x = Math.round(new Float(new Double(bufferedImage.getWidth()).doubleValue() / new Double(length).doubleValue() * unit * i).floatValue());
			index = (new Double(unit * i).intValue()) + "";

			graphics2D.drawLine(x, yBase - IMAGE_SEQUENCE_POSITION, x, yBase - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);

			// Draws the last tick's label only if at least half a step remains to the end, keeping
			// it clear of the length label; with 270, the 250 label is skipped because only 20 of
			// the needed 25 remain.
			if (i < num || i == num && length - unit * num >= unit / 2) {
				graphics2D.drawString(index, x, yBase - INDEX_POSITION);
			}
		}
	}

	/**
	 * Encodes the image as JPEG with the first registered jpg writer. IO errors are printed and
	 * swallowed, so the caller carries on even if no image was written; the stream is closed and
	 * the writer disposed either way.
	 */
	private static void writeImageToFile(BufferedImage bufferedImage, File imageFile) {
		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;

		try {

			fileImageOutputStream = new FileImageOutputStream(imageFile);
			imageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);

		} catch (IOException e) {

			e.printStackTrace();

		} finally {

			if (fileImageOutputStream != null) {
				try {
					fileImageOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (imageWriter != null) {
				imageWriter.dispose();
			}
		}
	}
}
