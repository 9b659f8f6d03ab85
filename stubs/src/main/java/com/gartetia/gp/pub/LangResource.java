/*
 * Stand-in for the absent platform's LangResource, written from the callers in src/main/java:
 * the caption of an element, field or table code, AS_LANG_TRANS.RES_NA for RES_ID (queried the
 * same way as validate/RandomModifyValidator does); the code itself when there is no caption.
 */
package com.gartetia.gp.pub;

public class LangResource {

	private static final LangResource INSTANCE = new LangResource();

	public static LangResource getInstance() {
		return INSTANCE;
	}

	public String getLang(String resId) {
		if (resId == null) {
			return null;
		}
		Object caption = DBHelper.queryOneValue(DAOFactory.getDataSource(),
				"SELECT RES_NA FROM AS_LANG_TRANS WHERE RES_ID = ?", new Object[] { resId });
		return caption == null ? resId : caption.toString();
	}
}
