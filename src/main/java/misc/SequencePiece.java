package misc;

/**
 * A named stretch of a sequence (amplicon, exon/intron, masked region), 1-based start and end.
 */
public class SequencePiece {

	private String name;
	/**
	 * 1-based, and nothing here checks that start is at most end.
	 */
	private int start;
	private int end;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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
}
