/*
 * Holds one stretch as a mutable start and end; the constructor sets both, and nothing here checks
 * that start is not past end.
 */
package fileOperation;

/**
 * A stretch of a sequence, from matchStart to matchEnd.
 */
public class MatchUnit {

	private int matchStart;
	private int matchEnd;

	public MatchUnit(int start, int end) {
		this.matchStart = start;
		this.matchEnd = end;
	}

	public int getMatchStart() {
		return matchStart;
	}

	public void setMatchStart(int matchStart) {
		this.matchStart = matchStart;
	}

	public int getMatchEnd() {
		return matchEnd;
	}

	public void setMatchEnd(int matchEnd) {
		this.matchEnd = matchEnd;
	}
}
