package peldaVo;

/**
 * One line of a canu readToTig layout: a read id, the contig id and the read's begin and end on it.
 */
public class Layout {
	String readId;
	String tigId;
	/**
	 * Begin and end are kept as read; nothing here orders them.
	 */
	int bgn;
	int end;

	public void setReadId(String readId) {
		this.readId = readId;
	}

	public void setTigId(String tigId) {
		this.tigId = tigId;
	}

	public void setBgn(int bgn) {
		this.bgn = bgn;
	}

	public void setEnd(int end) {
		this.end = end;
	}
}
