/*
 * Tests gkAutoSumAction, which groups valid detail vouchers not yet summed and writes one summary
 * voucher per group. Each detail is linked to its summary through SUM_AM_VOUCHER_ID. Grouping is
 * by company, by fund code cut to its level and by D_ATTR1. Of the four valid vouchers here, 6101
 * A and 6102 A share a group, while 6201 A and 6101 B stand alone.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkAutoSumAction: allocation vouchers summed into summary vouchers by the 012 elements and levels. */
public class GKAutoSumActionTest extends GkTestSupport {

	@Before
	public void vouchers() {
		update("delete from AM_VOUCHER where CO_CODE like 'G6%'");
		String v = "insert into AM_VOUCHER (AM_VOUCHER_ID, IS_SUM_AM_VOUCHER, IS_VALID, ND, CO_CODE, FUND_CODE, D_ATTR1,"
				+ " ORG_MONEY, CUR_MONEY, PAY_ACCNAME) values (?, '0', ?, 2026, ?, ?, ?, ?, ?, 'pay account')";
		update(v, "SV-1", "1", "G61", "6101", "A", 100, 100);
		update(v, "SV-2", "1", "G61", "6102", "A", 50, 50);
		update(v, "SV-3", "1", "G61", "6201", "A", 30, 30);
		update(v, "SV-4", "1", "G61", "6101", "B", 20, 20);
		// SV-5 is invalid and stays out of every summary until it is made valid below.
		update(v, "SV-5", "0", "G61", "6101", "A", 999, 999);
	}

	@Test
	public void sumsByCompanyFundLevelAndAttribute() throws Exception {
		String body = post("gkAutoSumAction", "isAllSum", "true", "voucherids", "");
		assertTrue(body, body.matches("<return success=\"true\"><message>共生成\\d+张汇总拨款凭证。</message></return>"));
		assertEquals("3", num("select count(*) from AM_VOUCHER where CO_CODE = 'G61' and IS_SUM_AM_VOUCHER = '1'"));
		assertEquals("150", sumOf("SV-1"));
		assertEquals("SV-1,SV-2", value("select listagg(AM_VOUCHER_ID, ',') within group (order by AM_VOUCHER_ID) from AM_VOUCHER"
				+ " where SUM_AM_VOUCHER_ID = (select SUM_AM_VOUCHER_ID from AM_VOUCHER where AM_VOUCHER_ID = 'SV-1')"));
		assertEquals("30", sumOf("SV-3"));
		assertEquals("20", sumOf("SV-4"));
		// The summary carries the fund cut to 61, the shared attribute, and the adjust code,
		// inputor and process date it is stamped with.
		assertEquals("G61|61|A|101|U01|2026-03-15 00:00:00", row("select CO_CODE || '|' || FUND_CODE || '|' || D_ATTR1 || '|'"
				+ " || AM_ADJUST_CODE || '|' || INPUTOR_ID || '|' || PROC_DATE R from AM_VOUCHER where AM_VOUCHER_ID ="
				+ " (select SUM_AM_VOUCHER_ID from AM_VOUCHER where AM_VOUCHER_ID = 'SV-1')").get("R"));
		assertEquals(null, value("select SUM_AM_VOUCHER_ID from AM_VOUCHER where AM_VOUCHER_ID = 'SV-5'"));
		// A second run finds only summed or invalid vouchers and adds no summary.
		post("gkAutoSumAction", "isAllSum", "true", "voucherids", "");
		assertEquals("3", num("select count(*) from AM_VOUCHER where CO_CODE = 'G61' and IS_SUM_AM_VOUCHER = '1'"));
		// an element without a control level sums as level 0
		update("update AM_VOUCHER set IS_VALID = '1' where AM_VOUCHER_ID = 'SV-5'");
		String level = "update MA_CP_BILL_ELEMENT set LEVEL_CTRL = ? where BILL_TYPE_CODE = '012' and ND = 2026 and ELEMENT_CODE = 'D_ATTR1'";
		// The cast passes one null parameter instead of a null parameter array.
		update(level, (Object) null);
		try {
			body = post("gkAutoSumAction", "isAllSum", "true", "voucherids", "");
		} finally {
			// Restores level 0 even when the post throws.
			update(level, 0);
		}
		assertTrue(body, body.startsWith("<return success=\"true\">"));
		assertEquals("999", sumOf("SV-5"));
	}

	@Test
	public void sumsOnlyTheChosenVouchers() throws Exception {
		// Only SV-2 and SV-4 are chosen, so SV-2 is summed alone instead of with SV-1.
		post("gkAutoSumAction", "isAllSum", "false", "voucherids", "SV-2,SV-4");
		assertEquals("50", sumOf("SV-2"));
		assertEquals("20", sumOf("SV-4"));
		assertEquals(null, value("select SUM_AM_VOUCHER_ID from AM_VOUCHER where AM_VOUCHER_ID = 'SV-1'"));
	}

	/**
	 * Follows a detail's SUM_AM_VOUCHER_ID to its summary row; gives null when the detail has not
	 * been summed.
	 */
	private String sumOf(String detailId) {
		return num("select CUR_MONEY from AM_VOUCHER where IS_SUM_AM_VOUCHER = '1' and AM_VOUCHER_ID ="
				+ " (select SUM_AM_VOUCHER_ID from AM_VOUCHER where AM_VOUCHER_ID = ?)", detailId);
	}
}
