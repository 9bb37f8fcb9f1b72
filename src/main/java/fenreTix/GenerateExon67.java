/*
 * Joins each allele's exon 6 and exon 7 sequences with ten X characters between them and writes
 * the result as header-exon67.fa. main reads header-exon6.fa and header-exon7.fa from the input
 * directory, plus a pad map from the fourth argument. When an allele has no exon 7 of its own,
 * combineAndCutSequences uses the pad entry's "7" value as the name of a substitute exon 7.
 */
package fenreTix;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class GenerateExon67 {

	public static void main(String[] args) throws Exception {
		File input = new File(args[0]);
		File output = new File(args[1]);
		String header = args[2];
		
		File padFile = new File(args[3]);


		File exon6	= new File(input, header + "-exon6.fa");
		File exon7	= new File(input, header + "-exon7.fa");

		File exon67		= new File(output, header + "-exon67.fa");

		Map<String, Map<String, String>> pad = ExtractFastaAllExonAllGene.getPadInfo(padFile);
		
		Map<String, String> seq6 = getSequences(exon6);
		Map<String, String> seq7 = getSequences(exon7);
		
		Map<String, String> seq67 = new LinkedHashMap<String, String> ();

		combineAndCutSequences(seq6, seq7, seq67, pad);

		writeFastaOutput(seq67, exon67);
		

	}

	private static void writeFastaOutput(Map<String, String> seq, File outfile) {
		StringBuilder sb = new StringBuilder();
		for(String name : seq.keySet()){
			sb.append(">").append(name).append("\n");
			sb.append(seq.get(name)).append("\n");
		}
		FileManager.writeTextFile(outfile, sb.toString(), true);
		System.out.println(outfile.getAbsolutePath());
	}

	private static void combineAndCutSequences(Map<String, String> seq6, Map<String, String> seq7, Map<String, String> seq67,
			Map<String, Map<String, String>> pad) {
		System.out.println("No exon 7: ");
		for(String name : seq6.keySet()){
			// Because the test is indexOf > 0, names containing "sudo" are skipped unless the
			// match starts at the very first character.
			if(name.indexOf("sudo") > 0){
				continue;
			}

			if(seq7.containsKey(name)){
				seq67.put(name, seq6.get(name) + "XXXXXXXXXX" + seq7.get(name));
			}
			else if(pad.containsKey(name) && seq7.containsKey(pad.get(name).get("7"))){
				seq67.put(name, seq6.get(name) + "XXXXXXXXXX" + seq7.get(pad.get(name).get("7")));
			}
			else{
				System.out.println(name);
			}
		}
	}


	/**
	 * Only the line after each header is read, so a record spread over several lines keeps just
	 * its first line.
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


}
