/*
 * Loads the ab1 files of a library folder into the database as chromatograms of one existing
 * project, and copies each into a destination tree under a newly generated chromat id. The
 * amplicon and both primer names come from the arguments and are resolved to ids once, before the
 * loop. For each ab1 file, the cell line name comes from the second underscore field of the file
 * name and is found or created. A single character near the end of the name gives the primer
 * direction, which chooses the forward or reverse primer. All inserts share one connection with
 * auto-commit off, so they persist only at the commit after the loop, while each file is copied as
 * soon as it is handled.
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
 import the chromatograms of a library folder
				into the database and into the relative file structure.
				
				for each ab1 chromat file in the folder :
						extract the cell line name from the filename, the primer direction too
			            getClId: 
				            create cell line if not already present in the db
						getProjectId: project name must already be present in db
						getAmpliconId: amplicon must already be present in db
						getPrimerId: primers must already be present in the db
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
		4th arg amplicon
		5th arg forward primer name
		6th arg reverse primer name
*/

public class ImportKirChromats {
	
	static String STATUS_ID = "1";
	static String STATUS_NAME = "OK_VALIDATED";
	static String ORIGIN = "GeMSCopy";
	
	public static void main(String[] args) {
		// Six positional arguments are read before the try block: project, source folder,
		// destination root, amplicon name, and forward and reverse primer names. Fewer than six
		// end the program with an uncaught ArrayIndexOutOfBoundsException.
		String projectName = args[0];
		File srcroot = new File(args[1]);
		File destroot = new File(args[2]);
		String ampliconName = args[3];
		String fPrimerName = args[4];
		String rPrimerName = args[5];
		// The database location comes from the gems.db.url system property, with a built-in
		// default when it is unset.
		String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
		try {
			Class.forName("org.postgresql.Driver");
			Connection srcDB = DriverManager.getConnection(destDBurl, "gems", "DB_PASSWORD");
			// With auto-commit off, every row inserted for every file belongs to one transaction
			// that is committed only after the loop.
			srcDB.setAutoCommit(false);
			String projectId = getProjectId(projectName, srcDB);
			// A project name absent from core.project stops the run here, before any row is
			// inserted.
			if (projectId == null)
				throw new Exception("project not found in core.project: " + projectName);
			// listFiles returns null when srcroot is not a readable directory, and the loop then
			// throws a NullPointerException caught below.
			File[] files = srcroot.listFiles();
			String cellLineId = null;
			// Primer ids are looked up once by name. A name not found in pcr.primer leaves null,
			// which is then written as seq_primer_id for every file in that direction.
			String fprimerId = getPrimerId(fPrimerName, srcDB);
			String rprimerId = getPrimerId(rPrimerName, srcDB);
			String primerId = null;
			String primerName = null;
			String newName = null;
			String chromatId = null;
			String coordId = null;			
			// The amplicon is found by the name given as the fourth argument; when it is absent,
			// null is stored in each report row.
			String ampliconId = getAmpliconId(srcDB, ampliconName);
			for (File file : files) {	
				// Only files ending in "ab1" get a cell line lookup, chromat, report row and file copy.
				if (file.getName().endsWith("ab1")) {
					// An ab1 name with no underscore throws here and aborts the whole run.
					cellLineId = getClId(file.getName(), srcDB);
					// The direction check runs twice per file, once for the id and once for the
					// name. Any character other than 'F' or 'R' selects the reverse primer.
					primerId = isForward(file.getName()) ? fprimerId : rprimerId;
					primerName = isForward(file.getName()) ? fPrimerName : rPrimerName;
					// The generated id keys the chromat row, the project link and the report row,
					// and names the copied file.
					chromatId = insertChromat( srcDB);
					insertProjectChromat(chromatId, projectId, srcDB);
					coordId = insertPCRPlateCoordinate(srcDB);
					insertPCRChromatReport(cellLineId, 
				                   primerId, 
				                   primerName,
				                   ampliconId, 
				                   ampliconName,
				                   chromatId, 
				                   projectId, 
				                   projectName,
				                   coordId,
				                   file.getName(),
				                   srcDB);
					// Files are copied before the commit, so copies of earlier files remain in
					// destroot if a later file aborts the run.
					copyFile(chromatId, file, destroot);
				}
			}
			srcDB.commit();
			closeResources(null, null, srcDB);
		} catch (Exception e) {
			// RuntimeExceptions from insertChromat or insertPCRChromatReport end the loop here,
			// with the stack trace and message printed. The commit and close are skipped.
			System.err.println("Got an exception! ");
			e.printStackTrace();
			System.err.println(e.getMessage());			
		}
		
	}

	// the primer direction letter sits 10 characters before the end of the file name
	private static boolean isForward(String name) {
		// Example: in "S1_CL7-3DL1F_0001.ab1" the last ten characters are "F_0001.ab1", so index
		// length-10 holds 'F' and the file counts as forward. A name shorter than ten characters
		// throws StringIndexOutOfBoundsException.
		if (name.charAt(name.length()-10)=='F')
			return true;
		else if (name.charAt(name.length()-10)=='R')
			return false;
		else {
			// An unexpected letter is only reported on standard output, and the file is imported
			// as reverse.
			System.out.println("Wrong ----------------------- "+name);
			return false;
		}
	}

	private static String insertPCRPlateCoordinate(Connection srcDB) {
		// The id is generated on the client and returned even if the insert fails, since the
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
		// The copy target is named by the chromat id, inside the parent directory that
		// FileManager.getFile derives from that id under destroot. getDbDir is called again only
		// to build the log line.
		FileManager.copyFile(file, new File(getDbDir(chromatId, destroot), chromatId), true);
		System.out.println(file.getAbsolutePath() + " -> " + new File(getDbDir(chromatId, destroot), chromatId));
	}

	private static File getDbDir(String id, File destroot) {
		// Missing directories are created with mkdirs; an existing one is reused.
		File thisDir = new File(FileManager.getFile(id, destroot).getParent());
		if (!thisDir.isDirectory()) 
			thisDir.mkdirs();
		return thisDir;
	}

	/**
	 * Writes one denormalised report row per chromat from the ids and names gathered in main, with
	 * the same base count of 200 as core.chromat. A failure is rethrown and aborts the run.
	 */
	private static void insertPCRChromatReport(String cellLineId, 
			                                   String primerId, 
			                                   String primerName,
			                                   String ampliconId, 
			                                   String ampliconName,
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
			preparedStatement.setString(3, ampliconName);
			preparedStatement.setString(4, primerId);
			preparedStatement.setString(5, primerName);
			preparedStatement.setString(6, cellLineId);
			// The cell line name is derived again from the file name by the same rule getClId
			// used. Since getClName prints its argument, each file name is printed three times per
			// file.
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

	private static String getAmpliconId(Connection srcDB, String ampliconName) {
		String id = null;
		PreparedStatement preparedStatement = null;
		// The first row matching the name is used; no match or a query error gives null.
		String sql = "select amplicon_id from pcr.amplicon where name =?";
		try {
			preparedStatement = srcDB.prepareStatement(sql);
			preparedStatement.setString(1, ampliconName);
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
		// Failures are only printed, not rethrown to main.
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
		// The generated id is also stored in the filename column, the same name the file receives
		// when copied.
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
			// Read lengths and base counts are fixed at 200 for every chromat.
			preparedStatement.setInt(4, 200); 
			preparedStatement.setInt(5, 200); 
			preparedStatement.setInt(6, 200);
			preparedStatement.setInt(7, 200);
			preparedStatement.executeUpdate();
			closeResources(null, preparedStatement, null);
		} catch (Exception e) {
			// A failure here is rethrown without being printed first, leaving the stack trace to
			// main's catch.
			throw new RuntimeException(e);
		} 
		return chromat_id;
	}

	private static String getProjectId(String projectName, Connection srcDB) {
		String id = null;
		PreparedStatement preparedStatement = null;
		// The first matching project row is used. No match or a query error returns null, which
		// main turns into an exception.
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

	private static String getPrimerId(String primerName, Connection srcDB) {
		String id = null;
		PreparedStatement preparedStatement = null;
		// Primers are matched on pcr.primer.name and the first row is used; no match or an error
		// gives null.
		String sql = "select primer_id from pcr.primer where name =?";
		try {
			preparedStatement = srcDB.prepareStatement(sql);
			preparedStatement.setString(1, primerName);
			ResultSet resultSet =  preparedStatement.executeQuery();
			if (resultSet.next()) {
				id = resultSet.getString(1);
			}
			closeResources(null, preparedStatement, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("primer_id="+id+" "+primerName);
		return id;
	}

	private static String getClId(String fileName, Connection srcDB) {
		String id = null;
		String clName = getClName(fileName);
		PreparedStatement preparedStatement = null;
		// Cell lines are matched on local_name. When none matches, insertCl creates one with a
		// fresh id; a query error leaves null.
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
	 * Inserts a cell line with a client-generated id and the given local name, and returns the id
	 * even if the insert fails.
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
		// Returns the second underscore field, so "A_B_C" gives "B"; a name with no underscore
		// throws ArrayIndexOutOfBoundsException.
		return fileName.split("_")[1];
	}

	private static String getClName(String fileName) {
		// second underscore field, up to the first dash
		System.out.println(fileName);
		// Example: "S1_CL7-3DL1F_0001.ab1" gives the second field "CL7-3DL1F" and then "CL7". A
		// second field that starts with a dash yields an empty name.
		return fileName.split("_")[1].split("-")[0];
	}
	
	/**
	 * Closes each non-null argument in the order result set, statement, connection, and attempts
	 * all of them even if one fails. Failures are chained onto a local SQLException that is never
	 * thrown, leaving one printed line.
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
