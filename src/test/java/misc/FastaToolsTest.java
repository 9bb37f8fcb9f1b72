/*
 * Checks small FASTA, table and file tools by calling each main on files in a temp directory and
 * comparing the files or text they produce. stdout and the Main callback are also used by the
 * other test classes in this package to capture what a main prints.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FastaToolsTest {

	@TempDir
	Path dir;

	interface Main {
		void run() throws Exception;
	}

	/**
	 * System.out is swapped for an in-memory stream while main runs. The finally restores the old
	 * stream even if main throws, so later output never lands in this buffer. The bytes are
	 * decoded with the platform default charset.
	 */
	static String stdout(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	Path file(String name, String text) throws Exception {
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
		return p;
	}

	@Test
	void cutFastaWritesSequenceOnly() throws Exception {
		Path in = file("a.fa", ">chr\nACGT\nTTAA\n");
		CutFasta.main(new String[] { in.toString(), dir.resolve("seq.txt").toString() });
		// The header line is dropped and the sequence lines are joined, with no trailing newline.
		assertEquals("ACGTTTAA", Files.readString(dir.resolve("seq.txt")));
	}

	@Test
	void cutFasta2WritesOnePiece() throws Exception {
		Path in = file("a.fa", ">chr\nACGT\nTTAA\n");
		CutFasta2.main(new String[] { in.toString(), dir.toString() });
		// One 8-base piece is written, and the names of both the file and the header record end in
		// 0-8.
		assertEquals(">mhc-0-8.fa\nACGTTTAA", Files.readString(dir.resolve("mhc-0-8.fa")));
	}

	@Test
	void formatFastaFilesJoinsLines() throws Exception {
		file("in/x.fasta", ">x\nAC\nGT\n");
		file("in/y.txt", ">y\nAC\nGT\n");
		Files.createDirectories(dir.resolve("out"));
		FormatFastaFiles.main(new String[] { dir.resolve("in").toString(), dir.resolve("out").toString() });
		assertEquals(">x\nACGT", Files.readString(dir.resolve("out/x.fasta")));
		// Only the .fasta input is written out; y.txt is not copied.
		assertFalse(Files.exists(dir.resolve("out/y.txt")));
	}

	@Test
	void writeBackboneSequenceOneFilePerLine() throws Exception {
		Path in = file("amps.csv", "amp1,ACGT\namp2, GGCC\n");
		WriteBackboneSequence.main(new String[] { in.toString(), dir.toString() });
		// The space before GGCC in the second row does not reach the file.
		assertEquals(">amp2\nGGCC", Files.readString(dir.resolve("amp2")));
	}

	@Test
	void fixSequenceWithQualityMasksShortIslandNearStart() throws Exception {
		// 6 low, 3 high, 12 low, 9 high: the 3-base island 6 bases from the start turns to N
		Path fa = file("s.fa", ">s1\nACGTACGTACGTACGTACGTACGTACGTAC\n");
		StringBuilder q = new StringBuilder(">s1\n");
		for (int i = 0; i < 30; i++)
			q.append((i >= 6 && i < 9) || i >= 21 ? "60 " : "10 ");
		Path qual = file("s.qual", q.toString());
		FixSequenceWithQuality.main(new String[] { fa.toString(), qual.toString(), dir.resolve("o.fa").toString() });
		// The first 21 bases, made of 6 low, the 3-base island and 12 low, become N. The last 9
		// high bases, indexes 21 to 29, stay as CGTACGTAC.
		assertEquals(">s1\n" + "N".repeat(21) + "CGTACGTAC", Files.readString(dir.resolve("o.fa")));
	}

	@Test
	void fixSequenceWithQualityTmpPrintsNRuns() throws Exception {
		Path fa = file("s.fa", ">s\nACNNNGTN\n");
		String out = stdout(() -> FixSequenceWithQualityTmp.main(new String[] { fa.toString() }));
		// In ACNNNGTN the N runs are at 1-based 3 to 5 and 8 to 8. The trim plus "\n" makes the
		// check independent of trailing whitespace.
		assertEquals("3\t5\n8\t8\n", out.trim() + "\n");
	}

	@Test
	void testPrimerAppendsAmpliconPosition() throws Exception {
		Path primers = file("p.csv", "f1,ACGTAC,r1,AACCGG\nf2,TTTTTT,r2,AACCGG\n");
		Path fa = file("s.fa", ">s\nggACGTACttttCCGGTTaa\n");
		TestPrimer.main(new String[] { primers.toString(), fa.toString(), "A01" });
		// ACGTAC starts at index 2 and CCGGTT, the reverse complement of AACCGG, at index 12,
		// giving the label A01_2-12. The upper-case TTTTTT never occurs, so row f2 stays as it
		// was.
		assertEquals("f1,ACGTAC,r1,AACCGG,A01_2-12\nf2,TTTTTT,r2,AACCGG\n", Files.readString(primers));
	}

	@Test
	void checkAssemblyReportsReadsFarFromPrimer() throws Exception {
		// In Contig1, p1 is 100 from its primer position, p2 is 20000 away and p3 is 5000 away.
		// Only p2 and p3 are expected in the report.
		Path ace = file("a.ace", "AS 1 3\n\nCO Contig1 20000 101 1 U\n\nAF p1 U 10100\nAF p2 U 30000\nAF p3 C 20000\nCO Contig2 200 1 1 U\n");
		Path primers = file("p.csv", "p1,x,10000\np2,x,10000\np3,x,15000\n");
		String out = stdout(() -> checkAssembly.main(new String[] { ace.toString(), primers.toString() }));
		assertFalse(out.contains("p1 ideal"));
		assertTrue(out.contains("p2 ideal Position = 10000 real Position = 30000"));
		assertTrue(out.contains("p3 ideal Position = 15000 real Position = 20000"));
	}

	@Test
	void filterNameMatchesReportIds() throws Exception {
		Path report = file("r.txt", "a-b-c-ID12-x\na-b-c-ID99\n");
		// Report ids are the fourth dash-separated field. Only the first ID12 row of the table is
		// written, and ID99, which has no row in the table, is printed.
		Path table = file("t.tsv", "ID12\tpat 12\nID12\tdup\n");
		String out = stdout(() -> FilterName.main(new String[] { report.toString(), table.toString(), dir.resolve("o").toString() }));
		assertEquals("ID12\tpat 12\n", Files.readString(dir.resolve("o")));
		assertTrue(out.contains("ID99"));
	}

	@Test
	void tempCutsRowsAtDecimalSeventhColumn() throws Exception {
		Path in = file("t.tsv", "a\tb\tc\td\te\tf\t1.5\th\na\tb\tc\td\te\tf\t7\th\n");
		stdout(() -> Temp.main(new String[] { in.toString(), dir.resolve("o").toString() }));
		// The row with decimal 1.5 in column 7 keeps its first six fields and gets empty fields
		// after them. The row with 7 is kept whole. Each output row ends with a tab.
		assertEquals("a\tb\tc\td\te\tf\t\t\t\na\tb\tc\td\te\tf\t7\th\t\n", Files.readString(dir.resolve("o")));
	}

	@Test
	void myTestMovesToTrimName() throws Exception {
		file("src/r1.seq", "ACGT");
		Path list = file("list", "r1.seq\n");
		Files.createDirectories(dir.resolve("dst"));
		stdout(() -> MyTest.main(new String[] { list.toString(), dir.resolve("src").toString(), dir.resolve("dst").toString() }));
		// r1.seq is moved into dst as r1.trim.seq with its content unchanged.
		assertEquals("ACGT", Files.readString(dir.resolve("dst/r1.trim.seq")));
	}

	@Test
	void makeLookupTableWritesFullGrid() throws Exception {
		makeLookupTable.main(new String[] { dir.resolve("o").toString() });
		String[] rows = Files.readString(dir.resolve("o")).split("\n");
		// The fifth value steps from -10.0 to -8.0 between the first two rows, and the rows after
		// the first begin with a space.
		assertEquals("-10.0, 0.06, 0.1, 0.6, -10.0, 0, 0", rows[0]);
		assertEquals(" -10.0, 0.06, 0.1, 0.6, -8.0, 0, 0", rows[1]);
	}
}
