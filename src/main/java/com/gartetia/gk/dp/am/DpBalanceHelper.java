/*
 * Supplies the SQL and parameters used to adjust and read DP_BALANCE rows keyed by DP_BALANCE_ID.
 * The money column to adjust is fixed at construction, while the balance expression is passed in
 * on each call. The update applies only when the change is not positive or the current balance
 * covers it. Both query variants return each balance under the column names XXID and BALANCE.
 */
package com.gartetia.gk.dp.am;

import com.gartetia.gk.core.BalanceHelper;
import com.gartetia.gk.core.BalanceRowPair;
import com.gartetia.gp.pub.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class DpBalanceHelper implements BalanceHelper {
    private String balanceMoneyField = null;

    /**
     * @param balanceMoneyField
     */
    public DpBalanceHelper(String balanceMoneyField) {
        super();
        this.balanceMoneyField = balanceMoneyField;
    }

    /**
     * 根据条目信息, 创建一个余额项.
     * 
     * @param row
     * @return
     */
    public BalanceRowPair createBalanceRowPair(Row row) {
        String balanceId = row.getWhateverValue("DP_BALANCE_ID");
        return new BalanceRowPair(balanceId);
    }

    /**
     * 根据条目特征字段, 构造出修改余额的语句.
     * 
     * @param balanceString 
     * @return
     */
    public String constructUpdateSql(String balanceString) {
        StringBuffer buffer = new StringBuffer("update DP_BALANCE set ");
        buffer.append(balanceMoneyField);
        buffer.append("=");
        buffer.append(balanceMoneyField);
        buffer.append("+? ");
        // Decreases always pass, while an increase d applies only if the pre-update balance is at
        // least d; for d=100 and a balance of 80, no row is updated.
        buffer.append("where DP_BALANCE_ID=? and (?<=0 or ");
        buffer.append(balanceString);
        buffer.append(" >= ?)");
        return buffer.toString();
    }

    /**
     * 根据余额项, 准备出修改余额的参数值.
     * 
     * @param pair
     * @return
     */
    public Object[] prepareUpdateParams(BalanceRowPair pair) {
        // The order matches constructUpdateSql: the delta for SET, the balance id, then the delta
        // twice for the sign check and the balance comparison.
        Object[] objects = new Object[4];
        // The delta is the new total minus the old total; 500 replacing 300 gives 200.0.
        objects[0] = Double.valueOf("" + (pair.getTotalNewMoney() - pair.getTotalOldMoney()));
        objects[1] = pair.getXxid();
        objects[2] = objects[0];
        objects[3] = objects[0];
        return objects;
    }

    /**
     * 构造查询余额项的语句模版. 返回的结果集中包含的列名称: XXID --用于区分不同的余额项 BALANCE --本余额项的余额值
     * 
     * @param xxids
     * @param balanceString
     * @return
     */
    public String constructQueryBalanceSql(Set xxids, String balanceString) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("select DP_BALANCE_ID XXID,");
        buffer.append(balanceString);
        buffer.append(" BALANCE");
        buffer.append(" from DP_BALANCE where DP_BALANCE_ID in (");
        boolean first = true;
        for (Iterator it = xxids.iterator(); it.hasNext();) {
            if (first) {
                first = false;
            }
            else {
                buffer.append(",");
            }
            buffer.append("'");
            // Ids are inlined as literals with single quotes doubled, so an id a'b becomes 'a''b'.
            buffer.append(String.valueOf(((BalanceRowPair) it.next()).getXxid()).replace("'", "''"));
            buffer.append("'");
        }
        buffer.append(")");
        return buffer.toString();
    }

	/**
	 * Same query as the other overload, but with one placeholder per pair. Each pair's xxid is
	 * appended to stringsList in iteration order so the caller can bind them by position.
	 * stringsList is added to, not cleared.
	 */
	@Override
	public String constructQueryBalanceSql(Set pairSet, String balanceString,
			ArrayList stringsList) {
		  StringBuffer buffer = new StringBuffer();
	        buffer.append("select DP_BALANCE_ID XXID,");
	        buffer.append(balanceString);
	        buffer.append(" BALANCE");
	        buffer.append(" from DP_BALANCE where DP_BALANCE_ID in (");
	        boolean first = true;
	        for (Iterator it = pairSet.iterator(); it.hasNext();) {
	            if (first) {
	                first = false;
	            }
	            else {
	                buffer.append(",");
	            }
	            buffer.append("?");
	            stringsList.add(((BalanceRowPair) it.next()).getXxid());
	        }
	        buffer.append(")");
	        return buffer.toString();
	}
	
}
