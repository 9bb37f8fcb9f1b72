/*
 * Holds the result for one named item as a forward and a reverse side. Each side has an existence
 * flag, score, match size, mismatch value, start and end, target start and end, full name, type
 * and a list of Discrepancy objects. Shared by both sides are a coverage size, a shared-match
 * flag, a position-keyed map of discrepancy text, and sequence, quality, accuracy and trimmed
 * strings. It is a plain mutable bean: every value is stored and returned as given, nothing is
 * derived or checked, and it is Serializable so instances can be written with Java serialization.
 * Setting one side never touches the other.
 */
package fileOperation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OneMatch implements Serializable{
	/**
	 * Fields are package-private, so classes in fileOperation can read and write them directly as
	 * well as through the accessors.
	 */
	String name;
	
	/**
	 * Both flags default to false and every numeric field to zero until set, so a zero score alone
	 * cannot tell a scored side from one that was never filled.
	 */
	boolean isForwardExist;
	boolean isReverseExist;
	
	int forwardScore;
	int forwardMatchSize;
	/**
	 * Mismatch is held as a double while scores and sizes are ints, so it can carry a fraction.
	 */
	double forwardMisMatch;
	
	int reverseScore;
	int reverseMatchSize;
	double reverseMisMatch;
	
	/**
	 * No order between start and end is enforced; whatever the caller stores is returned
	 * unchanged.
	 */
	int forwardStart;
	int forwardEnd;
	int reverseStart;
	int reverseEnd;
	
	int forwardTargetStart;
	int forwardTargetEnd;
	int reverseTargetStart;
	int reverseTargetEnd;
	
	int coverageSize;
	String forwardFullName;
	String reverseFullName;
	String forwardType;
	String reverseType;
	boolean isSharedMatch;
	
	/**
	 * Both lists start empty, so the add methods work on a fresh instance with no setup.
	 */
	List<Discrepancy> forDiscrepencies = new ArrayList<Discrepancy>();
	List<Discrepancy> revDiscrepencies = new ArrayList<Discrepancy>();
	/**
	 * Insertion-ordered, so iterating it follows the order in which positions were put.
	 */
	Map<Integer, String> allDiscrepencies = new LinkedHashMap<Integer, String>();
	
	/**
	 * These string fields stay null until set.
	 */
	String hapAmbiguities;
	String sequence;
	String quality;
	String accuracy;
	String trimedSequence;
	String trimedQuality;
	
	public String getHapAmbiguities() {
		return hapAmbiguities;
	}
	public void setHapAmbiguities(String hapAmbiguities) {
		this.hapAmbiguities = hapAmbiguities;
	}
	public boolean isSharedMatch() {
		return isSharedMatch;
	}
	public void setSharedMatch(boolean isSharedMatch) {
		this.isSharedMatch = isSharedMatch;
	}
	/**
	 * Returns the live list rather than a copy, so changes made by the caller show up in this
	 * object.
	 */
	public List<Discrepancy> getForDiscrepencies() {
		return forDiscrepencies;
	}
	/**
	 * Appends only; there is no setter for this list, so it grows through this method or through
	 * the list returned by the getter.
	 */
	public void addForDiscrepencies(Discrepancy aDis) {
		this.forDiscrepencies.add(aDis);
	}
	public List<Discrepancy> getRevDiscrepencies() {
		return revDiscrepencies;
	}
	public void addRevDiscrepencies(Discrepancy aDis) {
		this.revDiscrepencies.add(aDis);
	}
	public String getForwardType() {
		return forwardType;
	}
	public void setForwardType(String forwardType) {
		this.forwardType = forwardType;
	}
	public String getReverseType() {
		return reverseType;
	}
	public void setReverseType(String reverseType) {
		this.reverseType = reverseType;
	}
	public String getForwardFullName() {
		return forwardFullName;
	}
	public void setForwardFullName(String forwardFullName) {
		this.forwardFullName = forwardFullName;
	}
	public String getReverseFullName() {
		return reverseFullName;
	}
	public void setReverseFullName(String reverseFullName) {
		this.reverseFullName = reverseFullName;
	}
	public int getCoverageSize() {
		return coverageSize;
	}
	public void setCoverageSize(int coverageSize) {
		this.coverageSize = coverageSize;
	}
	public int getForwardTargetStart() {
		return forwardTargetStart;
	}
	public void setForwardTargetStart(int forwardTargetStart) {
		this.forwardTargetStart = forwardTargetStart;
	}
	public int getForwardTargetEnd() {
		return forwardTargetEnd;
	}
	public void setForwardTargetEnd(int forwardTargetEnd) {
		this.forwardTargetEnd = forwardTargetEnd;
	}
	public int getReverseTargetStart() {
		return reverseTargetStart;
	}
	public void setReverseTargetStart(int reverseTargetStart) {
		this.reverseTargetStart = reverseTargetStart;
	}
	public int getReverseTargetEnd() {
		return reverseTargetEnd;
	}
	public void setReverseTargetEnd(int reverseTargetEnd) {
		this.reverseTargetEnd = reverseTargetEnd;
	}
	public int getForwardStart() {
		return forwardStart;
	}
	public void setForwardStart(int forwardStart) {
		this.forwardStart = forwardStart;
	}
	public int getForwardEnd() {
		return forwardEnd;
	}
	public void setForwardEnd(int forwardEnd) {
		this.forwardEnd = forwardEnd;
	}
	public int getReverseStart() {
		return reverseStart;
	}
	public void setReverseStart(int reverseStart) {
		this.reverseStart = reverseStart;
	}
	public int getReverseEnd() {
		return reverseEnd;
	}
	public void setReverseEnd(int reverseEnd) {
		this.reverseEnd = reverseEnd;
	}
	public int getForwardMatchSize() {
		return forwardMatchSize;
	}
	public void setForwardMatchSize(int forwardMatchSize) {
		this.forwardMatchSize = forwardMatchSize;
	}
	public double getForwardMisMatch() {
		return forwardMisMatch;
	}
	public void setForwardMisMatch(double forwardMisMatch) {
		this.forwardMisMatch = forwardMisMatch;
	}
	public int getReverseMatchSize() {
		return reverseMatchSize;
	}
	public void setReverseMatchSize(int reverseMatchSize) {
		this.reverseMatchSize = reverseMatchSize;
	}
	public double getReverseMisMatch() {
		return reverseMisMatch;
	}
	public void setReverseMisMatch(double reverseMisMatch) {
		this.reverseMisMatch = reverseMisMatch;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isForwardExist() {
		return isForwardExist;
	}
	public void setForwardExist(boolean isForwardExist) {
		this.isForwardExist = isForwardExist;
	}
	public boolean isReverseExist() {
		return isReverseExist;
	}
	public void setReverseExist(boolean isReverseExist) {
		this.isReverseExist = isReverseExist;
	}
	public int getForwardScore() {
		return forwardScore;
	}
	public void setForwardScore(int forwardScore) {
		this.forwardScore = forwardScore;
	}

	public int getReverseScore() {
		return reverseScore;
	}
	public void setReverseScore(int reverseScore) {
		this.reverseScore = reverseScore;
	}
	/**
	 * Returns the live map, so callers can add entries to it directly.
	 */
	public Map<Integer, String> getAllDiscrepencies() {
		return allDiscrepencies;
	}
	/**
	 * Replaces the map with the caller's instance, which is then shared, and its iteration order
	 * becomes that of the map passed in.
	 */
	public void setAllDiscrepencies(Map<Integer, String> allDiscrepencies) {
		this.allDiscrepencies = allDiscrepencies;
	}
	public String getSequence() {
		return sequence;
	}
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	public String getQuality() {
		return quality;
	}
	public void setQuality(String quality) {
		this.quality = quality;
	}
	public String getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}
	public String getTrimedSequence() {
		return trimedSequence;
	}
	public void setTrimedSequence(String trimedSequence) {
		this.trimedSequence = trimedSequence;
	}
	public String getTrimedQuality() {
		return trimedQuality;
	}
	public void setTrimedQuality(String trimedQuality) {
		this.trimedQuality = trimedQuality;
	}

	
}
