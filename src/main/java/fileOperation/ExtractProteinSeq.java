/*
 * Turns each '-align.txt' alignment in the input directory into a FASTA file of full protein
 * sequences, one file per locus. loadAllSequence collects the rows for each allele name.
 * translateProteins then resolves '-' against an anchor row, and padUnknown can fill '*' residues
 * from another allele named in the padding table. The maps are LinkedHashMaps, so the output keeps
 * the order in which names first appear in the alignment.
 */
package fileOperation;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class ExtractProteinSeq {

	public static void main(String[] args) throws Exception {
		
		File inputDir = new File(args[0]);
		File outputDir = new File(args[1]);
		File padFile = new File(args[2]);
		// Boolean parsing ignores case, and only the text 'true' turns padding on; any other value
		// leaves it off.
		boolean doPadding = new Boolean(args[3]);
		
		Map<String, String> pad = getPadInfo(FileManager.readTextFile(padFile).split("\n"));
		
		for (File input : inputDir.listFiles()){
			if (input.getName().indexOf("-align.txt") >= 0){
				// create locus name
				Map<String, String> seq = new LinkedHashMap<String, String>();
				// For 'A-align.txt' the locus name is 'A'. It is both the output file stem and the
				// row prefix 'A*' that loadAllSequence matches.
				String locusName = createLocusName(input.getName());
				loadAllSequence(input, locusName, seq);
				Map<String, String> translatedSeq = translateProteins(seq);
				if (doPadding){
					Map<String, String> paddedSeq = padUnknown(translatedSeq, pad);
					writeSeqFiles(paddedSeq, outputDir, locusName);
				}
				else {
					writeSeqFiles(translatedSeq, outputDir, locusName);
				}
			}
		}
		
	}

	/**
	 * Each entry becomes a '>name' line followed by the whole sequence on one line, all in
	 * '<locus>.fa'.
	 */
	private static void writeSeqFiles(Map<String, String> seq, File outputDir, String locusName) {
		StringBuilder builder = new StringBuilder();
		File output = new File(outputDir, locusName + ".fa");
		for (String name : seq.keySet()){
			builder.append(">").append(name).append("\n");
			builder.append(seq.get(name)).append("\n");
		}
		FileManager.writeTextFile(output, builder.toString(), true);
	}

	private static Map<String, String> padUnknown(
			Map<String, String> translatedSeq, Map<String, String> pad) {
		Map<String, String> paddedSeq = new LinkedHashMap<String, String>();
		for(String name : translatedSeq.keySet()){
			String s = translatedSeq.get(name);
			if (s.indexOf("*") >= 0){
				String newseq = "";
				String padSeqName = null;
				padSeqName = findPaddingName(name, pad);
				if (padSeqName == null){
					System.out.println(name + " ???  no padding info ");
				}
				System.out.println(name + "," + padSeqName);
				// If no padding name was found, or it is not a key of the map, the sequence is kept
				// unpadded.
				String padSeq = translatedSeq.get(padSeqName);
				if (padSeq == null) padSeq = s;
				if (padSeq.indexOf("*") >= 0){
					System.out.println(padSeqName + " !!!! contains unknown");
				}
				// unknown residues '*' are filled from the padding sequence
				for (int i = 0; i < s.length(); i++){
					// Residues are taken by position, so padSeq must be at least as long as s or
					// charAt throws; e.g. s 'M*V' with padSeq 'MKV' gives 'MKV'.
					newseq += (s.charAt(i) == '*'? padSeq.charAt(i):s.charAt(i));
				}
				paddedSeq.put(name, newseq);
			}
			else {
				paddedSeq.put(name, s);
			}
		}
		return paddedSeq;
	}

	/**
	 * The key is the name up to its first ':', so 'DPB1*04:01:01' gives 'DPB1*04'. A DPB1 name
	 * without its own entry falls back to 'DPB1*allOther', and any other unknown name yields null.
	 */
	private static String findPaddingName(String name, Map<String, String> pad) {
		String[] items = name.split(":");
		String gName = items[0];
		if (!pad.containsKey(gName)){
			if (gName.startsWith("DPB1")){
				gName = "DPB1*allOther";
			}
		}
		return pad.get(gName);
	}

	/**
	 * The anchor is the first row, in insertion order, that starts with neither '-' nor '*'. If no
	 * row qualifies, the anchor is empty and every result is an empty string.
	 */
	private static Map<String, String> translateProteins(
			Map<String, String> seqs) {
		Map<String, String> actualSeq = new LinkedHashMap<String, String>();
		String headerSeq = "";
		String anchorType = "";
		for (String type : seqs.keySet()){
			String seq = seqs.get(type);
			if (!seq.startsWith("-") && !seq.startsWith("*")){
				headerSeq = seq;
				anchorType = type;
				break;
			}
		}
		// '-' in an aligned sequence means identical to the anchor sequence
		for (String type : seqs.keySet()){
			if (type.equals(anchorType) ){
				actualSeq.put(type, headerSeq);
			}
			else {
				String rawSeq = seqs.get(type);
				String translatedSeq = "";
				// Each result is cut to the shorter of the two lengths; e.g. anchor 'MKVL' with
				// row '-A-' gives 'MAV'.
				for (int i = 0; i < headerSeq.length() && i < rawSeq.length(); i++){
					if (rawSeq.charAt(i) == '-'){
						translatedSeq += headerSeq.charAt(i);
					}
					else {
						translatedSeq += rawSeq.charAt(i);
					}
				}
				actualSeq.put(type, translatedSeq);
			}
		}
		return actualSeq;
	}

	private static String createLocusName(String name) {
		return name.replace("-align.txt", "");
	}

	/**
	 * Reading stops at the first blank line. Each line holds a name and its padding allele
	 * separated by whitespace, and a repeated name keeps its last value.
	 */
	private static Map<String, String> getPadInfo(String[] data) {
		Map<String, String> pad = new LinkedHashMap<String, String>();
		for (String line : data){
			if (line.trim().length() == 0){
				break;
			}
			String[] items = line.trim().split("\\s+");
			pad.put(items[0].trim(), items[1].trim());
		}
		return pad;
	}

	private static void loadAllSequence(File input, String header, Map<String, String> seq) {
		for (String line : FileManager.readTextFile(input).split("\n") ){
			if (line.trim().length() == 0){
				continue;
			}
			// Only rows starting with the locus prefix plus '*', or with 'DRB', are kept.
			if (line.trim().startsWith(header+"*") || line.trim().startsWith("DRB")){
				String[] info = line.trim().split("\\s+");
				String name = info[0].trim();
				if (!seq.containsKey(name)){
					seq.put(name, "");
				}
				String thisSeq = seq.get(name);
				// A name seen on several lines has each line's tokens appended in file order, so
				// wrapped blocks join into one sequence.
				for (int k = 1; k < info.length; k++){
					thisSeq += info[k].trim();
				}
				seq.put(name, thisSeq);
			}
		}
		
	}

}
