/*
 * For every .fa file in a directory, collapses the names listed in a matching ambiguity file to
 * their group name. It then prints any two remaining entries whose sequences are still identical,
 * each as a line starting with !!!. When the ambiguity file is absent, every record is checked
 * under its own name.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class CrossCheckingAmbiguity {
	/**
	 * first argument is folder of all fasta files.
	 * 
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		// listFiles returns null when args[0] is not a readable directory, and the loop then
		// throws NullPointerException.
		File inputDir = new File(args[0]);
		for (File file : inputDir.listFiles()) {
			if (file.getName().endsWith(".fa")) {
				System.out.println(file.getName());
				// Dropping the last three characters removes .fa, so locus-exon2.fa pairs with
				// locus-exon2-hap-amb.txt.
				File ambFile = new File(inputDir, file.getName().substring(0, file.getName().length() -3)+"-hap-amb.txt");
				checkAmbiguity(file, ambFile );
			}
		}
	}

	private static void checkAmbiguity(File file, File ambFile ) {
		Map<String, String> hapNames = new HashMap<String, String>();
		if (ambFile.exists()) {			
			populateHapAmbNames(hapNames, ambFile);
		}
		check(organizeFastaByHap(hapNames, file));
	}

	/**
	 * Inverts the name-to-sequence map, keeping the first name seen for each sequence. HashMap
	 * iteration order is not fixed, so which of two equal entries appears on each side of the =
	 * can differ between runs.
	 */
	private static void check(Map<String, String> organizeFastaByHap) {
		Map<String, String> uniqueSeq = new HashMap<String, String>();
		for ( String type: organizeFastaByHap.keySet() ) {
			String seq = organizeFastaByHap.get(type);
			if ( !uniqueSeq.containsKey(seq) ){
				uniqueSeq.put(seq, type);
			} else {
				System.out.println("!!! " + type + " = " + uniqueSeq.get(seq));
			}
		}
	}

	/**
	 * Returns a map from name to sequence, with each group stored once under its group name using
	 * its first member's sequence. A name repeated in the FASTA keeps its last sequence, and each
	 * sequence must sit on the single line after its header.
	 */
	public static Map<String, String> organizeFastaByHap(Map<String, String> hapAmbNames,
			File fastaFile) {
		Map<String, String> uniqueSeq = new HashMap<String, String>();
		List<String> existAmbTypes = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if ((lines[i].trim().length() == 0) || !lines[i].trim().startsWith(">") )continue;

			String name = lines[i].trim().substring(1);
			String sequence = lines[i + 1].trim();
			if (!hapAmbNames.containsKey(name)) {
				uniqueSeq.put(name, sequence);	
			} else {
				String gname = hapAmbNames.get(name);
				if (!existAmbTypes.contains(gname)) {
					uniqueSeq.put(gname, sequence);	
					existAmbTypes.add(gname);
				}
			}
		}
		return uniqueSeq;
	}
	
	public static void populateHapAmbNames(Map<String, String> hapNames,
			File hapAmbFile) {
		String[] lines = FileManager.readTextFile(hapAmbFile).split("\n");
		for (String line : lines) {
			if (line.trim().length() == 0)
				continue;
			
			String[] items = line.trim().split("\\s+");

			String gname = items[0].trim();
			for (int i = 1; i < items.length; i++) {
				hapNames.put(items[i].trim(), gname);
			}
		}
	}

}
