/*
 * Calls each gene present (+), absent (-) or unknown (?) in each cell line, using per-amplicon SNP
 * tables, and writes a tab-separated table of cell lines by gene. parseRuleSet turns a
 * tab-separated rule file into an ordered list of keys per gene. Each key names an amplicon, a
 * position, the bases that signal presence and optional condition groups. populateGeneResult loads
 * each amplicon CSV once into the shared amplicon_data_map cache and scores every key per cell
 * line with interpretPresentAbsent. concludeResult then settles on the first key's call, falling
 * back to later keys when that call is unknown, and formatResult lays out the collected calls.
 */
package melveNia;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class DetectKirGeneContent {

	private static final String N_RESULT = "?";
	private static final String POSITIVE = "+";
	private static final String NEGATIVE = "-";

	/**
	 * Cache shared by every gene for the whole run: amplicon file name such as "X.csv", then
	 * position, then cell line, then allele string. isMeetCondition reads condition amplicons only
	 * from here, so their files must be loaded before any condition is checked.
	 */
	private static Map<String, Map<Integer, Map<String, String>>> amplicon_data_map = new HashMap<String, Map<Integer, Map<String, String>>>();

	public static void main(String[] args) throws Exception {
		// Arguments in order: the rule file, the directory holding one "<amplicon>.csv" per
		// amplicon, and the output table file.
		File ruleFile = new File(args[0]);
		File outputRoot = new File(args[1]);
		File resultFile = new File(args[2]);

		Map<String, List<Key>> ruleSets = parseRuleSet(ruleFile);
		validateRuleSet(ruleSets);

		List<Key> keys = null;
		// Gathers calls across all genes; a gene gets an entry only for cell lines listed at one
		// of its usable key positions.
		Map<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>(); // key=cellline
		for (String gene : ruleSets.keySet()) {
			System.out.println("--------" + gene + "-----------");
			keys = ruleSets.get(gene);

			populateGeneResult(keys, gene, outputRoot, resultMap);
		}

		FileManager.writeTextFile(resultFile, formatResult(resultMap), true);
	}

	private static void validateRuleSet(Map<String, List<Key>> ruleSets) {
		for (String gene : ruleSets.keySet()) {
			// The list is never empty, because parseRuleSet adds a key on the same line that
			// creates it; index 0 is the key mergeOrAddKey put in front.
			Key determinateKey = ruleSets.get(gene).get(0);
			System.out.println(gene + " determinate key " + determinateKey.getAmpliconPosition().toString());

			for (Key key : ruleSets.get(gene)) {
				System.out.println("\t" + key.getAmpliconPosition().getAmplicon() + " "
						+ key.getAmpliconPosition().getPosition() + " " + key.getConditions().size());
			}
		}
	}

	private static void populateGeneResult(List<Key> keys, String gene, File outputRoot,
			Map<String, Map<String, String>> resultMap) {
		File ampSnpFile = null;
		Map<String, List<GeneResult>> geneResult = new HashMap<String, List<GeneResult>>(); // key = cellline

		Map<Integer, Map<String, String>> map = new HashMap<Integer, Map<String, String>>();// key = pos
		AmpliconPosition ampliconPosition = null;
		for (Key key : keys) {
			ampliconPosition = key.getAmpliconPosition();

			// parse amplicon data
			ampSnpFile = new File(outputRoot, ampliconPosition.getAmplicon() + ".csv");

			// Each amplicon CSV is parsed at most once per run; later keys and later genes reuse
			// the cached table.
			if (!amplicon_data_map.containsKey(ampSnpFile.getName())) {
				map = parseSnpFile(ampSnpFile);
				amplicon_data_map.put(ampSnpFile.getName(), map);
			}

			map = amplicon_data_map.get(ampSnpFile.getName());

			// A key whose position is not in its amplicon table is skipped outright and adds no
			// result for any cell line.
			if (!map.containsKey(ampliconPosition.getPosition())) {
				continue;
			}

			// parse the amplicon data named by each condition
			for (List<Condition> conditionGroup : key.getConditions()) {
				for (Condition condition : conditionGroup) {
					File conditionFile = new File(outputRoot, condition.getAmpliconPosition().getAmplicon() + ".csv");
					// Condition amplicons are loaded here, before interpretPresentAbsent runs,
					// because isMeetCondition only looks in the cache.
					if (!amplicon_data_map.containsKey(conditionFile.getName())) {
						amplicon_data_map.put(conditionFile.getName(), parseSnpFile(conditionFile));
					}
				}
			}

			// Results are appended in key order. Index 0 of each list therefore comes from the
			// earliest key with data at its position, which is the front key unless that key was
			// skipped.
			for (String cellline : map.get(ampliconPosition.getPosition()).keySet()) {
				if (!geneResult.containsKey(cellline))
					geneResult.put(cellline, new ArrayList<GeneResult>());

				geneResult.get(cellline).add(interpretPresentAbsent(map, cellline, key));
			}
		}

		for (String cellLine : geneResult.keySet()) {
			if (!resultMap.containsKey(cellLine))
				resultMap.put(cellLine, new HashMap<String, String>());

			resultMap.get(cellLine).put(gene, concludeResult(geneResult.get(cellLine), cellLine));
		}
	}

	/**
	 * The call starts as the first result; if that is "?", the first non-"?" result replaces it,
	 * and it stays "?" when all are unknown. Later non-unknown results are compared to the call
	 * and disagreements are printed, but they never change the returned value. Example: results ?,
	 * +, -, + give "+", with index 2 counted as different and indexes 1 and 3 as consistent.
	 */
	private static String concludeResult(List<GeneResult> list, String cellLine) {
		GeneResult determinate = list.get(0);

		if (determinate.getResult().equals(N_RESULT)) {
			System.out.print(cellLine + " determinate is Unknown, use backups : ");
			for (GeneResult geneResult : list) {
				if (!geneResult.getResult().equals(N_RESULT)) {
					determinate = geneResult;
					System.out.print(geneResult.getResult());
					break;
				}
			}

			System.out.print("\n");
		}

		boolean isDiff = false;
		List<GeneResult> diffPos = new ArrayList<GeneResult>();
		int consistantCount = 0;
		int diffCount = 0;
		for (int i = 1; i < list.size(); i++) {
			if (determinate.getResult().equals(N_RESULT) || list.get(i).getResult().equals(N_RESULT)) {
				// at least one is Unknown, so skip the comparison
			} else {
				if (!determinate.getResult().equals(list.get(i).getResult())) {
					isDiff = true;
					diffPos.add(list.get(i));
					diffCount++;
				} else {
					consistantCount++;
				}
			}
		}

		if (isDiff) {
			System.out.println(cellLine + " determinate is different than backups " + " consistant count "
					+ consistantCount + ", different count " + diffCount + " at : " + formatPos(diffPos)
					+ " determinate=" + determinate.getAmpliconPosition().getAmplicon() + "-" + determinate.getAmpliconPosition().getPosition()
					+ " " + determinate.getResult());
		}

		return determinate.getResult();
	}

	/**
	 * Each position is followed by a comma, e.g. "AMP-120,AMP-245,".
	 */
	private static String formatPos(List<GeneResult> diffPos) {
		StringBuilder builder = new StringBuilder();
		for (GeneResult geneResult : diffPos) {
			builder.append(geneResult.getAmpliconPosition().getAmplicon() + "-" + geneResult.getAmpliconPosition().getPosition())
					.append(",");
		}
		return builder.toString();
	}

	/**
	 * The caller takes cellLine from the keys at this position, so the allele lookup finds a
	 * value.
	 */
	private static GeneResult interpretPresentAbsent(Map<Integer, Map<String, String>> map, String cellLine, Key key) {
		GeneResult geneResult = new GeneResult();

		AmpliconPosition ampliconPosition = key.getAmpliconPosition();
		geneResult.setAmpliconPosition(ampliconPosition);

		String allele = map.get(ampliconPosition.getPosition()).get(cellLine);
		// Alleles beginning with "N" or "-" carry no usable base and give "?" before any condition
		// is checked.
		if (allele.startsWith("N") || allele.startsWith("-")) {
			geneResult.setResult(N_RESULT);
			return geneResult;
		}

		// When the key has condition groups, at least one group must be met in full; otherwise the
		// call is "?" even if a base is present.
		if (isPassConditionChecking(map, cellLine, key.getConditions())) {
			// condition checking passed, apply the logics
			if (isBaseExistInAllele(allele, ampliconPosition)) {
				geneResult.setResult(POSITIVE);
			} else {
				geneResult.setResult(NEGATIVE);
			}
			return geneResult;

		} else {
			// condition checking failed for all conditions, return unknown
			geneResult.setResult(N_RESULT);
			return geneResult;
		}
	}

	/**
	 * Met when the presence of the condition's bases matches isTrue: a plain condition needs a
	 * base present, a "!" condition needs all absent. An allele starting with "N" or "-" never
	 * meets a condition, negated or not. The allele comes from the cache by "<amplicon>.csv", so
	 * that table must hold the position and cell line.
	 */
	private static boolean isMeetCondition(Condition condition, Map<Integer, Map<String, String>> map, String cellLine) {
		boolean result = false;

		AmpliconPosition ampliconPosition = condition.getAmpliconPosition();
		Map<Integer, Map<String, String>> conditionMap = amplicon_data_map.get(ampliconPosition.getAmplicon() + ".csv");
		String allele = conditionMap.get(ampliconPosition.getPosition()).get(cellLine);

		if (allele.startsWith("N") || allele.startsWith("-")) {
			result = false;
			return result; // unknown
		}

		boolean isBaseExistInAllele = isBaseExistInAllele(allele, ampliconPosition);

		if ((isBaseExistInAllele && condition.isTrue) || (!isBaseExistInAllele && !condition.isTrue)) {
			result = true;
		}

		return result;
	}

	/**
	 * Each base character is searched on its own, so order and separators in the allele don't
	 * matter. Example: bases "AG" with allele "CG" is true at 'G', while allele "CT" is false.
	 */
	private static boolean isBaseExistInAllele(String allele, AmpliconPosition ampliconPosition) {
		boolean result = false;

		for (int i = 0; i < ampliconPosition.getBases().length(); i++) {
			if (allele.indexOf(ampliconPosition.getBases().charAt(i)) >= 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Groups are alternatives (any one may pass), and conditions inside a group must all hold. A
	 * null or empty list passes. Every condition in a group is evaluated even after one fails.
	 */
	private static boolean isPassConditionChecking(Map<Integer, Map<String, String>> map, String cellLine,
			List<List<Condition>> conditions) {
		if (conditions == null || conditions.size() == 0) {
			return true;
		}

		for (List<Condition> aConditionList : conditions) {
			boolean allPassed = true;
			for (Condition condition : aConditionList) {
				if (!isMeetCondition(condition, map, cellLine)) {
					allPassed = false;
				}
			}

			if (allPassed)
				return true;
		}

		return false;
	}

	/**
	 * Each non-blank line is trimmed and split on tabs: the gene, a key written
	 * "amplicon_position-bases", then either "#" or any number of conditions.
	 */
	private static Map<String, List<Key>> parseRuleSet(File ruleFile) {
		Map<String, List<Key>> ruleSets = new HashMap<String, List<Key>>();

		String[] lines = FileManager.readTextFile(ruleFile).split("\n");
		String gene = null;
		Key aKey = null;
		for (String line : lines) {
			if (line.trim().length() == 0)
				continue;

			String[] items = line.trim().split("\t");

			gene = items[0];
			if (!ruleSets.containsKey(gene))
				ruleSets.put(gene, new ArrayList<Key>());

			aKey = convertIntoKey(items);

			mergeOrAddKey(ruleSets.get(gene), aKey);
		}

		return ruleSets;
	}

	/**
	 * A key whose input text is already listed gets the new line's first condition group appended,
	 * adding an alternative for isPassConditionChecking; a repeated "#" line adds nothing. A new
	 * determinate key goes to index 0 and any other new key to the end, so a later "#" line for a
	 * different key takes the front place.
	 */
	private static void mergeOrAddKey(List<Key> keys, Key aKey) {
		boolean isExist = false;

		for (Key key : keys) {
			if (key.getInput().equals(aKey.getInput())) {
				if (aKey.getConditions().size() > 0)
					key.getConditions().add(aKey.getConditions().get(0));
				isExist = true;
			}
		}

		if (!isExist) {
			if (aKey.isDeterminate()) {
				keys.add(0, aKey);
			} else {
				keys.add(aKey);
			}
		}
	}

	/**
	 * With two fields the key has no conditions. A third field of "#" marks it determinate and
	 * ignores any further fields. Otherwise every field from index 2 on becomes one condition
	 * group whose members must all hold.
	 */
	private static Key convertIntoKey(String[] items) {
		Key aKey = new Key();
		aKey.setInput(items[1].trim());

		aKey.setConditions(new ArrayList<List<Condition>>());
		aKey.setAmpliconPosition(parseAmpliconPosition(items[1].trim()));

		if (items.length == 2) {
			// no rule defined
			return aKey;
		}

		if (items[2].equals("#")) {
			aKey.setDeterminate(true);
		} else if (items.length >= 3) {
			List<Condition> conditions = new ArrayList<Condition>();
			for (int i = 2; i < items.length; i++) {
				conditions.add(parseCondition(items[i].trim()));
			}
			aKey.getConditions().add(conditions);

			return aKey;
		}

		return aKey;
	}

	/**
	 * A leading "!" negates the condition: "!AMP_120-G" is met only when G is absent.
	 */
	private static Condition parseCondition(String conditionStr) {
		Condition condition = new Condition();

		String ampPosStr = conditionStr;

		if (conditionStr.startsWith("!")) {
			condition.setTrue(false);
			ampPosStr = conditionStr.substring(1, conditionStr.length());
		} else {
			condition.setTrue(true);
		}

		condition.setAmpliconPosition(parseAmpliconPosition(ampPosStr));

		return condition;
	}

	/**
	 * Example: "AMP_120-AG" gives amplicon "AMP", position 120 and bases "AG"; only the first two
	 * pieces of each split are read.
	 */
	private static AmpliconPosition parseAmpliconPosition(String input) {
		AmpliconPosition ampliconPosition = new AmpliconPosition();

		String[] info = input.split("_");

		ampliconPosition.setAmplicon(info[0]);

		String[] posBase = info[1].split("-");

		ampliconPosition.setPosition(Integer.valueOf(posBase[0]));
		ampliconPosition.setBases(posBase[1]);

		return ampliconPosition;
	}

	/**
	 * Fixes the output columns and their order; rule-file genes not in this list don't appear in
	 * the table.
	 */
	private static final String[] GENES = new String[] { "2DL1", "2DL2", "2DL3", "2DL5", "2DP1", "2DS1", "2DS2",
			"2DS4", "2DS3", "2DS5", "2DS35", "3DL1", "3DS1" };

	/**
	 * One row per cell line, in HashMap order. A gene with no call for that cell line appears as
	 * "null", since StringBuilder appends a null String that way. Trimming drops each line's
	 * trailing tab.
	 */
	private static String formatResult(Map<String, Map<String, String>> resultMap) {
		StringBuilder content = new StringBuilder();

		StringBuilder header = new StringBuilder();
		header.append("CellLine").append("\t");
		for (String gene : GENES) {
			header.append(gene).append("\t");
		}
		content.append(header.toString().trim()).append("\n");

		StringBuilder thisLine = null;
		Map<String, String> amp_result = null;
		for (String cellLine : resultMap.keySet()) {
			thisLine = new StringBuilder();
			thisLine.append(cellLine).append("\t");

			amp_result = resultMap.get(cellLine);
			for (String gene : GENES) {
				thisLine.append(amp_result.get(gene)).append("\t");
			}

			content.append(thisLine.toString().trim()).append("\n");
		}

		return content.toString();
	}

	/**
	 * In the second line, column i holds the position as the integer after ':', e.g. "x:120" gives
	 * 120, and column 0 is skipped. Every row from index 5 on then maps its column-0 cell line to
	 * its column-i allele.
	 */
	private static Map<Integer, Map<String, String>> parseSnpFile(File snpFile) {
		Map<Integer, Map<String, String>> snpData = new HashMap<Integer, Map<String, String>>();

		String[] data = FileManager.readTextFile(snpFile).split("\n");

		String cellLine = null;
		String allele = null;
		Integer position = null;

		// second line holds the positions (after ':'), one per column; cell line rows start at line 6
		String[] positions = data[1].trim().split(",");
		for (int i = 1; i < positions.length; i++) {
			position = new Integer(positions[i].split(":")[1].trim());
			snpData.put(position, new HashMap<String, String>());

			for (int j = 5; j < data.length; j++) {
				cellLine = data[j].split(",")[0].trim();
				allele = data[j].split(",")[i].trim();

				snpData.get(position).put(cellLine, allele);
			}
		}

		return snpData;
	}
}
