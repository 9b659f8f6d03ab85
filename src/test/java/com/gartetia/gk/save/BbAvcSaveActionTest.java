/*
 * Saves edits to supplementary adjustment vouchers through bbAvcSaveAction and follows their
 * effect on balance DPB-AVC. That balance starts with CP_MONEY 150 and DP_CD_USE_MONEY 100 from
 * the original voucher CPV-AVC1. CPV-AVC2 (code 101) and CPV-AVC3 (code 202) both adjust CPV-AVC1.
 * CPV-AVC3 names no balance, yet its change lands on DPB-AVC.
 */
package com.gartetia.gk.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** bbAvcSaveAction with save/BBAVCCPBalanceSaver: supplementary adjustment vouchers (101 add, 202 give back). */
public class BbAvcSaveActionTest extends GkTestSupport {

	@Before
	public void voucherAndBalance() {
		update("delete from CP_VOUCHER where CP_VOUCHER_ID like 'CPV-AVC%'");
		update("delete from DP_BALANCE where DP_BALANCE_ID = 'DPB-AVC'");
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, DP_MONEY1, DP_MONEY2, DP_MONEY3, DP_CD_MONEY, DP_CD_USE_MONEY,"
				+ " CP_MONEY) values ('DPB-AVC', 2026, 100, 100, 100, 100, 100, 150)");
		String columns = "insert into CP_VOUCHER (CP_VOUCHER_ID, PROCESS_INST_ID, DP_BALANCE_ID, CUR_MONEY, DP_CD_USE_MONEY,"
				+ " PROC_DATE, ND, CP_ADJUST_CODE, ADJUST_VOUCHER_ID, QP_MONEY) values ";
		update(columns + "('CPV-AVC1', 990100, 'DPB-AVC', 150, 100, DATE '2026-03-10', 2026, null, null, null)");
		update(columns + "('CPV-AVC2', 990101, 'DPB-AVC', 0, 0, DATE '2026-03-16', 2026, '101', 'CPV-AVC1', 150)");
		update(columns + "('CPV-AVC3', 990102, null, 0, 0, DATE '2026-03-16', 2026, '202', 'CPV-AVC1', 150)");
	}

	private String adjust(String id, String inst, String code, String oldMoney, String newMoney) throws Exception {
		// The record carries the new CUR_MONEY and, among its old values, the previous one; the
		// balance moves by their difference.
		return post("bbAvcSaveAction", "componame", "BB_AVC", "needBalanceSaver", "true", "data", grid("CP_VOUCHER",
				record("update", "1", "CP_VOUCHER_ID=" + id + ",PROCESS_INST_ID=" + inst + ",CP_ADJUST_CODE=" + code
						+ ",QP_MONEY=150,CUR_MONEY=" + newMoney, "CP_VOUCHER_ID=" + id + ",CUR_MONEY=" + oldMoney)));
	}

	@Test
	public void adjustsThePaidMoneyAndTheCreditUse() throws Exception {
		String body = adjust("CPV-AVC2", "990101", "101", "0", "40");
		assertEquals("<return success=\"true\"><message>保存成功！</message></return>", body);
		// Going from 0 to 40 adds 40, so CP_MONEY is 150 + 40 = 190 and credit use is untouched.
		assertEquals("190", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-AVC'"));
		assertEquals("100", num("select DP_CD_USE_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-AVC'"));

		body = adjust("CPV-AVC3", "990102", "202", "0", "-30");
		assertTrue(body, body.startsWith("<return success=\"true\">"));
		// Going from 0 to -30 gives back 30: CP_MONEY 190 - 30 = 160 and DP_CD_USE_MONEY 100 - 30
		// = 70. The voucher itself records the 30.
		assertEquals("160", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-AVC'"));
		assertEquals("70", num("select DP_CD_USE_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-AVC'"));
		assertEquals("30", num("select DP_CD_USE_MONEY from CP_VOUCHER where CP_VOUCHER_ID = 'CPV-AVC3'"));

		body = adjust("CPV-AVC2", "990101", "101", "40", "281");
		// Going from 40 to 281 would add 241 and take CP_MONEY from 160 to 401. It is refused, and
		// neither the voucher nor the balance changes.
		assertEquals("<return success=\"false\"><message>余额不足！</message></return>", body);
		assertEquals("40", num("select CUR_MONEY from CP_VOUCHER where CP_VOUCHER_ID = 'CPV-AVC2'"));
		assertEquals("160", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-AVC'"));
	}
}
