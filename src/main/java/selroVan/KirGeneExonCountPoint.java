package selroVan;

import java.util.List;
import java.util.Map;

/**
 * Counts for one exon position shared by one or more genes, with allele-level counts split into
 * those expected absent and those expected present.
 */
public class KirGeneExonCountPoint {

	/**
	 * May name several genes when one count cannot tell them apart.
	 */
	private String genes;
	private String exon;
	private int count;

	private KirCount geneCount;
	/**
	 * Keyed by allele name; counts for alleles expected to lack this sequence.
	 */
	private Map<String, List<KirCount>> negativeAllelesCount;
	/**
	 * Keyed by allele name; counts for alleles expected to carry this sequence.
	 */
	private Map<String, List<KirCount>> positiveAllelesCount;
	private List<String> unknownNegativeAlleles;
	private List<String> unknownPositiveAlleles;

	/**
	 * @return the genes
	 */
	public String getGenes() {
		return genes;
	}

	/**
	 * @param genes the genes to set
	 */
	public void setGenes(String genes) {
		this.genes = genes;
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

	/**
	 * @return the geneCount
	 */
	public KirCount getGeneCount() {
		return geneCount;
	}

	/**
	 * @param geneCount the geneCount to set
	 */
	public void setGeneCount(KirCount geneCount) {
		this.geneCount = geneCount;
	}

	/**
	 * @return the negativeAllelesCount
	 */
	public Map<String, List<KirCount>> getNegativeAllelesCount() {
		return negativeAllelesCount;
	}

	/**
	 * @param negativeAllelesCount the negativeAllelesCount to set
	 */
	public void setNegativeAllelesCount(Map<String, List<KirCount>> negativeAllelesCount) {
		this.negativeAllelesCount = negativeAllelesCount;
	}

	/**
	 * @return the positiveAllelesCount
	 */
	public Map<String, List<KirCount>> getPositiveAllelesCount() {
		return positiveAllelesCount;
	}

	/**
	 * @param positiveAllelesCount the positiveAllelesCount to set
	 */
	public void setPositiveAllelesCount(Map<String, List<KirCount>> positiveAllelesCount) {
		this.positiveAllelesCount = positiveAllelesCount;
	}

	/**
	 * @return the unknownNegativeAlleles
	 */
	public List<String> getUnknownNegativeAlleles() {
		return unknownNegativeAlleles;
	}

	/**
	 * @param unknownNegativeAlleles the unknownNegativeAlleles to set
	 */
	public void setUnknownNegativeAlleles(List<String> unknownNegativeAlleles) {
		this.unknownNegativeAlleles = unknownNegativeAlleles;
	}

	/**
	 * @return the unknownPositiveAlleles
	 */
	public List<String> getUnknownPositiveAlleles() {
		return unknownPositiveAlleles;
	}

	/**
	 * @param unknownPositiveAlleles the unknownPositiveAlleles to set
	 */
	public void setUnknownPositiveAlleles(List<String> unknownPositiveAlleles) {
		this.unknownPositiveAlleles = unknownPositiveAlleles;
	}

	/**
	 * Tab-separated debug line; each allele map prints name and number of counts, and null parts
	 * are left out.
	 */
	@Override
	public String toString() {
		StringBuilder outputb = new StringBuilder();
		outputb.append("\t").append(getGenes()).append("\t").append("exon").append(exon).append("\t").append("count=")
				.append(count);
		if (getNegativeAllelesCount() != null) {
			outputb.append("\t").append("NegativeAlleles:");
			for (String alleleName : getNegativeAllelesCount().keySet()) {
				List<KirCount> counts = getNegativeAllelesCount().get(alleleName);
				outputb.append("\t").append(alleleName).append("-").append(counts.size());
			}
		}
		if (getPositiveAllelesCount() != null) {
			outputb.append("\t").append("PositiveAlleles:");
			for (String alleleName : getPositiveAllelesCount().keySet()) {
				List<KirCount> counts = getPositiveAllelesCount().get(alleleName);
				outputb.append("\t").append(alleleName).append("-").append(counts.size());
			}
		}
		if (getUnknownNegativeAlleles() != null) {
			outputb.append("\t").append("UnknownNegativeAlleles:").append(getUnknownNegativeAlleles().toString());
		}
		if (getUnknownPositiveAlleles() != null) {
			outputb.append("\t").append("UnknownPositiveAlleles:").append(getUnknownPositiveAlleles().toString());
		}

		return outputb.toString();
	}

}
