/*
 * Handles a save request for an adjustment document in three steps: it may apply the amount change
 * to the balance through the injected BalanceSaver, then saves the document through the
 * serviceFacade bean, then updates the business table with one SqlCenter statement. The order
 * matters: a balance failure stops the request before the document is saved, and the final update
 * runs only after the save. Success is reported only when every step completes; any
 * BusinessException is rethrown with its message.
 */
package com.gartetia.gk.save;

import com.gartetia.gk.core.BalanceSaver;
import com.gartetia.gk.core.Validator;
import com.gartetia.gk.core.WFInstanceIdGetter;
import com.gartetia.gk.cp.SqlCenter;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.meta.MetaManager;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.Row;
import com.gartetia.gp.pub.RowDelta;
import com.gartetia.gp.pub.RowTableData;
import com.gartetia.gp.pub.ServiceFacade;
import com.gartetia.gp.util.StringTools;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class BbAvcSaveAction extends ServletAction
{
	private Validator validator = null;
	private BalanceSaver balanceSaver = null;
	private DataSource ds = null;
	private String businessTableName = null;
	private WFInstanceIdGetter wfInstanceIdGetter = null;
	
	public BbAvcSaveAction() {
    }
	
	/**
	 * Used when the action is built with its collaborators; the no-argument constructor leaves all
	 * of them null.
	 */
	public BbAvcSaveAction(Validator validator, BalanceSaver balanceSaver, DataSource ds, String businessTableName, 
			WFInstanceIdGetter wfInstanceIdGetter)
	{
		this.ds = ds;
		this.validator = validator;
		this.balanceSaver = balanceSaver;
		this.businessTableName = businessTableName;
		this.wfInstanceIdGetter = wfInstanceIdGetter;
	}
	@Override
	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException
	{
		String flag = "false";
		
		try
		{
			RowDelta rd = new RowDelta((String)request.getAttribute("data"));
			String compoName = request.getParameter("componame");
			// The instance id is validated here, before any write, so an invalid id aborts the
			// whole request.
			String processInstId = toNumericId(this.wfInstanceIdGetter.getWfInstanceId(request));
			RowTableData rtdMaster = rd.getRowTableData(MetaManager.getCompoMeta(compoName).getMasterTable());

			// When OPT_CP_ADP_BACK equals "1", the balance step is enabled for adjust code 202.
			String option = GeneralFunc.getOption("OPT_CP_ADP_BACK");
			String needBalanceSaver = request.getParameter("needBalanceSaver");
			
			double newMoney = 0;
			String adjustCode = "";
			double oldMONEY=0;
			double qpMONEY=0;
			// Values from the last master record win.
			Iterator it = rtdMaster.getRecords().iterator();
			while(it.hasNext()){
				Row row = (Row)it.next();
				// 得到单据，过程中去掉千分位空格
		        newMoney = Double.parseDouble(StringTools.replaceAll(row.getNewString("CUR_MONEY"),",",""));
		        oldMONEY = Double.parseDouble(StringTools.replaceAll(row.getOldString("CUR_MONEY"),",",""));
		        qpMONEY = Double.parseDouble(StringTools.replaceAll(row.getNewString("QP_MONEY"),",",""));
		        adjustCode = StringTools.replaceAll(row.getNewString("CP_ADJUST_CODE"),",","");
		        if(adjustCode.equalsIgnoreCase("202"))
		        {
		        	// For code 202 the amount becomes |QP_MONEY| minus |CUR_MONEY|; for example,
		        	// QP 500 and CUR -200 give 300.0.
		        	newMoney = Math.abs(qpMONEY)-Math.abs(newMoney);
		        }
			}
			String other_para = "" + newMoney;
			
			// needBalanceSaver must be present, and compoName must be at least two characters
			// long, because its first two letters pick the balance-check option; the step runs
			// only when that option is "0". Because && binds tighter than ||, the saver runs for
			// code 202 when OPT_CP_ADP_BACK is "1", or for code 101 whatever that option is.
			if(needBalanceSaver.equalsIgnoreCase("true") && getGkOptionValue.getDecBalFlag(compoName.substring(0, 2)).equalsIgnoreCase("0")){
				if (adjustCode.equalsIgnoreCase("202") && option.equalsIgnoreCase("1") || adjustCode.equalsIgnoreCase("101"))
					balanceSaver.save(request);
			}
			
			// saveMainData reads the data request parameter, while the delta above came from the
			// data attribute.
			saveMainData(request);
			
			SqlCenter sc = new SqlCenter();
			// The update receives the table name, the numeric instance id, the amount after the
			// 202 recalculation and the adjust code, in that order.
			String sql = sc.getBBAdjustUpdateDpCdUseMoneySql(
					new String[]{this.businessTableName, processInstId, other_para, adjustCode});
			
			DBHelper.executeUpdate(this.ds, sql, null);
			
			flag = "true";
			
		}catch(BusinessException be)
		{
			// The exception is rethrown with the same message, so the result string below is set
			// only after a full success.
			throw new BusinessException(be.getMessage());
		}
		resultstring = wrapResultStr(flag, "保存成功！");
		return "success";
	}
	
	/**
	 * Parses the id as a long and returns its decimal form, so "42 " becomes "42". Anything
	 * unparsable, including null, raises BusinessException.
	 */
	private static String toNumericId(String id) throws BusinessException
	{
		try
		{
			return String.valueOf(Long.parseLong(String.valueOf(id).trim()));
		} catch (NumberFormatException e)
		{
			throw new BusinessException("流程实例号无效！");
		}
	}

	/**
	 * 保存主表数据
	 * @param request
	 * @return 保存结果
	 * @throws BusinessException
	 */
	private String saveMainData(HttpServletRequest request) throws BusinessException
	{
		String result = null;
		ServiceFacade sf = (ServiceFacade)ApplusContext.getBean("serviceFacade");
		// The isdigest attribute is passed to the facade along with the raw data parameter.
		result = sf.saveWithThrow(request.getParameter("data"), (String)request.getAttribute("isdigest"), request);
		return result;
	}
}
