package melveNia;

/**
 * One rule position: amplicon name, position on it and the bases looked for, from a rule token
 * such as "2DL2-001_157-AG".
 */
public class AmpliconPosition {
	String amplicon;
	int position;
	String bases;
	public String getAmplicon() {
		return amplicon;
	}
	public void setAmplicon(String amplicon) {
		this.amplicon = amplicon;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public String getBases() {
		return bases;
	}
	public void setBases(String bases) {
		this.bases = bases;
	}
	/**
	 * Rebuilds the rule token: amplicon "2DL2-001", position 157 and bases "AG" give
	 * "2DL2-001_157-AG".
	 */
	public String toString() {
		return amplicon + "_" + position + "-" + bases;
	}

}
