/*
 * Reports, for each gene group in a fixed list, alignment columns where all non-'*' characters of
 * the group agree and no sequence of any other group has that character. parseAlignmentFile groups
 * aligned sequences by the first four characters of their names and joins the lines of each name.
 * findUniqueAlleles then walks every column of each group and asks isAllOtherTypeDifferent whether
 * the character is absent from all other groups. Hits are printed to standard output with 1-based
 * columns.
 */
package misc;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DetectKirGenesUniqueDifference {
  /**
   * Groups are checked in this order, and a listed group absent from the alignment is reported as
   * missing. Groups not listed here are never checked, but they still count as other groups.
   */
  public static String[] GENE_NAMES = new String[] { "2DL1", "2DL2", "2DL3", "2DL4", "2DL5", "2DP1",
      "2DS1", "2DS2", "2DS3", "2DS4", "2DS5", "3DL1", "3DL2", "3DL3", "3DP1", "3DS1" };

  public static void main(String args[]) throws Exception {
    File fastaAlignmentFile = new File(args[0]);
    Map<String, Map<String, String>> sequenceMap = parseAlignmentFile(fastaAlignmentFile);
    findUniqueAlleles(sequenceMap);
  }

  private static void findUniqueAlleles(Map<String, Map<String, String>> sequenceMap) {
    String sequence = null;
    for (String geneName : GENE_NAMES) {
      if (sequenceMap.containsKey(geneName)) {
        System.out.println("\n\nchecking " + geneName);
        Map<String, String> subMap = sequenceMap.get(geneName);
        // The column count comes from one sequence of the group, so every sequence in every group
        // must be at least this long or charAt throws.
        int size = getSequenceLength(subMap);
        for (int column = 0; column < size; column++) {
          // '*' means no character has been chosen yet, and it is also skipped when found in a
          // sequence. count ends as the number of non-'*' characters in the column, or 0 once two
          // of them differ. For example, A, *, A gives checker A and count 2, while A, *, G gives
          // 0.
          char checker = '*';
          int count = 0;
          for (String name : subMap.keySet()) {
            sequence = subMap.get(name);
            if (sequence.charAt(column) == checker && checker != '*') {
              count++;
            } else if (sequence.charAt(column) != checker && checker == '*') {
              checker = sequence.charAt(column);
              count++;
            } else if (sequence.charAt(column) != checker && checker != '*'
                && sequence.charAt(column) != '*') {
              count = 0;
              break;
            }
          }

          if (count > 0) {
            if (isAllOtherTypeDifferent(column, checker, geneName, sequenceMap)) {
              System.out.println("Unique at " + (column + 1) + " " + checker + " frequency=" + count);
            }
          }
        }
      } else {
        System.out.println("missing " + geneName);
      }
    }
  }

  private static boolean isMoreTypesShareSameAlleles(int index, char checker, String geneName,
      Map<String, Map<String, String>> sequenceMap, int limit) {
    int count = 0;
    Map<String, Integer> records = new HashMap<String, Integer>();
    for (String name : sequenceMap.keySet()) {
      if (name.equals(geneName)) {
        continue;
      }

      Map<String, String> subMap = sequenceMap.get(name);
      int subCount = 0;
      for (String sequence : subMap.values()) {
        if (sequence.charAt(index) == checker) {
          subCount++;
        } else {
          subCount = 0;
          break;
        }
      }
      if (subCount > 0) {
        records.put(name, subCount);
        count++;
      }
    }
    if (count <= limit && count > 0) {
      for (String name : records.keySet()) {
        System.out.println("\t" + name + " frequency=" + records.get(name));
      }
      return true;
    }
    return false;
  }

  private static boolean isAllOtherTypeDifferent(int index, char checker, String geneName,
      Map<String, Map<String, String>> sequenceMap) {
    // pass becomes false once any sequence of another group carries the character at this index,
    // and it stays false; the break only leaves the current group.
    boolean pass = true;
    for (String name : sequenceMap.keySet()) {
      if (name.equals(geneName)) {
        continue;
      }
      Map<String, String> subMap = sequenceMap.get(name);
      for (String sequence : subMap.values()) {
        if (sequence.charAt(index) == checker) {
          pass = false;
          break;
        }
      }
    }
    return pass;
  }

  /**
   * Returns the length of whichever sequence the map yields first, or 0 for an empty group.
   */
  private static int getSequenceLength(Map<String, String> subMap) {
    for (String sequence : subMap.values()) {
      return sequence.length();
    }
    return 0;
  }

  private static Map<String, Map<String, String>> parseAlignmentFile(File fastaAlignmentFile) {
    Map<String, Map<String, String>> sequenceMap = new HashMap<String, Map<String, String>>();

    String[] lines = FileManager.readTextFile(fastaAlignmentFile).split("\n");
    String[] data = null;
    String hapType = null;
    Map<String, String> subMap = null;
    String sequence = null;
    String name = null;
    for (String line : lines) {
      // Only trimmed lines with '*' at index 4 or 5 are read as sequence lines. Lines shorter than
      // six characters are skipped first, so charAt(5) cannot throw.
      if (line.trim().length() < 6
          || !(line.trim().charAt(4) == '*' || line.trim().charAt(5) == '*')) {
        continue;
      }
      data = line.trim().split("\\s+");
      name = data[0].trim();
      // The group key is the first four characters of the name, so "2DL1*001" joins group "2DL1".
      hapType = name.substring(0, 4);
      if (sequenceMap.containsKey(hapType)) {
        subMap = sequenceMap.get(hapType);
      } else {
        subMap = new LinkedHashMap<String, String>();
      }
      if (subMap.containsKey(name)) {
        sequence = subMap.get(name);
      } else {
        sequence = "";
      }
      // A name may occur on several lines, and each line's remaining tokens are appended to what
      // earlier lines gave it, with '|' removed and letters upper-cased.
      for (int k = 1; k < data.length; k++) {
        sequence += data[k].trim().replace("|", "").toUpperCase();
      }
      subMap.put(name, sequence);
      sequenceMap.put(hapType, subMap);
    }

    return sequenceMap;
  }

}
