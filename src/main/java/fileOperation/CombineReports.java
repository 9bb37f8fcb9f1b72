/*
 * Concatenates the CSV reports found in one directory into a single text file, keeping the header
 * line of the first report only. main sorts the directory listing by name, skips entries whose
 * name does not end in "csv", and hands each remaining file to combine along with the number of
 * reports already combined, which decides whether the header is written. All lines collect in one
 * StringBuilder that is written out once at the end. The other static methods read sample, locus
 * and type tables into nested insertion-ordered maps, match sample names against those maps, and
 * look up a report by its name tokens.
 */
package fileOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CombineReports {

	public static void main(String[] args) throws Exception {
		
		// args[0] is the report directory and args[1] the combined output file; both arguments are
		// required.
		File inputDir = new File(args[0]);
		File outputFile = new File(args[1]);
	
		
		File[] files = inputDir.listFiles();
		// Sorting by name fixes the order of reports in the output and so which report supplies
		// the header; if args[0] is not a directory, listFiles returns null and the sort throws.
		Arrays.sort(files);
		
		StringBuilder output = new StringBuilder();
		
		int counter = 0;
		for (File file : files) {
			
			System.out.println(file.getName());
			// Only the suffix is tested, so a name like "datacsv" also passes.
			if (!file.getName().endsWith("csv")) {
				System.out.println("not std naming, skip " + file.getName());
				continue;
			}
			combine(file, output, counter);
			
			// counter advances only for combined reports, so skipped files ahead of the first CSV
			// do not suppress the header.
			counter++;
			
		}
		
		FileManager.writeTextFile(outputFile, output.toString(), true);
	
	}

	

	/**
	 * Lines are split on "\n" and trimmed, which also drops a trailing "\r"; the first line
	 * reaches output only for counter 0, so three reports give one header followed by the data
	 * lines of all three.
	 */
	private static void combine(File file, StringBuilder output, int counter) throws Exception {
		
		String[] lines = FileManager.readTextFile(file).split("\n");		
		
		for (int i = 0; i < lines.length; i++) {
			// header line is only taken from the first report
			if (i ==0) {
				if (counter==0) {
					output.append(lines[i].trim()).append("\n");
				}
				continue;
			}
					
			output.append(lines[i].trim()).append("\n");
		}
		
	}

	



	/**
	 * Returns the first key that starts with the part of sampleName before "-rep"; failing that,
	 * takes the last "-" token of that part and, if it begins with "HG" or "NA", returns the first
	 * key containing it, else null. For example "P-NA01-rep1" first tries the prefix "P-NA01",
	 * then the substring "NA01".
	 */
	private static String checkExistance(String sampleName, Map<String, Map<String, List<String>>> sampleTypes) {
		String keyName = sampleName.split("-rep")[0];
		for (String key: sampleTypes.keySet()) {
			if (key.startsWith(keyName)) {
				return key;
			}
		}
		
		String[] key = keyName.split("-");
		keyName = key[key.length-1];
		if (keyName.startsWith("HG") || keyName.startsWith("NA")) {
			for (String key2: sampleTypes.keySet()) {
				if (key2.indexOf(keyName)>=0) {
					return key2;
				}
			}
		}
		
		return null;
	}

	/**
	 * Builds sample to locus to type list in file order; rows with fewer than two fields or an
	 * empty first field are skipped, and a repeated sample and locus pair appends to the same
	 * list.
	 */
	public static Map<String, Map<String, List<String>>> readCSVfile(File file) throws IOException {
		
		String[] lines = FileManager.readTextFile(file).split("\n");
		
		Map<String, Map<String, List<String>>> sampleTypes = new LinkedHashMap<String, Map<String, List<String>>>();
		
		for (String line: lines) {
			String[] items = line.trim().split(",");
			if (items.length < 2)
				continue;
			
			String sampleName = items[0].trim();
			String locus = items[1].trim();
			
			String type1 = "";
			String type2 = "";
			// With three fields or fewer both types stay empty strings and are still added, so
			// each kept row adds two entries.
			if (items.length > 3) {
				type1 = items[2].trim();
				type2 = items[3].trim();
			}
			
			if (sampleName == null || sampleName.length()==0)
				continue;
			
			if (!sampleTypes.containsKey(sampleName)) {
				sampleTypes.put(sampleName, new LinkedHashMap<String, List<String>>());
			}
			
			if (!sampleTypes.get(sampleName).containsKey(locus)) {
				sampleTypes.get(sampleName).put(locus, new ArrayList<String>());
			}
			if (type1 != null) {
				sampleTypes.get(sampleName).get(locus).add(type1);
			}
			if (type2 != null) { 
				sampleTypes.get(sampleName).get(locus).add(type2);
			}
				
		}
		
		return sampleTypes;
	}
	
	/**
	 * Reads the first sheet into the same structure as readCSVfile, taking sample, locus and two
	 * types from the first four cells each row yields; any row containing a cell "Sample ID" is
	 * dropped.
	 */
	public static Map<String, Map<String, List<String>>> readXLSXFile(File file)
			throws IOException {

		InputStream ExcelFileToRead = new FileInputStream(file);
		XSSFWorkbook wb = new XSSFWorkbook(ExcelFileToRead);
		
		XSSFWorkbook test = new XSSFWorkbook(); 

		XSSFSheet sheet = wb.getSheetAt(0);

		XSSFRow row;
		XSSFCell cell;

		Iterator rows = sheet.rowIterator();
		Map<String, Map<String, List<String>>> sampleTypes = new LinkedHashMap<String, Map<String, List<String>>>();

		while (rows.hasNext()) {
			row = (XSSFRow) rows.next();
			Iterator cells = row.cellIterator();

			int index = 0;

			String sampleName = null;
			String locus = null;
			String type1 = "";
			String type2 = "";

			while (cells.hasNext()) {
				cell = (XSSFCell) cells.next();

				// cells of other types yield null content
				String content = null;
				if (cell.getCellType() == XSSFCell.CELL_TYPE_STRING) {
					content = cell.getStringCellValue().trim();
				} else if (cell.getCellType() == XSSFCell.CELL_TYPE_NUMERIC) {
					// Numeric cells become a double's text, e.g. 12 gives "12.0".
					content = cell.getNumericCellValue() + "";
				}

				// header row
				if (content != null && content.equals("Sample ID")) {
					sampleName = null;
					break;
				}

				if (index == 0) {
					sampleName = content;
				} else if (index == 1) {
					locus = content;
				} else if (index == 2) {
					type1 = content;
				} else if (index == 3) {
					type2 = content;
				}
				
				index++;
			}

			// A first cell that is neither string nor numeric leaves sampleName null, so the row
			// is skipped.
			if (sampleName == null || sampleName.length()==0)
				continue;
			
			if (!sampleTypes.containsKey(sampleName)) {
				sampleTypes.put(sampleName, new LinkedHashMap<String, List<String>>());
			}
			
			if (!sampleTypes.get(sampleName).containsKey(locus)) {
				sampleTypes.get(sampleName).put(locus, new ArrayList<String>());
			}
			// A type is null when its cell was neither string nor numeric and is then not added; a
			// row with fewer cells keeps "" and adds it.
			if (type1 != null) {
				sampleTypes.get(sampleName).get(locus).add(type1);
			}
			if (type2 != null) { 
				sampleTypes.get(sampleName).get(locus).add(type2);
			}
		}
		
		return sampleTypes;
	}



	/**
	 * Splits name on "_" (at least two tokens needed) and returns the first CSV in inputDir, in
	 * listing order, whose name starts with the first token and contains the second between
	 * underscores; null if none.
	 */
	private static File getByName(String name, File inputDir) {
		String[] items = name.split("_");
		String prefix = items[0];
		String plate = items[1];
		
		File[] files = inputDir.listFiles();
		for (File file: files) {
			if (file.getName().endsWith("csv") && file.getName().startsWith(prefix) && file.getName().contains("_" + plate + "_")) {
				return file;
			}
		}
		
		// retry without zero padding in the plate name
		if (plate.startsWith("PL0")) {
			// Every zero is removed, e.g. PL05 becomes PL5 and PL010 becomes PL1.
			plate = plate.replace("0","");
		}
		
		for (File file: files) {
			if (file.getName().endsWith("csv") && file.getName().startsWith(prefix) && file.getName().contains("_" + plate + "_")) {
				return file;
			}
		}
		
		return null;
	}
}
