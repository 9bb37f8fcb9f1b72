/*
 * Holds a cell line with its match and mismatch counts, and orders such records by match count.
 */
package misc;

import java.io.Serializable;
import java.util.Comparator;

public class CompareNote implements Serializable, Comparator{

	private int matchCount;
	private int mismatchCount;
	private String cellLine;

	public CompareNote(String cellLine, int matchCount, int mismatchCount) {
		this.cellLine = cellLine;
		this.matchCount = matchCount;
		this.mismatchCount = mismatchCount;
	}

	/**
	 * Sorts ascending by match count; equal counts return 1, placing argA after argB.
	 */
	@Override
	public int compare(Object argA, Object argB) {
		return ((CompareNote)argA).getMatchCount() < ((CompareNote)argB).getMatchCount() ? -1 : 1;
	}

	/**
	 * Equality rests on match count alone, ignoring cell line and mismatch count; an argument that
	 * is not a CompareNote throws ClassCastException.
	 */
	public boolean equals(Object obj){
		if(this.getMatchCount() == ((CompareNote)obj).getMatchCount())
			return true;
		
		return false;
	}

	// getter, setter
	
	public String getCellLine() {
		return cellLine;
	}

	public void setCellLine(String cellLine) {
		this.cellLine = cellLine;
	}

	public int getMatchCount(){
		return this.matchCount; 	
	}
	public void setMatchCount(int matchCount) {
		this.matchCount = matchCount;
	}
	public int getMismatchCount(){
		return this.mismatchCount; 	
	}

	public void setMismatchCount(int mismatchCount) {
		this.mismatchCount = mismatchCount;
	}
}
