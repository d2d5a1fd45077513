package com.melvovio.app.utils.sync;

import android.content.Context;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ThrottledSyncTask;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.List;

/**
 * Downloads one event's personal programme.
 */
public class PersonalDownloader extends ThrottledSyncTask {

	private String eventId = null;

	public PersonalDownloader(Context context, final String eventId) {
		super(context, "myprogram/downloadlist", "personal_download", 1000);
		this.eventId = eventId;

		addParam("eventid", eventId);
		addParam("lang", DeviceUtils.getLanguage(context, eventId));

		// The response key "personal" is stored in the "personal_download" table.
		addTableAlias("personal", "personal_download");
	}

	@Override
	protected void onSyncNeeded() {
		// Nothing to do.
	}

	@Override
	protected void onSyncDeferred() {
		// Nothing to do.
	}

	@Override
	protected String getSyncTimestamp() {
		// Every personal_download row of this downloader's event counts, with no from_downloader
		// filter. The newest timestamplastupdate is used, and "0" is sent when the table is empty.
		List<DataRow> result = DatabaseHelper.queryRaw(String.format("SELECT timestamplastupdate FROM personal_download WHERE eventid = %1$s ORDER BY timestamplastupdate DESC LIMIT 1", eventId));
		return result.size() == 0 ? "0" : result.get(0).getString("timestamplastupdate", "0");
	}
}
