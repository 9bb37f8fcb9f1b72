/*
 * Appends the contigs of a small ACE assembly file onto a main one, rewriting the main file in
 * place. The "AS" header counts of both files are summed. Contigs from the small file are
 * renumbered to follow the main file's highest contig number. Afterwards, the phd_dir beside the
 * small file's assembly is copied into the one beside the main file. Both files must begin with an
 * "AS" header line.
 */
package fileOperation;

import java.io.File;

import misc.FileManager;
import misc.SystemCommand;

public class MergeAceFile {
	public static void main(String[] args) throws Exception{
		File mainFile=new File(args[0]);
		File smallFile=new File(args[1]);
		
		merge(mainFile,smallFile);

	}

	public static void merge(File mainFile, File smallFile) {
		String[] lines=FileManager.readTextFile(mainFile).split("\n");
		String[] toAdd=FileManager.readTextFile(smallFile).split("\n");
		
		StringBuilder data=new StringBuilder();
		data.append(makeHeaderLine(lines[0],toAdd[0])).append("\n");
		int maxContig=1;
		
		// Copies the main file's body except its final six lines. While copying, it records the
		// largest number N from lines of the form "CO ContigN ...". substring(6) removes the word
		// "Contig" from the second field.
		for(int i=1; i< lines.length-6;i++){
			data.append(lines[i].trim()).append("\n");
			if(lines[i].startsWith("CO Contig")){
				String[] fields =lines[i].split("\\s+");
				int num=Integer.valueOf(fields[1].substring(6));
				
				if(num > maxContig){
					maxContig=num;
				}
			}
		}
		
		System.out.println("max "+maxContig);
		
		for(int i=1;i<toAdd.length;i++){
			
			// Each incoming contig takes the next free number, so with a main maximum of 7, the
			// small file's contigs become Contig8, Contig9 and onward. Only fields 2 through 5 of
			// the CO line are kept.
			if(toAdd[i].startsWith("CO Contig")){
				int num=maxContig+1;
				String[] elem=toAdd[i].split("\\s+");
				String thisLine="CO Contig"+num+" "+elem[2]+" "+elem[3]+" "+elem[4]+" "+elem[5];
			
				maxContig++;
				data.append(thisLine.trim()).append("\n");
			}else{
				data.append(toAdd[i].trim()).append("\n");
			}
			
		}
			
		FileManager.writeTextFile(mainFile,data.toString(),true);
		
		//cp phd dirs
		copyPhds(new File(smallFile.getParentFile().getParentFile(),"phd_dir"),new File(mainFile.getParentFile().getParentFile(),"phd_dir"));
		
	}
	
	
	private static void copyPhds(File srcDir,File destDir){
		// Runs through bash so the glob expands; paths are passed as quoted positional arguments.
		String cmd="cp "+srcDir.getAbsolutePath()+"/* "+ destDir;
		// Only the printed text is built by concatenation; the command actually run is the array
		// below.
		System.out.println(cmd);
		String[] commandArray={"bash","-c","cp \"$1\"/* \"$2\"","bash",srcDir.getAbsolutePath(),destDir.getPath()};
		SystemCommand command=new SystemCommand(commandArray,null,true);
		
		command.makeItSo();
	}

	/**
	 * Splits on whitespace and sums the second and third fields. For example, "AS 3 120" and "AS 2
	 * 40" give "AS 5 160". A field that is not an integer throws NumberFormatException.
	 */
	private static String makeHeaderLine(String mainLine, String addLine) {
		String[] m=mainLine.split("\\s+");
		String[] a=addLine.split("\\s+");
		
		int numContigs=Integer.valueOf(m[1])+Integer.valueOf(a[1]);
		int numReads=Integer.valueOf(m[2])+Integer.valueOf(a[2]);
		
		System.out.println("new Header :"+"AS "+numContigs+" "+numReads);
		
		return "AS "+numContigs+" "+numReads;
	}
	
	

}
