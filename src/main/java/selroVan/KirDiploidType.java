package selroVan;

import java.util.Map;

/**
 * A pair of haploid types with their combined presence map and per-gene copy numbers.
 */
public class KirDiploidType {

	private String localName;
	private String officialName;

	private KirHaploidType haploidType1;
	private KirHaploidType haploidType2;

	/**
	 * Keyed by gene name; true means the gene is present in this diploid type.
	 */
	private Map<String, Boolean> pnMap;
	/**
	 * Keyed by gene name; the copy count of that gene across both haploid types.
	 */
	private Map<String, Integer> geneCopies;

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
	 * @return the haploidType1
	 */
	public KirHaploidType getHaploidType1() {
		return haploidType1;
	}

	/**
	 * @param haploidType1 the haploidType1 to set
	 */
	public void setHaploidType1(KirHaploidType haploidType1) {
		this.haploidType1 = haploidType1;
	}

	/**
	 * @return the haploidType2
	 */
	public KirHaploidType getHaploidType2() {
		return haploidType2;
	}

	/**
	 * @param haploidType2 the haploidType2 to set
	 */
	public void setHaploidType2(KirHaploidType haploidType2) {
		this.haploidType2 = haploidType2;
	}

	/**
	 * @return the pnMap
	 */
	public Map<String, Boolean> getPnMap() {
		return pnMap;
	}

	/**
	 * @param pnMap the pnMap to set
	 */
	public void setPnMap(Map<String, Boolean> pnMap) {
		this.pnMap = pnMap;
	}

	/**
	 * @return the geneCopies
	 */
	public Map<String, Integer> getGeneCopies() {
		return geneCopies;
	}

	/**
	 * @param geneCopies the geneCopies to set
	 */
	public void setGeneCopies(Map<String, Integer> geneCopies) {
		this.geneCopies = geneCopies;
	}

}
