/*
 * Builds the same comparison as the report variant: both typing files become maps of cell line to
 * type to result, and one CSV row is printed per cell line and type of the second file. Each row
 * carries both cell-line keys, the type, both results and the verdict from compareResult. Parsing
 * relies on formatType and formatResult to normalise lines before matching.
 */
import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompareHLATypingResult {
	
	/**
	 * Accepted type names; "C" is rewritten to the third one.
	 */
	public static String[] TYPES = new String[]{"A", "B", "Cw"};
	
	public static void main(String[] args) throws Exception{
	
		File ausFile = new File(args[0]);
		File gemsFile = new File(args[1]);
		
		Map<String, Map<String, String>> ausResultMap = parseResultFile(ausFile);
		Map<String, Map<String, String>> gemsResultMap = parseResultFile(gemsFile);
		
		findDiscrepencies(ausResultMap, gemsResultMap);
		
	}


	/**
	 * Cell lines keep the second file's order, while types inside a cell line come from a HashMap
	 * in unspecified order.
	 */
	private static void findDiscrepencies(Map<String, Map<String, String>> ausResultMap,
			Map<String, Map<String, String>> gemsResultMap) {
		StringBuilder builder = new StringBuilder();
		Map<String, String> ausCellResultMap = null;
		Map<String, String> gemsCellResultMap = null;
		String formatedCellLine = null;
		String gemsResult = null;
		String ausResult = null;
		
		for(String cellLine : gemsResultMap.keySet()){
			// Both cell-line columns are built once here and prefixed to every type row of this
			// cell line.
			String rowPrefix = cellLine + ",";
			gemsCellResultMap = gemsResultMap.get(cellLine);
			if(ausResultMap.containsKey(cellLine)){
				rowPrefix += cellLine + ",";
				ausCellResultMap = ausResultMap.get(cellLine);
			}else{
				// Retries with the last character removed, e.g. "ABC1a" becomes "ABC1"; if still
				// absent the map is null and each type is shown with "?".
				formatedCellLine = cellLine.substring(0,cellLine.length()-1);
				if(!ausResultMap.containsKey(formatedCellLine)){
					System.out.println("No cellline "+cellLine);
				}
				rowPrefix += formatedCellLine + ",";
				ausCellResultMap = ausResultMap.get(formatedCellLine);
			}
			
			for(String type : gemsCellResultMap.keySet()){
				builder.append(rowPrefix);
				if(ausCellResultMap==null){
					builder.append(type).append(",");
					builder.append(gemsCellResultMap.get(type)).append(",");
					builder.append("?").append(",");
					builder.append(compareResult(gemsCellResultMap.get(type), "?")).append("\n");
				}else{
					builder.append(type).append(",");
					gemsResult = gemsCellResultMap.get(type);
					ausResult = ausCellResultMap.get(type);
					// Types missing from the first file are printed along with the available ones
					// and set to "?", giving NOT COMPARED.
					if(ausResult==null){
						System.out.println(cellLine+" "+type);
						for(String t : ausCellResultMap.keySet()){
							System.out.println("ava types "+t);
						}
						ausResult="?";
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
	 * Gives NOT COMPARED for "?", else TRUE on an exact match or when any " OR " alternative
	 * appears on both sides, e.g. "B*07 OR B*08" against "B*08" is TRUE and "B*07" against "B*44"
	 * is FALSE.
	 */
	private static String compareResult(String gemsResult, String ausResult) {
		if(ausResult.equals("?")){
			return "NOT COMPARED";
		}
		if(gemsResult.equals(ausResult)){
			return "TRUE";
		}
		//compare or
		String[] gemsEntry = gemsResult.split(" OR ");
		String[] ausEntry = ausResult.split(" OR ");
		boolean isAnyInCommon = false;
		// Remains true only when every pair of alternatives is equal.
		boolean isAllInCommon = true;
		for(String entry1: gemsEntry){
			for(String entry2 : ausEntry){
				if(entry1.equals(entry2)){
					isAnyInCommon = true;
				}else{
					isAllInCommon = false;
				}
			}
		}
		
		
		if(gemsEntry.length==ausEntry.length && isAllInCommon){
			return "TRUE";
		}
		if(isAnyInCommon){
			return "TRUE";
		}
		return "FALSE";
	}


	/**
	 * Line one is treated as a header and blank lines are ignored; a later row for the same cell
	 * line and type overwrites an earlier one.
	 */
	private static Map<String, Map<String, String>> parseResultFile(File resutlFile) {
		Map<String, Map<String, String>> resultMap = new LinkedHashMap<String, Map<String, String>>();
		String[] lines = FileManager.readTextFile(resutlFile).trim().split("\n");
		String[] items;
		String cellLine=null, type=null, result=null;
		for(int i=1; i<lines.length; i++){
			if(lines[i].trim().length()>0){
				items = lines[i].split(",");
				cellLine = items[0].trim();
				type = formatType(items[1].trim());
				result = formatResult(items);
				if(!resultMap.containsKey(cellLine)){
					resultMap.put(cellLine, new HashMap<String, String>());
				}
				resultMap.get(cellLine).put(type, result);
			}
		}
		return resultMap;
	}

	/**
	 * Joins the non-empty columns from the third on with " OR ", turning " + " into "+" and
	 * removing a "No data" partner, e.g. "B*07 + No data" becomes "B*07".
	 */
	private static String formatResult(String[] items) {
		StringBuilder result = new StringBuilder();
		
		String item = null;
		for(int i=2; i<items.length; i++){
			item = items[i].trim();
			if(item.length()>0){
				result.append(item.replaceAll(" \\+ ", "\\+").replaceAll("No data\\+", "").replaceAll(" \\+No data","")
										.replaceAll("\\+No data", "")).append(" OR ");
			}
		}
		
		// Removes the last " OR ", which needs at least one non-empty result column.
		return result.toString().substring(0, result.toString().length()-4);
	}

	/**
	 * Uses the text after the first dash or, without a dash, the fourth character; "C" maps to
	 * "Cw", and an unknown type is printed yet returned.
	 */
	private static String formatType(String item) {
		String type = null;
		if(item.indexOf("-")==-1){
			type = String.valueOf(item.charAt(3));
		}else{
			type = item.split("-")[1];
		}
		if(type.equals("C")){
			type = TYPES[2];
		}
		if(!(type.equals(TYPES[0]) || type.equals(TYPES[1]) || type.equals(TYPES[2]))){
			System.out.println("ERROR : Unknown type "+type);
		}
		return type;
	}

}
