/*
 * Gives each cell line a type name by encoding seven gene-content calls as a 0/1 code and looking
 * that code up in a key table. parseSnpResult reads a whitespace-separated table with a header row
 * and encodes each cell line through getAnswer and translate. parseKey builds the code → type map
 * from the key file. main writes one cellLine, tab, type line per cell line to args[2], using
 * "Unknown" when no key matches.
 */
package misc;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompareKeyForGeneContent {

	/** The Constant N_READ_RESULT. */
	private static final String N_READ_RESULT = "?";

	/** The Constant PRESENT_AND_POSITIVE_RESULT. */
	private static final String PRESENT_AND_POSITIVE_RESULT = "p+";
	
	private static final String PRESENT_AND_NEGATIVE_RESULT = "p-";

	/** The Constant ABSENT_RESULT. */
	private static final String ABSENT_RESULT = "n";
	
	private static final String PRESENT_RESULT = "p";
	
	public static void main(String [] args) throws Exception {
		File snpResultFile = new File(args[0]);
		File keyFile = new File(args[1]);
		File resultFile = new File(args[2]);
		
		Map<String, String> snpResultMap = parseSnpResult(snpResultFile);
		Map<String, String> keyMap = parseKey(keyFile);
		StringBuilder builder = new StringBuilder();
		for (String cellLine : snpResultMap.keySet()) {
			// A code containing "?" never matches, since parseKey builds codes only from "1" and
			// "0".
			if (keyMap.containsKey(snpResultMap.get(cellLine))) {
				builder.append(cellLine).append("\t").append(keyMap.get(snpResultMap.get(cellLine))).append("\n");
			} else {
				System.out.println("No key for " + cellLine + " " + snpResultMap.get(cellLine));
				builder.append(cellLine).append("\t").append("Unknown").append("\n");
			}
			
		}
		
		FileManager.writeTextFile(resultFile, builder.toString(), true);
	}
	
	/**
	 * Skips the header line; each row is a type name then whitespace-separated marks, where "+"
	 * gives "1" and anything else "0", e.g. "T1 + - +" gives "101". Types sharing a code are
	 * joined as "T1/T2", and the whole map is echoed to standard output.
	 */
	private static Map<String, String> parseKey(File keyFile) {
		
		Map<String, String> keyMap = new LinkedHashMap<String, String>();
		String [] data = FileManager.readTextFile(keyFile).split("\n");
		String type = null;
		String key = null;
		for (int i = 1; i < data.length; i++) {
			
			String [] info = data[i].split("\\s+");
			type = info[0];
			key = "";
			for (int j = 1; j  < info.length; j++) {
				key += info[j].trim().equals("+") ? "1" : "0";
			}
			
			if (keyMap.containsKey(key)) {
				keyMap.put(key, keyMap.get(key) + "/" + type);
			} else {
				keyMap.put(key, type);
			}
		}
		
		for (String k : keyMap.keySet()) {
			System.out.println(k + " " + keyMap.get(k));
		}
		
		return keyMap;
	}
	
	private static Map<String, String> parseSnpResult(File snpResultFile) {
		Map<String, String> snpResultMap = new LinkedHashMap<String, String>();
		
		String [] data = FileManager.readTextFile(snpResultFile).split("\n");
		
		Map<String, Map<String, String>> rawDataMap = new LinkedHashMap<String, Map<String, String>>();
		// Column names come from the trimmed header; each data row needs at least as many tokens,
		// its first token is the cell line, and a repeated cell line replaces the earlier row.
		String [] header = data[0].trim().split("\\s+");
		
		for (int i = 1; i < data.length; i++) {
			String [] info = data[i].split("\\s+");
			
			rawDataMap.put(info[0], new HashMap<String, String>());
			for (int j = 1 ; j < header.length; j++) {
				rawDataMap.get(info[0]).put(header[j], info[j].trim());
			}
		}
		
		String answer = null;
		for (String cellLine : rawDataMap.keySet()) {
			answer = getAnswer(rawDataMap.get(cellLine));
			snpResultMap.put(cellLine, answer);
		}
		
		return snpResultMap;
	}
	
	/**
	 * Code positions follow this fixed gene order, so the key file's mark columns must use the
	 * same order; all seven columns must exist in the header, since a missing one passes null to
	 * translate.
	 */
	private static String getAnswer(Map<String, String> snpResult) {
		String answer = "";
		answer += translate(snpResult.get("2DL2"));
		answer += translate(snpResult.get("2DL3"));
		answer += translate(snpResult.get("2DP1"));
		answer += translate(snpResult.get("2DS2"));
		answer += translate(snpResult.get("2DS35"));
		answer += translate(snpResult.get("3DL1"));
		answer += translate(snpResult.get("3DS1"));
		
		return answer;
	}
	
	private static String translate(String info) {
		// "p+" anywhere or exactly "p" (any case) gives "1"; "p-" anywhere or exactly "n" gives
		// "0"; anything else is printed and becomes "?". The "p+" test runs first, so a value
		// containing both counts as "1".
		if (info.indexOf(PRESENT_AND_POSITIVE_RESULT) > -1 || info.equalsIgnoreCase(PRESENT_RESULT) ) {
			return "1";
		} else if (info.indexOf(PRESENT_AND_NEGATIVE_RESULT ) > -1 || info.equalsIgnoreCase(ABSENT_RESULT)) {
			return "0";
		} else {
			System.out.println("can not translate " +info);
		}
		
		return N_READ_RESULT;
	}
	
}
