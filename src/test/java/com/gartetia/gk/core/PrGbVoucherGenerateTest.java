/*
 * Drives the prGbVoucherGenerate bean directly, as a VoucherGenerate taken from ApplusContext,
 * with records built by bill(): CREATE_TYPE 3 with voucher type AM_GB leads to an AM_APPLY row,
 * while CREATE_TYPE 2 with CP_PR leads to a DP_DETAIL plan, a DP_BALANCE and a CP_APPLY. Each test
 * starts from balance PG-B1 holding 1000 BI_MONEY and no bills. The @After sets OPT_CP_AM_PRTYPE
 * back to '5' so a test that changes it cannot leak into the next.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.pubInterface.VoucherGenerate;

/** prGbVoucherGenerate (pubInterface.VoucherGenerate): payroll and purchase bill chains chosen by the options. */
public class PrGbVoucherGenerateTest extends GkTestSupport {

	@Before
	public void balance() {
		// Bills on PG-B1 and DP balances of company G6P are removed before PG-B1 itself is
		// recreated.
		update("delete from AM_APPLY where BI_BALANCE_ID = 'PG-B1'");
		update("delete from CP_APPLY where BI_BALANCE_ID = 'PG-B1'");
		update("delete from DP_DETAIL where BI_BALANCE_ID = 'PG-B1'");
		update("delete from DP_BALANCE where CO_CODE = 'G6P'");
		update("delete from BI_BALANCE where BI_BALANCE_ID = 'PG-B1'");
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, CO_CODE, FUND_CODE, PAYTYPE_CODE, PAYOUT_CODE, BI_MONEY)"
				+ " values ('PG-B1', 2026, 'G6P', '6101', '0201', '30101', 1000)");
	}

	@After
	public void options() {
		update("update AS_OPTION set OPT_VAL = '5' where OPT_ID = 'OPT_CP_AM_PRTYPE'");
	}

	/**
	 * Only CREATE_TYPE, VOUCHER_TYPE, MONEY and GB_PACT_CODE vary between tests; company, balance,
	 * dates, inputor and operation type stay fixed.
	 */
	private static TableData bill(String createType, String voucherType, String money, String pact) {
		TableData td = new TableData();
		td.setField("BI_BALANCE_ID", "PG-B1");
		td.setField("CO_CODE", "G6P");
		td.setField("CREATE_TYPE", createType);
		td.setField("VOUCHER_TYPE", voucherType);
		td.setField("MONEY", money);
		td.setField("PROC_DATE", "2026-04-20");
		td.setField("CDATE", "2026-04-20");
		td.setField("INPUTOR_ID", "U01");
		td.setField("OPERATION_TYPE_CODE", "OP1");
		td.setField("GB_PACT_CODE", pact);
		return td;
	}

	private VoucherGenerate api() {
		return (VoucherGenerate) ApplusContext.getBean("prGbVoucherGenerate");
	}

	@Test
	public void purchasePaymentMakesAWagesAndPurchaseApplication() throws Exception {
		// Stripping every non-digit from the reply recovers the new AM_APPLY id; the equality
		// below then proves the id is all digits and the reply holds nothing else.
		String body = api().execute(bill("3", "AM_GB", "250", "GB-2026-7"));
		String id = body.replaceAll("\\D", "");
		assertEquals("<return success=\"true\"><message>" + id + "</message></return>", body);
		// Fields are joined with '|' and '.00' is dropped so the decimal amount compares as 250;
		// PRE_MONTH 04 matches the month part of PROC_DATE.
		assertEquals("250|6101|30101|04|3|3|政府采购", row("select CUR_MONEY || '|' || FUND_CODE || '|' || PAYOUT_CODE || '|'"
				+ " || PRE_MONTH || '|' || A_STATUS_CODE || '|' || DEC_TYPE || '|' || REMARK R from AM_APPLY where AM_APPLY_ID = ?"
				+ " and BI_BALANCE_ID = 'PG-B1'", id).get("R").toString().replace(".00", ""));
		// The 250 is booked into PG-B1's AM_MONEY.
		assertEquals("250", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'PG-B1'"));
	}

	@Test
	public void underWorkflowFlowTwoTheApplicationIsCommittedToItsEnd() throws Exception {
		TableData td = bill("3", "AM_GB", "150", "GB-2026-8");
		// OPT_AM_IP_BILLFLOWTYPE '2' on the record itself makes the application be committed: its
		// joined instance reaches STATUS 2 under component AM_WPAE.
		td.setField("OPT_AM_IP_BILLFLOWTYPE", "2");
		String id = api().execute(td).replaceAll("\\D", "");
		assertEquals("3|2|AM_WPAE", row("select a.A_STATUS_CODE || '|' || i.STATUS || '|' || i.COMPO_ID R from AM_APPLY a"
				+ " join WF_INSTANCE i on i.INSTANCE_ID = a.PROCESS_INST_ID where a.AM_APPLY_ID = ?", id).get("R"));
		assertEquals("150", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'PG-B1'"));
	}

	@Test
	public void payrollWithoutAllocationPostsAPlanAndAPayApplication() throws Exception {
		// Payroll path with an empty pact code; the plan detail is then found by amount 300,
		// status '5' and its remark.
		api().execute(bill("2", "CP_PR", "300", ""));
		String dpBalance = (String) value("select DP_BALANCE_ID from DP_DETAIL where BI_BALANCE_ID = 'PG-B1' and CUR_MONEY = 300"
				+ " and A_STATUS_CODE = '5' and REMARK = '工资统发'");
		// Plan and pay application must land on the same DP balance, which then shows 300 both as
		// DP_MONEY4 and as CP_MONEY, while PG-B1 gains 300 DP_MONEY.
		assertEquals(dpBalance, value("select DP_BALANCE_ID from CP_APPLY where BI_BALANCE_ID = 'PG-B1' and CUR_MONEY = 300"));
		assertEquals("300", num("select DP_MONEY4 from DP_BALANCE where DP_BALANCE_ID = ?", dpBalance));
		assertEquals("300", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = ?", dpBalance));
		assertEquals("300", num("select DP_MONEY from BI_BALANCE where BI_BALANCE_ID = 'PG-B1'"));
	}

	@Test
	public void refusesAnUnknownChainOptionAndAMissingOperationType() throws Exception {
		// '9' is not a known chain value, so execute must throw; the option is restored before the
		// second case so only the empty operation type can cause that refusal.
		update("update AS_OPTION set OPT_VAL = '9' where OPT_ID = 'OPT_CP_AM_PRTYPE'");
		expectRefused(bill("3", "AM_GB", "250", "GB-2026-7"));
		update("update AS_OPTION set OPT_VAL = '5' where OPT_ID = 'OPT_CP_AM_PRTYPE'");
		TableData noOperation = bill("2", "CP_PR", "300", "");
		noOperation.setField("OPERATION_TYPE_CODE", "");
		expectRefused(noOperation);
		// Neither refusal may leave a plan detail or a DP balance behind.
		assertEquals("0", num("select count(*) from DP_DETAIL where BI_BALANCE_ID = 'PG-B1'"));
		assertEquals("0", num("select count(*) from DP_BALANCE where CO_CODE = 'G6P'"));
	}

	/**
	 * fail() throws an AssertionError, which is not a RuntimeException, so a missing refusal
	 * escapes the catch and fails the test. After a refusal, PG-B1's AM_MONEY, DP_MONEY and
	 * CP_MONEY must sum to 0, proving nothing was booked.
	 */
	private void expectRefused(TableData td) {
		try {
			api().execute(td);
			fail("refused");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().length() > 0);
			assertEquals("0", num("select AM_MONEY + DP_MONEY + CP_MONEY from BI_BALANCE where BI_BALANCE_ID = 'PG-B1'"));
		}
	}
}
