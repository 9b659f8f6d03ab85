/*
 * Runs the biImport bean on rows staged in BI_IMPORT, then checks what it leaves in BI_TRACK,
 * BI_BALANCE and BI_IMPORT. Each test starts from two increase rows for project BI7P1 and one
 * level-03 balance of 200 that shares every code with the first row. run() passes name/value
 * filters, such as PROJECT_CODE, or CO_CODE with UPDATE_TYPE. The tests cover adding to a balance,
 * opening a new one, decreases, refused runs that must change nothing, and the level chain turned
 * on by an AS_OPTION flag.
 */
package com.gartetia.gk.sh.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.access.QueryReportWithConn;
import com.gartetia.gp.context.ApplusContext;

/** biImport (API): BI_IMPORT rows pushed by the project library into BI_TRACK and BI_BALANCE. */
public class BIImportTest extends GkTestSupport {

	@Before
	public void importRowsAndBalance() {
		// All test data uses unit codes starting with BI7, so this removes leftovers of earlier
		// runs, including rows a refused run left in BI_IMPORT.
		update("delete from BI_TRACK where CO_CODE like 'BI7%'");
		update("delete from BI_BALANCE where CO_CODE like 'BI7%'");
		update("delete from BI_IMPORT where CO_CODE like 'BI7%'");
		// I1 (1000, a stock row) matches B1's codes; I2 (500, not stock) is on payout 20102, which
		// has no balance yet.
		importRow("BI7-I1", "BI7P1", "20101", "101", "1000", "1");
		importRow("BI7-I2", "BI7P1", "20102", "101", "500", "0");
		// B1 holds 200, so an increase of 1000 on its codes should give 1200, and a decrease of
		// 150 should give 50.
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_LEVEL, IS_CARRYDOWN, BI_MONEY, CO_CODE, FUND_CODE,"
				+ " PAYTYPE_CODE, MANAGE_CODE, PAYOUT_CODE, PROJECT_CODE) values ('BI7-B1', 2026, '03', '0', 200,"
				+ " 'BI7001', '0101', '0101', '02', '20101', 'BI7P1')");
	}

	/**
	 * Sets the level-chain option back to off after every test, a failed one included, so the flag
	 * set in the last test cannot change how the other tests import.
	 */
	@After
	public void options() {
		update("update AS_OPTION set OPT_VAL = '0' where OPT_ID = 'OPT_CP_IMPBI_GENASSIGN'");
	}

	/**
	 * money fills both ORG_MONEY and CUR_MONEY; adjust is the code the tracks are later checked
	 * for (101 or 103), and stock "1" marks a row that should get a STOCK_NO.
	 */
	private void importRow(String id, String project, String payout, String adjust, String money, String stock) {
		update("insert into BI_IMPORT (BI_IMPORT_ID, CREATE_TYPE, ND, PROC_DATE, INPUTOR_ID, CDATE, IS_VALID, ORG_MONEY,"
				+ " CUR_MONEY, BI_LEVEL, ADJUST_CODE, EXT_MONEY1, EXT_MONEY2, CO_CODE, FUND_CODE, PAYTYPE_CODE,"
				+ " MANAGE_CODE, PAYOUT_CODE, PROJECT_CODE, IS_STOCK) values (?, '1', 2026, DATE '2026-03-15', 'U07',"
				+ " DATE '2026-03-15', '1', ?, ?, '03', ?, 0, 0, 'BI7001', '0101', '0101', '02', ?, ?, ?)", id, money,
				money, adjust, payout, project, stock);
	}

	/**
	 * Fields come as name, value pairs, so an odd count fails on the last name. The report result
	 * is ignored, because the tests read the tables instead. The finally block closes the
	 * connection even when the run throws BusinessException.
	 */
	private void run(String... fields) throws Exception {
		TableData param = new TableData();
		for (int i = 0; i < fields.length; i += 2) {
			param.setField(fields[i], fields[i + 1]);
		}
		Connection conn = ds.getConnection();
		try {
			((QueryReportWithConn) ApplusContext.getBean("biImport")).getReportData(conn, param);
		} finally {
			conn.close();
		}
	}

	@Test
	public void importsTracksAddsToTheExistingBalanceAndNumbersTheStockItem() throws Exception {
		run("PROJECT_CODE", "BI7P1");
		assertEquals("2", num("select count(*) from BI_TRACK where PROJECT_CODE = 'BI7P1' and BI_ADJUST_CODE = '101'"
				+ " and A_STATUS_CODE = '3'"));
		// 200 + 1000 = 1200: I1 is added to B1 instead of opening a second balance, while I2 opens
		// a new balance of 500.
		assertEquals("1200", num("select BI_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BI7-B1'"));
		assertEquals("500", num("select BI_MONEY from BI_BALANCE where PAYOUT_CODE = '20102' and CO_CODE = 'BI7001'"));
		assertEquals("BI7-B1", value("select TARGET_BALANCE_ID from BI_TRACK where BI_BILL_ID = 'BI7-I1'"));
		// The stock row's number is the year 2026 followed by five digits; I2 is not a stock row
		// and gets none.
		assertTrue(String.valueOf(value("select STOCK_NO from BI_TRACK where BI_BILL_ID = 'BI7-I1'")).matches("2026\\d{5}"));
		assertEquals(null, value("select STOCK_NO from BI_TRACK where BI_BILL_ID = 'BI7-I2'"));
		assertEquals("0", num("select count(*) from BI_IMPORT where CO_CODE = 'BI7001'"));
	}

	@Test
	public void decreaseTakesTheAmountOffAndOneAboveTheBalanceIsRefused() throws Exception {
		// Removes the two setup rows, so only decreases run against B1's 200.
		update("delete from BI_IMPORT where CO_CODE = 'BI7001'");
		importRow("BI7-D1", "BI7P1", "20101", "103", "150", "0");
		run("PROJECT_CODE", "BI7P1");
		// 200 - 150 = 50, and the track records 150 against B1.
		assertEquals("50", num("select BI_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BI7-B1'"));
		assertEquals("150", num("select CUR_MONEY from BI_TRACK where BI_BILL_ID = 'BI7-D1' and BI_ADJUST_CODE = '103'"
				+ " and TARGET_BALANCE_ID = 'BI7-B1'"));

		// 60 is more than the 50 left, so this run must be refused.
		importRow("BI7-D2", "BI7P1", "20101", "103", "60", "0");
		try {
			run("PROJECT_CODE", "BI7P1");
			fail("a decrease above the balance was taken");
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("追减指标更新指标余额表不为一行"));
		}
		// The refused run changed nothing: B1 stays at 50 and D2 stays in BI_IMPORT.
		assertEquals("50", num("select BI_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BI7-B1'"));
		assertEquals("1", num("select count(*) from BI_IMPORT where BI_IMPORT_ID = 'BI7-D2'"));
	}

	@Test
	public void aUnitsProjectsAreImportedButNotACancelledTransferOrAnUnknownProject() throws Exception {
		// A row for a second project of the same unit, so the unit-wide run below has three rows
		// to take.
		importRow("BI7-I3", "BI7P2", "20101", "101", "70", "0");
		try {
			run("CO_CODE", "BI7001", "UPDATE_TYPE", "2");
			fail("a cancelled transfer was imported");
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("取消转指标"));
		}
		try {
			run("PROJECT_CODE", "BI7P9");
			fail("an unknown project was imported");
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("请确认该项目是否已经发送"));
		}
		// Neither refused run removed a row: I1, I2 and I3 are all still there.
		assertEquals("3", num("select count(*) from BI_IMPORT where CO_CODE = 'BI7001'"));
		// With UPDATE_TYPE 1, the unit filter takes the rows of both projects: three tracks, a new
		// balance of 70 for BI7P2, and an empty BI_IMPORT.
		run("CO_CODE", "BI7001", "UPDATE_TYPE", "1");
		assertEquals("3", num("select count(*) from BI_TRACK where CO_CODE = 'BI7001'"));
		assertEquals("70", num("select BI_MONEY from BI_BALANCE where PROJECT_CODE = 'BI7P2'"));
		assertEquals("0", num("select count(*) from BI_IMPORT where CO_CODE = 'BI7001'"));
	}

	@Test
	public void theLevelChainMakesUnitAndDepartmentBalancesAndTracksThatTakeEffect() throws Exception {
		update("update AS_OPTION set OPT_VAL = '1' where OPT_ID = 'OPT_CP_IMPBI_GENASSIGN'");
		// A row of another project, to check that a run filtered by project leaves it alone.
		importRow("BI7-I9", "BI7P10", "20101", "101", "40", "0");
		run("PROJECT_CODE", "BI7P1", "UPDATE_TYPE", "1");
		assertEquals("1", num("select count(*) from BI_IMPORT where PROJECT_CODE = 'BI7P10'"));
		// The unit's level-01 balance carries 1000 + 500 = 1500, both as money and as assigned
		// money.
		assertEquals("1500", num("select BI_MONEY from BI_BALANCE where CO_CODE = 'BI7001' and BI_LEVEL = '01'"));
		assertEquals("1500", num("select BI_ASSIGN_MONEY from BI_BALANCE where CO_CODE = 'BI7001' and BI_LEVEL = '01'"));
		assertEquals("2", num("select count(*) from BI_BALANCE where CO_CODE = 'BI7001' and BI_LEVEL = '03'"
				+ " and BI_BALANCE_ID <> 'BI7-B1'"));
		// Expected tracks: one 101, one 202 and two 201, and every track is in status 3.
		assertEquals("1", num("select count(*) from BI_TRACK where CO_CODE = 'BI7001' and BI_ADJUST_CODE = '101'"));
		assertEquals("1", num("select count(*) from BI_TRACK where CO_CODE = 'BI7001' and BI_ADJUST_CODE = '202'"));
		assertEquals("2", num("select count(*) from BI_TRACK where CO_CODE = 'BI7001' and BI_ADJUST_CODE = '201'"));
		assertEquals("0", num("select count(*) from BI_TRACK where CO_CODE = 'BI7001' and NVL(A_STATUS_CODE, ' ') <> '3'"));
		run("PROJECT_CODE", "BI7P10", "UPDATE_TYPE", "1");
		assertEquals("0", num("select count(*) from BI_IMPORT where CO_CODE = 'BI7001'"));
	}
}
