/*
 * Subtracts a business document's org_money from moneyField on the balance row that the document
 * references. Both the amount and the balance id are found in the business table through keyField,
 * which defaults to process_inst_id. The four-argument constructor lets callers match on another
 * column of that table.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.pub.DBHelper;

import javax.sql.DataSource;

/**
 * 恢复业务数据的余额
 */
public class DefaultBalanceRestore implements BalanceRestore {
	private DataSource ds = null;	// 数据源
	private String balanceTable = null;	// 余额表
	private String idField = null;	// 主码字段
	private String keyField = "process_inst_id";	// 业务表中定位单据的字段
	
	public DefaultBalanceRestore(DataSource ds, String balanceTable, String idField) {
		this.ds = ds;
		this.balanceTable = balanceTable;
		this.idField = idField;
	}

	/** keyField: the business table's column that restore's id matches (e.g. AM_APPLY_ID). */
	public DefaultBalanceRestore(DataSource ds, String balanceTable, String idField, String keyField) {
		this(ds, balanceTable, idField);
		this.keyField = keyField;
	}

	public void restore(String busiTableName, String processInstId, String balanceIdField, String moneyField) {
		StringBuffer sql = new StringBuffer(); 
		
		sql.append("update ");
		sql.append(balanceTable);
		sql.append(" set ");
		sql.append(moneyField);
		sql.append("=");
		sql.append(moneyField);
		sql.append("-(select org_money from ");
		sql.append(busiTableName);
		sql.append(" where ").append(keyField).append("=?");
		sql.append(") where ");
		sql.append(idField);
		sql.append("=(select ");
		sql.append(balanceIdField);
		sql.append(" from ");
		sql.append(busiTableName);
		sql.append(" where ").append(keyField).append("=?)");

		// Both placeholders get the same id; the update count is not checked, so a missing
		// document or balance row changes nothing and raises no error.
		DBHelper.executeUpdate(ds, sql.toString(), new String[]{processInstId, processInstId});
	}
}
