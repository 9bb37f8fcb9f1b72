/*
 * Reassigns chromatogram report rows in pcr.chromat_report_mv from a wrong amplicon to a correct
 * one, driven by a comma-separated text file named by the first argument. main opens one
 * PostgreSQL connection with auto-commit off and passes it down. startRename walks the file and
 * calls rename once per line. rename gets the matching rows from getChromats, which fills each row
 * with the correct amplicon and its primers through setCorrectAmplicon and getPrimerName; it then
 * prints the planned changes and updates each row by chromat_id. All updates share one
 * transaction, which main commits only after every line has been handled.
 */
package dataFix;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import misc.FileManager;

public class RenameCelllineByTable {

  public static void main(String args[]) {
    File renameFile = new File(args[0]);
    // The JDBC URL comes from the gems.db.url system property and falls back to the built-in
    // default when that property is unset.
    String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
    try {

      Class.forName("org.postgresql.Driver");
      Connection srcDB = DriverManager.getConnection(destDBurl, "DB_USER",
          "DB_PASSWORD");
      // With auto-commit off, updates from every line of the file stay uncommitted until the
      // commit below. An exception that reaches the catch skips both the commit and the close.
      srcDB.setAutoCommit(false);
      startRename(renameFile, srcDB);
      srcDB.commit();
      closeResources(null, null, srcDB);
    }
    catch (Exception e) {
      System.err.println("Got an exception! ");
      System.err.println(e.getMessage());
    }
  }

  private static void startRename(File renameFile, Connection srcDB) {
    String[] info = FileManager.readTextFile(renameFile).split("\n");
    String[] items = null;
    for (String line : info) {
      if (line.trim().length() == 0)
        continue;
      // Lines that are blank or only whitespace are skipped, and every other line is echoed and
      // passed on whole. A line with fewer than four comma fields throws in getChromats before its
      // try; rename turns that into a RuntimeException, which ends the run.
      items = line.split(",");
      System.out.println(line);
      rename(items, srcDB);
    }
  }

  /**
   * Finds the report rows for one input line and builds one value object per row, carrying the
   * correct amplicon's ids and names. Any exception inside the query loop is printed, and the rows
   * gathered before it are returned, so rename updates only those.
   */
  private static List<ChromatVO> getChromats(String[] items, Connection srcDB) {

    PreparedStatement preparedStatement = null;

    List<ChromatVO> chromats = new ArrayList<ChromatVO>();
    // 0-wrong amplicon, 1-clName, 2-coordinate, 3-correct amplicon
    String wrognAmpliconName = items[0].trim();
    String clName = items[1].trim();
    String coord = items[2].trim();
    String correctAmpliconName = items[3].trim();

    String selectSql = "select chromat_id, seq_primer_name from pcr.chromat_report_mv where cell_line_name = ? and amplicon_name = ? AND coordinate = ?";

    try {
      preparedStatement = srcDB.prepareStatement(selectSql);
      preparedStatement.setString(1, clName);
      preparedStatement.setString(2, wrognAmpliconName);
      preparedStatement.setString(3, coord);
      ResultSet resultSet = preparedStatement.executeQuery();

      ChromatVO chromatVO = null;
      while (resultSet.next()) {
        chromatVO = new ChromatVO();
        chromatVO.setId(resultSet.getString(1));
        // The amplicon lookup runs again for each row. If it throws because the correct amplicon
        // is unknown, the current row is dropped along with all later ones.
        setCorrectAmplicon(chromatVO, correctAmpliconName, srcDB);
        String wrongSeqPrimerName = resultSet.getString(2);
        // The old sequencing primer name picks the strand. A name ending in F, such as DRB1-F,
        // takes the correct amplicon's forward primer, and any other ending takes the reverse one.
        // A null name throws and ends the loop like any other failure.
        if (wrongSeqPrimerName.endsWith("F")) {
          chromatVO.setSequencingPrimerName(chromatVO.getForPrimerName());
          chromatVO.setSequencingPrimerId(chromatVO.getForPrimerId());
        }
        else
        {
          chromatVO.setSequencingPrimerName(chromatVO.getRevPrimerName());
          chromatVO.setSequencingPrimerId(chromatVO.getRevPrimerId());
        }
        chromats.add(chromatVO);
      }
      System.out.println(items[1] + " " + chromats.size() + " - >" + items[2].trim());
      closeResources(resultSet, preparedStatement, null);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return chromats;
  }

  /**
   * If no amplicon has this name, an SQLException is thrown and the value object is left
   * unfilled.
   */
  private static void setCorrectAmplicon(ChromatVO chromatVO,
      String correctAmpliconName, Connection srcDB) throws Exception { 

    String selectSql = "select amplicon_id, fwd_primer_id, rev_primer_id from pcr.amplicon where name =?";
    PreparedStatement preparedStatement = srcDB.prepareStatement(selectSql);
    preparedStatement.setString(1, correctAmpliconName);
    ResultSet resultSet = preparedStatement.executeQuery();
    // Only the first amplicon row with this name is used.
    if (resultSet.next()) {
      chromatVO.setAmpliconId(resultSet.getString(1));
      chromatVO.setAmpliconName(correctAmpliconName);
      chromatVO.setForPrimerId(resultSet.getString(2));
      // Reads the forward id set on the line above, so these two steps must stay in this order.
      // The name is null when no primer has that id.
      chromatVO.setForPrimerName(getPrimerName(chromatVO.getForPrimerId(), srcDB));
      chromatVO.setRevPrimerId(resultSet.getString(3));
      chromatVO.setRevPrimerName(getPrimerName(chromatVO.getRevPrimerId(), srcDB));
    }
    else {
      throw new SQLException("no amplicon " + correctAmpliconName);
    }

  }

  private static void rename(String[] items, Connection srcDB) {
    PreparedStatement preparedStatement = null;

    String selectSql = "update pcr.chromat_report_mv set amplicon_id=?, amplicon_name = ?, fwd_primer_id = ?, fwd_primer_name=?, rev_primer_id=?, rev_primer_name=?, seq_primer_id=?, seq_primer_name=? where chromat_id = ?";

    try {
      // Gets all rows first and prints every planned change before issuing any update, so the log
      // shows the whole plan for the line even if a later update fails.
      List<ChromatVO> vos = getChromats(items, srcDB);
      // check
      for (ChromatVO vo : vos) {

        System.out.println("update " + items[2] + "->" + vo.getAmpliconName() + " " +
            vo.getForPrimerName() + " " + vo.getRevPrimerName() + " "
            + vo.getSequencingPrimerName());
      }
      // update
      for (ChromatVO vo : vos) {

        // A new statement is prepared for each row. Each update targets a single chromat_id and
        // overwrites all eight amplicon and primer columns from the value object.
        preparedStatement = srcDB.prepareStatement(selectSql);
        preparedStatement.setString(1, vo.getAmpliconId());
        preparedStatement.setString(2, vo.getAmpliconName());
        preparedStatement.setString(3, vo.getForPrimerId());
        preparedStatement.setString(4, vo.getForPrimerName());
        preparedStatement.setString(5, vo.getRevPrimerId());
        preparedStatement.setString(6, vo.getRevPrimerName());
        preparedStatement.setString(7, vo.getSequencingPrimerId());
        preparedStatement.setString(8, vo.getSequencingPrimerName());
        preparedStatement.setString(9, vo.getId());

        // A failure part way stops the remaining updates and ends the run before commit.
        preparedStatement.executeUpdate();

      }
    }
    catch (Exception e) {
      e.printStackTrace();
      // Wrapping the failure in an unchecked exception lets it pass through startRename, which
      // does not catch it, up to main.
      throw new RuntimeException(e);
    }

  }

  /**
   * Returns the name of the primer with the given id, or null when none matches. When several rows
   * match, the first is returned and a duplicate message is printed.
   */
  private static String getPrimerName(String id, Connection srcDB) throws SQLException {
    String selectSql = "select name from pcr.primer where primer_id =?";
    PreparedStatement preparedStatement = srcDB.prepareStatement(selectSql);

    preparedStatement.setString(1, id);

    ResultSet resultSet = preparedStatement.executeQuery();
    String name = null;
    if (resultSet.next()) {
      name = resultSet.getString(1);
      // if duplicate
      if (resultSet.next()) {
        System.out.println("duplicate primer name " + name);
      }
    }
    closeResources(resultSet, preparedStatement, null);
    if (name == null) {

      System.out.println("no primer name" + " " + id);
    }
    return name;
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

  private static void updateName(List<ChromatVO> chromats, Connection srcDB)
      throws SQLException {
    String updateSql = "update pcr.chromat_report_mv set cell_line_id=?, cell_line_name=? where chromat_id=?";
    PreparedStatement preparedStatement = null;
    for (ChromatVO chromatVO : chromats) {
      preparedStatement = srcDB.prepareStatement(updateSql);
      preparedStatement.setString(1, chromatVO.getCellLineId());
      preparedStatement.setString(2, chromatVO.getCellLineName());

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
    // Each close sits in its own try, so a failure on one still lets the later ones close, and
    // null arguments are skipped. Failures are chained onto this local exception and reported only
    // as one printed line; nothing is thrown to the caller.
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
