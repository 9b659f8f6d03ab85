/*
 * Handles a servlet request that saves CP_APPLY bill rows. It first drops every row whose
 * DP_BALANCE_ID was not selected and stores the reduced delta as the request attribute "data". It
 * then validates the request against the config for the session's "svNd" value and this bill type.
 * When the option flag is "0", it also saves balances. The main save runs last and reads that
 * "data" attribute, so processRowManagerData must run before saveMainData.
 */
package com.gartetia.gk;

import com.gartetia.gk.config.GKConfig;
import com.gartetia.gk.config.GKConfigFactory;
import com.gartetia.gk.core.BalanceSaver;
import com.gartetia.gk.core.Validator;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.Row;
import com.gartetia.gp.pub.RowDelta;
import com.gartetia.gp.pub.RowTableData;
import com.gartetia.gp.pub.ServiceFacade;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.util.StringTools;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CPAutoCreateAction extends ServletAction {

	private Validator validator;
	
	private BalanceSaver balanceSaver;
	
	private String billTypeCode;
	
	private GKConfigFactory configFactory;
	
	public CPAutoCreateAction(){
		
	}
	
	/**
	 * Sets the four collaborators that execute depends on; the no-argument constructor leaves all
	 * four null.
	 */
	public CPAutoCreateAction(Validator validator,BalanceSaver bsaver,String billTypeCode,GKConfigFactory configFactory){
		this.validator = validator;
		this.balanceSaver = bsaver;
		this.billTypeCode = billTypeCode;
		this.configFactory = configFactory;
	}
	
	public String execute(HttpServletRequest request, HttpServletResponse response)
			throws BusinessException {
		String nd = (String)SessionUtils.getAttribute(request, "svNd");
		
		this.processRowManagerData(request);
		/**调取验证规则，对单据进行验证**/
		GKConfig config = this.configFactory.getGKConfig(nd, this.billTypeCode);
		validator.validate(config,request);
		
		// The option lookup is keyed by the first two characters of "componame", so that parameter
		// must be at least two characters long or substring throws.
		String decBalFlag = getGkOptionValue.getDecBalFlag(request.getParameter("componame").substring(0, 2));
		// The match ignores case, and any value other than "0" skips the balance save while still
		// saving the main data.
		if(decBalFlag.equalsIgnoreCase("0"))
			this.balanceSaver.save(request);
		
		resultstring=this.saveMainData(request);
		return "success";
	}

	/**
	 * 从DP_BALANCE带入的单据记录行要处理掉
	 * @throws BusinessException 
	 */
	private void processRowManagerData(HttpServletRequest request) throws BusinessException{
		// A row is kept only if its DP_BALANCE_ID is in this comma-separated list: with "5,7",
		// rows with ids 5 and 7 stay and a row with id 9 is deleted.
		List selDpBalanceArray = StringTools.split(request.getParameter("selectDpBalanceId"), ",");
		RowDelta rowDelta = new RowDelta(request.getParameter("data"));
		RowTableData billRowTableData = rowDelta.getRowTableData("CP_APPLY");
		List rows = billRowTableData.getRecords();
		List delRows = new ArrayList();
		int size = rows.size();
		for (int i = 0; i < size; i++) {
			Row row = (Row) rows.get(i);
			if(!selDpBalanceArray.contains(row.getWhateverValue("DP_BALANCE_ID")))
				delRows.add(row);
		}
		// Deletion happens in a second pass so that rows is not changed while the first loop is
		// walking it.
		int delSize = delRows.size();
		for(int i=0;i<delSize;i++){
			Row row = (Row)delRows.get(i);
			billRowTableData.delRow(row);
		}
		// The trimmed delta is written back as an attribute, and saveMainData reads this rather
		// than the raw "data" parameter.
		request.setAttribute("data", rowDelta.toString());
	}
	
	private String saveMainData(HttpServletRequest request) throws BusinessException {
		ServiceFacade fac=(ServiceFacade)ApplusContext.getBean("serviceFacade");
		String result=fac.saveWithThrow((String)request.getAttribute("data"),(String)request.getAttribute("isdigest"),request);		
		return result;
	}
}
