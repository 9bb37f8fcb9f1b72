/**
 * The PCR plate name and well coordinate of one cell line's amplicon.
 */
public class PcrPlateCoord {
	/**
	 * Both fields stay null until set, and nothing here checks the coordinate's form.
	 */
	private String plate;
	private String coord;

	public String getPlate() {
		return plate;
	}
	public void setPlate(String plate) {
		this.plate = plate;
	}
	public String getCoord() {
		return coord;
	}
	public void setCoord(String coord) {
		this.coord = coord;
	}
}
