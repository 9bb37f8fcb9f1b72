/*
 * Holds the 5' and 3' flanking sequences of one SNP position; MapSnps fills it from its amplicon
 * file.
 */
package bridaVo;

public class FlankingSeq {
	String seq5End;
	String seq3End;
	
	public String getSeq5End() {
		return seq5End;
	}
	public void setSeq5End(String seq5End) {
		this.seq5End = seq5End;
	}
	public String getSeq3End() {
		return seq3End;
	}
	public void setSeq3End(String seq3End) {
		this.seq3End = seq3End;
	}
}
