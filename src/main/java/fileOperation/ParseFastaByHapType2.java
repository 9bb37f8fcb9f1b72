/*
 * Types reads against every reference FASTA in a directory and writes a text report of how well
 * each type is supported. For each reference, startType optionally collapses ambiguous haplotypes
 * into group names from a matching '-hap-amb.txt' file, writes a temp FASTA, runs cross_match on
 * it and parses only perfect alignments into type, read pair and OneMatch maps. output ranks types
 * by reads matched in both directions, falling back to a single-direction pass when support is
 * weak, and getStatistics adds average match length and coverage. All report text collects in one
 * StringBuilder written at the end.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.OsHelper;

public class ParseFastaByHapType2 {
	
	private static final int MIN_HIT = 10;
	/**
	 * Passed to cross_match as -minscore.
	 */
	static int MIN_SCORE = 80;
	static String LABEL = "000000000";
	static String HAP_AMB_TXT = "-hap-amb.txt";
	static int COVERAGE_CUTOFF = 8;//threshold to call the coverage for a position

	
	
	public static void main(String[] args) throws Exception {		
		File fastaFile = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		File outputFile = new File(args[2]);
		
		startType(fastaFile, hapTypeRoot, outputFile);
	}	

	public static void startType(File fastaFile, File hapTypeRoot, File outputFile) throws Exception {
		StringBuilder builder = new StringBuilder();
		//for each fasta file under the input folder 
		//organize reference sequences by hap type
		//and then do the parsing
		for(File hapFile: hapTypeRoot.listFiles()) {
			if(hapFile.getName().endsWith("fa")) { 
				// Dropping the last three characters strips '.fa', so 'kir.fa' pairs with
				// 'kir-hap-amb.txt' in the same directory.
				File hapAmbFile = new File(hapTypeRoot, hapFile.getName().substring(0, hapFile.getName().length() - 3) +HAP_AMB_TXT);
				Map<String, String> hapNames = new HashMap<String, String>();
				if(hapAmbFile.exists()) {
					System.out.println("parse hap amb file "+hapAmbFile.getName());
					populateHapAmbNames(hapNames, hapAmbFile);
				}
								
				builder.append("---------").append(hapFile.getName());
				
				File tmpFile = organizeFastaByHap(hapNames, hapFile, builder);
				int exonSize = FileManager.readTextFile(tmpFile).split("\n")[1].trim().length();
				builder.append(" exon size=").append(exonSize).append("\n");
				String matchResult = runCrossMatch(fastaFile, tmpFile);
				if(hapFile.getName().startsWith("kir")) {
					ParseKirResult(matchResult);
				}
				Map<String, Map<String, OneMatch>> result = ParseResult(matchResult);	
				// The single-direction round runs only when round 0 finds no type with at least
				// MIN_HIT paired reads.
				boolean needMoreTyping = output(result, hapFile, 0, builder, exonSize);//count how many times both direction of a type is matched
				if(needMoreTyping) {
					builder.append("******* further typing based on single direction match \n");
					output(result, hapFile, 1, builder, exonSize);//count how many times a type is matched for one direction
				}				
			}
		}	
		FileManager.writeTextFile(outputFile, builder.toString(), true);
	}
	

	/**
	 * Headers absent from the ambiguity map are copied unchanged; members of a group collapse into
	 * one entry named after the group, carrying the sequence of whichever member appears first.
	 * Only the line right after each header is taken as the sequence, so multi-line sequences keep
	 * just their first line.
	 */
	private static File organizeFastaByHap(Map<String, String> hapAmbNames, File fastaFile, StringBuilder log) throws Exception {			
		File tmpFn = File.createTempFile("seq", "fasta");
		StringBuilder builder = new StringBuilder();
		List<String> existAmbTypes = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for(int i=0; i< lines.length; i++ ) {
			if(lines[i].trim().length()==0) continue;
			if(lines[i].trim().startsWith(">")){
				String name = lines[i].trim().substring(1);
				String sequence = lines[i+1].trim();
				if(!hapAmbNames.containsKey(name)) {
					builder.append(lines[i].trim()).append("\n");
					builder.append(sequence).append("\n");
				}else {
					String gname = hapAmbNames.get(name);
					if(!existAmbTypes.contains(gname)) {
						builder.append(">").append(gname).append("\n");
						builder.append(sequence).append("\n");
						existAmbTypes.add(gname);
					}
				}
			}
		}
		FileManager.writeTextFile(tmpFn, builder.toString(), true);
		System.out.println(tmpFn.getAbsolutePath());
		return tmpFn;
	}

	/**
	 * Each non-blank line is a group name followed by member names; a member named on several
	 * lines keeps the last group read.
	 */
	private static void populateHapAmbNames(Map<String, String> hapNames, File hapAmbFile) {
		String[] lines = FileManager.readTextFile(hapAmbFile).split("\n");
		for(String line:lines ) {
			if(line.trim().length()==0) continue;
			String[] items = line.trim().split("\\s+");
			String gname = items[0].trim();
			for(int i=1; i<items.length; i++){
				hapNames.put(items[i].trim(), gname);
			}
		}
	}

	/**
	 * Counts, per type, reads qualifying for this round (both directions in round 0, either in
	 * round 1) and buckets types by that count. Buckets are visited from the highest count down
	 * and only counts above 5 are reported. Returns true when nothing qualified or the best count
	 * is below MIN_HIT; e.g. a best count of 7 is printed yet still triggers the single-direction
	 * round.
	 */
	private static boolean output(Map<String, Map<String,OneMatch>> result, File hapFile, int roundNum, StringBuilder builder, int exonSize){		
		Map<Integer, List<String>> orgnizedTypes = new HashMap<Integer, List<String>>();
		Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<String, List<OneMatch>>();
		
		for(String type:result.keySet()) {
			Map<String, OneMatch> matches = result.get(type);
			List<OneMatch> effectiveMatches = new ArrayList<OneMatch>();
			int count = 0;			
			for(OneMatch match : matches.values()) {
				if(roundNum==0 && match.isForwardExist() && match.isReverseExist()) {
					effectiveMatches.add(match);
					count = count + 1;
				} else if(roundNum > 0 && (match.isForwardExist() || match.isReverseExist())) {
					effectiveMatches.add(match);
					count = count + 1;
				}
			}
			if(count > 0) {
				effectiveMatchesByType.put(type, effectiveMatches);
				if( !orgnizedTypes.containsKey(count) ) {
					orgnizedTypes.put(count, new ArrayList<String>());
				}
				orgnizedTypes.get(count).add(type);	
			}
		}
		
		// Counts are sorted ascending as Integer objects so the loop can walk them highest first.
		Object[] num = orgnizedTypes.keySet().toArray();
		Arrays.sort(num);
		
		for(int i =  num.length-1; i >= 0; i--) {
			int c = (Integer) num[i];
			if(c > 5) {
				for(String t: orgnizedTypes.get(c)) {
					String info;
					if(roundNum == 0) {
						info = "\t" + t + " : "+ c + " pairs perfect match, ";
						builder.append(info);							
						builder.append(getStatistics(effectiveMatchesByType.get(t), 0, exonSize));
						builder.append("\n");
					}else {
						info = "\t" + t + " : "+ c + " single direction perfect match ";
						builder.append(info);							
						builder.append(getStatistics(effectiveMatchesByType.get(t), 1, exonSize));
						builder.append("\n");
					}
				}				
			}							
		}
		if(num.length == 0 || ((Integer) num[num.length-1]) < MIN_HIT) {
			return true; //need further typing
		}
		return false; //need no further typing
	}
	

	/**
	 * In round 0, if the forward end reaches the reverse start the pair is one span from forward
	 * start to reverse end, e.g. 1–150 and 120–280 give 280; otherwise the pieces add, e.g. 1–100
	 * and 150–250 give 100 + 101 = 201. In round 1 each present direction counts as its own match.
	 * Reports the integer average length and how many positions reach COVERAGE_CUTOFF reads.
	 */
	private static String getStatistics(List<OneMatch> list, int rountNum, int exonSize) {
		int totalSize = 0;
		int totalCount = 0;
		int pairsWithCompleteCoverage = 0;
		Map<Integer, Integer> posCount = initMap(exonSize);
		for(OneMatch match: list) {			
			int fstart = match.getForwardTargetStart();
			int fend = match.getForwardTargetEnd();
			int rstart = match.getReverseTargetStart();
			int rend = match.getReverseTargetEnd();
			
			int size = 0;
			if(rountNum==0) {
				if(fend >= rstart) {
					size = rend - fstart + 1;
					addToPosCount(posCount, fstart, rend);
					if(fstart==1 && rend==exonSize) pairsWithCompleteCoverage++;
				}else {
					size = (fend - fstart +1) + (rend - rstart + 1);
					addToPosCount(posCount, fstart, fend);
					addToPosCount(posCount, rstart, rend);
				}
				totalSize = totalSize + size;
				totalCount++;
			}else {
				if(match.isForwardExist()) {
					size = fend - fstart + 1;
					addToPosCount(posCount, fstart, fend);
					totalSize = totalSize + size;
					totalCount = totalCount + 1;
				}
				if(match.isReverseExist())	{
					size = rend - rstart + 1;
					addToPosCount(posCount, rstart, rend);
					totalSize = totalSize + size;
					totalCount = totalCount + 1;									
				}			
			}
		}
		
		String output = " average match size =" + (totalSize/totalCount);
		List<Integer> firmPos = new ArrayList<Integer>();
		for(int pos: posCount.keySet()) {
			if(posCount.get(pos) >= COVERAGE_CUTOFF) {
				firmPos.add(pos);
			}
		}
		
		output += ", positions with over " + COVERAGE_CUTOFF + "x coverage =" + firmPos.size() + " " ; 
		
		return output;
	}
	
	/**
	 * Increments every position from start to end inclusive; positions must already be keys
	 * created by initMap, i.e. within 1..exonSize.
	 */
	private static void addToPosCount(Map<Integer, Integer> posCount, int start, int end) {
		for(int i = start; i<end+1; i++) {
			int count = posCount.get(i);
			count = count + 1;
			posCount.put(i, count);
		}
	}

	/**
	 * Seeds a zero count for positions 1 through exonSize, in order.
	 */
	private static Map<Integer, Integer> initMap(int exonSize) {
		Map<Integer,Integer> posCount = new LinkedHashMap<Integer, Integer>();
		for(int i=1; i<exonSize+1; i++) {
			posCount.put(i, 0);
		}
		return posCount;
	}

	private static Object getName(String t, Map<String, String> types) {
		for(String name:types.keySet()){
			if(types.get(name).equals(t)) return name;
		}
		return null;
	}

	private static Map<String, String> getAllTypes(File hapFile) {
		Map<String, String> types = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(hapFile).split("\n");
		for (String line : lines) {
			if (line.startsWith(">")) {
				String[] items = line.substring(1).trim().split("\\s+");
				if (items.length == 1) {
					types.put(items[0], items[0]);
				} else {
					types.put(items[0], items[1]);
				}
			}
		}
		return types;
	}

	/**
	 * Groups hits scoring above 50 by type and read pair, recording only direction flags and
	 * scores; unlike ParseResult it does not require zero mismatch columns.
	 */
	private static Map<String, Map<String, OneMatch>> ParseKirResult(String matchResult) {
		String[] lines = matchResult.split("\n");		
		Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();
		for (String line : lines) {
			if (line.indexOf(LABEL) > 0) {
				if (line.trim().split("\\s+").length >= 12) {
					String[] items = line.trim().split("\\s+");
					if(Integer.valueOf(items[0]) > 50) {
						String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
						String name = thisRead.substring(0, thisRead.length() - 2);	
						boolean isRevComp = items[8].trim().equals("C");
						String type = (isRevComp ? items[9].trim() : items[8].trim());
						if(!result.containsKey(type)) {
							result.put(type, new HashMap<String, OneMatch>());
						}
						Map<String, OneMatch> matches = result.get(type);
						if (!matches.containsKey(name)) {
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
			}
		}
		return result;
	}

	/**
	 * Keeps only lines whose three fields after the score are exactly '0.00', the perfect matches.
	 * Read names pass through ConvertFastaQdataMiSeq.generateName and lose their last two
	 * characters so mates merge. Reference positions come from fields 9 and 10 for forward hits
	 * and fields 12 then 11 for reverse-complement hits.
	 */
	private static Map<String, Map<String, OneMatch>> ParseResult(String matchResult) {
		String[] lines = matchResult.split("\n");		
		Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();
		for (String line : lines) {
			if (line.indexOf(LABEL) > 0) {
				if (line.trim().split("\\s+").length >= 12) {
					String[] items = line.trim().split("\\s+");					
					if(items[1].equals("0.00") && items[2].equals("0.00") && items[3].equals("0.00")){
						String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
						String name = thisRead.substring(0, thisRead.length() - 2);	
						boolean isRevComp = items[8].trim().equals("C");
						String type = (isRevComp ? items[9].trim() : items[8].trim());
						if(!result.containsKey(type)) {
							result.put(type, new HashMap<String, OneMatch>());
						}
						Map<String, OneMatch> matches = result.get(type);
						if (!matches.containsKey(name)) {
							OneMatch aMatch = new OneMatch();
							aMatch.setName(name);
							matches.put(name, aMatch);
						}
						OneMatch aMatch = matches.get(name);						
						if(isRevComp){
							aMatch.setReverseExist(true);
							aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
							aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
							aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
						}else{
							aMatch.setForwardExist(true);
							aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
							aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
							aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
						}									
					}
										
				}
			}
		}
		return result;
	}

	/**
	 * Runs cross_match from a fixed path with -masklevel 101, -minmatch 60 and -minscore
	 * MIN_SCORE, returning its captured output.
	 */
	private static String runCrossMatch(File fastaFile, File hapFile) {
		String cmd = "/genome/bin/cross_match -masklevel 101 -minmatch 60 -minscore "+ MIN_SCORE +" " + fastaFile.getAbsolutePath() + " " + hapFile.getAbsolutePath();		
		String data = OsHelper.excuteCommand(cmd);
		return data;
	}
}
