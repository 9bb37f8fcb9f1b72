/*
 * Tallies how well reads align to haplotype sequences at three loci. startQC runs cross_match of a
 * read FASTA against a haplotype FASTA. ParseResult folds the alignment lines into one OneMatch
 * per read name and subject, holding separate forward and reverse hits. output counts each hit by
 * locus as good, bad or neither, taking the locus from getAllTypes, which maps each subject name
 * to the type name in the haplotype file's headers.
 */
package fileOperation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import misc.FileManager;
import misc.OsHelper;

public class CrossMatchHapTypeForQC {

	private static final int MIN_HIT = 10;
	/**
	 * A hit is good when it spans at least MIN_GOOD_SIZE bases with a mismatch figure of at most
	 * MIN_MISMATCH, and bad when it spans under SMALL_SIZE or exceeds BIG_MISMATCH. A hit of 60
	 * bases with a mismatch of 3 is neither, yet still counts in its locus total.
	 */
	static int MIN_GOOD_SIZE = 80;
	static double MIN_MISMATCH = 2;
	static int SMALL_SIZE = 50;
	static double BIG_MISMATCH = 5;
	/**
	 * Only cross_match lines containing this label after their first character are parsed.
	 */
	static String LABEL = "M00116";
	/**
	 * Printed as the denominator of the matched count; it is not computed from the input.
	 */
	static int TOTAL = 10000;

	public static void main(String[] args) throws Exception {
		File fastaFile = new File(args[0]);
		File hapTypeF = new File(args[1]);
		startQC(fastaFile, hapTypeF);

	}

	public static void startQC(File fastaFile,File hapType) {

		String matchResult = runCrossMatch(fastaFile, hapType);
		Map<String, Map<String, OneMatch>> result = ParseResult(matchResult);
		output(result, hapType);
	}

	/**
	 * The forward and reverse hits of one read count as two. The locus is chosen by the prefix of
	 * the mapped type name: DPA1, DPB1 or DQB1. A hit of any other type adds to matchCount only.
	 * Every subject in the result must appear in the haplotype headers, because the value of
	 * types.get is used directly.
	 */
	private static void output(Map<String, Map<String, OneMatch>> result, File hapFile) {
		int matchCount = 0;
		int dpaCount = 0;
		int dpbCount = 0;
		int dqbCount = 0;
		int dpaGoodCount = 0;
		int dpaBadCount = 0;
		int dpbGoodCount = 0;
		int dpbBadCount = 0;
		int dqbGoodCount = 0;
		int dqbBadCount = 0;
		Map<String, String> types = getAllTypes(hapFile);
		for(String type : result.keySet()){
			Map<String, OneMatch> matches = result.get(type);
			for (OneMatch  match : matches.values()) {
				if(match.isForwardExist()){
					matchCount++;
					if (types.get(type).startsWith("DPA1")) {
						dpaCount++;
						if (match.getForwardMatchSize() >= MIN_GOOD_SIZE && match.getForwardMisMatch() <= MIN_MISMATCH) {
							dpaGoodCount++;
						} else {
							if (match.getForwardMatchSize() < SMALL_SIZE || match.getForwardMisMatch() > BIG_MISMATCH) {
								dpaBadCount++;
							}
						}
					} else if (types.get(type).startsWith("DPB1")) {
						dpbCount++;
						if (match.getForwardMatchSize() >= MIN_GOOD_SIZE && match.getForwardMisMatch() <= MIN_MISMATCH) {
							dpbGoodCount++;
						} else {
							if (match.getForwardMatchSize() < SMALL_SIZE || match.getForwardMisMatch() > BIG_MISMATCH) {
								dpbBadCount++;
							}
						}
					} else if (types.get(type).startsWith("DQB1")) {
						dqbCount++;
						if (match.getForwardMatchSize() >= MIN_GOOD_SIZE && match.getForwardMisMatch() <= MIN_MISMATCH) {
							dqbGoodCount++;
						} else {
							if (match.getForwardMatchSize() < SMALL_SIZE || match.getForwardMisMatch() > BIG_MISMATCH) {
								dqbBadCount++;
							}
						}
					}
				}
				if(match.isReverseExist()){
					matchCount++;
					if (types.get(type).startsWith("DPA1")) {
						dpaCount++;
						if (match.getReverseMatchSize() >= MIN_GOOD_SIZE && match.getReverseMisMatch() <= MIN_MISMATCH) {
							dpaGoodCount++;
						} else {
							if (match.getReverseMatchSize() < SMALL_SIZE || match.getReverseMisMatch() > BIG_MISMATCH) {
								dpaBadCount++;
							}
						}
					} else if (types.get(type).startsWith("DPB1")) {
						dpbCount++;
						if (match.getReverseMatchSize() >= MIN_GOOD_SIZE && match.getReverseMisMatch() <= MIN_MISMATCH) {
							dpbGoodCount++;
						} else {
							if (match.getReverseMatchSize() < SMALL_SIZE || match.getReverseMisMatch() > BIG_MISMATCH) {
								dpbBadCount++;
							}
						}
					} else if (types.get(type).startsWith("DQB1")) {
						dqbCount++;
						if (match.getReverseMatchSize() >= MIN_GOOD_SIZE && match.getReverseMisMatch() <= MIN_MISMATCH) {
							dqbGoodCount++;
						} else {
							if (match.getReverseMatchSize() < SMALL_SIZE || match.getReverseMisMatch() > BIG_MISMATCH) {
								dqbBadCount++;
							}
						}
					}

				}
			}
		}
		System.out.println("\tTotal matched to Locus reads count " + matchCount + " out of " + TOTAL);
		System.out.println("\t\tDPA1 total=" + dpaCount+
				" good reads=" + dpaGoodCount + ", bad reads=" + dpaBadCount);
		System.out.println("\t\tDPB1 total=" + dpbCount+
				" good reads=" + dpbGoodCount + ", bad reads=" + dpbBadCount);
		System.out.println("\t\tDQB1 total=" + dqbCount+
				" good reads=" + dqbGoodCount + ", bad reads=" + dqbBadCount);
	}

	private static Map<String, String> getAllTypes(File hapFile) {
		Map<String, String> types = new HashMap<String, String>();
		String[] lines = FileManager.readTextFile(hapFile).split("\n");
		for(String line : lines){
			if(line.startsWith(">")){
				// Maps the first header word (the cross_match subject) to the type name after it,
				// or to itself for a one-word header.
				String[] ss = line.trim().substring(1).split("\\s+");
				types.put(ss[0].trim(), ss.length > 1 ? ss[1].trim() : ss[0].trim());
			}
		}
		// Prints the subject-to-type table before the counts.
		for(String n : types.keySet())
			System.out.println(n + "\t" + types.get(n));
		return types;

	}

	/**
	 * Keeps lines with at least 12 fields. Field 0 is the score, field 1 the mismatch figure, and
	 * fields 5 and 6 the read start and end, so 11 and 110 give a size of 99. When field 8 is C
	 * the hit is reverse and the subject is field 9; otherwise the subject is field 8.
	 */
	private static Map<String, Map<String, OneMatch>> ParseResult(String matchResult) {
		String[] lines = matchResult.split("\n");
		Map<String, Map<String, OneMatch>> result = new HashMap<String, Map<String, OneMatch>>();
		for(String line : lines){
			if(line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12) {
				String[] items = line.trim().split("\\s+");
				// Field 4 is the read name. Cutting it as below lets two names that differ only in
				// their last two characters share one OneMatch, one hit in each direction.
				String thisRead = ConvertFastaQdataMiSeq.generateName(items[4].trim());
				// drop the last two characters of the read name
				String name = thisRead.substring(0,thisRead.length() - 2);
	
				boolean isRevComp = items[8].trim().equals("C");
				String type = isRevComp?  items[9].trim():items[8].trim();
				if(!result.containsKey(type)){
					result.put(type, new HashMap<String, OneMatch>());
				}
				Map<String, OneMatch> matches = result.get(type);
				if(!matches.containsKey(name)){
					OneMatch aMatch = new OneMatch();
					aMatch.setName(name);
					matches.put(name, aMatch);
				}
				// A later hit with the same read, subject and direction overwrites the earlier
				// values.
				OneMatch aMatch = matches.get(name);
				if(isRevComp){
					aMatch.setReverseExist(true);
					aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
					aMatch.setReverseMatchSize(Integer.valueOf(items[6].trim()) - Integer.valueOf(items[5].trim()));
					aMatch.setReverseMisMatch(Double.valueOf(items[1].trim()));
				} else{
					aMatch.setForwardExist(true);
					aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
					aMatch.setForwardMatchSize(Integer.valueOf(items[6].trim()) - Integer.valueOf(items[5].trim()));
					aMatch.setForwardMisMatch(Double.valueOf(items[1].trim()));

				}
			}
		}
		return result;
	}

	/**
	 * Runs cross_match with its default settings, reads first, and returns its captured output
	 * text.
	 */
	private static String runCrossMatch(File fastaFile, File hapFile) {
		String cmd = "/genome/bin/cross_match " +
				" " + fastaFile.getAbsolutePath() + " " + hapFile.getAbsolutePath();
		String data = OsHelper.excuteCommand(cmd);
		return data ;
	}


}
