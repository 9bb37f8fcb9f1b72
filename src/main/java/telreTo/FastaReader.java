/*
 * Parses a FASTA laid out as header, read 1, header, read 2 into RawReadPair objects held in
 * readPairList, which callers read directly once fastaRead returns.
 */
package telreTo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FastaReader {
	private static double READ_LIMIT = 480000;
	
	List<RawReadPair> readPairList = new ArrayList<RawReadPair>();
	
	public FastaReader() {
		
	}
	
	public void fastaRead(File file) {
		
		try {
			BufferedReader rd = new BufferedReader(new FileReader(file));
			String line = null;
			String id = "";
			String seq1 = "";
			String seq2 = "";
			int readsCount = 0;
			int count = 0;
			while ((line = rd.readLine()) != null) {
				
				if (count % 4 == 0 && line.startsWith(">")) {
					// Every "/1" and ">" in the header is removed to give the shared pair id; for
					// example, ">r7/1" becomes "r7".
					id = line.replaceAll("/1", "").replaceAll(">", "");
				} else if (count % 4 == 1) {
					seq1 = line;
				} else if (count % 4 == 2) {
					// header of the second read, skipped
				} else {
					seq2 = line;
					String[] sequences = new String[]{seq1, seq2};
					readPairList.add(new RawReadPair(id, sequences));
					readsCount++;
					
				}
				// count cycles 0 to 3, so each group of four lines makes one pair, and a trailing
				// incomplete group adds nothing.
				count++;
				if (count > 3) {
					count = 0;
				}
			}
			rd.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
