/*
 * Tests of tools that turn allele alignment text into FASTA files. In these inputs '|' marks an
 * exon border and is dropped, '-' copies the first allele's base, and '*' is an unknown base
 * filled from a partner named in the pad file, keyed by allele, group or gene. Without a partner
 * the expected output either falls back to the locus's first allele or leaves N, depending on the
 * tool. Each test writes the alignment and pad files, runs main and compares the output.
 */
package fileOperation;

import static fileOperation.T.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractToolsTest {

	@TempDir
	Path d;

	@Test
	void extractFastaPadsUnknownBasesFromPartner() throws Exception {
		// B*01 lacks the "A*" prefix argument and is left out; A*01:02's '*' is filled from
		// A*01:01.
		w(d, "aln.txt", "A*01:01  ACG|TTA\nA*01:02  ACG|T*A\nA*01:03  ACG|TTA\nB*01 GGG\n");
		w(d, "pad.txt", "A*01:02 A*01:01\n");
		String out = out(() -> ExtractFasta.main(new String[] { s(d.resolve("aln.txt")), s(d.resolve("o.fa")), "A*", s(d.resolve("pad.txt")) }));
		assertEquals(">A*01:01\nACGTTA\n>A*01:02\nACGTTA\n>A*01:03\nACGTTA\n", r(d.resolve("o.fa")));
		// A*01:03 is logged as identical to A*01:01, while A*01:02, identical only after padding,
		// is not.
		assertEquals("A*01:01R\tA*01:01\tA*01:03\n", out);
	}

	@Test
	void extractFastaAllExonWritesOneFilePerExonAndSkipsMissingExon() throws Exception {
		// A*01:03 has no exon border, so it has no exon 2: reported and skipped.
		w(d, "aln.txt", "A*01:01 ACG|TTAC\nA*01:02 ---|-*-G\nA*01:03 ACGATTAC\n");
		w(d, "pad.txt", "A*01:02 A*01:01\n");
		Path out = Files.createDirectories(d.resolve("out"));
		String log = out(() -> ExtractFastaAllExon.main(new String[] { s(d.resolve("aln.txt")), s(out), "A", s(d.resolve("pad.txt")) }));
		// Exon 2 is the text after '|': A*01:02's "-*-G" becomes T, T from its partner, A, then G.
		assertEquals(">A*01:01\nTTAC\n>A*01:02\nTTAG\n", r(out.resolve("A-exon2.fa")));
		assertTrue(log.contains("A*01:03 not exist exon 1"));
	}

	@Test
	void extractFastaAllExonWritesExonWithUnfilledBaseOnce() throws Exception {
		// A*01:02 has no pad partner, so its unknown base stays N.
		w(d, "aln.txt", "A*01:01 ACG|TTAC\nA*01:02 ---|-*-G\n");
		w(d, "pad.txt", "x y\n");
		Path out = Files.createDirectories(d.resolve("out"));
		ExtractFastaAllExon.main(new String[] { s(d.resolve("aln.txt")), s(out), "A", s(d.resolve("pad.txt")) });
		assertEquals(">A*01:01\nTTAC\n>A*01:02\nTNAG\n", r(out.resolve("A-exon2.fa")));
	}

	@Test
	void extractFastaAllExonAllGeneAsOneSplicesIntron6() throws Exception {
		// The pad key A*02 is a group; A*02:01 is absent from the intron file and takes A*01:01's
		// intron GTACC, while A*01:02 gets GTATCC.
		w(d, "in/A-intron6.txt", "A*01:01 GTA.CC\nA*01:02 ---T--\n");
		w(d, "pad.txt", "A*02 A*01:01\n");
		w(d, "e67.fa", ">A*01:02\nAAyyXXXXXXXXXXzzTT\n>A*02:01\nCCyyXXXXXXXXXXzzGG\n");
		ExtractFastaAllExonAllGeneAsOne.main(new String[] { s(d.resolve("in")), s(d.resolve("pad.txt")), s(d.resolve("e67.fa")), s(d.resolve("o.fa")) });
		assertEquals(">A*01:02\nAAGTATCCTT\n>A*02:01\nCCGTACCGG\n", r(d.resolve("o.fa")));
	}

	@Test
	void extractFastaAllExonAllGeneForKirWritesExonFiles() throws Exception {
		// The pad file is keyed by gene; 2DL1*002 takes both its '-' and '*' positions from
		// 2DL1*001.
		w(d, "in/2DL1-cdna.txt", "2DL1*001 ACGT|GGCC\n2DL1*002 ----|-*--\n");
		w(d, "pad.txt", "2DL1 2DL1*001\n");
		Path out = Files.createDirectories(d.resolve("out"));
		ExtractFastaAllExonAllGeneForKir.main(new String[] { s(d.resolve("in")), s(d.resolve("pad.txt")), s(out) });
		assertEquals(">2DL1*001\nACGT\n>2DL1*002\nACGT\n", r(out.resolve("exon1.fa")));
		assertEquals(">2DL1*001\nGGCC\n>2DL1*002\nGGCC\n", r(out.resolve("exon2.fa")));
	}

	@Test
	void extractFilesCopiesListedSamples() throws Exception {
		// Listed names match anywhere in a file name across run subfolders, and matches are copied
		// flat into dest.
		w(d, "src/run1/x-NA12878-y_R1.fq", "a");
		w(d, "src/run1/S2_R1.fq", "b");
		w(d, "src/run2/S3_R1.fq", "c");
		w(d, "list.txt", "NA12878\nS3\n");
		Path dest = Files.createDirectories(d.resolve("dest"));
		ExtractFiles.main(new String[] { s(d.resolve("list.txt")), s(d.resolve("src")), s(dest) });
		assertEquals("a", r(dest.resolve("x-NA12878-y_R1.fq")));
		assertEquals("c", r(dest.resolve("S3_R1.fq")));
		assertFalse(Files.exists(dest.resolve("S2_R1.fq")));
	}

	@Test
	void extractFullNucSeqPadsFromGroupAllele() throws Exception {
		// "--*A|-*" against ACGT|AC gives A, C, G from the A*01 partner, A, then A and C from the
		// partner: ACGAAC.
		w(d, "in/A_nuc.txt", "A*01:01:01:01 ACGT|AC\nA*01:02 --*A|-*\n");
		w(d, "pad.txt", "A*01 A*01:01:01:01\n");
		Path out = Files.createDirectories(d.resolve("out"));
		ExtractFullNucSeq.main(new String[] { s(d.resolve("in")), s(out), s(d.resolve("pad.txt")), "true" });
		assertEquals(">A*01:01:01:01\nACGTAC\n>A*01:02\nACGAAC\n", r(out.resolve("A.fa")));
	}

	@Test
	void extractFullNucSeqPadsFromAnchorWhenGroupHasNoPadEntry() throws Exception {
		// Group A*02 has no pad entry, so the unknown bases come from the locus's first allele,
		// giving the same ACGAAC.
		w(d, "in/A_nuc.txt", "A*01:01:01:01 ACGT|AC\nA*02:01 --*A|-*\n");
		w(d, "pad.txt", "A*01 A*01:01:01:01\n");
		Path out = Files.createDirectories(d.resolve("out"));
		ExtractFullNucSeq.main(new String[] { s(d.resolve("in")), s(out), s(d.resolve("pad.txt")), "true" });
		assertEquals(">A*01:01:01:01\nACGTAC\n>A*02:01\nACGAAC\n", r(out.resolve("A.fa")));
	}

	@Test
	void extractFullGenomicSeqReadsGenFilesAndFallsBackToAnchor() throws Exception {
		// A*02:01 pads from A*01:01:01:02, whose own unknown base comes from the locus anchor.
		w(d, "in/A_gen.txt", "A*01:01:01:01 ACGT|AC\nA*01:01:01:02 --*-|--\nA*02:01 T**-|-*\n");
		w(d, "pad.txt", "A*01 A*01:01:01:01\nA*02 A*01:01:01:02\n");
		Path out = Files.createDirectories(d.resolve("out"));
		ExtractFullGenomicSeq.main(new String[] { s(d.resolve("in")), s(out), s(d.resolve("pad.txt")), "true" });
		// A*02:01's "T**-|-*" is expected to become TCGTAC.
		assertEquals(">A*01:01:01:01\nACGTAC\n>A*01:01:01:02\nACGTAC\n>A*02:01\nTCGTAC\n", r(out.resolve("A.fa")));
	}

	@Test
	void extractKirAllExonWritesExonAndAmbFiles() throws Exception {
		// A space inside a sequence is dropped; the pad file names none of these alleles.
		w(d, "aln.txt", "C*001 AC GT|GG\nC*002 ----|--\nC*003 ---A|-T\n");
		w(d, "pad.txt", "x y\n");
		Path out = Files.createDirectories(d.resolve("out"));
		ExtractKirAllExon.main(new String[] { s(d.resolve("aln.txt")), s(out), s(d.resolve("pad.txt")) });
		assertEquals(">C*001\nACGT\n>C*002\nACGT\n>C*003\nACGA\n", r(out.resolve("exon1.fa")));
		// C*001 and C*002 have the same exon 1 and are listed together, tab-terminated; C*003
		// differs.
		assertEquals("C*001R\tC*001\tC*002\t\n", r(out.resolve("exon1-hap-amb.txt")));
		assertEquals(">C*001\nGG\n>C*002\nGG\n>C*003\nGT\n", r(out.resolve("exon2.fa")));
	}

	@Test
	void extractProteinSeqPadsUnknownResidues() throws Exception {
		// Spaces between residue blocks are dropped; A*01:02's unknown residue is V, taken from
		// A*01:01 through group A*01.
		w(d, "in/A-align.txt", "A*01:01 MAV RSG\nA*01:02 --* -L-\n");
		w(d, "pad.txt", "A*01 A*01:01\n");
		Path out = Files.createDirectories(d.resolve("out"));
		ExtractProteinSeq.main(new String[] { s(d.resolve("in")), s(out), s(d.resolve("pad.txt")), "true" });
		assertEquals(">A*01:01\nMAVRSG\n>A*01:02\nMAVRLG\n", r(out.resolve("A.fa")));
	}

	@Test
	void extractTypeCopiesRowsOfListedSamples() throws Exception {
		// x-NA12878_1 contains the listed name, so both its rows, DRB345 included, are copied
		// under the bare name; S9 is not listed.
		w(d, "typing.tsv", "Sample\tLocus\tType1\tType2\nx-NA12878_1\tA\tA*01\tA*02\nS9_1\tA\tA*03\tA*03\n"
				+ "x-NA12878_1\tDRB345\tDRB3*01\tDRB4*01\n");
		w(d, "list.txt", "NA12878\nHG00001\n");
		String log = out(() -> ExtractType.main(new String[] { s(d.resolve("typing.tsv")), s(d.resolve("list.txt")), s(d.resolve("o.tsv")), "unused" }));
		assertEquals("NA12878\tA*01\tA*02\t\nNA12878\tDRB3*01\tDRB4*01\t\n", r(d.resolve("o.tsv")));
		// HG00001 is listed but absent from the table, so it is logged.
		assertTrue(log.contains("Can't find: HG00001"));
	}
}
