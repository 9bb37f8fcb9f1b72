/*
 * Holds an input string, its AmpliconPosition, a determinate flag and a list of lists of
 * Condition, all set and read through plain accessors.
 */
package melveNia;

import java.util.List;

public class Key {
	String input;
	AmpliconPosition ampliconPosition;
	/**
	 * setConditions stores the caller's list itself, so later changes to that list show through
	 * getConditions.
	 */
	List<List<Condition>> conditions;
	boolean isDeterminate;
	public boolean isDeterminate() {
		return isDeterminate;
	}
	public void setDeterminate(boolean isDeterminate) {
		this.isDeterminate = isDeterminate;
	}
	public String getInput() {
		return input;
	}
	public void setInput(String input) {
		this.input = input;
	}
	public AmpliconPosition getAmpliconPosition() {
		return ampliconPosition;
	}
	public void setAmpliconPosition(AmpliconPosition ampliconPosition) {
		this.ampliconPosition = ampliconPosition;
	}
	public List<List<Condition>> getConditions() {
		return conditions;
	}
	public void setConditions(List<List<Condition>> conditions) {
		this.conditions = conditions;
	}

}
