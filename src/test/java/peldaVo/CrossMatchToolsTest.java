/*
 * Tests for ZMW searches against reference and probe files, read orientation, per-consensus read
 * counting and MamuE exon typing. ccsReads() supplies the three reads in a.fasta that the first
 * three tests share: ZMWs 10 and 30 lie on REF, and 20 is unrelated. Each test checks exact output
 * text, so the column layout and number formats are fixed.
 */
package peldaVo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static peldaVo.Seqs.dna;
import static peldaVo.Seqs.rc;
import static peldaVo.Seqs.sub;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools that run the cross_match replacement (stubs/install) at their fixed paths. */
class CrossMatchToolsTest {

	static final String REF = dna(1, 300);

	/** CCS reads: ZMW 10 forward on REF, 20 unrelated, 30 reverse on REF */
	static Path ccsReads(Path dir) throws Exception {
		Path in = Files.createDirectories(dir.resolve("reads"));
		Files.writeString(in.resolve("a.fasta"), ">m1/10/ccs\n" + REF.substring(0, 200) + "\n>m1/20/ccs\n" + dna(2, 200)
				+ "\n>m1/30/ccs\n" + rc(REF.substring(50, 250)) + "\n");
		return in;
	}

	@Test
	void batchMatchSearchListsZmwsHittingEachReference(@TempDir Path dir) throws Exception {
		Path refs = Files.createDirectories(dir.resolve("refs"));
		Files.writeString(refs.resolve("GENE.fasta"), ">GENE\n" + REF + "\n");
		Path out = Files.createDirectories(dir.resolve("out"));
		BatchMatchSearch.main(new String[] { ccsReads(dir).toString(), refs.toString(), out.toString() });
		// Only ZMWs 10 and 30 hit GENE; 20 is left out.
		assertEquals("10\n30\n", Files.readString(out.resolve("GENE-zmw.txt")));
		String[] log = Files.readString(out.resolve("GENE-log.txt")).split("\n");
		assertEquals(3, log.length);
		// The log has three lines, the first naming the input file after four dashes.
		assertEquals("----a.fasta", log[0]);
	}

	@Test
	void batchProbMatchSearchListsZmwsHittingTheProbe(@TempDir Path dir) throws Exception {
		Path probe = dir.resolve("probe.fa");
		// The probe is REF[100, 200), which both read 10 (0..200) and read 30 (50..250) cover.
		Files.writeString(probe, ">P1\n" + REF.substring(100, 200) + "\n");
		Path out = Files.createDirectories(dir.resolve("out"));
		BatchProbMatchSearch.main(new String[] { ccsReads(dir).toString(), probe.toString(), out.toString() });
		// The output name probe-zmw.txt comes from the probe file's name.
		assertEquals("10\n30\n", Files.readString(out.resolve("probe-zmw.txt")));
	}

	@Test
	void uniformDirectionTurnsComplementReads(@TempDir Path dir) throws Exception {
		Path ref = dir.resolve("ref.fa");
		Files.writeString(ref, ">GENE\n" + REF + "\n");
		Path out = Files.createDirectories(dir.resolve("out"));
		uniformDirection.main(new String[] { ccsReads(dir).toString(), ref.toString(), out.toString() });
		// Read 30 is written back as REF[50, 250), while 10 and 20 stay as given.
		assertEquals(">m1/10/ccs\n" + REF.substring(0, 200) + "\n>m1/20/ccs\n" + dna(2, 200) + "\n>m1/30/ccs\n" + REF.substring(50, 250) + "\n",
				Files.readString(out.resolve("a.fasta")));
	}

	@Test
	void mapCcsReadsCountsReadsPerConsensus(@TempDir Path dir) throws Exception {
		String c1 = dna(3, 3000);
		int[] thirty = new int[30];
		// The positions run 60, 157 … 2873 in steps of 97, so c2 differs from c1 at 30 of 3000
		// bases, or 1%.
		for (int i = 0; i < 30; i++) thirty[i] = 60 + 97 * i;
		String c2 = sub(c1, thirty);
		Path consensus = dir.resolve("consensus.fa");
		Files.writeString(consensus, ">Barcode1--c1\n" + c1 + "\n>Barcode1--c2\n" + c2 + "\n");
		Path ccs = Files.createDirectories(dir.resolve("ccs"));
		// r3 differs from c1 at 6 bases (0.20%), r4 at 30 other bases (1.00%, over the 0.5 limit)
		Files.writeString(ccs.resolve("x.Barcode1--ccs.fasta"), ">r1\n" + c1 + "\n>r2\n" + c2 + "\n>r3\n" + sub(c1, 100, 600, 1100, 1600, 2100, 2600)
				+ "\n>r4\n" + sub(c1, 110, 210, 310, 410, 510, 610, 710, 810, 910, 1010, 1110, 1210, 1310, 1410, 1510, 1610, 1710, 1810,
						1910, 2010, 2110, 2210, 2310, 2410, 2510, 2610, 2710, 2810, 2910, 2950) + "\n");
		Path out = dir.resolve("out.csv");
		MapCcsReads.main(new String[] { consensus.toString(), ccs.toString(), out.toString(), "0.5" });
		// c1 matches r1 and r3 (2/4), and its 0.10 fits the mean of 0% and 0.20%. c2 matches only
		// r2 and is 1.00% away from c1. r4 is expected to match neither.
		assertEquals("Name,matched/TotalCcsReads,%ccsMismatch,%mismatchFromTopConsensus\n"
				+ "Barcode1--c1,2/4,0.10,0.00\nBarcode1--c2,1/4,0.00,1.00\n", Files.readString(out));
	}

	@Test
	void mapMamuEexonsTypesByExactAndNearestExon(@TempDir Path dir) throws Exception {
		String a1e2 = dna(4, 60), a2e2 = dna(5, 60), a1e3 = dna(6, 60), a2e3 = dna(7, 60);
		Path exons = Files.createDirectories(dir.resolve("exons"));
		Files.writeString(exons.resolve("exon2.fa"), ">A1\n" + a1e2 + "\n>A2\n" + a2e2 + "\n");
		Files.writeString(exons.resolve("exon3.fa"), ">A1\n" + a1e3 + "\n>A2\n" + a2e3 + "\n");
		// T1 holds A1's exons as they are; T2 is reversed and its exon2 differs from A2 at exon base 30
		String t1 = dna(8, 90) + a1e2 + a1e3 + dna(9, 90);
		String t2 = rc(dna(10, 90) + sub(a2e2, 29) + a2e3 + dna(11, 90));
		Path seqs = dir.resolve("transcripts.fa");
		Files.writeString(seqs, ">T1\n" + t1 + "\n>T2\n" + t2 + "\n");
		Path out = dir.resolve("result.csv");
		MapMamuEexons.main(new String[] { seqs.toString(), exons.toString(), out.toString() });
		// Size is 90 + 60 + 60 + 90 = 300. T1's exact exons read A1, while T2's exon 2 reads
		// ~A2(30S) for the near match differing at exon base 30.
		assertEquals("Name,Size,Type,SkippedForResolving,Exon1,Exon2,Exon3,Exon4,Exon5,Exon6,Exon7,Exon8,\n"
				+ "T1,300,A1,-,-,A1,A1,-,-,-,-,-,\nT2,300,A2,-,-,~A2(30S),A2,-,-,-,-,-,\n", Files.readString(out));
	}

	@Test
	void mapMamuEexonsFindsExon8InATranscriptShorterThan100Bases(@TempDir Path dir) throws Exception {
		String a1e8 = dna(12, 30);
		Path exons = Files.createDirectories(dir.resolve("exons"));
		Files.writeString(exons.resolve("exon8.fa"), ">A1\n" + a1e8 + "\n");
		Path seqs = dir.resolve("transcripts.fa");
		// T1 is 40 + 30 = 70 bases. The expected row finds exon 8 yet leaves Type as "-".
		Files.writeString(seqs, ">T1\n" + dna(13, 40) + a1e8 + "\n");
		Path out = dir.resolve("result.csv");
		MapMamuEexons.main(new String[] { seqs.toString(), exons.toString(), out.toString() });
		assertEquals("Name,Size,Type,SkippedForResolving,Exon1,Exon2,Exon3,Exon4,Exon5,Exon6,Exon7,Exon8,\nT1,70,-,-,-,-,-,-,-,-,-,A1,\n",
				Files.readString(out));
	}
}
