/*
 * Stand-in for the absent platform's DBHelper, written from the callers in src/main/java:
 * static JDBC helpers over the DAOFactory data source, binding Object[] parameters in order.
 */
package com.gartetia.gp.pub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;

public class DBHelper {

	private interface RowReader {
		Object read(ResultSet rs) throws SQLException;
	}

	private static final RowReader ONE_VALUE = new RowReader() {
		public Object read(ResultSet rs) throws SQLException {
			return rs.next() ? toValue(rs.getObject(1)) : null;
		}
	};

	private static final RowReader ONE_ROW = new RowReader() {
		public Object read(ResultSet rs) throws SQLException {
			if (!rs.next()) {
				return null;
			}
			ResultSetMetaData meta = rs.getMetaData();
			Map row = new HashMap();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				row.put(meta.getColumnLabel(i).toUpperCase(), toText(rs.getObject(i)));
			}
			return row;
		}
	};

	private static final RowReader ONE_COLUMN = new RowReader() {
		public Object read(ResultSet rs) throws SQLException {
			List values = new ArrayList();
			while (rs.next()) {
				values.add(toText(rs.getObject(1)));
			}
			return values.isEmpty() ? null : values.toArray();
		}
	};

	private static final RowReader TO_DELTA = new RowReader() {
		public Object read(ResultSet rs) throws SQLException {
			ResultSetMetaData meta = rs.getMetaData();
			Delta delta = new Delta();
			while (rs.next()) {
				TableData row = new TableData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.setField(meta.getColumnLabel(i).toUpperCase(), toText(rs.getObject(i)));
				}
				delta.add(row);
			}
			return delta;
		}
	};

	private static final RowReader TO_LIST = new RowReader() {
		public Object read(ResultSet rs) throws SQLException {
			int count = rs.getMetaData().getColumnCount();
			List rows = new ArrayList();
			while (rs.next()) {
				Object[] row = new Object[count];
				for (int i = 0; i < count; i++) {
					row[i] = toText(rs.getObject(i + 1));
				}
				rows.add(row);
			}
			return rows;
		}
	};

	static Object toValue(Object value) {
		if (value instanceof Number && !(value instanceof BigDecimal)) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof java.sql.Clob) {
			return toText(value);
		}
		return value;
	}

	static String toText(Object value) {
		try {
			if (value == null) {
				return null;
			}
			if (value instanceof BigDecimal) {
				return ((BigDecimal) value).toPlainString();
			}
			if (value instanceof Timestamp) {
				// a DATE (H2 keeps it as a timestamp at midnight) reads as yyyy-MM-dd
				String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
				return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
			}
			if (value instanceof java.sql.Clob) {
				java.sql.Clob clob = (java.sql.Clob) value;
				return clob.getSubString(1, (int) clob.length());
			}
			return value.toString();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
	}

	private static Object query(Connection conn, String sql, Object[] params, RowReader reader)
			throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			bind(ps, params);
			rs = ps.executeQuery();
			return reader.read(rs);
		} finally {
			closeConnection(null, ps, rs);
		}
	}

	private static Object query(DataSource ds, String sql, Object[] params, RowReader reader) {
		Connection conn = null;
		try {
			conn = ds.getConnection();
			return query(conn, sql, params, reader);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		} finally {
			closeConnection(conn);
		}
	}

	public static Object queryOneValue(DataSource ds, String sql, Object[] params) {
		return query(ds, sql, params, ONE_VALUE);
	}

	public static Object queryOneValue(Connection conn, String sql, Object[] params) throws SQLException {
		return query(conn, sql, params, ONE_VALUE);
	}

	public static Object queryOneValue(String sql, Object[] params) {
		return queryOneValue(DAOFactory.getDataSource(), sql, params);
	}

	public static Map queryOneRow(DataSource ds, String sql, Object[] params) {
		return (Map) query(ds, sql, params, ONE_ROW);
	}

	public static Map queryOneRow(String sql, Object[] params) throws SQLException {
		return queryOneRow(DAOFactory.getDataSource(), sql, params);
	}

	public static Object[] queryOneColumn(DataSource ds, String sql, Object[] params) {
		return (Object[]) query(ds, sql, params, ONE_COLUMN);
	}

	public static Object[] queryOneColumn(Connection conn, String sql, Object[] params) {
		try {
			return (Object[]) query(conn, sql, params, ONE_COLUMN);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	public static Delta queryToDelta(DataSource ds, String sql, Object[] params) {
		return (Delta) query(ds, sql, params, TO_DELTA);
	}

	public static Delta queryToDelta(Connection conn, String sql, Object[] params) {
		try {
			return (Delta) query(conn, sql, params, TO_DELTA);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	public static Delta queryToDelta(String sql, Object[] params) {
		return queryToDelta(DAOFactory.getDataSource(), sql, params);
	}

	public static List queryToList(String sql, Object[] params) throws SQLException {
		Connection conn = DAOFactory.getInstance().getConnection();
		try {
			return (List) query(conn, sql, params, TO_LIST);
		} finally {
			closeConnection(conn);
		}
	}

	public static int executeUpdate(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			bind(ps, params);
			return ps.executeUpdate();
		} finally {
			closeConnection(null, ps, null);
		}
	}

	public static int executeUpdate(DataSource ds, String sql, Object[] params) {
		Connection conn = null;
		try {
			conn = ds.getConnection();
			return executeUpdate(conn, sql, params);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		} finally {
			closeConnection(conn);
		}
	}

	public static int executeUpdate(String sql, Object[] params) throws SQLException {
		return executeUpdate(DAOFactory.getDataSource(), sql, params);
	}

	public static int executeSQL(String sql, Object[] params) throws BusinessException {
		try {
			return executeUpdate(sql, params);
		} catch (SQLException e) {
			throw new BusinessException(e.getMessage(), e);
		}
	}

	/** Runs each statement (StringBuffer or String) on one connection. */
	public static void executeSQLs(List sqls) throws BusinessException {
		Connection conn = DAOFactory.getInstance().getConnection();
		Statement st = null;
		try {
			st = conn.createStatement();
			for (Iterator it = sqls.iterator(); it.hasNext();) {
				st.executeUpdate(it.next().toString());
			}
		} catch (SQLException e) {
			throw new BusinessException(e.getMessage(), e);
		} finally {
			closeConnection(conn, st, null);
		}
	}

	/** Fills values from "FIELD=VALUE;FIELD2=VALUE2". */
	public static Map parseParamsSimpleForSql(String condition, Map values) {
		if (condition == null) {
			return values;
		}
		String[] pairs = condition.split(";");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				values.put(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
			}
		}
		return values;
	}

	public static StringBuffer appendQuotedValue(StringBuffer sql, String value) {
		return sql.append('\'').append(value == null ? "" : value.replaceAll("'", "''")).append('\'');
	}

	public static void closeConnection(Connection conn) {
		closeConnection(conn, null, null);
	}

	public static void closeConnection(Connection conn, Statement st, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
		}
		try {
			if (st != null) {
				st.close();
			}
		} catch (SQLException e) {
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
		}
	}
}
