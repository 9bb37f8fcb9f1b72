/*
 * Reads a whitespace table of per-gene calls for each cell line and encodes each row as a
 * 15-character code of '1', '0' or '?'. It looks that code up in a key file that maps codes to
 * type names. A type name that carries several slash-joined names is collapsed to one group name
 * from a tab-separated ambiguity file. One tab-separated line per cell line (name, type, ambiguity
 * flag) is written to the result file. Key codes hold only '1' and '0', so any row with a '?' call
 * falls into the "Unknown" branch.
 */
package melveNia;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class CompareKeyForGeneContent {
  private static final String N_READ_RESULT = "?";
  private static final char PRESENT_AND_POSITIVE_RESULT = '+';
  private static final char PRESENT_AND_NEGATIVE_RESULT = '-';
  private static final String POSITIVE = "POS";
  private static final String NEGATIVE = "NEG";
  /**
   * Passed through unchanged by translate and merge, so a single absent call yields a code that no
   * key can match.
   */
  private static final char ABSENT_RESULT = '?';

  /**
   * parseKey joins the types that share one code with this separator, and getCommonType splits on
   * it.
   */
  private static final String SEPERATOR = "/";

  public static void main(String[] args) throws Exception {
    File snpResultFile = new File(args[0]);
    File keyFile = new File(args[1]);
    File resultFile = new File(args[2]);
    File ambiguityFile = new File(args[3]);

    Map<String, String> snpResultMap = parseSnpResult(snpResultFile);
    List<List<String>> ambiguityMap = parseAmbiguityMap(ambiguityFile);
    Map<String, String> keyMap = parseKey(keyFile);

    StringBuilder builder = new StringBuilder();
    String type = null;
    boolean isAmb = false;

    for (String cellLine : snpResultMap.keySet()) {
      if (keyMap.containsKey(snpResultMap.get(cellLine))) {
        type = keyMap.get(snpResultMap.get(cellLine));
        // parseKey always puts a name before the slash, so a position greater than 0 marks a code
        // shared by several types.
        isAmb = type.indexOf(SEPERATOR) > 0;

        if (isAmb) {
          // Becomes null when no ambiguity group holds the first name, and StringBuilder then
          // writes the text "null".
          type = getCommonType(type, ambiguityMap);
        }
        builder.append(cellLine).append("\t").append(type).append("\t").append(isAmb).append("\n");
      } else {
        System.out.println("No key for " + cellLine + " " + snpResultMap.get(cellLine));
        builder.append(cellLine).append("\t").append("Unknown").append("\t").append("Unknown").append("\n");
      }
    }

    FileManager.writeTextFile(resultFile, builder.toString(), true);
  }

  /**
   * Only the first slash-joined name is searched, and the first column of the first matching group
   * is returned. For example, "A/B" with the group line "X\tA\tC" gives "X".
   */
  private static String getCommonType(String type, List<List<String>> ambiguityMap) {
    for (List<String> each : ambiguityMap) {
      if (each.contains(type.split(SEPERATOR)[0])) {
        return each.get(0);
      }
    }
    return null;
  }

  /**
   * Each non-blank line becomes a list of its tab-separated names, with the representative name
   * first.
   */
  private static List<List<String>> parseAmbiguityMap(File ambiguityFile) {
    List<List<String>> list = new ArrayList<List<String>>();

    String[] lines = FileManager.readTextFile(ambiguityFile).split("\n");

    for (String line : lines) {
      if (line.trim().length() != 0) {
        List<String> eachCombined = new ArrayList<String>();
        String[] types = line.trim().split("\t");

        for (String type : types) {
          eachCombined.add(type);
        }
        list.add(eachCombined);
      }
    }
    return list;
  }

  /**
   * The first line is the header, and its first field labels the name column, so it is skipped.
   * Each later row maps header[j] to its j-th field. Each row needs at least as many fields as the
   * header, or info[j] throws.
   */
  private static Map<String, String> parseSnpResult(File snpResultFile) {
    Map<String, String> snpResultMap = new LinkedHashMap<String, String>();

    String[] data = FileManager.readTextFile(snpResultFile).split("\n");
    Map<String, Map<String, String>> rawDataMap = new LinkedHashMap<String, Map<String, String>>();

    String[] info = null;
    String[] header = data[0].trim().split("\\s+");

    for (int i = 1; i < data.length; i++) {
      info = data[i].split("\\s+");

      rawDataMap.put(info[0], new HashMap<String, String>());

      for (int j = 1; j < header.length; j++) {
        rawDataMap.get(info[0].trim()).put(header[j].trim(), info[j].trim());
      }
    }

    String answer = null;
    for (String cellLine : rawDataMap.keySet()) {
      System.out.println(cellLine);
      answer = getAnswer(rawDataMap.get(cellLine));
      snpResultMap.put(cellLine, answer);
    }

    return snpResultMap;
  }

  /**
   * The order here must match the column order of the key file. 2DS3 and 2DS5 share one position,
   * so 16 genes give a 15-character code. A header missing any of these names passes null to
   * translate, which then throws.
   */
  private static String getAnswer(Map<String, String> snpResult) {
    String answer = "";

    answer += translate(snpResult.get("2DL1"));
    answer += translate(snpResult.get("2DL2"));
    answer += translate(snpResult.get("2DL3"));
    answer += translate(snpResult.get("2DL4"));
    answer += translate(snpResult.get("2DL5"));
    answer += translate(snpResult.get("2DP1"));
    answer += translate(snpResult.get("2DS1"));
    answer += translate(snpResult.get("2DS2"));
    answer += merge(translate(snpResult.get("2DS3")), translate(snpResult.get("2DS5")));
    answer += translate(snpResult.get("2DS4"));

    answer += translate(snpResult.get("3DL1"));
    answer += translate(snpResult.get("3DL2"));
    answer += translate(snpResult.get("3DL3"));
    answer += translate(snpResult.get("3DP1"));
    answer += translate(snpResult.get("3DS1"));

    return answer;
  }

  /**
   * A gene present in either input wins. Otherwise any absent call gives '?'. For example, "0"
   * with "?" gives "?", and "1" with "?" gives "1".
   */
  private static String merge(String translate3, String translate5) {
    if (translate3.equals("1") || translate5.equals("1")) {
      return "1";
    } else if (translate3.equals(String.valueOf(ABSENT_RESULT)) || translate5.equals(String.valueOf(ABSENT_RESULT))) {
      return String.valueOf(ABSENT_RESULT);
    } else {
      return "0";
    }
  }

  /**
   * The value is classified by its first character or by its whole trimmed text. Unrecognised
   * values are printed and give null, which string concatenation in getAnswer writes as "null".
   */
  private static String translate(String info) {
    info.length();
    char symbol = info.charAt(0);

    if (symbol == PRESENT_AND_POSITIVE_RESULT || symbol == '1' || symbol == '2' || symbol == '3' || symbol == 'n'
        || info.trim().equals(POSITIVE)) {
      return "1";
    } else if (symbol == PRESENT_AND_NEGATIVE_RESULT || symbol == '0' || info.trim().equals(NEGATIVE)) {
      return "0";
    } else if (symbol == ABSENT_RESULT) {
      return String.valueOf(ABSENT_RESULT);
    } else {
      System.out.println("Wrong info : " + info + " " + String.valueOf(symbol).equals("POS"));
    }
    return null;
  }

  private static Map<String, String> parseKey(File keyFile) {
    Map<String, String> keyMap = new LinkedHashMap<String, String>();

    String[] data = FileManager.readTextFile(keyFile).split("\n");

    String[] info = null;
    String type = null;
    String key = null;

    for (int i = 1; i < data.length; i++) {
      info = data[i].split("\\s+");
      type = info[0];
      key = "";

      for (int j = 1; j < info.length; j++) {
        key += info[j].trim().equals("+") ? "1" : "0";
      }

      if (keyMap.containsKey(key)) {
        keyMap.put(key, keyMap.get(key) + "/" + type);
      } else {
        keyMap.put(key, type);
      }
    }

    return keyMap;
  }

}
