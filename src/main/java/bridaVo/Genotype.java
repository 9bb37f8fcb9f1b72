/*
 * Mutable holder for one genotype call: the genotype string, flags for missing data, ambiguity and
 * perfect match, three counts and a modified date kept as text. It has no logic beyond getters and
 * setters.
 */
package bridaVo;

public class Genotype {
	
	private boolean isMissingData;
	private String genotype;
	/**
	 * The counts are Integer rather than int, so they read as null until set, while the boolean
	 * flags default to false.
	 */
	private Integer tightScoreCount;
	private boolean isAmbiguity;
	private boolean isPerfectMatch;


	private Integer lowQCount;
	private Integer posReqCheckCount;
	private String genotypeModifiedDate;	
	
	public String getGenotypeModifiedDate() {
		return genotypeModifiedDate;
	}


	public void setGenotypeModifiedDate(String genotypeModifiedDate) {
		this.genotypeModifiedDate = genotypeModifiedDate;
	}


	public boolean isPerfectMatch() {
		return isPerfectMatch;
	}


	public void setPerfectMatch(boolean isPerfectMatch) {
		this.isPerfectMatch = isPerfectMatch;
	}


	public boolean isMissingData() {
		return isMissingData;
	}


	public void setMissingData(boolean isMissingData) {
		this.isMissingData = isMissingData;
	}


	public String getGenotype() {
		return genotype;
	}


	public void setGenotype(String genotype) {
		this.genotype = genotype;
	}


	public Integer getTightScoreCount() {
		return tightScoreCount;
	}


	public void setTightScoreCount(Integer tightScoreCount) {
		this.tightScoreCount = tightScoreCount;
	}


	public boolean isAmbiguity() {
		return isAmbiguity;
	}


	public void setAmbiguity(boolean isAmbiguity) {
		this.isAmbiguity = isAmbiguity;
	}


	public Integer getLowQCount() {
		return lowQCount;
	}


	public void setLowQCount(Integer lowQCount) {
		this.lowQCount = lowQCount;
	}


	public Integer getPosReqCheckCount() {
		return posReqCheckCount;
	}


	public void setPosReqCheckCount(Integer posReqCheckCount) {
		this.posReqCheckCount = posReqCheckCount;
	}

}
