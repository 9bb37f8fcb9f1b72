/*
 * Builds a tab-separated table of per-cell-line calls for a list of amplicons. main reads a list
 * whose lines give an amplicon name and either "NA" or whitespace-separated position-allele
 * entries. For each amplicon, populateResult reads outputRoot/<amplicon>.txt and records one
 * result string per cell line into a shared map keyed by cell line, then by amplicon file stem.
 * formatResult writes one row per cell line, in the order they were first seen, and one column per
 * amplicon, in list order.
 */
package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DetectKirGeneContent {
  /**
   * Each checked position appends one code: "?" when the call starts with N, "p+" when it contains
   * the allele, and "p-" otherwise. "p" and "n" come from the NA presence check, and "n" also
   * fills any cell with no entry.
   */
  private static final String N_READ_RESULT = "?";
  private static final String PRESENT_AND_POSITIVE_RESULT = "p+";
  private static final String PRESENT_AND_NEGATIVE_RESULT = "p-";
  private static final String ABSENT_RESULT = "n";
  private static final String PRESENT_RESULT = "p";

  public static void main(String args[]) throws Exception {
    File amp_pos_list = new File(args[0]);
    File outputRoot = new File(args[1]);
    File resultFile = new File(args[2]);
    String[] amp_positions = FileManager.readTextFile(amp_pos_list).split("\n");
    String[] items = null;
    String amplicon_name = null;
    List<String> positions = null;
    File snpFile = null;

    // The LinkedHashMap keeps cell lines in the order populateResult first sees them, which fixes
    // the row order of the output.
    Map<String, Map<String, String>> resultMap = new LinkedHashMap<String, Map<String, String>>();
    List<String> amplicons = new ArrayList<String>();

    for (String amp_position : amp_positions) {
      items = amp_position.split("\t");
      amplicon_name = items[0].trim();
      positions = getPositions(items[1].trim());
      snpFile = new File(outputRoot, amplicon_name + ".txt");
      populateResult(resultMap, snpFile, positions);
      amplicons.add(amplicon_name);
    }

    System.out.println(resultMap.size());
    FileManager.writeTextFile(resultFile, formatResult(resultMap, amplicons), true);
  }

  private static String formatResult(Map<String, Map<String, String>> resultMap,
      List<String> amplicons) {
    StringBuilder content = new StringBuilder();
    StringBuilder header = new StringBuilder();
    header.append("CellLine/Amplicon").append("\t");
    for (String amplicon : amplicons) {
      header.append(amplicon).append("\t");
    }
    content.append(header.toString().trim()).append("\n");
    StringBuilder thisLine = null;
    Map<String, String> amp_result = null;
    for (String cellLine : resultMap.keySet()) {
      thisLine = new StringBuilder();
      thisLine.append(cellLine).append("\t");
      amp_result = resultMap.get(cellLine);
      for (String amplicon : amplicons) {
        // A cell line lacks an amplicon when it did not appear in that amplicon's file, so the
        // cell reads "n".
        if (amp_result.containsKey(amplicon)) {
          thisLine.append(amp_result.get(amplicon)).append("\t");
        } else {
          thisLine.append(ABSENT_RESULT).append("\t");
        }
      }
      content.append(thisLine.toString().trim()).append("\n");
    }
    return content.toString();
  }

  /**
   * Scans header columns from index 1 and compares the part before the first colon with the
   * position, so a column "157:x" matches "157". When nothing matches, it prints the header and
   * position and returns -1.
   */
  private static int findPositionIndex(String header, String poistion) {
    String[] items = header.split("\t");
    for (int i = 1; i < items.length; i++) {
      if (items[i].trim().split(":")[0].equals(poistion)) {
        return i;
      }
    }
    System.out.println(header + "\n" + poistion);
    return -1;
  }

  private static void populateResult(Map<String, Map<String, String>> resultMap, File snpFile,
      List<String> positions) {
    String[] data = FileManager.readTextFile(snpFile).split("\n");
    String[] items = null;
    String cellLine = null;
    String allele = null;
    for (String pos : positions) {
      System.out.println(pos);
      // "0" is the single marker getPositions produces for "NA", so returning after this branch
      // ends work on the file.
      if (pos.equals("0")) {
        // present once at least two columns have a non-N call
        for (int i = 3; i < data.length; i++) {
          items = data[i].trim().split("\t");
          cellLine = items[0].trim();
          if (!resultMap.containsKey(cellLine)) {
            resultMap.put(cellLine, new HashMap<String, String>());
          }
          // The entry is reset to "n" after each column until a second non-N column sets "p" and
          // breaks. For example, calls N, A, N, G end as "p", while N, A, N end as "n".
          int count = 0;
          for (int j = 1; j < items.length; j++) {
            if (items[j].charAt(0) != 'N') {
              count++;
              if (count >= 2) {
                resultMap.get(cellLine).put(snpFile.getName().split("\\.")[0], PRESENT_RESULT);
                break;
              }
            }
            resultMap.get(cellLine).put(snpFile.getName().split("\\.")[0], ABSENT_RESULT);
          }
        }
        return;
      }
      // An entry like "157-T" gives the header position "157" and the allele "T".
      allele = pos.split("-")[1].trim();
      int index = findPositionIndex(data[0], pos.split("-")[0]);
      for (int i = 3; i < data.length; i++) {
        items = data[i].split("\t");
        cellLine = items[0].trim();
        if (!resultMap.containsKey(cellLine)) {
          resultMap.put(cellLine, new HashMap<String, String>());
        }
        // Codes for several positions of one amplicon are concatenated in position order, so
        // "157-T 203-G" can give "p+p-".
        String answer = "";
        if (resultMap.get(cellLine).containsKey(snpFile.getName().split("\\.")[0])) {
          answer = resultMap.get(cellLine).get(snpFile.getName().split("\\.")[0]);
        }
        if (snpFile.getName().indexOf("3DS1") > -1 && cellLine.equals("HIP00101") && pos.equals("157-T")) {
          System.out.println(items[index] + " " + allele);
        }
        if (items[index].charAt(0) == 'N') {
          answer += N_READ_RESULT;
        } else if (items[index].indexOf(allele) > -1) {
          answer += PRESENT_AND_POSITIVE_RESULT;
        } else {
          answer += PRESENT_AND_NEGATIVE_RESULT;
        }
        resultMap.get(cellLine).put(snpFile.getName().split("\\.")[0], answer);
      }
    }
  }

  private static List<String> getPositions(String data) {
    List<String> positions = new ArrayList<String>();
    if (data.equals("NA")) {
      positions.add("0");
      return positions;
    }
    String[] entries = data.split("\\s+");
    for (String position : entries) {
      positions.add(position);
    }
    return positions;
  }

}
