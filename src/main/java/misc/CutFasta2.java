/*
 * Splits a single-record FASTA into consecutive chunks of UNIT_SIZE bases, each written as its own
 * FASTA file named mhc-start-end.fa in the output directory.
 */
package misc;

import java.io.File;

public class CutFasta2 {
	private static int OVERLAP_SIZE = 0;
	private static int UNIT_SIZE = 1000000;
	
	public static void main(String [] args) throws Exception  {
		File fasta = new File(args[0]);
		File outputDir = new File(args[1]);
		
		int left = 0;
		int end = 0;
		
		String name = "mhc";
		File newFile = null;
		String backbone = getSequenceFromFasta(fasta);
		
		// At most 100 chunks; left advances by UNIT_SIZE so chunks abut, e.g. 2,500,000 bases give
		// mhc-0-1000000.fa, mhc-1000000-2000000.fa and mhc-2000000-2500000.fa before the break.
		// Bases past 100 × UNIT_SIZE are not written, and an empty sequence yields one header-only
		// file.
		for (int i = 0; i < 100; i++) {
			end = Math.min((i + 1) * UNIT_SIZE, backbone.length());
			newFile = new File(outputDir, name + "-" + left + "-" + end + ".fa");
			cut(backbone, left, end, newFile);
			System.out.println(newFile.getAbsolutePath());
			left = left + UNIT_SIZE;
			
			if (end == backbone.length()) break;
		}
		
	}
	
	/**
	 * Takes the first line as the header and joins the rest after trimming each line.
	 */
	private static String getSequenceFromFasta(File fasta) {
		
		String [] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder fastaSeq = new StringBuilder();
		StringBuilder seq = new StringBuilder();
		
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		
		return seq.toString();
	}
	
	/**
	 * Each file's header line is its own file name, e.g. ">mhc-0-1000000.fa".
	 */
	private static void cut(String seq, int start, int end, File output) {
		StringBuilder builder = new StringBuilder();
		
		builder.append(">").append(output.getName()).append("\n");
		builder.append(seq.substring(start, end));
		
		FileManager.writeTextFile(output, builder.toString(), true);
	}
}
