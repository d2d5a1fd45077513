/*
 * Builds a one-day timeline of an event's sessions. It draws an hour ruler with grid lines, and
 * beside it a horizontal pager with one column per location, where each session is a block placed
 * by its start and sized by its length. onCreateView inflates the root view or reuses it.
 * onActivityCreated then reads the earliest start and latest end to draw hour rows and set
 * gridHeight, groups sessions by location and hands them to TimelinePagerAdapter. All vertical
 * scrolling shares scrollOffset: each page's scroll view reports to onScrolled, which moves the
 * ruler, lines, now-marker and every attached page to the same y. Tapping a session opens its
 * detail form.
 */
package com.melvovio.app.modules.eventtimeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.ObservableVertScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the scroll listener of every page, so scrolling any column moves the whole grid.
 */
public class EventTimelineFragment extends Fragment implements ObservableVertScrollView.ScrollChangeListener
{

    /**
     * eventId selects the event's rows and filterClause is raw SQL appended to each session query
     * after the event condition.
     */
    private String eventId, filterClause;
    private View rootView;
    /**
     * True when onCreateView handed back an existing view, so onActivityCreated must not add hour
     * rows and pages a second time.
     */
    private boolean detached;
    /**
     * hourHeight is the pixel height of one minute, since every row is 60 * hourHeight tall and
     * session margins and durations are in minutes. gridHeight is the summed height of all hour
     * rows. scrollOffset is the vertical position shared by all columns.
     */
    private int hourHeight, scrollOffset = 0, gridHeight = 0;
    /**
     * Scroll views of the pages the pager currently holds; instantiateItem adds to it and
     * destroyItem removes from it.
     */
    private ArrayList<ScrollView> scrollViews = new ArrayList<ScrollView>();

    public static EventTimelineFragment newInstance(String eventId, String filterClause)
    {
        EventTimelineFragment fragment = new EventTimelineFragment();
        // These fields are set directly and also stored as arguments, which onCreateView reads
        // back when the fragment is recreated.
        fragment.eventId = eventId;
        fragment.filterClause = filterClause;
        Bundle args = new Bundle();
        args.putString("eventid", eventId);
        args.putString("where", filterClause);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Empty by default, so a fragment made without newInstance adds no extra condition to the
     * queries.
     */
    public EventTimelineFragment() {
		super();

		filterClause = "";
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View moreView;

        // A view that was already created is reused. The detached flag then makes
        // onActivityCreated skip rebuilding the grid and pages. A freshly inflated view resets the flag.
        if (AppUtils.isNotInViewGroup(rootView))
        {
        	// Arguments restore eventId and filterClause when the system recreates the fragment
        	// through the empty constructor.
        	final Bundle b = getArguments();
        	if(b!= null) {
        		eventId = b.getString("eventid");
        		filterClause = b.getString("where");
        	}
            moreView = inflater.inflate(R.layout.fragment_eventtimeline, container, false);
            rootView = moreView;
            detached = false;

        }
        else
        {
            detached = true;
            moreView = rootView;
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // A reused view is first taken out of its old parent, because a view can be attached to
        // only one parent.
        return moreView;
    }

    @Override
    public void onScrolled(ScrollView scrollView, int x, int y, int oldx, int oldy)
    {
        // Kept so pages instantiated later can start at the same position.
        scrollOffset = y;
        getView().findViewById(R.id.timeindicator).scrollTo(0, scrollOffset);
        getView().findViewById(R.id.timelines).scrollTo(0, scrollOffset);
        getView().findViewById(R.id.nowcontainer).scrollTo(0, scrollOffset);

        for (ScrollView sv : scrollViews)
        {
            // Pages destroyed by the pager are removed from scrollViews. Detached ones are
            // skipped here.
            if (sv.getParent() != null)
            {
                sv.scrollTo(0, scrollOffset);
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // A reused view still holds its rows and pager, and rebuilding would add the hour rows
        // again.
        if (detached)
        {
            return;
        }

        getView().findViewById(android.support.design.R.id.fill).setBackgroundColor(Color.WHITE);

        // 2dp per minute, so each hour row is 120dp tall.
        hourHeight = HtmlText.dpToPixels(2, getActivity());
        // Reset because the hour loop below adds to it.
        gridHeight = 0;
        
        String startDate = "", endDate = "";
        
	    // This exact condition text is taken out of the filter before it goes into any of the
	    // queries below.
	    filterClause = filterClause.replace("AND COALESCE(speaker_session.speakerid, '') LIKE '%'", "");
    	
        // Single quotes are doubled to form SQL string literals; a null id is formatted as the
        // text "null".
        String eventIdLiteral = eventId == null ? null : eventId.replace("'", "''");
        // Earliest dated session start for the event under the current filter.
        List<DataRow> rows = DatabaseHelper.queryRaw(String.format("SELECT * FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE sessions.meeting = 0 AND sessions.eventid == '%1$s' %2$s AND startdate != '0000-00-00 00:00:00' ORDER BY datetime(startdate) LIMIT 1", eventIdLiteral, filterClause));
        if (rows.size() == 1)
        {
            startDate = rows.get(0).getString("startdate");
            // For example, a start ending in 09:45:30 becomes 09:00:00. The hour rows and every
            // session margin are then counted from a whole hour.
            startDate = startDate.substring(0, startDate.length() - 5) + "00:00"; // round down to the full hour
        }

        // Latest dated session end, which bounds the last hour row.
        rows = DatabaseHelper.queryRaw(String.format("SELECT * FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE sessions.meeting = 0 AND sessions.eventid == '%1$s' %2$s AND enddate != '0000-00-00 00:00:00' ORDER BY datetime(enddate) DESC LIMIT 1", eventIdLiteral, filterClause));
        if (rows.size() == 1)
        {
            endDate = rows.get(0).getString("enddate");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat tf = new SimpleDateFormat("HH", Locale.ENGLISH);

        // If either query found no row, its date stays empty and parse throws. The catch then
        // leaves no hour rows, gridHeight at 0 and the now-marker untouched.
        try
        {
            Date startDateTime = sdf.parse(startDate);
            Date stopDateTime = sdf.parse(endDate);
            Calendar startTime = Calendar.getInstance();
            startTime.setTime(startDateTime);
            // A copy, because the loop below advances startTime hour by hour.
            Calendar originalStartTime = Calendar.getInstance();
            originalStartTime.setTime(startTime.getTime());
            Calendar stopTime = Calendar.getInstance();
            stopTime.setTime(stopDateTime);

            ViewGroup nav = (ViewGroup) getView().findViewById(R.id.timeindicator);
            ViewGroup lines = (ViewGroup) getView().findViewById(R.id.timelines);

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The first hour is always drawn. Each later hour is drawn only while it begins before
            // the end: from 09:00 to 11:30 the rows are 09, 10 and 11, and 12:00 stops the loop.
            boolean firstrun = true;
            do
            {
                if (!firstrun)
                {
                    startTime.add(Calendar.HOUR, 1);
                    if (startTime.getTimeInMillis() >= stopTime.getTimeInMillis())
                    {
                        break;
                    }
                }
                firstrun = false;

                View timeTag = inflater.inflate(R.layout.cell_eventtimeline_time, nav, false);
                TextView time = (TextView) timeTag.findViewById(android.support.v4.R.id.time);
                // The label shows only the hour in 24-hour form.
                time.setText(tf.format(startTime.getTime()));
                nav.addView(timeTag);
                ViewGroup.LayoutParams params = timeTag.getLayoutParams();
                params.height = 60 * hourHeight;
                gridHeight += (60 * hourHeight);
                timeTag.setLayoutParams(params);

                View lineView = inflater.inflate(R.layout.time_line, lines, false);
                params = lineView.getLayoutParams();
                params.height = 60 * hourHeight;
                lineView.setLayoutParams(params);
                lines.addView(lineView);
            }
            while (true);
            // Restores the shared offset on the new rows.
            nav.scrollTo(0, scrollOffset);
            lines.scrollTo(0, scrollOffset);

            // Measured from the rounded start, the same origin as the rows and session margins.
            updateNowIndicator(originalStartTime);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        List<String> locations = new ArrayList<String>();
        HashMap<String, List<DataRow>> sessionsMap = new HashMap<String, List<DataRow>>();

        // eventId is bound as a parameter here, while filterClause is joined in as text.
        Cursor c =
                DatabaseHelper.getDatabase().rawQuery("SELECT DISTINCT location FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE location IS NOT NULL AND location != '' AND sessions.meeting = 0 AND sessions.eventid = ? " + filterClause + "ORDER BY location COLLATE NOCASE",
                        new String[] {eventId});
        if (c.moveToFirst())
            do
            {
                String loc = c.getString(0);
                // HTML entities in the name are decoded for the page title and map key. The raw
                // value still goes into the query, since it has to match the stored column.
                String clean = Html.fromHtml(loc).toString();
                // The format fills %3$s with "%s", so SQLite's strftime('%s', …) returns epoch
                // seconds; dividing by 60 gives minutes. For a start of 09:00, a session from
                // 10:15 to 11:00 gets margin 75 and duration 45. GROUP BY collapses the one row
                // per speaker into one row per session.
                locations.add(clean);
                // quotes in the location name are escaped for the SQL literal
                sessionsMap.put(
                        clean,
                        DatabaseHelper.queryRaw(String.format(
                                "SELECT sessions.*, ((strftime('%3$s', sessions.enddate) - strftime('%3$s', sessions.startdate)) / 60) AS duration, ((strftime('%3$s', sessions.startdate) - strftime('%3$s', '%1$s'))/ 60) AS margin FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE location == '%2$s' AND sessions.meeting = 0 AND sessions.eventid == '%5$s' %4$s GROUP BY sessions.id ORDER BY datetime(sessions.startdate)",
                                startDate, loc.replace("'", "''"), "%s", filterClause, eventIdLiteral)));
            }
            while (c.moveToNext());
        c.close();

        ViewPager vp = (ViewPager) getView().findViewById(R.id.viewpager);
        TimelinePagerAdapter tpa = new TimelinePagerAdapter(getActivity(), locations, sessionsMap);
        // Built after the hour loop, because pages size their content from gridHeight.
        vp.setAdapter(tpa);
    }

    private void updateNowIndicator(Calendar startTime)
    {
        Calendar now = Calendar.getInstance();

        // The year and day of year are compared. On any other day the indicator is hidden and
        // scrollOffset keeps its current value.
        if (now.get(Calendar.YEAR) != startTime.get(Calendar.YEAR)
                || now.get(Calendar.DAY_OF_YEAR) != startTime.get(Calendar.DAY_OF_YEAR))
        {
            getView().findViewById(R.id.nowcontainer).setVisibility(View.GONE);
            return;
        }

        // Minutes since midnight, comparable because both times fall on the same day.
        int nowTotalMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int origTotalMin = startTime.get(Calendar.HOUR_OF_DAY) * 60 + startTime.get(Calendar.MINUTE);

        // The grid only scrolls forward to now. Before the first hour the offset is left as it
        // was.
        if (origTotalMin < nowTotalMin)
        {
            // With a start of 09:00 and now at 10:30, the view scrolls down 90 * hourHeight
            // pixels.
            scrollOffset = (nowTotalMin - origTotalMin) * hourHeight;
        }

        int offset = HtmlText.dpToPixels(10, getActivity());

        // The marker's top sits 10dp above the current-time line. It goes negative when now is
        // earlier than the start.
        int margin = (nowTotalMin - origTotalMin) * hourHeight - offset;
        View nowView = getView().findViewById(R.id.now);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nowView.getLayoutParams();
        params.topMargin = margin;
        nowView.setLayoutParams(params);

        nowView = getView().findViewById(R.id.nowcontainer);
        params = (RelativeLayout.LayoutParams) nowView.getLayoutParams();
        // The container spans the whole grid, so scrolling it keeps the marker in line with the
        // rows.
        params.height = gridHeight;
        nowView.setLayoutParams(params);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        TextView curTime = (TextView) getView().findViewById(R.id.curtime);
        curTime.setText(sdf.format(now.getTime()));
    }

    private class TimelinePagerAdapter extends PagerAdapter
    {
        private List<String> locations;
        private HashMap<String, List<DataRow>> sessionsMap;
        private LayoutInflater inflater;
        private String timeFormat;

        public TimelinePagerAdapter(Context context, List<String> locations, HashMap<String, List<DataRow>> sessionsMap)
        {
            inflater = LayoutInflater.from(context);
            this.locations = locations;
            this.sessionsMap = sessionsMap;
            // The time format comes from the CurrentEvent id, not from this fragment's eventId.
            timeFormat = DeviceUtils.getTimeFormat(context, CurrentEvent.getInstance().getEventId());
        }

        @Override
        public int getCount()
        {
            return locations.size();
        }

        @Override
        public float getPageWidth(int position)
        {
            // A single location fills the width; otherwise each page takes half, so two columns
            // show at once.
            return (getCount() == 1 ? 1f : .5f);
        }

        @Override
        public void startUpdate(View container)
        {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View v = inflater.inflate(R.layout.cell_eventtimeline, container, false);

            TextView location = (TextView) v.findViewById(R.id.location);
            final ObservableVertScrollView scrollView = (ObservableVertScrollView) v.findViewById(R.id.scrollview);
            final ViewGroup content = (ViewGroup) v.findViewById(R.id.content);

            location.setText(locations.get(position));
            location.setTextColor(ThemeColors.getColor("titleBackgroundColor"));
            location.setBackgroundColor(Color.WHITE);

            // Posted so the scroll runs after layout, when the content is tall enough to reach the
            // offset.
            scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.scrollTo(0, scrollOffset);
                }
            });

            scrollView.setScrollChangeListener(EventTimelineFragment.this);
            // Pages are added here and removed again in destroyItem.
            scrollViews.add(scrollView);

            ViewGroup.LayoutParams params = content.getLayoutParams();
            // Every column is as tall as the hour grid, so session blocks line up with the rows.
            params.height = gridHeight;
            content.setLayoutParams(params);

            // Keyed by the decoded location name, the same string shown as the title.
            List<DataRow> sessions = sessionsMap.get(locations.get(position));

            for (DataRow session : sessions)
            {
                // Both are minutes from the query, with "0" used when a column is absent.
                int duration = Integer.parseInt(session.getString("duration", "0"));
                int margin = Integer.parseInt(session.getString("margin", "0"));

                View sessionView = inflater.inflate(R.layout.cell_eventtimeline_session, content, false);
                TextView timeTV = (TextView) sessionView.findViewById(android.support.v4.R.id.time);
                TextView titleTV = (TextView) sessionView.findViewById(android.support.v4.R.id.title);
                TextView descrTV = (TextView) sessionView.findViewById(R.id.description);

                sessionView.findViewById(R.id.session).setOnClickListener(new SessionClickListener(session.getString("id")));

                // A session's own color meta value, if any and not empty, overrides the theme
                // color.
                List<DataRow> metaValues =
                        DatabaseHelper.queryAll("metavalues", "parentType == 'session' AND type == 'color' AND parentId", session.getString("id"));
                if (metaValues.size() > 0 && !metaValues.get(0).getString("value", "").equals(""))
                {
                    String value = metaValues.get(0).getString("value");
	                // Color.parseColor needs a leading '#', so a bare hex value gets one.
	                if(!value.startsWith("#")){
	                	value = "#" + value;
	                }
                    sessionView.setBackgroundColor(Color.parseColor(value));
                }
                else
                {
                    sessionView.setBackgroundColor(ThemeColors.getColor("titleBackgroundColor"));
                }

                // An "h" separator is turned into ":" before parsing, so "14h30" reads as "14:30"
                // under HH:mm.
                timeTV.setText(TimeFormatter.formatTime(getActivity(), session.getString("starttime").replace("h",":"), "HH:mm", timeFormat) + " - " + TimeFormatter.formatTime(getActivity(), session.getString("endtime").replace("h",":"), "HH:mm", timeFormat));
                timeTV.setTextColor(ThemeColors.getColor("timelineTextColor"));
                titleTV.setText(session.getString("name"));
                titleTV.setTextColor(ThemeColors.getColor("timelineTextColor"));

                RelativeLayout.LayoutParams sessionParams = (RelativeLayout.LayoutParams) sessionView.getLayoutParams();
                // Minutes times pixels per minute: margin 75 and duration 45 give a top of 150dp
                // and a height of 90dp.
                sessionParams.topMargin = margin * hourHeight;
                sessionParams.height = duration * hourHeight;
                sessionView.setLayoutParams(sessionParams);

                content.addView(sessionView);
            }

            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(View container, int position, Object object)
        {
            ((ViewGroup) container).removeView((View) object);
            // Drops the page's scroll view so onScrolled no longer holds or moves it.
            scrollViews.remove(((View) object).findViewById(R.id.scrollview));
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Each page's key object is its root view, as returned by instantiateItem.
            return view == (View) object;
        }

        @Override
        public void finishUpdate(View container)
        {
        }

        @Override
        public Parcelable saveState()
        {
            return null; // Don't do state saving
        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader loader)
        {
        }

    }

    /**
     * Carries one session id from the page build to the tap.
     */
    private class SessionClickListener implements View.OnClickListener
    {

        private String sessionId;

        public SessionClickListener(String sessionid)
        {
            this.sessionId = sessionid;
        }

        @Override
        public void onClick(View v)
        {
            Intent i = new Intent();
            // The detail form reads the session from the "id" extra and gets a localized title.
            i.putExtra("id", sessionId);
            FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.SESSION_DETAIL,
                    Localization.getLocalizedValue(getActivity(), "session_title_detail"));
        }

    }

}
