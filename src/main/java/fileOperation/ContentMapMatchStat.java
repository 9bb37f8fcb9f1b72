/*
 * Holds one parsed row of a mapping result: the well, a group name taken from it, the probe, and
 * its count, shared count, mismatch and score, with a getter and setter for each.
 */
package fileOperation;

public class ContentMapMatchStat {
	public ContentMapMatchStat(String well, String gName, String probe,
			int count, int sharedCount, float mismatch, int score) {
		this.well 		= well;
		this.gName 	= gName;
		this.probe 		= probe;
		this.count 		= count;
		this.sharedCount 	= sharedCount;
		this.mismatch 	= mismatch;
		this.score 		= score;
	}
	public int getSharedCount() {
		return sharedCount;
	}
	public void setSharedCount(int sharedCount) {
		this.sharedCount = sharedCount;
	}
	/**
	 * These fields are package-private, so classes in this package can also read and write them
	 * directly.
	 */
	String well, gName, probe;
	int count, sharedCount, score;
	float mismatch;
	public String getWell() {
		return well;
	}
	public void setWell(String well) {
		this.well = well;
	}
	public String getGName() {
		return gName;
	}
	public void setGName(String gName) {
		this.gName = gName;
	}
	public String getProbe() {
		return probe;
	}
	public void setProbe(String probe) {
		this.probe = probe;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public float getMismatch() {
		return mismatch;
	}
	public void setMismatch(float mismatch) {
		this.mismatch = mismatch;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}

}
