/*
 * Builds SQL against BI_BALANCE: a guarded update that adds the change in a BalanceRowPair's
 * totals to the money column set in the constructor, and queries that read a balance expression
 * for a set of ids. constructUpdateSql and prepareUpdateParams are a pair, because the update's
 * four placeholders are filled by position.
 */
package com.gartetia.gk.bi;

import com.gartetia.gk.core.BalanceHelper;
import com.gartetia.gk.core.BalanceRowPair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class BiBalanceHelper implements BalanceHelper {
	
	private String balanceMoneyField = null;
	
	public BiBalanceHelper(String balanceMoneyField){
		this.balanceMoneyField = balanceMoneyField;
	}

	/**
	 * The row only updates when limitMoneyField is at least the delta, within 0.000001, and the
	 * new balance stays non-negative. For example, a balance of 100 with a delta of -30 becomes
	 * 70, while a delta of -120 matches no row.
	 */
	public String constructUpdateSql(String limitMoneyField){
		return "update BI_BALANCE set " + this.balanceMoneyField + "=" + this.balanceMoneyField + "+? where BI_BALANCE_ID=? and " + limitMoneyField + " >= ?-0.000001 and " + this.balanceMoneyField + " + ?>=0";
	}

	public Object[] prepareUpdateParams(BalanceRowPair brp){
		Object[] prarams = new Object[4];
		// The delta is the new total minus the old total, and it fills the add, the limit check
		// and the non-negative check. Parameter 1 is the row id.
		prarams[0] = new Double(""+(brp.getTotalNewMoney()-brp.getTotalOldMoney()));
		prarams[1] = brp.getXxid();
		prarams[2] = prarams[3] = prarams[0];
		return prarams;
	}

	public String constructQueryBalanceSql(Set set, String balanceField) {
		StringBuffer buff = new StringBuffer();
		buff.append("select BI_BALANCE_ID XXID,");
		buff.append(balanceField);
		buff.append(" BALANCE");
		buff.append(" from BI_BALANCE where BI_BALANCE_ID in (");
		boolean first = true;
		for (Iterator i = set.iterator();i.hasNext();){
			if(!first)
				buff.append(",");
			else
				first = false;
			buff.append("'");
			// Ids are inlined as quoted literals with single quotes doubled.
			buff.append(String.valueOf(((BalanceRowPair)i.next()).getXxid()).replace("'", "''"));
			buff.append("'");
		}
		buff.append(")");
		return buff.toString();
	}

	public String constructQueryBalanceSql(Set set, String balanceField, ArrayList pk) {
		StringBuffer buff = new StringBuffer();
		buff.append("select BI_BALANCE_ID XXID,");
		buff.append(balanceField);
		buff.append(" BALANCE");
		buff.append(" from BI_BALANCE where BI_BALANCE_ID in (");
		boolean first = true;
		for (Iterator i = set.iterator();i.hasNext();){
			if(!first)
				buff.append(",");
			else
				first = false;
			// This overload writes bind placeholders instead and appends each id to pk in the same
			// order.
			buff.append("?");
			pk.add(((BalanceRowPair)i.next()).getXxid());
		}
		buff.append(")");
		return buff.toString();
	}

}
