/*
 * Adds one to PRINT_RECORD for each CP_PLAN_AGENT_BILL row whose BILL_NO is listed in the request
 * attribute "DataID". It does this with a single parameterized UPDATE and reports success through
 * the inherited result string. Any failure is logged and rethrown as a BusinessException that
 * carries the original message.
 */
package com.gartetia.gk.dp.cp;

import com.gartetia.gk.pub.Pub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DBHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class CpPrint extends ServletAction {

	private static final Logger logger = Logger
			.getLogger(CpPrint.class);

	private static final long serialVersionUID = -1221896058582933937L;
	private DataSource ds = null;

	private String strID = null;

	public CpPrint() {
		super();
	}

	public CpPrint(DataSource ds) {
		super();
		this.ds = ds;
	}

	public String execute(HttpServletRequest request, HttpServletResponse reponse) throws BusinessException{
		String paraResultString = "";
		strID = (String)request.getAttribute("DataID");
		ArrayList sqlparams = new ArrayList();
		// The IN-list text goes into the SQL, and the sqlparams list given to this call is bound
		// when the statement runs, so the two must stay paired.
		String strInSQL = Pub.getInSql(strID,sqlparams); 
		StringBuffer sbSQL = new StringBuffer();
		// nvl makes a null PRINT_RECORD count as 0, so the first print stores 1 instead of leaving
		// the column null.
		sbSQL.append("UPDATE CP_PLAN_AGENT_BILL SET PRINT_RECORD = nvl(PRINT_RECORD,0) + 1 ");
		sbSQL.append("WHERE BILL_NO IN("+strInSQL+")");
		String updateSQL = sbSQL.toString();
		try {
			logger.info("\nSQL = " + updateSQL + "\nparams = " + strID);
			DBHelper.executeUpdate(ds, updateSQL, sqlparams.toArray());	
			// The updated row count is not checked, so success is reported even when no bill
			// matched.
			super.resultstring = wrapResultStr("true",paraResultString);
			return "success";
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			throw new BusinessException("CpPrint'Error:" + e.getMessage(), null);
		}
	}
}
