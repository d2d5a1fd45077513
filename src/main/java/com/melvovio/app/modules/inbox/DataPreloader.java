package com.melvovio.app.modules.inbox;

import android.content.Context;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;

/**
 * Fills the image cache with the current event's home screen and ad images, so they show at
 * once; callers run it off the main thread.
 */
public class DataPreloader {

	public static void preload(Context context) {
		if (context == null)
			return;
		String eventId = CurrentEvent.getInstance().getEventId();
		ImageLoader imageLoader = new ImageLoader(context);
		for (DataRow launcher : DatabaseHelper.queryAll("launchers", "eventid", eventId)) {
			imageLoader.downloadToCache(launcher.getString("icon"));
		}
		for (DataRow ad : DatabaseHelper.queryAll("ad", "eventid", eventId)) {
			imageLoader.downloadToCache(ad.getString("image"));
			if (AppConfig.slideInEnabled)
				imageLoader.downloadToCache(ad.getString("image_ipad"));
		}
	}
}
