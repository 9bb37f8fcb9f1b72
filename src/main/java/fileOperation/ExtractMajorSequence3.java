package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import misc.FileManager;

/**
 * 
 * This class extracts, from the latest ace file of every assembly folder, the consensus
 * sequences of contigs that are long enough, cutting endCutSize bases from each end.
 * 
 * Input lines are comma separated: items[0] is the name, items[2] the assembly folder
 * and items[3] the directory below the assembly root.
 *
 */
public class ExtractMajorSequence3 {
	/**
	 * A contig is kept only when its CO length is at least sizeLimit+2*endCutSize = 6000, so at
	 * least 5000 bases remain after trimming.
	 */
	static int sizeLimit=5000;
	static int endCutSize=500;

	public static void main(String[] args) throws Exception {
		File input=new File(args[0]);
		File assemblyRoot=new File(args[1]);
		File logFile=new File(args[2]);
		File outFile=new File(args[3]);
		// dbNumber is the starting numeric suffix for output names and is raised by one for each
		// input line that has an assembly folder.
		int dbNumber=new Integer(args[4]);
		String[] lines=FileManager.readTextFile(input).split("\n");
		StringBuilder out=new StringBuilder();
		StringBuilder log=new StringBuilder();
		for(String line:lines){
			if(line.trim().length()==0) continue;
			String[] items=line.trim().split(",");
			// The folder path is root/items[3]/temAssemblies/items[2]; when that folder is
			// missing, a "CII_" prefixed folder is tried.
			File fosmidDir=new File(new File(new File(assemblyRoot, items[3].trim()), "temAssemblies"),items[2].trim());
			System.out.println(items[2].trim());
			String gName=items[0].trim();
			if(!fosmidDir.exists() || !fosmidDir.isDirectory()){
				fosmidDir=new File(new File(new File(assemblyRoot, items[3].trim()), "temAssemblies"),"CII_"+items[2].trim());
				if(!fosmidDir.exists() || !fosmidDir.isDirectory()){
					System.out.println("skip "+line+" "+fosmidDir.getAbsolutePath());
					continue;
				}
			}
			//items[2] is the folder name
			dbNumber=parseConsense(fosmidDir,items[2].trim(), line.trim(),log,out,gName,dbNumber);
			dbNumber++;
		}
		FileManager.writeTextFile(logFile, log.toString(),true);
		FileManager.writeTextFile(outFile, out.toString(),true);

	}

	public static int parseConsense(File assemblyTopDir, String name,String line,StringBuilder log,StringBuilder out,String gName, int dbNumber) throws Exception {
		File aceFile=getLatestAceFile(new File(assemblyTopDir, "assembly"));
		if(aceFile==null){
			System.out.println(assemblyTopDir.getName()+", No Ace File");
			log.append(line+",").append("No Ace File").append("\n");
			return dbNumber;
		}
		//file is the ace file, name is FIM.ID. One name+DBNumber could contain more than one sequence
		List<ConsensusSeq> consensusSeqs=readAceFile(aceFile);
		if(consensusSeqs.size()==0){
			System.out.println(assemblyTopDir.getName()+","+" No Big Contig");
			log.append(line+",").append(aceFile.getName()).append(",").append("No Big Contig").append("\n");
			return dbNumber;
		}
		int index=1;
		//one file can contain several consensusSeqs
		for(ConsensusSeq consensusSeq:consensusSeqs){
			log.append(line+",").append(aceFile.getName()).append(",");
			log.append(consensusSeq.getContig()).append(",");
			// The logged length is the trimmed length, the pad-free consensus length minus 1000.
			log.append(consensusSeq.getSequence().getPadded().length()-2*endCutSize).append(",");
			log.append(name+"_"+dbNumber+"-"+index).append("\n");
			// Output names are folder_dbNumber-index, with index counting from 1 for each contig
			// in the file.
			out.append(">").append(name+"_"+dbNumber+"-"+index).append("\n");
			out.append(consensusSeq.getSequence().getPadded().substring(endCutSize,consensusSeq.getSequence().getPadded().length()-endCutSize)).append("\n");
			index++;
		}
		return dbNumber++;
	}



	private static List<ConsensusSeq> readAceFile(File aceFile) {
		List<ConsensusSeq> sequences=new ArrayList<ConsensusSeq>();
		List<String> contigs=new ArrayList<String>();
		String[] lines=FileManager.readTextFile(aceFile).split("\n");
		String contig=null;
		for(String line:lines){
			//CO Contig5683 5501 181 1 BD
			if(line.startsWith("CO Contig")){
				String[] items=line.trim().split("\\s+");

				// The CO length counts '*' pads, but the stored sequence has pads removed, so a
				// trimmed sequence can fall below 5000.
				if(Integer.valueOf(items[2])>=sizeLimit+endCutSize*2){
					contig=items[1].trim();
					contigs.add(contig);
				}
			}
		}

		for(String con:contigs){
			ConsensusSeq consensusSeq=getContig(lines,con);
			sequences.add(consensusSeq);
		}
		return sequences;
	}

	/**
	 * Reads the consensus bases (without '*' pads) and the BQ quality values of one contig.
	 * 
CO Contig4652 4504 53 1 BD
AGCATTCCCACAGAACATTTGGCTC*AATGTCTTCTGGGGGGCCCACTGCATC

BQ
 24 24 24 26 28 28 28 33 33 36 36 38 38 38 38 38 38 38 36 36 33 33 33 33 33 33 33 33 33 

AF
	 * @param lines
	 * @param contig
	 * @return
	 */
	private static ConsensusSeq getContig(String[] lines,String contig) {
		ConsensusSeq consensusSeq=new ConsensusSeq();
		consensusSeq.setContig(contig);
		StringBuilder seq=new StringBuilder();
		StringBuilder qualSeq=new StringBuilder();
		boolean inParsingBlock=false;
		for(int i=0;i<lines.length;i++){
			if(lines[i].startsWith("CO "+contig+" ") && !inParsingBlock){
				System.out.println("> "+contig);
				inParsingBlock=true;
				for(int j=i+1;j<lines.length;j++ ){
					// Consensus lines are read until the BQ line; i is set one before it so the
					// outer loop next handles BQ.
					if(lines[j].trim().startsWith("BQ")){
						i=j-1;
						break;
					}
					seq.append(lines[j].trim());
				}
				consensusSeq.getSequence().setPadded(seq.toString().replaceAll("\\*", ""));
			}else if(lines[i].trim().startsWith("BQ")&& inParsingBlock){
				for(int j=i+1;j<lines.length;j++ ){
					// Quality values run until the AF line and are joined with spaces before
					// splitting.
					if(lines[j].trim().startsWith("AF")){
						i=j-1;
						break;
					}
					qualSeq.append(" ").append(lines[j].trim());
				}
				consensusSeq.getSequence().setQual(qualSeq.toString().trim().split("\\s+"));

			}
			else if(lines[i].startsWith("CO ") && inParsingBlock){
				//next contig header, stop
				return consensusSeq;
			}
		}
		return consensusSeq;
	}



	/**
	 * Returns the ace file with the highest numeric suffix, or null if there is none.
	 * @param assemblyDir
	 * @return
	 */
	public static File getLatestAceFile(File assemblyDir){
		File[] afns=assemblyDir.listFiles();
		if(afns==null) return null;
		int index=0;
		String name=null;
		for(File afn:afns){
			if(afn.getName().indexOf(".fasta.screen.ace.")>-1 &&
					!afn.getName().startsWith("mini")){
				//AF123877-1.fasta.screen.ace.3
				String[] items=afn.getName().split("\\.");
				// Suffixes longer than two characters are skipped, so only ace numbers up to 99
				// count.
				if(items[items.length-1].length()>2){
					continue;
				}
				int thisIndex=Integer.valueOf(items[items.length-1]);
				if(thisIndex>index){
					index=thisIndex;
					/*
					 * The name is the FIM number
					 * E.g. name=AF123877-1
					 */
					name=items[0];
				}
			}
		}
		// Returns null when no matching numbered ace file exists; a missing directory also gives null.
		if(index==0) return null;
		File lastestAce=new File(assemblyDir,name+".fasta.screen.ace."+index);
		return lastestAce;
	}

}
