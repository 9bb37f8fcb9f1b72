/*
 * Holds a cell line with its match and mismatch counts, and doubles as a Comparator that orders
 * notes by match count.
 */
import java.io.Serializable;
import java.util.Comparator;

public class CompareNote implements Serializable, Comparator{

	private int matchCount;
	private int mismatchCount;
    private String cellLine;

    public CompareNote(String cellLine, int matchCount, int mismatchCount){
        this.cellLine = cellLine;
        this.matchCount = matchCount;
        this.mismatchCount = mismatchCount;
    }

	/**
	 * Returns -1 when the first note has fewer matches, otherwise 1, ties included; both arguments
	 * are cast to CompareNote.
	 */
	@Override
	public int compare(Object argA, Object argB) {
		//ascending order
		return ((CompareNote)argA).getMatchCount() < ((CompareNote)argB).getMatchCount() ? -1 : 1;
	}
	
    /**
     * Two notes are equal when their match counts are equal; cell line and mismatch count are
     * ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this.getMatchCount() == ((CompareNote)obj).getMatchCount()) {
            return true;
        } else {
            return false;
        }
    }

	public String getCellLine() {
		return cellLine;
	}

	public void setCellLine(String cellLine) {
		this.cellLine = cellLine;
	}

	public int getMatchCount() {
		return matchCount;
	}

	public void setMatchCount(int matchCount) {
		this.matchCount = matchCount;
	}

	public int getMismatchCount() {
		return mismatchCount;
	}

	public void setMismatchCount(int mismatchCount) {
		this.mismatchCount = mismatchCount;
	}
	


}
