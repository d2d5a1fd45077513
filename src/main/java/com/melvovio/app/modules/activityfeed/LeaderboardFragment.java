/*
 * Shows a ranked list of attendee scores read from the local userscore table. newInstance stores
 * the event id and an optional progress dialog, and onActivityCreated fills the list from the
 * database. loadData starts a background request whose onSuccess callback, run on the UI thread,
 * reads the refreshed table again and replaces the adapter. Tapping a row opens the attendee's
 * detail screen only when that attendee exists in the local attendees table.
 */
package com.melvovio.app.modules.activityfeed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.activityfeed.api.FeedRequests;
import com.melvovio.app.modules.activityfeed.api.FeedRequests.FeedListener;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardFragment extends BaseListFragment implements FeedListener{

	private String eventId;

	private List<DataRow> scores;
	private List<Object> items;
	private ProgressDialog progressDialog;
	
	/**
	 * The dialog may be null; every use of it checks for null first.
	 */
	public static LeaderboardFragment newInstance( String eventId, ProgressDialog progressDialog ){
		LeaderboardFragment f = new LeaderboardFragment();
		f.eventId = eventId;
		f.progressDialog = progressDialog;
		return f;
	}
	
	private View rootView;
	private boolean viewRecreated;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The inflated root view is kept across calls, and it is detached from its old parent
		// before being returned because a view can have only one parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
			viewRecreated = true;
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (progressDialog != null) {
			progressDialog.show();
		}
		// On a recreated view the list already holds its adapter, so the database is not read
		// again.
		if (!viewRecreated) {
			loadEntries();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Requests the scores; before the fragment is attached, the tabs request them on scroll instead.
	 */
	public void loadData() {
		if (getActivity() != null) FeedRequests.loadLeaderboard(getActivity(), this, eventId);
	}

	/**
	 * FeedStore.saveUserScores has just replaced the whole userscore table, so the list is rebuilt
	 * from the database rather than from the response.
	 */
	@Override
	public void onSuccess() {
		loadEntries();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onFailure() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Load entries.
	 */
	private void loadEntries() {

		// GROUP BY attendeeid keeps one row per attendee, and "score +0" makes SQLite order scores
		// as numbers, so "10" ranks above "9" instead of below it as text would.
		scores = DatabaseHelper.queryRaw("SELECT DISTINCT * FROM userscore GROUP BY attendeeid ORDER BY score +0 DESC");
		items = new ArrayList<Object>();
		for (DataRow row : scores) {
			// Rows whose score is "0", or whose score is missing and so defaults to "0", are left
			// off the board.
			if(!row.getString("score", "0").equals("0")){
				// A missing or literal "null" first name falls back to the username. Otherwise the
				// name is first name plus name, for example "Ann" and "Lee" give "Ann Lee".
				String name = row.getString("firstname", "null").equals("null")? row.getString("username", "") : row.getString("firstname") + " " + row.getString("name");
				items.add(new ListItem(row.getString("attendeeid"),
						name, row.getString("score") + Localization.getLocalizedValue(getActivity(),"general_label_points_short"),
						null, ApiUrls.getResizedImageUrl(row.getString("imageurl", ""), 100, 100)));
			}
		}

		FragmentActivity activity = getActivity(); 
		//the activity is null once the fragment is detached
		if(activity != null){
			setListAdapter(new LeaderboardAdapter(activity, items));
		}
	}

	/**
	 * Builds each row from the outer items list, which is the same list passed to the constructor.
	 */
	private class LeaderboardAdapter extends ArrayAdapter<Object> {

		private ImageLoader imgLoader;

		public LeaderboardAdapter(Context context, List<Object> objects) {
			super(context, 0, objects);
			imgLoader = new ImageLoader(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			view = LayoutInflater.from(getContext()).inflate(R.layout.cell_leaderboard, parent, false);

			ViewStyler.applyStyles((ViewGroup) view);
			ViewStyler.applyTextColor(R.id.text, ThemeColors.getColor("textcolor"), view);
			ViewStyler.applyTextColor(R.id.sub1, ThemeColors.getColor("textcolor"), view);


			TextView txtInitial = (TextView) view.findViewById(R.id.initial);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			TextView textView = (TextView) view.findViewById(R.id.text);
			TextView textView2 = (TextView) view.findViewById(R.id.sub1);
			ImageView leaderboardIcon = (ImageView) view.findViewById(R.id.leaderboardicon);

			ListItem item = (ListItem) items.get(position);

			// An empty image URL shows the name's initials in place of the picture.
			if (!item.getImageUrl().equals("")) {
				txtInitial.setVisibility(View.GONE);
				icon.setVisibility(View.VISIBLE);
				// The icon's layout size is passed as the target size for the loaded image.
				int height = icon.getLayoutParams().height;
				int width = icon.getLayoutParams().width;

				imgLoader.displayImage(item.getImageUrl(),icon, height, width);
			} else {
				icon.setVisibility(View.GONE);
				txtInitial.setVisibility(View.VISIBLE);

				txtInitial.setText(HtmlText.getInitials(item.getName()));
			}

			textView.setText(item.getName());
			textView2.setText(item.getSubtitle());
			// The medal follows the row's position in the score-descending list, so 0 is gold, 1
			// silver, 2 bronze and later rows neutral, even when scores are tied.
			switch(position){
			case 0:
				leaderboardIcon.setImageResource(R.drawable.leaderboard_gold);
				break;
			case 1:
				leaderboardIcon.setImageResource(R.drawable.leaderboard_silver);
				break;
			case 2:
				leaderboardIcon.setImageResource(R.drawable.leaderboard_bronze);
				break;
			default:
				leaderboardIcon.setImageResource(R.drawable.leaderboard_neutral);
				break;
			}

			return view;
		}

	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		ListItem item = (ListItem) listView.getItemAtPosition(position);

		if (item.getId() != null) {
			// A click does nothing when the item has no id or no matching attendee row is stored
			// locally.
			if(DatabaseHelper.queryFirst("attendees", "id", item.getId()).has("id")){
				Intent i = new Intent();
				i.putExtra("id", item.getId());
				FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.ATTENDEE_DETAIL, Localization.getLocalizedValue(getActivity(), "attendee_title_detail") );
			}
		}
	}
}
