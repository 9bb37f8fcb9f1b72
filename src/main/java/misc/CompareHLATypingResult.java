/*
 * Prints, for each cell line and type, how the result in one comma-separated typing table compares
 * with another. main builds a cell line → type → result map for each file through parseResultFile,
 * which uses formatType to normalize the type and formatResult to join result columns with " OR ".
 * findDiscrepencies goes through the second file's map, finds the matching cell line in the first,
 * and has compareResult label each pair TRUE, FALSE or NOT COMPARED. Warnings about unmatched
 * names are printed during the walk, before the report itself.
 */
package misc;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompareHLATypingResult {

	/**
	 * Known type labels; a bare "C" is turned into entry 2, and any other value outside the three
	 * is reported as an error.
	 */
	public static String[] TYPES = {"A", "B", "Cw"};
	
	public static void main(String [] args) throws Exception {
		// args[0] is read as the aus table and args[1] as the gems table; only cell lines in the
		// gems table produce rows.
		File ausFile = new File(args[0]);
		File gemsFile = new File(args[1]);
		
		Map<String, Map<String, String>> ausResultMap = parseResultFile(ausFile);
		Map<String, Map<String, String>> gemsResultMap = parseResultFile(gemsFile);
		findDiscrepencies(ausResultMap, gemsResultMap);

	}
	
	/**
	 * Rows have the form gemsCellLine,ausCellLine,type,gemsResult,ausResult,verdict, ordered by
	 * the gems file's lines; within a cell line, type order comes from HashMap iteration and may
	 * vary.
	 */
	private static void findDiscrepencies(Map<String, Map<String,String>> ausResultMap,
			Map<String, Map<String,String>> gemsResultMap) {
		
		StringBuilder builder = new StringBuilder();
		Map<String, String> ausCellResultMap = null;
		Map<String, String> gemsCellResultMap = null;
		String formatedCellLine = null;
		
		String gemsResult = null;
		String ausResult = null;
		for (String cellLine : gemsResultMap.keySet()) {
			
			String rowPrefix = cellLine + ",";
			gemsCellResultMap = gemsResultMap.get(cellLine);
			if (ausResultMap.containsKey(cellLine)) {
				rowPrefix += cellLine + ",";
				ausCellResultMap = ausResultMap.get(cellLine);
			} else {
				// A name missing from aus is retried without its last character, e.g. "ABC1a"
				// becomes "ABC1"; if still missing, the map is null and each of that cell line's
				// rows shows "?" and NOT COMPARED.
				formatedCellLine = cellLine.substring(0, cellLine.length() -1);
				
				if (!ausResultMap.containsKey(formatedCellLine)) {
					System.out.println("No cellline " + cellLine);
				}
				rowPrefix += formatedCellLine + ",";
				ausCellResultMap = ausResultMap.get(formatedCellLine);
			}
				
			for (String type : gemsCellResultMap.keySet()) {
				builder.append(rowPrefix);
				
				if (ausCellResultMap == null) {
					builder.append(type).append(",");
					builder.append(gemsCellResultMap.get(type)).append(",");
					builder.append("?").append(",");
					builder.append(compareResult(gemsCellResultMap.get(type), "?")).append("\n");
				} else {
					
					builder.append(type).append(",");
					gemsResult = gemsCellResultMap.get(type);
					ausResult = ausCellResultMap.get(type);
					
					// When aus has the cell line but not this type, the cell line, type and the
					// aus types on hand are printed, and the row is marked NOT COMPARED.
					if (ausResult == null) {
						System.out.println(cellLine + " " + type);
						
						for (String t : ausCellResultMap.keySet()) {
							System.out.println("ava types " + t);
							
						}
						
						ausResult = "?";
					}
					builder.append(gemsResult).append(",");
					builder.append(ausResult).append(",");
					builder.append(compareResult(gemsResult, ausResult)).append("\n");
				}
			}
		}

		System.out.println(builder.toString());
		
	}
	
	/**
	 * "?" on the aus side gives NOT COMPARED and equal strings give TRUE. Otherwise both are split
	 * on " OR " and any shared alternative gives TRUE, e.g. "x OR y" with "y" is TRUE while "x"
	 * with "z" is FALSE.
	 */
	private static String compareResult(String gemsResult, String ausResult) {
		if (ausResult.equals("?"))
			return "NOT COMPARED";
		
		if (gemsResult.equals(ausResult)) {
			return "TRUE";
		}
		
		String [] gemsEntry = gemsResult.split(" OR ");
		String [] ausEntry = ausResult.split(" OR ");
		
		boolean isAnyInCommon = false;
		// Remains true only when every gems/aus pairing matches, so in practice a single equal
		// entry on each side.
		boolean isAllInCommon = true;
		
		for (String gemsItem : gemsEntry) {
			for (String ausItem : ausEntry) {
				if (gemsItem.equals(ausItem)) {
					isAnyInCommon = true;
				} else {
					isAllInCommon = false;
				}
			}
		}
		
		if (gemsEntry.length == ausEntry.length && isAllInCommon) {
			return "TRUE";
		} else if(isAnyInCommon) {
			return "TRUE";	
		
		}
		
		return "FALSE";
	}
	
	/**
	 * The first line is treated as a header and blank lines are skipped; each row must have at
	 * least two comma fields, and a later row for the same cell line and type overwrites the
	 * earlier result.
	 */
	private static Map<String, Map<String,String>> parseResultFile(File resutlFile) {
		
		Map<String, Map<String,String>> resultMap = new LinkedHashMap<String, Map<String,String>>();
		String [] lines = FileManager.readTextFile(resutlFile).trim().split("\n");
		
		String cellLine = null;
		String type = null;
		String result = null;
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].trim().length() > 0) {
				String [] items = lines[i].split(",");
				
				cellLine = items[0].trim();
				type = formatType(items[1].trim());
				result = formatResult(items);
				
				if (!resultMap.containsKey(cellLine)) {
					resultMap.put(cellLine, new HashMap<String, String>());
				}
				resultMap.get(cellLine).put(type, result);
			}
		}
		
		return resultMap;
	}
	
	private static String formatResult(String [] items) {
		
		StringBuilder result = new StringBuilder();
		String item = null;
		for (int i = 2; i < items.length; i++) {
			item = items[i].trim();
			if ( item.length() > 0) {
				// Each non-empty field from index 2 becomes one alternative with " + " tightened
				// to "+" and "No data" parts stripped, e.g. "01 + No data" gives "01", and "01 +
				// 02","03" gives "01+02 OR 03".
				result.append(item.replaceAll(" \\+ ", "\\+").
									replaceAll("No data\\+", "").
									replaceAll(" \\+No data", "").
									replaceAll("\\+No data", "")).append(" OR ");
				
			}
		}
		
		// Strips the final " OR "; if no field from index 2 was non-empty the builder is empty and
		// substring(0, -4) throws.
		return result.toString().substring(0, result.toString().length() - 4);
	}
	
	/**
	 * Returns the part after the first "-" if there is one, e.g. "HLA-A" gives "A", else the
	 * character at index 3, e.g. "HLAA" gives "A"; "C" is mapped to "Cw", and unknown types are
	 * printed but still returned.
	 */
	private static String formatType(String item) {
		
		String type =  null;
		if (item.indexOf("-") == -1) {
			type = String.valueOf(item.charAt(3));
		} else {
			type = item.split("-")[1];
		}
		
		if (type.equals("C")) {
			type = TYPES[2];
		}
		
		if (!type.equals(TYPES[0]) && !type.equals(TYPES[1]) && !type.equals(TYPES[2])) {
			System.out.println("ERROR : Unknown type " + type);
		}
		return type;
	}
}
