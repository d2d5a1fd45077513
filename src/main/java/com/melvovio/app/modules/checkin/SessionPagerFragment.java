/*
 * Shows an event's non-meeting sessions as a swipeable pager with one list page per day, plus a
 * header with the day label and previous/next arrows. onActivityCreated reads the distinct session
 * dates and builds one SessionListFragment per date that has sessions. It keeps the day labels in
 * dayLabels, in step with the page order, and starts on today's page when one matches.
 * onPageSelected and the arrow handlers share currentPage to keep the header text and arrow
 * visibility in step with the pager. Each day page runs its own query and turns the rows into a
 * mixed list of group header strings and session items.
 */
package com.melvovio.app.modules.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.SwipeEnablerViewpager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
 *  Paged fragment to show all the sessions per day.
 */
public class SessionPagerFragment extends BaseFragment  implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private SwipeEnablerViewpager pager;
	private DayPagerAdapter adapter;
	private String eventId;
	private int currentPage = 0;
    private List<String> dayLabels;

	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen to analytics under the "launcher" type, using the launcherid
		// argument or null when it is absent.
		AnalyticsTracker.instance.trackPage("launcher", this.getArguments().getString("launcherid", null));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Asks the host to include this fragment in the options menu.
		setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept across view recreation; a reused view must be detached from its old
		// parent first, because a View can only have one parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.session_viewpager, container, false);
		} else {
			viewRecreated = true;
			if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		eventId = getArguments().getString( "eventid" );
		pager = (SwipeEnablerViewpager) getView().findViewById(R.id.pager);
		pager.setOnPageChangeListener(this);
        // The two arrow drawables are passed to ViewStyler.tintIcon with the top tab text color
        // before they are set on the prev/next ImageViews below.
        ViewStyler.tintIcon(getActivity(), R.drawable.icon_menu_back, ThemeColors.getColor("topTabTextColor"));
        ViewStyler.tintIcon(getActivity(), R.drawable.icon_menu_forward, ThemeColors.getColor("topTabTextColor"));
		
		((ImageView)getView().findViewById(R.id.prev)).setImageResource(R.drawable.icon_menu_back);
		((ImageView)getView().findViewById(R.id.next)).setImageResource(R.drawable.icon_menu_forward);

		((TextView)getView().findViewById(R.id.group)).setTextColor(ThemeColors.getColor("topTabTextColor"));
		getView().findViewById(R.id.navigation).setBackgroundColor(ThemeColors.getColor("topTabBackgroundcolorHigh"));
		((ImageView)getView().findViewById(R.id.prev)).setImageResource(R.drawable.icon_menu_back);
		getView().findViewById(R.id.prev).setOnClickListener(this);
		((ImageView)getView().findViewById(R.id.next)).setImageResource(R.drawable.icon_menu_forward);
		getView().findViewById(R.id.next).setOnClickListener(this);

		// sdf parses the stored day/month/year date strings, and format turns them into header
		// labels made of the weekday, day number and full month name, in English.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
		SimpleDateFormat format = new SimpleDateFormat("EEE dd MMMM", Locale.ENGLISH);
		List<String> sessionDates = new ArrayList<String>();
		// Meetings (meeting = '0' excluded) are left out, and ordering by startdate puts the pages
		// in chronological order.
		Cursor dateCursor = DatabaseHelper.getDatabase().rawQuery("SELECT DISTINCT date FROM sessions WHERE eventid == ? AND meeting = '0' ORDER BY startdate ASC", new String[] { eventId });
		try {
			while (dateCursor.moveToNext()) {
				sessionDates.add(dateCursor.getString(0));
			}
		} finally {
			dateCursor.close();
		}
		List<Fragment> fragments = new ArrayList<Fragment>();
        dayLabels = new ArrayList<String>();
		// i counts only the pages actually kept, so it is the pager index of the next page that
		// gets added; gotoPage remains 0 when no date matches today.
		int i = 0; int gotoPage = 0;
		for (String rowDate : sessionDates) {
			SessionListFragment frag = SessionListFragment.newInstance(rowDate, eventId);
			String dateString = "";
			try {
				Date date = sdf.parse(rowDate);
				dateString = format.format(date);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				Calendar inst = Calendar.getInstance();
				// Only the day of the year is compared, so a session date in another year on the
				// same calendar day also selects its page.
				if (cal.get(Calendar.DAY_OF_YEAR)==inst.get(Calendar.DAY_OF_YEAR)){
				    gotoPage = i;
				}
				
			} catch (ParseException e) {
				// On a parse failure the label stays "" but the page is still added if it has
				// sessions.
				e.printStackTrace();
			}
			
			// countSessions only needs the date and eventId set by newInstance, so it can run
			// before the fragment is attached. Days with zero matching rows get neither a page nor
			// a label, which keeps dayLabels and fragments index-aligned.
			if (frag.countSessions() > 0) {
                dayLabels.add (dateString);
                fragments.add(frag);
                i++;
			}			
		}
        // Display first date (selected page will be updated with onPagechange event later)
        if (dayLabels.size() > 0 && dayLabels.get(0) != null) {
            ((TextView)getView().findViewById(R.id.group)).setText(dayLabels.get(0));
        }

		// Starts on page 0, so there is nothing before it; next is hidden when there is at most
		// one page to go to.
		getView().findViewById(R.id.prev).setVisibility(View.INVISIBLE);
		if (fragments.size() <= 1) {
			getView().findViewById(R.id.next).setVisibility(View.INVISIBLE);
		} else {
			ViewStyler.styleView(R.id.next, rootView);
		}
		adapter = new DayPagerAdapter(getChildFragmentManager(), fragments);
		pager.setAdapter(adapter);
		// When gotoPage is 0 the selected page does not change, so onPageSelected is not called;
		// the header was set to the first label above for this reason.
		pager.setCurrentItem(gotoPage);
		
		// BroadcastReceivers

		offlineReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Shows a red banner with the localized no-internet text.
				ViewStyler.showBanner(SessionPagerFragment.this.getActivity(), Localization.getLocalizedValue(context, "checkin_label_no_internet"), Color.parseColor("#F44336"));
			}
		};
		
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Hides the banner shown by offlineReceiver.
				ViewStyler.hideBanner(SessionPagerFragment.this.getActivity());
			}
		};
	}
	
	/**
	 * Serves the prebuilt day fragments by index, in the order they were added in
	 * onActivityCreated.
	 */
	private static class DayPagerAdapter extends FragmentStatePagerAdapter {

		List<Fragment> fragments;
		
	    public DayPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
	        super(fm);
	        this.fragments = fragments;
	    }

	    @Override
	    public Fragment getItem (int i) {
	    	return fragments.get(i);
	    }

	    @Override
	    public int getCount() {
	        return fragments.size();
	    }
	}
	
	@Override
	public void onPageSelected(int selPage) {
		currentPage = selPage;

        // The bounds check guards against a selection index beyond dayLabels. Inside it, prev is
        // hidden on the first page and next on the last page.
        if (dayLabels.size() > selPage && dayLabels.get(selPage) != null) {
            ((TextView) getView().findViewById(R.id.group)).setText(dayLabels.get(selPage));

            if (selPage == 0) {
                getView().findViewById(R.id.prev).setVisibility(View.INVISIBLE);
            } else {
                getView().findViewById(R.id.prev).setVisibility(View.VISIBLE);
            }
            if (selPage == adapter.getCount() - 1) {
                getView().findViewById(R.id.next).setVisibility(View.INVISIBLE);
            } else {
                getView().findViewById(R.id.next).setVisibility(View.VISIBLE);
            }
        }
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onClick(View v) {
		// Only the prev and next arrows register this listener; any other id falls through and
		// does nothing.
		switch (v.getId()) {
		case R.id.prev: prev(); break;
		case R.id.next: next(); break;
		}
	}

	public void prev() {
		// currentPage is updated before the pager is moved. onPageSelected then sets it again to
		// the same value and refreshes the header.
		if (currentPage != 0)
			pager.setCurrentItem(--currentPage);
	}

	public void next() {
		// Stops at the last index, adapter.getCount()-1; with one page both checks block movement.
		if (currentPage != adapter.getCount()-1)
			pager.setCurrentItem(++currentPage);
	}

	/**
	 * One day's session list for one event. date and eventId are stored directly on the instance
	 * by newInstance rather than passed through arguments.
	 */
	public static class SessionListFragment extends ListFragment {
		
		private String date;
		private String eventId;
		
		public static SessionListFragment newInstance (String date, String eventId) {
			SessionListFragment slf = new SessionListFragment();
			slf.date = date;
			slf.eventId = eventId;

			return slf;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.listview, container, false);

			// The title view in the shared listview layout is hidden because the pager header
			// already shows the day.
			v.findViewById(android.support.v4.R.id.title).setVisibility(View.GONE);

			((ListView) v.findViewById(android.R.id.list)).setFastScrollEnabled(true);

			return v;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// GROUP BY sessions.id folds the joined speaker and tag rows into one row per session,
			// with GROUP_CONCAT joining the tags with spaces and the "firstname name" pairs with
			// commas. "+0" makes the group order_value sort as a number, highest first, then by
			// group name, start time and end time.
			Cursor c = DatabaseHelper.getDatabase().rawQuery("SELECT sessiongroups.name AS groupname, sessions.*, sessions.starttime, sessions.endtime, GROUP_CONCAT(tagsv2.tag, ' ') AS tag, GROUP_CONCAT(IFNULL(sp.firstname, '') || ' ' || IFNULL(sp.name, ''), ', ') AS speakernames, premium.title AS premium FROM sessions "
                    + "LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid "
                    + "LEFT OUTER JOIN speakers sp ON sp.id == speaker_session.speakerid "
                    + "LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session' "
                    + "LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid "
                    + "LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session' "
					+ "WHERE sessions.meeting == '0' AND sessions.eventid == ? AND date == ? "
					+ "GROUP BY sessions.id ORDER BY sessiongroups.order_value +0 DESC, groupname, sessions.starttime, sessions.endtime", new String[] { eventId, date });
			
			List<Object> items = buildSessionItems(c);
			
			ListItem.ListItemAdapter adapter = new ListItem.ListItemAdapter(getActivity(), items, 0, false);
			adapter.setItemLayout(R.layout.cell_session);
			
			setListAdapter(adapter);			
		}

        /**
         * Builds the adapter list: group name Strings act as section headers, ListItems are
         * sessions, and premium sessions are repeated in a block at the front under their premium
         * title. Example: A (group X, premium "Gold") and B (group X) give ["Gold", A, "X", A, B].
         */
        public List<Object> buildSessionItems(Cursor c) {

            List<Object> returnList = new ArrayList<Object>();
            List<Object> premiumObjects = new ArrayList<Object>();

            String timeZone = DeviceUtils.getEventTimeZone(getActivity(), CurrentEvent.getInstance().getEventId());
            int colDate = -1, colName = -1, colGroup = -1, colSpeaker = -1, colPremium = -1, colStartT = -1, colEndT = -1, colId = -1, colTag = -1;
            String id, name, groupName, tag, startTime, endTime, speakerName;

            if ( c.moveToFirst() ) {
                do {
                    // Column indexes are looked up once, on the first row, and reused for the
                    // remaining rows.
                    if ( colDate == -1 ) {
                        colDate = c.getColumnIndex("date");
                        colName = c.getColumnIndex("name");
                        colGroup = c.getColumnIndex("groupname");
                        colSpeaker = c.getColumnIndex("speakernames");
                        colStartT = c.getColumnIndex("starttime");
                        colEndT = c.getColumnIndex("endtime");
                        colId = c.getColumnIndex("id");
                        colTag = c.getColumnIndex("tag");
                        colPremium = c.getColumnIndex("premium");
                    }
                    id = c.getString(colId);
                    name = c.getString(colName);
                    tag = c.getString(colTag);
                    speakerName = c.getString(colSpeaker);
                    // Stored times use "h" as the separator, e.g. "09h30" becomes "09:30", before
                    // being formatted as HH:mm in the event's time zone.
                    startTime = c.getString(colStartT).replace("h", ":");
                    endTime = c.getString(colEndT).replace("h", ":");

                    String premium = c.getString(colPremium);

                    groupName = c.getString(colGroup);
                    if (groupName == null || groupName.isEmpty()) {
                        groupName = "";
                    }
                    // Html.fromHtml turns markup and entities into plain text, e.g. "&amp;"
                    // becomes "&", so the same group compares equal in contains().
                    groupName = Html.fromHtml(groupName).toString();

                    // Because rows arrive sorted by group, each header is added once just before
                    // its group's first session. Sessions without a group get no header.
                    if (! returnList.contains(groupName) && ! groupName.equals("")) {
                        returnList.add(groupName);
                    }

                    ListItem item = new ListItem(id, name,
                            TimeFormatter.formatTime(getActivity(), startTime, "HH:mm", timeZone) + " - " + TimeFormatter.formatTime(getActivity(), endTime, "HH:mm", timeZone),
                            speakerName, null, null).setTags(tag);

                    // Only the first matching color metavalue is used. A value such as "FF0000"
                    // gets a "#" prefix to become "#FF0000".
                    List<DataRow> colors = DatabaseHelper.queryAll("metavalues", "parentType == 'session' AND type == 'color' AND parentId", id);
                    if (colors.size() > 0) {
                        String color = colors.get(0).getString("value");
                        if (! TextHelper.isBlank(color)) {
                            if (! color.startsWith("#")) {
                                color = "#"+color;
                            }
                            item.setColor(color);
                        }
                    }

                    returnList.add(item);

                    // A premium session stays in its normal position as well. Its premium title is
                    // added as a header once, before its first item in the premium block.
                    if (premium != null) {
                        item.highlighted = true;
                        if (!premiumObjects.contains(premium)) {
                            premiumObjects.add(premium);
                        }
                        premiumObjects.add(item);
                    }

                } while ( c.moveToNext() );
            }

            // Inserting at index 0 places the whole premium block, in row order, ahead of the
            // grouped list.
            returnList.addAll(0, premiumObjects);
            return returnList;
        }

		public int countSessions () {
			// The speaker join can give one row per speaker, and meetings are not excluded here.
			// The result is only compared with zero by the pager, so it acts as a test for whether
			// the day has any rows.
			Cursor c = DatabaseHelper.getDatabase().rawQuery("SELECT COUNT(sessions.id) AS count FROM sessions "
			+ "LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid "
			+ "WHERE sessions.eventid == ? AND date == ?", new String[] { eventId, date });
			try {
				c.moveToFirst();
				// COUNT always returns exactly one row, so moveToFirst succeeds even for a day
				// with no sessions, giving 0.
				return Integer.parseInt(c.getString(c.getColumnIndex("count")));
			} finally {
				c.close();
			}
		}
				
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Object obj = l.getItemAtPosition(position);
			
			// Header rows are plain Strings and are ignored; a session opens the check-in count
			// screen with the session as parent, and its name is passed as the title.
			if(obj instanceof ListItem){
		
				ListItem listItem = (ListItem) obj;
				Intent i = new Intent();
				i.putExtra( "parenttype", "session" );
				i.putExtra( "parentid", listItem.getId() );
				i.putExtra("eventid", eventId);
				FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.checkinCountClassName, listItem.getName());
			}
		}
		
	}
}
