import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the lab's primer clustering program (PrimerClusteringCLI.jar), built into a jar by
 * stubs/install. It sorts the reads of a FASTA file by the amplicon primers they start with:
 *   java -jar PrimerClusteringCLI.jar -c -l <mismatches> -p <primers.csv> -a -f <reads.fa> -o <dir>
 * primers.csv has one amplicon per line: name,forward primer,reverse primer. A read goes to the
 * first amplicon whose forward or reverse primer it starts with, allowing -l mismatches; with -a
 * its reverse complement is tried too. Each amplicon's reads are written to <dir>/<name>.fa, the
 * rest to <dir>/unassigned.fa. -c (cluster) is what it always does.
 */
public class PrimerClusteringCLI {

	public static void main(String[] args) throws Exception {
		int mismatches = 0;
		boolean bothStrands = false;
		String primerFile = null, fastaFile = null, outputDir = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-l")) mismatches = Integer.parseInt(args[++i]);
			else if (args[i].equals("-p")) primerFile = args[++i];
			else if (args[i].equals("-f")) fastaFile = args[++i];
			else if (args[i].equals("-o")) outputDir = args[++i];
			else if (args[i].equals("-a")) bothStrands = true;
		}
		List<String[]> amplicons = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(primerFile).toPath())) {
			String[] cells = line.trim().split("\\s*,\\s*");
			if (cells.length >= 3 && cells[1].toUpperCase().matches("[ACGTN]+")) {
				amplicons.add(new String[] { cells[0], cells[1].toUpperCase(), cells[2].toUpperCase() });
			}
		}
		Map<String, StringBuilder> sorted = new LinkedHashMap<String, StringBuilder>();
		String name = null;
		StringBuilder seq = new StringBuilder();
		List<String> lines = new ArrayList<String>(Files.readAllLines(new File(fastaFile).toPath()));
		lines.add(">");
		for (String line : lines) {
			if (line.startsWith(">")) {
				if (name != null) {
					String amplicon = findAmplicon(seq.toString().toUpperCase(), amplicons, mismatches, bothStrands);
					sorted.computeIfAbsent(amplicon, k -> new StringBuilder()).append(">").append(name).append("\n").append(seq).append("\n");
				}
				name = line.substring(1).trim();
				seq.setLength(0);
			} else {
				seq.append(line.trim());
			}
		}
		new File(outputDir).mkdirs();
		for (Map.Entry<String, StringBuilder> entry : sorted.entrySet()) {
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(outputDir, entry.getKey() + ".fa")));
			writer.write(entry.getValue().toString());
			writer.close();
		}
	}

	private static String findAmplicon(String read, List<String[]> amplicons, int mismatches, boolean bothStrands) {
		String reverse = reverseComplement(read);
		for (String[] amplicon : amplicons) {
			for (int p = 1; p <= 2; p++) {
				if (startsWith(read, amplicon[p], mismatches) || bothStrands && startsWith(reverse, amplicon[p], mismatches)) {
					return amplicon[0];
				}
			}
		}
		return "unassigned";
	}

	private static boolean startsWith(String read, String primer, int mismatches) {
		if (read.length() < primer.length()) return false;
		int diff = 0;
		for (int i = 0; i < primer.length(); i++) {
			if (read.charAt(i) != primer.charAt(i)) diff++;
		}
		return diff <= mismatches;
	}

	private static String reverseComplement(String seq) {
		StringBuilder rc = new StringBuilder();
		for (int i = seq.length() - 1; i >= 0; i--) {
			char c = seq.charAt(i);
			rc.append(c == 'A' ? 'T' : c == 'T' ? 'A' : c == 'C' ? 'G' : c == 'G' ? 'C' : 'N');
		}
		return rc.toString();
	}
}
