/*
 * Stand-in for the absent platform's SessionUtils, written from the callers in src/main/java:
 * the String held in the HTTP session under a name (svUserID, svNd, svTransDate, ...), put there
 * by the sign-in; null when there is no session or no such value.
 */
package com.gartetia.gp.pub;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionUtils {

	public static String getAttribute(HttpServletRequest request, String name) {
		return getAttribute(request.getSession(false), name);
	}

	public static String getAttribute(HttpSession session, String name) {
		if (session == null) {
			return null;
		}
		Object value = session.getAttribute(name);
		return value == null ? null : value.toString();
	}
}
