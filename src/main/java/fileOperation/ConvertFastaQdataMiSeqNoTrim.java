/*
 * Converts every FASTQ record into a PHD file under outputRoot/phd_dir without quality trimming.
 * makeDirs empties phd_dir first. convert parses the records. writePhdFile runs a Perl script on a
 * FASTA of the whole read and puts the FASTQ qualities into the PHD it produces. generateName
 * gives headers that lack a "/index" a "-1" or "-2" suffix, depending on which PHD files already
 * exist. Output stops once more than limit files have been written.
 */
package fileOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import misc.FileManager;
import misc.SystemCommand;

public class ConvertFastaQdataMiSeqNoTrim {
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
				// This test comes first so that a quality line beginning with "@" or "+" is taken
				// as quality once the sequence and separator have been read.
				if (!isSeq && sequence != null) {
					qualityChars = line.trim();
				} else if (line.startsWith("@") && line.trim().length() < 45) {
					name = generateName(line.trim().substring(1), phdDir);
					isSeq = true;
				} else if (line.startsWith("+")) {
					isSeq = false;
				} else if (isSeq) {
					sequence = line.trim();
				} else {
					qualityChars = line.trim();
				}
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
		// The window covers the whole read, so only an empty quality string is rejected.
		MatchUnit unit = new MatchUnit(0, qualityChars.length());
		if (unit.getMatchStart() == unit.getMatchEnd()) {
			return 0;
		}
		File tmpFile = File.createTempFile("chromat", "fa");
		StringBuilder builder = new StringBuilder();
		builder.append(">").append(name).append("\n");
		builder.append(sequence
				.substring(unit.getMatchStart(), unit.getMatchEnd()));
		FileManager.writeTextFile(tmpFile, builder.toString(), true);

		// The script runs with phdDir as its working directory. It must create the temp file's
		// name plus ".phd.1" there.
		SystemCommand command = new SystemCommand(
				"/usr/bin/perl /genome/bin/fasta2Phd.perl "
						+ tmpFile.getAbsolutePath(), phdDir, false);
		command.makeItSo();

		File phdFile = new File(phdDir, tmpFile.getName() + ".phd.1");
		int beginDNA = 0, endDNA = 0;
		StringBuilder out = new StringBuilder();
		// The last lines containing BEGIN_DNA and END_DNA mark off the per-base entries.
		String[] data = FileManager.readTextFile(phdFile).split("\n");
		for (int i = 0; i < data.length; i++) {
			if (data[i].indexOf("BEGIN_DNA") >= 0) {
				beginDNA = i;
			}
			if (data[i].indexOf("END_DNA") >= 0) {
				endDNA = i;
			}
		}
		// The first line is replaced by the read name, and the header lines are copied trimmed.
		out.append("BEGIN_SEQUENCE ").append(name);
		for (int i = 1; i <= beginDNA; i++) {
			out.append(data[i].trim()).append("\n");
		}
		int quality;
		// Each entry keeps its base ("." becomes "n") and its third field. Its quality is replaced
		// by the Phred score of quality character k for entry k, so the script must not emit more
		// entries than the read has bases.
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
		// The file is renamed to the read name, which later generateName calls check for.
		phdFile.renameTo(new File(phdDir, name + ".phd.1"));
		FileManager.delete(tmpFile);
		return 1;

	}

	/**
	 * Creates phd_dir, assembly and chromat_dir if missing. An existing phd_dir is emptied with a
	 * bash "rm", so PHD files left from an earlier run cannot change the suffixes generateName
	 * chooses.
	 */
	private static File makeDirs(File outputRoot) {
		File phdDir = new File(outputRoot, "phd_dir");
		File assemblyDir = new File(outputRoot, "assembly");
		File chromatDir = new File(outputRoot, "chromat_dir");
		if (!phdDir.isDirectory()) {
			phdDir.mkdirs();
		} else {
			String cmd = "rm " + phdDir.getAbsolutePath() + "/*";
			String[] commandArray = { "bash", "-c", cmd };
			SystemCommand command = new SystemCommand(commandArray, null, true);
			command.makeItSo();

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
	 * Joins the first, second-to-last and last ":" fields of the header. If "/index" is present,
	 * that index is appended: "A:1:B:7:88/2" gives "A-7-88-2".
	 */
	public static String generateName(String line, File phdDir) {
		String[] items = line.split("/");
		String[] fields = items[0].split(":");
		String name = fields[0] + "-" + fields[fields.length - 2] + "-"
				+ fields[fields.length - 1];
		String index = "";
		if (items.length == 2) {
			index = items[1].trim();
			name = name + "-" + index;
		} else {
			/* suffix -1 */
			File phdFile1 = new File(phdDir, name + "-1" + ".phd.1");
			/* suffix -2 */
			if (!phdFile1.exists()) {
				name = name + "-1";
			} else {
				name = name + "-2";
			}
		}
		return name;
	}
}
