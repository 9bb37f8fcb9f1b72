package ruleset;

import java.util.ArrayList;
import java.util.List;

/**
 * One nmer of the nmer CSV "SEQUENCE,position,F|R,dest1/dest2": sequence, 1-based position,
 * direction and the locus-exon destinations (e.g. "A-2") that callers add to.
 */
public class Nmer {
	String sequence;
	String direction;
	int position;
	/**
	 * Starts empty and is returned live; callers add destinations straight to it.
	 */
	List<String> destination = new ArrayList<String>();
	/**
	 * This constructor leaves direction null.
	 */
	public Nmer(String sequence, int position) {
		this.sequence = sequence;
		this.position = position;
	}
	public Nmer(String sequence, String direction, int position) {
		this(sequence, position);
		this.direction = direction;
	}
	public String getSequence() {
		return sequence;
	}
	public String getDirection() {
		return direction;
	}
	public int getPosition() {
		return position;
	}
	public List<String> getDestination() {
		return destination;
	}

}
