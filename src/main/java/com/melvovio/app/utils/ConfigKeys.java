package com.melvovio.app.utils;

public class ConfigKeys {
	// Part of a hidden constant whose value is not in this source.
	public static String getSalt() {
		return "";
	}
}
