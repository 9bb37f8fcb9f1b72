/*
 * Writes three inputs into a temporary directory: a 19-column nmer count table for two samples, an
 * nmer ruleset mapping each count to a gene and exon, and a haplotype ruleset listing each
 * haplotype's genes. KirCountAnalyzer and ValidateGeneCopyByRatio then run on these inputs, and
 * the test checks their output rows. Counts of 400 stand for two gene copies and 200 for one.
 */
package selroVan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KirCountToolsTest {
	// gene and exon of each nmer count N1..N19; 3DL1/3DS1 carry the 3DL1*054 allele lists
	static final String[] GENES = { "3DL3", "3DL3", "3DL3", "3DL3", "2DL4", "2DL5", "2DL1", "2DS1", "2DS4", "2DS2", "3DL2",
			"2DP1", "3DP1", "3DL1", "3DS1", "2DL2", "2DL3", "2DS3", "2DS5" };
	/**
	 * Paired with GENES by index, so N7 is 2DL1 on exon 4.
	 */
	static final int[] EXONS = { 3, 4, 5, 9, 9, 9, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };
	// S1 is A+A (A, A2 and A2+A2 share its genes; 2DL1:2DS4 = 1:1 picks A+A), S2 is A+B
	static final String S1 = "S1\t400\t400\t400\t400\t400\t0\t400\t0\t400\t0\t400\t400\t400\t400\t0\t0\t400\t0\t0\n";
	/**
	 * A 200 marks a single copy. S2 carries one copy each of 2DL2, 2DL3, 2DS1, 2DS2 and the
	 * 3DL1/3DS1 pair.
	 */
	static final String S2 = "S2\t400\t400\t400\t400\t400\t200\t400\t200\t200\t200\t400\t400\t400\t200\t200\t200\t200\t200\t0\n";
	/**
	 * Each haplotype is a header, ">name label", followed by one line of space-separated genes in
	 * order.
	 */
	static final String HAPS = ">A cA01~tA01\n3DL3 2DL3 2DP1 2DL1 3DP1 2DL4 3DL1 2DS4 3DL2\n"
			+ ">A2 cA01~tA01x2DS4\n3DL3 2DL3 2DP1 2DL1 3DP1 2DL4 3DL1 2DS4 2DS4 3DL2\n"
			+ ">B cB01~tB01\n3DL3 2DS2 2DL2 2DL5 2DS3/5 2DP1 2DL1 3DP1 2DL4 3DS1 2DS1 3DL2\n";

	/** Writes count table, nmer ruleset and haplotype ruleset; returns their paths. */
	static String[] inputs(Path d) throws Exception {
		StringBuilder nmer = new StringBuilder("CountName\tGenes\ta\tb\tc\tExon\tNeg\tPos\n"), header = new StringBuilder("Sample");
		for (int i = 0; i < GENES.length; i++) {
			nmer.append("N" + (i + 1) + "\t" + GENES[i] + "\t.\t.\t.\t" + EXONS[i]);
			// Puts 3DL1*054 in the Neg column for 3DL1 and, after an empty Neg field, in the Pos
			// column for 3DS1; every other row ends at Exon.
			nmer.append(GENES[i].equals("3DL1") ? "\t3DL1*054\n" : GENES[i].equals("3DS1") ? "\t\t3DL1*054\n" : "\n");
			header.append("\tN" + (i + 1) + "-exon" + EXONS[i]);
		}
		// Returns counts, nmer ruleset and haplotype paths in that order, which is the order both
		// mains take as their first arguments.
		return new String[] { Files.writeString(d.resolve("counts.tsv"), header + "\n" + S1 + S2).toString(),
				Files.writeString(d.resolve("nmer.tsv"), nmer).toString(), Files.writeString(d.resolve("hap.txt"), HAPS).toString() };
	}

	@Test
	void kirCountAnalyzer(@TempDir Path d) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			KirCountAnalyzer.main(inputs(d));
		} finally {
			System.setOut(old);
		}
		String text = out.toString();
		assertTrue(text.contains("S1\t+\t-\t+\t+\t-\t+\t-\t-\t-\t+\t-\t+\t+\t+\t+\t-\n"));
		assertTrue(text.contains("S1\tA+A\tcA01~tA01+cA01~tA01\t0\tA+A\tcA01~tA01+cA01~tA01\t2\t0\t2\t2\t0\t2\t0\t0\t0\t2\t0\t2\t2\t2\t2\t0\n"));
		assertTrue(text.contains("S2\tA+B\tcA01~tA01+cB01~tB01\t0\tA+B\tcA01~tA01+cB01~tB01\t2\t1\t1\t2\t1\t2\t1\t1\t1\t1\t0\t1\t2\t2\t2\t1\n"));
	}

	@Test
	void validateGeneCopyByRatio(@TempDir Path d) throws Exception {
		String[] in = inputs(d);
		// The reference report gives each sample's expected copy number per gene, listed by the
		// gene name columns.
		String report = Files.writeString(d.resolve("report.tsv"), "CellLine\tType\tOfficial\tAmb\tMostCommon\tOfficial"
				+ "\t2DL1\t2DL2\t2DL3\t2DL4\t2DL5\t2DP1\t2DS1\t2DS2\t2DS3\t2DS4\t2DS5\t2DS3/5\t3DL1\t3DL2\t3DL3\t3DP1\t3DS1\n"
				+ "S1\tA+A\tx\t0\tA+A\tx\t2\t0\t2\t2\t0\t2\t0\t0\t0\t2\t0\t0\t2\t2\t2\t2\t0\n"
				+ "S2\tA+B\tx\t0\tA+B\tx\t2\t1\t1\t2\t1\t2\t1\t1\t1\t1\t0\t1\t1\t2\t2\t2\t1\n").toString();
		ValidateGeneCopyByRatio.main(new String[] { in[0], in[1], in[2], report, d.resolve("out.tsv").toString() });
		List<String> out = Files.readAllLines(d.resolve("out.tsv"));
		assertTrue(out.get(0).startsWith("SamplenName\tMostCommon\t2DL1copy\t2DL1-exon4-count\t2DL1-exon4-copyBycorrectedRatio(1.0)\t2DL2copy"));
		// The row order is not asserted, so the S2 row is found by its prefix.
		String s2 = out.get(1).startsWith("S2") ? out.get(1) : out.get(2);
		// Each gene has three fields: copy number, nmer count and copy number from the ratio. For
		// S2, 2DL1 gives 2, 400, 2 and 2DL2 gives 1, 200, 1.
		assertTrue(s2.startsWith("S2\tA+B\t2\t400\t2\t1\t200\t1\t1\t200\t1\t2\t400\t2\t1\t200\t1\t"), s2);
		assertTrue(s2.endsWith("\t2\t-\t1\t-\t2\t-\t"), s2); // 2DL2+2DL3, 2DS3+2DS5, 3DL1+3DS1 copies
	}
}
