/*
 * Builds small allele FASTA and ambiguity files, runs the ruleset generators and ambiguity finders
 * on them, and checks the files they write or the lines they print. Ambiguity files list a group
 * name ending in R followed by its alleles. ruleDir sets up a DQB1 layout where two diploid pairs
 * cannot be told apart, and ambLines counts and checks the printed pair lines.
 */
package fileOperation;

import static fileOperation.T.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesetToolsTest {

	@TempDir
	Path d;

	@Test
	void generateBridgeRulesetTrimsAndGroups() throws Exception {
		// With 2 and 3, two bases are cut from each start and three from each end, so A*01 and
		// A*02 both become ACGT and form one group named after the first with R appended, while
		// A*03 stays alone.
		w(d, "A-exon23.fa", ">A*01\nxxACGTyyy\n>A*02\nzzACGTwww\n>A*03\nxxGGGGyyy\n");
		Path out = Files.createDirectories(d.resolve("out"));
		GenerateBridgeRuleset.main(new String[] { s(d.resolve("A-exon23.fa")), s(out), "2", "3" });
		assertEquals(">A*01\nACGT\n>A*02\nACGT\n>A*03\nGGGG\n", r(out.resolve("A-bridge23.fa")));
		assertEquals("A*01R\tA*01\tA*02\t\n", r(out.resolve("A-bridge23-hap-amb.txt")));
	}

	@Test
	void generateExonIntron23JoinsExonsWithIntron() throws Exception {
		// Exon 2 ends in CC and exon 3 starts with GG; A*01:02 has no intron record, yet its
		// expected exon23 and bridge use the intron of A*01:01:01:01.
		String e2 = "A".repeat(80) + "CC", e3 = "GG" + "T".repeat(80);
		w(d, "in/A-exon2.fa", ">A*01:01:01:01\n" + e2 + "\n>A*01:02\n" + e2 + "\n");
		w(d, "in/A-exon3.fa", ">A*01:01:01:01\n" + e3 + "\n>A*01:02\n" + e3 + "\n");
		w(d, "in/A-intron2.fa", ">A*01:01:01:01\nGTAA\n");
		w(d, "pad.txt", "");
		Path out = Files.createDirectories(d.resolve("out"));
		GenerateExonIntron23.main(new String[] { s(d.resolve("in")), s(out), "A", s(d.resolve("pad.txt")) });
		assertEquals(">A*01:01:01:01\n" + e2 + "GTAA" + e3 + "\n>A*01:02\n" + e2 + "GTAA" + e3 + "\n", r(out.resolve("A-exon23.fa")));
		// The bridge is the last two bases of exon 2, the intron and the first two of exon 3:
		// CC+GTAA+GG.
		assertEquals(">A*01:01:01:01\nCCGTAAGG\n>A*01:02\nCCGTAAGG\n", r(out.resolve("A-bridge.fa")));
		assertEquals("A*01:01:01:01R\tA*01:01:01:01\tA*01:02\n", r(out.resolve("A-bridge-hap-amb.txt")));
	}

	@Test
	void generateExonIntron23LeavesOutNameWithoutIntron() throws Exception {
		String e2 = "A".repeat(80) + "CC", e3 = "GG" + "T".repeat(80);
		w(d, "in/A-exon2.fa", ">A*01:01:01:01\n" + e2 + "\n>A*99:01\n" + e2 + "\n");
		w(d, "in/A-exon3.fa", ">A*01:01:01:01\n" + e3 + "\n>A*99:01\n" + e3 + "\n");
		w(d, "in/A-intron2.fa", ">A*01:01:01:01\nGTAA\n");
		w(d, "pad.txt", "");
		Path out = Files.createDirectories(d.resolve("out"));
		GenerateExonIntron23.main(new String[] { s(d.resolve("in")), s(out), "A", s(d.resolve("pad.txt")) });
		// A*99:01 has no intron and is left out of both files.
		assertEquals(">A*01:01:01:01\n" + e2 + "GTAA" + e3 + "\n", r(out.resolve("A-exon23.fa")));
		assertEquals(">A*01:01:01:01\nCCGTAAGG\n", r(out.resolve("A-bridge.fa")));
	}

	@Test
	void createExon23AmbSplitsAtBoundary() throws Exception {
		// A*01:01 and A*01:02 share the first 270 bases and differ after them; A*01:15N has 269 A
		// and then GTTCTCACACC, where its expected exon 3 begins.
		String a = "A".repeat(270);
		String special = "A".repeat(269) + "GTTCTCACACC" + "C".repeat(265);
		w(d, "e23.fa", ">A*01:01\n" + a + "C".repeat(276) + "\n>A*01:02\n" + a + "G".repeat(276) + "\n>A*01:15N\n" + special + "\n");
		Path out = Files.createDirectories(d.resolve("out"));
		CreateExon23Amb.main(new String[] { s(d.resolve("e23.fa")), s(out), "A" });
		// Identical exon 2 parts group A*01:01 with A*01:02; their exon 3 parts differ, so the
		// exon 3 group file is empty, and exon23 marks the join with ten X.
		assertEquals("A*01:01R\tA*01:01\tA*01:02\t\n", r(out.resolve("A-exon2-hap-amb.txt")));
		assertEquals("", r(out.resolve("A-exon3-hap-amb.txt")));
		assertTrue(r(out.resolve("A-exon3.fa")).endsWith(">A*01:15N\nGTTCTCACACC" + "C".repeat(265) + "\n"));
		assertTrue(r(out.resolve("A-exon23.fa")).contains(">A*01:01\n" + a + "XXXXXXXXXX" + "C".repeat(276) + "\n"));
	}

	@Test
	void crossCheckingAmbiguityReportsUngroupedTwins() throws Exception {
		// A*03 and A*04 share GG but no group lists them, so they must be reported after the file
		// name, while the listed group A*01R is not.
		w(d, "X-exon2.fa", ">A*01\nAC\n>A*02\nAC\n>A*03\nGG\n>A*04\nGG\n");
		w(d, "X-exon2-hap-amb.txt", "A*01R A*01 A*02\n");
		String out = out(() -> CrossCheckingAmbiguity.main(new String[] { s(d) }));
		assertTrue(out.startsWith("X-exon2.fa\n!!! A*0"));
		assertTrue(out.contains("A*03") && out.contains("A*04") && !out.contains("A*01R"));
	}

	/** Exon 2 groups {01,02} and {03,04}; exon 3 pairs 01 with 03 and 02 with 04. */
	private void ruleDir() throws Exception {
		w(d, "DQB1-exon2.fa", ">DQB1*01\nAA\n>DQB1*02\nAC\n>DQB1*03\nAG\n>DQB1*04\nAT\n");
		w(d, "DQB1-exon2-hap-amb.txt", "G1R DQB1*01 DQB1*02\nG2R DQB1*03 DQB1*04\n");
		w(d, "DQB1-exon3.fa", ">DQB1*01\nCA\n>DQB1*02\nCC\n>DQB1*03\nCG\n>DQB1*04\nCT\n");
		w(d, "DQB1-exon3-hap-amb.txt", "XR DQB1*01 DQB1*03\nYR DQB1*02 DQB1*04\n");
		for (String e : new String[] { "exon1", "exon4" }) {
			w(d, "DQB1-" + e + ".fa", ">DQB1*01\nGA\n>DQB1*02\nGC\n>DQB1*03\nGG\n>DQB1*04\nGT\n");
			w(d, "DQB1-" + e + "-hap-amb.txt", "ZR DQB1*01 DQB1*02 DQB1*03 DQB1*04\n");
		}
	}

	/**
	 * Each pair line must name both 01+04 and 02+03: in exon 2 either pair spans G1 and G2, in
	 * exon 3 either spans X and Y, and exons 1 and 4 put all four alleles in one group.
	 */
	private static long ambLines(String out) {
		return Arrays.stream(out.split("\n")).filter(l -> l.contains("+")).peek(l -> {
			assertTrue(l.contains("DQB1*01+DQB1*04") && l.contains("DQB1*02+DQB1*03"), l);
		}).count();
	}

	@Test
	void findDiploidAmbPrintsPairsMinorExonCannotSplit() throws Exception {
		ruleDir();
		String out = out(() -> FindDiploidAmb.main(new String[] { s(d), "unused", "DQB1", "false" }));
		assertEquals(1, ambLines(out));
	}

	@Test
	void findDiploidAmbAllPrintsPairsNoRegionCanSplit() throws Exception {
		ruleDir();
		String out = out(() -> FindDiploidAmbAll.main(new String[] { s(d), "unused", "DQB1", "false", s(d) }));
		// printed once when found and once in the final list
		assertEquals(2, ambLines(out));
	}

	@Test
	void findNewDiploidAmbLabelsPairs() throws Exception {
		// Bridges are a 140-base start, a 241-base intron and a two-base tail; A*01 and A*02
		// differ in intron, while A*03 to A*06 all use i1.
		String pa = "A".repeat(140), pb = "C".repeat(140), i1 = "G".repeat(241), i2 = "T".repeat(241);
		w(d, "A-bridge.fa", ">A*01\n" + pa + i1 + "AC\n>A*02\n" + pb + i2 + "AC\n>A*03\n" + pa + i1 + "GG\n>A*04\n" + pb + i1 + "TT\n"
				+ ">A*05\n" + pa + i1 + "TT\n>A*06\n" + pb + i1 + "GG\n");
		w(d, "A-exon2.fa", ">A*03\nAAA\n>A*04\nGGG\n>A*05\nAAA\n>A*06\nGGG\n");
		w(d, "A-exon3.fa", ">A*03\nCCC\n>A*04\nTTT\n>A*05\nTTT\n>A*06\nCCC\n");
		w(d, "A-exon23-hap-amb.txt", "");
		// s1 is homozygous and s2 pairs different introns; s3's A*03+A*04 give the same starts and
		// tails as A*05+A*06, and the same exon 2 and exon 3 sets, so that pair is named.
		w(d, "test.txt", "s1 A A*01 A*01\ns2 A A*01 A*02\ns3 A A*03 A*04\n");
		FindNewDiploidAmb.main(new String[] { s(d), s(d.resolve("o.txt")), "A", s(d.resolve("test.txt")) });
		assertEquals("s1 A A*01 A*01\thomo\ns2 A A*01 A*02\tdiffIntronPhased\ns3 A A*03 A*04\tsameIntronAmb:A*05+A*06\n", r(d.resolve("o.txt")));
	}

	@Test
	void filterDulipcatesDropsShorterNearDuplicate() throws Exception {
		w(d, "in.fa", ">c-1\nAAAAAAAAAA\n>c-2\nAAAAAAAAAAAAAAAAAAAA\n>c-3\nGGGG\n");
		// One hit: c-1 positions 1 to 10 match c-2 positions 1 to 10; c-1 is the shorter, so it is
		// dropped and logged with c-2, while c-3 passes through.
		w(d, "hits.txt", "9 0.00 0.00 0.00 c-1 1 10 (0) c-2 1 10 (10)\n");
		FilterDulipcates.main(new String[] { s(d.resolve("in.fa")), s(d.resolve("hits.txt")), s(d.resolve("o.fa")), s(d.resolve("log.csv")), "c" });
		assertEquals(">c-2\nAAAAAAAAAAAAAAAAAAAA\n>c-3\nGGGG\n", r(d.resolve("o.fa")));
		assertEquals("c-1,c-2\n", r(d.resolve("log.csv")));
	}
}
