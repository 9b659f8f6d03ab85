package com.gartetia.gk.core;

import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.ServiceFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>选择票证的单据删除时,需要对票证做管理.</p>
 * <p>通过票证的管理达到释放票证的目的.</p>
 * 
 * <p>
 * 		个性化
 * <li>执行AttManager的票证管理的释放操作</li>
 * <li>调用ServiceFacade的草稿删除操作</li>
 * </p>
 */
public class GkDraftDelAction extends ServletAction {
	
	private AttManager attManager = null;

	public GkDraftDelAction() {
		super();
	}

	public GkDraftDelAction(BalanceRestore balanceRestore,AttManager attManager,
			String tableName, String balanceCodeFieldName,String balanceMoneyFieldName) {
		super();
		this.attManager = attManager;
		this.balanceRestore=balanceRestore;
		this.tableName=tableName;
		this.balanceIdField=balanceCodeFieldName;
		this.moneyField=balanceMoneyFieldName;
	}

	private BalanceRestore balanceRestore = null;
	/**
     * the table name of the business  data.
     */
    private String tableName = null;
	/**
	 * the field name for Balance Code.
	 */
	private String balanceIdField = null;
	private String moneyField = null;

	/* (non-Javadoc)
	 * @see com.gartetia.gp.core.action.ServletAction#execute(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		String instanceId = (String) request.getAttribute("instanceId");
		String compo=(String)request.getAttribute("compoId");
		// Attachments are released before the balance restore and the draft delete; if a later
		// step fails, the release is undone with it (the bean runs execute in one transaction).
		this.attManager.manage(instanceId);
		// The compoId attribute must be present and at least two characters long.
		String decBalFlag = getGkOptionValue.getDecBalFlag(compo.substring(0, 2));
		if(decBalFlag.equalsIgnoreCase("0")){
			balanceRestore.restore(tableName, instanceId,balanceIdField, moneyField);
			
		}	
		ServiceFacade sf=((ServiceFacade) ApplusContext.getBean("serviceFacade"));
		// The draft is deleted after balances are restored, so the restore can still read the
		// business row.
		sf.deleteDraft(compo, instanceId);
		
		 this.setResultstring(this.wrapResultStr("true", ""));
		return "success";
	}
	

    
}
