/*
 * Tests for four SNP table tools, each run through its main method on small inputs written into a
 * JUnit temporary folder. The file helper creates any missing parent folders and returns the
 * written path as a string, so a test can pass it straight on as a command-line argument. Each
 * test then reads the table the tool wrote, or its captured standard output, and compares it with
 * what is expected.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnpTablesTest {

	@TempDir
	Path dir;

	String file(String name, String text) throws Exception {
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text).toString();
	}

	@Test
	void formatSnpCallerWritesTable() throws Exception {
		String list = file("amps", "amp1\n");
		// The first line is dropped from the expected table. The position cell "a b 120" and
		// quality cell "q:30" are joined as 120:30. Flanking rows 5 and 3 are relabelled, and the
		// spaces around " A " are trimmed.
		file("amp1.csv", "head\npos,a b 120,a b 130\nqual,q:30,q:45\n5,x ACGT,x GGCC\n3,y TTAA,y CCGG\nNA1,A/G,C\nNA2, A ,C/T\n");
		FastaToolsTest.stdout(() -> FormatSnpCaller.main(new String[] { list, dir.toString() }));
		assertEquals("BackbonePosition\t120:30\t130:45\n5_end_flanking\tACGT\tGGCC\n3_end_flanking\tTTAA\tCCGG\nNA1\tA/G\tC\nNA2\tA\tC/T\n",
				Files.readString(dir.resolve("amp1.txt")));
	}

	@Test
	void formatSnpDetectorOutputKeepsDifferingPositions() throws Exception {
		String backbone = "ACGTTGCAAC".repeat(6);
		String list = file("amps", "amp1\n");
		file("seq/amp1", ">amp1\n" + backbone + "\n");
		// The contig line puts backbone bases 5..25 into the contig file. The genotype lines give
		// position 30, where NA1 differs, and position 35*, where both cell lines read T>T.
		file("root/amp1/edit_dir/contig.out", "head\nc1 x y " + backbone.substring(5, 25) + "(1)\n");
		file("root/amp1/edit_dir/goodSNPgenotype.txt", "s 30 NA1 A>G\ns 30 NA2 A>A\ns 35* NA1 T>T\ns 35* NA2 T>T\n");
		FastaToolsTest.stdout(() -> FormatSnpDetectorOutput.main(new String[] { list, dir.resolve("root").toString(), dir.resolve("seq").toString() }));
		String out = Files.readString(dir.resolve("root/amp1/edit_dir/formatedGoodSNPgenotype.txt"));
		// Position 30 is 1-based, so index 29: the 5' flank is backbone[9, 29) and the 3' flank is
		// backbone[30, 50), 20 bases each. Only position 30 is expected in the header.
		assertTrue(out.startsWith("BackbonePosition\t30\n5_end_flanking\t" + backbone.substring(9, 29) + "\n3_end_flanking\t"
				+ backbone.substring(30, 50) + "\n"));
		assertTrue(out.contains("NA1\tA/G"));
		assertTrue(out.contains("NA2\tA"));
	}

	@Test
	void formatSnpRunToOneFileJoinsAmplicons() throws Exception {
		String list = file("amps", "amp1\namp2\n");
		file("amp1.txt", "BackbonePosition\t120:30\n5\tAC\n3\tGT\nNA1\tA/G\nNA2\tA\nNA3\tG\nNA4\tA\n");
		file("amp2.txt", "BackbonePosition\t120:30\t200:40\n5\tAA\tCC\n3\tTT\tGG\nNA1\tA\tC\nNA2\tA\tC/T\nNA3\tA\tT\nNA4\tA\tC\n");
		String out = file("one", "");
		FastaToolsTest.stdout(() -> FormatSnpRunToOneFile.main(new String[] { list, dir.toString(), out }));
		String[] rows = Files.readString(dir.resolve("one")).split("\n");
		// amp2's position 120 reads A in every cell line and is absent from the header, while
		// amp1-120 and amp2-200 are kept. Each header cell ends with a tab.
		assertEquals("amp1-120\tamp2-200\t", rows[0]);
		// rows[3] matches NA1's calls, A/G from amp1 and C from amp2.
		assertEquals("A/G\tC\t", rows[3]);
	}

	@Test
	void groupCellLineBySnpRanksBySimilarity() throws Exception {
		String list = file("amps", "amp1\n");
		file("amp1.txt", "BackbonePosition\t120-120:40\t130-130:40\n5\tAC\tAA\n3\tGT\tCC\nNA1\tA/G\tC\nNA2\tA/G\tT\nNA3\tG\tC/T\nNA4\tA\tT\n");
		String cells = file("cells", "NA1\nNA2\nNA3\n");
		String out = FastaToolsTest.stdout(() -> GroupCellLineBySnp.main(new String[] { list, dir.toString(), cells }));
		// NA2 and NA3 both score 2 and 2, so either order of the two is accepted. NA1, at 4 and 0,
		// must come last.
		assertTrue(out.endsWith("NA3\t2\t2\nNA2\t2\t2\nNA1\t4\t0\n") || out.endsWith("NA2\t2\t2\nNA3\t2\t2\nNA1\t4\t0\n"), out);
	}
}
