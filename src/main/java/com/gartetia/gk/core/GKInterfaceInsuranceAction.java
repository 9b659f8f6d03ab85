/*
 * Builds a bill from a stored import record. execute collects the company, year, id, user, dates
 * and balance id from request attributes into a map. It then loads the MA_CP_IMP_RECORD row whose
 * IMP_RECORD_ID equals the id and adds that row to the map as "tableData". toBill copies fixed
 * header values, the request values and selected columns of the row into a TableData and passes it
 * to the bill generator. The generated bill id becomes the response text, and failures are logged
 * and rethrown as BusinessException.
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

public class GKInterfaceInsuranceAction  extends ServletAction {
	public static final Logger logger = Logger.getLogger ( GKInterfaceInsuranceAction.class );
	/**
	 * This stays null when the no-argument constructor is used, and toBill calls it directly.
	 */
	private GKInterfaceBillGenerator bg = null;
	
	public GKInterfaceInsuranceAction() {
	}
	
	/**
	 * 构造函数
	 * @param bg
	 */
	public GKInterfaceInsuranceAction(GKInterfaceBillGenerator bg) {
		this.bg = bg;
	}
	
	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		
		String billID = "";
		
		// Every value is read as a request attribute, not a parameter, so an earlier step must
		// have placed them on the request.
		String compo = (String)request.getAttribute("compo");
		String nd = (String)request.getAttribute("nd");
		String id = (String)request.getAttribute("id");
		String userID = (String)request.getAttribute("userID");
		String sysDate = (String)request.getAttribute("sysDate");
		String transDate = (String)request.getAttribute("transDate");
		String balanceID = (String)request.getAttribute("balanceID");
		
		Map m = new HashMap();
		m.put("compo", compo);
		m.put("nd", nd);
		m.put("id", id);
		m.put("userID", userID);
		m.put("sysDate", sysDate);
		m.put("transDate", transDate);
		m.put("balanceID", balanceID);
		StringBuffer sb = new StringBuffer();
		
		sb.append("select ");
		sb.append("IMP_RECORD_ID,IO_RULE_ID,BI_TRACK_ID,BI_BALANCE_ID,ND,IMP_TYPE,IMP_GROUP_ID,IMP_DATE,IMP_OPERATOR_ID");
		sb.append(",IMP_REMARK,BAL_MODE_CODE,ORG_CODE,CO_CODE,B_ACC_CODE,B_ACC_ID,OUTLAY_CODE,PROJECT_TYPE_CODE");
		sb.append(",PROJECT_CODE,FUND_CODE,ORIGIN_CODE,PAYTYPE_CODE,PAYOUT_CODE,MANAGE_CODE,INCEPTDOC_CODE");
		sb.append(",SENDDOC_TYPE_CODE,SENDDOC_CODE,D_ATTR1,D_ATTR2,D_ATTR3,D_ATTR4,D_ATTR5,OPERATION_TYPE_CODE,REMARK");
		sb.append(",MONEY,PAY_CODE,PAY_ACCCODE,PAY_ACCNAME,PAY_BANKNODECODE,PAY_BANKNO,PAY_BANKNODENAME,PAY_BANKACCCODE");
		sb.append(",RECE_CODE,RECE_ACCCODE,RECE_ACCNAME,RECE_BANKNODECODE,RECE_BANKNO,RECE_BANKNODENAME,RECE_BANKACCCODE");
		sb.append(",O_OPERATION_TYPE_CODE,O_BAL_MODE_CODE,O_ORG_CODE,O_CO_CODE,O_B_ACC_ID,O_B_ACC_CODE,O_OUTLAY_CODE");
		sb.append(",O_PROJECT_TYPE_CODE,O_PROJECT_CODE,O_FUND_CODE,O_ORIGIN_CODE,O_PAYTYPE_CODE");
		sb.append(",O_PAYOUT_CODE,O_MANAGE_CODE,O_INCEPTDOC_CODE,O_SENDDOC_TYPE_CODE,O_SENDDOC_CODE,O_D_ATTR1,O_D_ATTR2");
		sb.append(",O_D_ATTR3,O_D_ATTR4,O_D_ATTR5,O_OPERATION_TYPE_NAME,O_BAL_MODE_NAME,O_ORG_NAME,O_CO_NAME");
		sb.append(",O_B_ACC_IDNAME,O_B_ACC_NAME,O_OUTLAY_NAME,O_PROJECT_TYPE_NAME,O_PROJECT_NAME,O_FUND_NAME");
		sb.append(",O_ORIGIN_NAME,O_PAYTYPE_NAME,O_PAYOUT_NAME,O_MANAGE_NAME,O_INCEPTDOC_NAME,O_SENDDOC_TYPE_NAME");
		sb.append(",O_SENDDOC_NAME,O_D_ATTR1_NAME,O_D_ATTR2_NAME,O_D_ATTR3_NAME,O_D_ATTR4_NAME,O_D_ATTR5_NAME,AUDITOR_ID");
		sb.append(",A_DATE,A_OPINION,A_STATUS_CODE,IS_VALID,CANCELER_ID,CANCEL_DATE,CANCEL_OPINION,CREATOR_ID");
		sb.append(",CREATE_DATE,CREATE_BILL_TAB_NAME,CREATE_BILL_ID,IMP_FILE,IMP_FIELDKEY_NAME1,");
		sb.append("IMP_FIELDKEY_VALUE1,IMP_FIELDKEY_NAME2,IMP_FIELDKEY_VALUE2,IMP_FIELDKEY_NAME3");
		sb.append(",IMP_FIELDKEY_VALUE3,IMP_FIELDKEY_NAME4,IMP_FIELDKEY_VALUE4,MONTH,O_IMP_GROUP_ID");

		// The id is embedded as a literal after quoteLiteral doubles its single quotes, so O'B
		// becomes 'O''B'.
		sb.append(" from MA_CP_IMP_RECORD where IMP_RECORD_ID='"+quoteLiteral(id)+"'");

		// Tool.getSingleResult returns the row that toBill reads through Tool.getFieldStringValue
		// by column name.
		Hashtable ht = Tool.getSingleResult(sb.toString());
		
		m.put("tableData", ht);
		
		try {
			// 生成单据
			billID = toBill(m);
			
		} catch (Exception e) {
			// A BusinessException from toBill is also caught here, logged again and rewrapped with
			// the same message.
			logger.error(e.getMessage(),e);
			throw new BusinessException(e.getMessage(),null);
		}
		// 返回单据id
		resultstring = billID;
		
		return "success";
	}
	
	
	private static String quoteLiteral(String value) {
		// A null id stays null, and string concatenation then writes the text null into the query.
		return value == null ? null : value.replaceAll("'", "''");
	}
	
	/**
	 * The map must hold nd, sysDate, transDate, userID and balanceID as strings and "tableData" as
	 * a Hashtable.
	 */
	public String toBill(Map m) throws BusinessException {
		String billID = "";
		
		String nd = (String)m.get("nd");
		String sysDate = (String)m.get("sysDate");
		String transDate = (String)m.get("transDate");
		String userID = (String)m.get("userID");
		String balanceID = (String)m.get("balanceID");
		Hashtable ht = (Hashtable)m.get("tableData");
		TableData insteadData = new TableData();	
		// These four header values are constants and do not depend on the request or the import
		// record.
		insteadData.setField("BILL_TYPE_GROUP", "006_015");
		insteadData.setField("BILL_FLOW_TYPE", "1");
		insteadData.setField("VOUCHER_TYPE", "CP");
		insteadData.setField("CREATE_TYPE", "4");
		// These come from the request attributes, except MONTH, which is taken from the import
		// record.
		insteadData.setField("ND", nd);
		insteadData.setField("INPUTOR_ID", userID);
		insteadData.setField("CDATE", sysDate);
		insteadData.setField("PROC_DATE", transDate);
		insteadData.setField("MONTH", Tool.getFieldStringValue(ht, "MONTH"));
		insteadData.setField("BI_BALANCE_ID", balanceID);
		
		// Each of these fields copies the import record column with the same name.
		insteadData.setField("CO_CODE", Tool.getFieldStringValue(ht, "CO_CODE"));
		insteadData.setField("ORG_CODE", Tool.getFieldStringValue(ht, "ORG_CODE"));
		insteadData.setField("FUND_CODE", Tool.getFieldStringValue(ht, "FUND_CODE"));
		insteadData.setField("PAYTYPE_CODE", Tool.getFieldStringValue(ht, "PAYTYPE_CODE"));
		insteadData.setField("B_ACC_CODE", Tool.getFieldStringValue(ht, "B_ACC_CODE"));
		insteadData.setField("OUTLAY_CODE", Tool.getFieldStringValue(ht, "OUTLAY_CODE"));
		insteadData.setField("PROJECT_TYPE_CODE", Tool.getFieldStringValue(ht, "PROJECT_TYPE_CODE"));
		insteadData.setField("PROJECT_CODE", Tool.getFieldStringValue(ht, "PROJECT_CODE"));
		insteadData.setField("ORIGIN_CODE", Tool.getFieldStringValue(ht, "ORIGIN_CODE"));
		insteadData.setField("PAYOUT_CODE", Tool.getFieldStringValue(ht, "PAYOUT_CODE"));
		insteadData.setField("MANAGE_CODE", Tool.getFieldStringValue(ht, "MANAGE_CODE"));
		insteadData.setField("SENDDOC_TYPE_CODE", Tool.getFieldStringValue(ht, "SENDDOC_TYPE_CODE"));
		insteadData.setField("SENDDOC_CODE", Tool.getFieldStringValue(ht, "SENDDOC_CODE"));
		insteadData.setField("BAL_MODE_CODE", Tool.getFieldStringValue(ht, "BAL_MODE_CODE"));
		insteadData.setField("OPERATION_TYPE_CODE", Tool.getFieldStringValue(ht, "OPERATION_TYPE_CODE"));
		insteadData.setField("REMARK", Tool.getFieldStringValue(ht, "REMARK"));
		insteadData.setField("PAY_CODE", Tool.getFieldStringValue(ht, "PAY_CODE"));
		insteadData.setField("PAY_ACCCODE", Tool.getFieldStringValue(ht, "PAY_ACCCODE"));
		insteadData.setField("PAY_ACCNAME", Tool.getFieldStringValue(ht, "PAY_ACCNAME"));
		insteadData.setField("PAY_BANKNODECODE", Tool.getFieldStringValue(ht, "PAY_BANKNODECODE"));
		insteadData.setField("PAY_BANKNODENAME", Tool.getFieldStringValue(ht, "PAY_BANKNODENAME"));
		insteadData.setField("PAY_BANKNO", Tool.getFieldStringValue(ht, "PAY_BANKNO"));
		insteadData.setField("PAY_BANKACCCODE", Tool.getFieldStringValue(ht, "PAY_BANKACCCODE"));
		insteadData.setField("RECE_CODE", Tool.getFieldStringValue(ht, "RECE_CODE"));
		insteadData.setField("RECE_ACCCODE", Tool.getFieldStringValue(ht, "RECE_ACCCODE"));
		insteadData.setField("RECE_ACCNAME", Tool.getFieldStringValue(ht, "RECE_ACCNAME"));
		insteadData.setField("RECE_BANKNODECODE", Tool.getFieldStringValue(ht, "RECE_BANKNODECODE"));
		insteadData.setField("RECE_BANKNODENAME", Tool.getFieldStringValue(ht, "RECE_BANKNODENAME"));
		insteadData.setField("RECE_BANKNO", Tool.getFieldStringValue(ht, "RECE_BANKNO"));
		insteadData.setField("RECE_BANKACCCODE", Tool.getFieldStringValue(ht, "RECE_BANKACCCODE"));
		
		insteadData.setField("MONEY", Tool.getFieldStringValue(ht, "MONEY"));
		
		try {
			// 生成单据
			billID = bg.execute(insteadData);
			
		} catch (Exception e) {
			// A generator failure is logged here and rethrown as BusinessException, which execute
			// then logs and wraps once more.
			logger.error(e.getMessage(),e);
			throw new BusinessException(e.getMessage());
		}
		// 返回单据id
		return billID;
	}
}
