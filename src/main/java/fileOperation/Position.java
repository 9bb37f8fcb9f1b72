package fileOperation;

/**
 * Holds the base call at one index: the two most frequent bases, their counts, and a changed flag.
 * All setters store their values without checks.
 */
public class Position {
	int index;
	char majorBase;
	char minorBase;
	int majorBaseCount;
	int minorBaseCount;
	boolean changed;

	/**
	 * @return the changed
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * @param changed
	 *            the changed to set
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @param index
	 *            the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * @return the majorBase
	 */
	public char getMajorBase() {
		return majorBase;
	}

	/**
	 * @param majorBase
	 *            the majorBase to set
	 */
	public void setMajorBase(char majorBase) {
		this.majorBase = majorBase;
	}

	/**
	 * @return the minorBase
	 */
	public char getMinorBase() {
		return minorBase;
	}

	/**
	 * @param minorBase
	 *            the minorBase to set
	 */
	public void setMinorBase(char minorBase) {
		this.minorBase = minorBase;
	}

	/**
	 * @return the majorBaseCount
	 */
	public int getMajorBaseCount() {
		return majorBaseCount;
	}

	/**
	 * @param majorBaseCount
	 *            the majorBaseCount to set
	 */
	public void setMajorBaseCount(int majorBaseCount) {
		this.majorBaseCount = majorBaseCount;
	}

	/**
	 * @return the minorBaseCount
	 */
	public int getMinorBaseCount() {
		return minorBaseCount;
	}

	/**
	 * @param minorBaseCount
	 *            the minorBaseCount to set
	 */
	public void setMinorBaseCount(int minorBaseCount) {
		this.minorBaseCount = minorBaseCount;
	}
}
