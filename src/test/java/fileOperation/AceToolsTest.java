/*
 * Tests fileOperation tools that read the newest ace assembly of the fosmids named in a list file.
 * The helper ace builds a one-contig ace text, with base quality 30 everywhere and every read
 * starting at consensus position 1. The helper fosmid places that text as ace.1 under
 * root/P1/temAssemblies/F1/assembly, with a list line whose fifth column N1 names the output. The
 * tests then check consensus correction by read majority, the FASTA and phd files written from a
 * contig, grouping by animal, and the trimming of large contigs.
 */
package fileOperation;

import static fileOperation.T.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools that read the newest ace file of an assembly. */
class AceToolsTest {

	@TempDir
	Path d;

	static final String CONS = "ACGTTGCAACGTAGCAAGGTTCCAGTACGA";
	// all three reads call T where the consensus says A (index 15)
	static final String READ = CONS.substring(0, 15) + "T" + CONS.substring(16);

	/** A one-contig ace file whose reads all start at consensus position 1. */
	static String ace(String cons, String... reads) {
		// The AS line gives the contig and read counts. The CO line gives the contig name, padded
		// length, read count, one base segment and the U orientation, and BQ holds one 30 per
		// consensus base.
		StringBuilder b = new StringBuilder("AS 1 " + reads.length + "\n\nCO Contig1 " + cons.length() + " " + reads.length + " 1 U\n");
		b.append(cons).append("\n\nBQ\n").append(" 30".repeat(cons.length())).append("\n\n");
		// Each AF line places a read uncomplemented at padded position 1, and each QA line marks
		// the whole read as both quality-clipped and aligned.
		for (int i = 0; i < reads.length; i++) b.append("AF r").append(i + 1).append(" U 1\n");
		b.append("\n");
		for (int i = 0; i < reads.length; i++) {
			b.append("RD r").append(i + 1).append(" ").append(reads[i].length()).append(" 0 0\n").append(reads[i]).append("\n\n");
			b.append("QA 1 ").append(reads[i].length()).append(" 1 ").append(reads[i].length()).append("\n\n");
		}
		return b.toString();
	}

	/** root/P1/temAssemblies/F1 holding assembly/F1.fasta.screen.ace.1 (and an older ace.0). */
	private Path fosmid(String ace) throws Exception {
		Path f = d.resolve("root/P1/temAssemblies/F1");
		w(f, "assembly/F1.fasta.screen.ace.1", ace);
		// The older ace.0 holds junk, so picking it instead of ace.1 would fail these tests.
		w(f, "assembly/F1.fasta.screen.ace.0", "junk");
		w(f, "assembly/F1.fasta.screen.problems", "");
		w(d, "list.txt", "P1 F1 x y N1\n");
		return f;
	}

	@Test
	void checkConsenseTakesTheReadsBase() throws Exception {
		fosmid(ace(CONS, READ, READ, READ));
		w(d, "root/P1/temAssemblies/F0/assembly/F0.fasta.screen.problems", ""); // an assembly folder with no ace file
		// F0 has an assembly folder but no ace file, and still gets an empty N0 record; F9 has no
		// folder at all, so it is skipped and logged.
		w(d, "list.txt", "P1 F0 x y N0\nP1 F1 x y N1\nP1 F9 x y N9\n");
		String log = out(() -> CheckConsense.main(new String[] { s(d.resolve("list.txt")), s(d.resolve("root")), s(d.resolve("o.fa")) }));
		assertEquals(">N0\n\n\n>N1\n" + READ + "\n", r(d.resolve("o.fa")));
		assertTrue(log.contains("\nF0,No Ace File\nF1,F1.fasta.screen.ace.1,N1,"), log);
		// Position 16, index 15 of CONS, reads T in all three reads. The log gives the ten bases
		// on each side in lower case, with the consensus A in upper case, then the T that was
		// taken.
		assertTrue(log.contains("16,T=3,gcaacgtagcAaggttccagt,T\n"), log);
		assertTrue(log.contains("skip P1 F9 x y N9 "), log);
	}

	@Test
	void checkConsenseKeepsConsensusWhenReadsAreSplitEvenly() throws Exception {
		// Two reads back the consensus A and two call T; in a tie the consensus base is kept.
		fosmid(ace(CONS, CONS, CONS, READ, READ));
		out(() -> CheckConsense.main(new String[] { s(d.resolve("list.txt")), s(d.resolve("root")), s(d.resolve("o.fa")) }));
		assertEquals(">N1\n" + CONS + "\n", r(d.resolve("o.fa")));
	}

	@Test
	void checkConsenseWraperWritesSequenceAndLog() throws Exception {
		fosmid(ace(CONS, READ, READ, READ));
		CheckConsenseWraper.main(new String[] { s(d.resolve("list.txt")), s(d.resolve("root")), s(d.resolve("o.fa")), s(d.resolve("log.csv")) });
		assertEquals(">N1\n" + READ + "\n", r(d.resolve("o.fa")));
		String log = r(d.resolve("log.csv"));
		// longestContigPaddedSize is 30, the length of CONS.
		assertTrue(log.startsWith("index,Alleles,Flanking,ReportAllele\nF1,F1.fasta.screen.ace.1,N1,longestContigPaddedSize=30\n"), log);
		// the two end bases of each side have too short a window to count as covered
		assertTrue(log.endsWith("WeakRegion\n1-2,,gttgcaacgt\n29-30,gttccagtac,\n"), log);
	}

	@Test
	void extractContigSeqWritesConsensusFastaAndPhd() throws Exception {
		// The pad '*' in ACG*T is dropped, so both the FASTA and the phd hold the four bases ACGT,
		// each at quality 30.
		Path f = fosmid(ace("ACG*T", "ACGGT"));
		ExtractContigSeq.main(new String[] { s(f), s(d.resolve("new")), "Q1" });
		assertEquals(">Q1\nACGT\n", r(d.resolve("new/fasta/Q1.fa")));
		assertEquals("a 30,c 30,g 30,t 30", PhdToolsTest.dna(d.resolve("new/phd_dir/Q1.phd.1")));
	}

	@Test
	void extractContigSeqWraperNamesByFifthColumn() throws Exception {
		fosmid(ace("ACGT", "ACGT"));
		ExtractContigSeqWraper.main(new String[] { s(d.resolve("list.txt")), s(d.resolve("root")), s(d.resolve("new")) });
		assertEquals(">N1\nACGT\n", r(d.resolve("new/fasta/N1.fa")));
		assertTrue(Files.exists(d.resolve("new/phd_dir/N1.phd.1")));
	}

	@Test
	void extractContigSeq2GroupsFosmidsByAnimal() throws Exception {
		// Sequence lines are joined (AC and GT become ACGT), and records are grouped by the third
		// column of info.txt and renamed by its fourth. F2 has two files, so the second becomes
		// S2-2 and is logged against F2.
		w(d, "fa/F1.fa", ">F1\nAC\nGT\n");
		w(d, "fa/F2-1.fa", ">F2-1\nGG\n");
		w(d, "fa/F2-2.fa", ">F2-2\nTT\n");
		w(d, "info.txt", "x F1 cow S1\nx F2 cow S2\n");
		Path out = Files.createDirectories(d.resolve("out"));
		ExtractContigSeq2.main(new String[] { s(d.resolve("fa")), s(d.resolve("info.txt")), s(out), s(d.resolve("log.txt")) });
		assertEquals(">S1\nACGT\n>S2\nGG\n>S2-2\nTT\n", r(out.resolve("cow.fa")));
		assertEquals("F2\tS2-2\n", r(d.resolve("log.txt")));
	}

	@Test
	void extractMajorSequence3KeepsBigContigsTrimmed() throws Exception {
		// The 6000-base contig is written with 500 bases cut from each end, leaving 5000, and is
		// named after the fosmid plus the last argument, 7. F9 has no folder at all and gets no
		// log line, unlike the folder without an assembly in the next test.
		String big = PhdToolsTest.randomSeq(6000, 3);
		fosmid(ace(big, big));
		w(d, "list.csv", "G1,x,F1,P1\nG2,x,F9,P1\n");
		ExtractMajorSequence3.main(new String[] { s(d.resolve("list.csv")), s(d.resolve("root")), s(d.resolve("log.csv")), s(d.resolve("o.fa")), "7" });
		assertEquals(">F1_7-1\n" + big.substring(500, 5500) + "\n", r(d.resolve("o.fa")));
		assertEquals("G1,x,F1,P1,F1.fasta.screen.ace.1,Contig1,5000,F1_7-1\n", r(d.resolve("log.csv")));
	}

	@Test
	void extractMajorSequence3LogsFosmidWithoutAssemblyFolder() throws Exception {
		// The fosmid folder exists but holds no assembly folder, which is expected to give a No
		// Ace File log line.
		Files.createDirectories(d.resolve("root/P1/temAssemblies/F1"));
		w(d, "list.csv", "G1,x,F1,P1\n");
		ExtractMajorSequence3.main(new String[] { s(d.resolve("list.csv")), s(d.resolve("root")), s(d.resolve("log.csv")), s(d.resolve("o.fa")), "7" });
		assertEquals("G1,x,F1,P1,No Ace File\n", r(d.resolve("log.csv")));
	}
}
