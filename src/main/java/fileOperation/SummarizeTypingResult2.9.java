package fileOperation;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SummarizeTypingResult2 {
	static String DPA1 = "DPA1";
	static String DPB1 = "DPB1";
	static String DQA1 = "DQA1";
	static String DQB1 = "DQB1";
	static String HLAA = "A";
	static String HLAB = "B";
	static String HLAC = "C";
	static String DQBSUDO = "DQBsudo";
	static String DPBSUDO = "DPBsudo";
	static String DQASUDO = "DQAsudo";
	static String ASUDO = "HLAAsudo";
	static String BSUDO = "HLABsudo";
	static String CSUDO = "HLACsudo";
	static String DRB1345 = "DRB1345";
	static String DRB3 = "DRB3";
	static String DRB4 = "DRB4";
	static String DRB5 = "DRB5";
	static String EXON2 = "exon2";
	static String EXON3 = "exon3";
	static String EXON4 = "exon4";
	static String EXON23 = "exon23";
	static int MIN_SUPPORT_READS = 20;
	static int FIRM_SUPPORT_READS = 30;
	static int MAJOR_DIFF_COUNT = 2;
	static boolean DRB_EXON3_IGNORE_BEGINNING = true;

	private static Map<Integer, String> getDiscrepancies(String type1,
			String type2, Map<String, MatchStatistics> mainMatches) {
		Map<Integer, String> positions = new LinkedHashMap<Integer, String>();
		String sequence1 = mainMatches.get(type1).getAlignmentString();
		String sequence2 = mainMatches.get(type2).getAlignmentString();
		// Compares only up to the shorter alignment, so extra trailing positions in either type
		// are never reported. Each differing position maps to type1's character there, in position
		// order.
		for (int pos = 0; pos < Math.min(sequence2.length(), sequence1.length()); pos++) {
			if (sequence1.charAt(pos) != sequence2.charAt(pos)) {
				positions.put(pos, String.valueOf(sequence1.charAt(pos)));
			}
		}
		return positions;
	}

	private static boolean checkFirmPopulation(String type,
			MatchStatistics matchStatistics,
			LocusExonResult sampleExonResult, boolean otherTypeMode) {
		if (matchStatistics == null) {
			// A missing statistic is logged only in other-type mode. Otherwise it fails without a
			// log entry.
			if (otherTypeMode) {
				addToOtherLog(sampleExonResult, type + " missing coverage");
			}
			
			return false;
		}
		if (matchStatistics.getNumPairsSupport() < FIRM_SUPPORT_READS) {
			if (otherTypeMode) {
				addToOtherLog(sampleExonResult, type + "<" + FIRM_SUPPORT_READS
						+ "pairs");
			} else {
				addToLog(sampleExonResult, type + "<" + FIRM_SUPPORT_READS
						+ "pairs");
			}
			return false;
		}
		// This check applies only when both exon counts are nonzero. Each exon must then reach
		// FIRM_SUPPORT_READS on its own.
		if (matchStatistics.getNumPairsSupportExonA() != 0
				&& matchStatistics.getNumPairsSupportExonB() != 0) {
			//exon 2 and 3;
			if (matchStatistics.getNumPairsSupportExonA() < FIRM_SUPPORT_READS
					|| matchStatistics.getNumPairsSupportExonB() < FIRM_SUPPORT_READS) {
				addToLog(sampleExonResult, type + "<" + FIRM_SUPPORT_READS
						+ "pairs");
				return false;
			}
		}
		
		String coverage = matchStatistics.getCoverageString();
		for (int pos = 0; pos < coverage.length(); pos++) {
			// A coverage character passes if it is '.' or a digit of 2 or more. A space, '0' or
			// '1' counts as a weak point. Any other non-digit character makes Integer.valueOf
			// throw NumberFormatException.
			if (String.valueOf(coverage.charAt(pos)).equals(".")
					|| (!String.valueOf(coverage.charAt(pos)).equals(" ") && Integer.valueOf(String.valueOf(coverage.charAt(pos))) >= 2)) {
				continue;
			}
			if (otherTypeMode) {
				addToOtherLog(sampleExonResult, type + " contains weak point");
			} else {
				addToLog(sampleExonResult, type + " contains weak point");
			}
			return false;
		}
		return true;
	}

	private static boolean passPopulationDistanceCheck(String type1,
			MatchStatistics matchStatistics1, String type2,
			MatchStatistics matchStatistics2, LocusExonResult sampleExonResult) {
		// With no per-exon counts, the totals are compared asymmetrically. Type1 may reach up to
		// 4x type2, but type2 only up to 2x type1. Example: 100 vs 24 fails (100 > 96), and 50 vs
		// 101 fails (101 > 100).
		if (matchStatistics1.getNumPairsSupportExonA() <= 0
				&& matchStatistics1.getNumPairsSupportExonB() <= 0) {
			// just exon2 or exon3
			if (matchStatistics1.getNumPairsSupport() > matchStatistics2
					.getNumPairsSupport() * 4
					|| matchStatistics2.getNumPairsSupport() > matchStatistics1
							.getNumPairsSupport() * 2) {
				addToLog(sampleExonResult, "Population Diff>75%");
				return false;
			}
		} else {
			// With per-exon counts, each exon is checked separately with a symmetric 4x limit.
			// Exon A is checked first, so only one exon message is ever logged.
			if (matchStatistics1.getNumPairsSupportExonA() > matchStatistics2
					.getNumPairsSupportExonA() * 4
					|| matchStatistics2.getNumPairsSupportExonA() > matchStatistics1
							.getNumPairsSupportExonA() * 4) {
				addToLog(sampleExonResult, "Population Diff>75% in exon2");
				return false;
			} else {
				if (matchStatistics1.getNumPairsSupportExonB() > matchStatistics2
						.getNumPairsSupportExonB() * 4
						|| matchStatistics2.getNumPairsSupportExonB() > matchStatistics1
								.getNumPairsSupportExonB() * 4) {
					addToLog(sampleExonResult, "Population Diff>75% in exon3");
					return false;
				}
			}
		}
		return true;
	}

	private static boolean checkQuestionPosition(String type,
			MatchStatistics matchStatistics, LocusExon locusExon,
			LocusExonResult sampleExonResult, boolean otherTypeMode) {
		if (matchStatistics == null){
			return true;
		}
		// Returns false (nothing to report) when there are no question positions or when all of
		// them are ignored primer positions. True means the type was flagged and a log entry was
		// written.
		if (matchStatistics.getQuestionPos().size() <= 0
				|| questionPositionOK(matchStatistics.getQuestionPos(), locusExon.getIgnoredPrimerDiffPositions())) {
			return false;
		}
		if (otherTypeMode) {
			addToOtherLog(sampleExonResult, type + " question position "
					+ matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()));
		} else {
			addToLog(sampleExonResult, type + " question position "
					+ matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()));
		}
		return true;
	}

	private static void generateHeterResult(
			Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult) {
		for (String typeName : mainMatches.keySet()) {
			// Only the first two keys, in map iteration order, fill type1 and type2. Any further
			// keys are ignored, and slots that are already set are kept.
			if (sampleExonResult.getType1() == null) {
				sampleExonResult.setType1(typeName);
			} else if (sampleExonResult.getType2() == null) {
				sampleExonResult.setType2(typeName);
			}
		}
	}

	private static boolean TypesWithMajorDifference(String type1,
			String type2, Map<String, String> typeSequences,
			LocusExonResult sampleExonResult, LocusExon locusExon,
			Map<String, MatchStatistics> mainMatches) {
		if (isDQAexon2DiffGroups(type1, type2, locusExon)) {
			return true;
		}
		String seq1 = typeSequences.get(type1);
		String seq2 = typeSequences.get(type2);
		MatchStatistics st1 = mainMatches.get(type1);
		MatchStatistics st2 = mainMatches.get(type2);
		int diff = 0;
		// Positions where either sequence has 'N' are skipped. The first difference at a
		// well-covered position decides at once. Differences at weak positions only decide once
		// MAJOR_DIFF_COUNT of them are counted. Coverage strings are indexed by the same position
		// as the sequences.
		for (int i = 0; i < seq1.length(); i++) {
			if (i >= seq2.length()) {
				break;
			}
			if (seq1.charAt(i) == 'N' || seq2.charAt(i) == 'N') {
				continue;
			}
			if (seq1.charAt(i) != seq2.charAt(i)) {
				diff++;
				if (isWeakPosition(String.valueOf(st1.getCoverageString()
						.charAt(i)))
						|| isWeakPosition(String.valueOf(st2
								.getCoverageString().charAt(i)))) {
					if (diff >= MAJOR_DIFF_COUNT) {
						return true;
					}
					continue;
				} else {
					return true;
				}
			}
		}
		addToLog(sampleExonResult, "2 types diff positions<"
				+ MAJOR_DIFF_COUNT);
		return false;
	}

	private static boolean isDQAexon2DiffGroups(String type1, String type2,
			LocusExon locusExon) {
		// True only for DQA1 exon2, when exactly one of the two types is a special DQA1 exon2
		// type.
		if (locusExon.getLocus().equals(DQA1)
				&& locusExon.getExon().equals(EXON2)) {
			if (ParseFastaByHapType7.isSpecialDQA1exon2Type(type1)
					&& !ParseFastaByHapType7.isSpecialDQA1exon2Type(type2)) {
				return true;
			} else if (!ParseFastaByHapType7.isSpecialDQA1exon2Type(type1)
					&& ParseFastaByHapType7.isSpecialDQA1exon2Type(type2)) {
				return true;
			}
		}
		return false;
	}

	private static void generateHomoResult(
			Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult) {
		String matchedType = null;
		// Takes the first key in iteration order and uses it for both types. An empty map leaves
		// both types null.
		for (String typeName : mainMatches.keySet()) {
			if (matchedType == null) {
				matchedType = typeName;
				break;
			}
		}
		sampleExonResult.setType1(matchedType);
		sampleExonResult.setType2(matchedType);
	}

	private static void addToOtherLog(LocusExonResult sampleExonResult,
			String logP) {
		// Log entries build up as one comma-separated string. The first entry has no leading
		// comma.
		if (sampleExonResult.getOtherLog() == null) {
			sampleExonResult.setOtherLog(logP);
		} else {
			sampleExonResult.setOtherLog(sampleExonResult.getOtherLog() + ","
					+ logP);
		}
	}

	private static void addToLog(LocusExonResult sampleExonResult, String logP) {
		if (sampleExonResult.getLog() == null) {
			sampleExonResult.setLog(logP);
		} else {
			sampleExonResult.setLog(sampleExonResult.getLog() + "," + logP);
		}
	}

	/**
	 * Seperate other types from perfect matches
	 * 
	 * @param locusExon
	 * @param sampleExonResult
	 * @param perfectMatches
	 */
	private static Map<String, MatchStatistics> seperateOtherTypes(
			LocusExon locusExon, LocusExonResult sampleExonResult,
			Map<String, MatchStatistics> perfectMatches) {
		Map<String, MatchStatistics> mainMatches = new LinkedHashMap<String, MatchStatistics>();
		List<String> otherTypes = locusExon.getOtherTypeNames();
		for (String typeName : perfectMatches.keySet()) {
			// The locus is the part before the first '*'; for example "DRB3*0101" gives "DRB3". A
			// name without '*' is used whole.
			String locusName = typeName.split("\\*")[0];
			if (otherTypes.contains(locusName)) {
				String currentOtherTypes = sampleExonResult.getOtherTypes();
				if (currentOtherTypes == null  || currentOtherTypes.length() == 0) {
					sampleExonResult.setOtherTypes(typeName);
				} else {
					sampleExonResult
							.setOtherTypes(currentOtherTypes + "," + typeName);
				}
			} else {
				mainMatches.put(typeName, perfectMatches.get(typeName));
			}

		}
		return mainMatches;
	}

	/**
	 * Only keep good matches as perfect matches. They are full population
	 * coverage or DRB1345 exon3
	 * 
	 * @param matches
	 * @param locusExon
	 * @param perfectMatchMode
	 */
	private static Map<String, MatchStatistics> filterForGoodMatches(
			Map<String, MatchStatistics> matches, LocusExon locusExon,
			boolean perfectMatchMode) {
		Map<String, MatchStatistics> perfectMatches = new LinkedHashMap<String, MatchStatistics>();

		if (perfectMatchMode) {
			for (String typeName : matches.keySet()) {
				MatchStatistics matchStatistics = matches.get(typeName);
				if ((withGoodNumber(matchStatistics, locusExon) && isGoodMatch(
						matchStatistics, locusExon))) {
					perfectMatches.put(typeName, matchStatistics);
					continue;
				}
				// In perfect mode, a drop-off type is kept even if it fails both the support test
				// and the coverage test.
				if (matchStatistics.isDropOff()) {
					perfectMatches.put(typeName, matchStatistics);
					continue;
				}
			}
		} else {
			// In non-perfect mode, either test is enough. Only the first two qualifying types, in
			// map order, are kept.
			int i = 0;
			for (String typeName : matches.keySet()) {
				MatchStatistics matchStatistics = matches.get(typeName);
				if ((withGoodNumber(matchStatistics, locusExon) || isGoodMatch(
						matchStatistics, locusExon))) {
					perfectMatches.put(typeName, matchStatistics);
					i++;
					if (i >= 2) {
						break;
					}
				}
			}
		}
		return perfectMatches;
	}

	/**
	 * Perfect match check to avoid taking match mistakenly
	 * 
	 * @param matchStatistics
	 * @param locusExon
	 */
	private static boolean withGoodNumber(MatchStatistics matchStatistics,
			LocusExon locusExon) {
		if (locusExon.getExon().equals(EXON23)
				&& (matchStatistics.getNumPairsSupportExonA() > 0 || matchStatistics
						.getNumPairsSupportExonB() > 0)) {
			// For exon23 with split counts, the weaker exon must exceed MIN_SUPPORT_READS
			// strictly. Example: 20/25 fails, while 21/25 passes. Every other case uses >=.
			return Math.min(matchStatistics.getNumPairsSupportExonA(),
					matchStatistics.getNumPairsSupportExonB()) > MIN_SUPPORT_READS;
		} else {
			return matchStatistics.getNumPairsSupport() >= MIN_SUPPORT_READS;
		}
	}

	/**
	 * Only use highly confident matches ignore DRB1345 exon 3 beginning 5
	 * coverage weakness
	 * 
	 * @param matchStatistics
	 * @param locusExon
	 */
	private static boolean isGoodMatch(MatchStatistics matchStatistics,
			LocusExon locusExon) {
		if (matchStatistics.getExonSize() == matchStatistics
				.getNumPosGoodCoverage()) {
			return true;
		}
		if (locusExon.getLocus().equals(DRB1345)
				&& locusExon.getExon().equals(EXON3)) {
			if (!DRB_EXON3_IGNORE_BEGINNING) {
				return false;
			}
			//ignore 5 bp coverage
			int prob = matchStatistics.getExonSize()
					- matchStatistics.getNumPosGoodCoverage();
			for (int i = 0; i < 5; i++) {
				if (matchStatistics.getCoverageString().charAt(i) == ' '
						|| matchStatistics.getCoverageString().charAt(i) == '0') {
					prob--;
				}
			}
			return prob <= 0;
		}
		return false;
	}

	/**
	 * Question positions are all at primer design conflicting places
	 * 
	 * @param questionPositions
	 * @param ignoredPrimerDiffPositions
	 */
	private static boolean questionPositionOK(List<Integer> questionPositions,
			List<Integer> ignoredPrimerDiffPositions) {
		// question positions must be in ignored primer difference positions
		for (Integer pos : questionPositions) {
			if (!ignoredPrimerDiffPositions.contains(pos)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Parse match information
	 * 
	 * @param items
	 *            : file line splitted by \t
	 * @param detailedResult
	 * @param lineCount
	 */
	private static MatchStatistics parseStatistices(String[] items,
			String[] detailedResult, int lineCount) {
		MatchStatistics matchStatistics = new MatchStatistics();

		// "12/30" gives exon A = 12, exon B = 30 and total 42. A value that begins with '/' goes
		// to the plain-integer branch.
		if (items[3].indexOf("/") > 0) {
			String[] nums = items[3].trim().split("/");
			int numa = new Integer(nums[0]);
			int numb = new Integer(nums[1]);
			matchStatistics.setNumPairsSupport(numa + numb);
			matchStatistics.setNumPairsSupportExonA(numa);
			matchStatistics.setNumPairsSupportExonB(numb);
		} else {
			matchStatistics.setNumPairsSupport(new Integer(items[3].trim()));
		}
		// Only the integer part before any '.' is kept.
		matchStatistics.setNumPairsPerfect(new Integer(items[4].split("\\.")[0].trim()));
		
		// Column 6 is "good/size", for example "368/371".
		matchStatistics.setNumPosGoodCoverage(new Integer(items[5].trim()
				.split("/")[0]));
		matchStatistics.setExonSize(new Integer(items[5].trim().split("/")[1]));

		matchStatistics.setQuestionPos(parsePositions(items[6].trim()));
		if (items[7].indexOf("/") > 0) {
			String[] uniques = items[7].trim().split("/");
			matchStatistics.setNumPairsUniqueExonA(new Integer(uniques[0]
					.trim()));
			matchStatistics.setNumPairsUniqueExonB(new Integer(uniques[1]
					.trim()));
		} else {
			matchStatistics.setNumPairsUnique(new Integer(items[7].trim()));
		}
		matchStatistics.setBridgeCount(new Integer(items[8].trim()));
		// coverage line and alignment line of this type follow the summary line
		for (int idx = lineCount + 1; idx < detailedResult.length; idx++) {
			String[] detailLine = detailedResult[idx].split("\t");
			if (detailLine.length > 1
					&& detailLine[0].trim().equals(items[2].trim())) {
				if (isCoverage(detailLine[1].trim().charAt(0))) {
					matchStatistics.setCoverageString(detailLine[1]);
					break;
				}
			}
		}
		// The alignment line is the first matching line whose second column does not start with a
		// coverage character and contains '-'. Without a match the alignment string stays unset.
		for (int idx = lineCount + 1; idx < detailedResult.length; idx++) {
			String[] detailLine = detailedResult[idx].split("\t");
			if (detailLine.length > 1
					&& detailLine[0].trim().equals(items[2].trim())) {
				if (!isCoverage(detailLine[1].trim().charAt(0))
						&& detailLine[1].indexOf("-") >= 0) {
					matchStatistics.setAlignmentString(detailLine[1].trim());
					break;
				}
			}
		}

		// "dropOff=7" sets the count to 7. A bare "dropOff" defaults to 100. Column 11 is
		// optional.
		if (items.length >= 11 && items[10].trim().startsWith("dropOff")) {
			matchStatistics.setDropOff(true);
			if (items[10].trim().split("=").length > 1) {
				matchStatistics.setDropOffCount(Integer.valueOf(items[10]
						.trim().split("=")[1]));
			} else {
				matchStatistics.setDropOffCount(100);
			}
		} else {
			matchStatistics.setDropOff(false);
		}
		return matchStatistics;
	}

	private static boolean isCoverage(char thisChar) {
		if (thisChar != ' ' && thisChar != '0' && thisChar != '1'
				&& thisChar != '2' && thisChar != '3' && thisChar != '4'
				&& thisChar != '5' && thisChar != '6' && thisChar != '7'
				&& thisChar != '8' && thisChar != '9') {
			return false;
		}
		return true;
	}

	private static List<Integer> parsePositions(String positions) {
		List<Integer> posList = new ArrayList<Integer>();
		// "0" means no question positions. Anything else must be a comma-separated list of
		// integers.
		if (positions.equals("0")) {
			return posList;
		}
		String[] items = positions.split(",");
		for (String item : items) {
			posList.add(new Integer(item));
		}
		return posList;
	}

	static public Map<String, List<LocusExon>> initLocusMap() {
		Map<String, List<LocusExon>> allLocus = new LinkedHashMap<String, List<LocusExon>>();
		//dpa1 exon2
		allLocus.put(DPA1, new ArrayList<LocusExon>());
		allLocus.get(DPA1).add(new LocusExon(DPA1, EXON2, true, 101));
		//dpb1 exon2 + exon3
		allLocus.put(DPB1, new ArrayList<LocusExon>());
		allLocus.get(DPB1).add(new LocusExon(DPB1, EXON2, true, 101));
		LocusExon dpbExon3 = new LocusExon(DPB1, EXON3, false, 365);
		dpbExon3.addOtherTypeNames(DPBSUDO);
		allLocus.get(DPB1).add(dpbExon3);
		//drb1/3/4/5 exon2+exon3 
		allLocus.put(DRB1345, new ArrayList<LocusExon>());
		LocusExon drbExon2 = new LocusExon(DRB1345, EXON2, true, 101);
		drbExon2.addOtherTypeNames(DRB3);
		drbExon2.addOtherTypeNames(DRB4);
		drbExon2.addOtherTypeNames(DRB5);
		allLocus.get(DRB1345).add(drbExon2);

		LocusExon drbExon3 = new LocusExon(DRB1345, EXON3, false, 371);
		// Question positions 9 and 264 are tolerated for DRB1345 exon3 by questionPositionOK.
		drbExon3.addIgnoredPrimerDiffPositions(264);
		drbExon3.addIgnoredPrimerDiffPositions(9);
		drbExon3.addOtherTypeNames(DRB3);
		drbExon3.addOtherTypeNames(DRB4);
		drbExon3.addOtherTypeNames(DRB5);
		allLocus.get(DRB1345).add(drbExon3);
		//dqa1 exon2+exon3 (SUD0)
		allLocus.put(DQA1, new ArrayList<LocusExon>());
		LocusExon dqaExon2 = new LocusExon(DQA1, EXON2, true, 83);
		dqaExon2.addOtherTypeNames(DQASUDO);
		allLocus.get(DQA1).add(dqaExon2);

		LocusExon dqaExon3 = new LocusExon(DQA1, EXON3, false, 332);
		dqaExon3.addOtherTypeNames(DQASUDO);
		allLocus.get(DQA1).add(dqaExon3);
		//dqb1 exon2+exon3 (SUD0)
		allLocus.put(DQB1, new ArrayList<LocusExon>());
		allLocus.get(DQB1).add(new LocusExon(DQB1, EXON2, true, 110));
		LocusExon dqbExon3 = new LocusExon(DQB1, EXON3, false, 380);
		dqbExon3.addOtherTypeNames(DQBSUDO);
		allLocus.get(DQB1).add(dqbExon3);
		//A exon2+3 exon4 (SUD0)
		allLocus.put(HLAA, new ArrayList<LocusExon>());
		LocusExon aExon23 = new LocusExon(HLAA, EXON23, true, 74);
		addOtherCIgenes(aExon23);
		aExon23.addOtherTypeNames(ASUDO);
		allLocus.get(HLAA).add(aExon23);
		LocusExon aExon4 = new LocusExon(HLAA, EXON4, false, 620);
		addOtherCIgenes(aExon4);
		aExon4.addOtherTypeNames(ASUDO);
		allLocus.get(HLAA).add(aExon4);
		//B exon2+3 exon4 (SUD0)
		allLocus.put(HLAB, new ArrayList<LocusExon>());
		LocusExon bExon23 = new LocusExon(HLAB, EXON23, true, 74);
		addOtherCIgenes(bExon23);
		bExon23.addOtherTypeNames(BSUDO);
		allLocus.get(HLAB).add(bExon23);

		LocusExon bExon4 = new LocusExon(HLAB, EXON4, false, 620);
		addOtherCIgenes(bExon4);
		bExon4.addOtherTypeNames(BSUDO);
		allLocus.get(HLAB).add(bExon4);

		//C exon2+3 exon4 (SUD0)
		allLocus.put(HLAC, new ArrayList<LocusExon>());
		LocusExon cExon23 = new LocusExon(HLAC, EXON23, true, 74);
		addOtherCIgenes(cExon23);
		cExon23.addOtherTypeNames(CSUDO);
		allLocus.get(HLAC).add(cExon23);

		LocusExon cExon4 = new LocusExon(HLAC, EXON4, false, 620);
		addOtherCIgenes(cExon4);
		cExon4.addOtherTypeNames(CSUDO);
		allLocus.get(HLAC).add(cExon4);
		return allLocus;
	}

	private static void addOtherCIgenes(LocusExon locusExon) {
		// The same seven names are added to every A, B and C exon. Matches whose locus prefix is
		// one of them go to the other-types list.
		locusExon.addOtherTypeNames("E");
		locusExon.addOtherTypeNames("F");
		locusExon.addOtherTypeNames("G");
		locusExon.addOtherTypeNames("H");
		locusExon.addOtherTypeNames("J");
		locusExon.addOtherTypeNames("K");
		locusExon.addOtherTypeNames("L");
	}

	private static void appendToFile(StringBuilder strBuf, File outputFile)
			throws Exception {
		// The FileWriter is opened in append mode, so repeated calls add to the end of the
		// existing file.
		BufferedWriter writer = new BufferedWriter(
				new FileWriter(outputFile, true));
		writer.write(strBuf.toString());
		writer.close();
	}
}
