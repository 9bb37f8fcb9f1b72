/*
 * Runs cross_match for each fasta file in a results directory against a backbone file. It assigns
 * each read to the type or types where its summed alignment score is highest, then writes one
 * tab-separated row for each well-supported type. main sends every file through runCrossMatch,
 * filterResult, ParseResult and summarize, in that order. filterResult and ParseResult both read
 * the same temporary alignment file: the first picks the best types for each read, and the second
 * keeps only lines whose type is among them. Rows from all files collect in one StringBuilder that
 * is written once at the end, and summarize can pass read names to ParseFastaByHapType for
 * assembly.
 */
package fileOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class CrossMatchEndSeqCI {

	/**
	 * Passed to cross_match as -minscore, so alignments scoring below it never reach the parsers.
	 */
	static int MIN_SCORE = 60;
	/**
	 * A line counts as an alignment only when it contains this text after its first character and
	 * splits into at least 12 whitespace-separated columns; filterResult and ParseResult apply the
	 * same test.
	 */
	static String LABEL = "000000"; 
	/**
	 * A type is reported only when its number of reads with both forward and reverse hits is
	 * strictly greater than this: 10 pairs is not enough, 11 is.
	 */
	private static final int MIN_NUM_PAIRS_OUTPUT = 10;
			
	
	public static void main(String[] args) throws Exception {
		File backBones = new File(args[0]);//the back bones file for cross_match
		File miseqDir = new File(args[1]);//the directory that points to miseq results
		File output = new File(args[2]); //output file that has all the statisticks
		File fastaqRoot = new File(args[3]); //the root of all fastaq files
		File assemblyRoot = new File(args[4]); //the root of all phs files that are assembled according to the summary files
		// Boolean(String) yields true only for "true" in any letter case; any other text, such as
		// "yes" or "1", gives false.
		boolean doAssemble = new Boolean(args[5]).booleanValue();
		boolean isPairedReads = new Boolean(args[6]).booleanValue();
		
		//the output file
		StringBuilder outputBuilder = new StringBuilder();
		outputBuilder.append("Coord\t").append("prob\t").append("count\t").append("average mismatch\t").append("average score\t").append("shared count\n");
		
		//process all the files in the miseqDir
		for (File file : miseqDir.listFiles()) {
			// The sample name is the file name minus its last nine characters, so a matching name
			// shorter than nine characters throws StringIndexOutOfBoundsException; the same name
			// locates the .fq file and the assembly subdirectory.
			if( file.getName().endsWith("fa")) {//get a fasta file, parse, align, analyze, and assemble it
				System.out.println(file.getName().substring(0, file.getName().length() - 9));
				File fastaq = new File(fastaqRoot, file.getName().substring(0, file.getName().length() - 9) + ".fq" );
				File assemblyDir = new File(assemblyRoot, file.getName().substring(0, file.getName().length() - 9) );
				File matchResult = runCrossMatch(file, backBones);
				// Maps each read key to its best-scoring types; this must run before ParseResult,
				// which uses it to drop lines for every other type.
				Map<String, List<String>> filteredResult = filterResult(matchResult);
				System.out.println("after filteredResult " + filteredResult.size());
				

				// Filled by ParseResult as type, then read key, then match, and then consumed by
				// summarize.
				Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();
				ParseResult(result, matchResult, filteredResult,  file);
						
				summarize(file, result, outputBuilder, fastaq, assemblyDir, doAssemble, isPairedReads);
				
			}
		}
		// Written once, after all files are processed, so an exception on any file leaves no
		// output at all.
		FileManager.writeTextFile(output, outputBuilder.toString(), true);
	}

	private static boolean isInFilteredResult(
			Map<String, List<String>> filteredResult, String[] items) {
		// The read key is column 4 without its last two characters, so read names that differ only
		// there share one key and one OneMatch.
		String name = items[4].trim().substring(0, items[4].trim().length() - 2);
		// When column 8 is "C", the type sits one column later, in column 9; otherwise column 8
		// holds it.
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp? items[9].trim() : items[8].trim();
		
		if(!filteredResult.containsKey(name)) {
			return false;
		}
		
		// A read keeps several types when their summed scores tie, and a line for any of those
		// types is accepted.
		if(filteredResult.get(name).contains(type))
			return true;
		else
			return false;
	}

	/**
	 * Loads the whole alignment file into memory and passes every alignment line whose read and
	 * type survived filterResult to populateAmatch, which records it in result.
	 */
	private static void ParseResult(
			Map<String, Map<String, OneMatch>> result,
			File matchResult, Map<String, List<String>> filteredResult, File fastaFile) throws Exception {
		
		String[] lines = FileManager.readTextFile(matchResult).split("\n");
		int lineCount = 0;
		boolean startRecord = false;
		OneMatch aMatch = null;
		String fullName = null;
		for(String line: lines) {
			lineCount++;
			if(line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12) {
				String[] items = line.trim().split("\\s+");
				if(isInFilteredResult(filteredResult, items)) {
					startRecord = true;
					fullName = items[4].trim();
					aMatch = populateAmatch(fastaFile, 
							result, line, isASharedMatch(filteredResult, items));
				} else{
					startRecord = false;
					aMatch = null;
					fullName = null;
				}
			}else if(startRecord) {//other lines
				String[] items = line.trim().split("\\s+");
			}
		}
	}
	
	/**
	 * True when filterResult kept more than one type for this read key, meaning two or more types
	 * tied on its highest summed score.
	 */
	private static boolean isASharedMatch(
			Map<String, List<String>> filteredResult, String[] items) {
		String name = items[4].trim().substring(0, items[4].trim().length() - 2);
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp? items[9].trim() : items[8].trim();
		
		if(filteredResult.containsKey(name) && filteredResult.get(name).size() > 1)
			return true;
		else
			return false;
	}

	/**
	 * Creates the OneMatch the first time a type and read key meet, then fills its forward or
	 * reverse side from the line; a later line with the same key, type and direction overwrites
	 * those values. The shared flag is set only on creation.
	 */
	private static OneMatch populateAmatch(File fastaFile, Map<String, Map<String, OneMatch>> result, String line, boolean isASharedMatch) {
		String[] items = line.trim().split("\\s+");
		

		String thisRead = items[4].trim();
		String name = thisRead.substring(0, thisRead.length() - 2);
		String fullName = items[4].trim();
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp? items[9].trim() : items[8].trim();
		if(!result.containsKey(type))
			result.put(type, new HashMap<String, OneMatch>());
		Map<String,OneMatch> matches = result.get(type);
		if(!matches.containsKey(name)) {
			OneMatch aMatch =new OneMatch();
			if(isASharedMatch) {
				aMatch.setSharedMatch(true);
			}
			aMatch.setName(name);
			matches.put(name, aMatch);
		}
		OneMatch aMatch = matches.get(name);
		if(isRevComp) {
			aMatch.setReverseExist(true);
			// Column 0 is the score, 1 the mismatch value and 5 and 6 the read coordinates; on
			// complement lines the target start comes from column 12 and the end from column 11,
			// swapped compared with the forward columns 9 and 10.
			aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
			aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
			aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
			aMatch.setReverseFullName(fullName);
			aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
			aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
			aMatch.setReverseMisMatch(Double.valueOf(items[1].trim()));
		} else {
			aMatch.setForwardExist(true);
			aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
			aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
			aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
			aMatch.setForwardFullName(fullName);
			aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
			aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
			aMatch.setForwardMisMatch(Double.valueOf(items[1].trim()));
		} 
		return aMatch;
	}

	/**
	 * Sends cross_match output into a temporary file that stays until the JVM exits, so both
	 * filterResult and ParseResult can read it afterwards. The redirection needs a shell, so the
	 * command runs through bash -c with every path quoted.
	 */
	private static File runCrossMatch(File fastaFile, File hapFile) throws Exception {
		File tmpFile = File.createTempFile("out", "txt");
		tmpFile.deleteOnExit();
		String cmd = "/genome/bin/cross_match -masklevel 101 -minmatch 30 -minscore " + MIN_SCORE + " " + 
					shellQuote(fastaFile.getAbsolutePath())  + " " +
					shellQuote(hapFile.getAbsolutePath())  +
					" > " + shellQuote(tmpFile.getAbsolutePath()) ;
		System.out.println(cmd);
		String[] commandArray = new String[3];
		commandArray[0] =  "bash";
		commandArray[1] =  "-c";
		commandArray[2] = cmd;
		SystemCommand command = new SystemCommand( commandArray, null, false);
		
		System.out.println("running cross_match...");
		command.makeItSo();
		System.out.println("done cross_match...");
		

		return tmpFile;
		
	}

	//wraps a path in single quotes so bash takes it as one literal word
	private static String shellQuote(String s) {
		// Each embedded single quote closes the quoting, adds an escaped quote and reopens it, so
		// /data/it's.fa becomes '/data/it'\''s.fa'.
		return "'" + s.replace("'", "'\\''") + "'";
	}
	

	/*
	 * sums the scores of each read per type and keeps, for every read,
	 * the type(s) with the best summed score.
	 * each line represents one match 
	 */
	private static Map<String, List<String>> filterResult(File matchResult)
			throws Exception {
		
		//name:type:sumScore
		Map<String, Map<String, Integer>> readsMap = 	new HashMap<String, Map<String, Integer>>();
		// The reader is closed in the finally block even when a line fails to parse.
		BufferedReader indexReader = new BufferedReader(
				new FileReader(matchResult));

		String line = null;
		
		int lineCount = 0;
		try {
				
				
				while ((line = indexReader.readLine()) != null) {
					lineCount++;
					if(line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12  ) {
						//0	0.67	0.00	0.00	KU6200328:2492/2.5	40	276	302	D00600_UGM-14-451	C	1	156	42
						String[] items = line.trim().split("\\s+");
						updateReadMap( readsMap, items);
					}
				}
				
			
		    } finally {
				indexReader.close();
			}
		
		//analyze
		Map<String, List<String>> readsMatches = 	
				new HashMap<String, List<String>>();
		// For example, a read with lines for type A scoring 80 and 70 and one line for B scoring
		// 120 sums to A=150 and B=120, so only A is kept.
		for(String readName : readsMap.keySet()) {
			readsMatches.put(readName, getBestMatchingTypes(readsMap.get(readName), readName));
		}
	
		return readsMatches;
	}
	
	/**
	 * Inverts the type-to-score map into score-to-types, then returns every type holding the
	 * highest score; with A=150 and B=150 both are returned and the tie is printed.
	 */
	private static List<String> getBestMatchingTypes(Map<String, Integer> allMap, String readName) {
		Map<Integer, List<String> > mapByScore = new HashMap<Integer, List<String> >();
		for(String type : allMap.keySet()) {
			if(!mapByScore.containsKey(allMap.get(type)))
				mapByScore.put(allMap.get(type), new ArrayList<String>());
			mapByScore.get(allMap.get(type)).add(type);
		}
		List<String> results = new ArrayList<String>();
		Object[] num = mapByScore.keySet().toArray();
		// Arrays.sort orders the boxed Integer keys ascending, so the last element is the highest
		// score; allMap is never empty because a read enters readsMap only together with a score.
		Arrays.sort(num);
		results.addAll(mapByScore.get(num[num.length -1]));
		if( mapByScore.get(num[num.length -1]).size() > 1){
			System.out.println(readName + " best score on 2 types");
			for(String	type : mapByScore.get(num[num.length -1])) {
				System.out.println(type);
			}
			return results;
		}else
			return results;
	}

	private static void updateReadMap( Map<String, Map<String, Integer>> readsMap, String[] items) {
		String name = items[4].trim().substring(0, items[4].trim().length() - 2);
		boolean isRevComp = items[8].trim().equals("C");
		String type = isRevComp? items[9].trim() : items[8].trim();
		// A score column that is not an integer throws NumberFormatException and stops the whole
		// filter.
		Integer score = Integer.valueOf(items[0].trim());

		if(!readsMap.containsKey(name))
			readsMap.put(name, new HashMap<String,  Integer>());
		if(!readsMap.get(name).containsKey(type) )
			readsMap.get(name).put(type, 0);
		int newScore = readsMap.get(name).get(type) + score;
		readsMap.get(name).put(type, newScore);
		
	}

	private static List<String> filterResult(String matchResult) {
		List<String> results = new ArrayList<String>();
		String[] lines = matchResult.split("\n");
		for(String line: lines) {
			if(line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12  )
				results.add(line);
		}
		return results;
	}

	private static Map<String, Map<String, OneMatch>> ParseResult(
			List<String> filteredResult) {
		Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();
		for(String line: filteredResult) {
			if(line.indexOf(LABEL) > 0 &&line.trim().split("\\s+").length >= 12  ) {
				String[] items = line.trim().split("\\s+");
				

				String name = items[4].trim().substring(0, items[4].trim().length() - 2);
				boolean isRevComp = items[8].trim().equals("C");
				String type = isRevComp? items[9].trim() : items[8].trim();
				if(!result.containsKey(type))
					result.put(type, new HashMap<String, OneMatch>());
				Map<String,OneMatch> matches = result.get(type);
				if(!matches.containsKey(name)) {
					OneMatch aMatch =new OneMatch();
					aMatch.setName(name);
					matches.put(name, aMatch);
				}
				OneMatch aMatch = matches.get(name);
				if(isRevComp) {
					aMatch.setReverseExist(true);
					aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
					aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
					aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
					aMatch.setReverseMisMatch(Double.valueOf(items[1].trim()));
				} else {
					aMatch.setForwardExist(true);
					aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
					aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
					aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
					aMatch.setForwardMisMatch(Double.valueOf(items[1].trim()));
				} 
			}
		}
		return result;
	}

	/**
	 * Appends rows for one sample to builder: sample, type, pair count, average mismatch, average
	 * score and shared count, matching the header written in main.
	 */
	private static void summarize(File fasta, Map<String, Map<String, OneMatch>> result, StringBuilder builder, File fastaq, File assemblyDir, boolean doAssemble, boolean isPairedReads) throws Exception {
		
		Map<String, List<OneMatch>> effectiveMatchesByType = 
				new HashMap<String, List<OneMatch>>();
		Map<Integer, List<String>> orgnizedTypes = 	 
				new HashMap<Integer, List<String>>(); 
		int roundNum = 0;
		if(result.size() == 0) {
			// A sample with no kept alignments still gets a row holding only its name; if
			// alignments exist but no type passes the threshold, the sample gets no row.
			builder.append(fasta.getName().substring(0, fasta.getName().length()-9));
			builder.append("\n");
		} else {	
			for(String type : result.keySet()) {
				Map<String, OneMatch> matches = result.get(type);
				List<OneMatch> effectiveMatches = new ArrayList<OneMatch>();
				int count = 0;
				for(OneMatch match : matches.values()) {
					// Only reads aligned in both directions to this type count towards its pair
					// count.
					if(match.isForwardExist() && match.isReverseExist()) {
						effectiveMatches.add(match);
						count++;
					}
				}
				if(count > 0) {
					effectiveMatchesByType.put(type, effectiveMatches);
					
					// Groups types by pair count so that rows can be emitted from best-supported
					// to least.
					if(!orgnizedTypes.containsKey(count))
						orgnizedTypes.put(count, new ArrayList<String>());
					orgnizedTypes.get(count).add(type);
				}
			}
			Object[] num = orgnizedTypes.keySet().toArray();
			Arrays.sort(num);
			int imageCount = 0;
			// Walks the counts from highest to lowest; with A=15, B=15 and C=8, A and B are
			// written (in their list order) and C is dropped as not above 10.
			for(int i = num.length - 1; i >= 0; i--){
				int c = (int) num[i];
				if(c > MIN_NUM_PAIRS_OUTPUT){
					for(String t : orgnizedTypes.get(c)){
						// roundNum is 0 here, so every reported row takes this branch and includes
						// the shared count.
						if(roundNum == 0) {
							String info = fasta.getName().substring(0, fasta.getName().length()-9) + "\t" + t + "\t" + c + "\t";
							builder.append(info);
							builder.append(getStatistics(effectiveMatchesByType.get(t), roundNum));
							builder.append("\t");
							builder.append(getSharedCount(effectiveMatchesByType.get(t)));
							builder.append("\n");
							 
							imageCount++;	
							// Each reported type gets its own subdirectory under assemblyDir, and
							// ParseFastaByHapType.convert receives at most 300 of that type's read
							// names.
							if(doAssemble) {
								File typeDir = new File( assemblyDir ,t);
							
								File phdDir = ParseFastaByHapType.makeDirs(typeDir);
								
								
								ParseFastaByHapType.convert(phdDir, toListOfNames( effectiveMatchesByType.get(t)), fastaq, null);
							}
						}
						else {
							String info = fasta.getName().substring(0, fasta.getName().length()-9) + "\t" + t + "\t" + c + "\t";
							builder.append(info);
							builder.append(getStatistics(effectiveMatchesByType.get(t), roundNum));
							builder.append("\n");
							imageCount++;
							if(doAssemble) {
								File typeDir = new File( assemblyDir ,t);
								File phdDir = ParseFastaByHapType.makeDirs(typeDir);
				
								ParseFastaByHapType.convert(phdDir, toListOfNames( effectiveMatchesByType.get(t)), fastaq, null);
							}
						}
						
						
						
					}
				}
			}
			//	Coord	prob	count	average mismatch	average score	shared count
		}
	
	}

	/**
	 * Counts the matches whose read tied between types in filterResult.
	 */
	private static int getSharedCount(List<OneMatch> list) {
		int count = 0;
		for(OneMatch match : list) {
			if(match.isSharedMatch())
				count++;
		}
		return count;
	}

	/**
	 * Keeps names in list order and stops at 300, capping how many reads go to assembly per type.
	 */
	private static List<String> toListOfNames(List<OneMatch> matches) {
		
		List<String> names = new ArrayList<String>();
		for(OneMatch matche : matches) {
			names.add(matche.getName());
			if(names.size() >= 300)
				break;
		}
		return names;
	}

	/**
	 * In round 0 both sides of every match are summed and divided by twice the list size. For
	 * example, mismatches 0.5+1.0 and 0.3+0.2 give 2.0/4=0.5, and scores 100+90+80+110 give
	 * 380/4=95, using integer division. Callers pass only non-empty lists.
	 */
	private static String getStatistics(List<OneMatch> list, int roundNum) {
		
		double mismatch = 0;
		int score = 0;
		for(OneMatch match : list) {
			if(roundNum == 0) {
				mismatch += match.getForwardMisMatch();
				mismatch += match.getReverseMisMatch();
				score += match.getForwardScore();
				score += match.getReverseScore();
			} else {
				mismatch += match.isForwardExist()? match.getForwardMisMatch(): match.getReverseMisMatch();
				score += match.isForwardExist()? match.getForwardScore(): match.getReverseScore();
			}
		}
		int total = list.size();
		if(roundNum == 0)
			total = total + total;
		String out = roundTwoDecimals(mismatch/new Double(total).doubleValue())+ "\t";
				
		out += score/total;
		return  out;
	}
	/**
	 * The ROOT locale forces a '.' separator so Double.valueOf can parse the text; the default
	 * HALF_EVEN rounding turns 0.125 into 0.12, and trailing zeros are dropped.
	 */
	private static double roundTwoDecimals(double d) {
    	DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
    	return Double.valueOf(twoDForm.format(d));
	}

}
