package com.gartetia.gk.dp.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gk.dp.DealAfterSave;
import com.gartetia.gp.context.ApplusContext;

/** DP balance handler beans post a plan detail, DpBalanceReturn takes it back; DealAfterSave marks details. */
public class DpBalanceHandlerTest extends GkTestSupport {

	/**
	 * MONTH is quoted because it is an SQL reserved word.
	 */
	private static final String DETAIL = "insert into DP_DETAIL (DP_DETAIL_ID, ND, IS_BI_CONTROL, PAYTYPE_CODE, FUND_CODE,"
			+ " CO_CODE, \"MONTH\", CUR_MONEY, D_ATTR5) values (?, 2026, '1', ?, '61', ?, ?, ?, ?)";

	@Before
	public void details() {
		update("delete from DP_BALANCE where CO_CODE like 'G6%'");
		update("delete from DP_DETAIL where DP_DETAIL_ID like 'HB-%'");
		// HB-1 posts its 100 to DP_MONEY3 (month 3) and HB-2 its 40 to DP_MONEY5. HB-3 is flagged
		// in D_ATTR5, so its 25 goes to DP_CD_MONEY instead. HB-4 differs in company and pay type
		// and gets its own balance.
		update(DETAIL, "HB-1", "0201", "G61", "3", 100, null);
		update(DETAIL, "HB-2", "0201", "G61", "5", 40, null);
		update(DETAIL, "HB-3", "0201", "G61", "5", 25, "Y");
		update(DETAIL, "HB-4", "0101", "G62", "2", 60, null);
	}

	/**
	 * Stores the returned balance on the detail, because the return calls below get only the
	 * detail id.
	 */
	private String handle(String bean, String detailId) throws Exception {
		String id = ((DpBalanceHandler) ApplusContext.getBean(bean)).handle(detailId);
		update("update DP_DETAIL set DP_BALANCE_ID = ? where DP_DETAIL_ID = ?", id, detailId);
		return id;
	}

	@Test
	public void postsEachDetailIntoTheBalanceOfItsElements() throws Exception {
		String first = handle("dpBalanceDpMoneyHandler", "HB-1");
		assertEquals(first, handle("dpBalanceDpMoneyHandler", "HB-2"));
		assertEquals(first, handle("dpBalanceDpMoneyHandler", "HB-3"));
		// This result is not stored, so HB-2 keeps its first link; the call adds 40 to CP_MONEY of
		// the same balance.
		assertEquals(first, ((DpBalanceHandler) ApplusContext.getBean("dpBalanceDpCpMoneyHandler")).handle("HB-2"));
		String other = handle("dpBalanceDpAmMoneyHandler", "HB-4");
		assertTrue(!other.equals(first));
		assertEquals("100", num("select DP_MONEY3 from DP_BALANCE where DP_BALANCE_ID = ?", first));
		assertEquals("40", num("select DP_MONEY5 from DP_BALANCE where DP_BALANCE_ID = ?", first));
		assertEquals("25", num("select DP_CD_MONEY from DP_BALANCE where DP_BALANCE_ID = ?", first));
		assertEquals("40", num("select CP_MONEY from DP_BALANCE where DP_BALANCE_ID = ?", first));
		assertEquals("60", num("select AM_MONEY from DP_BALANCE where DP_BALANCE_ID = ?", other));
	}

	@Test
	public void returnTakesAPostingBackAndRefusesMoreThanTheBalanceLeft() throws Exception {
		String id = handle("dpBalanceDpMoneyHandler", "HB-1");
		handle("dpBalanceDpMoneyHandler", "HB-2");
		DpBalanceReturn back = (DpBalanceReturn) ApplusContext.getBean("dpBalanceReturn");
		assertEquals(id, back.handle("HB-2"));
		assertEquals("0", num("select DP_MONEY5 from DP_BALANCE where DP_BALANCE_ID = ?", id));
		// With 90 of DP_MONEY3's 100 used, 10 is left, so returning HB-1's 100 must fail and
		// change nothing.
		update("update DP_BALANCE set CP_MONEY = 90 where DP_BALANCE_ID = ?", id);
		try {
			back.returnDpBalanceMoney("HB-1");
			fail("only 10 of the balance is left");
		} catch (Exception e) {
			assertEquals("100", num("select DP_MONEY3 from DP_BALANCE where DP_BALANCE_ID = ?", id));
		}
		update("update DP_BALANCE set CP_MONEY = 0 where DP_BALANCE_ID = ?", id);
		back.returnDpBalanceMoney("HB-1");
		assertEquals("0", num("select DP_MONEY3 from DP_BALANCE where DP_BALANCE_ID = ?", id));
		handle("dpBalanceDpMoneyHandler", "HB-3");
		((DpBalanceReturn) ApplusContext.getBean("dpBalanceReturnDpCd")).returnDpBalanceMoney("HB-3");
		assertEquals("0", num("select DP_CD_MONEY + DP_MONEY5 from DP_BALANCE where DP_BALANCE_ID = ?", id));
		// With the other details gone and every amount at zero, handling HB-1 removes the balance
		// row itself.
		update("delete from DP_DETAIL where DP_DETAIL_ID in ('HB-2', 'HB-3')");
		back.handle("HB-1");
		assertEquals("0", num("select count(*) from DP_BALANCE where DP_BALANCE_ID = ?", id));
	}

	@Test
	public void dealAfterSaveMarksTheDetailsOfAuditCompanies() throws Exception {
		update("delete from SH_AUDIT_CODE where CO_CODE like 'G6%'");
		// Only G62 is an audit company for DP_EDIT_XX, so only HB-4 gets marked. HB-3 carried its
		// mark from setup and is left out of the check.
		update("insert into SH_AUDIT_CODE (CO_CODE, COMPO_NAME) values ('G62', 'DP_EDIT_XX')");
		((DealAfterSave) ApplusContext.getBean("dealAfterSave")).handleCustomConfig(
				"<x><DP_DETAIL_ID>HB-1</DP_DETAIL_ID><DP_DETAIL_ID>HB-4</DP_DETAIL_ID></x>", "DP_EDIT_XX");
		assertEquals("HB-4", value("select listagg(DP_DETAIL_ID, ',') from DP_DETAIL where DP_DETAIL_ID like 'HB-%' and D_ATTR5 = 'Y' and DP_DETAIL_ID <> 'HB-3'"));
	}
}
