/*
 * Plain mutable bean with one getter and setter per column; nothing checks the values.
 */
package lannenor;

/**
 * One row of genotype.rule_set_snp: a SNP position of a rule set and its genotype.
 */
public class RuleSetSnpPosition {
   private String id;
   private String ruleSetId;
   /**
    * An int, so an unset position reads as 0, while the unset string fields read as null.
    */
   private int position;
   private String genotype;

   public String getId() {
      return id;
   }
   public void setId(String id) {
      this.id = id;
   }
   public String getRuleSetId() {
      return ruleSetId;
   }
   public void setRuleSetId(String ruleSetId) {
      this.ruleSetId = ruleSetId;
   }
   public int getPosition() {
      return position;
   }
   public void setPosition(int position) {
      this.position = position;
   }
   public String getGenotype() {
      return genotype;
   }
   public void setGenotype(String genotype) {
      this.genotype = genotype;
   }
}
