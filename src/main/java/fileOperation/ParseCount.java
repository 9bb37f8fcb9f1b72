/*
 * Turns a count log into one tab-separated table with a row per sample. Each "Sample" line starts
 * a block and sets the current sample. Later "key=value" lines in that block fill in the total,
 * clustered and unclustered pair counts and average qualities, and two-token lines give a count
 * per exon label. The table lists these values and a fixed set of exon columns, with 0 for any
 * exon the block did not report.
 */
package fileOperation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import misc.FileManager;

public class ParseCount {
	public static void main(String args[])throws Exception{
		File countFile = new File(args[0]);
		File output = new File(args[1]);
		
		StringBuilder sb = new StringBuilder();
		
		String[] lines = FileManager.readTextFile(countFile).split("\n");
		
		String sample = null;
		
		Map<String, Map<String, Integer>> sampleExonCount = new HashMap<String, Map<String, Integer>>();
		
		Map<String, Integer> totalReadCount = new HashMap<String, Integer>();
		
		Map<String, Integer> clusteredReadCount = new HashMap<String, Integer>();
		Map<String, Integer> unclusteredReadCount = new HashMap<String, Integer>();
		
		Map<String, Integer> clusteredAveQual = new HashMap<String, Integer>();
		Map<String, Integer> unclusteredAveQual = new HashMap<String, Integer>();
		
		
		
		for(int i = 0; i < lines.length; i++){
			if(lines[i].trim().length() == 0)
				continue;
			
			// The sample name is the text after the last "/", so "Sample /runs/s12" gives "s12". A
			// repeated sample name restarts its exon map and overwrites its values.
			if(lines[i].startsWith("Sample")){
				String[] items = lines[i].split("/");
				sample = items[items.length -1];
				sampleExonCount.put(sample, new HashMap<String, Integer>());
			}else if(lines[i].startsWith("Total")){
				// Integer.valueOf parses the text after the last "=" untrimmed, so "Total=250"
				// gives 250, but a space after "=" throws NumberFormatException.
				String[] items = lines[i].split("=");
				int total = Integer.valueOf(items[items.length-1]);
				totalReadCount.put(sample, total);
			}else if(lines[i].startsWith("Number of pairs clustered=")){
				String[] items = lines[i].split("=");
				int total = Integer.valueOf(items[items.length-1]);
				clusteredReadCount.put(sample, total);
			}else if(lines[i].startsWith("Clustered average quality=")){
				String[] items = lines[i].split("=");
				int total = Integer.valueOf(items[items.length-1]);
				clusteredAveQual.put(sample, total);
			}else if(lines[i].startsWith("Number of pairs unclustered=")){
				String[] items = lines[i].split("=");
				int total = Integer.valueOf(items[items.length-1]);
				unclusteredReadCount.put(sample, total);
			}else if(lines[i].startsWith("Unclustered average quality=")){
				String[] items = lines[i].split("=");
				int total = Integer.valueOf(items[items.length-1]);
				unclusteredAveQual.put(sample, total);
			}else if(lines[i].startsWith("Primer") || lines[i].startsWith("elapsed time")){
				// ignored lines
			}else{
				// Any other line counts as an exon entry only if it splits into exactly two
				// tokens, such as "A-23 40". It must come after a Sample line so the current
				// sample has a map. The prints trace each line with its token count.
				String[] items = lines[i].trim().split("\\s+");
				System.out.println(lines[i] + " " + items.length);
				if(items.length == 2){
					System.out.println(items[0]+ " " + items[1]);
					sampleExonCount.get(sample).put(items[0], Integer.valueOf(items[1]));
					System.out.println("add " + items[0]+ " " + Integer.valueOf(items[1]));
				}
			}
			
		}
		
		// Sets the fixed exon column order; parsed labels not in this list never reach the output.
		String[] exons = {"A-1", "A-2", "A-3", "A-23", "A-4", "A-5", "A-67", "A-68",
				"B-1", "B-2", "B-3", "B-23", "B-4", "B-5", "B-67",
				"C-1", "C-2", "C-3", "C-23", "C-4", "C-5", "C-67", "C-678",
				"DPA1-1", "DPA1-2", "DPA1-3", "DPA1-4",
				"DPB1-1", "DPB1-2", "DPB1-3", "DPB1-4", "DPB1-45",
				"DQA1-1", "DQA1-2", "DQA1-3", "DQA1-4",
				"DQB1-1", "DQB1-2", "DQB1-3", "DQB1-4", "DQB1-45", "DQB1-56",
				"DRB1-1", "DRB1-2", "DRB1-3", "DRB1-4"};
		
		sb.append("Sample").append("\t").append("TotalReadPairs").append("\t").append("Clustered").append("\t").
		append("ClusteredPercentage").append("\t").append("ClusteredAveQual").append("\t").
		append("unClustered").append("\t").append("unClusteredAveQual");
		for(String exon : exons){
			sb.append("\t").append(exon);
		}
		sb.append("\n");
		
		// Rows appear only for samples that have a Total line, in HashMap order. The percentage
		// uses truncating integer math, so 37 clustered of 120 total gives 3700/120 = 30. Each
		// such sample needs a nonzero total and a clustered count.
		for(String sampleName : totalReadCount.keySet()){
			sb.append(sampleName).append("\t").append(totalReadCount.get(sampleName)).append("\t")
			.append(clusteredReadCount.get(sampleName)).append("\t")
			.append(clusteredReadCount.get(sampleName)*100/totalReadCount.get(sampleName)).append("\t")
			.append(clusteredAveQual.get(sampleName)).append("\t")
			.append(unclusteredReadCount.get(sampleName)).append("\t")
			.append(unclusteredAveQual.get(sampleName));
			
			Map<String, Integer> exonCount = sampleExonCount.get(sampleName);
			for(String exon : exons){
				sb.append("\t").append(getCount(exonCount, exon));
			}
			sb.append("\n");
		}
		
		FileManager.writeTextFile(output, sb.toString(), true);
		
	}
	
	/**
	 * Returns 0 for an exon missing from the sample's map, so every row has a value in every exon
	 * column.
	 */
	private static Integer getCount(Map<String, Integer> exonCount, String exon){
		if(exonCount.containsKey(exon)){
			return exonCount.get(exon);
		}else{
			return 0;
		}
	}
}
