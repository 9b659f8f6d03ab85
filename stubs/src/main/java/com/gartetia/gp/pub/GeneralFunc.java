/*
 * Stand-in for the absent platform's GeneralFunc, written from the callers in src/main/java:
 * system options from AS_OPTION (OPT_ID, OPT_VAL, CO_CODE, COMPO_ID, TRANS_TYPE; '*' means
 * "any"). Only rows that hold for every component and transaction type (COMPO_ID and TRANS_TYPE
 * '*' or empty) count here. Without a company code the global row (CO_CODE '*') is read; with
 * one, that company's row wins over the global one. null when the option is not set.
 */
package com.gartetia.gp.pub;

public class GeneralFunc {

	private static final String SQL = "SELECT OPT_VAL FROM AS_OPTION WHERE OPT_ID = ?"
			+ " AND NVL(COMPO_ID, '*') = '*' AND NVL(TRANS_TYPE, '*') = '*'"
			+ " AND NVL(CO_CODE, '*') IN (?, '*')"
			+ " ORDER BY CASE WHEN NVL(CO_CODE, '*') = '*' THEN 1 ELSE 0 END";

	public static String getOption(String optId) {
		return getOption(optId, "*");
	}

	public static String getOption(String optId, String coCode) {
		if (optId == null) {
			return null;
		}
		Object value = DBHelper.queryOneValue(DAOFactory.getDataSource(), SQL,
				new Object[] { optId, coCode == null || coCode.length() == 0 ? "*" : coCode });
		return value == null ? null : value.toString();
	}
}
