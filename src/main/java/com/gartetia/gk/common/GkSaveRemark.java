/*
 * Sets the REMARK column on chosen rows of a table whose name comes from the request. execute
 * reads an XML string from the busiParams request attribute. doSaveRemark parses the key, remark,
 * TableName and TablePrimaryKey values and checks both names against an identifier pattern. It
 * then runs one UPDATE on a connection that it closes in finally. The flag sent back is "true"
 * only when at least one row was updated.
 */
package com.gartetia.gk.common;

import com.gartetia.gk.pub.Pub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class GkSaveRemark extends ServletAction {
	
	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		String busiParams = (String)request.getAttribute("busiParams");
		
		String saveflag = "false";
		// 执行保存
		if (doSaveRemark(busiParams) > 0)
			saveflag = "true";
		
		// The flag goes into the inherited resultstring field with an empty message.
		resultstring = wrapResultStr(saveflag, "");

		return "success";
	}
	
	public int doSaveRemark (String xmlString) throws BusinessException {
		Connection conn = null;
		int returnValue = 0;
		try {
			DAOFactory factory = DAOFactory.getInstance();
			conn = factory.getConnection();
			XML xmlTool = new XML();
			Document xmlDoc = xmlTool.make(xmlString);
			String tkeyid = xmlTool.getValue(xmlDoc,"key", "value"); 
			String remarkValue = xmlTool.getValue(xmlDoc,"remark", "value");
			String tableName = xmlTool.getValue(xmlDoc,"TableName", "value") ;
			String primaryKey = xmlTool.getValue(xmlDoc,"TablePrimaryKey", "value");
			// 表名和主键名会直接拼入SQL，只允许合法的标识符
			if (!isIdentifier(tableName) || !isIdentifier(primaryKey)) {
				throw new IllegalArgumentException("非法的表名或主键名");
			}
			ArrayList params = new ArrayList();
			StringBuffer sqlString = new StringBuffer();
			// Table and column names cannot be bound as parameters, so they are concatenated only
			// after isIdentifier accepts them.
			sqlString.append("UPDATE ").append(tableName)
			                .append("  SET REMARK =? ");
					sqlString.append(" WHERE ").append(primaryKey)
					.append(" in (").append(Pub.getInSql(tkeyid, params))
					.append(")");
			// The remark placeholder comes before the IN-list placeholders in the SQL, so it is
			// inserted at index 0, ahead of any values getInSql added to params.
			params.add(0, remarkValue);
			returnValue = DBHelper.executeUpdate(conn, sqlString.toString(), params.toArray());
		} catch (Exception ex) {
			// Every failure, including a rejected name, leaves as a RuntimeException rather than a
			// BusinessException, and the connection is still closed.
			throw new RuntimeException("更新摘要字段出错: " + ex.getMessage(), ex);
		} finally { 
			DBHelper.closeConnection(conn);
		}
		return returnValue;
	}

	private static boolean isIdentifier(String name) {
		// Accepts letters, digits, "_", "$", "#" and ".", so a qualified name such as SCHEMA.TABLE
		// passes. Null, empty strings and strings with spaces or quotes fail.
		return name != null && name.matches("[A-Za-z0-9_$#.]+");
	}
}
