package com.melvovio.app.utils.sync;

import android.content.Context;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ThrottledSyncTask;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.List;

/**
 * Downloads one event's registrants together with their metavalues, categories and seating data,
 * requested through fields[0] to fields[2].
 */
public class RegistrantDownloader extends ThrottledSyncTask {

	private String eventId = null;

	public RegistrantDownloader(Context context, final String eventId) {
		super(context, "registrant/downloadlist", "registrant", 500);
		this.eventId = eventId;
		addParam("eventid", eventId);
		addParam("lang", DeviceUtils.getLanguage(context, eventId));

		addParam("fields[0]", "registrantmetavalue");
		addParam("fields[1]", "registrantcategory");
		addParam("fields[2]", "registranteseatingdata");

		// The response key "registrants" is written to the local "registrant" table.
		addTableAlias("registrants", "registrant");
		// Seating rows match on registrant, table and seat number together, and category rows on
		// registrant and category. Each array lists the columns for the ? marks in order.
		addTableSpec("registranteseatingdata", "registrantid =? AND tableid =? AND seatnumber=?",
				new String[] { "registrantid", "tableid", "seatnumber" });
		addTableSpec("registrantcategory", "registrantid =? AND categoryid =?",
				new String[] { "registrantid", "categoryid" });

		addColumnValue("registrant", "from_downloader", "1");
	}

	// Runs on the caller's thread; both callers are already off the UI thread. The event's
	// check-ins and personal programmes come with the registrants, for check-in without network.
	public static RegistrantDownloader getInstance(Context context, String eventId) {
		RegistrantDownloader downloader = new RegistrantDownloader(context, eventId);
		downloader.runSync();
		new CheckinDownloader(context, eventId).runSync();
		new PersonalDownloader(context, eventId).runSync();
		return downloader;
	}

	public static void download(Context context, String eventId) {
		getInstance(context, eventId);
	}

	@Override
	protected void onSyncNeeded() {
		PrefsHelper.RegistrantsSyncStore.markSynced(context);
	}

	@Override
	protected void onSyncDeferred() {
		// Nothing to do.
	}

	@Override
	protected String getSyncTimestamp() {
		// Resumes from the newest timestampupdated among downloaded registrants of the requested
		// event. With no rows, "0" is sent.
		List<DataRow> result = DatabaseHelper.queryRaw(String.format("SELECT timestampupdated FROM registrant WHERE from_downloader = '1' AND eventid = '%1$s' ORDER BY timestampupdated DESC LIMIT 1", eventId));
		return result.size() == 0 ? "0" : result.get(0).getString("timestampupdated", "0");
	}
}
