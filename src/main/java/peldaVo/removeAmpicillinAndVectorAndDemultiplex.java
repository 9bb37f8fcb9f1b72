/*
 * Strips an ampicillin-cassette hit and vector sequence from reads, groups the reads by primer
 * pair, and writes one FASTA file per group. main loads the reads and aligns them to the
 * ampicillin FASTA with cross_match. trimAmpicillin keeps only reads with exactly one ampicillin
 * hit and cuts or replaces that hit. While doing so, matchForClusterGroup assigns each kept read
 * to a group by aligning the hit and its flanks against primer+ampicillin constructs. trimVector
 * then aligns each group against the vector FASTA, masks the hits and keeps the longest unmasked
 * piece, and writeFastaFile cuts TRIM_SIZE bases from both ends. The clusteredReads map filled
 * during ampicillin trimming drives both later steps, so that step must run first.
 */
package peldaVo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class removeAmpicillinAndVectorAndDemultiplex
{
	static String LABEL = "Ampicillin-promoter"; 
	/**
	 * LABEL0, LABEL1 and LABEL2 are the substrings matchForClusterGroup looks for in cross_match
	 * output lines; a line qualifies only when one of them appears after its first character.
	 */
	static String LABEL0 = "NHP"; 
	static String LABEL1 = "CIB"; 
	static String LABEL2 = "KIR"; 
	/**
	 * Replaces an ampicillin hit of 940 or more query bases, so both sides of the read stay joined
	 * while the removed span is still marked.
	 */
	static String MARKER = "NN"; 
	/**
	 * Written over each vector hit so the read keeps its length; getLongestChunk splits on runs of
	 * this character.
	 */
	static String MASKER = "X"; 
	/**
	 * Applies only to reads whose ampicillin hit is shorter than 940 query bases; reads with
	 * longer hits are kept whatever their length.
	 */
	static int MIN_SIZE=2000; 
	/**
	 * Number of read bases taken beside the hit for the clustering alignment, clamped to the read
	 * ends.
	 */
	static int FLANKING_SIZE=55; 
	/**
	 * Bases cut from each end on output; reads shorter than twice this are skipped, so with 50 a
	 * 99-base read is dropped and a 100-base read writes an empty sequence line.
	 */
	static int TRIM_SIZE=50; 
	static int VECTOR_BUFFER_SIZE=25; 
	
	public static void main(String[] args) throws Exception
	{
		// Five positional arguments in this order: reads, ampicillin FASTA, vector FASTA, primer
		// FASTA, output directory; with fewer arguments an ArrayIndexOutOfBoundsException is
		// thrown here.
		File inputFasta = new File(args[0]); 
		File ampFasta = new File(args[1]); 
		File vectorFasta = new File(args[2]); 
		File primerFasta = new File(args[3]); 
		File outputDir = new File(args[4]); 
		
		Map<String, String> sequenceMap = new HashMap<String, String>(); 
		Map<String, String> nameIdMap = new HashMap<String, String>(); 
		// sequenceMap stays untouched as the source for every later cut; nameIdMap only supplies
		// the id= text in output headers.
		RemoveAmpicillin.getSequenceFromFasta(inputFasta, sequenceMap, nameIdMap); 
		
		// crossmatch
		System.out.println("alignByCrossmatch for ampicillin"); 
		File matchResult  = RemoveAmpicillin.alignByCrossmatch(inputFasta, ampFasta); 
		System.out.println("parseCMresult "); 
		// Hits are keyed by read name; reads with no hit are absent and are later dropped.
		Map<String, List<OneMatch>> hitMap = RemoveAmpicillin.parseCMresult(matchResult, RemoveAmpicillin.AMP_LABEL); 
		System.out.println("alignByCrossmatch for ampicillin+primer"); 
		// Built once so that every per-read clustering alignment reuses the same construct file.
		File ampPlusPrimerFastaFile  = contructAmpPlusPrimerFastaFile(ampFasta, primerFasta); 
		System.out.println("trimAmpicillin and clustering"); 
		// Filled as a side effect of trimAmpicillin with group name to read names; reads whose
		// flanks match no construct are grouped under the null key.
		Map<String, List<String>> clusteredReads = new HashMap<String, List<String>>(); 
		Map<String, String> trimedAmpSequenceMap = trimAmpicillin(sequenceMap, hitMap, clusteredReads, ampPlusPrimerFastaFile); 
		
		System.out.println("input sequence size="+sequenceMap.size()); 
		System.out.println("Ampicillin cleaned and filtered sequence size="+trimedAmpSequenceMap.size()); 
		
		// crossmatch
		System.out.println("trimVector"); 
		// Only reads listed in clusteredReads are processed, and these are the reads
		// trimAmpicillin kept.
		Map<String, String> trimedVectorSequenceMap = trimVector(clusteredReads, trimedAmpSequenceMap, vectorFasta); 
		System.out.println("Vector cleaned and filtered sequence size="+trimedVectorSequenceMap.size()); 
		
		// write fasta out
		System.out.println("writeFastaFile "); 
		// Output file names come from the group keys.
		writeFastaFile(nameIdMap, trimedVectorSequenceMap, clusteredReads, outputDir); 
		
	}
	
	/**
	 * trim vector, 
	 * cross_match run on each fosmid cluster, vector hits are masked and the longest remaining piece is kept
	 * @throws Exception 
	 */
	private static Map<String, String> trimVector(Map<String, List<String>> clusteredReads,
			Map<String, String> trimedAmpSequenceMap, File vectorFasta) throws Exception {
		// Collects the trimmed reads of every group; each read sits in one group, so merging never
		// overwrites.
		Map<String, String> trimedVectorSequenceMap = new HashMap<String, String>(); 
		
		for(String fosmid: clusteredReads.keySet())
		{
			System.out.println("\ttrimVector for "+fosmid+" readsCount="+clusteredReads.get(fosmid).size()); 
			// One temporary FASTA per group, holding only that group's ampicillin-trimmed reads.
			File tmpFasta = File.createTempFile("seq", "fa");   
			// write out fasta file
			StringBuilder builder = new StringBuilder(); 
			for(String seqName: clusteredReads.get(fosmid))
			{
				if ( ! trimedAmpSequenceMap.containsKey(seqName))
					continue; 
				
				builder.append(">").append(seqName).append("\n"); 
				builder.append(trimedAmpSequenceMap.get(seqName)).append("\n"); 
			}
			
			FileManager.writeTextFile(tmpFasta, builder.toString(), true);
			File matchResult  = RemoveAmpicillin.alignByCrossmatch(tmpFasta, vectorFasta); 
			// Parsed with the vector label, so only vector hits end up in this map.
			Map<String, List<OneMatch>> hitMap = RemoveAmpicillin.parseCMresult(matchResult, RemoveAmpicillin.VECTOR_LABEL); 
			System.out.println("trimVector hitMap.size()="+hitMap.size()); 
			
			Map<String, String> fosmidTrimedVecotrSequenceMap = trimVectorSequences(clusteredReads.get(fosmid), trimedAmpSequenceMap, hitMap); 
			System.out.println("\tdone trimVector for "+fosmid+" readsCount="+fosmidTrimedVecotrSequenceMap.size()); 
			
			addToMap(fosmidTrimedVecotrSequenceMap, trimedVectorSequenceMap); 
		}
		
		return trimedVectorSequenceMap; 
	}

	/**
	 * Copies every entry across; an existing key would be overwritten.
	 */
	private static void addToMap(Map<String, String> fosmidTrimedVecotrSequenceMap,
			Map<String, String> trimedVectorSequenceMap) {
		for(String seqName: fosmidTrimedVecotrSequenceMap.keySet())
		{
			trimedVectorSequenceMap.put(seqName, fosmidTrimedVecotrSequenceMap.get(seqName)); 
		}
		
	}

	/**
	 * Reads without a vector hit pass through unchanged. For reads with hits, each hit's target
	 * span is masked in turn on the same string. Masking keeps the length, so the coordinates of
	 * later hits still point at the right bases, and overlapping hits simply mask again.
	 */
	private static Map<String, String> trimVectorSequences(List<String> clusterNames,
			Map<String, String> trimedAmpSequenceMap, Map<String, List<OneMatch>> hitMap) 
	{
		Map<String, String> trimedSequenceMap = new HashMap<String, String>(); 
		
		for(String readName: clusterNames)
		{
			if ( ! hitMap.containsKey(readName))
			{
				trimedSequenceMap.put(readName, trimedAmpSequenceMap.get(readName)); 
				continue;  
			}
			
			String newSequence = trimedAmpSequenceMap.get(readName); 
			
			List<OneMatch> matches = hitMap.get(readName); 
			for(OneMatch oneMatch: matches)
			{
				int start = oneMatch.getTargetStart();
				int end = oneMatch.getTargetEnd(); 
				newSequence = MaskSeq(newSequence, start, end); 
			}
			
			// find the longest remaining sequence after vector trimming/vector masking
			String longestChunk = getLongestChunk(newSequence); 
			
			if ( longestChunk != null)
			{
				trimedSequenceMap.put(readName, longestChunk); 
				System.out.println("trimVectorSequences "+readName+" before and afterTrimSize="+newSequence.length()+" "+longestChunk.length()); 
			}
		}
		
		return trimedSequenceMap;  
	}

	/**
	 * Splits on runs of MASKER and keeps the first piece of greatest length (strict >). For
	 * example, "ACXXXGTTA" yields "AC" and "GTTA", and "GTTA" is returned. A fully masked read
	 * gives "", which writeFastaFile later drops by length.
	 */
	private static String getLongestChunk(String newSequence) 
	{
		String[] seqPieces = newSequence.split(MASKER+"+"); 
		int max = 0; 
		String longestPiece = "";
		for(String seqPiece: seqPieces)
		{
			if ( seqPiece.length() > max)
			{
				max = seqPiece.length();
				longestPiece = seqPiece; 
			}
		}
		return longestPiece;
	}

	/**
	 * replaces the 1-based positions start..end with MASKER characters
	 */
	private static String MaskSeq(String sequence, int start, int end) 
	{
		// start and end are 1-based and inclusive. For example, "ACGTACGT" with 3..5 becomes
		// "AC"+"XXX"+"CGT" = "ACXXXCGT", still 8 bases.
		String newSeq = sequence.substring(0, start-1)+makeXs(end-start+1);  
		// When the hit runs to the last base, nothing follows the mask.
		if ( end < sequence.length())
			newSeq += sequence.substring(end); 
		return newSeq;
	}

	private static String makeXs(int i) 
	{
		// A count of zero or less gives an empty string.
		StringBuilder builder = new StringBuilder(); 
		for(int idx =0; idx < i; idx++)
		{
			builder.append(MASKER); 
		}
		return builder.toString();
	}

	/**
	 * Writes one file per group, even when every read in it is dropped. A read is written only
	 * when it survived vector trimming and has at least 2*TRIM_SIZE bases. negCount tracks the
	 * dropped reads so the printed number is the count actually written.
	 */
	private static void writeFastaFile(Map<String, String> nameIdMap, Map<String, String> trimedSequenceMap, Map<String, List<String>> clusteredReads, File outputDir) {
		System.out.println("output fosmid files="+clusteredReads.size()); 
		
		for(String fosmid: clusteredReads.keySet())
		{
			StringBuilder builder = new StringBuilder(); 
			int negCount =0 ; 
			for(String seqName: clusteredReads.get(fosmid))
			{
				if ( ! trimedSequenceMap.containsKey(seqName) ||
						trimedSequenceMap.get(seqName).length() < 2*TRIM_SIZE )
				{
					negCount ++; 
					continue;
				}
				
				builder.append(">").append(seqName).append(" id="+nameIdMap.get(seqName)).append("\n"); 
				// For example, a 300-base read is written as substring(50, 250), which is 200
				// bases.
				builder.append(trimedSequenceMap.get(seqName).substring(TRIM_SIZE, trimedSequenceMap.get(seqName).length()-TRIM_SIZE)).append("\n"); 
			}
			
			System.out.println("\t"+fosmid+" "+(clusteredReads.get(fosmid).size()-negCount)); 
			FileManager.writeTextFile(new File(outputDir, fosmid+".fasta"), builder.toString(), true);
		}
	}

	
	/**
	 * use cross_match result to remove ampicillin sequences
	 * @param sequenceMap
	 * @param hitMap 
	 * @param clusteredReads 
	 * @param ampPlusPrimerFastaFile 
	 * @throws Exception 
	 */
	private static Map<String, String> trimAmpicillin(Map<String, String> sequenceMap, Map<String, List<OneMatch>> hitMap, Map<String, List<String>> clusteredReads, File ampPlusPrimerFastaFile) throws Exception 
	{
		Map<String, String> trimedSequenceMap = new HashMap<String, String>(); 
		
		for(String readName: sequenceMap.keySet())
		{
			if ( ! hitMap.containsKey(readName))
			{
				continue;
			}
			List<OneMatch> matches = hitMap.get(readName); 
			if ( matches.size() > 1)
			{
				System.out.println("can't use "+readName+ " matches count="+matches.size()); 
				continue;
			}
			OneMatch aMatch = matches.get(0); 
			// Query coordinates decide the branch, while target coordinates (1-based, inclusive)
			// are used to cut the read.
			int matchSize = aMatch.getQueryEnd() - aMatch.getQueryStart(); 
			String seqForCluster=null; 
			String clusterGroup = null; 
			
			// no matter what, remove the sequences matches the ampicillin 
			if ( matchSize < 940) 
			{
				int seqLen = sequenceMap.get(readName).length(); 
				// A read shorter than MIN_SIZE is discarded before any position test.
				if ( seqLen < MIN_SIZE)
				{
					continue; 
				}
				
				// The hit reaches query position 940, so a reverse hit must sit at the read end
				// and a forward hit at the read start.
				if ( aMatch.getQueryEnd() >= 940)
				{
					if (aMatch.isReverseComp && aMatch.getTargetEnd() >= seqLen-10)
					{
						// Keeps the bases before the hit; for example, targetStart 1801 keeps the
						// first 1800 bases.
						String newSequence = sequenceMap.get(readName).substring(0, aMatch.getTargetStart()-1); 
						System.out.println("amp at end A"+readName+ " afterTrimSize="+newSequence.length()); 
						trimedSequenceMap.put(readName, newSequence); 
						
						// The clustering window runs from up to FLANKING_SIZE bases before the hit
						// to the hit's end; for example, targetStart 1801 gives substring(1746,
						// targetEnd).
						seqForCluster =sequenceMap.get(readName).substring(Math.max(0, aMatch.getTargetStart()-FLANKING_SIZE), aMatch.getTargetEnd()); 
						clusterGroup = matchForClusterGroup(seqForCluster, ampPlusPrimerFastaFile); 
						addClusteredReads(clusterGroup, readName, clusteredReads); 
					}
					else if ( ! aMatch.isReverseComp && aMatch.getTargetStart() <= 10)
					{
						// Keeps every base after the hit's last position.
						String newSequence = sequenceMap.get(readName).substring( aMatch.getTargetEnd()); 
						System.out.println("amp at beginning A"+readName+ " afterTrimSize="+newSequence.length()); 
						trimedSequenceMap.put(readName, newSequence); 
						
						// The window runs from the read start to FLANKING_SIZE bases past the hit,
						// clamped at the read length.
						seqForCluster =sequenceMap.get(readName).substring(0, Math.min(aMatch.getTargetEnd()+FLANKING_SIZE, seqLen)); 
						clusterGroup = matchForClusterGroup(seqForCluster, ampPlusPrimerFastaFile); 
						addClusteredReads(clusterGroup, readName, clusteredReads); 
					}
					// toss out all the rest
					else 
					{
						System.out.println("can't use "+readName+ " matchSize="+matchSize); 
						continue; 
					}
				}
				else
				{
					// The hit starts near query position 1, so the expected read ends are swapped
					// compared with the branch above.
					if ( aMatch.getQueryStart() < 10)
					{
						if ( aMatch.isReverseComp && aMatch.getTargetStart() <= 10)
						{
							String newSequence = sequenceMap.get(readName).substring( aMatch.getTargetEnd()); 
							System.out.println("amp at beginning B"+readName+ " afterTrimSize="+newSequence.length()); 
							trimedSequenceMap.put(readName, newSequence); 
							
							seqForCluster =sequenceMap.get(readName).substring(0, Math.min(aMatch.getTargetEnd()+FLANKING_SIZE, seqLen)); 
							clusterGroup = matchForClusterGroup(seqForCluster, ampPlusPrimerFastaFile); 
							addClusteredReads(clusterGroup, readName, clusteredReads); 
						}
						else if ( ! aMatch.isReverseComp && aMatch.getTargetEnd() >= seqLen - 10 )
						{
							String newSequence = sequenceMap.get(readName).substring(0, aMatch.getTargetStart()-1); 
							System.out.println("amp at end B"+readName+ " afterTrimSize="+newSequence.length()); 
							trimedSequenceMap.put(readName, newSequence); 
							
							seqForCluster =sequenceMap.get(readName).substring( Math.max(0, aMatch.getTargetStart()-FLANKING_SIZE), aMatch.getTargetEnd()); 
							clusterGroup = matchForClusterGroup(seqForCluster, ampPlusPrimerFastaFile); 
							addClusteredReads(clusterGroup, readName, clusteredReads); 
						}
						else
						{
							System.out.println("can't use "+readName+ " matchSize="+matchSize); 
							continue; 
						}
					}
					else  // whatever else 
					{
						System.out.println("can't use "+readName+ " matchSize="+matchSize); 
						continue; 
					}
				}
			}
			else  // let it have so that you can cluster later
			{
				// very long match: replace the hit with MARKER, keep both sides
				String newSequence = 
						sequenceMap.get(readName).substring(0, aMatch.getTargetStart()-1)+MARKER+sequenceMap.get(readName).substring( aMatch.getTargetEnd()); 
				
				trimedSequenceMap.put(readName, newSequence); 
				
				// Flanks are taken on both sides of the hit, each clamped to the read bounds.
				seqForCluster =sequenceMap.get(readName).substring(Math.max(0, aMatch.getTargetStart()-FLANKING_SIZE),  Math.min(aMatch.getTargetEnd()+FLANKING_SIZE, sequenceMap.get(readName).length())); 
				clusterGroup = matchForClusterGroup(seqForCluster, ampPlusPrimerFastaFile); 
				addClusteredReads(clusterGroup, readName, clusteredReads); 
			}
		}
		
		return trimedSequenceMap; 
	}

	/**
	 * Creates the list the first time a group appears; a null group is accepted as a key.
	 */
	private static void addClusteredReads(String clusterGroup, String readName, Map<String, List<String>> clusteredReads) 
	{
		if ( ! clusteredReads.containsKey(clusterGroup))
		{
			clusteredReads.put(clusterGroup, new ArrayList<String>());  
		}
		clusteredReads.get(clusterGroup).add(readName);
	}

	/**
	 * @param seqForCluster
	 * @param ampPlusPrimerFastaFile
	 * @return the primer pair id of the first matching line, or null
	 * @throws Exception 
	 */
	private static String matchForClusterGroup(String seqForCluster, File ampPlusPrimerFastaFile) throws Exception 
	{
		// Writes the window as a one-record FASTA and aligns it to the constructs; the first
		// output line that qualifies decides the group. A line qualifies when it contains a label,
		// has at least 12 fields, and has a fifth field longer than 2 characters.
		File tmpFasta = File.createTempFile("seq", "fa");   
		// write out fasta file
		StringBuilder builder = new StringBuilder(); 
		
		builder.append(">").append("seq").append("\n"); 
		builder.append(seqForCluster); 

		FileManager.writeTextFile(tmpFasta, builder.toString(), true);
		
		File tempOutputFile = alignFlankings(ampPlusPrimerFastaFile, tmpFasta); 
		
		String[] lines = FileManager.readTextFile(tempOutputFile).split("\n"); 
		
		for(String line: lines)
		{
			if ( (line.indexOf(LABEL0) > 0 || 
				  line.indexOf(LABEL1)>0 || 
				  line.indexOf(LABEL2)>0) && 
				 line.trim().split("\\s+").length >= 12 && 
				 line.trim().split("\\s+")[4].length() > 2 )
			{
				String [] items = line.trim().split("\\s+"); 
				// A "C" in the ninth field shifts the construct name one column right, so field 10
				// is read instead of field 9.
				boolean isReverseComp = items[8].trim().equals("C"); 
				String targetName; 
				
				if (isReverseComp)
				{
					targetName = items[9].trim(); 
				}
				else
				{
					targetName = items[8].trim(); 
				}
				System.out.println(targetName+ " "+line);
				return targetName; 
			}
		}
		// Returns null when no line qualifies.
		return null;
	}

	/**
	 * @param ampPlusPrimerFastaFile
	 * @param tmpFasta
	 * @return
	 * @throws IOException
	 */
	private static File alignFlankings(File ampPlusPrimerFastaFile,
			File tmpFasta) throws IOException {
		String[] commandArray;
		File tempOutputFile;
		tempOutputFile = File.createTempFile("out", "txt");
		// Paths are single-quoted because the command runs through bash -c; the alignment report
		// is redirected into the temp file that is returned.
		String cmd = "/genome/bin/cross_match -minmatch 15 -minscore 50 "+shellQuote(tmpFasta.getAbsolutePath())+" "+shellQuote(ampPlusPrimerFastaFile.getAbsolutePath())+" > "+shellQuote(tempOutputFile.getAbsolutePath()); 
		System.out.println("cmd= "+cmd); 
		commandArray = new String[]{"bash", "-c", cmd}; 
		SystemCommand command = new SystemCommand(commandArray,null, false);
        command.makeItSo();
		
		return tempOutputFile;
	}

	private static String shellQuote(String s)
	{
		// Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen); for example, a'b becomes 'a'\''b'.
		return "'" + s.replace("'", "'\\''") + "'"; 
	}

	/**
	 * builds a fasta with one entry per primer pair:
	 * forward primer + ampicillin sequence + reverse complement of the reverse primer
	 * @param ampFasta 
	 * @param primerFasta 
	 * @return 
	 * @throws Exception 
	 */
	private static File contructAmpPlusPrimerFastaFile(File ampFasta, File primerFasta) throws Exception 
	{
    	File tmpFasta = File.createTempFile("amp", "primer");   
		// write out fasta file
		StringBuilder builder = new StringBuilder(); 
		
		String [] ampLines = FileManager.readTextFile(ampFasta).split("\n");  
		// Only the second line of the ampicillin FASTA is used, so a sequence wrapped over several
		// lines contributes just its first line.
		String ampSeq = ampLines[1].trim(); 
		
		// Insertion order is kept, so records appear in the order the primer file lists them.
		Map<String, PrimerPair> primerPairMap = getPrimerSeq(primerFasta);  
		for(String id : primerPairMap.keySet())
		{
			builder.append(">").append(id); 
			builder.append("\n"); 
			builder.append(primerPairMap.get(id).getForwardSeq()); 
			builder.append(ampSeq); 
			// The reverse primer is reverse-complemented so that each construct reads on one
			// strand.
			builder.append(primerPairMap.get(id).getReverseSeq()==null?null:revCompSeq(primerPairMap.get(id).getReverseSeq())); 
			builder.append("\n"); 
		}
		System.out.println(builder.toString()); 
		FileManager.writeTextFile(tmpFasta, builder.toString(), true);
		
		return tmpFasta; 
	}
	
	/**
	 * Walks the sequence from its last character and complements each base; for example, "aCgN"
	 * becomes "NCGT".
	 */
	public static String revCompSeq(String seq)
	{
		String ret = ""; 
		String base=""; 
		
		for(int i =seq.length()-1; i >= 0; i--)
		{
			// Case is folded to upper case; characters outside ACGTNW and '.' are copied
			// unchanged instead of being rejected.
			base = String.valueOf(seq.charAt(i)); 
			if ("Aa".indexOf(seq.charAt(i)) > -1)
				base = "T"; 
			else if ("Tt".indexOf(seq.charAt(i)) > -1)
				base= "A"; 
			else if ("Cc".indexOf(seq.charAt(i)) > -1)
				base= "G"; 
			else if ("Gg".indexOf(seq.charAt(i)) > -1)
				base= "C"; 
			else if ("Nn".indexOf(seq.charAt(i)) > -1)
				base= "N"; 
			else if ("Ww".indexOf(seq.charAt(i)) > -1)
				base= "W"; 
			else if (".".indexOf(seq.charAt(i)) > -1)
				base= "."; 
				
			ret += base; 
		}
		
		return ret; 
	}
	
	/**
	 * @param primerFasta
	 */
	private static Map<String, PrimerPair> getPrimerSeq(File primerFasta) 
	{
		// Each header must be followed by its sequence on the next line; a header on the last line
		// throws.
		Map<String, PrimerPair> primerPairMap = new LinkedHashMap<String, PrimerPair>(); 
		String [] lines = FileManager.readTextFile(primerFasta).split("\n"); 
		
		for(int i =0 ; i < lines.length; i++)
		{
			if ( lines[i].startsWith(">"))
			{
				// The name is everything after '>', including any text after spaces.
				String seqName = lines[i].trim().substring(1);  
				String primerSeq = lines[i+1].trim(); 
				
				String id = null; 
				// KIR names keep only the text before the first '-'; for example, "KIR2-x-up"
				// gives the id "KIR2". Other names drop "-up"/"-down", so "P1-up" and "P1-down"
				// share the id "P1".
				if ( seqName.startsWith("KIR"))
				{
					id =seqName.split("-")[0];   
				}
				else
				{
					id = seqName.replace("-up", "").replace("-down", ""); 
				}
				
				if ( ! primerPairMap.containsKey(id))
				{
					primerPairMap.put(id, new PrimerPair()); 
					primerPairMap.get(id).setId(id); 
				}
				
				// A name ending in neither "up" nor "down" creates a pair with no primers, and
				// concatenating its null sequences later writes "null".
				if (seqName.endsWith("up"))
				{
					primerPairMap.get(id).setForwardName(seqName); 
					primerPairMap.get(id).setForwardSeq(primerSeq); 
				}
				
				if (seqName.endsWith("down"))
				{
					primerPairMap.get(id).setReverseName(seqName); 
					primerPairMap.get(id).setReverseSeq(primerSeq); 
				}
				
			}
		}
		return primerPairMap; 
	}
}
