/*
 * Mutable holder for a type name, a boxed discrepancy value and a detail string, each with a
 * getter and setter and null until set.
 */
package fileOperation;

public class MatchEntry {
	String type;
	Double discrep;
	String matchDetail;
	
	public MatchEntry()
	{
		
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Double getDiscrep() {
		return discrep;
	}
	public void setDiscrep(Double discrep) {
		this.discrep = discrep;
	}
	public String getMatchDetail() {
		return matchDetail;
	}
	public void setMatchDetail(String matchDetail) {
		this.matchDetail = matchDetail;
	}
	
	
}
