/*
 * Wraps the support library's LocalBroadcastManager so broadcasts stay within the app process,
 * with the action string as the key that ties a sender to its registered receivers. Each method
 * does nothing when the context is null.
 */
package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class LocalBroadcastHelper {

	public static void sendBroadcast(Context context, String key, Bundle bundle) {
		if (context != null) {
			Intent intent = new Intent(key);
			if (bundle != null)
				intent.putExtras(bundle);
			// This extra is added after the bundle extras, so it replaces any package key the
			// bundle carries. With no bundle, the intent holds only this extra.
			intent.putExtra("package", context.getPackageName());
			LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
			mgr.sendBroadcast(intent);
		}
	}

	/**
	 * The key must equal the one passed to sendBroadcast. A null context registers nothing.
	 */
	public static void registerReceiver(Context context, String key, BroadcastReceiver receiver) {
		if (context != null) {
			IntentFilter filter = new IntentFilter(key);
			LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
			mgr.registerReceiver(receiver, filter);
		}
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		if (context != null)
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

}
