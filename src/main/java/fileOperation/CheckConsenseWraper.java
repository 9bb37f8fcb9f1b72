/*
 * Runs CheckConsense.parseConsense for each assembly listed in the input file, then writes the
 * FASTA records to the third argument and the log to the fourth. Fields one and two of an input
 * line locate root/<first>/temAssemblies/<second>, and field five names the record; missing
 * directories are reported and skipped.
 */
package fileOperation;

import java.io.File;

import misc.FileManager;

public class CheckConsenseWraper {

	public static void main(String[] args) throws Exception {
		File input = new File(args[0]);
		File assemblyRoot = new File(args[1]);
		File seqFile = new File(args[2]);
		File logFile = new File(args[3]);
		StringBuilder seqOut = new StringBuilder();
		StringBuilder logOut = new StringBuilder();
		logOut.append("index").append(",").append("Alleles").append(",").append("Flanking").append(",").append("ReportAllele").append("\n");
		String[] lines = FileManager.readTextFile(input).split("\n");
		for (String line : lines) {
			if (line.trim().length() == 0) continue;
			String[] items = line.trim().split("\\s+");
			File fosmidDir = new File(new File(new File(assemblyRoot, items[0].trim()), "temAssemblies"), items[1].trim());
			if (fosmidDir.exists() && fosmidDir.isDirectory()) {
				CheckConsense.parseConsense(fosmidDir, seqOut, logOut, items[4].trim());
			} else {
				System.out.println("skip " + line + " " + fosmidDir.getAbsolutePath());
			}
		}
		FileManager.writeTextFile(seqFile, seqOut.toString(), true);
		FileManager.writeTextFile(logFile, logOut.toString(), true);
	}

}
