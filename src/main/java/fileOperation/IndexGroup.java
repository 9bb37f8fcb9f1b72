/*
 * Counts how often each read sequence occurs in the FASTQ file given as the first argument, and
 * prints those seen more than 500 times. The header prefix is the text before the first ':' of the
 * first line. A line starting with that prefix opens a record, and a lone '+' switches from
 * sequence to quality. A record is counted once both its sequence and its quality have been seen.
 * The other helpers work on barcodes: a map keyed by reverse complement, per-barcode counters,
 * line skipping and appending one four-line record to a per-barcode file.
 */
package fileOperation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import misc.FileManager;

public class IndexGroup {

	public static void main(String[] args) throws Exception{
		File indexFile=new File(args[0]);
		BufferedReader indexReader= new BufferedReader(new FileReader(indexFile));
		try{
			
			String name=null;
			String sequence=null;
			String qualityChars=null;
			boolean isSeq=false;
			int count=0;
			
			
			int lineCount=0;
			String header=null;
			Map<String,Integer> countMap=new HashMap<String, Integer>();
			
			String line;
			while((line=indexReader.readLine())!=null){
				lineCount++;
				if(lineCount==1){
					header=line.split(":")[0];
					System.out.println("detect header : "+header);
				}
				
				
				if(line.startsWith(header)){
					
					//the first line in a barcode
					name=line.trim().split("\\s+")[0];
					isSeq=true;
				}else if(line.startsWith("+")&&line.trim().length()==1){
					isSeq=false;
				}else{
					// isSeq stays true after the sequence line until the '+' line turns it off.
					if(isSeq){
						//second line is sequence
						sequence=line.trim();
					}else{
						//forth line is quality score
						qualityChars=line.trim();
					}
				}
				// Both fields are cleared after counting, so each record adds exactly one to its
				// sequence's count.
				if(sequence!=null&&qualityChars!=null){
					if(!countMap.containsKey(sequence)){
						countMap.put(sequence, 0);
					}
					countMap.put(sequence,countMap.get(sequence)+1);
					count++;
					//reset
					sequence=null;
					qualityChars=null;
					name=null;
				}
			
			}
			// Reports the number of lines divided by four, which assumes four-line records.
			System.out.println("processed barcodes "+lineCount/4);
			for(String seq:countMap.keySet()){
				if(countMap.get(seq)>500){
					System.out.println(seq+" : "+countMap.get(seq));
				}
			}
		}finally{
			indexReader.close();
		}
	}

	/**
	 * Starts every barcode key of the map at zero.
	 */
	private static Map<String, Integer> initBarcodeCount(Map<String, String> barcodeMap) {
		Map<String, Integer> barcodeCount=new HashMap<String, Integer>();
		for(String barcode: barcodeMap.keySet()){
			barcodeCount.put(barcode, 0);
		}
		return barcodeCount;
	}

	private static void appendToFile(BufferedReader readReader,File outputDir,String barcode) throws Exception{
		File targetFile=new File(outputDir,barcode+".fq");
		BufferedWriter writer=new BufferedWriter(new FileWriter(targetFile, true));
		String[] nameLine=readReader.readLine().trim().split("\\s+");
		writer.write(nameLine[0].trim());
		//it could be 1:N or 2:N
		
		writer.write("/");
		writer.write(nameLine[1].trim().charAt(0));
		writer.write("\n");
		
		
		writer.write(readReader.readLine().trim());
		writer.write("\n");
		writer.write(readReader.readLine().trim());
		writer.write("\n");
		writer.write(readReader.readLine().trim());
		writer.write("\n");
		writer.close();
	}
	
	/**
	 * Reads and discards step lines to move the reader forward.
	 */
	private static void jumpLines(BufferedReader readReader,int step) throws Exception{
		for(int i=0;i<step;i++){
			readReader.readLine();
		}
	}
	
	
	/**
	 * with reverse complementary
	 */
	private static Map<String,String> initBarcodeMap(File barcodeFile){
		Map<String,String> barcodeCount=new HashMap<String,String>();
		for(String line:FileManager.readTextFile(barcodeFile).split("\n")){
			if(line.trim().length()==0){
				// Stops at the first blank line, so any entries after it are ignored.
				break;
			}
			String[] items=line.trim().split(",");
			String barcode=items[0].trim();
			String name=items[1].trim();
			// Keys are reverse complements: 'AACG,s1' is stored as CGTT -> s1. A repeated barcode
			// keeps the last name.
			barcodeCount.put(revComp(barcode), name);
		}
		System.out.println(barcodeCount.size()+" total barcodes");
		return barcodeCount;
	}

	private static String revComp(String seq) {
		StringBuilder builder=new StringBuilder();
		for(int i=seq.length()-1;i>=0;i--){
			builder.append(complement(seq.charAt(i)));
		}
		return builder.toString();
	}
	
	/**
	 * Maps either case to the uppercase complement and n or N to N; any other character is
	 * returned unchanged.
	 */
	public static char complement(char base) {
		  if(base=='a'||base=='A')return 'T';
		  else if(base=='t'||base=='T')return 'A';
		  else if(base=='c'||base=='C')return 'G';
		  else if(base=='g'||base=='G')return 'C';
		  else if(base=='n'||base=='N')return 'N';
		  return base;
		 }
}
