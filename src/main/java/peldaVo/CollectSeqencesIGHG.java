/*
 * For each FASTA file in a directory, runs cross_match against a backbone, keeps each query
 * sequence's single best hit, and groups hits scoring above a threshold by locus G1 to G4. Each
 * kept hit then gets its sequence text from the FASTA file, an accuracy value from a CSV summary,
 * and a copy trimmed to the locus boundaries. Up to two hits per locus per file are chosen by
 * trimmed length and collected across all files. The raw hit lines, one FASTA per locus and a
 * tab-separated info table are written at the end. The per-file steps must run in this order,
 * because trimming reads the sequence filled in before it.
 */
package peldaVo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fileOperation.OneMatch;
import misc.FileManager;
import misc.OsHelper;
import misc.StringUtils;

public class CollectSeqencesIGHG {
	/**
	 * Hit lines are recognised by this text, which must appear after the first character of the
	 * line.
	 */
	static String LABEL = "Barcode";
	/**
	 * Locus keys that results are bucketed under; hits whose type is not in this array are
	 * dropped.
	 */
	public final static String ABC[] = { "G1", "G2", "G3", "G4" };

	/**
	 * A best hit is kept only if its score is strictly greater than this.
	 */
	public static int MATCH_MIN_SCORE = 5000;

	/**
	 * Expects four arguments in order: the FASTA directory, the backbone file, the summary CSV and
	 * the output directory.
	 */
	public static void main(String[] args) throws Exception {
		File fastaDir = new File(args[0]);
		File backBone = new File(args[1]);
		File summaryFile = new File(args[2]);
		File outputDir = new File(args[3]);

		File[] fastaFiles = fastaDir.listFiles();
		StringBuilder allMatchResult = new StringBuilder();

		Map<String, List<OneMatch>> allConsensusByLocus = new LinkedHashMap<String, List<OneMatch>>();
		for (File fastaFile : fastaFiles) {
			// The suffix is matched without a dot, so any name ending in "fasta" is taken.
			if (fastaFile.getName().endsWith("fasta")) {
				System.out.println(fastaFile.getName());
				Map<String, List<OneMatch>> SampleResultByLocus = collectConsensus(fastaFile, backBone, allMatchResult);
				filleInSequence(SampleResultByLocus, fastaFile);
				loadAccuracy(SampleResultByLocus, summaryFile);
				loadExtractedSequence(SampleResultByLocus);
				for (String locus : SampleResultByLocus.keySet()) {
					System.out.println("\t" + locus);
					if (!allConsensusByLocus.containsKey(locus)) {
						allConsensusByLocus.put(locus, new ArrayList<OneMatch>());
					}
					// Loci keep the G1 to G4 insertion order from initLocusResultMap, and each
					// file adds its selection to the end of the locus list.
					allConsensusByLocus.get(locus).addAll(limitMatches(SampleResultByLocus.get(locus), locus));
				}
			}
		}

		writeDetailMatchRecord(outputDir, allMatchResult);
		writeRulesetFile(outputDir, allConsensusByLocus);
		writeRulesetInfoFile(outputDir, allConsensusByLocus);
	}

	private static void loadExtractedSequence(Map<String, List<OneMatch>> allConsensusByLocus) {

		for (String locus : allConsensusByLocus.keySet()) {
			for (OneMatch match : allConsensusByLocus.get(locus)) {
				extractSequence(match, locus);
			}
		}
	}

	/**
	 * Sorts trimmed lengths from longest to shortest and takes up to two matches that reach the
	 * standard size. If none reach it, it takes the single longest. For example, lengths 2500,
	 * 2900 and 3100 give the 3100 and 2900 matches, while lengths 1000 and 2000 give only the 2000
	 * match.
	 */
	private static List<OneMatch> limitMatches(List<OneMatch> list, String locus) {
		int standardedSize = getStandardedSize(locus);
		List<OneMatch> selectedMatches = new ArrayList<OneMatch>();
		if (list.size() == 0)
			return selectedMatches;

		List<Integer> sizeList = new ArrayList<Integer>();
		for (OneMatch match : list) {
			System.out.println(match.getName() + " " + match.isForwardExist() + " " + match.isReverseExist());
			sizeList.add(match.getTrimedSequence().length());
		}

		int count = 0;
		Object num[] = sizeList.toArray();
		Arrays.sort(num);

		// keep at most the two longest sequences that reach the standard size
		for (int x = num.length - 1; x >= 0; x--) {
			int y = (Integer) num[x];
			if (y < standardedSize)
				break;
			// Passing the current selection lets two matches of equal length both be picked,
			// instead of picking the same one twice.
			selectedMatches.add(findBySize(list, y, selectedMatches));
			count++;
			if (count >= 2)
				return selectedMatches;
		}
		if (count == 0) {
			selectedMatches.add(findBySize(list, (Integer) num[num.length - 1], selectedMatches));
		}
		if (selectedMatches.size() == 0) {
			System.out.println(locus + " no seq");
		}
		return selectedMatches;
	}

	/**
	 * Returns the first match in list order with this trimmed length that is not already selected,
	 * or null if there is none.
	 */
	private static OneMatch findBySize(List<OneMatch> list, int y, List<OneMatch> selectedMatches) {
		for (OneMatch match : list) {
			if (match.getTrimedSequence().length() == y) {
				if (!selectedMatches.contains(match)) {
					return match;
				}
			}
		}
		return null;
	}

	/**
	 * Returns 2800 whatever the locus is.
	 */
	private static int getStandardedSize(String locus) {
		return 2800;
	}

	private static void writeRulesetInfoFile(File outputDir, Map<String, List<OneMatch>> allConsensusByLocus) {
		StringBuilder info = new StringBuilder();
		info.append("Gene").append("\t").append("Sample").append("\t").append("SequenceName").append("\t")
				.append("SubReadsNum").append("\t").append("MatchSize").append("\t");
		info.append("AfterTrimSize").append("\t").append("PredictedAccuracy").append("\n");
		File infoFile = new File(outputDir, "sequenceInfo.txt");
		for (String locus : allConsensusByLocus.keySet()) {
			for (OneMatch match : allConsensusByLocus.get(locus)) {
				info.append(locus).append("\t");
				// The Sample column is the name before the first "--", with its first "Barcode"
				// removed. The next columns assume the name contains "NumReads" and take the text
				// that follows it.
				info.append(match.getName().split("--")[0].replaceFirst("Barcode", "")).append("\t");
				info.append(match.getName()).append("\t");
				info.append(match.getName().split("NumReads")[1]).append("\t");

				int matchSize = 0;
				// Coordinates are inclusive, so a hit from 11 to 20 has a size of 10.
				if (match.isForwardExist())
					matchSize = match.getForwardEnd() - match.getForwardStart() + 1;
				else
					matchSize = match.getReverseEnd() - match.getReverseStart() + 1;

				info.append(matchSize).append("\t");

				info.append(match.getTrimedSequence().length()).append("\t");
				info.append(match.getAccuracy()).append("\n");

			}
		}

		FileManager.writeTextFile(infoFile, info.toString(), true);
	}

	private static void writeRulesetFile(File outputDir, Map<String, List<OneMatch>> allConsensusByLocus) {

		for (String locus : allConsensusByLocus.keySet()) {
			StringBuilder sequences = new StringBuilder();
			File rulesetFile = new File(outputDir, locus + ".fasta");
			for (OneMatch match : allConsensusByLocus.get(locus)) {
				sequences.append(">").append(match.getName()).append("\n");
				sequences.append(match.getTrimedSequence()).append("\n");
			}

			FileManager.writeTextFile(rulesetFile, sequences.toString(), true);
		}

	}

	/**
	 * Clips the aligned part of the query so it covers only the locus region of the backbone,
	 * using that locus's start and end positions. The locus must be a key in these maps, or
	 * unboxing the missing value throws. The result is stored on the match and also returned.
	 */
	private static String extractSequence(OneMatch match, String locus) {
		Map<String, Integer> geneStartMap = new HashMap<String, Integer>();

		Map<String, Integer> geneEndMap = new HashMap<String, Integer>();

		geneStartMap.put("G1", 40);
		geneStartMap.put("G2", 40);
		geneStartMap.put("G3", 40);
		geneStartMap.put("G4", 165);

		geneEndMap.put("G1", 6380);
		geneEndMap.put("G2", 6050);
		geneEndMap.put("G3", 6380);
		geneEndMap.put("G4", 6380);

		String trimedAndCorrectedSequence = null;
		System.out.println("extractSequence for " + match.getName());

		// trim the matched region so it stays within the gene boundaries on the backbone
		if (match.isForwardExist()) {
			System.out.println("111111111 ");

			int startOffset = 0;
			// Forward example: the target starts at 30 and the G1 start is 40, so 10 bases are
			// dropped from the query start.
			if (match.getForwardTargetStart() < geneStartMap.get(locus))
				startOffset = geneStartMap.get(locus) - match.getForwardTargetStart();

			int beginIndex = match.getForwardStart() + startOffset;

			int endOffset = 0;
			if (match.getForwardTargetEnd() > geneEndMap.get(locus)) {
				endOffset = match.getForwardTargetEnd() - geneEndMap.get(locus);
			}

			int endIndex = match.getForwardEnd() - endOffset;

			// Query coordinates are 1-based and inclusive, hence beginIndex - 1 with endIndex left
			// as the exclusive bound.
			trimedAndCorrectedSequence = match.getSequence().substring(beginIndex - 1, endIndex);
		} else {
			System.out.println("22222222 ");

			// On the complement strand the backbone's start lines up with the query's end, so
			// clipping the target start shortens the query end, and clipping the target end moves
			// the query start forward.
			int endOffset = 0;
			if (match.getReverseTargetStart() < geneStartMap.get(locus)) {
				endOffset = geneStartMap.get(locus) - match.getReverseTargetStart();
			}

			int endIndex = match.getReverseEnd() - endOffset;

			int startOffset = 0;
			if (match.getReverseTargetEnd() > geneEndMap.get(locus)) {
				startOffset = match.getReverseTargetEnd() - geneEndMap.get(locus);
			}

			int beginIndex = match.getReverseStart() + startOffset;

			// The clipped piece is passed through StringUtils.revCompSeq before it is stored.
			trimedAndCorrectedSequence = StringUtils
					.revCompSeq(match.getSequence().substring(beginIndex - 1, endIndex));

		}
		System.out.println("set for " + match.getName());

		match.setTrimedSequence(trimedAndCorrectedSequence);
		return trimedAndCorrectedSequence;
	}

	private static void writeDetailMatchRecord(File outputDir, StringBuilder allMatchResult) {

		FileManager.writeTextFile(new File(outputDir, "matchDetail.txt"), allMatchResult.toString(), true);
	}

	/**
	 * Skips the header line, then maps column 2 (the sequence name) to column 7 (the accuracy).
	 * Every data line needs at least seven comma-separated fields. A match whose name is not in
	 * the file gets a null accuracy.
	 */
	private static void loadAccuracy(Map<String, List<OneMatch>> sampleResultByLocus, File summaryFile) {
		Map<String, String> infoMap = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(summaryFile).split("\n");
		for (int i = 1; i < lines.length; i++) {
			String items[] = lines[i].split(",");
			infoMap.put(items[1].trim(), items[6].trim());
		}

		for (List<OneMatch> matches : sampleResultByLocus.values()) {
			for (OneMatch match : matches) {
				match.setAccuracy(infoMap.get(match.getName()));
			}
		}

	}

	/**
	 * Assumes each record takes exactly two lines: a header starting with ">" on even lines and
	 * the whole sequence on the next line. Wrapped sequences would pair names with the wrong text,
	 * and a trailing header would read past the array. Names not found set the sequence to null.
	 */
	private static void filleInSequence(Map<String, List<OneMatch>> sampleResultByLocus, File fastaFile) {
		Map<String, String> seqMap = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (i % 2 == 0) {
				String name = line.substring(1);
				seqMap.put(name, lines[i + 1].trim());
			}
		}
		for (List<OneMatch> matches : sampleResultByLocus.values()) {
			for (OneMatch match : matches) {
				match.setSequence(seqMap.get(match.getName()));
			}
		}

	}

	/**
	 * Aligns the file, parses the hit lines (also adding them to allMatchResult), then reduces
	 * them to the best passing hit per query, bucketed by locus.
	 */
	private static Map<String, List<OneMatch>> collectConsensus(File fastaFile, File backBone,
			StringBuilder allMatchResult) throws Exception {

		String matchResult = alignByCrossmatch(fastaFile, backBone);
		Map<String, List<OneMatch>> sampleResult = parseMatchResult(matchResult, allMatchResult);
		Map<String, List<OneMatch>> SampleResultByLocus = AnalyzeTypingResult(sampleResult);

		return SampleResultByLocus;

	}

	/**
	 * Each query name adds at most one match, and only if its best hit passes the score check.
	 */
	private static Map<String, List<OneMatch>> AnalyzeTypingResult(Map<String, List<OneMatch>> sampleResult) {

		Map<String, List<OneMatch>> SampleResultByLocus = initLocusResultMap();
		for (String seqName : sampleResult.keySet()) {
			List<OneMatch> matches = sampleResult.get(seqName);
			OneMatch bestTargetMatch = getBestTarget(matches);
			if (passQcheck(bestTargetMatch)) {
				addToResult(bestTargetMatch, SampleResultByLocus);
			}
		}

		return SampleResultByLocus;
	}

	private static void addToResult(OneMatch bestTargetMatch, Map<String, List<OneMatch>> sampleResultByLocus) {
		// Uses the type from whichever direction getBestTarget left marked as existing.
		String type = bestTargetMatch.isForwardExist() ? bestTargetMatch.getForwardType()
				: bestTargetMatch.getReverseType();
		if (sampleResultByLocus.containsKey(type)) {
			sampleResultByLocus.get(type).add(bestTargetMatch);
		}
	}

	/**
	 * Takes the larger of the forward and reverse scores, so for example a reverse score of 5200
	 * passes and 5000 does not.
	 */
	private static boolean passQcheck(OneMatch match) {

		int score = match.getForwardScore() > match.getReverseScore() ? match.getForwardScore() : match
				.getReverseScore();
		if (score > MATCH_MIN_SCORE)
			return true;
		return false;
	}

	/**
	 * Uses strict greater-than, so on equal scores the earliest hit in the list wins. Afterwards
	 * the losing direction is marked absent, leaving later steps one orientation to read.
	 */
	private static OneMatch getBestTarget(List<OneMatch> matches) {
		OneMatch bestTarget = null;
		int score = 0;
		for (OneMatch match : matches) {
			if (match.isForwardExist() && match.getForwardScore() > score) {
				score = match.getForwardScore();
				bestTarget = match;
			}
			if (match.isReverseExist() && match.getReverseScore() > score) {
				score = match.getReverseScore();
				bestTarget = match;
			}
		}
		if (bestTarget.isForwardExist() && bestTarget.getForwardScore() == score) {
			bestTarget.setReverseExist(false);
		} else if (bestTarget.isReverseExist() && bestTarget.getReverseScore() == score) {
			bestTarget.setForwardExist(false);
		}
		return bestTarget;
	}

	private static Map<String, List<OneMatch>> initLocusResultMap() {
		Map<String, List<OneMatch>> SampleResultByLocus = new LinkedHashMap<String, List<OneMatch>>();
		for (String locus : ABC) {
			SampleResultByLocus.put(locus, new ArrayList<OneMatch>());
		}
		return SampleResultByLocus;
	}

	/**
	 * A line counts as a hit only if it contains the label past its first character, has at least
	 * 12 whitespace-separated fields, and its fifth field (the query name) is longer than two
	 * characters. Hits are grouped by that name.
	 */
	private static Map<String, List<OneMatch>> parseMatchResult(String matchResult, StringBuilder allMatchResult)
			throws Exception {
		String[] lines = matchResult.split("\n");
		String fullName;
		OneMatch aMatch = null;
		fullName = null;
		Map<String, List<OneMatch>> sampleResult = new HashMap<String, List<OneMatch>>();

		for (String line : lines) {
			if (line.indexOf(LABEL) > 0) {
				if (line.trim().split("\\s+").length < 12 || line.trim().split("\\s+")[4].length() <= 2)
					continue;
				allMatchResult.append(line).append("\n");
				String[] items = line.trim().split("\\s+");
				fullName = items[4].trim();
				aMatch = populateAmatch(line);
				if (!sampleResult.containsKey(fullName)) {
					sampleResult.put(fullName, new ArrayList<OneMatch>());
				}
				sampleResult.get(fullName).add(aMatch);

			}
		}
		return sampleResult;

	}

	/**
	 * Fields used: 0 is the score; 1 to 3 are summed into the mismatch value; 4 is the query name;
	 * 5 and 6 are the query start and end. A "C" in field 8 marks a complement hit, which shifts
	 * the subject name to field 9.
	 */
	private static OneMatch populateAmatch(String line) {
		String[] items = line.trim().split("\\s+");
		String fullName = items[4].trim();
		getSampleName(fullName);
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp ? items[9].trim() : items[8].trim();
		OneMatch aMatch = new OneMatch();
		aMatch.setName(fullName);
		if (isRevComp) {
			aMatch.setReverseExist(true);
			aMatch.setReverseType(type);
			aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
			// On complement lines the target start comes from field 12 and the target end from
			// field 11. On forward lines they come from fields 9 and 10.
			aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
			aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
			aMatch.setReverseFullName(fullName);
			aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
			aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
			aMatch.setReverseMisMatch(Double.valueOf(items[1].trim()) + Double.valueOf(items[2].trim())
					+ Double.valueOf(items[3].trim()));
		} else {
			aMatch.setForwardExist(true);
			aMatch.setForwardType(type);
			aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
			aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
			aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
			aMatch.setForwardFullName(fullName);
			aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
			aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
			aMatch.setForwardMisMatch(Double.valueOf(items[1].trim()) + Double.valueOf(items[2].trim())
					+ Double.valueOf(items[3].trim()));

		}
		return aMatch;
	}

	/**
	 * Strips every "Barcode" occurrence from the part before "--", unlike the info table, which
	 * removes only the first.
	 */
	private static String getSampleName(String id) {
		String name = id.split("--")[0].replace("Barcode", "");
		return name;
	}

	/**
	 * Runs the cross_match binary at a fixed path with the two absolute paths as arguments
	 * separated by spaces, and returns whatever OsHelper.excuteCommand gives back.
	 */
	private static String alignByCrossmatch(File fastaFile, File backBone) throws Exception {
		File tempOutputFile = File.createTempFile("out", "txt");
		tempOutputFile.deleteOnExit();
		String cmd = "/genome/bin/cross_match " + fastaFile.getAbsolutePath() + " " + backBone.getAbsolutePath();
		String data = OsHelper.excuteCommand(cmd);
		System.out.println(data);
		return data;

	}
}
