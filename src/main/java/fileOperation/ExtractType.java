package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import misc.FileManager;

public class ExtractType {

	public static void main(String[] args) throws Exception {
		
		File inputFile = new File(args[0]);
		File subFile = new File(args[1]);
		File outFile = new File(args[2]);
		File sixFile = new File(args[3]);
		
		System.out.println("parsing " + inputFile.getName());
		
		String[] data = FileManager.readTextFile(inputFile).split("\n");
		
		List<String> names = getNames(subFile);
		StringBuilder out = new StringBuilder();
		List<String> existNames = new ArrayList<String>();
		
		for (String line : data){
			if (line.startsWith("Catalog")) continue;
			if (line.trim().length() == 0) continue;
			String[] items = line.split("\t");
			// Rows with fewer than four tab fields lack a second type and are skipped.
			if (items.length < 4) continue;
			processThisLine(items, line, names, out, existNames);
		}
		
		// This second pass reads the same file again. Samples completed in the first pass are
		// skipped, so rows are written again only for wanted samples not yet marked complete.
		for (String line : FileManager.readTextFile(inputFile).split("\n")){
			if (line.startsWith("Sample")) continue;
			if (line.trim().length() == 0) continue;
			String[] items = line.split("\t");
			if (items.length < 4) continue;
			processThisLine(items, line, names, out, existNames);
		}
				
		for (String name : names){
			if (!existNames.contains(name)){
				System.out.println("Can't find: " + name);
			}
		}
		
		FileManager.writeTextFile(outFile, out.toString(), true);
	}

	private static List<String> getNames(File subFile) {
		List<String> names = new ArrayList<String>();
		for (String line : FileManager.readTextFile(subFile).split("\n")){
			// Only the first whitespace-separated token of each line is used as a sample name.
			String name = line.split("\\s+")[0].trim();
			names.add(name);
		}
		return names;
	}

	/**
	 * The sample name is a seven-character field starting 'NA' or 'HG' inside the part before the
	 * first '_'; e.g. 'LAB-NA00001-2_S3' gives 'NA00001'. Otherwise that whole part is used, so
	 * 'LAB-7_S3' gives 'LAB-7'.
	 */
	private static String findSampleName(String name) {
		String[] mainFields = name.split("_")[0].split("-");
		for (String field:mainFields){
			if (field.length() == 7){
				if (field.startsWith("NA") || field.startsWith("HG")){
					return field;
				}
			}
		}
		return name.split("_")[0];
	}

	private static void processThisLine(String[] items,
			String line,
			List<String> names, 
			StringBuilder out,
			List<String> existNames) {
		String name = findSampleName(items[0].trim());
		String locus = items[1].trim();
		String type1 = items[2].trim();
		String type2 = items[3].trim();
		
		// A row is written only for a wanted sample not yet marked complete. Rows that follow a
		// sample's 'DRB345' row, in either pass, are dropped.
		if (names.contains(name)){
			if (!existNames.contains(name)){
				
			
			out.append(name).append("\t");
			out.append(type1).append("\t").append(type2).append("\t");
			
			// Rows without both resolved columns end right after the two types.
			if (items.length < 6){
				out.append("\n");
			}
			else {
				String resolvedType1 = items[4].trim();
				String resolvedType2 = items[5].trim();
				String resolvedBaseName1 = correctName(resolvedType1);
				String resolvedBaseName2 = correctName(resolvedType2);
				out.append(resolvedType1).append("\t").append(resolvedType2).append("\n");
				// The resolved pair must match the two types in either order, by base name. A
				// mismatch is only printed, and the row stays in the output.
				if (!(isSameBaseType(type1, resolvedBaseName1) && isSameBaseType(type2, resolvedBaseName2))
						&&
					!(isSameBaseType(type1, resolvedBaseName2) && isSameBaseType(type2, resolvedBaseName1))){
					System.out.println("Not valid resolving: " + line);
				}
			}
			// a sample is complete once its last locus has been written
			if (locus.equals("DRB345")){
				existNames.add(name);
			}
			}
		}
	}
		
		


	/**
	 * Matching is by substring: rType containing type counts as the same. So 'A*01:01' matches
	 * 'A*01:01:01', and an empty type matches anything.
	 */
	private static boolean isSameBaseType(String type, String rType) {
		if (type.equals(rType)){
			return true;
		}
		else {
			if (rType.indexOf(type) >= 0){
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Everything after the first '/' is dropped, and a four-field name keeps its first three
	 * fields. E.g. 'A*01:01:01:02/A*01:01:01:03' gives 'A*01:01:01', while a three-field name
	 * comes back unchanged.
	 */
	private static String correctName(String fullName) {
		String name = fullName.split("/")[0];
		String[] fields = name.split(":");
		boolean isEight = false;
		if (fields.length == 4){
			isEight = true;
		}
		String baseName = name;
		if (isEight){
			baseName = fields[0] + ":" + fields[1] + ":" + fields[2];
		}
		return baseName;
	}


	/**
	 * For each locus, writes an 8-digit section and then a 6-digit section. The 8-digit section
	 * has one row per base type and full type, and the 6-digit section one row per type. Each row
	 * carries its count and, when present, the incomplete-coverage count and sample list, and the
	 * report goes to both stdout and outFile.
	 */
	private static void output(File outFile,
			Map<String, Map<String, Map<String, Integer>>> eightDigitMap,
			Map<String, Map<String, Integer>> sixDigitMap,
			Map<String, Integer> incompleteCountMap,
			Map<String, List<String>> incompleteSampleMap
			) {
		StringBuilder out = new StringBuilder();		
		for (String locus : eightDigitMap.keySet()){
			out.append("locus").append("\t").append(locus).append("\n");
			out.append("8digitResolving\n");
			out.append("TypeGroup").append("\t").append("ResolvedType").append("\t").append("count").append("\t").append("incompleteCoverageTypeCount").append("\t").append("incompleteCoverageSampleName").append("\n");
			Map<String, Map<String, Integer>> baseTypeMap = eightDigitMap.get(locus);
			for (String baseType : baseTypeMap.keySet()){
				Map<String, Integer> countMap = baseTypeMap.get(baseType);
				for (String resolvedType : countMap.keySet()){
					out.append(baseType).append("\t").append(resolvedType).append("\t").append(countMap.get(resolvedType)).append("\t");
					if (incompleteCountMap.containsKey(resolvedType)){
						out.append(incompleteCountMap.get(resolvedType)).append("\t").append(incompleteSampleMap.get(resolvedType).toString()).append("\n");
					}
					else {
						out.append("").append("\t").append("").append("\n");
					}
				}
			}
			
			out.append("6digitCount\n");
			out.append("Type").append("\t").append("count").append("\t").append("incompleteCoverageTypeCount").append("\t").append("incompleteCoverageSampleName").append("\n");
			// parseThisLine creates the six-digit map together with the eight-digit one, so every
			// locus key here has a matching map.
			Map<String, Integer> typeMap = sixDigitMap.get(locus);
			for (String baseType : typeMap.keySet()){
				// An empty key arises when both the type and its fallback warning column are
				// empty, and is shown as 'NoResolvingType'.
				if (baseType.trim().length() == 0){
					out.append("NoResolvingType").append("\t").append(typeMap.get(baseType)).append("\t");
					if (incompleteCountMap.containsKey(baseType)){
						out.append(incompleteCountMap.get(baseType)).append("\t").append(incompleteSampleMap.get(baseType)).append("\n");
					}
					else {
						out.append("").append("\t").append("").append("\n");
					}
				}
				else {
					out.append(baseType).append("\t").append(typeMap.get(baseType)).append("\t");
					if (incompleteCountMap.containsKey(baseType)){
						out.append(incompleteCountMap.get(baseType)).append("\t").append(incompleteSampleMap.get(baseType)).append("\n");
					}
					else {
						out.append("").append("\t").append("").append("\n");
					}
				}
			}
			out.append("\n");
		}
		
		System.out.println(out.toString());
		FileManager.writeTextFile(outFile, out.toString(), true);
	}

	/**
	 * Warning columns are optional and default to empty. Both locus maps are created on first
	 * sight of a locus, before any counting.
	 */
	private static void parseThisLine(String[] items,
			Map<String, Map<String, Map<String, Integer>>> eightDigitMap,
			Map<String, Map<String, Integer>> sixDigitMap,
			Map<String, Integer> incompleteCountMap,
			Map<String, List<String>> incompleteSampleMap, String line) {
		String locus = items[1].trim();
		String type1 = items[2].trim();
		String type2 = items[3].trim();
		String warning1 = "";
		String warning2 = "";
		if (items.length > 4){
			warning1 = items[4].trim();
		}
		if (items.length > 5){
			warning2 = items[5].trim();
		}
		
		if (!eightDigitMap.containsKey(locus)){
			eightDigitMap.put(locus, new TreeMap<String, Map<String, Integer>>());
			sixDigitMap.put(locus, new TreeMap<String, Integer>());
		}
		
		processType(type1, eightDigitMap.get(locus), sixDigitMap.get(locus), line, 1);
		processWarning(items[0].trim(), incompleteCountMap, incompleteSampleMap, type1, warning1);
		// A homozygous row (equal types) is counted once, not twice.
		if (!type1.equals(type2)){
			processType(type2, eightDigitMap.get(locus), sixDigitMap.get(locus), line, 2);
			processWarning(items[0].trim(), incompleteCountMap, incompleteSampleMap, type2, warning2);
		}
		
	
		
		
	}

	private static void processWarning(String name, 
			Map<String, Integer> incompleteCountMap,
			Map<String, List<String>> incompleteSampleMap,
			String type, String warning) {
				
		// A warning counts only when 'incomplete coverage' occurs after its first character. Each
		// hit adds one to the type's count and appends the sample name, so a sample can be listed
		// more than once.
		if (warning.indexOf("incomplete coverage") > 0){
			
			if (!incompleteCountMap.containsKey(type)){
				incompleteCountMap.put(type, 0);
				incompleteSampleMap.put(type, new ArrayList<String>());
			}
			
			incompleteCountMap.put(type, incompleteCountMap.get(type)+1);
			incompleteSampleMap.get(type).add(name.trim());			
		}
	}

	/**
	 * A four-field type is counted under its first three fields, keyed by the full string
	 * including any '/' part. E.g. 'A*01:01:01:02' is counted under base 'A*01:01:01', and any
	 * other shape goes to the six-digit counts.
	 */
	private static void processType(String type,
			Map<String, Map<String, Integer>> eightDigitTypeMap,
			Map<String, Integer> sixDigitTypeMap, String line, int index) {
		String name = type.split("/")[0];
		String[] fields = name.split(":");
		boolean isEight = false;
		if (fields.length == 4){
			isEight = true;
		}
		if (isEight){
			String baseName = fields[0] + ":" + fields[1] + ":" + fields[2];
			if (!eightDigitTypeMap.containsKey(baseName)){
				eightDigitTypeMap.put(baseName, new TreeMap<String, Integer>());
			}
			if (!eightDigitTypeMap.get(baseName).containsKey(type)){
				eightDigitTypeMap.get(baseName).put(type, 0);
			}
			int count = eightDigitTypeMap.get(baseName).get(type);
			count++;
			eightDigitTypeMap.get(baseName).put(type, count);
		}
		else {
			// an empty type falls back to the matching warning column
			if (type.trim().length() == 0){
				String[] items = line.split("\t");
				// index 1 reads column 4 and index 2 reads column 5, the warning column of the
				// same allele.
				type = items[index + 3].trim();
			}
			if (!sixDigitTypeMap.containsKey(type)){
				sixDigitTypeMap.put(type, 0);
			}
			int count = sixDigitTypeMap.get(type);
			count++;
			sixDigitTypeMap.put(type, count);
		}
	}

}
