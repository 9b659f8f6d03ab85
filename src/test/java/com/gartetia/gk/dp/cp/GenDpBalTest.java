/*
 * Each test sets up two plan bills with four DP_DETAIL adjustments and first clears older rows by
 * their G6 and GD- prefixes. The first two tests post bill ids to genDpBal and read back the
 * DP_BALANCE money, the detail stamps and the bill status. The third posts bill numbers to cpPrint
 * and reads PRINT_RECORD.
 */
package com.gartetia.gk.dp.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** genDpBal: the adjustments of chosen company plan bills post their DP balances; cpPrint counts prints. */
public class GenDpBalTest extends GkTestSupport {

	@Before
	public void bills() {
		// The deletes match only the prefixes these tests write, so every run starts from the same
		// rows.
		update("delete from DP_BALANCE where CO_CODE like 'G6%'");
		update("delete from DP_DETAIL where DP_DETAIL_ID like 'GD-%'");
		update("delete from CP_PLAN_CO_BILL where PLAN_CO_BILL_ID like 'GD-%'");
		update("insert into CP_PLAN_CO_BILL (PLAN_CO_BILL_ID, ND, A_STATUS_CODE) values ('GD-B1', 2026, '0'), ('GD-B2', 2026, '0')");
		// Every detail starts with IS_EFFECT '0'. The MONTH value decides which DP_MONEY column
		// the tests read back: month 3 for GD-B1's details and month 4 for GD-B2's.
		String detail = "insert into DP_DETAIL (DP_DETAIL_ID, PLAN_CO_BILL_ID, PM_ADJUST_CODE, IS_EFFECT, ND,"
				+ " IS_BI_CONTROL, PAYTYPE_CODE, FUND_CODE, CO_CODE, \"MONTH\", CUR_MONEY) values (?, ?, ?, '0', 2026, ?, ?, '61', ?, ?, ?)";
		update(detail, "GD-D1", "GD-B1", "101", "1", "0201", "G61", "3", 100);
		update(detail, "GD-D2", "GD-B1", "101", "1", "0201", "G61", "3", 50);
		update(detail, "GD-D3", "GD-B2", "201", "0", "0202", "G62", "4", 70);
		// GD-D4 has adjust code 102 and an amount of 999, so posting it by mistake would show
		// plainly in DP_MONEY4. The first test expects it to stay unposted.
		update(detail, "GD-D4", "GD-B2", "102", "0", "0202", "G62", "4", 999);
	}

	@Test
	public void postsTheAdjustmentsAndApprovesTheBills() throws Exception {
		// planCoBillIds is sent as a quoted, comma-separated list, unlike the plain list that
		// cpPrint takes.
		String body = post("genDpBal", "planCoBillIds", "'GD-B1','GD-B2'");
		assertEquals("<return success=\"true\"><message></message></return>", body);
		// GD-D1 and GD-D2 share company, pay type and month, so their 100 and 50 add up to 150 in
		// one balance row.
		assertEquals("150", num("select DP_MONEY3 from DP_BALANCE where CO_CODE = 'G61' and PAYTYPE_CODE = '0201'"));
		assertEquals("70", num("select DP_MONEY4 from DP_BALANCE where CO_CODE = 'G62' and PAYTYPE_CODE = '0202'"));
		// Only the three posted details get a DP_BALANCE_ID link, status 5 and EFFECT_ID U01.
		assertEquals("3", num("select count(*) from DP_DETAIL d join DP_BALANCE b on b.DP_BALANCE_ID = d.DP_BALANCE_ID"
				+ " where d.DP_DETAIL_ID in ('GD-D1', 'GD-D2', 'GD-D3') and d.IS_EFFECT = '1' and d.A_STATUS_CODE = '5'"
				+ " and d.EFFECT_ID = 'U01'"));
		assertEquals("0", row("select IS_EFFECT from DP_DETAIL where DP_DETAIL_ID = 'GD-D4'").get("IS_EFFECT"));
		assertEquals("2", num("select count(*) from CP_PLAN_CO_BILL where PLAN_CO_BILL_ID like 'GD-%' and A_STATUS_CODE = '3'"));
	}

	@Test
	public void refusesAnAdjustmentWithAnUnknownPayType() throws Exception {
		// Pay type 0301 on GD-D3 makes the whole call fail. The test then checks that no G62
		// balance was written and that GD-B2 did not reach status 3.
		update("update DP_DETAIL set PAYTYPE_CODE = '0301' where DP_DETAIL_ID = 'GD-D3'");
		String body = post("genDpBal", "planCoBillIds", "'GD-B2'");
		assertTrue(body, body.startsWith("<return success=\"false\">"));
		assertEquals("0", num("select count(*) from DP_BALANCE where CO_CODE = 'G62'"));
		assertEquals("0", num("select count(*) from CP_PLAN_CO_BILL where PLAN_CO_BILL_ID = 'GD-B2' and A_STATUS_CODE = '3'"));
	}

	@Test
	public void cpPrintCountsEachPrint() throws Exception {
		update("delete from CP_PLAN_AGENT_BILL where PLAN_AGENT_BILL_ID like 'GD-%'");
		update("insert into CP_PLAN_AGENT_BILL (PLAN_AGENT_BILL_ID, BILL_NO, ND, PRINT_RECORD) values"
				+ " ('GD-A1', 'GD-NO1', 2026, null), ('GD-A2', 'GD-NO2', 2026, 3), ('GD-A3', 'GD-NO3', 2026, null)");
		// GD-NO1 goes from null to 1 and GD-NO2 from 3 to 4. GD-NO3 is not listed and keeps null,
		// so only the listed bills are counted.
		assertEquals("<return success=\"true\"><message></message></return>", post("cpPrint", "DataID", "GD-NO1,GD-NO2"));
		assertEquals("1", num("select PRINT_RECORD from CP_PLAN_AGENT_BILL where BILL_NO = 'GD-NO1'"));
		assertEquals("4", num("select PRINT_RECORD from CP_PLAN_AGENT_BILL where BILL_NO = 'GD-NO2'"));
		assertEquals(null, num("select PRINT_RECORD from CP_PLAN_AGENT_BILL where BILL_NO = 'GD-NO3'"));
	}
}
