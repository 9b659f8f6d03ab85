/*
 * Generates or cancels bills in a batch: the comma-separated BILLIDS attribute is split and each
 * id goes to the injected GkGenerateBill, with FUN choosing generateBill or cancelBill.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gk.GkGenerateBill;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class GkAutoBatchCreateBillAction extends ServletAction {

	private DataSource ds = null;
	private GkGenerateBill gkgeneratebill = null;

	public GkAutoBatchCreateBillAction(){};
	public GkAutoBatchCreateBillAction(GkGenerateBill gkgeneratebill){
		this.gkgeneratebill = gkgeneratebill;
	}
	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		String retMessage="单据生成失败!";		
		String billIds=(String)request.getAttribute("BILLIDS");
		String fun=(String)request.getAttribute("FUN");
		String[] ids=billIds.split(",");
		// Only the last bill's message is returned; an unrecognised FUN leaves the default failure
		// text, and the result is still wrapped with "true".
		if(fun.equalsIgnoreCase("fgenerate")){
			for(int i=0;i<ids.length;i++){
				String billId=ids[i];
				retMessage = gkgeneratebill.generateBill(billId,request);
			}
		}else if(fun.equalsIgnoreCase("fungenerate")){
			for(int i=0;i<ids.length;i++){
				String billId=ids[i];
				retMessage = gkgeneratebill.cancelBill(billId,request);
			}
		}
		resultstring = wrapResultStr("true", retMessage);
		return "success";
	}

}
