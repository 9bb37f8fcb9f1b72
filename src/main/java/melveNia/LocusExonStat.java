/*
 * Carries counts, per-position maps, text summaries and an int matrix for one sample, locus, exon
 * and type. Other classes fill and read it through the getters and setters or directly, since the
 * fields are package-visible. The only derived value is getDataUsedPercent, which turns the
 * dataUsed text into a whole-number percentage.
 */
package melveNia;

import java.util.List;
import java.util.Map;

public class LocusExonStat {
	/**
	 * Every int field starts at 0 and every object field at null, so a reader must handle null
	 * maps, lists and strings that no caller has set.
	 */
	int numPairsPerfect;
	int numPairsSupport;
	int numPosGoodCoverage;
	int numPairsCompletelyCoverExon;
	int exonSize;
	/**
	 * posCount and misMatchPosCount map an Integer key to an Integer count; the getters return the
	 * stored map itself, so changes through them alter this object.
	 */
	Map<Integer,Integer> posCount;
	Map<Integer,Integer> misMatchPosCount;
	List<Integer> questionPos;
	int bridgeCount ;
	String coverageString;
	String alignmentString;
	/**
	 * isDropOff and dropOffCount are set independently; nothing here keeps them consistent with
	 * each other.
	 */
	boolean isDropOff;
	int dropOffCount;
	int numPairsSupportExonA;
	int numPairsSupportExonB;
	Map<Integer,String> actualBaseMap;
	int numPairsUniqueExonA;
	int numPairsUniqueExonB;
	int numPairsUnique;
	/**
	 * dataUsed is free text; getDataUsedPercent reads only the part after the first '='.
	 */
	String dataUsed;
	/**
	 * No setter exists for baseComp, so it is assigned directly within the package; getBaseComp
	 * returns the array itself, not a copy.
	 */
	int[][] baseComp;
	String sample;
	String locus;
	String exon;
	String type;
	
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDataUsed() {
		return dataUsed;
	}
	public void setDataUsed(String dataUsed) {
		this.dataUsed = dataUsed;
	}
	public String getSample() {
		return sample;
	}
	public void setSample(String sample) {
		this.sample = sample;
	}
	public String getLocus() {
		return locus;
	}
	public void setLocus(String locus) {
		this.locus = locus;
	}
	public String getExon() {
		return exon;
	}
	public void setExon(String exon) {
		this.exon = exon;
	}
	public int getNumPairsUniqueExonA() {
		return numPairsUniqueExonA;
	}
	public void setNumPairsUniqueExonA(int numPairsUniqueExonA) {
		this.numPairsUniqueExonA = numPairsUniqueExonA;
	}
	public int getNumPairsUniqueExonB() {
		return numPairsUniqueExonB;
	}
	public void setNumPairsUniqueExonB(int numPairsUniqueExonB) {
		this.numPairsUniqueExonB = numPairsUniqueExonB;
	}
	public int getNumPairsUnique() {
		return numPairsUnique;
	}
	public void setNumPairsUnique(int numPairsUnique) {
		this.numPairsUnique = numPairsUnique;
	}
	public int getDropOffCount() {
		return dropOffCount;
	}
	public void setDropOffCount(int dropOffCount) {
		this.dropOffCount = dropOffCount;
	}
	public Map<Integer, String> getActualBaseMap() {
		return actualBaseMap;
	}
	public void setActualBaseMap(Map<Integer, String> actualBaseMap) {
		this.actualBaseMap = actualBaseMap;
	}
	public String getAlignmentString() {
		return alignmentString;
	}
	public void setAlignmentString(String alignmentString) {
		this.alignmentString = alignmentString;
	}
	public int getNumPairsSupportExonA() {
		return numPairsSupportExonA;
	}
	public void setNumPairsSupportExonA(int numPairsSupportExonA) {
		this.numPairsSupportExonA = numPairsSupportExonA;
	}
	public int getNumPairsSupportExonB() {
		return numPairsSupportExonB;
	}
	public void setNumPairsSupportExonB(int numPairsSupportExonB) {
		this.numPairsSupportExonB = numPairsSupportExonB;
	}
	public boolean isDropOff() {
		return isDropOff;
	}
	public void setDropOff(boolean isDropOff) {
		this.isDropOff = isDropOff;
	}
	public String getCoverageString() {
		return coverageString;
	}
	public void setCoverageString(String coverageString) {
		this.coverageString = coverageString;
	}
	public int getBridgeCount() {
		return bridgeCount;
	}
	public void setBridgeCount(int bridgeCount) {
		this.bridgeCount = bridgeCount;
	}
	public int getNumPairsSupport() {
		return numPairsSupport;
	}
	public void setNumPairsSupport(int numPairsSupport) {
		this.numPairsSupport = numPairsSupport;
	}
	public List<Integer> getQuestionPos() {
		return questionPos;
	}
	public void setQuestionPos(List<Integer> questionPos) {
		this.questionPos = questionPos;
	}
	public Map<Integer, Integer> getMisMatchPosCount() {
		return misMatchPosCount;
	}
	public void setMisMatchPosCount(Map<Integer, Integer> misMatchPosCount) {
		this.misMatchPosCount = misMatchPosCount;
	}
	public int getExonSize() {
		return exonSize;
	}
	public void setExonSize(int exonSize) {
		this.exonSize = exonSize;
	}
	public Map<Integer, Integer> getPosCount() {
		return posCount;
	}
	public void setPosCount(Map<Integer, Integer> posCount) {
		this.posCount = posCount;
	}
	public int getNumPairsPerfect() {
		return numPairsPerfect;
	}
	public void setNumPairsPerfect(int numPairsPerfect) {
		this.numPairsPerfect = numPairsPerfect;
	}
	public int getNumPosGoodCoverage() {
		return numPosGoodCoverage;
	}
	public void setNumPosGoodCoverage(int numPosGoodCoverage) {
		this.numPosGoodCoverage = numPosGoodCoverage;
	}
	public int getNumPairsCompletelyCoverExon() {
		return numPairsCompletelyCoverExon;
	}
	public void setNumPairsCompletelyCoverExon(int numPairsCompletelyCoverExon) {
		this.numPairsCompletelyCoverExon = numPairsCompletelyCoverExon;
	}
	public int[][] getBaseComp() {
		return baseComp;
	}
	/**
	 * Returns 100 when dataUsed is null or has no '='; otherwise it takes the text between the
	 * first and second '=', removes '%' and parses it, so 'reads=85%' gives 85. Input such as 'x='
	 * has nothing after '=' and throws ArrayIndexOutOfBoundsException, and non-numeric text throws
	 * NumberFormatException.
	 */
	public int getDataUsedPercent(){
		int percent = 100;
		if(dataUsed!=null){
			if(dataUsed.contains("=")){
				String[] items = dataUsed.split("=");
				String p = items[1].replaceAll("%", "");
				percent = Integer.parseInt(p);
			}	
		}
		return percent;
	}

	

}
