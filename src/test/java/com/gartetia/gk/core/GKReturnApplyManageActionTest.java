/*
 * Calls the gkReturnApplyManageAction bean directly, not through post, for both CP_APPLY and
 * AM_APPLY. For each table, setup seeds a source application with adjust code 101 on a source
 * voucher. It also seeds a return voucher whose ADJUST_VOUCHER_ID points at that source voucher.
 * createReturnApply takes the table name and a map from params, and deleteReturnApply takes the
 * table name and the return voucher's process instance id (96002 or 96004). The tests check that
 * creation marks the source 102 and the return voucher CONTROL_TYPE '3', and that removal restores
 * 101.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;

/** gkReturnApplyManageAction: a negative application for a returned voucher, and its removal (CP and AM). */
public class GKReturnApplyManageActionTest extends GkTestSupport {

	private GKReturnApplyManageAction api;

	@Before
	public void sourceAndReturnVouchers() {
		// The bean is taken from ApplusContext so the test runs the configured instance with its
		// wiring.
		api = (GKReturnApplyManageAction) ApplusContext.getBean("gkReturnApplyManageAction");
		update("delete from CP_APPLY where CO_CODE = 'G6R'");
		update("delete from CP_VOUCHER where CP_VOUCHER_ID like 'RA-%'");
		update("delete from AM_APPLY where AM_APPLY_ID like 'RA-%'");
		update("delete from AM_VOUCHER where AM_VOUCHER_ID like 'RA-%'");
		update("insert into CP_APPLY (CP_APPLY_ID, CP_VOUCHER_ID, CP_ADJUST_CODE, ND, CO_CODE, FUND_CODE, CUR_MONEY, ORG_MONEY)"
				+ " values ('RA-A1', 'RA-V1', '101', 2026, 'G6R', '6101', 100, 100)");
		update("insert into CP_VOUCHER (CP_VOUCHER_ID, CONTROL_TYPE, PROCESS_INST_ID) values ('RA-V1', '1', 96001)");
		update("insert into CP_VOUCHER (CP_VOUCHER_ID, ADJUST_VOUCHER_ID, CONTROL_TYPE, PROCESS_INST_ID) values ('RA-RV1', 'RA-V1', '1', 96002)");
		update("insert into AM_APPLY (AM_APPLY_ID, AM_VOUCHER_ID, AM_ADJUST_CODE) values ('RA-M1', 'RA-AV1', '101')");
		update("insert into AM_VOUCHER (AM_VOUCHER_ID, CONTROL_TYPE, PROCESS_INST_ID) values ('RA-AV1', '2', 96003)");
		update("insert into AM_VOUCHER (AM_VOUCHER_ID, ADJUST_VOUCHER_ID, CONTROL_TYPE, PROCESS_INST_ID) values ('RA-RAV1', 'RA-AV1', '2', 96004)");
	}

	/**
	 * Builds the keys the create call reads: the source application, the return voucher with its
	 * number and money, and the sv user, date and component values. The money is -40, so the
	 * created row should be negative.
	 */
	private static Map params(String sourceId, String returnVoucherId) {
		Map map = new HashMap();
		map.put("SOURCE_APPLY_ID", sourceId);
		map.put("RETURN_VOUCHER_ID", returnVoucherId);
		map.put("RETURN_VOUCHER_NO", "RNO-1");
		map.put("RETURN_VOUCHER_MONEY", "-40");
		map.put("svUserID", "U01");
		map.put("svUserName", "Zhang");
		map.put("svTransDate", "2026-03-15");
		map.put("svCompoId", "CP_DA_1");
		return map;
	}

	@Test
	public void createsANegativePayApplicationAndRemovesIt() throws Exception {
		api.createReturnApply("CP_APPLY", params("RA-A1", "RA-RV1"));
		// The negative row is the one on the return voucher with no process instance. Its fields
		// joined by '|' must read -40, adjust code 202, the source's fund 6101 and the return
		// voucher number, and replace drops a '.00' scale from the money.
		assertEquals("-40|202|6101|RNO-1", row("select CUR_MONEY || '|' || CP_ADJUST_CODE || '|' || FUND_CODE || '|' || VOU_NO R"
				+ " from CP_APPLY where CP_VOUCHER_ID = 'RA-RV1' and PROCESS_INST_ID is null").get("R").toString().replace(".00", ""));
		assertEquals("102", row("select CP_ADJUST_CODE from CP_APPLY where CP_APPLY_ID = 'RA-A1'").get("CP_ADJUST_CODE"));
		assertEquals("3", row("select CONTROL_TYPE from CP_VOUCHER where CP_VOUCHER_ID = 'RA-RV1'").get("CONTROL_TYPE"));
		api.deleteReturnApply("CP_APPLY", "96002");
		// After removal only the source application is left under CO_CODE G6R.
		assertEquals("1", num("select count(*) from CP_APPLY where CO_CODE = 'G6R'"));
		assertEquals("101", row("select CP_ADJUST_CODE from CP_APPLY where CP_APPLY_ID = 'RA-A1'").get("CP_ADJUST_CODE"));
		try {
			// A second removal must throw BusinessException, and the catch checks that the source
			// keeps its restored code 101.
			api.deleteReturnApply("CP_APPLY", "96002");
			fail("the negative application is gone");
		} catch (BusinessException e) {
			assertEquals("101", row("select CP_ADJUST_CODE from CP_APPLY where CP_APPLY_ID = 'RA-A1'").get("CP_ADJUST_CODE"));
		}
	}

	@Test
	public void marksAnAllocationApplicationReturnedAndRestoresIt() throws Exception {
		// For AM_APPLY the test checks only the marks on the source application and the return
		// voucher, not a negative row.
		api.createReturnApply("AM_APPLY", params("RA-M1", "RA-RAV1"));
		assertEquals("102", row("select AM_ADJUST_CODE from AM_APPLY where AM_APPLY_ID = 'RA-M1'").get("AM_ADJUST_CODE"));
		assertEquals("3", row("select CONTROL_TYPE from AM_VOUCHER where AM_VOUCHER_ID = 'RA-RAV1'").get("CONTROL_TYPE"));
		api.deleteReturnApply("AM_APPLY", "96004");
		assertEquals("101", row("select AM_ADJUST_CODE from AM_APPLY where AM_APPLY_ID = 'RA-M1'").get("AM_ADJUST_CODE"));
		try {
			// RA-XX matches no AM_APPLY, so creation must throw and leave RA-M1 at 101.
			api.createReturnApply("AM_APPLY", params("RA-XX", "RA-RAV1"));
			fail("unknown source application");
		} catch (BusinessException e) {
			assertEquals("101", row("select AM_ADJUST_CODE from AM_APPLY where AM_APPLY_ID = 'RA-M1'").get("AM_ADJUST_CODE"));
		}
	}
}
