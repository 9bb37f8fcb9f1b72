/*
 * Runs primer3 over 2,500-base windows of a sequence read from a FASTA file given as the first
 * argument. Each window gets one input record holding the whole sequence, with INCLUDED_REGION
 * limiting primers to that window and products of 200-400 or 100-500 bases. primer3_core runs
 * through the shell, and its output becomes tab-separated rows. Positions are copied as primer3
 * reports them, with no offset. The header and rows are written to the file named by the second
 * argument, which was also read into primers at the start.
 */
package misc;

import java.io.File;

public class PickPrimerInGap {

	/**
	 * Window length in bases; each run may place primers only inside one window this long.
	 */
	private static int SIZE = 2500;

	public static void main(String[] args) throws Exception {
		
		File fastaFile  = new File(args[0]);
		File primerFile = new File(args[1]);
		File primerFile24 = new File(args[2]);
		File inputFile  = File.createTempFile("input", ".txt");
		File tmpFile  = File.createTempFile("output", ".txt");	
		
		String sequence = getSequenceFromFasta(fastaFile);
		String[] primers = FileManager.readTextFile(primerFile).split("\n");
		
		StringBuffer outputPrimers = new StringBuffer();
		outputPrimers.append("Forward Primer\tReverse Primer\tForward Primer Start\tReverse Primer End\tForward Primer Tm\tReverse Primer Tm\tForward Primer Self Any\tReverse Primer Self Any\tForward Primer Self End\tReverse Primer Self End\tAmplicon Size\n");
		
		String[] primerPre = null;
		for (int i = 2; i < primers.length; i++) {
		}
		
		// Integer division leaves out a tail shorter than SIZE: 6,000 bases give 2 windows, at 1
		// and 2501, and bases 5001-6000 are not searched.
		int count = sequence.length()/SIZE;
		for (int i = 0; i < count; i++) {
			// Counted from 1 to match PRIMER_FIRST_BASE_INDEX=1 below.
			int start = i*SIZE + 1;
			
			StringBuffer buffer = new StringBuffer(); 
			buffer.append("PRIMER_SEQUENCE_ID=mySequence\n");
			// The whole sequence is sent each time, so reported positions count from its first
			// base, not from the window start.
			buffer.append("SEQUENCE=").append(sequence).append("\n");
			buffer.append("INCLUDED_REGION=").append(start).append(",").append(SIZE).append("\n");
			// Two ranges, so primer3 can fall back to 100-500 when no pair fits 200-400.
			buffer.append("PRIMER_PRODUCT_SIZE_RANGE=200-400 100-500\n");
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
			// Only the first pair's keys carry no number, so the parser below turns at most that
			// pair into a row per window.
			buffer.append("PRIMER_NUM_RETURN=2\n");
			buffer.append("PRIMER_FIRST_BASE_INDEX=1\n");
			buffer.append("PRIMER_MAX_END_STABILITY=20\n");
			// A lone '=' line ends the record.
			buffer.append("=\n");
			System.out.println(inputFile.getAbsolutePath());
			FileManager.writeTextFile(inputFile, buffer.toString(), true);;
			String cmd = "/genome/bin_common/primer3_core < " + inputFile.getAbsolutePath() + " > " + tmpFile.getAbsolutePath();
			// The command holds < and > redirections, which need a shell, hence /bin/sh -c.
			String[] acmd = new String[]{"/bin/sh" , "-c", cmd};
			SystemCommand systemCommand = new SystemCommand(acmd, inputFile.getParentFile(), false);			
			systemCommand.makeItSo();			
			OsHelper.excuteCommand(cmd);
			System.out.println(cmd);
			
			// Read after the run, since primer3 writes its output into tmpFile.
			String output = FileManager.readTextFile(tmpFile);
			outputPrimers.append(parseOutput(output));			
		}
		// Only the rows collected in outputPrimers are written here, under the header line.
		FileManager.writeTextFile(primerFile, outputPrimers.toString(), true);
	}
	
	/**
	 * Turns primer3 output into tab-separated primer rows.
	 */
	private static String parseOutput(String output){
		StringBuffer buffer = new StringBuffer();
		String[] data = output.trim().split("\n");
		boolean find = false;
		// A row gets fields in the order keys appear and ends at PRIMER_PRODUCT_SIZE, so the
		// columns match the header only when primer3 lists keys in that order.
		for (String info : data) {
			// The trailing '=' in each prefix stops PRIMER_LEFT= from matching PRIMER_LEFT_TM= or
			// PRIMER_LEFT_SELF_ANY=.
			if (info.startsWith("PRIMER_LEFT_SEQUENCE=")){
				System.out.println("find primer");				
				// An empty value after '=' leaves split with a single element, and the [1] index
				// throws.
				buffer.append(info.split("=")[1].trim());
			}
			if (info.startsWith("PRIMER_RIGHT_SEQUENCE=")){
				buffer.append("\t").append(info.split("=")[1].trim());			
			}
			if (info.startsWith("PRIMER_LEFT=")){
				// Only the position before the comma is kept, as text, e.g. PRIMER_LEFT=812,24
				// gives 812.
				buffer.append("\t").append(info.split("=")[1].split(",")[0].trim());							
			}
			if (info.startsWith("PRIMER_RIGHT=")){
				buffer.append("\t").append(info.split("=")[1].split(",")[0].trim());	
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
		// Lines after the first are joined trimmed, so the sequence carries neither line breaks
		// nor the \r of CRLF files.
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}

}
