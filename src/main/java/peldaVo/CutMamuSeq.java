/*
 * Cuts exon subsequences out of FASTA records using a whitespace-separated coordinate table and
 * gathers them into one FASTA file per exon. main reads every sequence, then picks genomic or cDNA
 * parsing for each table line by whether its fourth column starts with "18". Both parsers append
 * to the shared exon1 to exon8 builders, which writeOutput writes in that order as exonN.fa under
 * the output directory, empty ones included.
 */
package peldaVo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class CutMamuSeq {
	public static void main(String[] args) throws Exception{
		File sequenceFile = new File(args[0]);
		File CoordFile = new File(args[1]);
		File outputDir = new File (args[2]);
		Map<String, String> sequences = FileManager.getSequencesFromFasta(sequenceFile);
		String lines[] = FileManager.readTextFile(CoordFile).split("\n");
		Map<String, StringBuilder> exonSequenceMap = initExonSequenceMap();
		for (String line: lines){
			String[] items = line.trim().split("\\s+");
			// Column 0 names the record; a name absent from the FASTA gives null here, and the
			// substring calls in the parsers then fail.
			String sequence = sequences.get(items[0].trim());
			if (items[3].trim().startsWith("18")){
				//this is genomic sequence
				parseGenomic(items, sequence, exonSequenceMap);
			}else{
				parseCdna(items, sequence, exonSequenceMap);
			}
		}
		writeOutput(exonSequenceMap, outputDir);
		
	}
	private static void writeOutput(Map<String, StringBuilder> exonSequenceMap, File outputDir) {
		for (String exon: exonSequenceMap.keySet()){
			File exonFile = new File (outputDir, exon+".fa");
			FileManager.writeTextFile(exonFile, exonSequenceMap.get(exon).toString(), true);
		}
	}
	private static void parseGenomic(String[] items, String sequence,
			Map<String, StringBuilder> exonSequenceMap) {
		String name = items[0].trim();
		int exonCount=0;
		for (int i=1;i<items.length-1;i++){
			// Genomic columns come as start/end pairs at odd indexes, so "name 10 50 80 120" gives
			// exon1 = substring(10,50) and exon2 = substring(80,120); a "-" in either column skips
			// the pair but still uses up its exon number.
			if (i%2==0) continue; //since these are coord for start and end of each exon
			exonCount++;
			String exon = "exon" + exonCount;
			if (items[i].trim().equals("-")|| items[i+1].trim().equals("-")) continue;
			int start = Integer.valueOf(items[i].trim());
			int end = Integer.valueOf(items[i+1].trim());
			String exonSequence = sequence.substring(start, end);
			exonSequenceMap.get(exon).append(">").append(name).append("\n").append(exonSequence).append("\n");
		}
		
	}
	private static void parseCdna(String[] items, String sequence,
			Map<String, StringBuilder> exonSequenceMap) {
		String name = items[0].trim();
		for (int i=1;i<items.length-1;i++){
			// Each neighbouring pair of columns bounds one exon, so boundaries are shared: "name 0
			// 100 250" gives exon1 = substring(0,100) and exon2 = substring(100,250).
			String exon = "exon" + i;
			if (items[i].trim().equals("-")|| items[i+1].trim().equals("-")) continue;
			int start = Integer.valueOf(items[i].trim());
			int end = Integer.valueOf(items[i+1].trim());
			String exonSequence = sequence.substring(start, end);
			exonSequenceMap.get(exon).append(">").append(name).append("\n").append(exonSequence).append("\n");
			
		}
		
	}
	/**
	 * Only exon1 to exon8 exist, so each line must yield at most eight exons, or the get in the
	 * parsers returns null.
	 */
	private static Map<String, StringBuilder> initExonSequenceMap() {
		Map<String, StringBuilder> exonSequenceMap = new LinkedHashMap<String, StringBuilder>();
		exonSequenceMap.put("exon1", new StringBuilder());
		exonSequenceMap.put("exon2", new StringBuilder());
		exonSequenceMap.put("exon3", new StringBuilder());
		exonSequenceMap.put("exon4", new StringBuilder());
		exonSequenceMap.put("exon5", new StringBuilder());
		exonSequenceMap.put("exon6", new StringBuilder());
		exonSequenceMap.put("exon7", new StringBuilder());
		exonSequenceMap.put("exon8", new StringBuilder());
		return exonSequenceMap;
	}

}
