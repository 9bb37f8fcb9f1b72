/*
 * Reads a comma-separated association file and, for each data line after the header, copies
 * project id and project name from the record linked to a main plate and coordinate onto the
 * record of a new plate and coordinate. It then sets the new record's sequencing primer name. Each
 * of the three updates opens, uses and closes its own database connection. A failing update only
 * prints its message, so the remaining updates and lines still run.
 */
package misc;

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
 *ReAssociateResolvingChromats
 *Re-associate resolving chromats.
 *Copies project id and project name of the main plate coordinate
 *to the newly associated well and sets its sequencing primer name.
 * 
 */
public class ReAssociateResolvingChromats{
	
	/**
	 * Parameters 1 and 2 select the main plate and coordinate inside the subquery, and 3 and 4
	 * select the target rows. If the subquery finds no row the column becomes null, and more than
	 * one distinct value makes the scalar subquery fail the update.
	 */
	public static String UPDATE_PROJECT_ID = "update pcr.chromat_report_mv set project_id=(select distinct(mv.project_id) from pcr.chromat_report_mv mv JOIN pcr.plate_coord pc ON (parent_coordinate_id=pc.plate_coord_id) JOIN pcr.experiment e ON (parent_experiment_id = e.experiment_id) AND e.plate_name=? AND pc.coordinate=?) WHERE experiment_name=? AND coordinate=?";
	/**
	 * Same shape and parameter order as UPDATE_PROJECT_ID, copying the name column instead.
	 */
	public static String UPDATE_PROJECT_NAME = "update pcr.chromat_report_mv set project_name=(select distinct(mv.project_name) from pcr.chromat_report_mv mv JOIN pcr.plate_coord pc ON (parent_coordinate_id=pc.plate_coord_id) JOIN pcr.experiment e ON (parent_experiment_id = e.experiment_id) AND e.plate_name=? AND pc.coordinate=?) WHERE experiment_name=? AND coordinate=?";
	/**
	 * Parameter 1 is the primer name; 2 and 3 are the new plate and coordinate.
	 */
	public static String UPDATE_PRIMER_NAME = "Update pcr.chromat_report_mv set seq_primer_name=? where experiment_name=? AND coordinate=?";
	public static void main(String[] args){
		File assoFile = new File(args[0]);
		String[] assoData = FileManager.readTextFile(assoFile).split("\n");
		String[] info = null;
		String mainPlate = null;
		String mainCoord = null;
		String newPlate = null;
		String newCoord = null;
		
		//read the newly associated wells and copy the 
		// project ID, project Name from the main plate to new well, and set the primer name.
		for(int i=1; i<assoData.length; i++){
			// Column 0 is ignored. Each line needs at least six columns; a shorter line throws
			// here, outside the update methods' handlers, and stops the loop.
			info = assoData[i].split(",");
			mainPlate = info[1].trim();
			mainCoord = info[2].trim();
			newPlate = info[3].trim();
			newCoord = info[4].trim();
			excuteUpdate(UPDATE_PROJECT_ID, mainPlate, mainCoord, newPlate, newCoord);
			excuteUpdate(UPDATE_PROJECT_NAME, mainPlate, mainCoord, newPlate, newCoord);
			excutePrimerUpdate(UPDATE_PRIMER_NAME, info[5].trim(), newPlate, newCoord);
		}
		System.out.println("done");
		
	}
	
	/**
	 * Prints the parameters and the affected-row count; a count of 0 means no row matched the new
	 * plate and coordinate.
	 */
	private static void excutePrimerUpdate(String sql, String primerName, String newPlate, String newCoord){
		
		// The gems.db.url system property overrides the built-in default URL.
		String url  = System.getProperty("gems.db.url", "jdbc:postgresql://db-host.example:5432/gemsprod");
        try{
            Class.forName("org.postgresql.Driver");
            Connection db = DriverManager.getConnection(url, "DB_USER", "DB_PASSWORD");
            PreparedStatement preparedStatement = db.prepareStatement(sql);
            System.out.println(primerName+" "+newPlate+" "+newCoord);
            preparedStatement.setString(1, primerName);
            preparedStatement.setString(2, newPlate);
            preparedStatement.setString(3, newCoord);
            int status = preparedStatement.executeUpdate();
            System.out.println(status);
            closeResources(null, preparedStatement, db);
        }
        catch(Exception e){
        	System.err.println("Got an exception! ");
            System.err.println(e.getMessage());
        }
	}
	
	/**
	 * Binds the main plate and coordinate to the subquery placeholders and the new ones to the
	 * WHERE clause, matching the order in both UPDATE constants; the affected-row count is
	 * discarded.
	 */
	private static void excuteUpdate(String sql, String mainPlate, String mainCoord, String newPlate, String newCoord){
		
		String url  = System.getProperty("gems.db.url", "jdbc:postgresql://db-host.example:5432/gemsprod");
        try{
            Class.forName("org.postgresql.Driver");
            Connection db = DriverManager.getConnection(url, "DB_USER", "DB_PASSWORD");
            PreparedStatement preparedStatement = db.prepareStatement(sql);
            preparedStatement.setString(1, mainPlate);
            preparedStatement.setString(2, mainCoord);
            preparedStatement.setString(3, newPlate);
            preparedStatement.setString(4, newCoord);
            preparedStatement.executeUpdate();
            closeResources(null, preparedStatement, db);
        }
        catch(Exception e){
        	System.err.println("Got an exception! ");
            System.err.println(e.getMessage());
        }
	}
	
	
	/**
	 * Closes the result set, statement and connection in that order, skipping nulls and trying
	 * each even if an earlier close failed. Failures are chained onto a local SQLException that is
	 * never thrown, so callers see only a printed line.
	 */
	public static void closeResources(ResultSet resultSet, Statement statement, Connection connection){
        SQLException sqlException = new SQLException();
        boolean isSQLExceptionEncountered = false;

        if(resultSet != null){
            try{
                resultSet.close();
            }
            catch(SQLException e){
                sqlException.setNextException(e);
                isSQLExceptionEncountered = true;
            }
        }

        if(statement != null){
            try{
                statement.close();
            }
            catch(SQLException e){
                sqlException.setNextException(e);
                isSQLExceptionEncountered = true;
            }
        }

        if(connection != null){
            try{
                connection.close();
            }
            catch(SQLException e){
                sqlException.setNextException(e);
                isSQLExceptionEncountered = true;
            }
        }

        if(isSQLExceptionEncountered){
        	System.out.println("error close resource");
        }
    }
	
	/**
	 * Prints a warning naming type when the two maps hold different numbers of keys; it never
	 * throws or alters either map.
	 */
	private static void sizeCheck(Map<String, List<String>> map1, Map<String, List<String>> map2, String type){
		if(map1.size()!=map2.size()){
			System.out.println("Warning: sample size different in "+type+" "+map1.size()+" : "+map2.size());
		}
	}
	
	/**
	 * Splits a header line on commas, trims each field and drops empty ones: "a, ,b," yields [a,
	 * b].
	 */
	private static List<String> getPrimerList(String headerLine){
		List<String> primers = new ArrayList<String>();
		for(String primer : headerLine.split(",")){
			if(primer.trim().length()>0){
				primers.add(primer.trim());
			}
		}
		return primers;
	}
	
	/**
	 * Returns the size of the longest list, or 0 for an empty map.
	 */
	private static int getMaxPrimerSize(Map<String, List<String>> ausMap){
		int max = 0;
		for(List<String> list : ausMap.values()){
			if(list.size()>max){
				max = list.size();
			}
		}
		return max;
	}

}
