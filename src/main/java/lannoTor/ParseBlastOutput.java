/*
 * Counts BLAST hits per primer. Each output line is counted once under its first tab-separated
 * column. A count is then written for every primer named in a FASTA header, in primer-file order.
 * Primers with no lines get 0.
 */
package lannoTor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class ParseBlastOutput {

	public static void main(String[] args) throws Exception {
		File primerFile = new File(args[0]);
		File blastFile = new File(args[1]);
		File outputFile = new File(args[2]);
		
		List<String> primers = getAllPrimers(primerFile);
		String[] lines = FileManager.readTextFile(blastFile).split("\n");
		Map<String, Integer> matches = new HashMap<String, Integer>();
		for (String line : lines) {
			String[] items = line.split("\t");
			String primerName = items[0].trim();
			// A new name starts at 0 and the next line adds one, so the first sighting counts 1.
			if (!matches.containsKey(primerName)) {
				matches.put(primerName, 0);
			}
			matches.put(primerName, matches.get(primerName) + 1);
		}
		
		FileManager.writeTextFile(outputFile, buildOutput(primers, matches), true);
	}
	
	private static String buildOutput(List<String> primers, Map<String, Integer> matches) {
		StringBuilder builder = new StringBuilder();
		for (String primer : primers) {
			builder.append(primer).append("\t");
			if (matches.containsKey(primer)) {
				builder.append(matches.get(primer));
			} else {
				builder.append(0);
			}
			builder.append("\n");
		}
		return builder.toString();
	}
	
	private static List<String> getAllPrimers(File primerFile) {
		List<String> primers = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(primerFile).split("\n");
		for (String line : lines) {
			if (line.startsWith(">")) {
				// Only the '>' is dropped, so the name must equal the trimmed first BLAST column
				// exactly to get a count.
				primers.add(line.trim().substring(1));
			}
		}
		return primers;
	}

}
