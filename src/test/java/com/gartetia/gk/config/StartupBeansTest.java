/*
 * Tests two start-up beans whose constructors do their work. SetApplusForeignboxIsSele sets
 * AS_TAB_COL.IS_SELE on balance views by whether this year's bill types include each element, and
 * a name column follows its code column. AutoNumUpgradeBean moves per-component AS_NO counters
 * onto one counter per master table and numbering field. The set-up seeds each view column with
 * the opposite of the expected result, so every assertion shows a change.
 */
package com.gartetia.gk.config;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gk.common.AutoNumUpgradeBean;

/** The start-up beans: AS_TAB_COL.IS_SELE from this year's bill elements, and the AS_NO upgrade. */
public class StartupBeansTest extends GkTestSupport {

	/**
	 * The bean reads the elements of the current year, so the test inserts them under this year
	 * rather than 2026.
	 */
	private final int year = Calendar.getInstance().get(Calendar.YEAR);

	@Before
	public void rows() {
		update("delete from AS_TAB_COL where TAB_ID in ('V_BI_ABI_BALANCE', 'V_BI_CTRL_SELECT_BI_BALANCE', 'V_DP_SELECT_DP_BALANCE')");
		String[][] cols = { { "V_BI_ABI_BALANCE", "FUND_CODE", "N" }, { "V_BI_ABI_BALANCE", "FUND_NAME", "N" },
				{ "V_BI_ABI_BALANCE", "D_ATTR1", "Y" }, { "V_BI_ABI_BALANCE", "D_ATTR1_NAME", "Y" },
				{ "V_BI_CTRL_SELECT_BI_BALANCE", "PAYOUT_CODE", "Y" }, { "V_BI_CTRL_SELECT_BI_BALANCE", "ORIGIN_NAME", "N" },
				{ "V_DP_SELECT_DP_BALANCE", "D_ATTR2", "Y" } };
		for (int i = 0; i < cols.length; i++) {
			update("insert into AS_TAB_COL (TAB_ID, DATA_ITEM, IS_SELE) values (?, ?, ?)", (Object[]) cols[i]);
		}
		update("delete from AS_NO where COMPO_ID like 'T11%'");
		update("delete from AS_COMPO where COMPO_ID like 'T11_N%'");
	}

	private String sele(String tab, String item) {
		return (String) value("select IS_SELE from AS_TAB_COL where TAB_ID = ? and DATA_ITEM = ?", tab, item);
	}

	@Test
	public void showsIncludedAndHidesExcludedElementsOfThisYear() throws Exception {
		String[][] elements = { { "001", "D_ATTR1", "0" }, { "002", "PAYOUT_CODE", "0" }, { "002", "ORIGIN_CODE", "1" },
				{ "006", "D_ATTR2", "0" }, { "007", "D_ATTR2", "0" } };
		// The finally removes this year's inserted elements even when the constructor throws, so
		// they cannot affect later tests.
		try {
			for (int i = 0; i < elements.length; i++) {
				update("insert into MA_CP_BILL_ELEMENT (BILL_TYPE_CODE, ND, ELEMENT_CODE, IS_INCLUDE) values (?, ?, ?, ?)",
						elements[i][0], year, elements[i][1], elements[i][2]);
			}
			new SetApplusForeignboxIsSele();
		} finally {
			for (int i = 0; i < elements.length; i++) {
				update("delete from MA_CP_BILL_ELEMENT where BILL_TYPE_CODE = ? and ND = ? and ELEMENT_CODE = ?",
						elements[i][0], year, elements[i][1]);
			}
		}
		// bill type 001 includes FUND_CODE (data.sql) and leaves out D_ATTR1
		assertEquals("Y", sele("V_BI_ABI_BALANCE", "FUND_CODE"));
		assertEquals("Y", sele("V_BI_ABI_BALANCE", "FUND_NAME"));
		assertEquals("N", sele("V_BI_ABI_BALANCE", "D_ATTR1"));
		assertEquals("N", sele("V_BI_ABI_BALANCE", "D_ATTR1_NAME"));
		// 001 and 002 together
		assertEquals("N", sele("V_BI_CTRL_SELECT_BI_BALANCE", "PAYOUT_CODE"));
		// 002 includes ORIGIN_CODE, so its name column ORIGIN_NAME turns Y.
		assertEquals("Y", sele("V_BI_CTRL_SELECT_BI_BALANCE", "ORIGIN_NAME"));
		// Both 006 and 007 leave D_ATTR2 out, so it turns N.
		assertEquals("N", sele("V_DP_SELECT_DP_BALANCE", "D_ATTR2"));
	}

	@Test
	public void aYearWithoutBillElementsChangesNothing() throws Exception {
		// Built before the manual update, so its own start-up pass cannot undo the N written next.
		SetApplusForeignboxIsSele bean = new SetApplusForeignboxIsSele();
		update("update AS_TAB_COL set IS_SELE = 'N' where TAB_ID = 'V_BI_ABI_BALANCE' and DATA_ITEM = 'FUND_CODE'");
		ArrayList types = new ArrayList();
		types.add(new String[] { "001" });
		ArrayList tabs = new ArrayList();
		tabs.add(new String[] { "V_BI_ABI_BALANCE" });
		// 2091 has no bill elements, so the query yields no codes and the update leaves both
		// columns as they were.
		bean.updateAsTabColIsSele(ds, tabs, bean.queryElementCode(ds, 2091, types));
		assertEquals("N", sele("V_BI_ABI_BALANCE", "FUND_CODE"));
		assertEquals("Y", sele("V_BI_ABI_BALANCE", "D_ATTR1"));
	}

	@Test
	public void upgradesNumberingToMasterTableAndFieldOnce() {
		// Both components point at the same master table and field, T11_BILL and BILL_NO, so their
		// counters merge.
		update("insert into AS_COMPO (COMPO_ID, MASTER_TAB_ID, NO_FIELD) values ('T11_NA', 'T11_BILL', 'BILL_NO')");
		update("insert into AS_COMPO (COMPO_ID, MASTER_TAB_ID, NO_FIELD) values ('T11_NB', 'T11_BILL', 'BILL_NO')");
		update("insert into AS_NO values ('T11_NA', '2026', 5)");
		update("insert into AS_NO values ('T11_NB', '2026', 9)");
		update("insert into AS_NO values ('T11_NA', '2025', 3)");
		update("insert into AS_NO values ('T11_OTHER', '2026', 4)");
		new AutoNumUpgradeBean(ds, "T11");
		// The new counter id is the master table and field run together. For 2026 the larger of 5
		// and 9 is kept; 2025 keeps its only value, 3.
		assertEquals("9", num("select CUR_INDEX from AS_NO where COMPO_ID = 'T11_BILLBILL_NO' and FIX_SEGS = '2026'"));
		assertEquals("3", num("select CUR_INDEX from AS_NO where COMPO_ID = 'T11_BILLBILL_NO' and FIX_SEGS = '2025'"));
		assertEquals("0", num("select count(*) from AS_NO where COMPO_ID in ('T11_NA', 'T11_NB')"));
		// T11_OTHER has no AS_COMPO row and stays untouched.
		assertEquals("4", num("select CUR_INDEX from AS_NO where COMPO_ID = 'T11_OTHER'"));
		// upgraded already: a second start leaves the counters as they are
		update("update AS_NO set CUR_INDEX = 10 where COMPO_ID = 'T11_BILLBILL_NO' and FIX_SEGS = '2026'");
		new AutoNumUpgradeBean(ds, "T11");
		// Three rows remain: the two merged counters and T11_OTHER.
		assertEquals("3", num("select count(*) from AS_NO where COMPO_ID like 'T11%'"));
		assertEquals("10", num("select CUR_INDEX from AS_NO where COMPO_ID = 'T11_BILLBILL_NO' and FIX_SEGS = '2026'"));
	}
}
