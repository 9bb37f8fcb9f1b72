/*
 * Reads a single-record FASTA named by args[0] and writes its bare sequence, with no header line,
 * to args[1].
 */
package misc;

import java.io.File;

public class CutFasta {
	private static int OVERLAP_SIZE = 100;
	private static int UNIT_SIZE = 10000;
	
	public static void main(String [] args) throws Exception  {
		File fastaDir = new File(args[0]);
		File outputDir = new File(args[1]);
		
		FileManager.writeTextFile(outputDir, getSequenceFromFasta(fastaDir), true);
		
	}
	
	/**
	 * Drops the first line as the header and joins the trimmed remaining lines; any later ">" line
	 * would be joined into the sequence too.
	 */
	public static String getSequenceFromFasta(File fasta) {
		
		String [] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder fastaSeq = new StringBuilder();
		StringBuilder seq = new StringBuilder();
		
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		
		return seq.toString();
	}
	
	/**
	 * Writes a FASTA record named after the output file, holding seq from start inclusive to end
	 * exclusive.
	 */
	private static void cut(String seq, int start, int end, File output) {
		StringBuilder builder = new StringBuilder();
		
		builder.append(">").append(output.getName()).append("\n");
		builder.append(seq.toString().substring(start, end));
		
		FileManager.writeTextFile(output, builder.toString(), true);
	}
}
