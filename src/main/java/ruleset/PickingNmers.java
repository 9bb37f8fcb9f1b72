/*
 * Picks locus-specific n-mers for one exon. Sequence files for A, B and C are loaded, and
 * identical sequences are merged under comma-joined names. For each locus, n-mers are built that
 * occur in none of the other two loci's sequences. PickingNmersForBridge23 then records which
 * sequences each n-mer hits and selects a covering set. Each chosen n-mer is printed with its hit
 * count, position, reverse complement and hit names.
 */
package ruleset;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class PickingNmers{
	
	/**
	 * Built once when the class loads; inExcludingRange reads it for every candidate position.
	 */
	static List<Integer> excludingSite = loadExcludingSite();

	public static void main(String[] args) throws Exception {
		String exon = args[0];
		File rulesetDir = new File(args[1]);
		// Third argument is the n-mer length.
		int nmerSize = new Integer(args[2]);	
		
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
		
		// Candidates come from A's unique sequences and must be absent from every B and C
		// sequence; offset 0 trims nothing.
		List<Nmer> nMerListA = constructNmers(uniqueASequences, nmerSize, uniqueBSequences, uniqueCSequences, 0); 
		Map<Nmer, List<String>> matchRecordA = PickingNmersForBridge23.recordMatches(nMerListA, uniqueASequences);
		
		Map<Nmer, List<String>> fullCoverageMapA = PickingNmersForBridge23.computeFullCoveragePath(matchRecordA, uniqueASequences, new ArrayList<>(), 1);
		System.out.println("number of Nmer for A = " + fullCoverageMapA.size());
		
		for (Nmer nmer : fullCoverageMapA.keySet()) {
			System.out.println(nmer.getSequence() + "\t" 
					+ "Hit=" + fullCoverageMapA.get(nmer).size() + " position=" + nmer.getPosition() + "\t" + "revcomp" + "\t" + revComp(nmer.getSequence()) + "\t" + fullCoverageMapA.get(nmer).toString());
		}
		
		List<Nmer> nMerListB = constructNmers(uniqueBSequences, nmerSize, uniqueASequences, uniqueCSequences, 0); 
		Map<Nmer, List<String>> matchRecordB = PickingNmersForBridge23.recordMatches(nMerListB, uniqueBSequences);
		Map<Nmer, List<String>> fullCoverageMapB = PickingNmersForBridge23.computeFullCoveragePath(matchRecordB, uniqueBSequences, new ArrayList<>(), 1);
		System.out.println("number of Nmer for B = " + fullCoverageMapB.size());
		
		for (Nmer nmer : fullCoverageMapB.keySet()) {
			System.out.println(nmer.getSequence() + "\t" 
					+ "Hit=" + fullCoverageMapB.get(nmer).size() + " position=" + nmer.getPosition() + "\t" + "revcomp" + "\t" + revComp(nmer.getSequence()) + "\t" + fullCoverageMapB.get(nmer).toString());
		}
		
		List<Nmer> nMerListC = constructNmers(uniqueCSequences, nmerSize, uniqueASequences, uniqueBSequences, 0); 
		Map<Nmer, List<String>> matchRecordC = PickingNmersForBridge23.recordMatches(nMerListC, uniqueCSequences);
		Map<Nmer, List<String>> fullCoverageMapC = PickingNmersForBridge23.computeFullCoveragePath(matchRecordC, uniqueCSequences, new ArrayList<>(), 1);
		System.out.println("number of Nmer for C = " + fullCoverageMapC.size());
		
		for (Nmer nmer : fullCoverageMapC.keySet()) {
			System.out.println(nmer.getSequence() + "\t" 
					+ "Hit=" + fullCoverageMapC.get(nmer).size() + " position=" + nmer.getPosition() + "\t" + "revcomp" + "\t" + revComp(nmer.getSequence()) + "\t" + fullCoverageMapC.get(nmer).toString());
		}
	}
	
	private static List<Integer> loadExcludingSite() {
		List<Integer> excludingSite = new ArrayList<Integer>();
		excludingSite.add(58);
		excludingSite.add(62);
		excludingSite.add(1);
		return excludingSite;
	}
	
	/**
	 * Positions are 1-based. offset trims that many start positions from both ends of every
	 * sequence. A candidate is kept only if it has no X, lies outside the excluded ranges, is new,
	 * and is a substring of no sequence in either other map. Because the seen check spans all
	 * sequences, a shared n-mer keeps the position of its first occurrence.
	 */
	public static List<Nmer> constructNmers(Map<String, String> majorSequences, int nmerSize,Map<String, String> otherUniqueSequences1, Map<String, String> otherUniqueSequences2, int offset) {
		List<Nmer> nMerList = new ArrayList<Nmer>();
		List<String> nMerSeq = new ArrayList<String>();
		
		for (String name : majorSequences.keySet()) {
			String seq = majorSequences.get(name);
			// With length 10, size 4 and offset 0, i runs 0 to 6, giving 7 candidates.
			for (int i = offset; i <= seq.length() - nmerSize - offset; i++) {
				Nmer nMer = new Nmer(seq.substring(i, i + nmerSize), i + 1);
				
				if (nMer.getSequence().indexOf("X")<0 
						&& !inExcludingRange(i+1)
						&& !nMerSeq.contains(nMer.getSequence())
						&& !findMatch(nMer.getSequence(), otherUniqueSequences1) 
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
	 * Any substring occurrence in any sequence counts, regardless of position.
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
	 * Bounds are exclusive, so each site excludes the 29 positions on each side. Site 58 covers 29
	 * to 87, 62 covers 33 to 91 and 1 covers 1 to 30, together positions 1 to 91.
	 */
	private static boolean inExcludingRange(int position) {
		for (Integer exPos : excludingSite) {
			if (position > exPos - 30 && position < exPos + 30) {
				return true;
			}
		}
		return false;
	}
	
	private static String revComp(String seq) {
		// B and D are temporary letters that let A/T and C/G swap without overwriting. "AACG"
		// complements to "TTGC" and reverses to "CGTT".
		String revcomp = seq.replace('A', 'B').replace('T', 'A').replace('B', 'T').replace('C', 'D').replace('G', 'C').replace('D', 'G');
		revcomp = new StringBuilder(revcomp).reverse().toString();
		return revcomp;
	}
	

	
	/**
	 * uniqueSequences maps comma-joined names to their shared sequence, in first-seen order. Two
	 * entries A*01:01 and A*01:02 with one sequence become the key "A*01:01,A*01:02". The major
	 * map keeps an entry only when both its group, the name before the first ':', and its sequence
	 * are unseen. An entry rejected for a repeated sequence does not mark its group, so a later
	 * entry of that group can still be kept.
	 */
	private static void loadAllSequence(File input, String header, Map<String, String> uniqueSequences, Map<String, String> majorSequenceNames) {
		Map<String, String> sequences = getSequences(input, header);
		System.out.println("sequences.size=" + sequences.size());
		List<String> majorGroupNameList = new ArrayList<String>();
		List<String> majorGroupSequenceList = new ArrayList<String>();
		
		Map<String, String> seqToName = new LinkedHashMap<String, String>();
		for (String name : sequences.keySet()) {
			if (seqToName.containsKey(sequences.get(name))) {
				String collectionName = seqToName.get(sequences.get(name)) + "," + name;
				seqToName.put(sequences.get(name), collectionName);
			} else {
				seqToName.put(sequences.get(name), name);
			}
			String majorGroup = name.split("\\:")[0];
			if (!majorGroupNameList.contains(majorGroup) && !majorGroupSequenceList.contains(sequences.get(name))) {
				majorSequenceNames.put(name, sequences.get(name));
				majorGroupNameList.add(majorGroup);
				majorGroupSequenceList.add(sequences.get(name));
			}
		}
		
		for (String seq : seqToName.keySet()) {
			uniqueSequences.put(seqToName.get(seq), seq);
		}
	}
	
	/**
	 * Only headers starting with '>' and the locus letter are read. The sequence is taken from the
	 * single next line, and a repeated name keeps its last sequence.
	 */
	private static Map<String, String> getSequences(File fastaFile, String header) {
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0 || !lines[i].trim().startsWith(">" + header)) {
				continue;
			}
			String name = lines[i].trim().substring(1);
			String sequence = lines[i + 1].trim();
			sequences.put(name, sequence);
		}
		return sequences;
	}
	
}
