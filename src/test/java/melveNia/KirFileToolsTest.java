/*
 * Checks the KIR text tools through files in a temporary folder and through captured output, using
 * the p and stdout helpers of KirGeneContentTest. DetectKirGeneContent turns per-amplicon SNP
 * tables and a rule table into a table of calls by cell and gene. The other tests cover an
 * alignment scan, sorting chromatogram files into gene folders, plate index lookup, cell-line list
 * joining, and a directory scan that skips files that are not fastq.
 */
package melveNia;

import static melveNia.KirGeneContentTest.p;
import static melveNia.KirGeneContentTest.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KirFileToolsTest {

	@Test
	void detectKirGeneContent(@TempDir Path d) throws Exception {
		Files.createDirectory(d.resolve("snp"));
		// Each amplicon CSV has a name line, a header of label and position columns such as x:157,
		// three blank lines, then one row per cell with one base per position.
		p(d, "snp/2DL2-001.csv", "Amplicon 2DL2-001\nlabel,x:157,x:200\n\n\n\ncell1,A,C\ncell2,T,G\ncell3,N,C\n");
		// Each rule line holds a gene, a condition such as 2DL2-001_157-AG (amplicon, position,
		// bases), and a third column that is # or another condition.
		String rules = p(d, "rules.tsv", "2DL2\t2DL2-001_157-AG\t#\n2DL2\t2DL2-001_200-C\t!2DL2-001_157-T\n2DL3\t2DL2-001_157-T\t#\n");
		DetectKirGeneContent.main(new String[] { rules, d.resolve("snp").toString(), d.resolve("out.txt").toString() });
		List<String> out = Files.readAllLines(d.resolve("out.txt"));
		// The header lists thirteen genes, and genes with no rule are printed as null.
		assertEquals("CellLine\t2DL1\t2DL2\t2DL3\t2DL5\t2DP1\t2DS1\t2DS2\t2DS4\t2DS3\t2DS5\t2DS35\t3DL1\t3DS1", out.get(0));
		String nulls = "\tnull\tnull\tnull\tnull\tnull\tnull\tnull\tnull\tnull\tnull";
		// cell1 has A at 157, so 2DL2 is + and the 2DL3 rule, which wants T, is -.
		assertTrue(out.contains("cell1\tnull\t+\t-" + nulls));
		// cell2, with T at 157 and G at 200, gives the reverse; the second 2DL2 rule does not
		// match because 200 is not C.
		assertTrue(out.contains("cell2\tnull\t-\t+" + nulls));
		// N at 157 leaves both genes undecided as ?.
		assertTrue(out.contains("cell3\tnull\t?\t?" + nulls));
	}

	@Test
	void detectKirGeneContentReadsAConditionFromItsOwnAmplicon(@TempDir Path d) throws Exception {
		Files.createDirectory(d.resolve("snp"));
		p(d, "snp/2DL2-009.csv", "Amplicon 2DL2-009\nlabel,x:157\n\n\n\ncell1,A\ncell2,A\n");
		p(d, "snp/2DS2-002.csv", "Amplicon 2DS2-002\nlabel,x:300\n\n\n\ncell1,T\ncell2,C\n");
		// The condition reads position 300 of amplicon 2DS2-002, which lives in a different file
		// from the main SNP.
		String rules = p(d, "rules.tsv", "2DL2\t2DL2-009_157-AG\t2DS2-002_300-T\n");
		DetectKirGeneContent.main(new String[] { rules, d.resolve("snp").toString(), d.resolve("out.txt").toString() });
		List<String> out = Files.readAllLines(d.resolve("out.txt"));
		// cell1 has A at 157 and T at 300, so 2DL2 is +.
		assertTrue(out.contains("cell1\tnull\t+\tnull\tnull\tnull\tnull\tnull\tnull\tnull\tnull\tnull\tnull\tnull"));
		// cell2 has the A but C at 300; the failed condition gives ? rather than -.
		assertTrue(out.contains("cell2\tnull\t?\tnull\tnull\tnull\tnull\tnull\tnull\tnull\tnull\tnull\tnull\tnull"));
	}

	@Test
	void uniqueDifference(@TempDir Path d) throws Exception {
		// 2DL2*001 is the only row whose second base is G, which the expected "Unique at 2 G" line
		// reports.
		String out = stdout(() -> DetectKirGenesUniqueDifference.main(new String[] {
				p(d, "aln.txt", "2DL1*001 AC|GT\n2DL1*002 ACGA\n2DL2*001 AGGT\n2DL3*001 ACCT\n") }));
		assertTrue(out.contains("checking 2DL2\nUnique at 2 G frequency=1\n"));
		assertTrue(out.contains("\t2DL2 frequency=1\nSame as 3 G frequency=2\n"));
	}

	@Test
	void sortChromats(@TempDir Path d) throws Exception {
		Files.createDirectory(d.resolve("in"));
		// File names follow plate_cell-code-direction.ab1; the code 2DL2001 is filed under folder
		// 2DL2-001.
		p(d, "in/p1_CL1-2DL2001-F.ab1", "x");
		p(d, "in/p1_CL2-3DLI005-R.ab1", "y");
		String out = stdout(() -> SortChromats.main(new String[] { d.resolve("in").toString(), d.resolve("out").toString() }));
		assertEquals("x", Files.readString(d.resolve("out/2DL2-001/chromat_dir/CL1_2DL2001-F.ab1")));
		// 3DLI005 is filed under 3DL1-005, while the copied file keeps that spelling and moves the
		// cell to the front.
		assertEquals("y", Files.readString(d.resolve("out/3DL1-005/chromat_dir/CL2_3DLI005-R.ab1")));
		// The summary prints a count for each gene folder, 0 included.
		assertTrue(out.contains("2DL2-001 : 1\n2DL3-001 : 0\n"));
	}

	@Test
	void checkIndexFile(@TempDir Path d) throws Exception {
		StringBuilder plate = new StringBuilder("Plate 1,,,\n");
		// Each row label r from checkIndexFile.index gets samples rs1 and rs2 in wells 1 and 2 of
		// Plate 1.
		for (String r : checkIndexFile.index)
			plate.append(",").append(r).append(",").append(r).append("s1,").append(r).append("s2\n");
		String out = stdout(() -> checkIndexFile.main(new String[] { p(d, "plate.csv", plate.toString()),
				p(d, "s.csv", "x,As2-R1\ny,Hs1-R2\nz,Zz-R1\n") }));
		// Each sample line is echoed with its well, found from the name before the dash; Zz is on
		// no plate and gets null.
		assertTrue(out.contains("x,As2-R1 Plate1-A2\ny,Hs1-R2 Plate1-H1\nz,Zz-R1 null\n"));
		// The plate grid is printed again, showing only the wells whose samples were listed, so
		// row B is empty.
		assertTrue(out.contains(",A,,As2,,,,,,,,,,,\n,B,,,,,,,,,,,,,\n"));
		assertTrue(out.contains(",H,Hs1,,,,,,,,,,,,\n"));
	}

	@Test
	void chainCellLine(@TempDir Path d) throws Exception {
		// The names are printed once joined by OR, then again quoted and comma-separated.
		assertEquals("cell1 OR cell2\n'cell1', 'cell2'\n",
				stdout(() -> ChainCellLine.main(new String[] { p(d, "c.txt", "cell1\ncell2\n") })));
	}

	@Test
	void stringSearchForFastq(@TempDir Path d) throws Exception {
		p(d, "c.txt", "");
		p(d, "a.fastq", "");
		// c.txt is reported as skipped, and the empty a.fastq produces no output.
		assertEquals("Skip c.txt\n", stdout(() -> StringSearchForFastq.main(new String[] { d.toString(), "x", "y" })));
	}
}
