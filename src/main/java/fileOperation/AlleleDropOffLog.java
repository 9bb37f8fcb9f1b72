/*
 * Holds two presence flags and seven name sets that callers fill one name at a time. The flags and
 * the sets are independent: adding a name never sets a flag, and setting a flag never looks at the
 * sets.
 */
package fileOperation;

import java.util.HashSet;
import java.util.Set;

/**
 * Names of the reads that point to an allele drop-off (DPB1, DRB1*07), gathered before typing.
 * Both mates of a pair add the same name, so each group is a set and counts distinct reads.
 */
public class AlleleDropOffLog {

	/**
	 * Both flags start false and change only through their setters, so a flag can stay false while
	 * matching names are being collected.
	 */
	private boolean DPBdropPresent;
	private boolean DRB107Present;
	/**
	 * Every set is created empty along with the object, so no getter returns null even before
	 * anything is added.
	 */
	private Set<String> namesDPBdrop = new HashSet<String>();
	private Set<String> namesDPBdropGroup1 = new HashSet<String>();
	private Set<String> namesDPBdropGroup2 = new HashSet<String>();
	private Set<String> namesDPBdropSpecial1 = new HashSet<String>();
	private Set<String> namesDPBdropSpecial2 = new HashSet<String>();
	private Set<String> namesDRB07 = new HashSet<String>();
	private Set<String> nameDRB07MoreCoverage = new HashSet<String>();

	public boolean isDPBdropPresent() {
		return DPBdropPresent;
	}

	public void setDPBdropPresent(boolean DPBdropPresent) {
		this.DPBdropPresent = DPBdropPresent;
	}

	public boolean isDRB107Present() {
		return DRB107Present;
	}

	public void setDRB107Present(boolean DRB107Present) {
		this.DRB107Present = DRB107Present;
	}

	public void addNamesDPBdrop(String name) {
		namesDPBdrop.add(name);
	}

	/**
	 * Each getter hands back the live set, not a copy, so a caller that changes or clears it
	 * changes this log.
	 */
	public Set<String> getNamesDPBdrop() {
		return namesDPBdrop;
	}

	public void addNamesDPBdropGroup1(String name) {
		namesDPBdropGroup1.add(name);
	}

	public Set<String> getNamesDPBdropGroup1() {
		return namesDPBdropGroup1;
	}

	public void addNamesDPBdropGroup2(String name) {
		namesDPBdropGroup2.add(name);
	}

	public Set<String> getNamesDPBdropGroup2() {
		return namesDPBdropGroup2;
	}

	public void addNamesDPBdropSpecial1(String name) {
		namesDPBdropSpecial1.add(name);
	}

	public Set<String> getNamesDPBdropSpecial1() {
		return namesDPBdropSpecial1;
	}

	public void addNamesDPBdropSpecial2(String name) {
		namesDPBdropSpecial2.add(name);
	}

	public Set<String> getNamesDPBdropSpecial2() {
		return namesDPBdropSpecial2;
	}

	public void addNamesDRB07(String name) {
		namesDRB07.add(name);
	}

	public Set<String> getNamesDRB07() {
		return namesDRB07;
	}

	public void addNameDRB07MoreCoverage(String name) {
		nameDRB07MoreCoverage.add(name);
	}

	public Set<String> getNameDRB07MoreCoverage() {
		return nameDRB07MoreCoverage;
	}
}
