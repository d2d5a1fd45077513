package com.melvovio.app.utils;

import com.melvovio.app.utils.database.DatabaseHelper;

public class InterestsComponent {

	// The ad strip is left out when the current event has no ads.
	public static boolean shouldHideAds() {
		return DatabaseHelper.countRows("ad", "eventid", CurrentEvent.getInstance().getEventId()) == 0;
	}
}
