/*
 * Joins an R1 and an R2 FASTQ file into one file of paired four-line records. Each record is
 * recognised by one of the HEADER prefixes. It is keyed by a read name cut out of the header with
 * the SEPARATER constants. Its header line is rewritten to "@" + NEW_HEADER2 + name + "/1" or
 * "/2". Reads are written as R1 then R2, one pair at a time, in the iteration order of the R1 map.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import misc.FileManager;

public class MergeFastqFiles {
	
	static String HEADER="@M00474";
	static String HEADER2="@M00676";
	static String HEADER3="@M02385";
	
	static String SEPARATER1="000000000-A7PBP";
	static String SEPARATER2="000000000-A6U3L";
	static String SEPARATER3="000000000-A7WBV";
	static String SEPARATER4="000000000-A6AN3";
	static String SEPARATER5="000000000-A6DET";
	
	static String NEW_HEADER=">000000";
	static String NEW_HEADER2="000000";
	
	public static void main(String[] args) throws Exception{
		File r1File=new File(args[0]);
		File r2File=new File(args[1]);
		File outputFile=new File(args[2]);
		
		String[] lines1=FileManager.readTextFile(r1File).split("\n");
		String[] lines2=FileManager.readTextFile(r2File).split("\n");
		
		Map<String,String> seqMap1=getSeqMap(lines1,1);
		Map<String,String> seqMap2=getSeqMap(lines2,2);
		
		StringBuilder out=new StringBuilder();
		
		long seed=System.nanoTime();
		
		List<String> names=new ArrayList<String>();
		names.addAll(seqMap1.keySet());
		Collections.shuffle(names, new Random(seed));
		
		for(String name: seqMap1.keySet()){
			if(!seqMap2.containsKey(name)){
				continue;
			}
			out.append(seqMap1.get(name));
			
			// An R1 read with no R2 partner is left out.
			out.append(seqMap2.get(name));
		}
		FileManager.writeTextFile(outputFile, out.toString(),true);
		
	}

	private static Map<String,String> getSeqMap(String[] lines, int index) {
		Map<String,String> seqMap=new HashMap<String,String>();
		
		for(int i=0; i<lines.length;i++){
			String line=lines[i].trim();
			
			if(line.startsWith(HEADER)||line.startsWith(HEADER2)||line.startsWith(HEADER3)){
				
				// A name already present is overwritten, so only the last record with that name
				// survives.
				String name=generateName(line);
				
				seqMap.put(name, getThisBlock(lines,i,name,index));
				// Skips the line after the header, which is the sequence line; the loop's own
				// increment moves past one more line.
				i++;
			}
		}
		return seqMap;
	}

	/**
	 * Assumes the standard four-line record: header, sequence, separator and quality. A header
	 * within the last three lines throws ArrayIndexOutOfBoundsException.
	 */
	private static String getThisBlock(String[] lines, int i, String name, int index) {
		StringBuilder block=new StringBuilder();
		block.append("@").append(NEW_HEADER2).append(name).append("/").append(index).append("\n");
		block.append(lines[i+1].trim()).append("\n");
		block.append(lines[i+2].trim()).append("\n");
		block.append(lines[i+3].trim()).append("\n");
		
		return block.toString();
	}

	/**
	 * Tries each separator in turn on the header's first whitespace-delimited token until one
	 * splits it. It then returns the piece right after the first occurrence of that separator. If
	 * none of the separators occurs, items has one element and items[1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String generateName (String line){

		String[] items=line.split("\\s+")[0].split(SEPARATER1);
		if(items.length==1){
			items=line.split("\\s+")[0].split(SEPARATER2);
		}
		if(items.length==1){
			items=line.split("\\s+")[0].split(SEPARATER3);
		}
		if(items.length==1){
			items=line.split("\\s+")[0].split(SEPARATER4);
		}
		if(items.length==1){
			items=line.split("\\s+")[0].split(SEPARATER5);
		}
		String name=items[1].trim();
		return name;
	}
	
	
	

	

}
