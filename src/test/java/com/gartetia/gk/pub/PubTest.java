/*
 * Exercises static lookups in Pub, getGkOptionValue and GKCompoMeta against T11 rows that the
 * @Before method rebuilds. These are a parent and a child company, write-off records on DP and BI
 * balances, two AM_APPLY plans and five extend elements for bill type T11P. Tests that change
 * shared settings put them back themselves.
 */
package com.gartetia.gk.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gk.config.CustomPage;
import com.gartetia.gk.dflt.GetBillDefBean;
import com.gartetia.gp.meta.MetaManager;

/** pub/Pub, getGkOptionValue and GKCompoMeta on rows of their own. */
public class PubTest extends GkTestSupport {

	/**
	 * The companies are stored under the current calendar year, so the lookups that take a year
	 * find them whenever the test runs.
	 */
	private final String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

	@Before
	public void rows() {
		update("delete from MA_COMPANY where CO_CODE like 'T11%'");
		update("insert into MA_COMPANY (ND, CO_CODE, CO_NAME, CO_TYPE_CODE, IS_LOWEST, FINA_LEVEL) values (?, 'T11P', 'parent unit', '01', '0', '01')", year);
		update("insert into MA_COMPANY (ND, CO_CODE, CO_NAME, CO_TYPE_CODE, IS_LOWEST, FINA_LEVEL, F_CO_CODE) values (?, 'T11C', 'child unit', '02', '1', '02', 'T11P')", year);
		update("delete from MA_CP_DEC_RECORD where DEC_BILL_ID = 'T11-BILL'");
		update("delete from DP_BALANCE where DP_BALANCE_ID like 'T11-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID like 'T11-%'");
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, AM_MONEY) values ('T11-DPB1', 2026, 100)");
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, AM_MONEY) values ('T11-DPB2', 2026, 0)");
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, AM_MONEY) values ('T11-BIB1', 2026, 50)");
		// Each pair is a write-off record and its balance: R1 and R4 on DPB1 with AM_MONEY 100, R2
		// on DPB2 with AM_MONEY 0, and R3 on BI balance BIB1. So getDecBillID type 1 returns R1,R4
		// and skips R2.
		String[][] records = { { "T11-R1", "T11-DPB1" }, { "T11-R2", "T11-DPB2" }, { "T11-R3", "T11-BIB1" }, { "T11-R4", "T11-DPB1" } };
		for (int i = 0; i < records.length; i++) {
			// The cast passes the pair as the varargs array itself, binding its two strings to the
			// two placeholders without an inexact-argument warning.
			update("insert into MA_CP_DEC_RECORD (DEC_RECORD_ID, DEC_BILL_ID, DEC_BALANCE_ID) values (?, 'T11-BILL', ?)", (Object[]) records[i]);
		}
		update("delete from AM_APPLY where AM_APPLY_ID like 'T11-%'");
		// The two plans differ only in CUR_MONEY, 100 against 250 with ORG_MONEY 100.
		// isDisposeBalance gives false for 911101 and true for 911102.
		update("insert into AM_APPLY (AM_APPLY_ID, ND, ORG_MONEY, CUR_MONEY, PROCESS_INST_ID) values ('T11-AA1', 2026, 100, 100, 911101)");
		update("insert into AM_APPLY (AM_APPLY_ID, ND, ORG_MONEY, CUR_MONEY, PROCESS_INST_ID) values ('T11-AA2', 2026, 100, 250, 911102)");
		update("delete from MA_CP_BILL_ELEMENT where BILL_TYPE_CODE = 'T11P'");
		// Each row is code, IS_INCLUDE, IS_EDIT and EXTEND_ELEMENT_TYPE. The expected output maps
		// type 1 to ForeignBox, 2 to TextBox and 3 to ComboBox, and IS_EDIT 0 to isreadonly true.
		String[][] extend = { { "D_ATTR1", "1", "0", "1" }, { "D_ATTR2", "0", "1", "2" }, { "D_ATTR3", "1", "1", "3" },
				{ "D_ATTR4", "0", "0", "1" }, { "D_ATTR5", "1", "0", "2" } };
		for (int i = 0; i < extend.length; i++) {
			update("insert into MA_CP_BILL_ELEMENT (BILL_TYPE_CODE, ND, ELEMENT_CODE, IS_INCLUDE, IS_EDIT, EXTEND_ELEMENT_TYPE, DEC_FLAG,"
					+ " IS_NULL, IS_INHERIT, IS_RANDOM_EDIT, LEVEL_CTRL) values ('T11P', 2026, ?, ?, ?, ?, '0', '1', '0', '0', 0)", (Object[]) extend[i]);
		}
	}

	@Test
	public void companyAndWriteOffLookups() throws Exception {
		assertEquals("02 1 02 T11P", Pub.getCoCodeType("T11C") + " " + Pub.getIsLowest("T11C", year) + " "
				+ Pub.getCoCodeFinaLevel("T11C") + " " + Pub.getGcoCode("T11C", year));
		assertEquals("parent unit", Pub.getGCodeName("T11C", year).get("CO_NAME"));
		// write-off records of the bill on DP (AM_MONEY > 0) and on BI balances
		assertEquals("T11-R1,T11-R4", Pub.getDecBillID("T11-BILL", "1"));
		assertEquals("T11-R3", Pub.getDecBillID("T11-BILL", "2"));
		assertEquals("", Pub.getDecBillID("T11-BILL", "3"));
	}

	@Test
	public void namedFieldValuesAreCommaSeparated() {
		assertEquals("1,2,3", Pub.getNamedFieldValues("A", "<A>1</A><A>2</A><A>3</A>"));
		assertEquals("1,2", Pub.getNamedFieldValues("A", "<r><A>1</A><B>x</B><A>2</A></r>"));
		assertEquals("1,2", Pub.getKeyValues("A", "<r><A>1</A><B>x</B><A>2</A></r>").get("VALUE"));
	}

	@Test
	public void aPlanWithNothingLeftIsNotDisposed() {
		assertEquals("false", Pub.isDisposeBalance("AM", "AM_APPLY", "911101"));
		assertEquals("true", Pub.isDisposeBalance("AM", "AM_APPLY", "911102"));
	}

	@Test
	public void showDAttrDescribesTheExtendFields() {
		GetBillDefBean defaults = new GetBillDefBean("U01", "T11P", "001", "2026-03-15", "2026", "T11_NO_TAB");
		// The defaults are filled before ShowDAttr reads them. The 600 passed to ShowDAttr comes
		// out as D_ATTR1's condition.
		defaults.setDefaultMap();
		String fields = Pub.ShowDAttr(new CustomPage("T11P", "2026"), "600", defaults);
		assertTrue(fields, fields.startsWith("<field name='D_ATTR1_NAME' caption='D_ATTR1_NAME' width='100' isvisible='true' usercond='1=1'"
				+ " isallowinput='true' isreadonly='true' editboxtype='ForeignBox' sqlid='gk-selectPage.getDataFromMA_CP_EXTEND1'"
				+ " condition='600' istreeview='true' defvalue=''/>\n<field name='D_ATTR2' "));
		assertTrue(fields, fields.indexOf("<field name='D_ATTR3' caption='D_ATTR3_NAME' width='100' isvisible='true' usercond='1=1'"
				+ " isallowinput='true' isreadonly='false' editboxtype='ComboBox' sqlid='gk-valset.getDataFromMA_CP_EXTEND3'") > 0);
		assertTrue(fields, fields.indexOf("name='D_ATTR5' caption='D_ATTR5_NAME' width='100' isvisible='true' usercond='1=1'"
				+ " isallowinput='true' isreadonly='true' editboxtype='TextBox'") > 0);
	}

	@Test
	public void decBalFlagAndBalancePageMeta() {
		try {
			// The option is set inside try and reset in finally, so a failed assertion cannot
			// leave later tests with the DP flag on. Lower-case dp is matched, and an unknown kind
			// gives 0.
			update("update AS_OPTION set OPT_VAL = '1' where OPT_ID = 'OPT_CP_DECBAL_FLAG_DP'");
			assertEquals("1 0 0", getGkOptionValue.getDecBalFlag("dp") + " " + getGkOptionValue.getDecBalFlag("BI") + " "
					+ getGkOptionValue.getDecBalFlag("XX"));
		} finally {
			update("update AS_OPTION set OPT_VAL = '0' where OPT_ID = 'OPT_CP_DECBAL_FLAG_DP'");
		}
		update("delete from AS_COMPO where COMPO_ID = 'T11_BAL'");
		update("insert into AS_COMPO (COMPO_ID, MASTER_TAB_ID) values ('T11_BAL', 'V_AM_SELECT_BI_BALANCE')");
		// After this call the page's select fields include BALANCEZH and drop BI_MONEY and
		// BALANCE. Calling it for T11_NONE, which has no AS_COMPO row, must not throw.
		GKCompoMeta.modifyBiCtrlForPgMeta("T11_BAL");
		GKCompoMeta.modifyBiCtrlForPgMeta("T11_NONE");
		java.util.List fields = MetaManager.getTableMetaByCompoName("T11_BAL").getSelectFieldNames();
		assertTrue(fields.toString(), fields.contains("BI_BALANCE_ID") && fields.contains("BALANCEZH")
				&& !fields.contains("BI_MONEY") && !fields.contains("BALANCE"));
	}
}
