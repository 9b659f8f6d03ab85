/*
 * Posts biImportBasicPay for CO_CODE BP7001 and checks which BI_IMPORT rows become BI_TRACK rows
 * and which BI_BALANCE rows they add to. It also checks that a refused run, or one that fails
 * partway, leaves tracks, balances and import rows as they were. The setup seeds three import rows
 * and a current balance BP7-B1 of 100 on the same elements as BP7-I1.
 */
package com.gartetia.gk.sh.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** biImportBasicPay: tracks and balances for the basic-pay BI_IMPORT rows (MANAGE_CODE '01', ADJUST_CODE '101'). */
public class BiImportBasicPayTest extends GkTestSupport {

	@Before
	public void importRowsAndBalance() {
		update("delete from BI_TRACK where CO_CODE = 'BP7001'");
		update("delete from BI_BALANCE where CO_CODE = 'BP7001'");
		update("delete from BI_IMPORT where CO_CODE = 'BP7001'");
		// BP7-I1 matches BP7-B1, BP7-I2's payout 30102 has no balance yet, and BP7-I3 carries
		// adjust code 102, which the run leaves alone.
		importRow("BP7-I1", "30101", "0101", "101", "800");
		importRow("BP7-I2", "30102", "0201", "101", "300");
		importRow("BP7-I3", "30101", "0101", "102", "50");
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_LEVEL, IS_CARRYDOWN, BI_MONEY, CO_CODE, FUND_CODE,"
				+ " PAYTYPE_CODE, MANAGE_CODE, PAYOUT_CODE, PROJECT_CODE) values ('BP7-B1', 2026, '03', '0', 100,"
				+ " 'BP7001', '0101', '0101', '01', '30101', 'BP7P')");
	}

	private void importRow(String id, String payout, String paytype, String adjust, String money) {
		// The bind order is id, money twice for ORG_MONEY and CUR_MONEY, then adjust, paytype and
		// payout. All other elements are the same for every row.
		update("insert into BI_IMPORT (BI_IMPORT_ID, CREATE_TYPE, ND, PROC_DATE, INPUTOR_ID, CDATE, IS_VALID, ORG_MONEY,"
				+ " CUR_MONEY, BI_LEVEL, ADJUST_CODE, EXT_MONEY1, EXT_MONEY2, CO_CODE, FUND_CODE, PAYTYPE_CODE,"
				+ " MANAGE_CODE, PAYOUT_CODE, PROJECT_CODE) values (?, '1', 2026, DATE '2026-03-15', 'U07',"
				+ " DATE '2026-03-15', '1', ?, ?, '03', ?, 0, 0, 'BP7001', '0101', ?, '01', ?, 'BP7P')", id, money,
				money, adjust, paytype, payout);
	}

	private String run() throws Exception {
		return post("biImportBasicPay", "nd", "2026", "biLevel", "003", "adpTrack", "0", "cdpTrack", "1",
				"atBiTrack", "0");
	}

	@Test
	public void buildsTracksAndBalancesAndKeepsTheRowsItDidNotTake() throws Exception {
		String body = run();
		assertTrue(body, body.startsWith("<return success=\"true\">") && body.contains("产生余额成功"));
		// 800 is added to BP7-B1's 100, and a new current balance of 300 is made for payout 30102.
		assertEquals("900", num("select BI_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BP7-B1'"));
		assertEquals("300", num("select BI_MONEY from BI_BALANCE where CO_CODE = 'BP7001' and PAYOUT_CODE = '30102'"
				+ " and IS_CARRYDOWN = '0'"));
		assertEquals("2", num("select count(*) from BI_TRACK where CO_CODE = 'BP7001' and BI_ADJUST_CODE = '101'"
				+ " and A_STATUS_CODE = '3'"));
		assertEquals("BP7-B1", value("select TARGET_BALANCE_ID from BI_TRACK where BI_BILL_ID = 'BP7-I1'"));
		// Rows that become tracks are removed, leaving only BP7-I3.
		assertEquals("BP7-I3", value("select BI_IMPORT_ID from BI_IMPORT where CO_CODE = 'BP7001'"));
	}

	@Test
	public void anUnknownPayTypeIsRefusedAndNothingIsSaved() throws Exception {
		// Pay type 09 on BP7-I2 makes the whole run fail with a message naming 09.
		update("update BI_IMPORT set PAYTYPE_CODE = '09' where BI_IMPORT_ID = 'BP7-I2'");
		String body = run();
		assertTrue(body, body.startsWith("<return success=\"false\">") && body.contains("没有这种类型的支付方式：09"));
		assertEquals("100", num("select BI_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BP7-B1'"));
		assertEquals("0", num("select count(*) from BI_TRACK where CO_CODE = 'BP7001'"));
		assertEquals("3", num("select count(*) from BI_IMPORT where CO_CODE = 'BP7001'"));
	}

	@Test
	public void aFailingLaterStepLeavesNothingOfTheEarlierOnes() throws Exception {
		// a second current balance of BP7-I1's elements: choosing between the two fails after the single
		// track of BP7-I2 and its balance are written
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_LEVEL, IS_CARRYDOWN, BI_MONEY, CO_CODE, FUND_CODE,"
				+ " PAYTYPE_CODE, MANAGE_CODE, PAYOUT_CODE, PROJECT_CODE) values ('BP7-B2', 2026, '03', '0', 0,"
				+ " 'BP7001', '0101', '0101', '01', '30101', 'BP7P')");
		String body = run();
		assertTrue(body, body.startsWith("<return success=\"false\">"));
		assertEquals("0", num("select count(*) from BI_TRACK where CO_CODE = 'BP7001'"));
		// Only BP7-B1 and BP7-B2 remain, so the balance written for BP7-I2 was undone too.
		assertEquals("2", num("select count(*) from BI_BALANCE where CO_CODE = 'BP7001'"));
		assertEquals("3", num("select count(*) from BI_IMPORT where CO_CODE = 'BP7001'"));
	}
}
