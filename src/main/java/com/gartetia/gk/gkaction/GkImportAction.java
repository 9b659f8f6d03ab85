/*
 * Turns selected import records into generated bills. For each record it loads the record row,
 * assigns bill numbers through NumTool, creates a workflow draft through ServiceFacade, and then
 * calls SP_GK_GENDATA with the assigned ids. An AS_OPTION value matched by the component name,
 * read once before the loop, chooses which numbers are assigned. An empty value numbers the
 * request's own component and table. The values 006_015, 006_015_018 and 009_011 each pick a fixed
 * set of components. The userid field is written in execute and read by getdraftNo, so execute
 * must set it first. Per-record errors are collected, not thrown, and reported in resultstring.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.AjaxAction;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.pub.ServiceFacade;
import com.gartetia.gp.pub.SessionUtils;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 联网控购申请书批量导入，根据导入数据生成申请书和付款凭证
 * 
 */
public class GkImportAction extends AjaxAction implements ServletRequestAware,
		ServletResponseAware {

	private static final Logger logger = Logger
			.getLogger(GkImportAction.class);

	private HttpServletRequest request;

	private HttpServletResponse response;

	/**
	 * Option values compared against getGenProcess's result to pick which bill sets get numbered.
	 */
	private String billtypecode006_015 = "006_015";

	private String billtypecode007_015 = "007_015";

	private String billtypecode006_015_018 = "006_015_018";

	private String billtypecode016_018 = "016_018";

	private String billtypecode006_020 = "006_020";

	private String billtypecode009_011 = "009_011";
	
	private String billtypecode004_013 = "004_013";
	
	private String billtypecode004_008_011 = "004_008_011";
	
	/**
	 * Session user id shared by execute and getdraftNo; it is reassigned on every execute call.
	 */
	private String userid = null;
	
	/**
	 * 根据选中的导入记录调用存储过程生成相应单据。
	 * 
	 * @param request
	 * @param response
	 * @return String
	 * @throws com.gartetia.gp.BusinessException
	 */
	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {

		String billids = (String) request.getAttribute("BillIds");// 页面多选后单据编号数组
		String componamenew = (String) request.getAttribute("componamenew");
		String tablenamenew = (String) request.getAttribute("tablenamenew");
		// Name of the field read from cpapplyData as the draft key, so it must be one that
		// getBillNumberFields sets for the component in use, such as CP_APPLY_ID.
		String primKey = (String) request.getAttribute("primKey");

		String fail = "";
		userid = SessionUtils.getAttribute(request, "svUserID");
		String procName = "SP_GK_GENDATA";
		// A null BillIds attribute throws NullPointerException here; "7,9" gives two records.
		String[] billIds = billids.split(",");

		String success = "";
		String errmsg = "";// 出错信息

		/* 开始执行存储过程了 */
		TableData cpapplyData = null;
		TableData cpvoucherData = null;
		TableData amapplyData = null;
		TableData amvoucherData = null;
		TableData dpdetaildate = null;
		TableData bitracktdate = null;

		// Read once before the loop, so every record in this request follows the same generation
		// path.
		String genProcess = getGenProcess(componamenew);
		
		for (int i = 0; i < billIds.length; i++) {
			boolean success_single = true;
			String cpapplyid = null;
			HashMap pMap = null;
			try {
				pMap = new HashMap();
				// 根据导入记录id查询数据，通过存储过程生成相应数据
				TableData master = getTableData(billIds[i]);
				if (success_single == true) {
					// An empty option, which is the result when no single AS_OPTION row matches,
					// numbers the request's own component and table and passes their ids straight
					// through.
					if (genProcess != null && genProcess.equals("")) {
						cpapplyData = getBillNumberFields(componamenew,
								tablenamenew, master);
						// 获得编号数据的id,进行发送
						cpapplyid = cpapplyData.getFieldValue(primKey);

						String processinstid = getdraftNo(componamenew,
								tablenamenew, cpapplyid);
						// getdraftNo turns a failed createDraft into null; throwing here sends the
						// record to the fail list before the procedure runs.
						if (processinstid == null) {
							throw new BusinessException("生成草稿失败:" + cpapplyid);
						}

						pMap.put("AG_IMPRECORDID", billIds[i]);
						pMap.put("AG_USERID", userid);
						pMap.put("AG_AMVOUCHERID", cpapplyData
								.getFieldValue("AM_VOUCHER_ID"));
						pMap.put("AG_AMAPPLYID", cpapplyData
								.getFieldValue("AM_APPLY_ID"));
						// 功能科目信息
						pMap.put("AG_DPDETAILID", cpapplyData
								.getFieldValue("DP_DETAIL_ID"));
						pMap.put("AG_CPAPPLYID", cpapplyid);
						pMap.put("AG_CPVOUCHERID", cpapplyData
								.getFieldValue("CP_VOUCHER_ID"));
						pMap.put("AG_VOU_NO", cpapplyData
								.getFieldValue("VOU_NO"));
						pMap.put("AG_INPUTGROUPID", cpapplyData
								.getFieldValue("INPUT_GROUP_ID"));
						pMap.put("AG_PROCESSINSTID", processinstid);
						pMap.put("AG_BITRACKID", cpapplyData
								.getFieldValue("BI_TRACK_ID"));
					} else {
						if (genProcess != null
								&& genProcess
										.equals(billtypecode006_015)) {

							// The 006_015 path numbers a DP_DETAIL row and a CP_APPLY row from the
							// same import record.
							dpdetaildate = getBillNumberFields("DP_EDIT_XX",
									"DP_DETAIL", master);
							cpapplyData = getBillNumberFields("CP_DA_1",
									"CP_APPLY", master);
						} else if (genProcess != null
								&& genProcess
										.equals(billtypecode006_015_018)) {

							dpdetaildate = getBillNumberFields("DP_EDIT_XX",
									"DP_DETAIL", master);
							cpapplyData = getBillNumberFields("CP_DA_1",
									"CP_APPLY", master);
							cpvoucherData = getBillNumberFields("CP_DV",
									"CP_VOUCHER", master);

						} else if (genProcess != null
								&& genProcess
										.equals(billtypecode009_011)) {
							// The 009_011 path numbers an AM_APPLY row and an AM_VOUCHER row.
							amapplyData = getBillNumberFields("AM_BPAE",
									"AM_APPLY", master);
							amvoucherData = getBillNumberFields("AM_PVM_AM",
									"AM_VOUCHER", master);
						}

						// Throws when no branch above has set cpapplyData, because its key and
						// input group id are required below.
						if (cpapplyData == null) {
							throw new BusinessException("生成流程选项未生成申请书数据:" + genProcess);
						}

						cpapplyid = cpapplyData.getFieldValue(primKey);

						String processinstid = getdraftNo(componamenew,
								tablenamenew, cpapplyid);
						if (processinstid == null) {
							throw new BusinessException("生成草稿失败:" + cpapplyid);
						}

						// Optional ids default to an empty string so the procedure receives ""
						// rather than a missing value.
						String amvoucherid = "";
						if (amvoucherData != null) {
							amvoucherid = amvoucherData
									.getFieldValue("AM_VOUCHER_ID");
						}

						String amapplyid = "";
						if (amapplyData != null) {
							amapplyid = amapplyData.getFieldValue("AM_APPLY_ID");
						}

						String dpid = "";
						if (dpdetaildate != null) {
							dpid = dpdetaildate.getFieldValue("DP_DETAIL_ID");
						}

						String cpvoucherid = "";
						if (cpvoucherData != null) {
							cpvoucherid = cpvoucherData
									.getFieldValue("CP_VOUCHER_ID");
						}
						if (cpvoucherid == null) {
							cpvoucherid = "";
						}

						// VOU_NO is set only for tables containing "_VOUCHER", so without
						// cpvoucherData the number is "".
						String voucherno = cpvoucherData == null ? "" : cpvoucherData
								.getFieldValue("VOU_NO");
						if (voucherno == null) {
							voucherno = "";
						}

						String inputgroupid = cpapplyData
								.getFieldValue("INPUT_GROUP_ID");

						String bitrackid = "";

						if (bitracktdate != null) {
							bitrackid = bitracktdate
									.getFieldValue("BI_TRACK_ID");
							if (bitrackid == null) {
								bitrackid = "";
							}
						}
						
						pMap.put("AG_IMPRECORDID", billIds[i]);
						pMap.put("AG_USERID", userid);
						pMap.put("AG_AMVOUCHERID", amvoucherid);
						pMap.put("AG_AMAPPLYID", amapplyid);
						// 功能科目信息
						pMap.put("AG_DPDETAILID", dpid);
						pMap.put("AG_CPAPPLYID", cpapplyid);
						pMap.put("AG_CPVOUCHERID", cpvoucherid);
						pMap.put("AG_VOU_NO", voucherno);
						pMap.put("AG_INPUTGROUPID", inputgroupid);
						pMap.put("AG_PROCESSINSTID", processinstid);
						pMap.put("AG_BITRACKID", bitrackid);
					}
				}

				// 部件名称
				pMap.put("AG_COMPOID", componamenew);

				((GkImportOperation) ApplusContext
						.getTransactionBean(GkImportOperation.class)).processData(procName,
						pMap);

				success_single = true;

				// Only reached when the procedure call raised no BusinessException; the generated
				// apply ids are comma-joined.
				if (i > 0) {
					success = success + "," + cpapplyid;
				} else {
					success = cpapplyid;
				}
			} catch (BusinessException be) {
				success_single = false;
				// Each failure's message is kept on its own line, and the failed record ids are
				// appended with two spaces before each.
				errmsg = errmsg + be.getMessage() + "\n";
				fail = fail + "  " + billIds[i];
				if ((i == billIds.length - 1) && (i > 0)) {
					wrapResultStr("false", errmsg);
				}
			}
		}
		
		logger.debug("生成单据编号为:\n" + success);

		// Always reported as "true"; the message carries the accumulated errors, failed record ids
		// and generated ids.
		resultstring = wrapResultStr("true", "\n如下导入记录由于" + errmsg.toString()
				+ "未生成:\n" + fail + "\n生成单据编号为:\n" + success);
		return "success";
	}

	/**
	 * Returns the first row whose IMP_RECORD_ID matches, with ORG_NAME looked up by the same org
	 * code and year; with no row it returns an empty TableData.
	 */
	private TableData getTableData(String strId) {
		TableData master = new TableData();
		StringBuffer strSql = new StringBuffer();
		strSql
				.append("SELECT MASTER.*,(SELECT ORG_NAME FROM V_CP_ORG WHERE MASTER.ORG_CODE=ORG_CODE AND MASTER.ND=ND) AS ORG_NAME FROM MA_CP_IMP_RECORD MASTER WHERE IMP_RECORD_ID=?");

		Iterator iterMaster = DBHelper.queryToDelta(strSql.toString(),
				new String[] { strId }).iterator();

		if (iterMaster.hasNext()) {
			master = (TableData) iterMaster.next();
		}

		return master;

	}

	/**
	 * Creates a workflow draft for the keyed row as the current userid and returns its process
	 * instance id, or null when createDraft throws BusinessException.
	 */
	private String getdraftNo(String componamenew, String tablenamenew,
			String keyid) {

		ServiceFacade facade = (ServiceFacade) ApplusContext
				.getBean("serviceFacade");

		String processinstid = "";
		try {
			// 发送单据获取相应的processinstid
			processinstid = facade.createDraft(componamenew, keyid,
					tablenamenew, userid);
		} catch (BusinessException e) {
			e.printStackTrace();
			processinstid = null;
		}

		return processinstid;

	}

	/**
	 * Builds a TableData holding only the numbers this component and table need, each taken from
	 * NumTool with the import record as input. INPUT_GROUP_ID is always set. For example,
	 * ("CP_DV","CP_VOUCHER") gets INPUT_GROUP_ID, VOU_NO and CP_VOUCHER_ID, while
	 * ("AM_PVM_AM","AM_VOUCHER") gets INPUT_GROUP_ID, VOU_NO and AM_VOUCHER_ID.
	 */
	private TableData getBillNumberFields(String conpoName, String tableName,
			TableData master) {
		NumTool numTool = new NumTool();

		String strvalue = "";
		TableData cpApplyData = new TableData();

		cpApplyData.setField("INPUT_GROUP_ID", numTool.getNo(conpoName,
				"INPUT_GROUP_ID", master));// 审批组号

		// 本方法用于取支付凭证号,若表名中有该关键字，则取凭证号
		if (tableName.indexOf("_VOUCHER") > 0) {
			strvalue = numTool.getNo(conpoName, "VOU_NO", master);
			cpApplyData.setField("VOU_NO", strvalue);
		}

		// 获取控购支付凭证ID
		if (tableName.equalsIgnoreCase("CP_VOUCHER")) {
			strvalue = numTool.getNo(conpoName, "CP_VOUCHER_ID", master);
			cpApplyData.setField("CP_VOUCHER_ID", strvalue);
		}

		// 获取控购申请单号
		if (conpoName.length() > 5
				&& conpoName.substring(0, 6).equalsIgnoreCase("CP_DA_")) {
			strvalue = numTool.getNo(conpoName, "CP_APPLY_ID", master);
			cpApplyData.setField("CP_APPLY_ID", strvalue);
		}

		// 生成功能科目明细表单号

		if (conpoName.equalsIgnoreCase("DP_EDIT_XX")) {
			strvalue = numTool.getNo(conpoName, "DP_DETAIL_ID", master);
			cpApplyData.setField("DP_DETAIL_ID", strvalue);
		}

		// 生成指标流水单号
		if (conpoName.equalsIgnoreCase("BI_DBI_XXX")) {
			strvalue = numTool.getNo(conpoName, "BI_TRACK_ID", master);
			cpApplyData.setField("BI_TRACK_ID", strvalue);
		}

		// 单位预算 获取单位预算编号
		if (conpoName.equalsIgnoreCase("DP_NBI_EDIT")) {
			strvalue = numTool.getNo(conpoName, "DP_DETAIL_ID", master);
			cpApplyData.setField("DP_DETAIL_ID", strvalue);
		}

		// 附加的表单号
		if (conpoName.equalsIgnoreCase("AM_BPAE")
				|| conpoName.equalsIgnoreCase("AM_PPAE")
				|| conpoName.equalsIgnoreCase("AM_WPAE")) {
			strvalue = numTool.getNo(conpoName, "AM_APPLY_ID", master);
			cpApplyData.setField("AM_APPLY_ID", strvalue);
		}

		// Every component starting with "AM_P" except AM_PPAE gets a voucher id; the length check
		// guards substring(0, 4).
		if (!conpoName.equalsIgnoreCase("AM_PPAE") && conpoName.length()>=4 &&  conpoName.substring(0, 4).equalsIgnoreCase(
						"AM_P")) {
			strvalue = numTool.getNo(conpoName, "AM_VOUCHER_ID", master);
			cpApplyData.setField("AM_VOUCHER_ID", strvalue);
		}

		return cpApplyData;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.opensymphony.webwork.interceptor.ServletRequestAware
	 * #setServletRequest(javax.servlet.http.HttpServletRequest request)
	 */
	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.opensymphony.webwork.interceptor.ServletResponseAware
	 * #setServletResponse(javax.servlet.http.HttpServletResponse response)
	 */
	public void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	public String doExecute() throws Exception {
		String rtnCode = "success";

		if (null == this.request) {
			this.request = ServletActionContext.getRequest();
			this.response = ServletActionContext.getResponse();
		}

		return execute(this.request, this.response);
	}

	/***
	 * 判断是否设置了生成流程的选项，有则返回该选项的值
	 * */
	private String getGenProcess(String billtype) {
		String genProcess = "";

		 billtype = "%" + billtype  + "%";

		StringBuffer strSql = new StringBuffer();

		strSql.append("SELECT COUNT(1) COUNTROWS FROM AS_OPTION WHERE OPT_ID LIKE ?"); 

		int countRows = 0;
		
		try {
			logger.debug("查询是否有设置生成流程的选项: " + strSql.toString());
			countRows = Integer.parseInt((String)DBHelper.queryOneRow(strSql.toString(), new String[]{billtype}).get("COUNTROWS"));
			
			// OPT_VAL is read only when exactly one option matches; zero or several matches, or an
			// SQLException, leave "" and select the default path in execute.
			if(countRows == 1){
				strSql.setLength(0);
				
				strSql.append("SELECT OPT_VAL FROM AS_OPTION WHERE OPT_ID LIKE ?"); 
				
				logger.debug("查询设置了流程选项的值: " + strSql.toString());
				genProcess = (String)DBHelper.queryOneRow(strSql.toString(), new String[]{billtype}).get("OPT_VAL");
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return genProcess;

	}
}
