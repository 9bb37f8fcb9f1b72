/*
 * Records one difference at a position: the genotype, the kind of change and, for deletions, how
 * many bases are removed. The constructor sets all four fields, and only accessors follow.
 */
package garriLio;

/**
 * 位置+信息（删除，替换某个NT），snp类使用
 * 
 */
public class Match {

	String genotype;//何种基因型
	int position;//发生在哪个位置上
	String matchType;//替换或插入或缺失
	int deletionCount;//缺失根据deletionCount，SNPFinder需要用
	
	
	/**
	 * No field is checked, so a negative position or count is kept as given.
	 */
	public Match(String genotype, int position, String matchType,
			int deletionCount) {
		super();
		this.genotype = genotype;
		this.position = position;
		this.matchType = matchType;
		this.deletionCount = deletionCount;
	}
	public String getGenotype() {
		return genotype;
	}
	public void setGenotype(String genotype) {
		this.genotype = genotype;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public String getMatchType() {
		return matchType;
	}
	public void setMatchType(String matchType) {
		this.matchType = matchType;
	}
	public int getDeletionCount() {
		return deletionCount;
	}
	public void setDeletionCount(int deletionCount) {
		this.deletionCount = deletionCount;
	}
	
	
	
}
