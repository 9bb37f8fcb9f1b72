/*
 * Holds one diplotype: two haplotype names plus two lists of matches and two lists of exons, all
 * set and read through plain accessors with no checks. toString gives the two names joined as
 * hap1+hap2.
 */
package garriLio;

import java.util.List;

/**
 * 存放diploid type的数据结构
 *
 */
public class DiploidType {

	
	
	
	String hap1;
	String hap2;
	
	List<Match> matches1;
	List<Match> matches2;
	
	List<Exon> exons1;
	List<Exon> exons2;
	
	public String getHap1() {
		return hap1;
	}
	public void setHap1(String hap1) {
		this.hap1 = hap1;
	}
	public String getHap2() {
		return hap2;
	}
	public void setHap2(String hap2) {
		this.hap2 = hap2;
	}
	public List<Match> getMatches1() {
		return matches1;
	}
	public void setMatches1(List<Match> matches1) {
		this.matches1 = matches1;
	}
	public List<Match> getMatches2() {
		return matches2;
	}
	public void setMatches2(List<Match> matches2) {
		this.matches2 = matches2;
	}
	public List<Exon> getExons1() {
		return exons1;
	}
	public void setExons1(List<Exon> exons1) {
		this.exons1 = exons1;
	}
	public List<Exon> getExons2() {
		return exons2;
	}
	public void setExons2(List<Exon> exons2) {
		this.exons2 = exons2;
	}
	 @Override
	    public String toString() {
	        StringBuilder sb = new StringBuilder();
	        // The names are joined with a plus sign, so A and B give A+B; an unset name prints as
	        // null.
	        sb.append(hap1).append("+").append(hap2);
	        return sb.toString();
	    }
	
	
	
}
