/*
 * Tests the DP balance beans on plan details HB-1 to HB-4, which belong to companies G61 and G62
 * and fund 61. The handle helper runs a handler bean for one detail and stores the returned
 * balance id on that detail. The return beans are then checked to take postings back, to refuse a
 * return larger than what is left, and to delete an emptied balance. atOnce runs two calls with
 * the first one's transaction still open, to test concurrent returns. Two more tests cover DpSaver
 * writing a DP_BALANCE object and DealAfterSave marking the details of audit companies.
 */
package com.gartetia.gk.dp.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gk.dp.DealAfterSave;
import com.gartetia.gp.context.ApplusContext;

/** DP balance handler beans post a plan detail, DpBalanceReturn takes it back; DpSaver saves a balance; DealAfterSave marks details. */
public class DpBalanceHandlerTest extends GkTestSupport {

	/**
	 * Used only by atOnce, to hold the first call's transaction open.
	 */
	@Autowired
	private PlatformTransactionManager transactionManager;

	/**
	 * Parameters are id, PAYTYPE_CODE, CO_CODE, month, CUR_MONEY and D_ATTR5; IS_BI_CONTROL '1'
	 * and fund '61' are fixed, and MONTH is quoted so the column name is taken as written.
	 */
	private static final String DETAIL = "insert into DP_DETAIL (DP_DETAIL_ID, ND, IS_BI_CONTROL, PAYTYPE_CODE, FUND_CODE,"
			+ " CO_CODE, \"MONTH\", CUR_MONEY, D_ATTR5) values (?, 2026, '1', ?, '61', ?, ?, ?, ?)";

	@Before
	public void details() {
		// HB-1 to HB-3 share company G61 and paytype 0201 (months 3, 5, 5; HB-3 has D_ATTR5 'Y'),
		// while HB-4 is G62 with paytype 0101 in month 2.
		update("delete from DP_BALANCE where CO_CODE like 'G6%'");
		update("delete from DP_DETAIL where DP_DETAIL_ID like 'HB-%'");
		update(DETAIL, "HB-1", "0201", "G61", "3", 100, null);
		update(DETAIL, "HB-2", "0201", "G61", "5", 40, null);
		update(DETAIL, "HB-3", "0201", "G61", "5", 25, "Y");
		update(DETAIL, "HB-4", "0101", "G62", "2", 60, null);
	}

	private String handle(String bean, String detailId) throws Exception {
		// The handler's returned balance id is written into the detail's DP_BALANCE_ID, then
		// passed back to the caller.
		String id = ((DpBalanceHandler) ApplusContext.getBean(bean)).handle(detailId);
		update("update DP_DETAIL set DP_BALANCE_ID = ? where DP_DETAIL_ID = ?", id, detailId);
		return id;
	}

	@Test
	public void postsEachDetailIntoTheBalanceOfItsElements() throws Exception {
		// HB-1 to HB-3 must land on one balance. The 100 of month 3 goes to DP_MONEY3 and the 40
		// of month 5 to DP_MONEY5. HB-3, marked 'Y', posts its 25 to DP_CD_MONEY, and the CP
		// handler adds HB-2's 40 to CP_MONEY. HB-4, with other elements, gets its own balance with
		// AM_MONEY 60.
		String first = handle("dpBalanceDpMoneyHandler", "HB-1");
		assertEquals(first, handle("dpBalanceDpMoneyHandler", "HB-2"));
		assertEquals(first, handle("dpBalanceDpMoneyHandler", "HB-3"));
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
		// Returning HB-2 gives back the same balance id and takes DP_MONEY5 from 40 to 0.
		assertEquals(id, back.handle("HB-2"));
		assertEquals("0", num("select DP_MONEY5 from DP_BALANCE where DP_BALANCE_ID = ?", id));
		// With CP_MONEY at 90 only 10 of the 100 planned is left, so returning HB-1's 100 must
		// throw and leave DP_MONEY3 at 100.
		update("update DP_BALANCE set CP_MONEY = 90 where DP_BALANCE_ID = ?", id);
		try {
			back.returnDpBalanceMoney("HB-1");
			fail("only 10 of the balance is left");
		} catch (Exception e) {
			assertEquals("100", num("select DP_MONEY3 from DP_BALANCE where DP_BALANCE_ID = ?", id));
		}
		update("update DP_BALANCE set CP_MONEY = 0 where DP_BALANCE_ID = ?", id);
		// Once nothing is paid, the same return succeeds and DP_MONEY3 drops to 0.
		back.returnDpBalanceMoney("HB-1");
		assertEquals("0", num("select DP_MONEY3 from DP_BALANCE where DP_BALANCE_ID = ?", id));
		// HB-3's 25 is posted to DP_CD_MONEY and taken back by the dpBalanceReturnDpCd bean, so
		// DP_CD_MONEY and DP_MONEY5 together come to 0.
		handle("dpBalanceDpMoneyHandler", "HB-3");
		((DpBalanceReturn) ApplusContext.getBean("dpBalanceReturnDpCd")).returnDpBalanceMoney("HB-3");
		assertEquals("0", num("select DP_CD_MONEY + DP_MONEY5 from DP_BALANCE where DP_BALANCE_ID = ?", id));
		// With HB-1 the only detail left on the balance, handle on the return bean must delete the
		// balance row itself.
		update("delete from DP_DETAIL where DP_DETAIL_ID in ('HB-2', 'HB-3')");
		back.handle("HB-1");
		assertEquals("0", num("select count(*) from DP_BALANCE where DP_BALANCE_ID = ?", id));
	}

	/** Runs first in a transaction that stays open while second starts on another thread. */
	private void atOnce(Callable<String> first, Callable<String> second) throws Exception {
		// Wrapping second in a FutureTask makes its exception come back from other.get() instead
		// of being lost on the thread.
		FutureTask<String> other = new FutureTask<String>(second);
		// The second call starts while first's transaction is uncommitted, and the half-second
		// sleep keeps it open before the commit that follows the callback.
		new TransactionTemplate(transactionManager).execute(status -> {
			try {
				first.call();
				new Thread(other).start();
				Thread.sleep(500);
			} catch (Exception e) {
				// The callback cannot throw checked exceptions, so they leave as an unchecked
				// wrapper that fails the test.
				throw new IllegalStateException(e);
			}
			return null;
		});
		// Waits for the second call and rethrows its failure inside an ExecutionException.
		other.get();
	}

	@Test
	public void twoReturnsAtOnceTakeBothAmountsBack() throws Exception {
		// HB-5 adds 10 to month 5 of HB-2's balance, making DP_MONEY5 50; two concurrent returns
		// must reach 0, so neither subtraction is lost.
		update(DETAIL, "HB-5", "0201", "G61", "5", 10, null);
		String id = handle("dpBalanceDpMoneyHandler", "HB-2");
		handle("dpBalanceDpMoneyHandler", "HB-5");
		DpBalanceReturn back = (DpBalanceReturn) ApplusContext.getBean("dpBalanceReturn");
		atOnce(() -> back.returnDpBalanceMoney("HB-2"), () -> back.returnDpBalanceMoney("HB-5"));
		assertEquals("0", num("select DP_MONEY5 from DP_BALANCE where DP_BALANCE_ID = ?", id));
		handle("dpBalanceDpMoneyHandler", "HB-2");
		handle("dpBalanceDpMoneyHandler", "HB-5");
		// Both details are posted again, and two concurrent handle calls on the return bean must
		// also leave DP_MONEY5 at 0.
		atOnce(() -> back.handle("HB-2"), () -> back.handle("HB-5"));
		assertEquals("0", num("select DP_MONEY5 from DP_BALANCE where DP_BALANCE_ID = ?", id));
	}

	@Test
	public void saverSavesAndUpdatesABalanceAsGiven() throws Exception {
		DP_BALANCE balance = new DP_BALANCE();
		balance.setDP_BALANCE_ID("HB-B1");
		balance.setCO_CODE("G63");
		balance.setATTR1("Y");
		// The apostrophe checks that the text is stored as given; the later query doubles it to
		// match.
		balance.setATTR2("O'Brien");
		balance.setDP_MONEY1(70);
		DpSaver saver = new DpSaver();
		// Each call reports one row written; the update replaces 70 with 30 rather than adding to
		// it.
		assertEquals(1, saver.saveDpBalance(balance));
		balance.setDP_MONEY1(30);
		assertEquals(1, saver.updateDpBalance(balance));
		assertEquals("1", num("select count(*) from DP_BALANCE where CO_CODE = 'G63' and ATTR1 = 'Y' and ATTR2 = 'O''Brien'"));
		assertEquals("30", num("select DP_MONEY1 from DP_BALANCE where DP_BALANCE_ID = 'HB-B1'"));
	}

	@Test
	public void dealAfterSaveMarksTheDetailsOfAuditCompanies() throws Exception {
		// Only G62 is an audit company for DP_EDIT_XX, so of the two detail ids passed in the XML
		// only HB-4 must get D_ATTR5 'Y'; HB-3 is left out of the check because setup already
		// marked it.
		update("delete from SH_AUDIT_CODE where CO_CODE like 'G6%'");
		update("insert into SH_AUDIT_CODE (CO_CODE, COMPO_NAME) values ('G62', 'DP_EDIT_XX')");
		((DealAfterSave) ApplusContext.getBean("dealAfterSave")).handleCustomConfig(
				"<x><DP_DETAIL_ID>HB-1</DP_DETAIL_ID><DP_DETAIL_ID>HB-4</DP_DETAIL_ID></x>", "DP_EDIT_XX");
		assertEquals("HB-4", value("select listagg(DP_DETAIL_ID, ',') from DP_DETAIL where DP_DETAIL_ID like 'HB-%' and D_ATTR5 = 'Y' and DP_DETAIL_ID <> 'HB-3'"));
	}
}
