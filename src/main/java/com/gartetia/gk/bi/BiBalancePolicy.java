/*
 * Balance policy that ignores the row and returns BI_MONEY minus the assigned, AM, DP, CP, LP,
 * frozen and CD amounts.
 */
package com.gartetia.gk.bi;

import com.gartetia.gk.core.BalancePolicy;
import com.gartetia.gp.pub.RowTableData;

public class BiBalancePolicy implements BalancePolicy {

	@Override
	public String getBalanceString(RowTableData rtd) {
		return "BI_MONEY-BI_ASSIGN_MONEY-AM_MONEY-DP_MONEY-CP_MONEY-LP_MONEY-FREEZE_MONEY-CD_MONEY";
	}

}
