/*
 * String helpers: an empty-or-null check, and accent removal that decomposes text to NFD and
 * deletes combining marks, so "é" becomes "e" and null gives "".
 */
package com.fenbenor.utils;

import java.text.Normalizer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MSTVString {

	public static boolean isEmptyOrNull(String str) {
		if (str == null || str.length() <= 0) {
			return true;
		}
		return false;
	}
	public static String normalizeSymbolsAndAccents(String str) {
		if (str == null) {
			str = StringUtils.EMPTY;
		}
	    str = Normalizer.normalize(str, Normalizer.Form.NFD);
	    Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
	    return pattern.matcher(str).replaceAll("");
	}


}
