/*
 * Holds one gene name with a copy count and a firm flag, all read and changed through plain
 * accessors.
 */
package melveNia;

public class GeneCopy {
	String gene;
	int numCopy;
	boolean isFirm;
	
	
	
	/**
	 * A new copy has count -1 and is not firm until the setters are called.
	 */
	public GeneCopy(String gene) {
	
		this.gene = gene;
		this.numCopy = -1;
		this.isFirm = false;

	}



	public boolean isFirm() {
		return isFirm;
	}



	public void setFirm(boolean isFirm) {
		this.isFirm = isFirm;
	}



	public String getGene() {
		return gene;
	}



	public void setGene(String gene) {
		this.gene = gene;
	}



	public int getNumCopy() {
		return numCopy;
	}



	public void setNumCopy(int numCopy) {
		this.numCopy = numCopy;
	}
	
}
