/*
 * Runs three stored-procedure actions against Java procedures that the @Before method registers
 * with create alias. Each procedure only writes its name and arguments into SPR_LOG. Since SPR_LOG
 * is emptied before every test, log() shows exactly the calls that test caused, so each assertion
 * checks the arguments the action passed.
 */
package com.gartetia.gk.gkaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/**
 * The actions that run a stored procedure named in the request (gkExecSpAction, gkCommonExecSp,
 * gkExeSPForTempTable), shown with procedures made here that log their arguments in SPR_LOG.
 */
public class SpRunnerTest extends GkTestSupport {

	@Before
	public void procedures() {
		update("create table if not exists SPR_LOG (SP VARCHAR(20), ARGS VARCHAR(500))");
		update("delete from SPR_LOG");
		// SPR_SEND throws for any bill id starting with BAD, which drives the action's per-bill
		// failure path.
		update("create alias if not exists SPR_SEND as $$ void send(java.sql.Connection conn, String AG_BILLID,"
				+ " String AG_BILL_TYPE, String AG_ND, String AG_SEND_DATE, String AG_OPERATOR) throws java.sql.SQLException {"
				+ " if (AG_BILLID.startsWith(\"BAD\")) throw new java.sql.SQLException(\"bill \" + AG_BILLID + \" refused\");"
				+ " conn.createStatement().executeUpdate(\"insert into SPR_LOG values ('SEND', '\" + AG_BILLID + \" \""
				+ " + AG_BILL_TYPE + \" \" + AG_ND + \" \" + AG_SEND_DATE + \" \" + AG_OPERATOR + \"')\"); } $$");
		update("create alias if not exists SPR_COMMON as $$ void common(java.sql.Connection conn, String KEYVALUE,"
				+ " String UPDATEVALUE) throws java.sql.SQLException { conn.createStatement().executeUpdate("
				+ "\"insert into SPR_LOG values ('COMMON', '\" + KEYVALUE + \" \" + UPDATEVALUE + \"')\"); } $$");
		update("create alias if not exists SPR_TEMP as $$ void temp(java.sql.Connection conn, String TRX_CODE,"
				+ " String BILL_NO, String BANK_ID, String FISCAL, String FISPERD, String OPERATOR, String TRANS_TYPE,"
				+ " String PK_NAME, String TABLE_NAME) throws java.sql.SQLException { conn.createStatement().executeUpdate("
				+ "\"insert into SPR_LOG values ('TEMP', '\" + TRX_CODE + \" \" + BILL_NO + \" \" + BANK_ID + \" \" + FISCAL"
				+ " + \" \" + FISPERD + \" \" + OPERATOR + \" \" + TRANS_TYPE + \" \" + PK_NAME + \" \" + TABLE_NAME + \"')\"); } $$");
	}

	private String log() {
		// Ordering by SP and ARGS keeps the text the same whatever order the calls ran in. listagg
		// over no rows gives null, which is answered as an empty string.
		Object args = value("select listagg(SP || ':' || ARGS, ';') within group (order by SP, ARGS) from SPR_LOG");
		return args == null ? "" : args.toString();
	}

	@Test
	public void gkExecSpActionRunsTheProcedureForEachBillAndListsTheFailedOnes() throws Exception {
		// Only BillIds and BILL_TYPE come from the request. The log also shows year 2026, date
		// 2026-03-15 and operator U01, which the action supplies itself, and one call per bill.
		String body = post("gkExecSpAction", "BillIds", "B1,B2", "FuncName", "SPR_SEND", "BILL_TYPE", "018");
		assertTrue(body, body.contains("发送的单据编号为:\nB1,B2\n"));
		assertEquals("SEND:B1 018 2026 2026-03-15 U01;SEND:B2 018 2026 2026-03-15 U01", log());
		// BAD1 and BAD4 fail while B3 goes through. The answer lists B3 as sent, carries BAD4's
		// error text and ends with both failed ids, so a failure does not stop the later bills.
		body = post("gkExecSpAction", "BillIds", "BAD1,B3,BAD4", "FuncName", "SPR_SEND", "BILL_TYPE", "018");
		assertTrue(body, body.contains("发送的单据编号为:\nB3\n") && body.contains("bill BAD4 refused")
				&& body.endsWith("未生成:\nBAD1,BAD4</message></return>"));
	}

	@Test
	public void gkCommonExecSpRunsTheProcedureOnceAndAnswersItsMessageOrError() throws Exception {
		// Unlike gkExecSpAction, the whole BillIds string K1,K2 goes to one call as KEYVALUE, and
		// retMessage becomes the success message.
		String body = post("gkCommonExecSp", "BillIds", "K1,K2", "SPNAME", "SPR_COMMON", "UPDATEVALUE", "150.5",
				"retMessage", "done");
		assertEquals("<return success=\"true\"><message>done</message></return>", body);
		assertEquals("COMMON:K1,K2 150.5", log());
		body = post("gkCommonExecSp", "BillIds", "K1", "SPNAME", "SPR_NONE", "UPDATEVALUE", "1");
		assertTrue(body, body.contains("stored procedure SPR_NONE does not exist"));
	}

	@Test
	public void gkExeSPForTempTableRunsTheProcedureWithTheTempTableParameters() throws Exception {
		// The request names TRANSTYPE while the procedure's argument is TRANS_TYPE; the log shows
		// the action passes it across.
		String body = post("gkExeSPForTempTable", "TRX_CODE", "T01", "BILL_NO", "N1", "BANK_ID", "BK1", "FISCAL", "2026",
				"FISPERD", "3", "OPERATOR", "U01", "TRANSTYPE", "1", "PK_NAME", "ID", "TABLE_NAME", "TMP_X", "SP_NAME",
				"SPR_TEMP");
		assertEquals("<return success=\"true\"><message>保存成功</message></return>", body);
		assertEquals("TEMP:T01 N1 BK1 2026 3 U01 1 ID TMP_X", log());
		body = post("gkExeSPForTempTable", "TRX_CODE", "T01", "SP_NAME", "SPR_NONE");
		assertEquals("<return success=\"false\"><message>stored procedure SPR_NONE does not exist</message></return>", body);
	}
}
