/*
 * Downloads one event's check-in list from "checkin/downloadlist" in pages driven by
 * ThrottledSyncTask. getSyncTimestamp resumes from the newest downloaded ctime, and onSyncNeeded
 * records the sync time in the offline check-in store.
 */
package com.melvovio.app.utils.sync;

import android.content.Context;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ThrottledSyncTask;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.List;

public class CheckinDownloader extends ThrottledSyncTask {

	private String eventId = null;

	public CheckinDownloader(Context context, final String eventId) {
		super(context, "checkin/downloadlist", "checkin", 1000);
		this.eventId = eventId;
		addParam("eventid", eventId);
		addParam("lang", DeviceUtils.getLanguage(context, eventId));
		// Every stored check-in gets from_downloader and synced set to "1". getSyncTimestamp
		// counts only rows marked this way, so unmarked rows never move the resume point.
		addColumnValue("checkins", "from_downloader", "1");
		addColumnValue("checkins", "synced", "1");
	}
	
	@Override
	protected void onSyncNeeded() {
		PrefsHelper.OfflineCheckinStore.updateSyncTimestamp(context, eventId);
	}

	@Override
	protected void onSyncDeferred() {
		// Nothing to do.
	}

	@Override
	protected String getSyncTimestamp() {
		// Resumes from the newest ctime among downloaded check-ins of the constructor's eventId.
		// With no rows, "0" is sent.
		List<DataRow> result = DatabaseHelper.queryRaw(String.format("SELECT ctime FROM checkins WHERE from_downloader = '1' AND eventid = %1$s ORDER BY ctime DESC LIMIT 1", eventId));
		return result.size() == 0 ? "0" : result.get(0).getString("ctime", "0");
	}
}
