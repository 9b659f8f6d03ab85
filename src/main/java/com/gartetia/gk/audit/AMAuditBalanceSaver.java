/*
 * Applies a workflow instance's business amount to its balance row during audit. save gets the
 * instance id, reads CUR_MONEY of the business row, and builds a guarded UPDATE. The update runs
 * only when Pub.isDisposeBalance returns "true" or the amount is negative. The UPDATE adds the
 * amount to balMoneyField of the balance row whose id equals the business row's balance id, but
 * only if the policy's balance expression minus the amount and the new field value both stay
 * non-negative. Otherwise no row changes and save throws a BusinessException.
 */
package com.gartetia.gk.audit;

import com.gartetia.gk.core.BalanceSaver;
import com.gartetia.gk.core.NewBalancePolicy;
import com.gartetia.gk.core.WFInstanceIdGetter;
import com.gartetia.gk.pub.Pub;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.DBHelper;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

public class AMAuditBalanceSaver implements BalanceSaver{

	@SuppressWarnings("unused")
	private javax.sql.DataSource ds = null;
	@SuppressWarnings("unused")
	private String balanceTableName = null;
	@SuppressWarnings("unused")
	private String businessTableName = null;
	@SuppressWarnings("unused")
	private String balMoneyField = null;
	private String balanceIdField = null;
	private String busiBalanceIdField = null;
	@SuppressWarnings("unused")
	private WFInstanceIdGetter wfInstanceIdGetter = null;
	private NewBalancePolicy newBalancePolicy = null;
	

	public AMAuditBalanceSaver(javax.sql.DataSource ds,String balanceTableName, String businessTableName, String balMoneyField,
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
		@SuppressWarnings("unused")
		int count ;
		String wfInstanceId = wfInstanceIdGetter.getWfInstanceId(request);
		BigDecimal isReturnMoney = getIsReturnMoney(wfInstanceId);
		String updateSQL = constructUpdateSql(wfInstanceId,isReturnMoney);

		String strProcessId = wfInstanceId;
		// The first two characters of the business table name act as the type key, so the name
		// must be at least two characters long.
		String tType = businessTableName.substring(0,2);
		String tableName = businessTableName;
		String isCompute =  Pub.isDisposeBalance(tType,tableName,strProcessId);

		// A negative amount always triggers the update, whatever isDisposeBalance says.
		if(isCompute.equals("true") || isReturnMoney.floatValue()<0){
			// All four placeholders (amount, balance id, and the amounts in the two guards) bind
			// the same instance id; a row count other than 1 means a guard failed.
			count = DBHelper.executeUpdate(ds, updateSQL,new String[]{wfInstanceId,wfInstanceId,wfInstanceId,wfInstanceId});
			if(count!=1) throw new BusinessException("余额不足！");	//余额不足时sql不会更新任何行
		}	
	}
	
	/**
	 * Returns the business row's CUR_MONEY, the amount that is used for both the sign test and the
	 * SQL choice.
	 */
	private BigDecimal getIsReturnMoney(String wfInstanceId){
		String sql = "SELECT CUR_MONEY FROM "+businessTableName+" WHERE process_inst_id= ?";
		return (BigDecimal)DBHelper.queryOneValue(ds, sql,new String[]{wfInstanceId});
	}
	
	private String constructUpdateSql(String wfInstanceId,BigDecimal isReturnMoney) {
		String sql1 =null ;
		// With the dec-bal flag "0" and a positive amount, the update uses the difference, e.g.
		// cur_money 100 and org_money 80 add 20; otherwise it adds the full cur_money.
		if(getGkOptionValue.getDecBalFlag(businessTableName.substring(0,2)).equalsIgnoreCase("0")&& isReturnMoney.floatValue()>0){ //业务员余额释放，不是按申领单，而是按调整金额
			 sql1 = "cur_money-org_money";
		} 
		else{
			 sql1="cur_money";
		}
			
		StringBuffer sb = new StringBuffer();
		sb.append("update ")
			.append(balanceTableName)
			.append(" set ").append(balMoneyField).append("=").append(balMoneyField).append("+")
			.append("(select ").append(sql1 ).append(" from ").append(businessTableName)
			.append(" where process_inst_id=?)").append(" where ")
			.append(balanceIdField).append("=")
			.append("(select ").append(busiBalanceIdField).append(" from ").append(businessTableName)
			.append(" where process_inst_id=?)")
			.append(" and ");
		
		// The policy supplies the available-balance expression for this table and instance;
		// subtracting the amount from it must leave at least 0.
		String s1=newBalancePolicy.getBalanceString(businessTableName,wfInstanceId);
		sb.append(s1).append("-").append("(select ").append(sql1 ).append("   from ").append(businessTableName)
			.append(" where process_inst_id=?)").append(" >=0");
		
		// Second guard: the field itself must not go below 0 after adding the amount.
		sb.append(" and ").append(balMoneyField).append("+").append("(select "+sql1+" from "+ businessTableName + " where process_inst_id=?)").append(">=0");
		
		return sb.toString();
	}

}
