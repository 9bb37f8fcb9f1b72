/*
 * Turns a one-record FASTA with a wrapped sequence into two lines: the trimmed header and the
 * sequence lines joined with no separator and no trailing newline.
 */
package fileOperation;

import java.io.File;

import misc.FileManager;

public class FixFasta {

	public static void main(String[] args) throws Exception {
		File inFile = new File(args[0]);
		File outfile = new File(args[1]);
		String backbone = getSequenceFromFasta(inFile);
		FileManager.writeTextFile(outfile, backbone, true);
	}

	public static String getSequenceFromFasta(File fasta) {
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		seq.append(lines[0].trim()).append("\n");
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}
}
