/*
 * Reads type-set ids, one per line, from the file named by the first argument and opens a
 * PostgreSQL connection to the URL in the gems.db.url property or its default. For each id it
 * inserts one genotype.match row per entry of a fixed position-to-genotype table. Each row gets a
 * new match_id, not_match false, match type SUBSTITUTION and zero deletions. A failed insert is
 * printed and skipped, so a run can end with only some rows written.
 */
package bridaVo;

import guid.IdentifierFactory;

import torteLor.ImportExternalChromats;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class FixRuleSet {
	/**
	 * insertMatches binds by index, so its setter order must follow this column list, from 1
	 * match_id to 7 deletion_count.
	 */
	public static final String INSERT_MATCH = "insert into genotype.match"
		+ " (match_id, genotype, type_set_id, not_match, position, match_type, deletion_count)"
		+ " VALUES (?, ?, ?, ?, ?, ?, ?)";
	public static void main(String[] args) {
		File inFiles = new File(args[0]);
		String sourceDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod"); 
		String typeSetIdStr = FileManager.readFile(inFiles);
		// Trailing newlines give no empty entries, but a blank middle line gives an empty id that
		// is still inserted; a trailing carriage return is removed later by trim.
		String[] typeSetIds = typeSetIdStr.split("\n");
		try {
			Class.forName("org.postgresql.Driver");
			 Connection srcDB = DriverManager.getConnection(sourceDBurl,
					 "DB_USER", "DB_PASSWORD");
			 startProcess(typeSetIds, srcDB);
			 closeResources(null, null, srcDB);
			
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}
		
	}
	
	private static void startProcess(String[] typeSetIds, Connection srcDB) {
		// Insertion order is kept, so the rows go in as positions 112, 113, 118, 123, 124 and 125,
		// six per type set; three ids give 18 inserts.
		Map<Integer, String> matches = new LinkedHashMap<Integer, String> ();
		matches.put(112, "GG");
		matches.put(113, "AA");
		matches.put(118, "GG");
		matches.put(123, "AA");
		matches.put(124, "CC");	
		matches.put(125, "AA");
		
		for (String typeSetId :typeSetIds) {
			System.out.println("processing " + typeSetId);
			insertMatches(typeSetId, matches, srcDB);
		}
	}
	
	private static void insertMatches(String typeSetId, Map<Integer, String> matches,
			Connection srcDB) {
		

		for (Integer pos : matches.keySet()) {
			String matchId = IdentifierFactory.createUniqueIdentifier().getId();
			PreparedStatement preparedStatement = null;
			try {
				 preparedStatement = srcDB.prepareStatement(INSERT_MATCH);
				 preparedStatement.setString(1, matchId);
				 preparedStatement.setString(2, matches.get(pos));
				 preparedStatement.setString(3, typeSetId.trim());
				 preparedStatement.setBoolean(4, false);
				 preparedStatement.setInt(5, pos);
				 preparedStatement.setString(6, "SUBSTITUTION");
				 preparedStatement.setInt(7, 0);
				 preparedStatement.executeUpdate();
				 ImportExternalChromats.closeResources(null, preparedStatement, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
	
		}

	}

	/**
	 * Runs one query per map value, ignoring the keys, and groups rows as group_name to
	 * cell_line_id to the first ten characters of modified_date. A repeated cell line keeps the
	 * last row read. On any error, including a null date, it returns what it has collected so far.
	 */
	private static Map<String, Map<String, String>> getLannenorDate(Map<String, String> genotypeResultIds, Connection db) {
		Map<String, Map<String, String>> genotypes = new HashMap<String, Map<String, String>>();
		
		String query = "select cell_line_id, modified_date, group_name from genotype.result_diploid_cell_line"
			+ " where result_id = ?";
		Genotype genotype;
		
		try {
			for (String resultId : genotypeResultIds.values()){
				PreparedStatement preparedStatement = db.prepareStatement(query);
				preparedStatement.setString(1, resultId);
				ResultSet resultSet = preparedStatement.executeQuery();
				genotype = null;
				while (resultSet.next()) {
					String cellLineId = resultSet.getString("cell_line_id");
					String modifiedDate = resultSet.getString("modified_date").substring(0, 10);
					String groupName = resultSet.getString("group_name");
					if (!genotypes.containsKey(groupName)) {
						genotypes.put(groupName, new HashMap<String, String>());
					}
					
					genotypes.get(groupName).put(cellLineId, modifiedDate);
					
				}
				closeResources(resultSet, preparedStatement, null);
			}
			return genotypes;
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		} 
		return genotypes;
	}
	
	
	/**
	 * Closes in order: result set, statement, connection. Null arguments are skipped, a failed
	 * close does not stop the later ones, and failures are only printed, never rethrown.
	 */
	public static void closeResources(ResultSet resultSet,
			Statement statement, Connection connection) {

		// collect SQL exceptions while closing; only report that one occurred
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
