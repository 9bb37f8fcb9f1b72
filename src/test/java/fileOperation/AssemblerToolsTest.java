/*
 * Runs BatchVelvet and BatchClustering on temporary FASTA folders. Each tool drives an external
 * program and writes one result per input file. The assertions check the shape of the velvet
 * output rather than exact contigs.
 */
package fileOperation;

import static fileOperation.T.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools that run velvet and the primer clustering jar. */
class AssemblerToolsTest {

	@TempDir
	Path d;

	@Test
	void batchVelvetAssemblesEachFastaAndSummarizes() throws Exception {
		String g = PhdToolsTest.randomSeq(1000, 21);
		StringBuilder fa = new StringBuilder();
		// Simulated pairs come from a random 1000-base genome. Read 1 is bases p to p+100, and
		// read 2 is the reverse complement of p+200 to p+300, so each pair spans 300 bases. Starts
		// step by 2 until a span would run past the end.
		for (int p = 0; p + 300 <= g.length(); p += 2) {
			fa.append(">r").append(p).append("/1\n").append(g, p, p + 100).append("\n");
			fa.append(">r").append(p).append("/2\n").append(CrossMatchExonToolsTest.rc(g.substring(p + 200, p + 300))).append("\n");
		}
		w(d, "in/s1.fa", fa.toString());
		Path out = Files.createDirectories(d.resolve("out"));
		BatchVelvet.main(new String[] { s(d.resolve("in")), s(out), s(d.resolve("summary.txt")) });
		String contigs = r(out.resolve("s1_contigs.fa"));
		assertTrue(contigs.startsWith(">NODE_"), contigs);
		// The summary line is tab-separated: the sample name, a contig count of 1, and a third
		// number expected to be at least 500.
		String[] summary = r(d.resolve("summary.txt")).split("\t");
		assertEquals("s1", summary[0]);
		assertEquals("1", summary[1]);
		assertTrue(Integer.parseInt(summary[2].trim()) >= 500);
	}

	@Test
	void batchClusteringWritesOneFolderPerFasta() throws Exception {
		// the installed primer lists hold no amplicon, so every read stays unassigned
		w(d, "in/s1.fa", ">r1\nACGTACGTAC\n");
		Path out = Files.createDirectories(d.resolve("out"));
		BatchClustering.main(new String[] { s(d.resolve("in")), s(out), "c1" });
		assertEquals(">r1\nACGTACGTAC\n", r(out.resolve("s1/unassigned.fa")));
	}
}
