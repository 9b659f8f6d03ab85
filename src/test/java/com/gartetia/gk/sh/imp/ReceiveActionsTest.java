/*
 * Posts bank receipt files to the receiveSqhdAction and receiveDvAction handlers, then checks how
 * the vouchers, clearing rows, deposit balance and resulting bills change. The setup seeds bank
 * SHRB, whose bank number is RX1, with its node, its account and bank rows for funds 0 and 1. It
 * also seeds a balance SHR-DPB whose CP_MONEY is 600, and two sent vouchers of 100 and 250. Each
 * test stores receipts through receipt, whose lines are built by line, posts their record ids and
 * reads the results back through state and direct queries.
 */
package com.gartetia.gk.sh.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** Bank receipts (sh/imp): the vouchers they confirm or reverse, the balances and the bills they lead to. */
public class ReceiveActionsTest extends GkTestSupport {

	/**
	 * The date in every receipt name, and also the CLEAR_DATE that state should show once a
	 * voucher is confirmed.
	 */
	private static final String DATE = "20261212";

	@Before
	public void bankVouchersAndBalance() {
		// Also removes reversing vouchers, which keep the original VOU_NO in ADJUST_VOU_NO.
		update("delete from CP_VOUCHER where CP_VOUCHER_ID like 'SHR-%' or ADJUST_VOU_NO like 'VSR%'");
		update("delete from CP_PREPAREMONEY_CLEAR where CP_VOUCHER_ID like 'SHR-%'");
		update("delete from SHBA_IMP_RECORD where IMP_RECORD_ID like 'SHR-%'");
		update("delete from AS_FILE where FILE_ID like 'SHR-%'");
		update("delete from DP_BALANCE where DP_BALANCE_ID = 'SHR-DPB'");
		update("delete from MA_BANK where BANK_CODE = 'SHRB'");
		update("delete from MA_BANKNODE where BANKNODE_CODE = 'SHRN'");
		update("delete from MA_BANK_ACC where BANK_ACC_CODE = 'SHRA'");
		update("delete from MA_CP_BANK_BAL where BANK_CODE = 'SHRB'");
		update("insert into MA_BANK (ND, BANK_CODE, BANK_NAME, BANK_NO) values (2026, 'SHRB', 'receipt bank', 'RX1')");
		update("insert into MA_BANKNODE (ND, BANKNODE_CODE, BANKNODE_NAME, BANKNODE_NO, BANK_CODE) values (2026, 'SHRN', 'node', 'RN1', 'SHRB')");
		update("insert into MA_BANK_ACC (ND, CO_CODE, ACCO_TYPE, BANK_CODE, BANK_ACC_CODE) values (2026, 'SHRC01', '04', 'SHRB', 'SHRA')");
		for (int fund = 0; fund <= 1; fund++) {
			update("insert into MA_CP_BANK_BAL (ND, BANK_CODE, FUND_CODE, PAY_ACC_NO, RECE_ACC_NO, RECE_BANK_NO) values (2026, 'SHRB', ?, '100', '200', 'RX1')",
					String.valueOf(fund));
		}
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, DP_MONEY1, CP_MONEY, AM_MONEY, FREEZE_MONEY, CD_MONEY) values ('SHR-DPB', 2026, 1000, 600, 0, 0, 0)");
		voucher("SHR-1", "0101", "100");
		voucher("SHR-2", "1101", "250");
	}

	/** A voucher sent to the bank (DEAL_STATE 1). */
	private void voucher(String id, String fund, String money) {
		// VOU_NO swaps SHR- for VSR, so SHR-1 becomes VSR1, the number that receipt lines carry.
		// The money argument fills both CUR_MONEY and ORG_MONEY.
		update("insert into CP_VOUCHER (CP_VOUCHER_ID, VOU_NO, ND, A_STATUS_CODE, IS_VALID, PAYTYPE_CODE, FUND_CODE, CO_CODE, CUR_MONEY,"
				+ " ORG_MONEY, PROC_DATE, CDATE, DP_BALANCE_ID, PAY_ACCNAME, PAY_BANKNODECODE, RECE_ACCNAME, CP_ADJUST_CODE,"
				+ " OPERATION_TYPE_CODE, DEAL_STATE, IS_SHBA_EXPORT, STAMP) values (?, ?, 2026, '3', '1', '0202', ?, 'SHRC01', ?, ?,"
				+ " DATE '2026-12-01', DATE '2026-12-01', 'SHR-DPB', 'payer', 'SHRN', 'payee', '101', '01', '1', 'Y', 0)",
				id, id.replace("SHR-", "VSR"), fund, money, money);
	}

	/** A receipt file as the FTP job stores it: its AS_FILE content and an unprocessed SHBA_IMP_RECORD. */
	private void receipt(String id, String type, String content) {
		// The tail of the record id names the file, so SHR-F1 gives sqzf_01_RX1_20261212_F1.txt.
		// The same id keys the AS_FILE row that the import record points to.
		String name = type + "_01_RX1_" + DATE + "_" + id.substring(4) + ".txt";
		update("insert into AS_FILE (FILE_ID, FULL_NAME, SUFFIX_NAME, FILE_CONTENT) values (?, ?, 'text/plain', ?)", id, name,
				content.getBytes(StandardCharsets.UTF_8));
		update("insert into SHBA_IMP_RECORD (IMP_RECORD_ID, IMP_TYPE, IMP_DATE, IMP_OPERATOR, ND, IMPFILE, IMPFILE_BLOBID, IS_PROCESS)"
				+ " values (?, ?, DATE '2026-12-12', 'bank', 2026, ?, ?, 'N')", id, type, name, id);
	}

	/** One receipt line of n fields: the voucher number, the bank's state (and a clearing number) at their places. */
	private static String line(int n, int vouAt, String vouNo, int stateAt, String state) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// Each field holds vouNo at vouAt, state at stateAt, the clearing number 1 at index 19
			// if neither of those is there, and f plus its index otherwise. Fields are joined by
			// commas and the line ends in CRLF. So line(22, 2, VSR1, 21, 0) puts 1 at index 19,
			// while a 20-field line with its state at 19 has no clearing number.
			b.append(i == vouAt ? vouNo : i == stateAt ? state : i == 19 ? "1" : "f" + i).append(i < n - 1 ? "," : "\r\n");
		}
		return b.toString();
	}

	private static String sqzf(String vouNo, String state) {
		// An sqzf line has 18 fields, with the voucher at index 2 and the state at 17, so it never
		// carries a clearing number.
		return line(18, 2, vouNo, 17, state);
	}

	private String state(String id) {
		// Nulls concatenate as empty text, so an untouched voucher reads 1,,.
		return (String) value("select DEAL_STATE || ',' || SHBA_DEAL_STATE || ',' || to_char(CLEAR_DATE, 'yyyymmdd') from CP_VOUCHER"
				+ " where CP_VOUCHER_ID = ?", id);
	}

	@Test
	public void sqzfConfirmsEachVoucherAndBuildsOnePayDayBillPerFundOnlyOnce() throws Exception {
		update("update CP_VOUCHER set CP_ADJUST_CODE = null where CP_VOUCHER_ID = 'SHR-1'");
		// The header 350.00,2 matches 100 plus 250 over two lines, and state 0 confirms both
		// vouchers.
		receipt("SHR-F1", "sqzf", "350.00,2\r\n" + sqzf("VSR1", "0") + sqzf("VSR2", "0"));
		assertTrue(post("receiveSqhdAction", "IMP_RECORD_IDS", "SHR-F1").contains("success=\"true\""));
		assertEquals("4,0," + DATE, state("SHR-1"));
		assertEquals("4,0," + DATE, state("SHR-2"));
		assertEquals("Y", value("select IS_PROCESS from SHBA_IMP_RECORD where IMP_RECORD_ID = 'SHR-F1'"));
		String bill1 = (String) value("select PAY_DAY_BILL_ID from CP_VOUCHER where CP_VOUCHER_ID = 'SHR-1'");
		String bill2 = (String) value("select PAY_DAY_BILL_ID from CP_VOUCHER where CP_VOUCHER_ID = 'SHR-2'");
		assertNotNull(bill1);
		// The two vouchers have different funds and end up in different bills. The bill for SHR-2
		// holds only its 250, under fund code 1, and has no pay account.
		assertNotEquals(bill1, bill2);
		assertEquals("1,250,U01", value("select FUND_CODE || ',' || SUM_MONEY || ',' || INPUTOR_ID from CP_PAY_DAY_BILL where PAY_DAY_BILL_ID = ?", bill2));
		assertNull(value("select PAY_ACC_CODE from CP_PAY_DAY_BILL where PAY_DAY_BILL_ID = ?", bill2));

		// Posting the same record again must add no bills, so the count stays at 2.
		post("receiveSqhdAction", "IMP_RECORD_IDS", "SHR-F1");
		assertEquals("2", num("select count(*) from CP_PAY_DAY_BILL where FULL_NAME like 'sqzf_01_RX1_%_F1.txt'"));
	}

	@Test
	public void refusesAnEmptyReceiptAndOneForAVoucherThatDoesNotExist() throws Exception {
		receipt("SHR-F2", "sqzf", "");
		String empty = post("receiveSqhdAction", "IMP_RECORD_IDS", "SHR-F2");
		assertTrue(empty, empty.startsWith("<return success=\"false\"><message>文件 sqzf_01_RX1_20261212_F2.txt 的内容为空"));
		// The header does not match the lines, and VSR9 has no voucher. The whole file is refused,
		// so the VSR1 line before VSR9 changes nothing and the record stays unprocessed.
		receipt("SHR-F3", "sqzf", "100.00,2\r\n" + sqzf("VSR1", "0") + sqzf("VSR9", "0"));
		String body = post("receiveSqhdAction", "IMP_RECORD_IDS", "SHR-F3");
		assertTrue(body, body.startsWith("<return success=\"false\"><message>"));
		assertEquals("1,,", state("SHR-1"));
		assertEquals("N", value("select IS_PROCESS from SHBA_IMP_RECORD where IMP_RECORD_ID = 'SHR-F3'"));
	}

	@Test
	public void aBlankReceiptHasNoRecordsAndIsProcessed() throws Exception {
		// A receipt holding only a blank line has no records, and both handlers still mark it as
		// processed.
		receipt("SHR-F8", "zjhd", " \r\n");
		receipt("SHR-F9", "sqzf", " \r\n");
		assertTrue(post("receiveDvAction", "IMP_RECORD_IDS", "SHR-F8").contains("success=\"true\""));
		assertTrue(post("receiveSqhdAction", "IMP_RECORD_IDS", "SHR-F9").contains("success=\"true\""));
		assertEquals("Y,Y", value("select max(IS_PROCESS) || ',' || min(IS_PROCESS) from SHBA_IMP_RECORD where IMP_RECORD_ID in ('SHR-F8', 'SHR-F9')"));
	}

	@Test
	public void tzbyhdConfirmsTheClearedVoucherAndItsTargetByClearingNumber() throws Exception {
		// SHR-1 clears into SHR-2 with clearing number 1, which is the value that line puts at
		// index 19 of the 22-field tzbyhd line.
		update("insert into CP_PREPAREMONEY_CLEAR (CP_VOUCHER_ID, MASTER_VOUCHER_ID, TARGET_VOUCHER_ID, CLEAR_TYPE_CODE, SHBA_EXPORT_NUM,"
				+ " CLEAR_NUM) values ('SHR-1', 'SHR-1', 'SHR-2', 'TZBY', 1, 1)");
		receipt("SHR-F4", "tzbyhd", "100.00,1\r\n" + line(22, 2, "VSR1", 21, "0"));
		assertTrue(post("receiveSqhdAction", "IMP_RECORD_IDS", "SHR-F4").contains("success=\"true\""));
		assertEquals("4,0," + DATE, state("SHR-1"));
		assertEquals("4,0," + DATE, state("SHR-2"));
		assertEquals("1", value("select SHBA_STATUS_CODE from CP_PREPAREMONEY_CLEAR where CP_VOUCHER_ID = 'SHR-1'"));
		assertEquals("Y", value("select IS_PROCESS from SHBA_IMP_RECORD where IMP_RECORD_ID = 'SHR-F4'"));
	}

	@Test
	public void tzhdConfirmsTheAdjustedVoucherAndItsTarget() throws Exception {
		update("insert into CP_PREPAREMONEY_CLEAR (CP_VOUCHER_ID, MASTER_VOUCHER_ID, TARGET_VOUCHER_ID, CLEAR_TYPE_CODE, SHBA_EXPORT_NUM,"
				+ " CLEAR_NUM) values ('SHR-1', 'SHR-1', 'SHR-2', 'TZ', 1, 1)");
		// A tzhd line has 20 fields, so its state sits at index 19 and it has no clearing number.
		// Only the TZ clear row ties SHR-1 to SHR-2.
		receipt("SHR-F5", "tzhd", "100.00,1\r\n" + line(20, 2, "VSR1", 19, "0"));
		assertTrue(post("receiveSqhdAction", "IMP_RECORD_IDS", "SHR-F5").contains("success=\"true\""));
		assertEquals("4,0," + DATE, state("SHR-2"));
		assertEquals("1", value("select SHBA_STATUS_CODE from CP_PREPAREMONEY_CLEAR where CP_VOUCHER_ID = 'SHR-1'"));
	}

	@Test
	public void refundReceiptConfirmsOrReversesAndBillsEachGroupLeavingOtherReceiptTypes() throws Exception {
		// SHR-2 is already confirmed, so state 3 on its refund line creates a reversing voucher of
		// -250 with adjust code 202 that points back at SHR-2. State 1 confirms SHR-1 with
		// SHBA_DEAL_STATE 1.
		update("update CP_VOUCHER set DEAL_STATE = '4' where CP_VOUCHER_ID = 'SHR-2'");
		receipt("SHR-F6", "zjhd", "350.00,2\r\n" + line(16, 13, "VSR1", 15, "1") + line(16, 13, "VSR2", 15, "3"));
		receipt("SHR-F7", "sqzf", "100.00,1\r\n" + sqzf("VSR1", "0"));
		assertTrue(post("receiveDvAction", "IMP_RECORD_IDS", "SHR-F6,SHR-F7").contains("success=\"true\""));
		assertEquals("4,1," + DATE, state("SHR-1"));
		assertEquals("-250,202,SHR-2", value("select CUR_MONEY || ',' || CP_ADJUST_CODE || ',' || ADJUST_VOUCHER_ID from CP_VOUCHER"
				+ " where ADJUST_VOU_NO = 'VSR2'"));
		// The reversal takes 250 off the balance: 600 - 250 = 350.
		assertEquals("350", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'SHR-DPB'"));
		// count(distinct) skips nulls, so the result 2 + 2 - 2 = 2 requires SHR-1 and the reversal
		// to each have a separate balance bill and a separate pay account bill.
		assertEquals("2", num("select count(distinct PAY_BAL_BILL_ID) + count(distinct PAY_ACC_BILL_ID) - 2 from CP_VOUCHER"
				+ " where CP_VOUCHER_ID = 'SHR-1' or ADJUST_VOU_NO = 'VSR2'"));
		assertEquals("-250", num("select B.SUM_MONEY from CP_PAY_BAL_BILL B join CP_VOUCHER V on V.PAY_BAL_BILL_ID = B.PAY_BAL_BILL_ID"
				+ " where V.ADJUST_VOU_NO = 'VSR2'"));
		// receiveDvAction processes only the zjhd record F6, and the sqzf record F7 posted with it
		// stays at N.
		assertEquals("Y,N", value("select max(IS_PROCESS) || ',' || min(IS_PROCESS) from SHBA_IMP_RECORD where IMP_RECORD_ID like 'SHR-F%'"));
	}
}
