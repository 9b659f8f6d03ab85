/*
 * Sends a summary workflow instance back for rework and updates the status of its whole input
 * group. execute first maps the instanceId attribute to the INPUT_GROUP_ID of the summary row
 * (IS_SUM_AM_APPLY = 2) in the configured table. It then runs the WFRework step and sets
 * A_STATUS_CODE to '2' on every row of that group. Finally it passes the request to the balance
 * saver and returns the rework message as a success result.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gk.core.BalanceSaver;
import com.gartetia.gk.core.WFRework;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DBHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class GkCollectReWorkAction extends ServletAction {
	private DataSource ds = null;
	private String busiTableName = null;
	private String keyFieldName = null;
	private WFRework wfRework = null;
	private BalanceSaver balanceSaver; 
	
	public GkCollectReWorkAction(){};
	
	public GkCollectReWorkAction(DataSource ds,String busiTableName,String keyFieldName,WFRework wfRework,BalanceSaver balanceSaver){
		this.ds = ds;
		this.busiTableName = busiTableName;
		this.keyFieldName = keyFieldName;
		this.wfRework = wfRework;
		this.balanceSaver = balanceSaver;
	}
	
	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		// Looked up before the rework runs, from the summary row whose PROCESS_INST_ID is the
		// request's instanceId.
		String businessInstId = getKeyFieldValue((String)request.getAttribute("instanceId"));

		String retMessge = wfRework.rework(request);
		updateStatusValue(businessInstId);
		balanceSaver.save(request);
		this.resultstring=this.wrapResultStr("true", retMessge);
		return "success";
	}
    private String getKeyFieldValue(String instanceId)throws BusinessException{
    	String value = null;
    	String sql =  constructQuerySql();
    	value = (String)DBHelper.queryOneValue(ds, sql, new String[]{instanceId});
    	return value;
    }
    private void updateStatusValue(String keyValue)throws BusinessException {
    	String sql = constructUpdateSql();
    	DBHelper.executeUpdate(ds, sql, new String[]{keyValue});
    }
    private String constructQuerySql(){
    	StringBuffer querySql = new StringBuffer();
    	querySql.append(" SELECT INPUT_GROUP_ID  ");
    	querySql.append(" FROM ");
    	querySql.append(busiTableName);
    	querySql.append("  WHERE IS_SUM_AM_APPLY = 2 AND PROCESS_INST_ID =? ");
    	return querySql.toString();
    }
	/**
	 * Matches by group, so the summary row and all of its detail rows get status '2'.
	 */
	private String constructUpdateSql(){
		StringBuffer updateSql = new StringBuffer();
		updateSql.append(" UPDATE ");
		updateSql.append(busiTableName);
		updateSql.append(" SET A_STATUS_CODE='2' WHERE  ");
		updateSql.append("INPUT_GROUP_ID = ? ");
		return updateSql.toString();
	}
}
