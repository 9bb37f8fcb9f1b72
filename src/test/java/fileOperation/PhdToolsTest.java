/*
 * Converts FASTA, FASTQ and qseq reads into phd files, then checks their bases and qualities by
 * parsing the BEGIN_DNA block with dna. Unlike the ToolTestBase tests, it uses T's static w, r and
 * s helpers with its own temp directory d. The tools call an external Perl script and phredPhrap,
 * so both must be installed.
 */
package fileOperation;

import static fileOperation.T.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools that make phd files through /genome/bin/fasta2Phd.perl (and phredPhrap). */
class PhdToolsTest {

	@TempDir
	Path d;

	/** The BEGIN_DNA block of a phd file as "base qual" pairs, e.g. "a 40,c 40". */
	static String dna(Path phd) throws Exception {
		// Adding 10 to the position of BEGIN_DNA skips its nine letters and the newline after
		// them. From each line only the first two fields, base and quality, are kept, joined as "a
		// 40" and separated by commas.
		String t = r(phd);
		StringBuilder b = new StringBuilder();
		for (String l : t.substring(t.indexOf("BEGIN_DNA") + 10, t.indexOf("END_DNA")).split("\n")) {
			String[] f = l.trim().split("\\s+");
			b.append(b.length() > 0 ? "," : "").append(f[0]).append(" ").append(f[1]);
		}
		return b.toString();
	}

	@Test
	void batchFastaToPhdWritesQuality90() throws Exception {
		w(d, "fa/x.fa", ">x\nACG\n");
		Path phd = Files.createDirectories(d.resolve("phd"));
		BatchFastaToPhd.main(new String[] { s(d.resolve("fa")), s(phd) });
		// Every base gets quality 90, and the phd file is named after the input file plus .phd.1.
		assertEquals("a 90,c 90,g 90", dna(phd.resolve("x.fa.phd.1")));
	}

	@Test
	void convertFastaQdataUsesPhred64() throws Exception {
		// The quality characters are read as Phred+64: h is 104, and 104 − 64 = 40; T is 84, and
		// 84 − 64 = 20.
		w(d, "r.fq", "@r1\nAC\n+\nhT\n");
		ConvertFastaQdata.main(new String[] { s(d.resolve("r.fq")), s(d.resolve("out")) });
		Path phd = d.resolve("out/phd_dir/r1.phd.1");
		assertEquals("a 40,c 20", dna(phd));
		assertTrue(r(phd).startsWith("BEGIN_SEQUENCE r1"));
	}

	static final String MISEQ = "@M1:1:FC:1:1101:15:20/1\n" + "ACGT".repeat(5) + "\n+\n" + "I".repeat(20) + "\n";

	@Test
	void convertFastaQdataMiSeqTrimsAndNamesRead() throws Exception {
		w(d, "r.fq", MISEQ);
		ConvertFastaQdataMiSeq.main(new String[] { s(d.resolve("r.fq")), s(d.resolve("out")), "5" });
		// the trimmer's exclusive end is clamped to the last index, so one base goes
		assertEquals(19, dna(d.resolve("out/phd_dir/M1-15-20-1.phd.1")).split(",").length);
	}

	@Test
	void convertFastaQdataMiSeqNoTrimKeepsWholeReadAndNumbersMates() throws Exception {
		String rec = "@M1:1:FC:1:1101:15:20\nACGT\n+\nII#I\n";
		w(d, "r.fq", rec + rec.replace("ACGT", "TTTT"));
		ConvertFastaQdataMiSeqNoTrim.main(new String[] { s(d.resolve("r.fq")), s(d.resolve("out")), "5" });
		assertEquals("a 40,c 40,g 2,t 40", dna(d.resolve("out/phd_dir/M1-15-20-1.phd.1")));
		assertEquals("t 40,t 40,t 2,t 40", dna(d.resolve("out/phd_dir/M1-15-20-2.phd.1")));
	}

	@Test
	void convertFastaQdataWithTrimNamesBeforeHash() throws Exception {
		// Only the part of the name before # is kept, so M1:1:2 gives the file M1-1-2.
		w(d, "r.fq", "@M1:1:2#0/1\n" + "ACGT".repeat(5) + "\n+\n" + "I".repeat(20) + "\n");
		ConvertFastaQdataWithTrim.main(new String[] { s(d.resolve("r.fq")), s(d.resolve("out")), "5" });
		assertTrue(dna(d.resolve("out/phd_dir/M1-1-2.phd.1")).startsWith("a 40,c 40,g 40,t 40"));
	}

	@Test
	void convertFastaQdataWithTrimTakesQualityLineStartingWithPlus() throws Exception {
		// Here the quality line itself starts with +, and it must still be read as quality rather
		// than as a separator.
		w(d, "r.fq", "@M1:1:2#0/1\n" + "ACGT".repeat(5) + "\n+\n" + "+" + "I".repeat(19) + "\n");
		ConvertFastaQdataWithTrim.main(new String[] { s(d.resolve("r.fq")), s(d.resolve("out")), "5" });
		assertTrue(dna(d.resolve("out/phd_dir/M1-1-2.phd.1")).contains("c 40,g 40,t 40"));
	}

	@Test
	void batchConvertFastaQdataMiSeqMakesOneDirPerFastq() throws Exception {
		w(d, "fq/s1.fq", MISEQ);
		// One output directory is made per FASTQ file, named after its base name, s1.
		BatchConvertFastaQdataMiSeq.main(new String[] { s(d.resolve("fq")), s(d.resolve("out")), "5", "true" });
		assertTrue(Files.exists(d.resolve("out/s1/phd_dir/M1-15-20-1.phd.1")));
	}

	@Test
	void convertFastaToPhdsSplitsRecords() throws Exception {
		// Each record gets its own FASTA file named after its header. The phd file for a_b_c is
		// named a_b.
		w(d, "in.fa", ">a_b_c\nACGT\n>d_e\nGG\n");
		ConvertFastaToPhds.main(new String[] { s(d.resolve("in.fa")), s(d.resolve("fa")), s(d.resolve("phd")) });
		assertEquals(">d_e\nGG", r(d.resolve("fa/d_e")));
		assertEquals("a 40,c 40,g 40,t 40", dna(d.resolve("phd/a_b.phd.1")));
	}

	/**
	 * Each qseq line has tab-separated fields: fields 5 and 6 name the read, and fields 9 and 10
	 * hold the bases and the Phred+64 qualities (h gives 40, T gives 20).
	 */
	static final String QSEQ = "M1\t1\t1\t1\t10\t20\t0\t1\tACGT\thhTh\t1\n" + "M1\t1\t1\t1\t11\t21\t0\t1\tTTGA\tgggg\t1\n";

	@Test
	void convertIlluminaDataWritesPhdPerRead() throws Exception {
		w(d, "s_1_1_0001_qseq.txt", QSEQ);
		ConvertIlluminaData.main(new String[] { s(d.resolve("s_1_1_0001_qseq.txt")), s(d.resolve("out")) });
		assertEquals("a 40,c 40,g 20,t 40", dna(d.resolve("out/phd_dir/s_1_1_0001_10-20.phd.1")));
		assertTrue(Files.exists(d.resolve("out/phd_dir/s_1_1_0001_11-21.phd.1")));
	}

	@Test
	void convertIlluminaDataOpStopsAtLimit() throws Exception {
		w(d, "s_1_1_0001_qseq.txt", QSEQ);
		// With a limit of 1, only the first qseq line becomes a phd file.
		ConvertIlluminaDataOp.main(new String[] { s(d.resolve("s_1_1_0001_qseq.txt")), s(d.resolve("out")), "1" });
		assertTrue(Files.exists(d.resolve("out/phd_dir/s_1_1_0001_10-20.phd.1")));
		assertFalse(Files.exists(d.resolve("out/phd_dir/s_1_1_0001_11-21.phd.1")));
	}

	static String randomSeq(int n, long seed) {
		Random rnd = new Random(seed);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append("ACGT".charAt(rnd.nextInt(4)));
		return b.toString();
	}

	@Test
	void convertFastaToPhdsWraperAssemblesContigs() throws Exception {
		String g = randomSeq(500, 1);
		// The two contigs overlap by 150 bases (0-300 and 150-500), so the assembly is expected to
		// give one 500-base contig made of 2 reads. The sample name abc comes from the part before
		// _R1.
		w(d, "fa/abc_R1_contigs.fa", ">NODE_1_length_300\n" + g.substring(0, 300) + "\n>NODE_2_length_350\n" + g.substring(150) + "\n");
		w(d, "vector.seq", ">v\n" + randomSeq(60, 2) + "\n");
		ConvertFastaToPhdsWraper.main(new String[] { s(d.resolve("fa")), s(d.resolve("out")), s(d.resolve("vector.seq")) });
		String ace = r(d.resolve("out/abc/assembly/abc.fasta.screen.ace.1"));
		assertTrue(ace.startsWith("AS 1 2"), ace.substring(0, 20));
		assertTrue(ace.contains("CO Contig1 500 2"));
	}
}
