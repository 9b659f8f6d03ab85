/*
 * Checks that cpAutoCreateAction saves only the CP_APPLY records whose DP_BALANCE_ID is among the
 * picked balances, and that it charges them to those balances. The @Before method rebuilds two
 * DPB-AUTO balances, deleting applications before their balances. The test then posts twice: once
 * within DPB-AUTO1's money and once over it. Each time it reads the results back through num.
 */
package com.gartetia.gk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** cpAutoCreateAction: pay applications from the DP balances picked; rows of other balances are dropped. */
public class CPAutoCreateActionTest extends GkTestSupport {

	@Before
	public void balances() {
		// A merge on the key updates an existing (ND, FUND_CODE) row instead of adding a second
		// one, so the setup can run again.
		update("merge into MA_CP_FUND (ND, FUND_CODE, FUND_NAME) key (ND, FUND_CODE) values (2026, '0101', 'budget')");
		update("merge into MA_CP_PAYOUT (ND, PAYOUT_CODE, PAYOUT_NAME) key (ND, PAYOUT_CODE) values (2026, '201', 'office')");
		update("delete from CP_APPLY where DP_BALANCE_ID like 'DPB-AUTO%'");
		update("delete from DP_BALANCE where DP_BALANCE_ID like 'DPB-AUTO%'");
		// DPB-AUTO1 has 100 in each money column plus a credit of 50. DPB-AUTO2 has only DP_MONEY1
		// at 100.
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, FUND_CODE, PAYOUT_CODE, DP_MONEY1, DP_MONEY2, DP_MONEY3, DP_CD_MONEY)"
				+ " values ('DPB-AUTO1', 2026, '0101', '201', 100, 100, 100, 50)");
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, FUND_CODE, PAYOUT_CODE, DP_MONEY1) values ('DPB-AUTO2', 2026, '0101', '201', 100)");
	}

	private static String apply(String rowId, String balance, String money) {
		return record("insert", rowId, "CP_APPLY_ID=*,DP_BALANCE_ID=" + balance + ",FUND_CODE=0101,PAYOUT_CODE=201,CUR_MONEY="
				+ money + ",ORG_MONEY=" + money + ",PROC_DATE=2026-03-15,ND=2026", "");
	}

	@Test
	public void createsApplicationsOfThePickedBalancesOnly() throws Exception {
		// Record 3 names DPB-AUTO2, which is not in selectDpBalanceId, so it is dropped. The two
		// kept records give CP_MONEY 120 + 100 = 220.
		String body = post("cpAutoCreateAction", "componame", "CP_APPLY", "selectDpBalanceId", "DPB-AUTO1", "data",
				grid("CP_APPLY", apply("1", "DPB-AUTO1", "120"), apply("2", "DPB-AUTO1", "100"), apply("3", "DPB-AUTO2", "60")));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>") && !body.contains("rowid=\"3\""));
		assertEquals("2", num("select count(*) from CP_APPLY where DP_BALANCE_ID = 'DPB-AUTO1'"));
		assertEquals("0", num("select count(*) from CP_APPLY where DP_BALANCE_ID = 'DPB-AUTO2'"));
		assertEquals("220", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-AUTO1'"));
		// the credit (DP_CD_MONEY 50) goes to the first application
		assertEquals("50", num("select DP_CD_USE_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-AUTO1'"));
		assertEquals("50", num("select DP_CD_USE_MONEY from CP_APPLY where DP_BALANCE_ID = 'DPB-AUTO1' and CUR_MONEY = 120"));

		// Asking 131 of DPB-AUTO1 is refused with balance 130.0 in the reply. DPB-AUTO2's CP_MONEY
		// stays 0, so its record is not saved either.
		body = post("cpAutoCreateAction", "componame", "CP_APPLY", "selectDpBalanceId", "DPB-AUTO1,DPB-AUTO2", "data",
				grid("CP_APPLY", apply("1", "DPB-AUTO1", "131"), apply("2", "DPB-AUTO2", "10")));
		assertTrue(body, body.startsWith("<return success=\"false\">") && body.contains("balance=\"130.0\""));
		assertEquals("0", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-AUTO2'"));
	}
}
