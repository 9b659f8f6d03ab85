/*
 * Builds one voucher and its application, each with its own drafted workflow instance, against DP
 * balance WF-SS-DP, then posts specialStopAction twice with the voucher's instance id. The fields
 * voucher and application hold those two instance ids, set in the @Before and used by the test to
 * check both instances end at STATUS -9.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/**
 * specialStopAction (OPT_CP_DV_UNDO 1): stopping a payment voucher voids it and its application,
 * gives its amount back to the DP balance and stops both workflows; a second stop is refused.
 */
public class SpecialStopActionTest extends GkTestSupport {

	private String voucher;

	private String application;

	@Before
	public void voucherWithItsApplication() throws Exception {
		update("delete from CP_VOUCHER where CP_VOUCHER_ID like 'WF-SS-%'");
		update("delete from CP_APPLY where CP_APPLY_ID like 'WF-SS-%'");
		update("delete from DP_BALANCE where DP_BALANCE_ID = 'WF-SS-DP'");
		// CP_MONEY starts at 250 so the stop's give-back of 150 leaves 100.
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, DP_MONEY1, CP_MONEY) values ('WF-SS-DP', 2026, 500, 250)");
		voucher = draft("CP_AV", "U01");
		application = draft("CP_APPLY", "U01");
		// The application's instance is already finished (STATUS 2 with an end time), yet the stop
		// must still bring it to -9.
		update("update WF_INSTANCE set STATUS = 2, END_TIME = '20260315100000' where INSTANCE_ID = ?", application);
		update("insert into CP_VOUCHER (CP_VOUCHER_ID, PROCESS_INST_ID, DP_BALANCE_ID, ORG_MONEY, CUR_MONEY, A_STATUS_CODE,"
				+ " IS_VALID, STAMP, ND) values ('WF-SS-V', ?, 'WF-SS-DP', 150, 150, '0', '1', 0, 2026)", voucher);
		// The application points at the voucher through CP_VOUCHER_ID and starts in status '3';
		// both rows start with STAMP 0.
		update("insert into CP_APPLY (CP_APPLY_ID, CP_VOUCHER_ID, PROCESS_INST_ID, DP_BALANCE_ID, CONTROL_TYPE, ORG_MONEY,"
				+ " CUR_MONEY, A_STATUS_CODE, IS_VALID, STAMP, ND)"
				+ " values ('WF-SS-A', 'WF-SS-V', ?, 'WF-SS-DP', '1', 150, 150, '3', '1', 0, 2026)", application);
	}

	@Test
	public void stopVoidsVoucherAndApplicationAndGivesTheAmountBackOnce() throws Exception {
		// Only the voucher's instance is posted, but the application is checked as voided too.
		String body = post("specialStopAction", "instanceId", voucher);
		assertTrue(body, body.contains("success=\"true\""));
		// 250 - 150 = 100 on the shared DP balance.
		assertEquals("100", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'WF-SS-DP'"));
		assertEquals("0", value("select IS_VALID from CP_APPLY where CP_APPLY_ID = 'WF-SS-A'"));
		assertEquals("0", value("select IS_VALID from CP_VOUCHER where CP_VOUCHER_ID = 'WF-SS-V'"));
		assertEquals("2", num("select count(*) from WF_INSTANCE where INSTANCE_ID in (?, ?) and STATUS = -9", voucher,
				application));

		// The second stop is refused and CP_MONEY stays at 100.
		body = post("specialStopAction", "instanceId", voucher);
		assertTrue(body, body.contains("success=\"false\"") && body.contains("已经作废"));
		assertEquals("100", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'WF-SS-DP'"));
	}
}
