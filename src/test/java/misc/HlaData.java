package misc;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A small HLA-A set: four alleles of one 200-base sequence. 0201 and 0401 differ from 0101 at the
 * 3' end of primer p1 (bases 28-30), so p1 binds only 0101 and 0301; 0301 differs from 0101 at
 * base 121, inside the p1 read. The ambiguity 0101+0201 vs 0301+0401 is resolved by p1 only.
 */
public class HlaData {

	/**
	 * The allele tests depend on where the copies differ from S. In 0-based indices, 0201 and 0401
	 * change 27-29, 0301 changes 120 and 0401 also changes 140. p1 covers 10-29 and p2 covers
	 * 150-169.
	 */
	public static final String S = "GCTAAAGACAATTACATAACATACACGTCAGCACGAAACTTGTTGGCCCAGTGTGAATCGCTTAAGGGTTAAGTAAGTGTG"
			+ "ATGCATACGCCTTTACTTGCTGTGTCCACCCCATCGGACTGGCATTTTTATTACACTCAGAAACAGAACTCGGGTAATTTTGACAGGTCACGC"
			+ "AGAGGCGCGCCCTCCTGAAGTGCGTG";

	/**
	 * Each listed 0-based index moves one step along A→C→G→T→A, so the copy always differs there.
	 * A base outside ACGT makes indexOf return -1 and charAt throw.
	 */
	static String mut(int... pos) {
		char[] s = S.toCharArray();
		for (int p : pos)
			s[p] = "CGTA".charAt("ACGT".indexOf(s[p]));
		return new String(s);
	}

	public static void write(Path dir) throws Exception {
		Files.writeString(dir.resolve("align.txt"), "A*0101 " + S + "\nA*0201 " + mut(27, 28, 29) + "\nA*0301 " + mut(120)
				+ "\nA*0401 " + mut(27, 28, 29, 140) + "\n");
		Files.writeString(dir.resolve("amb.txt"), "A*0101+A*0201,A*0301+A*0401\n");
		// p1 is bases 11-30, so its 3' end is the three bases changed in 0201 and 0401. p2 is
		// bases 151-170, which is the same in all four alleles.
		Files.writeString(dir.resolve("primers.csv"), "p1," + S.substring(10, 30) + "\np2," + S.substring(150, 170) + "\n");
		Files.writeString(dir.resolve("sym.txt"), "A*0102,A*0101\n");
	}
}
