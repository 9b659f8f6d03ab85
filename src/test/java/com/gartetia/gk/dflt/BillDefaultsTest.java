/*
 * Seeds bill type T11D with element switches, column defaults for table T11_DEF_TAB and two user
 * definitions, then reads defaults through GetBillDefBean and BillDefBean.billDefToString.
 * Definition T11-DEF1 of user U01 has four values; T11-DEF2 of user U02 has none. A definition
 * applies only to its own user inside its period and when in use; otherwise the column defaults
 * come back with empty names.
 */
package com.gartetia.gk.dflt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** A bill's default element values: the user's bill definition in its period, else the column defaults. */
public class BillDefaultsTest extends GkTestSupport {

	@Before
	public void definitions() {
		update("delete from MA_CP_BILL_ELEMENT where BILL_TYPE_CODE = 'T11D'");
		// PAYOUT_CODE is switched off ('0'): billDefToString leaves it out, while getDef still
		// returns its value.
		update("insert into MA_CP_BILL_ELEMENT (BILL_TYPE_CODE, ND, ELEMENT_CODE, IS_INCLUDE) values ('T11D', 2026, 'FUND_CODE', '1')");
		update("insert into MA_CP_BILL_ELEMENT (BILL_TYPE_CODE, ND, ELEMENT_CODE, IS_INCLUDE) values ('T11D', 2026, 'D_ATTR1', '1')");
		update("insert into MA_CP_BILL_ELEMENT (BILL_TYPE_CODE, ND, ELEMENT_CODE, IS_INCLUDE) values ('T11D', 2026, 'PAYOUT_CODE', '0')");
		update("delete from AS_TAB_COL where TAB_ID = 'T11_DEF_TAB'");
		update("insert into AS_TAB_COL (TAB_ID, DATA_ITEM, DFLT_VAL) values ('T11_DEF_TAB', 'FUND_CODE', '01')");
		update("insert into AS_TAB_COL (TAB_ID, DATA_ITEM, DFLT_VAL) values ('T11_DEF_TAB', 'PAY_ACCCODE', 'ACC-DFLT')");
		update("delete from MA_CP_BILL_DEF_VAL where DEFAULT_ID like 'T11-%'");
		update("delete from MA_CP_BILL_DEF where DEFAULT_ID like 'T11-%'");
		// No column list, so values follow the table's column order; the fifth value is '1' for
		// U01's definition and '0' for U02's.
		update("insert into MA_CP_BILL_DEF values ('T11-DEF1', 'U01', 'T11D', '001', '1', 2026, DATE '2026-01-01', DATE '2026-06-30')");
		update("insert into MA_CP_BILL_DEF values ('T11-DEF2', 'U02', 'T11D', '001', '0', 2026, DATE '2026-01-01', DATE '2026-12-31')");
		String[][] values = { { "FUND_CODE", "0101", "fund 0101" }, { "PAY_ACCCODE", "6222001", "payer account" },
				{ "D_ATTR1", "E1", "extend E1" }, { "PAYOUT_CODE", "2010101", "salaries" } };
		for (int i = 0; i < values.length; i++) {
			// Each row is definition id, element, code and name; the cast passes the inner array
			// as the varargs instead of as one argument.
			update("insert into MA_CP_BILL_DEF_VAL values ('T11-DEF1', ?, ?, ?)", (Object[]) values[i]);
		}
	}

	/**
	 * Builds the bean for user, date and year, calls setDefaultMap first, then renders five keys
	 * as space-separated key=value pairs; FUND_NAME and D_ATTR1_NAME carry the names of definition
	 * values.
	 */
	private static String defaults(String userId, String date) {
		GetBillDefBean bean = new GetBillDefBean(userId, "T11D", "001", date, "2026", "T11_DEF_TAB");
		bean.setDefaultMap();
		String[] keys = { "FUND_CODE", "FUND_NAME", "PAY_ACCCODE", "D_ATTR1_NAME", "PAYOUT_CODE" };
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keys.length; i++) {
			sb.append(i > 0 ? " " : "").append(keys[i]).append('=').append(bean.getDef(keys[i]));
		}
		return sb.toString();
	}

	@Test
	public void getBillDefBeanTakesTheDefinitionInItsPeriod() {
		assertEquals("FUND_CODE=0101 FUND_NAME=fund 0101 PAY_ACCCODE=6222001 D_ATTR1_NAME=extend E1 PAYOUT_CODE=2010101",
				defaults("U01", "2026-03-15"));
		// out of the period, or a definition not in use: the column defaults
		assertEquals("FUND_CODE=01 FUND_NAME= PAY_ACCCODE=ACC-DFLT D_ATTR1_NAME= PAYOUT_CODE=", defaults("U01", "2026-09-01"));
		// U02's definition spans the whole year, yet its '0' flag still yields the column
		// defaults.
		assertEquals("FUND_CODE=01 FUND_NAME= PAY_ACCCODE=ACC-DFLT D_ATTR1_NAME= PAYOUT_CODE=", defaults("U02", "2026-03-15"));
	}

	@Test
	public void billDefBeanListsTheIncludedElementsValues() {
		String xml = BillDefBean.billDefToString("U01", "T11D", "001", "2026-03-15", "2026");
		// The match depends on the output's exact spacing, two spaces after the element code.
		assertTrue(xml, xml.indexOf("<field ELEMENT_CODE='FUND_CODE'  DEFAULT_VAL_CODE='0101' DEFAULT_VAL_NAME='fund 0101' />") > 0);
		assertTrue(xml, xml.indexOf("<field ELEMENT_CODE='D_ATTR1'  DEFAULT_VAL_CODE='E1'") > 0 && xml.indexOf("PAYOUT_CODE") < 0);
		// The two fallbacks render differently: U02 ends with a defaultId line and the closing
		// root tag, the out-of-period date contains Between.
		assertTrue(BillDefBean.billDefToString("U02", "T11D", "001", "2026-03-15", "2026").endsWith(";defaultId\r\n</root>"));
		assertTrue(BillDefBean.billDefToString("U01", "T11D", "001", "2026-09-01", "2026").indexOf("Between") > 0);
	}
}
