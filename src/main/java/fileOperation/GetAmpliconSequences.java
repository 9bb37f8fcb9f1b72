/*
 * Looks up the stored sequence for each amplicon name, listed one per line in the input file, and
 * writes the results as FASTA. main opens a PostgreSQL connection, using the URL from the
 * gems.db.url system property when set, passes it to getSequence and closes it afterwards; any
 * failure is printed, not rethrown.
 */
package fileOperation;

import dataFix.AddAmpliconSeq;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import misc.FileManager;

public class GetAmpliconSequences {
	public static void main(String[] args){
		File inFile = new File(args[0]);
		File outfile = new File(args[1]);
		String  destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
	    Connection srcDB;
		try {
			Class.forName("org.postgresql.Driver");
			srcDB = DriverManager.getConnection ( destDBurl, "gems", "<DB_PASSWORD>");
			getSequence(srcDB, inFile, outfile);
			AddAmpliconSeq.closeResources ( null, null, srcDB );
		} catch (Exception e) {
			System.err.println ( "Got an exception! " );
			e.printStackTrace ();
		}
	}
	private static void getSequence(Connection srcDB, File inFile, File outfile) {
		StringBuilder builder = new StringBuilder();
		String selectSql = "select sequence from pcr.amplicon where name=?";
		String [] info = FileManager.readTextFile(inFile).split("\n");
		PreparedStatement preparedStatement = null;
		try {
			for(String ampliconName : info){
				System.out.println(ampliconName);
				builder.append(">").append(ampliconName.trim()).append("\n");
				preparedStatement = srcDB.prepareStatement( selectSql );
				preparedStatement.setString(1, ampliconName.trim());
			    ResultSet resultSet = preparedStatement.executeQuery();
			    // The header is appended before the query, so a name with no matching row leaves a
			    // header line with no sequence line after it.
			    if ( ! resultSet.next() ) continue;
			    String Sequence = resultSet.getString(1);
			    builder.append(Sequence).append("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		FileManager.writeTextFile(outfile, builder.toString(), true);
	}
	
}
