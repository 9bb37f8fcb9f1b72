/*
 * Runs cross_match for every FASTA file in a directory against a backbone reference, keeps each
 * read's highest-scoring alignment, and groups the reads whose best alignment passes a score
 * threshold under the three FCGR2 loci. For each sample file, the grouped matches then get three
 * things in this order: their raw sequence from the FASTA, a predicted accuracy from a CSV
 * summary, and a sequence trimmed to the locus's gene span on the backbone. Up to two of the
 * longest trimmed sequences per locus and file go into a map shared across files, and the kept raw
 * alignment lines build up in one shared buffer. After all files, these are written to the output
 * directory as matchDetail.txt, one FASTA per locus and a tab-separated sequenceInfo.txt.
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

public class CollectSeqences {

	/**
	 * Only cross_match lines containing this text after their first character are parsed, see
	 * parseMatchResult.
	 */
	static String LABEL="Barcode";
	/**
	 * Loci results are grouped under; a best alignment to any other backbone name is dropped in
	 * addToResult.
	 */
	public static final String[] ABC_2 = new String[] { "FCGR2A", "FCGR2B", "FCGR2C" };
	/**
	 * A read's best alignment must score strictly above this to be kept, so a score of exactly
	 * 3000 fails.
	 */
	public static int MATCH_MIN_SCORE = 3000;

	/**
	 * Expects four arguments: the directory of FASTA files, the backbone reference, the CSV
	 * summary with accuracies and the output directory. Only files whose name ends in "fasta" are
	 * processed.
	 */
	public static void main(String[] args) throws Exception {

		File fastaDir = new File(args[0]);
		File backBone = new File(args[1]);
		File summaryFile = new File(args[2]);
		File outputDir=new File(args[3]);

		File[] fastaFiles = fastaDir.listFiles();
		StringBuilder allMatchResult=new StringBuilder();
		Map<String, List<OneMatch>> allConsensusByLocus = new LinkedHashMap<String, List<OneMatch>>();

		for (File fastaFile : fastaFiles) {
			if (fastaFile.getName().endsWith("fasta")) {
				System.out.println(fastaFile.getName());
				Map<String, List<OneMatch>> SampleResultByLocus = collectConsensus(fastaFile, backBone, allMatchResult);
				// The order of these calls matters: extraction substrings the raw sequence loaded
				// here, and limitMatches ranks by the trimmed length that extraction sets.
				filleInSequence(SampleResultByLocus,fastaFile);
				loadAccuracy(SampleResultByLocus,summaryFile);
				loadExtractedSequence(SampleResultByLocus);
				for(String locus:SampleResultByLocus.keySet()){
					System.out.println("\t" + locus);
					if(!allConsensusByLocus.containsKey(locus)){
						allConsensusByLocus.put(locus, new ArrayList< OneMatch>());
					}
					// Picks from every file pile up under the same locus key, so each locus FASTA
					// holds the picks of all samples.
					allConsensusByLocus.get(locus).addAll(limitMatches(SampleResultByLocus.get(locus),locus));
				}
			}
		}


		writeDetailMatchRecord(outputDir,allMatchResult);
		writeRulesetFile(outputDir, allConsensusByLocus);
		writeRulesetInfoFile(outputDir, allConsensusByLocus);
	}

	/**
	 * Trims every match of one sample in place; the string extractSequence returns is not needed
	 * since it is also stored on the match.
	 */
	private static void loadExtractedSequence(Map<String, List<OneMatch>> allConsensusByLocus) {
		for(String locus: allConsensusByLocus.keySet()){
			for (OneMatch match : allConsensusByLocus.get(locus)){
				extractSequence(match, locus);
			}
		}
	}

	/**
	 * Picks the longest trimmed sequences that reach the locus's standard size, at most two, and
	 * falls back to the single longest one when none reach it. For FCGR2A (5000) with lengths
	 * 5726, 5200 and 4800 it returns the 5726 and 5200 ones; with 4800 and 4000 the loop adds
	 * nothing and the fallback returns the 4800 one. An empty list yields an empty result.
	 */
	private  static List<OneMatch> limitMatches(List<OneMatch> list,String locus){

		int standardedSize=getStandardedSize(locus);
		List<OneMatch> selectedMatches=new ArrayList<OneMatch>();

		if(list.size()==0){
			return selectedMatches;
		}

		List<Integer> sizeList=new ArrayList<Integer>();
		//look for size
		for(OneMatch match: list){
			System.out.println(match.getName()+" "+match.isForwardExist() +" "+match.isReverseExist());
			sizeList.add(match.getTrimedSequence().length());
		}

		int count=0;
		Object[] num=sizeList.toArray();
		Arrays.sort(num);
		// Walks the sorted sizes from largest down, so the first size below the threshold ends the
		// search.
		for(int x=num.length-1;x>=0;x--){

			int y=(int) num[x];

			if(y<standardedSize){
				break;
			}

			// Passing the picks so far makes two matches of equal length resolve to two different
			// objects.
			selectedMatches.add(findBySize(list, y,selectedMatches));

			count++;
			if(count>=2){
				break;
			}
		}

		if(count==0){
			selectedMatches.add(findBySize(list, (int) num[num.length-1],selectedMatches));
		}

		if(selectedMatches.size()==0){
			System.out.println(locus+" no seq");
		}

		return selectedMatches;
	}

	/**
	 * Returns the first match in list order with trimmed length y that is not already picked, or
	 * null if there is none.
	 */
	private static OneMatch findBySize(List<OneMatch> list, int y,List<OneMatch> selectedMatches) {
		for(OneMatch match: list){
			if(match.getTrimedSequence().length()==y){
				if(!selectedMatches.contains(match)){
					return match;
				}
			}
		}
		return null;
	}

	/**
	 * Minimum trimmed length for limitMatches; any other locus gets 0, so every length qualifies.
	 */
	private static int getStandardedSize(String locus) {

		if(locus.equals("FCGR2A")){
			return 5000;
		}

		if(locus.equals("FCGR2B")){
			return 3500;
		}

		if(locus.equals("FCGR2C")){
			return 3500;
		}

		return 0;
	}

	/**
	 * Writes one tab-separated row per picked match, across all loci, under a header row.
	 */
	private static void writeRulesetInfoFile(File outputDir,
			Map<String, List<OneMatch>> allConsensusByLocus) {

		StringBuilder info=new StringBuilder();
		info.append("Gene").append("\t");
		info.append("Sample").append("\t");
		info.append("SequenceName").append("\t");
		info.append("SubReadsNum").append("\t");
		info.append("MatchSize").append("\t");
		info.append("AfterTrimSize").append("\t");
		info.append("PredictedAccuracy").append("\n");


		File infoFile=new File(outputDir,"sequenceInfo.txt");

		for(String locus:allConsensusByLocus.keySet()){


			for(OneMatch match: allConsensusByLocus.get(locus)){

				info.append(locus).append("\t");
				// Sample is the name part before "--" with its first "Barcode" removed, and
				// SubReadsNum is whatever follows "NumReads"; for "Barcode7--x_NumReads25" these
				// are "7" and "25".
				info.append(match.getName().split("--")[0].replaceFirst("Barcode", "")).append("\t");
				info.append(match.getName()).append("\t");
				info.append(match.getName().split("NumReads")[1]).append("\t");

				int matchSize=0;

				// getBestTarget leaves one direction flag set, so this is the inclusive span of
				// the kept alignment on the read: start 10 and end 5735 give 5726.
				if(match.isForwardExist()){
					matchSize=match.getForwardEnd()-match.getForwardStart()+1;
				}else{
					matchSize=match.getReverseEnd()-match.getReverseStart()+1;
				}

				info.append( matchSize).append("\t");

				info.append( match.getTrimedSequence().length()).append("\t");

				info.append( match.getAccuracy()).append("\n");

			}

		}

		FileManager.writeTextFile(infoFile, info.toString(),true);
	}

	/**
	 * Writes one FASTA per locus, named after the locus, with each picked match's name as header
	 * and its trimmed sequence as body.
	 */
	private static void writeRulesetFile(File outputDir,Map<String, List<OneMatch>> allConsensusByLocus){

		for(String locus:allConsensusByLocus.keySet()){

			StringBuilder sequences=new StringBuilder();

			File rulesetFile=new File(outputDir,locus+".fasta");

			for(OneMatch match: allConsensusByLocus.get(locus)){

				sequences.append(">").append(match.getName()).append("\n");
				sequences.append(match.getTrimedSequence()).append("\n");

			}

			FileManager.writeTextFile(rulesetFile, sequences.toString(),true);
		}
	}

	/**
	 * Cuts from the read the part aligned to the locus's gene span on the backbone, using
	 * hard-coded gene start and end positions, and stores it on the match as its trimmed sequence.
	 * Positions are treated as 1-based and inclusive, hence beginIndex - 1 in substring.
	 */
	private static String extractSequence(OneMatch match,String locus) {

		Map<String, Integer> geneStartMap=new HashMap<String, Integer>();
		Map<String, Integer> geneEndMap=new HashMap<String, Integer>();

		geneStartMap.put("FCGR2A", 513);
		geneStartMap.put("FCGR2B", 7656);
		geneStartMap.put("FCGR2C", 7634);

		geneEndMap.put("FCGR2A", 6239);
		geneEndMap.put("FCGR2B", 11574);
		geneEndMap.put("FCGR2C", 11551);

		String trimedAndCorrectedSequence=null;

		System.out.println("extractSequence for "+match.getName());

		if(match.isForwardExist()){
			System.out.println("111111111 ");
			// for forward sequence

			int startOffset=0;
			// If the alignment starts on the backbone before the gene start, the read start moves
			// forward by the same distance: FCGR2A with target start 400 and read start 10 gives
			// offset 113 and beginIndex 123.
			if(match.getForwardTargetStart()<geneStartMap.get(locus)){
				startOffset=geneStartMap.get(locus)-match.getForwardTargetStart();
			}
			int beginIndex=match.getForwardStart()+startOffset;

			int endOffset=0;
			// Likewise, an alignment running past the gene end pulls the read end back by the
			// overhang.
			if(match.getForwardTargetEnd()>geneEndMap.get(locus)){
				endOffset=match.getForwardTargetEnd()-geneEndMap.get(locus);
			}
			int endIndex=match.getForwardEnd()-endOffset;

			trimedAndCorrectedSequence=match.getSequence().substring(beginIndex -1 , endIndex);


		}else{
			System.out.println("22222222 ");
			// for  reverse complementary sequence

			int endOffset=0;
			// On the complementary strand the backbone start lines up with the read's end, so an
			// alignment starting before the gene trims the read end instead of its start.
			if(match.getReverseTargetStart()<geneStartMap.get(locus)){
				endOffset=geneStartMap.get(locus)-match.getReverseTargetStart();
			}
			int endIndex=match.getReverseEnd()-endOffset;

			int startOffset=0;
			// In the same way, a backbone overhang past the gene end trims the read start.
			if(match.getReverseTargetEnd()>geneEndMap.get(locus)){
				startOffset=match.getReverseTargetEnd()-geneEndMap.get(locus);
			}
			int beginIndex=match.getReverseStart()+startOffset;

			// The cut is in read orientation, so it is reverse-complemented to store it in
			// backbone direction like forward matches.
			trimedAndCorrectedSequence=StringUtils.revCompSeq(  match.getSequence().substring(beginIndex-1 ,endIndex  ))  ;

		}

		System.out.println("set for "+match.getName());

		match.setTrimedSequence(trimedAndCorrectedSequence);
		return trimedAndCorrectedSequence;
	}

	private static void writeDetailMatchRecord(File outputDir,
			StringBuilder allMatchResult) {

		FileManager.writeTextFile(new File(outputDir, "matchDetail.txt"), allMatchResult.toString(),true);

	}

	/**
	 * Reads the CSV summary, skipping its first line as a header, and maps the trimmed second
	 * column (sequence name) to the trimmed seventh column (accuracy). Matches whose name is not
	 * in the summary get a null accuracy.
	 */
	private static void loadAccuracy(Map<String, List<OneMatch>> sampleResultByLocus, File summaryFile) {

		Map<String,String> infoMap=new HashMap<String, String>();

		String[] lines=FileManager.readTextFile(summaryFile).split("\n");

		for(int i=1;i<lines.length;i++){

			String[] items=lines[i].split(",");
			infoMap.put(items[1].trim(),items[6].trim());
		}


		for(List<OneMatch> matches: sampleResultByLocus.values()){

			for(OneMatch match:matches){
				match.setAccuracy(infoMap.get(match.getName()));
			}
		}
	}

	/**
	 * Expects each FASTA record on exactly two lines: a header starting with '>' on an even line
	 * and its sequence on the next line. The header minus its first character becomes the lookup
	 * key, and a match whose name has no record gets a null sequence.
	 */
	private static void filleInSequence(Map<String, List<OneMatch>> sampleResultByLocus, File fastaFile) {

		Map<String,String> seqMap=new HashMap<String, String>();
		String[] lines=FileManager.readTextFile(fastaFile).split("\n");

		for(int i=0;i<lines.length;i++){

			String line= lines[i].trim();
			if(i%2==0){
				String name=line.substring(1);
				seqMap.put(name, lines[i+1].trim());
			}

		}

		for(List<OneMatch> matches: sampleResultByLocus.values()){

			for(OneMatch match:matches){
				match.setSequence(seqMap.get(match.getName()));
			}
		}

	}

	/**
	 * Aligns one FASTA file, parses the output, appending kept raw lines to the shared buffer, and
	 * returns this sample's best matches grouped by locus.
	 */
	private static Map<String, List<OneMatch>> collectConsensus(File fastaFile, File backBone, StringBuilder allMatchResult) throws Exception {
		String matchResult=CollectSeqences.alignByCrossmatch( fastaFile,  backBone);
		Map<String, List<OneMatch>> sampleResult= CollectSeqences.parseMatchResult(matchResult,allMatchResult);
		Map<String, List<OneMatch>> SampleResultByLocus=AnalyzeTypingResult(sampleResult);
		return SampleResultByLocus;
	}

	/**
	 * Each read name contributes at most one match: its best alignment, and only if that passes
	 * the score check. The result always has the three loci as keys, possibly with empty lists.
	 */
	private static Map<String, List<OneMatch>> AnalyzeTypingResult(Map<String, List<OneMatch>> sampleResult) {
		Map<String, List<OneMatch>> SampleResultByLocus=initLocusResultMap();

		for(String seqName:sampleResult.keySet()){

			List<OneMatch> matches=sampleResult.get(seqName);
			OneMatch bestTargetMatch=getBestTarget(matches);

			if(passQcheck(bestTargetMatch)){
				addToResult(bestTargetMatch,SampleResultByLocus);
			}
		}

		return SampleResultByLocus;
	}

	private static void addToResult(OneMatch bestTargetMatch,Map<String, List<OneMatch>> sampleResultByLocus) {

		// The locus is the backbone name of whichever direction getBestTarget left set.
		String type=bestTargetMatch.isForwardExist()?bestTargetMatch.getForwardType():bestTargetMatch.getReverseType();

		if(sampleResultByLocus.containsKey(type)){
			sampleResultByLocus.get(type).add(bestTargetMatch);
		}
	}

	private static boolean  passQcheck(OneMatch aMatch){
		// Takes the larger of the two direction scores.
		int score= aMatch.getForwardScore()>aMatch.getReverseScore()?aMatch.getForwardScore():aMatch.getReverseScore();

		if(score>MATCH_MIN_SCORE){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Returns the alignment with the highest score in either direction; because the comparison is
	 * strict, the earliest one wins ties.
	 */
	private static OneMatch getBestTarget(List<OneMatch> matches) {

		OneMatch  bestTarget = null;
		int score = 0;

		for (OneMatch aMatch : matches) {

			if (aMatch.isForwardExist() && aMatch.getForwardScore() > score) {// identified in forward
				score = aMatch.getForwardScore();
				bestTarget =  aMatch ;
			}

			if (aMatch.isReverseExist() && aMatch.getReverseScore() > score) {
				score = aMatch.getReverseScore();
				bestTarget = aMatch;
			}

		}


		// keep only the direction that holds the best score:
		// if the forward alignment reaches it, drop the reverse one, otherwise drop the forward one

		if(bestTarget.isForwardExist() && bestTarget.getForwardScore()==score){
			bestTarget.setReverseExist(false);
		}else if(bestTarget.isReverseExist() && bestTarget.getReverseScore()==score){
			bestTarget.setForwardExist(false);
		}


		return bestTarget;
	}

	private static Map<String, List<OneMatch>> initLocusResultMap() {

		Map<String, List<OneMatch>> SampleResultByLocus=new LinkedHashMap<String,List<OneMatch>>();
		for(String locus:ABC_2){
			SampleResultByLocus.put(locus, new ArrayList<OneMatch>());
		}
		return SampleResultByLocus;
	}

	/**
	 * Keeps only alignment lines: LABEL must occur past the first character, there must be at
	 * least twelve whitespace-separated fields, and the fifth field, the read name, must be longer
	 * than two characters. Each kept line is appended raw to allMatchResult and becomes one
	 * OneMatch listed under its read name, so a read aligned several times has several entries.
	 */
	public static Map<String, List<OneMatch>> parseMatchResult(
			String matchResult, StringBuilder allMatchResult) throws Exception {

		String[] lines = matchResult.split("\n");

		String fullName = null;
		OneMatch aMatch = null;
		Map<String, List<OneMatch>> sampleResult = new HashMap<String, List<OneMatch>>();

		for (String line : lines) {

			if (line.indexOf(LABEL) <= 0) {
				continue;
			}

			if (line.trim().split("\\s+").length < 12) {// the line is not
				// useful
				continue;
			}

			if (line.trim().split("\\s+")[4].length() <= 2) {
				continue;
			}

			allMatchResult.append(line).append("\n");

			String[] items = line.trim().split("\\s+");
			fullName = items[4].trim();

			aMatch = populateAmatch(line);

			if (!sampleResult.containsKey(fullName)) {
				sampleResult.put(fullName, new ArrayList<OneMatch>());
			}

			sampleResult.get(fullName).add(aMatch);

		}
		return sampleResult;

	}

	/**
	 * Maps one cross_match line by field position: field 0 is the score, fields 1 to 3 are summed
	 * into the mismatch value, 4 is the read name, and 5 and 6 are the read start and end. A "C"
	 * in field 8 marks a complementary alignment whose backbone name is field 9, with target start
	 * and end taken from fields 12 and 11. Otherwise field 8 is the name and fields 9 and 10 are
	 * the target start and end; only that one direction is filled in.
	 */
	private static OneMatch populateAmatch(String line) {

		String[] items = line.trim().split("\\s+");
		String fullName = items[4].trim();

		getSampleName(fullName);
		boolean isRevComp=items[8].trim().equals("C");
		String type=isRevComp?items[9].trim():items[8].trim();
		OneMatch aMatch = new OneMatch();

		aMatch.setName(fullName );

		if (isRevComp) {// reversed align
			aMatch.setReverseExist(true);
			aMatch.setReverseType(type);
			aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
			aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
			aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
			aMatch.setReverseFullName(fullName);
			aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
			aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
			aMatch.setReverseMisMatch(Double.valueOf(items[1].trim())
					+ Double.valueOf(items[2].trim())
					+ Double.valueOf(items[3].trim()));
		} else {
			aMatch.setForwardExist(true);
			aMatch.setForwardType(type);
			aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
			aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
			aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
			aMatch.setForwardFullName(fullName);
			aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
			aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
			aMatch.setForwardMisMatch(Double.valueOf(items[1].trim())
					+ Double.valueOf(items[2].trim())
					+ Double.valueOf(items[3].trim()));
		}

		return aMatch;
	}

	/**
	 * Keeps the text before the first "--" of a read name and removes every "Barcode" from it.
	 */
	private static String getSampleName(String id) {

		String name = id.split("--")[0].replace("Barcode", "");
		return name;

	}

	/**
	 * Runs the cross_match program at a fixed path with the FASTA and backbone as arguments and
	 * returns the text OsHelper.excuteCommand gives back, which parseMatchResult then reads.
	 */
	public static String alignByCrossmatch(File fastaFile, File backBone) throws Exception {
		File tempOutputFile = File.createTempFile("out", "txt");
		tempOutputFile.deleteOnExit();

		String cmd = "/genome/bin/cross_match " + fastaFile.getAbsolutePath()+" "+backBone.getAbsolutePath();

		String data = OsHelper.excuteCommand(cmd);
		return data;
	}

}
