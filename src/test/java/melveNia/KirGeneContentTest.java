/*
 * Runs the KIR gene-content tools on five haplotypes with fixed gene copy numbers. EncodeHapType
 * writes each haplotype as a string of gene symbols, and ResolveGeneContent pairs them into
 * diploid keys and ambiguity groups. CompareKeyForGeneContent matches cell calls to a key, and
 * ResolveGeneContentByRatio splits ambiguous calls by copy ratios. Each tool's output file is the
 * next tool's input, so the chain test must run them in this order. The static stdout and p
 * helpers are shared with KirFileToolsTest.
 */
package melveNia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KirGeneContentTest {
	/**
	 * Rows give the haplotype name, a frequency and copy numbers per gene column, and 2DL5 and
	 * 2DS3/5 appear twice. Adup is A with two copies each of 3DL1 and 2DS4.
	 */
	static final String HAPS = "Name,Freq,3DL3,2DS2,2DL2,2DL3,2DL5,2DS3/5,2DP1,2DL1,3DP1,2DL4,3DL1,3DS1,2DL5,2DS3/5,2DS1,2DS4,3DL2\n"
			+ "A,0.5,1,,,1,,,1,1,1,1,1,,,,,1,1\n" + "B,0.1,1,1,1,,1,1,1,1,1,1,,1,1,1,1,,1\n"
			+ "AB,0.1,1,,,1,,,1,1,1,1,,1,1,1,1,,1\n" + "BA1,0.2,1,1,1,,1,1,1,1,1,1,1,,,,,1,1\n"
			+ "Adup,0.1,1,,,1,,,1,1,1,1,2,,,,,2,1\n";
	/**
	 * One letter per gene name; the key header later follows this order.
	 */
	static final String SYMBOLS = "2DL1\tA\n2DL2\tB\n2DL3\tC\n2DL4\tD\n2DL5\tE\n2DP1\tF\n2DS1\tG\n2DS2\tH\n2DS3/5\tI\n"
			+ "2DS4\tJ\n3DL1\tK\n3DL2\tL\n3DL3\tO\n3DP1\tP\n3DS1\tQ\n";
	/**
	 * Each haplotype is its letters, repeated by copy number, in column order. A is 3DL3 O, 2DL3
	 * C, 2DP1 F, 2DL1 A, 3DP1 P, 2DL4 D, 3DL1 K, 2DS4 J, 3DL2 L, and Adup doubles K and J.
	 */
	static final String CONTENT = ">A\nOCFAPDKJL\n>B\nOHBEEIIFAPDQGL\n>AB\nOCEIFAPDQGL\n>BA1\nOHBEIFAPDKJL\n>Adup\nOCFAPDKKJJL\n";

	interface Main {
		void run() throws Exception;
	}

	/**
	 * Captures System.out while main runs and restores it in finally, so a failing tool cannot
	 * leave System.out redirected.
	 */
	static String stdout(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	static String p(Path dir, String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	/** EncodeHapType -> ResolveGeneContent -> CompareKeyForGeneContent -> ResolveGeneContentByRatio */
	@Test
	void geneContentChain(@TempDir Path d) throws Exception {
		String sym = p(d, "sym.txt", SYMBOLS), content = d.resolve("content.txt").toString();
		EncodeHapType.main(new String[] { p(d, "haps.csv", HAPS), sym, content });
		assertEquals(CONTENT, Files.readString(d.resolve("content.txt")));

		String key = d.resolve("key.txt").toString(), amb = d.resolve("amb.txt").toString();
		ResolveGeneContent.main(new String[] { content, sym, key, amb });
		List<String> keys = Files.readAllLines(d.resolve("key.txt"));
		assertEquals("\t2DL1\t2DL2\t2DL3\t2DL4\t2DL5\t2DP1\t2DS1\t2DS2\t2DS3/5\t2DS4\t3DL1\t3DL2\t3DL3\t3DP1\t3DS1\t", keys.get(0));
		// Neither B nor BA1 has 2DL3, so that is the only gene marked - for the pair.
		assertTrue(keys.contains("B+BA1\t+\t+\t-\t+\t+\t+\t+\t+\t+\t+\t+\t+\t+\t+\t+\t"));
		// A+A, A+Adup and Adup+Adup have the same genes present and differ only in copy numbers,
		// so they form one group.
		assertTrue(Files.readAllLines(d.resolve("amb.txt")).contains("A+A\tA+Adup\tAdup+Adup\t"));

		// The calls use +, -, POS, NEG and digits, and list 2DS3 and 2DS5 as separate columns;
		// cell3 has ? for 2DL2.
		String calls = p(d, "calls.txt", "CellLine 2DL1 2DL2 2DL3 2DL4 2DL5 2DP1 2DS1 2DS2 2DS3 2DS4 2DS5 3DL1 3DL2 3DL3 3DP1 3DS1\n"
				+ "cell1 + - + + - + - - - + - + + + + -\n" + "cell2 POS 1 NEG 1 2 + + + + + 0 + + + + +\n"
				+ "cell3 + ? + + - + - - - + - + + + + -\n");
		String types = d.resolve("types.txt").toString();
		CompareKeyForGeneContent.main(new String[] { calls, key, types, amb });
		// cell1 matches A+A, which is in the amb.txt group, and is expected with true. cell2
		// matches B+BA1 and is expected with false. cell3's ? makes it Unknown.
		assertEquals("cell1\tA+A\ttrue\ncell2\tB+BA1\tfalse\ncell3\tUnknown\tUnknown\n", Files.readString(d.resolve("types.txt")));

		Files.createDirectory(d.resolve("ratio"));
		// cell1 has 2 copies of 2DL1, 0 of 2DS1 and 3 of 2DS4.
		p(d, "ratio/2DS1-4-002.txt", "CellLine 2DL1 2DS1 2DS4\ncell1 2 0 3\n");
		ResolveGeneContentByRatio.main(new String[] { types, content, amb, sym, d.resolve("ratio").toString(),
				d.resolve("final.txt").toString(), "false", "false" });
		List<String> result = Files.readAllLines(d.resolve("final.txt"));
		// In the A+A group only A+Adup has 2DL1 to 2DS4 copies of 2 to 3 (1+1 and 1+2), so it is
		// chosen; A+A gives 2:2 and Adup+Adup gives 2:4.
		assertEquals("cell1\tA+Adup\t0\tA+Adup\t2\t0\t2\t2\t0\t2\t0\t0\t3\t0\t0\t0\t3\t0\t2\t2\t2", result.get(1));
		assertEquals("cell2\tB+BA1\t0\tB+BA1\t2\t2\t0\t2\t3\t2\t1\t2\t1\t0\t0\t3\t1\t1\t2\t2\t2\t", result.get(2));
		// The Unknown cell is carried through without copy numbers.
		assertEquals("cell3\tUnknown\tUnknown\t", result.get(3));
	}

	@Test
	void customResolveListsAmbiguities(@TempDir Path d) throws Exception {
		String out = stdout(() -> CustomResolveGeneContent.main(new String[] { p(d, "c.txt", CONTENT), p(d, "s.txt", SYMBOLS) }));
		// Eight diploid pairs are expected to stay unresolved, the A+A group among them.
		assertTrue(out.contains("Unresloved diploid pairs 8"));
		assertTrue(out.contains("Diploid Type Ambiguity : A+A A+Adup Adup+Adup \n"));
	}

	@Test
	void geneCopiesForAmbiguity(@TempDir Path d) throws Exception {
		String out = stdout(() -> GeneCopiesForAmbiguity.main(new String[] { p(d, "c.txt", CONTENT),
				p(d, "a.txt", "A+B\tB+Adup\tAB+BA1\t\n"), p(d, "s.txt", SYMBOLS) }));
		// A+B and B+Adup differ only in 2DS4 and 3DL1, 1 copy against 2, because Adup doubles
		// both. A+B and AB+BA1 print no difference, since AB plus BA1 carries the same copies as A
		// plus B.
		assertTrue(out.contains("compare A+B with B+Adup\n** Diff 2DS4 1 2\n** Diff 3DL1 1 2\ncompare A+B with AB+BA1\ncompare B+Adup"));
	}

	@Test
	void geneNameConversion(@TempDir Path d) throws Exception {
		// Each n.csv line maps a haplotype name to a new name.
		GeneNameCoversion.main(new String[] { p(d, "in.txt", "CellLine\tType\tAmb\tMostCommon\ncell1\tA+B/AB+BA1\t1\tA+B\ncell3\tUnknown\n"),
				p(d, "n.csv", "A,cA01~tA01\nB,cB01~tB01\nAB,cA01~tB01\nBA1,cB01~tA01\n"), d.resolve("out.txt").toString() });
		// Two columns are appended: the Type value and the MostCommon value with each haplotype
		// renamed and '+' and '/' kept. The Unknown row is left as is.
		assertEquals("CellLine\tType\tAmb\tMostCommon\ncell1\tA+B/AB+BA1\t1\tA+B\tcA01~tA01+cB01~tB01/cA01~tB01+cB01~tA01\t"
				+ "cA01~tA01+cB01~tB01\ncell3\tUnknown\n", Files.readString(d.resolve("out.txt")));
	}
}
