/*
 * Cuts a bridge from the tail of exon 2 and the head of exon 3 for each allele, joins them with
 * ten X characters, and writes the result as header-bridge23.fa. main reads header-exon2.fa and
 * header-exon3.fa from the input directory. combineAndCutSequences fills both a full exon 2+3 map
 * and the bridge map, and only the bridge map is passed to writeFastaOutput.
 */
package fenreTix;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class GenerateMICAbridge23 {

	public static void main(String[] args) throws Exception {
		File input = new File(args[0]);
		File output = new File(args[1]);
		String header = args[2];

		File exon2	= new File(input, header + "-exon2.fa");
		File exon3	= new File(input, header + "-exon3.fa");

		File bridge23		= new File(output, header + "-bridge23.fa");
		File bridge23Hap		= new File(output, header + "-bridge23-hap-amb.txt");

		Map<String, String> seq2 = getSequences(exon2);
		Map<String, String> seq3 = getSequences(exon3);

		Map<String, String> seq23 = new LinkedHashMap<String, String> ();
		Map<String, String> bridgeSeq23 = new LinkedHashMap<String, String> ();


		combineAndCutSequences(seq2, seq3, seq23, bridgeSeq23);

		writeFastaOutput(bridgeSeq23, bridge23);


	}

	private static void writeFastaOutput(Map<String, String> seq, File outfile) {
		StringBuilder sb = new StringBuilder();
		for(String name : seq.keySet()){
			sb.append(">").append(name).append("\n");
			sb.append(seq.get(name)).append("\n");
		}
		FileManager.writeTextFile(outfile, sb.toString(), true);
	}

	private static void combineAndCutSequences(Map<String, String> seq2, Map<String, String> seq3, Map<String, String> seq23, Map<String, String> bridgeSeq23) {

		for(String name : seq2.keySet()){
			// An allele whose name has "sudo" after the first character, or that is absent from
			// exon 3, gets no entry in either map.
			if(name.indexOf("sudo") > 0 || !seq3.containsKey(name)){
				continue;
			}
			// Names missing from exon 3 are skipped above.
			seq23.put(name, seq2.get(name) + seq3.get(name));

			// Keeps exon 2 from index 67 onward and exon 3 minus its last 159 characters. For
			// example, a 250-character exon 2 gives 183 characters and a 276-character exon 3
			// gives 117. An exon 2 shorter than 67 or an exon 3 shorter than 159 characters makes
			// substring throw.
			bridgeSeq23.put(name, seq2.get(name).substring(67) + "XXXXXXXXXX" + seq3.get(name).substring(0, seq3.get(name).length() - 159));
		}
	}

	/**
	 * Reads only the single line after each header, and a duplicate name keeps its last record.
	 */
	private static Map<String, String> getSequences(File fastaFile) {
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for(int i = 0 ; i < lines.length; i++){
			if(lines[i].trim().length() != 0 && lines[i].trim().startsWith(">")){
				String name = lines[i].trim().substring(1);
				String sequence = lines[i + 1].trim();
				sequences.put(name, sequence);
			}
		}
		return sequences;
	}


	private static void outputAmb(Map<String, String> seq, File outfile){
		StringBuilder sb = new StringBuilder();
		Map<String, List<String>> seqName = new LinkedHashMap<String, List<String>>(); 
		for(String name : seq.keySet()){
			if(!seqName.containsKey(seq.get(name))){
				seqName.put(seq.get(name), new ArrayList<String>());
			}
			seqName.get(seq.get(name)).add(name);
		}
		for(String sequence : seqName.keySet()){
			if(seqName.get(sequence).size() > 1){
				sb.append(createOutput(seqName.get(sequence))).append("\n");
			}

		}
		FileManager.writeTextFile(outfile, sb.toString(), true);
	}

	/**
	 * Writes the first name plus "R", then all names of the group, each separated by a tab.
	 */
	private static String createOutput(List<String> equalSilversequence){
		String out = equalSilversequence.get(0) + "R";
		for(String n : equalSilversequence){
			out = out + "\t" + n;
		}
		return out;
	}



}
