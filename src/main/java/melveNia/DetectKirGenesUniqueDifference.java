/*
 * Reads an aligned sequence file and groups allele sequences by the first four characters of their
 * names. For each gene in GENE_NAMES it prints the alignment columns where all of that gene's
 * alleles carry a single base. Such a column is reported as "Unique" when no allele of another
 * group carries that base there. It is reported as "Same as" when exactly one other group carries
 * it consistently, and that group's count is printed. '*' counts as no data throughout.
 */
package melveNia;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class DetectKirGenesUniqueDifference {

	public static String[] GENE_NAMES = new String[] { "2DL1", "2DL2", "2DL3", "2DL4", "2DL5", "2DP1", "2DS1", "2DS2",
			"2DS3", "2DS4", "2DS5", "3DL1", "3DL2", "3DL3", "3DP1", "3DS1" };

	public static void main(String[] args) throws Exception {
		File fastaAlignmentFile = new File(args[0]);

		Map<String, Map<String, String>> sequenceMap = parseAlignmentFile(fastaAlignmentFile);

		findUniqueAlleles(sequenceMap);

	}

	private static void findUniqueAlleles(Map<String, Map<String, String>> sequenceMap) {
		Map<String, String> subMap;
		Iterator<String> names;
		String name;
		String sequence = null;
		char checker;
		int count;
		int size;

		for (String geneName : GENE_NAMES) {
			if (sequenceMap.containsKey(geneName)) {
				System.out.println("\n\nchecking " + geneName);
			} else {
				System.out.println("missing " + geneName);
				continue;
			}
			subMap = sequenceMap.get(geneName);

			size = getSequenceLength(subMap);
			// Each column is scanned in turn. checker starts as '*', takes the first non-'*'
			// character, and count tallies alleles holding it. Any different non-'*' character
			// resets count to 0 and ends the scan. Example: A, *, A gives checker A and count 2,
			// while A, G gives 0. Every sequence must be at least as long as the first one.
			for (int pos = 0; pos < size; pos++) {

				checker = '*';
				count = 0;

				names = subMap.keySet().iterator();
				while (names.hasNext()) {
					name = names.next();

					sequence = subMap.get(name);
					if (sequence.charAt(pos) == checker && checker != '*') {
						count++;
					} else if (sequence.charAt(pos) != checker && checker == '*') {
						checker = sequence.charAt(pos);
						count++;
					} else if (sequence.charAt(pos) != checker && checker != '*' && sequence.charAt(pos) != '*') {
						count = 0;
						break;
					}
				}

				if (count > 0) {
					if (isAllOtherTypeDifferent(pos, checker, geneName, sequenceMap)) {
						System.out.println("Unique at " + (pos + 1) + " " + checker + " frequency=" + count);
					} else if (isMoreTypesShareSameAlleles(pos, checker, geneName, sequenceMap, 1)) {
						System.out.println("Same as " + (pos + 1) + " " + checker + " frequency=" + count);
					}
				}
			}
		}
	}

	/**
	 * A group qualifies when at least one allele has checker at index and none has another non-'*'
	 * character. The result is true when 1 to limit groups qualify, and only then are they
	 * printed.
	 */
	private static boolean isMoreTypesShareSameAlleles(int index, char checker, String geneName,
			Map<String, Map<String, String>> sequenceMap, int limit) {
		boolean result = false;
		int count = 0;

		Map<String, Integer> records = new HashMap<String, Integer>();

		String name;
		Map<String, String> subMap;
		Iterator<String> names = sequenceMap.keySet().iterator();
		int subCount;
		while (names.hasNext()) {
			name = names.next();
			if (name.equals(geneName)) {
				continue;
			}

			subCount = 0;
			subMap = sequenceMap.get(name);

			for (String aSeq : subMap.values()) {
				if (aSeq.charAt(index) == checker) {
					subCount++;
				} else if (aSeq.charAt(index) != '*') {
					subCount = 0;
					break;
				}
			}

			if (subCount > 0) {
				records.put(name, subCount);
				count++;
			}
		}

		if (count <= limit && count > 0) {
			result = true;
			for (String aGeneNames : records.keySet()) {
				System.out.println("\t" + aGeneNames + " frequency=" + records.get(aGeneNames));
			}
		}

		return result;
	}

	/**
	 * Turns false once any allele of another group has checker at index; other groups' '*' entries
	 * have no effect.
	 */
	private static boolean isAllOtherTypeDifferent(int index, char checker, String geneName,
			Map<String, Map<String, String>> sequenceMap) {
		boolean result = true;

		String name;
		Map<String, String> subMap;
		Iterator<String> names = sequenceMap.keySet().iterator();
		while (names.hasNext()) {
			name = names.next();
			if (name.equals(geneName)) {
				continue;
			}

			subMap = sequenceMap.get(name);
			for (String aSeq : subMap.values()) {
				if (aSeq.charAt(index) == checker) {
					result = false;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Uses the first sequence in insertion order; an empty map gives 0, so no columns are scanned.
	 */
	private static int getSequenceLength(Map<String, String> subMap) {
		Iterator<String> names = subMap.values().iterator();
		if (names.hasNext()) {
			String name = names.next();

			return name.length();
		}

		return 0;
	}

	/**
	 * A data line is a trimmed line of at least 6 characters with '*' at index 4 or 5; all other
	 * lines are skipped. The first whitespace field is the allele name and the rest are sequence
	 * blocks, with '|' removed and upper-cased. A repeated name appends to its sequence, so
	 * interleaved blocks join in file order. LinkedHashMap keeps the first-seen allele order that
	 * getSequenceLength relies on.
	 */
	private static Map<String, Map<String, String>> parseAlignmentFile(File fastaAlignmentFile) {
		Map<String, Map<String, String>> sequenceMap = new HashMap<String, Map<String, String>>();

		String[] lines = FileManager.readTextFile(fastaAlignmentFile).split("\n");
		String[] data = null;
		String hapType = null;

		Map<String, String> subMap = null;
		String sequence = null;
		String name = null;

		for (String line : lines) {
			if (line.trim().length() < 6)
				continue;

			if (!(line.trim().charAt(4) == '*' || line.trim().charAt(5) == '*'))
				continue;

			data = line.trim().split("\\s+");

			name = data[0].trim();
			hapType = name.substring(0, 4);

			if (sequenceMap.containsKey(hapType)) {
				subMap = sequenceMap.get(hapType);
			} else {
				subMap = new LinkedHashMap<String, String>();
			}

			if (subMap.containsKey(name)) {
				sequence = subMap.get(name);
			} else {
				sequence = "";
			}

			for (int col = 1; col < data.length; col++) {
				sequence += data[col].trim().replace("|", "").toUpperCase();
			}

			subMap.put(name, sequence);
			sequenceMap.put(hapType, subMap);
		}

		return sequenceMap;
	}
}
