package garriLio;

import java.util.List;

/**
 * A type (allele) read from a rule-set directory: name, sequence, disambiguous name, exons and
 * matches. The lists stay null until set.
 */
public class TypeSet {
	private String name;
	private String sequence;
	private String disambiguousName;
	/**
	 * Both lists are null until set, and the setters keep the list passed in, so later edits by
	 * the caller show here.
	 */
	private List<Exon> exons;
	private List<Match> matches;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSequence() {
		return sequence;
	}
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	public String getDisambiguousName() {
		return disambiguousName;
	}
	public void setDisambiguousName(String disambiguousName) {
		this.disambiguousName = disambiguousName;
	}
	public List<Exon> getExons() {
		return exons;
	}
	public void setExons(List<Exon> exons) {
		this.exons = exons;
	}
	public List<Match> getMatches() {
		return matches;
	}
	public void setMatches(List<Match> matches) {
		this.matches = matches;
	}
}
