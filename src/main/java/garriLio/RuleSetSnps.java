/*
 * Groups single-position changes into three maps, one each for substitutions, insertions and
 * deletions. Each map is keyed by position and holds one Match per key. The maps start empty, the
 * getters hand out the live maps, and the setters replace them by reference.
 */
package garriLio;

import java.util.HashMap;
import java.util.Map;

/**
 * 放同义单突变的表的Map，包括替换（既有同义又有非同义的位置也放在这个里面）、插入和缺失
 * 都用远古位置作为map的key
 * 
 */
public class RuleSetSnps {

	/**
	 * A second put at the same position replaces the first match, so each map holds only one
	 * change per position.
	 */
	Map<Integer,Match> ruleSetSubstitutionSnp = new HashMap<Integer,Match>();
	Map<Integer,Match> ruleSetInsertionSnp = new HashMap<Integer,Match>();
	Map<Integer,Match> ruleSetDeletionSnp = new HashMap<Integer,Match>();
	
	
	public Map<Integer, Match> getRuleSetSubstitutionSnp() {
		return ruleSetSubstitutionSnp;
	}
	public void setRuleSetSubstitutionSnp(
			Map<Integer, Match> ruleSetSubstitutionSnp) {
		this.ruleSetSubstitutionSnp = ruleSetSubstitutionSnp;
	}
	public Map<Integer, Match> getRuleSetInsertionSnp() {
		return ruleSetInsertionSnp;
	}
	public void setRuleSetInsertionSnp(Map<Integer, Match> ruleSetInsertionSnp) {
		this.ruleSetInsertionSnp = ruleSetInsertionSnp;
	}
	public Map<Integer, Match> getRuleSetDeletionSnp() {
		return ruleSetDeletionSnp;
	}
	public void setRuleSetDeletionSnp(Map<Integer, Match> ruleSetDeletionSnp) {
		this.ruleSetDeletionSnp = ruleSetDeletionSnp;
	}
	
	
	
}
