/*
 * Mutable holder for one type_set_exon row: its id, owning type set id, exon number, start and
 * stop positions on the backbone and on the allele sequence, and two alignment gap parameters. It
 * has plain getters and setters and no validation.
 */
package lannenor;

public class TypeSetExonVO {
	private String id;
	private String typeSetId;
	private int number;
	/**
	 * In the transfer code, backbone positions map to the _bb_seq columns and allele positions to
	 * the _ale_seq columns.
	 */
	private int startPositionBackBone;
	private int stopPositionBackBone;
	private int startPositionAllele;
	private int stopPositionAllele;
	private int alignParamGapOpen;
	private int alignParamGapExtend;
	/**
	 * sequence is not part of the exon select or insert in the transfer code, so a copied exon
	 * leaves it null.
	 */
	private String sequence;

	public int getAlignParamGapExtend() {
		return alignParamGapExtend;
	}

	public void setAlignParamGapExtend(int alignParamGapExtend) {
		this.alignParamGapExtend = alignParamGapExtend;
	}

	public int getAlignParamGapOpen() {
		return alignParamGapOpen;
	}

	public void setAlignParamGapOpen(int alignParamGapOpen) {
		this.alignParamGapOpen = alignParamGapOpen;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getStartPositionBackBone() {
		return startPositionBackBone;
	}

	public void setStartPositionBackBone(int startPosition) {
		this.startPositionBackBone = startPosition;
	}

	public int getStopPositionBackBone() {
		return stopPositionBackBone;
	}

	public void setStopPositionBackBone(int stopPosition) {
		this.stopPositionBackBone = stopPosition;
	}

	public String getTypeSetId() {
		return typeSetId;
	}

	public void setTypeSetId(String typeSetId) {
		this.typeSetId = typeSetId;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public int getStartPositionAllele() {
		return startPositionAllele;
	}

	public void setStartPositionAllele(int startPositionAllele) {
		this.startPositionAllele = startPositionAllele;
	}

	public int getStopPositionAllele() {
		return stopPositionAllele;
	}

	public void setStopPositionAllele(int stopPositionAllele) {
		this.stopPositionAllele = stopPositionAllele;
	}
}
