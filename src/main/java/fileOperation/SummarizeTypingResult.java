/*
 * Turns a per-sample typing report into two-type calls per locus. For each locus from
 * initLocusMap, main runs extractForLocusExon and analyzeResult on the major exon and, when
 * present, the minor exon, then merges the two through the hap-type FASTA files and their
 * ambiguity-group lists in combineExonResult. analyzeResult keeps well-supported matches, moves
 * names listed as other types aside, and picks type1 and type2 with a firm flag and a comma-joined
 * log. Many helpers change that LocusExonResult in place, so their call order shapes the log text
 * and the final flag. setOutput flattens each sample into tab-separated rows, and
 * outputSummaryAndDetails writes them with the raw detail blocks, plus a candidate CSV in
 * web-service mode. Optional JPG images per sample and exon are drawn with Java2D.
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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
 * Every member is static and the constants below are never reassigned here, so all per-run data
 * lives in the maps that main creates and passes down.
 */
public class SummarizeTypingResult {

	/**
	 * Locus keys; each one is also the prefix of the representative string, e.g. DQB1 with exon2
	 * gives "DQB1-exon2", which names the FASTA file and selects report lines.
	 */
	static String DPA1 = "DPA1";
	static String DPB1 = "DPB1";
	static String DQA1 = "DQA1";
	static String DQB1 = "DQB1";

	/**
	 * Loci whose major exon is exon23 and minor exon exon4 in initLocusMap; their report lines
	 * carry "a/b" pair counts per exon and a bridge count.
	 */
	static String HLAA = "A";
	static String HLAB = "B";
	static String HLAC = "C";
	/**
	 * recombineValidation skips any type whose name contains this text at a position after the
	 * first character.
	 */
	static String SUDO = "sudo";
	/**
	 * Prefixes registered as other type names on minor exons, so a match whose name before '*'
	 * equals one of them is kept apart from the main call and listed under other types.
	 */
	static String DQBSUDO = "DQBsudo";
	static String DPBSUDO = "DPBsudo";
	static String DQASUDO = "DQAsudo";
	static String ASUDO = "HLAAsudo";
	static String BSUDO = "HLABsudo";
	static String CSUDO = "HLACsudo";
	/**
	 * Composite locus key: summary and candidate rows label it DRB1, and its DRB3/DRB4/DRB5
	 * matches get a second row labelled DRB345.
	 */
	static String DRB1345 = "DRB1345";
	static String DRB1 = "DRB1";
	static String DRB345 = "DRB345";

	static String DRB3 = "DRB3";
	static String DRB4 = "DRB4";
	static String DRB5 = "DRB5";
	/**
	 * Exon labels; EXON23 alone sends analyzeResult to workForCombinedExon, adds bridge counts to
	 * the CSV and switches the ranking table to per-exon columns.
	 */
	static String EXON2 = "exon2";
	static String EXON3 = "exon3";
	static String EXON4 = "exon4";
	static String EXON23 = "exon23";

	/**
	 * Marker text on a report line for a sample with no matches; extractForLocusExon still
	 * registers the sample and its detail block but parses no statistics from that line.
	 */
	static String NO_RESULT = "No Result";
	/**
	 * Replaces the 3-character ".fa" suffix, so "DQB1-exon2.fa" pairs with
	 * "DQB1-exon2-hap-amb.txt".
	 */
	static String HAP_AMB_TXT = "-hap-amb.txt";
	/**
	 * Threshold used by withGoodNumber: a single exon needs at least 20 pairs, while exon23 needs
	 * the smaller of its two per-exon counts to be strictly above 20.
	 */
	static int MIN_SUPPORT_READS = 20;
	/**
	 * checkFirmPopulation accepts a type only with at least this many pairs and no covered
	 * position below digit 2.
	 */
	static int FIRM_SUPPORT_READS = 30;
	static String HOMOZYGOUS = "homozygous";
	/**
	 * TypesWithMajorDifference accepts two types as distinct once this many differing positions
	 * are seen, even when the coverage at those positions is weak.
	 */
	static int MAJOR_DIFF_COUNT = 2;
	static String NO_PERFECT_RESULT = "No PERFECT MATCH";
	/**
	 * When true, format returns every member of an ambiguity group joined by commas instead of the
	 * single group name.
	 */
	static boolean EXPAND_HAP_AMBGUITY = true;
	/**
	 * Lets isGoodMatch forgive uncovered positions among the first five of DRB1345 exon3.
	 */
	static boolean DRB_EXON3_IGNORE_BEGINNING = true;
	
	/**
	 * Output file names; writeSeparateOutput prefixes the summary and detail names with
	 * "<locus>-".
	 */
	static String SUMMARY_FN = "summary.txt";
	static String CANADATE_FN = "candidateType.csv";
	static String DETAIL_ORDERED_FN = "detail-ordered.txt";
	/**
	 * Joins the two halves of combined other types, e.g. "x,y&&z"; setOutput splits on it again.
	 */
	static String SEPARATOR = "&&";
	/**
	 * Prefix of the anchor markup that drawImage stores on each result for its coverage and
	 * alignment views.
	 */
	static String IMAGE_URL_PREFIX = "https://images.example/";
	
	/**
	 * Folder names placed after the prefix; both anchors end with the same image file name.
	 */
	static String COVERAGE = "Coverage";
	static String ALIGNMENT = "Alignment";

	/**
	 * Position compared against the running cDNA number in drawPositions and drawAlignmentTable to
	 * draw an exon-boundary mark for exon23.
	 */
	static int ABC23_BOUNDARY = 343;

	/**
	 * Expects seven arguments in order: report file, folder holding "<locus>-<exon>.fa" and its
	 * "-hap-amb.txt", output folder, nature-order flag, order mode, image flag and web-service
	 * flag.
	 */
	public static void main(String[] args) throws Exception {
		File detailedResultFile = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		File outputDir = new File(args[2]);
		// Boolean parsing accepts "true" in any letter case and treats every other text as false;
		// the Integer parse throws on a non-numeric order mode.
		boolean useNatureOrderWhenNotSure = new Boolean(args[3]);
		// Order mode 3 writes one file pair per locus, 2 writes locus-major order, and any other
		// number writes sample-major order.
		int orderBy = new Integer(args[4]);
		boolean generateImage = new Boolean(args[5]);
		boolean forWebService = new Boolean(args[6]);

		// The whole report is held in memory as lines, and every locus exon rescans the full array
		// in extractForLocusExon.
		String[] detailedResult = FileManager.readTextFile(detailedResultFile)
				.split("\n");
		Map<String, List<LocusExon>> allLocus = initLocusMap();
		Map<String, Map<String, String>> summaryMap = new HashMap<String, Map<String, String>>();
		List<String> candidateTypes = new ArrayList<String>();
		// Layout: locus, then sample, then representative string such as "DQB1-exon3", then the
		// raw report lines for that block; the major and minor exons of one locus share one sample
		// map.
		Map<String, Map<String, Map<String, List<String>>>> detailMap = new HashMap<String, Map<String, Map<String, List<String>>>>();
		
		File imageDir = null;
		
		// A null imageDir later stops analyzeResult from drawing anything, so images cost nothing
		// when disabled.
		if (generateImage) {
			imageDir = new File(outputDir, "image");
			if (!imageDir.exists() || !imageDir.isDirectory()) {
				imageDir.mkdirs();
			}
		}

		// The LinkedHashMap from initLocusMap fixes processing order: DPA1, DPB1, DRB1345, DQA1,
		// DQB1, A, B, C.
		for (String locus : allLocus.keySet()) {
			System.out.println("memory usage 0: " + (Runtime.getRuntime().totalMemory()/(1024.0*1024*1024)));
			System.out.println("--------------process " + locus);
			// Both entries are created before extraction, so a locus that is skipped later still
			// appears in the maps with no samples.
			summaryMap.put(locus, new HashMap<String, String>());
			detailMap.put(locus, new HashMap<String,  Map<String, List<String>>>());
			List<LocusExon> locusExons = allLocus.get(locus);
			// The first LocusExon of each list is the major exon; a second one, when present, is
			// the minor exon.
			LocusExon majorExon = locusExons.get(0);
			LocusExon minorExon = locusExons.size() > 1 ? locusExons.get(1)
					: null;
			String representString1 = locus + "-" + majorExon.getExon();
			File hapTypeFile1 = new File(hapTypeRoot, representString1 + ".fa");
			// Strips the ".fa" ending (3 characters) to build the ambiguity-list name beside the
			// FASTA file.
			File hapAmbFile1 = new File(hapTypeRoot, hapTypeFile1.getName()
					.substring(0, hapTypeFile1.getName().length() - 3)
					+ HAP_AMB_TXT);

			/* allMajorRefTypeString: PROBAND : hapType : comment */
			Map<String, Map<String, String>> allMajorRefTypeString = new HashMap<String, Map<String, String>>();
			// Besides the statistics, this call fills detailMap with each sample's report block
			// and allMajorRefTypeString with the reference line used for drawing.
			Map<String, Map<String, MatchStatistics>> allMajorResult = extractForLocusExon(
					detailedResult, representString1, detailMap.get(locus), allMajorRefTypeString);

			// A locus with no matching report line for its major exon is skipped whole: no minor
			// exon, no candidates and no summary rows.
			if(allMajorResult.size() == 0){
				continue;
			}
			// May throw, since it reads the FASTA and ambiguity files and parses numbers from the
			// report.
			Map<String, LocusExonResult> locusExonResultMajor = analyzeResult(allMajorResult, hapTypeFile1,
					hapAmbFile1, majorExon, useNatureOrderWhenNotSure,
					imageDir, detailMap.get(locus), representString1, allMajorRefTypeString);
			
			// Candidate rows are appended in processing order: major exon first, then minor, locus
			// by locus.
			setCanadidateType(locusExonResultMajor, locus, candidateTypes, majorExon, allMajorResult);
			
			Map<String, LocusExonResult> locusExonResultMinor = null;
			Map<String, LocusExonResult> locusExonResultCombined = null;

			// Loci with a single exon (DPA1 here) leave the minor and combined maps null, and
			// setOutput fills their columns with blanks.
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
				
				// When no sample matched the minor exon, minor and combined stay null exactly as
				// for a single-exon locus.
				if(allMinorResult.size() > 0){
					locusExonResultMinor = analyzeResult(allMinorResult, hapTypeFile2,
							hapAmbFile2, minorExon, useNatureOrderWhenNotSure,
							imageDir, detailMap.get(locus), representString2, allMinorRefTypeString);
					
					setCanadidateType(locusExonResultMinor, locus, candidateTypes, minorExon, allMinorResult);

					// Both combine steps and setOutput look up each major-exon sample in the minor
					// map, so every sample with major results is expected to have minor results as
					// well.
					locusExonResultCombined = combineExonResult(
							locusExonResultMajor, locusExonResultMinor,
							hapTypeFile1, hapAmbFile1, hapTypeFile2,
							hapAmbFile2);
					
					// Only the DRB1345 locus also merges its DRB3/4/5 other types, writing them
					// into the combined results built just above.
					if(majorExon.getLocus().equals(DRB1345)){
						combineExonResultForOtherTypes(
								locusExonResultCombined, locusExonResultMajor,
								locusExonResultMinor, hapTypeFile1, hapAmbFile1,
								hapTypeFile2, hapAmbFile2);
					}
				}
			}

			System.out.println("memory usage 1: " + (Runtime.getRuntime().totalMemory()/(1024.0*1024*1024)));
			// Stores one tab-separated row per sample under this locus; for DRB1345 the row holds
			// a newline and a second DRB345 row.
			setOutput(summaryMap.get(locus), locus, majorExon, minorExon,
					locusExonResultMajor, locusExonResultMinor,
					locusExonResultCombined, forWebService);
		}

		// Files are written once after every locus is processed, so an exception earlier in the
		// run leaves no output.
		outputSummaryAndDetails(outputDir, summaryMap, detailMap, orderBy, forWebService, candidateTypes);
	}

	/**
	 * Emits one CSV line per candidate type per sample. Candidate names come from the keys of that
	 * sample's matches, so every lookup into allResult finds statistics.
	 */
	private static void setCanadidateType(
			Map<String, LocusExonResult> locusExonResults, String locus,
			List<String> candidateTypes, LocusExon exon, Map<String, Map<String, MatchStatistics>> allResult) {
		for(String sample : locusExonResults.keySet()){
			LocusExonResult locusExonResult = locusExonResults.get(sample);
			for(String type : locusExonResult.getCandidateTypes()){
				StringBuilder builder = new StringBuilder();
				builder.append(sample).append(",");
				// The composite locus key is written as DRB1 here, while its other-type candidates
				// below are written as DRB345.
				if(locus.equals(DRB1345)){
					builder.append(DRB1).append(",");//output locus as DRB1
				}else{
					builder.append(locus).append(",");
				}
				builder.append(exon.getExon()).append(",");
				builder.append(type).append(",");
				// Example line for a single exon: "S1,DQB1,exon2,DQB1*02:01,45,270/270,," where
				// 270/270 is good-coverage positions over exon size and the bridge field stays
				// empty.
				builder.append(allResult.get(sample).get(type).getNumPairsSupport()).append(",");
				builder.append(allResult.get(sample).get(type).getNumPosGoodCoverage()).append("/")
				.append(allResult.get(sample).get(type).getExonSize()).append(",");
				// Only exon23 statistics carry a bridge count; other exons get an empty field so
				// every line keeps the same column count.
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

	/**
	 * Keeps the trimmed text of the last line mentioning "usedTotaldata", because each later hit
	 * overwrites the earlier one.
	 */
	private static void setDataUsed(List<String> info, LocusExonResult locusExonResult) {
		for (String line : info) {
			if (line.indexOf("usedTotaldata") >= 0) {
				locusExonResult.setDataUsed(line.trim());
			}
		}
	}

	/**
	 * Runs the same pairing logic as combineExonResult on the comma-separated other-type strings
	 * rather than on type1/type2. Logs go to the other log, and the result is written into the
	 * combined entries created earlier.
	 */
	private static void combineExonResultForOtherTypes(
			Map<String, LocusExonResult> locusExonResultCombined,
			Map<String, LocusExonResult> locusExonResultMajor,
			Map<String, LocusExonResult> locusExonResultMinor,
			File hapTypeFile1, File hapAmbFile1, File hapTypeFile2, File hapAmbFile2) {

		// Type lists and ambiguity groups are reread from disk here, even though combineExonResult
		// just read the same files.
		List<String> allMajorHapTypes = getAllTypes(hapTypeFile1);
		List<String> allMinorHapTypes = getAllTypes(hapTypeFile2);

		List<String> minorMissingTypes = getMissTypes(allMajorHapTypes,
				allMinorHapTypes);

		Map<String, List<String>> majorAmbTypes = getAmbTypes(hapAmbFile1);
		Map<String, List<String>> minorAmbTypes = getAmbTypes(hapAmbFile2);

		for (String sample : locusExonResultMajor.keySet()) {
			LocusExonResult sampleCombineExonResult = locusExonResultCombined
					.get(sample);

			LocusExonResult major = locusExonResultMajor.get(sample);
			LocusExonResult minor = locusExonResultMinor.get(sample);

			// Without other types in the major exon the combined other types stay unset; setOutput
			// then prints "?" and marks the row inconsistent.
			if (major.getOtherTypes() == null
					|| major.getOtherTypes().length() == 0) {
				continue;
			}

			// Only the first two listed other types are used; a single one stands for both copies.
			String[] majorTypes = major.getOtherTypes().split(",");
			String majorType1 = majorTypes[0];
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

			// When the minor exon has no other types, the result is just the two expanded major
			// groups joined by SEPARATOR.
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
				// The four branches choose which minor group filters which major group, exactly as
				// in combineExonResult.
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
					// Ambiguity is checked only when the minor pair is heterozygous, because two
					// identical minor groups cannot split a major group.
					if(!minorType1.equals(minorType2)){
						logForAmbiguities(fileteredName1, minorHapTypeGroup1, minorHapTypeGroup2, sampleCombineExonResult, true);
						logForAmbiguities(fileteredName2, minorHapTypeGroup1, minorHapTypeGroup2, sampleCombineExonResult, true);
					}
				}

				// String.valueOf turns a null format result into "null", so two empty groups also
				// count as equal; in that case unknown members are logged only once.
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

				// A null format result concatenates as the text "null", which setOutput later
				// treats as a missing half.
				sampleCombineExonResult.setOtherTypes(format(fileteredName1,
						majorType1)
						+ SEPARATOR
						+ format(fileteredName2, majorType2));
			}
			// Re-puts the same object that is already stored in the map; this changes no entry.
			locusExonResultCombined.put(sample, sampleCombineExonResult);
		}
	}

	/**
	 * Chooses the file layout by order mode; the candidate CSV is written only for the web
	 * service.
	 */
	private static void outputSummaryAndDetails(File outputDir, Map<String, Map<String, String>> summaryMap, 
			Map<String, Map<String, Map<String, List<String>>>> detailMap, 
			int orderBy, boolean forWebService, List<String> candidateTypes){
		// Mode 2 passes the locus-keyed maps straight to writeOut, so its outer loop runs over
		// loci; the default path pivots them to samples first.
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

	/**
	 * Writes a header plus one line per collected candidate; the lines already end with a comma
	 * after the bridge field.
	 */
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
		FileManager.writeTextFile(candidateFile, builder.toString(), true);
	}

	/**
	 * Writes one summary file and one detail file per locus, named e.g. "DQB1-summary.txt" and
	 * "DQB1-detail-ordered.txt".
	 */
	private static void writeSeparateOutput(File outputDir, 
			Map<String, Map<String, String>> summaryMap, 
			Map<String, Map<String, Map<String, List<String>>>> detailMap, 
			boolean forWebService) {
		
		for(String locus : summaryMap.keySet()){
			File summaryFile = new File(outputDir, locus + "-" + SUMMARY_FN);
			File detailFile = new File(outputDir, locus + "-" + DETAIL_ORDERED_FN);
			
			StringBuilder summary = new StringBuilder();
			// The web header has 10 columns per exon block plus 5 for the combined block, matching
			// setOutput's web layout.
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
			// Shared detail header; the rows below are the raw report lines captured by
			// getDetailedResult.
			detail.append("Sample\t").append("locus\t").append("Hap Type\t")
					.append("#Pairs Support Match\t")
					.append("#Pairs Perfect Match\t")
					.append("#Positions w >=10x Coverage\t")
					.append("Positions w >50% mismatch\t")
					.append("#Pairs Completely Cover Exon\t")
					.append("#Bridge Reads\t").append("index\n");
			
			Map<String,String> nextLevelSummaryMap = summaryMap.get(locus);
			// Arrays.sort on the String keys uses natural string order, so "S10" sorts before
			// "S2".
			Object[] namesLevel2 = nextLevelSummaryMap.keySet().toArray();
			Arrays.sort(namesLevel2);
			
			for(Object name2 : namesLevel2){
				summary.append(nextLevelSummaryMap.get(name2)).append("\n");
				
				// Every sample with a summary row was also registered in detailMap by
				// extractForLocusExon, so this lookup finds a map.
				Map<String,List<String>> locusExonMap = detailMap.get(locus).get(name2);
				Object[] namesLevel3 = locusExonMap.keySet().toArray();
				Arrays.sort(namesLevel3);
				
				for(Object name3 : namesLevel3){
					List<String> data = locusExonMap.get(name3);
					for(String line : data){
						detail.append(line).append("\n");
					}
					detail.append("\n");
				}
			}
			
			FileManager.writeTextFile(summaryFile, summary.toString(), true);
			FileManager.writeTextFile(detailFile, detail.toString(), true);
		}
	}




	/**
	 * Pivots locus-to-sample maps into sample-to-locus maps so that writeOut groups every locus
	 * under each sample.
	 */
	private static void OutputBySampleOrder(File outputDir,
			Map<String, Map<String, String>> summaryMap,
			Map<String, Map<String, Map<String, List<String>>>> detailMap,
			boolean forWebService) {

		// Convert data structure
		Map<String, Map<String, String>> newSummaryMap = new HashMap<String, Map<String, String>>();
		Map<String, Map<String, Map<String, List<String>>>> newDetailMap = new HashMap<String, Map<String, Map<String, List<String>>>>();

		// A sample absent from a locus simply has no entry for that locus, so it gets no row for
		// it.
		for (String locus : summaryMap.keySet()) {
			Map<String, String> resultMap = summaryMap.get(locus);
			for (String sample : resultMap.keySet()) {
				if (!newSummaryMap.containsKey(sample)) {
					newSummaryMap.put(sample, new HashMap<String, String>());
					newDetailMap.put(sample, new HashMap<String, Map<String, List<String>>>());
				}

				newSummaryMap.get(sample).put(locus, resultMap.get(sample));
				newDetailMap.get(sample).put(locus, detailMap.get(locus).get(sample));
			}
		}

		// Write data to files
		writeOut(outputDir, newSummaryMap, newDetailMap, forWebService);
	}

	/**
	 * Generic two-level writer: the outer keys are samples or loci depending on the caller, and
	 * rows and detail blocks follow sorted outer keys, then sorted inner keys.
	 */
	private static void writeOut(File outputDir,
			Map<String, Map<String, String>> summaryMap,
			Map<String, Map<String, Map<String, List<String>>>> detailMap,
			boolean forWebService) {
		// Outer keys sorted in natural string order, e.g. "A" before "DPA1" when the keys are
		// loci.
		Object[] sampleNames = summaryMap.keySet().toArray();
		Arrays.sort(sampleNames);

		StringBuilder summaryOut = new StringBuilder();
		// Web mode reuses the per-exon headers of writeSeparateOutput; the plain header lists two
		// exon blocks and a combined block.
		if (forWebService) {
			summaryOut.append("Sample\t").append("Locus\t").append("Exon 2\t").append("Exon 2 A\t")
					.append("Exon 2 B\t").append("Coverage 2\t").append("Alignment 2\t").append("Other Types 2\t")
					.append("Validated 2\t").append("Info 2\t");
			summaryOut.append("Exon 3\t").append("Exon 3 A\t").append("Exon 3 B\t")
					.append("Coverage 3\t").append("Alignment 3\t").append("Other Types 3\t")
					.append("Validated 3\t").append("Info 3\t");
			summaryOut.append("Combined\t").append("Combined A\t").append("Combined B\t")
					.append("Validated Combined\t").append("Type Details\n");
		} else {
			summaryOut
					.append("Sample\t")
					.append("locus\t")
					.append("Exon #\t")
					.append("Type1\t")
					.append("Type2\t")
					.append("OtherTypes\t")
					.append("isFirm\t")
					.append("log\t")
					.append("Exon #\t")
					.append("Type1\t")
					.append("Type2\t")
					.append("OtherTypes\t")
					.append("isFirm\t")
					.append("log\t")
					.append("Combined Exon\t")
					.append("Type1\t")
					.append("Type2\t")
					.append("BothExonConsistent\t")
					.append("log\n");
		}

		StringBuilder detailOut = new StringBuilder();
		detailOut.append("Sample\t").append("locus\t").append("Hap Type\t").append("#Pairs Support Match\t")
				.append("#Pairs Perfect Match\t").append("#Positions w >=10x Coverage\t")
				.append("Positions w >50% mismatch\t").append("#Pairs Completely Cover Exon\t")
				.append("#Bridge Reads\t").append("index\n");

		// Each inner map holds one detail block per representative string, written in sorted order
		// with a blank line after each.
		for (Object sample : sampleNames) {
			Map<String, String> nextLevelSummaryMap = summaryMap.get(sample);
			Object[] locusNames = nextLevelSummaryMap.keySet().toArray();
			Arrays.sort(locusNames);

			for (Object locus : locusNames) {
				summaryOut.append(nextLevelSummaryMap.get(locus)).append("\n");
				Map<String, List<String>> locusExonMap = detailMap.get(sample).get(locus);

				Object[] exonNames = locusExonMap.keySet().toArray();
				Arrays.sort(exonNames);
				for (Object exon : exonNames) {
					List<String> data = locusExonMap.get(exon);

					for (String line : data) {
						detailOut.append(line).append("\n");
					}
					detailOut.append("\n");
				}
			}
		}
		File summaryFile = new File(outputDir, SUMMARY_FN);
		File detailFile = new File(outputDir, DETAIL_ORDERED_FN);
		FileManager.writeTextFile(summaryFile, summaryOut.toString(), true);
		FileManager.writeTextFile(detailFile, detailOut.toString(), true);
	}

	/**
	 * Merges the major-exon and minor-exon calls per sample by expanding each call into its
	 * ambiguity group and keeping only major members that the minor exon supports.
	 */
	public static Map<String, LocusExonResult> combineExonResult(
			Map<String, LocusExonResult> locusExonResultMajor,
			Map<String, LocusExonResult> locusExonResultMinor, File hapTypeFile1,
			File hapAmbFile1, File hapTypeFile2, File hapAmbFile2) {
		Map<String, LocusExonResult> locusExonResultCombined = new LinkedHashMap<String, LocusExonResult>();
		// Type names are FASTA header names, so the expansion works on the same names that the
		// report uses.
		List<String> allMajorHapTypes = getAllTypes(hapTypeFile1);
		List<String> allMinorHapTypes = getAllTypes(hapTypeFile2);
		// Types present in the major FASTA but absent from the minor one cannot be confirmed or
		// ruled out by the minor exon, so they are always kept and later tagged "(unknown)".
		List<String> minorMissingTypes = getMissTypes(allMajorHapTypes, allMinorHapTypes);

		// A group name maps to its member list; a name with no entry expands to itself in
		// getExpandedHapType.
		Map<String, List<String>> majorAmbTypes = getAmbTypes(hapAmbFile1);
		Map<String, List<String>> minorAmbTypes = getAmbTypes(hapAmbFile2);

		for (String sample : locusExonResultMajor.keySet()) {
			LocusExonResult sampleCombineExonResult = new LocusExonResult();

			LocusExonResult major = locusExonResultMajor.get(sample);
			LocusExonResult minor = locusExonResultMinor.get(sample);

			String majorType1 = major.getType1();
			String majorType2 = major.getType2();
			String minorType1 = minor.getType1();
			String minorType2 = minor.getType2();

			// No major call means no combined call: the sample gets an empty result, so setOutput
			// shows "?" for both combined types.
			if (majorType1 == null || majorType2 == null) {
				// there is no result for the major exon, for this
				// sample
				locusExonResultCombined.put(sample, sampleCombineExonResult);
				continue;
			}
			List<String> majorHapTypeGroup1 = getExpandedHapType(majorType1, majorAmbTypes);
			List<String> majorHapTypeGroup2 = getExpandedHapType(majorType2, majorAmbTypes);

			// Without a minor call the combined types are the expanded major groups, and firm is
			// left unset.
			if (minorType1 == null || minorType2 == null) {
				// There is no result for the minor exon
				sampleCombineExonResult.setType1(format(majorHapTypeGroup1, majorType1));
				sampleCombineExonResult.setType2(format(majorHapTypeGroup2, majorType2));
				locusExonResultCombined.put(sample, sampleCombineExonResult);
				continue;
			}

			// Both exons have results. Need to combine.
			List<String> minorHapTypeGroup1 = getExpandedHapType(minorType1, minorAmbTypes);
			List<String> minorHapTypeGroup2 = getExpandedHapType(minorType2, minorAmbTypes);

			// Each flag tells whether major group i shares at least one hap type with minor group
			// j.
			boolean common11 = checkCommon(majorHapTypeGroup1, minorHapTypeGroup1);
			boolean common12 = checkCommon(majorHapTypeGroup1, minorHapTypeGroup2);
			boolean common21 = checkCommon(majorHapTypeGroup2, minorHapTypeGroup1);
			boolean common22 = checkCommon(majorHapTypeGroup2, minorHapTypeGroup2);

			List<String> fileteredName1 = null;
			List<String> fileteredName2 = null;

			boolean isMajorHomo = major.getType1().equals(major.getType2());
			// Pairing rule: if major1 overlaps only minor1, or major2 only minor2, pair straight;
			// if the overlaps are crossed, pair crosswise; otherwise a homozygous major pairs
			// straight, and a heterozygous one is filtered against both minor groups. Example:
			// major {a,b},{c}; minor {a},{c,d} gives common11 true and common12 false, so straight
			// pairing keeps {a} and {c}, and b is dropped unless the minor FASTA lacks it.
			if ((common11 && !common12) || (common22 && !common21)) {
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup1, minorHapTypeGroup1, minorMissingTypes,
						sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup2, minorHapTypeGroup2, minorMissingTypes,
						sampleCombineExonResult);
			} else if ((common12 && !common11) || (common21 && !common22)) {
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup2, minorHapTypeGroup2, minorMissingTypes,
						sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup1, minorHapTypeGroup1, minorMissingTypes,
						sampleCombineExonResult);
			} else if (isMajorHomo) {

				// With a homozygous major both major groups are the same, so straight pairing
				// applies each minor group to the same list.
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup1, minorHapTypeGroup1, minorMissingTypes,
						sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup2, minorHapTypeGroup2, minorMissingTypes,
						sampleCombineExonResult);
			} else {
				// Passing both minor groups keeps a major member found in either of them.
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup1, minorHapTypeGroup2, minorMissingTypes,
						sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup1, minorHapTypeGroup2, minorMissingTypes,
						sampleCombineExonResult);

				// For heterozygous sample, and the minor types is not in same
				// situation as major
				// check if there are ambiguous allele.
				if (!minor.getType1().equals(minor.getType2())) {
					logForAmbiguities(fileteredName1, minorHapTypeGroup1,
							minorHapTypeGroup2, sampleCombineExonResult, false);
					logForAmbiguities(fileteredName2, minorHapTypeGroup1,
							minorHapTypeGroup2, sampleCombineExonResult, false);
				}
			}

			// An empty filtered list formats to null, which shows as "?" in the summary.
			sampleCombineExonResult.setType1(format(fileteredName1, majorType1));
			sampleCombineExonResult.setType2(format(fileteredName2, majorType2));
			// Identical combined types mean one group; logging unknowns only once keeps the log
			// free of duplicates.
			if (sampleCombineExonResult.getType1() != null && sampleCombineExonResult.getType2() != null
					&& sampleCombineExonResult.getType1().equals(sampleCombineExonResult.getType2())) {
				logForUnknowns(fileteredName1, minorMissingTypes,
						sampleCombineExonResult, false);
			} else {
				logForUnknowns(fileteredName1, minorMissingTypes,
						sampleCombineExonResult, false);
				logForUnknowns(fileteredName2, minorMissingTypes,
						sampleCombineExonResult, false);
			}

			// The reverse check writes its log and clears firm on the major result, not on the
			// combined one.
			if (isMajorHomo) {
				// Reverse checking
				reverseCheckingForHomoMajorType(major, minor, majorAmbTypes, minorAmbTypes, sampleCombineExonResult);
			}

			// Every branch above assigns both lists, so they are non-null here; firm needs at
			// least one surviving member on each side.
			if (fileteredName1.size() > 0 && fileteredName2.size() > 0) {
				sampleCombineExonResult.setFirm(true);
			}
			locusExonResultCombined.put(sample, sampleCombineExonResult);
		}
		return locusExonResultCombined;
	}

	/**
	 * Appends "<type>(unknown)" for each kept member missing from the minor FASTA, to the other
	 * log or the main log as chosen.
	 */
	public static void logForUnknowns(List<String> fileteredName,
			List<String> minorMissingTypes,
			LocusExonResult sampleCombineExonResult, boolean isOtherLog) {
		for (String aType : fileteredName) {
			if (minorMissingTypes.contains(aType)) {
				if (isOtherLog)
					addToOtherLog(sampleCombineExonResult, aType + "(unknown)");
				else
					addToLog(sampleCombineExonResult, aType + "(unknown)");
			}
		}

	}

	/**
	 * Sorts the kept members by which minor group contains them, checking minor group 1 first;
	 * ambiguity is reported only when members land in both groups.
	 */
	public static void logForAmbiguities(List<String> fileteredName,
			List<String> minorHapTypeGroup1, List<String> minorHapTypeGroup2,
			LocusExonResult sampleCombineExonResult, boolean isOtherLog) {
		List<String> group1 = new ArrayList<String>();
		List<String> group2 = new ArrayList<String>();
		for (String aType : fileteredName) {
			if (minorHapTypeGroup1.contains(aType))
				group1.add(aType);
			else if (minorHapTypeGroup2.contains(aType))
				group2.add(aType);
		}

		// Only the main-log case also prints both groups to standard output.
		if (group1.size() > 0 && group2.size() > 0) {
			if (isOtherLog)
				addToOtherLog(sampleCombineExonResult, "ambiguity");
			else {
				addToLog(sampleCombineExonResult, "ambiguity");
				System.out.println(group1 + " ????  " + group2);
			}
		}
	}

	/**
	 * True as soon as any major member is found in the minor list; an empty major list gives
	 * false.
	 */
	public static boolean checkCommon(List<String> majorHapTypeGroup,
			List<String> minorHapTypeGroup) {
		for (String aType : majorHapTypeGroup) {
			if (minorHapTypeGroup.contains(aType))
				return true;
		}
		return false;
	}

	/**
	 * The reverse checking: the minor types must have at least one of its
	 * haplotype in major types (as the major type is homozygous).
	 */
	private static void reverseCheckingForHomoMajorType(LocusExonResult major,
			LocusExonResult minor, Map<String, List<String>> majorAmbTypes,
			Map<String, List<String>> minorAmbTypes,
			LocusExonResult sampleCombineExonResult) {
		// Each minor type must have at least one hap type inside the homozygous major group;
		// failures are collected as comma-terminated text such as "X,".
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

		// A homozygous minor pair is listed only once even when it fails.
		String impossibleTypes = "";
		if (!minor1Passed)
			impossibleTypes += minorType1 + ",";
		if (!(minorType1.equals(minorType2)) && !minor2Passed)
			impossibleTypes += minorType2 + ",";

		// The failure is recorded on the major exon's log together with a cleared firm flag.
		if (impossibleTypes.trim().length() > 0) {
			addToLog(major, "homoCheck Failed(" + impossibleTypes + ")show at other exon");
			major.setFirm(false);
		}

	}

	/**
	 * Joins a group with commas and drops the last comma, e.g. ["a","b"] gives "a,b". An empty
	 * group gives null in both modes, so callers can tell "no surviving member" apart.
	 */
	public static String format(List<String> majorHapTypeGroup,
			String majorType) {
		String name = "";
		for (String type : majorHapTypeGroup) {
			name += type + ",";
		}

		// With expansion off, a non-empty group is reported by the original call name instead of
		// its members.
		if (SummarizeTypingResult.EXPAND_HAP_AMBGUITY)
			return name.length() == 0 ? null : name.substring(0,
					name.length() - 1);

		return name.length() == 0 ? null : majorType;
	}

	/**
	 * Order follows the major list; a type listed twice there is added twice.
	 */
	public static List<String> getMissTypes(List<String> allMajorHapTypes,
			List<String> allMinorHapTypes) {

		List<String> missingTypes = new ArrayList<String>();
		for (String type : allMajorHapTypes) {
			if (!allMinorHapTypes.contains(type))
				missingTypes.add(type);
		}
		return missingTypes;
	}

	/**
	 * Keeps a major member if the minor FASTA lacks it or either minor group contains it,
	 * preserving major order. Passing the same minor group twice amounts to filtering against that
	 * one group.
	 */
	public static List<String> filterWithMinorType(
			List<String> majorHapTypeGroup, List<String> minorHapTypeGroup1,
			List<String> minorHapTypeGroup2, List<String> minorMissingTypes,
			LocusExonResult sampleCombineExonResult) {

		List<String> types = new ArrayList<String>();
		// Missing-from-minor members are kept before any group test, because the minor exon cannot
		// contradict them.
		for (String aType : majorHapTypeGroup) {
			if (minorMissingTypes.contains(aType)) {
				types.add(aType);
				continue;
			}
			if (minorHapTypeGroup1.contains(aType)
					|| minorHapTypeGroup2.contains(aType)) {
				types.add(aType);

			}
		}
		return types;
	}

	/**
	 * Returns the stored group list itself rather than a copy, so callers only read it; an unknown
	 * name becomes a one-element list of itself.
	 */
	public static List<String> getExpandedHapType(String type,
			Map<String, List<String>> ambTypes) {
		if (ambTypes.containsKey(type))
			return ambTypes.get(type);
		else {
			List<String> allHapTypes = new ArrayList<String>();
			allHapTypes.add(type);
			return allHapTypes;
		}
	}

	/**
	 * Each non-blank line is a group name followed by whitespace-separated members, e.g. "G1 a b"
	 * maps G1 to [a, b].
	 */
	public static Map<String, List<String>> getAmbTypes(File hapAmbFile) {
		Map<String, List<String>> ambTypes = new HashMap<String, List<String>>();
		String[] lines = FileManager.readTextFile(hapAmbFile).split("\n");
		for (String line : lines) {
			if (line.trim().length() == 0)
				continue;
			// A repeated group name replaces the earlier line's members, and a line with only a
			// name maps to an empty list.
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
	 * Collects FASTA header names without the leading '>'; sequence lines are ignored.
	 */
	public static List<String> getAllTypes(File hapTypeFile) {
		List<String> allHapTypes = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(hapTypeFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0)
				continue;
			if (lines[i].trim().startsWith(">")) {
				// This line contains Gname
				String name = lines[i].trim().substring(1);
				allHapTypes.add(name);
			}
		}
		return allHapTypes;
	}


	/**
	 * Builds one tab-separated summary row per major-exon sample, in the same column order as the
	 * headers in writeOut and writeSeparateOutput, and stores it under the sample.
	 */
	private static void setOutput(Map<String, String> resultMap, String locus,
			LocusExon majorExon,LocusExon minorExon,
			Map<String, LocusExonResult> locusExonResultMajor,
			Map<String, LocusExonResult> locusExonResultMinor, Map<String, LocusExonResult> locusExonResultCombined,
			boolean forWebService) {
		
		for (String sample : locusExonResultMajor.keySet()){
			StringBuilder result= new StringBuilder();
			LocusExonResult major=locusExonResultMajor.get(sample);
			
			result.append(sample).append("\t");
			
			// The composite key is printed as DRB1; its DRB3/4/5 results get their own row below.
			if (locus.equals(DRB1345))
				result.append(DRB1).append("\t");
			else 
				result.append(locus).append("\t");
			result.append(majorExon.getExon()).append("\t");
			
			// A missing call prints "?" so the column count never changes.
			result.append(major.getType1()==null?"?":major.getType1()).append("\t");
			result.append(major.getType2()==null?"?":major.getType2()).append("\t");
			
			// Web mode inserts the coverage and alignment anchors set by drawImage; they stay
			// blank when no image was drawn.
			if (forWebService){
				result.append(major.getCoverageUrl()==null?" ":major.getCoverageUrl()).append("\t");
				result.append(major.getDetailUrl()==null?" ":major.getDetailUrl()).append("\t");
			}
			
			// DRB1345 other types are left out of the DRB1 row because they are reported on the
			// DRB345 row.
			if (!majorExon.getLocus().equals(DRB1345)){
				result.append(major.getOtherTypes()==null?" ":major.getOtherTypes()).append("\t");
			}else{
				result.append("").append("\t");
			}
			
			result.append(major.isFirm()).append("\t");
			result.append(major.getLog()==null? " " : major.getLog()).append("\t");
			
			// With a minor exon the row carries a minor block and then a combined block labelled
			// e.g. "exon2+exon3".
			if (locusExonResultMinor!=null){
				LocusExonResult minor=locusExonResultMinor.get(sample);
				
				result.append(minorExon.getExon()).append("\t");
				result.append(minor.getType1()==null?"?":minor.getType1()).append("\t");
				result.append(minor.getType2()==null?"?":minor.getType2()).append("\t");
			
				if (forWebService){
					result.append(minor.getCoverageUrl()==null?"":minor.getCoverageUrl()).append("\t");
					result.append(minor.getDetailUrl()==null?"":minor.getDetailUrl()).append("\t");
				}
				
				if (!majorExon.getLocus().equals(DRB1345)){
					result.append(minor.getOtherTypes()==null?"":minor.getOtherTypes()).append("\t");
				}else{
					result.append("").append("\t");
				}
				
				result.append(minor.isFirm()).append("\t");
				result.append(minor.getLog()==null?" ":minor.getLog()).append("\t");
				
				
				LocusExonResult combined=locusExonResultCombined.get(sample);
				
				// In web mode the combined block ends with the detail link instead of the combined
				// log.
				result.append(majorExon.getExon()).append("+").append(minorExon.getExon()).append("\t");
				result.append(combined.getType1()==null?"?":combined.getType1()).append("\t");
				result.append(combined.getType2()==null?"?":combined.getType2()).append("\t");
				
				if (forWebService){
					result.append(combined.isFirm()).append("\t");
					result.append(generateDetailURL(sample, locus)).append("\t");
				}else{
					result.append(combined.isFirm()).append("\t");
					result.append(combined.getLog()==null?"":combined.getLog()).append("\t");
				}
				
			}else{
				// Six blanks, plus two more in web mode, stand in for the minor block so the
				// combined columns stay aligned.
				result.append("").append("\t");
				result.append("").append("\t");
				result.append("").append("\t");
				result.append("").append("\t");
				result.append("").append("\t");
				result.append("").append("\t");
				if (forWebService){
					result.append("").append("\t");
					result.append("").append("\t");
				}
				
				// With no minor exon, web mode repeats the major call in the combined columns;
				// plain mode leaves five blanks.
				if (forWebService){
					result.append(majorExon.getExon()).append("\t");
					result.append(major.getType1()==null?"?":major.getType1()).append("\t");
					result.append(major.getType2()==null?"?":major.getType2()).append("\t");
					result.append(major.isFirm()).append("\t");
					result.append(generateDetailURL(sample,locus)).append("\t");
				}else{
					result.append("").append("\t");
					result.append("").append("\t");
					result.append("").append("\t");
					result.append("").append("\t");
					result.append("").append("\t");
				}
			}
			
			// The newline inside the stored value makes the DRB345 row follow the DRB1 row in
			// every output layout.
			if (locus.equals(DRB1345)){
				result.append("\n");
								
				result.append(sample).append("\t");
				result.append(DRB345).append("\t");
				result.append(majorExon.getExon()).append("\t");
				
				// A single other type prints a second copy only when isTwoCopy says the two DRB1
				// calls imply two copies; otherwise the second column is blank.
				if (major.getOtherTypes()!=null && major.getOtherTypes().length()!=0){
					String[] types=major.getOtherTypes().split(",");
					
					result.append(types[0]).append("\t");
					
					if (types.length>1){
						result.append(types[1]).append("\t");
					}else{
						// isTwoCopy returns false when either main type is null, so an untyped
						// sample never gets a duplicated copy.
						if (isTwoCopy(major.getType1(), major.getType2(), types[0]))
							result.append(types[0]).append("\t");
						else
							result.append("").append("\t");
					}
					
					if (forWebService){
						result.append(major.getCoverageUrl()).append("\t");
						result.append(major.getDetailUrl()).append("\t");
					}
					
					result.append("").append("\t");
					result.append(major.isOtherTypeFirm()).append("\t");
					
				}else{
					// Without other types both columns show "?" and the firm column is left blank.
					result.append("?").append("\t");
					result.append("?").append("\t");
					if (forWebService){
						result.append("").append("\t");						
						result.append("").append("\t");
					}
					result.append("").append("\t");
					result.append("").append("\t");
				}
				result.append(major.getOtherLog()==null?" ":major.getOtherLog()).append("\t");
				
				if (locusExonResultMinor!=null){
					
					LocusExonResult minor=locusExonResultMinor.get(sample);					
					
					result.append(minorExon.getExon()).append("\t");
					
					// The minor block of the DRB345 row follows the same rules as the major block
					// above.
					if (minor.getOtherTypes()!=null && minor.getOtherTypes().length()!=0){
						String[] types=minor.getOtherTypes().split(",");
						
						result.append(types[0]).append("\t");
						
						if (types.length>1){
							result.append(types[1]).append("\t");
						}else{
							if (isTwoCopy(minor.getType1(), minor.getType2(), types[0]))
								result.append(types[0]).append("\t");
							else
								result.append("").append("\t");
						}
						if (forWebService){
							result.append(minor.getCoverageUrl()).append("\t");
							result.append(minor.getDetailUrl()).append("\t");
						}
						result.append("").append("\t");
						result.append(minor.isOtherTypeFirm()).append("\t");
					}else{
						result.append("?").append("\t");
						result.append("?").append("\t");
						if (forWebService){
							result.append("").append("\t");						
							result.append("").append("\t");
						}
						result.append("").append("\t");
						result.append("").append("\t");
					}
					result.append(minor.getOtherLog()==null?" ":minor.getOtherLog()).append("\t");
					
					// The combined value was written by combineExonResultForOtherTypes as two
					// halves joined by SEPARATOR.
					LocusExonResult combined=locusExonResultCombined.get(sample);
					
					result.append(majorExon.getExon()).append("+").append(minorExon.getExon()).append("\t");
					
					// The combined other types, when set, always have two halves, so indexing the
					// second half is within bounds.
					if (combined.getOtherTypes()!=null && combined.getOtherTypes().length()!=0){
						String[] types=combined.getOtherTypes().split(SEPARATOR);
						
						result.append(types[0].equals("null")?"?":types[0]).append("\t");
						
						// A half that formatted to null arrives as the text "null" and is shown as
						// "?".
						if (types.length>1 && !types[0].equals(types[1])){
							result.append(types[1].equals("null")?"?":types[1]).append("\t");
						}else{
							// Equal halves print twice only when the combined DRB1 calls imply two
							// copies of that gene.
							if (types[0].equals(types[1]) && isTwoCopy(combined.getType1(), combined.getType2(), types[0]))
								result.append(types[0].equals("null")?"?":types[0]).append("\t");
							else
								result.append("").append("\t");
						}
					}else{
						result.append("?").append("\t");
						result.append("?").append("\t");
					}
					
					// The DRB345 result counts as consistent only when both halves survived the
					// exon merge.
					boolean consistent=true;
					if (combined.getOtherTypes()==null || combined.getOtherTypes().split(SEPARATOR)[0].equals("null")||combined.getOtherTypes().split(SEPARATOR)[1].equals("null"))
						consistent=false;
					if (forWebService){
						result.append(consistent).append("\t");
						result.append(generateDetailURL(sample, locus)).append("\t");
					}else{
						result.append(consistent).append("\t");
						result.append("").append("\t");
						result.append("").append("\t");
					}
				}
			}
						
			resultMap.put(sample, result.toString());
		}
	}
	/**
	 * Two copies are assumed when the DRB1 call is homozygous, or when both DRB1 calls belong to
	 * the group linked to the gene named in otherType. Example: "DRB1*03:01" with "DRB1*13:02" and
	 * a DRB3 type gives true.
	 */
	private static boolean isTwoCopy(String type1, String type2, String otherType) {
		if (type1 == null || type2==null)
			return false;
		
		if (type1.equals(type2))
			return true;
		
		// Tests are plain substring checks on the type names.
		if (otherType.indexOf("DRB3")>=0 && isDRB3groupTypes(type1) && isDRB3groupTypes(type2))
			return true;
		if (otherType.indexOf("DRB4")>=0	 && isDRB4groupTypes(type1) && isDRB4groupTypes(type2))
			return true;
		if (otherType.indexOf("DRB5")>=0 && isDRB5groupTypes(type1) && isDRB5groupTypes(type2))
			return true;
		
		return false;
	}
	/**
	 * Builds an HTML anchor labelled Details whose query carries the sample, URL-encoded as UTF-8,
	 * and the locus key unencoded; the return type is Object but the value is always the built
	 * string.
	 */
	private static Object generateDetailURL(String sample, String locus) {
		StringBuilder builder=new StringBuilder();
		
		try {
			builder.append("<a href='https://creator.zoho.com/sampleowner/hla-typing/#View:Details_View?Sample=");
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// reached in practice.
			builder.append(URLEncoder.encode(sample,"UTF-8"));
			builder.append("&Locus=");
			builder.append(locus);
			builder.append("' target='_blank'>Details</a>");
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}
		
		
		return builder.toString();
	}
	
	/**
	 * Scans every report line for this representative string and builds sample to type to
	 * statistics maps in report order. It also stores each sample's raw block in details and the
	 * reference line in allRefTypeString.
	 */
	private static Map<String, Map<String, MatchStatistics>> extractForLocusExon( String[] detailedResult, String representString, Map<String, Map<String, List<String>>> details, Map<String, Map<String, String>> allRefTypeString){
		Map<String, Map<String, MatchStatistics>> allMajorResult = new LinkedHashMap<String, Map<String, MatchStatistics>>();
		
		for (int i=0; i<detailedResult.length; i++){
			String line = detailedResult[i];
			// The string must appear after the first character, because the sample name comes
			// first, e.g. "S1  DQB1-exon2  DQB1*02:01 ...".
			if (line.indexOf(representString)>0){
				String[] items = line.split("\\s+");
				String sampleName = items[0].trim();
				
				// The first line seen for a sample creates its maps and captures its report block
				// starting at that line.
				if (!allMajorResult.containsKey(sampleName)){
					allMajorResult.put(sampleName, new LinkedHashMap<>());
					allRefTypeString.put(sampleName, new HashMap<>());
					
					if (!details.containsKey(sampleName))
						details.put(sampleName, new HashMap<>());
					
					// The block is keyed by the representative string, so the major and minor
					// exons of a locus keep separate blocks under one sample.
					details.get(sampleName).put(representString,getDetailedResult(detailedResult, i, sampleName, representString));
				}
				
				// A no-result line still registers the sample, leaving it with an empty match map
				// that analyzeResult handles as an untyped sample.
				if (line.indexOf(NO_RESULT)>=0)
					continue;			
				
				// Only lines with at least eight whitespace tokens are parsed as statistics; the
				// type name is token 2.
				if (items.length>=8){
					allMajorResult.get(sampleName).put(items[2].trim(), parseStatistices(items, detailedResult, i));
					// Each parsed type overwrites the reference line, but parseRefString returns
					// the first qualifying line after the current one.
					allRefTypeString.get(sampleName).put(representString, parseRefString(items, detailedResult, i));
				}
			}
		}
		
		return allMajorResult;
	}
	/**
	 * The reference row is the first later line with exactly two tab fields whose second field has
	 * no '-', which tells it apart from alignment rows; null when none follows.
	 */
	private static String parseRefString(String[] items, String[] detailedResult, int lineCount){
		for (int i=lineCount+1; i<detailedResult.length; i++){
			String[] entries = detailedResult[i].split("\t");
			if (entries.length==2 && entries[1].trim().indexOf("-")<0){
				return detailedResult[i];
			}
		}
		return null;
	}
	/**
	 * Collects one sample's block from its first line: its own statistics lines, the usedTotaldata
	 * line, two-field coverage and alignment rows and blank lines. It stops at a no-result line or
	 * at a statistics line of another sample or exon.
	 */
	private static List<String> getDetailedResult(String[] detailedResult, int index, String sampleName, String representString){
		List<String> results = new ArrayList<>();
		for (int i=index; i<detailedResult.length;i++){
			
			String line=detailedResult[i].trim();
			
			// The no-result line is kept as the block's last line.
			if (line.indexOf(NO_RESULT)>0){
				results.add(line);
				break;
			}
			
			String[] entries = line.split("\t");
			// Block capture splits on tabs, so statistics lines are expected to be tab-separated
			// with at least eight fields.
			if (entries.length>=8 && entries[0].trim().equals(sampleName) && entries[1].trim().indexOf(representString)>=0){
				results.add(line);
			}else if (line.indexOf("usedTotaldata")>=0){
				results.add(line);	
			}else if(entries.length==2){
				results.add(line);
			}else if (line.length()==0){
				results.add(line);
			}else if (entries.length>=8 && (!entries[0].trim().equals(sampleName) || entries[1].trim().indexOf(representString)<0)){
				break;
			}else{
				System.out.println("don't know what is it!!! " + line);
			}
		}
		
		return results;
	}
	/**
	 * Maps each FASTA name to the sequence on the line right after its header, so the file must be
	 * single-line FASTA. Members of an ambiguity group collapse to the group name, and the first
	 * member read supplies the group's sequence.
	 */
	public static Map<String, String> organizeSequenceFromFasta(
			Map<String, String> hapAmbNames, File fastaFile) throws Exception{
		Map<String, String> sequences = new LinkedHashMap<>();
		List<String> existAmbTypes = new ArrayList<>();
		
		String[] lines=FileManager.readTextFile(fastaFile).split("\n");
		for (int i=0; i<lines.length; i++){
			if (lines[i].trim().length()==0)
				continue;
			
			if (lines[i].trim().startsWith(">")){
				String name=lines[i].trim().substring(1);
				// The sequence is the very next line, trimmed; a wrapped sequence would be cut at
				// its first line.
				String sequence=lines[i+1].trim();
				
				// hapAmbNames maps a member name to its group name, so names outside any group
				// keep their own entry.
				if (!hapAmbNames.containsKey(name)){					
					sequences.put(name, sequence);
				}else{
					// Later members of a group already stored are skipped, keeping the first
					// member's sequence.
					String gname=hapAmbNames.get(name);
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
	 * Calls two types per sample for one locus exon. Steps: split candidates, keep good matches,
	 * set other types aside, pick types by exon kind, run DRB checks, optionally fall back to
	 * nature order, sort the pair and draw.
	 */
	private static Map<String, LocusExonResult> analyzeResult(
			Map<String, Map<String, MatchStatistics>> allResult, File hapTypeFile, File hapAmbFile,
			LocusExon locusExon, boolean useNatureOrderWhenNotSure,
			File imageDir, Map<String, Map<String, List<String>>> detail, String representString, 
			Map<String, Map<String, String>> allRefTypeString) throws Exception {
		Map<String , LocusExonResult> locusExonResult = new LinkedHashMap<>();
		
		Map<String, String>hapNames=new HashMap<>();
		// The ambiguity file is optional here; without it every FASTA name keeps its own sequence.
		if(hapAmbFile.exists())
			ParseFastaByHapType7.populateHapAmbNames(hapNames, hapAmbFile);
		
		// Sequences are keyed by FASTA or group name and feed TypesWithMajorDifference.
		Map<String, String>sequences=organizeSequenceFromFasta(hapNames, hapTypeFile);
		
		for (String sample:allResult.keySet()){
			
			System.out.println("--------------" + sample);
			
			Map<String, MatchStatistics> matches=allResult.get(sample);
			
			LocusExonResult sampleExonResult= new LocusExonResult();
			
			// Candidate lists are built from every match, before any filtering.
			setCanadidateResult(matches, locusExon, sampleExonResult);
			
			//keep the perfect matches first
			Map<String, MatchStatistics> perfectMatches=filterForGoodMatches(matches, locusExon, true);
						
			// Also writes the other-locus perfect matches into the result's other types as a comma
			// list.
			Map<String, MatchStatistics> mainMatches = seperateOtherTypes(locusExon, sampleExonResult, perfectMatches);
			
			// Only the combined exon23 reports bridge counts, so it has its own selection path.
			if (locusExon.getExon().equals(EXON23)){				
				workForCombinedExon(locusExon, sequences, matches, sampleExonResult, mainMatches);
			}else{
				workForSingleExon(locusExon, sequences, matches, sampleExonResult, mainMatches, perfectMatches);
			}
			
			// Rewrites the DRB3/4/5 list into at most one type per gene, or the best one or two of
			// a single gene, and sets the other-type firm flag.
			if (locusExon.getLocus().equals(DRB1345))
				determinDRB345types(sampleExonResult, perfectMatches, locusExon);
			
			// Runs for every major exon, but its checks look only for DRB text, so only DRB1 calls
			// are affected.
			if(locusExon.isMajor)
				verifyDRBlogic(sampleExonResult);
			
			// Nature order replaces both types and the whole log when the call is not firm, the
			// option is on and the sample has matches.
			if (sampleExonResult.isFirm()==false && useNatureOrderWhenNotSure && matches.size()>0)	{
				resetResultWithNatureOrder(locusExon, sampleExonResult, matches);
			}
			
			// Sorts the pair so type1 is not greater than type2 in string order, e.g. "B*08:01"
			// and "B*07:02" are swapped; this relies on type2 being set whenever type1 is.
			if (sampleExonResult.getType1()!=null && sampleExonResult.getType1().compareTo(sampleExonResult.getType2())>0){
				String t=sampleExonResult.getType1();
				sampleExonResult.setType1(sampleExonResult.getType2());
				sampleExonResult.setType2(t);
			}
			
			// The detail block exists because extractForLocusExon registered it for every sample
			// it put in allResult.
			setDataUsed(detail.get(sample).get(representString),sampleExonResult);
			
			locusExonResult.put(sample, sampleExonResult);
			
			//draw
			if (imageDir!=null && matches.size()>0){
				// Samples with no matches get no image and no anchors.
				File outputImage=new File(imageDir, getImageName(sample, locusExon));
				drawImage(outputImage, matches, sampleExonResult,allRefTypeString.get(sample).get(representString),locusExon, sample );
			}
		}
		return locusExonResult;
	}
	/**
	 * A match whose name before '*' is listed as an other type name becomes an other candidate;
	 * the rest are main candidates. Example: for DRB1345 exons "DRB4*01:01" has prefix DRB4 and is
	 * an other candidate.
	 */
	private static void setCanadidateResult(
			Map<String, MatchStatistics> matches, LocusExon locusExon,
			LocusExonResult sampleExonResult) {
		
		List<String> otherTypeNames=locusExon.getOtherTypeNames();
		
		for (String type: matches.keySet()){
			
			// A name without '*' is compared whole.
			if(otherTypeNames.contains(type.split("\\*")[0]))
				sampleExonResult.addOtherCandidateTypes(type);
			else
				sampleExonResult.addCandidateTypes(type);
		}
	}
	/**
	 * Draws coverage charts, a status line, a ranking table and the alignment into one JPG, then
	 * stores anchor markup for it on the result. The anchors are set even if writing the file
	 * failed, because write errors are only printed.
	 */
	private static void drawImage(File outputImage,
			Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult, String refString,
			LocusExon locusExon, String sample) {
		//draw
		BufferedImage bufferedImage =initializeBufferedImage(matches.size(),locusExon,refString);
		//Graphics object to modify the image
		Graphics2D graphics2D= initializeGraphics2D(bufferedImage);
		//draw xy grid plane to visualize more easily
		drawGrid(graphics2D, bufferedImage, matches.size(), sample, locusExon);
		
		// The index sets each chart's slot; drawType places five charts per row.
		int i=0;
		for (String type:matches.keySet()){
			drawType(graphics2D, bufferedImage, type, matches.get(type),sampleExonResult, i++, matches.size());
		}
				
		graphics2D.setColor(Color.BLACK);
		// The status line sits 40 pixels below the chart area, whose height depends only on the
		// number of matches.
		int yanchor=getChartHeight(matches.size());
		// A firm call is labelled as confirmed, otherwise as a warning, followed by the log and
		// the data-used text when present.
		if (sampleExonResult.getLog()!=null)
			graphics2D.drawString((sampleExonResult.isFirm()?"Log: Confirmed. ":"Warning: ")+sampleExonResult.getLog()+(sampleExonResult.getDataUsed()==null?"":", " + sampleExonResult.getDataUsed()), 20, yanchor+40);
		else
			graphics2D.drawString((sampleExonResult.isFirm()?"Log: Confirmed":"Warning: Unsure")+(sampleExonResult.getDataUsed()==null?"":", " + sampleExonResult.getDataUsed()), 20, yanchor+40);
		
		drawRankingTable(graphics2D, bufferedImage, matches, sampleExonResult,locusExon);
		
		drawAlignmentTable(graphics2D, bufferedImage, matches, sampleExonResult, refString, locusExon);
		// The drawing must be finished before writing, since the JPG is encoded from the buffer at
		// this point.
		writeImageToFile(bufferedImage, outputImage);
		// Both anchors name the same image file under different folders.
		sampleExonResult.setCoverageUrl("<a href='"+IMAGE_URL_PREFIX+COVERAGE+"/"+outputImage.getName()+"' target='_blank'>"+COVERAGE+"</a>");
		sampleExonResult.setDetailUrl("<a href='"+IMAGE_URL_PREFIX+ALIGNMENT+"/"+outputImage.getName()+"' target='_blank'>" + ALIGNMENT+"</a>");
	}


	

	/**
	 * Draws a coverage table with a position header, one coverage row per type and grid lines,
	 * placed below the chart area by fixed row offsets.
	 */
	private static void drawCoverageTable(Graphics2D graphics2D, BufferedImage image, Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult, String refString, LocusExon locusExon) {
		graphics2D.setColor(Color.BLACK);
		// Starts ten rows plus two per match below the chart area.
		int lineOffset = 10 + matches.size() * 2 + 1;
		graphics2D.drawString("Coverage: ", BOADER_WIDTH,
				2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset);
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		graphics2D.setFont(font);
		String[] ref = refString.split("\t");
		FontMetrics fm = graphics2D.getFontMetrics();
		// Each base takes the width of three characters, matching formatAlignmentForImage's
		// spacing.
		int width = TYPE_NAME_WIDTH + fm.stringWidth(ref[1].trim() + " ") * 3;
		lineOffset++;
		int sperationLineIndex=lineOffset;
		
		// draw top line
		graphics2D.setColor(Color.GRAY);
		graphics2D.drawLine(2 * OFFSET + BOADER_WIDTH,
				2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * (lineOffset - 1)
						+ MARKER_SIZE * (lineOffset),
				width, 2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * (lineOffset - 1)
						+ MARKER_SIZE * (lineOffset));

		// write position
		graphics2D.drawString("Position", 2 * OFFSET + BOADER_WIDTH,
				2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset);

		// write position numbers
		drawPositions(graphics2D, ref[1], BOADER_WIDTH + TYPE_NAME_WIDTH,
				2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset,
				locusExon);

		lineOffset++;

		// draw one coverage row per type
		int ybase = 2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset;
		int i = 0;
		for (String type : matches.keySet()) {
			drawAlignment(graphics2D, image, type, matches.get(type), sampleExonResult, i, matches.size(), ybase, width,
					ref[1].trim(), false);
			i++;
		}
		lineOffset += i;

		// last line
		graphics2D.drawLine(2 * OFFSET + BOADER_WIDTH,
				2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * (lineOffset - 1)
						+ MARKER_SIZE * (lineOffset),
				width, 2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * (lineOffset - 1)
						+ MARKER_SIZE * (lineOffset));
		// draw vertical separation lines

		drawSeparationLine(graphics2D,
				2 * OFFSET + BOADER_WIDTH + IMAGE_HEIGHT + STRING_HEIGHT * (sperationLineIndex - 1)
						+ MARKER_SIZE * (sperationLineIndex),
				matches.size(), ref[1].length(), false);

	}

	/**
	 * Draws a colour key, a cDNA position ruler, the reference row and one base row per type below
	 * the ranking table, wrapping the sequence into blocks of ten positions and ten blocks per
	 * row.
	 */
	private static void drawAlignmentTable(Graphics2D graphics2D, BufferedImage image, Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult, String refString, LocusExon locusExon) {
		graphics2D.setColor(Color.BLACK);
		// Starting row offset: the ranking table above takes about six rows plus one per match.
		int lineOffset = 6 + matches.size() + 1;
		int yanchor = getChartHeight(matches.size());
		
		// write coverage key
		graphics2D.drawString("Alignments: ", BOADER_WIDTH,
				yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset);
		lineOffset++;
		// The key shows the background colour for each coverage digit from 0 to 9 in 50-pixel
		// boxes.
		graphics2D.drawString("Coverage Color key: ", BOADER_WIDTH,
				yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset);
		int left=TYPE_NAME_WIDTH;
		int width=50;
		Color customColor;

		// draw coverage key
		for (int i = 0; i < 10; i++) {
			graphics2D.draw3DRect(left + i * width, yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset - 10, width, 10, true);
			graphics2D.setColor(getBackGroundColor(String.valueOf(i).charAt(0)));
			graphics2D.fill3DRect(left + i * width, yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset - 10, width, 10, true);

			graphics2D.setColor(Color.GRAY);
			graphics2D.drawString(i + "", left + i * width + width / 2, yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset-10*2);
		}
		// write alignment
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		graphics2D.setFont(font);
		// refString is the tab-joined reference row: field 0 is the label, field 1 the aligned
		// sequence.
		String[] ref = refString.split("\t");
		FontMetrics fm = graphics2D.getFontMetrics();
		lineOffset++;
		// write cDNA position
		int cDNAypos = yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset;
		graphics2D.setColor(Color.GRAY);
		graphics2D.drawString("cDNA", BOADER_WIDTH, cDNAypos);
		lineOffset++;
		// Remembered so the base rows below start on the reference row's baseline.
		int refIndex=lineOffset;
		// write ref label
		graphics2D.drawString(ref[0].trim() + "-REF", BOADER_WIDTH,
				yanchor + STRING_HEIGHT * lineOffset + MARKER_SIZE * lineOffset);
		int lineIndex=lineOffset;
		int c = 1;
		// write match type
		int ybase = yanchor + STRING_HEIGHT * lineIndex + MARKER_SIZE * lineIndex;
		// Called types get the highlight colour; DRB names listed as other types get a second
		// highlight.
		for (String type : matches.keySet()) {
			if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())) {
				customColor = new Color(204, 255, 204);

				graphics2D.setColor(customColor);
				graphics2D.fill3DRect(BOADER_WIDTH, ybase + STRING_HEIGHT * (c) + MARKER_SIZE * (c) - 20,
						fm.stringWidth(type), 20, true);
			}

			if (type.startsWith("DRB") && sampleExonResult.getOtherTypes() != null
					&& sampleExonResult.getOtherTypes().indexOf(type) > -1) {
				customColor = new Color(175, 238, 238);
				graphics2D.setColor(customColor);
				graphics2D.fill3DRect(BOADER_WIDTH, ybase + STRING_HEIGHT * (c) + MARKER_SIZE * (c) - 20,
						fm.stringWidth(type), 20, true);
			}
			if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2()))
				graphics2D.setColor(Color.BLACK);
			else
				graphics2D.setColor(Color.GRAY);
			graphics2D.drawString(type, BOADER_WIDTH, ybase + STRING_HEIGHT * (c) + MARKER_SIZE * (c));
			c++;
		}
		// split alignment into multiple rows
		int blockCount=0;
		// The cDNA counter starts at the exon's start number and advances only on non-gap bases.
		int start=locusExon.getStartNumber();

		// One character width of the monospaced font sets the column step.
		int unit = fm.stringWidth("A");
		// write format alignment
		int yAnchor = yanchor + STRING_HEIGHT * refIndex + MARKER_SIZE * refIndex;
		int lineCounter=0;
		// Columns: x = (lineCounter + blockCount) characters, so each finished block of ten adds
		// one blank column.
		for (int i = 0; i < ref[1].length(); i++) {
			
			graphics2D.drawString(ref[1].charAt(i)+"", BOADER_WIDTH + TYPE_NAME_WIDTH + (lineCounter + blockCount) * unit, yAnchor);

			drawBase(matches, BOADER_WIDTH + TYPE_NAME_WIDTH + (lineCounter + blockCount) * unit, yAnchor, i,
					graphics2D);
		
			// When the counter is a multiple of ten, a block ends: a gap column is added and the
			// number is right-aligned on the cDNA ruler. Example with start 101: position 110 ends
			// the first block.
			if(start%10==0){
				blockCount++;
			
				graphics2D.drawString(" " , BOADER_WIDTH + TYPE_NAME_WIDTH + (lineCounter + blockCount) * unit, yAnchor);
				graphics2D.drawString(start+"" , BOADER_WIDTH + TYPE_NAME_WIDTH + (lineCounter + blockCount) * unit-(String.valueOf(start).length()*unit), cDNAypos);

			}
			// The counter is tested before '.' gaps advance it; the boundary mark is drawn when
			// the next position would be ABC23_BOUNDARY.
			if(ref[1].charAt(i)!='.')
				start++;
	// write exon boundary symbol
				if(locusExon.getExon().endsWith(EXON23)&&start+1==ABC23_BOUNDARY){
					graphics2D.drawString("|" , BOADER_WIDTH + TYPE_NAME_WIDTH + (lineCounter + blockCount) * unit+18, cDNAypos);
				}
			lineCounter++;
			// break the whole line into multiple rows
			if (blockCount > 0 && blockCount % 10 == 0) {
				// After ten blocks the row wraps: the anchor moves down by the type rows plus
				// three 22-pixel lines, and the labels are drawn again.
				yAnchor += (matches.size() + 3) * 22;
				graphics2D.drawString("cDNA", BOADER_WIDTH, yAnchor);
				cDNAypos=yAnchor;
				graphics2D.drawString(ref[0].trim() + "-REF", BOADER_WIDTH, yAnchor + 22);
				int x = 2;
				for (String type : matches.keySet()) {
					if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())) {
						customColor = new Color(204, 255, 204);

						graphics2D.setColor(customColor);
						graphics2D.fill3DRect(BOADER_WIDTH,+yAnchor + STRING_HEIGHT * (x) + MARKER_SIZE * (x) + 2 - 20,
								fm.stringWidth(type), 20, true);
					}
					if (type.startsWith("DRB") && sampleExonResult.getOtherTypes() != null
							&& sampleExonResult.getOtherTypes().indexOf(type) > -1) {
						customColor = new Color(175, 238, 238);
						graphics2D.setColor(customColor);
						graphics2D.fill3DRect(BOADER_WIDTH, +yAnchor + STRING_HEIGHT * (x) + MARKER_SIZE * (x) + 2 - 20,
								fm.stringWidth(type), 20, true);
					}
					if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2()))
						graphics2D.setColor(Color.BLACK);
					else
						graphics2D.setColor(Color.GRAY);
					graphics2D.drawString(type, BOADER_WIDTH, yAnchor + STRING_HEIGHT * (x) + MARKER_SIZE * (x));
					x++;
				}
				yAnchor += 22;
				blockCount = 0;
				lineCounter = 0;
			}

		}


	}

/**
 * Draws the base at one column for every type: a background from that type's coverage digit and
 * the alignment character above it, one 22-pixel row per type.
 */
private static void drawBase(Map<String, MatchStatistics> matches, int x, int anchor, int index, Graphics2D graphics2D){
	int line=1;
	FontMetrics fm = graphics2D.getFontMetrics();
	for (String type:matches.keySet()){
		// A type with a shorter coverage string skips this column but keeps its row, so later
		// types stay aligned.
		if(index>=matches.get(type).getCoverageString().length()){
			line++;
			continue;
		}
		// Coverage and alignment strings share indexes with the reference row, so index i means
		// the same column in all three.
		graphics2D.setColor(getBackGroundColor(matches.get(type).getCoverageString().charAt(index)));
		graphics2D.fillRect(x,anchor+22*line, fm.stringWidth("1"), 10);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString(matches.get(type).getAlignmentString().charAt(index)+"", x,anchor+22*line);
		line++;
	}
	graphics2D.setColor(Color.GRAY);
	
}
	

	/**
	 * Maps each coverage digit to a fixed colour; any other character, including space and '.',
	 * stays white.
	 */
	private static Color getBackGroundColor(char coverage) {
		Color customColor = new Color(255, 255, 255);
		if (coverage == '0')
			customColor = new Color(255, 51, 51);
		if (coverage == '1')
			customColor = new Color(255, 178, 102);
		if (coverage == '2')
			customColor = new Color(255, 255, 51);
		if (coverage == '3')
			customColor = new Color(255, 255, 153);
		if (coverage == '4')
			customColor = new Color(255, 255, 204);
		if (coverage == '5')
			customColor = new Color(204, 255, 204);
		if (coverage == '6')
			customColor = new Color(153, 255, 153);
		if (coverage == '7')
			customColor = new Color(102, 255, 102);
		if (coverage == '8')
			customColor = new Color(51, 255, 51);
		if (coverage == '9')
			customColor = new Color(0, 255, 0);

		return customColor;
	}


	/**
	 * Draws a vertical line at the left edge and one per position, each three characters wide;
	 * alignment tables reach one row further than coverage tables.
	 */
	private static void drawSeparationLine(Graphics2D graphics2D, int yStart, int MatchTypeNumber,
			int refStringLength, boolean isAlignment) {
		FontMetrics fm=graphics2D.getFontMetrics();
		// Width of "123" is the slot used for each position by drawPositions.
		int unit = fm.stringWidth("123");
		graphics2D.drawLine(2 * OFFSET + BOADER_WIDTH, 
				yStart,
				2 * OFFSET + BOADER_WIDTH, yStart+MARKER_SIZE * (MatchTypeNumber+1) + STRING_HEIGHT* (MatchTypeNumber+1));
		for (int i = 0; i <=refStringLength; i = i + 1) {
			graphics2D.drawLine(2 * OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH + i * unit ,
					yStart,
					2 * OFFSET + BOADER_WIDTH + TYPE_NAME_WIDTH +  i * unit , yStart+MARKER_SIZE * (MatchTypeNumber+(isAlignment?2:1))
							+ STRING_HEIGHT * (MatchTypeNumber+(isAlignment?2:1))  );

		}
	}
	/**
	 * Each printed position number is right-padded to three characters.
	 */
	static int POS_NUMBER_LENGTH=3;
	
	/**
	 * Prints consecutive position numbers from the exon's start number, one per reference
	 * character.
	 */
	private static void drawPositions(Graphics2D graphics2D, String ref, int x, int y, LocusExon locusExon) {

		FontMetrics fm=graphics2D.getFontMetrics();
		int unit = fm.stringWidth("123");
		
		for (int i = 0; i < ref.length(); i = i + 1) {
			String val=String.valueOf(locusExon.getStartNumber() + i);
			// Pads short numbers, e.g. "74" becomes "74 ", so every slot has the same text width.
			for(int j=0;j<POS_NUMBER_LENGTH-val.length();j++){
				val=val+" ";
			}
			graphics2D.drawString(val, x + unit * i, y);
			// For exon23 a vertical line and a label are drawn after the slot that equals
			// ABC23_BOUNDARY.
			if(locusExon.getExon().endsWith(EXON23)&&locusExon.getStartNumber() + i==ABC23_BOUNDARY){
				graphics2D.drawLine(x + unit *(i+1), y-OFFSET-40, x + unit*(i+1), y+OFFSET);
				graphics2D.drawString("Exon Boundry", x + unit * i, y - OFFSET - 40);
			}
		}

	}

	/**
	 * Spaces each character to three columns, e.g. "AC" becomes " A  C ".
	 */
	private static String formatAlignmentForImage(String alignment) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < alignment.length(); i++)
			ret.append(" ").append(alignment.charAt(i) + " ");
		return ret.toString();
	}
	static private final int LINE_WIDTH = 2;
	static private final int TABLE_NAME_WIDTH = 180;

	/**
	 * Exon23 tables show per-exon pair counts and bridge reads; other exons get the shorter
	 * header.
	 */
	private static String[] HEADERS_CLASSI = new String[] { "Hap Type", "Exon2 Match Pairs", "Exon3 Match Pairs",
			"Coverage", "Positions w >50% mismatch", "#Bridge Reads" };
	private static String[] HEADERS_CLASSII = new String[] { "Hap Type", "Exon Match Pairs", "Coverage",
			"Positions w >50% mismatch" };

	/**
	 * Width of the label column shared by the alignment and coverage drawings.
	 */
	private static final int TYPE_NAME_WIDTH = 180;
	private static final int IMAGE_WIDTH = 200;
	private static final int ALIGNMENT_WIDTH_SINGLE_EXON = 6200;
	private static final int ALIGNMENT_WIDTH_COMBINE_EXON = 12200;
	/**
	 * Fixed width of every image, as returned by getImageWidth.
	 */
	private static final int ALIGNMENT_WIDTH = 1000;
	private static final int IMAGE_HEIGHT = 200;
	private static final int BOADER_WIDTH = 20;
	private static final int STRING_HEIGHT = 20;
	private static final int MARKER_SIZE = 2;
	/**
	 * Zero, so every OFFSET term in the layout formulas has no effect.
	 */
	private static final int OFFSET = 0;
	
	
	
	/**
	 * Draws a table with one row per match under a "Detailed Result" title five rows below the
	 * charts. Called types and DRB other types are highlighted, and borders are drawn last over
	 * the text.
	 */
	private static void drawRankingTable(Graphics2D graphics2D, BufferedImage image, Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult, LocusExon locusExon) {
		graphics2D.setColor(Color.BLACK);
		int yanchor=getChartHeight(matches.size());
		// Header row baseline sits one row below the title.
		graphics2D.drawString("Detailed Result: ", BOADER_WIDTH, yanchor + STRING_HEIGHT * 5);
		int ybase = yanchor + STRING_HEIGHT * 6 + MARKER_SIZE*1;
		// The header choice also decides how many columns the highlights and borders span.
		String[] header = HEADERS_CLASSII;
		if (locusExon.getExon().equals(EXON23))
			header = HEADERS_CLASSI;
		// draw header
		for (int j = 0; j < header.length; j++) {
			int xbase = BOADER_WIDTH + TABLE_NAME_WIDTH * j + MARKER_SIZE * (j + 1);
			graphics2D.drawString(header[j], xbase, ybase);
		}
		
		// The first data row baseline is one row below the header.
		ybase = yanchor + STRING_HEIGHT * 7 + 2*MARKER_SIZE;
		int ycount = 0;
		for (String type : matches.keySet()) {
			Color customColor;
			if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())) {
				customColor = new Color(204, 255, 204);
				graphics2D.setColor(customColor);
				graphics2D.fill3DRect(BOADER_WIDTH , ybase + (ycount - 1) * STRING_HEIGHT + MARKER_SIZE*(ycount+1),
						TABLE_NAME_WIDTH * header.length, STRING_HEIGHT, true);
			}
			if (type.startsWith("DRB") && sampleExonResult.getOtherTypes() != null
					&& sampleExonResult.getOtherTypes().indexOf(type) > -1) {
				customColor = new Color(175, 238, 238);

				graphics2D.setColor(customColor);
				graphics2D.fill3DRect(BOADER_WIDTH , ybase + (ycount - 1) * STRING_HEIGHT + MARKER_SIZE*(ycount+1),
						TABLE_NAME_WIDTH * header.length, STRING_HEIGHT, true);
			}
			
			if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2()))
				graphics2D.setColor(Color.BLACK);
			else
				graphics2D.setColor(Color.GRAY);
			
			
			// Rows step by string height plus marker size, the same pitch as the border lines
			// below.
			graphics2D.drawString(type, BOADER_WIDTH + MARKER_SIZE, ybase + ycount * (STRING_HEIGHT+MARKER_SIZE));
			if (locusExon.getExon().equals(EXON23)) {
				graphics2D.drawString(matches.get(type).getNumPairsSupportExonA() + "",
						BOADER_WIDTH + TABLE_NAME_WIDTH + MARKER_SIZE * 2, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
				graphics2D.drawString(matches.get(type).getNumPairsSupportExonB() + "",
						BOADER_WIDTH + TABLE_NAME_WIDTH * 2 + MARKER_SIZE * 3, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
				graphics2D.drawString(
						matches.get(type).getNumPosGoodCoverage() + "/" + matches.get(type).getExonSize(),
						BOADER_WIDTH + TABLE_NAME_WIDTH * 3 + MARKER_SIZE * 4, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
				graphics2D.drawString(
						matches.get(type).formatQuestionPostion(matches.get(type).getQuestionPos()),
						BOADER_WIDTH + TABLE_NAME_WIDTH * 4 + MARKER_SIZE * 5, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
				graphics2D.drawString(getBridgeCount(matches.get(type), locusExon),
						BOADER_WIDTH + TABLE_NAME_WIDTH * 5 + MARKER_SIZE * 6, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));

			} else {
				graphics2D.drawString(getNumberPairSupport(matches.get(type), locusExon),
						BOADER_WIDTH + TABLE_NAME_WIDTH + MARKER_SIZE * 2, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
				graphics2D.drawString(
						matches.get(type).getNumPosGoodCoverage() + "/" + matches.get(type).getExonSize(),
						BOADER_WIDTH + TABLE_NAME_WIDTH * 2 + MARKER_SIZE * 3, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
				graphics2D.drawString(
						matches.get(type).formatQuestionPostion(matches.get(type).getQuestionPos()),
						BOADER_WIDTH + TABLE_NAME_WIDTH * 3 + MARKER_SIZE * 4, ybase + ycount*(STRING_HEIGHT+MARKER_SIZE));
			}
			ycount++;
		}
		

		// draw boarder
		for (int i = 0; i < matches.size() + 2; i++) {
			// There are matches+2 horizontal lines framing the header and every data row, and
			// vertical lines only on the first matches+1 of them.
			ybase = yanchor + STRING_HEIGHT * 5 + MARKER_SIZE + i * STRING_HEIGHT + MARKER_SIZE * i;

			if (i < matches.size() + 1) {
				for (int j = 0; j < header.length + 1; j++) {
					int xbase = BOADER_WIDTH + TABLE_NAME_WIDTH * j;
					graphics2D.drawLine(xbase, ybase, xbase, ybase + STRING_HEIGHT + MARKER_SIZE);
				}
			}
			graphics2D.drawLine(BOADER_WIDTH, ybase, BOADER_WIDTH + TABLE_NAME_WIDTH * header.length, ybase);
		}
	}


	/**
	 * Only exon23 statistics carry bridge counts; other exons show "-".
	 */
	private static String getBridgeCount(MatchStatistics matchStatistics, LocusExon locusExon) {
		if (locusExon.getExon().equals(EXON23))
			return matchStatistics.getBridgeCount() + "";
		return "-";
	}

	/**
	 * Exon23 shows "a/b" per-exon counts; here it is only reached for other exons, where it
	 * returns the total.
	 */
	private static String getNumberPairSupport(MatchStatistics matchStatistics, LocusExon locusExon) {
		if (locusExon.getExon().equals(EXON23)) {
			return matchStatistics.getNumPairsSupportExonA() + "/" + matchStatistics.getNumPairsSupportExonB();
		}
		return matchStatistics.getNumPairsSupport() + "";
	}

	/**
	 * Draws one table row: the type label, its coverage or alignment string spread three
	 * characters per base, a highlight when called or listed as other, and a top border line.
	 */
	private static void drawAlignment(Graphics2D graphics2D, BufferedImage image, String type, MatchStatistics matchStatistics,
			LocusExonResult sampleExonResult, int i, int numberToDraw, int ybase, int width, String refString,
			boolean isAlignment) {
		Color customColor;

		FontMetrics fm=graphics2D.getFontMetrics();
		if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())) {
			customColor = new Color(204, 255, 204);

			graphics2D.setColor(customColor);
			graphics2D.fill3DRect(BOADER_WIDTH, ybase + (i - 1) * STRING_HEIGHT + MARKER_SIZE*(i+1),
					fm.stringWidth(refString)*3+TABLE_NAME_WIDTH, STRING_HEIGHT, true);
		}
		if (type.startsWith("DRB") && sampleExonResult.getOtherTypes() != null
				&& sampleExonResult.getOtherTypes().indexOf(type) > -1) {
			customColor = new Color(175, 238, 238);

			graphics2D.setColor(customColor);
			graphics2D.fill3DRect(BOADER_WIDTH, ybase + (i - 1) * STRING_HEIGHT + MARKER_SIZE*(i+1),
					fm.stringWidth(refString)*3+TABLE_NAME_WIDTH, STRING_HEIGHT, true);
		}

		
		if (type.equals(sampleExonResult.getType1()) || type.equals(sampleExonResult.getType2())) {
			graphics2D.setColor(Color.BLACK);
		} else
			graphics2D.setColor(Color.GRAY);
		
		// The isAlignment flag chooses between the alignment and coverage strings for the same row
		// layout.
		String alignment=formatAlignmentForImage(isAlignment?matchStatistics.getAlignmentString():matchStatistics.getCoverageString());

		
		graphics2D.drawString(type, BOADER_WIDTH, ybase + STRING_HEIGHT * i + MARKER_SIZE * i);
		graphics2D.drawString(alignment, BOADER_WIDTH + TABLE_NAME_WIDTH,
				ybase + STRING_HEIGHT * i + MARKER_SIZE * i);

		// draw boarder
		graphics2D.drawLine(BOADER_WIDTH, ybase + STRING_HEIGHT * (i - 1) + MARKER_SIZE * i, width,
				ybase + STRING_HEIGHT * (i - 1) + MARKER_SIZE * i);

	
	}




    /**
     * Draws a small line chart of one type's coverage in a 200-pixel slot, five slots per
     * 260-pixel row, labelled with the type and good/size counts.
     */
    private static void drawType(Graphics2D graphics2D, BufferedImage bufferedImage, String type, MatchStatistics matchStatistics, LocusExonResult sampleExonResult, int index, int numberToDraw) {
        graphics2D.setColor(Color.GRAY);
        // Gap dots are removed and spaces count as zero, so every remaining character is a digit
        // the chart can plot.
        String coverage = matchStatistics.getCoverageString().replaceAll("\\.", "").replace(' ', '0');
        // Example: index 7 falls in row 1, slot 2, so the chart starts at x=420 and its baseline
        // at y=480.
        int row = index / 5;
        int rowIndex = index % 5;
        int xbase = 20 + rowIndex * (200);
        int ybase = 220 + row * 260;
        float yunit = 20;
        // Horizontal step spreads all points over 200 pixels; each digit raises a point 20 pixels,
        // so 9 is 180 pixels above the baseline.
        float xunit = (Float.valueOf((float) 200) / Float.valueOf((float) coverage.length()));

        if ((sampleExonResult.getType1() != null && sampleExonResult.getType1().equals(type)) || (sampleExonResult.getType2() != null && sampleExonResult.getType2().equals(type))) {
            graphics2D.setColor(Color.BLACK);
        }

        // Joins consecutive points, so a one-character coverage draws no line.
        for (int i = 0; i < coverage.length() - 1; ++i) {
            graphics2D.drawLine(xbase + Math.round(i * xunit), Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i)))), xbase + Math.round((i + 1) * xunit), Math.round(ybase - yunit * Integer.valueOf(String.valueOf(coverage.charAt(i + 1)))));
        }

        if ((sampleExonResult.getType1() != null && sampleExonResult.getType1().equals(type)) || (sampleExonResult.getType2() != null && sampleExonResult.getType2().equals(type))) {

            FontMetrics fm = graphics2D.getFontMetrics();
            int width = fm.stringWidth(type);

            Color customColor = new Color(204, 255, 204);
            graphics2D.setColor(customColor);
            graphics2D.fill3DRect(xbase, ybase + 4, width + 2, 20, true);
            graphics2D.setColor(Color.BLACK);
        }

        if (type.startsWith("DRB")) {
            if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().indexOf(type) > -1) {
                FontMetrics fm = graphics2D.getFontMetrics();
                int width = fm.stringWidth(type);

                Color customColor = new Color(175, 238, 238);
                graphics2D.setColor(customColor);
                graphics2D.fill3DRect(xbase, ybase + 4, width + 2, 20, true);
                graphics2D.setColor(Color.BLACK);
            }
        }

        graphics2D.drawString(type, xbase, ybase + 20);
        graphics2D.drawString(formatStatistics(matchStatistics), xbase, ybase + 40);
        graphics2D.setColor(Color.GRAY);
    }

    /**
     * Formats good-coverage positions over exon size, e.g. "(268/270)".
     */
    private static String formatStatistics(MatchStatistics matchStatistics) {
        String ret = new StringBuilder("(").append(matchStatistics.getNumPosGoodCoverage()).append("/").append(matchStatistics.getExonSize()).append(")").toString();

        return ret;
    }

    /**
     * Encodes the image with the first JPEG writer ImageIO offers; IO errors are printed, not
     * thrown, and the stream and writer are released in finally.
     */
    public static void writeImageToFile(BufferedImage bufferedImage, File imageFile) {
        FileImageOutputStream fileImageOutputStream = null;
        ImageWriter imageWriter = null;
        try {
            fileImageOutputStream = new FileImageOutputStream(imageFile);
            // next() throws if no JPEG writer is installed; the standard Java runtime ships one.
            imageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
            imageWriter.setOutput(fileImageOutputStream);
            imageWriter.write(bufferedImage);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileImageOutputStream != null) {
                try {
                    fileImageOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (imageWriter != null) {
                imageWriter.dispose();
            }
        }
    }

    /**
     * Draws the title line, then for each chart row an x-axis bar, a y-axis bar, tick labels 0 to
     * 9 and separators between the up to five slots.
     */
    private static void drawGrid(Graphics2D graphics2D, BufferedImage bufferedImage, int numberToDraw, String sample, LocusExon locusExon) {

        graphics2D.setColor(Color.BLACK);
        graphics2D.drawString(new StringBuilder("Sample : ").append(sample)
                .append(", Locus : ").append(locusExon.getLocus()).append(", ").append(locusExon.getExon()).toString(), 5, 15);

        graphics2D.setColor(Color.LIGHT_GRAY);
        // Number of chart rows is the ceiling of n/5, e.g. 7 types give 2 rows.
        int wrap = numberToDraw % 5 == 0 ? numberToDraw / 5 : numberToDraw / 5 + 1;
        int xanchor = 20;
        int yanchor = 220;
        for (int i = 0; i < wrap; ++i) {
            graphics2D.setColor(Color.LIGHT_GRAY);
            // The axis bar spans only the slots used in this row, e.g. 2 slots on the last row for
            // 7 types.
            graphics2D.draw3DRect(xanchor, yanchor + i * 260, 200 * Math.min(5, (numberToDraw - i * 5)), 2, true);
            graphics2D.fill3DRect(xanchor, yanchor + i * 260, 200 * Math.min(5, (numberToDraw - i * 5)), 2, true);
            graphics2D.draw3DRect(20, 20 + i * 260, 2, 200, true);
            graphics2D.fill3DRect(20, 20 + i * 260, 2, 200, true);

            graphics2D.setColor(Color.BLACK);
            int ybase = yanchor + i * 260;
            // Ticks every 20 pixels match drawType's 20 pixels per coverage digit.
            for (int x = 0; x < 10; ++x) {
                graphics2D.drawLine(20, ybase - 20 * x, 22, ybase - 20 * x);
                graphics2D.drawString(new StringBuilder().append(x).toString(), 5, ybase - 20 * x);
            }
            for (int x = 0; x < Math.min(5, (numberToDraw - i * 5)); ++x) {
                graphics2D.drawLine(20 + 200 * (x + 1), ybase, 20 + 200 * (x + 1), ybase - 200);
            }
        }


    }

    /**
     * Clears to white and clips to the image, so drawing outside the canvas is cut off.
     */
    public static Graphics2D initializeGraphics2D(BufferedImage bufferedImage) {
        Graphics2D graphics2D = bufferedImage.createGraphics();
        graphics2D.setBackground(Color.white);
        graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());

        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return graphics2D;
    }

    /**
     * The width is fixed, while the height grows with the match count and reference length.
     */
    public static BufferedImage initializeBufferedImage(int numberToDraw, LocusExon locusExon, String refString) {
        BufferedImage bufferedImage = new BufferedImage(getImageWidth(numberToDraw, locusExon), getImageHeight(numberToDraw, refString), BufferedImage.TYPE_USHORT_555_RGB);
        return bufferedImage;
    }

    /**
     * 260 pixels per row of five charts; the tables below are positioned from this value.
     */
    private static int getChartHeight(int numberToDraw) {
        int wrap = numberToDraw % 5 == 0 ? numberToDraw / 5 : numberToDraw / 5 + 1;
        return 260 * wrap;
    }

    /**
     * Example: 7 types and a 250-character reference row give 520 + 320 + 32 + 3*13*21 + 200 =
     * 1891 pixels.
     */
    private static int getImageHeight(int numberToDraw, String refString) {
        int wrap = numberToDraw % 5 == 0 ? numberToDraw / 5 : numberToDraw / 5 + 1;
        int height = 260 * wrap + 20 * (numberToDraw + 1) * 2 + 2 * (numberToDraw + 1) * 2 + (refString.length() / 100 + 1) * (numberToDraw + 6) * 21 + 200;
        return height;
    }

    /**
     * Ignores both arguments and returns the constant width.
     */
    private static int getImageWidth(int numberToDraw, LocusExon locusExon) {
        return ALIGNMENT_WIDTH;
    }

    /**
     * Example: "S1-DRB1345-exon2.jpg", using the locus key rather than the printed locus label.
     */
    private static String getImageName(String sample, LocusExon locusExon) {
        return new StringBuilder(String.valueOf(sample)).append("-").append(locusExon.getLocus()).append("-").append(locusExon.getExon()).append(".jpg").toString();
    }

    /**
     * Reduces the comma-separated DRB3/4/5 list: several genes keep the first type of each gene,
     * one gene keeps its best one or two types by support; either way checkIfConfirm sets the
     * other-type firm flag.
     */
    private static void determinDRB345types(LocusExonResult sampleExonResult, Map<String, MatchStatistics> perfectMatches, LocusExon locusExon) {

        if (sampleExonResult.getOtherTypes() == null || sampleExonResult.getOtherTypes().trim().length() == 0) {
            return;
        }

        // The list came from seperateOtherTypes in perfect-match order, which decides the "first"
        // type of each gene.
        String types[] = sampleExonResult.getOtherTypes().split(",");
        if (types.length == 1) {
            checkIfConfirm(types, perfectMatches, sampleExonResult, locusExon);
            return;
        }

        // Groups by the text before '*', e.g. "DRB3*01:01" and "DRB3*02:02" share key DRB3.
        Map<String, List<String>> typeMap = new LinkedHashMap<String, List<String>>();
        for (String type : types) {
            String name = type.split("\\*")[0];
            if (!typeMap.containsKey(name)) {
                typeMap.put(name, new ArrayList<String>());
            }
            typeMap.get(name).add(type);
        }

        //don't use nature order here
        if (typeMap.size() > 1) {
            // The resulting string is sorted, so nature order plays no part in choosing among
            // DRB3/4/5 genes.
            sampleExonResult.setOtherTypes(formatAndOrder(typeMap));
        } else {
            sampleExonResult.setOtherTypes(formatSingleLocus(typeMap, perfectMatches));
        }

        checkIfConfirm(sampleExonResult.getOtherTypes().split(","), perfectMatches, sampleExonResult, locusExon);

    }

    /**
     * Starts firm and clears it for any type with weak support or unignored question positions;
     * three or more types also clear it and log a note.
     */
    private static void checkIfConfirm(String[] types, Map<String, MatchStatistics> perfectMatches, LocusExonResult sampleExonResult, LocusExon locusExon) {
        sampleExonResult.setOtherTypeFirm(true);
        for (String type : types) {
            boolean isEnoughPopulation = checkFirmPopulation(type, perfectMatches.get(type), sampleExonResult, true);
            boolean isContainQuestionPos = checkQuestionPosition(type, perfectMatches.get(type), locusExon, sampleExonResult, true);
            if (!isEnoughPopulation || isContainQuestionPos) {
                sampleExonResult.setOtherTypeFirm(false);
            }
        }
        // Two copies at most are expected, so a third listed type is flagged.
        if (types.length >= 3) {
            addToOtherLog(sampleExonResult, "more than 2 types exist,");
            sampleExonResult.setOtherTypeFirm(false);
        }
    }

    /**
     * Walks types in list order: the first with statistics sets the top count, the next is kept
     * while count*2.5 exceeds it, and the walk stops after two kept or one rejected. Example: top
     * 100 keeps 41 (102.5) but rejects 40 (100).
     */
    private static String formatSingleLocus(Map<String, List<String>> typeMap, Map<String, MatchStatistics> perfectMatches) {
        String types = "";
        List<String> nn = new ArrayList<String>();

        int count = 0;
        int topCount = 0;
        for (String name : typeMap.keySet()) {
            List<String> thistypes = typeMap.get(name);
            for (String tt : thistypes) {
                MatchStatistics st = perfectMatches.get(tt);
                if (st == null) {
                    continue;
                }
                // The first type with statistics is always kept.
                if (count == 0) {
                    nn.add(tt);
                    count++;
                    topCount = st.getNumPairsSupport();
                } else if (st.getNumPairsSupport() * 2.5 > topCount) {
                    nn.add(tt);
                    count++;
                    if (count >= 2) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        // With no statistics at all the first listed type is returned unsorted.
        if (nn.size() == 0) {
            for (String name : typeMap.keySet()) {
                List<String> thistypes = typeMap.get(name);
                for (String tt : thistypes) {
                    return tt;
                }
            }
        }

        // Kept names are sorted and joined by commas.
        Object[] names = nn.toArray();
        Arrays.sort(names);
        for (Object name : names) {
            types = new StringBuilder(String.valueOf(types)).append(name).append(",").toString();
        }
        return types.substring(0, types.length() - 1);
    }

    /**
     * Takes the first type of each gene, sorts them and joins with commas, e.g. a DRB3 type and a
     * DRB4 type become "DRB3...,DRB4...".
     */
    private static String formatAndOrder(Map<String, List<String>> typeMap) {

        List<String> tt = new ArrayList<String>();
        for (String name : typeMap.keySet()) {
            tt.add(typeMap.get(name).get(0));
        }

        Object[] names = tt.toArray();
        Arrays.sort(names);
        String types = "";
        for (Object name : names) {
            types = new StringBuilder(String.valueOf(types)).append(name).append(",").toString();
        }
        return types.substring(0, types.length() - 1);
    }

    /**
     * Picks types by report order: the first main type, then the first later one whose support
     * times 5 beats the top support. Example: top 100 accepts 21 (105) but not 20 (100).
     */
    private static void resetResultWithNatureOrder(LocusExon locusExon, LocusExonResult sampleExonResult, Map<String, MatchStatistics> matches) {
        // setLog replaces the earlier log, so the messages from the unfirm call are dropped.
        sampleExonResult.setLog("useNatureOrder");
        sampleExonResult.setType1(null);
        sampleExonResult.setType2(null);
        List<String> otherTypeNames = locusExon.getOtherTypeNames();
        int topCount = 0;
        int typeCount = 0;
        for (String type : matches.keySet()) {
            // skip types that belong to the other loci
            if (otherTypeNames.contains(type.split("\\*")[0])) {
                continue;
            }
            if (sampleExonResult.getType1() == null) {
                sampleExonResult.setType1(type);
                typeCount++;
                topCount = matches.get(type).getNumPairsSupport();
            } else if (sampleExonResult.getType2() == null && matches.get(type).getNumPairsSupport() * 5 > topCount) {
                sampleExonResult.setType2(type);
                typeCount++;
            }
            if (typeCount >= 2) {
                break;
            }
        }
        // With one candidate the call becomes homozygous.
        if (sampleExonResult.getType2() == null) {
            sampleExonResult.setType2(sampleExonResult.getType1());
        }
        // No main type at all leaves both types null and the log at "useNatureOrder".
        if (sampleExonResult.getType1() == null && sampleExonResult.getType2() == null) {
            return;
        }
        logWarnings(locusExon, sampleExonResult, matches);
    }

    /**
     * The checks only append warnings; their results do not change the firm flag.
     */
    private static void logWarnings(LocusExon locusExon, LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches) {
        logForType(sampleExonResult.getType1(), locusExon, sampleExonResult, mainMatches);
        // type2 is always set after the nature-order pass, so the heterozygous checks run whenever
        // the two types differ.
        if (!sampleExonResult.getType1().equals(sampleExonResult.getType2()) && sampleExonResult.getType2() != null) {
            logForType(sampleExonResult.getType2(), locusExon, sampleExonResult, mainMatches);
            passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult);
        }
    }

    /**
     * Each check writes to the main log as a side effect; return values are ignored here.
     */
    private static void logForType(String type, LocusExon locusExon, LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches) {
        checkFirmPopulation(type, mainMatches.get(type), sampleExonResult, false);
        checkQuestionPosition(type, mainMatches.get(type), locusExon, sampleExonResult, false);
        checkDropOff(type, mainMatches.get(type), sampleExonResult);
    }

    /**
     * Chooses the exon23 call by the number of main matches: none falls back to relaxed matching,
     * one is homozygous, two is heterozygous, and more are resolved by bridge counts.
     */
    private static void workForCombinedExon(LocusExon locusExon, Map<String, String> sequences, Map<String, MatchStatistics> matches, LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches) {
        // With no perfect main match the call comes from relaxed matching and is never made firm.
        if (mainMatches.size() == 0) {
            getTopPerfectData(locusExon, matches, sampleExonResult);
        } else if (mainMatches.size() == 1) {
            // Homozygous is firm only with at least 30 well-covered pairs and no unignored
            // question position.
            generateHomoResult(mainMatches, sampleExonResult);
            boolean isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false);
            boolean isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false);
            if (isEnoughPopulation && !isContainQuestionPos) {
                addToLog(sampleExonResult, HOMOZYGOUS);
                sampleExonResult.setFirm(true);
            }
        } else if (mainMatches.size() == 2) {
            // Both types are cleared so generateHeterResult fills them from the two main matches
            // in report order.
            sampleExonResult.setType1(null);
            sampleExonResult.setType2(null);
            generateHeterResult(mainMatches, sampleExonResult);
            // The conditions short-circuit, so only the first failing check writes its log entry.
            sampleExonResult.setFirm(true);
            // any failed check makes the heterozygous call unconfirmed
            if (!checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false)
                    || !checkFirmPopulation(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult, false)
                    || checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false)
                    || checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult, false)
                    || !passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult)
                    || !TypesWithMajorDifference(sampleExonResult.getType1(), sampleExonResult.getType2(), sequences, sampleExonResult, locusExon, mainMatches)
                    || checkDropOff(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult)
                    || checkDropOff(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult)) {
                sampleExonResult.setFirm(false);
            }
        } else if (mainMatches.size() > 2) {
            // After bridge-based picking the firm flag needs enough support for both types, no
            // question positions and a tolerable population ratio.
            identifyTrueTypesCombineExon(mainMatches, sampleExonResult, sequences, locusExon);
            if (checkFirmPopulation(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult, false)
                    && checkFirmPopulation(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult, false)
                    && !checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult, false)
                    && !checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult, false)
                    && passPopulationDistanceCheck(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), sampleExonResult)) {
                sampleExonResult.setFirm(true);
            } else {
                sampleExonResult.setFirm(false);
            }
        }
    }


	/**
	 * Resolves more than two exon23 matches: keep strong types, split them by allele group, then
	 * pick the best of each group by bridge reads and per-exon support.
	 */
	private static void identifyTrueTypesCombineExon(Map<String, MatchStatistics> inputMatches, LocusExonResult sampleExonResult, Map<String, String> sequences,LocusExon locusExon){
		String type1=null;
		String type2 = null;
		// filterMatches keeps types strong in both exons, loosening its threshold until two allele
		// groups appear.
		Map<String, MatchStatistics> mainMatches = filterMatches(inputMatches);
		//now separate out two types
		Map<String, MatchStatistics> mainMatchesA = new LinkedHashMap<String, MatchStatistics>();
		Map<String, MatchStatistics> mainMatchesB = new LinkedHashMap<String, MatchStatistics>();
		// Group A holds the first type's allele group; group B holds every other group.
		separateMatches(mainMatchesA, mainMatchesB, mainMatches);
		int maxBridgeCount1 = getMaxBridgeCount(mainMatchesA);
		int maxBridgeCount2 = 0;
		// The best bridge count of group A decides whether bridge reads are trusted below.
		type1 = getBestMatches(mainMatchesA, maxBridgeCount1);
		System.out.println("set type1="+type1+" "+maxBridgeCount1);
		if (mainMatchesB.size() >0 ){
			maxBridgeCount2 = getMaxBridgeCount(mainMatchesB);
			type2 = getBestMatches(mainMatchesB, maxBridgeCount2);
			System.out.println("set type2="+type2+" "+maxBridgeCount2);
		}
		// With a single allele group the call is homozygous.
		if (type2 == null){
			//homo
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type1);
			addToLog(sampleExonResult,"Homo");
			return;
		}
		//heter
		if (maxBridgeCount1 < 5){
			// A bridge maximum under five is not trusted, so the two types are reported with an
			// ambiguity note.
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type2 == null? type1:type2);
			addToLog(sampleExonResult,"Ambiguity, no clear resolving/bridge info");
			return;
		}
		//max bridge count, mainly resolve 
		List<String> tighType1 = new ArrayList<String>();
		List<String> tighType2 = new ArrayList<String>();
		// Collects, per group, the types tied on bridge count that pass the 75% support check
		// against that group's best.
		checkTighTypes(tighType1,mainMatchesA,maxBridgeCount1,type1);
		checkTighTypes(tighType2,mainMatchesB,maxBridgeCount2,type2);
		// Ties in both groups make the pairing unresolved, and both tie lists are logged.
		if (tighType1.size() >1 && tighType2.size() >1) {
			addToLog(sampleExonResult,"Ambiguity, bridge reads count same "+format(tighType1)+" and "+format(tighType2));
		}
		sampleExonResult.setType1(type1);
		sampleExonResult.setType2(type2 == null? type1:type2);
	}
	/**
	 * Adds each type whose bridge count equals the maximum and whose support is close to the best
	 * type's.
	 */
	private static void checkTighTypes(List<String> tighType, Map<String, MatchStatistics> mainMatches, int maxBridgeCount, String bestType) {
		for (String type: mainMatches.keySet()){
			if (mainMatches.get(type).getBridgeCount() == maxBridgeCount) {
				if (passPopulationCheck(mainMatches,type,bestType)) tighType.add(type);
			}
		}

	}
	/**
	 * The best type passes itself; another passes only if both its per-exon counts exceed 75% of
	 * the best's. Example: best 40/60 needs more than 30 and 45.
	 */
	private static boolean passPopulationCheck(Map<String, MatchStatistics> mainMatches, String type, String bestType) {
		if (type.equals(bestType)) return true;
		int aCount = mainMatches.get(type).getNumPairsSupportExonA();
		int bCount = mainMatches.get(type).getNumPairsSupportExonB();
		int bestACount = mainMatches.get(bestType).getNumPairsSupportExonA();
		int bestBCount = mainMatches.get(bestType).getNumPairsSupportExonB();
		if (aCount > bestACount*0.75f && bCount > bestBCount*0.75f ) return true;
		return false;
	}
	/**
	 * Joins names with '/', e.g. "a/b"; an empty list gives null.
	 */
	private static String format(List<String> tighTypes) {
		String out = null;
		for (String type: tighTypes){
			if (out == null) {
				out = type;
				continue;
			}
			out = out+"/"+type;
		}
		return out;
	}
	/**
	 * With fewer than five bridge reads the first type in order wins. Otherwise types within one
	 * read of the maximum compete, then by the smaller per-exon count, then by total support.
	 */
	private static String getBestMatches(Map<String, MatchStatistics> mainMatches, int maxBridgeCount) {
		List<String> bestBridgeTypes = new ArrayList<String>();
		for (String type: mainMatches.keySet()){
			// The bridge threshold is tested per type, but it only depends on the maximum, so the
			// first type returns at once.
			if (maxBridgeCount < 5){
				return type;
			}
			else if (mainMatches.get(type).getBridgeCount() ==maxBridgeCount || 
			maxBridgeCount - mainMatches.get(type).getBridgeCount() <2) {
				// A count one below the maximum still qualifies, since maxBridgeCount minus count
				// must be under 2.
				bestBridgeTypes.add(type);
			}
		}
		if (bestBridgeTypes.size() == 0) return null;
		if (bestBridgeTypes.size() == 1) return bestBridgeTypes.get(0);
		//now decide by population support
		List<String> bestTypes = new ArrayList<String>();
		// Candidates are compared with the first candidate's smaller per-exon count, and only
		// equal ones stay.
		int maxMin = Math.min(mainMatches.get(bestBridgeTypes.get(0)).getNumPairsSupportExonA(), mainMatches.get(bestBridgeTypes.get(0)).getNumPairsSupportExonB());
		for (String type: bestBridgeTypes){
			int support = Math.min(mainMatches.get(type).getNumPairsSupportExonA(), mainMatches.get(type).getNumPairsSupportExonB());
			if (support==maxMin) {
				bestTypes.add(type);
			}
		}
		if (bestTypes.size() == 1) return bestTypes.get(0);
		// Several equal candidates fall back to the largest total of both exon counts.
		return rankByTotal(bestTypes,mainMatches);
	}
	/**
	 * Returns the type with the largest exon A plus exon B total; ties keep the earlier type, and
	 * a zero total lets the next type replace it.
	 */
	private static String rankByTotal(List<String> bestTypes, Map<String, MatchStatistics> mainMatches) {
		int max =0;
		String btype = null;
		for (String type: bestTypes) {
			int total = mainMatches.get(type).getNumPairsSupportExonA() +mainMatches.get(type).getNumPairsSupportExonB();
			if (max ==0) {
				btype = type;
				max = total;
			}
			else {
				if (total > max) {
					max = total;
					btype = type;
				}
			}
		}
		return btype;
	}
	/**
	 * The first type's allele group defines group A; every type with a different group, whatever
	 * it is, goes to group B.
	 */
	private static void separateMatches(Map<String, MatchStatistics> mainMatchesA,Map<String, MatchStatistics> mainMatchesB, Map<String, MatchStatistics> mainMatches){
		String group = null;
		for (String type: mainMatches.keySet()){
			if (group == null) {
				group = extractMainTypeString(type);
				mainMatchesA.put(type, mainMatches.get(type));
				continue;
			}
			if (!group.equals(extractMainTypeString(type))){
				mainMatchesB.put(type, mainMatches.get(type));
			}
			else {
				mainMatchesA.put(type, mainMatches.get(type));
			}
		}
	}
	/**
	 * Searches divisors 2.25 to 9.25 for the strictest one that still yields two allele groups
	 * among types strong in both exons. Otherwise it uses divisor 2.25, or the single best per
	 * exon.
	 */
	private static Map<String, MatchStatistics> filterMatches(
			Map<String, MatchStatistics> inputMatches) {
		//It is easy to find top 1 or top1 and top 2, but handling top 3 and top 4 (2 sets, for two types. also possible top 3, from 2 exon, and 2 types come from the rest of the top 3 
		int max1 = 0;
		int max2=0;
		// Maxima are taken per exon across all matches and may come from different types.
		for (MatchStatistics matchStatistics: inputMatches.values()){
			if (matchStatistics.getNumPairsSupportExonA()>max1){
				max1 = matchStatistics.getNumPairsSupportExonA();
			}
			if (matchStatistics.getNumPairsSupportExonB()>max2){
				max2 = matchStatistics.getNumPairsSupportExonB();
			}
		}
		Map<String, MatchStatistics> mainMatches = new LinkedHashMap<String, MatchStatistics>();
		int i=0;
		// Example with exon A maximum 100: divisor 2.25 needs more than 44.4 pairs, divisor 9.25
		// more than 10.8.
		for (i=0; i<8; i++){
			mainMatches = getMatches(inputMatches,i,max1,max2);
			if (findMultiGroup(mainMatches)) break;
		}
		// No divisor found two groups, so the strictest set is used.
		if (!findMultiGroup(mainMatches)){
			mainMatches = getMatches(inputMatches,0,max1,max2);
		}
		// If even that is empty, the first types reaching each exon maximum are used.
		if (mainMatches.size() ==0) mainMatches = getBestMatches(inputMatches,max1,max2);
		return  mainMatches;
	}
	/**
	 * Keeps the first type reaching the exon A maximum and the first reaching the exon B maximum;
	 * one type reaching both gives a single entry.
	 */
	private static Map<String, MatchStatistics> getBestMatches(
			Map<String, MatchStatistics> inputMatches, int max1, int max2) {
		Map<String, MatchStatistics> matches = new LinkedHashMap<String, MatchStatistics>();
		boolean foundA = false;
		boolean foundB = false;
		for (String type: inputMatches.keySet()){
			if (inputMatches.get(type).getNumPairsSupportExonA()==max1) {
				if (!foundA){
					foundA = true;
					matches.put(type, inputMatches.get(type));
				}
			}
			if (inputMatches.get(type).getNumPairsSupportExonB()==max2){
				if (!foundB) {
					foundB = true;
					matches.put(type, inputMatches.get(type));
				}
			}
		}
		return matches;
	}
	/**
	 * A type passes when both its per-exon counts times the divisor exceed the exon maxima.
	 */
	private static Map<String, MatchStatistics> getMatches(Map<String, MatchStatistics> inputMatches, int i, int max1, int max2) {
		Map<String, MatchStatistics> matches = new LinkedHashMap<String, MatchStatistics>();
		for (String type: inputMatches.keySet()){
			if (inputMatches.get(type).getNumPairsSupportExonA()*(i+2.25)>max1 &&
					inputMatches.get(type).getNumPairsSupportExonB()*(i+2.25)>max2){
				matches.put(type, inputMatches.get(type));
			}
		}
		return matches;
	}
	/**
	 * True as soon as two types with different allele groups appear in the map.
	 */
	private static boolean findMultiGroup(Map<String, MatchStatistics> mainMatches){
		String group = null;
		for (String type: mainMatches.keySet()) {
			if (group == null) {
				group = extractMainTypeString(type);
				continue;
			}
			if (!group.equals(extractMainTypeString(type))){
				System.out.println(">>>>>>>>find "+group+" "+extractMainTypeString(type));
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the field between '*' and the first ':', e.g. "A*02:01:01" gives "02"; a name
	 * without '*' throws.
	 */
	private static String extractMainTypeString(String type) {
		return type.split("\\*")[1].split(":")[0];
	}
	/**
	 * Zero for an empty map or when no type has bridge reads.
	 */
	private static int getMaxBridgeCount(Map<String, MatchStatistics> mainMatches){
		int max =0;
		for (String type: mainMatches.keySet()){
			MatchStatistics matchStatistics = mainMatches.get(type);
			if (matchStatistics.getBridgeCount()>max) max = matchStatistics.getBridgeCount();
		}
		return max;
	}
	/**
	 * Chooses a single-exon call by the number of perfect main matches and sets the firm flag from
	 * support, question positions, population ratio, sequence difference and drop-off checks.
	 */
	private static void workForSingleExon(LocusExon locusExon, Map<String, String> sequences,
    		Map<String, MatchStatistics> matches, LocusExonResult sampleExonResult, Map<String, MatchStatistics> mainMatches, Map<String, MatchStatistics> perfectMatches) {
		boolean isOtherAlleleExist;
		boolean isContainQuestionPos;
		boolean isEnoughPopulation;
		// No perfect main match falls back to relaxed matching without firmness.
		if (mainMatches.size()==0){
			//find something close
			getTopPerfectData(locusExon,matches, sampleExonResult);
		}
		else if (mainMatches.size()==1){
			//homo or  some type is much abundant to the other type, so only count one
			generateHomoResult(mainMatches,sampleExonResult);
			// Homozygous is firm only if support and coverage are enough, no question position
			// remains and no other match shows a well-covered difference left unexplained.
			isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1()), sampleExonResult,false);
			isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false);
			// checkOtherAlleleExist receives all matches, so even types filtered out earlier can
			// overturn the homozygous call.
			isOtherAlleleExist = checkOtherAlleleExist(matches,sampleExonResult, sequences,locusExon, sampleExonResult.getType1(),true);
			if (isEnoughPopulation && !isContainQuestionPos && !isOtherAlleleExist){
				addToLog(sampleExonResult,HOMOZYGOUS);
				sampleExonResult.setFirm(true);
			}
		}
		else if (mainMatches.size()==2){
			//first handle DQB1 and DQA1 problem if data not from the main groups as those two genes may have just one allele
			if ((locusExon.getLocus().equals(DQB1)&&locusExon.isMajor==false || locusExon.getLocus().equals(DQA1)&&locusExon.isMajor==false) && secondTypeFromRecombination(mainMatches,sampleExonResult,sequences,locusExon,perfectMatches)){
				// DQB1 and DQA1 minor exons come here first: if the weaker type can be explained
				// as recombined, the call stays homozygous and the heterozygous path is skipped.
				isEnoughPopulation = checkFirmPopulation(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1()), sampleExonResult,false);
				isContainQuestionPos = checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false);
				isOtherAlleleExist = checkOtherAlleleExist(matches,sampleExonResult, sequences,locusExon, sampleExonResult.getType1(),false);
				if (isEnoughPopulation && !isContainQuestionPos && !isOtherAlleleExist){
					sampleExonResult.setFirm(true);
				}
				else sampleExonResult.setFirm(false);
				return;
			}
			//heter
			sampleExonResult.setType1(null);
			sampleExonResult.setType2(null);
			generateHeterResult(mainMatches,sampleExonResult);
			// Starts firm; any failed check in the chain clears it, and the chain stops at the
			// first failure.
			sampleExonResult.setFirm(true);
			if (!checkFirmPopulation(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1()), sampleExonResult,false) ||
					!checkFirmPopulation(sampleExonResult.getType2(),mainMatches.get(sampleExonResult.getType2()), sampleExonResult,false) ||
					checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false) ||
					checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult,false) ||
					!passPopulationDistanceCheck(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1())
							,sampleExonResult.getType2(),mainMatches.get(sampleExonResult.getType2()), sampleExonResult)||
					!TypesWithMajorDifference(sampleExonResult.getType1(), sampleExonResult.getType2(),sequences,
							sampleExonResult, locusExon, mainMatches) ||
							checkDropOff(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1()), sampleExonResult) ||
							checkDropOff(sampleExonResult.getType2(),mainMatches.get(sampleExonResult.getType2()), sampleExonResult) 
							){
				sampleExonResult.setFirm(false);
			}
		}
		else if (mainMatches.size()>2) {
			// More than two perfect matches are always noted in the log.
			addToLog(sampleExonResult,">2 types");
			//here should focus on the main types
			if (locusExon.getLocus().equals(DRB1345) || locusExon.getLocus().equals(DPB1)&&!locusExon.isMajor ||
					locusExon.getLocus().equals(DQB1)&&!locusExon.isMajor || locusExon.getLocus().equals(DQA1)&&!locusExon.isMajor ||
					locusExon.getLocus().equals(HLAA)&&!locusExon.isMajor||locusExon.getLocus().equals(HLAB)&&!locusExon.isMajor||locusExon.getLocus().equals(HLAC)&&!locusExon.isMajor){
				// DRB1345 exons and the minor exons of these loci use the path that allows other
				// genes and drop-offs to explain extra types.
				identifyTrueTypesOtherGeneExist(mainMatches,sampleExonResult,sequences,locusExon,perfectMatches);
			}
			else{
				//comparison between corresponding type A and B
				identifyTrueTypes(mainMatches,sampleExonResult,sequences,locusExon,perfectMatches);
			}
			//OK at this moment, type1 and type2 is set
			if (!checkFirmPopulation(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1()), sampleExonResult,false) ||
					!checkFirmPopulation(sampleExonResult.getType2(),mainMatches.get(sampleExonResult.getType2()), sampleExonResult,false) ||
					checkQuestionPosition(sampleExonResult.getType1(), mainMatches.get(sampleExonResult.getType1()), locusExon, sampleExonResult,false) ||
					checkQuestionPosition(sampleExonResult.getType2(), mainMatches.get(sampleExonResult.getType2()), locusExon, sampleExonResult,false) ||
					!passPopulationDistanceCheck(sampleExonResult.getType1(),mainMatches.get(sampleExonResult.getType1())
							,sampleExonResult.getType2(),mainMatches.get(sampleExonResult.getType2()), sampleExonResult) 
					){
				sampleExonResult.setFirm(false);
			}			
		}
	}
	/**
	 * Relaxed fallback: up to two matches passing either the count or the coverage test become the
	 * call, and NO_PERFECT_RESULT is always logged.
	 */
	private static void getTopPerfectData(LocusExon locusExon,
			Map<String, MatchStatistics> matches, LocusExonResult sampleExonResult) {
		// Other-locus types found here are appended to the other types already collected by
		// analyzeResult.
		Map<String, MatchStatistics> perfectMatches = filterForGoodMatches(matches,locusExon,false);
		//here add another function to separate some types from others like DRB1*10 appears among Main Match for most rows
		Map<String, MatchStatistics> mainMatches = seperateOtherTypes(locusExon,sampleExonResult, perfectMatches);
		if (mainMatches.size()==1){
			generateHomoResult(mainMatches,sampleExonResult);
		}
		else if (mainMatches.size()==2){
			generateHeterResult(mainMatches,sampleExonResult);
		}
		// A relaxed result of zero or more than two types leaves the types unset, with only the
		// log entry.
		addToLog(sampleExonResult,NO_PERFECT_RESULT);
	}

	/**
	 * Checks DRB1 calls against the DRB3/4/5 genes seen: each gene present needs at least one DRB1
	 * type from its group, and without other types any grouped DRB1 type means a missing gene.
	 * Failures clear firm and put errors first in the log.
	 */
	private static void verifyDRBlogic(LocusExonResult sampleExonResult) {
		if (sampleExonResult.getType1()== null && sampleExonResult.getType2()==null ) return;//most likely could not be typed
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() !=0 ){
			// Example: other types mention DRB3 but the calls are "DRB1*04:01" and "DRB1*07:01",
			// so the DRB3 error is logged.
			if (sampleExonResult.getOtherTypes().indexOf("DRB3")>=0 && !isDRB3groupTypes(sampleExonResult.getType1())&& !isDRB3groupTypes(sampleExonResult.getType2())){
				addBeggingLog(sampleExonResult,"Error:DRB3 Present, but no DRB1*3/11/12/13/14");
				sampleExonResult.setFirm(false);
			}
			if (sampleExonResult.getOtherTypes().indexOf("DRB4")>=0 && !isDRB4groupTypes(sampleExonResult.getType1())&& !isDRB4groupTypes(sampleExonResult.getType2())){
				addBeggingLog(sampleExonResult,"Error:DRB4 Present, but no DRB1*4/7/9");
				sampleExonResult.setFirm(false);
			}
			if (sampleExonResult.getOtherTypes().indexOf("DRB5")>=0 && !isDRB5groupTypes(sampleExonResult.getType1())&& !isDRB5groupTypes(sampleExonResult.getType2())){
				addBeggingLog(sampleExonResult,"Error:DRB5 Present, but no DRB1*15/16");
				sampleExonResult.setFirm(false);
			}
		}
		else{//otherType is null, we assume that there is DRB345 copy, unless it is 1*10 homo
			// With no other types, isDRB345groupTypes logs the first missing gene it finds.
			if (isDRB345groupTypes(sampleExonResult)) sampleExonResult.setFirm(false);
		}
	}
	/**
	 * Checks DRB3, then DRB4, then DRB5 groups, stopping at the first hit so only one error is
	 * logged.
	 */
	private static boolean isDRB345groupTypes(LocusExonResult sampleExonResult) {
		if (isDRB3groupTypes(sampleExonResult.getType1()) || isDRB3groupTypes(sampleExonResult.getType2())){
			addBeggingLog(sampleExonResult,"Error:DRB3 missing");			
			return true;
		}
		if (isDRB4groupTypes(sampleExonResult.getType1()) || isDRB4groupTypes(sampleExonResult.getType2())){
			addBeggingLog(sampleExonResult,"Error:DRB4 missing");			
			return true;
		}
		if (isDRB5groupTypes(sampleExonResult.getType1()) || isDRB5groupTypes(sampleExonResult.getType2())){
			addBeggingLog(sampleExonResult,"Error:DRB5 missing");
			return true;
		}
		return false;
	}
	/**
	 * Puts the message before the existing log so errors are read first.
	 */
	private static void addBeggingLog(LocusExonResult sampleExonResult, String msg) {
		if (sampleExonResult.getLog() == null){
			sampleExonResult.setLog(msg);
		}
		else{
			sampleExonResult.setLog(msg+","+sampleExonResult.getLog());
		}
	}
	/**
	 * Substring match, so any DRB1*15 or DRB1*16 allele belongs to this group.
	 */
	private static boolean isDRB5groupTypes(String type) {
		if (type.indexOf("DRB1*15")<0 && type.indexOf("DRB1*16")<0) return false;
		return true;
	}
	private static boolean isDRB4groupTypes(String type) {
		if (type.indexOf("DRB1*04")<0 && type.indexOf("DRB1*07")<0 && type.indexOf("DRB1*09")<0) return false;
		return true;
	}
	private static boolean isDRB3groupTypes(String type) {
		if (type.indexOf("DRB1*03")<0 && type.indexOf("DRB1*11")<0 && type.indexOf("DRB1*12")<0 &&
		type.indexOf("DRB1*13")<0 && type.indexOf("DRB1*14")<0) return false;
			return true;
	}
	/**
	 * The message uses the type name; the return value is true when a drop-off was flagged.
	 */
	private static boolean checkDropOff(String type, MatchStatistics matchStatistics, LocusExonResult sampleExonResult) {
		if (matchStatistics.isDropOff()){
			addToLog(sampleExonResult,type+" allele Drop Off");
			return true;
		}
		return false;
	}




	/**
	 * Tests whether the weaker of the first two main types can be dropped: when its support is
	 * under 55% of the top type's, every difference must be explained by other types. Success sets
	 * a homozygous firm call.
	 */
	private static boolean secondTypeFromRecombination(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, Map<String, String> sequences, LocusExon locusExon,
			Map<String, MatchStatistics> perfectMatches) {
		String type1 = null;
		String type2 = null;
		// Takes the first two main types in report order.
		for (String type : mainMatches.keySet()) {
			if (type1 == null) {
				type1 = type;
			} else {
				if (type2 == null) {
					type2 = type;
				}
			}
		}
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		// Differences are measured against type1 on alignment strings from the perfect matches,
		// which contain every main and other type.
		discrepancyPositions.put(type2, getDiscrepancies(type2, type1, perfectMatches));
		List<String> allOtherTypes = new ArrayList<>();
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() > 0) {
			for (String otherType : sampleExonResult.getOtherTypes().split(",")) {
				allOtherTypes.add(otherType);
				discrepancyPositions.put(otherType, getDiscrepancies(otherType, type1, perfectMatches));
			}
		}
		// Example: supports 100 and 54 qualify (54 < 55); 100 and 55 do not.
		if (mainMatches.get(type2).getNumPairsSupport() < mainMatches.get(type1).getNumPairsSupport() * 0.55f) {
			StringBuilder homoLog = new StringBuilder();
			// Also sets both types to type1, even if validation fails and the heterozygous path
			// runs next.
			boolean isValidatedAsHomo = SummarizeTypingResult.recombineHomoValidation(mainMatches, sampleExonResult,
					type1, discrepancyPositions, allOtherTypes, homoLog);

			if (isValidatedAsHomo) {
				System.out.println("find homo sample result " + type1 + " not using---- " + type2);
				sampleExonResult.setFirm(true);
				addToLog(sampleExonResult, homoLog.toString());
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks for a match whose well-covered differences from the homozygous type are not shared by
	 * any other-locus type. In homozygous mode the first one found becomes type2 and the method
	 * returns true.
	 */
	private static boolean checkOtherAlleleExist(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, Map<String, String> sequences, LocusExon locusExon, String homoType,
			boolean isHomoCheck) {
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		// Differences are taken against the homozygous type for every other match.
		for (String type : mainMatches.keySet()) {
			if (type.equals(homoType)) {
				continue;
			}
			discrepancyPositions.put(type, getDiscrepancies(type, homoType, mainMatches));
		}
		List<String> allOtherTypes = new ArrayList<>();
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() > 0) {
			for (String otherType : sampleExonResult.getOtherTypes().split(",")) {
				allOtherTypes.add(otherType);
				discrepancyPositions.put(otherType, getDiscrepancies(otherType, homoType, mainMatches));
			}
		}

		// Other-locus types and the homozygous type itself are only references, never candidates.
		for (String type : discrepancyPositions.keySet()) {
			if (type.equals(homoType) || allOtherTypes.contains(type) || isOtherType(locusExon, type)) {
				continue;
			}
			// The first uncovered type ends the search, so later types are not logged.
			boolean isCovered = isSubsetType(type, homoType, allOtherTypes, discrepancyPositions, mainMatches.get(type));

			if (!isCovered) {
				// Only the homozygous check replaces type2; the other mode just logs the type as
				// unique.
				if (isHomoCheck) {
					sampleExonResult.setType2(type);
					addToLog(sampleExonResult, type + " not fully covered");
				} else {
					addToLog(sampleExonResult, type + "(unique)");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the part before '*', or the whole name without '*', is listed as an other type
	 * name for this exon.
	 */
	private static boolean isOtherType(LocusExon locusExon, String type) {
		List<String> otherTypeNames = locusExon.getOtherTypeNames();
		if (otherTypeNames.contains(type.split("\\*")[0])) {
			return true;
		}
		return false;
	}

	/**
	 * A type counts as covered when each of its differences is a question position, outside the
	 * coverage string, weakly covered, a '*', or matched by the same base in some other-locus
	 * type.
	 */
	private static boolean isSubsetType(String type, String homoType, List<String> allOtherTypes,
			Map<String, Map<Integer, String>> discrepancyPositions, MatchStatistics matchStatistics) {
		Map<Integer, String> discrepencies = discrepancyPositions.get(type);
		// Example: a difference at index 57 with base 'T' is covered only if an other-locus type
		// also differs there with 'T'.
		for (Integer pos : discrepencies.keySet()) {
			if (!isQuestionPos(pos, matchStatistics.getQuestionPos())
					&& matchStatistics.getCoverageString().length() > pos) {
				if (!isWeakPosition(String.valueOf(matchStatistics.getCoverageString().charAt(pos)))
						&& !discrepencies.get(pos).equalsIgnoreCase("*")) {
					// a well covered discrepancy must be shared by at least one of the other types
					boolean isOK = false;
					for (String otherType : allOtherTypes) {
						Map<Integer, String> otherDiscrepencies = discrepancyPositions.get(otherType);
						if (otherDiscrepencies.containsKey(pos)
								&& discrepencies.get(pos).equals(otherDiscrepencies.get(pos))) {
							isOK = true;
						}
					}
					if (!isOK) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * For plain heterozygous exons with more than two perfect matches: type1 is the top match,
	 * type2 the most distant well-supported one (or the first DQA1 cross-group type), and every
	 * other match must be a recombination of the two.
	 */
	private static void identifyTrueTypes(Map<String, MatchStatistics> mainMatches, LocusExonResult sampleExonResult,
			Map<String, String> sequences, LocusExon locusExon, Map<String, MatchStatistics> perfectMatches) {
		String type1 = null;
		String type2 = null;
		int topPopulation = 0;
		// Main matches are in report order, so the first one is taken as the strongest.
		for (String type : mainMatches.keySet()) {
			if (type1 == null) {
				type1 = type;
				topPopulation = mainMatches.get(type).getNumPairsSupport();
				break;
			}
		}
		Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<String, Map<Integer, String>>();
		for (String type : mainMatches.keySet()) {
			if (type.equals(type1)) {
				continue;
			}
			// For DQA1 exon2, the first type on the other side of the special group split is taken
			// as type2 at once.
			if (isDQAexon2DiffGroups(type, type1, locusExon) && type2 == null) {
				type2 = type;
			}
			discrepancyPositions.put(type, getDiscrepancies(type, type1, perfectMatches));
		}

		// Without the DQA1 rule, type2 is the well-supported type with the most differences from
		// type1.
		if (type2 == null) {
			type2 = getFurtherestDistanceType(discrepancyPositions, mainMatches, topPopulation);
		}
		List<String> allOtherTypes = new ArrayList<>();
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() > 0) {
			for (String otherType : sampleExonResult.getOtherTypes().split(",")) {
				allOtherTypes.add(otherType);
				discrepancyPositions.put(otherType, getDiscrepancies(otherType, type1, perfectMatches));
			}
		}

		StringBuilder log = new StringBuilder();
		// The "recombinedCheck" marker is logged before the per-type results.
		addToLog(sampleExonResult, "recombinedCheck");
		boolean isAllValidated = SummarizeTypingResult.recombineValidation(mainMatches, sampleExonResult, type1, type2,
				discrepancyPositions, allOtherTypes, log);
		if (isAllValidated) {
			sampleExonResult.setFirm(true);
			addToLog(sampleExonResult, log.toString());
		} else {
			// When validation fails but type2 is covered at least 3 everywhere, type2 is kept and
			// the call is just left unfirm.
			if (SummarizeTypingResult.isAllGoodPos(mainMatches.get(type2))) {
				sampleExonResult.setFirm(false);
				addToLog(sampleExonResult, log.toString());
			} else {
				System.out.println("recombineValidation failed reset to next type !! not using " + type2 + " "
						+ SummarizeTypingResult.isAllGoodPos(mainMatches.get(type2)));
				// Otherwise type2 is re-picked by support and the validation is repeated once.
				type2 = getNextType(discrepancyPositions, mainMatches, topPopulation, new ArrayList<String>(),
						allOtherTypes, 0);
				StringBuilder log1 = new StringBuilder();
				isAllValidated = SummarizeTypingResult.recombineValidation(mainMatches, sampleExonResult, type1, type2,
						discrepancyPositions, allOtherTypes, log1);
				if (isAllValidated) {
					sampleExonResult.setFirm(true);
				}
				addToLog(sampleExonResult, log1.toString());
			}
		}
	}

	/**
	 * True only if every non-'.' coverage digit is at least 3. A '.' is skipped, a space counts as
	 * uncovered, but any other non-digit would throw.
	 */
	private static boolean isAllGoodPos(MatchStatistics matchStatistics) {
		// Reads the coverage string again per character; the first uncovered or low digit returns
		// false.
		String coverageString = matchStatistics.getCoverageString();
		for (int i = 0; i < coverageString.length(); i++) {
			String coverage = String.valueOf(matchStatistics.getCoverageString().charAt(i));
			if (!coverage.equals(".")) {
				if (coverage.equals(" ") || Integer.valueOf(coverage) < 3) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Used where other genes or drop-offs can explain extra matches. It tries a drop-off partner,
	 * then a homozygous call if the next type is weak, then up to five partners, and finally an
	 * unvalidated partner.
	 */
	private static void identifyTrueTypesOtherGeneExist(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, Map<String, String> sequences, LocusExon locusExon,
			Map<String, MatchStatistics> perfectMatches) {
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
			if (type.equals(type1)) {
				continue;
			}
			discrepancyPositions.put(type, getDiscrepancies(type, type1, perfectMatches));
		}
		List<String> allOtherTypes = new ArrayList<>();
		if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() > 0) {
			for (String otherType : sampleExonResult.getOtherTypes().split(",")) {
				allOtherTypes.add(otherType);
				discrepancyPositions.put(otherType, getDiscrepancies(otherType, type1, perfectMatches));
			}
		}
		List<String> excludingTypes = new ArrayList<>();
		addToLog(sampleExonResult, "recombinedCheck");
		// A drop-off type with enough support wins at once, without recombination checks or a firm
		// flag.
		type2 = getBestDropOffType(type1, mainMatches);
		if (type2 != null) {
			sampleExonResult.setType1(type1);
			sampleExonResult.setType2(type2);
			addToLog(sampleExonResult, type2 + " dropOff");
			return;
		}
		
		// Round 0 prefers any type stronger than type1 and otherwise falls back to the first
		// candidate.
		type2 = getNextType(discrepancyPositions, mainMatches, topPopulation, excludingTypes, allOtherTypes, 0);
		// Under half of type1's support leads to trying a homozygous call first.
		if (mainMatches.get(type2).getNumPairsSupport() < topPopulation * 0.5f) {
			StringBuilder homoLog = new StringBuilder();
			boolean isValidatedAsHomo = SummarizeTypingResult.recombineHomoValidation(mainMatches, sampleExonResult,
					type1, discrepancyPositions, allOtherTypes, homoLog);

			if (isValidatedAsHomo) {
				System.out
						.println("find homo sample result " + type1 + " not using " + type2);
				sampleExonResult.setFirm(true);
				addToLog(sampleExonResult, homoLog.toString());
				return;
			}
		}
		// Each failed partner is excluded and later rounds stop when no candidate qualifies.
		for (int i = 0; i < 5; i++) {
			type2 = getNextType(discrepancyPositions, mainMatches, topPopulation, excludingTypes, allOtherTypes, i);
			if (type2 == null) {
				break;
			}
			StringBuilder log = new StringBuilder();
			boolean isAllValidated = SummarizeTypingResult.recombineValidation(mainMatches, sampleExonResult, type1,
					type2, discrepancyPositions, allOtherTypes, log);

			if (isAllValidated) {
				sampleExonResult.setFirm(true);
				addToLog(sampleExonResult, log.toString());
				break;
			} else {
				excludingTypes.add(type2);
			}
		}
		// If nothing validated, the round-0 partner is used and its validation log is kept, but
		// the call stays unfirm.
		if (!sampleExonResult.isFirm()) {
			type2 = getNextType(discrepancyPositions, mainMatches, topPopulation, new ArrayList<String>(),
					allOtherTypes, 0);
			StringBuilder log = new StringBuilder();
			SummarizeTypingResult.recombineValidation(mainMatches, sampleExonResult, type1, type2, discrepancyPositions,
					allOtherTypes, log);
			addToLog(sampleExonResult, log.toString());
		}
	}

	/**
	 * Picks, among drop-off types whose count times 3 exceeds type1's support, the one with the
	 * fewest question positions. Example: type1 support 90 accepts a drop-off count of 31 (93) but
	 * not 30.
	 */
	private static String getBestDropOffType(String type1, Map<String, MatchStatistics> mainMatches) {
		List<String> allDropOffTypes = new ArrayList<>();
		for (String name : mainMatches.keySet()) {
			if (name.equals(type1)) {
				continue;
			}
			if (mainMatches.get(name).isDropOff()) {
				// A drop-off flag without a count defaults to 100 in parseStatistices, which
				// usually passes this test.
				if (mainMatches.get(name).getDropOffCount() * 3 > mainMatches.get(type1).getNumPairsSupport()) {
					allDropOffTypes.add(name);
				}
			}
		}
		String bestType = null;
		// Ties keep the earlier type.
		for (String type : allDropOffTypes) {
			if (bestType == null) {
				bestType = type;
				continue;
			}
			if (mainMatches.get(type).getQuestionPos().size() < mainMatches.get(bestType).getQuestionPos().size()) {
				bestType = type;
			}
		}
		return bestType;
	}

	/**
	 * Marks each non-other type "(T)" when it is a recombination of type1 with some other-locus
	 * type and "(F)" otherwise. Both types are set to type1 whatever the outcome.
	 */
	private static boolean recombineHomoValidation(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, String type1, Map<String, Map<Integer, String>> discrepancyPositions,
			List<String> allOtherTypes, StringBuilder log) {
		boolean isAllValidated = true;

		// Log entries start with a comma, e.g. ",X(T),Y(F)".
		for (String type : discrepancyPositions.keySet()) {
			if (allOtherTypes.contains(type)) {
				continue;
			}
			if (isRecombinedFromOtherTypes(type, type1, null, allOtherTypes, discrepancyPositions,
					mainMatches.get(type))) {
				log.append("," + type + "(T)");
			} else {
				log.append("," + type + "(F)");
				isAllValidated = false;
			}
		}
		// The caller decides from the return value whether to keep this homozygous call.
		sampleExonResult.setType1(type1);
		sampleExonResult.setType2(type1);
		return isAllValidated;
	}

	/**
	 * Every remaining type must be a recombination of type1 and type2, or of either with an
	 * other-locus type; types are set to the pair whatever the outcome.
	 */
	private static boolean recombineValidation(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult, String type1, String type2,
			Map<String, Map<Integer, String>> discrepancyPositions, List<String> allOtherTypes, StringBuilder log) {
		boolean isAllValidated = true;

		for (String type : discrepancyPositions.keySet()) {
			// The chosen partner, other-locus types and names containing the SUDO text after their
			// first character are not validated.
			if (type.equals(type2) || allOtherTypes.contains(type) || type.indexOf(SUDO) > 0) {
				continue;
			}
			// Plain recombination of the pair is tried before the other-locus combinations.
			if (isRecombined(type, type1, type2, discrepancyPositions, mainMatches.get(type))
					|| isRecombinedFromOtherTypes(type, type1, type2, allOtherTypes, discrepancyPositions,
							mainMatches.get(type))) {
				log.append("," + type + "(T)");
			} else {
				log.append("," + type + "(F)");
				isAllValidated = false;
			}
		}
		// The caller reads the returned flag to decide firmness.
		sampleExonResult.setType1(type1);
		sampleExonResult.setType2(type2);
		return isAllValidated;
	}

	/**
	 * Round 0 first returns any non-excluded type with more support than type1. Every round then
	 * takes the first type above 40% of it, or above 25% with no question positions, and round 0
	 * finally falls back to the first candidate.
	 */
	private static String getNextType(Map<String, Map<Integer, String>> discrepancyPositions,
			Map<String, MatchStatistics> mainMatches, int topPopulation, List<String> excludingTypes,
			List<String> allOtherTypes, int roundNum) {
		// in the first round a type with more support than the top type wins outright
		if (roundNum == 0) {
			for (String type : discrepancyPositions.keySet()) {
				if (excludingTypes.contains(type) || allOtherTypes.contains(type)) {
					continue;
				}
				if (mainMatches.get(type).getNumPairsSupport() > topPopulation) {
					return type;
				}
			}
		}
		// Example with top 100: a type with 41 pairs qualifies, one with 30 only if it has no
		// question positions.
		for (String type : discrepancyPositions.keySet()) {
			if (excludingTypes.contains(type) || allOtherTypes.contains(type)) {
				continue;
			}
			if (mainMatches.get(type).getNumPairsSupport() > topPopulation * 0.4f
					|| (mainMatches.get(type).getNumPairsSupport() > topPopulation * 0.25f
							&& mainMatches.get(type).getQuestionPos().size() == 0)) {
				return type;
			}
		}
		// first round falls back to the first candidate
		if (roundNum == 0) {
			for (String type1 : discrepancyPositions.keySet()) {
				return type1;
			}
		}
		return null;
	}

	/**
	 * True when the type is recombined from any other-locus type with type1, or with type2 when
	 * one is given; false when there are no other-locus types.
	 */
	private static boolean isRecombinedFromOtherTypes(String type, String type1, String type2,
			List<String> allOtherTypes, Map<String, Map<Integer, String>> discrepancyPositions,
			MatchStatistics matchStatistics) {
		if (allOtherTypes.size() == 0) {
			return false;
		}
		// Other-locus types are tried in list order, and the first success is printed.
		for (String otherType : allOtherTypes) {
			if (isRecombined(type, type1, otherType, discrepancyPositions, matchStatistics)
					|| (type2 != null && isRecombined(type, type2, otherType, discrepancyPositions, matchStatistics))) {
				System.out.println("find recombine " + type + " from " + otherType);
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks each difference of type from the shared reference type1. A non-question position must
	 * be weakly covered or shared with the same base by type2, or by type1's own differences when
	 * type1 has any; otherwise the type is not recombined.
	 */
	private static boolean isRecombined(String type, String type1, String type2,
			Map<String, Map<Integer, String>> discrepancyPositions, MatchStatistics matchStatistics) {
		Map<Integer, String> discrepencies = discrepancyPositions.get(type);
		Map<Integer, String> discrepencies1 = discrepancyPositions.get(type1);
		Map<Integer, String> discrepencies2 = discrepancyPositions.get(type2);
		for (Integer pos : discrepencies.keySet()) {
			// Question positions are skipped entirely.
			if (!isQuestionPos(pos, matchStatistics.getQuestionPos())) {
				// The third clause needs type1's own difference map to exist, so when type1 is the
				// reference itself only weak coverage or type2 can explain a position.
				if (isWeakPosition(String.valueOf(matchStatistics.getCoverageString().charAt(pos)))
						|| (discrepencies2.containsKey(pos) && discrepencies.get(pos).equals(discrepencies2.get(pos)))
						|| ((discrepencies1 == null
								|| (discrepencies1.containsKey(pos) && discrepencies.get(pos).equals(discrepencies1.get(pos)))))
						&& discrepencies1 != null) {
					// position is weak or explained by one of the two types
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Space, '.' and digits 0 and 1 count as weak; any other non-digit character throws a
	 * NumberFormatException.
	 */
	private static boolean isWeakPosition(String coverage) {
		if (coverage.equals(" ") || coverage.equals(".") || Integer.valueOf(coverage) < 2) {
			return true;
		}
		return false;
	}

	/**
	 * The positions are Integers, so contains compares values, not identity.
	 */
	private static boolean isQuestionPos(Integer pos, List<Integer> questionPos) {
		return questionPos.contains(pos);
	}

	/**
	 * Returns the first type at least as strong as the top type; otherwise the well-supported type
	 * (40%, or 25% without question positions) with the most differences; otherwise the first
	 * type; null for an empty map.
	 */
	private static String getFurtherestDistanceType(Map<String, Map<Integer, String>> discrepancyPositions,
			Map<String, MatchStatistics> mainMatches, int topPopulation) {
		String hypType = null;
		int maxCount = 0;
		// Iteration follows report order, so ties in difference count keep the earlier type.
		for (String type : discrepancyPositions.keySet()) {
			if (mainMatches.get(type).getNumPairsSupport() >= topPopulation) {
				return type;
			}
			if (mainMatches.get(type).getNumPairsSupport() > topPopulation * 0.4f
					|| (mainMatches.get(type).getNumPairsSupport() > topPopulation * 0.25f
							&& mainMatches.get(type).getQuestionPos().size() == 0)) {
				if (discrepancyPositions.get(type).size() > maxCount) {
					hypType = type;
					maxCount = discrepancyPositions.get(type).size();
				}
			}
		}
		// With no qualifying type the first key is returned.
		if (hypType == null) {
			for (String type : discrepancyPositions.keySet()) {
				if (hypType != null) {
					break;
				}
				return type;
			}
		}
		return hypType;
	}

	/**
	 * Maps each index where the two alignment strings differ to the query's character there, over
	 * the shorter length. Example: query "A-C" and target "A-T" give {2="C"}.
	 */
	private static Map<Integer, String> getDiscrepancies(String query, String target,
			Map<String, MatchStatistics> mainMatches) {
		Map<Integer, String> positions = new LinkedHashMap<Integer, String>();
		String querySeq = mainMatches.get(query).getAlignmentString();
		String targetSeq = mainMatches.get(target).getAlignmentString();
		// Extra characters at the end of the longer string are ignored.
		for (int i = 0; i < Math.min(targetSeq.length(), querySeq.length()); i++) {
			if (querySeq.charAt(i) != targetSeq.charAt(i)) {
				positions.put(i, String.valueOf(querySeq.charAt(i)));
			}
		}
		return positions;
	}








	/**
	 * Firm support means at least 30 pairs and every non-'.' coverage digit at least 2; a space
	 * fails at once.
	 */
	private static boolean checkFirmPopulation(String type, MatchStatistics matchStatistics,
			LocusExonResult sampleExonResult, boolean isOtherType) {
		if (matchStatistics == null) {
			if (isOtherType) {
				addToOtherLog(sampleExonResult, type + " missing coverage");
			}
			return false;
		} else if (matchStatistics.getNumPairsSupport() >= FIRM_SUPPORT_READS) {
			String coverage = matchStatistics.getCoverageString();
			boolean goodMatch = true;
			for (int j = 0; j < coverage.length(); j++) {
				if (String.valueOf(coverage.charAt(j)).equals(".")) {
					continue;
				} else if (String.valueOf(coverage.charAt(j)).equals(" ")) {
					goodMatch = false;
					break;
				} else if (Integer.valueOf(String.valueOf(coverage.charAt(j))) < 2) {
					goodMatch = false;
					break;
				}
			}
			if (goodMatch) {
				return true;
			} else {
				if(isOtherType){
					addToOtherLog(sampleExonResult, type + " contains weak point");
				} else {
					addToLog(sampleExonResult, type + " contains weak point");
				}
				
				return false;
			}

		} else {
			// Low pair counts are logged only for other types, so a main call below 30 pairs fails
			// silently.
			if (isOtherType) {
				addToOtherLog(sampleExonResult, type + "<" + FIRM_SUPPORT_READS + "pairs");
			}
			return false;
		}
	}

	/**
	 * Single-exon statistics have no per-exon counts and compare totals; exon23 compares each
	 * exon's counts, allowing a ratio of 4 either way.
	 */
	private static boolean passPopulationDistanceCheck(String type1, MatchStatistics matchStatistics1, String type2,
			MatchStatistics matchStatistics2, LocusExonResult sampleExonResult) {
		// check that for each exon, population distance is not too big
		if (matchStatistics1.getNumPairsSupportExonA() <= 0 && matchStatistics1.getNumPairsSupportExonB() <= 0) {
			// The single-exon test is asymmetric: type1 may be up to 4 times type2, but type2 only
			// up to 2 times type1. Example: 100 and 30 pass; 100 and 24 fail since 100 > 96.
			if (matchStatistics1.getNumPairsSupport() <= matchStatistics2.getNumPairsSupport() * 4
					&& matchStatistics2.getNumPairsSupport() <= matchStatistics1.getNumPairsSupport() * 2) {
				return true;
			} else {
				addToLog(sampleExonResult, "Population Diff>75%");
				return false;
			}
		} else if (matchStatistics1.getNumPairsSupportExonA() <= matchStatistics2.getNumPairsSupportExonA() * 4
				&& matchStatistics2.getNumPairsSupportExonA() <= matchStatistics1.getNumPairsSupportExonA() * 4) {

			// Exon B is checked only after exon A passed.
			if (matchStatistics1.getNumPairsSupportExonB() <= matchStatistics2.getNumPairsSupportExonB() * 4
					&& matchStatistics2.getNumPairsSupportExonB() <= matchStatistics1.getNumPairsSupportExonB() * 4) {
				return true;
			} else {
				addToLog(sampleExonResult, "Population Diff>75% in exon3");
				return false;
			}
		} else {
			addToLog(sampleExonResult, "Population Diff>75% in exon2");
			return false;
		}
	}

	/**
	 * Returns true when there is a problem: missing statistics, or a question position outside the
	 * exon's ignored primer positions. Example: DRB1345 exon3 positions [9, 264] are both ignored,
	 * so it returns false.
	 */
	private static boolean checkQuestionPosition(String type, MatchStatistics matchStatistics, LocusExon locusExon,
			LocusExonResult sampleExonResult, boolean isOtherType) {
		if (matchStatistics != null) {
			// No question positions means no problem.
			if (matchStatistics.getQuestionPos().size() <= 0) {
				return false;
			} else {
				if (questionPositionOK(matchStatistics.getQuestionPos(), locusExon.getIgnoredPrimerDiffPositions())) {
					return false;
				} else {
					if (isOtherType) {
						addToOtherLog(sampleExonResult, type + " question position "
								+ matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()));
					} else {
						addToLog(sampleExonResult,
								type + " question position "
										+ matchStatistics.formatQuestionPostion(matchStatistics.getQuestionPos()));
					}
					return true;
				}
			}
		}
		// Missing statistics count as a question position failure without any log entry.
		return true;
	}

	/**
	 * Fills type1 then type2 from the first two keys; extra keys are ignored, and callers clear
	 * both types first.
	 */
	private static void generateHeterResult(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult) {
		for (String type : mainMatches.keySet()) {
			if (sampleExonResult.getType1() == null) {
				sampleExonResult.setType1(type);
			} else if (sampleExonResult.getType2() == null) {
				sampleExonResult.setType2(type);
			}
		}

	}

	/**
	 * For DQA1 exon2 a cross-group pair is always distinct. Otherwise it compares the FASTA
	 * sequences position by position, skipping 'N' and positions past seq2. One difference
	 * strongly covered in both types, or two differences of any strength, make them distinct.
	 */
	private static boolean TypesWithMajorDifference(String type1, String type2, Map<String, String> sequences,
			LocusExonResult sampleExonResult, LocusExon locusExon, Map<String, MatchStatistics> mainMatches) {
		// The special-group rule is decided by ParseFastaByHapType7 and bypasses the sequence
		// comparison.
		if (isDQAexon2DiffGroups(type1, type2, locusExon)) {
			return true;
		} else {
			String seq1 = sequences.get(type1);
			String seq2 = sequences.get(type2);
			int diff = 0;
			MatchStatistics st1 = mainMatches.get(type1);
			MatchStatistics st2 = mainMatches.get(type2);

			// The same index is used for the sequences and coverage strings, so they must describe
			// the same positions.
			for (int i = 0; i < seq1.length(); i++) {
				if (i >= seq2.length()) {
					continue;
				} else if (seq1.charAt(i) == 'N' || seq2.charAt(i) == 'N') {
					continue;
				} else if (seq1.charAt(i) != seq2.charAt(i)) {
					diff++;
					// Example: a first difference weak in one type only raises diff to 1; the next
					// difference reaches 2 and returns true.
					if (isWeakPosition(String.valueOf((st1.getCoverageString().charAt(i)))) == false
							&& isWeakPosition(String.valueOf((st2.getCoverageString().charAt(i)))) == false) {
						return true; // if both are strong, then we can say they
										// are different types
					} else {
						if (diff >= MAJOR_DIFF_COUNT) {
							return true;
						}
					}
				}
			}
			addToLog(sampleExonResult, "2 types diff positions<" + MAJOR_DIFF_COUNT);
			return false;
		}
	}

	/**
	 * True only for DQA1 exon2 when exactly one of the two types is in the special group.
	 */
	private static boolean isDQAexon2DiffGroups(String type1, String type2, LocusExon locusExon) {
		if (locusExon.getLocus().equals(DQA1)) {
			if (locusExon.getExon().equals(EXON2)) {
				if (ParseFastaByHapType7.isSpecialDQA1exon2Type(type1)
						&& ParseFastaByHapType7.isSpecialDQA1exon2Type(type2) == false) {
					return true;
				} else if (ParseFastaByHapType7.isSpecialDQA1exon2Type(type1) == false
						&& ParseFastaByHapType7.isSpecialDQA1exon2Type(type2)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets both types to each key in turn, so with several keys the last one wins; callers pass a
	 * single match.
	 */
	private static void generateHomoResult(Map<String, MatchStatistics> mainMatches,
			LocusExonResult sampleExonResult) {
		for (String type : mainMatches.keySet()) {
			sampleExonResult.setType1(type);
			sampleExonResult.setType2(type);

		}
	}

	/**
	 * Appends to the DRB3/4/5 log with commas, starting it when empty.
	 */
	private static void addToOtherLog(LocusExonResult sampleExonResult, String msg) {
		if (sampleExonResult.getOtherLog() == null) {
			sampleExonResult.setOtherLog(msg);
		} else {
			String myLog = sampleExonResult.getOtherLog() + "," + msg;
			sampleExonResult.setOtherLog(myLog);
		}
	}

	/**
	 * Appends to the main log with commas, e.g. "homozygous,X dropOff".
	 */
	private static void addToLog(LocusExonResult sampleExonResult, String msg) {
		if (sampleExonResult.getLog() == null) {
			sampleExonResult.setLog(msg);
		} else {
			String myLog = sampleExonResult.getLog() + "," + msg;
			sampleExonResult.setLog(myLog);
		}
	}

	/**
	 * Splits matches into main matches and other-locus types, appending the latter in order to the
	 * result's comma-separated other types.
	 */
	private static Map<String, MatchStatistics> seperateOtherTypes(LocusExon locusExon,
			LocusExonResult sampleExonResult, Map<String, MatchStatistics> perfectMatches) {
		Map<String, MatchStatistics> mainMatches = new LinkedHashMap<String, MatchStatistics>();
		List<String> otherTypeNames = locusExon.getOtherTypeNames();
		for (String type : perfectMatches.keySet()) {
			// The name before '*' decides, e.g. "DQBsudo*01" counts as other when DQBsudo is
			// listed for this exon.
			if (otherTypeNames.contains(type.split("\\*")[0])) {
				String allOtherTypes = sampleExonResult.getOtherTypes();
				if (allOtherTypes == null || allOtherTypes.length() == 0) {
					sampleExonResult.setOtherTypes(type);
				} else {
					sampleExonResult.setOtherTypes(allOtherTypes + "," + type);
				}
			} else {
				mainMatches.put(type, perfectMatches.get(type));
			}
		}
		return mainMatches;
	}

	/**
	 * Strict mode keeps every type with enough pairs and good coverage, plus drop-off types.
	 * Relaxed mode keeps only the first two types passing either test.
	 */
	private static Map<String, MatchStatistics> filterForGoodMatches(Map<String, MatchStatistics> matches,
			LocusExon locusExon, boolean requirePerfectCoverage) {
		Map<String, MatchStatistics> perfectMatches = new LinkedHashMap<String, MatchStatistics>();
		// Drop-off types are kept even when weak, so the drop-off logic later can see them.
		if (requirePerfectCoverage) {
			for (String type : matches.keySet()) {
				MatchStatistics matchStatistics = matches.get(type);
				if (withGoodNumber(matchStatistics, locusExon) && isGoodMatch(matchStatistics, locusExon)) {
					perfectMatches.put(type, matchStatistics);
				} else {
					if (matchStatistics.isDropOff()) {
						perfectMatches.put(type, matchStatistics);
					}
				}
			}
		} else {
			// The relaxed cap of two means report order decides which near matches are considered.
			int count = 0;
			for (String type : matches.keySet()) {
				MatchStatistics matchStatistics = matches.get(type);
				if (withGoodNumber(matchStatistics, locusExon) || isGoodMatch(matchStatistics, locusExon)) {
					perfectMatches.put(type, matchStatistics);
					count++;
					if (count >= 2) {// for non-perfectly match situation
						break;
					}
				}
			}
		}
		return perfectMatches;
	}

	/**
	 * Exon23 with per-exon counts needs the smaller count strictly above 20; otherwise the total
	 * must be at least 20. Example: 25/21 passes, 25/20 fails.
	 */
	private static boolean withGoodNumber(MatchStatistics matchStatistics, LocusExon locusExon) {
		// An exon23 type with both per-exon counts zero falls back to the total test.
		if (locusExon.getExon().equals(EXON23) && (matchStatistics.getNumPairsSupportExonA() > 0
				|| matchStatistics.getNumPairsSupportExonB() > 0)) {
			if (Math.min(matchStatistics.getNumPairsSupportExonA(),
					matchStatistics.getNumPairsSupportExonB()) > MIN_SUPPORT_READS) {
				return true;
			} else {
				return false;
			}
		} else if (matchStatistics.getNumPairsSupport() >= MIN_SUPPORT_READS) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * A match is good when every exon position has good coverage; DRB1345 exon3 may excuse
	 * uncovered positions among its first five.
	 */
	private static boolean isGoodMatch(MatchStatistics matchStatistics, LocusExon locusExon) {
		if (matchStatistics.getExonSize() == matchStatistics.getNumPosGoodCoverage()) {
			return true;
		} else {
			// The forgiveness applies only to the DRB1345 exon3 combination while the switch is
			// on.
			if (locusExon.getLocus().equals(DRB1345) && locusExon.getExon().equals(EXON3)
					&& DRB_EXON3_IGNORE_BEGINNING) {
				// Each space or '0' among the first five coverage characters cancels one uncovered
				// position. Example: 270 size, 267 good, three such characters, so the match
				// counts as good.
				int uncoveredCount = matchStatistics.getExonSize() - matchStatistics.getNumPosGoodCoverage();
				for (int i = 0; i < 5; i++) {
					if (matchStatistics.getCoverageString().charAt(i) == ' '
							|| matchStatistics.getCoverageString().charAt(i) == '0') {
						uncoveredCount--;
					}
				}
				if (uncoveredCount <= 0) {
					return true;
				} else {
					return false;
				}

			} else {
				return false;
			}
		}

	}

	/**
	 * True when every question position is ignored; an empty list gives true.
	 */
	private static boolean questionPositionOK(List<Integer> questionPositions, List<Integer> ignoredPrimerDiffPositions) {
		for (Integer pos : questionPositions) {
			if (!ignoredPrimerDiffPositions.contains(pos)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads one statistics line. Token 2 is the type, 3 the pairs ("a/b" or n), 4 perfect pairs, 5
	 * good/size, 6 question positions, 7 unique pairs, 8 bridge count and optional 10
	 * "dropOff[=n]". It then finds the type's coverage and alignment rows below.
	 */
	private static MatchStatistics parseStatistices(String[] items, String[] detailedResult, int lineCount) {
		MatchStatistics matchStatistics = new MatchStatistics();
		// Example: "12/30" sets exon A 12, exon B 30 and total 42.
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
		// Only the part before a '.' is parsed, so a decimal value is truncated.
		matchStatistics.setNumPairsPerfect(new Integer(items[4].split("\\.")[0].trim()));
		// Example: "268/270" gives 268 good positions and an exon size of 270.
		matchStatistics.setNumPosGoodCoverage(new Integer(items[5].trim().split("/")[0]));
		matchStatistics.setExonSize(new Integer(items[5].trim().split("/")[1]));
		// "0" means no question positions; otherwise a comma list such as "12,57".
		matchStatistics.setQuestionPos(parsePositions(items[6].trim()));
		// Unique pairs are stored per exon or as one total, matching the pairs format.
		if (items[7].indexOf("/") > 0) {
			String[] uniques = items[7].trim().split("/");
			matchStatistics.setNumPairsUniqueExonA(new Integer(uniques[0].trim()));
			matchStatistics.setNumPairsUniqueExonB(new Integer(uniques[1].trim()));
		} else {
			matchStatistics.setNumPairsUnique(new Integer(items[7].trim()));
		}
		// Token 8 must exist for every parsed line.
		matchStatistics.setBridgeCount(new Integer(items[8].trim()));

		// coverage line:
		for (int i = lineCount + 1; i < detailedResult.length; i++) {
			// The coverage row is the first later two-field row named after the type whose second
			// field starts with a digit or space; it is kept untrimmed, so leading spaces stay as
			// uncovered positions.
			String[] s = detailedResult[i].split("\t");
			if (s.length > 1) {
				if (s[0].trim().equals(items[2].trim())) {
					if (isCoverage(s[1].trim().charAt(0))) {
						matchStatistics.setCoverageString(s[1]);
						break;
					}
				}
			}
		}

		// alignment string:
		for (int i = lineCount + 1; i < detailedResult.length; i++) {
			// The alignment row is the first later row named after the type whose second field
			// does not start with a coverage character and contains '-'.
			String[] s = detailedResult[i].split("\t");
			if (s.length > 1) {
				if (s[0].trim().equals(items[2].trim())) {
					if (isCoverage(s[1].trim().charAt(0)) == false) {
						if (s[1].indexOf("-") >= 0) {
							matchStatistics.setAlignmentString(s[1].trim());
							break;
						}
					}
				}
			}
		}

		// check for drop off count:
		if (items.length >= 11 && items[10].trim().startsWith("dropOff")) {
			// A drop-off without "=n" gets a count of 100.
			matchStatistics.setDropOff(true);
			if (items[10].trim().split("=").length > 1) {
				matchStatistics.setDropOffCount(Integer.valueOf(items[10].trim().split("=")[1]));
			}else{
				matchStatistics.setDropOffCount(100); //default;
			}
		}else{
			matchStatistics.setDropOff(false);
		}
		return matchStatistics;
	}

	/**
	 * Space and the digits 0 to 9 mark a coverage row.
	 */
	private static boolean isCoverage(char thisChar) {
		if (thisChar == ' ' || thisChar == '0' || thisChar == '1' || thisChar == '2' || thisChar == '3'
				|| thisChar == '4' || thisChar == '5' || thisChar == '6' || thisChar == '7' || thisChar == '8'
				|| thisChar == '9') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parses comma-separated position numbers; "0" stands for none and yields an empty list.
	 */
	private static List<Integer> parsePositions(String positions) {
		List<Integer> posList = new ArrayList<Integer>();
		if (positions.equals("0")) {
			return posList;
		}
		String[] ss = positions.split(",");
		for (String s : ss) {
			posList.add(new Integer(s));
		}
		return posList;
	}

	/**
	 * Lists loci in processing order with their major exon first. The number given to each
	 * LocusExon is its start number, used as the first printed position. Other type names and
	 * ignored primer positions are attached here.
	 */
	public static Map<String, List<LocusExon>> initLocusMap() {
		Map<String, List<LocusExon>> allLocus = new LinkedHashMap<String, List<LocusExon>>();
		allLocus.put(DPA1, new ArrayList<LocusExon>());
		// DPA1 has only a major exon, so it never gets minor or combined results.
		allLocus.get(DPA1).add(new LocusExon(DPA1, EXON2, true, 101));
		allLocus.put(DPB1, new ArrayList<LocusExon>());
		allLocus.get(DPB1).add(new LocusExon(DPB1, EXON2, true, 101));
		LocusExon dpbExon3 = new LocusExon(DPB1, EXON3, false, 365);
		// The DPB1 exon3 other type keeps matches with that prefix out of the main call.
		dpbExon3.addOtherTypeNames(DPBSUDO);
		allLocus.get(DPB1).add(dpbExon3);
		allLocus.put(DRB1345, new ArrayList<LocusExon>());

		LocusExon drbExon2 = new LocusExon(DRB1345, EXON2, true, 101);
		drbExon2.addOtherTypeNames(DRB3);
		drbExon2.addOtherTypeNames(DRB4);
		drbExon2.addOtherTypeNames(DRB5);
		allLocus.get(DRB1345).add(drbExon2);

		LocusExon drbExon3 = new LocusExon(DRB1345, EXON3, false, 371);
		drbExon3.addIgnoredPrimerDiffPositions(264); // one primer difference
														// position
		drbExon3.addIgnoredPrimerDiffPositions(9); // one primer difference
		drbExon3.addOtherTypeNames(DRB3);
		drbExon3.addOtherTypeNames(DRB4);
		drbExon3.addOtherTypeNames(DRB5);
		allLocus.get(DRB1345).add(drbExon3);

		allLocus.put(DQA1, new ArrayList<LocusExon>());
		LocusExon dqaExon2 = new LocusExon(DQA1, EXON2, true, 83);
		dqaExon2.addOtherTypeNames(DQASUDO);
		allLocus.get(DQA1).add(dqaExon2);
		LocusExon dqaExon3 = new LocusExon(DQA1, EXON3, false, 332);
		dqaExon3.addOtherTypeNames(DQASUDO);
		allLocus.get(DQA1).add(dqaExon3);

		allLocus.put(DQB1, new ArrayList<LocusExon>());
		allLocus.get(DQB1).add(new LocusExon(DQB1, EXON2, true, 110));
		LocusExon dqbExon3 = new LocusExon(DQB1, EXON3, false, 380);
		dqbExon3.addOtherTypeNames(DQBSUDO);
		allLocus.get(DQB1).add(dqbExon3);

		allLocus.put(HLAA, new ArrayList<LocusExon>());
		LocusExon aExon23 = new LocusExon(HLAA, EXON23, true, 74);
		addOtherCIgenes(aExon23);
		allLocus.get(HLAA).add(aExon23);
		LocusExon aExon4 = new LocusExon(HLAA, EXON4, false, 620);
		addOtherCIgenes(aExon4);
		aExon4.addOtherTypeNames(ASUDO);
		allLocus.get(HLAA).add(aExon4);

		allLocus.put(HLAB, new ArrayList<LocusExon>());
		LocusExon bExon23 = new LocusExon(HLAB, EXON23, true, 74);
		addOtherCIgenes(bExon23);
		allLocus.get(HLAB).add(bExon23);
		LocusExon bExon4 = new LocusExon(HLAB, EXON4, false, 620);
		addOtherCIgenes(bExon4);
		bExon4.addOtherTypeNames(BSUDO);
		allLocus.get(HLAB).add(bExon4);

		allLocus.put(HLAC, new ArrayList<LocusExon>());
		LocusExon cExon23 = new LocusExon(HLAC, EXON23, true, 74);
		addOtherCIgenes(cExon23);
		allLocus.get(HLAC).add(cExon23);
		LocusExon cExon4 = new LocusExon(HLAC, EXON4, false, 620);
		addOtherCIgenes(cExon4);
		cExon4.addOtherTypeNames(CSUDO);
		allLocus.get(HLAC).add(cExon4);
		return allLocus;
	}

	private static void addOtherCIgenes(LocusExon locusExon) {
		String[] otherCIG = { "E", "F", "G", "H", "J", "K", "L" };
		for (String s : otherCIG) {
			locusExon.addOtherTypeNames(s);
		}
	}

	/**
	 * Appends the text to the file with the platform default charset and closes the writer after
	 * writing.
	 */
	private static void appendToFile(StringBuilder result, File targetFile) throws Exception {
		BufferedWriter writer = new BufferedWriter(new FileWriter(targetFile, true));
		writer.write(result.toString());
		writer.close();
	}
}
