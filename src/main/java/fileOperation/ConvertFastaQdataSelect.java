package fileOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Set;

import misc.FileManager;

/**
 * Converts only the FASTQ reads that cross_match hit into phd files and assembles them with
 * phredPhrap in outputRoot/assembly, which makes assembly/temp.fasta.screen.ace.1 for a root
 * named "temp".
 */
public class ConvertFastaQdataSelect {

	public static int writePhdFile(File phdDir, String name, String sequence, String qualityChars) throws Exception {
		return ConvertFastaQdataMiSeq.writePhdFile(phdDir, name, sequence, qualityChars);
	}

	/**
	 * Reads named as subject of a hit in crossMatchOutput are written trimmed (isTrim) or whole,
	 * except those that already have a phd file in existPhdDir (reads of the main assembly).
	 */
	public static void process(File fastqFile, File outputRoot, String crossMatchOutput, File existPhdDir, File vectorFile, boolean isTrim) throws Exception {
		Set<String> names = new HashSet<String>();
		boolean in = false;
		for (String line : crossMatchOutput.split("\n")) {
			// Hits are taken only from this line on; the line itself has too few fields to count
			// as a hit.
			if (line.trim().startsWith("Maximal single base matches")) in = true;
			if (line.indexOf("matching entries") > 0) break;
			String[] items = line.trim().split("\\s+");
			// A hit line has at least 12 fields; in a complement hit field 8 is "C" and the
			// subject name moves to field 9.
			if (in && items.length >= 12) {
				names.add(items[8].equals("C") ? items[9] : items[8]);
			}
		}
		File phdDir = new File(outputRoot, "phd_dir");
		File assembly = new File(outputRoot, "assembly");
		// mkdirs does nothing when the directory exists, so a rerun into the same root works.
		phdDir.mkdirs();
		assembly.mkdirs();
		FileManager.copyFile(vectorFile, new File(outputRoot, "vector.seq"), true);
		BufferedReader reader = new BufferedReader(new FileReader(fastqFile));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Four-line records; the header's first word is the name cross_match reports.
				String sequence = reader.readLine();
				// The third line of a record is skipped.
				reader.readLine();
				String qualityChars = reader.readLine();
				// The leading '@' is dropped, and only the first word is kept.
				String read = line.trim().substring(1).split("\\s+")[0];
				// A last record cut short, with no quality line, is skipped.
				if (qualityChars == null || !names.contains(read)) continue;
				String name = ConvertFastaQdataMiSeqNoTrim.generateName(read, phdDir);
				// Reads already in the main assembly keep their phd file and are not written
				// again.
				if (new File(existPhdDir, name + ".phd.1").exists()) continue;
				if (isTrim) writePhdFile(phdDir, name, sequence.trim(), qualityChars.trim());
				else ConvertFastaQdataMiSeqNoTrim.writePhdFile(phdDir, name, sequence.trim(), qualityChars.trim());
			}
		} finally {
			reader.close();
		}
		// Runs only after every phd file is written, since it assembles what phd_dir holds.
		BatchConvertFastaQdataMiSeq.runCmd("/genome/bin/phredPhrap", assembly);
	}
}
