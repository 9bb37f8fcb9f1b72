/*
 * Holds one chromat record as mutable fields: id, the cellLine, amplicon, forPrimer, revPrimer and
 * sequencingPrimer names and ids, the sequence, goodStart and goodEnd, experiment name,
 * coordinate, q20, q40 and a comment. Each getter and setter reads or stores its field directly,
 * with no checks or copying. The fields are package-private, so other classes in dataFix can also
 * touch them without the accessors.
 */
package dataFix;

public class ChromatVO {
	/**
	 * AddAmpliconSeq.updateName passes this value as the chromat_id in its update.
	 */
	String id;
	/**
	 * updateName calls endsWith on this value and acts only when it ends in "-1", so a chromat
	 * whose name was never set makes that call throw.
	 */
	String cellLineName;
	String cellLineId;
	String ampliconName;
	String ampliconId;
	String forPrimerName;
	String forPrimerId;
	String revPrimerName;
	String revPrimerId;
	String sequencingPrimerName;
	String sequencingPrimerId;
	String sequence;
	/**
	 * The int fields start at 0, so an unset value looks the same as a real 0.
	 */
	int goodStart;
	int goodEnd;
	
	String experimentName;
	String coordinate;
	
	int q20;
	int q40;
	String comment;
	public String getAmpliconName() {
		return ampliconName;
	}
	public void setAmpliconName(String ampliconName) {
		this.ampliconName = ampliconName;
	}
	public String getAmpliconId() {
		return ampliconId;
	}
	public void setAmpliconId(String ampliconId) {
		this.ampliconId = ampliconId;
	}
	
	public String getForPrimerName() {
		return forPrimerName;
	}
	public void setForPrimerName(String forPrimerName) {
		this.forPrimerName = forPrimerName;
	}
	public String getForPrimerId() {
		return forPrimerId;
	}
	public void setForPrimerId(String forPrimerId) {
		this.forPrimerId = forPrimerId;
	}
	public String getRevPrimerName() {
		return revPrimerName;
	}
	public void setRevPrimerName(String revPrimerName) {
		this.revPrimerName = revPrimerName;
	}
	public String getRevPrimerId() {
		return revPrimerId;
	}
	public void setRevPrimerId(String revPrimerId) {
		this.revPrimerId = revPrimerId;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public int getQ20() {
		return q20;
	}
	public void setQ20(int q20) {
		this.q20 = q20;
	}
	public int getQ40() {
		return q40;
	}
	public void setQ40(int q40) {
		this.q40 = q40;
	}
	public String getExperimentName() {
		return experimentName;
	}
	public void setExperimentName(String experimentName) {
		this.experimentName = experimentName;
	}
	public String getCoordinate() {
		return coordinate;
	}
	public void setCoordinate(String coordinate) {
		this.coordinate = coordinate;
	}
	public String getSequence() {
		return sequence;
	}
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	public int getGoodStart() {
		return goodStart;
	}
	public void setGoodStart(int goodStart) {
		this.goodStart = goodStart;
	}
	public int getGoodEnd() {
		return goodEnd;
	}
	public void setGoodEnd(int goodEnd) {
		this.goodEnd = goodEnd;
	}
	public String getCellLineId() {
		return cellLineId;
	}
	public void setCellLineId(String cellLineId) {
		this.cellLineId = cellLineId;
	}
	public String getSequencingPrimerId() {
		return sequencingPrimerId;
	}
	public void setSequencingPrimerId(String sequencingPrimerId) {
		this.sequencingPrimerId = sequencingPrimerId;
	}
	public String getSequencingPrimerName() {
		return sequencingPrimerName;
	}
	public void setSequencingPrimerName(String sequencingPrimerName) {
		this.sequencingPrimerName = sequencingPrimerName;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Returns null until setCellLineName has been called.
	 */
	public String getCellLineName() {
		return cellLineName;
	}
	public void setCellLineName(String cellLineName) {
		this.cellLineName = cellLineName;
	}
}
