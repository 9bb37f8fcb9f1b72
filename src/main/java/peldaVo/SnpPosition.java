/*
 * Extends AssemlyPosition with three fields for a minor base: its base string, its count and its
 * quality. The constructor hands all six arguments to the parent, so these fields stay null and 0
 * until their setters are called.
 */
package peldaVo;

public class SnpPosition extends AssemlyPosition{
	
	String minorBase;
	int minorBaseCount;
	int minorBaseQuality;
	
	public SnpPosition(int position, String maxBase, int matchCount, int misMatchCount, int averageQuality,
			int asignedQuality) {
		super(position, maxBase, matchCount, misMatchCount, averageQuality, asignedQuality);
	}

	public String getMinorBase() {
		return minorBase;
	}

	public void setMinorBase(String minorBase) {
		this.minorBase = minorBase;
	}

	public int getMinorBaseCount() {
		return minorBaseCount;
	}

	public void setMinorBaseCount(int minorBaseCount) {
		this.minorBaseCount = minorBaseCount;
	}

	public int getMinorBaseQuality() {
		return minorBaseQuality;
	}

	public void setMinorBaseQuality(int minorBaseQuality) {
		this.minorBaseQuality = minorBaseQuality;
	}

	

}
