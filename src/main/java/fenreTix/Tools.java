/*
 * Sequence loaders: loadAllSequence accumulates name-prefixed rows into a map the caller supplies,
 * and getSequences reads single-line FASTA.
 */
package fenreTix;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class Tools {

	/**
	 * Each kept line is a name token followed by whitespace-separated chunks, which are appended
	 * to that name's sequence across lines: "A*01:01 ATG CCC" then "A*01:01 GGT" gives
	 * "ATGCCCGGT". An id of length 1 or 4 keeps lines starting with id plus "*". Length 3 keeps
	 * lines starting with id but drops DRB2, DRB6, DRB7, DRB8 and DRB9 lines. Other lengths apply
	 * no filter.
	 */
	public static void loadAllSequence(File in, String id, Map<String, String> sequences){
		String[] alterdata2 = FileManager.readTextFile(in).split("\n");
		for(String l : alterdata2){
			if(id.length() == 1 && (l.trim().length() == 0 || !l.trim().startsWith(id + "*"))){
				continue;
			}
			if( id.length() == 4 && (l.trim().length() == 0 || !l.trim().startsWith(id + "*"))){
				continue;
			}
			if( id.length() == 3 && (l.trim().length() == 0 || !l.trim().startsWith(id))){
				continue;
			}
			if( id.length() == 3 && (l.trim().length() == 0 || l.trim().startsWith("DRB2") 
					|| l.trim().startsWith("DRB6") || l.trim().startsWith("DRB7")
					|| l.trim().startsWith("DRB8") || l.trim().startsWith("DRB9"))){
				continue;
			}
			String[] temp = l.trim().split("\\s+");
			String n = temp[0].trim();
			if(!sequences.containsKey(n)){
				sequences.put(n, "");
			}
			String thisSeq = sequences.get(n);
			for(int i = 1 ; i < temp.length; i++){
				thisSeq += temp[i].trim();
			}
			sequences.put(n, thisSeq);
		}
	}
	
	public static Map<String, String> getSequences(File fastaFile) {
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for(int i = 0 ; i < lines.length; i++){
			if(lines[i].trim().length() != 0 && lines[i].trim().startsWith(">")){
				String name = lines[i].trim().substring(1);
				// A header on the last line maps to an empty sequence instead of reading past the
				// array.
				if(i + 1 < lines.length){
					String sequence = lines[i + 1].trim();
					sequences.put(name, sequence);
				}
				else{
					sequences.put(name, "");
				}
				
			}
		}
		return sequences;
	}
	
}
