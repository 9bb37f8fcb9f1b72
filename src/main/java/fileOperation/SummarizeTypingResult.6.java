package fileOperation;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SummarizeTypingResult {
	static String DPB1 = "DPB1";
	static String DQA1 = "DQA1";
	static String DQB1 = "DQB1";
	static String HLAA = "A";
	static String HLAB = "B";
	static String HLAC = "C";
	static String DRB1345 = "DRB1345";
	static String HOMOZYGOUS = "homozygous";
	static String NO_PERFECT_RESULT = "No PERFECT MATCH";
	/**
	 * Picks type1 from the first main group and type2 from any other group, ranking each by bridge
	 * count and then by exon support.
	 */
	private static void identifyTrueTypesCombineExon(Map<String, MatchStatistics> inputMatches, LocusExonResult sampleExonResult, Map<String, String> sequences,LocusExon locusExon){
		String type1=null;
		String type2 = null;
		Map<String, MatchStatistics> mainMatches = filterMatches(inputMatches);
		//now separate out two types
		Map<String, MatchStatistics> mainMatchesA = new LinkedHashMap<String, MatchStatistics>();
		Map<String, MatchStatistics> mainMatchesB = new LinkedHashMap<String, MatchStatistics>();
		separateMatches(mainMatchesA, mainMatchesB, mainMatches);
		int maxBridgeCount1 = getMaxBridgeCount(mainMatchesA);
		int maxBridgeCount2 = 0;
		type1 = getBestMatches(mainMatchesA, maxBridgeCount1);
		System.out.println("set type1="+type1+" "+maxBridgeCount1);
		if (mainMatchesB.size() >0 ){
			maxBridgeCount2 = getMaxBridgeCount(mainMatchesB);
			type2 = getBestMatches(mainMatchesB, maxBridgeCount2);
			System.out.println("set type2="+type2+" "+maxBridgeCount2);
		}
		// When no second group was found, the sample is treated as homozygous and type1 is used
		// for both alleles.
		if (type2 == null){
			//homo
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type1);
			addToLog(sampleExonResult,"Homo");
			return;
		}
		//heter
		if (maxBridgeCount1 < 5){
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type2 == null? type1:type2);
			addToLog(sampleExonResult,"Ambiguity, no clear resolving/bridge info");
			return;
		}
		//max bridge count, mainly resolve 
		List<String> tighType1 = new ArrayList<String>();
		List<String> tighType2 = new ArrayList<String>();
		checkTighTypes(tighType1,mainMatchesA,maxBridgeCount1,type1);
		checkTighTypes(tighType2,mainMatchesB,maxBridgeCount2,type2);
		// Ambiguity is logged only when both alleles have more than one tied candidate. The result
		// types are set either way.
		if (tighType1.size() >1 && tighType2.size() >1) {
			addToLog(sampleExonResult,"Ambiguity, bridge reads count same "+format(tighType1)+" and "+format(tighType2));
		}
		sampleExonResult.setType1(type1);
		sampleExonResult.setType2(type2 == null? type1:type2);
	}
	/**
	 * Collects types tied at the max bridge count that also pass the population check against the
	 * best type. bestType must be a key of mainMatches, or the lookup fails.
	 */
	private static void checkTighTypes(List<String> tighType, Map<String, MatchStatistics> mainMatches, int maxBridgeCount, String bestType) {
		for (String type: mainMatches.keySet()){
			if (mainMatches.get(type).getBridgeCount() == maxBridgeCount) {
				if (passPopulationCheck(mainMatches,type,bestType)) tighType.add(type);
			}
		}

	}
	private static boolean passPopulationCheck(Map<String, MatchStatistics> mainMatches, String type, String bestType) {
		if (type.equals(bestType)) return true;
		int aCount = mainMatches.get(type).getNumPairsSupportExonA();
		int bCount = mainMatches.get(type).getNumPairsSupportExonB();
		int bestACount = mainMatches.get(bestType).getNumPairsSupportExonA();
		int bestBCount = mainMatches.get(bestType).getNumPairsSupportExonB();
		// A type other than the best one passes only if both exon counts exceed 75% of the best
		// type's counts. For example, with best counts 20/12, counts must be above 15 and above 9.
		if (aCount > bestACount*0.75f && bCount > bestBCount*0.75f ) return true;
		return false;
	}
	private static String format(List<String> tighTypes) {
		// Returns null for an empty list; otherwise it joins the types with "/".
		String out = null;
		for (String type: tighTypes){
			if (out == null) {
				out = type;
				continue;
			}
			out = out+"/"+type;
		}
		return out;
	}
	private static String getBestMatches(Map<String, MatchStatistics> mainMatches, int maxBridgeCount) {
		List<String> bestBridgeTypes = new ArrayList<String>();
		for (String type: mainMatches.keySet()){
			// When the max bridge count is below 5, bridge reads are not trusted and the first
			// type in iteration order is returned. With an empty map, this method returns null
			// instead.
			if (maxBridgeCount < 5){
				return type;
			}
			else if (mainMatches.get(type).getBridgeCount() ==maxBridgeCount || 
			maxBridgeCount - mainMatches.get(type).getBridgeCount() <2) {
				bestBridgeTypes.add(type);
			}
		}
		if (bestBridgeTypes.size() == 0) return null;
		if (bestBridgeTypes.size() == 1) return bestBridgeTypes.get(0);
		//now decide by population support
		List<String> bestTypes = new ArrayList<String>();
		// The reference value comes from the first candidate only, not from the true maximum of
		// min(ExonA, ExonB). Candidates are kept only if they tie with that first value.
		int maxMin = Math.min(mainMatches.get(bestBridgeTypes.get(0)).getNumPairsSupportExonA(), mainMatches.get(bestBridgeTypes.get(0)).getNumPairsSupportExonB());
		for (String type: bestBridgeTypes){
			int support = Math.min(mainMatches.get(type).getNumPairsSupportExonA(), mainMatches.get(type).getNumPairsSupportExonB());
			if (support==maxMin) {
				bestTypes.add(type);
			}
		}
		if (bestTypes.size() == 1) return bestTypes.get(0);
		return rankByTotal(bestTypes,mainMatches);
	}
	/**
	 * Returns the type with the highest ExonA+ExonB total, and the first one wins on a tie. A
	 * total of 0 does not count as a set max, so a later nonzero total replaces it.
	 */
	private static String rankByTotal(List<String> bestTypes, Map<String, MatchStatistics> mainMatches) {
		int max =0;
		String btype = null;
		for (String type: bestTypes) {
			int total = mainMatches.get(type).getNumPairsSupportExonA() +mainMatches.get(type).getNumPairsSupportExonB();
			if (max ==0) {
				btype = type;
				max = total;
			}
			else {
				if (total > max) {
					max = total;
					btype = type;
				}
			}
		}
		return btype;
	}
	private static void separateMatches(Map<String, MatchStatistics> mainMatchesA,Map<String, MatchStatistics> mainMatchesB, Map<String, MatchStatistics> mainMatches){
		String group = null;
		// The first key decides group A, so the result depends on the map's iteration order. Every
		// later key from a different group lands in B, even when those keys come from several
		// different groups.
		for (String type: mainMatches.keySet()){
			if (group == null) {
				group = extractMainTypeString(type);
				mainMatchesA.put(type, mainMatches.get(type));
				continue;
			}
			if (!group.equals(extractMainTypeString(type))){
				mainMatchesB.put(type, mainMatches.get(type));
			}
			else {
				mainMatchesA.put(type, mainMatches.get(type));
			}
		}
	}
	private static Map<String, MatchStatistics> filterMatches(
			Map<String, MatchStatistics> inputMatches) {
		//It is easy to find top 1 or top1 and top 2, but handling top 3 and top 4 (2 sets, for two types. also possible top 3, from 2 exon, and 2 types come from the rest of the top 3 
		int max1 = 0;
		int max2=0;
		for (MatchStatistics matchStatistics: inputMatches.values()){
			if (matchStatistics.getNumPairsSupportExonA()>max1){
				max1 = matchStatistics.getNumPairsSupportExonA();
			}
			if (matchStatistics.getNumPairsSupportExonB()>max2){
				max2 = matchStatistics.getNumPairsSupportExonB();
			}
		}
		Map<String, MatchStatistics> mainMatches = new LinkedHashMap<String, MatchStatistics>();
		int i=0;
		// Widens the cutoff step by step, up to i=7, until the kept types span two main groups. If
		// no step finds two groups, the narrowest set (i=0) is used again.
		for (i=0; i<8; i++){
			mainMatches = getMatches(inputMatches,i,max1,max2);
			if (findMultiGroup(mainMatches)) break;
		}
		if (!findMultiGroup(mainMatches)){
			mainMatches = getMatches(inputMatches,0,max1,max2);
		}
		// An empty result can happen, for example when every count is zero and the strict ">" test
		// drops everything. In that case one type at the top of ExonA and one at the top of ExonB
		// are taken instead, and they may be the same type.
		if (mainMatches.size() ==0) mainMatches = getBestMatches(inputMatches,max1,max2);
		return  mainMatches;
	}
	private static Map<String, MatchStatistics> getBestMatches(
			Map<String, MatchStatistics> inputMatches, int max1, int max2) {
		Map<String, MatchStatistics> matches = new LinkedHashMap<String, MatchStatistics>();
		boolean foundA = false;
		boolean foundB = false;
		for (String type: inputMatches.keySet()){
			if (inputMatches.get(type).getNumPairsSupportExonA()==max1) {
				if (!foundA){
					foundA = true;
					matches.put(type, inputMatches.get(type));
				}
			}
			if (inputMatches.get(type).getNumPairsSupportExonB()==max2){
				if (!foundB) {
					foundB = true;
					matches.put(type, inputMatches.get(type));
				}
			}
		}
		return matches;
	}
	private static Map<String, MatchStatistics> getMatches(Map<String, MatchStatistics> inputMatches, int i, int max1, int max2) {
		Map<String, MatchStatistics> matches = new LinkedHashMap<String, MatchStatistics>();
		for (String type: inputMatches.keySet()){
			// Widening factor is i+2.25, so the cutoff loosens as i grows. Example with max1=40:
			// i=0 keeps types whose ExonA count exceeds 40/2.25≈17.8, and i=7 keeps counts above
			// 40/9.25≈4.3. Both exon counts must clear their cutoffs.
			if (inputMatches.get(type).getNumPairsSupportExonA()*(i+2.25)>max1 &&
					inputMatches.get(type).getNumPairsSupportExonB()*(i+2.25)>max2){
				matches.put(type, inputMatches.get(type));
			}
		}
		return matches;
	}
	private static boolean findMultiGroup(Map<String, MatchStatistics> mainMatches){
		String group = null;
		for (String type: mainMatches.keySet()) {
			if (group == null) {
				group = extractMainTypeString(type);
				continue;
			}
			if (!group.equals(extractMainTypeString(type))){
				System.out.println(">>>>>>>>find "+group+" "+extractMainTypeString(type));
				return true;
			}
		}
		return false;
	}
	private static String extractMainTypeString(String type) {
		// Expects names like "X*NN:..." and returns the field between '*' and the first ':'. A
		// name without '*' throws ArrayIndexOutOfBoundsException.
		return type.split("\\*")[1].split(":")[0];
	}
	private static int getMaxBridgeCount(Map<String, MatchStatistics> mainMatches){
		int max =0;
		for (String type: mainMatches.keySet()){
			MatchStatistics matchStatistics = mainMatches.get(type);
			if (matchStatistics.getBridgeCount()>max) max = matchStatistics.getBridgeCount();
		}
		return max;
	}
	private static void workForSingleExon(LocusExon locusExon, Map<String, String> sequences,
    		Map<String, MatchStatistics> matches, LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches, Map<String, MatchStatistics> perfectMatches) {
		boolean isOtherAlleleExist;
		boolean isContainQuestionPos;
		boolean isEnoughPopulation;
		if (mainMatches.size()==0){
			//find something close
			getTopPerfectData(locusExon,matches, sampleExonResult);
		}
		else if (mainMatches.size()==1){
			//homo or  some type is much abundant to the other type, so only count one
			generateHomoResult(mainMatches,sampleExonResult);
			isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1()), sampleExonResult,false);
			isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false);
			isOtherAlleleExist = checkOtherAlleleExist(matches,sampleExonResult, sequences,locusExon, sampleExonResult.getType1(),true);
			if (isEnoughPopulation && !isContainQuestionPos && !isOtherAlleleExist){
				addToLog(sampleExonResult,HOMOZYGOUS);
				sampleExonResult.setFirm(true);
			}
		}
		else if (mainMatches.size()==2){
			//first handle DQB1 and DQA1 problem if data not from the main groups as those two genes may have just one allele
			if ((locusExon.getLocus().equals(DQB1)&&locusExon.isMajor==false || locusExon.getLocus().equals(DQA1)&&locusExon.isMajor==false) && secondTypeFromRecombination(mainMatches,sampleExonResult,sequences,locusExon,perfectMatches)){
				isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1()), sampleExonResult,false);
				isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false);
				isOtherAlleleExist = checkOtherAlleleExist(matches,sampleExonResult, sequences,locusExon, sampleExonResult.getType1(),false);
				if (isEnoughPopulation && !isContainQuestionPos && !isOtherAlleleExist){
					sampleExonResult.setFirm(true);
				}
				else sampleExonResult.setFirm(false);
				return;
			}
			//heter
			sampleExonResult.setType1(null);
			sampleExonResult.setType2(null);
			generateHeterResult(mainMatches,sampleExonResult);
			// Starts out firm; any failed check below turns it back to false.
			sampleExonResult.setFirm(true);
			if (!checkFirmPopulation(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1()), sampleExonResult,false) ||
					!checkFirmPopulation(sampleExonResult.getType2(),mainMatches.get(sampleExonResult.getType2()), sampleExonResult,false) ||
					checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false) ||
					checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult,false) ||
					!passPopulationDistanceCheck(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1())
							,sampleExonResult.getType2(),mainMatches.get(sampleExonResult.getType2()), sampleExonResult)||
					!TypesWithMajorDifference(sampleExonResult.getType1(), sampleExonResult.getType2(),sequences,
							sampleExonResult, locusExon, mainMatches) ||
							checkDropOff(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1()), sampleExonResult) ||
							checkDropOff(sampleExonResult.getType2(),mainMatches.get(sampleExonResult.getType2()), sampleExonResult) 
							){
				sampleExonResult.setFirm(false);
			}
		}
		else if (mainMatches.size()>2) {
			addToLog(sampleExonResult,">2 types");
			//here should focus on the main types
			if (locusExon.getLocus().equals(DRB1345) || locusExon.getLocus().equals(DPB1)&&!locusExon.isMajor ||
					locusExon.getLocus().equals(DQB1)&&!locusExon.isMajor || locusExon.getLocus().equals(DQA1)&&!locusExon.isMajor ||
					locusExon.getLocus().equals(HLAA)&&!locusExon.isMajor||locusExon.getLocus().equals(HLAB)&&!locusExon.isMajor||locusExon.getLocus().equals(HLAC)&&!locusExon.isMajor){
				identifyTrueTypesOtherGeneExist(mainMatches,sampleExonResult,sequences,locusExon,perfectMatches);
			}
			else{
				//comparison between corresponding type A and B
				identifyTrueTypes(mainMatches,sampleExonResult,sequences,locusExon,perfectMatches);
			}
			//OK at this moment, type1 and type2 is set
			if (!checkFirmPopulation(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1()), sampleExonResult,false) ||
					!checkFirmPopulation(sampleExonResult.getType2(),mainMatches.get(sampleExonResult.getType2()), sampleExonResult,false) ||
					checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false) ||
					checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult,false) ||
					!passPopulationDistanceCheck(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1())
							,sampleExonResult.getType2(),mainMatches.get(sampleExonResult.getType2()), sampleExonResult) 
					){
				sampleExonResult.setFirm(false);
			}			
		}
	}
	private static void getTopPerfectData(LocusExon locusExon,
			Map<String, MatchStatistics> matches, LocusExonResult sampleExonResult) {
		Map<String, MatchStatistics> perfectMatches = filterForGoodMatches(matches,locusExon,false);
		//here add another function to separate some types from others like DRB1*10 appears among Main Match for most rows
		Map<String, MatchStatistics> mainMatches = seperateOtherTypes(locusExon,sampleExonResult, perfectMatches);
		if (mainMatches.size()==1){
			generateHomoResult(mainMatches,sampleExonResult);
		}
		else if (mainMatches.size()==2){
			generateHeterResult(mainMatches,sampleExonResult);
		}
		// This log entry is always added, even when two main matches were found and a result was
		// set.
		addToLog(sampleExonResult,NO_PERFECT_RESULT);
	}

	private static void verifyDRBlogic(LocusExonResult sampleExonResult) {
		// Both types null means nothing was typed, so there is nothing to cross-check.
		if (sampleExonResult.getType1()== null && sampleExonResult.getType2()==null ) return;//most likely could not be typed
		// Each DRB3/4/5 entry found among the other types needs a DRB1 type from its group. If
		// none matches, an error is put at the start of the log and firmness is dropped.
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() !=0 ){
			if (sampleExonResult.getOtherTypes().indexOf("DRB3")>=0 && !isDRB3groupTypes(sampleExonResult.getType1())&& !isDRB3groupTypes(sampleExonResult.getType2())){
				addBeggingLog(sampleExonResult,"Error:DRB3 Present, but no DRB1*3/11/12/13/14");
				sampleExonResult.setFirm(false);
			}
			if (sampleExonResult.getOtherTypes().indexOf("DRB4")>=0 && !isDRB4groupTypes(sampleExonResult.getType1())&& !isDRB4groupTypes(sampleExonResult.getType2())){
				addBeggingLog(sampleExonResult,"Error:DRB4 Present, but no DRB1*4/7/9");
				sampleExonResult.setFirm(false);
			}
			if (sampleExonResult.getOtherTypes().indexOf("DRB5")>=0 && !isDRB5groupTypes(sampleExonResult.getType1())&& !isDRB5groupTypes(sampleExonResult.getType2())){
				addBeggingLog(sampleExonResult,"Error:DRB5 Present, but no DRB1*15/16");
				sampleExonResult.setFirm(false);
			}
		}
		else{//otherType is null, we assume that there is DRB345 copy, unless it is 1*10 homo
			if (isDRB345groupTypes(sampleExonResult)) sampleExonResult.setFirm(false);
		}
	}
	/**
	 * Only the first matching group is logged, in the order DRB3, DRB4, DRB5.
	 */
	private static boolean isDRB345groupTypes(LocusExonResult sampleExonResult) {
		if (isDRB3groupTypes(sampleExonResult.getType1()) || isDRB3groupTypes(sampleExonResult.getType2())){
			addBeggingLog(sampleExonResult,"Error:DRB3 missing");			
			return true;
		}
		if (isDRB4groupTypes(sampleExonResult.getType1()) || isDRB4groupTypes(sampleExonResult.getType2())){
			addBeggingLog(sampleExonResult,"Error:DRB4 missing");			
			return true;
		}
		if (isDRB5groupTypes(sampleExonResult.getType1()) || isDRB5groupTypes(sampleExonResult.getType2())){
			addBeggingLog(sampleExonResult,"Error:DRB5 missing");
			return true;
		}
		return false;
	}
	/**
	 * Puts the message before the existing log, unlike addToLog.
	 */
	private static void addBeggingLog(LocusExonResult sampleExonResult, String msg) {
		if (sampleExonResult.getLog() == null){
			sampleExonResult.setLog(msg);
		}
		else{
			sampleExonResult.setLog(msg+","+sampleExonResult.getLog());
		}
	}
	/**
	 * Matching is by substring, so any type containing "DRB1*15" or "DRB1*16" counts. A null type
	 * throws NullPointerException.
	 */
	private static boolean isDRB5groupTypes(String type) {
		if (type.indexOf("DRB1*15")<0 && type.indexOf("DRB1*16")<0) return false;
		return true;
	}
	private static boolean isDRB4groupTypes(String type) {
		if (type.indexOf("DRB1*04")<0 && type.indexOf("DRB1*07")<0 && type.indexOf("DRB1*09")<0) return false;
		return true;
	}
	private static boolean isDRB3groupTypes(String type) {
		if (type.indexOf("DRB1*03")<0 && type.indexOf("DRB1*11")<0 && type.indexOf("DRB1*12")<0 &&
		type.indexOf("DRB1*13")<0 && type.indexOf("DRB1*14")<0) return false;
			return true;
	}
	/**
	 * A dropped-off allele is logged and makes the heterozygous call not firm.
	 */
	private static boolean checkDropOff(String type, MatchStatistics matchStatistics, LocusExonResult sampleExonResult) {
		if (matchStatistics.isDropOff()){
			addToLog(sampleExonResult,type+" allele Drop Off");
			return true;
		}
		return false;
	}
}
