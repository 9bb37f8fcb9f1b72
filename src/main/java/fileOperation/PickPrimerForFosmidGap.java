/*
 * Reads a multi-record FASTA file and, for each record, runs the external primer3_core program
 * twice to pick primers near the two ends of that sequence, collecting one tab-separated row per
 * end into one table. main builds a name-to-sequence map with getFastas, then calls runPrimer3
 * once per record. runPrimer3 writes a primer3 input built by createInputForForward or
 * createInputForReverse to a temporary file, runs the tool through a shell, and hands the output
 * to the matching parse method. The forward run searches near the end of the sequence and keeps
 * the right primer nearest that end; the reverse run searches near the start and keeps the left
 * primer nearest the start. The finished table is written to the second argument's file after
 * every record has been processed.
 */
package fileOperation;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;
import misc.OsHelper;
import misc.SystemCommand;

public class PickPrimerForFosmidGap {

	/**
	 * Bases at each sequence end that the primer search skips: the reverse region starts at base
	 * 25 and the forward region stops 25 bases before the end.
	 */
	private static int OFFSET = 25;
	/**
	 * Maximum length of the window, measured from either end, in which primer3 may place primers.
	 */
	private static int RANGE = 300;

	/**
	 * Number of primers primer3 is asked to return; the parse methods then also check alternatives
	 * 1 to NUMBER-1 besides the unnumbered best one.
	 */
	private static int NUMBER = 20;

	public static void main(String[] args) throws Exception {
		File fastaFile = new File(args[0]);
		File primerFile = new File(args[1]);
		// A LinkedHashMap keeps records in file order, so the output rows follow the input order.
		Map<String, String> backboneMap = getFastas(fastaFile);

		StringBuilder primers = new StringBuilder();
		StringBuffer outputPrimers = new StringBuffer();
		// Each record adds two rows beneath this header, its -F row first and then its -R row.
		outputPrimers.append("Primer Name\tSequence\tPrimer Start(End)\tTm\n");
		for (String name : backboneMap.keySet()) {
			System.out.println("pick Primer for " + name + " "
					+ backboneMap.get(name).length());
			runPrimer3(formatName(fastaFile.getName(), name),
					backboneMap.get(name), primers, primerFile, outputPrimers);
		}
		FileManager.writeTextFile(primerFile, outputPrimers.toString(), true);
	}

	/**
	 * Prefixes the record name with the part of the FASTA file name before its first underscore,
	 * e.g. file "run7_contigs.fa" and record "node_3" give "run7_node_3"; a file name without an
	 * underscore is used whole.
	 */
	private static String formatName(String fileName, String nodeName) {

		return fileName.split("_")[0] + "_" + nodeName;
	}

	/**
	 * Performs the forward run and then the reverse run for one sequence, each with its own new
	 * temporary input and output files, and appends both parsed rows to outputPrimers.
	 */
	private static void runPrimer3(String name, String sequence,
			StringBuilder primers, File primerFile,
			StringBuffer outputPrimers) throws Exception {

		File inputFile = File.createTempFile("input", ".txt");
		File tmpFile = File.createTempFile("output", ".txt");
		StringBuilder buffer = createInputForForward(sequence);
		System.out.println(inputFile.getAbsolutePath());
		FileManager.writeTextFile(inputFile, buffer.toString(), true);
		// The input and output redirections need a shell, which is why the command is wrapped in
		// /bin/sh -c; the output file is read only after the command has run.
		String cmd = "/genome/bin/primer3_core < " + inputFile.getAbsolutePath()
				+ " > " + tmpFile.getAbsolutePath();
		String[] acmd = new String[] { "/bin/sh", "-c", cmd };
		SystemCommand systemCommand = new SystemCommand(acmd,
				inputFile.getParentFile(), false);
		systemCommand.makeItSo();
		OsHelper.excuteCommand(cmd);
		System.out.println(cmd);
		// The forward input targets the end of the sequence, so its output is parsed for right
		// primers.
		outputPrimers.append(parseOutputForForward(sequence.length(), name,
				FileManager.readTextFile(tmpFile)));

		inputFile = File.createTempFile("input", ".txt");
		tmpFile = File.createTempFile("output", ".txt");
		buffer = createInputForReverse(sequence);
		System.out.println(inputFile.getAbsolutePath());
		FileManager.writeTextFile(inputFile, buffer.toString(), true);
		cmd = "/genome/bin/primer3_core < " + inputFile.getAbsolutePath()
				+ " > " + tmpFile.getAbsolutePath();
		acmd = new String[] { "/bin/sh", "-c", cmd };
		systemCommand = new SystemCommand(acmd, inputFile.getParentFile(),
				false);
		systemCommand.makeItSo();
		OsHelper.excuteCommand(cmd);
		System.out.println(cmd);
		// The reverse input targets the start of the sequence, so its output is parsed for left
		// primers.
		outputPrimers.append(parseOutputForReverse(sequence.length(), name,
				FileManager.readTextFile(tmpFile)));


	}

	/**
	 * Builds a primer3 input record whose included region begins at base OFFSET and spans at most
	 * RANGE bases, e.g. length 1000 gives "25,300" and length 200 gives "25,175"; every other tag
	 * matches the forward input.
	 */
	private static StringBuilder createInputForReverse(String sequence) {

		StringBuilder buffer = new StringBuilder();
		buffer.append("PRIMER_SEQUENCE_ID=SequenceRev\n");
		buffer.append("SEQUENCE=").append(sequence).append("\n");
		buffer.append("INCLUDED_REGION=").append(OFFSET).append(",")
				.append(Math.min(RANGE, sequence.length() - OFFSET))
				.append("\n");
		buffer.append("PRIMER_PRODUCT_SIZE_RANGE=50-250 100-300 301-400 401-500 501-600 601-700 701-850 851-1000\n");
		buffer.append("PRIMER_OPT_SIZE=25\n");
		buffer.append("PRIMER_MIN_SIZE=16\n");
		buffer.append("PRIMER_MAX_SIZE=30\n");
		buffer.append("PRIMER_OPT_TM=55.0\n");
		buffer.append("PRIMER_MIN_TM=50.0\n");
		buffer.append("PRIMER_MAX_TM=61.0\n");
		buffer.append("PRIMER_MAX_DIFF_TM=10\n");
		buffer.append("PRIMER_DNA_CONC=0.25\n");
		buffer.append("PRIMER_SALT_CONC=50.0\n");
		buffer.append("PRIMER_SELF_ANY=3\n");
		buffer.append("PRIMER_SELF_END=3\n");
		buffer.append("PRIMER_MAX_POLY_X=7\n");
		buffer.append("PRIMER_NUM_RETURN=").append(NUMBER).append("\n");
		// Region positions and the positions in primer3's output are 1-based.
		buffer.append("PRIMER_FIRST_BASE_INDEX=1\n");
		buffer.append("PRIMER_MAX_END_STABILITY=20\n");
		// A lone '=' line ends the record for primer3.
		buffer.append("=\n");
		return buffer;
	}

	/**
	 * Builds the input whose included region ends OFFSET bases before the sequence end: for length
	 * 1000, start is 700 and size 275, covering bases 700 to 974; for length 200, start is clamped
	 * to 1 and size is 174.
	 */
	private static StringBuilder createInputForForward(String sequence) {

		StringBuilder buffer = new StringBuilder();
		int start = Math.max(1, sequence.length() - RANGE);
		int size = sequence.length() - start - OFFSET;
		buffer.append("PRIMER_SEQUENCE_ID=SequenceFor\n");
		buffer.append("SEQUENCE=").append(sequence).append("\n");
		buffer.append("INCLUDED_REGION=").append(start).append(",").append(size)
				.append("\n");
		buffer.append("PRIMER_PRODUCT_SIZE_RANGE=50-250 100-300 301-400 401-500 501-600 601-700 701-850 851-1000\n");
		buffer.append("PRIMER_OPT_SIZE=25\n");
		buffer.append("PRIMER_MIN_SIZE=16\n");
		buffer.append("PRIMER_MAX_SIZE=30\n");
		buffer.append("PRIMER_OPT_TM=55.0\n");
		buffer.append("PRIMER_MIN_TM=50.0\n");
		buffer.append("PRIMER_MAX_TM=61.0\n");
		buffer.append("PRIMER_MAX_DIFF_TM=10\n");
		buffer.append("PRIMER_DNA_CONC=0.25\n");
		buffer.append("PRIMER_SALT_CONC=50.0\n");
		buffer.append("PRIMER_SELF_ANY=3\n");
		buffer.append("PRIMER_SELF_END=3\n");
		buffer.append("PRIMER_MAX_POLY_X=7\n");
		buffer.append("PRIMER_NUM_RETURN=").append(NUMBER).append("\n");
		buffer.append("PRIMER_FIRST_BASE_INDEX=1\n");
		buffer.append("PRIMER_MAX_END_STABILITY=20\n");
		buffer.append("=\n");
		return buffer;
	}

	/**
	 * Turns primer3 output into the -R row. It first reads the best left primer from the
	 * unnumbered keys, then scans PRIMER_LEFT_1 to PRIMER_LEFT_(NUMBER-1) and keeps whichever has
	 * the smallest start position. Without a PRIMER_LEFT_SEQUENCE line it returns a row of
	 * question marks.
	 */
	private static String parseOutputForReverse(int length, String name,
			String output) {

		StringBuffer buffer = new StringBuffer();
		String data[] = output.trim().split("\n");
		boolean find = false;
		String sequence = null;
		String tm = null;
		int position = -1;
		for (String info : data) {
			if (info.startsWith("PRIMER_LEFT_SEQUENCE=")) {
				find = true;
				sequence = info.split("=")[1];
			}
			if (info.startsWith("PRIMER_LEFT=")) {
				// Only the first number of the "start,length" pair is kept, e.g. "30,20" gives 30.
				position = new Integer(info.split("=")[1].split(",")[0].trim());
				System.out.println("set 111 " + position);
			}
			if (info.startsWith("PRIMER_LEFT_TM=")) {
				tm = info.split("=")[1].trim();
			}
		}

		if (!find) {
			return buffer.append(
					name + "-R" + "\t" + "?" + "\t" + "?" + "\t" + "?" + "\n")
					.toString();
		}else{
			
			// look through the alternative primers for the one closest to the start
			String tmpSequence = null;
			int tmpposition = -1;
			String tmpTm = null;
			for (int i = 1; i < NUMBER; i++) {
				for (String info : data) {
					
					// The '=' or '_' right after the index keeps PRIMER_LEFT_1 prefixes from
					// matching PRIMER_LEFT_10 lines.
					if (info.startsWith("PRIMER_LEFT_"+i+"_SEQUENCE=")) {
						tmpSequence = info.split("=")[1].trim();
					}
					if (info.startsWith("PRIMER_LEFT_"+i+"=")) {
						tmpposition = new Integer(info.split("=")[1].split(",")[0].trim());
						System.out.println("find or !!!!!!!!!!!! "+tmpposition);
					}
					if (info.startsWith("PRIMER_LEFT_"+i+"_TM=")) {
						tmpTm = info.split("=")[1].trim();
					}
				
				}
				// The tmp values are not reset per index, so an index with no lines reuses the
				// previous index's values, which the strict comparison never lets win twice; -1
				// means no alternative has been seen yet.
				if(tmpposition<position && tmpposition!=-1){
					sequence = tmpSequence;
					position = tmpposition;
					System.out.println("replace 333 "+tmpposition+" ");
					tm = tmpTm;
				}
			}

			// The reported coordinate is the primer start plus its length. The printed Tm is the
			// chosen primer's. The extra trailing column is the sequence length.
			return buffer.append(
					name + "-R" + "\t" +revComp( sequence) + "\t"
							+ (position + sequence.length()) + "\t" + tm
							+ "\t" + length + "\n").toString();
		}
	}

	/**
	 * Mirror of parseOutputForReverse for right primers, keeping the alternative with the largest
	 * position, the one nearest the sequence end. The row reports that position minus the primer
	 * length, e.g. PRIMER_RIGHT=980,22 gives 958, next to the reverse-complemented sequence.
	 */
	private static String parseOutputForForward(int length, String name,
			String output) {

		StringBuffer buffer = new StringBuffer();
		String data[] = output.trim().split("\n");
		boolean find = false;
		String sequence = null;
		String tm = null;
		int position = -1;
		for (String info : data) {
			if (info.startsWith("PRIMER_RIGHT_SEQUENCE=")) {
				find = true;
				sequence = info.split("=")[1];
			}
			if (info.startsWith("PRIMER_RIGHT=")) {
				position = new Integer(info.split("=")[1].split(",")[0].trim());
			}
			if (info.startsWith("PRIMER_RIGHT_TM=")) {
				tm = info.split("=")[1].trim();
			}
		}

		if (!find) {
			return buffer.append(
					name + "-F" + "\t" + "?" + "\t" + "?" + "\t" + "?" + "\n")
					.toString();
		}else{
			
			// look through the alternative primers for the one closest to the end
			String tmpSequence = null;
			int tmpposition = -1;
			String tmpTm = null;
			for (int i = 1; i < NUMBER; i++) {
				for (String info : data) {
					
					if (info.startsWith("PRIMER_RIGHT_"+i+"_SEQUENCE=")) {
						tmpSequence = info.split("=")[1].trim();
					}
					if (info.startsWith("PRIMER_RIGHT_"+i+"=")) {
						tmpposition = new Integer(info.split("=")[1].split(",")[0].trim());
					}
					if (info.startsWith("PRIMER_RIGHT_"+i+"_TM=")) {
						tmpTm = info.split("=")[1].trim();
					}
				
				}
				// An index with no lines keeps the previous tmp values, which cannot pass this
				// strict comparison a second time.
				if(tmpposition>position ){
					sequence = tmpSequence;
					position = tmpposition;
					tm = tmpTm;
				}
			}

			return buffer.append(
					name + "-F" + "\t" +revComp( sequence) + "\t"
							+ (position - sequence.length()) + "\t" + tm
							+ "\t" + length + "\n").toString();
		}
	}

	/**
	 * Maps each FASTA record's short name, the first two underscore-separated fields of its
	 * header, to its trimmed sequence lines joined together, e.g. ">node_12_length_500" gives
	 * "node_12". Each header needs at least one underscore, or split("_")[1] throws
	 * ArrayIndexOutOfBoundsException. A record whose short name repeats an earlier one overwrites
	 * its sequence but keeps the earlier position in the order.
	 */
	private static Map<String, String> getFastas(File fastaFile) {

		Map<String, String> backboneMap = new LinkedHashMap<String, String>();
		String lines[] = FileManager.readTextFile(fastaFile).split("\n");
		String name = null;
		String sequence = "";
		for (String data : lines) {
			if (data.startsWith(">")) {
				if (sequence.length() == 0) {
					String fullName = data.substring(1).trim();
					name = fullName.split("_")[0] + "_"
							+ fullName.split("_")[1];
				} else {
					backboneMap.put(name, sequence);
					System.out.println(data + " " + name);
					String fullName = data.substring(1).trim();
					name = fullName.split("_")[0] + "_"
							+ fullName.split("_")[1];
					sequence = "";
				}
			} else {
				if (data.trim().length() > 0) {
					sequence = sequence + data.trim();
				}
			}
			// Storing after every line is what records the final sequence, since no header follows
			// it; earlier entries are just rewritten with their current contents.
			backboneMap.put(name, sequence);
		}

		return backboneMap;
	}

	/**
	 * Reverses the sequence and complements each base, e.g. "aCgN" becomes "NCGT".
	 */
	private static String revComp(String seq) {
		StringBuilder builder = new StringBuilder();
		for (int i = seq.length() - 1; i >= 0; i--) {
			builder.append(complement(seq.charAt(i)));
		}
		return builder.toString();

	}

	/**
	 * Maps A, C, G, T and N of either case to the uppercase complement; any other character is
	 * returned unchanged.
	 */
	public static char complement(char base) {
		if (base == 'a' || base == 'A') {
			return 'T';
		} else if (base == 't' || base == 'T') {
			return 'A';
		} else if (base == 'c' || base == 'C') {
			return 'G';
		} else if (base == 'g' || base == 'G') {
			return 'C';
		} else if (base == 'n' || base == 'N') {
			return 'N';
		}

		return base;
	}
}
