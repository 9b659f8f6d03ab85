/*
 * Runs the commit actions end to end through post. Setup removes leftover WF-NC rows, opens two
 * workflow drafts for U01 and ties one CP_APPLY bill at status '0' to each draft. The CP tests
 * commit both bills in one delta. They then check the status, the instance end and that no current
 * task is left, and a second commit of the same bills must be refused. The BI test commits a track
 * whose CUR_MONEY is above its ORG_MONEY and reads the assigned money of its origin balance
 * afterwards.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/**
 * gkNewCommitAction: wfNewCommit moves the bills' instances to their end; SP_GK_COMMIT marks them
 * audited. gkNewCommitBalAction: the same for BI tracks, moving the origin balance at final audit.
 */
public class GKNewCommitActionTest extends GkTestSupport {

	private String first;

	private String second;

	@Before
	public void twoDrafts() throws Exception {
		// Cleanup comes before the inserts so a rerun on the same database starts with no WF-NC
		// rows; the BI track and balance rows are cleared as well, because the track test leaves
		// them behind.
		update("delete from CP_APPLY where CP_APPLY_ID like 'WF-NC-%'");
		update("delete from BI_TRACK where BI_TRACK_ID like 'WF-NC-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID = 'WF-NC-BI'");
		first = draft("CP_APPLY", "U01");
		second = draft("CP_APPLY", "U01");
		update("insert into CP_APPLY (CP_APPLY_ID, PROCESS_INST_ID, A_STATUS_CODE, CUR_MONEY, ORG_MONEY, IS_VALID)"
				+ " values ('WF-NC-1', ?, '0', 10, 10, '1')", first);
		update("insert into CP_APPLY (CP_APPLY_ID, PROCESS_INST_ID, A_STATUS_CODE, CUR_MONEY, ORG_MONEY, IS_VALID)"
				+ " values ('WF-NC-2', ?, '0', 20, 20, '1')", second);
	}

	private String commit() throws Exception {
		// Both bills go in one delta of entities keyed by CP_APPLY_ID, so one call commits the two
		// instances together.
		return post("gkNewCommitAction", "componame", "CP_APPLY", "data",
				"<delta><entity><field name=\"CP_APPLY_ID\" value=\"WF-NC-1\"/></entity>"
						+ "<entity><field name=\"CP_APPLY_ID\" value=\"WF-NC-2\"/></entity></delta>");
	}

	@Test
	public void commitsBothBillsToTheirEndAndMarksThemAudited() throws Exception {
		String body = commit();
		assertTrue(body, body.contains("success=\"true\""));
		// Status '3' on both rows is the audited mark this commit must set.
		assertEquals("2", num("select count(*) from CP_APPLY where CP_APPLY_ID like 'WF-NC-%' and A_STATUS_CODE = '3'"));
		// STATUS 2 on WF_INSTANCE, together with an END_TIME, is how the test recognises an
		// instance at its end.
		assertEquals("2", num("select STATUS from WF_INSTANCE where INSTANCE_ID = ?", second));
		assertNotNull(value("select END_TIME from WF_INSTANCE where INSTANCE_ID = ?", first));
		assertEquals("0", num("select count(*) from V_WF_CURRENT_TASK where INSTANCE_ID in (?, ?)", first, second));
	}

	@Test
	public void refusesToCommitAnInstanceAlreadyAtItsEnd() throws Exception {
		commit();
		// The first call already moved both instances to their end, so this call must fail with
		// the 'already at its end' text.
		String body = commit();
		assertTrue(body, body.contains("success=\"false\"") && body.contains("already at its end"));
	}

	@Test
	public void finalAuditOfATrackTakesItsIncreaseFromTheOriginBalance() throws Exception {
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_MONEY, BI_ASSIGN_MONEY) values ('WF-NC-BI', 2026, 1000, 300)");
		String track = draft("BI_DBI_XXX", "U01");
		update("insert into BI_TRACK (BI_TRACK_ID, ORIGIN_BALANCE_ID, PROCESS_INST_ID, ORG_MONEY, CUR_MONEY,"
				+ " A_STATUS_CODE, IS_VALID, ND) values ('WF-NC-T1', 'WF-NC-BI', ?, 300, 350, '0', '1', 2026)", track);
		String body = post("gkNewCommitBalAction", "componame", "BI_DBI_XXX", "data",
				"<delta><entity><field name=\"BI_TRACK_ID\" value=\"WF-NC-T1\"/></entity></delta>");
		assertTrue(body, body.contains("success=\"true\""));
		assertEquals("3", value("select A_STATUS_CODE from BI_TRACK where BI_TRACK_ID = 'WF-NC-T1'"));
		// BI_ASSIGN_MONEY starts at 300 and the track raises 300 to 350, so the final audit adds
		// the increase of 50: 300 + 50 = 350.
		assertEquals("350", num("select BI_ASSIGN_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-NC-BI'"));
	}
}
