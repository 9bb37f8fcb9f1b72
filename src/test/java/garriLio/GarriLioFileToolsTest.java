/*
 * Runs two file tools on files written into a JUnit temporary folder. MapNewTypesForAmbPrimer
 * renames diplotypes in an ambiguity table and in a primer binding table from old to new type
 * lists. cutFasta extracts a slice of a FASTA sequence.
 */
package garriLio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GarriLioFileToolsTest {

	@TempDir
	Path d;

	/**
	 * Writes text to a file in the temporary folder and returns its path as the string the tools
	 * take as an argument.
	 */
	private String p(String name, String text) throws Exception {
		return Files.writeString(d.resolve(name), text).toString();
	}

	@Test
	void mapNewTypesRenamesDiplotypesAndKeepsUnmappedRowsInPlace() throws Exception {
		MapNewTypesForAmbPrimer.main(new String[] { p("oldHap.txt", "H1 a b\n"), p("newHap.txt", "N1 a b\nN2 c\n"), "unused",
				p("oldDip.txt", "a+c b+c\nx+y\n"), p("newDip.txt", "N1+N2 N2+N3\n"),
				p("oldAmb.txt", "a+c p1 p2\nx+y p3\nq+r p4\n"), d.resolve("newAmb.txt").toString(),
				p("oldBind.txt", "P1 a c z\n"), d.resolve("newBind.txt").toString() });
		// a+c is the first entry of oldDip's first row and N1+N2 the first of newDip's, so it is
		// renamed; x+y has no partner row and is kept; q+r is in no diplotype row and is dropped.
		assertEquals("N1+N2\tp1\tp2\t\nx+y\tp3\t\n", Files.readString(d.resolve("newAmb.txt")));
		// a sits in the N1 row and c in the N2 row of newHap, while z matches nothing and passes
		// through unchanged.
		assertEquals("P1\tN1\tN2\tz\t\n", Files.readString(d.resolve("newBind.txt")));
	}

	@Test
	void cutFastaWritesTheSliceNamedAfterTheOutput() throws Exception {
		cutFasta.main(new String[] { p("bb.fa", ">bb\nACGTACGT\nTTGG\n"), d.resolve("cut.fa").toString(), "2", "9" });
		// With the lines joined to ACGTACGTTTGG, 2 and 9 select 0-based indices 2 through 9
		// inclusive, eight bases; the header is the output file name and no newline follows.
		assertEquals(">cut.fa\nGTACGTTT", Files.readString(d.resolve("cut.fa")));
	}
}
