/*
 * Runs the same FASTA-to-primer3 pipeline as a window-by-window primer search, but with 200-base
 * windows, product sizes from 50 to 1,000 bases and a Tm range of 55-65. Each window's record asks
 * for up to 20 primer pairs. The parser renames numbered output keys so that each returned pair,
 * not only the first, becomes a row. Positions are shifted by the third argument, and the header
 * plus all rows go to the file named by the second argument.
 */
package misc;

import java.io.File;

public class PickPrimerForFosmid {

	/**
	 * Window length in bases; a shorter window with more returns per run gives more, closely
	 * spaced primer pairs.
	 */
	private static int SIZE = 200;

	public static void main(String[] args) throws Exception {
		
		File fastaFile  = new File(args[0]);
		File primerFile = new File(args[1]);
		int offset = new Integer(args[2]);
		File inputFile  = File.createTempFile("input", ".txt");
		File tmpFile  = File.createTempFile("output", ".txt");	
		
		String sequence = getSequenceFromFasta(fastaFile);

		StringBuffer outputPrimers = new StringBuffer();
		outputPrimers.append("Forward Primer\tReverse Primer\tForward Primer Start\tReverse Primer End\tForward Primer Tm\tReverse Primer Tm\tForward Primer Self Any\tReverse Primer Self Any\tForward Primer Self End\tReverse Primer Self End\tAmplicon Size\n");
		
		
		// Integer division drops a tail shorter than SIZE: 1,050 bases give 5 windows starting at
		// 1, 201, 401, 601 and 801, and bases 1001-1050 get none.
		int count = sequence.length()/SIZE;
		for (int i = 0; i < count; i++) {
			// Counted from 1 to match PRIMER_FIRST_BASE_INDEX=1 below.
			int start = i*SIZE + 1;
			
			StringBuffer buffer = new StringBuffer(); 
			buffer.append("PRIMER_SEQUENCE_ID=mySequence\n");
			// The full sequence goes into every record, and INCLUDED_REGION confines primers to
			// the window, so reported positions count from the start of the whole sequence.
			buffer.append("SEQUENCE=").append(sequence).append("\n");
			buffer.append("INCLUDED_REGION=").append(start).append(",").append(SIZE).append("\n");
			// Several ranges are listed, letting primer3 fall back to a wider product size when
			// the first range gives no pair.
			buffer.append("PRIMER_PRODUCT_SIZE_RANGE=50-250 100-300 301-400 401-500 501-600 601-700 701-850 851-1000\n");
			buffer.append("PRIMER_OPT_SIZE=25\n");
			buffer.append("PRIMER_MIN_SIZE=20\n");
			buffer.append("PRIMER_MAX_SIZE=30\n");
			buffer.append("PRIMER_OPT_TM=60.0\n");
			buffer.append("PRIMER_MIN_TM=55.0\n");
			buffer.append("PRIMER_MAX_TM=65.0\n");
			buffer.append("PRIMER_MAX_DIFF_TM=1.2\n");
			buffer.append("PRIMER_DNA_CONC=0.25\n");
			buffer.append("PRIMER_SALT_CONC=50.0\n");
			buffer.append("PRIMER_SELF_ANY=3\n");
			buffer.append("PRIMER_SELF_END=3\n");
			buffer.append("PRIMER_MAX_POLY_X=7\n");
			// Up to 20 pairs per window, each reported under numbered keys that parseOutput
			// renames.
			buffer.append("PRIMER_NUM_RETURN=20\n");
			buffer.append("PRIMER_FIRST_BASE_INDEX=1\n");
			buffer.append("PRIMER_MAX_END_STABILITY=20\n");
			// A lone '=' line ends the record.
			buffer.append("=\n");
			System.out.println(inputFile.getAbsolutePath());
			FileManager.writeTextFile(inputFile, buffer.toString(), true);;
			String cmd = "/genome/bin/primer3_core < " + inputFile.getAbsolutePath() + " > " + tmpFile.getAbsolutePath();
			String[] acmd = new String[]{"/bin/sh" , "-c", cmd};
			SystemCommand systemCommand = new SystemCommand(acmd, inputFile.getParentFile(), false);			
			systemCommand.makeItSo();			
			OsHelper.excuteCommand(cmd);
			System.out.println(cmd);
			
			// Read after the command has finished writing tmpFile.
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
		for (String info : data) {
			// Strips the pair number so numbered keys match the prefixes below, e.g.
			// PRIMER_LEFT_3_SEQUENCE=ACGT becomes PRIMER_LEFT_SEQUENCE=ACGT, PRIMER_RIGHT_3=410,25
			// becomes PRIMER_RIGHT=410,25, and PRIMER_PRODUCT_SIZE_3=180 becomes
			// PRIMER_PRODUCT_SIZE=180, while keys with no digits after the underscore, such as
			// PRIMER_LEFT_TM, stay as they are.
			info = info.replaceFirst("^(PRIMER_(LEFT|RIGHT))_\\d+", "$1").replaceFirst("^(PRIMER_PRODUCT_SIZE)_\\d+=", "$1=");
			// A row gets its fields in output order and ends at PRIMER_PRODUCT_SIZE, so each
			// pair's keys must arrive together with the size last for rows to line up with the
			// header.
			if (info.startsWith("PRIMER_LEFT_SEQUENCE=")){
				System.out.println("find primer");				
				// An empty value after '=' leaves split with one element, and the [1] index
				// throws.
				buffer.append(info.split("=")[1].trim());
			}
			if (info.startsWith("PRIMER_RIGHT_SEQUENCE=")){
				buffer.append("\t").append(info.split("=")[1].trim());			
			}
			if (info.startsWith("PRIMER_LEFT=")){
				// Keeps the position before the comma and adds the offset, e.g. PRIMER_LEFT=57,22
				// with offset 1000 gives 1057.
				buffer.append("\t").append(new Integer(info.split("=")[1].split(",")[0].trim()) + offset);							
			}
			if (info.startsWith("PRIMER_RIGHT=")){
				buffer.append("\t").append(new Integer(info.split("=")[1].split(",")[0].trim()) + offset);	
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
		// Skips only the first line and joins the rest trimmed, so one header followed by wrapped
		// sequence lines gives a single string.
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}

}
