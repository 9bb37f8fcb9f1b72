/*
 * Adds primers to a starting primer set until ambiguities read from a file can be resolved against
 * a sequence alignment, then prints resolved and unresolved counts and per-primer statistics. main
 * tests each ambiguity through TestAmbiguity and passes unresolved ones down designPrimers,
 * testAndDesignPrimers, testAndDesign and getPrimer. getPrimer cuts a window from a representative
 * haplotype sequence and tunes its melting temperature through optimizePrimerSequence and its trim
 * and extend helpers. Accepted primers are written straight into the shared primerMap, so binding
 * sites and statistics lists are rebuilt from it after any design step. Report text gathered in a
 * StringBuffer is written to the output file at the end.
 */
package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResolveAmbiguity {
		
	private static boolean IS_MIN_SET = true;
	
	/**
	 * MAX_PRIMER_SIZE caps the span of a design window, OPT_PRIMER_SIZE is the length a short
	 * window is widened to, MIN_PRIMER_SIZE is the shortest primer getPrimer returns, and the TM
	 * bounds are compared with TestAmbiguity.calculateMeltingTemp results.
	 */
	private static int OPT_PRIMER_SIZE = 18;
	private static int MIN_PRIMER_SIZE = 16;
	private static int MAX_PRIMER_SIZE = 20;
	private static int OPT_PRIMER_TM = 52;
	private static int MIN_PRIMER_TM = 47;
	private static int MAX_PRIMER_TM = 60;

	public static void main(String[] args) throws Exception {
		
		// Six positional arguments are needed in this order; with fewer, indexing args throws
		// before any file is read.
		String type = args[0];
		File fastaAlignmentFile = new File(args[1]);
		File ambiguityFile = new File(args[2]);
		File symbolFile = new File(args[3]);
		File currentPrimerFile = new File(args[4]);
		File outputFile = new File(args[5]);
		
		Map<String, String> sequenceMap = TestAmbiguity.parseAlignmentFile(fastaAlignmentFile, type);		
	    // The primer file is parsed twice, so testedPrimerMap keeps the starting set while
	    // primerMap grows as primers are designed; buildMiniPrimerSetBasedOnPrimerSize receives
	    // both.
	    Map<String, String> testedPrimerMap = TestAmbiguity.parsePrimerFile(currentPrimerFile);
		
		Map<String, String> primerMap = TestAmbiguity.parsePrimerFile(currentPrimerFile);
		
		Map<String, Integer> bindingSitesMap = TestAmbiguity.getPrimerBindingSites(primerMap, sequenceMap);
		
		// Each line is one ambiguity; Java's split drops trailing empty strings, so a final
		// newline adds no empty entry.
		String[] ambiguities = FileManager.readTextFile(ambiguityFile).split("\n");
		Map<String, List> symbolMap = TestAmbiguity.parseSymbolFile(symbolFile, type);
		
		StringBuffer stringBuffer = new StringBuffer();
		
		List<Integer> primerStaticsList = TestAmbiguity.initPrimerStataicsList(primerMap);
		List<Integer> primerUniqueList = TestAmbiguity.initPrimerStataicsList(primerMap);
		
		int workedCount = 0;
		int failedCount = 0;
		
		AmbiguityTestResult ambiguityTestResult = null;
		
		System.out.println("Designed Primers: \n----------------------");
		for(String ambiguity : ambiguities){
			
			// An ambiguity the current primers leave unresolved goes to design, which may add
			// primers to primerMap.
			ambiguityTestResult = TestAmbiguity.testing(sequenceMap, symbolMap, primerMap, ambiguity, stringBuffer, bindingSitesMap, primerStaticsList, primerUniqueList, false);
			if(!ambiguityTestResult.isAllResolved() ){
				designPrimers(sequenceMap, symbolMap, primerMap, ambiguityTestResult, ambiguity);
				// Binding sites and both statistics lists are rebuilt from the enlarged primerMap;
				// testing the next ambiguity with the old ones would ignore the new primers.
				bindingSitesMap = TestAmbiguity.getPrimerBindingSites(primerMap, sequenceMap);
				primerStaticsList = TestAmbiguity.initPrimerStataicsList(primerMap);
				primerUniqueList = TestAmbiguity.initPrimerStataicsList(primerMap);
			}
		}
		System.out.println("----------------------\n");
		
		for(String ambiguity : ambiguities){
			// The second pass uses the final primer set with the flag true, and counts each
			// ambiguity once as resolved or unresolved.
			ambiguityTestResult = TestAmbiguity.testing(sequenceMap, symbolMap, primerMap, ambiguity, stringBuffer, bindingSitesMap, primerStaticsList, primerUniqueList, true);
			if(ambiguityTestResult.isAllResolved()){
				workedCount ++;
			}else{
				failedCount ++;
			}
		}
			
		System.out.println("\nStatistics: \n----------------------");
		System.out.println("total ambiguities:\t"+ambiguities.length);
		System.out.println("resolved:\t"+workedCount);
		System.out.println("unresolved:\t"+failedCount+"\n");
		int i = 0;
		// Statistics are matched to primers by position: the i-th key in primerMap's iteration
		// order is printed with entry i of each list.
		for(String primerId : primerMap.keySet()){
			System.out.println(primerId+"\t"+primerMap.get(primerId)+"\tworks\t"+primerStaticsList.get(i)+"\tunique\t"+primerUniqueList.get(i));
			i ++;
		}
		System.out.println("----------------------\n");
		
		TestAmbiguity.buildMiniPrimerSetBasedOnPrimerSize(sequenceMap, symbolMap, primerMap, ambiguities, stringBuffer, bindingSitesMap, primerStaticsList, primerUniqueList, testedPrimerMap, ambiguityFile, type);
		
		FileManager.writeTextFile(outputFile, stringBuffer.toString(), true);
		
	}
	
	private static void designPrimers(Map<String, String> sequenceMap, Map<String, List> symbolMap, Map<String, String> primerMap, AmbiguityTestResult ambiguityTestResult, String ambiguity){
		
		// An ambiguity whose result is not testable gets no new primers.
		if(!ambiguityTestResult.isTestable()){
			return;
		}
		
		testAndDesignPrimers(sequenceMap, symbolMap, primerMap, ambiguityTestResult, ambiguity);
	}
	
	
	private static void testAndDesignPrimers(Map<String, String> sequenceMap, Map<String, List> symbolMap, Map<String, String> primerMap, AmbiguityTestResult ambiguityTestResult, String ambiguity){
		
		List<AmbiguityPair> ambiguityPairs = ambiguityTestResult.getAmbiguityPairs();
		
		String fullSequence = null;
		List<Integer> variationPositions = null;
		String primer = null;
		
		List<Integer> primerStaticsList = null;
		List<Integer> primerUniqueList = null;
		Map<String, Integer> bindingSitesMap = null;
		
		AmbiguityTestResult newResult = null;
		
		for(AmbiguityPair ambiguityPair : ambiguityPairs){
			
			if(ambiguityPair.isResolved())continue;
			
			///Test before design a new primer
			bindingSitesMap = TestAmbiguity.getPrimerBindingSites(primerMap, sequenceMap);
			primerStaticsList = TestAmbiguity.initPrimerStataicsList(primerMap);
			primerUniqueList = TestAmbiguity.initPrimerStataicsList(primerMap);
			newResult = TestAmbiguity.testing(sequenceMap, symbolMap, primerMap, ambiguityPair, null, bindingSitesMap, primerStaticsList, primerUniqueList, false);
			if(newResult.isAllResolved()) continue;
			
			// Design works on one representative sequence and on the variation positions of
			// whichever diploid type differs at more sites.
			fullSequence = getFullSequence(sequenceMap, symbolMap, ambiguityPair);
			variationPositions = getMaxVariationPositions(sequenceMap, symbolMap, ambiguityPair);
			
			primer = testAndDesign(sequenceMap, symbolMap, primerMap, ambiguityPair, variationPositions, fullSequence);
			
			if(primer == null) continue;
			
			///Test after design a new primer
			bindingSitesMap = TestAmbiguity.getPrimerBindingSites(primerMap, sequenceMap);
			primerStaticsList = TestAmbiguity.initPrimerStataicsList(primerMap);
			primerUniqueList = TestAmbiguity.initPrimerStataicsList(primerMap);
			// After a primer is added the whole ambiguity is re-tested, and the loop stops once
			// all of its pairs are resolved.
			newResult = TestAmbiguity.testing(sequenceMap, symbolMap, primerMap, ambiguity, null, bindingSitesMap, primerStaticsList, primerUniqueList, false);
			
			if(newResult.isAllResolved()) break;

		}		
	}
	
	/**
	 * Groups the ascending variation positions into windows spanning at most MAX_PRIMER_SIZE bases
	 * and, for each closed window, tries a forward then a reverse primer; the first candidate not
	 * already in primerMap that alone resolves the pair is added and returned, otherwise null.
	 * Example: positions 3, 10, 19, 30 with no separators open at 3, keep growing at 19 since
	 * 19-3+1=17, and close at 19 because 30-3+1=28 exceeds 20, giving window 3..19.
	 */
	private static String testAndDesign(Map<String, String> sequenceMap, Map<String, List> symbolMap, Map<String, String> primerMap, AmbiguityPair ambiguityPair, List<Integer> variationPositions, String fullSequence){

		int start = -1;
		int end = -1; 
		String primer = null;
		AmbiguityTestResult newResult = null;
		
		Map<String, String> tmpMap = null;
		Map<String, Integer> tmpBindMap = null;
		List<Integer> tmpStaticsList = null;
		List<Integer> tmpUniqueList = null;

		// The loop stops one short of the last index because each step also reads position i+1, so
		// the last position is only reached as i+1.
		for(int i = 0; i < variationPositions.size()-1; i++){
			
			// A position holding '|' in the representative sequence is a separator and discards
			// any open window, so windows never cross it.
			if(fullSequence.charAt(variationPositions.get(i)) == '|'){
				start = -1;
				end = -1;
				continue;
			}			

			// When the next position is a separator, an open window is closed before it; if no
			// window has started, the step is skipped.
			if(fullSequence.charAt(variationPositions.get(i+1)) == '|'){
				if(start == -1) continue;
				end = variationPositions.get(i-1);
			}else if((variationPositions.get(i+1)-variationPositions.get(i)+1)<=MAX_PRIMER_SIZE){			
				if (start == -1) {
					start = variationPositions.get(i);
				}else{
					if((variationPositions.get(i+1)-start+1)> MAX_PRIMER_SIZE){
						end = variationPositions.get(i);
					}
				}
				
				//last position
				if((i+1==variationPositions.size()-1)&&(variationPositions.get(i+1)-start+1)<=MAX_PRIMER_SIZE){
					end = variationPositions.get(i+1);
				}
				
			}else{
				// A gap wider than MAX_PRIMER_SIZE closes an open window at the current position;
				// with no open window this lone position is passed over.
				if(start > -1){
					end = variationPositions.get(i);
				}
			}
			
			if(start > -1 && end > -1){
								
				primer = getPrimer(start, end, fullSequence, false);
				if(primer != null){
					// The candidate is tested alone in a one-entry map, so acceptance means it
					// resolves the pair by itself, apart from the existing primers.
					tmpMap = new HashMap<String, String>();
					tmpMap.put("tmp", primer);
					tmpBindMap = TestAmbiguity.getPrimerBindingSites(tmpMap, sequenceMap);
					tmpStaticsList = TestAmbiguity.initPrimerStataicsList(tmpMap);
					tmpUniqueList = TestAmbiguity.initPrimerStataicsList(tmpMap);
					
					if(!primerMap.containsValue(primer)){
						newResult = TestAmbiguity.testing(sequenceMap, symbolMap, tmpMap, ambiguityPair, null, tmpBindMap, tmpStaticsList, tmpUniqueList, false);
						if(newResult.isAllResolved()){
							// The new key is the map size plus one with F appended, so a fourth
							// primer is stored as 4F; reverse primers get R the same way.
							primerMap.put((primerMap.size()+1) + "F", primer);
							
							System.out.println("No. "+primerMap.size() + " forwardPrimer " + primer + " " + start +" " + end);
							
							return primer;
						}
					}
				}
				
				primer = getPrimer(start, end, fullSequence, true);
				if(primer != null){
					tmpMap = new HashMap<String, String>();
					tmpMap.put("tmp", primer);
					tmpBindMap = TestAmbiguity.getPrimerBindingSites(tmpMap, sequenceMap);
					tmpStaticsList = TestAmbiguity.initPrimerStataicsList(tmpMap);
					tmpUniqueList = TestAmbiguity.initPrimerStataicsList(tmpMap);
					
					if(!primerMap.containsValue(primer)){
						newResult = TestAmbiguity.testing(sequenceMap, symbolMap, tmpMap, ambiguityPair, null, tmpBindMap, tmpStaticsList, tmpUniqueList, false);
						if(newResult.isAllResolved()){
							primerMap.put((primerMap.size()+1) + "R", primer);
							
							System.out.println("No. "+primerMap.size() + " reversePrimer " + primer + " " + start +" " + end);
							
							return primer;
						}
					}
				}
				
				// If neither orientation works, the window is cleared and scanning goes on from
				// the next position.
				start = -1;
				end = -1;
			}
		
		}
		
		return null;
	}

	/**
	 * Returns ascending indices, within the shorter of the two haplotype sequences, where they
	 * differ and neither holds '*', plus indices where both hold '|', so separator positions reach
	 * testAndDesign along with the real differences.
	 */
	private static List<Integer> getVariationPositions(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			DiploidType diploidType) {
		List<Integer> variationPositions = new ArrayList<Integer>();

		String sequence1 = TestAmbiguity.getHaplotyleSequence(sequenceMap,
				symbolMap, diploidType.getHaploid1());
		String sequence2 = TestAmbiguity.getHaplotyleSequence(sequenceMap,
				symbolMap, diploidType.getHaploid2());
		for (int i = 0; i < Math.min(sequence1.length(), sequence2.length()); i++) {
			if ((sequence1.charAt(i) != sequence2.charAt(i))
					&& sequence1.charAt(i) != '*' && sequence2.charAt(i) != '*') {
				variationPositions.add(i);
			} else if (sequence1.charAt(i) == '|' && sequence2.charAt(i) == '|') {
				variationPositions.add(i);
			}
		}

		return variationPositions;
	}

	private static List<Integer> getMaxVariationPositions(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			AmbiguityPair ambiguityPair) {

		List<Integer> variationPositions1 = getVariationPositions(sequenceMap,
				symbolMap, ambiguityPair.getDiploidType1());
		List<Integer> variationPositions2 = getVariationPositions(sequenceMap,
				symbolMap, ambiguityPair.getDiploidType2());

		// Ties go to the first diploid type.
		return variationPositions1.size() >= variationPositions2.size() ? variationPositions1
				: variationPositions2;
	}

	/**
	 * Picks one of the pair's four haplotype sequences to cut primers from: the first, replaced by
	 * a later one only while the current choice contains '*' and the later one has fewer. Star
	 * counts 3, 1, 0, 2 pick the third, and a star-free choice is never replaced.
	 */
	private static String getFullSequence(Map<String, String> sequenceMap, Map<String, List> symbolMap, AmbiguityPair ambiguityPair){
		
		String fullSequence = null;
		
		List<String> sequences = new ArrayList<String>();
		
		sequences.add(TestAmbiguity.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType1().getHaploid1()));
		sequences.add(TestAmbiguity.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType1().getHaploid2()));
		sequences.add(TestAmbiguity.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType2().getHaploid1()));
		sequences.add(TestAmbiguity.getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType2().getHaploid2()));
		
		for(String sequence : sequences){
			if(fullSequence == null || fullSequence.indexOf("*")>-1){
				if(fullSequence == null){
					fullSequence = sequence;
				}else{
					if(countStars(fullSequence)>countStars(sequence)){
						fullSequence = sequence;
					}
				}
			}
		}
		
		return fullSequence;
	}
	
	private static String optimizePrimerSequence(String fullSequence, String primer, boolean isRevComp) {

		// '.' characters are removed before the temperature is computed, so they do not count
		// toward it.
		double meltingTm = TestAmbiguity.calculateMeltingTemp(primer.replaceAll(
				"\\.", ""));
		if (meltingTm < MIN_PRIMER_TM) {
			// primer too short
			return MaximizePrimerSequence(fullSequence, primer, isRevComp);
		} else if (meltingTm > MAX_PRIMER_TM) {
			// primer too long
			return MinimizePrimerSequence(fullSequence, primer, isRevComp);
		}

		return primer;
	}
	
	/**
	 * Drops the first character one step at a time until the temperature falls to MAX_PRIMER_TM or
	 * the length without '.' reaches 16; both orientations trim the same end.
	 */
	private static String MinimizePrimerSequence(String fullSequence, String primer, boolean isRevComp){
		
		String newPrimer = primer;
		
		if(! ( TestAmbiguity.calculateMeltingTemp(primer.replaceAll("\\.", ""))<=MAX_PRIMER_TM ||  primer.replaceAll("\\.", "").length()<=16 ) ){
			if(isRevComp){
				newPrimer = newPrimer.substring(1, newPrimer.length());
			} else{
				newPrimer = newPrimer.substring(1, newPrimer.length());
			} 
			newPrimer = MinimizePrimerSequence(fullSequence, newPrimer, isRevComp);
		}
		
		return newPrimer;
	}
	
	/**
	 * Grows the primer one base at a time from fullSequence until the temperature reaches
	 * MIN_PRIMER_TM or the length without '.' reaches 25. A forward primer gets the character just
	 * before its first occurrence prepended. A reverse primer gets the reverse complement of the
	 * character just after its reverse complement's first occurrence prepended. Growth also stops
	 * at the sequence edge or a '|', and a forward primer stops when it is not found.
	 */
	private static String MaximizePrimerSequence(String fullSequence, String primer, boolean isRevComp){
		
		String newPrimer = primer;
		
		// The edge checks come before the charAt checks, and short-circuiting means charAt only
		// reads one past the primer's occurrence once the edge checks have passed; reordering
		// could index outside fullSequence.
		if(! (TestAmbiguity.calculateMeltingTemp(primer.replaceAll("\\.", ""))>=MIN_PRIMER_TM || primer.replaceAll("\\.", "").length()>=25 
				|| (!isRevComp && fullSequence.indexOf(newPrimer) <= 0)
				|| (isRevComp && fullSequence.indexOf(StringUtils.revCompSeq(newPrimer))+newPrimer.length() >= fullSequence.length())
				||(isRevComp && fullSequence.charAt(fullSequence.indexOf(StringUtils.revCompSeq(newPrimer))+newPrimer.length()) == '|') 
				||(!isRevComp && fullSequence.charAt(fullSequence.indexOf(newPrimer)-1) == '|')
				)){
			if(isRevComp){
				newPrimer = StringUtils.revCompSeq(fullSequence.charAt(fullSequence.indexOf(StringUtils.revCompSeq(newPrimer))+newPrimer.length())+"")
					+newPrimer;
			}else{
				newPrimer = fullSequence.charAt(fullSequence.indexOf(newPrimer)-1)+newPrimer;
			}
			newPrimer = MaximizePrimerSequence(fullSequence, newPrimer, isRevComp);
		}
		
		return newPrimer;
	}

	/**
	 * Cuts a candidate for window start..end from fullSequence and reverse-complements it for the
	 * reverse orientation. Windows of at most OPT_PRIMER_SIZE bases are widened to 18, a forward
	 * one leftward from end and a reverse one rightward from start, clipped at the nearest
	 * separator or sequence edge; longer windows are used whole. Example: forward, start 3, end
	 * 10, no '|' at or before 10, gives substring(max(-7, 0), 11), an 11-base primer.
	 */
	private static String getPrimer(int start, int end, String fullSequence, boolean isRevComp){
		
		String primer = null;
		
		int index = isRevComp ? fullSequence.indexOf("|", start) : fullSequence.lastIndexOf("|", end);
		// The '|' test uses the nearest separator on the side the primer grows toward; without
		// one, the window is taken from the whole sequence without separator bounds.
		if(index != -1 && (isRevComp == false || index >= start) && (isRevComp == true || index <= end)){//keep the primer on its own side of the '|' separator
			if(end-start+1<=OPT_PRIMER_SIZE){
				if(isRevComp){
					primer = StringUtils.revCompSeq(fullSequence.substring(start, Math.min(start+OPT_PRIMER_SIZE, index)));
				}else{
					primer = fullSequence.substring(Math.max(end-OPT_PRIMER_SIZE+1, index+1), end+1);
				}
			}else{
				primer = fullSequence.substring(start, end+1);
				if(isRevComp){
					primer = StringUtils.revCompSeq(primer);
				}

			}
		}else{
			if(end-start+1<=OPT_PRIMER_SIZE){
				if(isRevComp){
					primer = StringUtils.revCompSeq(fullSequence.substring(start, Math.min(start+OPT_PRIMER_SIZE, fullSequence.length())));
				}else{
					primer = fullSequence.substring(Math.max(end-OPT_PRIMER_SIZE+1, 0), end+1);
				}
			}else{
				primer = fullSequence.substring(start, end+1);
				if(isRevComp){
					primer = StringUtils.revCompSeq(primer);
				}
			}
		}
		
		// A primer that is still shorter than MIN_PRIMER_SIZE characters after tuning, counting
		// any '.', gives null, and testAndDesign then skips that orientation.
		primer = optimizePrimerSequence(fullSequence, primer, isRevComp);
		if(primer.length()<MIN_PRIMER_SIZE){
			return null;
		}
		
		return primer;
	}
	
	/**
	 * Counts '*' characters; getFullSequence uses the count to rank haplotype sequences.
	 */
	private static int countStars(String sequence){
		
		int count = 0;
		for(int i = 0; i < sequence.length(); i++){
			if(sequence.charAt(i) == '*') count ++;
		}
		
		return count;
	}
}
