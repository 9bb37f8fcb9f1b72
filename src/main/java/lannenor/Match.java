/*
 * Carries one match row of a type set: the position, genotype characters, match type and deletion
 * count that ExtraceRuleSet writes to match.txt. It also holds ids linking it to a SNP, type set,
 * subtype and parent match, plus an editor id and edit date. All state is set through plain
 * setters with no checks. toString is the only method with logic, and it needs a non-null
 * genotype.
 */
package lannenor;

import java.util.Date;

public class Match {
   private String id;
   private String snpId;
   private int position;
   /**
    * setGenotype stores the caller's array itself, so later changes to that array show through
    * getGenotype and toString.
    */
   private char[] genotype;
   private String typeSetId;
   private String subTypeId;
   
   private String parentMatchId;
   
   private String matchType;
   
   private int deletionCount;
   private String editorId;
   private Date dateEdited;
   
   private boolean notMatch;
   
   
   public String getSnpId() {
      return snpId;
   }
   public void setSnpId(String snpId) {
      this.snpId = snpId;
   }
   public char[] getGenotype() {
      return genotype;
   }
   public void setGenotype(char[] genotype) {
      this.genotype = genotype;
   }
   public String getId() {
      return id;
   }
   public void setId(String matchId) {
      this.id = matchId;
   }
   public boolean isNotMatch() {
      return notMatch;
   }
   public void setNotMatch(boolean notMatch) {
      this.notMatch = notMatch;
   }
   public int getPosition() {
      return position;
   }
   public void setPosition(int position) {
      this.position = position;
   }
   public String getSubTypeId() {
      return subTypeId;
   }
   public void setSubTypeId(String subTypeId) {
      this.subTypeId = subTypeId;
   }
   public String getTypeSetId() {
      return typeSetId;
   }
   public void setTypeSetId(String typeSetId) {
      this.typeSetId = typeSetId;
   }
   @Override
   public String toString() {
      return new String(genotype) +" @ "+position;
   }
   public String getMatchType() {
      return matchType;
   }
   public void setMatchType(String matchType) {
      this.matchType = matchType;
   }
   public String getParentMatchId() {
      return parentMatchId;
   }
   public void setParentMatchId(String parentMatchId) {
      this.parentMatchId = parentMatchId;
   }
   public int getDeletionCount() {
      return deletionCount;
   }
   public void setDeletionCount(int deletionCount) {
      this.deletionCount = deletionCount;
   }
   public Date getDateEdited() {
      return dateEdited;
   }
   public void setDateEdited(Date dateEdited) {
      this.dateEdited = dateEdited;
   }
   public String getEditorId() {
      return editorId;
   }
   public void setEditorId(String editorId) {
      this.editorId = editorId;
   }


}
