package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

/**
 * Drops fasta sequences that nearly duplicate a longer sequence, based on alignment hit lines in
 * the column layout shown below.
 */
public class FilterDulipcates {
	//	0	87.10	1.08	0.72	DPB1_14210	409	6	176	A	DPB1_2409	C	DPB1_2409	622	1	0	1	175	0	97
	//	<percent matched>
	//	<substitutions percent>
	//	<Insertions percent>
	//	<Deletions percent>
	//	<Query> <Ql (Query length)> <Qs (Query start)> <Qe (Query end)>
	//	<Plus>
	//	<Target>
	//	<Strand>
	//	<Tl (Target length)>
	//	<Ts (Target start)>
	//	<Te (Target end)>
	//	<alignment score>
	
	
	
	private static int MATCH_CHUNK_MIN_PERCENT = 80; //80%
	/**
	 * Sum of substitution, insertion and deletion percents allowed for a hit, e.g. 0.3+0.1+0.1=0.5
	 * passes.
	 */
	private static double MATCH_CHUNK_HIT_DISCREP_MAX = 0.5;
	public static void main (String [] args) throws Exception
	{
		File seqFile = new File (args[0]); //fasta sequences
		File matchFile = new File (args[1]); //alignment hits
		File newSeqFile = new File (args[2]); //filtered fasta sequences
		File logFile = new File (args[3]); //log of hits
		String name = new String (args[4]); //name prefix of the sequences to check
		
		
		
		Map<String,String> sequences = getSequenceFromFasta (seqFile);
		Map<String,String> hits = new HashMap<String,String>();
		
		// Only hit lines containing the given name followed by "-" are tested.
		List<String> removeList = parseMatch (matchFile, name, sequences, hits);
		
		StringBuilder out = new StringBuilder ();
		for (String sName: sequences.keySet())
		{
			if (!removeList.contains(sName))
			{
				out.append (">").append (sName).append("\n");
				out.append (sequences.get(sName)).append("\n");
			}
		}
		StringBuilder log = new StringBuilder ();
		for (String aName: hits.keySet())
		{
			log.append (aName).append(",").append(hits.get(aName)).append("\n");
		}
		FileManager.writeTextFile (newSeqFile, out.toString(), true);
		FileManager.writeTextFile (logFile, log.toString(), true);
		
		
	}
	
	private static List<String> parseMatch (File matchFile, String name, Map<String, String> sequences, Map<String, String> hits)
	{
		List<String> removeList = new ArrayList<String>();
		String [] lines = FileManager.readTextFile(matchFile).split("\n");
		for (String line: lines)
		{
			String [] items = line.trim().split("\\s+");
			if (line.indexOf (name+"-") >= 0) // only lines containing the name prefix
			{
				if (items.length >= 12)
				{
					
					String qname = items[4];
					String fname = items[8];
					// A "C" in column 8 marks the strand, which moves the target name to column 9.
					if (items[8].equals("C"))
					{
						fname = items[9];
					}
					testMatch (items, removeList, sequences, hits);
				}
			}
		}
		
		return removeList;
	}
	
	public static Map<String,String> getSequenceFromFasta (File fastaFile) throws Exception
	{
		Map<String,String> sequences = new LinkedHashMap<String,String>();
		String [] lines = FileManager.readTextFile(fastaFile).split("\n");
		
		for (int i=0; i<lines.length; i++)
		{
			if (lines[i].trim().length() == 0) continue; 
			if (lines[i].trim().startsWith(">")) //alleles
			{
				String name = lines[i].trim().substring(1);
				// Assumes each sequence sits on the single line after its header; a header on the
				// last line throws.
				String sequence = lines[i+1].trim();
				sequences.put(name, sequence);
			}
		}
		return sequences;
	}
	
	private static boolean testMatch (String [] items, List<String> removeList,  Map<String, String> sequences, Map<String, String> hits)
	{
		// Column 0 is read as an integer score; a decimal value there throws.
		int score = new Integer(items[0]);
		double sub = new Double(items[1]);
		double ins = new Double(items[2]);
		double del = new Double(items[3]);
		
		// Query and target must exist in the fasta, or the length lookup throws.
		int qSize = sequences.get(items[4]).length();
		int tSize = 0;
		
		String qName = items[4];
		String tName = items[8];
		
		if (items[8].equals("C"))
		{
			tName = items[9];
			tSize = sequences.get(items[9]).length();
		}
		else
		{
			tSize = sequences.get(items[8]).length();
		}
		
		double diff = sub+ins+del;
		if (diff > MATCH_CHUNK_HIT_DISCREP_MAX) return false;
		
		// The score must exceed 80% of either length, e.g. a query of 200 needs more than 160.
		if (score > MATCH_CHUNK_MIN_PERCENT * qSize/100 
			|| score > MATCH_CHUNK_MIN_PERCENT * tSize/100)
		{
		}
		else return false;
		//at least one of them is greater than 80%
		if (tSize > qSize) //remove qName, but keep the longer tName
		{
			if (!removeList.contains(tName) && !removeList.contains(qName))
			{
				removeList.add(qName);
			}
			
		}
		// The log is skipped when the reverse pair is already recorded; each query keeps only its
		// last target.
		if (!hits.containsKey(tName)
			|| !hits.get(tName).equals (qName))
		{
			hits.put (qName, tName);
		}
		return true;
	}

}
