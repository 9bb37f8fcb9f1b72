/*
 * Sorts CCS FASTA records into per-gene files by ZMW id. main first loads every "-zmw.txt" list as
 * one set of ids with its own empty builder. fileFasta then scans the FASTA files in name order
 * and appends each record whose header id appears in a list. Finally one "-ccs.fasta" file is
 * written per list, even one that stays empty.
 */
package peldaVo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

//GetSeqByZmw /raid4/recallPeldaVo/recall/preAssembly/rawCcs/ /raid4/recallPeldaVo/recall/outputfiles /raid4/recallPeldaVo/recall/outputfiles/sortedFasta/
public class GetSeqByZmw {
	public static void main(String args[]) throws Exception{
		File inputFastaDir = new File(args[0]);
		File inputZmwDir = new File(args[1]);
		File outputDir = new File(args[2]);
		File[] zmwFiles = inputZmwDir.listFiles();
		Arrays.sort(zmwFiles);
		Map<String, List<String>> zmwMap = new HashMap<String, List<String>>();
		Map<String, StringBuilder> fastaMap = new HashMap<String, StringBuilder>();
		for (File zmwFile : zmwFiles){
			if (!zmwFile.getName().endsWith("-zmw.txt")) continue;
			zmwMap.put(zmwFile.getName(), readIn(zmwFile));
			fastaMap.put(zmwFile.getName(), new StringBuilder());
		}
		File[] fastaFiles = inputFastaDir.listFiles();
		Arrays.sort(fastaFiles);
		for (File fastaFile : fastaFiles){
			if (!fastaFile.getName().endsWith("fasta")) continue;
			System.out.println("\t"+fastaFile.getName());
			fileFasta(fastaFile, fastaMap, zmwMap);
		}
		for(String name:fastaMap.keySet()){
			File fastaFile = new File(outputDir, name.replace("-zmw.txt", "-ccs.fasta"));
			FileManager.writeTextFile(fastaFile, fastaMap.get(name).toString(), true);
		}
		
	}
	private static void fileFasta(File fastaFile,
			Map<String, StringBuilder> fastaMap, Map<String, List<String>> zmwMap) {
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i =0; i< lines.length;i++){
			String line = lines[i];
			if (line.startsWith(">")){
				// The id is the text between the first and second slash, so a header like
				// >m1/1234/ccs yields 1234; a header with no slash makes this index fail.
				String zmw = line.split("/")[1];
				// locate checks the lists in HashMap order and returns the first that contains the
				// id, so an id listed twice goes to only one gene; ids found in no list are
				// dropped.
				String geneKey = locate(zmw, zmwMap);
				if (geneKey != null){
					fastaMap.get(geneKey).append(line.trim()).append("\n")
					.append(collectSeq(i+1,lines)).append("\n");;
				}
			}
		}
		
	}
	
	/**
	 * Joins the trimmed lines from index up to the next header or the end, turning wrapped
	 * sequence into one line.
	 */
	private static String collectSeq(int index, String[] lines) {
		StringBuilder seq = new StringBuilder();
		for (int i= index; i<lines.length;i++){
			if (lines[i].startsWith(">")) break;
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}
	private static String locate(String zmw, Map<String, List<String>> zmwMap) {
		for (String gene: zmwMap.keySet()){
			if ( zmwMap.get(gene).contains(zmw) ) return gene;
		}
		return null;
		
	}
	private static List<String> readIn(File zmwFile) {
		List<String> zmws = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(zmwFile).split("\n");
		for (String line : lines){
			zmws.add(line.trim());
		}
		return zmws;
	}

}
