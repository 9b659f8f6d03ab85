/*
 * Servlet action that makes selected DP_DETAIL rows effective. It reads the operator id and system
 * date from the session and splits the selectedDps request attribute on commas. For each id it
 * asks the dpBalanceDpMoneyHandler bean for a balance id, then updates that row. ds is set only by
 * the one-argument constructor. execute fills svUserId and svSysDate, which processEachDpDetailId
 * reads, so execute must run first.
 */
package com.gartetia.gk.sh.business;

import com.gartetia.gk.dp.bl.DpBalanceHandler;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.util.StringTools;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * 单位资金余额监管主菜单的实现类
 */

public class GenDpBal extends ServletAction{
    
    private DataSource ds;
    private String svUserId;
    private String svSysDate;

	public GenDpBal(){}

    public GenDpBal(DataSource ds_to){
        this.ds=ds_to;
    }
    
    /**
     * selectedDps is read as a request attribute, not a parameter. The result goes into the
     * inherited resultstring, and the empty return means no forward.
     */
    public String execute(HttpServletRequest request, HttpServletResponse response) throws BusinessException{
        svUserId=(String)request.getSession().getAttribute("svUserID");//获取操作员代码
        svSysDate=(String)request.getSession().getAttribute("svSysDate");//获取系统时间

        String selectedDps=(String)request.getAttribute("selectedDps");
        List selectedDpList=StringTools.split(selectedDps,",");
        int spSize=selectedDpList.size();
        String dpDetailId=null;
        for(int i=0;i<spSize;i++){
            dpDetailId=(String)selectedDpList.get(i);
            processEachDpDetailId(dpDetailId);
        }
        resultstring = wrapResultStr("true", "");
    	return "";//不需要再跳转，返回空字符串
    }
    
    /**
	 * 处理某一个具体的明细
	 * @param dpDetailId
	 */
	private void processEachDpDetailId(String dpDetailId) throws BusinessException{
        DpBalanceHandler balanceHandler=(DpBalanceHandler)ApplusContext.getBean("dpBalanceDpMoneyHandler");
        String balanceId=null;
        try{
        	balanceId=balanceHandler.handle(dpDetailId);
        }catch(Exception ex){
            // Any handler failure stops the loop, and only its message is kept in the
            // BusinessException.
            throw new BusinessException(ex.getMessage());
        }
        //更新单据状态及其余额id
        StringBuffer sqlBuf=new StringBuffer();
        // EFFECT_ID receives the operator id, and EFFECT_DATE is svSysDate parsed as YYYY-MM-DD.
        sqlBuf.append(" UPDATE DP_DETAIL SET IS_EFFECT='1',DP_BALANCE_ID=?");
        sqlBuf.append(", A_STATUS_CODE='5',EFFECT_ID=?");
        sqlBuf.append(", EFFECT_DATE=to_date(?");
        sqlBuf.append(", 'YYYY-MM-DD') WHERE DP_DETAIL_ID=?");
        DBHelper.executeUpdate(ds,sqlBuf.toString(),new String[]{balanceId,svUserId,svSysDate,dpDetailId});
    }
}
