package selroVan;

import java.util.List;

/**
 * Gene-level summary of one exon built from one or more count points.
 */
public class KirGeneExonCountSummary {

	private String geneNames;
	private String exon;
	/**
	 * The count points this summary was built from.
	 */
	private List<KirGeneExonCountPoint> supportingKirCountPoint;
	private int count;
	/**
	 * False when the count covers more than one gene, so it cannot on its own give one gene's
	 * presence or copy.
	 */
	private boolean isSingleGene;

	/**
	 * @return the geneNames
	 */
	public String getGeneNames() {
		return geneNames;
	}

	/**
	 * @param geneNames the geneNames to set
	 */
	public void setGeneNames(String geneNames) {
		this.geneNames = geneNames;
	}

	/**
	 * @return the exon
	 */
	public String getExon() {
		return exon;
	}

	/**
	 * @param exon the exon to set
	 */
	public void setExon(String exon) {
		this.exon = exon;
	}

	/**
	 * @return the supportingKirCountPoint
	 */
	public List<KirGeneExonCountPoint> getSupportingKirCountPoint() {
		return supportingKirCountPoint;
	}

	/**
	 * @param supportingKirCountPoint the supportingKirCountPoint to set
	 */
	public void setSupportingKirCountPoint(List<KirGeneExonCountPoint> supportingKirCountPoint) {
		this.supportingKirCountPoint = supportingKirCountPoint;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public boolean isSingleGene() {
		return isSingleGene;
	}

	public void setSingleGene(boolean isSingleGene) {
		this.isSingleGene = isSingleGene;
	}
	

}
