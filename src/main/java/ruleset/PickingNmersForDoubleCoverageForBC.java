/*
 * Picks candidate DNA nmers for the A, B and C loci of one exon, aimed at the alleles that contain
 * fewer than two of the backbone nmers listed for them. main loads each locus FASTA into maps of
 * unique sequences and reads the backbone nmers into the shared static nmerList. It then counts,
 * for each unique sequence, how many backbone nmers for its locus-exon it contains. Sequences with
 * a count below two feed round one: their candidate windows are filtered against other loci and
 * the backbone, then passed to PickingNmersForBridge23, and the picks are printed with their
 * reverse complements. Names still uncovered are retried in round two, first per locus and then
 * for B and C together through PickingNmersForBCexon2.
 */
package ruleset;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class PickingNmersForDoubleCoverageForBC {
	/**
	 * Always empty because loadExcludingSite adds nothing, so inExcludingRange finds no position
	 * in range.
	 */
	static List<Integer> excludingSite = loadExcludingSite();
	/**
	 * Backbone nmers read by parseNmerFile; main must call parseNmerFile before checkCoverage or
	 * constructNmers, which scan this list to count coverage and to drop candidates already in the
	 * backbone.
	 */
	static List<Nmer> nmerList = new ArrayList<Nmer>();
	
	public static void main(String[] args) throws Exception{
		// Arguments are the exon label (such as exon2), the ruleset directory holding A-, B- and
		// C-<exon>.fa, the nmer length, and the backbone nmer file.
		String exon=args[0];
		File rulesetDir = new File(args[1]);//ruleset dir
		int nmerSize=new Integer(args[2]);
		File nMerFile=new File(args[3]);//pick backbone nmers
		Map<String, String> uniqueASequences = new LinkedHashMap<String, String>();
		Map<String, String> majorASequences = new LinkedHashMap<String, String>();
		Map<String, String> uniqueBSequences = new LinkedHashMap<String, String>();
		Map<String, String> majorBSequences = new LinkedHashMap<String, String>();
		Map<String, String> uniqueCSequences = new LinkedHashMap<String, String>();
		Map<String, String> majorCSequences = new LinkedHashMap<String, String>();
		
		File inputA = new File(rulesetDir, "A-"+exon+".fa");
		File inputB = new File(rulesetDir, "B-"+exon+".fa");
		File inputC = new File(rulesetDir, "C-"+exon+".fa");
		loadAllSequence(inputA, "A", uniqueASequences, majorASequences);
		loadAllSequence(inputB, "B", uniqueBSequences, majorBSequences);
		loadAllSequence(inputC, "C", uniqueCSequences, majorCSequences);

		parseNmerFile(nMerFile);

		
		System.out.println("A uniqueASequences.size="+uniqueASequences.size());
		System.out.println("B uniqueBSequences.size="+uniqueBSequences.size());
		System.out.println("C uniqueCSequences.size="+uniqueCSequences.size());
		
		
		//first round
		Map<String, Integer> coverageA = checkCoverage(uniqueASequences, "A-"+exon.replace("exon",""));
		// Each label drops the word exon from the argument, so exon2 gives A-2, B-2 and C-2; a
		// backbone nmer is counted only when one of its destination entries equals that label.
		Map<String, Integer> coverageB = checkCoverage(uniqueBSequences, "B-"+exon.replace("exon",""));
		Map<String, Integer> coverageC = checkCoverage(uniqueCSequences, "C-"+exon.replace("exon",""));
		
		
		// Only sequences with zero or one backbone hit move on; getSingleCoverageSequence returns
		// a HashMap, so their FASTA order is not kept.
		Map<String, String> singleCoverageAsequence = getSingleCoverageSequence(uniqueASequences,coverageA);
		Map<String, String> singleCoverageBsequence = getSingleCoverageSequence(uniqueBSequences,coverageB);
		Map<String, String> singleCoverageCsequence = getSingleCoverageSequence(uniqueCSequences,coverageC);

		//A 
		List<Nmer> nMerListA=constructNmers(singleCoverageAsequence, nmerSize, uniqueBSequences, uniqueCSequences,0);
		// A candidates come from A's single-coverage sequences and must occur in no unique B or C
		// sequence; the uncovered list passed here is a fresh one that main does not keep.
		Map<Nmer, List<String>> matchRecordA=PickingNmersForBridge23.recordMatches(nMerListA, singleCoverageAsequence);
		Map<Nmer,List<String>> fullCoverageMapA=PickingNmersForBridge23.computeFullCoveragePath(matchRecordA, singleCoverageAsequence, new ArrayList<String>(), 1);
		System.out.println("number of Nmer for A = "+fullCoverageMapA.size());

		for (Nmer nmer : fullCoverageMapA.keySet()){
			System.out.println(nmer.getSequence()+"\tHit="+fullCoverageMapA.get(nmer).size()+" position="+nmer.getPosition()+"\t"+"revcomp\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapA.get(nmer).toString());
		}

		//B
		List<Nmer> nMerListB=constructNmers(singleCoverageBsequence, nmerSize, uniqueASequences, uniqueCSequences,0);
		Map<Nmer,List<String>> matchRecordB=PickingNmersForBridge23.recordMatches(nMerListB, singleCoverageBsequence);
		// uncoveredBList is handed to computeFullCoveragePath and later read by addUncoveredSeq to
		// pick names from uniqueBSequences for the C step and round two.
		List<String> uncoveredBList = new ArrayList<String>();
		Map<Nmer,List<String>> fullCoverageMapB=PickingNmersForBridge23.computeFullCoveragePath(matchRecordB, singleCoverageBsequence, uncoveredBList, 1);
		System.out.println("number of Nmer for B = "+fullCoverageMapB.size());
		for (Nmer nmer : fullCoverageMapB.keySet()){
			System.out.println(nmer.getSequence()+"\tHit="+fullCoverageMapB.get(nmer).size()+" position="+nmer.getPosition()+"\t"+"revcomp\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapB.get(nmer).toString());
		}
		
		//C
		Map<String, String> uncoveredSequencesB2 = new LinkedHashMap<String, String>();
		// C candidates are kept apart only from the B sequences named in uncoveredBList, not from
		// A or the rest of B.
		PickingNmersForBCexon2.addUncoveredSeq(uncoveredSequencesB2, uniqueBSequences, uncoveredBList);
		List<Nmer> nMerListC=constructNmers(singleCoverageCsequence, nmerSize, new LinkedHashMap<String,String>(), uncoveredSequencesB2,0);
		Map<Nmer,List<String>> matchRecordC=PickingNmersForBridge23.recordMatches(nMerListC, singleCoverageCsequence);
		List<String> uncoveredCList = new ArrayList<String>();
		Map<Nmer,List<String>> fullCoverageMapC=PickingNmersForBridge23.computeFullCoveragePath(matchRecordC, singleCoverageCsequence, uncoveredCList, 1);
		System.out.println("number of Nmer for C = "+fullCoverageMapC.size());
		for (Nmer nmer : fullCoverageMapC.keySet()){
			System.out.println(nmer.getSequence()+"\tHit="+fullCoverageMapC.get(nmer).size()+" position="+nmer.getPosition()+"\t"+"revcomp\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapC.get(nmer).toString());
		}

		
		
		System.out.println("-----round2 don't consider C*16:85 for now");
		//round 2
		Map<String, String> uncoveredSequencesC2 = new LinkedHashMap<String, String>();
		PickingNmersForBCexon2.addUncoveredSeq(uncoveredSequencesC2, uniqueCSequences, uncoveredCList);
		
		// When exactly one C sequence is left, it is dropped: the C search in round two then gets
		// an empty map, and the B search no longer filters against it.
		if (uncoveredSequencesC2.size()==1)
			uncoveredSequencesC2 = new LinkedHashMap<String, String>();
		
		////search for B
		List<Nmer> nMerListB2=PickingNmersForBridge23.constructNmers(uncoveredSequencesB2, nmerSize, new LinkedHashMap<String,String>(), uncoveredSequencesC2,0);
		Map<Nmer,List<String>> matchRecordB2=PickingNmersForBridge23.recordMatches(nMerListB2, uncoveredSequencesB2);
		List<String> uncoveredB2List = new ArrayList<String>();
		// Round two builds candidates with PickingNmersForBridge23.constructNmers instead of the
		// local one, and passes 2 as the last argument to computeFullCoveragePath, where round one
		// passed 1.
		Map<Nmer,List<String>> fullCoverageMapB2=PickingNmersForBridge23.computeFullCoveragePath(matchRecordB2, uncoveredSequencesB2, uncoveredB2List, 2);
		System.out.println("number of Nmer for B = "+fullCoverageMapB2.size());
		for (Nmer nmer : fullCoverageMapB2.keySet()){
			System.out.println(nmer.getSequence()+"\tHit="+fullCoverageMapB2.get(nmer).size()+" position="+nmer.getPosition()+"\t"+"revcomp\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapB2.get(nmer).toString());
		}
		////search for C
		List<Nmer> nMerListC2=PickingNmersForBridge23.constructNmers(uncoveredSequencesC2, nmerSize, new LinkedHashMap<String,String>(), uncoveredSequencesB2,0);
		Map<Nmer,List<String>> matchRecordC2=PickingNmersForBridge23.recordMatches(nMerListC2, uncoveredSequencesC2);
		List<String> uncoveredC2List = new ArrayList<String>();
		Map<Nmer,List<String>> fullCoverageMapC2=PickingNmersForBridge23.computeFullCoveragePath(matchRecordC2, uncoveredSequencesC2, uncoveredC2List, 2);
		System.out.println("number of Nmer for C = "+fullCoverageMapC2.size());
		for (Nmer nmer : fullCoverageMapC2.keySet()){
			System.out.println(nmer.getSequence()+"\tHit="+fullCoverageMapC2.get(nmer).size()+" position="+nmer.getPosition()+"\t"+"revcomp\t"+revComp(nmer.getSequence())+"\t"+fullCoverageMapC2.get(nmer).toString());
		}
		
		
		// B and C names still uncovered after round two are pooled into one map so a last search
		// can look for nmers they share; no other locus filters these candidates.
		Map<String, String> uncoveredSequences = new LinkedHashMap<String, String>();
		PickingNmersForBCexon2.addUncoveredSeq(uncoveredSequences, uniqueBSequences, uncoveredB2List);
		PickingNmersForBCexon2.addUncoveredSeq(uncoveredSequences, uniqueCSequences, uncoveredC2List);
		
		////search for shared region among B & C
		List<String> nMerListShared=PickingNmersForBCexon2.constructNmers(uncoveredSequences, nmerSize, new LinkedHashMap<String,String>(), new LinkedHashMap<String,String>());
		Map<String,List<String>> matchRecordShared=PickingNmersForBCexon2.recordMatches(nMerListShared, uncoveredSequences);
		List<String> uncoveredSharedList = new ArrayList<String>();
		Map<String,List<String>> fullCoverageMapShared=PickingNmersForBCexon2.computeFullCoveragePath(matchRecordShared, uncoveredSequences, uncoveredSharedList, 3);
		System.out.println("number of Nmer for BC = "+fullCoverageMapShared.size());
		for (String nmer : fullCoverageMapShared.keySet()){
			System.out.println(nmer+"\t"+fullCoverageMapShared.get(nmer).size());
		}
		
		
		
		
	}//end of main
	



	/**
	 * Keeps unique sequences whose count is below two; coverage must hold every key of
	 * uniqueSequences, as checkCoverage builds it, because a missing key makes coverage.get return
	 * null and unboxing it throws NullPointerException.
	 */
	public static Map<String, String> getSingleCoverageSequence(Map<String, String> uniqueSequences,
			Map<String, Integer> coverage) {
		Map<String, String> sequences = new HashMap<String, String>();
		for (String name:uniqueSequences.keySet()){
			if (coverage.get(name)<2)
				sequences.put(name, uniqueSequences.get(name));
		}
		return sequences;
	}




	/**
	 * Counts, per unique sequence, the backbone nmers tagged for locusExon that appear in it as
	 * substrings, so an nmer occurring twice in one sequence still counts once. Example: if a
	 * sequence contains two of the B-2 nmers, its count is 2 and it is multi-covered.
	 */
	public static Map<String, Integer> checkCoverage(Map<String, String> uniqueSequences, String locusExon) {
		Map<String, Integer> coverage = new HashMap<String, Integer>();
		for (String name:uniqueSequences.keySet()){
			String seq = uniqueSequences.get(name);
			
			int count=0;
			for (Nmer nmer: nmerList){
				// Every destination of each nmer is compared with the locus-exon label,
				// so an nmer listed for several destinations counts for each of them.
				if (nmer.getDestination().contains(locusExon) && seq.indexOf(nmer.getSequence())>-1)
					count++;
			}// end of each nmer
			coverage.put(name, count);
		}//end of each uniq sequence
		
		int multiCoveredCount=0;
		int singleCount=0;
		int noCoverageCount=0;
		for (String name:coverage.keySet()){
			int count = coverage.get(name);
			// A count of 1 is single coverage and 0 is none; only zero-coverage names are printed
			// one by one.
			if (count>1)
				multiCoveredCount++;
			else if (count==1)
				singleCount++;
			else if (count==0){
				noCoverageCount++;
				System.out.println("\tuncovered: "+name);
			}
		}
		
		System.out.println(locusExon+" uniqueSequences.size="+(uniqueSequences.size())+" multiCoveredCount="+multiCoveredCount+" singleCount="+singleCount+" noCoverageCount="+noCoverageCount);
		return coverage;
	}

	
	private static List<Integer> loadExcludingSite() {
		List<Integer> excludingSite = new ArrayList<Integer>();
		return excludingSite;
	}

	/**
	 * Reads comma-separated lines of sequence, position, a third field passed as the Nmer
	 * constructor's second argument, and slash-separated destinations. For example,
	 * ACGTAC,12,x,A-2/B-2 adds one nmer at position 12 with destinations A-2 and B-2. Entries
	 * append to nmerList, so calling this twice duplicates them.
	 */
	public static void parseNmerFile(File file) throws IOException {
		String[] nmerLines = FileManager.readTextFile(file).split("\n");
		for (String line: nmerLines){
			String[] items=line.trim().split(",");
			if (line.trim().length()==0 || items.length<4 || items[0].trim().length()==0)
				continue;
			// The position field is parsed without trimming, so it must be a bare integer; a space
			// next to it makes new Integer throw NumberFormatException.
			Nmer nmer = new Nmer(items[0].trim(),items[2].trim(),new Integer(items[1]));
			String[] dests=items[3].trim().split("/");
			for (String dest:dests)
				nmer.getDestination().add(dest);

			nmerList.add(nmer);
		}
	}
	
	/**
	 * Slides a window of nmerSize over each sequence, from offset to length-nmerSize-offset
	 * inclusive, recording the 1-based start i+1. Example: length 10, size 4 and offset 0 give
	 * starts 1 through 7; a sequence shorter than nmerSize yields nothing.
	 */
	public static List<Nmer> constructNmers(Map<String, String> majorSequences, int nmerSize, Map<String,String> otherUniqueSequences1, Map<String,String> otherUniqueSequences2,int offset){
		List<Nmer> nMerList = new ArrayList<Nmer>();
		List<String> nMerSeq = new ArrayList<String>();
		for (String name:majorSequences.keySet()){
			String seq=majorSequences.get(name);
			for (int i = offset; i <=seq.length()-nmerSize-offset; i++) {
				Nmer nMer = new Nmer(seq.substring(i, i+nmerSize), i+1);
				// A window is kept only if it has no X, is not a backbone nmer, was not kept
				// earlier from any sequence, and occurs in neither exclusion map; an empty map
				// excludes nothing.
				if ((nMer.getSequence().indexOf("X")<0) && (!inNmerList(nMer.getSequence())) && (!nMerSeq.contains(nMer.getSequence())) && (!findMatch(nMer.getSequence(), otherUniqueSequences1)) && (!findMatch(nMer.getSequence(), otherUniqueSequences2))){
					nMerList.add(nMer);
					nMerSeq.add(nMer.getSequence());
				}
			}
		}//end of each sequence
		System.out.println("nMerList.size()="+nMerList.size());
		return nMerList;
	}
	
	private static boolean inNmerList(String sequence) {
		for (Nmer nmer:nmerList){
			if (nmer.getSequence().equals(sequence))
				return true;
		}
		return false;
	}



	/**
	 * True when nmer is a substring of any value; an empty map gives false.
	 */
	private static boolean findMatch(String nmer, Map<String, String> uniqueSequences) {
		for (String name:uniqueSequences.keySet()){
			if (uniqueSequences.get(name).indexOf(nmer)>-1)
				return true;
		}
		return false;
	}

	/**
	 * True when position lies strictly within 29 of an excluded site, e.g. 71 to 129 for a site at
	 * 100; with excludingSite empty it is always false.
	 */
	private static boolean inExcludingRange(int position){
		for (Integer exPos:excludingSite){
			if (position>exPos-30 && position<exPos+30)
				return true;
		}
		return false;
	}

	/**
	 * Swaps A with T and C with G through the placeholder letters B and D, then reverses: AACG
	 * becomes TTGC and then CGTT. Any B or D already in the input comes out as T or G.
	 */
	private static String revComp(String seq){
		String revcomp=new StringBuilder(seq.replace('A', 'B').replace('T', 'A').replace('B', 'T').replace('C', 'D').replace('G', 'C').replace('D', 'G')).reverse().toString();
		
		return revcomp;
	}
	
	/**
	 * Merges alleles with identical sequences, so uniqueSequences is keyed by the comma-joined
	 * names in file order, e.g. B*08:01:01,B*08:01:02. majorSequenceNames gets one allele per
	 * group before the first colon, the first whose sequence no earlier pick already has; if a
	 * group's first allele repeats such a sequence, a later allele of that group can be chosen.
	 */
	private static void loadAllSequence(File input, String header, Map<String, String> uniqueSequences, Map<String, String> majorSequenceNames) {
		Map<String, String> sequences = getSequences(input, header);
		System.out.println(input.getName()+" sequences.size="+sequences.size());
		List<String> majorGroupNameList = new ArrayList<String>();
		List<String> majorGroupSequenceList = new ArrayList<String>();
		Map<String, String> seqToName = new LinkedHashMap<String, String>();
		for (String name:sequences.keySet()){
			if (seqToName.containsKey(sequences.get(name))){
				String collectionName=seqToName.get(sequences.get(name))+","+name;
				seqToName.put(sequences.get(name), collectionName);
			}
			else
				seqToName.put(sequences.get(name), name);
			
			String majorGroup=name.split("\\:")[0];//for B*08:01:01, majorGroup="B*08"
			if (!majorGroupNameList.contains(majorGroup) && !majorGroupSequenceList.contains(sequences.get(name))){
				majorSequenceNames.put(name, sequences.get(name));
				majorGroupNameList.add(majorGroup);
				majorGroupSequenceList.add(sequences.get(name));
			}
		}
		
		for (String seq:seqToName.keySet())
			uniqueSequences.put(seqToName.get(seq), seq);
	}//end of load
	
	/**
	 * Keeps records whose header starts with > plus the header letter, taking the name without >
	 * and only the next line as the sequence, so records must be single-line. A matching header on
	 * the last line throws ArrayIndexOutOfBoundsException, and a repeated name keeps its last
	 * sequence.
	 */
	private static Map<String, String> getSequences(File fastaFile,
			String header) {
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i=0;i<lines.length;i++){
			if (lines[i].trim().length()!=0 && lines[i].trim().startsWith(">"+header)){
				String name = lines[i].trim().substring(1);
				String sequence = lines[i+1].trim();
				sequences.put(name, sequence);
			}
		}
		return sequences;
	}

	
	
}
