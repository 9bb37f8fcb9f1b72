package fileOperation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SummarizeTypingResult2 {

	static String DPB1 = "DPB1";
	static String DQA1 = "DQA1";
	static String DQB1 = "DQB1";
	
	static String HLAA = "A";
	static String HLAB = "B";
	static String HLAC = "C";
	
	static String DRB1345 = "DRB1345";
	static int FIRM_HOMO_READS = 50;
	static String HOMOZYGOUS = "homozygous";
	static String NO_PERFECT_RESULT = "No PERFECT MATCH";

	private static boolean passCoverageCheck(Map<String, MatchStatistics> mainMatches,
			String type1, String type2) {
		String seq1 = mainMatches.get(type1).getAlignmentString();
		String seq2 = mainMatches.get(type2).getAlignmentString();
		// Strings of different length cannot be compared position by position, so the pair is
		// passed without looking further.
		if(seq1.length() != seq2.length()){
			return true;
		}
		for(int i=0;i<seq1.length();i++){
			// Integer.valueOf(char) widens to the char's code point, not a parsed digit, so ">= 2"
			// compares the raw character code of the coverage string at this position.
			if(seq1.charAt(i) != seq2.charAt(i) && Integer.valueOf(mainMatches.get(type2).getCoverageString().charAt(i)) >=2){
				return true;
			}
		}
		return false;
	}

	private static String get2ndProductByExonDiff(Map<String, MatchStatistics> newMatches,
			int maxa, int maxb, MatchStatistics matchStatistics1) {
		int max1 = 0, max2 = 0;
		for(String type: newMatches.keySet()){
			MatchStatistics matchStatistics = newMatches.get(type);
			if(matchStatistics.getNumPairsSupportExonA() > max1 && matchStatistics.getNumPairsSupportExonA() != maxa){
				max1 = matchStatistics.getNumPairsSupportExonA();
			}
			if(matchStatistics.getNumPairsSupportExonB() > max2 && matchStatistics.getNumPairsSupportExonB() != maxb){
				max2 = matchStatistics.getNumPairsSupportExonB();
			}
		}
		int setA = matchStatistics1.getNumPairsSupportExonA();
		int setB = matchStatistics1.getNumPairsSupportExonB();
		// With no second-best count on either exon, the first key in iteration order is returned
		// without comparing anything.
		if(max1 == 0 || max2 == 0){
			for(String type: newMatches.keySet()){
				return type;
			}
		}
		else{
			for(String type: newMatches.keySet()){
				int newA = newMatches.get(type).getNumPairsSupportExonA();
				int newB = newMatches.get(type).getNumPairsSupportExonB();
				// Types sharing either exon count with the reference statistics are skipped so the
				// answer differs from it on both exons.
				if(newA == setA || newB == setB){
					continue;
				}
				if((newA == max1 || newA == maxa) && (newB == max2 || newB == maxb)){
					System.out.println("find="+type+" max1="+max1+" max2="+max2+" maxa="+maxa+" maxb="+maxb);
					return type;
				}
			}
		}
		return null;
	}

	private static void checkTighTypes(List<String> tighType,
			Map<String, MatchStatistics> mainMatches, int maxBridgeCount,
			String bestType) {
		for(String type: mainMatches.keySet()){
			if(mainMatches.get(type).getBridgeCount() == maxBridgeCount){
				if(passPopulationCheck(mainMatches, type, bestType)){
					tighType.add(type);
				}
			}
		}
	}

	private static boolean passPopulationCheck(
			Map<String, MatchStatistics> mainMatches, String type, String bestType) {
		if(type.equals(bestType)){
			return true;
		}
		int aCount = mainMatches.get(type).getNumPairsSupportExonA();
		int bCount = mainMatches.get(type).getNumPairsSupportExonB();
		int bestACount = mainMatches.get(bestType).getNumPairsSupportExonA();
		int bestBCount = mainMatches.get(bestType).getNumPairsSupportExonB();
		// A competitor must exceed 75% of the best type on both exons, e.g. best counts 40 and 20
		// need more than 30 and more than 15.
		if(aCount > bestACount * 0.75f && bCount > bestBCount * 0.75f ){
			return true;
		}
		return false;
	}

	private static String format(List<String> tighTypes) {
		// Stays null for an empty list; otherwise types are joined with "/" in list order.
		String out = null;
		for(String type: tighTypes){
			if(out == null){
				out = type;
			}
			else{
				out += "/" + type;
			}
		}
		return out;
	}

	private static String getBestMatches(Map<String, MatchStatistics> mainMatches, int maxBridgeCount) {
		List<String> bestBridgeTypes = new ArrayList<String>();
	
		for(String type: mainMatches.keySet()){
			// With fewer than 5 bridges at the maximum, the first key in iteration order is
			// returned and no ranking is done; an empty map reaches the null return below.
			if(maxBridgeCount < 5){
				return type;
			}
			// Types within one bridge of the maximum are kept alongside those at it, e.g. max 7
			// keeps counts of 7 and 6 but not 5.
			if(mainMatches.get(type).getBridgeCount() == maxBridgeCount || (maxBridgeCount - mainMatches.get(type).getBridgeCount() < 2)){
					bestBridgeTypes.add(type);
			}
		}
		if(bestBridgeTypes.size() == 0){
			return null;
		}
		if(bestBridgeTypes.size()==1){
			return bestBridgeTypes.get(0);
		}
		else{
			List<String> bestTypes = new ArrayList<String>();
			// The reference minimum comes from the first candidate only, so later candidates are
			// kept only when their weaker exon count equals that first one, not the largest.
			int maxMin = Math.min(mainMatches.get(bestBridgeTypes.get(0)).getNumPairsSupportExonA(),
					mainMatches.get(bestBridgeTypes.get(0)).getNumPairsSupportExonB());
			for(String type: bestBridgeTypes){
				int min = Math.min(mainMatches.get(type).getNumPairsSupportExonA(),
						mainMatches.get(type).getNumPairsSupportExonB());
				if(min == maxMin){
					bestTypes.add(type);
				}
			}
			if(bestTypes.size()==1){
				return bestTypes.get(0);
			}
			else{
				return rankByTotal(bestTypes, mainMatches);
			}
		}
	}

	private static String rankByTotal(List<String> bestTypes,
			Map<String, MatchStatistics> mainMatches) {
		int max = 0;
		String btype = null;
		for(String type: bestTypes){
			int total = mainMatches.get(type).getNumPairsSupportExonA() + mainMatches.get(type).getNumPairsSupportExonB();
			// A total of 0 on the first type leaves max at 0, so the next type replaces it
			// regardless of its total; among positive totals, ties keep the earlier type.
			if(max == 0){
				btype = type;
				max = total;
			}
			else if(total> max){
				max = total;
				btype = type;
			}
		}
		return btype;
	}

	private static void separateMatches(Map<String, MatchStatistics> mainMatchesA,
			Map<String, MatchStatistics> mainMatchesB,
			Map<String, MatchStatistics> mainMatches) {
		int minDeterminateCountA = 0;
		int minDeterminateCountB = 0;
		
		for(String type: mainMatches.keySet()){
			// The first two entries seed groups A and B by their weaker-exon count; a later type
			// joins a group only when its count equals that group's seed and is dropped otherwise.
			// A seed count of 0 lets the next entry reseed that slot.
			if(minDeterminateCountA == 0){
				minDeterminateCountA = extractDeterminateCount(mainMatches.get(type));
				mainMatchesA.put(type, mainMatches.get(type));
			}
			else if(minDeterminateCountB == 0){
				minDeterminateCountB = extractDeterminateCount(mainMatches.get(type));
				mainMatchesB.put(type, mainMatches.get(type));
			}
			else{
				if(minDeterminateCountA == extractDeterminateCount(mainMatches.get(type))){
					mainMatchesA.put(type, mainMatches.get(type));
				}
				else if(minDeterminateCountB == extractDeterminateCount(mainMatches.get(type))){
					mainMatchesB.put(type, mainMatches.get(type));
				}
			}
		}
	}

	private static int extractDeterminateCount(MatchStatistics matchStatistics) {
		return Math.min(matchStatistics.getNumPairsSupportExonA(), matchStatistics.getNumPairsSupportExonB());
	}

	private static Map<String, MatchStatistics> filterMatchBasedOnResult(
			Map<String, String> sequences, Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult) {
		if(sampleExonResult.getType1() == null || sampleExonResult.getType2() == null
				|| sampleExonResult.getType1().equals(sampleExonResult.getType2())){
			return matches;
		}
		Map<String, MatchStatistics> goodMatches = new LinkedHashMap<String, MatchStatistics>();
		// The first 270 characters are taken as exon A and the rest as exon B; a sequence shorter
		// than 270 throws, and a missing type in the map throws on the null.
		String exonA1 = sequences.get(sampleExonResult.getType1()).substring(0, 270);
		String exonA2 = sequences.get(sampleExonResult.getType2()).substring(0, 270);
		String exonB1 = sequences.get(sampleExonResult.getType1()).substring(270);
		String exonB2 = sequences.get(sampleExonResult.getType2()).substring(270);
		// When the two called types share either exon, the input is returned unfiltered because
		// the exon split cannot tell them apart.
		if(exonA1.equals(exonA2) || exonB1.equals(exonB2)){
			return matches;
		}else{
			int minA = Math.min(matches.get(sampleExonResult.getType1()).getNumPairsSupportExonA(),
					matches.get(sampleExonResult.getType2()).getNumPairsSupportExonA());
			int minB = Math.min(matches.get(sampleExonResult.getType1()).getNumPairsSupportExonB(),
					matches.get(sampleExonResult.getType2()).getNumPairsSupportExonB());
			for(String type: matches.keySet()){
				MatchStatistics matchStatistics = matches.get(type);
				if(type.equals(sampleExonResult.getType1())
						|| type.equals(sampleExonResult.getType2())
						){
					goodMatches.put(type, matchStatistics);
				}
				else if(matchStatistics.getNumPairsSupportExonA() * 6 > minA && matchStatistics.getNumPairsSupportExonB() * 6 > minB){
					goodMatches.put(type, matchStatistics);
				}
			}
			return goodMatches;
		}
	}

	private static Map<String, MatchStatistics> filterMatches(
			Map<String, MatchStatistics> inputMatches) {
		int max1 = 0;
		int max2 = 0;
		for(MatchStatistics matchStatistics: inputMatches.values()){
			if(matchStatistics.getNumPairsSupportExonA() > max1){
				max1 = matchStatistics.getNumPairsSupportExonA();
			}
			if(matchStatistics.getNumPairsSupportExonB() > max2){
				max2 = matchStatistics.getNumPairsSupportExonB();
			}
		}
		// Equal means the only mix of the 3 + 2.25 = 5.25 factor; a type survives when each exon
		// count times 5.25 beats that exon's maximum, e.g. max1 = 100 keeps an A count of 20 (105)
		// but drops 19 (99.75).
		Map<String, MatchStatistics> mainMatches = new LinkedHashMap<String, MatchStatistics>();
		int I = 3;
		mainMatches = getMatches(inputMatches, I, max1, max2);
		if(mainMatches.size()==0){	
			/**
			* try again, but the two exons can be from different types
			*/
			mainMatches = getBestMatches(inputMatches, max1, max2);
		}

		return mainMatches;
	}

	private static Map<String, MatchStatistics> getBestMatches(
			Map<String, MatchStatistics> inputMatches, int max1, int max2) {
		Map<String, MatchStatistics> matches = new LinkedHashMap<String, MatchStatistics>();
		boolean foundA = false, foundB = false;
		for(String type : inputMatches.keySet()){
			if(inputMatches.get(type).getNumPairsSupportExonA() == max1){
				// Only the first type reaching each maximum is taken, so the result holds one or
				// two entries, one when a single type leads both exons.
				if(!foundA){
					foundA = true;
					matches.put(type, inputMatches.get(type));
				}
			}
			if(inputMatches.get(type).getNumPairsSupportExonB() == max2){
				if(!foundB){
					foundB = true;
					matches.put(type, inputMatches.get(type));
				}
			}
		}
		
		return matches;
	}

	private static Map<String, MatchStatistics> getMatches(
			Map<String, MatchStatistics> inputMatches, int i, int max1, int max2) {
		Map<String, MatchStatistics> matches = new LinkedHashMap<String, MatchStatistics>();
		for(String type : inputMatches.keySet()){
			// The product is a double, so the test is a strict real-number comparison; an exon
			// count of 0 never passes unless that exon's maximum is also 0 and the factor still
			// must exceed it, so a zero-max exon rejects every type.
			if(inputMatches.get(type).getNumPairsSupportExonA() * (i+2.25) > max1){
				if(inputMatches.get(type).getNumPairsSupportExonB() * (i+2.25) > max2){
					matches.put(type, inputMatches.get(type));
				}
			}
		}
		return matches;
	}

	private static boolean findMultiGroup(Map<String, MatchStatistics> mainMatches) {
		String group = null;
		for(String type: mainMatches.keySet()){
			if(group == null){
				group = extractMainTypeString(type);
			}
			else{
				if(!group.equals(extractMainTypeString(type))){
					System.out.println(">>>>>>>>find "+group+" "+extractMainTypeString(type));
					return true;
				}
			}
		}
		return false;
	}

	private static String extractMainTypeString(String type) {
		// Expects at least one "*" in the name; the text between the first "*" and the following
		// ":" is the group, and a name without "*" throws.
		return type.split("\\*")[1].split(":")[0];
	}

	/**
	 * mainMatchesTop is not read; only mainMatches sets the maximum, which is 0 for an empty map.
	 */
	private static int getMaxBridgeCount(
			Map<String, MatchStatistics> mainMatchesTop, Map<String, MatchStatistics> mainMatches) {
		
		int max = 0;
		for(String type: mainMatches.keySet()){
			MatchStatistics matchStatistics = mainMatches.get(type);
			if(matchStatistics.getBridgeCount() > max){
				max = matchStatistics.getBridgeCount();
			}
		}
		return max;
	}

	private static void workForSingleExon(LocusExon locusExon,
			Map<String, String> sequences, Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches,
			Map<String, MatchStatistics> perfectMatches) {

		// No main match leads to a fallback built from perfect matches, and the result is then
		// logged as not a perfect match.
		if(mainMatches.size() == 0){
			getTopPerfectData(locusExon, matches, sampleExonResult);
		}
		else if(mainMatches.size() ==1){//homo
			generateHomoResult(mainMatches, sampleExonResult);
			boolean isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false);
			boolean isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false);
			boolean isOtherAlleleExist = checkOtherAlleleExist(matches, sampleExonResult, sequences, locusExon, sampleExonResult.getType1(), true);
			if(isEnoughPopulation && !isContainQuestionPos	&& !isOtherAlleleExist ){
				addToLog(sampleExonResult, HOMOZYGOUS);
				sampleExonResult.setFirm(true);
			}
		}
		else if(mainMatches.size()==2){
			// For minor DQB1 or DQA1 exons a second type explained by recombination is tested
			// first, ahead of the distance checks.
			if(((locusExon.getLocus().equals(DQB1) && !locusExon.isMajor()) || (locusExon.getLocus().equals(DQA1) && !locusExon.isMajor())) && secondTypeFromRecombination(mainMatches,sampleExonResult,sequences,locusExon,perfectMatches)){//DQB1/DQA1 minor exon: recombination check
				
				boolean isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false);
				boolean isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false);
				boolean isOtherAlleleExist = checkOtherAlleleExist(matches, sampleExonResult, sequences, locusExon, sampleExonResult.getType1(), false);
				if(isEnoughPopulation && !isContainQuestionPos
						&& !isOtherAlleleExist){
					sampleExonResult.setFirm(true);
				}
				else{
					sampleExonResult.setFirm(false);
				}
			}
			else if(veryBigDistance(mainMatches)){//homo but a sequence drop off
				generateHomoResult(mainMatches, sampleExonResult);
				boolean isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false);
				boolean isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false);
				if(isEnoughPopulation && !isContainQuestionPos){
					sampleExonResult.setFirm(true);
				}
				else{
					sampleExonResult.setFirm(false);
				}
			}
			else if (bigDistance(mainMatches) && secondTypeFromRecombination(mainMatches,sampleExonResult,sequences,locusExon,perfectMatches)){//call homo but a sequence drop off
				boolean isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false);
				boolean isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false);
				boolean isOtherAlleleExist = checkOtherAlleleExist(matches, sampleExonResult, sequences, locusExon, sampleExonResult.getType1(), false);
				sampleExonResult.setType1(sampleExonResult.getType1());
				sampleExonResult.setType2(sampleExonResult.getType1());
				if(isEnoughPopulation && !isContainQuestionPos	&& !isOtherAlleleExist ){
					sampleExonResult.setFirm(true);
				}
				else{
					sampleExonResult.setFirm(false);
				}
			}
			else{//most cases, two variant, two alleles
				// Both types are cleared before the heterozygous call so nothing left from an
				// earlier result leaks into the comparison below.
				sampleExonResult.setType1(null);
				sampleExonResult.setType2(null);
				generateHeterResult(mainMatches, sampleExonResult);
			    // The call starts firm and any single failed support, question-position, distance,
			    // exon-difference or drop-off check turns it off.
			    sampleExonResult.setFirm(true);
			    if((!checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false)
					    || !checkFirmPopulation(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult, false)
					    || checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false)
					    || checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult, false)
					    || !passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult)
					    || !TypesWithMajorDifference(sampleExonResult.getType1(), sampleExonResult.getType2(), sequences, sampleExonResult, locusExon, mainMatches)
					    || checkDropOff(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult)
					    || checkDropOff(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult)
					    )
			    ){
			    	sampleExonResult.setFirm(false);
			    }
			}
		}else if(mainMatches.size() > 2){
			// These loci and minor exons go through a path that allows other genes among the
			// matches; the rest use identifyTrueTypes.
			if(locusExon.getLocus().equals(DRB1345) || (locusExon.getLocus().equals(DPB1) && !locusExon.isMajor()) 
					|| (locusExon.getLocus().equals(DQB1) && !locusExon.isMajor())
					|| (locusExon.getLocus().equals(DQA1) && !locusExon.isMajor())
					|| (locusExon.getLocus().equals(HLAA) && !locusExon.isMajor())
					|| (locusExon.getLocus().equals(HLAB) && !locusExon.isMajor())
					|| (locusExon.getLocus().equals(HLAC) && !locusExon.isMajor())
					){
				identifyTrueTypesOtherGeneExist(mainMatches, sampleExonResult, sequences, locusExon, perfectMatches);
			}
			else{
				identifyTrueTypes(mainMatches, sampleExonResult, sequences, locusExon, perfectMatches);
			}
			if(!checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false)
				|| !checkFirmPopulation(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult, false)
				|| checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false)
				|| checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult, false)
				|| !passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult)
		    )
		    {
				sampleExonResult.setFirm(false);
			}
		}
		// A homozygous call of any branch gets a final drop-off check, which can only turn firm
		// off.
		if(sampleExonResult.getType1()!=null && sampleExonResult.getType1().equals(sampleExonResult.getType2())){
			checkPossibleAlleleDropoff(sampleExonResult.getType1(), matches.get(sampleExonResult.getType1()), sampleExonResult);
		}
		
	}

	private static boolean veryBigDistance(Map<String, MatchStatistics> mainMatches) {
		int count1 = 0, count2 =0;
		for(String type: mainMatches.keySet()){
			// Only the first two entries with nonzero support are read, in iteration order, so the
			// first entry is treated as the stronger one. The test needs the second under 50 pairs
			// and below an eighth of the first, e.g. 40 against 330.
			if(count1 == 0){
				count1 = mainMatches.get(type).getNumPairsSupport();
			}
			else if(count2 == 0){
				count2 = mainMatches.get(type).getNumPairsSupport();
			}			
		}
		if(count2 < 50 && count2 * 8 < count1){
			return true;
		}
		return false;
	}
	private static boolean bigDistance(Map<String, MatchStatistics> mainMatches) {
		int count1 = 0, count2 =0;
		for(String type: mainMatches.keySet()){
			if(count1 == 0){
				count1 = mainMatches.get(type).getNumPairsSupport();
			}
			else if(count2 == 0){
				count2 = mainMatches.get(type).getNumPairsSupport();
			}			
		}
		// Looser than veryBigDistance: the second needs only fall below a sixth of the first, e.g.
		// 40 against 250.
		if(count2 < 50 && count2 * 6 < count1){
			return true;
		}
		return false;
	}

	private static void checkPossibleAlleleDropoff(String type1,
			MatchStatistics matchStatistics, LocusExonResult sampleExonResult) {
		
		// When one exon has no reads at all, only the total support is held to FIRM_HOMO_READS;
		// otherwise each exon must reach it on its own.
		if(matchStatistics.getNumPairsSupportExonA() == 0 || matchStatistics.getNumPairsSupportExonB() == 0){
			if(matchStatistics.getNumPairsSupport()<FIRM_HOMO_READS ){
				addToLog(sampleExonResult, " Watch for allele drop off");
				sampleExonResult.setFirm(false);
			}
		}
		else if(matchStatistics.getNumPairsSupportExonA() < FIRM_HOMO_READS || matchStatistics.getNumPairsSupportExonB()<FIRM_HOMO_READS){
			addToLog(sampleExonResult, " Watch for allele drop off");
			sampleExonResult.setFirm(false);
		}
	}

	private static void getTopPerfectData(LocusExon locusExon,
			Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult) {
		Map<String, MatchStatistics> perfectMatches = filterForGoodMatches(matches, locusExon, false);
		Map<String, MatchStatistics> mainMatches = seperateOtherTypes(locusExon, sampleExonResult, perfectMatches);
		if(mainMatches.size()==1){
			generateHomoResult(mainMatches, sampleExonResult);
		}
		else if(mainMatches.size() == 2){
			generateHeterResult(mainMatches, sampleExonResult);
		}
		addToLog(sampleExonResult, NO_PERFECT_RESULT);
	}


}
