/*
 * Tests the voucher-cancel and voucher-settle beans against fixtures for company 804. The fixtures
 * are two DP_DETAIL bills carrying ledger voucher numbers 0007 and 0008, and two AM_VOUCHER rows
 * carrying company voucher numbers 0003 and 0004. Each test builds a TableData request with
 * voucher (for a cancel) or renumber (for a settle) and calls the bean looked up in ApplusContext.
 * It then reads the rows back as slash-joined strings to see which fields and stamps changed. The
 * option OPT_GKAMVOU_ISSET is captured before each test and written back after it, because two
 * tests set it to 'Y' before working on AM_V8 vouchers.
 */
package com.gartetia.gk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.pubInterface.IBusiSysVoucherSettle;
import com.gartetia.pubInterface.IVoucherCancel;

/** accountCancelVoucher / accountSettleVoucher: the ledger drops or renumbers a voucher of a bill. */
public class AccountCancelSettleVoucherTest extends GkTestSupport {

	/**
	 * Option value read in setup; restoreOption writes it back unchanged, so a test that flips the
	 * option leaves no trace.
	 */
	private Object isSet;

	@Before
	public void billsWithVouchers() {
		isSet = value("select OPT_VAL from AS_OPTION where OPT_ID = 'OPT_GKAMVOU_ISSET'");
		// The template ties bill type V8BT and account V8ACC to company 804 and fund 11, the fund
		// both DP_DETAIL rows carry.
		update("delete from MA_CP_GLVOU_MODE where CO_CODE = '804'");
		update("insert into MA_CP_GLVOU_MODE (VOU_MODE_ID, ND, BILL_TYPE_CODE, VOU_KIND_CODE, CO_CODE, ACCOUNT_ID,"
				+ " FUND_CODE) values ('V8-M804', 2026, 'V8BT', '01', '804', 'V8ACC', '11')");
		// Each prefix delete comes before its inserts, so every run starts from the same two bills
		// and two vouchers.
		update("delete from DP_DETAIL where DP_DETAIL_ID like 'V8-C%'");
		update("insert into DP_DETAIL (DP_DETAIL_ID, ND, CO_CODE, FUND_CODE, GL_VOU_NO, GL_VOU_INPUTOR_ID, STAMP)"
				+ " values ('V8-C1', 2026, '804', '11', '0007', 'U01', 0)");
		update("insert into DP_DETAIL (DP_DETAIL_ID, ND, CO_CODE, FUND_CODE, GL_VOU_NO, GL_VOU_INPUTOR_ID, STAMP)"
				+ " values ('V8-C2', 2026, '804', '11', '0008', 'U01', 0)");
		update("delete from AS_COMPO where COMPO_ID = 'AM_V8'");
		// Registers component AM_V8 with AM_VOUCHER as its master table.
		update("insert into AS_COMPO (COMPO_ID, MASTER_TAB_ID) values ('AM_V8', 'AM_VOUCHER')");
		update("delete from AM_VOUCHER where AM_VOUCHER_ID like 'V8-A%'");
		update("insert into AM_VOUCHER (AM_VOUCHER_ID, ND, CO_CODE, CO_VOU_NO, STAMP) values ('V8-A1', 2026, '804', '0003', 0)");
		update("insert into AM_VOUCHER (AM_VOUCHER_ID, ND, CO_CODE, CO_VOU_NO, STAMP) values ('V8-A2', 2026, '804', '0004', 0)");
	}

	@After
	public void restoreOption() {
		update("update AS_OPTION set OPT_VAL = ? where OPT_ID = 'OPT_GKAMVOU_ISSET'", isSet);
	}

	/**
	 * Request for one voucher of company 804, account V8ACC, fiscal 2026; COMPO_ID picks the
	 * component and VOU_NO the voucher number to act on.
	 */
	private static TableData voucher(String compo, String vouNo) {
		TableData para = new TableData();
		para.setField("CO_CODE", "804");
		para.setField("ACCOUNT_ID", "V8ACC");
		para.setField("FISCAL", "2026");
		para.setField("COMPO_ID", compo);
		para.setField("VOU_NO", vouNo);
		return para;
	}

	/**
	 * Reuses voucher with VOU_NO null, then adds OLD_VOUNO as the number to find and NEW_VOUNO as
	 * the number to write.
	 */
	private static TableData renumber(String compo, String oldNo, String newNo) {
		TableData para = voucher(compo, null);
		para.setField("OLD_VOUNO", oldNo);
		para.setField("NEW_VOUNO", newNo);
		return para;
	}

	private void cancel(TableData para) throws BusinessException {
		((IVoucherCancel) ApplusContext.getBean("accountCancelVoucher")).cancel(para);
	}

	private void settle(TableData para) throws BusinessException {
		((IBusiSysVoucherSettle) ApplusContext.getBean("accountSettleVoucher")).settle(para);
	}

	private String dp(String id) {
		// Joins number, inputor and stamp with slashes, so one string shows all three: V8-C1 reads
		// '0007/U01/0' before a cancel, and '//1' once both fields are emptied and the stamp is
		// raised.
		return (String) row("select GL_VOU_NO || '/' || GL_VOU_INPUTOR_ID || '/' || STAMP V from DP_DETAIL"
				+ " where DP_DETAIL_ID = ?", id).get("V");
	}

	@Test
	public void cancelClearsTheVoucherOfTheNamedBillOnly() throws Exception {
		cancel(voucher("CP_DP2A", "0007"));
		// Cancelling 0007 empties V8-C1's number and inputor and raises its stamp from 0 to 1,
		// while V8-C2 keeps '0008/U01/0'.
		assertEquals("//1", dp("V8-C1"));
		assertEquals("0008/U01/0", dp("V8-C2"));
		try {
			// A number no bill carries must raise BusinessException with the expected update-error
			// text, and V8-C2 must still be untouched afterwards.
			cancel(voucher("CP_DP2A", "0099"));
			fail("a voucher no bill has");
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("表更新出错"));
		}
		assertEquals("0008/U01/0", dp("V8-C2"));
	}

	@Test
	public void settleRenumbersTheNamedBillOnly() throws Exception {
		settle(renumber("CP_DP2A", "0008", "0018"));
		// Renumbering 0008 to 0018 rewrites V8-C2's number, keeps inputor U01 and raises the stamp
		// to 1; V8-C1 at 0007 is not touched.
		assertEquals("0018/U01/1", dp("V8-C2"));
		assertEquals("0007/U01/0", dp("V8-C1"));
		try {
			settle(renumber("CP_DP2A", "0099", "0100"));
			fail("a voucher no bill has");
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("表更新出错"));
		}
	}

	@Test
	public void anAllocationVoucherFoundInCoVouNoIsClearedAndRenumbered() throws Exception {
		// With the option at 'Y' the AM_V8 requests act on AM_VOUCHER.CO_VOU_NO: the cancel of
		// 0003 leaves V8-A1 as '/1', and the renumber of 0004 to 0014 leaves V8-A2 as '0014/1'.
		update("update AS_OPTION set OPT_VAL = 'Y' where OPT_ID = 'OPT_GKAMVOU_ISSET'");
		cancel(voucher("AM_V8", "0003"));
		settle(renumber("AM_V8", "0004", "0014"));
		assertEquals("/1", row("select CO_VOU_NO || '/' || STAMP V from AM_VOUCHER where AM_VOUCHER_ID = 'V8-A1'").get("V"));
		assertEquals("0014/1", row("select CO_VOU_NO || '/' || STAMP V from AM_VOUCHER where AM_VOUCHER_ID = 'V8-A2'").get("V"));
	}

	@Test
	public void anAllocationVoucherNoBillHasIsRefusedAsNotFound() throws Exception {
		// The AM_VOUCHER path must refuse an unknown number 0099 with the same error text, for
		// both cancel and settle.
		update("update AS_OPTION set OPT_VAL = 'Y' where OPT_ID = 'OPT_GKAMVOU_ISSET'");
		try {
			cancel(voucher("AM_V8", "0099"));
			fail("a voucher no bill has");
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("表更新出错"));
		}
		try {
			settle(renumber("AM_V8", "0099", "0100"));
			fail("a voucher no bill has");
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("表更新出错"));
		}
	}
}
