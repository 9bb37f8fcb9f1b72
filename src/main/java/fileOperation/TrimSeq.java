/*
 * Trims a fixed number of leading and trailing letters from each sequence in every file whose name
 * ends in "fa" within a directory, and rewrites each file in place.
 */
package fileOperation;

import java.io.File;

import misc.FileManager;

/**
 * trim some sequence and this is not that flexible
 *
 */
public class TrimSeq {
	
	public static void main(String[] args) throws Exception {
		File fastaFileDir = new File(args[0]);
		int start = new Integer(args[1]);
		int end = new Integer(args[2]);
		for(File fastaFile:fastaFileDir.listFiles()){
			if(!fastaFile.getName().endsWith("fa")){
				System.out.println("Skip "+fastaFile.getName());
				continue;
			}
			fixSequenceFromFasta(fastaFile, start, end);
		}
		
	}

	public static void fixSequenceFromFasta(File fasta,int start,int end) {
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for(int i=0;i<lines.length;i++){
			if(lines[i].startsWith(">")){
				seq.append(lines[i].trim()).append("\n");
				// Only the line right after each header is kept and cut. A line of length 100 with
				// start 5 and end 10 gives substring(5,90), which is 85 letters. Other lines are
				// dropped, and start plus end must not exceed the length.
				seq.append(lines[i+1].trim().substring(start, lines[i+1].trim().length()-end)).append("\n");
			}
		}
		FileManager.writeTextFile(fasta, seq.toString(), true);
	}
	
}
