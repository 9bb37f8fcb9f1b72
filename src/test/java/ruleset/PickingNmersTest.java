package ruleset;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PickingNmersTest {

	/**
	 * Unlike Runnable, this lets a lambda that calls a main throwing checked exceptions be passed
	 * to stdout.
	 */
	public interface Main {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for an in-memory buffer and restores the old stream in finally, so a main
	 * that throws still leaves System.out as it was.
	 */
	public static String stdout(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/**
	 * Every base comes from the caller's Random, so the same seed and the same order of calls give
	 * the same sequences.
	 */
	static String random(Random r, int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append("ACGT".charAt(r.nextInt(4)));
		return s.toString();
	}

	static String snp(String s, int i) {
		// Shifts the base one step along ACGT: A to C, C to G, G to T, T to A. A character outside
		// ACGT gives indexOf -1, and charAt then throws.
		return s.substring(0, i) + "CGTA".charAt("ACGT".indexOf(s.charAt(i))) + s.substring(i + 1);
	}

	/**
	 * Writes A-, B- and C-exon2.fa (150 bases each) into dir: A*01:01:01 and A*02:01:01 differ at
	 * 40 and 130, B*07:02:01 and B*08:01:01 at 60, one C*07:01:01. Returns {A1, A2, B1, B2, C1}.
	 */
	public static String[] exon2(Path dir) throws Exception {
		// Seed 7 fixes the sequences. a2 differs from a1 at 0-based positions 40 and 130, and b2
		// differs from b1 at 60.
		Random r = new Random(7);
		String a1 = random(r, 150), b1 = random(r, 150), c1 = random(r, 150), a2 = snp(snp(a1, 40), 130), b2 = snp(b1, 60);
		Files.writeString(dir.resolve("A-exon2.fa"), ">A*01:01:01\n" + a1 + "\n>A*02:01:01\n" + a2 + "\n");
		Files.writeString(dir.resolve("B-exon2.fa"), ">B*07:02:01\n" + b1 + "\n>B*08:01:01\n" + b2 + "\n");
		Files.writeString(dir.resolve("C-exon2.fa"), ">C*07:01:01\n" + c1 + "\n");
		return new String[] { a1, a2, b1, b2, c1 };
	}

	/** Nmer CSV: one A nmer on both A alleles, one only on A*01 (covering base 40), one B, one C. */
	static String nmerCsv(Path d, String[] s) throws Exception {
		// Each row is sequence, 1-based start, strand, locus-exon. substring(91, 111) starts at
		// base 92 and covers neither A SNP, so it lies on both A alleles. substring(30, 50) covers
		// 0-based 40, so only A*01 carries it.
		return Files.writeString(d.resolve("nmers.csv"), s[0].substring(91, 111) + ",92,F,A-2\n" + s[0].substring(30, 50)
				+ ",31,F,A-2\n" + s[2].substring(91, 111) + ",92,F,B-2\n" + s[4].substring(91, 111) + ",92,F,C-2\n").toString();
	}

	@Test
	void bcExon2(@TempDir Path d) throws Exception {
		String[] s = exon2(d);
		// The arguments are the exon name, the directory holding the FASTA files, and the nmer
		// length 20.
		String out = stdout(() -> PickingNmersForBCexon2.main(new String[] { "exon2", d.toString(), "20" }));
		assertTrue(out.contains(s[0].substring(0, 20) + "\tHit=2 position=1\trevcomp\t"));
		assertTrue(out.contains(s[4].substring(0, 20) + "\tHit=1 position=1\trevcomp\t"));
		assertTrue(out.endsWith("number of Nmer for BC = 0\n"));
	}

	@Test
	void bcExon3(@TempDir Path d) throws Exception {
		String[] s = exon2(d);
		String out = stdout(() -> PickingNmersForBCexon3.main(new String[] { "exon2", d.toString(), "20" }));
		assertTrue(out.contains(s[0].substring(0, 20) + "\t2\t[A*01:01:01, A*02:01:01]\n"));
		assertTrue(out.contains("number of Nmer for B = 1\n" + s[2].substring(0, 20) + "\t2\n"));
	}

	@Test
	void bridge23(@TempDir Path d) throws Exception {
		String[] s = exon2(d);
		String out = stdout(() -> PickingNmersForBridge23.main(new String[] { "exon2", d.toString(), "20" }));
		// the B nmer at 61 holds the B*08 SNP, so the first one hitting both B alleles (62) is taken
		assertTrue(out.contains(s[2].substring(61, 81) + "\tHit=2 position=62\trevcomp\t"));
	}

	@Test
	void doubleCoverage(@TempDir Path d) throws Exception {
		// nmerList is static, so entries left by an earlier run in the same JVM would change the
		// counts.
		PickingNmersForDoubleCoverage.nmerList.clear();
		String[] s = exon2(d);
		String csv = nmerCsv(d, s);
		String out = stdout(() -> PickingNmersForDoubleCoverage.main(new String[] { "exon2", d.toString(), "20", csv }));
		// A*01 is covered by both CSV nmers and A*02 only by the start-92 one. That gives one
		// multi-covered sequence, one singly covered sequence and none uncovered.
		assertTrue(out.contains("A-2 uniqueSequences.size=2 multiCoveredCount=1 singleCount=1 noCoverageCount=0\n"));
		assertTrue(out.contains("number of Nmer for A = 1\n" + s[1].substring(0, 20) + "\tHit=1 position=1\trevcomp\t"));
		assertTrue(out.contains("\t[A*02:01:01]\n"));
	}

	@Test
	void doubleCoverageForBC(@TempDir Path d) throws Exception {
		PickingNmersForDoubleCoverageForBC.nmerList.clear();
		String[] s = exon2(d);
		String csv = nmerCsv(d, s);
		String out = stdout(() -> PickingNmersForDoubleCoverageForBC.main(new String[] { "exon2", d.toString(), "20", csv }));
		assertTrue(out.contains("A-2 uniqueSequences.size=2 multiCoveredCount=1 singleCount=1 noCoverageCount=0\n"));
		assertTrue(out.contains("number of Nmer for A = 1\n" + s[1].substring(0, 20) + "\tHit=1 position=1\trevcomp\t"));
		assertTrue(out.endsWith("number of Nmer for BC = 0\n"));
	}

	static String[] classII(Path d) throws Exception {
		// Five class II loci, one 80-base allele each, from seed 11, written as <locus>-exon2.fa.
		Random r = new Random(11);
		String[] s = new String[5];
		String[] loci = { "DPA1", "DPB1", "DQA1", "DQB1", "DRB1" };
		for (int i = 0; i < 5; i++)
			Files.writeString(d.resolve(loci[i] + "-exon2.fa"), ">" + loci[i] + "*01:01:01\n" + (s[i] = random(r, 80)) + "\n");
		return s;
	}

	@Test
	void pickingNmersCII(@TempDir Path d) throws Exception {
		String[] s = classII(d);
		String out = stdout(() -> PickingNmersCII.main(new String[] { "exon2", d.toString(), "20" }));
		// starts 1..52 lie in the windows of sites 12 and 23
		assertTrue(out.contains("number of Nmer for DPA1 = 1\n" + s[0].substring(52, 72) + "\tHit=1 position=53\trevcomp\t"));
		assertTrue(out.contains("number of Nmer for DRB1 = 1\n" + s[4].substring(52, 72) + "\tHit=1 position=53\trevcomp\t"));
	}

	@Test
	void doubleCoverageCII(@TempDir Path d) throws Exception {
		PickingNmersForDoubleCoverageForBC.nmerList.clear();
		String[] s = classII(d);
		// DPA1 gets two nmers, at 53 and 56, and DPB1 gets one; DRB1 gets none. The expected
		// multi, single and no-coverage counts below follow from this.
		String csv = Files.writeString(d.resolve("cii.csv"), s[0].substring(52, 72) + ",53,F,DPA1-2\n" + s[0].substring(55, 75)
				+ ",56,F,DPA1-2\n" + s[1].substring(52, 72) + ",53,F,DPB1-2\n").toString();
		String out = stdout(() -> PickingNmersForDoubleCoverageCII.main(new String[] { "exon2", d.toString(), "20", csv }));
		assertTrue(out.contains("DPA1-2 uniqueSequences.size=1 multiCoveredCount=1 singleCount=0 noCoverageCount=0\n"));
		assertTrue(out.contains("DPB1-2 uniqueSequences.size=1 multiCoveredCount=0 singleCount=1 noCoverageCount=0\n"));
		assertTrue(out.contains("DRB1-2 uniqueSequences.size=1 multiCoveredCount=0 singleCount=0 noCoverageCount=1\n"));
	}
}
