/*
 * Holds two diploid types that together form one ambiguous pair. It also carries flags for whether
 * the pair was resolved or cannot be resolved, and the primers recorded for it. Every field is set
 * only through its setter: the booleans start false and the others start null.
 */
package misc;

import java.util.List;

public class AmbiguityPair {

	private DiploidType diploidType1;
	private DiploidType diploidType2;

	private boolean isResolved;

	private boolean isUnResolvable;

	private List<String> workingPrimers;

	public List<String> getWorkingPrimers() {
		return workingPrimers;
	}

	public void setWorkingPrimers(List<String> workingPrimers) {
		this.workingPrimers = workingPrimers;
	}

	public boolean isUnResolvable() {
		return isUnResolvable;
	}

	public void setUnResolvable(boolean isUnResolvable) {
		this.isUnResolvable = isUnResolvable;
	}

	public DiploidType getDiploidType1() {
		return diploidType1;
	}

	public void setDiploidType1(DiploidType diploidType1) {
		this.diploidType1 = diploidType1;
	}

	public DiploidType getDiploidType2() {
		return diploidType2;
	}

	public void setDiploidType2(DiploidType diploidType2) {
		this.diploidType2 = diploidType2;
	}

	public boolean isResolved() {
		return isResolved;
	}

	public void setResolved(boolean isResolved) {
		this.isResolved = isResolved;
	}

	@Override
	public String toString() {
		// Joins the two haploids of each diploid type with a plus sign, giving for example A+B
		// C+D. Both diploid types must be set, or this throws NullPointerException.
		return diploidType1.getHaploid1() + "+" + diploidType1.getHaploid2()
				+ " " + diploidType2.getHaploid1() + "+"
				+ diploidType2.getHaploid2();
	}

}
