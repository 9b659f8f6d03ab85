/*
 * Sets up one company's pay vouchers and one ledger voucher, then posts them to the two R9 export
 * actions and checks the returned template text. Setup also adds a user, a company code mapping, a
 * voucher mode and two assist mappings. The session carries the company code and name used in the
 * text's header. Each test checks the field layout of the text and that EXPR9_NUM counts an export
 * only when the export succeeds.
 */
package com.gartetia.gk.gkaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** expR9VoucherAction / expR9VoucherAllAction: pay vouchers and ledger vouchers as R9 template text. */
public class ExpR9VoucherActionTest extends GkTestSupport {

	/**
	 * The character with code 2 separates the fields of each entry line in the exported text. The
	 * assertions build the expected lines with it.
	 */
	private static final char SEP = 2;

	@Before
	public void vouchers() {
		update("delete from AS_USER where USER_ID = 'V8U'");
		update("insert into AS_USER (USER_ID, USER_NAME) values ('V8U', 'Li')");
		update("delete from AS_EMP where USER_ID = 'V8U'");
		update("insert into AS_EMP (USER_ID, EMP_CODE) values ('V8U', 'E08')");
		update("delete from GK_R9_COCODE where ACOCODE = '803'");
		// Maps company 803 to R803, which the header shows as the company code.
		update("insert into GK_R9_COCODE (ACOCODE, RCOCODE) values ('803', 'R803')");
		update("delete from MA_CP_GLVOU_ASS_R_DETAIL where ASS_RELATION_ID = 'V8-ASS'");
		// These two rows map B_ACC_CODE to ACC_ITEM1 and OUTLAY_CODE to ACC_ITEM7. The ledger
		// assist rows fill the same columns.
		update("insert into MA_CP_GLVOU_ASS_R_DETAIL (ND, ASS_RELATION_ID, ASS_ELEMENT_CODE, ACC_ITEM_CODE)"
				+ " values (2026, 'V8-ASS', 'B_ACC_CODE', 'ACC_ITEM1')");
		update("insert into MA_CP_GLVOU_ASS_R_DETAIL (ND, ASS_RELATION_ID, ASS_ELEMENT_CODE, ACC_ITEM_CODE)"
				+ " values (2026, 'V8-ASS', 'OUTLAY_CODE', 'ACC_ITEM7')");
		update("delete from MA_CP_GLVOU_MODE where CO_CODE = '803'");
		// This mode matches the bill type and voucher kind that the first test posts, plus the
		// vouchers' company, fund and operation type. It sets 1001 as the debit subject and 2001
		// as the credit subject.
		update("insert into MA_CP_GLVOU_MODE (VOU_MODE_ID, ND, BILL_TYPE_CODE, VOU_KIND_CODE, CO_CODE, FUND_CODE,"
				+ " OPERATION_TYPE_CODE, ACCOUNT_ID, DR_ACC_CODE, CR_ACC_CODE, DR_ASS_RELATION_ID, CR_ASS_RELATION_ID)"
				+ " values ('V8-M803', 2026, 'V8BT', '01', '803', '11', 'V8OP', 'V8ACC', '1001', '2001', 'V8-ASS', 'V8-ASS')");
		update("delete from CP_VOUCHER where CP_VOUCHER_ID like 'V8-P%'");
		// P1 and P2 fall in March and P3 in April. Mixing P1 with P3 later tests the one-period
		// rule.
		payVoucher("V8-P1", "2026-03-15", "100");
		payVoucher("V8-P2", "2026-03-20", "250");
		payVoucher("V8-P3", "2026-04-02", "80");
		// The detail and assist rows are removed before the head, so each run rebuilds ledger
		// voucher 0001 from nothing.
		update("delete from GL_VOU_DETAIL_ASS where CO_CODE = '803'");
		update("delete from GL_VOU_DETAIL where CO_CODE = '803'");
		update("delete from GL_VOU_HEAD where CO_CODE = '803'");
		update("insert into GL_VOU_HEAD (VOU_NO, CO_CODE, ACCOUNT_ID, FISCAL, VOU_DATE, INPUTOR, VOU_DESC, AMT_DR, AMT_CR)"
				+ " values ('0001', '803', 'V8ACC', 2026, '2026-03-15', 'V8U', 'rent', 300.30, 300.30)");
		// Two debit lines on subject 1001 (100.10 and 200.20) balance one credit line on 2001 of
		// 300.30.
		ledgerLine(1, "1", "1001", "100.10");
		ledgerLine(2, "1", "1001", "200.20");
		ledgerLine(3, "-1", "2001", "300.30");
		// The header line is built from these session values: the name appears as written, and the
		// code through the mapping to R803.
		session.setAttribute("svCoCode", "803");
		session.setAttribute("svCoName", "unit 803");
	}

	private void payVoucher(String id, String date, String money) {
		// Every voucher starts with EXPR9_NUM 0, and VOU_NO repeats the voucher id, which is what
		// the entry line's last field shows.
		update("insert into CP_VOUCHER (CP_VOUCHER_ID, PROC_DATE, CUR_MONEY, CO_CODE, FUND_CODE, OPERATION_TYPE_CODE,"
				+ " INPUTOR_ID, REMARK, VOU_NO, B_ACC_CODE, OUTLAY_CODE, EXPR9_NUM) values (?, to_date(?, 'yyyy-mm-dd'), ?,"
				+ " '803', '11', 'V8OP', 'V8U', 'rent', ?, '2010101', '30101', 0)", id, date, money, id);
	}

	private void ledgerLine(int seq, String drCr, String subject, String money) {
		// Each detail line gets one assist row whose ASS_SEQ equals its VOU_SEQ, with the same
		// side and amount.
		update("insert into GL_VOU_DETAIL (VOU_NO, CO_CODE, ACCOUNT_ID, FISCAL, VOU_SEQ, DR_CR, ACC_CODE, VOU_DESC, STAD_AMT)"
				+ " values ('0001', '803', 'V8ACC', 2026, ?, ?, ?, 'rent', ?)", seq, drCr, subject, money);
		update("insert into GL_VOU_DETAIL_ASS (VOU_NO, CO_CODE, ACCOUNT_ID, FISCAL, VOU_SEQ, ASS_SEQ, DR_CR, STAD_AMT,"
				+ " ACC_ITEM1, ACC_ITEM7, B_ACC_CODE) values ('0001', '803', 'V8ACC', 2026, ?, ?, ?, ?, '2010101', '30101',"
				+ " '2010101')", seq, seq, drCr, money);
	}

	@Test
	public void exportsTwoPayVouchersAndCountsTheExport() throws Exception {
		// VOUCHER_IDS is a plain comma-separated list, and both vouchers are in March, so the
		// header period reads 202603.
		String body = post("expR9VoucherAction", "VOUCHER_IDS", "V8-P1,V8-P2", "BILL_TYPE_CODE", "V8BT",
				"VOU_KIND_CODE", "01");
		assertTrue(body, body.startsWith("<return success=\"true\"><message>公司名称=unit 803@Enter@公司代码=R803"
				+ "@Enter@会计期间=202603@Enter@"));
		assertTrue(body, body.contains("记账     1") && body.contains("记账     2"));
		// The debit line for P2 carries subject 1001 from the mode, side 借, amount 250 and the
		// voucher number V8-P2.
		assertTrue(body, body.contains("1001" + SEP + SEP + "1" + SEP + "借" + SEP + "0" + SEP + "250" + SEP + "V8-P2"));
		// A successful export moves EXPR9_NUM from 0 to 1 on both exported vouchers.
		assertEquals("2", num("select count(*) from CP_VOUCHER where CP_VOUCHER_ID like 'V8-P%' and EXPR9_NUM = 1"));

		body = post("expR9VoucherAction", "VOUCHER_IDS", "V8-P1,V8-P3", "BILL_TYPE_CODE", "V8BT",
				"VOU_KIND_CODE", "01");
		// March and April in one request are refused. P1 keeps EXPR9_NUM 1, so a refused export
		// counts nothing.
		assertTrue(body, body.startsWith("<return success=\"false\">") && body.contains("记录会计期间不一致"));
		assertEquals("1", num("select EXPR9_NUM from CP_VOUCHER where CP_VOUCHER_ID = 'V8-P1'"));
	}

	private String exportLedger(String... vouNos) throws Exception {
		// Builds one entity per voucher number with the four key fields of GL_VOU_HEAD. The action
		// receives the whole delta as businessData.
		StringBuffer delta = new StringBuffer("<delta>");
		for (String vouNo : vouNos)
			delta.append("<entity><field name=\"VOU_NO\" value=\"").append(vouNo).append("\"/><field name=\"CO_CODE\"")
					.append(" value=\"803\"/><field name=\"ACCOUNT_ID\" value=\"V8ACC\"/><field name=\"FISCAL\" value=\"2026\"/></entity>");
		return post("expR9VoucherAllAction", "businessData", delta.append("</delta>").toString());
	}

	@Test
	public void exportsALedgerVoucherWithDebitLinesOfOneSubjectMerged() throws Exception {
		String body = exportLedger("0001");
		assertTrue(body, body.startsWith("<return success=\"true\"><message>公司名称=unit 803@Enter@公司代码=R803"));
		// 100.10 + 200.20 are merged into one debit line of 300.30 for subject 1001, and the
		// separate 200.20 amount must not appear.
		assertTrue(body, body.contains("1001" + SEP + SEP + "1" + SEP + "借" + SEP + "0" + SEP + "300.30" + SEP));
		assertFalse(body, body.contains(SEP + "200.20" + SEP));
		assertTrue(body, body.contains("2001" + SEP + SEP + "1" + SEP + "贷" + SEP + "0" + SEP + "300.30" + SEP));
		assertEquals("1", num("select EXPR9_NUM from GL_VOU_HEAD where CO_CODE = '803' and VOU_NO = '0001'"));

		// Voucher 0099 has no head, so the whole request fails. 0001's count stays at 1 even
		// though it was listed first.
		body = exportLedger("0001", "0099");
		assertTrue(body, body.startsWith("<return success=\"false\">") && body.contains("没有取到凭证的主数据"));
		assertEquals("1", num("select EXPR9_NUM from GL_VOU_HEAD where CO_CODE = '803' and VOU_NO = '0001'"));
	}
}
