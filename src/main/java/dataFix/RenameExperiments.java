/*
 * Renames chromatogram files and their folders under a root directory, driven by a tab-separated
 * file named by the second argument. For each line, the folder named in the first column is
 * scanned. Each file's coordinate is looked up in pcr.plate_coord together with the experiment id
 * from the fourth column, and a match renames the file to <chromat_id>_<coordinate>.ab1. The
 * folder is then renamed so that its second underscore field becomes that experiment id. The path
 * from main only reads the database; all changes are made to files.
 */
package dataFix;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import misc.FileManager;

public class RenameExperiments {

  public static void main(String args[]) {
    File rootDir = new File(args[0]);
    File renameFile = new File(args[1]);

    String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
    try {

      Class.forName("org.postgresql.Driver");
      Connection srcDB = DriverManager.getConnection(destDBurl, "DB_USER",
          "DB_PASSWORD");

      startRename(renameFile, rootDir, srcDB);
      closeResources(null, null, srcDB);
    }
    catch (Exception e) {
      System.err.println("Got an exception! ");
      System.err.println(e.getMessage());
    }
  }

  private static void startRename(File renameFile, File rootDir, Connection srcDB) {
    String[] info = FileManager.readTextFile(renameFile).split("\n");
    String[] items = null;
    for (String line : info) {
      // Lines are not checked for blank content or field count; only the first and fourth tab
      // fields are used.
      items = line.split("\t");
      collectAndRenameCellLine(items, new File(rootDir, items[0]), rootDir, srcDB);
    }
  }

  private static void collectAndRenameCellLine(String[] items, File chromatDir, File rootDir, Connection srcDB) {
    PreparedStatement preparedStatement = null;

    String selectSql = "select chromat_id from pcr.plate_coord where experiment_id =? and coordinate=?";
    String name = null;
    String coord = null;
    String newName = null;
    String newId = null;
    // chromatDir must be an existing directory, because listFiles returns null otherwise and the
    // loop throws out to main.
    for (File chromat : chromatDir.listFiles()) { 
      // For a file named X_H01.ab1 the coordinate becomes H01. A name with no underscore throws
      // outside the try and ends the whole run.
      name = chromat.getName();
      // coordinate is the second "_" field of the file name, without extension
      coord = name.split("_")[1].split("\\.")[0];

      try {
        preparedStatement = srcDB.prepareStatement(selectSql);
        preparedStatement.setString(1, items[3].trim());
        preparedStatement.setString(2, coord);

        ResultSet resultSet = preparedStatement.executeQuery();
        // Only the first matching chromat_id is used. With no match, the file keeps its name and
        // nothing is printed.
        if (resultSet.next()) {
          newId = resultSet.getString(1);
          newName = newId +"_"+coord+".ab1";
          chromat.renameTo(new File(chromatDir, newName));
          System.out.println(name + " -> "+newName);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The folder is renamed only after the file loop, because chromatDir still holds the old path.
    // The name needs at least four underscore fields: for example, A_B_C_D with experiment E
    // becomes A_E_C_D, and any fields past the fourth are dropped.
    String[] parsed = chromatDir.getName().split("_");
    String newDirName = parsed[0]+"_"+items[3].trim()+"_"+parsed[2]+"_"+parsed[3];
    System.out.println(chromatDir.getName() + " dir -> "+newDirName);
    chromatDir.renameTo(new File(rootDir, newDirName)); 


  }

  

  private static String getClId(String name, Connection srcDB) throws SQLException {

    String selectSql = "select cell_line_id from core.cell_line where local_name =?";
    PreparedStatement preparedStatement = srcDB.prepareStatement(selectSql);

    preparedStatement.setString(1, name);

    ResultSet resultSet = preparedStatement.executeQuery();

    if (resultSet.next()) {
      return resultSet.getString(1);
    }
    return null;

  }

  private static void updateName(List<ChromatVO> chromats, String[] items, Connection srcDB)
      throws SQLException {
    String updateSql = "update pcr.chromat_report_mv set cell_line_id=?, cell_line_name=? where chromat_id =?";
    PreparedStatement preparedStatement = null;
    String newName = null;
    for (ChromatVO chromatVO : chromats) {
      System.out.println(chromatVO.getCellLineName()+ " -> "+items[2].trim());
      preparedStatement = srcDB.prepareStatement(updateSql);
      preparedStatement.setString(1, getClId(items[2].trim(), srcDB));
      preparedStatement.setString(2, items[2].trim());

      preparedStatement.setString(3, chromatVO.getId()); 
      preparedStatement.executeUpdate();

    }
    closeResources(null, preparedStatement, null);
  }

  /**
   * 
   * To close connection, statement and result set objects
   * 
   * @param resultSet
   *          ResultSet object
   * @param statement
   *          Statement object
   * @param connection
   *          Connection object
   */
  public static void closeResources(ResultSet resultSet, Statement statement, Connection connection) {
    // Closes each non-null resource in its own try so that later closes still run after a failure;
    // any failure is reported only as a printed line.
    SQLException se = new SQLException();
    boolean isSQLExceptionEncountered = false;
    try {
      if (resultSet != null) {
        resultSet.close();
      }
    }
    catch (SQLException e) {
      isSQLExceptionEncountered = true;
      se.setNextException(e);
    }
    try {
      if (statement != null) {
        statement.close();
      }
    }
    catch (SQLException e) {
      isSQLExceptionEncountered = true;
      se.setNextException(e);
    }
    try {
      if (connection != null) {
        connection.close();
      }
    }
    catch (SQLException e) {
      isSQLExceptionEncountered = true;
      se.setNextException(e);
    }
    if (isSQLExceptionEncountered) {
      System.out.println("error close resource");
    }
  }

}
