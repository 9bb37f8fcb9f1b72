/*
 * Carries one count record for KIR counting: a name, count mode, exon, integer count, the genes a
 * count spans and optional negative and positive allele lists, which toString writes as one
 * tab-separated line.
 */
package selroVan;

import java.util.List;

/**
 * define a data structure for the interested count data in KIR counting
 */

public class KirCount  implements Cloneable{
	private String name;
	private KirCountMode countMode;
	private String exon;
	/**
	 * Stays 0 until setCount is called.
	 */
	private int count;

	// for gene longer than 1 KIR gene
	private String genes;
	/**
	 * Either allele list may be null; toString then leaves it out.
	 */
	private List<String> negativeAlleles;
	private List<String> positiveAlleles;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public KirCountMode getCountMode() {
		return countMode;
	}

	public void setCountMode(KirCountMode countMode) {
		this.countMode = countMode;
	}

	public String getGenes() {
		return genes;
	}

	public void setGenes(String genes) {
		this.genes = genes;
	}

	public String getExon() {
		return exon;
	}

	public void setExon(String exon) {
		this.exon = exon;
	}

	public List<String> getNegativeAlleles() {
		return negativeAlleles;
	}

	public void setNegativeAlleles(List<String> negativeAlleles) {
		this.negativeAlleles = negativeAlleles;
	}

	public List<String> getPositiveAlleles() {
		return positiveAlleles;
	}

	public void setPositiveAlleles(List<String> positiveAlleles) {
		this.positiveAlleles = positiveAlleles;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Prints the exon after an 'exon' prefix and appends each allele list only when it is not
	 * null, so a record without lists ends at the count field.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(name).append("\t");
		sb.append(countMode).append("\t");
		sb.append(getGenes()).append("\t");
		sb.append("exon").append(exon).append("\t");
		sb.append("count=").append(count);
		if (getNegativeAlleles() != null){
			sb.append("\tNegativeAlleles:").append(getNegativeAlleles().toString());
		}
		if (getPositiveAlleles() != null){
			sb.append("\tPositiveAlleles:").append(getPositiveAlleles().toString());
		}
		return sb.toString();
	}

}
