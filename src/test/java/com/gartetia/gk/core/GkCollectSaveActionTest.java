/*
 * Tests the collect save, which gathers detail AM_APPLY rows sharing an INPUT_GROUP_ID under one
 * summary bill marked IS_SUM_AM_APPLY 2, adds to it later and voids it. The first call passes an
 * empty CollectInstId and creates the summary. A later call passes the summary's instance and
 * group to add more details. The response ends with the summary's instance and id, and draftsLeft
 * reads the PROCESS_INST_IDs in the body to confirm the detail drafts were removed. BI_BALANCE
 * BIB-COL holds 100, which limits the details, and its AM_MONEY follows the summary's total.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkCollectSaveAction with gkaction/GKcollectAction: a collected (summary) AM_APPLY and its detail rows. */
public class GkCollectSaveActionTest extends GkTestSupport {

	@Before
	public void balance() {
		// merge keeps the fund code row present without failing when it already exists.
		update("merge into MA_CP_FUND (ND, FUND_CODE, FUND_NAME) key (ND, FUND_CODE) values (2026, '0101', 'budget')");
		update("delete from AM_APPLY where INPUT_GROUP_ID like 'COL-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID = 'BIB-COL'");
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, FUND_CODE, BI_MONEY) values ('BIB-COL', 2026, '0101', 100)");
	}

	private static String detail(String rowId, String group, String money) {
		// Each detail is a new row with a numbered key ('*'), IS_SUM_AM_APPLY 0 and the given
		// group and money on BIB-COL.
		return record("insert", rowId, "AM_APPLY_ID=*,INPUT_GROUP_ID=" + group + ",IS_SUM_AM_APPLY=0,IS_VALID=1,BI_BALANCE_ID=BIB-COL,"
				+ "FUND_CODE=0101,CUR_MONEY=" + money + ",ORG_MONEY=" + money + ",PRE_MONTH=3,ND=2026,CO_CODE=001", "");
	}

	private String collect(String instId, String group, String money, String details) throws Exception {
		// CurMoney and OrgMoney carry the summary's total, and D_ATTR2 is sent empty.
		return post("gkCollectSaveAction", "componame", "AM_BPAE", "CollectInstId", instId, "InputId", group, "CurMoney",
				money, "OrgMoney", money, "D_ATTR2", "", "data", details);
	}

	/** the detail drafts the save made (its PROCESS_INST_IDs) still in AS_WF_DRAFT */
	private String draftsLeft(String body) {
		// Each captured id is counted in AS_WF_DRAFT and the counts are summed, so "0" means none
		// of the listed drafts remain; a body with no PROCESS_INST_ID also gives "0".
		Matcher m = Pattern.compile("<PROCESS_INST_ID>(\\d+)</PROCESS_INST_ID>").matcher(body);
		int left = 0;
		while (m.find()) {
			left += Integer.parseInt(num("select count(*) from AS_WF_DRAFT where WF_DRAFT_ID = ?", m.group(1)));
		}
		return String.valueOf(left);
	}

	@Test
	public void collectsTheDetailsIntoOneSummaryBillAddsToItAndVoidsIt() throws Exception {
		String body = collect("", "", "0", grid("AM_APPLY", detail("1", "COL-1", "20"), detail("2", "COL-1", "15")));
		Object inst = value("select PROCESS_INST_ID from AM_APPLY where INPUT_GROUP_ID = 'COL-1' and IS_SUM_AM_APPLY = 2");
		Object id = value("select AM_APPLY_ID from AM_APPLY where INPUT_GROUP_ID = 'COL-1' and IS_SUM_AM_APPLY = 2");
		// On creation the value is the instance and the new id joined by '|'.
		assertTrue(body, body.endsWith("</result><table name=\"AM_APPLY\" rowid=\"\"><COLLECT_PROCESS_INST_ID>" + inst + "|"
				+ id + "</COLLECT_PROCESS_INST_ID></table></message>"));
		// The summary holds the two details' money, 20 + 15 = 35.
		assertEquals("35", num("select CUR_MONEY from AM_APPLY where PROCESS_INST_ID = ?", inst));
		// No detail keeps a process instance of its own once collected.
		assertEquals("0", num("select count(*) from AM_APPLY where INPUT_GROUP_ID = 'COL-1' and PROCESS_INST_ID is not null"
				+ " and IS_SUM_AM_APPLY = 0"));
		assertEquals("0", draftsLeft(body));
		assertEquals("35", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BIB-COL'"));

		// Adds one detail of 10 to the existing instance, with the new total 35 + 10 = 45, and the
		// reply now ends with the instance followed by an empty id.
		body = collect(inst.toString(), "COL-1", "45", grid("AM_APPLY", detail("1", "COL-1B", "10")));
		assertTrue(body, body.endsWith("<COLLECT_PROCESS_INST_ID>" + inst + "|</COLLECT_PROCESS_INST_ID></table></message>"));
		assertEquals("45", num("select CUR_MONEY from AM_APPLY where PROCESS_INST_ID = ?", inst));
		// Three details now sit under COL-1, so the added row built with group COL-1B is counted
		// in the summary's group.
		assertEquals("3", num("select count(*) from AM_APPLY where INPUT_GROUP_ID = 'COL-1' and IS_SUM_AM_APPLY = 0"
				+ " and PROCESS_INST_ID is null"));
		assertEquals("0", draftsLeft(body));
		assertEquals("45", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BIB-COL'"));

		// voiding it voids the summary bill with its details
		body = post("gkCollectUndoAction", "instanceId", inst.toString(), "componame", "AM_BPAE");
		assertTrue(body, body.contains("success=\"true\""));
		// The 4 rows are the summary and its three details, each marked '9' and made invalid.
		assertEquals("4", num("select count(*) from AM_APPLY where INPUT_GROUP_ID = 'COL-1' and A_STATUS_CODE = '9'"
				+ " and IS_VALID = '0'"));
		// Voiding gives the whole 45 back to BIB-COL.
		assertEquals("0", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BIB-COL'"));
	}

	@Test
	public void refusesDetailsTheBalanceDoesNotCover() throws Exception {
		// 60 + 41 = 101 is over the 100 of BIB-COL, so the save is refused reporting 100.0, and no
		// row and no balance change is kept.
		String body = collect("", "", "0", grid("AM_APPLY", detail("1", "COL-2", "60"), detail("2", "COL-2", "41")));
		assertTrue(body, body.startsWith("<return success=\"false\">") && body.contains("balance=\"100.0\""));
		assertEquals("0", num("select count(*) from AM_APPLY where INPUT_GROUP_ID = 'COL-2'"));
		assertEquals("0", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BIB-COL'"));
	}
}
