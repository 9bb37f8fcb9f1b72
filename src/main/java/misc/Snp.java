package misc;

/**
 * A known SNP on a gene: local name, position, dbSNP rs id, and whether it is rare.
 */
public class Snp {

	private String localName;
	private int position;
	/**
	 * The rs id is kept as the string given.
	 */
	private String rs;
	/**
	 * Reads false until set.
	 */
	private boolean rare;

	public String getLocalName() {
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getRs() {
		return rs;
	}

	public void setRs(String rs) {
		this.rs = rs;
	}

	public boolean isRare() {
		return rare;
	}

	public void setRare(boolean rare) {
		this.rare = rare;
	}
}
