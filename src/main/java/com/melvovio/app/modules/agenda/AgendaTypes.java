/*
 * Shows the agenda as a ViewPager with one or two session-list pages (all sessions and the
 * personal agenda), picked from the event's agenda settings, together with a filter bar, a
 * horizontal date calendar and a context menu that switches the view kind. onCreateView reads the
 * arguments and settings, binds the views and builds the tabs, and setupTabs normally applies the
 * first filter through setFilter. setFilter resets the filter controls and runs one loader
 * (timeline, topics, locations or tracks), which queries the local SQLite database and fills the
 * shared filterName and filterId fields. A change ends with notifyDataSetChanged on the pager,
 * whose getItemPosition pushes viewKind, filterName, filterId and the posX/posY pair into each
 * AgendaSessionFragment page.
 */
package com.melvovio.app.modules.agenda;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.agenda.horizontalcalendar.CalendarBuilder;
import com.melvovio.app.modules.agenda.horizontalcalendar.CalendarListeners.OnDateSelectedListener;
import com.melvovio.app.modules.agenda.horizontalcalendar.HorizontalCalendarView;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.views.PagerSlidingTabStrip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Displays agenda module in ViewPager (agenda sessions, my agenda sessions).
 */
public class AgendaTypes extends BaseFragment implements View.OnClickListener, AgendaTopicAdapter.OnSelectionChangedListener, FilterNameAdapter.FilterSelectListener, AgendaListener {

    /**
     * View kinds the pages can be filtered by. onContextItemSelected maps the menu ids 0 to 6 to
     * Day, Location, Topic, TimeLine, Track, Alpha and MEETINGS, which is not the declaration
     * order.
     */
    enum ViewKind {
        Day, Alpha, Location, Topic, Track, TimeLine, MEETINGS;
    }

    private LinearLayout filterBar;
    private RelativeLayout tabsLayout;
    private View rootView;
    private View overlayView;
    private ImageView downArrow;
    /**
     * First agendasettings row for this event; its displaytype, initialfilteroption and
     * supportedfilteroptions columns drive the pages, the first filter and the context menu.
     */
    private DataRow agendaSettings;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    private FrameLayout fragmentFrame;
    private TextView filterNameText;
    private TextView filterTypeText;
    private ImageView trackColorDot;
    private ProgressBar progressBar;
    /**
     * Filter key handed to the pages: a location id, a track id, comma-joined topic ids, or a
     * yyyy-MM-dd day in TimeLine mode. It stays empty for Day, Alpha and MEETINGS.
     */
    private volatile String filterId;
    private LinearLayout datesLayout;
    private TextView filterTimeLineText;
    private LinearLayout timeLineFilter;
    private ImageView emptyImage;
    private TextView oopsText;
    private TextView noContentText;
    private LinearLayout noContentLayout;
    private TextView monthYearText;
    /**
     * Created by the first TimeLine setup only; later setups reselect dates on it, and whether it
     * is null decides which branch setupTimeLine takes.
     */
    private CalendarBuilder calendarHelper;
    /**
     * Circle layer inside the track dot's LayerDrawable, recolored to the selected track's color.
     */
    private GradientDrawable trackCircle;
    private HorizontalCalendarView calendarView;
    /**
     * Set by getSessionDates when one session day equals today; the shown code only ever sets it
     * to true.
     */
    private boolean hasToday;
    /**
     * Today's day as found among the session days, used as the timeline's current day when
     * hasToday is set.
     */
    private Calendar selectedDate;
    private View tabsContainer;
    private FilterNameAdapter filterAdapter;
    private String eventId;
    /**
     * True on the personal-agenda page (pager index 1) or in a myagenda-only setup; it chooses the
     * location queries and whether the meetings menu entry can appear.
     */
    private boolean myAgendaOnly;
    private RecyclerView filtersList;
    /**
     * Whether the drop-down filter list is open; the filter bar and overlay clicks toggle it, and
     * loadLocations reopens the list when it is set.
     */
    private boolean filterListVisible;
    private MenuItem filterMenuItem;
    private MenuItem searchMenuItem;
    /**
     * Ids of the two action-bar items, kept apart from the context-menu ids 0 to 6.
     */
    private final int filterMenuId = 8911;
    private final int searchMenuId = 8912;
    /**
     * Context-menu ids 0 to 6. onContextItemSelected switches on the literal values, so these must
     * stay in step with it.
     */
    private int optionDate = Menu.NONE;
    private int optionLocation = Menu.NONE + 1;
    private int optionTopic = Menu.NONE + 2;
    private int optionTimeLine = Menu.NONE + 3;
    private int optionTrack = Menu.NONE + 4;
    private int optionAlpha = Menu.NONE + 5;
    private int optionMeetings = Menu.NONE + 6;
    /**
     * One of "both", "agenda" or "myagenda"; "both" gives two pages and visible tabs.
     */
    private String displayType = "both";
    private ViewKind viewKind;
    /**
     * Location choice kept across reloads of the location list, so a forced reload on a page swipe
     * keeps the user's pick instead of falling back to the first row.
     */
    private volatile String pendingLocationName;
    private volatile String pendingLocationId;
    /**
     * Pair stored by onFilterChanged and sent to the pages as posx/posy; the timeline code always
     * resets both to empty strings.
     */
    private String posX;
    private String posY;
    private String speakerId;
    private boolean fromSpeakerDetail;
    /**
     * Set by getPageFragment just before createPageFragment reads it, carrying the page role
     * between the two calls.
     */
    private boolean pageIsMyAgenda;
    private FrameLayout viewPagerFrame;
    private volatile String filterName;
    private ContextMenu contextMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super so the fragment adds its search and filter items to the action bar.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_agenda, null, false);
        Bundle bundle = getArguments();
        // getArguments must be non-null; the eventid it carries keys every query below.
        eventId = bundle.getString("eventid");
        agendaSettings = DatabaseHelper.queryFirst("agendasettings", "eventid", eventId);
        // Arriving from a speaker detail forces the "agenda" display, the Day filter and hidden
        // menu items.
        fromSpeakerDetail = bundle.getBoolean("isPreviousScreenSpeakerDetail");
        speakerId = bundle.getString("speakerid");
        // bindViews must run first, because setupTabs uses the pager, tab strip and empty-state
        // views and ends in setFilter, which touches most bound views.
        bindViews(rootView);
        setupTabs(rootView);

        return rootView;
    }

    @Override public void onResume() {
        super.onResume();
        // Makes getItemPosition run for each live page, so returning to the screen pushes the
        // current filter into the pages again.
        pager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Looks up the views, wires click handling for the overlay, filter bar and timeline filter
     * link, applies theme colors and localized empty-state texts, and prepares the filter
     * RecyclerView.
     */
    private void bindViews(View rootView) {

        fragmentFrame = (FrameLayout) rootView.findViewById(R.id.frame_for_fragment);

        tabsLayout = (RelativeLayout) rootView.findViewById(R.id.rel_tabs);
        View view = rootView.findViewById(R.id.line);
        view.setBackgroundColor(ThemeColors.getThemeColor("cellSeparator"));
        filterBar = (LinearLayout) rootView.findViewById(R.id.linear_layout_Filter);
        filterTypeText = (TextView) rootView.findViewById(R.id.tv_filter_type);
        filterNameText = (TextView) rootView.findViewById(R.id.tv_filter_name);
        trackColorDot = (ImageView) rootView.findViewById(R.id.track_color);
        filtersList = (RecyclerView) rootView.findViewById(R.id.recycle_view_filters);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs_pager);
        viewPagerFrame = (FrameLayout) rootView.findViewById(R.id.frame_view_pager);
        downArrow = (ImageView) rootView.findViewById(R.id.iv_down_arrow);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        overlayView = rootView.findViewById(R.id.view_over);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        datesLayout = (LinearLayout) rootView.findViewById(R.id.linear_dates);
        monthYearText = (TextView) rootView.findViewById(R.id.text_month_year);
        calendarView = (HorizontalCalendarView) rootView.findViewById(R.id.calendarView);
        filterTimeLineText = (TextView) rootView.findViewById(R.id.text_view_filter_time_line);
        timeLineFilter = (LinearLayout) rootView.findViewById(R.id.linear_filter_time_line);
        emptyImage = (ImageView) rootView.findViewById(R.id.image_view_empty_content);
        noContentLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout_no_content);
        oopsText = (TextView) rootView.findViewById(R.id.text_view_oops);
        noContentText = (TextView) rootView.findViewById(R.id.text_view_no_content_available);

        overlayView.setOnClickListener(this);
        filterBar.setOnClickListener(this);
        filterTimeLineText.setOnClickListener(this);

        filterTimeLineText.setText(Localization.getLocalizedValue(getActivity(), "session_action_filter"));

        ViewStyler.styleTextById(R.id.tv_content_not_available, ThemeColors.getThemeColor("textcolor"), rootView);
        noContentText.setText(Localization.getLocalizedValue(getActivity(), "empty_label_nothing_found"));
        oopsText.setText(Localization.getLocalizedValue(getActivity(), "empty_label_oops"));
        ViewStyler.styleTextView(oopsText);
        ViewStyler.styleTextView(noContentText);
        ViewStyler.styleTextById(R.id.text_view_oops, ThemeColors.getThemeColor("textcolor"), rootView);
        ViewStyler.styleTextById(R.id.text_view_no_content_available, ThemeColors.getThemeColor("textcolor"), rootView);

        // Expects the track_color image to be a LayerDrawable whose track_circle layer is a
        // GradientDrawable; either cast throws ClassCastException otherwise.
        trackCircle = (GradientDrawable) ((LayerDrawable) trackColorDot.getDrawable()).findDrawableByLayerId(R.id.track_circle);
        ViewStyler.styleTextView(filterTimeLineText);
        ViewStyler.styleTextById(R.id.text_month_year, ThemeColors.getThemeColor("navigationColor"), rootView);
        monthYearText.setAlpha(0.3f);
        ViewStyler.styleTextView(monthYearText);

        setupFilterList();
    }

    /**
     * Always hides the spinner and, outside TimeLine, the month/year label. Passing false never
     * hides an empty-state layout that is already shown; only setupTabs hides it.
     */
    private void showNoContent(boolean isVisible) {
        progressBar.setVisibility(View.GONE);
        if (viewKind != ViewKind.TimeLine)
            monthYearText.setVisibility(View.GONE);
        if (isVisible) {
            noContentLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the module URL for type "107" and action "list" and hands it, with this fragment,
        // to ModuleLoader.attach.
        String url = ModuleLoader.buildUrl("107", "list", null);
        ModuleLoader.attach(this, url);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A local that shadows the field; the title follows the AgendaSettings singleton, not the
        // agendaSettings row, and null counts as "both".
        String displayType = AgendaSettings.getInstance().getDisplayType();
        if (displayType == null) displayType = "both";
        if (displayType.equalsIgnoreCase("myagenda")) {
            // The one-argument Html.fromHtml is used below API 24, and the flags overload added in
            // API 24 from there on.
            if (Build.VERSION.SDK_INT < 24) {
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(Localization.getLocalizedValue(getActivity(), "agenda_title_myagenda").toString()));
            } else {
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(Localization.getLocalizedValue(getActivity(), "agenda_title_myagenda").toString(), Html.FROM_HTML_MODE_LEGACY));
            }
        } else if (displayType.equalsIgnoreCase("agenda") || displayType.equalsIgnoreCase("both")) {
            if (Build.VERSION.SDK_INT < 24) {
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(Localization.getLocalizedValue(getActivity(), "agenda_title_sessions").toString()));
            } else {
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(Localization.getLocalizedValue(getActivity(), "agenda_title_sessions").toString(), Html.FROM_HTML_MODE_LEGACY));
            }
        }

    }

    /**
     * Resets the filter list to a vertical LinearLayoutManager with a one-pixel divider in the
     * cellSeparator color. Loaders call it again before attaching a new adapter.
     */
    private void setupFilterList() {
        filtersList.setAdapter(null);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        filtersList.setLayoutManager(linearLayoutManager);

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                filtersList.getContext(),
                linearLayoutManager.getOrientation()
        );

        GradientDrawable shape = new GradientDrawable();
        // The 1x1 size gives the divider its one-pixel thickness.
        shape.setSize(1, 1);
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(ThemeColors.getThemeColor("cellSeparator"));

        mDividerItemDecoration.setDrawable(shape);

        // Removes an earlier divider at index 0 so repeated calls do not stack lines; it expects
        // that decoration to be a DividerItemDecoration.
        if (filtersList.getItemDecorationCount() > 0) {
            DividerItemDecoration existingItemDecortion = (DividerItemDecoration) filtersList.getItemDecorationAt(0);
            filtersList.removeItemDecoration(existingItemDecortion);
        }
        filtersList.addItemDecoration(mDividerItemDecoration);

    }

    private void setFilter(ViewKind viewKind, boolean force) {
        // Nothing happens unless the kind changes or force is true. Each run hides every
        // filter control and clears filterName and filterId before the loader for the new kind
        // fills them. Day, Alpha and MEETINGS keep both values empty.
        if (this.viewKind != viewKind || force) {
            timeLineFilter.setVisibility(View.GONE);
            datesLayout.setVisibility(View.GONE);
            this.viewKind = viewKind;

            filtersList.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);

            trackColorDot.setVisibility(View.GONE);

            // Only the list-based kinds show the filter bar, themed with the navbar and navigation
            // colors.
            if (viewKind == ViewKind.Location || viewKind == ViewKind.Topic || viewKind == ViewKind.Track) {
                filterBar.setVisibility(View.VISIBLE);
                filterBar.setBackgroundColor(ThemeColors.getThemeColor("navbarColor"));
                ViewStyler.styleTextById(R.id.tv_filter_type, ThemeColors.getThemeColor("navigationColor"), rootView);
                ViewStyler.styleTextById(R.id.tv_filter_name, ThemeColors.getThemeColor("navigationColor"), rootView);
                ViewStyler.styleImageById(R.id.iv_down_arrow, ThemeColors.getThemeColor("navigationColor"), rootView);
            } else {
                filterBar.setVisibility(View.GONE);
            }

            filterName = "";
            filterId = "";

            switch (viewKind) {

                // TimeLine shows the date strip and the filter link, and setupTimeLine leaves a
                // yyyy-MM-dd day in filterId.
                case TimeLine:
                    datesLayout.setVisibility(View.VISIBLE);
                    timeLineFilter.setVisibility(View.VISIBLE);
                    datesLayout.setBackgroundColor(ThemeColors.getThemeColor("navbarColor"));
                    setupTimeLine();
                    break;
                case Topic:
                    // Topic and Track set the bar's label here; their loaders fill the selected
                    // name below it.
                    filterTypeText.setText(Localization.getLocalizedValue(getActivity(), "session_title_by_sessiongroup"));
                    loadTopics();
                    break;
                case Location:
                    filterTypeText.setText(Localization.getLocalizedValue(getActivity(), "session_title_by_location"));
                    loadLocations();
                    break;
                case Track:
                    filterTypeText.setText(Localization.getLocalizedValue(getActivity(), "session_action_track"));

                    loadTracks();
                    break;
                case Day:
                    break;
                case Alpha:
                    break;
                case MEETINGS:
                    break;
                default:
                    break;
            }

            // Runs after the loader, so getItemPosition sends the new kind and the values the
            // loader picked to every page.
            pager.getAdapter().notifyDataSetChanged();
        }

    }

    /**
     * Shorthand that does nothing when the kind is unchanged.
     */
    private void setFilter(ViewKind viewKind) {
        setFilter(viewKind, false);
    }

    /**
     * Gathers the session days and, if there are none, shows the empty state. Otherwise it builds
     * or reuses the calendar, sets filterId to today's day when today has sessions and to the
     * first day otherwise, and loads the session groups into the timeline filter list.
     */
    private void setupTimeLine() {
        // Maps session-group id to name in insertion order; passed to onSelectionChanged so every
        // group starts selected.
        final LinkedHashMap<String, String> dateList = new LinkedHashMap<String, String>();
        final ArrayList<Calendar> dates = getSessionDates();

        // Array form of the days, passed to the calendar as its enabled dates.
        Calendar[] calendars = dates.toArray(new Calendar[dates.size()]);
        if (dates.size() == 0) {
            showNoContent(true);
        } else {

            // The days arrive in ascending order from the query, so the first and last bound the
            // calendar range.
            Calendar startDate = dates.get(0);
            Calendar endDate = dates.get(dates.size() - 1);
            Calendar currentDate = startDate;

            // Reuse branch: the calendar exists from an earlier TimeLine visit, so it jumps to the
            // first day and then to today when sessions fall on today.
            if (calendarHelper != null) {
                monthYearText.setVisibility(View.VISIBLE);
                calendarHelper.selectDate(startDate, true);
                monthYearText.setText(DateFormat.format("MMMM yyyy", startDate.getTime()).toString().toUpperCase());
                if (hasToday) {
                    currentDate = selectedDate;
                    Calendar midday = Calendar.getInstance();
                    calendarHelper.selectToday(true);
                    // Today's day as the filter; the assignment after this block writes the same
                    // day again, since currentDate is selectedDate here.
                    filterId = DateFormat.format("yyyy-MM-dd", midday.getTime()).toString();
                    // Clears the stored posX/posY pair.
                    onFilterChanged("", "");
                }
            } else {
                if (hasToday) {
                    currentDate = selectedDate;
                }
            }

            monthYearText.setText(DateFormat.format("MMMM yyyy", currentDate.getTime()).toString().toUpperCase());
            // For example, with sessions on two days and today the second one, filterId becomes
            // the second day's yyyy-MM-dd string; when today has no sessions it is the first
            // day's.
            filterId = DateFormat.format("yyyy-MM-dd", currentDate.getTime()).toString();

            if (calendarHelper == null) {
                // Built only once, over the session range with a seven-day window, with the
                // current day preselected and only the session days passed as enabled.
                calendarHelper = new CalendarBuilder.Builder(rootView, calendarView.getId())
                        .setRange(startDate, endDate)
                        .setDaysToShow(7)
                        .setDefaults()
                        .setDayNamePattern("EEE")
                        .setDayNumberPattern("d")
                        .setMonthPattern("EEE")
                        .setShowHeader(true)
                        .setEnabled(false)
                        .setTextColors(ThemeColors.getThemeColor("navigationColor"), ThemeColors.getThemeColor("navigationColor"))
                        .setSelectedColor(ThemeColors.getThemeColor("navigationColor"))
                        .setTodayColor((Color.WHITE))
                        .setDefaults()
                        .setSelectedDate(currentDate)
                        .setEnabledDates(calendars)
                        .setTextColor(Color.WHITE)
                        .build();
                monthYearText.setVisibility(View.VISIBLE);
                // On first creation, when today has sessions, today is selected and both the label
                // and filterId follow it.
                if (hasToday) {
                    Calendar midday = Calendar.getInstance();
                    calendarHelper.selectToday(true);
                    String monthAndYear = DateFormat.format("MMMM yyyy", midday.getTime()).toString();
                    monthYearText.setText(monthAndYear.toUpperCase());
                    filterId = DateFormat.format("yyyy-MM-dd", midday.getTime()).toString();
                    onFilterChanged("", "");
                }

                // Picking a day updates the month label and filterId, clears posX/posY and
                // refreshes the pages right away.
                calendarHelper.setOnDateSelectedListener(new OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(Calendar date, int position) {
                        String dateValue = DateFormat.format("EEE, MMM d, yyyy", date).toString();
                        String monthAndYear = DateFormat.format("MMMM yyyy", date).toString();
                        monthYearText.setText(monthAndYear.toUpperCase());
                        filterId = DateFormat.format("yyyy-MM-dd", date).toString();
                        onFilterChanged("", "");
                        pager.getAdapter().notifyDataSetChanged();
                    }

                    @Override
                    public void onCalendarScrolled() {

                    }
                });
            }

            // Session groups that have at least one session in this event, one row per
            // sessiongroupid, highest order_value first and then by name ignoring case.
            Cursor c = DatabaseHelper.getDatabase().rawQuery("Select sessiongroups.id,sessiongroups.name," +
                    "sessiongroups.order_value,sessions.sessiongroupid  FROM sessions  " +
                    "LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid " +
                    "WHERE sessiongroups.eventid == ?  GROUP BY sessions.sessiongroupid" +
                    " order by sessiongroups.order_value DESC,sessiongroups.name COLLATE NOCASE ASC ", new String[]{arg(eventId)});
            ArrayList<DataRow> topics = new ArrayList<DataRow>();
            // Holds one localized "not defined" entry for a group with a blank name; with several
            // such groups only the last id is kept. It is appended last, after the named groups.
            DataRow temp = new DataRow();
            boolean nonDefined = false;
            if (null != c) {
                if (c.moveToNext()) {
                    do {
                        DataRow row = new DataRow(c);
                        if (TextHelper.isBlank(row.getString("name"))) {
                            temp.values.put("id", row.getString("id"));
                            temp.values.put("name", Localization.getLocalizedValue(getActivity(), "session_label_sessiongroup_not_defined"));
                            nonDefined = true;
                        } else {
                            dateList.put(row.getString("id"), row.getString("name"));
                            topics.add(row);
                        }
                    } while (c.moveToNext());
                }
                c.close();
                if (nonDefined) {
                    topics.add(temp);
                    dateList.put(temp.getString("id"), temp.getString("name"));
                }
                if (topics.size() == 0) {
                    // Without groups the timeline filter link is hidden.
                    timeLineFilter.setVisibility(View.GONE);
                } else {
                    timeLineFilter.setVisibility(View.VISIBLE);
                    // Preselects every group; in TimeLine this puts the comma-joined ids into
                    // filterName without refreshing the pager.
                    onSelectionChanged(dateList, false);
                    setupFilterList();
                    filtersList.setAdapter(null);
                    // A fresh AgendaTopicAdapter replaces any previous list adapter.
                    filtersList.setAdapter(new AgendaTopicAdapter(topics, this, viewKind));
                }
            }

        }
    }

    /**
     * Returns the distinct start days of sessions (and, with the agenda module, confirmed
     * meetings) as Calendars in query order, and sets hasToday and selectedDate when one day
     * equals today. The query depends on the display type and AgendaSettings.hasAgendaModule.
     */
    private ArrayList<Calendar> getSessionDates() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyy-M-dd");
        Date todayDate = null;
        try {
            // Formatting and reparsing drops the time of day, so the equality test below compares
            // days only.
            todayDate = sdf.parse(sdf.format(new Date()));
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        ArrayList<Calendar> sessionDates = new ArrayList<>();
        String str = "";
        String[] args = null;
        // "both" with the agenda module: top-level non-meeting sessions of the event, joined with
        // meetings whose persprog status ends in "onfirmed" for the logged-in attendee.
        if (AgendaSettings.getInstance().getDisplayType().equalsIgnoreCase("both") && AgendaSettings.hasAgendaModule()) {
            str = "Select distinct date(startdate) as startdate,starttime,endtime from sessions where meeting='0' AND sessions.eventid= ? AND sessions.startdate  NOT like '0000-00-00%' AND sessions.enddate  NOT like '0000-00-00%' AND (sessions.parentid = 0 " +
                    "OR sessions.parentid IS NULL) AND date(sessions.startdate) IS NOT NULL " +
                    " UNION Select distinct date(startdate) as startdate,starttime,endtime from meetings  JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid == ? ORDER BY startdate,starttime \n";
            args = new String[]{arg(eventId), arg(LoginChecker.getAttendeeId(getActivity()))};

        } else if (AgendaSettings.getInstance().getDisplayType().equalsIgnoreCase("myagenda") && AgendaSettings.hasAgendaModule()) {

            // "myagenda" with the module: sessions in the user's myagenda (registrant from
            // resolveAttendeeId) plus the same confirmed meetings.
            str = " Select distinct date(startdate) as startdate,starttime,endtime from sessions JOIN myagenda ON sessions.id=myagenda.sessionid  where  myagenda.registrantid=? AND sessions.meeting='0' AND sessions.eventid= ? AND sessions.startdate  NOT like '0000-00-00%' AND sessions.enddate  NOT like '0000-00-00%' AND (sessions.parentid = 0 " +
                    "OR sessions.parentid IS NULL) AND date(sessions.startdate) IS NOT NULL " +
                    " UNION Select distinct date(startdate) as startdate,starttime,endtime from meetings  JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid == ? ORDER BY startdate,starttime \n";
            args = new String[]{arg(AgendaRequestHandler.resolveAttendeeId()), arg(eventId), arg(LoginChecker.getAttendeeId(getActivity()))};

        } else if (AgendaSettings.getInstance().getDisplayType().equalsIgnoreCase("agenda") ||
                AgendaSettings.getInstance().getDisplayType().equalsIgnoreCase("both")) {
            // "agenda", or "both" without the module: event sessions only.
            str = "Select distinct date(startdate) as startdate,starttime,endtime from sessions where meeting='0' AND eventid= ? AND sessions.startdate  NOT like '0000-00-00%'AND sessions.enddate  NOT like '0000-00-00%' AND (sessions.parentid = 0 " +
                    "OR sessions.parentid IS NULL) AND date(sessions.startdate) IS NOT NULL ORDER BY startdate,starttime  ";
            args = new String[]{arg(eventId)};
        } else if (AgendaSettings.getInstance().getDisplayType().equalsIgnoreCase("myagenda")) {
            // "myagenda" without the module: the user's myagenda sessions only.
            str = " Select distinct date(startdate) as startdate,starttime,endtime from sessions JOIN myagenda ON sessions.id=myagenda.sessionid  where  myagenda.registrantid=? AND sessions.meeting='0' AND sessions.eventid= ? AND sessions.startdate  NOT like '0000-00-00%'" +
                    "AND sessions.enddate  NOT like '0000-00-00%' AND (sessions.parentid = 0 " +
                    "OR sessions.parentid IS NULL) AND date(sessions.startdate) IS NOT NULL ORDER BY startdate,starttime";
            args = new String[]{arg(AgendaRequestHandler.resolveAttendeeId()), arg(eventId)};
        }

        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(str, args);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    DataRow row = new DataRow(cursor);
                    String date = row.getString("startdate");
                    SimpleDateFormat sd = new SimpleDateFormat("yyy-M-dd");
                    Date sessGivenDate = null;
                    try {
                        // Each row's SQLite date() value is parsed with the same pattern as today,
                        // so the parsed day can equal todayDate.
                        sessGivenDate = sd.parse(date);
                    } catch (ParseException e) {
                        AppConfig.Logger.log("AgendaFragment : getSessionAndMeetingDates() : " + e.getMessage());
                    }
                    if (todayDate.equals(sessGivenDate)) {
                        hasToday = true;
                        selectedDate = Calendar.getInstance();
                        selectedDate.setTime(sessGivenDate);
                    }
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(sessGivenDate);

                    // Rows differ by start and end time, so one day can occur several times.
                    // Parsed days are equal Calendars, so two sessions at 09:00 and 14:00 on one
                    // day add a single entry.
                    if (!sessionDates.contains(cal)) {
                        sessionDates.add(cal);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return sessionDates;
    }

    /**
     * Lists the event's tracks, numeric sortorder descending and then by name, and adds a light
     * grey "not defined" row when the event has any session. The first row becomes the preselected
     * filter.
     */
    private void loadTracks() {
        // sortorder+0 makes SQLite compare numbers, so a sortorder of "10" ranks above "9".
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM tracks " +
                "where tracks.eventid == ? ORDER BY tracks.sortorder+0 DESC,tracks.name", new String[]{arg(eventId)});
        ArrayList<DataRow> alTracks = new ArrayList<>();
        DataRow defaultRow = new DataRow();
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    DataRow row = new DataRow(cursor);
                    alTracks.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Only tests that the event has at least one session before adding the "not defined" row.
        Cursor sessionCursor = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM sessions " +
                "where sessions.eventid  == ?", new String[]{arg(eventId)});
        if (null != sessionCursor) {
            if (sessionCursor.moveToNext()) {
                defaultRow.values.put("name", Localization.getLocalizedValue(getActivity(), "session_action_track_not_defined"));
                defaultRow.values.put("color", "#EEEEEE");
                alTracks.add(defaultRow);
            }
            sessionCursor.close();
        }

        if (alTracks.size() == 0) {
            showNoContent(true);
        } else {
            filterName = alTracks.get(0).getString("name");
            trackColorDot.setVisibility(View.VISIBLE);
            if (alTracks.get(0).contains("color")) {
                // Color.parseColor throws IllegalArgumentException for text that is not a color
                // string such as "#RRGGBB" or "#AARRGGBB".
                trackCircle.setColor(Color.parseColor(alTracks.get(0).getString("color")));
            } else {
                trackCircle.setColor(ContextCompat.getColor(getActivity(), R.color.black));
            }
            filterNameText.setText(filterName);
            filterId = alTracks.get(0).getString("id");
            // A single track needs no drop-down, so the arrow and list are hidden.
            if (alTracks.size() == 1) {
                downArrow.setVisibility(View.GONE);
                filtersList.setVisibility(View.GONE);
            } else {
                downArrow.setVisibility(View.VISIBLE);
                setupFilterList();
                filtersList.setAdapter(null);
                // New FilterNameAdapter with no preselected name.
                filtersList.setAdapter(new FilterNameAdapter(this, alTracks, viewKind, null));
            }
        }

    }

    /**
     * Resolves displayType (settings value, forced "agenda" from a speaker detail, "both" when
     * unset and the module exists), builds the pager and tabs, installs the page listener, applies
     * the first filter and normalizes empty track colors.
     */
    private void setupTabs(View contentView) {
        noContentLayout.setVisibility(View.GONE);
        if (agendaSettings != null) {
            displayType = agendaSettings.getString("displaytype");
        }

        if (fromSpeakerDetail) {
            displayType = "agenda";
        }

        // An unset type without the agenda module stays null and reaches the early return below,
        // which shows the empty state without tabs.
        if (displayType == null && AgendaSettings.hasAgendaModule()) {
            displayType = "both";
        }

        // The adapter counts its pages from the outer displayType field.
        AgendaPagerAdapter adapter = new AgendaPagerAdapter(getChildFragmentManager(), displayType);
        pager.setAdapter(null);
        pager.setAdapter(adapter);

        tabStrip.setShouldExpand(true);
        tabStrip.setViewPager(pager);

        tabsContainer = contentView.findViewById(R.id.tabscontainer);
        tabStrip.attachTo(getActivity(), tabsContainer);
        tabsContainer.setVisibility(View.VISIBLE);
        if (displayType == null) {
            if (!AgendaSettings.hasAgendaModule()) {
                tabsContainer.setVisibility(View.GONE);
                showNoContent(true);
                return;
            } else {
                displayType = "both";
            }

        }

        // Any type except "both" hides the tabs, and myAgendaOnly follows the single page's kind.
        if (displayType != null)
            if (displayType.equalsIgnoreCase("both")) {
                tabsContainer.setVisibility(View.VISIBLE);
            } else {
                tabsContainer.setVisibility(View.GONE);
                if (displayType.equalsIgnoreCase("agenda")) {
                    myAgendaOnly = false;
                } else if (displayType.equalsIgnoreCase("myagenda")) {
                    myAgendaOnly = true;
                }
            }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // In two-page mode index 1 is the personal agenda.
                if (position == 1)
                    myAgendaOnly = true;
                else
                    myAgendaOnly = false;

                // The location query depends on myAgendaOnly, so Location is reloaded with force;
                // the pending location fields keep the user's pick.
                if (ViewKind.Location == viewKind) {
                    setFilter(ViewKind.Location, true);
                }
                // MEETINGS only makes sense on the personal page, so moving to the sessions page
                // falls back to the AgendaSettings initial filter.
                if (viewKind == ViewKind.MEETINGS) {
                    if (!myAgendaOnly) {
                        setFilter(AgendaSettings.getInstance().getInitialFilter(), true);
                    }
                }
            }
        });
        if (fromSpeakerDetail) {
            // From a speaker detail the list always starts by day.
            setFilter(ViewKind.Day);
        } else {
            // Maps initialfilteroption to a view kind, and an unknown value gives Day. A null
            // value applies no filter, so viewKind stays null.
            String initialFilter = agendaSettings.getString("initialfilteroption");
            if (initialFilter != null) {
                if (initialFilter.equalsIgnoreCase("AGENDA_FILTER_BYDATE")) {
                    setFilter(ViewKind.Day);
                } else if (initialFilter.equalsIgnoreCase("AGENDA_FILTER_BYALPHA")) {
                    setFilter(ViewKind.Alpha);
                } else if (initialFilter.equalsIgnoreCase("AGENDA_FILTER_BYLOCATION")) {
                    setFilter(ViewKind.Location);
                } else if (initialFilter.equalsIgnoreCase("AGENDA_FILTER_TIMELINE")) {
                    setFilter(ViewKind.TimeLine);
                } else if (initialFilter.equalsIgnoreCase("AGENDA_FILTER_BYTOPIC")) {
                    setFilter(ViewKind.Topic);
                } else if (initialFilter.equalsIgnoreCase("AGENDA_FILTER_BYTRACK")) {
                    setFilter(ViewKind.Track);
                } else  {
                    setFilter(ViewKind.Day);
                }
            }
            // Sets tracks with a NULL, empty or "null" color to the black resource color.
            // Integer.toHexString of an ARGB int yields eight digits, so opaque black 0xFF000000
            // becomes "#ff000000", which parseColor reads as #AARRGGBB. Exceptions are ignored.
            try {
                ContentValues updatedValues = new ContentValues();
                updatedValues.put("color", "#"+ Integer.toHexString(getActivity().getResources().getColor(R.color.black)));
                DatabaseHelper.updateRow("tracks", updatedValues, "NULLIF(tracks.color, '') IS NULL OR tracks.color like 'null' ");
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Loads the session groups (order_value compared as a number) into a horizontal chip list with
     * all groups preselected. A blank-named group becomes a localized "not defined" entry placed
     * last, and when there is none, the entry without an id is still added if the user has
     * confirmed meetings.
     */
    private void loadTopics() {
        final LinkedHashMap<String, String> topicList = new LinkedHashMap<String, String>();
        Cursor c = DatabaseHelper.getDatabase().rawQuery("Select sessiongroups.id,sessiongroups.name,sessiongroups.order_value,sessions.sessiongroupid  FROM sessions  " +
                "LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid " +
                "WHERE sessiongroups.eventid == ?  GROUP BY sessions.sessiongroupid" +
                " order by sessiongroups.order_value+0 DESC,sessiongroups.name COLLATE NOCASE ASC ", new String[]{arg(eventId)});
        ArrayList<DataRow> topics = new ArrayList<DataRow>();
        DataRow temp = new DataRow();
        boolean nonDefined = false;
        if (null != c) {

            if (c.moveToNext()) {
                do {
                    DataRow row = new DataRow(c);
                    if (TextHelper.isBlank(row.getString("name"))) {
                        temp.values.put("id", row.getString("id"));
                        temp.values.put("name", Localization.getLocalizedValue(getActivity(), "session_label_sessiongroup_not_defined"));
                        nonDefined = true;
                    } else {
                        topicList.put(row.getString("id"), row.getString("name"));
                        topics.add(row);
                    }
                } while (c.moveToNext());
            }
            c.close();
            if (nonDefined) {
                topics.add(temp);
                topicList.put(temp.getString("id"), temp.getString("name"));
            } else {
                // Here temp has no id, so its key in topicList is whatever DataRow.getString
                // returns for a missing "id".
                if (hasRows("SELECT  * FROM meetings  " +
                        "JOIN persprog ON persprog.sessionid == meetings.id  " +
                        "AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid == ?" +
                        " where meetings.eventid == ?", new String[]{arg(LoginChecker.getAttendeeId(getActivity())), arg(eventId)})) {
                    temp.values.put("name", Localization.getLocalizedValue(getActivity(), "session_label_sessiongroup_not_defined"));
                    topics.add(temp);
                    topicList.put(temp.getString("id"), temp.getString("name"));
                }
            }

            if (topics.size() == 0) {
                showNoContent(true);
            } else {
                downArrow.setVisibility(View.VISIBLE);

                // fromAdapter is false, so the pager is not refreshed here; setFilter refreshes it
                // afterwards.
                onSelectionChanged(topicList, false);
                // Horizontal manager replacing the vertical one from setupFilterList; the next
                // setupFilterList call switches it back.
                LinearLayoutManager layoutManager
                        = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                filtersList.setLayoutManager(layoutManager);
                filtersList.setBackgroundColor(Color.parseColor("#F4F6F8"));
                filtersList.setClipToPadding(false);
                // 15 raw pixels of left padding; with clipToPadding off, chips scroll through the
                // padded area.
                filtersList.setPadding(15, 0, 0, 0);
                filtersList.setAdapter(null);
                filtersList.setAdapter(new AgendaTopicAdapter(topics, this, viewKind));
            }

        }

    }

    /**
     * Chooses a query by myAgendaOnly and hasAgendaModule and lists locations grouped by name
     * ignoring case, numeric sortorder descending and then by name. A second query adds a "not
     * defined" row when sessions lack a location. The pending choice is then restored, and the
     * drop-down is built or updated.
     */
    private void loadLocations() {
        String querySB;
        String[] queryArgs;
        if (myAgendaOnly) {
            if (AgendaSettings.hasAgendaModule()) {
                // Personal page with the module: non-meeting session locations plus the trimmed
                // location text of confirmed meetings, read from the sessions table under the
                // alias meetings, with that text serving as both id and name.
                querySB =
                        "Select  locationid,locationname COLLATE NOCASE as  locationname from (" +
                                "Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname," +
                                " locations.sortorder from sessions LEFT OUTER  JOIN locations ON sessions.locationid=locations.id WHERE " +
                                "sessions.eventid  == ? " +
                                "AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND sessions.meeting = '0' " +
                                "UNION Select DISTINCT TRIM(meetings.location) AS locationid, TRIM(meetings.location) AS locationname,Null AS sortorder from sessions " +
                                "meetings JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid == ? WHERE meetings.eventid  == ? AND NULLIF(meetings.location, '') IS NOT NULL " +
                                "ORDER BY locationid desc ,locationname DESC) GROUP BY locationname COLLATE NOCASE " +
                                "ORDER BY sortorder+0 DESC ,locationname ASC";
                queryArgs = new String[]{arg(eventId), arg(LoginChecker.getAttendeeId(getActivity())), arg(eventId)};

            } else {
                querySB = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select " +
                        "DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder from sessions " +
                        "LEFT OUTER  JOIN locations ON sessions.locationid = locations.id " +
                        "WHERE sessions.eventid  == ? " +
                        "AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS " +
                        "NOT NULL AND sessions.meeting = '0' ORDER BY locationid desc ,locationname DESC)" +
                        " GROUP BY locationname COLLATE NOCASE ORDER BY sortorder+0 DESC ,locationname " +
                        "ASC";
                queryArgs = new String[]{arg(eventId)};
            }
        } else {

            // Sessions page: every session location of the event, meetings included.
            querySB = "Select  locationid,locationname COLLATE NOCASE as  locationname from (" +
                    "Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname," +
                    "locations.sortorder from sessions LEFT OUTER  JOIN locations ON sessions.locationid = locations.id " +
                    "WHERE sessions.eventid  == ? " +
                    "AND  NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL) GROUP BY locationname COLLATE NOCASE ORDER BY " +
                    " sortorder+0 desc,locationname ASC";
            queryArgs = new String[]{arg(eventId)};
        }
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(querySB, queryArgs);
        ArrayList<DataRow> alLocations = new ArrayList<>();
        DataRow defaultRow = new DataRow();
        if (null != cursor) {
            if (cursor.moveToNext()) {
                do {
                    DataRow row = new DataRow(cursor);
                    alLocations.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Same query turned around to find sessions without a location
        String noLocationQuery = querySB.replace("NOT", "").replace(" NULLIF(sessions.locationid, '') IS  NULL", "(NULLIF(sessions.locationid, '') IS  NULL OR sessions.locationid='0')");
        // Worked example: " NULLIF(sessions.locationid, '') IS NOT NULL" becomes "... IS  NULL"
        // with two spaces after the first replace, and the second replace then widens it to also
        // match a locationid of '0'.
        Cursor nonDefinedCursor = DatabaseHelper.getDatabase().rawQuery(noLocationQuery, queryArgs);
        if (null != nonDefinedCursor) {
            if (nonDefinedCursor.moveToNext()) {

                defaultRow.values.put("locationname", Localization.getLocalizedValue(getActivity(), "session_label_location_not_defined"));
                alLocations.add(defaultRow);
            }
            nonDefinedCursor.close();
        }
        if (alLocations.size() == 0) {
            showNoContent(true);
        } else {
            // Defaults to the first row unless a pending choice applies below.
            filterName = alLocations.get(0).getString("locationname");
            filterId = alLocations.get(0).getString("locationid");
            // With no pending choice, the first row's id is remembered as pending.
            if (TextHelper.isBlank(pendingLocationId) && TextHelper.isBlank(pendingLocationName)) {
                filterName = alLocations.get(0).getString("locationname");
                pendingLocationId = alLocations.get(0).getString("locationid");
            }
            // A pending "not defined" choice with a blank id is restored as it stands.
            if (TextHelper.isBlank(pendingLocationId) && !TextHelper.isBlank(pendingLocationName) && pendingLocationName.equalsIgnoreCase(Localization.getLocalizedValue(getActivity(), "session_label_location_not_defined"))) {
                filterId = pendingLocationId;
                filterName = pendingLocationName;
            }
            // A pending choice whose id differs from its name is restored. For example, picking
            // "Hall B" with id 42 brings back filterId "42" after a page-swipe reload instead of
            // the first row.
            if (!TextHelper.isBlank(pendingLocationId) && !TextHelper.isBlank(pendingLocationName) && !pendingLocationId.equalsIgnoreCase(pendingLocationName)) {
                filterId = pendingLocationId;
                filterName = pendingLocationName;
            }
            filterNameText.setText(filterName);
            // A single location needs no drop-down, so the list is hidden and emptied.
            if (alLocations.size() == 1) {
                downArrow.setVisibility(View.GONE);
                filtersList.setVisibility(View.GONE);
                filtersList.setAdapter(null);
            } else {
                setupFilterList();
                // If the list was open before the reload, it stays open.
                if (filterListVisible) {
                    filtersList.setVisibility(View.VISIBLE);

                    if (null != filtersList.getAdapter()) {
                        filtersList.getAdapter().notifyDataSetChanged();
                    }
                    overlayView.setVisibility(View.VISIBLE);
                }

                // An existing Location adapter is updated in place; otherwise a new adapter is
                // attached with filterName preselected.
                if (null != filterAdapter) {

                    if (ViewKind.Location == filterAdapter.getFilterType()) {
                        filterAdapter.updateItems(alLocations, viewKind);
                    } else {
                        filtersList.setAdapter(null);
                        filtersList.setAdapter(new FilterNameAdapter(this, alLocations, viewKind, filterName));
                    }
                } else {
                    filtersList.setAdapter(null);
                    filtersList.setAdapter(new FilterNameAdapter(this, alLocations, viewKind, filterName));
                }
            }
        }

    }

    /**
     * String.valueOf turns null into the text "null", so a bind argument is never null and a
     * missing id binds as that text.
     */
    private static String arg(Object value) {
        return String.valueOf(value);
    }

    /**
     * True when the query yields at least one row; a null cursor counts as none, and the cursor is
     * closed in finally.
     */
    private static boolean hasRows(String sql, String[] args) {
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, args);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Index 0 builds the sessions page and 1 the personal page, and any other index gives null.
     * The flag must be set before createPageFragment reads it.
     */
    private Fragment getPageFragment(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                pageIsMyAgenda = false;
                fragment = createPageFragment();
                break;
            case 1:
                pageIsMyAgenda = true;
                fragment = createPageFragment();
                break;
        }
        return fragment;
    }

    /**
     * Applies a row picked in the drop-down. Location rows use locationid/locationname and update
     * the pending choice, other rows use id/name and a color, and the pages refresh only when the
     * name differs from the one on display.
     */
    @Override
    public void onFilterSelected(DataRow dataRow) {
        if (viewKind == ViewKind.Location) {
            filterListVisible = false;

            filterName = dataRow.getString("locationname");
            filterId = dataRow.getString("locationid");
            if (dataRow.getStringOrDefault("locationname", "").equalsIgnoreCase(filterNameText.getText().toString())) {


            } else {
                // Choosing the localized "not defined" location sends an empty filterName and
                // keeps the label as the pending name, so a reload restores it.
                if (dataRow.getStringOrDefault("locationname", "").equalsIgnoreCase(Localization.getLocalizedValue(getActivity(), "session_label_location_not_defined"))) {
                    filterName = "";
                    pendingLocationName = Localization.getLocalizedValue(getActivity(), "session_label_location_not_defined");
                }
                // The pick is remembered as pending unless its id equals its name (a meeting
                // location text), which clears the pending pair.
                if (filterId == null) {
                    pendingLocationId = filterId;
                } else if (!filterId.equalsIgnoreCase(filterName)) {
                    pendingLocationId = filterId;
                    pendingLocationName = filterName;
                } else {
                    pendingLocationId = null;
                    pendingLocationName = null;
                }
                filterNameText.setText(dataRow.getString("locationname"));
                pager.getAdapter().notifyDataSetChanged();
            }

        } else {
            filterId = dataRow.getString("id");
            filterName = dataRow.getString("name");
            if (dataRow.getString("name").equalsIgnoreCase(filterNameText.getText().toString())) {
            } else {
                // A row whose name matches the localized location "not defined" label sends an
                // empty filterName.
                if (dataRow.getString("name").equalsIgnoreCase(Localization.getLocalizedValue(getActivity(), "session_label_location_not_defined")))
                    filterName = "";
                filterNameText.setText(dataRow.getString("name"));
                trackColorDot.setVisibility(View.VISIBLE);
                if (dataRow.contains("color")) {
                    trackCircle.setColor(Color.parseColor(dataRow.getString("color")));
                } else {
                    trackCircle.setColor(ContextCompat.getColor(getActivity(), R.color.black));
                }

                pager.getAdapter().notifyDataSetChanged();
            }
        }
        overlayView.setVisibility(View.GONE);
    }

    /**
     * Joins the map's entries in insertion order into comma-separated names and ids. For example,
     * {"5":"Keynote","9":"Workshop"} gives "Keynote,Workshop" and "5,9", and an empty map gives
     * two empty strings.
     */
    @Override
    public void onSelectionChanged(LinkedHashMap<String, String> selectedIds, boolean fromAdapter) {

        String names = "", ids = "";
        int i = 0;

        for (Map.Entry<String, String> entry : selectedIds.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (selectedIds.size() > 1) {
                if (i != selectedIds.size() - 1) {
                    names += value + ",";
                    ids += key + ",";
                } else {
                    names += value;
                    ids += key;
                }
            } else {
                names = value;
                ids = key;
            }
            i++;
        }

        // In TimeLine filterId already holds the day, so the group ids travel in filterName.
        if (viewKind == ViewKind.TimeLine) {
            filterName = ids;
        } else {
            filterName = names;
            filterId = ids;

            // The pager refreshes only when the shown name changes and the call came from an
            // adapter; loaders pass false and refresh through setFilter.
            if (filterName.equalsIgnoreCase(filterNameText.getText().toString())) {
            } else {
                filterNameText.setText(filterName);
                if (fromAdapter)
                    pager.getAdapter().notifyDataSetChanged();
            }
        }

    }

    /**
     * A tap on the overlay closes the drop-down, and the filter bar or timeline link toggles it.
     * In TimeLine the pages refresh on close, so group choices take effect only once the list is
     * dismissed.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_over:
                if (view.getVisibility() == View.VISIBLE) {
                    filterListVisible = false;
                    overlayView.setVisibility(View.GONE);
                    filtersList.setVisibility(View.GONE);
                    if (viewKind == ViewKind.TimeLine) {
                        pager.getAdapter().notifyDataSetChanged();
                    }
                }
                break;
            case R.id.linear_layout_Filter:
            case R.id.text_view_filter_time_line:
                if (filterListVisible) {
                    filterListVisible = false;
                    filtersList.setVisibility(View.GONE);
                    overlayView.setVisibility(View.GONE);
                    if (viewKind == ViewKind.TimeLine) {
                        pager.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    filterListVisible = true;
                    filtersList.setVisibility(View.VISIBLE);
                    if (filtersList.getAdapter() != null) {
                        filtersList.getAdapter().notifyDataSetChanged();
                    }

                    overlayView.setVisibility(View.VISIBLE);
                }
                break;

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view reference is released so the destroyed hierarchy is not kept alive.
        rootView = null;
    }

    /**
     * true only hides the spinner (and, outside TimeLine, the month label); false refreshes the
     * pages.
     */
    @Override
    public void onOptionChanged(boolean isLoadAgain) {
        if (isLoadAgain) {
            showNoContent(false);
        } else {
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Relies on calendarHelper, which only setupTimeLine creates; it resets the day to today
     * without refreshing the pages.
     */
    @Override
    public void onReset() {
        Calendar calendar = Calendar.getInstance();
        calendarHelper.selectToday(true);
        filterId = DateFormat.format("yyyy-MM-dd", calendar.getTime()).toString();
    }

    @Override
    public void onRefresh() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Stored for the next getItemPosition pass, which sends them as posx/posy.
     */
    @Override
    public void onFilterChanged(String posX, String posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Page count is 2 for "both" and 1 for "agenda" or "myagenda"; null or any other value leaves
     * 0 pages.
     */
    public class AgendaPagerAdapter extends FragmentPagerAdapter {
        private int pageCount;

        public AgendaPagerAdapter(FragmentManager fragmentManager, String type) {
            super(fragmentManager);
            if (displayType != null)
                if (displayType.equalsIgnoreCase("both")) {
                    pageCount = 2;
                } else if (displayType.equalsIgnoreCase("myagenda")) {
                    pageCount = 1;
                } else if (displayType.equalsIgnoreCase("agenda")) {
                    pageCount = 1;
                }
        }

        /**
         * In single-page mode the page is chosen by display type, not by position.
         */
        @Override
        public Fragment getItem(int position) {
            if (pageCount == 1) {
                if (displayType.equalsIgnoreCase("myagenda")) {
                    return getPageFragment(1);
                } else if (displayType.equalsIgnoreCase("agenda")) {
                    return getPageFragment(0);
                } else
                    return null;
            } else {

                switch (position) {
                    case 0:
                        return getPageFragment(0);

                    case 1:
                        return getPageFragment(1);

                    default:
                        return null;
                }
            }
        }

        /**
         * notifyDataSetChanged calls this for each live page; it pushes the current filter into
         * AgendaSessionFragment pages and returns the default POSITION_UNCHANGED, so pages are
         * updated in place rather than recreated.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof AgendaSessionFragment) {
                DataRow row = new DataRow();
                row.values.put("filtername", filterName);
                row.values.put("filterid", filterId);
                row.values.put("posx", posX);
                row.values.put("posy", posY);
                ((AgendaSessionFragment) object).updateFilter(viewKind, row);
            }
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    DatabaseHelper.queryFirst("launchers", "moduletypeid =? AND eventid =?", new String[]{"107", eventId}).getString("title");
                    title = Localization.getLocalizedValue(getActivity(), "agenda_title_sessions");
                    break;
                case 1:
                    title = Localization.getLocalizedValue(getActivity(), "agenda_title_myagenda");
                    break;
                default:
                    break;
            }
            return title;
        }
    }

    /**
     * Adds always-visible search and filter icons tinted with the navigation color. The filter
     * icon is hidden when no initial filter option is configured, and both are hidden when coming
     * from a speaker detail.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        searchMenuItem = menu.add(Menu.NONE, searchMenuId, optionDate, Localization.getLocalizedValue(getContext(), "general_label_search"));
        searchMenuItem.setIcon(ViewStyler.tintIcon(getActivity(), R.drawable.icon_search, ThemeColors.getThemeColor("navigationColor")));
        searchMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

        filterMenuItem = menu.add(Menu.NONE, filterMenuId, optionDate, Localization.getLocalizedValue(getActivity(), "session_action_filter"));
        filterMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        filterMenuItem.setIcon(ViewStyler.tintIcon(getActivity(), R.drawable.icon_sessionfilter, ThemeColors.getThemeColor("navigationColor")));

        if (agendaSettings.getString("initialfilteroption") == null) {
            filterMenuItem.setVisible(false);
        }
        if (fromSpeakerDetail) {
            searchMenuItem.setVisible(false);
            filterMenuItem.setVisible(false);
        }

    }

    /**
     * Snapshots filterName and filterId into the page's DataRow. The personal page gets no speaker
     * id, and the sessions page gets speakerId.
     */
    private Fragment createPageFragment() {
        DataRow dataRow = new DataRow();
        dataRow.values.put("filtername", filterName);
        dataRow.values.put("filterid", filterId);
        if (pageIsMyAgenda) {
            AgendaSessionFragment sessionListFragment = new AgendaSessionFragment().createFragment(viewKind, filterName, filterId, eventId, true, this, dataRow, null);
            sessionListFragment.loadAppInfo();
            return sessionListFragment;
        } else {
            AgendaSessionFragment sessionListFragment = new AgendaSessionFragment().createFragment(viewKind, filterName, filterId, eventId, false, this, dataRow, speakerId);
            sessionListFragment.loadAppInfo();
            return sessionListFragment;
        }

    }

    /**
     * The filter item registers the root view, opens its context menu and unregisters it at once,
     * so a long press on the view does not open the menu later. Search opens AgendaSessionFragment
     * in search mode for this event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case filterMenuId:
                registerForContextMenu(rootView);
                getActivity().openContextMenu(rootView);
                unregisterForContextMenu(rootView);
                break;
            case searchMenuId:

                Intent intent = new Intent();
                intent.putExtra("issearch", true);
                intent.putExtra("eventid", eventId);
                FormNavigator.navigateToClassName(getActivity(), intent, AgendaSessionFragment.class.getCanonicalName(), "Search");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists each filter named in supportedfilteroptions, with Location, Topic and Track only when
     * their queries return rows and Meetings only on the personal agenda with confirmed meetings.
     * A null option string adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.equals(rootView)) {

            this.contextMenu = menu;
            String filterOptionSupported = agendaSettings.getString("supportedfilteroptions");
            if (filterOptionSupported != null) {
                if (filterOptionSupported.contains("AGENDA_FILTER_BYDATE")) {
                    menu.add(Menu.NONE, optionDate, 0, Localization.getLocalizedValue(getActivity(), "session_action_date_hour"));
                }
                if (filterOptionSupported.contains("AGENDA_FILTER_BYLOCATION")) {

                    boolean isMeetingsConfigured;
                    // "both" and "myagenda" count as having meetings, so the location check also
                    // takes in confirmed meetings.
                    if (AgendaSettings.getInstance().getDisplayType().equalsIgnoreCase("both") || AgendaSettings.getInstance().getDisplayType().equalsIgnoreCase("myagenda")) {
                        isMeetingsConfigured = true;
                    } else
                        isMeetingsConfigured = false;
                    String subQuery;
                    String[] subQueryArgs;
                    if (!isMeetingsConfigured) {
                        subQuery = "Select  locationid,locationname COLLATE NOCASE as  locationname from " +
                                "(Select DISTINCT  sessions.locationid AS locationid, " +
                                "locations.name AS locationname,locations.sortorder " +
                                "from sessions " +
                                "LEFT OUTER  JOIN locations ON sessions.locationid=locations.id WHERE sessions.eventid  == ? " +
                                "AND  NULLIF(sessions.locationid, '') IS NOT NULL ) GROUP BY locationname COLLATE NOCASE " +
                                "ORDER BY  sortorder+0 desc,locationname ASC";
                        subQueryArgs = new String[]{arg(eventId)};
                    } else {
                        subQuery = "Select  locationid,locationname COLLATE NOCASE as  locationname from " +
                                "(Select DISTINCT  sessions.locationid AS locationid, " +
                                "locations.name AS locationname,locations.sortorder " +
                                "from sessions " +
                                "LEFT OUTER  JOIN locations ON " +
                                "sessions.locationid=locations.id " +
                                "WHERE sessions.eventid  == ? " +
                                "\n" +
                                "AND  NULLIF(sessions.locationid, '') IS NOT NULL " +
                                "AND sessions.meeting = '0' " +
                                "UNION Select " +
                                "DISTINCT meetings.location AS locationid," +
                                "meetings.location AS locationname,Null AS sortorder " +
                                "from sessions meetings " +
                                "JOIN persprog ON persprog.sessionid == meetings.id " +
                                " AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid == ? " +
                                "WHERE meetings.eventid  == ? " +
                                "AND NULLIF(meetings.location, '') IS NOT NULL " +
                                "AND meetings.meeting = '1' " +
                                "ORDER BY locationid desc ,locationname DESC) " +
                                "GROUP BY locationname COLLATE NOCASE " +
                                "ORDER BY sortorder+0 DESC ," +
                                "locationname ASC";
                        subQueryArgs = new String[]{arg(eventId), arg(LoginChecker.getAttendeeId(getActivity())), arg(eventId)};
                    }
                    if (hasRows(subQuery, subQueryArgs)) {
                        menu.add(Menu.NONE, optionLocation, 0, Localization.getLocalizedValue(getActivity(), "session_action_location"));
                    }
                }
                if (filterOptionSupported.contains("AGENDA_FILTER_BYTOPIC")) {
                    if (hasRows("Select sessiongroups.id,sessiongroups.name," +
                            "sessiongroups.order_value,sessions.sessiongroupid  FROM sessions  " +
                            "LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid " +
                            "WHERE sessiongroups.eventid == ?  GROUP BY sessions.sessiongroupid" +
                            " order by sessiongroups.order_value DESC,sessiongroups.name COLLATE NOCASE ASC ", new String[]{arg(eventId)})) {
                        menu.add(Menu.NONE, optionTopic, 0, Localization.getLocalizedValue(getActivity(), "session_action_type"));
                    }
                }
                if (filterOptionSupported.contains("AGENDA_FILTER_TIMELINE")) {
                    menu.add(Menu.NONE, optionTimeLine, 0, Localization.getLocalizedValue(getActivity(), "session_action_timeline"));
                }

                if (filterOptionSupported.contains("AGENDA_FILTER_BYTRACK")) {
                    // Track availability is checked against sessiontracks for the event, not
                    // against the tracks table that loadTracks reads.
                    if (hasRows("SELECT  * FROM sessiontracks where eventid == ?", new String[]{arg(eventId)})) {
                        menu.add(Menu.NONE, optionTrack, 0, Localization.getLocalizedValue(getActivity(), "session_action_track"));
                    }
                }
                if (filterOptionSupported.contains("AGENDA_FILTER_BYALPHA")) {
                    menu.add(Menu.NONE, optionAlpha, 0, Localization.getLocalizedValue(getActivity(), "session_action_alfabetical"));
                }

                if (myAgendaOnly && AgendaSettings.hasAgendaModule()) {
                    if (hasRows("SELECT  * FROM meetings  " +
                            "JOIN persprog ON persprog.sessionid == meetings.id " +
                            " AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid == ?" +
                            " where meetings.eventid == ?", new String[]{arg(LoginChecker.getAttendeeId(getActivity())), arg(eventId)})) {
                        menu.add(Menu.NONE, optionMeetings, 0, Localization.getLocalizedValue(getActivity(), "agenda_label_meetings"));
                    }
                }
            }
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Switches on the literal ids 0 to 6 that match the option fields used when the menu was
        // built.
        switch (item.getItemId()) {
            case 0:
                setFilter(ViewKind.Day);
                break;
            case 1:
                setFilter(ViewKind.Location);
                break;
            case 2:
                setFilter(ViewKind.Topic);
                break;
            case 3:
                setFilter(ViewKind.TimeLine);
                break;
            case 4:
                setFilter(ViewKind.Track);
                break;
            case 5:
                setFilter(ViewKind.Alpha);
                break;
            case 6:
                setFilter(ViewKind.MEETINGS);
                break;
        }
        return super.onContextItemSelected(item);
    }
}
