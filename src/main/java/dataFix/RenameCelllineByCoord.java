/*
 * Reassigns cell-line ids on chromat records in a PostgreSQL database reached by a URL from a
 * system property, with a default. renameCellLine walks plate coordinates and collects the
 * chromats of one fixed project at each coordinate as ChromatVO objects. updateName looks up, for
 * each chromat whose cell-line name ends in "-1", the id stored under that exact local name
 * through getClId, and writes it back by chromat id.
 */
package dataFix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RenameCelllineByCoord {

	public static void main(String[] args) {
		String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
		try {
			Class.forName("org.postgresql.Driver");
			Connection srcDB = DriverManager.getConnection(destDBurl, "DB_USER",
					"DB_PASSWORD");
			renameCellLine(srcDB);
			// Only the connection is closed here.
			closeResources(null, null, srcDB);
		} catch (Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}

	}

	private static void renameCellLine(Connection srcDB) {
		String selectSql = "select chromat_id, cell_line_name from pcr.chromat_report_mv where coordinate = ? and project_name='UCLA-48Panel-022708'";
		PreparedStatement preparedStatement = null;

		String coord = null;
		String col = null;
		String row = "ABCDEFGH";
		try {
			for (int i = 0; i < row.length(); i++) {
				for (int j = 6; j <= 12; j++) {
					// Pads single digits, so 6 becomes "06". Rows A to H and columns 06 to 12 give
					// 56 coordinates, from "A06" to "H12".
					col = j < 10 ? col = "0" + j : String.valueOf(j);
					coord = row.charAt(i) + col;

					preparedStatement = srcDB.prepareStatement(selectSql);
					preparedStatement.setString(1, coord);
					ResultSet resultSet = preparedStatement.executeQuery();
					List<ChromatVO> chromats = new ArrayList<ChromatVO>();
					ChromatVO chromatVO = null;
					while (resultSet.next()) {
						chromatVO = new ChromatVO();
						chromatVO.setId(resultSet.getString(1));
						chromatVO.setCellLineName(resultSet.getString(2));
						chromats.add(chromatVO);
					}
					System.out.println(coord + " " + chromats.size());
					updateName(chromats, srcDB);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the id from the first row the query yields, or null when no cell line has that local
	 * name.
	 */
	private static String getClId(String name, Connection srcDB)
			throws SQLException {
		String selectSql = "select cell_line_id from core.cell_line where local_name =?";
		PreparedStatement preparedStatement = srcDB.prepareStatement(selectSql);
		preparedStatement.setString(1, name);
		ResultSet resultSet = preparedStatement.executeQuery();
		while (resultSet.next()) {
			return resultSet.getString(1);
		}
		return null;
	}

	private static void updateName(List<ChromatVO> chromats, Connection srcDB)
			throws SQLException {
		String updateSql = "update pcr.chromat_report_mv set cell_line_id=? where chromat_id =?";
		PreparedStatement preparedStatement = null;
		String newClId = null;
		for (ChromatVO chromatVO : chromats) {
			// Only names ending in "-1" are updated, and all other chromats are left unchanged.
			if (chromatVO.getCellLineName().endsWith("-1")) {
				preparedStatement = srcDB.prepareStatement(updateSql);
				newClId = getClId(chromatVO.getCellLineName(), srcDB);
				// An unmatched name is printed and its row left as is.
				if (newClId == null) {
					System.out.println(chromatVO.getCellLineName());
					continue;
				}
				preparedStatement.setString(1, newClId);
				preparedStatement.setString(2, chromatVO.getId());
				preparedStatement.executeUpdate();
			}
		}
	}

	/**
	 * Close any JDBC resource that is passed to the method. Ensures that
	 * connection is closed list all SQL exceptions in a single SQLException
	 * instance.
	 * 
	 * @param resultSet
	 *            ResultSet object to close
	 * @param statement
	 *            Statement object to close
	 * @param connection
	 *            Connection object to close
	 */
	public static void closeResources(ResultSet resultSet,
			Statement statement, Connection connection) {

		// Each resource is closed even if an earlier close failed. Failures are chained onto one
		// SQLException, which is never thrown, and only a message reports them.
		SQLException sqlException = new SQLException();
		boolean isSQLExceptionEncountered = false;

		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				sqlException.setNextException(e);
				isSQLExceptionEncountered = true;
			}
		}

		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				sqlException.setNextException(e);
				isSQLExceptionEncountered = true;
			}
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				sqlException.setNextException(e);
				isSQLExceptionEncountered = true;
			}
		}

		if (isSQLExceptionEncountered) {
			System.out.println("error close resource");
		}

	}

}
