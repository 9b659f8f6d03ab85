/*
 * Turns selected plan summary detail rows into payment vouchers. execute narrows the caller's
 * quoted id list to the rows of one bank and one fund-code prefix, groups the rows still without a
 * voucher by MONTH and CO_CODE, and for each group inserts list lines, one voucher header and
 * relation rows, then writes the new voucher id onto the detail rows. Per-group state is held in
 * instance fields (billId, billNo, group values, field-list buffers, planCoBillArgs) that the
 * helpers read, so the steps inside the loop must run in their given order.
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
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 功能：根据计划总单生成支付清单和支付凭证
 */
public class GenPlanCoBill  {
	public static final Logger log = Logger.getLogger(GenPlanCoBill.class);
	private Calendar calender = Calendar.getInstance();
	/**
	 * Current calendar year, taken when the object is built; used as the ND year filter in every
	 * query and as the ND value of inserted list lines.
	 */
	private String syear = String.valueOf(calender.get(Calendar.YEAR));
	private DataSource ds = null;
	private String suserid;
	//计划总单中多个支付凭证分组字段
	private static String groupFields ="MONTH,CO_CODE";
	/**
	 * Holds the current group's values in the same order as groupFields, so index 0 is MONTH and
	 * index 1 is CO_CODE; getDetailIds binds them in that order.
	 */
	private String[] agroupFieldsValue = new String[groupFields.split(",").length];
	//基础编码字段串
	private String groupCodeFields;
	//层级编码字段串
	private String groupLevelCodeFields;
	//层级编码字段别名串
	private String groupLevelCodeFieldAliases;
	//基础名称字段串
	private String groupNameFields;
	//基础名称字段sql查询串
	private String groupNameFieldSqls;
	private  StringBuffer baseCodeFields = new StringBuffer();
	
	private  StringBuffer levelCodeFields = new StringBuffer();
	
	private  StringBuffer levelCodeFieldAliases = new StringBuffer();
	//计划总单汇总明细id
	private StringBuffer dpDetailIds = new StringBuffer();	
	
	/**
	 * Set per group in execute and read by insertPlanCoBill's argument list and by getCoCode.
	 */
	private String billId = null;
	private String billNo = null;
	private String sbilltype = "1";//计划类支付凭证
	//支付凭证插入语句参数
	private ArrayList planCoBillArgs = new ArrayList();
	
	/**
     * 生成支付凭证信息
     */
	public String execute(String[] p, TableData ptdBill, String strDetailIds) throws BusinessException {
		// ds must be set before any helper runs, since the queries that pass it read this field.
		ds = DAOFactory.getDataSource();
		suserid = ptdBill.getFieldValue("svUserID");
		
		String sbankId = p[0];
		String sfundcode = p[1];//资金性质
		NumTool tool = new NumTool();
		//返回计划总单明细Id
		List aTMP = getDpDetailId(sbankId, sfundcode, strDetailIds);
		Iterator iter = aTMP.iterator();
		ArrayList pidList = new ArrayList();
		// Builds one "?" per matching id, e.g. three ids give "?,?,?", and keeps pidList in the
		// same order so getSourceData and getDetailIds can bind it to these placeholders.
		while(iter.hasNext()) {		
			if(dpDetailIds.length()>0)
				dpDetailIds.append(",");
			dpDetailIds.append("?");
			pidList.add((String) iter.next());
		}
		// With no matches the IN list becomes the quoted empty literal instead of "()", so the SQL
		// still parses and pidList binds nothing.
		if(dpDetailIds.length()==0)
			dpDetailIds.append("''");
		
		// One row per distinct MONTH, CO_CODE pair among the matched rows that have an agent bill
		// but no voucher yet; each row drives one voucher.
		Delta bills = getSourceData(pidList);
		for (Iterator iter2 = bills.iterator(); iter2.hasNext();) {
			TableData row = (TableData) iter2.next();
			//按照不同支付凭证（分组字段组合）生成所有内容
			//主键
			billId = tool.getNo("BB_A2AI", "PLAN_CO_BILL_ID", row);
			//单据编号
			billNo = tool.getNo("BB_A2AI", "BILL_NO", row);
              //获取变量组合字段的值
			String[] groupFieldList = groupFields.split(",");
			// Copies the group-by values of this row into agroupFieldsValue so getDetailIds can
			// restrict the ids to this group.
			for(int i=0;i<groupFieldList.length;i++){
				agroupFieldsValue[i] = row.getFieldValue(groupFieldList[i]);
			}			
			
			String detailIds = getDetailIds(pidList);
			getElementGroupInfo();			
			String sql = insertPlanCoList(billId, detailIds);			
			DBHelper.executeUpdate(ds, sql, null);
			//拼接BILL部分的SQL串        
			sql = insertPlanCoBill(detailIds,sbankId, sfundcode);
			// planCoBillArgs was refilled by the insertPlanCoBill call just before, and its order
			// matches the header SQL's placeholders.
			DBHelper.executeUpdate(ds, sql, planCoBillArgs.toArray());
			//拼接更新明细关系表的SQL串  
			sql = insertPlanCoRelation(billId, detailIds);
			// The relation insert must run before updateDpDetail, because both filter on
			// PLAN_CO_BILL_ID is null and the update fills that column.
			DBHelper.executeUpdate(ds, sql, null);
			//拼接更新汇总表的SQL串   
			ArrayList sqlArgs = new ArrayList();
			// sqlArgs is filled inside updateDpDetail, so it must be read only after that call
			// returns.
			sql = updateDpDetail(billId, detailIds, sqlArgs);
			DBHelper.executeUpdate(ds, sql, sqlArgs.toArray());	
			
			// getElementGroupInfo appends to these buffers; clearing them keeps the next group
			// from inheriting this group's field lists.
			baseCodeFields.setLength(0);
			levelCodeFields.setLength(0);
			levelCodeFieldAliases.setLength(0);
		}		
		// Returns a fixed success message; it is reached only when every group went through
		// without an exception.
		StringBuffer strRe = new StringBuffer();
		strRe.append("<return success=\"true\">");
		strRe.append("生成数据成功");
		strRe.append("</return>");
		return strRe.toString();
	}
	
	/**
	 * 返回计划总单明细Id
	 * @param sbankId
	 * @param sFundcode
	 * @param strDetailIds
	 * @return
	 * @throws BusinessException
	 */
	public List getDpDetailId(String sbankId, String sFundcode, String strDetailIds) throws BusinessException{		
		StringBuffer sql = new StringBuffer();
		ArrayList sqlArgs = new ArrayList();
		// Each entry is expected wrapped in one character on each side, e.g. "'A1','B2'" splits to
		// "'A1'" and "'B2'" and binds A1 and B2.
		String[] aTmpDetailIds = strDetailIds.split(",");
		//拼写sql语句
		sql.append(" SELECT DP_DETAIL_ID FROM V_DP_SH_EXP_DP_DETAIL WHERE ");
		sql.append(" BANK_NO = ?");
		sqlArgs.add(sbankId);		
		sql.append(" AND FUND_CODE like ?");
		// Prefix match on fund code, e.g. "01" matches "01" and "0102".
		sqlArgs.add(sFundcode+"%");
		sql.append(" AND DP_DETAIL_ID IN ("); 
		for(int i=0;i<aTmpDetailIds.length;i++){
			if(i>0)
			   sql.append(",");
			 sql.append("?");
			 sqlArgs.add(aTmpDetailIds[i].substring(1,aTmpDetailIds[i].length()-1));
		}
		sql.append(")");
		Delta bills = DBHelper.queryToDelta(ds, sql.toString(), sqlArgs.toArray());
		Iterator iterBill = bills.iterator();
		TableData tBill = null;
		List aDetailId = new ArrayList();
		while (iterBill.hasNext()) {
			tBill = (TableData) iterBill.next();
			aDetailId.add(tBill.getFieldValue("DP_DETAIL_ID"));
		}
		return aDetailId;
	}
	
	/**
	 * 返回子表汇总分组后的Id值
	 * @param sqlArgs
	 * @return
	 */
	private String getDetailIds(ArrayList sqlArgs){
		StringBuffer sql = new StringBuffer();
		ArrayList alTemp = new ArrayList();
		// Copies the caller's id list so the two group values can be added without changing
		// pidList, which execute reuses for every group.
		alTemp.addAll(sqlArgs);
		sql.append("Select ").append(" DP_DETAIL_ID").
			append(" From DP_DETAIL where DP_DETAIL_ID in (").append(dpDetailIds.toString()).append(") ");
		String[] groupFieldList = groupFields.split(",");
		for(int i=0;i<groupFieldList.length;i++){
			sql.append(" and ").append(groupFieldList[i]).append("= ?");
			alTemp.add(agroupFieldsValue[i]);
		}
		Object[] oIds = DBHelper.queryOneColumn(ds, sql.toString(), alTemp.toArray());
		StringBuffer detailIds = new StringBuffer();
		// Result ids come back quoted and comma-joined, e.g. A1 and B2 give "'A1','B2'", which
		// later methods insert straight into their SQL text; no rows gives the quoted empty
		// literal.
		if (oIds != null) {
			int n = oIds.length;
			for (int i = 0; i < n; i++) {
				if (i != 0) detailIds.append(",");
				detailIds.append("'");
				detailIds.append(oIds[i].toString());
				detailIds.append("'");
			}
		} else {
			detailIds.append("''");
		}
		return detailIds.toString();
	}
		
	/**
	 * 返回计划总单汇总分组后的分组字段值
	 * @param sqlArgs
	 * @return
	 */
	private Delta getSourceData(ArrayList sqlArgs) {
		StringBuffer sql = new StringBuffer();
		// Only the group-by columns are selected, so each returned row carries only the MONTH and
		// CO_CODE of one group.
		sql.append("Select ").append(groupFields).
		    append(" From DP_DETAIL ").
		    append(" where DP_DETAIL_ID in (").append(dpDetailIds.toString()).append(") ").
		    append("and PLAN_CO_BILL_ID is null and PLAN_AGENT_BILL_ID is not null ").
		    append("group by ").append(groupFields);
		return getDeltaData("查询授权支付凭证", sql.toString(), sqlArgs);
	}

	/**
	 * 根据单据类型返回单据要素属性信息
	 * @param sBillTypeCode
	 * @return
	 */
	private Delta getElementInfo(String sBillTypeCode) {
		// 获取单据要素属性信息
		StringBuffer sqlEle = new StringBuffer();
		ArrayList sqlArgsEle = new ArrayList();
		sqlEle.append("SELECT ELEMENT_CODE,LEVEL_CTRL FROM MA_CP_BILL_ELEMENT ");
		sqlEle.append(" WHERE BILL_TYPE_CODE=?");
		sqlArgsEle.add(sBillTypeCode);
		// Only elements with DEC_FLAG 1 configured for the current year are returned.
		sqlEle.append(" AND DEC_FLAG = 1 AND ND = ?");
		sqlArgsEle.add(syear);
		return getDeltaData("查询单据要素配置信息语句", sqlEle.toString(), sqlArgsEle);
	}
	
	/**
	 * 提取查询
	 * @param strInfo
	 * @param sql
	 * @param sqlArgs
	 * @return
	 */
	private Delta getDeltaData(String strInfo, String sql, ArrayList sqlArgs){
		// This query is run without passing the ds field.
		Delta delta = DBHelper.queryToDelta(sql.toString(), sqlArgs.toArray());
		log.debug(new StringBuffer().append(strInfo).append("： ").append(sql.toString()).toString());
		return delta;
	}
	
	/**
     * 按照分组结果生成支付清单
     */
	private String insertPlanCoList(String billId, String detailIds) {
		String pk = Pub.getUID();
		StringBuffer sql = new StringBuffer();
		// Inserts one line per distinct combination of the level-coded element fields within the
		// group; rownum supplies SEQU and makes ids like "pk-1", "pk-2" from a single UID.
		sql.append("insert into CP_PLAN_CO_LIST (PLAN_CO_LIST_ID, PLAN_CO_BILL_ID, SEQU, MONEY ,MONEY1,MONEY2,ND").
		    append(",").append(groupCodeFields).
			append(",").append(groupNameFields).append(")").
			append(" Select '").append(
				pk).append("'|| '-' || rownum listId, billId, Rownum , Money ,Money1,Money2,'").append(syear).append("'").
			append(",").
			append(groupCodeFields).append(",").append(groupNameFieldSqls).
			append(" from (").append(" select '").
			append(billId).append("' billId, ").
			append("sum(NVL(CUR_MONEY,0)) MONEY,").
			append("Sum(Decode(Substr(Manage_Code, 0, 2), '01',Cur_Money, 0)) Money1,").
			append("Sum(Decode(Manage_Code, '02',Cur_Money, 0)) Money2,").
			append(groupLevelCodeFieldAliases).
			append(" from V_BB_DP_DETAIL D").
			append(" where PLAN_CO_BILL_ID is null and PLAN_AGENT_BILL_ID is not null and ND=").append(syear).
			append(" and DP_DETAIL_ID in (").append(detailIds).append(") ");
			
		sql.append(" group by ").append(groupLevelCodeFields).append(") Tt");
		return sql.toString();
	}

	/**
	 * 生成支付凭证
	 * @param detailIds
	 * @param sBankId
	 * @param sFundcode
	 * @return
	 * @throws BusinessException
	 */
	private String insertPlanCoBill(String detailIds,String sBankId,String sFundcode) throws BusinessException {		
		//拼写SQL
		Map mAm = getPlanCoBillSumMoney(detailIds);
		// The voucher total is the group's CUR_MONEY sum, written into the SQL as Double text,
		// e.g. 1500.0.
		Double dAmount = new Double((String) mAm.get("SUM_MONEY"));
		//获取代理银行信息
		Map mBank = getBankInfo(sBankId);
		String sbankCode = (String) mBank.get("BANK_CODE");
		String sbankName = (String) mBank.get("BANK_NAME");
		//获取单位编码
		Map mUnit = getCoCode();
		String sCOCode = (String) mUnit.get("CO_CODE");
		String sCOName = (String) mUnit.get("CO_NAME");
		StringBuffer sql = new StringBuffer();
		// The first character of the fund code is bound twice, as FUND_CODE and inside the decode
		// that picks the fund name, so "0" gives the in-budget label and anything else the
		// out-of-budget one.
		String sflag = sFundcode.substring(0,1);//预算内/外标志：0-预算内；非0-预算外
		planCoBillArgs.clear();
		planCoBillArgs.add(billId);
		planCoBillArgs.add(billNo);
		planCoBillArgs.add(sbilltype);
		planCoBillArgs.add(suserid);
		planCoBillArgs.add(sflag);
		planCoBillArgs.add(sflag);
		planCoBillArgs.add(sbankCode);
		planCoBillArgs.add(sbankName);
		planCoBillArgs.add(sCOCode);
		planCoBillArgs.add(sCOName);
		// CO_CODE is bound three times more, once for each bank account subquery, which takes the
		// first account of type '04' for that unit and year.
		planCoBillArgs.add(sCOCode);
		planCoBillArgs.add(sCOCode);
		planCoBillArgs.add(sCOCode);
		// ND and MONTH come from one group detail row picked by Rownum='1'; A_STATUS_CODE is
		// always set to 2.
		sql.append(" Insert Into CP_PLAN_CO_BILL ").
            append("( PLAN_CO_BILL_ID, BILL_NO, BILL_TYPE, ND,INPUTOR_ID,").
		    append(" PLAN_MONTH,FUND_CODE,FUND_NAME,").
		    append(" PROC_DATE,CDATE,AGENT_BANK_CODE,AGENT_BANK_NAME,").
		    append(" CO_CODE,CO_NAME,CO_ACC_CODE,CO_ACC_NAME,CO_ACC_NO,").
		    append(" SUM_MONEY,").
			append(" A_STATUS_CODE)").
			append(" select ?,?,?,ND,?,")
			.append(" MONTH,?,").append("decode(?,0,'预算内','预算外')") //资金性质
			.append(",to_date(to_char(sysdate,'yyyy-mm-dd'),'yyyy-mm-dd') PROC_DATE")
			.append(",to_date(to_char(sysdate,'yyyy-mm-dd'),'yyyy-mm-dd') CDATE")
			.append(",?") //代理银行编码	
			.append(",?,") //代理银行名称.
			.append("?,") //单位编码
			.append("?,") //单位名称
			.append(" (Select Bank_Acc_Code From MA_BANK_ACC Where MA_BANK_ACC.Co_Code=?").append(" And MA_BANK_ACC.Nd=d.nd And Ma_Bank_Acc.ACCO_TYPE='04'And Rownum='1') Co_Acc_Code, ") //单位账户编码
			.append(" (Select Bank_Acc_Name From MA_BANK_ACC Where MA_BANK_ACC.Co_Code=?").append(" And MA_BANK_ACC.Nd=d.nd And Ma_Bank_Acc.ACCO_TYPE='04'And Rownum='1') Co_Acc_Name, ")
			.append(" (Select Bank_Acc_No From MA_BANK_ACC Where MA_BANK_ACC.Co_Code=?").append(" And MA_BANK_ACC.Nd=d.nd And Ma_Bank_Acc.ACCO_TYPE='04'And Rownum='1') Co_Acc_No,")
			.append(dAmount).append(" ,2 ")
			.append(" from V_BB_DP_DETAIL d").append(" where PLAN_CO_BILL_ID is null and PLAN_AGENT_BILL_ID is not null and ND=").append(syear).append(" and DP_DETAIL_ID in (").append(detailIds).append(") and  Rownum='1'");
		return sql.toString();
	}
	/**
	 * 拼写更新关系表中的SQL
	 * @param planCoBillId
	 * @param detailIds
	 * @return
	 */
	private String insertPlanCoRelation(String planCoBillId, String detailIds){
		StringBuffer sql = new StringBuffer();
		// Relation id is the detail id followed by the voucher id, e.g. detail D7 and voucher B3
		// give "D7B3".
		sql.append("insert into CP_PLAN_CO_RELATION (PLAN_CO_RELATION_ID,PLAN_CO_BILL_ID,DP_DETAIL_ID)").
		    append(" Select DP_DETAIL_ID||'").append(planCoBillId).append("', '").
			append(planCoBillId).
			append("', DP_DETAIL_ID ").
			append(" from DP_DETAIL").
			append(" where PLAN_CO_BILL_ID is null and PLAN_AGENT_BILL_ID is not null and ND=").append(syear).		
			append(" and DP_DETAIL_ID in (").append(detailIds).append(") ");		
		return sql.toString();
	}
	
	/**
	 * 拼写更新汇总表中的SQL
	 * @param planCoBillId
	 * @param detailIds
	 * @param alSqlArgs
	 * @return
	 */
	private String updateDpDetail(String planCoBillId, String detailIds, ArrayList alSqlArgs){		
		StringBuffer sql = new StringBuffer();
		// Turns the quoted list back into placeholders by removing the first and last character of
		// each item, e.g. "'A1','B2'" binds A1 and B2 after the voucher id and year.
		String[] aTmpDetailIds = detailIds.split(",");
		alSqlArgs.add(planCoBillId);
		alSqlArgs.add(syear);
		// Filling PLAN_CO_BILL_ID takes these rows out of every later "is null" filter, so a
		// detail row gets a voucher only once, and STAMP is raised by one.
		sql.append("update DP_DETAIL set PLAN_CO_BILL_ID=?").append(", STAMP=STAMP+1").
			append("where PLAN_CO_BILL_ID is null and PLAN_AGENT_BILL_ID is not null and ND=?").
			append(" and DP_DETAIL_ID in (");
		if(aTmpDetailIds!=null&&aTmpDetailIds.length>0){
			for(int i=0;i<aTmpDetailIds.length;i++){
				 if(i>0)sql.append(",");
			     sql.append("?");
			     alSqlArgs.add(aTmpDetailIds[i].substring(1,aTmpDetailIds[i].length()-1));
			}
		}else{
			sql.append("?");
			alSqlArgs.add(detailIds.substring(1,detailIds.length()-1));
		}
		sql.append(") ");
		return sql.toString();
	}
	
	/**
	 * 取代理银行编码和名称
	 * @param sBankId
	 * @return
	 */
	private Map getBankInfo(String sBankId) {
			StringBuffer sql = new StringBuffer();
			sql.append("select BANK_CODE,BANK_NAME from MA_BANK where ND=?").
			    append(" and BANK_NO=? and ROWNUM=1");
			// Bank is looked up by BANK_NO for the current year, taking the first row.
			return DBHelper.queryOneRow(ds, sql.toString(), new String[] {syear,sBankId});
	}
	
	/**
	 * 获取因子分组的相关信息
	 */
	private void getElementGroupInfo() {
		//获取不同码级控制要素编码字段串
		Delta elementInfo = getElementInfo("054");	
		
		for (Iterator iter2 = elementInfo.iterator(); iter2.hasNext();) {
			TableData element = (TableData) iter2.next();
			//基础编码
			baseCodeFields.append(",").append(element.getFieldValue("ELEMENT_CODE"));
			// LEVEL_CTRL other than "0" routes the code through Tool.field2level, with false for
			// the group-by expression and true for the select alias; "0" uses the raw code in
			// both.
			if (!element.getFieldValue("LEVEL_CTRL").equals("0")) {
				levelCodeFields.append(",").append(Tool.field2level(
						element.getFieldValue("ELEMENT_CODE"), element
								.getFieldValue("LEVEL_CTRL"), false));
				levelCodeFieldAliases.append(",").append(Tool.field2level(
						element.getFieldValue("ELEMENT_CODE"), element
								.getFieldValue("LEVEL_CTRL"), true));
			} else {
				levelCodeFields.append(",").append(element.getFieldValue(
						"ELEMENT_CODE"));
				levelCodeFieldAliases.append(",").append(element
						.getFieldValue("ELEMENT_CODE"));
			}
		}

		// substring(1) drops the leading comma, which requires at least one configured element,
		// since it throws on an empty buffer.
		groupCodeFields = baseCodeFields.substring(1);
		groupLevelCodeFields = levelCodeFields.substring(1);
		groupLevelCodeFieldAliases = levelCodeFieldAliases.substring(1);

		// Name columns and their SQL are derived from the base codes; the SQL form is built for
		// alias "tt" and the current year.
		groupNameFields = Tool.array2string(Tool.code2name(groupCodeFields
				.split(","), true), ",", true);
		groupNameFieldSqls = Tool.array2string(Tool.code2nameSql(
				groupCodeFields.split(","), syear + "", "tt", true, true), ",",
				true);

	}
	
	/**
	 * Sums CUR_MONEY over the group's detail rows that have an agent bill and no voucher yet,
	 * returned under SUM_MONEY.
	 */
	private Map getPlanCoBillSumMoney(String detailIds) {
		StringBuffer sql = new StringBuffer();
		sql.append("select SUM(NVL(CUR_MONEY,0)) SUM_MONEY").
		append(" from V_BB_DP_DETAIL where ND=?").
		append(" and PLAN_CO_BILL_ID is null and PLAN_AGENT_BILL_ID is not null").
		append(" and DP_DETAIL_ID in (").append(detailIds).append(") ");
		return DBHelper.queryOneRow(ds, sql.toString(), new String[] { syear });
	}
	
	/**
	 * 获取单位编码和名称
	 * @return
	 */
	private Map getCoCode() {
		StringBuffer sql = new StringBuffer();
		// Takes the unit code and name from the first list line of the current billId.
		sql.append("select CO_CODE,CO_NAME from cp_plan_co_list where plan_co_bill_id=? and Rownum='1'");
		return DBHelper.queryOneRow(ds, sql.toString(), new String[] {billId});
	}
}
