/*
 * Tests the save action and its configured variants, each posted with a component name and an XML
 * grid of inserted, updated or deleted records. Setup rebuilds the 2026 fund and payout codes and
 * removes rows left on the test balances. It then seeds DPB-SAVE with plan months 500, 300 and
 * 200, and BIB-SAVE with 1000, both on fund 0101 and payout 201. Each test saves, reads the
 * balance column that variant moves, then sends a request that goes past what is left or breaks a
 * code rule. It checks the refusal and that the balance did not move.
 */
package com.gartetia.gk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/**
 * gkSaveAction: pay applications (CP_APPLY) drawn on a DP balance, level-checked; and the other
 * GkSaveAction configurations (BI and DP balance savers, validator sets, the element check).
 */
public class GkSaveActionTest extends GkTestSupport {

	@Before
	public void codesAndBalance() {
		// The codes are rebuilt for each test so the level and element checks see exactly 01 above
		// 0101, and 0102 beside 0101, for 2026.
		update("delete from MA_CP_FUND where ND = 2026");
		update("insert into MA_CP_FUND (ND, FUND_CODE, FUND_NAME) values (2026, '01', 'general')");
		update("insert into MA_CP_FUND (ND, FUND_CODE, FUND_NAME) values (2026, '0101', 'general budget')");
		update("insert into MA_CP_FUND (ND, FUND_CODE, FUND_NAME) values (2026, '0102', 'other budget')");
		update("delete from MA_CP_PAYOUT where ND = 2026");
		update("insert into MA_CP_PAYOUT (ND, PAYOUT_CODE, PAYOUT_NAME) values (2026, '201', 'office')");
		// Rows that point at the test balances are deleted before the balances themselves are
		// reset.
		update("delete from CP_APPLY where DP_BALANCE_ID = 'DPB-SAVE' or BI_BALANCE_ID = 'BIB-SAVE'");
		update("delete from AM_APPLY where DP_BALANCE_ID = 'DPB-SAVE' or BI_BALANCE_ID = 'BIB-SAVE'");
		update("delete from BI_TRACK where ORIGIN_BALANCE_ID = 'BIB-SAVE'");
		update("delete from DP_DETAIL where BI_BALANCE_ID = 'BIB-SAVE' or REMARK = 'SAVE-NBI'");
		update("delete from CP_VOUCHER where CP_VOUCHER_ID = 'CPV-SAVE'");
		update("delete from DP_BALANCE where DP_BALANCE_ID = 'DPB-SAVE'");
		update("insert into DP_BALANCE (DP_BALANCE_ID, ND, FUND_CODE, PAYOUT_CODE, DP_MONEY1, DP_MONEY2, DP_MONEY3)"
				+ " values ('DPB-SAVE', 2026, '0101', '201', 500, 300, 200)");
		update("delete from BI_BALANCE where BI_BALANCE_ID = 'BIB-SAVE'");
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, FUND_CODE, PAYOUT_CODE, BI_MONEY)"
				+ " values ('BIB-SAVE', 2026, '0101', '201', 1000)");
	}

	/**
	 * Builds a CP_APPLY insert by hand, always on DPB-SAVE with payout 201 and status '0'; calls
	 * with four arguments use the other record form, which takes an action, comma-separated fields
	 * and old values.
	 */
	private static String record(String rowId, String fund, String money) {
		return "<record action=\"insert\" rowid=\"" + rowId + "\"><newvalue><CP_APPLY_ID>*</CP_APPLY_ID>"
				+ "<DP_BALANCE_ID>DPB-SAVE</DP_BALANCE_ID><FUND_CODE>" + fund + "</FUND_CODE>"
				+ "<PAYOUT_CODE>201</PAYOUT_CODE><CUR_MONEY>" + money + "</CUR_MONEY><ORG_MONEY>" + money
				+ "</ORG_MONEY><PROC_DATE>2026-03-15</PROC_DATE><ND>2026</ND><CO_CODE>001</CO_CODE>"
				+ "<A_STATUS_CODE>0</A_STATUS_CODE></newvalue></record>";
	}

	/** A new bill row: its key numbered, on the given balance column and id, fund, money and extra fields. */
	private static String bill(String rowId, String key, String balance, String fund, String money, String extra) {
		// key=* asks the save to number the key; balance is a whole column=value pair, and extra
		// must start with a comma when given, as in ",PRE_MONTH=2".
		return record("insert", rowId, key + "=*," + balance + ",FUND_CODE=" + fund + ",PAYOUT_CODE=201,CUR_MONEY="
				+ money + ",ORG_MONEY=" + money + ",PROC_DATE=2026-03-15,ND=2026" + extra, "");
	}

	private static boolean refused(String body, String text) {
		// A refusal is recognised by the return element opening the body and the expected text
		// inside it.
		return body.startsWith("<return success=\"false\">") && body.contains(text);
	}

	@Test
	public void savesTwoApplicationsAndLowersTheBalance() throws Exception {
		String body = post("gkSaveAction", "componame", "CP_APPLY", "data",
				"<data><table name=\"CP_APPLY\">" + record("1", "0101", "300") + record("2", "0101", "600.50")
						+ "</table></data>");
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		assertEquals("2", num("select count(*) from CP_APPLY where DP_BALANCE_ID = 'DPB-SAVE'"
				+ " and PROCESS_INST_ID is not null and CP_APPLY_ID is not null"));
		// CP_MONEY is the sum of both applications, 300 + 600.50 = 900.5.
		assertEquals("900.5", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-SAVE'"));
		// A draft must exist for the highest process instance on DPB-SAVE, which shows the save
		// opened a workflow draft for its bills.
		assertNotNull(value("select WF_DRAFT_ID from AS_WF_DRAFT where WF_DRAFT_ID ="
				+ " (select max(PROCESS_INST_ID) from CP_APPLY where DP_BALANCE_ID = 'DPB-SAVE')"));
	}

	@Test
	public void refusesACodeAboveTheControlLevelAndSavesNothing() throws Exception {
		String body = post("gkSaveAction", "componame", "CP_APPLY", "data",
				"<data><table name=\"CP_APPLY\">" + record("1", "0101", "10") + record("2", "01", "10")
						+ "</table></data>");
		// Fund 01 sits above 0101 in the code table, so row 2 is refused with FUND_CODE and its
		// rowid, and row 1 is not saved either.
		assertTrue(body, body.startsWith("<return success=\"false\">") && body.contains("FUND_CODE")
				&& body.contains("rowid value=\"2\""));
		assertEquals("0", num("select count(*) from CP_APPLY where DP_BALANCE_ID = 'DPB-SAVE'"));
		assertEquals("0", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-SAVE'"));
		// the refused rows do not stay behind for the next check
		body = post("gkSaveAction", "componame", "CP_APPLY", "data", grid("CP_APPLY", record("2", "0101", "10")));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
	}

	@Test
	public void editingAndDeletingGiveTheBalanceBack() throws Exception {
		post("gkSaveAction", "componame", "CP_APPLY", "data", grid("CP_APPLY", record("1", "0101", "300"),
				record("2", "0101", "200")));
		// 300 + 200 = 500 is drawn before the edit.
		assertEquals("500", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-SAVE'"));
		Object first = value("select CP_APPLY_ID from CP_APPLY where DP_BALANCE_ID = 'DPB-SAVE' and CUR_MONEY = 300");
		Object second = value("select CP_APPLY_ID from CP_APPLY where DP_BALANCE_ID = 'DPB-SAVE' and CUR_MONEY = 200");
		// The update and the delete carry old values holding the previous money and the balance it
		// was drawn on.
		String old = ",DP_BALANCE_ID=DPB-SAVE,DP_CD_USE_MONEY=0";
		String body = post("gkSaveAction", "componame", "CP_APPLY", "data", grid("CP_APPLY",
				record("update", "1", "CP_APPLY_ID=" + first + ",DP_BALANCE_ID=DPB-SAVE,FUND_CODE=0101,PAYOUT_CODE=201,"
						+ "CUR_MONEY=350,PROC_DATE=2026-03-15", "CP_APPLY_ID=" + first + ",CUR_MONEY=300" + old),
				record("delete", "2", "", "CP_APPLY_ID=" + second + ",CUR_MONEY=200" + old)));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		// 500 - 300 + 350 for the edit, then - 200 for the delete, gives 350.
		assertEquals("350", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-SAVE'"));
		assertEquals("350", num("select sum(CUR_MONEY) from CP_APPLY where DP_BALANCE_ID = 'DPB-SAVE'"));
	}

	@Test
	public void refusesWhatTheBalanceDoesNotCover() throws Exception {
		// The plan total is 500 + 300 + 200 = 1000, and this first save of 600 leaves 400.
		post("gkSaveAction", "componame", "CP_APPLY", "data", grid("CP_APPLY", record("1", "0101", "600")));
		String body = post("gkSaveAction", "componame", "CP_APPLY", "data", grid("CP_APPLY", record("1", "0101", "300"),
				record("2", "0101", "101")));
		// 300 + 101 = 401 is over the 400 left, so the whole request is refused and its row of 300
		// is not kept either.
		assertTrue(body, refused(body, "error type=\"balance\"") && body.contains("balance=\"400.0\""));
		assertEquals("600", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-SAVE'"));
		assertEquals("1", num("select count(*) from CP_APPLY where DP_BALANCE_ID = 'DPB-SAVE'"));
	}

	@Test
	public void refusesABillNotUnderTheElementsOfItsBalanceAndKeepsNothing() throws Exception {
		// 0102 sits beside the balance's 0101, not under it, so the second row breaks the element
		// check.
		String body = post("gkSaveAction", "componame", "CP_APPLY", "data", grid("CP_APPLY", record("1", "0101", "10"),
				record("2", "0102", "20")));
		// The message names the row's code, the balance's code and the balance table and id, and
		// the valid first row is not kept.
		assertTrue(body, body.endsWith("FUND_CODE 0102 is not under 0101 of DP_BALANCE DPB-SAVE.</message></return>"));
		assertEquals("0", num("select count(*) from CP_APPLY where DP_BALANCE_ID = 'DPB-SAVE'"));
		assertEquals("0", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-SAVE'"));
	}

	@Test
	public void payApplicationsOnABiBalanceMayOnlyExtendItsFundCode() throws Exception {
		String bi = "BI_BALANCE_ID=BIB-SAVE";
		// This variant draws on BIB-SAVE's CP_MONEY: 400 + 350 = 750.
		String body = post("gkSaveActionCpApplyBi", "componame", "CP_DA_2", "data", grid("CP_APPLY",
				bill("1", "CP_APPLY_ID", bi, "0101", "400", ""), bill("2", "CP_APPLY_ID", bi, "0101", "350", "")));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		assertEquals("750", num("select CP_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BIB-SAVE'"));
		body = post("gkSaveActionCpApplyBi", "componame", "CP_DA_2", "data", grid("CP_APPLY",
				bill("1", "CP_APPLY_ID", bi, "0101", "251", "")));
		// 1000 - 750 = 250 is left, so 251 is refused.
		assertTrue(body, refused(body, "balance=\"250.0\""));
		body = post("gkSaveActionCpApplyBi", "componame", "CP_DA_2", "data", grid("CP_APPLY",
				bill("1", "CP_APPLY_ID", bi, "0102", "1", "")));
		// 0102 does not extend the balance's 0101, so the row is refused on FUND_CODE.
		assertTrue(body, refused(body, "<random>") && body.contains("value=\"FUND_CODE\""));
		assertEquals("750", num("select CP_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BIB-SAVE'"));
	}

	@Test
	public void allocationsOnBiCountAgainstAuditedAllocationsOnly() throws Exception {
		String bi = "BI_BALANCE_ID=BIB-SAVE";
		// With CAM_MONEY at 100 the limit is 1000 - 100 = 900, so the first 600 + 300 passes, and
		// a later 901 is refused with 900.0 although AM_MONEY already holds 900.
		update("update BI_BALANCE set CAM_MONEY = 100 where BI_BALANCE_ID = 'BIB-SAVE'");
		String body = post("gkSaveActionAmApply", "componame", "AM_BPAE", "data", grid("AM_APPLY",
				bill("1", "AM_APPLY_ID", bi, "0101", "600", ""), bill("2", "AM_APPLY_ID", bi, "0101", "300", "")));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		body = post("gkSaveActionAmApply", "componame", "AM_BPAE", "data", grid("AM_APPLY",
				bill("1", "AM_APPLY_ID", bi, "0101", "901", "")));
		assertTrue(body, refused(body, "balance=\"900.0\""));
		// AM_MONEY still holds the 900 saved, and the refused request added nothing.
		assertEquals("900", num("select AM_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BIB-SAVE'"));
	}

	@Test
	public void allocationsOnDpCountThePlanUpToTheirMonth() throws Exception {
		String dp = "DP_BALANCE_ID=DPB-SAVE";
		// PRE_MONTH 2 counts plan months one and two, 500 + 300 = 800, which these two rows use
		// up.
		String body = post("gkSaveActionAmApplyDp", "componame", "AM_PPAE", "data", grid("AM_APPLY",
				bill("1", "AM_APPLY_ID", dp, "0101", "500", ",PRE_MONTH=2"),
				bill("2", "AM_APPLY_ID", dp, "0101", "300", ",PRE_MONTH=2")));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		body = post("gkSaveActionAmApplyDp", "componame", "AM_PPAE", "data", grid("AM_APPLY",
				bill("1", "AM_APPLY_ID", dp, "0101", "1", ",PRE_MONTH=2")));
		// Nothing of the first two months is left, so even 1 is refused with 0.0.
		assertTrue(body, refused(body, "balance=\"0.0\""));
		body = post("gkSaveActionAmApplyDp", "componame", "AM_PPAE", "data", grid("AM_APPLY",
				bill("1", "AM_APPLY_ID", dp, "0101", "200", ",PRE_MONTH=3")));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		// against audited allocations only: the whole plan to March less CAM_MONEY
		update("update DP_BALANCE set CAM_MONEY = 600 where DP_BALANCE_ID = 'DPB-SAVE'");
		// With CAM_MONEY at 600 the plan to March gives 1000 - 600 = 400, so 401 is refused and
		// 400 passes, even though AM_MONEY already holds 1000.
		body = post("gkSaveActionAmApplyDpCam", "componame", "AM_PPAE", "data", grid("AM_APPLY",
				bill("1", "AM_APPLY_ID", dp, "0101", "401", ",PRE_MONTH=3")));
		assertTrue(body, refused(body, "balance=\"400.0\""));
		body = post("gkSaveActionAmApplyDpCam", "componame", "AM_PPAE", "data", grid("AM_APPLY",
				bill("1", "AM_APPLY_ID", dp, "0101", "400", ",PRE_MONTH=3")));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		// AM_MONEY sums every allocation saved: 500 + 300 + 200 + 400 = 1400.
		assertEquals("1400", num("select AM_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-SAVE'"));
	}

	@Test
	public void budgetTracksAreCheckedAgainstTheirOriginBalance() throws Exception {
		String origin = "ORIGIN_BALANCE_ID=BIB-SAVE";
		// Tracks point through ORIGIN_BALANCE_ID and raise its BI_ASSIGN_MONEY: 200 + 150 = 350.
		String body = post("gkSaveActionBiTrack", "componame", "BI_TBI_XXX", "data", grid("BI_TRACK",
				bill("1", "BI_TRACK_ID", origin, "0101", "200", ""), bill("2", "BI_TRACK_ID", origin, "0101", "150", "")));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		assertEquals("350", num("select BI_ASSIGN_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BIB-SAVE'"));
		body = post("gkSaveActionBiTrack", "componame", "BI_TBI_XXX", "data", grid("BI_TRACK",
				bill("1", "BI_TRACK_ID", origin, "0101", "1", ""), bill("2", "BI_TRACK_ID", origin, "0102", "1", "")));
		// Row 2's fund 0102 is refused and the error names ROW_ID 2.
		assertTrue(body, refused(body, "<random>") && body.contains("name=\"ROW_ID\" value=\"2\""));
		body = post("gkSaveActionBiTrack", "componame", "BI_TBI_XXX", "data", grid("BI_TRACK",
				bill("1", "BI_TRACK_ID", origin, "0101", "651", "")));
		// 1000 - 350 = 650 is left, so 651 is refused.
		assertTrue(body, refused(body, "balance=\"650.0\""));
		// Neither refused request kept a track, so the count is still 2.
		assertEquals("2", num("select count(*) from BI_TRACK where ORIGIN_BALANCE_ID = 'BIB-SAVE'"));
	}

	@Test
	public void paymentPlansLowerTheirBiBalanceUnlessNotControlled() throws Exception {
		String bi = "BI_BALANCE_ID=BIB-SAVE";
		// Plan details on BIB-SAVE raise its DP_MONEY: 700 + 300 = 1000, the whole BI_MONEY, so a
		// further 1 is refused with 0.0.
		String body = post("gkSaveActionDpDetail", "componame", "DP_EDIT_XX", "data", grid("DP_DETAIL",
				bill("1", "DP_DETAIL_ID", bi, "0101", "700", ""), bill("2", "DP_DETAIL_ID", bi, "0101", "300", "")));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		assertEquals("1000", num("select DP_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BIB-SAVE'"));
		body = post("gkSaveActionDpDetail", "componame", "DP_EDIT_XX", "data", grid("DP_DETAIL",
				bill("1", "DP_DETAIL_ID", bi, "0101", "1", "")));
		assertTrue(body, refused(body, "balance=\"0.0\""));
		// The not-controlled variant saves rows with no balance id, 5000 and fund 0102 alike, and
		// REMARK only marks them for cleanup; BIB-SAVE stays at 1000.
		body = post("gkSaveActionDpNbi", "componame", "DP_NBI_EDIT", "data", grid("DP_DETAIL",
				bill("1", "DP_DETAIL_ID", "REMARK=SAVE-NBI", "0101", "5000", ""),
				bill("2", "DP_DETAIL_ID", "REMARK=SAVE-NBI", "0102", "10", "")));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		assertEquals("2", num("select count(*) from DP_DETAIL where REMARK = 'SAVE-NBI'"));
		assertEquals("1000", num("select DP_MONEY from BI_BALANCE where BI_BALANCE_ID = 'BIB-SAVE'"));
	}

	@Test
	public void anEditedPaymentVoucherMovesItsBalanceByTheDifference() throws Exception {
		// The voucher starts at 40 on DPB-SAVE, and CP_MONEY is set to 40 to match it.
		update("insert into CP_VOUCHER (CP_VOUCHER_ID, PROCESS_INST_ID, DP_BALANCE_ID, FUND_CODE, PAYOUT_CODE, CUR_MONEY,"
				+ " ORG_MONEY, DP_CD_USE_MONEY, PROC_DATE, ND) values ('CPV-SAVE', 990001, 'DPB-SAVE', '0101', '201', 40, 40,"
				+ " 0, DATE '2026-03-15', 2026)");
		update("update DP_BALANCE set CP_MONEY = 40 where DP_BALANCE_ID = 'DPB-SAVE'");
		// Raising CUR_MONEY from 40 to 100 moves CP_MONEY by the difference of 60: 40 + 60 = 100.
		String body = post("gkSaveActionCpVoucher", "componame", "CP_DV", "data", grid("CP_VOUCHER", record("update", "1",
				"CP_VOUCHER_ID=CPV-SAVE,PROCESS_INST_ID=990001,CUR_MONEY=100", "CP_VOUCHER_ID=CPV-SAVE,CUR_MONEY=40")));
		assertTrue(body, body.startsWith("<message><info success=\"true\"/>"));
		assertEquals("100", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-SAVE'"));
		// 1000 - 100 = 900 is left, and the difference 1001 - 100 = 901 does not fit, so the
		// update is refused with the expected message.
		body = post("gkSaveActionCpVoucher", "componame", "CP_DV", "data", grid("CP_VOUCHER", record("update", "1",
				"CP_VOUCHER_ID=CPV-SAVE,PROCESS_INST_ID=990001,CUR_MONEY=1001", "CP_VOUCHER_ID=CPV-SAVE,CUR_MONEY=100")));
		assertTrue(body, refused(body, "余额不足"));
		// Neither the voucher nor the balance moved on refusal.
		assertEquals("100", num("select CUR_MONEY from CP_VOUCHER where CP_VOUCHER_ID = 'CPV-SAVE'"));
		assertEquals("100", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = 'DPB-SAVE'"));
	}
}
