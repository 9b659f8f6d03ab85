/*
 * Sets up four import records and posts them to gkImportAction, which makes CP_APPLY bills from
 * them. cleanUp runs both before and after each test, so the option row and the GI rows never
 * outlive a test. The option in AS_OPTION changes what a record turns into. Replies list the
 * records that were not made and the new bill ids.
 */
package com.gartetia.gk.gkaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** gkImportAction: bills made from imported payout records by SP_GK_GENDATA. */
public class GkImportActionTest extends GkTestSupport {

	/**
	 * The AS_OPTION row that the chain test sets and cleanUp removes.
	 */
	private static final String CHAIN_OPTION = "OPT_GK_IMP_GENPROCESS_CP_DA_1";

	@Before
	public void records() {
		cleanUp();
		String record = "insert into MA_CP_IMP_RECORD (IMP_RECORD_ID, IMP_TYPE, ND, CO_CODE, FUND_CODE, ORG_CODE, MONEY,"
				+ " REMARK, CREATE_BILL_ID) values (?, '04', 2026, ?, '0101', 'ORG1', ?, ?, ?)";
		// GI-1 to GI-3 have no CREATE_BILL_ID, so each is free to become a bill. GI-4 already
		// names OLD-1.
		update(record, "GI-1", "GI1", 300, "first", null);
		update(record, "GI-2", "GI2", 45.25, "second", null);
		update(record, "GI-3", "GI3", 10, "chain", null);
		update(record, "GI-4", "GI4", 5, "made", "OLD-1");
	}

	@After
	public void cleanUp() {
		update("delete from AS_OPTION where OPT_ID = ?", CHAIN_OPTION);
		update("delete from CP_APPLY where CO_CODE like 'GI%'");
		update("delete from DP_DETAIL where CO_CODE like 'GI%'");
		update("delete from MA_CP_IMP_RECORD where IMP_RECORD_ID like 'GI-%'");
	}

	private String generate(String billIds) throws Exception {
		// Every call asks for CP_APPLY bills on component CP_DA_1 keyed by CP_APPLY_ID. The
		// record's CREATE_BILL_TAB_NAME is set to the table name posted here.
		return post("gkImportAction", "BillIds", billIds, "componamenew", "CP_DA_1", "tablenamenew", "CP_APPLY",
				"primKey", "CP_APPLY_ID");
	}

	@Test
	public void makesAPayApplicationWithItsDraftForEachRecord() throws Exception {
		String body = generate("GI-1,GI-2");
		// The two new ids joined as min,max; the reply must end with them in that order.
		String ids = value("select min(CP_APPLY_ID) || ',' || max(CP_APPLY_ID) from CP_APPLY where CO_CODE in ('GI1', 'GI2')")
				.toString();
		assertTrue(body, body.startsWith("<return success=\"true\">") && body.endsWith("生成单据编号为:\n" + ids
				+ "</message></return>"));
		// Checks that GI-1's bill copies the record's money, fund, org and remark, has U01 as
		// inputor and a CP_DA_1 draft, and that the record points back to the bill.
		assertEquals("300|0101|ORG1|first|U01|CP_DA_1|CP_APPLY", row("select A.CUR_MONEY || '|' || A.FUND_CODE || '|' ||"
				+ " A.ORG_CODE || '|' || A.REMARK || '|' || A.INPUTOR_ID || '|' || D.COMPO_ID || '|' || R.CREATE_BILL_TAB_NAME X"
				+ " from CP_APPLY A join AS_WF_DRAFT D on D.WF_DRAFT_ID = A.PROCESS_INST_ID"
				+ " join MA_CP_IMP_RECORD R on R.CREATE_BILL_ID = A.CP_APPLY_ID where R.IMP_RECORD_ID = 'GI-1'").get("X"));
		// Both bills start with ORG_MONEY equal to their record money: 300 + 45.25.
		assertEquals("345.25", num("select sum(ORG_MONEY) from CP_APPLY where CO_CODE in ('GI1', 'GI2')"));
	}

	@Test
	public void aChainOptionMakesThePlanAndTheApplicationInOneGroup() throws Exception {
		// With '006_015', one record gives a DP_DETAIL plan and a CP_APPLY in one input group.
		// Only the application gets an instance.
		update("insert into AS_OPTION (OPT_ID, OPT_VAL) values (?, '006_015')", CHAIN_OPTION);
		String body = generate("GI-3");
		assertTrue(body, body.contains("未生成:\n\n生成单据编号为:\n"));
		assertEquals("1", num("select count(*) from CP_APPLY A join DP_DETAIL P on P.INPUT_GROUP_ID = A.INPUT_GROUP_ID"
				+ " where A.CO_CODE = 'GI3' and P.CO_CODE = 'GI3' and P.CUR_MONEY = 10 and A.PROCESS_INST_ID is not null"
				+ " and P.PROCESS_INST_ID is null"));
		// '009_011' makes the action refuse GI-1, which is listed as not made, and no bill is
		// written.
		update("update AS_OPTION set OPT_VAL = '009_011' where OPT_ID = ?", CHAIN_OPTION);
		body = generate("GI-1");
		assertTrue(body, body.startsWith("<return success=\"true\">") && body.contains("未生成:\n  GI-1\n"));
		assertEquals("0", num("select count(*) from CP_APPLY where CO_CODE = 'GI1'"));
	}

	@Test
	public void refusesAMissingRecordAndOneThatMadeItsBill() throws Exception {
		// GI-4 already names a bill and GI-NONE has no record. Both are listed as not made, and
		// the reply shows a reason for each.
		String body = generate("GI-4,GI-NONE");
		assertTrue(body, body.contains("import record GI-4 has made its bill already: null OLD-1")
				&& body.contains("import record GI-NONE does not exist") && body.contains("未生成:\n  GI-4  GI-NONE\n"));
		assertEquals("0", num("select count(*) from CP_APPLY where CO_CODE = 'GI4'"));
	}
}
