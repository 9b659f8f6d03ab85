/*
 * Voids a workflow bill. It marks the bill's row in the configured table as invalid, restores
 * budget balances when the balance control option for the component prefix is "0", interrupts the
 * workflow instance under the session user, and inserts a CP_INVALID_RECORD row. The steps run in
 * that order, so a failed status update throws before balances, the workflow or the record table
 * are touched.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.workflow.WFGeneral;
import com.gartetia.gp.workflow.util.WFException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class GkUndoAction extends ServletAction {

	private static final Logger logger = Logger
			.getLogger(GkUndoAction.class);

	private DataSource ds = null;

	private BalanceRestore balance = null;

	private String tableName = null;

	/**
	 * Column names handed to BalanceRestore.restore together with the table name and instance id.
	 */
	private String balanceIdField = null;

	private String moneyField = null;

	public GkUndoAction() {
	}

	public GkUndoAction(DataSource ds, BalanceRestore balance, String tableName,
			String balanceIdField, String moneyField) {
		this.ds = ds;
		this.balance = balance;
		this.tableName = tableName;
		this.balanceIdField = balanceIdField;
		this.moneyField = moneyField;
	}

	public String execute(HttpServletRequest request, HttpServletResponse response)
			throws BusinessException {

		logger.debug("*********************作废开始*****************************");

		String instanceId = request.getParameter("instanceId");

		String componame = request.getParameter("componame");

		/**********************************************************************
		 * 修改投资登帐为废帐
		 */
		setIsValidFlag(ds, tableName, instanceId);

		/***********************************************************************
		 * 重新计算预算余额（余额控制标志为0时）
		 */
		if(getGkOptionValue.getDecBalFlag(componame.substring(0,2)).equalsIgnoreCase("0")){
			balance.restore(tableName, instanceId, balanceIdField, moneyField);
		}

		/***********************************************************************
		 * 停止工作流实例
		 */
		String userId = (String) SessionUtils.getAttribute(request, "svUserID");

		// A WFException is logged and rethrown as RuntimeException, so the invalid record insert
		// is skipped.
		stopWorkflow(instanceId, userId);

		/***********************************************************************
		 * 记录废帐详细信息
		 */
		invalidRecordSave(componame, instanceId);

		logger.debug("*********************作废结束*****************************");

		setResultstring(wrapResultStr("true", ""));

		return "success";

	}

	/**
	 * The update matches only rows of the instance whose is_valid is "1". is_valid becomes "9"
	 * when option OPT_CP_DEL_INVALIDATION is "1" and "0" otherwise, while a_status_code is set to
	 * "9" in both cases.
	 */
	protected void setIsValidFlag(DataSource ds, String tableName,
			String instanceId) throws BusinessException {

		StringBuffer sql = new StringBuffer();
		
		/***********************************************************************
		 * 获取作废参数值
		 */
		String invalidationValue = GeneralFunc
				.getOption("OPT_CP_DEL_INVALIDATION");

		sql.append("update ").append(tableName).append(
				" set is_valid=? , a_status_code=? where process_inst_id=? and is_valid=?");

		//处理作废时修改登帐和流程状态的问题
		String[] param = new String[4];
		
		//登帐状态
		if (invalidationValue.equals("1")){
			param[0]= "9";
		}else{
			param[0]="0";			
		}
		
		param[1]="9";
		param[2]=instanceId;
		param[3]="1";	//未作废单据
		
		int iRet = DBHelper.executeUpdate(ds, sql.toString(), param);

		// Any count other than one raises the BusinessException: zero for a bill that is already
		// void or absent, or more than one when several rows match.
		if (iRet != 1) {
			throw new BusinessException("所要作废的单据已经作废或不存在。");
		}

	}

	private void stopWorkflow(String instanceId, String userId) {
		WFGeneral wfgeneral = new WFGeneral();
		try {
			wfgeneral.interruptInstance(instanceId, userId, "");
		} catch (WFException e) {
			logger.error("stopWorkflow(String, String) - 工作流终止异常", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stores the component name and process instance id; the update count is not checked.
	 */
	private void invalidRecordSave(String compo_name, String procress_insts_id) {
		String sql = "INSERT INTO CP_INVALID_RECORD(COMPO_NAME,PROCRESS_INST_ID) VALUES(?,?)";

		DBHelper.executeUpdate(ds, sql, new String[] { compo_name,
				procress_insts_id });
	}
}
