/*
 * Opens a JDBC connection to PostgreSQL at the URL in system property gems.db.url, or the default
 * URL, and prints the server's product name and version.
 */
package misc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

public class TestDBConnection {
    public static void main(String[] args) throws ClassNotFoundException, SQLException {
		String url = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");		
		// Loading the driver class registers it with DriverManager for the URL below.
		Class.forName("org.postgresql.Driver");
	
		Connection db = DriverManager.getConnection(url, "gems","<PASSWORD>");
		DatabaseMetaData dbmd = db.getMetaData();
		System.out.println("Connection to " + dbmd.getDatabaseProductName() + " " + 
		    	   dbmd.getDatabaseProductVersion() +" successful.\n");
		
    }
}
