/*
 * Tests the oabiBillGenerate endpoint, posted with inputorId, oaDocNumber and an oaBiDelta XML of
 * entity elements. Setup leaves two OA_BI_ITEM rows unlinked and no BI_TRACK row for company
 * OA7001. The item helper builds one entity with the given id, amount and payout code, plus a
 * fixed date, year, company, fund and remark. The tests check the created tracks, their links back
 * to the items, and their workflow drafts, and they check that a second attempt on an item that
 * already has a track changes nothing.
 */
package com.gartetia.gk.outerinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** oabiBillGenerate: OA budget items into BI_TRACK change rows, each with a workflow draft. */
public class OABIBillGenerateTest extends GkTestSupport {

	@Before
	public void items() {
		update("delete from BI_TRACK where CO_CODE = 'OA7001'");
		update("delete from OA_BI_ITEM where OA_BI_ITEM_ID like 'OA7-%'");
		update("insert into OA_BI_ITEM (OA_BI_ITEM_ID) values ('OA7-1')");
		update("insert into OA_BI_ITEM (OA_BI_ITEM_ID) values ('OA7-2')");
	}

	/**
	 * Amount and payout code are the only varying fields; the amount goes in as text and may carry
	 * thousands separators.
	 */
	private static String item(String id, String money, String payout) {
		return "<entity><field name=\"OA_BI_ITEM_ID\" value=\"" + id + "\"/><field name=\"ORG_MONEY\" value=\"" + money
				+ "\"/><field name=\"PROC_DATE\" value=\"2026-03-15\"/><field name=\"ND\" value=\"2026\"/>"
				+ "<field name=\"CO_CODE\" value=\"OA7001\"/><field name=\"FUND_CODE\" value=\"0101\"/>"
				+ "<field name=\"PAYOUT_CODE\" value=\"" + payout + "\"/><field name=\"REMARK\" value=\"contract\"/></entity>";
	}

	@Test
	public void turnsEachItemIntoATrackWithADraftAndLinksTheItem() throws Exception {
		// Two items must give two tracks, each linked from its item through BI_TRACK_ID and
		// carrying the doc number, the inputor, adjust code 101 and company OA7001.
		String body = post("oabiBillGenerate", "inputorId", "U07", "oaDocNumber", "HT-2026-7", "oaBiDelta",
				"<delta>" + item("OA7-1", "1,200.50", "20101") + item("OA7-2", "300", "20102") + "</delta>");
		assertEquals("<return success=\"true\"><message>操作成功!</message></return>", body);
		assertEquals("2", num("select count(*) from BI_TRACK t, OA_BI_ITEM o where o.BI_TRACK_ID = t.BI_TRACK_ID"
				+ " and o.OA_BI_ITEM_ID like 'OA7-%' and t.SENDDOC_NAME = 'HT-2026-7' and t.INPUTOR_ID = 'U07'"
				+ " and t.BI_ADJUST_CODE = '101' and t.CO_CODE = 'OA7001'"));
		// The amount 1,200.50 is stored as 1200.5.
		assertEquals("1200.5", num("select t.CUR_MONEY from BI_TRACK t, OA_BI_ITEM o where o.BI_TRACK_ID = t.BI_TRACK_ID"
				+ " and o.OA_BI_ITEM_ID = 'OA7-1'"));
		// Each track's PROCESS_INST_ID names an AS_WF_DRAFT row of component BI_DBI_XXX.
		assertNotNull(value("select d.WF_DRAFT_ID from AS_WF_DRAFT d, BI_TRACK t where d.WF_DRAFT_ID = t.PROCESS_INST_ID"
				+ " and t.PAYOUT_CODE = '20102' and t.CO_CODE = 'OA7001' and d.COMPO_ID = 'BI_DBI_XXX'"));
	}

	@Test
	public void anItemAlreadyTurnedIsRefused() throws Exception {
		// OA7-2 is already linked, and the draft count is taken first so the test can show no
		// draft was added.
		update("update OA_BI_ITEM set BI_TRACK_ID = 'OA7-OLD' where OA_BI_ITEM_ID = 'OA7-2'");
		String drafts = num("select count(*) from AS_WF_DRAFT");
		String body = post("oabiBillGenerate", "inputorId", "U07", "oaDocNumber", "HT-2026-8", "oaBiDelta",
				"<delta>" + item("OA7-2", "300", "20102") + "</delta>");
		// The reply must fail with the concurrent-change text, keep the old link, and create no
		// track.
		assertTrue(body, body.startsWith("<return success=\"false\">") && body.contains("数据已被其他用户修改"));
		assertEquals("OA7-OLD", value("select BI_TRACK_ID from OA_BI_ITEM where OA_BI_ITEM_ID = 'OA7-2'"));
		assertEquals("0", num("select count(*) from BI_TRACK where CO_CODE = 'OA7001'"));
		assertEquals(drafts, num("select count(*) from AS_WF_DRAFT"));
	}
}
