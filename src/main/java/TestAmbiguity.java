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

/**
 * Tests how well a set of sequencing primers resolves allele ambiguities.
 * 
 * Arguments:
 * 	0. Locus type prefix used to select lines in the input files
 * 	1. Alignment file
 * 	2. Ambiguity file
 * 	3. Primer file
 * 	4. Symbol file
 * 	5. Output file
 * 
 * The alignment is parsed into a map of haplotype name to full sequence, the
 * primer file into a map of primer name to primer sequence, and a target
 * binding position is determined for each primer.
 * 
 * Every ambiguity is then tested with the full primer set, counting for each
 * primer how often it helps to resolve an ambiguity pair and how often it is
 * the only primer that does. Afterwards primers are removed one at a time
 * (the one with the lowest unique count, ties broken by the lower work count)
 * until the primer set would fall below PRIMER_NUMBER, and the last primer
 * set is tested and reported.
 */
public class TestAmbiguity {
	// input size of sequencing reads
	private static int SEQUENCING_SIZE = 500;
	/**
	 * The number of leading read bases ignored when comparing reads.
	 */
	private static int Valid_SEQUENCE_START = 50;
	/**
	 * The lowest resolution percentage kept by the percentage-based reduction.
	 */
	private static int RESOLUTION_LEVEL = 90;
	/**
	 * The smallest primer set size kept by the size-based reduction.
	 */
	private static int PRIMER_NUMBER = 25;
	/**
	 * Used in millimolar, converted to molar by 0.001.
	 */
	private static double SALT_CONCENTRATION = 50;
	/**
	 * Used in nanomolar, scaled by 1e-12 in the melting formula.
	 */
	private static double PRIMER_CONCENTRATION = 250.0;  // default
	
	
	public static void main(String[] args) throws Exception {
		String type = args[0];
		File fastaAlignmentFile = new File(args[1]);
		File ambiguityFile = new File(args[2]);
		File primerFile = new File(args[3]);
		File symbolFile = new File(args[4]);
		File outputFile = new File(args[5]);
		
		Map<String, String> sequenceMap = parseAlignmentFile(fastaAlignmentFile, type);
		Map<String, String> primerMap = parsePrimerFile(primerFile);

		Map<String, Integer> bindingSitesMap = getPrimerBindingSites(primerMap,
				sequenceMap);

		// initialize primer resolution table
		List<Integer> primerStaticsList = initPrimerStataicsList(primerMap);
		List<Integer> primerUniqueList = initPrimerStataicsList(primerMap);

		// Lines are split on "\n" only, so a '\r' at a line end stays in the text.
		String[] ambiguities = FileManager.readTextFile(ambiguityFile).split(
				"\n");
		Map<String, List> symbolMap = parseSymbolFile(symbolFile, type);
		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null;
		
		// test every ambiguity line with the full primer set
		StringBuffer stringBuffer = new StringBuffer();
		for (String ambiguity : ambiguities) {
			ambiguityTestResult = testing(sequenceMap,
					symbolMap, primerMap, ambiguity, stringBuffer,
					bindingSitesMap, primerStaticsList, primerUniqueList, true);
			if (ambiguityTestResult.isAllResolved()) {
				workedCount++;
				
			} else {
				failedCount++;
			}
		}
		System.out.println("\nStatistics Max primer set: \n----------------------");

		System.out.println("total ambiguities:\t" + ambiguities.length);
		System.out.println("resolved:\t" + workedCount + " "
				+ (workedCount * 1.0f / ambiguities.length * 100));
		System.out.println("unresolved:\t" + failedCount + "\n");
		// print work table
		int i = 0;
		// The count lists follow the key order of primerMap. i++ reads the work count, and i - 1
		// reads the unique count of the same primer.
		for (String primerName : primerMap.keySet()) {
			System.out.println(primerName + "\t" + primerMap.get(primerName)
					+ "\tworks\t" + primerStaticsList.get(i++) + "\tunique\t"
					+ primerUniqueList.get(i - 1));
		}
		System.out.println("----------------------\n");
		
		buildMiniPrimerSetBasedOnPrimerSize(sequenceMap, symbolMap, primerMap, ambiguities, stringBuffer,
				bindingSitesMap, primerStaticsList, primerUniqueList, new HashMap<String,String>(),ambiguityFile,  type);
		
		FileManager.writeTextFile(outputFile, stringBuffer.toString(), true);

	}

	/**
	 * Chooses the primer to remove next: the one with the lowest unique count,
	 * ties broken by the lower work count.
	 * 
	 * @return index of the primer to remove, or -1 if there is none
	 */
	private static int findRemoveTarget(List<Integer> primerStaticsList,
			List<Integer> primerUniqueList, Map<String,String> testedPrimerMap) {
		int index = -1;
		int uniqueCount = -1;
		for (int i = 0; i < primerUniqueList.size(); i++) {
			// skip those already tested
			if (i >= testedPrimerMap.size()) {
				// first candidate or fewer unique resolutions
				if (uniqueCount == -1 || uniqueCount > primerUniqueList.get(i)) {
					
					uniqueCount = primerUniqueList.get(i);
					index = i;
				}
				// equal unique count, remove the one that works less often
				else if (uniqueCount == primerUniqueList.get(i) && primerStaticsList.get(index) > primerStaticsList.get(i)) {
					uniqueCount = primerUniqueList.get(i);
					index = i;
				}

			}	
		}
		return index;
	}

	/**
	 * Copies the map without the entry at removeIndex and keeps the key order. With removeIndex -1
	 * nothing is skipped, so the copy is identical to the input.
	 */
	private static Map<String, String> buildNewPrimerMap(
			Map<String, String> primerMap, int removeIndex) {
		Map<String, String> newPrimerMap = new LinkedHashMap<String, String>();
		int i = 0;
		String primerName = null;
		for (Iterator<String> it = primerMap.keySet().iterator(); it.hasNext();) {
			primerName = it.next();
			if (i != removeIndex) {
				newPrimerMap.put(primerName, primerMap.get(primerName));
			}
			i++;
		}
		return newPrimerMap;
	}

	private static String buildDiploidType(String ambiguity) {
		return ambiguity.split(",")[0];
	}

	/**
	 * Tests the given primer set against all ambiguities and prints the
	 * working primers per ambiguity and the statistics of the set.
	 */
	private static void testAndOutputPrimerLastPrimerSet(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, String[] ambiguities,
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
			File ambiguityFile, String type) {
		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null;
		
		List<Integer> primerStaticsList = initPrimerStataicsList(primerMap);
		List<Integer> primerUniqueList = initPrimerStataicsList(primerMap);
		
		for (String ambiguity : ambiguities) {
			ambiguityTestResult = testing(sequenceMap,
					symbolMap, primerMap, ambiguity, stringBuffer,
					bindingSitesMap, primerStaticsList,  primerUniqueList,  false);
			if (ambiguityTestResult.isAllResolved()) {
				workedCount++;
				if (ambiguityTestResult.getWorkingPrimers().size()>0) {
					System.out.println(buildDiploidType(ambiguity) + ","
							+ formatPrimers(ambiguityTestResult
									.getWorkingPrimers()));
					stringBuffer.append(buildDiploidType(ambiguity) + ","
							+ formatPrimers(ambiguityTestResult
									.getWorkingPrimers())).append("\n");
				}
			} else {
				failedCount++;
			}
		}
		System.out.println("\nStatistics Min primer set: \n----------------------");
		System.out.println("total ambiguities:\t" + ambiguities.length);
		System.out.println("resolved:\t" + workedCount + " "
				+ (workedCount * 1.0f / ambiguities.length * 100));
		System.out.println("unresolved:\t" + failedCount + "\n");
		
		int i = 0;
		for (String primerName : primerMap.keySet()) {
			System.out.println(primerName + "\t" + primerMap.get(primerName)
					+ "\t" + calculateMeltingTemp(primerMap.get(primerName).replaceAll("\\.", ""))+
					"\tworks\t" + primerStaticsList.get(i++) + "\tunique\t"
					+ primerUniqueList.get(i - 1));
		}
		System.out.println("----------------------\n");
		
	}

	private static String formatPrimers(List<String> primers) {
		StringBuilder stringBuilder = new StringBuilder();
		for (String primerName : primers) {
			stringBuilder.append(primerName).append(",");
		}
		return stringBuilder.toString();
	}
	
	/** 
	 * Calculates melting temp of the primer using the nearest neighbor method:
	 *     	   Tm =  deltaH*1000/(deltaS+R*ln(PRIMER_CONCENTRATION*1e-12/4)) 
	 *             - 273.15 + 16.6*LOG(SALT_CONCENTRATION*0.001)/LOG(10)
	 * 
	 * @param primerSequence sequence of primer
	 * @return ~primer melting temp
	 */
	public static double calculateMeltingTemp(String primerSequence) {
		double m_meltingTemp = 0.0;  // m_meltingTemp=0
		double theH = 0.0;  // deltaH=0
		double theS = -10.8; // the initial value of deltaS-10.8
		// A primer of length n contributes n-1 overlapping dinucleotides, for example 19 for a
		// 20-mer. The index in ATGC_LIST selects the enthalpy and entropy values; a dinucleotide
		// missing from it, such as one with a degenerate base, is skipped.
		for (int i = 0; i < primerSequence.length() - 1; i++) {
			String theStr = primerSequence.substring(i, i + 2);
			List theList = Arrays.asList(PrimerConstants.ATGC_LIST);
			int pos = theList.indexOf(theStr);
			if (pos == -1)
				continue;
			theH += PrimerConstants.DELTAH_LIST[pos];
			theS += PrimerConstants.DELTAS_LIST[pos];	
		}
		DecimalFormat fmt = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US));
		fmt.setMaximumFractionDigits(1);
		// 1.987 is the gas constant in cal/(K·mol), so deltaH in kcal is scaled by 1000. The
		// primer concentration in nM is divided by 4 as in the formula above. The salt term is
		// 16.6·log10 of the molar salt concentration; with 50 mM it adds 16.6·log10(0.05), about
		// -21.6.
		m_meltingTemp = theH * 1000 / (theS + 1.987 * Math.log(PRIMER_CONCENTRATION * 1e-12 / 4))
	            - 273.15 + 16.6*Math.log(SALT_CONCENTRATION * 0.001)/Math.log(10);	
		// Rounds to one decimal place by formatting and parsing back.
		String s=fmt.format(m_meltingTemp);
		m_meltingTemp = Double.parseDouble(s);
		return m_meltingTemp;
		
	}

	private static String getPrimerName(Map<String, String> primerMap, int index) {
		int i = 0;
		for (String primerName : primerMap.keySet()) {
			if (i == index) {
				
				return primerName;
			}
			i++;
		}
		return null;
	}

	/**
	 * Removes primers one at a time while the reduced set still holds at least
	 * PRIMER_NUMBER primers, then reports the last primer set.
	 */
	public static void buildMiniPrimerSetBasedOnPrimerSize(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, String[] ambiguities,
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList, Map<String,String> testedPrimerMap, File ambiguityFile, String type
			) {
		
		
		// Removal is chosen from counts gathered with the current primer set. The new counts are
		// then gathered on the reduced set and passed down, so each step ranks primers against the
		// primers that remain.
		int index = findRemoveTarget(primerStaticsList,  primerUniqueList,  testedPrimerMap);
		Map<String, String> newPrimerMap = buildNewPrimerMap(primerMap, index);
		
		List<Integer>  newPrimerStaticsList = initPrimerStataicsList(newPrimerMap);
		List<Integer> newPrimerUniqueList = initPrimerStataicsList(newPrimerMap);
		
		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null;
		for (String ambiguity : ambiguities) {
			ambiguityTestResult = testing(sequenceMap,
					symbolMap, newPrimerMap, ambiguity, stringBuffer,
					bindingSitesMap, newPrimerStaticsList, newPrimerUniqueList, false);
			if (ambiguityTestResult.isAllResolved()) {
				workedCount++;
				
			} else {
				failedCount++;
			}
		}
		
		// The reported set is primerMap, the set before this removal. With 30 primers and
		// PRIMER_NUMBER 25, removals continue until a new set would hold 24, and the 25-primer set
		// is reported. Recursion depth grows with the number of primers removed.
		if (newPrimerMap.size() < PRIMER_NUMBER || index == -1) {
			testAndOutputPrimerLastPrimerSet( sequenceMap, symbolMap, primerMap, ambiguities,
					stringBuffer, bindingSitesMap,  ambiguityFile,  type);
		} else {
			System.out.println("remove " + getPrimerName(primerMap, index) + " " + (workedCount* 1.0f/ambiguities.length) * 100 );
			buildMiniPrimerSetBasedOnPrimerSize( sequenceMap, symbolMap, newPrimerMap, ambiguities,
					stringBuffer, bindingSitesMap, newPrimerStaticsList,newPrimerUniqueList, 
					testedPrimerMap, ambiguityFile, type);
		}
	}

	/**
	 * Removes primers one at a time while the reduced set still resolves at
	 * least RESOLUTION_LEVEL percent of the ambiguities, then reports the last
	 * primer set.
	 */
	public static void buildMiniPrimerSetBasedOnPercentage(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, String[] ambiguities,
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList, Map<String,String> testedPrimerMap, File ambiguityFile, String type
			) {
		
		
		int index = findRemoveTarget(primerStaticsList,  primerUniqueList,  testedPrimerMap) ;
		Map<String, String> newPrimerMap = buildNewPrimerMap(primerMap, index);
		
		List<Integer>  newPrimerStaticsList = initPrimerStataicsList(newPrimerMap);
		List<Integer> newPrimerUniqueList = initPrimerStataicsList(newPrimerMap);
		
		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null;
		for (String ambiguity : ambiguities) {
			ambiguityTestResult = testing(sequenceMap,
					symbolMap, newPrimerMap, ambiguity, stringBuffer,
					bindingSitesMap, newPrimerStaticsList,newPrimerUniqueList,false /*not printing*/);
			if (ambiguityTestResult.isAllResolved()) {
				workedCount++;
				
			} else {
				failedCount++;
			}
		}
		
		// The percentage is computed on the reduced set, but the set reported is the last one that
		// still met RESOLUTION_LEVEL. For example, 45 of 50 resolved gives 90.0, which is not
		// below 90, so removal continues.
		if ((workedCount* 1.0f/ambiguities.length) *100 < RESOLUTION_LEVEL || index == -1) {
			testAndOutputPrimerLastPrimerSet( sequenceMap, symbolMap, primerMap, ambiguities,
					stringBuffer, bindingSitesMap,  ambiguityFile, type);
		} else {
			System.out.println("remove " + getPrimerName(primerMap, index) + " " + (workedCount* 1.0f/ambiguities.length) * 100 );
			buildMiniPrimerSetBasedOnPercentage( sequenceMap, symbolMap, newPrimerMap, ambiguities,
					stringBuffer, bindingSitesMap, newPrimerStaticsList,newPrimerUniqueList, 
					new HashMap<String,String>(), ambiguityFile, type);
		}
	}
	
	/**
	 * Parses the comma separated symbol file. For each line whose first entry
	 * starts with the type and contains no "/", the key is the allele name of
	 * the first entry and the value is the list of allele names of the
	 * following entries that start with the type.
	 *   
	 * @param symbolFile
	 * @param type
	 * @return map of allele name to its symbol alleles
	 */
	public static Map<String, List> parseSymbolFile(File symbolFile, String type) {
		Map<String, List> symbolMap = new HashMap<String, List>();
		String[] lines = FileManager.readTextFile(symbolFile).split("\n");
		// Read the symbol file on a line by line basis.
		String[] info = null;
		List<String> list = null;
		for (String line : lines) {
			info = line.trim().split(",");
			// Entries containing "/" are skipped. Every used entry must contain '*', since the
			// name is taken from the part after it.
			if (info[0].indexOf("/") < 0 && info[0].startsWith(type)) {
				list = new ArrayList<String>();
				for (int k = 1; k < info.length; k++) {
					if (info[k].trim().startsWith(type)) {
						list.add(info[k].trim().split("\\*")[1]);
					}
				}
				symbolMap.put(info[0].trim().split("\\*")[1], list);

			}
		}
		return symbolMap;
	}
	
	public static List<Integer> initPrimerStataicsList(Map<String, String> primerMap) {
		// initialize primer resolution table
		List<Integer> primerStaticsList = new ArrayList<Integer>();
		for (String primerSeq : primerMap.keySet()) primerStaticsList.add(0);
		return primerStaticsList;
	}

	/**
	 * Finds the target binding position (1-based) of each primer: the position
	 * of the primer, or else of its reverse complement, in the first allele
	 * sequence that contains one of them. Primers without a binding site are
	 * printed.
	 * 
	 * @param primerMap
	 * @param sequenceMap
	 * @return map of primer name to binding position
	 */
	public static Map<String, Integer> getPrimerBindingSites(
			Map<String, String> primerMap, Map<String, String> sequenceMap) {

		String primerSequence = null;
		Map<String, Integer> map = new HashMap<String, Integer>();

		for (String primerName : primerMap.keySet()) {
			primerSequence = primerMap.get(primerName);
			// Sequence map order is not defined, so when alleles differ, the chosen allele is not
			// fixed. Forward orientation is tried before the reverse complement within each
			// allele. The result is a 1-based start in both cases.
			for (String alleleSequence : sequenceMap.values()) {
				if (alleleSequence.indexOf(primerSequence) > -1) {
					map.put(primerName, alleleSequence.indexOf(primerSequence)*1+1);
					break;
				} else if (alleleSequence.indexOf(StringUtils
						.revCompSeq(primerSequence)) > -1) {
					map.put(primerName, alleleSequence.indexOf(StringUtils
							.revCompSeq(primerSequence))*1+1);
					break;
				}
			}

		}
		// Primers without a site get no entry here. Their target position is then null, so no
		// near-match or '*' retry is tried for them.
		for (String primerName : primerMap.keySet()) {
			if (!map.containsKey(primerName)) {
				System.out.println("no binding site " + primerName + " "
						+ primerMap.get(primerName));
			}
		}
		return map;

	}

	/**
	 * testing ambiguities, also working primers and list unique working primers
	 * 
	 * @param sequenceMap
	 * @param symbolMap
	 * @param primerMap
	 * @param ambiguityPair
	 * @param stringBuffer
	 * @param bindingSitesMap
	 * @param primerStaticsList
	 * @param primerUniqueList
	 * @param isOutput
	 * @return
	 */
	public static AmbiguityTestResult testing(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, AmbiguityPair ambiguityPair,
			StringBuffer stringBuffer,Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList, boolean isOutput) {
		List<DiploidType> types = new ArrayList<DiploidType>();
		// Patterns are recomputed for both types against the current primer map, so that they line
		// up with its indexes.
		getPattern(ambiguityPair.getDiploidType1(),getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType1().getHaploid1()), 
				getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType1().getHaploid2()),primerMap,bindingSitesMap);
		types.add(ambiguityPair.getDiploidType1());
		getPattern(ambiguityPair.getDiploidType2(),getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType2().getHaploid1()), 
				getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair.getDiploidType2().getHaploid2()),primerMap,bindingSitesMap);
		types.add(ambiguityPair.getDiploidType2());
		
		return testing(sequenceMap, primerMap, types, 
				 stringBuffer,bindingSitesMap,primerStaticsList, primerUniqueList,isOutput);
	}
	

	/**
	 * testing ambiguities, also working primers and list unique working primers
	 * @param sequenceMap
	 * @param symbolMap
	 * @param primerMap
	 * @param ambiguity
	 * @param stringBuffer
	 * @param bindingSitesMap
	 * @param primerStaticsList
	 * @param primerUniqueList
	 * @param isOutput
	 * @return
	 */
	public static AmbiguityTestResult testing(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, String ambiguity,
			StringBuffer stringBuffer,
			Map<String, Integer> bindingSitesMap, List<Integer> primerStaticsList, List<Integer> primerUniqueList,boolean isOutput) {
		if (isOutput) System.out.println("**********************");
		String[] data = ambiguity.split(",");
		DiploidType diploidType = null;
		AmbiguityTestResult ambiguityTestResult = new AmbiguityTestResult();
		List<DiploidType> types = new ArrayList<DiploidType>();
		String sequence1 = null;
		String sequence2 = null;
		boolean abortTest = false;
		// Each comma-separated entry is one diploid type, and blank entries are skipped. One
		// haplotype without a sequence stops the whole line and marks it untestable, without
		// counting any primers.
		for (String info : data) {
			if (info.trim().length() > 0) {
				diploidType = parseDiploid(info,sequenceMap);
				sequence1 = getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid1());
				if (sequence1 == null) {
					if (isOutput) System.out.println("no seq for " + diploidType.getHaploid1());
					abortTest = true;
					break;
				}
				sequence2 = getHaplotyleSequence(sequenceMap, symbolMap, diploidType.getHaploid2());
				if (sequence2 == null) {
					if (isOutput) System.out.println("no seq for " + diploidType.getHaploid2());
					abortTest = true;
					break;
				}
				getPattern(diploidType, sequence1, sequence2,primerMap,bindingSitesMap);	
				types.add(diploidType);
			}
		}
		if (abortTest) {
			if (isOutput) System.out.println("Can not test...  ");
			ambiguityTestResult.setTestable(false);
			return ambiguityTestResult;		
		}
		return testing(sequenceMap, primerMap, types, 
				 stringBuffer,bindingSitesMap,primerStaticsList, primerUniqueList,isOutput);
	}



	/**
	 * Falls back to the first symbol allele that has a sequence. Returns null when neither the
	 * allele nor any of its symbol alleles has one.
	 */
	public static String getHaplotyleSequence(Map<String, String> sequenceMap, Map<String, List> symbolMap, String haploid ) {
		String alleleSequence = sequenceMap.get(haploid);
		// try to fix symbol allele
		if (alleleSequence == null && symbolMap.containsKey(haploid)) {
			List<String> symbols = symbolMap.get(haploid);
			for (String symbol : symbols) {
				if (sequenceMap.get(symbol) != null) {
					// found a symbol for allele
					alleleSequence = sequenceMap.get(symbol);
					break;
				}
			}
			
		}
		return alleleSequence;
	}

	/**
	 * Builds all pairs of the given diploid types and tests them with the
	 * primer set.
	 */
	private static AmbiguityTestResult testing(Map<String, String> sequenceMap,
			Map<String, String> primerMap, List<DiploidType> types, 
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList, boolean isOutput) {


		AmbiguityTestResult ambiguityTestResult = new AmbiguityTestResult();
		List<AmbiguityPair> ambiguityPairs = new ArrayList<AmbiguityPair>();
		DiploidType diploidType1 = null, diploidType2 = null;
		AmbiguityPair ambiguityPair = null;
		// n diploid types give n(n-1)/2 pairs; for example, 3 types give 3 pairs. A single type
		// gives no pairs, which then counts as all resolved.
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

		testFullSet(ambiguityTestResult, primerStaticsList, primerUniqueList,primerMap, isOutput);
		return ambiguityTestResult;

	}

	/**
	 * Tests every ambiguity pair and updates the work and unique counts of
	 * the primers that resolve a pair.
	 */
	private static void testFullSet(AmbiguityTestResult ambiguityTestResult,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList, Map<String, String> primerMap, boolean isOutput) {
		boolean isAllResolved = true;		
		List<List> workList = new ArrayList<List>();
		// for each pair try works
		for (AmbiguityPair ambiguityPair : ambiguityTestResult.getAmbiguityPairs()) {
			if (isOutput) System.out.println("Checking diff between "
				+ ambiguityPair.getDiploidType1().getHaploid1() + "+"
				+ ambiguityPair.getDiploidType1().getHaploid2() + " and "
				+ ambiguityPair.getDiploidType2().getHaploid1() + "+"
				+ ambiguityPair.getDiploidType2().getHaploid2() + "\nbinding pattern: "+
				ambiguityPair.getDiploidType1().getPattern()
					+ " " + ambiguityPair.getDiploidType2().getPattern());			
			List<Integer> tmpList = new ArrayList<Integer>();
			if (isSamePattern(ambiguityPair, tmpList, primerMap, isOutput)) {
				// no primer distinguishes this pair
				isAllResolved = false;
				if (isOutput) System.out.println("--can not resolve "
						+ ambiguityPair.getDiploidType1().getPattern());
				
			} else {
				workList.add(tmpList);
			}			
		}
		// Working primers are those that resolve every pair by read difference. With no pairs,
		// every primer qualifies.
		if (isAllResolved) {
			ambiguityTestResult.setAllResolved(true);
			
			ambiguityTestResult.setWorkingPrimers(getAmbiguityTestResultPrimers(ambiguityTestResult,primerMap));
			if (isOutput) System.out.println("ambiguity resloved!");
		}
		// Work counts are updated for each resolved pair, even when other pairs of the same
		// ambiguity stay unresolved. A primer counts as unique for a pair only when it is that
		// pair's single working index.
		for (List<Integer> list: workList) {
			for (Integer index : list) {
				int count = primerStaticsList.get(index);
				count++;
				primerStaticsList.set(index, count);
			}
			// if only one can work also add to distinc counter
			if (list.size() == 1) {
				int count = primerUniqueList.get(list.get(0));
				count++;
				primerUniqueList.set(list.get(0), count);
			}
		}


	}
	
	private static List<String> getAmbiguityTestResultPrimers(AmbiguityTestResult ambiguityTestResult, Map<String,String> primerMap) {
		List<String> allWorkingPrimers = new ArrayList<String>();
		List<String> thisWorkingPrimers= null;
		for (String primerName : primerMap.keySet()) {
			boolean allworked = true;
			for (AmbiguityPair ambiguityPair : ambiguityTestResult.getAmbiguityPairs()) {
				thisWorkingPrimers = ambiguityPair.getWorkingPrimers();
				if (!thisWorkingPrimers.contains(primerName)) {
					allworked = false;
					break;
				}
			}
			if (allworked)
				allWorkingPrimers.add(primerName);
		}
		
		return allWorkingPrimers;
	}
	

	
	/**
	 * Checks whether the two diploid types of the pair can not be told apart,
	 * either by a difference in binding pattern or by a difference in the
	 * sequenced region. Indexes of working primers are added to tmpList.
	 * 
	 * @param ambiguityPair
	 * @param tmpList
	 * @param primerMap
	 * @param isOutput
	 * @return true if no primer distinguishes the pair
	 */
	private static boolean isSamePattern(AmbiguityPair ambiguityPair,
			List<Integer> tmpList, Map<String,String> primerMap, boolean isOutput) {
		boolean isSamePattern = true;
		// difference in binding sites, this is resolved
		for (int i = 0; i < ambiguityPair.getDiploidType1().getPattern()
				.length(); i++) {
			if (ambiguityPair.getDiploidType1().getPattern().charAt(i) != '?'
					&& ambiguityPair.getDiploidType2().getPattern()
							.charAt(i) != '?'
					&& ambiguityPair.getDiploidType1().getPattern()
							.charAt(i) != '2'
					&& ambiguityPair.getDiploidType2().getPattern()
							.charAt(i) != '2'
					&& ambiguityPair.getDiploidType1().getPattern()
							.charAt(i) != ambiguityPair.getDiploidType2()
							.getPattern().charAt(i)) {
				if (isOutput) System.out.println("--Difference on sequencing pattern "
						+ ambiguityPair.getDiploidType1().getPattern() + " "
						+ ambiguityPair.getDiploidType2().getPattern());
				isSamePattern = false;
				ambiguityPair.setResolved(true); 
				
				tmpList.add(i);// record working primer index

			} 
		}
		String sequence1 = null, sequence2 = null;
		// Only primers found by read comparison are stored as the pair's working primers. Primers
		// that resolve the pair through a binding difference go into tmpList only.
		List<String> workingPrimers = new ArrayList();
		// difference in sequence
		for (int i = 0; i < ambiguityPair.getDiploidType1().getPattern()
				.length(); i++) {
			if (ambiguityPair.getDiploidType1().getPattern().charAt(i) == '1'
					&& ambiguityPair.getDiploidType2().getPattern().charAt(i) == '1') {
				sequence1 = (String) ambiguityPair.getDiploidType1().getSequences().get(i);
				sequence2 = (String) ambiguityPair.getDiploidType2().getSequences().get(i);
						
				// The direction is taken from the first diploid type only. A '1' in both patterns
				// does not prove that both types bound the primer in the same orientation.
				if (isShowsDifference(sequence1, sequence2, ambiguityPair.getDiploidType1().getRevComps().charAt(i), i + 1, isOutput)) {
					isSamePattern = false;
					ambiguityPair.setResolved(true); 
					
					workingPrimers.add( getPrimerName(primerMap,i));//add work too
					tmpList.add(i);// record working primer index
					if (isOutput) System.out.println(getPrimerName(primerMap,i) + " works, binding site: "
							+ ambiguityPair.getDiploidType1().getBindingSite()
									.get(i)
							+ " "
							+ ambiguityPair.getDiploidType1().getRevComps()
									.charAt(i));
				}

			}
		}
		
		ambiguityPair.setWorkingPrimers(workingPrimers);

		return isSamePattern;
	}

	/**
	 * Compares two predicted reads from Valid_SEQUENCE_START on, from the left
	 * for forward ('f') and from the right for reverse ('r') primers; '*'
	 * positions are ignored.
	 * 
	 * @return true if the reads differ
	 */
	private static boolean isShowsDifference(String sequence1,
			String sequence2, char direction, int primerOffset, boolean isOutput) {
		boolean isDiff = false;
		// its a valid sequence
		if ( Math.min(sequence1.length(), sequence2.length())  < Valid_SEQUENCE_START) {
			return false;
		}
		if (direction == 'f') {
			for (int i = Valid_SEQUENCE_START; i < Math.min(sequence1.length(), sequence2.length()) ; i++) {
				if (sequence1.charAt(i) != sequence2.charAt(i)
						&& sequence1.charAt(i) != '*'
						&& sequence2.charAt(i) != '*') {
					isDiff = true; 
					int start = i >= 5 ? i - 5 : 0;
					int end = i + 6 > Math.min(sequence1.length(),sequence2.length()) ? 
						Math.min(sequence1.length(), sequence2.length()) : i + 6;
					if (isOutput) System.out.println("\tshows different at "
							+ sequence1.substring(start,i).toLowerCase()
							+ sequence1.charAt(i)
							+ sequence1.substring(i+1,end).toLowerCase()
							+ " vs "
							+ sequence2.substring(start,i).toLowerCase()
							+ sequence2.charAt(i)
							+ sequence2.substring(i+1,end).toLowerCase());							
					
					

				}
			}
		} else if (direction == 'r') {
			// Reverse reads end at the primer, so they are compared from their right end. Index
			// length - i starts Valid_SEQUENCE_START bases in from that end and reaches 0 when i
			// equals the shorter length.
			for (int i = Valid_SEQUENCE_START; i <= Math.min(sequence1.length(), sequence2.length()); i++) {							
				// test from right
				if (sequence1.charAt(sequence1.length()-i) != sequence2.charAt(sequence2.length()-i)
							&& sequence1.charAt(sequence1.length()-i) != '*'
							&& sequence2.charAt(sequence2.length()-i) != '*') {
					isDiff = true;
					int start = sequence1.length()-i >= 5 ? sequence1.length()-i - 5 : 0;
					int end = sequence1.length()-i + 6 > Math.min(sequence1.length(),sequence2.length()) ? 
							Math.min(sequence1.length(), sequence2.length()) : sequence1.length()-i + 6;
					// The context printout may run past a read's bounds when the lengths differ.
					// It is caught so that the comparison result is kept.
					try {
						
						if (isOutput) System.out.println("\tshows different at "
								+ sequence1.substring(start,sequence1.length()-i).toLowerCase()
								+ sequence1.charAt(sequence1.length()-i)
								+ sequence1.substring(sequence1.length()-i+1,end).toLowerCase()
								+ " vs "
								+ sequence2.substring(start,sequence2.length()-i).toLowerCase()
								+ sequence2.charAt(sequence2.length()-i)
								+ sequence2.substring(sequence2.length()-i+1,end).toLowerCase());							
					} catch (StringIndexOutOfBoundsException e) {
						System.out.println(start + " !!!!!!!!!!!! " + end + " " + sequence1.length() +" " + sequence2.length()  + " " + i);
						System.out.println(sequence1);						
						System.out.println(sequence2);
					}
				}
			}

		}
		if (isDiff)
			return true;
		return false;
	}

	/**
	 * Determines for each primer which haplotype sequences of the diploid type
	 * bind it, and stores the binding pattern, predicted reads, directions and
	 * binding sites in the diploid type. The binding site is the 5' end of a
	 * forward primer and the 3' end of a reverse primer.
	 * 
	 * @param diploidType
	 * @param sequence1 sequence of the first haplotype
	 * @param sequence2 sequence of the second haplotype
	 * @param primerMap
	 * @param bindingSitesMap
	 */
	private static void getPattern(DiploidType diploidType,String sequence1, String sequence2,
			Map<String,String> primerMap, Map<String, Integer> bindingSitesMap) {
		
		
		
		String pattern = "";
		List<String> sequences = new ArrayList<String>();
		PrimerSequencingResult result1 = null;
		PrimerSequencingResult result2 = null;
		String sequence = null;
		String revComps = "";
		List<Integer> bindSites = new ArrayList<Integer>();
		// order from primer to primer
		for (String primerName : primerMap.keySet()) {
			// generates sequence from primer
			result1 = findPrimerBindingSite(sequence1, primerMap.get(primerName),
					diploidType.getHaploid1(), bindingSitesMap.get(primerName));
			result2 = findPrimerBindingSite(sequence2, primerMap.get(primerName),
					diploidType.getHaploid2(), bindingSitesMap.get(primerName));
					
			 // Each pattern character, read direction, read and binding site is appended in primer
			 // map key order. Position i in all of them refers to the i-th primer, and the index
			 // lists used for counting depend on this.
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


	private static int getBindingSite(PrimerSequencingResult result1,
			PrimerSequencingResult result2) {
		if (result1 != null)
			return result1.getBindingPosistion();
		if (result2 != null)
			return result2.getBindingPosistion();
		// Returns -1 when neither haplotype binds.
		return -1;
	}
	
	private static String getPrimerRevComp(
			PrimerSequencingResult result1, PrimerSequencingResult result2) {
		if (result1 != null)
			return result1.isReverseComplement() ? "r" : "f";
		if (result2 != null)
			return result2.isReverseComplement() ? "r" : "f";
		// Returns '0' when there is no binding site.
		return "0"; // this was no binding site so there was no sequence
	}


	private static char getPrimerPattern(PrimerSequencingResult result1,
			PrimerSequencingResult result2) {
		// Pattern codes: '0' means neither haplotype binds, '?' means binding is unknown, '2'
		// means both bind, and '1' means exactly one binds. The unknown check comes before the
		// both-bind check, so '?' takes priority.
		if (result1 == null && result2 == null)
			return '0'; // this was no binding site so there was no sequence
		if (result1 != null)
			if (result1.isUnknown())
				return '?';
		if (result2 != null)
			if (result2.isUnknown())
				return '?';

		if (result1 != null && result2 != null)
			return '2'; // this was same binding site for both haplotypes,
									// therefore comparing two separate sequences

		return '1'; // only one haplotype binds the primer

	}

	private static String combineSequence(PrimerSequencingResult result1,
			PrimerSequencingResult result2) {
		if (result1 == null && result2 == null)
			return null;
		if (result1 != null)
			if (result1.isUnknown())
				return null;
		if (result2 != null)
			if (result2.isUnknown())
				return null;

		// When both haplotypes bind, no single read is kept, and position '2' is never compared.
		if (result1 != null && result2 != null)
			return "";
		if (result1 == null)
			return result2.getSequence();

		return result1.getSequence();
	}

	private static PrimerSequencingResult findPrimerBindingSite(String sequence, String primerSeq, String haploid,
			Integer targetPostion) {
		
		PrimerSequencingResult primerSequencingResult = makePrimerSequencingResult(sequence, primerSeq, haploid, targetPostion);
				
		// account for '*' bases in the sequence at the target position
		String newPrimerSeq = "";
		String newRevPrimerSeq = "";
		// Retrying is done only when the window at the target position contains '*'. Each '*' in
		// the sequence replaces the primer base at that position, so the primer can match there
		// exactly; for a primer bound as reverse complement the masks are mirrored. With more
		// than 6 such bases the result is marked unknown instead of non-binding, which later
		// shows as '?' in the pattern.
		if (primerSequencingResult == null && 
			 targetPostion != null && 
			 sequence.substring(targetPostion - 1, targetPostion - 1+primerSeq.length()).indexOf("*") > -1) {
			int count = 0;
			// replace primer base with * when seq has * to allow binding
			for (int i=0; i < primerSeq.length(); i++) {
				if (sequence.charAt(targetPostion - 1+ i) == '*') {
					newPrimerSeq += '*';
					count++;
				} else
					newPrimerSeq += primerSeq.charAt(i);
				if (sequence.charAt(targetPostion - 1 + primerSeq.length() - 1 - i) == '*')
					newRevPrimerSeq += '*';
				else
					newRevPrimerSeq += primerSeq.charAt(i);

			}
			// no more than 6 '*' bases in a primer
			if (count <= 6) {
				primerSequencingResult = makePrimerSequencingResult(sequence, newPrimerSeq, haploid, targetPostion);
				if (primerSequencingResult == null)
					primerSequencingResult = makePrimerSequencingResult(sequence, newRevPrimerSeq, haploid, targetPostion);
				return primerSequencingResult;
			} else {
				// too many unknown bases, binding can not be determined
				PrimerSequencingResult unknowResult = new PrimerSequencingResult();
				unknowResult.setUnknown(true);
				return unknowResult;
			}
		} else
			return primerSequencingResult;

	}


	private static PrimerSequencingResult makePrimerSequencingResult(String sequence,
			String primerSeq, String haploid, Integer targetPostion) {
		int bindingSite = -1;
		boolean isRevComp = false;		
		String predictedSeq = null;
		PrimerSequencingResult primerSequencingResult = new PrimerSequencingResult();
		
		// A primer matching more than once on one haplotype gives null, the same as no binding.
		// The caller may then retry with '*' substitutions.
		if (sequence.indexOf(primerSeq) > -1) {
			bindingSite = sequence.indexOf(primerSeq);
			if (sequence.indexOf(primerSeq, bindingSite+1) > -1) {
				System.out.println ("Non unique binding " + primerSeq + " on " + haploid);
				return null;
			}
		} else if (sequence.indexOf(StringUtils.revCompSeq(primerSeq)) > -1) {
			if (bindingSite > 0) {
				System.out.println ("Non unique binding " + primerSeq + " on forward and reverse " + haploid);
				return null;
			}
			bindingSite = sequence.indexOf(StringUtils.revCompSeq(primerSeq));
			if (sequence.indexOf(StringUtils.revCompSeq(primerSeq), bindingSite+1) > -1) {
				System.out.println ("Non unique binding " + primerSeq + " on reverse " + haploid);
				return null;
			}
			isRevComp = true;
		} 

		
		// could not find a direct hit, check for close(est primer binding site)
		if (bindingSite == -1) {
			if (diffButWillBind(primerSeq, sequence, targetPostion, haploid, false) ) {
				bindingSite = targetPostion - 1;
			} else if (diffButWillBind(StringUtils.revCompSeq(primerSeq), sequence, targetPostion, haploid, true) ) {
				bindingSite = targetPostion - 1;
				isRevComp = true;
			}
		}
		
		if (bindingSite > -1) {
			if (isRevComp) {
				primerSequencingResult.setReverseComplement(true);
				// For a reverse primer, the binding position is the 1-based position of the
				// primer's 3' end in the sequence. The read runs leftwards from that position for
				// up to SEQUENCING_SIZE bases. For example, a match at index 100 with a 20-base
				// primer gives position 120 and the read substring(0, 120), because 120 - 500 is
				// clamped to 0.
				primerSequencingResult.setBindingPosistion(bindingSite + primerSeq.length());
				predictedSeq = sequence
						.substring(Math.max(0, bindingSite + primerSeq.length() - SEQUENCING_SIZE),
								bindingSite + primerSeq.length());
				
									
			} else {
				primerSequencingResult.setReverseComplement(false);
				// For a forward primer, the binding position is the 1-based start. The read begins
				// at the primer and is cut at SEQUENCING_SIZE or at the end of the sequence.
				primerSequencingResult.setBindingPosistion(bindingSite + 1);
				predictedSeq = sequence
						.substring(bindingSite, Math.min(bindingSite + SEQUENCING_SIZE, sequence.length()));
			}
			primerSequencingResult.setSequence(predictedSeq);
		} else {
			primerSequencingResult = null;
		}
		
		
		return primerSequencingResult;
	}

	/**
	 * Checks whether a primer with mismatches at the target position is still
	 * counted as binding. A mismatch in one of the two bases at the 3' end
	 * prevents binding. A single mismatch elsewhere binds; two mismatches bind
	 * only if they are far enough from the 3' end (see hasContingous3end).
	 * 
	 * @param primerSeq
	 * @param sequence
	 * @param targetPostion
	 * @param haploid
	 * @param isRevComp
	 * @return true if the primer is counted as binding
	 */
	private static boolean diffButWillBind(String primerSeq, String sequence,
			Integer targetPostion, String haploid, boolean isRevComp) {
		int diffCount = 0;
		List<Integer> diffSites = new ArrayList<Integer>();
		if (targetPostion == null) return false;
		
		for (int i=0; i < primerSeq.length(); i++) {
			if (primerSeq.charAt(i) != sequence.charAt(targetPostion - 1+i)) {				
				diffCount ++;
				diffSites.add(i);
			}
		}
		// On the reverse complement the primer's 3' end sits at indexes 0 and 1, so a mismatch
		// there rules out binding. In forward orientation the 3' end is at the last two indexes.
		// Three or more mismatches never count as binding.
		if (isRevComp) {
			// difference is invalid
			if ( diffSites.size() >= 1 &&  (diffSites.get(0) == 0 || diffSites.get(0) == 1))
				return false;
			// difference is only one
			if (diffCount == 1) 				
				return true;
			
			// difference is only two and far enough from the 3' end
			if (diffCount == 2 && 
					hasContingous3end(diffSites, primerSeq, isRevComp)) {
				return true;
			}
				
			
		} else {
			// difference in one of the last two bases is invalid
			if (diffSites.size() >= 1 && 
					(diffSites.get(diffSites.size()-1) == primerSeq.length()-1 ||
					 diffSites.get(diffSites.size()-1) == primerSeq.length()-2 ))
				return false;
			// difference is only one
			if (diffCount == 1) 				
				return true;
			
			// difference is only two and far enough from the 3' end
			if (diffCount == 2 && hasContingous3end(diffSites, primerSeq, isRevComp))  				
				return true;			
		}	
			
		return false;
	}
	

	/**
	 * Expects exactly two mismatch indexes in ascending order. For a forward 20-base primer,
	 * adjacent mismatches need the second index to be 7 or less, that is at least 12 bases from
	 * the 3' end. Non-adjacent mismatches need the second index to be 11 or less, that is at least
	 * 8 bases away. On the reverse complement the same 12 and 8 limits apply to the first index,
	 * counted from the start of the string.
	 */
	private static boolean hasContingous3end(List<Integer> diffSites, String primerSeq, boolean isRevComp) {
		
		
		if (isRevComp) {
			// check whether the two mismatches are adjacent
			if (diffSites.get(1)-diffSites.get(0) == 1) {
				// the first one must be 12 away from the start
				if (diffSites.get(0) >= 12)
					return true;
			} else {
				// must be 8 away from the start
				if (diffSites.get(0) >= 8)
					return true;
			}
		} else {
			// adjacent mismatches must be at least 12 from the 3' end
			if (diffSites.get(1)-diffSites.get(0) == 1) {
				if (diffSites.get(1) <= primerSeq.length()-12-1)
					return true;
			} else if (diffSites.get(1) <= primerSeq.length()-8-1) {
				// the last must be at least 8 from 3'
				return true;
			}
		}
		return false;
	}

	public static DiploidType parseDiploid(String info, Map<String,String> sequenceMap) {
		// Each entry needs the form "A*x+B*y". The part after '*' and before any '/' is the name.
		// If that name has no sequence, the alternatives after '/' are looked up exactly as
		// written.
		String[] data = info.trim().split("\\+");
		String haploid1 = data[0].split("\\/")[0].split("\\*")[1].trim();
		String haploid2 = data[1].split("\\/")[0].split("\\*")[1].trim();
		
		if (sequenceMap.get(haploid1) == null && data[0].split("\\/").length > 1) {
			for (int i =1; i < data[0].split("\\/").length; i++) {
				if (sequenceMap.get(data[0].split("\\/")[i]) != null) {
					haploid1 = data[0].split("\\/")[i];
					break;
				}
			}
		}
		
		if (sequenceMap.get(haploid2) == null && data[1].split("\\/").length > 1) {
			for (int i =1; i < data[1].split("\\/").length; i++) {
				if (sequenceMap.get(data[1].split("\\/")[i]) != null) {
					haploid2 = data[1].split("\\/")[i];
					break;
				}
			}
		}
		
		return new DiploidType(haploid1, haploid2);
	}

	/**
	 * Fetches the primers from the primer file and places them in a map.
	 * 
	 * @param primerFile
	 *          file of comma separated primer name and primer sequence lines
	 * @return primers as read in from a flat file
	 */
	public static Map<String, String> parsePrimerFile(File primerFile) {
		Map<String, String> primerMap = new LinkedHashMap<String, String>();
		String[] lines = FileManager.readTextFile(primerFile).split("\n");
		// Read the primer file on a line by line basis.
		for (String line : lines) {
			// Primer sequences are upper-cased to match the upper-cased alignment. The map keeps
			// file order, which fixes every primer index. A duplicate name keeps its first
			// position but takes the later sequence.
			if (line.trim().length() > 0) 
				primerMap.put(line.split(",")[0].trim(), line.split(",")[1].trim().toUpperCase());
		}
		return primerMap;
	}

	/**
	 * Fetches the sequences from the file and places them in a map of
	 * haplotype name to sequence.
	 * 
	 * @param fastaAlignmentFile
	 *          alignment sequences file
	 * @param type
	 *          prefix of the lines to read
	 * @return alignment sequences as read in from a flat file
	 */
	public static Map<String, String> parseAlignmentFile(File fastaAlignmentFile, String type) {
		Map<String, String> sequenceMap = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(fastaAlignmentFile).split("\n");
		
		String[] data = null;
		String hapType =null;
		String sequence = null;
		// Read the alignment file on a line by line basis.
		for (String line : lines) {
			// Lines with the same name are joined in file order, so alignment blocks spread over
			// many lines build one sequence. Columns after the name are concatenated.
			if (line.trim().startsWith(type)) {
					data = line.trim().split("\\s+");
					hapType= data[0].split("\\*")[1];

					if (sequenceMap.containsKey(hapType)) 
						sequence = sequenceMap.get(hapType);
					else
						sequence = "";
					for (int k = 1; k < data.length; k++) {
						sequence += data[k].trim().toUpperCase() ;
					}
					sequenceMap.put(hapType, sequence);
			}
		}
		return sequenceMap;
	}
}
