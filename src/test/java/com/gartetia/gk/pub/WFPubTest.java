/*
 * Commits two bills' workflow drafts with WFPub.wfNewCommit, each under its own component, table
 * and organisation. It then reads WF_INSTANCE to see that each commit took. The draft ids serve
 * both as the bills' PROCESS_INST_ID and as WF_INSTANCE.INSTANCE_ID, which ties each bill row to
 * its instance.
 */
package com.gartetia.gk.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;

/** WFPub.wfNewCommit: a bill's draft committed with the workflow data of its organisation. */
public class WFPubTest extends GkTestSupport {

	@Before
	public void clean() {
		update("delete from AM_APPLY where AM_APPLY_ID = 'T11-WF1'");
		update("delete from AM_VOUCHER where AM_VOUCHER_ID = 'T11-WF2'");
	}

	private static TableData org(String orgCode) {
		TableData data = new TableData();
		data.setField("ORG_CODE", orgCode);
		// POSITION_ID is fixed at P1; only ORG_CODE differs between the commits.
		data.setField("POSITION_ID", "P1");
		return data;
	}

	@Test
	public void commitsTheDraftsOfTheBills() throws Exception {
		String apply = draft("AM_BPAE", "U01");
		String voucher = draft("AM_PVM_BI", "U01");
		update("insert into AM_APPLY (AM_APPLY_ID, ND, PROCESS_INST_ID) values ('T11-WF1', 2026, ?)", apply);
		update("insert into AM_VOUCHER (AM_VOUCHER_ID, ND, PROCESS_INST_ID) values ('T11-WF2', 2026, ?)", voucher);
		new WFPub().wfNewCommit(apply, "AM_BPAE", "AM_APPLY", org("ORG-T11A"));
		new WFPub().wfNewCommit(voucher, "AM_PVM_BI", "AM_VOUCHER", org("ORG-T11B"));
		// STATUS 2 and the ORG_CODE passed in the TableData are what a commit leaves on the
		// instance.
		Map row = row("select STATUS, ORG_CODE from WF_INSTANCE where INSTANCE_ID = ?", apply);
		assertEquals("2 ORG-T11A", row.get("STATUS") + " " + row.get("ORG_CODE"));
		row = row("select STATUS, ORG_CODE from WF_INSTANCE where INSTANCE_ID = ?", voucher);
		assertEquals("2 ORG-T11B", row.get("STATUS") + " " + row.get("ORG_CODE"));
		try {
			// A second commit of a finished instance is refused with a BusinessException naming
			// the instance.
			new WFPub().wfNewCommit(apply, "AM_BPAE", "AM_APPLY", org("ORG-T11A"));
			fail("committed twice");
		} catch (BusinessException e) {
			assertEquals("workflow instance " + apply + " is already at its end", e.getMessage());
		}
	}
}
