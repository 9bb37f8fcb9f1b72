/*
 * For each "_gen.txt" file in the input directory, loads and translates the sequences like the
 * exon extractor, then splits each one on '|' into regions and writes one FASTA file per region,
 * named gene-region.fa. The first field is 5UTR, the last is 3UTR, and the ones between alternate
 * exon and intron. Only dots are removed from each field.
 */
package fenreTix;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class ExtractFastaAllIntronExonAllGene {
	
	private static final String EXT = "_gen.txt";

	public static void main(String[] args) throws Exception {
		File inputDir = new File(args[0]);
		File outputDir = new File(args[1]);
		
		for(File input : inputDir.listFiles()) {
			if(input.getName().endsWith(EXT)) {
				System.out.println("process "+input.getName());
				String gene = input.getName().replace(EXT, "");
				Map<String,String> seq = new LinkedHashMap<String,String>();
				Tools.loadAllSequence(input, gene, seq);// get sequences
				Map<String,String> translatedSeq = ExtractFullSeqFromAlignmentFile.translateSequences(seq);
				generateExonSeqenceFiles(translatedSeq,outputDir,gene);
			}
		}
	}

	/**
	 * The field count comes from the first entry in map order.
	 */
	private static void generateExonSeqenceFiles(Map<String, String> translatedSeq, File outputDir, String header) {
		String headerSeq = "";
		for(String type : translatedSeq.keySet()) {
			headerSeq = translatedSeq.get(type);
			System.out.println("set Header "+type);
			break;
		}
		int exonIntronCount = headerSeq.split("\\|").length;
		int exonCount = 0;
		
		// For example, 7 fields give 5UTR, exon1, intron1, exon2, intron2, exon3, 3UTR; exonCount
		// rises after each intron so the next exon gets the next number.
		for(int fieldNumber=0;fieldNumber<exonIntronCount;fieldNumber++) {
			String regionName = "";
			if(fieldNumber==0) {
				regionName = "5UTR";
			}else if(fieldNumber==exonIntronCount-1) {
				regionName = "3UTR";
			}else if(fieldNumber%2==1) {
				regionName = "exon"+(exonCount+1);
			}else if(fieldNumber%2==0) {
				regionName = "intron"+(exonCount+1);
				exonCount++;
			}
			writeFastaFile(translatedSeq,outputDir,header,regionName,fieldNumber);
		}
	}

	private static void writeFastaFile(Map<String, String> actualSeqs, File outputDir,
			String header, String regionName, int fieldNumber) {
		File exonFa = new File(outputDir, header+"-"+regionName+".fa");
		StringBuilder builder = new StringBuilder();
		
		for(String name : actualSeqs.keySet()) {
			// The -1 limit keeps trailing empty fields, so an entry whose last regions are empty
			// is still counted and written rather than skipped.
			if(actualSeqs.get(name).split("\\|", -1).length<=fieldNumber) {
				System.out.println(name+" not exist exon "+fieldNumber);
				System.out.println(actualSeqs.get(name));
				continue;
			}
			// A sequence lacking this field is skipped; none is padded here, and only dots are
			// removed.
			String s = actualSeqs.get(name).split("\\|", -1)[fieldNumber].replaceAll("\\.", "");
			
			builder.append(">").append(name).append("\n");
			builder.append(s).append("\n");
		}
		
		FileManager.writeTextFile(exonFa,builder.toString(),true);		
	}
}
