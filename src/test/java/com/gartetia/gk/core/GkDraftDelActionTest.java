/*
 * Tests deleting drafts of AM_APPLY bills. Setup puts two U01 draft instances on one BI balance
 * whose AM_MONEY of 300 already counts both bills, 100 and 200. Each deletion is posted by
 * instance id. The first test checks that the balance use, the bills, the drafts and the instances
 * are all gone, and the second that an instance at its end is refused.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkDraftDelAction*: deleting a draft gives its amount back and removes the bill and its draft. */
public class GkDraftDelActionTest extends GkTestSupport {

	private String first;

	private String second;

	@Before
	public void twoDrafts() throws Exception {
		update("delete from AM_APPLY where AM_APPLY_ID like 'WF-DD-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID = 'WF-DD-BI'");
		// AM_MONEY starts at 300, the two bills' 100 + 200, so giving both back ends at 0.
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_MONEY, AM_MONEY) values ('WF-DD-BI', 2026, 1000, 300)");
		first = draft("AM_BPAE", "U01");
		second = draft("AM_BPAE", "U01");
		update("insert into AM_APPLY (AM_APPLY_ID, PROCESS_INST_ID, BI_BALANCE_ID, ORG_MONEY, CUR_MONEY, A_STATUS_CODE,"
				+ " IS_VALID, ND) values ('WF-DD-1', ?, 'WF-DD-BI', 100, 100, '0', '1', 2026)", first);
		update("insert into AM_APPLY (AM_APPLY_ID, PROCESS_INST_ID, BI_BALANCE_ID, ORG_MONEY, CUR_MONEY, A_STATUS_CODE,"
				+ " IS_VALID, ND) values ('WF-DD-2', ?, 'WF-DD-BI', 200, 200, '0', '1', 2026)", second);
	}

	@Test
	public void deletesEachDraftAndGivesItsAmountBack() throws Exception {
		// Each instance is deleted by its own post, and each post must succeed.
		for (String instance : new String[] { first, second }) {
			String body = post("gkDraftDelActionAmApply", "instanceId", instance, "compoId", "AM_BPAE");
			assertTrue(body, body.contains("success=\"true\""));
		}
		assertEquals("0", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-DD-BI'"));
		assertEquals("0", num("select count(*) from AM_APPLY where AM_APPLY_ID like 'WF-DD-%'"));
		assertEquals("0", num("select count(*) from AS_WF_DRAFT where WF_DRAFT_ID in (?, ?)", first, second));
		// Deletion removes the WF_INSTANCE rows too, not only AS_WF_DRAFT.
		assertEquals("0", num("select count(*) from WF_INSTANCE where INSTANCE_ID in (?, ?)", first, second));
	}

	@Test
	public void refusesAnAuditedBillAndLeavesItsBalance() throws Exception {
		// STATUS 2 with an END_TIME marks the second instance as ended, which the action must
		// reject as not a draft.
		update("update WF_INSTANCE set STATUS = 2, END_TIME = '20260315100000' where INSTANCE_ID = ?", second);
		String body = post("gkDraftDelActionAmApply", "instanceId", second, "compoId", "AM_BPAE");
		assertTrue(body, body.contains("success=\"false\"") && body.contains("is not a draft"));
		// The refusal leaves both bills and the balance's 300 untouched.
		assertEquals("300", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-DD-BI'"));
		assertEquals("2", num("select count(*) from AM_APPLY where AM_APPLY_ID like 'WF-DD-%'"));
	}
}
