/*
 * Tests the actions that draw allocation applications from BI balances: one application for the
 * whole remainder, or a batch split over months, split by pay rule, or left whole. Requests are
 * built as small XML strings by the helpers here. Each case reads AM_APPLY and BI_BALANCE back,
 * where the balance's AM_MONEY grows by what was applied.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gp.pub.DBHelper;

/** gkAutoCreateBill and gkBatchAutoCreateBill: allocation applications (AM_APPLY) drawn from BI balances. */
public class GKAutoCreateBillTest extends GkTestSupport {

	/**
	 * AC-1 has 1000 budgeted and 100 already drawn, AC-2 has 500 and nothing drawn; both share
	 * fund and pay type but differ in company.
	 */
	@Before
	public void balances() {
		update("delete from AM_APPLY where BI_BALANCE_ID like 'AC-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID like 'AC-%'");
		// Rule details are deleted before the rule that owns them.
		update("delete from MA_CP_AM_PAY_RULE_DETAIL where IID = 'AC-R'");
		update("delete from MA_CP_AM_PAY_RULE where IID = 'AC-R'");
		String bi = "insert into BI_BALANCE (BI_BALANCE_ID, ND, CO_CODE, FUND_CODE, PAYTYPE_CODE, BI_MONEY, AM_MONEY)"
				+ " values (?, 2026, ?, '61', '0201', ?, ?)";
		update(bi, "AC-1", "G61", 1000, 100);
		update(bi, "AC-2", "G62", 500, 0);
	}

	private static String data(String id, String procDate, String remark) {
		return "<x><BillInfo ID=\"" + id + "\"/><AddInfo COND=\"\"/><SetInfo PROC_DATE=\"" + procDate
				+ "\" INPUTOR_NAME=\"\" REMARK=\"" + remark + "\"/></x>";
	}

	/**
	 * Arguments come in id, value pairs; an odd count would read past the end of the array.
	 */
	private static String delta(String field, String... idValue) {
		StringBuffer xml = new StringBuffer("<delta>");
		for (int i = 0; i < idValue.length; i += 2) {
			xml.append("<entity><field name=\"BI_BALANCE_ID\" value=\"").append(idValue[i]).append("\"/><field name=\"")
					.append(field).append("\" value=\"").append(idValue[i + 1]).append("\"/></entity>");
		}
		return xml.append("</delta>").toString();
	}

	private static String avg(String from, String to, String type) {
		return "<delta><entity><field name=\"SET_PRE_MONTH\" value=\"" + from + "\"/><field name=\"SET_END_MONTH\" value=\""
				+ to + "\"/><field name=\"AVG_TYPE\" value=\"" + type + "\"/><field name=\"RESIDUE_TYPE\" value=\"02\"/>"
				+ "<field name=\"RATION_MONEY\" value=\"\"/></entity></delta>";
	}

	@Test
	public void createsOneApplicationForTheWholeBalanceLeft() throws Exception {
		String body = post("gkAutoCreateBill", "data", data("AC-1", "2026-03-15", "yearly"), "theRowIsInCtlOut", "N");
		assertTrue(body, body.startsWith("<return success=\"true\"><message><info success=\"true\"/>"));
		// 1000 less the 100 already drawn leaves 900 in one application, and the balance's drawn
		// amount rises to 1000.
		assertEquals("900", num("select CUR_MONEY from AM_APPLY where BI_BALANCE_ID = 'AC-1' and CONTROL_TYPE = '2'"
				+ " and FUND_CODE = '61' and REMARK = 'yearly' and PROCESS_INST_ID is not null"));
		assertEquals("1000", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'AC-1'"));
		// with income control the application is capped at the income
		post("gkAutoCreateBill", "data", data("AC-2", "2026-03-15", ""), "theRowIsInCtlOut", "Y", "InComeMoney", "200");
		assertEquals("200", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'AC-2'"));
		// Now 300 is left, and the income of 1,000, written with a thousands separator, no longer
		// caps it.
		post("gkAutoCreateBill", "data", data("AC-2", "2026-03-15", "sep"), "theRowIsInCtlOut", "Y", "InComeMoney", "1,000");
		assertEquals("300", num("select CUR_MONEY from AM_APPLY where BI_BALANCE_ID = 'AC-2' and REMARK = 'sep'"));
		String unknown = post("gkAutoCreateBill", "data", data("AC-X", "2026-03-15", ""), "theRowIsInCtlOut", "N");
		assertTrue(unknown, unknown.startsWith("<return success=\"false\">") && unknown.contains("AC-X"));
	}

	@Test
	public void splitsBalancesIntoMonthlyApplications() throws Exception {
		String body = post("gkBatchAutoCreateBill", "ISAVG", "Y", "BILLIDS", "'AC-1','AC-2'", "AvgInfo", avg("3", "5", "01"),
				"IcmCtlOutDelta", delta("INCOME", "AC-1", "-2", "AC-2", "400"), "data", data("", "2026-03-15", "monthly"));
		assertTrue(body, body.contains("2 条成功，0 条失败"));
		// AC-1's 900 over months 3 to 5 gives 300 each. AC-2's income of 400 splits as 133.33
		// twice, with the leftover cent on the third.
		assertEquals("300|300|300", amounts("AC-1"));
		assertEquals("133.33|133.33|133.34", amounts("AC-2"));
		assertEquals("3|4|5", value("select listagg(PRE_MONTH, '|') within group (order by PRE_MONTH) from AM_APPLY"
				+ " where BI_BALANCE_ID = 'AC-1' and REMARK = 'monthly'"));
		assertEquals("1000", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'AC-1'"));
		assertEquals("400", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'AC-2'"));
		// Every application from one batch call shares a single input group.
		assertEquals("1", num("select count(distinct INPUT_GROUP_ID) from AM_APPLY where BI_BALANCE_ID like 'AC-%'"));
		// an income written with a thousands separator
		body = post("gkBatchAutoCreateBill", "ISAVG", "Y", "BILLIDS", "'AC-2'", "AvgInfo", avg("6", "6", "01"),
				"IcmCtlOutDelta", delta("INCOME", "AC-2", "1,000"), "data", data("", "2026-06-01", "june"));
		assertTrue(body, body.contains("1 条成功，0 条失败"));
		assertEquals("100", num("select CUR_MONEY from AM_APPLY where BI_BALANCE_ID = 'AC-2' and REMARK = 'june'"));
	}

	@Test
	public void splitsByPayRulesAndCountsBalancesWithoutARule() throws Exception {
		update("insert into MA_CP_AM_PAY_RULE (IID, ND, CO_CODE, OPERATION_TYPE_CODE) values ('AC-R', 2026, 'G61', 'OP1')");
		// Rule AC-R applies to company G61 only, so AC-2 of G62 has no rule.
		update("insert into MA_CP_AM_PAY_RULE_DETAIL (IID, PERCENT) values ('AC-R', 60), ('AC-R', 40)");
		// BILLIDS here carries bare ids, unlike the quoted list in the monthly test.
		String body = post("gkBatchAutoCreateBill", "ISAVG", "Y", "BILLIDS", "AC-1,AC-2", "AvgInfo", avg("6", "6", "04"),
				"Delta", delta("ORG_MONEY", "AC-1", "500", "AC-2", "100"), "OPERATION_TYPE_CODE", "OP1",
				"data", data("", "2026-06-01", "by rule"));
		assertTrue(body, body.contains("1 条成功，1 条失败") && body.contains("AC-2"));
		// AC-1's ORG_MONEY of 500 splits 60/40 into 300 and 200, and the balance's drawn amount
		// goes from 100 to 600.
		assertEquals("200|300", amounts("AC-1"));
		assertEquals("2", num("select count(*) from AM_APPLY where BI_BALANCE_ID = 'AC-1' and REMARK = 'by rule'"
				+ " and PROC_DATE = DATE '2026-06-01' and PRE_MONTH = '6'"));
		assertEquals("600", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'AC-1'"));
		assertEquals("0", num("select count(*) from AM_APPLY where BI_BALANCE_ID = 'AC-2'"));
	}

	@Test
	public void batchWithoutSplittingCreatesOneApplication() throws Exception {
		// Without splitting, the id comes from the data's BillInfo, and the whole 500 left becomes
		// one application.
		String body = post("gkBatchAutoCreateBill", "ISAVG", "N", "data", data("AC-2", "2026-06-01", "plain"));
		assertTrue(body, body.contains("<AM_APPLY_ID>"));
		assertEquals("500", num("select CUR_MONEY from AM_APPLY where BI_BALANCE_ID = 'AC-2' and REMARK = 'plain'"));
		assertEquals("500", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'AC-2'"));
	}

	private String amounts(String balanceId) {
		StringBuffer list = new StringBuffer();
		for (Object money : DBHelper.queryOneColumn(ds, "select CUR_MONEY from AM_APPLY where BI_BALANCE_ID = ? order by CUR_MONEY",
				new Object[] { balanceId })) {
			// stripTrailingZeros alone would print 300 as 3E+2; toPlainString keeps 300, and
			// 133.34 stays as it is.
			list.append(list.length() == 0 ? "" : "|").append(new BigDecimal(money.toString()).stripTrailingZeros().toPlainString());
		}
		return list.toString();
	}
}
