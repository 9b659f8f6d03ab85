/*
 * Calls the stored procedure SP_GK_DECBIBALANCE_CP_MONEY through StoredProcedure with the selected
 * BillIds, the money field name CP_MONEY and the session user, and returns the procedure's result
 * string as a success reply.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Pub;
import com.gartetia.gp.access.StoredProcedure;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.SessionUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GkDecreaseBi extends ServletAction {
	private static final long serialVersionUID = 1L;

	public GkDecreaseBi() {
		
	}

	@Override
	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
        String str = "";
        try {
            String ag_choicestr = (String)request.getAttribute("BillIds");
            String ag_user_id = SessionUtils.getAttribute(request,"svUserID");

    		Map param = new HashMap();
    		param.put("AG_IMPRECORDID", ag_choicestr);
    		param.put("AG_MONEYFEILD", "CP_MONEY");
    		param.put("AG_USER_ID", ag_user_id);
    		StoredProcedure sp = new StoredProcedure();
    		String spName = "SP_GK_DECBIBALANCE_CP_MONEY";
    		
    		str =sp.excuteSPWithResult(spName, param);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), null);
        }
		this.resultstring = Pub.makeRetString(true, str);
		return "success";
	}
}
