/*
 * Looks up a cell line id for each name listed in a text file and writes name,id lines to an
 * output file. main opens one PostgreSQL connection, startQuery reads the names and calls queryId
 * once per line on that connection, then writes all results in one go, and main closes the
 * connection afterwards.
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

public class getCellLineIds {

	public static void main(String[] args) {

		// args[0] is the input name list and args[1] the output file; these lines run before the
		// try, so a missing argument throws out of main instead of being caught below.
		File inFn = new File(args[0]);
		File outFn = new File(args[1]);
		
		// The URL comes from the gems.db.url system property and falls back to the built-in
		// default when that property is unset.
		String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://dbhost.example:5432/gemsprod");
		Connection srcDB;
		try {
			Class.forName("org.postgresql.Driver");
			srcDB = DriverManager.getConnection(destDBurl, "gems", "DB_PASSWORD_PLACEHOLDER");
			startQuery(inFn, outFn, srcDB);
			closeResources(null, null, srcDB);
		} catch (Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}		
		
	}

	private static void startQuery(File inFn, File outFn, Connection srcDB) {
		String[] info = FileManager.readTextFile(inFn).split("\n");
		String id = null;
		StringBuilder builder = new StringBuilder();
		for(String name: info){
			id = queryId(name, srcDB);
			// A failed lookup leaves id null, which StringBuilder appends as the text null, so an
			// unknown name X yields the line X,null.
			builder.append(name.trim()).append(",").append(id).append("\n") ;
		}
		
		FileManager.writeTextFile(outFn, builder.toString(), true);
	}

	private static String queryId(String name, Connection srcDB) {
		String selectSql = "select * from core.cell_line where local_name =?";
		PreparedStatement preparedStatement = null ;
		String id = null ; 
		try {
			preparedStatement = srcDB.prepareStatement(selectSql);
			preparedStatement.setString(1, name.trim());
			ResultSet resultSet = preparedStatement.executeQuery();
			// Only the first column of the first row is used; a second matching row just prints a
			// warning and is otherwise ignored.
			if(resultSet.next()){
				id = resultSet.getString(1);
				if(resultSet.next()){
					System.out.println("more than 1 " + name);
				}
			} else{
				System.out.println("no record " + name);
			}	
			resultSet.close();
			preparedStatement.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id; 
	}

	/**
	 * Closes in order result set, statement, connection, skipping nulls; each failure is chained
	 * onto a local SQLException that is not rethrown, so the caller sees only the printed line.
	 */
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
