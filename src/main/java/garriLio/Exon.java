/*
 * Stores one exon as a start and end on a backbone sequence and a start and end on an allele, plus
 * a number. The constructor fills the four coordinates, while the number stays 0 until setNumber
 * is called. Nothing checks that a start lies before its end or that the two spans have the same
 * length.
 */
package garriLio;

/**
 * 包含外显子在远古基因组内的start和end，也包含其在被测试基因组内的（通过比对得，类似ssaha2结果中的start和end）
 * 
 */
public class Exon {

	int backboneStart ;
	int backboneEnd;
	int alleleStart ;
	int alleleEnd ;
	int number;
	
	
	public Exon(int backboneStart, int backboneEnd, int alleleStart,
			int alleleEnd) {
		super();
		this.backboneStart = backboneStart;
		this.backboneEnd = backboneEnd;
		this.alleleStart = alleleStart;
		this.alleleEnd = alleleEnd;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public int getBackboneStart() {
		return backboneStart;
	}
	public void setBackboneStart(int backboneStart) {
		this.backboneStart = backboneStart;
	}
	public int getBackboneEnd() {
		return backboneEnd;
	}
	public void setBackboneEnd(int backboneEnd) {
		this.backboneEnd = backboneEnd;
	}
	public int getAlleleStart() {
		return alleleStart;
	}
	public void setAlleleStart(int alleleStart) {
		this.alleleStart = alleleStart;
	}
	public int getAlleleEnd() {
		return alleleEnd;
	}
	public void setAlleleEnd(int alleleEnd) {
		this.alleleEnd = alleleEnd;
	}
	
	
	
	
}
