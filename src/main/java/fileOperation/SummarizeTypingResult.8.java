package fileOperation;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SummarizeTypingResult {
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

	static int MIN_SUPPORT_READS = 20;// for each pair per exon
	static int FIRM_SUPPORT_READS = 30;
	static int MAJOR_DIFF_COUNT = 2;

	static boolean DRB_EXON3_IGNORE_BEGINNING = true;

	/**
	 * Firm only when at least FIRM_SUPPORT_READS pairs support the type and every covered position
	 * has depth >= 2. '.' positions are skipped, and a blank position counts as uncovered.
	 */
	private static boolean checkFirmPopulation(String type, MatchStatistics matchStatistics,
			LocusExonResult sampleExonResult, boolean isOtherType) {
		if (matchStatistics == null) {
			if (isOtherType) {
				addToOtherLog(sampleExonResult, type + " missing coverage");
			}
			return false;
		} else if (matchStatistics.getNumPairsSupport() >= FIRM_SUPPORT_READS) {
			String coverage = matchStatistics.getCoverageString();
			boolean goodMatch = true;
			for (int j = 0; j < coverage.length(); j++) {
				if (String.valueOf(coverage.charAt(j)).equals(".")) {
					continue;
				} else if (String.valueOf(coverage.charAt(j)).equals(" ")) {
					goodMatch = false;
					break;
				} else if (Integer.valueOf(String.valueOf(coverage.charAt(j))) < 2) {
					goodMatch = false;
					break;
				}
			}
			if (goodMatch) {
				return true;
			} else {
				// Other types log to the separate other-log. Main types log only the weak-point
				// case.
				if(isOtherType){
					addToOtherLog(sampleExonResult, type + " contains weak point");
				} else {
					addToLog(sampleExonResult, type + " contains weak point");
				}
				
				return false;
			}

		} else {
			if (isOtherType) {
				addToOtherLog(sampleExonResult, type + "<" + FIRM_SUPPORT_READS + "pairs");
			}
			return false;
		}
	}

	/**
	 * Returns true only when the two types' pair counts are close enough. With no per-exon split,
	 * type1 may be up to 4x type2 but type2 only up to 2x type1. For example, 100 vs 30 passes
	 * (100<=120, 30<=200), while 30 vs 100 fails (100>60). With a split, both exons must stay
	 * within 4x in both directions.
	 */
	private static boolean passPopulationDistanceCheck(String type1, MatchStatistics matchStatistics1, String type2,
			MatchStatistics matchStatistics2, LocusExonResult sampleExonResult) {
		// check that for each exon, population distance is not too big
		if (matchStatistics1.getNumPairsSupportExonA() <= 0 && matchStatistics1.getNumPairsSupportExonB() <= 0) {
			if (matchStatistics1.getNumPairsSupport() <= matchStatistics2.getNumPairsSupport() * 4
					&& matchStatistics2.getNumPairsSupport() <= matchStatistics1.getNumPairsSupport() * 2) {
				return true;
			} else {
				addToLog(sampleExonResult, "Population Diff>75%");
				return false;
			}
		} else if (matchStatistics1.getNumPairsSupportExonA() <= matchStatistics2.getNumPairsSupportExonA() * 4
				&& matchStatistics2.getNumPairsSupportExonA() <= matchStatistics1.getNumPairsSupportExonA() * 4) {

			if (matchStatistics1.getNumPairsSupportExonB() <= matchStatistics2.getNumPairsSupportExonB() * 4
					&& matchStatistics2.getNumPairsSupportExonB() <= matchStatistics1.getNumPairsSupportExonB() * 4) {
				return true;
			} else {
				addToLog(sampleExonResult, "Population Diff>75% in exon3");
				return false;
			}
		} else {
			addToLog(sampleExonResult, "Population Diff>75% in exon2");
			return false;
		}
	}

	/**
	 * The result is inverted: true means a problem (null statistics or unignored question
	 * positions), and false means acceptable.
	 */
	private static boolean checkQuestionPosition(String type, MatchStatistics matchStatistics, LocusExon locusExon,
			LocusExonResult sampleExonResult, boolean isOtherType) {
		if (matchStatistics != null) {
			// Having no question positions counts as fine.
			if (matchStatistics.getQuestionPos().size() <= 0) {
				return false;
			} else {
				if (questionPositionOK(matchStatistics.getQuestionPos(), locusExon.getIgnoredPrimerDiffPositions())) {
					return false;
				} else {
					if (isOtherType) {
						addToOtherLog(sampleExonResult, type + " question position "
								+ matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()));
					} else {
						addToLog(sampleExonResult,
								type + " question position "
										+ matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()));
					}
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * Fills type1 and then type2 from the first two keys in map order. Later keys are ignored, and
	 * slots that are already set are never overwritten.
	 */
	private static void generateHeterResult(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult) {
		for (String type : mainMatches.keySet()) {
			if (sampleExonResult.getType1() == null) {
				sampleExonResult.setType1(type);
			} else if (sampleExonResult.getType2() == null) {
				sampleExonResult.setType2(type);
			}
		}

	}

	/**
	 * Decides whether two types really differ. A single mismatch where both coverages are strong
	 * settles it. Otherwise MAJOR_DIFF_COUNT mismatches are needed. Positions past seq2's end and
	 * 'N' in either sequence are not counted.
	 */
	private static boolean TypesWithMajorDifference(String type1, String type2, Map<String, String> sequences,
			LocusExonResult sampleExonResult, LocusExon locusExon, Map<String, MatchStatistics> mainMatches) {
		if (isDQAexon2DiffGroups(type1, type2, locusExon)) {
			return true;
		} else {
			String seq1 = sequences.get(type1);
			String seq2 = sequences.get(type2);
			int diff = 0;
			MatchStatistics st1 = mainMatches.get(type1);
			MatchStatistics st2 = mainMatches.get(type2);

			for (int i = 0; i < seq1.length(); i++) {
				if (i >= seq2.length()) {
					continue;
				} else if (seq1.charAt(i) == 'N' || seq2.charAt(i) == 'N') {
					continue;
				} else if (seq1.charAt(i) != seq2.charAt(i)) {
					diff++;
					// The coverage strings are indexed by the same position as the sequences, so
					// each must be at least as long as the mismatch index.
					if (isWeakPosition(String.valueOf((st1.getCoverageString().charAt(i)))) == false
							&& isWeakPosition(String.valueOf((st2.getCoverageString().charAt(i)))) == false) {
						return true; // if both are strong, then we can say they
										// are different types
					} else {
						if (diff >= MAJOR_DIFF_COUNT) {
							return true;
						}
					}
				}
			}
			addToLog(sampleExonResult, "2 types diff positions<" + MAJOR_DIFF_COUNT);
			return false;
		}
	}

	/**
	 * True when exactly one of the two DQA1 exon2 types is in the special group, which makes them
	 * different without comparing bases.
	 */
	private static boolean isDQAexon2DiffGroups(String type1, String type2, LocusExon locusExon) {
		if (locusExon.getLocus().equals(DQA1)) {
			if (locusExon.getExon().equals(EXON2)) {
				if (ParseFastaByHapType7.isSpecialDQA1exon2Type(type1)
						&& ParseFastaByHapType7.isSpecialDQA1exon2Type(type2) == false) {
					return true;
				} else if (ParseFastaByHapType7.isSpecialDQA1exon2Type(type1) == false
						&& ParseFastaByHapType7.isSpecialDQA1exon2Type(type2)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Both slots get the same type. If the map holds several keys, the last one in iteration order
	 * wins.
	 */
	private static void generateHomoResult(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult) {
		for (String type : mainMatches.keySet()) {
			sampleExonResult.setType1(type);
			sampleExonResult.setType2(type);

		}
	}

	/**
	 * Messages accumulate as a comma-joined list. A null log starts fresh.
	 */
	private static void addToOtherLog(LocusExonResult sampleExonResult, String msg) {
		if (sampleExonResult.getOtherLog() == null) {
			sampleExonResult.setOtherLog(msg);
		} else {
			String myLog = sampleExonResult.getOtherLog() + "," + msg;
			sampleExonResult.setOtherLog(myLog);
		}
	}

	private static void addToLog(LocusExonResult sampleExonResult, String msg) {
		if (sampleExonResult.getLog() == null) {
			sampleExonResult.setLog(msg);
		} else {
			String myLog = sampleExonResult.getLog() + "," + msg;
			sampleExonResult.setLog(myLog);
		}
	}

	/**
	 * Types whose name before '*' is listed as an other type go into otherTypes as a comma-joined
	 * list. The rest are kept, in their original order, as main matches.
	 */
	private static Map<String, MatchStatistics> seperateOtherTypes(LocusExon locusExon,
			LocusExonResult sampleExonResult, Map<String, MatchStatistics> perfectMatches) {
		Map<String, MatchStatistics> mainMatches = new LinkedHashMap<String, MatchStatistics>();
		List<String> otherTypeNames = locusExon.getOtherTypeNames();
		for (String type : perfectMatches.keySet()) {
			if (otherTypeNames.contains(type.split("\\*")[0])) {
				String allOtherTypes = sampleExonResult.getOtherTypes();
				if (allOtherTypes == null || allOtherTypes.length() == 0) {
					sampleExonResult.setOtherTypes(type);
				} else {
					sampleExonResult.setOtherTypes(allOtherTypes + "," + type);
				}
			} else {
				mainMatches.put(type, perfectMatches.get(type));
			}
		}
		return mainMatches;
	}

	/**
	 * In perfect mode a type needs both enough reads and full coverage, but drop-off types are
	 * kept regardless. In lenient mode either condition is enough, and at most the first two
	 * qualifying types are kept.
	 */
	private static Map<String, MatchStatistics> filterForGoodMatches(Map<String, MatchStatistics> matches,
			LocusExon locusExon, boolean requirePerfectCoverage) {
		Map<String, MatchStatistics> perfectMatches = new LinkedHashMap<String, MatchStatistics>();
		if (requirePerfectCoverage) {
			for (String type : matches.keySet()) {
				MatchStatistics matchStatistics = matches.get(type);
				if (withGoodNumber(matchStatistics, locusExon) && isGoodMatch(matchStatistics, locusExon)) {
					perfectMatches.put(type, matchStatistics);
				} else {
					if (matchStatistics.isDropOff()) {
						perfectMatches.put(type, matchStatistics);
					}
				}
			}
		} else {
			int count = 0;
			for (String type : matches.keySet()) {
				MatchStatistics matchStatistics = matches.get(type);
				if (withGoodNumber(matchStatistics, locusExon) || isGoodMatch(matchStatistics, locusExon)) {
					perfectMatches.put(type, matchStatistics);
					count++;
					if (count >= 2) {// for non-perfectly match situation
						break;
					}
				}
			}
		}
		return perfectMatches;
	}

	private static boolean withGoodNumber(MatchStatistics matchStatistics, LocusExon locusExon) {
		// Split exon23 counts: the smaller exon must exceed MIN_SUPPORT_READS strictly, so 25/21
		// passes and 25/20 fails. Otherwise the total must reach at least MIN_SUPPORT_READS.
		if (locusExon.getExon().equals(EXON23) && (matchStatistics.getNumPairsSupportExonA() > 0
				|| matchStatistics.getNumPairsSupportExonB() > 0)) {
			if (Math.min(matchStatistics.getNumPairsSupportExonA(),
					matchStatistics.getNumPairsSupportExonB()) > MIN_SUPPORT_READS) {
				return true;
			} else {
				return false;
			}
		} else if (matchStatistics.getNumPairsSupport() >= MIN_SUPPORT_READS) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Good means every exon position has good coverage.
	 */
	private static boolean isGoodMatch(MatchStatistics matchStatistics, LocusExon locusExon) {
		if (matchStatistics.getExonSize() == matchStatistics.getNumPosGoodCoverage()) {
			return true;
		} else {
			// For DRB1345 exon3, uncovered positions within the first 5 characters are forgiven.
			// For example, 3 uncovered positions that are all blank or '0' in the first 5 still
			// pass.
			if (locusExon.getLocus().equals(DRB1345) && locusExon.getExon().equals(EXON3)
					&& DRB_EXON3_IGNORE_BEGINNING) {
				int uncoveredCount = matchStatistics.getExonSize() - matchStatistics.getNumPosGoodCoverage();
				for (int i = 0; i < 5; i++) {
					if (matchStatistics.getCoverageString().charAt(i) == ' '
							|| matchStatistics.getCoverageString().charAt(i) == '0') {
						uncoveredCount--;
					}
				}
				if (uncoveredCount <= 0) {
					return true;
				} else {
					return false;
				}

			} else {
				return false;
			}
		}

	}

	/**
	 * True only if every question position is in the ignored list. An empty list of question
	 * positions gives true.
	 */
	private static boolean questionPositionOK(List<Integer> questionPositions, List<Integer> ignoredPrimerDiffPositions) {
		for (Integer pos : questionPositions) {
			if (!ignoredPrimerDiffPositions.contains(pos)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Column layout used here: 2 is the type name; 3 is "a/b" exon pair support or a total; 4 is
	 * perfect pairs, with the part before '.' used; 5 is "good/size"; 6 is question positions; 7
	 * is unique pairs, "a/b" or a total; 8 is the bridge count; and 10 is an optional
	 * "dropOff[=n]".
	 */
	private static MatchStatistics parseStatistices(String[] items, String[] detailedResult, int lineCount) {
		MatchStatistics matchStatistics = new MatchStatistics();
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
		matchStatistics.setNumPairsPerfect(new Integer(items[4].split("\\.")[0].trim()));
		matchStatistics.setNumPosGoodCoverage(new Integer(items[5].trim().split("/")[0]));
		matchStatistics.setExonSize(new Integer(items[5].trim().split("/")[1]));
		matchStatistics.setQuestionPos(parsePositions(items[6].trim()));
		if (items[7].indexOf("/") > 0) {
			String[] uniques = items[7].trim().split("/");
			matchStatistics.setNumPairsUniqueExonA(new Integer(uniques[0].trim()));
			matchStatistics.setNumPairsUniqueExonB(new Integer(uniques[1].trim()));
		} else {
			matchStatistics.setNumPairsUnique(new Integer(items[7].trim()));
		}
		matchStatistics.setBridgeCount(new Integer(items[8].trim()));

		// coverage line:
		for (int i = lineCount + 1; i < detailedResult.length; i++) {
			String[] s = detailedResult[i].split("\t");
			if (s.length > 1) {
				if (s[0].trim().equals(items[2].trim())) {
					if (isCoverage(s[1].trim().charAt(0))) {
						matchStatistics.setCoverageString(s[1]);
						break;
					}
				}
			}
		}

		// alignment string:
		for (int i = lineCount + 1; i < detailedResult.length; i++) {
			String[] s = detailedResult[i].split("\t");
			if (s.length > 1) {
				if (s[0].trim().equals(items[2].trim())) {
					if (isCoverage(s[1].trim().charAt(0)) == false) {
						if (s[1].indexOf("-") >= 0) {
							matchStatistics.setAlignmentString(s[1].trim());
							break;
						}
					}
				}
			}
		}

		// check for drop off count:
		if (items.length >= 11 && items[10].trim().startsWith("dropOff")) {
			matchStatistics.setDropOff(true);
			if (items[10].trim().split("=").length > 1) {
				matchStatistics.setDropOffCount(Integer.valueOf(items[10].trim().split("=")[1]));
			}else{
				// A bare "dropOff" with no "=n" gets a count of 100.
				matchStatistics.setDropOffCount(100); //default;
			}
		}else{
			matchStatistics.setDropOff(false);
		}
		return matchStatistics;
	}

	/**
	 * Coverage strings start with a blank or a depth digit. Alignment lines do not.
	 */
	private static boolean isCoverage(char thisChar) {
		if (thisChar == ' ' || thisChar == '0' || thisChar == '1' || thisChar == '2' || thisChar == '3'
				|| thisChar == '4' || thisChar == '5' || thisChar == '6' || thisChar == '7' || thisChar == '8'
				|| thisChar == '9') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * "0" means no positions. Any other value is a comma list of integers, and a non-numeric entry
	 * throws.
	 */
	private static List<Integer> parsePositions(String positions) {
		List<Integer> posList = new ArrayList<Integer>();
		if (positions.equals("0")) {
			return posList;
		}
		String[] ss = positions.split(",");
		for (String s : ss) {
			posList.add(new Integer(s));
		}
		return posList;
	}

	/**
	 * Builds the locus table in a fixed insertion order. Each locus lists its exons, and
	 * other-type names mark the types that seperateOtherTypes diverts away from the main results.
	 */
	public static Map<String, List<LocusExon>> initLocusMap() {
		Map<String, List<LocusExon>> allLocus = new LinkedHashMap<String, List<LocusExon>>();
		allLocus.put(DPA1, new ArrayList<LocusExon>());
		allLocus.get(DPA1).add(new LocusExon(DPA1, EXON2, true, 101));
		allLocus.put(DPB1, new ArrayList<LocusExon>());
		allLocus.get(DPB1).add(new LocusExon(DPB1, EXON2, true, 101));
		LocusExon dpbExon3 = new LocusExon(DPB1, EXON3, false, 365);
		dpbExon3.addOtherTypeNames(DPBSUDO);
		allLocus.get(DPB1).add(dpbExon3);
		allLocus.put(DRB1345, new ArrayList<LocusExon>());

		LocusExon drbExon2 = new LocusExon(DRB1345, EXON2, true, 101);
		drbExon2.addOtherTypeNames(DRB3);
		drbExon2.addOtherTypeNames(DRB4);
		drbExon2.addOtherTypeNames(DRB5);
		allLocus.get(DRB1345).add(drbExon2);

		LocusExon drbExon3 = new LocusExon(DRB1345, EXON3, false, 371);
		// Question positions 264 and 9 are tolerated by questionPositionOK for this exon.
		drbExon3.addIgnoredPrimerDiffPositions(264); // one primer difference
														// position
		drbExon3.addIgnoredPrimerDiffPositions(9); // one primer difference
		drbExon3.addOtherTypeNames(DRB3);
		drbExon3.addOtherTypeNames(DRB4);
		drbExon3.addOtherTypeNames(DRB5);
		allLocus.get(DRB1345).add(drbExon3);

		allLocus.put(DQA1, new ArrayList<LocusExon>());
		LocusExon dqaExon2 = new LocusExon(DQA1, EXON2, true, 83);
		dqaExon2.addOtherTypeNames(DQASUDO);
		allLocus.get(DQA1).add(dqaExon2);
		LocusExon dqaExon3 = new LocusExon(DQA1, EXON3, false, 332);
		dqaExon3.addOtherTypeNames(DQASUDO);
		allLocus.get(DQA1).add(dqaExon3);

		allLocus.put(DQB1, new ArrayList<LocusExon>());
		allLocus.get(DQB1).add(new LocusExon(DQB1, EXON2, true, 110));
		LocusExon dqbExon3 = new LocusExon(DQB1, EXON3, false, 380);
		dqbExon3.addOtherTypeNames(DQBSUDO);
		allLocus.get(DQB1).add(dqbExon3);

		allLocus.put(HLAA, new ArrayList<LocusExon>());
		LocusExon aExon23 = new LocusExon(HLAA, EXON23, true, 74);
		addOtherCIgenes(aExon23);
		allLocus.get(HLAA).add(aExon23);
		LocusExon aExon4 = new LocusExon(HLAA, EXON4, false, 620);
		addOtherCIgenes(aExon4);
		aExon4.addOtherTypeNames(ASUDO);
		allLocus.get(HLAA).add(aExon4);

		allLocus.put(HLAB, new ArrayList<LocusExon>());
		LocusExon bExon23 = new LocusExon(HLAB, EXON23, true, 74);
		addOtherCIgenes(bExon23);
		allLocus.get(HLAB).add(bExon23);
		LocusExon bExon4 = new LocusExon(HLAB, EXON4, false, 620);
		addOtherCIgenes(bExon4);
		bExon4.addOtherTypeNames(BSUDO);
		allLocus.get(HLAB).add(bExon4);

		allLocus.put(HLAC, new ArrayList<LocusExon>());
		LocusExon cExon23 = new LocusExon(HLAC, EXON23, true, 74);
		addOtherCIgenes(cExon23);
		allLocus.get(HLAC).add(cExon23);
		LocusExon cExon4 = new LocusExon(HLAC, EXON4, false, 620);
		addOtherCIgenes(cExon4);
		cExon4.addOtherTypeNames(CSUDO);
		allLocus.get(HLAC).add(cExon4);
		return allLocus;
	}

	/**
	 * Adds E, F, G, H, J, K and L as other type names, so types with those prefixes go into
	 * otherTypes.
	 */
	private static void addOtherCIgenes(LocusExon locusExon) {
		String[] otherCIG = { "E", "F", "G", "H", "J", "K", "L" };
		for (String s : otherCIG) {
			locusExon.addOtherTypeNames(s);
		}
	}

	/**
	 * Opens the file in append mode, so repeated calls add to existing content.
	 */
	private static void appendToFile(StringBuilder result, File targetFile) throws Exception {
		BufferedWriter writer = new BufferedWriter(new FileWriter(targetFile, true));
		writer.write(result.toString());
		writer.close();
	}
}
