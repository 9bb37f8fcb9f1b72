package selroVan;

import java.util.Comparator;

/**
 * Haploid type ordered by local name in both compare methods; a null local name throws
 * NullPointerException when compared.
 */
public class KirHaploidType implements Comparator<KirHaploidType>, Comparable<KirHaploidType> {
	
	private String localName;
	private String officialName;
	private String[] geneContent;

	/**
	 * @return the localName
	 */
	public String getLocalName() {
		return localName;
	}

	/**
	 * @param localName the localName to set
	 */
	public void setLocalName(String localName) {
		this.localName = localName;
	}

	/**
	 * @return the officialName
	 */
	public String getOfficialName() {
		return officialName;
	}

	/**
	 * @param officialName the officialName to set
	 */
	public void setOfficialName(String officialName) {
		this.officialName = officialName;
	}

	/**
	 * @return the geneContent
	 */
	public String[] getGeneContent() {
		return geneContent;
	}

	/**
	 * @param geneContent the geneContent to set
	 */
	public void setGeneContent(String[] geneContent) {
		this.geneContent = geneContent;
	}

	@Override
	public int compareTo(KirHaploidType d) {
		return localName.compareTo(d.localName);
	}

	@Override
	public int compare(KirHaploidType type1, KirHaploidType type2) {
		return type1.localName.compareTo(type2.localName);
	}

}
