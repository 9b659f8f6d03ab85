/*
 * Runs the injected WFUntread handler once for each row that the data getter returns, after
 * setting request attribute strInstanceId to that row's PROCESS_INST_ID. The loop stops at the
 * first handler result other than "success" (compared ignoring case) and returns that result
 * unchanged without setting the result string. Rows handled before it stay as they are.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gk.core.WFUntread;
import com.gartetia.gk.gkinterface.AllNeedProcessDataGetter;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.core.action.ServletAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 工作流汇聚审批退回。
 * 对每条需要处理的流程实例调用退回处理。
 * 
 * 
 */
public class GKSumAuditUntreadAction extends ServletAction {

	private AllNeedProcessDataGetter allNeedProcessDataGetter;

	private WFUntread wfUntreador = null;

	public GKSumAuditUntreadAction() {
	}

	public GKSumAuditUntreadAction(
			AllNeedProcessDataGetter allNeedProcessDataGetter,
			WFUntread wfUntreador) {
		this.allNeedProcessDataGetter = allNeedProcessDataGetter;
		this.wfUntreador = wfUntreador;
	}

	public String execute(HttpServletRequest request,
			HttpServletResponse respnse) throws BusinessException {
		Delta deAllNeedCommitData = this.allNeedProcessDataGetter
				.getAllNeedCommitData(request);
		String strUntred = null;
		// A null or empty batch skips the loop and reports success.
		if (deAllNeedCommitData != null && deAllNeedCommitData.size() > 0) {
			TableData td = null;
			for (java.util.Iterator iter = deAllNeedCommitData.iterator(); iter
					.hasNext();) {
				td = (TableData) iter.next();
				request.setAttribute("strInstanceId", td
						.getFieldValue("PROCESS_INST_ID"));
				strUntred = this.wfUntreador.untread(request);
				if (!strUntred.equalsIgnoreCase("success")) {
					return strUntred;
				}
			}
		}
		this.setResultstring(this.wrapResultStr("true", "success"));
		return "success";
	}
}
