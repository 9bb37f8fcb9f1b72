/*
 * Converts each FASTQ record into a phd file. main reads records line by line and passes each
 * name, sequence and quality string to writePhdFile. That method writes the sequence to a
 * temporary FASTA file and runs an external Perl script on it. It then rewrites the script's phd
 * output with the FASTQ qualities and renames the file after the record. makeDirs creates phd_dir,
 * assembly and chromat_dir under the output root, and only phd_dir is used.
 */
package fileOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import misc.FileManager;
import misc.SystemCommand;

public class ConvertFastaQdata {
	/**
	 * Subtracted from each quality character code: "h" (code 104) gives 104 - 64 = 40.
	 */
	static int BASE = 64;
	
	public static void main(String[] args) throws Exception {
		File fastaqFile = new File (args[0]);
		File outputRoot = new File (args[1]);
		
		File phdDir = makeDirs (outputRoot);
		
		BufferedReader reader = new BufferedReader(new FileReader(fastaqFile));
		try {
			String line = null;
			
			String name = null, sequence = null, qualityChars = null;
			boolean isSeq = false;
			while ((line = reader.readLine()) != null) {
				
				// This test comes before the "@" check, so a quality line that starts with "@" is
				// read as quality, not as a new header.
				if (!isSeq && sequence != null) {
					qualityChars = line.trim();
				} else if (line.startsWith("@")) {
					name = line.trim().substring(1);
					isSeq = true;
				} else if (line.startsWith("+")) {
					isSeq = false;
				} else {
					// Each sequence line replaces the previous one, so only single-line sequences
					// are kept whole.
					if (isSeq) sequence = line.trim();
					else qualityChars = line.trim();
				}
				
				// Once both are known, the record is written and the state is cleared for the next
				// "@" line.
				if (sequence != null && qualityChars != null) {
					writePhdFile (phdDir, name, sequence, qualityChars);
					
					sequence = qualityChars = name = null;
				}
			}
			
		} finally {
			reader.close();
		}
	}

	private static void writePhdFile(File phdDir, String name, String sequence, String qualityChars) throws Exception {
		File tmpFile = File.createTempFile("chromat", "fa");
		StringBuilder builder = new StringBuilder();
		builder.append(">").append(name).append("\n");
		builder.append(sequence);
		
		FileManager.writeTextFile(tmpFile, builder.toString(), true);
		
		SystemCommand command = new SystemCommand("/usr/bin/perl /genome/bin/fasta2Phd.perl " + tmpFile.getAbsolutePath(), phdDir, false);
		command.makeItSo();
		
		// The temp file gets prefix "chromat" and suffix "fa", and the script's output is looked
		// for as that name plus ".phd.1" in phdDir.
		File phdFile = new File (phdDir, tmpFile.getName() + ".phd.1"); // output is named after the temp file
		
		int beginDNA = 0, endDNA = 0;
		StringBuilder out = new StringBuilder();
		String[] data = FileManager.readTextFile(phdFile).split("\n");
		// Later occurrences overwrite earlier ones, so the last BEGIN_DNA and END_DNA lines are
		// used.
		for (int i= 0; i < data.length; i++) {
			if (data[i].indexOf("BEGIN_DNA") >= 0)
				beginDNA = i;
			if (data[i].indexOf("END_DNA") >= 0)
				endDNA = i;
		}
		out.append("BEGIN_SEQUENCE " + name);
		for (int i = 1; i <= beginDNA; i++) {
			out.append(data[i].trim()).append("\n");
		}
		for (int i = beginDNA + 1; i < endDNA; i++) {
			String[] info = data[i].trim().split("\\s+");
			
			// A base "." is written as "n"; the third field of each DNA line is kept as is.
			if (!info[0].equals(new String("."))) {
				out.append(info[0]).append(" ");
			} else {
				out.append("n").append(" ");
			}

			// quality characters are offset by BASE
			int quality = qualityChars.charAt(i-beginDNA-1);
			out.append(quality - BASE).append(" ");
			out.append(info[2]).append("\n");
		}
		for (int i = endDNA; i < data.length; i++) {
			out.append(data[i].trim()).append("\n");
		}
		
		FileManager.writeTextFile(phdFile, out.toString(), true);
		
		// The file is renamed to the record name, then the temp FASTA is removed.
		phdFile.renameTo(new File(phdDir, name + ".phd.1"));
		
		FileManager.delete(tmpFile);
	}

	private static File makeDirs(File outputRoot) {
		File phdDir 		= new File(outputRoot, "phd_dir");
		File assemblyDir 	= new File(outputRoot, "assembly");
		File chromatDir 	= new File(outputRoot, "chromat_dir");
		
		if (!phdDir.isDirectory()) phdDir.mkdirs();
		if (!assemblyDir.isDirectory()) assemblyDir.mkdirs();
		if (!chromatDir.isDirectory()) chromatDir.mkdirs();
		
		return phdDir;
	}

}
