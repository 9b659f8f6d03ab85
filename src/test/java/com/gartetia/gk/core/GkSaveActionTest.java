package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkSaveAction: pay applications (CP_APPLY) drawn on a DP balance, level-checked. */
public class GkSaveActionTest extends GkTestSupport {

	@Before
	public void codesAndBalance() {
		update("delete from MA_CP_FUND where ND = 2026");
		update("insert into MA_CP_FUND (ND, FUND_CODE, FUND_NAME) values (2026, '01', 'general')");
		update("insert into MA_CP_FUND (ND, FUND_CODE, FUND_NAME) values (2026, '0101', 'general budget')");
		update("delete from MA_CP_PAYOUT where ND = 2026");
		update("insert into MA_CP_PAYOUT (ND, PAYOUT_CODE, PAYOUT_NAME) values (2026, '201', 'office')");
		update("delete from CP_APPLY where DP_BALANCE_ID = 'DPB-SAVE'");
		update("delete from DP_BALANCE where DP_BALANCE_ID = 'DPB-SAVE'");
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, FUND_CODE, PAYOUT_CODE, DP_MONEY1, DP_MONEY2, DP_MONEY3)"
				+ " values ('DPB-SAVE', 2026, '0101', '201', 500, 300, 200)");
	}

	private static String record(String rowId, String fund, String money) {
		return "<record action=\"insert\" rowid=\"" + rowId + "\"><newvalue><CP_APPLY_ID>*</CP_APPLY_ID>"
				+ "<DP_BALANCE_ID>DPB-SAVE</DP_BALANCE_ID><FUND_CODE>" + fund + "</FUND_CODE>"
				+ "<PAYOUT_CODE>201</PAYOUT_CODE><CUR_MONEY>" + money + "</CUR_MONEY><ORG_MONEY>" + money
				+ "</ORG_MONEY><PROC_DATE>2026-03-15</PROC_DATE><ND>2026</ND><CO_CODE>001</CO_CODE>"
				+ "<A_STATUS_CODE>0</A_STATUS_CODE></newvalue></record>";
	}

	@Test
	public void savesTwoApplicationsAndLowersTheBalance() throws Exception {
		String body = post("gkSaveAction", "componame", "CP_APPLY", "data",
				"<data><table name=\"CP_APPLY\">" + record("1", "0101", "300") + record("2", "0101", "600.50")
						+ "</table></data>");
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		assertEquals("2", num("select count(*) from CP_APPLY where DP_BALANCE_ID = 'DPB-SAVE'"
				+ " and PROCESS_INST_ID is not null and CP_APPLY_ID is not null"));
		assertEquals("900.5", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-SAVE'"));
		assertNotNull(value("select WF_DRAFT_ID from AS_WF_DRAFT where WF_DRAFT_ID ="
				+ " (select max(PROCESS_INST_ID) from CP_APPLY where DP_BALANCE_ID = 'DPB-SAVE')"));
	}

	@Test
	public void refusesACodeAboveTheControlLevelAndSavesNothing() throws Exception {
		String body = post("gkSaveAction", "componame", "CP_APPLY", "data",
				"<data><table name=\"CP_APPLY\">" + record("1", "0101", "10") + record("2", "01", "10")
						+ "</table></data>");
		assertTrue(body, body.startsWith("<return success=\"false\">") && body.contains("FUND_CODE")
				&& body.contains("rowid value=\"2\""));
		assertEquals("0", num("select count(*) from CP_APPLY where DP_BALANCE_ID = 'DPB-SAVE'"));
		assertEquals("0", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-SAVE'"));
	}
}
