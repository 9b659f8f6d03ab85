/*
 * Sets up one DP balance and two pending CP_AV vouchers, each with its own instance, and sends
 * them through the sum-audit commit and send-back actions. The condition is an SQL fragment on the
 * alias cp that chooses the vouchers. Commit raises the balance's CP_MONEY by each voucher's
 * increase and refuses a voucher the balance cannot cover. Send-back returns the chosen instances
 * to STATUS 0.
 */
package com.gartetia.gk.gkaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/**
 * gkSumAuditCommitAction and gkSumAuditUntreadAction: the signed-in user's pending CP_AV vouchers
 * chosen by the posted conditions are committed (posting CP_MONEY on DP_BALANCE) or sent back.
 */
public class GKSumAuditActionTest extends GkTestSupport {

	/**
	 * Instance of WF-SA-1, whose money goes from 100 to 130.
	 */
	private String first;

	/**
	 * Instance of WF-SA-2, whose money is 50 before and after.
	 */
	private String second;

	@Before
	public void twoVouchers() throws Exception {
		update("delete from CP_VOUCHER where CP_VOUCHER_ID like 'WF-SA-%'");
		update("delete from DP_BALANCE where DP_BALANCE_ID = 'WF-SA-DP'");
		// DP_MONEY1 to DP_MONEY3 add up to 300 against a CP_MONEY of 150. The refusal test relies
		// on that 300.
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, DP_MONEY1, DP_MONEY2, DP_MONEY3, CP_MONEY)"
				+ " values ('WF-SA-DP', 2026, 100, 100, 100, 150)");
		first = voucher("WF-SA-1", 100, 130);
		second = voucher("WF-SA-2", 50, 50);
	}

	private String voucher(String id, int org, int cur) throws Exception {
		String instance = draft("CP_AV", "U01");
		update("insert into CP_VOUCHER (CP_VOUCHER_ID, PROCESS_INST_ID, DP_BALANCE_ID, ORG_MONEY, CUR_MONEY, PROC_DATE,"
				+ " A_STATUS_CODE, IS_VALID, ND) values (?, ?, 'WF-SA-DP', ?, ?, date '2026-03-15', '0', '1', 2026)",
				id, instance, org, cur);
		return instance;
	}

	private String commit(String condition) throws Exception {
		// Every commit goes in as U01 with template 104, so only the condition changes between
		// calls.
		return post("gkSumAuditCommitAction", "condition", condition, "strCompoId", "CP_AV", "strTemplateId", "104",
				"strUserId", "U01");
	}

	@Test
	public void commitsTheChosenVouchersOneRequestAfterTheOther() throws Exception {
		String body = commit("cp.CP_VOUCHER_ID = 'WF-SA-1'");
		assertTrue(body, body.contains("success=\"true\""));
		body = commit("cp.CP_VOUCHER_ID = 'WF-SA-2'");
		assertTrue(body, body.contains("success=\"true\""));
		assertEquals("2", num("select count(*) from CP_VOUCHER where CP_VOUCHER_ID like 'WF-SA-%' and A_STATUS_CODE = '3'"));
		// WF-SA-1 adds 130 − 100 = 30 and WF-SA-2 adds 0, so 150 + 30 = 180.
		assertEquals("180", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'WF-SA-DP'"));
	}

	@Test
	public void refusesAVoucherTheBalanceNoLongerCovers() throws Exception {
		// At 290, the 30 that WF-SA-1 adds would reach 320, which is more than the 300 available.
		update("update DP_BALANCE set CP_MONEY = 290 where DP_BALANCE_ID = 'WF-SA-DP'");
		String body = commit("cp.CP_VOUCHER_ID = 'WF-SA-1'");
		assertTrue(body, body.contains("success=\"false\"") && body.contains("余额不足"));
		// After the refusal the voucher stays at status 0 and CP_MONEY stays at 290.
		assertEquals("0", value("select A_STATUS_CODE from CP_VOUCHER where CP_VOUCHER_ID = 'WF-SA-1'"));
		assertEquals("290", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'WF-SA-DP'"));
	}

	@Test
	public void sendsTheChosenPendingVouchersBackToTheirStart() throws Exception {
		// Both instances are first moved to STATUS 1 so that there is a step to go back from.
		update("update WF_INSTANCE set STATUS = 1 where INSTANCE_ID in (?, ?)", first, second);
		String body = post("gkSumAuditUntreadAction", "condition", "cp.CP_VOUCHER_ID like 'WF-SA-%'",
				"strCompoId", "CP_AV", "strUserId", "U01", "strComment", "again");
		assertTrue(body, body.contains("success=\"true\""));
		assertEquals("2", num("select count(*) from WF_INSTANCE where INSTANCE_ID in (?, ?) and STATUS = 0", first, second));
		body = post("gkSumAuditUntreadAction", "condition", "cp.CP_VOUCHER_ID = 'WF-SA-1'", "strCompoId", "CP_AV",
				"strUserId", "U01");
		// WF-SA-1 is already back at STATUS 0, so a second send-back is refused.
		assertTrue(body, body.contains("success=\"false\"") && body.contains("at its start"));
	}
}
