/*
 * For each "_nuc.txt" alignment file in the input directory, loads and translates the sequences,
 * splits each one on '|' into exon fields and writes one FASTA file per exon, named gene-exonN.fa.
 * Within a field, dots are dropped and '*' becomes 'N'; entries that are all or mostly N are left
 * out. Remaining N positions are filled from a padding allele, chosen from the pad file for that
 * name and exon, else by getClosestPaddingAllele, else as the first entry.
 */
package fenreTix;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class ExtractFastaAllExonAllGene {
	
	private static final String EXT = "_nuc.txt";

	/**
	 * Arguments are the input directory, the output directory and the pad file; the pad file is
	 * read again for every matching input file.
	 */
	public static void main(String[] args) throws Exception {
		File inputDir = new File(args[0]);
		File outputDir = new File(args[1]);
		File padFile = new File(args[2]);
		
		for(File input : inputDir.listFiles()) {
			if(input.getName().endsWith(EXT)) {
				String gene = input.getName().replace(EXT, "");
				Map<String,String> seq = new LinkedHashMap<String,String>();
				Map<String,Map<String,String>> pad = getPadInfo(padFile);
				Tools.loadAllSequence(input, gene, seq);// get sequences
				Map<String,String> translatedSeq = ExtractFullSeqFromAlignmentFile.translateSequences(seq);
				generateExonSeqenceFiles(translatedSeq,outputDir,pad,gene);
			}
		}
	}

	private static void generateExonSeqenceFiles(Map<String, String> translatedSeq, File outputDir, Map<String, Map<String, String>> pad,
			String header) {
		// The exon count comes from the first sequence that starts with neither '-' nor '*'; if
		// there is none, the empty string splits into one field, so a single exon file is written.
		String headerSeq = "";
		for(String type : translatedSeq.keySet()) {
			String seq = translatedSeq.get(type);
			if(seq.startsWith("-")==false && seq.startsWith("*")==false) {
				headerSeq = seq;
				break;
			}
		}
		int exonCount = headerSeq.split("\\|").length;
		
		for(int exonNumber=0;exonNumber<exonCount;exonNumber++) {
			writeExonFastaFile(translatedSeq,outputDir,pad,header,exonNumber);
		}
	}

	private static void writeExonFastaFile(Map<String, String> actualSeqs, File outputDir, Map<String, Map<String, String>> pad,
			String header, int exonNumber) {
		File exonFa = new File(outputDir, header+"-exon"+(exonNumber+1)+".fa");
		StringBuilder builder = new StringBuilder();
		
		// Printed once per exon, whether or not any N is found.
		System.out.println("----- contains N in exon"+(exonNumber+1)+" "+header);
		for(String name : actualSeqs.keySet()) {
			// A sequence with too few exons is printed here and left out of the file.
			if(actualSeqs.get(name).split("\\|").length<=exonNumber) {
				System.out.println(name+" not exist exon "+exonNumber);
				System.out.println(actualSeqs.get(name));
				continue;
			}
			// Turning '*' into 'N' lets allN and mostlyN treat both unknown markers alike.
			String s = actualSeqs.get(name).split("\\|")[exonNumber].replaceAll("\\.", "").replaceAll("\\*", "N");
			if(allN(s)||mostlyN(s,name)) {
				continue;
			}
			// write name
			builder.append(">").append(name).append("\n");
			if(s.indexOf("N")>=0) {
				/* load paddingInfo if it exists, otherwise find the closest allele */
				String paddingAllele = null;
				if(pad.containsKey(name)) {
					paddingAllele = pad.get(name).get(String.valueOf(exonNumber+1));
				}
				if(paddingAllele==null) {
					paddingAllele = ExtractFullSeqFromAlignmentFile.getClosestPaddingAllele(name,actualSeqs,exonNumber);
					if(paddingAllele==null) {
						for(String firstKey : actualSeqs.keySet()) {
							paddingAllele = firstKey;
							break;
						}
						System.out.println("\t no record use "+paddingAllele+" for exon "+(exonNumber+1));
					}
				}
				
				/* use the original sequence (dots kept) to find where 'N' is replaced by the padding allele */
				s = actualSeqs.get(name).split("\\|")[exonNumber].replaceAll("\\*", "N");
				String newseq = "";
				String padSeq = actualSeqs.get(paddingAllele).split("\\|")[exonNumber].replaceAll("\\*", "N");
				for(int i=0;i<s.length();i++) {
					// Where both have 'N', the diagnostic is printed and the padding allele's 'N'
					// is copied through.
					if(s.charAt(i)=='N'&&padSeq.charAt(i)=='N') {
						System.out.println(padSeq);
						System.out.println(s);
						System.out.println(name+" pad contains N in exon "+(exonNumber+1));
					}
					if(s.charAt(i)=='N') {// take the padding allele's base where this one has 'N'
						// For example, s "AC.N" with padding "ACGT" builds "AC.T", which becomes
						// "ACT" once dots are removed.
						newseq += padSeq.charAt(i);
					}else {
						newseq += s.charAt(i);
					}
				}
				builder.append(newseq.replaceAll("\\.", "")).append("\n");
			}else {
				builder.append(s).append("\n");
			}
		}
		
		FileManager.writeTextFile(exonFa,builder.toString(),true);		
	}

	private static boolean allN(String s) {
		if(s.replaceAll("N", "").length()==0) {
			return true;
		}
		return false;
	}

	// some might contains 'NNNNN....'
	private static boolean mostlyN(String s, String name) {
		int len = s.length();
		if(s.replaceAll("N", "").length()<=0.25*len) {
			System.out.println(name+" "+s);
			return true;
		}
		return false;
	}

	/**
	 * Each line holds a name, a 1-based exon number and a padding allele; reading stops at the
	 * first blank line, and a repeated name and exon keeps the last allele.
	 */
	public static Map<String,Map<String,String>> getPadInfo(File padFile) {
		String[] data = FileManager.readTextFile(padFile).split("\n");
		 Map<String,Map<String,String>> pad = new LinkedHashMap<String,Map<String,String>>();
		 for(String line : data) {
			 if(line.trim().length()==0) {
				 break;
			 }
			 String[] items = line.trim().split("\\s+");
			 String name = items[0].trim();
			 if(pad.containsKey(name)==false) {
				 pad.put(name, new LinkedHashMap<String,String>());
			 }
			 pad.get(name).put(items[1].trim(), items[2].trim());
		 }
		 return pad;
	}
}
