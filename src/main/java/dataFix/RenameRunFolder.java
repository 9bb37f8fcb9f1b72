/*
 * Moves and renames sequencing chromatogram files from a source folder into a destination folder
 * according to a sample sheet. Wells that have no file are filled with copies of a placeholder
 * chromatogram given as the fourth argument. main builds two lookup tables and hands them to
 * rename: one maps sample-sheet amplicon names to the amplicon names used in file names, and the
 * other maps sheet primer names to file-name primers for each amplicon. rename first turns the
 * sheet into a map from expected file-name prefix to target name. It then moves the first source
 * file matching each prefix, or copies the placeholder when none matches.
 */
package dataFix;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import misc.FileManager;

public class RenameRunFolder {

  static String GNAME = "DRB1-Combined";
  static String OLD_F_PRIMER = "DRB1-F";
  static String NEW_F_PRIMER = "DRB1-combineF";
  static String OLD_R_PRIMER = "DRB1-R";
  static String NEW_R_PRIMER = "DRB1-combineR";

  public static void main(String[] args) {
    File srcfolder = new File(args[0]);
    File destfolder = new File(args[1]);
    File sampleSheet = new File(args[2]);
    File fakeChromat = new File(args[3]);

    // The destination is created, with its parents, when it does not exist or is not a directory.
    if(!destfolder.exists() || !destfolder.isDirectory()){
      destfolder.mkdirs();
    }

    Map<String, String> ampliconMap = new HashMap<String, String>();
    ampliconMap.put("HLA-A", "HLA-A");
    ampliconMap.put("HLA-B", "HLA-B-Single");
    ampliconMap.put("HLA-C", "HLAC");
    ampliconMap.put("HLA-DRB1-Combine", "DRB1-Combined");
    ampliconMap.put("HLA-DRB1-15", "DRB1-15");
    ampliconMap.put("HLA-DRB1-03", "DRB1-03");
    ampliconMap.put("HLA-DRB1-13", "DRB1-13");
    ampliconMap.put("HLA-DRB1-05", "DRB1-05");
    ampliconMap.put("HLA-DPA1", "DPA-M");
    ampliconMap.put("HLA-DPB1", "DPB-M");
    ampliconMap.put("HLA-DQB1-A", "HLA-DQB1-A");
    ampliconMap.put("HLA-DQB1-B", "HLA-DQB1-B");
    // A sheet amplicon of HLA-DQB1 maps to the same file-name amplicon as HLA-DQB1-A.
    ampliconMap.put("HLA-DQB1", "HLA-DQB1-A");

    Map<String, Map<String, String>> ampliconPrimerMap = new HashMap<String, Map<String, String>>();
    // An empty inner map, as for HLA-A, HLA-B and HLA-C, leaves the sheet primer unchanged. Every
    // amplicon used in the sheet needs an entry here, because rename reads the inner map without a
    // null check.
    ampliconPrimerMap.put("HLA-A", new HashMap<String, String>());
    ampliconPrimerMap.put("HLA-B", new HashMap<String, String>());
    ampliconPrimerMap.put("HLA-C", new HashMap<String, String>());
    ampliconPrimerMap.put("HLA-DRB1-Combine", new HashMap<String, String>());
    ampliconPrimerMap.get("HLA-DRB1-Combine").put("DRB1-combineF", "DRB1-F");
    ampliconPrimerMap.get("HLA-DRB1-Combine").put("DRB1-combineR", "DRB1-R");
    ampliconPrimerMap.put("HLA-DRB1-15", new HashMap<String, String>());
    ampliconPrimerMap.get("HLA-DRB1-15").put("DRB1-combineF", "DRB1-015F");
    ampliconPrimerMap.get("HLA-DRB1-15").put("DRB1-combineR", "DRB1-002R");
    ampliconPrimerMap.put("HLA-DRB1-03", new HashMap<String, String>());
    ampliconPrimerMap.get("HLA-DRB1-03").put("DRB1-combineF", "DRB1-003F");
    ampliconPrimerMap.get("HLA-DRB1-03").put("DRB1-combineR", "DRB1-002R");
    ampliconPrimerMap.put("HLA-DRB1-13", new HashMap<String, String>());
    ampliconPrimerMap.get("HLA-DRB1-13").put("DRB1-combineF", "DRB1-013F");
    ampliconPrimerMap.get("HLA-DRB1-13").put("DRB1-combineR", "DRB1-005R");
    ampliconPrimerMap.put("HLA-DRB1-05", new HashMap<String, String>());
    ampliconPrimerMap.get("HLA-DRB1-05").put("DRB1-combineF", "DRB1-005F");
    ampliconPrimerMap.get("HLA-DRB1-05").put("DRB1-combineR", "DRB1-003R");
    ampliconPrimerMap.put("HLA-DPA1", new HashMap<String, String>());
    ampliconPrimerMap.get("HLA-DPA1").put("M13F", "DPA1.l1.5.6Mf");
    ampliconPrimerMap.get("HLA-DPA1").put("M13R", "DPA1.l.2.3.6Mr");
    ampliconPrimerMap.put("HLA-DPB1", new HashMap<String, String>());
    ampliconPrimerMap.get("HLA-DPB1").put("M13F", "DPB5.2Mf");
    ampliconPrimerMap.get("HLA-DPB1").put("M13R", "DPB3.4Mr");
    ampliconPrimerMap.put("HLA-DQB1-A", new HashMap<String, String>());
    ampliconPrimerMap.get("HLA-DQB1-A").put("M13F", "M13F");
    ampliconPrimerMap.get("HLA-DQB1-A").put("M13R", "M13R");
    ampliconPrimerMap.put("HLA-DQB1-B", new HashMap<String, String>());
    ampliconPrimerMap.get("HLA-DQB1-B").put("M13F", "M13F");
    ampliconPrimerMap.get("HLA-DQB1-B").put("M13R", "M13R");
    ampliconPrimerMap.put("HLA-DQB1", new HashMap<String, String>());
    ampliconPrimerMap.get("HLA-DQB1").put("M13F", "M13F");
    ampliconPrimerMap.get("HLA-DQB1").put("M13R", "M13R");

    rename(srcfolder, destfolder, sampleSheet, fakeChromat,
        ampliconMap, ampliconPrimerMap);

  }

  public static void rename(File srcfolder, File destfolder, File sampleSheet,
      File fakeChromat, Map<String, String> ampliconMap,
      Map<String, Map<String, String>> ampliconPrimerMap) {

    String[] info = FileManager.readTextFile(sampleSheet).split("\n");

    String[] items;
    String coord;
    String ssId;
    String amplicon;
    String newName;

    File[] chromats = srcfolder.listFiles();

    Map<String, String> coordNames = new HashMap<String, String>();
    // The first three sample-sheet lines are headers. Each data line is split on whitespace into
    // coordinate and sample id; a line with only a coordinate is a blank well, and an empty line
    // is skipped.
    for (int i = 3; i < info.length; i++) {

      items = info[i].trim().split("\\s+");
      coord = items[0].trim();
      if (coord.length() == 0) {
        continue;
      }
      ssId = items.length > 1 ? items[1].trim() : "";
      // A missing sample id, or one reading Empty, marks a blank well: B02 gives key FAKEB02 and
      // target B02.ab1. That key is matched against source file names like any other, and with no
      // match the placeholder is copied.
      if (ssId.trim().length() == 0 || ssId.trim().equals("Empty")) {
        coordNames.put("FAKE" + coord, coord + ".ab1");
        continue;
      }
      // sample sheet id: <sample>_<amplicon>_<primer>
      newName = ssId + "_" + coord + ".ab1";
      // Ids starting with three underscores get a FAKE-prefixed key and keep the full id in the
      // target name.
      if (ssId.startsWith("___")) {
        coordNames.put("FAKE" + ssId, newName);
      }
      else {
        // For the line A01 S1_HLA-DRB1-15_DRB1-combineF, the fields give amplicon DRB1-15 and
        // primer DRB1-015F. The key is therefore DRB1-15_S1_DRB1-015F and the target is
        // S1_HLA-DRB1-15_DRB1-combineF_A01.ab1. An id with fewer than three underscore fields
        // throws.
        String[] fields = ssId.split("_");
        amplicon = ampliconMap.get(fields[1].trim());
        System.out.println(amplicon + " " + ssId);
        String primer = ampliconPrimerMap.get(fields[1].trim()).get(fields[2].trim());
        // A primer not listed for the amplicon is kept as written in the sheet.
        if (primer == null) {
          primer = fields[2].trim();
        }
        // When two sheet lines produce the same key, only the later target name is kept.
        coordNames.put(amplicon + "_" + fields[0] + "_" + primer, newName);
      }
    }
    boolean isFound = false;
    // Keys are visited in HashMap order, not sheet order. Each key takes the first file in the
    // source listing whose name starts with it and moves that file into the destination under the
    // target name.
    for (String oldName : coordNames.keySet()) {
      isFound = false;
      for (File chromat : chromats) {
        String fName = chromat.getName();
        if (!fName.startsWith(oldName)) {
          continue;
        }
        System.out.println(fName + " -> " + coordNames.get(oldName));
        File newFile = new File(destfolder, coordNames.get(oldName));
        chromat.renameTo(newFile);
        isFound = true;
        break;
      }
      // With no matching source file, the placeholder chromatogram is copied under the target name
      // instead, so the well still gets a file.
      if (!isFound) {
        // copy fake
        System.out.println(" fake " + coordNames.get(oldName));
        File newFile = new File(destfolder, coordNames.get(oldName));
        FileManager.copyFile(fakeChromat, newFile, true);
      }
    }
  }

  private static String mapPrimer(String primer) {
    if (primer.equals(NEW_F_PRIMER)) {
      return OLD_F_PRIMER;
    }
    else if (primer.equals(NEW_R_PRIMER)) {
      return OLD_R_PRIMER;
    }
    return null;
  }

}
