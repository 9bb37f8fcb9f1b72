/*
 * Database-backed tests of three command-line tools. Each test inserts its own chromat or amplicon
 * rows through exec with fresh ids, writes FASTA inputs into a JUnit temp directory, runs the
 * tool's main and compares the whole output file. Chromat rows carry the instance's project name,
 * which is also passed to the tool, so each test expects only its own rows back. Report rows come
 * in no fixed order, so the header stays first and the remaining lines are sorted on both sides
 * before comparing. Sequences come from a seeded generator, so every run builds the same backbones
 * and reads.
 */
package fileOperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static misc.Db.exec;
import static misc.Db.id;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import misc.FileManager;

/** Project chromats read from the database, aligned with cross_match (the installed replacement). */
class CrossMatchDbTest {
	/**
	 * Root under which FileManager.getFile resolves a chromat id; only the sorting test writes
	 * here, and it removes its directories in a finally block.
	 */
	static final File STORE = new File("/home/gemsd/GeMS/GeMSFileSystem/");
	/**
	 * JUnit makes a new instance per test method, so each test gets its own project name.
	 */
	String project = "P" + id();
	Random random = new Random(7);

	/**
	 * Draws n bases from the seed-7 generator; successive calls continue one stream, so call order
	 * fixes every sequence.
	 */
	String dna(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append("ACGT".charAt(random.nextInt(4)));
		return sb.toString();
	}

	/** A chromat of the project whose good region is sequence[10, 10 + good). */
	String chromat(String good, String cellLine, String primer) throws Exception {
		// Stores 10 N bases, the good region, then 5 N bases, with good_read_end 10 + length: a
		// 100-base region gives a 115-base sequence with bounds 10..110. The report's Q20 100 and
		// default 200 appear as the 100,200 pair in every expected row.
		String c = id();
		exec("insert into core.chromat (chromat_id, sequence, good_read_start, good_read_end) values (?,?,10,?)", c, "NNNNNNNNNN" + good + "NNNNN", 10 + good.length());
		exec("insert into pcr.chromat_report_mv (chromat_id, project_name, experiment_name, coordinate, cell_line_name, seq_primer_name, base_count_q20, base_count_default)"
				+ " values (?,?,'EXP','A01',?,?,100,200)", c, project, cellLine, primer);
		return c;
	}

	static String revComp(String s) {
		// Complements through lowercase so a base swapped once is not swapped back, then
		// uppercases: "AACG" reverses to "GCAA", becomes "cgtt" and returns "CGTT".
		return new StringBuilder(s).reverse().toString().replace('A', 't').replace('T', 'a').replace('C', 'g').replace('G', 'c').toUpperCase();
	}

	static String[] sortedLines(Path f) throws Exception {
		// The first line is the header and stays in place; only the data lines are sorted.
		String[] lines = Files.readString(f).split("\n");
		Arrays.sort(lines, 1, lines.length);
		return lines;
	}

	@Test
	void crossMatchEndSeqReportsMatchedRegions(@TempDir Path dir) throws Exception {
		String bb = dna(300);
		Path backbone = Files.writeString(dir.resolve("mhc.fa"), ">rhesusMHC\n" + bb + "\n");
		// The forward read is bb[50,150) and is expected at 51..150, one-based and inclusive; the
		// reverse read covers bb[60,160) and is still reported in backbone coordinates as 61..160.
		String fwd = chromat(bb.substring(50, 150), null, null), rev = chromat(revComp(bb.substring(60, 160)), null, null);
		// A random 100-base read is expected as NoMatch, and a 20-base good region as LowQ with a
		// trailing comma.
		String none = chromat(dna(100), null, null), low = chromat(dna(20), null, null);
		Path out = dir.resolve("out.csv");
		CrossMatchEndSeq.main(new String[] { backbone.toString(), project, out.toString() });
		String[] expected = { "ChromatId,Source,Coord,Q20,Q40,matchStart,matchEnd,score", fwd + ",EXP,A01,100,200,51,150,100", rev + ",EXP,A01,100,200,61,160,100",
				none + ",EXP,A01,100,200,NoMatch,-,-", low + ",EXP,A01,100,200,LowQ,-,-," };
		Arrays.sort(expected, 1, expected.length);
		assertEquals(String.join("\n", expected), String.join("\n", sortedLines(out)));
	}

	@Test
	void crossMatchSeqSortsChromatsByBackbone(@TempDir Path dir) throws Exception {
		String bb1 = dna(300), bb2 = dna(300);
		Path backbones = Files.writeString(dir.resolve("bb.fa"), ">R1_Plate1_B12\n" + bb1 + "\n>R2_Plate1_C01\n" + bb2 + "\n");
		String hit = chromat(bb2.substring(100, 200), "CL1", "M13F"), none = chromat(dna(100), "CL2", "M13R"), low = chromat(dna(20), "CL3", "M13F");
		try {
			for (String c : new String[] { hit, none, low }) {
				// Files.writeString doesn't create parent directories, so they are made first.
				FileManager.getFile(c, STORE).getParentFile().mkdirs();
				Files.writeString(FileManager.getFile(c, STORE).toPath(), "ab1 " + c);
			}
			Path out = dir.resolve("out.csv"), root = Files.createDirectories(dir.resolve("out"));
			// Expected copies land under root in a folder named for the matching backbone header,
			// or noMatch or lowQuality, with the file named cellLine_primer.
			CrossMatchSeq.main(new String[] { backbones.toString(), project, root.toString(), out.toString(), "Plate1" });
			String[] expected = { "ChromatId,Source,Coord,Seq primer,Q20,Q40,Positive,score,possible,", hit + ",CL1,A01,M13F,100,200,R2_Plate1_C01,100,",
					none + ",CL2,A01,M13R,100,200,NoMatch,-,", low + ",CL3,A01,M13F,100,200,LowQ,-," };
			Arrays.sort(expected, 1, expected.length);
			assertEquals(String.join("\n", expected), String.join("\n", sortedLines(out)));
			assertEquals("ab1 " + hit, Files.readString(root.resolve("R2_Plate1_C01/chromat_dir/CL1_M13F")));
			assertEquals("ab1 " + none, Files.readString(root.resolve("noMatch/chromat_dir/CL2_M13R")));
			assertEquals("ab1 " + low, Files.readString(root.resolve("lowQuality/chromat_dir/CL3_M13F")));
		} finally {
			// Runs even when an assertion fails, deleting the directory built from the id's first
			// character and its next three characters.
			for (String c : new String[] { hit, none, low }) FileManager.delete(new File(STORE, c.substring(0, 1) + "/" + c.substring(1, 4)));
		}
	}

	@Test
	void getAmpliconSequencesWritesFasta(@TempDir Path dir) throws Exception {
		String amp = "AMP" + id();
		// Only the first name exists in the table; the second is expected as a header followed by
		// an empty line.
		exec("insert into pcr.amplicon (amplicon_id, name, sequence) values (?,?,'ACGTTGCA')", id(), amp);
		Path in = Files.writeString(dir.resolve("names.txt"), amp + "\nNOPE" + amp + "\n");
		Path out = dir.resolve("amp.fa");
		GetAmpliconSequences.main(new String[] { in.toString(), out.toString() });
		assertEquals(">" + amp + "\nACGTTGCA\n>NOPE" + amp + "\n", Files.readString(out));
	}
}
