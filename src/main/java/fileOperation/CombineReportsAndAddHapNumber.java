/*
 * Joins the CSV reports of one directory into a single text file, prefixing every data row with
 * the report file name, the name of a matching workbook sheet, and a hip number looked up on that
 * sheet. For each sorted report main calls getHipSheet, which picks one of two workbooks by the
 * report's name prefix and searches its sheets; combine then builds a coordinate-to-hip map from
 * that sheet with getHipMap and resolves each row's sample through getHipNumber. Reports without a
 * matching sheet are skipped and do not count toward the header rule. The remaining static helpers
 * read and match sample tables.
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

public class CombineReportsAndAddHapNumber {

	public static void main(String[] args) throws Exception {
		
		// Arguments in order: report directory, workbook for "PD" reports, workbook for "GA"
		// reports, output file.
		File inputDir = new File(args[0]);
		File PDfile = new File(args[1]);
		File AGfile = new File(args[2]);
		File outputFile = new File(args[3]);
	
		
		File[] files = inputDir.listFiles();
		// Name order decides output order and which combined report supplies the header.
		Arrays.sort(files);
		
		StringBuilder output = new StringBuilder();
		
		int counter = 0;
		for (File file : files) {
			
			if (!file.getName().endsWith("csv")) {
				System.out.println("not std naming, skip " + file.getName());
				continue;
			}
			
			XSSFSheet hipSheet = getHipSheet(file.getName(), PDfile, AGfile);
			// getHipSheet returns null for names starting neither "PD" nor "GA", or when no sheet
			// matches, and such reports are skipped.
			if (hipSheet == null) {
				System.out.println("no matching sheet, skip " + file.getName());
				continue;
			}
			System.out.println(file.getName() + "\t" + hipSheet.getSheetName());
			combine(file, hipSheet, output, counter);
			
			// Only reports that found a sheet advance counter, so the header comes from the first
			// of those.
			counter++;
			
		}
		
		FileManager.writeTextFile(outputFile, output.toString(), true);
	
	}

	
	/**
	 * The report name prefix picks the workbook: "PD" searches pDfile, "GA" searches aGfile,
	 * anything else gives null.
	 */
	private static XSSFSheet getHipSheet(String reportName, File pDfile, File aGfile) throws Exception {
		if (reportName.startsWith("PD")) {
			return getSheetFromPDfile(pDfile, reportName);
		} else if (reportName.startsWith("GA")) {
			return getSheetFromGAfile(aGfile, reportName);
		}
		return null;
	}


	/**
	 * Needs at least three "_" tokens; the sheet key is the third token, or, when the second token
	 * starts "PL30E", that token without "PL". Each call opens and parses the workbook anew, once
	 * per report. For "GA_PL2_7_a.csv" the key is "7", and the first sheet in workbook order whose
	 * name ends in "7" is returned, so "Plate 17" is chosen over "Plate 7" when it comes first.
	 */
	private static XSSFSheet getSheetFromGAfile(File file, String reportName) throws Exception {
		
		String[] items = reportName.split("_");
		String prefix = items[0];
		String number = items[2];
		
		if (items[1].startsWith("PL30E")) {
			// E.g. "GA_PL30E1_x.csv" gives the key "30E1".
			number = items[1].replace("PL", "");
		}
		
		InputStream ExcelFileToRead = new FileInputStream(file);
		XSSFWorkbook wb = new XSSFWorkbook(ExcelFileToRead);

		int sheetCount = wb.getNumberOfSheets();

		for (int i = 0; i < sheetCount; i++) {

			XSSFSheet sheet = wb.getSheetAt(i);
			String sheetName = sheet.getSheetName();
			if (sheetName.endsWith(number)) {
				return sheet;
			}

		}
		
		
		return null;
	}


	/**
	 * Returns the first sheet whose name equals the report's first two "_" tokens joined by "_",
	 * e.g. "PD_PL5_run.csv" looks for "PD_PL5"; null if none matches.
	 */
	private static XSSFSheet getSheetFromPDfile(File file, String reportName) throws Exception {
		String[] items = reportName.split("_");
		String prefix = items[0];
		String plate = items[1];
		
		InputStream ExcelFileToRead = new FileInputStream(file);
		XSSFWorkbook wb = new XSSFWorkbook(ExcelFileToRead);

		int sheetCount = wb.getNumberOfSheets();

		for (int i = 0; i < sheetCount; i++) {

			XSSFSheet sheet = wb.getSheetAt(i);
			String sheetName = sheet.getSheetName();
			// sheet names may carry a zero-padded plate number
			if (sheetName.startsWith("PD_PL0")) {
				// Every zero goes, e.g. "PD_PL05" becomes "PD_PL5" and "PD_PL010" becomes
				// "PD_PL1".
				sheetName = sheetName.replace("0", "");
			}
			if (sheetName.equals(prefix + "_" + plate)) {
				return sheet;
			}

		}
		
		return null;
	}
	
	
	/**
	 * The header gains three leading columns, and each data line gets file name, sheet name and
	 * hip number in front; the hip map is rebuilt for each report from its own sheet.
	 */
	private static void combine(File file, XSSFSheet hipSheet, StringBuilder output, int counter) throws Exception {
		
		String[] lines = FileManager.readTextFile(file).split("\n");		
		
		Map<String,String> locationToHipMap = getHipMap(hipSheet);
		for (int i = 0; i < lines.length; i++) {
			// header line is only taken from the first report
			if (i ==0) {
				if (counter==0) {
					output.append("reportFile,").append("HipSheet,").append("HipNumber,").append(lines[i].trim()).append("\n");
				}
				continue;
			}
			
			// The first comma field, trimmed, is the sample passed to getHipNumber; the line
			// itself is appended whole.
			String[] items = lines[i].split(",");
			String sample = items[0].trim();
			String hipNumber = getHipNumber(sample, locationToHipMap);
			output.append(file.getName()).append(",").append(hipSheet.getSheetName()).append(",")
			.append(hipNumber).append(",")
			.append(lines[i].trim()).append("\n");
		}
		
	}

	





	/**
	 * Takes the well coordinate just before the suffix, e.g. "x_A01_S5" gives "A01". Without "_S"
	 * the start is negative and an empty string is returned. Unknown coordinates are printed and yield an
	 * empty string.
	 */
	private static String getHipNumber(String sample, Map<String, String> locationToHipMap) {
		// the three characters before "_S" (or "-M_S") are the well coordinate
		int start = sample.indexOf("_S") - 3;
		// "-M_S" overrides "_S": in "x_A01-M_S3" the first "_S" is at 7, giving "1-M", while
		// "-M_S" at 5 gives start 2 and "A01". A match at position 0 is ignored because the test
		// is > 0.
		if (sample.indexOf("-M_S")>0) {
			start = sample.indexOf("-M_S") - 3;
		}
		if (start < 0) {
			return "";
		}
		String cord = sample.substring(start, start+3);
		
		String hip = "";
		// Map keys are padded to three characters in getHipMap, so a coordinate like "A01" matches
		// a sheet entry written "A1".
		if (locationToHipMap.containsKey(cord)) {
			hip = locationToHipMap.get(cord);
		} else {
			System.out.println(sample + "\t" + cord + "\t" + hip);
		}
		
		return hip;
	}


	/**
	 * For each row, the fifth cell (index 4) holds a label split on "," or, lacking a comma, on
	 * ":", whose second part is the well coordinate, and the first cell holds the hip. For "P1,
	 * B7" the key is "B07". A later row with the same coordinate replaces the earlier one.
	 */
	private static Map<String, String> getHipMap(XSSFSheet hipSheet) {
		Iterator rows = hipSheet.rowIterator();
		
		Map<String, String> locationToHipMap = new LinkedHashMap<String, String>();
		while (rows.hasNext()) {
			
			XSSFRow row = (XSSFRow) rows.next();
			// Rows without a string cell at column 4 are skipped; column 0 is assumed to hold a string.
			XSSFCell cell = row.getCell(4);
			if (cell == null || cell.getCellType() != XSSFCell.CELL_TYPE_STRING || cell.getStringCellValue().trim().length()==0)
				continue;
			
			String[] items = cell.getStringCellValue().trim().split(",");
			if (items.length==1) {
				items = cell.getStringCellValue().trim().split(":");
			} 
			if (items.length < 2) {
				System.out.println(cell.getStringCellValue());
				continue;
			}
			
			
			String location = items[1].trim();
			
			// pad the column number to two digits, e.g. A1 -> A01
			if (location.length() == 2) {
				// Only two-character coordinates are padded; "A10" stays as it is.
				location = location.charAt(0) + "0" + location.charAt(1);
				
			}
			
			String hip = row.getCell(0).getStringCellValue().trim();
			
			locationToHipMap.put(location, hip);
			
		}
		return locationToHipMap;
	}



	/**
	 * Tries the part before "-rep" as a key prefix first, then a last "-" token starting "HG" or
	 * "NA" as a key substring, else returns null.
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
	 * Parses comma lines into sample, locus and a list that gains two type strings per kept row,
	 * both empty when the row has three fields or fewer.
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
	 * Reads the first sheet: per row, the first four cells yielded give sample, locus and two
	 * types; rows holding "Sample ID" or lacking a string or numeric first cell are dropped.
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
	 * Finds the first CSV in inputDir starting with the name's first "_" token and containing its
	 * second between underscores, retrying with zeros removed from a "PL0" plate token; null if
	 * none.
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
