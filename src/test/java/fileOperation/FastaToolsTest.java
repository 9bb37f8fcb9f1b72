/*
 * Drives the fileOperation FASTA, FASTQ and run-folder tools on files written into a temporary
 * folder, then compares what they write or print with expected text. Each test checks one behavior
 * of one tool, including a failure path where the archive folder is missing.
 */
package fileOperation;

import static fileOperation.T.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FastaToolsTest {

	@TempDir
	Path d;

	@Test
	void batchFastaCleanupSplitsAtXRunAndStripsX() throws Exception {
		// Twenty-four bases, a run of ten X, then GGXTT: the run splits the record into a-1 and
		// a-2, the lone X is stripped, and the original file is deleted.
		w(d, "a.fa", ">a\n" + "ACGT".repeat(6) + "XXXXXXXXXX\nGGXTT\n");
		// A single X is only stripped, so b keeps its name and file.
		w(d, "b.fa", ">b\nACXGT\n");
		BatchFastaCleanup.main(new String[] { s(d) });
		assertEquals(">a-1\n" + "ACGT".repeat(6), r(d.resolve("a-1.fa")));
		assertEquals(">a-2\nGGTT", r(d.resolve("a-2.fa")));
		assertFalse(Files.exists(d.resolve("a.fa")));
		assertEquals(">b\nACGT", r(d.resolve("b.fa")));
	}

	@Test
	void batchFastaCleanup2SplitsAndKeepsLongRecords() throws Exception {
		String a = "A".repeat(5000), c = "C".repeat(5000);
		// r1 holds two 5000-base parts split by ten X and r2 is four bases; with true, only r1a
		// and r1b reach the output.
		w(d, "in.fa", ">r1\n" + a + "XXXXXXXXXX\n" + c + "\n>r2\nGGXG\n");
		BatchFastaCleanup2.main(new String[] { s(d.resolve("in.fa")), "true", s(d.resolve("out.fa")) });
		assertEquals(">r1a\n" + a + "\n>r1b\n" + c + "\n", r(d.resolve("out.fa")));
	}

	@Test
	void batchFastaTrimXRemovesX() throws Exception {
		w(d, "a.fa", ">a\nACX\nXGT\n");
		BatchFastaTrimX.main(new String[] { s(d) });
		assertEquals(">a\nACGT", r(d.resolve("a.fa")));
	}

	@Test
	void batchSearchForsmidReportsFilesWith15Hits() throws Exception {
		// Each ACGTTT holds one ACGT, so hit has 15 matches and miss 3; only hit is printed, even
		// though the query is given in lower case.
		w(d, "hit.fa", ">h\n" + "ACGTTT".repeat(15) + "\n");
		w(d, "miss.fa", ">m\n" + "ACGTTT".repeat(3) + "\n");
		String out = out(() -> BatchSearchForsmid.main(new String[] { s(d), "acgt" }));
		assertEquals("find 15 hit.fa\n", out);
	}

	@Test
	void cleanAndZipMiSeqDirArchivesRunDirs() throws Exception {
		// A run folder named in MiSeq form, with an Images subfolder and a sample sheet.
		Path run = d.resolve("runs/150101_M00116_0001_000000000-A1B2C");
		w(run, "Images/x.tif", "img");
		w(run, "SampleSheet.csv", "s");
		Path arch = Files.createDirectories(d.resolve("arch"));
		CleanAndZiipMiSeqDir.main(new String[] { s(d.resolve("runs")), s(arch) });
		assertFalse(Files.exists(run));
		// tar -tzf lists the archive entries: the sample sheet is kept and Images is left out.
		Process p = new ProcessBuilder("tar", "-tzf", s(arch.resolve(run.getFileName() + ".tar.gz"))).start();
		String list = new String(p.getInputStream().readAllBytes());
		assertTrue(list.contains("SampleSheet.csv"));
		assertFalse(list.contains("Images"));
	}

	@Test
	void cleanAndZipMiSeqDirKeepsRunDirWhenArchivingFails() throws Exception {
		Path run = d.resolve("runs/150101_M00116_0001_000000000-A1B2C");
		w(run, "SampleSheet.csv", "s");
		// Archiving into a folder that does not exist fails, and the run folder must still hold
		// its file.
		CleanAndZiipMiSeqDir.main(new String[] { s(d.resolve("runs")), s(d.resolve("missing-archive-dir")) });
		assertEquals("s", r(run.resolve("SampleSheet.csv")));
	}

	@Test
	void confusiOnPrintsReceipts() throws Exception {
		assertTrue(out(() -> ConfusiOn.main(new String[0])).startsWith("Today's receipts total "));
	}

	@Test
	void confusiOnDiscountLeavesTodaysDealUnchanged() throws Exception {
		String o = out(() -> ConfusiOn.main(new String[0])).trim();
		// Parses the amount with the default locale's currency format and checks it lies between
		// 3300 and 4400.
		double total = java.text.NumberFormat.getCurrencyInstance().parse(o.substring("Today's receipts total ".length())).doubleValue();
		assertTrue(total >= 3300 && total <= 4400, o);
	}

	@Test
	void fakeR2ReverseComplementsReadAndQuality() throws Exception {
		// The R1 header's 1:N becomes 2:N, AACG is reverse-complemented to CGTT, quality ABCD is
		// reversed to DCBA, and R1 in the file name becomes R2.
		Path in = w(d, "in/s_R1_001.fastq", "@M1:1:1 1:N:0:1\nAACG\n+\nABCD\n").getParent();
		Path out = Files.createDirectories(d.resolve("out"));
		FakeR2.main(new String[] { s(in), s(out), "30" });
		assertEquals("@M1:1:1 2:N:0:1\nCGTT\n+\nDCBA\n", r(out.resolve("s_R2_001.fastq")));
	}

	@Test
	void fixAmbDropsXxxxFieldsAndShortLines() throws Exception {
		// Fields ending in XXXX are dropped; the second line is left with one field and does not
		// appear in the output.
		w(d, "in.txt", "A*01\tA*02XXXX\tA*03\nB*01\tB*02XXXX\n");
		w(d, "alleles.txt", "A*01\nA*03\n");
		FixAmb.main(new String[] { s(d.resolve("in.txt")), s(d.resolve("out.txt")), s(d.resolve("alleles.txt")) });
		assertEquals("A*01\tA*03\n", r(d.resolve("out.txt")));
	}

	@Test
	void fixFastaJoinsSequenceLines() throws Exception {
		w(d, "in.fa", ">x\nAC\nGT\n");
		FixFasta.main(new String[] { s(d.resolve("in.fa")), s(d.resolve("out.fa")) });
		assertEquals(">x\nACGT", r(d.resolve("out.fa")));
	}
}
