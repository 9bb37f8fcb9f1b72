/*
 * Types sequencing reads against each haplotype reference file in a directory with cross_match,
 * and keeps only alignments whose substitution, deletion and insertion percentages are all zero.
 * It reports per-type coverage statistics as text and draws a stacked JPEG of coverage plots for
 * each reference file. startType takes each reference file through a fixed chain: collapse
 * ambiguous names into group names, run cross_match, keep each read's top-scoring lines, merge
 * mates into one OneMatch per type, then rank and render. For DRB1 references the read file is
 * first grepped for fixed sequences, and reads carrying them can receive a synthetic forward
 * alignment. summaryResult picks the types that are summarised and drawn, while output orders
 * every type by its number of well-covered positions for the detailed table.
 */
package fileOperation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import misc.FileManager;
import misc.StringUtils;
import misc.SystemCommand;

/**
 * Types the reads of a fasta file against the haplotype references (*.fa) of a directory
 * using cross_match. Only perfect matches are used.
 * 
 * The statistics per haplotype are written to a text file and the coverage of the
 * best types is drawn into an image per haplotype file.
 */
public class ParseFastaByHapType4 {
	
	/**
	 * Minimum number of perfect pairs (or single-direction matches in round 1) a type needs to get
	 * a row in the detailed table.
	 */
	private static final int MIN_HIT = 10;
	/**
	 * Passed to cross_match as -minscore, together with PENALTY as -penalty.
	 */
	static int MIN_SCORE = 80;
	static int PENALTY = -2;
	/**
	 * A cross_match line is parsed only if this text occurs after its first character and the line
	 * has at least 12 whitespace-separated tokens.
	 */
	static String LABEL = "000000";
	/**
	 * Suffix of the optional ambiguity file beside each reference; "DRB1.fa" looks for
	 * "DRB1-hap-amb.txt".
	 */
	static String HAP_AMB_TXT = "-hap-amb.txt";
	/**
	 * A position counts as well covered when at least this many matched segments span it.
	 */
	static int COVERAGE_CUTOFF = 8;
	/**
	 * Number of 1000-pixel-high panels stacked in one image; only the first this-many summarised
	 * types are drawn.
	 */
	static int IMAGE_TO_DRAW = 10;
	
	//*******************
	//for drawing image
	//*******************
	private static final int IMAGE_HEIGHT = 1000;
	/**
	 * Panel-relative offsets below are subtracted from a panel's bottom edge (yBase), so larger
	 * values sit higher in the panel.
	 */
	private static final int IMAGE_SEQUENCE_POSITION = 450;
	private static final int IMAGE_WIDTH = 1000;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
	private static final int INDEX_SPACE = 16;
	/**
	 * 450 - 10 - 16 = 424 pixels above the panel bottom: the baseline for index labels, and the
	 * origin the amplicon rows are laid out from.
	 */
	private static final int INDEX_POSITION = IMAGE_SEQUENCE_POSITION - 
		IMAGE_SEQUENCE_BAR_HEIGHT - INDEX_SPACE;
	private static final int LETTER_WIDTH = 8;
	private static final int DEEPTH_HEIGHT = 400;
	/**
	 * 650 pixels above the panel bottom, where the coverage maximum and statistics label are
	 * written.
	 */
	private static final int LABEL_POSITION = IMAGE_SEQUENCE_POSITION + 200;
	/**
	 * Upper bound on the amplicon rows drawn per panel; each row is 4 pixels lower than the
	 * previous one.
	 */
	private static final int AMPLICON_TO_DRAW = 100;
	private static final int AMPLICON_HEIGHT = 400;
	//special for DRB1*07
	private static String DRB1_07_SPECIFIC = "TTCCTGTGGCAGGG";
	/**
	 * The DRB1*07 path is enabled only when the read file holds more than this many occurrences of
	 * DRB1_07_SPECIFIC.
	 */
	private static final int COUNT_CUTOFF = 25;
	/**
	 * Length, in reference positions from 1, of the synthetic forward alignment given to DRB1*07
	 * reads.
	 */
	private static final int DRB1_07_STABLE_SIZE = 22;
	//additional DRB1*07 specific sequences
	private static String DRB1_07_SPECIFIC2 = "AAGTATAAGTGTCATTT";
	private static String DRB1_07_SPECIFIC3 = "TTCAACGGG";
	/**
	 * Longer synthetic span used when the read also carries DRB1_07_SPECIFIC2 and
	 * DRB1_07_SPECIFIC3 and the type is not in the exclusion list.
	 */
	private static final int DRB1_07_STABLE_SIZE_EXTENSION = 47;
	/**
	 * Types matched by exact string equality in inExcludingList; they always get the shorter
	 * DRB1_07_STABLE_SIZE span.
	 */
	private static final String[] DRB1_07_SPECIFIC23_EXCLUDING = {"DRB1*07:22","DRB1*07:01:02", "DRB1*07:21"}; 
	/**
	 * The detailed table stops after this many rows, or earlier when one coverage bucket alone
	 * holds more types than this.
	 */
	private static final int RESULT_NUM_OUTPUT = 20;
	/**
	 * summaryResult's first tier lists only types with at least this many pairs spanning the whole
	 * exon.
	 */
	private static final int MIN_PAIRS_COMPLETE_COVERAGE_COUNT = 5;
	
	
	/**
	 * arg0: fasta file of reads
	 * arg1: root dir of hap type
	 * arg2: output file
	 * arg3: root dir of image
	 * arg4: sample name
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception{
		// Arguments are positional: reads fasta, reference directory, text output, image
		// directory, sample name; fewer than five raises ArrayIndexOutOfBoundsException.
		File fastaFile = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		File outputFile = new File(args[2]);
		File outputImageDir = new File(args[3]);
		String name = new String(args[4]);
		StringBuilder result = new StringBuilder();
		// The summary is collected in result while the detailed table goes to outputFile, and the
		// summary is printed only after every reference file is done.
		startType(fastaFile, hapTypeRoot, outputFile, outputImageDir, name, result);
		System.out.println(result.toString());
	}
	
	public static void startType(File fastaFile, File hapTypeRoot, 
			File outputFile, File outputImageDir, String name, StringBuilder resultSummary) throws Exception{
		// Detailed per-type table for all reference files; written to outputFile once, after the
		// loop.
		StringBuilder builder = new StringBuilder();
		
		for(File hapFile : hapTypeRoot.listFiles()){
			// Only names ending in "fa" are processed; the ".jpg", ambiguity and summary names
			// below assume a three-character ".fa" extension.
			if(!hapFile.getName().endsWith("fa")) continue;
			boolean isDRB107Present = false;
			String[] log1 = null;
			String[] log2 = null;
			if(hapFile.getName().startsWith("DRB1")){
				
				//first look for DRB1*07 reads
				String cmd = "grep -o \"" + DRB1_07_SPECIFIC + "\" " + 
					fastaFile.getAbsolutePath() + " | wc -w";
				String[] commandArray = {"bash","-c",cmd};
				SystemCommand command = new SystemCommand( commandArray,null,true );
				command.makeItSo();
				int count = Integer.valueOf(command.getStandardOut().trim());
				if(count > COUNT_CUTOFF){
					System.out.println("find DRB1*07 " + count);
					isDRB107Present = true;
					//for DRB1*07
					//then get the reads
					cmd = "grep -R -B1 \"" + DRB1_07_SPECIFIC + "\" " + 
						fastaFile.getAbsolutePath();
					String[] commandArray2 = {"bash","-c",cmd};
					command = new SystemCommand( commandArray2,null,true );
					command.makeItSo();
					log1 = command.getStandardOut().trim().split("\n");
					
					// Chaining grep -B1 keeps headers of reads whose sequence contains all three
					// specific sequences; these are the reads that get the extended span.
					cmd = "grep -R -B1 \"" + DRB1_07_SPECIFIC + "\" " + 
						fastaFile.getAbsolutePath() + " | grep -B1 \"" + 
						DRB1_07_SPECIFIC2 + "\"" + " | grep -B1 \"" + 
						DRB1_07_SPECIFIC3 + "\"";
					String[] commandArray3 = {"bash","-c",cmd};
					command = new SystemCommand( commandArray3,null,true );
					command.makeItSo();
					log2 = command.getStandardOut().trim().split("\n");
				}
			}			
			
			// Strips the last three characters: "DRB1.fa" becomes "DRB1-hap-amb.txt" in the same
			// directory.
			File hapAmbFile = new File(hapTypeRoot, 
					hapFile.getName().substring(0, hapFile.getName().length() - 3) + HAP_AMB_TXT);
			
			Map<String, String> hapNames = new HashMap<String, String>();
			
			if( hapAmbFile.exists() ){
				System.out.println("parse hap amb file " + hapAmbFile.getName());
				populateHapAmbNames(hapNames, hapAmbFile);
			}
			builder.append("\n---------" + hapFile.getName());
			resultSummary.append("\n");
			// The reference file is rewritten to a temp file with ambiguous names collapsed, and
			// cross_match then runs against that temp file.
			File tmpFile = organizeFastaByHap(hapNames, hapFile, builder);
			// Line index 1 is the first sequence of the rewritten file, since it holds
			// header/sequence pairs; its length is taken as the exon length for every type in this
			// file.
			int exonSize = FileManager.readTextFile(tmpFile).split("\n")[1].trim().length();
			builder.append(" exon size="+exonSize+"\n");
			//write header
			builder.append("Hap Type\t" + 
					"#Pairs Perfect Match\t" + 
					"Average Amplicon Size\t" +
					"#Positions w >=8x Coverage\t" +
					"#Pairs Completely Cover Exon\n");
			
			// Image name is sample, dash, file name before its first dot: sample "S1" and
			// "DRB1.fa" give "S1-DRB1.jpg".
			File outputImage = new File(outputImageDir, name + "-" + hapFile.getName().split("\\.")[0] + ".jpg");
			File matchResult = runCrossMatch(fastaFile, tmpFile);
			List<String> filteredResult = filterResult(matchResult);
			// Only the cross_match output is deleted here; the grouped lines are already in
			// memory.
			matchResult.delete();
			Map<String, Map<String, OneMatch>> result = ParseResult(filteredResult, 
					isDRB107Present, log1, log2, fastaFile );
			
			// Round 0 uses only pairs where both mates matched the type perfectly.
			boolean needMoreTyping = output(result, hapFile, 0, builder, exonSize, 
					outputImage, resultSummary, hapFile.getName(), name, fastaFile, tmpFile);
			if(needMoreTyping){
				builder.append("******* further typing based on single direction match \n");
				output(result, hapFile, 1, builder, exonSize, 
						outputImage, resultSummary, hapFile.getName(), name, fastaFile, tmpFile);
			}
				
		}
		FileManager.writeTextFile(outputFile, builder.toString(), true);
	}

	/**
	 * groups the perfect match lines by read and keeps the lines with the highest score of each read
	 * @param matchResult
	 * @return
	 * @throws Exception 
	 */
	private static List<String> filterResult(File matchResult) throws Exception {
		List<String> results = new ArrayList<String>();
		//<read name, <score, match lines>>
		Map<String, Map<Integer, List<String>>> groupedMap = new LinkedHashMap<String,
				Map<Integer, List<String>>>();
		BufferedReader indexReader = new BufferedReader( new FileReader(matchResult ) );
		try{
			String line = null;
			while ( (line = indexReader.readLine() ) != null ){
				// Token 0 is the score, tokens 1 to 3 are the substitution, deletion and insertion
				// percentages, and token 4 is the read name.
				if( line.indexOf(LABEL)>0 && line.trim().split("\\s+").length >= 12 ){
					String[] items = line.trim().split("\\s+");
					// Any non-zero percentage rejects the line, so only exact matches are grouped.
					if(!items[1].equals("0.00") || !items[2].equals("0.00") || !items[3].equals("0.00")) continue;
					String thisRead = ConvertFastaQdataMiSeq.
							generateName(items[4].trim());
					if(!groupedMap.containsKey(thisRead)){
						groupedMap.put(thisRead, new HashMap<Integer, List<String>>());
					}
					Integer score = Integer.valueOf(items[0].trim());
					// Ties at one score are kept together, so one read can keep several lines when
					// it matches multiple types equally well.
					if(!groupedMap.get(thisRead).containsKey(score)){
						groupedMap.get(thisRead).put(score, new ArrayList<String>());
					}
					groupedMap.get(thisRead).get(score).add( line.trim() );
				}
			}
		}finally{
			indexReader.close();
		}
		for(String read : groupedMap.keySet()){
			Map<Integer, List<String>> scoreMap = groupedMap.get(read);
			//get max
			Object[] num = scoreMap.keySet().toArray();
			Arrays.sort(num);
			results.addAll(scoreMap.get(num[num.length-1]));
		}
		return results;
	}

	/**
	 * remove duplicated reference. this is to avoid the reads match to multiple
	 * references since they are actually the same
	 * 
	 * replace name with gname as well
	 * @param hapAmbNames 
	 * @param fastaFile
	 * @param log
	 * @return file for all single fastas
	 * @throws Exception
	 */
	private static File organizeFastaByHap(Map<String, String> hapAmbNames, 
			File fastaFile, StringBuilder log) throws Exception {
		File tmpFn = File.createTempFile("seq", "fasta");
		
		StringBuilder builder = new StringBuilder();
		List<String> existAmbTypes = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for(int i=0; i < lines.length;i++){
			if(lines[i].trim().length() == 0) continue;
			if(!lines[i].trim().startsWith(">")){
				continue;
			}
			String name = lines[i].trim().substring(1);
			String sequence = lines[i+1].trim();
			// Names without a group are copied unchanged; for each group only the first member's
			// sequence is written, under the group name, so reads cannot split between identical
			// references.
			if(!hapAmbNames.containsKey(name)){
				builder.append(lines[i].trim() + "\n");
				builder.append(sequence + "\n");
			}else{
				String gname = hapAmbNames.get(name);
				if(!existAmbTypes.contains( gname)){
					builder.append(">" + gname + "\n");
					builder.append(sequence + "\n");
					existAmbTypes.add(gname);
				}
			}			
			
		}
		FileManager.writeTextFile(tmpFn, builder.toString(), true );
		return tmpFn;
	}

	/**
	 * Each non-blank line is a group name followed by its members; each member maps to that group,
	 * and a member on a later line overrides an earlier mapping.
	 */
	private static void populateHapAmbNames(Map<String, String> hapNames, File hapAmbFile) {
		String[] lines = FileManager.readTextFile( hapAmbFile ).split( "\n" );
		for(String line : lines){
			
			if(line.trim().length() == 0) continue;
			String[] items = line.trim().split( "\\s+" );
			String gname = items[0].trim();
			for(int i =1 ; i < items.length; i++){
				hapNames.put( items[i].trim(), gname );
			}
		}
	}

	/**
	 * @param roundNum  0:both foward and reverse exist; >=1 part of them exist
	 * @param locus name of the haplotype file
	 * @param sample sample name
	 * 
	 */
	private static boolean output(Map<String, Map<String, OneMatch>> result, File hapFile, 
			int roundNum, StringBuilder builder, int exonSize, File outputImage, StringBuilder resultSummary,
			String locus, String sample, File fastaFile, File rulesetFile){
		//<# positions with good coverage, <hap type>>
		Map<Integer,List<String>> orgnizedTypes = new HashMap<Integer, List<String>>();
		Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<String, List<OneMatch>>();
		Map<String, MatchStatistics> matchStatisticsList = new HashMap<String, MatchStatistics>();
		for(String type : result.keySet()){
			Map<String, OneMatch> matches = result.get(type);
			List<OneMatch> effectiveMatches = new ArrayList<OneMatch>();
			int count = 0;
			// Round 0 needs both directions of a pair; any positive round accepts a pair with
			// either direction.
			for(OneMatch match : matches.values()){
				if(roundNum == 0 ){
					if(match.isForwardExist() && match.isReverseExist()){
						effectiveMatches.add( match );
						count++;
					}
				}else if(roundNum > 0 ){
					if(match.isForwardExist() || match.isReverseExist()){
						effectiveMatches.add( match );
						count++;
					}
				}
			}
			// Types with no effective match get no statistics and appear neither in the summary
			// nor in the table.
			if(count > 0 ){
				effectiveMatchesByType.put(type, effectiveMatches);
				matchStatisticsList.put(type, fillMatchStatistics(effectiveMatches, exonSize, roundNum));
				//this is important: here the passing reads and matches are different
				matchStatisticsList.get(type).setNumPairsPerfect(count);
				int firmPosCount = matchStatisticsList.get(type).getNumPosGoodCoverage();
				if(!orgnizedTypes.containsKey(firmPosCount)){
					orgnizedTypes.put(firmPosCount, new ArrayList<String>());
				}
				orgnizedTypes.get(firmPosCount).add(type);
			}	
		}
		
		// Chooses the types written to the summary and drawn in the image; imageCount advances
		// only for these, so drawn panels stay contiguous.
		List<String> outputTypes = summaryResult(resultSummary, 
				matchStatisticsList, exonSize, locus, sample);
		
		BufferedImage bufferedImage = initializeBufferedImage(exonSize);
		Graphics2D graphics2D = initializeGraphics2D(bufferedImage);
		// Sorted ascending and walked from the end, so the types with the most well-covered
		// positions come first; num[num.length-1] is that maximum and scales the depth plots.
		Object[] num = orgnizedTypes.keySet().toArray();
		Arrays.sort(num);
		int imageCount = 0;
		int outputCount = 0;
		//reverse sort in order to show the highest first
		for(int i= num.length-1; i >=0 ; i--){
			int c = (int)num[i];
			// Stops the whole table, not just this bucket, once 20 rows are written or a single
			// bucket holds more than 20 types.
			if(outputCount >= RESULT_NUM_OUTPUT 
					|| orgnizedTypes.get(c).size() > RESULT_NUM_OUTPUT){
				break;
			}
			for(String t : orgnizedTypes.get(c)){
				if(matchStatisticsList.get(t).getNumPairsPerfect() < MIN_HIT){
					continue;
				}
				if(roundNum == 0){
					// Round 0 prints the pair count after the type; round 1 prints the
					// well-covered position count in that column.
					String info = t + "\t" + matchStatisticsList.get(t).getNumPairsPerfect();
					builder.append(info);
					builder.append(getStatistics(outputTypes, t, matchStatisticsList.get(t), 
							effectiveMatchesByType.get(t), 0, exonSize, bufferedImage, graphics2D, imageCount, ((int)num[num.length-1]) , fastaFile, rulesetFile));
					builder.append("\n");
					if(outputTypes.contains(t)) imageCount++;
					outputCount++;
				}else{
					String info = t + "\t" + c;
					builder.append(info);
					builder.append(getStatistics(outputTypes, t,  matchStatisticsList.get(t), 
							effectiveMatchesByType.get(t), 1, exonSize, bufferedImage, graphics2D, imageCount, ((int)num[num.length-1]), fastaFile, rulesetFile));
					builder.append("\n");	
					if(outputTypes.contains(t)) imageCount++;
					outputCount++;
				}
				
			}
		}
		// The image is written even when no panel was drawn, giving a blank white image.
		writeImageToFile( bufferedImage, outputImage );
		return false;
	}
	
	/**
	 * Builds two tiers: first by the number of pairs spanning the whole exon, then by the number
	 * of well-covered positions, and returns the chosen types in the order they were appended.
	 */
	private static List<String> summaryResult( StringBuilder resultSummary, Map<String, MatchStatistics> matchStatisticsList, 
			int exonSize, String locus, String sample ){
		List<String> result = new ArrayList<String>();
		Map<Integer, List<String>> orgnizedByPairCompleteCoverTypes = new HashMap<Integer, List<String>>();
		Map<Integer, List<String>> orgnizedByExonCoverageTypes = new HashMap<Integer, List<String>>();
		List<String> types = new ArrayList<String>();
		for(String type : matchStatisticsList.keySet()){
			MatchStatistics matchStatistics = matchStatisticsList.get(type);
			if(!orgnizedByPairCompleteCoverTypes.containsKey(
					matchStatistics.getNumPairsCompletelyCoverExon())){
				orgnizedByPairCompleteCoverTypes.put(
						matchStatistics.getNumPairsCompletelyCoverExon(), new ArrayList<String>());
			}
			orgnizedByPairCompleteCoverTypes.get(
					matchStatistics.getNumPairsCompletelyCoverExon()).add(type);
			
			if(!orgnizedByExonCoverageTypes.containsKey(
					matchStatistics.getNumPosGoodCoverage())){
				orgnizedByExonCoverageTypes.put(
						matchStatistics.getNumPosGoodCoverage(), new ArrayList<String>());
			}
			orgnizedByExonCoverageTypes.get(
					matchStatistics.getNumPosGoodCoverage()).add(type);
		}
		// Counts tier-one types, leaving out names starting with DRB3, DRB4 or DRB5; this count
		// then decides how far the second tier goes.
		int count = 0;
		Object[] num = orgnizedByPairCompleteCoverTypes.keySet().toArray();
		Arrays.sort(num);
		for(int i= num.length-1; i >=0 ; i--){
			int c = (int)num[i];
			// Buckets are walked from the largest count down, so the first bucket below 5 ends the
			// tier.
			if(c < MIN_PAIRS_COMPLETE_COVERAGE_COUNT) break;
			for(String t : orgnizedByPairCompleteCoverTypes.get(c)){				
				resultSummary.append(sample + "\t" + locus + "\t" + t + "\t" + matchStatisticsList.get(t).format());
				resultSummary.append("\n");
				result.add( t  );
				types.add(t);
				if(!t.startsWith("DRB3") && !t.startsWith("DRB4") && !t.startsWith("DRB5")){
					count++;					
				}
			}
		}
		num = orgnizedByExonCoverageTypes.keySet().toArray();
		Arrays.sort(num);
		for(int i= num.length-1; i >=0 ; i--){
			int c = (int)num[i];
			// With exonSize 270 the tier stops below 81 positions (0.3 × 270); once two counted
			// types exist, only a bucket at exactly 270 positions can add more.
			if((c != exonSize && count >= 2) || c < 0.3 * exonSize) break;
			Map<Integer, List<String>> orgnizedByAmpliconSizeTypes = new HashMap<Integer, List<String>>();
			for(String t : orgnizedByExonCoverageTypes.get(c)){
				// Types already listed in tier one are skipped, so no type is summarised twice.
				if(types.contains(t)) continue;
				if(!orgnizedByAmpliconSizeTypes.containsKey(
						matchStatisticsList.get(t).getNumPairsPerfect())){
					orgnizedByAmpliconSizeTypes.put(
							matchStatisticsList.get(t).getNumPairsPerfect(), 
							new ArrayList<String>());
				}
				orgnizedByAmpliconSizeTypes.get(
						matchStatisticsList.get(t).getNumPairsPerfect()).add(t);
			}
			// Within one coverage level, types with more perfect pairs are listed first.
			Object[] ampliconSizes = orgnizedByAmpliconSizeTypes.keySet().toArray();
			Arrays.sort(ampliconSizes);
			for(int z= ampliconSizes.length-1; z >=0 ; z--){
				int z1 = (int)ampliconSizes[z];
				for(String tt : orgnizedByAmpliconSizeTypes.get(z1)){		
					resultSummary.append(sample + "\t" + locus + "\t" + tt + "\t" + matchStatisticsList.get(tt).format());
					resultSummary.append("\n");
					types.add( tt );
					result.add( tt  );
					// Every tier-two type is counted, including DRB3, DRB4 and DRB5, so the limit
					// on later levels applies from then on.
					count++;					
				}
			}
		}
		return result;
	}
	
	/**
	 * Computes the average matched span, per-position depth over 1..exonSize, the well-covered
	 * position count and the number of pairs spanning the whole exon, and stores each pair's
	 * covered size on its OneMatch.
	 */
	private static MatchStatistics fillMatchStatistics(List<OneMatch> list, 
			int exonSize, int rountNum){
		MatchStatistics matchStatistics = new MatchStatistics();
		int totalSize = 0;
		int totalCount = 0;
		int pairsWithCompleteCoverage = 0;
		Map<Integer, Integer> posCount = initMap(exonSize);
		//count coverage size of each match
		for(OneMatch match : list ){
			int  fstart = match.getForwardTargetStart();
			int fend = match.getForwardTargetEnd();
			int rstart = match.getReverseTargetStart();
			int rend = match.getReverseTargetEnd();
			// Swaps the two segments so the one starting earlier on the reference comes first.
			if( fstart > match.getReverseTargetStart() ){
				fstart = match.getReverseTargetStart();
				fend = match.getReverseTargetEnd();
				rstart = match.getForwardTargetStart();
				rend = match.getForwardTargetEnd();
			}	
			int size = 0;
			if(rountNum == 0){
				// Overlapping mates count as one span: forward 1..150 and reverse 120..270 give
				// size 270, and with exonSize 270 also one complete pair.
				if( fend >= rstart ){
					size = rend - fstart + 1;
					addToPosCount(posCount, fstart, rend);
					if(fstart == 1 && rend == exonSize ) pairsWithCompleteCoverage ++;
				}else{
					// Separate mates add both segments: 1..100 and 150..270 give 100 + 121 = 221,
					// and the gap stays uncovered.
					size = (fend - fstart + 1) + (rend - rstart + 1);
					addToPosCount(posCount, fstart, fend);
					addToPosCount(posCount, rstart, rend);
				}	
				match.setCoverageSize( size );
				totalSize += size;
				totalCount++;
			}else{
				// In single-direction rounds each present segment is one unit of the average, so a
				// pair with both mates adds two to totalCount.
				int thisSize = 0;
				if( match.isForwardExist() ){
					size = fend - fstart + 1;				
					addToPosCount(posCount, fstart, fend);
					totalSize += size;
					thisSize+=size;
					totalCount++;
				}
				if( match.isReverseExist() ){
					size = rend - rstart + 1;
					addToPosCount(posCount, rstart, rend);
					totalSize += size;
					thisSize+=size;
					totalCount++;
				}
				match.setCoverageSize(thisSize);
			}
		}

		// Integer division truncates: spans 270 and 221 average to 245.
		matchStatistics.setAverageAmpliconSize(totalSize / totalCount); 
		//use over 8X for determing
		List<Integer> firmPos = new ArrayList<Integer>();
		for(int pos : posCount.keySet()){
			// Depth is the number of matched segments spanning a position, and COVERAGE_CUTOFF
			// sets the threshold.
			if(posCount.get(pos) >= COVERAGE_CUTOFF ) firmPos.add( pos );
		}
		matchStatistics.setPosCount( posCount );	
		matchStatistics.setNumPosGoodCoverage( firmPos.size() );
		matchStatistics.setNumPairsCompletelyCoverExon( pairsWithCompleteCoverage);
		matchStatistics.setExonSize( exonSize );
		return matchStatistics;
	}
	
	/**
	 * 
	 * @param list
	 * @param rountNum 
	 * @return
	 */
	private static String getStatistics(List<String> outputTypes, String hap, MatchStatistics matchStatistics,
			List<OneMatch> list, int rountNum, int exonSize, BufferedImage bufferedImage, Graphics2D graphics2D,
			int imageCount,
			int scale, File fastaFile, File rulesetFile){
		String output = "\t"+matchStatistics.getAverageAmpliconSize();
		String label = " average match size ="+matchStatistics.getAverageAmpliconSize();
		output+="\t"+matchStatistics.getNumPosGoodCoverage();
		label+=", positions with over " + COVERAGE_CUTOFF + "x coverage =" + 
							matchStatistics.getNumPosGoodCoverage()+ " ";
		output+="\t"+matchStatistics.getNumPairsCompletelyCoverExon();
		label+=", number of pairs complete covered exon =" + 
							matchStatistics.getNumPairsCompletelyCoverExon();
		// The reference sequence is fetched from the rewritten reference file so mismatches can be
		// placed against it.
		if(imageCount < IMAGE_TO_DRAW && outputTypes.contains(hap)){
			drawSequence(matchStatistics.getPosCount(), exonSize, 
					imageCount, bufferedImage, graphics2D, hap);
			drawDeepth(matchStatistics.getPosCount(), exonSize, imageCount, bufferedImage, graphics2D,
					scale, label);
			drawAmplicons(list, exonSize, 
					imageCount, bufferedImage, graphics2D, fastaFile, getSeqFromFile(hap, rulesetFile));
		}
		return output;
	}
	
	/**
	 * Runs grep directly without a shell; '*' is escaped because grep would treat it as a repeat
	 * operator. Returns the line after the header that equals hap exactly, or null if none
	 * matches.
	 */
	private static String getSeqFromFile(String hap, File rulesetFile) { 
		String[] commandArray = {"grep", "-R", "-A1", hap.replace("*","\\*"), rulesetFile.getAbsolutePath()};
		SystemCommand command = new SystemCommand( commandArray,null,true );
		command.makeItSo();
		String[] log = command.getStandardOut().trim().split("\n");
		for(int i = 0 ; i < log.length; i++){
			// grep -A1 also prints sequence lines and "--" separators, and skipping non-header
			// lines leaves only candidate headers.
			if(!log[i].startsWith(">")) continue;
			if(log[i].trim().substring(1, log[i].trim().length()).equals(hap)){
				return log[i+1].trim();
			}
		}
		return null;
	}

	private static void drawAmplicons(List<OneMatch> alllist, int exonSize, int count,
			BufferedImage bufferedImage, Graphics2D graphics2D, File fastaFile, String hapSeq) {
		int length = exonSize;
		Color[] colors= new Color[] {Color.DARK_GRAY, Color.LIGHT_GRAY};
		// At most AMPLICON_TO_DRAW rows are drawn, longest covered size first.
		List<OneMatch> list = orgnizeMatches(alllist, exonSize);
		// Panel bottom edge: with a 10000-pixel image, panel 0 ends at 1000 and panel 9 at 10000.
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT; 
		int index = 1;
		for(OneMatch match : list){
			// Rows alternate gray shades, starting light gray for index 1.
			graphics2D.setColor( colors[index % 2] );
			if(match.isForwardExist()){
				// Extends the alignment to the whole read: read bases 5..151 aligned to target
				// 20..166 draw from 20 - 5 + 1 = 16 to 166 + 151 - 151 = 166, scaled by width /
				// exonSize.
				int x1 = Math.round(new Float( new Double(bufferedImage.getWidth()).doubleValue() /
						new Double(length).doubleValue() * (match.getForwardTargetStart()-match.getForwardStart() + 1)).floatValue());
				int y1 = yBase - INDEX_POSITION + index * 4;
				int x2 = Math.round(new Float( new Double(bufferedImage.getWidth()).doubleValue() /
						new Double(length).doubleValue() * (match.getForwardTargetEnd()+READ_SIZE-match.getForwardEnd())).floatValue());
				graphics2D.drawLine(x1, y1, x2, y1);
			}
			if(match.isReverseExist()){
				// The reverse mate is extended the same way using READ_SIZE, with its target
				// coordinates read from the complement-line columns.
				int x1 = Math.round(new Float( new Double(bufferedImage.getWidth()).doubleValue() /
						new Double(length).doubleValue() * (match.getReverseTargetStart()-READ_SIZE+match.getReverseEnd())).floatValue());
				int y1 = yBase - INDEX_POSITION + index * 4;
				int x2 = Math.round(new Float( new Double(bufferedImage.getWidth()).doubleValue() /
						new Double(length).doubleValue() * (match.getReverseTargetEnd()+match.getReverseStart()-1)).floatValue());
				graphics2D.drawLine(x1, y1, x2, y1);
			}
			// here get pos mismatch
			drawMismatchPos(yBase, exonSize, bufferedImage, match, graphics2D, index, fastaFile, hapSeq);
			
			// Pre-increment: rows 1..100 are drawn and the loop ends before a 101st.
			if(++index > AMPLICON_TO_DRAW) break;
		}
		
	}
	
	
	private static void drawMismatchPos(int yBase, int exonSize, BufferedImage bufferedImage,
			OneMatch match, Graphics2D graphics2D, int index, File fastaFile, String hapSeq) {
		// Only pairs with both mates and non-empty read alignments get ticks; each read is fetched
		// again from the read file by its full name.
		int y1 = yBase - INDEX_POSITION + index * 4;
		if(!match.isForwardExist() || !match.isReverseExist()) return;
		int x1 = match.getForwardStart();
		int x2 = match.getForwardEnd();
		int x3 = match.getReverseStart();
		int x4 = match.getReverseEnd();
		if(x1 == x2 || x3 == x4) return;
		String forwardSeq = getSeqFromFile(match.getForwardFullName(), fastaFile );
		String reverseSeq = getSeqFromFile( match.getReverseFullName(), fastaFile );
		int t1 = match.getForwardTargetStart();
		int t2 = match.getForwardTargetEnd();
		int t3 = match.getReverseTargetStart();
		int t4 = match.getReverseTargetEnd();
		//important to using LinkedHashMap
		Map<Integer, String> misMatches = new LinkedHashMap<Integer, String>();
		
		// Forward results are stored first; if the reverse mate reports the same position, its
		// base replaces the forward one.
		findMismatches(misMatches, forwardSeq, hapSeq, x1, x2, t1, t2, false);
		findMismatches(misMatches, reverseSeq, hapSeq, x3, x4, t3, t4, true);

		for(Integer pos : misMatches.keySet()){
			// Positions strictly inside either aligned target range are skipped; their endpoints
			// can still be drawn.
			if(isInMatchRegion(pos, match)) continue;
			int x = Math.round(new Float( new Double(bufferedImage.getWidth()).doubleValue() /
			new Double(exonSize).doubleValue() * pos).floatValue());
			int y = yBase - INDEX_POSITION + index * 4;
			graphics2D.setColor( getBaseColor(misMatches.get(pos)));
			// Each mismatch is a 3-pixel vertical tick colored by the read base.
			graphics2D.drawLine(x, y - 1, x, y + 1);
		}		
		
	}

	private static boolean isInMatchRegion(Integer pos, OneMatch match) {
		int t1 = match.getForwardTargetStart();
		int t2 = match.getForwardTargetEnd();
		int t3 = match.getReverseTargetStart();
		int t4 = match.getReverseTargetEnd();
		// Bounds are exclusive, so alignment endpoints count as outside.
		if(pos > t1 && pos < t2 ) return true;
		if(pos > t3 && pos < t4 ) return true;
		return false;
	}

	private static Color getBaseColor(String string) {
		// A, T, C and G get distinct colors; anything else, such as N, is drawn light gray.
		if(string.equals("A")) return Color.GREEN;
		if(string.equals("T")) return Color.RED;
		if(string.equals("C")) return Color.BLUE;
		if(string.equals("G")) return Color.ORANGE;
		return Color.LIGHT_GRAY;
	}


	/**
	 * Assumed read length: unaligned tails are scanned up to this index, so each read must hold at
	 * least this many bases.
	 */
	static int READ_SIZE = 151;

	/**
	 * Compares only read bases outside the aligned stretch x1..x2 with the reference and stores
	 * 1-based reference positions with the read's base; reference N never counts as a mismatch.
	 */
	private static void findMismatches(Map<Integer, String> misMatches, String seq, 
			String hapSeq, int x1, int x2, int t1, int t2, boolean isReverseComp) {
		// find mismatch at non-match region
		if(!isReverseComp){
			//first part of the read
			for(int i = 0; i< x1-1; i++){
				char s = seq.charAt(i);
				// Read base i+1 lies at 1-based position t1 - x1 + i + 1: with x1 = 5 and t1 = 20,
				// base 1 maps to 16.
				int targetIndex = t1 - x1 + i;
				if(targetIndex < 0) continue;
				char h = hapSeq.charAt(targetIndex);
				if(s==h || h == 'N') continue;
				misMatches.put(targetIndex + 1, String.valueOf(s) );				
			}
			//then last
			for(int i = x2; i< READ_SIZE; i++){
				char s = seq.charAt(i);
				// The tail continues after the aligned end: 0-based read index x2 maps to 1-based
				// position t2 + 1.
				int targetIndex = t2 + (i-x2);
				if(targetIndex > hapSeq.length() - 1) continue;
				char h = hapSeq.charAt(targetIndex);
				if(s==h || h == 'N') continue;
				misMatches.put(targetIndex + 1, String.valueOf(s) );				
			}
		}else{
			//reverse-complement the read bases before comparing
			for(int i =0; i< x1-1; i++){
				// Read bases are complemented one at a time, since the read runs against the
				// reference here.
				char s = StringUtils.revCompSeq( String.valueOf(seq.charAt( i ) ) ).charAt(0);
				// Head base i+1 maps to 1-based position t2 + x1 - i - 1, moving rightwards from
				// t2 as i falls; x1 = 3 puts base 1 at t2 + 2.
				int targetIndex = t2 + (x1 - i) - 2;
				if(targetIndex > hapSeq.length() - 1) continue;
				char h = hapSeq.charAt(targetIndex);
				if(s==h || h == 'N') continue;
				misMatches.put(targetIndex + 1, String.valueOf(s ) );				
			}
			//then last
			for(int i = x2; i< READ_SIZE; i++){
				char s = StringUtils.revCompSeq( String.valueOf(seq.charAt( i ) ) ).charAt(0);
				// Tail index i maps to 1-based position t1 - (i - x2) - 1, moving left from t1 -
				// 1.
				int targetIndex = t1 - (i - x2) - 2;
				if(targetIndex < 0) continue;
				char h = hapSeq.charAt(targetIndex);
				if(s==h || h == 'N') continue;
				misMatches.put(targetIndex + 1, String.valueOf(s) );				
			}
		}
	
		
	}

	/**
	 * Buckets at most AMPLICON_TO_DRAW + 1 matches in list order by coverage size, then returns
	 * them largest size first; ties keep their original order.
	 */
	private static List<OneMatch> orgnizeMatches(List<OneMatch> list, int exonSize) {
		Map<Integer,List<OneMatch>> sortedMatches = new HashMap<Integer, List<OneMatch>>();
		List<OneMatch> sortedList = new ArrayList<OneMatch>();
		int count = 0;
		for(OneMatch match : list){
			int size = match.getCoverageSize();
			if(!sortedMatches.containsKey(size)){
				sortedMatches.put(size, new ArrayList<OneMatch>());
			}
			sortedMatches.get(size).add(match);
			count++;
			if(count > AMPLICON_TO_DRAW) break;			
		}
		Object[] num = sortedMatches.keySet().toArray();
		Arrays.sort(num);
		for(int i= num.length-1; i >=0 ; i--){
			int c = (int)num[i];
			sortedList.addAll(sortedMatches.get(c));
		}
		return sortedList;
	}

	private static void drawDeepth(Map<Integer, Integer> posCount, int exonSize,
			int count, BufferedImage bufferedImage, Graphics2D graphics2D, int scale, String output) {
		int length = exonSize;
		// Only printed as text; bar heights are scaled by scale instead.
		int countMax = getCountMax(posCount);
		graphics2D.setColor( Color.LIGHT_GRAY );
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT; 
		for(int pos : posCount.keySet()){
			int x1 = Math.round(new Float( new Double(bufferedImage.getWidth()).doubleValue() /
				new Double(length).doubleValue() * pos).floatValue());
			// Depth bars rise from 10 pixels above the top of the sequence bar.
			int y1 = yBase - IMAGE_SEQUENCE_POSITION - IMAGE_SEQUENCE_BAR_HEIGHT;
			// Height is depth × 400 / (scale × 1.5): with scale 270, depth 81 gives about 80
			// pixels.
			int y2 = Math.round(new Float( new Double(DEEPTH_HEIGHT).doubleValue() /
					new Double(scale * 1.5).doubleValue() * posCount.get(pos)).floatValue());
			graphics2D.drawLine(x1, y1 - y2, x1, y1);
		}			
		graphics2D.setColor( Color.BLACK );
		graphics2D.drawString(" coverage max="+countMax, 1, yBase - LABEL_POSITION);
		graphics2D.drawString(output, 1, yBase - LABEL_POSITION + 10);
		
	}

	private static int getCountMax(Map<Integer, Integer> posCount) {
		int max = 0;
		for(int count : posCount.values()){
			if(count > max) max = count;
		}
		return max;
	}

	private static void addToPosCount(Map<Integer, Integer> posCount, int start,
			int end) {
		// Positions outside 1..exonSize have no map entry and are ignored, so segments running
		// past the exon are clipped.
		for(int i=start; i< end+1; i++){
			if(posCount.get(i) != null){
				int count = posCount.get(i);
				count++;
				posCount.put(i, count);
			}
		}
	}

	/**
	 * map every exon position (1-based) to a zero count
	 * @param exonSize
	 * @return
	 */
	private static Map<Integer, Integer> initMap(int exonSize) {
		// LinkedHashMap keeps positions in ascending order when the depth map is walked.
		Map<Integer, Integer> posCount = new LinkedHashMap<Integer, Integer>();
		for(int i=1; i< exonSize+1; i++){
			posCount.put(i, 0);
		}
		return posCount;
	}

	private static Object getName(String t, Map<String, String> types) {
		for(String name : types.keySet()){
			if(types.get(name).equals(t)) return name; 
		}
		return null;
	}

	private static Map<String, String> getAllTypes(File hapFile) {
		Map<String, String> types = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile( hapFile ).split( "\n" );
		for(String line : lines){
			if(!line.startsWith(">")) continue;
			String[] items = line.substring(1).trim().split("\\s+");
			if(items.length==1) types.put( items[0], items[0] );
			else types.put(items[0], items[1]);
		}
		
		return types;
	}
	
	

	/**
	 * Like ParseResult but keeps only lines scoring above 50 and records presence and score
	 * without coordinates.
	 */
	private static Map<String, Map<String, OneMatch>> ParseKirResult ( String matchResult ){
		String[] lines = matchResult.split( "\n" );
		//<hap type, <read/read pairs, info>>
		Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();
		for(String line : lines){
			if(line.indexOf(LABEL)>0 && line.trim().split("\\s+").length >= 12){
				String[] items = line.trim().split("\\s+");
				if(Integer.valueOf(items[0]) <= 50) continue;
				String thisRead = ConvertFastaQdataMiSeq.
						generateName(items[4].trim());
				String name = thisRead.substring(0, thisRead.length() - 2);
				boolean isRevComp = items[8].trim().equals("C");
				String type = isRevComp ? items[9].trim(): items[8].trim();				
							
				if(!result.containsKey(type)){
					result.put(type, new HashMap<String, OneMatch>());
				}
				Map<String, OneMatch> matches = result.get(type);
				if(!matches.containsKey(name)){
					OneMatch aMatch = new OneMatch();
					aMatch.setName(name);
					matches.put(name, aMatch);
				}
				OneMatch aMatch = matches.get(name);

				if(isRevComp){
					aMatch.setReverseExist(true);
					aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
				}else{
					aMatch.setForwardExist(true);
					aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
				}
			}			
		}
		return result;		
	}
	
	// the criteria is 000000
	private static Map<String, Map<String, OneMatch>> ParseResult( List<String> filteredResult,
			boolean isDRB107Present, String[] log1, String[] log2, File fastaFile ){
		//<hap type, <read/read pairs, info>>
		Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();
		List<String> names07 = null;
		List<String> name07MoreCoverage = null;
		// Both name lists are trimmed the same way as pair names below, so contains() compares
		// like with like.
		if(isDRB107Present){
			names07 = addDRB107SpecificReads(log1);
			System.out.println("total "+names07.size());
			name07MoreCoverage = addDRB107SpecificReads(log2); 
		}
		for(String line : filteredResult){
			if(line.indexOf(LABEL)>0 && line.trim().split("\\s+").length >= 12){
				String[] items = line.trim().split("\\s+");
				if(!items[1].equals("0.00") || !items[2].equals("0.00") 
						|| !items[3].equals("0.00")) continue;
				String thisRead = ConvertFastaQdataMiSeq.
						generateName(items[4].trim());
				// Dropping the last two characters of the generated name makes both mates share
				// one key.
				String name = thisRead.substring(0, thisRead.length() - 2);
				
				String fullname = items[4].trim();
				// In complement lines token 8 is "C" and the reference name moves to token 9, so
				// every later column shifts by one.
				boolean isRevComp = items[8].trim().equals("C");
				String type = isRevComp ? items[9].trim(): items[8].trim();				
							
				if(!result.containsKey(type)){
					result.put(type, new HashMap<String, OneMatch>());
				}
				Map<String, OneMatch> matches = result.get(type);
				if(!matches.containsKey(name)){
					OneMatch aMatch = new OneMatch();
					aMatch.setName(name);
					matches.put(name, aMatch);
				}
				OneMatch aMatch = matches.get(name);

				if(isRevComp){
					aMatch.setReverseExist(true);
					aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
					// Complement lines give the reference range from token 12 to token 11, so
					// start and end are read in that order.
					aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
					aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
					aMatch.setReverseFullName(fullname);
					aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
					aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
					//for DRB1*07: the mate read carrying the specific sequence gets a fixed forward match
					if(isDRB107Present){
						// Applies only while no forward line has been seen for this pair; a later
						// forward line for the same type overwrites the synthetic fields.
						if(names07.contains(name) && type.indexOf("DRB1*07") > -1 && !aMatch.isForwardExist()){
							aMatch.setForwardExist(true);
							// The score is set to the span length, and the end below is chosen by
							// comparing the score with DRB1_07_STABLE_SIZE_EXTENSION.
							aMatch.setForwardScore(name07MoreCoverage.contains(name) && (!inExcludingList(type))? 
									DRB1_07_STABLE_SIZE_EXTENSION : DRB1_07_STABLE_SIZE);
							aMatch.setForwardTargetStart(1);
							aMatch.setForwardTargetEnd(name07MoreCoverage.contains(name) && (!inExcludingList(type)) ? 
									DRB1_07_STABLE_SIZE_EXTENSION : DRB1_07_STABLE_SIZE);
							// The mate's name is built by swapping a final '1' for '2' and any
							// other final character for '1'.
							aMatch.setForwardFullName(fullname.substring(0, fullname.length() - 1) + 
									(fullname.charAt(fullname.length() - 1)=='1' ? 2 : 1));
							String forwardSeq = getSeqFromFile(aMatch.getForwardFullName(), fastaFile);
							// 1-based start five bases before the specific sequence: found at
							// index 10, it gives 6.
							aMatch.setForwardStart(forwardSeq.indexOf(DRB1_07_SPECIFIC)-5+1);
							// The end follows the span length chosen above.
							if(aMatch.getForwardScore() == DRB1_07_STABLE_SIZE_EXTENSION){
								aMatch.setForwardEnd(aMatch.getForwardStart() + DRB1_07_STABLE_SIZE_EXTENSION - 1);
							}else{
								aMatch.setForwardEnd(aMatch.getForwardStart() + DRB1_07_STABLE_SIZE - 1);
							}
							
						}
					}
				}else{
					aMatch.setForwardExist(true);
					aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
					aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
					aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
					aMatch.setForwardFullName(fullname);
					aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
					aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
				}
			}			
		}
		return result;		
	}

	private static boolean inExcludingList(String type) {
		// Exact, case-sensitive comparison; allele names that only begin with a listed entry are
		// not excluded.
		for(int i=0; i< DRB1_07_SPECIFIC23_EXCLUDING.length;i++){
			if(type.equals(DRB1_07_SPECIFIC23_EXCLUDING[i])) return true;
		}
		return false;
	}

	/**
	 * Keeps only header lines from grep output, trimmed like the pair names in ParseResult;
	 * duplicates are kept.
	 */
	private static List<String> addDRB107SpecificReads(String[] log) {
		List<String> names = new ArrayList<String>();
		for(String line : log ){
			if(!line.trim().startsWith(">")) continue;
			String thisRead = ConvertFastaQdataMiSeq.
					generateName(line.trim().substring(1));
			String name = thisRead.substring(0, thisRead.length() - 2);
			names.add(name);
		}
		return names;
	}

	/**
	 * runs cross_match of the reads against the haplotype references
	 * @param fastaFile
	 * @param hapFile
	 * @return file with the cross_match output
	 * @throws Exception
	 */
	private static File runCrossMatch(File fastaFile, File hapFile) throws Exception{
		File tmpFile = File.createTempFile("out", "txt");
		// Reads are the query and references the subject, which places the read name at token 4
		// and the reference name at token 8 or 9 in each output line.
		String cmd = "/genome/bin/cross_match -masklevel 101 -minmatch 60 -minscore " + MIN_SCORE + 
		" -penalty " + PENALTY + " " +
		fastaFile.getAbsolutePath() + " " + hapFile.getAbsolutePath() + " > " + tmpFile.getAbsolutePath();
		String[] commandArray = {"bash","-c",cmd};
		SystemCommand command = new SystemCommand( commandArray,null,false );
		System.out.println("running cross_match...");
		command.makeItSo();
		System.out.println("done cross_match...");
		return tmpFile;
	}
	
	private static BufferedImage initializeBufferedImage(int exonSize){
		// 1000 pixels wide and one 1000-pixel panel per drawable type, stacked vertically.
		BufferedImage bufferedImage = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT * IMAGE_TO_DRAW, 
				BufferedImage.TYPE_USHORT_555_RGB);
		return bufferedImage;
	}
	
	/**
	 * distance between two index marks of the sequence bar
	 * @param length
	 * @return
	 */
	private static double getUnit(int length){
		double num = length;
		int i = 0;
		// Lengths up to 5 tick at every position.
		if(length <= 5.0) return 1.0;
		while(num > 10.0){
			i++;
			num = length / Math.pow(10.0, i);
		}
		// A leading value above 5 keeps the full power of ten: length 800 ticks every 100.
		if(num > 5.0) return Math.pow(10.0, i);
		int j = 1;
		while(num * j * 2.0 < 5.0){
			j++;
		}
		return Math.pow(10.0, i) / (j * 2);
	}
	
	private static Graphics2D initializeGraphics2D(BufferedImage bufferedImage){
		Graphics2D graphics2D = bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		// Clearing to the white background is needed because a new image starts black.
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return graphics2D;
	}
	
	private static void drawSequence(Map<Integer, Integer> posCount, int exonSize, int count,
			BufferedImage bufferedImage, Graphics2D graphics2D, String hap){
		int length = exonSize;
		graphics2D.setColor( Color.LIGHT_GRAY );
		int yBase = bufferedImage.getHeight() - (IMAGE_TO_DRAW - count - 1) * IMAGE_HEIGHT;
		graphics2D.draw3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(0, yBase - IMAGE_SEQUENCE_POSITION, IMAGE_WIDTH, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.setColor( Color.BLACK );
		graphics2D.drawLine(1, yBase - IMAGE_SEQUENCE_POSITION, 1, 
				yBase - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1 " + hap, 1, yBase - INDEX_POSITION);
		graphics2D.drawLine(bufferedImage.getWidth() - 1, yBase - IMAGE_SEQUENCE_POSITION, 
				bufferedImage.getWidth() - 1, yBase - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString(String.valueOf(length), 
				bufferedImage.getWidth() - String.valueOf(length).length() * LETTER_WIDTH, yBase - INDEX_POSITION);
		double unit = getUnit(exonSize);
		// Number of ticks that fit: 270 / 50 gives 5 ticks, at 50 through 250.
		int num = (int)(exonSize / unit);
		for(int i = 1; i <= num; i++){
			int x = Math.round((float)((double)bufferedImage.getWidth() / (double)length * unit * i));
			String index = String.valueOf((int)(unit * i));
			graphics2D.drawLine(x, yBase - IMAGE_SEQUENCE_POSITION, x, 
					yBase - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
			//the last index is only labelled if it is not too close to the end
			if(i < num || (i == num && length - unit * num >= unit / 2.0)){
				graphics2D.drawString(index, x, yBase - INDEX_POSITION);
			}
		}
	}
	
	private static void writeImageToFile(BufferedImage bufferedImage, File imageFile){
		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;
		try{
			fileImageOutputStream = new FileImageOutputStream(imageFile);
			// Takes the first registered JPEG writer; write errors are printed and not rethrown,
			// so startType continues with the next reference file.
			imageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			// The stream and the writer are released separately so a failing close cannot skip
			// dispose.
			if(fileImageOutputStream != null){
				try{
					fileImageOutputStream.close();
				}catch(IOException e1){
					e1.printStackTrace();
				}
			}
			if(imageWriter != null){
				imageWriter.dispose();
			}
		}
	}
	
}
