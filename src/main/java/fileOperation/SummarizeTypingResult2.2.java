package fileOperation;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

/**
 * Combines exon typing results and writes out summary and detail reports.
 * Covers writing the summary and detail output files, merging major and minor
 * exon results with their ambiguity and missing-type information, and reading the
 * haplotype type and ambiguity files.
 */
public class SummarizeTypingResult2 {
	/**
	 * When true, reported types list every member of an ambiguity group instead of the group name.
	 */
	static boolean EXPAND_HAP_AMBGUITY = true;

	static String SUMMARY_FN = "summary.txt";
	static String DETAIL_ORDERED_FN = "detail-ordered.txt";

	private static void writeOut(File outputDir,
			Map<String, Map<String, String>> summaryMap,
			Map<String, Map<String, Map<String, List<String>>>> detailMap,
			boolean forWebService) {
		// Keys are sorted at every level so output order does not depend on map iteration order.
		Object[] names = summaryMap.keySet().toArray();
		Arrays.sort(names);

		StringBuilder summary = new StringBuilder();
		// The web-service header uses fixed column names. The other header repeats the per-exon
		// columns for the two exons, then the combined columns.
		if (forWebService) {
			summary.append("Sample\t").append("Locus\t");
			summary.append("Exon_2\t").append("Exon_2_A\t")
					.append("Exon_2_B\t").append("Image_File_2\t")
					.append("Other_Types_2\t").append("Validated_2\t")
					.append("Info_2\t");
			summary.append("Exon_3\t").append("Exon_3_A\t")
					.append("Exon_3_B\t").append("Image_File_3\t")
					.append("Other_Types_3\t").append("Validated_3\t")
					.append("Info_3\t");
			summary.append("Combined\t").append("Combined_A\t")
					.append("Combined_B\t").append("Validated_Combined\n");
		} else {
			summary.append("Sample\t").append("locus\t")
					.append("Exon #\t").append("Type1\t").append("Type2\t")
					.append("OtherTypes\t").append("isFirm\t").append("log\t");
			summary.append("Exon #\t").append("Type1\t").append("Type2\t")
					.append("OtherTypes\t").append("isFirm\t").append("log\t");
			summary.append("Combined Exon\t").append("Type1\t").append("Type2\t")
					.append("BothExonConsistent\t").append("log\n");
		}

		StringBuilder detail = new StringBuilder();
		detail.append("Sample\t").append("locus\t").append("Hap Type\t")
				.append("#Pairs Support Match\t")
				.append("#Pairs Perfect Match\t")
				.append("#Positions w >=10x Coverage\t")
				.append("Positions w >50% mismatch\t")
				.append("#Pairs Completely Cover Exon\t")
				.append("#Bridge Reads\t").append("index\n");

		for (Object name : names) {
			Map<String, String> nextLevelSummaryMap = summaryMap.get(name);
			Object[] namesLevel2 = nextLevelSummaryMap.keySet().toArray();
			Arrays.sort(namesLevel2);
			for (Object name2 : namesLevel2) {
				summary.append(nextLevelSummaryMap.get(name2)).append("\n");
				// detailMap must hold every sample and locus key present in summaryMap.
				Map<String, List<String>> locusExonMap = detailMap.get(name)
						.get(name2);
				Object[] namesLevel3 = locusExonMap.keySet().toArray();
				Arrays.sort(namesLevel3);
				for (Object name3 : namesLevel3) {
					List<String> data = locusExonMap.get(name3);
					for (String line : data) {
						detail.append(line).append("\n");
					}
					// A blank line separates each exon's block of detail rows.
					detail.append("\n");
				}
			}
		}
		File summaryFile = new File(outputDir, SUMMARY_FN);
		File detailFile = new File(outputDir, DETAIL_ORDERED_FN);
		FileManager.writeTextFile(summaryFile, summary.toString(), true);
		FileManager.writeTextFile(detailFile, detail.toString(), true);
	}
	
	public static Map<String, LocusExonResult> combineExonResult(
			Map<String, LocusExonResult> locusExonResultMajor,
			Map<String, LocusExonResult> locusExonResultMinor,
			File hapTypeFile1, File hapAmbFile1, File hapTypeFile2,
			File hapAmbFile2) {
		Map<String, LocusExonResult> locusExonResultCombined = new LinkedHashMap<String, LocusExonResult>();
		List<String> allMajorHapTypes = getAllTypes(hapTypeFile1);
		List<String> allMinorHapTypes = getAllTypes(hapTypeFile2);
		List<String> minorMissingTypes = getMissTypes(allMajorHapTypes,
				allMinorHapTypes);
		Map<String, List<String>> majorAmbTypes = getAmbTypes(hapAmbFile1);
		Map<String, List<String>> minorAmbTypes = getAmbTypes(hapAmbFile2);
		for (String sample : locusExonResultMajor.keySet()) {
			LocusExonResult sampleCombineExonResult = new LocusExonResult();
			LocusExonResult major = locusExonResultMajor.get(sample);
			// Every sample key in the major map must also exist in the minor map, otherwise
			// reading its types below fails.
			LocusExonResult minor = locusExonResultMinor.get(sample);
			String majorType1 = major.getType1();
			String majorType2 = major.getType2();
			String minorType1 = minor.getType1();
			String minorType2 = minor.getType2();
			// Without both major types the sample still gets an entry, but an empty one, so every
			// major sample appears in the output.
			if (majorType1 == null || majorType2 == null) {
				locusExonResultCombined.put(sample, sampleCombineExonResult);
				continue;
			}
			List<String> majorHapTypeGroup1 = getExpandedHapType(majorType1,
					majorAmbTypes);
			List<String> majorHapTypeGroup2 = getExpandedHapType(majorType2,
					majorAmbTypes);
			// With no minor call, the expanded major groups are reported unfiltered and no
			// firmness or unknown logging is applied.
			if (minorType1 == null || minorType2 == null) {
				sampleCombineExonResult.setType1(format(majorHapTypeGroup1, majorType1));
				sampleCombineExonResult.setType2(format(majorHapTypeGroup2, majorType2));
				locusExonResultCombined.put(sample, sampleCombineExonResult);
				continue;
			}

			List<String> minorHapTypeGroup1 = getExpandedHapType(minorType1,
					minorAmbTypes);
			List<String> minorHapTypeGroup2 = getExpandedHapType(minorType2,
					minorAmbTypes);

			boolean common11 = checkCommon(majorHapTypeGroup1,
					minorHapTypeGroup1);

			boolean common12 = checkCommon(majorHapTypeGroup1,
					minorHapTypeGroup2);

			boolean common21 = checkCommon(majorHapTypeGroup2,
					minorHapTypeGroup1);

			boolean common22 = checkCommon(majorHapTypeGroup2,
					minorHapTypeGroup2);

			List<String> fileteredName1 = null;
			List<String> fileteredName2 = null;

			boolean isMajorHomo = major.getType1().equals(major.getType2());

			// Pairing rule: if major group 1 overlaps minor group 1 but not minor group 2 (or
			// major 2 overlaps minor 2 but not minor 1), the groups pair straight. The mirrored
			// condition pairs them crossed. A homozygous major falls back to straight pairing.
			// Otherwise each major group is filtered against the union of both minor groups.
			if ((common11 && (!common12)) || (common22 && (!common21))) {
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup1, minorHapTypeGroup1,
						minorMissingTypes, sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup2, minorHapTypeGroup2,
						minorMissingTypes, sampleCombineExonResult);
			} else if ((common12 && (!common11)) || (common21 && (!common22))) {
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup2, minorHapTypeGroup2,
						minorMissingTypes, sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup1, minorHapTypeGroup1,
						minorMissingTypes, sampleCombineExonResult);
			} else if (isMajorHomo) {
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup1, minorHapTypeGroup1,
						minorMissingTypes, sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup2, minorHapTypeGroup2,
						minorMissingTypes, sampleCombineExonResult);
			} else { // Assume Heterogenous
				fileteredName1 = filterWithMinorType(majorHapTypeGroup1,
						minorHapTypeGroup1, minorHapTypeGroup2,
						minorMissingTypes, sampleCombineExonResult);
				fileteredName2 = filterWithMinorType(majorHapTypeGroup2,
						minorHapTypeGroup1, minorHapTypeGroup2,
						minorMissingTypes, sampleCombineExonResult);
				// Ambiguity is only checked when the minor exon is heterozygous. A homozygous
				// minor gives identical groups, which could never split.
				if (!minor.getType1().equals(minor.getType2())) {
					logForAmbiguities(fileteredName1, minorHapTypeGroup1,
							minorHapTypeGroup2, sampleCombineExonResult, false);
					logForAmbiguities(fileteredName2, minorHapTypeGroup1,
							minorHapTypeGroup2, sampleCombineExonResult, false);
				}
			}

			sampleCombineExonResult.setType1(format(fileteredName1, majorType1));
			sampleCombineExonResult.setType2(format(fileteredName2, majorType2));

			// When both combined types are equal, unknowns are logged from one list only, so the
			// same entries are not logged twice.
			if (sampleCombineExonResult.getType1() == null
					|| sampleCombineExonResult.getType2() == null
					|| !sampleCombineExonResult.getType1().equals(
							sampleCombineExonResult.getType2())) {
				logForUnknowns(fileteredName1, minorMissingTypes,
						sampleCombineExonResult, false);
				logForUnknowns(fileteredName2, minorMissingTypes,
						sampleCombineExonResult, false);
			} else {
				logForUnknowns(fileteredName1, minorMissingTypes,
						sampleCombineExonResult, false);
			}

			if (isMajorHomo) {
				reverseCheckingForHomoMajorType(major, minor, majorAmbTypes,
						minorAmbTypes, sampleCombineExonResult);
			}

			// A result is firm only when both alleles kept at least one type after filtering.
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
				if (isOtherLog) {
					addToOtherLog(sampleCombineExonResult, aType
							+ "(unknown)");
				} else {
					addToLog(sampleCombineExonResult, aType + "(unknown)");
				}
			}
		}
	}

	public static void logForAmbiguities(List<String> fileteredName,
			List<String> minorHapTypeGroup1, List<String> minorHapTypeGroup2,
			LocusExonResult sampleCombineExonResult, boolean isOtherLog) {
		List<String> group1 = new ArrayList<String>();
		List<String> group2 = new ArrayList<String>();
		for (String aType : fileteredName) {
			// A type present in both minor groups is counted for group 1 only. "ambiguity" is
			// logged only when the filtered list draws from both groups.
			if (minorHapTypeGroup1.contains(aType)) {
				group1.add(aType);
			} else if (minorHapTypeGroup2.contains(aType)) {
				group2.add(aType);
			}
		}
		if (group1.size() > 0 && group2.size() > 0) {
			if (isOtherLog) {
				addToOtherLog(sampleCombineExonResult, "ambiguity");
			} else {
				addToLog(sampleCombineExonResult, "ambiguity");
			}
		}
	}

	public static boolean checkCommon(List<String> majorHapTypeGroup,
			List<String> minorHapTypeGroup) {
		for (String aType : majorHapTypeGroup) {
			if (minorHapTypeGroup.contains(aType)) {
				return true;
			}
		}
		return false;
	}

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
		if (!minor1Passed) {
			impossibleTypes += minorType1 + ",";
		}
		// For a homozygous minor call the single type is checked and listed once, not twice.
		if (!minorType1.equals(minorType2) && !minor2Passed) {
			impossibleTypes += minorType2 + ",";
		}
		// Any minor type that shares nothing with the homozygous major group is logged on the
		// major result, which is then marked not firm.
		if (impossibleTypes.trim().length() > 0) {
			addToLog(major, "homoCheck Failed" + "("
					+ impossibleTypes + ")" + "show at other exon");
			major.setFirm(false);
		}

	}

	public static String format(List<String> majorHapTypeGroup, String majorType) {
		String name = "";
		for (String type : majorHapTypeGroup) {
			name += type + ",";
		}
		if (EXPAND_HAP_AMBGUITY) {
			// Joins the surviving types with commas and drops the trailing comma, so ["A","B"]
			// gives "A,B". An empty list gives null.
			return name.length() == 0 ? null : name.substring(0,
					name.length() - 1);
		} else {
			// With expansion off, the plain major type name is reported unless no expanded type
			// survived, in which case null.
			return name.length() == 0 ? null : majorType;
		}
	}

	public static List<String> getMissTypes(List<String> allMajorHapTypes,
			List<String> allMinorHapTypes) {
		// Types come out in major-file order, listing those the minor reference does not contain.
		List<String> missingTypes = new ArrayList<String>();
		for (String type : allMajorHapTypes) {
			if (!allMinorHapTypes.contains(type)) {
				missingTypes.add(type);
			}
		}
		return missingTypes;
	}

	public static List<String> filterWithMinorType(
			List<String> majorHapTypeGroup, List<String> minorHapTypeGroup1,
			List<String> minorHapTypeGroup2, List<String> minorMissingTypes,
			LocusExonResult sampleCombineExonResult) {
		List<String> types = new ArrayList<String>();
		for (String aType : majorHapTypeGroup) {
			// Filtering keeps a type absent from the minor reference and tags it (U), because the
			// minor exon can neither confirm nor refute it. It keeps a type found in either minor
			// group as (T). Every other type is dropped but still logged as (F).
			if (minorMissingTypes.contains(aType)) {
				addToLog(sampleCombineExonResult, aType + "(U)");
				types.add(aType);
			} else if (minorHapTypeGroup1.contains(aType)
					|| minorHapTypeGroup2.contains(aType)) {
				addToLog(sampleCombineExonResult, aType + "(T)");
				types.add(aType);
			} else {
				addToLog(sampleCombineExonResult, aType + "(F)");
			}
		}
		return types;
	}

	public static List<String> getExpandedHapType(String type,
			Map<String, List<String>> ambTypes) {
		if (ambTypes.containsKey(type)) {
			// Returns the list held in the map itself, so callers must not modify it. Unlisted
			// types expand to a one-element list of themselves.
			return ambTypes.get(type);
		}
		List<String> allHapTypes = new ArrayList<String>();
		allHapTypes.add(type);
		return allHapTypes;
	}

	public static Map<String, List<String>> getAmbTypes(File hapAmbFile) {
		Map<String, List<String>> ambTypes = new HashMap<String, List<String>>();
		for (String line : FileManager.readTextFile(hapAmbFile).split("\n")) {
			if (line.trim().length() == 0) {
				continue;
			}
			// Each line is whitespace-separated: the first token is the group name and the rest
			// are its member types.
			String[] items = line.trim().split("\\s+");
			String gname = items[0].trim();
			// A repeated group name replaces the earlier line's members.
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
			if (lines[i].trim().length() == 0) {
				continue;
			}
			// Only lines starting with ">" are read, and the rest of the trimmed line is taken as
			// the type name. All other lines are ignored.
			if (lines[i].trim().startsWith(">")) {
				String name = lines[i].trim().substring(1);
				allHapTypes.add(name);
			}
		}
		return allHapTypes;
	}

}
