/*
 * Loads the distinct sequences of five loci for one exon and passes them to
 * PickingNmersForDoubleCoverageForBC for n-mer parsing, coverage counting and the single-coverage
 * filter. Its loading helpers follow the same steps as those in PickingNmersForDoubleCoverage.
 * constructNmers here avoids any number of sequence maps instead of two. It skips the check
 * against loaded n-mers and rejects windows that start near fixed excluding sites.
 */
package ruleset;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class PickingNmersForDoubleCoverageCII
{
	/**
	 * Fixed to 12 and 23 by loadExcludingSite; together they exclude the 1-based starts 1 through
	 * 52.
	 */
	static List<Integer> excludingSite = loadExcludingSite();
	
	static List<Nmer> nmerList = new ArrayList<Nmer>();

	public static void main(String[] args) throws Exception
	{	
		String exon = args[0];
		File rulesetDir = new File(args[1]);
		
		// The value is not kept; this line only ensures the third argument parses as an integer,
		// throwing NumberFormatException otherwise.
		new Integer(args[2]).intValue();
		
		File nMerFile = new File(args[3]);
		
		Map<String,String> uniqueDPA1Sequences = new LinkedHashMap<String,String>();
		Map<String,String> majorDPA1Sequences = new LinkedHashMap<String,String>();
		Map<String,String> uniqueDPB1Sequences = new LinkedHashMap<String,String>();
		Map<String,String> majorDPB1Sequences = new LinkedHashMap<String,String>();
		Map<String,String> uniqueDQA1Sequences = new LinkedHashMap<String,String>();
		Map<String,String> majorDQA1Sequences = new LinkedHashMap<String,String>();
		Map<String,String> uniqueDRB1Sequences = new LinkedHashMap<String,String>();
		Map<String,String> majorDRB1Sequences = new LinkedHashMap<String,String>();
		Map<String,String> uniqueDQB1Sequences = new LinkedHashMap<String,String>();
		Map<String,String> majorDQAB1equences = new LinkedHashMap<String,String>();
		
		File inputDPA1 = new File(rulesetDir,"DPA1-"+exon+".fa");
		File inputDPB1 = new File(rulesetDir,"DPB1-"+exon+".fa");
		File inputDQA1 = new File(rulesetDir,"DQA1-"+exon+".fa");
		File inputDQB1 = new File(rulesetDir,"DQB1-"+exon+".fa");
		File inputDRB1 = new File(rulesetDir,"DRB1-"+exon+".fa");
		
		loadAllSequence(inputDPA1,"DPA1",uniqueDPA1Sequences,majorDPA1Sequences);
		loadAllSequence(inputDPB1,"DPB1",uniqueDPB1Sequences,majorDPB1Sequences);
		loadAllSequence(inputDQA1,"DQA1",uniqueDQA1Sequences,majorDQA1Sequences);
		loadAllSequence(inputDQB1,"DQB1",uniqueDQB1Sequences,majorDQAB1equences);
		// The header prefix DRB selects every record in the DRB1 file whose name line starts with
		// >DRB.
		loadAllSequence(inputDRB1,"DRB",uniqueDRB1Sequences,majorDRB1Sequences);
		
		System.out.println("uniqueDPA1Sequences.size="+uniqueDPA1Sequences.size());
		System.out.println("uniqueDPB1Sequences.size="+uniqueDPB1Sequences.size());
		System.out.println("uniqueDQA1Sequences.size="+uniqueDQA1Sequences.size());
		System.out.println("uniqueDQB1Sequences.size="+uniqueDQB1Sequences.size());
		System.out.println("uniqueDRB1Sequences.size="+uniqueDRB1Sequences.size());
		
		PickingNmersForDoubleCoverageForBC.parseNmerFile(nMerFile);
		
		// Labels drop the word exon, e.g. "exon2" gives "DPA1-2".
		Map<String,Integer> coverageDPA1 = PickingNmersForDoubleCoverageForBC.checkCoverage(uniqueDPA1Sequences, "DPA1-" + exon.replace("exon", ""));
		Map<String,Integer> coverageDPB1 = PickingNmersForDoubleCoverageForBC.checkCoverage(uniqueDPB1Sequences, "DPB1-" + exon.replace("exon", ""));
		Map<String,Integer> coverageDQA1 = PickingNmersForDoubleCoverageForBC.checkCoverage(uniqueDQA1Sequences, "DQA1-" + exon.replace("exon", ""));
		Map<String,Integer> coverageDQB1 = PickingNmersForDoubleCoverageForBC.checkCoverage(uniqueDQB1Sequences, "DQB1-" + exon.replace("exon", ""));
		Map<String,Integer> coverageDRB = PickingNmersForDoubleCoverageForBC.checkCoverage(uniqueDRB1Sequences, "DRB1-" + exon.replace("exon", ""));
		
		PickingNmersForDoubleCoverageForBC.getSingleCoverageSequence(uniqueDPA1Sequences,coverageDPA1);
		PickingNmersForDoubleCoverageForBC.getSingleCoverageSequence(uniqueDPB1Sequences,coverageDPB1);
		PickingNmersForDoubleCoverageForBC.getSingleCoverageSequence(uniqueDQA1Sequences,coverageDQA1);
		PickingNmersForDoubleCoverageForBC.getSingleCoverageSequence(uniqueDQB1Sequences,coverageDQB1);
		PickingNmersForDoubleCoverageForBC.getSingleCoverageSequence(uniqueDRB1Sequences,coverageDRB);
	}

	
	/**
	 * Sites are 1-based positions, compared with i + 1 in constructNmers.
	 */
	private static List<Integer> loadExcludingSite()
	{
		List<Integer> excludingSite = new ArrayList<Integer>();
		excludingSite.add(12);
		excludingSite.add(23);
		return excludingSite;
	}

	
	/**
	 * Uses the same window walk as PickingNmersForDoubleCoverage.constructNmers, but
	 * inExcludingRange also drops starts near the fixed sites. With sites 12 and 23, offset 0, a
	 * sequence of length 100 and nmerSize 20, i runs 0..80; 1-based starts 1..52 are dropped, so
	 * only i 52..80 can be kept.
	 */
	public static List<Nmer> constructNmers(Map<String, String> majorSequences, int nmerSize, List<Map<String, String>> otherUniqueSequences, int offset)
	{
		List<Nmer> nMerList = new ArrayList<Nmer>();
		List<String> nMerSeq = new ArrayList<String>();
		for (String name : majorSequences.keySet())
		{
			String seq = majorSequences.get(name);
			for (int i = offset; i <= seq.length() - nmerSize - offset; i++)
			{
				Nmer nMer = new Nmer(seq.substring(i, i + nmerSize), i + 1);
				if (nMer.getSequence().indexOf("X") < 0
						&& !inExcludingRange(i + 1) 
						&& !nMerSeq.contains(nMer.getSequence())
						&& !findMatch(nMer.getSequence(), otherUniqueSequences)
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
	 * The bounds are strict, so a site s blocks positions s-29 through s+29; site 23 blocks up to
	 * 52, making 53 the first allowed position.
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
	 * Stops at the first sequence in any map that contains the n-mer; an empty list or empty maps
	 * give false.
	 */
	private static boolean findMatch(String nmer, List<Map<String, String>> otherUniqueSequences)
	{
		for (Map<String,String> seqMap : otherUniqueSequences)
		{
			for (String name: seqMap.keySet())
			{
				int position = seqMap.get(name).indexOf(nmer);
				if (position > -1)
				{
					return true;
				} 
			}
		}
		return false;
	}

	/**
	 * Swaps A with T and C with G through the placeholders B and D, then reverses, e.g. AAC
	 * becomes TTG and then GTT.
	 */
	private static String revComp(String seq)
	{
		String revcomp = seq.replace('A', 'B').replace('T', 'A').replace('B', 'T').replace('C', 'D').replace('G', 'C').replace('D', 'G');
		
		return new StringBuilder(revcomp).reverse().toString();
	}

	
	/**
	 * Builds comma-joined keys for identical sequences and one representative per prefix before
	 * the first colon, with the same rules as in PickingNmersForDoubleCoverage.
	 */
	private static void loadAllSequence(File input, String header, Map<String,String> uniqueSequences, Map<String,String> majorSequenceNames)
	{
		Map<String,String> sequences = getSequences(input, header);
		System.out.println("sequences.size="+sequences.size());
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
		
		for (String seq : seqToName.keySet())
		{
			uniqueSequences.put(seqToName.get(seq), seq);
		}
	}
	
	
	/**
	 * Reads one-line records: a header starting with > plus the header text, with the sequence on
	 * the next line. Repeated names overwrite, and a header on the final line throws
	 * ArrayIndexOutOfBoundsException.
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
