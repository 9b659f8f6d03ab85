/*
 * Builds an audited collected AM_APPLY group, with every row at status 3 and a finished instance,
 * and runs gkCollectReWorkAction on it. Rework sends the group back and takes each detail's
 * increase off the BI balance. The second test posts an instance that does not exist and expects
 * the balance untouched.
 */
package com.gartetia.gk.gkaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkCollectReWorkAction: an audited collected AM_APPLY group goes back ("2"); each detail gives its increase back. */
public class GkCollectReWorkActionTest extends GkTestSupport {

	/**
	 * The instance that draft created, which the sum row stores and the rework request posts.
	 */
	private String instance;

	@Before
	public void auditedCollectedApplication() throws Exception {
		update("delete from AM_APPLY where AM_APPLY_ID like 'WF-CR-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID = 'WF-CR-BI'");
		// AM_MONEY 180 already holds the audited increases: 150 of ORG_MONEY plus 20 and 10.
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_MONEY, AM_MONEY) values ('WF-CR-BI', 2026, 1000, 180)");
		instance = draft("AM_BPAE", "U01");
		// STATUS 2 with an END_TIME makes the instance look finished, as an audited group's
		// instance would be.
		update("update WF_INSTANCE set STATUS = 2, END_TIME = '20260315100000' where INSTANCE_ID = ?", instance);
		update("insert into AM_APPLY (AM_APPLY_ID, IS_SUM_AM_APPLY, INPUT_GROUP_ID, PROCESS_INST_ID, ORG_MONEY, CUR_MONEY,"
				+ " A_STATUS_CODE, IS_VALID, ND) values ('WF-CR-S', '2', 'WF-CR-G', ?, 150, 180, '3', '1', 2026)", instance);
		update("insert into AM_APPLY (AM_APPLY_ID, IS_SUM_AM_APPLY, INPUT_GROUP_ID, BI_BALANCE_ID, ORG_MONEY, CUR_MONEY,"
				+ " A_STATUS_CODE, IS_VALID, ND) values ('WF-CR-D1', '0', 'WF-CR-G', 'WF-CR-BI', 100, 120, '3', '1', 2026)");
		update("insert into AM_APPLY (AM_APPLY_ID, IS_SUM_AM_APPLY, INPUT_GROUP_ID, BI_BALANCE_ID, ORG_MONEY, CUR_MONEY,"
				+ " A_STATUS_CODE, IS_VALID, ND) values ('WF-CR-D2', '0', 'WF-CR-G', 'WF-CR-BI', 50, 60, '3', '1', 2026)");
	}

	@Test
	public void reworkSendsTheGroupBackAndGivesEachDetailsIncreaseBack() throws Exception {
		// Rework is posted as U02, a different user from U01, who drafted the instance.
		String body = post("gkCollectReWorkAction", "instanceId", instance, "userId", "U02", "comment", "recheck");
		assertTrue(body, body.contains("success=\"true\""));
		assertEquals("3", num("select count(*) from AM_APPLY where INPUT_GROUP_ID = 'WF-CR-G' and A_STATUS_CODE = '2'"));
		// The two increases (120 − 100 and 60 − 50) come off: 180 − 30 = 150.
		assertEquals("150", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-CR-BI'"));
		// The instance goes from STATUS 2 back to 1, and all three rows from status 3 to 2.
		assertEquals("1", num("select STATUS from WF_INSTANCE where INSTANCE_ID = ?", instance));
	}

	@Test
	public void refusesAnInstanceThatDoesNotExist() throws Exception {
		String body = post("gkCollectReWorkAction", "instanceId", "987654321", "userId", "U02");
		assertTrue(body, body.contains("success=\"false\"") && body.contains("does not exist"));
		// The refused request must leave the balance at 180.
		assertEquals("180", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-CR-BI'"));
	}
}
