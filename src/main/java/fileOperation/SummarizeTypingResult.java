package fileOperation;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class SummarizeTypingResult {

	static String DPA1 = "DPA1";
	static String DPB1 = "DPB1";
	static String DQA1 = "DQA1";
	static String DQB1 = "DQB1";

	static String HLAA = "A";
	static String HLAB = "B";
	static String HLAC = "C";
	static String SUDO = "sudo";
	static String DQBSUDO = "DQBsudo";
	static String DPBSUDO = "DPBsudo";
	static String DQASUDO = "DQAsudo";
	static String ASUDO = "HLAAsudo";
	static String BSUDO = "HLABsudo";
	static String CSUDO = "HLACsudo";
	static String DRB1345 = "DRB1345";
	static String DRB1 = "DRB1";
	static String DRB345 = "DRB345";

	static String DRB3 = "DRB3";
	static String DRB4 = "DRB4";
	static String DRB5 = "DRB5";
	static String EXON2 = "exon2";
	static String EXON3 = "exon3";
	static String EXON4 = "exon4";
	static String EXON23 = "exon23";

	static String NO_RESULT = "No Result";
	static String HAP_AMB_TXT = "-hap-amb.txt";
	static int MIN_SUPPORT_READS = 20;
	static int FIRM_SUPPORT_READS = 30;
	static String HOMOZYGOUS = "homozygous";
	static int MAJOR_DIFF_COUNT = 2;
	static String NO_PERFECT_RESULT = "No PERFECT MATCH";
	static boolean EXPAND_HAP_AMBGUITY = true;
	static boolean DRB_EXON3_IGNORE_BEGINNING = true;
	
	static String SUMMARY_FN = "summary.txt";
	static String CANADATE_FN = "candidateType.csv";
	static String DETAIL_ORDERED_FN = "detail-ordered.txt";
	static String SEPARATOR = "&&";
	static String IMAGE_URL_PREFIX = "https://images.example/";
	
	static String COVERAGE = "Coverage";
	static String ALIGNMENT = "Alignment";

	static int ABC23_BOUNDARY = 343;

	public static void main(String[] args) throws Exception {
		File detailedResultFile = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		File outputDir = new File(args[2]);
		// Positional arguments: detail file, hap type root, output dir, nature-order flag, orderBy
		// (3 = per-locus files, 2 = writeOut, anything else = by sample), image flag, web service
		// flag.
		boolean useNatureOrderWhenNotSure = new Boolean(args[3]);
		int orderBy = new Integer(args[4]);
		boolean generateImage = new Boolean(args[5]);
		boolean forWebService = new Boolean(args[6]);

		String[] detailedResult = FileManager.readTextFile(detailedResultFile)
				.split("\n");
		Map<String, List<LocusExon>> allLocus = initLocusMap();
		Map<String, Map<String, String>> summaryMap = new HashMap<String, Map<String, String>>();
		List<String> candidateTypes = new ArrayList<String>();
		Map<String, Map<String, Map<String, List<String>>>> detailMap = new HashMap<String, Map<String, Map<String, List<String>>>>();
		
		File imageDir = null;
		
		if (generateImage) {
			imageDir = new File(outputDir, "image");
			if (!imageDir.exists() || !imageDir.isDirectory()) {
				imageDir.mkdirs();
			}
		}

		for (String locus : allLocus.keySet()) {
			System.out.println("memory usage 0: " + (Runtime.getRuntime().totalMemory()/(1024.0*1024*1024)));
			System.out.println("--------------process " + locus);
			summaryMap.put(locus, new HashMap<String, String>());
			detailMap.put(locus, new HashMap<String,  Map<String, List<String>>>());
			List<LocusExon> locusExons = allLocus.get(locus);
			LocusExon majorExon = locusExons.get(0);
			LocusExon minorExon = locusExons.size() > 1 ? locusExons.get(1)
					: null;
			String representString1 = locus + "-" + majorExon.getExon();
			File hapTypeFile1 = new File(hapTypeRoot, representString1 + ".fa");
			// Derives the ambiguity file name by stripping the 3-character ".fa" suffix, so
			// "DRB1345-exon2.fa" pairs with "DRB1345-exon2-hap-amb.txt"; the hap type name must
			// keep ending in ".fa" for this to hold.
			File hapAmbFile1 = new File(hapTypeRoot, hapTypeFile1.getName()
					.substring(0, hapTypeFile1.getName().length() - 3)
					+ HAP_AMB_TXT);

			/* allMajorRefTypeString: PROBAND : hapType : comment */
			Map<String, Map<String, String>> allMajorRefTypeString = new HashMap<String, Map<String, String>>();
			Map<String, Map<String, MatchStatistics>> allMajorResult = extractForLocusExon(
					detailedResult, representString1, detailMap.get(locus), allMajorRefTypeString);

			// A locus with no major-exon matches is skipped entirely, so it gets no summary row
			// and no candidate types, though its empty entries stay in summaryMap and detailMap.
			if(allMajorResult.size() == 0){
				continue;
			}
			Map<String, LocusExonResult> locusExonResultMajor = analyzeResult(allMajorResult, hapTypeFile1,
					hapAmbFile1, majorExon, useNatureOrderWhenNotSure,
					imageDir, detailMap.get(locus), representString1, allMajorRefTypeString);
			
			setCanadidateType(locusExonResultMajor, locus, candidateTypes, majorExon, allMajorResult);
			
			Map<String, LocusExonResult> locusExonResultMinor = null;
			Map<String, LocusExonResult> locusExonResultCombined = null;

			if (minorExon != null) {
				String representString2 = locus + "-" + minorExon.getExon();
				File hapTypeFile2 = new File(hapTypeRoot, representString2
						+ ".fa");
				File hapAmbFile2 = new File(hapTypeRoot, hapTypeFile2.getName()
						.substring(0, hapTypeFile2.getName().length() - 3)
						+ HAP_AMB_TXT);

				Map<String, Map<String, String>> allMinorRefTypeString = new HashMap<String, Map<String, String>>();
				Map<String, Map<String, MatchStatistics>> allMinorResult = extractForLocusExon(
						detailedResult, representString2, detailMap.get(locus), allMinorRefTypeString);
				
				// The minor exon is analyzed and combined only when it has matches; otherwise the
				// minor and combined results stay null and setOutput must accept that.
				if(allMinorResult.size() > 0){
					locusExonResultMinor = analyzeResult(allMinorResult, hapTypeFile2,
							hapAmbFile2, minorExon, useNatureOrderWhenNotSure,
							imageDir, detailMap.get(locus), representString2, allMinorRefTypeString);
					
					setCanadidateType(locusExonResultMinor, locus, candidateTypes, minorExon, allMinorResult);

					locusExonResultCombined = combineExonResult(
							locusExonResultMajor, locusExonResultMinor,
							hapTypeFile1, hapAmbFile1, hapTypeFile2,
							hapAmbFile2);
					
					// Only the DRB1345 locus carries the other (DRB345) types, so only there are
					// they merged across exons after the main combination.
					if(majorExon.getLocus().equals(DRB1345)){
						combineExonResultForOtherTypes(
								locusExonResultCombined, locusExonResultMajor,
								locusExonResultMinor, hapTypeFile1, hapAmbFile1,
								hapTypeFile2, hapAmbFile2);
					}
				}
			}

			System.out.println("memory usage 1: " + (Runtime.getRuntime().totalMemory()/(1024.0*1024*1024)));
			setOutput(summaryMap.get(locus), locus, majorExon, minorExon,
					locusExonResultMajor, locusExonResultMinor,
					locusExonResultCombined, forWebService);
		}

		outputSummaryAndDetails(outputDir, summaryMap, detailMap, orderBy, forWebService, candidateTypes);
	}

	/**
	 * Adds one CSV row per sample and candidate type, with columns matching the header in
	 * writeCandidateTypes; every listed type must have an entry in allResult for that sample.
	 */
	private static void setCanadidateType(
			Map<String, LocusExonResult> locusExonResults, String locus,
			List<String> candidateTypes, LocusExon exon, Map<String, Map<String, MatchStatistics>> allResult) {
		for(String sample : locusExonResults.keySet()){
			LocusExonResult locusExonResult = locusExonResults.get(sample);
			for(String type : locusExonResult.getCandidateTypes()){
				StringBuilder builder = new StringBuilder();
				builder.append(sample).append(",");
				// DRB1345 rows are reported under the DRB1 locus name, while the other candidate
				// types below are reported as DRB345.
				if(locus.equals(DRB1345)){
					builder.append(DRB1).append(",");//output locus as DRB1
				}else{
					builder.append(locus).append(",");
				}
				builder.append(exon.getExon()).append(",");
				builder.append(type).append(",");
				builder.append(allResult.get(sample).get(type).getNumPairsSupport()).append(",");
				builder.append(allResult.get(sample).get(type).getNumPosGoodCoverage()).append("/")
				.append(allResult.get(sample).get(type).getExonSize()).append(",");
				// Bridge count only has meaning for the combined exon23 region; other exons leave
				// the column empty so every row keeps the same column count.
				if(exon.getExon().equals(EXON23)){
					builder.append(allResult.get(sample).get(type).getBridgeCount()).append(",");
				}else{
					builder.append("").append(",");
				}
				candidateTypes.add(builder.toString());
			}
			
			//DRB345
			if(locus.equals(DRB1345)){
				for(String type : locusExonResult.getOtherCandidateTypes()){
					StringBuilder builder = new StringBuilder();
					builder.append(sample).append(",");
					builder.append(DRB345).append(",");
					builder.append(exon.getExon()).append(",");
					builder.append(type).append(",");
					builder.append(allResult.get(sample).get(type).getNumPairsSupport()).append(",");
					builder.append(allResult.get(sample).get(type).getNumPosGoodCoverage()).append("/")
					.append(allResult.get(sample).get(type).getExonSize()).append(",");
					builder.append("").append(",");// no bridge count
					
					candidateTypes.add(builder.toString());
				}
			}
		}
	}

	private static void setDataUsed(List<String> info, LocusExonResult locusExonResult) {
		for (String line : info) {
			if (line.indexOf("usedTotaldata") >= 0) {
				locusExonResult.setDataUsed(line.trim());
			}
		}
	}

	/**
	 * For DRB1345, narrows each major-exon other type to the haplotypes that the minor exon also
	 * supports, and logs the ambiguous and unknown ones.
	 */
	private static void combineExonResultForOtherTypes(
			Map<String, LocusExonResult> locusExonResultCombined,
			Map<String, LocusExonResult> locusExonResultMajor,
			Map<String, LocusExonResult> locusExonResultMinor,
			File hapTypeFile1, File hapAmbFile1, File hapTypeFile2, File hapAmbFile2) {

		List<String> allMajorHapTypes = getAllTypes(hapTypeFile1);
		List<String> allMinorHapTypes = getAllTypes(hapTypeFile2);

		// Types present in the major hap type file but missing from the minor one; these cannot be
		// confirmed by the minor exon and are logged as unknowns.
		List<String> minorMissingTypes = getMissTypes(allMajorHapTypes,
				allMinorHapTypes);

		Map<String, List<String>> majorAmbTypes = getAmbTypes(hapAmbFile1);
		Map<String, List<String>> minorAmbTypes = getAmbTypes(hapAmbFile2);

		for (String sample : locusExonResultMajor.keySet()) {
			LocusExonResult sampleCombineExonResult = locusExonResultCombined
					.get(sample);

			LocusExonResult major = locusExonResultMajor.get(sample);
			LocusExonResult minor = locusExonResultMinor.get(sample);

			// Samples with no other types at the major exon keep the combined result unchanged.
			if (major.getOtherTypes() == null
					|| major.getOtherTypes().length() == 0) {
				continue;
			}

			String[] majorTypes = major.getOtherTypes().split(",");
			String majorType1 = majorTypes[0];
			// A single listed type is treated as homozygous by repeating it as the second type.
			String majorType2 = majorTypes.length == 1 ? majorTypes[0]
					: majorTypes[1];
			String minorType1 = null;
			String minorType2 = null;

			if (minor.getOtherTypes() != null
					&& minor.getOtherTypes().length() > 0) {
				String[] minorTypes = minor.getOtherTypes().split(",");
				minorType1 = minorTypes[0];
				minorType2 = minorTypes.length == 1 ? minorTypes[0]
						: minorTypes[1];
			}

			List<String> majorHapTypeGroup1 = getExpandedHapType(majorType1,
					majorAmbTypes);
			List<String> majorHapTypeGroup2 = getExpandedHapType(majorType2,
					majorAmbTypes);

			// Without minor other types neither major type can be narrowed, so the expanded major
			// groups are written as they are.
			if (minorType1 == null || minorType2 == null) {// both type1 and
															// type2 can't be
															// expanded using
															// minor information
				sampleCombineExonResult.setOtherTypes(format(
						majorHapTypeGroup1, majorType1) + SEPARATOR
						+ format(majorHapTypeGroup2, majorType2));
			} else {
				List<String> minorHapTypeGroup1 = getExpandedHapType(minorType1,
						minorAmbTypes);
				List<String> minorHapTypeGroup2 = getExpandedHapType(minorType2,
						minorAmbTypes);
				
				boolean common11 = checkCommon(majorHapTypeGroup1, minorHapTypeGroup1);
				boolean common12 = checkCommon(majorHapTypeGroup1, minorHapTypeGroup2);
				boolean common21 = checkCommon(majorHapTypeGroup2, minorHapTypeGroup1);
				boolean common22 = checkCommon(majorHapTypeGroup2, minorHapTypeGroup2);
				
				List<String> fileteredName1 = null;
				List<String> fileteredName2 = null;  
				
				boolean isMajorHomo = majorType1.equals(majorType2);
				// When each major group overlaps just one distinct minor group, that pairing is
				// used to filter each type on its own.
				if((common11 && !common12) // type 1-> type3
						||(common22 && ! common21)){ //type2 -> type4
					fileteredName1 = filterWithMinorType(majorHapTypeGroup1, minorHapTypeGroup1, minorHapTypeGroup1,
							minorMissingTypes, sampleCombineExonResult);
					fileteredName2 = filterWithMinorType(majorHapTypeGroup2, minorHapTypeGroup2, minorHapTypeGroup2, 
							minorMissingTypes, sampleCombineExonResult);
				}else if((common12 && !common11) //type 1-> type4
						||(common21 && !common22)){ //type2 -> type3
					fileteredName1 = filterWithMinorType(majorHapTypeGroup1, minorHapTypeGroup2, minorHapTypeGroup2, 
							minorMissingTypes, sampleCombineExonResult);
					fileteredName2 = filterWithMinorType(majorHapTypeGroup2, minorHapTypeGroup1, minorHapTypeGroup1, 
							minorMissingTypes, sampleCombineExonResult);
				}else if(isMajorHomo){
					fileteredName1 = filterWithMinorType(majorHapTypeGroup1, minorHapTypeGroup1, minorHapTypeGroup1,
							minorMissingTypes, sampleCombineExonResult);
					fileteredName2 = filterWithMinorType(majorHapTypeGroup2, minorHapTypeGroup2, minorHapTypeGroup2, 
							minorMissingTypes, sampleCombineExonResult);
				}else{ //heto type1 , type2
					fileteredName1 = filterWithMinorType(majorHapTypeGroup1, minorHapTypeGroup1, minorHapTypeGroup2,
							minorMissingTypes, sampleCombineExonResult);
					fileteredName2 = filterWithMinorType(majorHapTypeGroup2, minorHapTypeGroup1, minorHapTypeGroup2, 
							minorMissingTypes, sampleCombineExonResult);
					if(!minorType1.equals(minorType2)){
						logForAmbiguities(fileteredName1, minorHapTypeGroup1, minorHapTypeGroup2, sampleCombineExonResult, true);
						logForAmbiguities(fileteredName2, minorHapTypeGroup1, minorHapTypeGroup2, sampleCombineExonResult, true);
					}
				}

				// String.valueOf keeps a null format result comparable. When both filtered names
				// format the same, unknowns are logged once so the log has no duplicates.
				if (String.valueOf(format(fileteredName1, majorType1)).equals(
						String.valueOf(format(fileteredName2, majorType2)))) {
					logForUnknowns(fileteredName1, minorMissingTypes, 
							sampleCombineExonResult, true);
				}else{
					logForUnknowns(fileteredName1, minorMissingTypes, 
							sampleCombineExonResult, true);
					logForUnknowns(fileteredName2, minorMissingTypes, 
							sampleCombineExonResult, true);
				}

				sampleCombineExonResult.setOtherTypes(format(fileteredName1,
						majorType1)
						+ SEPARATOR
						+ format(fileteredName2, majorType2));
			}
			locusExonResultCombined.put(sample, sampleCombineExonResult);
		}
	}

	/**
	 * Picks the output layout from orderBy; the candidate type CSV is written only for the web
	 * service.
	 */
	private static void outputSummaryAndDetails(File outputDir, Map<String, Map<String, String>> summaryMap, 
			Map<String, Map<String, Map<String, List<String>>>> detailMap, 
			int orderBy, boolean forWebService, List<String> candidateTypes){
		if (orderBy == 3) {
			writeSeparateOutput(outputDir, summaryMap, detailMap, forWebService);
		} else if (orderBy == 2) {
			writeOut(outputDir, summaryMap, detailMap, forWebService);
		} else {
			OutputBySampleOrder(outputDir, summaryMap, detailMap, forWebService);
		}
		
		if(forWebService){
			writeCandidateTypes(outputDir, candidateTypes);
		}
	}

	private static void writeCandidateTypes(File outputDir,
			List<String> candidateTypes) {
		File candidateFile = new File(outputDir, CANADATE_FN);
		StringBuilder builder = new StringBuilder();
		builder.append("Sample,").append("Locus,").append("Exon,")
		.append("Type,").append("ReadPairs,")
		.append("Coverage,").append("BridgeCount\n");
		for(String type : candidateTypes){
			builder.append(type).append("\n");
		}
		// The header is rebuilt on each call, so appending rows without it depends on how
		// writeTextFile treats its last argument.
		FileManager.writeTextFile(candidateFile, builder.toString(), true);
	}

	private static void writeSeparateOutput(File outputDir, 
			Map<String, Map<String, String>> summaryMap, 
			Map<String, Map<String, Map<String, List<String>>>> detailMap, 
			boolean forWebService) {
		
		// Writes one summary file and one ordered detail file per locus, named
		// "<locus>-summary.txt" and "<locus>-detail-ordered.txt".
		for(String locus : summaryMap.keySet()){
			File summaryFile = new File(outputDir, locus + "-" + SUMMARY_FN);
			File detailFile = new File(outputDir, locus + "-" + DETAIL_ORDERED_FN);
			
			StringBuilder summary = new StringBuilder();
			if (forWebService) {
				summary.append("Sample\t").append("Locus\t").append("Exon 2\t")				
						.append("Exon 2 A\t").append("Exon 2 B\t")
						.append("Coverage 2\t").append("Alignment 2\t")
						.append("Other Types 2\t").append("Validated 2\t")
						.append("Info 2\t");
				summary.append("Exon 3\t").append("Exon 3 A\t")					
						.append("Exon 3 B\t").append("Coverage 3\t")
						.append("Alignment 3\t").append("Other Types 3\t")
						.append("Validated 3\t").append("Info 3\t");
				summary.append("Combined\t").append("Combined A\t")
						.append("Combined B\t").append("Validated Combined\t")
						.append("Type Details\n");
			} else {
				summary.append("Sample\t").append("locus\t").append("Exon #\t")
						.append("Type1\t").append("Type2\t")
						.append("OtherTypes\t").append("isFirm\t")
						.append("log\n");
			}
			
			StringBuilder detail = new StringBuilder();
			detail.append("Sample\t").append("locus\t").append("Hap Type\t")
					.append("#Pairs Support Match\t")
					.append("#Pairs Perfect Match\t")
					.append("#Positions w >=10x Coverage\t")
					.append("Positions w >50% mismatch\t")
					.append("#Pairs Completely Cover Exon\t")
					.append("#Bridge Reads\t").append("index\n");
			
			Map<String,String> nextLevelSummaryMap = summaryMap.get(locus);
			Object[] namesLevel2 = nextLevelSummaryMap.keySet().toArray();
			// Samples and detail entries are sorted by name so the output order does not depend on
			// HashMap iteration.
			Arrays.sort(namesLevel2);
			
			for(Object name2 : namesLevel2){
				summary.append(nextLevelSummaryMap.get(name2)).append("\n");
				
				// Every sample in the summary map must also have an entry in the locus detail map,
				// or this lookup is null and the loop throws.
				Map<String,List<String>> locusExonMap = detailMap.get(locus).get(name2);
				Object[] namesLevel3 = locusExonMap.keySet().toArray();
				Arrays.sort(namesLevel3);
				
				for(Object name3 : namesLevel3){
					List<String> data = locusExonMap.get(name3);
					for(String line : data){
						detail.append(line).append("\n");
					}
					// A blank line separates the blocks of each detail entry.
					detail.append("\n");
				}
			}
			
			FileManager.writeTextFile(summaryFile, summary.toString(), true);
			FileManager.writeTextFile(detailFile, detail.toString(), true);
		}
	}

	
}
