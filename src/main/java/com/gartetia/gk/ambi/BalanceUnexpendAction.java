/*
 * Runs a batch of parameterized updates described wholly by request attributes. "pSize" is a comma
 * list whose first entry is the number of statements and whose entry i is the parameter count of
 * statement i. Statement i's SQL comes from "updateSQLi", and its j-th parameter from "parasi-j"
 * as a comma list. The statement runs once per list position, each time on a fresh connection
 * closed in finally. An SQLException is logged with the SQL and rethrown as a RuntimeException.
 */
package com.gartetia.gk.ambi;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.util.StringTools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 
 * <p>Title:业务员余额解冻处理 </p>
 * <p>Description:余额解冻 </p>
 */
public class BalanceUnexpendAction extends ServletAction {

	private DataSource ds = null;
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(BalanceUnexpendAction.class);
	
	public BalanceUnexpendAction() {
	}

	public BalanceUnexpendAction(DataSource ds) {
		this.ds = ds;
	}

	public String execute(HttpServletRequest request, HttpServletResponse responst) throws BusinessException {

		int count = -1;
		// Example: "2,3,1" means two statements, the first with three parameters and the second
		// with one.
		List paraSize = StringTools.split((String) request.getAttribute("pSize"), ',');
		Connection conn = null;
		int fixLength = Integer.parseInt((String) paraSize.get(0));
		for (int i = 1; i <= fixLength; i++) {
			String sql = (String) request.getAttribute(new StringBuffer().append("updateSQL").append(i).toString());
			List paramList = new ArrayList();
			int paramLength = Integer.parseInt((String) paraSize.get(i));
			int arrayLength = 0;
			for (int j = 1; j <= paramLength; j++) {
				List tempvalue = StringTools.split((String) request.getAttribute(new StringBuffer().append("paras").append(i).append("-").append(j).toString()), ',');
				// The run count comes from the last parameter list, so every list of a statement
				// must be at least that long.
				arrayLength = tempvalue.size();
				paramList.add(tempvalue);
			}
			// Example: paras1-1 "a,b" and paras1-2 "x,y" run statement 1 twice, with (a,x) and
			// then (b,y).
			for (int k = 0; k < arrayLength; k++) {
				String tempSQL = sql;
				Object[] params = new Object[paramLength];

				for (int h = 0; h < paramLength; h++) {

					params[h] = (String) ((List) paramList.get(h)).get(k);

				}

				try {
					conn = ds.getConnection();
					count = DBHelper.executeUpdate(conn, tempSQL, params);

				} catch (SQLException sqle) {
					logger.error(new StringBuffer().append(tempSQL).append(sqle.getMessage()).toString(),sqle);
					throw new RuntimeException(sqle);
				}
				finally{
					DBHelper.closeConnection(conn);
				}
			}
		}
		// Reports the row count of the last update executed, or -1 when none ran.
		resultstring = wrapResultStr("true", String.valueOf(count));
		return "success";
	}

}
