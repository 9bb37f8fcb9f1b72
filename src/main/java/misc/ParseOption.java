/*
 * Serializable holder for four parsing settings that are set through the constructor or setters
 * and read back through getters; it stores the values as given and checks none of them.
 */
package misc;

import java.io.Serializable;

public class ParseOption implements Serializable {
	
	/**
	 * With the no-argument constructor both limits stay at Integer.MAX_VALUE, the largest int,
	 * parseAlignments stays true and resultAsMap stays false.
	 */
	private int hitLimit = Integer.MAX_VALUE;
	private int subHitLimit = Integer.MAX_VALUE;
	private boolean parseAlignments = true;
	private boolean resultAsMap = false;
	
	public ParseOption() {}
	
	public ParseOption(int hitLimit, int subHitLimit, boolean parseAlignments, boolean resultAsMap) {
		this.hitLimit = hitLimit;
		this.subHitLimit = subHitLimit;
		this.parseAlignments = parseAlignments;
		this.resultAsMap = resultAsMap;
	}
	
	public int getHitLimit() {
		return hitLimit;
	}
	public void setHitLimit(int hitLimit) {
		this.hitLimit = hitLimit;
	}
	public boolean isParseAlignments() {
		return parseAlignments;
	}
	public void setParseAlignments(boolean parseAlignments) {
		this.parseAlignments = parseAlignments;
	}
	public int getSubHitLimit() {
		return subHitLimit;
	}
	public void setSubHitLimit(int subHitLimit) {
		this.subHitLimit = subHitLimit;
	}
	public boolean isResultAsMap() {
		return resultAsMap;
	}
	public void setResultAsMap(boolean resultAsMap) {
		this.resultAsMap = resultAsMap;
	}
	
	
}
