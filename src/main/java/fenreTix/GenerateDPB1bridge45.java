/*
 * Builds one bridge sequence per allele from exon 4, parts of intron 4 and exon 5, joined around a
 * run of ten X characters, and writes the results as FASTA. main reads the three single-line FASTA
 * inputs into name-keyed maps. combineAndCutSequences then walks the exon 5 names and fills an
 * insertion-ordered output map, which writeFastaOutput writes into the output directory. An allele
 * without its own intron borrows one through getIntronPadding, which tries a name-prefix lookup,
 * then a match on the first name field, then the first intron in the file.
 */
package fenreTix;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class GenerateDPB1bridge45 {

	/**
	 * Expects five arguments in order: the exon 4 FASTA, the exon 5 FASTA, the intron 4 FASTA, the
	 * output directory, and the header string. The header names the output file and selects the
	 * cut rule in customTrim.
	 */
	public static void main(String[] args) throws Exception {
		File exon4 = new File(args[0]);
		File exon5 = new File(args[1]);
		File intron4 = new File(args[2]);
		File output = new File(args[3]);
		String header = args[4];

		File exon45		= new File(output, header + "-bridge45.fa");

		Map<String, String> seq4 = getSequences(exon4);
		Map<String, String> seq5 = getSequences(exon5);
		Map<String, String> intron4seq = getSequences(intron4);
		
		Map<String, String> seq45 = new LinkedHashMap<String, String> ();

		combineAndCutSequences(seq4, seq5, intron4seq, seq45, header);

		writeFastaOutput(seq45, exon45);

	}

	private static void writeFastaOutput(Map<String, String> seq, File outfile) {
		StringBuilder sb = new StringBuilder();
		for(String name : seq.keySet()){
			sb.append(">").append(name).append("\n");
			// A "*" in a sequence only triggers a console warning, and the record is still
			// written.
			if(seq.get(name).indexOf("*") >= 0){
				System.out.println(name + " contains unknown char ");
			}
			sb.append(seq.get(name)).append("\n");
		}
		FileManager.writeTextFile(outfile, sb.toString(), true);
		System.out.println(outfile.getAbsolutePath());
	}

	private static void combineAndCutSequences(Map<String, String> seq4, Map<String, String> seq5, Map<String, String> intron4, Map<String, String> seq45, String header) {

		// Output order follows the exon 5 file. An allele absent from exon 4 is never emitted: it
		// is printed after "No intron" when its intron is also absent, and otherwise printed by
		// name alone.
		for(String name : seq5.keySet()){
			if(seq4.containsKey(name) && intron4.containsKey(name)){
				seq45.put(name, customTrim(seq4.get(name), intron4.get(name), seq5.get(name), header));
			}
			else if(seq4.containsKey(name)){
				seq45.put(name, customTrim(seq4.get(name), getIntronPadding(name, intron4), seq5.get(name), header));
			}
			else if(!intron4.containsKey(name)){
				System.out.println("No intron " + name);
			}
			else if(!seq4.containsKey(name)){
				System.out.println(name);
			}
		}
	}

	/**
	 * For DPB1, left is exon 4 plus the first 62 intron characters, and right is the last 204
	 * intron characters plus exon 5. For DQB1, left is intron characters 15 to 237 with no exon 4,
	 * and right is the last 152 intron characters plus exon 5. For example, a 1000-character DPB1
	 * intron contributes substring(796, 1000) to right. The intron must be non-null and at least
	 * 204 (DPB1) or 238 (DQB1) characters long, or substring throws. Any other header leaves both
	 * halves null, so "null" appears on each side of the X run.
	 */
	private static String customTrim(String seq4, String intron4, String exon5, String header) {
		String left = null;
		String right = null;
		if(header.equals("DPB1")){
			left = seq4 + intron4.substring(0, 62);
			right = intron4.substring(intron4.length() - 204, intron4.length()) + exon5;
		}
		else if(header.equals("DQB1")){
			left = intron4.substring(15, 238);
			right = intron4.substring(intron4.length() - 152, intron4.length()) + exon5;
		}
		return left + "XXXXXXXXXX" + right;
	}

	private static String getIntronPadding(String name, Map<String, String> intron4) {
		String paddName = GenerateACbridge68.getClosestPaddingAllele(name, intron4);
		if(paddName != null){
			System.out.println(name + " -> " + paddName);
			return intron4.get(paddName);
		}
		
		// The second try compares first colon fields, and the name's field drops its last
		// character when it is six or more characters long. For example, "DPB1*104:01" gives
		// "DPB1*10", which matches key "DPB1*105:01" because each key always loses its last
		// character.
		String baseElements = name.split(":")[0];
		if(baseElements.length() >= 6){
			baseElements = baseElements.substring(0, baseElements.length() - 1);
		}
		
		for(String type : intron4.keySet()){
			String thisBaseElements = type.split(":")[0];
			thisBaseElements = thisBaseElements.substring(0, thisBaseElements.length() - 1);
			
			if((baseElements.equals(thisBaseElements))){
				System.out.println(name + " -> " + type);
				return intron4.get(type);
			}
		}
		// no close allele found, fall back to the first intron sequence
		Iterator<String> i = intron4.keySet().iterator();
		if(i.hasNext()){
			String t = i.next();
			System.out.println(name + " -> " + t);
			return intron4.get(t);
		}
		else{
			System.out.println("!!!!!!! No close memeber for " + name);
		}
		
		
		return null;
	}

	/**
	 * Strips trailing colon fields one at a time, longest prefix first: "A*01:01:01:02" searches
	 * "A*01:01:01:", then "A*01:01:", then "A*01:". Within each prefix, the first key in map order
	 * whose sequence has no "*" wins, and this can be the allele itself. A name with no colon
	 * returns null without searching.
	 */
	public static String getClosestPaddingAllele(String alleleName, Map<String, String> allSeq){
		String[] nameElements = alleleName.split(":");
		for(int fieldCount = 1; fieldCount < nameElements.length; fieldCount++){
			String searchName = "";
			for(int i = 0; i < nameElements.length - fieldCount; i++){
				if(searchName.length() > 0){
					searchName = searchName + ":" + nameElements[i];
				}
				else{
					searchName = nameElements[i];
				}
			}
			// match here
			for(String type : allSeq.keySet()){
				if(type.startsWith(searchName + ":")){
					String seq = allSeq.get(type);
					if(seq.indexOf("*") < 0){
						return type;
					}
				}
			}
		}
		return null;
	}

	private static Map<String, String> getSequences(File fastaFile) {
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		// Each header's sequence is only the trimmed line right after it, and a later duplicate
		// name overwrites the earlier one.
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
	 * Groups names by identical sequence and writes one createOutput line for each group of two or
	 * more names.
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

	/**
	 * Writes the first name plus "R", then every name including the first, each separated by a
	 * tab: ["a","b"] gives "aR\ta\tb".
	 */
	private static String createOutput(List<String> equalSilversequence){
		String out = equalSilversequence.get(0) + "R";
		for(String n : equalSilversequence){
			out = out + "\t" + n;
		}
		return out;
	}



}
