/*
 * Gives the remaining-balance expression both through the interface method, which ignores its
 * table arguments, and statically.
 */
package com.gartetia.gk.bi;

import com.gartetia.gk.core.NewBalancePolicy;

public class NewBiBalancePolicy implements NewBalancePolicy {

	@Override
	public String getBalanceString(String fromTable, String balanceTable) {
		return "BI_MONEY-BI_ASSIGN_MONEY-AM_MONEY-DP_MONEY-CP_MONEY-LP_MONEY-FREEZE_MONEY-CD_MONEY";
	}
	
	public static String getBalString(){
		return "BI_MONEY-BI_ASSIGN_MONEY-AM_MONEY-DP_MONEY-CP_MONEY-LP_MONEY-FREEZE_MONEY-CD_MONEY";
	}
	
	/**
	 * Sum of the used amounts, so BI_MONEY minus this sum equals getBalString.
	 */
	public static String getUseBalString(){
		return "BI_ASSIGN_MONEY+AM_MONEY+DP_MONEY+CP_MONEY+LP_MONEY+FREEZE_MONEY+CD_MONEY";
	}
}
