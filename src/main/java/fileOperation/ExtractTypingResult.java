/*
 * Turns a text report of per-sample typing matches into a CSV summary. main reads the report once
 * into lines, then for each locus from initLocusMap it walks that locus's exons;
 * extractForLocusExon scans every line for the locus-exon label and parses each result row into a
 * MatchStatistics through parseStatistices, which also pulls the coverage and alignment strings
 * from later lines. analyzeResult keeps, per sample, the types naming DQA2 or DQB2 that pass the
 * support and coverage filters, and setResult appends one row per sample to a shared StringBuilder
 * that main writes out at the end. The other helpers compare alignment strings position by
 * position to judge homozygous, heterozygous, drop-off and recombined calls, and record their
 * findings in a LocusExonResult log.
 */
package fileOperation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

/**
 * Holds only static members, so all working state passes through method arguments apart from the
 * labels and threshold fields below.
 */
public class ExtractTypingResult {
	/**
	 * Substrings a type name must contain to be kept by filterForGoodMatches; a type containing
	 * neither is skipped before the support and coverage checks.
	 */
	static String DQA2 = "DQA2";
	static String DQB2 = "DQB2";
	
	/**
	 * Exon labels are joined with the locus name as locus-exon, e.g. DQA1-exon2. That string is
	 * both the search key in the report and the base name of the .fa and -hap-amb.txt files.
	 */
	static String EXON2 = "exon2";
	static String EXON3 = "exon3";
	static String DQA1 = "DQA1";
	static String DQB1 = "DQB1";

	
	/**
	 * Minimum summed pair support for a type to be considered at all. A type with 12/7 pairs (sum
	 * 19) is dropped and one with 12/8 (sum 20) passes.
	 */
	static int MIN_SUPPORT_READS = 20;
	/**
	 * Expects three arguments: the detailed report, the directory holding the locus-exon .fa and
	 * -hap-amb.txt files, and the CSV to write. Fewer arguments raise
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String args[]) throws Exception {
		File detailedResultFile = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		File output = new File(args[2]);

		// The report is split on newlines once, and the same array is rescanned for every
		// locus-exon.
		String[] detailedResult = FileManager.readTextFile(detailedResultFile).split("\n");
		Map<String, List<LocusExon>> allLocus = initLocusMap();
		
		Map<String, Map<String, String>> summaryMap = new HashMap<String, Map<String, String>>();
		// locus -> sample -> locus-exon -> detail lines
		Map<String, Map<String, Map<String, List<String>>>> detailMap = new HashMap<String, Map<String, Map<String, List<String>>>>();

		// The header has five columns. A row with one kept type lines up with it, and each further
		// type adds three more cells to the right.
		StringBuilder builder = new StringBuilder();
		builder.append("Sample").append(",").append("locus").append(",").append("Type1")
		.append(",").append("#Pairs Support Match").append(",").append("#Positions w >=10x Coverage")
		.append("\n");
	
		
		// initLocusMap returns a LinkedHashMap, so DQA1 is processed before DQB1 and the output
		// rows follow that order.
		for (String locus: allLocus.keySet()){
			// Prints the heap the JVM currently reserves, in gigabytes, not the part in use.
			System.out.println ("memory usage 0: "+ Runtime.getRuntime().totalMemory()/1024d/1024d/1024d);
			System.out.println("--------------process "+locus );
			summaryMap.put(locus, new HashMap<String, String>());
			detailMap.put(locus, new HashMap<String, Map<String, List<String>>>());

			List<LocusExon> locusExons = allLocus.get(locus);
			// The first LocusExon in the list is the major exon and the second, if present, the
			// minor one; any further entries are never read.
			LocusExon majorExon = locusExons.get(0);	
			
			LocusExon minorExon =null;
			if (locusExons.size() >1)	{		
				minorExon = locusExons.get(1);
			}
			String representString1 = locus+"-"+majorExon.getExon();
			File hapTypeFile1 = new File (hapTypeRoot, representString1+".fa");	
			// Cuts the 3-character .fa suffix to build the ambiguity file name, e.g. DQA1-exon2.fa
			// becomes DQA1-exon2-hap-amb.txt. HAP_AMB_TXT is declared further down, but as a
			// static field it is set when the class loads, before main runs.
			File hapAmbFile1 = new File (hapTypeRoot, hapTypeFile1.getName().substring(0, hapTypeFile1.getName().length()-3) + HAP_AMB_TXT);
			
			// Besides the parsed statistics, this call fills this locus's detailMap with each
			// sample's raw report lines for the exon.
			Map<String, Map<String, MatchStatistics>>  allMajorResult = extractForLocusExon (detailedResult, representString1, detailMap.get(locus));

			// A locus whose major exon has no matching line is skipped entirely, minor exon
			// included.
			if (allMajorResult.size() == 0) continue;
			analyzeResult (allMajorResult, hapTypeFile1, hapAmbFile1, majorExon,detailMap.get(locus), representString1, builder);
			
			if (minorExon != null){
				String representString2 = locus+"-"+minorExon.getExon();
				File hapTypeFile2 = new File (hapTypeRoot, representString2+".fa");	
				File hapAmbFile2 = new File (hapTypeRoot, hapTypeFile2.getName().substring(0, hapTypeFile2.getName().length()-3) + HAP_AMB_TXT);
				Map<String, Map<String, MatchStatistics>> allMinorResult = extractForLocusExon (detailedResult, representString2,detailMap.get(locus));
				// This continue only ends the current locus iteration, since it is the last step
				// of the loop body anyway.
				if (allMinorResult.size() == 0) continue;
				analyzeResult (allMinorResult, hapTypeFile2, hapAmbFile2, minorExon, detailMap.get(locus), representString2, builder);
			}
		}
		
		// Rows are written once, after every locus; an exception in any earlier step leaves the
		// output file unwritten.
		FileManager.writeTextFile(output, builder.toString(), true);
		
	}
	
	/**
	 * Builds, per sample in report order, a map from type name (the third whitespace field) to its
	 * parsed statistics. Every line containing representString after its first character counts. A
	 * sample whose only line holds No Result still gets an entry, but an empty one, so
	 * analyzeResult writes a row with no types for it.
	 */
	private static Map<String, Map<String, MatchStatistics>> extractForLocusExon(String[] detailedResult,String representString, Map<String, Map<String, List<String>>> details) {
		Map<String, Map<String, MatchStatistics>> allMajorResult = new LinkedHashMap<String, Map<String,MatchStatistics>>();
		for (int i=0; i< detailedResult.length; i++){
			String line = detailedResult[i];
			if (line.indexOf(representString)>0){
				String[] items = line.split("\\s+");
				String sampleName = items[0].trim();
				// Only the first matching line for a sample triggers the capture, so details holds
				// the block starting at that line.
				if (!allMajorResult.containsKey(sampleName)) {
					allMajorResult.put(sampleName, new LinkedHashMap<String, MatchStatistics>());
					if (!details.containsKey(sampleName)) {
						details.put(sampleName, new HashMap<String,List<String> >());
					}
					details.get(sampleName).put(representString, getDetailedResult(detailedResult, i, sampleName, representString));
				}
				// No Result lines and lines with fewer than eight fields add no type. A repeated
				// type name for the same sample replaces the earlier statistics.
				if (line.indexOf(NO_RESULT) <0 && items.length >=8) {
					allMajorResult.get(sampleName).put(items[2].trim(), parseStatistices(items, detailedResult,i));
				}
			}
		}
		return allMajorResult;
	}

	static String NO_RESULT = "No Result";
	/**
	 * Walks forward from index, collecting the lines of this sample's block. It keeps
	 * tab-separated rows of this sample for representString, usedTotaldata lines, two-field lines
	 * and blank lines. It stops after adding a No Result line, or just before the first
	 * eight-field row belonging to another sample or label. Any other line is printed and skipped.
	 */
	private static List<String> getDetailedResult(String[] detailedResult, int index, String sampleName, String representString) {
		List<String> results = new ArrayList<String>();
		for (int i=index;i< detailedResult.length;i++){
			String line = detailedResult[i].trim();
			if (line.indexOf(NO_RESULT) >0) {
				results.add(line);
				return results;
			} else {
				String[] items = line.split("\t");
				if (items.length >= 8 && items[0].trim().equals(sampleName) && (items[1].trim().indexOf(representString) >= 0)) {
					results.add(line);
				} else if (line.indexOf("usedTotaldata") >= 0) {
					results.add(line);
				} else if (items.length == 2) {
					results.add(line);
				} else if (line.length() == 0){
					results.add(line);
				} else if (items.length >=8){
					// This branch is reached only by eight-field rows that already failed the same
					// test above, so the condition is false here and the block ends.
					if (items[0].trim().equals(sampleName) && (items[1].trim().indexOf(representString) >= 0)) {	
					} else {
						
						return results;	 // next sample and locus
					}
				} else 
					
					System.out.println ("don't know what is it!!! " + line);
			}
		}

		return results;
	}
	
	static String HAP_AMB_TXT = "-hap-amb.txt";

	
	/**
	 * Reads a FASTA file in which each header line is followed by its sequence on one line, keyed
	 * by the header without '>'. Names listed in hapAmbNames are replaced by their group name, and
	 * only the first sequence of each group is kept. For example, two headers mapped to one group
	 * yield a single entry under the group name. A header on the last line throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Map<String, String> organizeSequenceFromFasta(Map<String, String> hapAmbNames, File fastaFile) throws Exception{
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		List<String> existAmbTypes = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i=0;i < lines.length; i ++){
			
			if (lines[i].trim().length() !=0 && lines[i].trim().startsWith(">")) {
				String name = lines[i].trim().substring(1);
				String sequence = lines[i+ 1].trim();
				if ( !hapAmbNames.containsKey(name)) {
					sequences.put(name, sequence);
				} else {
					String gname = hapAmbNames.get(name);
					if (!existAmbTypes.contains(gname)){
						sequences.put(gname, sequence);
						existAmbTypes.add(gname);
					}
				}
			}
		}
		return sequences;
	}
	
	/**
	 * Loads the ambiguity-name map when its file exists. Then, for each sample in report order, it
	 * keeps the matches that filterForGoodMatches accepts and appends one row. A sample with no
	 * kept match still gets a row holding only its name and the file name.
	 */
	private static void analyzeResult(Map<String, Map<String, MatchStatistics>> allResult, File hapTypeFile, File hapAmbFile,LocusExon locusExon, Map<String, Map<String, List<String>>>detail, String representString, StringBuilder builder) throws Exception {
		Map<String, String> hapNames = new HashMap<String, String>();
		if (hapAmbFile.exists()) {
			ParseFastaByHapType7.populateHapAmbNames(hapNames, hapAmbFile);
		}
		
		for (String sample: allResult.keySet()){
			System.out.println("--------------"+sample);
			Map<String, MatchStatistics>matches = allResult.get(sample);
			Map<String, MatchStatistics> perfectMatches = filterForGoodMatches(matches, locusExon);
			
			setResult(perfectMatches, builder, sample, hapTypeFile);
		}
	}
	
	/**
	 * Each kept type adds its type, supporting pairs and covered/size cells, e.g. 30 pairs with 80
	 * of 83 positions covered writes type,30,80/83. Every group is followed by a comma, so rows
	 * end in a trailing comma; with no types the row is sample,file.fa, only.
	 */
	private static void setResult(Map<String, MatchStatistics> perfectMatches, StringBuilder builder, String sample, File hapTypeFile) {
		builder.append(sample).append(",").append(hapTypeFile.getName()).append(",");
		for (String type: perfectMatches.keySet()){
			builder.append(type).append(",").append(perfectMatches.get(type).getNumPairsSupport()).append(",")
			.append(perfectMatches.get(type).getNumPosGoodCoverage()).append("/").append(perfectMatches.get(type).getExonSize())
			.append(",");
		}
		builder.append("\n");
		
	}

	/**
	 * Splits types by the gene part before '*'. Names listed as other types for the exon go to the
	 * other-candidate list, and the rest to the main candidate list. A type without '*' uses its
	 * whole string as the key.
	 */
	private static void setCanadidateResult(Map<String, MatchStatistics> matches, LocusExon locusExon, LocusExonResult sampleExonResult) {
		List<String> otherTypeNames = locusExon.getOtherTypeNames();
		for (String type: matches.keySet()){
			String nameKey = type.split("\\*")[0];
			if( otherTypeNames.contains(nameKey)) {
				sampleExonResult.addOtherCandidateTypes(type);
			} else {
				sampleExonResult.addCandidateTypes(type);
			}
		}
	}

	/**
	 * Returns the type with the largest exon A plus exon B support, keeping the earlier type on
	 * ties. While max is still 0 each type replaces the choice, so totals 0, 5, 5 select the
	 * second type. An empty list gives null.
	 */
	private static String rankByTotal(List<String> bestTypes, Map<String, MatchStatistics> mainMatches) {
		int max = 0;
		String btype = null;
		for (String type: bestTypes){
			int total = mainMatches.get(type).getNumPairsSupportExonA() + mainMatches.get(type).getNumPairsSupportExonB();
			if (max ==0) {
				btype = type;
				max = total;
			} else if (total > max ) {
				max = total;
				btype = type;
			}
		}
		return btype;
	}

	/**
	 * Puts types whose main group matches the first type's into mainMatchesA and all others into
	 * mainMatchesB, so B may mix several groups. For example, X*01:01, X*01:02 and X*02:01 put the
	 * first two in A and the last in B.
	 */
	private static void separateMatches(Map<String, MatchStatistics> mainMatchesA, Map<String, MatchStatistics> mainMatchesB, Map<String, MatchStatistics> mainMatches) {
		String group = null;
		for (String type: mainMatches.keySet()){
			if (group == null) {
				group = extractMainTypeString(type);
				mainMatchesA.put(type, mainMatches.get(type));
			} else {
				if (!group.equals(extractMainTypeString(type))) {
					mainMatchesB.put(type, mainMatches.get(type));
				} else {
					mainMatchesA.put(type, mainMatches.get(type));
				}
			}
		}
	}

	/**
	 * Finds the top exon A and exon B supports, then loosens a threshold until the kept types span
	 * at least two main groups. At step i a type needs both counts times (i + 2.25) above the
	 * maxima: with max1 = 90, step 0 needs more than 40 A pairs. If no step gives two groups, the
	 * step 0 set is used as a homozygous case. If that set is empty, it keeps the types holding
	 * either maximum.
	 */
	private static Map<String, MatchStatistics> filterMatches(Map<String, MatchStatistics> inputMatches) {
		int max1 = 0;
		int max2 = 0;
		for (MatchStatistics matchStatistics: inputMatches.values()) {
			if (matchStatistics.getNumPairsSupportExonA() > max1) max1 = matchStatistics.getNumPairsSupportExonA();
			if (matchStatistics.getNumPairsSupportExonB() > max2) max2 = matchStatistics.getNumPairsSupportExonB();
		}
		
		Map<String, MatchStatistics>mainMatches =  new LinkedHashMap<String, MatchStatistics>();
		
		// Eight steps, i from 0 to 7, so the loosest multiplier is 9.25.
		for (int i=0; i< 8; i ++){
			mainMatches = getMatches(inputMatches, i, max1, max2);
			if (findMultiGroup(mainMatches))
				break;
		}
		
		/**
		 * when can't find two group but only one group both value large, in this case, it is a homo case
		 */
		if (!findMultiGroup(mainMatches)){
			mainMatches = getMatches(inputMatches, 0, max1, max2);
		}
		/**
		 * find best of A and best of B
		 */
		if (mainMatches.size() == 0){
			mainMatches = getBestMatches(inputMatches, max1, max2);
		}
		return mainMatches;
	}

	/**
	 * Keeps the first type, in iteration order, that reaches max1 on exon A and the first that
	 * reaches max2 on exon B. That is one type when the same type holds both maxima, else two.
	 */
	private static Map<String, MatchStatistics> getBestMatches(Map<String, MatchStatistics> inputMatches, int max1, int max2) {
		Map<String, MatchStatistics>  matches = new LinkedHashMap<String, MatchStatistics>();
		boolean foundA = false;
		boolean foundB = false;
		for (String type: inputMatches.keySet()){
			if (inputMatches.get(type).getNumPairsSupportExonA() == max1 &&  (!foundA)) {
				foundA = true;
				matches.put(type, inputMatches.get(type));
			}
			if (inputMatches.get(type).getNumPairsSupportExonB() == max2 &&(!foundB)){
				foundB = true;
				matches.put(type, inputMatches.get(type));
			}
		}
		return matches;
	}

	/**
	 * Uses a strict comparison with the multiplier i + 2.25. With max1 = 45 and i = 0, a type with
	 * 20 A pairs fails (45 is not above 45) and one with 21 passes (47.25). Both exons must
	 * qualify.
	 */
	private static Map<String, MatchStatistics> getMatches(Map<String, MatchStatistics> inputMatches, int i, int max1, int max2) {
		Map<String, MatchStatistics>  matches = new LinkedHashMap<String, MatchStatistics>();
		for (String type: inputMatches.keySet()){
			if (inputMatches.get(type).getNumPairsSupportExonA()*(i+2.25) >max1 &&
					inputMatches.get(type).getNumPairsSupportExonB()*(i+2.25) >max2) {
				matches.put(type, inputMatches.get(type));
			}
		}
		return matches;
	}

	/**
	 * Returns true as soon as a type's main group differs from the first type's; an empty or
	 * single-group map gives false.
	 */
	private static boolean findMultiGroup(Map<String, MatchStatistics> mainMatches) {
		String group = null;
		for (String type: mainMatches.keySet()){
			if (group == null) {
				group = extractMainTypeString(type);
			} else {
				if (!group.equals(extractMainTypeString(type))) {
					System.out.println (">>>>>>>>find "+ group+" "+extractMainTypeString(type));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Takes the text between the first '*' and the next ':', e.g. DQA1*01:02:01 gives 01. A type
	 * without '*' throws ArrayIndexOutOfBoundsException.
	 */
	private static String extractMainTypeString(String type) {
		return type.split("\\*")[1].split(":")[0];
	}

	/**
	 * Returns 0 for an empty map or when no bridge count is above 0.
	 */
	private static int getMaxBridgeCount(Map<String, MatchStatistics> mainMatches) {
		int max = 0;
		for (String type: mainMatches.keySet()) {
			MatchStatistics matchStatistics = mainMatches.get(type);
			if (matchStatistics.getBridgeCount() > max) {
				max = matchStatistics.getBridgeCount();
			}
		}
		return max;
	}

	/**
	 * Prepends msg with a comma, the reverse order of addToLog, so the newest message comes first.
	 */
	private static void addBeggingLog(LocusExonResult sampleExonResult, String msg) {
		if (sampleExonResult.getLog() == null) {
			sampleExonResult.setLog(msg);
		} else {
			sampleExonResult.setLog(msg + "," + sampleExonResult.getLog());
		}
	}

	/**
	 * Substring tests: a type matches when it contains any listed prefix anywhere in its name.
	 */
	private static boolean isDRB5groupTypes(String type) {
		if (type.indexOf("DRB1*15") < 0 && type.indexOf("DRB1*16") <0) return false;
		return true;
	}

	private static boolean isDRB4groupTypes(String type) {
		if (type.indexOf("DRB1*04") < 0 && type.indexOf("DRB1*07") <0 && type.indexOf("DRB1*09") <0) return false;
		return true;
	}

	private static boolean isDRB3groupTypes(String type) {
		if (type.indexOf("DRB1*03") < 0 && type.indexOf("DRB1*11") <0 && type.indexOf("DRB1*12") <0
				&& type.indexOf("DRB1*13") <0 && type.indexOf("DRB1*14") <0) return false;
		return true;
	}

	/**
	 * Logs the drop-off when set; the returned value just mirrors isDropOff.
	 */
	private static boolean checkDropOff(String type, MatchStatistics matchStatistics, LocusExonResult sampleExonResult) {
		if (matchStatistics.isDropOff()) {
			addToLog(sampleExonResult,type+" allele Drop Off");
			return true;
		}
		return false;
	}

	/**
	 * Takes the first two types of mainMatches as type1 and type2. It records where type2 and each
	 * listed other type differ from type1 in the alignment strings of perfectMatches. Only when
	 * type2 has under 55% of type1's pair support does it test whether those differences come from
	 * other types. On success both calls become type1, the result is marked firm and true is
	 * returned. Needs at least two main types, and every type it looks up must be in
	 * perfectMatches.
	 */
	private static boolean secondTypeFromRecombination(Map<String, MatchStatistics> mainMatches,LocusExonResult sampleExonResult, Map<String, String> sequences, LocusExon locusExon,Map<String, MatchStatistics> perfectMatches) {
		String type1 = null;
		String type2 = null;
		
		for (String type: mainMatches.keySet()) {
			if (type1 == null) {
				type1 = type;
			} else if (type2 == null) {
				type2 = type;
			}
		}
		Map<String, Map<Integer,String>>  discrepancyPositions = new LinkedHashMap<String, Map<Integer,String>>();
		discrepancyPositions.put(type2, getDiscrepancies ( type2, type1, perfectMatches));
		
		List<String> allOtherTypes = new ArrayList<String> ();
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length()  > 0){
			for (String otherType: sampleExonResult.getOtherTypes().split(",")){
				allOtherTypes.add(otherType);
				discrepancyPositions.put(otherType, getDiscrepancies ( otherType, type1, perfectMatches));
			}
		}
		
		// Float comparison with strict inequality: against 100 pairs, 54 passes and 55 does not.
		if (mainMatches.get(type2).getNumPairsSupport() < mainMatches.get(type1).getNumPairsSupport() * 0.55f) {
			//homo validation
			StringBuilder homoLog = new StringBuilder();
			boolean isValidatedAsHomo = recombineHomoValidation(mainMatches,sampleExonResult, type1, discrepancyPositions,allOtherTypes, homoLog);
			if (isValidatedAsHomo){
				System.out.println ("find homo sample result "+ type1+" not using---- "+type2);
				sampleExonResult.setFirm(true);
				addToLog(sampleExonResult, homoLog.toString());
				return true;
			}
		} 
		
		return false;
	}

	/**
	 * Looks for a type that the homozygous call homoType cannot explain. For each main type, then
	 * each listed other type, it records where its alignment differs from homoType. It skips
	 * homoType, listed other types, types whose gene is an other-type name, and types whose strong
	 * differences all appear in other types. The first type left is logged, and set as type2 in a
	 * homozygous check, before true is returned; false means every type was explained.
	 */
	private static boolean checkOtherAlleleExist(Map<String, MatchStatistics> mainMatches,LocusExonResult sampleExonResult, Map<String, String> sequences,
			LocusExon locusExon, String homoType, boolean isHomoCheck) {
		Map<String, Map<Integer,String>>  discrepancyPositions = new LinkedHashMap<String, Map<Integer,String>>();
		for (String type: mainMatches.keySet()){
			if (type.equals(homoType))continue;
			discrepancyPositions.put(type, getDiscrepancies ( type, homoType, mainMatches));
		}
		
		List<String> allOtherTypes = new ArrayList<String> ();
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length()  > 0){
			for (String otherType: sampleExonResult.getOtherTypes().split(",")){
				allOtherTypes.add(otherType);
				discrepancyPositions.put(otherType, getDiscrepancies ( otherType, homoType, mainMatches));
			}
		}
		
		
		for (String type: discrepancyPositions.keySet()){
			if (type.equals(homoType))continue;
			if (allOtherTypes.contains(type))
				continue;
			if (isOtherType(locusExon,type))
				continue;
			if (isSubsetType(type, homoType, allOtherTypes, discrepancyPositions, mainMatches.get(type))) {
				continue;
			} 
			
			if (isHomoCheck){
				sampleExonResult.setType2(type);
				addToLog(sampleExonResult, type+" not fully covered");
			} else {
				addToLog(sampleExonResult, type+"(unique)");
			}
			return true;
		}
		return false;
	}

	/**
	 * Compares the gene part before '*' with the exon's other-type names.
	 */
	private static boolean isOtherType(LocusExon locusExon, String type) {
		List<String> otherTypeNames = locusExon.getOtherTypeNames();
		String nameKey = type.split("\\*")[0];
		if( otherTypeNames.contains(nameKey)) {
			return true;
		}
		return false;
	}

	/**
	 * A position counts only if it is not a question position, lies inside the coverage string,
	 * has coverage 2 or more, and its differing character is not '*'. Each counted position must
	 * show the same character in at least one listed other type, and different positions may be
	 * matched by different other types. With no other types, any counted position gives false.
	 */
	private static boolean isSubsetType(String type, String homoType, List<String> allOtherTypes,
			Map<String, Map<Integer, String>> discrepancyPositions, MatchStatistics matchStatistics) {
		Map<Integer, String> discrepencies = discrepancyPositions.get(type);
		for (Integer pos: discrepencies.keySet()){
			if (!isQuestionPos(pos,matchStatistics.getQuestionPos()) && matchStatistics.getCoverageString().length() > pos   &&  //no question mark
					!isWeakPosition (String.valueOf(matchStatistics.getCoverageString().charAt(pos))) &&  //coverage above 1
					!discrepencies.get(pos).equalsIgnoreCase("*")){
				boolean isOK = false;
				for (String otherType: allOtherTypes){
					Map<Integer, String> otherDiscrepencies = discrepancyPositions.get(otherType);
					if (otherDiscrepencies.containsKey(pos) && discrepencies.get(pos).equals(otherDiscrepencies.get(pos))){
						isOK = true;
					}
				}
				if (!isOK) return false;
			}
		}
		return true;
	}

	/**
	 * True when every coverage digit is 3 or more, skipping '.'; any other non-digit character, a
	 * space included, throws NumberFormatException.
	 */
	private static boolean isAllGoodPos( MatchStatistics matchStatistics) {
		String coverageString = matchStatistics.getCoverageString();
		for (int i=0; i< coverageString.length(); i ++){
			String coverage = String.valueOf(matchStatistics.getCoverageString().charAt(i));
			if (!coverage.equals(".") && Integer.valueOf(coverage).intValue() < 3)
				return false;
		}
		return true;
	}

	/**
	 * Looks at the other drop-off types whose drop-off count times 3 exceeds type1's support:
	 * against 100 pairs, a count of 34 qualifies (102) and 33 does not. Among them it returns the
	 * one with the fewest question positions, the first on ties, or null when none qualifies.
	 */
	private static String getBestDropOffType(String type1, Map<String, MatchStatistics> mainMatches) {
		List<String> allDropOffTypes = new ArrayList<String>();
		for (String name: mainMatches.keySet()){
			if (!name.equals(type1) && mainMatches.get(name).isDropOff()) {
				if (mainMatches.get(name).getDropOffCount() * 3 > mainMatches.get(type1).getNumPairsSupport())
					allDropOffTypes.add(name);
			}
		}
		String bestType = null;
		for (String type : allDropOffTypes) {
			if (bestType == null) bestType = type;
			else {
				if (mainMatches.get(type).getQuestionPos().size() < mainMatches.get(bestType).getQuestionPos().size()){
					bestType = type;
				}
			}
		}
		
		return bestType;
	}

	/**
	 * Each type not in the other-type list must be recombinable from type1 and some other type,
	 * and its name is logged with (T) or (F). With no other types, every such type fails. Both
	 * calls are set to type1 whatever the outcome; only the return value says whether all types
	 * passed.
	 */
	private static boolean recombineHomoValidation(Map<String, MatchStatistics> mainMatches,LocusExonResult sampleExonResult ,String type1,
			Map<String, Map<Integer, String>> discrepancyPositions, List<String> allOtherTypes, StringBuilder log) {
		boolean isAllValidated = true;
		for (String type: discrepancyPositions.keySet()) {
			if (allOtherTypes.contains(type))
				continue;
			/*
			 * try to recombine the type from type1 with the other types.
			 */ 
			if (isRecombinedFromOtherTypes(type,type1, null, allOtherTypes, discrepancyPositions, mainMatches.get(type))){
				log.append(",").append(type+"(T)");
			} else {
				log.append(",").append(type+"(F)");
				isAllValidated = false;
			}
		}
		sampleExonResult.setType1(type1);
		sampleExonResult.setType2(type1);
		return isAllValidated;
	}

	/**
	 * Picks a type that is neither excluded nor an other type. Round 0 first returns one with
	 * support above topPopulation. Any round then returns the first above 40% of topPopulation, or
	 * above 25% with no question positions; for 100, a type with 30 pairs qualifies only without
	 * question positions. Round 0 finally falls back to the first key, even an excluded one; later
	 * rounds return null.
	 */
	private static String getNextType(Map<String, Map<Integer, String>> discrepancyPositions, Map<String, MatchStatistics> mainMatches, int topPopulation, List<String> excludingTypes, List<String> allOtherTypes, int roundNum) {
		if (roundNum == 0) {
			for (String type: discrepancyPositions.keySet()){
				if (excludingTypes.contains(type))
					continue;
				if (allOtherTypes.contains(type))
					continue;
				if (mainMatches.get(type).getNumPairsSupport() <= topPopulation)
					continue;
				return type;
			}
		}
		for (String type: discrepancyPositions.keySet()){
			if (excludingTypes.contains(type))
				continue;
			if (allOtherTypes.contains(type))
				continue;
			
			if (mainMatches.get(type).getNumPairsSupport() > topPopulation *0.4f) {
				return type;
			} else if (mainMatches.get(type).getNumPairsSupport() > topPopulation *0.25f 
					&& mainMatches.get(type).getQuestionPos().size() == 0) {
				return type;
			}
		}
		if (roundNum == 0) {
			for (String type: discrepancyPositions.keySet()){
				return type;
			}
		}
		return null;
	}

	/**
	 * Returns true when, for some other type, every strong difference of type is shared with
	 * type1, with that other type, or with type2 when one is given. An empty other-type list gives
	 * false.
	 */
	private static boolean isRecombinedFromOtherTypes(String type,String type1, String type2, List<String> allOtherTypes, Map<String, Map<Integer, String>> discrepancyPositions, MatchStatistics matchStatistics) {
		if (allOtherTypes.size() == 0) return false;
		for (String otherType: allOtherTypes) {
			if (isRecombined(type,  type1, otherType,discrepancyPositions, matchStatistics) ||
					(type2!=null && isRecombined(type, type2, otherType,discrepancyPositions, matchStatistics))) {
				System.out.println ("find recombine "+ type+ " from " +otherType);
				return true;
			}
		}
		return false;
	}

	/**
	 * A difference of type is tolerated if it is a question position, has a weak coverage
	 * character, or shows the same character in type2 or in type1. If type1 has no map, only type2
	 * can explain a position. Every position must lie inside the coverage string and type2 must
	 * have a map; otherwise an exception is thrown.
	 */
	private static boolean isRecombined(String type, String type1, String type2,
			Map<String, Map<Integer, String>> discrepancyPositions, MatchStatistics matchStatistics) {
		Map<Integer, String>discrepencies = discrepancyPositions.get(type);
		Map<Integer, String> discrepencies1 = discrepancyPositions.get(type1);
		Map<Integer, String> discrepencies2 = discrepancyPositions.get(type2);;
		for (Integer pos: discrepencies.keySet()){
			if (!isQuestionPos(pos,matchStatistics.getQuestionPos())&&   //not question position
					!isWeakPosition (String.valueOf(matchStatistics.getCoverageString().charAt(pos))) && //coverage above 1
					!(discrepencies2.containsKey(pos) && discrepencies.get(pos).equals(discrepencies2.get(pos))) &&  //not in type2
					(discrepencies1!=null && !(discrepencies1.containsKey(pos) && discrepencies.get(pos).equals(discrepencies1.get(pos))) || discrepencies1==null))  //not in type1
				return false;
		}
		
		return true;
	}

	/**
	 * Space, '.', 0 and 1 are weak and digits 2 to 9 strong; any other character makes
	 * Integer.valueOf throw.
	 */
	private static boolean isWeakPosition(String coverage) {
		if (!coverage.equals(" ") && !coverage.equals(".") && 
				(Integer.valueOf(coverage).intValue() >= 2)
				)
			return false;
		return true;
	}

	/**
	 * List.contains uses Integer.equals, so positions compare by value, not by identity.
	 */
	private static boolean isQuestionPos(Integer pos, List<Integer> questionPos) {
		if (questionPos.contains(pos)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns at once the first type, in iteration order, whose support reaches topPopulation.
	 * Otherwise it takes the type with the most differences among those above 40% of it, or above
	 * 25% with no question positions; ties go to the first, and a type with no differences is
	 * never picked this way. If nothing qualifies, it returns the first key, or null for an empty
	 * map.
	 */
	private static String getFurtherestDistanceType(Map<String, Map<Integer, String>> discrepancyPositions, Map<String, MatchStatistics> mainMatches, int topPopulation) {
		String hypType = null;
		int maxCount = 0;
		for (String type: discrepancyPositions.keySet()){
			if (mainMatches.get(type).getNumPairsSupport() >= topPopulation) {
				return type;
			} else if (mainMatches.get(type).getNumPairsSupport() >topPopulation * 0.4f || 
					(mainMatches.get(type).getNumPairsSupport() >topPopulation * 0.25f
					&& mainMatches.get(type).getQuestionPos().size() == 0)
					) {
				if (discrepancyPositions.get(type).size() > maxCount) {
					hypType = type;
					maxCount = discrepancyPositions.get(type).size();
				}
			}
		}
		if (hypType == null){
			for (String type: discrepancyPositions.keySet()){
				if (hypType == null) return type;
			}
		}
		return hypType;
	}

	/**
	 * Compares the two alignment strings over their common length and records, for each differing
	 * index, the query's character; the extra tail of the longer string is ignored. For example,
	 * query A-C against target AGC gives {1: "-"}.
	 */
	private static Map<Integer, String> getDiscrepancies(String query, String target, Map<String, MatchStatistics> mainMatches) {
		Map<Integer,String> positions = new LinkedHashMap<Integer,String>();
		String querySeq = mainMatches.get(query).getAlignmentString();
		String targetSeq = mainMatches.get(target).getAlignmentString();
		
		for (int i=0; i <Math.min(targetSeq.length(), querySeq.length());i ++){
			if (querySeq.charAt(i) !=targetSeq.charAt(i) ) {
				positions.put(i, String.valueOf(querySeq.charAt(i)));
			} 
		}
		
		return positions;
	}

	/**
	 * A null statistics returns true without logging. Otherwise it returns true, and writes the
	 * positions to the other log or the main log, when any question position is not an ignored
	 * primer position.
	 */
	private static boolean checkQuestionPosition(String type, MatchStatistics matchStatistics, LocusExon locusExon, LocusExonResult sampleExonResult,boolean isOtherType) {
		if (matchStatistics == null) 
			return true;
		if (matchStatistics.getQuestionPos().size() > 0 && !questionPositionOK(matchStatistics.getQuestionPos(),locusExon.getIgnoredPrimerDiffPositions())){
			if (isOtherType){
				addToOtherLog(sampleExonResult, type+" question position "+ matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()));
			} else {
				addToLog(sampleExonResult, type+" question position "+ matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()));
			}
			return true;
		}
		return false;
	}

	/**
	 * Fills type1, then type2, from the first types while they are unset; existing calls are kept
	 * and further types ignored.
	 */
	private static void generateHeterResult(Map<String, MatchStatistics> mainMatches,LocusExonResult sampleExonResult) {
		for (String type: mainMatches.keySet()){
			if (sampleExonResult.getType1() == null){
				sampleExonResult.setType1(type);
			} else if (sampleExonResult.getType2() == null) {
				sampleExonResult.setType2(type);
			}
		}
	}

	/**
	 * Under the locus and exon check, true when exactly one of the two types is a special DQA1
	 * exon2 type as judged by ParseFastaByHapType7.
	 */
	private static boolean isDQAexon2DiffGroups(String type1, String type2, LocusExon locusExon) {
		if (locusExon.getLocus().equals(DQA1)  && locusExon.equals(EXON2)){
			if (ParseFastaByHapType7.isSpecialDQA1exon2Type(type1) &&
					! ParseFastaByHapType7.isSpecialDQA1exon2Type(type2)) {
				return true;
			}
			if (!ParseFastaByHapType7.isSpecialDQA1exon2Type(type1) &&
					ParseFastaByHapType7.isSpecialDQA1exon2Type(type2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both calls end up as the last type in iteration order; an empty map leaves them unchanged.
	 */
	private static void generateHomoResult(Map<String, MatchStatistics> mainMatches,LocusExonResult sampleExonResult) {
		for (String type: mainMatches.keySet()){
			sampleExonResult.setType1(type);
			sampleExonResult.setType2(type);
				
		}
	}

	/**
	 * Appends with a comma separator, and starts the log when it is null.
	 */
	private static void addToOtherLog(LocusExonResult sampleExonResult, String msg) {
		if (sampleExonResult.getOtherLog() == null){
			sampleExonResult.setOtherLog(msg);
		} else {
			sampleExonResult.setOtherLog(sampleExonResult.getOtherLog() + "," + msg);
		}
	}

	private static void addToLog(LocusExonResult sampleExonResult, String msg) {
		if (sampleExonResult.getLog() == null){
			sampleExonResult.setLog(msg);
		} else {
			sampleExonResult.setLog(sampleExonResult.getLog() + "," + msg);
		}
	}

	/**
	 * Moves types whose gene part is an other-type name into the comma-joined otherTypes string,
	 * in iteration order, and returns the rest as main matches.
	 */
	private static Map<String, MatchStatistics> seperateOtherTypes(LocusExon locusExon,LocusExonResult sampleExonResult, Map<String, MatchStatistics> perfectMatches) {
		Map<String, MatchStatistics> mainMatches = new LinkedHashMap<String, MatchStatistics>();
		List<String> otherTypeNames = locusExon.getOtherTypeNames();
		for (String type: perfectMatches.keySet()){
			String nameKey = type.split("\\*")[0];
			if( otherTypeNames.contains(nameKey)) {
				String allOtherTypes = sampleExonResult.getOtherTypes();
				if (allOtherTypes == null || allOtherTypes.length() == 0) {
					sampleExonResult.setOtherTypes(type);
				} else {
					sampleExonResult.setOtherTypes(allOtherTypes+","+type);
				}
			} else {
				mainMatches.put(type, perfectMatches.get(type) );
			}
		}
		return mainMatches;
	}

	/**
	 * Keeps DQA2 or DQB2 types with enough supporting pairs and every exon position well covered.
	 * If none qualifies, coverage is no longer required and at most the first two types with
	 * enough support are kept. For example, partly covered types with 30, 10 and 25 pairs yield
	 * the 30 and 25 ones.
	 */
	private static Map<String, MatchStatistics> filterForGoodMatches(Map<String, MatchStatistics> matches, LocusExon locusExon) {
		Map<String, MatchStatistics> perfectMatches = new LinkedHashMap<String, MatchStatistics>();
		for (String type: matches.keySet()){
			if (type.indexOf(DQA2)<0 && type.indexOf(DQB2)<0) continue;
			MatchStatistics matchStatistics = matches.get(type);
			if (withGoodNumber(matchStatistics, locusExon)){
				if (isGoodMatch(matchStatistics, locusExon)){
					perfectMatches.put(type, matchStatistics);
				} 
			}	
		}
		if (perfectMatches.size() == 0){
			int count = 0;
			for (String type: matches.keySet()){
				if (type.indexOf(DQA2)<0 && type.indexOf(DQB2)<0) continue;
				MatchStatistics matchStatistics = matches.get(type);
				if (withGoodNumber(matchStatistics, locusExon)){
					perfectMatches.put(type, matchStatistics);
					count ++;
					if (count >=2) break;
				}
			}
		}
		return perfectMatches;
	}

	private static boolean withGoodNumber(MatchStatistics matchStatistics, LocusExon locusExon) {
		if ( matchStatistics.getNumPairsSupport() >= MIN_SUPPORT_READS ) {
			return true;
		}
		return false;
	}

	/**
	 * Requires good coverage at every exon position: 83/83 passes and 82/83 fails.
	 */
	private static boolean isGoodMatch(MatchStatistics matchStatistics,LocusExon locusExon) {
			
			if (matchStatistics.getExonSize() == matchStatistics.getNumPosGoodCoverage()) {
				return true;
			}

		return false;
	}

	/**
	 * True when every question position is an ignored primer position; an empty list passes.
	 */
	private static boolean questionPositionOK(List<Integer> questionPositions, List<Integer> ignoredPrimerDiffPositions) {
		for (Integer pos: questionPositions){
			if (!ignoredPrimerDiffPositions.contains(pos)) return false;
		}
		return true;
	}

	/**
	 * Parses a whitespace-split result row. Field 3 is pair support, as a/b for exons A and B
	 * (summed) or as one number. Field 4 gives perfect pairs up to any '.', field 5 covered/size,
	 * field 6 question positions, field 7 unique pairs, field 8 the bridge count, and optional
	 * field 10 a dropOff marker. For example, 12/9 gives support 21 with A = 12 and B = 9. Needs
	 * at least nine fields, and non-numeric parts throw NumberFormatException.
	 */
	private static MatchStatistics parseStatistices(String[] items, String[] detailedResult, int lineCount) {
		MatchStatistics matchStatistics = new MatchStatistics();
		if (items[3].indexOf("/")>0) {
			String[] nums = items[3].trim().split("/");
			int numa = new Integer (nums[0]).intValue();
			int numb = new Integer (nums[1]).intValue();
			matchStatistics.setNumPairsSupport(numa + numb);
			matchStatistics.setNumPairsSupportExonA(numa);
			matchStatistics.setNumPairsSupportExonB(numb);
		} else {
			// Single-number support fills only the total, not the exon A and B counts that
			// filterMatches and rankByTotal read.
			matchStatistics.setNumPairsSupport(new Integer ( items[3].trim()));	
		}
		
		matchStatistics.setNumPairsPerfect(new Integer ( items[4].split("\\.")[0].trim()));
		matchStatistics.setNumPosGoodCoverage(new Integer (items[5].trim().split("/")[0]));
		matchStatistics.setExonSize(new Integer (items[5].trim().split("/")[1]));

		matchStatistics.setQuestionPos(parsePositions(items[6].trim()));
		if (items[7].indexOf("/")>0) {
			String[] uniques = items[7].trim().split("/");
			matchStatistics.setNumPairsUniqueExonA(new Integer(uniques[0].trim()));
			matchStatistics.setNumPairsUniqueExonB(new Integer(uniques[1].trim()));
		} else {
			matchStatistics.setNumPairsUnique(new Integer(items[7].trim()));
			
		}
		
		matchStatistics.setBridgeCount(new Integer(items[8].trim()));
		
		// Searches every later line, not just this sample's block, for the first tab-split line
		// whose first field is this type and whose trimmed second field starts with a digit. That
		// line's untrimmed second field becomes the coverage string.
		for (int i=lineCount+1; i < detailedResult.length;i ++){
			String[] entries = detailedResult[i].split("\t");
			if (entries.length >1 && entries[0].trim().equals(items[2].trim()) && isCoverage(entries[1].trim().charAt(0))){
				matchStatistics.setCoverageString(entries[1]);
				break;
			}
		}
		
		// Searches the same way for the alignment string: the first later line for this type whose
		// second field does not start with a digit and contains '-'. If none is found, no
		// alignment is set.
		for (int i=lineCount+1; i < detailedResult.length;i ++){
			String[] entries = detailedResult[i].split("\t");
			if (entries.length >1 && entries[0].trim().equals(items[2].trim()) && !isCoverage(entries[1].trim().charAt(0)) ){
				if (entries[1].indexOf("-")>=0) {
					matchStatistics.setAlignmentString(entries[1].trim());
					break;
				}
			}
		}
		
		// dropOff=n stores n as the drop-off count, and a bare dropOff stores 100.
		if (items.length >= 11 &&
				items[10].trim().startsWith("dropOff")) {
			matchStatistics.setDropOff(true);
			if (items[10].trim().split("=").length >1)
				matchStatistics.setDropOffCount(Integer.valueOf(items[10].trim().split("=")[1]));
			else
				matchStatistics.setDropOffCount(100);
		} else {
			matchStatistics.setDropOff(false);
		}
		return matchStatistics;
	}

	/**
	 * Accepts only a space or a decimal digit.
	 */
	private static boolean isCoverage(char thisChar) {
		if (thisChar == ' ' ||thisChar == '0' ||thisChar == '1' ||thisChar == '2' ||thisChar == '3' ||thisChar == '4' ||
				thisChar == '5' ||thisChar == '6' ||thisChar == '7' ||thisChar == '8' ||thisChar == '9') 
			return true;
		return false;
	}

	/**
	 * "0" means no question positions; otherwise a comma list such as 12,40 gives [12, 40]. An
	 * empty string throws NumberFormatException.
	 */
	private static List<Integer> parsePositions(String positions) {
		List<Integer> posList = new ArrayList<Integer>();
		if (positions.equals("0")) return posList;
		String[] items = positions.split(",");
		for (String item: items){
			posList.add(new Integer(item));
		}
		return posList;
	}
	/**
	 * Each list puts its major exon first: DQA1 has exon2 then exon3, and DQB1 only exon3, so main
	 * processes three locus-exons.
	 */
	public static Map<String, List<LocusExon>> initLocusMap() {
		Map<String, List<LocusExon>> allLocus = new LinkedHashMap<String, List<LocusExon>>();
		
		allLocus.put(DQA1, new ArrayList<LocusExon>());
		allLocus.get(DQA1).add(new LocusExon(DQA1, EXON2,true,83));
		allLocus.get(DQA1).add(new LocusExon(DQA1, EXON3,false,332));

		allLocus.put(DQB1, new ArrayList<LocusExon>());
		allLocus.get(DQB1).add(new LocusExon(DQB1, EXON3,true,380));
		
		return allLocus;
	}
	/**
	 * Registers the gene names E, F, G, H, J, K and L. isOtherType and seperateOtherTypes match
	 * these against the part of a type before '*'.
	 */
	private static void addOtherCIgenes(LocusExon locusExon) {
		locusExon.addOtherTypeNames("E");
		locusExon.addOtherTypeNames("F");
		locusExon.addOtherTypeNames("G");
		locusExon.addOtherTypeNames("H");
		locusExon.addOtherTypeNames("J");
		locusExon.addOtherTypeNames("K");
		locusExon.addOtherTypeNames("L");
	}

	/**
	 * Opens the file in append mode, writes the whole builder and closes it, so earlier content is
	 * kept.
	 */
	private static void appendToFile(StringBuilder result, File targetFile) throws Exception{
		BufferedWriter writer = new BufferedWriter (new FileWriter(targetFile, true));
		writer.write(result.toString());
		writer.close();
	}

}
