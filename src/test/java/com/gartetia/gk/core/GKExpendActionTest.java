/*
 * Tests the gkExpendAction and gkUnExpendAction endpoints, called through post. The expend helper
 * builds an XML delta of MA_CP_DEC_RECORD inserts, one per balance/amount pair, for an AM_APPLY
 * bill. The tests then read the balance's AM_MONEY and DP_CD_USE_MONEY, the bill's DEC_TYPE and
 * the record rows. Setup gives bills EXP-A1 (380) and EXP-A2 (40) DEC_TYPE 3, balance EXP-D1 300
 * planned over three months plus 50 offset money, and EXP-D2 200.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkExpendAction / gkUnExpendAction: write an AM_APPLY off against DP balances, and cancel it. */
public class GKExpendActionTest extends GkTestSupport {

	@Before
	public void billsAndBalances() {
		update("delete from MA_CP_DEC_RECORD where DEC_BILL_ID like 'EXP-%'");
		update("delete from AM_APPLY where AM_APPLY_ID like 'EXP-%'");
		update("delete from DP_BALANCE where DP_BALANCE_ID like 'EXP-%'");
		update("insert into AM_APPLY (AM_APPLY_ID, ND, CUR_MONEY, DEC_TYPE) values ('EXP-A1', 2026, 380, '3')");
		update("insert into AM_APPLY (AM_APPLY_ID, ND, CUR_MONEY, DEC_TYPE) values ('EXP-A2', 2026, 40, '3')");
		// EXP-D1: 300 planned to March and 50 offset money; EXP-D2: 200
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, DP_CD_MONEY, DP_MONEY1, DP_MONEY2, DP_MONEY3)"
				+ " values ('EXP-D1', 2026, 50, 100, 100, 100)");
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, DP_MONEY1) values ('EXP-D2', 2026, 200)");
	}

	/**
	 * balanceMoney is read in pairs (balance id, amount); each record's rowid is the pair's even
	 * index, 0, 2 and so on, and all records share one bill id and date.
	 */
	private String expend(String bill, String... balanceMoney) throws Exception {
		StringBuffer data = new StringBuffer("<data compo=\"MA_CP_DEC_RECORD\"><table name=\"MA_CP_DEC_RECORD\">");
		for (int i = 0; i < balanceMoney.length; i += 2) {
			data.append("<record action=\"insert\" rowid=\"").append(i).append("\"><newvalue><ND>2026</ND>")
					.append("<DEC_BILL_ID>").append(bill).append("</DEC_BILL_ID><DEC_BALANCE_ID>")
					.append(balanceMoney[i]).append("</DEC_BALANCE_ID><DEC_MONEY>").append(balanceMoney[i + 1])
					.append("</DEC_MONEY><DEC_DATE>2026-03-15</DEC_DATE></newvalue></record>");
		}
		return post("gkExpendAction", "data", data.append("</table></data>").toString());
	}

	/**
	 * Returns 'AM_MONEY/DP_CD_USE_MONEY', for example '340/50' after both bills are written off on
	 * EXP-D1.
	 */
	private String balance(String id) {
		return num("select AM_MONEY from DP_BALANCE where DP_BALANCE_ID = ?", id) + "/"
				+ num("select DP_CD_USE_MONEY from DP_BALANCE where DP_BALANCE_ID = ?", id);
	}

	@Test
	public void writesOffOnTwoBalancesAndTheCancelRestoresExactlyThat() throws Exception {
		// EXP-A1 takes 300 from D1 and 80 from D2, then EXP-A2 takes 40 from D1. D1 then shows 340
		// written off with all 50 of its offset money used, and A1's record on D1 carries
		// DEC_CD_MONEY 50. Both bills' DEC_TYPE moves from 3 to 1.
		String body = expend("EXP-A1", "EXP-D1", "300", "EXP-D2", "80");
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		assertTrue(expend("EXP-A2", "EXP-D1", "40").startsWith("<message><info success=\"true\"/>"));
		assertEquals("1", value("select DEC_TYPE from AM_APPLY where AM_APPLY_ID = 'EXP-A1'"));
		assertEquals("340/50", balance("EXP-D1"));
		assertEquals("80/0", balance("EXP-D2"));
		assertEquals("50", num("select DEC_CD_MONEY from MA_CP_DEC_RECORD where DEC_BILL_ID = 'EXP-A1'"
				+ " and DEC_BALANCE_ID = 'EXP-D1'"));

		// billid is a comma-joined list of quoted ids. Cancelling A1 removes exactly A1's share:
		// D1 goes back to A2's 40 with no offset use, D2 goes to 0, A1 returns to DEC_TYPE 3 and
		// loses its records, and A2 keeps its write-off.
		body = post("gkUnExpendAction", "billid", "'EXP-A1'");
		assertTrue(body, body.startsWith("<return success=\"true\">"));
		assertEquals("3", value("select DEC_TYPE from AM_APPLY where AM_APPLY_ID = 'EXP-A1'"));
		assertEquals("1", value("select DEC_TYPE from AM_APPLY where AM_APPLY_ID = 'EXP-A2'"));
		assertEquals("40/0", balance("EXP-D1"));
		assertEquals("0/0", balance("EXP-D2"));
		assertEquals("0", num("select count(*) from MA_CP_DEC_RECORD where DEC_BILL_ID = 'EXP-A1'"));
		assertEquals("1", num("select count(*) from MA_CP_DEC_RECORD where DEC_BILL_ID = 'EXP-A2'"));
	}

	@Test
	public void refusesAWriteOffAboveTheBalanceAndChangesNothing() throws Exception {
		// 201 on D2 exceeds its 200, so the reply fails and names EXP-D2 in xxid; the 100 asked of
		// D1 is not kept either, since balances, records and DEC_TYPE all stay as set up.
		String body = expend("EXP-A1", "EXP-D1", "100", "EXP-D2", "201");
		assertTrue(body, body.startsWith("<return success=\"false\">") && body.contains("xxid=\"EXP-D2\""));
		assertEquals("3", value("select DEC_TYPE from AM_APPLY where AM_APPLY_ID = 'EXP-A1'"));
		assertEquals("0/0", balance("EXP-D1"));
		assertEquals("0/0", balance("EXP-D2"));
		assertEquals("0", num("select count(*) from MA_CP_DEC_RECORD where DEC_BILL_ID = 'EXP-A1'"));
	}

	@Test
	public void writesOffAnAmountWithThousandsSeparators() throws Exception {
		// D2 is raised to 2000 so that 1,200.50 fits; the separator is accepted and the amount is
		// stored as 1200.5.
		update("update DP_BALANCE set DP_MONEY1 = 2000 where DP_BALANCE_ID = 'EXP-D2'");
		String body = expend("EXP-A1", "EXP-D2", "1,200.50");
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		assertEquals("1200.5/0", balance("EXP-D2"));
	}

	@Test
	public void refusesToCancelWithAnUnknownBillAndChangesNothing() throws Exception {
		// A cancel list that contains an unknown bill fails as a whole: A1 stays written off with
		// 100 on D1, 50 of it offset money, and keeps its record.
		expend("EXP-A1", "EXP-D1", "100");
		String body = post("gkUnExpendAction", "billid", "'EXP-A1','EXP-NONE'");
		assertTrue(body, body.startsWith("<return success=\"false\">"));
		assertEquals("1", value("select DEC_TYPE from AM_APPLY where AM_APPLY_ID = 'EXP-A1'"));
		assertEquals("100/50", balance("EXP-D1"));
		assertEquals("1", num("select count(*) from MA_CP_DEC_RECORD where DEC_BILL_ID = 'EXP-A1'"));
	}
}
