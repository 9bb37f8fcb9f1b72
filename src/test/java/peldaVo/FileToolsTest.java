/*
 * Tests for small file tools, each run through main on text written to a temporary folder: variant
 * summary, exon cutting, FASTQ splitting, ZMW sorting, file merging and primer FASTA writing.
 * read() is a short alias for Files.readString used in the assertions.
 */
package peldaVo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToolsTest {

	static String read(Path p) throws Exception {
		return Files.readString(p);
	}

	@Test
	void variationSummaryGroupsSamplesByTag(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("in.tsv");
		// Each variant cell is position/base followed by four more fields. The summary groups
		// samples by position/base, counts them, and lists each sample as name@remaining fields.
		Files.writeString(in, "Sample\tVariants\nS1\t100/A/5/1/30/20\t200/G/4/2/25/10\nS2\t100/A/6/0/35/30\n");
		VariationSummary.main(new String[] { in.toString(), dir.resolve("out.tsv").toString() });
		String out = read(dir.resolve("out.tsv"));
		assertTrue(out.startsWith("VariationPosition/Base\tFrenquency\t"));
		assertTrue(out.contains("100/A\t2\tS1@5/1/30/20\tS2@6/0/35/30"));
		assertTrue(out.contains("200/G\t1\tS1@4/2/25/10"));
	}

	@Test
	void cutMamuSeqCutsGenomicAndCdnaRows(@TempDir Path dir) throws Exception {
		Path fa = dir.resolve("seq.fa");
		Files.writeString(fa, ">g1\nAACCCGGGGGGGGGGGGGTTTAAA\n>c1\nACGTTTGGGC\n");
		Path coord = dir.resolve("coord.txt");
		// In the expected output the same kind of row is read two ways. For g1 it gives pairs [2,
		// 5) and [18, 21), two exons. For c1 it gives consecutive bounds 0, 3, 6, 9, three exons.
		// exon8.fa is written even though it is empty.
		Files.writeString(coord, "g1 2 5 18 21\nc1 0 3 6 9\n");
		CutMamuSeq.main(new String[] { fa.toString(), coord.toString(), dir.resolve("out").toString() });
		assertEquals(">g1\nCCC\n>c1\nACG\n", read(dir.resolve("out/exon1.fa")));
		assertEquals(">g1\nTTT\n>c1\nTTT\n", read(dir.resolve("out/exon2.fa")));
		assertEquals(">c1\nGGG\n", read(dir.resolve("out/exon3.fa")));
		assertEquals("", read(dir.resolve("out/exon8.fa")));
	}

	@Test
	void fastqToFastaWritesSequenceAndQuality(@TempDir Path dir) throws Exception {
		Path in = Files.createDirectories(dir.resolve("in"));
		Files.writeString(in.resolve("s.fastq"), "@r1\nACGT\n+\nIIII\n@r2\nGG\n+\n#I\n");
		// Outputs take the input's base name, s.fasta and s.qual, and quality strings are kept as
		// characters.
		FastqToFasta.main(new String[] { in.toString(), dir.toString() });
		assertEquals(">r1\nACGT\n>r2\nGG\n", read(dir.resolve("s.fasta")));
		assertEquals(">r1\nIIII\n>r2\n#I\n", read(dir.resolve("s.qual")));
	}

	@Test
	void getSeqByZmwSortsReadsByZmwList(@TempDir Path dir) throws Exception {
		Path fa = Files.createDirectories(dir.resolve("fa"));
		Path zmw = Files.createDirectories(dir.resolve("zmw"));
		// m1/100 spans two lines and is expected joined as ACGTT. ZMW 400 is in no list and
		// appears in no output.
		Files.writeString(fa.resolve("m.fasta"), ">m1/100/ccs\nACG\nTT\n>m1/300/ccs\nGGG\n>m1/400/ccs\nCCC\n>m1/200/ccs\nAAA\n");
		Files.writeString(zmw.resolve("A-zmw.txt"), "100\n200\n");
		Files.writeString(zmw.resolve("B-zmw.txt"), "300\n");
		GetSeqByZmw.main(new String[] { fa.toString(), zmw.toString(), dir.resolve("out").toString() });
		assertEquals(">m1/100/ccs\nACGTT\n>m1/200/ccs\nAAA\n", read(dir.resolve("out/A-ccs.fasta")));
		assertEquals(">m1/300/ccs\nGGG\n", read(dir.resolve("out/B-ccs.fasta")));
	}

	@Test
	void mergeFileKeepsOneHeader(@TempDir Path dir) throws Exception {
		Path in = Files.createDirectories(dir.resolve("in"));
		Files.writeString(in.resolve("S1.res"), "h\na\n");
		Files.writeString(in.resolve("S2.res"), "h\nb\n");
		Files.writeString(in.resolve("S3.res"), "h\nc\n");
		Files.writeString(in.resolve("S1.txt"), "h\nd\n");
		Path samples = dir.resolve("samples.txt");
		Files.writeString(samples, "S1\nS2\n");
		Path out = dir.resolve("merged.txt");
		// Only S1.res and S2.res are merged: S3 is not in the sample list, and S1.txt lacks the
		// .res suffix. The header h appears once.
		MergeFile.main(new String[] { in.toString(), out.toString(), samples.toString(), ".res", "true" });
		assertEquals("h\na\nb\n", read(out));
	}

	@Test
	void primerToFastaDropsBasesNineToTwelve(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("primers.txt");
		// Names and sequences are split on runs of spaces, and the blank line is skipped. Each
		// 14-base primer loses CTAA at indices 8..11, leaving 10 bases.
		Files.writeString(in, "P1 AAAACCCCCTAAGT\n\nP2  GGGGTTTTCTAAAC\n");
		PrimerToFasta.main(new String[] { in.toString(), dir.resolve("p.fa").toString() });
		assertEquals(">P1\nAAAACCCCGT\n>P2\nGGGGTTTTAC\n", read(dir.resolve("p.fa")));
	}

	@Test
	void makeProbeFastasJoinsForwardAndRevCompReverse(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("primers.fa");
		// Records pair by the name before the first '-', so KIR2DL1-x-up and KIR2DL1-y-down join
		// as KIR2DL1. Each down sequence is appended reverse-complemented, with GGTT becoming AACC
		// and TTG becoming CAA.
		Files.writeString(in, ">NHP1-up\nAAAC\n>NHP1-down\nGGTT\n>KIR2DL1-x-up\nCCA\n>KIR2DL1-y-down\nTTG\n");
		makeProbeFastas.main(new String[] { in.toString(), dir.resolve("probe.fa").toString() });
		assertEquals(">NHP1\nAAACAACC\n>KIR2DL1\nCCACAA\n", read(dir.resolve("probe.fa")));
	}
}
