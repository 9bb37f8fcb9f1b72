/*
 * Runs the tools that count key sequences in reads by calling grep and wc, so those commands must
 * be on the path. All the tests share READS, two read pairs whose names start with 000000, and
 * compare the written file or the printed text.
 */
package fileOperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** fileOperation tools that count sequences in reads with grep/wc, each run through its main. */
class GrepToolsHZTest extends ToolTestBase {
	/**
	 * CCCC occurs only in r1/1, and its reverse complement GGGG occurs in r1/1 and in r2/1.
	 */
	static final String READS = ">000000r1/1\nAAAACCCCGGGG\n>000000r1/2\nTTTT\n>000000r2/1\nGGGGTTTT\n>000000r2/2\nCC\n";

	@Test
	void hapTypingBuckCountsKeysInReadsCarryingTheExonKey() throws Exception {
		// The sample name CL1 comes from the part of the file name before the dash. Only pair r1
		// carries the exon key CCCC, so the hap key GGGG scores 1 even though r2 also holds GGGG.
		file("fa/CL1-47000.fa", READS);
		file("keys.txt", "KIR2DL1 CCCC x 4\n");
		file("haps.txt", "CL1 KIR2DL1-exon4ab GGGG x y\n");
		HapTypingBuck.main(args("fa", "keys.txt", "haps.txt", "out.tsv"));
		assertEquals("CL1\tKIR2DL1-exon4=1(KIR2DL1-exon4ab=1,)\t\n", read("out.tsv"));
	}

	@Test
	void hapTypingReadsTheFileOfCellLine0071() throws Exception {
		// hapTyping finds this cell line's reads under the longer KIR-0071-... file name.
		file("fa/KIR-0071-9101-9-47000.fa", READS);
		file("keys.txt", "KIR2DL1 CCCC x 4\n");
		file("haps.txt", "0071 KIR2DL1-exon4ab GGGG x y\n");
		hapTyping.main(args("fa", "keys.txt", "haps.txt", "out.tsv"));
		assertEquals("0071\tKIR2DL1-exon4=1(KIR2DL1-exon4ab=1,)\t\n", read("out.tsv"));
	}

	@Test
	void stringMatchToolsPrintTheirCounts() throws Exception {
		file("S1.fa", READS);
		// The second list line holds two sequences and the label up. StringMatch reports it as
		// KIR2DL1-up, and StringMatchForKir reports it as KIR2DL1-exonup. The 4 on the first line
		// becomes exon4.
		file("list.txt", "KIR2DL1 CCCC x 4\nKIR2DL1 AAAA GGGG x up\n");
		String out = T.out(() -> StringMatch.main(args("S1.fa", "list.txt")));
		assertTrue(out.contains("S1.\nKIR2DL1-exon4\t1\t(1, )\nKIR2DL1-up\t1\t(1, )\n"), out);
		out = T.out(() -> StringMatchForKir.main(args("S1.fa", "list.txt")));
		assertTrue(out.contains("S1.\nKIR2DL1-exon4\t1\t(1, )\nKIR2DL1-exonup\t1\t(1, )\n"), out);
	}

	@Test
	void stringSearchCountAddsReverseComplementHits() throws Exception {
		file("fa/S1-x.fa", READS);
		// The expected count of 3 is one direct CCCC hit (in r1/1) plus two GGGG hits of its
		// reverse complement (in r1/1 and r2/1).
		file("list.txt", "k1 CCCC\n");
		StringSearchCount.main(args("fa", "list.txt", "out.csv"));
		assertEquals("Sample,k1,\nS1,3,\n", read("out.csv"));
	}
}
