/*
 * Sends a business document back through its workflow, sets its status, saves balance data and can
 * then run a post-processing hook. execute gets the key value through the workflow instance ID and
 * runs the send-back component. It writes the fixed status "2" to a_status_code on the configured
 * table and calls the balance saver. If a hook is configured, it passes that hook a map describing
 * the document and the current user. The result string wraps the send-back's return value, and the
 * hook's outcome does not change it.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.SessionUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * <p>更新某[不通过]状态时调用的Action。</p>
 * <p>程序工作流程：
 * <li>从工作流实例ID获取key字段值,如：BIL_ID。</li>
 * <li>执行工作流的退回处理。</li>
 * <li>更新业务表中该单据的状态为created.</li>
 * <li>保存这次退回操作产生的平衡数据。</li>
 * <li>返回成功消息。<br>
 * 配置：
 * <li>记录可以Update的业务表名、对应的key字段名。</li>
 * <li>AfterWfReWork执行完保存操作，也许是对单据中的某个字段重新计算。</li>
 * </p>
 */

public class GKWfReWorkActionWithAfter extends ServletAction {

	private DataSource ds = null;

	// 需要更改状态的业务单据的表名
	private String busiTableName = null;

	// busiTableName对应的表的键字段名
	private String keyFieldName = null;

	// 退回元件
	private WFRework wfRework = null;

	private BalanceSaver balanceSaver = null;

	/**
	 * Optional post-processing step; when it is null, execute ends after the balance save.
	 */
	private IAfterWfReWork afterWfReWork = null;

	public GKWfReWorkActionWithAfter() {
		super();
	}

	public GKWfReWorkActionWithAfter(DataSource ds, String busiTableName,
			String keyFieldName, WFRework wfRework, BalanceSaver balanceSaver,
			IAfterWfReWork afterWfReWork) {
		super();
		this.ds = ds;
		this.busiTableName = busiTableName;
		this.keyFieldName = keyFieldName;
		this.wfRework = wfRework;
		this.balanceSaver = balanceSaver;
		this.afterWfReWork = afterWfReWork;
	}

	/* (non-Javadoc)
	 * @see com.gartetia.gp.core.action.ServletAction#execute(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public String execute(HttpServletRequest request, HttpServletResponse response)
			throws BusinessException {
		// The workflow instance ID is taken from request parameters and used only to find the
		// document key.
		String instanceId = (String) request.getParameter("instanceId");

		String keyValue = getKeyFieldValue(instanceId);

		String reworkValue = this.wfRework.rework(request);

		// The status is always the same "2" here, with no workflow-template lookup.
		this.updateStatusValue(keyValue);

		this.balanceSaver.save(request); //调用平衡数据保存操作

		Object result = null;
		// The hook runs only after the status update and the balance save have both returned
		// without an exception.
		if (afterWfReWork != null) {
			Map map = new HashMap();

			// The current user ID is read from the session attribute "svUserID" and handed to the
			// hook as USER_ID.
			String userId = (String) SessionUtils.getAttribute(request, "svUserID");

			// These four keys are the hook's input: the table, the key column, the key value found
			// above, and the user.
			map.put("TABLE_NAME", busiTableName);
			map.put("KEY_FIELD_NAME", keyFieldName);
			map.put("KEY_FIELD_VALUE", keyValue);
			map.put("USER_ID", userId);

			// The hook receives the same data source as the queries in this class.
			this.afterWfReWork.executeWhenEver(ds, map);
		}
		this.setResultstring(wrapResultStr("true", reworkValue));
		return "success";
	}

	private String getKeyFieldValue(String instanceId)
			throws BusinessException {
		String sql = this.constructQuerySql();

		String[] params = new String[] { instanceId };

		return (String) DBHelper.queryOneValue(ds, sql, params);
	}

	private void updateStatusValue(String keyValue)
			throws BusinessException {
		String sql = this.constructUpdateSql();
		// "2" is one of the two status codes that GkCollectSaveAction treats as sent back, along
		// with "4".
		String createdCode = "2";
		String[] params = new String[] { createdCode, keyValue };

		DBHelper.executeUpdate(ds, sql, params);
	}

	private String constructQuerySql() {
		StringBuffer sql = new StringBuffer();
		// Only the instance ID is bound; the configured table and key names are concatenated into
		// the statement text.
		sql.append(" select  ").append(keyFieldName).append(" from ").append(
				busiTableName).append(" where process_inst_id=?");

		return sql.toString();
	}

	private String constructUpdateSql() {
		StringBuffer sql = new StringBuffer();

		// Parameters bind in order: status code first, then key value.
		sql.append(" update ").append(busiTableName).append(
				" set a_status_code= ? where  ").append(keyFieldName).append(
				" = ?");

		return sql.toString();
	}
}
