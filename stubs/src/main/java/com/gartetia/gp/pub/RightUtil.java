/*
 * Stand-in for the absent platform's RightUtil, written from the callers in src/main/java
 * (gk/pub/Pub.getCompoNumLim, itself unused). The platform's per-user data-limit rules are not
 * part of this program, so every user may see every row: the condition limits nothing.
 */
package com.gartetia.gp.pub;

import javax.servlet.http.HttpServletRequest;

public class RightUtil {

	/** An SQL condition to AND into a query; always "1=1" here (no data limits are kept). */
	public static String getUserNumLimCondition(HttpServletRequest request, String userId,
			String quoteMode, String findKey, String tableAlias, String extra) {
		return "1=1";
	}
}
