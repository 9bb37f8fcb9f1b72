/*
 * Selects new candidate n-mers for loci A, B and C of one exon, aimed at the sequences that an
 * existing n-mer set covers fewer than two times. main loads each locus's FASTA file into maps of
 * distinct sequences and reads the existing n-mers into the shared static nmerList. It then counts
 * coverage per sequence, keeps the sequences with a count of 0 or 1, and slides a window over them
 * to collect n-mers that occur in neither of the other two loci. Those candidates go to
 * PickingNmersForBridge23, and the result is printed per n-mer. parseNmerFile must run before
 * checkCoverage and constructNmers, because both read nmerList.
 */
package ruleset;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class PickingNmersForDoubleCoverage
{
	/**
	 * Positions consulted by inExcludingRange; loadExcludingSite returns an empty list here, so
	 * inExcludingRange always answers false in this class.
	 */
	static List<Integer> excludingSite = loadExcludingSite();
	
	/**
	 * Existing n-mers read by parseNmerFile and shared with checkCoverage and inNmerList, which
	 * see an empty list if parsing has not run; each parse call appends, so parsing twice
	 * duplicates entries.
	 */
	static List<Nmer> nmerList = new ArrayList<Nmer>();

	public static void main(String[] args) throws Exception
	{	
		String exon = args[0];
		File rulesetDir = new File(args[1]);
		
		// Must parse as an integer, otherwise NumberFormatException ends the run before any file
		// is read.
		int nmerSize = new Integer(args[2]).intValue();
		
		File nMerFile = new File(args[3]);
		
		Map<String,String> uniqueASequences = new LinkedHashMap<String,String>();
		Map<String,String> majorASequences = new LinkedHashMap<String,String>();
		Map<String,String> uniqueBSequences = new LinkedHashMap<String,String>();
		Map<String,String> majorBSequences = new LinkedHashMap<String,String>();
		Map<String,String> uniqueCSequences = new LinkedHashMap<String,String>();
		Map<String,String> majorCSequences = new LinkedHashMap<String,String>();
		
		// Files are looked up as locus-exon.fa in rulesetDir, e.g. exon "exon2" gives A-exon2.fa,
		// B-exon2.fa and C-exon2.fa.
		File inputA = new File(rulesetDir,"A-"+exon+".fa");
		File inputB = new File(rulesetDir,"B-"+exon+".fa");
		File inputC = new File(rulesetDir,"C-"+exon+".fa");
		
		loadAllSequence(inputA,"A",uniqueASequences,majorASequences);
		loadAllSequence(inputB,"B",uniqueBSequences,majorBSequences);
		loadAllSequence(inputC,"C",uniqueCSequences,majorCSequences);
		
		// Must come before checkCoverage and constructNmers, which read the parsed n-mers from
		// nmerList.
		parseNmerFile(nMerFile);
		
		System.out.println("A uniqueASequences.size="+uniqueASequences.size());
		System.out.println("B uniqueBSequences.size="+uniqueBSequences.size());
		System.out.println("C uniqueCSequences.size="+uniqueCSequences.size());
		
		// The label drops the word exon, so "exon2" becomes "A-2"; it must equal a destination in
		// the n-mer file's fourth field for an n-mer to count toward a sequence.
		Map<String,Integer> coverageA = checkCoverage(uniqueASequences, "A-" + exon.replace("exon", ""));
		Map<String,Integer> coverageB = checkCoverage(uniqueBSequences, "B-" + exon.replace("exon", ""));
		Map<String,Integer> coverageC = checkCoverage(uniqueCSequences, "C-" + exon.replace("exon", ""));
		
		// Only sequences covered by zero or one existing n-mer go on to candidate construction.
		Map<String,String> singleCoverageAsequence = getSingleCoverageSequence(uniqueASequences,coverageA);
		Map<String,String> singleCoverageBsequence = getSingleCoverageSequence(uniqueBSequences,coverageB);
		Map<String,String> singleCoverageCsequence = getSingleCoverageSequence(uniqueCSequences,coverageC);
		
		
		//check A draft nMers
		List<Nmer> nMerListA = PickingNmersForDoubleCoverage.constructNmers(singleCoverageAsequence, nmerSize, uniqueBSequences,uniqueCSequences, 0);
		
		// Candidates exclude any window found in B or C sequences, and matches are recorded only
		// against the single-coverage A sequences.
		Map<Nmer, List<String>> matchRecordA = PickingNmersForBridge23.recordMatches(nMerListA, singleCoverageAsequence);
		
		Map<Nmer, List<String>> fullCoverageMapA = PickingNmersForBridge23.computeFullCoveragePath(matchRecordA, singleCoverageAsequence, new ArrayList<String>(),1);
		
		System.out.println("number of Nmer for A = "+ fullCoverageMapA.size());
		for (Nmer n : fullCoverageMapA.keySet())
		{
			
			// Each row gives the n-mer, the size of its list from the coverage map, its 1-based
			// start in the sequence it was cut from, its reverse complement, and the list itself.
			System.out.println(n.getSequence() + "\tHit=" + fullCoverageMapA.get(n).size() + " position=" + n.getPosition()  + "\trevcomp"+ "\t" + 
					PickingNmersForDoubleCoverage.revComp(n.getSequence()) + "\t" + fullCoverageMapA.get(n).toString());
		}
		
		
		// B repeats the A steps, with A and C as the sequences a candidate must not occur in.
		List<Nmer> nMerListB = PickingNmersForDoubleCoverage.constructNmers(singleCoverageBsequence, nmerSize, uniqueASequences,uniqueCSequences, 0);
		
		Map<Nmer, List<String>> matchRecordB = PickingNmersForBridge23.recordMatches(nMerListB, singleCoverageBsequence);
		
		Map<Nmer, List<String>> fullCoverageMapB = PickingNmersForBridge23.computeFullCoveragePath(matchRecordB, singleCoverageBsequence, new ArrayList<String>(),1);
		
		System.out.println("number of Nmer for B = "+ fullCoverageMapB.size());
		for (Nmer n : fullCoverageMapB.keySet())
		{
			
			System.out.println(n.getSequence() + "\tHit=" + fullCoverageMapB.get(n).size()  + " position=" + n.getPosition() + "\trevcomp"+ "\t" + 
					PickingNmersForDoubleCoverage.revComp(n.getSequence()) + "\t" +fullCoverageMapB.get(n).toString());
		}		
		
		
		// C repeats the A steps, with A and B as the sequences a candidate must not occur in.
		List<Nmer> nMerListC = PickingNmersForDoubleCoverage.constructNmers(singleCoverageCsequence, nmerSize, uniqueASequences,uniqueBSequences, 0);
		
		Map<Nmer, List<String>> matchRecordC = PickingNmersForBridge23.recordMatches(nMerListC, singleCoverageCsequence);
		
		Map<Nmer, List<String>> fullCoverageMapC = PickingNmersForBridge23.computeFullCoveragePath(matchRecordC, singleCoverageCsequence, new ArrayList<String>(),1);
		
		System.out.println("number of Nmer for C = "+ fullCoverageMapC.size());
		for (Nmer n : fullCoverageMapC.keySet())
		{
			
			System.out.println(n.getSequence() + "\tHit=" + fullCoverageMapC.get(n).size()  + " position=" + n.getPosition() + "\trevcomp"+ "\t" + 
					PickingNmersForDoubleCoverage.revComp(n.getSequence()) + "\t" +fullCoverageMapC.get(n).toString());
		}
	}

	/**
	 * Returns a HashMap, so the input order is not kept; every name needs an entry in the coverage
	 * map, as checkCoverage gives for the same map, or unboxing a missing count throws
	 * NullPointerException.
	 */
	private static Map<String, String> getSingleCoverageSequence(Map<String, String> uniqueASequences, Map<String, Integer> coverageA)
	{
		Map<String,String> sequences = new HashMap<String,String>();
		for (String name : uniqueASequences.keySet())
		{
			int num = coverageA.get(name);
			// Counts of 0 and 1 pass; 2 or more means the sequence already has at least two
			// covering n-mers.
			if (num < 2)
			{
				sequences.put(name, uniqueASequences.get(name));
			}
		}
		return sequences;
	}

	/**
	 * A sequence's count is the number of loaded n-mers with locusExon among their destinations
	 * and that occur in it as an exact substring. An n-mer counts once per sequence even if it
	 * occurs several times.
	 */
	private static Map<String, Integer> checkCoverage(Map<String, String> uniqueSequences, String locusExon)
	{
		Map<String,Integer> coverage = new HashMap<String,Integer>();
		for (String name : uniqueSequences.keySet())
		{
			String seq = uniqueSequences.get(name);
			int count = 0;
			for (Nmer nmer : nmerList)
			{
				if (nmer.getDestination().contains(locusExon))
				{
					// Plain forward-strand substring search; the reverse complement of the n-mer
					// is not tried.
					int index = seq.indexOf(nmer.getSequence());
					if (index > -1)
					{
						count ++;
					}
				} 
			}
			coverage.put(name, count);
		}
		
		//summarize
		int multiCoveredCount = 0;
		int singleCount = 0;
		int noCoverageCount = 0;
		// Counts are never negative, so the three branches together place every sequence.
		for (Integer num : coverage.values())
		{
			if (num > 1)
			{
				multiCoveredCount += 1;
			} 
			else if (num == 1)
			{
				singleCount += 1;
			}
			else if (num == 0)
			{
				noCoverageCount += 1;
			}
		}
		
		System.out.println(locusExon + " uniqueSequences.size="+uniqueSequences.size() + " multiCoveredCount=" + multiCoveredCount +" singleCount=" + singleCount + " noCoverageCount=" + noCoverageCount);
		return coverage;
	}

	/**
	 * Returns an empty list, so no position is excluded in this class.
	 */
	private static List<Integer> loadExcludingSite()
	{
		List<Integer> excludingSite = new ArrayList<Integer>();
		return excludingSite;
	}

	
	/**
	 * Each non-blank line needs at least four comma-separated fields and a non-blank first field;
	 * other lines are skipped silently.
	 */
	private static void parseNmerFile(File file) throws IOException
	{
		String[] nmerInfo = FileManager.readTextFile(file).split("\n");
		for (String line : nmerInfo)
		{
			String[] items = line.trim().split(",");
			if (line.trim().length() != 0 && items.length >= 4  && items[0].trim().length() != 0 )
			{
				// Field 0 is the n-mer and field 2 is the second constructor argument; field 1 is
				// parsed without trimming, so spaces around it throw NumberFormatException.
				// Example: "ACGT,5,x,A-2/B-2" gives destinations A-2 and B-2.
				Nmer nmer = new Nmer(items[0].trim(), items[2].trim(), Integer.valueOf(items[1]));
				String[] dests = items[3].trim().split("/");
				for (String dest : dests)
				{
					nmer.getDestination().add(dest);
				}
				nmerList.add(nmer);
			}
		}
	}
	
	
	/**
	 * Window starts run from offset to length - nmerSize - offset inclusive, and each position is
	 * recorded 1-based; e.g. length 10 with nmerSize 4 gives starts 0..6 at offset 0 and 1..5 at
	 * offset 1, and a sequence shorter than nmerSize + 2*offset yields nothing. A window is kept
	 * only if it has no X, is not a loaded n-mer, was not taken earlier, and occurs in neither
	 * other map; the first occurrence wins.
	 */
	public static List<Nmer> constructNmers(Map<String, String> majorSequences, int nmerSize, Map<String, String> otherUniqueSequences1,Map<String, String> otherUniqueSequences2, int offset)
	{
		List<Nmer> nMerList = new ArrayList<Nmer>();
		// Holds the kept strings for the duplicate check; contains is a linear scan, so the cost
		// grows with the square of the number of candidates.
		List<String> nMerSeq = new ArrayList<String>();
		for (String name : majorSequences.keySet())
		{
			String seq = majorSequences.get(name);
			for (int i = offset; i <= seq.length() - nmerSize - offset; i++)
			{
				Nmer nMer = new Nmer(seq.substring(i, i + nmerSize), i + 1);
				if (nMer.getSequence().indexOf("X") < 0 && !inNmerList(nMer.getSequence())
						&& !nMerSeq.contains(nMer.getSequence())
						&& !findMatch(nMer.getSequence(), otherUniqueSequences1)
						&& !findMatch(nMer.getSequence(), otherUniqueSequences2)
						)
				{
					nMerList.add(nMer);
					nMerSeq.add(nMer.getSequence());
				}
			}
		}
		
		System.out.println("nMerList.size()="+nMerList.size());
			
		return  nMerList;
	}

	/**
	 * Exact, case-sensitive comparison against every loaded n-mer.
	 */
	private static boolean inNmerList(String sequence)
	{
		for (Nmer nmer: nmerList)
		{
			if (nmer.getSequence().equals(sequence))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the n-mer is a substring of any sequence in the map; an empty map gives false.
	 */
	private static boolean findMatch(String nmer, Map<String, String> uniqueSequences)
	{
		for (String name : uniqueSequences.keySet())
		{
			int position = uniqueSequences.get(name).indexOf(nmer);
			if (position > -1)
			{
				return true;
			} 
			
		}
		return false;
	}

	/**
	 * True when the position lies strictly within 29 of an excluding site, e.g. site 100 excludes
	 * positions 71 through 129.
	 */
	private static boolean inExcludingRange(int position)
	{
		for (Integer exPos: excludingSite)
		{
			if (position > exPos -30 && position < exPos + 30)
			{
				return true;
			}
				
		}
		return false;
	}

	/**
	 * Swaps A with T and C with G through the placeholders B and D, then reverses, e.g. ACG
	 * becomes TGC and then CGT; other letters pass unchanged, while a B or D in the input comes
	 * out as T or G.
	 */
	private static String revComp(String seq)
	{
		String revcomp = seq.replace('A', 'B').replace('T', 'A').replace('B', 'T').replace('C', 'D').replace('G', 'C').replace('D', 'G');
		
		return new StringBuilder(revcomp).reverse().toString();
	}

	
	/**
	 * uniqueSequences merges names with an identical sequence into one comma-joined key, e.g. A:1
	 * and A:2 sharing a sequence give "A:1,A:2". majorSequenceNames keeps, for each prefix before
	 * the first colon, the first name whose sequence no earlier prefix took; a prefix blocked that
	 * way is tried again at its next name.
	 */
	private static void loadAllSequence(File input, String header, Map<String,String> uniqueSequences, Map<String,String> majorSequenceNames)
	{
		Map<String,String> sequences = getSequences(input, header);
		System.out.println(input.getName() + " sequences.size="+sequences.size());
		List<String> majorGroupNameList = new ArrayList<String>();
		List<String> majorGroupSequenceList = new ArrayList<String>();
		Map<String, String> seqToName = new LinkedHashMap<String,String>();
		for (String name : sequences.keySet())
		{
			if (seqToName.containsKey(sequences.get(name)))
			{
				String collectionName = seqToName.get(sequences.get(name));
				collectionName += "," +name;
				seqToName.put(sequences.get(name), collectionName);
			} 
			else
			{
				seqToName.put(sequences.get(name), name);
			}
			
			//get major group
			String majorGroup = name.split("\\:")[0];
			if (!majorGroupNameList.contains(majorGroup) && !majorGroupSequenceList.contains(sequences.get(name)))
			{
				majorSequenceNames.put(name, sequences.get(name));
				majorGroupNameList.add(majorGroup);
				majorGroupSequenceList.add(sequences.get(name));
			}
		}
		
		// LinkedHashMap keeps first-seen order, so unique entries follow the file order of each
		// sequence's first name.
		for (String seq : seqToName.keySet())
		{
			uniqueSequences.put(seqToName.get(seq), seq);
		}
	}
	
	
	/**
	 * Each record must be a header starting with > plus the header text, followed by the whole
	 * sequence on the next line. A repeated name overwrites the earlier entry, and a header on the
	 * last line makes lines[i+1] throw ArrayIndexOutOfBoundsException.
	 */
	private static Map<String,String> getSequences(File fastaFile, String header)
	{
		Map<String,String> sequences = new LinkedHashMap<String,String>();
		
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		
		for (int i = 0; i < lines.length; i++)
		{
			
			if (lines[i].trim().length() != 0)
			{
				if (lines[i].trim().startsWith(">" + header))
				{
					String name = lines[i].trim().substring(1);
					String sequence = lines[i+1].trim();
					sequences.put(name, sequence);
				}
			}
		}
		
		return sequences;
	}
}
