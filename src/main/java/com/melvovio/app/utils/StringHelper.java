package com.melvovio.app.utils;

public class StringHelper {

	// Null-safe equality: two nulls are equal.
	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
