/*
 * Reads three FASTA files whose sequences sit on single lines. For each allele named in the third
 * file, it joins a left part from the first file, ten X characters, and the tail of the second
 * file's sequence followed by the third's. The fifth argument, A or C, selects how each part is
 * cut. Alleles missing from the second file borrow the sequence of the closest-named allele whose
 * sequence has no '*'. The result goes to the fifth argument plus -bridge68.fa in the output
 * directory.
 */
package fenreTix;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class GenerateACbridge68 {


	@SuppressWarnings("unused")
	public static void main(String[] args) throws Exception {
		// Arguments in order: exon 6-7 file, intron 7 file, exon 8 file, output directory, and a
		// header that also names the output file.
		File inputExon67 = new File(args[0]);
		File inputIntron7 = new File(args[1]);
		File inputExon8 = new File(args[2]);
		File output = new File(args[3]);

		String header =args[4];


		Map<String, String> seq67 = getSequences(inputExon67);

		Map<String, String> intron7 = getSequences(inputIntron7);

		Map<String, String> seq8 = getSequences(inputExon8);


		Map<String, String> seq678 = new LinkedHashMap<String, String>();

		combineAndCutSequences(seq67, intron7, seq8, seq678, header);

		writeFastaOutput(seq678, new File(output, header+"-bridge68.fa"));

	}





	/**
	 * Sequences still containing '*' are reported but written anyway; the written path is printed
	 * afterwards.
	 */
	private static void writeFastaOutput(Map<String, String> seq, File outfile) {
		StringBuilder sb = new StringBuilder();

		for (String name: seq.keySet()){
			sb.append(">").append(name).append("\n");

			if (seq.get(name).indexOf("*")>=0){
				System.out.println(name+" contains unknown char ");
			}

			sb.append(seq.get(name)).append("\n");
		}

		FileManager.writeTextFile(outfile, sb.toString(), true);

		System.out.println(outfile.getAbsolutePath());
	}

	private static void combineAndCutSequences(Map<String, String> seq67,
			Map<String, String> intron7, Map<String, String> seq8,
			Map<String, String> seq678, String header) {
		// Only names in the exon 8 file are considered. The third branch is reached only when a
		// name is absent from both other files, and the fourth only when exon67 alone lacks it.
		for (String name: seq8.keySet()) {
			if (seq67.containsKey(name)&&intron7.containsKey(name)) {

				// When intron7 is missing, the nearest allele's intron is borrowed. If none
				// exists, the allele is skipped.
				seq678.put(name, customTrim(seq67.get(name), intron7.get(name), seq8.get(name), header));
			}else if (seq67.containsKey(name)&&!intron7.containsKey(name)){
				String padding = getIntronPadding(name, intron7);
				if (padding!=null){
					seq678.put(name, customTrim(seq67.get(name), padding, seq8.get(name), header));
				}
			}else if (!intron7.containsKey(name)){
				System.out.println("No intron "+name);
			}else if (!seq67.containsKey(name)){
				System.out.println(name);
			}
		}

	}

	/**
	 * For A, left is exon67 before its first run of ten X, or all of it if there is none, and the
	 * last 125 intron characters are kept. For C, left is all of exon67 and 70 intron characters
	 * are kept, e.g. chars 230–299 of a 300-character intron. A shorter intron throws
	 * StringIndexOutOfBoundsException. Only A and C are handled.
	 */
	private static String customTrim(String exon67, String intron7, String exon8, String header) {
		

		String left = null;
		String right = null;

		if (header.equals("A")) {
			left = exon67.split("XXXXXXXXXX")[0];

			right = intron7.substring(intron7.length() - 125, intron7.length())+ exon8;
		}else if (header.equals("C")) {
			left = exon67;

			right = intron7.substring(intron7.length() -70, intron7.length())+ exon8;

		}

		return left+"XXXXXXXXXX"+right;
	}

	/**
	 * Uses the same right-to-left prefix search as the alignment extractor, but checks the whole
	 * sequence for '*'. It is called only for names missing from intron7, so the allele itself
	 * never matches.
	 */
	public static String getClosestPaddingAllele(String alleleName, Map<String, String> allSeq) {

		String[] nameElements = alleleName.split(":");

		for (int fieldCount = 1; fieldCount < nameElements.length; fieldCount++) {
			String searchName = "";
			for (int i = 0; i < nameElements.length-fieldCount; i++) {
				if (searchName.length()>0){
					searchName += ":"+nameElements[i];
				}else {
					searchName = nameElements[i];
				}
			}

			for (String type: allSeq.keySet()){
				if (type.startsWith(searchName+":")){

					String seq = allSeq.get(type);

					if (seq.indexOf("*")<0){
						return type;
					}

				}
			}
		}

		return null;
	}

	private static String getIntronPadding(String name,
			Map<String, String> intron7) {

		String paddName = getClosestPaddingAllele(name, intron7);

		if (paddName!=null){
			System.out.println(name+" -> "+paddName);

			return intron7.get(paddName);
		}else {
			System.out.println("!!!!!!! No close memeber for "+name);

			return null;
		}

	}


	/**
	 * Takes the line after each '>' line as the whole sequence; a header on the last line throws
	 * ArrayIndexOutOfBoundsException, and a repeated name overwrites the earlier one.
	 */
	private static Map<String, String> getSequences(File fastaFile) {
		Map<String, String> sequences = new LinkedHashMap<String, String>();

		String[] lines = FileManager.readTextFile(fastaFile).split("\n");

		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length()!=0&&lines[i].trim().startsWith(">")) {
				String name = lines[i].trim().substring(1);
				String sequence = lines[i+1].trim();
				sequences.put(name, sequence);
			}
		}

		return sequences;
	}

	private static void outputAmb(Map<String, String> seq, File outfile) {
		StringBuilder sb = new StringBuilder();

		Map<String, List<String>> seqName = new LinkedHashMap<String, List<String>>();

		for (String name: seq.keySet()) {
			if (!seqName.containsKey(seq.get(name))) {
				seqName.put(seq.get(name), new ArrayList<String>());
			}
			seqName.get(seq.get(name)).add(name);
		}

		for (String sequence: seqName.keySet()) {
			if (seqName.get(sequence).size()>1) {
				sb.append(createOutput(seqName.get(sequence))).append("\n");
			}
		}

		FileManager.writeTextFile(outfile, sb.toString(), true);
	}

	private static String createOutput(List<String> list) {
		String out = list.get(0)+"R";

		for (String n: list){
			out += "\t"+n;
		}

		return out;
	}
}
