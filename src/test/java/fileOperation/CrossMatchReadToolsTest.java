/*
 * Tests of read-sorting, typing, drawing and assembly tools that align reads against a fixed
 * random 600-base haplotype G. pairs() cuts read pairs off a sequence as FASTA or FASTQ, scf()
 * writes a synthetic SCF 3.00 chromatogram, and each test checks a table, a count of files in an
 * output folder, or pixels of a written image. Tests of the end-sequence tools share their inputs
 * through endSeqInput().
 */
package fileOperation;

import static fileOperation.T.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Read sorting, typing and assembly tools that run /genome/bin/cross_match (and phred, phredPhrap). */
class CrossMatchReadToolsTest {

	@TempDir
	Path d;

	/**
	 * Seed 7 fixes the haplotype; pairs() needs it to reach 260 + 5(n - 1) bases, 315 for n = 12.
	 */
	static final String G = PhdToolsTest.randomSeq(600, 7);
	/**
	 * Read numbers 20, 21 and so on follow this prefix.
	 */
	static final String RUN = "M00116:1:000000000-A:1:1101:10:";

	/** n read pairs off seq: mate 1 forward at 10+5i, mate 2 reverse ending 150 bases later. */
	static String pairs(String prefix, String seq, int n, boolean fastq) {
		// Pair i has mate 1 at seq[10+5i, 110+5i) and mate 2 as the reverse complement of
		// seq[160+5i, 260+5i); for i = 2 that is 20..120 and 170..270. FASTQ records add a "+"
		// line and an all-'I' quality string of the read's length.
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			String m1 = seq.substring(10 + 5 * i, 110 + 5 * i), m2 = CrossMatchExonToolsTest.rc(seq.substring(160 + 5 * i, 260 + 5 * i));
			for (int m = 1; m <= 2; m++) {
				String r = m == 1 ? m1 : m2;
				b.append(fastq ? "@" : ">").append(prefix).append(20 + i).append("/").append(m).append("\n").append(r).append("\n");
				if (fastq) b.append("+\n").append("I".repeat(r.length())).append("\n");
			}
		}
		return b.toString();
	}

	private void endSeqInput() throws Exception {
		// The same 11 pairs as FASTA under fa/ (S1-reads.fa) and as FASTQ under fq/ (S1.fq);
		// expected tables label the coordinate either by the full FASTA name or by S1.
		w(d, "fa/S1-reads.fa", pairs(RUN, G, 11, false));
		w(d, "fq/S1.fq", pairs(RUN, G, 11, true));
		w(d, "bb.fa", ">H1 DPA1\n" + G + "\n");
	}

	private static long files(Path dir) throws Exception {
		// try-with-resources closes the directory stream that Files.list opens.
		try (Stream<Path> s = Files.list(dir)) {
			return s.count();
		}
	}

	@Test
	void crossMatchEndSeq2CountsPairsPerTarget() throws Exception {
		endSeqInput();
		CrossMatchEndSeq2.main(new String[] { s(d.resolve("bb.fa")), s(d.resolve("fa")), s(d.resolve("o.tsv")) });
		// Eleven pairs, all on H1 with no mismatches, give a count of 11.
		assertEquals("Coord\tprob\tcount\taverage mismatch\taverage score\nS1-reads.fa\tH1\t11\t0.0\t100\n", r(d.resolve("o.tsv")));
	}

	@Test
	void crossMatchEndSeq3WritesPhdsOfMatchingPairs() throws Exception {
		endSeqInput();
		CrossMatchEndSeq3.main(new String[] { s(d.resolve("bb.fa")), s(d.resolve("fa")), s(d.resolve("o.tsv")), s(d.resolve("fq")), s(d.resolve("asm")), "true", "true" });
		assertEquals("Coord\tprob\tcount\taverage mismatch\taverage score\nS1\tH1\t11\t0.0\t100\n", r(d.resolve("o.tsv")));
		// 11 pairs times two mates gives the 22 phd files expected.
		assertEquals(22, files(d.resolve("asm/S1/H1/phd_dir")));
	}

	@Test
	void crossMatchEndSeq4CountsByExonAndAssembles() throws Exception {
		// With both flags false the tool writes the per-exon layout: 22 reads, 11 forward and 11
		// reverse.
		endSeqInput();
		CrossMatchEndSeq4.main(new String[] { s(d.resolve("bb.fa")), s(d.resolve("fa")), s(d.resolve("o.tsv")), s(d.resolve("fq")), s(d.resolve("asm")), "false", "false" });
		// every hit starts below 280, which counts as exon 2 on either strand
		assertEquals("Coord\tprob\ttotal count\texon 2 count(F,R)\taverage mismatch\texon 3 count(F,R)\taverage mismatch\texon 4 count(F,R)\taverage mismatch\n"
				+ "S1\tH1\t22\t22(11,11)\t0.0\t0\tNA\t0\tNA\t\n", r(d.resolve("o.tsv")));
		// Rerun on the same input with both flags true: the table switches to the per-pair layout
		// with count 11, and assembly files appear under names built from H1 and DPA1.
		CrossMatchEndSeq4.main(new String[] { s(d.resolve("bb.fa")), s(d.resolve("fa")), s(d.resolve("o.tsv")), s(d.resolve("fq")), s(d.resolve("asm")), "true", "true" });
		assertEquals("Coord\tprob\ttotal count\taverage mismatch\taverage score\nS1\tH1\t11\t0.0\t100\n", r(d.resolve("o.tsv")));
		assertTrue(Files.exists(d.resolve("asm/S1/phd_dir/H1_DPA1.phd.1")));
		assertTrue(r(d.resolve("asm/S1/assembly/S1.fasta.screen.ace.1")).contains("AF H1_DPA1 "));
	}

	@Test
	void crossMatchEndSeqCISelectsReadsOfBestType() throws Exception {
		endSeqInput();
		// The extra shared count column is 0 here, with only one haplotype present.
		CrossMatchEndSeqCI.main(new String[] { s(d.resolve("bb.fa")), s(d.resolve("fa")), s(d.resolve("o.tsv")), s(d.resolve("fq")), s(d.resolve("asm")), "true", "true" });
		assertEquals("Coord\tprob\tcount\taverage mismatch\taverage score\tshared count\nS1\tH1\t11\t0.0\t100\t0\n", r(d.resolve("o.tsv")));
		// the assembly option finds the reads in the FASTQ by their raw names
		assertEquals(22, files(d.resolve("asm/S1/H1/phd_dir")));
	}

	@Test
	void convertFastaQdataMiSeqForVelvetKeepsReadsAlignedEndToEnd() throws Exception {
		// Read 20 is the first 100 bases of G and read 21 unrelated; only read 20 is expected
		// back, unchanged.
		String other = PhdToolsTest.randomSeq(100, 8);
		w(d, "r.fq", "@" + RUN + "20/1\n" + G.substring(0, 100) + "\n+\n" + "I".repeat(100) + "\n@" + RUN + "21/1\n" + other + "\n+\n" + "I".repeat(100) + "\n");
		w(d, "bb.fa", ">H1\n" + G + "\n");
		ConvertFastaQdataMiSeqForVelvet.main(new String[] { s(d.resolve("r.fq")), s(d.resolve("o.fq")), "10", "0", s(d.resolve("bb.fa")) });
		assertEquals("@" + RUN + "20/1\n" + G.substring(0, 100) + "\n+\n" + "I".repeat(100) + "\n", r(d.resolve("o.fq")));
	}

	@Test
	void convertFastaQdataMiSeqForVelvetTakesHeadersWithoutSlash() throws Exception {
		// A header in the space-separated "20 1:N:0:1" form instead of "/1"; the record must come
		// back byte for byte.
		String read = "@" + RUN + "20 1:N:0:1\n" + G.substring(0, 100) + "\n+\n" + "I".repeat(100) + "\n";
		w(d, "r.fq", read);
		w(d, "bb.fa", ">H1\n" + G + "\n");
		ConvertFastaQdataMiSeqForVelvet.main(new String[] { s(d.resolve("r.fq")), s(d.resolve("o.fq")), "10", "0", s(d.resolve("bb.fa")) });
		assertEquals(read, r(d.resolve("o.fq")));
	}

	/** A minimal SCF 3.00 chromatogram: one clean peak every 12 samples for each base. */
	static void scf(Path p, String seq) throws Exception {
		// Samples run to (n + 2) × 12, so n = 200 gives 2424 per channel. Base i puts a Gaussian
		// peak of height 1000 at sample (i + 1) × 12 in its own channel over ±8 samples, falling
		// to 5 at the edges after truncation; += sums the overlapping tails of neighbouring peaks
		// of the same base.
		int n = seq.length(), sp = 12, ns = (n + 2) * sp;
		int[][] ch = new int[4][ns];
		for (int i = 0; i < n; i++) {
			int b = "ACGT".indexOf(seq.charAt(i)), pk = (i + 1) * sp;
			for (int x = pk - 8; x <= pk + 8; x++) ch[b][x] += (int) (1000 * Math.exp(-(x - pk) * (x - pk) / 12.5));
		}
		byte[] comments = "NAME=x\n\0".getBytes();
		// Samples follow the 128-byte header at 2 bytes × 4 channels × ns; the bases section holds
		// 12 bytes per base, and the comments follow it.
		int bo = 128 + 8 * ns, co = bo + 12 * n;
		ByteBuffer buf = ByteBuffer.allocate(co + comments.length);
		// Header fields in SCF order: magic, sample count, sample offset, base count, two zero
		// clip values, base offset, comment size and comment offset; then version, 2-byte samples,
		// zero code set and zero private data, and position(128) leaves the rest zero.
		buf.put(".scf".getBytes()).putInt(ns).putInt(128).putInt(n).putInt(0).putInt(0).putInt(bo).putInt(comments.length).putInt(co);
		buf.put("3.00".getBytes()).putInt(2).putInt(0).putInt(0).putInt(0).position(128);
		for (int[] c : ch) {
			// SCF 3.00 stores samples as second differences, restarting at zero per channel:
			// values 0, 6, 30 are stored as 0, 6, 18.
			int prev = 0, prevDelta = 0;
			for (int v : c) {
				buf.putShort((short) (v - prev - prevDelta));
				prevDelta = v - prev;
				prev = v;
			}
		}
		// One peak sample index per base, matching the peak centres drawn above.
		for (int i = 0; i < n; i++) buf.putInt((i + 1) * sp);
		// Four probability arrays in A, C, G, T order: 40 for the called base, 0 for the others.
		for (char b : "ACGT".toCharArray()) for (int i = 0; i < n; i++) buf.put((byte) (seq.charAt(i) == b ? 40 : 0));
		// Base letters take n of the 12n bytes; position(co) leaves the remaining 3n bytes zero
		// before the comments.
		buf.put(seq.getBytes()).position(co);
		buf.put(comments);
		// Files.write does not create the parent directory.
		Files.createDirectories(p.getParent());
		Files.write(p, buf.array());
	}

	@Test
	void crossMatchForAssemblySortsChromatsByMatch() throws Exception {
		// r1 copies G[100,300) and r2 is unrelated, so one should land under the target and the
		// other under noMatch.
		scf(d.resolve("run/chromat_dir/r1.scf"), G.substring(100, 300));
		scf(d.resolve("run/chromat_dir/r2.scf"), PhdToolsTest.randomSeq(200, 9));
		w(d, "bb.fa", ">H1\n" + G + "\n");
		// The output folder and the copied backbone.phd.1 are expected to take their name from
		// this phd file, not from the FASTA header H1.
		w(d, "bbphd/HIP09453_Target.phd.1", "phd");
		Path out = Files.createDirectories(d.resolve("out"));
		CrossMatchForAssembly.main(new String[] { s(d.resolve("bb.fa")), s(d.resolve("run/chromat_dir")), s(out), s(d.resolve("bbphd")), "unused" });
		assertTrue(Files.exists(out.resolve("HIP09453_Target/chromat_dir/r1.scf")));
		assertEquals("phd", r(out.resolve("HIP09453_Target/phd_dir/backbone.phd.1")));
		assertTrue(Files.exists(out.resolve("noMatch/chromat_dir/r2.scf")));
		// The lowQuality folder is expected to exist even though no chromat goes there.
		assertEquals(0, files(out.resolve("lowQuality/chromat_dir")));
	}

	@Test
	void crossmatchForMamuBRanksTypesAndDrawsThem() throws Exception {
		String other = PhdToolsTest.randomSeq(600, 10);
		// Only A*01 matches the reads, so A*02 is expected to be absent from the table.
		w(d, "reads.fa", pairs("000000000-A:1:1101:10:", G, 12, false));
		w(d, "haps/A-exon2.fa", ">A*01\n" + G + "\n>A*02\n" + other + "\n");
		Path img = Files.createDirectories(d.resolve("img"));
		out(() -> CrossmatchForMamuB.main(new String[] { s(d.resolve("reads.fa")), s(d.resolve("haps")), s(d.resolve("o.txt")), s(img), "S1", "30", "100", "false", "false" }));
		String header = "Hap Type\t#Positions w >=10x Coverage\tAverage Amplicon Size\t#Positions w >=10x Coverage\t"
				+ "Positions w >30% mismatch\t#Pairs Completely Cover Exon\tindex\n";
		String o = r(d.resolve("o.txt"));
		// The ranked row must follow the header placed after the exon size line and have as many
		// tab-separated fields as that header.
		assertTrue(o.contains(" exon size=600\n" + header + "A*01\t"), o);
		String row = o.substring(o.indexOf(header) + header.length()).split("\n")[0];
		assertEquals(header.split("\t").length, row.split("\t").length, row);
		assertFalse(o.contains("A*02"));
		// The image name is built from the sample S1 and the haplotype file name A-exon2.
		assertNotNull(ImageIO.read(img.resolve("S1-A-exon2.jpg").toFile()));
	}

	@Test
	void drawTypeDrawsReadsOfBothTypes() throws Exception {
		String other = PhdToolsTest.randomSeq(600, 11);
		// Six pairs off each type; the different name prefixes ending 10: and 11: keep read names
		// distinct.
		w(d, "reads.fa", pairs("000000000-A:1:1101:10:", G, 6, false) + pairs("000000000-A:1:1101:11:", other, 6, false));
		w(d, "genes.fa", ">A\n" + G + "\n>B\n" + PhdToolsTest.randomSeq(600, 12) + "\n");
		w(d, "haps.fa", ">A*01\n" + G + "\n>A*02\n" + other + "\n");
		String out = out(() -> DrawType.main(new String[] { s(d.resolve("reads.fa")), s(d.resolve("genes.fa")), s(d.resolve("haps.fa")), "A*01", "A*02", "A", s(d.resolve("o.jpg")) }));
		// Either order of the two counts is accepted.
		assertTrue(out.contains("A*01 : 6\nA*02 : 6\n") || out.contains("A*02 : 6\nA*01 : 6\n"), out);
		BufferedImage img = ImageIO.read(d.resolve("o.jpg").toFile());
		assertEquals(1000, img.getWidth());
		assertEquals(3000, img.getHeight());
	}

	@Test
	void drawTypeDrawsWhenOneTypeGetsNoReads() throws Exception {
		// Reads come only from A*01, so A*02 gets none; the image must still be drawn at full
		// height.
		w(d, "reads.fa", pairs("000000000-A:1:1101:10:", G, 6, false));
		w(d, "genes.fa", ">A\n" + G + "\n>B\n" + PhdToolsTest.randomSeq(600, 12) + "\n");
		w(d, "haps.fa", ">A*01\n" + G + "\n>A*02\n" + PhdToolsTest.randomSeq(600, 11) + "\n");
		out(() -> DrawType.main(new String[] { s(d.resolve("reads.fa")), s(d.resolve("genes.fa")), s(d.resolve("haps.fa")), "A*01", "A*02", "A", s(d.resolve("o.jpg")) }));
		assertEquals(3000, ImageIO.read(d.resolve("o.jpg").toFile()).getHeight());
	}

	@Test
	void drawChartDrawsTheLargerCountAsTheLongerLine() throws Exception {
		DrawChart.generateImage(Map.of(27, 5, 135, 20), 270, d.resolve("chart.jpg").toFile());
		BufferedImage img = ImageIO.read(d.resolve("chart.jpg").toFile());
		int[] len = new int[2]; // drawn length up from the bar's bottom edge (y 560) at x 100 (count 5) and x 500 (count 20)
		// Scans three columns around each bar from y 549 upward; every pixel with some channel
		// below 230 overwrites len, so the topmost dark pixel wins and len is its height above y
		// 560.
		for (int i = 0; i < 2; i++)
			for (int y = 549; y >= 0; y--)
				for (int x = 400 * i + 99; x <= 400 * i + 101; x++) {
					int c = img.getRGB(x, y);
					if (Math.min(c >> 16 & 255, Math.min(c >> 8 & 255, c & 255)) < 230) len[i] = 560 - y;
				}
		// A 4:1 count ratio should give about 400 against 100 pixels, each within 15.
		assertTrue(len[1] > len[0], Arrays.toString(len));
		assertEquals(100, len[0], 15, Arrays.toString(len));
		assertEquals(400, len[1], 15, Arrays.toString(len));
	}

	@Test
	void extendContigAssemblesReadsOffTheContigEndAndMerges() throws Exception {
		// The query is G's first 300 bases; the six reads step 20 bases from G[100,200) to
		// G[200,300), all inside it.
		String q = G.substring(0, 300);
		w(d, "q.fa", ">end\n" + q + "\n");
		StringBuilder fa = new StringBuilder(), fq = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			String r = G.substring(100 + 20 * i, 200 + 20 * i);
			fa.append(">").append(RUN).append(20 + i).append("/1\n").append(r).append("\n");
			fq.append("@").append(RUN).append(20 + i).append("/1\n").append(r).append("\n+\n").append("I".repeat(100)).append("\n");
		}
		w(d, "r.fa", fa.toString());
		w(d, "r.fq", fq.toString());
		w(d, "vector.seq", ">v\n" + PhdToolsTest.randomSeq(60, 2) + "\n");
		Path fosmid = d.resolve("F1");
		// Starts from AceToolsTest's fixture ace with blank lines after it; the rewritten ace is
		// expected to hold two contigs and seven reads, adding Contig2.
		w(fosmid, "assembly/F1.fasta.screen.ace.1", AceToolsTest.ace(AceToolsTest.CONS, AceToolsTest.READ) + "\n\n\n\n\n\n");
		Files.createDirectories(fosmid.resolve("phd_dir"));
		ExtendContig.main(new String[] { s(d.resolve("q.fa")), s(d.resolve("r.fa")), s(d.resolve("r.fq")), s(fosmid), s(d.resolve("vector.seq")) });
		String ace = r(fosmid.resolve("assembly/F1.fasta.screen.ace.1"));
		assertTrue(ace.startsWith("AS 2 7\n"), ace.substring(0, 20));
		assertTrue(ace.contains("CO Contig2 "));
		// The phd for read 20 is expected under a name built from parts of its header.
		assertTrue(Files.exists(fosmid.resolve("phd_dir/M00116-10-20-1.phd.1")));
	}
}
