/*
 * Runs one named stored procedure for each bill id selected on the page, passing the bill type and
 * the session's user, year and transaction date. Each call is wrapped in its own try, so a failing
 * bill is recorded and the loop carries on with the rest. Ids that ran are collected into a
 * success list and the others into a fail list. Both lists go into resultstring through
 * wrapResultStr. doExecute reads the request from ServletActionContext when none was injected,
 * then calls execute.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.AjaxAction;
import com.gartetia.gp.pub.SessionUtils;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GkExecSpAction extends AjaxAction implements ServletRequestAware,
		ServletResponseAware {
	private static final Logger logger = Logger
			.getLogger(GkImportAction.class);
	/**
	 * Set by setServletRequest, or filled from ServletActionContext in doExecute when still null.
	 */
	private HttpServletRequest request;

	private HttpServletResponse response;

	/**
	 * 对页面选中的单据逐条调用指定的存储过程。
	 * @param request
	 * @param response
	 * @return String
	 * @throws com.gartetia.gp.BusinessException
	 */
	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {

		// Must be present; a null value makes the split below throw NullPointerException.
		String BillIds = (String) request.getAttribute("BillIds");// 页面多选后单据编号数组
		String FuncName = (String) request.getAttribute("FuncName");// 调用的存储过程
		String BILL_TYPE = (String) request.getAttribute("BILL_TYPE");// 单据类型
		String svUserID = SessionUtils.getAttribute(request, "svUserID");
		String svNd = SessionUtils.getAttribute(request, "svNd");
		String svTransDate = SessionUtils.getAttribute(request, "svTransDate");

		boolean success_all = true;
		String fail = "";
		// Comma-separated ids become the loop input; for example "A1,B2" gives {"A1","B2"} and two
		// procedure calls.
		String[] BillId = BillIds.split(",");

		String success = "";
		String exceSuccess = "";// 出错信息

		/* 开始执行存储过程了 */
		for (int i = 0; i < BillId.length; i++) {
			// Stays true only when processData returns without a BusinessException, which decides
			// whether the id joins the success list.
			boolean sent = true;
			HashMap pMap = null;
			try {
				pMap = new HashMap();
				pMap.put("AG_BILLID", BillId[i]);
				pMap.put("AG_BILL_TYPE", BILL_TYPE);
				pMap.put("AG_ND", svNd);// 年度
				pMap.put("AG_SEND_DATE", svTransDate);// 年月
				// Parameter names are the keys the procedure call receives in its params map.
				pMap.put("AG_OPERATOR", svUserID);

				((GkImportOperation) ApplusContext
						.getTransactionBean(GkImportOperation.class)).processData(FuncName,
						pMap);
			} catch (BusinessException be) {
				// Overwritten on each failure, so the result text carries only the last failing
				// bill's message; if bills A and B fail with m1 and m2, only m2 appears.
				exceSuccess = be.getMessage();
				// Failed ids are joined with commas, with no leading comma for the first one.
				fail = fail + (fail.length() > 0 ? "," : "") + BillId[i];
				if ((i == BillId.length - 1) && (i > 0)) {
					wrapResultStr("false", exceSuccess);
				}
				sent = false;
			}

			if (sent) {
				// Comma-joins the ids that ran; the first success becomes the whole string.
				if (success.length() > 0) {
					success = success + "," + BillId[i];
				} else {
					success = BillId[i];
				}
			}
		}

		logger.debug("生成单据编号为:\n" + success);

		// Wrapped as "true" whatever the failures; the message lists the sent ids, the last error
		// text and the failed ids.
		resultstring = wrapResultStr("true",
				"发送的单据编号为:\n" + success + "\n如下导入记录由于" + exceSuccess
						+ "未生成:\n" + fail);
		return "success";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.opensymphony.webwork.interceptor.ServletRequestAware
	 * #setServletRequest(javax.servlet.http.HttpServletRequest request)
	 */
	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.opensymphony.webwork.interceptor.ServletResponseAware
	 * #setServletResponse(javax.servlet.http.HttpServletResponse response)
	 */
	public void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	public String doExecute() throws Exception {
		String rtnCode = "success";

		// Falls back to the current WebWork request and response when no servlet-aware injection
		// happened.
		if (null == this.request) {
			this.request = ServletActionContext.getRequest();
			this.response = ServletActionContext.getResponse();
		}

		return execute(this.request, this.response);
	}
}
