/*
 * Turns one imported record into a bill. execute gathers the caller's request attributes and loads
 * the matching MA_CP_IMP_RECORD row by its id, then passes both to toBill in a single map. toBill
 * copies fixed bill settings, the request values and the row's columns into a TableData. It passes
 * that TableData to the generator given to the one-argument constructor, and the generator's
 * returned string becomes the action's resultstring.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.core.action.ServletAction;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GKInterfacePayAction extends ServletAction{

	public static final Logger logger=Logger.getLogger(GKInterfacePayAction.class);
	/**
	 * Receives the TableData built in toBill; only the one-argument constructor sets it, and it
	 * stays null otherwise.
	 */
	private GKInterfaceBillGenerator bg=null;
	public GKInterfacePayAction(){
	}
	public GKInterfacePayAction(GKInterfaceBillGenerator bg){
		this.bg=bg;
	}
	/**
	 * Returns "success" after storing the generator's output in resultstring. An exception from
	 * toBill, including a runtime one such as a malformed transDate, is logged and rethrown as a
	 * BusinessException that carries only its message.
	 */
	public String execute(HttpServletRequest req, HttpServletResponse res)
			throws BusinessException {
		String compo_id="";
		// All inputs come from request attributes, not request parameters, so an earlier step must
		// have set them; a missing attribute is null here.
		String compo=(String)req.getAttribute("compo");
		String nd=(String)req.getAttribute("nd");
		String id=(String)req.getAttribute("id");
		String userID=(String)req.getAttribute("userID");
		String sysDate=(String)req.getAttribute("sysDate");
		String transDate=(String)req.getAttribute("transDate");
		String voucherType=(String)req.getAttribute("voucherType");
		String balanceID=(String)req.getAttribute("balanceID");
		
		// The map carries the request values, and later the loaded row under "tableData", into
		// toBill; compo and id are put in, but toBill does not read them.
		Map map=new HashMap();
		map.put("compo", compo);
		map.put("nd", nd);
		map.put("id", id);
		map.put("userID", userID);
		map.put("sysDate", sysDate);
		map.put("transDate", transDate);
		map.put("voucherType", voucherType);
		map.put("balanceID", balanceID);
	
		StringBuffer buffer=new StringBuffer();
		// Selects every import-record column for one record id, although toBill reads only a
		// subset of them.
		buffer.append("select ")
			  .append("IMP_RECORD_ID,IO_RULE_ID,BI_TRACK_ID,BI_BALANCE_ID,ND,IMP_TYPE,IMP_GROUP_ID,IMP_DATE,IMP_OPERATOR_ID")
			  .append(",IMP_REMARK,BAL_MODE_CODE,ORG_CODE,CO_CODE,B_ACC_CODE,B_ACC_ID,OUTLAY_CODE,PROJECT_TYPE_CODE")
			  .append(",PROJECT_CODE,FUND_CODE,ORIGIN_CODE,PAYTYPE_CODE,PAYOUT_CODE,MANAGE_CODE,INCEPTDOC_CODE")
			  .append(",SENDDOC_TYPE_CODE,SENDDOC_CODE,D_ATTR1,D_ATTR2,D_ATTR3,D_ATTR4,D_ATTR5,OPERATION_TYPE_CODE,REMARK")
			  .append(",MONEY,PAY_CODE,PAY_ACCCODE,PAY_ACCNAME,PAY_BANKNODECODE,PAY_BANKNO,PAY_BANKNODENAME,PAY_BANKACCCODE")
			  .append(",RECE_CODE,RECE_ACCCODE,RECE_ACCNAME,RECE_BANKNODECODE,RECE_BANKNO,RECE_BANKNODENAME,RECE_BANKACCCODE")
			  .append(",O_OPERATION_TYPE_CODE,O_BAL_MODE_CODE,O_ORG_CODE,O_CO_CODE,O_B_ACC_ID,O_B_ACC_CODE,O_OUTLAY_CODE")
			  .append(",O_PROJECT_TYPE_CODE,O_PROJECT_CODE,O_FUND_CODE,O_ORIGIN_CODE,O_PAYTYPE_CODE")
			  .append(",O_PAYOUT_CODE,O_MANAGE_CODE,O_INCEPTDOC_CODE,O_SENDDOC_TYPE_CODE,O_SENDDOC_CODE,O_D_ATTR1,O_D_ATTR2")
			  .append(",O_D_ATTR3,O_D_ATTR4,O_D_ATTR5,O_OPERATION_TYPE_NAME,O_BAL_MODE_NAME,O_ORG_NAME,O_CO_NAME")
			  .append(",O_B_ACC_IDNAME,O_B_ACC_NAME,O_OUTLAY_NAME,O_PROJECT_TYPE_NAME,O_PROJECT_NAME,O_FUND_NAME")
			  .append(",O_ORIGIN_NAME,O_PAYTYPE_NAME,O_PAYOUT_NAME,O_MANAGE_NAME,O_INCEPTDOC_NAME,O_SENDDOC_TYPE_NAME")
			  .append(",O_SENDDOC_NAME,O_D_ATTR1_NAME,O_D_ATTR2_NAME,O_D_ATTR3_NAME,O_D_ATTR4_NAME,O_D_ATTR5_NAME,AUDITOR_ID")
			  .append(",A_DATE,A_OPINION,A_STATUS_CODE,IS_VALID,CANCELER_ID,CANCEL_DATE,CANCEL_OPINION,CREATOR_ID")
			  .append(",CREATE_DATE,CREATE_BILL_TAB_NAME,CREATE_BILL_ID,IMP_FILE,IMP_FIELDKEY_NAME1,")
			  .append("IMP_FIELDKEY_VALUE1,IMP_FIELDKEY_NAME2,IMP_FIELDKEY_VALUE2,IMP_FIELDKEY_NAME3")
			  .append(",IMP_FIELDKEY_VALUE3,IMP_FIELDKEY_NAME4,IMP_FIELDKEY_VALUE4")
			  .append(" from MA_CP_IMP_RECORD where IMP_RECORD_ID='")
			  // quotes in the id are doubled so it stays inside the SQL literal
			  .append(id == null ? null : id.replace("'", "''"))
			  .append("'");
			// This runs before the try block, so a failure in the lookup reaches the caller
			// without the logging and wrapping below. If id was null, the literal reads 'null',
			// because StringBuffer appends a null String as that text.
			java.util.Hashtable values = Tool.getSingleResult(buffer.toString());
			map.put("tableData", values);
		try {
			resultstring=toBill(map);
			return "success";
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw new BusinessException(e.getMessage(),null);
		}
		
	}
	/**
	 * Maps the request values and the loaded row onto bill fields, then runs the generator. It
	 * reads only the keys nd, sysDate, transDate, userID, voucherType, balanceID and tableData
	 * from m.
	 */
	public String toBill(Map m)
	throws BusinessException {
	String compo_id = "";	
	
	String nd= (String) m.get("nd");
	String sysDate= (String) m.get("sysDate");
	String transDate= (String) m.get("transDate");
	String userID= (String) m.get("userID");
	String voucherType= (String) m.get("voucherType");
	String balanceID= (String) m.get("balanceID");
	java.util.Hashtable values = (java.util.Hashtable) m.get("tableData");
	
	
	// Fields are set in three groups: the constant bill settings, the request values, and the
	// import row's columns under their own names.
	TableData td = new TableData();

	td.setField("ND", nd);
	// BILL_TYPE_GROUP, BILL_FLOW_TYPE and CREATE_TYPE are constants, the same for every bill built
	// here.
	td.setField("BILL_TYPE_GROUP","010");
	td.setField("BILL_FLOW_TYPE","0");
	td.setField("CREATE_TYPE", "2");
	td.setField("VOUCHER_TYPE",voucherType);
	td.setField("INPUTOR_ID", userID);
	td.setField("CDATE", sysDate);
	td.setField("PROC_DATE", transDate);
	// PRE_MONTH is the second dash-separated part of transDate, so a value shaped YYYY-MM-DD
	// yields MM. A null transDate throws NullPointerException, and one with no dash throws
	// ArrayIndexOutOfBoundsException, both before the generator runs.
	String[] pd=transDate.split("-");
	td.setField("PRE_MONTH", pd[1]);
	
	td.setField("BI_BALANCE_ID", balanceID);
	
	// Each column is looked up in values, the row returned by Tool.getSingleResult, by the same
	// name it gets on the bill; nothing is checked or converted here.
	td.setField("CO_CODE", Tool.getFieldStringValue(values,"CO_CODE"));
	
	td.setField("ORG_CODE", Tool.getFieldStringValue(values,"ORG_CODE"));
	td.setField("FUND_CODE", Tool.getFieldStringValue(values,"FUND_CODE"));
	td.setField("PAYTYPE_CODE", Tool.getFieldStringValue(values,"PAYTYPE_CODE"));
	td.setField("B_ACC_CODE", Tool.getFieldStringValue(values,"B_ACC_CODE"));
	td.setField("OUTLAY_CODE", Tool.getFieldStringValue(values,"OUTLAY_CODE"));
	td.setField("PROJECT_TYPE_CODE", Tool.getFieldStringValue(values,"PROJECT_TYPE_CODE"));
	td.setField("PROJECT_CODE", Tool.getFieldStringValue(values,"PROJECT_CODE"));
	td.setField("ORIGIN_CODE", Tool.getFieldStringValue(values,"ORIGIN_CODE"));
	
	td.setField("PAYOUT_CODE", Tool.getFieldStringValue(values,"PAYOUT_CODE"));
	
	td.setField("MANAGE_CODE", Tool.getFieldStringValue(values,"MANAGE_CODE"));
	td.setField("SENDDOC_TYPE_CODE", Tool.getFieldStringValue(values,"SENDDOC_TYPE_CODE"));
	td.setField("SENDDOC_CODE", Tool.getFieldStringValue(values,"SENDDOC_CODE"));
	td.setField("BAL_MODE_CODE", Tool.getFieldStringValue(values,"BAL_MODE_CODE"));
	td.setField("OPERATION_TYPE_CODE", Tool.getFieldStringValue(values,"OPERATION_TYPE_CODE"));
	td.setField("REMARK", Tool.getFieldStringValue(values,"REMARK"));
	
	// The payer block and the payee block below copy the same seven account and bank columns, each
	// with its own prefix.
	td.setField("PAY_CODE", Tool.getFieldStringValue(values,"PAY_CODE"));
	td.setField("PAY_ACCCODE", Tool.getFieldStringValue(values,"PAY_ACCCODE"));
	td.setField("PAY_ACCNAME", Tool.getFieldStringValue(values,"PAY_ACCNAME"));
	td.setField("PAY_BANKNODECODE", Tool.getFieldStringValue(values,"PAY_BANKNODECODE"));
	td.setField("PAY_BANKNODENAME", Tool.getFieldStringValue(values,"PAY_BANKNODENAME"));
	td.setField("PAY_BANKNO", Tool.getFieldStringValue(values,"PAY_BANKNO"));
	td.setField("PAY_BANKACCCODE", Tool.getFieldStringValue(values,"PAY_BANKACCCODE"));
	
	td.setField("RECE_CODE", Tool.getFieldStringValue(values,"RECE_CODE"));
	td.setField("RECE_ACCCODE", Tool.getFieldStringValue(values,"RECE_ACCCODE"));
	td.setField("RECE_ACCNAME", Tool.getFieldStringValue(values,"RECE_ACCNAME"));
	td.setField("RECE_BANKNODECODE", Tool.getFieldStringValue(values,"RECE_BANKNODECODE"));
	td.setField("RECE_BANKNODENAME", Tool.getFieldStringValue(values,"RECE_BANKNODENAME"));
	td.setField("RECE_BANKNO", Tool.getFieldStringValue(values,"RECE_BANKNO"));
	td.setField("RECE_BANKACCCODE", Tool.getFieldStringValue(values,"RECE_BANKACCCODE"));
	
	// MONEY is read as a string value, like every other column copied here.
	td.setField("MONEY", Tool.getFieldStringValue(values,"MONEY"));
	
	td.setField("D_ATTR1", Tool.getFieldStringValue(values,"D_ATTR1"));
	td.setField("D_ATTR2", Tool.getFieldStringValue(values,"D_ATTR2"));
	td.setField("D_ATTR3", Tool.getFieldStringValue(values,"D_ATTR3"));
	td.setField("D_ATTR4", Tool.getFieldStringValue(values,"D_ATTR4"));
	td.setField("D_ATTR5", Tool.getFieldStringValue(values,"D_ATTR5"));
	String result;
	try {
		// The generator's string goes back to execute, which stores it as resultstring; a failure
		// inside it is logged and rethrown as a BusinessException.
		result = bg.execute(td);
		return result;
	} catch (Exception ex) {
		logger.error(ex.getMessage(),ex);
		throw new BusinessException(ex.getMessage());
	} 

}
	}
