/*
 * Checks that balanceUnexpendAction runs each posted updateSQLn with parameters taken from its
 * parasn-m lists, once for each position in those comma-separated lists. The @Before method resets
 * two DP_BALANCE rows, with frozen money 100 and 50.
 */
package com.gartetia.gk.ambi;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** balanceUnexpendAction: the caller's updates run once per comma-separated value set. */
public class BalanceUnexpendActionTest extends GkTestSupport {

	@Before
	public void balances() {
		update("delete from DP_BALANCE where DP_BALANCE_ID like 'BUE-%'");
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, FREEZE_MONEY) values ('BUE-1', 2026, 100)");
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, FREEZE_MONEY) values ('BUE-2', 2026, 50)");
	}

	@Test
	public void runsEachUpdateForEachValueSet() throws Exception {
		// The data hold two statements: the first has two parameter lists and the second has one,
		// matching the numbers in pSize. The first statement runs twice, giving 100 − 30 = 70 for
		// BUE-1 and 50 − 50 = 0 for BUE-2. The second runs once and matches both rows through the
		// like pattern.
		String body = post("balanceUnexpendAction", "pSize", "2,2,1",
				"updateSQL1", "update DP_BALANCE set FREEZE_MONEY = FREEZE_MONEY - ? where DP_BALANCE_ID = ?",
				"paras1-1", "30,50", "paras1-2", "BUE-1,BUE-2",
				"updateSQL2", "update DP_BALANCE set REMARK = 'released' where DP_BALANCE_ID like ?",
				"paras2-1", "BUE-%");
		assertEquals("<return success=\"true\"><message>2</message></return>", body);
		assertEquals("70", num("select FREEZE_MONEY from DP_BALANCE where DP_BALANCE_ID = 'BUE-1'"));
		assertEquals("0", num("select FREEZE_MONEY from DP_BALANCE where DP_BALANCE_ID = 'BUE-2'"));
		assertEquals("2", num("select count(*) from DP_BALANCE where REMARK = 'released'"));
	}
}
