/*
 * Sets up two DP balances and two BI balances for fund codes BX01 and BX02, then writes AM_APPLY
 * bills off against them with gkBatchExpendAction. ExpendSign chooses DP or BI balances, and IDS
 * is a quoted id list. Each test reads AM_MONEY, the bill's DEC_TYPE and balance link, and the
 * MA_CP_DEC_RECORD rows. Bills are matched to a balance by fund and pay-out code.
 */
package com.gartetia.gk.gkaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkBatchExpendAction: AM_APPLY rows written off on the DP or BI balance their fund and pay-out match. */
public class GKBatchExpendActionTest extends GkTestSupport {

	@Before
	public void balances() {
		update("delete from MA_CP_DEC_RECORD where DEC_BILL_ID like 'BEX-%'");
		update("delete from AM_APPLY where AM_APPLY_ID like 'BEX-%'");
		update("delete from DP_BALANCE where DP_BALANCE_ID like 'BEX-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID like 'BEX-%'");
		// 150 available to March on BEX-D1, 100 on BEX-D2; 150 and 100 on the BI balances
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, FUND_CODE, PAYOUT_CODE, DP_MONEY1, DP_MONEY3, DP_MONEY4)"
				+ " values ('BEX-D1', 2026, 'BX01', 'BX1', 100, 50, 500)");
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, FUND_CODE, PAYOUT_CODE, DP_MONEY2)"
				+ " values ('BEX-D2', 2026, 'BX02', 'BX1', 100)");
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_LEVEL, FUND_CODE, PAYOUT_CODE, BI_MONEY)"
				+ " values ('BEX-B1', 2026, '03', 'BX01', 'BX1', 150)");
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_LEVEL, FUND_CODE, PAYOUT_CODE, BI_MONEY)"
				+ " values ('BEX-B2', 2026, '03', 'BX02', 'BX1', 100)");
	}

	private void bill(String id, String fund, String money) {
		// Every bill starts with DEC_TYPE '3' and pay-out BX1, so only the fund decides which
		// balance it matches.
		update("insert into AM_APPLY (AM_APPLY_ID, ND, FUND_CODE, PAYOUT_CODE, CUR_MONEY, DEC_TYPE)"
				+ " values (?, 2026, ?, 'BX1', ?, '3')", id, fund, money);
	}

	private String used(String table, String id) {
		// The id column is the table name plus _ID, so DP_BALANCE is looked up by DP_BALANCE_ID.
		return num("select AM_MONEY from " + table + " where " + table + "_ID = ?", id);
	}

	@Test
	public void writesOffSeveralBillsOnTheirDpBalances() throws Exception {
		bill("BEX-1", "BX01", "90");
		bill("BEX-2", "BX01", "60");
		bill("BEX-3", "BX02", "100");
		// BEX-1 and BEX-2 (90 + 60) both fall on BEX-D1, and BEX-3 (100) on BEX-D2. Each one
		// exactly uses up what the comment above gives as available.
		String body = post("gkBatchExpendAction", "ExpendSign", "expenddp", "IDS", "'BEX-1','BEX-2','BEX-3'");
		assertEquals("<return success=\"true\"><message>核销成功！</message></return>", body);
		assertEquals("150", used("DP_BALANCE", "BEX-D1"));
		assertEquals("100", used("DP_BALANCE", "BEX-D2"));
		// A bill written off on a DP balance gets DEC_TYPE '1' and keeps the id of the balance it
		// used.
		assertEquals("3", num("select count(*) from AM_APPLY where AM_APPLY_ID like 'BEX-%' and DEC_TYPE = '1'"));
		assertEquals("BEX-D1", value("select DP_BALANCE_ID from AM_APPLY where AM_APPLY_ID = 'BEX-2'"));
		// One record per bill, each with U01 as the person, together gives the 150 used on BEX-D1.
		assertEquals("150", num("select sum(DEC_MONEY) from MA_CP_DEC_RECORD where DEC_BALANCE_ID = 'BEX-D1'"
				+ " and DEC_BILL_ID in ('BEX-1', 'BEX-2') and DEC_PERSON_ID = 'U01'"));
	}

	@Test
	public void writesOffOnBiBalancesAndReportsABillWithoutOne() throws Exception {
		bill("BEX-1", "BX01", "150");
		bill("BEX-3", "BX02", "30");
		// Fund BX09 has no BI balance, so BEX-4 is named in the reply while the other two are
		// still written off.
		bill("BEX-4", "BX09", "10");
		String body = post("gkBatchExpendAction", "ExpendSign", "expendbi", "IDS", "'BEX-1','BEX-3','BEX-4'");
		assertTrue(body, body.contains("未能核销") && body.contains("BEX-4"));
		assertEquals("150", used("BI_BALANCE", "BEX-B1"));
		assertEquals("30", used("BI_BALANCE", "BEX-B2"));
		// A BI write-off sets DEC_TYPE '2', where the DP write-off above set '1'.
		assertEquals("BEX-B2", value("select BI_BALANCE_ID from AM_APPLY where AM_APPLY_ID = 'BEX-3' and DEC_TYPE = '2'"));
		// The bill that could not be written off keeps its starting DEC_TYPE '3', and no record is
		// written for it, so only two records exist.
		assertEquals("3", value("select DEC_TYPE from AM_APPLY where AM_APPLY_ID = 'BEX-4'"));
		assertEquals("2", num("select count(*) from MA_CP_DEC_RECORD where DEC_BILL_ID like 'BEX-%'"));
	}

	@Test
	public void refusesBillsThatTogetherExceedTheirBalanceAndWritesNothing() throws Exception {
		bill("BEX-1", "BX02", "10");
		bill("BEX-2", "BX01", "100");
		// BEX-2 and BEX-3 together need 160 from BEX-D1, which has 150. The batch is refused even
		// though BEX-1's 10 would fit on BEX-D2.
		bill("BEX-3", "BX01", "60");
		String body = post("gkBatchExpendAction", "ExpendSign", "expenddp", "IDS", "'BEX-1','BEX-2','BEX-3'");
		// The refusal still comes back with success="true" and only the message tells it apart.
		// The checks below show that no balance, bill or record changed.
		assertEquals("<return success=\"true\"><message>不能一起核销，余额不足</message></return>", body);
		assertEquals("0", used("DP_BALANCE", "BEX-D1"));
		assertEquals("0", used("DP_BALANCE", "BEX-D2"));
		assertEquals("3", num("select count(*) from AM_APPLY where AM_APPLY_ID like 'BEX-%' and DEC_TYPE = '3'"));
		assertEquals("0", num("select count(*) from MA_CP_DEC_RECORD where DEC_BILL_ID like 'BEX-%'"));
	}
}
