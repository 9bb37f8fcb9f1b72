/*
 * Scans a log file for plate swap and rotate entries and writes a tab-separated report naming the
 * plates involved. getExperimentIds walks the lines, pulls experiment ids out of the two kinds of
 * entry and resolves each one to a plate name through getPlateName on the shared connection; main
 * opens that connection first and closes it once the report is written.
 */
package dataFix;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import misc.FileManager;

public class getSwapExpId {

	public static void main(String[] args) {
		File inFn = new File(args[0]);
		File outFn = new File(args[1]);
		
		String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://dbhost.example:5432/gemsprod");
		Connection srcDB;
		try {
			Class.forName("org.postgresql.Driver");
			srcDB = DriverManager.getConnection(destDBurl, "gems", "DB_PASSWORD_PLACEHOLDER");

			getExperimentIds(srcDB, inFn, outFn) ;
			
			closeResources(null, null, srcDB);
		} catch (Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}

	}

	private static void getExperimentIds(Connection srcDB, File inFn, File outFn) throws SQLException {
		StringBuilder builder = new StringBuilder(); 
		String[] lines = FileManager.readTextFile(inFn).split("\n");
		for(String line : lines){
			// indexOf > 0 requires the phrase to start after the first character, so a line that
			// begins with it is skipped; substring(0, 20) then needs at least 20 characters on the
			// line.
			if(line.indexOf("ReAssociatePlates experiment one id") > 0){
				builder.append(line.substring(0, 20)).append("\t");
				builder.append("Swap").append("\t"); 
				// Example: for a:b:c: 101 x: 202 the fourth colon field gives 101 as its first
				// word and the fifth field gives 202.
				String id1 = line.split(":")[3].trim().split("\\s+")[0] ; 
				String id2 = line.split(":")[4].trim() ;
				builder.append(getPlateName(id1, srcDB)).append("\t"); 
				builder.append(getPlateName(id2, srcDB)).append("\n"); 
			} else if(line.indexOf("Preparing to swap chromat coordinates") > 0){
				builder.append(line.substring(0, 20)).append("\t"); 
				builder.append("Rotate").append("\t"); 
				// The plate id is taken as the last whitespace-separated token of the line.
				String[] ids =   line.split("\\s+") ; 
				builder.append(getPlateName(ids[ids.length-1], srcDB)).append("\n"); 
			}
		}
		FileManager.writeTextFile(outFn, builder.toString(), true);
		
	}

	/**
	 * Prints the id, then returns plate_name from the first matching row, or null when there is
	 * none; a null is appended to the report as the text null.
	 */
	private static String getPlateName(String id, Connection srcDB) throws SQLException {
		System.out.println(id);
		String selectSql = "select plate_name from pcr.experiment where experiment_id =?" ; 
		PreparedStatement preparedStatement = srcDB.prepareStatement(selectSql);
		preparedStatement.setString(1, id);
		ResultSet resultSet = preparedStatement.executeQuery(); 
		if(resultSet.next()){
			return resultSet.getString(1);
		} else{
			return null ;
		}
	}

	public static void closeResources(ResultSet resultSet, Statement statement, Connection connection) {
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
		if (isSQLExceptionEncountered == true) {
			System.out.println("error close resource");
		}
	}
}
