/*
 * Compares allele rows from two sequence alignment files against one backbone sequence and writes
 * tab-separated tables. Each alignment is parsed by finding its template row on the backbone and
 * turning every other row into a list of substitution, insertion and deletion matches plus an exon
 * span. A per-file RuleSetSnps collects each backbone position where any row differs from the
 * template. buildHaploidMap then groups types whose variants agree in both files and lists types
 * missing from both files in skipList. The writers run after it because writeSequence and
 * writeExon read that skipList.
 */
package garriLio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class WorkOnAlignment {
  /**
   * Row prefixes that mark alignment lines; lines starting with anything else are ignored by both
   * getTemplateSeq and parseAlignmentFile.
   */
  public static String ABO = "ABO";
  public static String O34 = "O34";
  /**
   * Match type labels; findMatch compares them by equals, so a substitution and an insertion at
   * the same position stay distinct.
   */
  public static String SUBSTITUTION = "SUBSTITUTION";
  public static String INSERTION = "INSERTION";
  public static String DELETION = "DELETION";
  /**
   * Labels written in the second column of exon.txt: the first alignment file is reported as EXON6
   * and the second as EXON7.
   */
  public static String EXON6 = "6";
  public static String EXON7 = "7";

  /**
   * Arguments are the first alignment, the second alignment, a single-record backbone FASTA and
   * the output directory. The two files are parsed against the same backbone into separate maps
   * and rule sets, so their positions share one coordinate system.
   */
  public static void main(String[] args) throws Exception {
    File fastaAlignmentFile1 = new File(args[0]);
    File fastaAlignmentFile2 = new File(args[1]);
    File backboneFile = new File(args[2]);
    File outputDir = new File(args[3]);

    String backboneSeq = getSequenceFromFasta(backboneFile);
    Map<String, List<Match>> typeMatches1 = new HashMap<String, List<Match>>();
    Map<String, Exon> exons1 = new LinkedHashMap<String, Exon>();
    RuleSetSnps ruleSetSnps1 = new RuleSetSnps();

    Map<String, List<Match>> typeMatches2 = new HashMap<String, List<Match>>();
    Map<String, Exon> exons2 = new LinkedHashMap<String, Exon>();
    RuleSetSnps ruleSetSnps2 = new RuleSetSnps();

    Map<String, String> sequenceMap1 = parseAlignmentFile(fastaAlignmentFile1, backboneSeq,
        typeMatches1, exons1, ruleSetSnps1);
    Map<String, String> sequenceMap2 = parseAlignmentFile(fastaAlignmentFile2, backboneSeq,
        typeMatches2, exons2, ruleSetSnps2);

    // Both lists start empty and are filled by buildHaploidMap: skipList gets types with no
    // sequence in either file, hapAmb gets groups of types that cannot be told apart.
    List<String> skipList = new ArrayList<String>();
    List<List<String>> hapAmb = new ArrayList<List<String>>();
    buildHaploidMap(typeMatches1, exons1, ruleSetSnps1, typeMatches2, exons2, ruleSetSnps2,
        skipList, hapAmb);

    // Run only after buildHaploidMap, because writeSequence and writeExon drop the types that it
    // put into skipList.
    writeSequence(outputDir, sequenceMap1, sequenceMap2, skipList);
    writeExon(outputDir, exons1, exons2, skipList);
    writeMatch(outputDir, typeMatches1, typeMatches2, skipList);
    writeRuleSetSnp(outputDir, ruleSetSnps1, ruleSetSnps2);

    System.out.println("All sequence:" + sequenceMap1.size() + " " + sequenceMap2.size());
    System.out.println("Empty sequence:" + skipList.size());
    for (String type : skipList) {
      System.out.println(type);
    }

    System.out.println("Hap sequences:" + hapAmb.size());
    for (List<String> haps : hapAmb) {
      System.out.println(constructHapName(haps) + " : " + haps);
      // For groups of several types, the backbone spans of each member are printed from both files
      // to show where their exons differ in coverage.
      if (haps.size() > 1) {
        for (String type : haps) {
          System.out
              .println("	" + exons1.get(type).getBackboneStart() + "-" + exons1.get(type).getBackboneEnd() + " "
                  + exons2.get(type).getBackboneStart() + "-" + exons2.get(type).getBackboneEnd());
        }
      }
    }
  }

  /**
   * Writes position and reference genotype lines for substitution, insertion and deletion
   * positions, first from the first file's rule set and then from the second's. Lines carry no
   * file or type label, so each file's positions appear as a separate block.
   */
  private static void writeRuleSetSnp(File outputDir, RuleSetSnps ruleSetSnps1,
      RuleSetSnps ruleSetSnps2) {
    StringBuilder builder = new StringBuilder();
    for (Integer pos : ruleSetSnps1.getRuleSetSubstitutionSnp().keySet()) {
      builder.append(pos).append("\t")
          .append(ruleSetSnps1.getRuleSetSubstitutionSnp().get(pos).genotype).append("\n");
    }
    for (Integer pos : ruleSetSnps1.getRuleSetInsertionSnp().keySet()) {
      builder.append(pos).append("\t").append(ruleSetSnps1.getRuleSetInsertionSnp().get(pos).genotype)
          .append("\n");
    }
    for (Integer pos : ruleSetSnps1.getRuleSetDeletionSnp().keySet()) {
      builder.append(pos).append("\t").append(ruleSetSnps1.getRuleSetDeletionSnp().get(pos).genotype)
          .append("\n");
    }

    for (Integer pos : ruleSetSnps2.getRuleSetSubstitutionSnp().keySet()) {
      builder.append(pos).append("\t")
          .append(ruleSetSnps2.getRuleSetSubstitutionSnp().get(pos).genotype).append("\n");
    }
    for (Integer pos : ruleSetSnps2.getRuleSetInsertionSnp().keySet()) {
      builder.append(pos).append("\t").append(ruleSetSnps2.getRuleSetInsertionSnp().get(pos).genotype)
          .append("\n");
    }
    for (Integer pos : ruleSetSnps2.getRuleSetDeletionSnp().keySet()) {
      builder.append(pos).append("\t").append(ruleSetSnps2.getRuleSetDeletionSnp().get(pos).genotype)
          .append("\n");
    }

    FileManager.writeTextFile(new File(outputDir, "ruleSetSnp.txt"), builder.toString(), true);
  }

  /**
   * Writes one line per match for every type, the first file's matches followed by the second's.
   * typeMatches2 must hold every key of typeMatches1.
   */
  private static void writeMatch(File outputDir, Map<String, List<Match>> typeMatches1,
      Map<String, List<Match>> typeMatches2, List<String> skipList) {
    StringBuilder builder = new StringBuilder();
    for (String type : typeMatches1.keySet()) {
      for (Match match : typeMatches1.get(type)) {
        builder.append(type).append("\t");
        builder.append(match.getPosition()).append("\t");
        // The single-letter genotype is written twice, so a substitution to A becomes AA and a
        // deletion becomes --.
        builder.append(match.genotype).append(match.genotype).append("\t");
        builder.append(match.getMatchType()).append("\t");
        builder.append(match.getDeletionCount()).append("\n");
      }
      for (Match match : typeMatches2.get(type)) {
        builder.append(type).append("\t");
        builder.append(match.getPosition()).append("\t");
        builder.append(match.genotype).append(match.genotype).append("\t");
        builder.append(match.getMatchType()).append("\t");
        builder.append(match.getDeletionCount()).append("\n");
      }
    }
    FileManager.writeTextFile(new File(outputDir, "match.txt"), builder.toString(), true);
  }

  /**
   * Writes two lines per kept type, one per exon. Allele coordinates are 0-based and inclusive,
   * and backbone coordinates are converted from the 0-based half-open span to 1-based inclusive.
   */
  private static void writeExon(File outputDir, Map<String, Exon> exons1, Map<String, Exon> exons2,
      List<String> skipList) {
    StringBuilder builder = new StringBuilder();
    for (String type : exons1.keySet()) {
      if (skipList.contains(type)) {
        continue;
      }
      builder.append(type).append("\t").append(EXON6).append("\t");
      // An allele end of 0 marks an exon with no sequence, written as 0 0.
      if (exons1.get(type).getAlleleEnd() == 0) {
        builder.append(0).append("\t").append(0).append("\t");
      } else {
        builder.append(exons1.get(type).getAlleleStart()).append("\t")
            .append(exons1.get(type).getAlleleEnd() - 1).append("\t");
      }
      // Example: a backbone span of 100 to 150 is written as 101 150. A missing exon stored as 0
      // to 0 is written as 1 1 because of Math.max.
      builder.append(exons1.get(type).getBackboneStart() + 1).append("\t")
          .append(Math.max(1, exons1.get(type).getBackboneEnd())).append("\t");
      builder.append("\n");

      builder.append(type).append("\t").append(EXON7).append("\t");
      if (exons2.get(type).getAlleleEnd() == 0) {
        builder.append(0).append("\t").append(0).append("\t");
      } else {
        // Exon 7 allele coordinates are shifted by exon 6's allele length, so they index the
        // concatenated sequence in sequence.txt. Example: exon 6 length 28 and exon 7 length 50
        // give 28 to 77.
        builder.append(exons2.get(type).getAlleleStart() + exons1.get(type).getAlleleEnd())
            .append("\t")
            .append(Math.max(0, exons2.get(type).getAlleleEnd() + exons1.get(type).getAlleleEnd() - 1))
            .append("\t");
      }
      builder.append(exons2.get(type).getBackboneStart() + 1).append("\t")
          .append(Math.max(1, exons2.get(type).getBackboneEnd())).append("\t");
      builder.append("\n");
    }
    FileManager.writeTextFile(new File(outputDir, "exon.txt"), builder.toString(), true);
  }

  /**
   * Each line holds the type and its first-file sequence directly followed by its second-file
   * sequence, with '*' already removed. These are the coordinates that writeExon uses.
   */
  private static void writeSequence(File outputDir, Map<String, String> sequenceMap1,
      Map<String, String> sequenceMap2, List<String> skipList) {
    StringBuilder builder = new StringBuilder();
    for (String type : sequenceMap1.keySet()) {
      if (skipList.contains(type)) {
        continue;
      }
      builder.append(type).append("\t").append(sequenceMap1.get(type))
          .append(sequenceMap2.get(type)).append("\n");
    }
    FileManager.writeTextFile(new File(outputDir, "sequence.txt"), builder.toString(), true);
  }

  /**
   * Builds every pairing of haplotype groups, then greedily groups diploids that isSameDiploid
   * cannot tell apart. Only groups with two or more members are returned.
   */
  private static List<List<DiploidType>> buildDiploidMap(Map<String, List<Match>> typeMatches1,
      Map<String, Exon> exons1, RuleSetSnps ruleSetSnps1, Map<String, List<Match>> typeMatches2,
      Map<String, Exon> exons2, RuleSetSnps ruleSetSnps2, List<List<String>> hapAmb) {
    List<List<DiploidType>> DiploidAmbs = new ArrayList<List<DiploidType>>();

    List<DiploidType> diploidTypes = buildDiploidTypes(typeMatches1, exons1, ruleSetSnps1,
        typeMatches2, exons2, ruleSetSnps2, hapAmb);

    System.out.println("diploidTypes " + diploidTypes.size());

    DiploidType diploidType1 = null;
    DiploidType diploidType2 = null;

    List<DiploidType> matchedList = new ArrayList<DiploidType>();

    // The outer loop stops one before the end because a final diploid that is still unmatched
    // would form a single-member group, and those are never kept.
    for (int i = 0; i < diploidTypes.size() - 1; i++) {
      diploidType1 = diploidTypes.get(i);
      if (matchedList.contains(diploidType1)) {
        continue;
      }
      List<DiploidType> amb = new ArrayList<DiploidType>();
      amb.add(diploidType1);
      for (int j = i + 1; j < diploidTypes.size(); j++) {
        diploidType2 = diploidTypes.get(j);
        if (matchedList.contains(diploidType2)) {
          continue;
        }
        System.out.println("Compare " + diploidType1.toString() + " " + diploidType2.toString());
        if (isSameDiploid(diploidType1, diploidType2, ruleSetSnps1, ruleSetSnps2)) {
          amb.add(diploidType2);
        }
      }
      if (amb.size() > 1) {
        DiploidAmbs.add(amb);
      }
      // Every member is marked as used, so later iterations do not start or join a second group
      // with it.
      matchedList.addAll(amb);
    }

    return DiploidAmbs;
  }

  /**
   * Checks all six rule-set maps without stopping early, so every differing position is logged for
   * each map.
   */
  private static boolean isSameDiploid(DiploidType diploidType1, DiploidType diploidType2,
      RuleSetSnps ruleSetSnps1, RuleSetSnps ruleSetSnps2) {
    boolean isSame = true;
    // matches1, heter type 1
    if (!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps1.getRuleSetSubstitutionSnp())) {
      isSame = false;
    }
    if (!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps1.getRuleSetInsertionSnp())) {
      isSame = false;
    }
    if (!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps1.getRuleSetDeletionSnp())) {
      isSame = false;
    }

    // matches2, heter type 2
    if (!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps2.getRuleSetSubstitutionSnp())) {
      isSame = false;
    }
    if (!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps2.getRuleSetInsertionSnp())) {
      isSame = false;
    }
    if (!isSameDiploidMatches(diploidType1, diploidType2, ruleSetSnps2.getRuleSetDeletionSnp())) {
      isSame = false;
    }
    return isSame;
  }

  /**
   * Positions are 1-based and the exon is (backboneStart, backboneEnd], so the exon's last base
   * counts as covered.
   */
  private static boolean isInRange(Integer position, List<Exon> exons) {
    for (Exon exon : exons) {
      if (position > exon.getBackboneStart() && position <= exon.getBackboneEnd()) {
        return true;
      }
    }
    return false;
  }

  /**
   * For each rule-set position, builds the unordered allele pair of each diploid and compares the
   * pairs. Haplotypes whose exons do not cover the position count as '*', and haplotypes covering
   * it without a match count as 'B' (see combine).
   */
  private static boolean isSameDiploidMatches(DiploidType diploidType1, DiploidType diploidType2,
      Map<Integer, Match> ruleSnp) {
    boolean isSame = true;

    Match match = null;
    // type 1
    Match match1Hap1 = null;
    Match match1Hap2 = null;

    // type 2
    Match match2Hap1 = null;
    Match match2Hap2 = null;

    List<Integer> diffPos = new ArrayList<Integer>();
    for (Integer position : ruleSnp.keySet()) {
      match = ruleSnp.get(position);
      match1Hap1 = findMatch(diploidType1.getMatches1(), match);
      match1Hap2 = findMatch(diploidType1.getMatches2(), match);
      match2Hap1 = findMatch(diploidType2.getMatches1(), match);
      match2Hap2 = findMatch(diploidType2.getMatches2(), match);
      // Coverage overrides a found match, so a variant outside a haplotype's exon span is always
      // treated as unsequenced.
      if (!isInRange(position, diploidType1.getExons1())) {
        match1Hap1 = new Match("*", position, match.getMatchType(), 0);
      }
      if (!isInRange(position, diploidType1.getExons2())) {
        match1Hap2 = new Match("*", position, match.getMatchType(), 0);
      }
      if (!isInRange(position, diploidType2.getExons1())) {
        match2Hap1 = new Match("*", position, match.getMatchType(), 0);
      }
      if (!isInRange(position, diploidType2.getExons2())) {
        match2Hap2 = new Match("*", position, match.getMatchType(), 0);
      }

      // Order inside a diploid is ignored: A/G and G/A both become AG.
      if (!combine(match1Hap1, match1Hap2).equals(combine(match2Hap1, match2Hap2))) {
        diffPos.add(position);
        isSame = false;
      }
    }
    if (diffPos.size() > 0) {
      System.out.println("---diploid different pos " + diffPos);
    }
    return isSame;

  }

  /**
   * A null match means the haplotype has the template base at that position, stored as 'B'. The
   * two characters are sorted, so a null first match with G gives BG, and A with a null second
   * match gives AB.
   */
  private static String combine(Match match1Hap1, Match match1Hap2) {
    char allele1 = 'B';
    char allele2 = 'B';
    String ret = null;
    if (match1Hap1 != null) {
      allele1 = match1Hap1.getGenotype().charAt(0);
    }
    if (match1Hap2 != null) {
      allele2 = match1Hap2.getGenotype().charAt(0);
    }
    if (allele1 > allele2) {
      ret = allele2 + "" + allele1;
    } else {
      ret = allele1 + "" + allele2;
    }
    return ret;
  }

  /**
   * Pairs every haplotype group with itself and with every later group, so n groups give n(n+1)/2
   * diploids, for example 3 give 6. Each group is represented by its first type's matches and
   * exons from both files.
   */
  private static List<DiploidType> buildDiploidTypes(Map<String, List<Match>> typeMatches1,
      Map<String, Exon> exons1, RuleSetSnps ruleSetSnps1, Map<String, List<Match>> typeMatches2,
      Map<String, Exon> exons2, RuleSetSnps ruleSetSnps2, List<List<String>> hapAmb) {
    List<DiploidType> diploidTypes = new ArrayList<DiploidType>();

    DiploidType diploidType = null;
    for (int i = 0; i < hapAmb.size(); i++) {
      List<String> hap1 = hapAmb.get(i);
      for (int j = i; j < hapAmb.size(); j++) {
        List<String> hap2 = hapAmb.get(j);

        diploidType = new DiploidType();
        diploidType.setHap1(constructHapName(hap1));
        diploidType.setHap2(constructHapName(hap2));

        // The first-file list of that type is extended with its second-file matches, so each
        // diploid side holds the variants of both exons in one list.
        List<Match> matches1 = typeMatches1.get(hap1.get(0));
        matches1.addAll(typeMatches2.get(hap1.get(0)));
        diploidType.setMatches1(matches1);

        List<Match> matches2 = typeMatches1.get(hap2.get(0));
        matches2.addAll(typeMatches2.get(hap2.get(0)));
        diploidType.setMatches2(matches2);

        List<Exon> exonHap1 = new ArrayList<Exon>();
        exonHap1.add(exons1.get(hap1.get(0)));
        exonHap1.add(exons2.get(hap1.get(0)));
        diploidType.setExons1(exonHap1);

        List<Exon> exonHap2 = new ArrayList<Exon>();
        exonHap2.add(exons1.get(hap2.get(0)));
        exonHap2.add(exons2.get(hap2.get(0)));
        diploidType.setExons2(exonHap2);

        diploidTypes.add(diploidType);
      }
    }

    return diploidTypes;

  }

  /**
   * Joins a group's names: the first name stays whole, and each later name adds only its text
   * between the first and second '*'. Example: X*1 and X*2 give X*1/2. Later names must contain
   * '*'.
   */
  private static String constructHapName(List<String> hap) {
    if (hap.size() == 1) {
      return hap.get(0);
    }
    StringBuilder builder = new StringBuilder();
    builder.append(hap.get(0));
    for (int i = 1; i < hap.size(); i++) {
      builder.append("/");
      builder.append(hap.get(i).split("\\*")[1]);
    }
    return builder.toString();
  }

  /**
   * Walks types in first-file order and gathers each unprocessed type with every later type that
   * matches it in both files. Each group is added to hapAmb, and matchesList stops grouped types
   * from starting or joining another group. exons2 and both match maps must hold every type found
   * in exons1.
   */
  private static void buildHaploidMap(Map<String, List<Match>> typeMatches1,
      Map<String, Exon> exons1, RuleSetSnps ruleSetSnps1, Map<String, List<Match>> typeMatches2,
      Map<String, Exon> exons2, RuleSetSnps ruleSetSnps2, List<String> skipList,
      List<List<String>> hapAmb) {
    Object[] types = exons1.keySet().toArray();
    List<String> matchesList = new ArrayList<String>();
    List<Match> matchI1 = null;
    List<Match> matchI2 = null;
    List<Match> matchJ1 = null;
    List<Match> matchJ2 = null;
    String type1 = null;
    String type2 = null;
    List<String> sameTypes;
    // The loop stops at the second-to-last type, and the last type is added after the loop if
    // nothing claimed it.
    for (int i = 0; i < types.length - 1; i++) {
      type1 = (String) types[i];

      if (matchesList.contains(type1) || skipList.contains(type1)) {
        continue;
      }
      // A 0 to 0 backbone span in both files means the type has no sequence at all (see findExon),
      // so it is reported in skipList and not grouped.
      if (exons1.get(type1).getBackboneStart() == 0 && exons1.get(type1).getBackboneEnd() == 0
          && exons2.get(type1).getBackboneStart() == 0 && exons2.get(type1).getBackboneEnd() == 0) {
        skipList.add(type1);
        continue;
      }

      // A type missing one exon becomes a group on its own and is not compared with others, though
      // a later type may still join a group that an earlier complete type started.
      if ((exons1.get(type1).getBackboneStart() == 0 && exons1.get(type1).getBackboneEnd() == 0)
          || (exons2.get(type1).getBackboneStart() == 0 && exons2.get(type1).getBackboneEnd() == 0)) {
        List<String> tmp = new ArrayList<String>();
        tmp.add(type1);
        hapAmb.add(tmp);
        matchesList.add(type1);
        continue;
      }

      sameTypes = new ArrayList<String>();
      sameTypes.add(type1);
      matchI1 = typeMatches1.get(type1);
      matchI2 = typeMatches2.get(type1);

      for (int j = i + 1; j < types.length; j++) {
        type2 = (String) types[j];
        if (matchesList.contains(type2) || skipList.contains(type2)) {
          continue;
        }
        if (exons1.get(type2).getBackboneStart() == 0 && exons1.get(type2).getBackboneEnd() == 0
            && exons2.get(type2).getBackboneStart() == 0 && exons2.get(type2).getBackboneEnd() == 0) {
          skipList.add(type2);
          continue;
        }
        matchJ1 = typeMatches1.get(type2);
        matchJ2 = typeMatches2.get(type2);
        // Both files must agree; a match in only one exon leaves the types in separate groups.
        if (isAllSameMatches(matchI1, matchJ1, exons1.get(type1), exons1.get(type2), ruleSetSnps1)
            && isAllSameMatches(matchI2, matchJ2, exons2.get(type1), exons2.get(type2),
                ruleSetSnps2)) {
          System.out.println("same");
          sameTypes.add(type2);
        }
      }
      hapAmb.add(sameTypes);
      matchesList.addAll(sameTypes);
    }

    // Example: for types A, B, C where A and B match, the loop produces [A, B] and C is added
    // here; if A, B and C all match, C is already in matchesList and is skipped.
    String lastType = (String) types[types.length - 1];
    if (!matchesList.contains(lastType) && !skipList.contains(lastType)) {
      List<String> tmp = new ArrayList<String>();
      tmp.add(lastType);
      hapAmb.add(tmp);
    }

  }

  /**
   * Two types match when no rule-set position inside both exon spans differs and neither type
   * lacks the exon while the other has it.
   */
  private static boolean isAllSameMatches(List<Match> matchesA, List<Match> matchesB, Exon exonA,
      Exon exonB, RuleSetSnps ruleSetSnps) {
    boolean isSame = true;

    // also consider exon may not exist
    if (((exonA.getBackboneStart() == 0 && exonA.getBackboneEnd() == 0)
        || (exonB.getBackboneStart() == 0 && exonB.getBackboneEnd() == 0))
        && (exonA.getBackboneStart() != exonB.getBackboneStart())) {
      isSame = false;
    }

    // The earlier exon check is needed because isSameMatches compares nothing for a 0 to 0 exon
    // and would report such a type as equal to any other.
    if (!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetSubstitutionSnp())) {
      isSame = false;
    }
    if (!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetInsertionSnp())) {
      isSame = false;
    }
    if (!isSameMatches(matchesA, matchesB, exonA, exonB, ruleSetSnps.getRuleSetDeletionSnp())) {
      isSame = false;
    }

    return isSame;
  }

  /**
   * A position where neither type has a match means both carry the template base and is not a
   * difference. A match on only one side, or a different genotype or deletion count, is a
   * difference.
   */
  private static boolean isSameMatches(List<Match> matchesA, List<Match> matchesB, Exon exonA,
      Exon exonB, Map<Integer, Match> matches) {
    boolean isSame = true;
    Match match = null;
    Match match1 = null;
    Match match2 = null;
    List<Integer> diffPos = new ArrayList<Integer>();
    for (Integer position : matches.keySet()) {
      match = matches.get(position);
      // only positions inside both exons are compared
      if (position <= exonA.getBackboneStart() || position > exonA.getBackboneEnd()
          || position <= exonB.getBackboneStart() || position > exonB.getBackboneEnd()) {
        continue;
      }
      match1 = findMatch(matchesA, match);
      match2 = findMatch(matchesB, match);
      // Both null means both types carry the template base there, which counts as equal.
      if (match1 == null || match2 == null) {
        if ((match1 != null && match2 == null) || (match1 == null && match2 != null)) {
          diffPos.add(position);
          isSame = false;
        }
        continue;
      }

      // Genotype equality alone treats two deletions as the same, so the deletion count is checked
      // as well.
      if (!match1.getGenotype().equals(match2.getGenotype())
          || match1.getDeletionCount() != match2.getDeletionCount()) {
        diffPos.add(position);
        isSame = false;
        continue;
      }
    }
    if (diffPos.size() > 0) {
      System.out.println("--- different pos " + diffPos);
    }
    return isSame;
  }

  /**
   * Returns the first match at the same backbone position with the same match type, or null.
   * Several insertion columns after one base share a position, and only the first of them is
   * found.
   */
  private static Match findMatch(List<Match> matches, Match match) {
    for (int i = 0; i < matches.size(); i++) {
      // Early exit relies on positions being in ascending order. compareToTemplate adds them in
      // that order for one alignment, because each column's index is never smaller than the
      // previous one.
      if (matches.get(i).getPosition() > match.getPosition()) {
        return null;
      }
      if (matches.get(i).getPosition() == match.getPosition()
          && match.getMatchType().equals(matches.get(i).getMatchType())) {
        return matches.get(i);
      }
    }

    return null;
  }

  /**
   * The template row is the only ABO or O34 row whose first chunk has neither '-' nor '*'; variant
   * rows use '-' for bases equal to the template. Chunks from every block are joined, keeping '.'
   * gap columns so that column indexes line up with the variant rows.
   */
  private static String getTemplateSeq(String[] lines) {
    StringBuilder stringBuilder = new StringBuilder();
    String[] data = null;
    for (String line : lines) {
      if (line.trim().startsWith(ABO) || line.trim().startsWith(O34)) {
        data = line.trim().split("\\s+");
        // Each matching line needs at least one chunk after its name, or data[1] is out of range.
        if (data[1].trim().indexOf("-") >= 0 || data[1].trim().indexOf("*") >= 0) {
          continue;
        } else {
          // record template
          for (int i = 1; i < data.length; i++) {
            stringBuilder.append(data[i].trim());
          }
        }
      }
    }

    System.out.println("Size of template: " + stringBuilder.toString().length());
    System.out.println(stringBuilder.toString());
    return stringBuilder.toString();
  }

  /**
   * Collects each variant row by name, joining its chunks across alignment blocks in order of
   * first appearance, then formats them against the backbone. Returns null when the template is
   * not found on the backbone.
   */
  private static Map<String, String> parseAlignmentFile(File fastaAlignmentFile,
      String backboneSeq, Map<String, List<Match>> typeMatches, Map<String, Exon> exons,
      RuleSetSnps ruleSetSnps) {
    Map<String, String> sequenceMap = new LinkedHashMap<String, String>();
    String[] lines = FileManager.readTextFile(fastaAlignmentFile).split("\n");
    String[] data = null;
    String hapType = null;
    String sequence = null;
    String templateSeq = getTemplateSeq(lines);
    for (String line : lines) {
      if (line.trim().startsWith(ABO) || line.trim().startsWith(O34)) {
        data = line.trim().split("\\s+");
        if (data[1].trim().indexOf("-") < 0 && data[1].trim().indexOf("*") < 0) {
          // template line, read by getTemplateSeq
          continue;
        }
        hapType = data[0];
        // A type's later blocks are appended to what earlier blocks gave, so the full row is built
        // from an interleaved alignment.
        if (sequenceMap.containsKey(hapType)) {
          sequence = sequenceMap.get(hapType);
        } else {
          sequence = "";
        }

        // Rows are uppercased, while the template is kept as read.
        for (int i = 1; i < data.length; i++) {
          sequence += data[i].trim().toUpperCase();
        }
        sequenceMap.put(hapType, sequence);
      }
    }

    for (String h : sequenceMap.keySet()) {
      System.out.println(h + "	" + sequenceMap.get(h));
    }

    // for each sequence, format data
    Map<String, String> formatedSequenceMap = formatSeqences(sequenceMap, backboneSeq, templateSeq,
        typeMatches, exons, ruleSetSnps);
    return formatedSequenceMap;
  }

  /**
   * Places the template on the backbone once, then builds each type's match list, exon span and
   * reconstructed sequence. typeMatches and exons are filled as a side effect, and ruleSetSnps
   * collects positions from all types.
   */
  private static Map<String, String> formatSeqences(Map<String, String> sequenceMap,
      String backboneSeq, String templateSeq, Map<String, List<Match>> typeMatches,
      Map<String, Exon> exons, RuleSetSnps ruleSetSnps) {
    String newTemplate = templateSeq.replaceAll("\\.", "");
    // Gap columns are removed before the search because the backbone has no insertions; the result
    // is the 0-based backbone start of the template.
    int backboneStart = backboneSeq.indexOf(newTemplate);

    Map<String, String> formatedSequenceMap = new LinkedHashMap<String, String>();
    if (backboneStart < 0) {
      System.out
          .println("ERROR can't find template seq on backbone " + "\n" + newTemplate);
      return null;
    }
    System.out.println(backboneStart);
    String fullSeq = null;
    for (String type : sequenceMap.keySet()) {
      System.out.println("--------------" + type + "--------------");
      String sequence = sequenceMap.get(type);
      typeMatches.put(type, new ArrayList<Match>());
      StringBuilder builder = new StringBuilder();
      fullSeq = compareToTemplate(templateSeq, backboneStart, typeMatches, ruleSetSnps, type,
          sequence, builder);
      exons.put(type, findExon(fullSeq, templateSeq, backboneStart));
      // The stored sequence keeps real bases and inserted bases but not unsequenced '*' bases, so
      // its length equals the exon's allele end.
      formatedSequenceMap.put(type, fullSeq.replaceAll("\\*", ""));
      System.out.println("Exon bbstart=" + exons.get(type).getBackboneStart() + ", bbend="
          + exons.get(type).getBackboneEnd() + ", alstart=" + exons.get(type).getAlleleStart()
          + ", alend=" + exons.get(type).getAlleleEnd());
    }

    System.out.println("<<<<<<<<<rule set snp>>>>>>>>>>>>>>>");
    System.out.println("ruleSetSubstitutionSnp=" + ruleSetSnps.getRuleSetSubstitutionSnp().size());
    for (Match match : ruleSetSnps.getRuleSetSubstitutionSnp().values()) {
      System.out.println("	" + match.getPosition() + " " + match.genotype);
    }
    System.out.println("ruleSetInsertionSnp=" + ruleSetSnps.getRuleSetInsertionSnp().size());
    for (Match match : ruleSetSnps.getRuleSetInsertionSnp().values()) {
      System.out.println("	" + match.getPosition() + " " + match.genotype);
    }
    System.out.println("ruleSetDeletionSnp=" + ruleSetSnps.getRuleSetDeletionSnp().size());
    for (Match match : ruleSetSnps.getRuleSetDeletionSnp().values()) {
      System.out.println("	" + match.getPosition() + " " + match.genotype);
    }
    return formatedSequenceMap;
  }

  /**
   * Backbone range is [start, end) in 0-based coordinates. Unsequenced '*' columns at either end
   * move the bounds inward. Example: backboneStart 100, template of 50 bases, 2 leading and 1
   * trailing '*' give 102 to 149.
   */
  private static Exon findExon(String fullSeq, String templateSeq, int backboneStart) {
    String newTemplate = templateSeq.replaceAll("\\.", "");
    int backboneEnd = backboneStart + newTemplate.length();
    // With no '*', the exon spans the whole template on the backbone and the allele span is the
    // whole reconstructed sequence.
    if (fullSeq.indexOf('*') < 0) {
      return new Exon(backboneStart, backboneEnd, 0, fullSeq.length());
    }
    String newFullSeq = fullSeq.replaceAll("\\*", "");
    // An all-'*' row gives 0 to 0 everywhere, which later code treats as a missing exon.
    if (newFullSeq.trim().length() == 0) {
      System.out.println("WARNING missing whole sequence");
      return new Exon(0, 0, 0, 0);
    }
    // Only leading and trailing '*' runs move the backbone bounds; an inner '*' leaves them
    // unchanged but still shortens the allele length.
    int startDiff = fullSeq.length() - fullSeq.replaceAll("^\\*+", "").length();
    int endDiff = fullSeq.length() - fullSeq.replaceAll("\\*+$", "").length();
    return new Exon(backboneStart + startDiff, backboneEnd - endDiff, 0,
        newFullSeq.length());
  }

  /**
   * Walks the alignment columns and returns the type's own sequence, recording every difference
   * from the template at a 1-based backbone position. offset counts template gap columns seen so
   * far, which have no backbone base. Example with pos 100, template AC.G and row -TA.: A is
   * copied, T is a substitution at 102, A is an insertion at 102 after C, G is a deletion at 103,
   * and the result is ATA.
   */
  private static String compareToTemplate(String templateSeq, int pos,
      Map<String, List<Match>> typeMatches, RuleSetSnps ruleSetSnps, String type,
      String sequence, StringBuilder builder) {
    int offset = 0;
    int backboneIndex = 0;

    for (int i = 0; i < templateSeq.length(); i++) {
      // The row must be at least as long as the template, since it is indexed by template column.
      if (templateSeq.charAt(i) == '.') {
        if (sequence.charAt(i) == '.' || sequence.charAt(i) == '*') {
          offset++;
          continue;
        }
        if (sequence.charAt(i) == '-') {
          System.out.println("ERROR ------------ ");
          offset++;
          continue;
        }
        builder.append(sequence.charAt(i));
        // An insertion is placed at the position of the template base before it, which is why
        // there is no +1 here, unlike the other cases.
        backboneIndex = pos + i - offset;
        // The rule set keeps the first entry per position: '-' as the reference for an insertion,
        // and the template base for a substitution or deletion.
        if (!ruleSetSnps.getRuleSetInsertionSnp().containsKey(backboneIndex)) {
          ruleSetSnps.getRuleSetInsertionSnp().put(backboneIndex,
              new Match(String.valueOf('-'), backboneIndex, INSERTION, 0));
        }
        typeMatches.get(type).add(
            new Match(String.valueOf(sequence.charAt(i)), backboneIndex, INSERTION, 0));
        offset++;
        continue;
      } else {
        // '-' means the base equals the template, so the template base is copied and nothing is
        // recorded.
        if (sequence.charAt(i) == '-') {
          builder.append(templateSeq.charAt(i));
          continue;
        }
        // A deleted base adds nothing to the result and is recorded with a deletion count of 1 and
        // genotype '-'.
        if (sequence.charAt(i) == '.') {
          backboneIndex = pos + i + 1 - offset;
          if (!ruleSetSnps.getRuleSetDeletionSnp().containsKey(backboneIndex)) {
            ruleSetSnps.getRuleSetDeletionSnp().put(backboneIndex,
                new Match(String.valueOf(templateSeq.charAt(i)), backboneIndex, DELETION, 1));
          }
          typeMatches.get(type).add(
              new Match(String.valueOf('-'), backboneIndex, DELETION, 1));
          continue;
        }
        // Unsequenced bases are kept as '*' so that findExon can trim the exon ends; they are not
        // recorded as matches.
        if (sequence.charAt(i) == '*') {
          builder.append(sequence.charAt(i));
          continue;
        }
        // Any other character counts as a substitution, even one equal to the template base.
        builder.append(sequence.charAt(i));
        backboneIndex = pos + i + 1 - offset;
        if (!(ruleSetSnps.getRuleSetSubstitutionSnp().containsKey(backboneIndex))) {
          ruleSetSnps.getRuleSetSubstitutionSnp().put(backboneIndex,
              new Match(String.valueOf(templateSeq.charAt(i)), backboneIndex, SUBSTITUTION, 0));
        }
        typeMatches.get(type).add(
            new Match(String.valueOf(sequence.charAt(i)), backboneIndex, SUBSTITUTION, 0));
      }
    }
    System.out.println("Sequence :");
    System.out.println(templateSeq);
    System.out.println(sequence);
    System.out.println(builder.toString());
    System.out.println("Type matches: " + typeMatches.get(type).size());
    for (Match match : typeMatches.get(type)) {
      System.out.println("	" + match.getPosition() + " " + match.getMatchType() + " "
          + match.getGenotype() + " " + match.getDeletionCount());
    }

    return builder.toString();
  }

  /**
   * Skips the first line as the header and joins all remaining lines, so the file must hold one
   * record.
   */
  private static String getSequenceFromFasta(File fasta) {
    String[] lines = FileManager.readTextFile(fasta).split("\n");
    StringBuilder seq = new StringBuilder();
    for (int i = 1; i < lines.length; i++) {
      seq.append(lines[i].trim());
    }
    return seq.toString();
  }
}
