/*
 * Filters a FASTA file down to the records whose names appear, one per line, in a name file. It
 * reads and writes through Temp's FASTA helpers, so the output keeps the input order. It also
 * holds a copy of TrimSeq's in-place trimming routine.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

/**
 * keep only the fasta entries whose names are listed in the name file
 *
 */
public class TrimSeq2 {
		
	public static void main(String[] args) throws Exception {
		File fastaFile = new File(args[0]);
		File nameFile = new File(args[1]);
		File outputFile = new File(args[2]);
		Map<String, String> map = Temp.getFastaMap(fastaFile);
		List<String> names = getNames(nameFile);
		Map<String, String> newmap = new LinkedHashMap<String, String>();
		for(String name:map.keySet()){
			// This is a linear scan of the list for each record. A name must equal the header's
			// first token exactly after trimming.
			if(names.contains(name)){
				newmap.put(name, map.get(name));
			}
		}
		Temp.writeFastaOutput(newmap, outputFile);
	}
	
	private static List<String> getNames(File nameFile) {
		List<String> names = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(nameFile).split("\n");
		for(String line:lines){
			// Blank lines are added as empty strings.
			names.add(line.trim());
		}
		return names;
	}

	public static void fixSequenceFromFasta(File fasta,int start,int end) {
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for(int i=0;i<lines.length;i++){
			if(lines[i].startsWith(">")){
				seq.append(lines[i].trim()).append("\n");
				seq.append(lines[i+1].trim().substring(start, lines[i+1].trim().length()-end)).append("\n");
			}
		}
		FileManager.writeTextFile(fasta, seq.toString(), true);
	}
	
}
