/*
 * Imports chromatogram files from a source directory into a database and a destination file tree.
 * main reads a project name, a source directory and a destination root from args, and opens one
 * PostgreSQL connection with auto-commit off. For each file it resolves cell line, primer and
 * amplicon ids from the '_'-separated parts of the file name and inserts the chromat, project
 * link, plate coordinate and report rows. It then copies the file under the new chromat id. All
 * inserts share that connection and are committed together once after the loop.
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
 * Class to import ABI chromat files
 */

public class ImportExternalChromats
{
    /**
     * These fixed values go into every inserted row. STATUS_ID is written to both core.chromat and
     * the report, while STATUS_NAME and ORIGIN are written only to the report.
     */
    static String STATUS_ID = "1";
    static String STATUS_NAME = "OK_VALIDATED";
    static String ORIGIN = "GeMSCopy";
    public static void main (String[] args) 
    {
    	// Three arguments are expected. With fewer, this line throws
    	// ArrayIndexOutOfBoundsException before the try block is reached.
    	String projectName = args[0];
    	File srcroot = new File(args[1]);
    	File destroot = new File(args[2]);
    	
    	// The gems.db.url system property overrides the default database URL.
    	String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db-host.example:5432/gemsprod");
    	
	try {
	    // Loading the driver class registers it with DriverManager before the connection is
	    // requested.
	    Class.forName("org.postgresql.Driver");
	    Connection srcDB =
		DriverManager.getConnection(destDBurl,
					    "gems", "DB_PASSWORD_PLACEHOLDER");
	    // With auto-commit off, every insert of the run stays in one transaction until the single
	    // commit after the loop.
	    srcDB.setAutoCommit(false);
	    String projectId = getProjectId(projectName,srcDB);
	    if (projectId == null)
		throw new Exception("project not found in core.project: " + projectName);
	    // If srcroot is not a directory, listFiles returns null and the loop throws
	    // NullPointerException, which the catch below reports.
	    File[] files = srcroot.listFiles();
	    String cellLineId = null;
	    String primerId = null;
	    String newName = null;
	    String chromatId = null;
	    String coordId = null;
	    String ampliconId = null;
	    for (File file : files) {
		// Names starting with three underscores are skipped. Every other entry that listFiles
		// returns is imported.
		if (!file.getName().startsWith("___")) {
		    // getClId creates a cell line row when the name is unknown, but an unknown primer or
		    // amplicon leaves a null id, and that null is still written into the report row.
		    cellLineId = getClId(file.getName(),srcDB);		    
		    primerId = getPrimerId(file.getName(),srcDB);
		    ampliconId = getAmpliconId(file.getName(),srcDB);
		    // Most helpers below catch and print their own exceptions; a failed chromat or report
		    // insert ends the run in the catch below with nothing committed.
		    chromatId = insertChromat(srcDB);
		    insertProjectChromat(chromatId,projectId,srcDB);
		    // Each imported file gets its own new plate coordinate row.
		    coordId = insertPCRPlateCoordinate(srcDB);
		    insertPCRChromatReport(cellLineId, primerId, ampliconId, 
					   chromatId, projectId, projectName, 
					   coordId, file.getName(), srcDB);
		    // The copy is named by chromat id, and insertChromat stores the same id as the
		    // filename, so the row and the copied file share that name.
		    copyFile(chromatId, file, destroot);
		    

		}
	    }
	    // This is reached only when no exception escaped the loop, so either all rows of the run
	    // are committed or none are.
	    srcDB.commit();
	    closeResources(null,null,srcDB);
	} catch (Exception e) {
	    System.err.println("Got an exception! ");
	    System.err.println(e.getMessage());
	}
    }

    private static String insertPCRPlateCoordinate(Connection srcDB) {
	// The id is created before the insert and returned whether or not the insert succeeds, because
	// exceptions here are only printed.
	String id = IdentifierFactory.createUniqueIdentifier().getId();
	String sql = "insert into pcr.plate_coord (plate_coord_id, is_control) values (?, ?)";
	PreparedStatement preparedStatement = null;
	try {
	    preparedStatement = srcDB.prepareStatement (sql);
	    preparedStatement.setString (1, id);
	    preparedStatement.setBoolean (2, false);
	    preparedStatement.executeUpdate();
	    closeResources (null, preparedStatement, null);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return id;
    }

    private static void copyFile(String chromatId, File file, File destroot) {
	// getDbDir is called both here and for the log line, and each call checks for the directory
	// and creates it if needed.
	FileManager.copyFile(file, 
			     new File (getDbDir(chromatId,destroot), 
				       chromatId), 
			     true);
	System.out.println (file.getAbsolutePath() + " -> " + 
			    new File (getDbDir(chromatId,destroot), 
				      chromatId));
    }

    private static File getDbDir (String id, File destroot) {
	// FileManager.getFile maps the id to a path under destroot. Only its parent is used, and
	// missing directories are created with mkdirs.
	File thisDir = new File (FileManager.getFile(id, destroot).getParent());
        if (!thisDir.isDirectory()) {
            thisDir.mkdirs();
        }
        return thisDir;
    }

    private static void insertPCRChromatReport(String cellLineId, 
					       String primerId, String ampliconId, 
					       String chromatId, String projectId, 
					       String projectName, String coordId, 
					       String filename,
					       Connection srcDB) {
	// Amplicon, primer and cell line names are derived again from the file name rather than read
	// from the database, so they match exactly what the lookups searched for.
	String sql = "insert into pcr.chromat_report_mv (chromat_id, amplicon_id, amplicon_name, seq_primer_id, seq_primer_name, cell_line_id, cell_line_name, project_id, project_name, status_id, status_name, base_count_q20, base_count_default, origin, coordinate_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	PreparedStatement preparedStatement = null;
	try {
	    preparedStatement = srcDB.prepareStatement (sql);
	    preparedStatement.setString (1, chromatId);
	    preparedStatement.setString (2, ampliconId);
	    preparedStatement.setString (3, getAmpliconName(filename));
	    preparedStatement.setString (4, primerId);
	    preparedStatement.setString (5, getPrimerName(filename));
	    preparedStatement.setString (6, cellLineId);
	    preparedStatement.setString (7, getClName(filename));
	    preparedStatement.setString (8, projectId);
	    preparedStatement.setString (9, projectName);
	    preparedStatement.setString (10, STATUS_ID);
	    preparedStatement.setString (11, STATUS_NAME);
	    // The base counts are fixed at 200, the same value insertChromat writes.
	    preparedStatement.setInt (12, 200);
	    preparedStatement.setInt (13, 200);
	    preparedStatement.setString (14, ORIGIN);
	    preparedStatement.setString (15, coordId);
	    preparedStatement.executeUpdate();
	    closeResources (null, preparedStatement, null);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException(e);
	}
	
    }

    private static void insertProjectChromat(String chromatId, 
					     String projectId, 
					     Connection srcDB) {
	// Links the new chromat to the project looked up at the start of main.
	String sql = "insert into core.project_chromat (project_id, chromat_id) values (?, ?)";
	PreparedStatement preparedStatement = null;
	try {
	    preparedStatement = srcDB.prepareStatement (sql);
	    preparedStatement.setString (1, projectId);
	    preparedStatement.setString (2, chromatId);
	    preparedStatement.executeUpdate();
	    closeResources (null, preparedStatement, null);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	
    }

    private static String insertChromat(Connection srcDB) {
	// The generated id serves as both the primary key and the stored filename, matching the name
	// copyFile gives the copy.
	String chromat_id = IdentifierFactory.createUniqueIdentifier().getId();
	String sql = "insert into core.chromat (chromat_id, status_id, filename, actual_read_length_q20, actual_read_length_default, base_count_default, base_count_q20) values (?, ?, ?, ?, ?, ?, ?)";
	PreparedStatement preparedStatement = null;
	try {
	    preparedStatement = srcDB.prepareStatement (sql);
	    preparedStatement.setString (1, chromat_id);
	    preparedStatement.setString (2, STATUS_ID);
	    preparedStatement.setString (3, chromat_id);
	    // The read lengths and base counts are fixed at 200 rather than read from the file.
	    preparedStatement.setInt (4, 200);
	    preparedStatement.setInt (5, 200);
	    preparedStatement.setInt (6, 200);
	    preparedStatement.setInt (7, 200);
	    preparedStatement.executeUpdate ();
	    closeResources (null, preparedStatement, null);
	    
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException(e);
	}
	return chromat_id;
    }

    private static String getProjectId(String projectName, 
				       Connection srcDB) {
	String id = null;
	PreparedStatement preparedStatement = null;
	// The project is matched by its exact name as passed in args[0].
	String sql = "select project_id from core.project where name =?";
	try {
	    preparedStatement = srcDB.prepareStatement (sql);
	    preparedStatement.setString (1, projectName);
	    ResultSet resultSet = preparedStatement.executeQuery();
	    // Only the first match is used; with no match the id stays null and main stops before any
	    // row is inserted.
	    if (resultSet.next()) id = resultSet.getString (1);
	    closeResources (null, preparedStatement, null);
	    
	} catch (Exception e) {
	    e.printStackTrace();
	}
	System.out.println("project_id="+id);
	return id;
    }

    private static String getAmpliconId(String fileName, 
				   Connection srcDB) {
	String id = null;
	String ampliconName = getAmpliconName(fileName);
	PreparedStatement preparedStatement = null;
	String sql = "select amplicon_id from pcr.amplicon where name =?";
	try {
	    preparedStatement = srcDB.prepareStatement (sql);
	    preparedStatement.setString (1, ampliconName);
	    ResultSet resultSet = preparedStatement.executeQuery();
	    // Only the first matching row is used; with no match the id stays null.
	    if (resultSet.next()) id = resultSet.getString (1);
	    closeResources (null, preparedStatement, null);
	    
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// The amplicon name is derived again here just for the log line.
	System.out.println("amplicon_id="+id +" "+getAmpliconName(fileName));
	return id;
    }

    private static String getPrimerId(String fileName, 
				   Connection srcDB) {
	String id = null;
	String primerName = getPrimerName(fileName);
	PreparedStatement preparedStatement = null;
	// The primer is looked up by the name after getPrimerName has mapped the combined DRB1 names,
	// not by the raw file-name part.
	String sql = "select primer_id from pcr.primer where name =?";
	try {
	    preparedStatement = srcDB.prepareStatement (sql);
	    preparedStatement.setString (1, primerName);
	    ResultSet resultSet = preparedStatement.executeQuery();
	    if (resultSet.next()) id = resultSet.getString (1);
	    closeResources (null, preparedStatement, null);
	    
	} catch (Exception e) {
	    e.printStackTrace();
	}
	System.out.println("primer_id="+id +" "+getPrimerName(fileName));
	return id;
    }

    private static String getClId(String fileName, 
				    Connection srcDB) {
	String id = null;
	String clName = getClName(fileName);
	PreparedStatement preparedStatement = null;
	// The cell line is matched on local_name against the first part of the file name.
	String sql = "select cell_line_id from core.cell_line where local_name =?";
	try {
	    preparedStatement = srcDB.prepareStatement (sql);
	    preparedStatement.setString (1, clName);
	    ResultSet resultSet = preparedStatement.executeQuery();
	    if (resultSet.next()) id = resultSet.getString (1);
	    // The insert runs on the same uncommitted connection, so later files with the same cell
	    // line name find this row and reuse its id instead of creating another one.
	    if (id==null) {
		id = insertCl(clName, srcDB);
	    }
	    closeResources (null, preparedStatement, null);
	    
	} catch (Exception e) {
	    e.printStackTrace();
	}
	System.out.println("cl_id="+id +" "+getClName(fileName));
	return id;
    }

    private static String insertCl(String clName, Connection srcDB) {
	PreparedStatement preparedStatement = null;
	String sql = "insert into core.cell_line (cell_line_id, local_name) values (?, ?)";
	// A new unique id is generated for the cell line, and only the local name is stored with it.
	String id = IdentifierFactory.createUniqueIdentifier().getId();
	try {
	    preparedStatement = srcDB.prepareStatement (sql);
	    preparedStatement.setString (1, id);
	    preparedStatement.setString (2, clName);
	    preparedStatement.executeUpdate ();
	    closeResources (null, preparedStatement, null);
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	return id;
    }

    // third '_'-separated part of the file name; combined DRB1 primers map to amplicon-specific ones
    private static String getPrimerName (String fileName) {
	// File names are read as cellLine_amplicon_primer_...; with fewer than three '_' parts there is
	// no primer name, so like an unknown primer the file is imported with a null primer id.
	String[] parts = fileName.split("_");
	if (parts.length < 3) return null;
	// The amplicon name cannot be null here, because having three parts guarantees a second one.
	String primerName = parts[2];
	String ampliconName = getAmpliconName(fileName);
	// For a name such as X_HLA-DRB1-03_DRB1-combineF_1, the amplicon becomes DRB1-03 and the
	// primer DRB1-003F. Primer names are matched ignoring case, amplicon names exactly, and any
	// other primer name passes through unchanged.
	if (ampliconName.equals("DRB1-03") && 
	    primerName.equalsIgnoreCase("DRB1-combineF")) primerName = "DRB1-003F";
	else if (ampliconName.equals("DRB1-03") && 
		 primerName.equalsIgnoreCase("DRB1-combineR")) primerName = "DRB1-002R";
	else if (ampliconName.equals("DRB1-05") && 
	    primerName.equalsIgnoreCase("DRB1-combineF")) primerName = "DRB1-005F";
	else if (ampliconName.equals("DRB1-05") && 
		 primerName.equalsIgnoreCase("DRB1-combineR")) primerName = "DRB1-003R";
	else if (ampliconName.equals("DRB1-13") && 
	    primerName.equalsIgnoreCase("DRB1-combineF")) primerName = "DRB1-013F";
	else if (ampliconName.equals("DRB1-13") && 
		 primerName.equalsIgnoreCase("DRB1-combineR")) primerName = "DRB1-005R";
	else if (ampliconName.equals("DRB1-15") && 
	    primerName.equalsIgnoreCase("DRB1-combineF")) primerName = "DRB1-015F";
	else if (ampliconName.equals("DRB1-15") && 
		 primerName.equalsIgnoreCase("DRB1-combineR")) primerName = "DRB1-002R";
	else if (ampliconName.equals("DRB1-Combined") && 
	    primerName.equalsIgnoreCase("DRB1-combineF")) primerName = "DRB1-F";
	else if (ampliconName.equals("DRB1-Combined") && 
		 primerName.equalsIgnoreCase("DRB1-combineR")) primerName = "DRB1-R";
	return primerName;
    }

    // second '_'-separated part of the file name, mapped to the amplicon name used in the database
    private static String getAmpliconName (String fileName) {
	String[] parts = fileName.split("_");
	// String.split drops trailing empty parts, so a name like "X_" also has fewer than two parts
	// and yields null.
	if (parts.length < 2) return null;
	String ampliconName = parts[1];
	// Each check runs in turn on the current value, and names not listed pass through unchanged.
	// For example, HLA-DQB1 becomes HLA-DQB1-A, which the next line maps to itself.
	if (ampliconName.equals("HLA-DRB1-Combined")) ampliconName = "DRB1-Combined";
	if (ampliconName.equals("HLA-DRB1-13")) ampliconName = "DRB1-13";
	if (ampliconName.equals("HLA-DRB1-15")) ampliconName = "DRB1-15";
	if (ampliconName.equals("HLA-DRB1-03")) ampliconName = "DRB1-03";
	if (ampliconName.equals("HLA-DRB1-05")) ampliconName = "DRB1-05";

	if (ampliconName.equals("HLA-B")) ampliconName = "HLA-B-Single";
	if (ampliconName.equals("HLA-C")) ampliconName = "HLAC";
	if (ampliconName.equals("HLA-DPA1")) ampliconName = "DPA-M";
	if (ampliconName.equals("HLA-DPB1")) ampliconName = "DPB-M";

	if (ampliconName.equals("HLA-DQB1")) ampliconName = "HLA-DQB1-A";
	if (ampliconName.equals("HLA-DQB1-A")) ampliconName = "HLA-DQB1-A";
	if (ampliconName.equals("HLA-DQB1-B")) ampliconName = "HLA-DQB1-B";
	return ampliconName;
    }

    private static String getClName (String fileName) {
	// A name with no '_' is returned whole as the cell line name.
	return fileName.split("_")[0];
    }

    // close the resources
    public static void closeResources (
				       ResultSet resultSet, Statement statement,
				       Connection connection) 
    {
	// Each close is tried independently, so a failure on one does not skip the others. Failures
	// are chained onto one SQLException, but only a message is printed and nothing is thrown.
	boolean isSQLExceptionEncountered = false;
	SQLException sqlException = new SQLException();
	// close resultSet
	if (resultSet != null) 
	    {
		try {
		    resultSet.close();
		}
		catch (SQLException e){
		    sqlException.setNextException(e);
		    isSQLExceptionEncountered = true;
		}
	    }
	// close the Statement
	if (statement != null) 
	    {
		try {
		    statement.close();
		}
		catch (SQLException e){
		    sqlException.setNextException(e);
		    isSQLExceptionEncountered = true;
		}
	    }
	// close the connection
	if (connection != null) 
	    {
		try {
		    connection.close();
		}
		catch (SQLException e){
		    sqlException.setNextException(e);
		    isSQLExceptionEncountered = true;
		}
	    }
	if (isSQLExceptionEncountered) System.out.println("error close resource");
    }

}
