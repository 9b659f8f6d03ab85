/*
 * Dispatches a request to one of two methods of an IncomeCtrlPayoutInterface, getIncome or
 * checkValidIncomeMoney. The request attribute Fname picks the method and is compared ignoring
 * case. The returned string is wrapped into resultstring as "true".
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gk.gkinterface.IncomeCtrlPayoutInterface;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * <p>Description:查询收入金额及校验收支 </p>
 */

public class IncomeCtrlPayoutAction extends ServletAction {

	private static final Logger logger = Logger
	.getLogger(IncomeCtrlPayoutAction.class);
	
	
	/**
	 * Stays null when the no-argument constructor is used, so a dispatched call then throws
	 * NullPointerException.
	 */
	private IncomeCtrlPayoutInterface incomectrlpayout = null;

	public IncomeCtrlPayoutAction() {

	}

	public IncomeCtrlPayoutAction(IncomeCtrlPayoutInterface incomectrlpayout2) {
		incomectrlpayout = incomectrlpayout2;
	}
	
	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		// 根据Fname调用相应的处理方法
		
		String rst = null;

		String Fname = (String) request.getAttribute("Fname");
		
		// A missing Fname throws NullPointerException; any other unmatched name leaves rst null
		// and still reports "true".
		if (Fname.equalsIgnoreCase("getIncomeMoney")) {
	
			rst = incomectrlpayout.getIncome(request);
		} else if (Fname.equalsIgnoreCase("checkInOut")) {

			rst = incomectrlpayout.checkValidIncomeMoney(request);
		}

		resultstring = wrapResultStr("true", rst);
		return "success";
	}
}
