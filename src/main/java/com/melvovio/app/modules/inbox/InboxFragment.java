/*
 * Lists the user's messages and the event's announcements from the local database, marks a row
 * read when tapped, and opens a detail screen for it. loadMessages runs the union query on every
 * resume, turns each row into a ListItem whose id is "tablename:id", and hands the list to
 * InboxAdapter. onListItemClick and the adapter split that id back apart to reach the database
 * row. setSelectedPosition swaps the cell layout, and in the checkbox layout each toggle adds or
 * removes the item id in ids, which getIds exposes and loadMessages resets.
 */
package com.melvovio.app.modules.inbox;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class InboxFragment extends ListFragment {
	// Opened from its tile, the inbox lists the user's messages and the event's announcements (push).
	private String query = "SELECT 'messages' AS tablename, id, title, description, timestampcreated, eventid, name, senderusername, meetingconfirmed FROM messages WHERE deleted == '0' AND userid == ?"
			+ " UNION ALL SELECT 'push', id, title, description, timestampcreated, eventid, NULL, NULL, NULL FROM push WHERE eventid == ? ORDER BY timestampcreated DESC";
	/**
	 * Kept across onCreateView calls so the same inflated view is reused instead of being inflated
	 * again.
	 */
	private View rootView;
	/**
	 * Despite its name, it holds the layout resource id given to setSelectedPosition, and -1 means
	 * none has been chosen; loadMessages reapplies it to each new adapter.
	 */
	private int selectedPosition = -1;
	private InboxAdapter adapter;
	/**
	 * Ids of the checked items in "tablename:id" form; a new empty list replaces it on every load,
	 * just as the ListItems and their checked state are rebuilt.
	 */
	private ArrayList<String> ids;

	/**
	 * A replacement query must take userId and eventId as its two parameters, in that order, and
	 * return the columns loadMessages reads, including tablename.
	 */
	public static InboxFragment newInstance(String query) {
		InboxFragment fragment = new InboxFragment();
		fragment.query = query;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			// An inflated view can have only one parent, so it is detached from the previous
			// container before being returned again.
			ViewGroup p = (ViewGroup) rootView.getParent();
			if (p != null) {
				p.removeView(rootView);
			}
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume means the bold unread styling reflects rows that were marked
		// read in onListItemClick before the detail screen opened.
		loadMessages();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		ListItem item = (ListItem) l.getItemAtPosition(position);
		// For an id such as "push:42", table is "push" and rowId is "42".
		String table = item.getId().split(":")[0];
		String rowId = item.getId().split(":")[1];

		ContentValues cv = new ContentValues();
		cv.put("read", "1");

		// The row id is concatenated into the where clause, which then matches the single row
		// behind this item.
		DatabaseHelper.updateRow(table, cv, "id == '" + rowId + "'");

		// An announcement passes its title as the "text" extra under a localized header, while a
		// message passes its row id and uses the list title, usually the sender, as the header.
		if (table.equals("push")) {
			Intent i = new Intent();
			i.putExtra("text", item.getTitle());
			FormNavigator.open(getActivity(), i, FormNavigator.DETAIL, Localization.getLocalizedValue(getActivity(), "inbox_title_detail"));

		} else if (table.equals("messages")) {
			Intent i = new Intent();
			i.putExtra("id", rowId);
			FormNavigator.open(getActivity(), i, FormNavigator.DETAIL, item.getTitle());
		}

	}

	public ArrayList<String> getIds() {
		return ids;
	}

	public void loadMessages() {

		// The method returns early while the fragment is detached, because the time zone, user id,
		// strings and adapter all need the activity.
		if (getActivity() == null) {
			return;
		}

		ids = new ArrayList<>();

		// Stored timestamps are parsed as GMT text of the form yyyy-MM-dd HH:mm:ss and are then
		// formatted in the zone that DeviceUtils returns for the current event.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		String phoneTimeZone = DeviceUtils.getTimeZone(getActivity(), CurrentEvent.getInstance().getEventId());
		String userId = LoginChecker.getUserId(getActivity());

		// With no logged-in user, "-1" is bound as the first parameter so the query still runs,
		// and the push rows for the event still load.
		if (userId == null) {
			userId = "-1";
		}

		ArrayList<ListItem> items = new ArrayList<ListItem>();

		Cursor c = null;
		try {
			c = DatabaseHelper.getDatabase().rawQuery(query, new String[] { userId, CurrentEvent.getInstance().getEventId() });

			if (c.moveToFirst()) {

				int indexDate = c.getColumnIndex("timestampcreated");
				int indexTitle = c.getColumnIndex("title");
				int indexConf = c.getColumnIndex("meetingconfirmed");
				int indexDesc = c.getColumnIndex("description");
				int indexId = c.getColumnIndex("id");
				int indexUserName = c.getColumnIndex("name");
				int indexLoginName = c.getColumnIndex("senderusername");
				int indexEventId = c.getColumnIndex("eventid");

				do {
					String title = null;

					String subtitle = "";
					try {
						// A timestamp that is missing or unparseable leaves the subtitle empty,
						// but the row is still added.
						Date d = format.parse(c.getString(indexDate));

						if (DateUtils.isToday(d.getTime())) {
							subtitle = TimeFormatter.formatTime(getActivity(), d, phoneTimeZone);
						} else {
							subtitle = TimeFormatter.formatDate(getActivity(), d, phoneTimeZone);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// The title falls back from name, to a non-empty senderusername, to the title
					// column; for push rows the query returns NULL for the first two, so the title
					// column is used.
					if (c.getString(indexUserName) != null) {
						title = c.getString(indexUserName);
					} else if (c.getString(indexLoginName) != null && !c.getString(indexLoginName).isEmpty()) {
						title = c.getString(indexLoginName);
					} else if (c.getString(indexTitle) != null) {
						title = c.getString(indexTitle);
					}

					// Without a sender, fall back to the app or event name
					if (title == null || title.equals("Push")) {
						// A missing title or the literal "Push" is replaced by the name of the
						// row's event, or by the app's name when eventid is NULL;
						// R.string.app_name is used when no such row has a name.
						String eventId = c.getString(indexEventId);
						if (eventId == null) {
							title = DatabaseHelper.queryFirst("app", "id", AppConfig.appId).getValue("name", getString(R.string.app_name));
						} else {
							title = DatabaseHelper.queryFirst("events", "id", eventId).getValue("name", getString(R.string.app_name));
						}

					}

					// Any meeting status is appended in parentheses, so "Lunch" becomes "Lunch
					// (status)". Only an empty or "Push" result falls back to the description.
					String txt = c.getString(indexTitle) != null ? c.getString(indexTitle) : "";

					Meeting.MeetingStatus ms = new Meeting.MeetingStatus(getActivity(), c.getString(indexConf));

					if (ms.hasStatus()) {
						txt += String.format(" (%1$s)", ms.getStatusText());
					}

					if (txt.equals("") || txt.equals("Push")) {
						txt = c.getString(indexDesc);
					}

					// The stored id is "tablename:id", which the click handler and the adapter
					// both split on ":".
					items.add(new ListItem(c.getString(c.getColumnIndex("tablename")) + ":" + c.getString(indexId), ms.getStatus(), title, txt, subtitle, null));

				} while (c.moveToNext());

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// The adapter is rebuilt on every load, so the chosen layout has to be reapplied here.
		adapter = new InboxAdapter(items);
		if (selectedPosition != -1) {
			adapter.setLayoutResId(selectedPosition);
		}
		setListAdapter(adapter);

	}

	/**
	 * Requires that loadMessages has already created the adapter; setting the adapter again makes
	 * the list redraw its rows with the new layout.
	 */
	public void setSelectedPosition(int position) {
		adapter.setLayoutResId(position);
		setListAdapter(adapter);
		selectedPosition = position;
	}

	private class InboxAdapter extends ArrayAdapter {

		private int layoutResId = R.layout.cell_tcobject_time_old;
		private int textColor;
		private LayoutInflater inflater;

		public InboxAdapter(List objects) {
			super(getActivity(), 0, objects);
			textColor = ThemeColors.getColor("textcolor");
			inflater = LayoutInflater.from(getActivity());
		}

		public void setLayoutResId(int layoutResId) {
			this.layoutResId = layoutResId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Object o = getItem(position);

			// Any item that is not a ListItem is drawn as an empty view.
			if (o.getClass() != ListItem.class) {
				return new View(getContext());
			}

			final ListItem item = (ListItem) o;

			// A recycled view is reused only if it contains R.id.text; otherwise a new one is
			// inflated from the current layoutResId.
			if (convertView == null || convertView.findViewById(R.id.text) == null) {
				convertView = inflater.inflate(layoutResId, null);
			}

			ViewStyler.style((TextView) convertView.findViewById(R.id.text));
			ViewStyler.style((TextView) convertView.findViewById(R.id.sub1));
			ViewStyler.style((TextView) convertView.findViewById(R.id.sub2));

			TextView text1 = (TextView) convertView.findViewById(R.id.text);
			TextView time = (TextView) convertView.findViewById(R.id.sub1);
			TextView type = (TextView) convertView.findViewById(R.id.sub2);

			convertView.findViewById(R.id.icon).setVisibility(View.GONE);

			text1.setTextColor(textColor);
			time.setTextColor(textColor);
			type.setTextColor(textColor);

			try {

				if (item.getTitle() == null) {
					text1.setVisibility(View.GONE);
				} else {
					text1.setText(HtmlText.format(Html.fromHtml(item.getTitle()).toString()));
				}

				String table = item.getId().split(":")[0];
				String rowId = item.getId().split(":")[1];

				// The read flag is queried from the database on every bind rather than taken from
				// the ListItem. A missing row defaults to "1" (normal typeface), and only "0"
				// makes the title bold.
				if (DatabaseHelper.queryFirst(table, "id", rowId).getValue("read", "1").equals("0")) {
					text1.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					text1.setTypeface(Typeface.DEFAULT);
				}

				if (item.getSubtitle() != null) {
					time.setText(HtmlText.format(Html.fromHtml(item.getSubtitle()).toString()));
					time.setVisibility(View.VISIBLE);
				} else {
					// Without a subtitle, the time line is hidden and the title gets 10/15 pixel
					// margins to fill the space.
					time.setVisibility(View.GONE);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) text1.getLayoutParams();
					lp.setMargins(10, 15, 10, 15);
					text1.setLayoutParams(lp);

				}

				if (item.getDetail() == null) {
					type.setVisibility(View.GONE);
				} else {
					type.setText(item.getDetail());
				}

				// The listener is replaced on every bind, so a recycled checkbox always updates
				// the item currently shown in it.
				if (layoutResId == R.layout.cell_tcobject_checkbox) {
					CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkbox);
					if (item.selectable) {
						cb.setVisibility(View.VISIBLE);
					} else {
						cb.setVisibility(View.INVISIBLE);
					}

					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								ids.add(item.getId());
								item.setChecked(true);
							} else {
								ids.remove(item.getId());
								item.setChecked(false);
							}
						}
					});
					cb.setChecked(item.isChecked());

				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while binding replaces the cell with a blank view instead of
				// crashing the list.
				convertView = new View(getContext());
			}

			return convertView;

		}
	}

}
