/*
 * Seeds four imported income rows and four BI balances, posts the row ids as BillInfo elements to
 * cpIncomeImpCheckAction and checks the reply text. The reply names company and fund for rows with
 * no balance and for rows whose balance is too small; after the ~!@#$ marker it lists short rows,
 * then row;balance matches joined by ',', then rows with no balance, the three sections separated
 * by '|'.
 */
package com.gartetia.gk.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** cpIncomeImpCheckAction: imported income rows against the BI balances of their company and fund. */
public class CpIncomeImpCheckActionTest extends GkTestSupport {

	@Before
	public void rowsAndBalances() {
		update("delete from CP_INCOME_IMP where IMP_RECORD_ID like 'CHK-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID like 'CHK-%'");
		String income = "insert into CP_INCOME_IMP (IMP_RECORD_ID, ND, CO_CODE, FUND_CODE, IMP_MONEY1, IMP_MONEY2)"
				+ " values (?, 2026, ?, ?, ?, ?)";
		// CHK-1 (1000 and 200) meets CHK-B1 (2000 with 300 CP_MONEY); CHK-2's 500 exceeds CHK-B2's
		// 400; CHK-3 has no balance for company CHK3; CHK-4's 60.5 + 9.5 = 70 exceeds either CHK4
		// balance (50, 30) alone but not both together.
		update(income, "CHK-1", "CHK1", "0101", 1000, 200);
		update(income, "CHK-2", "CHK2", "0102", 500, 0);
		update(income, "CHK-3", "CHK3", "0101", 80, 0);
		update(income, "CHK-4", "CHK4", "0102", 60.5, 9.5);
		String balance = "insert into BI_BALANCE (BI_BALANCE_ID, ND, CO_CODE, FUND_CODE, BI_MONEY, CP_MONEY)"
				+ " values (?, 2026, ?, ?, ?, ?)";
		update(balance, "CHK-B1", "CHK1", "0101", 2000, 300);
		update(balance, "CHK-B2", "CHK2", "0102", 400, 0);
		update(balance, "CHK-B3", "CHK4", "0102", 50, 0);
		update(balance, "CHK-B4", "CHK4", "0102", 30, 0);
	}

	@Test
	public void sortsRowsIntoEnoughShortAndNoBalance() throws Exception {
		String body = post("cpIncomeImpCheckAction", "data", "<x><BillInfo billId=\"CHK-1\"/><BillInfo billId=\"CHK-2\"/>"
				+ "<BillInfo billId=\"CHK-3\"/><BillInfo billId=\"CHK-4\"/></x>");
		assertTrue(body, body.startsWith("<return success=\"true\">")
				&& body.contains("CO_CODE为CHK3 FUND_CODE为0101的单据没有找到要核销的指标")
				&& body.contains("CO_CODE为CHK2 FUND_CODE为0102的单据要核销的指标余额不足"));
		// CHK-4 is matched to both of its balances, joined by '@' with CHK-B4 first.
		assertTrue(body, body.contains("~!@#$CHK-2|CHK-1;CHK-B1,CHK-4;CHK-B4@CHK-B3|CHK-3</message>"));
	}

	@Test
	public void passesWhenEveryRowHasEnough() throws Exception {
		String body = post("cpIncomeImpCheckAction", "data", "<x><BillInfo billId=\"CHK-1\"/></x>");
		// With one passing row the short and no-balance sections are empty around the single
		// match.
		assertEquals("<return success=\"true\"><message>检查通过！~!@#$|CHK-1;CHK-B1|</message></return>", body);
	}
}
