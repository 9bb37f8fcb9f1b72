/*
 * Builds a table of short probe sequences for each haplotype FASTA file in a directory. For every
 * '.fa' file, names listed in an optional companion ambiguity file are first replaced by their
 * group name in a temporary FASTA, which keeps one sequence per group. The sequences are then
 * loaded into a name-to-sequence map. hashExon cuts fixed windows from both ends of the exon 2
 * region and of the exon 3 region, reverse-complementing the tail windows, and addToLog appends
 * one row per distinct window to a shared builder, which is written to '<name>-hash.txt' in the
 * output directory.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.StringUtils;

public class HashRuleSet {
   
	/**
	 * Window length; with START_OFF_SET 5 and NUMBER_EACH_DIRECTION 4, the forward windows of a
	 * region cover offsets 5-19, 20-34, 35-49 and 50-64 from its start.
	 */
	static int HASH_SIZE=15;
	static int START_OFF_SET=5;
	static int NUMBER_EACH_DIRECTION=4;
	/**
	 * Offset where the exon 3 region starts; the exon 2 reverse windows use the fixed end 269, one
	 * less than this value.
	 */
	static int BOUNDARY=270;
	public static void main(String[] args) throws Exception {
		
		File hapTypeRoot=new File(args[0]);
		File outputRoot=new File(args[1]);
		
		StringBuilder builder=new StringBuilder();
		
		
		
		for(File hapFile:hapTypeRoot.listFiles()){
			// Reset for each file so each output file holds only its own rows.
			builder=new StringBuilder();
		if(!hapFile.getName().endsWith("fa")){
			continue;
		}
		// Drops the last three characters, so 'A.fa' becomes 'A' before the suffix is added; the
		// same stem names the output file.
		File hapAmbFile= new File(hapTypeRoot, hapFile.getName().substring(0,hapFile.getName().length()-3)+
				ParseFastaByHapType8.HAP_AMB_TXT);
		//load hap amb names if exists
		Map<String,String> hapNames=new HashMap<String,String>();
		
		
		
		if(hapAmbFile.exists()){
			System.out.println("parse hap amb file "+hapAmbFile.getName());
			ParseFastaByHapType8.populateHapAmbNames(hapNames,hapAmbFile);
		}
		//replace names by hap amb names where present
		File tmpFile=organizeFastaByHap(hapNames,hapFile);
		tmpFile.deleteOnExit();
		File outputFile=new File(outputRoot,hapFile.getName().substring(0,hapFile.getName().length()-3)+"-hash.txt");

		String[] lines=FileManager.readTextFile(tmpFile).split("\n");
		
		Map<String,String> seqMap=getAllSequences(lines);
		
		
		
		//hash exon2
		hashExon(builder,seqMap,0);
		//hash exon3
		hashExon(builder,seqMap,BOUNDARY);
		FileManager.writeTextFile(outputFile,builder.toString(),true);
		}
	}

	/**
	 * Runs NUMBER_EACH_DIRECTION rounds. Each round maps every distinct forward window and every
	 * distinct reverse-complemented tail window to the comma-terminated list of types that share
	 * it. Every sequence must be long enough for all windows or substring throws; with start 270
	 * the forward windows reach offset 335.
	 */
	private static void hashExon(StringBuilder builder,Map<String,String> seqMap, int start) {
		String seq=null;
		for(int i=0;i<NUMBER_EACH_DIRECTION;i++){
			Map<String,String> fseqTable=new HashMap<String,String>();
			
			Map<String,String> rseqTable=new HashMap<String,String>();
			for(String type:seqMap.keySet()){
				 // With start 270 and i=1 this takes characters 290 to 304.
				 seq=seqMap.get(type).substring(start+START_OFF_SET+i*HASH_SIZE, start+START_OFF_SET+(i+1)*HASH_SIZE);
				 if(!fseqTable.containsKey(seq)){
						fseqTable.put(seq, "");
					}
				fseqTable.put(seq, fseqTable.get(seq)+type+",");
				
				
				// For exon 3 the tail is measured from the last character, and for exon 2 from
				// 269. Example: a 400-long sequence with i=0 gives substring(379, 394), while exon
				// 2 with i=0 gives substring(249, 264).
				int end=seqMap.get(type).length()-1;
				if(start==0){
					end=269;
				}
				 seq=seqMap.get(type).substring(end-((i+1)*HASH_SIZE+START_OFF_SET), end-(i*HASH_SIZE+START_OFF_SET));
				 seq=StringUtils.revCompSeq(seq);
				 if(!rseqTable.containsKey(seq)){
						rseqTable.put(seq, "");
					}
				rseqTable.put(seq, rseqTable.get(seq)+type+",");
			}
			// Both tables are rebuilt for each i, so the rows come out grouped by window index.
			addToLog(builder,fseqTable,false,i,start);
			addToLog(builder,rseqTable,true,i,start);
		}
	}
	
	/**
	 * return a fasta file that use hap amb names instead of the original name
	 * for those hap amb names
	 */
	public static File organizeFastaByHap(Map<String,String> hapAmbNames, File fastaFile) throws Exception{
		
		
		File tmpFn=File.createTempFile("seq", "fasta");
		tmpFn.deleteOnExit();
		
		
		StringBuilder builder=new StringBuilder();
		//load full sequence into the file
		List<String> existAmbTypes=new ArrayList<String>();
		
		String[] lines=FileManager.readTextFile(fastaFile).split("\n");
		for(int i=0;i<lines.length;i++){
			String name=null;
			String sequence=null;
			
			if(lines[i].trim().length()==0){
				continue;
			}
			if(lines[i].trim().startsWith(">")){
				name=lines[i].trim().substring(1);
				// Takes only the single line after each header as the sequence, so a record split
				// over several lines keeps only its first line, and a header on the last line
				// throws.
				sequence=lines[i+1].trim();
				if(!hapAmbNames.containsKey(name)){
					builder.append(lines[i].trim()+"\n");
					builder.append(sequence+"\n");
				}else{
					//replace this type by the amb name
					String gname=hapAmbNames.get(name);
					
					
					// Only the first member of an ambiguity group is written, under the group
					// name; later members are dropped along with their sequences.
					if(!existAmbTypes.contains(gname)){
						builder.append(">"+gname+"\n");
						builder.append(sequence+"\n");
						existAmbTypes.add(gname);
					}
				}
				
			}
		}
		FileManager.writeTextFile(tmpFn, builder.toString(), true);
		
		// Counts the types written by assuming two lines per record.
		System.out.println(
				"total type: "+
						
						(FileManager.readTextFile(tmpFn).split("\n").length/2));
		return tmpFn;
	}
	

	/**
	 * Each row holds the window, the type list, the window number 1-4, exon 2 or 3 (chosen by
	 * start) and whether the window was reverse-complemented. Rows within a table follow HashMap
	 * order.
	 */
	private static void addToLog(StringBuilder builder,Map<String,String> seqTable, boolean isRevComp,int index,int start) {
		//produce output
		for(String seq:seqTable.keySet()){
			builder.append(seq+"\t");
			builder.append(seqTable.get(seq)+"\t");
			builder.append(index+1+"\t");
			builder.append((start==0?2:3)+"\t");
			builder.append(isRevComp+"\n");
		}
		
	}
	private static Map<String,String> getAllSequences(String[] lines) {
		Map<String,String> seqMap=new HashMap<String,String>();
		for(int i=0;i<lines.length;i++){
			
			
			if(lines[i].trim().length()==0){
				continue;
			}
			if(lines[i].trim().startsWith(">")){
				String name=lines[i].trim().substring(1);
				String sequence=lines[i+1].trim();
				// A repeated name keeps the sequence of its last occurrence.
				seqMap.put(name, sequence);
			}
		}
		return seqMap;
	}
}
