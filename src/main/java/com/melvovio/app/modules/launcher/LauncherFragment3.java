/*
 * Builds the event picker in code: a ListView over every row of the events table, sorted by start
 * date and then by name. Each row shows the event's name in the launcher text colour. A tap loads
 * that event's data with EventLoader, then opens the event through EventLaunchHelper whether the
 * load succeeded or failed.
 */
package com.melvovio.app.modules.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventLaunchHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.sync.EventLoader;

import java.util.List;

/**
 * App-level home shown when several events exist and none is chosen: lists the events and opens
 * the tapped one's home screen.
 */
public class LauncherFragment3 extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Earlier events come first, and events with the same datefrom are ordered by name. The
		// list is read once per view creation.
		final List<DataRow> events = DatabaseHelper.queryAllOrdered("events", null, null, "datefrom, name");

		ListView listView = new ListView(getActivity());
		listView.setBackgroundColor(ThemeColors.getColor("launcherBackgroundColor"));
		listView.setAdapter(new ArrayAdapter<DataRow>(getActivity(), android.R.layout.simple_list_item_1, events) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The superclass builds the row from simple_list_item_1 with the DataRow's
				// toString(), so the text is replaced with the event's name.
				TextView text = (TextView) super.getView(position, convertView, parent);
				text.setText(getItem(position).getString("name"));
				text.setTextColor(ThemeColors.getColor("launcherTextColor"));
				return text;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The event's own rows (tiles, ads, ...) are loaded before its home screen opens.
				final String eventId = events.get(position).getString("id");
				// eventId is final so both callbacks can use it after the load finishes.
				new EventLoader(getActivity(), eventId).setCallback(new EventLoader.EventListenerAdapter() {
					@Override
					public void onSuccess() {
						EventLaunchHelper.openEvent(getActivity(), new Intent(), eventId);
					}

					@Override
					public void onFailure() {
						// A failed load still opens the event, so a tap always leads to the
						// event's home screen.
						EventLaunchHelper.openEvent(getActivity(), new Intent(), eventId);
					}
				}).run();
			}
		});
		return listView;
	}
}
