/*
 * Runs the bank export actions and checks three things for each: the text file written under
 * target/bank-out, its row in SHBA_EXP_RECORD joined to AS_FILE, and the flags left on the sent
 * rows. The @Before method sets up bank SHB1 (number S1, node N001), companies SHC001 and SHC002
 * with zero-balance accounts, and bank-balance rows for fund keys 0 and 1. It also turns
 * OPT_CP_EXP_DW on. File names combine a prefix, 01, the bank number, the fund key, the run date
 * 20260315 and a sequence. Fund 0101 goes into the _0_ files and fund 1101 into the _1_ files.
 */
package com.gartetia.gk.sh.exp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** Exports to the bank (sh/exp): the files written, their records, the flags set. */
public class ExpActionsTest extends GkTestSupport {

	@Before
	public void banksCompaniesAndAccounts() {
		update("delete from CP_VOUCHER where CP_VOUCHER_ID like 'SHX-%'");
		update("delete from CP_PREPAREMONEY_CLEAR where CP_VOUCHER_ID like 'SHX-%'");
		update("delete from DP_DETAIL where DP_DETAIL_ID like 'SHX-%'");
		// Only records dated 2026-03-15, the date in every expected file name, are removed, so
		// each test's first file is again numbered 001.
		update("delete from SHBA_EXP_RECORD where EXP_DATE = DATE '2026-03-15'");
		update("delete from MA_BANK where BANK_CODE = 'SHB1'");
		update("delete from MA_BANKNODE where BANKNODE_CODE = 'SHN1'");
		update("delete from MA_BANK_ACC where BANK_ACC_CODE like 'SHA%'");
		update("delete from MA_COMPANY where CO_CODE like 'SHC%'");
		update("delete from MA_CP_BANK_BAL where BANK_CODE = 'SHB1'");
		update("update AS_OPTION set OPT_VAL = 'Y' where OPT_ID = 'OPT_CP_EXP_DW'");
		update("insert into MA_BANK (ND, BANK_CODE, BANK_NAME, BANK_NO) values (2026, 'SHB1', 'bank one', 'S1')");
		update("insert into MA_BANKNODE (ND, BANKNODE_CODE, BANKNODE_NAME, BANKNODE_NO, BANK_CODE) values (2026, 'SHN1', 'node one', 'N001', 'SHB1')");
		for (int i = 1; i <= 2; i++) {
			update("insert into MA_COMPANY (ND, CO_CODE, CO_NAME, GB_CODE, IS_USED) values (2026, ?, ?, ?, 'Y')", "SHC00" + i, "unit " + i, "GB" + i);
			update("insert into MA_BANK_ACC (ND, CO_CODE, ACCO_TYPE, BANK_CODE, BANKNODE_CODE, BANK_ACC_CODE, BANK_ACC_NAME, BANK_ACC_NO)"
					+ " values (2026, ?, '04', 'SHB1', 'SHN1', ?, ?, ?)", "SHC00" + i, "SHA" + i, "zero acc " + i, "6222" + i);
			// i - 1 gives fund keys 0 and 1, with one settlement row each.
			update("insert into MA_CP_BANK_BAL (ND, BANK_CODE, FUND_CODE, RECE_BANK_NO, PAY_ACC_CODE, PAY_ACC_NAME, PAY_BANK_CODE, PAY_BANK_NAME,"
					+ " PAY_ACC_NO, PAY_BANK_NO, RECE_ACC_NAME, RECE_BANK_CODE, RECE_BANK_NAME, RECE_ACC_NO) values (2026, 'SHB1', ?, 'S1', 'TA',"
					+ " 'treasury', 'TB', 'treasury bank', '100', 'T01', 'agent', 'SHB1', 'bank one', '200')", String.valueOf(i - 1));
		}
	}

	/**
	 * Each voucher is valid, at status 3, not yet exported and dated 2026-12-01. VOU_NO is the id
	 * with SHX- replaced by VSX, so SHX-1 becomes VSX1 and SHX-V1 becomes VSXV1.
	 */
	private void voucher(String id, String payType, String fund, String co, String money) {
		update("insert into CP_VOUCHER (CP_VOUCHER_ID, VOU_NO, ND, A_STATUS_CODE, IS_SUM_CP_VOUCHER, VOU_TYPE, IS_SHBA_EXPORT,"
				+ " IS_VALID, PAYTYPE_CODE, PAY_BANKNO, RECE_BANKNO, FUND_CODE, CO_CODE, CUR_MONEY, ORG_MONEY, CDATE, PROC_DATE,"
				+ " PAY_ACCNAME, PAY_BANKNODENAME, PAY_BANKACCCODE, RECE_CODE, RECE_ACCNAME, RECE_BANKNODENAME, RECE_BANKACCCODE,"
				+ " B_ACC_CODE, REMARK, OPERATION_TYPE_CODE, DEAL_STATE, CLEAR_MONEY, STAMP)"
				+ " values (?, ?, 2026, '3', '0', '1', 'N', '1', ?, 'S1', 'S1', ?, ?, ?, ?, DATE '2026-12-01', DATE '2026-12-01',"
				+ " 'payer', 'pay node', 'P-01', 'R1', 'payee', 'rece node', 'R-01', '201', 'note', '01', '0', 0, 0)",
				id, id.replace("SHX-", "VSX"), payType, fund, co, money, money);
	}

	private void clear(String master, String target, String type) {
		update("insert into CP_PREPAREMONEY_CLEAR (CP_VOUCHER_ID, MASTER_VOUCHER_ID, TARGET_VOUCHER_ID, CLEAR_TYPE_CODE, SHBA_EXPORT_NUM, CLEAR_NUM)"
				+ " values (?, ?, ?, ?, 0, 1)", master, master, target, type);
	}

	/** The exported file (in OPT_SHBA_EXPFILE_PATH), once it is also recorded in SHBA_EXP_RECORD and AS_FILE. */
	private String file(String name, String billType) throws Exception {
		// Exactly one record must name this file with the bill type, year 2026 and operator user
		// U01, and that record must point at a stored AS_FILE row. Only then is the file read as
		// UTF-8.
		assertEquals(name, "1", num("select count(*) from SHBA_EXP_RECORD R join AS_FILE F on F.FILE_ID = R.EXPFILE_BLOBID"
				+ " where R.EXPFILE = ? and R.BILL_TYPE = ? and R.ND = 2026 and R.EXP_OPERATOR = 'user U01'", name, billType));
		return new String(Files.readAllBytes(Paths.get("target/bank-out", name)), StandardCharsets.UTF_8);
	}

	private String flags(String id) {
		// D_ATTR4 holds the name of the file the row went into.
		return (String) value("select DEAL_STATE || ',' || IS_SHBA_EXPORT || ',' || D_ATTR4 from CP_VOUCHER where CP_VOUCHER_ID = ?", id);
	}

	@Test
	public void expAvSendsAuthorisedVouchersOnceOneFilePerBankAndFund() throws Exception {
		voucher("SHX-1", "0202", "0101", "SHC001", "300");
		voucher("SHX-2", "0202", "1101", "SHC002", "200.5");
		voucher("SHX-3", "0201", "0101", "SHC001", "50");
		assertTrue(post("expAvAction").contains("success=\"true\""));
		String f0 = "sq_01_S1_0_20260315_001.txt", f1 = "sq_01_S1_1_20260315_001.txt";
		// The file opens with a total-and-count line, 300.00,1, then one CRLF-ended record per
		// voucher starting with fund, date and VOU_NO. SHX-3 has paytype 0201 and is left out.
		assertTrue(file(f0, "sq0"), file(f0, "sq0").startsWith("300.00,1\r\n0101,20261201,VSX1,S1,N001,payer,"));
		assertTrue(file(f1, "sq1"), file(f1, "sq1").contains(",VSX2,S1,N001,payer,pay node,P-01,200.50,payee,"));
		assertEquals("1,Y," + f1, flags("SHX-2"));
		assertEquals("0", row("select DEAL_STATE from CP_VOUCHER where CP_VOUCHER_ID = 'SHX-3'").get("DEAL_STATE"));

		// A second run finds nothing new: the record count stays at two, as exported vouchers are
		// not sent again.
		post("expAvAction");
		assertEquals("2", num("select count(*) from SHBA_EXP_RECORD where EXPFILE like 'sq_01_S1_%'"));

		// a unit whose code starts with another unit's code: one file each, none empty
		voucher("SHX-4", "0202", "0101", "SHC001001", "40");
		voucher("SHX-5", "0202", "0101", "SHC001", "60");
		post("expAvAction");
		// SHC001001 begins with SHC001, yet the two vouchers go into separate files 002 and 003,
		// each with its own 1-record header. The regex accepts either order of the two.
		String f2 = file("sq_01_S1_0_20260315_002.txt", "sq0"), f3 = file("sq_01_S1_0_20260315_003.txt", "sq0");
		assertTrue(f2 + f3, (f2 + f3).matches("40\\.00,1\r\n[^\r]*,VSX4,.*\r\n60\\.00,1\r\n[^\r]*,VSX5,.*\r\n"
				+ "|60\\.00,1\r\n[^\r]*,VSX5,.*\r\n40\\.00,1\r\n[^\r]*,VSX4,.*\r\n"));
	}

	@Test
	public void expAvPrepareMoneyTzbyWritesEachFundsClearingsInItsOwnFile() throws Exception {
		voucher("SHX-M1", "0202", "0101", "SHC001", "500");
		voucher("SHX-T1", "0202", "0101", "SHC001", "100");
		voucher("SHX-M2", "0202", "1101", "SHC002", "400");
		voucher("SHX-T2", "0202", "1101", "SHC002", "50");
		clear("SHX-M1", "SHX-T1", "TZBY");
		clear("SHX-M2", "SHX-T2", "TZBY");
		assertTrue(post("expAvPrepareMoneyAction").contains("success=\"true\""));
		String f0 = "tzby_01_0_20260315_001.txt", f1 = "tzby_01_1_20260315_001.txt";
		assertTrue(file(f0, "tzby0"), file(f0, "tzby0").startsWith("500.00,1\r\n0101,"));
		// Each fund's TZBY clearing goes into its own tzby file. The record for M2 carries the
		// master's 400.00, the target's 50.00 and -400.00.
		assertTrue(file(f1, "tzby1"), file(f1, "tzby1").contains(",400.00,payee,rece node,R-01,GB2,10,201,50.00,10,201,-400.00,1,note,"));
		// Each of the two clearings counts one export in SHBA_EXPORT_NUM, and the target vouchers
		// are flagged with their file names.
		assertEquals("2", num("select sum(SHBA_EXPORT_NUM) from CP_PREPAREMONEY_CLEAR where CP_VOUCHER_ID like 'SHX-%'"));
		assertTrue(flags("SHX-T1"), flags("SHX-T1").equals("1,Y," + f0));
		assertTrue(flags("SHX-T2"), flags("SHX-T2").equals("1,Y," + f1));
	}

	@Test
	public void expAvPrepareMoneyTzSendsOnlyAdjustmentClearings() throws Exception {
		voucher("SHX-M1", "0202", "0101", "SHC001", "500");
		voucher("SHX-T1", "0202", "0101", "SHC001", "100");
		voucher("SHX-M2", "0202", "0101", "SHC002", "400");
		voucher("SHX-T2", "0202", "0101", "SHC002", "50");
		clear("SHX-M1", "SHX-T1", "TZ");
		clear("SHX-M2", "SHX-T2", "TZBY");
		assertTrue(post("expAvPrepareMoneyActionTz").contains("success=\"true\""));
		String f = "tz_01_0_20260315_001.txt";
		assertTrue(file(f, "tz0"), file(f, "tz0").startsWith("500.00,1\r\n0101,"));
		// Only the TZ clearing is exported; the TZBY one on M2 keeps SHBA_EXPORT_NUM 0.
		assertEquals("1", num("select SHBA_EXPORT_NUM from CP_PREPAREMONEY_CLEAR where CP_VOUCHER_ID = 'SHX-M1'"));
		assertEquals("0", num("select SHBA_EXPORT_NUM from CP_PREPAREMONEY_CLEAR where CP_VOUCHER_ID = 'SHX-M2'"));
	}

	@Test
	public void expDpSendsPlanDetailsAndBuildsPlanAgentAndCompanyBills() throws Exception {
		String[][] details = { { "SHX-D1", "3", "0101", "SHC001", "100" }, { "SHX-D2", "3", "1101", "SHC001", "200" },
				{ "SHX-D3", "4", "0101", "SHC002", "300" } };
		for (int i = 0; i < details.length; i++) {
			update("insert into DP_DETAIL (DP_DETAIL_ID, ND, \"MONTH\", FUND_CODE, CO_CODE, CUR_MONEY, ORG_MONEY, PAYTYPE_CODE, IS_VALID,"
					+ " A_STATUS_CODE, DP_IS_CARRYDOWN, B_ACC_CODE, PROC_DATE, STAMP) values (?, 2026, ?, ?, ?, ?, ?, '0202', '1', '3', '0',"
					+ " '201', DATE '2026-03-01', 0)", details[i][0], details[i][1], details[i][2], details[i][3], details[i][4], details[i][4]);
		}
		assertTrue(post("expDpAction").contains("success=\"true\""));
		// D1 and D3 share fund 0101, so the _0_ file totals 100 + 300 = 400.00 over 2 records. D2
		// alone fills the _1_ file with 200.00.
		String f0 = file("lyed_01_S1_0_20260315_001.txt", "lyed0");
		assertTrue(f0, f0.startsWith("400.00,2\r\n0101,20260315,2026,1,03,GB1,10,201,S1,N001,100.00,\r\n0101,20260315,2026,2,04,GB2,"));
		assertTrue(file("lyed_01_S1_1_20260315_001.txt", "lyed1").startsWith("200.00,1\r\n"));
		// Neither count can exceed the three exported details, so a sum of 6 means every detail
		// got its own plan-agent bill and its own company bill.
		assertEquals("3", num("select count(distinct PLAN_AGENT_BILL_ID) + count(distinct PLAN_CO_BILL_ID) - 3 from DP_DETAIL"
				+ " where DP_DETAIL_ID like 'SHX-%' and IS_SHBA_EXPORT = 'Y'"));
		assertEquals("300", num("select A.SUM_MONEY from CP_PLAN_AGENT_BILL A join DP_DETAIL D on D.PLAN_AGENT_BILL_ID = A.PLAN_AGENT_BILL_ID"
				+ " where D.DP_DETAIL_ID = 'SHX-D3' and A.PLAN_MONTH = 4 and A.AGENT_BANK_CODE = 'SHB1'"));
		assertEquals("SHC002", row("select C.CO_CODE from CP_PLAN_CO_BILL C join DP_DETAIL D on D.PLAN_CO_BILL_ID = C.PLAN_CO_BILL_ID"
				+ " where D.DP_DETAIL_ID = 'SHX-D3' and C.SUM_MONEY = 300").get("CO_CODE"));
	}

	@Test
	public void expDvSendsDirectPaymentsByReceivingBankAndFund() throws Exception {
		voucher("SHX-V1", "0201", "0101", "SHC001", "70");
		voucher("SHX-V2", "0201", "1101", "SHC002", "30");
		assertTrue(post("expDvAction").contains("success=\"true\""));
		String f0 = "zj_01_S1_0_20260315_01.txt";
		// Direct payments use the zj prefix and a two-digit sequence, 01, unlike the three digits
		// of the other exports.
		assertEquals("70.00,1\r\n0101,payer,P-01,,R1,R-01,10,201,50101,1,1,70.00,VSXV1,note,,,\r\n", file(f0, "zj0"));
		assertTrue(file("zj_01_S1_1_20260315_01.txt", "zj1").contains(",2,1,30.00,VSXV2,"));
		assertTrue(flags("SHX-V1"), flags("SHX-V1").equals("1,Y," + f0));
	}

	@Test
	public void expDvDwSendsTheBanksUnitAndAccountTables() throws Exception {
		update("insert into MA_BANK_ACC (ND, CO_CODE, ACCO_TYPE, BANK_CODE, BANKNODE_CODE, BANK_ACC_CODE, BANK_ACC_NAME, BANK_ACC_NO)"
				+ " values (2026, 'SHC001', '01', 'SHB1', 'SHN1', 'SHA9', 'basic acc', '6299')");
		assertTrue(post("expDvDwAction").contains("success=\"true\""));
		// Files 89 and 80 hold the units and their accounts, and the added basic account SHA9
		// appears with its node.
		assertTrue(file("zj_01_89_20260315_01.txt", "zj89").contains("GB1,unit 1,,4,\r\n"));
		assertTrue(file("zj_01_80_20260315_01.txt", "zj80").contains("SHA9,basic acc,GB1,N001,node one,\r\n"));
	}

	@Test
	public void expDwSendsZeroBalanceAccountsOnceThenSwitchesItselfOff() throws Exception {
		// The export writes the zero-balance accounts of both companies for fund 0101, then sets
		// OPT_CP_EXP_DW to N, so a second run writes no second record.
		assertTrue(post("expDwAction").contains("success=\"true\""));
		String f = file("dw_01_S1_20260315.txt", "dw");
		assertTrue(f, f.contains("0101,GB1,unit 1,S1,N001,node one,zero acc 1,62221,,,\r\n0101,GB2,unit 2,S1,"));
		assertEquals("N", value("select OPT_VAL from AS_OPTION where OPT_ID = 'OPT_CP_EXP_DW'"));

		post("expDwAction");
		assertEquals("1", num("select count(*) from SHBA_EXP_RECORD where EXPFILE like 'dw_01_S1_%' and EXP_DATE = DATE '2026-03-15'"));
	}
}
