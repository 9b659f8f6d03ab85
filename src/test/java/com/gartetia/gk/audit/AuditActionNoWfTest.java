/*
 * Checks that auditActionNoWf sets the given auditor, date and status on only the AM_APPLY ids
 * listed in applyId. It also checks that an unreadable auditdate leaves the rows as they were. The
 * @Before method rebuilds three applications, WF-NW-1 to WF-NW-3, with status '0'.
 */
package com.gartetia.gk.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** auditActionNoWf: the listed AM_APPLY rows are audited without a workflow; a bad date is refused. */
public class AuditActionNoWfTest extends GkTestSupport {

	@Before
	public void threeApplications() {
		update("delete from AM_APPLY where AM_APPLY_ID like 'WF-NW-%'");
		for (int i = 1; i <= 3; i++) {
			update("insert into AM_APPLY (AM_APPLY_ID, A_STATUS_CODE, IS_VALID, ND) values (?, '0', '1', 2026)", "WF-NW-" + i);
		}
	}

	@Test
	public void auditsTheListedApplicationsOnly() throws Exception {
		// WF-NW-2 is not listed, so its status must stay '0'. The two listed rows get auditor U02,
		// date 2026-03-20 and status '3'.
		String body = post("auditActionNoWf", "auditor", "U02", "auditdate", "2026-03-20", "applyId", "WF-NW-1,WF-NW-3");
		assertTrue(body, body.contains("success=\"true\""));
		assertEquals("2", num("select count(*) from AM_APPLY where AM_APPLY_ID in ('WF-NW-1', 'WF-NW-3')"
				+ " and AUDITOR_ID = 'U02' and A_DATE = date '2026-03-20' and A_STATUS_CODE = '3'"));
		assertEquals("0", value("select A_STATUS_CODE from AM_APPLY where AM_APPLY_ID = 'WF-NW-2'"));
	}

	@Test
	public void refusesADateItCannotRead() throws Exception {
		// '20.03' is not a full date. The reply carries success false, and WF-NW-1 keeps status
		// '0'.
		String body = post("auditActionNoWf", "auditor", "U02", "auditdate", "20.03", "applyId", "WF-NW-1");
		assertTrue(body, body.contains("success=\"false\""));
		assertEquals("0", value("select A_STATUS_CODE from AM_APPLY where AM_APPLY_ID = 'WF-NW-1'"));
	}
}
