/*
 * Runs matchCellLine, RenameBySampleSheet and ComplarePoly on small files in a temporary folder.
 * The tests check the files the tools write or, for ComplarePoly, the standard output captured by
 * DefaultPackageHlaToolsTest.stdout.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultPackageToolsTest {

	@TempDir
	Path dir;

	String file(String name, String text) throws Exception {
		Path p = dir.resolve(name);
		// Creates parent folders first, so nested names such as seq/run_A_plate/... can be
		// written.
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text).toString();
	}

	@Test
	void matchCellLineListsDoneIds() throws Exception {
		String all = file("all", "7\n12\n");
		String done = file("done", "id1\t007\nid2\t12\nid3\t7\n");
		matchCellLine.main(new String[] { all, done, dir.resolve("out").toString() });
		// Names are matched by number, so 007 and 7 both fall under 7, listed in the order of the
		// done file; each output line ends with a tab.
		assertEquals("7\tid1\tid3\t\n12\tid2\t\n", Files.readString(dir.resolve("out")));
	}

	@Test
	void matchCellLineTakesNamesThatAreNotNumbers() throws Exception {
		String all = file("all", "NA1\n7\n");
		String done = file("done", "id1\tNA1\nid2\t007\n");
		matchCellLine.main(new String[] { all, done, dir.resolve("out").toString() });
		// NA1 is not a number but still matches as text, while 007 still matches 7.
		assertEquals("NA1\tid1\t\n7\tid2\t\n", Files.readString(dir.resolve("out")));
	}

	@Test
	void renameBySampleSheetRenamesChromatsAndFolder() throws Exception {
		// 33 characters come before the well A01 in the chromat name. The sheet gives experiment
		// 4711 on its second line and sample S9 for A01 on its fourth.
		String prefix = "x".repeat(33);
		file("seq/run_A_plate/" + prefix + "A01.ab1", "trace");
		file("sheets/sheet1.txt", "head\nExp 4711\nhead2\nA01 S9\n");
		String index = file("index", "run_A_plate sheet1\n");
		Files.createDirectories(dir.resolve("new"));
		DefaultPackageHlaToolsTest.stdout(() -> RenameBySampleSheet.main(new String[] { index, dir.resolve("sheets").toString(),
				dir.resolve("seq").toString(), dir.resolve("new").toString() }));
		// The folder run_A_plate becomes run_4711_plate_1, and the chromat takes the sample name
		// before its well.
		assertEquals("trace", Files.readString(dir.resolve("new/run_4711_plate_1/S9_A01.ab1")));
	}

	@Test
	void renameBySampleSheetTakesACoordinateOnlyWell() throws Exception {
		file("seq/run_A_plate/" + "x".repeat(33) + "A01.ab1", "trace");
		// The extra A02 line has a well but no sample, and it must not stop the A01 rename.
		file("sheets/sheet1.txt", "head\nExp 4711\nhead2\nA01 S9\nA02\n");
		String index = file("index", "run_A_plate sheet1\n");
		Files.createDirectories(dir.resolve("new"));
		DefaultPackageHlaToolsTest.stdout(() -> RenameBySampleSheet.main(new String[] { index, dir.resolve("sheets").toString(),
				dir.resolve("seq").toString(), dir.resolve("new").toString() }));
		assertEquals("trace", Files.readString(dir.resolve("new/run_4711_plate_1/S9_A01.ab1")));
	}

	/** poly line: base pos; secondary base pos area relative area */
	static String poly(String secondaryAt8) {
		StringBuilder b = new StringBuilder("r1.ab1 0.0 0.0 0.0 0.0\n");
		for (int i = 1; i <= 20; i++)
			b.append("A ").append(10 * i).append(" 100 1.0 ").append(i == 8 ? secondaryAt8 : "N -1 0 0.0").append(" 100 0 0 0\n");
		return b.toString();
	}

	void snpRun(String root, String secondaryAt8) throws Exception {
		file(root + "/amp1/poly_dir/r1.poly", poly(secondaryAt8));
		file(root + "/amp1/snp_data_dir/allfasta", ">r1\n" + "ACGT".repeat(5) + "\n");
		file(root + "/amp1/snp_data_dir/allfasta_trim", ">r1\n" + "GTACGTACGTAC" + "\n");
		file(root + "/amp1/snp_data_dir/allfasta.qual", ">r1\n" + "50 ".repeat(20) + "\n");
	}

	@Test
	void complarePolyCountsFalsePositive() throws Exception {
		snpRun("phred", "N -1 0 0.0");
		// Only the caller run has a secondary G at position 80 with relative area 0.5, so it
		// counts as one false positive and no false negative.
		snpRun("caller", "G 80 50 0.5");
		String list = file("amps", "amp1\n");
		String out = DefaultPackageHlaToolsTest.stdout(() -> ComplarePoly.main(new String[] { list, dir.resolve("phred").toString(),
				dir.resolve("caller").toString() }));
		assertTrue(out.contains("+++++++++++ False positive at line 9"), out);
		assertTrue(out.contains("Total bases 13\nFalse Positives 1\nFalse Negatives 0\n"), out);
	}
}
