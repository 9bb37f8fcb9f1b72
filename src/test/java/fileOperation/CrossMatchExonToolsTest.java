/*
 * Tests of QC and exon-summary tools, each fed the same single read pair cut from a fixed random
 * 400-base haplotype, and checked on printed or written text. Mate 1 is G[10,110) forward and mate
 * 2 the reverse complement of G[200,300), so each tool should see one forward and one reverse hit.
 * The exon tools also get a three-exon table over that haplotype and are all expected to write the
 * same SUMMARY, headed by the gene from the exon table.
 */
package fileOperation;

import static fileOperation.T.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** QC and per-exon summaries of reads cross_matched (through /genome/bin/cross_match) to haplotypes. */
class CrossMatchExonToolsTest {

	@TempDir
	Path d;

	/**
	 * Shared by reads and haplotype so the reads match it exactly; seed 5 makes it the same every
	 * run.
	 */
	static final String G = PhdToolsTest.randomSeq(400, 5);
	/**
	 * Mates get /1 and /2 appended to this name.
	 */
	static final String READ = "M00116:1:000000000-A:1:1101:10:20";

	static String rc(String s) {
		StringBuilder b = new StringBuilder();
		// Walks backwards, looking each base up in "ACGT" and taking the character at that index
		// of "TGCA": "AC" gives "GT". Any other character makes indexOf return -1 and charAt
		// throw.
		for (int i = s.length() - 1; i >= 0; i--) b.append("TGCA".charAt("ACGT".indexOf(s.charAt(i))));
		return b.toString();
	}

	/** One read pair: mate 1 on hap 11-110, mate 2 reverse on hap 201-300. */
	private Path reads(String name) throws Exception {
		return w(d, name, ">" + READ + "/1\n" + G.substring(10, 110) + "\n>" + READ + "/2\n" + rc(G.substring(200, 300)) + "\n");
	}

	private Path hap(String header) throws Exception {
		return w(d, "hap.fa", ">" + header + "\n" + G + "\n");
	}

	private Path exons(String gene) throws Exception {
		// Each row gives gene, exon number, start and end: exon 1 at 1-100, exon 2 at 101-200,
		// exon 3 at 201-400.
		return w(d, "exons.txt", gene + " 1 1 100\n" + gene + " 2 101 200\n" + gene + " 3 201 400\n");
	}

	/**
	 * Mate 1 is expected only under exon 1 though it runs to base 110, and mate 2 under exon 3 as
	 * reverse; exon 2 shows "-".
	 */
	static final String SUMMARY = "exon1\ttotal matches=1, average size=99, average mismatch=0, forwardCount=1, reverseCount=0\n"
			+ "exon2\t-\n"
			+ "exon3\ttotal matches=1, average size=99, average mismatch=0, forwardCount=0, reverseCount=1\n";

	@Test
	void crossMatchHapTypeForQCCountsReadsPerLocus() throws Exception {
		Path r = reads("r.fa");
		String out = out(() -> CrossMatchHapTypeForQC.main(new String[] { s(r), s(hap("H1 DPA1*01:03")) }));
		// The header "H1 DPA1*01:03" must yield locus DPA1, with both mates counted as good.
		assertTrue(out.contains("\t\tDPA1 total=2 good reads=2, bad reads=0\n"), out);
	}

	@Test
	void crossmatchForQCCountsHitsPerType() throws Exception {
		Path r = reads("r.fa");
		String out = out(() -> CrossmatchForQC.main(new String[] { s(r), s(hap("H1 DPA1*01:03")) }));
		// Only the start of the output is checked.
		assertTrue(out.startsWith("DPA1*01:03 : 2 0%\nunmatched : 9998.0 100%"), out);
	}

	@Test
	void crossMatchHapTypeForQCwraperRunsEachFasta() throws Exception {
		// The wrapper is expected to label the sample S1, the part of the file name before the
		// dash.
		reads("in/S1-x.fa");
		String out = out(() -> CrossMatchHapTypeForQCwraper.main(new String[] { s(d.resolve("in")), s(hap("H1 DPA1*01:03")) }));
		assertTrue(out.startsWith(">>>>>>>>>>>>>>>>>>>QC for S1<<<<<<<<<<<<<<<<<<\nDPA1*01:03 : 2 0%"), out);
	}

	@Test
	void crossMatchforKirSummarizesByExon() throws Exception {
		CrossMatchforKir.main(new String[] { s(reads("r.fa")), s(hap("KIR2DL1 KIR2DL1*001")), s(exons("2DL1")), s(d.resolve("o.txt")) });
		assertEquals("****2DL1\n" + SUMMARY, r(d.resolve("o.txt")));
	}

	@Test
	void crossMatchforKirAllHapTakesGeneFromHeader() throws Exception {
		// Same result as the KIR test above, though the header's first word is H7 rather than the
		// gene name.
		CrossMatchforKirAllHap.main(new String[] { s(reads("r.fa")), s(hap("H7 KIR2DL1*001")), s(exons("2DL1")), s(d.resolve("o.txt")) });
		assertEquals("****2DL1\n" + SUMMARY, r(d.resolve("o.txt")));
	}

	@Test
	void crossMatchforAbcGenesSummarizesByExon() throws Exception {
		CrossMatchforAbcGenes.main(new String[] { s(reads("r.fa")), s(hap("A01 HLA-A*01:01")), s(exons("A")), s(d.resolve("o.txt")) });
		assertEquals("****A\n" + SUMMARY, r(d.resolve("o.txt")));
	}

	@Test
	void crossMatchforAbcAllHapGenesSummarizesByExon() throws Exception {
		CrossMatchforAbcAllHapGenes.main(new String[] { s(reads("r.fa")), s(hap("A01 HLA-A*01:01")), s(exons("A")), s(d.resolve("o.txt")) });
		assertEquals("****A\n" + SUMMARY, r(d.resolve("o.txt")));
	}

	@Test
	void crossMatchforAbcAllHapSummarizesByExon() throws Exception {
		CrossMatchforAbcAllHap.main(new String[] { s(reads("r.fa")), s(hap("A01 HLA-A*01:01")), s(exons("A")), s(d.resolve("o.txt")) });
		assertEquals("****A\n" + SUMMARY, r(d.resolve("o.txt")));
	}

	@Test
	void batchCrossmatchKirWritesOneReportPerFasta() throws Exception {
		reads("in/s1.fa");
		Path out = Files.createDirectories(d.resolve("out"));
		BatchCrossmatchKir.main(new String[] { s(d.resolve("in")), s(hap("KIR2DL1 KIR2DL1*001")), s(exons("2DL1")), s(out) });
		assertEquals("****2DL1\n" + SUMMARY, r(out.resolve("s1")));
	}

	@Test
	void batchCrossmatchKirForAllHapsSkipsExistingReports() throws Exception {
		reads("in/s1.fa");
		reads("in/s2.fa");
		Path out = Files.createDirectories(d.resolve("out"));
		// A report already present for s2 must be left as is while s1 is written.
		w(out, "s2", "old");
		BatchCrossmatchKirForAllHaps.main(new String[] { s(d.resolve("in")), s(hap("H7 KIR2DL1*001")), s(exons("2DL1")), s(out) });
		assertEquals("****2DL1\n" + SUMMARY, r(out.resolve("s1")));
		assertEquals("old", r(out.resolve("s2")));
	}
}
