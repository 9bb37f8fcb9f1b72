package selroVan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Presence and copy result for one gene in one sample.
 */
public class KirGeneResult {

	private String geneName;
	private boolean present;
	private int pnConfidence;
	private List<String> pnWarnings;
	/**
	 * Copy numbers allowed by the ruleset type; used for output when the gene is present but copy
	 * is still 0.
	 */
	private List<Integer> possibleCopies;
	/**
	 * Stays 0 while unresolved; 0 for a present gene means unknown, not absent.
	 */
	private int copy;
	private int copyConfidence;
	private List<String> copyWarnings;
	private boolean failedSample;
	private Map<String, KirGeneExonCountSummary> supportingExonCounts;

	/**
	 * @return the geneName
	 */
	public String getGeneName() {
		return geneName;
	}

	/**
	 * @param geneName the geneName to set
	 */
	public void setGeneName(String geneName) {
		this.geneName = geneName;
	}

	/**
	 * @return the present
	 */
	public boolean isPresent() {
		return present;
	}

	/**
	 * @param present the present to set
	 */
	public void setPresent(boolean present) {
		this.present = present;
	}

	/**
	 * @return the pnConfidence
	 */
	public int getPnConfidence() {
		return pnConfidence;
	}

	/**
	 * @param pnConfidence the pnConfidence to set
	 */
	public void setPnConfidence(int pnConfidence) {
		this.pnConfidence = pnConfidence;
	}

	/**
	 * @return the possibleCopies
	 */
	public List<Integer> getPossibleCopies() {
		return possibleCopies;
	}

	/**
	 * @param possibleCopies the possibleCopies to set
	 */
	public void setPossibleCopies(List<Integer> possibleCopies) {
		this.possibleCopies = possibleCopies;
	}

	/**
	 * @return the copy
	 */
	public int getCopy() {
		return copy;
	}

	/**
	 * @param copy the copy to set
	 */
	public void setCopy(int copy) {
		this.copy = copy;
	}

	/**
	 * @return the failedSample
	 */
	public boolean isFailedSample() {
		return failedSample;
	}

	/**
	 * @param failedSample the failedSample to set
	 */
	public void setFailedSample(boolean failedSample) {
		this.failedSample = failedSample;
	}

	/**
	 * @return the pnWarnings
	 */
	public List<String> getPnWarnings() {
		return pnWarnings;
	}

	/**
	 * @param pnWarnings the pnWarnings to set
	 */
	public void setPnWarnings(List<String> pnWarnings) {
		this.pnWarnings = pnWarnings;
	}

	/**
	 * Creates the list on first use, so a null list means no warnings yet.
	 */
	public void addPnWarnings(String pnWarning) {
		if (pnWarnings == null) {
			pnWarnings = new ArrayList<String>();
		}
		pnWarnings.add(pnWarning);
	}

	/**
	 * @return the copyConfidence
	 */
	public int getCopyConfidence() {
		return copyConfidence;
	}

	/**
	 * @param copyConfidence the copyConfidence to set
	 */
	public void setCopyConfidence(int copyConfidence) {
		this.copyConfidence = copyConfidence;
	}

	/**
	 * @return the copyWarnings
	 */
	public List<String> getCopyWarnings() {
		return copyWarnings;
	}

	/**
	 * @param copyWarnings the copyWarnings to set
	 */
	public void setCopyWarnings(List<String> copyWarnings) {
		this.copyWarnings = copyWarnings;
	}

	/**
	 * Creates the list on first use, so a null list means no copy warnings yet.
	 */
	public void addCopyWarnings(String warning) {
		if (copyWarnings == null) {
			copyWarnings = new ArrayList<String>();
		}
		copyWarnings.add(warning);
	}

	/**
	 * @return the supportingExonCounts
	 */
	public Map<String, KirGeneExonCountSummary> getSupportingExonCounts() {
		return supportingExonCounts;
	}

	/**
	 * @param supportingExonCounts the supportingExonCounts to set
	 */
	public void setSupportingExonCounts(Map<String, KirGeneExonCountSummary> supportingExonCounts) {
		this.supportingExonCounts = supportingExonCounts;
	}

}
