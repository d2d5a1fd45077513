/*
 * Records check-ins and check-outs of scanned codes against one event or one session, stores them
 * as rows in the local checkins table, and reports counts for that object. In offline usage mode
 * the counts are computed from those local rows; otherwise they are read from a checkincount row.
 * checkIn and checkOut gate a scan on restriction and timing settings, store a row through
 * insertCheckin or insertCheckout, and hand the new id to CheckInSync when the device is online.
 * Row ids come from nextCheckinId, and a CheckinListener receives result codes or status.
 */
package com.melvovio.app.modules.checkin.selfservice;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.TimeFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each instance is bound to one parent object, but the current event id is read from CurrentEvent
 * on every call rather than stored.
 */
public class CheckinManager {

	private Context context;
	/**
	 * parentType is compared with "event" and "session". parentId is matched against the parentid
	 * column of checkins and, for sessions, against the id column of sessions.
	 */
	private String parentId;
	private String parentType;

	public CheckinManager(Context context, String parentType, String parentId) {
		this.context = context;
		this.parentType = parentType;
		this.parentId = parentId;
	}

	/**
	 * Worked case for offline mode: a person who checks in twice on one day counts once, but
	 * checking in on two days counts twice. Online, a missing checkincount column defaults to 0.
	 */
	public int getCheckinCount() {
		String eventId = CurrentEvent.getInstance().getEventId();

		if (PrefsHelper.OfflineCheckinStore.isOfflineUsage(context, eventId)) {
			String[] checkinArgs = { eventId, "checkin", parentType, parentId };
			if (parentType.equals("event")) {
				// The grouping clause counts each registrant, or each scan code that matched no
				// registrant, once per calendar day of the timestamp, not once per row.
				return DatabaseHelper.countRows("checkins", "eventid = ? AND action = ? AND parenttype = ? AND parentid = ?", checkinArgs, "IFNULL(checkins.registrantid, 'scan:' || checkins.scancode)" + ", date(datetime(timestamp))");
			} else {
				// Sessions use the same query as events; only the parent type and id in the
				// arguments differ.
				return DatabaseHelper.countRows("checkins", "eventid = ? AND action = ? AND parenttype = ? AND parentid = ?", checkinArgs, "IFNULL(checkins.registrantid, 'scan:' || checkins.scancode)" + ", date(datetime(timestamp))");
			}

		} else {
			DataRow checkinCount;
			if (parentType.equals("event")) {
				// The column text widens the lookup to also require sessionid IS NULL, so the
				// event-wide row is chosen rather than a session row.
				checkinCount = DatabaseHelper.queryFirst("checkincount", "sessionid " + "IS NULL AND eventid", parentId);
				return Integer.parseInt(checkinCount.get("checkincount", "0"));
			} else {
				// For a session, the checkincount row is found by its sessionid.
				checkinCount = DatabaseHelper.queryFirst("checkincount", "sessionid", parentId);
				return Integer.parseInt(checkinCount.get("checkincount", "0"));
			}
		}
	}

	/**
	 * Counts people whose most recent row is a checkin, meaning those currently in. For an event,
	 * only rows with timestamps strictly between today's bounds are considered; for any other
	 * parent, every row of the parent counts regardless of day.
	 */
	public int getTodayCheckinCount() {


		if (PrefsHelper.OfflineCheckinStore.isOfflineUsage(context, CurrentEvent.getInstance().getEventId())) {
			int result;
			String eventId = CurrentEvent.getInstance().getEventId();
			String[] args;
			if (parentType.equals("event")) {
				args = new String[]{eventId, getStartOfToday(), getEndOfToday(), parentType, parentId};
				// SQLite fills the bare action column from the row holding MAX(timestamp), so a
				// group is kept only when its latest row is a checkin; someone who checked in and
				// then out today is not counted.
				result = DatabaseHelper.countRows("checkins", "eventid = ? AND timestamp > ? AND " + "timestamp < ? AND parenttype = ? AND parentid = ?", args, "IFNULL(checkins.registrantid, 'scan:' || checkins.scancode) "+ " HAVING MAX(timestamp) AND action = 'checkin' ");
			} else {
				args = new String[]{eventId, parentType, parentId};
				result = DatabaseHelper.countRows("checkins", "eventid = ? AND parenttype = ? AND parentid = ?", args, "IFNULL(checkins.registrantid, 'scan:' || checkins.scancode) "+ " HAVING MAX(timestamp) AND action = 'checkin' ");
			}
			return result;

		} else {
			DataRow checkinCount;
			if (parentType.equals("event")) {
				checkinCount = DatabaseHelper.queryFirst("checkincount", "sessionid " + "IS NULL AND eventid", parentId);
				// Online, the incount column of the same checkincount row is used instead of
				// checkincount.
				return Integer.parseInt(checkinCount.get("incount", "0"));
			} else {
				checkinCount = DatabaseHelper.queryFirst("checkincount", "sessionid", parentId);
				return Integer.parseInt(checkinCount.get("incount", "0"));
			}
		}
	}

	/**
	 * Formats the current date with a fixed midnight time in the device's default time zone; the
	 * digits and colons in the pattern are not pattern letters, so they pass through unchanged.
	 * The string is then given with the event id to TimeFormatter.formatBoundary, and that result
	 * is returned.
	 */
	public static String getStartOfToday() {
		Date time = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd " + "00:00:00");
		String startOfDay = formatter.format(time);

		Log.v("FRD_TIME", "Start of today: " + startOfDay);

		String eventId = CurrentEvent.getInstance().getEventId();

		return TimeFormatter.formatBoundary(eventId, startOfDay);
	}

	/**
	 * Counterpart of getStartOfToday that uses 23:59:59 as the time part.
	 */
	public static String getEndOfToday() {
		Date time = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd " + "23:59:59");
		String endOfDay = formatter.format(time);
		String eventId = CurrentEvent.getInstance().getEventId();

		return TimeFormatter.formatBoundary(eventId, endOfDay);
	}

	/**
	 * Mirrors getCheckinCount, using action checkout and the checkoutcount column.
	 */
	public int getCheckoutCount() {
		String eventId = CurrentEvent.getInstance().getEventId();

		if (PrefsHelper.OfflineCheckinStore.isOfflineUsage(context, eventId)) {
			String[] checkinArgs = { eventId, "checkout", parentType, parentId};
			if (parentType.equals("event")) {
				return DatabaseHelper.countRows("checkins", "eventid = ? AND action = ? AND parenttype = ? AND parentid = ?", checkinArgs, "IFNULL(checkins.registrantid, 'scan:' || checkins.scancode)" + ", date(datetime(timestamp))");
			} else {
				return DatabaseHelper.countRows("checkins", "eventid = ? AND action = ? AND parenttype = ? AND parentid = ?", checkinArgs, "IFNULL(checkins.registrantid, 'scan:' || checkins.scancode)" + ", date(datetime(timestamp))");
			}

		} else {
			DataRow checkoutCount;
			if (parentType.equals("event")) {
				checkoutCount = DatabaseHelper.queryFirst("checkincount", "sessionid " + "IS NULL AND eventid", parentId);
				return Integer.parseInt(checkoutCount.get("checkoutcount", "0"));
			} else {
				checkoutCount = DatabaseHelper.queryFirst("checkincount", "sessionid", parentId);
				return Integer.parseInt(checkoutCount.get("checkoutcount", "0"));
			}
		}
	}

	/**
	 * Takes the newest row for this parent and scan code by numeric id; 'id +0' makes SQLite
	 * compare ids as numbers, so 10 sorts above 9. With no row, the default "checkout" makes the
	 * result false.
	 */
	public boolean isCheckedIn(String scanCode) {
		DataRow row = DatabaseHelper.queryFirst("checkins", "parenttype = '" + parentType + "' AND parentid = '" + parentId + "' AND scancode", scanCode, "id +0 DESC");
		String checkinStatus = row.get("action", "checkout");

		return checkinStatus.equals("checkin");
	}

	/**
	 * Runs its checks in order and stops at the first failure with a result code: first the
	 * session time window, then session or event restrictions. A scan that passes is stored,
	 * synced when online, and its outcome reported to the listener.
	 */
	public void checkIn(String scanCode, CheckinListener listener) {
		DataRow checkinSettings = DatabaseHelper.queryFirst("checkinsettings", "eventid", CurrentEvent.getInstance().getEventId());

		boolean isOnline = AppUtils.isOnline(context);
		boolean isRestricted = checkinSettings.get("restrict", "0").equals("1");
		boolean percentageIsSet = !checkinSettings.get("sessionlastallowedcheckinpercentage", "0").equals("0");

		boolean isOfflineUsage = PrefsHelper.OfflineCheckinStore.isOfflineUsage(context, CurrentEvent.getInstance().getEventId());

		if (parentType.equals("session")) {
			DataRow session = DatabaseHelper.queryFirst("sessions", "id", parentId);

			//Check if session-checkin should be allowed to process.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				// A missing setting or 0 disables the time-window check.
				int allowedPercentage = Integer.parseInt(checkinSettings.get("sessionlastallowedcheckinpercentage", "0"));

				if (allowedPercentage > 0) {
					Date startDate = sdf.parse(session.getString("startdate"));
					Date endDate = sdf.parse(session.getString("enddate"));

					// Elapsed since start
					long epochSessionStartDate = TimeUnit.MILLISECONDS.toSeconds(startDate.getTime());
					long epochSessionEndDate = TimeUnit.MILLISECONDS.toSeconds(endDate.getTime());

					long epochNow = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

					long epochSessionDuration = epochSessionEndDate - epochSessionStartDate;

					// Rejects once the elapsed share of the session reaches the setting. Integer
					// division drops the remainder: for a 7200 s session and 50, the limit is 7200
					// / 100 * 50 = 3600 s, so a scan an hour or more after the start is refused. A
					// scan before the start gives a negative elapsed time and passes.
					if (epochNow - epochSessionStartDate >= epochSessionDuration / 100 * allowedPercentage) {
						if (listener != null) {
							listener.onResult(null, scanCode, "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED");
						}
						return;
					}
				}
			} catch (ParseException p) {

			}

			// If either session date fails to parse, the window check is skipped and processing
			// continues here.
			if (session.get("restrict", "0").equals("1")) {
				// Session restriction is enforced locally only in offline usage mode. The scan
				// code must belong to a registrant who has a non-deleted personal_download row for
				// the current event.
				if (isOfflineUsage) {
					DataRow registrant = findRegistrantByScanCode(scanCode);
					if (!registrant.has("id")) {
						listener.onResult(null, scanCode, "RESULT_INVALID_REGISTRANT");
						return;
					}

					//Is this user allowed to check in for the session?
					int allowed = DatabaseHelper.countRows("personal_download", "eventid = ? AND registrantid = ? AND isdeleted = 0", new String[] {CurrentEvent.getInstance().getEventId(), registrant.getString("id") });
					if (allowed == 0) {
						listener.onResult(null, scanCode, "RESULT_ACCESS_DENIED");
						return;
					}
				}
			}
		} else {
			// For an event, restriction only requires that the scan code belongs to a registrant
			// of the current event.
			if (isRestricted) {
				DataRow registrant = findRegistrantByScanCode(scanCode);
				if (!registrant.has("id")) {
					listener.onResult(null, scanCode, "RESULT_INVALID_REGISTRANT");
					return;
				}
			}
		}

		// A row is stored when online, in offline usage mode, or when no percentage is configured.
		// In any other case no row is written and onSuccess is reported.
		if (isOnline || isOfflineUsage || !percentageIsSet) {
			String id = insertCheckin(scanCode);
			if (isOnline) {
				CheckInSync.startCheckIn(context, id, listener);
			} else {
				// Stored but not sent, so the listener gets onCheckinStatus with false.
				listener.onCheckinStatus(scanCode, false);
			}
		} else {
			if (listener != null) {
				listener.onSuccess();
			}
		}
	}

	/**
	 * Callers test has("id") on the result to tell whether a registrant of the current event
	 * matched.
	 */
	public static DataRow findRegistrantByScanCode(String scanCode) {
		String eventId = CurrentEvent.getInstance().getEventId();
		DataRow registrant = DatabaseHelper.queryFirst("registrant", "eventid = ? AND scancode = ?", new String[] { eventId, scanCode });

		return registrant;
	}


	/**
	 * time holds epoch milliseconds, while timestamp is the UTC string that the count queries
	 * compare and group by. registrantid stays unset when the scan code matches no registrant,
	 * which is why the grouping clauses fall back to the scan code.
	 */
	public String insertCheckin(String scanCode) {

		long time = new Date().getTime();
		String id = nextCheckinId();

		ContentValues checkinValues = new ContentValues();

		DataRow registrant = findRegistrantByScanCode(scanCode);

		if (registrant.has("id")) {
			checkinValues.put("registrantid", registrant.getString("id"));
		}

		checkinValues.put("id", id);
		checkinValues.put("time", time);
		checkinValues.put("eventid", CurrentEvent.getInstance().getEventId());
		checkinValues.put("scancode", scanCode);
		checkinValues.put("timestamp", DateUtils2.formatUtc(new Date(), "yyyy-MM-dd HH:mm:ss"));
		checkinValues.put("ischeckin", "1");
		checkinValues.put("action", "checkin");
		checkinValues.put("deleted", "0");
		checkinValues.put("synced", "0");
		checkinValues.put("from_downloader", "0");

		checkinValues.put("parenttype", parentType);
		checkinValues.put("parentid", parentId);

		DatabaseHelper.insertRow("checkins", checkinValues);

		return id;
	}

	/**
	 * Same gates as checkIn except the session time window. Unlike checkIn, offline usage alone
	 * does not cause a row to be stored.
	 */
	public void checkOut(String scanCode, CheckinListener listener) {
		DataRow checkinSettings = DatabaseHelper.queryFirst("checkinsettings", "eventid", CurrentEvent.getInstance().getEventId());

		boolean isOnline = AppUtils.isOnline(context);
		boolean isRestricted = checkinSettings.get("restrict", "0").equals("1");
		boolean percentageIsSet = !checkinSettings.get("sessionlastallowedcheckinpercentage", "0").equals("0");

		boolean isOfflineUsage = PrefsHelper.OfflineCheckinStore.isOfflineUsage(context, CurrentEvent.getInstance().getEventId());

		if (parentType.equals("session")) {
			DataRow session = DatabaseHelper.queryFirst("sessions", "id", parentId);

			if (session.get("restrict", "0").equals("1")) {
				if (isOfflineUsage) {
					DataRow registrant = findRegistrantByScanCode(scanCode);
					if (!registrant.has("id")) {
						listener.onResult(null, scanCode, "RESULT_INVALID_REGISTRANT");
						return;
					}

					//Is this user allowed to check in for the session?
					int allowed = DatabaseHelper.countRows("personal_download", "eventid = ? AND registrantid = ? AND isdeleted = 0", new String[] {CurrentEvent.getInstance().getEventId(), registrant.getString("id") });
					if (allowed == 0) {
						listener.onResult(null, scanCode, "RESULT_ACCESS_DENIED");
						return;
					}
				}
			}
		} else {
			if (isRestricted) {
				DataRow registrant = findRegistrantByScanCode(scanCode);
				if (!registrant.has("id")) {
					listener.onResult(null, scanCode, "RESULT_INVALID_REGISTRANT");
					return;
				}
			}
		}

		if (isOnline || !percentageIsSet) {
			String id = insertCheckout(scanCode);
			if (isOnline) {
				CheckInSync.startCheckIn(context, id, listener);
			} else {
				listener.onCheckinStatus(scanCode, false);
			}
		} else {
			if (listener != null) {
				listener.onSuccess();
			}
		}
	}

	/**
	 * Checks out everyone whose latest action for this object is a checkin.
	 */
	public void processStoredCheckins() {
		// Rows are grouped per registrant, or per scan code when no registrant matched, so that
		// each one whose latest action is a checkin gets one checkout row.
		List<DataRow> storedCheckins = DatabaseHelper.queryRaw("SELECT * FROM checkins WHERE parenttype = '" + parentType + "' AND parentid = '" + parentId + "' GROUP BY IFNULL(registrantid, 'scan:' || scancode) HAVING MAX(timestamp) AND action = 'checkin' ORDER BY time DESC");
		// Each group row carries the scan code of its latest row; when that is absent, the
		// registrant's scan code is looked up instead, and blank codes are skipped.
		for (DataRow checkin : storedCheckins) {
			String scanCode;

			if (checkin.has("scancode")) {
				scanCode = checkin.getString("scancode");
			} else {
				DataRow registrant = findRegistrantById(checkin.getString("registrantid"));
				scanCode = registrant.getString("scancode");
			}
			if (!TextHelper.isBlank(scanCode)) {
				insertCheckout(scanCode);
			}
		}

		// Local checkout rows are written first, and the server is asked to check everyone out
		// only outside offline usage mode.
		boolean isOfflineUsage = PrefsHelper.OfflineCheckinStore.isOfflineUsage(context, CurrentEvent.getInstance().getEventId());
		if (!isOfflineUsage) {
			CheckInSync.checkOutAll(context, parentType, parentId);
		}
	}

	/**
	 * Looks the registrant up by id alone, with no event filter.
	 */
	public static DataRow findRegistrantById(String id) {
		DataRow registrant = DatabaseHelper.queryFirst("registrant", "id", id);

		return registrant;
	}

	/**
	 * Twin of insertCheckin that writes action checkout and ischeckin 0, and likewise returns the
	 * new id.
	 */
	public String insertCheckout(String scanCode) {

		long time = new Date().getTime();
		String id = nextCheckinId();

		ContentValues checkoutValues = new ContentValues();

		DataRow registrant = findRegistrantByScanCode(scanCode);

		if (registrant.has("id")) {
			checkoutValues.put("registrantid", registrant.getString("id"));
		}

		checkoutValues.put("id", id);
		checkoutValues.put("scancode", scanCode);
		checkoutValues.put("time", time);
		checkoutValues.put("eventid", CurrentEvent.getInstance().getEventId());
		checkoutValues.put("timestamp", DateUtils2.formatUtc(new Date(), "yyyy-MM-dd HH:mm:ss"));
		checkoutValues.put("ischeckin", "0");
		checkoutValues.put("action", "checkout");
		checkoutValues.put("deleted", "0");
		checkoutValues.put("synced", "0");
		checkoutValues.put("from_downloader", "0");

		checkoutValues.put("parenttype", parentType);
		checkoutValues.put("parentid", parentId);

		DatabaseHelper.insertRow("checkins", checkoutValues);

		return id;
	}

	public static void deleteCheckin(Context context, String id) {
		DataRow checkin = DatabaseHelper.queryFirst("checkins", "id", id);
		if (checkin.get("synced", "0").equals("0")) {
			// haven't synced it yet, so it's doesn't exist on the remote end.
			// delete locally only
			DatabaseHelper.deleteWhereEquals("checkins", "id", id);
		} else {
			//delete locally and remotely.
			ContentValues checkinValues = new ContentValues();
			// Synced rows are kept and flagged deleted before CheckInSync is asked to remove them
			// remotely.
			checkinValues.put("deleted", "1");
			checkinValues.put("synced", "0");
			DatabaseHelper.updateRow("checkins", checkinValues, "id == '" + id + "'");

			CheckInSync.deleteCheckIn(context, id);
		}

	}

	/**
	 * Derives the next id from the numeric maximum of existing ids: ids 9 and 10 give 11, and an
	 * empty table gives 1.
	 */
	private String nextCheckinId() {
		int maxId;
		if (DatabaseHelper.countRows("checkins") == 0) {
			return "1";
		} else {
			DataRow row = DatabaseHelper.queryFirst("checkins", "id +0 DESC");
			maxId = Integer.valueOf(row.getString("id")) + 1;
			return String.valueOf(maxId);
		}
	}

	public void dispose() {

	}

	/**
	 * onResult carries a RESULT_ code with a null id when a check rejects the scan, and
	 * onCheckinStatus reports a stored but unsent row. This class calls onSuccess only when no row
	 * is stored.
	 */
	public interface CheckinListener {
		void onCheckinStatus(String scanCode, boolean success);

		void onResult(String id, String scanCode, String resultCode);

		void onSuccess();
	}
}
