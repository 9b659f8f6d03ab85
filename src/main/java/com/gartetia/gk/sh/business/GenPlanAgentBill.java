/*
 * Builds authorised-payment quota notices from selected expenditure-plan detail rows and writes
 * them in one pass. execute narrows the caller's detail IDs to one bank and fund-code prefix and
 * finds their distinct MONTH values. For each month it draws a new bill ID and number, runs four
 * INSERT ... SELECT statements (list, master bill, relation, sub-bill), then an UPDATE that stamps
 * the bill ID onto DP_DETAIL. The private builders read instance fields that execute sets first:
 * year, user, current bill ID and number, month value, placeholder list and grouping columns.
 * Detail IDs travel either as bound ? parameters or as a quoted literal list such as 'A1','B2'.
 */
package com.gartetia.gk.sh.business;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.Pub;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class GenPlanAgentBill {

	public static final Logger log = Logger.getLogger(GenPlanAgentBill.class);

	/**
	 * Fetched at the start of execute; the builders that query through ds depend on that having
	 * happened first.
	 */
	private DataSource ds;

	/**
	 * Taken from field svUserID and bound as INPUTOR_ID on the master bill.
	 */
	private String inputorId;
	/**
	 * Year as parsed digits; it is concatenated straight into several statements and bound in
	 * others, so it must be set before any builder runs.
	 */
	private String nd;
	/**
	 * Reassigned on each month pass and read directly by insertCpPlanAgentBill rather than passed
	 * to it.
	 */
	private String billId;
	private String billNo;
	/**
	 * Holds "?,?,?" with one ? per ID in execute's params list, or '' when there are none;
	 * getGroupData and getDetailIds splice it in and bind params in the same order.
	 */
	private StringBuffer dpDetailIds = new StringBuffer();
	/**
	 * Set on each pass from the bill-element configuration; insertCpPlanAgentDBill reads this
	 * field and groupNameFields for its GROUP BY.
	 */
	private String groupCodeFields;
	private String groupLevelCodeFieldAliases;
	private String groupNameFields; // 分组的值的名称
	private String groupNameFieldSqls;
	/**
	 * The single column notices are split on; the month query groups by it and getDetailIds
	 * compares against it.
	 */
	private static String groupFields = "MONTH"; // 分组的字段
	/**
	 * Current month value from the group query; it must be set before getDetailIds binds it.
	 */
	private String groupFieldsValue = null;

	/**
	 * First matching bank-balance row; execute uses only its BANK_CODE, which seeds the numbering
	 * context.
	 */
	private Map bankInfo = null;

	public GenPlanAgentBill() {

	}

	/**
	 * td must carry svUserID and svNd, customerFilter holds the bank number then the fund code,
	 * and dpDetailIds is a quoted comma list of candidate IDs. Each statement goes through
	 * DBHelper.executeUpdate on its own; this method makes no transaction calls itself.
	 */
	public String execute(String[] customerFilter, TableData td,
			String dpDetailIds) throws BusinessException {
		this.ds = DAOFactory.getDataSource();
		inputorId = td.getFieldValue("svUserID");
		nd = td.getFieldValue("svNd");
		// trim() is needed because Long.parseLong rejects spaces; " 012 " becomes "12", and a
		// non-numeric year throws before anything is written.
		if (nd != null) {
			// 年度为数值，统一为数字形式后再参与语句的拼接
			nd = String.valueOf(Long.parseLong(nd.trim()));
		}

		// 先获得顶端过滤的条件
		String bankNo = customerFilter[0];
		String fundCode = customerFilter[1]; 

		bankInfo = getBankInfo(bankNo, fundCode);

		NumTool numTool = new NumTool();
		// 1．得到记录的ID
		Iterator itor = getDpDetailId(bankNo, fundCode, dpDetailIds).iterator();
		// IDs are added in the same order as the ? marks appended beside them, because the two are
		// always passed together.
		ArrayList params = new ArrayList();
		while (itor.hasNext()) {
			if (this.dpDetailIds.length() > 0) {
				this.dpDetailIds.append(",");
			}
			this.dpDetailIds.append("?");
			params.add((String) itor.next());
		}
		// With no IDs the list becomes '' so IN ('') stays valid SQL and matches nothing, while
		// params stays empty.
		if (this.dpDetailIds.length() == 0)
			this.dpDetailIds.append("''");

		// 2．按月份分组生成授权支付额度通知单
		Iterator groupItor = getGroupData(params).iterator();
		TableData ctd = new TableData();
		String insertCpPlanAgentListSql = "";
		String insertCpPlanAgentBillSql = "";
		String insertCpPlanAgentRelationSql = "";
		String insertCpPlanAgentDBillSql = "";
		String updateDpDetailSql = "";
		ArrayList insertBillParams = null;
		ArrayList updateParams = null;
		String tmpStr = "";
		// ND and the agent bank code form the NumTool context for both numbers on every pass.
		ctd.setField("ND", nd);
		ctd.setField("AGENT_BANK_CODE", (String) bankInfo.get("BANK_CODE"));// 把授权代理银行的信息返回到单据中

		while (groupItor.hasNext()) {
			// A new ID and number are drawn per month, so each month yields its own bill.
			billId = numTool.getNo("CP_AI", "PLAN_AGENT_BILL_ID", ctd); // 单据ID
			billNo = numTool.getNo("CP_AI", "BILL_NO", ctd); // 单据号
			groupFieldsValue = ((TableData) groupItor.next()).getFieldValue(groupFields);
			// tmpStr is the quoted literal list of this month's IDs, e.g. 'A1','B2'; every
			// statement below is limited to it.
			tmpStr = getDetailIds(params);

			// 查询授权支付通知单所要求的分组字段
			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			sb
					.append(
							"select ELEMENT_CODE,LEVEL_CTRL from MA_CP_BILL_ELEMENT where BILL_TYPE_CODE='052' and ND=")
					.append(nd).append(" and DEC_FLAG=1");
			// These configuration rows decide the grouping columns of the list and sub-bill
			// inserts; the query runs again on each pass with the same arguments.
			List cpBillElementInfo = Tool.getListResult(sb.toString());

			// 目录编码组成一个字符串
			StringBuffer groupCodeFields = new StringBuffer();
			// 分级编码组成一个字符串
			StringBuffer groupLevelCodeFields = new StringBuffer();
			// 分级编码的别名
			StringBuffer groupLevelCodeFieldAliases = new StringBuffer();

			Hashtable hm1 = null;
			int len = cpBillElementInfo.size();
			for (int i = 0; i < len; i++) {
				hm1 = (Hashtable) cpBillElementInfo.get(i);
				groupCodeFields.append(",").append(
						(String) hm1.get("ELEMENT_CODE"));

				// Any LEVEL_CTRL other than "0" goes through Tool.field2level, once without and
				// once with the alias flag; "0" keeps the raw code in both lists.
				if (!(((String) hm1.get("LEVEL_CTRL")).equals("0"))) {// 该字段有分级控制
					groupLevelCodeFields
							.append(",")
							.append(
									Tool.field2level((String) hm1
											.get("ELEMENT_CODE"),
											(String) hm1.get("LEVEL_CTRL"),
											false));
					groupLevelCodeFieldAliases
							.append(",")
							.append(
									Tool.field2level((String) hm1
											.get("ELEMENT_CODE"),
											(String) hm1.get("LEVEL_CTRL"),
											true));
				} else { // 没有分级控制
					groupLevelCodeFields.append(",").append(
							(String) hm1.get("ELEMENT_CODE"));
					groupLevelCodeFieldAliases.append(",").append(
							(String) hm1.get("ELEMENT_CODE"));
				}
			}

			// substring(1) drops the leading comma; at least one configuration row is required,
			// since substring(1) on an empty buffer throws.
			this.groupCodeFields = groupCodeFields.substring(1);
			this.groupLevelCodeFieldAliases = groupLevelCodeFieldAliases
					.substring(1);
			this.groupNameFields = Tool.array2string(Tool
					.code2name(this.groupCodeFields.split(","), true), ",",
					true);
			// The name SQL is built for alias "tt", matching the Tt alias of the inner query in
			// insertCpPlanAgentList, as unquoted identifiers ignore case.
			this.groupNameFieldSqls = Tool.array2string(Tool.code2nameSql(
					this.groupCodeFields.split(","), "" + nd, "tt", true,
					true), ",", true);
			insertCpPlanAgentListSql = insertCpPlanAgentList(
					this.groupCodeFields, this.groupNameFields,
					this.groupNameFieldSqls, billId,
					this.groupLevelCodeFieldAliases, tmpStr);

			// The list and master-bill queries select only details whose PLAN_AGENT_BILL_ID is
			// still null.
			DBHelper.executeUpdate(ds, insertCpPlanAgentListSql, null);

			insertBillParams = new ArrayList();
			insertCpPlanAgentBillSql = insertCpPlanAgentBill(tmpStr, bankNo,
					fundCode, insertBillParams);
			DBHelper.executeUpdate(ds, insertCpPlanAgentBillSql,
					insertBillParams.toArray());

			// 2.3支出分配单与授权支付额度通知单的关系表(即，直接从支出分配单下处理)
			insertCpPlanAgentRelationSql = insertCpPlanAgentRelation(billId,
					tmpStr);
			DBHelper.executeUpdate(ds, insertCpPlanAgentRelationSql, null);
			// 2.4授权支付额度通知单与分银行账号下的支出分配单的关系表
			insertCpPlanAgentDBillSql = insertCpPlanAgentDBill(billId, tmpStr);
			DBHelper.executeUpdate(ds, insertCpPlanAgentDBillSql, null);

			// 3.更新支出方案明细的授权支付通知单ID
			updateParams = new ArrayList();
			// Runs last because it fills PLAN_AGENT_BILL_ID, the column the list and master-bill
			// queries require to be null.
			updateDpDetailSql = updateDpDetail(billId, tmpStr, updateParams);
			DBHelper
					.executeUpdate(ds, updateDpDetailSql, updateParams.toArray());

			groupCodeFields.setLength(0);
			groupLevelCodeFields.setLength(0);
			groupLevelCodeFieldAliases.setLength(0);

		}

		// 返回生成信息
		StringBuffer result = new StringBuffer();
		// The same success text is returned whatever the number of months, including none.
		result.append("<return success=\"true\">");
		result.append("生成授权支付额度通知单成功");
		result.append("</return>");

		return result.toString();
	}

	/**
	 * Keeps only candidate IDs found in V_DP_SH_EXP_DP_DETAIL for the bank and fund prefix, in
	 * query order. Each input element loses one character at each end, so "'7','9'" binds 7 and 9;
	 * an element shorter than two characters makes substring throw.
	 */
	public List getDpDetailId(String bankNo, String fundCode, String dpDetailIds)
			throws BusinessException {
		StringBuffer sql = new StringBuffer();
		ArrayList params = new ArrayList();
		String[] tmpStrs = dpDetailIds.split(",");

		sql.append(" SELECT DP_DETAIL_ID FROM V_DP_SH_EXP_DP_DETAIL WHERE ");
		sql.append(" BANK_NO = ?").append("");
		params.add(bankNo);
		
		sql.append(" AND FUND_CODE LIKE ?");
		// A fund code "01" becomes LIKE '01%', matching every code that starts with it.
		params.add(fundCode+"%");

		// 依次加入过滤条件
		sql.append(" AND DP_DETAIL_ID IN (");
		for (int i = 0; i < tmpStrs.length; i++) {
			if (i > 0) {
				sql.append(",");
			}
			sql.append("?");
			params.add(tmpStrs[i].substring(1, tmpStrs[i].length() - 1));
		}
		sql.append(")");

		Iterator itor = DBHelper
				.queryToDelta(ds, sql.toString(), params.toArray()).iterator();
		Object key = null;
		List resultList = new ArrayList();
		while (itor.hasNext()) {
			key = ((TableData) itor.next()).getFieldValue("DP_DETAIL_ID");
			resultList.add(key);
		}
		return resultList;
	}

	/**
	 * 2.2.1 生成授权支付通知单
	 * 
	 * @param dpDetailIds
	 * @param bankNo
	 * @param fundCode
	 * @param params 接收语句中的绑定参数
	 * @return
	 * @throws BusinessException
	 */
	private String insertCpPlanAgentBill(String dpDetailIds, String bankNo,
			String fundCode, ArrayList params) throws BusinessException {
		// The sum covers the same unassigned details and is pasted in as a Double's text, so an
		// nvl result of 1500 appears as 1500.0.
		StringBuffer sb = new StringBuffer();
		Double sumMoney = new Double(getPlanAgentBillSumMoney(dpDetailIds));
		// 得到银行账号的关联信息
		
		
		Map bankMap = getBankInfo(bankNo, fundCode);
		
		// 保存代理银行账号的信息
		String reBankCode = (String) bankMap.get("RECE_BANK_CODE");
		// These fields come from a second getBankInfo call with execute's arguments and are
		// concatenated into the select list as quoted literals.
		String reBankName = (String) bankMap.get("RECE_BANK_NAME");
		String preAccCode = (String) bankMap.get("PAY_ACC_CODE");
		String preAccName = (String) bankMap.get("PAY_ACC_NAME");
		String preAccNo = (String) bankMap.get("PAY_ACC_NO");
		String peyBankCode = (String) bankMap.get("PAY_BANK_CODE");
		String peyBankName = (String) bankMap.get("PAY_BANK_NAME");
		String peyBankNo = (String) bankMap.get("PAY_BANK_NO");
		String reBankNode = (String) bankMap.get("RECE_BANKNODE_NO");

		// 授权支付额度通知单主表
		sb
				.append(
						"insert into CP_PLAN_AGENT_BILL (PLAN_AGENT_BILL_ID,BILL_NO,ND,PLAN_MONTH,PROC_DATE,CDATE,FUND_CODE,FUND_NAME")
				.append(
						",CP_ADJUST_CODE,A_STATUS_CODE,SUM_MONEY,INPUTOR_ID,BILL_TYPE,IS_VALID,IS_CREATE_CO_BILL,IS_CREATE_CLEAR_BILL")
				.append(
						",AGENT_BANK_CODE,AGENT_BANK_NAME,PAY_ACC_CODE,PAY_ACC_NAME,PAY_ACC_NO,PAY_BANK_CODE,PAY_BANK_NAME,PAY_BANK_NO,BANKNODE_CODE) ")
				.append(
						" select '" + billId + "' BILL_ID,'" + billNo
								+ "' BILL_NO," + nd
								+ " ND,max(MONTH),to_date(to_char"
								+ "(sysdate,'yyyy-mm-dd'),'yyyy-mm-dd') PROC_DATE")
				.append(
						",to_date(to_char(sysdate,'yyyy-mm-dd'),'yyyy-mm-dd') CDATE,"
								+ "?" + ",").append(
						"decode(" + "?"
								+ ",0,'预算内','预算外')").append(
						",'100' CP_ADJUST_CODE,'3' A_STATUS_CODE," + sumMoney
								+ " SUM_MONEY,? INPUTOR_ID")
				.append(
						",'1' BILL_TYPE,'Y' IS_VALID,'0' IS_CREATE_CO_BILL,'0' IS_CREATE_CLEAR_BILL")
				.append(
						",'" + reBankCode + "','" + reBankName + "','"
								+ preAccCode + "','" + preAccName + "','"
								+ preAccNo + "','" + peyBankCode + "','"
								+ peyBankName + "','" + peyBankNo + "','"
								+ reBankNode + "'")
				.append(
						" from V_DP_DETAIL_FOR_ALL where")
				.append(
						" PLAN_AGENT_BILL_ID is null and Plan_Agent_Dbill_Id is null and ND="
								+ nd).append(" AND DP_DETAIL_ID in(")// 授权
																		// 过滤选择的
																		// 记录
				.append(dpDetailIds).append(") ");
		// Bind order matches the three ? marks: FUND_CODE, the decode giving '预算内' when the fund
		// code equals 0 and '预算外' otherwise, then INPUTOR_ID.
		params.add(fundCode);
		params.add(fundCode);
		params.add(inputorId);

		// The select aggregates with max(MONTH) and has no GROUP BY, so it yields exactly one row;
		// one master row is inserted per call even when no detail qualifies, with PLAN_MONTH then
		// null.
		return sb.toString();
	}

	/**
	 * 2.2.2 生成授权支付通知单字表
	 * 
	 * @param billId
	 * @param dpDetailIds
	 * @return
	 */
	private String insertCpPlanAgentDBill(String billId, String dpDetailIds) {
		// ROWNUM is appended to this prefix, giving IDs uid-1, uid-2 and so on that line up with
		// SEQU.
		String newkey4 = Pub.getUID();

		StringBuffer sb = new StringBuffer();
		// One row per combination of configured codes and names, project and agent bank node;
		// other detail columns collapse through max, and SUM(NVL(CUR_MONEY,0)) counts a null
		// amount as 0. Account fields come from V_CP_PAY_IF for the detail's company with account
		// type '04', also wrapped in max.
		sb
				.append(
						"insert into CP_PLAN_AGENT_DBILL "
								+ "(PLAN_AGENT_DBILL_ID,PLAN_AGENT_BILL_ID,SEQU,CO_CODE,CO_NAME,B_ACC_CODE,B_ACC_NAME")
				.append(
						",PROJECT_CODE,PROJECT_NAME,AGENT_BANKNODE_CODE,AGENT_BANKNODE_NAME,AGENT_BANKNODE_NO,ORG_CODE,ORG_NAME,OUTLAY_CODE,OUTLAY_NAME")
				.append(
						",FUND_CODE,FUND_NAME,ORIGIN_CODE,ORIGIN_NAME,PAYOUT_CODE,PAYOUT_NAME,MANAGE_CODE,MANAGE_NAME,ND,PROJECT_TYPE_CODE,PROJECT_TYPE_NAME")
				.append(
						",MONEY,CO_ACC_CODE,CO_ACC_NAME,CO_ACC_NO) ")
				.append(
						"select "
								+ newkey4
								+ "||'-'||Rownum dbillId,billId,Rownum,CO_CODE,CO_NAME,B_ACC_CODE,B_ACC_NAME,PROJECT_CODE,PROJECT_NAME")
				.append(
						",AGENT_BANKNODE_CODE,AGENT_BANKNODE_NAME,AGENT_BANKNODE_NO,ORG_CODE,ORG_NAME,OUTLAY_CODE,OUTLAY_NAME")
				.append(
						",FUND_CODE,FUND_NAME,ORIGIN_CODE,ORIGIN_NAME,PAYOUT_CODE,PAYOUT_NAME,MANAGE_CODE,MANAGE_NAME,ND")
				.append(
						",PROJECT_TYPE_CODE,PROJECT_TYPE_NAME,MONEY,BANK_ACC_CODE,BANK_ACC_NAME,BANK_ACC_NO from")
				.append(
						"(select '"
								+ billId
								+ "' billId,CO_CODE,CO_NAME,B_ACC_CODE,B_ACC_NAME,PROJECT_CODE,PROJECT_NAME")
				.append(
						",AGENT_BANKNODE_CODE,AGENT_BANKNODE_NAME,AGENT_BANKNODE_NO")
				.append(
						",max(ORG_CODE) ORG_CODE,max(ORG_NAME) ORG_NAME,max(OUTLAY_CODE) OUTLAY_CODE,max(OUTLAY_NAME) OUTLAY_NAME,max(FUND_CODE) FUND_CODE,max(FUND_NAME) FUND_NAME")
				.append(
						",max(ORIGIN_CODE) ORIGIN_CODE,max(ORIGIN_NAME) ORIGIN_NAME,max(PAYOUT_CODE) PAYOUT_CODE")
				.append(
						",max(PAYOUT_NAME) PAYOUT_NAME,max(MANAGE_CODE) MANAGE_CODE,max(MANAGE_NAME) MANAGE_NAME,"
								+ nd + " ND,max(PROJECT_TYPE_CODE) PROJECT_TYPE_CODE")
				.append(
						",max(PROJECT_TYPE_NAME) PROJECT_TYPE_NAME,SUM(NVL(CUR_MONEY,0)) MONEY,max((select BANK_ACC_CODE from V_CP_PAY_IF where  co_code=d.co_code and acco_type='04' )) BANK_ACC_CODE ")
				.append(
						",max((select BANK_ACC_NAME from V_CP_PAY_IF where  co_code=d.co_code and acco_type='04' )) BANK_ACC_NAME")
				.append(
						",max((select BANK_ACC_NO from V_CP_PAY_IF where  co_code=d.co_code and acco_type='04' )) BANK_ACC_NO ")
				.append(
						"from V_DP_DETAIL_FOR_BANK_NO d where ")// 视图
																	// 过滤选择的
																	// 记录
				.append("DP_DETAIL_ID in (" + dpDetailIds + ")").append(
						"and  PAYTYPE_CODE='0202' And upper(IS_VALID) ='1'"
								+ " And (A_STATUS_CODE = '3' OR A_STATUS_CODE = '5') And DP_IS_CARRYDOWN ='0' group by ")
				.append(groupCodeFields).append(",").append(groupNameFields)
				.append(
						",PROJECT_CODE,PROJECT_NAME ,AGENT_BANKNODE_CODE,AGENT_BANKNODE_NAME,AGENT_BANKNODE_NO)");

		return sb.toString();
	}

	/**
	 * 插入
	 * 
	 * @return
	 */
	private String insertCpPlanAgentList(String groupCodeFields,
			String groupNameFields, String groupNameFieldSqls, String billId,
			String groupLevelCodeFieldAliases, String dpDetailIds) {
		// ROWNUM is appended to this prefix for the list row IDs and also fills SEQU.
		String uid = Pub.getUID();
		StringBuffer sql = new StringBuffer();
		// One row per group of element codes. MONEY totals CUR_MONEY, MONEY1 takes rows whose
		// MANAGE_CODE starts with '01' (substr position 0 reads as 1), and MONEY2 only MANAGE_CODE
		// exactly '02'. A detail with MANAGE_CODE '0103' and CUR_MONEY 50 adds 50 to MONEY and
		// MONEY1 and 0 to MONEY2.
		sql
				.append(
						"insert into CP_PLAN_AGENT_LIST (PLAN_AGENT_LIST_ID, PLAN_AGENT_BILL_ID, SEQU, MONEY,MONEY1,MONEY2,ND")
				.append(",").append(groupCodeFields).append(",").append(
						groupNameFields).append(")")
				.append(" Select " + uid + "||'-'||Rownum listId,'")
				.append(billId).append(
						"', Rownum , MONEY , MONEY1,MONEY2," + "'" + nd + "',")
				.append(groupCodeFields).append(",").append(groupNameFieldSqls)
				.append(" from(").append(" select '").append(billId).append(
						"' billId, sum(CUR_MONEY) MONEY").append(
						",SUM(DECODE(substr(MANAGE_CODE,0,2), '01',CUR_MONEY,0)) MONEY1")
				.append(
						",SUM(DECODE(MANAGE_CODE, '02',CUR_MONEY,0)) MONEY2,")
				.append(groupLevelCodeFieldAliases)
				.append(
						" ,max((select BANK_CODE from MA_BANK_ACC where ND=d.ND and CO_CODE=d.CO_CODE AND ACCO_TYPE='04')) BANK_CODE")
				.append(" from V_DP_DETAIL_For_ALL d")
				.append(" where PLAN_AGENT_BILL_ID is null and ND=").append(nd)// 只
																				// 要
																				// 当前年度的
																				// 数据
				.append(" and DP_DETAIL_ID in (").append(dpDetailIds).append(
						") group by ").append(groupCodeFields).append(") Tt");

		return sql.toString();
	}

	/**
	 * 支出分配单与授权支付通知单关系表
	 * 
	 * @param billId
	 * @param dpDetailIds
	 * @return
	 */
	private String insertCpPlanAgentRelation(String billId, String dpDetailIds) {
		// One relation row per qualifying detail, without the PLAN_AGENT_BILL_ID filter the other
		// inserts use.
		String uid = Pub.getUID();
		StringBuffer sb = new StringBuffer();
		// Each name column is code, space and name, trimmed: code '001' with name 'Office' gives
		// '001 Office', and a null name leaves '001'.
		sb
				.append(
						"insert into CP_PLAN_AGENT_RELATION "
								+ "(PLAN_AGENT_RELATION_ID,PLAN_AGENT_BILL_ID,DP_DETAIL_ID,PROC_DATE,MONTH,CO_CODE,CO_NAME")
				.append(
						",B_ACC_CODE,B_ACC_NAME,OUTLAY_CODE,OUTLAY_NAME,PROJECT_CODE,PROJECT_NAME,CUR_MONEY)")
				.append(
						" select "
								+ uid
								+ " ||'-'|| Rownum,'"
								+ billId
								+ "',DP_DETAIL_ID,PROC_DATE,MONTH,CO_CODE,trim(CO_CODE||' '||CO_NAME) CO_NAME,B_ACC_CODE,trim(B_ACC_CODE||' '||B_ACC_NAME) B_ACC_NAME")
				.append(
						",OUTLAY_CODE,trim(OUTLAY_CODE||' '||OUTLAY_NAME) OUTLAY_NAME,PROJECT_CODE,trim(PROJECT_CODE||' '||PROJECT_NAME) PROJECT_NAME"
								+ ",CUR_MONEY from V_DP_DETAIL_FOR_ALL ")
				.append(
						" where PAYTYPE_CODE='0202' And upper(IS_VALID) ='1'"
								+ " And (A_STATUS_CODE = '3' OR A_STATUS_CODE = '5') And DP_IS_CARRYDOWN ='0'")
				.append(" and DP_DETAIL_ID in (" + dpDetailIds + ") ");

		return sb.toString();
	}

	private String updateDpDetail(String billId, String dpDetailIds,
			ArrayList params) {
		StringBuffer result = new StringBuffer();
		// The quoted list is split back into bare values: "'A1','B2'" binds A1 and B2 after
		// billId, billId and nd, and the '' list binds one empty string.
		String[] tmpStrs = dpDetailIds.split(",");

		params.add(billId);
		params.add(billId);
		params.add(nd);

		// Both the bill and sub-bill ID columns receive the same billId, and STAMP is incremented
		// on each updated row.
		result.append("update DP_DETAIL set PLAN_AGENT_BILL_ID=?").append(
				",PLAN_AGENT_DBILL_ID=? ,STAMP=STAMP+1 ").append(
				"where PLAN_AGENT_BILL_ID is null and ND=?").append(
				" and DP_DETAIL_ID in (");
		if (tmpStrs.length > 0) {
			for (int i = 0; i < tmpStrs.length; i++) {
				if (i > 0) {
					result.append(",");
				}
				result.append("?"); // 替换
				params.add(tmpStrs[i].substring(1, tmpStrs[i].length() - 1));
			}
		} else {
			result.append("?");
			params.add(dpDetailIds.substring(1, dpDetailIds.length() - 1));
		}
		result.append(") ");

		return result.toString();
	}

	/**
	 * Returns distinct MONTH values among selected details that have a company account of type
	 * '04' and no bill yet; params must pair with the ? marks in dpDetailIds.
	 */
	private Delta getGroupData(ArrayList params) {
		StringBuffer sql = new StringBuffer();
		sql.append("Select ").append(groupFields).append(
				" From DP_DETAIL D,MA_BANK_ACC M").append(
				" where M.ND=D.ND AND M.CO_CODE=D.CO_CODE AND M.ACCO_TYPE='04'")
				.append(" and DP_DETAIL_ID in (").append(
						dpDetailIds.toString()).append(") ").append(
						"and PLAN_AGENT_BILL_ID is null ").append(
						"group by ").append(groupFields);

		return getDeltaData("查询计划额度的月份", sql.toString(), params);
	}

	/**
	 * Runs the query through the DBHelper overload that takes no data source.
	 */
	private Delta getDeltaData(String mark, String str_sql, ArrayList params) {
		return DBHelper.queryToDelta(str_sql.toString(), params.toArray());
	}

	/**
	 * 条件：按月组合的月份相同的数据
	 * 
	 * @return
	 */
	private String getDetailIds(ArrayList fparams) {
		// Copies fparams so that appending the month bind leaves execute's list intact for the
		// next pass.
		StringBuffer sql = new StringBuffer();
		ArrayList params = new ArrayList();
		params.addAll(fparams);
		sql.append("Select ").append(" DP_DETAIL_ID").append(
				" From DP_DETAIL D,MA_BANK_ACC M").append(
				" where M.ND=D.ND AND M.CO_CODE=D.CO_CODE AND M.ACCO_TYPE='04'")
				.append(" and DP_DETAIL_ID in (").append(
						dpDetailIds.toString()).append(") ").append(" and ")
				.append(groupFields).append("= ?");

		params.add(groupFieldsValue);

		Object[] keys = DBHelper.queryOneColumn(ds, sql.toString(), params
				.toArray());
		StringBuffer result = new StringBuffer();
		if (keys != null) {
			int len = keys.length;
			for (int i = 0; i < len; i++) {
				if (i != 0) {
					result.append(",");
				}
				result.append("'");
				result.append(keys[i].toString());
				result.append("'");
			}
		} else {
			// A null result gives '' so the IN lists that receive it stay valid SQL.
			result.append("''");

		}
		return result.toString();
	}

	/**
	 * 求得当前的代理银行下的授权支付通知单的总金额
	 * 
	 * @param dpDetailIds
	 * @return
	 */
	private String getPlanAgentBillSumMoney(String dpDetailIds) {
		// nvl returns 0 rather than null when nothing matches; ND is bound while the ID list is
		// literal.
		StringBuffer sumMoneySql = new StringBuffer();
		sumMoneySql
				.append(
						"select nvl(sum(CUR_MONEY),0) SUM_MONEY from V_DP_DETAIL_FOR_ALL where")
				.append(
						" PLAN_AGENT_BILL_ID is null and Plan_Agent_Dbill_Id is null and ND=?")// 授权支付通知单ID为空以及字表的ID为空
				.append(" AND DP_DETAIL_ID in(").append(dpDetailIds).append(
						") ");// 授权
				// 过滤选择的
				// 记录

		return (DBHelper.queryOneValue(ds, sumMoneySql.toString(),
				new String[] { nd }).toString());
	}
	
	
	
	/**
	 * ROWNUM=1 keeps one row when several balance rows match the bank, fund prefix and year; no
	 * ordering decides which.
	 */
	private Map getBankInfo(String bankNo, String fundCode) {
			StringBuffer sql = new StringBuffer();
			sql
					.append(
							"select BANK_CODE,RECE_BANK_CODE, RECE_BANK_NAME")
					.append(
							",PAY_ACC_CODE,PAY_ACC_NAME,PAY_ACC_NO,PAY_BANK_CODE,PAY_BANK_NAME,PAY_BANK_NO,RECE_BANKNODE_NO ")
					.append(
							"from MA_CP_BANK_BAL where RECE_BANK_NO=?")
					.append(
							" and FUND_CODE like ?")// 预算内、外
					.append(
							" and ND= ? ").append(
							"and ROWNUM=1");
			return DBHelper.queryOneRow(ds, sql.toString(), new String[] { bankNo, fundCode+"%", nd });

	}

}
