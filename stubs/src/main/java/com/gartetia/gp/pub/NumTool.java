/*
 * Stand-in for the absent platform's NumTool, written from the callers in src/main/java:
 * the next number of a component's field, counted in AS_NO under the component's master table
 * and the field (the layout common/AutoNumUpgradeBean upgrades to).
 */
package com.gartetia.gp.pub;

import java.sql.Connection;
import java.sql.SQLException;

import com.gartetia.gp.TableData;
import com.gartetia.gp.meta.CompoMeta;
import com.gartetia.gp.meta.MetaManager;

public class NumTool {

	public String getNo(String compoId, String field, TableData data) {
		CompoMeta compo = MetaManager.getCompoMeta(compoId);
		String table = compo != null && compo.getMasterTable() != null ? compo.getMasterTable() : compoId;
		return next(table + field);
	}

	/** Increments and returns the AS_NO counter of a key, creating it at 1. */
	static synchronized String next(String key) {
		Connection conn = DAOFactory.getInstance().getConnection();
		try {
			Object[] params = new Object[] { key };
			if (DBHelper.executeUpdate(conn,
					"update AS_NO set CUR_INDEX = CUR_INDEX + 1 where COMPO_ID = ? and FIX_SEGS is null", params) == 0) {
				DBHelper.executeUpdate(conn, "insert into AS_NO (COMPO_ID, FIX_SEGS, CUR_INDEX) values (?, null, 1)",
						params);
			}
			return DBHelper.queryOneValue(conn, "select CUR_INDEX from AS_NO where COMPO_ID = ? and FIX_SEGS is null",
					params).toString();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			DBHelper.closeConnection(conn);
		}
	}
}
