/*
 * Cancels the expense claim group tied to a workflow process instance read from the request. It
 * first marks the group's rows in the configured table as no longer valid, then restores budget
 * balances for each detail application in the group when the option flag allows it, and then
 * interrupts the workflow instance before reporting success. The data source, the balance restorer
 * and the table and field names come in through the constructor and are used by every step. The
 * validity update must run first, because it throws when no still-valid row matches, and that
 * stops the restore and the workflow stop from running for a group that was already cancelled.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gk.core.BalanceRestore;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.workflow.WFGeneral;
import com.gartetia.gp.workflow.util.WFException;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * 集中作废报销单。
 */
public class GKCollectUndoAction extends ServletAction {
	private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(GKCollectUndoAction.class);
	private DataSource ds = null;
	private BalanceRestore balance = null;
	private String tableName = null;
	private String balanceIdField = null;
	private String moneyField = null;

	public GKCollectUndoAction() {
	}

	public GKCollectUndoAction(DataSource ds, BalanceRestore balance,
			String tableName, String balanceIdField, String moneyField) {
		this.ds = ds;
		this.balance = balance;
		this.tableName = tableName;
		this.balanceIdField = balanceIdField;
		this.moneyField = moneyField;
	}

	public String execute(HttpServletRequest request, HttpServletResponse respnse)
			throws BusinessException {
		// Both values are request attributes that the caller sets before execute. The instance id
		// keys every query and the workflow stop below, and the first two characters of componame
		// select the balance option.
		String strInstanceId = (String) request.getAttribute("instanceId");
		String strBatchForRtnLoanCompoId = (String) request.getAttribute("componame");
		// 作废码清零/不清零
		this.setIsValidFlag(this.ds, this.tableName, strInstanceId);
		// Budget balances are restored only when the flag is "0"; the workflow stop below runs
		// either way.
		if (getGkOptionValue.getDecBalFlag( strBatchForRtnLoanCompoId.substring(0,2)  ).equalsIgnoreCase(
				"0")) {
			// 调用预算恢复
			Delta dtDetailTmp = this.getDetailData(strInstanceId);
			// For each detail row, its AM_APPLY_ID is passed to restore together with the
			// configured table, balance id field and money field.
			if (!dtDetailTmp.isEmpty() && dtDetailTmp.size() > 0) {
				for (Iterator it = dtDetailTmp.iterator(); it.hasNext();) {
					TableData td = (TableData) it.next();
					String strAmApplyId = td.getFieldValue("AM_APPLY_ID");
					this.balance.restore(this.tableName, strAmApplyId,
							this.balanceIdField, this.moneyField);
				}
			}
		}
		// 终止流程
		String applicantID = (String) SessionUtils.getAttribute(request,
				"svUserID");
		this.stopWorkflow(strInstanceId, applicantID);
		this.resultstring = wrapResultStr("true", "SUCCESS");
		return "success";
	}

	/**
	 * Updates every row of the given table that has is_valid 1 and the same INPUT_GROUP_ID as the
	 * AM_APPLY row of this process instance. Both a_status_code and IS_VALID are set to 9 when
	 * OPT_CP_DEL_INVALIDATION is "1"; for any other option value, IS_VALID is set to 0 instead.
	 * The subquery is compared with =, so it must yield a single INPUT_GROUP_ID.
	 */
	protected void setIsValidFlag(DataSource dsource, String strTableName,
			String processInstanceId) throws BusinessException {
		String strParm = GeneralFunc.getOption("OPT_CP_DEL_INVALIDATION", "*");
		String strSql = null;
		String[] lstPara=new String[4];
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("UPDATE ").append(strTableName).append(" SET IS_VALID=?,a_status_code=?  WHERE INPUT_GROUP_ID=");
		sbSql.append(" ( SELECT INPUT_GROUP_ID FROM AM_APPLY WHERE PROCESS_INST_ID =?) and is_valid=?");
		if (strParm.equals("1")) {
			lstPara[0] = "9";
		} else {
			lstPara[0] = "0";
		}
		lstPara[1] = "9";
		lstPara[2] = processInstanceId;
		lstPara[3] = "1";
		strSql = sbSql.toString();
		// Requiring at least one changed row means a repeat call for the same instance finds no
		// row with is_valid 1 and throws. Because of that, balances are not restored twice.
		if (DBHelper.executeUpdate(dsource, strSql, lstPara) < 1) {
			throw new BusinessException("所要作废的单据已经作废或不存在。");
		}
	}

	/**
	 * 流程终止
	 * 
	 * @param strProcessInstanceId
	 *            String
	 * @param userID
	 *            String
	 */
	private void stopWorkflow(String strProcessInstanceId, String userID) {
		// Interrupts the instance in the name of the session user, passing an empty third
		// argument. A WFException is logged and rethrown unchecked, so execute sets no result
		// string in that case.
		WFGeneral wfGen = new WFGeneral();
		try {
			wfGen.interruptInstance(strProcessInstanceId, userID, "");
		} catch (WFException e) {
			logger.debug("stopWorkflow(String, String) - "+"工作流终止异常");
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取明细数据
	 * 
	 * @param strProcessInstanceId
	 *            String
	 * @return Delta
	 */
	private Delta getDetailData(String strProcessInstanceId) {
		// Selects the detail applications (IS_SUM_AM_APPLY = 0 and no process instance of their
		// own) that share an input group with the summary application (IS_SUM_AM_APPLY = 2) bound
		// to this instance. The instance id is passed as a bind parameter.
		StringBuffer stbSqlBuf = new StringBuffer();
		stbSqlBuf.append(" SELECT AM_APPLY_ID FROM AM_APPLY ");
		stbSqlBuf.append(" WHERE IS_SUM_AM_APPLY = 0");
		stbSqlBuf.append(" AND PROCESS_INST_ID IS NULL");
		stbSqlBuf.append(" AND INPUT_GROUP_ID =");
		stbSqlBuf
				.append(" (SELECT INPUT_GROUP_ID FROM AM_APPLY B WHERE B.IS_SUM_AM_APPLY = 2 AND B.PROCESS_INST_ID=? )");
		return DBHelper.queryToDelta(stbSqlBuf.toString(),
				new String[] { strProcessInstanceId });
	}
}
