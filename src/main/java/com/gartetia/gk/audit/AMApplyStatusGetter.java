/*
 * Returns the A_STATUS_CODE of the row in the configured table whose PROCESS_INST_ID equals the
 * given id, read by one bound-parameter query with the table name concatenated into the SQL.
 */
package com.gartetia.gk.audit;

import com.gartetia.gk.core.StatusGetter;
import com.gartetia.gp.pub.DBHelper;

import javax.sql.DataSource;

public class AMApplyStatusGetter implements StatusGetter {
	
	private javax.sql.DataSource ds = null;
	private String tableName = null;

	public AMApplyStatusGetter(javax.sql.DataSource ds,String tableName){
		this.ds = ds;
		this.tableName = tableName;
	}
	
	public String getStatusCode(String xxid) {
		String sql = "select A_STATUS_CODE from "+tableName+" where PROCESS_INST_ID=?";
		
		String ret = (String)DBHelper.queryOneValue(ds, sql , new String[]{xxid});
		return ret;
	}

}
