/*
 * Turns tab-separated read counts into per-gene presence calls and copy numbers for one sample.
 * Raw counts are parsed into KirCount objects. Count points are then corrected with allele counts
 * and grouped into gene/exon summaries keyed as "genes[-neg][+pos]-exonN". analyzeGenePresence
 * gives each gene in KirConstants.KIR_GENES its single-gene summaries, checks control exons, and
 * marks each gene present or absent. The determint* methods then read the present flags,
 * possible-copy lists and exon-4 or exon-9 counts from a KirSample's KirGeneResult objects, and
 * set copies by comparing counts between genes, against half a 3DL3 count, or against control
 * samples chosen by the collect* methods. All state lives in those mutable results, so presence
 * must be set before any copy method runs.
 */
package selroVan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KirUtils {
	public static final String COUNT = "Count";

	/**
	 * Fills existing KirCount objects from one header row and one data row of tab-separated text;
	 * nothing is created or returned. The data row needs at least as many tab fields as the
	 * header, or counts[i] throws ArrayIndexOutOfBoundsException. Example: header
	 * "id\t2DL1-exon4\t3DL2" with row "s1\t120(0.5)\t80" sets 2DL1 to 120 and 3DL2 to 80.
	 */
	public static void readInCount(String header, String input,
			List<KirCount> kirCounts) {

		String[] counts = input.split("\t");
		String[] names = header.split("\t");

		// Index starts at 1, so the first column of both rows is never read as a count.
		for (int i = 1; i < names.length; i++) {
			String name = names[i].trim();
			int count = formatCount(counts[i].trim());
			
			loadKirCount(name, count, kirCounts);
		}

	}

	/**
	 * The header name loses its "-exon" suffix before the case-insensitive match, so "2DL1-exon4"
	 * updates the KirCount named "2dl1". Only the first match in the list is set, and a name with
	 * no match is dropped without error.
	 */
	private static void loadKirCount(String name, int count, List<KirCount> kirCounts) {
		for(KirCount kirCount: kirCounts){
			if(kirCount.getName().equalsIgnoreCase(name.split("-exon")[0])){
				kirCount.setCount(count);
				break;
			}
		}
	}

	/**
	 * Keeps the text before the first "(", so "57(0.3)" and "57" both give 57. Non-numeric or
	 * empty text makes Integer.valueOf throw NumberFormatException.
	 */
	private static int formatCount(String entry) {
		String[] num = entry.split("\\(");
		return Integer.valueOf(num[0]);
	}

	/**
	 * Groups count points by generateKeyName and builds one summary per key. The LinkedHashMap
	 * keeps the summaries in the order each key first appears in the input. Each summary holds the
	 * key text before "-exon" as its gene names, the text after it as its exon, the integer mean
	 * of its points' counts, and the grouped points themselves. calculateCountPoint must run
	 * first, because the mean reads each point's corrected count.
	 */
	public static List<KirGeneExonCountSummary> summarizeCountPoints(
			List<KirGeneExonCountPoint> kirCountsPoints) {

		List<KirGeneExonCountSummary> geneExonSummaries = new ArrayList<>();

		Map<String, List<KirGeneExonCountPoint>> orderedCountPoints = new LinkedHashMap<>();

		for (KirGeneExonCountPoint point : kirCountsPoints) {
			String keyName = generateKeyName(point);
			if (!orderedCountPoints.containsKey(keyName)) {
				orderedCountPoints.put(keyName,
						new ArrayList<KirGeneExonCountPoint>());
			}

			orderedCountPoints.get(keyName).add(point);
		}

		for (String name : orderedCountPoints.keySet()) {
			KirGeneExonCountSummary summary = new KirGeneExonCountSummary();
			// The allele suffixes stay in the gene names: key "3DS1+3DL1*054-exon4" gives gene
			// names "3DS1+3DL1*054" and exon "4".
			summary.setGeneNames(name.split("-exon")[0]);
			summary.setSingleGene(testSingleGene(orderedCountPoints.get(name)));
			summary.setExon(name.split("-exon")[1]);
			summary.setCount(averageCount(orderedCountPoints.get(name)));
			summary.setSupportingKirCountPoint(orderedCountPoints.get(name));

			geneExonSummaries.add(summary);
		}

		return geneExonSummaries;
	}

	// only the first point decides whether the key covers a single gene
	private static boolean testSingleGene(List<KirGeneExonCountPoint> points) {
		for (KirGeneExonCountPoint point : points) {
			// indexOf must be greater than 0, so a "+" at the very start of the genes text does
			// not mark the key as multi-gene. An empty list falls through and counts as a single
			// gene.
			if (point.getGenes().indexOf("+") > 0) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Integer mean that truncates, so counts 10 and 11 give 10. Each list built in
	 * summarizeCountPoints holds at least one point, so the divisor is never zero there.
	 */
	private static int averageCount(List<KirGeneExonCountPoint> points) {
		int total = 0;
		for (KirGeneExonCountPoint point : points) {
			total += point.getCount();
		}
		return total / points.size();
	}

	/**
	 * Builds the grouping key: genes, then "-" and the "&"-joined negative alleles, then "+" and
	 * the "&"-joined positive alleles, then "-exon" and the exon. Example: genes "3DL1", negative
	 * ["3DL1*054"], exon 4 gives "3DL1-3DL1*054-exon4", the key the 3DL1 copy methods later look
	 * up. Points that share genes and exon but differ in allele lists land in separate groups.
	 */
	private static String generateKeyName(KirGeneExonCountPoint point) {
		StringBuilder keyName = new StringBuilder();
		keyName.append(point.getGenes());

		if (point.getUnknownNegativeAlleles() != null
				&& point.getUnknownNegativeAlleles().size() > 0) {
			String negNames = listToString(point.getUnknownNegativeAlleles());
			keyName.append("-").append(negNames);
		}

		if (point.getUnknownPositiveAlleles() != null
				&& point.getUnknownPositiveAlleles().size() > 0) {
			String posNames = listToString(point.getUnknownPositiveAlleles());
			keyName.append("+").append(posNames);
		}

		keyName.append("-exon").append(point.getExon());

		return keyName.toString();
	}

	/**
	 * Appends "&" after every allele and then cuts the last character, so ["a","b"] gives "a&b".
	 * Both callers pass only non-empty lists; an empty list would make substring(0, -1) throw.
	 */
	private static String listToString(List<String> alleles) {
		StringBuilder    builder = new StringBuilder();
		for(String allele: alleles){
			builder.append(allele).append("&");
		}

		return builder.toString().substring(0, builder.toString().length() -1);
	}

	/**
	 * Rewrites each point's count in place as the gene count, plus the summed negative-allele
	 * averages, minus the summed positive-allele averages. Example: gene count 100, negative
	 * averages totalling 20 and positive totalling 30 give 90. A null or empty allele map adds
	 * nothing, and the result can go below zero.
	 */
	public static void calculateCountPoint(
			List<KirGeneExonCountPoint> kirCountsPoints) {

		for (KirGeneExonCountPoint point : kirCountsPoints) {
			int initialCount = point.getGeneCount().getCount();

			int negCount = 0;
			int posCount = 0;

			if (point.getNegativeAllelesCount() != null
					&& point.getNegativeAllelesCount().size() > 0) {
				negCount = getAlleleAverageCount(point
						.getNegativeAllelesCount());
			}
			if (point.getPositiveAllelesCount() != null
					&& point.getPositiveAllelesCount().size() > 0) {
				posCount = getAlleleAverageCount(point
						.getPositiveAllelesCount());

			}

			int correctedCount = initialCount + negCount - posCount;
			point.setCount(correctedCount);
		}

	}

	/**
	 * Adds one truncated average per allele key. Example: allele A with counts [10, 13] gives 11,
	 * allele B with [4] gives 4, so the total is 15. Each allele's list must be non-empty, or the
	 * integer division throws ArithmeticException.
	 */
	private static int getAlleleAverageCount(
			Map<String, List<KirCount>> countMap) {

		int negCount = 0;
		for (String allele : countMap.keySet()) {
			List<KirCount> alleleCounts = countMap.get(allele);
			int total = 0;
			for (KirCount kc : alleleCounts) {
				total += kc.getCount();
			}
			int average = total / alleleCounts.size();
			negCount += average;
		}

		return negCount;
	}

	/**
	 * Runs in three steps. First it builds a result for each gene in KIR_GENES order from the
	 * single-gene summaries whose names start with that gene. Then it runs the control-exon check,
	 * which also fills controlCounts. Last it calls each gene present or absent. The prefix match
	 * means a gene's map also holds allele-suffixed keys, such as "3DL1-3DL1*054-exon4" under
	 * 3DL1.
	 */
	public static Map<String, KirGeneResult> analyzeGenePresence(
			List<KirGeneExonCountSummary> geneExonSummaries) {
		Map<String, KirGeneResult> results = new LinkedHashMap<>();

		for (String gene : KirConstants.KIR_GENES) {
			KirGeneResult result = new KirGeneResult();
			result.setGeneName(gene);

			Map<String, KirGeneExonCountSummary> supportingsExons = collectSupportingSites(
					geneExonSummaries, gene, false);

			result.setSupportingExonCounts(supportingsExons);

			results.put(gene, result);
		}

		// Filled by qcFrameGenes with the control count for each exon string, or -1 where the
		// control exon failed; testPN later reads it.
		Map<String, Integer> controlCounts = new HashMap<>();
		boolean typable = qcFrameGenes(results, controlCounts);

		// On a failed check the results still carry their supporting exons, but this method never
		// sets a present flag on them.
		if (!typable) {
			System.out.println("QC failed, can't analyze this sample");
			return results;
		}

		for (String gene : KirConstants.KIR_GENES) {
			KirGeneResult result = results.get(gene);
			testPN(result.getSupportingExonCounts(), controlCounts, result);

			System.out.println(gene + " " + result.isPresent());

			for (String name : result.getSupportingExonCounts().keySet()) {

				System.out.println("\t"
						+ name
						+ " "
						+ result.getSupportingExonCounts().get(name)
								.getCount());
			}
		}

		return results;

	}

	/**
	 * For each exon-to-control-gene pair from generateRefCountmap, reads the summary stored under
	 * controlGene + "-" + KirConstants.EXON + exon in that gene's supporting map. Every such key
	 * must be present, or getCount is called on null. Exon "9" is held to COUNT_QC_MIN_EXON9 and
	 * every other exon to COUNT_QC_MIN.
	 */
	private static boolean qcFrameGenes(Map<String, KirGeneResult> results,
			Map<String, Integer> controlCounts) {

		Map<String, String> controls = KirConstants.generateRefCountmap();

		for (String exon : controls.keySet()) {
			String controlGene = controls.get(exon);

			Map<String, KirGeneExonCountSummary> geneExons = results.get(
					controlGene).getSupportingExonCounts();
			KirGeneExonCountSummary geneExon = geneExons.get(controlGene
					+ "-" + KirConstants.EXON + exon);

			if (exon.equals("9")
					&& geneExon.getCount() < KirConstants.COUNT_QC_MIN_EXON9) {
				System.out.println("exon" + exon + " controlGene "
						+ controlGene + " count=" + geneExon.getCount());
				// -1 marks the exon as failed, which sends testPN to its fixed threshold of 50 for
				// that exon.
				controlCounts.put(exon, -1);
			} else {
				if (!exon.equals("9")
						&& geneExon.getCount() < KirConstants.COUNT_QC_MIN) {
					System.out.println("exon" + exon + " controlGene "
							+ controlGene + " count=" + geneExon.getCount());
					controlCounts.put(exon, -1);
				} else {
					controlCounts.put(exon, geneExon.getCount());
				}
			}

		}

		// typable as long as at least one control exon passed QC
		for (int count : controlCounts.values()) {
			// Failed exons hold -1, so only exons that passed with a positive count make the
			// sample typable.
			if (count > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Has two modes. In combined mode a summary is taken only when its gene names equal the given
	 * text exactly. In the default mode a summary is taken when its names start with the gene and
	 * it is marked single-gene. Either way it is stored under geneNames + "-exon" + exon, which
	 * rebuilds the original grouping key, so no two summaries share a map key.
	 */
	public static Map<String, KirGeneExonCountSummary> collectSupportingSites(
			List<KirGeneExonCountSummary> geneExonSummaries, String gene,
			boolean forCombinedGenes) {
		Map<String, KirGeneExonCountSummary> supportingsExons = new HashMap<>();

		for (KirGeneExonCountSummary summary : geneExonSummaries) {
			if (forCombinedGenes && summary.getGeneNames().equals(gene)) {
				supportingsExons.put(
						summary.getGeneNames() + "-exon" + summary.getExon(),
						summary);
				continue;
			}
			if (!forCombinedGenes && summary.getGeneNames().startsWith(gene)
					&& summary.isSingleGene()) {
				supportingsExons.put(
						summary.getGeneNames() + "-exon" + summary.getExon(),
						summary);
			}
		}
		return supportingsExons;
	}

	/**
	 * Decides presence for each supporting exon, then passes the per-exon votes to setPN. Each key
	 * must end in one exon digit that is also a key of controlCounts, because a missing entry
	 * cannot unbox to int. Example: "2DL1-exon4" is read as exon "4".
	 */
	private static void testPN(
			Map<String, KirGeneExonCountSummary> supportingsExons,
			Map<String, Integer> controlCounts, KirGeneResult result) {
		KirConstants.generateRefCountmap();

		Map<String, Boolean> exonPNs = new HashMap<>();

		for (String geneExon : supportingsExons.keySet()) {

			String exonNum = geneExon.substring(geneExon.length() - 1);

			int controlCount = controlCounts.get(exonNum);
			// When this exon's control failed, the call falls back to a fixed threshold: present
			// only if the count is above 50.
			if (controlCount < 0) {
				if (supportingsExons.get(geneExon).getCount() > 50) {
					exonPNs.put(geneExon, true);
				} else {
					exonPNs.put(geneExon, false);
				}
				continue;
			}

			// The thresholds use integer division of the control count. With a control of 400, a
			// count above 100 is present. A count of 51 to 100 is present only if it also beats
			// COUNT_QC_MIN/2. Otherwise the count must beat both 40 and 50, and the gene must have
			// just this one exon.
			if (supportingsExons.get(geneExon).getCount() > controlCount / 4) {
				exonPNs.put(geneExon, true);
			} else {
				if (supportingsExons.get(geneExon).getCount() > controlCount / 8 && supportingsExons.get(geneExon).getCount() > KirConstants.COUNT_QC_MIN/2 ) {
					exonPNs.put(geneExon, true);
				} else {
					// The last tier applies only to a gene with a single supporting exon, so that
					// a lone weak exon is still called present when its count is above 50.
					if (supportingsExons.size() == 1
							&& supportingsExons.get(geneExon).getCount() > controlCount / 10
							&& supportingsExons.get(geneExon).getCount() > 50) {
						exonPNs.put(geneExon, true);
					} else {
						exonPNs.put(geneExon, false);
					}
				}
			}

		}

		setPN(exonPNs, result);

	}

	/**
	 * Reduces the per-exon votes to their distinct values, so the HashMap's iteration order does
	 * not affect the outcome.
	 */
	private static void setPN(Map<String, Boolean> exonPNs, KirGeneResult result) {
		List<Boolean> p = new ArrayList<>();

		for (String geneExon : exonPNs.keySet()) {
			if (!p.contains(exonPNs.get(geneExon))) {
				p.add(exonPNs.get(geneExon));
			}
		}

		// No votes means the gene had no supporting exons; it is marked absent and gets a copy
		// warning rather than a presence warning.
		if (p.size() == 0) {
			result.setPresent(false);
			result.addCopyWarnings("can't decide PN for "
					+ result.getGeneName());
		} else if (p.size() == 1) {
			result.setPresent(p.get(0));
		} else {
			System.out
					.println("********** " + KirConstants.INCONSISTANT_EXON_PN);

			// Mixed votes are resolved as present, and a presence warning records the
			// disagreement.
			result.setPresent(true);
			result.addPnWarnings(KirConstants.INCONSISTANT_EXON_PN);
		}
	}

	/**
	 * Needs present flags already set by analyzeGenePresence. It returns unchanged when fewer than
	 * two of 3DL1, 3DS1 and 3DL2 are present. If all three are present it uses the three-gene
	 * method; if exactly two are, it uses the pair method with 3DL3 as the reference.
	 */
	public static void determint3DL13DS13DL2Copy(KirSample sample) {
		Map<String, KirGeneResult> results = sample.getGeneResult();

		if (noRatioPattern(results.get("3DL1").isPresent(), results.get("3DS1")
				.isPresent(), results.get("3DL2").isPresent()))
			return;

		if (results.get("3DL1").isPresent() && results.get("3DS1").isPresent()
				&& results.get("3DL2").isPresent()) {

			ratioThree3DLgenes(results);
		} else {
			ratioTwo3DL3DSgenes(results);
		}
	}

	/**
	 * Reads exon-4 counts under fixed keys, including the allele-suffixed 3DL1 and 3DS1 keys and
	 * 3DL3-exon4; all four entries must exist or getCount is called on null. It tests only the two
	 * present genes and leaves the absent one's copy untouched.
	 */
	private static void ratioTwo3DL3DSgenes(Map<String, KirGeneResult> results) {
		List<Integer> copies3DL1 = results.get("3DL1").getPossibleCopies();
		List<Integer> copies3DS1 = results.get("3DS1").getPossibleCopies();
		List<Integer> copies3DL2 = results.get("3DL2").getPossibleCopies();

		int count3DL1 = results.get("3DL1").getSupportingExonCounts()
				.get("3DL1-3DL1*054-exon4").getCount();
		int count3DS1 = results.get("3DS1").getSupportingExonCounts()
				.get("3DS1+3DL1*054-exon4").getCount();
		int count3DL2 = results.get("3DL2").getSupportingExonCounts()
				.get("3DL2-exon4").getCount();

		int count3DL3 = results.get("3DL3").getSupportingExonCounts()
				.get("3DL3-exon4").getCount();

		System.out.println("*******" + copies3DL1.toString() + ":"
				+ copies3DS1.toString() + ":" + copies3DL2.toString());
		System.out.println("......." + count3DL1 + ":" + count3DS1 + ":"
				+ count3DL2);
		System.out.println(".......count3DL3=" + count3DL3);

		// If every gene already has exactly one possible copy there is nothing to resolve, so
		// nothing is changed.
		if (copies3DL1.size() == 1 && copies3DS1.size() == 1
				&& copies3DL2.size() == 1) {
			return;
		}

		// 3DL3 is taken as the two-copy control
		int controlOneCopyCount = count3DL3 / 2;
		// Each value is an estimated copy count. Example: 3DL3 count 400 gives 200 per copy, so a
		// 3DL1 count of 210 gives 1.05. The division is in float, so a 3DL3 count below 2 gives a
		// divisor of 0 and yields Infinity or NaN rather than an exception.
		float num3DL1 = (float) count3DL1 / controlOneCopyCount;
		float num3DS1 = (float) count3DS1 / controlOneCopyCount;
		float num3DL2 = (float) count3DL2 / controlOneCopyCount;

		List<Integer> copies = new ArrayList<>();

		if (!results.get("3DL1").isPresent()) {
			getTwoGeneCopy(count3DS1, count3DL2, num3DS1, num3DL2, copies,
					copies3DS1, copies3DL2, true);

			// getTwoGeneCopy leaves either zero or two entries. Index 0 belongs to the first gene
			// passed and index 1 to the second.
			if (copies.size() > 0) {
				results.get("3DS1").setCopy(copies.get(0));
				results.get("3DL2").setCopy(copies.get(1));
			}

		} else if (!results.get("3DS1").isPresent()) {

			getTwoGeneCopy(count3DL1, count3DL2, num3DL1, num3DL2, copies,
					copies3DL1, copies3DL2, true);

			if (copies.size() > 0) {
				results.get("3DL1").setCopy(copies.get(0));
				results.get("3DL2").setCopy(copies.get(1));
			}

		} else if (!results.get("3DL2").isPresent()) {

			getTwoGeneCopy(count3DL1, count3DS1, num3DL1, num3DS1, copies,
					copies3DL1, copies3DS1, true);

			if (copies.size() > 0) {
				results.get("3DL1").setCopy(copies.get(0));
				results.get("3DS1").setCopy(copies.get(1));
			}

		}

		// An empty list means no ratio band matched, or the chosen copies were not in the genes'
		// possible lists; the copies stay as they were.
		if (copies.size() == 0) {
			System.out.println(KirConstants.RATIO_CAN_NOT_DETERMIN
					+ " on 3DL1:3DS1:3DL2 ");
		} else {
			System.out.println("copy based on 3DL1:3DS1:3DL2 "
					+ results.get("3DL1").getCopy() + " "
					+ results.get("3DS1").getCopy() + " "
					+ results.get("3DL2").getCopy());
		}
	}

	/**
	 * Used when all three genes are present. A per-copy count comes from get3DL3DSOneCopyCount,
	 * and each gene's copy is then read from its own count by determineCopy.
	 */
	private static void ratioThree3DLgenes(Map<String, KirGeneResult> results) {
		List<Integer> copies3DL1 = results.get("3DL1").getPossibleCopies();
		List<Integer> copies3DS1 = results.get("3DS1").getPossibleCopies();
		List<Integer> copies3DL2 = results.get("3DL2").getPossibleCopies();

		int count3DL1 = results.get("3DL1").getSupportingExonCounts()
				.get("3DL1-3DL1*054-exon4").getCount();
		int count3DS1 = results.get("3DS1").getSupportingExonCounts()
				.get("3DS1+3DL1*054-exon4").getCount();
		int count3DL2 = results.get("3DL2").getSupportingExonCounts()
				.get("3DL2-exon4").getCount();

		System.out.println("*******" + copies3DL1.toString() + ":"
				+ copies3DS1.toString() + ":" + copies3DL2.toString());
		System.out.println("......." + count3DL1 + ":" + count3DS1 + ":"
				+ count3DL2);

		if (copies3DL1.size() == 1 && copies3DS1.size() == 1
				&& copies3DL2.size() == 1) {
			return;
		}

		// Computed only after the early return, so at most two genes here have a single possible
		// copy to contribute.
		int standartOneCopyCount = get3DL3DSOneCopyCount(copies3DL1, copies3DS1,
				copies3DL2, count3DL1, count3DS1, count3DL2);

		int copy3DL1 = determineCopy(standartOneCopyCount, count3DL1, copies3DL1);
		int copy3DS1 = determineCopy(standartOneCopyCount, count3DS1, copies3DS1);
		int copy3DL2 = determineCopy(standartOneCopyCount, count3DL2, copies3DL2);

		// Copies are stored only if all three genes got a fit. Otherwise none are set, and only
		// the first gene in 3DL1, 3DS1, 3DL2 order whose copy is 0 gets the warning.
		if (copy3DL1 > 0 && copy3DS1 > 0 && copy3DL2 > 0) {
			results.get("3DL1").setCopy(copy3DL1);
			results.get("3DS1").setCopy(copy3DS1);
			results.get("3DL2").setCopy(copy3DL2);
			System.out.println("copy based on 3DL1:3DS1:3DL2 " + copy3DL1 + " "
					+ copy3DS1 + " " + copy3DL2);
		} else {
			if (copy3DL1 == 0) {
				results.get("3DL1").addCopyWarnings(
						KirConstants.RATIO_CAN_NOT_DETERMIN + " on 3DL1:3DS1:3DL2");
			} else {
				if (copy3DS1 == 0) {
					results.get("3DS1").addCopyWarnings(
							KirConstants.RATIO_CAN_NOT_DETERMIN
									+ " on 3DL1:3DS1:3DL2");
				} else {
					if (copy3DL2 == 0) {
						results.get("3DL2").addCopyWarnings(
								KirConstants.RATIO_CAN_NOT_DETERMIN
										+ " on 3DL1:3DS1:3DL2");
					} 
				} 			
			}
		}

	}

	/**
	 * Averages count divided by copy across the genes that have exactly one possible copy, using
	 * integer division throughout. Example: 3DL1 [1] with count 180 and 3DL2 [2] with count 400
	 * give (180 + 200) / 2 = 190. If no gene qualifies, or the average truncates to 0, it uses the
	 * smallest of the three raw counts instead.
	 */
	private static int get3DL3DSOneCopyCount(List<Integer> copies3DL1,
			List<Integer> copies3DS1, List<Integer> copies3DL2, int count3DL1,
			int count3DS1, int count3DL2) {
		int standartOneCopyCount = 0;
		int total = 0;
		int count = 0;

		if (copies3DL1.size() == 1) {
			total += count3DL1 / copies3DL1.get(0);
			count++;
		}

		if (copies3DS1.size() == 1) {
			total += count3DS1 / copies3DS1.get(0);
			count++;
		}

		if (copies3DL2.size() == 1) {
			total += count3DL2 / copies3DL2.get(0);
			count++;
		}

		if (count == 0) {
			standartOneCopyCount = 0;
		} else {
			standartOneCopyCount = total / count;
		}

		if (standartOneCopyCount == 0) {
			standartOneCopyCount = Math.min(Math.min(count3DL1, count3DS1),
					count3DL2);
		}

		return standartOneCopyCount;
	}

	
	/**
	 * Same gate and dispatch as the 3DL method, applied to 2DL1, 2DS1 and 2DS4. 2DS4 copies set
	 * here can later feed determint2DS12DS35Copy.
	 */
	public static void determint2DL12DS12DS4Copy(KirSample sample) {
		Map<String, KirGeneResult> results = sample.getGeneResult();

		if (noRatioPattern(results.get("2DL1").isPresent(), results.get("2DS1")
				.isPresent(), results.get("2DS4").isPresent()))
			return;

		if (results.get("2DL1").isPresent() && results.get("2DS1").isPresent()
				&& results.get("2DS4").isPresent()) {

			ratioThree2DL2DSgenes(results);
		} else {
			ratioTwo2DL2DSgenes(results);
		}
	}

	/**
	 * Same steps as the 3DL pair method, but it reads the plain "gene-exon4" keys and still uses
	 * half the 3DL3 exon-4 count as the per-copy reference.
	 */
	private static void ratioTwo2DL2DSgenes(Map<String, KirGeneResult> results) {
		List<Integer> copies2DL1 = results.get("2DL1").getPossibleCopies();
		List<Integer> copies2DS1 = results.get("2DS1").getPossibleCopies();
		List<Integer> copies2DS4 = results.get("2DS4").getPossibleCopies();

		int count2DL1 = results.get("2DL1").getSupportingExonCounts()
				.get("2DL1-exon4").getCount();
		int count2DS1 = results.get("2DS1").getSupportingExonCounts()
				.get("2DS1-exon4").getCount();
		int count2DS4 = results.get("2DS4").getSupportingExonCounts()
				.get("2DS4-exon4").getCount();

		int count3DL3 = results.get("3DL3").getSupportingExonCounts()
				.get("3DL3-exon4").getCount();

		System.out.println("*******" + copies2DL1.toString() + ":"
				+ copies2DS1.toString() + ":" + copies2DS4.toString());
		System.out.println("......." + count2DL1 + ":" + count2DS1 + ":"
				+ count2DS4);
		System.out.println(".......count3DL3=" + count3DL3);

		if (copies2DL1.size() == 1 && copies2DS1.size() == 1
				&& copies2DS4.size() == 1) {
			return;
		}

		// 3DL3 is taken as the two-copy control
		int controlOneCopyCount = count3DL3 / 2;
		float num2DL1 = (float) count2DL1 / controlOneCopyCount;
		float num2DS1 = (float) count2DS1 / controlOneCopyCount;
		float num2DS4 = (float) count2DS4 / controlOneCopyCount;

		List<Integer> copies = new ArrayList<>();

		if (!results.get("2DL1").isPresent()) {
			getTwoGeneCopy(count2DS1, count2DS4, num2DS1, num2DS4, copies,
					copies2DS1, copies2DS4, true);

			if (copies.size() > 0) {
				results.get("2DS1").setCopy(copies.get(0));
				results.get("2DS4").setCopy(copies.get(1));
			}

		} else if (!results.get("2DS1").isPresent()) {

			getTwoGeneCopy(count2DL1, count2DS4, num2DL1, num2DS4, copies,
					copies2DL1, copies2DS4, true);

			if (copies.size() > 0) {
				results.get("2DL1").setCopy(copies.get(0));
				results.get("2DS4").setCopy(copies.get(1));
			}

		} else if (!results.get("2DS4").isPresent()) {

			getTwoGeneCopy(count2DL1, count2DS1, num2DL1, num2DS1, copies,
					copies2DL1, copies2DS1, true);

			if (copies.size() > 0) {
				results.get("2DL1").setCopy(copies.get(0));
				results.get("2DS1").setCopy(copies.get(1));
			}

		}

		if (copies.size() == 0) {
			System.out.println(KirConstants.RATIO_CAN_NOT_DETERMIN
					+ " on 2DL1:2DS1:2DS4 ");
		} else {
			System.out.println("copy based on 2DL1:2DS1:2DS4 "
					+ results.get("2DL1").getCopy() + " "
					+ results.get("2DS1").getCopy() + " "
					+ results.get("2DS4").getCopy());
		}
	}

	/**
	 * Turns two estimated copy values into a copy pair, or into nothing. The ratio num1/num2 falls
	 * into one of five bands: 0.7 to 1.3 means equal copies, 0.3 to 0.6 means 1:2, above 1.6 means
	 * 2:1, and the gaps leave the pair undecided. Example: num1 1.0 and num2 2.1 give a ratio of
	 * 0.48, so the result is [1, 2]. favorTwoCopy only moves the cut-offs used to tell 2:2 from
	 * 1:1.
	 */
	private static void getTwoGeneCopy(int count1, int count2, float num1,
			float num2, List<Integer> copies, List<Integer> copies1,
			List<Integer> copies2, boolean favorTwoCopy) {
		float ratio = num1 / num2;

		if (ratio > 0.7 && ratio < 1.3) {
			// For equal copies, a gene with a single possible copy fixes the pair. Example:
			// copies1 [2] gives [2, 2], whatever the estimates say.
			if (copies1.size() == 1 || copies2.size() == 1) {
				int copy = (copies1.size() == 1) ? copies1.get(0) : copies2
						.get(0);
				copies.add(copy);
				copies.add(copy);
			} else {
				// Example: num1 2.1 and num2 2.0 give a ratio of 1.05. With favorTwoCopy true, 2.1
				// > 1.3 gives [2, 2]; with false, the bar is 1.5, which it also passes.
				if (favorTwoCopy && (num1 > 1.3 || num2 > 1.3)) {
					copies.add(2);
					copies.add(2);
				} else if (!favorTwoCopy && (num1 > 1.5 || num2 > 1.5)) {
					copies.add(2);
					copies.add(2);
				} else {
					// 1:1 needs either estimate within 0.7 to 1.2, or within 0.7 to 1.3 when
					// favorTwoCopy is false. Estimates such as 1.35 and 1.4 fall between the 1:1
					// and 2:2 cut-offs and leave the pair undecided.
					if (favorTwoCopy
							&& ((num1 > 0.7 && num1 < 1.2) || (num2 > 0.7 && num2 < 1.2))) {
						copies.add(1);
						copies.add(1);
					} else {
					if (!favorTwoCopy && ((num1 > 0.7 && num1 < 1.3) || (num2 > 0.7 && num2 < 1.3))) {
						copies.add(1);
						copies.add(1);
					} else {
						System.out
								.println("ratio 1:1 or 2:2 "
										+ KirConstants.RATIO_CAN_NOT_DETERMIN
										+ count1 + " " + count2);
					}}
				}
			}
		} else if (ratio > 0.3 && ratio < 0.6) {
			// A ratio of 0.3 to 0.6 means the first gene has about half the copies of the second.
			copies.add(1);
			copies.add(2);
		} else if (ratio > 1.6) {
			// There is no upper bound, so a ratio of 5 also gives [2, 1]; a ratio of 1.3 to 1.6
			// falls to the undecided branch.
			copies.add(2);
			copies.add(1);
		} else {
			System.out.println(KirConstants.RATIO_CAN_NOT_DETERMIN + count1
					+ " " + count2);
		}

		// Each chosen copy must appear in its own gene's possible list, or the whole pair is
		// discarded. Callers therefore always see either zero or two entries.
		if (copies.size() > 0
				&& (!copies1.contains(copies.get(0)) || !copies2
						.contains(copies.get(1)))) {
			System.out.println(KirConstants.RATIO_CAN_NOT_DETERMIN
					+ " out of ruleset scoop " + count1 + " " + count2);
			copies.clear();
		}
	}

	private static void ratioThree2DL2DSgenes(Map<String, KirGeneResult> results) {
		List<Integer> copies2DL1 = results.get("2DL1").getPossibleCopies();
		List<Integer> copies2DS1 = results.get("2DS1").getPossibleCopies();
		List<Integer> copies2DS4 = results.get("2DS4").getPossibleCopies();

		int count2DL1 = results.get("2DL1").getSupportingExonCounts()
				.get("2DL1-exon4").getCount();
		int count2DS1 = results.get("2DS1").getSupportingExonCounts()
				.get("2DS1-exon4").getCount();
		int count2DS4 = results.get("2DS4").getSupportingExonCounts()
				.get("2DS4-exon4").getCount();

		int count3DL3 = results.get("3DL3").getSupportingExonCounts()
				.get("3DL3-exon4").getCount();

		System.out.println("*******" + copies2DL1.toString() + ":"
				+ copies2DS1.toString() + ":" + copies2DS4.toString());
		System.out.println("......." + count2DL1 + ":" + count2DS1 + ":"
				+ count2DS4);
		System.out.println(".......count3DL3=" + count3DL3);

		if (copies2DL1.size() == 1 && copies2DS1.size() == 1
				&& copies2DS4.size() == 1) {
			return;
		}

		// Unlike the 3DL method, the fallback reference is half the 3DL3 exon-4 count instead of
		// the smallest of the three counts.
		int standartOneCopyCount = get2DL2DSOneCopyCount(copies2DL1, copies2DS1,
				copies2DS4, count2DL1, count2DS1, count2DS4, count3DL3);

		int copy2DL1 = determineCopy(standartOneCopyCount, count2DL1, copies2DL1);
		int copy2DS1 = determineCopy(standartOneCopyCount, count2DS1, copies2DS1);
		int copy2DS4 = determineCopy(standartOneCopyCount, count2DS4, copies2DS4);

		if (copy2DL1 > 0 && copy2DS1 > 0 && copy2DS4 > 0) {
			results.get("2DL1").setCopy(copy2DL1);
			results.get("2DS1").setCopy(copy2DS1);
			results.get("2DS4").setCopy(copy2DS4);
			System.out.println("copy based on 2DL1:2DS1:2DS4 " + copy2DL1 + " "
					+ copy2DS1 + " " + copy2DS4);
		} else {
			if (copy2DL1 == 0) {
				results.get("2DL1").addCopyWarnings(
						KirConstants.RATIO_CAN_NOT_DETERMIN + " on 2DL1:2DS1:2DS4");
			} else {
				if (copy2DS1 == 0) {
					results.get("2DS1").addCopyWarnings(
							KirConstants.RATIO_CAN_NOT_DETERMIN
									+ " on 2DL1:2DS1:2DS4");
				} else {
					if (copy2DS4 == 0) {
						results.get("2DS4").addCopyWarnings(
								KirConstants.RATIO_CAN_NOT_DETERMIN
										+ " on 2DL1:2DS1:2DS4");
					} 
				} 			
			}
		}

	}

	// returns 0 when no copy number fits the count
	private static int determineCopy(int standartOneCopyCount, int count,
			List<Integer> copies2dl1) {
		// Float division, so a per-copy count of 0 gives Infinity or NaN. A single possible copy
		// is returned below without looking at num at all.
		float num = (float) count / standartOneCopyCount;

		if(copies2dl1.size()==1){
			return copies2dl1.get(0);
		}
		
		// Bands are 0.6 to 1.3 for one copy, 1.6 to 2.6 for two, and above 2.9 for three; each
		// applies only if that copy is possible. Values from 1.3 to 1.6 match no band.
		if (num > 0.6 && num < 1.3 && copies2dl1.contains(1)) {
			return 1;
		} else if (num > 1.6 && num < 2.6 && copies2dl1.contains(2)) {
			return 2;
		} else if (num > 2.9 && copies2dl1.contains(3)) {

			System.out.println(KirConstants.RATIO_RARE_DETECTED
					+ 3);
			return 3;
		} else if (num > 1.6
				&& copies2dl1.get(copies2dl1.size() - 1) == 2) {
			// Catches estimates above 1.6 that missed the other bands when the last possible copy
			// is 2. Example: per-copy 100, count 270, possible [1, 2] gives 2.7, which is not in
			// 1.6 to 2.6 and has no 3 allowed, so the result is 2.
			return 2;
		}else{
		System.out.println(KirConstants.RATIO_CAN_NOT_DETERMIN
				+ " on 2DL1:2DS1:2DS4 " + count + " "
				+ copies2dl1.toString());}
		
		return 0;
	}

	/**
	 * Same averaging as get3DL3DSOneCopyCount. If that gives 0, it uses half the 3DL3 count, which
	 * is still 0 when that count is below 2.
	 */
	private static int get2DL2DSOneCopyCount(List<Integer> copies2DL1,
			List<Integer> copies2DS1, List<Integer> copies2DS4, int count2DL1,
			int count2DS1, int count2DS4, int count3DL3) {
		int standartOneCopyCount;
		{
			int total = 0;
			int count = 0;

			if (copies2DL1.size() == 1) {
				total += count2DL1 / copies2DL1.get(0);
				count++;
			}

			if (copies2DS1.size() == 1) {
				total += count2DS1 / copies2DS1.get(0);
				count++;
			}

			if (copies2DS4.size() == 1) {
				total += count2DS4 / copies2DS4.get(0);
				count++;
			}

			if (count == 0) {
				standartOneCopyCount = 0;
			} else {
				standartOneCopyCount = total / count;
			}

			if (standartOneCopyCount == 0) {
				standartOneCopyCount = count3DL3 / 2;
			}
		}
		return standartOneCopyCount;
	}

	// true when fewer than two of the three genes are present
	private static boolean noRatioPattern(boolean present1, boolean present2,
			boolean present3) {
		// Any two absent flags return true, so three absent genes also count as having no pattern.
		if (!present1 && !present2) {
			return true;
		} else if (!present2 && !present3) {
			return true;
		} else if (!present1 && !present3) {
			return true;
		}
		return false;
	}

	/**
	 * Runs only when both 2DL4 and 2DL5 are present. The control samples should come from
	 * collect2DL5samples, because the control ratio divides by their called copies.
	 */
	public static void determint2DL5Copy(KirSample sample,
			List<KirSample> control2DL5samples) {
		Map<String, KirGeneResult> results = sample.getGeneResult();

		if (results.get("2DL4").isPresent() && results.get("2DL5").isPresent()) {
			ratio2DL45Lgenes(results, control2DL5samples);
		}
	}

	/**
	 * Uses exon-9 counts and scales the sample's 2DL5/2DL4 ratio by the control samples' per-copy
	 * ratio, so a value near 1 means equal copies. Example: control ratio 0.8, 2DL4 count 200,
	 * 2DL5 count 320 give 320 / 160 = 2.0, meaning 2DL5 has twice the copies of 2DL4.
	 */
	private static void ratio2DL45Lgenes(Map<String, KirGeneResult> results,
			List<KirSample> control2DL5samples) {
		List<Integer> copies2DL4 = results.get("2DL4").getPossibleCopies();
		List<Integer> copies2DL5 = results.get("2DL5").getPossibleCopies();

		int count2DL4 = results.get("2DL4").getSupportingExonCounts()
				.get("2DL4-exon9").getCount();
		int count2DL5 = results.get("2DL5").getSupportingExonCounts()
				.get("2DL5-exon9").getCount();

		float controlRatio2DL45 = get2DL45ControlRatio(control2DL5samples);
		float ratio2DL54 = (float) count2DL5
				/ (count2DL4 * controlRatio2DL45);

		System.out.println("*******copies 2DL4:2DL5="
				+ copies2DL4.toString() + ":" + copies2DL5.toString());
		System.out.println(".......count 2DL4:2DL5=" + count2DL4
				+ ":" + count2DL5);
		System.out.println("standard 1:1 ratio " + controlRatio2DL45
				+ " corrected sample ratio=" + ratio2DL54
				+ " based on sample size=" + control2DL5samples.size());

		// When both copies are already fixed, it only checks them and sets nothing. Expected
		// copy5/copy4 of 2 accepts ratios from 1.4 to 2.6 and otherwise prints an error line.
		if (copies2DL4.size() == 1 && copies2DL5.size() == 1) {
			int copy4 = copies2DL4.get(0);
			int copy5 = copies2DL5.get(0);

			if ((ratio2DL54 < 0.7 * copy5 / (1.0 * copy4))
					|| (ratio2DL54 > 1.3 * copy5 / (1.0 * copy4))) {
				System.out.println(KirConstants.RATIO_ERROR_DETECTED
						+ " ratio2DL54= " + ratio2DL54 + ", but copy4 = "
						+ copy4 + " copy5=" + copy5);
			}

			return;
		}

		// With one side known, the other is inferred: about 1 means the same copy, 1.6 to 2.5
		// means double, and 0.4 to 0.6 means half. Each is used only if the inferred copy is in
		// the unknown gene's possible list. Both inner blocks cannot run, because two single lists
		// returned above.
		if (copies2DL4.size() == 1 || copies2DL5.size() == 1) {
			if (copies2DL4.size() == 1) {
				int copy = copies2DL4.get(0);
				if (ratio2DL54 > 0.75 && ratio2DL54 < 1.25
						&& copies2DL5.contains(copy)) {
					results.get("2DL5").setCopy(copy);
				} else if (ratio2DL54 > 1.6 && ratio2DL54 < 2.5 && copy == 1
						&& copies2DL5.contains(2)) {
					results.get("2DL5").setCopy(copy * 2);
				} else if (ratio2DL54 > 1.6 && ratio2DL54 < 2.5 && copy == 2
						&& copies2DL5.contains(4)) {
					results.get("2DL5").setCopy(copy * 2);
				} else if (ratio2DL54 > 0.4 && ratio2DL54 < 0.6 && copy == 2
						&& copies2DL5.contains(1)) {
					results.get("2DL5").setCopy(copy / 2);
				} else {
					System.out.println(KirConstants.RATIO_CAN_NOT_DETERMIN);
				}
			}

			if (copies2DL5.size() == 1) {
				// Inferring 2DL4 from a known 2DL5 needs the double band to start at 1.7, not 1.6.
				int copy = copies2DL5.get(0);
				if (ratio2DL54 > 0.75 && ratio2DL54 < 1.25
						&& copies2DL4.contains(copy)) {
					results.get("2DL4").setCopy(copy);
				} else if (ratio2DL54 > 1.7 && ratio2DL54 < 2.5 && copy == 2
						&& copies2DL4.contains(1)) {
					results.get("2DL4").setCopy(copy / 2);
				} else if (ratio2DL54 > 0.4 && ratio2DL54 < 0.6 && copy == 1
						&& copies2DL4.contains(2)) {
					results.get("2DL4").setCopy(copy * 2);
				} else {
					System.out.println(KirConstants.RATIO_CAN_NOT_DETERMIN);
				}
			}

		} else {

			// With neither side known, only the 1:2 and 2:1 patterns are set. An equal ratio
			// leaves both copies unset.
			if (ratio2DL54 > 1.6 && ratio2DL54 < 2.5 && copies2DL5.contains(2)
					&& copies2DL4.contains(1)) {
				results.get("2DL4").setCopy(1);
				results.get("2DL5").setCopy(2);
			} else if (ratio2DL54 > 0.4 && ratio2DL54 < 0.6
					&& copies2DL5.contains(1) && copies2DL4.contains(2)) {

				results.get("2DL4").setCopy(2);
				results.get("2DL5").setCopy(1);
			} else {
				System.out.println("can't decide ccc ");
			}
		}

		System.out.println("copy based on 2DL4:2DL5 "
				+ results.get("2DL4").getCopy() + " "
				+ results.get("2DL5").getCopy());

	}
	
	public static void determint2DS2Copy(KirSample sample,
			List<KirSample> control2DS2samples) {
		Map<String, KirGeneResult> results = sample.getGeneResult();

		// Runs only when 2DS2 and 3DL2 are both present; the controls should come from
		// collect2DS2samples.
		if (results.get("2DS2").isPresent() && results.get("3DL2").isPresent()) {
			ratio2DS3DLgenes(results, control2DS2samples);
		}
	}

	/**
	 * Follows the same scheme as the 2DL4/2DL5 method, on exon-4 counts. Here the ratio is 3DL2
	 * over 2DS2, scaled by the controls' per-copy 3DL2/2DS2 ratio.
	 */
	private static void ratio2DS3DLgenes(Map<String, KirGeneResult> results,
			List<KirSample> control2DS2samples) {
		List<Integer> copies2DS2 = results.get("2DS2").getPossibleCopies();
		List<Integer> copies3DL2 = results.get("3DL2").getPossibleCopies();

		int count2DS2 = results.get("2DS2").getSupportingExonCounts()
				.get("2DS2-exon4").getCount();
		int count3DL2 = results.get("3DL2").getSupportingExonCounts()
				.get("3DL2-exon4").getCount();

		float controlRatio3DL2DS = get2DS3DLControlRatio(control2DS2samples);
		float ratio3DL2DS = (float) count3DL2
				/ (count2DS2  * controlRatio3DL2DS);

		System.out.println("*******copies 2DS2:3DL2="
				+ copies2DS2.toString() + ":" + 
				copies3DL2.toString());
		System.out.println(".......count 2DS2:3DL2="
				+ count2DS2  + ":"
				+ count3DL2);
		System.out.println("standard 1:1 ratio "
				+ controlRatio3DL2DS
				+ " corrected sample ratio=" + ratio3DL2DS
				+ " based on sample size=" + control2DS2samples.size());

		// Fixed copies are only checked. Example: copy2 1 and copy3 2 accept corrected ratios from
		// 1.4 to 2.6.
		if (copies2DS2.size() == 1 && copies3DL2.size() == 1) {
			int copy2 = copies2DS2.get(0);
			int copy3 = copies3DL2.get(0);

			if ((ratio3DL2DS < 0.7 * copy3 / (1.0 * copy2))
					|| (ratio3DL2DS > 1.3 * copy3 / (1.0 * copy2))) {
				System.out.println(KirConstants.RATIO_ERROR_DETECTED
						+ " ratio3DL2DS= " + ratio3DL2DS
						+ ", but copy2 = " + copy2 + " copy3=" + copy3);
			}

			return;
		}

		// Unlike the 2DL4/2DL5 method, a known 2DS2 copy of 2 is never doubled to 4 here.
		if (copies2DS2.size() == 1 || copies3DL2.size() == 1) {
			if (copies2DS2.size() == 1) {
				int copy = copies2DS2.get(0);
				if (ratio3DL2DS > 0.75 && ratio3DL2DS < 1.25
						&& copies3DL2.contains(copy)) {
					results.get("3DL2").setCopy(copy);
				} else if (ratio3DL2DS > 1.6 && ratio3DL2DS < 2.5
						&& copy == 1 && copies3DL2.contains(2)) {
					results.get("3DL2").setCopy(copy * 2);
				} else if (ratio3DL2DS > 0.4 && ratio3DL2DS < 0.6
						&& copy == 2 && copies3DL2.contains(1)) {
					results.get("3DL2").setCopy(copy / 2);
				} else {
					System.out.println(KirConstants.RATIO_CAN_NOT_DETERMIN);
				}
			}

			if (copies3DL2.size() == 1) {
				int copy = copies3DL2.get(0);
				if (ratio3DL2DS > 0.75 && ratio3DL2DS < 1.25
						&& copies2DS2.contains(copy)) {
					results.get("2DS2").setCopy(copy);
				} else if (ratio3DL2DS > 1.7 && ratio3DL2DS < 2.5
						&& copy == 2 && copies2DS2.contains(1)) {
					results.get("2DS2").setCopy(copy / 2);
				} else if (ratio3DL2DS > 0.4 && ratio3DL2DS < 0.6
						&& copy == 1 && copies2DS2.contains(2)) {
					results.get("2DS2").setCopy(copy * 2);
				} else {
					System.out.println(KirConstants.RATIO_CAN_NOT_DETERMIN);
				}
			}

		} else {

			// With neither side known, only the unequal 1:2 and 2:1 patterns are set.
			if (ratio3DL2DS > 1.6 && ratio3DL2DS < 2.5 && copies3DL2.contains(2)
					&& copies2DS2.contains(1)) {
				results.get("2DS2").setCopy(1);
				results.get("3DL2").setCopy(2);
			} else if (ratio3DL2DS > 0.4 && ratio3DL2DS < 0.6
					&& copies3DL2.contains(1) && copies2DS2.contains(2)) {

				results.get("2DS2").setCopy(2);
				results.get("3DL2").setCopy(1);
			} else {
				System.out.println(KirConstants.RATIO_CAN_NOT_DETERMIN);
			}
		}

		System.out.println("copy based on 2DS2:3DL2 "
				+ results.get("2DS2").getCopy() + " "
				+ results.get("3DL2").getCopy());

	}

	public static void determint2DP3DPCopy(KirSample sample,
			List<KirSample> controlAAsamples) {
		Map<String, KirGeneResult> results = sample.getGeneResult();

		// Runs only when 2DP1 and 3DP1 are both present; the controls should come from
		// collectAAsamples.
		if (results.get("2DP1").isPresent() && results.get("3DP1").isPresent()) {
			ratio2DP3DPgenes(results, controlAAsamples);
		}
	}

	private static void ratio2DP3DPgenes(Map<String, KirGeneResult> results,
			List<KirSample> controlAAsamples) {
		List<Integer> copies2DP1 = results.get("2DP1").getPossibleCopies();
		List<Integer> copies3DP1 = results.get("3DP1").getPossibleCopies();

		int count2DP1 = results.get("2DP1").getSupportingExonCounts()
				.get("2DP1-exon4").getCount();
		int count3DP1 = results.get("3DP1").getSupportingExonCounts()
				.get("3DP1-exon4").getCount();

		float controlRatio3DP2DP = get2DP3DPControlRatio(controlAAsamples);
		// A corrected ratio near 1 means 3DP1 and 2DP1 have the same copy number. The control
		// ratio is built from raw counts, not per-copy counts.
		float ratio3DP2DP = (float) count3DP1
				/ (count2DP1  * controlRatio3DP2DP);

		System.out.println("*******copies 2DP1:3DP1="
				+ copies2DP1.toString() + ":" + 
				copies3DP1.toString());
		System.out.println(".......count 2DP1:3DP1="
				+ count2DP1  + ":"
				+ count3DP1);
		System.out.println("standard 2:2 ratio "
				+ controlRatio3DP2DP
				+ " corrected sample ratio=" + ratio3DP2DP
				+ " based on sample size=" + controlAAsamples.size());

		// Same check-only and inference bands as the 2DS2/3DL2 method, applied to 2DP1 and 3DP1.
		if (copies2DP1.size() == 1 && copies3DP1.size() == 1) {
			int copy2 = copies2DP1.get(0);
			int copy3 = copies3DP1.get(0);

			if ((ratio3DP2DP < 0.7 * copy3 / (1.0 * copy2))
					|| (ratio3DP2DP > 1.3 * copy3 / (1.0 * copy2))) {
				System.out.println(KirConstants.RATIO_ERROR_DETECTED
						+ " ratio3DP2DP= " + ratio3DP2DP
						+ ", but copy2 = " + copy2 + " copy3=" + copy3);
			}

			return;
		}

		if (copies2DP1.size() == 1 || copies3DP1.size() == 1) {
			if (copies2DP1.size() == 1) {
				int copy = copies2DP1.get(0);
				if (ratio3DP2DP > 0.75 && ratio3DP2DP < 1.25
						&& copies3DP1.contains(copy)) {
					results.get("3DP1").setCopy(copy);
				} else if (ratio3DP2DP > 1.6 && ratio3DP2DP < 2.5
						&& copy == 1 && copies3DP1.contains(2)) {
					results.get("3DP1").setCopy(copy * 2);
				} else if (ratio3DP2DP > 0.4 && ratio3DP2DP < 0.6
						&& copy == 2 && copies3DP1.contains(1)) {
					results.get("3DP1").setCopy(copy / 2);
				} else {
					System.out.println(KirConstants.RATIO_CAN_NOT_DETERMIN);
				}
			}

			if (copies3DP1.size() == 1) {
				int copy = copies3DP1.get(0);
				if (ratio3DP2DP > 0.75 && ratio3DP2DP < 1.25
						&& copies2DP1.contains(copy)) {
					results.get("2DP1").setCopy(copy);
				} else if (ratio3DP2DP > 1.7 && ratio3DP2DP < 2.5
						&& copy == 2 && copies2DP1.contains(1)) {
					results.get("2DP1").setCopy(copy / 2);
				} else if (ratio3DP2DP > 0.4 && ratio3DP2DP < 0.6
						&& copy == 1 && copies2DP1.contains(2)) {
					results.get("2DP1").setCopy(copy * 2);
				} else {
					System.out.println(KirConstants.RATIO_CAN_NOT_DETERMIN);
				}
			}

		} else {

			if (ratio3DP2DP > 1.6 && ratio3DP2DP < 2.5 && copies3DP1.contains(2)
					&& copies2DP1.contains(1)) {
				results.get("2DP1").setCopy(1);
				results.get("3DP1").setCopy(2);
			} else if (ratio3DP2DP > 0.4 && ratio3DP2DP < 0.6
					&& copies3DP1.contains(1) && copies2DP1.contains(2)) {

				results.get("2DP1").setCopy(2);
				results.get("3DP1").setCopy(1);
			} else {
				System.out.println(KirConstants.RATIO_CAN_NOT_DETERMIN);
			}
		}

		System.out.println("copy based on 2DP1:3DP1 "
				+ results.get("2DP1").getCopy() + " "
				+ results.get("3DP1").getCopy());

	}
		
	

	private static float get2DL45ControlRatio(
			List<KirSample> control2DL5samples) {
		float total = 0;
		for (KirSample sample : control2DL5samples) {
			// Each control count is divided by that sample's called copy using integer division.
			// Example: 2DL4 300 with copy 1 gives 300, and 2DL5 560 with copy 2 gives 280, so this
			// sample adds 0.933. A called copy of 0 would throw, which collect2DL5samples rules
			// out.
			int count2DL4 = sample.getGeneResult().get("2DL4")
					.getSupportingExonCounts().get("2DL4-exon9").getCount() / sample.getGeneResult().get("2DL4").getCopy();
			int count2DL5 = sample.getGeneResult().get("2DL5")
					.getSupportingExonCounts().get("2DL5-exon9").getCount() / sample.getGeneResult().get("2DL5").getCopy();

			total += (float) count2DL5 / count2DL4;
		}

		// An empty control list gives 0/0 in float, which is NaN. The corrected sample ratio then
		// fails every band, and no copy is set.
		return total / control2DL5samples.size();
	}	
	
	private static float get2DS3DLControlRatio(
			List<KirSample> control2DS2samples) {
		float total = 0;
		for (KirSample sample : control2DS2samples) {
			int count2DS2 = sample.getGeneResult().get("2DS2")
					.getSupportingExonCounts().get("2DS2-exon4").getCount() / sample.getGeneResult().get("2DS2").getCopy();
			int count3DL2 = sample.getGeneResult().get("3DL2")
					.getSupportingExonCounts().get("3DL2-exon4").getCount() / sample.getGeneResult().get("3DL2").getCopy();

			total += (float) count3DL2 / count2DS2; 
		}

		return total / control2DS2samples.size();
	}	
	
	private static float get2DP3DPControlRatio(
			List<KirSample> controlAAsamples) {
		float total = 0;
		for (KirSample sample : controlAAsamples) {
			// Unlike the other two control ratios, these raw counts are not divided by called
			// copies, so the controls are taken to carry equal 2DP1 and 3DP1 copies.
			int count2DP1 = sample.getGeneResult().get("2DP1")
					.getSupportingExonCounts().get("2DP1-exon4").getCount();
			int count3DP1 = sample.getGeneResult().get("3DP1")
					.getSupportingExonCounts().get("3DP1-exon4").getCount();

			total += (float) count3DP1 / count2DP1; 
		}

		return total / controlAAsamples.size();
	}		

	public static void determint2DS12DS35Copy(KirSample sample) {
		Map<String, KirGeneResult> results = sample.getGeneResult();

		// When fewer than two of 2DS1, 2DS3 and 2DS5 are present, they can only be scaled against
		// 2DS4. That path needs 2DS4 present with a copy already above 0, for example one set by
		// determint2DL12DS12DS4Copy.
		if (noRatioPattern(results.get("2DS1").isPresent(), results.get("2DS3")
				.isPresent(), results.get("2DS5").isPresent())) {
			if(results.get("2DS4").isPresent() && results.get("2DS4").getCopy()>0)
				ratioTwo2DS12DS352DS4genes(results);
			
			return;
		}

		if (results.get("2DS1").isPresent() && results.get("2DS3").isPresent()
				&& results.get("2DS5").isPresent()) {

			ratioThree2DS12DS35genes(results);
		} else {
			ratioTwo2DS12DS35genes(results);
		}
	}

	/**
	 * Used when exactly two of 2DS1, 2DS3 and 2DS5 are present. It looks for a per-copy count, and
	 * if it gets none it falls back to the two-count ratio; it calls getTwoGeneCopy with
	 * favorTwoCopy false, so the two-copy cut-offs are stricter.
	 */
	private static void ratioTwo2DS12DS35genes(Map<String, KirGeneResult> results) {
		List<Integer> copies2DS1 = results.get("2DS1").getPossibleCopies();
		List<Integer> copies2DS3 = results.get("2DS3").getPossibleCopies();
		List<Integer> copies2DS5 = results.get("2DS5").getPossibleCopies();

		int count2DS1 = results.get("2DS1").getSupportingExonCounts()
				.get("2DS1-exon4").getCount();
		int count2DS3 = results.get("2DS3").getSupportingExonCounts()
				.get("2DS3-exon4").getCount();
		int count2DS5 = results.get("2DS5").getSupportingExonCounts()
				.get("2DS5-exon4").getCount();

		
		List<Integer> copies2DS4 = results.get("2DS4").getPossibleCopies();
		int count2DS4 = results.get("2DS4").getSupportingExonCounts()
				.get("2DS4-exon4").getCount();

		System.out.println("*******" + copies2DS1.toString() + ":"
				+ copies2DS3.toString() + ":" + copies2DS5.toString());
		System.out.println("......." + count2DS1 + ":" + count2DS3 + ":"
				+ count2DS5);
		System.out.println(".......count2DS4=" + count2DS4);

		if (copies2DS1.size() == 1 && copies2DS3.size() == 1
				&& copies2DS5.size() == 1) {
			return;
		}

		// The last fallback inside takes the smallest count of all three genes, the absent one
		// included. A zero count there leaves 0 and sends the method to setBasedOnDoubleRatio.
		int standartOneCopyCount = get2DS12DS35OneCopyCount(copies2DS1, copies2DS3,
				copies2DS5, count2DS1, count2DS3, count2DS5, count2DS4, copies2DS4);

		// With no per-copy count, only the raw counts of the two present genes are compared.
		if (standartOneCopyCount == 0) {
			if (!results.get("2DS1").isPresent()) {

				setBasedOnDoubleRatio(results, copies2DS3,
						copies2DS5, count2DS3, count2DS5, 
						"2DS3", "2DS5");
			} else if (!results.get("2DS3").isPresent()) {

				setBasedOnDoubleRatio(results, copies2DS1,
						copies2DS5, count2DS1, count2DS5, 
						"2DS1", "2DS5");

			} else if (!results.get("2DS5").isPresent()) {

				setBasedOnDoubleRatio(results, copies2DS1,
						copies2DS3, count2DS1, count2DS3, 
						"2DS1", "2DS3");

			}

			return;
		}
		
		float num2DS1 = (float) count2DS1 / standartOneCopyCount;
		float num2DS3 = (float) count2DS3 / standartOneCopyCount;
		float num2DS5 = (float) count2DS5 / standartOneCopyCount;

		List<Integer> copies = new ArrayList<>();

		if (!results.get("2DS1").isPresent()) {
			getTwoGeneCopy(count2DS3, count2DS5, num2DS3, num2DS5, copies,
					copies2DS3, copies2DS5, false);

			// The 2DS3/2DS5 pair must also pass the combined-copy cap; a failing pair is ignored
			// but still reported as a copy below.
			if (copies.size() > 0 && pass2DS35check(copies.get(0), copies.get(1), copies2DS3)) {
				results.get("2DS3").setCopy(copies.get(0));
				results.get("2DS5").setCopy(copies.get(1));
			}

		} else if (!results.get("2DS3").isPresent()) {

			getTwoGeneCopy(count2DS1, count2DS5, num2DS1, num2DS5, copies,
					copies2DS1, copies2DS5, false);

			if (copies.size() > 0) {
				results.get("2DS1").setCopy(copies.get(0));
				results.get("2DS5").setCopy(copies.get(1));
			}

		} else if (!results.get("2DS5").isPresent()) {

			getTwoGeneCopy(count2DS1, count2DS3, num2DS1, num2DS3, copies,
					copies2DS1, copies2DS3, false);

			if (copies.size() > 0) {
				results.get("2DS1").setCopy(copies.get(0));
				results.get("2DS3").setCopy(copies.get(1));
			}

		}

		if (copies.size() == 0) {
			System.out.println("!!!!!trouble on 2DS1:2DS3:2DS5 ");
		} else {
			System.out.println("copy based on 2DS1:2DS3:2DS5 "
					+ results.get("2DS1").getCopy() + " "
					+ results.get("2DS3").getCopy() + " "
					+ results.get("2DS5").getCopy());
		}
	}


	// combined 2DS3 and 2DS5 copies may exceed the largest possible 2DS3 copy by at most one
	private static boolean pass2DS35check(int copy2DS3, int copy2DS5,
			List<Integer> copies) {
		// Example: 2DS3 possible [1, 2] caps the sum at 3, so copies 2 and 2 (sum 4) are rejected.
		if(copy2DS3+copy2DS5> copies.get(copies.size()-1)+1){
			return false;
		}
		
		return true;
	}

	/**
	 * The first present gene, in 2DS1, 2DS3, 2DS5 order, is scaled against 2DS4's known copy; only
	 * that gene's copy is stored. 2DS4's own copy is not changed.
	 */
	private static void ratioTwo2DS12DS352DS4genes(Map<String, KirGeneResult> results) {
		List<Integer> copies2DS1 = results.get("2DS1").getPossibleCopies();
		List<Integer> copies2DS3 = results.get("2DS3").getPossibleCopies();
		List<Integer> copies2DS5 = results.get("2DS5").getPossibleCopies();

		int count2DS1 = results.get("2DS1").getSupportingExonCounts()
				.get("2DS1-exon4").getCount();
		int count2DS3 = results.get("2DS3").getSupportingExonCounts()
				.get("2DS3-exon4").getCount();
		int count2DS5 = results.get("2DS5").getSupportingExonCounts()
				.get("2DS5-exon4").getCount();

		int copy2DS4 = results.get("2DS4").getCopy();
		int count2DS4 = results.get("2DS4").getSupportingExonCounts()
				.get("2DS4-exon4").getCount();

		System.out.println("*******" + copies2DS1.toString() + ":"
				+ copies2DS3.toString() + ":" + copies2DS5.toString());
		System.out.println("......." + count2DS1 + ":" + count2DS3 + ":"
				+ count2DS5);
		System.out.println(".......count2DS4=" + count2DS4+" 2DS4 copy="+results.get("2DS4").getCopy());

		if (copies2DS1.size() == 1 && copies2DS3.size() == 1
				&& copies2DS5.size() == 1) {
			return;
		}

		// Integer division; the caller has already checked that the 2DS4 copy is above 0.
		int standartOneCopyCount = count2DS4 / copy2DS4;

		List<Integer> copies = new ArrayList<>();

		if (results.get("2DS1").isPresent()) {
			float num2DS1 = (float) count2DS1 / standartOneCopyCount;
			// num2 is 2DS4's known copy, so the ratio compares the estimated copy with it.
			// Example: 2DS4 count 300 with copy 2 gives 150 per copy. A 2DS1 count of 160 then
			// gives 1.07, and 1.07 / 2 = 0.53 gives [1, 2], which is kept if 2DS1 can be 1 and
			// 2DS4 can be 2.
			getTwoGeneCopy(count2DS1, count2DS4, num2DS1, copy2DS4, copies,
					copies2DS1, results.get("2DS4").getPossibleCopies(), false);

			if (copies.size() > 0) {
				results.get("2DS1").setCopy(copies.get(0));
			}

		} else if (results.get("2DS3").isPresent()) {

			float num2DS3 = (float) count2DS3 / standartOneCopyCount;
			getTwoGeneCopy(count2DS3, count2DS4, num2DS3, copy2DS4, copies,
					copies2DS3, results.get("2DS4").getPossibleCopies(), false);

			if (copies.size() > 0) {
				results.get("2DS3").setCopy(copies.get(0));
			}

		} else if (results.get("2DS5").isPresent()) {

			float num2DS5 = (float) count2DS5 / standartOneCopyCount;
			getTwoGeneCopy(count2DS5, count2DS4, num2DS5, copy2DS4, copies,
					copies2DS5, results.get("2DS4").getPossibleCopies(), false);

			if (copies.size() > 0) {
				results.get("2DS5").setCopy(copies.get(0));
			}

		}

		if (copies.size() == 0) {
			System.out.println("!!!!!trouble on 2DS1:2DS3:2DS5 ");
		} else {
			System.out.println("copy based on 2DS1:2DS3:2DS5:2DS4 "
					+ results.get("2DS1").getCopy() + " "
					+ results.get("2DS3").getCopy() + " "
					+ results.get("2DS5").getCopy() + " "
					+ results.get("2DS4").getCopy());
		}
	}

	/**
	 * Decides a 1:2 pair from raw counts alone: the larger count must be 1.5 to 2.5 times the
	 * smaller. Example: countA 90 and countB 200 give 2.22, so A gets 1 and B gets 2, if those are
	 * possible. Equal counts give 1 and stay undecided.
	 */
	private static void setBasedOnDoubleRatio(
			Map<String, KirGeneResult> results, 
			List<Integer> copiesA, 
			List<Integer> copiesB, 
			int countA, 
			int countB, 
			String geneA, 
			String geneB) {
	
		int minCount = Math.min(countA, countB);
		int maxCount = Math.max(countA, countB);
		
		// Float division: a smaller count of 0 gives Infinity, or NaN when both are 0, and both
		// fall outside the band.
		float ratio = maxCount/(float)minCount;
		
		if(ratio > 1.5 && ratio < 2.5){
			
			if(countA == minCount && copiesA.contains(1) && copiesB.contains(2)){
				results.get(geneA).setCopy(1);
				results.get(geneB).setCopy(2);
				System.out.println("copy based on "+geneA+":"+  geneB+ " "
						+ results.get(geneA).getCopy() + " "
						+ results.get(geneB).getCopy());
			}else if(countB == minCount && copiesB.contains(1) && copiesA.contains(2)){
				results.get(geneA).setCopy(2);
				results.get(geneB).setCopy(1);
				System.out.println("copy based on "+geneA+":"+  geneB+ " "
						+ results.get(geneA).getCopy() + " "
						+ results.get(geneB).getCopy());
			}else{
				System.out.println("can't decide on 2DS1:2DS3:2DS5 ratio");
			}
			
		}else{
			System.out.println("!!!!!trouble on 2DS1:2DS3:2DS5 can't decide");
		}
	}

	/**
	 * Used when all three are present. The backup reference count and possible copies are read
	 * from the 2DL1 result under "2DL1-exon4".
	 */
	private static void ratioThree2DS12DS35genes(
			Map<String, KirGeneResult> results) {
		List<Integer> copies2DS1 = results.get("2DS1").getPossibleCopies();
		List<Integer> copies2DS3 = results.get("2DS3").getPossibleCopies();
		List<Integer> copies2DS5 = results.get("2DS5").getPossibleCopies();

		int count2DS1 = results.get("2DS1").getSupportingExonCounts()
				.get("2DS1-exon4").getCount();
		int count2DS3 = results.get("2DS3").getSupportingExonCounts()
				.get("2DS3-exon4").getCount();
		int count2DS5 = results.get("2DS5").getSupportingExonCounts()
				.get("2DS5-exon4").getCount();

		List<Integer> copies2DS4 = results.get("2DL1").getPossibleCopies();
		int count2DS4 = results.get("2DL1").getSupportingExonCounts()
				.get("2DL1-exon4").getCount();

		System.out.println("*******" + copies2DS1.toString() + ":"
				+ copies2DS3.toString() + ":" + copies2DS5.toString());
		System.out.println("......." + count2DS1 + ":" + count2DS3 + ":"
				+ count2DS5);
		System.out.println(".......count2DS4=" + count2DS4 + " copies2DS4="
				+ copies2DS4.toString());

		if (copies2DS1.size() == 1 && copies2DS3.size() == 1
				&& copies2DS5.size() == 1) {
			return;
		}

		int standartOneCopyCount = get2DS12DS35OneCopyCount(copies2DS1, copies2DS3,
				copies2DS5, count2DS1, count2DS3, count2DS5, count2DS4,
				copies2DS4);

		int copy2DS1 = determineCopy(standartOneCopyCount, count2DS1, copies2DS1);
		int copy2DS3 = determineCopy(standartOneCopyCount, count2DS3, copies2DS3);
		int copy2DS5 = determineCopy(standartOneCopyCount, count2DS5, copies2DS5);

		// Same cap as pass2DS35check. Failing it zeroes both 2DS3 and 2DS5, so none of the three
		// copies is stored.
		if(copy2DS3+copy2DS5> copies2DS3.get(copies2DS3.size()-1)+1){
			copy2DS3 = 0;
			copy2DS5 = 0;
		}
		
		if (copy2DS1 > 0 && copy2DS3 > 0 && copy2DS5 > 0) {
			results.get("2DS1").setCopy(copy2DS1);
			results.get("2DS3").setCopy(copy2DS3);
			results.get("2DS5").setCopy(copy2DS5);
			System.out.println("copy based on 2DS1:2DS3:2DS5 " + copy2DS1 + " "
					+ copy2DS3 + " " + copy2DS5);
		} else {

			// Only the first gene with copy 0, in 2DS1, 2DS3, 2DS5 order, gets the warning.
			if (copy2DS1 == 0) {
				results.get("2DS1").addCopyWarnings(
						"can't determin copy based on 2DS1:2DS3:2DS5");
				System.out
						.println("can't determin copy based on 2DS1:2DS3:2DS5");
			} else {
				if (copy2DS3 == 0) {
					results.get("2DS3").addCopyWarnings(
							"can't determin copy based on 2DS1:2DS3:2DS5");
					System.out
							.println("can't determin copy based on 2DS1:2DS3:2DS5");
				} else {
					if (copy2DS5 == 0) {
						results.get("2DS5").addCopyWarnings(
								"can't determin copy based on 2DS1:2DS3:2DS5");
						System.out
								.println("can't determin copy based on 2DS1:2DS3:2DS5");
					}
				}
			}
		}

	}

	/**
	 * Three fallbacks in turn. First, the mean of count/copy over genes whose single possible copy
	 * is above 0; example: 2DS1 [2] with count 300 and the others ambiguous gives 150. Second, the
	 * backup count divided by its single non-zero copy. Last, the smallest of the three counts.
	 * Skipping copies of 0 keeps every division here from dividing by zero.
	 */
	private static int get2DS12DS35OneCopyCount(List<Integer> copies2DS1,
			List<Integer> copies2DS3, List<Integer> copies2DS5, int count2DS1,
			int count2DS3, int count2DS5, int count2DS4, List<Integer> copies2DS4) {
		int standartOneCopyCount;
		{
			int total = 0;
			int count = 0;

			if (copies2DS1.size() == 1 && copies2DS1.get(0)>0) {
				total += count2DS1 / copies2DS1.get(0);
				count++;
			}

			if (copies2DS3.size() == 1 && copies2DS3.get(0)>0) {
				total += count2DS3 / copies2DS3.get(0);
				count++;
			}

			if (copies2DS5.size() == 1 && copies2DS5.get(0)>0) {
				total += count2DS5 / copies2DS5.get(0);
				count++;
			}

			if (count == 0) {
				standartOneCopyCount = 0;
			} else {
				standartOneCopyCount = total / count;
			}

			if (standartOneCopyCount == 0 && copies2DS4.size()==1 && copies2DS4.get(0)!=0) {
				standartOneCopyCount = count2DS4 / copies2DS4.get(0);
			}

			if (standartOneCopyCount == 0) {
				standartOneCopyCount = Math.min(Math.min(count2DS1, count2DS3),
						count2DS5);
			}
		}
		return standartOneCopyCount;
	}

	public static List<KirSample> collect2DL5samples(List<KirSample> samples) {
		List<KirSample> aaSamples = new ArrayList<>();
		for (KirSample sample : samples) {
			// Keeps samples whose copies were already called, so these controls must have been
			// typed before they are used; the list can be empty.
			if (sample.getMostCommonType() != null
					&& sample.getGeneResult().get("2DL4").getCopy() > 0
					&& sample.getGeneResult().get("2DL5").getCopy() > 0) {
				aaSamples.add(sample);
			}
		}

		return aaSamples;
	}
	
	public static List<KirSample> collect2DS2samples(List<KirSample> samples) {
		List<KirSample> aaSamples = new ArrayList<>();
		for (KirSample sample : samples) {
			// Same selection as collect2DL5samples, for 2DS2 and 3DL2; both called copies must be
			// above 0 because get2DS3DLControlRatio divides by them.
			if (sample.getMostCommonType() != null
					&& sample.getGeneResult().get("2DS2").getCopy() > 0
					&& sample.getGeneResult().get("3DL2").getCopy() > 0) {
				aaSamples.add(sample);
			}
		}

		return aaSamples;
	}
	
	public static List<KirSample> collectAAsamples(List<KirSample> samples) {
		List<KirSample> aaSamples = new ArrayList<>();
		for (KirSample sample : samples) {
			// A non-null most-common-type list must also be non-empty, because get(0) is read;
			// only the first type's local name is compared to "A+A".
			if (sample.getMostCommonType() != null
					&& sample.getMostCommonType().get(0).getLocalName()
							.equals("A+A")
					&& sample.getGeneResult().get("2DP1").getCopy() > 0
					&& sample.getGeneResult().get("3DP1").getCopy() > 0) {
				aaSamples.add(sample);
			}
		}

		// no A+A samples: fall back to any sample carrying both 2DP1 and 3DP1
		if (aaSamples.size() == 0) {
			// This fallback loop does not check most-common types, only that both copies are above
			// 0.
			for (KirSample sample : samples) {
				if (sample.getGeneResult().get("2DP1").getCopy() > 0
						&& sample.getGeneResult().get("3DP1").getCopy() > 0) {
					aaSamples.add(sample);
				}
			}
		}

		return aaSamples;
	}

	/**
	 * Joins the local or official names with "/", for example "A+A/B+B"; the list must be
	 * non-empty, or substring(0, -1) throws.
	 */
	public static String joinName(List<KirDiploidType> ambiguityType, boolean isLocal) {
		StringBuilder    builder = new StringBuilder();
		for(KirDiploidType dType: ambiguityType){
			if(isLocal)
				builder.append(dType.getLocalName()).append("/");
			else
				builder.append(dType.getOfficialName()).append("/");	
		}

		return builder.toString().substring(0, builder.toString().length() -1);
	}

	public static String getAmbiguityStatus(KirSample sample) {
		// An unresolved copy always reports AMBIGUITY, whatever the number of types. A resolved
		// copy reports no ambiguity at all only when exactly one type remains.
		if(sample.isResolvedCopy()){
			if(sample.getAmbiguityType().size()==1){
				return KirConstants.NO_TYPE_AND_COPY_AMBIGUITY;
			}else{
				return KirConstants.NO_COPY_AMBIGUITY;
			}
		}
		
		return KirConstants.AMBIGUITY;
	}
}
