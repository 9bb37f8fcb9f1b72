package selroVan;

import java.util.List;
import java.util.Map;

/**
 * One sample with its gene results and the types that fit them.
 */
public class KirSample {

	private String name;
	/**
	 * Null when no ruleset type fits; callers read element 0 as the chosen type.
	 */
	private List<KirDiploidType> mostCommonType;
	/**
	 * All types that still fit the sample.
	 */
	private List<KirDiploidType> ambiguityType;
	private Map<String, KirGeneResult> geneResult;
	/**
	 * Set by the typing step; only read for logging here.
	 */
	private boolean resolvedCopy;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the mostCommonType
	 */
	public List<KirDiploidType> getMostCommonType() {
		return mostCommonType;
	}

	/**
	 * @param mostCommonType the mostCommonType to set
	 */
	public void setMostCommonType(List<KirDiploidType> mostCommonType) {
		this.mostCommonType = mostCommonType;
	}

	/**
	 * @return the ambiguityType
	 */
	public List<KirDiploidType> getAmbiguityType() {
		return ambiguityType;
	}

	/**
	 * @param ambiguityType the ambiguityType to set
	 */
	public void setAmbiguityType(List<KirDiploidType> ambiguityType) {
		this.ambiguityType = ambiguityType;
	}

	/**
	 * @return the geneResult
	 */
	public Map<String, KirGeneResult> getGeneResult() {
		return geneResult;
	}

	/**
	 * @param geneResult the geneResult to set
	 */
	public void setGeneResult(Map<String, KirGeneResult> geneResult) {
		this.geneResult = geneResult;
	}

	/**
	 * @return the resolvedCopy
	 */
	public boolean isResolvedCopy() {
		return resolvedCopy;
	}

	/**
	 * @param resolvedCopy the resolvedCopy to set
	 */
	public void setResolvedCopy(boolean resolvedCopy) {
		this.resolvedCopy = resolvedCopy;
	}

}
