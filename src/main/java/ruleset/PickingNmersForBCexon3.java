/*
 * Loads the A, B and C sequences for one exon from FASTA files and merges identical sequences into
 * one entry keyed by their comma-joined names. It first greedily picks up to eight nmers that
 * together cover as many unique A sequences as possible while occurring in no B or C sequence.
 * Five alternating rounds then pick nmers for the still-uncovered B sequences that are absent from
 * the uncovered C ones, and then the reverse. Each round narrows the uncovered sets for the next.
 * Picks and coverage counts go to standard output.
 */
package ruleset;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

/**
 * Picking nmer by maximized primer coverage; nmers containing X are skipped.
 */
public class PickingNmersForBCexon3 {

	/**
	 * Per-round caps used by computeFullCoveragePath: round 1 allows 8 picks, rounds 2 and 3 allow
	 * 5, and later rounds use its default of 5.
	 */
	static int ROUND_1_PICK_NUM_1 = 8;
	static int ROUND_1_PICK_NUM_2 = 5;
	static int ROUND_1_PICK_NUM_3 = 5;


	public static void main(String[] args) throws Exception {
		// ================init parameters
		String exon = args[0];
		File rulesetDir = new File(args[1]);
		int nmerSize = new Integer(args[2]);

		// ================input files
		Map<String, String> uniqueASequences = new LinkedHashMap<String, String>();
		Map<String, String> majorASequences = new LinkedHashMap<String, String>();

		Map<String, String> uniqueBSequences = new LinkedHashMap<String, String>();
		Map<String, String> majorBSequences = new LinkedHashMap<String, String>();

		Map<String, String> uniqueCSequences = new LinkedHashMap<String, String>();
		Map<String, String> majorCSequences = new LinkedHashMap<String, String>();

		File inputA = new File(rulesetDir, "A-" + exon + ".fa");
		File inputB = new File(rulesetDir, "B-" + exon + ".fa");
		File inputC = new File(rulesetDir, "C-" + exon + ".fa");

		loadAllSequence(inputA, "A", uniqueASequences, majorASequences);
		loadAllSequence(inputB, "B", uniqueBSequences, majorBSequences);
		loadAllSequence(inputC, "C", uniqueCSequences, majorCSequences);
		System.out.println("uniqueASequences.size=" + uniqueASequences.size());
		System.out.println("uniqueBSequences.size=" + uniqueBSequences.size());
		System.out.println("uniqueCSequences.size=" + uniqueCSequences.size());

		// ============= major A
		List<String> nMerListA = constructNmers(uniqueASequences, nmerSize, uniqueBSequences, uniqueCSequences);
		// Each candidate was already checked against every B and C sequence, so its recorded hits
		// are unique A sequences only.
		Map<String, List<String>> matchRecordA = recordMatches(nMerListA, uniqueASequences);
		Map<String, List<String>> fullCoverageMapA = computeFullCoveragePath(matchRecordA, uniqueASequences,
				new ArrayList<String>(), 1);

		System.out.println("number of Nmer for A = " + fullCoverageMapA.size());
		for (String nmer : fullCoverageMapA.keySet()) {
			System.out.println(nmer + "\t" + fullCoverageMapA.get(nmer).size() + "\t"
					+ fullCoverageMapA.get(nmer).toString());
		}
		List<String> uncoveredBList = new ArrayList<String>();
		uncoveredBList.addAll(uniqueBSequences.keySet());
		List<String> uncoveredCList = new ArrayList<String>();
		uncoveredCList.addAll(uniqueCSequences.keySet());

		Map<String, String> uncoveredSequencesB = new LinkedHashMap<String, String>();
		addUncoveredSeq(uncoveredSequencesB, uniqueBSequences, uncoveredBList);

		Map<String, String> uncoveredSequencesC = new LinkedHashMap<String, String>();
		addUncoveredSeq(uncoveredSequencesC, uniqueCSequences, uncoveredCList);
		//======= iterative bridge B and C
		for (int i = 1; i < 6; i++) {
			// ============= bridge B
			List<String> nMerListB = constructNmers(uncoveredSequencesB, nmerSize, new LinkedHashMap<String, String>(),
					uncoveredSequencesC);
			Map<String, List<String>> matchRecordB = recordMatches(nMerListB, uncoveredSequencesB);
			// computeFullCoveragePath appends all current keys to this list and then removes the
			// covered ones, so it must start empty or stale names carry into the next round.
			uncoveredBList.clear();
			Map<String, List<String>> fullCoverageMapB = computeFullCoveragePath(matchRecordB, uncoveredSequencesB,
					uncoveredBList, i);
			System.out.println("number of Nmer for B = " + fullCoverageMapB.size());
			for (String nmer : fullCoverageMapB.keySet()) {
				System.out.println(nmer + "\t" + fullCoverageMapB.get(nmer).size());
			}
			// Rebuilt before the C step, so C candidates are excluded only by B sequences still
			// uncovered after this round's B picks.
			uncoveredSequencesB = new LinkedHashMap<String, String>();
			addUncoveredSeq(uncoveredSequencesB, uniqueBSequences, uncoveredBList);

			// ============= bridge C
			List<String> nMerListC = constructNmers(uncoveredSequencesC, nmerSize, new LinkedHashMap<String, String>(),
					uncoveredSequencesB);
			Map<String, List<String>> matchRecordC = recordMatches(nMerListC, uncoveredSequencesC);
			uncoveredCList.clear();
			Map<String, List<String>> fullCoverageMapC = computeFullCoveragePath(matchRecordC, uncoveredSequencesC,
					uncoveredCList, i);
			System.out.println("number of Nmer for C = " + fullCoverageMapC.size());
			for (String nmer : fullCoverageMapC.keySet()) {
				System.out.println(nmer + "\t" + fullCoverageMapC.get(nmer).size());
			}
			uncoveredSequencesC = new LinkedHashMap<String, String>();
			addUncoveredSeq(uncoveredSequencesC, uniqueCSequences, uncoveredCList);
		}
	}

	/**
	 * Swaps A with T and C with G through the spare letters B and D, then reverses: "AACG" becomes
	 * "TTGC", then "CGTT".
	 */
	private static String revComp(String seq) {
		String revcomp = seq.replace('A', 'B').replace('T', 'A').replace('B', 'T').replace('C', 'D').replace('G', 'C')
				.replace('D', 'G');
		revcomp = new StringBuilder(revcomp).reverse().toString();
		return revcomp;
	}

	/**
	 * A listed name missing from uniqueSequences is stored with a null sequence.
	 */
	private static void addUncoveredSeq(Map<String, String> uncoveredSequences, Map<String, String> uniqueSequences,
			List<String> uncoveredList) {
		for (String name : uncoveredList) {
			uncoveredSequences.put(name, uniqueSequences.get(name));
		}

	}

	/**
	 * Greedy set cover: each pass takes the unchosen nmer with the most still-uncovered hits and
	 * drops those hits. For hits {n1:[s1,s2], n2:[s2,s3], n3:[s3]}, pass one takes n1 and leaves
	 * [s3]; pass two takes n2 and then stops. Passes end when nothing is uncovered, when the round
	 * cap is reached, or after one pass per candidate. The map stores each pick's full hit list,
	 * and uncoveredList ends up holding what stays uncovered.
	 */
	private static Map<String, List<String>> computeFullCoveragePath(Map<String, List<String>> matchRecord,
			Map<String, String> uniqueSequences, List<String> uncoveredList, int round) {
		int limit = 5;
		if (round == 1)
			limit = ROUND_1_PICK_NUM_1;
		if (round == 2)
			limit = ROUND_1_PICK_NUM_2;
		if (round == 3)
			limit = ROUND_1_PICK_NUM_3;
		Map<String, List<String>> fullCoverageMap = new LinkedHashMap<String, List<String>>();
		uncoveredList.addAll(uniqueSequences.keySet());
		for (int i = 0; i < matchRecord.size(); i++) {
			if (uncoveredList.size() == 0)
				break;
			String bestNmer = null;
			List<String> maxCoverage = new ArrayList<String>();
			for (String nmer : matchRecord.keySet()) {
				if (fullCoverageMap.containsKey(nmer))
					continue;
				List<String> affectiveCoverage = getAffectiveCoverage(matchRecord.get(nmer), uncoveredList);
				// Strict greater-than keeps the earliest nmer on ties and leaves bestNmer null
				// when no nmer covers anything new.
				if (affectiveCoverage.size() > maxCoverage.size()) {
					maxCoverage = affectiveCoverage;
					bestNmer = nmer;
				}
			}
			if (bestNmer != null) {
				fullCoverageMap.put(bestNmer, matchRecord.get(bestNmer));
				updateUncoverList(maxCoverage, uncoveredList);
			}
			// Checked after each pick, so at most limit nmers are kept.
			if (fullCoverageMap.size() >= limit)
				break;
		}
		System.out.println("total type covered: " + (uniqueSequences.size() - uncoveredList.size()) + ", uncovered: "
				+ uncoveredList.size());
		if (round == 2) {
			System.out.println(uncoveredList.toString());
		}

		return fullCoverageMap;
	}

	/**
	 * The iterator's remove lets names be dropped during the scan without a
	 * ConcurrentModificationException.
	 */
	private static void updateUncoverList(List<String> maxCoverage, List<String> uncoveredList) {
		for (Iterator<String> it = uncoveredList.iterator(); it.hasNext();) {
			String t = it.next();
			if (maxCoverage.contains(t))
				it.remove();
		}

	}

	/**
	 * Filters an nmer's hits down to the names still uncovered; the size of this list drives the
	 * greedy choice.
	 */
	private static List<String> getAffectiveCoverage(List<String> coverage, List<String> uncoveredList) {
		List<String> thisCoverage = new ArrayList<String>();
		for (String name : coverage) {
			if (uncoveredList.contains(name))
				thisCoverage.add(name);
		}
		return thisCoverage;

	}

	private static Map<String, List<String>> recordMatches(List<String> nMerList, Map<String, String> uniqueSequences) {
		Map<String, List<String>> matchRecord = new LinkedHashMap<String, List<String>>();

		for (String nmer : nMerList) {
			matchRecord.put(nmer, new ArrayList<String>());
			for (String name : uniqueSequences.keySet()) {
				if (uniqueSequences.get(name).indexOf(nmer) > -1)
					matchRecord.get(nmer).add(name);
			}
		}
		return matchRecord;
	}

	/**
	 * An empty map returns false, so passing an empty map turns that exclusion off.
	 */
	private static boolean findMatch(String nmer, Map<String, String> uniqueSequences) {
		for (String name : uniqueSequences.keySet()) {
			if (uniqueSequences.get(name).indexOf(nmer) > -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Windows start at 0 and run through length minus nmerSize: length 10 with size 4 gives 7
	 * windows, and a sequence shorter than nmerSize gives none.
	 */
	private static List<String> constructNmers(Map<String, String> majorSequences, int nmerSize,
			Map<String, String> o_uniqueSequences1, Map<String, String> o_uniqueSequences2) {
		List<String> nMerList = new ArrayList<String>();
		for (String name : majorSequences.keySet()) {
			String seq = majorSequences.get(name);
			for (int i = 0; i <= seq.length() - nmerSize; i++) {
				String nMer = seq.substring(i, i + nmerSize);
				// Keeps a window only if it has no X, is not yet listed, and occurs in neither
				// exclusion map.
				if (nMer.indexOf("X") < 0 && !nMerList.contains(nMer) && !findMatch(nMer, o_uniqueSequences1)
						&& !findMatch(nMer, o_uniqueSequences2)) {
					nMerList.add(nMer);
				}
			}
		}
		System.out.println("nMerList.size()=" + nMerList.size());
		return nMerList;
	}

	/**
	 * Collapses identical sequences: names "g:1" and "g:2" that share one sequence become the
	 * single unique key "g:1,g:2", in file order. The major map gets one sequence per name prefix
	 * before the first colon, skipping any sequence already chosen for another prefix.
	 */
	private static void loadAllSequence(File input, String header, Map<String, String> uniqueSequences,
			Map<String, String> majorSequenceNames) {
		Map<String, String> sequences = getSequences(input, header);
		System.out.println("sequences.size=" + sequences.size());
		List<String> majorGroupNameList = new ArrayList<String>();
		List<String> majorGroupSequenceList = new ArrayList<String>();
		Map<String, String> seqToName = new LinkedHashMap<String, String>();
		for (String name : sequences.keySet()) {
			if (seqToName.containsKey(sequences.get(name))) {
				String collectionName = seqToName.get(sequences.get(name)) + "," + name;
				seqToName.put(sequences.get(name), collectionName);
			} else
				seqToName.put(sequences.get(name), name);
			String majorGroup = name.split("\\:")[0];
			if (majorGroupNameList.contains(majorGroup) || majorGroupSequenceList.contains(sequences.get(name)))
				continue;
			majorSequenceNames.put(name, sequences.get(name));
			majorGroupNameList.add(majorGroup);
			majorGroupSequenceList.add(sequences.get(name));
		}
		for (String seq : seqToName.keySet()) {
			uniqueSequences.put(seqToName.get(seq), seq);
		}
	}

	/**
	 * Records are kept only if the trimmed header starts with ">" plus the given letter; a
	 * repeated name overwrites the earlier one.
	 */
	private static Map<String, String> getSequences(File fastaFile, String header) {
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0)
				continue;
			if (!lines[i].trim().startsWith(">" + header))
				continue;
			String name = lines[i].trim().substring(1);
			// Only the single line after the header is read as the sequence, and a matching header
			// on the last line throws ArrayIndexOutOfBoundsException.
			String sequence = lines[i + 1].trim();
			sequences.put(name, sequence);
		}
		return sequences;
	}

}
