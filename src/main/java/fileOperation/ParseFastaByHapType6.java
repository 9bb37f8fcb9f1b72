/*
 * Types sequencing read pairs against haplotype reference sequences and reports the best-supported
 * types as text tables and a JPEG of coverage panels. startType handles each reference .fa file in
 * a directory. For each one it may narrow or primer-mask the reads, and it collapses ambiguous
 * reference names. getCrossMatchRecords then aligns the reads in chunks with an external aligner
 * run through bash, keeps the best-scoring hits per read, and merges forward and reverse hits into
 * one OneMatch per read pair and type. output turns those matches into per-position coverage and
 * mismatch statistics, ranks the types, and draws the panels. Two StringBuilders, the detailed
 * table and the summary, are passed down and appended to throughout. For DPB1 and DRB1 references,
 * motif counts in the reads can make ParseResult invent an alignment for a mate that did not
 * align.
 */
package fileOperation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import misc.FileManager;
import misc.StringUtils;
import misc.SystemCommand;

public class ParseFastaByHapType6 {

	/**
	 * Types with fewer supporting pairs than this are left out of the detailed per-type table,
	 * though they still appear in the summary.
	 */
	private static final int MIN_HIT = 10;
	/**
	 * Read headers must start with ">" followed by this prefix. Alignment summary lines are
	 * recognised only when they contain it after their first character.
	 */
	static String LABEL = "000000";
	/**
	 * Suffix of the optional ambiguity file that sits next to each reference; "DRB1.fa" pairs with
	 * "DRB1-hap-amb.txt".
	 */
	static String HAP_AMB_TXT = "-hap-amb.txt";

	/**
	 * A position counts as well covered at this depth or more. outputAlignments also divides
	 * coverage by it to print one digit per position.
	 */
	static int COVERAGE_CUTOFF = 8;
	/**
	 * The image is a vertical stack of this many panels, each IMAGE_HEIGHT tall. summaryResult
	 * also uses it as the list size beyond which weaker coverage groups stop being added.
	 */
	static int IMAGE_TO_DRAW = 10;

	/**
	 * Panel offsets below are measured upward from a panel's bottom edge yBase.
	 */
	private static final int IMAGE_HEIGHT = 1000;
	private static final int IMAGE_SEQUENCE_POSITION = 450;
	private static final int IMAGE_WIDTH = 1000;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
	private static final int INDEX_SPACE = 16;
	/**
	 * Y offset of the tick labels and of the first amplicon row: 450 - 10 - 16 = 424 above yBase.
	 */
	private static final int INDEX_POSITION = IMAGE_SEQUENCE_POSITION
			- IMAGE_SEQUENCE_BAR_HEIGHT - INDEX_SPACE;
	private static final int LETTER_WIDTH = 8;
	private static final int DEEPTH_HEIGHT = 400;
	private static final int LABEL_POSITION = 650;

	/**
	 * At most this many read pairs are drawn per panel, one row every 4 pixels.
	 */
	private static final int AMPLICON_TO_DRAW = 100;
	private static final int AMPLICON_HEIGHT = 400;

	/**
	 * Motif counted in the reads of DRB1 references. More than COUNT_CUTOFF hits switches on the
	 * DRB1*07 handling in populateAmatch.
	 */
	private static String DRB1_07_SPECIFIC = "TTCCTGTGGCAGGG";
	/**
	 * Used as a grep pattern, so the "." matches any one base. The GROUP and SPECIAL strings are
	 * concrete variants filtered out of its hits, and DPB1_DROP_STABLE locates where a synthesised
	 * forward alignment starts in the mate's read.
	 */
	private static String DPB1_DROP_SPECIFIC = "GTG.ACCAGTT";
	private static String DPB1_DROP_STABLE = "CCAGTT";
	private static String DPB1_DROP_GROUP1 = "CGTGTACCAGTT";
	private static String DPB1_DROP_GROUP2 = "CGTGCACCAGTT";
	private static String DPB1_DROP_SPECIAL1 = "AGTGTACCAGTT";
	private static String DPB1_DROP_SPECIAL2 = "CGTGGACCAGTT";

	private static final int COUNT_CUTOFF = 25;
	/**
	 * Length, in target positions, of the forward alignment synthesised for a DRB1*07 read pair.
	 * The extension value is used when the pair also carries SPECIFIC2 and SPECIFIC3.
	 */
	private static final int DRB1_07_STABLE_SIZE = 22;
	private static String DRB1_07_SPECIFIC2 = "AAGTATAAGTGTCATTT";
	private static String DRB1_07_SPECIFIC3 = "TTCAACGGG";
	private static final int DRB1_07_STABLE_SIZE_EXTENSION = 47;
	/**
	 * Types listed here always get the short synthesised length, even when the read pair carries
	 * the extra motifs.
	 */
	private static final String[] DRB1_07_SPECIFIC23_EXCLUDING = new String[] {
			"DRB1*07:22", "DRB1*07:01:02", "DRB1*07:21" };
	/**
	 * Caps the detailed table rows per round. It also skips any coverage group tied by more types
	 * than this.
	 */
	private static final int RESULT_NUM_OUTPUT = 20;
	private static final int MIN_PAIRS_COMPLETE_COVERAGE_COUNT = 5;
	private static final boolean INCLUDE_BRIDGE_READS = true;
	/**
	 * Target position that splits a combined-exon reference in two. isMatchWithinBoundary tests
	 * alignments against it.
	 */
	private static final int EXON_BOUNDARY = 270;

	/**
	 * Lines per chunk when splitting the reads file. The value is even, so a header never loses
	 * its sequence line.
	 */
	private static final int PARTITION_SIZE = 5000;

	/**
	 * Arguments in order: reads FASTA, reference directory, text output, image directory, sample
	 * name, allowed summed discrepancy, mismatch penalty, minimum alignment score, read length,
	 * and the flag that adds alignment displays to the summary.
	 */
	public static void main(String[] args) throws Exception {

		File fastaFile = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		File outputFile = new File(args[2]);
		File outputImageDir = new File(args[3]);
		String name = new String(args[4]);
		double mismatchAllowed = new Double(args[5]);
		int misPenalty = new Integer(args[6]);
		int matchMinScore = new Integer(args[7]);
		int readSize = new Integer(args[8]);
		boolean alignType = new Boolean(args[9]);

		MatchParameters mp = new MatchParameters();
		mp.setMismatchAllowed(mismatchAllowed);
		mp.setMatchMinScore(matchMinScore);
		mp.setMisPenalty((misPenalty));
		mp.setReadSize(readSize);
		mp.setAlignType(alignType);
		StringBuilder result = new StringBuilder();

		// Left empty, so startType aligns the full reads file against every reference.
		Map<String, List<String>> resultByType = new HashMap<String, List<String>>();

		startType(fastaFile, hapTypeRoot, outputFile, outputImageDir, name,
				result, resultByType, mp);
		System.out.println(result.toString());

	}

	public static void startType(File fastaFile, File hapTypeRoot,
			File outputFile, File outputImageDir, String name,
			StringBuilder resultSummary, Map<String, List<String>> resultByType,
			MatchParameters mp) throws Exception {
		StringBuilder builder = new StringBuilder();

		boolean isCombinedExon = false;
		// Only names ending in "fa" are processed. The order comes from listFiles and is not
		// sorted.
		for (File hapFile : hapTypeRoot.listFiles()) {
			if (hapFile.getName().endsWith("fa")) {
				long startTime = System.currentTimeMillis();
				// The combined-exon flag is decided again for each file in the loop.
				isCombinedExon = false;
				// indexOf > 0 needs "exon23" somewhere after the first character of the name.
				if (hapFile.getName().indexOf("exon23") > 0) {
					isCombinedExon = true;
				}

				File newFasta = null;
				// Drops the last three characters, so "DPB1.fa" gives "DPB1", the key looked up in
				// resultByType.
				String geneName = hapFile.getName().substring(0,
						hapFile.getName().length() - 3);
				if (resultByType.containsKey(geneName)) {
					System.out.println(geneName + " readsPairs : "
							+ resultByType.get(geneName).size());
					// With a per-gene read list, a temporary FASTA holding only those pairs
					// replaces the full reads file.
					newFasta = createReadsFile(resultByType.get(geneName),
							fastaFile);
				} else {
					newFasta = fastaFile;
				}

				if (isCombinedExon) {
					// Combined-exon references are aligned against reads whose first 18 bases are
					// replaced by N. drawAmplicons later colours the same 18-position span yellow.
					newFasta = maskOffPrimerSite(18, newFasta);
				}

				boolean isDRB107Present = false;
				boolean isDPBdropPresent = false;
				String[] log1 = null;
				String[] log2 = null;
				String[] log3 = null;
				String[] log4 = null;
				String[] log5 = null;
				String[] log6 = null;
				String[] log7 = null;
				if (hapFile.getName().startsWith("DPB1")) {
					// grep -o prints each match on its own line and wc -w counts them, so count is
					// the number of motif occurrences in the reads. Non-numeric output makes
					// Integer.valueOf throw.
					String cmd = "grep -o \"" + DPB1_DROP_SPECIFIC + "\" "
							+ newFasta.getAbsolutePath() + " | wc -w";
					String[] commandArray2 = new String[] { "bash", "-c", cmd };
					SystemCommand command = new SystemCommand(commandArray2,
							null, true);
					command.makeItSo();
					int count = Integer.valueOf(command.getStandardOut()
							.trim());
					if (count > COUNT_CUTOFF) {
						System.out.println("find DPB1 DROP off " + count);
						isDPBdropPresent = true;
						// -B1 also prints the line before each matching sequence, which is its
						// header. Only the header lines are used later, by addDRB107SpecificReads.
						cmd = "grep -R -B1 \"" + DPB1_DROP_SPECIFIC + "\" "
								+ newFasta.getAbsolutePath();
						String[] commandArray = new String[] { "bash", "-c",
								cmd };
						SystemCommand command2 = new SystemCommand(
								commandArray, null, true);
						command2.makeItSo();
						log3 = command2.getStandardOut().trim().split("\n");

						// Piping into a second grep -B1 keeps only matches that also carry GROUP1,
						// together with the line before each one, which is the header.
						cmd = "grep -R -B1 \"" + DPB1_DROP_SPECIFIC + "\" "
								+ newFasta.getAbsolutePath()
								+ " | grep -B1 \"" + DPB1_DROP_GROUP1 + "\"";
						String[] commandArray4 = new String[] { "bash", "-c",
								cmd };
						SystemCommand command4 = new SystemCommand(
								commandArray4, null, true);
						command4.makeItSo();
						// Output is checked for null before splitting, since the chained grep may
						// find nothing. A null log is treated as an empty name list in
						// ParseResult.
						if (command4.getStandardOut() != null) {
							log4 = command4.getStandardOut().trim().split("\n");
						}

						cmd = "grep -R -B1 \"" + DPB1_DROP_SPECIFIC + "\" "
								+ newFasta.getAbsolutePath()
								+ " | grep -B1 \"" + DPB1_DROP_GROUP2 + "\"";
						String[] commandArray5 = new String[] { "bash", "-c",
								cmd };
						SystemCommand command5 = new SystemCommand(
								commandArray5, null, true);
						command5.makeItSo();
						if (command5.getStandardOut() != null) {
							log5 = command5.getStandardOut().trim().split("\n");
						}

						cmd = "grep -R -B1 \"" + DPB1_DROP_SPECIFIC + "\" "
								+ newFasta.getAbsolutePath()
								+ " | grep -B1 \"" + DPB1_DROP_SPECIAL1
								+ "\"";
						String[] commandArray6 = new String[] { "bash", "-c",
								cmd };
						SystemCommand command6 = new SystemCommand(
								commandArray6, null, true);
						command6.makeItSo();
						if (command6.getStandardOut() != null) {
							log6 = command6.getStandardOut().trim().split("\n");
						}

						cmd = "grep -R -B1 \"" + DPB1_DROP_SPECIFIC + "\" "
								+ newFasta.getAbsolutePath()
								+ " | grep -B1 \"" + DPB1_DROP_SPECIAL2
								+ "\"";
						String[] commandArray7 = new String[] { "bash", "-c",
								cmd };
						SystemCommand command7 = new SystemCommand(
								commandArray7, null, true);
						command7.makeItSo();
						if (command7.getStandardOut() != null) {
							log7 = command7.getStandardOut().trim().split("\n");
						}
					}
				}
				if (hapFile.getName().startsWith("DRB1")) {
					// Same count as the DPB1 case. log1 collects headers of reads with the first
					// motif, and log2 those that also carry SPECIFIC2 and then SPECIFIC3 through
					// the chained greps.
					String cmd = "grep -o \"" + DRB1_07_SPECIFIC + "\" "
							+ newFasta.getAbsolutePath() + " | wc -w";
					String[] commandArray2 = new String[] { "bash", "-c", cmd };
					SystemCommand command = new SystemCommand(commandArray2,
							null, true);
					command.makeItSo();
					int count = Integer.valueOf(command.getStandardOut().trim());
					if (count > COUNT_CUTOFF) {
						System.out.println("find DRB1*07 " + count);
						isDRB107Present = true;
						cmd = "grep -R -B1 \"" + DRB1_07_SPECIFIC + "\" "
								+ newFasta.getAbsolutePath();
						String[] commandArray = new String[] { "bash", "-c",
								cmd };
						SystemCommand command2 = new SystemCommand(
								commandArray, null, true);
						command2.makeItSo();
						log1 = command2.getStandardOut().trim().split("\n");

						cmd = "grep -R -B1 \"" + DRB1_07_SPECIFIC + "\" "
								+ newFasta.getAbsolutePath()
								+ " | grep -B1 \"" + DRB1_07_SPECIFIC2
								+ "\"" + " | grep -B1 \""
								+ DRB1_07_SPECIFIC3 + "\"";
						String[] commandArray3 = new String[] { "bash", "-c",
								cmd };
						SystemCommand command3 = new SystemCommand(
								commandArray3, null, true);
						command3.makeItSo();
						log2 = command3.getStandardOut().trim().split("\n");
					}
				}

				// Built from the reference name with its three-character suffix removed, as in the
				// geneName derivation above.
				File hapAmbFile = new File(hapTypeRoot, hapFile.getName()
						.substring(0, hapFile.getName().length() - 3)
						+ HAP_AMB_TXT);
				Map<String, String> hapNames = new HashMap<String, String>();
				if (hapAmbFile.exists()) {
					System.out.println("parse hap amb file "
							+ hapAmbFile.getName());
					populateHapAmbNames(hapNames, hapAmbFile);
				}
				builder.append("\n---------" + hapFile.getName());
				resultSummary.append("\n");
				// The returned file is the reference with ambiguous members collapsed. The
				// drop-type search, the exon size and the aligner all run on it rather than on
				// hapFile.
				File tmpFile = organizeFastaByHap(hapNames, hapFile, builder);
				tmpFile.deleteOnExit();

				List<String> DPBdropTypes = new ArrayList<String>();
				List<String> DPBdropGroup1Types = new ArrayList<String>();
				List<String> DPBdropGroup2Types = new ArrayList<String>();
				// Collects names of collapsed reference sequences containing each motif.
				// populateAmatch only synthesises DPB1 forward hits for types in these lists.
				if (isDPBdropPresent) {
					gatherDropTypes(tmpFile, DPBdropTypes, DPB1_DROP_SPECIFIC);
					gatherDropTypes(tmpFile, DPBdropGroup1Types,
							DPB1_DROP_GROUP1);
					gatherDropTypes(tmpFile, DPBdropGroup2Types,
							DPB1_DROP_GROUP2);
				}

				// Exon size is the length of the second line of the collapsed reference, which is
				// the first sequence. Every type's coverage map is sized from it.
				int exonSize = FileManager.readTextFile(tmpFile).split("\n")[1]
						.trim().length();
				builder.append(" exon size=" + exonSize + "\n");
				// The column order matches the round-0 rows that output writes: type, pairs,
				// perfect pairs, then the four values from getStatistics.
				builder.append("Hap Type" + "\t" + "#Pairs Support Match"
						+ "\t" + "#Pairs Perfect Match" + "\t"
						+ "Average Amplicon Size" + "\t"
						+ "#Positions w >=8x Coverage" + "\t"
						+ "Positions w >30% mismatch" + "\t"
						+ "#Pairs Completely Cover Exon" + "\n");

				// Named sample plus the reference name up to its first dot, e.g. "S1-DRB1.jpg".
				// Both output calls write to this same file.
				File outputImage = new File(outputImageDir, name + "-"
						+ hapFile.getName().split("\\.")[0] + ".jpg");
				Map<String, Map<String, OneMatch>> result = getCrossMatchRecords(
						newFasta, tmpFile, mp, isDRB107Present, log1, log2,
						isDPBdropPresent, log3, log4, log5, log6, log7,
						DPBdropTypes, DPBdropGroup1Types, DPBdropGroup2Types,
						isCombinedExon);
				
				// Round 0 counts only pairs with both mates aligned. Round 1, run when round 0
				// asks for it, also accepts pairs with one mate and reuses the same result map.
				boolean needMoreTyping = output(result, hapFile, 0, builder,
						exonSize, outputImage, resultSummary,
						hapFile.getName(), name, newFasta, tmpFile, mp,
						isCombinedExon);

				if (needMoreTyping) {
					builder.append("******* further typing based on single direction match \n");
					needMoreTyping = output(result, hapFile, 1, builder,
							exonSize, outputImage, resultSummary,
							hapFile.getName(), name, newFasta, tmpFile, mp,
							isCombinedExon);
				}
				logMethodTime("Done this type ...",
						System.currentTimeMillis() - startTime);
			}
		}

		// The table is written once, after every reference has been processed.
		FileManager.writeTextFile(outputFile, builder.toString(), true);

	}

	/**
	 * Returns type to pair name to OneMatch. The map is shared across all chunks, so mates that
	 * fall in different chunks still merge into one OneMatch.
	 */
	private static Map<String, Map<String, OneMatch>> getCrossMatchRecords(
			File fastaFile, File hapFile, MatchParameters mp,
			boolean isDRB107Present, String[] log1, String[] log2,
			boolean isDPBdropPresent, String[] log3, String[] log4,
			String[] log5, String[] log6, String[] log7,
			List<String> DPBdropTypes, List<String> DPBdropGroup1Types,
			List<String> DPBdropGroup2Types, boolean isCombinedExon)
			throws Exception {

		Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();
		List<File> splitedFiles = splitFile(fastaFile);
		System.out.println("split into " + splitedFiles.size());
		long startTime = System.currentTimeMillis();

		for (File smallFile : splitedFiles) {
			System.out.println("process " + smallFile.getName());
			// Each chunk gets its own alignment output. filterResult's line numbers refer to that
			// file only, so they must be passed to ParseResult together with that same file.
			File matchResult = runCrossMatch(smallFile, hapFile, mp);
			List<Integer> filteredResult = filterResult(matchResult, mp,
					isCombinedExon);
			System.out.println("done filteredResult... " + filteredResult.size());
			ParseResult(result, matchResult, filteredResult, isDRB107Present, log1,
					log2, isDPBdropPresent, log3, log4, log5, log6, log7,
					DPBdropTypes, DPBdropGroup1Types, DPBdropGroup2Types, smallFile);
			System.out.println("done ParseResult...");
		}

		for (File smallFile : splitedFiles) {
			// Chunk files are removed only after every chunk has been parsed, because ParseResult
			// reads mate sequences from the chunk file.
			smallFile.delete();
		}

		logMethodTime("Done crossmatch and parsing ...",
				System.currentTimeMillis() - startTime);

		return result;
	}

	/**
	 * Splits into 5000-line pieces, an even count, so two-line records stay together. Pieces are
	 * found again by the prefix given to split.
	 */
	private static List<File> splitFile(File fastaFile) {
		List<File> splitedFiles = new ArrayList<File>();

		// split names its pieces with this prefix plus suffixes such as "aa" and "ab". Any other
		// file in the same directory whose name starts with the prefix would also be picked up.
		String namePrefix = fastaFile.getName() + "sp";
		String cmd = "split -l " + PARTITION_SIZE + " "
				+ fastaFile.getAbsolutePath() + " " + namePrefix;
		String[] commandArray2 = new String[] { "bash", "-c", cmd };
		// Runs in the reads file's directory so the pieces are written beside it, where the loop
		// below looks for them.
		SystemCommand command = new SystemCommand(commandArray2,
				fastaFile.getParentFile(), true);
		command.makeItSo();
		System.out.println(cmd + " " + command.getExitValue());
		for (File file : fastaFile.getAbsoluteFile().getParentFile().listFiles()) {
			if (file.getName().startsWith(namePrefix)) {
				splitedFiles.add(file);
			}
		}
		return splitedFiles;
	}

	/**
	 * Writes a temporary copy of the reads with each sequence's first primerSize bases replaced by
	 * N. With primerSize 18 and a 150-base read, that is 18 Ns followed by the last 132 bases.
	 * Lines that are not read headers, and their content, are dropped. A sequence shorter than
	 * primerSize makes substring throw.
	 */
	private static File maskOffPrimerSite(int primerSize, File newFasta)
			throws Exception {
		File tmpFile = File.createTempFile("seq", "fa");
		tmpFile.deleteOnExit();
		String nString = "";
		for (int i = 0; i < primerSize; i++) {
			nString += "N";
		}

		String[] lines = FileManager.readTextFile(newFasta).split("\n");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith(">" + LABEL)) {
				builder.append(line);
				builder.append("\n");
				builder.append(nString
						+ lines[i + 1].trim().substring(primerSize,
								lines[i + 1].trim().length()));
				builder.append("\n");
				// Skips the sequence line just written so it is not tested as a header.
				i = i + 1;
			}
		}

		FileManager.writeTextFile(tmpFile, builder.toString(), true);

		return tmpFile;
	}

	protected static void logMethodTime(String message, long time) {
		Calendar deltaCalendar = Calendar.getInstance();
		deltaCalendar.setTimeInMillis(time);
		deltaCalendar.add(Calendar.HOUR, -4);
		System.out.println(message + deltaCalendar.get(Calendar.HOUR) + ":"
				+ deltaCalendar.get(Calendar.MINUTE) + ":"
				+ deltaCalendar.get(Calendar.SECOND));
	}

	/**
	 * Finds reference sequences that match the pattern; -B1 brings along each one's header.
	 * addDPBdropTypes keeps only the header names, which are added to the caller's list.
	 */
	private static void gatherDropTypes(File tmpFile, List<String> DPBdropTypes,
			String allele) {
		String cmd = "grep -R -B1 \"" + allele + "\" " + tmpFile.getAbsolutePath();
		String[] commandArray2 = new String[] { "bash", "-c", cmd };
		SystemCommand command = new SystemCommand(commandArray2, null, true);
		command.makeItSo();
		String[] log4 = command.getStandardOut().trim().split("\n");
		DPBdropTypes.addAll(addDPBdropTypes(log4));
	}

	/**
	 * Copies into a temporary FASTA only the reads whose pair name is in the list. The pair name
	 * is the header without ">" and without its last two characters, so both mates of a listed
	 * pair are kept.
	 */
	private static File createReadsFile(List<String> list, File fastaFile)
			throws Exception {
		File tmpFile = File.createTempFile("gene", "fa");
		tmpFile.deleteOnExit();

		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith(">" + LABEL)) {
				String name = line.trim().substring(1,
						line.trim().length() - 2);
				if (list.contains(name)) {
					builder.append(line);
					builder.append("\n");
					builder.append(lines[i + 1]);
					builder.append("\n");
				}
				// The sequence line is skipped whether or not the read was kept, so it is never
				// mistaken for a header.
				i = i + 1;
			}
		}

		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		return tmpFile;
	}

	/**
	 * Returns the 1-based line numbers of alignment summary lines worth parsing. Each line is
	 * split on whitespace: field 0 is the score, fields 1 to 3 are summed against the allowed
	 * discrepancy, and field 4 names the read. Lines are grouped by read and by score, and every
	 * line at a read's top score is kept.
	 */
	private static List<Integer> filterResult(File matchResult,
			MatchParameters mp, boolean isCombinedExon) throws Exception {
		List<Integer> results = new ArrayList<Integer>();
		Map<String, Map<Integer, List<Integer>>> groupedMap = new LinkedHashMap<String, Map<Integer, List<Integer>>>();
		// Holds the same grouping as groupedMap but with the raw lines, which the boundary checks
		// need to read alignment coordinates.
		Map<String, Map<Integer, List<String>>> detailedMap = new LinkedHashMap<String, Map<Integer, List<String>>>(); // boundary
																														// matches
		BufferedReader indexReader = new BufferedReader(new FileReader(
				matchResult));
		try {
			String line;
			int lineCount = 0;
			while ((line = indexReader.readLine()) != null) {
				lineCount++;
				// Summary lines are told apart from other output by containing LABEL past their
				// first character and having at least 12 fields.
				if (line.indexOf(LABEL) > 0
						&& line.trim().split("\\s+").length >= 12) {
					String[] items = line.trim().split("\\s+");
					if (misMatchBelowThreshHold(Double.valueOf(items[1]),
							Double.valueOf(items[2]), Double.valueOf(items[3]),
							mp.getMismatchAllowed())) {
						String thisRead = ConvertFastaQdataMiSeq
								.generateName(items[4].trim());
						if (!groupedMap.containsKey(thisRead)) {
							groupedMap.put(thisRead,
									new HashMap<Integer, List<Integer>>());
							detailedMap.put(thisRead,
									new HashMap<Integer, List<String>>());
						}
						Integer score = Integer.valueOf(items[0].trim());
						if (!groupedMap.get(thisRead).containsKey(score)) {
							groupedMap.get(thisRead).put(score,
									new ArrayList<Integer>());
							detailedMap.get(thisRead).put(score,
									new ArrayList<String>());
						}
						groupedMap.get(thisRead).get(score).add(lineCount);
						detailedMap.get(thisRead).get(score).add(line.trim());

					}
				}
			}
		} finally {
			indexReader.close();
		}

		for (String read : groupedMap.keySet()) {
			Map<Integer, List<Integer>> scoreMap = groupedMap.get(read);
			Object[] num = scoreMap.keySet().toArray();
			// The Integer keys sort in ascending order, so the last element is the read's top
			// score.
			Arrays.sort(num);
			results.addAll(scoreMap.get(num[num.length - 1]));
			int topScore = (Integer) num[num.length - 1];
			// Combined-exon references only: if no top-scoring hit lies on one side of
			// EXON_BOUNDARY, lower scores are also kept. For scores 120, 118 and 110, 118 is added
			// if diffOnlyByBoundary accepts it. The walk stops after the first added score whose
			// hits lie on one side, and 110 is never reached because it is more than 3 below the
			// top.
			if (scoreMap.size() > 1 && isCombinedExon
					&& !isMatchWithinBoundary(detailedMap.get(read).get(num[num.length - 1]))) {
				for (int i = num.length - 2; i >= 0; i--) {
					if (topScore - (Integer) num[i] > 3
							|| !diffOnlyByBoundary(detailedMap.get(read).get(
									num[num.length - 1]), detailedMap.get(read)
									.get(num[i]))) {
						break;
					}

					results.addAll(scoreMap.get(num[i]));
					if (isMatchWithinBoundary(detailedMap.get(read).get(num[i]))) {
						break;
					}
				}
			}
		}

		return results;
	}

	/**
	 * Gives its answer from the first line of each list only. It returns true when the second
	 * alignment's summed discrepancy fields 1 to 3 are no larger than the first's.
	 */
	private static boolean diffOnlyByBoundary(List<String> list,
			List<String> list2) {
		String[] items1 = list.get(0).trim().split("\\s+");
		String[] items2 = list2.get(0).trim().split("\\s+");
		int start1 = 0;
		int end1 = 0;
		int start2 = 0;
		int end2 = 0;
		boolean isRevComp = items1[8].trim().equals("C");
		double dis1 = Double.valueOf(items1[1]) + Double.valueOf(items1[2])
				+ Double.valueOf(items1[3]);
		double dis2 = Double.valueOf(items2[1]) + Double.valueOf(items2[2])
				+ Double.valueOf(items2[3]);
		if (dis2 <= dis1) {
			if (isRevComp) {
				start1 = Integer.valueOf(items1[12].trim());
				end1 = Integer.valueOf(items1[11].trim());
				start2 = Integer.valueOf(items2[12].trim());
				end2 = Integer.valueOf(items2[11].trim());
			} else {
				start1 = Integer.valueOf(items1[9].trim());
				end1 = Integer.valueOf(items1[10].trim());
				start2 = Integer.valueOf(items2[9].trim());
				end2 = Integer.valueOf(items2[10].trim());
			}
			return true;
		}
		return false;
	}

	/**
	 * True if any line's alignment lies wholly on one side of EXON_BOUNDARY. Complement lines,
	 * marked "C" in field 8, carry target start and end in fields 12 and 11, and forward lines in
	 * fields 9 and 10. With the boundary at 270, a span of 200 to 260 qualifies and 250 to 300
	 * does not.
	 */
	private static boolean isMatchWithinBoundary(List<String> list) {
		for (String line : list) {
			String[] items = line.trim().split("\\s+");
			boolean isRevComp = items[8].trim().equals("C");
			int start = 0;
			int end = 0;
			if (isRevComp) {
				start = Integer.valueOf(items[12].trim());
				end = Integer.valueOf(items[11].trim());
			} else {
				start = Integer.valueOf(items[9].trim());
				end = Integer.valueOf(items[10].trim());
			}
			// the whole match lies on one side of the exon boundary
			if ((start > EXON_BOUNDARY && end > EXON_BOUNDARY)
					|| (start <= EXON_BOUNDARY && end <= EXON_BOUNDARY)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Copies the reference into a temporary FASTA in which every member of an ambiguity group
	 * becomes one entry named after the group. It carries the sequence of whichever member appears
	 * first. Each header must be followed by its sequence on a single line.
	 */
	private static File organizeFastaByHap(Map<String, String> hapAmbNames,
			File fastaFile, StringBuilder log) throws Exception {
		File tmpFn = File.createTempFile("seq", "fasta");
		tmpFn.deleteOnExit();

		StringBuilder builder = new StringBuilder();
		List<String> existAmbTypes = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() != 0
					&& lines[i].trim().startsWith(">")) {
				String name = lines[i].trim().substring(1);
				String sequence = lines[i + 1].trim();
				if (!hapAmbNames.containsKey(name)) {
					builder.append(lines[i].trim()).append("\n");
					builder.append(sequence).append("\n");
				} else {
					String gname = hapAmbNames.get(name);
					// Later members of a group are dropped, so the group appears once and type
					// counts are not split among identical members.
					if (!existAmbTypes.contains(gname)) {
						builder.append(">").append(gname).append("\n");
						builder.append(sequence).append("\n");
						existAmbTypes.add(gname);
					}
				}
			}
		}

		FileManager.writeTextFile(tmpFn, builder.toString(), true);

		return tmpFn;
	}

	/**
	 * Each non-blank line lists a group name followed by its members. Every member maps to that
	 * group, and a member listed twice keeps the last group read.
	 */
	private static void populateHapAmbNames(Map<String, String> hapNames,
			File hapAmbFile) {
		String[] lines = FileManager.readTextFile(hapAmbFile).split("\n");
		for (String line : lines) {
			if (!(line.trim().length() == 0)) {

				String[] items = line.trim().split("\\s+");
				String gname = items[0].trim();
				for (int i = 1; i < items.length; i++) {
					hapNames.put(items[i].trim(), gname);
				}
			}
		}
	}

	/**
	 * Turns the merged matches into statistics, rankings, the summary, the table rows and the
	 * image for one round. Types are bucketed by their count of well-covered positions, which
	 * drives both the summary order and the table order.
	 */
	private static boolean output(Map<String, Map<String, OneMatch>> result,
			File hapFile, int roundNum, StringBuilder builder, int exonSize,
			File outputImage, StringBuilder resultSummary, String locus,
			String sample, File fastaFile, File rulesetFile, MatchParameters mp,
			boolean isPrimerMaskedOff) {
		Map<Integer, List<String>> orgnizedTypes = new HashMap<Integer, List<String>>();
		Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<String, List<OneMatch>>();
		Map<String, MatchStatistics> matchStatisticsList = new HashMap<String, MatchStatistics>();
		for (String type : result.keySet()) {
			Map<String, OneMatch> matches = result.get(type);
			List<OneMatch> effectiveMatches = new ArrayList<OneMatch>();
			int count = 0;
			int perfectCount = 0;
			for (OneMatch match : matches.values()) {
				// Round 0 accepts only pairs with both mates and counts perfect pairs, those with
				// no discrepancy on either mate. Later rounds accept a pair with either mate and
				// leave perfectCount at 0.
				if (roundNum == 0
						&& (match.isForwardExist() && match.isReverseExist())) {
					effectiveMatches.add(match);
					count++;
					if (match.getForDiscrepencies().size() == 0
							&& match.getRevDiscrepencies().size() == 0) {
						perfectCount++;
					}
				} else if (roundNum > 0
						&& (match.isForwardExist() || match.isReverseExist())) {
					effectiveMatches.add(match);
					count++;
				} 
			}
			// Types with no accepted pair are left out entirely, so every statistics entry comes
			// from a non-empty list.
			if (count > 0) {
				effectiveMatchesByType.put(type, effectiveMatches);
				matchStatisticsList.put(type,
						fillMatchStatistics(effectiveMatches, exonSize, roundNum));

				matchStatisticsList.get(type).setNumPairsSupport(count);
				matchStatisticsList.get(type).setNumPairsPerfect(perfectCount);

				int firmPosCount = matchStatisticsList.get(type)
						.getNumPosGoodCoverage();
				if (!orgnizedTypes.containsKey(firmPosCount)) {
					orgnizedTypes.put(firmPosCount, new ArrayList<String>());
				}
				orgnizedTypes.get(firmPosCount).add(type);
			}
		}

		// The order summaryResult returns is also the order in which panels are drawn and
		// alignment rows are printed.
		List<String> outputTypes = summaryResult(resultSummary,
				matchStatisticsList, exonSize, locus, sample);

		if (mp.isAlignType()) {
			outputAlignments(outputTypes, rulesetFile, matchStatisticsList,
					resultSummary);

		}

		int imageCount = 0;
		BufferedImage bufferedImage = initializeBufferedImage(exonSize);
		Graphics2D graphics2D = initializeGraphics2D(bufferedImage);
		// imageCount selects the panel slot; each draw method turns it into a yBase.
		for (String t : outputTypes) {
			if (imageCount > IMAGE_TO_DRAW) {
				break;
			}
			drawImage(t, matchStatisticsList.get(t),
					effectiveMatchesByType.get(t), 0, exonSize,
					bufferedImage, graphics2D, imageCount, fastaFile,
					rulesetFile, mp, isPrimerMaskedOff);
			imageCount++;
		}

		Object[] num = orgnizedTypes.keySet().toArray();
		Arrays.sort(num);
		int outputCount = 0;
		// Walks coverage buckets from the highest down. The loop stops once RESULT_NUM_OUTPUT rows
		// are written or a bucket holds more types than that. So if 25 types tie at the top
		// coverage, no row is written.
		for (int i = num.length - 1; i >= 0; i--) {
			int c = (Integer) num[i];
			if (outputCount >= RESULT_NUM_OUTPUT || orgnizedTypes.get(c).size() > RESULT_NUM_OUTPUT) {
				break;
			}
			
			for (String t : orgnizedTypes.get(c)) {
				// Skipped types do not count toward the row limit.
				if (matchStatisticsList.get(t).getNumPairsSupport() < MIN_HIT) {
					continue;
				}
				if (roundNum == 0) {

					String info = t
							+ "\t"
							+ matchStatisticsList.get(t).getNumPairsSupport()
							+ "\t"
							+ matchStatisticsList.get(t).getNumPairsPerfect();
					builder.append(info);

					builder.append(getStatistics(matchStatisticsList.get(t)));

					builder.append("\n");
					outputCount++;
				} else {
					
					// In later rounds the second column is the well-covered position count rather
					// than the pair counts.
					String info = t + "\t" + c;
					builder.append(info);
					builder.append(getStatistics(matchStatisticsList.get(t)));
					builder.append("\n");
					outputCount++;
				}
			}
		}
		
		writeImageToFile(bufferedImage, outputImage);
		return false;
	}

	private static boolean isBridgingReads(OneMatch match) {
		if (match.isForwardExist() && match.isReverseExist()
				&& match.getForwardTargetStart() > 100
				&& match.getForwardTargetStart() < 200
				&& match.getReverseTargetEnd() > 400
				&& match.getReverseTargetEnd() < 500
				&& match.getReverseTargetStart() > match.getForwardTargetEnd()) {
			return true;
		}

		return false;
	}

	/**
	 * Draws three layers into panel imageCount: the reference bar with ticks, the depth bars with
	 * the label built here, and up to AMPLICON_TO_DRAW read-pair rows coloured at mismatches. The
	 * type's reference sequence is fetched from the collapsed reference file.
	 */
	private static void drawImage(String hap, MatchStatistics matchStatistics,
			List<OneMatch> list, int rountNum, int exonSize,
			BufferedImage bufferedImage, Graphics2D graphics2D, int imageCount,
			File fastaFile, File rulesetFile, MatchParameters mp,
			boolean isPrimerMaskedOff) {
		String label = " Support Reads Pairs ="
				+ matchStatistics.getNumPairsSupport();
		label += ", #pos with >= 8x coverage ="
				+ matchStatistics.getNumPosGoodCoverage() + " ";
		label += ", pos with >30% mismatch ="
				+ matchStatistics.formatQuestionPostion(matchStatistics
						.getQuestionPos()) + " ";
		label += ", number of pairs complete covered exon ="
				+ matchStatistics.getNumPairsCompletelyCoverExon();

		drawSequence(matchStatistics.getPosCount(), exonSize, imageCount,
				bufferedImage, graphics2D, hap);
		drawDeepth(matchStatistics.getPosCount(), exonSize, imageCount,
				bufferedImage, graphics2D, label);
		drawAmplicons(list, exonSize, imageCount, bufferedImage, graphics2D,
				fastaFile, getSeqFromFile(hap, rulesetFile), mp,
				isPrimerMaskedOff);

	}

	/**
	 * Adds two blocks to the summary, both set against the first entry of the collapsed reference.
	 * The first block shows each type's sequence as "-" where it equals that entry and as its own
	 * base elsewhere. The second shows one coverage digit per position.
	 */
	private static void outputAlignments(List<String> outputTypes,
			File rulesetFile, Map<String, MatchStatistics> matchStatisticsList,
			StringBuilder resultSummary) {
    resultSummary.append("\n");
		String[] lines = FileManager.readTextFile(rulesetFile).split("\n");
		String anchorName = lines[0].substring(1).trim();
		String anchor = lines[1].trim();
		resultSummary.append(anchorName).append("\t").append(anchor)
				.append("\n");

		for (String type : outputTypes) {
			String seq = getSeqFromFile(type, rulesetFile);
			resultSummary.append(type).append("\t");
			// Compares only up to the shorter of the two sequences, so a longer type is cut off.
			for (int i = 0; i < Math.min(anchor.length(), seq.length()); i++) {
				if (seq.charAt(i) == anchor.charAt(i)) {
					resultSummary.append("-");
				} else {
					resultSummary.append(seq.charAt(i));
				}
			}
			resultSummary.append("\n");
		}

		for (String type : outputTypes) {
			MatchStatistics stats = matchStatisticsList.get(type);
			resultSummary.append(type).append("\t");
			for (int i = 0; i < anchor.length() && i < stats.getPosCount().size(); i++) {
				// posCount is keyed from 1, hence i + 1. Depth 50 prints 50 / 8 = 6, depth 100
				// gives 12 and is capped at 9, and depth below 8 prints a space.
				if (stats.getPosCount().get(i + 1) >= COVERAGE_CUTOFF) {
					int coverage = stats.getPosCount().get(i + 1)
							/ COVERAGE_CUTOFF;
					resultSummary.append(Math.min(coverage, 9));
				} else {
					resultSummary.append(" ");
				}
			}
			resultSummary.append("\n");
		}
	}

	/**
	 * True when the three discrepancy values together do not exceed the cutoff. With 1.2, 0 and
	 * 0.5 against a cutoff of 2, the sum is 1.7 and the line is kept.
	 */
	private static boolean misMatchBelowThreshHold(double sub, double ins,
			double del, double cutoff) {

		if (sub + ins + del > cutoff) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Writes one summary line per chosen type and returns the chosen types in rank order. Types
	 * are grouped by well-covered position count, processed from the highest group down, and
	 * within a group ordered by perfect pairs, most first. A group is always taken whole, so the
	 * list can grow beyond IMAGE_TO_DRAW.
	 */
	private static List<String> summaryResult(StringBuilder resultSummary,
			Map<String, MatchStatistics> matchStatisticsList, int exonSize,
			String locus, String sample) {
		List<String> result = new ArrayList<String>();
		Map<Integer, List<String>> orgnizedByExonCoverageTypes = new HashMap<Integer, List<String>>();
		for (String type : matchStatisticsList.keySet()) {
			MatchStatistics matchStatistics = matchStatisticsList.get(type);
			if (!orgnizedByExonCoverageTypes.containsKey(matchStatistics
					.getNumPosGoodCoverage())) {
				orgnizedByExonCoverageTypes.put(
						matchStatistics.getNumPosGoodCoverage(),
						new ArrayList<String>());
			}
			orgnizedByExonCoverageTypes.get(
					matchStatistics.getNumPosGoodCoverage()).add(type);
		}

		int count = 0;
		Object[] num = orgnizedByExonCoverageTypes.keySet().toArray();
		Arrays.sort(num);
		for (int i = num.length - 1; i >= 0; i--) {
			int c = (Integer) num[i];
			// && binds tighter than ||. Groups stop at a count of 0, or once the list is non-empty
			// and holds a type outside DRB3/4/5 and either the group is below 85% of the exon or
			// the list already has IMAGE_TO_DRAW types and the group is not full coverage. With an
			// exon of 270, a group at 229 is below 229.5 and stops the walk.
			if (c == 0
					|| ((result.size() >= IMAGE_TO_DRAW && c != exonSize || c < 0.85 * exonSize) && result
							.size() > 0) && resultContainsLocus(result)) {
				break;
			}

			Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();
			for (String t : orgnizedByExonCoverageTypes.get(c)) {
				if (!orgnizedByAmpliconSizeTypes.containsKey(matchStatisticsList
						.get(t).getNumPairsPerfect())) {
					orgnizedByAmpliconSizeTypes.put(matchStatisticsList.get(t)
							.getNumPairsPerfect(), new ArrayList<String>());
				}
				orgnizedByAmpliconSizeTypes.get(
						matchStatisticsList.get(t).getNumPairsPerfect()).add(t);
			}
			Object[] num3 = orgnizedByAmpliconSizeTypes.keySet().toArray();
			Arrays.sort(num3);
			for (int j = num3.length - 1; j >= 0; j--) {
				int z = (Integer) num3[j];

				for (String tt : orgnizedByAmpliconSizeTypes.get(z)) {
					resultSummary.append(sample).append("\t").append(locus)
							.append("\t").append(tt).append("\t")
							.append(matchStatisticsList.get(tt).format())
							.append("\n");
					result.add(tt);
					count++;
				}
			}

		}

		return result;
	}

	/**
	 * True if any chosen type starts with something other than DRB3, DRB4 or DRB5. Until then
	 * summaryResult keeps adding lower-coverage groups.
	 */
	private static boolean resultContainsLocus(List<String> result) {
		for (String t : result) {
			if (!t.startsWith("DRB3") && !t.startsWith("DRB4")
					&& !t.startsWith("DRB5")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds one type's statistics from its accepted matches. It fills per-position depth over
	 * 1..exonSize, moves mismatched positions from depth into a separate count, and averages the
	 * covered size per pair in round 0 or per mate in later rounds. totalCount is never zero here,
	 * because output only calls this with a non-empty list.
	 */
	private static MatchStatistics fillMatchStatistics(
			List<OneMatch> list, int exonSize, int rountNum) {
		MatchStatistics matchStatistics = new MatchStatistics();
		int thisSize;
		int totalSize = 0;
		int totalCount = 0;
		int size;
		int fstart;
		int fend;
		int rstart;
		int rend;
		int pairsWithCompleteCoverage = 0;

		Map<Integer, Integer> posCount = initMap(exonSize);
		Map<Integer, Integer> misMatchPosCount = new HashMap<Integer, Integer>();
		for (OneMatch match : list) {
			fstart = match.getForwardTargetStart();
			fend = match.getForwardTargetEnd();
			rstart = match.getReverseTargetStart();
			rend = match.getReverseTargetEnd();

			// Swaps the mates so fstart..fend is always the leftmost alignment and the overlap
			// test below works for both strands.
			if (fstart > match.getReverseTargetStart()) {
				fstart = match.getReverseTargetStart();
				fend = match.getReverseTargetEnd();

				rstart = match.getForwardTargetStart();
				rend = match.getForwardTargetEnd();
			}

			size = 0;
			if (rountNum == 0) {
				// Overlapping mates cover one span. For 1..150 and 120..270 the size is 270, and
				// with a 270-long exon the pair also counts as complete coverage. With a gap, for
				// 1..100 and 170..270, the size is 100 + 101 = 201 and the gap stays uncovered.
				if (fend >= rstart) {
					size = Math.max(rend, fend) - fstart + 1;
					addToPosCount(posCount, fstart, Math.max(rend, fend));
					if (fstart == 1 && rend == exonSize) {
						pairsWithCompleteCoverage++;
					}
				} else {
					size = fend - fstart + 1 + (rend - rstart + 1);
					addToPosCount(posCount, fstart, fend);
					addToPosCount(posCount, rstart, rend);
				}
				addInDiscrepenies(match.getForDiscrepencies(), posCount,
						misMatchPosCount);
				addInDiscrepenies(match.getRevDiscrepencies(), posCount,
						misMatchPosCount);

				match.setCoverageSize(size);
				totalSize += size;
				totalCount++;
			} else {
				// Each mate that exists is counted on its own, so a pair with both mates adds two
				// to totalCount.
				thisSize = 0;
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

		// Integer division, so the average size is rounded down.
		matchStatistics.setAverageAmpliconSize(totalSize / totalCount);

		List<Integer> firmPos = new ArrayList<Integer>();

		for (int pos : posCount.keySet()) {
			if (posCount.get(pos) >= COVERAGE_CUTOFF) {
				firmPos.add(pos);
			}
		}

		List<Integer> questionPos = new ArrayList<Integer>();
		for (int pos : misMatchPosCount.keySet()) {
			// Depth here is already reduced by the mismatches. With 10 reads at a position and 3
			// mismatches, 3 * 3 = 9 > 7 and the position is flagged; with 2 mismatches, 6 > 8
			// fails.
			if (misMatchPosCount.get(pos) * 3 > posCount.get(pos)) {
				questionPos.add(pos);
			}
		}

		matchStatistics.setMisMatchPosCount(misMatchPosCount);
		matchStatistics.setPosCount(posCount);
		matchStatistics.setQuestionPos(questionPos);
		matchStatistics.setNumPosGoodCoverage(firmPos.size());
		matchStatistics
				.setNumPairsCompletelyCoverExon(pairsWithCompleteCoverage);

		matchStatistics.setExonSize(exonSize);
		return matchStatistics;
	}

	/**
	 * For each discrepancy inside the exon map, moves one count from the position's depth to its
	 * mismatch count. Positions outside 1..exonSize are ignored, so both maps keep the same key
	 * range.
	 */
	public static void addInDiscrepenies(List<Discrepancy> discrepencies,
			Map<Integer, Integer> posCount, Map<Integer, Integer> misMatchPosCount) {
		for (Discrepancy d : discrepencies) {
			if (!posCount.containsKey(d.getTargetPosition())) {
				continue;
			}
			int count = posCount.get(d.getTargetPosition()) - 1;
			posCount.put(d.getTargetPosition(), count);

			if (!misMatchPosCount.containsKey(d.getTargetPosition())) {
				misMatchPosCount.put(d.getTargetPosition(), 0);
			}
			count = misMatchPosCount.get(d.getTargetPosition()) + 1;
			misMatchPosCount.put(d.getTargetPosition(), count);
		}
	}

	/**
	 * Each value is preceded by a tab, so the result can follow the leading columns directly. It
	 * supplies the average size, well-covered count, flagged positions and complete-coverage
	 * pairs.
	 */
	private static String getStatistics(MatchStatistics matchStatistics) {
		String output = "\t" + matchStatistics.getAverageAmpliconSize();
		output += "\t" + matchStatistics.getNumPosGoodCoverage();
		output += "\t"
				+ matchStatistics.formatQuestionPostion(matchStatistics
						.getQuestionPos());
		output += "\t" + matchStatistics.getNumPairsCompletelyCoverExon();

		return output;
	}

	/**
	 * Returns the sequence line after the header that exactly equals ">" + hap, or null if there
	 * is none. "*" is escaped because grep treats it as repetition. The exact comparison then
	 * drops near hits, such as a longer name that begins with hap. The command runs without a
	 * shell, so hap is passed as one argument.
	 */
	private static String getSeqFromFile(String hap, File rulesetFile) {
		String[] commandArray2 = new String[] { "grep", "-R", "-A1", "-e",
				hap.replace("*", "\\*"), rulesetFile.getAbsolutePath() };
		SystemCommand command = new SystemCommand(commandArray2, null, true);
		command.makeItSo();
		String[] log = command.getStandardOut().trim().split("\n");
		for (int i = 0; i < log.length; i++) {
			if (log[i].startsWith(">")
					&& log[i].trim().substring(1, log[i].trim().length())
							.equals(hap)) {
				return log[i + 1].trim();
			}
		}
		return null;
	}

	/**
	 * Draws up to AMPLICON_TO_DRAW pairs, largest covered size first, in alternating greys, one
	 * row every 4 pixels. Positions scale by image width over exon size. With width 1000 and exon
	 * 270, each position is about 3.70 pixels.
	 */
	private static void drawAmplicons(List<OneMatch> alllist, int exonSize,
			int count, BufferedImage bufferedImage, Graphics2D graphics2D,
			File fastaFile, String hapSeq, MatchParameters mp,
			boolean isPrimerMaskedOff) {
		int length = exonSize;
		int x1;
		int x2;
		int y1;
		int index;
		Color c;
		Color[] colors = { Color.DARK_GRAY, Color.LIGHT_GRAY };
		List<OneMatch> list = orgnizeMatches(alllist, exonSize);

		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1)
				* IMAGE_HEIGHT;

		index = 1;
		for (OneMatch match : list) {
			c = colors[index % 2];
			graphics2D.setColor(c);
			if (match.isForwardExist()) {
				// The forward line stretches past the aligned part to where the whole read would
				// sit. It starts readStart - 1 positions before the target start and ends after
				// the unaligned tail of the read.
				x1 = Math
						.round(new Float(new Double(bufferedImage.getWidth())
								.doubleValue()
								/ new Double(length).doubleValue()
								* (match.getForwardTargetStart() - match
										.getForwardStart() + 1)).floatValue());
				y1 = yBase - INDEX_POSITION + index * 4;
				x2 = Math
						.round(new Float(new Double(bufferedImage.getWidth())
								.doubleValue()
								/ new Double(length).doubleValue()
								* (match.getForwardTargetEnd() + mp
										.getReadSize() - match.getForwardEnd()))
								.floatValue());
				// On primer-masked reads, the first 18 positions of the forward read, which hold
				// the Ns, are drawn in yellow.
				if (isPrimerMaskedOff) {
					int x0 = x1
							+ Math.round(new Float(
									new Double(bufferedImage.getWidth())
											.doubleValue()
											/ new Double(length).doubleValue()
											* 18).floatValue());
					graphics2D.setColor(Color.YELLOW);
					graphics2D.drawLine(x1, y1, x0, y1);
					graphics2D.setColor(c);
					graphics2D.drawLine(x0, y1, x2, y1);
				} else {
					graphics2D.drawLine(x1, y1, x2, y1);
				}

			}
			if (match.isReverseExist()) {

				// The reverse mate is complemented, so its unaligned tail extends left of the
				// target start and its unaligned head extends right of the target end. The yellow
				// primer span therefore sits at its right end.
				x1 = Math.round(new Float(new Double(bufferedImage.getWidth())
						.doubleValue()
						/ new Double(length).doubleValue()
						* (match.getReverseTargetStart() - mp.getReadSize() + match
								.getReverseEnd())).floatValue());
				y1 = yBase - INDEX_POSITION + index * 4;
				x2 = Math
						.round(new Float(new Double(bufferedImage.getWidth())
								.doubleValue()
								/ new Double(length).doubleValue()
								* (match.getReverseTargetEnd() + match
										.getReverseStart() - 1)).floatValue());
				if (isPrimerMaskedOff) {
					int x0 = x2
							- Math.round(new Float(
									new Double(bufferedImage.getWidth())
											.doubleValue()
											/ new Double(length).doubleValue()
											* 18).floatValue());
					graphics2D.setColor(c);
					graphics2D.drawLine(x1, y1, x0, y1);
					graphics2D.setColor(Color.YELLOW);
					graphics2D.drawLine(x0, y1, x2, y1);

				} else {
					graphics2D.drawLine(x1, y1, x2, y1);
				}
			}

			drawMismatchPos(yBase, exonSize, bufferedImage, match, graphics2D,
					index, fastaFile, hapSeq, mp);
			index++;
			if (index > AMPLICON_TO_DRAW) {
				break;
			}
		}
	}

	/**
	 * Marks mismatch bases on a pair's row, for pairs with both mates only. It combines bases
	 * differing from the reference in each read's unaligned ends with the aligner's own
	 * discrepancies. Aligner discrepancies are added last and replace an end-derived base at the
	 * same position. Each mark is a 3-pixel vertical tick coloured by base.
	 */
	private static void drawMismatchPos(int yBase, int exonSize,
			BufferedImage bufferedImage, OneMatch match, Graphics2D graphics2D,
			int index, File fastaFile, String hapSeq, MatchParameters mp) {
		int x1;
		int y1 = yBase - INDEX_POSITION + index * 4;
		if (match.isForwardExist() && match.isReverseExist()) {
			x1 = match.getForwardStart();
			int x2 = match.getForwardEnd();
			int x3 = match.getReverseStart();
			int x4 = match.getReverseEnd();
			// A mate whose alignment starts and ends at the same read position is not marked.
			if (x1 == x2 || x3 == x4) {
				return;
			}

			// Both mate sequences are read from the chunk file by full name, so that file must
			// still exist when drawing happens.
			String forwardSeq = getSeqFromFile(match.getForwardFullName(),
					fastaFile);
			String reverseSeq = getSeqFromFile(match.getReverseFullName(),
					fastaFile);
			int t1 = match.getForwardTargetStart();
			int t2 = match.getForwardTargetEnd();
			int t3 = match.getReverseTargetStart();
			int t4 = match.getReverseTargetEnd();

			Map<Integer, String> misMatches = new LinkedHashMap<Integer, String>();

			findMismatches(misMatches, forwardSeq, hapSeq, x1, x2, t1, t2,
					false, mp, t3, t4);
			findMismatches(misMatches, reverseSeq, hapSeq, x3, x4, t3, t4,
					true, mp, t1, t2);

			addMismatches(misMatches, match.getForDiscrepencies(), false);
			addMismatches(misMatches, match.getRevDiscrepencies(), true);

			for (Integer pos : misMatches.keySet()) {
				int y = yBase - INDEX_POSITION + index * 4;
				int x = Math.round(new Float(new Double(
						bufferedImage.getWidth()).doubleValue()
						/ new Double(exonSize).doubleValue() * pos)
						.floatValue());
				graphics2D.setColor(getBaseColor(misMatches.get(pos)));
				graphics2D.drawLine(x, y - 1, x, y + 1);
			}

		}
	}

	/**
	 * Reverse-mate bases are complemented so every mark shows the base on the reference strand.
	 */
	private static void addMismatches(Map<Integer, String> misMatches,
			List<Discrepancy> forDiscrepencies, boolean isRevComp) {
		for (Discrepancy d : forDiscrepencies) {
			if (isRevComp) {
				misMatches.put(d.getTargetPosition(),
						StringUtils.revCompSeq((d.getQueryBase())));
			} else {
				misMatches.put(d.getTargetPosition(), d.getQueryBase());
			}
		}
	}

	private static boolean isInMatchRegion(Integer pos, OneMatch match) {
		int t1 = match.getForwardTargetStart();
		int t2 = match.getForwardTargetEnd();
		int t3 = match.getReverseTargetStart();
		int t4 = match.getReverseTargetEnd();

		if (pos > t1 && pos < t2) {
			return true;
		} else if (pos > t3 && pos < t4) {
			return true;
		}
		return false;
	}

	/**
	 * A, T, C and G each get a colour; anything else, such as N, is light grey.
	 */
	private static Color getBaseColor(String base) {
		if (base.equals("A")) {
			return Color.GREEN;
		} else if (base.equals("T")) {
			return Color.RED;
		} else if (base.equals("C")) {
			return Color.BLUE;
		} else if (base.equals("G")) {
			return Color.ORANGE;
		} else {
			return Color.LIGHT_GRAY;
		}
	}

	/**
	 * Compares the unaligned ends of one read with the reference. Results are keyed by 1-based
	 * target position. N on either side, and positions inside the other mate's aligned span, are
	 * skipped. The read must be at least readSize long.
	 */
	private static void findMismatches(Map<Integer, String> misMatches,
			String seq, String hapSeq, int x1, int x2, int t1, int t2,
			boolean isReverseComp, MatchParameters mp, int t3, int t4) {
		int targetIndex;
		if (!isReverseComp) {

			for (int i = 0; i < x1 - 1; i++) {
				char s = seq.charAt(i);
				// Read index i maps to 0-based target t1 - x1 + i. With x1 = 4 and t1 = 20, the
				// three bases before the alignment land on indices 16 to 18, which are positions
				// 17 to 19.
				targetIndex = t1 - x1 + i;
				if (targetIndex >= 0) {
					char h = hapSeq.charAt(targetIndex);
					if (s != h && s != 'N' && h != 'N') {
						if (outsideOtherStrandsMatchRegion(targetIndex, t3, t4)) {
							misMatches.put(targetIndex + 1, String.valueOf(s));
						}
					}
				}
			}

			for (int i = x2; i < mp.getReadSize(); i++) {
				char s = seq.charAt(i);
				// The tail starting at read index x2, the base after the aligned end, maps to
				// index t2, which is 1-based position t2 + 1.
				targetIndex = t2 + (i - x2);
				if (targetIndex <= hapSeq.length() - 1) {
					char h = hapSeq.charAt(targetIndex);
					if (s != h && s != 'N' && h != 'N') {
						if (outsideOtherStrandsMatchRegion(targetIndex, t3, t4)) {
							misMatches.put(targetIndex + 1, String.valueOf(s));
						}
					}
				}
			}
		} else {

			for (int i = 0; i < x1 - 1; i++) {
				char s = StringUtils
						.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
				// A complemented read runs backwards along the target. Index x1 - 2, the base just
				// before the alignment start, maps to index t2, which is position t2 + 1 just past
				// the target end.
				targetIndex = t2 + (x1 - i) - 2;
				if (targetIndex <= hapSeq.length() - 1) {
					char h = hapSeq.charAt(targetIndex);
					if (s != h && s != 'N' && h != 'N') {
						if (outsideOtherStrandsMatchRegion(targetIndex, t3, t4)) {
							misMatches.put(targetIndex + 1, String.valueOf(s));
						}
					}
				}

			}

			for (int i = x2; i < mp.getReadSize(); i++) {
				char s = StringUtils
						.revCompSeq(String.valueOf(seq.charAt(i))).charAt(0);
				// The reverse tail walks left: read index x2 maps to index t1 - 2, which is
				// position t1 - 1 just before the target start.
				targetIndex = t1 - (i - x2) - 2;
				if (targetIndex >= 0) {
					char h = hapSeq.charAt(targetIndex);
					if (s != h && s != 'N' && h != 'N') {
						if (outsideOtherStrandsMatchRegion(targetIndex, t3, t4)) {
							misMatches.put(targetIndex + 1, String.valueOf(s));
						}
					}
				}

			}
		}
	}

	/**
	 * targetIndex is 0-based while t3 and t4 are 1-based, hence the - 1. For t3 = 120 and t4 =
	 * 270, indices 119 to 269 are inside the span.
	 */
	private static boolean outsideOtherStrandsMatchRegion(int targetIndex,
			int t3, int t4) {
		if (targetIndex >= t3 - 1 && targetIndex <= t4 - 1) {

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Buckets at most the first 101 matches by covered size and returns them largest first.
	 * Matches of the same size keep their input order.
	 */
	private static List<OneMatch> orgnizeMatches(List<OneMatch> list,
			int exonSize) {
		Map<Integer, List<OneMatch>> sortedMatches = new HashMap<Integer, List<OneMatch>>();
		List<OneMatch> sortedList = new ArrayList<OneMatch>();

		int size;
		int count = 0;
		for (OneMatch match : list) {
			size = match.getCoverageSize();
			if (!sortedMatches.containsKey(size)) {
				sortedMatches.put(size, new ArrayList<OneMatch>());
			}
			sortedMatches.get(size).add(match);

			count++;
			if (count > AMPLICON_TO_DRAW) {
				break;
			}
		}

		Object[] num = sortedMatches.keySet().toArray();
		Arrays.sort(num);

		// largest coverage first
		for (int i = num.length - 1; i >= 0; i--) {
			sortedList.addAll(sortedMatches.get(num[i]));
		}

		return sortedList;
	}

	/**
	 * Draws one grey bar per position, rising from just above the reference bar, plus two label
	 * lines. Above a maximum depth of 50, the 400-pixel height spans 1.5 times the maximum: at 200
	 * the tallest bar is 267 pixels. Otherwise 75 reads span 400 pixels, so a depth of 30 is 160
	 * pixels.
	 */
	public static void drawDeepth(Map<Integer, Integer> posCount,
			int exonSize, int count, BufferedImage bufferedImage,
			Graphics2D graphics2D, String output) {
		int length = exonSize;
		int x1;
		int y1;
		int y2;
		int countMax = getCountMax(posCount);
		double depthUnit = 0;
		if (countMax > 50) {
			depthUnit = new Double(DEEPTH_HEIGHT)
					/ new Double(countMax * 1.5);
		} else {
			depthUnit = new Double(DEEPTH_HEIGHT) / new Double(75);
		}

		graphics2D.setColor(Color.LIGHT_GRAY);
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1)
				* IMAGE_HEIGHT;
		for (int pos : posCount.keySet()) {
			x1 = Math.round(new Float(new Double(bufferedImage.getWidth())
					.doubleValue()
					/ new Double(length).doubleValue() * pos).floatValue());
			y1 = yBase - IMAGE_SEQUENCE_POSITION
					- IMAGE_SEQUENCE_BAR_HEIGHT;
			y2 = Math.round(new Float(depthUnit * posCount.get(pos))
					.floatValue());
			graphics2D.drawLine(x1, y1 - y2, x1, y1);
		}

		graphics2D.setColor(Color.BLACK);
		graphics2D
				.drawString(" coverage max=" + countMax, 1, yBase - LABEL_POSITION);
		graphics2D.drawString(output, 1, yBase - LABEL_POSITION + 10);
	}

	/**
	 * Returns 0 for an empty map.
	 */
	public static int getCountMax(Map<Integer, Integer> posCount) {
		int max = 0;
		for (Integer count : posCount.values()) {
			if (count > max) {
				max = count;
			}
		}
		return max;
	}

	/**
	 * Adds one to each position from start to end inclusive. Positions missing from the map are
	 * ignored, so 0..5 raises only positions 1 to 5.
	 */
	public static void addToPosCount(Map<Integer, Integer> posCount, int start,
			int end) {
		int count;
		for (int i = start; i < end + 1; i++) {

			if (posCount.get(i) != null) {
				count = posCount.get(i) + 1;
				posCount.put(i, count);
			}
		}
	}

	/**
	 * Insertion order is 1..exonSize, so iterating the map goes through positions in order.
	 */
	public static Map<Integer, Integer> initMap(int exonSize) {
		Map<Integer, Integer> posCount = new LinkedHashMap<Integer, Integer>();
		for (int i = 1; i < exonSize + 1; i++) {
			posCount.put(i, 0);
		}
		return posCount;
	}

	private static Object getName(String t, Map<String, String> types) {
		for (String name : types.keySet()) {
			if (types.get(name).equals(t)) {
				return name;
			}
		}
		return null;
	}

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
	 * Turns the kept summary lines of one alignment output into OneMatch entries in result. Each
	 * following 5-field discrepancy line is attached to the mate of the current record. A summary
	 * line not kept by filterResult ends the record, so its discrepancy lines are dropped. Line
	 * numbers count from 1 over the same file, as in filterResult.
	 */
	private static void ParseResult(Map<String, Map<String, OneMatch>> result,
			File matchResult, List<Integer> filteredResult,
			boolean isDRB107Present, String[] log1, String[] log2,
			boolean isDPBdropPresent, String[] log3, String[] log4,
			String[] log5, String[] log6, String[] log7,
			List<String> DPBdropTypes, List<String> DPBdropGroup1Types,
			List<String> DPBdropGroup2Types, File fastaFile) throws Exception {
		String fullName = null;
		int lineCount;
		OneMatch aMatch = null;

		List<String> names07 = null;
		List<String> name07MoreCoverage = null;

		List<String> namesDPBdrop = null;
		List<String> namesDPBdropGroup1 = new ArrayList<String>();
		List<String> namesDPBdropGroup2 = new ArrayList<String>();
		List<String> namesDPBdropSpecial1 = new ArrayList<String>();
		List<String> namesDPBdropSpecial2 = new ArrayList<String>();

		if (isDPBdropPresent) {
			// Every log is turned into read-pair names the same way. Name lists whose log is null
			// stay empty, so later contains checks are safe.
			namesDPBdrop = addDRB107SpecificReads(log3);
			if (log4 != null) {
				namesDPBdropGroup1 = addDRB107SpecificReads(log4);
				System.out.println("DPB short reads group 1="
						+ namesDPBdropGroup1.size());
			}
			if (log5 != null) {
				namesDPBdropGroup2 = addDRB107SpecificReads(log5);
				System.out.println("DPB short reads group 2="
						+ namesDPBdropGroup2.size());
			}
			if (log6 != null) {
				namesDPBdropSpecial1 = addDRB107SpecificReads(log6);
			}
			if (log7 != null) {
				namesDPBdropSpecial2 = addDRB107SpecificReads(log7);
			}
			System.out.println("DPB short reads special 1="
					+ namesDPBdropSpecial1.size() + " DPB short reads special 2="
					+ namesDPBdropSpecial2.size());
		}
		if (isDRB107Present) {
			names07 = addDRB107SpecificReads(log1);
			System.out.println("total DRB short reads " + names07.size());
			name07MoreCoverage = addDRB107SpecificReads(log2);
		}

		String[] lines = FileManager.readTextFile(matchResult).split("\n");
		lineCount = 0;
		boolean startRecord = false;
		for (String line : lines) {
			lineCount++;
			if (line.indexOf(LABEL) > 0
					&& line.trim().split("\\s+").length >= 12) {
				// Only lines kept by filterResult start a record and create or update a match.
				if (filteredResult.contains(lineCount)) {
					startRecord = true;
					String[] items = line.trim().split("\\s+");
					fullName = items[4].trim();
					aMatch = populateAmatch(isDRB107Present, fastaFile,
							result, names07, name07MoreCoverage, isDPBdropPresent,
							namesDPBdrop, namesDPBdropGroup1,
							namesDPBdropGroup2, namesDPBdropSpecial1,
							namesDPBdropSpecial2, DPBdropTypes, DPBdropGroup1Types,
							DPBdropGroup2Types, line);
				} else {
					startRecord = false;
					aMatch = null;
					fullName = null;
				}
			} else if (startRecord && line.trim().split("\\s+").length == 5) {
				populateDiscrepency(aMatch, line, fullName);
			}
		}
	}

	/**
	 * Parses a discrepancy line. A first field longer than one character carries a count after its
	 * second character, so "D-3" gives 3. The third field holds a base with a quality in
	 * parentheses, so "A(30)" gives A and 30.
	 */
	private static Discrepancy generateDiscrepancy(String[] item) {
		int count = 1;
		if (item[0].trim().length() > 1) {
			count = new Integer(item[0].trim().substring(2));
		}
		String base = item[2].trim().substring(0, item[2].indexOf("("));
		int qual = new Integer(item[2].trim().substring(
				item[2].indexOf("(") + 1, item[2].indexOf(")")));
		Discrepancy dis = new Discrepancy(item[0].charAt(0), count, new Integer(
				item[1]), base, qual, new Integer(item[3]), item[4].trim());
		return dis;
	}

	private static void populateDiscrepency(OneMatch match, String line,
			String fullName) {
		String[] items = line.trim().split("\\s+");
		if (items[0].charAt(0) != 'S' && items[0].charAt(0) != 'I'
				&& items[0].charAt(0) != 'D') {
			return;
		}

		Discrepancy dis = generateDiscrepancy(items);
		if (match.getForwardFullName() != null
				&& match.getForwardFullName().equals(fullName)) {
			match.addForDiscrepencies(dis);
		} else if (match.getReverseFullName() != null
				&& match.getReverseFullName().equals(fullName)) {
			match.addRevDiscrepencies(dis);
		} else {
			System.out.println("error in parsing discrep !!!!!!!!!!!!");
		}
	}

	/**
	 * Finds or creates the OneMatch for this pair under its type and fills the side named by the
	 * line. Complement lines have an extra "C" field, so the type moves from field 8 to field 9
	 * and the target coordinates are read from fields 12 and 11. A later forward line for the same
	 * pair sets every forward field and replaces any synthesised values.
	 */
	private static OneMatch populateAmatch(boolean isDRB107Present,
			File fastaFile, Map<String, Map<String, OneMatch>> result,
			List<String> names07, List<String> name07MoreCoverage,
			boolean isDPBdropPresent, List<String> namesDPBdrop,
			List<String> namesDPBdropGroup1, List<String> namesDPBdropGroup2,
			List<String> namesDPBdropSpecial1, List<String> namesDPBdropSpecial2,
			List<String> DPBdropTypes, List<String> DPBdropGroup1Types,
			List<String> DPBdropGroup2Types, String line) {

		OneMatch aMatch;

		String[] items = line.trim().split("\\s+");
		String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
		// Removing the last two characters of the generated name gives the pair name shared by
		// both mates.
		String name = thisRead.substring(0, thisRead.length() - 2);
		String fullName = items[4].trim();
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp ? items[9].trim() : items[8].trim();
		if (!result.containsKey(type)) {
			result.put(type, new HashMap<String, OneMatch>());
		}
		Map<String, OneMatch> matches = result.get(type);
		if (!matches.containsKey(name)) {
			aMatch = new OneMatch();
			aMatch.setName(name);
			matches.put(name, aMatch);
		}
		aMatch = matches.get(name);

		if (isRevComp) {
			aMatch.setReverseExist(true);
			aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
			aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
			aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
			aMatch.setReverseFullName(fullName);
			aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
			aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));

			// the mate read was not aligned; build its forward match from the drop-off motif
			if (isDPBdropPresent && namesDPBdrop.contains(name)
					&& DPBdropTypes.contains(type)) {
				if (!aMatch.isForwardExist()) {
					// The forward mate is synthesised only when the pair and the type fall in the
					// same group, either group 1 or group 2.
					if ((namesDPBdropGroup1.contains(name) && DPBdropGroup1Types
							.contains(type))
							|| (namesDPBdropGroup2.contains(name) && DPBdropGroup2Types
									.contains(type))) {
						aMatch.setForwardScore(30);
						aMatch.setForwardTargetStart(1);
						aMatch.setForwardTargetEnd(30);
						aMatch.setForwardExist(true);
						// The mate's full name is this read's name with its last character flipped
						// between 1 and 2.
						aMatch.setForwardFullName(fullName.substring(0,
								fullName.length() - 1)
								+ (fullName.charAt(fullName.length() - 1) == '1' ? 2
										: 1));
						String forwardSeq = getSeqFromFile(
								aMatch.getForwardFullName(), fastaFile);
						// The read start is placed 12 bases before the stable motif. If the motif
						// is at index 20, the start is 8 and the end is 37.
						aMatch.setForwardStart(forwardSeq
								.indexOf(DPB1_DROP_STABLE) - 12);
						aMatch.setForwardEnd(aMatch.getForwardStart() + 30 - 1);
					}
				}
			}
			// Runs after the DPB1 block and only if the forward mate is still missing.
			if (isDRB107Present && names07.contains(name)
					&& type.indexOf("DRB1*07") > -1 && !aMatch.isForwardExist()) {
				aMatch.setForwardExist(true);
				// The long length applies only when the pair also carries the extra motifs and the
				// type is not excluded. Score and target end get the same value, 47 or 22.
				aMatch.setForwardScore(name07MoreCoverage.contains(name)
						&& !inExcludingList(type) ? DRB1_07_STABLE_SIZE_EXTENSION
						: DRB1_07_STABLE_SIZE);
				aMatch.setForwardTargetStart(1);
				aMatch.setForwardTargetEnd(name07MoreCoverage
						.contains(name) && !inExcludingList(type) ? DRB1_07_STABLE_SIZE_EXTENSION
						: DRB1_07_STABLE_SIZE);
				aMatch.setForwardFullName(fullName.substring(0,
						fullName.length() - 1)
						+ (fullName.charAt(fullName.length() - 1) == '1' ? 2
								: 1));
				String forwardSeq = getSeqFromFile(
						aMatch.getForwardFullName(), fastaFile);
				// With the motif at index 10, the start is 10 - 5 + 1 = 6, and the end is 52 for
				// the long case or 27 otherwise.
				aMatch.setForwardStart(forwardSeq.indexOf(DRB1_07_SPECIFIC)
						- (5) + 1);
				if (aMatch.getForwardScore() == DRB1_07_STABLE_SIZE_EXTENSION) {
					aMatch.setForwardEnd(aMatch.getForwardStart()
							+ DRB1_07_STABLE_SIZE_EXTENSION - 1);
				} else {
					aMatch.setForwardEnd(aMatch.getForwardStart()
							+ DRB1_07_STABLE_SIZE - 1);
				}
			}
		} else {
			aMatch.setForwardExist(true);
			aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
			aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
			aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
			aMatch.setForwardFullName(fullName);
			aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
			aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
		}
		return aMatch;
	}

	/**
	 * Exact string match against the excluded types.
	 */
	private static boolean inExcludingList(String type) {
		for (int i = 0; i < DRB1_07_SPECIFIC23_EXCLUDING.length; i++) {
			if (type.equals(DRB1_07_SPECIFIC23_EXCLUDING[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps only header lines of grep -B1 output and turns each into a pair name, as
	 * populateAmatch does. Sequence lines and grep's "--" separators are ignored, and duplicates
	 * are kept.
	 */
	private static List<String> addDRB107SpecificReads(String[] log) {
		List<String> names = new ArrayList<String>();
		for (String line : log) {
			if (line.trim().startsWith(">")) {
				String thisRead = ConvertFastaQdataMiSeq.generateName(line.trim()
						.substring(1));
				String name = thisRead.substring(0, thisRead.length() - 2);
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Returns reference entry names from header lines, without the ">".
	 */
	private static List<String> addDPBdropTypes(String[] log) {
		List<String> names = new ArrayList<String>();
		for (String line : log) {
			if (line.trim().startsWith(">")) {
				String name = line.trim().substring(1);
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Runs the aligner on one chunk against the collapsed reference. The minimum score and
	 * mismatch penalty come from mp, and standard output is redirected to a temporary file.
	 * filterResult and ParseResult both read that file.
	 */
	private static File runCrossMatch(File fastaFile, File hapFile,
			MatchParameters mp) throws Exception {
		File tmpFile = File.createTempFile("out", "txt");
		tmpFile.deleteOnExit();

		String cmd = "/genome/bin/cross_match -masklevel 101 -minmatch 60 -minscore "
				+ mp.getMatchMinScore()
				+ " -discrep_lists "
				+ " -penalty "
				+ mp.misPenalty
				+ " "
				+ fastaFile.getAbsolutePath()
				+ " "
				+ hapFile.getAbsolutePath()
				+ " > "
				+ tmpFile.getAbsolutePath();
		String[] commandArray2 = new String[] { "bash", "-c", cmd };
		SystemCommand command = new SystemCommand(commandArray2, null, false);
		System.out.println("running cross_match...");

		command.makeItSo();
		System.out.println("done cross_match...");

		return tmpFile;
	}

	/**
	 * One 15-bit RGB canvas, 1000 wide and 1000 * 10 tall. Panel slot n has its bottom edge at
	 * yBase = height - (10 - n - 1) * 1000, so slot 0 ends at y = 1000 and slot 9 at y = 10000.
	 */
	public static BufferedImage initializeBufferedImage(int exonSize) {

		BufferedImage bufferedImage = new BufferedImage(IMAGE_WIDTH,
				IMAGE_HEIGHT * IMAGE_TO_DRAW, BufferedImage.TYPE_USHORT_555_RGB);
		return bufferedImage;
	}

	/**
	 * Picks the tick spacing for an axis of the given length. For 270, num falls to 2.7 after two
	 * divisions; since 2.7 * 2 is not below 5, j stays 1 and the spacing is 100 / 2 = 50. For 546
	 * the spacing is 100, for 30 it is 5, and lengths up to 10 above 5 give 1.
	 */
	public static double getUnit(int length) {
		double num = length;
		int i = 0;
		if (length <= 5) {
			return 1;
		}

		while (num > 10) {
			i++;
			num = new Double(length / Math.pow(10, i));
		}
		if (num > 5) {
			return Math.pow(10, i);
		} else {
			int j = 1;
			while (num * j * 2 < 5) {
				j++;
			}
			return Math.pow(10, i) / new Double(j * 2);
		}
	}

	/**
	 * Clears the whole canvas to white before anything is drawn, so unpainted areas stay white in
	 * the JPEG.
	 */
	public static Graphics2D initializeGraphics2D(
			BufferedImage bufferedImage) {
		Graphics2D graphics2D = bufferedImage.createGraphics();

		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();

		graphics2D.setBackground(Color.white);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(),
				bufferedImage.getHeight());
		graphics2D.setClip(0, 0, width, height);
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		return graphics2D;
	}

	/**
	 * Draws the reference bar for panel count, end marks labelled "1 hap" and the exon length, and
	 * a tick every getUnit positions.
	 */
	public static void drawSequence(Map<Integer, Integer> posCount,
			int exonSize, int count, BufferedImage bufferedImage,
			Graphics2D graphics2D, String hap) {
		int length = exonSize;
		int x;
		String index;
		graphics2D.setColor(Color.LIGHT_GRAY);
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1)
				* IMAGE_HEIGHT;
		graphics2D.draw3DRect(0, yBase - IMAGE_SEQUENCE_POSITION,
				IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(0, yBase - IMAGE_SEQUENCE_POSITION,
				IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.setColor(Color.BLACK);

		graphics2D
				.drawLine(1, yBase	- IMAGE_SEQUENCE_POSITION, 1,
						(bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1)
								* IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION)
								+ IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1 " + hap, 1, yBase - INDEX_POSITION);

		graphics2D.drawLine(bufferedImage.getWidth() - 1, yBase
				- IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1,
				(bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1)
						* IMAGE_HEIGHT - IMAGE_SEQUENCE_POSITION)
						+ IMAGE_SEQUENCE_BAR_HEIGHT);
		// The length label is right-aligned by assuming 8 pixels per character.
		graphics2D.drawString(new Integer(length).toString(),
				bufferedImage.getWidth() - new Integer(length).toString().length()
				* LETTER_WIDTH, yBase - INDEX_POSITION);
		double unit = getUnit(exonSize);
		int num = new Double(exonSize / unit).intValue();
		x = 0;
		index = null;
		for (int i = 1; i <= num; i++) {
			x = Math.round(new Float(new Double(bufferedImage.getWidth())
					.doubleValue()
					/ new Double(length).doubleValue()
					* unit * i).floatValue());
			index = new Double(unit * i).intValue() + "";
			graphics2D.drawLine(x, yBase - IMAGE_SEQUENCE_POSITION, x,
					yBase - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
			// The last tick's label is omitted when less than half a unit remains, so it does not
			// sit close to the length label. For 270 with unit 50, 20 < 25, so "250" is not
			// printed.
			if (i < num || (i == num && (length - unit * num >= unit / 2.0))) {
				graphics2D.drawString(index, x, yBase - INDEX_POSITION);
			}
		}
	}

	/**
	 * Writes the canvas as JPEG. IO errors are printed rather than thrown, and the stream and
	 * writer are released in finally either way.
	 */
	public static void writeImageToFile(BufferedImage bufferedImage,
			File imageFile) {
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
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (imageWriter != null) {
				imageWriter.dispose();
			}
		}
	}

}
