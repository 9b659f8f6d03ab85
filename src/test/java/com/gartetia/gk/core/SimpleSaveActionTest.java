/*
 * Posts grids of CP_VOUCHER records to simpleSaveAction under component CP_DV and checks both the
 * vouchers and the CP_APPLY rows they name. A first save inserts two vouchers and links each
 * application, a repeated insert for an already linked application is refused, and deleting a
 * voucher unlinks its application again.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** simpleSaveAction: payment vouchers saved, then linked to their pay applications (cp/VoucherSaveAction). */
public class SimpleSaveActionTest extends GkTestSupport {

	@Before
	public void applications() {
		// Vouchers go before the applications they point at; SV-1 and SV-2 are then recreated with
		// only id, amount and year.
		update("delete from CP_VOUCHER where CP_APPLY_ID like 'SV-%'");
		update("delete from CP_APPLY where CP_APPLY_ID like 'SV-%'");
		update("insert into CP_APPLY (CP_APPLY_ID, CUR_MONEY, ND) values ('SV-1', 300, 2026)");
		update("insert into CP_APPLY (CP_APPLY_ID, CUR_MONEY, ND) values ('SV-2', 200, 2026)");
	}

	/**
	 * The insert record leaves CP_VOUCHER_ID empty so the save assigns it; the fourth argument,
	 * empty here, is where a delete record passes the existing key.
	 */
	private static String voucher(String rowId, String apply, String money) {
		return record("insert", rowId, "CP_VOUCHER_ID=,CP_APPLY_ID=" + apply + ",CUR_MONEY=" + money + ",ND=2026", "");
	}

	@Test
	public void savesVouchersAndLinksTheirApplicationsOnceEach() throws Exception {
		String body = post("simpleSaveAction", "componame", "CP_DV", "data",
				grid("CP_VOUCHER", voucher("1", "SV-1", "300"), voucher("2", "SV-2", "200")));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		// Each application's CP_VOUCHER_ID must equal the id given to its own voucher, with
		// IS_CREATE_VOU set to '1'.
		assertEquals(value("select CP_VOUCHER_ID from CP_VOUCHER where CP_APPLY_ID = 'SV-1'"),
				value("select CP_VOUCHER_ID from CP_APPLY where CP_APPLY_ID = 'SV-1' and IS_CREATE_VOU = '1'"));
		assertEquals(value("select CP_VOUCHER_ID from CP_VOUCHER where CP_APPLY_ID = 'SV-2'"),
				value("select CP_VOUCHER_ID from CP_APPLY where CP_APPLY_ID = 'SV-2' and IS_CREATE_VOU = '1'"));

		// Another voucher for the already linked SV-1 gets a failure reply, and the voucher count
		// stays at 2.
		body = post("simpleSaveAction", "componame", "CP_DV", "data", grid("CP_VOUCHER", voucher("1", "SV-1", "300")));
		assertTrue(body, body.startsWith("<return success=\"false\">") && body.contains("已被其他用户修改"));
		assertEquals("2", num("select count(*) from CP_VOUCHER where CP_APPLY_ID like 'SV-%'"));

		Object second = value("select CP_VOUCHER_ID from CP_VOUCHER where CP_APPLY_ID = 'SV-2'");
		// The delete record carries the existing voucher id and its application; afterwards SV-2
		// has IS_CREATE_VOU '0' and a null CP_VOUCHER_ID.
		body = post("simpleSaveAction", "componame", "CP_DV", "data", grid("CP_VOUCHER",
				record("delete", "1", "", "CP_VOUCHER_ID=" + second + ",CP_APPLY_ID=SV-2")));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		assertEquals("0", value("select IS_CREATE_VOU from CP_APPLY where CP_APPLY_ID = 'SV-2'"));
		assertNull(value("select CP_VOUCHER_ID from CP_APPLY where CP_APPLY_ID = 'SV-2'"));
	}
}
