/*
 * Carries the outcome of an ambiguity test: the ambiguous pairs found, the primers proposed for
 * them, whether all pairs are resolved, and whether the case is testable. Each value has a plain
 * getter and setter.
 */
package misc;

import java.util.List;

public class AmbiguityTestResult {
	// 所有的amibigious pairs
	private List<AmbiguityPair> ambiguityPairs;

	// 推荐用于解决haplotype ambiguity的primers
	private List<String> workingPrimers;

	// 是否所有ambiguity pairs都能被解决
	private boolean isAllResolved;

	/**
	 * Unlike isAllResolved, this flag starts true, so a result counts as testable until it is set
	 * otherwise.
	 */
	private boolean isTestable = true;

	public boolean isTestable() {
		return isTestable;
	}

	public void setTestable(boolean isTestable) {
		this.isTestable = isTestable;
	}

	public boolean isAllResolved() {
		return isAllResolved;
	}

	public void setAllResolved(boolean isAllResolved) {
		this.isAllResolved = isAllResolved;
	}

	public List<AmbiguityPair> getAmbiguityPairs() {
		return ambiguityPairs;
	}

	public void setAmbiguityPairs(List<AmbiguityPair> ambiguityPairs) {
		this.ambiguityPairs = ambiguityPairs;
	}

	public List<String> getWorkingPrimers() {
		return workingPrimers;
	}

	public void setWorkingPrimers(List<String> workingPrimers) {
		this.workingPrimers = workingPrimers;
	}

}
