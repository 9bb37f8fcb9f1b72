/*
 * Types a long contig against three made-up HLA-A alleles through cross_match, and picks primers
 * through primer3_core, so both programs must be installed. Random sequences come from fixed
 * seeds, which keeps the expected positions and counts the same on every run.
 */
package fileOperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** Long-read typers (through cross_match) and primer pickers (through primer3_core). */
class LongReadAndPrimerHZTest extends ToolTestBase {

	/**
	 * The same seed always gives the same sequence. Both primer tests use seed 11.
	 */
	static String seq(long seed, int n) {
		Random r = new Random(seed);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append("ACGT".charAt(r.nextInt(4)));
		return s.toString();
	}

	@Test
	void longSeqTypersCallBestTypeWithAmbiguityAndMismatch() throws Exception {
		String b = seq(5, 3000);
		// A*01:01:01:02 differs only at index 2950, which lies past the 2800-base read, so the
		// read cannot tell it from A*01:01:01:01 and it is expected as the ambiguous type.
		// A*02:01:01:01 carries five substitutions.
		String[][] types = { { "A*01:01:01:01", b }, { "A*01:01:01:02", TypingHZTest.mut(b, 2950) },
				{ "A*02:01:01:01", TypingHZTest.mut(b, 100, 700, 1300, 1900, 2500) } };
		StringBuilder rules = new StringBuilder(), aln = new StringBuilder();
		for (String[] t : types) {
			rules.append('>').append(t[0]).append('\n').append(t[1]).append('\n');
			// In the alignment file each allele is cut by bars at 500 and 1500, which gives the
			// typers their segment boundaries.
			aln.append('>').append(t[0]).append('\n').append(t[1], 0, 500).append('|').append(t[1], 500, 1500).append('|')
					.append(t[1].substring(1500)).append('\n');
		}
		file("rules.fa", rules.toString());
		file("aln/A.fa", aln.toString());
		// The read is the first 2800 bases of A*01:01:01:01 with one substitution at index 1000,
		// and every base has quality 30.
		file("reads.fa", ">Barcode10--x_contig1\n" + TypingHZTest.mut(b.substring(0, 2800), 1000) + "\n");
		file("reads.fa.qual", ">Barcode10--x_contig1\n" + "30 ".repeat(2800) + "\n");
		file("raw.txt", "header\nSample ID\tLocus\tType1\tType2\n10\tA\tA*01:01\tA*02:01\n");
		// The sample 10 comes from Barcode10. The mismatch appears as S(30)@exon1-1001, which
		// carries the base's quality of 30. Locus B, which has no reads, still gets a row with no
		// call.
		String row = "10\tA\tcontig1\tA*01:01:01:01\t2797\t0.04\tA*01:01:01:02\tS(30)@exon1-1001,\n10\tB\n";
		LongSeqTyper.main(args("reads.fa", "rules.fa", "aln", "out1.tsv"));
		assertTrue(read("out1.tsv").contains(row), read("out1.tsv"));
		LongSeqResloveAmbiguity.main(args("reads.fa", "rules.fa", "aln", "out2.tsv", "raw.txt"));
		assertTrue(read("out2.tsv").contains(row), read("out2.tsv"));
	}

	@Test
	void pickPrimerNewMethodGivesOnePairPerWindow() throws Exception {
		file("seq.fa", ">s\n" + seq(11, 4100) + "\n");
		// With 4100 bases and the argument 100, the output is expected to hold a header and two
		// rows of seven fields each, with the last field between 108 and 132.
		PickPrimerNewMethod.main(args("seq.fa", "out.tsv", "100"));
		String[] rows = read("out.tsv").split("\n");
		assertEquals(3, rows.length);
		for (int i = 1; i < 3; i++) {
			String[] f = rows[i].split("\t");
			assertEquals(7, f.length, rows[i]);
			int inner = Integer.parseInt(f[6]);
			assertTrue(inner >= 152 - 44 && inner <= 168 - 36, rows[i]);
		}
	}

	@Test
	void pickPrimerForFosmidGapPicksPrimerNearEachEnd() throws Exception {
		String s = seq(11, 3500);
		// One 3500-base sequence is split at 1500 into two contigs. The output is expected to hold
		// a header plus forward and reverse rows for each contig. The Contig_1 forward primer must
		// start at or after index 1200, and the reverse complement of the next row's primer must
		// start between 24 and 324 of Contig_1.
		file("contigs.fa", ">Contig_1\n" + s.substring(0, 1500) + "\n>Contig_2\n" + s.substring(1500) + "\n");
		PickPrimerForFosmidGap.main(args("contigs.fa", "gap.tsv"));
		String[] rows = read("gap.tsv").split("\n");
		assertEquals(5, rows.length);
		assertTrue(rows[1].startsWith("contigs.fa_Contig_1-F\t") && rows[4].startsWith("contigs.fa_Contig_2-R\t"));
		String c1 = s.substring(0, 1500);
		assertTrue(c1.indexOf(rows[1].split("\t")[1]) >= 1200, rows[1]);
		int r = c1.indexOf(misc.StringUtils.revCompSeq(rows[2].split("\t")[1]));
		assertTrue(r >= 24 && r < 325, rows[2]);
	}
}
