/*
 * Builds a made-up type directory for three loci, writes 30 read pairs for each allele a locus
 * calls into one sample file, and runs the typing chain, every numbered ParseFastaByHapType and
 * wrapper version, and the KIR and ABC tools against it. The sequences come from one Random with
 * seed 7, and reads grows with each locus call, so the order of calls in typesAndReads fixes both
 * the sequences and the read names. Numbered versions are run through reflection, each with the
 * shared argument list cut to the length that version takes.
 */
package fileOperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import misc.StringUtils;

/**
 * The HLA typing tools, run through the installed cross_match. The type dir holds made-up alleles
 * of 246 bases; the sample carries DQA1*01:02 and DQA1*05:01 (05:01 has a 3-base deletion in
 * exon 3, so its exon is shorter) and DQB2*01:01 and DQB2*02:01. DQA1*01:01 and 01:02 are equal in
 * exon 2, where a hap-amb group joins them.
 */
class TypingHZTest extends ToolTestBase {
	/**
	 * JUnit makes a new instance for each test, so every test draws the same seed-7 sequence
	 * stream.
	 */
	final Random random = new Random(7);
	/**
	 * Gathers the read pairs of all loci for the single sample file. Its current length also
	 * serves as a unique part of each read name.
	 */
	final StringBuilder reads = new StringBuilder();

	String seq(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append("ACGT".charAt(random.nextInt(4)));
		return s.toString();
	}

	static String mut(String s, int... pos) {
		// Each listed position is shifted A→C, C→G, G→T, T→A; for example, mut("ACGT", 0) gives
		// "CCGT".
		char[] c = s.toCharArray();
		for (int p : pos)
			c[p] = "CGTA".charAt("ACGT".indexOf(c[p]));
		return new String(c);
	}

	/** Writes a type file of name/sequence pairs and 30 read pairs for each allele in calls. */
	void locus(String file, String amb, String[] alleles, String... calls) throws Exception {
		StringBuilder fa = new StringBuilder();
		// alleles alternates name and sequence, so the loop steps by 2.
		for (int i = 0; i < alleles.length; i += 2)
			fa.append('>').append(alleles[i]).append('\n').append(alleles[i + 1]).append('\n');
		file(file + ".fa", fa.toString());
		file(file + "-hap-amb.txt", amb);
		for (String call : calls) {
			String s = alleles[Arrays.asList(alleles).indexOf(call) + 1];
			for (int i = 0; i < 30; i++) {
				// reads.length() differs for every pair, and i is the last field, so no two read
				// names repeat.
				String name = ">M00116:33:000000000-A0NBFADXX:1:1101:" + reads.length() + ":" + i;
				reads.append(name).append("/1\n").append(s, 0, 151).append('\n');
				// Mate 1 is the first 151 bases and mate 2 is the reverse complement of the last
				// 151. On a 246-base allele the two mates overlap by 151 × 2 − 246 = 56 bases.
				reads.append(name).append("/2\n").append(StringUtils.revCompSeq(s.substring(s.length() - 151))).append('\n');
			}
		}
	}

	@BeforeEach
	void typesAndReads() throws Exception {
		// c5 is c with substitutions at 60 and 190. For DQA1*05:01 its bases 120-122 are removed,
		// leaving 243, which matches the 243/243 expected in stats.
		String b = seq(246), c = seq(246), d = seq(246), c5 = mut(c, 60, 190);
		// DQA1*01:01 and 01:02 share the sequence b in exon 2, and the hap-amb line groups them as
		// DQA1*01:01G.
		locus("types/DQA1-exon2", "DQA1*01:01G DQA1*01:01 DQA1*01:02\n", new String[] { "DQA1*01:01", b, "DQA1*01:02", b,
				"DQA1*05:01", mut(b, 50, 200), "DQA1*03:01", mut(b, 30, 220) }, "DQA1*01:02", "DQA1*05:01");
		String[] exon3 = { "DQA1*01:01", c, "DQA1*01:02", mut(c, 40, 210), "DQA1*05:01",
				c5.substring(0, 120) + c5.substring(123), "DQA1*03:01", mut(c, 20, 230) };
		locus("types/DQA1-exon3", "", exon3, "DQA1*01:02", "DQA1*05:01");
		locus("types/DQB1-exon3", "", new String[] { "DQB2*01:01", d, "DQB2*02:01", mut(d, 70, 180) }, "DQB2*01:01",
				"DQB2*02:01");
		file("reads/S01-L001R.fa", reads.toString());
		// Copies only the exon 3 type file into one, for the tools that take a single type
		// directory or file.
		Files.copy(dir.resolve("types/DQA1-exon3.fa"), Files.createDirectories(dir.resolve("one")).resolve("DQA1-exon3.fa"));
		Files.createDirectories(dir.resolve("out"));
	}

	@Test
	void typingChainCallsTheSampleTypes() throws Exception {
		// args leaves 2.0, -2, 80 and 151 unchanged because they match its number pattern, even
		// though 2.0 contains a dot.
		ParseFastaByHapTypeWraper.main(args("reads", "types", "out", "stats.txt", "2.0", "-2", "80", "151", "true",
				"false", "false", "false", "run1"));
		String stats = read("stats.txt");
		assertTrue(stats.contains("S01\tDQA1-exon3.fa\tDQA1*05:01\t30\t30\t243/243\t0\t30\t0\t"), stats);
		Files.createDirectories(dir.resolve("sum"));
		Files.createDirectories(dir.resolve("sum2"));
		SummarizeTypingResult.main(args("stats.txt", "types", "sum", "false", "1", "false", "false"));
		SummarizeTypingResult2.main(args("stats.txt", "types", "sum2", "false", "1", "false", "false"));
		for (String sum : new String[] { "sum/summary.txt", "sum2/summary.txt" })
			assertTrue(read(sum).contains("S01\tDQA1\texon2\tDQA1*01:01G\tDQA1*05:01\t \ttrue\t \texon3\tDQA1*01:02\t"
					+ "DQA1*05:01\t\ttrue\t \texon2+exon3\tDQA1*01:02\tDQA1*05:01\ttrue\t"), read(sum));

		// Marks exon 3 of S01 with DQA1*01:02 and DQA1*05:01. The filtered row is expected to drop
		// the blank and true fields that follow exon 2 and exon 3 in the summary.
		file("minor.txt", "S01\tDQA1\texon3\t-\t-\t-\tDQA1*01:02\tDQA1*05:01\n");
		FilterAmbTypes.main(args("sum/summary.txt", "minor.txt", "filtered.txt", "types"));
		assertEquals("S01\tDQA1\texon2\tDQA1*01:01G\tDQA1*05:01\texon3\tDQA1*01:02\tDQA1*05:01\texon2+exon3\t"
				+ "DQA1*01:02\tDQA1*05:01\ttrue\t", read("filtered.txt").split("\n")[1]);

		ExtractTypingResult.main(args("stats.txt", "types", "extract.csv"));
		assertTrue(read("extract.csv").contains("S01,DQB1-exon3.fa,DQB2*01:01,30,246/246,DQB2*02:01,30,246/246,\n"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" })
	void eachParseFastaByHapTypeVersionCountsBothAlleles(String v) throws Exception {
		String[] a = args("reads/S01-L001R.fa", "one", "out/v.txt", "out", "S01", "2.0", "-2", "80", "151", "true",
				"false", "false", "false");
		// Each version reads a different number of arguments, so Arrays.copyOf cuts the shared
		// list to n.
		int n = switch (v) { case "2" -> 3; case "3", "4", "5" -> 5; case "6" -> 10; case "7" -> 12; default -> 13; };
		Class.forName("fileOperation.ParseFastaByHapType" + v).getMethod("main", String[].class)
				.invoke(null, (Object) Arrays.copyOf(a, n));
		String out = read("out/v.txt");
		// Version 2 separates the type and its count with " : ", while the later versions use a
		// tab.
		String sep = v.equals("2") ? " : " : "\t";
		assertTrue(out.contains("DQA1*01:02" + sep + "30") && out.contains("DQA1*05:01" + sep + "30"), out);
	}

	@Test
	void parseFastaByHapType10MasksPrimerSitesWhenAsked() throws Exception {
		ParseFastaByHapType10.main(args("reads/S01-L001R.fa", "one", "out/v.txt", "out", "S01", "2.0", "-2", "80", "151",
				"false", "true", "false", "false"));
		// With primer masking on, the two counts after 30 30 drop to 196, where the older wrappers
		// report 246/246 for the same allele.
		assertTrue(read("out/v.txt").contains("DQA1*01:02\t30\t30\t196\t196\t"), read("out/v.txt"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "5", "6", "7", "8", "9" })
	void eachOlderWrapperTypesEverySample(String v) throws Exception {
		String[] a = args("reads", "one", "out", "stats.txt", "2.0", "-2", "80", "151", "false", "false", "false", "false");
		// Same cut-down of the argument list as above, for the older wrapper versions.
		int n = switch (v) { case "5" -> 4; case "6" -> 9; case "7" -> 11; default -> 12; };
		Class.forName("fileOperation.ParseFastaByHapTypeWraper" + v).getMethod("main", String[].class)
				.invoke(null, (Object) Arrays.copyOf(a, n));
		assertTrue(read("stats.txt").contains("S01\tDQA1-exon3.fa\tDQA1*01:02\t30\t30\t246/246\t"), read("stats.txt"));
	}

	@Test
	void firstVersionAndItsWrapperPrintReadPairsPerType() throws Exception {
		String out = T.out(() -> ParseFastaByHapType.main(args("reads/S01-L001R.fa", "one/DQA1-exon3.fa", "out", "x.fq")));
		assertTrue(out.contains("DQA1*01:02\t30\nDQA1*05:01\t30\n"), out);
		out = T.out(() -> ParseFastaByHapTypeWraper1.main(args("reads", "one/DQA1-exon3.fa", "out", "out")));
		assertTrue(out.contains("Typing for S01<") && out.contains("DQA1*01:02\t30\nDQA1*05:01\t30\n"), out);
	}

	@Test
	void kirSeqToolsPrintPairCountPerType() throws Exception {
		String out = T.out(() -> ParseFastaByKirSeq.main(args("reads/S01-L001R.fa", "one")));
		assertTrue(out.contains("\tDQA1*01:02\t30 pairs") && out.contains("\tDQA1*05:01\t30 pairs"), out);
		out = T.out(() -> ParseFastaByKirSeqWraper.main(args("reads", "one")));
		assertTrue(out.contains("Typing for S01") && out.contains("\tDQA1*05:01\t30 pairs"), out);
	}

	@Test
	void parseFastaByHapTypeAbcCountsPairsPerExon() throws Exception {
		// Each 400-base allele gets 15 pairs starting at 0 and 15 starting at 200. Mate 2 is the
		// reverse complement of bases start+49 to start+200, so each pair stays inside one
		// 200-base window, matching the exon 2 (1-200) and exon 3 (201-400) spans in exons.txt.
		String a = seq(400);
		// Clears the pairs that typesAndReads added, so abc.fa holds only this locus.
		reads.setLength(0);
		StringBuilder fa = new StringBuilder();
		for (String[] t : new String[][] { { "A*01:01", a }, { "A*02:01", mut(a, 100, 300) } }) {
			fa.append('>').append(t[0]).append('\n').append(t[1]).append('\n');
			for (int start = 0; start <= 200; start += 200)
				for (int i = 0; i < 15; i++) {
					String name = ">M00116:33:000000000-X:1:1101:" + reads.length() + ":" + i;
					reads.append(name).append("/1\n").append(t[1], start, start + 151).append('\n');
					reads.append(name).append("/2\n").append(StringUtils.revCompSeq(t[1].substring(start + 49, start + 200))).append('\n');
				}
		}
		file("abc/A.fa", fa.toString());
		file("abc.fa", reads.toString());
		file("exons.txt", "A 2 1 200\nA 3 201 400\n");
		ParseFastaByHapTypeABC.main(args("abc.fa", "abc", "out/abc.txt", "out", "S01", "exons.txt"));
		String out = read("out/abc.txt");
		assertTrue(out.contains("\nA*01:01\t0\t15\t200/200\t") && out.contains("\nA*02:01\t0\t15\t200/200\t"), out);
	}
}
