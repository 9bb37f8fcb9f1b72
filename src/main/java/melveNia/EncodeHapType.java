/*
 * Turns a CSV of per-haplotype gene copy numbers into a FASTA-style file. Each haplotype becomes a
 * ">name" line followed by gene symbols, each repeated once per copy. parseHeader maps column
 * indexes START-1 to END-1 (2 to 18) to gene names, and parseSymbol reads a tab-separated
 * gene-to-symbol key. main sums each row's copies per gene name before formatSymbols writes them.
 */
package melveNia;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class EncodeHapType {
	private static final Integer START = 3;
	private static final Integer END = 19;

	public static void main(String[] args) throws Exception {
		File hapFile = new File(args[0]);
		File keyFile = new File(args[1]);
		File encodeFile = new File(args[2]);

		String[] haps = FileManager.readTextFile(hapFile).split("\n");

		// parse header
		Map<Integer, String> headers = parseHeader(haps[0]);

		// parse symbol
		Map<String, String> symbols = parseSymbol(keyFile);

		StringBuilder output = new StringBuilder();

		String[] info = null;
		for (int i = 1; i < haps.length; i++) {
			System.out.println(haps[i]);
			// The -1 limit keeps trailing empty fields, so blank copy cells at the row's end still
			// exist and parse as 0.
			info = haps[i].split(",", -1);

			if (info[0].trim().length() == 0)
				continue;

			Map<String, Integer> geneCount = new LinkedHashMap<String, Integer>();

			String gene;
			int count;
			for (int j = START - 1; j < END; j++) {
				gene = headers.get(j);
				count = parseCopies(info[j]);

				// Columns that share a header name are summed, e.g. two columns holding 1 each
				// give 2.
				if (!geneCount.containsKey(gene)) {
					geneCount.put(gene, count);
				} else {
					geneCount.put(gene, geneCount.get(gene) + count);
				}
			}

			output.append(">").append(info[0]).append("\n");
			output.append(formatSymbols(geneCount, symbols)).append("\n");
		}

		FileManager.writeTextFile(encodeFile, output.toString(), true);
	}

	/**
	 * Genes follow their first appearance in the header. A gene with count 2 and symbol Q adds
	 * "QQ", and a gene missing from the key appends "null".
	 */
	private static String formatSymbols(Map<String, Integer> geneCount, Map<String, String> symbols) {
		StringBuilder line = new StringBuilder();

		int count;
		for (String gene : geneCount.keySet()) {
			count = geneCount.get(gene);

			if (count == 0)
				continue;
			
			for (int i = 0; i < count; i++)
				line.append(symbols.get(gene));
		}

		System.out.println(line.toString());
		return line.toString();
	}

	private static int parseCopies(String value) {
		if (value.trim().length() == 0)
			return 0;

		return Integer.valueOf(value.trim());
	}

	private static Map<String, String> parseSymbol(File keyFile) {
		Map<String, String> symbols = new LinkedHashMap<String, String>();

		String[] lines = FileManager.readTextFile(keyFile).split("\n");
		String[] info = null;

		for (String line : lines) {
			info = line.split("\t");
			symbols.put(info[0].trim(), info[1].trim());
		}

		return symbols;
	}

	private static Map<Integer, String> parseHeader(String header) {
		Map<Integer, String> headers = new LinkedHashMap<Integer, String>();

		String[] info = header.split(",");
		for (int i = START - 1; i < END; i++) {
			headers.put(i, info[i]);
		}

		return headers;
	}
}
