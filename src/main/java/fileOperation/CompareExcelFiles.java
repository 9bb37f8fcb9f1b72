/*
 * Compares genotype calls from a directory of xlsx reports against a directory of csv reports and
 * writes the disagreements to one csv file. main pairs each xlsx file with a csv file by name
 * prefix and plate field. compareResult loads both into the same nested map of sample to locus to
 * list of types, and appends a row for each locus whose types differ. Sample names missing on the
 * csv side are looked up loosely by checkExistance. All text is collected in one builder and
 * written once at the end.
 */
package fileOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CompareExcelFiles {

	public static void main(String[] args) throws Exception {
		File inputDir1 = new File (args[0]);		// xlsx files
		File inputDir2 = new File (args[1]);		// csv files
		File outputFile = new File (args[2]);
		
		File[] files1 = inputDir1.listFiles();
		StringBuilder output = new StringBuilder();
		// Eight columns: sample and locus, then two types and the file name from the xlsx side,
		// then two types and the file name from the csv side; compareResult writes its rows in
		// this order.
		output.append("SampleName").append(",").append("Locus").append(",").append("Type1").append(",").append("Type2").append(",").append("ASTreportFileName").append(",");
		output.append("Type1").append(",").append("Type2").append(",").append("RLreportFileName").append("\n");
		for (File file1: files1) {
			if (!file1.getName().endsWith("xlsx")) {
				System.out.println("not std naming, skip " + file1.getName());
				continue;
			}
			
			File file2 = getByName(file1.getName(), inputDir2);
			if (file2 == null) {
				System.out.println ("nothing to compare, skip " + file1.getName());
				continue;
			}
			compareResult (file1, file2, output);
			// A blank line closes each file pair's block of rows.
			output.append("\n");
		}
		
		FileManager.writeTextFile(outputFile, output.toString(), true);
	}

	/**
	 * Walks samples and loci in xlsx order and only looks up the csv side, so entries found only
	 * in the csv are never reported. Both readers return insertion-ordered maps, so rows follow
	 * the xlsx sheet's row order.
	 */
	private static void compareResult(File file1, File file2, StringBuilder output) throws Exception {
		System.out.println("comparing AST/" + file1.getName() + " vs RL/" + file2.getName());
		Map<String, Map<String, List<String>>> sampleTypes1 = readXLSXFile (file1);
		Map<String, Map<String, List<String>>> sampleTypes2 = readCSVfile (file2);
		
		for (String sampleName : sampleTypes1.keySet()) {
			Map<String, List<String>> locusResult1 = sampleTypes1.get(sampleName);
			String sampleName2 = sampleName;
			if (!sampleTypes2.containsKey(sampleName)) {
				// With no exact key, fall back to loose matching; the csv key it returns is used
				// for lookup, while the xlsx name is still the one reported.
				sampleName2 = checkExistance (sampleName, sampleTypes2);
				if (sampleName2 == null) {
					System.out.println("\tmissing sample entry : " + sampleName);
					// An unmatched sample gets a row holding just its name, with no locus or type
					// columns.
					output.append(sampleName).append("\n");
					continue;
				}
			}
			Map<String, List<String>> locusResult2 = sampleTypes2.get(sampleName2);
			
			for (String locus : locusResult1.keySet()) {
				List<String> types1 = locusResult1.get(locus);
				List<String> types2 = locusResult2.get(locus);
				// A locus missing on either side is only printed to the console, never written to
				// the output.
				if (types1 == null || types2 == null) {
					System.out.println ("\tmissing locus entry : " + sampleName + " " + locus);
					continue;
				}
				
				// Types match when both lists have the same size and hold an identical or swapped
				// pair, the same single type, or nothing at all. For example [A, B] vs [B, A]
				// matches, xlsx [A] vs csv [A, ""] differ in size and are reported, and lists
				// longer than two never match.
				if (types1.size() == types2.size() && (
					(types1.size() == 2 
					&& types1.get(0).equals(types2.get(0)) && types1.get(1).equals(types2.get(1)) )
					|| (types1.size() == 2
					&& types1.get(0).equals(types2.get(1)) && types1.get(1).equals(types2.get(0)) )
					|| (types1.size() == 1
					&& types1.get(0).equals(types2.get(0)) )
					|| types1.size() == 0)
				) {
					continue;
				}
				else {
					System.out.println("\t" + sampleName + " " + types1.toString() + " " + types2.toString());
					// Writes two types for each side; a missing type is written as an empty field.
					output.append(sampleName).append(",").append(locus).append(",").append(typeAt(types1, 0)).append(",").append(typeAt(types1, 1)).append(",").append(file1.getName()).append(",");
					output.append(typeAt(types2, 0)).append(",").append(typeAt(types2, 1)).append(",").append(file2.getName());
					output.append("\n");
				}
			}
		}	
	}
	
	/**
	 * Returns an empty string past the end of the list, so a shorter list still fills both
	 * columns; entries after the second are never written.
	 */
	private static String typeAt(List<String> types, int i) {
		return i < types.size() ? types.get(i) : "";
	}

	/**
	 * Returns the first matching key in the csv map's file order, or null. It first drops
	 * everything from "-rep" on and accepts a key starting with what is left; failing that, it
	 * takes the last dash-separated part and, only if that begins with HG or NA, accepts any key
	 * containing it. For "S1-NA123-rep2" it tries keys starting with "S1-NA123", then keys
	 * containing "NA123".
	 */
	private static String checkExistance(String sampleName,	Map<String, Map<String, List<String>>> sampleTypes) {
		String[] key = sampleName.split("-rep");
		String keyName = key[0];
		for (String name : sampleTypes.keySet()) {
			if (name.startsWith(keyName)) {
				return name;
			}
		}
		key = keyName.split("-");
		keyName = key[key.length-1];
		if (keyName.startsWith("HG") || keyName.startsWith("NA")) {
			for (String name : sampleTypes.keySet()) {
				if (name.indexOf(keyName) >= 0) {
					return name;
				}
			}
		}
		
		return null;
	}

	/**
	 * Splits on newline only and has no header handling, so a header line with two or more fields
	 * becomes an ordinary sample entry.
	 */
	public static Map<String, Map<String, List<String>>> readCSVfile(File file) throws IOException {
		String[] lines = FileManager.readTextFile(file).split("\n");
		Map<String, Map<String, List<String>>> sampleTypes = new LinkedHashMap <String, Map<String, List<String>>>();
		
		for (String line : lines) {
			String[] items = line.trim().split(",");
			if (items.length < 2) continue;
		
			String sampleName = items[0].trim();
			String locus = items[1].trim();
			String type1 = "", type2 = "";
			// Types are read only when a fourth field exists; with two or three fields both stay
			// empty strings.
			if (items.length > 3) {
				type1 = items[2].trim();
				type2 = items[3].trim(); 
			}			

			if (sampleName == null || sampleName.length() <= 0) continue;
			if (!sampleTypes.containsKey(sampleName)) sampleTypes.put(sampleName, new LinkedHashMap <String, List<String>>());
			if (!sampleTypes.get(sampleName).containsKey(locus)) sampleTypes.get(sampleName).put(locus, new ArrayList <String>());
			// Both types are non-null here, so every line adds exactly two entries, and a repeated
			// sample and locus pair grows the same list past two.
			if (type1 != null)
				sampleTypes.get(sampleName).get(locus).add(type1);
			if (type2 != null)
				sampleTypes.get(sampleName).get(locus).add(type2);
		}
		
		return sampleTypes;
	}
	

	/**
	 * Reads the first sheet into the same sample to locus to types map as readCSVfile, taking a
	 * row's first four cells as sample, locus, type1 and type2.
	 */
	public static Map<String, Map<String, List<String>>> readXLSXFile(File file) throws IOException {
		InputStream ExcelFileToRead = new FileInputStream(file);
		XSSFWorkbook  wb = new XSSFWorkbook(ExcelFileToRead);   
		new XSSFWorkbook(); 
		XSSFSheet sheet = wb.getSheetAt(0);
		Iterator rows = sheet.rowIterator();
		Map<String, Map<String, List<String>>> sampleTypes = new LinkedHashMap <String, Map<String, List<String>>>(); 
		
		while (rows.hasNext()) {
			XSSFRow row = (XSSFRow) rows.next();
			// cellIterator yields only cells present in the row, so index counts present cells and
			// a missing cell shifts later values one position left.
			Iterator cells = row.cellIterator();
			String sampleName = null, locus = null, type1 = "", type2 = "";  
			int index = 0;
			while (cells.hasNext()) {  
				XSSFCell cell = (XSSFCell) cells.next();  
				String content = null;
				// A cell that is neither string nor numeric leaves content null. At index 0 this
				// makes the row skipped, and at index 2 or 3 it drops that type.
				if (cell.getCellType() == XSSFCell.CELL_TYPE_STRING) {  
					content = cell.getStringCellValue().trim();
				} else if (cell.getCellType() == XSSFCell.CELL_TYPE_NUMERIC) {  
					double value = cell.getNumericCellValue();
					// Whole numbers print without a fraction: 12.0 becomes "12", while 12.5 stays
					// "12.5".
					content = (value == Math.rint(value) && !Double.isInfinite(value)) ? String.valueOf((long) value) : String.valueOf(value);
				}
				
				// header row
				if (content != null && content.equals("Sample ID")) {
					// A "Sample ID" cell in any position, not only the first, discards the whole
					// row.
					sampleName = null;
					break;
				}
				
				if (index == 0) sampleName = content;
				else if (index == 1) locus = content;
				else if (index == 2) type1 = content;
				else if (index == 3) type2 = content;
				
				index ++;
			}
			if (sampleName == null || sampleName.length() <= 0) continue;
			if (!sampleTypes.containsKey(sampleName)) sampleTypes.put(sampleName, new LinkedHashMap <String, List<String>>());
			if (!sampleTypes.get(sampleName).containsKey(locus)) sampleTypes.get(sampleName).put(locus, new ArrayList <String>());
			// type1 and type2 start as empty strings and become null only from a non-string,
			// non-numeric cell, so each row adds zero to two entries.
			if (type1 != null)
				sampleTypes.get(sampleName).get(locus).add(type1);
			if (type2 != null)
				sampleTypes.get(sampleName).get(locus).add(type2);
		} 
		
		return sampleTypes;
	}

	/**
	 * Splits the xlsx name on underscores; a csv fits when its name starts with the first part and
	 * contains the second part, the plate, between underscores. The first fit in listFiles order
	 * wins. A name without an underscore makes items[1] throw.
	 */
	private static File getByName(String name, File inputDir) {
		String[] items = name.split("_");
		String prefix = items[0];
		String plate = items[1];
		File[] files = inputDir.listFiles();
		
		for (File file : files) {
			if (!file.getName().endsWith("csv")) continue;
			if (file.getName().startsWith(prefix) && file.getName().contains("_" + plate + "_")) return file;
		}
		
		// The second pass removes every zero from a plate starting with PL0: PL01 becomes PL1, and
		// so does PL010.
		if (plate.startsWith("PL0")) plate = plate.replace("0", "");
		
		for (File file : files) {
			if (!file.getName().endsWith("csv")) continue;
			if (file.getName().startsWith(prefix) && file.getName().contains("_" + plate + "_")) return file;
		}
	
		return null;
	}

}
