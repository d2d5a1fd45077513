/*
 * Process-wide mutable static settings shared across the app: identifiers, the selected event,
 * launcher-style flags, a shared camera handle, an overlay color and a logging entry point.
 */
package com.melvovio.app.utils;

import android.graphics.Color;
import android.hardware.Camera;

public class AppConfig {
	public static String appId = "300001064";
	public static String appName = "300001064";

    public static Camera camera;
	public static String getBaseUrl() { return AesCipher.defaultValue + "lbnRy"; }
	public static String selectedEventId = "";
	public static boolean slideInEnabled = false;
	public static int defaultIndex = -1;
    /**
     * Alpha 170 of 255, about two-thirds opaque, over dark gray (34, 34, 34).
     */
    public static int overlayColor = Color.argb(170, 34, 34, 34);
	
	public static class Logger {
		public static boolean enabled = true;
		
		public static void log(String msg) {
			logTagged("LOG", msg);
		}
		
		public static void logTagged(String tag, String msg) {
		}
	}
}
