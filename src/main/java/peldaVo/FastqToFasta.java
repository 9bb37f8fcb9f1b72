/*
 * Converts each file ending in "fastq" in one directory into two files in another. The first is a
 * FASTA of the sequences; the second has the same headers, each followed by its quality string.
 * getSeqMap fills both maps in input order, and writeFastaFile writes each map.
 */
package peldaVo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class FastqToFasta {
	public static void main(String args[]) throws Exception{
		File fastqDir = new File (args[0]);
		File fastaDir = new File (args[1]);
		File[] fastqFiles = fastqDir.listFiles();
		for (File fastqFile: fastqFiles){
			if (!fastqFile.getName().endsWith("fastq")) continue;
			Map<String, String> seqMap = new LinkedHashMap<String, String>();
			Map<String, String> qualityMap = new LinkedHashMap<String, String>();
			getSeqMap(fastqFile, seqMap, qualityMap);
			// replace changes every "fastq" in the name, not only the extension.
			File fastaFile = new File(fastaDir, fastqFile.getName().replace("fastq", "fasta"));
			File qualityFile = new File(fastaDir, fastqFile.getName().replace("fastq", "qual"));
			writeFastaFile(seqMap, fastaFile);
			writeFastaFile(qualityMap, qualityFile);
			
		}
	}
	public static void writeFastaFile(Map<String, String> seqMap, File fastaFile){
		StringBuilder out = new StringBuilder();
		for (String name: seqMap.keySet()){
			out.append(">").append(name).append("\n");
			out.append(seqMap.get(name)).append("\n");
		}
		FileManager.writeTextFile(fastaFile, out.toString(), true);
		
	}
	public static void getSeqMap(File fastqFile, Map<String, String> seqMap, Map<String, String> qualityMap){
		String[] lines = FileManager.readTextFile(fastqFile).trim().split("\n");
		// Fewer than four lines after trimming leave both maps empty.
		if (lines.length<4) return;
		for (int i=0;i<lines.length;i++){
			String line = lines[i].trim();
			// Reads strictly four lines per record: the header sits at each multiple of four with
			// its first character dropped, the sequence is one line after it and the quality three
			// lines after; a repeated name keeps its first position but takes the later record's
			// values.
			if (i%4 ==0){
				String name = line.substring(1);
				seqMap.put(name, lines[i+1].trim());
				qualityMap.put(name, lines[i+3].trim()); //it's ok to just write sequence part out as long as you make sure the sequence part have the same name as the sequence.
			}
		}
	}

}
