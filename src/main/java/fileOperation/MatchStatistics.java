/*
 * Holds per-exon match results: pair counts, coverage, mismatch and question positions, and
 * rendered coverage and alignment text. format() flattens the counts into one tab-separated row.
 * The exon A/B counters and bridgeCount decide whether the row uses the split "A/B" form or the
 * single totals. The map, list and String fields stay null until set, and each getter returns the
 * stored object itself, so a caller that changes a returned map or list also changes this object.
 * Every setter stores its value without checking it.
 */
package fileOperation;

import java.util.List;
import java.util.Map;

public class MatchStatistics {
	int numPairsPerfect;
	int numPairsSupport;
	int averageAmpliconSize;
	
	int numPosGoodCoverage;
	int numPairsCompletelyCoverExon;
	
	int numReads;
	
	int exonSize;
	
	Map<Integer,Integer> posCount;
	Map<Integer,Integer> misMatchPosCount;
	List<Integer> questionPos;
	
	int bridgeCount;
	
	String coverageString;
	String alignmentString;
	
	boolean isDropOff;
	
	int dropOffCount;
	
	int numPairsSupportExonA;
	int numPairsSupportExonB;
	
	Map<Integer,String> actualBaseMap;
	
	int numPairsUniqueExonA;
	int numPairsUniqueExonB;
	int numPairsUnique;
	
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

	public int getNumReads() {
		return numReads;
	}

	public void setNumReads(int numReads) {
		this.numReads = numReads;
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

	public int getAverageAmpliconSize() {
		return averageAmpliconSize;
	}

	public void setAverageAmpliconSize(int averageAmpliconSize) {
		this.averageAmpliconSize = averageAmpliconSize;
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
	
	/**
	 * Builds six tab-separated columns: support, perfect pairs, "goodCoverage/exonSize", question
	 * positions, unique pairs and bridgeCount. Any nonzero sum of the exon A/B support counts and
	 * bridgeCount switches support and unique pairs to "A/B" form. For example, A support 3, B
	 * support 2, perfect 4, coverage 90 of 100, no question positions, unique 1 and 1, and bridge
	 * 0 give "3/2\t4\t90/100\t0\t1/1\t0". With all three zero, numPairsSupport and numPairsUnique
	 * are printed instead.
	 */
	public String format() {
		String keyNumber=numPairsSupport+"";
		if(numPairsSupportExonA+numPairsSupportExonB+bridgeCount>0){
			keyNumber=numPairsSupportExonA+"/"+numPairsSupportExonB;
		}
		
		String ret = keyNumber + "\t" + 
		numPairsPerfect + "\t"+ 
		numPosGoodCoverage + "/" + exonSize+
		"\t"+formatQuestionPostion(questionPos)+"\t";
				
		if(numPairsSupportExonA+numPairsSupportExonB+bridgeCount>0){
			ret+=numPairsUniqueExonA+"/"+numPairsUniqueExonB;
		}else{
			ret+=numPairsUnique;
		}
		
		return ret+"\t"+bridgeCount;
	}	
	
	/**
	 * Returns "0" for a null or empty list. Otherwise every position is followed by a comma,
	 * including the last, so [5, 12] gives "5,12,".
	 */
	public String formatQuestionPostion(List<Integer> questionP) {
		
		if(questionP==null || questionP.size()==0) return "0";
		
		String r="";
		
		for(Integer i: questionP){
			r+=i+",";
		}
		
		
		return r;
	}

	/**
	 * Same output shape as the one-argument form, but each position is first shifted into the
	 * exon's numbering. The right-hand side is evaluated before the concatenation, so the addition
	 * is arithmetic: position 5 with start number 100 becomes "104,".
	 */
	public String formatQuestionPostion(List<Integer> questionP, LocusExon locusExon) {
		if(questionP==null || questionP.size()==0) return "0";
		
		String r="";
		
		for(Integer i: questionP){
			r+=i+locusExon.getStartNumber()-1+",";
		}
		
		
		return r;
	} 
	
	
	
	
	
}
