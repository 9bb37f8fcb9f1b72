/*
 * Runs four file tools on text written into a temporary folder and compares the files they write.
 * The tools split primer pairs into forward and reverse FASTA, cut a backbone between two primers,
 * count hits in BLAST tabular output, and rebuild a sequence with SNP positions from a blocked
 * alignment.
 */
package lannoTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LannoTorToolsTest {

	@TempDir
	Path dir;

	/**
	 * Writes the text to the given file and returns its path; it runs no tool.
	 */
	private String run(Path file, String text) throws Exception {
		Files.writeString(file, text);
		return file.toString();
	}

	@Test
	void pimerToFastaSplitsPrimerPairs() throws Exception {
		String primers = run(dir.resolve("p.tsv"), "ACGTAC\tTTGGCC\n\nGGGAAA\tCCCTTT\n");
		PimerToFasta.main(new String[] { primers, dir.toString() });
		// Record names are the 0-based line index plus f or r. The blank line is skipped but still
		// counted, so the second pair is named 2.
		assertEquals(">0f\nACGTAC\n>2f\nGGGAAA\n", Files.readString(dir.resolve("fPrimer.fa")));
		assertEquals(">0r\nTTGGCC\n>2r\nCCCTTT\n", Files.readString(dir.resolve("rPrimer.fa")));
	}

	@Test
	void getBackboneCutsBetweenPrimers() throws Exception {
		String primers = run(dir.resolve("p.tsv"), "1\tamp1\tCCGTA\tx\tAAGCT\n");
		String backbone = run(dir.resolve("b.fa"), ">bb\nTTTTCCGTAGG\nGGAGCTTTTTT\n");
		GetBackbone.main(new String[] { primers, backbone, dir.resolve("out.txt").toString() });
		// The backbone lines join to TTTTCCGTAGGGGAGCTTTTTT. The slice runs from the third-column
		// primer to AGCTT, the reverse complement of the fifth column, with both ends included.
		assertEquals("CCGTAGGGGAGCTT\n", Files.readString(dir.resolve("out.txt")));
	}

	@Test
	void parseBlastOutputCountsHitsPerPrimer() throws Exception {
		String primers = run(dir.resolve("p.fa"), ">p1\nACGT\n>p2\nGGCC\n>p3\nTTAA\n");
		String blast = run(dir.resolve("b.tsv"), "p1\tchr1\t100\np2\tchr2\t100\np1\tchr3\t95\n");
		ParseBlastOutput.main(new String[] { primers, blast, dir.resolve("out.txt").toString() });
		// Hits are counted by the first column and listed in primer file order, with 0 for p3,
		// which has no hits.
		assertEquals("p1\t2\np2\t1\np3\t0\n", Files.readString(dir.resolve("out.txt")));
	}

	@Test
	void exactSequenceFromAlignmentJoinsRefRowsAndMarksSnps() throws Exception {
		StringBuilder alignment = new StringBuilder();
		String label = String.format("%-21s", "");
		for (int block = 0; block < 2; block++) {
			// Each block is a ref row with its 1-based start, then 23 filler rows, then a marker
			// row with a 21-space label and '*' under the SNP columns.
			alignment.append("ref ").append(1 + block * 10).append(" ").append(block == 0 ? "ACGTACGTAC" : "GGGGGTTTTT").append("\n");
			for (int k = 0; k < 23; k++) {
				alignment.append("s").append(k).append(" x\n");
			}
			alignment.append(label).append(block == 0 ? "  *       " : "         *").append("\n");
		}
		String file = run(dir.resolve("aln.txt"), alignment.toString());
		ExactSequenceFromAlignment.main(new String[] { file, dir.toString() });
		// The expected header carries 1 and the length 20 of the joined ref rows.
		assertEquals(">1 length 20\nACGTACGTACGGGGGTTTTT\n", Files.readString(dir.resolve("seq.fa")));
		// Markers at offsets 2 and 9 in the blocks starting at 1 and 11 give 1-based positions 3
		// and 20.
		assertEquals("3\n20\n", Files.readString(dir.resolve("snp.txt")));
	}
}
