/*
 * Unlike Java's assert statement, it always throws AssertionError, even when assertions are
 * disabled.
 */
package com.fenbenor.utils;

public class Utils {

	public static void _assert(boolean expressionResult, String message) {
		if( !expressionResult ) {
			throw new AssertionError(message);
		}
	}

}
