import java.io.File;

/**
 * Generate fasta files from chromat sequence texts, and then phd files
 */
public class Fasta2Phd {

	/**
	 * Expects two arguments: the directory of sequence texts and the output root. The fasta
	 * subdirectory is written before the phd step reads it back.
	 */
	public static void main(String[] args) throws Exception {
		File inputDir = new File(args[0]);
		File outputDir = new File(args[1]);
		generateFasta(inputDir, outputDir);
		generatePhd(outputDir);

	}

	/**
	 * Generate fasta files from sequence texts
	 * 
	 * @param inputDir sequence text dir
	 * @param outputDir the dir holding fasta files
	 */
	private static void generateFasta(File inputDir, File outputDir) {
		File[] files = inputDir.listFiles();
		String geneName = null;
		String sequence = null;
		String fileName = null;
		for (File file : files) {
			// Only the part before the first dot is kept, so "abc.seq.txt" gives the gene name
			// "abc".
			geneName = file.getName().split("\\.")[0];
			System.out.println(geneName);
			for (String data : FileManager.readTextFile(file).split("\n")) {
				if (data.startsWith(">")) {
					// A null sequence marks the first header of a file; later headers first flush
					// the previous record to its own file.
					if (sequence == null) {
						// Each record gets a file named gene name, underscore, then the trimmed
						// header text.
						fileName = geneName + "_" + data.substring(1).trim();
						sequence = ">" + fileName + "\n";
					} else {
						FileManager.writeTextFile(new File(
								new File(outputDir, "fasta"), fileName),
								sequence, true);
						System.out.println(data + " " + fileName);
						fileName = geneName + "_" + data.substring(1).trim();
						sequence = sequence = ">" + fileName + "\n";
					}
				} else if (data.trim().length() > 0) {
					sequence += data.trim();
				}

			}
			// Flushes the last record. A file with no header line leaves fileName null here.
			FileManager.writeTextFile(new File(new File(outputDir, "fasta"),
					fileName), sequence, true);
			// Reset so the next input file starts a fresh record instead of continuing this one.
			fileName = null;
			sequence = null;
		}
	}

	/**
	 * Generate phd files from fasta files
	 * 
	 * @param outputDir the dir holding fasta files
	 */
	private static void generatePhd(File outputDir) {
		File inDir = new File(outputDir, "fasta");

		File outDir = new File(outputDir, "phd_dir");
		outDir.mkdirs();
		for (File file : inDir.listFiles()) {
			// Every fasta file gets a fixed quality value of 40 for each base.
			String cmd = "fasta2Phd.perl -quality 40 "
					+ file.getAbsolutePath();
			System.out.println(cmd);
			// The working directory is outDir itself, that is outputDir/phd_dir.
			SystemCommand systemCommand = new SystemCommand(cmd,
					outDir, true);
			systemCommand.makeItSo();

		}
	}

}
