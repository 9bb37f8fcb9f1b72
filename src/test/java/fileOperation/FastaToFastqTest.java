/*
 * Checks that FastaToFastq.main, given an input directory and an output directory, splits a FASTA
 * file named with R1 into two FASTQ files, one per mate, with rewritten read headers. Both
 * directories sit in a JUnit temp directory, so nothing carries over between runs.
 */
package fileOperation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FastaToFastqTest {

	@Test
	void writesR1AndR2Fastq(@TempDir Path dir) throws Exception {
		Path in = Files.createDirectories(dir.resolve("in"));
		Path out = Files.createDirectories(dir.resolve("out"));
		// The two records share a read name and differ only in the trailing 1 or 2, which the
		// assertions expect to send the first record to the R1 file and the second to the R2 file.
		Files.writeString(in.resolve("s1_R1.fa"), ">M00474:1101:15589:1338 1\nACGT\n>M00474:1101:15589:1338 2\nTTGA\n");
		FastaToFastq.main(new String[] { in.toString(), out.toString() });
		// The output names gain an L001 lane part and a 001 suffix. After splitting on newlines,
		// index 0 holds the header and index 1 holds the sequence.
		String[] r1 = Files.readString(out.resolve("s1_L001_R1_001.fastq")).split("\n");
		String[] r2 = Files.readString(out.resolve("s1_L001_R2_001.fastq")).split("\n");
		assertEquals("@M00474:181:000000000-BN7T9:1101:15589:1338 1:N:0:111", r1[0]);
		assertEquals("ACGT", r1[1]);
		assertEquals("@M00474:181:000000000-BN7T9:1101:15589:1338 2:N:0:111", r2[0]);
		assertEquals("TTGA", r2[1]);
	}
}
