/*
 * Balance policy that ignores the row and returns BI_MONEY minus the frozen, LP, CD and CAM
 * amounts.
 */
package com.gartetia.gk.bi;

import com.gartetia.gk.core.BalancePolicy;
import com.gartetia.gp.pub.RowTableData;

public class BiAmBalancePolicy implements BalancePolicy {

	@Override
	public String getBalanceString(RowTableData rtd) {
		return "BI_MONEY - FREEZE_MONEY- LP_MONEY - CD_MONEY - CAM_MONEY";
	}

}
