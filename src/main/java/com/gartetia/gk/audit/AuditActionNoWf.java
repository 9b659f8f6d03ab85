/*
 * Marks one or more applications as audited without a workflow. The auditor, audit date and
 * comma-separated application ids are read from request attributes and passed in one map to the
 * named update "gk-javaSql.AuditActionNoWf_update_AM_APPLY".
 */
package com.gartetia.gk.audit;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.core.dao.OracleDao;
import com.gartetia.gp.pub.DAOFactory;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * 这是审核的Action,一般用在非工作流审核上，更新几个字段就已经审核成功了
 * @see ServletAction
 */
public class AuditActionNoWf extends ServletAction{
	private DataSource ds;
	
	public AuditActionNoWf(){}
	
	public AuditActionNoWf(DataSource ds){
		this.ds = ds;
	}

	
	public String execute(HttpServletRequest request , HttpServletResponse responst)throws BusinessException{

		String auditor = (String)request.getAttribute("auditor");
		String auditdate = (String)request.getAttribute("auditdate");
		String amapplyid = (String)request.getAttribute("applyId");
		Map updateMap = new HashMap();
		updateMap.put("AUDITOR_ID",auditor);
		// When DAOFactory reports factory 0 the date string is converted with Tool.getSqlDate;
		// otherwise the raw string is bound.
		if(DAOFactory.getWhichFactory()==0){
			updateMap.put("A_DATE",Tool.getSqlDate(auditdate));
		}else{
			updateMap.put("A_DATE",auditdate);
		}
		// The "applyId" attribute must be present; "A1,A2" becomes the list [A1, A2], so one call
		// can update several applications.
		updateMap.put("AM_APPLY_ID",Arrays.asList(amapplyid.split(",")));
		
		OracleDao baseDao = (OracleDao)ApplusContext.getBean("baseDao");
		try {
			baseDao.update("gk-javaSql.AuditActionNoWf_update_AM_APPLY",updateMap);
		}catch (SQLException sqle) {
			sqle.printStackTrace();
			// Only the message is kept in the unchecked exception; the stack trace goes to
			// standard error.
			throw new RuntimeException(sqle.getMessage());
		}
		
		// Returns a "true" result with no payload once the update has run.
		setResultstring(wrapResultStr("true",null));
		return "success";
	}
}
