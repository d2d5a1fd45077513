package com.melvovio.app.utils;

import android.app.Activity;

/**
 * Web launchers get the app and event as GET parameters, e.g. "form.php?x=1" becomes
 * "form.php?x=1&appid=A&eventid=E&lang=en".
 */
public class UrlBuilder {

	public static String build() {
		return "appid=" + AppConfig.appId + "&eventid=" + CurrentEvent.getInstance().getEventId();
	}

	public static String buildUrl(Activity activity, DataRow launcher, boolean withLanguage) {
		String url = launcher.getString("mobileurl", "");
		url += url.contains("?") ? "&" : "?";
		url += build();
		if (withLanguage) {
			url += "&lang=" + DeviceUtils.getLanguage(activity, CurrentEvent.getInstance().getEventId());
		}
		return url;
	}
}
