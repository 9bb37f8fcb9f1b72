package fileOperation;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

/**
 * Summarizes per-sample typing results for each locus, combining major and minor exon calls, then
 * writes summary, detail and optional candidate-type files under the output directory.
 */
public class SummarizeTypingResult2 {
	static String DPA1="DPA1"; 
	static String DPB1="DPB1";
	static String DQA1="DQA1"; 
	static String DQB1="DQB1";
	static String HLAA="A"; 
	static String HLAB="B"; 
	static String HLAC="C"; 
	static String SUDO="sudo"; 
	
	static String DQBSUDO="DQBsudo"; 
	static String DPBSUDO="DPBsudo"; 
	static String DQASUDO="DQAsudo"; 
	
	static String ASUDO="HLAAsudo"; 
	static String BSUDO="HLABsudo"; 
	static String CSUDO="HLACsudo"; 
	
	static String DRB1345="DRB1345"; 
	static String DRB1="DRB1"; 
	static String DRB345="DRB345";
	static String DRB3="DRB3";
	static String DRB4="DRB4";
	static String DRB5="DRB5";
	static String EXON2 = "exon2"; 
	static String EXON3 = "exon3"; 
	static String EXON4 = "exon4"; 
	static String EXON23="exon23"; 
	static String NO_RESULT = "No Result"; 
	static String HAP_AMB_TXT="-hap-amb.txt";
	
	static int MIN_SUPPORT_READS=20; 
	static int FIRM_SUPPORT_READS=30;
	static int FIRM_HOMO_READS = 50; 
	static String HOMOZYGOUS="homozygous";
	
	static int MAJOR_DIFF_COUNT=2; 
	
	static String NO_PERFECT_RESULT="No PERFECT MATCH"; 
	static boolean EXPAND_HAP_AMBGUITY = true; 
	
	static boolean DRB_EXON3_IGNORE_BEGINNING = true;  
	//true for regular typing of DRB exon 3
	//false for full-precision typing. if true, output grouped info
	static String SUMMARY_FN = "summary.txt"; 
	static String CANADATE_FN = "candidateType.csv";
	static String DETAIL_ORDERED_FN="detail-ordered.txt";
	static String SEPARATOR="&&"; 
	
	static String IMAGE_URL_PREFIX = "https://images.example/u/"; 
	
	static String COVERAGE = "Coverage"; 
	static String ALIGNMENT = "Alignment"; 
	
	static int ABC23_BOUNDARY = 343; 
	static int STROKE_SIZE=4; 
	/**
	 * Summarize and output the results 
	 */
	public static void main(String[] args) throws Exception {
		File detailedResultFile = new File(args[0]); //typing results
		File hapTypeRoot = new File(args[1]); //haplotype information 
		File outputDir = new File(args[2]); 	
		// new Boolean(String) is true only for a case-insensitive "true"; any other text gives
		// false rather than an error.
		boolean useNatureOrderWhenNotSure = new Boolean(args[3]); 
		// A non-numeric value throws NumberFormatException before any output is written.
		int orderBy = new Integer(args[4]); 
				//2 normal outut order
				//3 separate output
				//other: output by sample order
		
		boolean generateImage = new Boolean(args[5]); 
		boolean forWebService = new Boolean(args[6]); 
		
		String[] detailedResult = FileManager.
				readTextFile(detailedResultFile).split("\n");
		Map<String, List<LocusExon>> allLocus = initLocusMap(); 
		
		//locus -> sample -> summary line
		Map<String, Map<String, String>> summaryMap = 
				new HashMap<String, Map<String, String>>(); 
		List<String> candidateTypes = new ArrayList<String>(); 
		
		//locus -> sample -> key -> detail lines
		Map<String, Map<String, Map<String, List<String>>>> detailMap = 
			new HashMap<String, Map<String, Map<String, List<String>>>>(); 
		File imageDir = null; 
		if(generateImage) {
			 imageDir = new File(outputDir, "image");
			if(!imageDir.exists() || !imageDir.isDirectory())
				imageDir.mkdirs(); 
		}
		
		for(String locus: allLocus.keySet()) {
			System.out.println("memory usage 0: "
					+(double)Runtime.getRuntime().totalMemory()/(double)(1024*1024*1024));
			System.out.println("--------------process "+locus); //DQB1
			summaryMap.put(locus, new HashMap<String, String>());
			detailMap.put(locus, new HashMap<String, Map<String, List<String>>>());
			//get exon data
			List<LocusExon> locusExons = allLocus.get(locus); 
			// The first LocusExon of a locus is treated as the major exon and must exist; a second
			// one, if present, is the minor exon and any further entries are ignored.
			LocusExon majorExon = locusExons.get(0); 
			LocusExon minorExon = locusExons.size()>1 ? locusExons.get(1)
					: null; 
			//process major exon
			String representString1 = locus + "-"+majorExon.getExon(); //DQB1-exon3
			File hapTypeFile1 = new File(hapTypeRoot, representString1+".fa");
			// Strips the three-character ".fa" suffix before appending HAP_AMB_TXT, so
			// "DQB1-exon3.fa" pairs with "DQB1-exon3-hap-amb.txt".
			File hapAmbFile1 = new File(hapTypeRoot, 
					hapTypeFile1.getName().substring(0, hapTypeFile1.getName().length()
							-3) +HAP_AMB_TXT);
			Map<String, Map<String, String>> allMajorRefTypeString = new HashMap<String, Map<String, String>>(); 
			Map<String, Map<String, MatchStatistics>> allMajorResult = 
					extractForLocusExon(detailedResult, 
					representString1, detailMap.get(locus), allMajorRefTypeString);
			// A locus with no major-exon results is skipped entirely, so it gets no summary line,
			// although its empty summary and detail maps were already added.
			if(allMajorResult.size()==0) continue; 
			Map<String, LocusExonResult>  locusExonResultMajor = analyzeResult(allMajorResult, 
					hapTypeFile1, hapAmbFile1, majorExon, useNatureOrderWhenNotSure, 
					imageDir,detailMap.get(locus), representString1,
					allMajorRefTypeString);	
			setCanadidateType(locusExonResultMajor, locus, candidateTypes, majorExon, allMajorResult);
			//process minor exon
			//get second exon
			Map<String, LocusExonResult> locusExonResultMinor=null; 
			Map<String, LocusExonResult>  locusExonResultCombined = null;
			if(minorExon != null) { 
				String representString2 = locus + "-"+minorExon.getExon(); //DQB1-exon2
				File hapTypeFile2 = new File(hapTypeRoot, representString2+".fa");
				File hapAmbFile2 = new File(hapTypeRoot, 
						hapTypeFile2.getName().substring(0, hapTypeFile2.getName().length()
								-3) +HAP_AMB_TXT);
				Map<String, Map<String, String>> allMinorRefTypeString = new HashMap<String, Map<String, String>>();
				Map<String, Map<String, MatchStatistics>> allMinorResult  = extractForLocusExon(detailedResult, 
						representString2, detailMap.get(locus), allMinorRefTypeString);
				// Minor and combined results stay null when the minor exon yields nothing;
				// setOutput must accept those nulls.
				if(allMinorResult.size()>0) { //minor sudo ref contains something
					 locusExonResultMinor = analyzeResult(allMinorResult, 
							hapTypeFile2, hapAmbFile2, minorExon, useNatureOrderWhenNotSure, imageDir,
							detailMap.get(locus), representString2, allMinorRefTypeString);
					setCanadidateType(locusExonResultMinor, locus, candidateTypes, minorExon, allMinorResult); 
					 locusExonResultCombined = combineExonResult
							(locusExonResultMajor,locusExonResultMinor, hapTypeFile1,
									hapAmbFile1, hapTypeFile2, hapAmbFile2);
				
					// Only the DRB1345 locus carries other types (DRB3/4/5) that need their own
					// major/minor combination on top of the regular one.
					if(majorExon.getLocus().equals(DRB1345)) {
						combineExonResultForOtherTypes(locusExonResultCombined,
								locusExonResultMajor,locusExonResultMinor, hapTypeFile1,
								hapAmbFile1, hapTypeFile2, hapAmbFile2);
					}
				} //end-if minor sudo-ref contains something
				
			}//end-if minor exon is null
			System.out.println("memory usage 1: "
					+(double)Runtime.getRuntime().totalMemory()/(double)(1024*1024*1024));		
			setOutput(summaryMap.get(locus), locus,majorExon,minorExon,
					locusExonResultMajor, locusExonResultMinor, locusExonResultCombined,
					forWebService);
			
		}
		
		outputSummaryAndDetails(outputDir, summaryMap, detailMap, orderBy, forWebService, candidateTypes);
	}

	/**
	 * Appends one CSV row per candidate type, matching the header written by writeCandidateTypes:
	 * sample, locus, exon, type, read pairs, coverage as good/total positions, bridge count.
	 */
	private static void setCanadidateType(
			Map<String, LocusExonResult> locusExonResults, String locus, 
			List<String> candidateTypes, LocusExon exon, Map<String, Map<String, MatchStatistics>> allResult) {
		for(String sample: locusExonResults.keySet()) {
			LocusExonResult locusExonResult = locusExonResults.get(sample);
			for(String type: locusExonResult.getCandidateTypes()) {
				StringBuilder builder = new StringBuilder(); 
				builder.append(sample).append(","); 
				// Rows for the combined DRB1345 locus are reported under DRB1; its other types are
				// reported under DRB345 below.
				if(locus.equals(DRB1345))
					builder.append(DRB1).append(",");
				else
					builder.append(locus).append(",");
				builder.append(exon.getExon()).append(",");
				builder.append(type).append(","); 
				// Every candidate type must have an entry in allResult for the sample, otherwise
				// this throws NullPointerException.
				builder.append(allResult.get(sample).get(type).
						getNumPairsSupport()).append(","); 
				builder.append(allResult.get(sample).get(type).
						getNumPosGoodCoverage()).append("/").append(
								allResult.get(sample).get(type).
						getExonSize()).append(","); 
				// Bridge counts are only meaningful for the joined exon23 reference; other exons
				// leave the column empty so the row still has the same number of fields.
				if(exon.getExon().equals(EXON23))
					builder.append(allResult.get(sample).get(type).
							getBridgeCount()).append(","); 
				else
					builder.append("").append(","); 
				candidateTypes.add(builder.toString()); 
					
			} //end-for each type 
			
			if(locus.equals(DRB1345)) {
				
				for(String type: locusExonResult.getOtherCandidateTypes()) {
					StringBuilder builder = new StringBuilder(); 
					builder.append(sample).append(","); 
					builder.append(DRB345).append(",");
					builder.append(exon.getExon()).append(",");
					builder.append(type).append(","); 
					builder.append(allResult.get(sample).get(type).
							getNumPairsSupport()).append(","); 
					builder.append(allResult.get(sample).get(type).
							getNumPosGoodCoverage()).append("/").append(
									allResult.get(sample).get(type).
							getExonSize()).append(","); 
					builder.append("").append(","); 
					candidateTypes.add(builder.toString()); 
				} 
			} //end-if DRB1345
		} 
	}
	
	/**
	 * Keeps the last line containing "usedTotaldata"; earlier matches are overwritten.
	 */
	private static void setDataUsed(List<String> info, LocusExonResult locusExonResult) {
		for(String line: info) {
			if(line.indexOf("usedTotaldata")>=0)
				locusExonResult.setDataUsed(line.trim()); 
		}
	
	}

	static String DRB4_SPECIAL_COMMON_NAME = "DRB4*01:01:01:01/02:01N/03:01N"; 
	static String DRB4_SPECIAL = "DRB4*03:01N"; 
	/**
	 * Refines the combined other types of each sample by intersecting major-exon hap groups with
	 * minor-exon hap groups, pairing the minor calls to the major calls by which groups overlap.
	 */
	private static void combineExonResultForOtherTypes(
			Map<String, LocusExonResult> locusExonResultCombined,
			Map<String, LocusExonResult> locusExonResultMajor,
			Map<String, LocusExonResult> locusExonResultMinor, 
			File hapTypeFile1,
			File hapAmbFile1, File hapTypeFile2, File hapAmbFile2) {
		List<String> allMajorHapTypes = getAllTypes(hapTypeFile1);
		List<String> allMinorHapTypes = getAllTypes(hapTypeFile2);
		// Types present in the major haplotype file but absent from the minor one cannot be
		// confirmed by the minor exon and are passed on so filtering can keep them.
		List<String> minorMissingTypes = getMissTypes(allMajorHapTypes, allMinorHapTypes); 
		
		Map<String, List<String>> majorAmbTypes = getAmbTypes(hapAmbFile1); 
		Map<String, List<String>> minorAmbTypes = getAmbTypes(hapAmbFile2); 
		
		for(String sample: locusExonResultMajor.keySet()) {
			// Assumes combineExonResult already produced an entry for every sample in the major
			// results, and that the minor results contain the same samples.
			LocusExonResult sampleCombineExonResult = locusExonResultCombined.get(sample);
			LocusExonResult major = locusExonResultMajor.get(sample);
			LocusExonResult minor = locusExonResultMinor.get(sample);
			
			if(!(major.getOtherTypes()==null||major.getOtherTypes().length()==0)) {
				String[] majorTypes = major.getOtherTypes().split(","); 
				String majorType1 = majorTypes[0]; 
				// A single reported type means homozygous, so it fills both alleles.
				String majorType2 = majorTypes.length==1 ? majorTypes[0]: majorTypes[1]; 
				
				String minorType1=null, minorType2=null; 
				if(!(minor.getOtherTypes()==null||minor.getOtherTypes().length()==0)) {
					String[] minorTypes = minor.getOtherTypes().split(","); 
					minorType1 = minorTypes[0];
					minorType2 = minorTypes.length==1 ? minorTypes[0]: minorTypes[1]; 
				}
				
				List<String> majorHapTypeGroup1 = getExpandedHapType(majorType1,majorAmbTypes);
				List<String> majorHapTypeGroup2 = getExpandedHapType(majorType2,majorAmbTypes);
				// Without minor calls the expanded major groups are written unfiltered.
				if(minorType1==null||minorType2==null) {
					sampleCombineExonResult.setOtherTypes(format(majorHapTypeGroup1, majorType1)
							+SEPARATOR+format(majorHapTypeGroup2, majorType2));
								
				}
				else {
					List<String> minorHapTypeGroup1 = getExpandedHapType(minorType1,minorAmbTypes);
					List<String> minorHapTypeGroup2 = getExpandedHapType(minorType2,minorAmbTypes);
					boolean common11 = checkCommon(majorHapTypeGroup1, minorHapTypeGroup1); 
					boolean common12 = checkCommon(majorHapTypeGroup1, minorHapTypeGroup2); 
					boolean common21 = checkCommon(majorHapTypeGroup2, minorHapTypeGroup1);
					boolean common22 = checkCommon(majorHapTypeGroup2, minorHapTypeGroup2);
					List<String> fileteredName1=null, fileteredName2=null;
					boolean isMajorHomo = majorType1.equals(majorType2); 
					
					// If exactly one pairing overlaps, minor 1 goes with major 1 and minor 2 with
					// major 2; the next branch handles the crossed pairing.
					if(common11&&!common12||common22&&!common21) {
						fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
								minorHapTypeGroup1, minorHapTypeGroup1, minorMissingTypes,sampleCombineExonResult);
						fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
								minorHapTypeGroup2,minorHapTypeGroup2, minorMissingTypes,sampleCombineExonResult);	
					} else if(common12&&!common11||common21&&!common22) {
						fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
								minorHapTypeGroup2, minorHapTypeGroup2,minorMissingTypes, sampleCombineExonResult);
						fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
								minorHapTypeGroup1, minorHapTypeGroup1, minorMissingTypes, sampleCombineExonResult);
						
					}
					else if(isMajorHomo) {
						fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
								minorHapTypeGroup1,minorHapTypeGroup1, minorMissingTypes, sampleCombineExonResult);
						fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
								minorHapTypeGroup2, minorHapTypeGroup2,minorMissingTypes, sampleCombineExonResult);
					}
						
					else {
						fileteredName1 = filterWithMinorType(majorHapTypeGroup1, 
								minorHapTypeGroup1, minorHapTypeGroup2,minorMissingTypes, sampleCombineExonResult);
						fileteredName2 = filterWithMinorType(majorHapTypeGroup2, 
								minorHapTypeGroup1, minorHapTypeGroup2,minorMissingTypes, sampleCombineExonResult);
						if(!minorType1.equals(minorType2)) { //heter
							logForAmbiguities(fileteredName1, 
								minorHapTypeGroup1, minorHapTypeGroup2, sampleCombineExonResult, true);
							logForAmbiguities(fileteredName2, 
									minorHapTypeGroup1, minorHapTypeGroup2, sampleCombineExonResult,true);
						}
					}
					
					//handle the special DRB4 since there is no DRB4-exon2
					if((minorType1.equals(DRB4_SPECIAL_COMMON_NAME)
							||minorType2.equals(DRB4_SPECIAL_COMMON_NAME))) {
						if(!fileteredName1.contains("DRB4*01:01:01:01")
								&&!fileteredName1.contains("DRB4*02:01N")
								&&!fileteredName2.contains("DRB4*01:01:01:01")
								&&!fileteredName2.contains("DRB4*02:01N")) { //do nothing with 01:01 and 02:01N
							// Only the first empty slot is filled, so at most one allele becomes
							// DRB4*03:01N.
							if(fileteredName1.size()==0) {
								fileteredName1.add(DRB4_SPECIAL); 
								addToOtherLog(sampleCombineExonResult,
										DRB4_SPECIAL+"(no exon2)");
							}
							else if(fileteredName2.size()==0) {
								fileteredName2.add(DRB4_SPECIAL); 
								addToOtherLog(sampleCombineExonResult,
										DRB4_SPECIAL+"(no exon2)");
							}
						}//no DRB4*01:01 nor DRB4*02:01
					} 	//end-if special DRB4
					
					// Identical formatted alleles are logged once, so a homozygous result does not
					// log the same unknowns twice.
					if(String.valueOf(format(fileteredName1, majorType1)).equals(String.valueOf(format(fileteredName2, majorType2))))	{
							logForUnknowns(fileteredName1, minorMissingTypes, 
									sampleCombineExonResult, true); 
							
					}
					else {
						logForUnknowns(fileteredName1, minorMissingTypes, 
								sampleCombineExonResult, true); 
						logForUnknowns(fileteredName2, minorMissingTypes,
								sampleCombineExonResult, true);
					}
					// Alleles are joined with SEPARATOR "&&"; readers of other types split on it.
					sampleCombineExonResult.setOtherTypes(format(fileteredName1, majorType1)
							+SEPARATOR+format(fileteredName2, majorType2));
				} //end-else (minor type exists)
				
				locusExonResultCombined.put(sample, sampleCombineExonResult);
			}
			else { 
				
				// With no major other types, only the DRB4 special case is reported from the minor
				// call, and it is written as homozygous.
				String minorType1=null, minorType2=null; 
				String specialType1=null, specialType2=null; 
				if(!(minor.getOtherTypes()==null||minor.getOtherTypes().length()==0)) {
					String[] minorTypes = minor.getOtherTypes().split(","); 
					minorType1 = minorTypes[0];
					minorType2 = minorTypes.length==1 ? minorTypes[0]: minorTypes[1]; 
				}
				// If neither minor call is the special common name, the combined other types are
				// left unchanged.
				if(minorType1 !=null &&minorType2!=null) {
					if(minorType1.equals(DRB4_SPECIAL_COMMON_NAME)) {
						specialType1 = DRB4_SPECIAL; 
						sampleCombineExonResult.setOtherTypes(specialType1+SEPARATOR+specialType1);
						addToOtherLog(sampleCombineExonResult,specialType1+"(no exon2)"); 
						
					}//end-if
					else if(minorType2.equals(DRB4_SPECIAL_COMMON_NAME)) {
						specialType2= DRB4_SPECIAL; 
						sampleCombineExonResult.setOtherTypes(specialType2+SEPARATOR+specialType2);
						addToOtherLog(sampleCombineExonResult,specialType2+"(no exon2)"); 
					}
				}
				
			}
		} //end-for each sample
		
	}
	/**
	 * orderBy 3 writes one file pair per locus, 2 writes everything grouped by locus, and any
	 * other value regroups by sample before writing.
	 */
	private static void outputSummaryAndDetails(
			File outputDir,
			Map<String, Map<String, String>> summaryMap,
			Map<String, Map<String, Map<String, List<String>>>> detailMap,
			int orderBy, boolean forWebService, List<String> candidateTypes) {
		
		//write out 
		if(orderBy==3) {
			writeSeparateOutput(outputDir, summaryMap, detailMap,forWebService); 
		}
		else if(orderBy==2)
			writeOut(outputDir, summaryMap, detailMap, forWebService); 
		else 
			OutputBySampleOrder(outputDir, summaryMap, detailMap,forWebService); 
		// The candidate-type CSV is only written for the web service.
		if(forWebService) {
			writeCandidateTypes(outputDir, candidateTypes); 
		}
	}
	private static void writeCandidateTypes(File outputDir,
			List<String> candidateTypes) {
		
		File candidateFile = new File(outputDir, CANADATE_FN); 
		StringBuilder builder = new StringBuilder(); 
		builder.append("Sample,").append("Locus,").append("Exon,").
			append("Type,").append("ReadPairs,").append("Coverage,")
			.append("BridgeCount\n"); 
		for(String type: candidateTypes) {
			builder.append(type).append("\n");
		}
		
		// The header line is always written, even when there are no candidate types.
		FileManager.writeTextFile(candidateFile, builder.toString(), true); 
	}

	/**
	 * Output one summary file and one detail file per locus,
	 * with samples in sorted order.
	 * @param outputDir
	 * @param summaryMap
	 * @param detailMap
	 * @param forWebService
	 */
	private static void writeSeparateOutput(File outputDir,
			Map<String, Map<String, String>> summaryMap,
			Map<String, Map<String, Map<String, List<String>>>> detailMap,
			boolean forWebService) {
		
		// Locus order follows HashMap iteration; only the order within each file is sorted.
		for(String locus: summaryMap.keySet()) {
			
			File summaryFile = new File(outputDir, locus+"-"+SUMMARY_FN); 
			File detailFile = new File(outputDir, locus+"-"+DETAIL_ORDERED_FN);
			StringBuilder summary = new StringBuilder(); 
			// The web-service header lays out exon 2, exon 3 and combined column groups; the
			// summary lines from setOutput must follow the same column order.
			if(forWebService) {
				summary.
				append("Sample").append("\t").
				append("Locus").append("\t");
				summary.append("Exon 2").append("\t");
				summary.append("Exon 2 A").append("\t"); 
				summary.append("Exon 2 B").append("\t"); 
				summary.append("Coverage 2").append("\t"); 
				summary.append("Alignment 2").append("\t");
				summary.append("Other Types 2").append("\t"); 
				summary.append("Validated 2").append("\t"); 
				summary.append("Info 2").append("\t"); 
				
				summary.append("Exon 3").append("\t"); 
				summary.append("Exon 3 A").append("\t");
				summary.append("Exon 3 B").append("\t");
				summary.append("Coverage 3").append("\t"); 
				summary.append("Alignment 3").append("\t");
				summary.append("Other Types 3").append("\t");
				summary.append("Validated 3").append("\t"); 
				summary.append("Info 3").append("\t");
				
				summary.append("Combined").append("\t"); 
				summary.append("Combined A").append("\t"); 
				summary.append("Combined B").append("\t"); 
				summary.append("Validated Combined").append("\t"); 
				summary.append("Type Details").append("\n"); 
	
			} else {
				summary.
				append("Sample").append("\t").	
				append("locus").append("\t").	
				append("Exon #").append("\t").	
				append("Type1").append("\t").	
				append("Type2").append("\t").		
				append("OtherTypes").append("\t").		
				append("isFirm").append("\t").		
				append("log").append("\n");	
			}
			
			StringBuilder detail = new StringBuilder(); 
			detail.append("Sample").
			append("\t").append("locus").
			append("\t").append("Hap Type").
			append("\t").append("#Pairs Support Match"). //all matched pair in hap
			append("\t").append("#Pairs Perfect Match").
			append("\t").append("#Positions w >=10x Coverage").
			append("\t").append("Positions w >50% mismatch").
			append("\t").append("#Pairs Completely Cover Exon").
			append("\t").append("#Bridge Reads").
			append("\t").append("index").
			append("\n");		
			
			Map<String, String> nextLevelSummaryMap = summaryMap.get(locus); 
			Object[] namesLevel2 = nextLevelSummaryMap.keySet().toArray(); 
			// Samples are sorted by natural String order, so "S10" comes before "S2".
			Arrays.sort(namesLevel2);
			for(Object name2: namesLevel2) {
				
				summary.append(nextLevelSummaryMap.get(name2)).append("\n");
				
				Map<String, List<String>> locusExonMap = 
						detailMap.get(locus).get(name2);
				Object[] namesLevel3 = locusExonMap.keySet().toArray(); 
				Arrays.sort(namesLevel3);
				
				for(Object name3: namesLevel3) {
					List<String> data = locusExonMap.get(name3);
					for(String line: data) {
						detail.append(line).append("\n");
					}
					// A blank line separates each detail group.
					detail.append("\n"); 
				}

			}
			
			FileManager.writeTextFile(summaryFile, summary.toString(), true); 
			FileManager.writeTextFile(detailFile, detail.toString(), true);
						

		}//end-for each locus
		
		
	}

	/**
	 * Turns locus -> sample maps into sample -> locus maps so writeOut groups output by sample.
	 */
	private static void OutputBySampleOrder(
			File outputDir,
			Map<String, Map<String, String>> summaryMap,
			Map<String, Map<String, Map<String, List<String>>>> detailMap,
			boolean forWebService) {
		//regroup the maps by sample
		Map<String, Map<String, String>> newSummaryMap = new HashMap<String, Map<String,String>>(); 
		Map<String, Map<String, Map<String, List<String>>>> newDetailMap = 
			new HashMap<String, Map<String, Map<String,List<String>>>>(); 
		
		for(String locus: summaryMap.keySet()) {
			Map<String, String> resultMap = summaryMap.get(locus); 
			for(String sample: resultMap.keySet()) {
				if(!newSummaryMap.containsKey(sample)) {
					newSummaryMap.put(sample, new HashMap<String, String>());
					newDetailMap.put(sample, new HashMap<String, Map<String, List<String>>>());
				}
				newSummaryMap.get(sample).put(locus, resultMap.get(sample)); 
				// A sample's detail entry may be null if extraction never recorded details for it;
				// writeOut then receives that null.
				newDetailMap.get(sample).put(locus, detailMap.get(locus).get(sample)); 
			} 	
		}
		
		writeOut(outputDir, newSummaryMap, newDetailMap,forWebService); 
	}

}
