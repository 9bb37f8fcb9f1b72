package fileOperation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SummarizeTypingResult2 {
	
	static String HOMOZYGOUS = "homozygous";
	
	
	private static void workForCombinedExon(LocusExon locusExon, Map<String, String> sequences, Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches) {

		// No main match: the answer comes only from the top perfect matches among all matches.
		if (mainMatches.size() == 0) {
			getTopPerfectData(locusExon, matches, sampleExonResult);
		} else if (mainMatches.size() == 1) { // homozygous
			generateHomoResult(mainMatches, sampleExonResult);
			// A homozygous call becomes firm only when population support holds and no
			// questionable position is hit.
			boolean isEnoughPopulation =  checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false);
			boolean isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false);
			if (isEnoughPopulation  && !isContainQuestionPos) {
				addToLog(sampleExonResult, HOMOZYGOUS);
				sampleExonResult.setFirm(true);
			}
		} else if (mainMatches.size() == 2) {

			//see if the two types has similar coverage on exon(s)
			sampleExonResult.setType1(null);
			sampleExonResult.setType2(null);
			
			// isSameMainGroup runs first, so both entries share one main type before the coverage
			// ratio is compared.
			if (isSameMainGroup(mainMatches) && isByProduct(mainMatches)) {
				//homozyous alleles
				for (Iterator<String> iterator = mainMatches.keySet().iterator(); iterator.hasNext();) {
					String type = iterator.next();
					sampleExonResult.setType1(type);
					sampleExonResult.setType2(type);
					break;
				}
				
				boolean isEnoughPopulation =  checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false);
				boolean isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false);
				if (isEnoughPopulation  && !isContainQuestionPos) {
					addToLog(sampleExonResult, HOMOZYGOUS);
					sampleExonResult.setFirm(true);
				}
			} else {//heterozyous alleles
				generateHeterResult(mainMatches, sampleExonResult);
				// Heterozygous calls start firm and are demoted if any single check fails; the
				// checks short-circuit, so later ones may not run.
				sampleExonResult.setFirm(true);
				if(!checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false)||
						!checkFirmPopulation(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult, false) ||
						checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false) ||
						checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult, false)||
								!passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult) ||
								!TypesWithMajorDifference(sampleExonResult.getType1(), sampleExonResult.getType2(), sequences, sampleExonResult, locusExon, mainMatches)||
			    checkDropOff(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult)||
			    checkDropOff(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult)) {
					sampleExonResult.setFirm(false);
				}
			}
		} else if (mainMatches.size() > 2) {
			//identify true types by coverage
			identifyTrueTypesCombineExon(mainMatches, sampleExonResult, sequences, locusExon);
			
			if(checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false) &&
					checkFirmPopulation(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult, false) &&
					!checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false)&&
					!checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult, false)&&
					passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult))
				sampleExonResult.setFirm(true);
			else sampleExonResult.setFirm(false);
		}
		// Any homozygous outcome, from any branch, is re-checked against the full match set for a
		// possible dropped allele.
		if (sampleExonResult.getType1()!=null&&sampleExonResult.getType1().equals(sampleExonResult.getType2()))
			checkPossibleAlleleDropoff(sampleExonResult.getType1(),matches.get(sampleExonResult.getType1()),sampleExonResult);
	}
	private static boolean isByProduct(Map<String, MatchStatistics> mainMatches) {
		// by-product: both types share the support on one exon, and the first has over five times the support on the other exon

		String type1 = null, type2 = null;
		for (Iterator<String> iterator = mainMatches.keySet().iterator(); iterator.hasNext();) {
			String type = iterator.next();
			if (type1 == null)
				type1 = type;
			else if (type2 == null)
				type2 = type;
		}

		
		int a1 = mainMatches.get(type1).getNumPairsSupportExonA();
		int b1 = mainMatches.get(type1).getNumPairsSupportExonB();
		int a2 = mainMatches.get(type2).getNumPairsSupportExonA();
		int b2 = mainMatches.get(type2).getNumPairsSupportExonB();
		
		// Worked number: a1=a2=40, b1=60, b2=11 gives 60 > 55, so the pair counts as a by-product;
		// b2=12 gives 60 > 60, false. Only the first type may dominate, never the second.
		if (a1 == a2 && b1 > b2*5)
			return true;
		if(b1 == b2 && a1 > a2*5) return true;
		return false;
	}
	private static boolean isSameMainGroup(Map<String, MatchStatistics> mainMatches) {

		String group = null;
		for (Iterator<String> iterator = mainMatches.keySet().iterator(); iterator.hasNext();) {
			String type = iterator.next();
			if (group ==null)
				group = extractMainTypeString(type);
			else if (group.equals(extractMainTypeString(type)))
				return true;
			else return false;
		}
		return false;
	}

	private static void identifyTrueTypesCombineExon(Map<String, MatchStatistics> inputMatches,
			LocusExonResult sampleExonResult, Map<String, String> sequences, LocusExon locusExon) {

		String type1 = null, type2 = null;
		// Bridge and coverage logic work on the filtered set, while the caller's firmness checks
		// still use the unfiltered map.
		Map<String, MatchStatistics> mainMatches = filterMatches(inputMatches);
		
		Map<String, MatchStatistics> mainMatchesA = new LinkedHashMap<String, MatchStatistics>();
		Map<String, MatchStatistics> mainMatchesB = new LinkedHashMap<String, MatchStatistics>();
		separateMatches(mainMatchesA, mainMatchesB, mainMatches);

		int maxBridgeCount1 = getMaxBridgeCount(mainMatchesA, mainMatches);
		int maxBridgeCount2 = 0;
		// Fewer than 5 bridge reads means exon pairing is decided by per-exon coverage alone;
		// otherwise the bridge-aware variant is used. Either returns early once it sets type1.
		if (maxBridgeCount1<5) {
			setTypeWithCoverage(sampleExonResult, mainMatches, sequences);
			if (sampleExonResult.getType1() != null)
				return;
		}
		else {
			setTypeWithCoverageWithBridge(sampleExonResult, mainMatches, sequences);
			if (sampleExonResult.getType1() != null)
				return;

		}
		
		type1 = getBestMatches(mainMatchesA, maxBridgeCount1);
		System.out.println("set type1="+type1+" "+maxBridgeCount1);

		if (mainMatchesB.size() > 0) {
			maxBridgeCount2 = getMaxBridgeCount(mainMatchesB, mainMatches);
			type2=getBestMatches(mainMatchesB, maxBridgeCount2);
			System.out.println("set type2="+type2+" "+maxBridgeCount2);


		}
		
		// With no exon-B candidate, a second type is sought from coverage levels; if none
		// qualifies the result is homozygous.
		if(type2 ==null) {
			//add type 2 based on level change
			type2=chooseBest2ndType(mainMatches,type1);
			if(type2==null) {
				sampleExonResult.setType1(type1);
				sampleExonResult.setType2(type1);
				addToLog(sampleExonResult, "Homo");
				return;
			}
		}
		
		// Low bridge support with two types is still reported, but flagged as ambiguous before the
		// tie check below runs.
		if(maxBridgeCount1<5) {
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type2==null?type1: type2);
			addToLog(sampleExonResult, "Ambiguity, no clear resolving/bridge info");
			return;
		}
			
		List<String> tighType1 = new ArrayList<String>();
		List<String> tighType2 = new ArrayList<String>();
		// Check type1
		checkTighTypes(tighType1, mainMatchesA, maxBridgeCount1, type1);
		checkTighTypes(tighType2, mainMatchesB, maxBridgeCount2, type2);

		// Ties are only logged when both sides have more than one equally bridged candidate.
		if (tighType1.size() > 1 && tighType2.size() > 1) {
			addToLog(sampleExonResult,
					"Ambiguity, bridge reads count same " + format(tighType1) + " and " + format(tighType2));
		}
		sampleExonResult.setType1(type1);
		sampleExonResult.setType2(type2==null?type1: type2);
	}
	
	private static void setTypeWithCoverageWithBridge(LocusExonResult sampleExonResult,
	Map<String, MatchStatistics> mainMatches, Map<String, String> sequences) {
		String type1=null;
		String type2=null;
		int max1=0;
		int max2=0;
		int sec1=0;
		int sec2=0;
		String exonA1=null;
		String exonA2=null;
		String exonB1=null;
		String exonB2=null;
		for(String type:mainMatches.keySet()) {
			MatchStatistics matchStatistics = mainMatches.get(type);
			if(matchStatistics.getNumPairsSupportExonA()>max1) {
				max1=matchStatistics.getNumPairsSupportExonA();
				// The first 270 characters stand for exon A and the last 276 for exon B; every
				// sequence must be at least that long or substring throws.
				exonA1=sequences.get(type).substring(0,270);
			}
			if(matchStatistics.getNumPairsSupportExonB()>max2) {
				max2=matchStatistics.getNumPairsSupportExonB();
				exonB1=sequences.get(type).substring(sequences.get(type).length()-276);
			}
									
		}

		for(String type:mainMatches.keySet()) {
			MatchStatistics matchStatistics = mainMatches.get(type);
			String exonA=sequences.get(type).substring(0,270);
			String ExonB=sequences.get(type).substring(sequences.get(type).length()-276);
			// The runner-up must carry a different exon A sequence (ignoring case) from the top
			// one, so alleles identical on this exon are never counted as second.
			if(matchStatistics.getNumPairsSupportExonA()>sec1&&!exonA.equalsIgnoreCase(exonA1)) {
				sec1=matchStatistics.getNumPairsSupportExonA();
				exonA2=exonA;
			}
			if(matchStatistics.getNumPairsSupportExonB()>sec2&&!ExonB.equalsIgnoreCase(exonB1)) {
				sec2=matchStatistics.getNumPairsSupportExonB();
				exonB2=ExonB;
			}
									
		}	
		System.out.println(max1+" "+sec1+" "+max2+" "+sec2+" ");
		
		// A runner-up needs at least 30 pairs and at least one eighth of the top: max1=300 keeps
		// sec1=40 (320 >= 300) but drops sec1=35 (280 < 300).
		if(sec1<30||sec1*8<max1) sec1=0;
		if(sec2<30||sec2*8<max2) sec2=0;
		
		// Neither exon shows a second sequence, so the sample is called homozygous for the best
		// match.
		if(sec1==0&&sec2==0) {
			type1 = getBestMatches(mainMatches, 0);
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type1);
			addToLog(sampleExonResult, "Homo");
		} else if(sec1==0) {
			type1= getBestMatches(mainMatches, 0);
			// Only exon B varies: the partner must match the top exon-A count and the second
			// exon-B count exactly.
			type2=getSecMatchesB(mainMatches,max1,sec2,type1);
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type2==null?type1: type2);
			if(type2==null) {
				addToLog(sampleExonResult, "Homo");
			}
			
		} else if(sec2==0) {
			type1= getBestMatches(mainMatches, 0);
			type2=getSecMatchesA(mainMatches,max2,sec1,type1);
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type2==null?type1: type2);
			if(type2==null) {
				addToLog(sampleExonResult, "Homo");
			}
		} else {
			//find the pair of types whose exon sequences match the top and second exon sequences
			setByFullCombination(sampleExonResult,mainMatches,exonA1,exonB1,exonA2,exonB2,sequences);
			if(sampleExonResult.getType1()!=null) checkOtherCombinationExist(sampleExonResult,mainMatches, max1,max2,sec1, sec2);
		}
	}


	//special cases when bridge reads exist 
	private static void checkOtherCombinationExist(LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches, int max1,
			int max2, int sec1, int sec2) {
		// Bridge totals of the current pair are the bar any other fully covering pair must beat.
		int totalBridge = mainMatches.get(sampleExonResult.getType1()).getBridgeCount()+mainMatches.get(sampleExonResult.getType2()).getBridgeCount();
		for(String type1: mainMatches.keySet()) {
			int numa1 = mainMatches.get(type1).getNumPairsSupportExonA();
			int numb1 = mainMatches.get(type1).getNumPairsSupportExonB();
			int bridge1 = mainMatches.get(type1).getBridgeCount();
			for(String type2:mainMatches.keySet()) {
				if(type2.equals(type1)) continue;
				
				int numa2 = mainMatches.get(type2).getNumPairsSupportExonA();
				int numb2 = mainMatches.get(type2).getNumPairsSupportExonB();
				int bridge2= mainMatches.get(type2).getBridgeCount();
				//checking if also fully compositional 
				if(fullyCovered(numa1,numb1, numa2, numb2,max1, max2, sec1, sec2)&&type1!=sampleExonResult.getType1()&&type1!=sampleExonResult.getType2()){
					// A pair with more bridge reads replaces the call and the search restarts from
					// it; equal totals are logged as ambiguous instead.
					if(bridge1+bridge2>totalBridge) {
						sampleExonResult.setType1(type1);
						sampleExonResult.setType2(type2);
						checkOtherCombinationExist(sampleExonResult,mainMatches, max1,max2,sec1, sec2);	
					} else if(bridge1+bridge2==totalBridge)
						addToLog(sampleExonResult,"Ambiguity, due to tight bridge reads");
				}
			}
		}
		
	}
	private static void setTypeWithCoverage(LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches, Map<String, String> sequences) {
		String type1=null;
		String type2=null;
		int max1=0;
		int max2=0;
		int sec1=0;
		int sec2=0;
		String exonA1=null;
		String exonA2=null;
		String exonB1=null;
		String exonB2=null;
		for(String type:mainMatches.keySet()) {
			MatchStatistics matchStatistics = mainMatches.get(type);
			if(matchStatistics.getNumPairsSupportExonA()>max1) {
				max1=matchStatistics.getNumPairsSupportExonA();
				exonA1=sequences.get(type).substring(0,270);
			}
			if(matchStatistics.getNumPairsSupportExonB()>max2) {
				max2=matchStatistics.getNumPairsSupportExonB();
				exonB1=sequences.get(type).substring(sequences.get(type).length()-276);
			}
									
		}

		for(String type:mainMatches.keySet()) {
			MatchStatistics matchStatistics = mainMatches.get(type);
			String exonA=sequences.get(type).substring(0,270);
			String ExonB=sequences.get(type).substring(sequences.get(type).length()-276);
			if(matchStatistics.getNumPairsSupportExonA()>sec1&&!exonA.equalsIgnoreCase(exonA1)) {
				sec1=matchStatistics.getNumPairsSupportExonA();
				exonA2=exonA;
			}
			if(matchStatistics.getNumPairsSupportExonB()>sec2&&!ExonB.equalsIgnoreCase(exonB1)) {
				sec2=matchStatistics.getNumPairsSupportExonB();
				exonB2=ExonB;
			}
									
		}	
		System.out.println(max1+" "+sec1+" "+max2+" "+sec2+" ");
			
		if(sec1<30||sec1*8<max1) sec1=0;
		if(sec2<30||sec2*8<max2) sec2=0;
		
		if(sec1==0&&sec2==0) {
			type1 = getBestMatches(mainMatches, 0);
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type1);
			addToLog(sampleExonResult, "Homo");
		} else if(sec1==0) {
			type1= getBestMatches(mainMatches, 0);
			type2=getSecMatchesB(mainMatches,max1,sec2,type1);
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type2==null?type1: type2);
			if(type2==null) {
				addToLog(sampleExonResult, "Homo");
			}
			
		} else if(sec2==0) {
			type1= getBestMatches(mainMatches, 0);
			type2=getSecMatchesA(mainMatches,max2,sec1,type1);
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type2==null?type1: type2);
			if(type2==null) {
				addToLog(sampleExonResult, "Homo");
			}
		} else {
			//find the pair of types whose exon sequences match the top and second exon sequences
			setByFullCombination(sampleExonResult,mainMatches,exonA1,exonB1,exonA2,exonB2,sequences);
			// Without bridge reads another pair matching the same counts cannot be ruled out, so
			// the call is kept but logged as ambiguous.
			if(sampleExonResult.getType1()!=null&&otherCombinationExist(sampleExonResult,mainMatches, max1,max2,sec1, sec2))
				addToLog(sampleExonResult,"Ambiguity, due to no bridge reads");
		}
		
	}
	private static boolean otherCombinationExist(LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches, int max1,
			int max2, int sec1, int sec2) {
		for(String type1: mainMatches.keySet()) {
			int numa1 = mainMatches.get(type1).getNumPairsSupportExonA();
			int numb1 = mainMatches.get(type1).getNumPairsSupportExonB();
			for(String type2:mainMatches.keySet()) {
				if(type2.equals(type1)) continue;
				
				int numa2 = mainMatches.get(type2).getNumPairsSupportExonA();
				int numb2 = mainMatches.get(type2).getNumPairsSupportExonB();
				//checking if also fully compositional 
				if(fullyCovered(numa1,numb1, numa2, numb2,max1, max2, sec1, sec2)&&type1!=sampleExonResult.getType1()&&type1!=sampleExonResult.getType2())
					return true;
				}
			
		}
		return false;
	}
	
	private static void setByFullCombination(LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches,
			String max1, String max2, String sec1, String sec2, Map<String, String> sequences) {
		for(String type1: mainMatches.keySet()) {
			String a1 = sequences.get(type1).substring(0,270);
			String b1 = sequences.get(type1).substring(sequences.get(type1).length()-276);
			for(String type2:mainMatches.keySet()) {
				if(type2.equals(type1)) continue;
				
				String a2 = sequences.get(type2).substring(0,270);
				String b2 = sequences.get(type2).substring(sequences.get(type2).length()-276);

				if(fullyCovered(a1,b1, a2, b2,max1, max2, sec1, sec2)){
					sampleExonResult.setType1(type1);
					sampleExonResult.setType2(type2);
					return;
				}
			}
		}
	}
	/**
	 * Sequences match when each exon's pair equals top and second in either order; each exon is
	 * swapped independently, giving four cases.
	 */
	private static boolean fullyCovered(String numa1, String numb1, String numa2, String numb2, String max1,
			String max2, String sec1, String sec2) {
		if(numa1.equals(max1)&&numa2.equals(sec1)&&numb1.equals(max2)&&numb2.equals(sec2)) return true;
		if(numa1.equals(sec1)&&numa2.equals(max1)&&numb1.equals(max2)&&numb2.equals(sec2)) return true;
		if(numa1.equals(max1)&&numa2.equals(sec1)&&numb1.equals(sec2)&&numb2.equals(max2)) return true;
		if(numa1.equals(sec1)&&numa2.equals(max1)&&numb1.equals(sec2)&&numb2.equals(max2)) return true;
		return false;
	}
	private static boolean fullyCovered(int numa1, int numb1, int numa2, int numb2, int max1, int max2, int sec1,
			int sec2) {
		
		// Count version: order on each exon is ignored, e.g. (50,200) with (200,50) matches max
		// 200 and second 50.
		if(Math.min(numa1,numa2)==Math.min(max1,sec1)&&Math.max(numa1,numa2)==Math.max(max1,sec1)&&Math.min(numb1,numb2)==Math.min(max2,sec2)&&Math.max(numb1,numb2)==Math.max(max2,sec2))
			return true;
		
		return false;
		
	}
	/**
	 * Returns the first type in map order with exactly the second exon-A count and top exon-B
	 * count, or null.
	 */
	private static String getSecMatchesA(Map<String, MatchStatistics> mainMatches, int max2, int sec1, String type1) {
		for(String type:mainMatches.keySet()) {
			if(type.equals(type1)) continue;
			int numa = mainMatches.get(type).getNumPairsSupportExonA();
			int numb = mainMatches.get(type).getNumPairsSupportExonB();
			if(numa==sec1&&numb==max2) return type;
		}
		return null;
	}
	private static String getSecMatchesB(Map<String, MatchStatistics> mainMatches, int max1, int sec2, String type1) {
		for(String type:mainMatches.keySet()) {
			if(type.equals(type1)) continue;
			int numa = mainMatches.get(type).getNumPairsSupportExonA();
			int numb = mainMatches.get(type).getNumPairsSupportExonB();
			if(numa==max1&&numb==sec2) return type;
		}
		return null;
	}
	
	private static String chooseBest2ndType(Map<String, MatchStatistics> mainMatches, String type1) {
		String type2 = null;
		//special find 2nd 
		int max1=0;
		int max2=0;
		
		for (MatchStatistics matchStatistics: mainMatches.values()){
			if(matchStatistics.getNumPairsSupportExonA()>max1) max1=matchStatistics.getNumPairsSupportExonA();
			if(matchStatistics.getNumPairsSupportExonB()>max2) max2=matchStatistics.getNumPairsSupportExonB();
		}
		Map<String, MatchStatistics> newMatches = new LinkedHashMap<>();
		for(String type:mainMatches.keySet()) {
			if(type.equals(type1)) continue;
			int numa=mainMatches.get(type).getNumPairsSupportExonA();
			int numb=mainMatches.get(type).getNumPairsSupportExonB();
			// Tiers trade ratio for depth: over 100 pairs on both exons may be down to one sixth
			// of the top counts, while 31 to 50 pairs must exceed one third. Example: top 600, a
			// candidate with 120 on each exon passes the first tier (720 > 600).
			if(numa*6>max1&&numb*6>max2&&numa>100&&numb>100)
				newMatches.put(type, mainMatches.get(type));
			else if(numa*5>max1&&numb*5>max2&&numa>80&&numb>80)
				newMatches.put(type, mainMatches.get(type));
			else if(numa*4>max1&&numb*4>max2&&numa>50&&numb>50)
				newMatches.put(type, mainMatches.get(type));
			else if(numa*3>max1&&numb*3>max2&&numa>30&&numb>30)
				newMatches.put(type, mainMatches.get(type));
		}
		type2=get2ndProductByExonDiff(newMatches, max1, max2,mainMatches.get(type1));
		// A candidate is dropped unless the coverage check for the pair also passes.
		if(type2==null||!passCoverageCheck(mainMatches,type1,type2)) return null;
		return type2;
	}

}
