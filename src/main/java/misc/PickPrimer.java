/*
 * Designs PCR primers along a sequence read from a FASTA file given as the first argument. It cuts
 * the sequence into 1,000-base windows and writes one primer3 input record per window. It runs
 * primer3_core on each record through the shell and turns its output into tab-separated rows,
 * adding the third argument to every primer position. After the loop, it writes a header plus all
 * rows to the file named by the second argument.
 */
package misc;

import java.io.File;

public class PickPrimer {

	/**
	 * Window length in bases; each primer3 run may place primers only inside one window of this
	 * size.
	 */
	private static int SIZE = 1000;

	public static void main(String[] args) throws Exception {
		
		File fastaFile  = new File(args[0]);
		File primerFile = new File(args[1]);
		// Added to each parsed primer position, moving it from coordinates within the FASTA
		// sequence into the caller's frame.
		int offset = new Integer(args[2]);
		// Both temp files are reused by every window, so each run's input and output sit at the
		// same two paths.
		File inputFile  = File.createTempFile("input", ".txt");
		File tmpFile  = File.createTempFile("output", ".txt");	
		
		String sequence = getSequenceFromFasta(fastaFile);

		StringBuffer outputPrimers = new StringBuffer();
		outputPrimers.append("Forward Primer\tReverse Primer\tForward Primer Start\tReverse Primer End\tForward Primer Tm\tReverse Primer Tm\tForward Primer Self Any\tReverse Primer Self Any\tForward Primer Self End\tReverse Primer Self End\tAmplicon Size\n");
		
		// Integer division drops a tail shorter than SIZE: a 2,500-base sequence gives 2 windows,
		// starting at 1 and 1001, and bases 2001-2500 get no primers, while a sequence under 1,000
		// bases writes only the header.
		int count = sequence.length()/SIZE;
		for (int i = 0; i < count; i++) {
			// Counted from 1 to match PRIMER_FIRST_BASE_INDEX=1 below.
			int start = i*SIZE + 1;
			
			StringBuffer buffer = new StringBuffer(); 
			buffer.append("PRIMER_SEQUENCE_ID=mySequence\n");
			// The whole sequence goes into every record, and INCLUDED_REGION (start,length) keeps
			// primers inside the current window, so returned positions count from the start of the
			// full sequence.
			buffer.append("SEQUENCE=").append(sequence).append("\n");
			buffer.append("INCLUDED_REGION=").append(start).append(",").append(SIZE).append("\n");
			buffer.append("PRIMER_PRODUCT_SIZE_RANGE=275-300 250-310\n");
			buffer.append("PRIMER_OPT_SIZE=25\n");
			buffer.append("PRIMER_MIN_SIZE=20\n");
			buffer.append("PRIMER_MAX_SIZE=30\n");
			buffer.append("PRIMER_OPT_TM=60.0\n");
			buffer.append("PRIMER_MIN_TM=58.0\n");
			buffer.append("PRIMER_MAX_TM=62.0\n");
			buffer.append("PRIMER_MAX_DIFF_TM=1.2\n");
			buffer.append("PRIMER_DNA_CONC=0.25\n");
			buffer.append("PRIMER_SALT_CONC=50.0\n");
			buffer.append("PRIMER_SELF_ANY=2\n");
			buffer.append("PRIMER_SELF_END=2\n");
			buffer.append("PRIMER_MAX_POLY_X=7\n");
			buffer.append("PRIMER_NUM_RETURN=2\n");
			buffer.append("PRIMER_FIRST_BASE_INDEX=1\n");
			buffer.append("PRIMER_MAX_END_STABILITY=20\n");
			// A lone '=' line ends the record in primer3's input format.
			buffer.append("=\n");
			System.out.println(inputFile.getAbsolutePath());
			FileManager.writeTextFile(inputFile, buffer.toString(), true);;
			String cmd = "/genome/bin_common/primer3_core < " + inputFile.getAbsolutePath() + " > " + tmpFile.getAbsolutePath();
			// Running through /bin/sh -c lets the shell handle the < and > redirections in the
			// command string.
			String[] acmd = new String[]{"/bin/sh" , "-c", cmd};
			SystemCommand systemCommand = new SystemCommand(acmd, inputFile.getParentFile(), false);			
			systemCommand.makeItSo();			
			OsHelper.excuteCommand(cmd);
			System.out.println(cmd);
			
			// Read only after the command has run, because primer3's output is redirected into
			// tmpFile.
			String output = FileManager.readTextFile(tmpFile);
			outputPrimers.append(parseOutput(output, offset));			
		}
		FileManager.writeTextFile(primerFile, outputPrimers.toString(), true);
	}
	
	/**
	 * Turns primer3 output into tab-separated primer rows, shifting positions by the offset.
	 */
	private static String parseOutput(String output, int offset){
		StringBuffer buffer = new StringBuffer();
		String[] data = output.trim().split("\n");
		boolean find = false;
		// Fields are appended in the order their keys appear in the output, and
		// PRIMER_PRODUCT_SIZE ends a row with a newline, so the header's column order matches only
		// when the keys come in that order.
		for (String info : data) {
			// The '=' in each prefix keeps PRIMER_LEFT= from matching PRIMER_LEFT_TM=, and
			// numbered keys such as PRIMER_LEFT_1_SEQUENCE match no prefix, so only unsuffixed
			// keys give fields.
			if (info.startsWith("PRIMER_LEFT_SEQUENCE=")){
				System.out.println("find primer");				
				// split("=")[1] needs a value after '=': an empty value leaves one element, and
				// the index throws.
				buffer.append(info.split("=")[1].trim());
			}
			if (info.startsWith("PRIMER_RIGHT_SEQUENCE=")){
				buffer.append("\t").append(info.split("=")[1].trim());			
			}
			if (info.startsWith("PRIMER_LEFT=")){
				// The value is position,length, and only the position is kept and shifted, e.g.
				// PRIMER_LEFT=1203,25 with offset 5000 gives 6203.
				buffer.append("\t").append(new Integer(info.split("=")[1].split(",")[0].trim()) +offset);							
			}
			if (info.startsWith("PRIMER_RIGHT=")){
				buffer.append("\t").append(new Integer(info.split("=")[1].split(",")[0].trim())+ offset);	
			}
			if (info.startsWith("PRIMER_LEFT_TM=")){
				buffer.append("\t").append(info.split("=")[1].trim());			
			}
			if (info.startsWith("PRIMER_RIGHT_TM=")){
				buffer.append("\t").append(info.split("=")[1].trim());	
			}	
			if (info.startsWith("PRIMER_LEFT_SELF_ANY=")){
				buffer.append("\t").append(info.split("=")[1].trim());				
			}
			if (info.startsWith("PRIMER_RIGHT_SELF_ANY=")){
				buffer.append("\t").append(info.split("=")[1].trim());	
			}
			if (info.startsWith("PRIMER_LEFT_SELF_END=")){
				buffer.append("\t").append(info.split("=")[1].trim());				
			}
			if (info.startsWith("PRIMER_RIGHT_SELF_END=")){
				buffer.append("\t").append(info.split("=")[1].trim());	
			}
			
			if (info.startsWith("PRIMER_PRODUCT_SIZE=")){
				buffer.append("\t").append(info.split("=")[1].trim()).append("\n");				
			}
		}
		return buffer.toString();
	}
	
	
	/**
	 * Joins the sequence lines of a FASTA file, skipping the header line.
	 */
	private static String getSequenceFromFasta(File fasta){
		// Every line after the first is taken as sequence, so a file with several records gets its
		// later header lines joined in, and trim also removes the trailing \r of CRLF lines.
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}

}
