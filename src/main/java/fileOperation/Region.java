package fileOperation;

/**
 * A stretch of a consensus, from start to end (0-based), with the bases flanking it.
 */
public class Region {

	/**
	 * Package-visible, so code in fileOperation may set these without going through the setters.
	 */
	int start;
	int end;
	String leftFlanking;
	String rightFlanking;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public String getLeftFlanking() {
		return leftFlanking;
	}

	public void setLeftFlanking(String leftFlanking) {
		this.leftFlanking = leftFlanking;
	}

	public String getRightFlanking() {
		return rightFlanking;
	}

	public void setRightFlanking(String rightFlanking) {
		this.rightFlanking = rightFlanking;
	}
}
