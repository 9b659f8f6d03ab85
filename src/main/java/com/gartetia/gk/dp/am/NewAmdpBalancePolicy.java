/*
 * Builds a balance expression for a record identified by process instance: dp_cd_money plus
 * dp_money1 through dp_moneyN, minus AM, CP, freeze and CD money. N is PRE_MONTH read from the
 * given table through the DataSource passed to the constructor. For PRE_MONTH 2:
 * dp_cd_money+dp_money1+dp_money2-AM_MONEY-CP_MONEY-FREEZE_MONEY-CD_MONEY.
 */
package com.gartetia.gk.dp.am;

import com.gartetia.gk.core.NewBalancePolicy;
import com.gartetia.gp.pub.DBHelper;

import javax.sql.DataSource;

/**
 * 类描述: 项目名称 maintain
 */
public class NewAmdpBalancePolicy implements NewBalancePolicy {

	private DataSource ds  = null;
	
	
	public NewAmdpBalancePolicy(DataSource ds){
		this.ds = ds;
	}
	
	/**
	 * 构造查询语句用表名
	 */
	public String getBalanceString(String tableName,String processInstId) {
		StringBuffer buffer = new StringBuffer();
        buffer.append("dp_cd_money+dp_money1");
        int month = getMonth(tableName,processInstId);
        for (int i = 2; i <= month; i++) {
            buffer.append("+dp_money");
            buffer.append(i);
       }
        buffer.append("-AM_MONEY-CP_MONEY-FREEZE_MONEY-CD_MONEY");
		return buffer.toString();
	}

	
	

	/**
	 * 根据传入的表名，实例Id查找月数
	 * @return
	 */
	private  int getMonth(String tableName,String processInstId) {
	
		int month = 1;
	String sql = "select PRE_MONTH from "+tableName+" where process_inst_id=?";
	// If the query yields null, String.valueOf gives "null" and parseInt throws
	// NumberFormatException.
	String info = String.valueOf(DBHelper.queryOneValue(ds, sql, new String[] { processInstId }));
	month = Integer.parseInt(info);
	   return month;
    }
	
	
	
}
