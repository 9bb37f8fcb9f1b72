package peldaVo;

import java.util.ArrayList;
import java.util.List;

/**
 * One cross_match hit: query and target coordinates, strand, target name, percent discrepancy and
 * the discrepancies listed for the hit.
 */
public class OneMatch {
	int queryStart;
	int queryEnd;
	int targetStart;
	int targetEnd;
	boolean isReverseComp;
	String targetName;
	/**
	 * Reads 0.0 until set.
	 */
	double percentDiscrep;
	/**
	 * Made up front, so getDiscrepencies never returns null; it returns the live list.
	 */
	List<Discrepancy> discrepencies = new ArrayList<Discrepancy>();

	/**
	 * The coordinates and strand are fixed here, since there are no setters for them.
	 */
	public OneMatch(int queryStart, int queryEnd, int targetStart, int targetEnd, boolean isReverseComp) {
		this.queryStart = queryStart;
		this.queryEnd = queryEnd;
		this.targetStart = targetStart;
		this.targetEnd = targetEnd;
		this.isReverseComp = isReverseComp;
	}

	public int getQueryStart() {
		return queryStart;
	}

	public int getQueryEnd() {
		return queryEnd;
	}

	public int getTargetStart() {
		return targetStart;
	}

	public int getTargetEnd() {
		return targetEnd;
	}

	public boolean isReverseComp() {
		return isReverseComp;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public double getPercentDiscrep() {
		return percentDiscrep;
	}

	public void setPercentDiscrep(double percentDiscrep) {
		this.percentDiscrep = percentDiscrep;
	}

	public List<Discrepancy> getDiscrepencies() {
		return discrepencies;
	}

	/**
	 * Adds the given discrepancies to the list; callers call it once per discrepancy line of a hit.
	 */
	public void setDiscrepencies(List<Discrepancy> discrepencies) {
		this.discrepencies.addAll(discrepencies);
	}
}
