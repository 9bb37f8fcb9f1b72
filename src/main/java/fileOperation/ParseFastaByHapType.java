/*
 * Assigns reads in a FASTA file to haplotype types by running the external cross_match aligner
 * against a reference FASTA and parsing its text report. runCrossMatch produces the report,
 * ParseResult folds alignment lines into one OneMatch per read pair, and orgnizeResult picks one
 * type per read and groups read names by type. startType prints per-type counts in
 * reference-header order, while getReadsByGene returns the grouping; convert separately writes
 * selected FASTQ records as phd files.
 */
package fileOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.OsHelper;

public class ParseFastaByHapType {
	
	private static final int MIN_HIT = 10;
	/**
	 * ParseResult treats a report line as an alignment line only when it contains this marker
	 * after its first character.
	 */
	static String LABEL = "000000";
	
	public static void main(String[] args) throws Exception {		
		File fastaFile = new File(args[0]);
		File hapTypeFile = new File(args[1]);
		File assemblyDir = new File(args[2]);
		File fastaqFile = new File(args[3]);
		
		startType(fastaFile, hapTypeFile, assemblyDir, fastaqFile);
	}	
	
	public static Map<String, List<String>> getReadsByGene(File fastaFile, File hapFile) throws Exception{
		String matchResult = runCrossMatch(fastaFile, hapFile);	
		Map<String, OneMatch> result = ParseResult(matchResult);	
		Map<String, List<String>> resultByType = orgnizeResult(result);	
		return resultByType;
	}

	public static void startType(File fastaFile, File hapFile, File assemblyDir, File fastaqFile) throws Exception {	
		String matchResult = runCrossMatch(fastaFile, hapFile);	
		Map<String, OneMatch> result = ParseResult(matchResult);	
		Map<String, List<String>> resultByType = orgnizeResult(result);	
		output(resultByType, hapFile, assemblyDir, fastaqFile);
	}
	
	/**
	 * When both directions hit and disagree, the direction with fewer mismatches wins and a tie
	 * goes to the reverse type. The final else assumes a reverse hit, which holds because
	 * ParseResult creates an entry only while setting a direction.
	 */
	private static Map<String, List<String>> orgnizeResult(Map<String, OneMatch> result) throws Exception {
		Map<String, List<String>> resultByType = new HashMap<String, List<String>>();
		for(String name:result.keySet()){			
			OneMatch aMatch = result.get(name);
			String type = null;
			if(aMatch.isForwardExist() && aMatch.isReverseExist()){
				String type1 = aMatch.getForwardType();
				String type2 = aMatch.getReverseType();
				if(type1.equals(type2)){
					type = type1;
				}else{
					if(aMatch.getForwardMisMatch() < aMatch.getReverseMisMatch()){
						type = type1;
					}else{
						type = type2;
					}
				}
			}else if(aMatch.isForwardExist()){
				type = aMatch.getForwardType();
			}else {
				type = aMatch.getReverseType();
			}
			if(!resultByType.containsKey(type)){
				resultByType.put(type, new ArrayList<String>());
			}
			resultByType.get(type).add(name);
		}		
		return resultByType;
	}

	/**
	 * Walks reference headers in file order and prints type and read count only for types that got
	 * at least one read, so output order follows the reference file, not the HashMap.
	 */
	private static void output(Map<String, List<String>> result, File hapFile, File assemblyDir, File fastaqFile) throws Exception {
		Map<String, String> types = getAllTypes(hapFile);
		for (String type:types.keySet()) {
			if (result.containsKey(type)) {
				String name = formatTypeName(type);
				System.out.println(name+"\t"+result.get(type).size());
			}
		}
	}

	/**
	 * Streams a four-line FASTQ: a selected header (minus '@' and its last two characters) sets
	 * isSeq, the next line becomes the sequence, the lone '+' clears isSeq and the following line
	 * is the quality. Once both are set a phd file is written and state resets. Unselected records
	 * only overwrite qualityChars, and since sequence stays null nothing is written for them.
	 */
	public static void convert(File phdDir,List<String> fNames, File fastaqFile, String prefix) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(fastaqFile));
		try {
			String name = null;
			String sequence = null;
			String qualityChars = null;
			String line;
			boolean isSeq = false;
			while ((line = reader.readLine()) != null) {				
				if (line.startsWith("@") && fNames.contains(line.trim().substring(1, line.trim().length()-2))) {
					name = ConvertFastaQdataMiSeq.generateName(line.trim().substring(1));
					qualityChars = null;
					isSeq = true;
				} else if (line.startsWith("+") && line.trim().length()==1) {
					isSeq = false;
				} else if (isSeq) {
					sequence = line.trim();
				} else {
					qualityChars = line.trim();
				}				
				if (sequence != null && qualityChars != null) {
					ConvertFastaQdataSelect.writePhdFile(phdDir, (prefix==null?name:prefix + "-" + name), sequence,qualityChars);
					sequence = null;
					qualityChars = null;
					name = null;
					isSeq = false;
				}				
			}
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Creates the three working directories under outputRoot when absent but returns only phd_dir.
	 */
	public static File makeDirs(File outputRoot) {
		File phdDir = new File(outputRoot, "phd_dir");
		File assemblyDir = new File(outputRoot, "assembly");
		File chromatDir = new File(outputRoot, "chromat_dir");	
		if(!phdDir.isDirectory()) phdDir.mkdirs();
		if(!assemblyDir.isDirectory()) assemblyDir.mkdirs();
		if(!chromatDir.isDirectory()) chromatDir.mkdirs();
		return phdDir;
	}

	private static String formatTypeName(String type) {
		return type;
	}
	
	private static Object getName(String t, Map<String, String> types) {
		for(String name:types.keySet()){
			if(types.get(name).equals(t)) return name;
		}		
		return null;
	}

	/**
	 * Maps each header's first token to its second token, or to itself when alone; e.g. '>A1 grpX'
	 * gives A1 to grpX.
	 */
	private static Map<String, String> getAllTypes(File hapFile) {
		Map<String, String> types = new LinkedHashMap<String, String>();
		String[] lines = FileManager.readTextFile(hapFile).split("\n");
		for (String line : lines) {
			if (line.startsWith(">")) {
				String[] items = line.substring(1).split("\\s+");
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
	 * Qualifying lines need at least 12 fields: field 0 score, field 1 mismatch value, field 4
	 * read name. Dropping two trailing characters merges mates, e.g. 'abc/1' and 'abc/2' become
	 * 'abc'. A 'C' in field 8 marks a reverse-complement hit whose type is field 9; otherwise
	 * field 8 is the type. A later line for the same read and direction overwrites the earlier
	 * one.
	 */
	private static Map<String, OneMatch> ParseResult(String matchResult) {
		String[] lines = matchResult.split("\n");		
		Map<String, OneMatch> result = new HashMap<String, OneMatch>();
		for (String line : lines) {
			if (line.indexOf(LABEL) > 0) {
				if (line.trim().split("\\s+").length >= 12) {
					String[] items = line.trim().split("\\s+");
					String thisRead = items[4].trim();
					String name = thisRead.substring(0, thisRead.length() - 2);
					if (!result.containsKey(name)) {
						OneMatch aMatch = new OneMatch();
						aMatch.setName(name);
						result.put(name, aMatch);
					}
					OneMatch aMatch = result.get(name);
					boolean isRevComp = items[8].trim().equals("C");
					String type = (isRevComp ? items[9].trim() : items[8].trim());					
					if(isRevComp){
						aMatch.setReverseExist(true);
						aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
						aMatch.setReverseType(type);
						aMatch.setReverseMisMatch(Double.valueOf(items[1].trim()) );
					}else{
						aMatch.setForwardExist(true);
						aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
						aMatch.setForwardType(type);
						aMatch.setForwardMisMatch( Double.valueOf(items[1].trim()));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Runs cross_match with default settings from a fixed path and returns its captured output.
	 */
	private static String runCrossMatch(File fastaFile, File hapFile) {
		String cmd = "/genome/bin/cross_match " + fastaFile.getAbsolutePath() + " " + hapFile.getAbsolutePath();		
		String data = OsHelper.excuteCommand(cmd);
		return data;
	}
}
