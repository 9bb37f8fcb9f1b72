/*
 * Reads a tab-separated typing-result file, calls two types per sample for each exon of each
 * locus, combines the exon calls, and writes summary and detail text files, with an optional
 * candidate CSV and JPEG coverage images. main drives it. initLocusMap fixes the loci and their
 * exons, and extractForLocusExon parses the rows for one locus-exon marker into MatchStatistics
 * while filling the shared detail map. analyzeResult then picks Type1, Type2 and a firm flag per
 * sample. combineExonResult pairs the major and minor exon calls through ambiguity groups,
 * setOutput builds each sample's row, and outputSummaryAndDetails writes every file once all loci
 * are done. All state lives in maps passed between static methods.
 */
package fileOperation;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import java.util.LinkedHashMap;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.RenderingHints;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import java.util.Iterator;
import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * All members are static and main is the only entry point; results travel between methods through
 * maps passed as arguments rather than through instance state.
 */
public class SummarizeTypingResult2 {
	/**
	 * Locus keys for initLocusMap. With an exon label they form the marker searched for in result
	 * lines, e.g. DPB1 with exon3 gives "DPB1-exon3", which also names the .fa and -hap-amb.txt
	 * files read for that exon.
	 */
	static String DPA1="DPA1"; 
	static String DPB1="DPB1";
	static String DQA1="DQA1"; 
	static String DQB1="DQB1";
	static String HLAA="A"; 
	static String HLAB="B"; 
	static String HLAC="C"; 
	/**
	 * recombineValidation skips any type whose name contains this text after its first character.
	 */
	static String SUDO="sudo"; 
	
	/**
	 * Other-type names are compared with the part of a type name before '*', so a type named
	 * "DQBsudo*x" is split off from the main DQB1 calls and reported among the other types.
	 */
	static String DQBSUDO="DQBsudo"; 
	static String DPBSUDO="DPBsudo"; 
	static String DQASUDO="DQAsudo"; 
	
	static String ASUDO="HLAAsudo"; 
	static String BSUDO="HLABsudo"; 
	static String CSUDO="HLACsudo"; 
	
	/**
	 * DRB1345 is one locus key covering DRB1 and DRB3/4/5 together; setOutput and
	 * setCanadidateType report its main calls as DRB1 and its other-gene calls as DRB345.
	 */
	static String DRB1345="DRB1345"; 
	static String DRB1="DRB1"; 
	static String DRB345="DRB345";
	static String DRB3="DRB3";
	static String DRB4="DRB4";
	static String DRB5="DRB5";
	/**
	 * Exon labels form the second half of each marker; EXON23 switches analyzeResult to the
	 * combined-exon rules, which use separate exon A and exon B pair counts and bridge reads.
	 */
	static String EXON2 = "exon2"; 
	static String EXON3 = "exon3"; 
	static String EXON4 = "exon4"; 
	static String EXON23="exon23"; 
	/**
	 * A result line containing this text adds no statistics, and getDetailedResult stops
	 * collecting detail at the first line that contains it after its first character.
	 */
	static String NO_RESULT = "No Result"; 
	/**
	 * Appended to the fasta name after its three-character ".fa" is removed, so "DQA1-exon2.fa"
	 * pairs with "DQA1-exon2-hap-amb.txt".
	 */
	static String HAP_AMB_TXT="-hap-amb.txt";
	
	/**
	 * MIN_SUPPORT_READS is the support bar in withGoodNumber (strictly above it for combined
	 * exons, at least it otherwise). FIRM_SUPPORT_READS is the per-type and per-exon minimum in
	 * checkFirmPopulation. FIRM_HOMO_READS is the level below which checkPossibleAlleleDropoff
	 * warns about a lost allele.
	 */
	static int MIN_SUPPORT_READS=20; 
	static int FIRM_SUPPORT_READS=30;
	static int FIRM_HOMO_READS = 50; 
	static String HOMOZYGOUS="homozygous";
	
	/**
	 * Number of differences at weakly covered columns that still make two called types count as
	 * really different in TypesWithMajorDifference.
	 */
	static int MAJOR_DIFF_COUNT=2; 
	
	static String NO_PERFECT_RESULT="No PERFECT MATCH"; 
	/**
	 * When true, format lists every member of an ambiguity group; when false it reports the name
	 * passed in as majorType, as long as the group is not empty.
	 */
	static boolean EXPAND_HAP_AMBGUITY = true; 
	
	static boolean DRB_EXON3_IGNORE_BEGINNING = true;  
	//true for regular typing of DRB exon 3
	//false for full-precision typing. if true, output grouped info
	static String SUMMARY_FN = "summary.txt"; 
	/**
	 * Candidate CSV name, written only when the web-service flag is set.
	 */
	static String CANADATE_FN = "candidateType.csv";
	static String DETAIL_ORDERED_FN="detail-ordered.txt";
	/**
	 * Joins the two allele groups in a combined other-types value; setOutput splits on it again,
	 * so it must not occur inside a type name.
	 */
	static String SEPARATOR="&&"; 
	
	static String IMAGE_URL_PREFIX = "https://images.example/u/"; 
	
	static String COVERAGE = "Coverage"; 
	static String ALIGNMENT = "Alignment"; 
	
	/**
	 * Numbering position at which the drawing code marks the exon boundary on combined-exon
	 * images.
	 */
	static int ABC23_BOUNDARY = 343; 
	/**
	 * Line width used for every coverage polyline in the per-type charts.
	 */
	static int STROKE_SIZE=4; 
	/**
	 * Summarize and output the results 
	 */
	public static void main(String[] args) throws Exception {
		// Seven arguments are read by position, so fewer than seven ends in
		// ArrayIndexOutOfBoundsException before any work is done.
		File detailedResultFile = new File(args[0]); //typing results
		File hapTypeRoot = new File(args[1]); //haplotype information 
		File outputDir = new File(args[2]); 	
		// new Boolean(String) is true only for "true" in any letter case; any other text,
		// including "yes" or "1", gives false rather than an error.
		boolean useNatureOrderWhenNotSure = new Boolean(args[3]); 
		// A non-numeric value throws NumberFormatException; 3 and 2 select the per-locus and
		// locus-grouped layouts, and any other number groups the output by sample.
		int orderBy = new Integer(args[4]); 
				//2 normal outut order
				//3 separate output
				//other: output by sample order
		
		boolean generateImage = new Boolean(args[5]); 
		boolean forWebService = new Boolean(args[6]); 
		
		// The whole result file is held in memory as lines. Every later parser walks this array by
		// index and reads the lines that follow a match, so the original line order must be kept.
		String[] detailedResult = FileManager.
				readTextFile(detailedResultFile).split("\n");
		// A LinkedHashMap, so loci are processed in the order initLocusMap inserts them; within
		// each list the first LocusExon is the major exon.
		Map<String, List<LocusExon>> allLocus = initLocusMap(); 
		
		//locus -> sample -> summary line
		Map<String, Map<String, String>> summaryMap = 
				new HashMap<String, Map<String, String>>(); 
		// Rows are collected across all loci and written once at the end, only for the web
		// service.
		List<String> candidateTypes = new ArrayList<String>(); 
		
		//locus -> sample -> key -> detail lines
		Map<String, Map<String, Map<String, List<String>>>> detailMap = 
			new HashMap<String, Map<String, Map<String, List<String>>>>(); 
		// Left null unless images are requested; analyzeResult draws only when it receives a
		// non-null directory.
		File imageDir = null; 
		if(generateImage) {
			 imageDir = new File(outputDir, "image");
			if(!imageDir.exists() || !imageDir.isDirectory())
				imageDir.mkdirs(); 
		}
		
		// Each locus is handled completely, major exon, then minor exon, then their combination,
		// before the next one starts; nothing is written until every locus is done.
		for(String locus: allLocus.keySet()) {
			System.out.println("memory usage 0: "
					+(double)Runtime.getRuntime().totalMemory()/(double)(1024*1024*1024));
			System.out.println("--------------process "+locus); //DQB1
			// Both maps get an entry before any data check, so a locus with no data still appears
			// with an empty inner map and yields header-only files in the per-locus layout.
			summaryMap.put(locus, new HashMap<String, String>());
			detailMap.put(locus, new HashMap<String, Map<String, List<String>>>());
			//get exon data
			List<LocusExon> locusExons = allLocus.get(locus); 
			// initLocusMap lists the major exon first and at most one more entry, so the second
			// entry, when present, is the minor exon.
			LocusExon majorExon = locusExons.get(0); 
			LocusExon minorExon = locusExons.size()>1 ? locusExons.get(1)
					: null; 
			//process major exon
			String representString1 = locus + "-"+majorExon.getExon(); //DQB1-exon3
			File hapTypeFile1 = new File(hapTypeRoot, representString1+".fa");
			File hapAmbFile1 = new File(hapTypeRoot, 
					hapTypeFile1.getName().substring(0, hapTypeFile1.getName().length()
							-3) +HAP_AMB_TXT);
			// Filled by extractForLocusExon as sample to marker to reference line; the image code
			// later reads the reference sequence from it.
			Map<String, Map<String, String>> allMajorRefTypeString = new HashMap<String, Map<String, String>>(); 
			Map<String, Map<String, MatchStatistics>> allMajorResult = 
					extractForLocusExon(detailedResult, 
					representString1, detailMap.get(locus), allMajorRefTypeString);
			// If no line mentions the major marker, the whole locus is skipped, minor exon
			// included, and its summary map stays empty.
			if(allMajorResult.size()==0) continue; 
			Map<String, LocusExonResult>  locusExonResultMajor = analyzeResult(allMajorResult, 
					hapTypeFile1, hapAmbFile1, majorExon, useNatureOrderWhenNotSure, 
					imageDir,detailMap.get(locus), representString1,
					allMajorRefTypeString);	
			// Candidate rows are built from every match of every sample, not only the called
			// types, before combination changes anything.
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
				// Without minor data the minor and combined results stay null, and setOutput pads
				// those columns.
				if(allMinorResult.size()>0) { //minor sudo ref contains something
					 locusExonResultMinor = analyzeResult(allMinorResult, 
							hapTypeFile2, hapAmbFile2, minorExon, useNatureOrderWhenNotSure, imageDir,
							detailMap.get(locus), representString2, allMinorRefTypeString);
					setCanadidateType(locusExonResultMinor, locus, candidateTypes, minorExon, allMinorResult); 
					 // combineExonResult fills Type1 and Type2 of new combined objects. For
					 // DRB1345 the next call writes the DRB3/4/5 values into those same objects,
					 // so it must come second.
					 locusExonResultCombined = combineExonResult
							(locusExonResultMajor,locusExonResultMinor, hapTypeFile1,
									hapAmbFile1, hapTypeFile2, hapAmbFile2);
				
					if(majorExon.getLocus().equals(DRB1345)) {
						combineExonResultForOtherTypes(locusExonResultCombined,
								locusExonResultMajor,locusExonResultMinor, hapTypeFile1,
								hapAmbFile1, hapTypeFile2, hapAmbFile2);
					}
				} //end-if minor sudo-ref contains something
				
			}//end-if minor exon is null
			System.out.println("memory usage 1: "
					+(double)Runtime.getRuntime().totalMemory()/(double)(1024*1024*1024));		
			// setOutput stores one finished text row per sample (two rows for DRB1345) in this
			// locus's summary map.
			setOutput(summaryMap.get(locus), locus,majorExon,minorExon,
					locusExonResultMajor, locusExonResultMinor, locusExonResultCombined,
					forWebService);
			
		}
		
		// All files are written here, after every locus has been processed.
		outputSummaryAndDetails(outputDir, summaryMap, detailMap, orderBy, forWebService, candidateTypes);
	}

	/**
	 * Adds one CSV row per candidate type: sample, locus, exon, type, supporting pairs,
	 * well-covered positions over exon size, the bridge count for combined exons, and a trailing
	 * empty field. For example, a DQB1 exon2 type with 140 pairs and 268 of 270 positions covered
	 * gives "S1,DQB1,exon2,T,140,268/270,,".
	 */
	private static void setCanadidateType(
			Map<String, LocusExonResult> locusExonResults, String locus, 
			List<String> candidateTypes, LocusExon exon, Map<String, Map<String, MatchStatistics>> allResult) {
		for(String sample: locusExonResults.keySet()) {
			LocusExonResult locusExonResult = locusExonResults.get(sample);
			for(String type: locusExonResult.getCandidateTypes()) {
				StringBuilder builder = new StringBuilder(); 
				builder.append(sample).append(","); 
				// DRB1345 main types are reported under DRB1; its other-gene types get a second
				// loop below, labelled DRB345.
				if(locus.equals(DRB1345))
					builder.append(DRB1).append(",");
				else
					builder.append(locus).append(",");
				builder.append(exon.getExon()).append(",");
				builder.append(type).append(","); 
				// Every candidate type was taken from this same sample's statistics keys in
				// setCanadidateResult, so these lookups always find statistics.
				builder.append(allResult.get(sample).get(type).
						getNumPairsSupport()).append(","); 
				builder.append(allResult.get(sample).get(type).
						getNumPosGoodCoverage()).append("/").append(
								allResult.get(sample).get(type).
						getExonSize()).append(","); 
				// Bridge reads exist only for combined exons; other exons leave the column empty
				// so every row keeps the same field count.
				if(exon.getExon().equals(EXON23))
					builder.append(allResult.get(sample).get(type).
							getBridgeCount()).append(","); 
				else
					builder.append("").append(","); 
				candidateTypes.add(builder.toString()); 
					
			} //end-for each type 
			
			if(locus.equals(DRB1345)) {
				
				// Other candidates were split off by gene name in setCanadidateResult; their
				// bridge column is always left empty.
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
	 * Stores the last trimmed line mentioning "usedTotaldata" from the sample's detail block;
	 * later matches overwrite earlier ones, and nothing is set if none is found.
	 */
	private static void setDataUsed(List<String> info, LocusExonResult locusExonResult) {
		for(String line: info) {
			if(line.indexOf("usedTotaldata")>=0)
				locusExonResult.setDataUsed(line.trim()); 
		}
	
	}

	/**
	 * The combined name is what the minor exon reports for these DRB4 alleles; when no DRB4 type
	 * survives on one side, the code substitutes DRB4*03:01N and logs it as having no exon2.
	 */
	static String DRB4_SPECIAL_COMMON_NAME = "DRB4*01:01:01:01/02:01N/03:01N"; 
	static String DRB4_SPECIAL = "DRB4*03:01N"; 
	/**
	 * Repeats the pairing logic of combineExonResult for the DRB3/4/5 values held in
	 * getOtherTypes, which are comma lists rather than Type1/Type2. It writes the pair into the
	 * combined object's otherTypes, joined by SEPARATOR, and logs to its other log. It must run
	 * after combineExonResult, because it reuses the combined object that method created for each
	 * sample.
	 */
	private static void combineExonResultForOtherTypes(
			Map<String, LocusExonResult> locusExonResultCombined,
			Map<String, LocusExonResult> locusExonResultMajor,
			Map<String, LocusExonResult> locusExonResultMinor, 
			File hapTypeFile1,
			File hapAmbFile1, File hapTypeFile2, File hapAmbFile2) {
		// Both fasta files and both ambiguity files are read again here; types listed only in the
		// major fasta cannot be checked on the minor exon, so they are kept and marked unknown.
		List<String> allMajorHapTypes = getAllTypes(hapTypeFile1);
		List<String> allMinorHapTypes = getAllTypes(hapTypeFile2);
		List<String> minorMissingTypes = getMissTypes(allMajorHapTypes, allMinorHapTypes); 
		
		Map<String, List<String>> majorAmbTypes = getAmbTypes(hapAmbFile1); 
		Map<String, List<String>> minorAmbTypes = getAmbTypes(hapAmbFile2); 
		
		for(String sample: locusExonResultMajor.keySet()) {
			LocusExonResult sampleCombineExonResult = locusExonResultCombined.get(sample);
			LocusExonResult major = locusExonResultMajor.get(sample);
			LocusExonResult minor = locusExonResultMinor.get(sample);
			
			// The first two comma items are the two copies; a single item stands for both copies,
			// and items past the second are ignored.
			if(!(major.getOtherTypes()==null||major.getOtherTypes().length()==0)) {
				String[] majorTypes = major.getOtherTypes().split(","); 
				String majorType1 = majorTypes[0]; 
				String majorType2 = majorTypes.length==1 ? majorTypes[0]: majorTypes[1]; 
				
				String minorType1=null, minorType2=null; 
				if(!(minor.getOtherTypes()==null||minor.getOtherTypes().length()==0)) {
					String[] minorTypes = minor.getOtherTypes().split(","); 
					minorType1 = minorTypes[0];
					minorType2 = minorTypes.length==1 ? minorTypes[0]: minorTypes[1]; 
				}
				
				List<String> majorHapTypeGroup1 = getExpandedHapType(majorType1,majorAmbTypes);
				List<String> majorHapTypeGroup2 = getExpandedHapType(majorType2,majorAmbTypes);
				// No minor other types, so the expanded major groups are reported unfiltered.
				if(minorType1==null||minorType2==null) {
					sampleCombineExonResult.setOtherTypes(format(majorHapTypeGroup1, majorType1)
							+SEPARATOR+format(majorHapTypeGroup2, majorType2));
								
				}
				else {
					List<String> minorHapTypeGroup1 = getExpandedHapType(minorType1,minorAmbTypes);
					List<String> minorHapTypeGroup2 = getExpandedHapType(minorType2,minorAmbTypes);
					// Overlap tests between each major group and each minor group decide which
					// minor allele pairs with which major allele.
					boolean common11 = checkCommon(majorHapTypeGroup1, minorHapTypeGroup1); 
					boolean common12 = checkCommon(majorHapTypeGroup1, minorHapTypeGroup2); 
					boolean common21 = checkCommon(majorHapTypeGroup2, minorHapTypeGroup1);
					boolean common22 = checkCommon(majorHapTypeGroup2, minorHapTypeGroup2);
					List<String> fileteredName1=null, fileteredName2=null;
					boolean isMajorHomo = majorType1.equals(majorType2); 
					
					// Pairing rule: if major group 1 meets only minor group 1, or major group 2
					// meets only minor group 2, pair straight. If the overlaps are only crossed,
					// pair crossed. If neither is clear and the major call is homozygous, pair
					// straight. Otherwise filter each major group against both minor groups and
					// log any ambiguity. For example, common11 true and common12 false pairs
					// straight even if group 2 overlaps both.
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
						// With equal minor types both groups are the same list, so
						// logForAmbiguities would place every type in group 1 and find nothing; it
						// is only run for a heterozygous minor call.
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
					
					// Identical formatted sides would log the same unknowns twice, so they are
					// logged once; String.valueOf turns a null format into "null" so two empty
					// sides also compare equal.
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
					// An empty side is stored as the text "null"; setOutput prints "?" for it and
					// marks the row inconsistent.
					sampleCombineExonResult.setOtherTypes(format(fileteredName1, majorType1)
							+SEPARATOR+format(fileteredName2, majorType2));
				} //end-else (minor type exists)
				
				locusExonResultCombined.put(sample, sampleCombineExonResult);
			}
			else { 
				
				// The major exon had no other types, so only the DRB4 special case can produce a
				// combined value, set to two copies of DRB4*03:01N; otherwise the combined
				// otherTypes stay unset.
				String minorType1=null, minorType2=null; 
				String specialType1=null, specialType2=null; 
				if(!(minor.getOtherTypes()==null||minor.getOtherTypes().length()==0)) {
					String[] minorTypes = minor.getOtherTypes().split(","); 
					minorType1 = minorTypes[0];
					minorType2 = minorTypes.length==1 ? minorTypes[0]: minorTypes[1]; 
				}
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
	 * orderBy 3 writes per-locus files, 2 writes one file grouped by locus, and any other value
	 * writes one file grouped by sample; the candidate CSV follows only for the web service.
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
		if(forWebService) {
			writeCandidateTypes(outputDir, candidateTypes); 
		}
	}
	/**
	 * Writes a header row plus one line per collected candidate; each stored row already ends with
	 * a comma, which gives an empty last field.
	 */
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
		
		// Per locus, rows are sorted by sample name and detail blocks by marker, so for one sample
		// the "DQB1-exon2" lines come before the "DQB1-exon3" lines.
		for(String locus: summaryMap.keySet()) {
			
			File summaryFile = new File(outputDir, locus+"-"+SUMMARY_FN); 
			File detailFile = new File(outputDir, locus+"-"+DETAIL_ORDERED_FN);
			StringBuilder summary = new StringBuilder(); 
			// The web layout and the plain layout use different headers; the rows themselves come
			// from setOutput, built with the same flag.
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
			
			// Object arrays of String keys sort in natural string order, so "S10" comes before
			// "S2".
			Map<String, String> nextLevelSummaryMap = summaryMap.get(locus); 
			Object[] namesLevel2 = nextLevelSummaryMap.keySet().toArray(); 
			Arrays.sort(namesLevel2);
			for(Object name2: namesLevel2) {
				
				summary.append(nextLevelSummaryMap.get(name2)).append("\n");
				
				// Every sample in the summary map was first registered by extractForLocusExon,
				// which also created its detail entry, so this lookup finds a map.
				Map<String, List<String>> locusExonMap = 
						detailMap.get(locus).get(name2);
				Object[] namesLevel3 = locusExonMap.keySet().toArray(); 
				Arrays.sort(namesLevel3);
				
				for(Object name3: namesLevel3) {
					List<String> data = locusExonMap.get(name3);
					for(String line: data) {
						detail.append(line).append("\n");
					}
					// A blank line ends each marker's block.
					detail.append("\n"); 
				}

			}
			
			FileManager.writeTextFile(summaryFile, summary.toString(), true); 
			FileManager.writeTextFile(detailFile, detail.toString(), true);
						

		}//end-for each locus
		
		
	}

	/**
	 * Swaps the nesting from locus to sample into sample to locus so that writeOut sorts by sample
	 * first; a sample missing at some locus simply has no entry for that locus.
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
				newDetailMap.get(sample).put(locus, detailMap.get(locus).get(sample)); 
			} 	
		}
		
		writeOut(outputDir, newSummaryMap, newDetailMap,forWebService); 
	}




	/**
	 * Writes one summary file and one detail file from a two-level map, sorting the outer keys and
	 * then the inner keys. It serves both locus-first and sample-first maps, which is why the
	 * names here stay generic.
	 */
	private static void writeOut(File outputDir,
			Map<String, Map<String, String>> summaryMap,
			Map<String, Map<String, Map<String, List<String>>>> detailMap,
			boolean forWebService) {
		Object[] names = summaryMap.keySet().toArray();
		Arrays.sort(names);

		StringBuilder summary = new StringBuilder();
		if (forWebService) {
			summary.append("Sample\t").append("Locus\t");
			summary.append("Exon_2\t").append("Exon_2_A\t")
					.append("Exon_2_B\t").append("Image_File_2\t")
					.append("Other_Types_2\t").append("Validated_2\t")
					.append("Info_2\t");
			summary.append("Exon_3\t").append("Exon_3_A\t")
					.append("Exon_3_B\t").append("Image_File_3\t")
					.append("Other_Types_3\t").append("Validated_3\t")
					.append("Info_3\t");
			summary.append("Combined\t").append("Combined_A\t")
					.append("Combined_B\t").append("Validated_Combined\n");
		} else {
			summary.append("Sample\t").append("locus\t")
					.append("Exon #\t").append("Type1\t").append("Type2\t")
					.append("OtherTypes\t").append("isFirm\t").append("log\t");
			// The plain header has a major group, a minor group and a combined group, matching the
			// columns setOutput emits.
			summary.append("Exon #\t").append("Type1\t").append("Type2\t")
					.append("OtherTypes\t").append("isFirm\t").append("log\t");
			summary.append("Combined Exon\t").append("Type1\t").append("Type2\t")
					.append("BothExonConsistent\t").append("log\n");
		}

		StringBuilder detail = new StringBuilder();
		detail.append("Sample\t").append("locus\t").append("Hap Type\t")
				.append("#Pairs Support Match\t")
				.append("#Pairs Perfect Match\t")
				.append("#Positions w >=10x Coverage\t")
				.append("Positions w >50% mismatch\t")
				.append("#Pairs Completely Cover Exon\t")
				.append("#Bridge Reads\t").append("index\n");

		for (Object name : names) {
			Map<String, String> nextLevelSummaryMap = summaryMap.get(name);
			Object[] namesLevel2 = nextLevelSummaryMap.keySet().toArray();
			Arrays.sort(namesLevel2);
			for (Object name2 : namesLevel2) {
				summary.append(nextLevelSummaryMap.get(name2)).append("\n");
				Map<String, List<String>> locusExonMap = detailMap.get(name)
						.get(name2);
				Object[] namesLevel3 = locusExonMap.keySet().toArray();
				Arrays.sort(namesLevel3);
				for (Object name3 : namesLevel3) {
					List<String> data = locusExonMap.get(name3);
					for (String line : data) {
						detail.append(line).append("\n");
					}
					detail.append("\n");
				}
			}
		}
		File summaryFile = new File(outputDir, SUMMARY_FN);
		File detailFile = new File(outputDir, DETAIL_ORDERED_FN);
		FileManager.writeTextFile(summaryFile, summary.toString(), true);
		FileManager.writeTextFile(detailFile, detail.toString(), true);
	}
	
	/**
	 * Combines each sample's major and minor calls. Every called type is expanded to its ambiguity
	 * group and the groups are paired by overlap. Each major group is then filtered to the members
	 * that the paired minor groups support, or that the minor fasta lacks. Results keep the sample
	 * order of the major map.
	 */
	public static Map<String, LocusExonResult> combineExonResult(
			Map<String, LocusExonResult> locusExonResultMajor,
			Map<String, LocusExonResult> locusExonResultMinor,
			File hapTypeFile1, File hapAmbFile1, File hapTypeFile2,
			File hapAmbFile2) {
		Map<String, LocusExonResult> locusExonResultCombined = new LinkedHashMap<String, LocusExonResult>();
		List<String> allMajorHapTypes = getAllTypes(hapTypeFile1);
		List<String> allMinorHapTypes = getAllTypes(hapTypeFile2);
		List<String> minorMissingTypes = getMissTypes(allMajorHapTypes,
				allMinorHapTypes);
		Map<String, List<String>> majorAmbTypes = getAmbTypes(hapAmbFile1);
		Map<String, List<String>> minorAmbTypes = getAmbTypes(hapAmbFile2);
		for (String sample : locusExonResultMajor.keySet()) {
			// A fresh result per sample; the major and minor results are only read here, except
			// for the homozygous reverse check below.
			LocusExonResult sampleCombineExonResult = new LocusExonResult();
			LocusExonResult major = locusExonResultMajor.get(sample);
			LocusExonResult minor = locusExonResultMinor.get(sample);
			String majorType1 = major.getType1();
			String majorType2 = major.getType2();
			String minorType1 = minor.getType1();
			String minorType2 = minor.getType2();
			// Without a full major call the combined result stays empty, so setOutput prints "?"
			// for both types.
			if (majorType1 == null || majorType2 == null) {
				locusExonResultCombined.put(sample, sampleCombineExonResult);
				continue;
			}
			List<String> majorHapTypeGroup1 = getExpandedHapType(majorType1,
					majorAmbTypes);
			List<String> majorHapTypeGroup2 = getExpandedHapType(majorType2,
					majorAmbTypes);
			// Without a minor call the expanded major groups pass through unfiltered, and firm is
			// never set true on this path.
			if (minorType1 == null || minorType2 == null) {
				sampleCombineExonResult.setType1(format(majorHapTypeGroup1, majorType1));
				sampleCombineExonResult.setType2(format(majorHapTypeGroup2, majorType2));
				locusExonResultCombined.put(sample, sampleCombineExonResult);
				continue;
			}

			List<String> minorHapTypeGroup1 = getExpandedHapType(minorType1,
					minorAmbTypes);
			List<String> minorHapTypeGroup2 = getExpandedHapType(minorType2,
					minorAmbTypes);

			// Overlap tests decide which minor allele pairs with which major allele.
			boolean common11 = checkCommon(majorHapTypeGroup1,
					minorHapTypeGroup1);

			boolean common12 = checkCommon(majorHapTypeGroup1,
					minorHapTypeGroup2);

			boolean common21 = checkCommon(majorHapTypeGroup2,
					minorHapTypeGroup1);

			boolean common22 = checkCommon(majorHapTypeGroup2,
					minorHapTypeGroup2);

			List<String> fileteredName1 = null;
			List<String> fileteredName2 = null;

			boolean isMajorHomo = major.getType1().equals(major.getType2());

			// Straight pairing when major 1 overlaps only minor 1, or major 2 only minor 2;
			// crossed pairing when the overlaps are only crossed. For example, common12 true and
			// common11 false pairs major 1 with minor 2 and major 2 with minor 1.
			if ((common11 && (!common12)) || (common22 && (!common21))) {
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup1, minorHapTypeGroup1,
						minorMissingTypes, sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup2, minorHapTypeGroup2,
						minorMissingTypes, sampleCombineExonResult);
			} else if ((common12 && (!common11)) || (common21 && (!common22))) {
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup2, minorHapTypeGroup2,
						minorMissingTypes, sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup1, minorHapTypeGroup1,
						minorMissingTypes, sampleCombineExonResult);
			} else if (isMajorHomo) {
				// A homozygous major call with no clear pairing is paired straight.
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup1, minorHapTypeGroup1,
						minorMissingTypes, sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup2, minorHapTypeGroup2,
						minorMissingTypes, sampleCombineExonResult);
			} else { // Assume Heterogenous
				// No clear pairing and a heterozygous major call: each major group is filtered
				// against both minor groups, so a member supported by either survives.
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup1, minorHapTypeGroup2,
						minorMissingTypes, sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup1, minorHapTypeGroup2,
						minorMissingTypes, sampleCombineExonResult);
				if (!minor.getType1().equals(minor.getType2())) {
					logForAmbiguities(fileteredName1, minorHapTypeGroup1,
							minorHapTypeGroup2, sampleCombineExonResult, false);
					logForAmbiguities(fileteredName2, minorHapTypeGroup1,
							minorHapTypeGroup2, sampleCombineExonResult, false);
				}
			}

			// Each filtered list becomes a comma string, or null if nothing survived.
			sampleCombineExonResult.setType1(format(fileteredName1, majorType1));
			sampleCombineExonResult.setType2(format(fileteredName2, majorType2));

			// When both combined types are the same string, the unknowns would be logged twice, so
			// they are logged once.
			if (sampleCombineExonResult.getType1() == null
					|| sampleCombineExonResult.getType2() == null
					|| !sampleCombineExonResult.getType1().equals(
							sampleCombineExonResult.getType2())) {
				logForUnknowns(fileteredName1, minorMissingTypes,
						sampleCombineExonResult, false);
				logForUnknowns(fileteredName2, minorMissingTypes,
						sampleCombineExonResult, false);
			} else {
				logForUnknowns(fileteredName1, minorMissingTypes,
						sampleCombineExonResult, false);
			}

			// The reverse check writes to the major result, not the combined one, and can clear
			// the major exon's firm flag after it was decided.
			if (isMajorHomo) {
				reverseCheckingForHomoMajorType(major, minor, majorAmbTypes,
						minorAmbTypes, sampleCombineExonResult);
			}

			// Firm only when both alleles kept at least one member; otherwise firm is never set
			// true on this path.
			if (fileteredName1.size() > 0 && fileteredName2.size() > 0) {
				sampleCombineExonResult.setFirm(true);
			}
			locusExonResultCombined.put(sample, sampleCombineExonResult);
		}
		return locusExonResultCombined;
	}

	/**
	 * Logs every kept type that appears only in the major fasta with an "(unknown)" tag, to the
	 * other-type log for DRB3/4/5 and to the main log otherwise.
	 */
	public static void logForUnknowns(List<String> fileteredName,
			List<String> minorMissingTypes,
			LocusExonResult sampleCombineExonResult, boolean isOtherLog) {
		for (String aType : fileteredName) {
			if (minorMissingTypes.contains(aType)) {
				if (isOtherLog) {
					addToOtherLog(sampleCombineExonResult, aType
							+ "(unknown)");
				} else {
					addToLog(sampleCombineExonResult, aType + "(unknown)");
				}
			}
		}
	}

	/**
	 * Sorts the kept types by which minor group supports them, checking group 1 first so a type in
	 * both counts for group 1. If both groups receive at least one type, the combination is logged
	 * as "ambiguity".
	 */
	public static void logForAmbiguities(List<String> fileteredName,
			List<String> minorHapTypeGroup1, List<String> minorHapTypeGroup2,
			LocusExonResult sampleCombineExonResult, boolean isOtherLog) {
		List<String> group1 = new ArrayList<String>();
		List<String> group2 = new ArrayList<String>();
		for (String aType : fileteredName) {
			if (minorHapTypeGroup1.contains(aType)) {
				group1.add(aType);
			} else if (minorHapTypeGroup2.contains(aType)) {
				group2.add(aType);
			}
		}
		if (group1.size() > 0 && group2.size() > 0) {
			if (isOtherLog) {
				addToOtherLog(sampleCombineExonResult, "ambiguity");
			} else {
				addToLog(sampleCombineExonResult, "ambiguity");
			}
		}
	}

	/**
	 * True as soon as any member of the major group also appears in the minor group; an empty list
	 * on either side gives false.
	 */
	public static boolean checkCommon(List<String> majorHapTypeGroup,
			List<String> minorHapTypeGroup) {
		for (String aType : majorHapTypeGroup) {
			if (minorHapTypeGroup.contains(aType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks a homozygous major call against the minor call: each minor type's expanded group must
	 * share a member with the major group. A failing minor type is listed (the second only if it
	 * differs from the first), and the major result gets a "homoCheck Failed(...)" entry and loses
	 * its firm flag. For example, minor types X and Y where only Y overlaps give "homoCheck
	 * Failed(X,)show at other exon".
	 */
	private static void reverseCheckingForHomoMajorType(LocusExonResult major,
			LocusExonResult minor, Map<String, List<String>> majorAmbTypes,
			Map<String, List<String>> minorAmbTypes,
			LocusExonResult sampleCombineExonResult) {
		String minorType1 = minor.getType1();
		String minorType2 = minor.getType2();
		List<String> minorHapTypeGroup1 = getExpandedHapType(minorType1,
				minorAmbTypes);
		List<String> minorHapTypeGroup2 = getExpandedHapType(minorType2,
				minorAmbTypes);
		List<String> majorHapTypeGroup1 = getExpandedHapType(major.getType1(),
				majorAmbTypes);
		boolean minor1Passed = false;
		boolean minor2Passed = false;
		for (String hap : minorHapTypeGroup1) {
			if (majorHapTypeGroup1.contains(hap)) {
				minor1Passed = true;
				break;
			}
		}
		for (String hap : minorHapTypeGroup2) {
			if (majorHapTypeGroup1.contains(hap)) {
				minor2Passed = true;
				break;
			}
		}
		String impossibleTypes = "";
		if (!minor1Passed) {
			impossibleTypes += minorType1 + ",";
		}
		if (!minorType1.equals(minorType2) && !minor2Passed) {
			impossibleTypes += minorType2 + ",";
		}
		if (impossibleTypes.trim().length() > 0) {
			addToLog(major, "homoCheck Failed" + "("
					+ impossibleTypes + ")" + "show at other exon");
			major.setFirm(false);
		}

	}

	/**
	 * Joins the list with commas, e.g. [a, b] gives "a,b"; an empty list gives null in both modes,
	 * which callers read as no call.
	 */
	public static String format(List<String> majorHapTypeGroup, String majorType) {
		String name = "";
		for (String type : majorHapTypeGroup) {
			name += type + ",";
		}
		if (EXPAND_HAP_AMBGUITY) {
			return name.length() == 0 ? null : name.substring(0,
					name.length() - 1);
		} else {
			return name.length() == 0 ? null : majorType;
		}
	}

	/**
	 * Types named in the major fasta but absent from the minor fasta; the filters pass these
	 * through and tag them unknown.
	 */
	public static List<String> getMissTypes(List<String> allMajorHapTypes,
			List<String> allMinorHapTypes) {
		List<String> missingTypes = new ArrayList<String>();
		for (String type : allMajorHapTypes) {
			if (!allMinorHapTypes.contains(type)) {
				missingTypes.add(type);
			}
		}
		return missingTypes;
	}

	/**
	 * Keeps, in order, each major member that is missing from the minor fasta (logged "(U)") or
	 * present in either minor group (logged "(T)"); other members are dropped and logged "(F)".
	 * Every member leaves a log entry on the combined result.
	 */
	public static List<String> filterWithMinorType(
			List<String> majorHapTypeGroup, List<String> minorHapTypeGroup1,
			List<String> minorHapTypeGroup2, List<String> minorMissingTypes,
			LocusExonResult sampleCombineExonResult) {
		List<String> types = new ArrayList<String>();
		for (String aType : majorHapTypeGroup) {
			if (minorMissingTypes.contains(aType)) {
				addToLog(sampleCombineExonResult, aType + "(U)");
				types.add(aType);
			} else if (minorHapTypeGroup1.contains(aType)
					|| minorHapTypeGroup2.contains(aType)) {
				addToLog(sampleCombineExonResult, aType + "(T)");
				types.add(aType);
			} else {
				addToLog(sampleCombineExonResult, aType + "(F)");
			}
		}
		return types;
	}

	/**
	 * A group name returns the list stored in the ambiguity map itself; any other name returns a
	 * new one-element list holding that name.
	 */
	public static List<String> getExpandedHapType(String type,
			Map<String, List<String>> ambTypes) {
		if (ambTypes.containsKey(type)) {
			return ambTypes.get(type);
		}
		List<String> allHapTypes = new ArrayList<String>();
		allHapTypes.add(type);
		return allHapTypes;
	}

	/**
	 * Each non-blank line holds a group name followed by its members, separated by whitespace; a
	 * repeated group name replaces the earlier list, and a line with only a name maps it to an
	 * empty list.
	 */
	public static Map<String, List<String>> getAmbTypes(File hapAmbFile) {
		Map<String, List<String>> ambTypes = new HashMap<String, List<String>>();
		for (String line : FileManager.readTextFile(hapAmbFile).split("\n")) {
			if (line.trim().length() == 0) {
				continue;
			}
			String[] items = line.trim().split("\\s+");
			String gname = items[0].trim();
			ambTypes.put(gname, new ArrayList<String>());
			for (int i = 1; i < items.length; i++) {
				ambTypes.get(gname).add(items[i].trim());
			}
		}
		return ambTypes;
	}

	/**
	 * Collects fasta header names (the text after '>' on trimmed lines) in file order; sequence
	 * lines are ignored.
	 */
	public static List<String> getAllTypes(File hapTypeFile) {
		List<String> allHapTypes = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(hapTypeFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0) {
				continue;
			}
			if (lines[i].trim().startsWith(">")) {
				String name = lines[i].trim().substring(1);
				allHapTypes.add(name);
			}
		}
		return allHapTypes;
	}


    
    /**
     * Builds one tab-separated row per sample: sample and locus, then a major-exon block (exon,
     * Type1, Type2, image name for the web service, other types, firm, log), a minor-exon block in
     * the same shape, and a combined block. Missing calls print "?". For DRB1345 a second row
     * labelled DRB345, built from the other types, is appended after a newline inside the same
     * value.
     */
    private static void setOutput(Map<String, String> resultMap, String locus, LocusExon majorExon, LocusExon minorExon, Map<String, LocusExonResult> locusExonResultMajor, Map<String, LocusExonResult> locusExonResultMinor, Map<String, LocusExonResult> locusExonResultCombined, boolean forWebService)
    {
        for (String sample : locusExonResultMajor.keySet()) {
        	
            String nl = "";
            LocusExonResult major = locusExonResultMajor.get(sample);
            nl = nl + sample + "\t";
            if(locus.equals(DRB1345)){
                nl = nl + DRB1 + "\t";
            }else{
                nl += locus + "\t";
            }
            //major part
            nl = nl + majorExon.getExon() + "\t";
            nl = nl + (major.getType1() == null ? "?" : major.getType1()) + "\t";
            nl = nl + (major.getType2() == null ? "?" : major.getType2()) + "\t";
            if(forWebService){
                nl += (major.getCoverageUrl() == null ? " " : major.getCoverageUrl()) + "\t";
            }
            //other types or paralogs
            if (!majorExon.getLocus().equals(DRB1345))//drb345, combine other types
            {
                // DRB1345 other types get their own row below, so this column is left blank for
                // that locus.
                nl += (major.getOtherTypes() == null ? " " : major.getOtherTypes()) + "\t";                
            }else{
                nl += "" + "\t";
            }
            nl += major.isFirm() + "\t";
            nl += (major.getLog() == null ? " " : major.getLog()) + "\t";
            // With minor data, the minor block and the combined block follow from the minor and
            // combined maps for this sample.
            if (locusExonResultMinor != null) {
                LocusExonResult minor = locusExonResultMinor.get(sample);
                nl = nl + minorExon.getExon() + "\t";
                nl = nl + (minor.getType1() == null ? "?" : minor.getType1()) + "\t";
                nl = nl + (minor.getType2() == null ? "?" : minor.getType2()) + "\t";
                if(forWebService){
                    nl += (minor.getCoverageUrl() == null ? "" : minor.getCoverageUrl()) + "\t";
                }
                //other types or paralogs
                if (!majorExon.getLocus().equals(DRB1345))//drb345, combine other types
                {
                    nl += (minor.getOtherTypes() == null ? "" : minor.getOtherTypes()) + "\t";
                }else{
                    nl += "" + "\t";
                }
                nl += minor.isFirm() + "\t";
                nl += (minor.getLog() == null ? " " : minor.getLog()) + "\t";
                LocusExonResult combined = locusExonResultCombined.get(sample);
                nl = nl + majorExon.getExon() + "+" + minorExon.getExon() + "\t";
                nl = nl + (combined.getType1() == null ? "?" : combined.getType1()) + "\t";
                nl = nl + (combined.getType2() == null ? "?" : combined.getType2()) + "\t";
                if(forWebService){
                    nl += combined.isFirm() + "\t";
                }else{
                    nl += combined.isFirm() + "\t";
                    nl += (combined.getLog() == null ? ""
                        : combined.getLog()) + "\t";
                }
            } else {
                // Six blanks stand for the minor block's exon, types, other types, firm and log
                // columns, plus one for the image column in the web layout.
                nl += "" + "\t";
                nl += "" + "\t";
                nl += "" + "\t";
                nl += "" + "\t";
                nl += "" + "\t";
                nl += "" + "\t";
                if(forWebService){
                    nl += "" + "\t";
                }
                
                // The web table always shows a combined call, taken from the major exon when there
                // is no minor exon; the plain layout leaves the five combined columns blank.
                if(forWebService){
                    nl = nl + majorExon.getExon() + "\t";
                    nl = nl + (major.getType1() == null ? "?" : major.getType1()) + "\t";
                    nl = nl + (major.getType2() == null ? "?" : major.getType2()) + "\t";
                    nl += major.isFirm() + "\t";
                }else{
                    nl += "" + "\t";
                    nl += "" + "\t";
                    nl += "" + "\t";
                    nl += "" + "\t";
                    nl += "" + "\t";
                }
                

            }

            // The DRB345 row repeats the sample and the major exon label, then shows up to two
            // other types per exon.
            if (locus.equals(DRB1345)) //separate results for single loci
            {
                nl += "\n";//for drb345, always generate an additional line!
                nl = nl + sample + "\t";
                nl = nl + DRB345 + "\t";
                nl = nl + majorExon.getExon() + "\t";
                //major
                if(major.getOtherTypes() == null || major.getOtherTypes().length() == 0){
                    nl += "?" + "\t";
                    nl += "?" + "\t";
                    if(forWebService){
                        nl += "" + "\t";
                    }
                    nl += "" + "\t";
                    nl += "" + "\t";
                }else{
                    // The first two comma items fill the two type columns. A single item is
                    // repeated only when isTwoCopy says both DRB1 calls point to that gene; e.g.
                    // DRB1*04 and DRB1*07 calls with one DRB4 type show that type twice.
                    String[] types = major.getOtherTypes().split(",");
                    nl += types[0] + "\t";
                    if (types.length > 1) {
                        nl += types[1] + "\t";
                    } else {
                        if (isTwoCopy(major.getType1(), major.getType2(), types[0])) {
                            nl += types[0] + "\t";
                        } else {
                            nl += "" + "\t";
                        }
                    }
                    if(forWebService){
                        // The image column repeats this exon's image name so the web table can
                        // show it beside the DRB345 calls.
                        nl += major.getCoverageUrl() + "\t";
                    }
                    nl += "" + "\t";
                    // The firm column of this row is the other-type flag set by checkIfConfirm,
                    // not the main firm flag.
                    nl += major.isOtherTypeFirm() + "\t";
                }
                nl += (major.getOtherLog() == null ? " " : major.getOtherLog()) + "\t";
                if (locusExonResultMinor != null) {

                    LocusExonResult minor = locusExonResultMinor.get(sample);
                    nl += minorExon.getExon() + "\t";
                    if(minor.getOtherTypes() == null || minor.getOtherTypes().length() == 0){
                        nl += "?" + "\t";
                        nl += "?" + "\t";
                        if(forWebService){
                            nl += "" + "\t";
                        }
                        nl += "" + "\t";
                        nl += "" + "\t";
                    }else{
                        String[] types = minor.getOtherTypes().split(",");
                        nl += types[0] + "\t";
                        if (types.length > 1) {
                            nl += types[1] + "\t";
                        } else {
                            if (isTwoCopy(minor.getType1(), minor.getType2(), types[0])) {
                                nl += types[0] + "\t";
                            } else {
                                nl += "" + "\t";
                            }
                        }
                        if(forWebService){
                            nl += minor.getCoverageUrl() + "\t";
                        }
                        nl += "" + "\t";
                        nl += minor.isOtherTypeFirm() + "\t";
                    }
                    nl += (minor.getOtherLog() == null ? " " : minor.getOtherLog()) + "\t";
                    LocusExonResult combined = locusExonResultCombined.get(sample);
                    nl += majorExon.getExon()+"+"+minorExon.getExon()+"\t";
                    if(combined.getOtherTypes() == null || combined.getOtherTypes().length() == 0){
                        nl += "?" + "\t";
                        nl += "?" + "\t";
                    }else{
                        // Combined other types are two groups joined by SEPARATOR, each possibly a
                        // comma list; the text "null" marks an empty group and prints as "?".
                        String[] types = combined.getOtherTypes().split(SEPARATOR);
                        nl += (types[0].equals("null") ? "?" : types[0]) + "\t";
                        if (types.length > 1 && !types[0].equals(types[1])) {
                            nl += (types[1].equals("null") ? "?" : types[1]) + "\t";
                        } else {
                            if (types[0].equals(types[1]) && isTwoCopy(combined.getType1(), combined.getType2(), types[0])) {
                                nl += (types[0].equals("null") ? "?" : types[0]) + "\t";
                            } else {
                                nl += "" + "\t";
                            }
                        }
                    }
                    
                    
                    //Consistent column: fill in "true" if no "null" appeared in combined results, "false" otherwise.
                    boolean consistent=true;
                    // The row is consistent only if both groups are present; a null value or a
                    // "null" group gives false.
                    if(combined.getOtherTypes() == null || combined.getOtherTypes().split(SEPARATOR)[0].equals("null") || combined.getOtherTypes().split(SEPARATOR)[1].equals("null"))
                    {
                    	consistent=false;
                    }
                    if(forWebService){
                       nl += consistent + "\t";
                    }else{
                       nl += consistent + "\t";
                       nl += "" + "\t";
                       nl += "" + "\t";
                    }
                    

                }
            }
            // The stored value may contain a newline for DRB1345; the writers add another newline
            // after it.
            resultMap.put(sample, nl);
        }
    }
    
    /**
     * True when both DRB1 calls are the same type, or when both belong to the DRB1 group that goes
     * with the gene named in otherType, e.g. DRB1*03 and DRB1*13 with a DRB3 type. A null call
     * gives false.
     */
    private static boolean isTwoCopy(String type1,String type2, String otherType)
    {
    	if(type1!=null && type2!=null)
    		if(type1.equals(type2))
    			return true;
    		else
    		{
    			if(otherType.indexOf("DRB3")>=0)
    				if(isDRB3groupTypes(type1) && isDRB3groupTypes(type2))
    					return true;
    				
    			if(otherType.indexOf("DRB4")>=0)
    				if(isDRB4groupTypes(type1) && isDRB4groupTypes(type2))
    					return true;
    				
    			if(otherType.indexOf("DRB5")>=0)
    				if(isDRB5groupTypes(type1) && isDRB5groupTypes(type2))
    					return true;
    				
    		}
    	return false;
    }

    /**
     * Scans every result line for the marker. The first line for a sample registers it in the
     * statistics, reference and detail maps and copies its detail block. Each later line with at
     * least eight whitespace-separated fields and no "No Result" adds one type's statistics. The
     * returned map keeps types in file order, and later steps take its first entries as the
     * leading types.
     */
    private static Map<String, Map<String, MatchStatistics>> extractForLocusExon(String[] detailedResult, String representString, Map<String, Map<String, List<String>>> details, Map<String, Map<String, String>> allRefTypeString) {
        
    	
    		Map<String, Map<String, MatchStatistics>> allMajorResult = new LinkedHashMap<>();
    		for (int i = 0; i < detailedResult.length; i++) {
            String line = detailedResult[i];
            // The marker must appear after the first character, since the sample name starts the
            // line.
            if (line.indexOf(representString) > 0) {
                String[] items = line.split("\\s+");
                String sampleName = items[0].trim();
                
                
                
                // A sample seen only on "No Result" lines still gets an empty statistics map, so
                // analyzeResult processes it and records no firm call.
                if (!allMajorResult.containsKey(sampleName)) {
                    allMajorResult.put(sampleName, new LinkedHashMap<String, MatchStatistics>());
                    allRefTypeString.put(sampleName, new HashMap<String, String>());

                    if (!details.containsKey(sampleName)) {
                        details.put(sampleName, new HashMap<String, List<String>>());
                    }
                    // Detail is copied only once per sample and marker.
                    if (!details.get(sampleName).containsKey(representString)) {
                        details.get(sampleName).put(representString, getDetailedResult(detailedResult, i, sampleName, representString));
                    }
                }

                if (line.indexOf(NO_RESULT) < 0 && items.length >= 8) {
                    // Statistics are keyed by the third field, the type name; a later row with the
                    // same name replaces the earlier one.
                    allMajorResult.get(sampleName).put(items[2].trim(), parseStatistices(items, detailedResult, i));
                    // The reference line is looked up again for every type row and overwrites the
                    // previous value; each search starts after that row.
                    allRefTypeString.get(sampleName).put(representString, parseRefString(items, detailedResult, i));
                   
                }
            }
    		}
        return allMajorResult;
    }

    /**
     * Returns the first following line that has exactly two tab-separated fields and no '-' in the
     * second field, treated as the reference row; alignment rows contain '-' and are passed over.
     * Returns null if no such line follows.
     */
    private static String parseRefString(String[] items, String[] detailedResult, int lineCount) {
        for (int i = lineCount + 1; i < detailedResult.length; i++) {
            String[] entries = detailedResult[i].split("\t");
            if (entries.length == 2 && entries[1].trim().indexOf("-") < 0) {
                return detailedResult[i];
            }
        }
        return null;
    }

    /**
     * extract detailed results for the sampleName
     * @param detailedResult results
     * @param index current line
     * @param sampleName sample name
     * @param representString locus/exon marker to look for
     */
    private static List<String> getDetailedResult(String[] detailedResult, int index, String sampleName, String representString) {
        // Collects the sample's block starting at its first line: type rows for this sample and
        // marker, "usedTotaldata" lines, two-field rows and blank lines. It stops after including
        // a line that contains "No Result" past its first character, or before the first
        // eight-field row of another sample or marker. Any other line is printed and skipped.
        List<String> all = new ArrayList<String>();
        for (int i = index; i < detailedResult.length; i++) {
            String line = detailedResult[i].trim();
            if (line.indexOf(NO_RESULT) > 0) {
                all.add(line);
                return all;
            }

            String[] entries = line.split("\t");
            if (entries.length >= 8 && entries[0].trim().equals(sampleName) && entries[1].trim().indexOf(representString) >= 0) {
                all.add(line);
            } else if (line.indexOf("usedTotaldata") >= 0) {
                all.add(line);
            } else if (entries.length == 2) {
                all.add(line);
            } else if (line.length() == 0) {
                all.add(line);
            } else if (entries.length >= 8 && (!entries[0].trim().equals(sampleName) || entries[1].trim().indexOf(representString) < 0)) {
                break;//read all lines for current one
            } else {
                System.out.println("don't know what is it!!! " + line);
            }
        }
        return all;
    }

    /**
     * reads the sequences of a fasta file, ambiguous haplotype names are grouped under their group name
     * @param hapAmbNames
     * @param fastaFile
     */
    public static Map<String, String> organizeSequenceFromFasta(Map<String, String> hapAmbNames, File fastaFile) throws Exception {
        // Assumes each header is followed by its sequence on a single line. Members of an
        // ambiguity group are stored once, under the group name, with the first member's sequence,
        // in fasta order.
        Map<String, String> sequences = new LinkedHashMap<>();
        List<String> existAmbTypes = new ArrayList<>();
        String[] lines = FileManager.readTextFile(fastaFile).split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() == 0) {
                continue;
            }
            if (lines[i].trim().startsWith(">")) {
                String name = lines[i].trim().substring(1);
                String sequence = lines[i + 1].trim();
                // A name outside the ambiguity map keeps its own entry; a repeat of such a name
                // overwrites the earlier sequence.
                if (!hapAmbNames.containsKey(name)) {
                    sequences.put(name, sequence);
                } else {
                    String gname = hapAmbNames.get(name);
                    if (!existAmbTypes.contains(gname)) {
                        sequences.put(gname, sequence);
                        existAmbTypes.add(gname);
                    }
                }
            }
        }
        return sequences;
    }

    /**
     * Calls two types per sample for one locus-exon, in a fixed order. It splits the candidates,
     * keeps perfect matches and splits off other-gene types. It then calls with single- or
     * combined-exon rules and re-checks firm calls for extra alleles. Next it settles DRB3/4/5 for
     * DRB1345, applies the DRB1 group rules on major exons, and falls back to map order when the
     * call is not firm and the fallback is allowed. Finally it sorts the pair, records data use
     * and draws the image.
     */
    private static Map<String, LocusExonResult> analyzeResult(Map<String, Map<String, MatchStatistics>> allResult, File hapTypeFile, File hapAmbFile, LocusExon locusExon, boolean useNatureOrderWhenNotSure, File imageDir, Map<String, Map<String, List<String>>> detail, String representString, Map<String, Map<String, String>> allRefTypeString) throws Exception {
        Map<String, LocusExonResult> locusExonResult = new LinkedHashMap<>();

        Map<String, String> hapNames = new HashMap<>();
        // Without an ambiguity file every fasta name stands alone.
        if (hapAmbFile.exists()) {
            ParseFastaByHapType7.populateHapAmbNames(hapNames, hapAmbFile);
        }

        Map<String, String> sequences = organizeSequenceFromFasta(hapNames, hapTypeFile);

        for (String sample : allResult.keySet()) {
            System.out.println("--------------" + sample);
            Map<String, MatchStatistics> matches = allResult.get(sample);
            LocusExonResult sampleExonResult = new LocusExonResult();
            setCanadidateResult(matches, locusExon, sampleExonResult);
            // Perfect mode keeps matches with enough support and full coverage, plus any type
            // flagged as drop-off.
            Map<String, MatchStatistics> perfectMatches = filterForGoodMatches(matches, locusExon, true); // perfect matches
            // Side effect: other-gene types are appended to the result's otherTypes string, which
            // the later checks read.
            Map<String, MatchStatistics> mainMatches = seperateOtherTypes(locusExon, sampleExonResult, perfectMatches);
            
            if(locusExon.getExon().equals(EXON23))
            	workForCombinedExon(locusExon,sequences,matches,sampleExonResult,mainMatches);
            else
            	workForSingleExon(locusExon,sequences,matches,sampleExonResult,mainMatches, perfectMatches);
            
            
            // A firm single-exon call is re-checked against all matches and loses firmness if some
            // type carries three or more strong differences that the calls and other types cannot
            // explain.
            if(sampleExonResult.isFirm() && !locusExon.getExon().equals(EXON23))
            {
                boolean isOtherAlleleExist = finalCheckOtherAlleleExist(matches, sampleExonResult, sequences, locusExon);
                if(isOtherAlleleExist) sampleExonResult.setFirm(false);
            }
            
            if(sampleExonResult.isFirm() && locusExon.getExon().equals(EXON23))
            {
            	// For combined exons the re-check first drops matches that are too weak on either
            	// exon relative to a heterozygous call.
            	Map<String, MatchStatistics> filteredMatches=filterMatchBasedOnResult(sequences, matches, sampleExonResult);
            	boolean isOtherAlleleExist=finalCheckOtherAlleleExist(filteredMatches, sampleExonResult, sequences, locusExon);
            	
            	if(isOtherAlleleExist) sampleExonResult.setFirm(false);
            }
            
            
           

            // fill in DRB345 for DRB1345
            if (locusExon.getLocus().equals(DRB1345)) {
                determinDRB345types(sampleExonResult, perfectMatches, locusExon);
            }
            if (locusExon.isMajor()) {
                verifyDRBlogic(sampleExonResult);
            }
            // The fallback resets the log to "useNatureOrder" and replaces the calls, so earlier
            // warnings for this sample are dropped and only the fallback's own warnings remain.
            if (!sampleExonResult.isFirm() && useNatureOrderWhenNotSure && matches.size() > 0) {
                resetResultWithNatureOrder(locusExon, sampleExonResult, matches);
            }
            if (sampleExonResult.getType1() != null) {
                // Keeps Type1 the lexically smaller of the two, e.g. "B*07" and "B*05" are
                // swapped.
                if (sampleExonResult.getType1().compareTo(sampleExonResult.getType2()) > 0) //keep it from smaller to bigger
                {
                    String t = sampleExonResult.getType1();
                    sampleExonResult.setType1(sampleExonResult.getType2());
                    sampleExonResult.setType2(t);
                }
            }

            // The detail block for this sample and marker was stored by extractForLocusExon, so it
            // is present.
            setDataUsed(detail.get(sample).get(representString), sampleExonResult);
            locusExonResult.put(sample, sampleExonResult);
            // No image is drawn for a sample without any matches.
            if (imageDir != null && matches.size() > 0) {
                drawImage(new File(imageDir, getImageName(sample, locusExon)), matches, sampleExonResult, allRefTypeString.get(sample).get(representString), locusExon, sample);
            }
        }
        return locusExonResult;
    }

    /**
     * Checks whether a called pair hides a further allele. Each match's differences from Type1 are
     * collected, including those of other-gene types already reported. Every type that is not a
     * call, an other type or an other-gene name is then tested by isAnySubsetType, and the first
     * unexplained one is logged "(unique)" and makes the method return true.
     */
    private static boolean finalCheckOtherAlleleExist(Map<String, MatchStatistics> mainMatches,LocusExonResult sampleExonResult, Map<String, String> sequences, LocusExon locusExon)
    {    	
    	Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<>();
        String homoType = sampleExonResult.getType1();
        
        //put each type in mainMatches compare with homoType
        for (String type : mainMatches.keySet()) {
            if (type.equals(homoType)) {
                continue;
            }
            discrepancyPositions.put(type, getDiscrepancies(type, homoType, mainMatches));
        }
        
        //other paralogs returned types in mainMatches compare with homoType
        List<String> allOtherTypes = new ArrayList<>();
        // Other-gene types already reported are compared too, so their differences can explain a
        // third type's differences.
        if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() > 0) {
            String[] otherTypes = sampleExonResult.getOtherTypes().split(",");
            for (String otherType : otherTypes) {
                if (!mainMatches.containsKey(otherType)) continue;
                allOtherTypes.add(otherType);
                discrepancyPositions.put(otherType, getDiscrepancies(otherType, homoType, mainMatches));
            }
        }
        
        //apart from homoType, type2 and the other types, any type that is not a subset means another allele exists
        for (String type : discrepancyPositions.keySet()) { // if discrepancies for other types are not subsets of this type, it means multiple alleles existed
            if (type.equals(homoType) || type.equals(sampleExonResult.getType2()) || allOtherTypes.contains(type)) {
                continue;
            }
            
            if (isOtherType(locusExon, type)) {
                continue;
            }
            if(!isAnySubsetType(type, sampleExonResult.getType1(), sampleExonResult.getType2(), allOtherTypes, discrepancyPositions, mainMatches.get(type)))
            {
                addToLog(sampleExonResult, type+"(unique)");
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Counts a type's differences from Type1 that neither an other type nor Type2 shares with the
     * same base. Question, weak, out-of-range and '*' positions are skipped. Weak columns are
     * skipped, so each remaining coverage digit is at least 2; columns at 5 or more count as
     * strong. Three strong ones mean another allele, e.g. unexplained columns at coverage 7, 5 and
     * 6 return false.
     */
    private static boolean isAnySubsetType(String type, String type1, String type2, List<String> allOtherTypes, Map<String, Map<Integer, String>> discrepancyPositions, MatchStatistics matchStatistics) {
        Map<Integer, String> discrepencies = discrepancyPositions.get(type);
        int diffCount = 0;
        int strongCount = 0;
        //if homoType<>type, then it is subset of more than one allele.
        for (Integer pos : discrepencies.keySet()) {
            if (isQuestionPos(pos, matchStatistics.getQuestionPos())) {
                continue;
            }
            if (matchStatistics.getCoverageString().length() <= pos || isWeakPosition(String.valueOf(matchStatistics.getCoverageString().charAt(pos)))) {
                continue;
            }
            if(discrepencies.get(pos).equalsIgnoreCase("*")){
            	continue;
            }
            //who had the same discrepancy at this pos?
            boolean isOK = false;
            for (String otherType : allOtherTypes) {
                Map<Integer, String> otherDiscrepencies = discrepancyPositions.get(otherType);
                if (otherDiscrepencies.containsKey(pos) && discrepencies.get(pos).equals(otherDiscrepencies.get(pos))) {
                    isOK = true;
                }
            }
            // Type2's differences are consulted only for a heterozygous call.
            if (!isOK && !type1.equals(type2)) {
                Map<Integer, String> otherDiscrepencies = discrepancyPositions.get(type2);
                if (otherDiscrepencies.containsKey(pos) && discrepencies.get(pos).equals(otherDiscrepencies.get(pos))) {
                    isOK = true;
                }
            }
            if (!isOK) {
                diffCount++;
                String coverage= String.valueOf(matchStatistics.getCoverageString().charAt(pos));
                if(coverage.equals(" ") || coverage.equals(".") || Integer.valueOf(coverage) >= 5) strongCount++;
            }
        }
        if(strongCount > 2) return false; 
        return true;
    }
    

    /**
     * Splits every match into other-gene candidates and main candidates by the text before '*';
     * these lists feed the candidate CSV.
     */
    private static void setCanadidateResult(Map<String, MatchStatistics> matches, LocusExon locusExon, LocusExonResult sampleExonResult) {
        List<String> otherTypeNames = locusExon.getOtherTypeNames();
        for (String type : matches.keySet()) {
            if (otherTypeNames.contains(type.split("\\*")[0])) {
                sampleExonResult.addOtherCandidateTypes(type);
            } else {
                sampleExonResult.addCandidateTypes(type);
            }
        }
    }

    /**
     * Lays out one JPEG: coverage charts five to a row, then a log line, a ranking table and an
     * alignment table. It stores the file name as the result's coverage and detail links. Each
     * section derives its vertical start from getChartHeight, so changing the chart row height
     * moves all of them.
     */
    private static void drawImage(File outputImage, Map<String, MatchStatistics> matches, LocusExonResult sampleExonResult, String refString, LocusExon locusExon, String sample) {
        BufferedImage bufferedImage = initializeBufferedImage(matches.size(), locusExon, refString);
        Graphics2D graphics2D = initializeGraphics2D(bufferedImage);
        drawGrid(graphics2D, bufferedImage, matches.size(), sample, locusExon);
        int i = 0;
        for (String type : matches.keySet()) {
            drawType(graphics2D, bufferedImage, type, matches.get(type), sampleExonResult, i, matches.size(), matches, locusExon);
            i++;
        }
        //log
        graphics2D.setColor(Color.BLACK);
        int yanchor = getChartHeight(matches.size());
        if (sampleExonResult.getLog() != null) {
            // Confirmed calls prefix the log with "Log: Confirmed.", others with "Warning:"; the
            // data-use line is appended when present.
            graphics2D.drawString((sampleExonResult.isFirm() ? "Log: Confirmed. " : "Warning: ") + sampleExonResult.getLog() + (sampleExonResult.getDataUsed() == null ? "" : ", " + sampleExonResult.getDataUsed()), 20, yanchor + 40);
        } else {
            graphics2D.drawString((sampleExonResult.isFirm() ? "Log: Confirmed" : "Warning: Unsure") + (sampleExonResult.getDataUsed() == null ? "" : ", " + sampleExonResult.getDataUsed()), 20, yanchor + 40);
        }
        //table and alignment
        drawRankingTable(graphics2D, bufferedImage, matches, sampleExonResult, locusExon);
        drawAlignmentTable(graphics2D, bufferedImage, matches, sampleExonResult, refString, locusExon);
        writeImageToFile(bufferedImage, outputImage);
        sampleExonResult.setCoverageUrl(outputImage.getName());
        sampleExonResult.setDetailUrl(outputImage.getName());
    }



    private static final int LINE_WIDTH = 2;
    private static final int TABLE_NAME_WIDTH = 180;

    /**
     * Draws coverage strings as text rows under a row of position numbers, one row per match, 22
     * pixels apart. Each base takes the width of "123", because formatAlignmentForImage pads every
     * character to three.
     */
    private static void drawCoverageTable(Graphics2D graphics2D,
                        BufferedImage bufferedImage,
                        Map<String, MatchStatistics> matches,
                                        LocusExonResult sampleExonResult,
                                        String refString,
                                        LocusExon locusExon) {
    	
        graphics2D.setColor(Color.BLACK);
        // Row offset counted in 22-pixel steps below a fixed 220-pixel top; it grows with twice
        // the number of matches.
        int alignmentOffset = 10 + matches.size() * 2 + 1;
        graphics2D.drawString("Coverage: ", 20, 220 + 20 * alignmentOffset + 2 * alignmentOffset);
        // print out alignment
        Font font = new Font("Monospaced",Font.PLAIN,12);
        graphics2D.setFont(font);
        String[] ref = refString.split("\t");
        FontMetrics fm = graphics2D.getFontMetrics();
        int width = 180 + fm.stringWidth(ref[1].trim() + " ") * 3;
        alignmentOffset ++;

        int sperationLineIndex = alignmentOffset;
        graphics2D.setColor(Color.GRAY);
        graphics2D.drawLine(20, 220 + 20 * (alignmentOffset-1) + 2 * alignmentOffset,
        		width, 220 + 20 * (alignmentOffset-1) + 2 * alignmentOffset);

        graphics2D.drawString("Position", 20, 220 + 20 * alignmentOffset + 2 * alignmentOffset);
        drawPositions(graphics2D, ref[1], 200, 220 + 20 * (alignmentOffset) + 2 * alignmentOffset, locusExon);
        alignmentOffset ++;
        int ybase = 220 + 20 * alignmentOffset + 2 * alignmentOffset;
        int i=0;
        for (String type : matches.keySet()) {
        	drawAlignment(graphics2D, bufferedImage,
                    type, matches.get(type),
                    sampleExonResult, i++, matches.size(), ybase, width, ref[1].trim(), false);
        }
        // The next horizontal rule goes after the last drawn match row.
        alignmentOffset += i;
        graphics2D.drawLine(20, 220 + 20 * (alignmentOffset-1) + 2 * alignmentOffset,
        		width, 220 + 20 * (alignmentOffset-1) + 2 * alignmentOffset);

        drawSeparationLine(graphics2D, 220 + 20 * (sperationLineIndex-1) + 2 * sperationLineIndex,
        		matches.size(), ref[1].length(), false);

    }

    /**
     * Draws a colour key for coverage digits 0 to 9, then the reference and every match base by
     * base in a monospaced font, each base on the background colour of its coverage digit. Every
     * tenth numbered position adds a gap and a position label; after ten such blocks the rows wrap
     * to a new band with repeated labels.
     */
    private static void drawAlignmentTable(Graphics2D graphics2D,
            BufferedImage bufferedImage,
            Map<String, MatchStatistics> matches,
            LocusExonResult sampleExonResult,
            String refString,
            LocusExon locusExon) {
    	 int TYPE_NAME_WIDTH = 180;

    	graphics2D.setColor(Color.BLACK);
        // Rows are 22 pixels apart (20 for text plus a 2-pixel gap), counted from the bottom of
        // the chart area; the starting offset grows with the number of matches so the table sits
        // below the ranking table.
        int alignmentOffset = 6 + matches.size() + 1;
        int yanchor = getChartHeight(matches.size());
        graphics2D.drawString("Alignments: ", 20, yanchor + 20 * alignmentOffset + 2 * alignmentOffset);
        alignmentOffset ++;
        graphics2D.drawString("Coverage Color key: ", 20, yanchor + 20 * alignmentOffset + 2 * alignmentOffset);
        for(int i = 0; i < 10; i++){
	        graphics2D.draw3DRect(TYPE_NAME_WIDTH+i*50,
	        		yanchor + 20 * alignmentOffset + 2 * alignmentOffset - 10,
	        		50,
	        		10,
	        		true);
	       
	        graphics2D.setColor(getBackGroundColor(String.valueOf(i).charAt(0)));
	        graphics2D.fill3DRect(TYPE_NAME_WIDTH+i*50,
	        		yanchor + 20 * alignmentOffset + 2 * alignmentOffset - 10,
	        		50,
	        		10,
	        		true);
	        
	        graphics2D.setColor(Color.GRAY);
	        graphics2D.drawString(i+"", TYPE_NAME_WIDTH+i*50 + 25, yanchor + 20 * alignmentOffset + 2 * alignmentOffset - 20);
        }
        // print out alignment
        Font font = new Font("Monospaced",Font.PLAIN,12);
        graphics2D.setFont(font);
        String[] ref = refString.split("\t");
        FontMetrics fm = graphics2D.getFontMetrics();
        alignmentOffset ++;
        int cDNAypos = yanchor + 20 * alignmentOffset + 2 * alignmentOffset;
        graphics2D.setColor(Color.GRAY);
        graphics2D.drawString("cDNA", 20, cDNAypos);
        alignmentOffset ++;
        int refIndex = alignmentOffset;
        graphics2D.drawString(ref[0].trim() +"-REF", 20, yanchor + 20 * (alignmentOffset) + 2 * alignmentOffset);
        int lineIndex = alignmentOffset;
        int c = 1;
        int ybase = yanchor + 20 * lineIndex + 2 * lineIndex;
        for (String type : matches.keySet()) {
        	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
        		Color customColor = new Color(204, 255, 204);
        		graphics2D.setColor(customColor);
        		graphics2D.fill3DRect(20, ybase + 20 * c + 2 * c - 20, fm.stringWidth(type), 20, true);
        		
        	}
        	
        	if(type.startsWith("DRB") && sampleExonResult.getOtherTypes()!=null
        			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
        		Color customColor = new Color(175, 238, 238);
        		graphics2D.setColor(customColor);
        		graphics2D.fill3DRect(20, ybase + 20 * c + 2 * c - 20, fm.stringWidth(type), 20, true);
        		
        	}
        	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
        		graphics2D.setColor(Color.BLACK);
        	} else {
        		graphics2D.setColor(Color.GRAY);
        	}
        	
        	graphics2D.drawString(type, 20, ybase + 20 * c + 2 * c);
        	c++;
        }
        
        int blockCount = 0;
        int start = locusExon.getStartNumber();
        // Each base advances by one character width of the monospaced font.
        int unit = fm.stringWidth("A");
        int yAnchor = yanchor + 20 * refIndex + 2 * refIndex;
        int lineCounter = 0;
        for (int i = 0; i < ref[1].length(); i ++) {

        	graphics2D.drawString(String.valueOf(ref[1].charAt(i)), TYPE_NAME_WIDTH + 20 + (lineCounter + blockCount)*unit, yAnchor);
        	drawBase(matches, TYPE_NAME_WIDTH + 20 + (lineCounter + blockCount)*unit, yAnchor, i, graphics2D);
        	// The label shows the position reached before this base; reference '.' columns do not
        	// advance the numbering, so they share a number with the base before them.
        	if (start % 10 == 0) {
        		blockCount ++;
        		graphics2D.drawString(" ", TYPE_NAME_WIDTH + 20 + (lineCounter + blockCount)*unit, yAnchor);
        		graphics2D.drawString(String.valueOf(start), 
                		TYPE_NAME_WIDTH + 20 + (lineCounter + blockCount)*unit - String.valueOf(start).length()*unit, 
                		cDNAypos);
        		
        	}
        	if (ref[1].charAt(i) != '.') {
        		start ++;
        	}
        	// On combined exons a bar on the label row marks the exon boundary.
        	if (locusExon.getExon().endsWith(EXON23) && start + 1 == ABC23_BOUNDARY) {
            	graphics2D.drawString("|", TYPE_NAME_WIDTH + 20 + (lineCounter + blockCount)*unit + 18, 
                		cDNAypos);
            }
        	lineCounter ++;
        	// Ten blocks of ten numbered positions fill one band; the next band starts (matches +
        	// 3) rows lower and restates the cDNA, reference and type labels.
        	if (blockCount>0 && blockCount%10 == 0) {
        		yAnchor += (matches.size() + 3) * 22;
        		graphics2D.drawString("cDNA", 20, yAnchor);
        		cDNAypos = yAnchor;
        		graphics2D.drawString(ref[0].trim() +"-REF", 20, yAnchor + 22);
        		int x = 2;
        		for (String type : matches.keySet()) {
        			if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
		        		Color customColor = new Color(204, 255, 204);
		        		graphics2D.setColor(customColor);
		        		graphics2D.fill3DRect(20, yAnchor + 20 * x + 2 * x + 2 - 20, fm.stringWidth(type), 20, true);
		        		
		        	}
		        	
		        	if(type.startsWith("DRB") && sampleExonResult.getOtherTypes()!=null
		        			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
		        		Color customColor = new Color(175, 238, 238);
		        		graphics2D.setColor(customColor);
		        		graphics2D.fill3DRect(20, yAnchor + 20 * x + 2 * x + 2 - 20, fm.stringWidth(type), 20, true);
		        		
		        	}
		        	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
		        		graphics2D.setColor(Color.BLACK);
		        	} else {
		        		graphics2D.setColor(Color.GRAY);
		        	}
		        	
		        	graphics2D.drawString(type, 20, yAnchor + 20 * x + 2 * x);
		        	x++;
        		}
        		
        		yAnchor += 22;
        		blockCount = 0;
        		lineCounter = 0;
        	}
        	
        }
    }

    /**
     * Draws base number index of every match in its own row, one row per match in map order. A
     * match whose coverage string is too short leaves its row blank but still counts the row, so
     * later rows stay aligned.
     */
    private static void drawBase(Map<String, MatchStatistics> matches, int x, int anchor, int index, Graphics2D graphics2D) {
        int line = 1;

        FontMetrics fm = graphics2D.getFontMetrics();
        for (String type : matches.keySet()) {
        	if (index >= matches.get(type).getCoverageString().length()) {
        		line++;
        		continue;
        	}
        	graphics2D.setColor(getBackGroundColor(matches.get(type).getCoverageString().charAt(index)));
        	// The background box sits just above the baseline, so the base letter is drawn over
        	// its coverage colour.
        	graphics2D.fillRect(x, anchor + 22*line - 8, fm.stringWidth("1"), 10);
            graphics2D.setColor(Color.BLACK);
            graphics2D.drawString(String.valueOf(matches.get(type).getAlignmentString().charAt(index)), x,
                    anchor + 22*line);
            line++;
        }
        graphics2D.setColor(Color.GRAY);
    }

    /**
     * Maps coverage digits to colours from red at 0 through yellows to green at 9; any other
     * character, such as a blank or '.', gets white.
     */
    private static Color getBackGroundColor(char coverage) {
        Color customColor = new Color(255, 255, 255);
        if (coverage == '0') {
            customColor = new Color(255, 51, 51);
        }
        if (coverage == '1') {
            customColor = new Color(255, 178, 102);
        }
        if (coverage == '2') {
            customColor = new Color(255, 255, 51);
        }
        if (coverage == '3') {
            customColor = new Color(255, 255, 153);
        }
        if (coverage == '4') {
            customColor = new Color(255, 255, 204);
        }
	    if (coverage == '5') {
	        customColor = new Color(204, 255, 204);
	    }
	    if (coverage == '6') {
	        customColor = new Color(153, 255, 153);
	    }
	    if (coverage == '7') {
	        customColor = new Color(102, 255, 102);
	    }
	    if (coverage == '8') {
	        customColor = new Color(51, 255, 51);
	    }
	    if (coverage == '9') {
	        customColor = new Color(0, 255, 0);
	    }
    
		return customColor;
	}

	/**
	 * Draws the left border and one vertical line per base plus a closing one, spaced by the width
	 * of "123"; alignment tables get one row more than coverage tables.
	 */
	private static void drawSeparationLine(Graphics2D graphics2D, int yStart, int MatchTypeNumber,
            int refStringLength, boolean isAlignment) {
        FontMetrics fm = graphics2D.getFontMetrics();
        int unit = fm.stringWidth("123");
        // left border
        graphics2D.drawLine(BOADER_WIDTH, yStart, BOADER_WIDTH,
                yStart + (STRING_HEIGHT + LINE_WIDTH) * (MatchTypeNumber+1));
        // per base position
        for (int i = 0; i <= refStringLength; i ++) {
        	graphics2D.drawLine(TYPE_NAME_WIDTH + BOADER_WIDTH + i*unit, yStart, 
        			TYPE_NAME_WIDTH + BOADER_WIDTH + i*unit,
        			yStart + (STRING_HEIGHT + LINE_WIDTH) * (MatchTypeNumber + (isAlignment?2:1)));
        }
	}

    static int POS_NUMBER_LENGTH = 3;
	/**
	 * Writes consecutive numbers from the exon start, padded to three characters so they line up
	 * with three-character base cells. On combined exons a bar and a label mark the exon boundary
	 * after that number.
	 */
	private static void drawPositions(Graphics2D graphics2D,
                                        String ref,
                                        int x, int y,
                                        LocusExon locusExon) {
        FontMetrics fm = graphics2D.getFontMetrics();
        int unit = fm.stringWidth("123");

        for (int i = 0; i < ref.length(); i++){
        	String val = String.valueOf(locusExon.getStartNumber() + i);
        	for (int j=0; j < POS_NUMBER_LENGTH-val.length(); j++) {
        		val += (" ");
        	}
            graphics2D.drawString(val, x + unit * i, y);
            if (locusExon.getExon().endsWith(EXON23) && locusExon.getStartNumber() + i == ABC23_BOUNDARY) {
            	graphics2D.drawLine(x + unit * (i+1), y - 40, x + unit * (i+1), y);
                graphics2D.drawString("Exon Boundry", x + unit * i, y - 40);
            }
        }
	}

	/**
	 * Pads every character to " x " so a string lines up with three-character position labels.
	 */
	private static String formatAlignmentForImage(String alignment) {
        StringBuilder ret = new StringBuilder();
        for(int i = 0; i<alignment.length();i++){
            ret.append(" ").append(alignment.charAt(i)).append(" ");
        }
        return ret.toString();
    }

	/**
	 * Column titles for combined-exon tables; other exons use the shorter set below.
	 */
	private static String[] HEADERS_CLASSI = {"Hap Type", "Exon2 Match Pairs",
    											"Exon3 Match Pairs",
    											"Coverage",
    											"Positions w >50% mismatch",
    											"#Bridge Reads"};
	private static String[] HEADERS_CLASSII = {"Hap Type", "Exon Match Pairs",
		"Coverage",
		"Positions w >50% mismatch",
		"Unique Pairs"};
	/**
	 * Layout sizes in pixels: IMAGE_WIDTH is the width of one coverage chart cell and
	 * ALIGNMENT_WIDTH the whole image width.
	 */
	private static final int TYPE_NAME_WIDTH = 180;
	private static final int IMAGE_WIDTH = 200;
	private static final int ALIGNMENT_WIDTH = 1110;
	private static final int IMAGE_HEIGHT = 200;
	private static final int BOADER_WIDTH = 20;
	private static final int STRING_HEIGHT = 20;
	private static final int MARKER_SIZE = 2;
	private static final int OFFSET = 0;
	   
    /**
     * The table starts 100 pixels below the charts, with 180-pixel columns. Called types are
     * shaded green and DRB other types light blue behind their rows; combined exons show per-exon
     * pair counts and bridge reads, other exons total and unique pairs.
     */
    private static void drawRankingTable(Graphics2D graphics2D,
										BufferedImage bufferedImage,
										Map<String, MatchStatistics> matches,
										LocusExonResult sampleExonResult,
										LocusExon locusExon) {
    	
        graphics2D.setColor(Color.BLACK);
        int yanchor = getChartHeight(matches.size());
        graphics2D.drawString("Detailed Result: ", 20, yanchor + 100);
        int ybase = yanchor + 100 + LINE_WIDTH + STRING_HEIGHT;
        
        String[] header = HEADERS_CLASSII;
    	if (locusExon.getExon().equals(EXON23)) {
    		header = HEADERS_CLASSI;
    	}
        for (int j=0; j < header.length; j++) {
        	int xbase = (BOADER_WIDTH + LINE_WIDTH + TYPE_NAME_WIDTH*j + LINE_WIDTH*j);
        	graphics2D.drawString(header[j], xbase, ybase);

        }
        
        ybase = yanchor + 100 + LINE_WIDTH*2 + STRING_HEIGHT*2;
        int ycount = 0;
        for (String type : matches.keySet()) {
        	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
        		Color customColor = new Color(204, 255, 204);
        		graphics2D.setColor(customColor);
        		// The shading for row k starts one row above its text baseline, so the fill sits
        		// behind the text.
        		graphics2D.fill3DRect(BOADER_WIDTH,
        				ybase + (ycount-1) * STRING_HEIGHT + (ycount + 1) *LINE_WIDTH,
        				TYPE_NAME_WIDTH*header.length,
        				STRING_HEIGHT,
        				true
        	        	);
        	        
        	}
        	
        	if(type.startsWith("DRB") && sampleExonResult.getOtherTypes()!=null
        			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
        		Color customColor = new Color(175, 238, 238);
        		graphics2D.setColor(customColor);
        		graphics2D.fill3DRect(BOADER_WIDTH,
        				ybase + (ycount-1) * STRING_HEIGHT + (ycount + 1) * LINE_WIDTH,
        				TYPE_NAME_WIDTH*header.length,
        				STRING_HEIGHT,
        				true
        	        	);
        	        
        	}
        	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
        		graphics2D.setColor(Color.BLACK);
        	} else {
        		graphics2D.setColor(Color.GRAY);
        	}
            graphics2D.drawString(type, OFFSET + LINE_WIDTH + BOADER_WIDTH, ybase + ycount*22);
            
            if (locusExon.getExon().equals(EXON23)) {
            	graphics2D.drawString(String.valueOf(matches.get(type).getNumPairsSupportExonA()),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*1 + LINE_WIDTH*2, ybase + ycount*22);
            	graphics2D.drawString(String.valueOf(matches.get(type).getNumPairsSupportExonB()),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*2 + LINE_WIDTH*3, ybase + ycount*22);
                graphics2D.drawString(String.valueOf(matches.get(type).getNumPosGoodCoverage()) + "/"
                		+ matches.get(type).getExonSize(),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*3 + LINE_WIDTH*4, ybase + ycount*22);
                graphics2D.drawString(matches.get(type).formatQuestionPostion(matches.get(type).getQuestionPos()),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*4 + LINE_WIDTH*5, ybase + ycount*22);
                graphics2D.drawString(getBridgeCount(matches.get(type), locusExon),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*5 + LINE_WIDTH*6, ybase + ycount*22);
            } else {
            	graphics2D.drawString(getNumberPairSupport(matches.get(type), locusExon),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*1 + LINE_WIDTH*2, ybase + ycount*22);
                graphics2D.drawString(String.valueOf(matches.get(type).getNumPosGoodCoverage()) + "/"
                		+ matches.get(type).getExonSize(),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*2 + LINE_WIDTH*3, ybase + ycount*22);
                graphics2D.drawString(matches.get(type).formatQuestionPostion(matches.get(type).getQuestionPos()),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*3 + LINE_WIDTH*4, ybase + ycount*22);
                graphics2D.drawString(String.valueOf(matches.get(type).getNumPairsUnique()),
                		OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*4 + LINE_WIDTH*5, ybase + ycount*22);
                
            }
            
            ycount++;
        }
        
        // Grid: matches + 2 horizontal lines frame the header and the rows, while vertical lines
        // span only the first matches + 1 row slots.
        for (int i = 0; i < matches.size() + 2; i++) {
        	ybase = yanchor + 100 + LINE_WIDTH + i*STRING_HEIGHT + i*LINE_WIDTH;
            if (i<matches.size()+1) {
		        for (int j=0; j<header.length+1; j++) {
		        	int xbase = OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*j;
		        	graphics2D.drawLine(xbase,
		                    ybase,
		                    xbase,
		                    ybase + STRING_HEIGHT + LINE_WIDTH);
		        }
            }
            graphics2D.drawLine(OFFSET + BOADER_WIDTH,
	                    ybase,
	                    OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH*(header.length),
	                    ybase);
        }
        
        
    }
    
    /**
     * Only combined exons carry bridge reads; other exons show "-".
     */
    private static String getBridgeCount(MatchStatistics matchStatistics,
			LocusExon locusExon) {
    	if (locusExon.getExon().equals(EXON23)) {
    		return String.valueOf(matchStatistics.getBridgeCount());
    	} else {
    		return "-";
    	}
	}

	/**
	 * Combined exons show the per-exon counts as "a/b", other exons the total.
	 */
	private static String getNumberPairSupport(MatchStatistics matchStatistics,
			LocusExon locusExon) {
		if (locusExon.getExon().equals(EXON23)) {
    		return String.valueOf(matchStatistics.getNumPairsSupportExonA()) + "/" + matchStatistics.getNumPairsSupportExonB();
    	} else {
    		return String.valueOf(matchStatistics.getNumPairsSupport());
    	}
		
	}

	
    /**
     * Draws one text row of coverage or alignment for a match, shaded like the other tables, with
     * a horizontal rule above it.
     */
    private static void drawAlignment(Graphics2D graphics2D,
                        BufferedImage bufferedImage,
                        String type,
                        MatchStatistics matchStatistics,
                        LocusExonResult sampleExonResult,
                        int i, int numberToDraw, int ybase, int width, String refString, boolean isAlignment) {
    	FontMetrics fm = graphics2D.getFontMetrics();
    	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
    		Color customColor = new Color(204, 255, 204);
    		graphics2D.setColor(customColor);
    		graphics2D.fill3DRect(20, ybase + (i-1) * 20 + (i + 1) *2, fm.stringWidth(refString)*3+180, 20, true);
    		
    	}
    	
    	if(type.startsWith("DRB") && sampleExonResult.getOtherTypes()!=null
    			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
    		Color customColor = new Color(175, 238, 238);
    		graphics2D.setColor(customColor);
    		graphics2D.fill3DRect(20, ybase + (i-1) * 20 + (i + 1) *2, fm.stringWidth(refString)*3+180, 20, true);
    		
    	}
    	if(type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())){
    		graphics2D.setColor(Color.BLACK);
    	} else {
    		graphics2D.setColor(Color.GRAY);
    	}
    	String alignment = formatAlignmentForImage(isAlignment?matchStatistics.getAlignmentString():matchStatistics.getCoverageString());
    	
    	graphics2D.drawString(type, 20, ybase + 20 * i + 2 * i);
        graphics2D.drawString(alignment, 200, ybase + 20 * i + 2 * i);
        graphics2D.drawLine(20, ybase + 20 * (i-1) + 2 * i, width, ybase + 20 * (i-1) + 2 * i);

    }
    
    /**
     * Draws one coverage chart cell. Cells sit five to a row, 200 pixels wide and 260 apart, e.g.
     * match index 7 goes to row 1, column 2, at x 420 and y 480. Called types are green and red,
     * DRB other types blue and other types orange. When both calls exist, uncalled main types are
     * coloured after the call they resemble; otherwise they are gray.
     */
    private static void drawType(Graphics2D graphics2D,
                        BufferedImage bufferedImage,
                        String type,
                        MatchStatistics matchStatistics,
                        LocusExonResult sampleExonResult,
                        int index,
                        int numberToDraw,
                        Map<String, MatchStatistics> matches,
                        LocusExon locusExon) {
    	
        graphics2D.setColor(Color.GRAY);
        
        // '.' columns are dropped and blanks read as zero, so every remaining character is a digit
        // the plot can scale; the height is 20 pixels per coverage level.
        String coverage = matchStatistics.getCoverageString().replaceAll("\\.", "").replace(' ', '0');
        // draw image box by box
        int row = index / 5;
        int rowIndex = index % 5;

        int xbase = 20 + rowIndex * 200;
        int ybase = 220 + row * 260;

        float yunit = 20;
        // The horizontal step spreads the whole cleaned string across the 200-pixel cell.
        float xunit = (float)IMAGE_WIDTH/(float)coverage.length();
        
        // green if it is the winner
        if (sampleExonResult.getType1() != null && sampleExonResult.getType1().equals(type)) {
            graphics2D.setColor(Color.GREEN);
            drawCoverageString(graphics2D, coverage, xbase, ybase, yunit, xunit);
        } else if (sampleExonResult.getType2() != null && sampleExonResult.getType2().equals(type)){
            graphics2D.setColor(Color.RED);
            drawCoverageString(graphics2D, coverage, xbase, ybase, yunit, xunit);
        } 
    	else if (type.startsWith("DRB") && sampleExonResult.getOtherTypes()!=null
            			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
            graphics2D.setColor(Color.BLUE);
            drawCoverageString(graphics2D, coverage, xbase, ybase, yunit, xunit);
        } 
        else if (sampleExonResult.getOtherTypes()!=null
        			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
        	graphics2D.setColor(Color.ORANGE);
        	drawCoverageString(graphics2D, coverage, xbase, ybase, yunit, xunit);
        	
        } else if (sampleExonResult.getType1() != null && sampleExonResult.getType2() != null) {

        	// For combined exons the first 270 columns and the rest are compared separately, so
        	// each exon can resemble a different call.
        	if (locusExon.getExon().equals(EXON23)) {
        		describeMatchType(sampleExonResult, type, matches, graphics2D, xbase, ybase, yunit, xunit, 0, 270);
                describeMatchType(sampleExonResult, type, matches, graphics2D, xbase, ybase, yunit, xunit, 270, matchStatistics.getCoverageString().length());
        	} else {
        		describeMatchType(sampleExonResult, type, matches, graphics2D, xbase, ybase, yunit, xunit, 0, matchStatistics.getCoverageString().length());
        	}
        	
        } else {
        	drawCoverageString(graphics2D, coverage, xbase, ybase, yunit, xunit);
        }
        graphics2D.setStroke(new BasicStroke(1.0f));
        if((sampleExonResult.getType1() != null && sampleExonResult.getType1().equals(type))
        		|| (sampleExonResult.getType2() != null && sampleExonResult.getType2().equals(type) )){
            graphics2D.setColor(Color.BLACK);
        } else {
        	graphics2D.setColor(Color.GRAY);
        }
        if((sampleExonResult.getType1() != null && sampleExonResult.getType1().equals(type))
        		|| (sampleExonResult.getType2() != null && sampleExonResult.getType2().equals(type) )){
        	FontMetrics fm = graphics2D.getFontMetrics();
        	int width = fm.stringWidth(type);
        	Color customColor = new Color(204, 255, 204);
    		graphics2D.setColor(customColor);
    		graphics2D.fill3DRect(xbase, ybase + 4, width + 2, 20, true);
            graphics2D.setColor(Color.BLACK);
        }
        if(type.startsWith("DRB") && sampleExonResult.getOtherTypes()!=null
        			&& sampleExonResult.getOtherTypes().indexOf(type)>-1){
        	FontMetrics fm = graphics2D.getFontMetrics();
        	int width = fm.stringWidth(type);
        	Color customColor = new Color(175, 238, 238);
    		graphics2D.setColor(customColor);
    		graphics2D.fill3DRect(xbase, ybase + 4, width + 2, 20, true);
            graphics2D.setColor(Color.BLACK);
        }
        graphics2D.drawString(type, xbase, ybase + 20);
        graphics2D.drawString(formatStatistics(matchStatistics), xbase,
                ybase + 40);
        graphics2D.setColor(Color.GRAY);

    }




	/**
	 * Colours an uncalled type's coverage line after the call or other type it resembles. Score 1
	 * is the longest matching prefix, score 2 the matches after that prefix, and score 3 all
	 * matches. If prefix plus suffix cover every column, the line switches colour at the end of
	 * the prefix. If they only beat the best whole match, it also switches and ticks columns that
	 * match neither. Otherwise it takes the closest whole match and ticks its mismatches.
	 */
	private static void describeMatchType(LocusExonResult sampleExonResult, String type, 
			Map<String, MatchStatistics> matches, Graphics2D graphics2D, int xbase, 
			int ybase, float yunit, float xunit, int start, int end) {

		String aliString = matches.get(type).getAlignmentString().substring(start, end);
		
		List<String> testTypes = new ArrayList<String>();
		testTypes.add(sampleExonResult.getType1());
		if(!sampleExonResult.getType1().equals(sampleExonResult.getType2()))
			testTypes.add(sampleExonResult.getType2());
		if(sampleExonResult.getOtherTypes() != null ){
			for(String otherType: sampleExonResult.getOtherTypes().split(","))
				testTypes.add(otherType);
		}

		// length of the matching prefix for each candidate type
		Map<Integer, List<String>> scoreMap1 = new HashMap<Integer, List<String>>();
		// Every test type is recorded under each prefix length it reaches, so the largest key
		// holds the types with the longest prefix, first in test order. For example, "ACGT"
		// against "ACTT" stops at 2 and against "ACGA" at 3.
		for(String testType: testTypes){
			String aAliString = matches.get(testType).getAlignmentString().substring(start, end);
			int i=0, score = 0;
			for(i=0;  i< aliString.length(); i++) {
				if(aliString.charAt(i) == aAliString.charAt(i)){
					score++;
					if(!scoreMap1.containsKey(score)){
						scoreMap1.put(score, new ArrayList<String>());
					}
					scoreMap1.get(score).add(testType);
				}else{
					if(!scoreMap1.containsKey(score)){
						scoreMap1.put(score, new ArrayList<String>());
					}
					scoreMap1.get(score).add(testType);
					break;
				}
			}
		}

		// Keys are boxed Integers, so sorting puts the highest score last.
		Object[] scores1 = scoreMap1.keySet().toArray();
		Arrays.sort(scores1);
		String cType1 = scoreMap1.get(scores1[scores1.length-1]).get(0);

		// matches after the best prefix
		Map<Integer, List<String>> scoreMap2 = new HashMap<Integer, List<String>>();
		for(String testType: testTypes){
			String aAliString = matches.get(testType).getAlignmentString().substring(start, end);
			int i=0, score = 0;
			// Score 2 counts matches from the best prefix length onward for every test type,
			// whether or not that type had the prefix.
			for(i=(int)scores1[scores1.length-1];  i< aliString.length(); i++) {
				if(aliString.charAt(i) == aAliString.charAt(i)){
					score++;
				}
			}
			if(!scoreMap2.containsKey(score)){
				scoreMap2.put(score, new ArrayList<String>());
			}
			scoreMap2.get(score).add(testType);

		}

		Object[] scores2 = scoreMap2.keySet().toArray();
		Arrays.sort(scores2);
		String cType2 = scoreMap2.get(scores2[scores2.length-1]).get(0);

		// matches over the whole range
		Map<Integer, List<String>> scoreMap3 = new HashMap<Integer, List<String>>();
		for(String testType: testTypes){
			String aAliString = matches.get(testType).getAlignmentString().substring(start, end);
			int i=0, score = 0;
			for(i=0;  i< aliString.length(); i++) {
				if(aliString.charAt(i) == aAliString.charAt(i)){
					score++;
				}
			}
			if(!scoreMap3.containsKey(score)){
				scoreMap3.put(score, new ArrayList<String>());
			}
			scoreMap3.get(score).add(testType);
		}

		Object[] scores3 = scoreMap3.keySet().toArray();
		Arrays.sort(scores3);
		String cType3 = scoreMap3.get(scores3[scores3.length-1]).get(0);

		String coverage = matches.get(type).getCoverageString().substring(start, end).replace(' ', '0');
		// Exact split: e.g. with 270 columns, a best prefix of 120 and 150 matches after it, the
		// type reads as cType1 followed by cType2.
		if((int)scores2[scores2.length-1] + (int)scores1[scores1.length-1]== aliString.length()) {

			System.out.println("find recomb " + type + " = " + cType1 +"+"+cType2+" "+(int)scores1[scores1.length-1]+" "+(int)scores2[scores2.length-1]);

			graphics2D.setColor(getTypeColor(sampleExonResult, cType1));
			for(int i=0; i<coverage.length()-1; i++){
				// Segments touching an uncovered '.' column are skipped, leaving gaps in the line.
				if(coverage.charAt(i) != '.' && coverage.charAt(i+1) != '.'){
					if(i== (int)scores1[scores1.length-1]){
						graphics2D.setColor(getTypeColor(sampleExonResult, cType2));
					}

					graphics2D.setStroke(new BasicStroke(STROKE_SIZE));
					graphics2D.drawLine(xbase + Math.round( (i+start )*xunit), 
							Math.round(ybase - yunit *  Integer.valueOf(String.valueOf(coverage.charAt(i)))),
							xbase + Math.round((i+start+1)*xunit), 
							Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i+1)))));
				}
			}


		}else if((int)scores2[scores2.length-1] + (int)scores1[scores1.length-1] > (int)scores3[scores3.length-1]){
			System.out.println("find ~recomb " + type + " ~= " + cType1+"+"+cType2);

			graphics2D.setColor(getTypeColor(sampleExonResult, cType1));
			for(int i=0; i<coverage.length()-1; i++){
				if(coverage.charAt(i) != '.' && coverage.charAt(i+1) != '.'){

					if(i== (int)scores1[scores1.length-1]){
						graphics2D.setColor(getTypeColor(sampleExonResult, cType2));
					}

					graphics2D.setStroke(new BasicStroke(STROKE_SIZE));
					graphics2D.drawLine(xbase + Math.round((i+start)*xunit), 
							Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i)))),
							xbase + Math.round((i+start+1)*xunit), 
							Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i+1)))));
				}
			}

			// Short dark ticks mark covered columns where the type matches neither source.
			for(int i=0; i<coverage.length()-1; i++){
				if(coverage.charAt(i) != '.' && coverage.charAt(i+1) != '.'){
					if(aliString.charAt(i) != matches.get(cType1).getAlignmentString().substring(start, end).charAt(i) &&
							aliString.charAt(i) != matches.get(cType2).getAlignmentString().substring(start, end).charAt(i)){
						graphics2D.setColor(Color.DARK_GRAY);
						graphics2D.setStroke(new BasicStroke(1));
						graphics2D.drawLine(xbase + Math.round( (i+start ) * xunit), 
								Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i)))) - 2 ,
								xbase + Math.round( (i+start) * xunit), 
								2 + Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i)))));
					}

				}
			}


		}else{
			System.out.println("not recomb " + type + " ~= " + cType3+" "+(aliString.length()-(int)scores3[scores3.length-1]));
			Color color = getTypeColor(sampleExonResult, cType3);
			graphics2D.setColor(color);

			for(int i=0; i<coverage.length()-1; i++){
				if(coverage.charAt(i) != '.' && coverage.charAt(i+1) != '.') {
					graphics2D.setStroke(new BasicStroke(STROKE_SIZE));
					graphics2D.drawLine(xbase + Math.round((i+start)*xunit), 
							Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i)))),
							xbase + Math.round((i+start+1)*xunit), 
							Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i+1)))));

				}
			}

			for(int i=0; i<coverage.length()-1; i++){
				if(coverage.charAt(i) != '.' && coverage.charAt(i+1) != '.'){
					if(aliString.charAt(i) != matches.get(cType3).getAlignmentString().substring(start, end).charAt(i)){
						graphics2D.setColor(Color.DARK_GRAY);
						graphics2D.setStroke(new BasicStroke(1));
						graphics2D.drawLine(xbase + Math.round( (i+start ) * xunit), 
								Math.round(ybase - yunit * getValue(coverage, i)) - 2 ,
								xbase + Math.round( (i+start) * xunit), 
								2 + Math.round(ybase - yunit * getValue(coverage, i)) );
					}

				}
			}



		}
	}

	/**
	 * Returns the digit at i, or the next covered digit after a '.', or 0 if none follows.
	 */
	private static int getValue(String coverage, int i){
		if(coverage.charAt(i) != '.')
			return Integer.valueOf(String.valueOf(coverage.charAt(i)));
		else{
			for(int x=i+1; x<coverage.length(); x++){
				if(coverage.charAt(x) != '.')
					return Integer.valueOf(String.valueOf(coverage.charAt(x)));
			}
		}
		return 0;

	}
	/**
	 * Colour order mirrors drawType: Type1 green, Type2 red, DRB other types blue, other types
	 * orange, everything else gray; the first matching rule wins.
	 */
	private static Color getTypeColor(LocusExonResult sampleExonResult, String type) {

		if(sampleExonResult.getType1() != null && sampleExonResult.getType1().equals(type)){
			return Color.GREEN;
		}

		if(sampleExonResult.getType2() != null  && sampleExonResult.getType2().equals(type)){
			return Color.RED;
		}
		if(type.startsWith("DRB") && 
				sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().indexOf(type)>-1)
			return Color.BLUE;

		if(sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().indexOf(type)>-1)
			return Color.ORANGE;

		return Color.GRAY;
	}


	/**
	 * Joins consecutive digits into a polyline at 20 pixels per level, so level 9 reaches 180
	 * pixels above the base line.
	 */
	private static void drawCoverageString(Graphics2D graphics2D,
			String coverage, int xbase, int ybase, float yunit, float xunit) {

		for(int i=0; i<coverage.length()-1; i++){
			graphics2D.setStroke(new BasicStroke(STROKE_SIZE));
			graphics2D.drawLine(xbase + Math.round(i*xunit), 
					Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i)))),
					xbase + Math.round((i+1)*xunit), 
					Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i+1)))));
		}
	}

	/**
	 * Chart caption of well-covered positions over exon size, e.g. "(268/270)".
	 */
	private static String formatStatistics(MatchStatistics matchStatistics) {
		String ret = "(" +  matchStatistics.getNumPosGoodCoverage()  + "/"
				+ matchStatistics.getExonSize() + ")";
		return ret;
	}

	/**
	 * Writes the image with the first JPEG writer ImageIO offers. An IOException is printed, not
	 * rethrown, and the stream is closed and the writer released either way.
	 */
	public static void writeImageToFile(BufferedImage bufferedImage, File imageFile) {
		ImageWriter imageWriter = null;
		FileImageOutputStream fileImageOutputStream = null;

		try {
			fileImageOutputStream = new FileImageOutputStream(imageFile);
			imageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fileImageOutputStream != null){
				try {
					fileImageOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(imageWriter != null){
				imageWriter.dispose();
			}
		}
	}

	/**
	 * Draws the header line and, for each chart row, the axis, ticks for levels 0 to 9 every 20
	 * pixels, and a divider after each cell. Rows hold up to five cells, so 7 matches give rows of
	 * 5 and 2.
	 */
	private static void drawGrid(Graphics2D graphics2D, BufferedImage bufferedImage, int numberToDraw, 
			String sample, LocusExon locusExon){
		int cellWidth = 200, cellHeight = 200, pixelsInValue = 20, gridWidth=2, wrap;

		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("Sample : " +sample+ ", Locus : " + locusExon.getLocus() + ", "+locusExon.getExon(), 5, 15);

		graphics2D.setColor(Color.LIGHT_GRAY);
		wrap = numberToDraw % 5 == 0 ? numberToDraw/5 : numberToDraw/5+1;

		int xanchor=20, yanchor=200+20;
		for(int i=0; i<wrap; i++){

			graphics2D.setColor(Color.LIGHT_GRAY);
			graphics2D.draw3DRect(xanchor, yanchor + i*260,
					cellWidth*Math.min(5, numberToDraw-i*5), gridWidth, true);
			graphics2D.fill3DRect(xanchor, yanchor+ i*260, 
					cellWidth*Math.min(5, numberToDraw-i*5), gridWidth, true);

			graphics2D.draw3DRect(20, 20 + i*260, gridWidth, cellHeight, true);
			graphics2D.fill3DRect(20, 20+ i*260, gridWidth, cellHeight, true);

			graphics2D.setColor(Color.BLACK);
			int ybase = yanchor + i*260;
			for(int x=0; x<10; x++){
				graphics2D.drawLine(20, ybase - x*pixelsInValue, 20+gridWidth, ybase - x* pixelsInValue);
				graphics2D.drawString(x+"", 5, ybase - x*pixelsInValue);	
			}

			for(int x=0; x<Math.min(5, numberToDraw - i * 5); x++){
				graphics2D.drawLine(20+cellWidth*(x+1), ybase, 20+cellWidth*(x+1), ybase-cellHeight);	
			}
		}
	}

	/**
	 * Clears the image to white and turns on antialiasing; every drawing routine shares this one
	 * context, so colour, font and stroke changes carry over from one routine to the next.
	 */
	public static Graphics2D initializeGraphics2D(BufferedImage bufferedImage){
		Graphics2D graphics2D = bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON);

		return graphics2D;
	}

	/**
	 * The width is fixed and the height comes from getImageHeight; the pixels use 5 bits per
	 * colour channel.
	 */
	public static BufferedImage initializeBufferedImage(int numberToDraw, LocusExon locusExon, String refString){
		BufferedImage bufferedImage = new BufferedImage(getImageWidth(numberToDraw, locusExon), 
				getImageHeight(numberToDraw, refString),
				BufferedImage.TYPE_USHORT_555_RGB); 	
		return bufferedImage;
	}


	/**
	 * Height of the chart area at 260 pixels per row of five cells, e.g. 11 matches need 3 rows
	 * and 780 pixels.
	 */
	private static int getChartHeight(int numberToDraw) {
		int wrap = numberToDraw % 5 == 0 ? numberToDraw/5 : numberToDraw/5+1;
		int height = 260 * wrap;
		return height;
	}

	/**
	 * Sums the chart rows, space for log and table rows, the alignment bands and a 200-pixel
	 * margin. There is one band per started 100 characters of the reference line, each with
	 * matches + 6 rows of 21 pixels. For 7 matches and a 280-character reference line: 520 + 320 +
	 * 32 + 819 + 200 = 1891.
	 */
	private static int getImageHeight(int numberToDraw, String refString) {
		int wrap = numberToDraw % 5 == 0 ? numberToDraw/5 : numberToDraw/5+1;
		int height = 260 * wrap 
				+ 2*20 * (numberToDraw+1)
				+ 2* 2* (numberToDraw+1)
				+ (refString.length()/100 + 1) * (numberToDraw+6)*21
				+ 200;

		return height;
	}


	private static int getImageWidth(int numberToDraw, LocusExon locusExon) {
		return ALIGNMENT_WIDTH;
	}

	/**
	 * E.g. sample S1 at DQA1 exon2 gives "S1-DQA1-exon2.jpg"; drawImage also stores this name as
	 * the result's image link.
	 */
	private static String getImageName(String sample, LocusExon locusExon){
		String ret = sample+"-"+locusExon.getLocus()+"-"+locusExon.getExon()+".jpg";
		return ret;
	}

	/**
	 * Reduces the DRB3/4/5 other types to the reported set. With several genes it keeps one type
	 * per gene (the first listed), sorted by name; with one gene, formatSingleLocus keeps up to
	 * two types by support. checkIfConfirm then sets the other-type firm flag. For example,
	 * "DRB3*a,DRB3*b,DRB4*c" becomes "DRB3*a,DRB4*c".
	 */
	private static void determinDRB345types(LocusExonResult sampleExonResult, Map<String, MatchStatistics> perfectMatches,
			LocusExon locusExon) {
		if(sampleExonResult.getOtherTypes() == null 
				|| sampleExonResult.getOtherTypes().trim().length() == 0)
			return;

		String[] types = sampleExonResult.getOtherTypes().split(",");
		// A single type skips regrouping but is still checked.
		if(types.length == 1){
			checkIfConfirm(types, perfectMatches, sampleExonResult, locusExon);
			return;
		}
		Map<String, List<String>> typeMap = new LinkedHashMap<String, List<String>>();
		for(String type: types){
			String name = type.split("\\*")[0];
			if(!typeMap.containsKey(name)){
				typeMap.put(name, new ArrayList<String>());
			}
			typeMap.get(name).add(type);
		}

		if(typeMap.size() > 1){
			sampleExonResult.setOtherTypes(formatAndOrder(typeMap));
		}else{
			sampleExonResult.setOtherTypes(formatSingleLocus(typeMap, perfectMatches));
		}
		checkIfConfirm(sampleExonResult.getOtherTypes().split(","), perfectMatches, sampleExonResult, locusExon);
	}

	/**
	 * Starts firm and clears it if any type lacks enough clean support, has question positions
	 * outside the ignored list, or if three or more types remain. A type without perfect-match
	 * statistics fails both checks.
	 */
	private static void checkIfConfirm(String[] types,
			Map<String, MatchStatistics> perfectMatches, LocusExonResult sampleExonResult, LocusExon locusExon) {
		sampleExonResult.setOtherTypeFirm(true);
		for(String type: types){
			boolean isEnoughPopulation = checkFirmPopulation(type, perfectMatches.get(type), sampleExonResult, true);
			boolean isContainQuestionPos = checkQuestionPosition(type, perfectMatches.get(type), locusExon, sampleExonResult,true);
			if(!isEnoughPopulation ||  isContainQuestionPos){
				sampleExonResult.setOtherTypeFirm(false);
			}	
		}
		if(types.length >=3){
			addToOtherLog(sampleExonResult, "more than 2 types exist,");
			sampleExonResult.setOtherTypeFirm(false);
		}
	}

	/**
	 * Keeps the first type with statistics as top and adds following types whose support times 2.5
	 * exceeds the top's, stopping at two or at the first that falls short. With a top of 100, a 45
	 * is kept (112.5) and a 39 stops the scan (97.5). If no type has statistics, the first listed
	 * type is returned alone; otherwise the kept names are sorted.
	 */
	private static String formatSingleLocus(Map<String, List<String>> typeMap,
			Map<String, MatchStatistics> perfectMatches) {
		String types = "";

		List<String> topNames = new ArrayList<String>();
		int count=0;
		int topCount=0;
		for(String name: typeMap.keySet()){
			List<String> thistypes = typeMap.get(name);
			for(String tt: thistypes){
				MatchStatistics stats = perfectMatches.get(tt);
				if(stats == null)
					continue;
				if(count == 0){
					topNames.add(tt);
					count++;
					topCount = stats.getNumPairsSupport();
				}
				else{
					if(stats.getNumPairsSupport() * 2.5 > topCount){
						topNames.add(tt);
						count++;
						if(count >=2)
							break;
						
					}else
						break;
				}
			}
		}
		if(topNames.size() == 0){
			for(String name: typeMap.keySet()){
				List<String> thistypes = typeMap.get(name);
				for(String tt: thistypes){
					return tt;
				}
			}
		}


		Object[] names = topNames.toArray();
		Arrays.sort(names);

		for(Object name:  names){
			types += name + ",";
		}

		return types.substring(0, types.length()-1);
	}

	/**
	 * Keeps the first type listed for each gene and sorts the result by name.
	 */
	private static String formatAndOrder(Map<String, List<String>> typeMap) {
		//type1, type2 sort here
		List<String> tt = new ArrayList<String>();
		for(String name: typeMap.keySet()){
			List<String> thistypes = typeMap.get(name);
			tt.add(thistypes.get(0));
		}

		Object[] names = tt.toArray();
		Arrays.sort(names);

		String types = "";
		for(Object name: names){
			types += name + ",";
		}
		return types.substring(0, types.length()-1);
	}

	/**
	 * Fallback when the call is not firm. Type1 becomes the first main match in map order, and
	 * Type2 the next whose support times 5 exceeds Type1's, e.g. against 100 a type with 21
	 * qualifies and one with 20 does not; otherwise the call is homozygous. The log is reset to
	 * "useNatureOrder" first, and logWarnings then rebuilds the warnings.
	 */
	private static void resetResultWithNatureOrder(LocusExon locusExon, LocusExonResult sampleExonResult,
			Map<String, MatchStatistics> matches) {
		sampleExonResult.setLog("useNatureOrder");

		sampleExonResult.setType1(null);
		sampleExonResult.setType2(null);

		List<String> otherTypeNames = locusExon.getOtherTypeNames();
		int topCount=0;
		int typeCount = 0;
		for(String type:matches.keySet()){

			// Other-gene types never become main calls.
			if(otherTypeNames.contains(type.split("\\*")[0]))
				continue;


			if(sampleExonResult.getType1() == null){
				sampleExonResult.setType1(type);
				typeCount++;
				topCount=matches.get(type).getNumPairsSupport();
			}
			else if(sampleExonResult.getType2() == null){

				if(matches.get(type).getNumPairsSupport() * 5 > topCount) {
					sampleExonResult.setType2(type);
					typeCount++;
				}
			}

			if(typeCount >= 2)
				break;
		}
		if(sampleExonResult.getType2() == null){
			sampleExonResult.setType2(sampleExonResult.getType1());
		}

		// Only reached when no main type exists at all.
		if(sampleExonResult.getType1() == null && sampleExonResult.getType2() == null)
			return;
		logWarnings(locusExon, sampleExonResult, matches);

	}

	/**
	 * Re-runs the population, question-position and drop-off checks for the fallback call only to
	 * log their reasons; the results do not change firmness. For two different types the
	 * support-ratio check is logged as well.
	 */
	private static void logWarnings(LocusExon locusExon, LocusExonResult sampleExonResult,
			Map<String, MatchStatistics> mainMatches) {

		logForType(sampleExonResult.getType1(), locusExon, sampleExonResult, mainMatches);
		if(!sampleExonResult.getType1().equals(sampleExonResult.getType2())
				&& sampleExonResult.getType2() != null){

			logForType(sampleExonResult.getType2(), locusExon, sampleExonResult, mainMatches);


			passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()),
					sampleExonResult.getType2(),  mainMatches.get(sampleExonResult.getType2()), sampleExonResult);
		}
	}

	private static void logForType(String type, LocusExon locusExon, LocusExonResult sampleExonResult, 
			Map<String, MatchStatistics> mainMatches){

		checkFirmPopulation(type, mainMatches.get(type), sampleExonResult, false);
		checkQuestionPosition(type, mainMatches.get(type), locusExon, sampleExonResult, false);
		checkDropOff(type, mainMatches.get(type), sampleExonResult);
	}


	
	
	
	/**
	 * Combined-exon calling by the number of main matches. None falls back to relaxed top data,
	 * and one is homozygous. Two are homozygous when they share the first allele field and one is
	 * a by-product of the other, else heterozygous. More than two go to
	 * identifyTrueTypesCombineExon. A homozygous outcome is finally checked for allele drop-out.
	 */
	private static void workForCombinedExon(LocusExon locusExon, Map<String, String> sequences, Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches) {

		if (mainMatches.size() == 0) {
			getTopPerfectData(locusExon, matches, sampleExonResult);
		} else if (mainMatches.size() == 1) { // homozygous
			generateHomoResult(mainMatches, sampleExonResult);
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
			
			// Two types with the same first field, where one exon's support is equal and the other
			// is more than five times larger, are read as one allele plus its by-product.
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
				// Firm is set first and cleared if any check fails; the checks are joined with ||,
				// so evaluation and logging stop at the first failure.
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
			
			// With &&, the checks also stop at the first failure, so only its reason is logged.
			if(checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false) &&
					checkFirmPopulation(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult, false) &&
					!checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false)&&
					!checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult, false)&&
					passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult))
				sampleExonResult.setFirm(true);
			else sampleExonResult.setFirm(false);
		}
		// A homozygous call with too little support on an exon loses firmness, since one allele
		// may have dropped out.
		if (sampleExonResult.getType1()!=null&&sampleExonResult.getType1().equals(sampleExonResult.getType2()))
			checkPossibleAlleleDropoff(sampleExonResult.getType1(),matches.get(sampleExonResult.getType1()),sampleExonResult);
	}
	/**
	 * Compares the first two types in map order; e.g. a1 = a2 = 80 with b1 = 600 and b2 = 100
	 * gives true because 600 > 500. Only the first type may be the larger one.
	 */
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
		
		if (a1 == a2 && b1 > b2*5)
			return true;
		if(b1 == b2 && a1 > a2*5) return true;
		return false;
	}
	/**
	 * True only if the first two types share the field between '*' and the first ':'; a name
	 * without '*' throws.
	 */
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

	/**
	 * Calls a pair from more than two combined-exon matches. After filterMatches, types are split
	 * into two groups by min(exon A, exon B) support. With a top bridge count below 5, exon-count
	 * patterns decide; otherwise the same patterns are used with bridge reads. If neither sets a
	 * call, each group's best type is chosen by bridge count, chooseBest2ndType may supply a
	 * second type, and ties are logged.
	 */
	private static void identifyTrueTypesCombineExon(Map<String, MatchStatistics> inputMatches,
			LocusExonResult sampleExonResult, Map<String, String> sequences, LocusExon locusExon) {

		String type1 = null, type2 = null;
		Map<String, MatchStatistics> mainMatches = filterMatches(inputMatches);
		
		Map<String, MatchStatistics> mainMatchesA = new LinkedHashMap<String, MatchStatistics>();
		Map<String, MatchStatistics> mainMatchesB = new LinkedHashMap<String, MatchStatistics>();
		separateMatches(mainMatchesA, mainMatchesB, mainMatches);

		int maxBridgeCount1 = getMaxBridgeCount(mainMatchesA, mainMatches);
		int maxBridgeCount2 = 0;
		// Fewer than 5 bridge reads are treated as too few to link the two exons.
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
		
		// No second group, so a second allele is sought from support levels; failing that, the
		// call is homozygous.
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
		
		// Still no bridge evidence, so the pair is reported but flagged as ambiguous.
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

		// Both groups have more than one type tied on bridge reads and population; the pair is
		// kept, but the tie is logged.
		if (tighType1.size() > 1 && tighType2.size() > 1) {
			addToLog(sampleExonResult,
					"Ambiguity, bridge reads count same " + format(tighType1) + " and " + format(tighType2));
		}
		sampleExonResult.setType1(type1);
		sampleExonResult.setType2(type2==null?type1: type2);
	}
	
	/**
	 * Exon A is the first 270 bases and exon B the last 276 of each type's sequence, so sequences
	 * need at least 276 bases. The top support on each exon is found, then the best support among
	 * types whose exon sequence differs from the top one. A second value under 30, or below one
	 * eighth of the top, is dropped: e.g. a top of 400 and a second of 45 give 360 < 400. The call
	 * is then homozygous, one-sided, or a full pairing matching both exon sequences.
	 */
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
		// The top per exon uses a strict comparison, so the first type in map order wins ties.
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
			// Only exon B has a second allele, so type2 must have the top exon-A support and the
			// second exon-B support.
			type1= getBestMatches(mainMatches, 0);
			type2=getSecMatchesB(mainMatches,max1,sec2,type1);
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type2==null?type1: type2);
			if(type2==null) {
				addToLog(sampleExonResult, "Homo");
			}
			
		} else if(sec2==0) {
			// Only exon A has a second allele, so type2 must have the second exon-A support and
			// the top exon-B support.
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
			// With bridge reads, a competing pairing of the same count pattern with more bridge
			// reads replaces the call.
			if(sampleExonResult.getType1()!=null) checkOtherCombinationExist(sampleExonResult,mainMatches, max1,max2,sec1, sec2);
		}
	}


	//special cases when bridge reads exist 
	private static void checkOtherCombinationExist(LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches, int max1,
			int max2, int sec1, int sec2) {
		// Looks for any other pair whose exon counts match the same top and second values. If its
		// bridge total is higher, it becomes the call and the search restarts from it; if equal,
		// the tie is logged. Each switch strictly raises the bridge total, so the recursion ends.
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
				if(fullyCovered(numa1,numb1, numa2, numb2,max1, max2, sec1, sec2)&&!type1.equals(sampleExonResult.getType1())&&!type1.equals(sampleExonResult.getType2())){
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
	/**
	 * Same selection as setTypeWithCoverageWithBridge, except that without bridge reads any other
	 * pair fitting the same counts only logs an ambiguity.
	 */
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
			if(sampleExonResult.getType1()!=null&&otherCombinationExist(sampleExonResult,mainMatches, max1,max2,sec1, sec2))
				addToLog(sampleExonResult,"Ambiguity, due to no bridge reads");
		}
		
	}
	/**
	 * True if some pair whose first member is not already a call has exon counts matching the top
	 * and second values on both exons.
	 */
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
				if(fullyCovered(numa1,numb1, numa2, numb2,max1, max2, sec1, sec2)&&!type1.equals(sampleExonResult.getType1())&&!type1.equals(sampleExonResult.getType2()))
					return true;
				}
			
		}
		return false;
	}
	
	/**
	 * Picks the first ordered pair in map order whose exon A sequences are the top and second
	 * exon-A sequences and whose exon B sequences are the top and second exon-B ones, in any
	 * arrangement.
	 */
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
	 * Parameter names follow the int version, but here they hold exon sequences; the four checks
	 * cover both orders on each exon.
	 */
	private static boolean fullyCovered(String numa1, String numb1, String numa2, String numb2, String max1,
			String max2, String sec1, String sec2) {
		if(numa1.equals(max1)&&numa2.equals(sec1)&&numb1.equals(max2)&&numb2.equals(sec2)) return true;
		if(numa1.equals(sec1)&&numa2.equals(max1)&&numb1.equals(max2)&&numb2.equals(sec2)) return true;
		if(numa1.equals(max1)&&numa2.equals(sec1)&&numb1.equals(sec2)&&numb2.equals(max2)) return true;
		if(numa1.equals(sec1)&&numa2.equals(max1)&&numb1.equals(sec2)&&numb2.equals(max2)) return true;
		return false;
	}
	/**
	 * True when the two types' counts on each exon are exactly the top and second values in either
	 * order, e.g. exon A 400 and 50 and exon B 60 and 300, with tops 400 and 300 and seconds 50
	 * and 60.
	 */
	private static boolean fullyCovered(int numa1, int numb1, int numa2, int numb2, int max1, int max2, int sec1,
			int sec2) {
		
		if(Math.min(numa1,numa2)==Math.min(max1,sec1)&&Math.max(numa1,numa2)==Math.max(max1,sec1)&&Math.min(numb1,numb2)==Math.min(max2,sec2)&&Math.max(numb1,numb2)==Math.max(max2,sec2))
			return true;
		
		return false;
		
	}
	/**
	 * Returns the first other type whose exon-A count equals the second value and whose exon-B
	 * count equals the top; null if none.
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
	/**
	 * Returns the first other type whose exon-A count equals the top and whose exon-B count equals
	 * the second value; null if none.
	 */
	private static String getSecMatchesB(Map<String, MatchStatistics> mainMatches, int max1, int sec2, String type1) {
		for(String type:mainMatches.keySet()) {
			if(type.equals(type1)) continue;
			int numa = mainMatches.get(type).getNumPairsSupportExonA();
			int numb = mainMatches.get(type).getNumPairsSupportExonB();
			if(numa==max1&&numb==sec2) return type;
		}
		return null;
	}
	
	/**
	 * Keeps candidates whose support on both exons passes one of four tiers: above a sixth of the
	 * exon top and over 100 pairs, a fifth and over 80, a quarter and over 50, or a third and over
	 * 30. With an exon-A top of 600, 110 pairs pass the first tier. get2ndProductByExonDiff then
	 * picks one, which must also pass the coverage check.
	 */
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
		if(type2==null||!passCoverageCheck(mainMatches,type1,type2)) return null;
		return type2;
	}



	
	

	/**
	 * True when the alignments differ in length, or differ at a column where type2 has coverage of
	 * at least 2.
	 */
	private static boolean passCoverageCheck(Map<String, MatchStatistics> mainMatches,
			String type1, String type2) {
		String seq1 = mainMatches.get(type1).getAlignmentString();
		String seq2 = mainMatches.get(type2).getAlignmentString();
		if(seq1.length() != seq2.length()){
			return true;
		}
		for(int i=0;i<seq1.length();i++){
			// The coverage character is read as its digit value; a non-digit such as a blank or
			// '.' gives -1 and never reaches the threshold.
			if(seq1.charAt(i) != seq2.charAt(i) && Character.digit(mainMatches.get(type2).getCoverageString().charAt(i), 10) >=2){
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the highest candidate counts below the overall exon maxima. If either exon has none,
	 * the first candidate is returned, or null when there is none. Otherwise it returns the first
	 * candidate whose counts both differ from the called type's and each equal either that second
	 * value or the overall maximum.
	 */
	private static String get2ndProductByExonDiff(Map<String, MatchStatistics> newMatches,
			int maxa, int maxb, MatchStatistics matchStatistics1) {
		int max1 = 0, max2 = 0;
		for(String type: newMatches.keySet()){
			MatchStatistics matchStatistics = newMatches.get(type);
			if(matchStatistics.getNumPairsSupportExonA() > max1 && matchStatistics.getNumPairsSupportExonA() != maxa){
				max1 = matchStatistics.getNumPairsSupportExonA();
			}
			if(matchStatistics.getNumPairsSupportExonB() > max2 && matchStatistics.getNumPairsSupportExonB() != maxb){
				max2 = matchStatistics.getNumPairsSupportExonB();
			}
		}
		int setA = matchStatistics1.getNumPairsSupportExonA();
		int setB = matchStatistics1.getNumPairsSupportExonB();
		if(max1 == 0 || max2 == 0){
			for(String type: newMatches.keySet()){
				return type;
			}
		}
		else{
			for(String type: newMatches.keySet()){
				int newA = newMatches.get(type).getNumPairsSupportExonA();
				int newB = newMatches.get(type).getNumPairsSupportExonB();
				if(newA == setA || newB == setB){
					continue;
				}
				if((newA == max1 || newA == maxa) && (newB == max2 || newB == maxb)){
					System.out.println("find="+type+" max1="+max1+" max2="+max2+" maxa="+maxa+" maxb="+maxb);
					return type;
				}
			}
		}
		return null;
	}

	/**
	 * Lists the types tied on the best bridge count that also pass the population check against
	 * the chosen type.
	 */
	private static void checkTighTypes(List<String> tighType,
			Map<String, MatchStatistics> mainMatches, int maxBridgeCount,
			String bestType) {
		for(String type: mainMatches.keySet()){
			if(mainMatches.get(type).getBridgeCount() == maxBridgeCount){
				if(passPopulationCheck(mainMatches, type, bestType)){
					tighType.add(type);
				}
			}
		}
	}

	/**
	 * Passes the chosen type itself, or a type above 75% of its support on both exons, e.g.
	 * 151/121 against 200/160.
	 */
	private static boolean passPopulationCheck(
			Map<String, MatchStatistics> mainMatches, String type, String bestType) {
		if(type.equals(bestType)){
			return true;
		}
		int aCount = mainMatches.get(type).getNumPairsSupportExonA();
		int bCount = mainMatches.get(type).getNumPairsSupportExonB();
		int bestACount = mainMatches.get(bestType).getNumPairsSupportExonA();
		int bestBCount = mainMatches.get(bestType).getNumPairsSupportExonB();
		if(aCount > bestACount * 0.75f && bCount > bestBCount * 0.75f ){
			return true;
		}
		return false;
	}

	/**
	 * Joins with "/"; an empty list gives null.
	 */
	private static String format(List<String> tighTypes) {
		String out = null;
		for(String type: tighTypes){
			if(out == null){
				out = type;
			}
			else{
				out += "/" + type;
			}
		}
		return out;
	}

	/**
	 * With fewer than 5 bridge reads, the first type in map order is returned (null for an empty
	 * map). Otherwise types within one read of the top bridge count are kept. Among several, those
	 * whose smaller exon count equals that of the first kept type remain, and any tie left goes to
	 * rankByTotal. Returns null if none qualify.
	 */
	private static String getBestMatches(Map<String, MatchStatistics> mainMatches, int maxBridgeCount) {
		List<String> bestBridgeTypes = new ArrayList<String>();
	
		for(String type: mainMatches.keySet()){
			if(maxBridgeCount < 5){
				return type;
			}
			if(mainMatches.get(type).getBridgeCount() == maxBridgeCount || (maxBridgeCount - mainMatches.get(type).getBridgeCount() < 2)){
					bestBridgeTypes.add(type);
			}
		}
		if(bestBridgeTypes.size() == 0){
			return null;
		}
		if(bestBridgeTypes.size()==1){
			return bestBridgeTypes.get(0);
		}
		else{
			List<String> bestTypes = new ArrayList<String>();
			int maxMin = Math.min(mainMatches.get(bestBridgeTypes.get(0)).getNumPairsSupportExonA(),
					mainMatches.get(bestBridgeTypes.get(0)).getNumPairsSupportExonB());
			for(String type: bestBridgeTypes){
				int min = Math.min(mainMatches.get(type).getNumPairsSupportExonA(),
						mainMatches.get(type).getNumPairsSupportExonB());
				if(min == maxMin){
					bestTypes.add(type);
				}
			}
			if(bestTypes.size()==1){
				return bestTypes.get(0);
			}
			else{
				return rankByTotal(bestTypes, mainMatches);
			}
		}
	}

	/**
	 * The highest exon A plus exon B total wins; ties keep the earlier type.
	 */
	private static String rankByTotal(List<String> bestTypes,
			Map<String, MatchStatistics> mainMatches) {
		int max = 0;
		String btype = null;
		for(String type: bestTypes){
			int total = mainMatches.get(type).getNumPairsSupportExonA() + mainMatches.get(type).getNumPairsSupportExonB();
			if(max == 0){
				btype = type;
				max = total;
			}
			else if(total> max){
				max = total;
				btype = type;
			}
		}
		return btype;
	}

	/**
	 * Groups types by their smaller exon count: the first type seeds group A and the next group B,
	 * later types join the group with the same value, and others are dropped. A seed value of 0
	 * leaves its slot open, so the next type joins that group and re-seeds it.
	 */
	private static void separateMatches(Map<String, MatchStatistics> mainMatchesA,
			Map<String, MatchStatistics> mainMatchesB,
			Map<String, MatchStatistics> mainMatches) {
		int minDeterminateCountA = 0;
		int minDeterminateCountB = 0;
		
		for(String type: mainMatches.keySet()){
			if(minDeterminateCountA == 0){
				minDeterminateCountA = extractDeterminateCount(mainMatches.get(type));
				mainMatchesA.put(type, mainMatches.get(type));
			}
			else if(minDeterminateCountB == 0){
				minDeterminateCountB = extractDeterminateCount(mainMatches.get(type));
				mainMatchesB.put(type, mainMatches.get(type));
			}
			else{
				if(minDeterminateCountA == extractDeterminateCount(mainMatches.get(type))){
					mainMatchesA.put(type, mainMatches.get(type));
				}
				else if(minDeterminateCountB == extractDeterminateCount(mainMatches.get(type))){
					mainMatchesB.put(type, mainMatches.get(type));
				}
			}
		}
	}

	private static int extractDeterminateCount(MatchStatistics matchStatistics) {
		return Math.min(matchStatistics.getNumPairsSupportExonA(), matchStatistics.getNumPairsSupportExonB());
	}

	/**
	 * For a heterozygous combined call whose two types differ on both exons, keeps the called
	 * types plus types above one sixth of the smaller called count on both exons; e.g. a smaller
	 * exon-A count of 120 needs at least 21 pairs. Otherwise the full map is used. Here exon B is
	 * everything after base 270.
	 */
	private static Map<String, MatchStatistics> filterMatchBasedOnResult(
			Map<String, String> sequences, Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult) {
		if(sampleExonResult.getType1() == null || sampleExonResult.getType2() == null
				|| sampleExonResult.getType1().equals(sampleExonResult.getType2())){
			return matches;
		}
		Map<String, MatchStatistics> goodMatches = new LinkedHashMap<String, MatchStatistics>();
		String exonA1 = sequences.get(sampleExonResult.getType1()).substring(0, 270);
		String exonA2 = sequences.get(sampleExonResult.getType2()).substring(0, 270);
		String exonB1 = sequences.get(sampleExonResult.getType1()).substring(270);
		String exonB2 = sequences.get(sampleExonResult.getType2()).substring(270);
		if(exonA1.equals(exonA2) || exonB1.equals(exonB2)){
			return matches;
		}else{
			int minA = Math.min(matches.get(sampleExonResult.getType1()).getNumPairsSupportExonA(),
					matches.get(sampleExonResult.getType2()).getNumPairsSupportExonA());
			int minB = Math.min(matches.get(sampleExonResult.getType1()).getNumPairsSupportExonB(),
					matches.get(sampleExonResult.getType2()).getNumPairsSupportExonB());
			for(String type: matches.keySet()){
				MatchStatistics matchStatistics = matches.get(type);
				if(type.equals(sampleExonResult.getType1())
						|| type.equals(sampleExonResult.getType2())
						){
					goodMatches.put(type, matchStatistics);
				}
				else if(matchStatistics.getNumPairsSupportExonA() * 6 > minA && matchStatistics.getNumPairsSupportExonB() * 6 > minB){
					goodMatches.put(type, matchStatistics);
				}
			}
			return goodMatches;
		}
	}

	/**
	 * Keeps types whose support on each exon times 5.25 exceeds that exon's top, e.g. with a top
	 * of 525 a type needs over 100. If none pass, the first type reaching each exon's top is used.
	 */
	private static Map<String, MatchStatistics> filterMatches(
			Map<String, MatchStatistics> inputMatches) {
		int max1 = 0;
		int max2 = 0;
		for(MatchStatistics matchStatistics: inputMatches.values()){
			if(matchStatistics.getNumPairsSupportExonA() > max1){
				max1 = matchStatistics.getNumPairsSupportExonA();
			}
			if(matchStatistics.getNumPairsSupportExonB() > max2){
				max2 = matchStatistics.getNumPairsSupportExonB();
			}
		}
		Map<String, MatchStatistics> mainMatches = new LinkedHashMap<String, MatchStatistics>();
		// The value 3 becomes the factor 5.25 in getMatches, which adds 2.25 to it.
		int I = 3;
		mainMatches = getMatches(inputMatches, I, max1, max2);
		if(mainMatches.size()==0){	
			/**
			* try again, but the two exons can be from different types
			*/
			mainMatches = getBestMatches(inputMatches, max1, max2);
		}

		return mainMatches;
	}

	/**
	 * Adds the first type with the top exon-A count and the first with the top exon-B count; a
	 * single type holding both gives one entry.
	 */
	private static Map<String, MatchStatistics> getBestMatches(
			Map<String, MatchStatistics> inputMatches, int max1, int max2) {
		Map<String, MatchStatistics> matches = new LinkedHashMap<String, MatchStatistics>();
		boolean foundA = false, foundB = false;
		for(String type : inputMatches.keySet()){
			if(inputMatches.get(type).getNumPairsSupportExonA() == max1){
				if(!foundA){
					foundA = true;
					matches.put(type, inputMatches.get(type));
				}
			}
			if(inputMatches.get(type).getNumPairsSupportExonB() == max2){
				if(!foundB){
					foundB = true;
					matches.put(type, inputMatches.get(type));
				}
			}
		}
		
		return matches;
	}

	private static Map<String, MatchStatistics> getMatches(
			Map<String, MatchStatistics> inputMatches, int i, int max1, int max2) {
		Map<String, MatchStatistics> matches = new LinkedHashMap<String, MatchStatistics>();
		for(String type : inputMatches.keySet()){
			// A type passes only if it clears the bar on both exons.
			if(inputMatches.get(type).getNumPairsSupportExonA() * (i+2.25) > max1){
				if(inputMatches.get(type).getNumPairsSupportExonB() * (i+2.25) > max2){
					matches.put(type, inputMatches.get(type));
				}
			}
		}
		return matches;
	}

	/**
	 * True when the first field after '*' differs between the first type and any later one.
	 */
	private static boolean findMultiGroup(Map<String, MatchStatistics> mainMatches) {
		String group = null;
		for(String type: mainMatches.keySet()){
			if(group == null){
				group = extractMainTypeString(type);
			}
			else{
				if(!group.equals(extractMainTypeString(type))){
					System.out.println(">>>>>>>>find "+group+" "+extractMainTypeString(type));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * E.g. "X*03:01:02" gives "03"; a name without '*' throws.
	 */
	private static String extractMainTypeString(String type) {
		return type.split("\\*")[1].split(":")[0];
	}

	/**
	 * The maximum is taken over the second map.
	 */
	private static int getMaxBridgeCount(
			Map<String, MatchStatistics> mainMatchesTop, Map<String, MatchStatistics> mainMatches) {
		
		int max = 0;
		for(String type: mainMatches.keySet()){
			MatchStatistics matchStatistics = mainMatches.get(type);
			if(matchStatistics.getBridgeCount() > max){
				max = matchStatistics.getBridgeCount();
			}
		}
		return max;
	}

	/**
	 * Single-exon calling by the number of main matches. None uses relaxed top data. One is
	 * homozygous, and firm only with clean support and no further allele found. Two are tried in
	 * turn as a DQB1/DQA1 minor-exon recombination, a very large support gap, a large gap with
	 * recombination, and otherwise a heterozygous call with full checks. More than two use the
	 * other-gene or the plain identification routine. Homozygous results are finally checked for
	 * drop-out.
	 */
	private static void workForSingleExon(LocusExon locusExon,
			Map<String, String> sequences, Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches,
			Map<String, MatchStatistics> perfectMatches) {

		if(mainMatches.size() == 0){
			getTopPerfectData(locusExon, matches, sampleExonResult);
		}
		else if(mainMatches.size() ==1){//homo
			generateHomoResult(mainMatches, sampleExonResult);
			boolean isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false);
			boolean isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false);
			boolean isOtherAlleleExist = checkOtherAlleleExist(matches, sampleExonResult, sequences, locusExon, sampleExonResult.getType1(), true);
			if(isEnoughPopulation && !isContainQuestionPos	&& !isOtherAlleleExist ){
				addToLog(sampleExonResult, HOMOZYGOUS);
				sampleExonResult.setFirm(true);
			}
		}
		else if(mainMatches.size()==2){
			// A DQB1 or DQA1 minor exon whose second type can be rebuilt from the first type and
			// other types is called homozygous.
			if(((locusExon.getLocus().equals(DQB1) && !locusExon.isMajor()) || (locusExon.getLocus().equals(DQA1) && !locusExon.isMajor())) && secondTypeFromRecombination(mainMatches,sampleExonResult,sequences,locusExon,perfectMatches)){//DQB1/DQA1 minor exon: recombination check
				
				boolean isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false);
				boolean isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false);
				boolean isOtherAlleleExist = checkOtherAlleleExist(matches, sampleExonResult, sequences, locusExon, sampleExonResult.getType1(), false);
				if(isEnoughPopulation && !isContainQuestionPos
						&& !isOtherAlleleExist){
					sampleExonResult.setFirm(true);
				}
				else{
					sampleExonResult.setFirm(false);
				}
			}
			else if(veryBigDistance(mainMatches)){//homo but a sequence drop off
				// A very weak second type is dropped and the first type is called homozygous.
				generateHomoResult(mainMatches, sampleExonResult);
				boolean isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false);
				boolean isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false);
				if(isEnoughPopulation && !isContainQuestionPos){
					sampleExonResult.setFirm(true);
				}
				else{
					sampleExonResult.setFirm(false);
				}
			}
			else if (bigDistance(mainMatches) && secondTypeFromRecombination(mainMatches,sampleExonResult,sequences,locusExon,perfectMatches)){//call homo but a sequence drop off
				boolean isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false);
				boolean isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false);
				boolean isOtherAlleleExist = checkOtherAlleleExist(matches, sampleExonResult, sequences, locusExon, sampleExonResult.getType1(), false);
				sampleExonResult.setType1(sampleExonResult.getType1());
				sampleExonResult.setType2(sampleExonResult.getType1());
				if(isEnoughPopulation && !isContainQuestionPos	&& !isOtherAlleleExist ){
					sampleExonResult.setFirm(true);
				}
				else{
					sampleExonResult.setFirm(false);
				}
			}
			else{//most cases, two variant, two alleles
				// The recombination test may already have set a homozygous call; both calls are
				// cleared because generateHeterResult only fills empty slots.
				sampleExonResult.setType1(null);
				sampleExonResult.setType2(null);
				generateHeterResult(mainMatches, sampleExonResult);
			    sampleExonResult.setFirm(true);
			    if((!checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false)
					    || !checkFirmPopulation(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult, false)
					    || checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false)
					    || checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult, false)
					    || !passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult)
					    || !TypesWithMajorDifference(sampleExonResult.getType1(), sampleExonResult.getType2(), sequences, sampleExonResult, locusExon, mainMatches)
					    || checkDropOff(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult)
					    || checkDropOff(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult)
					    )
			    ){
			    	sampleExonResult.setFirm(false);
			    }
			}
		}else if(mainMatches.size() > 2){
			// DRB1345 on any exon, and the minor exons of the other listed loci, use the routine
			// that tolerates other-gene types; every other case uses the plain one.
			if(locusExon.getLocus().equals(DRB1345) || (locusExon.getLocus().equals(DPB1) && !locusExon.isMajor()) 
					|| (locusExon.getLocus().equals(DQB1) && !locusExon.isMajor())
					|| (locusExon.getLocus().equals(DQA1) && !locusExon.isMajor())
					|| (locusExon.getLocus().equals(HLAA) && !locusExon.isMajor())
					|| (locusExon.getLocus().equals(HLAB) && !locusExon.isMajor())
					|| (locusExon.getLocus().equals(HLAC) && !locusExon.isMajor())
					){
				identifyTrueTypesOtherGeneExist(mainMatches, sampleExonResult, sequences, locusExon, perfectMatches);
			}
			else{
				identifyTrueTypes(mainMatches, sampleExonResult, sequences, locusExon, perfectMatches);
			}
			if(!checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false)
				|| !checkFirmPopulation(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult, false)
				|| checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false)
				|| checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult, false)
				|| !passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult)
		    )
		    {
				sampleExonResult.setFirm(false);
			}
		}
		if(sampleExonResult.getType1()!=null && sampleExonResult.getType1().equals(sampleExonResult.getType2())){
			checkPossibleAlleleDropoff(sampleExonResult.getType1(), matches.get(sampleExonResult.getType1()), sampleExonResult);
		}
		
	}

	/**
	 * Compares the first two types' support: the second must be under 50 and less than an eighth
	 * of the first, e.g. 30 against 300 (240 < 300).
	 */
	private static boolean veryBigDistance(Map<String, MatchStatistics> mainMatches) {
		int count1 = 0, count2 =0;
		for(String type: mainMatches.keySet()){
			if(count1 == 0){
				count1 = mainMatches.get(type).getNumPairsSupport();
			}
			else if(count2 == 0){
				count2 = mainMatches.get(type).getNumPairsSupport();
			}			
		}
		if(count2 < 50 && count2 * 8 < count1){
			return true;
		}
		return false;
	}
	/**
	 * Same test with one sixth: 30 against 200 passes here (180 < 200), though not in
	 * veryBigDistance (240).
	 */
	private static boolean bigDistance(Map<String, MatchStatistics> mainMatches) {
		int count1 = 0, count2 =0;
		for(String type: mainMatches.keySet()){
			if(count1 == 0){
				count1 = mainMatches.get(type).getNumPairsSupport();
			}
			else if(count2 == 0){
				count2 = mainMatches.get(type).getNumPairsSupport();
			}			
		}
		if(count2 < 50 && count2 * 6 < count1){
			return true;
		}
		return false;
	}

	/**
	 * If either exon count is 0, a total support under 50 triggers the warning; otherwise either
	 * exon under 50 does. For example, a single-exon support of 45 and a combined 60/40 both warn
	 * and clear firm.
	 */
	private static void checkPossibleAlleleDropoff(String type1,
			MatchStatistics matchStatistics, LocusExonResult sampleExonResult) {
		
		if(matchStatistics.getNumPairsSupportExonA() == 0 || matchStatistics.getNumPairsSupportExonB() == 0){
			if(matchStatistics.getNumPairsSupport()<FIRM_HOMO_READS ){
				addToLog(sampleExonResult, " Watch for allele drop off");
				sampleExonResult.setFirm(false);
			}
		}
		else if(matchStatistics.getNumPairsSupportExonA() < FIRM_HOMO_READS || matchStatistics.getNumPairsSupportExonB()<FIRM_HOMO_READS){
			addToLog(sampleExonResult, " Watch for allele drop off");
			sampleExonResult.setFirm(false);
		}
	}

	/**
	 * Relaxed fallback: takes up to the first two matches with enough support or full coverage,
	 * splits off other-gene types, calls one or two types, and always logs "No PERFECT MATCH".
	 * Firm is never set here.
	 */
	private static void getTopPerfectData(LocusExon locusExon,
			Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult) {
		Map<String, MatchStatistics> perfectMatches = filterForGoodMatches(matches, locusExon, false);
		Map<String, MatchStatistics> mainMatches = seperateOtherTypes(locusExon, sampleExonResult, perfectMatches);
		if(mainMatches.size()==1){
			generateHomoResult(mainMatches, sampleExonResult);
		}
		else if(mainMatches.size() == 2){
			generateHeterResult(mainMatches, sampleExonResult);
		}
		addToLog(sampleExonResult, NO_PERFECT_RESULT);
	}


	
	/**
	 * With no other types, a DRB1 call from a group tied to DRB3, 4 or 5 clears firm. With other
	 * types, each DRB3, DRB4 or DRB5 present needs at least one DRB1 call from its group;
	 * otherwise an error is prepended to the log and firm is cleared.
	 */
	private static void  verifyDRBlogic( LocusExonResult sampleExonResult ) {
		
		if (sampleExonResult.getType1()==null&& sampleExonResult.getType2()== null) {
			return;
		}
		if (sampleExonResult.getOtherTypes() == null || sampleExonResult.getOtherTypes().length() == 0 ) {//DRB1 type only
			boolean firm = isDRB345groupTypes( sampleExonResult);
			if (firm) {
				sampleExonResult.setFirm(false);
			}
		} else {
			if (sampleExonResult.getOtherTypes().indexOf("DRB3") >= 0
					&& (!isDRB3groupTypes(sampleExonResult.getType1() )
							&& !isDRB3groupTypes(sampleExonResult.getType2() ))) {
				addBeggingLog(sampleExonResult, "Error:DRB3 Present, but no DRB1*3/11/12/13/14");
				sampleExonResult.setFirm(false);
			}

			if (sampleExonResult.getOtherTypes().indexOf("DRB4") >= 0
					&& (!isDRB4groupTypes(sampleExonResult.getType1())
							&& !isDRB4groupTypes(sampleExonResult.getType2()))) {
				addBeggingLog(sampleExonResult, "Error:DRB4 Present, but no DRB1*4/7/9");
				sampleExonResult.setFirm(false);
			}

			if (sampleExonResult.getOtherTypes().indexOf("DRB5") >= 0
					&& (!isDRB5groupTypes(sampleExonResult.getType1() )
							&& !isDRB5groupTypes(sampleExonResult.getType2() ))) {
				addBeggingLog(sampleExonResult, "Error:DRB5 Present, but no DRB1*15/16");
				sampleExonResult.setFirm(false);
			}
		}
	}

	// a DRB1 type of a DRB3/4/5 group without the matching gene among the other types
	private static boolean isDRB345groupTypes(LocusExonResult sampleExonResult) {
		// Checks the groups in DRB3, DRB4, DRB5 order and logs only the first one found.
		if (isDRB3groupTypes(sampleExonResult.getType1() )
				|| isDRB3groupTypes(sampleExonResult.getType2())) {
			addBeggingLog(sampleExonResult, "Error:DRB3 missing");
			return true;
		}
		if (isDRB4groupTypes(sampleExonResult.getType1())
				|| isDRB4groupTypes(sampleExonResult.getType2())) {
			addBeggingLog(sampleExonResult, "Error:DRB4 missing");
			return true;
		}
		if (isDRB5groupTypes(sampleExonResult.getType1() )
				|| isDRB5groupTypes(sampleExonResult.getType2() )) {
			addBeggingLog(sampleExonResult, "Error:DRB5 missing");
			return true;
		}
		return false;
	}

	/**
	 * Prepends, so errors appear before earlier log entries.
	 */
	private static void addBeggingLog( LocusExonResult sampleExonResult, String msg) {
		if (sampleExonResult.getLog() == null)
			sampleExonResult.setLog(msg);
		else
			sampleExonResult.setLog(msg + "," + sampleExonResult.getLog());
	}

	/**
	 * Matches anywhere in the name, e.g. "DRB1*15:01" and "DRB1*16:02" both belong to the DRB5
	 * group.
	 */
	private static boolean isDRB5groupTypes(String type) {
		if (type.indexOf("DRB1*15") < 0 && type.indexOf("DRB1*16") < 0)
			return false;
		return true;
	}

	private static boolean isDRB4groupTypes(String type) {
		if (type.indexOf("DRB1*04") < 0 && type.indexOf("DRB1*07") < 0 && type.indexOf("DRB1*09") < 0)
			return false;
		return true;
	}

	private static boolean isDRB3groupTypes(String type) {
		if (type.indexOf("DRB1*03") < 0 && type.indexOf("DRB1*11") < 0 && type.indexOf("DRB1*12") < 0
				&& type.indexOf("DRB1*13") < 0 && type.indexOf("DRB1*14") < 0)
			return false;
		return true;
	}

	/**
	 * Reports the drop-off flag parsed from the result line and logs it.
	 */
	private static boolean  checkDropOff (String type, MatchStatistics matchStatistics, LocusExonResult sampleExonResult ) {
		if (matchStatistics.isDropOff() ) {
			addToLog( sampleExonResult, type+" allele Drop Off");
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the first two main types. If the second has under 55% of the first's support (e.g.
	 * below 110 against 200), every non-other type's differences from the first must be explained
	 * by the first type plus one other type. Then the call is homozygous and firm, and true is
	 * returned.
	 */
	private static boolean  secondTypeFromRecombination ( Map<String, MatchStatistics> mainMatches, LocusExonResult sampleExonResult, Map<String, String>  sequences, LocusExon locusExon, Map<String,  MatchStatistics > perfectMatches ) {
		String type1 = null;
		String type2 = null;
		for (String type : mainMatches.keySet()) {
			if (type1 == null)
				type1 = type;
			else {
				if (type2 == null)
					type2 = type;
			}
		}
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		discrepancyPositions.put( type2, getDiscrepancies(type2, type1, perfectMatches) );
		
		List<String> allOtherTypes = new ArrayList<String>();		
		if (sampleExonResult.getOtherTypes() !=null && sampleExonResult.getOtherTypes().length() > 0 ) {
			String [] others = sampleExonResult.getOtherTypes().split(",");
			for (String  otherType  : others) {
				allOtherTypes.add( otherType );
				discrepancyPositions.put( otherType, getDiscrepancies(otherType, type1, perfectMatches) );
			}			
		}
		//type2 support less than 0.55 of type1
		if ( mainMatches.get( type2 ).getNumPairsSupport() < (mainMatches.get( type1 ).getNumPairsSupport()  * 0.55f) ) {
			StringBuilder homoLog = new StringBuilder();
			boolean isValidatedAsHomo = recombineHomoValidation( mainMatches, sampleExonResult, type1, discrepancyPositions, allOtherTypes, homoLog);
			if (isValidatedAsHomo) {
				System.out.println("find homo sample result " + type1 +" not using---- " + type2 );
				sampleExonResult.setFirm( true );
				addToLog( sampleExonResult, homoLog.toString() ); 
				return true;
			}
		}
		return false;
	}

	//by comparing discrepancies to type given out by homoType
	//isHomoCheck : the found type is set as type2, otherwise it is only logged as unique
	private static boolean checkOtherAlleleExist( Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, Map<String, String> sequences, LocusExon locusExon, String homoType, boolean isHomoCheck ) {
		
		
		// Collects differences from homoType for types with at least 50 pairs, or above a sixth of
		// homoType's support, and for every other type. The first type that is neither an other
		// type nor an other gene, and whose differences are not all shared by an other type, is
		// reported. In homozygous checking mode it becomes Type2 with "not fully covered";
		// otherwise it is logged as "(unique)". The method then returns true.
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		for (String type : mainMatches.keySet()) {
			if ( (mainMatches.get(type).getNumPairsSupport()<50 && mainMatches.get(type).getNumPairsSupport() *6 < mainMatches.get( homoType ).getNumPairsSupport())
				|| type.equals(homoType))
				continue;
			
			discrepancyPositions.put( type, getDiscrepancies(type, homoType, mainMatches) );
		}

		List<String> allOtherTypes = new ArrayList<String>();		
		if (sampleExonResult.getOtherTypes() !=null && sampleExonResult.getOtherTypes().length() > 0 ) {
			String [] others = sampleExonResult.getOtherTypes().split(",");
			for (String  otherType  : others) {
				allOtherTypes.add( otherType );
				discrepancyPositions.put( otherType, getDiscrepancies(otherType, homoType, mainMatches) );
			}			
		}
		for (String type  :  discrepancyPositions.keySet()) {
			if (type.equals(homoType) )
				continue;
			if (allOtherTypes.contains(type))
				continue;
			if (isOtherType( locusExon, type)) // allow other type to se left
				continue;
			if (isSubsetType(type, homoType, allOtherTypes, discrepancyPositions, mainMatches.get( type) )) { 
				continue;
			}
			if (isHomoCheck) {
				sampleExonResult.setType2( type );
				addToLog( sampleExonResult, type +" not fully covered");
			} else
				addToLog( sampleExonResult, type+"(unique)");
			return true;
		}
		
		return false;
	}
	
	/**
	 * type may be a different gene other type e.g.
	 * @param locusExon
	 * @param type
	 * @return true is, false not
	 */

	private static boolean isOtherType(LocusExon locusExon, String type) {
		// Compares the text before '*' with the locus-exon's other-type names.
		List<String> otherTypeNames = locusExon.getOtherTypeNames();		
		if (otherTypeNames.contains(type.split("\\*")[0]))
			return true;
		return false;
	}

	private static boolean isSubsetType(String type, String homoType, List<String> allOtherTypes,  Map<String, Map<Integer, String>> discrepancyPositions, MatchStatistics matchStatistics) {
		// True when every checked difference of the type is shared, with the same base, by at
		// least one other type; question, uncovered, weak and '*' positions are skipped.
		Map<Integer, String> discrepencies = discrepancyPositions.get(type);
		for (Integer pos  :  discrepencies.keySet()) {			
			if (isQuestionPos(pos, matchStatistics.getQuestionPos() ) ) // question mark sites are not checked
				continue;
			if ( matchStatistics.getCoverageString().length() <= pos || isWeakPosition( String.valueOf(matchStatistics.getCoverageString().charAt(pos))) ) { //position not covered or with 1 2 supporting
				continue;
			}
			if (discrepencies.get(pos).equalsIgnoreCase("*")) {
				continue;
			}
			//discrepency position must present in one other type, at least
			boolean isOK = false;
			for (String otherType  :  allOtherTypes) {			
				Map<Integer, String> otherDiscrepencies = discrepancyPositions.get(otherType);
				if (otherDiscrepencies.containsKey(pos)) {
					if (discrepencies.get(pos).equals(otherDiscrepencies.get(pos))) {
						isOK = true;						
					}
				} 
			}
			if (isOK == false)
				return false;
		}
		return true;
	}

	/**
	 * Type1 is the first main match. Type2 is the first type in a different special DQA1 exon2
	 * group if there is one, else the result of getFurtherestDistanceType. If every other type can
	 * be rebuilt from the pair or from other types, the call is firm. If not and Type2 is well
	 * covered everywhere, the call stays unfirm; otherwise getNextType replaces Type2 and
	 * validation runs once more.
	 */
	private static void identifyTrueTypes( Map<String, MatchStatistics> mainMatches, LocusExonResult sampleExonResult, Map<String, String>  sequences, 
			LocusExon locusExon, Map<String,  MatchStatistics > perfectMatches ) {
		String type1 = null;
		String type2 = null;
		int topPopulation = 0;
		for (String type : mainMatches.keySet()) {
			if (type1 == null) {
				type1 = type;
				topPopulation = mainMatches.get(type).getNumPairsSupport();
				break;
			}
		}
		
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		for (String type : mainMatches.keySet()) {
			if (type.equals(type1))
				continue;
			if (SummarizeTypingResult2.isDQAexon2DiffGroups(type, type1, locusExon) && type2 == null )
				type2 = type;
			discrepancyPositions.put( type, getDiscrepancies(type, type1, perfectMatches) );
		}
		
		if (type2==null) {
			type2 = getFurtherestDistanceType( discrepancyPositions, mainMatches, topPopulation);
		}
		
		List<String> allOtherTypes = new ArrayList<String>();		
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() > 0 ) {
			String [] others = sampleExonResult.getOtherTypes().split(",");
			for (String  otherType  : others) {
				allOtherTypes.add( otherType );
				discrepancyPositions.put( otherType, getDiscrepancies(otherType, type1, perfectMatches) );
			}			
		}
		
		StringBuilder log = new StringBuilder();
		boolean isAllValidated = recombineValidation(  mainMatches,  sampleExonResult,  type1,  type2,discrepancyPositions, allOtherTypes, log);
		if (isAllValidated) {
			sampleExonResult.setFirm( true );
			addToLog( sampleExonResult, log.toString() ); 
		} else {
			// A Type2 with coverage of at least 3 in every covered column is kept even though
			// validation failed.
			if (isAllGoodPos( mainMatches.get( type2 )  )) {
				sampleExonResult.setFirm( false );
				addToLog( sampleExonResult, log.toString() ); 
				return;
			}
			//not to use type2 reset type2 another type
			System.out.println("recombineValidation failed reset to next type !! not using " + type2 +" " + isAllGoodPos( mainMatches.get( type2 )));
			type2 = getNextType(discrepancyPositions, mainMatches, topPopulation, new ArrayList<String>(), allOtherTypes,0);
			
			StringBuilder log1 = new StringBuilder();
			isAllValidated = recombineValidation(  mainMatches,  sampleExonResult,  type1,  type2,discrepancyPositions, allOtherTypes, log1);
			if (isAllValidated) {
				sampleExonResult.setFirm( true );	
			} else 
				addToLog( sampleExonResult, log.toString() );			
		}
	}

	private static boolean isAllGoodPos(MatchStatistics matchStatistics) {
		String coverageString = matchStatistics.getCoverageString();
		for (int i = 0; i < coverageString.length(); i++) {
			// "." marks an uncovered position and a blank counts as below 3; any other character
			// is parsed as one digit and throws if it is not numeric.
			String coverage = String.valueOf(matchStatistics.getCoverageString().charAt( i )); // every covered position needs at least 3
			if (coverage.equals("."))
				continue;
			if (coverage.equals(" ") || Integer.valueOf( coverage ) < 3)
				return false;
		}
		return true;
	}

	/**
	 * Variant for loci where other genes or extra types may appear. Type1 is the first main match,
	 * and a suitable drop-off type becomes Type2 directly. A second type below 30% of Type1 is
	 * first tried as homozygous. Then up to five candidates from getNextType are validated, each
	 * failure being excluded. If none validates, the first candidate is used, unfirm, with the
	 * logged reasons.
	 */
	private static void identifyTrueTypesOtherGeneExist( Map<String, MatchStatistics> mainMatches, LocusExonResult sampleExonResult,  Map<String, String>  sequences,
			LocusExon locusExon, Map<String, MatchStatistics> perfectMatches) {
		String type1 = null;
		String type2 = null;
		int topPopulation = 0;
		for (String type : mainMatches.keySet()) {
			if (type1 == null) {
				type1 = type;
				topPopulation = mainMatches.get(type).getNumPairsSupport();
				break;
			}
		}
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		for (String type : mainMatches.keySet()) {
			if (type.equals(type1))
				continue;

			discrepancyPositions.put( type,
					getDiscrepancies(type, type1, perfectMatches) );

		}
		
		List<String> allOtherTypes = new ArrayList<String>();		
		if (sampleExonResult.getOtherTypes() !=null && sampleExonResult.getOtherTypes().length() > 0 ) {
			String [] others = sampleExonResult.getOtherTypes().split(",");
			for (String  otherType  : others) {
				allOtherTypes.add( otherType );
				discrepancyPositions.put( otherType, getDiscrepancies(otherType, type1, perfectMatches) );
			}			
		}
		
		List<String> excludingTypes = new ArrayList<String>();
		// Only a Type1 without a drop-off flag can take a drop-off type as partner.
		if ( mainMatches.get( type1 ).isDropOff() == false ) {
			type2 = getBestDropOffType( type1, mainMatches  );
		}
		if (type2 != null) {
			sampleExonResult.setType1( type1 );
			sampleExonResult.setType2( type2 );
			addToLog( sampleExonResult, type2 +" dropOff");
			return;
		}
		
		//try verify type2 
		type2 = getNextType( discrepancyPositions, mainMatches, topPopulation, excludingTypes, allOtherTypes, 0 ) ;
		// Small second type: e.g. with Type1 at 200, a candidate under 60 triggers the homozygous
		// test.
		if ( mainMatches.get( type2 ).getNumPairsSupport() < (topPopulation * 0.3f) ) { //small second type: try homozygous
			
			StringBuilder homoLog = new StringBuilder();
			boolean isValidatedAsHomo = recombineHomoValidation( mainMatches, sampleExonResult, type1, discrepancyPositions, allOtherTypes, homoLog);

			if (isValidatedAsHomo) {
				System.out.println("find homo sample result " + type1 +" not using " + type2 );
				sampleExonResult.setFirm( true );
				addToLog( sampleExonResult, homoLog.toString() ); 
				return;
			}
		}
		
		
		for (int i = 0; i < 5; i++) {
			type2 = getNextType( discrepancyPositions, mainMatches, topPopulation, excludingTypes, allOtherTypes, i ) ;
			if (type2 == null)
				break;
			StringBuilder log = new StringBuilder();
			boolean isAllValidated = recombineValidation(  mainMatches,  sampleExonResult,  type1,  type2,discrepancyPositions, allOtherTypes, log);
			if (isAllValidated) {
				sampleExonResult.setFirm( true );	
				break;
			}
			excludingTypes.add( type2 );
		}
		
		// Validation failed in every round; the candidate is recomputed without exclusions, so
		// Type2 is the first choice again, and its reasons are logged.
		if (sampleExonResult.isFirm() == false) { // type2 the next distance exon is taken 
			type2 = getNextType( discrepancyPositions, mainMatches, topPopulation, new ArrayList<String>(), allOtherTypes, 0 ) ;
			StringBuilder log = new StringBuilder();			
			recombineValidation(  mainMatches,  sampleExonResult,  type1,  type2,discrepancyPositions, allOtherTypes, log);
			addToLog( sampleExonResult, log.toString() ); 
			
		}
	}
	
	/**
	 * Picks, among the drop-off types with enough drop-off count, the one with the fewest question positions.
	 * @param type1
	 * @param mainMatches
	 * @return the best drop-off type, or null if there is none
	 */
	private static String getBestDropOffType( String type1,  Map<String, MatchStatistics> mainMatches  ) {
		// Excludes Type1, types without drop-off, and types whose drop-off count times 3 does not
		// exceed Type1's support; e.g. with support 150 the count must be over 50.
		List<String> allDropOffTypes = new ArrayList<String>();
		for (String name  :  mainMatches.keySet()) {
			if (name.equals( type1 ))
				continue;
			if (mainMatches.get( name ).isDropOff() == false)
				continue;
			
			if (mainMatches.get( name ).getDropOffCount() * 3  <=  mainMatches.get( type1 ).getNumPairsSupport())
				continue;
			
			allDropOffTypes.add(name);
		}
		if (allDropOffTypes.size() == 0)
			return null;
		String bestType = null;
		for (String type  : allDropOffTypes) {
			if (bestType == null) {
				bestType = type;
				continue;
			}
			if ( mainMatches.get( type ).getQuestionPos().size() < mainMatches.get( bestType ).getQuestionPos().size()) {
				bestType = type;
			}
		}				
		return bestType;
	}
	
	
	//test if every type can be recombined from type1 and the other types only
	private static boolean recombineHomoValidation(Map<String, MatchStatistics> mainMatches, LocusExonResult sampleExonResult,
			String type1, Map<String, Map<Integer, String>> discrepancyPositions, List<String> allOtherTypes, StringBuilder log) {
		
		// Every non-other type's differences from type1 must be explained by type1 together with
		// one other type. Type1 is set as both calls whatever the outcome, so a rejected result
		// still leaves a homozygous call unless the caller resets it.
		boolean isAllValidated = true;
		for (String type  :  discrepancyPositions.keySet()) {
			if (allOtherTypes.contains(type))
				continue;
			if (isRecombinedFromOtherTypes( type, type1, null, allOtherTypes, discrepancyPositions, mainMatches.get( type ) ) == false) {
				isAllValidated = false; //the present of type2 only is not supported by one single other type
			}
		}	
		sampleExonResult.setType1( type1 );
		sampleExonResult.setType2( type1 );
		return isAllValidated;
	}
	
	//test all types coverage by: 1. other weighted reads or 2. othertype allele combine
	//such verification done by looking at all discrepancy positions of any type is one of other Types or type1 or type2
	private static boolean recombineValidation(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, String type1, String type2, Map<String, Map<Integer, String>> discrepancyPositions, List<String> allOtherTypes, StringBuilder log
			) {
		// Each type other than type2, the other types and "sudo" names must be rebuilt from the
		// pair, or from one call plus one other type; each failure is appended to the log as ", T
		// unique site". Both calls are set whatever the outcome.
		boolean isAllValidated = true;
		for (String type  :  discrepancyPositions.keySet()) {
			if (type.equals( type2 ))
				continue;
				
			if (allOtherTypes.contains(type))
				continue;
			if (type.indexOf( SUDO) > 0)
				continue;
			if (isRecombined( type, type1, type2, discrepancyPositions, mainMatches.get( type ) ))
				continue;
			if (isRecombinedFromOtherTypes( type, type1, type2, allOtherTypes, discrepancyPositions, mainMatches.get( type ) ))
				continue;			
			log.append(",").append( type + " unique site");
			isAllValidated = false;
		}	
		sampleExonResult.setType1( type1 );
		sampleExonResult.setType2( type2 );
		return isAllValidated;
	}
	
	/**
	 * Round 0 first returns a type with more support than topPopulation. Every round then returns
	 * the first non-excluded, non-other type above 40% of it, or above 25% with no question
	 * positions; with 200, 81 pairs qualify, and 60 only without question positions. Round 0
	 * finally falls back to the first stored type, while later rounds may return null.
	 */
	private static String getNextType(Map<String, Map<Integer, String>> discrepancyPositions,
			Map<String, MatchStatistics> mainMatches, int topPopulation, List<String> excludingTypes, List<String> allOtherTypes,int roundNum) {
		//round 0 first prefers a type with higher support than topPopulation
		if (roundNum==0) {
			for (String type  :  discrepancyPositions.keySet()) {
				if (excludingTypes.contains( type ) )
					continue;
				if (allOtherTypes.contains(type))
					continue;
				if (mainMatches.get( type ).getNumPairsSupport() <=  topPopulation)
					continue;
				
				return type;
			}
		}
		
		
		for (String type  :  discrepancyPositions.keySet()) {
			if (excludingTypes.contains( type ) )
				continue;
			if (allOtherTypes.contains(type))
				continue;
			if ( mainMatches.get( type ).getNumPairsSupport() > topPopulation * 0.4f) {
				return type;
			}else {
				if ( mainMatches.get( type ).getNumPairsSupport() > topPopulation * 0.25f &&  mainMatches.get( type ).getQuestionPos().size() == 0)
				return type;
			}
		}
		
		if (roundNum == 0) {
			for (String type  :  discrepancyPositions.keySet()) {				
				return type;
			}
		}
		return null;
		
	}

	/**
	 * Tries each other type as a partner of type1, then of type2 when one is given; false when
	 * there are no other types.
	 */
	private static boolean isRecombinedFromOtherTypes(String type, String type1, String type2, List<String> allOtherTypes,  Map<String, Map<Integer, String>> discrepancyPositions, MatchStatistics matchStatistics) {
		if (allOtherTypes.size() == 0)
			return false;
		for (String  otherType  : allOtherTypes) {
			if ( isRecombined( type, type1, otherType, discrepancyPositions, matchStatistics)  ) {
				System.out.println("find recombine " + type +" from " + otherType );
				return true;
			}
			if ( type2!=null && isRecombined( type, type2, otherType, discrepancyPositions, matchStatistics)  ) {
				System.out.println("find recombine " + type +" from " + otherType );
				return true;
			}
		}
		return false;
	}

	/**
	 * True when every checked difference of the type from the reference call has the same base in
	 * type2's or type1's differences; out-of-range, question and weak positions are skipped.
	 * type1's differences may be absent, because the reference call itself is not stored in the
	 * map, and then only type2 can explain a position.
	 */
	private static boolean isRecombined(String type, String type1, String type2,
			Map<String, Map<Integer, String>> discrepancies, MatchStatistics matchStatistics) {
		Map<Integer, String> pairsDiscrepancies = discrepancies.get( type );
		Map<Integer, String> type1Discrepancies = discrepancies.get( type1 );
		Map<Integer, String> type2Discrepancies = discrepancies.get( type2 );
		for (Integer pos  :  pairsDiscrepancies.keySet()) {
			if (matchStatistics.getCoverageString().length() <= pos)
				continue;
			if (isQuestionPos(pos, matchStatistics.getQuestionPos() ) )
				continue;
			if ( isWeakPosition( String.valueOf(matchStatistics.getCoverageString().charAt(pos)))) //position with 1 2 supporting
				continue; 
			if (type2Discrepancies.containsKey(pos) && pairsDiscrepancies.get(pos).equals(type2Discrepancies.get(pos)))
				continue;
			//coming from first type
			if (type1Discrepancies != null && type1Discrepancies.containsKey(pos)
					&& pairsDiscrepancies.get(pos).equals(type1Discrepancies.get(pos)))
				continue;
			return false;
		}
		return true;
	}

	/**
	 * A blank, a '.' or a digit below 2 is weak; any other non-digit makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private static boolean isWeakPosition(String posWeights) {
		if (posWeights.equals(" ") || posWeights.equals(".") || Integer.valueOf( posWeights) < 2 )
			return true;
		return false;
	}

	private static boolean isQuestionPos(Integer pos, List<Integer> questionPos) {
		return questionPos.contains(pos);
	}

	/**
	 * Returns at once any type with at least topPopulation support. Otherwise it picks, among
	 * types above 40% (or above 25% with no question positions), the one with the most differences
	 * from Type1. Failing that it returns the first stored type, or null if there are none.
	 */
	private static String getFurtherestDistanceType(Map<String, Map<Integer, String>> discrepancyPositions,
			Map<String, MatchStatistics> mainMatches, int topPopulation) {
		String hypType = null;
		int maxCount = 0;
		for (String type  :  discrepancyPositions.keySet()) {
			if (  mainMatches.get( type ).getNumPairsSupport() >= topPopulation )
				return type;
			if ( mainMatches.get( type ).getNumPairsSupport() > topPopulation * 0.4f 
					|| (mainMatches.get( type ).getNumPairsSupport() > topPopulation * 0.25f && mainMatches.get( type ).getQuestionPos().size()==0)) {
				if (discrepancyPositions.get( type ).size()> maxCount) {
					hypType = type;
					maxCount = discrepancyPositions.get( type ).size();
				}
			}
		}
		if (hypType == null) {
			for (String type  :  discrepancyPositions.keySet()) {
				if (hypType != null)
					break;
				hypType = type;
			}
		}
		return hypType;
	}



	/**
	 * Maps each differing position, up to the shorter alignment, to type1's character there; e.g.
	 * "ACGT" against "ACTT" gives {2: "G"}.
	 */
	private static Map<Integer, String> getDiscrepancies(String type1,
			String type2, Map<String, MatchStatistics> mainMatches) {
		Map<Integer, String> positions = new LinkedHashMap<Integer, String>();
		String sequence1 = mainMatches.get(type1).getAlignmentString();
		String sequence2 = mainMatches.get(type2).getAlignmentString();
		for (int pos = 0; pos < Math.min(sequence2.length(), sequence1.length()); pos++) {
			if (sequence1.charAt(pos) != sequence2.charAt(pos)) {
				positions.put(pos, String.valueOf(sequence1.charAt(pos)));
			}
		}
		return positions;
	}

	/**
	 * Fails for missing statistics, for total support below 30, for a combined exon with either
	 * exon below 30, or for any column that is blank or below coverage 2 ('.' is allowed). For
	 * example, coverage "99 9" fails on the blank. Missing statistics are logged only in
	 * other-type mode.
	 */
	private static boolean checkFirmPopulation(String type,
			MatchStatistics matchStatistics,
			LocusExonResult sampleExonResult, boolean otherTypeMode) {
		if (matchStatistics == null) {
			if (otherTypeMode) {
				addToOtherLog(sampleExonResult, type + " missing coverage");
			}
			
			return false;
		}
		if (matchStatistics.getNumPairsSupport() < FIRM_SUPPORT_READS) {
			if (otherTypeMode) {
				addToOtherLog(sampleExonResult, type + "<" + FIRM_SUPPORT_READS
						+ "pairs");
			} else {
				addToLog(sampleExonResult, type + "<" + FIRM_SUPPORT_READS
						+ "pairs");
			}
			return false;
		}
		if (matchStatistics.getNumPairsSupportExonA() != 0
				&& matchStatistics.getNumPairsSupportExonB() != 0) {
			//exon 2 and 3;
			if (matchStatistics.getNumPairsSupportExonA() < FIRM_SUPPORT_READS
					|| matchStatistics.getNumPairsSupportExonB() < FIRM_SUPPORT_READS) {
				addToLog(sampleExonResult, type + "<" + FIRM_SUPPORT_READS
						+ "pairs");
				return false;
			}
		}
		
		String coverage = matchStatistics.getCoverageString();
		for (int pos = 0; pos < coverage.length(); pos++) {
			if (String.valueOf(coverage.charAt(pos)).equals(".")
					|| (!String.valueOf(coverage.charAt(pos)).equals(" ") && Integer.valueOf(String.valueOf(coverage.charAt(pos))) >= 2)) {
				continue;
			}
			if (otherTypeMode) {
				addToOtherLog(sampleExonResult, type + " contains weak point");
			} else {
				addToLog(sampleExonResult, type + " contains weak point");
			}
			return false;
		}
		return true;
	}

	private static boolean passPopulationDistanceCheck(String type1,
			MatchStatistics matchStatistics1, String type2,
			MatchStatistics matchStatistics2, LocusExonResult sampleExonResult) {
		// Both exon counts at 0 or below mark a single-exon type. Single exon: the check fails if
		// type1 has more than four times type2's support, or type2 more than twice type1's, e.g.
		// 100 against 24 fails (100 > 96). Combined exons: it fails if either exon differs by more
		// than four times in either direction.
		if (matchStatistics1.getNumPairsSupportExonA() <= 0
				&& matchStatistics1.getNumPairsSupportExonB() <= 0) {
			// just exon2 or exon3
			if (matchStatistics1.getNumPairsSupport() > matchStatistics2
					.getNumPairsSupport() * 4
					|| matchStatistics2.getNumPairsSupport() > matchStatistics1
							.getNumPairsSupport() * 2) {
				addToLog(sampleExonResult, "Population Diff>75%");
				return false;
			}
		} else {
			if (matchStatistics1.getNumPairsSupportExonA() > matchStatistics2
					.getNumPairsSupportExonA() * 4
					|| matchStatistics2.getNumPairsSupportExonA() > matchStatistics1
							.getNumPairsSupportExonA() * 4) {
				addToLog(sampleExonResult, "Population Diff>75% in exon2");
				return false;
			} else {
				if (matchStatistics1.getNumPairsSupportExonB() > matchStatistics2
						.getNumPairsSupportExonB() * 4
						|| matchStatistics2.getNumPairsSupportExonB() > matchStatistics1
								.getNumPairsSupportExonB() * 4) {
					addToLog(sampleExonResult, "Population Diff>75% in exon3");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns true, meaning a problem, for missing statistics or for question positions that are
	 * not all in the ignored primer-difference list; e.g. with 264 and 9 ignored, a lone question
	 * position 9 passes.
	 */
	private static boolean checkQuestionPosition(String type,
			MatchStatistics matchStatistics, LocusExon locusExon,
			LocusExonResult sampleExonResult, boolean otherTypeMode) {
		if (matchStatistics == null){
			return true;
		}
		if (matchStatistics.getQuestionPos().size() <= 0
				|| questionPositionOK(matchStatistics.getQuestionPos(), locusExon.getIgnoredPrimerDiffPositions())) {
			return false;
		}
		if (otherTypeMode) {
			addToOtherLog(sampleExonResult, type + " question position "
					+ matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()));
		} else {
			addToLog(sampleExonResult, type + " question position "
					+ matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()));
		}
		return true;
	}

	/**
	 * Fills only empty slots, in map order, so callers clear both calls first; with a single main
	 * match Type2 stays null.
	 */
	private static void generateHeterResult(
			Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult) {
		for (String typeName : mainMatches.keySet()) {
			if (sampleExonResult.getType1() == null) {
				sampleExonResult.setType1(typeName);
			} else if (sampleExonResult.getType2() == null) {
				sampleExonResult.setType2(typeName);
			}
		}
	}

	/**
	 * Compares the two reference sequences, skipping 'N'. One difference where both types are well
	 * covered is enough; differences at weak columns are counted, and the second one is also
	 * enough. Otherwise it logs that the types differ at fewer than 2 positions and returns false.
	 * Different special DQA1 exon2 groups always count as different.
	 */
	private static boolean TypesWithMajorDifference(String type1,
			String type2, Map<String, String> typeSequences,
			LocusExonResult sampleExonResult, LocusExon locusExon,
			Map<String, MatchStatistics> mainMatches) {
		if (isDQAexon2DiffGroups(type1, type2, locusExon)) {
			return true;
		}
		String seq1 = typeSequences.get(type1);
		String seq2 = typeSequences.get(type2);
		MatchStatistics st1 = mainMatches.get(type1);
		MatchStatistics st2 = mainMatches.get(type2);
		int diff = 0;
		for (int i = 0; i < seq1.length(); i++) {
			if (i >= seq2.length()) {
				break;
			}
			if (seq1.charAt(i) == 'N' || seq2.charAt(i) == 'N') {
				continue;
			}
			if (seq1.charAt(i) != seq2.charAt(i)) {
				diff++;
				if (isWeakPosition(String.valueOf(st1.getCoverageString()
						.charAt(i)))
						|| isWeakPosition(String.valueOf(st2
								.getCoverageString().charAt(i)))) {
					if (diff >= MAJOR_DIFF_COUNT) {
						return true;
					}
					continue;
				} else {
					return true;
				}
			}
		}
		addToLog(sampleExonResult, "2 types diff positions<"
				+ MAJOR_DIFF_COUNT);
		return false;
	}

	/**
	 * True only for DQA1 exon2, when exactly one of the two types is special as judged by
	 * ParseFastaByHapType7.
	 */
	private static boolean isDQAexon2DiffGroups(String type1, String type2,
			LocusExon locusExon) {
		if (locusExon.getLocus().equals(DQA1)
				&& locusExon.getExon().equals(EXON2)) {
			if (ParseFastaByHapType7.isSpecialDQA1exon2Type(type1)
					&& !ParseFastaByHapType7.isSpecialDQA1exon2Type(type2)) {
				return true;
			} else if (!ParseFastaByHapType7.isSpecialDQA1exon2Type(type1)
					&& ParseFastaByHapType7.isSpecialDQA1exon2Type(type2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the first main match for both calls; an empty map leaves both null.
	 */
	private static void generateHomoResult(
			Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult) {
		String matchedType = null;
		for (String typeName : mainMatches.keySet()) {
			if (matchedType == null) {
				matchedType = typeName;
				break;
			}
		}
		sampleExonResult.setType1(matchedType);
		sampleExonResult.setType2(matchedType);
	}

	/**
	 * Appends to the other-type log, separated by a comma.
	 */
	private static void addToOtherLog(LocusExonResult sampleExonResult,
			String logP) {
		if (sampleExonResult.getOtherLog() == null) {
			sampleExonResult.setOtherLog(logP);
		} else {
			sampleExonResult.setOtherLog(sampleExonResult.getOtherLog() + ","
					+ logP);
		}
	}

	private static void addToLog(LocusExonResult sampleExonResult, String logP) {
		if (sampleExonResult.getLog() == null) {
			sampleExonResult.setLog(logP);
		} else {
			sampleExonResult.setLog(sampleExonResult.getLog() + "," + logP);
		}
	}

	/**
	 * Seperate other types from perfect matches
	 * 
	 * @param locusExon
	 * @param sampleExonResult
	 * @param perfectMatches
	 */
	private static Map<String, MatchStatistics> seperateOtherTypes(
			LocusExon locusExon, LocusExonResult sampleExonResult,
			Map<String, MatchStatistics> perfectMatches) {
		// Other-gene types are appended to any earlier otherTypes value, so repeated calls for one
		// result accumulate.
		Map<String, MatchStatistics> mainMatches = new LinkedHashMap<String, MatchStatistics>();
		List<String> otherTypes = locusExon.getOtherTypeNames();
		for (String typeName : perfectMatches.keySet()) {
			String locusName = typeName.split("\\*")[0];
			if (otherTypes.contains(locusName)) {
				String currentOtherTypes = sampleExonResult.getOtherTypes();
				if (currentOtherTypes == null  || currentOtherTypes.length() == 0) {
					sampleExonResult.setOtherTypes(typeName);
				} else {
					sampleExonResult
							.setOtherTypes(currentOtherTypes + "," + typeName);
				}
			} else {
				mainMatches.put(typeName, perfectMatches.get(typeName));
			}

		}
		return mainMatches;
	}

	/**
	 * Only keep good matches as perfect matches. They are full population
	 * coverage or DRB1345 exon3
	 * 
	 * @param matches
	 * @param locusExon
	 * @param perfectMatchMode
	 */
	private static Map<String, MatchStatistics> filterForGoodMatches(
			Map<String, MatchStatistics> matches, LocusExon locusExon,
			boolean perfectMatchMode) {
		// Perfect mode needs both enough support and good coverage, but keeps any drop-off type
		// regardless. Relaxed mode takes the first two types with either property.
		Map<String, MatchStatistics> perfectMatches = new LinkedHashMap<String, MatchStatistics>();

		if (perfectMatchMode) {
			for (String typeName : matches.keySet()) {
				MatchStatistics matchStatistics = matches.get(typeName);
				if ((withGoodNumber(matchStatistics, locusExon) && isGoodMatch(
						matchStatistics, locusExon))) {
					perfectMatches.put(typeName, matchStatistics);
					continue;
				}
				if (matchStatistics.isDropOff()) {
					perfectMatches.put(typeName, matchStatistics);
					continue;
				}
			}
		} else {
			int i = 0;
			for (String typeName : matches.keySet()) {
				MatchStatistics matchStatistics = matches.get(typeName);
				if ((withGoodNumber(matchStatistics, locusExon) || isGoodMatch(
						matchStatistics, locusExon))) {
					perfectMatches.put(typeName, matchStatistics);
					i++;
					if (i >= 2) {
						break;
					}
				}
			}
		}
		return perfectMatches;
	}

	/**
	 * Perfect match check to avoid taking match mistakenly
	 * 
	 * @param matchStatistics
	 * @param locusExon
	 */
	private static boolean withGoodNumber(MatchStatistics matchStatistics,
			LocusExon locusExon) {
		// Combined exons with any exon support need the smaller exon count above 20, so 21/300
		// passes and 20/300 fails; other cases need a total of at least 20.
		if (locusExon.getExon().equals(EXON23)
				&& (matchStatistics.getNumPairsSupportExonA() > 0 || matchStatistics
						.getNumPairsSupportExonB() > 0)) {
			return Math.min(matchStatistics.getNumPairsSupportExonA(),
					matchStatistics.getNumPairsSupportExonB()) > MIN_SUPPORT_READS;
		} else {
			return matchStatistics.getNumPairsSupport() >= MIN_SUPPORT_READS;
		}
	}

	/**
	 * Only use highly confident matches ignore DRB1345 exon 3 beginning 5
	 * coverage weakness
	 * 
	 * @param matchStatistics
	 * @param locusExon
	 */
	private static boolean isGoodMatch(MatchStatistics matchStatistics,
			LocusExon locusExon) {
		// For DRB1345 exon3, missing coverage is forgiven for blank or '0' columns among the first
		// five; e.g. exon size 270 with 267 covered and first five " 0 95" gives 3 - 3 = 0, which
		// passes.
		if (matchStatistics.getExonSize() == matchStatistics
				.getNumPosGoodCoverage()) {
			return true;
		}
		if (locusExon.getLocus().equals(DRB1345)
				&& locusExon.getExon().equals(EXON3)) {
			if (!DRB_EXON3_IGNORE_BEGINNING) {
				return false;
			}
			//ignore 5 bp coverage
			int prob = matchStatistics.getExonSize()
					- matchStatistics.getNumPosGoodCoverage();
			for (int i = 0; i < 5; i++) {
				if (matchStatistics.getCoverageString().charAt(i) == ' '
						|| matchStatistics.getCoverageString().charAt(i) == '0') {
					prob--;
				}
			}
			return prob <= 0;
		}
		return false;
	}

	/**
	 * Question positions are all at primer design conflicting places
	 * 
	 * @param questionPositions
	 * @param ignoredPrimerDiffPositions
	 */
	private static boolean questionPositionOK(List<Integer> questionPositions,
			List<Integer> ignoredPrimerDiffPositions) {
		// question positions must be in ignored primer difference positions
		for (Integer pos : questionPositions) {
			if (!ignoredPrimerDiffPositions.contains(pos)) {
				return false;
			}
		}
		// Reached when no position falls outside the list, which includes an empty list.
		return true;
	}

	/**
	 * Parse match information
	 * 
	 * @param items
	 *            : file line splitted by \t
	 * @param detailedResult
	 * @param lineCount
	 */
	private static MatchStatistics parseStatistices(String[] items,
			String[] detailedResult, int lineCount) {
		// Field layout after whitespace splitting: 2 type; 3 support as "a/b" or a total; 4
		// perfect pairs; 5 "covered/size"; 6 question positions; 7 unique pairs as "a/b" or one
		// number; 8 bridge count; optional 10 "dropOff" or "dropOff=n". For example, "120/85" in
		// field 3 gives a total of 205, exon A 120 and exon B 85.
		MatchStatistics matchStatistics = new MatchStatistics();

		if (items[3].indexOf("/") > 0) {
			String[] nums = items[3].trim().split("/");
			int numa = new Integer(nums[0]);
			int numb = new Integer(nums[1]);
			matchStatistics.setNumPairsSupport(numa + numb);
			matchStatistics.setNumPairsSupportExonA(numa);
			matchStatistics.setNumPairsSupportExonB(numb);
		} else {
			matchStatistics.setNumPairsSupport(new Integer(items[3].trim()));
		}
		// Only the integer part before a '.' is kept, e.g. "12.5" gives 12.
		matchStatistics.setNumPairsPerfect(new Integer(items[4].split("\\.")[0].trim()));
		
		matchStatistics.setNumPosGoodCoverage(new Integer(items[5].trim()
				.split("/")[0]));
		matchStatistics.setExonSize(new Integer(items[5].trim().split("/")[1]));

		matchStatistics.setQuestionPos(parsePositions(items[6].trim()));
		if (items[7].indexOf("/") > 0) {
			String[] uniques = items[7].trim().split("/");
			matchStatistics.setNumPairsUniqueExonA(new Integer(uniques[0]
					.trim()));
			matchStatistics.setNumPairsUniqueExonB(new Integer(uniques[1]
					.trim()));
		} else {
			matchStatistics.setNumPairsUnique(new Integer(items[7].trim()));
		}
		matchStatistics.setBridgeCount(new Integer(items[8].trim()));
		// coverage line and alignment line of this type follow the summary line
		for (int idx = lineCount + 1; idx < detailedResult.length; idx++) {
			String[] detailLine = detailedResult[idx].split("\t");
			if (detailLine.length > 1
					&& detailLine[0].trim().equals(items[2].trim())) {
				// The coverage row is the first later two-field row for this type whose trimmed
				// text starts with a blank or digit; the loop below takes as alignment row the
				// first one that starts otherwise and contains '-'.
				if (isCoverage(detailLine[1].trim().charAt(0))) {
					matchStatistics.setCoverageString(detailLine[1]);
					break;
				}
			}
		}
		for (int idx = lineCount + 1; idx < detailedResult.length; idx++) {
			String[] detailLine = detailedResult[idx].split("\t");
			if (detailLine.length > 1
					&& detailLine[0].trim().equals(items[2].trim())) {
				if (!isCoverage(detailLine[1].trim().charAt(0))
						&& detailLine[1].indexOf("-") >= 0) {
					matchStatistics.setAlignmentString(detailLine[1].trim());
					break;
				}
			}
		}

		// A drop-off flag without "=n" gets a count of 100.
		if (items.length >= 11 && items[10].trim().startsWith("dropOff")) {
			matchStatistics.setDropOff(true);
			if (items[10].trim().split("=").length > 1) {
				matchStatistics.setDropOffCount(Integer.valueOf(items[10]
						.trim().split("=")[1]));
			} else {
				matchStatistics.setDropOffCount(100);
			}
		} else {
			matchStatistics.setDropOff(false);
		}
		return matchStatistics;
	}

	/**
	 * True for a blank or a decimal digit.
	 */
	private static boolean isCoverage(char thisChar) {
		if (thisChar != ' ' && thisChar != '0' && thisChar != '1'
				&& thisChar != '2' && thisChar != '3' && thisChar != '4'
				&& thisChar != '5' && thisChar != '6' && thisChar != '7'
				&& thisChar != '8' && thisChar != '9') {
			return false;
		}
		return true;
	}

	/**
	 * "0" means no positions; otherwise a comma list, e.g. "12,40" gives [12, 40].
	 */
	private static List<Integer> parsePositions(String positions) {
		List<Integer> posList = new ArrayList<Integer>();
		if (positions.equals("0")) {
			return posList;
		}
		String[] items = positions.split(",");
		for (String item : items) {
			posList.add(new Integer(item));
		}
		return posList;
	}

	/**
	 * Fixes the loci and their exons in processing order; main treats the first LocusExon of each
	 * list as the major exon. Other-type names make matching types count as other genes. DRB1345
	 * exon3 ignores question positions 264 and 9.
	 */
	static public Map<String, List<LocusExon>> initLocusMap() {
		Map<String, List<LocusExon>> allLocus = new LinkedHashMap<String, List<LocusExon>>();
		//dpa1 exon2
		allLocus.put(DPA1, new ArrayList<LocusExon>());
		allLocus.get(DPA1).add(new LocusExon(DPA1, EXON2, true, 101));
		//dpb1 exon2 + exon3
		allLocus.put(DPB1, new ArrayList<LocusExon>());
		allLocus.get(DPB1).add(new LocusExon(DPB1, EXON2, true, 101));
		LocusExon dpbExon3 = new LocusExon(DPB1, EXON3, false, 365);
		dpbExon3.addOtherTypeNames(DPBSUDO);
		allLocus.get(DPB1).add(dpbExon3);
		//drb1/3/4/5 exon2+exon3 
		allLocus.put(DRB1345, new ArrayList<LocusExon>());
		LocusExon drbExon2 = new LocusExon(DRB1345, EXON2, true, 101);
		drbExon2.addOtherTypeNames(DRB3);
		drbExon2.addOtherTypeNames(DRB4);
		drbExon2.addOtherTypeNames(DRB5);
		allLocus.get(DRB1345).add(drbExon2);

		LocusExon drbExon3 = new LocusExon(DRB1345, EXON3, false, 371);
		drbExon3.addIgnoredPrimerDiffPositions(264);
		drbExon3.addIgnoredPrimerDiffPositions(9);
		drbExon3.addOtherTypeNames(DRB3);
		drbExon3.addOtherTypeNames(DRB4);
		drbExon3.addOtherTypeNames(DRB5);
		allLocus.get(DRB1345).add(drbExon3);
		//dqa1 exon2+exon3 (SUD0)
		allLocus.put(DQA1, new ArrayList<LocusExon>());
		LocusExon dqaExon2 = new LocusExon(DQA1, EXON2, true, 83);
		dqaExon2.addOtherTypeNames(DQASUDO);
		allLocus.get(DQA1).add(dqaExon2);

		LocusExon dqaExon3 = new LocusExon(DQA1, EXON3, false, 332);
		dqaExon3.addOtherTypeNames(DQASUDO);
		allLocus.get(DQA1).add(dqaExon3);
		//dqb1 exon2+exon3 (SUD0)
		allLocus.put(DQB1, new ArrayList<LocusExon>());
		allLocus.get(DQB1).add(new LocusExon(DQB1, EXON2, true, 110));
		LocusExon dqbExon3 = new LocusExon(DQB1, EXON3, false, 380);
		dqbExon3.addOtherTypeNames(DQBSUDO);
		allLocus.get(DQB1).add(dqbExon3);
		//A exon2+3 exon4 (SUD0)
		allLocus.put(HLAA, new ArrayList<LocusExon>());
		LocusExon aExon23 = new LocusExon(HLAA, EXON23, true, 74);
		addOtherCIgenes(aExon23);
		aExon23.addOtherTypeNames(ASUDO);
		allLocus.get(HLAA).add(aExon23);
		LocusExon aExon4 = new LocusExon(HLAA, EXON4, false, 620);
		addOtherCIgenes(aExon4);
		aExon4.addOtherTypeNames(ASUDO);
		allLocus.get(HLAA).add(aExon4);
		//B exon2+3 exon4 (SUD0)
		allLocus.put(HLAB, new ArrayList<LocusExon>());
		LocusExon bExon23 = new LocusExon(HLAB, EXON23, true, 74);
		addOtherCIgenes(bExon23);
		bExon23.addOtherTypeNames(BSUDO);
		allLocus.get(HLAB).add(bExon23);

		LocusExon bExon4 = new LocusExon(HLAB, EXON4, false, 620);
		addOtherCIgenes(bExon4);
		bExon4.addOtherTypeNames(BSUDO);
		allLocus.get(HLAB).add(bExon4);

		//C exon2+3 exon4 (SUD0)
		allLocus.put(HLAC, new ArrayList<LocusExon>());
		LocusExon cExon23 = new LocusExon(HLAC, EXON23, true, 74);
		addOtherCIgenes(cExon23);
		cExon23.addOtherTypeNames(CSUDO);
		allLocus.get(HLAC).add(cExon23);

		LocusExon cExon4 = new LocusExon(HLAC, EXON4, false, 620);
		addOtherCIgenes(cExon4);
		cExon4.addOtherTypeNames(CSUDO);
		allLocus.get(HLAC).add(cExon4);
		return allLocus;
	}

	/**
	 * Types whose name before '*' is one of these letters are treated as other genes at loci A, B
	 * and C.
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
	 * Appends the text to the file, opening it in append mode.
	 */
	private static void appendToFile(StringBuilder strBuf, File outputFile)
			throws Exception {
		BufferedWriter writer = new BufferedWriter(
				new FileWriter(outputFile, true));
		writer.write(strBuf.toString());
		writer.close();
	}
}
