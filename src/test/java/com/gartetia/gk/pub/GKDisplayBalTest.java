/*
 * Tests the gkDisplayBal bean's read methods, each called with a table name and a 'COLUMN=value'
 * condition. getBiBalanceForAM returns a map for a bill's budget balance; getDpBalanceForDP and
 * getDpBalanceForAM return a bill's plan balance. The fixtures are a budget balance of 1000 with
 * 300 used, and a plan balance of 100 in each of months 1 to 3 with 120 paid. Several bills point
 * at these balances. A bill that is still live gets its own amount added back to the balance
 * shown.
 */
package com.gartetia.gk.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gp.context.ApplusContext;

/** gkDisplayBal: the balance a bill's page shows, with the bill's own amount handed back. */
public class GKDisplayBalTest extends GkTestSupport {

	@Before
	public void balancesAndBills() {
		update("delete from BI_BALANCE where BI_BALANCE_ID = 'V8-BI'");
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_MONEY, AM_MONEY) values ('V8-BI', 2026, 1000, 300)");
		update("delete from DP_BALANCE where DP_BALANCE_ID = 'V8-DPB'");
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, DP_MONEY1, DP_MONEY2, DP_MONEY3, CP_MONEY)"
				+ " values ('V8-DPB', 2026, 100, 100, 100, 120)");
		update("delete from AM_APPLY where AM_APPLY_ID like 'V8-AA%'");
		update("insert into AM_APPLY (AM_APPLY_ID, ND, BI_BALANCE_ID, ORG_MONEY, IS_VALID, A_STATUS_CODE, PAYTYPE_CODE)"
				+ " values ('V8-AA1', 2026, 'V8-BI', 200, '1', '1', '01')");
		update("insert into AM_APPLY (AM_APPLY_ID, ND, BI_BALANCE_ID, ORG_MONEY, IS_VALID, A_STATUS_CODE)"
				+ " values ('V8-AA3', 2026, 'V8-BI', 200, '1', '3')");
		update("delete from AM_VOUCHER where AM_VOUCHER_ID = 'V8-AV'");
		update("insert into AM_VOUCHER (AM_VOUCHER_ID, ND, DP_BALANCE_ID, PRE_MONTH, ORG_MONEY, IS_VALID, A_STATUS_CODE)"
				+ " values ('V8-AV', 2026, 'V8-DPB', '2', 40, '1', '1')");
		update("delete from DP_DETAIL where DP_DETAIL_ID = 'V8-DD'");
		update("insert into DP_DETAIL (DP_DETAIL_ID, ND, DP_BALANCE_ID, \"MONTH\", ORG_MONEY, IS_VALID, A_STATUS_CODE)"
				+ " values ('V8-DD', 2026, 'V8-DPB', '3', 50, '1', '1')");
	}

	/**
	 * Looked up from the context on each call.
	 */
	private static GKDisplayBal bal() {
		return (GKDisplayBal) ApplusContext.getBean("gkDisplayBal");
	}

	private static void assertMoney(String expected, Object actual) {
		// Compares as stripped BigDecimal text, so 900 and 900.00 match; toPlainString keeps 1000
		// from showing as 1E+3.
		assertEquals(expected, new BigDecimal(actual.toString()).stripTrailingZeros().toPlainString());
	}

	@Test
	public void showsTheBudgetBalanceWithTheApplicationsOwnAmountHandedBack() throws Exception {
		// V8-AA1 (status 1, 200) sees 1000 - 300 + 200 = 900; PAY_SUM 100 is the 300 used less its
		// own 200, and PAYTYPE_CODE comes from the bill.
		Map shown = bal().getBiBalanceForAM("AM_APPLY", "AM_APPLY_ID=V8-AA1");
		assertMoney("900", shown.get("BALANCE"));
		assertMoney("100", shown.get("PAY_SUM"));
		assertMoney("1000", shown.get("BI_MONEY"));
		assertEquals("01", shown.get("PAYTYPE_CODE"));
		// a bill in status 3 has given its amount back already: the view's balance as it is
		assertMoney("700", bal().getBiBalanceForAM("AM_APPLY", "AM_APPLY_ID=V8-AA3").get("BALANCE"));
		// A bill id with no row gives null, not an empty map.
		assertNull(bal().getBiBalanceForAM("AM_APPLY", "AM_APPLY_ID=V8-NONE"));
	}

	@Test
	public void showsNoBudgetBalanceForABillWhoseBalanceIsGone() throws Exception {
		update("insert into AM_APPLY (AM_APPLY_ID, ND, BI_BALANCE_ID, ORG_MONEY, IS_VALID, A_STATUS_CODE)"
				+ " values ('V8-AA4', 2026, 'V8-GONE', 200, '1', '1')");
		// A bill whose BI_BALANCE_ID names no balance also gives null.
		assertNull(bal().getBiBalanceForAM("AM_APPLY", "AM_APPLY_ID=V8-AA4"));
	}

	@Test
	public void showsThePlanBalanceOfTheBillsMonth() throws Exception {
		// months 1..3 planned 300, 120 paid, plus the plan's own 50
		assertMoney("230", bal().getDpBalanceForDP("DP_DETAIL", "DP_DETAIL_ID=V8-DD"));
		// months 1..2 planned 200, 120 paid, plus the voucher's own 40
		assertMoney("120", bal().getDpBalanceForAM("AM_VOUCHER", "AM_VOUCHER_ID=V8-AV"));
		// An unknown plan bill gives an empty string, unlike the null from the budget method.
		assertEquals("", bal().getDpBalanceForDP("DP_DETAIL", "DP_DETAIL_ID=V8-NONE"));
	}
}
