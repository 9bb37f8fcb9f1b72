/*
 * main reads the alignment file named by the first argument through
 * TestAmbiguity.parseAlignmentFile for DQB1. It renders each returned name and sequence as a FASTA
 * record and passes the text to FileManager.writeTextFile. The private helpers compute, per
 * column, the rounded sample standard deviation of parenthesised integers over a block of CSV
 * rows, and judge homozygosity from an allele map.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.TestAmbiguity;

public class Temp {

	public static void main(String[] args) throws Exception {

		File alignmentFile = new File(args[0]);
		File fastaFile = new File(args[0]);
		
		System.out.println("start");
		Map<String, String> fastaMap = TestAmbiguity.parseAlignmentFile(alignmentFile, "DQB1");
		StringBuilder sb = new StringBuilder();
		// Record order follows the map's key iteration order, and trim drops the final newline.
		for (String type: fastaMap.keySet()) {
			sb.append(">").append(type).append("\n");
			sb.append(fastaMap.get(type)).append("\n");
		}
		
		FileManager.writeTextFile(fastaFile, sb.toString().trim(), true);
	}
	
	// Drops the first underscore-separated part of the name.
	private static String getNewName(String oldName) {
		String newName = "";
		String[] item = oldName.split("_");
		for (int i = 1; i < item.length; i++) {
			newName += item[i] + "_";
		}
		// "a_b_c" gives "b_c"; a name with no underscore leaves newName empty, so substring(0, -1)
		// throws.
		return newName.substring(0, newName.length() - 1);
	}

	@SuppressWarnings("rawtypes")
	private static String processRatio(int start, int end, String[] data, String[] header, Map<String, Map<String, String>> alleleMap) {
		StringBuilder stringBuilder = new StringBuilder();
		String[] line = null;
		List<Integer> ratio = null;
		boolean isHomo = false;
		String[] info = data[start].split(",");
		for (int i = 0; i < 11; i++) {
			stringBuilder.append(info[i]).append(",");
		}
		// Columns 0 to 10 of the first row are copied as they are; each later header column gets
		// one statistic over rows start to end inclusive, or "N/A" when fewer than two values
		// qualify.
		for (int i = 11; i < header.length; i++) {
			ratio = new ArrayList();

			isHomo = checkMajorAlleles(start, end, data, header[i].trim(), alleleMap);

			for (int j = start; j <= end; j++) {
				line = data[j].split(",");
				// Cells shorter than six characters are skipped, so "(35)" is ignored but
				// "A/G(35)" contributes 35.
				if ((i >= line.length) || (line[i].trim().length() <= 5))
					continue;
				ratio.add(formatRatio(line[i].trim()));
			}
			long std = analyzeRatio(ratio);
			if (std >= 10L) {
				System.out.println((isHomo ? "homo " : "hete ") + " std = " + std + " at allele " + info[2] + " primer=" + info[5] + " position=" + header[i]);
			}
			stringBuilder.append(std == -1L ? "N/A" : new StringBuilder(String.valueOf(std)).toString()).append(",");
		}
		stringBuilder.append("\n");
		return stringBuilder.toString();
	}

	private static boolean checkMajorAlleles(int start, int end, String[] data, String position, Map<String, Map<String, String>> alleleMap) {
		String cellLine = data[start].split(",")[4].trim();
		try {
			String allele = alleleMap.get(cellLine).get(position);
			// Equal characters at positions 0 and 2 mean homozygous; for example, "A/A" gives true
			// and "A/G" gives false.
			if (allele.charAt(0) != allele.charAt(2)) {
				return false;
			}
			return true;
		} catch (NullPointerException ne) {
			// A missing cell line or position retries under the cell line name plus "-2", and a
			// miss there throws NullPointerException.
			String allele = alleleMap.get(new StringBuilder(String.valueOf(cellLine)).append("-2").toString()).get(position);

			if (allele.charAt(0) == allele.charAt(2)) {
				return true;
			}
			return false;
		}
	}

	private static long analyzeRatio(List<Integer> ratio) {
		if (ratio.size() < 2) {
			return -1L;
		}
		double mean = 0.0D;
		for (Iterator it = ratio.iterator(); it.hasNext();) {
			int value = ((Integer) it.next()).intValue();
			mean += value;
		}
		mean /= ratio.size();

		double sumSquaredDev = 0.0D;
		for (Iterator it = ratio.iterator(); it.hasNext();) {
			int value = ((Integer) it.next()).intValue();
			sumSquaredDev += Math.pow(value - mean, 2.0D);
		}
		// Sample standard deviation with n-1, rounded: for 10, 20, 30 the mean is 20, the squares
		// sum to 200, and 200/2 = 100 gives 10.
		return Math.round(Math.sqrt(sumSquaredDev / (ratio.size() - 1.0D)));
	}

	private static Integer formatRatio(String ratio) {
		// Input without "(" throws ArrayIndexOutOfBoundsException, and a non-integer inside the
		// brackets throws NumberFormatException.
		String inner = ratio.split("\\(")[1];
		return new Integer(inner.split("\\)")[0]);
	}

	private static String getSequenceFromFasta(File file) {
		String[] lines = FileManager.readTextFile(file).split("\n");
		@SuppressWarnings("unused")
		StringBuilder sb = new StringBuilder();
		StringBuilder newSeq = new StringBuilder();

		// Starting at 1 skips the header line, and the remaining lines are trimmed and joined.
		for (int i = 1; i < lines.length; i++) {
			newSeq.append(lines[i].trim());
		}

		return newSeq.toString();
	}
}
