/*
 * Holds the annotation data for one sequence: repeat-masked pieces, intron/exon pieces, amplicons
 * and SNPs. It also holds the sequence length and one flag per kind saying whether that kind
 * should be drawn. The class only stores values through getters and setters and checks nothing.
 */
package misc;

import java.util.List;

public class GeneAnnotationVO {
	/**
	 * All four lists start as null, so each getter returns null until its setter is called.
	 * Setters keep the caller's list object itself.
	 */
	private List<SequencePiece> repeatMasked;
	private List<SequencePiece> intronExons;
	private List<SequencePiece> amplicons;
	private List<Snp> snps;
	
	//display properties
	private boolean isDrawRepeatMask;
	/**
	 * Every draw flag starts false, so nothing is marked for drawing until a setter turns it on.
	 */
	private boolean isDrawAmplicon;
	private boolean isDrawSnp;
	private boolean isDrawIntronExon;
	
	/**
	 * Stays 0 until set, and is never checked against piece positions.
	 */
	private int sequenceLength;
	public int getSequenceLength() {
		return sequenceLength;
	}
	public void setSequenceLength(int sequenceLength) {
		this.sequenceLength = sequenceLength;
	}
	
	public List<SequencePiece> getAmplicons() {
		return amplicons;
	}
	public void setAmplicons(List<SequencePiece> amplicons) {
		this.amplicons = amplicons;
	}
	public List<SequencePiece> getIntronExons() {
		return intronExons;
	}
	public void setIntronExons(List<SequencePiece> intronExons) {
		this.intronExons = intronExons;
	}
	public boolean isDrawAmplicon() {
		return isDrawAmplicon;
	}
	public void setDrawAmplicon(boolean isDrawAmplicon) {
		this.isDrawAmplicon = isDrawAmplicon;
	}
	public boolean isDrawIntronExon() {
		return isDrawIntronExon;
	}
	public void setDrawIntronExon(boolean isDrawIntronExon) {
		this.isDrawIntronExon = isDrawIntronExon;
	}
	public boolean isDrawRepeatMask() {
		return isDrawRepeatMask;
	}
	public void setDrawRepeatMask(boolean isDrawRepeatMask) {
		this.isDrawRepeatMask = isDrawRepeatMask;
	}
	public boolean isDrawSnp() {
		return isDrawSnp;
	}
	public void setDrawSnp(boolean isDrawSnp) {
		this.isDrawSnp = isDrawSnp;
	}
	
	public List<Snp> getSnps() {
		return snps;
	}
	public void setSnps(List<Snp> snps) {
		this.snps = snps;
	}
	public List<SequencePiece> getRepeatMasked() {
		return repeatMasked;
	}
	public void setRepeatMasked(List<SequencePiece> repeatMasked) {
		this.repeatMasked = repeatMasked;
	}
}
