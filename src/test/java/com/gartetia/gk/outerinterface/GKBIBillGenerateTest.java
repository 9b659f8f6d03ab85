/*
 * Calls the gkbiBillGenerate bean directly to freeze and unfreeze parts of balance FZ7-B1. Its
 * BI_MONEY of 1000 less CP_MONEY of 300 leaves 700 to freeze. Each success adds a BI_TRACK row,
 * code 401 for a freeze and 402 for an unfreeze. A refused call throws BusinessException and
 * leaves FREEZE_MONEY as it was.
 */
package com.gartetia.gk.outerinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.pubInterface.IBIBillGenerate;

/** gkbiBillGenerate (API): freeze and unfreeze an amount on a BI balance, each logged in BI_TRACK. */
public class GKBIBillGenerateTest extends GkTestSupport {

	@Before
	public void balance() {
		update("delete from BI_TRACK where ORIGIN_BALANCE_ID like 'FZ7-%'");
		update("delete from BI_BALANCE where BI_BALANCE_ID like 'FZ7-%'");
		update("insert into BI_BALANCE (BI_BALANCE_ID, ND, BI_LEVEL, BI_MONEY, CP_MONEY, CO_CODE, FUND_CODE)"
				+ " values ('FZ7-B1', 2025, '03', 1000, 300, 'FZ7001', '0101')");
	}

	private static TableData bill(String money) {
		TableData bill = new TableData();
		bill.setField("BI_BALANCE_ID", "FZ7-B1");
		bill.setField("MONEY", money);
		bill.setField("ND", "2025");
		bill.setField("USER_ID", "U07");
		return bill;
	}

	private IBIBillGenerate api() {
		return (IBIBillGenerate) ApplusContext.getBean("gkbiBillGenerate");
	}

	@Test
	public void freezesTwiceAndLogsEachInTheBillsYear() throws Exception {
		assertEquals("SUCCESS", api().genFreezeBill(bill("400")));
		assertEquals("SUCCESS", api().genFreezeBill(bill("250.5")));
		// 400 + 250.5 = 650.5, held in both FREEZE_MONEY and A_FREEZE_MONEY. The track rows take
		// the bill's ND 2025, its USER_ID, and the balance's company and fund.
		assertEquals("650.5", num("select FREEZE_MONEY from BI_BALANCE where BI_BALANCE_ID = 'FZ7-B1'"));
		assertEquals("650.5", num("select A_FREEZE_MONEY from BI_BALANCE where BI_BALANCE_ID = 'FZ7-B1'"));
		assertEquals("650.5", num("select sum(CUR_MONEY) from BI_TRACK where ORIGIN_BALANCE_ID = 'FZ7-B1'"
				+ " and TARGET_BALANCE_ID = 'FZ7-B1' and BI_ADJUST_CODE = '401' and ND = 2025 and INPUTOR_ID = 'U07'"
				+ " and CO_CODE = 'FZ7001' and FUND_CODE = '0101'"));
	}

	@Test
	public void aFreezeAboveTheAvailableAmountIsRefused() throws Exception {
		api().genFreezeBill(bill("600"));
		try {
			// With 600 already frozen, 100 of the 700 is left, so 100.01 is refused by 0.01.
			api().genFreezeBill(bill("100.01"));
			fail("froze more than was available");
		} catch (BusinessException e) {
			assertEquals("冻结金额大于指标余额！", e.getMessage());
		}
		assertEquals("600", num("select FREEZE_MONEY from BI_BALANCE where BI_BALANCE_ID = 'FZ7-B1'"));
		// Only the first freeze wrote a track row.
		assertEquals("1", num("select count(*) from BI_TRACK where ORIGIN_BALANCE_ID = 'FZ7-B1'"));
	}

	@Test
	public void unfreezeGivesTheAmountBackButNotMoreThanIsFrozen() throws Exception {
		api().genFreezeBill(bill("600"));
		assertEquals("SUCCESS", api().genUnFreezeBill(bill("450")));
		// 600 - 450 leaves 150 frozen.
		assertEquals("150", num("select FREEZE_MONEY from BI_BALANCE where BI_BALANCE_ID = 'FZ7-B1'"));
		assertEquals("450", num("select CUR_MONEY from BI_TRACK where ORIGIN_BALANCE_ID = 'FZ7-B1'"
				+ " and BI_ADJUST_CODE = '402' and ND = 2025"));
		// With 150 frozen, exactly 550 is left to freeze, and freezing all of it is allowed,
		// making 700 frozen. An unfreeze of 700.01 then exceeds that by 0.01.
		api().genFreezeBill(bill("550"));
		try {
			api().genUnFreezeBill(bill("700.01"));
			fail("unfroze more than was frozen");
		} catch (BusinessException e) {
			assertEquals("解冻金额大于冻结金额！", e.getMessage());
		}
		assertEquals("700", num("select FREEZE_MONEY from BI_BALANCE where BI_BALANCE_ID = 'FZ7-B1'"));
	}
}
