/*
 * Mutable holder for two strings, the bases at the beginning and at the end of an intron, with
 * getters and setters to read and replace them.
 */
package fenreTix;

public class IntronBoundary {

	String beginningBases;
	
	String endingBases;

	public IntronBoundary(String beginningBases, String endingBases){
		this.beginningBases = beginningBases;
		this.endingBases = endingBases;
	}
	
	
	
	public String getBeginningBases() {
		return beginningBases;
	}

	public void setBeginningBases(String beginningBases) {
		this.beginningBases = beginningBases;
	}

	public String getEndingBases() {
		return endingBases;
	}

	public void setEndingBases(String endingBases) {
		this.endingBases = endingBases;
	}
	
	
}
