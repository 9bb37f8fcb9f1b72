/*
 * Splits one FASTA sequence into consecutive 2000-base windows and asks primer3_core for a
 * short-amplicon primer pair inside each window, writing one tab-separated row per pair. main
 * reads the sequence, writes a primer3 input for each window to a temporary file that every window
 * reuses, runs the tool through a shell, and passes its output to parseOutput. parseOutput shifts
 * coordinates by the offset given as the third argument. The table is written to the second
 * argument's file once all windows are done.
 */
package fileOperation;

import java.io.File;

import misc.FileManager;
import misc.OsHelper;
import misc.StringUtils;
import misc.SystemCommand;

public class PickPrimerNewMethod {

	/**
	 * Window length, also the step between window starts.
	 */
	private static int SIZE = 2000;

	public static void main(String[] args) throws Exception {
		File fastaFile = new File(args[0]);
		File primerFile = new File(args[1]);
		int offset = new Integer(args[2]);
		File inputFile = File.createTempFile("input", ".txt");
		File tmpFile = File.createTempFile("output", ".txt");
		String sequence = getSequenceFromFasta(fastaFile);
		StringBuffer outputPrimers = new StringBuffer();
		outputPrimers.append("Downstream Primer_3\tUpstream Primer_5\tDownstream Primer End\tUpstream Primer Start\tDownstream Primer Tm\tUpstream Primer Tm\tAmplicon Size between\n");
		// Only whole windows are scanned: length 4500 gives count 2, windows starting at bases 1
		// and 2001, and bases 4001 to 4500 are left out.
		int count = sequence.length() / SIZE;
		for (int i = 0; i < count; i++) {
			int start = i * SIZE + 1;
			StringBuffer buffer = new StringBuffer();
			buffer.append("PRIMER_SEQUENCE_ID=mySequence\n");
			// The whole sequence is passed every time; INCLUDED_REGION alone restricts primer3 to
			// the current window.
			buffer.append("SEQUENCE=").append(sequence).append("\n");
			buffer.append("INCLUDED_REGION=").append(start).append(",")
					.append(SIZE).append("\n");
			buffer.append("PRIMER_PRODUCT_SIZE_RANGE=158-163 152-168\n");
			buffer.append("PRIMER_OPT_SIZE=21\n");
			buffer.append("PRIMER_MIN_SIZE=18\n");
			buffer.append("PRIMER_MAX_SIZE=22\n");

			buffer.append("PRIMER_OPT_TM=58.0\n");
			buffer.append("PRIMER_MIN_TM=45.0\n");
			buffer.append("PRIMER_MAX_TM=65.0\n");

			buffer.append("PRIMER_MAX_DIFF_TM=20\n");
			buffer.append("PRIMER_DNA_CONC=0.25\n");
			buffer.append("PRIMER_SALT_CONC=50.0\n");
			buffer.append("PRIMER_SELF_ANY=5\n");
			buffer.append("PRIMER_SELF_END=5\n");
			buffer.append("PRIMER_MAX_POLY_X=7\n");
			buffer.append("PRIMER_NUM_RETURN=2\n");
			buffer.append("PRIMER_FIRST_BASE_INDEX=1\n");
			buffer.append("PRIMER_MAX_END_STABILITY=20\n");
			buffer.append("=\n");

			System.out.println(inputFile.getAbsolutePath());
			FileManager.writeTextFile(inputFile, buffer.toString(), true);
			String cmd = "/genome/bin/primer3_core < "
					+ inputFile.getAbsolutePath() + " > "
					+ tmpFile.getAbsolutePath();
			String[] acmd = new String[] { "/bin/sh", "-c", cmd };
			SystemCommand systemCommand = new SystemCommand(acmd,
					inputFile.getParentFile(), false);
			systemCommand.makeItSo();
			OsHelper.excuteCommand(cmd);
			System.out.println(cmd);
			outputPrimers.append(parseOutput(
					FileManager.readTextFile(tmpFile), offset));

		}
		FileManager.writeTextFile(primerFile, outputPrimers.toString(), true);
	}

	/**
	 * Appends fields in the order their lines appear in the output, so the columns match the
	 * header only if the sequence lines precede the position, Tm and product-size lines. Only
	 * unnumbered keys match, so just the best pair is reported. With offset 1000,
	 * PRIMER_LEFT=100,20 gives 1120, PRIMER_RIGHT=260,21 gives 1239, and product size 161 gives
	 * 161-21-20 = 120 bases between the primers.
	 */
	private static String parseOutput(String output, int offset) {
		StringBuffer buffer = new StringBuffer();
		String data[] = output.trim().split("\n");
		boolean find = false;
		int leftLength = 0;
		int rightLength = 0;
		int productSize = 0;
		for (String info : data) {
			if (info.startsWith("PRIMER_LEFT_SEQUENCE=")) {
				System.out.println("find primer");
				String seq = info.split("=")[1].trim();
				leftLength = seq.length();
				buffer.append(seq);
			}
			if (info.startsWith("PRIMER_RIGHT_SEQUENCE=")) {
				String seq = StringUtils.revCompSeq(info.split("=")[1].trim());
				rightLength = seq.length();
				buffer.append("\t").append(seq);
			}
			if (info.startsWith("PRIMER_LEFT=")) {
				buffer.append("\t").append(
						new Integer(info.split("=")[1].split(",")[0].trim())
								+ leftLength + offset);
			}
			if (info.startsWith("PRIMER_RIGHT=")) {
				buffer.append("\t").append(
						new Integer(info.split("=")[1].split(",")[0].trim())
								- rightLength + offset);
			}
			if (info.startsWith("PRIMER_LEFT_TM=")) {
				buffer.append("\t").append(info.split("=")[1].trim());
			}
			if (info.startsWith("PRIMER_RIGHT_TM=")) {
				buffer.append("\t").append(info.split("=")[1].trim());
			}
			if (info.startsWith("PRIMER_PRODUCT_SIZE=")) {
				productSize = new Integer(info.split("=")[1].trim());
				buffer.append("\t").append(productSize - rightLength - leftLength)
				.append("\n");
			}
		}
		return buffer.toString();
	}

	// skips the header line and joins the remaining sequence lines
	private static String getSequenceFromFasta(File fasta) {
		// A second '>' line would be appended to the sequence as text, so the file must hold a
		// single record.
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}

}
