/*
 * Collects the typing result for one locus and exon: two type calls with a firm flag, other types,
 * candidate type lists, logs, the data used, and coverage and detail URLs. Callers set all of
 * these through the setters.
 */
package fileOperation;

import java.util.ArrayList;
import java.util.List;

public class LocusExonResult {
	String type1;
	String type2;
	/**
	 * A single string, unlike the otherCandidateTypes list.
	 */
	String otherTypes;
	boolean isFirm;

	/**
	 * The candidate lists have no setters. They are created in the constructor and grow only
	 * through the add methods or through the lists that the getters return.
	 */
	List<String> candidateTypes;
	List<String> otherCandidateTypes;
	
	String log;
	String dataUsed;

	String coverageUrl;
	String detailUrl;
	/**
	 * Firm flag and log for the other types, kept separate from isFirm and log.
	 */
	boolean isOtherTypeFirm;
	String otherLog;
	
	public String getOtherLog() {
		return otherLog;
	}

	public void setOtherLog(String otherLog) {
		this.otherLog = otherLog;
	}

	public boolean isOtherTypeFirm() {
		return isOtherTypeFirm;
	}

	public void setOtherTypeFirm(boolean isOtherTypeFirm) {
		this.isOtherTypeFirm = isOtherTypeFirm;
	}

	public String getCoverageUrl() {
		return coverageUrl;
	}

	public void setCoverageUrl(String coverageUrl) {
		this.coverageUrl = coverageUrl;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public List<String> getOtherCandidateTypes() {
		return otherCandidateTypes;
	}

	public void addOtherCandidateTypes(String otherCandidateType) {
		this.otherCandidateTypes.add(otherCandidateType);
	}

	public List<String> getCandidateTypes() {
		return candidateTypes;
	}

	public void addCandidateTypes(String candidateType) {
		this.candidateTypes.add(candidateType);
	}

	public String getDataUsed() {
		return dataUsed;
	}

	public void setDataUsed(String dataUsed) {
		this.dataUsed = dataUsed;
	}

	public String getType1() {
		return type1;
	}

	public void setType1(String type1) {
		this.type1 = type1;
	}

	public String getType2() {
		return type2;
	}

	public void setType2(String type2) {
		this.type2 = type2;
	}

	public boolean isFirm() {
		return isFirm;
	}

	public void setFirm(boolean isFirm) {
		this.isFirm = isFirm;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public LocusExonResult(){
		candidateTypes=new ArrayList<String>();
		otherCandidateTypes=new ArrayList<String>();
	}

	public String getOtherTypes() {
		return otherTypes;
	}

	public void setOtherTypes(String otherTypes) {
		this.otherTypes = otherTypes;
	}
	
	
}
