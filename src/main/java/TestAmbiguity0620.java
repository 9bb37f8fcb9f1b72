/*
 * Picks a reduced primer set that still tells apart the diploid genotypes in each ambiguity, using
 * an aligned sequence file, a primer list, a symbol (alias) file and an ambiguity list. For each
 * ambiguity line, every diploid gets a per-primer pattern string ('0' no site, '1' one haplotype,
 * '2' both, '?' uncertain) and a predicted read. Each pair of diploids counts as resolved when
 * some primer's pattern differs or its two reads differ past the first Valid_SEQUENCE_START bases.
 * Two counter lists, indexed in the primer map's insertion order and mutated by testFullSet,
 * record how many pairs each primer resolves and how many it resolves alone. main fills them for
 * the full set, then drops primers one at a time, rebuilding the counters after each drop. The
 * last set kept is re-tested and its working primers per ambiguity are printed and written to the
 * output file.
 */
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

public class TestAmbiguity0620 {
	/**
	 * Longest predicted read, in alignment characters, taken from a primer's binding site in
	 * makePrimerSequencingResult; reads are clipped at the sequence ends.
	 */
	private static int SEQUENCING_SIZE = 700;
	/**
	 * Number of read positions next to the primer that isShowsDifference skips before comparing
	 * two reads; reads shorter than this never count as differing.
	 */
	private static int Valid_SEQUENCE_START = 30;

	/**
	 * Percentage floor used only by buildMiniPrimerSetBasedOnPercentage: removal continues while
	 * the reduced set still resolves at least this share of ambiguities.
	 */
	private static int RESOLUTION_LEVEL = 90;
	/**
	 * Size floor used by buildMiniPrimerSetBasedOnPrimerSize: removal recurses only while the
	 * reduced map still has at least this many primers.
	 */
	private static int PRIMER_NUMBER =50;
	
	private static double SALT_CONCENTRATION= 50.0; // in mM
    /**
     * Used only in calculateMeltingTemp, where it is multiplied by 1e-12 and divided by 4 inside
     * the logarithm.
     */
    private static double PRIMER_CONCENTRATION= 250;
	/**
	 * Arguments in order: haplotype type prefix, alignment file, ambiguity file, primer file,
	 * symbol file, output file; fewer than six arguments throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		String type = args[0];
		File fastaAlignmentFile = new File(args[1]);
		File ambiguityFile = new File(args[2]);
		File primerFile = new File(args[3]);
		File symbolFile = new File(args[4]);
		File outputFile = new File(args[5]);
		Map<String, String> sequenceMap = parseAlignmentFile(fastaAlignmentFile,
				type);
		Map<String, String> primerMap = parsePrimerFile(primerFile);
		// Binding sites are located once against the full primer set and reused as the expected
		// positions for every reduced set.
		Map<String, Integer> bindingSitesMap = getPrimerBindingSites(primerMap,
				sequenceMap);
		// Both lists start at zero, one slot per primer in primerMap key order; testing increments
		// them in place, so slot i always refers to the i-th primer.
		List<Integer> primerStaticsList = initPrimerStataicsList(primerMap);
		List<Integer> primerUniqueList = initPrimerStataicsList(primerMap);
		// One ambiguity per line; each line is a comma-separated list of diploid entries.
		String[] ambiguities = FileManager.readTextFile(ambiguityFile).split(
				"\n");
		
		Map<String, List> symbolMap = parseSymbolFile(symbolFile, type);
		StringBuffer stringBuffer = new StringBuffer();
		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null;
		
		List<AmbiguityTestResult> results = new ArrayList<AmbiguityTestResult>();
		// isOutput is true here only, so this first pass over the full set prints the detailed
		// per-pair trace.
		for (String ambiguity : ambiguities) {
			ambiguityTestResult = testing(sequenceMap, symbolMap, primerMap,
					ambiguity, stringBuffer, bindingSitesMap,
					primerStaticsList, primerUniqueList, true);
			if (ambiguityTestResult.isAllResolved()) {
				workedCount++;
			} else {
				failedCount++;
				// A null pair list marks an ambiguity that could not be tested, because a
				// haplotype had no sequence and testing returned before setAmbiguityPairs; it is
				// only printed.
				if(ambiguityTestResult.getAmbiguityPairs()==null){
					System.out.println ("!!!!!!!!!!!!"+ambiguity);
				}else{
					results.add(ambiguityTestResult);
				}
			}
		}
		
		System.out.println ("\n\n---------------Unresolved-----------");
		// Each result here has at least one pair: with fewer than two diploids the pair list is
		// empty, testFullSet leaves isAllResolved true and the ambiguity counts as resolved, so
		// get(0) is in range.
		for (AmbiguityTestResult result : results) {
			System.out.println((result == null) + " "
					+ (result.getAmbiguityPairs() == null));
			System.out.println(result.getAmbiguityPairs().get(0)
					.getDiploidType1().getHaploid1()
					+ "+"
					+ result.getAmbiguityPairs().get(0).getDiploidType1()
							.getHaploid2());
		}
		System.out.println("\nStatistics Max primer set: \n----------------------");
		System.out.println("total ambiguities:\t" + ambiguities.length);
		// Resolved share as a float percentage, e.g. 45 of 50 ambiguities prints 90.0.
		System.out.println("resolved:\t" + workedCount + " "
				+ (workedCount * 1f / ambiguities.length * 100));
		System.out.println("unresolved:\t"
				+ failedCount + "\n");
		int i = 0;
		// i walks in step with the LinkedHashMap key order, matching the slot order of both
		// counter lists.
		for(String primer: primerMap.keySet()){
			System.out.println (primer + "\t" + primerMap.get(primer)+"\tworks\t"+ primerStaticsList.get(i)+"\tunique\t"+ primerUniqueList.get(i) );
			i++;
		}
		System.out.println("----------------------\n");
		
		// Starts removal with the counters gathered for the full set; the empty map makes
		// findRemoveTarget consider every index.
		buildMiniPrimerSetBasedOnPrimerSize(sequenceMap, symbolMap, primerMap,
				ambiguities, stringBuffer, bindingSitesMap, primerStaticsList,
				primerUniqueList, new HashMap<String, String>(), ambiguityFile, type);

		// Only testAndOutputPrimerLastPrimerSet appends to this buffer, so the file holds one line
		// per resolved ambiguity of the final set.
		FileManager.writeTextFile(outputFile, stringBuffer.toString(), true);

	}
	
	/**
	 * Returns the index with the smallest unique count, breaking ties by the smaller total count
	 * and then by the earlier index; e.g. unique [0,0,2] with totals [5,3,1] gives 1. Returns -1
	 * when no index is eligible.
	 */
	private static int findRemoveTarget (List<Integer> primerStaticsList,
			List<Integer> primerUniqueList, Map<String, String> testedPrimerMap){
		int index = -1;
		int uniqueCount = -1;
		for(int i = 0 ; i < primerUniqueList.size(); i ++){
			// Indices below testedPrimerMap's size are never chosen.
			if (i<testedPrimerMap.size()){
				continue;
			}
			if (uniqueCount == -1 || uniqueCount > primerUniqueList.get(i)){
				uniqueCount = primerUniqueList.get(i);
				index = i;
			}else if(uniqueCount == primerUniqueList.get(i)){
				if (primerStaticsList.get(index)> primerStaticsList.get(i)){
					uniqueCount = primerUniqueList.get(i);
					index = i;
				}
			}
		}
		return index;
	}
	
	/**
	 * Copies primerMap in key order without the entry at removeIndex; with -1 nothing is skipped
	 * and the copy equals the input.
	 */
	private static Map<String, String> buildNewPrimerMap (Map<String, String> primerMap, int removeIndex){
		Map<String, String> newPrimerMap = new LinkedHashMap<String, String>();
		int i = 0;
		String primer = null;
		for (Iterator<String> it = primerMap.keySet().iterator(); it.hasNext();){
			primer = it.next();
			if (i!=removeIndex ){
				newPrimerMap.put(primer, primerMap.get(primer));
			}
			i++;
		}
		return newPrimerMap;
	}
	
	/**
	 * Returns the text before the first comma, i.e. the first diploid entry of the ambiguity line,
	 * used as the row label in the output.
	 */
	private static String buildDiploidType (String ambiguity){
		return ambiguity.split(",")[0];
	}
	
	/**
	 * Re-tests the chosen set with fresh counters, prints and buffers each resolved ambiguity that
	 * has at least one working primer, then prints per-primer statistics.
	 */
	private static void testAndOutputPrimerLastPrimerSet(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, String[] ambiguities,
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap, 
			File ambiguityFile, String type) {
		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null;
		// Fresh lists, so these counts describe this set alone and not the earlier passes.
		List<Integer> primerStaticsList = initPrimerStataicsList(primerMap);
		List<Integer> primerUniqueList = initPrimerStataicsList(primerMap);
		for (String ambiguity : ambiguities) {
			ambiguityTestResult = testing(sequenceMap, symbolMap, primerMap,
					ambiguity, stringBuffer, bindingSitesMap,
					primerStaticsList, primerUniqueList, false);
			if (ambiguityTestResult.isAllResolved()) {
				workedCount++;
				// Resolved ambiguities with no single primer working on all pairs are counted but
				// not written.
				if (ambiguityTestResult.getWorkingPrimers().size()>0) {
					System.out.println (buildDiploidType (ambiguity) +"," + formatPrimers(ambiguityTestResult.getWorkingPrimers()));
					stringBuffer.append (buildDiploidType (ambiguity) +"," + formatPrimers(ambiguityTestResult.getWorkingPrimers())).append("\n");
				}
			} else {
				failedCount++;
			}
		}
		System.out.println("\nStatistics Min primer set: \n----------------------");
		System.out.println("total ambiguities:\t" + ambiguities.length);
		System.out.println("resolved:\t" + workedCount + " "
				+ (workedCount * 1f / ambiguities.length * 100));
		System.out.println("unresolved:\t"
				+ failedCount + "\n");
		int i = 0;
		for(String primer: primerMap.keySet()){
			// Dots are stripped before the melting temperature is computed, so only the bases
			// reach the nearest-neighbour lookup.
			System.out.println (primer + "\t" + primerMap.get(primer)+ "\t"+ calculateMeltingTemp (primerMap.get(primer).replaceAll("\\.", ""))+ "\tworks\t"+ primerStaticsList.get(i)+"\tunique\t"+ primerUniqueList.get(i) );
			i++;
		}
		System.out.println("----------------------\n");
	}
	
	/**
	 * Joins names with a trailing comma, e.g. [P1, P2] gives "P1,P2,"; an empty list gives "".
	 */
	private static String formatPrimers (List<String> primers) {
		StringBuilder stringBuilder = new StringBuilder();
		for (String primer: primers) {
			stringBuilder.append(primer).append(",");
		}
		return stringBuilder.toString();
	}
	/**
     * Calculates the melting temperature of a primer from nearest-neighbour
     * dinucleotide values, rounded to one decimal place.
     * 
     * @param primerSequence
     *            The primer sequence
     * @return double
     */
    public static double calculateMeltingTemp(String primerSequence) {
        double m_meltingTemp=0;
        double theH=0;	// delta H
        // Starting at -10.8 instead of zero adds that constant to every sum, even when the primer
        // is too short to contribute any dinucleotide.
        double theS=-10.8;	// delta S
        
        DecimalFormat fmt=new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US));
	    	fmt.setMaximumFractionDigits(1);
	    	
	    	// Sums nearest-neighbour values for each overlapping dinucleotide. Any dinucleotide
	    	// not in ATGC_LIST is printed and skipped.
	    	for (int i=0;i<primerSequence.length()-1;i++){
				String theStr=primerSequence.substring(i,i+2);
				List theList = Arrays.asList(PrimerConstants.ATGC_LIST);
				int pos = theList.indexOf(theStr);
				if (pos==-1) {
					System.out.println ("------------"+theStr+"\n"+primerSequence);
					continue;
				}
				theH+=PrimerConstants.DELTAH_LIST[pos];
				theS+=PrimerConstants.DELTAS_LIST[pos];
			} 	
    	// Nearest-neighbour form: Tm = ΔH·1000 / (ΔS + 1.987·ln(C/4)) − 273.15 + 16.6·log10(salt).
    	// C is PRIMER_CONCENTRATION·1e-12, salt is the mM value times 0.001, and log10 is taken as
    	// ln(x)/ln(10).
    	m_meltingTemp=theH*1000/(theS+1.987*Math.log(PRIMER_CONCENTRATION*0.000000000001/4))
    	     -273.15+16.6*Math.log(SALT_CONCENTRATION*0.001)/Math.log(10);
    	
	    // Rounding goes through a DecimalFormat with US symbols and no grouping, so parseDouble
	    // can read it back.
	    String s=fmt.format(m_meltingTemp);
	    m_meltingTemp= Double.parseDouble(s);
        return m_meltingTemp;
    }
    
    
    /**
     * Linear scan that maps a counter index back to its primer name in key order; returns null
     * when the index is beyond the map.
     */
    private static String getPrimerName (Map<String, String> primerMap, int index){
    	int i = 0;
    	for (String primer: primerMap.keySet()){
    		if (i==index) {
    			return primer;
    		}
    		i++;
    	}
    	return null;
    }

	/**
	 * Removes the primer chosen by findRemoveTarget, re-tests all ambiguities with new counters,
	 * and recurses on the smaller map. When the smaller map would drop below PRIMER_NUMBER, or
	 * nothing can be removed, it outputs the map it was given.
	 */
	public static void buildMiniPrimerSetBasedOnPrimerSize(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, String[] ambiguities,
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList, 
			Map<String, String> testedPrimerMap, File ambiguityFile, String type) {
		int index = findRemoveTarget(primerStaticsList,
				primerUniqueList, testedPrimerMap);
		// All lists and maps are rebuilt after the removal, because every index after the removed
		// slot shifts down by one.
		Map<String, String> newPrimerMap = buildNewPrimerMap(primerMap, index);
		List<Integer> newPrimerStaticsList = initPrimerStataicsList(newPrimerMap);
		List<Integer> newPrimerUniqueList = initPrimerStataicsList(newPrimerMap);
		
		
		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null;
		for (String ambiguity : ambiguities) {
			ambiguityTestResult = testing(sequenceMap, symbolMap, newPrimerMap,
					ambiguity, stringBuffer, bindingSitesMap,
					newPrimerStaticsList, newPrimerUniqueList, false);
			if (ambiguityTestResult.isAllResolved()) {
				workedCount++;
			} else {
				failedCount++;
			}
		}
		// With PRIMER_NUMBER 50 and 52 primers: 51 and 50 both recurse, the next removal leaves 49
		// and stops, and the 50-primer map is output.
		if (newPrimerMap.size()>=PRIMER_NUMBER && index != -1){

			System.out.println ("remove "+getPrimerName(primerMap, index)+" " + (workedCount * 1f / ambiguities.length * 100));
			buildMiniPrimerSetBasedOnPrimerSize(sequenceMap, symbolMap, newPrimerMap,
					ambiguities, stringBuffer,
					bindingSitesMap, newPrimerStaticsList, newPrimerUniqueList, testedPrimerMap, ambiguityFile, type);
		}else {
			// Passes primerMap, the set before this removal, not newPrimerMap.
			testAndOutputPrimerLastPrimerSet (sequenceMap, symbolMap, primerMap, ambiguities, stringBuffer, bindingSitesMap,
					 ambiguityFile, type);
		}		
	}

	/**
	 * Same removal loop as the size-based variant, but it stops when the reduced set's resolved
	 * percentage falls below RESOLUTION_LEVEL, then outputs the last set that stayed at or above
	 * it.
	 */
	public static void buildMiniPrimerSetBasedOnPercentage(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, String[] ambiguities,
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList, 
			Map<String, String> testedPrimerMap, File ambiguityFile, String type) {
		int index = findRemoveTarget(primerStaticsList,
				primerUniqueList, testedPrimerMap);
		Map<String, String> newPrimerMap = buildNewPrimerMap(primerMap, index);
		List<Integer> newPrimerStaticsList = initPrimerStataicsList(newPrimerMap);
		List<Integer> newPrimerUniqueList = initPrimerStataicsList(newPrimerMap);
		
		
		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null;
		for (String ambiguity : ambiguities) {
			ambiguityTestResult = testing(sequenceMap, symbolMap, newPrimerMap,
					ambiguity, stringBuffer, bindingSitesMap,
					newPrimerStaticsList, newPrimerUniqueList, false);
			if (ambiguityTestResult.isAllResolved()) {
				workedCount++;
			} else {
				failedCount++;
			}
		}
		// E.g. 44 of 50 resolved gives 88.0 < 90, so the previous set is output instead of
		// recursing.
		if ((workedCount * 1f / ambiguities.length * 100)<RESOLUTION_LEVEL || index == -1){
			testAndOutputPrimerLastPrimerSet (sequenceMap, symbolMap, primerMap, ambiguities, stringBuffer, bindingSitesMap,
					 ambiguityFile, type);
		}else {
			System.out.println ("remove "+getPrimerName(primerMap, index)+" " + (workedCount * 1f / ambiguities.length * 100));
			// A new empty map each call, so findRemoveTarget never skips any index.
			buildMiniPrimerSetBasedOnPercentage(sequenceMap, symbolMap, newPrimerMap,
					ambiguities, stringBuffer,
					bindingSitesMap, newPrimerStaticsList, newPrimerUniqueList, new HashMap<String, String>(), ambiguityFile, type);
		}		
	}

	/**
	 * Builds haplotype name to alias list from comma-separated lines. With type "X", the line
	 * "X*1,X*2,Y*3" yields key "1" mapped to ["2"]. Fields not starting with type are ignored.
	 */
	public static Map<String, List> parseSymbolFile(File symbolFile, String type) {
		Map<String, List> symbolMap = new HashMap<String, List>();
		String[] lines = FileManager.readTextFile(symbolFile).split("\n");
		String[] info = null;
		List<String> list = null;
		for (String line : lines) {
			info = line.trim().split(",");
			// Lines whose first field contains '/' or lacks the type prefix are skipped; a later
			// line with the same key replaces an earlier one.
			if (info[0].indexOf("/") > -1 || !info[0].startsWith(type)) {
				continue;
			}
			list = new ArrayList<String>();
			for (int j = 1; j < info.length; j++) {
				if (info[j].trim().startsWith(type)) {
					// Only the text after the first '*' is kept, matching the keys produced by
					// parseAlignmentFile.
					list.add(info[j].trim().split("\\*")[1]);
				}
			}
			symbolMap.put(info[0].trim().split("\\*")[1], list);
		}
		return symbolMap;
	}

	/**
	 * One zero per primer in key order; used for both the total list and the unique list.
	 */
	public static List<Integer> initPrimerStataicsList(
			Map<String, String> primerMap) {
		List<Integer> primerStaticsList = new ArrayList<Integer>();
		for (String primer : primerMap.keySet()) {
			primerStaticsList.add(0);
		}
		return primerStaticsList;
	}

	/**
	 * Records, for each primer, the 1-based start of its first exact or revCompSeq match in one of
	 * the sequences; primers with no match are printed and left out, so later lookups return null
	 * for them.
	 */
	public static Map<String, Integer> getPrimerBindingSites(
			Map<String, String> primerMap, Map<String, String> sequenceMap) {
		String primerSequence = null;
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (String primer : primerMap.keySet()) {
			primerSequence = primerMap.get(primer);
			// sequenceMap is a HashMap, so when several sequences match, which one supplies the
			// position depends on its iteration order.
			for (String sequence : sequenceMap.values()) {
				if (sequence.indexOf(primerSequence) > -1) {
					// +1 makes the stored position 1-based; findPrimerBindingSite and
					// diffButWillBind subtract 1 before indexing.
					map.put(primer, sequence.indexOf(primerSequence) + 1);
					break;
				}else if (sequence.indexOf(StringUtils.revCompSeq(primerSequence)) > -1) {
					map.put(primer, sequence.indexOf(StringUtils.revCompSeq(primerSequence)) + 1);
					break;
				}
			}
		}
		for (String primer : primerMap.keySet()) {
			if (!map.containsKey(primer)) {
				System.out.println ("no binding site "+primer+" " + primerMap.get(primer));
			}
		}
		return map;
	}

	

	/**
	 * Builds patterns for the two diploid types already held by ambiguityPair and tests them as a
	 * two-element list. The types are updated in place with their patterns.
	 */
	public static AmbiguityTestResult testing(Map<String, String> sequenceMap,
			Map<String, List> symbolMap, Map<String, String> primerMap,
			AmbiguityPair ambiguityPair, StringBuffer stringBuffer,
			Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList,
			boolean isOutput) {
		List<DiploidType> types = new ArrayList<DiploidType>();
		getPattern(
				ambiguityPair.getDiploidType1(),
				getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair
						.getDiploidType1().getHaploid1()),
				getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair
						.getDiploidType1().getHaploid2()), primerMap,
				bindingSitesMap);
		types.add(ambiguityPair.getDiploidType1());

		getPattern(
				ambiguityPair.getDiploidType2(),
				getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair
						.getDiploidType2().getHaploid1()),
				getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair
						.getDiploidType2().getHaploid2()), primerMap,
				bindingSitesMap);
		types.add(ambiguityPair.getDiploidType2());

		return testing(sequenceMap, primerMap, types, stringBuffer,
				bindingSitesMap, primerStaticsList, primerUniqueList, isOutput);
	}

	/**
	 * Example: DM*03:01/04:01/21:01 DM*DMA/02:02/03:01/21:01 DM*03:01/21:01/04:01
	 * DMA/02:02/03:01/21:01
	 */
	public static AmbiguityTestResult testing(Map<String, String> sequenceMap,
			Map<String, List> symbolMap, Map<String, String> primerMap,
			String ambiguity, StringBuffer stringBuffer,
			Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList,
			boolean isOutput) {
		if (isOutput) {
			System.out.println("**********************");
		}
		// Entries look like "T*a/b+T*c/d", as parsed by parseDiploid; empty entries, e.g. from a
		// trailing comma, are skipped.
		String[] data = ambiguity.split(",");
		DiploidType diploidType = null;
		AmbiguityTestResult ambiguityTestResult = new AmbiguityTestResult();
		List<DiploidType> types = new ArrayList<DiploidType>();

		String sequence1 = null;
		String sequence2 = null;
		boolean abortTest = false;

		for (String info : data) {
			if (info.trim().length() <= 0) {
				continue;
			}
			diploidType = parseDiploid(info, sequenceMap);
			sequence1 = getHaplotyleSequence(sequenceMap, symbolMap,
					diploidType.getHaploid1());
			// One haplotype without sequence aborts the whole ambiguity, and the result is marked
			// not testable.
			if (sequence1 == null) {
				if (isOutput) {
					System.out
							.println("no seq for " + diploidType.getHaploid1());
				}
				abortTest = true;
				break;
			}
			sequence2 = getHaplotyleSequence(sequenceMap, symbolMap,
					diploidType.getHaploid2());
			if (sequence2 == null) {
				if (isOutput) {
					System.out
							.println("no seq for " + diploidType.getHaploid2());
				}
				abortTest = true;
				break;
			}
			getPattern(diploidType, sequence1, sequence2, primerMap,
					bindingSitesMap);
			types.add(diploidType);
		}
		if (abortTest) {
			if (isOutput) {
				System.out.println("Can not test...  ");
			}
			ambiguityTestResult.setTestable(false);
			return ambiguityTestResult;
		}
		return testing(sequenceMap, primerMap, types, stringBuffer,
				bindingSitesMap, primerStaticsList, primerUniqueList, isOutput);
	}

	/**
	 * Looks up the haplotype directly. If that fails, it returns the sequence of the first alias
	 * in the symbol list that has one, or null when none does.
	 */
	public static String getHaplotyleSequence(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			String haplotype) {
		String sequence1 = sequenceMap.get(haplotype);
		if (sequence1 == null && symbolMap.containsKey(haplotype)) {
			List<String> symbols = symbolMap.get(haplotype);
			for (String symbol : symbols) {
				if (sequenceMap.get(symbol) != null) {
					sequence1 = sequenceMap.get(symbol);
					break;
				}
			}
		}
		return sequence1;

	}

	/**
	 * Forms every unordered pair of the diploid types, n(n−1)/2 of them; e.g. 3 types give pairs
	 * (0,1), (0,2), (1,2).
	 */
	private static AmbiguityTestResult testing(Map<String, String> sequenceMap,
			Map<String, String> primerMap, List<DiploidType> types,
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList,
			boolean isOutput) {

		AmbiguityTestResult ambiguityTestResult = new AmbiguityTestResult();
		List<AmbiguityPair> ambiguityPairs = new ArrayList<AmbiguityPair>();
		DiploidType diploidType1 = null;
		DiploidType diploidType2 = null;
		AmbiguityPair ambiguityPair = null;
		for (int i = 0; i < types.size(); i++) {
			diploidType1 = types.get(i);
			for (int j = i + 1; j < types.size(); j++) {
				diploidType2 = types.get(j);
				ambiguityPair = new AmbiguityPair();
				ambiguityPair.setDiploidType1(diploidType1);
				ambiguityPair.setDiploidType2(diploidType2);
				ambiguityPairs.add(ambiguityPair);
			}
		}
		ambiguityTestResult.setAmbiguityPairs(ambiguityPairs);
		testFullSet(ambiguityTestResult, primerStaticsList, primerUniqueList,
				primerMap, isOutput);
		return ambiguityTestResult;
	}

	/**
	 * Tests each pair. The ambiguity is resolved only if every pair is distinguished by some
	 * primer, and in that case the working primers are those that worked on every pair. It then
	 * adds to the shared counters for each resolved pair.
	 */
	private static void testFullSet(AmbiguityTestResult ambiguityTestResult,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList,
			Map<String, String> primerMap, boolean isOutput) {
		boolean isAllResolved = true;
		List<List<Integer>> workList = new ArrayList<List<Integer>>();
		for (AmbiguityPair ambiguityPair : ambiguityTestResult
				.getAmbiguityPairs()) {
			if (isOutput) {
				System.out.println("Checking diff between "
					+ ambiguityPair.getDiploidType1().getHaploid1() + "+"
					+ ambiguityPair.getDiploidType1().getHaploid2() + " and "
					+ ambiguityPair.getDiploidType2().getHaploid1() + "+"
					+ ambiguityPair.getDiploidType2().getHaploid2()
					+ "\nbinding pattern: "
					+ ambiguityPair.getDiploidType1().getPattern() + " "
					+ ambiguityPair.getDiploidType2().getPattern());
			}
			List<Integer> tmpList = new ArrayList<Integer>();
			// tmpList collects the indices of primers that distinguished this pair; it is kept
			// only when the pair is resolved.
			if (isSamePattern(ambiguityPair, tmpList, primerMap, isOutput)) {
				isAllResolved = false;
				if (isOutput) {
					System.out.println("--can not resolve "
							+ ambiguityPair.getDiploidType1().getPattern());
				}
			} else {
				workList.add(tmpList);
			}
		}
		if (isAllResolved) {
			ambiguityTestResult.setAllResolved(true);
			ambiguityTestResult
					.setWorkingPrimers(getAmbiguityTestResultPrimers(
							ambiguityTestResult, primerMap));
			if (isOutput) {
				System.out.println("ambiguity resloved!");
			}

		}
		// Counters are updated for resolved pairs even when the ambiguity as a whole stays
		// unresolved.
		for (List<Integer> list : workList) {
			for (Integer index : list) {
				int count = primerStaticsList.get(index);
				primerStaticsList.set(index, ++count);
			}
			// A pair resolved by exactly one primer adds to that primer's unique count, which is
			// what findRemoveTarget ranks on.
			if (list.size() == 1) {
				int count = primerUniqueList.get(list.get(0));
				primerUniqueList.set(list.get(0), ++count);
			}
		}
	}

	/**
	 * Keeps, in key order, the primers found in every pair's working list; a pair with an empty
	 * list leaves the result empty.
	 */
	private static List<String> getAmbiguityTestResultPrimers(
			AmbiguityTestResult ambiguityTestResult,
			Map<String, String> primerMap) {
		List<String> allWorkingPrimers = new ArrayList<String>();
		List<String> thisWorkingPrimers = null;
		for (String primer : primerMap.keySet()) {
			boolean allworked = true;
			for (AmbiguityPair ambiguityPair : ambiguityTestResult
					.getAmbiguityPairs()) {
				thisWorkingPrimers = ambiguityPair.getWorkingPrimers();
				if (!thisWorkingPrimers.contains(primer)) {
					allworked = false;
					break;
				}
			}
			if (allworked) {
				allWorkingPrimers.add(primer);
			}
		}
		return allWorkingPrimers;
	}

	/**
	 * Returns false when any primer tells the two diploids apart, adding each such index to
	 * tmpList. Pattern differences mark the pair resolved but add no working primer name; only
	 * read differences do.
	 */
	private static boolean isSamePattern(AmbiguityPair ambiguityPair,
			List<Integer> tmpList, Map<String, String> primerMap,
			boolean isOutput) {
		boolean isSamePattern = true;
		for (int i = 0; i < ambiguityPair.getDiploidType1().getPattern()
				.length(); i++) {
			// '?' and '2' give no usable contrast, so only '0' against '1' counts as a pattern
			// difference, e.g. "01?" against "002" differs at index 1 only.
			if (ambiguityPair.getDiploidType1().getPattern().charAt(i) == '?'
					|| ambiguityPair.getDiploidType2().getPattern().charAt(i) == '?'
					|| ambiguityPair.getDiploidType1().getPattern().charAt(i) == '2'
					|| ambiguityPair.getDiploidType2().getPattern().charAt(i) == '2') {
				continue;
			}
			if (ambiguityPair.getDiploidType1().getPattern().charAt(i) != ambiguityPair
					.getDiploidType2().getPattern().charAt(i)) {
				if (isOutput) {
					System.out.println("--Difference on sequencing pattern "
							+ ambiguityPair.getDiploidType1().getPattern()
							+ " "
							+ ambiguityPair.getDiploidType2().getPattern());
				}
				isSamePattern = false;
				ambiguityPair.setResolved(true);
				tmpList.add(i);
			}
		}
		String sequence1 = null;
		String sequence2 = null;
		List<String> workingPrimers = new ArrayList<String>();
		for (int i = 0; i < ambiguityPair.getDiploidType1().getPattern()
				.length(); i++) {
			// Reads are compared only when both diploids have a single-haplotype read for the
			// primer; only then do both sequence entries hold a read.
			if (ambiguityPair.getDiploidType1().getPattern().charAt(i) == '1'
					&& ambiguityPair.getDiploidType2().getPattern().charAt(i) == '1') {
				sequence1 = ambiguityPair.getDiploidType1().getSequences()
						.get(i);
				sequence2 = ambiguityPair.getDiploidType2().getSequences()
						.get(i);
				// The direction comes from the first diploid's revComps, so both reads are walked
				// the same way.
				if (isShowsDifference(
						sequence1,
						sequence2,
						ambiguityPair.getDiploidType1().getRevComps()
								.charAt(i), i+1, isOutput)) {
					isSamePattern = false;
					ambiguityPair.setResolved(true);
					workingPrimers.add(getPrimerName(primerMap, i));
					tmpList.add(i);
					if (isOutput) {
						System.out.println(getPrimerName(primerMap, i)
							+ " works, binding site: "
							+ ambiguityPair.getDiploidType1()
									.getBindingSite().get(i) + " "
							+ ambiguityPair.getDiploidType1().getRevComps()
									.charAt(i));
					}
				}
			}
		}
		ambiguityPair.setWorkingPrimers(workingPrimers);

		return isSamePattern;
	}

	/**
	 * Reports whether two predicted reads differ at any position from Valid_SEQUENCE_START onward,
	 * ignoring '*' gap characters; when isOutput is set, each difference is printed with up to
	 * five characters of context on each side.
	 */
	private static boolean isShowsDifference(String sequence1,
			String sequence2, char direction, int index, boolean isOutput) {
		boolean isDiff = false;
		int start = 0;
		int end = 0;
		if (Math.min(sequence1.length(), sequence2.length()) < Valid_SEQUENCE_START) {
			return false;
		}
		// Forward reads begin at the primer, so indices 30 to min length minus 1 are compared;
		// e.g. two 700-character reads compare indices 30..699.
		if (direction == 'f') {
			for (int i = Valid_SEQUENCE_START; i < Math.min(sequence1.length(),
					sequence2.length()); i++) {
				if (sequence1.charAt(i) != sequence2.charAt(i)
						&& sequence1.charAt(i) != '*' && sequence2.charAt(i) != '*') {
					isDiff = true;
					// The printed window runs from up to five characters before the difference to
					// five after, clipped to the shorter read.
					start = i >= 5 ? i - 5 : 0;
					end = i + 6 > Math.min(sequence1.length(), sequence2.length()) 
							? Math.min(sequence1.length(), sequence2.length())
							: i + 6;
					if (isOutput) {
						System.out.println("\tshows different at "
								+ sequence1.substring(start, i).toLowerCase()
								+ sequence1.charAt(i)
								+ sequence1.substring(i + 1, end).toLowerCase()
								+ " vs "
								+ sequence2.substring(start, i).toLowerCase()
								+ sequence2.charAt(i)
								+ sequence2.substring(i + 1, end).toLowerCase());
					}
				}
			}

		} else if (direction == 'r') {
			// Reverse reads end at the primer, so both are aligned at their ends and walked
			// backwards; i=30 compares the 30th character from the end, and i reaches the full
			// length, so index 0 is included.
			for (int i = Valid_SEQUENCE_START; i <= Math.min(sequence1.length(),
					sequence2.length()); i++) {
				if (sequence1.charAt(sequence1.length() - i) != sequence2
						.charAt(sequence2.length() - i)
						&& sequence1.charAt(sequence1.length() - i) != '*'
						&& sequence2.charAt(sequence2.length() - i) != '*') {
					isDiff = true;
					start = sequence1.length() - i >= 5 ? 
							sequence1.length() - i - 5 : 0;
					end = sequence1.length() - i + 6 > Math.min(sequence1.length(), sequence2.length()) 
							? Math.min(sequence1.length(), sequence2.length())
							: sequence1.length() - i + 6;
					if (isOutput) {
						try {
							System.out
									.println("\tshows different at "
										+ sequence1
												.substring(start, sequence1.length() - i)
												.toLowerCase()
										+ sequence1.charAt(sequence1.length() - i)
										+ sequence1.substring(sequence1.length() - i + 1, end)
												.toLowerCase()
										+ " vs "
										+ sequence2
												.substring(start, sequence2.length() - i)
												.toLowerCase()
										+ sequence2.charAt(sequence2.length() - i)
										+ sequence2.substring(sequence2.length() - i + 1, end)
												.toLowerCase());
						} catch (StringIndexOutOfBoundsException e) {
							System.out.println(start+" !!!!!!!!!!!! " + end +" " + sequence1.length() +	" " + sequence2.length()+ " " + i);
							System.out.println(sequence1);
							System.out.println(sequence2);
						}

					}

				}

			}

		}
		if (isDiff) {
			return true;
		}
		return false;

	}

	/**
	 * For each primer in key order, appends one character to the pattern and one to revComps ('f',
	 * 'r' or '0'), and one entry to the sequence and binding-site lists, so all four stay indexed
	 * by primer position.
	 */
	private static void getPattern(DiploidType diploidType, String sequence1,
			String sequence2, Map<String, String> primerMap,
			Map<String, Integer> bindingSitesMap) {
		String pattern = "";
		List<String> sequences = new ArrayList<String>();
		PrimerSequencingResult result1 = null;
		PrimerSequencingResult result2 = null;
		String sequence = null;
		String revComps = "";
		List<Integer> bindSites = new ArrayList<Integer>();
		for (String primer : primerMap.keySet()) {
			result1 = findPrimerBindingSite(sequence1, 
					primerMap.get(primer), diploidType.getHaploid1(), bindingSitesMap.get(primer));
			result2 = findPrimerBindingSite(sequence2,
					primerMap.get(primer), diploidType.getHaploid2(), bindingSitesMap.get(primer));
			PrimerSequencingResult result = combineSequence(result1, result2);
			// A single-haplotype hit is turned to '?' when the two haplotypes are nearly equal
			// near the primer's 3' end.
			if (result!=null && result.getBindingPosistion() > 0
					&& isSimilar3EndSequence (sequence1, 
							sequence2, result, primerMap.get(primer))) {
					result = null;
			}
			sequence = result == null ? null : result.getSequence();
			// '?' when the combined result was dropped although a haplotype produced a result;
			// otherwise the plain pattern from the two results.
			pattern += result == null && (result1 != null || result2 != null) ? '?' : getPrimerPattern(result1, result2);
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
	 * Counts mismatches between the two haplotypes over the 15 alignment positions at the primer's
	 * 3' end, and returns true below 2. Fewer than 15 bases or a site near the sequence end makes
	 * charAt throw.
	 */
	private static boolean isSimilar3EndSequence (String sequence1, String sequence2,
			PrimerSequencingResult result, String primer)
	{
		int bindingSite = result.getBindingPosistion();
	
		int diffCount = 0;
		
		// Reverse hits store the end of the match, so position − length is the match start, where
		// the reverse-complemented primer's 3' end lies; e.g. match at 100, length 20 gives
		// position 120 and checks 100..114.
		if (result.isReverseComplement()){
			for (int i = 0; i<15; i++){
				if (sequence1.charAt(bindingSite- primer.length() + i) != sequence2.charAt(bindingSite- primer.length() + i)){
					diffCount++;
				}
			}
			
		}else{
			// Forward hits store the 1-based start, so position + length − 2 − i walks back from
			// the last primer base; e.g. start 100, length 20 gives position 101 and checks 119
			// down to 105.
			for (int i = 0; i<15; i++){
				if (sequence1.charAt(bindingSite+ primer.length() - i-2) != sequence2.charAt(bindingSite+ primer.length() - i -2)){
					diffCount++;
				}
			}		
		}
		if (diffCount<2){
			return true;
		}else{
			return false;
		}
		
	}

	/**
	 * Takes the first haplotype's site when it has one; -1 means neither haplotype bound.
	 */
	private static int getBindingSite(PrimerSequencingResult result1,
			PrimerSequencingResult result2) {
		if (result1 != null) {
			return result1.getBindingPosistion();
		} else if (result2 != null) {
			return result2.getBindingPosistion();
		}
		return -1;
	}

	private static String getPrimerRevComp(PrimerSequencingResult result1,
			PrimerSequencingResult result2) {
		if (result1 != null) {
			return result1.isReverseComplement() ? "r" : "f";
		} else if (result2 != null) {
			return result2.isReverseComplement() ? "r" : "f";
		}
		return "0";
	}

	/**
	 * Unknown beats everything else, so one unknown side yields '?' even if the other side bound
	 * normally.
	 */
	private static char getPrimerPattern(PrimerSequencingResult result1,
			PrimerSequencingResult result2) {
		if (result1 == null && result2 == null) {
			return '0';
		} else if (result1 != null && result1.isUnknown()) {
			return '?';
		} else if (result2 != null && result2.isUnknown()) {
			return '?';
		} else if (result1 != null && result2 != null) {
			return '2';
		}
		return '1';
	}

	/**
	 * Only a result from exactly one haplotype keeps its read; a hit on both sides yields a new
	 * empty result.
	 */
	private static PrimerSequencingResult combineSequence(
			PrimerSequencingResult result1, PrimerSequencingResult result2) {
		if (result1 == null && result2 == null) {
			return null;
		} else if (result1 != null && result1.isUnknown()) {
			return null;
		} else if (result2 != null && result2.isUnknown()) {
			return null;
		} else if (result1 != null && result2 != null) {
			return new PrimerSequencingResult();
		} else if (result1 == null) {
			return result2;
		}
		return result1;

	}

	private static PrimerSequencingResult findPrimerBindingSite(String sequence, String primerSeq, String haploid, Integer targetPostion) {
		PrimerSequencingResult primerSequencingResult = makePrimerSequencingResult ( sequence, primerSeq, haploid, targetPostion);
		String newPrimerSeq ="";
		String newRevPrimerSeq ="";

		// Only tried when the exact search failed and the expected site is known: '*' gaps inside
		// the target window are copied into the primer so the gapped primer can match the
		// alignment text, mirrored for a primer bound as reverse complement; targetPostion is
		// 1-based, hence the -1.
		if (primerSequencingResult==null&& targetPostion != null && sequence.substring(targetPostion-1, targetPostion-1+primerSeq.length()).indexOf("*")>-1) {			
			int count = 0;
			// The window is overlaid rather than inserted: e.g. primer ACGTA over window AC*TA
			// gives AC*TA, while the reverse variant reads the window backwards and gives A*GTA.
			for (int i =0; i<primerSeq.length();i++){
				if (sequence.charAt(targetPostion-1+i) =='*'){
					newPrimerSeq+='*';
					count++;
				}else {
					newPrimerSeq+=primerSeq.charAt(i);
				}
				if (sequence.charAt(targetPostion-1+primerSeq.length()-1-i) =='*'){
					newRevPrimerSeq+='*';
				}else {
					newRevPrimerSeq+=primerSeq.charAt(i);
				}
			}

			// count tallies only the forward overlay's gaps; more than 6 yields a result flagged
			// unknown, which becomes '?' in the pattern.
			if (count <=6){
				primerSequencingResult = makePrimerSequencingResult ( sequence, newPrimerSeq, haploid, targetPostion);
				if (primerSequencingResult==null){
					primerSequencingResult = makePrimerSequencingResult ( sequence, newRevPrimerSeq, haploid, targetPostion);
				}
				return primerSequencingResult;
			}else {
					PrimerSequencingResult unknowResult = new PrimerSequencingResult ();
					unknowResult.setUnknown(true);
					return unknowResult;
			}						
		}

					
		return primerSequencingResult;				
	}
	
	/**
	 * Finds a unique exact forward match, else a unique exact revCompSeq match, else a near match
	 * at the expected position via diffButWillBind. Any repeated exact match returns null without
	 * trying the near match.
	 */
	private static PrimerSequencingResult makePrimerSequencingResult( String sequence, String primerSeq, String haploid, Integer targetPostion) {
		int bindingSite = -1;
		boolean isRevComp = false;
		String predictedSeq = null;

		if (sequence.indexOf(primerSeq) > -1) {
			bindingSite = sequence.indexOf(primerSeq);	
			if (sequence.indexOf(primerSeq, bindingSite+1) > -1){
				System.out.println ("Non unique binding "+ primerSeq + " on "+haploid);
				return null;
			}
		} else if (sequence.indexOf(StringUtils.revCompSeq(primerSeq)) > -1) {
			if (bindingSite > 0 ){
				System.out.println ("Non unique binding "+ primerSeq + " on forward and reverse "+haploid);
				return null;
			}
			// Reverse matching runs only when the forward primer has no exact match.
			bindingSite = sequence.indexOf(StringUtils
					.revCompSeq(primerSeq));
			if (sequence.indexOf(StringUtils.revCompSeq(primerSeq),bindingSite+1) > -1){
				System.out.println ("Non unique binding "+ primerSeq + " on reverse "+haploid);
				return null;
			}
			
			isRevComp = true;
		}
		// Near matching is anchored at targetPostion−1 and does not search elsewhere.
		if (bindingSite == -1) {
			if (diffButWillBind(primerSeq, sequence, targetPostion, haploid, false)) {
				bindingSite = targetPostion-1;
			} else if (diffButWillBind(StringUtils.revCompSeq(primerSeq),
							sequence, targetPostion, haploid, true)) {
				bindingSite = targetPostion-1;
				isRevComp = true;
			}
		}
		if (bindingSite > -1) {
			PrimerSequencingResult primerSequencingResult = new PrimerSequencingResult();
			// E.g. a 20-base reverse match at index 100 gives position 120 and the read
			// substring(0, 120), clipped because 120 − 700 is negative.
			if (isRevComp) {
				primerSequencingResult.setReverseComplement(true);
				primerSequencingResult.setBindingPosistion(bindingSite
						+ primerSeq.length());
				predictedSeq = sequence.substring(Math.max(0, bindingSite
						+ primerSeq.length() - SEQUENCING_SIZE),
						bindingSite + primerSeq.length());
			} else {
				// E.g. a forward match at index 100 in a 1000-character sequence gives position
				// 101 and the read 100..799.
				primerSequencingResult.setReverseComplement(false);
				primerSequencingResult.setBindingPosistion(bindingSite + 1);// 1-based position
				predictedSeq = sequence.substring(bindingSite, Math.min(
						bindingSite + SEQUENCING_SIZE, sequence.length()));
			}
			primerSequencingResult.setSequence(predictedSeq);
			return primerSequencingResult;
		} else {
			return null;
		}

	}

	/**
	 * Compares the primer base by base with the sequence at the expected site. Exactly one
	 * mismatch counts as binding, two or more are left to hasContingous3end, and none or a null
	 * site return false.
	 */
	private static boolean diffButWillBind(String primerSeq, String sequence,
			Integer targetPostion, String haploid, boolean isRevComp) {
		int diffCount = 0;
		List<Integer> diffSites = new ArrayList<Integer>();
		if (targetPostion == null) {
			return false;
		}
		for (int i = 0; i < primerSeq.length(); i++) {
			if (primerSeq.charAt(i) != sequence.charAt(targetPostion - 1 + i)) {
				diffCount++;
				diffSites.add(i);
			}
		}
		if (isRevComp) {
			if (diffCount == 1) {
				return true;
			} else if (diffCount >= 2 && hasContingous3end(diffSites, primerSeq, isRevComp)) {
				return true;
			}
		} else {
			if (diffCount == 1) {
				return true;
			} else if (diffCount >= 2 && hasContingous3end(diffSites, primerSeq, isRevComp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Allows two or more mismatches only when they sit away from the 3' end: index 0 for the
	 * reverse form, the last index for the forward form. Rules use the gap between the first two
	 * mismatch offsets.
	 */
	private static boolean hasContingous3end(List<Integer> diffSites,
			String primerSeq, boolean isRevComp) {
		if (isRevComp) {
			// More than two mismatches with the two closest to the 3' end within 10 positions of
			// each other are rejected.
			if (diffSites.size() > 2
					&& diffSites.get(1) - diffSites.get(0) <= 10) {
				return false;
			}
			// Gap ≥6 passes; adjacent mismatches need the first offset ≥4; gaps 2–5 need it ≥3.
			// E.g. offsets 2 and 3 fail.
			if (diffSites.get(1) - diffSites.get(0) >= 6) {
				return true;
			} else if (diffSites.get(1) - diffSites.get(0) == 1) {
				if (diffSites.get(0) >= 4) {
					return true;
				}
			} else if (diffSites.get(0) >= 3) {
				return true;
			}

		} else {
			if (diffSites.size() > 2
					&& diffSites.get(diffSites.size() - 1)
							- diffSites.get(diffSites.size() - 2) <= 10) {
				return false;
			}
			// Forward form: gap ≥6 passes; adjacent mismatches need the second offset ≤ length−5;
			// gaps 2–5 need ≤ length−4. E.g. a 20-mer with offsets 10,11 passes, 16,17 fails.
			if (diffSites.get(1) - diffSites.get(0) >= 6) {
				return true;
			} else if (diffSites.get(1) - diffSites.get(0) == 1) {
				if (diffSites.get(1) <= primerSeq.length() - 4 - 1) {
					return true;
				}
			} else if (diffSites.get(1) <= primerSeq.length() - 3 - 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Splits "T*a/b+T*c/d" on '+' and takes the part after '*' of each side's first alternative.
	 * When that has no sequence, later '/' alternatives are tried as written. An entry without '+'
	 * or '*' throws.
	 */
	public static DiploidType parseDiploid(String info,
			Map<String, String> sequenceMap) {
		String[] data = info.trim().split("\\+");
		String haploid1 = data[0].split("\\/")[0].split("\\*")[1].trim();
		String haploid2 = data[1].split("\\/")[0].split("\\*")[1].trim();
		if (sequenceMap.get(haploid1) == null
				&& data[0].split("\\/").length > 1) {
			for (int i = 1; i < data[0].split("\\/").length; i++) {
				if (sequenceMap.get(data[0].split("\\/")[i]) != null) {
					haploid1 = data[0].split("\\/")[i];
					break;
				}
			}
		}
		if (sequenceMap.get(haploid2) == null
				&& data[1].split("\\/").length > 1) {
			for (int i = 1; i < data[1].split("\\/").length; i++) {
				if (sequenceMap.get(data[1].split("\\/")[i]) != null) {
					haploid2 = data[1].split("\\/")[i];
					break;
				}
			}
		}
		return new DiploidType(haploid1, haploid2);
	}

	/**
	 * Reads "name,sequence" lines into insertion order, uppercasing the sequence; the order is
	 * what ties counter indices to primers. A repeated name keeps its first position with the
	 * later sequence.
	 */
	public static Map<String, String> parsePrimerFile(File primerFile) {
		Map<String, String> primerMap = new LinkedHashMap<String, String>();
		String[] lines = FileManager.readTextFile(primerFile).split("\n");
		for (String line : lines) {
			if (line.trim().length() > 0) {
				primerMap.put(line.split(",")[0].trim(), line.split(",")[1]
						.trim().toUpperCase());
			}
		}
		return primerMap;
	}

	/*
	 * This method is going to parse sequence that already aligned.
	 */
	public static Map<String, String> parseAlignmentFile(File fastaAlignmentFile, String type) {
		Map<String, String> sequenceMap = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(fastaAlignmentFile).split("\n");
		String[] data = null;
		String hapType = null;
		String sequence = null;
		for (String line : lines) {
			// Only lines starting with the type prefix are read; the first whitespace-separated
			// token names the haplotype after its '*'.
			if (!line.trim().startsWith(type)) {
				continue;
			}
			data = line.trim().split("\\s+");
			hapType = data[0].split("\\*")[1];
			// Rows for the same haplotype are appended in file order, so an alignment split across
			// blocks is joined into one sequence.
			if (sequenceMap.containsKey(hapType)) {
				sequence = sequenceMap.get(hapType);
			} else {
				sequence = "";
			}
			for (int i = 1; i < data.length; i++) {
				sequence += data[i].trim().toUpperCase();
			}
			sequenceMap.put(hapType, sequence);
		}
		for (String h : sequenceMap.keySet()) {
			System.out.println(h + " -" + sequenceMap.get(h));
		}
		return sequenceMap;
	}

}
