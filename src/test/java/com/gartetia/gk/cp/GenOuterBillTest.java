/*
 * Calls the genOuterBill bean from ApplusContext: insertMomBill takes a positional string array
 * and returns 1 for each bill written here, and updateTable sets IS_OUTER_BAL to 'Y' on the rows
 * whose ids it is given. Each test first recreates the default accounts of companies G61 and G62,
 * which insertMomBill copies onto the bills.
 */
package com.gartetia.gk.cp;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gp.context.ApplusContext;

/** genOuterBill: bank reconciliation bills (MOM_BILL) committed to their workflow, and reconciled marks. */
public class GenOuterBillTest extends GkTestSupport {

	@Before
	public void accounts() {
		update("delete from MOM_BILL where CO_CODE like 'G6%'");
		update("delete from MA_CO_ACC where CO_CODE like 'G6%'");
		// The IS_DEFAULT flags differ in case, 'y' and 'Y', and both accounts still reach their
		// bills.
		update("insert into MA_CO_ACC (ND, CO_CODE, ACCOUNT_ID, IS_DEFAULT) values (2026, 'G61', 'ACC-61', 'y'), (2026, 'G62', 'ACC-62', 'Y')");
	}

	private GenOuterBill api() {
		return (GenOuterBill) ApplusContext.getBean("genOuterBill");
	}

	@Test
	public void makesAndCommitsAPaidOutAndAnAllocatedBill() throws Exception {
		// A ZC array has 18 fields and a BB array 13, with the bill type always first.
		assertEquals(1, api().insertMomBill(new String[] { "ZC", "350.5", "PA61", "PB61", "payer", "CHK-9", "G61", "RA01", "RB01",
				"payee", "2026", "U01", "01", "3", "V-77", "2026-03-15", "ORG1", "POS1" }));
		assertEquals(1, api().insertMomBill(new String[] { "BB", "90", "6222062", "B01", "Unit Two", "G62", "2026", "U01", "3",
				"PCB-5", "2026-03-16", "ORG1", "POS1" }));
		// The ZC bill takes its company's default account, TRANS_TYPE '-', SOURCE_SYS CP and
		// SOURCE_NO from the array, and its instance under MOM_BILL_ZC reaches STATUS 2.
		assertEquals("350.5|ACC-61|PA61|RA01|-|CP|V-77|3|2", row("select m.JS_AMT || '|' || m.ACCOUNT_ID || '|' || m.BF_ACCOUNT"
				+ " || '|' || m.DF_ACCOUNT || '|' || m.TRANS_TYPE || '|' || m.SOURCE_SYS || '|' || m.SOURCE_NO || '|' || m.A_STATUS_CODE"
				+ " || '|' || i.STATUS R from MOM_BILL m join WF_INSTANCE i on i.INSTANCE_ID = m.PROCESS_INST_ID"
				+ " where m.CO_CODE = 'G61' and m.BILL_TYPE = 'ZC' and i.COMPO_ID = 'MOM_BILL_ZC'").get("R"));
		// The BB bill is a '+' with SOURCE_SYS BB; replacing '.0|' turns the amount 90.0 into 90
		// for the compare.
		assertEquals("90|ACC-62|+|BB|PCB-5|2026-03-16 00:00:00|2", row("select m.JS_AMT || '|' || m.ACCOUNT_ID || '|' || m.TRANS_TYPE"
				+ " || '|' || m.SOURCE_SYS || '|' || m.SOURCE_NO || '|' || m.TRANS_DATE || '|' || i.STATUS R from MOM_BILL m"
				+ " join WF_INSTANCE i on i.INSTANCE_ID = m.PROCESS_INST_ID where m.CO_CODE = 'G62' and m.BILL_TYPE = 'BB'").get("R")
				.toString().replace(".0|", "|"));
	}

	@Test
	public void marksVouchersAndPlanBillsReconciled() throws Exception {
		update("delete from CP_VOUCHER where CP_VOUCHER_ID like 'GO-%'");
		update("delete from CP_PLAN_CO_BILL where PLAN_CO_BILL_ID like 'GO-%'");
		update("insert into CP_VOUCHER (CP_VOUCHER_ID) values ('GO-V1'), ('GO-V2'), ('GO-V3')");
		update("insert into CP_PLAN_CO_BILL (PLAN_CO_BILL_ID, ND) values ('GO-P1', 2026)");
		// Voucher ids go in already quoted and comma-joined, the plan bill id bare; GO-V2 is left
		// unmarked.
		assertEquals("success", api().updateTable("CP_VOUCHER", "'GO-V1','GO-V3'"));
		assertEquals("success", api().updateTable("CP_PLAN_CO_BILL", "GO-P1"));
		assertEquals("GO-V1,GO-V3", value("select listagg(CP_VOUCHER_ID, ',') within group (order by CP_VOUCHER_ID) from CP_VOUCHER"
				+ " where CP_VOUCHER_ID like 'GO-%' and IS_OUTER_BAL = 'Y'"));
		assertEquals("Y", row("select IS_OUTER_BAL from CP_PLAN_CO_BILL where PLAN_CO_BILL_ID = 'GO-P1'").get("IS_OUTER_BAL"));
	}
}
