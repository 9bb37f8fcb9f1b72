package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

/** 
 * This class takes KIR nuc sequence and generates one fasta file per exon.
 * line0  	C*00201	ACGCGCCCCC
 * All lines of one name are joined, e.g. ">C*00201" Seq as ACGCGCCCCC... 
 *  * -----  means same as the header sequence
 *  * others means substitution
 *
 */ 
public class ExtractKirAllExon { 

	public static void main(String[] args) throws Exception { 
		File input=new File(args[0]); 
		File outputDir=new File(args[1]); 
		File padFile=new File(args[2]); 
		Map<String, String> seq=new LinkedHashMap<String, String>(); 
		// Arguments are the KIR nuc file, output directory and pad file.
		Map<String, String> pad=getPadInfo(FileManager.readTextFile(padFile).split("\n")); 
		loadAllSequence(input, seq); 
		Map<String, String> actualSeq=translateExons(seq); //Actual sequence( after merge with reference sequence)
		writeSeqFiles(actualSeq,outputDir,pad); 
	} 

	/** 
	 * Writes a fasta file and an ambiguity file for every exon of the header sequence.
	 * @param actualSeqs 
	 * @param outputDir 
	 * @param pad 
	 */ 
	private static void writeSeqFiles(Map<String, String> actualSeqs, File outputDir, Map<String, String> pad) { 
		String headerSeq=""; 
		for(String type:actualSeqs.keySet()){ 
			String seq=actualSeqs.get(type); 
			// The reference is the first sequence starting with a base letter, so its '|' count
			// sets the exon count for every file.
			if(seq.startsWith("A")||seq.startsWith("C")||seq.startsWith("T")||seq.startsWith("G")){ 
				headerSeq=seq; 
				break; 
			} 
		} 
		int exonCount=headerSeq.split("\\|").length; 
		for(int exonNumber=0;exonNumber<exonCount;exonNumber++){ 
			Map<String, String> map=new LinkedHashMap<String, String>(); 
			//write fasta file for each chunk 
			File exonFa=new File(outputDir, "exon"+(exonNumber+1)+".fa"); 
			writeExonFastaFile(actualSeqs, exonFa, pad, exonNumber, map); 
			writeExonAmbFile(outputDir,exonNumber,map); 
		} 
	} 
	/** 
	 * This file only contain lines with more than one group 
	 * @param outputDir 
	 * @param exonNumber 
	 * @param map 
	 */ 
	private static void writeExonAmbFile(File outputDir, int exonNumber, 
			Map<String, String> map) { 
		File exonAmbFa=new File(outputDir, "exon"+(exonNumber+1)+"-hap-amb.txt"); 
		Map<String, List<String>> seqMap=new LinkedHashMap<String, List<String>>(); 
		StringBuilder ambBuilder=new StringBuilder(); 
		for(String name:map.keySet()){ 
			String seq=map.get(name); 
			if(!seqMap.containsKey(seq)){ 
				seqMap.put(seq, new ArrayList<String>()); 
			} 
			//sequence is the key, allele names are the value 
			seqMap.get(seq).add(name); 
		} 
		for(List<String> names:seqMap.values()){ 
			// Only sequences shared by two or more alleles are written; each row is the group name
			// (first allele plus "R") followed by all members.
			if(names.size()>1){ 
				//group is named after the first allele with an added R 
				ambBuilder.append(names.get(0)+"R\t"); 
				for(String name:names){ 
					ambBuilder.append(name); 
					ambBuilder.append("\t"); 
				} 
				ambBuilder.append("\n"); 
			} 
		} 
		FileManager.writeTextFile(exonAmbFa, ambBuilder.toString(), true); 
	} 

	public static void writeExonFastaFile(Map<String, String> actualSeqs, 
			File exonFa, Map<String, String> pad, int exonNumber, Map<String, String> map) { 
		StringBuilder builder=new StringBuilder(); 
		System.out.println("----- contains N in exon" + exonFa.getName()); 
		for(String name:actualSeqs.keySet()){ 
			// An allele with fewer than exonNumber+1 exons is skipped for this exon.
			System.out.println(name + ">>>>>length in exon" + actualSeqs.get(name).split("\\|").length); 
			String[] exons=actualSeqs.get(name).split("\\|"); 
			if(exons.length<=exonNumber){ 
				continue; 
			} 
			//exons that are all or mostly N are skipped 
			String s=exons[exonNumber].replaceAll("\\*", "N"); 
			// An exon is skipped when at most a quarter of it is non-N, e.g. 25 known bases of
			// 100; skipped alleles are also left out of the ambiguity file.
			if(allN(s)||mostlyN(s)){ 
				continue; 
			} 
			builder.append(">").append(name).append("\n"); 
			if(s.indexOf("N")>=0){ //need padded, 
				//look up the padding allele by full name first, then by gene name 
				String padKey=null; 
				// A full-name pad entry wins over a gene-name entry, where the gene is the part
				// before '*'.
				if(pad.containsKey(name)) 
					padKey=pad.get(name); 
				else if( pad.containsKey(name.split("\\*")[0])) 
					padKey=pad.get(name.split("\\*")[0]); 
				if(padKey !=null){ 
					String newseq=""; 
					System.out.println(name +" pad with "+padKey+" "+ actualSeqs.containsKey(padKey)) ; 
					String padSeq=actualSeqs.get(padKey).split("\\|")[exonNumber].replaceAll("\\*", "N"); 
					if (padSeq.length() != s.length()) { 
						System.out.println(name +" pad seq diff length ");
					}
					// Only N positions take the pad base, so padSeq must be at least as long as s;
					// a length mismatch is only printed.
					for(int i=0;i<s.length();i++){ 
						newseq=newseq+ ((s.charAt(i)=='N') ? padSeq.charAt(i):s.charAt(i)); 
					} 
					builder.append(newseq.replaceAll("\\.", "")).append("\n"); 
					map.put(name,newseq.replaceAll("\\.", "")) ;
					if(newseq.indexOf("N")>=0){ 
						System.out.println(name);} 
				} else{
					System.out.println(name);
					builder.append(s.replaceAll("\\.", "")).append("\n"); 
					map.put(name, s.replaceAll("\\.", "")); 
				} 
			}else{ 
				builder.append(s.replaceAll("\\.", "")).append("\n"); 
				map.put(name, s.replaceAll("\\.", "")); 
			} 
		} 
		FileManager.writeTextFile(exonFa, builder.toString(),true); 
	} 
	public static boolean allN(String s) { 
		if (s.replaceAll("N", "").length() == 0) { 
			return true; 
		} 
		return false; 
	} 
	public static boolean mostlyN(String s) { 
		int len = s.length(); 
		// Counts non-N characters, including '.' and '|', against 25% of the total length.
		if (s.replaceAll("N", "").length() <= 0.25 * len) { 
			return true; 
		} 
		return false; 
	} 

	/** 
	 * In translated seq, exons are joined by "|" 
	 * @param seqs 
	 * @return 
	 */ 
	private static Map<String, String> translateExons(Map<String, String> seqs) { 
		Map<String, String> actualSeq=new LinkedHashMap<String, String>(); 
		String headerSeq=""; 
		String anchorType=""; 
		for(String type:seqs.keySet()){ 
			String seq=seqs.get(type); 
			//Header seq must start with A,C,T,G
			if(seq.startsWith("A")||seq.startsWith("C")||seq.startsWith("T")||seq.startsWith("G")){ 
				headerSeq=seq; 
				anchorType=type; 
				break; 
			} 
		} 
		for(String type:seqs.keySet()){ 
			if(type.equals(anchorType)){ 
				actualSeq.put(type, headerSeq); 
				continue; 
			} 
			String rawSeq=seqs.get(type); 
			String translatedSeq=""; 
			// Same '-' rule as the header: a dash copies the reference base; only non-empty
			// results are kept.
			for(int i=0;i<headerSeq.length() && rawSeq.length()>i;i++){ 
				if(rawSeq.charAt(i)=='-') { 
					translatedSeq=translatedSeq+headerSeq.charAt(i); 
				} else { 
					translatedSeq=translatedSeq+rawSeq.charAt(i); 
				} 
			} 
			if(translatedSeq.length()>0)
				actualSeq.put(type, translatedSeq); 
		} 
		return actualSeq; 
	} 

	private static void loadAllSequence(File input, Map<String, String> seq) { 
		for(String line: FileManager.readTextFile(input).split("\n")){ 
			if(line.trim().length()==0) continue;
			// Only lines starting with "C*" are read, and all pieces of one name are joined in
			// order.
			if(line.trim().startsWith("C*"))
			{ 
				//C*00301	GCACCTCCCT	TCCCTTCTAT...
				String[] info=line.trim().split("\\s+"); 
				String name=info[0].trim(); 
				if(!seq.containsKey(name)){ 
					seq.put(name, ""); 
				} 
				String thisSeq=seq.get(name); 
				for(int k=1;k<info.length;k++){ 
					thisSeq=thisSeq+info[k].trim(); 
				} 
				seq.put(name, thisSeq); 
			} 
		} 
	} 
	private static Map<String, String> getPadInfo(String[] data){ 
		Map<String, String> pad=new LinkedHashMap<String, String>(); 
		for(String line: data){ 
			if(line.trim().length()==0) break; 
			String[] items=line.trim().split("\\s+"); 
			pad.put(items[0].trim(),items[1].trim()); 
		} 
		return pad; 
	} 
}
