/*
 * Checks CodeInterpretInterface, which turns an element code into its shown text at a given level.
 * That text is the code segment for that level, a separator (a space when none is given), then the
 * name of the code cut to that level's end. A code shorter than the level gives an empty string.
 * The set-up deletes its own fund, budget-section and pay-out rows first, so reruns start clean.
 */
package com.gartetia.gk.common;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** Codes shown with their names, cut to a level of the element's level option. */
public class CodeInterpretInterfaceTest extends GkTestSupport {

	/**
	 * The current year, because the budget-section and pay-out lookups take no year and find the
	 * rows inserted under this year. Fund rows use the fixed 2026 that the calls pass in.
	 */
	private final int year = Calendar.getInstance().get(Calendar.YEAR);

	@Before
	public void codes() {
		update("delete from MA_CP_FUND where FUND_CODE like '91%'");
		update("insert into MA_CP_FUND values (2026, '91', 'fund 91')");
		update("insert into MA_CP_FUND values (2026, '9102', 'fund 91-02')");
		update("insert into MA_CP_FUND values (2026, '9191', 'fund 91-91')");
		update("delete from MA_BACC where B_ACC_CODE like '901%'");
		update("insert into MA_BACC (ND, B_ACC_CODE, B_ACC_NAME) values (?, '901', 'section 901')", year);
		update("insert into MA_BACC (ND, B_ACC_CODE, B_ACC_NAME) values (?, '90102', 'section 901-02')", year);
		update("delete from MA_CP_PAYOUT where PAYOUT_CODE = '901'");
		update("insert into MA_CP_PAYOUT values (?, '901', 'pay-out 901')", year);
	}

	@Test
	public void interpretsACodeAtItsLevel() {
		// OPT_CP_FUND_LEVEL 2-2: level 2 shows the part below level 1
		assertEquals("02 fund 91-02", CodeInterpretInterface.getCodeInterpert("9102", "ZJXZ", "2", "", "2026", "2", ""));
		assertEquals("91 fund 91-91", CodeInterpretInterface.getCodeInterpert("9191", "ZJXZ", "2", "", "2026", "2", ""));
		// Code 910233 at level 1 with separator "-" gives the first 2 digits, 91, then the name of
		// 91.
		assertEquals("91-fund 91", CodeInterpretInterface.getCodeInterpert("910233", "ZJXZ", "1", "", "2026", "3", "-"));
		// a code too short for the level has no name
		assertEquals("", CodeInterpretInterface.getCodeInterpert("9", "ZJXZ", "1", "", "2026", "2", ""));
		// OPT_BACC_LEVEL 3-2-2, this year
		assertEquals("02 section 901-02", CodeInterpretInterface.getCodeInterpert("90102", "2"));
		// The three-argument form gives the level-1 name of 901 alone, without the code segment.
		assertEquals("section 901", CodeInterpretInterface.getCodeInterpert("90102", "1", "1"));
		// OPT_CP_PAYOUT_LEVEL 3-2-2
		assertEquals("pay-out 901", CodeInterpretInterface.getCodeName("9010203", "ZCLX", 1));
		assertEquals("", CodeInterpretInterface.getCodeName("9010203", "GNFL", 1));
	}
}
