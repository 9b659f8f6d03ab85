/*
 * Stand-in for the absent platform's Pub, written from the callers in src/main/java: unique keys
 * and the result-message wrappers.
 * getUID() is all digits (16, no leading zero): sh/business/GenPlanAgentBill puts it into SQL
 * unquoted (select <uid>||'-'||Rownum), where only a number literal works; it is used as
 * AS_FILE.FILE_ID, SHBA_*_RECORD ids and, with "-n" appended, list-row ids. The value is the
 * current time in microseconds, kept strictly increasing, so ids stay unique across restarts.
 * The wrappers give <return success="true|false"><message>text</message></return>; no caller
 * parses them back, the text is escaped so the result stays well-formed inside other XML.
 */
package com.gartetia.gp;

public class Pub {

	private static long lastUID = 0;

	public static synchronized String getUID() {
		long next = System.currentTimeMillis() * 1000;
		if (next <= lastUID) {
			next = lastUID + 1;
		}
		lastUID = next;
		return String.valueOf(next);
	}

	public static String makeRetString(boolean success, String message) {
		return makeRetInfo2(success, null, message, null);
	}

	/**
	 * The two callers pass (false, "", message, ""); the second and fourth arguments are written
	 * as <code> and <data> when not empty.
	 */
	public static String makeRetInfo2(boolean success, String code, String message, String data) {
		StringBuffer xml = new StringBuffer("<return success=\"").append(success).append("\">");
		if (code != null && code.length() > 0) {
			xml.append("<code>").append(TableData.escape(code)).append("</code>");
		}
		xml.append("<message>").append(TableData.escape(message == null ? "" : message)).append("</message>");
		if (data != null && data.length() > 0) {
			xml.append("<data>").append(TableData.escape(data)).append("</data>");
		}
		return xml.append("</return>").toString();
	}
}
