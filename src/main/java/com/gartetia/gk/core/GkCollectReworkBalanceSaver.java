/*
 * Reverses the balance use of collection applies when a collection document is sent back. save
 * finds every AM_APPLY row in the same input group as the workflow instance, skipping rows whose
 * IS_SUM_AM_APPLY is 2. For each row, isDisposeBalance decides whether there is an amount to
 * reverse. constructUpdateSql builds a conditional UPDATE that subtracts that amount from the
 * linked balance row. An option flag keyed by the first two characters of the business table name
 * chooses between the amount CUR_MONEY and CUR_MONEY - ORG_MONEY.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.bi.NewBiBalancePolicy;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

/**
 * <p>用于征收单不过状态下,的平衡数据保存</p>
 * <p>程序工作流程：
 * <li>取出征收单ID</li>
 * <li>根据征收单ID检索出对应的全部凭证ID</li>
 * <li>消耗出业务平衡数据(征收业务)</li>
 *<br>配置：</li>
 * 
 */
public class GkCollectReworkBalanceSaver implements BalanceSaver {
	
	private DataSource ds = null;

	// 余额表名
	private String balanceTableName = null;

	// 业务表名
	private String businessTableName = null;
	
	/**
	 * The balance column that the amount is subtracted from.
	 */
	private String balMoneyField=null;
    
	/**
	 * The balance table's ID column, matched against busiBalanceIdField of the business row.
	 */
	private String balanceIdField=null;
	
	private String busiBalanceIdField=null;
	/**
	 * Supplies the balance expression used in the guard condition of the UPDATE.
	 */
	private NewBiBalancePolicy newBalancePolicy = null;
	
	public GkCollectReworkBalanceSaver(DataSource ds, String balanceTableName,
			String businessTableName, String balMoneyField, String balanceIdField, String busiBalanceIdField, NewBiBalancePolicy newBalancePolicy) {
		super();
		this.ds = ds;
		this.balanceTableName = balanceTableName;
		this.businessTableName = businessTableName;
		this.balMoneyField = balMoneyField;
		this.balanceIdField = balanceIdField;
		this.busiBalanceIdField = busiBalanceIdField;
		this.newBalancePolicy = newBalancePolicy;
	}
    /**
	 * 保存实例数据
	 *
	 * @param request
	 * @exception BusinessException
	 */
	public void save(HttpServletRequest request) throws BusinessException {
		
	    // 取出征收单ID
		String instanceId = (String) request.getAttribute("instanceId");
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT AM_APPLY_ID FROM AM_APPLY ");
		sql.append(" WHERE IS_SUM_AM_APPLY!=2 AND ");
		sql.append(" INPUT_GROUP_ID =(SELECT INPUT_GROUP_ID ");
		sql.append(" FROM AM_APPLY WHERE PROCESS_INST_ID =?");
		sql.append(") ");
		// Each returned row holds one AM_APPLY_ID from the instance's input group; the instance's
		// own row is included if it passes the IS_SUM_AM_APPLY filter.
		Delta delta = DBHelper.queryToDelta(sql.toString(), new String[] {instanceId});
		// When no apply is found, save returns without touching the balance table.
		if (delta.isEmpty()||(delta.size()<=0)) {
			//没有凭证,返回
			
		}else {
			String updateSql ;
			for (Iterator it = delta.iterator();it.hasNext();){
				 String amApplyId = (String) ((TableData)it.next()).getFieldValue("AM_APPLY_ID");
				 // The SQL is rebuilt for every apply, because the policy's balance string is
				 // computed per apply ID.
				 updateSql = constructUpdateSql(amApplyId);
				 String isDispose = isDisposeBalance(amApplyId);
				 // Rows with nothing left to reverse are skipped without an update, so they cannot
				 // trigger the error below.
				 if(isDispose.equals("true")){//有剩余
					 // All three placeholders take the same apply ID: the subtracted amount, the
					 // balance-row lookup, and the amount in the guard.
					 int eff = DBHelper.executeUpdate(ds, updateSql,
							 new String[]{amApplyId,amApplyId,amApplyId});
					 // Exactly one updated row counts as success, so zero matching rows or more
					 // than one both end in the exception.
					 boolean oneSucess =  (eff == 1);
					 // Zero rows updated, when no balance row exists or the result would fall
					 // below zero, aborts with an exception; earlier applies in the loop are
					 // undone with it (the rework actions run execute in one transaction).
					 if (!oneSucess)
							throw new BusinessException("更新余额表出错，不能销审！");
				 }
				 
				 
			}
		}
		
	}
	
	private String constructUpdateSql(String amApplyId) {
		String curMoneyValue=null;
		// The option key is the first two characters of the business table name; for example,
		// "AM_APPLY" gives "AM".
		String decBalFlag = getGkOptionValue.getDecBalFlag(businessTableName.substring(0, 2));
		if(decBalFlag.equalsIgnoreCase("0")){//带统计到计算
			curMoneyValue = "CUR_MONEY - ORG_MONEY";
		}else{//不带到本息
			curMoneyValue = "CUR_MONEY";
		}
		StringBuffer sql =new StringBuffer();
		sql.append("UPDATE ");
		sql.append(balanceTableName);
		sql.append(" SET ");
		sql.append(balMoneyField);
		sql.append("=");
		sql.append(balMoneyField);
		sql.append("-(SELECT ");
		sql.append(curMoneyValue);
		sql.append(" FROM ");
		sql.append(businessTableName);
		sql.append(" WHERE AM_APPLY_ID=?)");
		sql.append(" WHERE ");
		sql.append(balanceIdField);
		sql.append("=(SELECT ");
		sql.append(busiBalanceIdField);
		sql.append(" FROM ");
		sql.append(businessTableName);
		sql.append(" WHERE AM_APPLY_ID=?)");
		sql.append(" AND ");
		// Guard: the update applies only if the policy's balance expression plus the apply's
		// amount is at least 0. For example, a balance expression of -50 with an amount of 30
		// gives -20, so no row is updated.
		sql.append(newBalancePolicy.getBalanceString(businessTableName, amApplyId));
		sql.append("+");
		sql.append("(SELECT ");
		sql.append(curMoneyValue);
		sql.append("   FROM ");
		sql.append(businessTableName);
		sql.append(" WHERE AM_APPLY_ID=?)");
		sql.append(" >=0");
		return sql.toString();
	}
	/**
	 * Returns "true" or "false" as text, and the caller compares it with equals("true").
	 */
	public String isDisposeBalance(String amApplyId){
		String isDispose = "true";
		Object result = null;
		// When the flag is not "0", the method skips the query and returns "true", so every apply
		// is updated.
		String decBalFlag = getGkOptionValue.getDecBalFlag(businessTableName.substring(0, 2));
		if(decBalFlag.equalsIgnoreCase("0")){//带统计到计算
			StringBuffer sql1 = new StringBuffer();
			sql1.append("select cur_money-org_money from ")
			.append(businessTableName).append(" where AM_APPLY_ID=?");
			result = DBHelper.queryOneValue(sql1.toString(), new String[]{amApplyId});
			// A difference of exactly "0" means there is nothing to reverse. For example,
			// cur_money 100 and org_money 100 give "false", while 100 and 80 give "true".
			if(result.toString().equals("0")){//相等,不用平衡
				isDispose = "false";
			}
			
		}
		
		return isDispose;
	}
}
