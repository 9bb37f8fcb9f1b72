/*
 * Assembles one FASTA record from a join log. A log line 'N <count>' appends that many N gap
 * characters. A line '<name> <start>' appends the sequence of '<name>.fa' in the given directory
 * from 1-based position start to its end. The record has an empty header, and the whole sequence
 * sits on one line.
 */
package fileOperation;

import java.io.File;

import misc.FileManager;

public class JoinFasta {
	public static void main(String[] args)throws Exception{
		File joinLog=new File(args[0]);
		File dir=new File(args[1]);
		File output=new File(args[2]);
		StringBuilder seq=new StringBuilder();
		seq.append(">"+"\n");
		String[] log=FileManager.readTextFile(joinLog).split("\n");
		for(int i=0; i<log.length;i++){
			String[] fields=log[i].split("\\s+");
			if(fields[0].trim().equals("N")){
				
				seq.append(getGapSeq(Integer.valueOf(fields[1].trim())));
			}else{
				String bacName=fields[0].trim();
				File bacFile=new File(dir,bacName+".fa");
				System.out.println(bacName);
				// A start of 101 keeps the sequence from index 100 on.
				seq.append(getSequenceFromFasta(bacFile).substring(Integer.valueOf(fields[1].trim())-1));
			}
		}
		FileManager.writeTextFile(output, seq.toString(), true);
	}
	
	
	/**
	 * Skips the first line as the header and joins all the rest, so the file is read as a single
	 * record.
	 */
	public static String getSequenceFromFasta(File fasta){
		String[] lines=FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq=new StringBuilder();
		for(int i=1; i<lines.length;i++){
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}
	
	private static String getGapSeq(Integer count){
		StringBuilder seq=new StringBuilder();
		for(int i=0; i<count;i++){
			seq.append("N");
		}
		return seq.toString();
	}
}
