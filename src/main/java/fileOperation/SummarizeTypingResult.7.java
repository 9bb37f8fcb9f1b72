package fileOperation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SummarizeTypingResult {

	static String SUDO = "sudo";

	/**
	 * The first two keys in iteration order are taken as type1 and type2, so at least two entries
	 * are needed. The homozygous check runs only when type2 has under 55% of type1's support; with
	 * 100 pairs for type1, type2 must have fewer than 55.
	 */
	private static boolean secondTypeFromRecombination(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, Map<String, String> sequences, LocusExon locusExon,
			Map<String, MatchStatistics> perfectMatches) {
		String type1 = null;
		String type2 = null;
		for (String type : mainMatches.keySet()) {
			if (type1 == null) {
				type1 = type;
			} else {
				if (type2 == null) {
					type2 = type;
				}
			}
		}
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		discrepancyPositions.put(type2, getDiscrepancies(type2, type1, perfectMatches));
		List<String> allOtherTypes = new ArrayList<>();
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() > 0) {
			for (String otherType : sampleExonResult.getOtherTypes().split(",")) {
				allOtherTypes.add(otherType);
				discrepancyPositions.put(otherType, getDiscrepancies(otherType, type1, perfectMatches));
			}
		}
		// This is a strict comparison against a float product, so exactly 55 of 100 pairs does not
		// trigger it.
		if (mainMatches.get(type2).getNumPairsSupport() < mainMatches.get(type1).getNumPairsSupport() * 0.55f) {
			StringBuilder homoLog = new StringBuilder();
			boolean isValidatedAsHomo = SummarizeTypingResult.recombineHomoValidation(mainMatches, sampleExonResult,
					type1, discrepancyPositions, allOtherTypes, homoLog);

			if (isValidatedAsHomo) {
				System.out.println("find homo sample result " + type1 + " not using---- " + type2);
				sampleExonResult.setFirm(true);
				addToLog(sampleExonResult, homoLog.toString());
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true on the first type not explained by homoType plus the other-gene types. During a
	 * homozygous check, that type becomes type2.
	 */
	private static boolean checkOtherAlleleExist(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, Map<String, String> sequences, LocusExon locusExon, String homoType,
			boolean isHomoCheck) {
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		for (String type : mainMatches.keySet()) {
			if (type.equals(homoType)) {
				continue;
			}
			discrepancyPositions.put(type, getDiscrepancies(type, homoType, mainMatches));
		}
		List<String> allOtherTypes = new ArrayList<>();
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() > 0) {
			for (String otherType : sampleExonResult.getOtherTypes().split(",")) {
				allOtherTypes.add(otherType);
				discrepancyPositions.put(otherType, getDiscrepancies(otherType, homoType, mainMatches));
			}
		}

		for (String type : discrepancyPositions.keySet()) {
			if (type.equals(homoType) || allOtherTypes.contains(type) || isOtherType(locusExon, type)) {
				continue;
			}
			boolean isCovered = isSubsetType(type, homoType, allOtherTypes, discrepancyPositions, mainMatches.get(type));

			if (!isCovered) {
				if (isHomoCheck) {
					sampleExonResult.setType2(type);
					addToLog(sampleExonResult, type + " not fully covered");
				} else {
					addToLog(sampleExonResult, type + "(unique)");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches on the gene name before the first '*'.
	 */
	private static boolean isOtherType(LocusExon locusExon, String type) {
		List<String> otherTypeNames = locusExon.getOtherTypeNames();
		if (otherTypeNames.contains(type.split("\\*")[0])) {
			return true;
		}
		return false;
	}

	/**
	 * A discrepancy is tolerated if it is a question position, lies beyond the coverage string, is
	 * weakly covered, or is "*". Otherwise at least one other type must carry the identical base
	 * at that position.
	 */
	private static boolean isSubsetType(String type, String homoType, List<String> allOtherTypes,
			Map<String, Map<Integer, String>> discrepancyPositions, MatchStatistics matchStatistics) {
		Map<Integer, String> discrepencies = discrepancyPositions.get(type);
		for (Integer pos : discrepencies.keySet()) {
			if (!isQuestionPos(pos, matchStatistics.getQuestionPos())
					&& matchStatistics.getCoverageString().length() > pos) {
				if (!isWeakPosition(String.valueOf(matchStatistics.getCoverageString().charAt(pos)))
						&& !discrepencies.get(pos).equalsIgnoreCase("*")) {
					// a well covered discrepancy must be shared by at least one of the other types
					boolean isOK = false;
					for (String otherType : allOtherTypes) {
						Map<Integer, String> otherDiscrepencies = discrepancyPositions.get(otherType);
						if (otherDiscrepencies.containsKey(pos)
								&& discrepencies.get(pos).equals(otherDiscrepencies.get(pos))) {
							isOK = true;
						}
					}
					if (!isOK) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * The first key is taken as the top type, and its support is the yardstick for every
	 * threshold. A type from a different group chosen by isDQAexon2DiffGroups takes priority as
	 * type2 over the most distant type.
	 */
	private static void identifyTrueTypes(Map<String, MatchStatistics> mainMatches, LocusExonResult sampleExonResult,
			Map<String, String> sequences, LocusExon locusExon, Map<String, MatchStatistics> perfectMatches) {
		String type1 = null;
		String type2 = null;
		int topPopulation = 0;
		for (String type : mainMatches.keySet()) {
			if (type1 == null) {
				type1 = type;
				topPopulation = mainMatches.get(type).getNumPairsSupport();
				break;
			}
		}
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		for (String type : mainMatches.keySet()) {
			if (type.equals(type1)) {
				continue;
			}
			if (isDQAexon2DiffGroups(type, type1, locusExon) && type2 == null) {
				type2 = type;
			}
			discrepancyPositions.put(type, getDiscrepancies(type, type1, perfectMatches));
		}

		if (type2 == null) {
			type2 = getFurtherestDistanceType(discrepancyPositions, mainMatches, topPopulation);
		}
		List<String> allOtherTypes = new ArrayList<>();
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() > 0) {
			for (String otherType : sampleExonResult.getOtherTypes().split(",")) {
				allOtherTypes.add(otherType);
				discrepancyPositions.put(otherType, getDiscrepancies(otherType, type1, perfectMatches));
			}
		}

		StringBuilder log = new StringBuilder();
		addToLog(sampleExonResult, "recombinedCheck");
		boolean isAllValidated = SummarizeTypingResult.recombineValidation(mainMatches, sampleExonResult, type1, type2,
				discrepancyPositions, allOtherTypes, log);
		if (isAllValidated) {
			sampleExonResult.setFirm(true);
			addToLog(sampleExonResult, log.toString());
		} else {
			// If validation fails but type2 is well covered everywhere, the pair is kept as
			// unfirm. Otherwise type2 is replaced by the round-0 choice of getNextType and
			// validated once more.
			if (SummarizeTypingResult.isAllGoodPos(mainMatches.get(type2))) {
				sampleExonResult.setFirm(false);
				addToLog(sampleExonResult, log.toString());
			} else {
				System.out.println("recombineValidation failed reset to next type !! not using " + type2 + " "
						+ SummarizeTypingResult.isAllGoodPos(mainMatches.get(type2)));
				type2 = getNextType(discrepancyPositions, mainMatches, topPopulation, new ArrayList<String>(),
						allOtherTypes, 0);
				StringBuilder log1 = new StringBuilder();
				isAllValidated = SummarizeTypingResult.recombineValidation(mainMatches, sampleExonResult, type1, type2,
						discrepancyPositions, allOtherTypes, log1);
				if (isAllValidated) {
					sampleExonResult.setFirm(true);
				}
				addToLog(sampleExonResult, log1.toString());
			}
		}
	}

	/**
	 * True only if every non-'.' coverage digit is at least 3. A '.' is skipped, but a space or
	 * other non-digit would throw.
	 */
	private static boolean isAllGoodPos(MatchStatistics matchStatistics) {
		String coverageString = matchStatistics.getCoverageString();
		for (int i = 0; i < coverageString.length(); i++) {
			String coverage = String.valueOf(matchStatistics.getCoverageString().charAt(i));
			if (!coverage.equals(".")) {
				if (Integer.valueOf(coverage) < 3) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The order matters. A strong drop-off type settles the result first. Next comes a homozygous
	 * check when the best candidate has under half the top support. Then up to five candidates are
	 * tried, each failure being excluded from the later rounds. If none validates, the round-0
	 * choice is recorded without the firm flag.
	 */
	private static void identifyTrueTypesOtherGeneExist(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, Map<String, String> sequences, LocusExon locusExon,
			Map<String, MatchStatistics> perfectMatches) {
		String type1 = null;
		String type2 = null;
		int topPopulation = 0;
		for (String type : mainMatches.keySet()) {
			if (type1 == null) {
				type1 = type;
				topPopulation = mainMatches.get(type).getNumPairsSupport();
				break;
			}
		}
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		for (String type : mainMatches.keySet()) {
			if (type.equals(type1)) {
				continue;
			}
			discrepancyPositions.put(type, getDiscrepancies(type, type1, perfectMatches));
		}
		List<String> allOtherTypes = new ArrayList<>();
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() > 0) {
			for (String otherType : sampleExonResult.getOtherTypes().split(",")) {
				allOtherTypes.add(otherType);
				discrepancyPositions.put(otherType, getDiscrepancies(otherType, type1, perfectMatches));
			}
		}
		List<String> excludingTypes = new ArrayList<>();
		addToLog(sampleExonResult, "recombinedCheck");
		type2 = getBestDropOffType(type1, mainMatches);
		if (type2 != null) {
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type2);
			addToLog(sampleExonResult, type2 + " dropOff");
			return;
		}
		
		type2 = getNextType(discrepancyPositions, mainMatches, topPopulation, excludingTypes, allOtherTypes, 0);
		// getNextType round 0 never returns null when the map is non-empty, so get(type2) only
		// fails when type1 is the sole type.
		if (mainMatches.get(type2).getNumPairsSupport() < topPopulation * 0.5f) {
			StringBuilder homoLog = new StringBuilder();
			boolean isValidatedAsHomo = SummarizeTypingResult.recombineHomoValidation(mainMatches, sampleExonResult,
					type1, discrepancyPositions, allOtherTypes, homoLog);

			if (isValidatedAsHomo) {
				System.out
						.println("find homo sample result " + type1 + " not using " + type2);
				sampleExonResult.setFirm(true);
				addToLog(sampleExonResult, homoLog.toString());
				return;
			}
		}
		for (int i = 0; i < 5; i++) {
			type2 = getNextType(discrepancyPositions, mainMatches, topPopulation, excludingTypes, allOtherTypes, i);
			if (type2 == null) {
				break;
			}
			StringBuilder log = new StringBuilder();
			boolean isAllValidated = SummarizeTypingResult.recombineValidation(mainMatches, sampleExonResult, type1,
					type2, discrepancyPositions, allOtherTypes, log);

			if (isAllValidated) {
				sampleExonResult.setFirm(true);
				addToLog(sampleExonResult, log.toString());
				break;
			} else {
				excludingTypes.add(type2);
			}
		}
		// The excluded list is deliberately not reused here, so this picks the same type as round
		// 0.
		if (!sampleExonResult.isFirm()) {
			type2 = getNextType(discrepancyPositions, mainMatches, topPopulation, new ArrayList<String>(),
					allOtherTypes, 0);
			StringBuilder log = new StringBuilder();
			SummarizeTypingResult.recombineValidation(mainMatches, sampleExonResult, type1, type2, discrepancyPositions,
					allOtherTypes, log);
			addToLog(sampleExonResult, log.toString());
		}
	}

	/**
	 * A drop-off type counts only when three times its drop-off count exceeds type1's pair
	 * support. With support 30, a drop-off count of 11 is needed. Among the candidates, the fewest
	 * question positions wins, and on a tie the earlier key is kept.
	 */
	private static String getBestDropOffType(String type1, Map<String, MatchStatistics> mainMatches) {
		List<String> allDropOffTypes = new ArrayList<>();
		for (String name : mainMatches.keySet()) {
			if (name.equals(type1)) {
				continue;
			}
			if (mainMatches.get(name).isDropOff()) {
				if (mainMatches.get(name).getDropOffCount() * 3 > mainMatches.get(type1).getNumPairsSupport()) {
					allDropOffTypes.add(name);
				}
			}
		}
		String bestType = null;
		for (String type : allDropOffTypes) {
			if (bestType == null) {
				bestType = type;
				continue;
			}
			if (mainMatches.get(type).getQuestionPos().size() < mainMatches.get(bestType).getQuestionPos().size()) {
				bestType = type;
			}
		}
		return bestType;
	}

	/**
	 * Every non-other type must be explainable from type1 and the other-gene types alone. Both
	 * result slots are set to type1, so the sample is recorded as homozygous even when validation
	 * fails.
	 */
	private static boolean recombineHomoValidation(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, String type1, Map<String, Map<Integer, String>> discrepancyPositions,
			List<String> allOtherTypes, StringBuilder log) {
		boolean isAllValidated = true;

		for (String type : discrepancyPositions.keySet()) {
			if (allOtherTypes.contains(type)) {
				continue;
			}
			if (isRecombinedFromOtherTypes(type, type1, null, allOtherTypes, discrepancyPositions,
					mainMatches.get(type))) {
				log.append("," + type + "(T)");
			} else {
				log.append("," + type + "(F)");
				isAllValidated = false;
			}
		}
		sampleExonResult.setType1(type1);
		sampleExonResult.setType2(type1);
		return isAllValidated;
	}

	/**
	 * Only keys containing SUDO past index 0 are skipped; a key beginning with it is still
	 * checked. type1 and type2 are written to the result whatever the outcome.
	 */
	private static boolean recombineValidation(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, String type1, String type2,
			Map<String, Map<Integer, String>> discrepancyPositions, List<String> allOtherTypes, StringBuilder log) {
		boolean isAllValidated = true;

		for (String type : discrepancyPositions.keySet()) {
			if (type.equals(type2) || allOtherTypes.contains(type) || type.indexOf(SUDO) > 0) {
				continue;
			}
			if (isRecombined(type, type1, type2, discrepancyPositions, mainMatches.get(type))
					|| isRecombinedFromOtherTypes(type, type1, type2, allOtherTypes, discrepancyPositions,
							mainMatches.get(type))) {
				log.append("," + type + "(T)");
			} else {
				log.append("," + type + "(F)");
				isAllValidated = false;
			}
		}
		sampleExonResult.setType1(type1);
		sampleExonResult.setType2(type2);
		return isAllValidated;
	}

	/**
	 * Both threshold tests must match those in getFurtherestDistanceType. With topPopulation 100,
	 * a type with 41 pairs qualifies, and so does one with 30 pairs that has no question
	 * positions. Only round 0 may return a type that outsupports the top, or fall back to the
	 * first key. Later rounds return null when nothing qualifies, which ends the retry loop in
	 * identifyTrueTypesOtherGeneExist.
	 */
	private static String getNextType(Map<String, Map<Integer, String>> discrepancyPositions,
			Map<String, MatchStatistics> mainMatches, int topPopulation, List<String> excludingTypes,
			List<String> allOtherTypes, int roundNum) {
		// in the first round a type with more support than the top type wins outright
		if (roundNum == 0) {
			for (String type : discrepancyPositions.keySet()) {
				if (excludingTypes.contains(type) || allOtherTypes.contains(type)) {
					continue;
				}
				if (mainMatches.get(type).getNumPairsSupport() > topPopulation) {
					return type;
				}
			}
		}
		for (String type : discrepancyPositions.keySet()) {
			if (excludingTypes.contains(type) || allOtherTypes.contains(type)) {
				continue;
			}
			if (mainMatches.get(type).getNumPairsSupport() > topPopulation * 0.4f
					|| (mainMatches.get(type).getNumPairsSupport() > topPopulation * 0.25f
							&& mainMatches.get(type).getQuestionPos().size() == 0)) {
				return type;
			}
		}
		// first round falls back to the first candidate
		if (roundNum == 0) {
			for (String type1 : discrepancyPositions.keySet()) {
				return type1;
			}
		}
		return null;
	}

	/**
	 * With no other-gene types, nothing can be explained, so false is returned. When type2 is
	 * null, only type1 pairings are tried.
	 */
	private static boolean isRecombinedFromOtherTypes(String type, String type1, String type2,
			List<String> allOtherTypes, Map<String, Map<Integer, String>> discrepancyPositions,
			MatchStatistics matchStatistics) {
		if (allOtherTypes.size() == 0) {
			return false;
		}
		for (String otherType : allOtherTypes) {
			if (isRecombined(type, type1, otherType, discrepancyPositions, matchStatistics)
					|| (type2 != null && isRecombined(type, type2, otherType, discrepancyPositions, matchStatistics))) {
				System.out.println("find recombine " + type + " from " + otherType);
				return true;
			}
		}
		return false;
	}

	/**
	 * A position of the type is accepted when it is a question position, is weakly covered, or
	 * carries the same base as type2 or type1 at that position. Because && binds tighter than ||,
	 * the type1 test reduces to "type1 has an entry here and it matches". When type1 is the
	 * reference the discrepancies were built against, it has no map entry, so only weakness or
	 * type2 can explain a position. The charAt call needs a coverage string at least as long as
	 * every discrepancy position, and type2 must have an entry in the map.
	 */
	private static boolean isRecombined(String type, String type1, String type2,
			Map<String, Map<Integer, String>> discrepancyPositions, MatchStatistics matchStatistics) {
		Map<Integer, String> discrepencies = discrepancyPositions.get(type);
		Map<Integer, String> discrepencies1 = discrepancyPositions.get(type1);
		Map<Integer, String> discrepencies2 = discrepancyPositions.get(type2);
		for (Integer pos : discrepencies.keySet()) {
			if (!isQuestionPos(pos, matchStatistics.getQuestionPos())) {
				if (isWeakPosition(String.valueOf(matchStatistics.getCoverageString().charAt(pos)))
						|| (discrepencies2.containsKey(pos) && discrepencies.get(pos).equals(discrepencies2.get(pos)))
						|| ((discrepencies1 == null
								|| (discrepencies1.containsKey(pos) && discrepencies.get(pos).equals(discrepencies1.get(pos)))))
						&& discrepencies1 != null) {
					// position is weak or explained by one of the two types
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A position is weak when its coverage symbol is a space, a '.', or a digit below 2. Any other
	 * non-digit symbol makes Integer.valueOf throw NumberFormatException.
	 */
	private static boolean isWeakPosition(String coverage) {
		if (coverage.equals(" ") || coverage.equals(".") || Integer.valueOf(coverage) < 2) {
			return true;
		}
		return false;
	}

	private static boolean isQuestionPos(Integer pos, List<Integer> questionPos) {
		return questionPos.contains(pos);
	}

	/**
	 * A type with at least the top support is returned at once. Otherwise the qualifying type with
	 * the most discrepancies from type1 wins, so the result is the most distant plausible second
	 * allele. With no qualifier, the first key is used. An empty map gives null.
	 */
	private static String getFurtherestDistanceType(Map<String, Map<Integer, String>> discrepancyPositions,
			Map<String, MatchStatistics> mainMatches, int topPopulation) {
		String hypType = null;
		int maxCount = 0;
		for (String type : discrepancyPositions.keySet()) {
			if (mainMatches.get(type).getNumPairsSupport() >= topPopulation) {
				return type;
			}
			if (mainMatches.get(type).getNumPairsSupport() > topPopulation * 0.4f
					|| (mainMatches.get(type).getNumPairsSupport() > topPopulation * 0.25f
							&& mainMatches.get(type).getQuestionPos().size() == 0)) {
				if (discrepancyPositions.get(type).size() > maxCount) {
					hypType = type;
					maxCount = discrepancyPositions.get(type).size();
				}
			}
		}
		if (hypType == null) {
			for (String type : discrepancyPositions.keySet()) {
				if (hypType != null) {
					break;
				}
				return type;
			}
		}
		return hypType;
	}

	/**
	 * Lists the positions where the query alignment differs from the target, storing the query's
	 * base. Only the shorter common length is compared. For example, query "ACGT" against target
	 * "AGGTA" gives {1:"C"}; the extra trailing "A" is ignored.
	 */
	private static Map<Integer, String> getDiscrepancies(String query, String target,
			Map<String, MatchStatistics> mainMatches) {
		Map<Integer, String> positions = new LinkedHashMap<Integer, String>();
		String querySeq = mainMatches.get(query).getAlignmentString();
		String targetSeq = mainMatches.get(target).getAlignmentString();
		for (int i = 0; i < Math.min(targetSeq.length(), querySeq.length()); i++) {
			if (querySeq.charAt(i) != targetSeq.charAt(i)) {
				positions.put(i, String.valueOf(querySeq.charAt(i)));
			}
		}
		return positions;
	}
}
