/*
 * Splits sequencing reads into groups by the primer found next to an ampicillin sequence, and cuts
 * that sequence out of each read. main reads the reads and their cross_match hits against the
 * ampicillin FASTA through RemoveAmpicillin. It then builds a reference file of primer +
 * ampicillin + reverse-complemented primer constructs. trimAmpicillin cuts each usable read and
 * aligns the bases around its cut against those constructs to name a group. writeFastaFile writes
 * one FASTA per group. Both maps that trimAmpicillin fills are read afterwards by writeFastaFile,
 * so the calls must run in this order.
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

public class removeAmpicillinAndDemultiplex {

	static String LABEL="Ampicillin-promoter";
	/**
	 * matchForClusterGroup only accepts a cross_match output line that contains one of these three
	 * texts somewhere after its first character.
	 */
	static String LABEL0="NHP",LABEL1="CIB",LABEL2="KIR";
	
	/**
	 * Reads shorter than this are dropped, but only when the ampicillin hit covers fewer than 940
	 * query bases.
	 */
	static int MIN_SIZE=2000;
	/**
	 * Number of read bases kept on each side of the ampicillin hit when cutting the piece used for
	 * grouping.
	 */
	static int FLANKING_SIZE=55;
	/**
	 * Bases removed from each end of every written sequence; sequences shorter than twice this are
	 * not written.
	 */
	static int TRIM_SIZE=50;
	public static void main(String args[])throws Exception
	{
		// Arguments are read FASTA, ampicillin FASTA, primer FASTA and output directory; fewer
		// than four throws ArrayIndexOutOfBoundsException.
		File inputFasta=new File(args[0]);
		File ampFasta=new File(args[1]);
		File primerFasta=new File(args[2]);
		File outputDir=new File(args[3]);
		Map<String,String> sequenceMap=new HashMap<>();
		Map<String,String> nameIdMap=new HashMap<>();
		RemoveAmpicillin.getSequenceFromFasta(inputFasta,sequenceMap,nameIdMap);
		
		System.out.println("alignByCrossmatch for ampicillin");
		
		File matchResult=RemoveAmpicillin.alignByCrossmatch(inputFasta, ampFasta);
		System.out.println("parseCMresult ");
		// Keyed by read name with every hit for that read; trimAmpicillin discards reads that have
		// more than one hit.
		Map<String,List<OneMatch>>	hitMap=RemoveAmpicillin.parseCMresult(matchResult,RemoveAmpicillin.AMP_LABEL);


		System.out.println("alignByCrossmatch for ampicillin+primer");
		// No alignment happens here: this only builds the construct reference, which is aligned
		// against once per read inside trimAmpicillin.
		File ampPlusPrimerFastaFile=contructAmpPlusPrimerFastaFile(ampFasta,primerFasta);
		
	
		System.out.println("trimAmpicillin and clustering");
		Map<String, List<String>> clusteredReads=new HashMap<>();
		Map<String,String> trimedSequenceMap=trimAmpicillin(sequenceMap,hitMap,clusteredReads,ampPlusPrimerFastaFile);
		System.out.println("input sequence size="+sequenceMap.size());
		System.out.println("cleaned and filtered sequence size="+trimedSequenceMap.size());
		
		
		System.out.println("writeFastaFile ");
		writeFastaFile(nameIdMap,trimedSequenceMap,clusteredReads,outputDir);
	}
	
	/**
	 * Each group key becomes a file name, so reads whose flanks matched nothing land in
	 * "null.fasta". Example: a trimmed length of 1000 is written as substring(50, 950), 900 bases,
	 * while a length of 99 is skipped.
	 */
	private static void writeFastaFile(Map<String,String> nameIdMap, 
			Map<String,String> trimedSequenceMap,Map<String,List<String>> clusteredReads,
			File outputDir)
	{
		System.out.println("output fosmid files="+clusteredReads.size());
		for (String fosmid:clusteredReads.keySet())
		{
			System.out.println("\t"+fosmid+" "+clusteredReads.get(fosmid).size());
			StringBuilder builder=new StringBuilder();
			for (String seqName:clusteredReads.get(fosmid))
			{
				
				//remove amp at the beginning or end by 50nt
				
				if (trimedSequenceMap.get(seqName).length()<TRIM_SIZE*2) continue;
				
				builder.append(">").append(seqName).append(" id="+nameIdMap.get(seqName)).append("\n");
				builder.append(trimedSequenceMap.get(seqName).substring(TRIM_SIZE,
						trimedSequenceMap.get(seqName).length()-TRIM_SIZE)).append("\n");
			}
			FileManager.writeTextFile(new File(outputDir,fosmid+".fasta"),builder.toString(),true);
			
		}
		
	}
	/**
	 * Reads missing from hitMap or with several hits are left out of the result. Cuts keep bases
	 * before targetStart and after targetEnd, treating them as 1-based inclusive positions. Each
	 * kept read is also added to clusteredReads under the group named by its flanking alignment.
	 */
	private static Map<String,String> trimAmpicillin(Map<String,String> sequenceMap,
			Map<String,List<OneMatch>> hitMap,
			Map<String, List<String>> clusteredReads,
			
			
			File ampPlusPrimerFastaFile) throws Exception
	{
		Map<String,String> trimedSequenceMap=new HashMap<>();
		for (String readName:sequenceMap.keySet())
		{
			if (!hitMap.containsKey(readName)) continue;		
			
			List<OneMatch>  matches=hitMap.get(readName);
			
			if (matches.size()>1) 
			{
				System.out.println("can't use "+readName+" matches count="+matches.size());
				continue;
			}
			//use the first
			OneMatch aMatch=matches.get(0);
			
			// Length of the ampicillin covered by the hit, e.g. queryStart 5 and queryEnd 905 give
			// 900, so the read takes the partial-hit branch.
			int matchSize=aMatch.getQueryEnd()-aMatch.getQueryStart();
			
			String seqForCluster=null;
			String clusterGroup=null;
			if (matchSize<940)
			{
				
				int seqLen=sequenceMap.get(readName).length();
				//short, not constructable
				if (seqLen<MIN_SIZE) continue;
				// The hit reaches the far end of the ampicillin, so it can only be used when it
				// also touches one end of the read.
				if (aMatch.getQueryEnd()>=940)
				{
					
					if (aMatch.isReverseComp==true 
							&& aMatch.getTargetEnd()>=seqLen-10)//amp at the end of read
					{
						// Example: targetStart 2601 and targetEnd 3000 on a 3000-base read keep
						// substring(0, 2600), and the grouping piece runs from 2545 to 3000.
						String newSequence=sequenceMap.get(readName).substring(0, aMatch.getTargetStart()-1);
						System.out.println("amp at end A"+readName+" afterTrimSize="+newSequence.length());
						
						trimedSequenceMap.put(readName,newSequence);
						seqForCluster=sequenceMap.get(readName).substring(Math.max(0,aMatch.getTargetStart()-FLANKING_SIZE),
								aMatch.getTargetEnd());
						
						clusterGroup=matchForClusterGroup(seqForCluster,ampPlusPrimerFastaFile);
						addClusteredReads(clusterGroup,readName,clusteredReads);
					}
					else if (aMatch.isReverseComp==false 
					&& aMatch.getTargetStart()<=10)//amp at the left of read
					{
						// Example: targetStart 5 and targetEnd 400 on a 3000-base read keep the
						// last 2600 bases, and the grouping piece is substring(0, 455).
						String newSequence=sequenceMap.get(readName).substring(aMatch.getTargetEnd());	
						System.out.println("amp at beginning A"+readName+" afterTrimSize="+newSequence.length());
						trimedSequenceMap.put(readName,newSequence);
						
						seqForCluster=sequenceMap.get(readName).substring(0,
								Math.min((aMatch.getTargetEnd()+FLANKING_SIZE), seqLen));
						clusterGroup=matchForClusterGroup(seqForCluster,ampPlusPrimerFastaFile);
						addClusteredReads(clusterGroup,readName,clusteredReads);
					}
					else
					{
						System.out.println("can't use "+readName+" matchSize="+matchSize);
					}
						
				}
				else
				{
					
					// The hit begins within the first 10 ampicillin bases; the hit's direction
					// then decides which end of the read it must touch.
					if (aMatch.getQueryStart()<10 )
					{
						if (aMatch.isReverseComp==true && aMatch.getTargetStart()<=10)//amp at the beginning of read
						{
							String newSequence=sequenceMap.get(readName).substring(aMatch.getTargetEnd());
							System.out.println("amp at beginning B"+readName+" afterTrimSize="+newSequence.length());
							trimedSequenceMap.put(readName,newSequence);
							seqForCluster=sequenceMap.get(readName).substring(0,Math.min((aMatch.getTargetEnd()+FLANKING_SIZE), seqLen));
							clusterGroup=matchForClusterGroup(seqForCluster,ampPlusPrimerFastaFile);
							addClusteredReads(clusterGroup,readName,clusteredReads);
						}
						else if (aMatch.isReverseComp==false && aMatch.getTargetEnd()>=seqLen-10)//amp at the end of read
						{
							String newSequence=sequenceMap.get(readName).substring(0, aMatch.getTargetStart()-1);
							System.out.println("amp at end B"+readName+" afterTrimSize="+newSequence.length());
						
							trimedSequenceMap.put(readName,newSequence);
							seqForCluster=sequenceMap.get(readName).substring(Math.max(0,aMatch.getTargetStart()-FLANKING_SIZE),
									aMatch.getTargetEnd());
							clusterGroup=matchForClusterGroup(seqForCluster,ampPlusPrimerFastaFile);
							addClusteredReads(clusterGroup,readName,clusteredReads);
						}
						else
						{
							System.out.println("can't use "+readName+" matchSize="+matchSize);
						}
					}
					else
					{
						System.out.println("can't use "+readName+" matchSize="+matchSize);
					}
					
				}
			}
			else //matchSize>=940, amp in the middle of read
			{
				// Example: targetStart 1001 and targetEnd 2000 on a 5000-base read keep 1000 +
				// 3000 = 4000 bases.
				String newSequence=sequenceMap.get(readName).substring(0,aMatch.getTargetStart()-1)
						+sequenceMap.get(readName).substring(aMatch.getTargetEnd());
				// Extra diagnostics are printed only for reads whose name ends with this suffix.
				if (readName.endsWith("177246_214162"))
				{
					System.out.println(readName+" original size "+ sequenceMap.get(readName).length()+" newSize="+newSequence.length());
					System.out.println(" aMatch.getTargetStart()= "+aMatch.getTargetStart()+" aMatch.getTargetEnd()="+aMatch.getTargetEnd());
				}
				trimedSequenceMap.put(readName,newSequence);
				
				// The grouping piece is the hit plus 55 bases on each side, clipped to the read
				// bounds.
				seqForCluster=sequenceMap.get(readName).substring(Math.max(0,aMatch.getTargetStart()-FLANKING_SIZE),
						Math.min(aMatch.getTargetEnd()+FLANKING_SIZE,sequenceMap.get(readName).length()));
				
				// clusterGroup is null when no output line qualifies, and the read is still
				// grouped under that null key.
				clusterGroup=matchForClusterGroup(seqForCluster,ampPlusPrimerFastaFile);
				addClusteredReads(clusterGroup,readName,clusteredReads);
			}
			
			
			
			
		}
		
		return trimedSequenceMap;
	}
	/**
	 * Lists are created on first use, and reads are appended in the iteration order of
	 * sequenceMap.
	 */
	private static void addClusteredReads(String clusterGroup,String readName, Map<String, List<String>> clusteredReads) {
		if (!clusteredReads.containsKey(clusterGroup))
		{
			clusteredReads.put(clusterGroup,new ArrayList<String>());
		}
		clusteredReads.get(clusterGroup).add(readName);
	}
	/**
	 * Writes the piece as a one-record FASTA, aligns it to the constructs and returns the target
	 * name from the first qualifying output line, or null if none qualifies. The temporary files
	 * are left in place.
	 */
	private static String matchForClusterGroup(String seqForCluster, File ampPlusPrimerFastaFile )throws Exception {
		File tmpFasta=File.createTempFile("seq","fa");
		StringBuilder builder=new StringBuilder();
		builder.append(">seq").append("\n");
		builder.append(seqForCluster);
		
		FileManager.writeTextFile(tmpFasta,builder.toString(),true);
		File tempOutputFile=alignFlankings(ampPlusPrimerFastaFile,tmpFasta);
		
		String[] lines=FileManager.readTextFile(tempOutputFile).split("\n");
		for (String line: lines)
		{	//SW:1444 11 11 25.11 - Shes00132_NHP_KIR2DL5A_4C/JR_Phase2_123  possum-NHP-Sh0343_K1_034_R       
			//323  850 (167349)   C primer-NHP//20D16997-down-NHP-KIR3DL2_B/3D 3      5966 4714 (18)    Shes00243_NHP_KIR3DL2_B/3D_Phase2_14 (1752)
			
			if ( (line.indexOf(LABEL0)>0 || line.indexOf(LABEL1)>0 || line.indexOf(LABEL2)>0 ) )
			{
				// Lines with fewer than 12 fields, or whose fifth field has at most two
				// characters, are skipped; the field count also keeps items[9] in range.
				if (line.trim().split("\\s+").length<12 || line.trim().split("\\s+")[4].length()<=2)
					continue;
				
				String[] items=line.trim().split("\\s+");
				// a "C" column marks a reverse-complement hit, shifting the target name one column right
				boolean isReverseComp=items[8].trim().equals("C");
				
				
				
				String targetName=isReverseComp==true?
						items[9].trim():
						items[8].trim();
				System.out.println(targetName+" "+line);
				return targetName;
			}
		
		}
		return null;
	}
	/**
	 * Runs through bash -c so the shell performs the ">" redirection into the temporary output
	 * file; matches need at least 15 bases and a score of 50.
	 */
	private static File alignFlankings(File ampPlusPrimerFastaFile, File tmpFasta) throws IOException {
		File tempOutputFile=File.createTempFile("out","txt");
		String cmd="/genome/bin/cross_match -minmatch 15 -minscore 50 "
				+tmpFasta.getAbsolutePath()+" "+ampPlusPrimerFastaFile.getAbsolutePath()
				+" > "+tempOutputFile.getAbsolutePath();
		
		
		System.out.println("cmd= "+cmd);
		
		String[] commandArray=new String[3];
		commandArray[0]="bash";
		commandArray[1]="-c";
		commandArray[2]=cmd;
			
		SystemCommand command=new SystemCommand(commandArray,null,false);
		command.makeItSo();
		
		return tempOutputFile;
	}
	/**
	 * The second line of the ampicillin file is taken as its whole sequence, so that sequence must
	 * sit on one line. One record is written per primer id, in primer-file order, because
	 * getPrimerSeq returns a LinkedHashMap.
	 */
	private static File contructAmpPlusPrimerFastaFile(File ampFasta,File primerFasta) throws Exception {
		File tmpFasta=File.createTempFile("amp","primer");
		String[] ampLines=FileManager.readTextFile(ampFasta).split("\n");
		String ampSeq=ampLines[1].trim();
		Map<String,PrimerPair> primerPairMap=getPrimerSeq(primerFasta);
		StringBuilder builder=new StringBuilder();
		for (String id:primerPairMap.keySet())
		{
			builder.append(">").append(id);
			builder.append("\n");
			builder.append(primerPairMap.get(id).getForwardSeq());
			builder.append(ampSeq);
			builder.append(primerPairMap.get(id).getReverseSeq()==null?null:revCompSeq(primerPairMap.get(id).getReverseSeq()));
			builder.append("\n");
		}
		System.out.println(builder.toString());
		FileManager.writeTextFile(tmpFasta,builder.toString(),true);
		
		return tmpFasta;
	}
	/**
	 * Reverse complement that keeps N, W, '.' and any other character unchanged. Builds by string
	 * concatenation,
	 * so long input costs quadratic time.
	 */
	public static String revCompSeq(String seq) {
		   String ret="";
		   String base="";
		   for (int i=seq.length()-1;i>=0;i--) {
		      // Lowercase letters come out uppercase, e.g. "ACgn" becomes "NCGT".
		      if ("Aa".indexOf(seq.charAt(i))>-1) base="T";
		      else if ("Tt".indexOf(seq.charAt(i))>-1) base="A";
		      else if ("Cc".indexOf(seq.charAt(i))>-1) base="G";
		      else if ("Gg".indexOf(seq.charAt(i))>-1) base="C";
		      else if ("Nn".indexOf(seq.charAt(i))>-1) base="N";
		      else if ("Ww".indexOf(seq.charAt(i))>-1) base="W";
		      else if (".".indexOf(seq.charAt(i))>-1) base=".";
		      else base=String.valueOf(seq.charAt(i));
		      ret+=base;
		   }
		   return ret;
		}
	/**
	 * get all primer pairs for each loci
	 * @param primerFasta
	 * @return
	 */
	private static Map<String,PrimerPair> getPrimerSeq(File primerFasta) {
		Map<String,PrimerPair> primerPairMap=new LinkedHashMap<String,PrimerPair>();
		String[] lines=FileManager.readTextFile(primerFasta).split("\n");
		for (int i=0;i<lines.length; i++)
		{
			if (lines[i].startsWith(">"))
			{
				// Each header must be followed by exactly one sequence line; a header on the last
				// line throws ArrayIndexOutOfBoundsException.
				String seqName=lines[i].trim().substring(1);
				String primerSeq=lines[i+1].trim();
				
				String id=null;
				
				// KIR names are grouped by the text before the first hyphen, e.g. "KIR3DL2-x-up"
				// gives "KIR3DL2"; other names drop "-up" or "-down", e.g. "primer-NHP-up" gives
				// "primer-NHP".
				if (seqName.startsWith("KIR"))
				{
					id=seqName.split("-")[0];	
				}
				else
				{
					id=seqName.replace("-up","").replace("-down","");
				}
				if (!primerPairMap.containsKey(id))
				{
					primerPairMap.put(id,new PrimerPair());
					primerPairMap.get(id).setId(id);
					
				}
				
				// The name's ending decides which half of the pair it fills; a later record with
				// the same id and ending overwrites the earlier one, and a name ending in neither
				// only registers the id.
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
