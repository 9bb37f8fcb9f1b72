package fileOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The consensus of one ace contig with its reads, the positions in question (sorted by index) and
 * the weak regions.
 */
public class ConsensusSeq {

	String contig;
	/**
	 * Made up front and never replaced, since there are no setters; callers fill them through the
	 * getters.
	 */
	Sequence sequence = new Sequence();
	/**
	 * Keyed by read name; putting a name again keeps only the last ReadSequence.
	 */
	Map<String, ReadSequence> readSequences = new HashMap<String, ReadSequence>();
	/**
	 * A TreeMap, so iteration runs in ascending position.
	 */
	Map<Integer, Position> questionPositions = new TreeMap<Integer, Position>();
	List<Region> weakRegion = new ArrayList<Region>();

	public String getContig() {
		return contig;
	}

	public void setContig(String contig) {
		this.contig = contig;
	}

	public Sequence getSequence() {
		return sequence;
	}

	public Map<String, ReadSequence> getReadSequences() {
		return readSequences;
	}

	public Map<Integer, Position> getQuestionPositions() {
		return questionPositions;
	}

	public List<Region> getWeakRegion() {
		return weakRegion;
	}
}
