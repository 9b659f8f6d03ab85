/*
 * For one workflow instance, finds the linked AM_APPLY_ID values with the named query
 * "gk-javaSql.AMAuditCollectBalanceSaver_getAM_APPLY_ID" and applies one guarded balance update
 * per id. The UPDATE adds the business amount to balMoneyField of the matching balance row only
 * while NewBiBalancePolicy's balance expression minus the amount, and the new field value, both
 * stay non-negative. An update that changes other than one row throws a BusinessException naming
 * that id, which stops the remaining ids. An SQLException from the lookup is printed and rethrown
 * unchecked.
 */
package com.gartetia.gk.audit;

import com.gartetia.gk.bi.NewBiBalancePolicy;
import com.gartetia.gk.core.BalanceSaver;
import com.gartetia.gk.core.NewBalancePolicy;
import com.gartetia.gk.core.WFInstanceIdGetter;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.dao.OracleDao;
import com.gartetia.gp.pub.DBHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

public class AMAuditCollectBalanceSaver implements BalanceSaver{

	@SuppressWarnings("unused")
	private javax.sql.DataSource ds = null;
	private String balanceTableName = null;
	private String businessTableName = null;
	private String balMoneyField = null;
	private String balanceIdField = null;
	private String busiBalanceIdField = null;
	private WFInstanceIdGetter wfInstanceIdGetter = null;
	@SuppressWarnings("unused")
	private NewBalancePolicy newBalancePolicy = null;
	

	public AMAuditCollectBalanceSaver(javax.sql.DataSource ds,String balanceTableName, String businessTableName, String balMoneyField,
			String balanceIdField, String busiBalanceIdField, WFInstanceIdGetter wfInstanceIdGetter, NewBalancePolicy newBalancePolicy) {
		this.ds = ds;
		this.balanceTableName = balanceTableName;
		this.businessTableName = businessTableName;
		this.balMoneyField = balMoneyField;
		this.balanceIdField = balanceIdField;
		this.busiBalanceIdField = busiBalanceIdField;
		this.wfInstanceIdGetter = wfInstanceIdGetter;
		this.newBalancePolicy = newBalancePolicy;
	}
	
	public void save(HttpServletRequest request) throws BusinessException {
		String wfInstanceId = wfInstanceIdGetter.getWfInstanceId(request);
		OracleDao baseDao = (OracleDao)ApplusContext.getBean("baseDao");
		List amApplyIds = null;
		try{
			Map coni = new HashMap();
			// The instance id must be a decimal integer string or new Integer throws
			// NumberFormatException.
			coni.put("PROCESS_INST_ID", new Integer(wfInstanceId));
			amApplyIds = baseDao.queryForList("gk-javaSql.AMAuditCollectBalanceSaver_getAM_APPLY_ID",coni);
			// An instance with no linked ids updates nothing and returns normally.
			if(!amApplyIds.isEmpty()){
				if(amApplyIds.size()>0){
					for(Iterator it = amApplyIds.iterator();it.hasNext();){
						String amApplyId = (String)it.next();
						String updateSQL = constructUpdateSql(amApplyId);
						//余额不足时sql不会更新任何行
						if(isDisposeBalance(amApplyId).equals("true") && DBHelper.executeUpdate(ds, updateSQL,new String[]{amApplyId,amApplyId,amApplyId,amApplyId}) != 1){
							// Throwing here ends the loop, so ids after the failing one are not
							// processed.
							throw new BusinessException("该单据对应的余额不足!该数据对应的明细数据编号是:【"+amApplyId+"】");	
						}
					}
				}
			}
		}catch(SQLException sqle1){
			sqle1.printStackTrace();
			throw new RuntimeException(sqle1);
		}
	}
	
	private String constructUpdateSql(String amApplyId) {
		String sql1 =null ;
		// Flag "0" picks the difference cur_money-org_money (cur 100, org 80 adds 20); any other
		// flag adds cur_money. Unlike the per-instance saver, the amount's sign plays no part
		// here.
		if(getGkOptionValue.getDecBalFlag(businessTableName.substring(0,2)).equalsIgnoreCase("0")){ //业务员余额释放，不是按申领单，而是按调整金额
			 sql1 = "cur_money-org_money";
		}else{
			 sql1="cur_money";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE ")
			.append(balanceTableName)
			.append(" SET ").append(balMoneyField).append("=").append(balMoneyField).append("+")
			.append("(SELECT ").append(sql1 ).append(" FROM ").append(businessTableName)
			.append(" WHERE AM_APPLY_ID=?)").append(" WHERE ")
			.append(balanceIdField).append("=")
			.append("(SELECT ").append(busiBalanceIdField).append(" FROM ").append(businessTableName)
			.append(" WHERE AM_APPLY_ID=?)")
			.append(" AND ");
		
		// The guard expression comes from a static call and does not depend on this table or id.
		String s1=NewBiBalancePolicy.getBalString();
		sb.append(s1).append("-").append("(SELECT ").append(sql1 ).append("   FROM ").append(businessTableName)
			.append(" WHERE AM_APPLY_ID=?)").append(" >=0");
		
		// Second guard: the field itself must stay at or above 0 after the addition.
		sb.append(" and ").append(balMoneyField).append("+").append("(select "+sql1+" from "+ businessTableName + " where AM_APPLY_ID=?)").append(">=0");
		System.out.println("updatebalance  "+sb.toString());
		return sb.toString();
	}
	/**
	 * Returns "false" only when the dec-bal flag is "0" and the string form of cur_money-org_money
	 * for the id equals "0"; every other case gives "true".
	 */
	public String isDisposeBalance(String amApplyId){

		String isCompute = "true";
		if(getGkOptionValue.getDecBalFlag(businessTableName.substring(0,2)).equalsIgnoreCase("0")){ //业务员余额释放，不是按申领单，而是按调整金额	
			String cuBalance = "select cur_money-org_money from "+businessTableName +" where AM_APPLY_ID=?"; 
			Object tempObj = DBHelper.queryOneValue(cuBalance, new String[]{amApplyId});
			if(tempObj.toString().equals("0")) isCompute = "false";
		}
		return isCompute;
	}
	
}
