/*
 * Tests fenreTix tools that build bridge sequences joining pieces of neighbouring exons, or exon,
 * intron and exon, per allele. Each tool reads allele FASTA files and writes one output FASTA,
 * with the ten-X spacer X between joined pieces in each expected output. The shared helpers p and
 * stdout come from FenreTixExtractTest, and stdout captures the notes printed about alleles that
 * cannot be bridged. padEnd instead pads exon and bridge files with splice-site bases taken from
 * intron files.
 */
package fenreTix;

import static fenreTix.FenreTixExtractTest.p;
import static fenreTix.FenreTixExtractTest.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FenreTixBridgeTest {

	static final String X = "XXXXXXXXXX";

	@TempDir
	Path d;

	private String read(String name) throws Exception {
		return Files.readString(d.resolve(name));
	}

	private static String n(String base, int count) {
		return base.repeat(count);
	}

	@Test
	void generateBridge23TrimsEightyBasesOffEachSide() throws Exception {
		// Exon 2 keeps what lies after its first 80 bases (CCCGG) and exon 3 what lies before its
		// last 80 (TTTT). DRB1*02:01 has no exon 3 and is reported, and the sudo allele is left
		// out even though both exons have it.
		p(d, "in/DRB1-exon2.fa", ">DRB1*01:01\n" + n("A", 80) + "CCCGG\n>DRB1*02:01\n" + n("A", 81) + "\n>DRB1*01sudo\n" + n("A", 81) + "\n");
		p(d, "in/DRB1-exon3.fa", ">DRB1*01:01\nTTTT" + n("G", 80) + "\n>DRB1*01sudo\n" + n("G", 81) + "\n");
		Files.createDirectory(d.resolve("out"));
		String out = stdout(() -> GenerateBridge23.main(new String[] { d.resolve("in").toString(), d.resolve("out").toString(), "DRB1" }));
		assertEquals(">DRB1*01:01\nCCCGG" + X + "TTTT\n", read("out/DRB1-bridge23.fa"));
		assertTrue(out.contains("DRB1*02:01 no exon3"), out);
	}

	@Test
	void generateMICAbridge23() throws Exception {
		// For MICA, the last two bases of exon 2 (after 67) and the first two of exon 3 (before
		// 159 trailing bases) are joined, giving CC, X, GG.
		p(d, "in/MICA-exon2.fa", ">MICA*001\n" + n("A", 67) + "CC\n");
		p(d, "in/MICA-exon3.fa", ">MICA*001\nGG" + n("T", 159) + "\n");
		Files.createDirectory(d.resolve("out"));
		GenerateMICAbridge23.main(new String[] { d.resolve("in").toString(), d.resolve("out").toString(), "MICA" });
		assertEquals(">MICA*001\nCC" + X + "GG\n", read("out/MICA-bridge23.fa"));
	}

	/** A shorter exon 4 is cut at the same index as the first allele's. */
	@Test
	void generateMICAbridge45() throws Exception {
		// MICA*001's exon 4 is 95 bases, and bases 27 to 29 (CCC) are kept. MICA*002's is two
		// bases shorter, yet the same 27 to 29 slice gives CGG instead of its lone C. Exon 5 keeps
		// its first two bases, TT or TC.
		p(d, "in/MICA-exon4.fa", ">MICA*001\n" + n("A", 27) + "CCC" + n("G", 65) + "\n>MICA*002\n" + n("A", 27) + "C" + n("G", 65) + "\n");
		p(d, "in/MICA-exon5.fa", ">MICA*001\nTT" + n("A", 32) + "\n>MICA*002\nTC" + n("A", 32) + "\n");
		Files.createDirectory(d.resolve("out"));
		stdout(() -> GenerateMICAbridge45.main(new String[] { d.resolve("in").toString(), d.resolve("out").toString(), "MICA" }));
		assertEquals(">MICA*001\nCCC" + X + "TT\n>MICA*002\nCGG" + X + "TC\n", read("out/MICA-bridge45.fa"));
	}

	@Test
	void generateExon67BorrowsExon7ThroughThePadFile() throws Exception {
		// A*02 has no exon 7, so the pad line A*02 7 A*01 lends it A*01's TTT. A*03 has no pad
		// entry, so it is left out and listed under No exon 7.
		p(d, "in/A-exon6.fa", ">A*01\nAAA\n>A*02\nCCC\n>A*03\nGGG\n");
		p(d, "in/A-exon7.fa", ">A*01\nTTT\n");
		String pad = p(d, "pad.txt", "A*02 7 A*01\n");
		Files.createDirectory(d.resolve("out"));
		String out = stdout(() -> GenerateExon67.main(new String[] { d.resolve("in").toString(), d.resolve("out").toString(), "A", pad }));
		assertEquals(">A*01\nAAA" + X + "TTT\n>A*02\nCCC" + X + "TTT\n", read("out/A-exon67.fa"));
		assertTrue(out.contains("No exon 7: \nA*03\n"), out);
	}

	@Test
	void generateACbridge68BorrowsTheClosestIntron() throws Exception {
		// A*01:02 has no intron 7 record, so it borrows the one from A*01:01, and the log shows
		// that mapping. Only the trailing 125 bases of the 130-base intron appear, placed straight
		// after the exon 6 to 7 join with no second spacer, followed by exon 8.
		String exon67 = p(d, "e67.fa", ">A*01:01\nAAA" + X + "TTT\n>A*01:02\nCCC" + X + "TTT\n");
		String intron7 = p(d, "i7.fa", ">A*01:01\nGGGGG" + n("C", 125) + "\n");
		String exon8 = p(d, "e8.fa", ">A*01:01\nTA\n>A*01:02\nTC\n");
		String out = stdout(() -> GenerateACbridge68.main(new String[] { exon67, intron7, exon8, d.toString(), "A" }));
		assertEquals(">A*01:01\nAAA" + X + n("C", 125) + "TA\n>A*01:02\nCCC" + X + n("C", 125) + "TC\n", read("A-bridge68.fa"));
		assertTrue(out.contains("A*01:02 -> A*01:01"), out);
	}

	@Test
	void generateDPB1bridge45JoinsExon4IntronPiecesAndExon5() throws Exception {
		String exon4 = p(d, "e4.fa", ">DPB1*01:01\nAC\n>DPB1*02:01\nAG\n");
		String exon5 = p(d, "e5.fa", ">DPB1*01:01\nCA\n>DPB1*02:01\nCC\n>DPB1*03:01\nCT\n");
		// The 266-base intron 4 is split into its first 62 and last 204 bases with X between, and
		// exon 4 and exon 5 go on either side. DPB1*02:01 borrows DPB1*01:01's intron, while
		// DPB1*03:01, which has only exon 5, is reported and left out.
		String intron4 = p(d, "i4.fa", ">DPB1*01:01\n" + n("G", 62) + n("T", 204) + "\n");
		String out = stdout(() -> GenerateDPB1bridge45.main(new String[] { exon4, exon5, intron4, d.toString(), "DPB1" }));
		String intron = n("G", 62) + X + n("T", 204);
		assertEquals(">DPB1*01:01\nAC" + intron + "CA\n>DPB1*02:01\nAG" + intron + "CC\n", read("DPB1-bridge45.fa"));
		assertTrue(out.contains("DPB1*02:01 -> DPB1*01:01\n") && out.contains("No intron DPB1*03:01\n"), out);
	}

	/** GT/AG by default; A*02 has a GC...AC intron 1. */
	@Test
	void padEndAddsSpliceBases() throws Exception {
		// Each exon gains the first two bases of the following intron, and from exon 2 on the last
		// two of the preceding intron go in front. So A*02's GC...AC intron 1 makes exon 1 ATCGC
		// and starts exon 2 with AC. The bridge file gets intron 2's GT before X and its AG after.
		// A-other.fa is an unknown kind, so it is reported and not written.
		p(d, "introns/A-intron1.fa", ">A*01\nGTAAAAG\n>A*02\nGCAAAAC\n");
		p(d, "introns/A-intron2.fa", ">A*01\nGTCCCAG\n>A*02\nGTCCCAG\n");
		p(d, "rs/A-exon1.fa", ">A*01\nATG\n>A*02\nATC\n");
		p(d, "rs/A-exon2.fa", ">A*01\nCCC\n>A*02\nGGG\n");
		p(d, "rs/A-bridge23.fa", ">A*01\nCC" + X + "GG\n");
		p(d, "rs/A-other.fa", ">A*01\nCC\n");
		Files.createDirectory(d.resolve("out"));
		String out = stdout(() -> padEnd.main(new String[] { d.resolve("rs").toString(), d.resolve("introns").toString(), d.resolve("out").toString() }));
		assertEquals(">A*01\nATGGT\n>A*02\nATCGC\n", read("out/A-exon1.fa"));
		assertEquals(">A*01\nAGCCCGT\n>A*02\nACGGGGT\n", read("out/A-exon2.fa"));
		assertEquals(">A*01\nCCGT" + X + "AGGG\n", read("out/A-bridge23.fa"));
		assertTrue(out.contains("??? How to padding for A-other.fa"), out);
		assertTrue(!Files.exists(d.resolve("out/A-other.fa")));
	}

	/** No intron 2 file: the default GT follows exon 2. */
	@Test
	void padEndUsesDefaultBasesWithoutIntronRecord() throws Exception {
		// Intron 1 is still read, giving the AG in front of exon 2.
		p(d, "introns/A-intron1.fa", ">A*01\nGTAAAAG\n");
		p(d, "rs/A-exon2.fa", ">A*01\nCCC\n");
		Files.createDirectory(d.resolve("out"));
		stdout(() -> padEnd.main(new String[] { d.resolve("rs").toString(), d.resolve("introns").toString(), d.resolve("out").toString() }));
		assertEquals(">A*01\nAGCCCGT\n", read("out/A-exon2.fa"));
	}
}
