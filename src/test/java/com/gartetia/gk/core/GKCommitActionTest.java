/*
 * Tests the commit actions on allocation applications tied to a BI or DP balance, each made under
 * a draft workflow instance by the helper. At final audit the balance moves and the application is
 * stamped. On a DP balance, a commit the balance no longer covers is rolled back in both the
 * application and its instance.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkCommitAction*: commitSimply per instance; at final audit the balance moves, the auditor is stamped. */
public class GKCommitActionTest extends GkTestSupport {

	@Before
	public void clean() {
		update("delete from AM_APPLY where AM_APPLY_ID like 'WF-CM-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID = 'WF-CM-BI'");
		update("delete from DP_BALANCE where DP_BALANCE_ID = 'WF-CM-DP'");
	}

	/**
	 * Creates a draft instance for the component and inserts a status-0 application under it, tied
	 * to the balance through the named column. Returns the instance id the actions take.
	 */
	private String apply(String id, String compo, String column, String balanceId, int org, int cur) throws Exception {
		String instance = draft(compo, "U01");
		update("insert into AM_APPLY (AM_APPLY_ID, PROCESS_INST_ID, " + column + ", ORG_MONEY, CUR_MONEY, PRE_MONTH,"
				+ " A_STATUS_CODE, IS_VALID, ND) values (?, ?, ?, ?, ?, '2', '0', '1', 2026)", id, instance, balanceId,
				org, cur);
		return instance;
	}

	@Test
	public void finalAuditOfTwoApplicationsMovesTheBiBalanceAndStampsTheAuditor() throws Exception {
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_MONEY, AM_MONEY, CAM_MONEY) values ('WF-CM-BI', 2026, 1000, 100, 0)");
		String first = apply("WF-CM-1", "AM_BPAE", "BI_BALANCE_ID", "WF-CM-BI", 60, 80);
		String second = apply("WF-CM-2", "AM_BPAE", "BI_BALANCE_ID", "WF-CM-BI", 40, 40);
		String body = post("gkCommitAction", "strInstanceId", first + "," + second, "strTemplateId", "102",
				"strCompoId", "AM_BPAE", "strUserId", "U01", "componame", "AM_BPAE");
		assertTrue(body, body.contains("success=\"true\""));
		// Both sums reach 120, which fits AM_MONEY moving by CUR_MONEY less ORG_MONEY (100 + 20 +
		// 0) and CAM_MONEY adding each CUR_MONEY (0 + 80 + 40).
		assertEquals("120", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-CM-BI'"));
		assertEquals("120", num("select CAM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-CM-BI'"));
		assertEquals("2", num("select count(*) from AM_APPLY where AM_APPLY_ID like 'WF-CM-%' and A_STATUS_CODE = '3'"
				+ " and AUDITOR_ID = 'U01' and AUDITOR_NAME = 'user U01' and trunc(A_DATE) = date '2026-03-15'"));
	}

	@Test
	public void finalAuditOnDpChecksTheBalanceAndUndoesTheCommitWhenItNoLongerCovers() throws Exception {
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, DP_MONEY1, DP_MONEY2, AM_MONEY) values ('WF-CM-DP', 2026, 100, 50, 130)");
		String covered = apply("WF-CM-3", "AM_PPAE", "DP_BALANCE_ID", "WF-CM-DP", 90, 100);
		String uncovered = apply("WF-CM-4", "AM_PPAE", "DP_BALANCE_ID", "WF-CM-DP", 40, 80);
		// The balance covers 100 + 50 = 150; moving 130 by 100 − 90 = 10 gives 140.
		String body = post("gkCommitActionAmApplyDp", "strInstanceId", covered, "strCompoId", "AM_PPAE", "componame", "AM_PPAE");
		assertTrue(body, body.contains("success=\"true\""));
		assertEquals("140", num("select AM_MONEY from DP_BALANCE where DP_BALANCE_ID = 'WF-CM-DP'"));
		// 140 + (80 − 40) = 180 would exceed 150, so the commit is refused with the
		// insufficient-balance message.
		body = post("gkCommitActionAmApplyDp", "strInstanceId", uncovered, "strCompoId", "AM_PPAE", "componame", "AM_PPAE");
		assertTrue(body, body.contains("success=\"false\"") && body.contains("余额不足"));
		assertEquals("140", num("select AM_MONEY from DP_BALANCE where DP_BALANCE_ID = 'WF-CM-DP'"));
		// The refused commit leaves both the application and its workflow instance at status 0.
		assertEquals("0", value("select A_STATUS_CODE from AM_APPLY where AM_APPLY_ID = 'WF-CM-4'"));
		assertEquals("0", num("select STATUS from WF_INSTANCE where INSTANCE_ID = ?", uncovered));
	}
}
