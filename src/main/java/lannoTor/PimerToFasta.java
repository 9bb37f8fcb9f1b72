/*
 * Splits a tab-separated primer table into two FASTA files. The first column goes to fPrimer.fa
 * and the second to rPrimer.fa, under names built from the line index with an f or r suffix.
 */
package lannoTor;

import java.io.File;

import misc.FileManager;

public class PimerToFasta {

	public static void main(String[] args) throws Exception {
		File primerFile = new File(args[0]);
		File outputDir = new File(args[1]);
		
		String[] lines = FileManager.readTextFile(primerFile).split("\n");
		StringBuilder forBuilder = new StringBuilder();
		StringBuilder revBuilder = new StringBuilder();
		
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0) continue;
			String[] items = lines[i].trim().split("\t");
			// i also counts skipped blank lines, so record numbers can have gaps.
			forBuilder.append(">").append(i).append("f\n");
			forBuilder.append(items[0].trim()).append("\n");
			revBuilder.append(">").append(i).append("r\n");
			revBuilder.append(items[1].trim()).append("\n");
		}
		
		FileManager.writeTextFile(new File(outputDir, "fPrimer.fa"), forBuilder.toString(), true);
		FileManager.writeTextFile(new File(outputDir, "rPrimer.fa"), revBuilder.toString(), true);

	}

}
