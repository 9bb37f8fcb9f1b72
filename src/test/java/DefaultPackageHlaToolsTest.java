/*
 * Runs the default-package HLA primer tools on fixture files and checks what they print or write.
 * Before each test the HlaData fixtures are written into a fresh temporary folder, and some tests
 * then overwrite single inputs such as the alignment or the resolving list. Tools are called
 * through their main methods, and stdout captures what they print.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import misc.HlaData;

class DefaultPackageHlaToolsTest {

	@TempDir
	Path dir;

	/**
	 * Lets a test pass a lambda that calls a main method, which may throw checked exceptions that
	 * Runnable could not.
	 */
	interface Main {
		void run() throws Exception;
	}

	/**
	 * Redirects System.out to a buffer while main runs and restores the old stream in finally, so
	 * a failing tool still leaves later tests printing to the console; the buffer is decoded with
	 * the default charset.
	 */
	static String stdout(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@BeforeEach
	void data() throws Exception {
		HlaData.write(dir);
	}

	String p(String name) {
		return dir.resolve(name).toString();
	}

	@Test
	void testAmbiguityPrimer0620WritesBindingHaplotypes() throws Exception {
		Files.writeString(dir.resolve("resolving.csv"), "A*0101+A*0201,p1,\n");
		stdout(() -> TestAmbiguityPrimer0620.main(new String[] { "A", p("align.txt"), p("amb.txt"), p("primers.csv"), p("sym.txt"),
				p("resolving.csv"), p("out") }));
		assertEquals("p1=A*0101,A*0301,\n", Files.readString(dir.resolve("out")));
	}

	@Test
	void testAmbiguityPrimer0620BindsReversePrimerOverMaskedBases() throws Exception {
		String s = HlaData.S;
		char[] a1 = s.toCharArray();
		for (int i : new int[] { 151, 160, 168 })
			a1[i] = "CGTA".charAt("ACGT".indexOf(a1[i]));
		// A*0301 keeps the length of S but has positions 152 to 154 replaced by ***.
		Files.writeString(dir.resolve("align.txt"), "A*0101 " + new String(a1) + "\nA*0201 " + s + "\nA*0301 " + s.substring(0, 152) + "***"
				+ s.substring(155) + "\n");
		Files.writeString(dir.resolve("amb.txt"), "A*0101+A*0301\n");
		// r1 is the reverse complement of S positions 150 to 169, so its site covers the shifted
		// bases of A*0101 and the masked bases of A*0301.
		Files.writeString(dir.resolve("primers.csv"), "r1," + misc.StringUtils.revCompSeq(s.substring(150, 170)) + "\n");
		Files.writeString(dir.resolve("resolving.csv"), "A*0101+A*0301,r1,\n");
		stdout(() -> TestAmbiguityPrimer0620.main(new String[] { "A", p("align.txt"), p("amb.txt"), p("primers.csv"), p("sym.txt"),
				p("resolving.csv"), p("out") }));
		assertEquals("r1=A*0301,\n", Files.readString(dir.resolve("out")));
	}

	@Test
	void checkPrimerBindingMapSkipsPrimerWithoutBindingLine() throws Exception {
		// p9 has no line in the binding file, so the tool must report it and still go on with p1.
		Files.writeString(dir.resolve("resolving.csv"), "A*0101+A*0201,p1,p9\n");
		Files.writeString(dir.resolve("binding"), "p1=A*0101,A*0201,\n");
		String out = stdout(() -> CheckPrimerBindingMap.main(new String[] { p("amb.txt"), p("resolving.csv"), p("binding") }));
		assertTrue(out.contains("error p9"));
		assertTrue(out.contains("trouble determin which should bind A*0101+A*0201 p1"));
		assertTrue(out.contains("None bind A*0301+A*0401 p1"));
	}

	@Test
	void checkPrimerBindingMapReadsPrimerThatBindsNoHaplotype() throws Exception {
		Files.writeString(dir.resolve("resolving.csv"), "A*0101+A*0201,p1\n");
		Files.writeString(dir.resolve("binding"), "p1=\n");
		String out = stdout(() -> CheckPrimerBindingMap.main(new String[] { p("amb.txt"), p("resolving.csv"), p("binding") }));
		assertTrue(out.contains("None bind A*0101+A*0201 p1"));
	}

	@Test
	void checkResolvingTypeFlagsNotMostCommonType() throws Exception {
		Files.writeString(dir.resolve("amb2"), "A*0201+A*0101,A*0301+A*0401\n");
		Files.writeString(dir.resolve("gems"), "s1,x,A*0301+A*0401,4,5,6,7,8,9,TRUE\ns2,x,A*0201+A*0101,4,5,6,7,8,9,TRUE\n");
		String out = stdout(() -> CheckResolvingType.main(new String[] { p("gems"), p("amb2") }));
		assertEquals("Most common: A*0201+A*0101\nDouble check s1 A*0301+A*0401\n", out);
	}

	@Test
	void tempRewritesAlignmentAsFasta() throws Exception {
		// Two lines carry the same allele name; the expected file joins their sequences under one
		// header with no trailing newline.
		Files.writeString(dir.resolve("dq"), "DQB1*0201 ACGT\nDQB1*0201 AA\n");
		stdout(() -> Temp.main(new String[] { p("dq") }));
		assertEquals(">0201\nACGTAA", Files.readString(dir.resolve("dq")));
	}
}
