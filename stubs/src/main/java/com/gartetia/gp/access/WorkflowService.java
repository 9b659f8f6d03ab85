/*
 * Stand-in for the absent workflow engine's service (bean "workflowService"), written from the
 * callers in src/main/java. A draft is an AS_WF_DRAFT row with a WF_INSTANCE row of the same id
 * (the id that bills keep in PROCESS_INST_ID).
 */
package com.gartetia.gp.access;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;

public class WorkflowService {

	/** WF_INSTANCE.STATUS of a draft not yet committed. */
	public static final int STATUS_DRAFT = 0;

	public String createDraft(String compoId, String titleValue, String masterTable, String userId)
			throws BusinessException {
		Object template = DBHelper.queryOneValue(DAOFactory.getDataSource(),
				"select DEFAULT_WF_TEMPLATE from AS_COMPO where COMPO_ID = ?", new Object[] { compoId });
		String id = DBHelper.queryOneValue(DAOFactory.getDataSource(), "select SEQ_WF_INSTANCE.NEXTVAL from DUAL",
				null).toString();
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		DBHelper.executeUpdate(DAOFactory.getDataSource(),
				"insert into AS_WF_DRAFT (WF_DRAFT_ID, COMPO_ID, TITLE, MASTER_TAB_ID, USER_ID, CREATE_TIME)"
						+ " values (?, ?, ?, ?, ?, ?)",
				new Object[] { id, compoId, titleValue, masterTable, userId, now });
		DBHelper.executeUpdate(DAOFactory.getDataSource(),
				"insert into WF_INSTANCE (INSTANCE_ID, TEMPLATE_ID, COMPO_ID, OWNER, STATUS, START_TIME)"
						+ " values (?, ?, ?, ?, ?, ?)",
				new Object[] { id, template, compoId, userId, Integer.valueOf(STATUS_DRAFT), now });
		return id;
	}

	public void deleteDraft(String compoId, String instanceId) throws BusinessException {
		DBHelper.executeUpdate(DAOFactory.getDataSource(), "delete from AS_WF_DRAFT where WF_DRAFT_ID = ?",
				new Object[] { instanceId });
		DBHelper.executeUpdate(DAOFactory.getDataSource(),
				"delete from WF_INSTANCE where INSTANCE_ID = ? and STATUS = " + STATUS_DRAFT,
				new Object[] { instanceId });
	}

	public String commit(String dataXml, String compoId, String userId, String wfDataXml) throws BusinessException {
		throw new BusinessException("workflow commit is not available yet");
	}

	public String commitSimply(String instanceId, String templateId, String compoId, String userId,
			TableData wfData, TableData bizData) throws BusinessException {
		throw new BusinessException("workflow commit is not available yet");
	}

	public String wfNewCommit(String dataXml, String compoId, String userId, String wfDataXml)
			throws BusinessException {
		throw new BusinessException("workflow commit is not available yet");
	}

	public String rework(String instanceId, String userId, String comment, String bnDataXml)
			throws BusinessException {
		throw new BusinessException("workflow rework is not available yet");
	}

	public String untreadSimply(String instanceId, String userId, String comment, String bnDataXml)
			throws BusinessException {
		throw new BusinessException("workflow untread is not available yet");
	}

	public void interruptInstance(String instanceId, String userId, String comment) throws BusinessException {
		throw new BusinessException("workflow interrupt is not available yet");
	}
}
