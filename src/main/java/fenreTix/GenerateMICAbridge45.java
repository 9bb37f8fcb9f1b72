/*
 * Cuts a bridge from exon 4 and exon 5 for each allele, joins them with ten X characters, and
 * writes it as header-bridge45.fa. The exon 4 length of the first allele kept becomes a reference
 * length. Shorter exon 4 sequences have their cut adjusted so the bridge ends at the same
 * position.
 */
package fenreTix;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class GenerateMICAbridge45 {

	public static void main(String[] args) throws Exception {
		File input = new File(args[0]);
		File output = new File(args[1]);
		String header = args[2];

		File exon4	= new File(input, header + "-exon4.fa");
		File exon5	= new File(input, header + "-exon5.fa");

		File bridge45		= new File(output, header + "-bridge45.fa");

		Map<String, String> seq4 = getSequences(exon4);
		Map<String, String> seq5 = getSequences(exon5);

		Map<String, String> seq45 = new LinkedHashMap<String, String> ();
		Map<String, String> bridgeSeq45 = new LinkedHashMap<String, String> ();


		combineAndCutSequences(seq4, seq5, seq45, bridgeSeq45);

		writeFastaOutput(bridgeSeq45, bridge45);


	}

	private static void writeFastaOutput(Map<String, String> seq, File outfile) {
		StringBuilder sb = new StringBuilder();
		for(String name : seq.keySet()){
			sb.append(">").append(name).append("\n");
			sb.append(seq.get(name)).append("\n");
		}
		FileManager.writeTextFile(outfile, sb.toString(), true);
	}

	private static void combineAndCutSequences(Map<String, String> seq4, Map<String, String> seq5, Map<String, String> seq45, Map<String, String> bridgeSeq45) {
		// Set once from the first allele kept, so input order decides the reference length.
		int standardLen = 0;
		for(String name : seq4.keySet()){
			if(name.indexOf("sudo") > 0){
				continue;
			}
			if(!seq5.containsKey(name)){
				continue;
			}
			if(standardLen == 0){
				standardLen = seq4.get(name).length();
			}
			seq45.put(name, seq4.get(name) + seq5.get(name));
			// With a reference length of 280, the cut ends at 280 − 65 = 215. A 277-character exon
			// 4 gets end 62 and also stops at 215. Longer sequences keep end 65 and so stop later.
			int end = 65;
			if(seq4.get(name).length() < standardLen){
				end = end - (standardLen - seq4.get(name).length());
				System.out.println(name + " " + end);
			}
			// Takes exon 4 from index 27 to the adjusted end, then exon 5 minus its last 32
			// characters. An exon 4 too short to pass index 27 after the adjustment makes
			// substring throw.
			bridgeSeq45.put(name, seq4.get(name).substring(27, seq4.get(name).length() - end) + "XXXXXXXXXX" + seq5.get(name).substring(0, seq5.get(name).length() - 32));
		}
	}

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


	/**
	 * Each distinct sequence becomes one key in insertion order, holding every name that shares
	 * it.
	 */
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

	private static String createOutput(List<String> equalSilversequence){
		String out = equalSilversequence.get(0) + "R";
		for(String n : equalSilversequence){
			out = out + "\t" + n;
		}
		return out;
	}



}
