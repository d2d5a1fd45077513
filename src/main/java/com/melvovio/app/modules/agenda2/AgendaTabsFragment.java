/*
 * Builds a personal agenda screen for one event. It shows a tabbed ViewPager whose pages are lists
 * built from local database rows joined to persprog, plus a round button for requesting a meeting.
 * onActivityCreated reads the event id and builds the adapter only once, with a single session
 * page type, then applies theme colors to the tab strip and the button. On every resume,
 * MyProgramApi.search runs, and its callback notifies the adapter; because getItemPosition returns
 * POSITION_NONE, each page is then rebuilt from fresh queries. A 415 result with no data is passed
 * on to the hosting activity, which then finishes.
 */
package com.melvovio.app.modules.agenda2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda2.AgendaPages.PageScope;
import com.melvovio.app.modules.agenda2.AgendaPages.PageType;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ListItem.ListItemAdapter;
import com.melvovio.app.utils.MyProgramApi;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.LabelView;
import com.melvovio.app.views.PagerSlidingTabStrip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AgendaTabsFragment extends BaseFragment implements View.OnClickListener {
	private TabsAdapter pagerAdapter;
	private String eventId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is reused when the fragment's view is recreated. It is first detached
		// from its old parent, because a view can have only one parent, and viewRecreated tells
		// onActivityCreated to skip the one-time setup.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_tabs, container,
					false);
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			viewRecreated = true;
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getArguments() must be non-null here, or this line throws a NullPointerException;
		// eventId feeds the session query, the launcher check and the 415 result.
		eventId = getArguments().getString("eventid");

		// On a reused view the pager and tab strip still hold this adapter, so it is only told to
		// refresh its pages.
		if (viewRecreated && pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		} else {
			// Only the session page type is added, so the adapter's exhibitor and attendee
			// branches are not reached from this setup.
			List<PageType> tabTypes = new ArrayList<PageType>();
			tabTypes.add(PageType.Session);

			pagerAdapter = new TabsAdapter(getChildFragmentManager(), tabTypes);

			ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
			pager.setAdapter(pagerAdapter);

			PagerSlidingTabStrip strip = (PagerSlidingTabStrip) getView()
					.findViewById(R.id.tabs);
			strip.setViewPager(pager);

			strip.setIndicatorColor(ThemeColors
					.getThemeColor("topTabBackgroundcolorHigh"));
			strip.setTextColor(ThemeColors.getThemeColor("topTabTextColor"));

			View tabsContainer = getView().findViewById(R.id.tabscontainer);
			tabsContainer.setBackgroundColor(ThemeColors
					.getThemeColor("topTabBackgroundcolor"));

			// With a single page, as built here, the whole tab bar is hidden and the list takes
			// the screen.
			if (tabTypes.size() < 2) {
				tabsContainer.setVisibility(View.GONE);
			}

			ImageView fab = (ImageView) getView().findViewById(R.id.fab);
			ShapeDrawable shape = new ShapeDrawable(new OvalShape());
			shape.getPaint().setColor(
					ThemeColors.getThemeColor("navbarColor"));
			// When the circle fill equals white, the icon is tinted with navigationColor; any
			// other fill keeps the drawable as it is.
			if (ThemeColors.getThemeColor("navbarColor") == Color.WHITE) {
				fab.setImageDrawable(ViewStyler.tintDrawable(getActivity(),
						R.drawable.icon_meeting_request,
						ThemeColors.getThemeColor("navigationColor")));
			} else {
				fab.setImageResource(R.drawable.icon_meeting_request);
			}
			fab.setBackgroundDrawable(shape);
			fab.setContentDescription(Localization.getLocalizedValue(
					getContext(), "meetingrequest_action_create"));
			fab.setOnClickListener(this);

			// This only ever makes the button visible, so when no meeting-request launcher exists
			// for the event, the layout's own visibility stays in effect.
			if (LauncherHelper.hasLauncherForEvent(
					LauncherHelper.meetingRequest, eventId)) {
				fab.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// getActivity() is checked in the callback because the fragment may already be detached
		// when the search completes; a null activity would break the page rebuild that
		// notifyDataSetChanged triggers.
		MyProgramApi.search(getActivity(), eventId, new MyProgramApi.Callback() {
			@Override
			public void onComplete() {
				if (pagerAdapter != null && getActivity() != null) {
					pagerAdapter.notifyDataSetChanged();
				}
			}
		});

		AnalyticsTracker.instance.trackPage(
				"launcher",
				getArguments().getString("launcherid",
						null));
	}

	/**
	 * Maps each PageType in the list to one page: getItem builds the page's fragment and
	 * getPageTitle reads its title from the launchers table.
	 */
	public class TabsAdapter extends FragmentStatePagerAdapter {
		private List<PageType> pageTypes;

		public TabsAdapter(FragmentManager fm, List<PageType> pageTypes) {
			super(fm);
			this.pageTypes = pageTypes;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// A page type with no case yields a null fragment here and a null title below.
			switch (pageTypes.get(position)) {
			case Session:
				fragment = createSessionsFragment();
				break;
			case Exhibitor:
				fragment = createExhibitorsFragment();
				break;
			case Attendee:
				fragment = createAttendeesFragment();
				break;
			default:
				fragment = null;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return pageTypes.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;
			switch (pageTypes.get(position)) {
			case Session:
				title = getSessionsTitle();
				break;
			case Exhibitor:
				title = getExhibitorsTitle();
				break;
			case Attendee:
				title = getAttendeesTitle();
				break;
			default:
				title = null;
				break;
			}
			return title;
		}

		/**
		 * No adapter state is saved.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		/**
		 * Always returns POSITION_NONE so that every page is recreated when
		 * the data set changes.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}

	/**
	 * Lists the user's personal sessions for the event, with pending meeting requests first and
	 * the rest grouped under date headers. The resulting adapter is wrapped in an AgendaPages
	 * fragment.
	 */
	private Fragment createSessionsFragment() {
		// A null id still produces valid SQL, because escapeSqlString turns it into the text
		// "null".
		String userId = LoginChecker.getAttendeeId(getActivity());

		// The CASE gives 0 only to rows whose meetingstatus is 'awaiting response' and 1 to all
		// others, so pending rows sort first; each group is then ordered by date(startdate),
		// starttime and endtime. GROUP BY keeps one row per session, and the constant speakernames
		// column is filled in per row below.
		List<DataRow> latestPersprog = DatabaseHelper
				.queryRaw("SELECT DISTINCT sessions.*, sessions.starttime, sessions.endtime, ' ' AS speakernames, persprog.meetingstatus "
						+ "FROM persprog INNER JOIN sessions ON persprog.sessionid == sessions.id "
						+ "WHERE sessions.eventid == '"
						+ escapeSqlString(eventId)
						+ "' AND persprog.attendeeid == '"
						+ escapeSqlString(userId)
						+ "' "
						+ "GROUP BY sessions.id "
						+ "ORDER BY CASE WHEN meetingstatus IS NULL THEN 1 WHEN meetingstatus = 'awaiting response' THEN 0 WHEN meetingstatus != 'awaiting response' THEN 1 END, date(startdate), starttime, endtime");

		// Holds both String section headers and ListItem rows; a header is added just before the
		// first row that maps to it, and the contains checks stop duplicates.
		List<Object> listItems = new ArrayList<Object>();

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",
				Locale.ENGLISH);
		String timezone = DeviceUtils.getTimezone(getActivity(), CurrentEvent
				.getInstance().getEventId());

		Context context = getContext();
		
		String label_full = Localization.getLocalizedValue(context, "session_label_full");
		// Full and closed use the same background color, so only the label text tells them apart.
		int fullBackgroundColor = Color.rgb(0xe7, 0x4c, 0x3c);
		
		String label_closed = Localization.getLocalizedValue(context, "session_label_closed");
		int closedBackgroundColor = Color.rgb(0xe7, 0x4c, 0x3c);
		
		String label_registrationrequired = Localization.getLocalizedValue(context, "session_label_registrationrequired");
		int registrationrequiredBackgroundColor = Color.rgb(0xf3, 0x9c, 0x12);
		
		String label_registered = Localization.getLocalizedValue(context, "session_label_registered");
		int registeredBackgroundColor = Color.rgb(0x2e, 0xcc, 0x71);
		
		for (DataRow session : latestPersprog) {
			// determine section name
			String sectionName;
			// Pending requests share one localized header and show the pending label in place of
			// speaker names; they never get a date header.
			if (session.getString("meetingstatus", "").equals(
					"awaiting response")) {
				sectionName = Localization.getLocalizedValue(getActivity(),
						"meetingrequest_label_PENDING_REQUESTS");

				if (!listItems.contains(sectionName)) {
					listItems.add(sectionName);
				}

				session.values
						.put("speakernames", Localization.getLocalizedValue(
								getActivity(),
								"meetingrequest_label_PENDING"));
			} else {
				// get speaker(s)
				List<DataRow> speakers = DatabaseHelper
						.queryRaw("SELECT "
								+ "GROUP_CONCAT(IFNULL(sp.firstname, '') || ' ' || IFNULL(sp.name, ''), ', ') AS speakernames "
								+ "FROM speakers AS sp INNER JOIN speaker_session ON sp.id == speaker_session.speakerid "
								+ "WHERE speaker_session.sessionid = '"
								+ escapeSqlString(session.getString("id"))
								+ "' ORDER BY sp.name ");

				if (speakers.size() == 0) {
					session.values.put("speakernames", null);
				} else {
					session.values.put("speakernames",
							speakers.get(0).getString("speakernames"));
				}

				// A session with no date, or with a date that does not parse as dd/MM/yyyy, adds
				// no header and so appears under the previous one.
				if (session.hasValue("date")) {
					Date sectionNameDate;
					try {
						sectionNameDate = sdf.parse(session.getString("date"));
						sectionName = TimeFormatter.formatDate(getActivity(),
								sectionNameDate, timezone);

						if (!listItems.contains(sectionName)) {
							listItems.add(sectionName);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}

			// An 'h' separator is turned into ':' before parsing with HH:mm, e.g. "09h30" becomes
			// "09:30"; the two formatted times are joined as "start - end".
			String times = TimeFormatter.formatTime(getActivity(),
					session.getString("starttime").replace("h", ":"),
					"HH:mm", timezone)
					+ " - "
					+ TimeFormatter.formatTime(getActivity(),
							session.getString("endtime").replace("h", ":"),
							"HH:mm", timezone);

			ListItem listItem = new ListItem(session.getString("id"),
					session.getString("name"), times,
					session.getString("speakernames", " "), // speakers
					null);

			if (session.getString("id").equals("320160")) {

			}

			// Labels apply only to sessions flagged as requiring registration. Full and closed
			// labels can both appear. Registered appears when booked, and registration required
			// appears only when the session is not booked, not full and not closed; e.g. isfull=1
			// and not booked gives just the full label.
			if (session.getString("registrationrequired", "0").equals("1")) {
				boolean booked = (DatabaseHelper.countRows("persprog",
						"sessionid", session.getString("id")) > 0);
				boolean isClosed = session.getString("isclosed", "0").equals(
						"1");
				boolean isFull = session.getString("isfull", "0").equals("1");

				// getContext() is null once the fragment is detached, and then rows are built
				// without labels.
				if(context != null) {
					if (isFull) {
						listItem.addLabel(new LabelView(context, label_full,
								Color.WHITE, fullBackgroundColor));
					}

					if (isClosed) {
						listItem.addLabel(new LabelView(context, label_closed,
								Color.WHITE, closedBackgroundColor));
					}

					if (booked) {
						listItem.addLabel(new LabelView(context, label_registered,
								Color.WHITE, registeredBackgroundColor));
					} else if (!isFull && !isClosed) {
						listItem.addLabel(new LabelView(context,
								label_registrationrequired, Color.WHITE,
								registrationrequiredBackgroundColor));
					}
				}
			}

			listItems.add(listItem);
		}

		// Placeholder 0 and showIcons false mean session rows show no image; cell_session supplies
		// the text, sub1 and sub2 views.
		ListItemAdapter adapter = new SessionAdapter(getActivity(), listItems,
				0, false);
		adapter.setItemLayout(R.layout.cell_session);
		return AgendaPages.newInstance(adapter, PageType.Session,
				PageScope.Personal);
	}

	/**
	 * Doubles each single quote so the value stays inside the surrounding SQL string literal, e.g.
	 * O'Neil becomes O''Neil; a null value becomes "null".
	 */
	private static String escapeSqlString(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Highlights rows in the pending-request section, matching each row on the same localized
	 * pending label that createSessionsFragment uses.
	 */
	private class SessionAdapter extends ListItemAdapter {
		private String pendingLabel;

		public SessionAdapter(Context context, List<Object> items,
				int imagePlaceholder, boolean showIcons) {
			super(context, items, imagePlaceholder, showIcons);
			pendingLabel = Localization.getLocalizedValue(getActivity(),
					"meetingrequest_label_PENDING");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = super.getView(position, convertView, parent);

			Object item = getItem(position);
			if (item instanceof ListItem) {
				ListItem listItem = (ListItem) item;

				TextView text = (TextView) rowView
						.findViewById(android.support.v4.R.id.text);
				TextView sub1 = (TextView) rowView.findViewById(R.id.sub1);
				TextView sub2 = (TextView) rowView.findViewById(R.id.sub2);

				// Both branches set every color because rows come back through convertView;
				// without the else branch, a recycled pending row would keep its highlight.
				if (listItem.getSection().equals(pendingLabel)) {
					text.setTextColor(ThemeColors
							.getThemeColor("premiumCellTextColor"));
					sub1.setTextColor(ThemeColors
							.getThemeColor("premiumCellTextColor"));
					sub2.setTextColor(ThemeColors
							.getThemeColor("premiumCellTextColor"));

					rowView.setBackgroundColor(ThemeColors
							.getThemeColor("premiumCellBgColor"));
				} else {
					text.setTextColor(ThemeColors.getThemeColor("textcolor"));
					sub1.setTextColor(ThemeColors.getThemeColor("textcolor"));
					sub2.setTextColor(ThemeColors.getThemeColor("textcolor"));

					rowView.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			return rowView;
		}
	}

	/**
	 * The title comes from the first launchers row with moduletypeid 10, and it falls back to an
	 * empty string when that row has no title.
	 */
	private String getSessionsTitle() {
		DataRow sessions = DatabaseHelper.queryFirst("launchers",
				"moduletypeid", "10");
		return sessions.getString("title", "");
	}

	/**
	 * Lists exhibitors joined from persprog by exhibitorsid. The query has no event or attendee
	 * condition.
	 */
	private Fragment createExhibitorsFragment() {
		List<DataRow> latestPersprog = DatabaseHelper
				.queryRaw("SELECT exhibitors.* FROM persprog INNER JOIN exhibitors ON persprog.exhibitorsid == exhibitors.id");

		List<Object> listItems = new ArrayList<Object>();

		boolean containsImages = false;
		for (DataRow exhibitor : latestPersprog) {
			String booth;
			// The booth text is the localized booth label, a space and the value, e.g. "<label>
			// 12"; without a booth the line is empty.
			if (exhibitor.hasValue("booth")) {
				String boothLabel = Localization.getLocalizedValue(
						getActivity(), "exhibitor_label_booth");
				booth = boothLabel + " " + exhibitor.getString("booth");
			} else {
				booth = "";
			}
			ListItem listItem = new ListItem(exhibitor.getString("id"),
					exhibitor.getString("name"), booth, null, // speaker
					exhibitor.getString("imageurl", ""));

			listItems.add(listItem);

			// A single exhibitor with a non-null imageurl is enough to give every row the
			// exhibitor placeholder drawable; with none, 0 means no placeholder.
			if (exhibitor.getString("imageurl") != null) {
				containsImages = true;
			}
		}

		return AgendaPages.newInstance(
				new ListItemAdapter(getActivity(), listItems,
						containsImages ? R.drawable.l_def_exhibitors : 0),
				PageType.Exhibitor, PageScope.Personal);
	}

	private String getExhibitorsTitle() {
		DataRow exhibitors = DatabaseHelper.queryFirst("launchers",
				"moduletypeid", "2");
		return exhibitors.getString("title");
	}

	/**
	 * Lists attendees joined from persprog by attendeeid. The name is built as firstname, a space
	 * and then name, and company is the second line.
	 */
	private Fragment createAttendeesFragment() {
		List<DataRow> latestPersprog = DatabaseHelper
				.queryRaw("SELECT attendees.* FROM persprog INNER JOIN attendees ON persprog.attendeeid == attendees.id");

		List<Object> listItems = new ArrayList<Object>();

		for (DataRow attendee : latestPersprog) {
			ListItem listItem = new ListItem(attendee.getString("id"),
					attendee.getString("firstname") + " "
							+ attendee.getString("name"),
					attendee.getString("company"), null, attendee.getString(
							"imageurl", ""), false);

			listItems.add(listItem);
		}

		return AgendaPages.newInstance(new ListItemAdapter(getActivity(),
				listItems, R.drawable.l_def_exhibitors), PageType.Attendee,
				PageScope.Personal);
	}

	private String getAttendeesTitle() {
		DataRow attendees = DatabaseHelper.queryFirst("launchers",
				"moduletypeid", "14");
		return attendees.getString("title");
	}

	@Override
	public void onClick(View v) {
		// Only the floating button is handled; clicks from any other view fall through and do
		// nothing.
		switch (v.getId()) {
		case R.id.fab:
			if (LoginChecker.isLoggedIn(getActivity())) {
				requestMeeting();
			} else {
				// The login screen is started through the activity with request code 0, so its
				// result goes to the activity rather than to this fragment's onActivityResult.
				Intent i = Login.createIntent(getActivity());
				i.putExtra("homebutton", true);
				i.putExtra("restart", true);
				
				getActivity().startActivityForResult(i, 0);
			}
			break;
		}
	}

	/**
	 * Opens the meeting-request form for this event, titled after the launcher with module id
	 * "95", and records the action under the current launcher id.
	 */
	private void requestMeeting() {
		Intent i = new Intent();
		i.putExtra("eventid", eventId);
		FormNavigator
				.navigateToClassName(
						getActivity(),
						i,
						FormNavigator.MEETING_REQUEST_CLASS_NAME,
						LauncherHelper.getLauncherTitleByModuleId(
								"95", eventId));
		AnalyticsTracker.instance.trackAction(
				"requestmeeting",
				"persprog",
				getArguments().getString("launcherid",
						null));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result code 415 without data from a sub activity: pass it on to the parent and close
		if(resultCode == 415 && data == null) {
			Intent i = new Intent();
			i.putExtra("eventid", eventId);
			// The link has the form "/launcherId:" followed by this fragment's launcher id, e.g.
			// "/launcherId:7", so the parent can reopen this module; a missing argument gives
			// "/launcherId:null".
			i.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
			getActivity().setResult(415, i);
			getActivity().finish();
		}
	}
}
