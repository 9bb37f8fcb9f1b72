/*
 * Builds one demultiplexed sample, F1, with 15 reads, plus a matching canu folder: read names,
 * read-to-tig layout, contigs and tig info. It then runs SummerizeCanuContigsAndCheck and checks
 * both the CSV summary rows and the trimmed contigs written to the output folder. The reads are
 * placed so that the contig ends have low coverage and tig 2 carries some mismatching reads.
 */
package peldaVo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static peldaVo.Seqs.dna;
import static peldaVo.Seqs.sub;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CanuContigCheckTest {

	@Test
	void summerizeCanuContigsAndCheckTrimsToTheLongestWellCoveredChunk(@TempDir Path dir) throws Exception {
		String c1 = dna(50, 3000), c2 = dna(51, 3000);
		String[] reads = new String[15];
		// tig 1: five reads on bases 2..2800 and one on all of it, so base 1 and 2801..3000 are low
		for (int i = 0; i < 5; i++) reads[i] = c1.substring(1, 2800);
		reads[5] = c1;
		// tig 2: eight reads on bases 1001..3000, three of them with a SNP at 1500 and 2500, one read on 1..2000
		for (int i = 6; i < 14; i++) reads[i] = i < 9 ? sub(c2.substring(1000), 499, 1499) : c2.substring(1000);
		reads[14] = c2.substring(0, 2000);
		StringBuilder fasta = new StringBuilder(), names = new StringBuilder(), layout = new StringBuilder("#readID\ttigID\tbgn\tend\n");
		for (int i = 0; i < 15; i++) {
			fasta.append(">r" + i + " id=a" + i + "\n" + reads[i] + "\n");
			// readNames maps each 1-based read number, the readID used by the layout, to the FASTA
			// name and its id field.
			names.append((i + 1) + "\tr" + i + "\tid=a" + i + "\n");
			// The layout sends r0..r5 to tig 1 and r6..r14 to tig 2, each spanning the whole read.
			layout.append((i + 1) + "\t" + (i < 6 ? 1 : 2) + "\t0\t" + reads[i].length() + "\n");
		}
		Path demux = Files.createDirectories(dir.resolve("demux"));
		Path canu = Files.createDirectories(dir.resolve("canu"));
		Files.writeString(demux.resolve("F1.fasta"), fasta.toString());
		Files.writeString(canu.resolve("F1.readNames.txt"), names.toString());
		Files.writeString(canu.resolve("F1.contigs.layout.readToTig"), layout.toString());
		Files.writeString(canu.resolve("F1.contigs.fasta"), ">tig00000001 len=3000\n" + c1 + "\n>tig00000002 len=3000\n" + c2 + "\n");
		Files.writeString(canu.resolve("F1.contigs.layout.tigInfo"), "#tigID\ttigLen\tcoverage\ttigClass\tsugRept\tsugBubb\tsugCirc\tnumChildren\n"
				+ "1\t3000\t5.5\tcontig\tno\tno\tno\t6\n2\t3000\t8.1\tcontig\tno\tno\tno\t9\n");
		Path summary = dir.resolve("summary.csv");
		Path out = Files.createDirectories(dir.resolve("out"));
		SummerizeCanuContigsAndCheck.main(new String[] { demux.toString(), canu.toString(), summary.toString(), out.toString() });
		String[] lines = Files.readString(summary).split("\n");
		assertEquals("F1,15,2333", lines[2]);
		// Each tig row starts with a tab cell and repeats the tig length, coverage and read count
		// from tigInfo before the checked values.
		assertEquals("\t,1,3000,5.5,6,0.00,201,0,2799,6.00", lines[3]);
		assertEquals("\t,2,3000,8.1,9,0.03,1000,2,2000,8.50", lines[4]);
		// The rewritten headers carry the trimmed lengths, c1[1, 2800) at 2799 bases and c2 from
		// index 1000 at 2000 bases, and the read counts of 6 and 9 from tigInfo.
		assertEquals(">tig00000001 len=2799 reads=6\n" + c1.substring(1, 2800) + "\n>tig00000002 len=2000 reads=9\n" + c2.substring(1000) + "\n",
				Files.readString(out.resolve("F1.contigs.fasta")));
	}
}
