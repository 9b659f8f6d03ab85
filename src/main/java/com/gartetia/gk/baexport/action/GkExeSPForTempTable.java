/*
 * Servlet action that runs a named stored procedure on temporary-table data. It copies nine
 * request parameters into a map and passes that map, with the procedure name from SP_NAME, to a
 * GKStoredProcedureWrapper obtained as a transaction bean. The parameter TRANSTYPE is stored under
 * the key TRANS_TYPE, and missing parameters become null map values. The success message is set
 * only after processData returns.
 */
package com.gartetia.gk.baexport.action;

import com.gartetia.gk.core.GKStoredProcedureWrapper;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**********************************************************************
 * 功能：调用存储过程处理临时表数据
 ***********************************************************************/
public class GkExeSPForTempTable extends ServletAction{

	private static final long serialVersionUID = 1L;

	public String execute(HttpServletRequest request,HttpServletResponse response) throws BusinessException{

		String trxCode = request.getParameter("TRX_CODE");
		String billNo = request.getParameter("BILL_NO");
		String bankId = request.getParameter("BANK_ID");
		String fiscal = request.getParameter("FISCAL");
		String fisPerd = request.getParameter("FISPERD");
		String operator = request.getParameter("OPERATOR");
		String transType = request.getParameter("TRANSTYPE");
		String pkName = request.getParameter("PK_NAME");
		String tableName = request.getParameter("TABLE_NAME");
		String spName = request.getParameter("SP_NAME");

		Map paramMap = new HashMap();

		paramMap.put("TRX_CODE",trxCode);
		paramMap.put("BILL_NO",billNo);
		paramMap.put("BANK_ID",bankId);
		paramMap.put("FISCAL",fiscal);
		paramMap.put("FISPERD",fisPerd);
		paramMap.put("OPERATOR",operator);
		paramMap.put("TRANS_TYPE",transType);
		paramMap.put("PK_NAME",pkName);
		paramMap.put("TABLE_NAME",tableName);

		// The wrapper comes from getTransactionBean rather than getBean; SP_NAME is passed
		// separately and is not in the map.
		GKStoredProcedureWrapper sp = ( GKStoredProcedureWrapper) ApplusContext.getTransactionBean(GKStoredProcedureWrapper.class);
		sp.processData(spName,paramMap);
		// resultstring is inherited from ServletAction; an exception from processData skips this
		// line and propagates.
		resultstring = wrapResultStr("true","保存成功");

		return "success";
	}

}
