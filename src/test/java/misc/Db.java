/*
 * Gives tests direct JDBC access to two PostgreSQL databases: a source at URL and a destination at
 * DEST_URL, each of which a system property can override. exec and query always use URL, while
 * execOn and queryOn take any URL. Each call opens its own connection as user "gems", binds the
 * arguments in order to the ? placeholders, runs one statement and closes the connection before it
 * returns, so no state is kept between calls.
 */
package misc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

/** Test helper: rows in the local gemsprod (gems.db.url) or gemsdev2 (gems.db.destUrl) started by db/setup. */
public class Db {
	public static final String URL = System.getProperty("gems.db.url", "jdbc:postgresql://localhost:5433/gemsprod?stringtype=unspecified");
	public static final String DEST_URL = System.getProperty("gems.db.destUrl", "jdbc:postgresql://localhost:5433/gemsdev2?stringtype=unspecified");

	public static String id() {
		// Removing the four dashes from the 36-character UUID text gives a 32-character hex id,
		// fresh on each call, which tests use to keep their rows apart.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static void exec(String sql, Object... args) throws Exception {
		execOn(URL, sql, args);
	}

	public static void execOn(String url, String sql, Object... args) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "gems", ""); PreparedStatement ps = c.prepareStatement(sql)) {
			// JDBC parameters are 1-based, so args[0] binds to the first ?; the number of args
			// must match the placeholders in sql.
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		}
	}

	/** The first column of all rows, joined by "|". */
	public static String query(String sql, Object... args) throws Exception {
		return queryOn(URL, sql, args);
	}

	public static String queryOn(String url, String sql, Object... args) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "gems", ""); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			StringBuilder sb = new StringBuilder();
			while (rs.next()) sb.append(sb.length() > 0 ? "|" : "").append(rs.getString(1));
			// A query with no rows gives an empty string.
			return sb.toString();
		}
	}
}
