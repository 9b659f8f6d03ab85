/*
 * Exercises two void endpoints end to end through post: each test seeds a balance and a bill tied
 * to a drafted workflow instance, voids it, checks the balance, the bill's flags and the instance
 * status, then voids again and checks that nothing moves. The @Before deletes rows by their WF-UN-
 * ids so reruns start from the same state, taking the bill rows before the balances they
 * reference.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkUndoAction*: voiding gives the bill's amount back, marks it void, stops its workflow; a second void is refused. */
public class GkUndoActionTest extends GkTestSupport {

	@Before
	public void clean() {
		update("delete from CP_APPLY where CP_APPLY_ID like 'WF-UN-%'");
		update("delete from BI_TRACK where BI_TRACK_ID like 'WF-UN-%'");
		update("delete from DP_BALANCE where DP_BALANCE_ID = 'WF-UN-DP'");
		update("delete from BI_BALANCE where BI_BALANCE_ID = 'WF-UN-BI'");
	}

	@Test
	public void voidGivesTheAmountBackAndStopsTheWorkflowOnce() throws Exception {
		// CP_MONEY starts at 300 so that giving back the bill's 100 leaves the 200 asserted after
		// the void.
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, DP_MONEY1, CP_MONEY) values ('WF-UN-DP', 2026, 500, 300)");
		// draft from GkTestSupport yields the id of a new workflow instance for the component and
		// user; the bill points at it through PROCESS_INST_ID.
		String instance = draft("CP_APPLY", "U01");
		update("insert into CP_APPLY (CP_APPLY_ID, PROCESS_INST_ID, DP_BALANCE_ID, ORG_MONEY, CUR_MONEY, A_STATUS_CODE,"
				+ " IS_VALID, ND) values ('WF-UN-1', ?, 'WF-UN-DP', 100, 100, '0', '1', 2026)", instance);
		String body = post("gkUndoAction", "instanceId", instance, "componame", "CP_APPLY");
		assertTrue(body, body.contains("success=\"true\""));
		// 300 - 100 = 200: the bill's CUR_MONEY comes off the balance's CP_MONEY.
		assertEquals("200", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'WF-UN-DP'"));
		assertEquals("1", num("select count(*) from CP_APPLY where CP_APPLY_ID = 'WF-UN-1' and IS_VALID = '0'"
				+ " and A_STATUS_CODE = '9'"));
		// The void leaves the instance at STATUS -9 and writes exactly one CP_INVALID_RECORD row
		// keyed by PROCRESS_INST_ID.
		assertEquals("-9", num("select STATUS from WF_INSTANCE where INSTANCE_ID = ?", instance));
		assertEquals("1", num("select count(*) from CP_INVALID_RECORD where PROCRESS_INST_ID = ?", instance));

		// A second void of the same instance must be refused and leave CP_MONEY at 200, so the
		// amount is never given back twice.
		body = post("gkUndoAction", "instanceId", instance, "componame", "CP_APPLY");
		assertTrue(body, body.contains("success=\"false\"") && body.contains("已经作废"));
		assertEquals("200", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'WF-UN-DP'"));
	}

	@Test
	public void voidOfAnAdjustmentVoidsItsWholeGroupAndGivesTheTargetAmountBack() throws Exception {
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_MONEY) values ('WF-UN-BI', 2026, 1000)");
		String instance = draft("BI_DBI_XXX", "U01");
		// Only the +200 row carries the instance and TARGET_BALANCE_ID; the -200 row shares
		// nothing but INPUT_GROUP_ID, so the void must reach it through the group.
		update("insert into BI_TRACK (BI_TRACK_ID, INPUT_GROUP_ID, PROCESS_INST_ID, TARGET_BALANCE_ID, ORG_MONEY, CUR_MONEY,"
				+ " A_STATUS_CODE, IS_VALID, ND) values ('WF-UN-T1', 'WF-UN-G', ?, 'WF-UN-BI', 200, 200, '0', '1', 2026)",
				instance);
		update("insert into BI_TRACK (BI_TRACK_ID, INPUT_GROUP_ID, ORG_MONEY, CUR_MONEY, A_STATUS_CODE, IS_VALID, ND)"
				+ " values ('WF-UN-T2', 'WF-UN-G', -200, -200, '0', '1', 2026)");
		String body = post("gkAdjAssUndoAction", "instanceId", instance, "componame", "BI_DBI_XXX");
		assertTrue(body, body.contains("success=\"true\""));
		// 1000 - 200 = 800: the positive row's amount comes off the target's BI_MONEY.
		assertEquals("800", num("select BI_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-UN-BI'"));
		// Both rows of group WF-UN-G end void with status '9', not just the one holding the
		// instance.
		assertEquals("2", num("select count(*) from BI_TRACK where INPUT_GROUP_ID = 'WF-UN-G' and IS_VALID = '0'"
				+ " and A_STATUS_CODE = '9'"));
		assertEquals("-9", num("select STATUS from WF_INSTANCE where INSTANCE_ID = ?", instance));

		body = post("gkAdjAssUndoAction", "instanceId", instance, "componame", "BI_DBI_XXX");
		assertTrue(body, body.contains("success=\"false\"") && body.contains("已经作废"));
		// The refused second void keeps BI_MONEY at 800.
		assertEquals("800", num("select BI_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-UN-BI'"));
	}
}
