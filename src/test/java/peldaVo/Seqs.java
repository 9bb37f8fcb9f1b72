package peldaVo;

import java.util.Random;

/** Made-up DNA for the tests that run cross_match. */
final class Seqs {

	static String dna(long seed, int length) {
		Random random = new Random(seed);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++) s.append("ACGT".charAt(random.nextInt(4)));
		return s.toString();
	}

	static String rc(String s) {
		StringBuilder r = new StringBuilder();
		// Complements base by base; any character outside ACGT throws.
		for (int i = s.length() - 1; i >= 0; i--) r.append("TGCA".charAt("ACGT".indexOf(s.charAt(i))));
		return r.toString();
	}

	/** s with the base at each 0-based position changed to another base */
	static String sub(String s, int... positions) {
		char[] c = s.toCharArray();
		// A becomes C and every other base becomes A, so listing a position twice restores it.
		for (int p : positions) c[p] = c[p] == 'A' ? 'C' : 'A';
		return new String(c);
	}
}
