/*
 * Takes the largest contig from an assembly's newest ace file and exports it as fasta and phd
 * files under a new assembly directory. parseConsense finds the ace with getLatestAceFile, and
 * readAceFile turns it into a ConsensusSeq holding the pad-free consensus and its quality values.
 * writeSeq and writePhd then create the fasta and phd_dir directories as needed. writePhdFile has
 * an external perl script build a phd file from a temporary fasta, then rewrites that file's
 * quality column with the ace values.
 */
package fileOperation;

import java.io.File;

import misc.FileManager;
import misc.SystemCommand;

public class ExtractContigSeq {

	public static void main(String[] args) throws Exception {
		File assemblyTopDir = new File(args[0]);
		File newAssemblyDir = new File(args[1]);
		File queryAcc = new File(args[2]);
		
		StringBuilder out = new StringBuilder();
		StringBuilder logOut = new StringBuilder();
		logOut.append("index").append(",").append("Alleles").append(",").append("Flanking").append(",").append("ReportAllele").append("\n");
		parseConsense(assemblyTopDir, newAssemblyDir, queryAcc.getName());
	}

	/**
	 * If no ace file is found, the message is printed and nothing is written.
	 */
	public static void parseConsense(File assemblyTopDir, File newAssemblyDir, String name) throws Exception {
		// The ace is read from assemblyTopDir/assembly while output goes under newAssemblyDir;
		// name is both record name and file stem.
		File phdDir = new File(newAssemblyDir,"phd_dir");
		File fastaDir = new File(newAssemblyDir,"fasta");
		
		File aceFile = getLatestAceFile(new File(assemblyTopDir,"assembly"));			
		if(aceFile==null){
			System.out.println(assemblyTopDir.getName()+", No Ace File");
			return;
		}
		
		ConsensusSeq consensusSeq = readAceFile(aceFile);	
		System.out.println(assemblyTopDir.getName()+" "+consensusSeq.getSequence().getPadded().length()+" "+consensusSeq.getReadSequences().size());
		
		writeSeq(consensusSeq,fastaDir,name);
		
		writePhd(consensusSeq,phdDir,name);
		
	}

	private static void writeSeq(ConsensusSeq consensusSeq, File fastaDir,String name) {
		if(!fastaDir.exists()||!fastaDir.isDirectory()){
			fastaDir.mkdirs();
		}
		StringBuilder seqOut = new StringBuilder();
		// One record: a header with the given name, then the whole consensus on a single line.
		seqOut.append(">").append(name).append("\n");
		seqOut.append(consensusSeq.getSequence().getPadded()).append("\n");
		FileManager.writeTextFile(new File(fastaDir,name+".fa"), seqOut.toString(), true);
	}

	private static void writePhd(ConsensusSeq consensusSeq, File phdDir,String name) throws Exception {
		if(!phdDir.exists()||!phdDir.isDirectory()){
			phdDir.mkdirs();
		}
		writePhdFile(phdDir,name,consensusSeq.getSequence().getPadded(),consensusSeq.getSequence().getQual());
	}		

	/**
	 * Returns 1 whenever it finishes; a length mismatch is only reported, and a quality array
	 * shorter than the DNA block throws at the index lookup below.
	 */
	public static int writePhdFile(File phdDir,String name, String sequence, String[] qualityChars) throws Exception{
		if(sequence.length()!=qualityChars.length){
			System.out.println("diff");
			System.out.println(name+" "+sequence.length()+" "+qualityChars.length);
		}
		File tmpFile = File.createTempFile("chromat", "fa");
		StringBuilder builder = new StringBuilder();
		builder.append(">").append(name).append("\n");
		builder.append(sequence);
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		
		/* convert fasta to phd */
		SystemCommand command = new SystemCommand("/usr/bin/perl /genome/bin/fasta2Phd.perl "+tmpFile.getAbsolutePath(),phdDir,false);
		command.makeItSo();
		
		// The script's result is looked up in phdDir under the temp file's name plus ".phd.1".
		File phdFile = new File(phdDir,tmpFile.getName()+".phd.1");
		
		int beginDNA=0,endDNA=0;
		StringBuilder out = new StringBuilder();
		String[] data = FileManager.readTextFile(phdFile).split("\n");
		// Keeps the last lines containing BEGIN_DNA and END_DNA; the base lines lie strictly
		// between them.
		for(int i=0;i<data.length;i++){
			if(data[i].indexOf("BEGIN_DNA")>=0)beginDNA = i;
			if(data[i].indexOf("END_DNA")>=0)endDNA = i;
		}
		out.append("BEGIN_SEQUENCE "+name);
		for(int i=1;i<=beginDNA;i++){
			out.append(data[i].trim()).append("\n");			
		}
		// Each base line keeps its first and third fields and takes its quality from the ace: the
		// line right after BEGIN_DNA uses qualityChars[0].
		for(int i=beginDNA+1;i<endDNA;i++){
			String[] info = data[i].trim().split("\\s+");
			out.append(info[0]).append(" ");
			String quality = qualityChars[i-beginDNA-1];
			out.append(quality).append(" ");
			out.append(info[2]).append("\n");
		}
		for(int i=endDNA;i<data.length;i++){
			out.append(data[i].trim()).append("\n");
		}
		FileManager.writeTextFile(phdFile, out.toString(), true);
		
		// The file is renamed to name.phd.1 so the output no longer carries the temp name.
		phdFile.renameTo(new File(phdDir,name+".phd.1"));
		FileManager.delete(tmpFile);
		
		return 1;
	}
	
	private static ConsensusSeq readAceFile(File aceFile) {
		ConsensusSeq consensusSeq = new ConsensusSeq();
		
		String[] lines = FileManager.readTextFile(aceFile).split("\n");
		
		int size = 0;
		String contig = null;
		// The first pass picks the "CO Contig" line with the largest third field; because of >=, a
		// later tie wins.
		for(String line:lines){
			if(line.startsWith("CO Contig")){
				String[] items = line.trim().split("\\s+");
				if(Integer.valueOf(items[2])>=size){
					size = Integer.valueOf(items[2]);
					contig = items[1].trim();
				}
			}
		}
		
		StringBuilder seq = new StringBuilder();
		StringBuilder qualSeq = new StringBuilder();
		boolean inParsingBlock =false;
		for(int i=0;i<lines.length;i++){
			// Lines after the chosen CO line up to BQ form the sequence with * pads removed. The
			// BQ block up to AF gives the whitespace-separated qualities, and the next CO line
			// ends parsing. Setting i = j - 1 lets the loop increment land on the BQ or AF line.
			if(lines[i].startsWith("CO "+contig+" ")&&!inParsingBlock){
				System.out.println("> "+contig);
				inParsingBlock = true;
				
				for(int j=i+1;j<lines.length;j++){
					if(lines[j].trim().startsWith("BQ")){
						i=j-1;
						break;
					}
					seq.append(lines[j].trim());
				}
				
				consensusSeq.getSequence().setPadded(seq.toString().replaceAll("\\*", ""));
			}else if(lines[i].trim().startsWith("BQ")&&inParsingBlock){
				for(int j=i+1;j<lines.length;j++){
					if(lines[j].trim().startsWith("AF")){
						i=j-1;
						break;
					}
					qualSeq.append(" ").append(lines[j].trim());
				}
				consensusSeq.getSequence().setQual(qualSeq.toString().trim().split("\\s+"));
			}else if(lines[i].startsWith("CO ")&&inParsingBlock){
				return consensusSeq;
			}
		}		
		
		return consensusSeq;
	}

	public static File getLatestAceFile(File assemblyDir) {
		File[] afns = assemblyDir.listFiles();
		if(afns==null)return null;
		int index = 0;
		String name = null;
		for(File afn:afns){
			// Only names whose last dot-separated part has at most two characters count. That part
			// is read as a number and the highest wins, so .3 and .12 give .12; the stem is the
			// text before the first dot.
			if(afn.getName().indexOf(".fasta.screen.ace.")>-1){
				String[] items = afn.getName().split("\\.");
				if(items[items.length-1].length()>2)continue;
				int thisIndex = Integer.valueOf(items[items.length-1]);
				if(thisIndex >index){
					index = thisIndex;
					name = items[0];
				}
			}
		}
		// Returns null when no numbered ace file is found or the directory is missing.
		if(index==0)return null;
		File lastestAce = new File(assemblyDir,name+".fasta.screen.ace."+index);
		return lastestAce;
	}

	

}
