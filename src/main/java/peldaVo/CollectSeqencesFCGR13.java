/*
 * Aligns every FASTA file in a directory against a backbone with the external cross_match program
 * and picks, per sample, the best-scoring backbone target for each read. Reads that pass a score
 * threshold are grouped under the four FCGR loci. The program then loads each read's sequence from
 * its FASTA file and its predicted accuracy from a summary CSV, and trims the sequence to the gene
 * region. It keeps up to two of the longest trimmed sequences per locus and sample. main drives
 * these steps in a fixed order and writes the raw match lines, one FASTA per locus and a
 * tab-separated info table.
 */
package peldaVo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fileOperation.OneMatch;
import misc.FileManager;
import misc.OsHelper;
import misc.StringUtils;

public class CollectSeqencesFCGR13 {
	
	/**
	 * Marker that identifies read names in cross_match output lines; it is also stripped from read
	 * names to form the sample column.
	 */
	static String LABEL = "Barcode";
	/**
	 * Locus names that are accepted as result keys; matches whose best target is not one of these
	 * are dropped in addToResult.
	 */
	public static final String[] ABC = {"FCGR1A","FCGR1B","FCGR3A","FCGR3B"};
	/**
	 * The larger of a match's forward and reverse scores must be strictly greater than this value,
	 * so a score of exactly 6000 is rejected.
	 */
	public static int MATCH_MIN_SCORE = 6000;

	/*
	 * collect consensus sequences for each locus
	 */

	public static void main(String[] args) throws Exception {
		// Arguments in order: directory of FASTA files, backbone reference, comma-separated
		// summary file, output directory.
		File fastaDir = new File(args[0]);
		File backBone = new File(args[1]);
		File summaryFile = new File(args[2]);
		File outputDir = new File(args[3]);
		
		File[] fastaFiles = fastaDir.listFiles();
		
		StringBuilder allMatchResult = new StringBuilder();
		Map<String, List<OneMatch> > allConsensusByLocus = new LinkedHashMap<String, List<OneMatch> >();
		
		//match to backbone one by one
		for(File fastaFile : fastaFiles){
			// Only names ending in "fasta" are aligned; other files in the directory are ignored.
			if(!fastaFile.getName().endsWith("fasta")){
				continue;
			}
			System.out.println(fastaFile.getName());
			// The steps for each file must run in this order: the matches carry no sequence until
			// filleInSequence runs, trimming needs that sequence, and limitMatches ranks by
			// trimmed length.
			Map<String, List<OneMatch> > SampleResultByLocus = collectConsensus(fastaFile,backBone,allMatchResult);
			filleInSequence(SampleResultByLocus, fastaFile);
			loadAccuracy(SampleResultByLocus, summaryFile);
			loadExtractedSequence(SampleResultByLocus);
			for(String type : SampleResultByLocus.keySet()){
				System.out.println("\t" + type);
				// The first sample's locus order (ABC order) fixes the order of output files and
				// rows, because the map is a LinkedHashMap.
				if(!allConsensusByLocus.containsKey(type)){
					allConsensusByLocus.put(type, new ArrayList<OneMatch>());
				}
				allConsensusByLocus.get(type).addAll(limitMatches(SampleResultByLocus.get(type), type));
			}
		}
		writeDetailMatchRecord(outputDir, allMatchResult);
		writeRulesetFile(outputDir,allConsensusByLocus);
		writeRulesetInfoFile(outputDir,allConsensusByLocus);
		return;
	}

	private static void loadExtractedSequence(
			Map<String, List<OneMatch>> allConsensusByLocus) {
		for(String type : allConsensusByLocus.keySet()){
			for(OneMatch match : allConsensusByLocus.get(type)){
				extractSequence(match,type);
			}
		}
		
	}

	/**
	 * Keeps at most two matches whose trimmed length is at least the standard size, longest first.
	 * If none reaches it, only the single longest is kept. Example: lengths 6500, 7100, 7200, 7500
	 * sort to ascending order, and the scan from the end takes 7500 and 7200, then stops at count
	 * 2. With 6500 and 6800 both under 7000, only 6800 is taken.
	 */
	private static List<OneMatch> limitMatches(List<OneMatch> list,String type) {
		int standardedSize = getStandardedSize(type);
		List<OneMatch> selectedMatches = new ArrayList<OneMatch>();
		if(list.size()==0){
			return selectedMatches;
		}
		List<Integer> sizeList = new ArrayList<Integer>();
		for(OneMatch match : list){
			System.out.println(match.getName() + " " + match.isForwardExist() + " " + match.isReverseExist());
			sizeList.add(match.getTrimedSequence().length());
		}
		int count = 0;
		Object[] num = sizeList.toArray();   
		Arrays.sort(num);  
		for(int x = num.length - 1; x>=0;x--){
			int y = (Integer) num[x];
			if(y<standardedSize){
				break;
			}
			// Passing the already selected matches lets two reads of equal length both be picked
			// instead of the same one twice.
			selectedMatches.add(findBySize(list,y,selectedMatches));
			count++;
			if(count>=2){
				break;
			}
		}
		if(count ==0){
			selectedMatches.add(findBySize(list, (Integer)num[num.length - 1], selectedMatches));
		}
		if(selectedMatches.size()==0){
			System.out.println(type + " no seq");
		}
		return selectedMatches;
	}
	
	/**
	 * Returns the first match in list order whose trimmed length equals y and which has not
	 * already been selected.
	 */
	private static OneMatch findBySize(List<OneMatch> list, int y,
			List<OneMatch> selectedMatches) {
		for(OneMatch match : list){
			if(match.getTrimedSequence().length() == y){
				if(selectedMatches.contains(match)){
					continue;
				}
				return match;
			}
		}
		return null;
	}

	private static int getStandardedSize(String type) {
		return 7000;
	}

	private static void writeRulesetInfoFile(File outputDir,
			Map<String, List<OneMatch>> allConsensusByLocus) {
		//sequenceInfo.txt
		StringBuilder info = new StringBuilder();
		info.append("Gene").append("\t").append("Sample").append("\t").append("SequenceName").append("\t").
		append("SubReadsNum").append("\t").append("MatchSize").append("\t");
		info.append("AfterTrimSize").append("\t").append("PredictedAccuracy").append("\n");
		File infoFile = new File(outputDir,"sequenceInfo.txt");
		for(String type : allConsensusByLocus.keySet()){
			for(OneMatch match : allConsensusByLocus.get(type)){
				info.append(type).append("\t");
				// The sample column is the read name up to the first "--", with the first
				// occurrence of LABEL removed. The reads column is whatever follows "NumReads" in
				// the name.
				info.append(match.getName().split("--")[0].replaceFirst(LABEL, "")).append("\t");
				info.append(match.getName()).append("\t");
				info.append(match.getName().split("NumReads")[1]).append("\t");
				int matchSize = 0;
				if(match.isForwardExist()){
					// Query coordinates are 1-based and inclusive, so an alignment from 1196 to
					// 1513 counts as 318 bases.
					matchSize = match.getForwardEnd() - match.getForwardStart() + 1;
				}else{
					matchSize = match.getReverseEnd() - match.getReverseStart() + 1;
				}
				info.append(matchSize).append("\t");
				info.append(match.getTrimedSequence().length()).append("\t");
				info.append(match.getAccuracy()).append("\n");
			}
		}
		FileManager.writeTextFile(infoFile, info.toString(), true);
	}


	private static void writeRulesetFile(File outputDir,
			Map<String, List<OneMatch>> allConsensusByLocus) {
		// ruleset files
		for(String type : allConsensusByLocus.keySet()){
			StringBuilder sequences = new StringBuilder();
			// Writes one FASTA file per locus, named after the locus, holding the trimmed sequence
			// of every kept match.
			File rulesetFile = new File(outputDir,type + ".fasta");
			for(OneMatch match : allConsensusByLocus.get(type)){
				sequences.append(">").append(match.getName()).append("\n");
				sequences.append(match.getTrimedSequence()).append("\n");
			}
			FileManager.writeTextFile(rulesetFile, sequences.toString(), true);
		}
		
		
	}


	/**
	 * Cuts the read down to the backbone span between the gene's start and end coordinates and
	 * stores the result in the match. The target coordinates show how far the alignment runs
	 * outside that span, and the excess is removed from the read coordinates. Example, forward
	 * FCGR1A: the target starts at 500 and the gene starts at 618, giving an offset of 118. A
	 * query start of 10 becomes 128, and substring(127, end) converts this 1-based position.
	 */
	private static String extractSequence(OneMatch match,String type) {
		Map<String,Integer> geneStartMap = new HashMap<String, Integer>();
		Map<String,Integer> geneEndMap = new HashMap<String, Integer>();
		geneStartMap.put("FCGR1A",618);
		geneStartMap.put("FCGR1B",595);
		geneStartMap.put("FCGR3A",558);
		geneStartMap.put("FCGR3B",419);
		
		geneEndMap.put("FCGR1A",8312);
		geneEndMap.put("FCGR1B",8254);
		geneEndMap.put("FCGR3A",8210);
		geneEndMap.put("FCGR3B",8182);
		String trimedAndCorrectedSequence = null;
		
		//trim sequence
		System.out.println("extractSequence for " + match.getName());
		if(match.isForwardExist()){
			System.out.println("111111111 ");
			int startOffset = 0;
			if(match.getForwardTargetStart()<geneStartMap.get(type)){
				startOffset = geneStartMap.get(type) - match.getForwardTargetStart();
			}
			int beginIndex = match.getForwardStart() + startOffset;
			int endOffset = 0;
			if(match.getForwardTargetEnd()>geneEndMap.get(type)){
				endOffset = match.getForwardTargetEnd() - geneEndMap.get(type);
			}
			int endIndex = match.getForwardEnd() - endOffset;
			trimedAndCorrectedSequence = match.getSequence().substring(beginIndex-1, endIndex);
		}else{
			System.out.println("22222222 ");
			//revcomp
			int endOffset = 0;
			// On the complement strand, backbone positions run opposite to read positions.
			// Overhang before the gene start is therefore cut from the read's end, and overhang
			// past the gene end is cut from its start. The piece is then reverse-complemented so
			// it reads in backbone orientation.
			if(match.getReverseTargetStart()<geneStartMap.get(type)){
				endOffset = geneStartMap.get(type) - match.getReverseTargetStart();
			}
			int endIndex = match.getReverseEnd() - endOffset;
			int startOffset = 0;
			if(match.getReverseTargetEnd()>geneEndMap.get(type)){
				startOffset = match.getReverseTargetEnd() - geneEndMap.get(type);
			}
			int beginIndex = match.getReverseStart() + startOffset;
			trimedAndCorrectedSequence = StringUtils.revCompSeq(match.getSequence().substring(beginIndex-1, endIndex));
		}
		System.out.println("set for " + match.getName());
		match.setTrimedSequence(trimedAndCorrectedSequence);
		return trimedAndCorrectedSequence;
	}

	private static void writeDetailMatchRecord(File outputDir,
			StringBuilder allMatchResult) {
		// write all detail match info
		FileManager.writeTextFile(new File(outputDir,"matchDetail.txt"), allMatchResult.toString(), true);
		
	}

	private static void loadAccuracy(
			Map<String, List<OneMatch>> sampleResultByLocus, File summaryFile) {
		Map<String,String> infoMap = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(summaryFile).split("\n");
		for(int i = 1; i< lines.length; i++){
			String[] items = lines[i].split(",");
			infoMap.put(items[1].trim(), items[6].trim());//sequence_name, predictedAccuracy
		}
		
		for(List<OneMatch> matches : sampleResultByLocus.values()){
			for(OneMatch match : matches){
				match.setAccuracy(infoMap.get(match.getName()));
			}
		}
	}

	/**
	 * Assumes every record spans exactly two lines: a header at each even index, with the leading
	 * character dropped to give the name, followed by one sequence line. Matches whose name is not
	 * found get a null sequence.
	 */
	private static void filleInSequence(
			Map<String, List<OneMatch>> sampleResultByLocus, File fastaFile) {
		Map<String,String> seqMap = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for(int i = 0; i < lines.length; i++){
			String line = lines[i].trim();
			if(i%2==0){
				String name = line.substring(1);
				seqMap.put(name, lines[i+1].trim());
			}
		}
		
		for(List<OneMatch> matches : sampleResultByLocus.values()){
			for(OneMatch match : matches){
				match.setSequence(seqMap.get(match.getName()));
			}
		}
	}

	private static Map<String, List<OneMatch>> collectConsensus(
			File fastaFile, File backBone, StringBuilder allMatchResult) throws Exception {
		String matchResult = alignByCrossmatch(fastaFile,backBone);
		Map<String, List<OneMatch>> sampleResult = parseMatchResult(matchResult,allMatchResult);
		Map<String, List<OneMatch>> SampleResultByLocus = AnalyzeTypingResult(sampleResult);
		
		return SampleResultByLocus;
	}

	/**
	 * Each read keeps only its single best target, and is kept only if that target passes the
	 * score check.
	 */
	private static Map<String, List<OneMatch>> AnalyzeTypingResult(
			Map<String, List<OneMatch>> sampleResult) {
		Map<String, List<OneMatch>> SampleResultByLocus = initLocusResultMap();
		for(String seqName : sampleResult.keySet()){
			List<OneMatch> matches = sampleResult.get(seqName);
			OneMatch bestTargetMatch = getBestTarget(matches);
			if(passQcheck(bestTargetMatch)){
				addToResult(bestTargetMatch,SampleResultByLocus);
			}
		}
		
		return SampleResultByLocus;
	}
	
	/**
	 * The type comes from whichever strand getBestTarget left enabled. Types that are not keys of
	 * the locus map are silently discarded.
	 */
	private static void addToResult(OneMatch bestTargetMatch,
			Map<String, List<OneMatch>> sampleResultByLocus) {
		String type = bestTargetMatch.isForwardExist()?bestTargetMatch.getForwardType():bestTargetMatch.getReverseType();
		if(sampleResultByLocus.containsKey(type)){
			sampleResultByLocus.get(type).add(bestTargetMatch);
		}
		return;
	}

	private static boolean passQcheck(OneMatch match) {
		int score = match.getForwardScore()>match.getReverseScore()?match.getForwardScore():match.getReverseScore();
		if(score > MATCH_MIN_SCORE){
			return true;
		}
		return false;
	}

	/**
	 * Strict greater-than comparisons mean the earliest match wins a tie. Afterwards the losing
	 * strand's flag is cleared on the winner, so every later step reads only the winning strand's
	 * fields.
	 */
	private static OneMatch getBestTarget(List<OneMatch> matches) {
		OneMatch bestTarget = null;
		int score = 0;
		for(OneMatch match : matches){
			if(match.isForwardExist() && match.getForwardScore()>score){
				score = match.getForwardScore();
				bestTarget = match;
			}
			if(match.isReverseExist() && match.getReverseScore()>score){
				score = match.getReverseScore();
				bestTarget = match;
			}
		}
		if (bestTarget.isForwardExist() && bestTarget.getForwardScore() == score) {
			bestTarget.setReverseExist(false);
		}else{
			if (bestTarget.isReverseExist() && bestTarget.getReverseScore() == score) {
				bestTarget.setForwardExist(false);
			}
		}

		return bestTarget;
	}

	private static Map<String, List<OneMatch>> initLocusResultMap() {
		Map<String, List<OneMatch>> SampleResultByLocus = new LinkedHashMap<String, List<OneMatch>>();
		for(String type: ABC){
			SampleResultByLocus.put(type, new ArrayList<OneMatch>());
		}
		return SampleResultByLocus;
	}

	private static Map<String, List<OneMatch>> parseMatchResult(String matchResult,StringBuilder allMatchResult) throws Exception{
		String[] lines = matchResult.split("\n");
		String fullName = null;
		OneMatch aMatch = null;
		Map<String,List<OneMatch>> sampleResult = new HashMap<String, List<OneMatch>>();
		
		// keep only cross_match alignment lines of labelled reads
		for(String line : lines){
			if(line.indexOf(LABEL)>0){
				// Alignment lines need at least 12 whitespace-separated fields for the column
				// indexes used in populateAmatch. Lines whose name field has two characters or
				// fewer are skipped.
				if(line.trim().split("\\s+").length<12){
					continue;
				}
				if(line.trim().split("\\s+")[4].length()<=2){
					continue;
				}
				allMatchResult.append(line).append("\n");
				String[] items = line.trim().split("\\s+");
				fullName = items[4].trim();
				aMatch = populateAmatch(line);
				// Results are grouped by full read name, so one read aligning to several backbone
				// targets yields a list of candidate matches.
				if (!sampleResult.containsKey(fullName)) {
					sampleResult.put(fullName, new ArrayList<OneMatch>());
				}
				sampleResult.get(fullName).add(aMatch);
			}
		}
		return sampleResult;
	}
	
	private static OneMatch populateAmatch(String line) {
		String[] items = line.trim().split("\\s+");
//				300   7.22  2.19  1.42 JTZ2D5-001_NBTZfull sanger_formatted_fasta_f900b90   1196  1513 (1968) c JTZ2D5-001_NBTZ galaxy-18_NumReads_2_Molecules_1       2225  1908 
//				0	  1		2		3		4												5		6		7			8		9													10	  11	12
		String fullName = items[4].trim();
		getSampleName(fullName);
		// A "C" in column 8 marks a complement alignment, which shifts the target name to column 9
		// and the target coordinates to columns 11 and 12.
		boolean isRevComp = items[8].trim().equals("C")?true:false;
		String type = isRevComp?items[9].trim():items[8].trim();
		OneMatch aMatch = new OneMatch();
		aMatch.setName(fullName);
		if (isRevComp) {
			aMatch.setReverseExist(true);
			aMatch.setReverseType(type);
			aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
			// Complement lines list target positions in descending order (as in 2225 then 1908),
			// so column 12 is the lower start and column 11 the higher end.
			aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
			aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
			
			aMatch.setReverseFullName(fullName);
			aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
			aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
			// The three percentages after the score are added together into one mismatch figure.
			aMatch.setReverseMisMatch(Double.valueOf(items[1].trim())+Double.valueOf(items[2].trim())+Double.valueOf(items[3].trim()));
		} else {
			aMatch.setForwardExist(true);
			aMatch.setForwardType(type);
			aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
			aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
			aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
			aMatch.setForwardFullName(fullName);
			aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
			aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
			aMatch.setForwardMisMatch(Double.valueOf(items[1].trim())+Double.valueOf(items[2].trim())+Double.valueOf(items[3].trim()));
		}

		return aMatch;
	}

	private static String getSampleName(String id) {
		String name = id.split("--")[0].replace(LABEL, "");//a1234578_60 3-SN3676-SN3678-SN3681-SN3679
		return name;
	}

	/**
	 * Runs cross_match on the sample FASTA against the backbone and returns the program's standard
	 * output as the text that parseMatchResult reads.
	 */
	private static String alignByCrossmatch(File fastaFile, File backBone) throws Exception {
		File tempOutputFile = File.createTempFile("out","txt");
		tempOutputFile.deleteOnExit();
		String cmd = "/genome/bin/cross_match "+fastaFile.getAbsolutePath()+" "+backBone.getAbsolutePath();
		String data = OsHelper.excuteCommand(cmd);
		System.out.println(data);
		return data;
	}

}
