/*
 * Serializable record of one difference found between a query and a target sequence. It holds a
 * type character, a count, the query bases with their quality and position, the matching target
 * position and the query flanking text. The constructor sets every field, and each field has a
 * plain getter and setter.
 */
package misc;

import java.io.Serializable;

public class Discrepancy implements Serializable {
	private char type;
	private int count;
	private String queryBase; //the bases in query sequence
	private int queryQuality;
	private int queryPosition;
	private int targetPosition;
	private String queryFlanking;

	/**
	 * The parameter order differs from the field order: queryPosition comes before queryBase, and
	 * targetPosition sits between queryQuality and queryFlanking, so callers must follow this
	 * signature.
	 */
	public Discrepancy(char type, int count, int queryPosition, String queryBase, int queryQuality, int targetPosition, String queryFlanking) {
		super();
		this.type = type;
		this.count = count;
		this.queryPosition=queryPosition;
		this.queryBase = queryBase;
		this.queryQuality = queryQuality;
		this.targetPosition=targetPosition;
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
     * Compares the stored type with the given character by plain char equality, so 'a' and 'A' are
     * different types.
     */
    public boolean isType(char atype) {
        if(type==atype)
            return true;
        else
            return false;
    }

}
