/*
 * Checks how each company's income is worked out from ledger vouchers and compared with its
 * payments. It does this through incomeCtrlPayoutAction requests and through a direct
 * IncomeCtrlPayout.getIncome call. The @Before method rebuilds every ICT row before each test: two
 * company formulas under financial company ICT-F, four vouchers split by company in
 * GL_VOU_DETAIL_ASS, and three payments. The action's figures assume a cut-off of 2026-03-15, so
 * moving a voucher's date or status across it changes the expected values.
 */
package com.gartetia.gk.gkaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gk.core.IncomeCtrlPayout;

/**
 * incomeCtrlPayoutAction (cp/CpIncomeCtrlPayout) and core/IncomeCtrlPayout: income from the ledger by
 * each company's formula (through glGetData), less what CP_VOUCHER has paid.
 */
public class IncomeCtrlPayoutActionTest extends GkTestSupport {

	@Before
	public void formulasLedgerAndPayments() {
		update("delete from MA_CP_INCTRLOUT_F where FORMULA_ID like 'ICT-%'");
		update("delete from MA_CP_INCTRLOUT_F_ITEM where FORMULA_ID like 'ICT-%'");
		update("delete from GL_VOU_HEAD where CO_CODE = 'ICT-F'");
		update("delete from GL_VOU_DETAIL where CO_CODE = 'ICT-F'");
		update("delete from GL_VOU_DETAIL_ASS where CO_CODE = 'ICT-F'");
		update("delete from CP_VOUCHER where CP_VOUCHER_ID like 'ICT-%'");
		String formula = "insert into MA_CP_INCTRLOUT_F (FORMULA_ID, COMPO_ID, CO_CODE, F_CO_CODE, FUND_CODE, ACCOUNT_ID,"
				+ " IS_USED, ND) values (?, 'CP_DV', ?, 'ICT-F', '0101', 'ICT-AS', '1', 2026)";
		update(formula, "ICT-1", "ICT1");
		update(formula, "ICT-2", "ICT2");
		String item = "insert into MA_CP_INCTRLOUT_F_ITEM (FORMULA_ID, IS_USED, ND, IS_INCLUDE_NOTACC, ACC_CODE,"
				+ " GETDATA_TYPE_CODE, CO_CODE, PERCENT, OPERATOR) values (?, '1', 2026, ?, ?, ?, ?, ?, ?)";
		// ICT1: credits on 4101 (and its sub-subjects), less half the debits on 4102, posted or not
		update(item, "ICT-1", "Y", "4101", "CR", "ICT1", 100, "I");
		update(item, "ICT-1", "Y", "4102", "DR", "ICT1", 50, "D");
		// ICT2: credits on 4101, posted vouchers only
		update(item, "ICT-2", "N", "4101", "CR", "ICT2", 100, "I");
		String head = "insert into GL_VOU_HEAD (VOU_NO, CO_CODE, ACCOUNT_ID, FISCAL, VOU_DATE, VOU_STATUS)"
				+ " values (?, 'ICT-F', 'ICT-AS', 2026, ?, ?)";
		// V1 and V4 are posted and dated before the cut-off. V2 is open, so only ICT1, whose item
		// counts unposted vouchers, takes its 500. V3 is posted but dated after the cut-off, so
		// its 300 shows only in a year-end figure.
		update(head, "V1", "2026-02-10", "Posted");
		update(head, "V2", "2026-03-01", "Open");
		update(head, "V3", "2026-04-01", "Posted");
		update(head, "V4", "2026-03-02", "Posted");
		String line = "insert into GL_VOU_DETAIL (VOU_NO, CO_CODE, ACCOUNT_ID, FISCAL, VOU_SEQ, DR_CR, ACC_CODE, STAD_AMT)"
				+ " values (?, 'ICT-F', 'ICT-AS', 2026, ?, ?, ?, ?)";
		update(line, "V1", 1, "-1", "410101", 1000);
		update(line, "V1", 2, "1", "1001", 1000);
		update(line, "V2", 1, "-1", "410102", 500);
		update(line, "V3", 1, "-1", "4101", 300);
		update(line, "V4", 1, "1", "4102", 100);
		String ass = "insert into GL_VOU_DETAIL_ASS (VOU_NO, CO_CODE, ACCOUNT_ID, FISCAL, VOU_SEQ, ASS_SEQ, DR_CR, STAD_AMT,"
				+ " IN_OUT_CO_CODE) values (?, 'ICT-F', 'ICT-AS', 2026, ?, ?, ?, ?, ?)";
		// V1's 1000 credit is split by IN_OUT_CO_CODE: 800 to ICT1 and 200 to ICT2. Those 200 are
		// all of ICT2's income.
		update(ass, "V1", 1, 1, "-1", 800, "ICT1");
		update(ass, "V1", 1, 2, "-1", 200, "ICT2");
		update(ass, "V1", 2, 1, "1", 1000, "ICT1");
		update(ass, "V2", 1, 1, "-1", 500, "ICT1");
		update(ass, "V3", 1, 1, "-1", 300, "ICT1");
		update(ass, "V4", 1, 1, "1", 100, "ICT1");
		String paid = "insert into CP_VOUCHER (CP_VOUCHER_ID, CO_CODE, FUND_CODE, ND, IS_VALID, CUR_MONEY)"
				+ " values (?, 'ICT1', '0101', 2026, ?, ?)";
		// All payments are ICT1's. ICT-P3 has IS_VALID 0, so its 999 is left out and ICT1 has paid
		// 400 + 200 = 600.
		update(paid, "ICT-P1", "1", 400);
		update(paid, "ICT-P2", "1", 200);
		update(paid, "ICT-P3", "0", 999);
	}

	/**
	 * ORG_MONEY is the amount checked against income. CO_NAME is what checkInOut reports, in the
	 * CO_CODE field, for a company that is over its income.
	 */
	private static String entity(String coCode, String orgMoney) {
		return "<entity><field name=\"CO_CODE\" value=\"" + coCode + "\"/><field name=\"COMPO_ID\" value=\"CP_DV\"/>"
				+ "<field name=\"FINDKEY\" value=\"2\"/><field name=\"FUND_CODE\" value=\"0101\"/>"
				+ "<field name=\"CO_NAME\" value=\"unit " + coCode + "\"/><field name=\"OPERATION_TYPE_NAME\" value=\"pay\"/>"
				+ "<field name=\"ORG_MONEY\" value=\"" + orgMoney + "\"/></entity>";
	}

	@Test
	public void getIncomeMoneyGivesTheLedgerIncomeLessThePayments() throws Exception {
		// ICT3 has no formula and gets -1 instead of a figure. The answers come back in the order
		// the entities were sent.
		String body = post("incomeCtrlPayoutAction", "Fname", "getIncomeMoney", "sData",
				"<delta>" + entity("ICT1", "0") + entity("ICT2", "0") + entity("ICT3", "0") + "</delta>");
		// ICT1: 800 + 500 credited up to 2026-03-15, less 50% of 100 debited, less 600 paid; ICT2: 200 posted
		assertTrue(body, body.replaceAll("\\s", "").contains("<fieldname=\"INCOME_MONEY\"value=\"650.0\"/></entity><entity>"
				+ "<fieldname=\"INCOME_MONEY\"value=\"200.0\"/></entity><entity><fieldname=\"INCOME_MONEY\"value=\"-1\"/>"));
	}

	@Test
	public void checkInOutReportsTheCompanyThatSpendsMoreThanItsIncome() throws Exception {
		// 200 and 500 are within incomes of 200 and 650, so the delta comes back empty: spending
		// equal to income passes.
		String body = post("incomeCtrlPayoutAction", "Fname", "checkInOut", "sData",
				"<delta>" + entity("ICT2", "200") + entity("ICT1", "500") + "</delta>");
		assertEquals("<return success=\"true\"><message><delta>\n</delta>\n</message></return>", body);
		// 650.01 is 0.01 over ICT1's 650, so only ICT1 is reported.
		body = post("incomeCtrlPayoutAction", "Fname", "checkInOut", "sData",
				"<delta>" + entity("ICT2", "100") + entity("ICT1", "650.01") + "</delta>");
		assertTrue(body, body.contains("<field name=\"CO_CODE\" value=\"unit ICT1\" />")
				&& !body.contains("unit ICT2"));
		// another payment table for this call only
		body = post("incomeCtrlPayoutAction", "Fname", "checkInOut", "PayMoneyTableName", "CP_APPLY", "sData",
				"<delta>" + entity("ICT1", "650.01") + "</delta>");
		assertEquals("<return success=\"true\"><message><delta>\n</delta>\n</message></return>", body);
		body = post("incomeCtrlPayoutAction", "Fname", "checkInOut", "PayMoneyTableName", "CP_VOUCHER V;", "sData",
				"<delta>" + entity("ICT1", "1") + "</delta>");
		assertEquals("<return success=\"false\"><message>支出表名称不正确：CP_VOUCHER V;</message></return>", body);
		body = post("incomeCtrlPayoutAction", "Fname", "getIncomeMoney", "sData", "<delta>" + entity("ICT1", "0") + "</delta>");
		assertTrue(body, body.contains("value=\"650.0\""));
	}

	@Test
	public void coreGetIncomeReadsTheSameLedgerFiguresWithoutPayments() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(session);
		// getIncome takes parallel comma-separated company and fund lists and answers one figure
		// per pair. It does not subtract payments, so ICT1 is 800 + 500 - 50 = 1250 instead of
		// 650.
		assertEquals("1250.0,200.0", IncomeCtrlPayout.getIncome("ICT1,ICT2", "0101,0101", "2026-03-15", request));
		// At year end V3's 300 counts too: 800 + 500 + 300 - 50 = 1550.
		assertEquals("1550.0", IncomeCtrlPayout.getIncome("ICT1", "0101", "2026-12-31", request));
	}
}
