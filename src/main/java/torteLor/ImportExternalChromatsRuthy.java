/*
 * Loads every entry of a source folder into the database as chromatogram records of one existing
 * project, and copies each entry into a destination tree under a newly generated chromat id. main
 * resolves the project id and the amplicon id once. For each entry it then finds or creates a cell
 * line from the file name, inserts a core.chromat row, links it to the project, inserts a plate
 * coordinate, writes a report row that repeats these ids and names, and copies the file.
 * Auto-commit is off, so every insert for every entry persists only at the single commit after the
 * loop. Each helper prepares and closes its own statement through closeResources on the shared
 * connection.
 */
package torteLor;

import guid.IdentifierFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import misc.FileManager;

/**
import the chromatograms of external labs
				into the database and into the relative file structure.
				
				for each chromat file from the external lab :
			            getClId: 
				            create cell line if not already present in the db
						getProjectId: project name must already be present in db
						getAmpliconId: amplicon must already be present in db
						insertChromat:
							insert chromat in core.chromat
						insertProjectChromat:
							insert relation chromat - project in core.project_chromat
						insertPCRChromatReport:
							insert chromatagram specs in the report
						copyFile:
							copy the chromat file to file structure
							
		1st arg project name
		2nd arg source chromat file folder
		3rd arg target chromat file folder
*/
 
public class ImportExternalChromatsRuthy {
	
	/**
	 * Fixed values that every report row receives. The amplicon name also drives the single
	 * amplicon lookup, and STATUS_ID is written into every core.chromat row as well.
	 */
	static String AMPLICON_NAME = "DLA-88";
	/**
	 * Written as is into each report row as seq_primer_id; unlike the amplicon, it is never looked
	 * up in the database.
	 */
	static String PRIMER_ID = "860fd3fcda4046fea077ab93c2ea54bb";
	static String STATUS_ID = "1";
	static String STATUS_NAME = "OK_VALIDATED";
	static String ORIGIN = "GeMSCopy";
	
	public static void main(String[] args) {
		// The three positional arguments are read before the try block, so fewer than three
		// arguments end the program with an uncaught ArrayIndexOutOfBoundsException.
		String projectName = args[0];
		File srcroot = new File(args[1]);
		File destroot = new File(args[2]);
		// The database location comes from the gems.db.url system property, with a built-in
		// default when the property is unset.
		String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
		try {
			Class.forName("org.postgresql.Driver");
			Connection srcDB = DriverManager.getConnection(destDBurl, "gems", "DB_PASSWORD");
			// With auto-commit off, all rows for all entries form one transaction that only the
			// commit after the loop makes permanent.
			srcDB.setAutoCommit(false);
			// Resolved once for the whole run. A project name not found in core.project yields
			// null, and the run then stops before any row is inserted.
			String projectId = getProjectId(projectName, srcDB);
			if (projectId == null)
				throw new Exception("project not found in core.project: " + projectName);
			// listFiles returns null when srcroot is not a readable directory, and the loop then
			// fails with a NullPointerException handled by the catch below. Nothing is filtered,
			// so every entry, including subdirectories, goes through the loop.
			File[] files = srcroot.listFiles();
			String cellLineId = null;
			String primerId = null;
			String newName = null;
			String chromatId = null;
			String coordId = null;			
			// Looked up once by AMPLICON_NAME; if no row matches, null is written as amplicon_id
			// in every report row.
			String ampliconId = getAmpliconId(srcDB);
			for (File file : files) {	
				// The inserts share the open transaction, so a later entry with the same derived
				// cell line name finds the row an earlier entry created instead of inserting
				// another.
				cellLineId = getClId(file.getName(), srcDB);
				primerId = PRIMER_ID;
				// The returned generated id becomes the key of the chromat row, the project link
				// and the report row, and the name of the copied file.
				chromatId = insertChromat( srcDB);
				insertProjectChromat(chromatId, projectId, srcDB);
				// Each entry gets its own new plate coordinate, which its report row references as
				// coordinate_id.
				coordId = insertPCRPlateCoordinate(srcDB);
				insertPCRChromatReport(cellLineId, 
			                   primerId, 
			                   ampliconId, 
			                   chromatId, 
			                   projectId, 
			                   projectName,
			                   coordId,
			                   file.getName(),
			                   srcDB);
				// The copy happens before the commit, so files copied for earlier entries stay in
				// destroot if a later step aborts the run.
				copyFile(chromatId, file, destroot);
				
			}
			srcDB.commit();
			closeResources(null, null, srcDB);
		} catch (Exception e) {
			// RuntimeExceptions rethrown by insertChromat and insertPCRChromatReport end the loop
			// here. The commit and close are skipped, and only the message is printed.
			System.err.println ("Got an exception! ");
			System.err.println (e.getMessage());			
		}
		
	}

	private static String insertPCRPlateCoordinate(Connection srcDB) {
		// The id is created on the client and returned even when the insert fails, since the
		// exception is only printed.
		String id = IdentifierFactory.createUniqueIdentifier().getId();
		String sql = "insert into pcr.plate_coord (plate_coord_id, is_control) values (?, ?)";
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = srcDB.prepareStatement(sql);
			preparedStatement.setString(1, id);
			preparedStatement.setBoolean(2, false);
			preparedStatement.executeUpdate();
			closeResources(null, preparedStatement, null);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return id;
	}

	private static void copyFile(String chromatId, File file, File destroot) {
		// The target is a file named by the chromat id, inside the parent directory that
		// FileManager.getFile derives from that id under destroot. getDbDir runs again for the log
		// line, when the directory already exists.
		FileManager.copyFile(file, new File(getDbDir(chromatId, destroot), chromatId), true);
		System.out.println(file.getAbsolutePath() + " -> " + new File(getDbDir(chromatId, destroot), chromatId));
	}

	private static File getDbDir(String id, File destroot) {
		// The directory tree is created on demand with mkdirs so the copy has somewhere to write;
		// an existing directory is reused.
		File thisDir = new File(FileManager.getFile(id, destroot).getParent());
		if (!thisDir.isDirectory()) 
			thisDir.mkdirs();
		return thisDir;
	}

	/**
	 * Writes one denormalised report row per chromat, combining the ids from the lookups and
	 * inserts with their names and with the same fixed base count of 200 used in core.chromat. Any
	 * failure is rethrown and aborts the whole run.
	 */
	private static void insertPCRChromatReport(String cellLineId, 
			                                   String primerId, 
			                                   String ampliconId, 
			                                   String chromatId, 
			                                   String projectId, 
			                                   String projectName,
			                                   String coordId,
			                                   String filename,
			                                   Connection srcDB) {
		String sql = "insert into pcr.chromat_report_mv (" +
				"chromat_id, " +
				"amplicon_id, " +
				"amplicon_name, " +
				"seq_primer_id, " +
				"seq_primer_name, " +
				"cell_line_id, " +
				"cell_line_name, " +
				"project_id, " +
				"project_name, " +
				"status_id, " +
				"status_name, " +
			    "base_count_q20, " +
			    "base_count_default, " +
				"origin, " +
				"coordinate_id) " +
				"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = srcDB.prepareStatement(sql);
			preparedStatement.setString(1, chromatId);
			preparedStatement.setString(2, ampliconId);
			preparedStatement.setString(3, AMPLICON_NAME);
			preparedStatement.setString(4, primerId);
			preparedStatement.setString(5, "dlaPrimer");
			preparedStatement.setString(6, cellLineId);
			// The cell line name is derived again from the file name by the same rule getClId
			// used, so it is the local_name that getClId looked up or inserted.
			preparedStatement.setString(7, getClName(filename));
			preparedStatement.setString(8, projectId);
			preparedStatement.setString(9, projectName);
			preparedStatement.setString(10, STATUS_ID);
			preparedStatement.setString(11, STATUS_NAME);
			preparedStatement.setInt(12, 200);
			preparedStatement.setInt(13, 200);
			preparedStatement.setString(14, ORIGIN);
			preparedStatement.setString(15, coordId);
			preparedStatement.executeUpdate();
			closeResources(null, preparedStatement, null);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}

	private static String getAmpliconId(Connection srcDB) {
		String id = null;
		PreparedStatement preparedStatement = null;
		// If several amplicons share the name, the first row returned is used; a missing row or a
		// query error both yield null.
		String sql = "select amplicon_id from pcr.amplicon where name =?";
		try {
			preparedStatement = srcDB.prepareStatement(sql);
			preparedStatement.setString(1, AMPLICON_NAME);
			ResultSet resultSet =  preparedStatement.executeQuery();
			if (resultSet.next()) {
				id = resultSet.getString(1);
			}
			closeResources(null, preparedStatement, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("amplcon_id="+id);
		return id;
	}

	private static void insertProjectChromat(String chromatId, String projectId, Connection srcDB) {
		// Failures here are only printed, not rethrown to main.
		String sql = "insert into core.project_chromat (project_id, chromat_id) values (?, ?)";
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = srcDB.prepareStatement(sql);
			preparedStatement.setString(1, projectId);
			preparedStatement.setString(2, chromatId);
			preparedStatement.executeUpdate();
			closeResources(null, preparedStatement, null);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	private static String insertChromat(Connection srcDB) {
		// The generated id is also stored in the filename column, matching the name the file is
		// given when copied.
		String chromat_id = IdentifierFactory.createUniqueIdentifier().getId();
		String sql = "insert into core.chromat (" +
				"chromat_id, " +
				"status_id, " +
				"filename, " +
				"actual_read_length_q20, " +
				"actual_read_length_default, " +
				"base_count_default, " +
				"base_count_q20) " +
				"values (?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = srcDB.prepareStatement(sql);
			preparedStatement.setString(1, chromat_id);
			preparedStatement.setString(2, STATUS_ID);
			preparedStatement.setString(3, chromat_id);
			// Read lengths and base counts are fixed at 200 for every chromat rather than taken
			// from the file.
			preparedStatement.setInt(4, 200); 
			preparedStatement.setInt(5, 200); 
			preparedStatement.setInt(6, 200);
			preparedStatement.setInt(7, 200);
			preparedStatement.executeUpdate();
			closeResources(null, preparedStatement, null);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		return chromat_id;
	}

	private static String getProjectId(String projectName, Connection srcDB) {
		String id = null;
		PreparedStatement preparedStatement = null;
		// The first matching project row is used. No match or a query error returns null, which
		// main turns into an exception before any insert.
		String sql = "select project_id from core.project where name =?";
		try {
			preparedStatement = srcDB.prepareStatement(sql);
			preparedStatement.setString(1, projectName);
			ResultSet resultSet =  preparedStatement.executeQuery();
			if (resultSet.next()) {
				id = resultSet.getString(1);
			}
			closeResources(null, preparedStatement, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("project_id="+id);
		return id;
	}

	private static String insertPrimer(String clName, Connection srcDB) {
		PreparedStatement preparedStatement = null;
		String sql = "insert into pcr.primer (cell_line_id, local_name) values (?, ?)";
		// create the id
		String id = IdentifierFactory.createUniqueIdentifier().getId();
		try {
			preparedStatement = srcDB.prepareStatement(sql);
			preparedStatement.setString(1, id);
			preparedStatement.setString(2, clName);
			preparedStatement.executeUpdate();
			closeResources(null, preparedStatement, null);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return id;
	}

	private static String getClId(String fileName, Connection srcDB) {
		String id = null;
		String clName = getClName(fileName);
		PreparedStatement preparedStatement = null;
		// Cell lines are matched on local_name. When none matches, insertCl creates one with a
		// fresh id; a query error leaves null as the result.
		String sql = "select cell_line_id from core.cell_line where local_name =?";
		try {
			preparedStatement = srcDB.prepareStatement(sql);
			preparedStatement.setString(1, clName);
			ResultSet resultSet =  preparedStatement.executeQuery();
			if (resultSet.next()) {
				id = resultSet.getString(1);
			}
			if (id == null)
				id = insertCl(clName, srcDB);
			closeResources(null, preparedStatement, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("cl_id="+id+" "+getClName(fileName));
		return id;
	}

	/**
	 * Inserts a cell line with a client-generated id and the given local name. The id is returned
	 * even if the insert fails, since the exception is only printed.
	 */
	private static String insertCl(String clName, Connection srcDB) {
		PreparedStatement preparedStatement = null;
		String sql = "insert into core.cell_line (cell_line_id, local_name) values (?, ?)";
		// create the id
		String id = IdentifierFactory.createUniqueIdentifier().getId();
		try {
			preparedStatement = srcDB.prepareStatement(sql);
			preparedStatement.setString(1, id);
			preparedStatement.setString(2, clName);
			preparedStatement.executeUpdate();
			closeResources(null, preparedStatement, null);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return id;
	}

	private static String getPrimerName(String fileName) {
		// Returns the second underscore-separated field, so "A_B_C" gives "B"; a name without an
		// underscore throws ArrayIndexOutOfBoundsException.
		return fileName.split("_")[1];
	}

	/**
	 * Example: "K 12#_a.ab1" is cut at the first dot to "K 12#_a", loses "#" to become "K 12_a",
	 * turns underscores into dashes as "K 12-a", and drops blanks to give "K12-a". Text after an
	 * earlier dot is lost, so "cl.1.ab1" gives "cl".
	 */
	private static String getClName(String fileName) {
		// remove extension
		// remove #
		// replace underscores with dashes
		// remove blanks
		return fileName.split("\\.")[0].replaceAll("#", "").replaceAll("_", "-").replaceAll("\\s+", "");
	}
	
	/**
	 * Closes whichever arguments are non-null, in the order result set, statement, connection, and
	 * tries each one even if an earlier close fails. Failures are chained onto a local
	 * SQLException that is never thrown, so callers only see one printed line.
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
