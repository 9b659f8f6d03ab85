/*
 * Posts two plan details through genDpBalSh. SHG-1 (300) is linked to the existing balance SHG-B1,
 * which holds 100, while SHG-2 (50) for company SHGC02 names no balance. Both end effective and
 * linked to a balance, and an unknown detail id makes the call fail.
 */
package com.gartetia.gk.sh.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** genDpBalSh: plan details posted on DP_BALANCE (the balance they name, else a new one) and made effective. */
public class GenDpBalTest extends GkTestSupport {

	@Before
	public void detailsAndABalance() {
		update("delete from DP_DETAIL where DP_DETAIL_ID like 'SHG-%'");
		update("delete from DP_BALANCE where CO_CODE like 'SHGC0%'");
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, FUND_CODE, CO_CODE, DP_MONEY3, CP_MONEY, AM_MONEY, FREEZE_MONEY, CD_MONEY)"
				+ " values ('SHG-B1', 2026, '0101', 'SHGC01', 100, 0, 0, 0, 0)");
		detail("SHG-1", "SHGC01", "300");
		detail("SHG-2", "SHGC02", "50");
		// detail() sets no DP_BALANCE_ID, so only SHG-1 is linked, and only after its insert.
		update("update DP_DETAIL set DP_BALANCE_ID = 'SHG-B1' where DP_DETAIL_ID = 'SHG-1'");
	}

	private void detail(String id, String co, String money) {
		update("insert into DP_DETAIL (DP_DETAIL_ID, ND, \"MONTH\", BEGIN_MONTH, END_MONTH, FUND_CODE, CO_CODE, PAYTYPE_CODE, IS_BI_CONTROL,"
				+ " IS_VALID, A_STATUS_CODE, DP_IS_CARRYDOWN, CUR_MONEY, ORG_MONEY, PROC_DATE, IS_EFFECT, STAMP) values (?, 2026, 3, 3, 3, '0101',"
				+ " ?, '0202', '0', '1', '3', '0', ?, ?, DATE '2026-03-10', '0', 0)", id, co, money, money);
	}

	@Test
	public void postsEachDetailOnItsBalanceAndMakesItEffective() throws Exception {
		assertEquals("<return success=\"true\"><message></message></return>", post("genDpBalSh", "selectedDps", "SHG-1,SHG-2"));
		// 100 + 300 = 400 on the linked balance.
		assertEquals("400", num("select DP_MONEY3 from DP_BALANCE where DP_BALANCE_ID = 'SHG-B1'"));
		// IS_EFFECT becomes 1 and A_STATUS_CODE goes from 3 to 5. EFFECT_ID and EFFECT_DATE take
		// the user U01 and the date 2026-03-15 that the action runs under.
		assertEquals("1,SHG-B1,5,U01,20260315", value("select IS_EFFECT || ',' || DP_BALANCE_ID || ',' || A_STATUS_CODE || ',' || EFFECT_ID"
				+ " || ',' || to_char(EFFECT_DATE, 'yyyymmdd') from DP_DETAIL where DP_DETAIL_ID = 'SHG-1'"));
		// SHG-2 is now linked to a balance of company SHGC02 that holds its 50.
		assertEquals("50", num("select B.DP_MONEY3 from DP_BALANCE B join DP_DETAIL D on D.DP_BALANCE_ID = B.DP_BALANCE_ID"
				+ " where D.DP_DETAIL_ID = 'SHG-2' and B.CO_CODE = 'SHGC02' and D.IS_EFFECT = '1'"));

		String body = post("genDpBalSh", "selectedDps", "SHG-X");
		assertTrue(body, body.startsWith("<return success=\"false\">"));
	}
}
