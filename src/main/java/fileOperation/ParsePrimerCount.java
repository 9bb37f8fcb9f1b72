/*
 * Converts a primer-count log into a tab-separated table with one row per sample. main reads the
 * log line by line, keeps the most recent "Sample" line as the current sample and stores each
 * later total, quality and exon count under it. It then writes a header and, for each sample that
 * had a Total line, the summary columns followed by one count for each entry of a fixed exon list.
 */
package fileOperation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import misc.FileManager;

public class ParsePrimerCount {

	public static void main(String[] args) throws Exception {
		File countFile = new File(args[0]);
		File output = new File(args[1]);
		StringBuilder sb = new StringBuilder();
		String[] lines = FileManager.readTextFile(countFile).split("\n");
		String sample = null;
		Map<String, Map<String, Integer>> sampleExonCount = new HashMap<>();
		Map<String, Integer> totalReadCount = new HashMap<>();
		Map<String, Integer> clusteredReadCount = new HashMap<>();
		Map<String, Integer> unclusteredReadCount = new HashMap<>();
		Map<String, Integer> clusteredAveQual = new HashMap<>();
		Map<String, Integer> unclusteredAveQual = new HashMap<>();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0)
				continue;
			// The sample name is the text after the last slash. Each Sample line starts an empty
			// exon map, and every later line is attributed to that sample until the next one.
			if (lines[i].startsWith("Sample")) {
				String[] items = lines[i].split("/");
				sample = items[items.length - 1];
				sampleExonCount.put(sample, new HashMap<>());
			} else if (lines[i].startsWith("Total")) {
				String[] items = lines[i].split("=");
				// Each value is the text after the last '=', which must parse as an integer with
				// no surrounding spaces.
				int total = Integer.valueOf(items[items.length - 1]);
				totalReadCount.put(sample, total);
			}else if (lines[i].startsWith("Reads w Primer average quality=")) {
				String[] items = lines[i].split("=");
				int total = Integer.valueOf(items[items.length - 1]);
				clusteredAveQual.put(sample, total);
			}else if (lines[i].startsWith("Number of pairs noPrimer info=")) {
				String[] items = lines[i].split("=");
				int total = Integer.valueOf(items[items.length - 1]);
				unclusteredReadCount.put(sample, total);
			}else if (lines[i].startsWith("Reads no Primer average quality=")) {
				String[] items = lines[i].split("=");
				int total = Integer.valueOf(items[items.length - 1]);
				unclusteredAveQual.put(sample, total);
			} else {
				// Remaining lines with exactly two fields are an exon name and its count; lines
				// starting with Primer or elapsed time are skipped before splitting.
				if (lines[i].startsWith("Primer") || lines[i].startsWith("elapsed time"))
					continue;
				String[] items = lines[i].trim().split("\\s+");
				System.out.println(lines[i]+" "+items.length);
				if (items.length != 2)
					continue;
				System.out.println(items[0]+" "+items[1]);
				sampleExonCount.get(sample).put(items[0], Integer.valueOf(items[1]));
				System.out.println("add "+items[0]+" "+Integer.valueOf(items[1]));
			}
		}
		// Sets the column order of the table; an exon with no count line in a sample prints as 0.
		String[] exons = new String[] { "A-1", "A-2", "A-3", "A-23", "A-4", "A-5", 
				 "A-67", "A-68", "B-1", "B-2", "B-3", "B-23", "B-4",
				"B-5", "B-67","C-1", "C-2", "C-3", "C-23",
				"C-4", "C-5", "C-67", "C-678", "DPA1-1","DPA1-2", "DPA1-3", "DPA1-4",
				"DPB1-1", "DPB1-2", "DPB1-3", "DPB1-4", 
				"DPB1-45",  "DQA1-1","DQA1-2", "DQA1-3", "DQA1-4", "DQB1-1", "DQB1-2", "DQB1-3", "DQB1-4", 
				"DQB1-45","DQB1-56", "DRB1-1","DRB1-2", "DRB1-3", "DRB1-4" };
		sb.append("Sample").append("\t").append("TotalReadPairs").append("\t").append("PairsWithPrimerFound").append("\t")
			.append("Percentage").append("\t").append("PairsWithPrimerAveQual").append("\t").append("PairsNoPrimerFound")
			.append("\t").append("PairsNoPrimerAveQual").append("\t").append("PairsWithPrimerFoundButNotUseful");
		for (String exon : exons) {
			sb.append("\t").append(exon);
		}
		sb.append("\n");
		// Rows follow HashMap key order, not input order.
		for (String sampleName : totalReadCount.keySet()) {
			// For example, 1000 total pairs with 150 lacking a primer give 850 pairs with a primer
			// and an integer percentage of 85.
			int pairsWithPrimerFound=totalReadCount.get(sampleName)-unclusteredReadCount.get(sampleName);
			Map<String, Integer> exonCount = sampleExonCount.get(sampleName);
			sb.append(sampleName).append("\t").append(totalReadCount.get(sampleName)).append("\t").
				append(pairsWithPrimerFound).append("\t")
				.append(pairsWithPrimerFound*100/totalReadCount.get(sampleName)).append("\t")
				.append(clusteredAveQual.get(sampleName)).append("\t")
				.append(unclusteredReadCount.get(sampleName)).append("\t").append(unclusteredAveQual.get(sampleName)).append("\t")
				.append(getCount(exonCount,"unclusted-0"));
			for (String exon : exons) {
				sb.append("\t").append(getCount(exonCount,exon));
			}
			sb.append("\n");
		}
		FileManager.writeTextFile(output, sb.toString(), true);

	}

	/**
	 * Returns the stored count, or 0 when the sample had no line for that exon.
	 */
	private static Integer getCount(Map<String, Integer> exonCount, String exon) {
		if (exonCount.containsKey(exon))
			return exonCount.get(exon);
		return 0;
	}

}
