/*
 * Exercises generating and cancelling company plan bills from agent plan bills through
 * gkGenerateBill and gkAutoBatchCreateBillAction, where FUN is fgenerate or fungenerate. The
 * @Before method deletes child rows before their parents: lists, relations and company bills go
 * before agent bills, details and companies. It then seeds two companies, a bank account for G61
 * and four details of GB-A1. Assertions follow the data from the details to one company bill per
 * company, its lists and relations, and the agent bill's flags. Cancelling must undo each of
 * these, and repeating either step is refused.
 */
package com.gartetia.gk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** gkGenerateBill and gkAutoBatchCreateBillAction: company plan bills from an agent plan bill, and their cancel. */
public class GkGenerateBillTest extends GkTestSupport {

	@Before
	public void agentBill() {
		// The lists are found through CP_PLAN_CO_BILL, so they must be deleted while the company
		// bills still exist.
		update("delete from CP_PLAN_CO_LIST where PLAN_CO_BILL_ID in (select PLAN_CO_BILL_ID from CP_PLAN_CO_BILL where CO_CODE like 'G6%')");
		update("delete from CP_PLAN_CO_RELATION where DP_DETAIL_ID like 'GB-%'");
		update("delete from CP_PLAN_CO_BILL where CO_CODE like 'G6%'");
		update("delete from CP_PLAN_AGENT_BILL where PLAN_AGENT_BILL_ID like 'GB-%'");
		update("delete from DP_DETAIL where DP_DETAIL_ID like 'GB-%'");
		update("delete from MA_COMPANY where CO_CODE like 'G6%'");
		update("delete from MA_BANK_ACC where CO_CODE like 'G6%'");
		update("insert into MA_COMPANY (CO_CODE, CO_NAME, ND) values ('G61', 'Unit One', 2026), ('G62', 'Unit Two', 2026)");
		update("insert into MA_BANK_ACC (CO_CODE, BANK_ACC_CODE, BANK_ACC_NAME, BANK_ACC_NO, ND, ACCO_TYPE)"
				+ " values ('G61', 'A61', 'Unit One zero account', '6222061', 2026, '04')");
		update("insert into CP_PLAN_AGENT_BILL (PLAN_AGENT_BILL_ID, BILL_NO, ND, PLAN_MONTH, FUND_CODE, FUND_NAME,"
				+ " AGENT_BANK_CODE, AGENT_BANK_NAME, REMARK) values ('GB-A1', 'GB-NO1', 2026, '3', '61', 'fund', 'B01', 'Agent', 'march')");
		// d is reused with the parameters id, company, pay-out, manage code and money. G61 gets
		// 100 + 50 + 30 = 180 and G62 gets 20.
		String d = "insert into DP_DETAIL (DP_DETAIL_ID, PLAN_AGENT_BILL_ID, ND, CO_CODE, FUND_CODE, PAYOUT_CODE, MANAGE_CODE,"
				+ " PAYTYPE_CODE, CUR_MONEY) values (?, 'GB-A1', 2026, ?, '61', ?, ?, '0202', ?)";
		update(d, "GB-D1", "G61", "30101", "01", 100);
		update(d, "GB-D2", "G61", "30102", "01", 50);
		update(d, "GB-D3", "G61", "30201", "02", 30);
		update(d, "GB-D4", "G62", "30101", "01", 20);
	}

	@Test
	public void generatesACompanyBillPerCompanyAndCancelsThem() throws Exception {
		assertEquals("<return success=\"true\"><message>生成数据成功！</message></return>",
				post("gkGenerateBill", "BILLIDS", "GB-A1", "FUN", "fgenerate", "componame", "BB_AI"));
		// '.00' is stripped, so a SUM_MONEY of 180.00 compares as 180. G61's account A61 and its
		// number fill the account fields, and the agent bill's remark is copied.
		assertEquals("180|0202|1|G61 Unit One|A61|6222061|march", row("select SUM_MONEY || '|' || PAYTYPE_CODE || '|' || BILL_TYPE"
				+ " || '|' || CO_NAME || '|' || CO_ACC_CODE || '|' || CO_ACC_NO || '|' || REMARK R from CP_PLAN_CO_BILL"
				+ " where CO_CODE = 'G61'").get("R").toString().replace(".00", ""));
		// one line per fund and level-1 pay-out; MONEY1/MONEY2 split by manage code
		assertEquals("2", num("select count(*) from CP_PLAN_CO_LIST l join CP_PLAN_CO_BILL b on b.PLAN_CO_BILL_ID = l.PLAN_CO_BILL_ID"
				+ " where b.CO_CODE = 'G61'"));
		// Pay-outs 30101 and 30102 both fall under 301 with manage code 01, so MONEY1 is 100 + 50
		// = 150. 30201 makes the second line.
		assertEquals("150", num("select l.MONEY1 from CP_PLAN_CO_LIST l join CP_PLAN_CO_BILL b on b.PLAN_CO_BILL_ID = l.PLAN_CO_BILL_ID"
				+ " where b.CO_CODE = 'G61' and l.PAYOUT_CODE = '301'"));
		assertEquals("20", num("select SUM_MONEY from CP_PLAN_CO_BILL where CO_CODE = 'G62'"));
		// All four details must point at a company bill that has a matching relation row.
		assertEquals("4", num("select count(*) from DP_DETAIL d join CP_PLAN_CO_RELATION r on r.DP_DETAIL_ID = d.DP_DETAIL_ID"
				+ " and r.PLAN_CO_BILL_ID = d.PLAN_CO_BILL_ID where d.DP_DETAIL_ID like 'GB-%'"));
		// like '%,%' requires PLAN_CO_BILL_ID to hold more than one comma-joined id, one for each
		// company bill. The creator is the session user U01.
		assertEquals("1|U01", row("select IS_CREATE_CO_BILL || '|' || CO_BILL_CREATOR_ID R from CP_PLAN_AGENT_BILL"
				+ " where PLAN_AGENT_BILL_ID = 'GB-A1' and PLAN_CO_BILL_ID like '%,%'").get("R"));
		// GB-A1 already has company bills, so generating again is refused.
		String again = post("gkGenerateBill", "BILLIDS", "GB-A1", "FUN", "fgenerate", "componame", "BB_AI");
		assertTrue(again, again.startsWith("<return success=\"false\">"));

		assertEquals("<return success=\"true\"><message>取消数据成功.</message></return>",
				post("gkGenerateBill", "BILLIDS", "GB-A1", "FUN", "fungenerate", "componame", "BB_AI"));
		assertEquals("0", num("select count(*) from CP_PLAN_CO_BILL where CO_CODE like 'G6%'"));
		assertEquals("0", num("select count(*) from CP_PLAN_CO_RELATION where DP_DETAIL_ID like 'GB-%'"));
		assertEquals("0", num("select count(*) from DP_DETAIL where DP_DETAIL_ID like 'GB-%' and PLAN_CO_BILL_ID is not null"));
		assertEquals(null, value("select PLAN_CO_BILL_ID from CP_PLAN_AGENT_BILL where PLAN_AGENT_BILL_ID = 'GB-A1'"));
		// Nothing is left to cancel, so a second fungenerate is refused.
		String nothing = post("gkGenerateBill", "BILLIDS", "GB-A1", "FUN", "fungenerate", "componame", "BB_AI");
		assertTrue(nothing, nothing.startsWith("<return success=\"false\">"));
	}

	@Test
	public void batchActionRefusesToCancelBillsAlreadySentAndCancelsNone() throws Exception {
		// GB-A2 adds a fifth detail of 40 for G61, so the batch makes three company bills.
		update("insert into CP_PLAN_AGENT_BILL (PLAN_AGENT_BILL_ID, BILL_NO, ND, PLAN_MONTH, FUND_CODE) values"
				+ " ('GB-A2', 'GB-NO2', 2026, '3', '61')");
		update("insert into DP_DETAIL (DP_DETAIL_ID, PLAN_AGENT_BILL_ID, ND, CO_CODE, FUND_CODE, PAYOUT_CODE, MANAGE_CODE,"
				+ " PAYTYPE_CODE, CUR_MONEY) values ('GB-D5', 'GB-A2', 2026, 'G61', '61', '30101', '01', '0202', 40)");
		assertEquals("<return success=\"true\"><message>生成数据成功！</message></return>",
				post("gkAutoBatchCreateBillAction", "BILLIDS", "GB-A1,GB-A2", "FUN", "fgenerate", "componame", "BB_AI"));
		// G62's bill gets A_STATUS_CODE '2' before the batch cancel. The counts that follow show
		// that GB-A2's bill, although listed first, is kept too: nothing is cancelled.
		update("update CP_PLAN_CO_BILL set A_STATUS_CODE = '2' where CO_CODE = 'G62'");
		String body = post("gkAutoBatchCreateBillAction", "BILLIDS", "GB-A2,GB-A1", "FUN", "fungenerate", "componame", "BB_AI");
		assertTrue(body, body.startsWith("<return success=\"false\">"));
		assertEquals("3", num("select count(*) from CP_PLAN_CO_BILL where CO_CODE like 'G6%'"));
		assertEquals("5", num("select count(*) from DP_DETAIL where DP_DETAIL_ID like 'GB-%' and PLAN_CO_BILL_ID is not null"));
	}
}
