/*
 * Runs the misc HLA ambiguity, primer and report tools on the HlaData fixtures written fresh into
 * a temporary folder before each test. Tests pass full paths built by p, capture printed output
 * through the stdout helper of this package's FastaToolsTest, and check printed lines or the
 * written output file. Some tests overwrite one fixture, such as the alignment, the primer list or
 * the ambiguity list, to reach one case.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HlaToolsTest {

	@TempDir
	Path dir;

	@BeforeEach
	void data() throws Exception {
		HlaData.write(dir);
	}

	String p(String name) {
		return dir.resolve(name).toString();
	}

	/**
	 * Delegates to FastaToolsTest.stdout so output is captured the same way across these tests.
	 */
	String run(FastaToolsTest.Main main) throws Exception {
		return FastaToolsTest.stdout(main);
	}

	@Test
	void testAmbiguityFindsResolvingPrimer() throws Exception {
		// Arguments: locus, alignment, ambiguity list, primers, sym file and output path.
		String out = run(() -> TestAmbiguity.main(new String[] { "A", p("align.txt"), p("amb.txt"), p("primers.csv"), p("sym.txt"), p("out") }));
		assertTrue(out.contains("p1 works, binding site: 11 f"));
		assertTrue(out.contains("p1\tATTACATAACATACACGTCA\tworks\t1\tunique\t1"));
		assertTrue(out.contains("p2\tTCGGGTAATTTTGACAGGTC\tworks\t0\tunique\t0"));
		assertTrue(out.contains("A*0101+A*0201,p1,"));
		// Only the resolving line reaches the output file; p2 resolves nothing and is absent.
		assertEquals("A*0101+A*0201,p1,\n", Files.readString(dir.resolve("out")));
	}

	@Test
	void testAmbiguityBindsReversePrimerOverMaskedBases() throws Exception {
		String a3 = HlaData.mut(120);
		// A*0301 has positions 152 to 154 masked with *** while keeping the alignment length.
		Files.writeString(dir.resolve("align.txt"), "A*0101 " + HlaData.S + "\nA*0201 " + HlaData.mut(27, 28, 29) + "\nA*0301 "
				+ a3.substring(0, 152) + "***" + a3.substring(155) + "\nA*0401 " + HlaData.mut(27, 28, 29, 140) + "\n");
		Files.writeString(dir.resolve("primers.csv"),
				"p1," + HlaData.S.substring(10, 30) + "\nr1," + StringUtils.revCompSeq(HlaData.S.substring(150, 170)) + "\n");
		String out = run(() -> TestAmbiguity.main(new String[] { "A", p("align.txt"), p("amb.txt"), p("primers.csv"), p("sym.txt"), p("out") }));
		assertTrue(out.contains("binding pattern: 12 12"));
	}

	@Test
	void testAmbiguity0620FindsResolvingPrimer() throws Exception {
		String out = run(() -> TestAmbiguity0620.main(new String[] { "A", p("align.txt"), p("amb.txt"), p("primers.csv"), p("sym.txt"), p("out") }));
		assertTrue(out.contains("resolved:\t1 100.0"));
		assertTrue(out.contains("A*0101+A*0201,p1,"));
	}

	@Test
	void testAmbiguity0620CountsAmbiguityWithoutSequenceAsUnresolved() throws Exception {
		// The second ambiguity names A*0901, which the alignment lacks; it is reported and counted
		// as unresolved instead of stopping the run.
		Files.writeString(dir.resolve("amb.txt"), "A*0101+A*0201,A*0301+A*0401\nA*0101+A*0901,A*0301+A*0401\n");
		String out = run(() -> TestAmbiguity0620.main(new String[] { "A", p("align.txt"), p("amb.txt"), p("primers.csv"), p("sym.txt"), p("out") }));
		assertTrue(out.contains("no seq for 0901"));
		assertTrue(out.contains("unresolved:\t1"));
	}

	@Test
	void resolveAmbiguityDesignsPrimer() throws Exception {
		// Supplies an existing primer taken from S positions 150 to 169.
		Files.writeString(dir.resolve("p2.csv"), "p2," + HlaData.S.substring(150, 170) + "\n");
		String out = run(() -> ResolveAmbiguity.main(new String[] { "A", p("align.txt"), p("amb.txt"), p("sym.txt"), p("p2.csv"), p("out") }));
		// The designed forward primer is 25 bases and is named 2F in the output.
		assertTrue(out.contains("No. 2 forwardPrimer AGACAATTACATAACATACACGTCA 27 29"));
		assertTrue(out.contains("A*0101+A*0201,2F,"));
	}

	@Test
	void resolveAmbiguity0620DesignsPrimer() throws Exception {
		Files.writeString(dir.resolve("p2.csv"), "p2," + HlaData.S.substring(150, 170) + "\n");
		String out = run(() -> ResolveAmbiguity0620.main(new String[] { "A", p("align.txt"), p("amb.txt"), p("sym.txt"), p("p2.csv"), p("out") }));
		assertTrue(out.contains("No. 2 forwardPrimer AGACAATTACATAACATACACGTCA 27 29"));
		assertTrue(out.contains("2F\tAGACAATTACATAACATACACGTCA\tworks\t1\tunique\t1"));
	}

	@Test
	void diploidAmbiguityFinderPrintsGroupSeenTwice() throws Exception {
		// The third column holds typings; A*0999 is not in the alignment and is flagged with its
		// line number, and each ambiguity group seen is listed with count 1.
		Files.writeString(dir.resolve("batch.tsv"), "x\ty\tA*0201+A*0101\nx\ty\tA*0401+A*0301\nx\ty\tA*0101+A*0999\n");
		String out = run(() -> DiploidAmbigiutyFinder.main(new String[] { "A", p("align.txt"), p("amb.txt"), p("sym.txt"), p("batch.tsv") }));
		assertTrue(out.contains("correct name 0999 at line 3"));
		assertTrue(out.contains("find both answer"));
		assertTrue(out.contains("A*0101+A*0201 1"));
		assertTrue(out.contains("A*0301+A*0401 1"));
	}

	/**
	 * Builds one 17-field tab line, fields c0 to c16, with the sample at index 5, locus at 9,
	 * typing at 10, flag at 15 and a date at 16; each report starts with such a row as header.
	 */
	static String row(String sample, String type, String f15) {
		String[] f = new String[17];
		for (int i = 0; i < 17; i++)
			f[i] = "c" + i;
		f[5] = sample;
		f[9] = "A";
		f[10] = type;
		f[15] = f15;
		f[16] = "2010-01-01";
		return String.join("\t", f) + "\n";
	}

	@Test
	void compareHlaReportNamesReport2Line() throws Exception {
		String header = row("h", "h", "h");
		Files.writeString(dir.resolve("r1"), header + row("s1", "A*0301+A*0201", "Y"));
		// The s1 row of r2 names A*0999, reported as not standard, and its typing differs from r1,
		// reported as field 11, the one-based number of index 10.
		Files.writeString(dir.resolve("r2"), header + row("s0", "A*0301+A*0301", "Y") + row("s1", "A*0201+A*0999", "Y"));
		String out = run(() -> CompareHLAReport.main(new String[] { p("r1"), p("r2"), p("align.txt"), p("align.txt"), p("align.txt"), p("sym.txt") }));
		assertEquals("Not standard name A*0201+A*0999 at line 3\nline 2 line 3, field 11, s1, A*0301+A*0201, A*0201+A*0999\ndone \n", out);
	}

	@Test
	void compareHlaReportOldChecksFlagAndFields() throws Exception {
		String header = row("h", "h", "h");
		Files.writeString(dir.resolve("r1"), header + row("s1", "A*01+A*02", "Y"));
		// Typings listing the same alleles in another order raise no field message; the flag Y
		// against N is reported as field 16.
		Files.writeString(dir.resolve("r2"), header + row("s1", "A*02+A*01", "N"));
		String out = run(() -> CompareHLAReportOld.main(new String[] { p("r1"), p("r2") }));
		assertEquals("Error replace fieldline 2\nline 2, field 16, Y, N\ndone \n", out);
	}

	/**
	 * Verdict rows give the GEMS name, the AUS name, locus, both typings and the verdict; NA2a
	 * matches NA2, NA3 has no AUS row and gets ? and NOT COMPARED, and HLA-C shows up as Cw.
	 */
	static final String AUS = "cell,type,r1,r2\nNA1,HLA-A,A*01+A*02,\nNA2,HLA-B,B*07+B*08,\n";
	static final String GEMS = "cell,type,r1,r2\nNA1,HLA-A,A*01+A*02,A*01+A*03\nNA2a,HLA-B,B*07+B*09,\nNA3,HLA-C,C*01+C*02,\n";
	/**
	 * A GEMS row with two results lists both joined by OR and counts as TRUE when one equals the
	 * AUS typing.
	 */
	static final String VERDICTS = "NA1,NA1,A,A*01+A*02 OR A*01+A*03,A*01+A*02,TRUE\nNA2a,NA2,B,B*07+B*09,B*07+B*08,FALSE\n"
			+ "NA3,NA,Cw,C*01+C*02,?,NOT COMPARED\n";

	@Test
	void compareHlaTypingReportGivesVerdicts() throws Exception {
		Files.writeString(dir.resolve("aus"), AUS);
		Files.writeString(dir.resolve("gems"), GEMS);
		String out = run(() -> CompareHLATypingReport.main(new String[] { p("aus"), p("gems") }));
		assertTrue(out.contains(VERDICTS));
	}

	@Test
	void compareHlaTypingReportStartsEveryRowWithTheCellLines() throws Exception {
		Files.writeString(dir.resolve("aus"), "cell,type,r1\nNA1,HLA-A,A*01+A*02\nNA1,HLA-B,B*07\n");
		// The GEMS B row adds + No data, which must not stop it from matching B*07.
		Files.writeString(dir.resolve("gems"), "cell,type,r1\nNA1,HLA-A,A*01+A*02\nNA1,HLA-B,B*07 + No data\n");
		String out = run(() -> CompareHLATypingReport.main(new String[] { p("aus"), p("gems") }));
		assertTrue(out.contains("NA1,NA1,A,A*01+A*02,A*01+A*02,TRUE\nNA1,NA1,B,B*07,B*07,TRUE\n"), out);
	}

	@Test
	void compareHlaTypingResultGivesVerdicts() throws Exception {
		Files.writeString(dir.resolve("aus"), AUS);
		Files.writeString(dir.resolve("gems"), GEMS);
		String out = run(() -> CompareHLATypingResult.main(new String[] { p("aus"), p("gems") }));
		assertTrue(out.contains(VERDICTS));
		// The result variant must give the same verdicts and print no ERROR line.
		assertFalse(out.contains("ERROR"));
	}
}
