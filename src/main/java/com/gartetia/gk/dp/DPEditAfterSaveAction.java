/*
 * Flags detail rows of the caller-named table with D_ATTR5='Y' after a component save. Only rows
 * whose co_code is listed for that component in SH_AUDIT_CODE are flagged. The passed ids are
 * quoted and handed with the parameter list to Pub.getInSqlFull to form an IN clause, and the
 * qualifying DP_DETAIL_ID values are read back. A second IN clause built the same way drives a
 * single update on the same connection.
 */
package com.gartetia.gk.dp;

import com.gartetia.gk.pub.Pub;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * 
 * @Description:  类描述   部件保存后，对相应明细的d_attr5字段赋值
 *
 */
public class DPEditAfterSaveAction {

	public void execute(String ids, String tableName, String compoName){
		Connection conn = null;
		try{
			conn = DAOFactory.getInstance().getConnection();
			String[] idList = ids.split(",");
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < idList.length; i++) {
				if (i != 0) {
					buffer.append(",");
				}
				buffer.append("'");
				buffer.append(idList[i]);
				buffer.append("'");
			}
			ArrayList paramsList = new ArrayList();
			// compoName goes first because it binds the subquery's COMPO_NAME placeholder, which
			// precedes the IN list in the select.
			paramsList.add(compoName);
			String sInSql = Pub.getInSqlFull(buffer.toString(),paramsList);
			Object[] detailIds = DBHelper.queryOneColumn(conn,
					"select dp_detail_id from "+tableName+" where co_code in " +
							"(select co_code from SH_AUDIT_CODE WHERE COMPO_NAME=?) and dp_detail_id in(" + sInSql + ")",paramsList.toArray());
			StringBuffer strBuffer = new StringBuffer();
			if(detailIds != null){
				int len = detailIds.length;
				for (int i = 0; i < len; i++) {
					if (i != 0) {
						strBuffer.append(",");
					}
					strBuffer.append("'");
					strBuffer.append((String) detailIds[i]);
					strBuffer.append("'");
				}
				// Cleared so that compoName from the select does not carry over into the update's
				// parameters.
				paramsList.clear();
				String sIds = Pub.getInSqlFull(strBuffer.toString(),paramsList);
				DBHelper.executeUpdate(conn, "update "+tableName+" set D_ATTR5='Y' where DP_DETAIL_ID in ("+sIds+")",paramsList.toArray());
			}
		}catch(SQLException e){
			throw new RuntimeException(e);
		}finally {
			DBHelper.closeConnection(conn);
		}
	}
}
