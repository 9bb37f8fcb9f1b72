/*
 * Types a FASTA read file against each reference file in a directory by running the external
 * cross_match aligner and ranking references by how many reads hit them. startType drives it:
 * runCrossMatch returns raw text, ParseKirResult or ParseResult turns that text into a
 * reference→read-name→OneMatch map, and output ranks the map using display names from getAllTypes.
 * A looser second round runs only when the strict first one finds too few hits.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.OsHelper;

public class ParseFastaByKirSeq {
	/**
	 * If the highest count in a round is below this, output reports that more typing is needed.
	 */
	private static final int MIN_HIT=10;
	/**
	 * Sent to cross_match as -minscore; ParseKirResult also keeps only hits scoring strictly above
	 * it.
	 */
	static int MIN_SCORE = 40;
	static String LABEL = "M00116";

	public static void main(String[] args) throws Exception {
		File fastaFile = new File(args[0]);
		File hapTypeRoot = new File(args[1]);
		startType(fastaFile, hapTypeRoot);
	}

	public static void startType(File fastaFile, File hapTypeRoot) {
		for (File hapFile : hapTypeRoot.listFiles()) {
			// Names need only end in "fa". The header prints without a newline, so the first
			// ranked type shares its line.
			if (!hapFile.getName().endsWith("fa"))continue;
			System.out.print("---------" + hapFile.getName());
			String matchResult = runCrossMatch(fastaFile, hapFile);
			// KIR references use the score-filtered parse; all others use ParseResult.
			Map<String, Map<String, OneMatch>> result = hapFile.getName().startsWith("kir")
					? ParseKirResult(matchResult) : ParseResult(matchResult);
			// Round 0 counts reads hit in both orientations; only if it returns true does round 1
			// count reads hit in either.
			boolean needMoreTyping=output(result, hapFile, 0);
			if (needMoreTyping)output(result, hapFile, 1);
		}
	}

	/**
	 * Groups references by read count, replaces each with its display name and prints the groups
	 * from highest count to lowest. Returns true when nothing was counted or the top count is
	 * below MIN_HIT: a top count of 7 returns true, and a top count of 12 returns false.
	 */
	private static boolean output(Map<String, Map<String, OneMatch>> result, File hapFile, int roundNum) {
		Map<String, String> types = getAllTypes(hapFile);
		Map<Integer, List<String>> orgnizedTypes = new HashMap<>();
		for (String type : result.keySet()) {
			Map<String, OneMatch> matches = result.get(type);
			int count = 0;
			for (OneMatch match : matches.values())
				if (roundNum == 0 && match.isForwardExist() && match.isReverseExist()) {
					count++;
				} else if (roundNum > 0 && (match.isForwardExist() || match.isReverseExist())) {
					count++;
				}
			if (count > 0) {
				if (!orgnizedTypes.containsKey(count))
					orgnizedTypes.put(count, new ArrayList<>());
				orgnizedTypes.get(count).add(types.get(type));
			}
		}
		Object[] num = orgnizedTypes.keySet().toArray();
		Arrays.sort(num);
		for (int i = num.length - 1; i >= 0; i--) {
			int c = (int) num[i];
			for (String t : orgnizedTypes.get(c)){
				if (roundNum == 0){
					System.out.println("\t" + t + "\t" + c + " pairs");
				}else{
					System.out.println("\t**" + t + "\t" + c + " single direction ");					
				}
			}
		}
		if (num.length == 0 || (int)num[num.length-1]<MIN_HIT){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Maps each header's first token to its second, e.g. ">seq1 typeA" gives seq1→typeA; a
	 * one-token header maps to itself. The keys match the reference names parsed from cross_match
	 * lines.
	 */
	private static Map<String, String> getAllTypes(File hapFile) {
		Map<String, String> types = new HashMap<>();
		for (String line : FileManager.readTextFile(hapFile).split("\n")) {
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

	private static Map<String, Map<String, OneMatch>> ParseKirResult(String matchResult) {
		String[] lines = matchResult.split("\n");
		Map<String, Map<String, OneMatch>> result = new HashMap<>();
		for (String line : lines) {
			// Skips lines that lack LABEL or start with it, and lines with fewer than 12 fields,
			// so the fixed indexes below stay in range.
			if (line.indexOf(LABEL) <= 0)
				continue;
			if (line.trim().split("\\s+").length < 12)
				continue;
			String[] items = line.trim().split("\\s+");
			if (Integer.valueOf(items[0]) <= MIN_SCORE)
				continue;
			String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
			// Dropping the last two characters lets reads that differ only there share one
			// OneMatch, so both its forward and reverse flags can be set.
			String name = thisRead.substring(0, thisRead.length() - 2);
			// A "C" in field 8 marks a reverse-complement hit, and the reference name then moves
			// to field 9.
			boolean isRevComp = items[8].trim().equals("C");
			String type = isRevComp ? items[9].trim() : items[8].trim();
			if (!result.containsKey(type))
				result.put(type, new HashMap<>());
			Map<String, OneMatch> matches = result.get(type);
			if (!matches.containsKey(name)) {
				OneMatch aMatch = new OneMatch();
				aMatch.setName(name);
				matches.put(name, aMatch);
			}
			OneMatch aMatch = matches.get(name);
			if (isRevComp) {
				aMatch.setReverseExist(true);
				aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
			} else {
				aMatch.setForwardExist(true);
				aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
			}
		}
		return result;
	}

	private static Map<String, Map<String, OneMatch>> ParseResult(String matchResult) {
		String[] lines = matchResult.split("\n");
		Map<String, Map<String, OneMatch>> result = new HashMap<>();
		for (String line : lines) {
			if (line.indexOf(LABEL) <= 0)
				continue;
			if (line.trim().split("\\s+").length < 12)
				continue;
			String[] items = line.trim().split("\\s+");
			// Fields 1 to 3 must each be exactly the string 0.00; unlike ParseKirResult, no score
			// filter applies here.
			if (!items[1].equals("0.00"))
				continue;
			if (!items[2].equals("0.00"))
				continue;
			if (!items[3].equals("0.00"))
				continue;
			String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
			String name = thisRead.substring(0, thisRead.length() - 2);
			boolean isRevComp = items[8].trim().equals("C");
			String type = isRevComp ? items[9].trim() : items[8].trim();
			if (!result.containsKey(type))
				result.put(type, new HashMap<>());
			Map<String, OneMatch> matches = result.get(type);
			if (!matches.containsKey(name)) {
				OneMatch aMatch = new OneMatch();
				aMatch.setName(name);
				matches.put(name, aMatch);
			}
			OneMatch aMatch = matches.get(name);
			if (isRevComp) {
				aMatch.setReverseExist(true);
				aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
			} else {
				aMatch.setForwardExist(true);
				aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
			}
		}
		return result;
	}

	private static String runCrossMatch(File fastaFile, File hapFile) {
		String cmd = "/genome/bin/cross_match -masklevel 101 -minscore " + MIN_SCORE + " " + fastaFile.getAbsolutePath()
				+ " " + hapFile.getAbsolutePath();
		String data = OsHelper.excuteCommand(cmd);

		return data;
	}

}
