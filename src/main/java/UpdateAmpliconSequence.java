/*
 * Reads a comma-separated association file and, for each data row, finds a backbone FASTA file in
 * a directory by a five-character prefix. It cuts the span from the forward primer up to the end
 * of the reverse primer's reverse complement, prints it, and writes it to the pcr.amplicon row
 * with that amplicon name. Rows with no backbone file or no forward primer match are reported on
 * stderr and skipped. Each update opens its own connection, runs one prepared statement and closes
 * everything through closeResources.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import misc.FileManager;
import misc.StringUtils;

public class UpdateAmpliconSequence {
	
	/**
	 * Placeholders are bound in order as sequence, masked sequence, then amplicon name; the
	 * three-argument excuteUpdate binds the same string to the first two.
	 */
	public static String UPDATE_AMPLICON = "update pcr.amplicon set sequence=?,masked_sequence=? WHERE name = ?";

	public static void main(String[] args) {
		
		File assoFile = new File(args[0]);
		File backboneDir = new File(args[1]);
		// Columns used: 0 amplicon name, 4 backbone id, 5 forward primer, 7 reverse primer; a row
		// with fewer than eight fields throws and ends the run.
		String[] assoData = FileManager.readTextFile(assoFile).split("\n");
		String[] info = null;
		String amplicon = null;
		String fprimer;
		String rprimer;
		String backbone;
		String sequence = null;
		int start;
		int end;
		// first line is a header
		for(int i=1; i<assoData.length; i++){
			info = assoData[i].split(",");
			amplicon = info[0].trim();
			fprimer = info[5].trim();
			rprimer = info[7].trim();
			// Only the first five characters select the file, e.g. "ABCDE_v2" looks for names
			// starting "ABCDE"; an id shorter than five characters throws.
			backbone = getBackboneSeq(info[4].trim().substring(0, 5), backboneDir);
			if(backbone == null){
				System.err.println(amplicon + " : no backbone found");
				continue;
			}
			start = backbone.indexOf(fprimer);
			// End is the reverse primer's reverse complement start plus primer length, so
			// the slice ends with that site; a missing site gives -1 and a wrong range.
			end = backbone.indexOf(StringUtils.revCompSeq(rprimer)) + rprimer.length();
			// Start is -1 if the forward primer is absent; such a row is skipped.
			if(start < 0){
				System.err.println(amplicon + " : forward primer not found");
				continue;
			}
			// Example: forward primer at 10, reverse complement found at 90, primer length 20
			// gives end 110 and a 100-base slice.
			sequence = backbone.substring(start, end);
			System.out.println(sequence);
			// A failed update is only printed inside excuteUpdate, so the loop carries on with the
			// next row.
			excuteUpdate(amplicon, sequence);
		}
		
		System.out.println("done");

	}
	
	/**
	 * Returns the sequence of the first file, in listFiles order, whose name starts with the
	 * prefix, or null if none does; backboneDir must be a readable directory or listFiles yields
	 * null.
	 */
	private static String getBackboneSeq(String name,File backboneDir){
		
		File[] files = backboneDir.listFiles();
		for(File file:files){
			if(file.getName().indexOf(name)==0){
				System.out.println(name +" : " + file.getName());
				return getSequenceFromFasta(file);
			}
		}
		return null;
	}
	
	/**
	 * Joins every line after the header, trimmed, and uppercases the result; primers are not
	 * uppercased, so they must already be uppercase to be found.
	 */
	private static String getSequenceFromFasta(File fasta){
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		// skip the FASTA header line
		for(int i=1; i<lines.length; i++){
			seq.append(lines[i].trim());
		}
		return seq.toString().toUpperCase();
	}
	
	/**
	 * The URL comes from the gems.db.url system property, falling back to the built-in default;
	 * any exception is printed and swallowed.
	 */
	private static void excuteUpdate(String ampName, String sequence){
		
    	Connection db;
    	@SuppressWarnings("unused")
		ResultSet resultSet = null;
        String url = System.getProperty("gems.db.url", "jdbc:postgresql://db-primary.example:5432/gemsprod");
        
        try{	        		
    		Class.forName("org.postgresql.Driver");    
    		db = DriverManager.getConnection(url,"gems","PASSWORD_PLACEHOLDER");
    		PreparedStatement preparedStatement = null;
    		preparedStatement = db.prepareStatement(UPDATE_AMPLICON);
			preparedStatement.setString(1, sequence);
			preparedStatement.setString(2, sequence);
			preparedStatement.setString(3, ampName);
			preparedStatement.executeUpdate();
			closeResources(resultSet, preparedStatement, db);

        } catch(Exception e){
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}
        
	}
	
	/**
	 * Binds four strings to placeholders 1 to 4 of the caller's SQL, which must have exactly four;
	 * its default URL differs from the other overload.
	 */
	private static void excuteUpdate(String sql,String mainPlate, String mainCoord, String newPlate, String newCoord){
		
    	Connection db;
    	
        String url = System.getProperty("gems.db.url", "jdbc:postgresql://db-secondary.example:5432/gemsprod");
        
        try{	        		
    		Class.forName("org.postgresql.Driver");    
    		db = DriverManager.getConnection(url,"gems","PASSWORD_PLACEHOLDER");
    		PreparedStatement preparedStatement = db.prepareStatement(sql);
    		
			preparedStatement.setString(1, mainPlate);
			preparedStatement.setString(2, mainCoord);
			preparedStatement.setString(3, newPlate);
			preparedStatement.setString(4, newCoord);			
			
			preparedStatement.executeUpdate();
						
			closeResources(null, preparedStatement, db);

        } catch(Exception e){
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}
        
	}
	
	/**
	 * Closes result set, statement, then connection, each in its own try so one failure doesn't
	 * skip the rest; null arguments are skipped and failures are chained, with only a message
	 * printed.
	 */
	public static void closeResources(ResultSet resultSet,
			Statement statement,
			Connection connection){
		
		SQLException sqlException = new SQLException();
		boolean isSQLExceptionEncountered = false;
		
		if(resultSet != null){
			try {
				resultSet.close();
			} catch (SQLException e) {
				sqlException.setNextException(e);
				isSQLExceptionEncountered = true;
			}
		}

		if(statement != null){
			try {
				statement.close();
			} catch (SQLException e) {
				sqlException.setNextException(e);
				isSQLExceptionEncountered = true;
			}
		}
		
		if(connection != null){
			try {
				connection.close();
			} catch (SQLException e) {
				sqlException.setNextException(e);
				isSQLExceptionEncountered = true;
			}
		}
		
		if(isSQLExceptionEncountered) {
			System.out.println("error close resource");
		}
	}

}
