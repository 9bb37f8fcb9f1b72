/*
 * Joins exon slices of genomic sequences into one sequence per gene and records where each exon
 * lands in the joined text. main loads single-line FASTA records with getFastaMap. For each row of
 * a comma-separated exon table, cutSeq feeds seven column groups to parseExon, which grows that
 * row's sequence and appends to one report buffer shared by all rows. writeFastaOutput and the
 * report file are written last.
 */
package fileOperation;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class Temp {

	public static void main(String[] args) throws Exception {
		File fastaFile = new File(args[0]);
		File geneAnnotationFile = new File(args[1]);
		File cdnaFastaFile = new File(args[2]);
		File cdnaAnnotationFile = new File(args[3]);
		
		Map<String, String> map = getFastaMap(fastaFile);
		StringBuilder builder = new StringBuilder();
		Map<String, String> cdnaMap = new LinkedHashMap<String, String>();
		String[] data = FileManager.readTextFile(geneAnnotationFile).split("\n");
		// Row 0 is a header. The -1 limit keeps trailing empty fields, and each row needs at least
		// 22 fields for cutSeq's fixed indexes.
		for(int i=1;i<data.length;i++){
			String[] items = data[i].split(",", -1);
			String name = items[0].trim();
			// The name must be a key of the FASTA map whenever the row has any coordinates;
			// otherwise the sequence is null and the first filled exon throws.
			String cdnaSeq = cutSeq(map.get(name), items, builder, name);
			cdnaMap.put(name, cdnaSeq);
		}
		writeFastaOutput(cdnaMap, cdnaFastaFile);
		FileManager.writeTextFile(cdnaAnnotationFile, builder.toString(), true);
		
	}

	private static void parseExon(String[] info, String gSeq,
			StringBuilder seqBuilder,StringBuilder builder) {
		if(info[0].trim().length()>0){
			int start = Integer.valueOf(info[0].trim());
			int end = Integer.valueOf(info[1].trim());
			// Coordinates are 1-based and inclusive: start 100, end 150 gives substring(99,150),
			// which is 51 letters.
			String exon = gSeq.substring(start-1,end);
			seqBuilder.append(exon);
			// Positions come from the exon's first occurrence in the joined text so far. Distinct
			// exons of 51 and then 61 letters get 1-51 and 52-112.
			int newStart = seqBuilder.indexOf(exon)+1;
			int newEnd = newStart +exon.length()-1;
			builder.append(newStart).append(",");
			builder.append(newEnd).append(",");
			builder.append(info[2].trim()).append(",");
		}else{
			// An empty start field still writes three empty fields, so every report row keeps the
			// same column positions.
			builder.append("").append(",");
			builder.append("").append(",");
			builder.append("").append(",");
		}
	}

	/**
	 * Handles items[1] to items[21] as seven start/end/value groups in order, so each exon's new
	 * coordinates continue from the previous one. Each report row is the name followed by 21
	 * comma-terminated fields.
	 */
	private static String cutSeq(String gSeq, String[] items, StringBuilder builder, String name) {
		builder.append(name).append(",");
		StringBuilder seqBuilder = new StringBuilder();
		String[] info = new String[3];
		info[0] = items[1]; info[1] = items[2]; info[2] = items[3];	
		parseExon(info, gSeq, seqBuilder, builder);
		
		info = new String[3];
		info[0] = items[4]; info[1] = items[5]; info[2] = items[6];	
		parseExon(info, gSeq, seqBuilder, builder);
		
		info = new String[3];
		info[0] = items[7]; info[1] = items[8]; info[2] = items[9];	
		parseExon(info, gSeq, seqBuilder, builder);
		
		info = new String[3];
		info[0] = items[10]; info[1] = items[11]; info[2] = items[12];	
		parseExon(info, gSeq, seqBuilder, builder);
		
		info = new String[3];
		info[0] = items[13]; info[1] = items[14]; info[2] = items[15];
		parseExon(info, gSeq, seqBuilder, builder);
		
		info = new String[3];
		info[0] = items[16]; info[1] = items[17]; info[2] = items[18];	
		parseExon(info, gSeq, seqBuilder, builder);
		
		info = new String[3];
		info[0] = items[19]; info[1] = items[20]; info[2] = items[21];	
		parseExon(info, gSeq, seqBuilder, builder);
		
		// info still holds the seventh group here. If that group has coordinates, the literal
		// GCCTGA is appended when it occurs in the text after that end coordinate, at any offset
		// except 0.
		if(info[0].trim().length()>0){
			String tail = gSeq.substring(Integer.valueOf(info[1].trim()));
			if(tail.indexOf("GCCTGA")>0){
				seqBuilder.append("GCCTGA");
			}
		}
		
		builder.append("\n");
		return seqBuilder.toString();		
	}


	public static void writeFastaOutput(Map<String, String> cdnaMap,
			File cdnaFastaFile) {
		StringBuilder seqBuilder = new StringBuilder();
		for(String name:cdnaMap.keySet()){
			String seq = cdnaMap.get(name);
			seqBuilder.append(">").append(name).append("\n");
			seqBuilder.append(seq).append("\n");
		}
		FileManager.writeTextFile(cdnaFastaFile, seqBuilder.toString(), true);
	}

	/**
	 * Keys are the header's first token without the '>', and values are only the next line, so
	 * multi-line records keep their first line. A header on the last line is ignored, and a
	 * repeated name keeps its later sequence.
	 */
	public static Map<String, String> getFastaMap(File file) throws IOException {
		Map<String, String> map= new LinkedHashMap<String, String>();
		String[] data = FileManager.readTextFile(file).split("\n");
		for(int i=0;i<data.length-1;i++){
			if(data[i].trim().startsWith(">")){
				map.put(data[i].split("\\s+")[0].trim().substring(1),data[i+1].trim());
			}
		}
		System.out.println(map.size());
		return map;
	}

}
