/*
 * Splits every multi-record FASTA file in an input directory into one single-record file per
 * record under outputDir/fasta. It then runs the external fasta2Phd.perl script on each of those
 * files, with output going to outputDir/phd_dir. The steps must run in this order, since the
 * second lists the directory the first fills.
 */
package misc;

import java.io.File;

public class Fasta2Phd {

	public static void main(String[] args) throws Exception {
		File inputDir = new File(args[0]);
		File outputDir = new File(args[1]);

		generateFasta(inputDir, outputDir);

		generatePhd(outputDir);
	}

	private static void generateFasta(File inputDir, File outputDir) {
		File[] files = inputDir.listFiles();
		String geneName = null;
		String sequence = null;
		String fileName = null;
		for (File file : files) {
			// The gene name is the file name up to its first dot, so "BRCA1.fa" gives "BRCA1", and
			// a record ">s1" in it becomes the output file "BRCA1_s1".
			geneName = file.getName().split("\\.")[0];
			System.out.println(geneName);
			String[] lines = FileManager.readTextFile(file).split("\n");
			for (String data : lines) {
				if (data.startsWith(">")) {
					if (sequence == null) {
						fileName = geneName + "_" + data.substring(1).trim();
						sequence = ">" + fileName + "\n";
					} else {
						FileManager.writeTextFile(new File(new File(outputDir,
								"fasta"), fileName), sequence, true);
						System.out.println(data + " " + fileName);
						fileName = geneName + "_" + data.substring(1).trim();
						sequence = ">" + fileName + "\n";
					}
				} else if (data.trim().length() > 0) {
					// Sequence lines are trimmed and joined with no line breaks after the single
					// header line.
					sequence = sequence + data.trim();
				}
			}
			// The last record of each file has no following header, so it is written here; the
			// resets make the next file start a fresh record.
			FileManager.writeTextFile(
					new File(new File(outputDir, "fasta"), fileName), sequence,
					true);
			fileName = null;
			sequence = null;
		}
	}

	private static void generatePhd(File outputDir) {
		File inDir = new File(outputDir, "fasta");
		File outDir = new File(outputDir, "phd_dir");
		outDir.mkdirs();
		File[] files = inDir.listFiles();
		for (File file : files) {
			String cmd = "fasta2Phd.perl -quality 40 " + file.getAbsolutePath();
			System.out.println(cmd);
			SystemCommand systemCommand = new SystemCommand(cmd, outDir, true);
			systemCommand.makeItSo();
		}
	}
}
