/*
 * Queries pcr.chromat_report_mv for the distinct project names whose creation_date falls after a
 * cutoff N days before now. It prints them one per line and writes them to the output file. The
 * database URL comes from the gems.db.url property or its default.
 */
package bridaVo;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;

import misc.FileManager;

public class GetRecentProject {
	public static void main(String[] args) {
		int numOfDays = new Integer (args[0]);
		File outputFile = new File (args[1]);
		Calendar cutoff = Calendar.getInstance();
		// Subtracting days moves back across month boundaries; with 7, only rows created strictly
		// after the same moment a week earlier are kept.
		cutoff.add(Calendar.DAY_OF_MONTH, numOfDays * -1);
		StringBuilder output = new StringBuilder();
		 String query = "select distinct project_name from pcr.chromat_report_mv"
					+ " where creation_date > ?";
		 try {
				String sourceDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod"); 
				Class.forName("org.postgresql.Driver");
				 Connection db = DriverManager.getConnection(sourceDBurl,
						 "DB_USER", "DB_PASSWORD");
				 PreparedStatement preparedStatement = db.prepareStatement(query);
				 preparedStatement.setTimestamp(1, new Timestamp(cutoff.getTimeInMillis()));
				 
				 ResultSet resultSet = preparedStatement.executeQuery();
				 while (resultSet.next()) {
					 output.append(resultSet.getString("project_name")).append("\n");
				 }
				 
				closeResources(resultSet, preparedStatement, db);

			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("Got an exception! ");
				System.err.println(e.getMessage());
			}
		 // Reached even when the query failed, so the file then gets only the names read before
		 // the error, possibly none.
		 System.out.println(output.toString());
		 FileManager.writeTextFile(outputFile, output.toString(), true);
		 System.out.println("write project_name to " + outputFile.getAbsolutePath());
	}
	
	
	/**
	 * Closes in the same order as the FixRuleSet helper: result set, statement, connection. Nulls
	 * are skipped and failures are only printed.
	 */
	public static void closeResources(ResultSet resultSet,
			Statement statement, Connection connection) {

		// collect SQL exceptions while closing; only report that one occurred
		SQLException sqlException = new SQLException();
		boolean isSQLExceptionEncountered = false;

		if (resultSet != null) {
			try { resultSet.close(); } catch (SQLException e) {
				sqlException.setNextException(e);
				isSQLExceptionEncountered = true;
			}
		}

		if (statement != null) {
			try { statement.close(); } catch (SQLException e) {
				sqlException.setNextException(e);
				isSQLExceptionEncountered = true;
			}
		}

		if (connection != null) {
			try { connection.close(); } catch (SQLException e) {
				sqlException.setNextException(e);
				isSQLExceptionEncountered = true;
			}
		}

		if (isSQLExceptionEncountered) {
			System.out.println("error close resource");
		}
	}	
	
}
