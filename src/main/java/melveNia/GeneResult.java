/*
 * Pairs a result string with its AmpliconPosition; a plain holder with getters and setters and no
 * logic of its own.
 */
package melveNia;

public class GeneResult {
	String result;
	AmpliconPosition ampliconPosition;
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public AmpliconPosition getAmpliconPosition() {
		return ampliconPosition;
	}
	public void setAmpliconPosition(AmpliconPosition ampliconPosition) {
		this.ampliconPosition = ampliconPosition;
	}

}
