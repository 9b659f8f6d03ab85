/*
 * Exports treasury electronic notices and vouchers as formatted text, wrapped in a `<root>`
 * envelope that holds `< file>` elements. The servlet entry copies request parameters into a map
 * and sends it to the single-bill path or the list path, depending on pagetype. Both paths pick
 * the bill table, id column, remark, operation code and export type from compo. For each bill they
 * insert a MA_CP_EXP_RECORD row whose group number and file name are computed in SQL, call
 * makeFileText to format the bill and list rows, then raise the bill's export counter. Fields set
 * in the constructor and during a call (ioRuleId, isAgent, compareInformation, flowDigit) are
 * shared by later calls on the same instance.
 */
package com.gartetia.gk.baexport.action;

import com.gartetia.gk.baexport.bainterface.BAPub;
import com.gartetia.gk.baexport.bainterface.ExportACLIFormatData;
import com.gartetia.gk.baexport.bainterface.ExportAIFormatData;
import com.gartetia.gk.baexport.bainterface.ExportAMVFormatData;
import com.gartetia.gk.baexport.bainterface.ExportAVCFormatData;
import com.gartetia.gk.baexport.bainterface.ExportBaData;
import com.gartetia.gk.baexport.bainterface.ExportDCLIFormatData;
import com.gartetia.gk.baexport.bainterface.ExportDMVFormatData;
import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.NumTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 国库电子凭单导出
 */
public class ExportAction extends ServletAction
{
	private static final long serialVersionUID = 1L;
	/**
	 * Line separator chosen in the constructor: "\n" by default, "\r\n" when OPT_BB_EXP_SETTING is
	 * anything other than "0".
	 */
	private String			 lineSign				 = "\n";
	// 对照信息
	private String[][] compareInformation;
	// 国库代表机构代码值
	private String gkCode = "";
	// 国库版本选项值
	private String pbsVersion = "";
	// 导出规则ID
	private String ioRuleId = "";
	// 流水码长度
	private int flowDigit = 0;
	// 起始代码
	private String customePrefix = "";
	
	//调整排序
	private String orderBy=" order by CO_CODE, B_ACC_CODE, OUTLAY_CODE";		
	/**
	 * Separator from the rule's IO_SEPATATOR column, set by execute(Map), which falls back to ","
	 * when the rule has none.
	 */
	private String fileSplitSign=null;
	private String sSetting=null;
	/**
	 * Raw isAgent request parameter; "1" swaps the export rule, and for CP_AI it chooses both the
	 * formatter and the counter column to raise.
	 */
	private String isAgent=null;
	
	/**
	 * Reads the system options once per instance, so options changed later are not seen by an
	 * existing action.
	 */
	public ExportAction()
	{
		gkCode = GeneralFunc.getOption("OPT_CP_PBI_T_CODE");		
		pbsVersion = GeneralFunc.getOption("OPT_CP_PBI_BS_VER");
		ioRuleId = GeneralFunc.getOption("OPT_CP_PBI_OUTRULE");
		customePrefix = GeneralFunc.getOption("OPT_CP_PBI_PREFIX");

		// Only the prefix is normalised from null; the other option values are kept exactly as
		// returned.
		if (customePrefix == null)
			customePrefix = "";
		
		sSetting=GeneralFunc.getOption("OPT_BB_EXP_SETTING");
		// Any setting other than "0" selects CRLF line endings.
		if(!sSetting.equals("0"))
			lineSign="\r\n";
	}
	
	/**
	 * Servlet entry: collects the request parameters into a map, runs the single or list export,
	 * stores the markup through wrapResultStr with "true" and returns "success". The pagetype
	 * parameter must be present, because equalsIgnoreCase is called on it.
	 */
	public String execute(HttpServletRequest request, HttpServletResponse response) throws BusinessException
	{
		Map map = new HashMap();
		String compo = request.getParameter("compo"),
			   id = request.getParameter("id"),
			   userId = request.getParameter("userID"),
			   sysDate = request.getParameter("sysDate"),
			   transDate = request.getParameter("transDate"),
			   pageType = request.getParameter("pagetype");
		isAgent = request.getParameter("isAgent");
		// ioRuleId is a field, so after an agent request the agent rule stays in force for any
		// later call on this instance.
		if("1".equals(isAgent))
		{
			ioRuleId = GeneralFunc.getOption("OPT_CP_PBI_OUTRULE_AGENT");
		}
		
		String exportData = "";
		
		map.put("compo", compo);
		map.put("id", id);		
		map.put("userID", userId);
		map.put("sysDate", sysDate);
		map.put("transDate", transDate);		
			
		// "edit" (any case) exports one bill whose id is in "id"; every other page type treats
		// "id" as a comma-separated list of bill ids.
		if(pageType.equalsIgnoreCase("edit"))
		{
			exportData = execute(map);
		}
		else
		{			
			exportData = listExecute(map);
		}
		
		resultstring = wrapResultStr("true", exportData);
		return "success";
	}
	
	/**
	 * Exports one bill. Steps in order: reserve a record key; validate the rule; load the
	 * comparison table and separator; fix the flow-code width; map compo to table details; insert
	 * the record; read back its file name; format the file; raise EXP_TIMES; read the new count;
	 * wrap everything in one file element.
	 */
	public String execute(Map map) throws BusinessException
	{

		BAPub baPub = new BAPub();
		
		String compo = (String)map.get("compo"),
			   id = sqlText((String)map.get("id")),
			   transDate = sqlText((String)map.get("transDate")),
			   date = "",
			   userId = sqlText((String)map.get("userID"));
		NumTool numTool = new NumTool();
		// The record key is taken before any check; a call that later fails gives the number back
		// (the bean runs execute in one transaction).
		String mainPk = numTool.getNo("MA_CP_EXP_RECORD", "EXP_RECORD_ID", new TableData());
		
		// Export cannot proceed without a rule id; the error tells the user to configure it in
		// system options.
		if (ioRuleId.equals(""))
			throw new BusinessException("没有得到导出规则，请先在系统选项中进行设置。", null);
		
		// 得到国库对照信息
		compareInformation = baPub.getCompareInformation(ioRuleId);
		
		// 得到导出文件的分隔符
		fileSplitSign = this.getSplitFileSign(ioRuleId);
		// A rule with no separator defaults to a comma.
		if(fileSplitSign == null)
			fileSplitSign = ",";
		
		//根据国库版本的选项值得到流水码的长度: 国库2.0版本为2位; 国库3.0版本为4位
		if (pbsVersion.equals("20"))
		{
			flowDigit = 2;
		}
		else if (pbsVersion.equals("30"))
		{
			flowDigit = 4;
		}
		else
		{
			throw new BusinessException("错误的国库银行系统版本选项值。", null);
		}
		// 从transDate中取值
		String nd = String.valueOf(Integer.parseInt(transDate.split("-")[0]));
		// 表有明显差异的信息设定
		String billIdField = "",
			   billTable = "",
			   remark = "",
			   operType="",// 操作编码
			   expType = "";
		// Each compo maps to a bill table, its id column, a remark, an operation code and an
		// export type. A compo matching no branch leaves all five strings empty.
		if (compo.equals("BB_DCLI"))
		{
			billIdField = "PAY_CLEAR_BILL_ID";
			billTable = "CP_PAY_CLEAR_BILL";
			remark = "直接支付汇总清算额度通知单";
			operType="01";
			expType = "01";
		}
		else if (compo.equals("BB_ACLI"))
		{
			billIdField = "PLAN_CLEAR_BILL_ID";
			billTable = "CP_PLAN_CLEAR_BILL";
			remark = "授权支付汇总清算额度通知单";
			operType="02";
			expType = "02";
		}
		else if (compo.equals("BB_ACLLI"))
		{
			billIdField = "PLAN_CLEAR_BILL_ID";
			billTable = "CP_PLAN_CLEAR_BILL";
			remark = "授权支付汇总清算额度注销通知单";
			operType="02";
			expType = "02";
		}
		else if (compo.equals("BB_ACLRI"))
		{
			billIdField = "PLAN_CLEAR_BILL_ID";
			billTable = "CP_PLAN_CLEAR_BILL";
			remark = "授权支付汇总清算额度恢复通知单";
			operType="02";
			expType = "02";
		}
		else if (compo.equals("BB_DMV"))
		{
			billIdField = "PAY_TRANSFER_VOU_ID";
			billTable = "CP_PAY_TRANSFER_VOU";
			remark = "直接支付申请划退款凭证";
			// This operType is not a literal. It is an SQL fragment that closes the surrounding
			// quote and inserts a decode on the bill's CP_ADJUST_CODE, so the code is chosen per
			// row: '100' gives '25', '200' gives '26', anything else gives 'xx'. Inside expFileSql
			// it becomes `|| '' || decode(...) || '' || '0'`.
			operType="' || decode(CP_ADJUST_CODE, '100', '25', '200', '26', 'xx') || '";
			expType = "03";
		}
		else if (compo.equals("BB_AMV"))
		{
			billIdField = "PAY_TRANSFER_VOU_ID";
			billTable = "CP_PAY_TRANSFER_VOU";
			remark = "授权支付申请划退款凭证";
			operType="' || decode(CP_ADJUST_CODE, '100', '27', '200', '28', 'xx') || '";
			expType = "04";
		}
		else if (compo.equals("CP_AI"))
		{
			billIdField = "PLAN_AGENT_BILL_ID";
			billTable = "CP_PLAN_AGENT_BILL";
			remark = "授权支付额度通知单";
			operType="02";
			expType = "02";
		}
		else if (compo.equals("BB_AVC"))
		{
			billIdField = "CP_VOUCHER_ID";
			billTable = "CP_VOUCHER";
			remark = "授权支付凭证";
			operType="' || decode(CP_ADJUST_CODE, '100', '29', '200', '30', 'xx') || '";
			expType = "05";
		}
		// makeFileText reads these two keys, so they must be in the map before it is called.
		map.put("billTableName", billTable);
		map.put("billTableIdField", billIdField);
			
		StringBuffer fieldCodes = new StringBuffer();
		// Column order must match the value list of the INSERT...SELECT below, position by
		// position; a column added here needs a value added there.
		fieldCodes.append("EXP_RECORD_ID, IO_RULE_ID, ND, EXP_TYPE, BILL_ID")
				  .append(", RAL_BILL1_ID, RAL_BILL2_ID, RAL_BILL3_ID, OP_TRADING_CODE, EXD1_OP_TRADING_CODE, EXD2_OP_TRADING_CODE")
				  .append(", EXD3_OP_TRADING_CODE, EXP_DATE, EXP_GROUP_ID, EXP_OPERATOR_ID, EXP_MONEY, EXD1_EXP_MONEY")
				  .append(", EXD2_EXP_MONEY, EXD3_EXP_MONEY, REMARK, EXP_FILE, EXP_FIELDKEY_NAME1, EXP_FIELDKEY_VALUE1")
				  .append(", EXP_FIELDKEY_NAME2, EXP_FIELDKEY_VALUE2, EXP_FIELDKEY_NAME3, EXP_FIELDKEY_VALUE3")
			      .append(", EXP_FIELDKEY_VALUE4, EXP_FIELDKEY_NAME4, IS_VALID");
		//取流水码
		StringBuffer expGroupIdSql = new StringBuffer();
		// Scalar subquery for the flow code. It takes the highest numeric EXP_GROUP_ID among
		// records of this export type dated transDate, uses 0 when none exist, adds 1 and
		// left-pads with zeros to flowDigit. Example: a maximum of 7 with width 4 gives "0008"; no
		// records gives "0001". Oracle lpad cuts longer values to the width, so 100 at width 2
		// becomes "10".
		expGroupIdSql.append("(select lpad(nvl((select max(to_number(EXP_GROUP_ID)) from MA_CP_EXP_RECORD")
					.append(" where EXP_TYPE='")
					.append(expType)			
					.append("' and to_date(to_char(EXP_DATE,'yyyy-mm-dd'),'yyyy-mm-dd') = to_date('")
					.append(transDate)
					.append("','yyyy-mm-dd')), 0) + 1, ").append(flowDigit).append(", '0') from dual)");
		
		StringBuffer expFileSql=new StringBuffer();
		
		// File name = database Sysdate as yyyymmdd + flow code + operation code + '0'. Example:
		// flow "0008" with operType "01" gives yyyymmdd followed by "0008010". The day is the
		// database date, while the flow count is keyed on transDate.
		expFileSql.append("(to_char(Sysdate,'yyyymmdd') || ")	//年月日
				  .append(expGroupIdSql ).append(" || '").append(operType).append("' || '0')");
		
		//初始化'额度通知单'导出记录
		StringBuffer sql = new StringBuffer();
		// INSERT...SELECT from the bill table copies BILL_ID from the bill's own id column, so an
		// id that matches no bill inserts nothing. OP_TRADING_CODE is fixed at '01', amounts at 0
		// and IS_VALID at '1'; nd is inserted unquoted as a number.
		sql.append("insert into MA_CP_EXP_RECORD (")
				.append(fieldCodes).append(")")
				.append("select '")
				.append(mainPk).append("','")
				.append(ioRuleId).append("',")
				.append(nd).append(",'")
				.append(expType).append("'")
				.append(",").append(billIdField)
				.append(",null,null,null,'01','0',null,null")		// RAL_BILL1_ID, RAL_BILL2_ID, RAL_BILL3_ID, OP_TRADING_CODE,
																	// 	EXD1_OP_TRADING_CODE, EXD2_OP_TRADING_CODE, EXD3_OP_TRADING_CODE
				.append(",to_date('")
				.append(transDate)			// EXP_DATE
				.append("','yyyy-mm-dd')")
				.append(",").append(expGroupIdSql)			// EXP_GROUP_ID
				.append(",'").append(userId)		// EXP_OPERATOR_ID
				.append("',0,0,0,0,'")				// EXP_MONEY, EXD1_EXP_MONEY, EXD2_EXP_MONEY, EXD3_EXP_MONEY				
				.append(remark).append("'")			// REMARK 		
				.append(",").append(expFileSql)			// EXP_FILE
				.append(",null,null,null,null,null,null,null,null,'1'")		// EXP_FIELDKEY_NAME1, EXP_FIELDKEY_VALUE1, ...
				.append(" from ").append(billTable)
				.append(" where ").append(billIdField)
				.append("='").append(id).append("'");		
		Tool.executeSQL(sql.toString());						
		
		sql.setLength(0);
		//获得导出文件名
		sql.append("select ").append(fieldCodes)
			.append(" from MA_CP_EXP_RECORD")
			.append(" where EXP_RECORD_ID='")
			.append(mainPk)
			.append("'");
		// The file name was computed inside the database, so the new row is read back to learn it.
		Hashtable h = Tool.getSingleResult(sql.toString());
		String exportFileName = Tool.getFieldStringValue(h, "EXP_FILE");
		
		//设置导出次数并生成导出文件内容
		String exportFileData = makeFileText(map);
		
		// The counter treats null as 0 and links the bill to the new record. It runs after
		// makeFileText, so formatting still sees the pre-update row.
		sql.setLength(0);
		sql.append("update ").append(billTable)
			.append(" set EXP_TIMES=nvl(EXP_TIMES, 0)+1, EXP_RECORD_ID='")
			.append(mainPk).append("' where ")
			.append(billIdField).append("='")
			.append(id)
			.append("'");
		Tool.executeSQL(sql.toString());
		
		sql.setLength(0);
		sql.append("select EXP_TIMES from ").append(billTable)
			.append(" where ").append(billIdField)
			.append("='").append(id).append("'");
		// The count is re-read rather than computed in Java, so the reported value is whatever the
		// update left in the table.
		String exportTimes = Tool.getSingleFieldValue(sql.toString(), "EXP_TIMES", "得到导出次数时出错。");
		
		StringBuffer sbResult = new StringBuffer();		
		// Wraps one file element carrying the record key, file name and export count, with the
		// formatted text as its body.
		sbResult.append("<root>\r\n")
				.append("< file EXP_RECORD_ID='").append(mainPk).append("' FILE_NAME='")
				.append(exportFileName).append("' EXP_TIMES='").append(exportTimes).append("' >")
				.append(exportFileData)
				.append("< /file>\r\n")
				.append("</root>");
		
		return sbResult.toString();		
	}

	/**
	 * Exports several bills whose ids arrive comma-separated, possibly quoted. For the three
	 * authorised clearing compos under version "30", the whole job is handed to ExportBaData.
	 * Otherwise version "20" writes one file per bill, and version "30" writes one file per
	 * voucher-date group.
	 */
	public String listExecute(Map map) throws BusinessException
	{
		ExportBaData baExptDat = new ExportBaData();
		BAPub baPub = new BAPub();
		StringBuffer resultData = new StringBuffer("<root>\r\n");
		
		String compo = (String)map.get("compo"),
			   billIds = (String)map.get("id"),
			   sysDate = (String)map.get("sysDate"),
			   transDate = (String)map.get("transDate"),
			   date = "",
			   userId = (String)map.get("userID");
		
		// Same rule check as the single path. No separator is loaded here, and flowDigit is set
		// only inside the version branches.
		if (ioRuleId.equals(""))
			throw new BusinessException("没有得到导出规则，请先在系统选项中进行设置。", null);
		
		// 得到国库对照信息
		compareInformation = baPub.getCompareInformation(ioRuleId);

		// 从transDate中取值
		String nd = String.valueOf(Integer.parseInt(transDate.split("-")[0]));
		// 表有明显差异的信息设定
		String billIdField = "",
			   billTable = "",
			   remark = "",
			   operType="",// 操作编码
			   expType = "";
		if (compo.equals("BB_DCLI"))
		{
			billIdField = "PAY_CLEAR_BILL_ID";
			billTable = "CP_PAY_CLEAR_BILL";
			remark = "直接支付汇总清算额度通知单";
			operType="01";//直接支付汇总清算额度通知单
			expType = "01";
		}
		else if (compo.equals("BB_ACLI"))
		{
			billIdField = "PLAN_CLEAR_BILL_ID";
			billTable = "CP_PLAN_CLEAR_BILL";
			remark = "授权支付汇总清算额度通知单";
			operType="02";//授权支付汇总清算额度通知单
			expType = "02";
			
			// Parameter bundle for exportACLIListData. Under version "30" its result is returned
			// at once; for other versions the branch falls through to the generic per-version code
			// below.
			TableData paramsData = new TableData();
			paramsData.setField("expType", expType);
			paramsData.setField("expDate", transDate);
			paramsData.setField("expOperator", userId);
			paramsData.setField("remark", remark);
			paramsData.setField("nd", nd);
			paramsData.setField("operType", operType);
			paramsData.setField("billIds", billIds);
			if(pbsVersion.equalsIgnoreCase("30")){
				return baExptDat.exportACLIListData(paramsData);
			}
		}
		else if (compo.equals("BB_ACLLI"))
		{
			billIdField = "PLAN_CLEAR_BILL_ID";
			billTable = "CP_PLAN_CLEAR_BILL";
			remark = "授权支付汇总清算额度注销通知单";
			operType="02";
			expType = "02";
			
			TableData paramsData = new TableData();
			paramsData.setField("expType", expType);
			paramsData.setField("expDate", transDate);
			paramsData.setField("expOperator", userId);
			paramsData.setField("remark", remark);
			paramsData.setField("nd", nd);
			paramsData.setField("operType", operType);
			paramsData.setField("billIds", billIds);
			if(pbsVersion.equalsIgnoreCase("30")){
				return baExptDat.exportACLIListData(paramsData);
			}
		}
		else if (compo.equals("BB_ACLRI"))
		{
			billIdField = "PLAN_CLEAR_BILL_ID";
			billTable = "CP_PLAN_CLEAR_BILL";
			remark = "授权支付汇总清算额度恢复通知单";
			operType="02";
			expType = "02";
			
			TableData paramsData = new TableData();
			paramsData.setField("expType", expType);
			paramsData.setField("expDate", transDate);
			paramsData.setField("expOperator", userId);
			paramsData.setField("remark", remark);
			paramsData.setField("nd", nd);
			paramsData.setField("operType", operType);
			paramsData.setField("billIds", billIds);
			if(pbsVersion.equalsIgnoreCase("30")){
				return baExptDat.exportACLIListData(paramsData);
			}
		}
		else if (compo.equals("BB_DMV"))
		{
			billIdField = "PAY_TRANSFER_VOU_ID";
			billTable = "CP_PAY_TRANSFER_VOU";
			remark = "直接支付申请划退款凭证";
			operType="' || decode(CP_ADJUST_CODE, '100', '25', '200', '26', 'xx') || '";
			expType = "03"; //直接支付申请划退款凭证
		}
		else if (compo.equals("BB_AMV"))
		{
			billIdField = "PAY_TRANSFER_VOU_ID";
			billTable = "CP_PAY_TRANSFER_VOU";
			remark = "授权支付申请划退款凭证";
			operType="' || decode(CP_ADJUST_CODE, '100', '27', '200', '28', 'xx') || '";	   
			expType = "04"; //授权支付申请划退款凭证
		}
		else if (compo.equals("CP_AI"))
		{
			billIdField = "PLAN_AGENT_BILL_ID";
			billTable = "CP_PLAN_AGENT_BILL";
			remark = "授权支付额度通知单";
			operType="02";
			expType = "02";
		}
		else if (compo.equals("BB_AVC"))
		{
			billIdField = "CP_VOUCHER_ID";
			billTable = "CP_VOUCHER";
			remark = "授权支付凭证";
			operType="' || decode(CP_ADJUST_CODE, '100', '29', '200', '30', 'xx') || '";	   
			expType = "05";
			
			TableData paramsData = new TableData();
			paramsData.setField("expType", expType);
			paramsData.setField("expDate", transDate);
			paramsData.setField("expOperator", userId);
			paramsData.setField("remark", remark);
			paramsData.setField("nd", nd);
			paramsData.setField("operType", operType);
			paramsData.setField("billIds", billIds);
		}
		// Needed by makeFileText, which is called once per bill below.
		map.put("billTableName", billTable);
		map.put("billTableIdField", billIdField);
			
		StringBuffer fieldCodes = new StringBuffer();
		fieldCodes.append("EXP_RECORD_ID, IO_RULE_ID, ND, EXP_TYPE, BILL_ID")
				  .append(", RAL_BILL1_ID, RAL_BILL2_ID, RAL_BILL3_ID, OP_TRADING_CODE, EXD1_OP_TRADING_CODE, EXD2_OP_TRADING_CODE")
				  .append(", EXD3_OP_TRADING_CODE, EXP_DATE, EXP_GROUP_ID, EXP_OPERATOR_ID, EXP_MONEY, EXD1_EXP_MONEY")
				  .append(", EXD2_EXP_MONEY, EXD3_EXP_MONEY, REMARK, EXP_FILE, EXP_FIELDKEY_NAME1, EXP_FIELDKEY_VALUE1")
				  .append(", EXP_FIELDKEY_NAME2, EXP_FIELDKEY_VALUE2, EXP_FIELDKEY_NAME3, EXP_FIELDKEY_VALUE3")
			      .append(", EXP_FIELDKEY_VALUE4, EXP_FIELDKEY_NAME4, IS_VALID");
		
		// One NumTool and one empty TableData supply a fresh record key for every bill in the
		// loops.
		NumTool numTool = new NumTool();
		TableData table1 = new TableData(); 
		
		
		// Parameters for BAPub's group-number lookup; billIds carries the raw list as received.
		TableData paramsData = new TableData();
		paramsData.setField("expType", expType);
		paramsData.setField("expDate", transDate);
		paramsData.setField("expOperator", userId);
		paramsData.setField("remark", remark);
		paramsData.setField("nd", nd);
		paramsData.setField("operType", operType);
		paramsData.setField("billIds", billIds);
		
		// Under version "20" the width value is set, but group numbers come from BAPub rather than
		// the SQL subquery.
		if (pbsVersion.equals("20"))
		{
			//根据国库版本调整流水码长度
			flowDigit = 2;
			
			// Starting point of the chain; each bill advances it once.
			String maxGroup = baPub.getMaxExpGroupId(paramsData);
			
			
			//国库2.0中导出时每条记录把流水号递增1
			StringBuffer expFileSql=new StringBuffer();
			// Each list entry becomes its own record and its own file element; quotes around an id
			// are stripped below.
			String[] billIdList = billIds.split(",");
			
			for (int i = 0, len = billIdList.length; i < len; i++)
			{
				// The next group number is derived from the previous one and stored back, so
				// consecutive bills get consecutive numbers within one call.
				String expGroupId = baPub.getRightGroupId(maxGroup);
				maxGroup =expGroupId;
				
				String billIdValue = billIdList[i].replaceAll("'", ""),
					   billId = sqlText(billIdValue),
					   mainPk = numTool.getNo("MA_CP_EXP_RECORD", "EXP_RECORD_ID", table1);

				//到Sysdate
				expFileSql.setLength(0);
				// Same name layout as the single path, but the group number is a precomputed
				// literal, not a subquery.
				expFileSql.append("(to_char(Sysdate,'yyyymmdd') || ")	//年月日
				  		  .append("'").append(sqlText(expGroupId)).append("' || '")
				  		  .append(operType)	
				  		  .append("' || '0')");

				// 生成导出记录
				StringBuffer sql = new StringBuffer();
				// Same INSERT...SELECT as the single path, with EXP_GROUP_ID taken from the
				// chained literal.
				sql.append("insert into MA_CP_EXP_RECORD (")
						.append(fieldCodes).append(")")
						.append("select '")
						.append(mainPk).append("','")
						.append(ioRuleId).append("',")
						.append(nd).append(",'")
						.append(expType).append("'")
						.append(",").append(billIdField)
						.append(",null,null,null,'01','0',null,null")		// RAL_BILL1_ID, RAL_BILL2_ID, RAL_BILL3_ID,
																			// OP_TRADING_CODE, EXD1_OP_TRADING_CODE, EXD2_OP_TRADING_CODE, EXD3_OP_TRADING_CODE
						.append(",to_date('")
						.append(sqlText(transDate))			// EXP_DATE
						.append("','yyyy-mm-dd')")
						.append(",'").append(sqlText(expGroupId))			// EXP_GROUP_ID
						.append("','").append(sqlText(userId))		// EXP_OPERATOR_ID
						.append("',0,0,0,0,'")				// EXP_MONEY, EXD1_EXP_MONEY, EXD2_EXP_MONEY, EXD3_EXP_MONEY				
						.append(remark).append("'")			// REMARK 		
						.append(",").append(expFileSql)			// EXP_FILE
						.append(",null,null,null,null,null,null,null,null,'1'")		// EXP_FIELDKEY_NAME1, EXP_FIELDKEY_VALUE1, ...
						.append(" from ").append(billTable)
						.append(" where ").append(billIdField)
						.append("='").append(billId).append("'");		
				Tool.executeSQL(sql.toString());						
				
				sql.setLength(0);
				//获得导出文件名
				sql.append("select ").append(fieldCodes)
					.append(" from MA_CP_EXP_RECORD")
					.append(" where EXP_RECORD_ID='")
					.append(mainPk)
					.append("'");
				Hashtable h = Tool.getSingleResult(sql.toString());
				String exportFileName = Tool.getFieldStringValue(h, "EXP_FILE");

				// Overwrites "id" in the caller's map so makeFileText formats the current bill;
				// after the loop the map holds the last id.
				map.put("id", billIdValue);
				String exportFileData = makeFileText(map);
				
				sql.setLength(0);
				// Raises EXP_TIMES and links the bill to its record. Unlike the single path, the
				// count is not reported back.
				sql.append("update ").append(billTable)
					.append(" set EXP_TIMES=nvl(EXP_TIMES, 0)+1, EXP_RECORD_ID='")
					.append(mainPk).append("' where ")
					.append(billIdField).append("='")
					.append(billId)
					.append("'");
				Tool.executeSQL(sql.toString());
				
				resultData.append("< file EXP_RECORD_ID='").append(mainPk).append("' FILE_NAME='")
					.append(exportFileName).append("' >")
					.append(exportFileData)
					.append("< /file>\r\n");
			}
		}
		else if (pbsVersion.equals("30"))
		{
			//根据国库版本调整流水码长度
			flowDigit = 4;
			
			//是否按凭证日期分组
			String isGroupByDate = GeneralFunc.getOption("OPT_DCLI_ISGROUP_BYCDATE");
			//求导出的凭证的ID集合，按照凭证日期分组，在各分组中分别生成导出数据
			StringBuffer getBillIdAndDateSql = new StringBuffer();
			
			// With option N and compo BB_DCLI, each bill row is read with its own id, so every
			// bill forms a separate file. Otherwise distinct voucher dates (as text) define the
			// groups.
			if(isGroupByDate.equalsIgnoreCase("N") && compo.equalsIgnoreCase("BB_DCLI"))
			{
				getBillIdAndDateSql.append("select CDATE,").append(billIdField);
			}
			else
				getBillIdAndDateSql.append("select distinct TO_CHAR(CDATE,'YYYY-MM-DD') CDATE");
			
			// For CP_AI the distinct rows also carry the bill id itself, which is the id column,
			// so each CP_AI bill forms its own group.
			if( "CP_AI".equals(compo)){
				getBillIdAndDateSql.append(" ,co_code,plan_agent_bill_id ");
			}
			
			// sqlTextList re-quotes every id, so the IN list is valid whether or not the incoming
			// ids were already quoted.
			getBillIdAndDateSql.append(" from ").append(billTable)
				.append(" where ").append(billIdField)
				.append(" in (").append(sqlTextList(billIds)).append(")");

			// One iteration, and one file element, per group row.
			ArrayList<Hashtable> datesList = Tool.getListResult(getBillIdAndDateSql.toString());
			for (int i = 0, len = datesList.size(); i < len; i++)
			{
				Hashtable datesTable = datesList.get(i);
				// 取凭证日期值
				String cdate = Tool.getDateFieldStringValue(datesTable, "CDATE"),billIdsByCdate ="";
				
				// In per-bill mode the group's id list is just that bill's id.
				if(isGroupByDate.equalsIgnoreCase("N") && compo.equalsIgnoreCase("BB_DCLI"))
				{
					billIdsByCdate = Tool.getFieldStringValue(datesTable, billIdField);
				}
				else
				{
					// Otherwise collects, already quoted, the ids among the requested bills whose
					// CDATE falls on this group's day. Joined with commas, e.g. "'A','B'".
					getBillIdAndDateSql.setLength(0);
					getBillIdAndDateSql.append("select ''''||").append(billIdField).append("||'''' from ").append(billTable)
							.append(" where to_date(to_char(CDATE, 'yyyy-mm-dd'), 'yyyy-mm-dd')=to_date('")
							.append(sqlText(cdate)).append("', 'yyyy-mm-dd')")
							.append(" and ").append(billIdField)
							.append(" in (").append(sqlTextList(billIds)).append(")");
							
					// Narrows the CP_AI group to the bill that produced this row.
					if( "CP_AI".equals(compo)){
						String coCode = Tool.getFieldStringValue(datesTable, "CO_CODE");
						String planAgentBillId = Tool.getFieldStringValue(datesTable, "PLAN_AGENT_BILL_ID");
						
						getBillIdAndDateSql.append(" and co_code ='").append(sqlText(coCode)).append("'");
						getBillIdAndDateSql.append(" and plan_agent_bill_id ='").append(sqlText(planAgentBillId)).append("'");
					}

					billIdsByCdate = Tool.getListResultAsString(getBillIdAndDateSql.toString(), ",");
				}
				
				
				
				//求流水码
				StringBuffer expGroupIdSql = new StringBuffer();
				// Same flow-code subquery as the single path, counted over records dated
				// transDate.
				expGroupIdSql.append("(select lpad(nvl((select max(to_number(EXP_GROUP_ID)) from MA_CP_EXP_RECORD")
							.append(" where EXP_TYPE='")
							.append(expType)			
							.append("' and to_date(to_char(EXP_DATE,'yyyy-mm-dd'),'yyyy-mm-dd') = to_date('")
							.append(sqlText(transDate))
							.append("','yyyy-mm-dd')), 0) + 1, ").append(flowDigit).append(", '0') from dual)");
				
				//Sysdate-> 编制日期
				StringBuffer expFileSql = new StringBuffer();
				// Here the date part comes from the sysDate request parameter, parsed as
				// yyyy-mm-dd, not from the database clock.
				expFileSql.append("(to_char(to_date('").append(sqlText(sysDate)).append("','yyyy-mm-dd'),'yyyymmdd') || ")	//年月日
						  .append(expGroupIdSql)
						  .append(" || '").append(operType)
						  .append("' || '0')");
				
				StringBuffer tmpSql = new StringBuffer();
				// Evaluates group number and file name once, before any insert for the group. The
				// subquery counts MA_CP_EXP_RECORD rows, so inserting first would raise the number
				// for later bills; computing it once gives all bills in the group the same number
				// and name.
				tmpSql.append("select ").append(expGroupIdSql.toString()).append(" EXP_GROUP_ID,")
						.append(expFileSql.toString()).append(" EXP_FILE")
						.append(" from ").append(billTable)
						.append(" where ").append(billIdField)
						.append(" in (").append(sqlTextList(billIdsByCdate)).append(")");

				Hashtable expInfoOT = Tool.getSingleResult(tmpSql.toString());
				String expGroupId = Tool.getFieldStringValue(expInfoOT, "EXP_GROUP_ID"),
					   exportFileName = Tool.getFieldStringValue(expInfoOT, "EXP_FILE");
				
				// One file element per group; its record id is empty because several records share
				// it.
				resultData.append("< file EXP_RECORD_ID='").append("").append("' FILE_NAME='")
								.append(exportFileName).append("' >");
					
				String[] billIdList = billIdsByCdate.split(",");
				for (int j = 0; j < billIdList.length; j++)
				{
					// Strips the quotes added by the grouping query, then escapes the id for the
					// literals below.
					String billIdValue = billIdList[j].replaceAll("'", ""),
						   billId = sqlText(billIdValue),
						   mainPk = numTool.getNo("MA_CP_EXP_RECORD", "EXP_RECORD_ID", table1); 
						   
					
					// 生成导出记录									
					StringBuffer sql = new StringBuffer();
					// Stores the group's shared number and file name as literals rather than
					// recomputing them.
					sql.append("insert into MA_CP_EXP_RECORD (")
							.append(fieldCodes).append(")")
							.append("select '")
							.append(mainPk).append("','")
							.append(ioRuleId).append("',")
							.append(nd).append(",'")
							.append(expType).append("'")
							.append(",").append(billIdField)
							.append(",null,null,null,'01','0',null,null")		// RAL_BILL1_ID, RAL_BILL2_ID, RAL_BILL3_ID,
																				// OP_TRADING_CODE, EXD1_OP_TRADING_CODE, EXD2_OP_TRADING_CODE, EXD3_OP_TRADING_CODE
							.append(",to_date('")
							.append(sqlText(transDate))
							.append("','yyyy-mm-dd')")
							.append(",").append("'").append(sqlText(expGroupId)).append("'")
							.append(",'").append(sqlText(userId)).append("'")
							.append(",0,0,0,0,'")
							.append(remark).append("'")			// REMARK 		
							.append(",").append("'").append(sqlText(exportFileName)).append("'")
							.append(",null,null,null,null,null,null,null,null,'1'")		// EXP_FIELDKEY_NAME1, EXP_FIELDKEY_VALUE1
							.append(" from ").append(billTable)		
							.append(" where ").append(billIdField)
							.append("='").append(billId).append("'");													
					Tool.executeSQL(sql.toString());									

					// Mutates the caller's map so makeFileText formats this bill.
					map.put("id", billIdValue);
					String exportFileData = makeFileText(map);
					
					// 设置导出记录ID
					sql.setLength(0);
					sql.append("update ").append(billTable)
							.append(" set EXP_RECORD_ID='").append(mainPk).append("'");
					
					// CP_AI bills not exported with isAgent "0" (including a missing isAgent)
					// raise EXP_AGENT_TIMES; all other cases raise EXP_TIMES.
					if( "CP_AI".equals(compo) && !"0".equals(isAgent)){
						sql.append(", EXP_AGENT_TIMES=nvl(EXP_AGENT_TIMES, 0)+1 ");
					}else{
						sql.append(", EXP_TIMES=nvl(EXP_TIMES, 0)+1 ");
					}
					sql.append(" where ").append(billIdField)
						.append("='").append(billId).append("'");
					Tool.executeSQL(sql.toString());
							
					// Each bill's text is appended into the group's single file element.
					resultData.append(exportFileData);
				}
				resultData.append("< /file>\r\n");
			}
		}
		else
		{
			// Reached only after the rule check; nothing has been inserted on this path.
			throw new BusinessException("错误的国库银行系统版本选项值。", null);
		}
		resultData.append("</root>");
		
		return resultData.toString();
	}

	/**
	 * Formats one bill. It reads the bill row and its detail rows, then picks a formatter by
	 * compo. The detail table is derived from the bill table name: CP_PAY_CLEAR_BILL becomes
	 * CP_PAY_CLEAR_LIST, and CP_PAY_TRANSFER_VOU becomes CP_PAY_TRANSFER_LIST. billTableName and
	 * billTableIdField must already be in the map.
	 */
	public String makeFileText(Map map) throws BusinessException
	{
		String compo = (String)map.get("compo"),
			   id = sqlText((String)map.get("id")),
			   billTable = (String)map.get("billTableName"),
			   listTable = billTable.replaceAll("_BILL", "_LIST"),
			   billIdField = (String)map.get("billTableIdField");
				
		// CP_VOUCHER also contains "_VOU" (at index 2) and would become CP_LISTCHER, so the next
		// check must follow this one.
		if(billTable.indexOf("_VOU")>0)
			listTable = billTable.replaceAll("_VOU", "_LIST");
		
		// Vouchers keep their detail rows in the voucher table itself.
		if(billTable.equalsIgnoreCase("CP_VOUCHER"))
			listTable = billTable;
		
		StringBuffer fileTextBuf = new StringBuffer();		
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ").append(billTable)
			.append(" where ").append(billIdField)
			.append("='").append(id).append("'");
		// The bill row is passed whole to the formatter.
		Hashtable billData = Tool.getSingleResult(sql.toString());
		
		sql.setLength(0);
		// Every detail table must have the orderBy columns, since the ORDER BY clause is applied
		// to all of them.
		sql.append("select * from ").append(listTable)
			.append(" where ").append(billIdField)
			.append("='").append(id).append("' ")
			.append(orderBy);
		ArrayList listData = Tool.getListResult(sql.toString());
		
		// A compo matching no branch yields an empty string.
		if (compo.equals("BB_DCLI"))
		{
			ExportDCLIFormatData dcliFormatData = new ExportDCLIFormatData();
			fileTextBuf.append( dcliFormatData.getFormatData(billData, listData));
		}
		else if (compo.equals("BB_ACLI"))
		{
			ExportACLIFormatData dcliFormatData = new ExportACLIFormatData();
			fileTextBuf.append( dcliFormatData.getFormatData(billData, listData));
		}
		else if (compo.equals("BB_ACLLI"))
		{
			ExportACLIFormatData dcliFormatData = new ExportACLIFormatData();
			fileTextBuf.append( dcliFormatData.getFormatData(billData, listData));
		}
		else if (compo.equals("BB_ACLRI"))
		{
			ExportACLIFormatData dcliFormatData = new ExportACLIFormatData();
			fileTextBuf.append( dcliFormatData.getFormatData(billData, listData));
		}
		else if (compo.equals("BB_DMV"))
		{
			ExportDMVFormatData dmvFormatData = new ExportDMVFormatData();
			fileTextBuf.append(dmvFormatData.getFormatData(billData, listData));
		}
		else if (compo.equals("BB_AMV"))
		{
			ExportAMVFormatData amvFormatData = new ExportAMVFormatData();
			fileTextBuf.append(amvFormatData.getFormatData(billData, listData));
		}
		else if (compo.equals("CP_AI"))
		{
			// With isAgent "0", CP_AI uses the clearing-notice formatter. Otherwise the agent
			// formatter gets the comparison table loaded by the caller, and detail rows are
			// replaced by CP_PLAN_AGENT_RELATION rows, each with a BI_TRACK_ID found through
			// DP_DETAIL's balance id.
			if("0".equals(isAgent)){
				ExportACLIFormatData dcliFormatData = new ExportACLIFormatData();
				fileTextBuf.append( dcliFormatData.getFormatData(billData, listData));
			}else{
				ExportAIFormatData aiFormatData = new ExportAIFormatData();
				aiFormatData.setCompareInformation(compareInformation);
				StringBuffer querySql = new StringBuffer();
				querySql.append("SELECT MASTER.*,(SELECT BI_TRACK_ID FROM BI_TRACK A WHERE A.TARGET_BALANCE_ID=(SELECT BI_BALANCE_ID FROM DP_DETAIL  B WHERE B.DP_DETAIL_ID = MASTER.DP_DETAIL_ID)) AS BI_TRACK_ID FROM CP_PLAN_AGENT_RELATION "
						+ " MASTER");
				querySql.append(" WHERE plan_agent_bill_id='");
				querySql.append(id).append("'");
				listData = Tool.getListResult(querySql.toString().toString());
				fileTextBuf.append(aiFormatData.getFormatData(billData, listData));
			}
		}
		else if (compo.equals("BB_AVC"))
		{
			ExportAVCFormatData avcFormatData = new ExportAVCFormatData();
			fileTextBuf.append(avcFormatData.getFormatData(billData, listData));
		}
		return fileTextBuf.toString();
	}
	
	/**
	 * SQL字符串常量中的单引号转义
	 */
	private static String sqlText(String value)
	{
		// Doubles single quotes so the value fits inside an SQL string literal, e.g. a'b becomes
		// a''b. Null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 将逗号分隔的ID列表转换为带引号的SQL常量列表
	 */
	private static String sqlTextList(String values)
	{
		// Null input gives null, which would be appended into the SQL as the text "null".
		if (values == null)
			return null;
		String[] items = values.split(",");
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < items.length; i++)
		{
			if (i > 0)
				buf.append(",");
			// Each item is trimmed, stripped of existing quotes, escaped and requoted. Example:
			// "A, 'B'" becomes 'A','B'.
			buf.append("'").append(sqlText(items[i].trim().replaceAll("'", ""))).append("'");
		}
		return buf.toString();
	}

	/**
	 * 得到导出文件的分隔符
	 */
	private String getSplitFileSign(String outRuleId){
		String result = null;
		// Uses a bound parameter for the rule id. Returns null when the query yields no value; a
		// non-string column value would fail the cast.
		Object value = DBHelper.queryOneValue(DAOFactory.getDataSource(), "select IO_SEPATATOR from MA_CP_IO_RULE where io_rule_id=?", new String[]{outRuleId});
		if(null!=value){
			result = (String)value;
		}
		
		return result;
	}

}
