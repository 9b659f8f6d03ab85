/*
 * Saves an account balance for one workflow instance by running SQL against the business table.
 * save reads the instance id through the injected WFInstanceIdGetter and reads that row's
 * CUR_MONEY. A component option then picks red-ink or blue-ink handling, and the code builds
 * fifteen subquery fragments that are all bound to the same instance id. It first refreshes
 * DP_CD_USE_MONEY, then runs the balance update that SqlCenter builds from those fragments. It
 * fails unless exactly one row changed.
 */
package com.gartetia.gk.audit;

import com.gartetia.gk.common.Tool;
import com.gartetia.gk.core.BalanceSaver;
import com.gartetia.gk.core.WFInstanceIdGetter;
import com.gartetia.gk.cp.SqlCenter;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.DBHelper;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

/**********************************************************************
 * 功能：账户余额保存类
 **********************************************************************/
public class CPAuditBalanceSaver implements BalanceSaver{
	private DataSource ds = null;

	private String businessTableName = null;
	private WFInstanceIdGetter wfInstanceIdGetter = null;
	private SqlCenter sc = new SqlCenter();

	/**
	 * Only the data source, business table name and instance-id getter are kept; the template,
	 * code table, user and audit unit arguments are not stored.
	 */
	public CPAuditBalanceSaver(DataSource ds, String strTemplateId, String businessTableName, String codeTableName, String strUserId, String strAuditUnitId, WFInstanceIdGetter wfInstanceIdGetter){
		this.ds = ds;
		this.businessTableName = businessTableName;
		this.wfInstanceIdGetter = wfInstanceIdGetter;
	}

	/**
	 * Reads the row's CUR_MONEY as a BigDecimal; the table name is concatenated into the SQL, and
	 * the instance id is bound as the only parameter.
	 */
	private BigDecimal getIsReturnMoney(String processInstId) {
		StringBuffer strb = new StringBuffer("");
		strb.append("SELECT CUR_MONEY FROM ").append(businessTableName).append(" WHERE process_inst_id= ?");
		return (BigDecimal)DBHelper.queryOneValue(this.ds,strb.toString(),new String[]{processInstId});
	}

	public void save(HttpServletRequest request) throws BusinessException {
		// The request attribute componame wins, and the parameter strCompoId is the fallback; the
		// id needs at least two characters because its first two select the red-ink option.
		String strCompoId = (String)request.getAttribute("componame");
		if(strCompoId == null){
			strCompoId = (String)request.getParameter("strCompoId");
		}
		//红字处理选项
		String sDpBalanceOptVal=getGkOptionValue.getDecBalFlag(strCompoId.substring(0,2));

		String strInstanceId = this.wfInstanceIdGetter.getWfInstanceId(request);

		BigDecimal billNo= getIsReturnMoney(strInstanceId);
		String strValue = "";
		String[] strHead = new String[15];
		//billNo.floatValue()>0用于判断是红字还是蓝字
		if(sDpBalanceOptVal.equalsIgnoreCase("0") && billNo.floatValue()>0){
	    	strHead[0] = "(select CUR_MONEY - ORG_MONEY from "+businessTableName+" where PROCESS_INST_ID = ?)";
	   }else{
			strHead[0] = "(select CUR_MONEY from "+businessTableName+" where PROCESS_INST_ID =?)";
		}
		strHead[1] = "(select CUR_MONEY from "+businessTableName+" where PROCESS_INST_ID =?)";

		strHead[2] = "(select DP_CD_USE_MONEY from "+businessTableName+" where PROCESS_INST_ID =?)";


		// Slots 3 to 8 reuse the text of slot 1 (CUR_MONEY) or slot 2 (DP_CD_USE_MONEY); each copy
		// keeps its own ? placeholder, so every slot consumes one bind value.
		strHead[3] = strHead[1];
		strHead[4] = strHead[2];
		strHead[5] = strHead[1];

		strHead[6] = strHead[1];

		strHead[7] = strHead[2];
		strHead[8] = strHead[2];

		strHead[9] = "(select DP_BALANCE_ID from "+businessTableName+" where PROCESS_INST_ID = ?)";

		strHead[10] = strHead[0];
		strHead[11] = strHead[0];
		strHead[12] = strHead[0];

		// The same red/blue test fills slots 13 and 14, with DP_CD_USE_MONEY in the red-ink case
		// and a constant 0 otherwise; the 0 form still carries a placeholder so the bind count
		// stays at fifteen.
		if(sDpBalanceOptVal.equalsIgnoreCase("0") && billNo.floatValue()>0){
			strHead[13] = strHead[2];
			strHead[14] = strHead[4];
		}else{
			strHead[13] = "(select 0 from "+businessTableName+" where PROCESS_INST_ID =?)";
			strHead[14] = "(select 0 from "+businessTableName+" where PROCESS_INST_ID =?)";
		}
		//业务日期
		String strDate = Tool.getSingleFieldValue("select PROC_DATE from " + businessTableName + " where PROCESS_INST_ID =?","PROC_DATE",new String[]{strInstanceId},"得到表 " + businessTableName + " 业务日期时出错。");

		//更新DP_CD_USE_MONEY字段
		String saveSql = sc.getUpdateDpCdUseMoneySql(new String[]{this.businessTableName, strInstanceId});
		// This runs with no bind values and before the balance update, so the slots that read
		// DP_CD_USE_MONEY see the refreshed value.
		DBHelper.executeUpdate(this.ds, saveSql, null);

		// The money column list depends on the business date read from PROC_DATE.
		String strFieldField = sc.getMoneyFields(strDate);

		String strOtherSql = sc.getUpdateDPBalanceSql(strHead,strFieldField);
		// Fifteen copies of the instance id, one for each ? in strHead in slot order; adding or
		// removing a slot requires changing this array too.
		String[] keyWord = new String[] {strInstanceId,strInstanceId,strInstanceId,strInstanceId,strInstanceId,
				strInstanceId,strInstanceId,strInstanceId,strInstanceId,strInstanceId,
				strInstanceId,strInstanceId,strInstanceId,strInstanceId,strInstanceId};
		int count = 0;

		count = DBHelper.executeUpdate(this.ds, strOtherSql, keyWord);

		// Zero or several updated rows are both reported as insufficient balance.
		if(count != 1) throw new BusinessException("余额不足！");
	}
}
