/*
 * Decides which ambiguities a set of primers can tell apart and designs extra primers for those it
 * cannot. main parses the alignment, symbol, primer and ambiguity files, then tests each ambiguity
 * against the current primers. When one is unresolved and testable, designPrimers adds primers to
 * primerMap. testAndDesign picks the haplotype sequence with fewest '*' and the variation
 * positions of the more varied diploid type, and slides a window over those positions. getPrimer
 * cuts a candidate and tunes its melting temperature. A candidate is kept only if it resolves the
 * pair on its own. A second pass counts resolved and unresolved ambiguities, prints per-primer
 * statistics, builds a minimal primer set and writes the collected text to the output file.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResolveAmbiguity0620 {
	private static boolean IS_MIN_SET = true;
	/**
	 * Default primer length in bases, used by getPrimer when the variation window is no longer
	 * than this.
	 */
	private static int OPT_PRIMER_SIZE = 18;
	/**
	 * Primers shorter than this after Tm tuning are rejected by getPrimer.
	 */
	private static int MIN_PRIMER_SIZE = 16;
	/**
	 * Largest span from a window's first to last variation position that testAndDesign puts into
	 * one primer.
	 */
	private static int MAX_PRIMER_SIZE = 20;
	private static int OPT_PRIMER_TM = 52;
	/**
	 * getPrimer lengthens primers whose Tm is below MIN_PRIMER_TM and shortens those above
	 * MAX_PRIMER_TM.
	 */
	private static int MIN_PRIMER_TM = 47;
	private static int MAX_PRIMER_TM = 60;

	/**
	 * Arguments in order: sequence type, aligned FASTA file, ambiguity file (one per line), symbol
	 * file, current primer file, output file.
	 */
	public static void main(String args[]) throws Exception {
		String type = args[0];
		
		File fastaAlignmentFile = new File(args[1]);
		File ambiguityFile = new File(args[2]);
		File symbolFile = new File(args[3]);
		File currentPrimerFile = new File(args[4]);
		File outputFile = new File(args[5]);

		Map<String, String> sequenceMap = TestAmbiguity0620.parseAlignmentFile(fastaAlignmentFile, type);
		
		Map<String, String> testedPrimerMap = TestAmbiguity0620.parsePrimerFile(currentPrimerFile); // to test the New design
		// Only this map gains new primers, while testedPrimerMap is passed unchanged to
		// buildMiniPrimerSetBasedOnPrimerSize.
		Map<String, String> primerMap  = TestAmbiguity0620.parsePrimerFile(currentPrimerFile); // whole design with new primers
		
		Map<String, Integer> bindingSitesMap = TestAmbiguity0620.getPrimerBindingSites(primerMap, sequenceMap);
		String ambiguities[] = FileManager.readTextFile(ambiguityFile).split("\n");
		Map<String, List> symbolMap = TestAmbiguity0620.parseSymbolFile(symbolFile, type);
		StringBuffer stringBuffer = new StringBuffer();
		
		List<Integer> primerStaticsList = TestAmbiguity0620.initPrimerStataicsList(primerMap); // initialize the statics for how many ambiguities works
		List<Integer> primerUniqueList = TestAmbiguity0620.initPrimerStataicsList(primerMap); // initialize the statics for how many ambiguities uniquely works
		
		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null; 

		System.out.println("Designed Primers: \n----------------------");
		// First pass, run with the last flag false, only finds unresolved ambiguities and designs
		// primers for them, so later ambiguities are tested against primers added for earlier
		// ones.
		for (String ambiguity : ambiguities) {
		
			ambiguityTestResult = TestAmbiguity0620.testing(
					sequenceMap, symbolMap, primerMap, ambiguity, stringBuffer, bindingSitesMap, primerStaticsList,
					primerUniqueList, false);
			if(!ambiguityTestResult.isAllResolved()){
				designPrimers(sequenceMap, symbolMap, primerMap, ambiguityTestResult, ambiguity);
				// update binding sites 
				bindingSitesMap = TestAmbiguity0620.getPrimerBindingSites(primerMap, sequenceMap);
				// primerMap may have grown, so both statistics lists are rebuilt from it before
				// the next ambiguity is tested.
				primerStaticsList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
				primerUniqueList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
				
			}
			

		}
		System.out.println("----------------------\n");
		
		List<AmbiguityTestResult> results = new ArrayList<AmbiguityTestResult>();
		// Second pass, run with the last flag true, tests every ambiguity against the final primer
		// set and fills stringBuffer. Unresolved results are kept for the report below.
		for (String ambiguity : ambiguities) {
		
			ambiguityTestResult = TestAmbiguity0620.testing(
					sequenceMap, symbolMap, primerMap, ambiguity, stringBuffer, bindingSitesMap, primerStaticsList,
					primerUniqueList, true);
			
			if(ambiguityTestResult.isAllResolved())
				workedCount++;
			else{
				failedCount++;
				results.add(ambiguityTestResult);
			}
		}
		
		System.out.println("\n\n---------------Unresolved-----------");
		for(AmbiguityTestResult result: results){
			if(result.getAmbiguityPairs() == null || result.getAmbiguityPairs().isEmpty())
				continue;
			// Only diploid type 1 of the first pair is printed, as "haploid1+haploid2". Results
			// with no pairs are skipped above.
			System.out.println(result.getAmbiguityPairs().get(0).getDiploidType1().getHaploid1()+"+"+result.getAmbiguityPairs().get(0).getDiploidType1().getHaploid2());
		}
		
		System.out.println("\nStatistics: \n----------------------");
		System.out.println("total ambiguities:\t"+ambiguities.length);
		System.out.println("resolved:\t" + workedCount);
		System.out.println("unresolved:\t" + failedCount + "\n");
		
		int i=0;
		// The i-th key from primerMap's iteration order is printed with the i-th entry of each
		// statistics list.
		for(String primer: primerMap.keySet() ){
			System.out.println(primer+"\t"+primerMap.get(primer)+"\tworks\t"+primerStaticsList.get(i)+"\tunique\t"+primerUniqueList.get(i));
			i++;
		}
		System.out.println("----------------------\n");
		
		//build mini primer set
		TestAmbiguity0620.buildMiniPrimerSetBasedOnPrimerSize( sequenceMap, symbolMap, primerMap, ambiguities, stringBuffer, bindingSitesMap, primerStaticsList, primerUniqueList, testedPrimerMap, ambiguityFile, type);


		
		FileManager.writeTextFile(outputFile, stringBuffer.toString(), true);
	}

	// designs new primers for a testable ambiguity that is not yet resolved
	private static void designPrimers(Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, AmbiguityTestResult ambiguityTestResult, String ambiguity) {
		
		// Untestable ambiguities get no primers, and primerMap is left unchanged.
		if(!ambiguityTestResult.isTestable())
			return;
		
		testAndDesignPrimers(sequenceMap, symbolMap, primerMap, ambiguityTestResult, ambiguity);
		

	}

	// adds primers to primerMap for unresolved pairs until the whole ambiguity is resolved
	private static void testAndDesignPrimers(Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, AmbiguityTestResult ambiguityTestResult,String ambiguity) {
		List<AmbiguityPair> ambiguityPairs = ambiguityTestResult.getAmbiguityPairs();
		
		String fullSequence = null;
		List<Integer> variationPositions = null;
		String primer = null;
		
		List<Integer> primerStaticsList = null; //for old bindingSitesMap to be updated for this new map of sequences
		List<Integer> primerUniqueList = null;
		
		Map<String, Integer> bindingSitesMap = null; // for new maps of primer and sequences
		AmbiguityTestResult newResult = null;
		// Pairs are handled in order, and each success can make later pairs or the whole ambiguity
		// resolved, ending the loop early.
		for (AmbiguityPair ambiguityPair : ambiguityPairs) {
			if (ambiguityPair.isResolved()) {
				continue;
			}
			
			// update binding sites
			bindingSitesMap = TestAmbiguity0620.getPrimerBindingSites(primerMap, sequenceMap);
			primerStaticsList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
			primerUniqueList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
			
			// A primer added for an earlier pair may already resolve this one, so the pair is
			// tested alone against the current primers before any new design.
			boolean b = TestAmbiguity0620.testing(sequenceMap, symbolMap, primerMap, ambiguityPair,
							null, bindingSitesMap, primerStaticsList, primerUniqueList, false).isAllResolved();
			if(b)
				continue;
			
			 // The primer is cut from the sequence with fewest '*', while the windows come from
			 // the more varied diploid type.
			 fullSequence = getFullSequence(
						sequenceMap,
						symbolMap,
						ambiguityPair
						);
			variationPositions = getMaxVariationPositions(
						sequenceMap,
						symbolMap,
						ambiguityPair
						);

			 primer = testAndDesign (sequenceMap,
				symbolMap,
				primerMap,
				ambiguityPair,
				variationPositions,
				fullSequence);
			
			if (primer == null){
				continue;
		
			}
			
			// update binding sites
			bindingSitesMap = TestAmbiguity0620.getPrimerBindingSites(primerMap, sequenceMap);
			primerStaticsList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
			primerUniqueList = TestAmbiguity0620.initPrimerStataicsList(primerMap);
			
			// Once the whole ambiguity is resolved, the remaining pairs are not visited.
			if(TestAmbiguity0620.testing(
					sequenceMap, symbolMap, primerMap, ambiguity, null, bindingSitesMap, primerStaticsList,
					primerUniqueList, false).isAllResolved())
				break;

			

		}
		
		
		

	}
	
	/**
	 * Tries primers spanning the variation positions and adds the first one that resolves the pair to primerMap.
	 * @return forward primer or reverse primer, or null if none was found
	 */
	private static String testAndDesign(Map<String, String> sequenceMap,
			Map<String, List> symbolMap,
			Map<String, String> primerMap,
			AmbiguityPair ambiguityPair,
			List<Integer> variationPositions,
			String fullSequence){
			
			// start and end hold the first and last positions of the current window; -1 means not
			// yet set.
			int start = -1;
			int end = -1;
		
			// for tmp maps
			Map<String,String> tmpMap = null;
			Map<String, Integer> tmpBindMap = null;
			List<Integer> tmpStaticsList = null; 
			List<Integer> tmpUniqueList = null;
			
			// Each step looks at the gap between position i and i+1. For example, with positions
			// [3, 10, 25, 40] and no '|': at i=0 the gap is 8, so start=3. At i=1, 25-3+1=23 > 20,
			// so end=10 and window 3..10 is tried. At i=2, start=25, and since 40 is the last
			// position and 40-25+1=16 ≤ 20, end=40.
			for (int i = 0; i < variationPositions.size() - 1; i++) {
				
				// A '|' position is a boundary, so any partly built window is dropped.
				if(fullSequence.charAt(variationPositions.get(i)) == '|'){
					start = -1;
					end = -1;
				}else if (fullSequence.charAt(variationPositions.get(i+1)) == '|' ){
					// The window is closed before the boundary at the previous position. A
					// boundary with no open window is simply passed over.
					if(start == -1)
						continue;
					end = variationPositions.get(i-1);
				}else if(variationPositions.get(i+1) - variationPositions.get(i) + 1 <= MAX_PRIMER_SIZE){
					if(start == -1){
						start = variationPositions.get(i);
					}else {
						if(variationPositions.get(i+1) - start + 1 > MAX_PRIMER_SIZE){
							end = variationPositions.get(i);
						}
					}
					if(i + 1 == variationPositions.size() - 1){ // the last pos
						if(variationPositions.get(i+1) - start + 1 <= MAX_PRIMER_SIZE){
							end = variationPositions.get(i+1);
						}
					}
				}else{
					// A gap wider than MAX_PRIMER_SIZE closes an open window at i. Otherwise the
					// loop moves on without starting one.
					if(start>-1)
						end = variationPositions.get(i);
				}
				
				// The forward candidate is tried first, and the reverse one only if the forward
				// one is missing, already in primerMap or fails.
				if(start > -1 && end > -1){
					
					String forwardPrimer = getPrimer(start, end, fullSequence, false);
					if (forwardPrimer != null){
						tmpMap = new HashMap <String, String>();
						tmpMap.put("tmp", forwardPrimer);
						// Each candidate is tested in a one-primer map, so it must resolve the
						// pair by itself, without help from existing primers.
						tmpBindMap = TestAmbiguity0620.getPrimerBindingSites(tmpMap, sequenceMap);
						tmpStaticsList = TestAmbiguity0620.initPrimerStataicsList(tmpMap); 
						tmpUniqueList = TestAmbiguity0620.initPrimerStataicsList(tmpMap);
						
						if (!primerMap.containsValue(forwardPrimer) && 
								TestAmbiguity0620.testing(sequenceMap, symbolMap, tmpMap, ambiguityPair, null, tmpBindMap, 
										tmpStaticsList, tmpUniqueList, false).isAllResolved()){
							// The key is the new map size plus the direction. For example, with 5
							// primers the forward primer is stored as "6F".
							primerMap.put((primerMap.size()+1)+"F", forwardPrimer);
							System.out.println("No. " + primerMap.size() + " forwardPrimer "+ forwardPrimer + " " + start +  " " + end);
							return forwardPrimer;							
						}
					}
					
					String reversePrimer = getPrimer(start, end, fullSequence, true);
					if(reversePrimer != null){
						tmpMap = new HashMap <String, String>();
						tmpMap.put("tmp", reversePrimer);
						tmpBindMap = TestAmbiguity0620.getPrimerBindingSites(tmpMap, sequenceMap);
						tmpStaticsList = TestAmbiguity0620.initPrimerStataicsList(tmpMap); 
						tmpUniqueList = TestAmbiguity0620.initPrimerStataicsList(tmpMap);
					
						if(!primerMap.containsValue(reversePrimer) && 
								TestAmbiguity0620.testing(sequenceMap, symbolMap, tmpMap, ambiguityPair, null, tmpBindMap, 
											tmpStaticsList, tmpUniqueList, false).isAllResolved()){
							primerMap.put((primerMap.size()+1)+"R", reversePrimer);
								
							System.out.println("No. " + primerMap.size() + " reversePrimer " +reversePrimer + " " + start + " " + end);
								return reversePrimer;
						}
					}
					// Both candidates failed, so the window is cleared and the search goes on from
					// the next position.
					start = -1;
					end = -1;
				}
												
			}
			return null;
	}
	
	
	/**
	 * Collects positions where the two haplotypes differ and neither has '*', plus positions where
	 * both have '|'. The comparison stops at the shorter sequence.
	 */
	private static List<Integer> getVariationPositions(Map<String, String> sequenceMap,
			Map<String, List> symbolMap, DiploidType diploidType) {
		List<Integer> variationPositions = new ArrayList<Integer>();
		
		// get the sequences of the two haplotypes
		String sequence1 = TestAmbiguity0620.getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid1());
		String sequence2 = TestAmbiguity0620.getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid2());
		
		for(int i = 0;i<Math.min(sequence1.length(),sequence2.length());i++){
			
			if(sequence1.charAt(i) != sequence2.charAt(i) && 
					sequence1.charAt(i)!= '*' && sequence2.charAt(i) != '*')
				variationPositions.add(i);
			else if(sequence1.charAt(i) =='|' &&  sequence2.charAt(i) == '|'){		
				variationPositions.add(i);
			}
		
		}	
		return variationPositions;
	}
	
	private static List<Integer> getMaxVariationPositions(Map<String, String> sequenceMap,
														Map<String, List> symbolMap, 
														AmbiguityPair ambiguityPair){
		
		List<Integer> variationPositions1 = getVariationPositions(
				sequenceMap,
				symbolMap,
				ambiguityPair.getDiploidType1()
				);
		
		List<Integer> variationPositions2 = getVariationPositions(
				sequenceMap,
				symbolMap,
				ambiguityPair.getDiploidType2()
				);
		
		
		// On equal counts, diploid type 1's positions are used.
		return variationPositions1.size() >= variationPositions2.size() ? variationPositions1 : variationPositions2;

	}
	
	// picks the haplotype sequence of the pair with the fewest '*' characters
	private static String getFullSequence(Map<String, String> sequenceMap,
										  Map<String, List> symbolMap, 
										  AmbiguityPair ambiguityPair){
		
		String fullSequence = null;
		
		List<String> sequences = new ArrayList<String>();
		sequences.add(TestAmbiguity0620.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType1().getHaploid1()));
		sequences.add(TestAmbiguity0620.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType1().getHaploid2()));
		sequences.add(TestAmbiguity0620.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType2().getHaploid1()));
		sequences.add(TestAmbiguity0620.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType2().getHaploid2()));
		
		// The first sequence is taken, and a later one replaces it only with strictly fewer '*'.
		// Once the chosen sequence has no '*', the rest are skipped, and ties keep the earlier
		// sequence.
		for(String sequence : sequences){
			if (fullSequence != null && fullSequence.indexOf("*") <= -1)
				continue;
			
			if (fullSequence == null){
					fullSequence = sequence;
					continue;
				}
			if (countStars(fullSequence) > countStars(sequence))
				fullSequence = sequence;
		}
		return fullSequence;
		
	}
	
	// to optimize the primer to make the tm between MIN_PRIMER_TM and MAX_PRIMER_TM
	private static String optimizePrimerSequence(String fullSequence, String primer, boolean isRevComp){
		
		// Tm is computed with '.' characters removed, the same as in both tuning methods.
		double meltingTm = TestAmbiguity0620.calculateMeltingTemp(primer.replaceAll("\\.", ""));
		if(meltingTm < MIN_PRIMER_TM){
			return MaximizePrimerSequence(fullSequence, primer, isRevComp);
		}else if(meltingTm > MAX_PRIMER_TM){
			return MinimizePrimerSequence(fullSequence, primer, isRevComp);
		}
		return primer;
	}
	
	/**
	 * Drops the first character on each recursive step, in both orientations, until Tm is at most
	 * MAX_PRIMER_TM or the length without '.' is at most 16.
	 */
	private static String MinimizePrimerSequence(String fullSequence, String primer, boolean isRevComp){
		String newPrimer = primer;
		double meltingTm = TestAmbiguity0620.calculateMeltingTemp(primer.replaceAll("\\.", ""));
		if(meltingTm <= MAX_PRIMER_TM 
				|| primer.replaceAll("\\.", "").length() <= 16)
			return newPrimer;
		else{
			if(isRevComp)
				newPrimer = newPrimer.substring(1, newPrimer.length());
			else
				newPrimer = newPrimer.substring(1, newPrimer.length());
		}
		
		newPrimer = MinimizePrimerSequence(fullSequence, newPrimer, isRevComp);
		return newPrimer;
	}

	/**
	 * Recursion stops at Tm ≥ MIN_PRIMER_TM, at 25 bases, at a sequence edge or next to a '|'. The
	 * edge tests come before the '|' tests, so charAt is only reached when a neighbouring base
	 * exists.
	 */
	private static String MaximizePrimerSequence(String fullSequence, String primer, boolean isRevComp){
		String newPrimer = primer;
		double meltingTm = TestAmbiguity0620.calculateMeltingTemp(primer.replaceAll("\\.", ""));
		if(meltingTm >= MIN_PRIMER_TM 
				|| primer.replaceAll("\\.","").length() >= 25
				|| fullSequence.indexOf(newPrimer)>= fullSequence.length() - newPrimer.length()
				|| (isRevComp && fullSequence.indexOf(StringUtils.revCompSeq(newPrimer))+newPrimer.length() == fullSequence.length())
				|| (!isRevComp && fullSequence.indexOf(newPrimer) == 0)
				|| (isRevComp && fullSequence.charAt(fullSequence.indexOf(StringUtils.revCompSeq(newPrimer))+newPrimer.length())=='|')
				|| (!isRevComp && fullSequence.charAt(fullSequence.indexOf(newPrimer)-1)=='|')
				)
			return newPrimer;
		else{
			// A forward primer grows by the base before its first occurrence. A reverse primer
			// grows by the reverse complement of the base after its reverse-complemented match.
			if(isRevComp)
				newPrimer = StringUtils.revCompSeq(fullSequence.charAt(fullSequence.indexOf(StringUtils.revCompSeq(newPrimer))+newPrimer.length())+"")+ newPrimer ;
			else
				newPrimer = fullSequence.charAt(fullSequence.indexOf(newPrimer)-1) + newPrimer ;
		}
		
		newPrimer = MaximizePrimerSequence(fullSequence, newPrimer, isRevComp);
		return newPrimer;
	}

	// cuts a primer for the range start..end, kept on one side of the nearest '|' if there is one
	private static String getPrimer(int start, int end, String fullSequence, boolean isRevComp){
		String primer = null;
		// A forward primer is limited by the last '|' at or before end, and a reverse primer by
		// the first '|' at or after start.
		int index = isRevComp ? fullSequence.indexOf("|", start) : fullSequence.lastIndexOf("|", end);
		// The nearest '|' only limits the primer when it lies on the side the primer extends toward:
		// after start for reverse, before end for forward.
		if(index == -1 || (isRevComp && index < start) || (!isRevComp && index > end)){
			// A short window is widened to OPT_PRIMER_SIZE. For example, window 3..10 as forward
			// with no '|' gives substring(max(10-17, 0), 11), an 11-base primer, which Tm tuning
			// may lengthen.
			if(end-start+1 <= OPT_PRIMER_SIZE){
				if(isRevComp){
					primer = StringUtils.revCompSeq(fullSequence.substring(start, Math.min(start+OPT_PRIMER_SIZE,fullSequence.length())));
				}else{
					primer = fullSequence.substring(Math.max(end-OPT_PRIMER_SIZE+1, 0), end+1);
	
				}
			}else{
				primer = fullSequence.substring(start, end+1);
				if(isRevComp){
					primer = StringUtils.revCompSeq(primer);
				}
			}	
		}else{
			if(end-start+1 <= OPT_PRIMER_SIZE){
				if(isRevComp){
					primer = StringUtils.revCompSeq(fullSequence.substring(start, Math.min(start+OPT_PRIMER_SIZE, index)));
				}else{
					// The primer starts no earlier than just after the '|', so it never crosses
					// the boundary.
					primer = fullSequence.substring(Math.max(end-OPT_PRIMER_SIZE+1, index+1), end+1);
				}
			}else{
				primer = fullSequence.substring(start, end+1);
				if(isRevComp){
					primer = StringUtils.revCompSeq(primer);
				}
			}	
		}
		
		primer = optimizePrimerSequence(fullSequence, primer, isRevComp);
		// Returns null when the tuned primer is under MIN_PRIMER_SIZE, and callers then skip that
		// direction.
		return primer.length()< MIN_PRIMER_SIZE ? null : primer;
	}
		
	private static int countStars(String sequence){
		int count = 0;
		for(int i=0;i<sequence.length();i++){
			if( sequence.charAt(i) =='*')
				count++;
		}
		return count;
	}
}
