/*
 * Turns a log of pad details into a tab-separated table printed to standard output. parseFile
 * walks the log, remembering the sample from the latest Sample line, and hands each > header with
 * its following sequence line to parsePadDetail. parsePadDetail groups entries by allele, sorted
 * by the TreeMap, and then by exon in first-seen order. main prints one row per allele and exon,
 * with the pad allele name and the samples that reported it.
 */
package ruleset;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import misc.FileManager;

public class UnknownSequenceSummary {

	public static void main(String[] args) throws Exception{
		File unknowLogFile=new File(args[0]);
		File fastaDir = new File(args[1]);
		File padDir = new File(args[2]);
		

		Map<String, Map<String, PadInfo>> padInfo = parseFile(unknowLogFile);
		
		StringBuilder builder = new StringBuilder();
		builder.append("Allele").append("\t").append("Exon").append("\t").append("PadWithAllele").append("\t").append("SupportingCount").append("\t").append("SampleName").append("\n");
		for (String allele:padInfo.keySet()){
			for (String exon:padInfo.get(allele).keySet()){
				PadInfo info = padInfo.get(allele).get(exon);
				builder.append(allele).append("\t");
				builder.append(exon).append("\t");
				builder.append(info.getPadAlleleName()).append("\t");
				builder.append(info.getSampleNames().size()).append("\t");
				builder.append(info.getSampleNames()).append("\n");
			}
		}//end of each allele
		System.out.println(builder.toString());
	}//end of main

	private static Map<String, Map<String, PadInfo>> parseFile(File unknowLogFile) throws Exception {
		Map<String, Map<String, PadInfo>> padInfo = new TreeMap<String, Map<String, PadInfo>>();
		String[] lines = FileManager.readTextFile(unknowLogFile).split("\n");
		String sampleName=null;
		String alleleName = null;
		for (int i=0;i<lines.length; i++){
			String line = lines[i].trim();
			if (line.length()==0)
				continue;
			if (line.startsWith("Sample")){
				// Header lines before any Sample line are recorded with a null sample name.
				sampleName = parseSampleName(line);
			}
			else if (line.startsWith(">")){
				// Reads the following line as the sequence and skips it; a > line at the end of
				// the file throws ArrayIndexOutOfBoundsException.
				parsePadDetail(line, lines[i+1].trim(), sampleName, padInfo);
				i++;
			}
		}//end of each line
		
		return padInfo;		
	}

	/**
	 * >A*02:01-exon2-A*02:01:01
	 * @param line
	 * @param padInfo
	 */
	private static void parsePadDetail(String line, String seq, String sampleName, Map<String, Map<String, PadInfo>> padInfo) {
		PadInfo info = new PadInfo();
		// Splitting on - takes the first three parts as allele, exon and pad allele, so a dash
		// inside a name shifts the fields.
		String[] items = line.substring(1).split("-");
		
		String alleleName = items[0];
		String exon = items[1];
		String padAlleleName = items[2];
		if (!padInfo.containsKey(alleleName))
			padInfo.put(alleleName, new LinkedHashMap<String, PadInfo>());
		
		if (!padInfo.get(alleleName).containsKey(exon))
			padInfo.get(alleleName).put(exon, new PadInfo());

		// A repeated allele and exon pair keeps the latest pad name and sequence, while each
		// sample name is added again.
		padInfo.get(alleleName).get(exon).setAlleleName(alleleName);
		padInfo.get(alleleName).get(exon).setPadAlleleName(padAlleleName);
		padInfo.get(alleleName).get(exon).setSequence(seq);
		padInfo.get(alleleName).get(exon).addSampleNames(sampleName);

	}
	
	//Sample S0001 (66%) 
	private static String parseSampleName(String line) {
		return line.trim().split("\\s+")[1];
	}


}
