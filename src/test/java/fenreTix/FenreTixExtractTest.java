/*
 * Tests fenreTix tools that compare allele FASTA sets or cut per-region FASTA files out of
 * alignment text files, and it provides helpers shared with FenreTixBridgeTest. stdout runs a main
 * with System.out swapped for a buffer, restores the stream in finally and returns what was
 * printed; p writes a file after creating its parent folders. In the alignments the first allele
 * is spelled out in full, and later rows use '-' for the same base, '*' for an unknown one, '.'
 * for a gap and '|' between regions, as the expected outputs show.
 */
package fenreTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FenreTixExtractTest {

	@TempDir
	Path d;

	/**
	 * Lets a main that throws checked exceptions be passed as a lambda to stdout.
	 */
	interface Main {
		void run() throws Exception;
	}

	static String stdout(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		// The buffer is read after the old stream is restored, so it holds only what main printed.
		return out.toString();
	}

	static String p(Path dir, String name, String text) throws Exception {
		Files.createDirectories(dir.resolve(name).getParent());
		return Files.writeString(dir.resolve(name), text).toString();
	}

	private String read(String name) throws Exception {
		return Files.readString(d.resolve(name));
	}

	@Test
	void compareRulesetFileReportsNewChangedAndDroppedAlleles() throws Exception {
		// A*01 is identical in both sets and A*02 differs by one base. A*03 is new and one base
		// shorter than the others (-1), and A*04 exists only in the old set, so it is flagged
		// sudo. B*01 is never reported, since only gene A, the third argument, is compared.
		p(d, "new/A-exon2.fa", ">A*01\nACGT\n>A*02\nACGA\n>A*03\nACG\n");
		p(d, "new/B-exon2.fa", ">B*01\nTTTT\n");
		p(d, "old/A-exon2.fa", ">A*01\nACGT\n>A*02\nACGG\n>A*04\nTTTT\n");
		String out = stdout(() -> CompareRulesetFile.main(new String[] { d.resolve("new").toString(), d.resolve("old").toString(), "A" }));
		assertTrue(out.contains("!!!! diff seq than last ruleset A*02\n"), out);
		assertTrue(out.contains("----diff size new seq A*03 -1\n"), out);
		assertTrue(out.contains("----new A*03 3\n"), out);
		assertTrue(out.contains("-----------------sudo A*04\n"), out);
		assertTrue(!out.contains("B*01") && !out.contains("A*01"), out);
	}

	/**
	 * A*01:01:01:02 takes exon 2 from the pad file; A*02:01 is in the pad file for exon 2 only, so
	 * its exon 1 comes from the closest allele A*02:02.
	 */
	@Test
	void extractFastaAllExonAllGenePadsUnknownBases() throws Exception {
		// Rows read against A*01:01:01:01, whose spaces are ignored, giving ACGTACGT and GGCCAA.
		// A*01:01:01:02's unknown exon 2 bases *** are filled from A*01:02 per the pad file,
		// giving GGTCAA. A*02:01's unknown start of exon 1 is filled from A*02:02, giving
		// ACATACGT.
		p(d, "in/A_nuc.txt", " cDNA\n A*01:01:01:01  ACGT ACGT|GGCCAA\n A*01:01:01:02  ---- ----|***---\n A*01:02  ---- T---|--T---\n"
				+ " A*02:01  ****----|------\n A*02:02  --A-----|------\n");
		String pad = p(d, "pad.txt", "A*01:01:01:02 2 A*01:02\nA*02:01 2 A*01:02\n");
		Files.createDirectory(d.resolve("out"));
		stdout(() -> ExtractFastaAllExonAllGene.main(new String[] { d.resolve("in").toString(), d.resolve("out").toString(), pad }));
		assertEquals(">A*01:01:01:01\nACGTACGT\n>A*01:01:01:02\nACGTACGT\n>A*01:02\nACGTTCGT\n>A*02:01\nACATACGT\n>A*02:02\nACATACGT\n",
				read("out/A-exon1.fa"));
		assertEquals(">A*01:01:01:01\nGGCCAA\n>A*01:01:01:02\nGGTCAA\n>A*01:02\nGGTCAA\n>A*02:01\nGGCCAA\n>A*02:02\nGGCCAA\n",
				read("out/A-exon2.fa"));
	}

	/** A*03:01's row ends after exon 1, so it has no exon 2. */
	@Test
	void extractFastaAllExonAllGeneLeavesOutMissingExon() throws Exception {
		p(d, "in/A_nuc.txt", " cDNA\n A*01:01  ACGT|GGCC\n A*02:01  -T--|-A--\n A*03:01  --A-\n");
		// An empty pad file is accepted; no allele borrows bases here.
		String pad = p(d, "pad.txt", "");
		Files.createDirectory(d.resolve("out"));
		stdout(() -> ExtractFastaAllExonAllGene.main(new String[] { d.resolve("in").toString(), d.resolve("out").toString(), pad }));
		assertEquals(">A*01:01\nACGT\n>A*02:01\nATGT\n>A*03:01\nACAT\n", read("out/A-exon1.fa"));
		assertEquals(">A*01:01\nGGCC\n>A*02:01\nGACC\n", read("out/A-exon2.fa"));
	}

	@Test
	void extractFastaAllIntronExonAllGeneSplitsRegions() throws Exception {
		// The regions run 5'UTR, exon 1, intron 1, exon 2, 3'UTR. B*08:01's '..' gaps shrink
		// intron 1 to C, while its '*' in exon 1 stays as written.
		p(d, "in/B_gen.txt", " gDNA\n B*07:02  AAA|GTCCAG|CCC|GTAAAG|TT\n B*08:01  ---|--*---|-..|------|--\n");
		Files.createDirectory(d.resolve("out"));
		stdout(() -> ExtractFastaAllIntronExonAllGene.main(new String[] { d.resolve("in").toString(), d.resolve("out").toString() }));
		assertEquals(">B*07:02\nAAA\n>B*08:01\nAAA\n", read("out/B-5UTR.fa"));
		assertEquals(">B*07:02\nGTCCAG\n>B*08:01\nGT*CAG\n", read("out/B-exon1.fa"));
		assertEquals(">B*07:02\nCCC\n>B*08:01\nC\n", read("out/B-intron1.fa"));
		assertEquals(">B*07:02\nGTAAAG\n>B*08:01\nGTAAAG\n", read("out/B-exon2.fa"));
		assertEquals(">B*07:02\nTT\n>B*08:01\nTT\n", read("out/B-3UTR.fa"));
	}

	/**
	 * A*02:01:01:01 pads exon 1 from A*02:01:01:02 and exon 2 from A*02:01:02; these disagree on
	 * residue 2, whose codon ends on exon 1's last base, so exon 1's allele decides.
	 */
	@Test
	void extractFullSeqFromAlignmentFileWritesNucAndProt() throws Exception {
		// With the third argument false, nucleotide output keeps each '*' as written, and a gap
		// turns A*02:01:02 into 11 bases. In the protein output, A*02:01:01:01's unknown residue 2
		// stays '*'. Its two pad candidates disagree there, R versus S, and the log shows the one
		// chosen.
		p(d, "in/A_nuc.txt", " A*01:01:01:01  ATGAAA|CCCGGG\n A*02:01:01:01  *-----|*-----\n A*02:01:01:02  --C---|**----\n"
				+ " A*02:01:02  ---AGA|---.--\n");
		p(d, "in/A_prot.txt", " A*01:01:01:01  MKPG\n A*02:01:01:01  -*--\n A*02:01:01:02  -R--\n A*02:01:02  -S--\n");
		p(d, "in/E_nuc.txt", " E*01  ACGT\n");
		Files.createDirectory(d.resolve("out"));
		String out = stdout(() -> ExtractFullSeqFromAlignmentFile.main(new String[] { d.resolve("in").toString(), d.resolve("out").toString(), "false" }));
		assertEquals(">A*01:01:01:01\nATGAAACCCGGG\n>A*02:01:01:01\n*TGAAA*CCGGG\n>A*02:01:01:02\nATCAAA**CGGG\n>A*02:01:02\nATGAGACCCGG\n",
				read("out/A_nuc.fa"));
		assertEquals(">A*01:01:01:01\nMKPG\n>A*02:01:01:01\nM*PG\n>A*02:01:01:02\nMRPG\n>A*02:01:02\nMSPG\n", read("out/A_prot.fa"));
		assertTrue(out.contains("A*02:01:01:01 different padding info R S at 1\n[A*02:01:01:02, A*02:01:02]\nA*02:01:01:02 1\n"), out);
		// Gene E has only a nucleotide file and no protein file, and no E_nuc.fa is expected.
		assertTrue(!Files.exists(d.resolve("out/E_nuc.fa")));
	}
}
