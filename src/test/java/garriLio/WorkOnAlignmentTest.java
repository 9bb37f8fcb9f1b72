/*
 * Drives each alignment tool on small hand-made alignments laid against one backbone, then
 * compares what it prints and the files it writes: sequence.txt, exon.txt, ruleSetSnp.txt and
 * match.txt. Inputs are written with p and printed output is captured with run. Results are read
 * back with read, or with lines where row order is not checked. The ABO and DLA tools share one
 * input builder and one checker, so they are held to the same expected files apart from exon
 * numbers.
 */
package garriLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The six WorkOn*Alignment tools on one small backbone: exon templates E1..E4 sit at 0-based 4, 18,
 * 32 and 46. Types A2 and A3 carry the same G at 9 (a haplotype ambiguity), B1 an A at 21, O1 a
 * deletion at 10 and a missing exon start.
 */
class WorkOnAlignmentTest {

	/**
	 * Joined backbone: E1 ACGTACGTAC at 4-13, E2 GGCCTTAAGG at 18-27, E3 TTGACCATGA at 32-41 and
	 * E4 CAGTCAGTTC at 46-55, with runs of T, A, C, G and T around them.
	 */
	static final String BACKBONE = ">bb\nTTTTACGTACGTACAAAAGGCCTTAAGGCCCCTTGACCATGAGGGGCAGTCAGTTCTTTT\n";

	@TempDir
	Path d;

	/**
	 * Lets a tool's main, which throws checked exceptions, be passed to run as a lambda.
	 */
	interface Main {
		void run() throws Exception;
	}

	private String p(String name, String text) throws Exception {
		return Files.writeString(d.resolve(name), text).toString();
	}

	/**
	 * Swaps System.out for a buffer while main runs and restores it in finally, then returns
	 * everything printed.
	 */
	private String run(Main main) throws Exception {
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

	private String read(String name) throws Exception {
		return Files.readString(d.resolve(name));
	}

	/**
	 * Sorted set of the file's lines, for outputs whose row order is not checked; duplicate lines
	 * collapse into one.
	 */
	private TreeSet<String> lines(String name) throws Exception {
		return new TreeSet<String>(Files.readAllLines(d.resolve(name)));
	}

	/** Two exons in the ABO/DLA layout: '-' same, '.' deletion, '*' not sequenced. */
	private String[] twoExons(String x) throws Exception {
		// A1 is the template, and its row is followed by a blank line. N1 is all '*', so it ends
		// up with no sequence.
		String e1 = p("e1.txt", x + "A1  ACGTA CGTAC\n\n" + x + "A2  ----G -----\n" + x + "A3  ----G -----\n" + x + "B1  ----G -----\n"
				+ x + "O1  ----- .----\n" + x + "N1  ***** *****\n");
		String e2 = p("e2.txt", x + "A1  GGCCTTAAGG\n" + x + "A2  ----------\n" + x + "A3  ----------\n" + x + "B1  --A-------\n"
				+ x + "O1  **--------\n" + x + "N1  **********\n");
		return new String[] { e1, e2 };
	}

	/**
	 * n1 and n2 are the exon numbers each tool gives to the two blocks.
	 */
	private void checkTwoExons(String x, String n1, String n2, String out) throws Exception {
		// Worked case O1: ACGTA plus CGTAC without its deleted C gives ACGTAGTAC, and exon 2 loses
		// its two unknown bases, leaving CCTTAAGG. The template A1 and the empty N1 do not appear.
		assertEquals(x + "A2\tACGTGCGTACGGCCTTAAGG\n" + x + "A3\tACGTGCGTACGGCCTTAAGG\n" + x + "B1\tACGTGCGTACGGACTTAAGG\n"
				+ x + "O1\tACGTAGTACCCTTAAGG\n", read("sequence.txt"));
		// Allele bounds are 0-based on the type's own sequence and backbone bounds are 1-based, so
		// E1 at 0-based 4-13 is 5-14. O1's deletion shortens its exon 1 to 0-8, and its two
		// missing exon-2 bases move that exon's backbone start from 19 to 21.
		assertEquals(x + "A2\t" + n1 + "\t0\t9\t5\t14\t\n" + x + "A2\t" + n2 + "\t10\t19\t19\t28\t\n"
				+ x + "A3\t" + n1 + "\t0\t9\t5\t14\t\n" + x + "A3\t" + n2 + "\t10\t19\t19\t28\t\n"
				+ x + "B1\t" + n1 + "\t0\t9\t5\t14\t\n" + x + "B1\t" + n2 + "\t10\t19\t19\t28\t\n"
				+ x + "O1\t" + n1 + "\t0\t8\t5\t14\t\n" + x + "O1\t" + n2 + "\t9\t16\t21\t28\t\n", read("exon.txt"));
		// Each SNP is a 1-based backbone position with the backbone base. A2's G at exon index 4
		// is 0-based 4+4=8, so 9 over A; O1's deletion gives 10 over C; B1's A at exon-2 index 2
		// gives 18+2+1=21 over C.
		assertEquals("9\tA\n10\tC\n21\tC\n", read("ruleSetSnp.txt"));
		// Substitutions carry the base twice and a count of 0; the deletion carries "--" and a
		// count of 1.
		assertEquals(new TreeSet<String>(List.of(x + "A2\t9\tGG\tSUBSTITUTION\t0", x + "A3\t9\tGG\tSUBSTITUTION\t0",
				x + "B1\t9\tGG\tSUBSTITUTION\t0", x + "B1\t21\tAA\tSUBSTITUTION\t0", x + "O1\t10\t--\tDELETION\t1")), lines("match.txt"));
		// N1 has no known base, so it is reported as the one empty sequence.
		assertTrue(out.contains("Empty sequence:1\n" + x + "N1\n"), out);
		// A2 and A3 end with the same sequence, so they are printed as one group.
		assertTrue(out.contains(x + "A2/A3 : [" + x + "A2, " + x + "A3]\n"), out);
	}

	@Test
	void workOnAlignmentAboExons6And7() throws Exception {
		String[] e = twoExons("ABO*");
		String out = run(() -> WorkOnAlignment.main(new String[] { e[0], e[1], p("bb.fa", BACKBONE), d.toString() }));
		// The ABO tool numbers the two blocks as exons 6 and 7.
		checkTwoExons("ABO*", "6", "7", out);
	}

	@Test
	void workOnDlaAlignmentExons2And3() throws Exception {
		String[] e = twoExons("DLA-88*");
		String out = run(() -> WorkOnDlaAlignment.main(new String[] { e[0], e[1], p("bb.fa", BACKBONE), d.toString() }));
		// The DLA tool numbers the same blocks 2 and 3 and also prints a diploid ambiguity
		// summary.
		checkTwoExons("DLA-88*", "2", "3", out);
		assertTrue(out.contains("DiploidAmbs sequences:"), out);
	}

	@Test
	void workOnMicaAlignmentExons2To5() throws Exception {
		String[] e = twoExons("MICA*");
		// The third and fourth exon files lie on backbone E3 and E4. A2's last exon-5 base A
		// differs from the backbone C at 0-based 55.
		String e4 = p("e4.txt", "MICA*A1  TTGACCATGA\nMICA*A2  ----------\nMICA*A3  ----------\nMICA*B1  ----------\nMICA*O1  ----------\n"
				+ "MICA*N1  **********\n");
		String e5 = p("e5.txt", "MICA*A1  CAGTCAGTTC\nMICA*A2  ---------A\nMICA*A3  ----------\nMICA*B1  ----------\nMICA*O1  ----------\n"
				+ "MICA*N1  **********\n");
		String out = run(() -> WorkOnMicaAlignment.main(new String[] { e[0], e[1], e4, e5, p("bb.fa", BACKBONE), d.toString() }));
		assertEquals("MICA*A2\tACGTGCGTACGGCCTTAAGGTTGACCATGACAGTCAGTTA\nMICA*A3\tACGTGCGTACGGCCTTAAGGTTGACCATGACAGTCAGTTC\n"
				+ "MICA*B1\tACGTGCGTACGGACTTAAGGTTGACCATGACAGTCAGTTC\nMICA*O1\tACGTAGTACCCTTAAGGTTGACCATGACAGTCAGTTC\n",
				read("sequence.txt"));
		// A2's change at 46+9=55 adds SNP 56 over C.
		assertEquals("9\tA\n10\tC\n21\tC\n56\tC\n", read("ruleSetSnp.txt"));
		assertTrue(read("match.txt").contains("MICA*A2\t56\tAA\tSUBSTITUTION\t0\n"));
		// The exon-5 change separates A2 from A3, so each one now forms its own group.
		assertTrue(out.contains("MICA*A2 : [MICA*A2]\nMICA*A3 : [MICA*A3]\n"), out);
	}

	/** Unknown bases inside an exon leave the exon's backbone bounds as they are. */
	@Test
	void workOnMicaAlignmentInnerUnknownBasesKeepExonBounds() throws Exception {
		String[] e = twoExons("MICA*");
		String e4 = p("e4.txt", "MICA*A1  TTGACCATGA\nMICA*A2  ----------\nMICA*A3  ----------\nMICA*B1  ----------\nMICA*O1  ----------\n"
				+ "MICA*N1  **********\n");
		String e5 = p("e5.txt", "MICA*A1  CAGTCAGTTC\nMICA*A2  ----------\nMICA*A3  ---**-----\nMICA*B1  ----------\nMICA*O1  ----------\n"
				+ "MICA*N1  **********\n");
		run(() -> WorkOnMicaAlignment.main(new String[] { e[0], e[1], e4, e5, p("bb.fa", BACKBONE), d.toString() }));
		// A3 loses two inner exon-5 bases, so its allele bounds shrink to 30-37 (8 bases) while
		// its backbone bounds stay 47-56.
		assertTrue(read("exon.txt").contains("MICA*A3\t5\t30\t37\t47\t56\t\n"), read("exon.txt"));
	}

	/** Single exon, three columns (name, position, sequence): '.' same, '-' deletion. */
	@Test
	void workOnDDRBAlignmentFindsDiploidAmbiguities() throws Exception {
		// The template DRB*01 equals backbone E2, which gives the exon bounds 19-28.
		String aln = p("drb.txt", "DRB*01 1 GGCCTTAAGG\nDRB*03 1 ..A.......\nDRB*04 1 ..A.......\nDRB*15 1 .....-....\n\n");
		String out = run(() -> WorkOnDDRBAlignment.main(new String[] { aln, p("bb.fa", BACKBONE), d.toString() }));
		// DRB*15's '-' at index 5 removes a T and leaves nine bases; the template DRB*01 is not
		// written.
		assertEquals("DRB*03\tGGACTTAAGG\nDRB*04\tGGACTTAAGG\nDRB*15\tGGCCTAAGG\n", read("sequence.txt"));
		assertEquals("DRB*03\t2\t0\t9\t19\t28\t\nDRB*04\t2\t0\t9\t19\t28\t\nDRB*15\t2\t0\t8\t19\t28\t\n", read("exon.txt"));
		// DRB*03 and DRB*04 change index 2 to A, which is 18+2+1=21 over backbone C; DRB*15's
		// deletion at index 5 gives 24 over T.
		assertEquals("21\tC\n24\tT\n", read("ruleSetSnp.txt"));
		assertEquals(new TreeSet<String>(List.of("DRB*03\t21\tAA\tSUBSTITUTION\t0", "DRB*04\t21\tAA\tSUBSTITUTION\t0",
				"DRB*15\t24\t--\tDELETION\t1")), lines("match.txt"));
		// In the expected group name the second member appears only by its part after '*'.
		assertTrue(out.contains("DRB*03/04 : [DRB*03, DRB*04]\n"), out);
		// No diploid ambiguity is expected among these three types.
		assertTrue(out.contains("DiploidAmbs sequences:0\n"), out);
	}

	/** The template's second block has a '.' insertion column, where DRB*03 inserts an A. */
	@Test
	void workOnDDRBAlignmentReadsInsertionInLaterTemplateBlock() throws Exception {
		// Block 2 starts at position 6, and the template's '.' that opens it is an inserted
		// column. DRB*03 gains an A there, while DRB*04's '.' adds nothing.
		String aln = p("drb.txt", "DRB*01 1 GGCCT\nDRB*03 1 ....A\nDRB*04 1 .....\n\nDRB*01 6 .TAAGG\nDRB*03 6 A.....\nDRB*04 6 ......\n");
		run(() -> WorkOnDDRBAlignment.main(new String[] { aln, p("bb.fa", BACKBONE), d.toString() }));
		// DRB*03 is GGCC, then its A in place of T, then the inserted A, then TAAGG; DRB*04 equals
		// the template.
		assertEquals("DRB*03\tGGCCAATAAGG\nDRB*04\tGGCCTTAAGG\n", read("sequence.txt"));
		// The substitution at template index 4 is 18+4+1=23 over T; the insertion right after it
		// is recorded at the same 23 with '-'.
		assertEquals("23\tT\n23\t-\n", read("ruleSetSnp.txt"));
	}

	/** Rows start with "79"; the tool adds the all-template type 79a. */
	@Test
	void workOnDla79AlignmentAddsTemplateType() throws Exception {
		String aln = p("79.txt", "79*01 1 TTGACCATGA\n79*02 1 ....T.....\n79*03 1 *****.....\n");
		run(() -> WorkOnDla79Alignment.main(new String[] { aln, p("bb.fa", BACKBONE), d.toString() }));
		// 79*02 has T at index 4. The added 79a is the template sequence itself and is written
		// after 79*02. 79*03's five unknown bases are dropped.
		assertEquals("79*02\tTTGATCATGA\n79a\tTTGACCATGA\n79*03\tCATGA\n", read("sequence.txt"));
		// The template equals backbone E3 (1-based 33-42) and is numbered exon 2; 79*03 starts
		// five bases in, at 38.
		assertEquals("79*02\t2\t0\t9\t33\t42\t\n79a\t2\t0\t9\t33\t42\t\n79*03\t2\t0\t4\t38\t42\t\n", read("exon.txt"));
		// 79*02's T at 0-based 32+4=36 is SNP 37 over backbone C.
		assertEquals("37\tC\n", read("ruleSetSnp.txt"));
	}

	/** The template is the whole backbone; two columns, '-' same, '.' deletion. */
	@Test
	void workOnDlaDQAlignmentAgainstWholeBackbone() throws Exception {
		// Two blocks of six and four columns cover the whole ten-base backbone.
		String aln = p("dq.txt", "DLA-DQ*01 ---G-- ----\nDLA-DQ*02 ------ --.-\nDLA-DQ*03 ---G-- ----\n");
		run(() -> WorkOnDlaDQAlignment.main(new String[] { aln, p("bb.fa", ">bb\nACGTAC\nGTAC\n"), d.toString() }));
		// DQ*02 drops the A at index 8, leaving nine bases.
		assertEquals("DLA-DQ*01\tACGGACGTAC\nDLA-DQ*02\tACGTACGTC\nDLA-DQ*03\tACGGACGTAC\n", read("sequence.txt"));
		// DQ*01 and DQ*03 share the G at index 3, yet position 4 is listed once; DQ*02's deletion
		// gives 9 over A.
		assertEquals("4\tT\n9\tA\n", read("ruleSetSnp.txt"));
	}
}
