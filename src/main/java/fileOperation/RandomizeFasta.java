/*
 * Writes selected records of a text file to a new file in random order. getSeqMap keeps each line
 * that starts with '>' and ends with '1' together with the next three lines, and main shuffles the
 * kept names with a Random seeded from System.nanoTime, so each run gives a different order.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import misc.FileManager;

public class RandomizeFasta {

	static String HEADER = "@M00474";
	static String HEADER2 = "@M00676";
	static String SEPARATER1 = "000000000-A7PBP";
	static String SEPARATER2 = "000000000-A6U3L";
	static String SEPARATER3 = "000000000-A7WBV";
	static String SEPARATER4 = "000000000-A6AN3";
	static String SEPARATER5 = "000000000-A8Y79";
	static String SEPARATER6 = "000000000-A87UJ";

	static String NEW_HEADER = ">000000";

	public static void main(String[] args) throws Exception {
		File faFile = new File(args[0]);
		File outputFile = new File(args[1]);
		String[] lines = FileManager.readTextFile(faFile).split("\n");
		Map<String, String> seqMap1 = getSeqMap(lines);
		StringBuilder out = new StringBuilder();
		long seed = System.nanoTime();
		List<String> names = new ArrayList<String>();
		names.addAll(seqMap1.keySet());
		Collections.shuffle(names, new Random(seed));
		for (String name : names) {
			out.append(name).append("\n");
			out.append(seqMap1.get(name));
		}
		FileManager.writeTextFile(outputFile, out.toString(), true);
	}

	private static Map<String, String> getSeqMap(String[] lines) {
		Map<String, String> seqMap = new HashMap<String, String>();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// a matching name line is followed by three lines kept with it
			String name;
			// Each matching line needs three lines after it, or the lookahead throws. Unmatched
			// lines are dropped, and because the map is a HashMap a repeated name keeps only its
			// last record.
			if (line.startsWith(">") && line.endsWith("1")) {
				name = line;
				seqMap.put(name, lines[i + 1].trim() + "\n"
						+ lines[i + 2].trim() + "\n" + lines[i + 3].trim()
						+ "\n");
				i = i + 3;
			}

		}
		return seqMap;
	}

}
