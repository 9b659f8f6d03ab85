/*
 * Commits a workflow audit step. When the instance reaches final approval, it saves the summary
 * balance and writes the auditor onto the component's master table. wfAuditor.commit runs first,
 * and any result other than success is returned unchanged. Otherwise the strInstanceId request
 * attribute gives the instance whose status code is read.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gk.common.Tool;
import com.gartetia.gk.core.BalanceSaver;
import com.gartetia.gk.core.GKCommitAction;
import com.gartetia.gk.core.StatusGetter;
import com.gartetia.gk.core.WFAuditor;
import com.gartetia.gk.core.WFInstanceIdGetter;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.SessionUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GKCollectCommitAction extends ServletAction{

	private WFAuditor wfAuditor = null;
	private BalanceSaver balanceSaver = null;
	private WFInstanceIdGetter wfInstanceIdGetter = null;
	private StatusGetter statusGetter = null;

	public GKCollectCommitAction(){}

	public GKCollectCommitAction(WFAuditor wfAuditor,BalanceSaver balanceSaver,
								WFInstanceIdGetter wfInstanceIdGetter,StatusGetter statusGetter)
	{
		this.wfAuditor = wfAuditor;
		this.balanceSaver = balanceSaver;
		this.wfInstanceIdGetter = wfInstanceIdGetter;
		this.statusGetter = statusGetter;
	}

	/**
	 * 提交审核；最终审核通过时保存汇总表并更新主表的审核信息。
	 * 返回字符串这样写（方法的返回值可以用"true": ，"false"）：
	 * resultstring = wrapResultStr("true", "json字符串");
	 * return "success";
	 */
	public String execute(HttpServletRequest request,HttpServletResponse response)
			throws BusinessException{
		String result = wfAuditor.commit(request);

		if(!result.equalsIgnoreCase("success"))
		{
			return result;
		}
		else
		{
			String instanceId = (String)request.getAttribute("strInstanceId");
			String statusCode = statusGetter.getStatusCode(instanceId);
			// Only status code 3 counts as final. Any other status skips the save and the update
			// but still reports SUCCESS.
			if(isFinalAudit(statusCode))//最终审核通过。
			{
				//保存汇总表。
				request.setAttribute(GKCommitAction.CUR_INSTANCE_ID_TAG, instanceId);
				balanceSaver.save(request);

				String compoName = (String)request.getAttribute("componame");
				// The component name is taken from the request attribute first, with the request
				// parameter as fallback.
				if (compoName == null)
				{
					compoName = request.getParameter("componame");
				}
				String userId = SessionUtils.getAttribute(request,"svUserID");
				String transDate = SessionUtils.getAttribute(request,"svTransDate");
				//Update BalanceId'sAuditor.
				String sql = new StringBuffer().append("SELECT MASTER_TAB_ID FROM AS_COMPO ").append(
						"WHERE COMPO_ID = '").append(compoName == null ? null : compoName.replace("'", "''")).append("'").toString();
				// Single quotes in the component name are doubled inside the literal, so O'X is
				// written as 'O''X'. The matching AS_COMPO row names the master table to update.
				String masterTabId = Tool.getSingleFieldValue(sql,"MASTER_TAB_ID","得到部件对应主表时出错。");
				// The statement sets AUDITOR_ID to the user and A_DATE to transDate read as
				// YYYY-MM-DD. It sets A_STATUS_CODE to the status of this instance's summary
				// AM_APPLY row (IS_SUM_AM_APPLY = 2). It applies to every row in that instance's
				// input group, and the four ? take userId, transDate, instanceId and instanceId in
				// that order.
				sql = new StringBuffer().append("UPDATE ").append(masterTabId).append(" SET AUDITOR_ID =? ").toString();
				StringBuffer buffer1 = new StringBuffer();
				buffer1.append(", A_DATE = TO_DATE(? ");
				buffer1.append(", 'YYYY-MM-DD'").append(")");
				sql += buffer1.toString();
				sql += " ,A_STATUS_CODE = (SELECT A_STATUS_CODE FROM AM_APPLY D WHERE D.IS_SUM_AM_APPLY = 2 AND D.PROCESS_INST_ID=? ) " ;
				sql += " WHERE INPUT_GROUP_ID = ";
				sql += " ( SELECT INPUT_GROUP_ID FROM AM_APPLY WHERE PROCESS_INST_ID =? ) ";
				String[] values= new String[]{userId,transDate, instanceId, instanceId};
				DBHelper.executeSQL(sql, values);
			}
		}
		resultstring = wrapResultStr("true","SUCCESS");
		return "success";
	}

	/**
	 * Expects a non-null code; null throws NullPointerException.
	 */
	private boolean isFinalAudit(String statusCode){
		return statusCode.equalsIgnoreCase("3");
	}

}
