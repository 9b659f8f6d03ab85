package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.access.WorkflowService;

import javax.servlet.http.HttpServletRequest;

/**
 * 提交单据的服务扩展类
 * 
 */

public class GKSingleCommitAction {

	private WorkflowService wfService;

	private BalanceSaver balanceSaver = null;

	private StatusGetter statusGetter = null;

	private IAfterCommit aferCommit = null;

	public WorkflowService getWfService() {
		return wfService;
	}
	public void setWfService(WorkflowService wfService) {
		this.wfService = wfService;
	}

	/**
	 * @return Returns the balanceSaver.
	 */
	public BalanceSaver getBalanceSaver() {
		return balanceSaver;
	}

	/**
	 * @param balanceSaver
	 *            The balanceSaver to set.
	 */
	public void setBalanceSaver(BalanceSaver balanceSaver) {
		this.balanceSaver = balanceSaver;
	}

	/**
	 * @return Returns the statusGetter.
	 */
	public StatusGetter getStatusGetter() {
		return statusGetter;
	}

	/**
	 * @param statusGetter
	 *            The statusGetter to set.
	 */
	public void setStatusGetter(StatusGetter statusGetter) {
		this.statusGetter = statusGetter;
	}

	/**
	 * @return Returns the aferCommit.
	 */
	public IAfterCommit getAferCommit() {
		return aferCommit;
	}

	/**
	 * @param aferCommit
	 *            The aferCommit to set.
	 */
	public void setAferCommit(IAfterCommit aferCommit) {
		this.aferCommit = aferCommit;
	}

	public GKSingleCommitAction() {

	}

	/**
	 * 构造实例.
	 * 
	 * @param wfService
	 * @param balanceSaver
	 * @param statusGetter
	 * @param aferCommit
	 */
	public GKSingleCommitAction(WorkflowService wfService, BalanceSaver balanceSaver, StatusGetter statusGetter, IAfterCommit aferCommit) {
		this.wfService = wfService;
		this.balanceSaver = balanceSaver;
		this.statusGetter = statusGetter;
		this.aferCommit = aferCommit;
	}

	/**
	 * 执行单个单据的审核，可处理结案审核的特殊情况.
	 * 
	 * @param request
	 * @param instance_id
	 * @param activity_code
	 * @param action
	 * @param result
	 * @param addSigner
	 * @param workflowHead
	 * @param activityHead
	 * @throws BusinessException
	 */
	public void singleCommit(HttpServletRequest request, String instance_id, String activity_code, String action, String result, TableData addSigner, TableData workflowHead) throws BusinessException {
		// Later steps run only when the workflow returns "success". A blank instance_id skips
		// everything.
		String status = doCommit(instance_id, activity_code, action, result, addSigner, workflowHead);
		if (status == null || !status.trim().equals("success")) {
			return;
		}

		// Balance and final-audit steps run only when the status after commit is "3".
		// executeWhenEver runs after every successful commit.
		if (isFinalAudit(statusGetter.getStatusCode(instance_id))) {
			// 做必要的扣减预算余额
			balanceSaver.save(request);

			//执行所需要的操作
			aferCommit.executeFinalAudit(request, instance_id);
		}

		aferCommit.executeWhenEver(request, instance_id);
	}

	/**
	 * 连接到审核平台
	 * 
	 * @param instance_id
	 * @param activity_code
	 * @param action
	 * @param result
	 * @param addSigner
	 * @param workflowHead
	 * @return
	 * @throws BusinessException
	 */
	private String doCommit(String instance_id, String activity_code, String action, String result, TableData addSigner, TableData workflowHead) throws BusinessException {
		if (instance_id == null || instance_id.trim().equals(""))
			return null;
		return wfService.commitSimply(instance_id, activity_code, action, result, addSigner, workflowHead);
	}

	/**
	 * 是否为终审审核
	 * 
	 * @param currentStatus
	 *            单据当前状态CODE
	 * @return
	 */
	private boolean isFinalAudit(String currentStatus) {
		// A null status code would throw here.
		return currentStatus.equalsIgnoreCase("3");
	}
}
