/*
 * Runs the main methods of tools that call an outside program, using files built in a JUnit temp
 * directory, and checks the files they write. Inputs are seeded random sequences, the
 * SnpCallerTest backbone and ScfTrace chromatograms, so every run sees the same bases. Each main
 * runs inside FastaToolsTest.stdout, which keeps its printing out of the test log.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools that run an outside program (phd writer, base caller, SNPdetector, primer3, RepeatMasker). */
class ExternalToolsTest {

	@TempDir
	Path dir;

	/**
	 * Parent directories are created first, so nested names such as "in/A.fa" work; the path comes
	 * back as a string to pass to main.
	 */
	String file(String name, String text) throws Exception {
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text).toString();
	}

	static String random(int seed, int length) {
		// A fixed seed makes the sequence repeatable, and one seed gives one prefix: random(11,
		// 200) is the first 200 bases of random(11, 2100).
		Random random = new Random(seed);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++)
			b.append("ACGT".charAt(random.nextInt(4)));
		return b.toString();
	}

	@Test
	void fasta2PhdWritesOnePhdPerRecord() throws Exception {
		file("in/A.fa", ">01\nACGT\nAC\n>02\nGGTT\n");
		FastaToolsTest.stdout(() -> Fasta2Phd.main(new String[] { dir.resolve("in").toString(), dir.resolve("out").toString() }));
		// The output file is named after the file stem and the record header, "A" and "02", and
		// holds only that record's sequence with no trailing newline.
		assertEquals(">A_02\nGGTT", Files.readString(dir.resolve("out/fasta/A_02")));
		String phd = Files.readString(dir.resolve("out/phd_dir/A_01.phd.1"));
		// Record 01's two lines are joined into six bases, lower case, quality 40, at trace
		// positions 5, 15, ... 55, which are 10 apart.
		assertTrue(phd.contains("BEGIN_DNA\na 40 5\nc 40 15\ng 40 25\nt 40 35\na 40 45\nc 40 55\nEND_DNA"), phd);
	}

	void chromats(Path chromatDir, String ref, String alt) throws Exception {
		Files.createDirectories(chromatDir);
		// A hetPos of -1 matches no base index, so neither trace gets a second peak; S1 reads ref
		// and S2 reads alt.
		ScfTrace.write(chromatDir.resolve("S1_F.scf"), ref, -1, 'N');
		ScfTrace.write(chromatDir.resolve("S2_F.scf"), alt, -1, 'N');
	}

	@Test
	void basecallwraperSavesPhdOfEachChromat() throws Exception {
		String seq = SnpCallerTest.backbone();
		chromats(dir.resolve("chromats"), seq, seq);
		Files.createDirectories(dir.resolve("out"));
		FastaToolsTest.stdout(() -> basecallwraper.main(new String[] { dir.resolve("chromats").toString(), dir.resolve("out").toString() }));
		String phd = Files.readString(dir.resolve("out/S1_F.scf"));
		StringBuilder bases = new StringBuilder();
		// 10 is the length of "BEGIN_DNA\n", so the slice starts at the first base line, and the
		// first character of each line is its base.
		for (String line : phd.substring(phd.indexOf("BEGIN_DNA\n") + 10, phd.indexOf("END_DNA")).split("\n"))
			bases.append(line.charAt(0));
		assertEquals(seq.toLowerCase(), bases.toString());
	}

	@Test
	void runSnpDetectorCallsEachCellLine() throws Exception {
		String ref = SnpCallerTest.backbone();
		// Index 119 is backbone position 120 (1-based), where backbone() puts G; S2's chromat
		// carries A there.
		chromats(dir.resolve("amps/amp1/chromat_dir"), ref, ref.substring(0, 119) + "A" + ref.substring(120));
		file("seq/amp1", ">amp1\n" + ref + "\n");
		String list = file("list", "amp1\n");
		String primers = file("primers", "amp1," + ref.substring(0, 20) + "\n");
		FastaToolsTest.stdout(() -> runSnpDetector.main(new String[] { list, dir.resolve("amps").toString(), primers, dir.resolve("seq").toString(),
				dir.resolve("out").toString() }));
		// The expected genotypes are G>G for S1 and A>A for S2 at position 120, so each
		// single-peak chromat gives a homozygous call.
		assertEquals("amp1 120 S1 G>G\namp1 120 S2 A>A\n", Files.readString(dir.resolve("out/amp1/edit_dir/goodSNPgenotype.txt")));
	}

	/** each row's primers lie in the sequence where the row says, less the offset */
	static int checkPrimerRows(Path table, String seq, int offset) throws Exception {
		String[] rows = Files.readString(table).split("\n");
		assertTrue(rows[0].startsWith("Forward Primer\tReverse Primer\tForward Primer Start"));
		for (int i = 1; i < rows.length; i++) {
			String[] f = rows[i].split("\t");
			// The forward start in column 2 is 1-based, so it is the 0-based indexOf plus 1. The
			// reverse end in column 3 is the last base of the primer's reverse complement: its
			// 0-based start plus its length.
			assertEquals(seq.indexOf(f[0]) + 1, Integer.parseInt(f[2]) - offset);
			assertEquals(seq.indexOf(StringUtils.revCompSeq(f[1])) + f[1].length(), Integer.parseInt(f[3]) - offset);
			// Column 10 is the product size counted inclusively: start 101 and end 300 give 200.
			assertEquals(Integer.parseInt(f[3]) - Integer.parseInt(f[2]) + 1, Integer.parseInt(f[10]));
		}
		// The header row is not counted.
		return rows.length - 1;
	}

	@Test
	void pickPrimerPicksPairsPerWindow() throws Exception {
		String seq = random(11, 2100);
		String fasta = file("s.fa", ">s\n" + seq + "\n");
		// "5000" goes to the tool as an offset; checkPrimerRows subtracts the same 5000 from each
		// position it reads.
		FastaToolsTest.stdout(() -> PickPrimer.main(new String[] { fasta, dir.resolve("out").toString(), "5000" }));
		assertTrue(checkPrimerRows(dir.resolve("out"), seq, 5000) > 0);
	}

	@Test
	void pickPrimerForFosmidPicksPairsPerWindow() throws Exception {
		String seq = random(11, 1000);
		String fasta = file("s.fa", ">s\n" + seq + "\n");
		FastaToolsTest.stdout(() -> PickPrimerForFosmid.main(new String[] { fasta, dir.resolve("out").toString(), "0" }));
		assertTrue(checkPrimerRows(dir.resolve("out"), seq, 0) > 1);
	}

	@Test
	void pickPrimerForFosmidReportsSeveralPairsOfOneWindow() throws Exception {
		String seq = random(11, 200);
		String fasta = file("s.fa", ">s\n" + seq + "\n");
		FastaToolsTest.stdout(() -> PickPrimerForFosmid.main(new String[] { fasta, dir.resolve("out").toString(), "0" }));
		assertTrue(checkPrimerRows(dir.resolve("out"), seq, 0) > 1);
	}

	@Test
	void pickPrimerInGapOverwritesPrimerTable() throws Exception {
		String seq = random(12, 2600);
		String fasta = file("s.fa", ">s\n" + seq + "\n");
		String table = file("table", "old\n");
		// The table starts as "old\n". One header and exactly one primer row afterwards show that
		// the old content was replaced, not appended to.
		FastaToolsTest.stdout(() -> PickPrimerInGap.main(new String[] { fasta, table, "unused" }));
		assertEquals(1, checkPrimerRows(dir.resolve("table"), seq, 0));
	}

	@Test
	void generateAmpliconAddsAmpliconAndMaskedCopy() throws Exception {
		// The 60-base CA repeat between two 100-base random flanks sits at indexes 100 to 159. The
		// masked copy expected below has N over exactly that span.
		String seq = random(5, 100) + "CA".repeat(30) + random(6, 100);
		String fasta = file("g.fa", ">g\n" + seq + "\n");
		// The forward primer is indexes 10 to 29, given with 10. The reverse primer is the reverse
		// complement of indexes 220 to 239, given with 240.
		String primers = file("p.csv", "chr1," + seq.substring(10, 30) + ",10," + StringUtils.revCompSeq(seq.substring(220, 240)) + ",240\n");
		FastaToolsTest.stdout(() -> GenerateAmplicon.main(new String[] { primers, fasta }));
		// The tool rewrites p.csv in place. Fields 5 and 6 hold the start and end, field 7 holds
		// the amplicon from index 10 up to 240, and field 8 holds the same span with the repeat
		// masked.
		String[] f = Files.readString(dir.resolve("p.csv")).trim().split(",");
		assertEquals("10", f[5]);
		assertEquals("240", f[6]);
		assertEquals(seq.substring(10, 240), f[7]);
		assertEquals(seq.substring(10, 100) + "N".repeat(60) + seq.substring(160, 240), f[8]);
	}
}
