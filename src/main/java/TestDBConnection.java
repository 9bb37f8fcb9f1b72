import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

public class TestDBConnection {

        public static void main (String args[]) throws ClassNotFoundException, SQLException
        {
			String url = "jdbc:postgresql://db.example:5432/gemsprod";
			String login = "dbuser";
			String password = "PASSWORD_PLACEHOLDER";
            
            // Loads the PostgreSQL driver before DriverManager is asked for a connection.
            Class.forName("org.postgresql.Driver");  // this should load driver for postgres connection
	
            // ask JDBC for a connection for this URL with the specified password
            Connection db = DriverManager.getConnection (url, login, password);
            
            // once connected, get meta-data about the database and print out
            // a few items of interest
            DatabaseMetaData dbmd = db.getMetaData();
            System.out.println("Connection to " + dbmd.getDatabaseProductName() +
                               " " + dbmd.getDatabaseProductVersion() + " successful.\n");
                               
        }   // end main
        
    }
