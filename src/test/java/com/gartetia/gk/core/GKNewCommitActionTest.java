package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkNewCommitAction: wfNewCommit moves the bills' instances to their end; SP_GK_COMMIT marks them audited. */
public class GKNewCommitActionTest extends GkTestSupport {

	private String first;

	private String second;

	@Before
	public void twoDrafts() throws Exception {
		update("delete from CP_APPLY where CP_APPLY_ID like 'WF-NC-%'");
		first = draft("CP_APPLY", "U01");
		second = draft("CP_APPLY", "U01");
		update("insert into CP_APPLY (CP_APPLY_ID, PROCESS_INST_ID, A_STATUS_CODE, CUR_MONEY, ORG_MONEY, IS_VALID)"
				+ " values ('WF-NC-1', ?, '0', 10, 10, '1')", first);
		update("insert into CP_APPLY (CP_APPLY_ID, PROCESS_INST_ID, A_STATUS_CODE, CUR_MONEY, ORG_MONEY, IS_VALID)"
				+ " values ('WF-NC-2', ?, '0', 20, 20, '1')", second);
	}

	private String commit() throws Exception {
		return post("gkNewCommitAction", "componame", "CP_APPLY", "data",
				"<delta><entity><field name=\"CP_APPLY_ID\" value=\"WF-NC-1\"/></entity>"
						+ "<entity><field name=\"CP_APPLY_ID\" value=\"WF-NC-2\"/></entity></delta>");
	}

	@Test
	public void commitsBothBillsToTheirEndAndMarksThemAudited() throws Exception {
		String body = commit();
		assertTrue(body, body.contains("success=\"true\""));
		assertEquals("2", num("select count(*) from CP_APPLY where CP_APPLY_ID like 'WF-NC-%' and A_STATUS_CODE = '3'"));
		assertEquals("2", num("select STATUS from WF_INSTANCE where INSTANCE_ID = ?", second));
		assertNotNull(value("select END_TIME from WF_INSTANCE where INSTANCE_ID = ?", first));
		assertEquals("0", num("select count(*) from V_WF_CURRENT_TASK where INSTANCE_ID in (?, ?)", first, second));
	}

	@Test
	public void refusesToCommitAnInstanceAlreadyAtItsEnd() throws Exception {
		commit();
		String body = commit();
		assertTrue(body, body.contains("success=\"false\"") && body.contains("already at its end"));
	}
}
