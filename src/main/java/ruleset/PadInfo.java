/*
 * Holds one allele's name, sequence, exon and pad allele name, plus a growing list of sample
 * names. addSampleNames appends to that list, and getSampleNames returns the same list object
 * rather than a copy.
 */
package ruleset;

import java.util.ArrayList;
import java.util.List;

public class PadInfo {
	
	String alleleName;
	/**
	 * The list starts empty, so addSampleNames works right after construction.
	 */
	List<String> sampleNames = new ArrayList<String>();
	String sequence;
	String exon;
	String padAlleleName;
	
	public PadInfo() {}
	public String getAlleleName() {
		return alleleName;
	}
	public void setAlleleName(String alleleName) {
		this.alleleName = alleleName;
	}
	public List<String> getSampleNames() {
		return sampleNames;
	}
	public void addSampleNames(String sampleName) {
		this.sampleNames.add(sampleName);
	}
	public String getSequence() {
		return sequence;
	}
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	public String getExon() {
		return exon;
	}
	public void setExon(String exon) {
		this.exon = exon;
	}
	public String getPadAlleleName() {
		return padAlleleName;
	}
	public void setPadAlleleName(String padAlleleName) {
		this.padAlleleName = padAlleleName;
	}

}
