/*
 * Tests of tools that merge CSV reports and compare them with Excel workbooks; xlsx() builds the
 * workbook inputs with Apache POI so each test states its sheets inline.
 */
package fileOperation;

import static fileOperation.T.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelReportsTest {

	@TempDir
	Path d;

	/** Writes a one-sheet workbook; each row is a comma-separated list of string cells. */
	static void xlsx(Path p, String sheetName, String... rows) throws Exception {
		// split with limit -1 keeps trailing empty cells, so "HIP001,,,,plate:A1" gives five cells
		// with plate:A1 at column index 4; every cell holds a string.
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet(sheetName);
		for (int i = 0; i < rows.length; i++) {
			XSSFRow row = sheet.createRow(i);
			String[] cells = rows[i].split(",", -1);
			for (int j = 0; j < cells.length; j++) row.createCell(j).setCellValue(cells[j]);
		}
		// Creates the parent folder, since newOutputStream doesn't.
		Files.createDirectories(p.getParent());
		try (OutputStream o = Files.newOutputStream(p)) {
			wb.write(o);
		}
	}

	@Test
	void combineReportsKeepsFirstHeaderOnly() throws Exception {
		w(d, "in/a.csv", "Sample,Locus\ns1,A\n");
		w(d, "in/b.csv", "Sample,Locus\ns2,B\n");
		// notes.txt is expected to be ignored and the second file's header dropped.
		w(d, "in/notes.txt", "x");
		CombineReports.main(new String[] { s(d.resolve("in")), s(d.resolve("all.csv")) });
		assertEquals("Sample,Locus\ns1,A\ns2,B\n", r(d.resolve("all.csv")));
	}

	@Test
	void combineReportsAndAddHapNumberLooksUpWell() throws Exception {
		w(d, "in/PD_PL3_run.csv", "Sample,Locus\nx_A01_S5,A*01\n");
		// Report PD_PL3_run.csv is expected to pair with sheet PD_PL03 and sample x_A01_S5 with
		// the row marked plate:A1, giving HIP001; ga.xlsx is never created.
		xlsx(d.resolve("pd.xlsx"), "PD_PL03", "HIP001,,,,plate:A1");
		CombineReportsAndAddHapNumber.main(new String[] { s(d.resolve("in")), s(d.resolve("pd.xlsx")), s(d.resolve("ga.xlsx")), s(d.resolve("all.csv")) });
		assertEquals("reportFile,HipSheet,HipNumber,Sample,Locus\nPD_PL3_run.csv,PD_PL03,HIP001,x_A01_S5,A*01\n", r(d.resolve("all.csv")));
	}

	@Test
	void combineReportsAndAddHapNumberSkipsReportWithoutSheet() throws Exception {
		w(d, "in/PD_PL3_run.csv", "Sample,Locus\nx_A01_S5,A*01\n");
		w(d, "in/PD_PL9_run.csv", "Sample,Locus\nx_B01_S6,B*07\n");
		// A PL9 report with no PD_PL09 sheet is left out, and the extra first row "HIP list" must
		// not break the lookup.
		xlsx(d.resolve("pd.xlsx"), "PD_PL03", "HIP list", "HIP001,,,,plate:A1");
		CombineReportsAndAddHapNumber.main(new String[] { s(d.resolve("in")), s(d.resolve("pd.xlsx")), s(d.resolve("ga.xlsx")), s(d.resolve("all.csv")) });
		assertEquals("reportFile,HipSheet,HipNumber,Sample,Locus\nPD_PL3_run.csv,PD_PL03,HIP001,x_A01_S5,A*01\n", r(d.resolve("all.csv")));
	}

	@Test
	void compareExcelFilesWritesOnlyMismatches() throws Exception {
		xlsx(d.resolve("ast/PD_PL01_ast.xlsx"), "s", "Sample ID,Locus,Type1,Type2", "S1,A,A*01,A*02", "S2,B,B*07,B*08");
		// The RL file has no header; S1 matches with its types swapped, so only S2, differing in
		// Type2, is written, followed by a blank line.
		w(d, "rl/PD_PL1_rl.csv", "S1,A,A*02,A*01\nS2,B,B*07,B*44\n");
		CompareExcelFiles.main(new String[] { s(d.resolve("ast")), s(d.resolve("rl")), s(d.resolve("cmp.csv")) });
		assertEquals("SampleName,Locus,Type1,Type2,ASTreportFileName,Type1,Type2,RLreportFileName\n"
				+ "S2,B,B*07,B*08,PD_PL01_ast.xlsx,B*07,B*44,PD_PL1_rl.csv\n\n", r(d.resolve("cmp.csv")));
	}
}
