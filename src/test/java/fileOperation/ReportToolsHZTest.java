/*
 * Runs the report, ACE and rule-set tools of the H to Z part of fileOperation through their main
 * methods and checks exact rows, or rows found with contains. The inputs are small logs, tables,
 * ACE text and type FASTA files written into the ToolTestBase temp directory, and each expected
 * row follows from those inputs as traced below.
 */
package fileOperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Report, ACE and rule-set tools of fileOperation H-Z, each run through its main. */
class ReportToolsHZTest extends ToolTestBase {

	@Test
	void parseCountAndParsePrimerCount() throws Exception {
		file("count.log", "Sample /x/S1\nTotal=100\nNumber of pairs clustered=80\nClustered average quality=30\n"
				+ "Number of pairs unclustered=20\nUnclustered average quality=25\nPrimer x\nA-2 40\n");
		ParseCount.main(args("count.log", "count.tsv"));
		// The sample name is the last part of the path /x/S1. The count for A-2 lands in the ninth
		// column.
		assertTrue(read("count.tsv").split("\n")[1].startsWith("S1\t100\t80\t80\t30\t20\t25\t0\t40\t0\t"));
		file("primer.log", "Sample /x/S1\nTotal=100\nReads w Primer average quality=30\n"
				+ "Number of pairs noPrimer info=10\nReads no Primer average quality=20\nunclusted-0 5\nA-2 40\n");
		ParsePrimerCount.main(args("primer.log", "primer.tsv"));
		// The second column after the total, 90, is 100 minus the 10 pairs with no primer. The
		// unclusted-0 count of 5 gets its own column.
		assertTrue(read("primer.tsv").split("\n")[1].startsWith("S1\t100\t90\t90\t30\t10\t20\t5\t0\t40\t0\t"));
	}

	@Test
	void summarizeResolvedTypeTalliesTypesAndWarnings() throws Exception {
		// Only summary1.txt is tallied (A*03 from other.txt must not appear), and its header line
		// is skipped. A*01:01:01:01 is grouped under A*01:01:01, and S1 is listed in brackets with
		// the incomplete-coverage note.
		file("res/summary1.txt", "Sample\tLocus\nS1\tA\tA*01:01:01:01\tA*02:01:01\tx incomplete coverage\n");
		file("res/other.txt", "S9\tA\tA*03:01\tA*03:01\n");
		SummarizeResolvedType.main(args("res", "out.txt"));
		String out = read("out.txt");
		assertTrue(out.contains("A*01:01:01\tA*01:01:01:01\t1\t1\t[S1]\n"), out);
		assertTrue(out.contains("\nA*02:01:01\t1\t\t\n") && !out.contains("A*03"), out);
	}

	@Test
	void typeComparisionLinesUpThreeSources() throws Exception {
		// The sample S1-x from gems is cut to S1. The DRB1 row has no match in the other sources
		// and is not in the checked row.
		file("gems.tsv", "h\nS1-x\tA\tA*01\tA*02\nS1-x\tDRB1\tx\ty\n");
		file("pelda.tsv", "h\nS1\tA\tx\tA*01:01\tx\t0.0\t\tdetail\n");
		file("miseq.tsv", "h1\nh2\nS1\tA\tA*01:01:01\n");
		TypeComparision.main(args("gems.tsv", "pelda.tsv", "miseq.tsv", "out.tsv"));
		assertEquals("S1\tA\tA*01\tA*02\tA*01:01:01\t\tA*01:01\t\tdetail\t\t", read("out.tsv").split("\n")[1]);
	}

	@Test
	void typeComparisionPadsSingleRawType() throws Exception {
		// With only one gems type, the second type column stays empty.
		file("gems.tsv", "h\nS1-x\tA\tA*01\n");
		file("pelda.tsv", "h\nS1\tA\tx\tA*01:01\tx\t0.0\t\tdetail\n");
		file("miseq.tsv", "h1\nh2\nS1\tA\tA*01:01:01\n");
		TypeComparision.main(args("gems.tsv", "pelda.tsv", "miseq.tsv", "out.tsv"));
		assertEquals("S1\tA\tA*01\t\tA*01:01:01\t\tA*01:01\t\tdetail\t\t", read("out.tsv").split("\n")[1]);
	}

	@Test
	void proteinReportsLookUpReferenceSequences() throws Exception {
		// A*01:01 resolves to the A*01:01:01 reference. proteinReport2 reads the columns from the
		// seventh one on: Cw*0602G finds C*06:02:01:01, DRB1*09 is looked up in DRB1345.fa, the
		// empty cell is skipped, and A*09:99, which has no reference, is left out.
		file("rs/A.fa", ">A*01:01:01\nSEQ1\n>A*02:01\nSEQ2\n");
		file("rs/C.fa", ">C*06:02:01:01\nCSEQ\n");
		file("rs/DRB1345.fa", ">DRB1*09:01:02\nDSEQ\n");
		file("in.txt", "S1 A A*01:01 A*02:01\n");
		proteinReport.main(args("in.txt", "out.tsv", "rs"));
		assertEquals("S1\tA\tA*01:01\tSEQ1\tA*02:01\tSEQ2\n", read("out.tsv"));
		file("in.csv", "header\na,b,c,d,e,f,Cw*0602G,DRB1*09,,A*09:99\n");
		proteinReport2.main(args("in.csv", "out.fa", "rs"));
		assertEquals(">Cw*0602G\nCSEQ\n>DRB1*09\nDSEQ\n", read("out.fa"));
	}

	@Test
	void statisticSummaryReadsAceVelvetAndReads() throws Exception {
		// The expected row counts 2 reads. From ace.2 it counts two contigs totalling 1300 (700
		// and 600); the 900-base contig in ace.1 and the 400- and 800-base contigs are not
		// counted. From velvet it counts 2 contigs and sums their name lengths, 812 + 100 = 912.
		file("fa/F12_R1.fa", ">M00474:1\nAC\n>M00474:2\nGT\n");
		file("asm/F12/assembly/F12.fasta.screen.ace.1", "CO Contig1 900 90 1 U\n");
		file("asm/F12/assembly/F12.fasta.screen.ace.2",
				"CO Contig1 600 30 1 U\nCO Contig2 400 30 1 U\nCO Contig3 700 40 1 U\nCO Contig4 800 10 1 U\n");
		file("velvet/F12-contigs.fa", ">NODE_1_length_812_cov_9\nA\n>NODE_2_length_100_cov_1\nA\n");
		StatisticSummary.main(args("fa", "asm", "velvet", "sum.tsv"));
		assertEquals("F12\t2\t1300\t700/600/\t2\t912\t2", read("sum.tsv").split("\n")[1]);
	}

	@Test
	void parseAceReportsSplitAndMisorientedPairs() throws Exception {
		// Pair a lies in Contig1 with both reads uncomplemented and is reported under Code A. Pair
		// b is split across contigs in opposite orientations and is reported from each side.
		// other/1 lacks the 000000 prefix.
		file("a.ace", "CO Contig1 10 3\nAF 000000a/1 U 10\nAF 000000a/2 U 20\nAF 000000b/1 U 10\n"
				+ "CO Contig2 10 1\nAF 000000b/2 C 50\nAF other/1 U 1\n");
		String out = T.out(() -> ParseAce.main(args("a.ace")));
		assertTrue(out.contains("Contig2 000000b 50 C vs 10 U"), out);
		assertTrue(out.contains("Contig1 000000b 10 U vs 50 C"), out);
		assertTrue(out.contains("Code A :000000a 1: Contig1 10 U, 2: Contig1 20 U"), out);
	}

	@Test
	void mergeAceFileRenumbersContigsAndCopiesPhds() throws Exception {
		// The merge sums the AS counts (1+1 contigs, 2+1 reads) and renumbers the small file's
		// Contig1 as Contig2. The expected text no longer has the t1 to t6 lines, and the phd file
		// is copied into m/phd_dir, which must exist.
		file("m/assembly/main.ace", "AS 1 2\nCO Contig1 4 2 1 U\nACGT\nt1\nt2\nt3\nt4\nt5\nt6\n");
		file("s/assembly/small.ace", "AS 1 1\nCO Contig1 3 1 1 U\nGGA\n");
		file("s/phd_dir/r.phd.1", "phd");
		Files.createDirectories(dir.resolve("m/phd_dir"));
		MergeAceFile.main(args("m/assembly/main.ace", "s/assembly/small.ace"));
		assertEquals("AS 2 3\nCO Contig1 4 2 1 U\nACGT\nCO Contig2 3 1 1 U\nGGA\n", read("m/assembly/main.ace"));
		assertEquals("phd", read("m/phd_dir/r.phd.1"));
	}

	@Test
	void screenVectorSeqMasksTerminalHitAndDropsShort() throws Exception {
		// c1 is 300 bases long. Its first hit (bases 10-30, e-value 1e-5) is masked from the start
		// through base 30 with 30 N bases, while the second hit, with an e-value of 1, is left
		// alone. c2, at 150 bases, is dropped. vectors.log gets the first 30 bases of c1.
		String seq = "ACGT".repeat(75);
		file("v/X.fa", ">c1\n" + seq + "\n>c2\n" + seq.substring(0, 150) + "\n");
		file("v/X-HitTable.csv", "c1,v,99,21,0,0,10,30,1,21,1e-5,40\nc1,v,99,20,2,2,150,169,1,20,1,30\n");
		Files.createDirectories(dir.resolve("out"));
		ScreenVectorSeq.main(args("v", "out"));
		assertEquals(">c1\n" + "N".repeat(30) + seq.substring(30) + "\n", read("out/X.fa"));
		assertEquals(">c1-130\n" + seq.substring(0, 30) + "\n", read("out/vectors.log"));
	}

	@Test
	void nalleleRuleListsExonsWhereNullAlleleIsUnique() throws Exception {
		// A*01:01N shares group g1 with A*02:01 in exon 2+3 and is expected only for exon 4.
		// A*03:01N is expected only for exon 5. The ABC files for exons 6 and 7 are empty but must
		// exist.
		file("r/A-exon23.fa", ">A*01:01N\nAC\n>A*02:01\nAC\n>A*03:01N\nAC\n>A*04:01N\nAC\n");
		file("r/A-exon23-hap-amb.txt", "g1 A*01:01N A*02:01\ng2 A*03:01N\n");
		file("r/A-exon4.fa", ">A*01:01N\nAC\n");
		file("r/A-exon4-hap-amb.txt", "");
		file("r/ABC-exon1.fa", ">A*03:01N\nAC\n");
		file("r/ABC-exon1-hap-amb.txt", "g A*03:01N\n");
		file("r/ABC-exon5.fa", ">A*03:01N\nAC\n");
		for (String e : new String[] { "5", "6", "7" })
			file("r/ABC-exon" + e + "-hap-amb.txt", "");
		file("r/ABC-exon6.fa", "");
		file("r/ABC-exon7.fa", "");
		NalleleRule.main(args("r", "out.txt", "A"));
		assertEquals("A*01:01N\texon4\t\nA*03:01N\texon5\t\n", read("out.txt"));
	}

	@Test
	void hashRuleSetWritesExon2And3Kmers() throws Exception {
		// a is 340 bases, and b differs from it only at index 10. The expected lines include the
		// 15-base windows at 5-20 of each allele, each given with one allele, and the file has 17
		// lines in all.
		String a = "ACGGT".repeat(68);
		String b = a.substring(0, 10) + "T" + a.substring(11);
		file("t/A-exon23.fa", ">A*01\n" + a + "\n>A*02\n" + b + "\n");
		Files.createDirectories(dir.resolve("h"));
		HashRuleSet.main(args("t", "h"));
		String out = read("h/A-exon23-hash.txt");
		assertTrue(out.contains(a.substring(5, 20) + "\tA*01,\t1\t2\tfalse\n"), out);
		assertTrue(out.contains(b.substring(5, 20) + "\tA*02,\t1\t2\tfalse\n"), out);
		assertEquals(17, out.split("\n").length);
	}
}
