/*
 * Judges how well a set of sequencing primers can tell apart the diploid genotypes listed on each
 * ambiguity line, then greedily shrinks the primer set. The alignment, primer and symbol files are
 * parsed into maps, and each primer gets one reference binding site. For every diploid type, each
 * primer gets a pattern character and a predicted read. A pair of types counts as resolved when
 * some primer binds one type but not the other, or when both types give a read that differs past a
 * fixed start offset. Per-primer counts of resolved pairs, and of pairs that primer alone
 * resolves, are kept in lists indexed by the primer map's insertion order. These counts pick the
 * primer to drop in each recursive round, and the final set is retested, printed with melting
 * temperatures and written out.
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

public class TestAmbiguity0620 {
	/**
	 * Longest predicted read, taken from the binding site toward the read direction and clipped at
	 * the sequence ends.
	 */
	private static int SEQUENCING_SIZE = 500;
	/**
	 * Read positions before this offset are not compared by isShowsDifference, and a read shorter
	 * than it can never show a difference.
	 */
	private static int Valid_SEQUENCE_START = 50;
	// the resolution level to stop
	private static int RESOLUTION_LEVEL = 90;
	// the number of primers to stop
	private static int PRIMER_NUMBER = 20;
	private static double SALT_CONCENTRATION = 50; // mM
	/**
	 * Multiplied by 1e-12 and divided by 4 inside the logarithm of calculateMeltingTemp.
	 */
	private static double PRIMER_CONCENTRATION = 250.0;

	/**
	 * args[0] type args[1] fasta alignment file args[2] ambiguity file
	 * args[3] primer file args[4] symbol file args[5] out put file
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		String type = args[0];
		File fastaAlignmentFile = new File(args[1]);
		File ambiguityFile = new File(args[2]);
		File primerFile = new File(args[3]);
		File symbolFile = new File(args[4]);
		File outputFile = new File(args[5]);
		
		// Keys are the part of each name after its first '*', and values are that haplotype's full
		// concatenated sequence.
		Map<String, String> sequenceMap = parseAlignmentFile(fastaAlignmentFile, type);
		Map<String, String> primerMap = parsePrimerFile(primerFile);
		// Computed once against the unreduced sequences and keyed by primer name, so later rounds
		// with fewer primers still look up the same reference sites.
		Map<String, Integer> bindingSitesMap = getPrimerBindingSites(primerMap,
				sequenceMap);

		// Both lists start at zero, one slot per primer in primerMap iteration order; testFullSet
		// increments them as a side effect of every testing call below.
		List<Integer> primerStaticsList = initPrimerStataicsList(primerMap);
		List<Integer> primerUniqueList = initPrimerStataicsList(primerMap);

		// One ambiguity per line. A blank line yields no diploid types and so no pairs, which
		// testFullSet counts as resolved.
		String[] ambiguities = FileManager.readTextFile(ambiguityFile).split(
				"\n");
		Map<String, List> symbolMap = parseSymbolFile(symbolFile, type);
		StringBuffer stringBuffer = new StringBuffer();

		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null;
		// keep all the unresolved ambiguity test results
		List<AmbiguityTestResult> results = new ArrayList<AmbiguityTestResult>();
		for (String ambiguity : ambiguities) {
			// isOutput is true only in this first pass, so the detailed per-pair trace is printed
			// just for the full primer set.
			ambiguityTestResult = testing(sequenceMap, symbolMap, primerMap,
					ambiguity, stringBuffer, bindingSitesMap,
					primerStaticsList, primerUniqueList, true);
			
			// Counts are per ambiguity line, not per pair: one unresolvable pair makes the whole
			// line count as failed.
			if (ambiguityTestResult.isAllResolved()) {
				workedCount++;
			} else {
				failedCount++;
				results.add(ambiguityTestResult);
			}
		}
		
		System.out.println("\n\n---------------Unresolved-----------");
		for (AmbiguityTestResult result : results) {
			// testing(String) returns before setting any pairs when a haplotype has no sequence,
			// and a line with one type has an empty pair list; both cases are skipped here.
			if (result.getAmbiguityPairs() == null || result.getAmbiguityPairs().isEmpty()) {
				continue;
			}
			// Only the first diploid type of the first pair is printed as the label of the
			// unresolved line.
			System.out.println(result.getAmbiguityPairs().get(0).getDiploidType1().getHaploid1() + "+" +
					result.getAmbiguityPairs().get(0).getDiploidType1().getHaploid2());
		}
		
		System.out.println("\nStatistics Max primer set: \n----------------------");
		System.out.println("total ambiguities:\t" + ambiguities.length);
		System.out.println("resolved:\t" + workedCount + " "
				+ workedCount * 1.0f / ambiguities.length * 100);
		System.out.println("unresolved:\t" + failedCount + "\n");

		int i = 0;
		// i advances in the same key order that indexes both statistics lists, which holds because
		// parsePrimerFile returns a LinkedHashMap.
		for (String primer : primerMap.keySet()) {
			System.out.println(primer + "\t" + primerMap.get(primer)
					+ "\tworks\t" + primerStaticsList.get(i) + "\tunique\t"
					+ primerUniqueList.get(i));
			i++;
		}
		System.out.println("----------------------\n");

		// Starts greedy removal from the full-set statistics; the fresh empty map makes
		// findRemoveTarget consider every index.
		buildMiniPrimerSetBasedOnPrimerSize(sequenceMap, symbolMap,
				primerMap, ambiguities, stringBuffer, bindingSitesMap,
				primerStaticsList, primerUniqueList, new HashMap<String, String>(),
				ambiguityFile, type);

		// stringBuffer is only appended to by testAndOutputPrimerLastPrimerSet, so it holds the
		// per-ambiguity working primers of the final set.
		FileManager.writeTextFile(outputFile, stringBuffer.toString(), true);
	}
	
	/**
	 * find the index of the primer with the fewest unique resolutions,
	 * ties broken by the fewest resolutions
	 * 
	 * @param primerStaticsList
	 * @return
	 */
	private static int findRemoveTarget(List<Integer> primerStaticsList,
			List<Integer> primerUniqueList, Map<String, String> testedPrimerMap) {
		// -1 marks that no candidate has been taken yet.
		int count = -1;
		int primerIndex = -1;
		for (int i = 0; i < primerUniqueList.size(); i++) {
			// Indices below testedPrimerMap.size() are skipped; with the empty maps passed here,
			// every index is a candidate.
			if ((i >= testedPrimerMap.size())) {
				if (count == -1 || count > primerUniqueList.get(i)) {
					count = primerUniqueList.get(i);
					primerIndex = i;
				} else {
					// Tie break example: unique [2,0,0] and works [5,4,3] pick index 1 over index
					// 0, then index 2 over index 1 because 3 < 4, so the result is 2.
					if (count == primerUniqueList.get(i) && 
							primerStaticsList.get(primerIndex) > primerStaticsList.get(i)) {
						count = primerUniqueList.get(i);
						primerIndex = i;
					}
				}
			}
		}
		
		// Stays -1 when the lists are empty, which the callers use to stop removing.
		return primerIndex;
	}
	
	/**
	 * 
	 * @param primerMap
	 * @param removeIndex
	 * @return
	 */
	private static Map<String, String> buildNewPrimerMap(
			Map<String, String> primerMap, int removeIndex) {
		// Insertion order is kept, so every primer after removeIndex moves down one index;
		// removeIndex -1 copies the whole map.
		Map<String, String> newPrimerMap = new LinkedHashMap<String, String>();
		int i = 0;
		String primer = null;
		for (Iterator<String> it = primerMap.keySet().iterator(); it.hasNext();) {
			primer = it.next();
			if (i != removeIndex) {
				newPrimerMap.put(primer, primerMap.get(primer));
			}
			i++;
		}

		return newPrimerMap;
	}
	
	/**
	 * 
	 * @param ambiguity
	 * @return
	 */
	private static String buildDiploidType(String ambiguity) {
		// Keeps only the first comma-separated diploid of the line as its label.
		return ambiguity.split(",")[0];
	}
	
	/**
	 * 
	 * @param sequenceMap
	 * @param symbolMap
	 * @param primerMap
	 * @param ambiguities
	 * @param stringBuffer
	 * @param bindingSitesMap
	 * @param ambiguityFile
	 * @param type
	 */
	private static void testAndOutputPrimerLastPrimerSet(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, String[] ambiguities,
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
			File ambiguityFile, String type) {
		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null;
		
		// Fresh lists, so the printed counts reflect only this final primer set.
		List<Integer> primerStaticsList = initPrimerStataicsList(primerMap);
		List<Integer> primerUniqueList = initPrimerStataicsList(primerMap);
		
		for (String ambiguity : ambiguities) {
			ambiguityTestResult = testing(sequenceMap, symbolMap, primerMap,
					ambiguity, stringBuffer, bindingSitesMap, primerStaticsList, primerUniqueList, false);
			if (ambiguityTestResult.isAllResolved()) {
				workedCount++;
				// Working primers are those that show a read difference in every pair of the line.
				// A line resolved only by binding presence can have none and is then not written
				// out.
				if (ambiguityTestResult.getWorkingPrimers().size() > 0) {
					System.out.println(buildDiploidType(ambiguity) + "," + formatPrimers(ambiguityTestResult.getWorkingPrimers()));
					// Output line format is the first diploid, then each working primer followed
					// by a comma, including a trailing one.
					stringBuffer.append(buildDiploidType(ambiguity) + "," + formatPrimers(ambiguityTestResult.getWorkingPrimers())).append("\n");
				}
			} else {
				failedCount++;
			}
		}

		System.out.println("\nStatistics Min primer set: \n----------------------");
		System.out.println("total ambiguities:\t" + ambiguities.length);
		System.out.println("resolved:\t" + workedCount + " " + workedCount * 1.0f / ambiguities.length * 100);
		System.out.println("unresolved:\t" + failedCount + "\n");

		int i =0;
		for (String primer : primerMap.keySet()) {
			// '.' characters are removed from the stored primer sequence before its melting
			// temperature is computed.
			System.out.println(primer + "\t" + primerMap.get(primer) + "\t" 
					+ calculateMeltingTemp(primerMap.get(primer).replaceAll("\\.", "")) + "\tworks\t" + primerStaticsList.get(i) + "\tunique\t" 
					+ primerUniqueList.get(i));
			i++;
		}
		System.out.println("----------------------\n");
	}
	
	/**
	 * 
	 * @param primers
	 * @return
	 */
	private static String formatPrimers(List<String> primers) {
		// Every primer is followed by a comma; an empty list gives an empty string.
		StringBuilder stringBuilder = new StringBuilder();
		for (String primer : primers) {
			stringBuilder.append(primer).append(",");
		}
		return stringBuilder.toString();
	}
	
	/**
	 *  calculate the melting temperature of real primers 
	 *  assume that the primers of input it the 5' to 3' and has no error
	 * @param primerSequence
	 * @return
	 */
	public static double calculateMeltingTemp(String primerSequence) {
		double m_meltingTemp = 0;
		double theH = 0;
		// The entropy sum starts from a fixed offset of -10.8, and the enthalpy sum starts from
		// zero.
		double theS = -10.8;
		
		// US symbols make the formatter emit '.' as the decimal separator, so Double.parseDouble
		// below can read the text back under any default locale.
		DecimalFormat fmt = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US));
		fmt.setMaximumFractionDigits(1);

		// Walks the n-1 overlapping dinucleotides of an n-base primer; a primer shorter than two
		// bases contributes nothing and gets the value for zero enthalpy.
		for (int i = 0; i < primerSequence.length() - 1; i++) {
			// get the dinucleotide at this position
			String theStr = primerSequence.substring(i, i + 2);

			List theList = Arrays.asList(PrimerConstants.ATGC_LIST);
			// The position in ATGC_LIST indexes the parallel DELTAH_LIST and DELTAS_LIST arrays.
			int pos = theList.indexOf(theStr);
			// A dinucleotide missing from the list is printed and skipped, so it adds neither
			// enthalpy nor entropy.
			if(pos == -1){
				System.out.println("------------" + theStr + "\n" + primerSequence);
				continue;
			}
			theH += PrimerConstants.DELTAH_LIST[pos];
			theS += PrimerConstants.DELTAS_LIST[pos];
		}

		// Tm = 1000·ΔH / (ΔS + 1.987·ln(C·1e-12/4)) − 273.15 + 16.6·log10(salt/1000). With 50 mM
		// salt, the last term is 16.6·log10(0.05) ≈ −21.6.
		m_meltingTemp = theH * 1000 / (theS + 1.987 * Math.log(PRIMER_CONCENTRATION * 0.000000000001 / 4)) - 273.15 + 16.6 * Math.log(SALT_CONCENTRATION * 0.001) / Math.log(10);
		// Rounds to at most one decimal, for example 57.46 becomes 57.5.
		String s = fmt.format(m_meltingTemp);
		m_meltingTemp = Double.parseDouble(s);

		return m_meltingTemp;
	}

	/**
	 * get primer name based on the orders of primers, begin with 0
	 * @param primerMap
	 * @param index
	 * @return
	 */
	private static String getPrimerName(Map<String, String> primerMap, int index) {
		// Walks the key order linearly; returns null for a negative index or one past the end.
		int i = 0;
		for (String primer : primerMap.keySet()) {
			if (i == index) {
				return primer;
			}
			i++;
		}
		return null;
	}
	
	/**
	 * remove primers one by one while the remaining set keeps at least
	 * PRIMER_NUMBER primers, then test and output the last primer set
	 */
	public static void buildMiniPrimerSetBasedOnPrimerSize(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, String[] ambiguities,
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList,
			Map<String, String> testedPrimerMap, File ambiguityFile, String type) {

		// The statistics passed in were gathered against primerMap itself, so the chosen index
		// refers to primerMap's order.
		int index = findRemoveTarget(primerStaticsList, primerUniqueList, testedPrimerMap);
		Map<String, String> newPrimerMap = buildNewPrimerMap(primerMap, index);

		// These lists are filled by the test loop below, aligned with newPrimerMap, and passed on
		// so the next round can choose from them.
		List<Integer> newPrimerStaticsList = initPrimerStataicsList(newPrimerMap);
		List<Integer> newPrimerUniqueList = initPrimerStataicsList(newPrimerMap);

		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null;

		for (String ambiguity : ambiguities) {
			ambiguityTestResult = testing(sequenceMap, symbolMap,
					newPrimerMap, ambiguity, stringBuffer, bindingSitesMap, 
					newPrimerStaticsList, newPrimerUniqueList, false);
			if (ambiguityTestResult.isAllResolved()) {
				workedCount++;
			} else {
				failedCount++;
			}
		}

		// Trace starting from 25 primers: each call drops one primer until a call holding 20 tries
		// to drop to 19, which is below PRIMER_NUMBER, so that call outputs its 20-primer set. A
		// set that starts below 20 is output unchanged.
		if (newPrimerMap.size() >= PRIMER_NUMBER  && index != -1) {
			// The printed rate is for the set without the named primer.
			System.out.println("remove " + getPrimerName(primerMap, index) + " " + (workedCount * 1.0f / ambiguities.length * 100));

			buildMiniPrimerSetBasedOnPrimerSize(sequenceMap, symbolMap,
					newPrimerMap, ambiguities, stringBuffer,
					bindingSitesMap, newPrimerStaticsList, newPrimerUniqueList,
					testedPrimerMap, ambiguityFile, type);
		} else {
			// Outputs primerMap, the set before this round's trial removal, not newPrimerMap.
			testAndOutputPrimerLastPrimerSet(sequenceMap, symbolMap, primerMap,
					ambiguities, stringBuffer, bindingSitesMap, ambiguityFile, type);
		}
	}
	
	/**
	 * build the primer set based on the resolution level of the remaining primer set
	 * @param sequenceMap
	 * @param symbolMap
	 * @param primerMap
	 * @param ambiguities
	 * @param stringBuffer
	 * @param bindingSitesMap
	 * @param primerStaticsList
	 * @param primerUniqueList
	 * @param testedPrimerMap
	 * @param ambiguityFile
	 * @param type
	 */
	public static void buildMiniPrimerSetBasedOnPercentage(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, String[] ambiguities,
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList,
			Map<String, String> testedPrimerMap, File ambiguityFile, String type) {

		// Same greedy step as buildMiniPrimerSetBasedOnPrimerSize, but the stopping rule below is
		// the resolution rate.
		int index = findRemoveTarget(primerStaticsList, primerUniqueList, testedPrimerMap);
		Map<String, String> newPrimerMap = buildNewPrimerMap(primerMap, index);

		List<Integer> newPrimerStaticsList = initPrimerStataicsList(newPrimerMap);
		List<Integer> newPrimerUniqueList = initPrimerStataicsList(newPrimerMap);

		int workedCount = 0;
		int failedCount = 0;
		AmbiguityTestResult ambiguityTestResult = null;

		for (String ambiguity : ambiguities) {
			ambiguityTestResult = testing(sequenceMap, symbolMap, newPrimerMap,
					ambiguity, stringBuffer, bindingSitesMap, newPrimerStaticsList, newPrimerUniqueList, false);
			if (ambiguityTestResult.isAllResolved()) {
				workedCount++;
			} else {
				failedCount++;
			}
		}

		// Keeps removing while the reduced set still resolves at least RESOLUTION_LEVEL percent of
		// the lines. When a removal would fall below that, the set before it is output.
		if ((workedCount * 1.0f / ambiguities.length * 100) >= RESOLUTION_LEVEL
				&& index != -1) {
			System.out.println("remove " + getPrimerName(primerMap, index)
					+ " " + (workedCount * 1.0f / ambiguities.length * 100));

			buildMiniPrimerSetBasedOnPercentage(sequenceMap, symbolMap,
					newPrimerMap, ambiguities, stringBuffer, bindingSitesMap,
					newPrimerStaticsList, newPrimerUniqueList,
					new HashMap<String, String>(), ambiguityFile, type);
		} else {
			testAndOutputPrimerLastPrimerSet(sequenceMap, symbolMap, primerMap,
					ambiguities, stringBuffer, bindingSitesMap, ambiguityFile, type);
		}
	}
	
	/**
	 * parse the symbol file
	 * @param symbolFile
	 * @return
	 */
	public static Map<String, List> parseSymbolFile(File symbolFile, String type) {
		Map<String, List> symbolMap = new HashMap<String, List>();
		String[] lines = FileManager.readTextFile(symbolFile).split("\n");
		String[] info = null;
		List<String> list = null;
		for (String line : lines) {
			// Example with type "A": the line "A*01,A*02,B*05" maps key "01" to ["02"]; fields not
			// starting with type are dropped.
			info = line.trim().split(",");
			// Lines whose first field contains '/' or does not start with type are ignored.
			if (info[0].indexOf("/") < 0 && info[0].startsWith(type)) {
				list = new ArrayList<String>();
				for (int i = 1; i < info.length; i++) {
					if (info[i].trim().startsWith(type)) {
						// Keeps the text after the first '*'; a matching field without '*' throws
						// ArrayIndexOutOfBoundsException.
						list.add(info[i].trim().split("\\*")[1]);
					}
				}
				// A later line with the same key replaces the earlier list.
				symbolMap.put(info[0].trim().split("\\*")[1], list);
			}
		}

		return symbolMap;
	}
	
	/**
	 * 
	 * @param primerMap
	 * @return
	 */
	public static List<Integer> initPrimerStataicsList(Map<String, String> primerMap) {
		// Slot i belongs to the i-th key of primerMap's iteration order.
		List<Integer> primerStaticsList = new ArrayList<Integer>();
		for (String primer : primerMap.keySet()) {
			primerStaticsList.add(0);
		}
		return primerStaticsList;
	}

	
	/**
	 * get the binding site of primers, by forward or reverse complement sequence
	 * 
	 * @param primerMap
	 * @param sequenceMap
	 * @return
	 */
	public static Map<String, Integer> getPrimerBindingSites(
			Map<String, String> primerMap, Map<String, String> sequenceMap) {
		String primerSequence = null;
		Map<String, Integer> map = new HashMap<String, Integer>();

		for (String primer : primerMap.keySet()) {
			primerSequence = primerMap.get(primer);

			// HashMap value order is unspecified, so if a primer matches several sequences at
			// different offsets, which offset is kept is not fixed.
			for (String sequence : sequenceMap.values()) {
				if (sequence.indexOf(primerSequence) > -1) {
					// Stored 1-based. The reverse complement is only tried in a sequence where the
					// forward primer is absent.
					map.put(primer, sequence.indexOf(primerSequence) + 1);
					break;
				} else if (sequence.indexOf(StringUtils
						.revCompSeq(primerSequence)) > -1) {
					map.put(primer, sequence.indexOf(StringUtils
							.revCompSeq(primerSequence)) + 1);
					break;
				}
			}

		}

		// A primer without a site has no entry; its later lookups give a null target position,
		// which disables near-match and masked retries.
		for (String primer : primerMap.keySet()) {
			if (!map.containsKey(primer)) {
				System.out.println("no binding site " + primer + " "
						+ primerMap.get(primer));
			}
		}
		return map;
	}

	/**
	 * test ambiguity pair
	 * 
	 * @param sequenceMap
	 * @param symbolMap
	 * @param primerMap
	 * @param ambiguityPair
	 * @return
	 */
	public static AmbiguityTestResult testing(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, AmbiguityPair ambiguityPair,
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList, boolean isOutput) {
		// With exactly two types, the downstream test builds a single pair.
		List<DiploidType> types = new ArrayList<DiploidType>();
		getPattern(ambiguityPair.getDiploidType1(),
				getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair
						.getDiploidType1().getHaploid1()),
				getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair
						.getDiploidType1().getHaploid2()), primerMap, bindingSitesMap);
		types.add(ambiguityPair.getDiploidType1());

		getPattern(ambiguityPair.getDiploidType2(),
				getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair
						.getDiploidType2().getHaploid1()),
				getHaplotyleSequence(sequenceMap, symbolMap, ambiguityPair
						.getDiploidType2().getHaploid2()), primerMap, bindingSitesMap);
		types.add(ambiguityPair.getDiploidType2());

		return testing(sequenceMap, primerMap, types, stringBuffer, bindingSitesMap, 
				primerStaticsList, primerUniqueList, isOutput);
	}

	/**
	 * test ambiguity
	 * 
	 * @param sequenceMap
	 * @param symbolMap
	 * @param primerMap
	 * @param ambiguity
	 * @return
	 */
	public static AmbiguityTestResult testing(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			Map<String, String> primerMap, String ambiguity,
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap,
			List<Integer> primerStaticsList, List<Integer> primerUniqueList, boolean isOutput) {
		if (isOutput) {
			System.out.println("**********************");
		}

		// Each nonblank comma-separated field is one diploid in the form parsed by parseDiploid.
		String[] data = ambiguity.split(",");
		DiploidType diploidType = null;

		AmbiguityTestResult ambiguityTestResult = new AmbiguityTestResult();

		List<DiploidType> types = new ArrayList<DiploidType>();
		String sequence1 = null;
		String sequence2 = null;
		boolean abortTest = false;
		for (String info : data) {
			if (info.trim().length() > 0) {
				diploidType = parseDiploid(info, sequenceMap);
				sequence1 = getHaplotyleSequence(sequenceMap, symbolMap,
						diploidType.getHaploid1());
				// One haplotype without a sequence, directly or through the symbol map, aborts the
				// whole line.
				if (sequence1 == null) {
					if (isOutput) {
						System.out.println("no seq for "
								+ diploidType.getHaploid1());
					}
					abortTest = true;
					break;
				}
				sequence2 = getHaplotyleSequence(sequenceMap, symbolMap,
						diploidType.getHaploid2());
				if (sequence2 == null) {
					if (isOutput) {
						System.out.println("no seq for "
								+ diploidType.getHaploid2());
					}
					abortTest = true;
					break;
				}
				// Stores the pattern, reads, directions and sites on diploidType before it is
				// paired.
				getPattern(diploidType, sequence1, sequence2, primerMap, bindingSitesMap);
				types.add(diploidType);
			}
		}

		if (abortTest) {
			if (isOutput) {
				System.out.println("Can not test... " + " ");
			}
			// Returned without pairs and without resolution data.
			ambiguityTestResult.setTestable(false);
			return ambiguityTestResult;
		}

		return testing(sequenceMap, primerMap, types, stringBuffer, bindingSitesMap, primerStaticsList, primerUniqueList, isOutput);
	}
	
	/**
	 * get haplotype sequence or symbolic haplotype's sequence
	 * 
	 * @param sequenceMap
	 * @param symbolMap
	 * @param haplotype
	 * @return
	 */
	public static String getHaplotyleSequence(
			Map<String, String> sequenceMap, Map<String, List> symbolMap,
			String haplotype) {
		// A direct sequence wins; otherwise the first symbol, in symbol-file order, that has a
		// sequence is used. Returns null when neither exists.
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
	 * test the ambiguity
	 * 
	 * @param sequenceMap
	 * @param primerMap
	 * @param types
	 */
	private static AmbiguityTestResult testing(Map<String, String> sequenceMap,
			Map<String, String> primerMap, List<DiploidType> types,
			StringBuffer stringBuffer, Map<String, Integer> bindingSitesMap, 
			List<Integer> primerStaticsList, List<Integer> primerUniqueList, boolean isOutput) {
		AmbiguityTestResult ambiguityTestResult = new AmbiguityTestResult();

		List<AmbiguityPair> ambiguityPairs = new ArrayList<AmbiguityPair>();
		DiploidType diploidType1 = null;
		DiploidType diploidType2 = null;
		AmbiguityPair ambiguityPair = null;

		// Builds every unordered pair: 3 types give (0,1), (0,2), (1,2). One type gives no pairs,
		// and testFullSet then reports the line as resolved with every primer working.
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

		testFullSet(ambiguityTestResult, primerStaticsList, primerUniqueList, primerMap, isOutput);

		return ambiguityTestResult;
	}

	/**
	 * test full set of primers sequence. one pair of primer can be applied
	 * to resolve all the primer
	 * 
	 * @param ambiguityTestResult
	 */
	private static void testFullSet(AmbiguityTestResult ambiguityTestResult,
			List<Integer> primerStaticsList, 
			List<Integer> primerUniqueList, Map<String, String> primerMap, boolean isOutput) {
		boolean isAllResolved = true;
		List<Integer> tmpList = null;
		List<List> workList = new ArrayList<List>();
		
		for (AmbiguityPair ambiguityPair : ambiguityTestResult.getAmbiguityPairs()) {
			if (isOutput) {
				System.out
						.println("Checking diff between "
								+ ambiguityPair.getDiploidType1().getHaploid1()
								+ "+"
								+ ambiguityPair.getDiploidType1().getHaploid2()
								+ " and "
								+ ambiguityPair.getDiploidType2().getHaploid1()
								+ "+"
								+ ambiguityPair.getDiploidType2().getHaploid2()
								+ "\n" + "binding pattern: "
								+ ambiguityPair.getDiploidType1().getPattern()
								+ " "
								+ ambiguityPair.getDiploidType2().getPattern());
			}
			
			// A fresh list collects the indices of primers that separate this pair.
			tmpList = new ArrayList<Integer>();
			// An unresolvable pair marks the whole result unresolved, but the loop continues so
			// the other pairs are still printed and counted.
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
			ambiguityTestResult.setWorkingPrimers(getAmbiguityTestResultPrimers(ambiguityTestResult, primerMap));
			if (isOutput) {
				System.out.println("ambiguity resloved!");
			}
		}

		// Statistics are updated for every resolved pair, even when the line as a whole stays
		// unresolved.
		int count = 0;
		for (List<Integer> list : workList) {
			for (Integer index : list) {
				count = primerStaticsList.get(index) + 1;
				primerStaticsList.set(index, count);
			}
			// A pair separated by exactly one primer adds to that primer's unique count, which
			// findRemoveTarget minimises.
			if (list.size() == 1) {
				count = primerUniqueList.get(list.get(0)) + 1;
				primerUniqueList.set(list.get(0), count);
			}
		}
	}
	
	/**
	 * get the primers that work for all the pairs of ambiguity
	 * @param ambiguityTestResult
	 * @param primerMap
	 * @return
	 */
	private static List<String> getAmbiguityTestResultPrimers(AmbiguityTestResult ambiguityTestResult, 
			Map<String, String> primerMap) {
		List<String> allWorkingPrimers = new ArrayList<String>();
		List<String> thisWorkingPrimers = null;
		boolean allworked;
		// Result keeps primerMap order and holds only primers present in every pair's working
		// list; with no pairs, every primer qualifies.
		for (String primer : primerMap.keySet()) {
			allworked = true;
			for (AmbiguityPair ambiguityPair : ambiguityTestResult.getAmbiguityPairs()) {
				thisWorkingPrimers = ambiguityPair.getWorkingPrimers();
				// Working lists hold only primers with read differences, so a primer that
				// separates a pair only by binding presence never qualifies here.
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
	 * check whether the binding pattern for a pair of ambiguity is same
	 * 
	 * @param ambiguityPair
	 * @return true if no primer tells the two diploid types apart.
	 */
	private static boolean isSamePattern(
			AmbiguityPair ambiguityPair, List<Integer> tmpList, Map<String, String> primerMap, boolean isOutput) {
		boolean isSamePattern = true;
		// Pattern characters per primer: '0' binds neither haploid, '1' binds one, '2' binds both,
		// '?' unknown. Both patterns come from the same primerMap, so they have equal length.
		for (int i = 0; i < ambiguityPair.getDiploidType1().getPattern()
				.length(); i++) {
			if (ambiguityPair.getDiploidType1().getPattern().charAt(i) != '?'
					&& ambiguityPair.getDiploidType2().getPattern().charAt(i) != '?') {
				// Only '0' against '1' can pass here. For example, "10" vs "00" differ at index 0,
				// so primer 0 separates the pair by whether it binds.
				if(ambiguityPair.getDiploidType1().getPattern().charAt(i) != '2' 
						&&  ambiguityPair.getDiploidType2().getPattern().charAt(i) != '2') {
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
			}
		}

		// compare the sequencing reads of primers that bind once in both types
		String sequence1 = null;
		String sequence2 = null;
		List<String> workingPrimers = new ArrayList<String>();
		// An index enters tmpList at most once per pair, because the first loop needs differing
		// characters and this loop needs both to be '1'.
		for (int i = 0; i < ambiguityPair.getDiploidType1().getPattern().length(); i++) {
			if (ambiguityPair.getDiploidType1().getPattern().charAt(i) == '1'
					&& ambiguityPair.getDiploidType2().getPattern().charAt(i) == '1') {
				sequence1 = ambiguityPair.getDiploidType1().getSequences().get(i);
				sequence2 = ambiguityPair.getDiploidType2().getSequences().get(i);

				// The read direction is taken from the first diploid type only.
				if (isShowsDifference(sequence1, sequence2, ambiguityPair
						.getDiploidType1().getRevComps().charAt(i), i + 1, isOutput)) {
					isSamePattern = false;
					ambiguityPair.setResolved(true);
					workingPrimers.add(getPrimerName(primerMap, i));
					tmpList.add(i);

					if (isOutput) {
						System.out.println(getPrimerName(primerMap, i) + " works, binding site: "
								+ ambiguityPair.getDiploidType1().getBindingSite().get(i) 
								+ " " + ambiguityPair.getDiploidType1().getRevComps().charAt(i));
					}
				}

			}
		}
		// Replaces any working list from an earlier test of this pair object.
		ambiguityPair.setWorkingPrimers(workingPrimers);
		return isSamePattern;
	}

	/**
	 * check whether a pair of binding sequence shows difference in the test
	 * sequence
	 * 
	 * @param sequence1
	 * @param sequence2
	 * @return
	 */
	private static boolean isShowsDifference(String sequence1,
			String sequence2, char direction, int index, boolean isOutput) {
		boolean isDiff = false;

		if (Math.min(sequence1.length(), sequence2.length()) < Valid_SEQUENCE_START) {
			return false;
		}

		// Forward reads start at the binding site, so they are compared from index
		// Valid_SEQUENCE_START up to the shorter length. Scanning continues after a hit so that
		// every difference is printed.
		if (direction == 'f') {
			for (int i = Valid_SEQUENCE_START; i < Math.min(sequence1.length(),
					sequence2.length()); i++) {
				if (sequence1.charAt(i) != sequence2.charAt(i)) {
					// A position where either read has '*' is not counted as a difference.
					if (sequence1.charAt(i) != '*' && sequence2.charAt(i) != '*') {
						isDiff = true;
						// Context is five bases on each side of the mismatch, clipped to the
						// shorter read, with the mismatched base left uppercase.
						int start = (i>=5? i-5 : 0);
						int end  = i + 6 > Math.min(sequence1.length(),
							sequence2.length())? Math.min(sequence1.length(),
							sequence2.length()): i + 6;
						
						if (isOutput) {
							System.out.println("\tshows different at "
								+ sequence1.substring(start, i).toLowerCase() 
								+ sequence1.charAt(i) 
								+ sequence1.substring(i+1, end).toLowerCase() 
								+ " vs " 
								+ sequence2.substring(start, i).toLowerCase() 
								+ sequence2.charAt(i) 
								+ sequence2.substring(i+1, end).toLowerCase());
						}
					}
				}
			}
		} else if (direction == 'r') {
			// Reverse reads end at the binding site, so they are aligned at their ends. Offset i =
			// 50 reads index length-50, and i = the shorter length reads the first base of the
			// shorter read.
			for (int i = Valid_SEQUENCE_START; i <= Math.min(
					sequence1.length(), sequence2.length()); i++) {
				if (sequence1.charAt(sequence1.length() - i) != sequence2
						.charAt(sequence2.length() - i)) {
					if (sequence1.charAt(sequence1.length() - i) != '*'
							&& sequence2.charAt(sequence2.length() - i) != '*') {
						isDiff = true;
						// start and end are derived from sequence1's length but also applied to
						// sequence2. An out-of-range substring is caught and printed so the scan
						// can continue.
						int start = (sequence1.length() - i>=5? sequence1.length() - i -5 : 0);
						int end  = sequence1.length() - i + 6 > Math.min(sequence1.length(),
								sequence2.length())? Math.min(sequence1.length(),
								sequence2.length()): sequence1.length() - i + 6;
						
						if (isOutput) {
							try {
								System.out.println("\tshows different at "
										+ sequence1.substring(start,
												sequence1.length() - i)
												.toLowerCase()
										+ sequence1.charAt(sequence1.length()
												- i)
										+ sequence1.substring(sequence1.length()
												- i + 1,end)
												.toLowerCase() + " vs "
										+ sequence2.substring(start, 
												sequence2.length() - i)
												.toLowerCase()
										+ sequence2.charAt(sequence2.length()
												- i)
										+ sequence2.substring(
												sequence2.length() - i + 1, end)
												.toLowerCase());
							} catch (StringIndexOutOfBoundsException e) {
								System.out.println(start + " !!!!!!!!!!!! " + end + " " + sequence1.length() + " "
										+ sequence2.length()+" "+i);
								System.out.println(sequence1);
								System.out.println(sequence2);
							}
						}
					}
				}
			}
		}

		// Any direction other than 'f' or 'r', such as '0', leaves isDiff false.
		if (isDiff) {
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * get the sequencing result pattern of a DiploidType
	 * 
	 * @param diploidType
	 * @param sequence1
	 * @param sequence2
	 */
	private static void getPattern(DiploidType diploidType, String sequence1, String sequence2,
			Map<String, String> primerMap, Map<String, Integer> bindingSitesMap) {
		String pattern = "";
		List<String> sequences = new ArrayList<String>();
		PrimerSequencingResult result1 = null;
		PrimerSequencingResult result2 = null;
		PrimerSequencingResult result = null;
		String sequence = null;
		String revComps = "";
		List<Integer> bindSites = new ArrayList<Integer>();

		// Each primer appends exactly one entry to pattern, revComps, sequences and bindSites,
		// keeping all four aligned with primerMap order.
		for (String primer : primerMap.keySet()) {
			result1 = findPrimerBindingSite(sequence1,
					primerMap.get(primer), diploidType.getHaploid1(), bindingSitesMap.get(primer));
			result2 = findPrimerBindingSite(sequence2,
					primerMap.get(primer), diploidType.getHaploid2(), bindingSitesMap.get(primer));

			result = combineSequence(result1, result2);

			// drop the result when the 3' ends of both sequences at the
			// binding site differ in fewer than two nucleotides
			if (result != null && (result.getBindingPosistion() > 0)) {
				if (isSimilar3EndSequence(sequence1, sequence2, result,
						primerMap.get(primer))) {
					result = null;
				}
			}

			// When both haploids bind, result is the blank marker from combineSequence and its
			// read is whatever that object holds.
			sequence = result == null ? null : result.getSequence();

			// '?' is used when a haploid bound but the combined result was dropped, either as
			// unknown or for similar 3' ends. Otherwise the character comes from getPrimerPattern.
			pattern += (result == null && (result1 != null || result2 != null) ? '?' : getPrimerPattern(result1, result2));
			revComps += (getPrimerRevComp(result1, result2));
			sequences.add(sequence);
			bindSites.add(getBindingSite(result1, result2));
		}

		diploidType.setPattern(pattern);
		diploidType.setSequences(sequences);
		diploidType.setRevComps(revComps);
		diploidType.setBindingSite(bindSites);
	}
	
	/**
	 * Check if the last 15bp at 3' end are similar between 2 sequences
	 * @param sequence1
	 * @param sequence2
	 * @param result
	 * @param primer
	 * @return true if they are similar, otherwise, false.
	 */
	private static boolean isSimilar3EndSequence(String sequence1, String sequence2, 
			PrimerSequencingResult result, String primer) {
		
		// The binding position is the 1-based start for forward hits and the 1-based end for
		// reverse hits, as set by makePrimerSequencingResult.
		int bindingSite = result.getBindingPosistion();
		int diffCount = 0;

		// Example with a 20-base primer at 0-based index 100: the reverse position 120 compares
		// indices 100..114, and the forward position 101 compares indices 119 down to 105. In both
		// cases the 15 bases are at the primer's 3' end.
		if (result.isReverseComplement()) { // reverse sequence
			for (int i = 0; i < 15; i++) {
				if (sequence1.charAt(bindingSite - primer.length() + i) != sequence2
						.charAt(bindingSite - primer.length() +  i)) {
					diffCount++;
				}
			}
		} else { // forward sequence
			for (int i = 0; i < 15; i++) {
				if (sequence1.charAt(bindingSite + primer.length() - i - 2) 
						!= sequence2.charAt(bindingSite + primer.length() - i - 2)) {
					diffCount++;
				}
			}
		}

		// Fewer than two mismatches among those 15 bases counts as similar.
		if (diffCount < 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @param result1
	 * @param result2
	 * @return
	 */
	private static int getBindingSite(PrimerSequencingResult result1, PrimerSequencingResult result2) {
		// Haploid 1 wins when both bound; -1 means neither did.
		if (result1 != null) {
			return result1.getBindingPosistion();
		} else if (result2 != null) {
			return result2.getBindingPosistion();
		} else {
			return -1;
		}
	}

	/**
	 * 
	 * @param result1
	 * @param result2
	 * @return
	 */
	private static String getPrimerRevComp(PrimerSequencingResult result1, PrimerSequencingResult result2) {
		// Haploid 1 wins; '0' means neither haploid bound.
		if (result1 != null) {
			return result1.isReverseComplement() ? "r" : "f";
		} else if (result2 != null) {
			return result2.isReverseComplement() ? "r" : "f";
		} else {
			return "0";
		}
	}
	
	/**
	 * 
	 * @param result1
	 * @param result2
	 * @return
	 */
	private static char getPrimerPattern(PrimerSequencingResult result1, PrimerSequencingResult result2) {
		// An unknown result in either haploid takes precedence over the binding-count codes.
		if (result1 == null && result2 == null) {
			return '0';
		} else if (result1 != null && result1.isUnknown()) {
			return '?';
		} else if (result2 != null && result2.isUnknown()) {
			return '?';
		} else if (result1 != null && result2 != null) {
			return '2';
		} else {
			return '1';
		}
	}

	/**
	 * 
	 * @param result1
	 * @param result2
	 * @return
	 */
	private static PrimerSequencingResult combineSequence(PrimerSequencingResult result1,
			PrimerSequencingResult result2) {
		if (result1 == null && result2 == null) {
			return null;
		} else if (result1 != null && result1.isUnknown()) {
			return null;
		} else if (result2 != null && result2.isUnknown()) {
			return null;
		} else if (result1 != null && result2 != null) {
			// When both haploids bind, a blank result is returned as a marker; no read or position
			// is filled in here.
			return new PrimerSequencingResult();
		} else {
			if (result1 == null) {
				return result2;
			} else {
				return result1;
			}
		}
	}

	/**
	 * find primer either by its forward sequence or by its reverse complement sequence
	 * @param sequence
	 * @param primerSeq
	 * @param haploid
	 * @param targetPostion
	 * @return
	 */
	private static PrimerSequencingResult findPrimerBindingSite(String sequence, String primerSeq, String haploid,
			Integer targetPostion) {
		PrimerSequencingResult primerSequencingResult = makePrimerSequencingResult(sequence, primerSeq, haploid, targetPostion);

		// it is too different to the primer.
		if (primerSequencingResult == null) {
			String newPrimerSeq = "";
			String newRevPrimerSeq = "";
			// Without a reference site, no masked retry is possible.
			if (targetPostion == null) {
				return null;
			} else {
				// When no match is found, '*' bases in the target window are copied into the
				// primer, mirrored for a primer bound as reverse complement, and the search is
				// tried again. targetPostion is 1-based.
				if (sequence.substring(targetPostion - 1, targetPostion - 1 + primerSeq.length()).indexOf("*") > -1) {
					int count = 0;
					// Example: primer ACGTAC over window AC*TAC gives the forward mask AC*TAC and
					// the mirrored mask ACG*AC.
					for (int i = 0; i < primerSeq.length(); i++) {
						if (sequence.charAt(targetPostion - 1 + i) == '*') {
							newPrimerSeq += '*';
							count++;
						} else {
							newPrimerSeq += primerSeq.charAt(i);
						}
						if (sequence.charAt(targetPostion - 1 + primerSeq.length() - 1 - i) == '*') {
							newRevPrimerSeq += '*';
						} else {
							newRevPrimerSeq += primerSeq.charAt(i);
						}
					}

					// More than six '*' bases in the window gives an unknown marker, which becomes
					// '?' in the pattern.
					if (count <= 6) {
						primerSequencingResult = makePrimerSequencingResult(sequence, newPrimerSeq, haploid, targetPostion);
						if (primerSequencingResult == null) {
							primerSequencingResult = makePrimerSequencingResult(sequence, newRevPrimerSeq, haploid, targetPostion);
						}
						return primerSequencingResult;
					} else {
						PrimerSequencingResult unknowResult = new PrimerSequencingResult();
						unknowResult.setUnknown(true);
						return unknowResult;
					}

				}
			}
		}

		// Also reached with null when the window holds no '*'.
		return primerSequencingResult;
	}
	
	/**
	 * get PrimerSequencingResult from its forward sequence or its reverse complement sequence
	 * @param sequence
	 * @param primerSeq
	 * @param haploid
	 * @param targetPostion
	 * @return
	 */
	private static PrimerSequencingResult makePrimerSequencingResult(String sequence, String primerSeq, String haploid,
			Integer targetPostion) {
		int bindingSite = -1;
		boolean isRevComp = false;
		String predictedSeq = null;
		
		PrimerSequencingResult primerSequencingResult = new PrimerSequencingResult();
		if (sequence.indexOf(primerSeq) > -1) {
			bindingSite = sequence.indexOf(primerSeq);
			// A second forward occurrence makes the binding non-unique, and null is returned.
			if (sequence.indexOf(primerSeq, bindingSite + 1) > -1) {
				System.out.println("Non unique binding " + primerSeq + " on " + haploid);
				return null;
			}
		} else if (sequence.indexOf(StringUtils.revCompSeq(primerSeq)) > -1) {
			if (bindingSite > 0) {
				System.out.println("Non unique binding " + primerSeq + " on forward and reverse " + haploid);
				return null;
			}
			
			bindingSite = sequence.indexOf(StringUtils.revCompSeq(primerSeq));
			if (sequence.indexOf(StringUtils.revCompSeq(primerSeq), bindingSite + 1) > -1) {
				System.out.println("Non unique binding " + primerSeq + " on reverse " + haploid);
				return null;
			}
			isRevComp = true;
		}

		// The near-match search is done only at the primer's reference site.
		if (bindingSite == -1) {
			
			if (diffButWillBind(primerSeq, sequence, targetPostion, haploid, false)) {
				// targetPostion is 1-based, and bindingSite is 0-based.
				bindingSite = targetPostion - 1;
			} else if (diffButWillBind(StringUtils.revCompSeq(primerSeq),
					sequence, targetPostion, haploid, true)) {
				bindingSite = targetPostion - 1;
				isRevComp = true;
			}
		}

		if (bindingSite > -1) {
			if (isRevComp) {
				primerSequencingResult.setReverseComplement(true);
				// Example: a 20-base reverse hit at index 700 gives position 720 and a read over
				// indices 220..719.
				primerSequencingResult.setBindingPosistion(bindingSite + primerSeq.length());
				predictedSeq = sequence.substring(Math.max(0, bindingSite + primerSeq.length() - SEQUENCING_SIZE), 
						bindingSite + primerSeq.length());
			} else {
				primerSequencingResult.setReverseComplement(false);
				primerSequencingResult.setBindingPosistion(bindingSite + 1);
				// Example: a forward hit at index 100 in a 1000-base sequence gives position 101
				// and a read over indices 100..599.
				predictedSeq = sequence.substring(bindingSite,  Math.min(
						bindingSite + SEQUENCING_SIZE, sequence.length()));
			}
			primerSequencingResult.setSequence(predictedSeq);
		} else {
			return null;
		}

		return primerSequencingResult;
	}
	
	/**
	 * 
	 * @param primerSeq
	 * @param sequence
	 * @param targetPostion
	 * @param haploid
	 * @return
	 */
	private static boolean diffButWillBind(String primerSeq, String sequence, Integer targetPostion,
			String haploid, boolean isRevComp) {
		int diffCount = 0;
		List<Integer> diffSites = new ArrayList<Integer>();
		if (targetPostion == null) {
			return false;
		} else {
			// Mismatch positions are recorded in ascending primer order, which hasContingous3end
			// relies on.
			for (int i = 0; i < primerSeq.length(); i++) {
				if (primerSeq.charAt(i) != sequence.charAt(targetPostion - 1 + i)) {
					diffCount++;
					diffSites.add(i);
				}
			}
		}
		
		if (isRevComp) {
			// A single mismatch anywhere is accepted. Two or more are judged by hasContingous3end,
			// which handles the direction difference.
			if (diffCount == 1) {
				return true;
			} else if (diffCount >= 2 && hasContingous3end(diffSites, primerSeq, isRevComp)) {
				// check if the continuous site is at 3' end of the primer
				return true;
			}
		} else {
			if (diffCount == 1) {
				return true;
			} else if (diffCount >= 2 && hasContingous3end(diffSites, primerSeq, isRevComp)) {
				// check if the continuous site is at 3' end of the primer
				return true;
			}
		}
		
		return false;
	}
			
	/**
	 * check if primer mistaches with target sequence are placed far enough
	 * from the 3' end for the primer to still bind
	 * 
	 * @param diffSites
	 * @param primerSeq
	 * @param isRevComp
	 * 
	 * @return 
	 */
	private static boolean hasContingous3end(List<Integer> diffSites, String primerSeq, boolean isRevComp) {
		// For a reverse complement the primer's 3' end lies at the start of primerSeq, so
		// positions are measured from index 0.
		if (isRevComp) {
			
			// Three or more mismatches with the first two within 10 bases never bind.
			if (diffSites.size() > 2) {
				if (diffSites.get(1) - diffSites.get(0) <= 10) {
					return false;
				}
			}
			// Example: mismatches at 9 and 10 are adjacent, and 9 ≥ 8, so the primer binds.
			// Mismatches at 2 and 5 fail because 2 < 6.
			if (diffSites.get(1) - diffSites.get(0) >= 8) {
				return true;
			} else if (diffSites.get(1) - diffSites.get(0) == 1) {
				if (diffSites.get(0) >= 8) {
					return true;
				}
			} else {
				if (diffSites.get(0) >= 6) {
					return true;
				}
			}
			
		} else {
			// For forward primers the 3' end is at the end of primerSeq; here three or more
			// mismatches with the last two within 10 bases never bind.
			if (diffSites.size() > 2) {
				if (diffSites.get(diffSites.size() - 1) - diffSites.get(diffSites.size() - 2) <= 10) {
					return false;
				}
			}
			if (diffSites.get(1) - diffSites.get(0) >= 8) {
				return true;
			} else if (diffSites.get(1) - diffSites.get(0) == 1) {
				// Example with a 20-base primer: adjacent mismatches at 5 and 6 pass because 6 ≤
				// 11, while mismatches at 14 and 15 fail.
				if (diffSites.get(1) <= primerSeq.length() - 8 - 1) {
					return true;
				}
			} else {
				if (diffSites.get(1) <= primerSeq.length() - 6 - 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * parse a diploid type of the form TYPE*allele/allele+TYPE*allele/allele;
	 * when the first allele of a haploid has no sequence, the first listed
	 * alternative with a sequence in sequenceMap is used
	 * @param info
	 * @param sequenceMap
	 * @return
	 */
	public static DiploidType parseDiploid(String info, Map<String, String> sequenceMap) {
		// Example: "A*01/02+A*03/04" gives haploids "01" and "03" when those have sequences.
		String[] data = info.trim().split("\\+");
		String haploid1 = data[0].split("\\/")[0].split("\\*")[1].trim();
		String haploid2 = data[1].split("\\/")[0].split("\\*")[1].trim();

		// fall back to an alternative allele that has a sequence
		if (sequenceMap.get(haploid1) == null && data[0].split("\\/").length > 1) {
			// Alternatives are looked up and returned exactly as written after the '/', without
			// removing a prefix or trimming.
			for (int i = 1; i < data[0].split("\\/").length; i++) {
				if (sequenceMap.get(data[0].split("\\/")[i]) != null) {
					haploid1 = data[0].split("\\/")[i];
					break;
				}
			}
		}
		if (sequenceMap.get(haploid2) == null && data[1].split("\\/").length > 1) {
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
	 * read the primer file, one primer in a line. primer name and primer
	 * squence are separated by comma
	 * 
	 * @param primerFile
	 */
	public static Map<String, String> parsePrimerFile(File primerFile) {
		// Insertion order fixes each primer's index for the statistics lists and pattern strings.
		// A repeated name keeps its first position but takes the later sequence.
		Map<String, String> primerMap = new LinkedHashMap<String, String>();
		String[] lines = FileManager.readTextFile(primerFile).split("\n");
		for (String line : lines) {
			if (line.trim().length() > 0) {
				// A nonblank line without a comma throws ArrayIndexOutOfBoundsException.
				primerMap.put(line.split(",")[0].trim(), line.split(",")[1].trim().toUpperCase());
			}
		}

		return primerMap;
	}

	/**
	 * get sequence from alignment file
	 * 
	 * @param fastaAlignmentFile
	 * @param type
	 *            : prefix of the sequence names to read
	 * @return
	 */
	public static Map<String, String> parseAlignmentFile(File fastaAlignmentFile, String type) {
		Map<String, String> sequenceMap = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(fastaAlignmentFile).split("\n");
		String[] data = null;
		String hapType = null;
		String sequence = null;

		for (String line : lines) {
			if (line.trim().startsWith(type)) {
				// The first whitespace-separated token is the name, and the remaining tokens are
				// sequence blocks.
				data = line.trim().split("\\s+");
				hapType = data[0].split("\\*")[1];

				// Lines repeating a name append to its sequence, so "A*01 acg tta" followed later
				// by "A*01 gga" gives key "01" the sequence ACGTTAGGA.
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
		}

		return sequenceMap;
	}
}
