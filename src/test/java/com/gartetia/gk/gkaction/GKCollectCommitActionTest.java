/*
 * Builds one collected AM_APPLY group — a sum row that holds the workflow instance and two detail
 * rows that point at one BI balance — then runs the final audit through gkCollectCommitAction. A
 * second test posts an instance id that does not exist. Both tests read the balance's AM_MONEY to
 * see what was posted.
 */
package com.gartetia.gk.gkaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkCollectCommitAction: final audit of a collected AM_APPLY posts each detail's increase on BI_BALANCE. */
public class GKCollectCommitActionTest extends GkTestSupport {

	/**
	 * The workflow instance id that draft returns. The sum row stores it as PROCESS_INST_ID and
	 * the commit request posts it.
	 */
	private String instance;

	@Before
	public void collectedApplication() throws Exception {
		update("delete from AM_APPLY where AM_APPLY_ID like 'WF-CC-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID = 'WF-CC-BI'");
		// AM_MONEY 150 matches the details' ORG_MONEY of 100 and 50, so the audit only has to add
		// their increases.
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_MONEY, AM_MONEY) values ('WF-CC-BI', 2026, 1000, 150)");
		instance = draft("AM_BPAE", "U01");
		// IS_SUM_AM_APPLY '2' marks the sum row. Its CUR_MONEY of 180 equals the details' 120 +
		// 60.
		update("insert into AM_APPLY (AM_APPLY_ID, IS_SUM_AM_APPLY, INPUT_GROUP_ID, PROCESS_INST_ID, ORG_MONEY, CUR_MONEY,"
				+ " A_STATUS_CODE, IS_VALID, ND) values ('WF-CC-S', '2', 'WF-CC-G', ?, 150, 180, '0', '1', 2026)", instance);
		update("insert into AM_APPLY (AM_APPLY_ID, IS_SUM_AM_APPLY, INPUT_GROUP_ID, BI_BALANCE_ID, ORG_MONEY, CUR_MONEY,"
				+ " A_STATUS_CODE, IS_VALID, ND) values ('WF-CC-D1', '0', 'WF-CC-G', 'WF-CC-BI', 100, 120, '0', '1', 2026)");
		update("insert into AM_APPLY (AM_APPLY_ID, IS_SUM_AM_APPLY, INPUT_GROUP_ID, BI_BALANCE_ID, ORG_MONEY, CUR_MONEY,"
				+ " A_STATUS_CODE, IS_VALID, ND) values ('WF-CC-D2', '0', 'WF-CC-G', 'WF-CC-BI', 50, 60, '0', '1', 2026)");
	}

	@Test
	public void finalAuditPostsEachDetailAndStampsTheGroup() throws Exception {
		String body = post("gkCollectCommitAction", "strInstanceId", instance, "strTemplateId", "102",
				"strCompoId", "AM_BPAE", "strUserId", "U01", "componame", "AM_BPAE");
		assertTrue(body, body.contains("success=\"true\""));
		// Each detail's increase is CUR_MONEY minus ORG_MONEY: (120 − 100) + (60 − 50) = 30, and
		// 150 + 30 = 180.
		assertEquals("180", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-CC-BI'"));
		// All three rows of the group, the sum row included, must be at status 3 with U01 as
		// auditor and the expected audit date.
		assertEquals("3", num("select count(*) from AM_APPLY where INPUT_GROUP_ID = 'WF-CC-G' and A_STATUS_CODE = '3'"
				+ " and AUDITOR_ID = 'U01' and A_DATE = date '2026-03-15'"));
	}

	@Test
	public void refusesAnInstanceThatDoesNotExist() throws Exception {
		String body = post("gkCollectCommitAction", "strInstanceId", "987654321", "strCompoId", "AM_BPAE",
				"componame", "AM_BPAE");
		// The refused request must leave the balance at its starting 150.
		assertTrue(body, body.contains("success=\"false\"") && body.contains("does not exist"));
		assertEquals("150", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-CC-BI'"));
	}
}
