/*
 * Builds the SQL expression used as a DP_BALANCE row's balance. It starts from dp_cd_money, adds
 * the monthly dp_money columns up to the month of the first non-deleted record's date field, and
 * subtracts four further money columns.
 */
package com.gartetia.gk.dp.cp;

import com.gartetia.gk.core.BalancePolicy;
import com.gartetia.gp.pub.Row;
import com.gartetia.gp.pub.RowTableData;
import com.gartetia.gp.util.StringTools;

import java.util.Iterator;

public class CpbarBalancePolicy implements BalancePolicy {
	private String dateField = null;
	
	public CpbarBalancePolicy(String dateField) {
		this.dateField = dateField;
	}
	
	/**
	 * Takes the month from the second dash-separated part of the date, so "07" there gives 7. It
	 * stays 1 when the table has no records or every record is deleted.
	 */
	private int getToMonth(RowTableData rtd) {
		int toMonth = 1;
		Iterator it = rtd.getRecords().iterator();
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if (row.getAction() != "delete") {
				String date = row.getNewString(dateField);
				toMonth = Integer.parseInt(StringTools.split2(date, "-")[1]);
				break;
			}
		}
		
		return toMonth;
	}
	
	public String getBalanceString(RowTableData masterTable) {
		StringBuffer sb = new StringBuffer();
		sb.append("dp_cd_money");
		int toMonth = getToMonth(masterTable);
		// For toMonth 3 the result is
		// dp_cd_money+dp_money1+dp_money2+dp_money3-AM_MONEY-CP_MONEY-FREEZE_MONEY-CD_MONEY.
		for (int i = 1; i <= toMonth; i++) {
			sb.append("+dp_money").append(i);
		}
		sb.append("-AM_MONEY-CP_MONEY-FREEZE_MONEY-CD_MONEY");
		return sb.toString();
	}
}
