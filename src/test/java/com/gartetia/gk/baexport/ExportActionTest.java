/*
 * Drives exportAction, which returns bank e-voucher files for the bill kind named by compo inside
 * a <root> reply. It also drives exportDCLIBaData, which writes a comma-separated format. Each
 * export must leave a MA_CP_EXP_RECORD row and raise the bill's export count. The @Before method
 * deletes the EXP rows of each table and reruns FIXTURE. The @After method sets OPT_CP_PBI_BS_VER
 * to '30', undoing the '20' that two tests set. export builds the common request and asserts
 * success, and attr pulls one quoted attribute from the reply.
 */
package com.gartetia.gk.baexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** exportAction and exportDCLIBaData: bank e-voucher files of bills, each export recorded in MA_CP_EXP_RECORD. */
public class ExportActionTest extends GkTestSupport {

	/**
	 * Maps source codes to the codes written in files: EXPF to F1, EXPC1 and EXPC2 to C1 and C2,
	 * EXPB to B1, and EXPO1 and EXPO2 to O1 and O2. The expected file lines use the mapped values.
	 */
	private static final String[] FIXTURE = {
			"insert into MA_CP_GLVOU_TNS_R_DETAIL (ND, TNS_RELATION_ID, SOURCE_VALUE_CODE, OUT_VALUE_CODE) values"
					+ " (2026, 'BB_FUND', 'EXPF', 'F1'), (2026, 'BB_CO', 'EXPC1', 'C1'), (2026, 'BB_CO', 'EXPC2', 'C2'),"
					+ " (2026, 'BB_BACC', 'EXPB', 'B1'), (2026, 'BB_OUTLAY', 'EXPO1', 'O1'), (2026, 'BB_OUTLAY', 'EXPO2', 'O2')",
			"insert into MA_COMPANY (ND, CO_CODE, CO_NAME, CO_TYPE_CODE) values (2026, 'EXPC1', 'school', '02'),"
					+ " (2026, 'EXPC2', 'clinic', '01')",
			"insert into AS_USER (USER_ID, USER_NAME) values ('EXPU', 'Li')",
			"insert into CP_PAY_CLEAR_BILL (PAY_CLEAR_BILL_ID, BILL_NO, BILL_TYPE, ND, CDATE, PROC_DATE, CP_ADJUST_CODE,"
					+ " PAY_ACC_NO, RECE_ACC_NO, FUND_CODE, SUM_MONEY, PAY_VOU_NO_LIST) values"
					+ " ('EXP-DC1', 'N1', '1', 2026, DATE '2026-03-10', DATE '2026-03-11', '100', 'PA', 'RA', 'EXPF', 300, 'V1,V2,V3'),"
					+ " ('EXP-DC2', 'N2', '1', 2026, DATE '2026-03-12', DATE '2026-03-12', '200', 'PA', 'RA', 'EXPF', 50.5, 'V9')",
			"insert into CP_PAY_CLEAR_LIST values ('EXP-DC1', 'EXPC1', 'EXPB', 'EXPO1', 'EXPF', 100),"
					+ " ('EXP-DC1', 'EXPC2', 'EXPB', 'EXPO2', 'EXPF', 200), ('EXP-DC2', 'EXPC1', 'EXPB', 'EXPO1', 'EXPF', 50.5)",
			"insert into CP_PLAN_CLEAR_BILL (PLAN_CLEAR_BILL_ID, BILL_NO, BILL_TYPE, ND, CO_CODE, CDATE, SUM_MONEY, FUND_CODE)"
					+ " values ('EXP-AC', 'N3', '1', 2026, 'EXPC2', DATE '2026-03-10', 600, 'EXPF')",
			"insert into CP_PLAN_CLEAR_LIST values ('EXP-AC', 'EXPC1', 'EXPB', 'EXPO1', 100),"
					+ " ('EXP-AC', 'EXPC2', 'EXPB', 'EXPO1', 200), ('EXP-AC', 'EXPC2', 'EXPB', 'EXPO2', 300)",
			"insert into CP_VOUCHER (CP_VOUCHER_ID, CDATE, CP_ADJUST_CODE, CO_CODE, B_ACC_CODE, OUTLAY_CODE, FUND_CODE,"
					+ " CUR_MONEY) values ('EXP-AV', DATE '2026-03-10', '100', 'EXPC1', 'EXPB', 'EXPO1', 'EXPF', 15),"
					+ " ('EXP-AV2', DATE '2026-03-11', '200', 'EXPC1', 'EXPB', 'EXPO1', 'EXPF', 25)",
			"insert into DP_DETAIL (DP_DETAIL_ID, BI_BALANCE_ID) values ('EXP-DP', 'EXP-BB')",
			"insert into BI_TRACK (BI_TRACK_ID, TARGET_BALANCE_ID) values ('EXP-BT', 'EXP-BB')",
			"insert into CP_PLAN_AGENT_BILL (PLAN_AGENT_BILL_ID, BILL_NO, BILL_TYPE, ND, PLAN_MONTH, PROC_DATE, CDATE, CO_CODE,"
					+ " INPUTOR_ID, FUND_CODE, SUM_MONEY) values"
					+ " ('EXP-PA', 'APD7', '1', 2026, '3', DATE '2026-03-09', DATE '2026-03-10', 'EXPC2', 'EXPU', 'EXPF', 90)",
			"insert into CP_PLAN_AGENT_RELATION (PLAN_AGENT_RELATION_ID, PLAN_AGENT_BILL_ID, DP_DETAIL_ID, CO_CODE, B_ACC_CODE,"
					+ " B_ACC_NAME, CUR_MONEY) values ('EXP-R1', 'EXP-PA', 'EXP-DP', 'EXPC2', 'EXPB', 'EXPB schools', 60),"
					+ " ('EXP-R2', 'EXP-PA', 'EXP-DP', 'EXPC2', 'EXPB', 'clinics', 30)" };

	@Before
	public void billsAndMappings() {
		update("delete from MA_CP_EXP_RECORD where BILL_ID like 'EXP-%'");
		update("delete from MA_CP_GLVOU_TNS_R_DETAIL where SOURCE_VALUE_CODE like 'EXP%'");
		update("delete from MA_COMPANY where CO_CODE like 'EXPC%'");
		update("delete from AS_USER where USER_ID = 'EXPU'");
		// Each loop pairs a bill table with its list table, since both share the id column.
		for (String table : new String[] { "CP_PAY_CLEAR_BILL", "CP_PAY_CLEAR_LIST" })
			update("delete from " + table + " where PAY_CLEAR_BILL_ID like 'EXP-%'");
		for (String table : new String[] { "CP_PLAN_CLEAR_BILL", "CP_PLAN_CLEAR_LIST" })
			update("delete from " + table + " where PLAN_CLEAR_BILL_ID like 'EXP-%'");
		for (String table : new String[] { "CP_PLAN_AGENT_BILL", "CP_PLAN_AGENT_RELATION" })
			update("delete from " + table + " where PLAN_AGENT_BILL_ID like 'EXP-%'");
		update("delete from CP_VOUCHER where CP_VOUCHER_ID like 'EXP-%'");
		update("delete from DP_DETAIL where DP_DETAIL_ID = 'EXP-DP'");
		update("delete from BI_TRACK where BI_TRACK_ID = 'EXP-BT'");
		for (String sql : FIXTURE)
			update(sql);
	}

	@After
	public void version30() {
		update("update AS_OPTION set OPT_VAL = '30' where OPT_ID = 'OPT_CP_PBI_BS_VER'");
	}

	private String export(String compo, String ids, String pageType, String... more) throws Exception {
		// more is read only as a name and a value, more[0] and more[1]. Without it, isAgent is
		// sent empty. The date 2026-07-01 is where file names such as 202607010002020 begin.
		String[] params = { "compo", compo, "id", ids, "pagetype", pageType, "userID", "EXPU", "sysDate", "2026-07-01",
				"transDate", "2026-07-01", more.length > 0 ? more[0] : "isAgent", more.length > 0 ? more[1] : "" };
		String body = post("exportAction", params);
		assertTrue(body, body.startsWith("<return success=\"true\"><message><root>"));
		return body;
	}

	private static String attr(String body, String name) {
		// Matches name='value' with single quotes and returns only the first match. The test fails
		// when there is none.
		Matcher m = Pattern.compile(name + "='([^']*)'").matcher(body);
		assertTrue(body, m.find());
		return m.group(1);
	}

	@Test
	public void exportsOneBillAndRecordsTheExport() throws Exception {
		// EXP-DC1 sums 300 over lists of 100 and 200. PAY_VOU_NO_LIST 'V1,V2,V3' is written as its
		// first and last entries, V1-V3, and PROC_DATE becomes 20260311.
		String body = export("BB_DCLI", "EXP-DC1", "edit");
		assertTrue(body, body.contains(">00110\tN1\t20260311\tPA\tRA\tF1\t300.00\tV1-V3\r\n"
				+ "B1\tO1\tC1\t100.00\r\nB1\tO2\tC2\t200.00\r\n< /file>"));
		// The record id in the reply must name the stored record and be written back onto the
		// bill.
		String recordId = attr(body, "EXP_RECORD_ID");
		assertEquals("1", attr(body, "EXP_TIMES"));
		assertEquals(attr(body, "FILE_NAME"), value("select EXP_FILE from MA_CP_EXP_RECORD where EXP_RECORD_ID = ?"
				+ " and BILL_ID = 'EXP-DC1' and EXP_TYPE = '01' and EXP_GROUP_ID = '0001' and IS_VALID = '1'", recordId));
		assertTrue(attr(body, "FILE_NAME").endsWith("0001010"));
		assertEquals(recordId, value("select EXP_RECORD_ID from CP_PAY_CLEAR_BILL where PAY_CLEAR_BILL_ID = 'EXP-DC1'"));
	}

	@Test
	public void aSecondExportOfTheSameBillTakesTheNextFlowCodeAndCountsAgain() throws Exception {
		// The same voucher exported twice gives file names whose digits before 290 rise from 0001
		// to 0002. It also gives EXP_TIMES 2 and two separate records.
		String first = export("BB_AVC", "EXP-AV", "edit");
		String second = export("BB_AVC", "EXP-AV", "edit");
		assertTrue(first, first.contains(">00110\tEXP-AV\t20260310\tF1\t15.00\t\r\nC1\tB1\tO1\r\n< /file>"));
		assertTrue(attr(first, "FILE_NAME").endsWith("0001290") && attr(second, "FILE_NAME").endsWith("0002290"));
		assertEquals("2", attr(second, "EXP_TIMES"));
		assertEquals("2", num("select EXP_TIMES from CP_VOUCHER where CP_VOUCHER_ID = 'EXP-AV'"));
		assertEquals("2", num("select count(distinct EXP_RECORD_ID) from MA_CP_EXP_RECORD where BILL_ID = 'EXP-AV'"));
	}

	@Test
	public void summaryLinesCarryTheCountAndTheSum() throws Exception {
		// The summary line has the company, the count of the bill's two relation rows, their sum
		// 60 + 30 = 90.00, and the inputor's name Li from AS_USER.
		String agent = export("CP_AI", "EXP-PA", "list", "isAgent", "1");
		assertTrue(agent, agent.contains(">00007\tEXPC2\t2\t90.00\tLi\t"));
		assertEquals("1", num("select EXP_AGENT_TIMES from CP_PLAN_AGENT_BILL where PLAN_AGENT_BILL_ID = 'EXP-PA'"));
		// a unit of another type: one file per unit, each summed over the unit's rows only; the flow
		// code goes on from the agent bill's (the same export type)
		String clear = export("BB_ACLI", "EXP-AC", "list");
		// EXPC1's file sums only its own list of 100, while EXPC2's sums 200 + 300 = 500.
		assertTrue(clear, clear.contains("\tC1\tF1\t100.00\r\nB1\tO1\t100.00\t0.00\r\n< /file>"));
		assertTrue(clear, clear.contains("\tC2\tF1\t500.00\r\nB1\tO1\t200.00\t0.00\r\nB1\tO2\t300.00\t0.00\r\n< /file>"));
		assertEquals("1", num("select EXP_TIMES from CP_PLAN_CLEAR_BILL where PLAN_CLEAR_BILL_ID = 'EXP-AC'"));
		// The files of both companies are joined by a comma in one EXP_FILE.
		assertEquals("202607010002020,202607010003020",
				value("select EXP_FILE from MA_CP_EXP_RECORD where BILL_ID = 'EXP-AC'"));
		// vouchers of two dates: each date's file takes the operation code of its own voucher
		export("BB_AVC", "EXP-AV,EXP-AV2", "list");
		// Each file name is 15 characters, so substr from 13 keeps the last three. Ordered by
		// BILL_ID, these are EXP-AV's 290 and EXP-AV2's 300.
		assertEquals("290,300", value("select listagg(substr(EXP_FILE, 13), ',') within group (order by BILL_ID)"
				+ " from MA_CP_EXP_RECORD where BILL_ID like 'EXP-AV%'"));
	}

	@Test
	public void version20GivesEveryBillOfAListItsOwnFileAndFlowCode() throws Exception {
		// Under version '20', each listed bill gets its own record: groups 01 and 02 instead of
		// 0001. Lines then start with 0110 instead of 00110.
		update("update AS_OPTION set OPT_VAL = '20' where OPT_ID = 'OPT_CP_PBI_BS_VER'");
		String body = export("BB_DCLI", "EXP-DC1,EXP-DC2", "list");
		// EXP-DC2's single voucher V9 is written V9-V9, and its 50.5 is written as 50.50.
		assertTrue(body, body.contains(">0110\tN1\t") && body.contains(">0110\tN2\t20260312\tPA\tRA\tF1\t50.50\tV9-V9\r\n"));
		assertEquals("01,02", value("select listagg(EXP_GROUP_ID, ',') within group (order by BILL_ID)"
				+ " from MA_CP_EXP_RECORD where BILL_ID like 'EXP-DC%'"));
		assertEquals("2", num("select sum(EXP_TIMES) from CP_PAY_CLEAR_BILL where PAY_CLEAR_BILL_ID like 'EXP-DC%'"));
	}

	@Test
	public void anIdWithNoBillAfterAGoodOneIsRefusedAndRecordsNothing() throws Exception {
		update("update AS_OPTION set OPT_VAL = '20' where OPT_ID = 'OPT_CP_PBI_BS_VER'");
		// EXP-NONE has no bill, and the reply names executeSQL. Nothing is recorded or counted,
		// not even for EXP-DC1, which came first.
		String body = post("exportAction", "compo", "BB_DCLI", "id", "EXP-DC1,EXP-NONE", "pagetype", "list",
				"userID", "EXPU", "transDate", "2026-07-01");
		assertTrue(body, body.startsWith("<return success=\"false\">") && body.contains("executeSQL"));
		assertEquals("0", num("select count(*) from MA_CP_EXP_RECORD where BILL_ID like 'EXP-%'"));
		assertEquals("0", num("select EXP_TIMES from CP_PAY_CLEAR_BILL where PAY_CLEAR_BILL_ID = 'EXP-DC1'"));
	}

	@Test
	public void exportsDirectPayClearingBillsInCommaFormat() throws Exception {
		// exportDCLIBaData is sent no date parameter, so the session's transaction date is set to
		// 2026-07-01.
		session.setAttribute("svTransDate", "2026-07-01");
		String body = post("exportDCLIBaData", "billIds", "EXP-DC1,EXP-DC2");
		// Fields are separated by commas and lines by \n, and each bill line is followed by its
		// mapped lists.
		assertTrue(body, body.contains(">\r\n0110,,PA,,,RA,,,,F1,300.00,0.00,,N1,20260311\n"
				+ "C1,B1,O1,F1,100.00\nC2,B1,O2,F1,200.00\n< /file>"));
		assertTrue(attr(body, "FILE_NAME").endsWith("0101250"));
		// Each bill gets its own group, and both bills must carry a record id.
		assertEquals("01,02", value("select listagg(EXP_GROUP_ID, ',') within group (order by BILL_ID)"
				+ " from MA_CP_EXP_RECORD where BILL_ID like 'EXP-DC%'"));
		assertEquals("2", num("select sum(EXP_TIMES) from CP_PAY_CLEAR_BILL where PAY_CLEAR_BILL_ID like 'EXP-DC%'"
				+ " and EXP_RECORD_ID is not null"));
	}
}
