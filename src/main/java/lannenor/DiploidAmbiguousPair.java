/*
 * Plain mutable bean with one getter and setter per column. Nothing checks the values, and every
 * field is a string that stays null until set.
 */
package lannenor;

/**
 * One row of genotype.diploid_ambiguous_pair: a pair name within a diploid ambiguity.
 */
public class DiploidAmbiguousPair {
   private String id;
   private String diploidAmbiguityId;
   private String name;

   public String getId() {
      return id;
   }
   public void setId(String id) {
      this.id = id;
   }
   public String getDiploidAmbiguityId() {
      return diploidAmbiguityId;
   }
   public void setDiploidAmbiguityId(String diploidAmbiguityId) {
      this.diploidAmbiguityId = diploidAmbiguityId;
   }
   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
}
