/*
 * The host's database set-up (stands in for the Oracle schema the platform ran on): when the
 * H2 database is new (no AS_COMPO table), runs classpath schema.sql and data.sql into it.
 */
package com.gartetia.gp.host;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public class DatabaseInitializer {

	/** Returns the data source, after making its database when it is new. */
	public static DataSource initialize(DataSource dataSource, String[] scripts) throws SQLException {
		Connection conn = dataSource.getConnection();
		try {
			ResultSet rs = conn.getMetaData().getTables(null, null, "AS_COMPO", null);
			boolean exists = rs.next();
			rs.close();
			if (!exists) {
				Statement st = conn.createStatement();
				for (int i = 0; i < scripts.length; i++) {
					st.execute("RUNSCRIPT FROM 'classpath:/" + scripts[i] + "' CHARSET 'UTF-8'");
				}
				st.close();
			}
		} finally {
			conn.close();
		}
		return dataSource;
	}
}
