/*
 * Cuts PCR products out of a backbone sequence. Each tab-separated primer line gives a name in
 * column 1, a forward primer in column 2 and a reverse primer in column 4. The forward primer is
 * located in the backbone, as is the reverse complement of the reverse primer. The product length
 * is printed and the spanned substring is written, one per line.
 */
package lannoTor;

import java.io.File;

import misc.FileManager;

public class GetBackbone {

	public static void main(String[] args) throws Exception {
		File primerFile = new File(args[0]);
		File backbone = new File(args[1]);
		File output = new File(args[2]);
		String[] lines = FileManager.readTextFile(primerFile).split("\n");
		String seq = getSequenceFromFasta(backbone);
		
		StringBuilder builder = new StringBuilder();
		for (String line : lines) {
			if (line.trim().length() == 0) continue;
			String[] items = line.trim().split("\t");
			String fSeq = items[2].trim();
			String rSeq = items[4].trim();
			int fPos = seq.indexOf(fSeq);
			// rPos is the end of the reverse-complement match: fPos 10, a match at 90 and a
			// 20-base primer give rPos 110 and a printed length of 100.
			int rPos = seq.indexOf(revComp(rSeq)) + rSeq.length();
			System.out.println(items[1] + " " + (rPos - fPos));
			builder.append(seq.subSequence(fPos, rPos)).append("\n");
		}
		
		FileManager.writeTextFile(output, builder.toString(), true);
	}
	
	public static String getSequenceFromFasta(File fasta) {
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		// The first line is kept, followed by a newline, ahead of the joined sequence lines, so
		// indexOf offsets count from that line's start.
		seq.append(lines[0].trim()).append("\n");
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}
	
	private static String revComp(String seq) {
		StringBuilder builder = new StringBuilder();
		for (int i = seq.length() - 1; i >= 0; i--) {
			builder.append(complement(seq.charAt(i)));
		}
		return builder.toString();
	}
	
	/**
	 * Returns uppercase for either case; any other character comes back unchanged.
	 */
	public static char complement(char base) {
		if (base=='a' || base=='A')
			return 'T';
		else if (base=='t' || base=='T')
			return 'A';
		else if (base=='c' || base=='C')
			return 'G';
		else if (base=='g' || base=='G')
			return 'C';
		else if (base=='n' || base=='N')
			return 'N';
		else
			return base;
	}
}
