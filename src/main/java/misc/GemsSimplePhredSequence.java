package misc;

import java.io.Serializable;

public class GemsSimplePhredSequence implements Serializable {

	private static final char N = 'n';
	private String dna;
	private int[] quality;

	public GemsSimplePhredSequence(String dna, int[] quality) {
		this.dna = dna;
		this.quality = quality;
	}

	public int[] getQuality() {
		return quality;
	}

	public String getDNA() {
		return dna;
	}

	/**
	 * Index is 1-based, so index 1 reads quality[0]; 0 throws.
	 */
	public int getQualityAt(int index) {
		// 1 based
		return this.quality[index - 1];
	}

	public char getDNAAt(int index) {
		// 1 based
		return this.dna.charAt(index - 1);
	}

	/**
	 * @param index
	 * @return True if there is a call here anyway. False if the base at index is
	 *         <b>'n'</b>
	 * @throws IndexOutOfBoundsException
	 *             As thrown by {@link String#charAt(int)}
	 */
	public boolean hasCallAt(int index) throws IndexOutOfBoundsException {
		// Only lowercase 'n' counts as no call; 'N' is treated as a call.
		if (getDNAAt(index) != N)
			return true;
		return false;
	}

	public int length() {
		return dna.length();
	}
}
