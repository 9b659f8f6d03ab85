/*
 * Stand-in for the absent platform's StringTools, written from the callers in src/main/java:
 * literal (not regex) splitting and replacing. A null or empty text splits into no tokens
 * (CPAutoCreateAction relies on an empty list for an empty selection); otherwise every token
 * between separators is kept, empty ones included, so positional lists stay aligned.
 */
package com.gartetia.gp.util;

import java.util.List;
import java.util.Vector;

public class StringTools {

	public static Vector split(String text, char separator) {
		return split(text, String.valueOf(separator));
	}

	public static Vector split(String text, String separator) {
		Vector tokens = new Vector();
		if (text == null || text.length() == 0) {
			return tokens;
		}
		if (separator == null || separator.length() == 0) {
			tokens.add(text);
			return tokens;
		}
		int start = 0;
		int pos;
		while ((pos = text.indexOf(separator, start)) >= 0) {
			tokens.add(text.substring(start, pos));
			start = pos + separator.length();
		}
		tokens.add(text.substring(start));
		return tokens;
	}

	public static String[] split2(String text, String separator) {
		List tokens = split(text, separator);
		return (String[]) tokens.toArray(new String[tokens.size()]);
	}

	/** Replaces every occurrence of the literal find; a null text stays null. */
	public static String replaceAll(String text, String find, String replacement) {
		if (text == null || find == null || find.length() == 0) {
			return text;
		}
		String with = replacement == null ? "" : replacement;
		StringBuffer out = new StringBuffer();
		int start = 0;
		int pos;
		while ((pos = text.indexOf(find, start)) >= 0) {
			out.append(text, start, pos).append(with);
			start = pos + find.length();
		}
		return out.append(text.substring(start)).toString();
	}

	/** Callers use it as (money, ",", "") to drop thousands separators: the same literal replace. */
	public static String replaceChars(String text, String find, String replacement) {
		return replaceAll(text, find, replacement);
	}
}
