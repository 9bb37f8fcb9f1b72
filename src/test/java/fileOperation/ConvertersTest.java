/*
 * Tests the read-format converters and demultiplexers in fileOperation, comparing exact output
 * text. FQ holds two FASTQ records, and the first has one low '#' quality. QSEQ holds two qseq
 * lines, and R1 and R2 are paired reads that share cluster names with the index reads. Which
 * numeric argument selects records, sets a threshold or gives a trim length is pinned only by each
 * test's expected output.
 */
package fileOperation;

import static fileOperation.T.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertersTest {

	@TempDir
	Path d;

	static final String FQ = "@Barcode1 x\nACGTAC\n+\nII#III\n@Barcode2 y\nGGGTTT\n+\nIIIIII\n";

	@Test
	void convertFastaqToFastaWritesFastaAndQual() throws Exception {
		w(d, "r.fastq", FQ);
		// With arguments 5 and 1 only the second record is written, while the wrapper below with 1
		// and 0 writes only the first.
		ConvertFastaqToFasta.main(new String[] { s(d.resolve("r.fastq")), s(d.resolve("r.fa")), "5", "1" });
		assertEquals(">Barcode2 y\nGGGTTT\n", r(d.resolve("r.fa")));
		assertEquals(">Barcode2 y\n40 40 40 40 40 40\n", r(d.resolve("r.fa.qual")));
	}

	@Test
	void convertFastaqToFastaWraperConvertsEachFastq() throws Exception {
		w(d, "in/s1.fastq", FQ);
		Path out = Files.createDirectories(d.resolve("out"));
		ConvertFastaqToFastaWraper.main(new String[] { s(d.resolve("in")), s(out), "1", "0" });
		assertEquals(">Barcode1 x\nACGTAC\n", r(out.resolve("s1.fa")));
		// Qualities are Phred+33, so 'I' (73) becomes 40 and '#' (35) becomes 2.
		assertEquals(">Barcode1 x\n40 40 2 40 40 40\n", r(out.resolve("s1.fa.qual")));
	}

	@Test
	void convertFastaqToFastaTrimKeepsFirstBases() throws Exception {
		w(d, "r.fq", FQ);
		// The arguments 5 and 0 keep both records, and the trim size 3 cuts each sequence to its
		// first three bases.
		ConvertFastaqToFastaTrim.main(new String[] { s(d.resolve("r.fq")), s(d.resolve("o.fa")), "5", "0", "3" });
		assertEquals(">Barcode1 x\nACG\n>Barcode2 y\nGGG\n", r(d.resolve("o.fa")));
	}

	@Test
	void convertFastaqToFastaTrimWraperNamesByTrimSize() throws Exception {
		w(d, "in/s1.fq", FQ);
		Path out = Files.createDirectories(d.resolve("out"));
		ConvertFastaqToFastaTrimWraper.main(new String[] { s(d.resolve("in")), s(out), "1", "1", "4" });
		assertEquals(">Barcode2 y\nGGGT\n", r(out.resolve("s1-4.fa")));
	}

	static final String QSEQ = "M1\t1\t1\t1\t10\t20\t0\t1\tACGT\thhhh\t1\n"
			+ "M1\t1\t1\t1\t11\t21\t0\t1\tTTGA\tgggg\t1\n";

	@Test
	void convertIlluminaDataToFastaUpToLimit() throws Exception {
		w(d, "s_1_1_0001_qseq.txt", QSEQ);
		ConvertIlluminaDataToFasta.main(new String[] { s(d.resolve("s_1_1_0001_qseq.txt")), s(d.resolve("o.fa")), "1" });
		// The name is the file name without _qseq.txt plus the x-y coordinates from fields five
		// and six; with limit 1 only the first line is converted.
		assertEquals(">s_1_1_0001_10-20\nACGT\n", r(d.resolve("o.fa")));
	}

	@Test
	void convertIlluminaDataToFastqCopiesQualities() throws Exception {
		w(d, "s_1_1_0001_qseq.txt", QSEQ);
		ConvertIlluminaDataToFastq.main(new String[] { s(d.resolve("s_1_1_0001_qseq.txt")), s(d.resolve("o.fq")), "5" });
		assertEquals("@s_1_1_0001_10-20\nACGT\n+\nhhhh\n@s_1_1_0001_11-21\nTTGA\n+\ngggg\n", r(d.resolve("o.fq")));
	}

	static final String R1 = "@M1:1:1 1:N:0:1\nAAAA\n+\nIIII\n@M1:1:2 1:N:0:1\nCCCC\n+\nIIII\n";
	static final String R2 = "@M1:1:1 2:N:0:1\nTTTT\n+\nIIII\n@M1:1:2 2:N:0:1\nGGGG\n+\nIIII\n";

	@Test
	void demultiplexMatchesReverseComplementedBarcode() throws Exception {
		// Barcode AACC is the reverse complement of cluster 1's index GGTT, so only that cluster
		// goes to s1. Its R1 and R2 records follow each other, with the header cut at the space.
		w(d, "i.fq", "@M1:1:1 1\nGGTT\n+\nIIII\n@M1:1:2 1\nCCCC\n+\nIIII\n");
		w(d, "r1.fq", R1);
		w(d, "r2.fq", R2);
		w(d, "bc.csv", "AACC,s1\n");
		Path out = Files.createDirectories(d.resolve("out"));
		Demultiplex.main(new String[] { s(d.resolve("i.fq")), s(d.resolve("r1.fq")), s(d.resolve("r2.fq")), s(d.resolve("bc.csv")), s(out), "false" });
		assertEquals("@M1:1:1\nAAAA\n+\nIIII\n@M1:1:1\nTTTT\n+\nIIII\n", r(out.resolve("s1.fq")));
	}

	@Test
	void demultiplex2MatchesBarcodeAsListed() throws Exception {
		// Here CCCC matches cluster 2's index as written, and the R1 and R2 headers are tagged /1
		// and /2.
		w(d, "i.fq", "@M1:1:1 1\nGGTT\n+\nIIII\n@M1:1:2 1\nCCCC\n+\nIIII\n");
		w(d, "r1.fq", R1);
		w(d, "r2.fq", R2);
		w(d, "bc.csv", "CCCC,s2\n");
		Path out = Files.createDirectories(d.resolve("out"));
		Demultiplex2.main(new String[] { s(d.resolve("i.fq")), s(d.resolve("r1.fq")), s(d.resolve("r2.fq")), s(d.resolve("bc.csv")), s(out), "false" });
		assertEquals("@M1:1:2/1\nCCCC\n+\nIIII\n@M1:1:2/2\nGGGG\n+\nIIII\n", r(out.resolve("s2.fq")));
	}

	@Test
	void demultiplexBothJoinsTwoIndexReads() throws Exception {
		w(d, "i1.fq", "@M1:1:1 1\nGGTT\n+\nIIII\n@M1:1:2 1\nGGTT\n+\nIIII\n");
		w(d, "i2.fq", "@M1:1:1 2\nTTGC\n+\nIIII\n@M1:1:2 2\nAAAA\n+\nIIII\n");
		w(d, "r1.fq", R1);
		w(d, "r2.fq", R2);
		// Cluster 1 matches: the last four bases of GAACC reverse-complement index 1's GGTT, and
		// index 2's TTGC is the first four of TTGCA. Cluster 2's AAAA index does not match.
		w(d, "bc.csv", "GAACC,TTGCA,s3\n");
		Path out = Files.createDirectories(d.resolve("out"));
		DemultiplexBoth.main(new String[] { s(d.resolve("i1.fq")), s(d.resolve("i2.fq")), s(d.resolve("r1.fq")), s(d.resolve("r2.fq")), s(d.resolve("bc.csv")), s(out), "false" });
		assertEquals("@M1:1:1/1\nAAAA\n+\nIIII\n@M1:1:1/2\nTTTT\n+\nIIII\n", r(out.resolve("s3.fq")));
	}

	@Test
	void demultiplexBoth7baseCutsInlineBarcodes() throws Exception {
		// Read 1 is 155 bases ending in the barcode ACG, and read 2 starts with N plus the seven-T
		// barcode. The output keeps 151 of read 1's bases and only the GGGG after read 2's first
		// eight, with the J qualities showing that the qualities are cut to match.
		String a = "A".repeat(152), q = "I".repeat(155);
		w(d, "r1.fq", "@M1:1:1 1\n" + a + "ACG\n+\n" + q + "\n");
		w(d, "r2.fq", "@M1:1:1 2\nNTTTTTTTGGGG\n+\nIIIIIIIIJJJJ\n");
		w(d, "bc.csv", "xACG,xTTTTTTT,s4\n");
		Path out = Files.createDirectories(d.resolve("out"));
		DemultiplexBoth7base.main(new String[] { s(d.resolve("r1.fq")), s(d.resolve("r2.fq")), s(d.resolve("bc.csv")), s(out), "false" });
		assertEquals("@M1:1:1\n" + a.substring(1) + "\n+\n" + q.substring(4) + "\n@M1:1:1\nGGGG\n+\nJJJJ\n", r(out.resolve("s4.fq")));
	}

	@Test
	void demultiplexOneCutsBarcodeAtEndOfRead1() throws Exception {
		// The barcode ACG at the end of read 1 is cut along with its JJJ qualities, and read 2 is
		// kept whole.
		w(d, "r1.fq", "@M1:1:1 1\nTTTTACG\n+\nIIIIJJJ\n");
		w(d, "r2.fq", "@M1:1:1 2\nGGGG\n+\nIIII\n");
		w(d, "bc.csv", "ACG,s5\n");
		Path out = Files.createDirectories(d.resolve("out"));
		DemultiplexOne.main(new String[] { s(d.resolve("r1.fq")), s(d.resolve("r2.fq")), s(d.resolve("bc.csv")), s(out), "false" });
		assertEquals("@M1:1:1\nTTTT\n+\nIIII\n@M1:1:1\nGGGG\n+\nIIII\n", r(out.resolve("s5.fq")));
	}

	@Test
	void contentMappingPivotsWellsByProbe() throws Exception {
		// Output goes to G1.csv, named after the well prefix before the first '-', with one column
		// per probe. A cell is mismatch in brackets, then count, then shared in brackets, so 1.5,
		// 20 and 7 give (1.5)20(7) and the score is not shown. B01 has no fields and gets a single
		// space.
		w(d, "map.tsv", "well\tprobe\tcount\tmismatch\tscore\tshared\nG1-plate1-A01\tKIR2DL1\t20\t1.5\t300\t7\nG1-plate1-B01\n");
		Path out = Files.createDirectories(d.resolve("out"));
		ContentMapping.main(new String[] { s(d.resolve("map.tsv")), s(out) });
		assertEquals("Sample,KIR2DL1,\nG1-plate1-A01,(1.5)20(7),\nG1-plate1-B01, ,\n", r(out.resolve("G1.csv")));
	}
}
