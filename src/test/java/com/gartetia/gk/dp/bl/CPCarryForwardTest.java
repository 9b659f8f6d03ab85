/*
 * Seeds three carried-down details from the previous year, two under paytype 0201 for G61 and one
 * under 0202 for G62, and posts their ids as a comma list to cpCarryForward with the effective
 * user and date. The success test checks the new-year plans and balances; the other posts CF-3
 * twice and an unknown id, expecting each refusal to name the id.
 */
package com.gartetia.gk.dp.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** cpCarryForward: last year's carried-down details become this year's plans and DP_CD_MONEY balances. */
public class CPCarryForwardTest extends GkTestSupport {

	@Before
	public void carriedDownDetails() {
		// G6 balances and plans are cleared first so the counts below see only what the action
		// writes.
		update("delete from DP_BALANCE where CO_CODE like 'G6%'");
		update("delete from DP_DETAIL where CO_CODE like 'G6%'");
		update("delete from DP_CD_DETAIL where DP_CD_DETAIL_ID like 'CF-%'");
		String cd = "insert into DP_CD_DETAIL (DP_CD_DETAIL_ID, ND, CO_CODE, FUND_CODE, PAYTYPE_CODE, CUR_MONEY, ORG_MONEY,"
				+ " FILENAME, FILENAME_BLOBID) values (?, 2025, ?, '61', ?, ?, ?, 'plan.doc', 'BLOB-1')";
		update(cd, "CF-1", "G61", "0201", 300, 300);
		update(cd, "CF-2", "G61", "0201", 200, 200);
		update(cd, "CF-3", "G62", "0202", 80, 80);
	}

	@Test
	public void carriesForwardIntoPlansAndBalances() throws Exception {
		String body = post("cpCarryForward", "DP_CD_DETAIL_IDs", "CF-1,CF-2,CF-3", "EFFECT_ID", "U01", "EFFECT_DATE", "2026-01-05");
		assertTrue(body, body.startsWith("<return success=\"true\">"));
		// direct plans (0201) post into one matching balance; authorised ones (0202) wait for their notice
		assertEquals("500", num("select DP_CD_MONEY from DP_BALANCE where CO_CODE = 'G61' and ND = 2026"));
		// CF-1 and CF-2 give 300 + 200 = 500 in one G61 balance, while G62 gets no balance at all.
		assertEquals("0", num("select count(*) from DP_BALANCE where CO_CODE = 'G62'"));
		// Each detail gets a new-year plan flagged carried down, with its amount and attachment
		// fields, and is itself marked IS_CREATE_DP '1' with NEW_DP_DETAIL_ID pointing at that
		// plan.
		assertEquals("3", num("select count(*) from DP_DETAIL d join DP_CD_DETAIL c on c.NEW_DP_DETAIL_ID = d.DP_DETAIL_ID"
				+ " where c.DP_CD_DETAIL_ID like 'CF-%' and c.IS_CREATE_DP = '1' and d.ND = 2026 and d.DP_IS_CARRYDOWN = '1'"
				+ " and d.CUR_MONEY = c.CUR_MONEY and d.FILENAME = 'plan.doc' and d.FILENAME_BLOBID = 'BLOB-1'"));
		// Only the two 0201 details record a NEW_DP_BALANCE_ID that matches an existing balance.
		assertEquals("2", num("select count(*) from DP_CD_DETAIL c join DP_BALANCE b on b.DP_BALANCE_ID = c.NEW_DP_BALANCE_ID"
				+ " where c.DP_CD_DETAIL_ID in ('CF-1', 'CF-2')"));
	}

	@Test
	public void refusesARepeatAndAnUnknownDetail() throws Exception {
		post("cpCarryForward", "DP_CD_DETAIL_IDs", "CF-3", "EFFECT_ID", "U01", "EFFECT_DATE", "2026-01-05");
		// A repeat of CF-3 and an unknown id are each refused with the id in the reply.
		String again = post("cpCarryForward", "DP_CD_DETAIL_IDs", "CF-3", "EFFECT_ID", "U01", "EFFECT_DATE", "2026-01-05");
		assertTrue(again, again.contains("success=\"false\"") && again.contains("CF-3"));
		String unknown = post("cpCarryForward", "DP_CD_DETAIL_IDs", "CF-X", "EFFECT_ID", "U01", "EFFECT_DATE", "2026-01-05");
		assertTrue(unknown, unknown.contains("success=\"false\"") && unknown.contains("CF-X"));
		// Only the first CF-3 call made a plan; the count also takes rows with a null CO_CODE so a
		// plan written without a company is still seen.
		assertEquals("1", num("select count(*) from DP_DETAIL where DP_IS_CARRYDOWN = '1' and (CO_CODE like 'G6%' or CO_CODE is null)"));
	}
}
