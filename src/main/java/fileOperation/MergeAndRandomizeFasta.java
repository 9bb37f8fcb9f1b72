/*
 * Pairs sequence files from two directories by a sample name taken from each file name. For every
 * sample that ends up with exactly two files, the records of both are merged into one file in the
 * output directory, named after the first directory's file, in random order. Files in the second
 * directory whose sample does not occur in the first are ignored.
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

public class MergeAndRandomizeFasta {
	public static void main(String[] args) throws Exception{
		File inputDir1=new File(args[0]);
		File inputDir2=new File(args[1]);
		File outputDir=new File(args[2]);
		
		File[] files1=inputDir1.listFiles();
		Map<String,List<File>> fileMap=new HashMap<String,List<File>>();
		
		for(File file: files1){
			String name=file.getName();
			
			String sample=findSampleName(name);
			
			if(fileMap.containsKey(sample)==false){
				fileMap.put(sample, new ArrayList<File>());
			}
			
			fileMap.get(sample).add(file);
			
		}
		
		File[] files2=inputDir2.listFiles();
		for(File file:files2){
			String name=file.getName();
			
			String sample=findSampleName(name);
			
			System.out.println(name+"->"+sample+" "+fileMap.containsKey(sample));
			
			if(fileMap.containsKey(sample)){
				fileMap.get(sample).add(file);
			}
		}
		
		System.out.println("total samples : "+fileMap.size());
		
		for(String sample: fileMap.keySet()){
			File dest=new File(outputDir,fileMap.get(sample).get(0).getName());
			
			// Samples with one file, or with more than two, are reported with a "??????" line and
			// skipped.
			if(fileMap.get(sample).size()!=2){
				System.out.println("??????"+sample+" "+fileMap.get(sample));
				continue;
			}
			System.out.println(sample+" "+fileMap.get(sample).get(0).getAbsolutePath()+" "+fileMap.get(sample).get(1).getAbsolutePath());
			
			mergeFile(fileMap.get(sample).get(0),fileMap.get(sample).get(1),dest);
		}
	}

	/**
	 * Uses the text before the first "_" and returns the first "-"-separated piece that is seven
	 * characters long and starts with "NA" or "HG". For example, "run-NA12345-x_R1.fa" gives
	 * "NA12345". If no piece qualifies, the whole prefix is returned.
	 */
	private static String findSampleName(String name){
		String[] mainFields=name.split("_")[0].split("-");
		
		for(String field: mainFields){
			if(field.length()==7 && (field.startsWith("NA") || field.startsWith("HG")))
				return field;
		}
		
		return name.split("_")[0];
		
	}
	
	private static void mergeFile(File file, File mergeFile, File output) {
		
		Map<String,String> seqMap=new HashMap<String,String>();
		
		String[] lines1=FileManager.readTextFile(file).split("\n");
		getSeqMap(lines1,seqMap);
		
		String[] lines2=FileManager.readTextFile(mergeFile).split("\n");
		getSeqMap(lines2,seqMap);
		
		StringBuilder out=new StringBuilder();
		
		// The seed comes from the clock, so the record order changes on every run.
		long seed=System.nanoTime();
		
		List<String> names=new ArrayList<String>();
		names.addAll(seqMap.keySet());
		Collections.shuffle(names, new Random(seed));
		
		for(String name: names){
			out.append(name).append("\n");
			out.append(seqMap.get(name));
		}
		FileManager.writeTextFile(output, out.toString(),true);

		
	}

	/**
	 * A header is a line starting with ">" and ending in "1". The three lines after it are stored
	 * under that header, and the scan jumps past them. A header name present in both files keeps
	 * the second file's record. A header within the last three lines throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String,String> getSeqMap(String[] lines, Map<String, String> seqMap) {
		for(int i=0; i<lines.length;i++){
			String line=lines[i].trim();
			
			if(line.startsWith(">") && line.endsWith("1")){
				String name=line;
				String seq1=lines[i+1].trim();
				String seq2=lines[i+3].trim();
				
				seqMap.put(name, patch(seq1)+"\n"+lines[i+2].trim()+"\n"+patch(seq2)+"\n");
				i=i+3;
			}
			
		}
		return seqMap;
	}
	
	static int LENGTH=301;
	static String TAIL="NNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNN";
	/**
	 * Sequences shorter than LENGTH get the TAIL run of N characters appended; sequences of LENGTH
	 * or longer are returned unchanged.
	 */
	private static String patch(String seq){
		if(seq.length()<LENGTH){
			return seq+TAIL;
		}
		
		return seq;
	}

}
