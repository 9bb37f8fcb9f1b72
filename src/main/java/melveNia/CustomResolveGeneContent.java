/*
 * Reads '>'-headed records, each a haplotype name followed by a line of gene text, plus a
 * tab-separated symbol file. Each haplotype is encoded as a '+'/'-' pattern with one character per
 * symbol, in symbol-file order. For every pair of haplotypes, the code counts which symbols tell
 * them apart, then prints those counts. It then builds every unordered diploid pair, including
 * homozygous ones, ORs the two haploid patterns, and reports diploids whose combined patterns
 * coincide. All maps are LinkedHashMaps, so position i of every pattern lines up with the i-th
 * symbol key.
 */
package melveNia;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.DiploidType;
import misc.FileManager;

public class CustomResolveGeneContent {
  /**
   * Written at a pattern position when the symbol occurs in the gene text.
   */
  private static final char PRESENT_CHAR = '+';
  private static final char ABSENT_CHAR = '-';

  public static void main(String[] args) throws Exception {
    File geneContentFile = new File(args[0]);
    File symbolFile = new File(args[1]);

    Map<String, String> geneContentMap = parseGeneContent(geneContentFile);
    Map<String, String> geneSymbolMap = parseGeneSymbol(symbolFile);

    testGeneContent(geneContentMap, geneSymbolMap);
  }

  /**
   * Both count maps start at zero for every symbol and are filled by buildStaticsPattern. The
   * printout shows symbol, name, the number of haplotype pairs the symbol differs in, and its
   * unique-separation count.
   */
  private static Map<String, String> testGeneContent(Map<String, String> geneContentMap,
      Map<String, String> geneSymbolMap) {
    Map<String, Integer> geneWorkingMap = initCountMap(geneSymbolMap);
    Map<String, Integer> geneUniqueWorkingMap = initCountMap(geneSymbolMap);

    Map<String, String> patternMap = testGenePattern(geneContentMap, geneSymbolMap);

    buildStaticsPattern(geneSymbolMap, geneWorkingMap, geneUniqueWorkingMap, patternMap);

    //print infomation
    for (String symbol : geneWorkingMap.keySet()) {
      System.out.println(symbol + "->" + geneSymbolMap.get(symbol) + "\t" + geneWorkingMap.get(symbol) + "\t"
          + geneUniqueWorkingMap.get(symbol));
    }

    testDiploidGeneContent(geneSymbolMap, geneContentMap);

    return patternMap;
  }

  /**
   * getDiploidPattern must run before the print loop and the comparison, because it is the only
   * place patterns are set. With n diploid types, n(n-1)/2 pairs are compared. Each identical pair
   * adds one to unResolved, and both names go into the list for that pattern without repeats. For
   * example, 3 haplotypes give 6 diploid types and 15 comparisons.
   */
  private static void testDiploidGeneContent(Map<String, String> geneSymbolMap, Map<String, String> geneContentMap) {
    List<DiploidType> diploidTypes = getDiploidTypes(geneContentMap);

    System.out.print("\t\t\t");
    for (String value : geneSymbolMap.values()) {
      System.out.print(value + "\t");
    }
    System.out.println();

    getDiploidPattern(geneSymbolMap, geneContentMap, diploidTypes);

    for (DiploidType diploidType : diploidTypes) {
      System.out.print(diploidType.getHaploid1() + "+" + diploidType.getHaploid2() + "\t");
      
      String pattern = diploidType.getPattern();
      for (int i = 0; i < pattern.length(); i++) {
        System.out.print(pattern.charAt(i) + "\t");
      }
      System.out.println();
    }

    DiploidType diploidType1 = null;
    DiploidType diploidType2 = null;
    int totalPairs = 0;
    int unResolved = 0;
    
    Map<String, List<String>> ambigiousMap = new HashMap<String, List<String>>();
    
    for (int i = 0; i < diploidTypes.size() - 1; i++) {
      diploidType1 = diploidTypes.get(i);
      for (int j = i + 1; j < diploidTypes.size(); j++) {
        diploidType2 = diploidTypes.get(j);
        
        totalPairs++;
        if (diploidType1.getPattern().equals(diploidType2.getPattern())) {
          unResolved++;
          
          if (!ambigiousMap.containsKey(diploidType1.getPattern())) {
            ambigiousMap.put(diploidType1.getPattern(), new ArrayList<String>());
          }
          
          if (!ambigiousMap.get(diploidType1.getPattern()).contains(diploidType1.getHaploid1() + "+" + diploidType1.getHaploid2())){
            ambigiousMap.get(diploidType1.getPattern()).add(diploidType1.getHaploid1() + "+" + diploidType1.getHaploid2());
          }
          
          if (!ambigiousMap.get(diploidType1.getPattern()).contains(diploidType2.getHaploid1() + "+" + diploidType2.getHaploid2())){
            ambigiousMap.get(diploidType1.getPattern()).add(diploidType2.getHaploid1() + "+" + diploidType2.getHaploid2());
          }
        }
      }
    }
    
    System.out.println("Total diploid pairs compared " + totalPairs);
    System.out.println("Unresloved diploid pairs " + unResolved);
    
    for (List<String> list : ambigiousMap.values()) {
      System.out.print("Diploid Type Ambiguity : ");
      for (String type : list) {
        System.out.print(type + " ");
      }
      System.out.print("\n");
    }
  }

  /**
   * Position-wise OR of the two haploid patterns. For example, "+--" and "-+-" give "++-". Both
   * patterns come from the same symbol map, so they have equal length.
   */
  private static void getDiploidPattern(Map<String, String> geneSymbolMap, Map<String, String> geneContentMap,
      List<DiploidType> diploidTypes) {
    String pattern1 = null;
    String pattern2 = null;
    String pattern = null;
    for (DiploidType diploidType : diploidTypes) {
      pattern = "";

      pattern1 = testPattern(geneContentMap.get(diploidType.getHaploid1()), geneSymbolMap);
      pattern2 = testPattern(geneContentMap.get(diploidType.getHaploid2()), geneSymbolMap);

      for (int i = 0; i < pattern1.length(); i++) {
        if (pattern1.charAt(i) == PRESENT_CHAR || pattern2.charAt(i) == PRESENT_CHAR) {
          pattern += PRESENT_CHAR;
        } else {
          pattern += ABSENT_CHAR;
        }
      }

      diploidType.setPattern(pattern);
    }
  }

  /**
   * j starts at i, so homozygous pairs are included, and n haplotypes give n(n+1)/2 types. For
   * example, 3 haplotypes give 6 types.
   */
  private static List<DiploidType> getDiploidTypes(Map<String, String> geneContentMap) {
    List<DiploidType> diploidTypes = new ArrayList<DiploidType>();

    String hType1 = null;
    String hType2 = null;

    DiploidType diploidType = null;

    Object[] types = geneContentMap.keySet().toArray();
    for (int i = 0; i < types.length; i++) {
      hType1 = (String) types[i];
      for (int j = i; j < types.length; j++) {
        hType2 = (String) types[j];

        diploidType = new DiploidType(hType1, hType2);
        diploidTypes.add(diploidType);
      }
    }
    return diploidTypes;
  }

  /**
   * Visits each unordered pair of haplotypes once, with i < j, in file order.
   */
  private static void buildStaticsPattern(Map<String, String> geneSymbolMap, Map<String, Integer> geneWorkingMap,
      Map<String, Integer> geneUniqueWorkingMap, Map<String, String> patternMap) {
    String pattern1 = null;
    String pattern2 = null;
    String content1 = null;
    String content2 = null;

    Object[] contents = patternMap.keySet().toArray();
    for (int i = 0; i < contents.length - 1; i++) {
      content1 = (String) contents[i];
      pattern1 = patternMap.get(content1);

      for (int j = i + 1; j < contents.length; j++) {
        content2 = (String) contents[j];
        pattern2 = patternMap.get(content2);

        populateWorkingMap(geneSymbolMap, pattern1, pattern2, geneWorkingMap, geneUniqueWorkingMap, content1, content2);
      }
    }
  }

  /**
   * Recursively drops one symbol with a zero unique count and recomputes patterns and counts over
   * the remaining symbols, since removing a symbol shifts every position. It stops when no symbol
   * has a zero unique count, printing and returning that map. Each call removes one symbol, so the
   * depth is at most the number of symbols.
   */
  private static Map<String, String> buildMinimumSet(Map<String, String> geneContentMap,
      Map<String, String> geneSymbolMap, Map<String, Integer> geneWorkingMap,
      Map<String, Integer> geneUniqueWorkingMap) {
    String removeSymbol = getRemoveSymbol(geneWorkingMap, geneUniqueWorkingMap);

    Map<String, String> newGeneSymbolMap = null;

    if (removeSymbol == null) {
      for (String symbol : geneWorkingMap.keySet()) {
        System.out.println(symbol + "->" + geneSymbolMap.get(symbol) + "\t\t" + geneWorkingMap.get(symbol) + "\t"
            + geneUniqueWorkingMap.get(symbol));
      }
      return geneSymbolMap;
    } else {
      System.out.println("remove " + removeSymbol);
    }

    newGeneSymbolMap = makeNewGeneSymbolMap(geneSymbolMap, removeSymbol);

    Map<String, Integer> newGeneWorkingMap = initCountMap(newGeneSymbolMap);
    Map<String, Integer> newGeneUniqueWorkingMap = initCountMap(newGeneSymbolMap);

    Map<String, String> patternMap = testGenePattern(geneContentMap, newGeneSymbolMap);

    buildStaticsPattern(newGeneSymbolMap, newGeneWorkingMap, newGeneUniqueWorkingMap, patternMap);

    return buildMinimumSet(geneContentMap, newGeneSymbolMap, newGeneWorkingMap, newGeneUniqueWorkingMap);
  }

  /**
   * Copies the symbol map in order, leaving out one key.
   */
  private static Map<String, String> makeNewGeneSymbolMap(Map<String, String> geneSymbolMap, String removeSymbol) {
    Map<String, String> newGeneSymbolMap = new LinkedHashMap<String, String>();

    for (String key : geneSymbolMap.keySet()) {
      if (!key.equals(removeSymbol)) {
        newGeneSymbolMap.put(key, geneSymbolMap.get(key));
      }
    }

    return newGeneSymbolMap;
  }

  /**
   * Among symbols with a zero unique count, picks the one with the smallest total count. The
   * strict comparison keeps the earliest on ties. The result is null when no unique count is zero.
   */
  private static String getRemoveSymbol(Map<String, Integer> geneWorkingMap,
      Map<String, Integer> geneUniqueWorkingMap) {
    String removeSymbol = null;

    for (String symbol : geneUniqueWorkingMap.keySet()) {
      if (geneUniqueWorkingMap.get(symbol) == 0) {
        if (removeSymbol == null) {
          removeSymbol = symbol;
          continue;
        }

        if (geneWorkingMap.get(removeSymbol) > geneWorkingMap.get(symbol)) {
          removeSymbol = symbol;
        }
      }
    }
    return removeSymbol;
  }

  /**
   * Symbol order from keySet must match the order testPattern used to build both patterns.
   * plusMinus counts positions where only the first haplotype has the gene, and minusPlus counts
   * the reverse. Every differing position raises that symbol's total count.
   */
  private static void populateWorkingMap(Map<String, String> geneSymbolMap, String pattern1, String pattern2,
      Map<String, Integer> geneWorkingMap, Map<String, Integer> geneUniqueWorkingMap, String content1, String content2) {
    Object[] symbols = geneSymbolMap.keySet().toArray();

    int plusMinus = 0;
    int minusPlus = 0;
    String symbol = null;

    for (int i = 0; i < symbols.length; i++) {
      symbol = (String) symbols[i];

      if (pattern1.charAt(i) != pattern2.charAt(i)) {
        geneWorkingMap.put(symbol, geneWorkingMap.get(symbol) + 1);

        if (pattern1.charAt(i) == PRESENT_CHAR) {
          plusMinus++;
        } else {
          minusPlus++;
        }
      }
    }

    // Identical patterns print this message and also the "partially resolve" one below.
    if (plusMinus == 0 && minusPlus == 0) {
      System.out.println("no diff between " + content1 + " and " + content2);
    }

    if (plusMinus == 0 || minusPlus == 0) {
      System.out.println("partially resolve " + content1 + " and " + content2);
    }

    // When exactly one gene separates the pair in this direction, that gene alone distinguishes
    // it, so its unique count rises. For example, "+-+" against "--+" gives plusMinus 1 and
    // minusPlus 0, adding 1 to both counts of the first symbol.
    if (plusMinus == 1) {
      for (int i = 0; i < symbols.length; i++) {
        symbol = (String) symbols[i];

        if (pattern1.charAt(i) != pattern2.charAt(i)) {
          if (pattern1.charAt(i) == PRESENT_CHAR) {
            geneUniqueWorkingMap.put(symbol, geneUniqueWorkingMap.get(symbol) + 1);
          }
        }
      }
    }

    if (minusPlus == 1) {
      for (int i = 0; i < symbols.length; i++) {
        symbol = (String) symbols[i];

        if (pattern1.charAt(i) != pattern2.charAt(i)) {
          if (pattern1.charAt(i) == ABSENT_CHAR) {
            geneUniqueWorkingMap.put(symbol, geneUniqueWorkingMap.get(symbol) + 1);
          }
        }
      }
    }
  }

  /**
   * Uses substring search, so a symbol also counts as present when it appears inside longer text
   * in the gene line.
   */
  private static String testPattern(String genes, Map<String, String> geneSymbolMap) {
    String pattern = "";
    for (String symbol : geneSymbolMap.keySet()) {
      if (genes.indexOf(symbol) > -1) {//contain
        pattern += PRESENT_CHAR;
      } else {
        pattern += ABSENT_CHAR;
      }
    }
    return pattern;
  }

  private static Map<String, String> testGenePattern(Map<String, String> geneContentMap, Map<String, String> geneSymbolMap) {
    Map<String, String> patternMap = new LinkedHashMap<String, String>();
    String pattern = null;
    String genes = null;

    for (String key : geneContentMap.keySet()) {
      pattern = "";
      genes = geneContentMap.get(key);

      patternMap.put(key, testPattern(genes, geneSymbolMap));

    }
    return patternMap;
  }

  private static Map<String, Integer> initCountMap(Map<String, String> geneSymbolMap) {
    Map<String, Integer> geneMap = new LinkedHashMap<String, Integer>();

    for (String key : geneSymbolMap.keySet()) {
      geneMap.put(key, 0);
    }
    return geneMap;
  }

  /**
   * A '>' line names a record and the next line is its gene text; i++ skips that gene line. A '>'
   * on the final line is ignored. A blank line makes charAt(0) throw.
   */
  private static Map<String, String> parseGeneContent(File geneContentFile) {
    Map<String, String> geneContentMap = new LinkedHashMap<String, String>();
    String[] text = FileManager.readTextFile(geneContentFile).trim().split("\n");

    for (int i = 0; i < text.length - 1; i++) {
      if (text[i].charAt(0) == '>') {
        geneContentMap.put(text[i].substring(1).trim(), text[i + 1].trim());
        System.out.println(text[i].substring(1).trim() + " " + text[i + 1].trim());
        i++;
      }
    }

    return geneContentMap;
  }

  /**
   * The second tab-separated column is the symbol searched in gene text, and the first is the
   * display name. Every line needs a tab, or [1] throws. A repeated symbol keeps its first
   * position but takes the later name.
   */
  private static Map<String, String> parseGeneSymbol(File symbolFile) {
    Map<String, String> geneSymbolMap = new LinkedHashMap<String, String>();
    String[] text = FileManager.readTextFile(symbolFile).trim().split("\n");

    for (String info : text) {
      geneSymbolMap.put(info.split("\t")[1].trim(), info.split("\t")[0].trim());
      System.out.println(info.split("\t")[1].trim() + " -> " + info.split("\t")[0].trim());
    }

    return geneSymbolMap;
  }
}
