/*
 * Tests the account bean's voucher building for company 802. Setup clears the GL voucher tables
 * and templates of 802 and installs template V8-M802 for bill type V8BT. In that template the
 * debit subject comes from relation V8-R01, which maps budget code 2010 to subject 1002 and 20 to
 * 1003; the credit subject is fixed at 2001; and both sides take auxiliary items from relation
 * V8-ASS. The line and bill helpers build the AccountVO input for makeVoucher. The prepared helper
 * builds ready-made debit/credit rows for makeVoucherAMVOU and for the carried path of
 * makeVoucher. Results are read back from GL_VOU_HEAD, GL_VOU_DETAIL and GL_VOU_DETAIL_ASS with
 * num.
 */
package com.gartetia.gk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gk.vo.AccountVO;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;

/** account: ledger vouchers built from bills and the voucher templates of company 802. */
public class AccountTest extends GkTestSupport {

	@Before
	public void templates() {
		// Auxiliary rows, then detail rows, then heads and templates are removed, so each test
		// starts with no voucher of 802 and can expect its first voucher to be numbered 0001.
		update("delete from GL_VOU_DETAIL_ASS where CO_CODE = '802'");
		update("delete from GL_VOU_DETAIL where CO_CODE = '802'");
		update("delete from GL_VOU_HEAD where CO_CODE = '802'");
		update("delete from MA_CP_GLVOU_MODE where CO_CODE = '802'");
		update("delete from MA_CP_GLVOU_ACC_R where ACC_RELATION_ID like 'V8-R%'");
		update("delete from MA_CP_GLVOU_ACC_R_DETAIL where ACC_RELATION_ID like 'V8-R%'");
		update("delete from MA_CP_GLVOU_ASS_R_DETAIL where ASS_RELATION_ID = 'V8-ASS'");
		// V8-ASS copies a line's B_ACC_CODE into ACC_ITEM1 and its OUTLAY_CODE into ACC_ITEM7; the
		// template names it for both the debit and the credit side.
		update("insert into MA_CP_GLVOU_ASS_R_DETAIL (ND, ASS_RELATION_ID, ASS_ELEMENT_CODE, ACC_ITEM_CODE)"
				+ " values (2026, 'V8-ASS', 'B_ACC_CODE', 'ACC_ITEM1')");
		update("insert into MA_CP_GLVOU_ASS_R_DETAIL (ND, ASS_RELATION_ID, ASS_ELEMENT_CODE, ACC_ITEM_CODE)"
				+ " values (2026, 'V8-ASS', 'OUTLAY_CODE', 'ACC_ITEM7')");
		// debit subject by budget code (relation type 01), fixed credit subject
		update("insert into MA_CP_GLVOU_MODE (VOU_MODE_ID, ND, BILL_TYPE_CODE, VOU_KIND_CODE, CO_CODE, ACCOUNT_ID,"
				+ " VOU_TYPE_CODED, DR_ACC_RELATION_ID, CR_ACC_CODE, DR_ASS_RELATION_ID, CR_ASS_RELATION_ID)"
				+ " values ('V8-M802', 2026, 'V8BT', '01', '802', 'V8ACC', 'J', 'V8-R01', '2001', 'V8-ASS', 'V8-ASS')");
		// Relation type 01 is the kind the template's DR_ACC_RELATION_ID points at; its two detail
		// rows give one code at level 2 (2010) and one at level 1 (20).
		update("insert into MA_CP_GLVOU_ACC_R (ND, ACC_RELATION_ID, ACC_RELATION_TYPE_CODE, ACCOUNT_ID, CO_CODE)"
				+ " values (2026, 'V8-R01', '01', 'V8ACC', '802')");
		update("insert into MA_CP_GLVOU_ACC_R_DETAIL (ND, ACC_RELATION_ID, ACC_CODE, B_ACC_CODE)"
				+ " values (2026, 'V8-R01', '1002', '2010')");
		update("insert into MA_CP_GLVOU_ACC_R_DETAIL (ND, ACC_RELATION_ID, ACC_CODE, B_ACC_CODE)"
				+ " values (2026, 'V8-R01', '1003', '20')");
	}

	/**
	 * One bill detail row of company 802 with the fixed outlay code 30101 and the amount passed as
	 * a string.
	 */
	private static Hashtable line(String budgetCode, String money) {
		Hashtable line = new Hashtable();
		line.put("CO_CODE", "802");
		line.put("B_ACC_CODE", budgetCode);
		line.put("OUTLAY_CODE", "30101");
		line.put("CUR_MONEY", money);
		return line;
	}

	/**
	 * Builds a V8-style bill with fixed system, component, user, dates and summary; the master
	 * holds only CO_CODE, and the detail list keeps the given lines in order, or stays empty when
	 * none are passed.
	 */
	private static AccountVO bill(String billType, Hashtable... lines) {
		AccountVO avo = new AccountVO();
		avo.setSystemCode("CP");
		avo.setSystemName("pay");
		avo.setCompoCode("CP_V8");
		avo.setUserCode("U01");
		avo.setCoCode("802");
		avo.setYear(2026);
		avo.setTransactionDate("2026-03-15");
		avo.setSystemDate("2026-03-15");
		avo.setBillTypeCode(billType);
		avo.setAccountKindCode("01");
		avo.setSummary("office supplies");
		Hashtable master = new Hashtable();
		master.put("CO_CODE", "802");
		avo.setMaster(master);
		ArrayList detail = new ArrayList();
		for (Hashtable line : lines) {
			detail.add(line);
		}
		avo.setDetail(detail);
		return avo;
	}

	/**
	 * Looked up from the context on every call, so each test uses the configured bean.
	 */
	private static Account account() {
		return (Account) ApplusContext.getBean("account");
	}

	@Test
	public void makesAVoucherFromTheTemplateWithSubjectsFoundLevelByLevel() throws Exception {
		// OPT_BACC_LEVEL is saved and set to '2-2-3' only around makeVoucher; the finally block
		// writes it back even when makeVoucher throws.
		Object level = value("select OPT_VAL from AS_OPTION where OPT_ID = 'OPT_BACC_LEVEL'");
		update("update AS_OPTION set OPT_VAL = '2-2-3' where OPT_ID = 'OPT_BACC_LEVEL'");
		String vouNo;
		try {
			// 2010101 falls to its level-2 code 2010, 2020101 on to its level-1 code 20
			vouNo = account().makeVoucher(bill("V8BT", line("2010101", "120"), line("2020101", "80")));
		} finally {
			update("update AS_OPTION set OPT_VAL = ? where OPT_ID = 'OPT_BACC_LEVEL'", level);
		}
		// The first voucher of 802 after setup gets number 0001.
		assertEquals("0001", vouNo);
		// Each line is debited to its own subject (120 to 1002, 80 to 1003), while the credit side
		// on 2001 sums to 200 over both lines.
		assertEquals("120", num("select STAD_AMT from GL_VOU_DETAIL where CO_CODE = '802' and ACC_CODE = '1002'"
				+ " and DR_CR = '1'"));
		assertEquals("80", num("select STAD_AMT from GL_VOU_DETAIL where CO_CODE = '802' and ACC_CODE = '1003'"
				+ " and DR_CR = '1'"));
		assertEquals("200", num("select sum(STAD_AMT) from GL_VOU_DETAIL where CO_CODE = '802' and ACC_CODE = '2001'"
				+ " and DR_CR = '-1'"));
		// The head must balance at 200 on both sides and take its date from the transaction date,
		// its type J from VOU_TYPE_CODED, and its inputor from the user code.
		assertEquals("200", num("select AMT_DR from GL_VOU_HEAD where CO_CODE = '802' and VOU_NO = '0001'"
				+ " and AMT_CR = AMT_DR and VOU_DATE = '2026-03-15' and VOU_TYPE_ID = 'J' and INPUTOR = 'U01'"));
		// Four auxiliary rows (two lines, each with a debit and a credit) must all carry outlay
		// 30101 in ACC_ITEM7 and their own budget code in ACC_ITEM1.
		assertEquals("4", num("select count(*) from GL_VOU_DETAIL_ASS where CO_CODE = '802' and ACC_ITEM7 = '30101'"
				+ " and ACC_ITEM1 = B_ACC_CODE"));
	}

	@Test
	public void aBatchTakesEachBillsOwnFundTemplate() throws Exception {
		// A second template for fund F1 with relation V8-RF1, mapping budget code 2030 to subject
		// 1004 and naming no auxiliary relations.
		update("insert into MA_CP_GLVOU_MODE (VOU_MODE_ID, ND, BILL_TYPE_CODE, VOU_KIND_CODE, FUND_CODE, CO_CODE, ACCOUNT_ID,"
				+ " VOU_TYPE_CODED, DR_ACC_RELATION_ID, CR_ACC_CODE) values ('V8-MF1', 2026, 'V8BT', '01', 'F1', '802', 'V8ACC', 'J', 'V8-RF1', '2001')");
		update("insert into MA_CP_GLVOU_ACC_R (ND, ACC_RELATION_ID, ACC_RELATION_TYPE_CODE, ACCOUNT_ID, CO_CODE)"
				+ " values (2026, 'V8-RF1', '01', 'V8ACC', '802')");
		update("insert into MA_CP_GLVOU_ACC_R_DETAIL (ND, ACC_RELATION_ID, ACC_CODE, B_ACC_CODE) values (2026, 'V8-RF1', '1004', '2030')");
		AccountVO fund = bill("V8BT", line("2030", "60"));
		// Only the first bill's master gets a fund, so the two bills must be matched to different
		// templates.
		fund.getMaster().put("FUND_CODE", "F1");
		// the second bill has no fund: the fund-less template V8-M802 (2010 -> 1002), not the first bill's F1 template
		account().makeVoucher(new AccountVO[] { fund, bill("V8BT", line("2010", "40")) });
		// 60 posts to 1004 through the F1 template and 40 to 1002 through V8-M802, which shows the
		// template is chosen per bill.
		assertEquals("60", num("select STAD_AMT from GL_VOU_DETAIL where CO_CODE = '802' and ACC_CODE = '1004' and DR_CR = '1'"));
		assertEquals("40", num("select STAD_AMT from GL_VOU_DETAIL where CO_CODE = '802' and ACC_CODE = '1002' and DR_CR = '1'"));
	}

	@Test
	public void refusesABillTypeWithoutTemplate() throws Exception {
		try {
			// Bill type V8XX has no template: a BusinessException carrying the no-template text
			// must come back, and no head of 802 may be written.
			account().makeVoucher(bill("V8XX", line("2010101", "120")));
			fail("a voucher without template");
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("没有取到凭证模板"));
		}
		assertEquals("0", num("select count(*) from GL_VOU_HEAD where CO_CODE = '802'"));
	}

	@Test
	public void aCarriedPartOfALineIsPostedWithItsOwnAmount() throws Exception {
		// A carried bill of two lines, 200 and 50, whose carried amounts sit in CD_MONEY (80 and
		// 0). It is posted with a prepared row naming debit 1001 and credit 2001 with empty money
		// fields.
		AccountVO avo = bill("V8BT", line("2010101", "200"), line("2010102", "50"));
		avo.setCarryforwardBillTypeCode("V8CF");
		avo.setCarryforwardMoneyFieldName("CD_MONEY");
		((Hashtable) avo.getDetail().get(0)).put("CD_MONEY", "80");
		((Hashtable) avo.getDetail().get(1)).put("CD_MONEY", "0");
		account().makeVoucher(avo, prepared("1001", "2001", "", ""));
		// The debit on 1001, the head, and the credit-side auxiliary rows must each total 250, the
		// sum of the two line amounts.
		assertEquals("250", num("select sum(STAD_AMT) from GL_VOU_DETAIL where CO_CODE = '802' and ACC_CODE = '1001'"
				+ " and DR_CR = '1'"));
		assertEquals("250", num("select AMT_DR from GL_VOU_HEAD where CO_CODE = '802' and AMT_CR = AMT_DR"));
		assertEquals("250", num("select sum(STAD_AMT) from GL_VOU_DETAIL_ASS where CO_CODE = '802' and DR_CR = '-1'"));
	}

	/**
	 * One ready-made voucher row: account V8ACC, type J, company 802, and the debit and credit
	 * subjects with their amounts as strings; the carried test passes empty amounts.
	 */
	private static TableData prepared(String debit, String credit, String debitMoney, String creditMoney) {
		TableData row = new TableData();
		row.setField("ACCOUNT_ID", "V8ACC");
		row.setField("ACCOUNT_NAME", "funds");
		row.setField("VOU_TYPE_CODE", "J");
		row.setField("CO_CODE", "802");
		row.setField("D_ACC_CODE", debit);
		row.setField("C_ACC_CODE", credit);
		row.setField("D_CUR_MONEY", debitMoney);
		row.setField("C_CUR_MONEY", creditMoney);
		return row;
	}

	@Test
	public void postsPreparedLinesOnlyWhenDebitEqualsCredit() throws Exception {
		// Two balanced rows (120/120 and 80/80) give voucher 0001 with a 200 head and four detail
		// rows, one debit and one credit per row.
		Delta lines = new Delta();
		lines.add(prepared("1001", "2001", "120", "120"));
		lines.add(prepared("1002", "2001", "80", "80"));
		assertEquals("0001", account().makeVoucherAMVOU(new AccountVO[] { bill("V8BT") }, lines));
		assertEquals("200", num("select AMT_DR from GL_VOU_HEAD where CO_CODE = '802' and AMT_CR = AMT_DR"));
		assertEquals("4", num("select count(*) from GL_VOU_DETAIL where CO_CODE = '802'"));

		// A second row of 80 against 70 does not balance: the save must fail with the save-error
		// text, and the head count stays at the single voucher posted before.
		Delta unequal = new Delta();
		unequal.add(prepared("1001", "2001", "120", "120"));
		unequal.add(prepared("1002", "2001", "80", "70"));
		try {
			account().makeVoucherAMVOU(new AccountVO[] { bill("V8BT") }, unequal);
			fail("an unbalanced voucher");
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("保存凭证时出错"));
		}
		assertEquals("1", num("select count(*) from GL_VOU_HEAD where CO_CODE = '802'"));
	}

	@Test
	public void eachBillOfAPreparedBatchPostsItsOwnLine() throws Exception {
		// Bill i is paired with prepared row i: the second bill's summary 'taxi fares' must appear
		// on both detail rows of the 80 row.
		AccountVO second = bill("V8BT");
		second.setSummary("taxi fares");
		Delta lines = new Delta();
		lines.add(prepared("1001", "2001", "120", "120"));
		lines.add(prepared("1002", "2001", "80", "80"));
		account().makeVoucherAMVOU(new AccountVO[] { bill("V8BT"), second }, lines);
		assertEquals("2", num("select count(*) from GL_VOU_DETAIL where CO_CODE = '802' and VOU_DESC = 'taxi fares'"
				+ " and STAD_AMT = 80"));
	}

	@Test
	public void aCarriedPreparedLineIsPostedUnderItsOwnSubjects() throws Exception {
		// A carried bill whose prepared row names its own subjects 1001/2001 and V8-ASS on both
		// sides; the check counts detail rows on just those two subjects.
		AccountVO avo = bill("V8BT");
		avo.setCarryforwardBillTypeCode("V8CF");
		TableData row = prepared("1001", "2001", "120", "120");
		row.setField("DR_ASS_RELATION_ID", "V8-ASS");
		row.setField("CR_ASS_RELATION_ID", "V8-ASS");
		Delta lines = new Delta();
		lines.add(row);
		account().makeVoucherAMVOU(new AccountVO[] { avo }, lines);
		assertEquals("4", num("select count(*) from GL_VOU_DETAIL where CO_CODE = '802' and ACC_CODE in ('1001', '2001')"));
	}
}
