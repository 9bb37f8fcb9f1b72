/*
 * Plain mutable bean for one type set row and the matches and exons attached to it. It only stores
 * what it is given and neither loads, checks nor links any of it.
 */
package lannenor;

import java.util.Date;
import java.util.List;

/**
 * One row of genotype.type_set with its matches and exons.
 */
public class TypeSet {
   private String id;
   private String name;
   private String ruleSetId;
   private String sequence;
   /**
    * Both flags default to false until set.
    */
   private boolean deprecated;
   private String disambigousName;
   private boolean locked;
   /**
    * The setter keeps the caller's Date object itself, so changing that object afterwards also
    * changes this row's value.
    */
   private Date dateEdited;
   /**
    * Both lists stay null until set and are stored as the caller's own lists, so code that reads
    * them must handle null.
    */
   private List<Match> matches;
   private List<TypeSetExonVO> exons;

   public String getId() {
      return id;
   }
   public void setId(String id) {
      this.id = id;
   }
   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
   public String getRuleSetId() {
      return ruleSetId;
   }
   public void setRuleSetId(String ruleSetId) {
      this.ruleSetId = ruleSetId;
   }
   public String getSequence() {
      return sequence;
   }
   public void setSequence(String sequence) {
      this.sequence = sequence;
   }
   public boolean isDeprecated() {
      return deprecated;
   }
   public void setDeprecated(boolean deprecated) {
      this.deprecated = deprecated;
   }
   public String getDisambigousName() {
      return disambigousName;
   }
   public void setDisambigousName(String disambigousName) {
      this.disambigousName = disambigousName;
   }
   public boolean isLocked() {
      return locked;
   }
   public void setLocked(boolean locked) {
      this.locked = locked;
   }
   public Date getDateEdited() {
      return dateEdited;
   }
   public void setDateEdited(Date dateEdited) {
      this.dateEdited = dateEdited;
   }
   public List<Match> getMatches() {
      return matches;
   }
   public void setMatches(List<Match> matches) {
      this.matches = matches;
   }
   public List<TypeSetExonVO> getExons() {
      return exons;
   }
   public void setExons(List<TypeSetExonVO> exons) {
      this.exons = exons;
   }
}
