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
 * Applies chmod -R 777 to a fixed ancestor of each chromat file that belongs to one experiment id.
 */
public class ChangePermission2 {
	public static void main(String[] args) {
		String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
		Connection srcDB;
		try {
			Class.forName("org.postgresql.Driver");
			srcDB = DriverManager.getConnection(destDBurl, "DB_USER", "DB_PASSWORD"); 
			changeShotgun(srcDB);
			closeResources(null, null, srcDB);
		}catch (Exception e){
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}
	}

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
			changeOwnerAndGroup(srcDB, ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private static void changeShotgun(Connection srcDB) {
		// Selects chromats by experiment id from the plate coordinates, not by date.
		String sql = "select chromat_id from pcr.plate_coord where experiment_id=?";
		try {
			PreparedStatement pstmt = srcDB.prepareStatement(sql);
			pstmt.setString(1, "5331d32c377048a8a1601c39c68c6f69");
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
	private static void changeOwnerAndGroup(Connection srcDB,
			List<String> ids) {
		File root = new File("/home/appuser/GeMS/GeMSFileSystem/");
		File file = null;
		for(String id: ids) {
			file = FileManager.getFile(id, root);
			System.out.println(file.getAbsolutePath());
			change1(file);
		}
	}
	/**
	 * The directory nine levels above the chromat file gets chmod only, and no chown is run. A
	 * shallower path yields a null ancestor and throws.
	 */
	private static void change1(File file) {
		// Directory nine levels above the chromat file
		File dir = file.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile()
		.getParentFile().getParentFile().getParentFile().getParentFile();
		System.out.println("change permission from "+dir.getAbsolutePath());
		runCommand2( dir);
	}

	/**
	 * With child null this always climbs one more level, so chown and chmod are applied only on
	 * the branch where child is set.
	 */
	private static void change(File file, File child) {
		String[] cmd = {"/bin/sh", "-c", "ls -l "+file};
		SystemCommand sc = new SystemCommand(cmd, null, true);
		sc.makeItSo();
		{
			File parent = file.getParentFile();
			String[] cmd1 = {"/bin/sh", "-c", "ls -l "+parent};
			sc = new SystemCommand(cmd1, null, true);
			sc.makeItSo();
			// getStandardOut is checked for null here, unlike in ChangePermission.
			if(sc.getStandardOut()!= null && sc.getStandardOut().indexOf("root")>=0) {
				change(parent,file);
			} else {
				if(child == null){
					change(parent, file);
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
