/*
 * Trims every sequence of a one-line-per-record FASTA and writes the result as a bridge23 FASTA.
 * It also writes a group file listing the names whose trimmed sequences are identical. The group
 * lines use the group-then-members layout read by parseAmbFile.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class GenerateBridgeRuleset {
	static String BRIDGE23 = "bridge23";

	public static void main(String[] args) throws Exception {
		File inputFile = new File(args[0]);
		File outputDir = new File(args[1]);
		// Trim amounts must be decimal integers, or parsing throws NumberFormatException.
		int leftTrim = new Integer(args[2]);
		int rightTrim = new Integer(args[3]);

		generateRuleset(inputFile, outputDir, leftTrim, rightTrim);
	}

	private static void generateRuleset(File inputFile, File outputDir, int leftTrim, int rightTrim) {
		// An input named X-rest.fa yields X-bridge23.fa and X-bridge23-hap-amb.txt in the output
		// directory.
		File bridgeFa = new File(outputDir, inputFile.getName().split("-")[0] + "-" + BRIDGE23 + ".fa");
		File bridgeAmb = new File(outputDir,
				bridgeFa.getName().substring(0, bridgeFa.getName().length() - 3) + "-hap-amb.txt");
		StringBuilder fa = new StringBuilder();

		Map<String, List<String>> seqMap = new LinkedHashMap<String, List<String>>();

		String[] lines = FileManager.readTextFile(inputFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().startsWith(">")) {
				String name = lines[i].trim().substring(1, lines[i].trim().length());
				fa.append(lines[i].trim()).append("\n");
				// A 10-character sequence with leftTrim 2 and rightTrim 3 keeps characters 2 to 6.
				String seq = lines[i + 1].trim().substring(leftTrim, lines[i + 1].trim().length() - rightTrim);
				fa.append(seq).append("\n");
				if (!seqMap.containsKey(seq)) {
					seqMap.put(seq, new ArrayList<String>());
				}
				seqMap.get(seq).add(name);
			}
		}
		FileManager.writeTextFile(bridgeFa, fa.toString(), true);

		int count = 0;
		StringBuilder amb = new StringBuilder();
		for (List<String> names : seqMap.values()) {
			if (names.size() > 1) {
				// The first name plus R gives names ending in R, which getActualName treats as
				// group names.
				String gName = names.get(0) + "R";
				amb.append(gName).append("\t");
				for (String name : names) {
					amb.append(name).append("\t");
				}
				count++;
				amb.append("\n");
			}
		}
		System.out.println(count);
		FileManager.writeTextFile(bridgeAmb, amb.toString(), true);
	}
}
