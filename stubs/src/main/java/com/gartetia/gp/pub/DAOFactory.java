/*
 * Stand-in for the absent platform's DAOFactory, written from the callers in src/main/java:
 * hands out the one data source of the program (Spring bean "myDataSource", which joins running
 * transactions); the ledger's "webglDS" is the same database here.
 */
package com.gartetia.gp.pub;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import com.gartetia.gp.context.ApplusContext;

public class DAOFactory {

	private static final DAOFactory INSTANCE = new DAOFactory();

	public static DAOFactory getInstance() {
		return INSTANCE;
	}

	public static DataSource getDataSource() {
		return (DataSource) ApplusContext.getBean("myDataSource");
	}

	public static DataSource getDataSource(String name) throws SQLException {
		return getDataSource();
	}

	/** 0: the database binds dates as java.sql.Date (the Oracle factory). */
	public static int getWhichFactory() {
		return 0;
	}

	public Connection getConnection() {
		try {
			return getDataSource().getConnection();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
