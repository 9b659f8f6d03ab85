/*
 * Builds the fixed SQL condition for summary approval, chosen by the request's strCompoId
 * attribute, ignoring case. For "DP_EDIT_NEW" and "CP_AV" it returns a select of process instance
 * IDs whose current workflow task belongs to the session user. It appends the bound values to
 * aryParam in placeholder order; any other compo ID yields null.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.gkinterface.SumAuditFixCondiGetter;
import com.gartetia.gp.pub.SessionUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 默认的汇总审批的固定条件获取实现类.
 * 
 */
public class GKSumAuditFixCondiGetter implements SumAuditFixCondiGetter {
	
	public GKSumAuditFixCondiGetter(){
	}

	public String getFixCondi(HttpServletRequest req, ArrayList aryParam) {
		String sCompoId = (String) req.getAttribute("strCompoId");
		String retCondi = null;
		if(sCompoId.equalsIgnoreCase("DP_EDIT_NEW")){
			//实例编辑的主单
			retCondi = getDpEditXXFixCondi(req, aryParam);
		}else if(sCompoId.equalsIgnoreCase("CP_AV")){
			retCondi = getCPAVFixCondi(req, aryParam);
		}
		return retCondi;
	}
	
	/**
	 * 项目申报主单
	 * @param req
	 * @param aryParam
	 * @return
	 */
	private String getDpEditXXFixCondi(HttpServletRequest req, ArrayList aryParam){ 
		StringBuffer sb = new StringBuffer();
		
		//at for other system, the userID should get from SessionUtils;
		String userID = SessionUtils.getAttribute(req, "svUserID");
		String season = (String) req.getAttribute("strSeason");
		
		// There are two placeholders, executor and TMP_SEASON, which match userID and then season
		// as they are added.
		sb.append("select dp.process_inst_id from dp_detail_new dp, v_wf_current_task wf ");
		sb.append(" where dp.process_inst_id= wf.instance_id and wf.executor=?");
		aryParam.add(userID);
		sb.append(" and wf.compo_id='DP_EDIT_NEW' and TMP_SEASON=?");
		aryParam.add(season);
		
		return sb.toString();
	}
	
	
	private String getCPAVFixCondi(HttpServletRequest req, ArrayList aryParam){ 
		StringBuffer sb = new StringBuffer();
		
		//at for other system, the userID should get from SessionUtils;
		String userID = SessionUtils.getAttribute(req, "svUserID");
		
		// Only the executor placeholder appears here, so aryParam gains just the user ID.
		sb.append("select cp.process_inst_id from cp_voucher cp, v_wf_current_task wf ");
		sb.append(" where cp.process_inst_id= wf.instance_id and wf.executor=?");
		aryParam.add(userID);
		sb.append(" and wf.compo_id='CP_AV'");
		
		return sb.toString();
	}

}
