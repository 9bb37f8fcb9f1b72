/*
 * Loads the A, B and C sequences for one exon from FASTA files and merges identical sequences
 * under comma-joined names; A is loaded and counted but not searched. Over five alternating rounds
 * it picks nmers for the still-uncovered B sequences that occur in no uncovered C sequence, then
 * does the reverse, narrowing each set's uncovered sequences for the next round. Candidates come
 * only from positions at least 60 bases from either end and carry their 1-based start. Each pick
 * is printed with its hit count, position, reverse complement and the names it covers.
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
 * Picking nmer by maximized primer coverage on bridge coding sequence; nmers
 * containing X are skipped.
 */
public class PickingNmersForBridge23 {


	/**
	 * Round 1 allows up to 12 picks here; rounds 2 and 3 allow 5, and later rounds fall back to
	 * the default of 5 inside computeFullCoveragePath.
	 */
	static int ROUND_1_PICK_NUM_1 = 12;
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

		// B and C begin fully uncovered; these lists and maps carry the state from one round to
		// the next.
		List<String> uncoveredBList = new ArrayList<String>();
		uncoveredBList.addAll(uniqueBSequences.keySet());
		List<String> uncoveredCList = new ArrayList<String>();
		uncoveredCList.addAll(uniqueCSequences.keySet());

		Map<String, String> uncoveredSequencesB = new LinkedHashMap<String, String>();
		addUncoveredSeq(uncoveredSequencesB, uniqueBSequences, uncoveredBList);

		Map<String, String> uncoveredSequencesC = new LinkedHashMap<String, String>();
		addUncoveredSeq(uncoveredSequencesC, uniqueCSequences, uncoveredCList);

		// ======= iterative bridge B and C
		for (int i = 1; i < 6; i++) {
			// ============= bridge B
			List<Nmer> nMerListB = constructNmers(uncoveredSequencesB, nmerSize, new LinkedHashMap<String, String>(),
					uncoveredSequencesC, 60);
			// Hits are searched only among the uncovered B sequences the candidates came from, so
			// every candidate has at least one hit.
			Map<Nmer, List<String>> matchRecordB = recordMatches(nMerListB, uncoveredSequencesB);
			// Must be emptied first, because computeFullCoveragePath adds every current key to it
			// before removing the covered ones.
			uncoveredBList.clear();
			Map<Nmer, List<String>> fullCoverageMapB = computeFullCoveragePath(matchRecordB, uncoveredSequencesB,
					uncoveredBList, i);
			System.out.println("number of Nmer for B = " + fullCoverageMapB.size());
			for (Nmer nmer : fullCoverageMapB.keySet()) {
				System.out.println(nmer.getSequence() + "\tHit=" + fullCoverageMapB.get(nmer).size() + " position="
						+ nmer.getPosition() + "\trevcomp\t" + revComp(nmer.getSequence()) + "\t"
						+ fullCoverageMapB.get(nmer).toString());
			}
			// Rebuilding B here means the C step below is excluded only by the B sequences left
			// uncovered after this round.
			uncoveredSequencesB = new LinkedHashMap<String, String>();
			addUncoveredSeq(uncoveredSequencesB, uniqueBSequences, uncoveredBList);

			// ============= bridge C
			List<Nmer> nMerListC = constructNmers(uncoveredSequencesC, nmerSize, new LinkedHashMap<String, String>(),
					uncoveredSequencesB, 60);
			Map<Nmer, List<String>> matchRecordC = recordMatches(nMerListC, uncoveredSequencesC);
			uncoveredCList.clear();
			Map<Nmer, List<String>> fullCoverageMapC = computeFullCoveragePath(matchRecordC, uncoveredSequencesC,
					uncoveredCList, i);
			System.out.println("number of Nmer for C = " + fullCoverageMapC.size());
			for (Nmer nmer : fullCoverageMapC.keySet()) {
				System.out.println(nmer.getSequence() + "\tHit=" + fullCoverageMapC.get(nmer).size() + " position="
						+ nmer.getPosition() + "\trevcomp\t" + revComp(nmer.getSequence()) + "\t"
						+ fullCoverageMapC.get(nmer).toString());
			}
			// The C sequences still uncovered serve as both the next B step's exclusion set and
			// the next C search set.
			uncoveredSequencesC = new LinkedHashMap<String, String>();
			addUncoveredSeq(uncoveredSequencesC, uniqueCSequences, uncoveredCList);
		}
	}

	/**
	 * A and T, and C and G, trade places through the spare letters B and D, and the result is
	 * reversed: "ACCT" becomes "TGGA", then "AGGT".
	 */
	private static String revComp(String seq) {
		String revcomp = seq.replace('A', 'B').replace('T', 'A').replace('B', 'T').replace('C', 'D').replace('G', 'C')
				.replace('D', 'G');
		revcomp = new StringBuilder(revcomp).reverse().toString();
		return revcomp;
	}

	private static void addUncoveredSeq(Map<String, String> uncoveredSequences, Map<String, String> uniqueSequences,
			List<String> uncoveredList) {
		for (String name : uncoveredList) {
			uncoveredSequences.put(name, uniqueSequences.get(name));
		}

	}

	/**
	 * Greedy cover: each pass takes the unchosen nmer covering the most names still in
	 * uncoveredList, with ties going to the earlier key, and removes those names. It stops once
	 * all names are covered, at the round cap, or after one pass per candidate. The returned map
	 * holds each pick's full hit list, and uncoveredList keeps the leftovers. Key lookups rely on
	 * Nmer's equals and hashCode.
	 */
	public static Map<Nmer, List<String>> computeFullCoveragePath(Map<Nmer, List<String>> matchRecord,
			Map<String, String> uniqueSequences, List<String> uncoveredList, int round) {
		int limit = 5;
		if (round == 1)
			limit = ROUND_1_PICK_NUM_1;
		if (round == 2)
			limit = ROUND_1_PICK_NUM_2;
		if (round == 3)
			limit = ROUND_1_PICK_NUM_3;
		Map<Nmer, List<String>> fullCoverageMap = new LinkedHashMap<Nmer, List<String>>();
		uncoveredList.addAll(uniqueSequences.keySet());
		for (int i = 0; i < matchRecord.size(); i++) {
			if (uncoveredList.size() == 0)
				break;
			Nmer bestNmer = null;
			List<String> maxCoverage = new ArrayList<String>();
			for (Nmer nmer : matchRecord.keySet()) {
				if (fullCoverageMap.containsKey(nmer))
					continue;
				List<String> affectiveCoverage = getAffectiveCoverage(matchRecord.get(nmer), uncoveredList);
				// With uncovered [s1,s2,s3] and hits n1:[s1] and n2:[s1,s2], n2 wins with 2. If no
				// candidate covers a remaining name, bestNmer stays null and the pass adds
				// nothing.
				if (affectiveCoverage.size() > maxCoverage.size()) {
					maxCoverage = affectiveCoverage;
					bestNmer = nmer;
				}
			}
			if (bestNmer != null) {
				fullCoverageMap.put(bestNmer, matchRecord.get(bestNmer));
				updateUncoverList(maxCoverage, uncoveredList);
			}
			// Tested after the pick, so no more than limit nmers are returned.
			if (fullCoverageMap.size() >= limit)
				break;
		}
		System.out.println("total type covered: " + (uniqueSequences.size() - uncoveredList.size()) + ", uncovered: "
				+ uncoveredList.size() + " " + uncoveredList.toString());
		if (round == 2) {
			System.out.println(uncoveredList.toString());
		}

		return fullCoverageMap;
	}

	private static void updateUncoverList(List<String> maxCoverage, List<String> uncoveredList) {
		for (Iterator<String> it = uncoveredList.iterator(); it.hasNext();) {
			String t = it.next();
			if (maxCoverage.contains(t))
				it.remove();
		}

	}

	/**
	 * Intersects an nmer's hits with the uncovered names, keeping the order of the hits.
	 */
	private static List<String> getAffectiveCoverage(List<String> coverage, List<String> uncoveredList) {
		List<String> thisCoverage = new ArrayList<String>();
		for (String name : coverage) {
			if (uncoveredList.contains(name))
				thisCoverage.add(name);
		}
		return thisCoverage;

	}

	/**
	 * Every candidate gets an entry, even one with no hits; matching is a plain substring search
	 * on the Nmer's sequence.
	 */
	public static Map<Nmer, List<String>> recordMatches(List<Nmer> nMerList, Map<String, String> uniqueSequences) {
		Map<Nmer, List<String>> matchRecord = new LinkedHashMap<Nmer, List<String>>();

		for (Nmer nmer : nMerList) {
			matchRecord.put(nmer, new ArrayList<String>());
			for (String name : uniqueSequences.keySet()) {
				if (uniqueSequences.get(name).indexOf(nmer.getSequence()) > -1)
					matchRecord.get(nmer).add(name);
			}
		}
		return matchRecord;
	}

	/**
	 * An empty map yields false, which is how the empty map passed from main disables one side of
	 * the exclusion.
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
	 * With length 300, nmerSize 20 and offset 60, windows start at indices 60 through 220: 161
	 * windows at positions 61 to 221. A sequence shorter than nmerSize plus twice the offset gives
	 * no windows.
	 */
	public static List<Nmer> constructNmers(Map<String, String> majorSequences, int nmerSize,
			Map<String, String> otherUniqueSequences1, Map<String, String> otherUniqueSequences2, int offset) {
		List<Nmer> nMerList = new ArrayList<Nmer>();
		List<String> nMerSeq = new ArrayList<String>();
		for (String name : majorSequences.keySet()) {
			String seq = majorSequences.get(name);
			// skip offset bases at both ends; positions are 1-based
			for (int i = offset; i <= seq.length() - nmerSize - offset; i++) {
				Nmer nMer = new Nmer(seq.substring(i, i + nmerSize), i+1);
				// nMerSeq records the strings already taken, so a string seen again later is
				// dropped and the stored position is that of its first occurrence in iteration
				// order.
				if (nMer.getSequence().indexOf("X") < 0 && !nMerSeq.contains(nMer.getSequence()) && !findMatch(nMer.getSequence(), otherUniqueSequences1)
						&& !findMatch(nMer.getSequence(), otherUniqueSequences2)) {
					nMerList.add(nMer);
					nMerSeq.add(nMer.getSequence());
				}
			}
		}
		System.out.println("nMerList.size()=" + nMerList.size());
		return nMerList;
	}

	/**
	 * Identical sequences share one unique entry whose key joins their names with commas in file
	 * order. The major map keeps the first sequence of each name prefix unless that exact sequence
	 * already represents another prefix.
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
			// The group is the text before the first colon; a name without a colon is its own
			// group.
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

	private static Map<String, String> getSequences(File fastaFile, String header) {
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0)
				continue;
			// Only headers starting with ">" plus the given letter are read; a repeated name
			// replaces the earlier record.
			if (!lines[i].trim().startsWith(">" + header))
				continue;
			String name = lines[i].trim().substring(1);
			// The sequence must sit on the one line right after its header; a matching header on
			// the final line throws ArrayIndexOutOfBoundsException.
			String sequence = lines[i + 1].trim();
			sequences.put(name, sequence);
		}
		return sequences;
	}

}
