package lannoTor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class ExactSequenceFromAlignment {
	/**
	 * A ref position more than 50 + GAP beyond the previous one starts a new stretch: after 100, a
	 * ref at 161 starts a new stretch but 160 does not.
	 */
	private static int GAP = 10;

	public static void main(String[] args) {
		File alignmentFn = new File(args[0]);
		File outputDir = new File(args[1]);
		
		String[] alignments = FileManager.readTextFile(alignmentFn).split("\n");
		List<Integer> discrepency = new ArrayList<Integer>();
		Map<Integer, String> seqMap = new LinkedHashMap<Integer, String>();
		getSeqFromAlignment(alignments, seqMap, discrepency);
		
		writeOutput(seqMap, discrepency, outputDir);
	}
	
	private static void writeOutput(Map<Integer, String> seqMap, List<Integer> discrepency, File outputDir) {
		StringBuilder builder = new StringBuilder();
		for (Integer pos : seqMap.keySet()) {
			builder.append(">").append(pos).append(" length ").append(seqMap.get(pos).length()).append("\n");
			builder.append(seqMap.get(pos)).append("\n");
		}
		FileManager.writeTextFile(new File(outputDir, "seq.fa"), builder.toString(), true);
		
		builder = new StringBuilder();
		for (Integer pos : discrepency) {
			builder.append(pos).append("\n");
		}
		FileManager.writeTextFile(new File(outputDir, "snp.txt"), builder.toString(), true);
	}
	
	private static void getSeqFromAlignment(String[] alignments, Map<Integer, String> seqMap, List<Integer> discrepency) {
		int mapKey = -1;
		int currentPos = -1;
		StringBuilder sequence = null;

		for (int i = 0; i < alignments.length; i++) {
			String line = alignments[i].trim();
			if (line.startsWith("ref")) {
				// The second whitespace token is the position and the third is the sequence chunk.
				int pos = Integer.valueOf(line.split("\\s+")[1]);
				if (currentPos < 0) {
					sequence = new StringBuilder();
					mapKey = pos;
				} else if (pos > currentPos + 50 + GAP) {
					seqMap.put(mapKey, sequence.toString());
					sequence = new StringBuilder();
					mapKey = pos;
				}
				currentPos = pos;
				sequence.append(line.split("\\s+")[2]);
				// The marker line must exist 24 lines below. With the loop's own increment, the
				// next line read is i + 25.
				addSnpPos(alignments[i + 24], currentPos, discrepency);
				i += 24;
			}
		}
		// Stores the last open stretch; the loop only creates sequence on a ref line, so the input
		// needs at least one.
		seqMap.put(mapKey, sequence.toString());
	}
	
	private static void addSnpPos(String line, int pos, List<Integer> discrepency) {
		// Marker columns start at character 21, so index i maps to pos + i: a '*' at index 3 with
		// pos 200 records 203.
		String snps = line.substring(21);
		for (int i = 0; i < snps.length(); i++) {
			if (snps.charAt(i) == '*') {
				discrepency.add(coverPos(i, pos));
			}
		}
	}
	
	private static int coverPos(int i, int offset) {
		return offset + i;
	}

}
