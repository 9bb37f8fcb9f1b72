/*
 * Counts how many batch records called each member of each group of ambiguous pairs, and reports
 * groups where more than one member was called. main loads the sequences and symbols for the given
 * type and flags record names found in neither. It then builds one zeroed count map per ambiguity
 * line and increments counts from the batch records. Finally it prints every group with two or
 * more nonzero counts.
 */
package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiploidAmbigiutyFinder {

  public static void main(String args[]) throws Exception {
    String type = args[0];
    File fastaAlignmentFile = new File(args[1]);
    File ambiguityFile = new File(args[2]);
    File symbolFile = new File(args[3]);
    File batchFile = new File(args[4]);

    Map<String, String> sequenceMap = TestAmbiguity
        .parseAlignmentFile(fastaAlignmentFile, type);
    String[] ambiguities = FileManager.readTextFile(ambiguityFile).split("\n");
    String[] data = FileManager.readTextFile(batchFile).trim().split("\n");

    Map<String, List> symbolMap = parseSymbolFile(symbolFile, type); // contains former & new names
    checkDataNames(data, sequenceMap, symbolMap);
    List<Map<String, Integer>> ambiguitiesList = initAmbiguitiesList(ambiguities);

    populateList(data, ambiguitiesList, ambiguityFile);
    findAmbiguities(ambiguitiesList);
  }

  private static void findAmbiguities(List<Map<String, Integer>> ambiguitiesList) {
    for (Map<String, Integer> map : ambiguitiesList) {
      boolean find = false;
      for (String name : map.keySet()) {
        // find marks the first positive member, and each later positive member prints the whole
        // map, so a group with three called members is printed twice.
        if (map.get(name) > 0) {
          if (find == false) {
            find = true;
          } else {
            printMap(map);
          }
        }
      }
    }
  }

  private static void printMap(Map<String, Integer> map) {
    System.out.println("find both answer -------------");
    for (String name : map.keySet()) {
      System.out.println(name + " " + map.get(name));
    }
  }

  private static void populateList(String[] data, List<Map<String, Integer>> ambiguitiesList,
      File ambiguityFile) {
    String ambiguities = FileManager.readTextFile(ambiguityFile);
    String name = null;
    String[] hNames = null;
    String aName = null;
    for (String line : data) {
      // The third tab-separated column holds the call, and only pairs joined by "+" are counted.
      name = line.split("\t")[2].trim();
      if (name.indexOf("+") == -1) {
        continue;
      }
      hNames = name.split("\\+");
      // The whole ambiguity file is searched as one text, so a name matches wherever it occurs as
      // a substring. If "A+B" is absent, the reversed "B+A" is tried before reporting it.
      if (ambiguities.indexOf(name) < 0) {
        aName = hNames[1].trim() + "+" + hNames[0].trim();
        if (ambiguities.indexOf(aName) > -1) {
          name = aName;
        }
      }
      if (ambiguities.indexOf(name) > -1) {
        updateList(name, ambiguitiesList);
      } else {
        System.out.println("can't find " + name);
      }
    }
  }

  private static void updateList(String name, List<Map<String, Integer>> ambiguitiesList) {
    boolean find = false;
    for (Map<String, Integer> map : ambiguitiesList) {
      // A name listed in several groups is counted in each of them.
      if (map.containsKey(name)) {
        map.put(name, map.get(name) + 1);
        find = true;
      }
    }
    if (!find) {
      System.out.println("error in finding " + name);
    }
  }

  private static List<Map<String, Integer>> initAmbiguitiesList(String[] ambiguities) {
    List<Map<String, Integer>> ambiguitiesList = new ArrayList<Map<String, Integer>>();
    Map<String, Integer> map = null;
    for (String ambiguity : ambiguities) {
      map = new HashMap<String, Integer>();
      // Each ambiguity line becomes one group of comma-separated names, each starting at 0, and
      // blank items are dropped.
      for (String item : ambiguity.split(",")) {
        if (item.trim().length() > 0) {
          map.put(item.trim(), 0);
        }
      }
      ambiguitiesList.add(map);
    }

    return ambiguitiesList;
  }

  private static void checkDataNames(String[] data, Map<String, String> sequenceMap,
      Map<String, List> symbolMap) {
    String name = null;
    String[] hNames = null;
    String aName = null;
    int lineNumber = 1;
    for (String line : data) {
      name = line.split("\t")[2];
      hNames = name.split("\\+");
      for (String hName : hNames) {
        // Each half of the pair is reduced to its text between the first and second '*', so
        // "X*001" gives "001". A half with no '*' makes index 1 throw.
        aName = hName.split("\\*")[1];
        if (!sequenceMap.containsKey(aName) && !symbolMap.containsKey(aName)) {
          // lineNumber counts batch lines from 1.
          System.out.println("correct name " + aName + " at line " + lineNumber);
        }
      }
      lineNumber++;
    }

  }

  /**
   * Keeps only lines whose first comma field starts with type. The key is that field's text after
   * its first '*', and the value lists the same part of each later field that also starts with
   * type.
   */
  public static Map<String, List> parseSymbolFile(File symbolFile, String type) {
    Map<String, List> symbolMap = new HashMap<String, List>();
    String[] lines = FileManager.readTextFile(symbolFile).split("\n");
    String[] info = null;
    List<String> list = null;

    for (String line : lines) {
      info = line.trim().split(",");
      if (info[0].startsWith(type)) {
        list = new ArrayList<String>();
        for (int k = 1; k < info.length; k++) {
          if (info[k].trim().startsWith(type)) {
            list.add(info[k].trim().split("\\*")[1]);
          }
        }
        symbolMap.put(info[0].trim().split("\\*")[1], list);
      }
    }

    return symbolMap;
  }
}
