/*
 * A mutable settings holder for matching runs: alignment thresholds, mode switches and read
 * counters, each reachable through a plain getter and setter. No setter validates or links its
 * value to another, so readsUsed may exceed totalReads and negative sizes are accepted. Fields
 * left unset keep Java defaults of zero or false. The fields are package-private, so other classes
 * in fileOperation can read or write them directly without going through the accessors.
 */
package fileOperation;

public class MatchParameters {
	/**
	 * A double rather than an int like the other thresholds, so it can hold a fractional value.
	 */
	double mismatchAllowed;
	int misPenalty;
	int matchMinScore;
	int readSize;
	boolean alignType;
	boolean primerMaskOff;
	boolean drawImage;
	boolean useHash;
	
	/**
	 * readsUsed and totalReads are stored separately and never checked against each other here.
	 */
	int readsUsed;
	int totalReads;
	
	boolean useFastMode;
	int primerSize;
	
	public int getPrimerSize() {
		return primerSize;
	}
	public void setPrimerSize(int primerSize) {
		this.primerSize = primerSize;
	}
	public boolean isUseFastMode() {
		return useFastMode;
	}
	public void setUseFastMode(boolean useFastMode) {
		this.useFastMode = useFastMode;
	}
	public int getReadsUsed() {
		return readsUsed;
	}
	public void setReadsUsed(int readsUsed) {
		this.readsUsed = readsUsed;
	}
	public int getTotalReads() {
		return totalReads;
	}
	public void setTotalReads(int totalReads) {
		this.totalReads = totalReads;
	}
	public boolean isUseHash() {
		return useHash;
	}
	public void setUseHash(boolean useHash) {
		this.useHash = useHash;
	}
	public boolean isDrawImage() {
		return drawImage;
	}
	public void setDrawImage(boolean drawImage) {
		this.drawImage = drawImage;
	}
	public boolean isPrimerMaskOff() {
		return primerMaskOff;
	}
	public void setPrimerMaskOff(boolean primerMaskOff) {
		this.primerMaskOff = primerMaskOff;
	}
	public boolean isAlignType() {
		return alignType;
	}
	public void setAlignType(boolean alignType) {
		this.alignType = alignType;
	}
	public int getReadSize() {
		return readSize;
	}
	public void setReadSize(int readSize) {
		this.readSize = readSize;
	}
	public double getMismatchAllowed() {
		return mismatchAllowed;
	}
	public void setMismatchAllowed(double mismatchAllowed) {
		this.mismatchAllowed = mismatchAllowed;
	}
	public int getMisPenalty() {
		return misPenalty;
	}
	public void setMisPenalty(int misPenalty) {
		this.misPenalty = misPenalty;
	}
	public int getMatchMinScore() {
		return matchMinScore;
	}
	public void setMatchMinScore(int matchMinScore) {
		this.matchMinScore = matchMinScore;
	}
	
	
	
	
	
	
	
	
}
