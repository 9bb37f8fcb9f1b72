package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class SummarizeTypingResult {

	static boolean EXPAND_HAP_AMBGUITY = true;
	static String SUMMARY_FN = "summary.txt";
	static String DETAIL_ORDERED_FN = "detail-ordered.txt";

	/**
	 * Pivots the locus-first maps into sample-first maps so that the output can be grouped by
	 * sample. Each summary entry must have a matching detail entry under the same locus and
	 * sample.
	 */
	private static void OutputBySampleOrder(File outputDir,
			Map<String, Map<String, String>> summaryMap,
			Map<String, Map<String, Map<String, List<String>>>> detailMap,
			boolean forWebService) {

		// Convert data structure
		Map<String, Map<String, String>> newSummaryMap = new HashMap<String, Map<String, String>>();
		Map<String, Map<String, Map<String, List<String>>>> newDetailMap = new HashMap<String, Map<String, Map<String, List<String>>>>();

		for (String locus : summaryMap.keySet()) {
			Map<String, String> resultMap = summaryMap.get(locus);
			for (String sample : resultMap.keySet()) {
				if (!newSummaryMap.containsKey(sample)) {
					newSummaryMap.put(sample, new HashMap<String, String>());
					newDetailMap.put(sample, new HashMap<String, Map<String, List<String>>>());
				}

				// A sample seen under a second locus adds that locus to the sample's existing
				// inner maps. The first encounter creates those inner maps above.
				newSummaryMap.get(sample).put(locus, resultMap.get(sample));
				newDetailMap.get(sample).put(locus, detailMap.get(locus).get(sample));
			}
		}

		// Write data to files
		writeOut(outputDir, newSummaryMap, newDetailMap, forWebService);
	}

	private static void writeOut(File outputDir,
			Map<String, Map<String, String>> summaryMap,
			Map<String, Map<String, Map<String, List<String>>>> detailMap,
			boolean forWebService) {
		// Samples, loci and exons are each sorted by natural String order. This makes the file
		// order independent of HashMap iteration order.
		Object[] sampleNames = summaryMap.keySet().toArray();
		Arrays.sort(sampleNames);

		StringBuilder summaryOut = new StringBuilder();
		// The two header layouts differ in column count. The summary values appended below are
		// already tab-joined rows, so they must match the chosen layout.
		if (forWebService) {
			summaryOut.append("Sample\t").append("Locus\t").append("Exon 2\t").append("Exon 2 A\t")
					.append("Exon 2 B\t").append("Coverage 2\t").append("Alignment 2\t").append("Other Types 2\t")
					.append("Validated 2\t").append("Info 2\t");
			summaryOut.append("Exon 3\t").append("Exon 3 A\t").append("Exon 3 B\t")
					.append("Coverage 3\t").append("Alignment 3\t").append("Other Types 3\t")
					.append("Validated 3\t").append("Info 3\t");
			summaryOut.append("Combined\t").append("Combined A\t").append("Combined B\t")
					.append("Validated Combined\t").append("Type Details\n");
		} else {
			summaryOut
					.append("Sample\t")
					.append("locus\t")
					.append("Exon #\t")
					.append("Type1\t")
					.append("Type2\t")
					.append("OtherTypes\t")
					.append("isFirm\t")
					.append("log\t")
					.append("Exon #\t")
					.append("Type1\t")
					.append("Type2\t")
					.append("OtherTypes\t")
					.append("isFirm\t")
					.append("log\t")
					.append("Combined Exon\t")
					.append("Type1\t")
					.append("Type2\t")
					.append("BothExonConsistent\t")
					.append("log\n");
		}

		StringBuilder detailOut = new StringBuilder();
		detailOut.append("Sample\t").append("locus\t").append("Hap Type\t").append("#Pairs Support Match\t")
				.append("#Pairs Perfect Match\t").append("#Positions w >=10x Coverage\t")
				.append("Positions w >50% mismatch\t").append("#Pairs Completely Cover Exon\t")
				.append("#Bridge Reads\t").append("index\n");

		for (Object sample : sampleNames) {
			Map<String, String> nextLevelSummaryMap = summaryMap.get(sample);
			Object[] locusNames = nextLevelSummaryMap.keySet().toArray();
			Arrays.sort(locusNames);

			for (Object locus : locusNames) {
				// One summary line per sample and locus, in sorted locus order.
				summaryOut.append(nextLevelSummaryMap.get(locus)).append("\n");
				Map<String, List<String>> locusExonMap = detailMap.get(sample).get(locus);

				Object[] exonNames = locusExonMap.keySet().toArray();
				Arrays.sort(exonNames);
				for (Object exon : exonNames) {
					List<String> data = locusExonMap.get(exon);

					for (String line : data) {
						detailOut.append(line).append("\n");
					}
					// A blank line separates each exon's block of detail lines.
					detailOut.append("\n");
				}
			}
		}
		File summaryFile = new File(outputDir, SUMMARY_FN);
		File detailFile = new File(outputDir, DETAIL_ORDERED_FN);
		FileManager.writeTextFile(summaryFile, summaryOut.toString(), true);
		FileManager.writeTextFile(detailFile, detailOut.toString(), true);
	}

	/**
	 * Combines major and minor exon typing per sample. The order of the result follows the key
	 * order of the major map. The hap type files give every known name, and the amb files map a
	 * group name to its member haplotypes.
	 */
	public static Map<String, LocusExonResult> combineExonResult(
			Map<String, LocusExonResult> locusExonResultMajor,
			Map<String, LocusExonResult> locusExonResultMinor, File hapTypeFile1,
			File hapAmbFile1, File hapTypeFile2, File hapAmbFile2) {
		Map<String, LocusExonResult> locusExonResultCombined = new LinkedHashMap<String, LocusExonResult>();
		List<String> allMajorHapTypes = getAllTypes(hapTypeFile1);
		List<String> allMinorHapTypes = getAllTypes(hapTypeFile2);
		// Types present for the major exon but absent from the minor reference. The minor exon
		// cannot confirm or reject these, so filtering keeps them.
		List<String> minorMissingTypes = getMissTypes(allMajorHapTypes, allMinorHapTypes);

		Map<String, List<String>> majorAmbTypes = getAmbTypes(hapAmbFile1);
		Map<String, List<String>> minorAmbTypes = getAmbTypes(hapAmbFile2);

		for (String sample : locusExonResultMajor.keySet()) {
			LocusExonResult sampleCombineExonResult = new LocusExonResult();

			LocusExonResult major = locusExonResultMajor.get(sample);
			LocusExonResult minor = locusExonResultMinor.get(sample);

			String majorType1 = major.getType1();
			String majorType2 = major.getType2();
			String minorType1 = minor.getType1();
			String minorType2 = minor.getType2();

			// A sample with no major call gets an empty result, with null types and not firm.
			if (majorType1 == null || majorType2 == null) {
				// there is no result for the major exon, for this
				// sample
				locusExonResultCombined.put(sample, sampleCombineExonResult);
				continue;
			}
			List<String> majorHapTypeGroup1 = getExpandedHapType(majorType1, majorAmbTypes);
			List<String> majorHapTypeGroup2 = getExpandedHapType(majorType2, majorAmbTypes);

			if (minorType1 == null || minorType2 == null) {
				// There is no result for the minor exon
				sampleCombineExonResult.setType1(format(majorHapTypeGroup1, majorType1));
				sampleCombineExonResult.setType2(format(majorHapTypeGroup2, majorType2));
				locusExonResultCombined.put(sample, sampleCombineExonResult);
				continue;
			}

			// Both exons have results. Need to combine.
			List<String> minorHapTypeGroup1 = getExpandedHapType(minorType1, minorAmbTypes);
			List<String> minorHapTypeGroup2 = getExpandedHapType(minorType2, minorAmbTypes);

			boolean common11 = checkCommon(majorHapTypeGroup1, minorHapTypeGroup1);
			boolean common12 = checkCommon(majorHapTypeGroup1, minorHapTypeGroup2);
			boolean common21 = checkCommon(majorHapTypeGroup2, minorHapTypeGroup1);
			boolean common22 = checkCommon(majorHapTypeGroup2, minorHapTypeGroup2);

			List<String> fileteredName1 = null;
			List<String> fileteredName2 = null;

			// Homozygous major means both major calls are the same name. Pairing with minor calls
			// cannot then be decided from overlaps.
			boolean isMajorHomo = major.getType1().equals(major.getType2());
			// If exactly one cross-pairing overlaps, each major group is filtered only against the
			// minor group it pairs with. The next branch handles the swapped pairing.
			if ((common11 && !common12) || (common22 && !common21)) {
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup1, minorHapTypeGroup1, minorMissingTypes,
						sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup2, minorHapTypeGroup2, minorMissingTypes,
						sampleCombineExonResult);
			} else if ((common12 && !common11) || (common21 && !common22)) {
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup2, minorHapTypeGroup2, minorMissingTypes,
						sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup1, minorHapTypeGroup1, minorMissingTypes,
						sampleCombineExonResult);
			} else if (isMajorHomo) {

				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup1, minorHapTypeGroup1, minorMissingTypes,
						sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup2, minorHapTypeGroup2, minorMissingTypes,
						sampleCombineExonResult);
			} else {
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup1, minorHapTypeGroup2, minorMissingTypes,
						sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup1, minorHapTypeGroup2, minorMissingTypes,
						sampleCombineExonResult);

				// For heterozygous sample, and the minor types is not in same
				// situation as major
				// check if there are ambiguous allele.
				if (!minor.getType1().equals(minor.getType2())) {
					logForAmbiguities(fileteredName1, minorHapTypeGroup1,
							minorHapTypeGroup2, sampleCombineExonResult, false);
					logForAmbiguities(fileteredName2, minorHapTypeGroup1,
							minorHapTypeGroup2, sampleCombineExonResult, false);
				}
			}

			sampleCombineExonResult.setType1(format(fileteredName1, majorType1));
			sampleCombineExonResult.setType2(format(fileteredName2, majorType2));
			// When both combined types format identically, unknowns are logged once instead of
			// twice.
			if (sampleCombineExonResult.getType1() != null && sampleCombineExonResult.getType2() != null
					&& sampleCombineExonResult.getType1().equals(sampleCombineExonResult.getType2())) {
				logForUnknowns(fileteredName1, minorMissingTypes,
						sampleCombineExonResult, false);
			} else {
				logForUnknowns(fileteredName1, minorMissingTypes,
						sampleCombineExonResult, false);
				logForUnknowns(fileteredName2, minorMissingTypes,
						sampleCombineExonResult, false);
			}

			if (isMajorHomo) {
				// Reverse checking
				reverseCheckingForHomoMajorType(major, minor, majorAmbTypes, minorAmbTypes, sampleCombineExonResult);
			}

			// Firm only if both alleles kept at least one candidate. Otherwise the firm flag is
			// left unchanged.
			if (fileteredName1.size() > 0 && fileteredName2.size() > 0) {
				sampleCombineExonResult.setFirm(true);
			}
			locusExonResultCombined.put(sample, sampleCombineExonResult);
		}
		return locusExonResultCombined;
	}

	public static void logForUnknowns(List<String> fileteredName,
			List<String> minorMissingTypes,
			LocusExonResult sampleCombineExonResult, boolean isOtherLog) {
		for (String aType : fileteredName) {
			if (minorMissingTypes.contains(aType)) {
				if (isOtherLog)
					addToOtherLog(sampleCombineExonResult, aType + "(unknown)");
				else
					addToLog(sampleCombineExonResult, aType + "(unknown)");
			}
		}

	}

	/**
	 * Reports "ambiguity" when the filtered list draws candidates from both minor groups. A type
	 * found in both minor groups counts only toward group1.
	 */
	public static void logForAmbiguities(List<String> fileteredName,
			List<String> minorHapTypeGroup1, List<String> minorHapTypeGroup2,
			LocusExonResult sampleCombineExonResult, boolean isOtherLog) {
		List<String> group1 = new ArrayList<String>();
		List<String> group2 = new ArrayList<String>();
		for (String aType : fileteredName) {
			if (minorHapTypeGroup1.contains(aType))
				group1.add(aType);
			else if (minorHapTypeGroup2.contains(aType))
				group2.add(aType);
		}

		if (group1.size() > 0 && group2.size() > 0) {
			if (isOtherLog)
				addToOtherLog(sampleCombineExonResult, "ambiguity");
			else {
				addToLog(sampleCombineExonResult, "ambiguity");
				System.out.println(group1 + " ????  " + group2);
			}
		}
	}

	/**
	 * Returns true on the first shared type. An empty list on either side gives false.
	 */
	public static boolean checkCommon(List<String> majorHapTypeGroup,
			List<String> minorHapTypeGroup) {
		for (String aType : majorHapTypeGroup) {
			if (minorHapTypeGroup.contains(aType))
				return true;
		}
		return false;
	}

	/**
	 * The reverse checking: the minor types must have at least one of its
	 * haplotype in major types (as the major type is homozygous).
	 */
	private static void reverseCheckingForHomoMajorType(LocusExonResult major,
			LocusExonResult minor, Map<String, List<String>> majorAmbTypes,
			Map<String, List<String>> minorAmbTypes,
			LocusExonResult sampleCombineExonResult) {
		String minorType1 = minor.getType1();
		String minorType2 = minor.getType2();

		List<String> minorHapTypeGroup1 = getExpandedHapType(minorType1,
				minorAmbTypes);
		List<String> minorHapTypeGroup2 = getExpandedHapType(minorType2,
				minorAmbTypes);
		// Only group1 of the major is used, since the major is homozygous and both its groups come
		// from the same name.
		List<String> majorHapTypeGroup1 = getExpandedHapType(major.getType1(),
				majorAmbTypes);

		boolean minor1Passed = false;
		boolean minor2Passed = false;

		for (String hap : minorHapTypeGroup1) {
			if (majorHapTypeGroup1.contains(hap)) {
				minor1Passed = true;
				break;
			}
		}

		for (String hap : minorHapTypeGroup2) {
			if (majorHapTypeGroup1.contains(hap)) {
				minor2Passed = true;
				break;
			}
		}

		String impossibleTypes = "";
		if (!minor1Passed)
			impossibleTypes += minorType1 + ",";
		// If the minor type is homozygous, only its first copy is reported, to avoid listing the
		// same name twice.
		if (!(minorType1.equals(minorType2)) && !minor2Passed)
			impossibleTypes += minorType2 + ",";

		if (impossibleTypes.trim().length() > 0) {
			addToLog(major, "homoCheck Failed(" + impossibleTypes + ")show at other exon");
			major.setFirm(false);
		}

	}

	/**
	 * With expansion on, every candidate is joined with commas, so ["X","Y"] becomes "X,Y". With
	 * expansion off, the original major name is returned. An empty list gives null in both cases.
	 */
	public static String format(List<String> majorHapTypeGroup,
			String majorType) {
		String name = "";
		for (String type : majorHapTypeGroup) {
			name += type + ",";
		}

		if (SummarizeTypingResult.EXPAND_HAP_AMBGUITY)
			return name.length() == 0 ? null : name.substring(0,
					name.length() - 1);

		return name.length() == 0 ? null : majorType;
	}

	public static List<String> getMissTypes(List<String> allMajorHapTypes,
			List<String> allMinorHapTypes) {

		List<String> missingTypes = new ArrayList<String>();
		for (String type : allMajorHapTypes) {
			if (!allMinorHapTypes.contains(type))
				missingTypes.add(type);
		}
		return missingTypes;
	}

	/**
	 * Keeps major candidates that either appear in a minor group or are unknown to the minor
	 * reference. The order follows majorHapTypeGroup.
	 */
	public static List<String> filterWithMinorType(
			List<String> majorHapTypeGroup, List<String> minorHapTypeGroup1,
			List<String> minorHapTypeGroup2, List<String> minorMissingTypes,
			LocusExonResult sampleCombineExonResult) {

		List<String> types = new ArrayList<String>();
		for (String aType : majorHapTypeGroup) {
			if (minorMissingTypes.contains(aType)) {
				types.add(aType);
				continue;
			}
			if (minorHapTypeGroup1.contains(aType)
					|| minorHapTypeGroup2.contains(aType)) {
				types.add(aType);

			}
		}
		return types;
	}

	/**
	 * A name that is not a group key expands to a single-element list of itself. For a group key,
	 * the list stored in ambTypes is returned directly.
	 */
	public static List<String> getExpandedHapType(String type,
			Map<String, List<String>> ambTypes) {
		if (ambTypes.containsKey(type))
			return ambTypes.get(type);
		else {
			List<String> allHapTypes = new ArrayList<String>();
			allHapTypes.add(type);
			return allHapTypes;
		}
	}

	public static Map<String, List<String>> getAmbTypes(File hapAmbFile) {
		Map<String, List<String>> ambTypes = new HashMap<String, List<String>>();
		String[] lines = FileManager.readTextFile(hapAmbFile).split("\n");
		for (String line : lines) {
			if (line.trim().length() == 0)
				continue;
			// Each line is a group name followed by its members, separated by whitespace. A
			// repeated group name replaces the earlier line's members.
			String[] items = line.trim().split("\\s+");
			String gname = items[0].trim();
			ambTypes.put(gname, new ArrayList<String>());
			for (int i = 1; i < items.length; i++) {
				ambTypes.get(gname).add(items[i].trim());
			}
		}
		return ambTypes;
	}

	public static List<String> getAllTypes(File hapTypeFile) {
		List<String> allHapTypes = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(hapTypeFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0)
				continue;
			// Only header lines starting with ">" carry type names, and the name is the rest of
			// the line. All other lines are skipped.
			if (lines[i].trim().startsWith(">")) {
				// This line contains Gname
				String name = lines[i].trim().substring(1);
				allHapTypes.add(name);
			}
		}
		return allHapTypes;
	}

}
