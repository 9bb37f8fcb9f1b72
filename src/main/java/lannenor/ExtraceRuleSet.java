/*
 * Exports one locus's rule set from a PostgreSQL database into tab-separated text files plus a
 * FASTA backbone file. main opens the connection and passes it to extractRuleSet. extractRuleSet
 * loads the full rule set and the backbone sequence, then walks type sets, SNP positions and
 * diploid ambiguities, appending rows to one StringBuilder per output file. Haploid ambiguity
 * groups are gathered in a map while type sets are recorded, and are written out only after that
 * loop. The seven files are written only after every builder has been filled.
 */
package lannenor;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

/** This class extracts allele, exon, SNP, and ambiguity rows for a rule set version in the source database,
 * and writes them as tab-separated text files into a data directory.
 */
public class ExtraceRuleSet {

   public static void main(String[] args) {
      // Expects three arguments: the rule set version as stored in the source database, the locus
      // name and the output directory. Fewer arguments throw ArrayIndexOutOfBoundsException before
      // the try block is entered.
      String versionInSourceDB = args[0]; 
      String locus = args[1];
      File dataDir = new File(args[2]);

      // The JDBC URL can be overridden with the gems.db.url system property; the built-in value
      // applies otherwise.
      String sourceDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");

      try {
         // Loads the PostgreSQL driver class by name, so the driver jar must be on the classpath
         // at run time.
         Class.forName("org.postgresql.Driver");
         Connection srcDB = DriverManager.getConnection(sourceDBurl,"gems", "<password>");

         extractRuleSet(versionInSourceDB, locus, srcDB, dataDir);
         TransferRuleSetByVersion.closeResources(null, null, srcDB);

      } catch (Exception e) {
         // Any exception ends up here, including the IllegalStateException from extractRuleSet.
         // Only its message is printed, and main then returns without rethrowing.
         System.err.println("Got an exception! ");
         System.err.println(e.getMessage());
      }

   }

   private static void extractRuleSet(String versionInSourceDB, String locus, Connection srcDB, File dataDir) {
      // Resolves the locus name to its id, which both the rule set lookup and the backbone query
      // below use.
      String locusId = TransferRuleSetByVersion.getLocusId(locus, srcDB);
      RuleSet ruleSet = TransferRuleSetByVersion.getFullRuleSet(versionInSourceDB, locusId, srcDB, true);
      // Null when the locus has no backbone sequence or the query throws; no files are written
      // then.
      String backboneSeq = getBackboneSequence(locusId, srcDB);
      // Throwing here, instead of returning, sends control to main's catch block, and the message
      // carries the locus name as given.
      if (backboneSeq == null) {
         throw new IllegalStateException("No backbone sequence for locus " + locus);
      }
      
      StringBuilder typeSetBuilder = new StringBuilder();
      StringBuilder exonBuilder = new StringBuilder();
      StringBuilder matchBuilder = new StringBuilder();
      StringBuilder snpBuilder = new StringBuilder();
      StringBuilder ambDiploidBuilder = new StringBuilder();
      StringBuilder ambHaploidBuilder = new StringBuilder();
      
      // Maps each non-blank disambiguous name to the names of the type sets that carry it;
      // recordTypeSet fills it during the type set loop below.
      Map<String,List<String>> ambHap = new HashMap<String,List<String>>();
      
      // Every exon and match row is prefixed with its type set's name, so the three files can be
      // joined on their first column.
      for(TypeSet typeSet : ruleSet.getTypeSet()){
         recordTypeSet(typeSetBuilder, typeSet,ambHap);
         
         for(TypeSetExonVO exonVO : typeSet.getExons()){
            recordExon(exonBuilder,exonVO,typeSet.getName()); 
         }
         for(Match match : typeSet.getMatches()){
            recordMatch(matchBuilder,match,typeSet.getName()); 
         }
      }
      
      
      for(RuleSetSnpPosition snpPosition : ruleSet.getSnpPositions()){
         recordRuleSetSnp(snpBuilder,snpPosition); 
      }
      
      // Must run after the type set loop, because ambHap is complete only then. Lines come out in
      // HashMap iteration order, not in type set order.
      for(String name: ambHap.keySet()){
         recordRuleSetSnp(ambHaploidBuilder,ambHap.get(name),name); 
      }
      
      // Each diploid ambiguity becomes one line: its pair names, each followed by a tab, then the
      // newline appended after the inner loop.
      for(DiploidAmbiguity diploidAmbiguity : ruleSet.getDiploidAmbiguities()){
         for(DiploidAmbiguousPair diploidAmbiguousPair : diploidAmbiguity.getDiploidAmbiguousPairs()){
            recordDiploidAmbiguityPair(ambDiploidBuilder,diploidAmbiguousPair); 
         }
         ambDiploidBuilder.append("\n");
      }
      
      
      // The backbone file holds a single FASTA record whose header is the locus name exactly as
      // given on the command line.
      FileManager.writeTextFile(new File(dataDir, "backbone.fa"), ">" + locus + "\n" + backboneSeq, true);
      FileManager.writeTextFile(new File(dataDir, "sequence.txt"), typeSetBuilder.toString(), true);
      FileManager.writeTextFile(new File(dataDir, "ruleSetSnp.txt"), snpBuilder.toString(), true);
      FileManager.writeTextFile(new File(dataDir, "exon.txt"), exonBuilder.toString(), true);
      FileManager.writeTextFile(new File(dataDir, "match.txt"), matchBuilder.toString(), true);
      FileManager.writeTextFile(new File(dataDir, "haploidAmbiguity.txt"), ambHaploidBuilder.toString(), true);
      FileManager.writeTextFile(new File(dataDir, "Diploidambiguity.txt"), ambDiploidBuilder.toString(), true);
      
   }
   
   /**
    * Joins the locus to its backbone sequence row and returns the sequence from the first row. It
    * returns null when there is no row or the query throws. A second matching row is reported on
    * standard output, but the first sequence is still returned.
    */
   private static String getBackboneSequence(String locusId, Connection srcDB) {
      String backboneSeq = null;
      String selectSeq = "select bs.sequence from genotype.locus l join core.backbone_sequence bs on l.backbone_sequence_id=bs.backbone_sequence_id where l.locus_id = ?";
      try {

         PreparedStatement preparedStatement = srcDB.prepareStatement(selectSeq);
         preparedStatement.setString(1, locusId);
         ResultSet resultSet = preparedStatement.executeQuery();
         
         if(resultSet.next()) {
            backboneSeq = resultSet.getString(1); 
         }else {
            System.out.println("Error : not sequence record for " + locusId);
         }
         
         if(resultSet.next()) {
            System.out.println("Error : multiple locus record for " + locusId);
            locusId= null;
         }
         TransferRuleSetByVersion.closeResources(resultSet, preparedStatement, null);

      } catch (Exception e) {
         System.err.println("Got an exception! ");
         System.err.println(e.getMessage());

      }
      return backboneSeq;
   }

   /**
    * Writes one haploid ambiguity group per line: the group name, then each member type set name,
    * with every field followed by a tab. For example, group "G1" with members "A" and "B" gives
    * "G1\tA\tB\t" and a newline. Java tells this overload apart from the SNP writer by its list
    * and name parameters.
    */
   private static void recordRuleSetSnp(StringBuilder ambHaploidBuilder, List<String> list, String name) {
      ambHaploidBuilder.append(name).append("\t");
      for(String type : list){
         ambHaploidBuilder.append(type).append("\t");
      }
      ambHaploidBuilder.append("\n"); 
      
   }

   /**
    * Appends only the pair's name and a tab; the caller adds the line break that ends the whole
    * ambiguity.
    */
   private static void recordDiploidAmbiguityPair(StringBuilder ambDiploidBuilder,
         DiploidAmbiguousPair diploidAmbiguousPair) {
      ambDiploidBuilder.append(diploidAmbiguousPair.getName()).append("\t");
      
      
   }

   /**
    * Writes one row per SNP position: the position and the genotype separated by a tab.
    */
   private static void recordRuleSetSnp(StringBuilder snpBuilder, RuleSetSnpPosition snpPosition) {
      snpBuilder.append(snpPosition.getPosition()).append("\t");
      snpBuilder.append(snpPosition.getGenotype()).append("\n");
      
   }

   /**
    * The genotype char array is turned into a String, so a match with a null genotype throws
    * NullPointerException here.
    */
   private static void recordMatch(StringBuilder matchBuilder, Match match, String typeSetName) {
      // columns: NAME, POS, SEQ, MATCH_TYPE, DEL_COUNT
      matchBuilder.append(typeSetName).append("\t");
      
      matchBuilder.append(match.getPosition()).append("\t");
      matchBuilder.append(new String(match.getGenotype())).append("\t");
      matchBuilder.append(match.getMatchType()).append("\t");
      matchBuilder.append(match.getDeletionCount()).append("\n");
      
   }

   private static void recordExon(StringBuilder exonBuilder, TypeSetExonVO exonVO, String typeSetName) {
      // columns: NAME, EXON, START_A, STOP_A, START_B, STOP_B
      
      
      exonBuilder.append(typeSetName).append("\t");
      exonBuilder.append(exonVO.getNumber()).append("\t");
      exonBuilder.append(exonVO.getStartPositionAllele()).append("\t");
      exonBuilder.append(exonVO.getStopPositionAllele()).append("\t");
      exonBuilder.append(exonVO.getStartPositionBackBone()).append("\t");
      exonBuilder.append(exonVO.getStopPositionBackBone()).append("\n");
      
      
   }

   /**
    * Besides writing the name and sequence row, registers the type set under its disambiguous name
    * when that name has non-whitespace content. The untrimmed name is used as the key, so names
    * that differ only in surrounding spaces form separate groups.
    */
   private static void recordTypeSet(StringBuilder typeSetBuilder, TypeSet typeSet,Map<String,List<String>> ambHap) {
      // columns: NAME, SEQ
      typeSetBuilder.append(typeSet.getName()).append("\t");
      typeSetBuilder.append(typeSet.getSequence()).append("\n");
      
      if(typeSet.getDisambigousName() !=null && typeSet.getDisambigousName().trim().length() > 0){
         String name = typeSet.getDisambigousName();
         // Creates the member list the first time a group name is seen, so later type sets of the
         // same group append to it.
         if(!ambHap.containsKey(name)){
            ambHap.put(name, new ArrayList<String>());
         }
         ambHap.get(name).add(typeSet.getName());
      }
   }
   
   

}
