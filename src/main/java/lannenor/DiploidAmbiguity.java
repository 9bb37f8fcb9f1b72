/*
 * Holds one diploid ambiguity of a rule set: its own id, the owning rule set's id and its list of
 * ambiguous pairs. ExtraceRuleSet writes the names of these pairs as one tab-separated line per
 * instance.
 */
package lannenor;

import java.util.List;

public class DiploidAmbiguity {
   String id;
   String ruleSetId;
   /**
    * Read by ExtraceRuleSet with a for-each loop, so it must be set, even if empty, before export.
    */
   List<DiploidAmbiguousPair> diploidAmbiguousPairs;
   
   
   public List<DiploidAmbiguousPair> getDiploidAmbiguousPairs() {
      return diploidAmbiguousPairs;
   }
   public void setDiploidAmbiguousPairs(List<DiploidAmbiguousPair> diploidAmbiguousPairs) {
      this.diploidAmbiguousPairs = diploidAmbiguousPairs;
   }
   public String getId() {
      return id;
   }
   public void setId(String diploidAmbiguityId) {
      this.id = diploidAmbiguityId;
   }
   public String getRuleSetId() {
      return ruleSetId;
   }
   public void setRuleSetId(String ruleSetId) {
      this.ruleSetId = ruleSetId;
   }
 
}
