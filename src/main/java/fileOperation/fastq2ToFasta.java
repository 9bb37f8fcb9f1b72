/*
 * Pairs reads from two FASTQ-style files by a name cut from each header line, then writes them as
 * interleaved FASTA records in a random pair order, with the first-file read tagged /1 and its
 * mate tagged /2. getSeqMap parses both files into name-to-sequence maps before any output is
 * built.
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

public class fastq2ToFasta {
	
	static String HEADER = "@M00474";
	static String SEPARATER = "000000000-A7PBP";
	static String NEW_HEADER = ">000000";

	public static void main(String[] args) throws Exception{
		File r1file = new File(args[0]);
		File r2file = new File(args[1]);
		File outputFfile = new File(args[2]);
		
		String[] data1 = FileManager.readTextFile(r1file).split("\n");
		String[] data2 = FileManager.readTextFile(r2file).split("\n");
		
		Map<String, String> seqs1 = getSeqMap(data1);
		Map<String, String> seqs2 = getSeqMap(data2);
		
		StringBuilder build = new StringBuilder();
		long seed = System.nanoTime();
		List<String> names = new ArrayList<String>();
		names.addAll(seqs1.keySet());
		// Seeding from nanoTime makes the pair order differ on every run; only R1 names are used,
		// and an R1 read missing from R2 is left out.
		Collections.shuffle(names, new Random(seed));
		for(String name : names){
			if(!seqs2.containsKey(name)){
				continue;
			}
			build.append(NEW_HEADER+name+"/1").append("\n");
			build.append(seqs1.get(name)).append("\n");
			build.append(NEW_HEADER+name+"/2").append("\n");
			build.append(seqs2.get(name)).append("\n");
		}
		
		FileManager.writeTextFile(outputFfile, build.toString(), true);
	}
	
	/**
	 * The line after each header is taken as its sequence and skipped by i++. A repeated name
	 * keeps the last sequence seen.
	 */
	private static Map<String, String> getSeqMap(String[] data){
		Map<String, String> map = new HashMap<String, String>();
		for(int i=0;i<data.length;i++){
			String line = data[i].trim();
			if(line.startsWith(HEADER)){
				String name = generateName(line);
				String seq = data[i+1].trim();
				map.put(name, seq);
				i++;
			}
		}
		return map;
	}
	
	private static String generateName(String name){
		String[] data = name.split("\\s+");
		data = data[0].split(SEPARATER);
		String newName = data[1].trim();
		return newName;
	}

}
