/*
 * Tests the rework actions, which send a bill whose workflow instance is at its end back into the
 * workflow. audited builds that starting point: it opens a draft, forces its WF_INSTANCE to status
 * 2 with an END_TIME and no executor, and inserts a bill row at status '3' tied to a balance. Each
 * test posts one rework variant for a component. It then checks the bill status, the balance
 * column that the audit raised or the allocation used, and who holds the reopened task. The
 * refusal test first turns the instance back to status 0 and expects nothing to change.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/**
 * gkWfReWorkAction*: an audited bill goes back to its last task, its status becomes "4" (one audit
 * node) or "2", and the increase its final audit posted is given back.
 */
public class GKWfReWorkActionTest extends GkTestSupport {

	@Before
	public void clean() {
		update("delete from AM_APPLY where AM_APPLY_ID like 'WF-RW-%'");
		update("delete from AM_VOUCHER where AM_VOUCHER_ID like 'WF-RW-%'");
		update("delete from BI_TRACK where BI_TRACK_ID like 'WF-RW-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID = 'WF-RW-BI'");
		update("delete from DP_BALANCE where DP_BALANCE_ID = 'WF-RW-DP'");
	}

	/** A bill row of the table whose instance has been committed to its end. */
	private String audited(String compo, String table, String id, String balanceColumn, String balanceId, int org,
			int cur) throws Exception {
		// The draft is opened as U01, which is why U01 is the executor the track test expects at
		// the start task.
		String instance = draft(compo, "U01");
		update("update WF_INSTANCE set STATUS = 2, END_TIME = '20260315100000', EXECUTOR = null where INSTANCE_ID = ?",
				instance);
		// The key column is built as table + "_ID", so this fits only tables keyed that way, such
		// as AM_APPLY, AM_VOUCHER and BI_TRACK; balanceColumn names the balance column the row
		// points through.
		update("insert into " + table + " (" + table + "_ID, PROCESS_INST_ID, " + balanceColumn + ", ORG_MONEY, CUR_MONEY,"
				+ " A_STATUS_CODE, IS_VALID, ND) values (?, ?, ?, ?, ?, '3', '1', 2026)", id, instance, balanceId, org, cur);
		return instance;
	}

	@Test
	public void reworkGivesTheAuditIncreaseBackAndReopensTheLastTask() throws Exception {
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_MONEY, AM_MONEY) values ('WF-RW-BI', 2026, 1000, 120)");
		String instance = audited("AM_BPAE", "AM_APPLY", "WF-RW-1", "BI_BALANCE_ID", "WF-RW-BI", 100, 120);
		String body = post("gkWfReWorkAction", "instanceId", instance, "componame", "AM_BPAE", "userId", "U02",
				"comment", "check the amount");
		assertTrue(body, body.contains("success=\"true\""));
		assertEquals("4", value("select A_STATUS_CODE from AM_APPLY where AM_APPLY_ID = 'WF-RW-1'"));
		// The audit posted CUR_MONEY less ORG_MONEY, 120 - 100 = 20, onto AM_MONEY, and rework
		// gives it back: 120 - 20 = 100.
		assertEquals("100", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-RW-BI'"));
		// The reopened last task is held by U02, the user who posted the rework.
		assertEquals("U02", value("select EXECUTOR from V_WF_CURRENT_TASK where INSTANCE_ID = ?", instance));
	}

	@Test
	public void refusesToReworkABillNotYetCommitted() throws Exception {
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_MONEY, AM_MONEY) values ('WF-RW-BI', 2026, 1000, 120)");
		String instance = audited("AM_BPAE", "AM_APPLY", "WF-RW-2", "BI_BALANCE_ID", "WF-RW-BI", 100, 120);
		// STATUS 0 with no END_TIME makes the instance look uncommitted, so the rework must be
		// refused and the balance must stay at 120.
		update("update WF_INSTANCE set STATUS = 0, END_TIME = null where INSTANCE_ID = ?", instance);
		String body = post("gkWfReWorkAction", "instanceId", instance, "componame", "AM_BPAE", "userId", "U02");
		assertTrue(body, body.contains("success=\"false\"") && body.contains("has not been committed"));
		assertEquals("3", value("select A_STATUS_CODE from AM_APPLY where AM_APPLY_ID = 'WF-RW-2'"));
		assertEquals("120", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-RW-BI'"));
	}

	@Test
	public void reworkOfAnAllocationVoucherGivesItsAmountBackToTheDpBalance() throws Exception {
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, DP_MONEY1, DP_MONEY2, AM_MONEY) values ('WF-RW-DP', 2026, 100, 100, 130)");
		String instance = audited("AM_PVM_BI", "AM_VOUCHER", "WF-RW-3", "DP_BALANCE_ID", "WF-RW-DP", 80, 80);
		// PRE_MONTH and CONTROL_TYPE are set after the insert because audited fills only the
		// common columns.
		update("update AM_VOUCHER set PRE_MONTH = '2', CONTROL_TYPE = '1' where AM_VOUCHER_ID = 'WF-RW-3'");
		String body = post("gkWfReWorkActionAmVoucher", "instanceId", instance, "componame", "AM_PVM_BI", "userId", "U02");
		assertTrue(body, body.contains("success=\"true\""));
		// The voucher's 80 is taken off the DP balance's AM_MONEY: 130 - 80 = 50.
		assertEquals("50", num("select AM_MONEY from DP_BALANCE where DP_BALANCE_ID = 'WF-RW-DP'"));
		assertEquals("4", value("select A_STATUS_CODE from AM_VOUCHER where AM_VOUCHER_ID = 'WF-RW-3'"));
	}

	@Test
	public void reworkOfATrackGivesTheAssignmentBackAndSendsItToItsStart() throws Exception {
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_MONEY, BI_ASSIGN_MONEY) values ('WF-RW-BI', 2026, 1000, 350)");
		String instance = audited("BI_DBI_XXX", "BI_TRACK", "WF-RW-4", "ORIGIN_BALANCE_ID", "WF-RW-BI", 300, 350);
		String body = post("gkWfReWorkActionWithAfter", "instanceId", instance, "componame", "BI_DBI_XXX", "userId", "U02");
		assertTrue(body, body.contains("success=\"true\""));
		// A track goes back to status '2', not '4'.
		assertEquals("2", value("select A_STATUS_CODE from BI_TRACK where BI_TRACK_ID = 'WF-RW-4'"));
		// The increase of 350 - 300 = 50 is taken off BI_ASSIGN_MONEY: 350 - 50 = 300.
		assertEquals("300", num("select BI_ASSIGN_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-RW-BI'"));
		// STATUS 0 selects the open task, and its executor U01 is the draft's creator, which shows
		// the track went back to its start.
		assertEquals("U01", value("select EXECUTOR from V_WF_CURRENT_TASK where INSTANCE_ID = ? and STATUS = 0", instance));
	}
}
