/*
 * Stand-in for the absent workflow engine's service (bean "workflowService"), written from the
 * callers in src/main/java. A draft is an AS_WF_DRAFT row with a WF_INSTANCE row of the same id
 * (the id that bills keep in PROCESS_INST_ID). Plain flow: commit moves an open instance on to
 * its end; rework moves an ended instance back to its last task (held by the user who reworks
 * it); untread sends it back to its start (a draft again, held by its owner); interrupt stops it. After each executed task (a commit) and around each
 * move back, the registered TaskListeners are called.
 */
package com.gartetia.gp.access;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.kingdrive.workflow.dto.ActionMeta;
import com.kingdrive.workflow.dto.CurrentTaskMeta;
import com.kingdrive.workflow.exception.WorkflowException;
import com.kingdrive.workflow.listener.TaskListener;

public class WorkflowService {

	/** WF_INSTANCE.STATUS: a draft not yet committed (at its start). */
	public static final int STATUS_DRAFT = 0;

	/** WF_INSTANCE.STATUS: moved back to its last task, waiting for a commit. */
	public static final int STATUS_RUNNING = 1;

	/** WF_INSTANCE.STATUS: committed to its end (END_TIME set). */
	public static final int STATUS_FINISHED = 2;

	/** WF_INSTANCE.STATUS: stopped (END_TIME set). */
	public static final int STATUS_STOPPED = -9;

	private List taskListeners = new ArrayList();

	public void setTaskListeners(List taskListeners) {
		this.taskListeners = taskListeners;
	}

	public String createDraft(String compoId, String titleValue, String masterTable, String userId)
			throws BusinessException {
		Object template = DBHelper.queryOneValue(DAOFactory.getDataSource(),
				"select DEFAULT_WF_TEMPLATE from AS_COMPO where COMPO_ID = ?", new Object[] { compoId });
		String id = DBHelper.queryOneValue(DAOFactory.getDataSource(), "select SEQ_WF_INSTANCE.NEXTVAL from DUAL",
				null).toString();
		String now = now();
		DBHelper.executeUpdate(DAOFactory.getDataSource(),
				"insert into AS_WF_DRAFT (WF_DRAFT_ID, COMPO_ID, TITLE, MASTER_TAB_ID, USER_ID, CREATE_TIME)"
						+ " values (?, ?, ?, ?, ?, ?)",
				new Object[] { id, compoId, titleValue, masterTable, userId, now });
		DBHelper.executeUpdate(DAOFactory.getDataSource(),
				"insert into WF_INSTANCE (INSTANCE_ID, TEMPLATE_ID, COMPO_ID, OWNER, EXECUTOR, STATUS, START_TIME)"
						+ " values (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { id, template, compoId, userId, userId, Integer.valueOf(STATUS_DRAFT), now });
		return id;
	}

	public void deleteDraft(String compoId, String instanceId) throws BusinessException {
		if (status(instance(instanceId)) != STATUS_DRAFT) {
			throw new BusinessException("workflow instance " + instanceId + " is not a draft");
		}
		DBHelper.executeUpdate(DAOFactory.getDataSource(), "delete from AS_WF_DRAFT where WF_DRAFT_ID = ?",
				new Object[] { instanceId });
		DBHelper.executeUpdate(DAOFactory.getDataSource(),
				"delete from WF_INSTANCE where INSTANCE_ID = ? and STATUS = " + STATUS_DRAFT,
				new Object[] { instanceId });
	}

	/** Commits the instances of the bills in dataXml (a Delta of key fields, PROCESS_INST_ID or the master table's). */
	public String commit(String dataXml, String compoId, String userId, String wfDataXml) throws BusinessException {
		Delta bills = new Delta(dataXml);
		if (bills.isEmpty()) {
			throw new BusinessException("no bill to commit");
		}
		for (Iterator it = bills.iterator(); it.hasNext();) {
			commitInstance(instanceOf((TableData) it.next(), compoId));
		}
		return "success";
	}

	public String commitSimply(String instanceId, String templateId, String compoId, String userId,
			TableData wfData, TableData bizData) throws BusinessException {
		commitInstance(instanceId);
		return "success";
	}

	/** Commits as commit does; the instances keep the organisation the workflow data names (WF_ORG_CODE). */
	public String wfNewCommit(String dataXml, String compoId, String userId, String wfDataXml)
			throws BusinessException {
		String result = commit(dataXml, compoId, userId, wfDataXml);
		Delta wfData = new Delta(wfDataXml);
		for (Iterator it = new Delta(dataXml).iterator(); it.hasNext() && !wfData.isEmpty();) {
			DBHelper.executeUpdate(DAOFactory.getDataSource(), "update WF_INSTANCE set ORG_CODE = ? where INSTANCE_ID = ?",
					new Object[] { ((TableData) wfData.get(0)).getFieldValue("WF_ORG_CODE"),
							instanceOf((TableData) it.next(), compoId) });
		}
		return result;
	}

	/** Takes an ended instance back to its last task. */
	public String rework(String instanceId, String userId, String comment, String bnDataXml)
			throws BusinessException {
		Map instance = instance(instanceId);
		if (status(instance) != STATUS_FINISHED) {
			throw new BusinessException("workflow instance " + instanceId + " has not been committed to its end");
		}
		moveBack(instance, instanceId, userId, STATUS_RUNNING, userId);
		return "success";
	}

	/** Sends a committed or reworked instance back to its start. */
	public String untreadSimply(String instanceId, String userId, String comment, String bnDataXml)
			throws BusinessException {
		Map instance = instance(instanceId);
		int status = status(instance);
		if (status != STATUS_RUNNING && status != STATUS_FINISHED) {
			throw new BusinessException("workflow instance " + instanceId + " cannot be sent back: it is "
					+ (status == STATUS_DRAFT ? "at its start" : "stopped"));
		}
		moveBack(instance, instanceId, userId, STATUS_DRAFT, null);
		return "success";
	}

	public void interruptInstance(String instanceId, String userId, String comment) throws BusinessException {
		Map instance = instance(instanceId);
		if (status(instance) == STATUS_STOPPED) {
			throw new BusinessException("workflow instance " + instanceId + " is already stopped");
		}
		DBHelper.executeUpdate(DAOFactory.getDataSource(),
				"update WF_INSTANCE set STATUS = ?, END_TIME = ?, EXECUTOR = null where INSTANCE_ID = ?",
				new Object[] { Integer.valueOf(STATUS_STOPPED), now(), instanceId });
	}

	private void commitInstance(String instanceId) throws BusinessException {
		Map instance = instance(instanceId);
		int status = status(instance);
		if (status != STATUS_DRAFT && status != STATUS_RUNNING) {
			throw new BusinessException("workflow instance " + instanceId + " is "
					+ (status == STATUS_FINISHED ? "already at its end" : "stopped"));
		}
		CurrentTaskMeta task = new CurrentTaskMeta(number(instance.get("TEMPLATE_ID")), number(instanceId));
		try {
			for (Iterator it = taskListeners.iterator(); it.hasNext();) {
				((TaskListener) it.next()).beforeExecution(task);
			}
			DBHelper.executeUpdate(DAOFactory.getDataSource(),
					"update WF_INSTANCE set STATUS = ?, END_TIME = ?, EXECUTOR = null where INSTANCE_ID = ?",
					new Object[] { Integer.valueOf(STATUS_FINISHED), now(), instanceId });
			for (Iterator it = taskListeners.iterator(); it.hasNext();) {
				((TaskListener) it.next()).afterExecution(task);
			}
		} catch (WorkflowException e) {
			throw new BusinessException(e.getMessage(), e);
		}
	}

	/** executor: who holds the task moved back to (null: the owner). */
	private void moveBack(Map instance, String instanceId, String userId, int newStatus, String executor)
			throws BusinessException {
		ActionMeta action = new ActionMeta(number(instance.get("TEMPLATE_ID")), number(instanceId), userId);
		try {
			for (Iterator it = taskListeners.iterator(); it.hasNext();) {
				((TaskListener) it.next()).beforeUntread(action);
			}
			DBHelper.executeUpdate(DAOFactory.getDataSource(),
					"update WF_INSTANCE set STATUS = ?, END_TIME = null, EXECUTOR = coalesce(?, OWNER) where INSTANCE_ID = ?",
					new Object[] { Integer.valueOf(newStatus), executor, instanceId });
			for (Iterator it = taskListeners.iterator(); it.hasNext();) {
				((TaskListener) it.next()).afterUntread(action);
			}
		} catch (WorkflowException e) {
			throw new BusinessException(e.getMessage(), e);
		}
	}

	private static Map instance(String instanceId) throws BusinessException {
		Map instance = instanceId == null || !instanceId.trim().matches("\\d+") ? null
				: DBHelper.queryOneRow(DAOFactory.getDataSource(),
						"select TEMPLATE_ID, STATUS from WF_INSTANCE where INSTANCE_ID = ?",
						new Object[] { instanceId.trim() });
		if (instance == null) {
			throw new BusinessException("workflow instance " + instanceId + " does not exist");
		}
		return instance;
	}

	/** The instance of one bill: its PROCESS_INST_ID, else looked up in the component's master table by the given fields. */
	private static String instanceOf(TableData bill, String compoId) throws BusinessException {
		String id = bill.getFieldValue("PROCESS_INST_ID");
		if (id.length() > 0) {
			return id;
		}
		String table = (String) DBHelper.queryOneValue(DAOFactory.getDataSource(),
				"select MASTER_TAB_ID from AS_COMPO where COMPO_ID = ?", new Object[] { compoId });
		List names = bill.getFieldNames();
		if (table == null || names.isEmpty()) {
			throw new BusinessException("cannot find the workflow instance of a bill of component " + compoId);
		}
		StringBuffer sql = new StringBuffer("select PROCESS_INST_ID from ").append(table).append(" where 1 = 1");
		Object[] values = new Object[names.size()];
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			if (!name.matches("\\w+")) {
				throw new BusinessException("bad field name " + name);
			}
			sql.append(" and ").append(name).append(" = ?");
			values[i] = bill.getFieldValue(name);
		}
		Object found = DBHelper.queryOneValue(DAOFactory.getDataSource(), sql.toString(), values);
		if (found == null) {
			throw new BusinessException("no bill of component " + compoId + " with " + names + " = "
					+ java.util.Arrays.asList(values));
		}
		return found.toString();
	}

	private static int status(Map instance) {
		return number(instance.get("STATUS"));
	}

	private static int number(Object value) {
		return value == null || value.toString().length() == 0 ? 0 : Integer.parseInt(value.toString().trim());
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
