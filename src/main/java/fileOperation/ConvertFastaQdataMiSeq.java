/*
 * Turns each FASTQ record into a quality-trimmed PHD file under outputRoot/phd_dir. convert parses
 * the records and passes each complete one to writePhdFile. writePhdFile picks a window with
 * setTrimStartAndEnd, runs an external Perl script on a temporary FASTA of that window, then
 * rewrites the resulting PHD so that each base carries its FASTQ quality. Reading stops once more
 * than limit records have been written.
 */
package fileOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import misc.FileManager;
import misc.SystemCommand;

public class ConvertFastaQdataMiSeq {
	/**
	 * Subtracted from each quality character to get its Phred score, e.g. 'I' (73) gives 40.
	 */
	static int BASE = 33;

	public static void main(String[] args) throws Exception {
		File fastaqFile = new File(args[0]);
		File outputRoot = new File(args[1]);
		int limit = new Integer(args[2]);
		convert(fastaqFile, outputRoot, limit);
	}

	public static void convert(File fastaqFile, File outputRoot, int limit)
			throws FileNotFoundException, IOException, Exception {
		File phdDir = makeDirs(outputRoot);
		BufferedReader reader = new BufferedReader(new FileReader(fastaqFile));
		try {
			String line;
			String name = null;
			String sequence = null;
			String qualityChars = null;
			boolean isSeq = false;
			int count = 0;
			int lineCount = 0;
			while ((line = reader.readLine()) != null) {
				lineCount++;
				// This test comes first so that a quality line beginning with "@" or "+" is still
				// read as quality once a sequence and its separator have been seen.
				if (!isSeq && sequence != null) {
					qualityChars = line.trim();
				} else if (line.startsWith("@") && line.trim().length() < 45) {
					name = generateName(line.trim().substring(1));
					isSeq = true;
				} else if (line.startsWith("+")) {
					isSeq = false;
				} else {
					if (isSeq) {
						sequence = line.trim();
					} else {
						qualityChars = line.trim();
					}
				}
				// count grows only when writePhdFile accepts a read, because rejected reads return
				// 0.
				if (sequence != null && qualityChars != null) {
					count += writePhdFile(phdDir, name, sequence, qualityChars);
					sequence = null;
					qualityChars = null;
					name = null;
				}
				// lineCount / 4 is the number of records read, assuming four lines per record.
				if (count > limit) {
					System.out.println(lineCount / 4);
					break;
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Finds the best window with a running sum. Each base adds trimCutoff minus its error
	 * probability 10^(-q/10): q=40 adds about 0.0249, and q=2 subtracts about 0.606. When the sum
	 * falls below zero it restarts at the next base (tbg). The highest sum seen sets start and
	 * end.
	 */
	private static MatchUnit setTrimStartAndEnd(String qualityChars,
			double trimCutoff) {
		MatchUnit unit = new MatchUnit(0, 0);
		int start = 0, end = 0, tbg = 0;
		double probScore = 0.0;
		double maxScore = 0.0;
		int qualScore = 0, quality;
		for (int i = 0; i < qualityChars.length(); i++) {
			quality = (int) qualityChars.charAt(i) - BASE;
			probScore += trimCutoff - (Math.pow(10, -quality / 10.0));
			qualScore += quality;
			if (probScore >= maxScore) {
				start = tbg;
				end = i;
				maxScore = probScore;
			}
			if (probScore < 0.0) {
				probScore = 0.0;
				qualScore = 0;
				tbg = i + 1;
			}
		}
		// end becomes one past the last good base, but it is capped at length - 1. A window under
		// 15 bases becomes 0..0, which callers treat as rejection.
		end++;
		if (end >= qualityChars.length()) {
			end = qualityChars.length() - 1;
		}
		if (end - start + 1 < 15) {
			start = 0;
			end = 0;
		}
		unit.setMatchStart(start);
		unit.setMatchEnd(end);
		return unit;
	}

	public static int writePhdFile(File phdDir, String name, String sequence,
			String qualityChars) throws Exception {
		MatchUnit unit = setTrimStartAndEnd(qualityChars, 0.025);

		// Equal start and end means no window of 15 or more bases was found.
		if (unit.getMatchStart() == unit.getMatchEnd()) {
			return 0;
		}

		File tmpFile = File.createTempFile("chromat", "fa");
		StringBuilder builder = new StringBuilder();
		builder.append(">").append(name).append("\n");
		builder.append(sequence
				.substring(unit.getMatchStart(), unit.getMatchEnd()));
		FileManager.writeTextFile(tmpFile, builder.toString(), true);

		// The script runs with phdDir as its working directory. It must leave the temp file's name
		// plus ".phd.1" there.
		SystemCommand command = new SystemCommand(
				"/usr/bin/perl /genome/bin/fasta2Phd.perl "
						+ tmpFile.getAbsolutePath(), phdDir, false);
		command.makeItSo();

		File phdFile = new File(phdDir, tmpFile.getName() + ".phd.1");
		int beginDNA = 0, endDNA = 0;
		StringBuilder out = new StringBuilder();
		String[] data = FileManager.readTextFile(phdFile).split("\n");
		for (int i = 0; i < data.length; i++) {
			if (data[i].indexOf("BEGIN_DNA") >= 0) {
				beginDNA = i;
			}
			if (data[i].indexOf("END_DNA") >= 0) {
				endDNA = i;
			}
		}
		// data[0] is replaced by the read name, and data[1] up to the BEGIN_DNA line is copied
		// trimmed.
		out.append("BEGIN_SEQUENCE ").append(name);
		for (int i = 1; i <= beginDNA; i++) {
			out.append(data[i].trim()).append("\n");
		}
		int quality;
		// Each entry keeps its base ("." becomes "n") and its third field. Its quality is replaced
		// by the Phred score of the matching character in the trimmed window.
		for (int i = beginDNA + 1; i < endDNA; i++) {
			String[] info = data[i].trim().split("\\s+");
			if (!info[0].equals(new String("."))) {
				out.append(info[0]).append(" ");
			} else {
				out.append("n").append(" ");
			}
			quality = qualityChars.substring(unit.getMatchStart(),
					unit.getMatchEnd()).charAt(i - beginDNA - 1);
			out.append(quality - BASE).append(" ");
			out.append(info[2]).append("\n");
		}

		for (int i = endDNA; i < data.length; i++) {
			out.append(data[i].trim()).append("\n");
		}

		FileManager.writeTextFile(phdFile, out.toString(), true);
		// The output is renamed to the read name, and the temporary FASTA is deleted.
		phdFile.renameTo(new File(phdDir, name + ".phd.1"));
		FileManager.delete(tmpFile);
		return 1;

	}

	private static File makeDirs(File outputRoot) {
		File phdDir = new File(outputRoot, "phd_dir");
		File assemblyDir = new File(outputRoot, "assembly");
		File chromatDir = new File(outputRoot, "chromat_dir");
		if (!phdDir.isDirectory()) {
			phdDir.mkdirs();
		}
		if (!assemblyDir.isDirectory()) {
			assemblyDir.mkdirs();
		}
		if (!chromatDir.isDirectory()) {
			chromatDir.mkdirs();
		}
		return phdDir;
	}

	/**
	 * Builds a name from a header without its "@". It joins the first, second-to-last and last ":"
	 * fields of the part before "/", then adds the part after it. For example, "A:1:B:7:88/2"
	 * gives "A-7-88-2". A header with no "/" throws ArrayIndexOutOfBoundsException.
	 */
	public static String generateName(String line) {
		String[] items = line.split("/");
		String index = items[1].trim();
		items = items[0].split(":");
		String name = items[0] + "-" + items[items.length - 2] + "-"
				+ items[items.length - 1] + "-" + index;
		return name;
	}
}
