import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Copies project id and name from a source plate and coordinate onto a target chromat, then sets
 * its primer name, reading targets from a CSV file.
 */
public class ReAssociateResolvingChromats {

	/**
	 * The subquery must yield one distinct project. More than one makes the database reject the
	 * update, which is then only printed.
	 */
	public static String UPDATE_PROJECT_ID = "update pcr.chromat_report_mv set project_id=(select distinct(mv.project_id) from pcr.chromat_report_mv mv JOIN pcr.plate_coord pc ON (parent_coordinate_id=pc.plate_coord_id) JOIN pcr.experiment e ON (parent_experiment_id = e.experiment_id) AND e.plate_name=? AND pc.coordinate=?) WHERE experiment_name=? AND coordinate=?";
	
	public static String UPDATE_PROJECT_NAME = "update pcr.chromat_report_mv set project_name=(select distinct(mv.project_name) from pcr.chromat_report_mv mv JOIN pcr.plate_coord pc ON (parent_coordinate_id=pc.plate_coord_id) JOIN pcr.experiment e ON (parent_experiment_id = e.experiment_id) AND e.plate_name=? AND pc.coordinate=?) WHERE experiment_name=? AND coordinate=?";
	
	public static String UPDATE_PRIMER_NAME = "Update pcr.chromat_report_mv set seq_primer_name=? where experiment_name=? AND coordinate=?";
		
	
	public static void main(String[] args){
		
		File assoFile = new File(args[0]);
		
		String[] assoData = FileManager.readTextFile(assoFile).split("\n");
		
		String[] info = null;
		String mainPlate = null;
		String mainCoord = null;
		String newPlate = null;
		String newCoord = null;
		
		// Starts at 1 to skip the header line. Columns 1 and 2 are the source, 3 and 4 the target,
		// and 5 the primer.
		for(int i=1; i<assoData.length; i++){
			
			info = assoData[i].split(",");
			
			mainPlate = info[1].trim();
			mainCoord = info[2].trim();
			newPlate = info[3].trim();
			newCoord = info[4].trim();
			
			// Each call opens and closes its own connection, so each of the three updates commits
			// separately. A failure in one does not stop the others.
			excuteUpdate(UPDATE_PROJECT_ID, mainPlate, mainCoord, newPlate, newCoord);
			
			excuteUpdate(UPDATE_PROJECT_NAME, mainPlate, mainCoord, newPlate, newCoord);
			
			excutePrimerUpdate(UPDATE_PRIMER_NAME, info[5].trim(), newPlate, newCoord);
		
		}
		
		System.out.println("done");
	}
	
	private static void excutePrimerUpdate(String sql, String primerName, String newPlate, String newCoord){
		
		String url = "jdbc:postgresql://db.example:5432/gemsprod";

		try {
			// Load the JDBC driver and instantiate it.
			// If it can be found, returns the driver class, and creates
			// an instance of the driver and registers it with the
			// DriverManager
			Class.forName("org.postgresql.Driver");

			// Make the database connection.
			// If it can't make the connection, an exception is thrown.
			Connection db = DriverManager.getConnection(url, "DB_USER", "DB_PASSWORD");

			PreparedStatement preparedStatement = db.prepareStatement(sql);
			
			System.out.println(primerName+" "+newPlate+" "+newCoord);
									
			preparedStatement.setString(1, primerName);
			preparedStatement.setString(2, newPlate);
			preparedStatement.setString(3, newCoord);					

			int status = preparedStatement.executeUpdate();
			System.out.println(status);

			// Skipped when executeUpdate throws, so the connection stays open in that case.
			closeResources(null, preparedStatement, db);

		} catch (Exception e) {
			// report what went wrong
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}
		
	}
	
	private static void excuteUpdate(String sql, String mainPlate, String mainCoord, String newPlate, String newCoord){
		
		String url = "jdbc:postgresql://db.example:5432/gemsprod";

		try {
			// Load the JDBC driver and instantiate it.
			// If it can be found, returns the driver class, and creates
			// an instance of the driver and registers it with the
			// DriverManager
			Class.forName("org.postgresql.Driver");

			// Make the database connection.
			// If it can't make the connection, an exception is thrown.
			Connection db = DriverManager.getConnection(url, "DB_USER", "DB_PASSWORD");

			PreparedStatement preparedStatement = db.prepareStatement(sql);
			
			preparedStatement.setString(1, mainPlate);
			preparedStatement.setString(2, mainCoord);
			preparedStatement.setString(3, newPlate);
			preparedStatement.setString(4, newCoord);		

			preparedStatement.executeUpdate();

			closeResources(null, preparedStatement, db);

		} catch (Exception e) {
			// report what went wrong
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}
		
	}
	
	/**
	 * Closes in result, statement, connection order. Close failures are chained but only reported
	 * as a single message, and the method never throws.
	 */
	public static void closeResources(ResultSet resultSet, Statement statement, Connection connection) {

		SQLException sqlException = new SQLException();
			
		boolean isSQLExceptionEncountered = false;
			
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				// set sqlException
				sqlException.setNextException(e);
				// set boolean to true to indicate if a SQLException was encountered
				isSQLExceptionEncountered = true;
			}
		}
			
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				// set sqlException
				sqlException.setNextException(e);
				// set boolean to true to indicate if a SQLException was encountered
				isSQLExceptionEncountered = true;
			} 
		}
			
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				// set sqlException
				sqlException.setNextException(e);
				// set boolean to true to indicate if a SQLException was encountered
				isSQLExceptionEncountered = true;
			}
		}
			
			
		if (isSQLExceptionEncountered) {
			System.out.println("error close resource");		
		}
			
	}
	
	private static void sizeCheck(Map<String, List<String>> map1, Map<String, List<String>> map2, String type){
		
		if(map1.size() != map2.size()){
			
			System.out.println("Warning: sample size different in "+type+" "+map1.size()+" : "+map2.size());
		}
	}
	
	private static List<String> getPrimerList(String headerLine){
		
		List<String> primers = new ArrayList<String>();
		
		String[] info = headerLine.split(",");
		
		for(String primer: info){
			
			if(primer.trim().length() > 0){
			
				primers.add(primer.trim());
				
			}
		}
		
		return primers;
	}
	
	private static int getMaxPrimerSize(Map<String, List<String>> ausMap){
		
		int max = 0;
		
		for(List<String> list:ausMap.values()){
			
			if(list.size()>max){
				
				max = list.size();
				
			}
		}
		
		return max;
	}

}
