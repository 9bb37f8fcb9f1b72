package dataFix;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import misc.FileManager;

/**
 * One-off data fix that reads a tab-separated file and updates amplicon columns in
 * pcr.chromat_report_mv for a single hard-coded project.
 */
public class AddAmpliconSeq {
	
	/**
	 * args[0] is the input file; the connection is closed only when addSequence returns, since
	 * addSequence catches its own exceptions.
	 */
	public static void main(String args[]){
		File inFn = new File(args[0]);
		String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
		Connection srcDB = null;
		
		try {
			Class.forName("org.postgresql.Driver");
			srcDB = DriverManager.getConnection(destDBurl, "DB_USER", "DB_PASSWORD"); 
			addSequence(srcDB, inFn);
			closeResources(null, null, srcDB);
		}catch (Exception e){
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}
	}
	private static void addSequence(Connection srcDB, File inFn) {
		String sql1 = "select amplicon_id from pcr.amplicon where name=?";
		String sql = "update pcr.chromat_report_mv set amplicon_name=?, amplicon_id=? where project_name= ? and amplicon_name=?";
		// The first line is treated as a header, so the loop starts at index 1.
		String[] info = FileManager.readTextFile(inFn).split("\n");
		PreparedStatement pstmt = null;
		PreparedStatement stmt = null;
		try {
		// Each line needs at least two tab-separated columns, or the split throws and the rest of
		// the file is skipped by the catch below.
		for(int i=1; i<info.length; i++) {
			String id = info[i].trim().split("\t")[0].trim();
			String name = info[i].trim().split("\t")[1].trim();
			// The first column is looked up as an amplicon name, and its amplicon_id becomes the
			// new id.
			pstmt = srcDB.prepareStatement(sql1);
			pstmt.setString(1, id); 
			ResultSet rs = pstmt.executeQuery();
			if(rs.next()) {
				System.out.println(name);
				String code = rs.getString(1);
				stmt = srcDB.prepareStatement(sql);
				// The first column is written as the new amplicon_name, and the second column
				// selects which existing amplicon_name rows to rewrite.
				stmt.setString(1, id);
				stmt.setString(2, code);
				// Only rows of this project are touched.
				stmt.setString(3, "CYNO-MHC-ProbeSequencing-2");
				stmt.setString(4, name);
				stmt.executeUpdate();
			}
			else
			System.out.println(name+" ??????????????? ");
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the cell_line_id for an exact local_name match, or null when none matches.
	 */
	private static String getClId(String name, Connection srcDB) throws SQLException {
		String sql = "select cell_line_id from core.cell_line where local_name =?";
		PreparedStatement pstmt = srcDB.prepareStatement(sql);
		pstmt.setString(1, name);
		ResultSet rs = pstmt.executeQuery();
		if(rs.next()) return rs.getString(1);
		else return null;
	}
	/**
	 * Only chromats whose cell line name ends in "-1" are updated; an unmatched name is printed
	 * and cell_line_id is set to null.
	 */
	private static void updateName(List<ChromatVO> chromats, Connection srcDB) throws SQLException {
		String sql = "update pcr.chromat_report_mv set cell_line_id=? where chromat_id =?";
		PreparedStatement pstmt = null;
		String clId = null;
		for(ChromatVO c: chromats) {
			if(c.getCellLineName().endsWith("-1")) {
				pstmt = srcDB.prepareStatement(sql);
				clId = getClId(c.getCellLineName(), srcDB);
				if(clId == null) System.out.println(c.getCellLineName());
				pstmt.setString(1, clId);
				pstmt.setString(2, c.getId());
				pstmt.executeUpdate();
			}
		}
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
	public static void closeResources( ResultSet resultSet, Statement statement, Connection connection ) {
		SQLException sqlException = new SQLException();
		boolean isSQLExceptionEncountered = false;

		if( resultSet != null ) {
			try {
				resultSet.close();
			} catch( SQLException sqle ) {
				// Chain the error to the collected exception
				sqlException.setNextException( sqle );
				isSQLExceptionEncountered = true;
			}
		}

		if( statement != null ) {
			try {
				statement.close();
			} catch( SQLException sqle ) {
				// Chain the error to the collected exception
				sqlException.setNextException( sqle );
				isSQLExceptionEncountered = true;
			}
		}

		if( connection != null ) {
			try {
				connection.close();
			} catch( SQLException sqle ) {
				// Chain the error to the collected exception
				sqlException.setNextException( sqle );
				isSQLExceptionEncountered = true;
			}
		}

		// If an error was encountered in any one of the close
		// methods, report that an error occurred
		if( isSQLExceptionEncountered ) {
			System.out.println("error close resource");
		}
	} // close resources

}
