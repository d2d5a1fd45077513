/*
 * A session location pin that uses the base icon view. On tap it opens a dialog listing every
 * session held at the same location as its own session within its event, then logs the tap. The
 * dialog runs its query and builds its rows in onCreate, places date heading strings among the
 * session rows, and opens the session detail screen when a session row is chosen.
 */
package com.melvovio.app.modules.floorplan2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SessionMarker extends MapMarker implements View.OnClickListener{
	private String eventId, sessionId;

	public SessionMarker(BaseFragment fragment, DataRow dr, String xKey, String yKey, float scale) {
		super(fragment, dr, xKey, yKey, scale);
		sessionId = dr.getString("id");
		eventId = dr.getString("eventid");
	}

	@Override
	public void addMarker(ViewGroup vgOverlay, Bitmap markerIcon, Matrix matrix) {
		super.addMarker(vgOverlay, markerIcon, matrix);
		// The base method can return without building a view, so the listener is attached only
		// when a view exists.
		if(markerView!=null)
			markerView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		onClick();
	}

	@Override
	public void onClick() {
		SessionListDialog d = new SessionListDialog(fragment.getActivity());
		// The dialog's onCreate runs during the first show, so the query happens before the
		// tracking call.
		d.show();
		
		AnalyticsTracker.instance
				.trackAction("sessionfromfloorplan", "session", sessionId);
	}

	// Doubles single quotes so the value can sit inside a SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private class SessionListDialog extends Dialog implements AdapterView.OnItemClickListener{
		public SessionListDialog(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			View popup = getLayoutInflater().inflate(R.layout.sessionlist, null);
			
			// Sessions are matched by location through a subquery on this session's id. Grouping
			// by session id lets tags be joined with spaces and speaker names be joined with
			// commas, each name built as first name and name, with missing parts left empty.
			List<DataRow> sessions = DatabaseHelper.queryRaw("SELECT sessions.*, " +
					"sessions.starttime, sessions.endtime, " +
					"GROUP_CONCAT(tagsv2.tag, ' ') AS tag, " +
					"GROUP_CONCAT(IFNULL(sp.firstname, '') || ' ' || IFNULL(sp.name, ''), ', ') AS speakernames " +
					"FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid " +
					"LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session' " +
					"LEFT OUTER JOIN speakers sp ON sp.id == speaker_session.speakerid " +
					"WHERE location IN (SELECT location FROM sessions WHERE id =='" + escapeSql(sessionId) + "') " +
							"AND sessions.eventid == '" + escapeSql(eventId) + "' " +
					"GROUP BY sessions.id ORDER BY sessions.date, sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE");
			
			// With no rows, the dialog closes itself before any content is added.
			if(sessions.size() == 0) {
				this.dismiss();
			} else {
				// Dates are stored as day/month/year text, and parsing is fixed to English rules.
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
				// The timezone comes from the current event, not from this marker's eventId.
				String timezone = DeviceUtils.getTimeZone(fragment.getActivity(), CurrentEvent.getInstance().getEventId());
				List<Object> items = new ArrayList<>();
				
				for (DataRow datarow : sessions) {
					try {
						Date date = formatter.parse(datarow.getString("date"));
						String formattedDate = TimeFormatter.formatDate(fragment.getActivity(), date, timezone);
						
						// A heading string is added only the first time its formatted date
						// appears, so items mixes date Strings and ListItems.
						if (!items.contains(formattedDate)) {
							items.add(formattedDate);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Times such as 09h30 become 09:30 to match the HH:mm pattern passed to
					// formatTime.
					String startTime = datarow.getString("starttime").replace("h", ":");
					String endTime = datarow.getString("endtime").replace("h", ":");
					
					String times = TimeFormatter.formatTime(fragment.getActivity(), startTime, "HH:mm", timezone) + " - " +
								   TimeFormatter.formatTime(fragment.getActivity(), endTime, "HH:mm", timezone);
					
					ListItem item = new ListItem(datarow.getString("id"),
							datarow.getString("name"),times,
							datarow.getString("speakernames"),null);
					
					// A session without tags gets an empty tag instead of null.
					items.add(item.setTag(datarow.getStringOrDefault("tag", "")));
				}
				
				ListItem.ListItemAdapter adapter = new ListItem.ListItemAdapter(fragment.getActivity(), items,0, false);
				adapter.setCellLayout(R.layout.cell_session);
				
				((ListView)popup.findViewById(R.id.list)).setAdapter(adapter);
				((ListView)popup.findViewById(R.id.list)).setOnItemClickListener(this);

				popup.findViewById(R.id.close).setOnClickListener(closeListener);
				((TextView)popup.findViewById(R.id.location)).setText(sessions.get(0).getString("location"));
				// Tints the close icon drawable with the theme's separator colour.
				ViewStyler.applyIconColor(fragment.getActivity(), R.drawable.popupclose, ThemeColors.getColor("seperatorBackgroundColor"));
				addContentView(popup, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object item = parent.getItemAtPosition(position);
			
			// The exact class check makes taps on date heading Strings do nothing.
			if(item.getClass() == ListItem.class) {
				ListItem listitem = (ListItem) item;

				// Both branches open the session detail for the tapped id; only when launcher
				// "107" is in the current event is isFromAgenda also set to true.
				if (LauncherHelper.isLauncherInCurrentEvent("107")) {
					Intent intent = new Intent();
					intent.putExtra("id", listitem.getId());
					intent.putExtra("isFromAgenda", true);

					FormNavigator.navigateToClassName(fragment.getActivity(), intent, FormNavigator.sessionDetailClass, Localization.getLocalizedValue(getContext(), "session_title_detail"));
				} else {
					Intent i = new Intent();
					i.putExtra("id", listitem.getId());

					FormNavigator.navigateToClassName(fragment.getActivity(), i, FormNavigator.sessionDetailClass, Localization.getLocalizedValue(getContext(), "session_title_detail"));
				}
			}
		}
		
		/**
		 * Closes the dialog when the close button in the inflated layout is tapped.
		 */
		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SessionListDialog.this.dismiss();
			}
		}; 
	}
}
