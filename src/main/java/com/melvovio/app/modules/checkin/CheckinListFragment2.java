/*
 * Shows a searchable list of registrants who checked in, checked out or are currently in, for
 * either an event or one of its sessions. createIntent packs the list kind and parent into extras,
 * and onCreateView copies them into fields. Once the view exists, the "get_list" background task
 * empties tmp_checkins, fetches the list from the server into temp tables, and then reloads the
 * list using the SQL from buildSearchQuery. When offline usage is on for the current event, that
 * SQL reads the local checkins table instead of tmp_checkins. Search text from the SearchView or
 * SearchMenu goes to filterList.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.melvovio.app.modules.checkin.selfservice.CheckinManager;
import com.melvovio.app.utils.ApiRequest2;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.views.SearchMenu;

public class CheckinListFragment2 extends CheckinSearchFragment implements BackgroundTaskUtil.BackgroundTaskListener,
                SearchMenu.SearchListener {

	private String sessionId;
	private String eventId;
	/**
	 * 0 selects check-ins and 2 check-outs; 1 means currently in, both for the server call and for
	 * the offline query.
	 */
	private int checkinType;

	/**
	 * A blank parenttype falls back to the current event and ignores pparentId. Only "session" is
	 * stored as sessionId; any other type is stored as eventId. For example, createIntent(2,
	 * "session", "s1") yields checkinType 2 and sessionId "s1".
	 */
	public static Intent createIntent(final int type, final String parenttype, final String pparentId) {
		final Intent intent = new Intent();
		intent.putExtra("checkinType", type);

		final String parentType;
		final String parentId;
		if (TextHelper.isBlank(parenttype)) {
			parentType = "event";
			parentId = CurrentEvent.getInstance().getEventId();
		} else {
			parentType = parenttype;
			parentId = pparentId;
		}

		if (parentType.equals("session")) intent.putExtra("sessionId", parentId);
		else intent.putExtra("eventId", parentId);

		return intent;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showSyncItem = false;
		showEmptyOnBlankQuery = false;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// If the activity or its intent is missing, the fields keep null and 0. A non-blank
		// sessionId takes precedence over eventId as the parent.
		final Activity ctx = getActivity();
		if (ctx != null) {
			final Intent intent = ctx.getIntent();

			if (intent != null) {
				sessionId = intent.getStringExtra("sessionId");
				eventId = intent.getStringExtra("eventId");
				checkinType = intent.getIntExtra("checkinType", 0);
				if (TextHelper.isBlank(sessionId)) {
					parentType = "event";
					parentId = eventId;
				} else {
					parentType = "session";
					parentId = sessionId;
				}
			}
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// searchView must already be set when super.onCreateOptionsMenu returns, or this call
		// fails.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // By calling filterList, the actual search is performed.
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // "input_method" is the input method service name; the keyboard is hidden before
                // the list is filtered.
                final InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService("input_method");
                inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                filterList(query);

                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // A blank search shows the full list again.
                if (TextHelper.isBlank(newText)) {
                    filterList("");
                }

                return true;
            }
        });
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The "get_list" token ties this call to the matching branches in onPreTask, performTask
		// and onPostTask.
		BackgroundTaskUtil.executeTaskWithLoadingDialogAndOwner(this, this, "get_list", null);
	}

	@Override
	protected String buildSearchQuery() {
		String eventId, query;

		// This local shadows the field and comes from CurrentEvent, not from the intent extra.
		eventId = CurrentEvent.getInstance().getEventId();

		if (PrefsHelper.OfflineCheckinStore.isOfflineUsage(getContext(), eventId)) {
			if (checkinType == 1) {
				// Same parent rule as onCreateView: the session if one is set, otherwise the
				// event.
				final String parentType = TextHelper.isBlank(sessionId) ? "event" : "session";
				final String parentId = TextHelper.isBlank(sessionId) ? eventId : sessionId;

				// For the event, only check-ins made today are taken into account.
				if (parentType.equalsIgnoreCase("event")) {
					// At event level, only rows whose timestamp falls strictly between these two
					// bounds of today count.
					final String today = CheckinManager.getStartOfToday();
					final String tomorrow = CheckinManager.getEndOfToday();

					// With a single MAX aggregate, SQLite takes the bare column action from each
					// registrant's latest row, so only registrants whose most recent action is
					// 'checkin' remain.
					query = "SELECT registrant.id, "
						+ "IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS name, "
						+ "registrant.company, "
						+ "registrant.imageurl, "
						+ "checkins.scancode "
						+ "FROM registrant "
						+ "INNER JOIN checkins ON checkins.registrantid = registrant.id "
						+ "WHERE checkins.eventid = %1$s AND checkins.timestamp > '%2$s' AND checkins.timestamp < '%3$s' AND checkins.parenttype = '%4$s' AND checkins.parentid = %5$s "
						+ "GROUP BY "
						+ " checkins.registrantid "
						+ " HAVING MAX(timestamp) AND action = 'checkin' "
						+ "ORDER BY timestamp DESC";

					// eventId is inserted unquoted, while parentId is quoted through toSqlLiteral.
					// A null parentId becomes "parentid = NULL", which matches no rows.
					query = String.format(query, eventId, today, tomorrow, parentType, toSqlLiteral(parentId));
				} else {
					query = "SELECT registrant.id, "
						+ "IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS name, "
						+ "registrant.company, "
						+ "registrant.imageurl, "
						+ "checkins.scancode "
						+ "FROM registrant "
						+ "INNER JOIN checkins ON checkins.registrantid = registrant.id "
						+ "WHERE checkins.eventid = %1$s AND checkins.parenttype = '%2$s' AND checkins.parentid = %3$s "
						+ "GROUP BY "
						+ " checkins.registrantid "
						+ " HAVING MAX(timestamp) AND action = 'checkin' "
						+ "ORDER BY timestamp DESC";
					query = String.format(query, eventId, parentType, toSqlLiteral(parentId));
				}
			} else {
				// Check-in or check-out list.
				final String action = checkinType == 0 ? "checkin" : "checkout";
				final String parentType = TextHelper.isBlank(sessionId) ? "event" : "session";
				final String parentId = TextHelper.isBlank(sessionId) ? eventId : sessionId;

				query = "SELECT registrant.id, "
					+ "IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS name, "
					+ "registrant.company, "
					+ "registrant.imageurl, "
					+ "checkins.scancode "
					+ "FROM registrant "
					+ "INNER JOIN checkins ON checkins.registrantid = registrant.id "
					+ "WHERE checkins.eventid = %1$s AND checkins.action = '%2$s' AND checkins.parenttype = '%5$s' AND checkins.parentid = %6$s "
					+ "GROUP BY checkins.registrantid "
					+ "ORDER BY "
					+ "registrant.name ASC,"
					+ "registrant.firstname  ASC";

				// The today bounds fill %3 and %4, which the template never uses, so this list is
				// not restricted to today.
				query = String.format(query, eventId, action, CheckinManager.getStartOfToday(), CheckinManager.getEndOfToday(),
					parentType, toSqlLiteral(parentId));
			}
		} else {
			// Reads the rows that get_list stored in tmp_checkins. The server was already asked
			// for this parent, so no parent filter is applied here.
			query = "SELECT registrant.id, "
					+ "IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS name, "
					+ "registrant.company, "
					+ "registrant.imageurl, "
					+ "checkins.scancode "
					+ "FROM registrant "
					+ "INNER JOIN tmp_checkins as checkins ON checkins.registrantid = registrant.id "
					+ "ORDER BY registrant.firstname, registrant.name";

			query = String.format(query, eventId);
		}

		return query;
	}

	/**
	 * null becomes the SQL keyword NULL; any other value is wrapped in single quotes with inner
	 * quotes doubled, so O'Hare becomes 'O''Hare'.
	 */
	private static String toSqlLiteral(final String value) {
		return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
	}

	@Override
	public void onPreTask(final String token) {
		if ("get_list".equals(token)) {
			if (loadingDialog != null) loadingDialog.show();
		}
	}

	@Override
	public Object performTask(final String token, final Object object) {
		if ("get_list".equals(token)) {
			final String parentType;
			final String parentId;
			if (TextHelper.isBlank(sessionId)) {
				parentType = "event";
				parentId = eventId;
			} else {
				parentType = "session";
				parentId = sessionId;
			}

			// Clean up the temp table.
			DatabaseHelper.deleteAll("tmp_checkins");

			final String urlMethod;

			// 0 maps to checked-in, 2 to checked-out, and every other value, including 1, to
			// currently-in.
			if (checkinType == 0) {
				urlMethod = "checkin/checkedInRegistrants";
			} else if (checkinType == 2) {
				urlMethod = "checkin/checkedOutRegistrants";
			} else {
				urlMethod = "checkin/currentlyInRegistrants";
			}

			final ApiRequest2 request = new ApiRequest2(getContext(), urlMethod);

			final String[] registranteseatingdataKey = { "registrantid", "tableid", "seatnumber" };

			// lastsynctimestamp "0" asks for the full list, up to 500 per page. Each table spec
			// pairs a where clause with the column names that fill its placeholders, in order.
			request.addParam("parenttype", parentType)
					.addParam("parentid", parentId)
					.addParam("lastsynctimestamp", "0")
					.addParam("pagesize", "500")
					.addParam("lang", DeviceUtils.getLanguage(getContext(), eventId))
					.enableParsing()
					.enableTempTables()
					.addTableAlias("eseating", "registranteseatingdata")
					.addTableSpec("registranteseatingdata",
							"registrantid =? AND tableid =? AND seatnumber=?",
							registranteseatingdataKey)
					.addTableSpec("registrantcategory",
							"registrantid =? AND categoryid =?",
							new String[] { "registrantid", "categoryid" })

					.runSync();

			// The result is null because the fetched data lands in tables that reloadList reads.
			return null;
		}

		// Tokens other than "get_list" are handled by the base class.
		return super.performTask(token, object);
	}

	@Override
	public void onPostTask(final String token, final Object result) {
		if ("get_list".equals(token)) {
			// The list is reloaded only after the request has stored its rows, and the dialog is
			// dismissed afterwards.
			reloadList();
			if (loadingDialog != null) loadingDialog.dismiss();
		} else {
			super.onPostTask(token, result);
		}
	}

    /**
     * Called by SearchMenu, so its filter updates on every keystroke, unlike the SearchView, which
     * filters on submit or when cleared.
     */
    @Override
    public void onTextChanged(final CharSequence text, final int textStartPosition) {
        // Show results as user types.
        filterList(text.toString());
    }

    @Override
    public void onSubmit(final String newText) {
        // Not used.
    }
}
