/*
 * Tests for BAM splitting and conversion tools that shell out through run(), so samtools and sh
 * must be on the path. bam() writes a five-read unaligned SAM, one read per ZMW named m1/<z>/ccs,
 * and converts it with samtools view -b. readNames() lists a BAM's read names in file order,
 * joined by spaces, for easy comparison.
 */
package peldaVo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs through the bamsieve and bam2fasta replacements (stubs/install); input BAMs are made with samtools. */
class BamToolsTest {

	static String run(String... cmd) throws Exception {
		// Stderr is merged into stdout and read to the end before waitFor, so a chatty process
		// cannot block on a full pipe. The exit code is not checked.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** a BAM with one read for each of ZMWs 1 to 5 */
	static Path bam(Path dir, String name) throws Exception {
		StringBuilder sam = new StringBuilder();
		// Flag 4 marks each read unmapped. The replacements below turn the trailing z % 2 digit
		// into a base, so odd ZMWs read ACGTA and even ones ACGTC.
		for (int z = 1; z <= 5; z++) sam.append("m1/" + z + "/ccs\t4\t*\t0\t0\t*\t*\t0\t0\tACGT" + z % 2 + "\t*\n");
		Path samFile = dir.resolve(name + ".sam");
		Files.writeString(samFile, sam.toString().replace("1\t*\n", "A\t*\n").replace("0\t*\n", "C\t*\n"));
		Path bam = dir.resolve(name);
		run("samtools", "view", "-b", "-o", bam.toString(), samFile.toString());
		return bam;
	}

	static String readNames(Path bam) throws Exception {
		return run("sh", "-c", "samtools view '" + bam + "' | cut -f1 | tr '\\n' ' '").trim();
	}

	@Test
	void splitBamFileSplitsZmwsIntoEqualChunks(@TempDir Path dir) throws Exception {
		Path in = bam(dir, "movie.bam");
		Files.createDirectories(dir.resolve("out"));
		SplitBamFile.main(new String[] { in.toString(), dir.resolve("out").toString(), "2" });
		// Five ZMWs in two chunks come out as three, then two, numbered from 0.
		assertEquals("m1/1/ccs m1/2/ccs m1/3/ccs", readNames(dir.resolve("out/movie-0.bam")));
		assertEquals("m1/4/ccs m1/5/ccs", readNames(dir.resolve("out/movie-1.bam")));
	}

	@Test
	void splitBamFile3NumbersChunksFromTheStartNumber(@TempDir Path dir) throws Exception {
		Path in = bam(dir, "movie.bam");
		Files.createDirectories(dir.resolve("out"));
		SplitBamFile3.main(new String[] { in.toString(), dir.resolve("out").toString(), "2", "5" });
		// The fourth argument, 5, sets the first chunk number, so the chunks become movie-5 and
		// movie-6.
		assertEquals("m1/1/ccs m1/2/ccs m1/3/ccs", readNames(dir.resolve("out/movie-5.bam")));
		assertEquals("m1/4/ccs m1/5/ccs", readNames(dir.resolve("out/movie-6.bam")));
	}

	@Test
	void splitBamFile2SlicesByWhitelistFiles(@TempDir Path dir) throws Exception {
		Path in = bam(dir, "movie.bam");
		Path lists = Files.createDirectories(dir.resolve("lists"));
		// Whitelist files list ZMW numbers. The expected BAMs are named bc1 and bc2 after their
		// list files, and summary.txt holds each barcode's read count.
		Files.writeString(lists.resolve("x.bc1--bc1.txt"), "1\n3\n");
		Files.writeString(lists.resolve("x.bc2--bc2.txt"), "2\n");
		Path out = Files.createDirectories(dir.resolve("out"));
		SplitBamFile2.main(new String[] { in.toString(), lists.toString(), out.toString() });
		assertEquals("m1/1/ccs m1/3/ccs", readNames(out.resolve("bc1.bam")));
		assertEquals("m1/2/ccs", readNames(out.resolve("bc2.bam")));
		assertEquals("bc1\t2\nbc2\t1\n", Files.readString(out.resolve("summary.txt")));
	}

	@Test
	void batchBam2FastaWritesFastaNamedAfterTheBam(@TempDir Path dir) throws Exception {
		bam(dir, "peldaBam2FastaTest-ccs.bam");
		// bam2fasta writes its prefix relative to the working directory
		Path fasta = Paths.get("peldaBam2FastaTest.fasta.gz").toAbsolutePath();
		// The finally block removes the gzip from the working directory even when an assertion
		// fails.
		try {
			BatchBam2Fasta.main(new String[] { dir.toString() });
			String text = new String(new GZIPInputStream(Files.newInputStream(fasta)).readAllBytes());
			// Only the first record is compared exactly; counting the '>' marks then checks that
			// all five reads came through.
			assertEquals(">m1/1/ccs\nACGTA\n", text.substring(0, text.indexOf(">m1/2")));
			assertEquals(5, text.split(">").length - 1);
		} finally {
			Files.deleteIfExists(fasta);
		}
	}
}
