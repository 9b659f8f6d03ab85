/*
 * Stand-in for the absent platform's MetaManager, written from the callers in src/main/java:
 * component meta from AS_COMPO and the table meta of a component's master table (columns from
 * the database), cached as the platform's meta was.
 */
package com.gartetia.gp.meta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;

public class MetaManager {

	private static final Map tableMetas = new HashMap();

	/** The AS_COMPO row of a component, or null when the component is not registered. */
	public static CompoMeta getCompoMeta(String compoId) {
		Map row = DBHelper.queryOneRow(DAOFactory.getDataSource(),
				"select MASTER_TAB_ID, TITLE_FIELD from AS_COMPO where COMPO_ID = ?", new Object[] { compoId });
		if (row == null) {
			return null;
		}
		return new CompoMeta(compoId, (String) row.get("MASTER_TAB_ID"), (String) row.get("TITLE_FIELD"));
	}

	public static synchronized TableMeta getTableMetaByCompoName(String compoId) {
		TableMeta meta = (TableMeta) tableMetas.get(compoId);
		if (meta == null) {
			CompoMeta compo = getCompoMeta(compoId);
			if (compo == null || compo.getMasterTable() == null) {
				return null;
			}
			meta = new TableMeta(compo.getMasterTable(), getColumns(compo.getMasterTable()));
			tableMetas.put(compoId, meta);
		}
		return meta;
	}

	/** Column names of a table, upper case, in table order. */
	public static List getColumns(String table) {
		Connection conn = DAOFactory.getInstance().getConnection();
		ResultSet rs = null;
		try {
			List columns = new ArrayList();
			rs = conn.getMetaData().getColumns(null, null, table.toUpperCase(), null);
			while (rs.next()) {
				columns.add(rs.getString("COLUMN_NAME").toUpperCase());
			}
			return columns;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			DBHelper.closeConnection(conn, null, rs);
		}
	}

	/** Primary key columns of a table, upper case. */
	public static List getKeyColumns(String table) {
		Connection conn = DAOFactory.getInstance().getConnection();
		ResultSet rs = null;
		try {
			List columns = new ArrayList();
			rs = conn.getMetaData().getPrimaryKeys(null, null, table.toUpperCase());
			while (rs.next()) {
				columns.add(rs.getString("COLUMN_NAME").toUpperCase());
			}
			return columns;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			DBHelper.closeConnection(conn, null, rs);
		}
	}
}
