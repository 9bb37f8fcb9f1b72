/*
 * Reads a FASTA file in which each header line is followed by its whole sequence on one line. Each
 * sequence is split into an exon2 part and an exon3 part, normally at character 270. For listed
 * names whose length is not 546, the split falls at a per-letter motif instead. Each record goes
 * to three FASTA outputs: exon2, exon3, and both parts joined by ten X characters. Names are also
 * grouped by identical exon2 and identical exon3 text, and every group with two or more names
 * becomes a line in a per-part ambiguity file.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class CreateExon23Amb {
	/**
	 * Default split point: the first 270 characters form exon2 and the rest form exon3, so a
	 * 546-character sequence splits 270/276.
	 */
	private static final int EXON_BOUNDARY = 270;
	/**
	 * Expects three arguments in order: the input FASTA path, an output directory that already
	 * exists, and a locus name used as the prefix of every output file name.
	 */
	public static void main(String[] args) throws Exception {
		File exon23FastaFile = new File(args[0]);
		File outputDir = new File(args[1]);
		String locusName = new String(args[2]);
		
		List<String> exonspecial = loadExonspecial();
		//seperate exon2, exon3; amb for exon2, exon3, 5 single fa
		createAmbFiles(exon23FastaFile, outputDir, locusName, exonspecial);
	}
	
	/**
	 * Builds the names whose sequences get a motif-based split point when their length is not 546.
	 * Lookup uses List.contains, so a name must match an entry character for character, and a
	 * repeated entry changes nothing.
	 */
	private static List<String> loadExonspecial() {
		List<String> exonspecial = new ArrayList<String>();
		exonspecial.add("A*01:15N");
		exonspecial.add("A*01:16N");
		exonspecial.add("A*01:123N");
		exonspecial.add("A*02:94N");
		exonspecial.add("A*02:125N");
		exonspecial.add("A*02:250N");
		exonspecial.add("A*02:301N");
		exonspecial.add("A*03:03N");
		exonspecial.add("A*03:36N");
		exonspecial.add("A*11:52Q");
		exonspecial.add("A*11:78N");
		exonspecial.add("A*11:99N");
		exonspecial.add("A*A*11:180N");
		exonspecial.add("A*23:11N");
		exonspecial.add("A*23:38N");
		exonspecial.add("A*24:36N");
		exonspecial.add("A*24:45N");
		exonspecial.add("A*24:86N");
		exonspecial.add("A*24:158N");
		exonspecial.add("A*24:222N");
		exonspecial.add("A*24:232N");
		exonspecial.add("A*24:252N");
		exonspecial.add("A*26:11N");
		exonspecial.add("A*26:25N");
		exonspecial.add("A*30:70N");
		exonspecial.add("A*30:73N");
		exonspecial.add("A*30:78N");
		exonspecial.add("A*32:56N");
		exonspecial.add("A*68:18N");
		exonspecial.add("A*74:12N");
		
		exonspecial.add("A*24:294Q");
		exonspecial.add("A*03:200Q");
		exonspecial.add("A*11:180N");
		exonspecial.add("A*24:294Q");
		
		exonspecial.add("G*01:05N");
		exonspecial.add("J*01:01:01:07");
		exonspecial.add("K*01:01:01:01");
		exonspecial.add("K*01:01:01:02");
		exonspecial.add("K*01:01:01:03");
		exonspecial.add("K*01:01:01:04");
		exonspecial.add("K*01:02");
		exonspecial.add("K*01:03");
		exonspecial.add("L*01:01:01:01");
		exonspecial.add("L*01:01:01:02");
		exonspecial.add("L*01:01:01:03");
		exonspecial.add("L*01:01:02");
		exonspecial.add("L*01:02");
		
		exonspecial.add("B*07:67N");
		exonspecial.add("B*08:08N");
		exonspecial.add("B*13:07N");
		exonspecial.add("B*13:63N");
		exonspecial.add("B*15:79N");
		exonspecial.add("B*15:111N");
		exonspecial.add("B*15:149N");
		exonspecial.add("B*15:246N");
		exonspecial.add("B*15:262N");
		exonspecial.add("B*27:66N");
		exonspecial.add("B*35:53N");
		exonspecial.add("B*35:145N");
		exonspecial.add("B*39:25N");
		exonspecial.add("B*40:142N");
		exonspecial.add("B*40:155:01N");
		exonspecial.add("B*40:155:02N");
		exonspecial.add("B*40:216N");
		exonspecial.add("B*40:256N");
		exonspecial.add("B*40:265N");
		exonspecial.add("B*44:52N");
		exonspecial.add("B*44:138Q");
		exonspecial.add("B*51:118N");
		exonspecial.add("B*51:149N");
		exonspecial.add("B*54:05N");
		exonspecial.add("B*58:10N");
		exonspecial.add("B*58:17N");
		
		exonspecial.add("B*46:41N");
		exonspecial.add("B*37:42N");
		exonspecial.add("B*15:304N");
		exonspecial.add("B*14:41N");
		exonspecial.add("B*39:97N");
		
		exonspecial.add("C*03:46");
		exonspecial.add("C*05:07N");
		exonspecial.add("C*05:51Q");
		exonspecial.add("C*06:16N");
		exonspecial.add("C*07:32N");
		exonspecial.add("C*07:33N");
		exonspecial.add("C*07:150Q");
		exonspecial.add("C*08:36N");
		exonspecial.add("C*12:84N");

		exonspecial.add("C*01:86N");
		exonspecial.add("C*05:99N");
		exonspecial.add("C*06:116N");
		exonspecial.add("C*07:347N");
		exonspecial.add("C*08:88N");
		exonspecial.add("C*08:89N");
		exonspecial.add("C*15:84Q");
		
		exonspecial.add("C*01:98N");
		exonspecial.add("C*02:92N");
		exonspecial.add("C*05:113N");
		exonspecial.add("C*07:393N");
		exonspecial.add("C*15:105Q");
		return exonspecial;
	}

	/**
	 * Makes one pass over the FASTA, appending each record to the three output builders and to two
	 * maps from segment text to the names sharing it. The five files are written only after the
	 * whole input has been read.
	 */
	private static void createAmbFiles(File fastaFile, File outputDir, String locusName, List<String> exonspecial) {
		
		Map<String, List<String>> seq2 = new LinkedHashMap<String, List<String>>();
		Map<String, List<String>> seq3 = new LinkedHashMap<String, List<String>>();
		Map<String, List<String>> seq23 = new LinkedHashMap<String, List<String>>();
		StringBuilder fastaBuilder2 = new StringBuilder();
		StringBuilder fastaBuilder3 = new StringBuilder();
		StringBuilder fastaBuilder23 = new StringBuilder();
		
		// A multi-line sequence is not joined: only the line right after a header is read, and a
		// header on the last line throws ArrayIndexOutOfBoundsException at lines[i+1].
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i = 0; i < lines.length; i++ ) {
			if ( lines[i].trim().length() == 0) continue;
			// Only header lines start a record; sequence lines are passed over here because each
			// one is read through lines[i+1].
			if (!lines[i].trim().startsWith(">")) continue;
			
			String name = lines[i].trim().substring(1);
			String sequence = lines[i+1].trim();
			// A sequence shorter than 270 characters throws StringIndexOutOfBoundsException here.
			String exon2 = sequence.substring(0, EXON_BOUNDARY);
			String exon3 = sequence.substring(EXON_BOUNDARY);
			// Ten X characters mark the join between the two segments in the combined record.
			String exon23 = exon2 + "XXXXXXXXXX" +exon3;
			
			// Only listed names are re-split; an unlisted name of any other length still splits at
			// 270, and every name whose length differs from 546 is printed.
			if ( sequence.length() != 546) {//some of exon2 sequence is not 270bp
				System.out.println(name);
				if ( exonspecial.contains(name) ) {//exon2 sequence is not 270bp
					// Starting from the default means a name whose first letter matches no branch
					// keeps the 270 split. indexOf returns -1 when the motif is absent, and the
					// range check below rejects that value.
					int index = EXON_BOUNDARY;
					if ( name.startsWith("A") ) {
						index  = sequence.indexOf("GTTCTCACACC");
					} else if ( name.startsWith("B") ) {
						index = sequence.indexOf("GGTCTCACA");
					} else if ( name.startsWith("C") ) {
						index = sequence.indexOf("GGTCTCAC");
					} else if ( name.startsWith("G") ) {
						index = sequence.indexOf("GTTCTCATACC");
					} else if ( name.startsWith("J") ) {
						index = sequence.indexOf("CGTATCACATCCTCC");
					} else if ( name.startsWith("K") ) {
						index = sequence.indexOf("GGTCTAACA");
					} else if ( name.startsWith("L") ) {
						index = sequence.indexOf("GTTCTCACACCATC");
					}
					// A motif position is used only when it lies in 240..300. For example, an A
					// name whose motif sits at 273 gets an exon2 of 273 characters, while -1 or
					// 310 prints wrong boundary and keeps the 270 split computed above.
					if ( index < 240 || index > 300 ) {
						System.out.println("wrong boundary " + name);
					} else {
						System.out.println(index);
						exon2 = sequence.substring(0, index);
						exon3 = sequence.substring(index);
						exon23 = exon2 + "XXXXXXXXXX" +exon3;
					}
				}
			}
			
			// The three FASTA outputs keep input order, and a name repeated in the input is
			// written again each time.
			fastaBuilder2.append(">").append(name).append("\n").append(exon2).append("\n");
			fastaBuilder3.append(">").append(name).append("\n").append(exon3).append("\n");
			fastaBuilder23.append(">").append(name).append("\n").append(exon23).append("\n");
			// Groups names by identical segment text. LinkedHashMap keeps the groups in first-seen
			// order, and each name list is in input order.
			if ( !seq2.containsKey(exon2)) {
				seq2.put(exon2, new ArrayList<String>());
			}
			if ( !seq3.containsKey(exon3)) {
				seq3.put(exon3, new ArrayList<String>());
			}
			seq2.get(exon2).add(name);
			seq3.get(exon3).add(name);
		}
		
		// Only segments shared by two or more names produce a line, so an input in which every
		// segment is unique yields empty ambiguity files.
		String amb2 = creatAmbData(seq2);
		String amb3 = creatAmbData(seq3);
		File f2 = new File(outputDir, locusName + "-exon2-hap-amb.txt");
		File f3 = new File(outputDir, locusName + "-exon3-hap-amb.txt");
		File fa2 = new File(outputDir, locusName + "-exon2.fa");
		File fa3 = new File(outputDir, locusName + "-exon3.fa");
		File fa23 = new File(outputDir, locusName + "-exon23.fa");
		FileManager.writeTextFile(f2, amb2, true);
		FileManager.writeTextFile(f3, amb3, true);
		FileManager.writeTextFile(fa2, fastaBuilder2.toString(), true);
		FileManager.writeTextFile(fa3, fastaBuilder3.toString(), true);
		FileManager.writeTextFile(fa23, fastaBuilder23.toString(), true);
	}

	/**
	 * Writes one tab-separated line per shared sequence: the first name with R appended, then
	 * every name including the first, then a trailing tab. For example, names X and Y give XR, X,
	 * Y separated by tabs. Single-name groups are dropped.
	 */
	private static String creatAmbData(Map<String, List<String>> seq) {
		StringBuilder builder = new StringBuilder();
		for ( String s: seq.keySet()) {
			List<String> names = seq.get(s);
			if ( names.size()> 1) {
				builder.append(names.get(0)).append("R").append("\t");
				for ( String name: names) {
					builder.append(name).append("\t");
				}
				builder.append("\n");
			}
		}
		
		return builder.toString();
	}
	
	

	/**
	 * Writes a copy of the FASTA to a temporary file. A name found in hapAmbNames is replaced by
	 * its group name, and only the first member's record of each group is kept; names outside the
	 * map pass through unchanged. The file is deleted when the JVM exits, so it can only be used
	 * within the same run.
	 */
	private static File organizeFastaByHap(Map<String, String> hapAmbNames,
			File fastaFile) throws Exception {
		
		File tmpFn = File.createTempFile("seq", "fasta");
		tmpFn.deleteOnExit();
		StringBuilder builder = new StringBuilder();
		List<String> existAmbTypes = new ArrayList<String>();
		
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if ((lines[i].trim().length() == 0) || !lines[i].trim().startsWith(">") )continue;

			String name = lines[i].trim().substring(1);
			String sequence = lines[i + 1].trim();
			if (!hapAmbNames.containsKey(name)) {
				builder.append(lines[i].trim()).append("\n");
				builder.append(sequence).append("\n");	
			} else {
				String gname = hapAmbNames.get(name);
				// existAmbTypes records the groups already written; List.contains makes each check
				// linear in the number of groups.
				if (!existAmbTypes.contains(gname)) {
					builder.append(">").append(gname).append("\n");
					builder.append(sequence).append("\n");
					existAmbTypes.add(gname);
				}
			}
		}
		FileManager.writeTextFile(tmpFn, builder.toString(), true);
		
		return tmpFn;
	}
	
	/**
	 * Maps every token after the first on a line to that first token. A line XR X Y adds X to XR
	 * and Y to XR, a line with one token adds nothing, and a name listed on two lines keeps the
	 * later group.
	 */
	private static void populateHapAmbNames(Map<String, String> hapNames,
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
