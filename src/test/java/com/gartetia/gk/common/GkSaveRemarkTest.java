/*
 * Tests gkSaveRemark, which reads comma-separated keys, the remark, the table and its key column
 * from one busiParams XML and sets REMARK on the matching rows. Three CP_APPLY rows are inserted
 * without a remark, so any row left untouched reads back null.
 */
package com.gartetia.gk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkSaveRemark: REMARK set on the chosen rows of a table. */
public class GkSaveRemarkTest extends GkTestSupport {

	@Before
	public void applications() {
		update("delete from CP_APPLY where CP_APPLY_ID like 'RM-%'");
		for (int i = 1; i <= 3; i++) {
			update("insert into CP_APPLY (CP_APPLY_ID, ND) values (?, 2026)", "RM-" + i);
		}
	}

	private String remark(String keys, String remark) throws Exception {
		return post("gkSaveRemark", "busiParams", "<params><key value=\"" + keys + "\"/><remark value=\"" + remark
				+ "\"/><TableName value=\"CP_APPLY\"/><TablePrimaryKey value=\"CP_APPLY_ID\"/></params>");
	}

	@Test
	public void setsTheRemarkOnTheChosenRowsOnly() throws Exception {
		assertEquals("<return success=\"true\"><message></message></return>", remark("RM-1,RM-3", "paid in March"));
		assertEquals("paid in March", value("select REMARK from CP_APPLY where CP_APPLY_ID = 'RM-1'"));
		assertEquals("paid in March", value("select REMARK from CP_APPLY where CP_APPLY_ID = 'RM-3'"));
		assertNull(value("select REMARK from CP_APPLY where CP_APPLY_ID = 'RM-2'"));
		// A key with no matching row answers success false, still with an empty message.
		assertEquals("<return success=\"false\"><message></message></return>", remark("RM-9", "none"));
	}
}
