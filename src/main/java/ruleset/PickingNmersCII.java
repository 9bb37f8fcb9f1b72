/*
 * Reads five FASTA files for one exon from a directory and, for each input, picks nmers of a fixed
 * length that occur in its sequences but in none of the other four inputs' sequences, then prints
 * a chosen subset. main first calls loadAllSequence (built on getSequences) per input to collapse
 * identical sequences into name-joined entries. Then, per input, constructNmers filters windows
 * through inExcludingRange and findMatch, and the survivors go to
 * PickingNmersForBridge23.recordMatches and computeFullCoveragePath. Each selected nmer is printed
 * with its hit count, position and revComp. The static excludingSite list is filled when the class
 * loads and is read by inExcludingRange.
 */
package ruleset;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class PickingNmersCII {
	public static void main(String args[]) throws Exception {

		// Arguments in order: an exon label used in file names, the directory holding the FASTA
		// files, and the nmer length; a non-numeric third argument makes the Integer constructor
		// throw NumberFormatException.
		String exon = args[0];
		File rulesetDir=new File(args[1]);
		int nmerSize = new Integer(args[2]);

		// Each input fills a pair of maps: a unique map from comma-joined names to a distinct
		// sequence, and a map holding one representative name per name prefix.
		Map<String, String> uniqueDPA1Sequences = new LinkedHashMap<String, String>();	
		Map<String, String> majorDPA1Sequences = new LinkedHashMap<String, String>();
		Map<String, String> uniqueDPB1Sequences = new LinkedHashMap<String, String>();
		Map<String, String> majorDPB1Sequences = new LinkedHashMap<String, String>();
		Map<String, String> uniqueDQA1Sequences = new LinkedHashMap<String, String>();
		Map<String, String> majorDQA1Sequences = new LinkedHashMap<String, String>();
		Map<String, String> uniqueDRB1Sequences = new LinkedHashMap<String, String>();
		Map<String, String> majorDRB1Sequences = new LinkedHashMap<String, String>();
		Map<String, String> uniqueDQB1Sequences = new LinkedHashMap<String, String>();
		Map<String, String> majorDQAB1equences = new LinkedHashMap<String, String>();

		File inputDPA1 = new File(rulesetDir, "DPA1-" + exon + ".fa");
		File inputDPB1 = new File(rulesetDir, "DPB1-" + exon + ".fa");
		File inputDQA1 = new File(rulesetDir, "DQA1-" + exon + ".fa");
		File inputDQB1 = new File(rulesetDir, "DQB1-" + exon + ".fa");
		File inputDRB1 = new File(rulesetDir, "DRB1-" + exon + ".fa");

		// The header is only a prefix filter on record names, so the DRB1 file is read with "DRB"
		// and accepts every record whose name starts with those letters.
		loadAllSequence(inputDPA1, "DPA1", uniqueDPA1Sequences, majorDPA1Sequences);
		loadAllSequence(inputDPB1, "DPB1", uniqueDPB1Sequences, majorDPB1Sequences);
		loadAllSequence(inputDQA1, "DQA1", uniqueDQA1Sequences, majorDQA1Sequences);
		loadAllSequence(inputDQB1, "DQB1", uniqueDQB1Sequences, majorDQAB1equences);		
		loadAllSequence(inputDRB1, "DRB", uniqueDRB1Sequences, majorDRB1Sequences);

		System.out.println("uniqueDPA1Sequences.size="+uniqueDPA1Sequences.size());
		System.out.println("uniqueDPB1Sequences.size="+uniqueDPB1Sequences.size());
		System.out.println("uniqueDQA1Sequences.size="+uniqueDQA1Sequences.size());
		System.out.println("uniqueDQB1Sequences.size="+uniqueDQB1Sequences.size());
		System.out.println("uniqueDRB1Sequences.size="+uniqueDRB1Sequences.size());
		
		// With offset 0, constructNmers scans every window from the first base through the last
		// full window of each sequence.
		int offset=0;

		// The unique maps of the other four inputs form the exclusion set, so a kept nmer may be
		// shared among DPA1 entries but must not appear anywhere else.
		List<Map<String, String>> otherUniqueSequences = new ArrayList<Map<String, String>>();
		otherUniqueSequences.add(uniqueDPB1Sequences);
		otherUniqueSequences.add(uniqueDQA1Sequences);
		otherUniqueSequences.add(uniqueDQB1Sequences);
		otherUniqueSequences.add(uniqueDRB1Sequences);

		List<Nmer> nMerListDPA1=constructNmers(uniqueDPA1Sequences, nmerSize, otherUniqueSequences, offset);
		Map<Nmer, List<String>> matchRecordDPA1=PickingNmersForBridge23.recordMatches(nMerListDPA1, uniqueDPA1Sequences);
		Map<Nmer, List<String>> fullCoverageMapDPA1 = PickingNmersForBridge23.computeFullCoveragePath(matchRecordDPA1, uniqueDPA1Sequences, new ArrayList<>(), 1);
		System.out.println("number of Nmer for DPA1 = " + fullCoverageMapDPA1.size());
		for(Nmer nmer:fullCoverageMapDPA1.keySet()){
			System.out.println(nmer.getSequence()+"\tHit="+fullCoverageMapDPA1.get(nmer).size()+" position="+nmer.getPosition()+"\trevcomp\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapDPA1.get(nmer).toString());
		}
		
		// The list is rebuilt for each input so that the input being scanned is never in its own
		// exclusion set.
		otherUniqueSequences = new ArrayList<Map<String, String>>();
		otherUniqueSequences.add(uniqueDPA1Sequences);
		otherUniqueSequences.add(uniqueDQA1Sequences);
		otherUniqueSequences.add(uniqueDQB1Sequences);
		otherUniqueSequences.add(uniqueDRB1Sequences);
		List<Nmer> nMerListDPB1=constructNmers(uniqueDPB1Sequences, nmerSize, otherUniqueSequences, offset);
		Map<Nmer, List<String>> matchRecordDPB1=PickingNmersForBridge23.recordMatches(nMerListDPB1, uniqueDPB1Sequences);
		Map<Nmer, List<String>> fullCoverageMapDPB1 = PickingNmersForBridge23.computeFullCoveragePath(matchRecordDPB1, uniqueDPB1Sequences, new ArrayList<>() , 1);
		System.out.println("number of Nmer for DPB1 = " + fullCoverageMapDPB1.size());
		for(Nmer nmer:fullCoverageMapDPB1.keySet()){
			System.out.println(nmer.getSequence()+"\tHit="+fullCoverageMapDPB1.get(nmer).size()+" position="+nmer.getPosition()+"\trevcomp\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapDPB1.get(nmer).toString());
		}

		otherUniqueSequences = new ArrayList<Map<String, String>>();
		otherUniqueSequences.add(uniqueDPB1Sequences);
		otherUniqueSequences.add(uniqueDPA1Sequences);
		otherUniqueSequences.add(uniqueDQB1Sequences);
		otherUniqueSequences.add(uniqueDRB1Sequences);
		List<Nmer> nMerListDQA1=constructNmers(uniqueDQA1Sequences, nmerSize, otherUniqueSequences, offset);
		Map<Nmer, List<String>> matchRecordDQA1=PickingNmersForBridge23.recordMatches(nMerListDQA1, uniqueDQA1Sequences);
		Map<Nmer, List<String>> fullCoverageMapDQA1 = PickingNmersForBridge23.computeFullCoveragePath(matchRecordDQA1, uniqueDQA1Sequences, new ArrayList<>() , 1);
		System.out.println("number of Nmer for DQA1 = " + fullCoverageMapDQA1.size());
		for(Nmer nmer:fullCoverageMapDQA1.keySet()){
			System.out.println(nmer.getSequence()+"\tHit="+fullCoverageMapDQA1.get(nmer).size()+" position="+nmer.getPosition()+"\trevcomp\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapDQA1.get(nmer).toString());
		}

		otherUniqueSequences = new ArrayList<Map<String, String>>();
		otherUniqueSequences.add(uniqueDPB1Sequences);
		otherUniqueSequences.add(uniqueDPA1Sequences);
		otherUniqueSequences.add(uniqueDQA1Sequences);
		otherUniqueSequences.add(uniqueDRB1Sequences);
		List<Nmer> nMerListDQB1=constructNmers(uniqueDQB1Sequences, nmerSize, otherUniqueSequences, offset);
		Map<Nmer, List<String>> matchRecordDQB1=PickingNmersForBridge23.recordMatches(nMerListDQB1, uniqueDQB1Sequences);
		Map<Nmer, List<String>> fullCoverageMapDQB1 = PickingNmersForBridge23.computeFullCoveragePath(matchRecordDQB1, uniqueDQB1Sequences, new ArrayList<>() , 1);
		System.out.println("number of Nmer for DQB1 = " + fullCoverageMapDQB1.size());
		for(Nmer nmer:fullCoverageMapDQB1.keySet()){
			System.out.println(nmer.getSequence()+"\tHit="+fullCoverageMapDQB1.get(nmer).size()+" position="+nmer.getPosition()+"\trevcomp\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapDQB1.get(nmer).toString());
		}

		otherUniqueSequences = new ArrayList<Map<String, String>>();
		otherUniqueSequences.add(uniqueDPB1Sequences);
		otherUniqueSequences.add(uniqueDPA1Sequences);
		otherUniqueSequences.add(uniqueDQA1Sequences);
		otherUniqueSequences.add(uniqueDQB1Sequences);
		List<Nmer> nMerListDRB1=constructNmers(uniqueDRB1Sequences, nmerSize, otherUniqueSequences, offset);
		Map<Nmer, List<String>> matchRecordDRB1=PickingNmersForBridge23.recordMatches(nMerListDRB1, uniqueDRB1Sequences);
		Map<Nmer, List<String>> fullCoverageMapDRB1 = PickingNmersForBridge23.computeFullCoveragePath(matchRecordDRB1, uniqueDRB1Sequences, new ArrayList<>() , 1);
		System.out.println("number of Nmer for DRB1 = " + fullCoverageMapDRB1.size());
		for(Nmer nmer:fullCoverageMapDRB1.keySet()){
			System.out.println(nmer.getSequence()+"\tHit="+fullCoverageMapDRB1.get(nmer).size()+" position="+nmer.getPosition()+"\trevcomp\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapDRB1.get(nmer).toString());
		}

	}

	static List<Integer> excludingSite;
	static{
		excludingSite=loadExcludingSite();
	}
	
	private static List<Integer> loadExcludingSite() {
		List<Integer> excludingSite=new ArrayList<Integer>();
		excludingSite.add(12);
		excludingSite.add(23);
		return excludingSite;
	}

	/**
	 * Slides a window of nmerSize over every sequence in map order and keeps a window only if it
	 * has no 'X', its 1-based start is outside the excluded range, its text was not already kept,
	 * and findMatch finds it in no other map. For a sequence of length 10 with nmerSize 4 and
	 * offset 0, i runs 0 to 6, giving seven windows at positions 1 to 7; a sequence shorter than
	 * nmerSize yields none.
	 */
	public static List<Nmer> constructNmers(Map<String, String> majorSequences, int nmerSize, List<Map<String, String>> otherUniqueSequences, int offset){
		List<Nmer> nMerList = new ArrayList<Nmer>();
		List<String> nMerSeq = new ArrayList<String>();
		for(String name:majorSequences.keySet()){
			String seq=majorSequences.get(name);
			for(int i=offset; i<=seq.length()-nmerSize-offset; i++){
				Nmer nMer = new Nmer(seq.substring(i, i+nmerSize), i+1);
				// The first occurrence of a given text wins, so its recorded position comes from
				// the earliest sequence and window that produced it; findMatch, the costliest
				// test, runs last.
				if(nMer.getSequence().indexOf("X")<0 && !inExcludingRange(i+1) && !nMerSeq.contains(nMer.getSequence()) && !findMatch(nMer.getSequence(), otherUniqueSequences)){
					nMerList.add(nMer);
					nMerSeq.add(nMer.getSequence());
				}
			}
		}
		System.out.println("nMerList.size()="+nMerList.size());
		return nMerList;
	}

	// true if the position lies strictly within 30 of any excluded site
	private static boolean inExcludingRange(int position) {
		// With sites 12 and 23, site 12 rejects positions 1 to 41 and site 23 rejects positions 1
		// to 52, so only windows starting at position 53 or later survive.
		for(Integer exPos:excludingSite){
			if(position>exPos-30 && position<exPos+30){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true at the first sequence in any map that contains nmer as a substring; an empty
	 * list or empty maps give false.
	 */
	private static boolean findMatch(String nmer, List<Map<String, String>> uniqueSequences) {
		for(Map<String, String> seqMap:uniqueSequences){
			for(String name:seqMap.keySet()){
				if(seqMap.get(name).indexOf(nmer)>-1){
					return true;
				}
			}
		}
		return false;
	}

	// swaps A<->T and C<->G via placeholder letters, then reverses
	private static String revComp(String seq) {
		// The order of the replacements matters: A is parked as B before T becomes A, so the two
		// swaps don't collapse into one letter; any B or D already in the input ends up as T or G,
		// and other characters pass through unchanged.
		String revcomp=seq.replace('A', 'B').replace('T', 'A').replace('B', 'T').replace('C', 'D').replace('G', 'C').replace('D', 'G');
		revcomp=new StringBuilder(revcomp).reverse().toString();
		return revcomp;
	}

	/**
	 * Groups names by identical sequence in file order: if names n1:01 and n1:02 share a sequence,
	 * the unique map gets the key "n1:01,n1:02". A name enters majorSequenceNames only when the
	 * text before its first ':' has not been seen and its sequence was not already taken by an
	 * earlier representative. For n1:01, n1:02 and n2:01, where n2:01 matches n1:01, only n1:01 is
	 * added.
	 */
	private static void loadAllSequence(File input, String header, Map<String, String> uniqueSequences, Map<String, String> majorSequenceNames){
		Map<String, String> sequences=getSequences(input, header);
		System.out.println("sequences.size="+sequences.size());
		List<String> majorGroupNameList=new ArrayList<String>();
		List<String> majorGroupSequenceList=new ArrayList<String>();
		Map<String, String> seqToName = new LinkedHashMap<String, String>();

		for(String name:sequences.keySet()){
			if(seqToName.containsKey(sequences.get(name))){
				String collectionName=seqToName.get(sequences.get(name));
				collectionName=collectionName+","+name;
				seqToName.put(sequences.get(name), collectionName);
			}
			else{
				seqToName.put(sequences.get(name), name);
			}
			
			String majorGroup=name.split("\\:")[0];
			if(!majorGroupNameList.contains(majorGroup) && !majorGroupSequenceList.contains(sequences.get(name))){
				majorSequenceNames.put(name, sequences.get(name));
				majorGroupNameList.add(majorGroup);
				majorGroupSequenceList.add(sequences.get(name));
			}
		}
		// The caller's map is filled in place, keyed by the joined names with the sequence as
		// value.
		for(String seq:seqToName.keySet()){
			uniqueSequences.put(seqToName.get(seq), seq);
		}
	}

	/**
	 * Expects each sequence on the single line right after its header. Only headers starting with
	 * ">" plus the given prefix are read, and the name is the trimmed header without the '>'. A
	 * repeated name keeps the later sequence. Trimming also strips a trailing carriage return left
	 * by splitting on "\n".
	 */
	private static Map<String, String> getSequences(File fastaFile, String header) {
		Map<String, String> sequences=new LinkedHashMap<String, String>();
		String[] lines=FileManager.readTextFile(fastaFile).split("\n");

		for(int i=0; i<lines.length; i++){
			if(lines[i].trim().length()!=0&&lines[i].trim().startsWith(">"+header)){
				String name=lines[i].trim().substring(1);
				String sequence=lines[i+1].trim();
				sequences.put(name, sequence);
			}
		}
		return sequences;
	}
}
