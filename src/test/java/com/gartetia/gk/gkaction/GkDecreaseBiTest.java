/*
 * Sets up one BI balance and four import records, one of which points at a balance that does not
 * exist. Records are posted to gkDecreaseBi and their money is taken off the balance. The reply
 * counts the records that went through and names each refused one with its reason. A second call
 * shows that a record that already went through is refused.
 */
package com.gartetia.gk.gkaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkDecreaseBi: each imported record's money off its BI balance (CP_MONEY), SP_GK_DECBIBALANCE_CP_MONEY. */
public class GkDecreaseBiTest extends GkTestSupport {

	@Before
	public void recordsAndBalance() {
		update("delete from MA_CP_IMP_RECORD where IMP_RECORD_ID like 'DB7-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID like 'DB7-%'");
		// BI_MONEY 1000 less FREEZE_MONEY 100 leaves 900 to take from.
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_LEVEL, BI_MONEY, FREEZE_MONEY) values ('DB7-B1', 2026, '03', 1000, 100)");
		record("DB7-R1", "DB7-B1", "400");
		record("DB7-R2", "DB7-B1", "350.5");
		record("DB7-R3", "DB7-B1", "200");
		record("DB7-R4", "DB7-NONE", "10");
	}

	private void record(String id, String balanceId, String money) {
		update("insert into MA_CP_IMP_RECORD (IMP_RECORD_ID, BI_BALANCE_ID, MONEY, ND) values (?, ?, ?, 2026)", id,
				balanceId, money);
	}

	@Test
	public void takesEachRecordOffItsBalanceAndTellsWhichWereRefused() throws Exception {
		// Records are taken in the posted order. R1 leaves 900 − 400 = 500, R2 leaves 500 − 350.5
		// = 149.5, so R3's 200 is refused. R4's balance does not exist and R9 has no record.
		String body = post("gkDecreaseBi", "BillIds", "DB7-R1,DB7-R2,DB7-R3,DB7-R4,DB7-R9");
		assertTrue(body, body.startsWith("<return success=\"true\">") && body.contains("扣减指标余额成功2条")
				&& body.contains("DB7-R3金额200大于指标余额149.5") && body.contains("DB7-R4的指标余额DB7-NONE不存在")
				&& body.contains("DB7-R9不存在"));
		// CP_MONEY holds what was taken: 400 + 350.5 = 750.5.
		assertEquals("750.5", num("select CP_MONEY from BI_BALANCE where BI_BALANCE_ID = 'DB7-B1'"));
		// A record that went through gets the balance id as CREATE_BILL_ID and U01 as creator,
		// which also marks it as done.
		assertEquals("2", num("select count(*) from MA_CP_IMP_RECORD where IMP_RECORD_ID like 'DB7-%'"
				+ " and CREATE_BILL_ID = 'DB7-B1' and CREATOR_ID = 'U01'"));

		// R1 already went through, so the count is 0 and CP_MONEY stays the same.
		body = post("gkDecreaseBi", "BillIds", "DB7-R1");
		assertTrue(body, body.contains("扣减指标余额成功0条") && body.contains("DB7-R1已处理"));
		assertEquals("750.5", num("select CP_MONEY from BI_BALANCE where BI_BALANCE_ID = 'DB7-B1'"));
	}
}
