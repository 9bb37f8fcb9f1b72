package dataFix;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import misc.FileManager;
import misc.SystemCommand;

/**
 * Gives appuser ownership and full permissions on the chromat files of one PCR experiment created
 * after a fixed date.
 */
public class ChangePermission {
	public static void main(String[] args) {
		String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
		Connection srcDB;
		try {
			Class.forName("org.postgresql.Driver");
			srcDB = DriverManager.getConnection(destDBurl, "DB_USER", "DB_PASSWORD"); 
			changePcr(srcDB);
			closeResources(null, null, srcDB);
		}catch (Exception e){
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The date is bound as a string and compared with creation_date by the database.
	 */
	private static void changePcr(Connection srcDB) {
		String sql = "select chromat_id from pcr.chromat_report_mv where creation_date > ? and experiment_name=?";
		try {
			PreparedStatement pstmt = srcDB.prepareStatement(sql);
			pstmt.setString(1, "2010-06-14");
			pstmt.setString(2, "CancerGeneStudy-Batch06_8R");
			ResultSet rs = pstmt.executeQuery();
			List<String> ids = new ArrayList<String>();
			while(rs.next()) {
				ids.add(rs.getString(1));
			}
			System.out.println("pcr "+ids.size());
			closeResources(rs, pstmt, null);
			// The statement is closed before the file changes begin, while the connection stays
			// open.
			changeOwnerAndGroup(srcDB, ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private static void changeShotgun(Connection srcDB) {
		String sql = "select chromat_id from shotgun.chromat_report_mv where creation_date > ? and experiment_name = ?";
		try {
			PreparedStatement pstmt = srcDB.prepareStatement(sql);
			pstmt.setString(1, "2010-06-14");
			pstmt.setString(2, "MC-E-P2-PCR-3_1F");
			ResultSet rs = pstmt.executeQuery();
			List<String> ids = new ArrayList<String>();
			while(rs.next()) {
				ids.add(rs.getString(1));
			}
			System.out.println("shotgun "+ids.size());
			closeResources(rs, pstmt, null);
			changeOwnerAndGroup(srcDB, ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Maps each chromat id to its file under the fixed root and processes it.
	 */
	private static void changeOwnerAndGroup(Connection srcDB,
			List<String> ids) {
		File root = new File("/home/appuser/GeMS/GeMSFileSystem/");
		File file = null;
		for(String id: ids) {
			file = FileManager.getFile(id, root);
			System.out.println(file.getAbsolutePath());
			change(file, null);
		}
	}

	/**
	 * Walks up from the file while the parent's listing shows "root", then applies chown and chmod
	 * at the highest level reached. When child is non-null, chown is applied to child but chmod to
	 * file.
	 */
	private static void change(File file, File child) {
		String[] cmd = {"/bin/sh", "-c", "ls -l "+file};
		SystemCommand sc = new SystemCommand(cmd, null, true);
		sc.makeItSo();
		// The check is a plain text search, so any occurrence of "root" in the listing counts,
		// including one inside a file name.
		if(sc.getStandardOut().indexOf("root")>=0 || file.isDirectory()) {
			File parent = file.getParentFile();
			String[] cmd1 = {"/bin/sh", "-c", "ls -l "+parent};
			sc = new SystemCommand(cmd1, null, true);
			sc.makeItSo();
			// Climb while the parent listing still shows root-owned entries
			if(sc.getStandardOut().indexOf("root")>=0) {
				change(parent,file);
			} else {
				if(child == null) {
					runCommand1(file);
					runCommand2( file);
				}
				else {
					System.out.println("change permission from "+child.getAbsolutePath());
					runCommand1(child);
					runCommand2(file);
				}
			}
		}
	}
	private static void runCommand2(File file) {
		// The path is passed to the shell unquoted, so a path with spaces or shell characters
		// splits or changes the command.
		String[] cmd = {"/bin/sh", "-c", "chmod -R 777 "+file.getAbsolutePath()};
		SystemCommand sc = new SystemCommand(cmd, null, true);
		sc.makeItSo();
	}
	private static void runCommand1(File file) {
		String[] cmd = {"/bin/sh", "-c", "chown -R appuser:appuser "+file.getAbsolutePath()};
		SystemCommand sc = new SystemCommand(cmd, null, true);
		sc.makeItSo();
	}
	/**
	 * Tries to close the resources even if the resources are null or encountered
	 * an error while trying to close. This is to ensure we don't leave any
	 * resources open when exiting the process
	 * 
	 * @param resultSet
	 *            the ResultSet to close
	 * @param statement
	 *            The Statement object to close
	 * @param connection
	 *            the Connection object to close
	 */
	public static void closeResources(ResultSet resultSet, Statement statement, Connection connection) {
		SQLException sqlException = new SQLException();
		boolean isSQLExceptionEncountered = false;

		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException sqle) {
				// Chain the error to the collected exception
				sqlException.setNextException(sqle);
				isSQLExceptionEncountered = true;
			}
		}

		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException sqle) {
				// Chain the error to the collected exception
				sqlException.setNextException(sqle);
				isSQLExceptionEncountered = true;
			}
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException sqle) {
				// Chain the error to the collected exception
				sqlException.setNextException(sqle);
				isSQLExceptionEncountered = true;
			}
		}

		// If an error was encountered in any one of the close
		// methods, report that an error occurred
		if (isSQLExceptionEncountered) {
			System.out.println("error close resource");
		}
	} // close resources
}
