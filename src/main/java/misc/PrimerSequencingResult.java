/*
 * Mutable holder for one primer sequencing result: a binding position, a sequence and two flags,
 * which start as 0, null and false until set.
 */
package misc;

public class PrimerSequencingResult {

	private int BindingPosistion;
	
	private String sequence;

	private boolean isReverseComplement;

	private boolean isUnknown;

	public int getBindingPosistion() {
		return BindingPosistion;
	}

	public void setBindingPosistion(int bindingPosistion) {
		// No this. is needed, because the field starts with a capital B and so differs from the
		// lowercase parameter.
		BindingPosistion = bindingPosistion;
	}

	public boolean isReverseComplement() {
		return isReverseComplement;
	}

	public void setReverseComplement(boolean isReverseComplement) {
		this.isReverseComplement = isReverseComplement;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public boolean isUnknown() {
		return isUnknown;
	}

	public void setUnknown(boolean isUnknown) {
		this.isUnknown = isUnknown;
	}
}
