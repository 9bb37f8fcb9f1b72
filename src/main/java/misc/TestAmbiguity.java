/*
 * Checks whether a set of sequencing primers can tell apart the diploid genotypes listed as
 * ambiguous, then greedily shrinks the primer set. main parses the alignment, primer, ambiguity
 * and symbol files, finds each primer's reference binding site, and runs testing on every
 * ambiguity line. For each diploid, testing derives one pattern character and one predicted read
 * per primer, and testFullSet compares every pair of diploids. Two counter lists run parallel to
 * the primer map's insertion order and record how many pairs each primer resolves, and how many it
 * resolves alone; findRemoveTarget uses them to drop one primer per recursion step of
 * buildMiniPrimerSetBasedOnPrimerSize. The final set's statistics go to the console, and its
 * per-ambiguity working primers go to the output file.
 */
package misc;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TestAmbiguity {

	/**
	 * Length in bases of the predicted read taken from a binding site; makePrimerSequencingResult
	 * clips it at the sequence ends.
	 */
	private static int SEQUENCING_SIZE = 500;
	/**
	 * isShowsDifference does not compare read positions below this offset, counted from the primer
	 * end of the read, and reads shorter than it never show a difference.
	 */
	private static int Valid_SEQUENCE_START = 50;
	/**
	 * Percentage of resolved ambiguities that the reduced set must still reach for
	 * buildMiniPrimerSetBasedOnPercentage to keep removing primers.
	 */
	private static int RESOLUTION_LEVEL = 90;
	/**
	 * Floor on the primer count for buildMiniPrimerSetBasedOnPrimerSize: removal stops once the
	 * reduced set would fall below it.
	 */
	private static int PRIMER_NUMBER = 25;
	/**
	 * Inputs to calculateMeltingTemp, which divides the salt value by 1000 and multiplies the
	 * primer value by 1.0E-12.
	 */
	private static double SALT_CONCENTRATION = 50;
	private static double PRIMER_CONCENTRATION = 250;
	
	public static void main(String[] args) throws Exception{
		
		// Arguments in order are the sequence-name prefix, alignment, ambiguity list, primers,
		// symbol aliases and output file; fewer than six throws ArrayIndexOutOfBoundsException.
		String type = args[0];
		File fastaAlignmentFile = new File(args[1]);
		File ambiguityFile = new File(args[2]);
		File primerFile = new File(args[3]);
		File symbolFile = new File(args[4]);
		File outputFile = new File(args[5]);
		
		Map<String, String> sequenceMap = parseAlignmentFile(fastaAlignmentFile, type);
		
		Map<String, String> primerMap = parsePrimerFile(primerFile);
		// Expected 1-based site per primer name, used as the target window for the masked and
		// near-match searches.
		Map<String, Integer> bindingSitesMap = getPrimerBindingSites(primerMap, sequenceMap);
		
		// Both lists hold one zero per primer, in primer-map order; testing increments them in
		// place, so after the loop they describe the full primer set.
		List<Integer> primerStaticsList = initPrimerStataicsList(primerMap);
		List<Integer> primerUniqueList = initPrimerStataicsList(primerMap);
		
		// One ambiguity per line. A blank line yields no diploids and so no pairs, which
		// testFullSet counts as resolved.
		String[] ambiguities = FileManager.readTextFile(ambiguityFile).split("\n");
		
		Map<String, List> symbolMap = parseSymbolFile(symbolFile, type);
		
		StringBuffer stringBuffer = new StringBuffer();
		
		int workedCount = 0;
		int failedCount = 0;
		
		AmbiguityTestResult ambiguityTestResult = null;
		for(String ambiguity : ambiguities){
			// With isOutput true, every pair comparison in this full-set pass is printed; testing
			// does not write to stringBuffer.
			ambiguityTestResult = testing(sequenceMap, symbolMap, primerMap, 
					ambiguity, stringBuffer, bindingSitesMap, primerStaticsList, 
					primerUniqueList, true);
			if(ambiguityTestResult.isAllResolved()){
				workedCount++;
			}else{
				failedCount++;
			}
		}
		
		System.out.println("\nStatistics Max primer set: \n----------------------");
		System.out.println("total ambiguities:\t"+ambiguities.length);
		// The resolution percentage is a float; for example, 45 of 60 resolved prints 75.0.
		System.out.println("resolved:\t"+workedCount+" "+((workedCount*1.0f/((float)ambiguities.length)))*100);
		System.out.println("unresolved:\t"+failedCount+"\n");
		int i = 0;
		// primerMap is a LinkedHashMap, so position i in this key loop matches index i of both
		// counter lists.
		for(String primer : primerMap.keySet()){
			System.out.println(primer+"\t"+primerMap.get(primer)+"\tworks\t"+primerStaticsList.get(i)
					+"\tunique\t"+primerUniqueList.get(i));
			i++;
		}
		System.out.println("----------------------\n");
		
		// Starts the reduction with the full-set counters and an empty tested map, so
		// findRemoveTarget may pick any primer. Only testAndOutputPrimerLastPrimerSet appends to
		// stringBuffer, so the output file holds just the final set's lines.
		buildMiniPrimerSetBasedOnPrimerSize(sequenceMap, symbolMap, primerMap, ambiguities, stringBuffer,
				bindingSitesMap, primerStaticsList, primerUniqueList, new HashMap<String, String>(), ambiguityFile, type);
		
		FileManager.writeTextFile(outputFile, stringBuffer.toString(), true);
		
	}

	// picks the primer with the fewest unique resolutions, ties broken by fewest total resolutions
	private static int findRemoveTarget(List<Integer> primerStaticsList, List<Integer>primerUniqueList, Map<String, String> testedPrimerMap) {
		// A uniqueCount of -1 marks that no candidate has been taken yet; with no candidates the
		// method returns -1, which buildNewPrimerMap treats as removing nothing.
		int uniqueCount = -1;
		int index = -1;
		for(int i=0; i<primerUniqueList.size(); i++){
			// The first testedPrimerMap.size() indices are skipped, so only primers past that many
			// entries can be chosen; the callers here pass an empty map.
			if(i>= testedPrimerMap.size()){
				if(uniqueCount == -1 || uniqueCount > primerUniqueList.get(i)){
					uniqueCount = primerUniqueList.get(i);
					index = i;
				}else if(uniqueCount == primerUniqueList.get(i)){
					// Strict comparison keeps the earlier index on a full tie; for example, unique
					// counts [0,2,0] with totals [5,1,3] select index 2.
					if(primerStaticsList.get(index) > primerStaticsList.get(i)){
						uniqueCount = primerUniqueList.get(i);
						index = i;
					}
				}
			}
		}
		return index;
	}

	/**
	 * Copies primerMap in order without the entry at removeIndex, so later indices shift down by
	 * one; callers therefore build new counter lists for the new map instead of reusing the old
	 * ones.
	 */
	private static Map<String, String> buildNewPrimerMap(Map<String, String> primerMap, int removeIndex){
		Map<String, String> newPrimerMap = new LinkedHashMap<String, String>();
		int i = 0;
		String primer = null;
		for(Iterator<String> it = primerMap.keySet().iterator(); it.hasNext();){
			primer = it.next();
			if(i != removeIndex){
				newPrimerMap.put(primer, primerMap.get(primer));
			}
			i++;
		}
		return newPrimerMap;
		
	}
	
	/**
	 * Returns the first comma field of an ambiguity line, which is the first diploid as written.
	 */
	private static String buildDiploidType(String ambiguity){
		return ambiguity.split(",")[0];
	}
	
	private static void testAndOutputPrimerLastPrimerSet(Map<String, String> sequenceMap, 
			Map<String, List> symbolMap, Map<String, String> primerMap, 
			String[] ambiguities, StringBuffer stringBuffer, 
			Map<String, Integer> bindingSitesMap, File ambiguityFile, String type){

		int workedCount = 0;
		int failedCount = 0;
		
		AmbiguityTestResult ambiguityTestResult = null;
		// Fresh counters for the final set, so the printed works and unique figures describe only
		// this set.
		List<Integer> primerStaticsList = initPrimerStataicsList(primerMap);
		List<Integer> primerUniqueList = initPrimerStataicsList(primerMap);
		for(String ambiguity : ambiguities){
			ambiguityTestResult = testing(sequenceMap, symbolMap, primerMap, 
					ambiguity, stringBuffer, bindingSitesMap, primerStaticsList, 
					primerUniqueList, false);
			if(ambiguityTestResult.isAllResolved()){
				workedCount++;
				// A resolved ambiguity can still have no common working primer when no single
				// primer separates every pair by read difference; such lines are counted but not
				// written.
				if(ambiguityTestResult.getWorkingPrimers().size() > 0){
					System.out.println(buildDiploidType(ambiguity)+","+formatPrimers(ambiguityTestResult.getWorkingPrimers()));
					// Each written line is the first diploid followed by the working primer names,
					// each with a trailing comma, such as "X*1+X*2,P3,P7,".
					stringBuffer.append(buildDiploidType(ambiguity)+","+formatPrimers(ambiguityTestResult.getWorkingPrimers())).append("\n");
				}
			}else{
				failedCount++;
			}
		}
		
		System.out.println("\nStatistics Min primer set: \n----------------------");
		System.out.println("total ambiguities:\t"+ambiguities.length);
		System.out.println("resolved:\t"+workedCount+" "+((workedCount*1.0f/((float)ambiguities.length)))*100);
		System.out.println("unresolved:\t"+failedCount+"\n");
		int i = 0;
		for(String primer : primerMap.keySet()){
			// The melting temperature is computed on the primer sequence with every '.' removed.
			System.out.println(primer+"\t"+primerMap.get(primer)+"\t"+
					calculateMeltingTemp(primerMap.get(primer).replaceAll("\\.", ""))+
					"\tworks\t"+primerStaticsList.get(i)
					+"\tunique\t"+primerUniqueList.get(i));
			i++;
		}
		System.out.println("----------------------\n");
		
		
	}
	
	/**
	 * Puts a comma after each name, including the last; an empty list gives an empty string.
	 */
	private static String formatPrimers(List<String> primers) {
		StringBuilder stringBuilder = new StringBuilder();
		for(String primer : primers){
			stringBuilder.append(primer).append(",");
		}
		return stringBuilder.toString();
	}

	/**
	 * Nearest-neighbour estimate: Tm = 1000·ΣΔH / (ΣΔS + 1.987·ln(Cp/4)) − 273.15 +
	 * 16.6·log10(salt), with ΔS starting at -10.8 and the sums taken from the PrimerConstants
	 * tables.
	 */
	public static double calculateMeltingTemp(String primerSequence){
		
		double m_meltingTemp = 0;
		double theH = 0;
		double theS = -10.8;
		DecimalFormat fmt = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US));
		fmt.setMaximumFractionDigits (1);
		// Sums nearest-neighbour terms over every adjacent base pair; a pair absent from ATGC_LIST,
		// such as one with a degenerate base, is skipped. The caller strips '.' first.
		for (int i=0; i<primerSequence.length()-1; i++) {
			String theStr = primerSequence.substring(i,i+2);
			// pos indexes the parallel DELTAH_LIST and DELTAS_LIST arrays.
			List theList = Arrays.asList(PrimerConstants.ATGC_LIST);
			int pos = theList.indexOf(theStr);
			if(pos == -1){
				continue;
			}
			theH += PrimerConstants.DELTAH_LIST[pos];
			theS += PrimerConstants.DELTAS_LIST[pos];
		}
		
		
		// With the defaults the log terms are fixed: 1.987·ln(250e-12/4) ≈ -46.7 and
		// 16.6·log10(0.05) ≈ -21.6. A sequence with no tabled pair keeps ΔH at 0 and therefore
		// gives -294.7.
		m_meltingTemp = (1000*(theH))/
		(theS+(1.987*Math.log(PRIMER_CONCENTRATION*1.0E-12/4.0)))-273.15
		+(16.6*(Math.log(SALT_CONCENTRATION*(1.0/1000.0)))/Math.log(10.0));
		
		// Rounded to one decimal through DecimalFormat, with US symbols and no grouping so that
		// parseDouble can read it back.
		String s = fmt.format(m_meltingTemp);
		m_meltingTemp = Double.parseDouble(s);
		
		return m_meltingTemp;
	}
	
	/**
	 * Returns the key at the given position in iteration order, or null when the index is negative
	 * or past the end; this turns counter and pattern indices back into primer names.
	 */
	private static String getPrimerName(Map<String, String> primerMap, int index){
		int i = 0;
		for(String primer : primerMap.keySet()){
			if(i == index){
				return primer;
			}
			i++;
		}
		return null;
	}
	
	/**
	 * Each call removes one primer and re-tests every ambiguity with the reduced set, producing
	 * the counters for the next choice. It recurses while the reduced set still has at least
	 * PRIMER_NUMBER primers.
	 */
	public static void buildMiniPrimerSetBasedOnPrimerSize(Map<String, String> sequenceMap, 
			Map<String, List> symbolMap, Map<String, String> primerMap, 
			String[] ambiguities, StringBuffer stringBuffer, 
			Map<String, Integer> bindingSitesMap, 
			List<Integer> primerStaticsList, 
			List<Integer> primerUniqueList, Map<String, String> testedPrimerMap,
			File ambiguityFile, String type){

		int index = findRemoveTarget(primerStaticsList, primerUniqueList, testedPrimerMap);

		Map<String, String> newPrimerMap = buildNewPrimerMap(primerMap, index);
		List<Integer> newPrimerStaticsList = initPrimerStataicsList(newPrimerMap);
		List<Integer> newPrimerUniqueList = initPrimerStataicsList(newPrimerMap);
		
		int workedCount = 0;
		int failedCount = 0;
		
		AmbiguityTestResult ambiguityTestResult = null;
		for(String ambiguity : ambiguities){
			ambiguityTestResult = testing(sequenceMap, symbolMap, newPrimerMap, 
					ambiguity, stringBuffer, bindingSitesMap, newPrimerStaticsList, 
					newPrimerUniqueList, false);
			if(ambiguityTestResult.isAllResolved()){
				workedCount++;
			}else{
				failedCount++;
			}
		}
		
		// Once the reduced set drops below the floor, output uses primerMap, the set before this
		// removal. Starting from 30 primers, the calls remove down to 25 and the 24-primer trial
		// is discarded; starting from 20, all 20 are output.
		if(newPrimerMap.size() >= PRIMER_NUMBER && index != -1){
			// Prints the removed primer and the resolution percentage of the set without it.
			System.out.println("remove "+getPrimerName(primerMap, index)+" "+
					(workedCount*1.0f/((float)ambiguities.length)*100));
			
			buildMiniPrimerSetBasedOnPrimerSize(sequenceMap, symbolMap, 
					newPrimerMap, ambiguities, stringBuffer, bindingSitesMap, 
					newPrimerStaticsList, newPrimerUniqueList, testedPrimerMap,
					ambiguityFile, type);	
		}else{
			testAndOutputPrimerLastPrimerSet(sequenceMap, symbolMap, 
					primerMap, ambiguities, stringBuffer, bindingSitesMap, 
					ambiguityFile, type);
		}
	}
	
	/**
	 * Uses the same removal loop as the size-based variant, but keeps removing while the reduced
	 * set still resolves at least RESOLUTION_LEVEL percent of the ambiguities.
	 */
	public static void buildMiniPrimerSetBasedOnPercentage(Map<String, String> sequenceMap, 
			Map<String, List> symbolMap, Map<String, String> primerMap, 
			String[] ambiguities, StringBuffer stringBuffer, 
			Map<String, Integer> bindingSitesMap, 
			List<Integer> primerStaticsList, 
			List<Integer> primerUniqueList, Map<String, String> testedPrimerMap,
			File ambiguityFile, String type){
		
		int index = findRemoveTarget(primerStaticsList, primerUniqueList, testedPrimerMap);
		
		Map<String, String> newPrimerMap = buildNewPrimerMap(primerMap, index);
		List<Integer> newPrimerStaticsList = initPrimerStataicsList(newPrimerMap);
		List<Integer> newPrimerUniqueList = initPrimerStataicsList(newPrimerMap);
		
		int workedCount = 0;
		int failedCount = 0;
		
		AmbiguityTestResult ambiguityTestResult = null;
		for(String ambiguity : ambiguities){
			ambiguityTestResult = testing(sequenceMap, symbolMap, newPrimerMap, 
					ambiguity, stringBuffer, bindingSitesMap, newPrimerStaticsList, 
					newPrimerUniqueList, false);
			if(ambiguityTestResult.isAllResolved()){
				workedCount++;
			}else{
				failedCount++;
			}
		}
		
		// For example, 57 of 60 resolved (95.0) continues, while 53 of 60 (88.3) stops and outputs
		// primerMap, the set before this removal.
		if((workedCount*1.0f/((float)ambiguities.length)*100) >= RESOLUTION_LEVEL && index != -1){
			System.out.println("remove "+getPrimerName(primerMap, index)+" "+
					(workedCount*1.0f/((float)ambiguities.length)*100));
			
			buildMiniPrimerSetBasedOnPercentage(sequenceMap, symbolMap, 
					newPrimerMap, ambiguities, stringBuffer, bindingSitesMap, 
					newPrimerStaticsList, newPrimerUniqueList, new HashMap<String, String>(),
					ambiguityFile, type);	
		}else{
			testAndOutputPrimerLastPrimerSet(sequenceMap, symbolMap, 
					primerMap, ambiguities, stringBuffer, bindingSitesMap, 
					ambiguityFile, type);
		}
		
	}
	
	/**
	 * Builds an alias table from lines whose first field starts with type and has no '/'. The text
	 * after the field's first '*' becomes the key, and each later field starting with type
	 * contributes its own text after '*'; with type X, "X*a,X*b,Y*c,X*d" maps a to [b, d]. A later
	 * line with the same key replaces the earlier list.
	 */
	public static Map<String, List> parseSymbolFile(File symbolFile, String type){
		Map<String, List> symbolMap = new HashMap<String, List>();
		String[] lines = FileManager.readTextFile(symbolFile).split("\n");
		String[] info = null;
		List<String> list = null;
		for(String line : lines){
			info = line.trim().split(",");
			if(info[0].indexOf("/")<0 && info[0].startsWith(type)){
				list = new ArrayList<String>();
				for(int i=1; i<info.length; i++){
					if(info[i].trim().startsWith(type)){
						list.add(info[i].trim().split("\\*")[1]);
					}
				}
				symbolMap.put(info[0].trim().split("\\*")[1], list);
			}
		} 
		return symbolMap;
	}
	
	/**
	 * Returns one zero per primer, indexed in step with primerMap's iteration order, which every
	 * counter update relies on.
	 */
	public static List<Integer> initPrimerStataicsList(Map<String, String> primerMap){
		List<Integer> primerStaticsList = new ArrayList<Integer>();
		for(String primer : primerMap.keySet()){
			primerStaticsList.add(0);
		}
		return primerStaticsList;
	}
	
	// first match in any sequence (forward, then reverse complement) wins, 1-based position
	public static Map<String, Integer> getPrimerBindingSites(Map<String, String> primerMap, Map<String, String> sequenceMap){
		String primerSequence = null;
		Map<String, Integer> map = new HashMap<String, Integer>();
		for(String primer : primerMap.keySet()){
			primerSequence = primerMap.get(primer);
			// sequenceMap is a HashMap, so file order does not decide which haplotype supplies the
			// position when several contain the primer.
			for(String sequence : sequenceMap.values()){
				if(sequence.indexOf(primerSequence) > -1){
					// Stored 1-based, so a match at index 0 is recorded as 1; for a
					// reverse-complement match this is the start of the complementary text.
					map.put(primer, sequence.indexOf(primerSequence)+1);
					break;
				}
				if(sequence.indexOf(StringUtils.revCompSeq(primerSequence)) > -1){
					map.put(primer, sequence.indexOf(StringUtils.revCompSeq(primerSequence))+1);
					break;
				}
			}
		}
		
		// Primers without an entry later get a null target position, which disables the masked and
		// near-match searches for them.
		for(String primer : primerMap.keySet()){
			if(!map.containsKey(primer)){
				System.out.println("no binding site "+primer+" "+primerMap.get(primer));
			}
		}
		
		return map;
	}
	
	/**
	 * Tests a prebuilt pair by filling in both diploids' patterns from their haplotype sequences
	 * and running the shared pair test. No null check is made here, so callers must ensure every
	 * haplotype has a sequence.
	 */
	public static AmbiguityTestResult testing(Map<String, String> sequenceMap, 
			Map<String, List> symbolMap, Map<String, String> primerMap, 
			AmbiguityPair ambiguityPair, StringBuffer stringBuffer,
			 Map<String, Integer> bindingSitesMap, List<Integer> primerStaticsList,
			 List<Integer> primerUniqueList, boolean isOutput){
		List<DiploidType> types = new ArrayList<DiploidType>();
		
		getPattern(ambiguityPair.getDiploidType1(), getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType1().getHaploid1()),
				getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType1().getHaploid2()), primerMap, bindingSitesMap);
		types.add(ambiguityPair.getDiploidType1());
		getPattern(ambiguityPair.getDiploidType2(), getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType2().getHaploid1()),
				getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType2().getHaploid2()), primerMap, bindingSitesMap);
		types.add(ambiguityPair.getDiploidType2());
		
		return testing(sequenceMap, primerMap, types, stringBuffer, bindingSitesMap,
				 primerStaticsList, primerUniqueList, isOutput);
	}
	
	/**
	 * Parses one ambiguity line, a comma-separated list of diploids, builds each diploid's pattern
	 * and reads, and hands the list to the pair test. If any haplotype has no sequence, directly
	 * or through an alias, the whole line is marked untestable before any counter changes.
	 */
	public static AmbiguityTestResult testing(Map<String, String> sequenceMap, 
			Map<String, List> symbolMap, Map<String, String> primerMap, 
			String ambiguity, StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList, boolean isOutput){
		if(isOutput){
			System.out.println("**********************");
		}
		String[] data = ambiguity.split(",");
		DiploidType diploidType = null;
		AmbiguityTestResult ambiguityTestResult = new AmbiguityTestResult();
		
		List<DiploidType> types = new ArrayList<DiploidType>();
		String sequence1 = null;
		String sequence2 = null;
		boolean abortTest = false;
		for(String info : data){
			// Empty fields, such as the one after a trailing comma, are skipped.
			if(info.trim().length()>0){
				diploidType = parseDiploid(info, sequenceMap);
				
				sequence1 = getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid1());
				if(sequence1 == null){
					if(isOutput){
						System.out.println("no seq for "+diploidType.getHaploid1());
					}
					abortTest = true;
					break;
				}
				
				sequence2 = getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid2());
				if(sequence2 == null){
					if(isOutput){
						System.out.println("no seq for "+diploidType.getHaploid2());
					}
					abortTest = true;
					break;
				}
				
				getPattern(diploidType, sequence1, sequence2, primerMap, bindingSitesMap);
				types.add(diploidType);
			}
		}
		
		if(abortTest){
			if(isOutput){
				System.out.println("Can not test...  ");
			}
			ambiguityTestResult.setTestable(false);
			return ambiguityTestResult;
		}
		
		return testing(sequenceMap, primerMap, types, stringBuffer, bindingSitesMap, 
				 primerStaticsList, primerUniqueList, isOutput);
	}
	
	/**
	 * Looks the haplotype up directly, then through its alias list in listed order; returns the
	 * first sequence found, or null.
	 */
	public static String getHaplotyleSequence(Map<String, String> sequenceMap, 
			Map<String, List> symbolMap, String haplotype){
		String sequence1 = sequenceMap.get(haplotype);
		if(sequence1 == null){
			if(symbolMap.containsKey(haplotype)){
				List<String> symbols = symbolMap.get(haplotype);
				for(String symbol : symbols){
					if(sequenceMap.get(symbol) != null){
						sequence1 = sequenceMap.get(symbol);
						break;
					}
				}
			}
		}
		return sequence1;
	}
	
	/**
	 * Pairs every diploid with each later one, so n diploids give n(n-1)/2 pairs: 3 give 3, and 1
	 * gives none. With no pairs, testFullSet finds nothing unresolved.
	 */
	private static AmbiguityTestResult testing(Map<String, String> sequenceMap, Map<String, String> primerMap, 
			List<DiploidType> types, StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap, 
			List<Integer> primerStaticsList, List<Integer> primerUniqueList, boolean isOutput){
		AmbiguityTestResult ambiguityTestResult = new AmbiguityTestResult();
		
		List<AmbiguityPair> ambiguityPairs = new ArrayList<AmbiguityPair>();
		DiploidType diploidType1 = null;
		DiploidType diploidType2 = null;
		AmbiguityPair ambiguityPair = null;
		for(int i=0; i<types.size(); i++){
			diploidType1 = types.get(i);
			for(int j=i+1; j<types.size(); j++){
				diploidType2 = types.get(j);
				ambiguityPair = new AmbiguityPair();
				ambiguityPair.setDiploidType1(diploidType1);
				ambiguityPair.setDiploidType2(diploidType2);
				ambiguityPairs.add(ambiguityPair);
			}
		}
		
		ambiguityTestResult.setAmbiguityPairs(ambiguityPairs);
		
		testFullSet(ambiguityTestResult, primerStaticsList, primerUniqueList, primerMap, isOutput);
		
		return ambiguityTestResult;
		
	}

	/**
	 * An ambiguity counts as resolved only when every pair has at least one separating primer.
	 * Counters are still updated for the pairs that were separated, even when others were not.
	 */
	private static void testFullSet(AmbiguityTestResult ambiguityTestResult,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList, 
			Map<String, String> primerMap,boolean isOutput) {
		boolean isAllResolved = true;
		List<List> workList = new ArrayList<List>();
		for(AmbiguityPair ambiguityPair: ambiguityTestResult.getAmbiguityPairs()){
			if(isOutput){
				System.out.println("Checking diff between "+ambiguityPair.getDiploidType1().getHaploid1()+"+"+
						ambiguityPair.getDiploidType1().getHaploid2()+" and "+
						ambiguityPair.getDiploidType2().getHaploid1()+"+"+
						ambiguityPair.getDiploidType2().getHaploid2()+"\n"+
						"binding pattern: "+ambiguityPair.getDiploidType1().getPattern()+" "+
						ambiguityPair.getDiploidType2().getPattern());
			}
			// tmpList gathers the indices of primers that separate this pair; an index appears at
			// most once, because the pattern check and the read check need different pattern
			// characters.
			List<Integer> tmpList = new ArrayList<Integer>();
			if(!isSamePattern(ambiguityPair, tmpList, primerMap, isOutput)){
				workList.add(tmpList);
			}else{
				isAllResolved = false;
				if(isOutput){
					System.out.println("--can not resolve "+ambiguityPair.getDiploidType1().getPattern());
				}
			}
		}
		
		if(isAllResolved){
			ambiguityTestResult.setAllResolved(true);
			ambiguityTestResult.setWorkingPrimers(getAmbiguityTestResultPrimers(ambiguityTestResult, primerMap));
		
			if(isOutput){
				System.out.println("ambiguity resloved!");
			}
		}
		
		// Each separating primer gains one per pair it separates, and a pair separated by exactly
		// one primer also raises that primer's unique count. For example, a pair separated only by
		// primer 4 adds 1 to both counts at index 4.
		for(List<Integer> list : workList){
			for(Integer index : list){
				int count = primerStaticsList.get(index)+1;
				primerStaticsList.set(index, count);
			}
			if(list.size() == 1){
				int count = primerUniqueList.get(list.get(0))+1;
				primerUniqueList.set(list.get(0), count);
			}
		}
	}
	
	/**
	 * Keeps primers listed as working for every pair. Working lists come only from read
	 * differences, so a primer that separates a pair only by binding pattern is not included; with
	 * no pairs, every primer qualifies.
	 */
	private static List<String> getAmbiguityTestResultPrimers(AmbiguityTestResult ambiguityTestResult, Map<String, String> primerMap){
		List<String> allWorkingPrimers = new ArrayList<String>();
		boolean allworked = true;
		List<String> thisWorkingPrimers = null;
		for(String primer : primerMap.keySet()){
			allworked = true;
			for(AmbiguityPair ambiguityPair: ambiguityTestResult.getAmbiguityPairs()){
				thisWorkingPrimers = ambiguityPair.getWorkingPrimers();
				if(!thisWorkingPrimers.contains(primer)){
					allworked = false;
					break;
				}
			}
			if(allworked){
				allWorkingPrimers.add(primer);
			}
		}
		return allWorkingPrimers;
	}

	/**
	 * Returns false when some primer separates the two diploids, recording each such index in
	 * tmpList and the read-based ones as working primers. Both patterns come from the same
	 * primerMap, so they have equal length.
	 */
	private static boolean isSamePattern(AmbiguityPair ambiguityPair, List<Integer> tmpList,
			Map<String, String> primerMap, boolean isOutput) {
		boolean isSamePattern = true;
		
		
		for(int i=0; i<ambiguityPair.getDiploidType1().getPattern().length(); i++){
			// Pattern characters are '0', '1', '2' or '?', so this passes only where one diploid
			// has '0' and the other '1': the primer binds one haplotype of one diploid and neither
			// haplotype of the other.
			if(ambiguityPair.getDiploidType1().getPattern().charAt(i) != '?' &&
				ambiguityPair.getDiploidType2().getPattern().charAt(i) != '?' && 
				ambiguityPair.getDiploidType1().getPattern().charAt(i) != '2' &&
				ambiguityPair.getDiploidType2().getPattern().charAt(i) != '2' &&
				ambiguityPair.getDiploidType1().getPattern().charAt(i) != ambiguityPair.getDiploidType2().getPattern().charAt(i)){
				if(isOutput){
					System.out.println("--Difference on sequencing pattern "+ambiguityPair.getDiploidType1().getPattern()+" "
							+ambiguityPair.getDiploidType2().getPattern());
				}
				isSamePattern = false;
				ambiguityPair.setResolved(true);
				tmpList.add(i);
			}
		}
		
		String sequence1 = null;
		String sequence2 = null;
		List<String> workingPrimers = new ArrayList<String>();
		for(int i=0; i<ambiguityPair.getDiploidType1().getPattern().length(); i++){
			// Reads are compared only where both diploids have a single-haplotype read, and the
			// direction is taken from the first diploid.
			if(ambiguityPair.getDiploidType1().getPattern().charAt(i) == '1' &&
				ambiguityPair.getDiploidType2().getPattern().charAt(i) == '1'){
				sequence1 = ambiguityPair.getDiploidType1().getSequences().get(i);
				sequence2 = ambiguityPair.getDiploidType2().getSequences().get(i);
				
				if(isShowsDifference(sequence1, sequence2, 
						ambiguityPair.getDiploidType1().getRevComps().charAt(i), i+1, isOutput)){
					isSamePattern = false;
					ambiguityPair.setResolved(true);
					workingPrimers.add(getPrimerName(primerMap, i));
					tmpList.add(i);
					if(isOutput){
						System.out.println(getPrimerName(primerMap, i) +" works, binding site: "+
								ambiguityPair.getDiploidType1().getBindingSite().get(i)+" "+
								ambiguityPair.getDiploidType1().getRevComps().charAt(i));
					}
				}
			}
		}
		ambiguityPair.setWorkingPrimers(workingPrimers);
		return isSamePattern;
	}

	/**
	 * Compares two predicted reads beyond the first Valid_SEQUENCE_START positions, counted from
	 * the primer end: forward reads from their start, reverse reads from their end. Positions
	 * where either read has '*' are ignored, and a direction other than 'f' or 'r' yields false.
	 */
	private static boolean isShowsDifference(String sequence1,
			String sequence2, char direction, int index, boolean isOutput) {
		
		boolean isDiff = false;
		
		if(Math.min(sequence1.length(), sequence2.length()) < Valid_SEQUENCE_START){
			return false;
		}
		
		if(direction == 'f'){
			// Forward reads start at the primer site, so the same index is the same distance from
			// the primer in both reads; with reads of 500 and 480 bases, indices 50 to 479 are
			// compared.
			for(int i=Valid_SEQUENCE_START; i<Math.min(sequence1.length(), sequence2.length()); i++){
				if(sequence1.charAt(i) != sequence2.charAt(i)
						&& sequence1.charAt(i) != '*' && sequence2.charAt(i) != '*'){
					// The loop does not stop at the first difference, so with isOutput every
					// differing position is printed.
					isDiff = true;
					// The printed context is up to five bases on either side, with the differing
					// base in upper case; a difference at 60 shows 55–59, then 60, then 61–65.
					int start = (i>= 5 ? i-5 : 0);
					int end = (i+6 > (Math.min(sequence1.length(), sequence2.length())) ?
							(Math.min(sequence1.length(), sequence2.length())) : i+6);
					if(isOutput){
						System.out.println("	shows different at " +
							sequence1.substring(start, i).toLowerCase() + 
							sequence1.charAt(i) + 
							sequence1.substring(i+1, end).toLowerCase() + " vs " +
							sequence2.substring(start, i).toLowerCase() + 
							sequence2.charAt(i) + 
							sequence2.substring(i+1, end).toLowerCase());
					}
				}
			}
		}else if(direction == 'r'){
			// Reverse reads end at the primer site, so offset i from the end of each read is
			// compared, from 50 up to the shorter length; lengths 500 and 480 compare offsets 50
			// to 480.
			for(int i=Valid_SEQUENCE_START; i<=Math.min(sequence1.length(), sequence2.length()); i++){
				if(sequence1.charAt(sequence1.length()-i) != sequence2.charAt(sequence2.length()-i)
						&& sequence1.charAt(sequence1.length()-i) != '*' && 
						sequence2.charAt(sequence2.length()-i) != '*'){
					isDiff = true;
					// The printing window is computed from sequence1's length and applied to
					// sequence2 as well; if it falls outside a read, the catch prints the bounds
					// and both reads instead.
					int start = (sequence1.length()-i >= 5 ? sequence1.length()-i-5 : 0);
					int end = (sequence1.length()-i+6 > (Math.min(sequence1.length(), sequence2.length())) ?
							(Math.min(sequence1.length(), sequence2.length())) : sequence1.length()-i+6);
					if(isOutput){
						try{
							System.out.println("	shows different at " +
								sequence1.substring(start, sequence1.length()-i).toLowerCase() +
								sequence1.charAt(sequence1.length()-i) +
								sequence1.substring(sequence1.length()-i+1, end).toLowerCase() + " vs " +
								sequence2.substring(start, sequence2.length()-i).toLowerCase() +
								sequence2.charAt(sequence2.length()-i) + 
								sequence2.substring(sequence2.length()-i+1, end).toLowerCase());
						}catch(StringIndexOutOfBoundsException e){
							System.out.println(start+" !!!!!!!!!!!! "+end+" "+sequence1.length()+" "+sequence2.length()+" "+(i));
							System.out.println(sequence1);
							System.out.println(sequence2);
						}
					}
				}
			}
		}
		
		if(isDiff){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * For each primer in map order, searches both haplotype sequences and appends one entry each
	 * to the pattern string, direction string, read list and binding-site list. Index i of all
	 * four therefore refers to primer i; bindingSitesMap may lack the primer, which gives a null
	 * target.
	 */
	private static void getPattern(DiploidType diploidType, String sequence1,
			String sequence2, Map<String, String> primerMap, Map<String, Integer> bindingSitesMap) {
		String pattern = "";
		List<String> sequences = new ArrayList<String>();
		PrimerSequencingResult result1 = null;
		PrimerSequencingResult result2 = null;
		String sequence = null;
		String revComps = "";
		List<Integer> bindSites = new ArrayList<Integer>();
		for(String primer : primerMap.keySet()){
			result1 = findPrimerBindingSite(sequence1, primerMap.get(primer), 
					diploidType.getHaploid1(), bindingSitesMap.get(primer));
			result2 = findPrimerBindingSite(sequence2, primerMap.get(primer), 
					diploidType.getHaploid2(), bindingSitesMap.get(primer));
			sequence = combineSequence(result1, result2);
			pattern += getPrimerPattern(result1, result2);
			revComps += getPrimerRevComp(result1, result2);
			sequences.add(sequence);
			bindSites.add(getBindingSite(result1, result2));
		}
		diploidType.setPattern(pattern);
		diploidType.setSequences(sequences);
		diploidType.setRevComps(revComps);
		diploidType.setBindingSite(bindSites);
	}
	
	/**
	 * Prefers the first haplotype's position; returns -1 when neither binds.
	 */
	private static int getBindingSite(PrimerSequencingResult result1, PrimerSequencingResult result2) {
		if(result1 != null){
			return result1.getBindingPosistion();
		}else if(result2 != null){
			return result2.getBindingPosistion();
		}else{
			return -1;
		}
	}
	
	/**
	 * Returns 'f' for forward and 'r' for reverse complement, taken from the first haplotype when
	 * it binds, or '0' when neither does.
	 */
	private static String getPrimerRevComp(PrimerSequencingResult result1,
			PrimerSequencingResult result2) {
		if(result1 != null){
			return (result1.isReverseComplement()?"r":"f");
		}else if(result2 != null){
			return (result2.isReverseComplement()?"r":"f");
		}else{
			return "0";
		}
	}

	// '0' no binding, '?' unknown, '2' binds both haploids, '1' binds one haploid
	private static char getPrimerPattern(PrimerSequencingResult result1,
			PrimerSequencingResult result2) {
		if(result1 == null && result2 == null){
			return '0';
		}else{
			if(result1 != null && result1.isUnknown()){
				return '?';
			}
			if(result2 != null && result2.isUnknown()){
				return '?';
			}
			if(result1 != null && result2 != null){
				return '2';
			}else{
				return '1';
			}
		}
	}
	
	/**
	 * A usable read exists only when exactly one haplotype binds and neither result is unknown.
	 * Otherwise it returns null for none or unknown, or an empty string when both bind;
	 * isSamePattern compares reads only at '1' positions.
	 */
	private static String combineSequence(PrimerSequencingResult result1, 
			PrimerSequencingResult result2) {
		if(result1 == null && result2 == null){
			return null;
		}else{
			if(result1 != null && result1.isUnknown()){
				return null;
			}
			if(result2 != null && result2.isUnknown()){
				return null;
			}
			if(result1 != null && result2 != null){
				return "";
			}
			if(result1 == null){
				return result2.getSequence();
			}else{
				return result1.getSequence();
			}
		}
	}

	/**
	 * Tries a normal search first. Only when that fails and the reference window at targetPostion
	 * contains '*' does it retry with the matching primer positions masked.
	 */
	private static PrimerSequencingResult findPrimerBindingSite(
			String sequence, String primerSeq, String haploid, Integer targetPostion) {
		
		PrimerSequencingResult primerSequencingResult = makePrimerSequencingResult(sequence, 
				primerSeq, haploid, targetPostion);
		
		String newPrimerSeq = "";
		String newRevPrimerSeq = "";
		// targetPostion is 1-based, so the window covers sequence indices targetPostion-1 to
		// targetPostion-2 plus the primer length; a null target skips the retry.
		if(primerSequencingResult == null && targetPostion != null && 
				sequence.substring(targetPostion-1, targetPostion-1+primerSeq.length()).indexOf("*")>-1){
			// count tallies forward masks only; a 20-base window with three '*' gives a
			// 20-character primer with '*' at those three spots.
			int count = 0;
			for(int i=0; i<primerSeq.length(); i++){
				if(sequence.charAt(targetPostion -1+i) == '*'){
					newPrimerSeq +='*';
					count++;
				}else{
					newPrimerSeq += primerSeq.charAt(i);
				}
				// A primer bound as reverse complement meets the window from its other end, so its
				// masks are mirrored.
				if(sequence.charAt(targetPostion -1+primerSeq.length()-1-i) == '*'){
					newRevPrimerSeq +='*';
				}else{
					newRevPrimerSeq += primerSeq.charAt(i);
				}
			}
			// Up to six masked positions still give a normal search, forward masks first; seven or
			// more yield an "unknown" result, which later shows as '?' in the pattern.
			if(count <= 6){
				primerSequencingResult = makePrimerSequencingResult(sequence, newPrimerSeq, haploid, targetPostion);
				if(primerSequencingResult == null){
					primerSequencingResult = makePrimerSequencingResult(sequence, newRevPrimerSeq, haploid, targetPostion);
				}
				return primerSequencingResult;
			}else{
				PrimerSequencingResult unknowResult = new PrimerSequencingResult();
				unknowResult.setUnknown(true);
				return unknowResult;
			}
		}
		
		return primerSequencingResult;
	}

	/**
	 * Looks for a unique binding of primerSeq: an exact forward match, then an exact
	 * reverse-complement match, then a near match at targetPostion. A second exact occurrence in
	 * the matching direction prints a non-unique message and returns null.
	 */
	private static PrimerSequencingResult makePrimerSequencingResult(
			String sequence, String primerSeq, String haploid,
			Integer targetPostion) {
		int bindingSite = -1;
		boolean isRevComp = false;
		String predictedSeq = null;
		PrimerSequencingResult primerSequencingResult = new PrimerSequencingResult();
		if(sequence.indexOf(primerSeq) > -1){
			bindingSite = sequence.indexOf(primerSeq);
			if(sequence.indexOf(primerSeq, bindingSite+1) > -1){
				System.out.println("Non unique binding "+primerSeq+" on " +
						haploid);
				return null;
			}
		}else if(sequence.indexOf(StringUtils.revCompSeq(primerSeq)) > -1){
			if(bindingSite > 0){
				System.out.println("Non unique binding "+primerSeq+" on forward and reverse " +
						haploid);
				return null;
			}
			bindingSite = sequence.indexOf(StringUtils.revCompSeq(primerSeq));
			if(sequence.indexOf(StringUtils.revCompSeq(primerSeq), bindingSite+1) > -1){
				System.out.println("Non unique binding "+primerSeq+" on reverse " +
						haploid);
				return null;
			}
			isRevComp = true;
		}else{
			// no exact match: try a mismatched binding at the expected position
			if(bindingSite == -1){
				if(diffButWillBind(primerSeq, sequence, targetPostion, haploid, false)){
					bindingSite = targetPostion-1;
				}else if(diffButWillBind(StringUtils.revCompSeq(primerSeq), 
						sequence, targetPostion, haploid, true)){
					bindingSite = targetPostion-1;
					isRevComp = true;
				}
			}
		}
		
		if(bindingSite > -1){
			if(isRevComp){
				primerSequencingResult.setReverseComplement(true);
				// Reverse results record the 1-based end of the site and take the read ending
				// there; a site at index 700 for a 20-base primer gives position 720 and read
				// indices 220 to 719.
				primerSequencingResult.setBindingPosistion(bindingSite+primerSeq.length());
				predictedSeq = sequence.substring(Math.max(0,bindingSite+primerSeq.length()-SEQUENCING_SIZE), 
						bindingSite+primerSeq.length());
			}else{
				primerSequencingResult.setReverseComplement(false);
				// Forward results record the 1-based start; index 100 gives position 101 and read
				// indices 100 to 599 when the sequence is long enough. Either read includes the
				// primer site itself.
				primerSequencingResult.setBindingPosistion(bindingSite+1);
				predictedSeq = sequence.substring(bindingSite,
						Math.min(bindingSite+SEQUENCING_SIZE, sequence.length()));
			}
			primerSequencingResult.setSequence(predictedSeq);
			return primerSequencingResult;
		}else{
			return null;
		}
	}
	
	// a primer with one or two mismatches still binds unless they sit at its 3' end
	private static boolean diffButWillBind(String primerSeq, String sequence,
			Integer targetPostion, String haploid, boolean isRevComp) {
		int diffCount = 0;
		List<Integer> diffSites = new ArrayList<Integer>();
		
		// Without a reference position there is no window to compare, so no near match is
		// considered.
		if(targetPostion == null){
			return false;
		}
		
		// Mismatches are counted base by base against the window starting at targetPostion-1, with
		// no shifting.
		for(int i=0; i<primerSeq.length(); i++){
			if(primerSeq.charAt(i) != sequence.charAt(targetPostion-1+i)){
				diffCount++;
				diffSites.add(i);
			}
		}
		
		// In the reverse-complement string the primer's 3' end lies at index 0, so a mismatch at
		// index 0 or 1 rejects; the forward branch rejects a mismatch at either of the last two
		// indices.
		if(isRevComp){
			if(diffSites.size() >= 1 && 
					(diffSites.get(0) == 0 || diffSites.get(0) == 1)){
				return false;
			}else if(diffCount == 1){
				return true;
			}else if(diffCount == 2 && hasContingous3end(diffSites, primerSeq, isRevComp)){
				return true;
			}
		}else{
			if(diffSites.size() >= 1 
					&& (diffSites.get(diffSites.size()-1) == primerSeq.length()-1  || 
							diffSites.get(diffSites.size()-1) == primerSeq.length()-2)){
				return false;
			}else if(diffCount == 1){
				// For example, a 20-base forward primer with one mismatch at index 10 binds, but
				// one with a mismatch at index 18 does not.
				return true;
			}else if(diffCount == 2 && hasContingous3end(diffSites, primerSeq, isRevComp)){
				return true;
			}
		}
		// Zero mismatches, or three or more, fall through to false; exact matches are found
		// earlier by indexOf.
		return false;
	}

	/**
	 * Decides two-mismatch cases by distance from the 3' end: adjacent mismatches need at least 12
	 * matching bases beyond them toward the 3' end, separated ones at least 8. For a 20-base
	 * forward primer, mismatches at 6 and 7 pass (7 ≤ 7) while 10 and 12 fail (12 > 11); in
	 * reverse, the first mismatch index is checked against 12 or 8.
	 */
	private static boolean hasContingous3end(List<Integer> diffSites, String primerSeq, boolean isRevComp) {
		if(isRevComp){
			if(diffSites.get(1)-diffSites.get(0) == 1){
				if(diffSites.get(0) >= 12){
					return true;
				}
			}else{
				if(diffSites.get(0) >= 8){
					return true;
				}
			}
		}else{
			if(diffSites.get(1)-diffSites.get(0) == 1){
				if(diffSites.get(1) <= primerSeq.length()-12-1){
					return true;
				}
			}else{
				if(diffSites.get(1) <= primerSeq.length()-8-1){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Parses "X*a/alt+X*b/alt". On each side, the first '/' option's text after '*', trimmed, is
	 * the haplotype; if it has no sequence, the first later option that is itself a sequenceMap
	 * key is used, untrimmed and as written. A field without '+' throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static DiploidType parseDiploid(String info, Map<String, String> sequenceMap) {
		String[] data = info.trim().split("\\+");
		String haploid1 = data[0].split("\\/")[0].split("\\*")[1].trim();
		String haploid2 = data[1].split("\\/")[0].split("\\*")[1].trim();
		if(sequenceMap.get(haploid1) == null && data[0].split("\\/").length > 1){
			for(int i=1; i<data[0].split("\\/").length; i++){
				if(sequenceMap.get(data[0].split("\\/")[i]) != null){
					haploid1 = data[0].split("\\/")[i]; 
					break;
				}
			}
		}
		if(sequenceMap.get(haploid2) == null && data[1].split("\\/").length > 1){
			for(int i=1; i<data[1].split("\\/").length; i++){
				if(sequenceMap.get(data[1].split("\\/")[i]) != null){
					haploid2 = data[1].split("\\/")[i]; 
					break;
				}
			}
		}
		return new DiploidType(haploid1, haploid2);
	}

	/**
	 * Reads "name,sequence" lines into a LinkedHashMap with upper-cased sequences, so file order
	 * becomes the primer index used by every pattern and counter. A repeated name keeps its first
	 * position but takes the later sequence, and a non-blank line without a comma throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Map<String, String> parsePrimerFile(File primerFile) {
		Map<String, String> primerMap = new LinkedHashMap<String, String>();
		String[] lines = FileManager.readTextFile(primerFile).split("\n");
		for(String line : lines){
			if(line.trim().length()>0){
				primerMap.put(line.split(",")[0].trim(), line.split(",")[1].trim().toUpperCase());
			}
		}
		return primerMap;
	}

	/**
	 * Collects lines starting with type. The first whitespace-separated token's text after '*'
	 * names the haplotype, and the remaining tokens are joined in upper case; later lines for the
	 * same name append, so an alignment split into blocks is reassembled in file order.
	 */
	public static Map<String, String> parseAlignmentFile(File fastaAlignmentFile, String type) {
		Map<String, String> sequenceMap = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(fastaAlignmentFile).split("\n");
		String data[] = null;
		String hapType = null;
		String sequence = null;
		for(String line : lines){
			if(line.trim().startsWith(type)){
				data = line.trim().split("\\s+");
				hapType = data[0].split("\\*")[1];
				if(sequenceMap.containsKey(hapType)){
					sequence = sequenceMap.get(hapType);
				}else{
					sequence = "";
				}
				for(int i=1; i<data.length; i++){
					sequence += data[i].trim().toUpperCase();
				}
				sequenceMap.put(hapType, sequence);
			}
		}
		return sequenceMap;
	}

}
