/*
 * Runs the nmer tools end to end on synthetic data. PickingNmers picks one nmer per locus from the
 * exon2 alleles, and those lines become an nmer CSV. ClusterByRuleset sorts paired reads into
 * per-locus files with that CSV. SeparateByType then splits each locus file by the typed alleles.
 * Each step reads the files written by the one before.
 */
package telreTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ruleset.PickingNmers;
import ruleset.PickingNmersTest;

class HlaNmerChainTest {

	static String pair(String id, String exon) {
		// Read 1 is the exon's first 120 bases. Read 2 is the reverse complement of the exon from
		// base 30 on, which is also 120 bases of a 150-base exon.
		return ">" + id + "/1\n" + exon.substring(0, 120) + "\n>" + id + "/2\n" + TelreTo.revComp(exon.substring(30)) + "\n";
	}

	/** PickingNmers -> nmer CSV -> ClusterByRuleset -> SeparateByType */
	@Test
	void nmerChain(@TempDir Path d) throws Exception {
		Path rules = Files.createDirectory(d.resolve("rules"));
		String[] s = PickingNmersTest.exon2(rules);
		String picked = PickingNmersTest.stdout(() -> PickingNmers.main(new String[] { "exon2", rules.toString(), "20" }));
		assertTrue(picked.contains("number of Nmer for A = 1\n" + s[0].substring(91, 111) + "\tHit=2 position=92\t"));

		StringBuilder csv = new StringBuilder();
		int k = 0;
		for (String line : picked.split("\n"))
			if (line.contains("position=")) {
				String[] f = line.split("\t");
				// Loci are assigned A, B, C in the order the picked lines appear, so this relies
				// on PickingNmers printing A first, then B, then C.
				csv.append(f[0] + "," + f[1].split("position=")[1] + ",F," + "ABC".charAt(k++) + "-2\n");
			}
		assertEquals(3, k);
		Files.writeString(d.resolve("nmers.csv"), csv);

		// reads of A*01, A*02, B*07 and one of no locus; "_fastq.fa" keeps its name up to ".fa"
		String junk = s[3].substring(75) + s[4].substring(0, 75);
		// The junk read joins the last 75 bases of B*08 with the first 75 of C*07, so it is
		// expected to land in no locus file.
		Files.writeString(d.resolve("S1_fastq.fa"), pair("r1", s[0]) + pair("r2", s[1]) + pair("r3", s[2]) + pair("r4", junk));
		ClusterByRuleset.main(new String[] { d.resolve("S1_fastq.fa").toString(), d.resolve("nmers.csv").toString(),
				d.resolve("clusters").toString() });
		Path cluster = d.resolve("clusters/S1_fastq");
		String a = Files.readString(cluster.resolve("S1_fastq-A-exon2.fa"));
		// The length check shows the A file holds exactly the r1 and r2 pairs and nothing more.
		assertTrue(a.contains(pair("r1", s[0])) && a.contains(pair("r2", s[1])) && a.length() == 2 * pair("r1", s[0]).length());
		assertEquals(pair("r3", s[2]), Files.readString(cluster.resolve("S1_fastq-B-exon2.fa")));
		assertFalse(Files.exists(cluster.resolve("S1_fastq-C-exon2.fa")));

		// Each line is sample, locus and two allele types. S2 has no cluster files, and B is
		// homozygous for B*07:02.
		Files.writeString(d.resolve("typing.tsv"), "S1_fastq\tA\tA*01:01\tA*02:01\nS1_fastq\tB\tB*07:02\tB*07:02\nS2\tC\tC*07:01\tC*07:01\n");
		SeparateByType.main(new String[] { d.resolve("typing.tsv").toString(), cluster.toString(), rules.toString(), d.resolve("sep").toString() });
		assertEquals(pair("r1", s[0]), Files.readString(d.resolve("sep/A-exon2/S1_fastq-A*01:01.fa")));
		assertEquals(pair("r2", s[1]), Files.readString(d.resolve("sep/A-exon2/S1_fastq-A*02:01.fa")));
		// The homozygous B reads are expected in a file named only B*07.
		assertEquals(pair("r3", s[2]), Files.readString(d.resolve("sep/B-exon2/S1_fastq-B*07.fa")));
	}
}
