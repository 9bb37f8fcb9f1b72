/*
 * For each allele, takes its sequence from the header plus -exon2.fa without the first 80
 * characters and its sequence from -exon3.fa without the last 80. The two parts are joined by ten
 * X characters and written to the header plus -bridge23.fa.
 */
package fenreTix;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class GenerateBridge23 {
	
	static int TRIM_SIZE = 80;

	public static void main(String[] args) throws Exception {
		File input = new File(args[0]);
		File output = new File(args[1]);

		String header =args[2];

		File exon2 = new File(input, header+"-exon2.fa");
		File exon3 = new File(input, header+"-exon3.fa");

		File bridge23 = new File(output, header+"-bridge23.fa");

		Map<String, String> seq2 = Tools.getSequences(exon2);
		Map<String, String> seq3 = Tools.getSequences(exon3);

		Map<String, String> bridgeSeq23 = new LinkedHashMap<String, String>();

		combineAndCutSequences(seq2, seq3, bridgeSeq23);

		writeFastaOutput(bridgeSeq23, bridge23);
	}

	private static void writeFastaOutput(Map<String, String> seq, File outfile) {
		StringBuilder sb = new StringBuilder();

		for (String name: seq.keySet()){
			sb.append(">").append(name).append("\n");
			sb.append(seq.get(name)).append("\n");
		}

		FileManager.writeTextFile(outfile, sb.toString(), true);
	}

	private static void combineAndCutSequences(Map<String, String> seq2,
			Map<String, String> seq3, Map<String, String> bridgeSeq23) {

		for (String name: seq2.keySet()) {
			// Names containing "sudo" after their first character are skipped, and alleles missing
			// from exon 3 are only reported.
			if (name.indexOf("sudo")>0){
				continue;
			}

			if (seq3.get(name)!=null) {
				// E.g. exons of 270 and 276 characters give 190 + 10 + 196 = 396 characters; a
				// sequence shorter than 80 throws StringIndexOutOfBoundsException.
				bridgeSeq23.put(name, seq2.get(name).substring(TRIM_SIZE)+"XXXXXXXXXX"+seq3.get(name).substring(0, seq3.get(name).length()-TRIM_SIZE));
			}else {
				System.out.println(name+" no exon3");
			}
		}


	}

}
