/*
 * Calls the static CreateVoucher.CP_DA2V_create and CP_DA2V_uncreate on two seeded pay
 * applications, with option OPT_CP_GEN_AUDITED_VOU_CP first at '0' and then at '1'. create returns
 * the voucher id and voucher number joined by a comma, and a second create for the same
 * application throws BusinessException; uncreate returns the application id and clears its link.
 * The @After sets the option back to '0'.
 */
package com.gartetia.gk.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gp.BusinessException;

/** CreateVoucher: a direct-pay voucher from a pay application, and its undo, under both voucher settings. */
public class CreateVoucherTest extends GkTestSupport {

	@Before
	public void applications() {
		update("delete from CP_VOUCHER where CO_CODE like 'G6%'");
		update("delete from CP_APPLY where CP_APPLY_ID like 'CV-%'");
		// CV-1 has ORG_MONEY 120 but CUR_MONEY 100; the voucher's ORG_MONEY of 100 shows it is
		// taken from the current amount.
		String a = "insert into CP_APPLY (CP_APPLY_ID, IS_CREATE_VOU, ND, CO_CODE, FUND_CODE, PROC_DATE, ORG_MONEY, CUR_MONEY,"
				+ " DP_CD_USE_MONEY, RECE_CODE, DEC_TYPE) values (?, '0', 2026, 'G61', '6101', DATE '2026-03-15', ?, ?, 0, 'R01', '1')";
		update(a, "CV-1", 120, 100);
		update(a, "CV-2", 80, 80);
	}

	@After
	public void newVouchersAgain() {
		update("update AS_OPTION set OPT_VAL = '0' where OPT_ID = 'OPT_CP_GEN_AUDITED_VOU_CP'");
	}

	private String create(String applyId) throws Exception {
		// Fixed pay, payer and bank arguments; only the application id varies.
		return CreateVoucher.CP_DA2V_create("U01", applyId, "P01", "PA01", "payer", "PB", "PBN", "payer bank", "PBA");
	}

	@Test
	public void makesANewVoucherThroughTheSaveServiceAndUndoesIt() throws Exception {
		String[] idNo = create("CV-1").split(",");
		// With the option at '0' the voucher has a workflow instance, status '0', control type
		// '3', both amounts 100, and pay, receiver, fund and DEC_TYPE codes from the arguments and
		// the application.
		assertEquals("100|100|0|3|P01|R01|6101|1", row("select ORG_MONEY || '|' || CUR_MONEY || '|' || A_STATUS_CODE || '|'"
				+ " || CONTROL_TYPE || '|' || PAY_CODE || '|' || RECE_CODE || '|' || FUND_CODE || '|' || DEC_TYPE R"
				+ " from CP_VOUCHER where CP_VOUCHER_ID = ? and VOU_NO = ? and PROCESS_INST_ID is not null", idNo[0], idNo[1])
				.get("R").toString().replace(".00", ""));
		assertEquals("1", row("select IS_CREATE_VOU from CP_APPLY where CP_APPLY_ID = 'CV-1' and CP_VOUCHER_ID = ?", idNo[0])
				.get("IS_CREATE_VOU"));
		expectRefused("CV-1");
		// Undo deletes the voucher and resets IS_CREATE_VOU to '0' with a null CP_VOUCHER_ID; a
		// second undo throws a BusinessException whose message starts with Error_.
		assertEquals("CV-1", CreateVoucher.CP_DA2V_uncreate("U01", "CV-1"));
		assertEquals("0", num("select count(*) from CP_VOUCHER where CP_VOUCHER_ID = ?", idNo[0]));
		assertEquals("0", row("select IS_CREATE_VOU from CP_APPLY where CP_APPLY_ID = 'CV-1' and CP_VOUCHER_ID is null")
				.get("IS_CREATE_VOU"));
		try {
			CreateVoucher.CP_DA2V_uncreate("U01", "CV-1");
			fail("nothing left to undo");
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error_"));
		}
	}

	@Test
	public void makesAnAuditedVoucherDirectlyAndUndoesItUntilSentToTheBank() throws Exception {
		// With '1' the voucher is made directly in status '3' and DEAL_STATE '0', with no workflow
		// instance, no D_ATTR1 and the application's PROC_DATE.
		update("update AS_OPTION set OPT_VAL = '1' where OPT_ID = 'OPT_CP_GEN_AUDITED_VOU_CP'");
		String id = create("CV-2").split(",")[0];
		expectRefused("CV-2");
		assertEquals("80", num("select CUR_MONEY from CP_VOUCHER where CP_VOUCHER_ID = ? and A_STATUS_CODE = '3' and DEAL_STATE = '0'"
				+ " and PROC_DATE = DATE '2026-03-15' and PROCESS_INST_ID is null and D_ATTR1 is null", id));
		// DEAL_STATE '1' makes the undo throw and keeps the voucher; at '2' the undo goes through
		// and deletes it.
		update("update CP_VOUCHER set DEAL_STATE = '1' where CP_VOUCHER_ID = ?", id);
		try {
			CreateVoucher.CP_DA2V_uncreate("U01", "CV-2");
			fail("the voucher went to the bank");
		} catch (BusinessException e) {
			assertEquals("1", num("select count(*) from CP_VOUCHER where CP_VOUCHER_ID = ?", id));
		}
		update("update CP_VOUCHER set DEAL_STATE = '2' where CP_VOUCHER_ID = ?", id);
		CreateVoucher.CP_DA2V_uncreate("U01", "CV-2");
		assertEquals("0", num("select count(*) from CP_VOUCHER where CP_VOUCHER_ID = ?", id));
	}

	/**
	 * A repeated create must throw BusinessException and leave exactly one voucher for company
	 * G61; an AssertionError from fail() is not caught here.
	 */
	private void expectRefused(String applyId) throws Exception {
		try {
			create(applyId);
			fail("a voucher was made already");
		} catch (BusinessException e) {
			assertEquals("1", num("select count(*) from CP_VOUCHER where CO_CODE = 'G61'"));
		}
	}
}
