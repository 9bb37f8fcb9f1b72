/*
 * Reads one cell-line name per line from the file given as the first argument and prints the
 * trimmed names twice: once joined by " OR ", then single-quoted and comma-separated.
 */
package melveNia;

import java.io.File;

import misc.FileManager;

public class ChainCellLine {

  public static void main(String[] args) throws Exception {

    File inFile = new File(args[0]);
    String[] data = FileManager.readTextFile(inFile).split("\n");
    StringBuilder builder = new StringBuilder();

    for (String cellLine : data) {
      builder.append(cellLine.trim()).append(" OR ");
    }

    // Dropping the last 4 characters removes the trailing " OR "; the second print drops 2 to
    // remove the trailing ", ".
    System.out.println(builder.toString().substring(0, builder.toString().length() - 4));

    builder = new StringBuilder();

    for (String cellLine : data) {
      builder.append("'").append(cellLine.trim()).append("', ");
    }

    System.out.println(builder.toString().substring(0, builder.toString().length() - 2));
  }

}
