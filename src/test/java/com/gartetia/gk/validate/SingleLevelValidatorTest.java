/*
 * Posts singleLevelValidator with bill type 015 and CP_APPLY grids. An empty response means every
 * FUND_CODE passed, while a failure lists the row ids that fail under FUND_CODE. The setup merges
 * the fund codes 01, 0101 and 0102, so it can run again without clashing.
 */
package com.gartetia.gk.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;

/** singleLevelValidator: a posted bill checked by the element levels of its bill type. */
public class SingleLevelValidatorTest extends GkTestSupport {

	@Before
	public void codes() {
		update("merge into MA_CP_FUND (ND, FUND_CODE, FUND_NAME) key (ND, FUND_CODE) values (2026, '01', 'general')");
		update("merge into MA_CP_FUND (ND, FUND_CODE, FUND_NAME) key (ND, FUND_CODE) values (2026, '0101', 'budget')");
		update("merge into MA_CP_FUND (ND, FUND_CODE, FUND_NAME) key (ND, FUND_CODE) values (2026, '0102', 'other')");
	}

	private static String apply(String rowId, String fund) {
		return record("insert", rowId, "CP_APPLY_ID=*,FUND_CODE=" + fund + ",CUR_MONEY=1", "");
	}

	@Test
	public void passesCodesAtTheControlLevelAndNamesTheRowsThatAreNot() throws Exception {
		String body = post("singleLevelValidator", "billTypeCode", "015", "componame", "CP_APPLY", "data",
				grid("CP_APPLY", apply("1", "0101"), apply("2", "0102")));
		assertEquals("", body);
		body = post("singleLevelValidator", "billTypeCode", "015", "componame", "CP_APPLY", "data",
				grid("CP_APPLY", apply("1", "0101"), apply("2", "01"), apply("3", "0199")));
		assertTrue(body, body.startsWith("<return success=\"false\">")
				&& body.contains("&lt;FUND_CODE>&lt;rowid value=\"2\" />&lt;rowid value=\"3\" />&lt;/FUND_CODE>"));
	}

	@Test
	public void aCheckWhileAnotherUsersCheckIsUnderwaySeesOnlyItsOwnRows() throws Exception {
		assertEquals("", post("singleLevelValidator", "billTypeCode", "015", "componame", "CP_APPLY", "data",
				grid("CP_APPLY", apply("1", "0101"))));
		// A second connection holds an uncommitted row 2 with the failing code 01 in
		// ELEMENT_CODE_TEMP_DATA. The check must still pass using its own row 2 with 0102.
		Connection other = ds.getConnection();
		try {
			other.setAutoCommit(false);
			other.createStatement().executeUpdate("delete from ELEMENT_CODE_TEMP_DATA");
			other.createStatement().executeUpdate("insert into ELEMENT_CODE_TEMP_DATA (XXID, FUND_CODE) values ('2', '01')");
			assertEquals("", post("singleLevelValidator", "billTypeCode", "015", "componame", "CP_APPLY", "data",
					grid("CP_APPLY", apply("1", "0101"), apply("2", "0102"))));
		} finally {
			// Rolling back undoes the other connection's delete and insert before the connection
			// is closed.
			other.rollback();
			other.close();
		}
	}
}
