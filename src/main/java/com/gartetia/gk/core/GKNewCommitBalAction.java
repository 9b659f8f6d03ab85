/*
 * Commits a workflow audit step, saves balances for records that have reached a given status, and
 * then saves a status for every record's process instance. Records arrive as a serialized Delta in
 * the "data" attribute. processBal stores the component's master table and key column in fields
 * that getInstIdToStatus then uses, so processBal must run before any lookup. The instance lookup
 * therefore runs twice per request, once in processBal and once in execute after the balances are
 * saved.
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

public class GKNewCommitBalAction extends ServletAction {

	private static final long serialVersionUID = 1L;
	private WFAuditor wfAuditor = null;
	private StatusGetter statusGetter = null;
	private BalanceSaver balanceSaver = null;
	private StatusSaver statusSaver = null;
	/**
	 * Optional; only the five-argument constructor sets it, and processBal skips it when it is
	 * null.
	 */
	private IAfterCommit aferCommit = null;
	private String keyFieldName = "BI_TRACK_ID";
	private String tableName = "BI_TRACK";
	/**
	 * Request attribute through which processBal tells the BalanceSaver and the after-commit hook
	 * which process instance is current.
	 */
	public static final String CUR_INSTANCE_ID_TAG = "curInstanceId";

	public GKNewCommitBalAction() {
	}

	public GKNewCommitBalAction(WFAuditor wfAuditor, StatusGetter statusGetter,
			BalanceSaver balanceSaver, StatusSaver statusSaver) {
		this.wfAuditor = wfAuditor;
		this.statusGetter = statusGetter;
		this.balanceSaver = balanceSaver;
		this.statusSaver = statusSaver;
	}

	public GKNewCommitBalAction(WFAuditor wfAuditor, StatusGetter statusGetter,
			BalanceSaver balanceSaver, StatusSaver statusSaver, IAfterCommit afterCommit) {
		this.wfAuditor = wfAuditor;
		this.statusGetter = statusGetter;
		this.balanceSaver = balanceSaver;
		this.statusSaver = statusSaver;
		this.aferCommit = afterCommit;
	}

	@Override
	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		String inputDelta = (String)request.getAttribute("data");
		
		wfAuditor.commit(request);
		// processBal sets tableName and keyFieldName, which the getInstIdToStatus call below
		// depends on; run later, that call would query the BI_TRACK defaults or the previous
		// request's table.
		processBal(inputDelta, request);

		Delta pendingTransactions = null;
		String allTransResInOne = "";
		// Second lookup of the same records, now after the balances are saved, to save each
		// instance's status.
		pendingTransactions = getInstIdToStatus(inputDelta);
		Iterator transIter = pendingTransactions.iterator();
		while (transIter.hasNext()) {
			TableData transTD = (TableData) transIter.next();
			String instID = String.valueOf(transTD
					.getFieldInt("PROCESS_INST_ID"));
			statusSaver.save(instID);
		}
		allTransResInOne = wrapResultStr("true", "success");
		resultstring = allTransResInOne;
		return "success";
	}

	/**
	 * For each record whose A_STATUS_CODE equals "3", ignoring case, this sets the current
	 * instance id on the request and saves its balance, then runs the after-commit hook if one is
	 * set.
	 */
	private void processBal(String inputDelta, HttpServletRequest request)
			throws BusinessException {
		String compoID = (String) request.getAttribute("componame");
		if (compoID == null) {
			compoID = request.getParameter("componame");
		}

		// the key column is named after the component's master table
		tableName = (String) DBHelper
				.queryOneValue(
						"SELECT MASTER_TAB_ID FROM AS_COMPO WHERE COMPO_ID = ?",
						new String[] { compoID });
		keyFieldName = new StringBuffer().append("").append(tableName).append(
				"_ID").toString();

		Delta pendingTransactions = getInstIdToStatus(inputDelta);
		Iterator transIter = pendingTransactions.iterator();
		while (transIter.hasNext()) {
			TableData transTD = (TableData) transIter.next();
			String instID = String.valueOf(transTD
					.getFieldInt("PROCESS_INST_ID"));
			String status = (String) transTD
					.getField("A_STATUS_CODE");
			// A null status throws NullPointerException here; records with any other code are
			// skipped.
			if (status.equalsIgnoreCase("3")) {
				// The attribute is overwritten for each matching instance, so balanceSaver and the
				// hook see only the current id.
				request.setAttribute(CUR_INSTANCE_ID_TAG, instID);
				balanceSaver.save(request);
				if(aferCommit!=null){
					aferCommit.executeFinalAudit(request, instID);
				}
			}
		}
	}

	/**
	 * The same lookup as in GKNewCommitAction, but it relies on tableName and keyFieldName already
	 * set by processBal. Empty input returns an empty Delta without querying.
	 */
	private Delta getInstIdToStatus(String inputValue) throws BusinessException {
		Delta result = new Delta();

		Delta inputDelta = new Delta(inputValue);

		StringBuffer tmpBuf = new StringBuffer("");
		java.util.ArrayList parameters = new java.util.ArrayList();

		int colCount = inputDelta.size();
		// Two rows give "?,?", with their key values bound in row order.
		for (int idx = 0; idx < colCount; idx++) {
			String paramValue = (String) ((TableData) inputDelta.get(idx))
					.getField(keyFieldName);
			if (idx != 0) {
				tmpBuf.append(",");
			}
			tmpBuf.append("?");
			parameters.add(paramValue);
		}

		if (tmpBuf.length() > 0) {
			StringBuffer sql = new StringBuffer();
			sql.append("select PROCESS_INST_ID, A_STATUS_CODE from ");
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
