package com.melvovio.app.modules.dataevents;

import android.content.Context;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.PushUtil;

/**
 * Keeps the device subscribed to the current event's push messages.
 */
public class Subscriber {

	public static void subscribe(Context context) {
		PushUtil.registerEventIfNeeded(context, AppConfig.appId, CurrentEvent.getInstance().getEventId());
	}
}
