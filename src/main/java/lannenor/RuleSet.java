/*
 * Holds one versioned rule set of a locus and its three child lists: SNP positions, type sets and
 * diploid ambiguities. ExtraceRuleSet iterates each list with a for-each loop. All three must
 * therefore be set, possibly empty, before export, or a NullPointerException follows.
 */
package lannenor;

import java.util.List;

public class RuleSet {
   private String id;
   private String locusId;
   private String version;
   private boolean active;
   
   private List<RuleSetSnpPosition> snpPositions;
   private List<TypeSet> typeSet;
   
   private List<DiploidAmbiguity> diploidAmbiguities;
   
   

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public boolean isActive() {
      return active;
   }

   public String getLocusId() {
      return locusId;
   }

   public void setLocusId(String locusId) {
      this.locusId = locusId;
   }

   public List<RuleSetSnpPosition> getSnpPositions() {
      return snpPositions;
   }

   public void setSnpPositions(List<RuleSetSnpPosition> snpPositions) {
      this.snpPositions = snpPositions;
   }

   /**
    * Returns the whole list of type sets; ExtraceRuleSet reads each element's name, sequence,
    * exons, matches and disambiguous name.
    */
   public List<TypeSet> getTypeSet() {
      return typeSet;
   }

   public void setTypeSet(List<TypeSet> typeSet) {
      this.typeSet = typeSet;
   }

   public List<DiploidAmbiguity> getDiploidAmbiguities() {
      return diploidAmbiguities;
   }

   public void setDiploidAmbiguities(List<DiploidAmbiguity> diploidAmbiguities) {
      this.diploidAmbiguities = diploidAmbiguities;
   }


}
