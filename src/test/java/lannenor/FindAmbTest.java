/*
 * Runs FindAmb on two exon FASTA files, each paired with a table of groups, and checks the records
 * it prints. Sequences whose names share a group line come out once under the group name; all
 * others come out under their own name.
 */
package lannenor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FindAmbTest {

	@Test
	void findAmbPrintsOneRecordPerAmbiguityGroup(@TempDir Path d) throws Exception {
		String[] args = { Files.writeString(d.resolve("e2.fa"), ">a\nAAA\n>b\nAAA\n>c\nCCC\n").toString(),
				Files.writeString(d.resolve("e2amb.txt"), "G1 a b\n").toString(),
				Files.writeString(d.resolve("e3.fa"), ">a\nGG\n>c\nTT\n").toString(),
				Files.writeString(d.resolve("e3amb.txt"), "G3 c\n").toString() };
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			FindAmb.main(args);
		} finally {
			System.setOut(old);
		}
		// Exon 2 prints G1 for a and b, then c. Exon 3 prints a alone, because its group table
		// lists only c, which comes out as G3.
		assertEquals(">G1\nAAA\n>c\nCCC\n>a\nGG\n>G3\nTT\n", out.toString());
	}
}
