/*
 * Each test writes reads built from the fixed sequence constants into a temporary folder, runs one
 * tool's main, and reads the output FASTA back with fasta(). The expected headers show each tool
 * rewriting the "xx=" field of a read header to "id=". amp() and primers() write the reference
 * FASTA files under the record names the tools are given. The demultiplexing tests expect one
 * FASTA file per primer pair, named after the pair.
 */
package peldaVo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static peldaVo.Seqs.dna;
import static peldaVo.Seqs.rc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RemoveAmpicillin and the demultiplexers, through the cross_match replacement. */
class AmpicillinToolsTest {

	static final String AMP = dna(20, 1000), L = dna(21, 300), R = dna(22, 300), L2 = dna(23, 2500);
	static final String P1F = dna(30, 25), P1R = dna(31, 25), P2F = dna(32, 25), P2R = dna(33, 25);

	/** output FASTA as "header" -> sequence */
	static Map<String, String> fasta(Path file) throws Exception {
		// Pairs each line with the next one, so this only reads output with exactly one sequence
		// line per record. The i + 1 bound drops a trailing odd line instead of failing on it.
		Map<String, String> records = new LinkedHashMap<>();
		String[] lines = Files.readString(file).split("\n");
		for (int i = 0; i + 1 < lines.length; i += 2) records.put(lines[i], lines[i + 1]);
		return records;
	}

	static Path write(Path dir, String name, String text) throws Exception {
		Path file = dir.resolve(name);
		Files.writeString(file, text);
		return file;
	}

	static Path amp(Path dir) throws Exception {
		return write(dir, "amp.fa", ">Ampicillin-promoter\n" + AMP + "\n");
	}

	static Path primers(Path dir) throws Exception {
		return write(dir, "primers.fa", ">NHP1-up\n" + P1F + "\n>NHP1-down\n" + P1R + "\n>NHP2-up\n" + P2F + "\n>NHP2-down\n" + P2R + "\n");
	}

	@Test
	void removeAmpicillinCutsTheAmpHitOut(@TempDir Path dir) throws Exception {
		// r1: amp in the middle; r2: the amp's first half at the read end; r3: no amp
		Path reads = write(dir, "reads.fa", ">r1 xx=id1\n" + L + AMP + R + "\n>r2 xx=id2\n" + L2 + AMP.substring(0, 500)
				+ "\n>r3 xx=id3\n" + L + R + "\n");
		Path out = dir.resolve("out.fa");
		RemoveAmpicillin.main(new String[] { reads.toString(), amp(dir).toString(), out.toString() });
		Map<String, String> records = fasta(out);
		// r3 carries no amp and is expected to be left out, so only r1 and r2 remain.
		assertEquals(2, records.size());
		assertEquals(L + R, records.get(">r1 id=id1"));
		// r2's partial amp sits at the read end with nothing after it, so cutting it leaves just
		// L2.
		assertEquals(L2, records.get(">r2 id=id2"));
	}

	@Test
	void removeAmpicillinReadsWrappedFastaRecordsWhole(@TempDir Path dir) throws Exception {
		// The regex breaks the read into 70-character lines. The tool must join a wrapped record's
		// lines before matching, or the amp would not be found whole.
		Path reads = write(dir, "reads.fa", ">r1 xx=id1\n" + (L + AMP + R).replaceAll("(.{70})", "$1\n") + "\n");
		Path out = dir.resolve("out.fa");
		RemoveAmpicillin.main(new String[] { reads.toString(), amp(dir).toString(), out.toString() });
		assertEquals(L + R, fasta(out).get(">r1 id=id1"));
	}

	@Test
	void removeAmpicillinAndDemultiplexSortsReadsByPrimerPair(@TempDir Path dir) throws Exception {
		// r1 carries pair NHP1 around the amp, r2 pair NHP2 on the other strand
		String r1 = L + P1F + AMP + rc(P1R) + R;
		String r2 = rc(R + P2F + AMP + rc(P2R) + L);
		Path reads = write(dir, "reads.fa", ">r1 xx=id1\n" + r1 + "\n>r2 xx=id2\n" + r2 + "\n");
		Path out = Files.createDirectories(dir.resolve("out"));
		removeAmpicillinAndDemultiplex.main(new String[] { reads.toString(), amp(dir).toString(), primers(dir).toString(), out.toString() });
		// cut2 is the expected r2 once its amp segment is removed, kept in the read's own
		// orientation. Both expected records are then trimmed by 50 bases at each end.
		String cut1 = L + P1F + rc(P1R) + R, cut2 = rc(rc(P2R) + L) + rc(R + P2F);
		assertEquals(">r1 id=id1\n" + cut1.substring(50, cut1.length() - 50) + "\n", Files.readString(out.resolve("NHP1.fasta")));
		assertEquals(">r2 id=id2\n" + cut2.substring(50, cut2.length() - 50) + "\n", Files.readString(out.resolve("NHP2.fasta")));
	}

	@Test
	void removeAmpicillinAndVectorAndDemultiplexAlsoDropsVector(@TempDir Path dir) throws Exception {
		String vector = dna(40, 300);
		Path vec = write(dir, "vector.fa", ">pCCFos1_vector\n" + vector + "\n");
		// The read opens with the vector, and the expected record starts at L2, so the vector is
		// removed along with the amp.
		Path reads = write(dir, "reads.fa", ">r1 xx=id1\n" + vector + L2 + P1F + AMP + rc(P1R) + R + "\n");
		Path out = Files.createDirectories(dir.resolve("out"));
		removeAmpicillinAndVectorAndDemultiplex.main(
				new String[] { reads.toString(), amp(dir).toString(), vec.toString(), primers(dir).toString(), out.toString() });
		// this tool marks the cut amp with "NN"
		String kept = L2 + P1F + "NN" + rc(P1R) + R;
		assertEquals(">r1 id=id1\n" + kept.substring(50, kept.length() - 50) + "\n", Files.readString(out.resolve("NHP1.fasta")));
	}
}
