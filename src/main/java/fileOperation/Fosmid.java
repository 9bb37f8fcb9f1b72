/*
 * Holds the name, phred and velvet contig counts and overall sizes, read count, and a contig sizes
 * string for one fosmid. Each field has a getter and a setter.
 */
package fileOperation;

public class Fosmid {
	/**
	 * Fields have package access, so code in fileOperation can read them without the accessors.
	 */
	String name;
	int phredContigCount;
	int phredOverallSize;
	int velvetContigCount;
	int velvetOverallSize;
	int readCount;
	/**
	 * Kept as free text; nothing here parses it or checks it against phredContigCount.
	 */
	String phredContigSizes;
	
	public String getPhredContigSizes() {
		return phredContigSizes;
	}
	public void setPhredContigSizes(String phredContigSizes) {
		this.phredContigSizes = phredContigSizes;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getPhredContigCount() {
		return phredContigCount;
	}
	public void setPhredContigCount(int phredContigCount) {
		this.phredContigCount = phredContigCount;
	}
	public int getPhredOverallSize() {
		return phredOverallSize;
	}
	public void setPhredOverallSize(int phredOverallSize) {
		this.phredOverallSize = phredOverallSize;
	}
	public int getVelvetContigCount() {
		return velvetContigCount;
	}
	public void setVelvetContigCount(int velvetContigCount) {
		this.velvetContigCount = velvetContigCount;
	}
	public int getVelvetOverallSize() {
		return velvetOverallSize;
	}
	public void setVelvetOverallSize(int velvetOverallSize) {
		this.velvetOverallSize = velvetOverallSize;
	}
	public int getReadCount() {
		return readCount;
	}
	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}
}
