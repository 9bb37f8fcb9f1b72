/*
 * Tests for consensus collectors that match consensus sequences against a backbone and write
 * trimmed gene sequences. collect() lays out one consensus FASTA, a backbone and a summary CSV
 * with the shared header, then picks one of three tools by its tool argument. The later tests
 * drive two MamuE collectors that read FASTQ input; they must carry each quality string along with
 * its trimmed, turned sequence and rename records by well and sample.
 */
package peldaVo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static peldaVo.Seqs.dna;
import static peldaVo.Seqs.rc;
import static peldaVo.Seqs.sub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LAA consensus collectors: cross_match (replacement) against a backbone, trimmed to the gene. */
class CollectSequencesTest {

	/**
	 * Consensus names end in NumReads, and each test appends the read count, as in C0 + "50".
	 */
	static final String C0 = "Barcode1--1_Cluster0_Phase0_NumReads", C1 = "Barcode1--1_Cluster1_Phase0_NumReads";
	static final String SUMMARY = "BarcodeName,FastaName,CoarseCluster,Phase,TotalCoverage,SequenceLength,PredictedAccuracy\n";

	static Path write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
		return file;
	}

	/** runs a CollectSeqences* main on one consensus FASTA; returns the output dir */
	static Path collect(Path dir, String backbone, String consensusFasta, String summaryRows, String tool) throws Exception {
		Path bb = write(dir.resolve("bb.fa"), backbone);
		Path in = write(dir.resolve("in/s1.fasta"), consensusFasta).getParent();
		Path summary = write(dir.resolve("summary.csv"), SUMMARY + summaryRows);
		Path out = Files.createDirectories(dir.resolve("out"));
		String[] args = { in.toString(), bb.toString(), summary.toString(), out.toString() };
		// Any tool value other than "2" or "13" runs the IGHG collector, which the G4 test relies
		// on by passing "G".
		if (tool.equals("2")) CollectSeqences.main(args);
		else if (tool.equals("13")) CollectSeqencesFCGR13.main(args);
		else CollectSeqencesIGHG.main(args);
		return out;
	}

	@Test
	void collectSeqencesTrimsBothStrandsToFcgr2a(@TempDir Path dir) throws Exception {
		// The expected gene is b[512, 6239), 5727 bases, the length the info rows report for both
		// consensuses.
		String b = dna(60, 6500), gene = b.substring(512, 6239);
		Path out = collect(dir, ">FCGR2A\n" + b + "\n", ">" + C0 + "50\n" + b.substring(400, 6400) + "\n>" + C1 + "30\n" + rc(b.substring(450, 6300)) + "\n",
				"x," + C0 + "50,0,0,50,6000,0.999\nx," + C1 + "30,1,0,30,5850,0.998\n", "2");
		String fasta = Files.readString(out.resolve("FCGR2A.fasta"));
		assertTrue(fasta.contains(">" + C0 + "50\n" + gene + "\n"));
		assertTrue(fasta.contains(">" + C1 + "30\n" + gene + "\n"));
		// An FCGR2B file is written even with no hit, and it is empty.
		assertEquals("", Files.readString(out.resolve("FCGR2B.fasta")));
		String info = Files.readString(out.resolve("sequenceInfo.txt"));
		assertTrue(info.contains("FCGR2A\t1\t" + C0 + "50\t50\t6000\t5727\t0.999\n"));
		assertTrue(info.contains("FCGR2A\t1\t" + C1 + "30\t30\t5850\t5727\t0.998\n"));
		assertEquals(2, Files.readString(out.resolve("matchDetail.txt")).split("\n").length);
	}

	@Test
	void collectSeqencesFcgr13TrimsToFcgr1a(@TempDir Path dir) throws Exception {
		String b = dna(61, 8600);
		Path out = collect(dir, ">FCGR1A\n" + b + "\n", ">" + C0 + "50\n" + b.substring(500, 8500) + "\n", "x," + C0 + "50,0,0,50,8000,0.999\n", "13");
		// The expected trim window is b[617, 8312), 7695 bases, the length given in the info row.
		assertEquals(">" + C0 + "50\n" + b.substring(617, 8312) + "\n", Files.readString(out.resolve("FCGR1A.fasta")));
		assertTrue(Files.readString(out.resolve("sequenceInfo.txt")).contains("FCGR1A\t1\t" + C0 + "50\t50\t8000\t7695\t0.999\n"));
	}

	@Test
	void collectSeqencesIghgTrimsReverseHitToG4(@TempDir Path dir) throws Exception {
		String b = dna(62, 6500);
		Path out = collect(dir, ">G4\n" + b + "\n", ">" + C0 + "50\n" + rc(b.substring(100, 6450)) + "\n", "x," + C0 + "50,0,0,50,6350,0.999\n", "G");
		// The consensus is passed through rc, yet the expected output is a forward slice, b[164,
		// 6380), at 6216 bases.
		assertEquals(">" + C0 + "50\n" + b.substring(164, 6380) + "\n", Files.readString(out.resolve("G4.fasta")));
		assertTrue(Files.readString(out.resolve("sequenceInfo.txt")).contains("G4\t1\t" + C0 + "50\t50\t6350\t6216\t0.999\n"));
	}

	/** s with every base changed, so no flank can lengthen a hit */
	static String off(String s) {
		return sub(s, IntStream.range(0, s.length()).toArray());
	}

	static final String BM = dna(63, 4000);
	/**
	 * Each quality string is 3600 characters, one per base of SEQ1 and SEQ2 (50 + 3500 + 50). Its
	 * two halves use different characters, so a wrong slice or direction shows up.
	 */
	static final String Q1 = "I".repeat(1800) + "5".repeat(1800), Q2 = "I".repeat(1800) + "+".repeat(1800);
	/** forward consensus on BM 201..3700 and reverse one on BM 301..3800, each with 50 foreign bases each side */
	static final String SEQ1 = off(BM.substring(150, 200)) + BM.substring(200, 3700) + off(BM.substring(3700, 3750));
	static final String SEQ2 = rc(off(BM.substring(250, 300)) + BM.substring(300, 3800) + off(BM.substring(3800, 3850)));

	/**
	 * This is a plain character reversal, used for the quality of a turned read.
	 */
	static String reverse(String s) {
		return new StringBuilder(s).reverse().toString();
	}

	@Test
	void collectSquenceMamuETrimsAndTurnsReverseHits(@TempDir Path dir) throws Exception {
		Path bb = write(dir.resolve("bb.fa"), ">MamuE\n" + BM + "\n");
		Path in = write(dir.resolve("in/laa-lA1.fastq"), "@" + C0 + "50\n" + SEQ1 + "\n+\n" + Q1 + "\n@" + C1 + "30\n" + SEQ2 + "\n+\n" + Q2 + "\n").getParent();
		Path out = dir.resolve("out.fastq");
		// The well A1 from the file name laa-lA1 and the tag S9 from the last argument both appear
		// in the output headers.
		CollectSquenceMamuE.main(new String[] { in.toString(), bb.toString(), out.toString(), "unused.csv", "S9" });
		String fastq = Files.readString(out);
		// Q1[50, 3550) keeps the quality of the 3500 kept bases once 50 foreign bases are dropped
		// at each end.
		assertTrue(fastq.contains("@A1_S9_Cluster0_Phase0_NumReads50\n" + BM.substring(200, 3700) + "\n+\n" + Q1.substring(50, 3550) + "\n"));
		// For the reverse hit, the same quality slice is expected reversed.
		assertTrue(fastq.contains("@A1_S9_Cluster1_Phase0_NumReads30\n" + BM.substring(300, 3800) + "\n+\n" + reverse(Q2.substring(50, 3550)) + "\n"));
	}

	@Test
	void collectSquenceMamuEoneFileKeepsTopConsensusesRanked(@TempDir Path dir) throws Exception {
		Path bb = write(dir.resolve("bb.fa"), ">MamuE\n" + BM + "\n");
		// a third consensus with 20 reads is under half the top count and is left out
		Path in = write(dir.resolve("in/S9--laa-lA1.fastq"), "@" + C0 + "100\n" + SEQ1 + "\n+\n" + Q1 + "\n@" + C1 + "90\n" + SEQ2 + "\n+\n" + Q2
				+ "\n@Barcode1--1_Cluster2_Phase0_NumReads20\n" + SEQ1 + "\n+\n" + Q1 + "\n").getParent();
		Path out = dir.resolve("out.fastq");
		CollectSquenceMamuEoneFile.main(new String[] { in.toString(), bb.toString(), out.toString() });
		String fastq = Files.readString(out);
		// Eight lines make two FASTQ records, so only the 100- and 90-read consensuses remain.
		// Their headers gain S9 from the file prefix and a rank of 1 or 2.
		assertEquals(8, fastq.split("\n").length);
		assertTrue(fastq.contains("@S9_A1_1_Cluster0_Phase0_NumReads100\n" + BM.substring(200, 3700) + "\n+\n" + Q1.substring(50, 3550) + "\n"));
		assertTrue(fastq.contains("@S9_A1_2_Cluster1_Phase0_NumReads90\n" + BM.substring(300, 3800) + "\n+\n" + reverse(Q2.substring(50, 3550)) + "\n"));
	}
}
