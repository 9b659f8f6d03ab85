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
	
	public DefaultBalanceRestore(DataSource ds, String balanceTable, String idField) {
		this.ds = ds;
		this.balanceTable = balanceTable;
		this.idField = idField;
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
		sql.append(" where process_inst_id=?");
		sql.append(") where ");
		sql.append(idField);
		sql.append("=(select ");
		sql.append(balanceIdField);
		sql.append(" from ");
		sql.append(busiTableName);
		sql.append(" where process_inst_id=?)");

		DBHelper.executeUpdate(ds, sql.toString(), new String[]{processInstId, processInstId});
	}
}
