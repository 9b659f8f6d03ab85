/*
 * Tests two import actions that turn one MA_CP_IMP_RECORD row into a chain of bills against BI
 * balance IF-B1. The pay chain ends in a draft AM_APPLY; the insurance chain makes a DP_DETAIL
 * plan and a CP_APPLY payment on a DP balance. The set-up deletes child rows before the balances
 * they point at, then inserts records of 300, 200 and 900 against a balance of 1000. A chain that
 * does not fit must leave no rows or amounts behind.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkInterfacePayAction (group 010) and gkInterfaceInsuranceAction (006_015): bill chains from imported records. */
public class GKInterfacePayActionTest extends GkTestSupport {

	@Before
	public void balanceAndRecords() {
		update("delete from AM_APPLY where BI_BALANCE_ID = 'IF-B1'");
		update("delete from CP_APPLY where BI_BALANCE_ID = 'IF-B1'");
		update("delete from DP_DETAIL where BI_BALANCE_ID = 'IF-B1'");
		update("delete from DP_BALANCE where CO_CODE like 'G6%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID = 'IF-B1'");
		update("delete from MA_CP_IMP_RECORD where IMP_RECORD_ID like 'IF-%'");
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, CO_CODE, FUND_CODE, PAYTYPE_CODE, PAYOUT_CODE, BI_MONEY)"
				+ " values ('IF-B1', 2026, 'G61', '6101', '0201', '30101', 1000)");
		String r = "insert into MA_CP_IMP_RECORD (IMP_RECORD_ID, ND, CO_CODE, FUND_CODE, PAYOUT_CODE, OPERATION_TYPE_CODE, MONEY, \"MONTH\", RECE_CODE,"
				+ " RECE_ACCNAME, REMARK) values (?, 2026, 'G61', '6101', '30101', 'OP1', ?, '05', ?, ?, ?)";
		update(r, "IF-R1", 300, "R01", "Payee One", "wages april");
		update(r, "IF-R2", 200, "R02", "Payee Two", null);
		update(r, "IF-R3", 900, "R03", "Payee Three", null);
	}

	/**
	 * voucherType must suit AM_WPAE: AM_WAGE passes, CP_WAGE is refused.
	 */
	private String pay(String id, String voucherType) throws Exception {
		return post("gkInterfacePayAction", "compo", "AM_WPAE", "nd", "2026", "id", id, "userID", "U01", "sysDate",
				"2026-04-02", "transDate", "2026-04-02", "balanceID", "IF-B1", "voucherType", voucherType);
	}

	private String insurance(String id) throws Exception {
		return post("gkInterfaceInsuranceAction", "compo", "CP_DA_1", "nd", "2026", "id", id, "userID", "U01", "sysDate",
				"2026-05-02", "transDate", "2026-05-02", "balanceID", "IF-B1");
	}

	@Test
	public void payChainMakesADraftApplicationAndDrawsOnTheBalance() throws Exception {
		String body = pay("IF-R1", "AM_WAGE");
		assertTrue(body, body.matches("<return success=\"true\"><message>\\d+</message></return>"));
		// PRE_MONTH comes out 04, the month of the April dates passed in, not the record's 05;
		// replace drops the .00 scale of the money.
		assertEquals("300|6101|30101|04|0|3|R01|wages april", row("select CUR_MONEY || '|' || FUND_CODE || '|' || PAYOUT_CODE"
				+ " || '|' || PRE_MONTH || '|' || A_STATUS_CODE || '|' || DEC_TYPE || '|' || RECE_CODE || '|' || REMARK R"
				+ " from AM_APPLY where BI_BALANCE_ID = 'IF-B1' and PROCESS_INST_ID in (select INSTANCE_ID from WF_INSTANCE"
				+ " where COMPO_ID = 'AM_WPAE')").get("R").toString().replace(".00", ""));
		assertEquals("300", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'IF-B1'"));
		String wrongType = pay("IF-R2", "CP_WAGE");
		assertTrue(wrongType, wrongType.startsWith("<return success=\"false\">"));
		// The refused CP_WAGE call adds nothing, so only the first application exists.
		assertEquals("1", num("select count(*) from AM_APPLY where BI_BALANCE_ID = 'IF-B1'"));
	}

	@Test
	public void insuranceChainPostsThePlanAndThePayment() throws Exception {
		String body = insurance("IF-R2");
		assertTrue(body, body.matches("<return success=\"true\"><message>\\d+--&gt;\\d+</message></return>"));
		// The plan and the payment point at the same DP balance, found here through the plan.
		String dpBalance = (String) value("select DP_BALANCE_ID from DP_DETAIL where BI_BALANCE_ID = 'IF-B1' and CUR_MONEY = 200"
				+ " and \"MONTH\" = '05' and A_STATUS_CODE = '5'");
		assertEquals(dpBalance, value("select DP_BALANCE_ID from CP_APPLY where BI_BALANCE_ID = 'IF-B1' and CUR_MONEY = 200"
				+ " and FUND_CODE = '6101' and A_STATUS_CODE = '3'"));
		// The 200 shows up as DP_MONEY5 and CP_MONEY on the DP balance, and as DP_MONEY on the BI
		// balance.
		assertEquals("200", num("select DP_MONEY5 from DP_BALANCE where DP_BALANCE_ID = ?", dpBalance));
		assertEquals("200", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = ?", dpBalance));
		assertEquals("200", num("select DP_MONEY from BI_BALANCE where BI_BALANCE_ID = 'IF-B1'"));
	}

	@Test
	public void aChainTheBalanceCannotCoverLeavesNothingBehind() throws Exception {
		insurance("IF-R2");
		// With 200 already drawn, 900 more would pass the 1000 budgeted, so the whole chain is
		// refused with a message naming the balance.
		String body = insurance("IF-R3");
		assertTrue(body, body.startsWith("<return success=\"false\">") && body.contains("IF-B1"));
		assertEquals("1", num("select count(*) from DP_DETAIL where BI_BALANCE_ID = 'IF-B1'"));
		assertEquals("1", num("select count(*) from CP_APPLY where BI_BALANCE_ID = 'IF-B1'"));
		assertEquals("200", num("select sum(DP_MONEY5) from DP_BALANCE where CO_CODE = 'G61'"));
		assertEquals("200", num("select DP_MONEY from BI_BALANCE where BI_BALANCE_ID = 'IF-B1'"));
		// The pay chain is refused for the same 900 against the 200 already drawn.
		String payTooMuch = pay("IF-R3", "AM_WAGE");
		assertTrue(payTooMuch, payTooMuch.startsWith("<return success=\"false\">"));
		assertEquals("0", num("select count(*) from AM_APPLY where BI_BALANCE_ID = 'IF-B1'"));
	}
}
