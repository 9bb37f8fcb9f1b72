/*
 * Copies stretches of one reference sequence into amplicon records of a PostgreSQL database. main
 * reads the whole reference from a FASTA file, then cuts the 1-based inclusive range named by each
 * "name,start,end" line of an association file. It hands each cut to excuteUpdate, which opens its
 * own connection, looks up the amplicon's forward primer, warns when the cut does not begin with
 * that primer, and stores the cut anyway. Database exceptions are printed and the loop moves on to
 * the next line.
 */
package misc;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class UpdateAmpliconSequence{
	
	/**
	 * Finds the forward primer's sequence for an amplicon; ilike matches the name regardless of
	 * case, and only the first row is used.
	 */
	public static String COUNT_AMPLICON = "SELECT p.sequence from pcr.primer p, pcr.amplicon a where p.primer_id = a.fwd_primer_id and a.name ilike ?";
	
	public static String UPDATE_AMPLICON = "update pcr.amplicon set sequence=? WHERE name ilike ?";

	
	public static void main (String [] args){
		File assoFile = new File(args[0]);
		File seqFile = new File(args[1]);
		String sequence = getSequenceFromFasta(seqFile);
		// Each line needs at least three comma-separated fields: name, start and end.
		String [] assoData = FileManager.readTextFile(assoFile).split("\n");
		String [] info = null;
		String amplicon = null;
		for (int i = 0; i < assoData.length; i++){
			info = assoData[i].split(",");
			amplicon = info[0].trim();
			int start = new Integer(info[1].trim());
			int end = new Integer(info[2].trim());
			excuteUpdate(amplicon, start, end, sequence);
		}
		
		System.out.println("done");
	}
	/**
	 * Skips the first line as the header and joins every later line, so the file is treated as a
	 * single record.
	 */
	private static String getSequenceFromFasta(File fasta){
		String [] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		for (int i =1; i < lines.length; i++)
			seq.append(lines[i].trim());
		
		return seq.toString().toUpperCase();
	}
	
	/**
	 * Example: start 5 and end 10 give substring(4, 10), the six bases at positions 5 through 10.
	 */
	private static void excuteUpdate(String ampName, int start, int end, String sequence) {
		
		String url =System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
		Connection db = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		String primerSeq = null;
		String ampliconSeq = null;

		try{
			Class.forName("org.postgresql.Driver");

			db= DriverManager.getConnection(url,"DB_USER", "DB_PASSWORD");
			preparedStatement = db.prepareStatement(COUNT_AMPLICON);										
			preparedStatement.setString(1, ampName);
			resultSet = preparedStatement.executeQuery();
			// With no matching amplicon nothing is written.
			if (resultSet.next()){
				primerSeq = resultSet.getString(1).toUpperCase();
				ampliconSeq = sequence.substring(start-1, end);
				if (!ampliconSeq.startsWith(primerSeq))
					System.out.println("not right "+primerSeq+" "+ampliconSeq);
				
				// The update runs even when the primer check above failed; that printout is only a
				// warning.
				preparedStatement = db.prepareStatement(UPDATE_AMPLICON);										
				preparedStatement.setString(1, ampliconSeq );
				preparedStatement.setString(2, ampName );
				preparedStatement.executeUpdate();
			}else
				System.out.println("not find "+ampName);
		
			closeResources(resultSet, preparedStatement, db);

		}catch(Exception e){
			System.err.println ("Got an exception! ");
			System.err.println (e.getMessage());		
		}
	}
	private static void excuteUpdate(String sql, String mainPlate, String mainCoord, String newPlate, String newCoord) {
		
		String url =System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
		Connection db = null;
		PreparedStatement preparedStatement = null;
		
		try{
			Class.forName("org.postgresql.Driver");

			db= DriverManager.getConnection(url,"DB_USER", "DB_PASSWORD");
			preparedStatement = db.prepareStatement(sql);										
			preparedStatement.setString(1, mainPlate);
			preparedStatement.setString(2, mainCoord);
			preparedStatement.setString(3, newPlate);
			preparedStatement.setString(4, newCoord);
			preparedStatement.executeUpdate();
		
			closeResources(null, preparedStatement, db);

		}catch(Exception e){
			System.err.println ("Got an exception! ");
			System.err.println (e.getMessage());		
		}
	}
	/**
	 * Closes the result set, the statement, then the connection, each in its own try so one
	 * failure does not stop the others. Errors are chained onto a local exception and reported
	 * only as one printed line.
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

	    if (isSQLExceptionEncountered){
	    	System.out.println("error close resource");
	    }
	  }	
	
}
