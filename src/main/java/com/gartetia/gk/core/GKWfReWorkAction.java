/*
 * Sends a business document back through its workflow and records the outcome. execute reads the
 * document key by the workflow instance ID, runs the send-back component, then sets a_status_code
 * on the configured business table. The code it writes depends on the component's default workflow
 * template. It then saves balance data and returns a success result that wraps the send-back's
 * return value. The business table and key column are set through the constructor and spliced into
 * both SQL statements, so both must be set before execute runs.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DBHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * <p>更新某[不通过]状态时调用的Action。</p>
 * <p>程序工作流程：
 * <li>从工作流实例ID获取key字段值。</li>
 * <li>执行工作流的退回处理。</li>
 * <li>根据元件的默认工作流模板更新业务表中该单据的状态。</li>
 * <li>保存这次退回操作产生的平衡数据。</li>
 * <li>返回成功消息。<br>
 * 配置：
 * <li>记录可以Update的业务表名、对应的key字段名。</li>
 * </p>
 */
public class GKWfReWorkAction extends ServletAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Every query and update in this class runs against this data source.
	 */
	private DataSource ds = null;

	// 需要更改状态的业务单据的表名
	private String busiTableName = null;

	// busiTableName对应的表的键字段名
	private String keyFieldName = null;

	// 退回元件
	private WFRework wfRework = null;

	private BalanceSaver balanceSaver = null;

	public GKWfReWorkAction() {
		super();
	}

	public GKWfReWorkAction(DataSource ds, String busiTableName,
			String keyFieldName, WFRework wfRework, BalanceSaver balanceSaver) {
		super();
		this.ds = ds;
		this.busiTableName = busiTableName;
		this.keyFieldName = keyFieldName;
		this.wfRework = wfRework;
		this.balanceSaver = balanceSaver;
	}

	/* (non-Javadoc)
	 * @see com.gartetia.gp.core.action.ServletAction#execute(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public String execute(HttpServletRequest request, HttpServletResponse response)
			throws BusinessException {
		// The workflow instance ID comes from the request parameters; execute takes the component
		// ID used for the status lookup from the same source.
		String instanceId = (String) request.getParameter("instanceId");

		String compoName=(String) request.getParameter("componame");
		
		// The key is read through process_inst_id before the send-back runs, and the update below
		// uses it, so one document row per instance is expected.
		String keyValue = getKeyFieldValue(instanceId);

		// The send-back component's return value is not inspected here; it is passed back
		// unchanged as the message in the result string.
		String reworkValue = this.wfRework.rework(request);

		this.updateStatusValue(keyValue, getStatusCode(compoName));
		// Balance data is saved only after the status update; an exception from save undoes the
		// earlier steps too (the bean runs execute in one transaction).
		this.balanceSaver.save(request);
		this.setResultstring(wrapResultStr("true", reworkValue));
		return "success";
	}
	private String getKeyFieldValue(String instanceId)
			throws BusinessException {
		String sql = this.constructQuerySql();

		String[] params = new String[] { instanceId };

		return (String) DBHelper.queryOneValue(ds, sql, params);
	}

	// 默认工作流模板中恰有一个类型为2的节点时状态为"4"，否则为"2"
	private String getStatusCode(String compoName){
		String temp;
		String fengsql="";
		// Finds the component's default workflow template ID; the node count below is taken for
		// that template only.
		String tempId=(String)DBHelper.queryOneValue(ds,"SELECT DEFAULT_WF_TEMPLATE FROM AS_COMPO WHERE COMPO_ID=?", new String[]{compoName});
		fengsql="SELECT COUNT(*) COUNT FROM WF_NODE WHERE TEMPLATE_ID=? AND TYPE=?";
		// The count is compared as text, so only a result that prints as exactly "1" gives status
		// "4"; for example, counts of 0 or 3 give "2".
		temp=DBHelper.queryOneValue(ds,fengsql,new String[]{tempId,"2"}).toString();
		if (temp.equals("1"))
			return "4";
		else
		    return "2";
	}
	
	private void updateStatusValue(String keyValue, String createdCode)
			throws BusinessException {
		String sql = this.constructUpdateSql();

		// Parameter order matches the placeholders: the status code fills the SET clause and the
		// key value fills the WHERE clause.
		String[] params = new String[] { createdCode, keyValue };

		DBHelper.executeUpdate(ds, sql, params);
	}

	private String constructQuerySql() {
		// Only the instance ID is bound; the column and table names are concatenated. For example,
		// table GK_BILL with key BIL_ID gives " select  BIL_ID from GK_BILL where
		// process_inst_id=?".
		StringBuffer sql = new StringBuffer();
		sql.append(" select  ").append(keyFieldName).append(" from ").append(
				busiTableName).append(" where process_inst_id=?");

		return sql.toString();
	}

	private String constructUpdateSql() {
		StringBuffer sql = new StringBuffer();

		// With table GK_BILL and key BIL_ID this yields " update GK_BILL set a_status_code= ?
		// where  BIL_ID = ?".
		sql.append(" update ").append(busiTableName).append(
				" set a_status_code= ? where  ").append(keyFieldName).append(
				" = ?");

		return sql.toString();
	}
}
