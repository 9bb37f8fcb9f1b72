/*
 * Records one alignment discrepancy between a query and a target as a mutable value object: a
 * one-character type, a count, the query base, quality, position and flanking text, and the target
 * position. The constructor copies its arguments straight into the fields, and isType compares the
 * stored type character.
 */
package peldaVo;

public class Discrepancy {

	private static final long serialVersionUID = 1L;
private char type; // Substitution Insertion Deletion
     private int count;
     private String queryBase;
     private int queryQuality;
     private int queryPosition;
     private int targetPosition;
     //target base has been deleted 
     private String queryFlanking;
     
     /**
     * Constructor: set fields
     */
    public Discrepancy(char type, int count, 
        int queryPosition, String queryBase, int queryQuality, int targetPosition, String queryFlanking){
        // The parameter order puts queryPosition before queryBase and queryQuality, which differs
        // from the field order, so callers must follow the parameter list.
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
	 * An exact char comparison, so case matters: 'S' and 's' count as different types.
	 */
	public boolean isType(char atype){
		if (this.type == atype) return true;
		return false;
	}

}
