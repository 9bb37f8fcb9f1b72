/*
 * Reads a FASTA file, joins every line after the first into one sequence and prints its length. It
 * then writes the bases from start to end inclusive to a new FASTA file named after the output
 * file.
 */
package garriLio;

import java.io.File;

import misc.FileManager;

/**
 * 根据写入的开始结束位置在fasta中把该小段截出来
 * 
 */
public class cutFasta {

	public static void main(String[] args) throws Exception {
		File backbone = new File(args[0]);
		File output = new File(args[1]);
		int start = Integer.valueOf(args[2]);
		int end = Integer.valueOf(args[3]);

		String seq = getSequenceFromFasta(backbone);
		System.out.println(seq.length());
		cut(seq, start, end, output);

	}

	private static String getSequenceFromFasta(File fasta) {
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		// Starting at 1 skips the header line, and trimming drops carriage returns and spaces
		// before the lines are joined.
		for (int i=1;i<lines.length;i++) {
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}

	private static void cut(String seq, int start, int end, File output) {
		StringBuilder builder = new StringBuilder();
		builder.append(">").append(output.getName()).append("\n");
		// The end + 1 makes end inclusive with 0-based positions, so start 10 and end 19 write 10
		// bases. An end at or past the sequence length throws StringIndexOutOfBoundsException.
		builder.append(seq.toString().substring(start, end + 1));
		FileManager.writeTextFile(output, builder.toString(), true);

	}

}
