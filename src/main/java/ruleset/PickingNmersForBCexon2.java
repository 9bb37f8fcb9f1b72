/*
 * Picks fixed-length substrings (nmers) from one exon of genes A, B and C, so that a small
 * greedily chosen set of them hits every distinct sequence of a gene. main loads each gene's FASTA
 * file through loadAllSequence, which merges identical sequences under one comma-joined name. It
 * then builds candidates, records matches and runs greedy coverage for A, then B, then C, passing
 * other genes' sequences as the sets to avoid. B and C sequences left uncovered get a second
 * round, and whatever remains is pooled for a third round with no exclusions. The local
 * constructNmers, recordMatches and computeFullCoveragePath form that chain over plain strings and
 * must run in that order.
 */
package ruleset;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class PickingNmersForBCexon2 {
	
	/**
	 * Cap on how many nmers computeFullCoveragePath keeps in round 1.
	 */
	static int ROUND_1_PICK_NUM_1 = 15;
	/**
	 * Cap on how many nmers computeFullCoveragePath keeps in round 2.
	 */
	static int ROUND_1_PICK_NUM_2 = 3;
	public static void main(String[] args) throws Exception{
		// exon
		String exon = args[0];
		// directory holding the ruleset fasta files
		File rulesetDir = new File(args[1]);
		// Throws NumberFormatException if the third argument is not an integer.
		int nmerSize = (new Integer(args[2])).intValue();
		
		// Each unique map is keyed by comma-joined names of all alleles sharing one sequence; each
		// major map holds one representative per name group.
		Map<String, String> uniqueASequences = new LinkedHashMap<String, String>();
		Map<String, String> majorASequences = new LinkedHashMap<String, String>();
		Map<String, String> uniqueBSequences = new LinkedHashMap<String, String>();
		Map<String, String> majorBSequences = new LinkedHashMap<String, String>();
		Map<String, String> uniqueCSequences = new LinkedHashMap<String, String>();
		Map<String, String> majorCSequences = new LinkedHashMap<String, String>();
		
		// load all the sequences of each gene, within each gene, only keep the unique sequences
		File inputA = new File(rulesetDir, "A-"+exon+".fa");
		// Files must be named gene letter, a dash, the exon argument and ".fa" inside the ruleset
		// directory.
		File inputB = new File(rulesetDir, "B-"+exon+".fa");
		File inputC = new File(rulesetDir, "C-"+exon+".fa");
		
		loadAllSequence(inputA, "A", uniqueASequences, majorASequences);
		loadAllSequence(inputB, "B", uniqueBSequences, majorBSequences);
		loadAllSequence(inputC, "C", uniqueCSequences, majorCSequences);

		System.out.println("uniqueASequences.size="+uniqueASequences.size());
		System.out.println("uniqueBSequences.size="+uniqueBSequences.size());
		System.out.println("uniqueCSequences.size="+uniqueCSequences.size());
		
		// constructNmers
		List<Nmer> nMerListA = PickingNmersForBridge23.constructNmers(uniqueASequences, nmerSize, uniqueBSequences, uniqueCSequences, 0);
		Map<Nmer, List<String>> matchRecordA = PickingNmersForBridge23.recordMatches(nMerListA, uniqueASequences);
		// A fresh throwaway list is passed, so the names A leaves uncovered are not kept for later
		// rounds.
		Map<Nmer, List<String>>  fullCoverageMapA = PickingNmersForBridge23.computeFullCoveragePath(matchRecordA, uniqueASequences, new ArrayList<String>(), 1);
		System.out.println("number of Nmer for A = "+fullCoverageMapA.size());
		for(Nmer nmer: fullCoverageMapA.keySet()){
			System.out.println(nmer.getSequence()+"\t"+"Hit="+fullCoverageMapA.get(nmer).size()+" position="+nmer.getPosition()+"\t"+"revcomp"+"\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapA.get(nmer).toString());
		}
		
		// B and C
		List<Nmer> nMerListB = PickingNmersForBridge23.constructNmers(uniqueBSequences, nmerSize, new LinkedHashMap<String, String>(), uniqueCSequences, 0);
		Map<Nmer, List<String>> matchRecordB = PickingNmersForBridge23.recordMatches(nMerListB, uniqueBSequences);
		List<String> uncoveredBList = new ArrayList<String>();
		// uncoveredBList is what the later rounds read as the B names this pass left uncovered.
		Map<Nmer, List<String>> fullCoverageMapB = PickingNmersForBridge23.computeFullCoveragePath(matchRecordB, uniqueBSequences, uncoveredBList, 1);
		System.out.println("number of Nmer for B = "+fullCoverageMapB.size());
		for(Nmer nmer: fullCoverageMapB.keySet()){
			System.out.println(nmer.getSequence()+"\t"+"Hit="+fullCoverageMapB.get(nmer).size()+" position="+nmer.getPosition()+"\t"+"revcomp"+"\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapB.get(nmer).toString());
		}
		
		Map<String, String> uncoveredSequencesB2 = new LinkedHashMap<String, String>();
		// Names in uncoveredBList are keys of uniqueBSequences, so the lookup recovers each
		// leftover sequence.
		addUncoveredSeq(uncoveredSequencesB2, uniqueBSequences, uncoveredBList);
		// C nmers only have to avoid the B sequences left uncovered
		List<Nmer> nMerListC = PickingNmersForBridge23.constructNmers(uniqueCSequences, nmerSize, new LinkedHashMap<String, String>(), uncoveredSequencesB2, 0);
		Map<Nmer, List<String>> matchRecordC = PickingNmersForBridge23.recordMatches(nMerListC, uniqueCSequences);
		List<String> uncoveredCList = new ArrayList<String>();
		Map<Nmer, List<String>> fullCoverageMapC = PickingNmersForBridge23.computeFullCoveragePath(matchRecordC, uniqueCSequences, uncoveredCList, 1);
		System.out.println("number of Nmer for C = "+fullCoverageMapC.size());
		for(Nmer nmer: fullCoverageMapC.keySet()){
			System.out.println(nmer.getSequence()+"\t"+"Hit="+fullCoverageMapC.get(nmer).size()+" position="+nmer.getPosition()+"\t"+"revcomp"+"\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapC.get(nmer).toString());
		}
		
		// for uncovered seq
		// round 2, a single uncovered C sequence is left out
		System.out.println("-----round2 don't consider C*16:85 for now");
		Map<String, String> uncoveredSequencesC2 = new LinkedHashMap<String, String>();
		addUncoveredSeq(uncoveredSequencesC2, uniqueCSequences, uncoveredCList);
		// When exactly one C sequence is left, it is dropped. B2 nmers are then not checked
		// against it, and it never enters the C2 or shared rounds.
		if(uncoveredSequencesC2.size() == 1)
			uncoveredSequencesC2 = new LinkedHashMap<String, String>();
		
		List<Nmer> nMerListB2 = PickingNmersForBridge23.constructNmers(uncoveredSequencesB2, nmerSize, new LinkedHashMap<String, String>(), uncoveredSequencesC2, 0);
		Map<Nmer, List<String>> matchRecordB2 = PickingNmersForBridge23.recordMatches(nMerListB2, uncoveredSequencesB2);
		List<String> uncoveredB2List = new ArrayList<String>();
		// Round 2 caps the pick at ROUND_1_PICK_NUM_2 in the local version of this method.
		Map<Nmer, List<String>> fullCoverageMapB2 = PickingNmersForBridge23.computeFullCoveragePath(matchRecordB2, uncoveredSequencesB2, uncoveredB2List, 2);
		System.out.println("number of Nmer for B = "+fullCoverageMapB2.size());
		for(Nmer nmer: fullCoverageMapB2.keySet()){
			System.out.println(nmer.getSequence()+"\t"+"Hit="+fullCoverageMapB2.get(nmer).size()+" position="+nmer.getPosition()+"\t"+"revcomp"+"\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapB2.get(nmer).toString());
		}

		List<Nmer> nMerListC2 = PickingNmersForBridge23.constructNmers(uncoveredSequencesC2, nmerSize, new LinkedHashMap<String, String>(), uncoveredSequencesB2, 0);
		Map<Nmer, List<String>> matchRecordC2 = PickingNmersForBridge23.recordMatches(nMerListC2, uncoveredSequencesC2);
		List<String> uncoveredC2List = new ArrayList<String>();
		Map<Nmer, List<String>> fullCoverageMapC2 = PickingNmersForBridge23.computeFullCoveragePath(matchRecordC2, uncoveredSequencesC2, uncoveredC2List, 2);
		System.out.println("number of Nmer for C = "+fullCoverageMapC2.size());
		for(Nmer nmer: fullCoverageMapC2.keySet()){
			System.out.println(nmer.getSequence()+"\t"+"Hit="+fullCoverageMapC2.get(nmer).size()+" position="+nmer.getPosition()+"\t"+"revcomp"+"\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapC2.get(nmer).toString());
		}
		
		try{
			// for all the uncovered sequences, we consider them as shared
			Map<String, String> uncoveredSequences = new LinkedHashMap<String, String>();
			// Round-2 names are keys of the B2 and C2 maps, which came from the unique maps, so
			// looking them up there returns their sequences.
			addUncoveredSeq(uncoveredSequences, uniqueBSequences, uncoveredB2List);
			addUncoveredSeq(uncoveredSequences, uniqueCSequences, uncoveredC2List);
			
			// Both exclusion maps are empty, so findMatch never rejects a window here; only
			// windows containing X and repeats are skipped.
			List<String> nMerListShared = constructNmers(uncoveredSequences, nmerSize, new LinkedHashMap<String, String>(), new LinkedHashMap<String, String>());
			Map<String, List<String>> matchRecordShared = recordMatches(nMerListShared, uncoveredSequences);
			List<String> uncoveredSharedList = new ArrayList<String>();
			// Round 3 falls through to the default cap of 8 nmers.
			Map<String, List<String>> fullCoverageMapShared = computeFullCoveragePath(matchRecordShared, uncoveredSequences, uncoveredSharedList, 3);
			System.out.println("number of Nmer for BC = "+fullCoverageMapShared.size());
			for(String nmer: fullCoverageMapShared.keySet()){
				// Prints each chosen nmer with the number of pooled sequences it occurs in.
				System.out.println(nmer+"\t"+fullCoverageMapShared.get(nmer).size());
			}
			
		}finally{}
		
	}
	
	private static String revComp(String seq){
		// A and T swap through B as a placeholder, and C and G swap through D, so each pair is
		// exchanged without overwriting. For example, AACG becomes TTGC here and CGTT after
		// reversing.
		String revcomp = seq.replace('A', 'B').replace('T', 'A').replace('B', 'T').replace('C', 'D').replace('G', 'C').replace('D', 'G');
		revcomp = new StringBuilder(revcomp).reverse().toString();
		return revcomp;
	}
	
	public static void addUncoveredSeq(Map<String, String> uncoveredSequences, Map<String, String> uniqueSequences, List<String> uncoveredList){
		// Every name from the list is copied with its sequence, so the target map gains exactly
		// the listed entries, in list order.
		for(String name: uncoveredList)
			uncoveredSequences.put(name, uniqueSequences.get(name));
	}
	
	//round 1 selects up to ROUND_1_PICK_NUM_1 nmers
	//round 2 selects up to ROUND_1_PICK_NUM_2 nmers; any other round up to 8
	public static Map<String, List<String>> computeFullCoveragePath(Map<String, List<String>> matchRecord, Map<String, String> uniqueSequences, List<String> uncoveredList, int round){
		// Rounds other than 1 and 2 keep the default of 8.
		int limit = 8;
		if(round == 1){
			limit = ROUND_1_PICK_NUM_1;
		}
		if(round ==2){
			limit = ROUND_1_PICK_NUM_2;
		}
		Map<String, List<String>> fullCoverageMap = new LinkedHashMap<String, List<String>>();
		// The caller's list is appended to, not replaced, and is then whittled down; on return it
		// holds the names no chosen nmer reaches.
		uncoveredList.addAll(uniqueSequences.keySet());
		
		// Greedy set cover: each pass takes the unchosen nmer that hits the most still-uncovered
		// sequences. With strict greater-than, ties go to the earliest nmer in matchRecord order.
		// For example, with n1 hitting s1 and s2, n2 hitting s2, s3 and s4, and n3 hitting s1, n2
		// is picked first, then n1 over n3, leaving nothing uncovered.
		for(int i=0; i<matchRecord.size(); i++){
			String bestNmer = null;
			List<String> maxCoverage = new ArrayList<String>();
			for(String nmer: matchRecord.keySet()){
				if(fullCoverageMap.containsKey(nmer))
					continue;
				List<String> affectiveCoverage = getAffectiveCoverage(matchRecord.get(nmer), uncoveredList);
				if(affectiveCoverage.size() >  maxCoverage.size()){
					maxCoverage = affectiveCoverage;
					bestNmer = nmer;
				}
			}
			// add to the map
			if(bestNmer != null){
				// The stored list is the nmer's full match list, not only the sequences it newly
				// covered.
				fullCoverageMap.put(bestNmer, matchRecord.get(bestNmer));
				updateUncoverList(maxCoverage, uncoveredList);
			}
			
			// Stops early once every sequence is covered or the round's cap is reached. Otherwise
			// the loop runs at most once per candidate.
			if(uncoveredList.size() == 0 || fullCoverageMap.size()>=limit){
				break;
			}
				
		}
			
		System.out.println("total type covered: "+(uniqueSequences.size()-uncoveredList.size())+", uncovered: "+uncoveredList.size());
		if(round == 2)
			System.out.println(uncoveredList.toString());
		return fullCoverageMap;
	}

	private static void updateUncoverList(List<String> maxCoverage,
			List<String> uncoveredList) {
		// Removal goes through the iterator so the list can shrink while it is walked without a
		// ConcurrentModificationException.
		Iterator<String> it = uncoveredList.iterator();
		while(it.hasNext()){
			String t =  it.next();
			if(maxCoverage.contains(t))
				it.remove();
		}
	}

	private static List<String> getAffectiveCoverage(List<String> coverage,
			List<String> uncoveredList) {
		// Keeps only the matched names still uncovered, in match order. This is the count a
		// candidate is ranked by.
		List<String> thisCoverage = new ArrayList<String>();
		for(String name: coverage){
			if(uncoveredList.contains(name))
				thisCoverage.add(name);
		}
		return thisCoverage;
	}

	public static Map<String, List<String>> recordMatches(List<String> nMerList, Map<String, String> uniqueSequences){
		Map<String, List<String>> matchRecord = new LinkedHashMap<String, List<String>>();
		// An nmer matching no sequence still gets an empty list and stays a key.
		for(String nmer: nMerList){
			matchRecord.put(nmer, new ArrayList<String>());
			for(String name: uniqueSequences.keySet()){
				// find match
				if(uniqueSequences.get(name).indexOf(nmer) > -1)
					matchRecord.get(nmer).add(name);
			}
		}
		return matchRecord;
	}
	
	private static boolean findMatch(String nmer, Map<String, String> uniqueSequences){
		// An empty map returns false, so passing an empty exclusion map rejects nothing.
		for(String name: uniqueSequences.keySet()){
			if(uniqueSequences.get(name).indexOf(nmer) > -1)
				return true;
		}
		return false;
	}
	
	public static List<String> constructNmers(Map<String, String> majorSequences, int nmerSize, Map<String, String> otherUniqueSequences1, Map<String, String> otherUniqueSequences2){
		List<String> nMerList = new ArrayList<String>();
		for(String name: majorSequences.keySet()){
			String seq = majorSequences.get(name);
			// Windows start at 0 through length minus nmerSize. A sequence of length 10 with
			// nmerSize 4 gives windows 0 to 6, and a sequence shorter than nmerSize gives none.
			for(int i=0; i<=seq.length()-nmerSize; i++){
				String nMer = seq.substring(i, i+nmerSize);
				// Keeps only windows without X that are not already listed and do not occur in
				// either other map. The list holds first occurrences in sequence order.
				if(nMer.indexOf("X") < 0 && !nMerList.contains(nMer) && !findMatch(nMer, otherUniqueSequences1) && !findMatch(nMer, otherUniqueSequences2)){
					nMerList.add(nMer);
				}
			}
		}
		System.out.println("nMerList.size()="+nMerList.size());
		return nMerList;
	}
	
	// remove the duplicates
	private static void loadAllSequence(File input, String header, Map<String, String> uniqueSequences, Map<String, String> majorSequenceNames){
		// read the sequence and remove duplicates
		Map<String, String> sequences = getSequences(input, header);
		System.out.println("sequences.size="+sequences.size());
		// remove duplicated
		List<String> majorGroupNameList = new ArrayList<String>();
		List<String> majorGroupSequenceList = new ArrayList<String>();
		Map<String, String> seqToName = new LinkedHashMap<String, String>();
		for(String name: sequences.keySet()){
			if(seqToName.containsKey(sequences.get(name))){
				// Names sharing an identical sequence are joined by commas, in file order, into
				// one key.
				String collectionName = seqToName.get(sequences.get(name))+","+name;
				seqToName.put(sequences.get(name), collectionName);
			}else{
				seqToName.put(sequences.get(name), name);
			}
			// major group name
			String majorGroup = name.split("\\:")[0];
			// The first name of each group is kept, unless its sequence already represents another
			// group; in that case, a later name of the same group may take its place.
			if(!majorGroupNameList.contains(majorGroup) && !majorGroupSequenceList.contains(sequences.get(name))){
				majorSequenceNames.put(name, sequences.get(name));
				majorGroupNameList.add(majorGroup);
				majorGroupSequenceList.add(sequences.get(name));
			}
		}
		
		// only interested in unique sequences
		for(String seq: seqToName.keySet()){
			// Turns the sequence-to-names map around, so each distinct sequence appears once under
			// its joined names.
			uniqueSequences.put(seqToName.get(seq), seq);
		}
		
	}
	
	// get sequence based on gene name
	private static Map<String, String> getSequences(File fastaFile, String header){
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		// Whole-file text is split on newlines, and trim also strips a trailing carriage return.
		String lines[] = FileManager.readTextFile(fastaFile).split("\n");
		for(int i=0; i<lines.length; i++){
			// skip empty lines, take header lines starting with ">" plus the gene name
			if(lines[i].trim().length() == 0) continue;
			// Any header line beginning with the gene letter is taken, so names must start with
			// it.
			if(lines[i].trim().startsWith(">"+header)){
				String name = lines[i].trim().substring(1);
				// Only the single line after a header is read as its sequence, and a repeated name
				// keeps the later sequence.
				String sequence = lines[i+1].trim();
				sequences.put(name, sequence);
			}
		}
		return sequences;
	}

}
