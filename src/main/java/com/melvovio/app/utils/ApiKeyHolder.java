package com.melvovio.app.utils;

public class ApiKeyHolder {
	// Part of a hidden constant whose value is not in this source.
	public static String apiKey = "";
}
