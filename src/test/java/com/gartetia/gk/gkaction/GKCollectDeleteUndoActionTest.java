/*
 * Builds two collected AM_APPLY groups against one BI balance and undoes them. One test deletes
 * both groups through gkCollectDeleteAction; the other voids one group through
 * gkCollectUndoAction, twice. Each detail row points at the balance but has no instance, so the
 * action has to reach the details through their group. AM_MONEY shows how much has been given
 * back.
 */
package com.gartetia.gk.gkaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/**
 * gkCollectDeleteAction and gkCollectUndoAction: deleting or voiding collected AM_APPLY bills gives
 * each detail's amount back to its BI balance (details have no instance of their own).
 */
public class GKCollectDeleteUndoActionTest extends GkTestSupport {

	/**
	 * Instance id of group 1, whose details are 100 and 50.
	 */
	private String first;

	/**
	 * Instance id of group 2, whose details are 120 and 80.
	 */
	private String second;

	@Before
	public void twoCollectedApplications() throws Exception {
		update("delete from AM_APPLY where AM_APPLY_ID like 'WF-CD-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID = 'WF-CD-BI'");
		// AM_MONEY 350 is all four details together: 100 + 50 + 120 + 80.
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_MONEY, AM_MONEY) values ('WF-CD-BI', 2026, 1000, 350)");
		first = collected("1", 100, 50);
		second = collected("2", 120, 80);
	}

	private String collected(String n, int detail1, int detail2) throws Exception {
		// Makes a sum row with the new instance and two detail rows with the fixed money. Each
		// detail has equal ORG_MONEY and CUR_MONEY, so the tests check the whole detail amount
		// coming back without telling which column is used.
		String instance = draft("AM_BPAE", "U01");
		String group = "WF-CD-G" + n;
		update("insert into AM_APPLY (AM_APPLY_ID, IS_SUM_AM_APPLY, INPUT_GROUP_ID, PROCESS_INST_ID, ORG_MONEY, CUR_MONEY,"
				+ " A_STATUS_CODE, IS_VALID, ND) values (?, '2', ?, ?, ?, ?, '0', '1', 2026)", "WF-CD-S" + n, group, instance,
				detail1 + detail2, detail1 + detail2);
		update("insert into AM_APPLY (AM_APPLY_ID, IS_SUM_AM_APPLY, INPUT_GROUP_ID, BI_BALANCE_ID, ORG_MONEY, CUR_MONEY,"
				+ " A_STATUS_CODE, IS_VALID, ND) values (?, '0', ?, 'WF-CD-BI', ?, ?, '0', '1', 2026)", "WF-CD-D" + n + "a",
				group, detail1, detail1);
		update("insert into AM_APPLY (AM_APPLY_ID, IS_SUM_AM_APPLY, INPUT_GROUP_ID, BI_BALANCE_ID, ORG_MONEY, CUR_MONEY,"
				+ " A_STATUS_CODE, IS_VALID, ND) values (?, '0', ?, 'WF-CD-BI', ?, ?, '0', '1', 2026)", "WF-CD-D" + n + "b",
				group, detail2, detail2);
		return instance;
	}

	@Test
	public void deleteOfTwoCollectedBillsGivesEveryDetailBack() throws Exception {
		// PROCESS_INST_ID takes both instances as a comma-separated list in one request.
		String body = post("gkCollectDeleteAction", "PROCESS_INST_ID", first + "," + second, "componame", "AM_BPAE");
		assertTrue(body, body.contains("success=\"true\""));
		assertEquals("0", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-CD-BI'"));
		assertEquals("0", num("select count(*) from AM_APPLY where AM_APPLY_ID like 'WF-CD-%'"));
		// Deleting also removes each group's AS_WF_DRAFT row, found by the instance id.
		assertEquals("0", num("select count(*) from AS_WF_DRAFT where WF_DRAFT_ID in (?, ?)", first, second));
	}

	@Test
	public void voidGivesTheDetailsBackAndIsRefusedASecondTime() throws Exception {
		String body = post("gkCollectUndoAction", "instanceId", first, "componame", "AM_BPAE");
		assertTrue(body, body.contains("success=\"true\""));
		// Voiding group 1 gives back 100 + 50, so 350 − 150 = 200.
		assertEquals("200", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-CD-BI'"));
		// The void keeps the rows but marks all three rows of group 1 with IS_VALID '0' and status
		// 9. It also sets the instance STATUS to -9.
		assertEquals("3", num("select count(*) from AM_APPLY where INPUT_GROUP_ID = 'WF-CD-G1' and IS_VALID = '0'"
				+ " and A_STATUS_CODE = '9'"));
		assertEquals("-9", num("select STATUS from WF_INSTANCE where INSTANCE_ID = ?", first));

		// A second void of the same instance is refused, and the balance stays at 200, so nothing
		// is given back twice.
		body = post("gkCollectUndoAction", "instanceId", first, "componame", "AM_BPAE");
		assertTrue(body, body.contains("success=\"false\"") && body.contains("已经作废"));
		assertEquals("200", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'WF-CD-BI'"));
	}
}
