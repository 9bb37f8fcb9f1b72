/*
 * Holds the settings for one locus and exon: the names, a major flag, a start number, primer
 * difference positions to ignore and other type names.
 */
package fileOperation;

import java.util.ArrayList;
import java.util.List;

public class LocusExon {

	String locus;
	String exon;
	boolean isMajor;
	int startNumber;
	
	List<Integer> IgnoredPrimerDiffPositions;
	List<String> otherTypeNames;
	
	
	public LocusExon(String locus,String exon,boolean isMajor,int startNumber){
		this.locus=locus;
		this.exon=exon;
		this.isMajor=isMajor;
		this.startNumber=startNumber;
		// Both lists start empty so the add methods work right after construction. The getters
		// return these same lists, so changes made by callers show up here.
		this.IgnoredPrimerDiffPositions=new ArrayList<Integer>();
		this.otherTypeNames=new ArrayList<String>();
		
	}
	
	public int getStartNumber() {
		return startNumber;
	}

	public void setStartNumber(int startNumber) {
		this.startNumber = startNumber;
	}

	public List<String> getOtherTypeNames(){
		return otherTypeNames;
	}
	
	public void addOtherTypeNames(String name){
		otherTypeNames.add(name);
	}
	
	public List<Integer> getIgnoredPrimerDiffPositions() {
		return IgnoredPrimerDiffPositions;
	}

	public void addIgnoredPrimerDiffPositions(Integer pos) {
		this.IgnoredPrimerDiffPositions.add(pos);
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

	public boolean isMajor() {
		return isMajor;
	}

	public void setMajor(boolean isMajor) {
		this.isMajor = isMajor;
	}
	
	
	
	
}
