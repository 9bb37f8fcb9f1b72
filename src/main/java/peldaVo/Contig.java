/*
 * Holds per-contig assembly results as plain mutable fields with paired getters and setters and no
 * logic of its own, so every value here is whatever a caller last set. The list and map getters
 * return the stored reference itself, so changes made through them alter this contig's state. A
 * field never set stays null for objects and zero for numbers.
 */
package peldaVo;

import java.util.List;
import java.util.Map;

public class Contig{
	String id;
	int child;//number of children
	int length;
	double coverage;//coverage of a contig
	String sequence;
	/**
	 * Set only through its setter; nothing in this class derives it from child or the other
	 * fields, so it can disagree with them if they change later.
	 */
	double childrenPercentDiscrep;
	/**
	 * Keyed by position and replaced wholesale by setPosCount; lowCoveragePositions and
	 * noCoveragePositions are separate lists that this class never computes from it. Likewise snps
	 * is keyed by an integer position, with one SnpPosition per key.
	 */
	Map<Integer, Integer> posCount;//this is to catch pos coverage
	List<Integer> lowCoveragePositions;
	List<Integer> noCoveragePositions;
	Map<Integer,SnpPosition> snps;
	int coverageCount;//number of zmws with coverage > 10bps of target region
	String trimmedSequence;//sequence between first read with 10bps of coverage to last read with 10 bps of coverage
	double  afterTrimmedRegionCoverage;//number of reads with 10bps of coverage/number youngChild@trimmedDIal region
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getChild() {
		return child;
	}
	public void setChild(int child) {
		this.child = child;
	}
	public double getCoverage() {
		return coverage;
	}
	public void setCoverage(double coverage) {
		this.coverage = coverage;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public String getSequence() {
		return sequence;
	}
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	public double getChildrenPercentDiscrep() {
		return childrenPercentDiscrep;
	}
	public void setChildrenPercentDiscrep(double childrenPercentDiscrep) {
		this.childrenPercentDiscrep = childrenPercentDiscrep;
	}
	public Map<Integer, Integer> getPosCount() {
		return posCount;
	}
	public void setPosCount(Map<Integer, Integer> posCount) {
		this.posCount = posCount;
	}
	public List<Integer> getLowCoveragePositions() {
		return lowCoveragePositions;
	}
	public void setLowCoveragePositions(List<Integer> lowCoveragePositions) {
		this.lowCoveragePositions = lowCoveragePositions;
	}
	public List<Integer> getNoCoveragePositions() {
		return noCoveragePositions;
	}
	public void setNoCoveragePositions(List<Integer> noCoveragePositions) {
		this.noCoveragePositions = noCoveragePositions;
	}
	public Map<Integer, SnpPosition> getSnps() {
		return snps;
	}
	public void setSnps(Map<Integer, SnpPosition> snps) {
		this.snps = snps;
	}
	public int getCoverageCount() {
		return coverageCount;
	}
	public void setCoverageCount(int coverageCount) {
		this.coverageCount = coverageCount;
	}
	public String getTrimmedSequence() {
		return trimmedSequence;
	}
	public void setTrimmedSequence(String trimmedSequence) {
		this.trimmedSequence = trimmedSequence;
	}
	public double getAfterTrimmedRegionCoverage() {
		return afterTrimmedRegionCoverage;
	}
	public void setAfterTrimmedRegionCoverage(double afterTrimedRegionCoverage) {
		this.afterTrimmedRegionCoverage = afterTrimedRegionCoverage;
	}



}
