/*
 * Serializable holder for a one-character type, a count, a query position, base, quality and
 * flanking string, and a target position; each field has a getter and setter, and isType is the
 * only other method.
 */
package fileOperation;

import java.io.Serializable;

public class Discrepancy implements Serializable {

	private char type;
	private int count;
	private String queryFlanking;
	private int queryPosition;
	private int queryQuality;
	private String queryBase;
	private int targetPosition;

	/**
	 * Parameters come in a different order from the fields: queryFlanking is last, after
	 * targetPosition.
	 */
	public Discrepancy(char type, int count, int queryPosition, String queryBase,
			int queryQuality, int targetPosition, String queryFlanking) {
		super();
		this.type = type;
		this.count = count;
		this.queryPosition = queryPosition;
		this.queryBase = queryBase;
		this.queryQuality = queryQuality;
		this.targetPosition = targetPosition;
		this.queryFlanking = queryFlanking;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getQueryBase() {
		return queryBase;
	}

	public void setQueryBase(String queryBase) {
		this.queryBase = queryBase;
	}

	public String getQueryFlanking() {
		return queryFlanking;
	}

	public void setQueryFlanking(String queryFlanking) {
		this.queryFlanking = queryFlanking;
	}

	public int getQueryPosition() {
		return queryPosition;
	}

	public void setQueryPosition(int queryPosition) {
		this.queryPosition = queryPosition;
	}

	public int getQueryQuality() {
		return queryQuality;
	}

	public void setQueryQuality(int queryQuality) {
		this.queryQuality = queryQuality;
	}

	public int getTargetPosition() {
		return targetPosition;
	}

	public void setTargetPosition(int targetPosition) {
		this.targetPosition = targetPosition;
	}

	public char getType() {
		return type;
	}

	public void setType(char type) {
		this.type = type;
	}

	/**
	 * True only when the stored type equals atype exactly, so case matters.
	 */
	public boolean isType(char atype) {
		if (this.type == atype) {
			return true;
		}
		return false;
	}

}
