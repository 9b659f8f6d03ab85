/*
 * Turns an agent payment plan bill into per-company arrival notice bills, and can undo that. For
 * generation, setCompoInfo picks the component, bill type and pay type from the request, and
 * getSourceData lists the distinct CO_CODE values of detail rows not yet assigned. For each
 * company the code runs three SQL inserts (list, bill, relation) and then marks the detail rows;
 * finally it stores the comma-joined new bill ids on the agent bill. Cancellation reads those ids
 * back, stops if checkCancelBill finds a sent notice, deletes the generated rows and resets the
 * detail rows and the agent bill. Per-call settings live in instance fields, so each entry point
 * sets them before the helpers read them.
 */
package com.gartetia.gk;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.core.dao.OracleDao;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.pub.SessionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class GkGenerateBill extends ServletAction {
	private static final long serialVersionUID = 1L;
	public static final Logger log = Logger.getLogger(GkGenerateBill.class);
	private Calendar calender = Calendar.getInstance();
	/**
	 * The year is fixed when the instance is created, not per request. It is used as ND in bill
	 * numbering, in the element lookup and in the list insert.
	 */
	private String syear = String.valueOf(calender.get(Calendar.YEAR));
	/**
	 * The agent bill being processed. generateBill sets it, and getSourceData, the SQL binds and
	 * updateDP_DETAIL read it as PLAN_AGENT_BILL_ID.
	 */
	private String sbillid;
	private DataSource ds = null;
	/**
	 * Set by setCompoInfo. "2" switches queries and updates to the DP_CD_DETAIL table and its
	 * view; any other value uses DP_DETAIL. It is also written into BILL_TYPE of each new bill.
	 */
	private String billtype;
	/**
	 * Literal written into PAYTYPE_CODE of each new bill row.
	 */
	private String payTypeCode;
	private String userid;
	private String transDate;
	/**
	 * Component key passed to NumTool when drawing bill ids and numbers.
	 */
	private String compoName;

	/**
	 * Processes the comma-separated ids in BILLIDS in order, and the reply carries only the last
	 * call's message. An exception for one id stops the ids after it. A FUN other than fgenerate
	 * or fungenerate runs nothing and still answers true with an empty message.
	 */
	public String execute(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		String sresult = "";
		String billids = request.getParameter("BILLIDS");
		String fun = request.getParameter("FUN");
		String[] arr = billids.split(",");
		if (fun.equalsIgnoreCase("fgenerate")) {
			for (int iii = 0; iii < arr.length; iii++)
				sresult = generateBill(arr[iii], request);
		} else if (fun.equalsIgnoreCase("fungenerate"))
			for (int iii = 0; iii < arr.length; iii++)
				sresult = cancelBill(arr[iii], request);
		resultstring = wrapResultStr("true", sresult);
		return "success";
	}

	public String generateBill(String billid, HttpServletRequest request) throws BusinessException {
		ds = DAOFactory.getDataSource();
		userid =(String) SessionUtils.getAttribute(request, "svUserID");
		transDate = (String) SessionUtils.getAttribute(request, "svTransDate");

		TableData td = null;
		List<String> ls = new ArrayList<String>();
		StringBuffer sBillCode = new StringBuffer();
		StringBuffer sBillCol = new StringBuffer();
		StringBuffer sSql = new StringBuffer();

		sbillid = billid;
		// Sets billtype, compoName and payTypeCode, which getSourceData and every SQL builder
		// below read.
		setCompoInfo(request);
		Delta deDP_dp_detail = getSourceData();
		// No unassigned detail rows for this agent bill means there is nothing to generate, or it
		// was already generated.
		if (deDP_dp_detail.isEmpty()) {
			throw new BusinessException("没有要生成到帐通知单的用款计划或者该单据已经生成到帐通知单！");
		}

		Iterator it = deDP_dp_detail.iterator();
		OracleDao dao = (OracleDao) ApplusContext.getBean("baseDao");
		try {
			while (it.hasNext()) {
				// Each company gets a fresh bill id drawn with an empty TableData. Its bill number
				// is drawn with ND set to syear.
				String insb = getNo(compoName, "PLAN_CO_BILL_ID", new TableData());
				td = new TableData();
				td.setField("ND", syear);
				String billno = getNo(compoName, "BILL_NO", td);
				// Collected ids are joined after the loop and stored on the agent bill.
				ls.add(insb);
				String coCode = ((TableData) it.next()).getFieldValue("CO_CODE");

				// Element configuration for bill type 054 in year syear. Each row adds its code to
				// sBillCode and one item to sBillCol and sSql. LEVEL_CTRL other than "0" goes
				// through Tool.field2level (false for sBillCol, true for sSql); "0" uses the code
				// as is.
				Delta elementInfo = getElementInfo("054");
				for (Iterator<TableData> iterator = elementInfo.iterator(); iterator.hasNext();) {
					TableData eleInfoTd = iterator.next();

					sBillCode.append(",").append(eleInfoTd.getFieldValue("ELEMENT_CODE"));

					if (!eleInfoTd.getFieldValue("LEVEL_CTRL").equals("0")) {
						sBillCol.append(",")
								.append(Tool.field2level(eleInfoTd.getFieldValue("ELEMENT_CODE"),
										eleInfoTd.getFieldValue("LEVEL_CTRL"), false));
						sSql.append(",")
								.append(Tool.field2level(eleInfoTd.getFieldValue("ELEMENT_CODE"),
										eleInfoTd.getFieldValue("LEVEL_CTRL"), true));
					} else {
						sBillCol.append(",").append(eleInfoTd.getFieldValue("ELEMENT_CODE"));
						sSql.append(",").append(eleInfoTd.getFieldValue("ELEMENT_CODE"));
					}
				}

				// Every appended item starts with a comma, so this deletes exactly the first
				// character. For ",A,B", the length 4 minus the substring length 3 is 1, giving
				// "A,B". This needs at least one element row.
				sBillCode.delete(0, sBillCode.length() - sBillCode.substring(1).length());// 要素代码
				sBillCol.delete(0, sBillCol.length() - sBillCol.substring(1).length());
				sSql.delete(0, sSql.length() - sSql.substring(1).length());

				// Arguments are positional. The caller's sSql becomes the builder's sBillCol (the
				// inner select list), and the caller's sBillCol becomes sCheckCol (the inner GROUP
				// BY). The name list and the tt-based expressions are both derived from the
				// element codes.
				String sql = insertCP_PLAN_CO_LIST(sBillCode.toString(),
						Tool.array2string(Tool.code2name(sBillCode.toString().split(","), true), ",", true),
						Tool.array2string(Tool.code2nameSql(sBillCode.toString().split(","), syear, "tt", true, true),
								",", true),
						insb, sSql.toString(), coCode, sBillCol.toString());

				// Binds the agent bill id and company code to the inner query. The list rows must
				// exist first, because the bill insert sums their MONEY into SUM_MONEY.
				DBHelper.executeUpdate(ds, sql, new String[] { sbillid, coCode });

				String isql1 = insertCP_PLAN_CO_BILL(insb, billno, coCode);
				// Seven binds in placeholder order: inputor, CO_CODE, the company name lookup, the
				// three bank account lookups, and the agent bill id in the final WHERE.
				DBHelper.executeUpdate(ds, isql1,
						new String[] { userid, coCode, coCode, coCode, coCode, coCode, sbillid });

				String isql2 = insertCP_PLAN_CO_RELATION(insb, coCode);
				// Runs before updateDP_DETAIL because it selects detail rows whose PLAN_CO_BILL_ID
				// is still null.
				DBHelper.executeUpdate(ds, isql2, new String[] { sbillid, coCode });

				updateDP_DETAIL(billno, insb, coCode, dao);

				// The buffers are reused, so they are cleared before the next company.
				sBillCode.setLength(0);
				sBillCol.setLength(0);
				sSql.setLength(0);
			}

			// Example: companies given ids A and B store "A,B", the form that getPLAN_CO_BILL_ID
			// later splits on commas.
			String sPlanCoBillId = getInsb(ls);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("CO_BILL_CREATOR_ID", userid);
			map.put("CO_BILL_CREATE_DATE", Tool.getSqlDate(transDate));
			map.put("PLAN_CO_BILL_ID", sPlanCoBillId);
			map.put("PLAN_AGENT_BILL_ID", sbillid);
			dao.update("gk-javaSql.GkGenerateBill_updateCP_PLAN_AGENT_BILL", map);

			return "生成数据成功！";

		} catch (SQLException se) {
			log.error(se.getMessage(), se);
			se.printStackTrace();
			throw new BusinessException(se);

		}
	}

	/**
	 * Returns one row per distinct CO_CODE among detail rows of sbillid that are not yet tied to a
	 * company bill.
	 */
	private Delta getSourceData() {
		StringBuffer sql = new StringBuffer();
		if (billtype != "2") {
			sql.append("SELECT CO_CODE FROM DP_DETAIL WHERE PLAN_CO_BILL_ID IS NULL ");
		} else {
			sql.append("SELECT CO_CODE FROM DP_CD_DETAIL WHERE PLAN_CO_BILL_ID IS NULL ");
		}
		sql.append(" AND PLAN_AGENT_BILL_ID =? group by CO_CODE");
		Delta deTD = DBHelper.queryToDelta(sql.toString(), new String[] { sbillid });
		log.debug(new StringBuffer().append("查询授权支付额度通知单语句： ").append(sql.toString()).toString());
		return deTD;
	}

	/**
	 * Returns ELEMENT_CODE and LEVEL_CTRL for elements with DEC_FLAG 1 configured for the bill
	 * type in year syear.
	 */
	private Delta getElementInfo(String sbilltypecode) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ELEMENT_CODE,LEVEL_CTRL FROM MA_CP_BILL_ELEMENT ");
		sql.append(" WHERE BILL_TYPE_CODE=? ");
		sql.append(" AND DEC_FLAG = 1 AND ND =? ");
		Delta deMA_BILL_ELEMENT = DBHelper.queryToDelta(sql.toString(), new String[] { sbilltypecode, syear });
		log.debug(new StringBuffer().append("查询单据要素配置信息语句： ").append(sql.toString()).toString());
		return deMA_BILL_ELEMENT;
	}

	/**
	 * Builds an INSERT ... SELECT that groups unassigned view rows of one agent bill and company
	 * by the element columns, D_ATTR5 and MANAGE_CODE, summing Cur_Money. PLAN_CO_LIST_ID is
	 * today's date as yyyymmdd, then insb, then Rownum. MONEY1 keeps Money when MANAGE_CODE is 01
	 * and MONEY2 when it is 02; MONEY3 keeps Money when D_ATTR5 is Y. Otherwise each is 0. The
	 * company comes from the second bind, not from coCode.
	 */
	private String insertCP_PLAN_CO_LIST(String sBillCode, String sCtn, String sSql, String insb, String sBillCol,
			String coCode, String sCheckCol) {
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO CP_PLAN_CO_LIST (PLAN_CO_LIST_ID,PLAN_CO_BILL_ID,SEQU ,MONEY ,")
				.append("MONEY1,MONEY2,MONEY3,ND,").append(sBillCode).append(",").append(sCtn).append(")")
				.append(" Select tt.c1 || Rownum , tt.c2 , Rownum , Money ,")
				.append(
						"DECODE(MANAGE_CODE, '01', Money, 0),DECODE(MANAGE_CODE, '02', Money, 0),DECODE(D_ATTR5, 'Y', Money, 0),'")
				.append(syear).append("' ND,").append(sBillCode).append(",").append(sSql).append(" from (")
				.append(" Select to_char(sysdate,'yyyymmdd')||'").append(insb).append("' c1 , '").append(insb)
				.append("' c2 ,  Sum(Cur_Money) Money ,D_ATTR5,").append(sBillCol);

		String tempCol = "";
		// The outer DECODE reads MANAGE_CODE from tt, so the inner select adds it unless the
		// element columns already contain it. The GROUP BY always lists it.
		if (sBillCol.indexOf("MANAGE_CODE") < 0) {
			tempCol = ",MANAGE_CODE";
		}
		sql.append(tempCol);
		if (billtype != "2") {
			sql.append(" FROM V_DP_DETAIL_FOR_ALL WHERE PLAN_CO_BILL_ID IS NULL").append(" AND PLAN_AGENT_BILL_ID=?")
					.append(" AND CO_CODE=?")
					.append(" Group By ").append(sCheckCol).append(",D_ATTR5,MANAGE_CODE) tt");
		} else {
			sql.append(" FROM V_CP_DP_CD_DETAIL_FOR_ALL WHERE PLAN_CO_BILL_ID IS NULL")
					.append(" AND PLAN_AGENT_BILL_ID=?").append(" AND CO_CODE=?")
					.append(" Group By ").append(sCheckCol).append(",D_ATTR5,MANAGE_CODE) tt");
		}
		return sql.toString();
	}

	/**
	 * Copies month, fund, dates and agent bank from the agent bill row, and builds the company
	 * name as code, a space, then name. Account code, name and number come from one MA_BANK_ACC
	 * row of type 04 for the company and year. A_STATUS_CODE starts as '0'.
	 */
	private String insertCP_PLAN_CO_BILL(String insb, String billno, String coCode) {
		StringBuffer sql = new StringBuffer();
		String optionvalue = GeneralFunc.getOption("OPT_FUND_FILTER_PAYINFO");
		sql.append(" Insert Into CP_PLAN_CO_BILL ").append("( PLAN_CO_BILL_ID, BILL_NO, BILL_TYPE, ND,INPUTOR_ID,")
				.append(" PLAN_MONTH,FUND_CODE,FUND_NAME,")
				.append(" PROC_DATE,CDATE,AGENT_BANK_CODE,AGENT_BANK_NAME,")
				.append(" CO_CODE,CO_NAME,CO_ACC_CODE,CO_ACC_NAME,CO_ACC_NO,").append(" SUM_MONEY,")
				.append(" A_STATUS_CODE,PAYTYPE_CODE,REMARK)")
				.append(" Select '").append(insb).append("' , '").append(billno).append("' , ").append("'")
				.append(billtype).append("' , ND ,?,")
				.append(" PLAN_MONTH,FUND_CODE,FUND_NAME,")
				.append(" PROC_DATE,CDATE,AGENT_BANK_CODE,AGENT_BANK_NAME,").append(" ?,")
				.append(" (select co_code||' '||co_name from ma_company where co_code=?")
				.append(" and ma_company.nd=a.nd) co_name,")
				.append(" (Select Bank_Acc_Code From MA_BANK_ACC Where MA_BANK_ACC.Co_Code=?");
		// With OPT_FUND_FILTER_PAYINFO set to Y, each of the three account lookups also matches
		// the agent bill's fund code.
		if (optionvalue.equalsIgnoreCase("Y")) {
			sql.append(" AND MA_BANK_ACC.FUND_CODE=A.FUND_CODE ");
		}
		sql.append(" And MA_BANK_ACC.Nd=a.nd And Ma_Bank_Acc.ACCO_TYPE='04'And Rownum='1') Co_Acc_Code, ")
				.append(" (Select Bank_Acc_Name From MA_BANK_ACC Where MA_BANK_ACC.Co_Code=?");
		if (optionvalue.equalsIgnoreCase("Y")) {
			sql.append(" AND MA_BANK_ACC.FUND_CODE=A.FUND_CODE ");
		}
		sql.append(" And MA_BANK_ACC.Nd=a.nd And Ma_Bank_Acc.ACCO_TYPE='04'And Rownum='1') Co_Acc_Name, ")
				.append(" (Select Bank_Acc_No From MA_BANK_ACC Where MA_BANK_ACC.Co_Code=?");
		if (optionvalue.equalsIgnoreCase("Y")) {
			sql.append(" AND MA_BANK_ACC.FUND_CODE=A.FUND_CODE ");
		}
		sql.append(" And MA_BANK_ACC.Nd=a.nd And Ma_Bank_Acc.ACCO_TYPE='04'And Rownum='1') Co_Acc_No,")
				.append(" (Select NVL(Sum(Money),0) Money From CP_PLAN_CO_LIST Where PLAN_CO_BILL_ID='")
				.append(insb).append("' ) SUM_MONEY")
				.append(" , '0','").append(payTypeCode).append("',REMARK").append(" From CP_PLAN_AGENT_BILL a Where PLAN_AGENT_BILL_ID =?");
		return sql.toString();
	}

	/**
	 * Links each unassigned detail row of the agent bill and company to the new bill; the relation
	 * id is the detail id followed by insb. When billtype is "2", DP_CD_DETAIL_ID fills the
	 * DP_DETAIL_ID column.
	 */
	private String insertCP_PLAN_CO_RELATION(String insb, String coCode) {
		StringBuffer sql = new StringBuffer();
		if (billtype != "2") {
			sql.append(" Insert Into CP_PLAN_CO_RELATION (PLAN_CO_RELATION_ID,PLAN_CO_BILL_ID,DP_DETAIL_ID)")
					.append(" Select DP_DETAIL_ID||'").append(insb).append("', '").append(insb)
					.append("', DP_DETAIL_ID ").append(" From DP_DETAIL Where PLAN_CO_BILL_ID Is Null ")
					.append("And PLAN_AGENT_BILL_ID=? And CO_CODE =?");
		} else {
			sql.append(" Insert Into CP_PLAN_CO_RELATION (PLAN_CO_RELATION_ID,PLAN_CO_BILL_ID,DP_DETAIL_ID)")
					.append(" Select DP_CD_DETAIL_ID||'").append(insb).append("', '").append(insb)
					.append("', DP_CD_DETAIL_ID ").append(" From DP_CD_DETAIL Where PLAN_CO_BILL_ID Is Null ")
					.append("And PLAN_AGENT_BILL_ID=? And CO_CODE =?");
		}
		return sql.toString();
	}

	/**
	 * Passes the new bill id and number, the agent bill, the company and the detail table name to
	 * the mapped update. A SQL failure becomes a RuntimeException, which the SQLException handler
	 * in generateBill does not catch.
	 */
	private void updateDP_DETAIL(String billno, String insb, String coCode, OracleDao dao) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("PLAN_CO_BILL_ID", insb);
		map.put("PLAN_CO_BILL_NO", billno);
		map.put("PLAN_AGENT_BILL_ID", sbillid);
		map.put("CO_CODE", coCode);

		if (billtype != "2") {
			map.put("tableName", "DP_DETAIL");
		} else {
			map.put("tableName", "DP_CD_DETAIL");
		}
		try {
			dao.update("gk-javaSql.GkGenerateBill_updateDP_DETAIL", map);
		} catch (SQLException se) {
			log.error(se.getMessage(), se);
			se.printStackTrace();
			throw new RuntimeException(se.getMessage());
		}
	}

	private String getNo(String compoName, String fieldName, TableData data) {
		// A new NumTool is created for every number drawn.
		return new NumTool().getNo(compoName, fieldName, data);
	}

	/**
	 * Joins ids with commas and no trailing comma; an empty list gives an empty string.
	 */
	private String getInsb(List<String> ls) {
		Iterator<String> it = ls.iterator();
		StringBuffer brandi = new StringBuffer();
		int li = 0;
		while (it.hasNext()) {
			if (li != 0)
				brandi.append(",");
			String s = it.next();
			brandi.append(s);
			li++;
		}

		return brandi.toString();
	}

	/**
	 * The request attribute takes precedence over the parameter of the same name. BB_AI and BB_DI
	 * both give billtype 1, but with pay types 0202 and 0201. A name that matches none of the four
	 * cases leaves all three fields as they were.
	 */
	private void setCompoInfo(HttpServletRequest request) {
		String componame = (String) request.getAttribute("componame");
		if (componame == null)
			componame = request.getParameter("componame");
		if (componame.equalsIgnoreCase("BB_AI")) {
			compoName = "BB_A2AI";
			billtype = "1";
			payTypeCode = "0202";
		} else if (componame.equalsIgnoreCase("BB_ALI")) {
			compoName = "BB_AL2AI";
			billtype = "2";
			payTypeCode = "0202";
		} else if (componame.equalsIgnoreCase("BB_ARI")) {
			compoName = "BB_AR2AI";
			billtype = "3";
			payTypeCode = "0202";
		} else if (componame.equalsIgnoreCase("BB_DI")) {
			compoName = "BB_DD2AI";
			billtype = "1";
			payTypeCode = "0201";
		}
	}

	/**
	 * The check runs before any delete, so a sent notice leaves everything in place. setCompoInfo
	 * must set billtype before the detail rows are reset, because billtype chooses the DP or DPCD
	 * statement.
	 */
	public String cancelBill(String billid, HttpServletRequest request) throws BusinessException {
		ds = DAOFactory.getDataSource();
		userid = (String) SessionUtils.getAttribute(request, "svUserID");
		transDate = SessionUtils.getAttribute(request, "svTransDate");
		OracleDao dao = (OracleDao) ApplusContext.getBean("baseDao");
		StringBuffer sXml = new StringBuffer();
		String planCoBillIds = getPLAN_CO_BILL_ID(billid, dao);

		try {
			// Empty covers both no stored ids and a query failure in getPLAN_CO_BILL_ID.
			if (planCoBillIds != null && planCoBillIds.length() > 0) {
				// split drops the trailing comma added by getPLAN_CO_BILL_ID, so "A,B," yields [A,
				// B].
				List<String> planCoBillIdsList = Arrays.asList(planCoBillIds.split(","));
				checkCancelBill(planCoBillIdsList, dao);
				setCompoInfo(request);
				deleteCP_PLAN_CO_BILL(planCoBillIdsList, dao);
				deleteCP_PLAN_CO_LIST(planCoBillIdsList, dao);
				deleteCP_PLAN_CO_RELATION(planCoBillIdsList, dao);
				updateDP_DETAIL(planCoBillIdsList, dao);
				updateCancelCP_PLAN_AGENT_BILL(billid, dao);
				sXml.append("取消数据成功.");
			} else {
				throw new BusinessException("没有找到生成的授权支付入帐通知单！");
			}
		} catch (SQLException se) {
			log.error(se.getMessage(), se);
			se.printStackTrace();
			throw new BusinessException(se);
		}
		return sXml.toString();
	}

	/**
	 * Each delete and update below receives the id list under PLAN_CO_BILL_ID for its mapped
	 * statement.
	 */
	private void deleteCP_PLAN_CO_BILL(List planCoBillIdsList, OracleDao dao) throws SQLException {
		Map<String, Object> sqlMap = new HashMap<String, Object>();
		sqlMap.put("PLAN_CO_BILL_ID", planCoBillIdsList);
		dao.delete("gk-javaSql.GkGenerateBill_deleteCP_PLAN_CO_BILL", sqlMap);
	}

	private void deleteCP_PLAN_CO_LIST(List planCoBillIdsList, OracleDao dao) throws SQLException {
		Map<String, Object> sqlMap = new HashMap<String, Object>();
		sqlMap.put("PLAN_CO_BILL_ID", planCoBillIdsList);
		dao.delete("gk-javaSql.GkGenerateBill_deleteCP_PLAN_CO_LIST", sqlMap);
	}

	private void deleteCP_PLAN_CO_RELATION(List planCoBillIdsList, OracleDao dao) throws SQLException {
		Map<String, Object> sqlMap = new HashMap<String, Object>();
		sqlMap.put("PLAN_CO_BILL_ID", planCoBillIdsList);
		dao.delete("gk-javaSql.GkGenerateBill_deleteCP_PLAN_CO_RELATION", sqlMap);
	}

	private void updateDP_DETAIL(List planCoBillIdsList, OracleDao dao) throws SQLException {
		Map<String, Object> sqlMap = new HashMap<String, Object>();
		sqlMap.put("PLAN_CO_BILL_ID", planCoBillIdsList);
		// billtype "2" uses the DPCD statement; any other value uses the DP one.
		if (billtype != "2") {
			dao.update("gk-javaSql.GkGenerateBill_updateDP_DETAIL_DP", sqlMap);
		} else {
			dao.update("gk-javaSql.GkGenerateBill_updateDP_DETAIL_DPCD", sqlMap);
		}
	}

	/**
	 * An unparsable session transaction date is reported as a BusinessException before the update
	 * runs.
	 */
	private void updateCancelCP_PLAN_AGENT_BILL(String billid, OracleDao dao) throws SQLException, BusinessException {
		Map<String, Object> xdata = new HashMap<String, Object>();
		xdata.put("PLAN_AGENT_BILL_ID", billid);
		xdata.put("CO_BILL_CREATOR_ID", userid);
		try {
			xdata.put("CO_BILL_CREATE_DATE", Tool.getSqlDate(transDate));
		} catch (BusinessException be) {
			log.error("GkGenerateBill.updateCancelCP_PLAN_AGENT_BILL():transDate转换错误!", be);
			be.printStackTrace();
			throw new BusinessException("业务日期转换错误！");
		}
		dao.update("gk-javaSql.GkGenerateBill_updateCancelCP_PLAN_AGENT_BILL", xdata);
	}

	/**
	 * Reads the stored comma-joined ids and rebuilds them with a comma after each, so "A,B"
	 * becomes "A,B,". A SQLException is logged and gives an empty string, which cancelBill reports
	 * as nothing found.
	 */
	private String getPLAN_CO_BILL_ID(String billid, OracleDao dao) {
		StringBuffer planCoBillIds = new StringBuffer();
		try {
			String tempIds = (String) dao.queryForObject("gk-javaSql.GkGenerateBill_getPLAN_CO_BILL_ID", billid);
			if (tempIds != null && tempIds.length() > 0) {
				String[] ids = tempIds.split(",");
				for (int i = 0; i < ids.length; i++) {
					planCoBillIds.append(ids[i]).append(",");
				}
			}

		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			e.printStackTrace();
		}
		return planCoBillIds.toString();
	}

	/**
	 * Same dispatch as execute, but BILLIDS and FUN come from request attributes and the last
	 * message is returned. If FUN matches neither action, the result stays the failure text.
	 */
	public String gkgenerateBill(HttpServletRequest request) throws BusinessException {
		ds = DAOFactory.getDataSource();
		String sresult = "单据生成失败!";
		String billids = (String) request.getAttribute("BILLIDS");
		String fun = (String) request.getAttribute("FUN");
		String[] arr = billids.split(",");
		if (fun.equalsIgnoreCase("fgenerate")) {
			for (int iii = 0; iii < arr.length; iii++)
				sresult = generateBill(arr[iii], request);
		} else if (fun.equalsIgnoreCase("fungenerate"))
			for (int iii = 0; iii < arr.length; iii++)
				sresult = cancelBill(arr[iii], request);

		return sresult;
	}

	/**
	 * Throws if any value returned by the mapped check for these ids is anything other than null,
	 * empty, "0" or "1". The list elements are read as strings.
	 */
	public void checkCancelBill(List planCoBillIdsList, OracleDao dao) throws BusinessException, SQLException {
		Map<String, Object> sqlMap = new HashMap<String, Object>();
		sqlMap.put("PLAN_CO_BILL_ID", planCoBillIdsList);
		Iterator<String> ali = null;
		List planCoBillIds = (List) dao.queryForList("gk-javaSql.GkGenerateBill_checkCancelBill", sqlMap);
		ali = planCoBillIds.iterator();
		while (ali.hasNext()) {
			String planCoBillId = ali.next();
			if (planCoBillId != null && !planCoBillId.equalsIgnoreCase("") && !planCoBillId.equalsIgnoreCase("0")
					&& !planCoBillId.equalsIgnoreCase("1")) {
				throw new BusinessException("存在已经发送的到账通知单，不能取消生成！");
			}
		}

	}

}
