/*
 * Commits a workflow audit step and then saves a status for the process instance behind each
 * submitted record. The records arrive as a serialized Delta in the "data" request attribute.
 * getInstIdToStatus resolves the component's master table and looks up each record's
 * PROCESS_INST_ID there, and execute passes each id to the StatusSaver.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DBHelper;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GKNewCommitAction extends ServletAction {

	private static final long serialVersionUID = 1L;
	private WFAuditor wfAuditor = null;
	private StatusSaver statusSaver = null;
	/**
	 * Each lookup replaces these defaults with the component's master table and its derived key
	 * column, so the instance keeps the last request's values.
	 */
	private String keyFieldName = "BI_TRACK_ID";
	private String tableName = "BI_TRACK";
	
	public GKNewCommitAction() {
	}
	
	public GKNewCommitAction(WFAuditor wfAuditor, StatusSaver statusSaver) {
		this.wfAuditor = wfAuditor;
		this.statusSaver = statusSaver;
	}
	
	@Override
	public String execute(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		// The audit commit runs before the lookup, so the process instances are read and their
		// statuses saved after it.
		wfAuditor.commit(request);
		Delta pendingTransactions = null;
		
		String allTransResInOne = "";	
		pendingTransactions = getInstIdToStatus((String)request.getAttribute("data"), request);
		Iterator transIter = pendingTransactions.iterator();
		while(transIter.hasNext()){
			TableData transTD = (TableData)transIter.next();
			String instID = String.valueOf(transTD.getFieldInt("PROCESS_INST_ID"));
			statusSaver.save(instID);
		}
		allTransResInOne = wrapResultStr("true", "success");
		resultstring = allTransResInOne;
		return "success";
	}
	
	/**
	 * Returns one row of PROCESS_INST_ID and A_STATUS_CODE for each matching record; empty input
	 * skips the query and returns an empty Delta.
	 */
	private Delta getInstIdToStatus(String inputValue, HttpServletRequest request) throws BusinessException {
		Delta result = new Delta();
		
		Delta inputDelta = new Delta(inputValue);
		
		StringBuffer tmpBuf = new StringBuffer("");
		java.util.ArrayList parameters = new java.util.ArrayList();
		
		// The component id is taken from the attribute first, with the request parameter as the
		// fallback.
		String compoID = (String)request.getAttribute("componame");
		if(compoID==null){
			compoID = request.getParameter("componame");
		}
		
		// the key column is named after the component's master table
		tableName = (String)DBHelper.queryOneValue("SELECT MASTER_TAB_ID FROM AS_COMPO WHERE COMPO_ID = ?", new String[]{compoID});		
		// A master table named X gives the key column X_ID, which is read from each input row.
		keyFieldName = new StringBuffer().append("").append(tableName).append("_ID").toString();
		int colCount = inputDelta.size();
		// Adds one placeholder per input row, so three rows give "?,?,?", with their key values
		// bound in the same order.
		for(int idx=0;idx<colCount;idx++){
			String paramValue = (String)((TableData)inputDelta.get(idx)).getField(keyFieldName);
			if(idx!=0){
				tmpBuf.append(",");
			}
			tmpBuf.append("?");
			parameters.add(paramValue);
		}
		
		if(tmpBuf.length()>0){
			StringBuffer sql = new StringBuffer();
			sql.append("select PROCESS_INST_ID, A_STATUS_CODE from ");
			// Table and column names cannot be bound as parameters, so they are concatenated into
			// the SQL; only the key values are bound.
			sql.append(tableName);
			sql.append(" where  ");
			sql.append(keyFieldName);
			sql.append(" in ( ");
			sql.append(tmpBuf);
			sql.append(" )");
			
			result = DBHelper.queryToDelta(sql.toString(), parameters.toArray());
		}
		
		return result;
	}
}
