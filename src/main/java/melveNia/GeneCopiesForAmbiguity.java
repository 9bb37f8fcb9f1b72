/*
 * For each line of an ambiguity file, compares every pair of tab-separated genotypes and prints
 * the genes whose copy numbers differ. A genotype is two haplotype names joined by '+'. Each name
 * is looked up in the gene content map read by ResolveGeneContent, and every character of the
 * returned string counts as one copy of that gene. Differences are printed with the label the
 * symbol map gives that character.
 */
package melveNia;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import misc.FileManager;

public class GeneCopiesForAmbiguity {

	public static void main(String[] args) throws Exception {
		File geneContentFile = new File(args[0]);
		File ambiguityFile = new File(args[1]);
		File symbolFile = new File(args[2]);

		Map<String, String> geneContentMap = ResolveGeneContent.parseGeneContent(geneContentFile);

		Map<String, String> geneSymbolMap = ResolveGeneContent.parseGeneSymbol(symbolFile);

		String[] ambiguities = FileManager.readTextFile(ambiguityFile).split("\n");

		detectGeneCopyDifference(ambiguities, geneContentMap, geneSymbolMap);

	}

	private static void detectGeneCopyDifference(String[] ambiguities, Map<String, String> geneContentMap,
			Map<String, String> geneSymbolMap) {
		String[] pairs = null;
		for (String ambiguity : ambiguities) {
			pairs = ambiguity.trim().split("\t");

			System.out.println("---------------------------");
			String pair1, pair2;
			
			// Covers every unordered pair once: three genotypes give comparisons 0-1, 0-2 and 1-2,
			// and a single genotype gives none.
			for (int pos1 = 0; pos1 < pairs.length - 1; pos1++) {
				pair1 = pairs[pos1];
				for (int pos2 = pos1 + 1; pos2 < pairs.length;  pos2++) {
					pair2 = pairs[pos2];
					
					System.out.println("compare " + pair1 + " with " + pair2 );
					comparePairs(pair1, pair2, geneContentMap, geneSymbolMap);
				}
			}
		}
	}

	private static void comparePairs(String pair1, String pair2, Map<String, String> geneContentMap,
			Map<String, String> geneSymbolMap) {
		Map<String, Integer> map1 = getGeneCopyMap(pair1, geneContentMap);
		Map<String, Integer> map2 = getGeneCopyMap(pair2, geneContentMap);

		// Sizes differ when one genotype has a gene the other lacks; the loop below counts such a
		// gene as zero copies in the genotype that lacks it.
		if (map1.size() != map2.size())
			System.out.println("error occur!!!");

		Set<String> genes = new HashSet<String>(map1.keySet());
		genes.addAll(map2.keySet());
		for (String gene : genes) {
			int count1 = map1.containsKey(gene) ? map1.get(gene).intValue() : 0;
			int count2 = map2.containsKey(gene) ? map2.get(gene).intValue() : 0;
			if (count1 != count2) {
				System.out.println("** Diff " + geneSymbolMap.get(gene) + " " + count1 + " " + count2);
			}
		}
	}

	/**
	 * The pair must contain '+' and both haplotype names must be in the map. Example: "h1+h2" with
	 * contents "AB" and "AAC" gives A=3, B=1, C=1.
	 */
	private static Map<String, Integer> getGeneCopyMap(String pair, Map<String, String> geneContentMap) {
		Map<String, Integer> map = new HashMap<String, Integer>();

		String[] haps = pair.trim().split("\\+");

		String hap1 = geneContentMap.get(haps[0]);
		String hap2 = geneContentMap.get(haps[1]);

		collect(hap1, map);
		collect(hap2, map);

		return map;
	}

	/**
	 * Each character adds one copy to its own entry, so the order within the string doesn't
	 * matter.
	 */
	private static void collect(String hap, Map<String, Integer> map) {
		String gene;
		for (int i = 0; i < hap.length(); i++) {
			gene = String.valueOf(hap.charAt(i));
			if (!map.containsKey(gene)) {
				map.put(gene, 1);
			} else {
				map.put(gene, map.get(gene) + 1);
			}
		}
	}

}
