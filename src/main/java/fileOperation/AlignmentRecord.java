/*
 * Carries one type's alignment figures in private fields that are written only through setters.
 * The class has no getters and no logic, so it neither reads nor checks what it is given, and any
 * field left unset keeps its Java default of 0, false or null.
 */
package fileOperation;

import java.util.List;
import java.util.Map;

/**
 * One type's alignment summary, as ParseFastaByHapType10 and 11 build it for the alignment output.
 */
public class AlignmentRecord {
	private String typeName;
	private int exonSize;
	private int supportReadPairs;
	private int numPosGoodCoverage;
	private String questionPos;
	private int uniquePairs;
	private boolean primerMasked;
	private Map<Integer, Integer> coverages;
	private int coverageMax;
	private List<OneMatch> matches;
	private int readSize;

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public void setExonSize(int exonSize) {
		this.exonSize = exonSize;
	}
	public void setSupportReadPairs(int supportReadPairs) {
		this.supportReadPairs = supportReadPairs;
	}
	public void setNumPosGoodCoverage(int numPosGoodCoverage) {
		this.numPosGoodCoverage = numPosGoodCoverage;
	}
	public void setQuestionPos(String questionPos) {
		this.questionPos = questionPos;
	}
	public void setUniquePairs(int uniquePairs) {
		this.uniquePairs = uniquePairs;
	}
	public void setPrimerMasked(boolean primerMasked) {
		this.primerMasked = primerMasked;
	}
	/**
	 * Stores the caller's map itself rather than a copy, as setMatches does with its list, so
	 * later changes the caller makes to either are seen here.
	 */
	public void setCoverages(Map<Integer, Integer> coverages) {
		this.coverages = coverages;
	}
	public void setCoverageMax(int coverageMax) {
		this.coverageMax = coverageMax;
	}
	public void setMatches(List<OneMatch> matches) {
		this.matches = matches;
	}
	public void setReadSize(int readSize) {
		this.readSize = readSize;
	}
}
