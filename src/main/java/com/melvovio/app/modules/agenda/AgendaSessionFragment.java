/*
 * Shows an event agenda either as a grouped list or, in TimeLine mode, as a horizontally scrolling
 * grid of session cards laid out by location and clock time, and lets the user add sessions to or
 * remove them from a personal agenda. Every entry point (onCreateView, updateFilter, swipe
 * refresh, search input) first builds SQL strings in loadQuery and then starts numbered loaders.
 * onLoadFinished chains download loaders into local query loaders and renders the rows they
 * return. Query strings, sessionMode, the filter values and the saved scroll position are shared
 * fields, so loadQuery must run before any loader that reads sessionsQuery, sessionsQueryAll or
 * allSessionsQuery.
 */
package com.melvovio.app.modules.agenda;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.AsyncOperationLoader;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.LabelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * The fragment is its own LoaderCallbacks for every loader id it starts. It is also the
 * SelectionCallback handed to AgendaAdapter, so adapter taps arrive in onItemSelected and
 * onItemDeselected below, just as the star taps on timeline cards do.
 */
@SuppressLint("ValidFragment")
public class AgendaSessionFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Object>,
        SelectionCallback {
    /**
     * Used in two ways: converted with dpToPx for header and cell padding, and added as a plain
     * pixel count to the location container's left padding in the scroll listeners.
     */
    final int paddingDp = 8;
    final int minCount = 1;
    final int barWidthDp = 5;
    final int cellSpacingDp = 4;
    final int iconSpacingDp = 4;
    /**
     * Grid bounds in "HH.mm" form. getStartHour sets firstStartTime to a full hour, for example
     * "08.00". showTimeline sets lastEndTime from the last end, for example "17.30" or "24.00".
     * onLoadFinished splits both on the dot to turn them into minutes.
     */
    String firstStartTime = "", lastEndTime = "";
    /**
     * Clock snapshot taken by showTimeline in 24-hour "HH.mm" form. onLoadFinished places the now
     * line from this snapshot, not from a fresh reading.
     */
    String currentTime = "";
    /**
     * Pixel width of one minute on the grid, 5dp. Every horizontal offset is a number of minutes
     * times this value, plus one tick width for each full quarter-hour passed.
     */
    int minuteWidth = AgendaRequestHandler.dpToPx(barWidthDp);
    /**
     * barWidthDp / iconSpacingDp is integer division: 5 / 4 = 1, so this is dpToPx(1). It is the
     * width of one header tick, and each quarter-hour holds one tick, so offsets add this width
     * once per 15 minutes.
     */
    int quarterHourWidth = AgendaRequestHandler.dpToPx(barWidthDp / iconSpacingDp);
    /**
     * Maps each location key to its rows. groupRows rebuilds it on every timeline load, and its
     * keys are in sorted order, which sets the top-to-bottom order of the location rows.
     */
    HashMap<String, List<DataRow>> timelineGroups = new HashMap<>();
    private View rootView;
    private String searchQuery;
    private boolean isSearch;
    private MenuItem searchMenuItem;
    /**
     * Saved timeline scroll offsets as decimal strings, parsed with Integer.parseInt when they are
     * restored. They come from the filter row's posx and posy or from saveScrollPosition, and fall
     * back to "5" and "1" when blank.
     */
    private String scrollXPos = "5";
    private String scrollYPos = "1";
    /**
     * Timeline properties
     */
    private int timelineStartX = 0;
    /**
     * timelineStartX (above) is the pixel offset of the now line and timelineScrollLimit is the
     * scroll target, both computed by positionNowLine. Each uses 0 to mean not yet computed, is
     * filled only once, and is cleared by updateFilter when the fragment was in TimeLine mode.
     */
    private int timelineScrollLimit = 0;
    private int actionOverlayColor;
    private int premiumBgColor;
    private int premiumTextColor;
    private int timelineColor;
    private int navbarColor;
    private int greyColor;
    private int textColor;
    /**
     * Tag colors used in bindSessionItem: red text for full and closed, orange for registration
     * required and green for registered, all on white.
     */
    private int fullLabelBg = Color.WHITE;
    private int fullLabelTextRed = Color.rgb(231, 76, 60);
    private int closedLabelBgColor = Color.WHITE;
    private int closedLabelTextColor = Color.rgb(231, 76, 60);
    private int regReqLabelBgColor = Color.WHITE;
    private int regReqLabelTextColor = Color.rgb(243, 156, 18);
    private int registeredLabelBgColor = Color.WHITE;
    private int registeredLabelTextColor = Color.rgb(46, 204, 113);
    /**
     * Navbar color with its alpha replaced in onCreate: 0x4D (77 of 255) for the light shade and
     * 0x80 (128 of 255) for the medium one. The light shade is the background of regular session
     * cards.
     */
    private int lightNavbarColor;
    private int mediumNavbarColor;
    private AgendaAdapter adapter;
    private ImageView emptyImage;
    private ImageView addMeetingButton;
    private RecyclerView recyclerView;
    private ProgressBar loadingProgress;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Meeting properties
     */
    private int pendingMeetingCount;
    /**
     * pendingMeetingCount above keeps the last count read by loadPendingMeetingCount. If the count
     * cursor is null it keeps its earlier value.
     */
    private TextView pendingMeetingCountText;
    private RelativeLayout pendingMeetingsLayout;
    private RelativeLayout agendaListLayout;
    private LinearLayout emptyContentLayout;
    private TextView oopsText;
    private TextView noContentAvailableText;
    private RelativeLayout meetingOval;
    private RelativeLayout nowOval;
    private TextView nowLabel;
    private TextView nowTextView;
    private HorizontalScrollView timelineScroll;
    private LinearLayout currentTimeLayout, timeHeaderLayout;
    private Drawable starIcon;
    private Drawable starFilledIcon;
    private Drawable premiumStarFilledIcon;
    private Drawable premiumSpeakerIcon;
    private Drawable premiumLocationIcon;
    private Drawable locationIconGrey;
    private Drawable locationIconFilled;
    private Drawable speakerIconGrey;
    private Drawable speakerIconFilled;
    private Drawable timelineMeetingIcon;
    private RecyclerViewFastScroller fastScroller;
    /**
     * Flat list of title and session entries currently shown. It is replaced on every list or
     * timeline load. It is searched by session id when a server agenda result (loader 100020 or
     * 100021) arrives.
     */
    private List<ItemCounter> items;
    /**
     * Fast scroller sections, recreated by every groupRows call. Only Alpha mode fills it, with
     * one entry per first letter that holds the index of that letter's first row.
     */
    private List<AlphabetItem> mAlphabetItems;
    /**
     * Query used for guests (not logged in). loadQuery leaves it untouched in MEETINGS mode.
     */
    private String sessionsQuery = null;
    /**
     * Query used for logged-in users. In most modes loadQuery adds meetings through a UNION when
     * AgendaSettings.hasAgendaModule() is true.
     */
    private String sessionsQueryAll = null;
    /**
     * Search template holding the placeholder text "word", which each search replaces with the
     * user's text after its quotes are doubled. Once the placeholder is gone, later replace calls
     * leave the string unchanged, so the listeners rebuild the template before substituting.
     */
    private String searchQuerySql;
    /**
     * Search-mode query for the recently seen sessions whose ids AgendaRequestHandler stores. It
     * runs when the search text is blank.
     */
    private String allSessionsQuery;
    /**
     * Current view kind. A null value with isSearch false means no mode was chosen. onCreateView
     * and updateFilter then switch to MEETINGS for logged-in users with the agenda module, and
     * show the empty state for everyone else.
     */
    private AgendaTypes.ViewKind sessionMode;
    private String eventId;
    /**
     * Filter values whose meaning depends on the mode. In Location mode they are a location id and
     * name, in Topic mode filterId is a sessiongroup id list, and in Track mode it is a track id.
     * In TimeLine mode filterId is a startdate prefix and filterName holds the sessiongroup id
     * list.
     */
    private String filterName;
    private String filterId;
    private String speakerId;
    private volatile DataRow filterRow;
    private boolean loggedIn;
    /**
     * Host callbacks. onOptionChanged runs after agenda or empty-state changes, onRefresh when a
     * timeline render ends, onFilterChanged with saved scroll offsets, and onReset when the Now
     * label is tapped.
     */
    private AgendaListener agendaListener;
    private String sessionLabelRegistrationRequired;
    private String registeredLabel;
    private String sessionLabelFull;
    private String sessionLabelClosed;
    /**
     * Set to the adapter when the adapter is first created. It receives the updated items after a
     * server agenda change.
     */
    private SelectionListener selectionListener;
    /**
     * Kept so the previous listener can be removed before a new one is added below Marshmallow.
     * Without that, each timeline load would stack one more listener on the same ViewTreeObserver.
     */
    private ViewTreeObserver.OnScrollChangedListener timelineScrollListener;
    /**
     * isoDateFormat reads the date prefix of stored dates and of filterId. displayDateFormat turns
     * that date into a month-day-year string, and that string is only compared for equality, so
     * two values on the same day match whatever their time. dateTimeFormat reads full stored
     * timestamps for the card's date text.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMM-d-yyyy");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    private LinearLayout timeLayoutContainer;
    private LinearLayout locationContainer;
    /**
     * Fixed height given to every card row, and to the side line of meeting cards.
     */
    private int minRowHeight = AgendaRequestHandler.dpToPx(125); // minimum row height
    /**
     * Pull-to-refresh restarts the download loader, 100024 for guests or 100025 for logged-in
     * users, without the progress bar because the swipe spinner already shows. onLoadFinished
     * stops the spinner when the chained query loader finishes.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (AppUtils.isOnline(getActivity())) {
                if (!loggedIn) {
                    startLoader(false, 100024);
                } else {
                    /**
                     * Reload logged in data
                     */
                    startLoader(false, 100025);
                }
            } else {
                // Offline there is nothing to download, so the spinner is stopped at once and a
                // no-internet message is shown.
                swipeRefresh.setRefreshing(false);
                Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
            }
        }
    };

    /**
     * No-argument constructor through which the framework can create the fragment. createFragment
     * fills the fields of a new instance directly.
     */
    public AgendaSessionFragment() {

    }

    /**
     * Returns a new instance with the given values stored in its fields; the instance this is
     * called on is not changed. None of these values are put into the arguments Bundle that
     * onCreate reads.
     */
    public AgendaSessionFragment createFragment(AgendaTypes.ViewKind sessionMode, String filterName, String filterId, String eventId, boolean loggedIn, AgendaListener agendaListener, DataRow filterRow, String speakerId) {
        AgendaSessionFragment fragment = new AgendaSessionFragment();
        fragment.filterRow = filterRow;
        fragment.eventId = eventId;
        fragment.sessionMode = sessionMode;
        fragment.filterName = filterName;
        fragment.filterId = filterId;
        fragment.loggedIn = loggedIn;
        fragment.agendaListener = agendaListener;
        fragment.speakerId = speakerId;
        return fragment;
    }

    /**
     * Reads eventid and issearch from the arguments. Loads theme colors, tinted icons and
     * localized tag labels once, because every later bind reads these fields, so the fragment must
     * be attached to an activity here. Only search mode turns on the options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final Bundle mBundle = this.getArguments();
        if (mBundle != null) {
            this.eventId = getArguments().getString("eventid");
            isSearch = mBundle.getBoolean("issearch");
        }
        if (isSearch) {
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }
        premiumBgColor = ThemeColors.getColor("premiumCellBgColor");
        premiumTextColor = ThemeColors.getColor("premiumCellTextColor");
        textColor = ThemeColors.getColor("textcolor");
        actionOverlayColor = ThemeColors.getColor("actionImageOverlayColor");
        starIcon = ViewStyler.loadTintedDrawable(getActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getActivity(), R.color.dark_grey));
        starFilledIcon = ViewStyler.loadTintedDrawable(getActivity(), R.drawable.icon_star_agenda_filled, ThemeColors.getColor("actionImageOverlayColor"));
        premiumStarFilledIcon = ViewStyler.loadTintedDrawable(getActivity(), R.drawable.icon_star_agenda_filled1, ThemeColors.getColor("premiumCellTextColor"));
        premiumSpeakerIcon = ViewStyler.loadTintedDrawable(getActivity(), R.drawable.icon_inline_speaker1, premiumTextColor);
        premiumLocationIcon = ViewStyler.loadTintedDrawable(getActivity(), R.drawable.icon_location_agenda1, premiumTextColor);
        navbarColor = ThemeColors.getColor("navbarColor");
        timelineColor = ThemeColors.getColor("timelineColor");
        sessionLabelFull = Localization.getLocalizedValue(getActivity(), "session_label_full");
        sessionLabelClosed = Localization.getLocalizedValue(getActivity(), "session_label_closed");
        sessionLabelRegistrationRequired = Localization.getLocalizedValue(getActivity(), "session_label_registrationrequired");
        registeredLabel = Localization.getLocalizedValue(getActivity(), "session_label_registered");
        locationIconGrey = ViewStyler.loadTintedDrawable(getActivity(), R.drawable.icon_location_agenda, textColor);
        speakerIconGrey = ViewStyler.loadTintedDrawable(getActivity(), R.drawable.icon_inline_speaker, textColor);
        speakerIconFilled = ViewStyler.loadTintedDrawable(getActivity(), R.drawable.icon_inline_speaker2, textColor);
        locationIconFilled = ViewStyler.loadTintedDrawable(getActivity(), R.drawable.icon_location_agenda2, textColor);
        timelineMeetingIcon = ViewStyler.loadTintedDrawable(getActivity(), R.drawable.icon_timeline_meeting, actionOverlayColor);
        greyColor = ContextCompat.getColor(getActivity(), R.color.grey);
        // Integer.toHexString of an opaque color gives eight hex digits in the form "ffrrggbb".
        // Dropping the first two removes the alpha so a new alpha byte can be prefixed before
        // Color.parseColor.
        lightNavbarColor = Color.parseColor("#4D" + Integer.toHexString(navbarColor).substring(2));
        mediumNavbarColor = Color.parseColor("#80" + Integer.toHexString(navbarColor).substring(2));

    }

    /**
     * In search mode this inflates the search menu, tints its icon, expands the search view at
     * once and wires the text listeners. A non-blank text rebuilds searchQuerySql from the
     * template and starts loader 100031. A blank text runs allSessionsQuery on loader 100030,
     * which groupRows titles as popular sessions.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isSearch) {
            inflater.inflate(R.menu.menu_search, menu);
            searchMenuItem = menu.findItem(R.id.search);
            Drawable icon = searchMenuItem.getIcon();
            icon = ViewStyler.tintDrawable(icon, ThemeColors.getColor("navigationColor"));
            searchMenuItem.setIcon(icon);
            // Combined with SHOW_AS_ACTION_ALWAYS, the collapse-action-view flag keeps the item in
            // the bar and lets expandActionView open the field right away.
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            final SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchMenuItem.setVisible(true);
            searchMenuItem.expandActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchQuery = query;
                    // The template is rebuilt on each call because the replace below uses up the
                    // "word" placeholder. With the agenda module, the meeting search is appended
                    // through UNION.
                    if (!TextHelper.isBlank(query.trim())) {
                        if (AgendaSettings.hasAgendaModule()) {
                            searchQuerySql = AgendaRequestHandler.buildSessionSearchQuery() + AgendaRequestHandler.sessionSearchClause + " UNION " + AgendaRequestHandler.buildMeetingsQuery() + AgendaRequestHandler.meetingSearchClause;
                        } else {
                            searchQuerySql = AgendaRequestHandler.buildSessionSearchQuery() + AgendaRequestHandler.sessionSearchClause;
                        }
                        // The text is spliced into a quoted SQL literal, so each single quote is
                        // doubled first; for example it's becomes it''s.
                        if (query.contains("'")) {
                            query = query.replaceAll("'", "''");
                        }
                        searchQuerySql = searchQuerySql.replace("word", query);
                        startSearchLoader(searchQuerySql, 100031);
                    } else {
                        startSearchLoader(allSessionsQuery, 100030);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing hides any empty state so results can appear, then follows the same
                    // steps as onQueryTextSubmit.
                    emptyContentLayout.setVisibility(View.GONE);
                    agendaListLayout.setVisibility(View.VISIBLE);
                    searchQuery = newText;
                    boolean searchedOrNot = false;
                    if (!TextHelper.isBlank(newText.trim())) {
                        if (AgendaSettings.hasAgendaModule()) {
                            searchQuerySql = AgendaRequestHandler.buildSessionSearchQuery() + AgendaRequestHandler.sessionSearchClause + " UNION " + AgendaRequestHandler.buildMeetingsQuery() + AgendaRequestHandler.meetingSearchClause;
                        } else {
                            searchQuerySql = AgendaRequestHandler.buildSessionSearchQuery() + AgendaRequestHandler.sessionSearchClause;
                        }
                        if (newText.contains("'")) {
                            newText = newText.replaceAll("'", "''");
                        }
                        searchQuerySql = searchQuerySql.replace("word", newText);
                        if (!TextHelper.isBlank(newText.trim())) {
                            searchedOrNot = true;
                        } else {
                            startSearchLoader(allSessionsQuery, 100030);
                        }
                        if (searchedOrNot) {
                            startSearchLoader(searchQuerySql, 100031);
                            System.out.println("Searched TEXT INSIDE:" + newText);
                        }
                    } else {
                        startSearchLoader(allSessionsQuery, 100030);
                    }
                    return true;
                }
            });
        } else {
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Search mode rebuilds the queries and reruns the search on every resume, so results reflect
     * agenda changes made on other screens. Otherwise only the pending meeting banner is
     * refreshed, and only for logged-in users with the agenda module whose meetings are not stored
     * locally.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isSearch) {
            loadQuery();
            refreshList();
        } else {
            /**
             * Check User and Meetings module availability
             */
            if (loggedIn) {
                if (AgendaSettings.hasAgendaModule() && !AgendaSettings.getInstance().isStoreLocally()) {
                    loadPendingMeetingCount();
                }
            }
        }
    }

    /**
     * Inflates and binds the views, settles the mode, builds the queries and starts loading.
     * Online non-search views start the download loader with the progress bar, and its result
     * chains into the local query in onLoadFinished. Offline and search views query the local
     * database directly through refreshList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_agenda_session, container, false);
        bindViews(rootView);

        // With no mode chosen, only logged-in users with the agenda module get a default, the
        // MEETINGS list. The early returns skip loadQuery, because its switch on a null enum would
        // throw a NullPointerException.
        if ((sessionMode == null) && (!isSearch)) {
            if (loggedIn) {
                if (AgendaSettings.hasAgendaModule()) {
                    sessionMode = AgendaTypes.ViewKind.MEETINGS;
                } else {
                    showEmptyState();
                    return rootView;
                }
            } else {
                showEmptyState();
                return rootView;
            }

        }
        loadQuery();
        if (isSearch) {
            refreshList();
        } else if (AppUtils.isOnline(getActivity())) {
            if (!loggedIn) {
                startLoader(true, 100024);
            } else {
                /**
                 * Reload logged in data
                 */
                startLoader(true, 100025);
            }
        } else {
            refreshList();
        }
        return rootView;
    }

    /**
     * Called when the user picks another mode or filter row. Reads the filter name, id and saved
     * scroll offsets from the row, rebuilds the queries and shows local data at once through
     * refreshList. When online and not in Location mode it also starts a download whose completion
     * reloads the view. The progress bar shows for that download only in TimeLine mode.
     */
    public void updateFilter(AgendaTypes.ViewKind sessionMode, DataRow filterRow) {
        // The now-line offsets belong to the timeline as it was, so they are cleared for
        // positionNowLine to compute again.
        if (AgendaTypes.ViewKind.TimeLine == this.sessionMode) {
            timelineStartX = 0;
            timelineScrollLimit = 0;
        }
        this.filterRow = filterRow;
        this.sessionMode = sessionMode;
        filterName = filterRow.getString("filtername");
        filterId = filterRow.getString("filterid");
        scrollXPos = filterRow.getString("posx");
        scrollYPos = filterRow.getString("posy");
        // Blank offsets fall back to the same defaults the fields start with.
        if (TextHelper.isBlank(scrollXPos))
            this.scrollXPos = "5";
        if (TextHelper.isBlank(scrollYPos))
            this.scrollYPos = "1";


        // Same mode fallback as in onCreateView: MEETINGS for logged-in users with the agenda
        // module, otherwise the empty state and an early return.
        if (this.sessionMode == null && (!isSearch)) {
            if (loggedIn) {
                if (AgendaSettings.hasAgendaModule()) {
                    this.sessionMode = AgendaTypes.ViewKind.MEETINGS;
                } else {
                    showEmptyState();
                    return;
                }
            } else {
                showEmptyState();
                return;
            }

        }
        loadQuery();
        refreshList();

        if (AppUtils.isOnline(getActivity()) && sessionMode != AgendaTypes.ViewKind.Location) {
            if (!loggedIn) {
                startLoader(sessionMode == AgendaTypes.ViewKind.TimeLine, 100024);
            } else {
                /**
                 * Reload logged in data
                 */
                startLoader(sessionMode == AgendaTypes.ViewKind.TimeLine, 100025);
            }
        }
    }

    /**
     * Starts the local query loader for the current state without downloading anything. Search
     * mode puts the trimmed text into searchQuerySql, or shows recent sessions when the text is
     * blank. TimeLine mode shows the progress bar and grid, and queries only when offline, because
     * online callers start a download whose completion runs the query. List modes run
     * sessionsQuery on 100019 for guests and sessionsQueryAll on 100026 for logged-in users.
     */
    private void refreshList() {
        if (isSearch) {
            if (searchQuery != null)
                searchQuery = searchQuery.trim();
            if (!TextHelper.isBlank(searchQuery)) {
                boolean searched = false;
                // Quotes are doubled as in the search listener. If searchQuerySql no longer holds
                // "word", replace leaves it unchanged and the previous search runs again.
                searchQuerySql = searchQuerySql.replace("word", searchQuery.replace("'", "''"));
                searched = true;
                if (searched) {
                    startSearchLoader(searchQuerySql, 100031);
                }
            } else {
                startSearchLoader(allSessionsQuery, 100030);
            }
        } else if (sessionMode == AgendaTypes.ViewKind.TimeLine) {
            loadingProgress.setVisibility(View.VISIBLE);
            emptyContentLayout.setVisibility(View.GONE);
            timelineScroll.setVisibility(View.VISIBLE);
            agendaListLayout.setVisibility(View.GONE);
            pendingMeetingsLayout.setVisibility(View.GONE);
            currentTimeLayout.setVisibility(View.GONE);
            // Offline, the hour header is drawn here before the rows arrive. Online,
            // onLoadFinished draws it when the data comes in.
            if (!AppUtils.isOnline(getActivity())) {
                showTimeline();
                if (!loggedIn) {
                    startSearchLoader(sessionsQuery, 100028);
                } else {
                    /**
                     * Reload logged in data
                     */
                    startSearchLoader(sessionsQueryAll, 100029);
                }
            }

        } else {
            timelineScroll.setVisibility(View.GONE);
            agendaListLayout.setVisibility(View.VISIBLE);
            nowOval.setVisibility(View.GONE);
            nowLabel.setVisibility(View.GONE);
            if (!loggedIn) {
                // Meetings require a login, so guests in MEETINGS mode get the empty state instead
                // of a query.
                if (sessionMode == AgendaTypes.ViewKind.MEETINGS) {
                    showEmptyState();
                } else {
                    startSearchLoader(sessionsQuery, 100019);
                }
            } else {
                startSearchLoader(sessionsQueryAll, 100026);
                if (sessionMode == AgendaTypes.ViewKind.Location) {
                    System.out.println("QUERY LO:-" + sessionsQueryAll);
                }
                /**
                 * Load pending meeting count
                 */
                if (AgendaSettings.hasAgendaModule()) {
                    if (!AgendaSettings.getInstance().isStoreLocally()) {
                        loadPendingMeetingCount();
                    }
                }
            }
        }
    }

    /**
     * Reads the stored login state rather than the loggedIn field, so a login made after the
     * fragment was created counts.
     */
    private boolean hasLogin() {
        return LoginChecker.isLoggedIn(getContext());
    }

    /**
     * Opens the login screen with the homebutton and restart extras. It is started for a result
     * from the activity, so the result is delivered to the activity's onActivityResult.
     */
    private void openLogin() {
        Intent intent = Login.createIntent(getActivity());
        intent.putExtra("homebutton", true);
        intent.putExtra("restart", true);
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * Clears the timeline containers and redraws the time header from the first start hour to the
     * last end hour. Each hour gets a tall tick and a label, then up to three shorter ticks at 15,
     * 30 and 45 minutes. The label and every gap are 15 minutes wide, so one hour spans 60 *
     * minuteWidth plus four tick widths, the same unit used to place cards and the now line. Also
     * sets firstStartTime and lastEndTime through the helpers.
     */
    private void showTimeline() {
        emptyContentLayout.setVisibility(View.GONE);
        timelineScroll.setVisibility(View.VISIBLE);
        agendaListLayout.setVisibility(View.GONE);
        pendingMeetingsLayout.setVisibility(View.GONE);
        currentTimeLayout.setVisibility(View.GONE);
        int startTime = getStartHour(loggedIn);
        int endHour;
        int endMin;
        String endTime = getEndTime(loggedIn);
        // The clock is read here and reused later by onLoadFinished to place the now line.
        currentTime = currentTimeHhMm();
        timeHeaderLayout = (LinearLayout) rootView.findViewById(R.id.ll_time);
        // The header band gets the navbar color at alpha 0x4D, the same shade as lightNavbarColor.
        timeHeaderLayout.setBackgroundColor(Color.parseColor("#4D" + Integer.toHexString(navbarColor).substring(2)));
        nowTextView = (TextView) rootView.findViewById(R.id.text_view_now_with_line);
        nowTextView.setText(Localization.getLocalizedValue(getActivity(), "sessions_label_now").toUpperCase());
        View blackLine = currentTimeLayout.findViewById(R.id.view_now_line);

        blackLine.setBackgroundColor(textColor);
        nowTextView.setTextColor(textColor);
        View circle = currentTimeLayout.findViewById(R.id.view_now_point);
        // The dot of the now marker is a GradientDrawable from the layout. It is filled with the
        // text color and its stroke is removed.
        GradientDrawable circleDrawable = (GradientDrawable) circle.getBackground();
        circleDrawable.setColor(textColor);
        circleDrawable.setStroke(0, 0);

        // Removing old children lets this method run several times, for example once offline and
        // again when loading finishes, without repeating headers, location labels or cards.
        if (null != timeHeaderLayout) {
            timeHeaderLayout.removeAllViews();
            timeHeaderLayout.setPadding(0, 0, 0, 0);
        }
        if (null != timeLayoutContainer)
            timeLayoutContainer.removeAllViews();
        if (null != locationContainer)
            locationContainer.removeAllViews();
        timeHeaderLayout.setPadding(AgendaRequestHandler.dpToPx(paddingDp), 0, 0, 0);

        // startTime is already an int, so Math.round returns it unchanged. hourStart then counts
        // up through the hour labels.
        int hourStart = Math.round(startTime);

        LinearLayout.LayoutParams quarterParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        quarterParams.gravity = Gravity.BOTTOM;
        quarterParams.width = quarterHourWidth;
        quarterParams.setMargins(0, 0, minuteWidth * 15, 0);

        LinearLayout.LayoutParams weightParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        weightParam.gravity = Gravity.BOTTOM;
        weightParam.width = quarterHourWidth;

        // Tick heights step down from 28dp for the hour to 14dp for the half and 7dp for the
        // quarters. Half and quarter ticks carry a right margin of 15 minutes, and each hour tick
        // is followed by a label 15 minutes wide, so all ticks sit 15 minutes apart.
        LinearLayout.LayoutParams hourMarkParams = new LinearLayout.LayoutParams(quarterHourWidth, AgendaRequestHandler.dpToPx(28));
        hourMarkParams.gravity = Gravity.BOTTOM;

        LinearLayout.LayoutParams halfMarkParams = new LinearLayout.LayoutParams(quarterHourWidth, AgendaRequestHandler.dpToPx(14));
        halfMarkParams.gravity = Gravity.BOTTOM;
        halfMarkParams.setMargins(0, 0, minuteWidth * 15, 0);

        LinearLayout.LayoutParams quarterMarkParams = new LinearLayout.LayoutParams(quarterHourWidth, AgendaRequestHandler.dpToPx(7));
        quarterMarkParams.gravity = Gravity.BOTTOM;
        quarterMarkParams.setMargins(0, 0, minuteWidth * 15, 0);

        LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        markerParams.gravity = Gravity.CENTER_VERTICAL;
        // endTime has the form "HHhMM". A partial last hour rounds endHour up so that hour still
        // gets its label, and endMin then limits which of its ticks are drawn. Example: "17h30"
        // gives endHour 18, endMin 30 and lastEndTime "17.30"; "24h00" gives endHour 24 and endMin
        // 0.
        if (!TextHelper.isBlank(endTime)) {
            String[] endHHMM = endTime.split("h");
            if (!endHHMM[1].equalsIgnoreCase("00")) {

                endHour = Integer.parseInt(endHHMM[0]) + 1;
                endMin = Integer.parseInt(endHHMM[1]);

                lastEndTime = endHHMM[0] + "." + endHHMM[1];
            } else {
                endHour = Integer.parseInt(endHHMM[0]);
                endMin = 0;
                lastEndTime = endHHMM[0] + "." + endHHMM[1];
            }
        } else {
            endHour = 0;
            endMin = 0;
        }

        // When no end time is known, endHour is 0 and no header is drawn.
        if (endHour > 0) {

            while (hourStart < endHour) {

                // draw marker for full hours
                final View mark = new View(getActivity());
                mark.setBackgroundColor(navbarColor);
                mark.setLayoutParams(hourMarkParams);
                timeHeaderLayout.addView(mark);

                TextView textView = new TextView(getActivity());
                textView.setWidth(minuteWidth * 15);
                String nm = "am";
                if (hourStart > 0 && hourStart < 12) {
                    nm = "am";
                } else if (hourStart >= 12 && hourStart < 24) {
                    nm = "pm";
                } else if (hourStart == 12) {
                    nm = "pm";
                } else
                    nm = "am";

                // The label is built as "H:00" on a 24-hour clock and formatted through
                // TimeFormatter.
                textView.setText(TimeFormatter.formatTime(getActivity(), hourStart + ":00", "HH:mm"));
                textView.setTextColor(navbarColor);
                textView.setPadding(AgendaRequestHandler.dpToPx(4), 0, 0, 0);
                textView.setLayoutParams(markerParams);
                textView.setTextSize(12);
                timeHeaderLayout.addView(textView);

                // draw marker for 15min
                if (endMin == 0 || hourStart + 1 < endHour || (hourStart + 1 == endHour && 15 <= endMin)) {
                    final View q = new View(getActivity());
                    q.setBackgroundColor(navbarColor);
                    q.setLayoutParams(quarterMarkParams);
                    timeHeaderLayout.addView(q);
                }

                // draw marker for 30min
                if (endMin == 0 || hourStart + 1 < endHour || (hourStart + 1 == endHour && 30 <= endMin)) {
                    final View h = new View(getActivity());
                    h.setBackgroundColor(navbarColor);
                    h.setLayoutParams(halfMarkParams);
                    timeHeaderLayout.addView(h);
                }

                // draw marker for 45min
                if (endMin == 0 || hourStart + 1 < endHour || (hourStart + 1 == endHour && 45 <= endMin)) {
                    final View q = new View(getActivity());
                    q.setBackgroundColor(navbarColor);
                    q.setLayoutParams(quarterMarkParams);
                    timeHeaderLayout.addView(q);
                }

                hourStart++;

            }
        }
    }

    /**
     * Returns the hour of the earliest starttime on the filtered day, using filterId as a
     * startdate prefix through LIKE. For logged-in users with the agenda module it includes
     * meetings. Sets firstStartTime to that hour plus ".00". starttime values are "HHhMM" text, so
     * min() compares them as strings. Example: "08h45" yields 8 and "08.00", so the grid starts on
     * the full hour. With no match it returns 0 and leaves firstStartTime unchanged.
     */
    private int getStartHour(boolean loggedIn) {
        int startTime = 0;
        String datePattern = filterId + "%";
        String eventIdArg = String.valueOf(eventId);
        String[] queryArgs = new String[]{datePattern, eventIdArg};
        // meeting=='0' leaves out session rows flagged as meetings; meetings are read from their
        // own table below.
        String sessionQuery = "Select min(starttime) as starttime from sessions where startdate LIKE ?  AND eventid= ? " + " AND meeting==\'0\'";
        if (loggedIn) {
            String meetingQuery = "Select min(starttime) as starttime from meetings where startdate LIKE ?  AND eventid= ? ";
            if (AgendaSettings.hasAgendaModule()) {
                // The outer min() over the UNION gives one overall minimum. The argument array is
                // doubled so that both halves' placeholders are filled in order.
                sessionQuery = "Select min(starttime) as starttime from(" + sessionQuery + " Union " + meetingQuery + " )";
                queryArgs = new String[]{datePattern, eventIdArg, datePattern, eventIdArg};
            }
        }
        Cursor startTimeCursor = DatabaseHelper.getDatabase().rawQuery(sessionQuery, queryArgs);
        String startTimeHHMM = "";
        if (startTimeCursor != null) {
            // An aggregate query without GROUP BY returns a single row, so this loop reads that
            // one row's value.
            if (startTimeCursor.moveToNext()) {
                do {
                    DataRow row = new DataRow(startTimeCursor);
                    startTimeHHMM = row.getString("starttime");
                }
                while (startTimeCursor.moveToNext());
            }
            startTimeCursor.close();
        }
        if (!TextHelper.isBlank(startTimeHHMM)) {
            String[] startHHMM = startTimeHHMM.split("h");
            firstStartTime = startHHMM[0] + ".00";
            startTime = Integer.parseInt(startHHMM[0]);
        }
        return startTime;
    }

    /**
     * Returns the end of the day's grid as "HHhMM". Any entry ending at 00h00 makes it "24h00".
     * Otherwise it is the latest endtime, still widened to "24h00" when that row's start and end
     * dates fall on different days. Dates are compared through formatDate, so only the day part
     * counts.
     */
    private String getEndTime(boolean loggedIn) {
        String endTimeHHmm = "";
        String startDate = "";
        String endDate = "";
        boolean isFound = false;

        String datePattern = filterId + "%";
        String eventIdArg = String.valueOf(eventId);
        String[] queryArgs = new String[]{datePattern, eventIdArg};
        String sessionQuery = "Select max(endtime) as endtime,startdate,max(enddate) as enddate from sessions where startdate LIKE ?  AND eventid= ? AND meeting==\'0\'";
        // The first pass looks only at entries that end at midnight, because "00h00" sorts lowest
        // as text and max(endtime) would not return it.
        String sessionQuery2 = sessionQuery + "AND endtime==\'00h00\'";

        if (loggedIn) {
            String meetingQuery = "Select max(endtime) as endtime,startdate,max(enddate) as enddate from meetings where startdate LIKE ?  AND eventid= ? ";
            String meetingQuery2 = meetingQuery + "AND endtime==\'00h00\'";
            if (AgendaSettings.hasAgendaModule()) {
                sessionQuery2 = "Select max(endtime) as endtime,startdate,max(enddate) as enddate from(" + sessionQuery2 + " Union " + meetingQuery2 + " )";
                queryArgs = new String[]{datePattern, eventIdArg, datePattern, eventIdArg};
            }
        }

        Cursor endTimeCursor = DatabaseHelper.getDatabase().rawQuery(sessionQuery2, queryArgs);

        if (endTimeCursor != null) {
            if (endTimeCursor.moveToNext()) {
                do {
                    final DataRow row = new DataRow(endTimeCursor);
                    endTimeHHmm = row.getString("endtime");
                    startDate = row.getString("startdate");
                    endDate = row.getString("enddate");
                    isFound = true;
                }
                while (endTimeCursor.moveToNext());
            }
            endTimeCursor.close();
        }
        // An aggregate row comes back even when nothing matches, so isFound alone proves nothing.
        // A non-blank startdate shows that some midnight-ending entry did match.
        if (isFound && (!TextHelper.isBlank(startDate))) {
            endTimeHHmm = "24h00";
        } else {
            // replaceAll removes the midnight condition from both halves of a UNION, so the second
            // pass reuses the same arguments.
            sessionQuery2 = sessionQuery2.replaceAll("AND endtime==\'00h00\'", "");
            endTimeCursor = DatabaseHelper.getDatabase().rawQuery(sessionQuery2, queryArgs);
            if (endTimeCursor != null) {
                if (endTimeCursor.moveToNext()) {
                    do {
                        final DataRow row = new DataRow(endTimeCursor);
                        endTimeHHmm = row.getString("endtime");
                        startDate = row.getString("startdate");
                        endDate = row.getString("enddate");
                    }
                    while (endTimeCursor.moveToNext());
                }
                endTimeCursor.close();
            }
        }
        // When no row matches, max() gives a null endtime. It skips the date comparison and is
        // returned as null.
        if (endTimeHHmm != null) {
            startDate = TextHelper.isBlank(startDate) ? startDate : formatDate(startDate);
            endDate = TextHelper.isBlank(endDate) ? endDate : formatDate(endDate);
            endTimeHHmm = startDate.equalsIgnoreCase(endDate) ? endTimeHHmm : "24h00";
        }
        return endTimeHHmm;
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal. String.valueOf turns
     * null into the text "null", so a null value becomes the literal 'null' and not SQL NULL.
     */
    private static String escapeSql(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Turns a comma-separated id list into the body of an SQL IN (...) list. Each part is trimmed,
     * and if it is wrapped in single quotes they are removed and '' is turned back into '.
     * Integers stay bare; anything else is quoted with DatabaseUtils.sqlEscapeString. Example:
     * "'3', 7, a'b" becomes 3,7,'a''b'. Null gives the text null, and IN (null) matches no row.
     */
    private static String toSqlList(String values) {
        if (values == null) {
            return "null";
        }
        StringBuilder list = new StringBuilder();
        for (String part : values.split(",")) {
            String value = part.trim();
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            if (list.length() > 0) {
                list.append(',');
            }
            list.append(value.matches("-?\\d+") ? value : DatabaseUtils.sqlEscapeString(value));
        }
        return list.toString();
    }

    /**
     * Build the queries for the current mode
     */
    private void loadQuery() {
        emptyContentLayout.setVisibility(View.GONE);
        loadAppInfo();
        if (isSearch) {
            // Recent session ids come back as a comma list. After quote doubling each id is
            // wrapped in quotes, so "12,15" becomes '12','15' for the IN clause.
            String recent_agenda = escapeSql(AgendaRequestHandler.getRecentAgenda());

            if (recent_agenda.contains(",")) {
                recent_agenda = "\'" + recent_agenda.replaceAll(",", "\',\'") + "\'";
            } else {
                recent_agenda = "\'" + recent_agenda + "\'";
            }


            allSessionsQuery = AgendaRequestHandler.buildSessionsQuery() + " AND sessions.id IN (" + recent_agenda + ") " + "ORDER BY  sessions.name" + " COLLATE NOCASE";
            // Meetings join the search only when the display type is "both" and the agenda module
            // is present.
            if (AgendaSettings.getInstance().getDisplayType().equalsIgnoreCase("both")) {
                if (AgendaSettings.hasAgendaModule()) {
                    searchQuerySql = AgendaRequestHandler.buildSessionSearchQuery() + AgendaRequestHandler.sessionSearchClause + " UNION " + AgendaRequestHandler.buildMeetingsQuery() + AgendaRequestHandler.meetingSearchClause;
                } else
                    searchQuerySql = AgendaRequestHandler.buildSessionSearchQuery() + AgendaRequestHandler.sessionSearchClause;
            } else
                searchQuerySql = AgendaRequestHandler.buildSessionSearchQuery() + AgendaRequestHandler.sessionSearchClause;
        } else {
            // Each mode sets sessionsQuery for guests and sessionsQueryAll for logged-in users.
            // The base SELECTs come from AgendaRequestHandler, and this code appends the filters
            // and ORDER BY. Meetings are added with UNION only where the agenda module exists.
            // After a UNION, ORDER BY uses result column names such as stdate, starttime and name.
            switch (sessionMode) {
                case Day:
                    if (speakerId != null) {
                        // Wrapping speakerids in commas makes LIKE match whole ids only. For
                        // example, "3,14" becomes ",3,14,", which matches "%,14,%" but not
                        // "%,1,%".
                        sessionsQuery = AgendaRequestHandler.buildSessionsQuery() + "  AND (',' || speakerids || ',') LIKE '%," + escapeSql(speakerId) + ",%' ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
                    } else {
                        sessionsQuery = AgendaRequestHandler.buildSessionsQuery() + " ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
                    }
                    if (AgendaSettings.hasAgendaModule()) {
                        sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " UNION " + AgendaRequestHandler.buildMeetingsQuery() + "ORDER BY  stdate asc, starttime, endtime, name COLLATE NOCASE";
                    } else {
                        sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " ORDER BY  stdate asc, starttime, endtime, name COLLATE NOCASE";
                    }
                    break;
                case Alpha:
                    // GROUP BY sessions.id collapses rows that share a session id into one, so
                    // each session is listed once under its letter.
                    sessionsQuery = AgendaRequestHandler.buildSessionsQuery() + " GROUP BY sessions.id ORDER BY sessions.name COLLATE NOCASE";
                    if (AgendaSettings.hasAgendaModule()) {
                        sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " GROUP BY sessions.id UNION " + AgendaRequestHandler.buildMeetingsQuery() + " ORDER BY name COLLATE NOCASE";
                    } else {
                        sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " ORDER BY name COLLATE NOCASE";
                    }
                    break;
                case Location:
                    // A null filterId selects sessions with no location, where locationid is
                    // empty, null or '0'. Otherwise sessions match by location id, or by location
                    // name ignoring case.
                    if (filterId != null) {
                        sessionsQuery = AgendaRequestHandler.buildSessionsQuery() + " AND (locationid ='" + escapeSql(filterId) + "' OR location ==\'" + escapeSql(filterName) + "'COLLATE NOCASE)\n" +
                                "ORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                        if (AgendaSettings.hasAgendaModule()) {
                            sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " AND (locationid ='" + escapeSql(filterId) + "' OR location ==\'" + escapeSql(filterName) + "'COLLATE NOCASE) " + "UNION " + AgendaRequestHandler.buildMeetingsQuery() + "\nAND (locationid ='" + escapeSql(filterId) + "' OR location ==\'" + escapeSql(filterName) + "'COLLATE NOCASE) " + "ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                        } else {
                            sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " AND (locationid ='" + escapeSql(filterId) + "' OR location ==\'" + escapeSql(filterName) + "'COLLATE NOCASE) ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                        }
                    } else {
                        sessionsQuery = AgendaRequestHandler.buildSessionsQuery() + " AND  (NULLIF(sessions.locationid, '')  IS NULL OR sessions.locationid=\'0\') \n" +
                                "ORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                        if (AgendaSettings.hasAgendaModule()) {
                            sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " AND (NULLIF(sessions.locationid, '')  IS NULL OR sessions.locationid=\'0\') UNION " + AgendaRequestHandler.buildMeetingsQuery() + "\nAND NULLIF(meetings.location, '')  IS NULL " +
                                    "AND NULLIF(meetings.locationid, '')  IS NULL ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                        } else {
                            sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " AND (NULLIF(sessions.locationid, '')  IS NULL OR sessions.locationid=\'0\') ORDER BY stdate , starttime, endtime, name COLLATE NOCASE";
                        }
                    }
                    break;
                case Topic:
                    sessionsQuery = AgendaRequestHandler.buildSessionsQuery() + " AND sessions.sessiongroupid IN (" + toSqlList(filterId) + ") \n" +
                            "ORDER BY date(sessions.startdate), sessions.starttime, sessions.name COLLATE NOCASE";
                    // In Topic mode meetings are added only for the "session group not defined"
                    // filter, which is recognized by its localized label appearing in filterName.
                    if (filterName.contains(Localization.getLocalizedValue(getActivity(), "session_label_sessiongroup_not_defined"))) {
                        if (AgendaSettings.hasAgendaModule()) {
                            sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " AND sessions.sessiongroupid IN (" + toSqlList(filterId) + ") " + "UNION " + AgendaRequestHandler.buildMeetingsQuery() + " \nORDER BY  stdate , starttime, name COLLATE NOCASE";
                        } else {
                            sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " AND sessions.sessiongroupid IN (" + toSqlList(filterId) + ") ORDER BY  stdate , starttime, name COLLATE NOCASE";
                        }
                    } else {
                        sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " AND sessions.sessiongroupid IN (" + toSqlList(filterId) + ") \n" +
                                "ORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                    }
                    break;
                case Track:
                    // A null filterId lists sessions with no track, that is, rows where
                    // sessiontracks.sessionid is NULL.
                    if (filterId != null) {
                        sessionsQuery = AgendaRequestHandler.buildSessionsQuery() + " AND sessiontracks.trackid=\'" + escapeSql(filterId) + "\'\n" +
                                "ORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                        sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " AND sessiontracks.trackid=\'" + escapeSql(filterId) + "\'\n" +
                                "ORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                    } else {
                        sessionsQuery = AgendaRequestHandler.buildSessionsQuery() + " AND sessiontracks.sessionid is NULL \n" +
                                "ORDER BY date(sessions.startdate), sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
                        if (AgendaSettings.hasAgendaModule()) {
                            sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " AND sessiontracks.sessionid is NULL  UNION " + AgendaRequestHandler.buildMeetingsQuery() + "\nORDER BY  stdate , starttime, endtime, name COLLATE NOCASE";
                        } else {
                            sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + " AND sessiontracks.sessionid is NULL ORDER BY  stdate , starttime, endtime, name COLLATE NOCASE";
                        }
                    }
                    break;
                case TimeLine:
                    // Limits the grid to one day by startdate prefix and to the group ids in
                    // filterName. The logged-in query also drops rows with a parentid, so only
                    // top-level sessions become cards.
                    sessionsQuery = AgendaRequestHandler.buildSessionsQuery() + " AND sessions.startdate LIKE \'" + escapeSql(filterId) + "%\'  AND sessions.sessiongroupid IN (" + toSqlList(filterName) + ") " + "ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
                    if (AgendaSettings.hasAgendaModule()) {
                        sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + "  AND (sessions.parentid = 0 OR sessions.parentid IS NULL) AND sessions.startdate LIKE \'" + escapeSql(filterId) + "%\' AND sessions.sessiongroupid IN (" + toSqlList(filterName) + ") " + " UNION " + AgendaRequestHandler.buildMeetingsQuery() + " AND meetings.startdate LIKE \'" + escapeSql(filterId) + "%\'\n  ORDER BY  stdate , starttime, endtime, name " + " COLLATE NOCASE";
                    } else {
                        sessionsQueryAll = AgendaRequestHandler.buildAllSessionsQuery() + "  AND (sessions.parentid = 0 OR sessions.parentid IS NULL) AND sessions.startdate LIKE \'" + escapeSql(filterId) + "%\' AND sessions.sessiongroupid IN (" + toSqlList(filterName) + ") " + "ORDER BY  stdate , starttime, endtime, name " + " COLLATE NOCASE";
                    }
                    break;
                case MEETINGS:
                    // MEETINGS sets only sessionsQueryAll; guests run no query in this mode (see
                    // refreshList).
                    sessionsQueryAll = AgendaRequestHandler.buildMeetingsQuery() + "ORDER BY  stdate , starttime, endtime, name COLLATE NOCASE";
                    break;
                default:
                    break;
            }

            // The fast scroller is shown only in Alpha mode, the only mode for which groupRows
            // builds letter sections.
            if (sessionMode != AgendaTypes.ViewKind.Alpha) {
                fastScroller.setVisibility(View.GONE);
            } else {
                fastScroller.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts a download loader carrying the event id, but only when online. restartLoader replaces
     * an existing loader with the same id so the new arguments take effect, since initLoader would
     * reuse the old one. forceLoad starts the work at once. The id is 100024 for guest data or
     * 100025 for logged-in data; onLoadFinished decides what runs next.
     */
    private void startLoader(boolean showLoader, int id) {
        if (showLoader) {
            loadingProgress.setVisibility(View.VISIBLE); // show progress initially
        }
        if (AppUtils.isOnline(getActivity())) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            params.add(new ParcelableNameValuePair("eventid", eventId));
            AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false);
            AsyncInputOperations agendaOperations = new AsyncInputOperations(id, agendaRequestObject);
            Bundle args = new Bundle();
            args.putParcelable("agendaRequestObject", agendaOperations);
            if (null != getActivity().getSupportLoaderManager().getLoader(id)) {
                getActivity().getSupportLoaderManager().restartLoader(id, args, this).forceLoad();
            } else {
                getActivity().getSupportLoaderManager().initLoader(id, args, this).forceLoad();
            }
        }
    }

    /**
     * Turns a stored date into a "MMM-d-yyyy" string used to compare days. parse reads only the
     * leading yyyy-MM-dd part and ignores any time after it. A value that cannot be parsed gives
     * an empty string.
     */
    public String formatDate(String dateStringToBeParse) {
        String formattedDateString = "";
        try {
            Date date = isoDateFormat.parse(dateStringToBeParse);
            formattedDateString = displayDateFormat.format(date);
        } catch (ParseException pe) {
        }
        return formattedDateString;
    }

    /**
     * Fills one card; it is used for timeline cells and to redraw a card after the confirm dialog.
     * A null meetingstatus marks a session, which gets premium or normal styling, registration
     * tags and a star toggle. Otherwise the row is a meeting, with no star or tags but with a
     * meeting icon and a side line. Both kinds then get time text, location, speakers, click
     * navigation, up to five track dots and a fixed row height.
     */
    private void bindSessionItem(final SessionViewHolder holder, final DataRow row) {
        if (row.getString("meetingstatus") == null) {
            holder.sessionNameView.setText(row.getString("name"));
            // if premium is true then load premium properties
            if (row.getString("premium") != null) {
                holder.sessionRow.setBackgroundColor(premiumBgColor);
                holder.sessionNameView.setTextColor(premiumTextColor);
                holder.dateTimeView.setTextColor(premiumTextColor);
                holder.locationView.setTextColor(premiumTextColor);
                holder.speakersView.setTextColor(premiumTextColor);
                holder.speakerIcon.setImageDrawable(premiumSpeakerIcon);
                holder.locationIcon.setImageDrawable(premiumLocationIcon);
                boolean isPremiumExtraLneEnabled = false;
                if (row.getString("extraline") != null) {
                    isPremiumExtraLneEnabled = true;
                }
                if (isPremiumExtraLneEnabled) {
                    holder.extraLineView.setVisibility(View.VISIBLE);
                    holder.extraLineView.setText(row.getString("extraline"));
                    holder.extraLineView.setTextColor(premiumTextColor);
                } else {
                    holder.extraLineView.setVisibility(View.GONE);
                }

                // An ismyagenda value of "1" marks a session already in the user's agenda and
                // shows the filled star.
                if (row.getString("ismyagenda").equalsIgnoreCase("1")) {
                    holder.starView.setImageDrawable(premiumStarFilledIcon);
                } else {
                    holder.starView.setImageDrawable(starIcon);
                }
            } else {
                holder.extraLineView.setVisibility(View.GONE);
                holder.sessionRow.setBackgroundColor(lightNavbarColor);
                holder.sessionNameView.setTextColor(textColor);
                holder.extraLineView.setTextColor(textColor);
                holder.dateTimeView.setTextColor(textColor);
                holder.locationView.setTextColor(textColor);
                holder.speakersView.setTextColor(textColor);
                holder.speakerIcon.setImageDrawable(speakerIconGrey);
                holder.locationIcon.setImageDrawable(locationIconGrey);
                if (row.getString("ismyagenda").equalsIgnoreCase("1")) {
                    holder.starView.setImageDrawable(starFilledIcon);
                } else {
                    holder.starView.setImageDrawable(starIcon);
                }
            }
            // For sessions that require registration, the tag row takes the star's place. When the
            // agenda is read-only, the tag row is hidden and the star's visibility is left as it
            // was.
            if (row.getString("registrationrequired").equalsIgnoreCase("1")) {
                if (!AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                    holder.tagContainer.setVisibility(View.VISIBLE);
                    boolean isFull = row.getString("isfull").equalsIgnoreCase("1");
                    boolean isClosed = row.getString("isclosed").equalsIgnoreCase("1");
                    boolean isMyAgenda = row.getString("ismyagenda").equalsIgnoreCase("1");
                    holder.tagContainer.removeAllViews();
                    // Tags follow this priority: full (plus registered if the session is in the
                    // agenda), then closed, then registered, then registration required. Old tags
                    // are removed first because holders can be bound again.
                    if (isFull) {
                        LabelView fullLabelView = new LabelView(getActivity(), sessionLabelFull, fullLabelBg, fullLabelTextRed);
                        holder.tagContainer.addView(fullLabelView);
                        if (isMyAgenda) {
                            LabelView registeredLabelView = new LabelView(getActivity(), registeredLabel, registeredLabelBgColor, registeredLabelTextColor);
                            holder.tagContainer.addView(registeredLabelView);
                        }
                    } else if (isClosed) {
                        LabelView fullLabelView = new LabelView(getActivity(), sessionLabelClosed, closedLabelBgColor, closedLabelTextColor);
                        holder.tagContainer.addView(fullLabelView);
                    } else if (isMyAgenda) {
                        LabelView fullLabelView = new LabelView(getActivity(), registeredLabel, registeredLabelBgColor, registeredLabelTextColor);
                        holder.tagContainer.addView(fullLabelView);
                    } else if (isClosed || isFull || isMyAgenda) {
                        holder.tagContainer.setVisibility(View.GONE);
                    } else {
                        LabelView regRequiredLabelView = new LabelView(getActivity(), sessionLabelRegistrationRequired, regReqLabelBgColor, regReqLabelTextColor);
                        holder.tagContainer.addView(regRequiredLabelView);
                    }
                    holder.starView.setVisibility(View.GONE);
                } else {
                    holder.tagContainer.setVisibility(View.GONE);
                }
            } else {
                holder.tagContainer.setVisibility(View.GONE);
                if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                    holder.starView.setVisibility(View.GONE);
                } else {
                    holder.starView.setVisibility(View.VISIBLE);
                }
            }

            // The row is captured for the click handler. isMyAgenda2 is the state at bind time, so
            // a card must be bound again after its row changes for the click to see the new state.
            final DataRow finalRow = row;
            final boolean isMyAgenda2 = row.getString("ismyagenda").equalsIgnoreCase("1");
            holder.starView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Times may be "HH:MM" or "HHhMM". Both are turned into the "h" form and
                    // split, and convertTo24h gets the minutes separately. The results drive the
                    // overlap checks in AgendaSettings.
                    String date = finalRow.getString("date");
                    String startTime = finalRow.getString("starttime");
                    String endTime = finalRow.getString("endtime");
                    startTime = startTime.replace(":", "h");
                    String[] startTimeArr = startTime.split("h");
                    String minutes = startTimeArr[1];
                    endTime = endTime.replace(":", "h");
                    String[] endTimeArr = endTime.split("h");
                    String endMinutes = endTimeArr[1];
                    startTime = AgendaRequestHandler.convertTo24h(startTime, minutes);
                    endTime = AgendaRequestHandler.convertTo24h(endTime, endMinutes);
                    boolean isFull = false;

                    if (finalRow.getString("isfull").equalsIgnoreCase("1")) {
                        isFull = true;
                    }
                    // In store-locally mode the change is written straight to the local myagenda
                    // table. The other branch sends it through the server loaders and needs a
                    // connection and a logged-in user id.
                    if (AgendaSettings.getInstance().isStoreLocally()) {
                        if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                            Snackbar.make(v, Localization.getLocalizedValue(getActivity(), "agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                        } else if (isMyAgenda2) {
                            List<DataRow> list = new ArrayList<>();
                            list.add(finalRow);
                            showConfirmDialog(holder, list, true, Localization.getLocalizedValue(getActivity(), "agenda_remove_alert_message"));
                            saveScrollPosition();
                        } else {
                            // If parallel sessions are not blocked and an agenda session overlaps,
                            // the dialog offers to replace the overlapping ones with this one,
                            // passing finalRow as the row to add. If they are blocked, an overlap
                            // only shows a warning below and the session is still added.
                            if (!AgendaSettings.getInstance().isParallelSessionsBlocked() && AgendaSettings.getInstance().hasSession(date, startTime, endTime)) {
                                List<DataRow> list = AgendaSettings.getInstance().findSessions(date, startTime, endTime);
                                showConfirmDialog(holder, list, true, Localization.getLocalizedValue(getActivity(), "persprog_alert_message_already_scheduled_session_delete_prev"), finalRow);
                            } else if (isFull) {
                                Snackbar.make(v, Localization.getLocalizedValue(getActivity(), "session_label_full"), Snackbar.LENGTH_LONG).show();
                            } else {
                                if (AgendaSettings.getInstance().hasSession(date, startTime, endTime)) {
                                    Snackbar.make(recyclerView, Localization.getLocalizedValue(getActivity(), "persprog_alert_message_already_scheduled_session"), Snackbar.LENGTH_LONG).show();
                                }
                                // The one-argument onItemDeselected inserts or updates this
                                // session's myagenda row, so this is the local path that adds the
                                // session.
                                finalRow.values.put("ismyagenda", "1");
                                onItemDeselected(finalRow);
                                saveScrollPosition();
                            }
                        }
                    } else {
                        if (AppUtils.isOnline(getActivity())) {
                            if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                                Snackbar.make(v, Localization.getLocalizedValue(getActivity(), "agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                            } else {
                                // A missing user record, or one without an id, sends the user to
                                // log in instead of changing the agenda.
                                if (LoginChecker.getLoggedInUser(getActivity()) == null || LoginChecker.getLoggedInUser(getActivity()).getString("id") == null) {
                                    openLogin();
                                } else {
                                    if (isMyAgenda2) {
                                        List<DataRow> list = new ArrayList<>();
                                        list.add(finalRow);
                                        showConfirmDialog(holder, list, false, Localization.getLocalizedValue(getActivity(), "agenda_remove_alert_message"));
                                        saveScrollPosition();
                                    } else {
                                        if (!AgendaSettings.getInstance().isParallelSessionsBlocked() && AgendaSettings.getInstance().hasSession(date, startTime, endTime)) {
                                            List<DataRow> list = AgendaSettings.getInstance().findSessions(date, startTime, endTime);
                                            showConfirmDialog(holder, list, false, Localization.getLocalizedValue(getActivity(), "persprog_alert_message_already_scheduled_session_delete_prev"), finalRow);
                                        } else if (isFull) {
                                            Snackbar.make(v, Localization.getLocalizedValue(getActivity(), "session_label_full"), Snackbar.LENGTH_LONG).show();
                                        } else {
                                            if (AgendaSettings.getInstance().hasSession(date, startTime, endTime)) {
                                                Snackbar.make(recyclerView, Localization.getLocalizedValue(getActivity(), "persprog_alert_message_already_scheduled_session"), Snackbar.LENGTH_LONG).show();
                                            }
                                            finalRow.values.put("ismyagenda", "1");
                                            // onItemSelected starts loader 100020. Its result
                                            // writes the server's ismyagenda value onto the
                                            // matching item.
                                            loadingProgress.setVisibility(View.VISIBLE);
                                            onItemSelected(finalRow);
                                            saveScrollPosition();
                                        }
                                    }
                                }
                            }
                        } else {
                            Snackbar.make(v, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // Session cards show track dots rather than the meeting icon.
            holder.meetingImage.setVisibility(View.GONE);
            holder.circleContainer.setVisibility(View.VISIBLE);
        } else {
            // Meeting cards get a "Meeting:" prefix, a faint navbar background with alpha 0x1A,
            // and a side line at the fixed row height.
            holder.sessionNameView.setText(Localization.getLocalizedValue(getActivity(), "meeting_label_meeting") + ": " + row.getString("name"));
            holder.extraLineView.setVisibility(View.GONE);
            holder.sessionRow.setBackgroundColor(Color.parseColor("#1A" + Integer.toHexString(ThemeColors.getColor("navbarColor")).substring(2)));
            holder.sessionNameView.setTextColor(navbarColor);
            holder.extraLineView.setTextColor(textColor);
            holder.dateTimeView.setTextColor(textColor);
            holder.locationView.setTextColor(textColor);
            holder.speakersView.setTextColor(textColor);
            holder.speakerIcon.setImageDrawable(speakerIconFilled);
            holder.locationIcon.setImageDrawable(locationIconFilled);
            holder.starView.setVisibility(View.GONE);
            holder.tagContainer.setVisibility(View.GONE);
            holder.starView.setVisibility(View.GONE);
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(timelineMeetingIcon);
            holder.circleContainer.setVisibility(View.GONE);
            holder.sideLine.getLayoutParams().height = minRowHeight;
            holder.sideLine.setBackground(ViewStyler.loadDrawable(1724697804));
            holder.sideLine.requestLayout();
        }
        // get start and end date -> if same then show time only else show start and end
        // date
        String startDate1 = row.getString("formattedStartDate", "");
        String endDate1 = row.getString("formattedEndDate", "");
        DataRow row1 = row;
        if (TextHelper.isBlank(startDate1) || TextHelper.isBlank(endDate1) || !startDate1.equalsIgnoreCase(endDate1)) {
            String startDateString = row1.getString("startdate");
            String endDateString = row1.getString("enddate");
            Date timelineStartDate = null;
            Date timelineEndDate = null;
            // A parse failure is logged, and the null Date is still passed to
            // TimeFormatter.formatDate.
            try {
                timelineStartDate = dateTimeFormat.parse(startDateString);
                timelineEndDate = dateTimeFormat.parse(endDateString);
            } catch (ParseException pe) {
                AppConfig.Logger.logTagged("Agenda", "Error while parsing date : " + pe.getMessage());
            }
            holder.dateTimeView.setText(TimeFormatter.formatDate(getActivity(), timelineStartDate) + " " + TimeFormatter.formatTime(getActivity(), row1.getString("starttime", "").replace("h", ":"), "HH:mm") + " - " + TimeFormatter.formatDate(getActivity(), timelineEndDate) + " " + TimeFormatter.formatTime(getActivity(), row1.getString("endtime", "").replace("h", ":"), "HH:mm"));
        } else {
            holder.dateTimeView.setText(TimeFormatter.formatTime(getActivity(), row1.getString("starttime", "").replace("h", ":"), "HH:mm") + " - " + TimeFormatter.formatTime(getActivity(), row1.getString("endtime", "").replace("h", ":"), "HH:mm"));
        }

        /**
         * Location Name
         */
        if (row1.getString("meeting", "0").equals("0")) {
            if (row1.hasValue("locationname")) {
                holder.showLocation(row1.getString("locationname"));
            } else {
                holder.hideLocation();
            }
        } else {
            if (row1.hasValue("location")) {
                holder.showLocation(row1.getString("location"));
            } else {
                holder.hideLocation();
            }
        }

        /**
         * Display Speakers
         */
        if (row1.getString("speakernames") != null) {
            holder.speakerLayout.setVisibility(View.VISIBLE);
            holder.speakersView.setText(row1.getString("speakernames"));
        } else
            holder.speakerLayout.setVisibility(View.GONE);
        final DataRow finalRow2 = row1;
        // Tapping opens the detail screen. Meetings are flagged with isFromAgendaMeeting; sessions
        // are flagged with isFromAgenda and carry their current ismyagenda value.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalRow2.getString("meetingstatus") != null) {
                    Intent intent = new Intent();
                    intent.putExtra("id", finalRow2.getString("id"));
                    intent.putExtra("isFromAgendaMeeting", true);
                    FormNavigator.navigateWithMode(getActivity(), intent, FormNavigator.detailFragmentName, "Detail", FormNavigator.NavigationMode.Activity, false);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("id", finalRow2.getString("id"));
                    intent.putExtra("isFromAgenda", true);
                    intent.putExtra("myagenda", finalRow2.getString("ismyagenda"));
                    FormNavigator.navigateWithMode(getActivity(), intent, FormNavigator.detailFragmentName, "Detail", FormNavigator.NavigationMode.Activity, false);
                }
            }
        });

        // Measures the content's unconstrained height, which sets the side line height below.
        holder.sessionRow.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int trackBarHeight = holder.sessionRow.getMeasuredHeight();
        // trackscolor is a comma list of color strings, each trimmed and read with
        // Color.parseColor; a blank entry shows black. An empty string splits into one blank entry
        // and gives a single black dot, while null gives a single grey dot. Only the first five
        // colors of a longer list are shown.
        String colors = row1.getString("trackscolor");
        String[] tracks = null;
        if (colors != null) {
            tracks = colors.split(",");
        }
        List<String> tracksColors = new LinkedList<>();
        if (tracks != null && tracks.length > 0) {
            tracksColors = new LinkedList<>(Arrays.asList(tracks));
        }
        int trackCount = tracksColors.size();
        if (trackCount > 0) {
            int blackColor = ContextCompat.getColor(getActivity(), R.color.black);
            if (trackCount >= 5) {
                holder.track1Circle.setColor(TextHelper.isBlank(tracksColors.get(0)) ? blackColor : Color.parseColor(tracksColors.get(0).trim()));
                holder.track2Circle.setColor(TextHelper.isBlank(tracksColors.get(1)) ? blackColor : Color.parseColor(tracksColors.get(1).trim()));
                holder.track3Circle.setColor(TextHelper.isBlank(tracksColors.get(2)) ? blackColor : Color.parseColor(tracksColors.get(2).trim()));
                holder.track4Circle.setColor(TextHelper.isBlank(tracksColors.get(3)) ? blackColor : Color.parseColor(tracksColors.get(3).trim()));
                holder.track5Circle.setColor(TextHelper.isBlank(tracksColors.get(4)) ? blackColor : Color.parseColor(tracksColors.get(4).trim()));
                holder.track1View.setVisibility(View.VISIBLE);
                holder.track2View.setVisibility(View.VISIBLE);
                holder.track3View.setVisibility(View.VISIBLE);
                holder.track4View.setVisibility(View.VISIBLE);
                holder.track5View.setVisibility(View.VISIBLE);
            } else if (trackCount == 4) {
                holder.track1Circle.setColor(TextHelper.isBlank(tracksColors.get(0)) ? blackColor : Color.parseColor(tracksColors.get(0).trim()));
                holder.track2Circle.setColor(TextHelper.isBlank(tracksColors.get(1)) ? blackColor : Color.parseColor(tracksColors.get(1).trim()));
                holder.track3Circle.setColor(TextHelper.isBlank(tracksColors.get(2)) ? blackColor : Color.parseColor(tracksColors.get(2).trim()));
                holder.track4Circle.setColor(TextHelper.isBlank(tracksColors.get(3)) ? blackColor : Color.parseColor(tracksColors.get(3).trim()));
                holder.track1View.setVisibility(View.VISIBLE);
                holder.track2View.setVisibility(View.VISIBLE);
                holder.track3View.setVisibility(View.VISIBLE);
                holder.track4View.setVisibility(View.VISIBLE);
                holder.track5View.setVisibility(View.GONE);
            } else if (trackCount == 3) {
                holder.track1Circle.setColor(TextHelper.isBlank(tracksColors.get(0)) ? blackColor : Color.parseColor(tracksColors.get(0).trim()));
                holder.track2Circle.setColor(TextHelper.isBlank(tracksColors.get(1)) ? blackColor : Color.parseColor(tracksColors.get(1).trim()));
                holder.track3Circle.setColor(TextHelper.isBlank(tracksColors.get(2)) ? blackColor : Color.parseColor(tracksColors.get(2).trim()));
                holder.track1View.setVisibility(View.VISIBLE);
                holder.track2View.setVisibility(View.VISIBLE);
                holder.track3View.setVisibility(View.VISIBLE);
                holder.track4View.setVisibility(View.GONE);
                holder.track5View.setVisibility(View.GONE);
            } else if (trackCount == 2) {
                holder.track1Circle.setColor(TextHelper.isBlank(tracksColors.get(0)) ? blackColor : Color.parseColor(tracksColors.get(0).trim()));
                holder.track2Circle.setColor(TextHelper.isBlank(tracksColors.get(1)) ? blackColor : Color.parseColor(tracksColors.get(1).trim()));
                holder.track1View.setVisibility(View.VISIBLE);
                holder.track2View.setVisibility(View.VISIBLE);
                holder.track3View.setVisibility(View.GONE);
                holder.track4View.setVisibility(View.GONE);
                holder.track5View.setVisibility(View.GONE);
            } else if (trackCount == 1) {
                holder.track1Circle.setColor(TextHelper.isBlank(tracksColors.get(0)) ? blackColor : Color.parseColor(tracksColors.get(0).trim()));
                holder.track1View.setVisibility(View.VISIBLE);
                holder.track2View.setVisibility(View.GONE);
                holder.track3View.setVisibility(View.GONE);
                holder.track4View.setVisibility(View.GONE);
                holder.track5View.setVisibility(View.GONE);
            } else {
                // grey color circle
                holder.track1Circle.setColor(greyColor);
                holder.track1View.setVisibility(View.VISIBLE);
                holder.track2View.setVisibility(View.GONE);
                holder.track3View.setVisibility(View.GONE);
                holder.track4View.setVisibility(View.GONE);
            }
        } else {
            // grey color circle
            holder.track1Circle.setColor(greyColor);
            holder.track1View.setVisibility(View.VISIBLE);
            holder.track2View.setVisibility(View.GONE);
            holder.track3View.setVisibility(View.GONE);
            holder.track4View.setVisibility(View.GONE);
            holder.track5View.setVisibility(View.GONE);
        }

        // Only the first dot's border layer is recolored white. Each holder mutated its drawables
        // in its constructor, so this does not reach other cards.
        LayerDrawable shape = (LayerDrawable) holder.track1View.getDrawable();
        GradientDrawable border = (GradientDrawable) shape
                .findDrawableByLayerId(R.id.track_border_circle);
        border.setColor(ContextCompat.getColor(getActivity(), R.color.white));
        holder.circleContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int circleContainerHeight = holder.circleContainer.getMeasuredHeight();
        int height;
        // The side line is 30 pixels taller than the taller of the content and the dot column. The
        // row itself is fixed at minRowHeight.
        if (trackBarHeight > circleContainerHeight) {
            height = trackBarHeight;
        } else {
            height = circleContainerHeight;
        }
        holder.sessionRow.getLayoutParams().height = minRowHeight;
        holder.sideLine.getLayoutParams().height = height + 30;
        holder.sideLine.requestLayout();
    }

    /**
     * Stores the timeline's current scroll offsets and passes them to the host through
     * onFilterChanged, so the next render, which restores scrollXPos and scrollYPos, comes back to
     * the same place after an agenda change.
     */
    private void saveScrollPosition() {
        if (timelineScroll != null) {
            scrollXPos = "" + timelineScroll.getScrollX();
            scrollYPos = "" + timelineScroll.getScrollY();
            agendaListener.onFilterChanged(scrollXPos, scrollYPos);
        }
    }

    /**
     * Asks yes or no and, on yes, applies the change to every row in list. isDelete chooses the
     * local path: the two-argument onItemDeselected deletes each row and adds dbRow2 locally.
     * Otherwise the server path runs: the two-argument onItemSelected on loader 100021. The
     * optional dbRow2 is the tapped session when list holds the overlapping sessions to replace;
     * it is bound last so the card ends up showing it.
     */
    private void showConfirmDialog(final SessionViewHolder holder, final List<DataRow> list, final boolean isDelete, String confirmMessage, final DataRow... dbRow2) {
        final InfoDialog dialog = new InfoDialog(getActivity(), false);
        dialog.setCancelable(false);
        dialog.setBackgroundColor(ThemeColors.getColor("launcherBackgroundColor"));
        dialog.setTitleText(confirmMessage);
        dialog.setPositiveText(Localization.getLocalizedValue(getActivity(), "general_alert_button_yes"));
        int buttonBackgroundColor = ThemeColors.getColor("buttonBackgroundColor");
        int buttontTextcolor = ThemeColors.getColor("textcolorButtons");
        dialog.setPositiveBackgroundColor(buttonBackgroundColor);
        dialog.setPositiveTextColor(buttontTextcolor);
        dialog.setNegativeText(Localization.getLocalizedValue(getActivity(), "general_alert_button_no"));
        dialog.setNegativeBackgroundColor(buttonBackgroundColor);
        dialog.setNegativeTextColor(buttontTextcolor);
        dialog.setPositiveListener(new InfoDialog.PositiveClickListener() {
            @Override
            public void onClick(View v) {
                // Each row is first marked out of the agenda in memory, then changed in storage,
                // then redrawn in the same holder.
                for (DataRow dbRow : list) {
                    dbRow.values.put("ismyagenda", "0");
                    if (isDelete) {
                        if (dbRow2 != null && dbRow2.length > 0) {
                            onItemDeselected(dbRow, dbRow2[0]);
                        } else {
                            onItemDeselected(dbRow, null);
                        }
                    } else {
                        if (dbRow2 != null && dbRow2.length > 0) {
                            onItemSelected(dbRow, dbRow2[0]);
                        } else {
                            onItemSelected(dbRow, null);
                        }
                    }
                    bindSessionItem(holder, dbRow);
                    dialog.dismiss();
                }
                if (dbRow2 != null && dbRow2.length > 0) {
                    bindSessionItem(holder, dbRow2[0]);
                }
            }
        });
        dialog.setNegativeListener(new InfoDialog.NegativeClickListener() {
            @Override
            public void onClick(View v) {
                // No only closes the dialog and hides the progress bar; the agenda is left
                // unchanged.
                if (dialog != null) {
                    dialog.dismiss();
                    loadingProgress.setVisibility(View.GONE);
                }
            }
        });
        dialog.show();
    }

    /**
     * Same as startLoader but without the progress bar; showLoader is not read. It is used for
     * loader 100027, which runs between the logged-in download and the local query when meetings
     * are not stored locally.
     */
    private void startLoaderByKey(boolean showLoader, int agenda_updatetextkeys) {
        if (AppUtils.isOnline(getActivity())) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            params.add(new ParcelableNameValuePair("eventid", eventId));
            AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false);
            AsyncInputOperations agendaOperations = new AsyncInputOperations(agenda_updatetextkeys, agendaRequestObject);
            Bundle args = new Bundle();
            args.putParcelable("agendaRequestObject", agendaOperations);
            if (null != getActivity().getSupportLoaderManager().getLoader(agenda_updatetextkeys)) {
                getActivity().getSupportLoaderManager().restartLoader(agenda_updatetextkeys, args, this).forceLoad();
            } else {
                getActivity().getSupportLoaderManager().initLoader(agenda_updatetextkeys, args, this).forceLoad();
            }
        }
    }

    /**
     * Runs a ready SQL string through AgendaRequestHandler on a loader with the given id. The id
     * decides how onLoadFinished renders the rows: the TimeLine grid or the list, and the popular
     * sessions title for 100030. Any exception while starting, for example when there is no
     * activity, is caught and dropped.
     */
    private void startSearchLoader(String query, int type) {
        try {
            AgendaRequestObject agendaRequestObject = new AgendaRequestObject(query);
            AsyncInputOperations agendaOperations = new AsyncInputOperations(type, agendaRequestObject);
            Bundle args = new Bundle();
            args.putParcelable("agendaRequestObject", agendaOperations);
            if (null != getActivity().getSupportLoaderManager().getLoader(type)) {
                getActivity().getSupportLoaderManager().restartLoader(type, args, this).forceLoad();
            } else {
                getActivity().getSupportLoaderManager().initLoader(type, args, this).forceLoad();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Looks up and styles every view, sets the color and visibility of the meeting and now buttons
     * by login state and agenda module, and wires swipe refresh, the Now label and the add-meeting
     * button. onCreateView assigns rootView before calling this, so lookups on rootView and on
     * view search the same tree.
     */
    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view_agenda_sessions);
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        fastScroller = (RecyclerViewFastScroller) view.findViewById(R.id.fast_scroller);

        loadingProgress = (ProgressBar) view.findViewById(R.id.pb_loading);
        agendaListLayout = (RelativeLayout) view.findViewById(R.id.rel_agenda_list);
        timeLayoutContainer = (LinearLayout) rootView.findViewById(R.id.ll_time_layout);
        locationContainer = (LinearLayout) rootView.findViewById(R.id.ll_location);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        pendingMeetingCountText = (TextView) view.findViewById(R.id.text_view_pending_meeting_count);
        pendingMeetingsLayout = (RelativeLayout) view.findViewById(R.id.rel_pending_meetings);
        addMeetingButton = (ImageView) view.findViewById(R.id.image_view_add_meetings);
        nowLabel = (TextView) view.findViewById(R.id.text_view_now);
        emptyImage = (ImageView) view.findViewById(R.id.image_view_empty_content);
        emptyContentLayout = (LinearLayout) view.findViewById(R.id.linear_layout_no_content);
        oopsText = (TextView) view.findViewById(R.id.text_view_oops);
        noContentAvailableText = (TextView) view.findViewById(R.id.text_view_no_content_available);
        timelineScroll = (HorizontalScrollView) rootView.findViewById(R.id.hsv_timeline);
        currentTimeLayout = (LinearLayout) rootView.findViewById(R.id.view_current_time);

        ViewStyler.styleText(pendingMeetingCountText);
        ViewStyler.styleTextById(R.id.text_view_pending_meeting_count, textColor, view);
        ViewStyler.styleTextById(R.id.text_view_now, ThemeColors.getColor("navigationColor"), view);
        ViewStyler.styleText(oopsText);
        ViewStyler.styleText(noContentAvailableText);
        ViewStyler.styleTextById(R.id.text_view_oops, textColor, view);
        ViewStyler.styleTextById(R.id.text_view_no_content_available, textColor, view);
        pendingMeetingsLayout.setVisibility(View.GONE);
        noContentAvailableText.setText(Localization.getLocalizedValue(getActivity(), "empty_label_nothing_found"));
        oopsText.setText(Localization.getLocalizedValue(getActivity(), "empty_label_oops"));

        meetingOval = (RelativeLayout) view.findViewById(R.id.rel_oval_meeting);
        nowOval = (RelativeLayout) view.findViewById(R.id.rel_oval_now);

        // The meeting and now ovals share one drawable; the add button gets a separate one.
        ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
        mDrawable.getPaint().setColor(navbarColor);

        ShapeDrawable mDrawable1 = new ShapeDrawable(new OvalShape());
        mDrawable1.getPaint().setColor(navbarColor);

        // On a white navbar the create icon is tinted with the navigation color; otherwise the
        // resource is used untinted.
        if (navbarColor == Color.WHITE) {
            Drawable unwrappedDrawable = ViewStyler.loadTintedDrawable(getActivity(), R.drawable.icon_create_meeting, ThemeColors.getColor("navigationColor"));
            addMeetingButton.setImageDrawable(unwrappedDrawable);
        } else {
            addMeetingButton.setImageResource(R.drawable.icon_create_meeting);
        }

        addMeetingButton.setBackground(mDrawable1);

        meetingOval.setBackground(mDrawable);
        nowOval.setBackground(mDrawable);

        /**
         * Now Button
         */
        nowLabel.setText(Localization.getLocalizedValue(getActivity(), Localization.getLocalizedValue(getActivity(), "sessions_label_now")));
        nowLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agendaListener.onReset();
            }
        });
        // Guests cannot pull to refresh and never see the meeting controls.
        if (!loggedIn) {
            meetingOval.setVisibility(View.GONE);
            addMeetingButton.setVisibility(View.GONE);
            swipeRefresh.setEnabled(false);
        } else {
            if (AgendaSettings.hasAgendaModule()) {
                meetingOval.setVisibility(View.VISIBLE);
                addMeetingButton.setVisibility(View.VISIBLE);
            } else {
                meetingOval.setVisibility(View.GONE);
                addMeetingButton.setVisibility(View.GONE);
            }
            swipeRefresh.setEnabled(true);
        }
        swipeRefresh.setOnRefreshListener(refreshListener);
        addMeetingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked at tap time. Logged-in users open the meeting form for this
                // event; everyone else goes to login.
                if (hasLogin()) {
                    Intent intent = new Intent();
                    intent.putExtra("eventid", AgendaSessionFragment.this.eventId);
                    FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.meetingFragmentName, LauncherHelper.getLauncherTitleByModuleId("95", AgendaSessionFragment.this.eventId));
                } else {
                    openLogin();
                }
            }
        });
    }

    /**
     * Shows the nothing-found layout and hides the list, timeline, fast scroller and now controls,
     * then tells the host through onOptionChanged(true). Logged-in users with the agenda module
     * still see the meeting controls so they can create a meeting.
     */
    private void showEmptyState() {
        if (agendaListener != null) {
            agendaListener.onOptionChanged(true);
        }
        if (loggedIn) {
            if (AgendaSettings.hasAgendaModule()) {
                meetingOval.setVisibility(View.VISIBLE);
                addMeetingButton.setVisibility(View.VISIBLE);
            } else {
                meetingOval.setVisibility(View.GONE);
                addMeetingButton.setVisibility(View.GONE);
            }
            emptyContentLayout.setVisibility(View.VISIBLE);
            nowOval.setVisibility(View.GONE);
            nowLabel.setVisibility(View.GONE);
            timelineScroll.setVisibility(View.GONE);
            agendaListLayout.setVisibility(View.GONE);
            fastScroller.setVisibility(View.GONE);
        } else {
            emptyContentLayout.setVisibility(View.VISIBLE);
            timelineScroll.setVisibility(View.GONE);
            meetingOval.setVisibility(View.GONE);
            addMeetingButton.setVisibility(View.GONE);
            nowOval.setVisibility(View.GONE);
            nowLabel.setVisibility(View.GONE);
            agendaListLayout.setVisibility(View.GONE);
            fastScroller.setVisibility(View.GONE);
        }
    }

    /**
     * Counts meetings awaiting this attendee's response in the local persprog table. The inner
     * query groups by session and attendee, so several rows for one meeting count once, and the
     * outer count gives the number of groups. The banner shows only for logged-in users outside
     * TimeLine mode when the count is above zero, and it opens the pending meetings screen.
     */
    private void loadPendingMeetingCount() {
        String logedInAttendeeId = LoginChecker.getAttendeeId(getContext());
        Cursor c = DatabaseHelper.getDatabase().rawQuery("select Count(*) as count from (select count(*) cnt from persprog  Where attendeeid == ? AND eventid== ? " + " AND meetingstatus==\'awaiting response\' group by sessionid, attendeeid) ", new String[]{String.valueOf(logedInAttendeeId), String.valueOf(eventId)});
        if (c != null) {
            if (c.moveToNext()) {
                do {
                    final DataRow v = new DataRow(c);
                    pendingMeetingCount = Integer.parseInt(v.getString("count"));
                }
                while (c.moveToNext());
            }
            c.close();
        }
        if ((pendingMeetingCount > 0) && (loggedIn) && (sessionMode != AgendaTypes.ViewKind.TimeLine)) {
            pendingMeetingsLayout.setVisibility(View.VISIBLE);
            pendingMeetingCountText.setText(Localization.getLocalizedValue(getActivity(), "Pending meeting requests") + " [" + pendingMeetingCount + "]");
            pendingMeetingsLayout.setBackgroundColor(ThemeColors.getColor("buttonBackgroundColor"));
            pendingMeetingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent startPendingMeetingsActivityIntent = new Intent();
                    FormNavigator.navigateWithMode(getActivity(), startPendingMeetingsActivityIntent, AgendaPendingMeetingsFragment.class.getCanonicalName(), "Meetings", FormNavigator.NavigationMode.Activity, false);
                }
            });
        } else {
            pendingMeetingsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Every loader id uses the same loader type: an AsyncOperationLoader that hands the parcelled
     * AsyncInputOperations (its id and request) to an AgendaRequestHandler. Without arguments the
     * operation is null.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {

        AsyncInputOperations agendaOp = null;
        if (null != args) {
            agendaOp = args.getParcelable("agendaRequestObject");
        }
        AsyncOperationLoader loader = new AsyncOperationLoader(getActivity(), new AgendaRequestHandler(getActivity()), agendaOp);
        return loader;
    }

    /**
     * Puts a timeline row into a sub-row of one location so that overlapping cards do not sit on
     * top of each other. Each child RelativeLayout keeps its rows in an ArrayList tag. The row
     * goes into the first child where no stored row runs over its start minute; otherwise a new
     * child is added at the end. Example: a child holding 09h00-10h00 rejects a 09h30 start (540
     * <= 570 < 600) but accepts 10h00, because 600 is not below 600.
     */
    private RelativeLayout findOrCreateColumn(DataRow row, LinearLayout cardLayout, int padding) {

        int columnCount = cardLayout.getChildCount();
        RelativeLayout layoutReturn = null;
        if (columnCount <= 0) {
            layoutReturn = createColumnLayout(row, padding);
            cardLayout.addView(layoutReturn);
            return layoutReturn;
        }
        for (int i = 0; i < columnCount; i++) {
            RelativeLayout oneColumn = ((RelativeLayout) cardLayout.getChildAt(i));
            Object tag = oneColumn.getTag();

            if (tag != null && tag instanceof ArrayList) {
                ArrayList list = (ArrayList) tag;

                boolean rowExists = false;
                for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                    DataRow singleRow = (DataRow) iterator.next();
                    String start[] = singleRow.getString("starttime").split("h");
                    String end[] = singleRow.getString("endtime").split("h");
                    String sdate = singleRow.getString("formattedStartDate", "");
                    String edate = singleRow.getString("formattedEndDate", "");
                    // Rows that end on a later day run to 24h00, and an end hour of 00 counts as
                    // 24, so such rows block the rest of the day.
                    if (!TextHelper.isBlank(sdate) && !TextHelper.isBlank(edate) && !sdate.equalsIgnoreCase(edate)) {
                        end[0] = "24";
                        end[1] = "00";
                    }
                    end[0] = end[0].equalsIgnoreCase("00") ? "24" : end[0];
                    // substring(0, 2) keeps just the two minute digits when more text follows
                    // them.
                    int startTimeInMin = Integer.parseInt(start[0]) * 60 + Integer.parseInt(start[1].substring(0, 2));
                    int endTimeInMin = Integer.parseInt(end[0]) * 60 + Integer.parseInt(end[1].substring(0, 2));

                    String currentStartArr[] = row.getString("starttime").split("h");
                    int currentStartTimeInMin = Integer.parseInt(currentStartArr[0]) * 60 + Integer.parseInt(currentStartArr[1].substring(0, 2));
                    if (startTimeInMin <= currentStartTimeInMin && endTimeInMin > currentStartTimeInMin)
                        rowExists = true;

                    if (rowExists) {
                        break;
                    }
                }
                if (!rowExists) {
                    list.add(row);
                    layoutReturn = oneColumn;
                    break;
                }
            }
        }

        if (layoutReturn == null) {
            layoutReturn = createColumnLayout(row, padding);
            cardLayout.addView(layoutReturn);
        }
        return layoutReturn;
    }

    /**
     * Creates a column whose tag list already holds row, with padding dp margins on all four
     * sides. The caller adds it to the card layout and puts the cell view into it.
     */
    private RelativeLayout createColumnLayout(DataRow row, int padding) {
        ArrayList list = new ArrayList();
        list.add(row);

        RelativeLayout linearLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.setMargins(AgendaRequestHandler.dpToPx(padding), AgendaRequestHandler.dpToPx(padding), AgendaRequestHandler.dpToPx(padding), AgendaRequestHandler.dpToPx(padding));
        linearLayout.setLayoutParams(linearParams);
        linearLayout.setTag(list);
        return linearLayout;
    }

    /**
     * Returns true if some entry is running right now, today. For guests this covers any top-level
     * session of the event. For logged-in users it covers the sessions in their agenda and, with
     * the agenda module, their confirmed meetings. Days are compared through formatDate and times
     * in minutes with strict bounds, so an entry that starts in the current minute does not count.
     * It decides whether the Now button shows when the now line is not drawn.
     */
    private boolean hasSessionNow() {

        boolean hasSessionNow = false;
        Date currentDate = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        String currentDateString = simpleDateFormat.format(currentDate);
        currentDateString = formatDate(currentDateString);
        String query = "";
        String[] queryArgs = null;
        if (loggedIn) {
            if (AgendaSettings.hasAgendaModule()) {
                query = "Select distinct date(startdate) as startdate,starttime,endtime,enddate from sessions " +
                        "JOIN myagenda ON sessions.id=myagenda.sessionid  where  myagenda.registrantid= ?" +
                        " AND sessions.meeting=\'0\' AND sessions.eventid= ? AND sessions.startdate" +
                        " NOT like \'0000-00-00%\' AND sessions.enddate NOT like \'0000-00-00%\'" +
                        " AND (sessions.parentid = 0 OR sessions.parentid IS NULL) " +
                        " UNION Select distinct date(startdate) as startdate,starttime,endtime,enddate from meetings  " +
                        "JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE \'%onfirmed\' " +
                        "AND persprog.attendeeid == ? ORDER BY startdate,starttime \n";
                // Three placeholders: the agenda registrant id, the event id, and the attendee id
                // used for meetings. The meeting half keeps persprog rows whose status ends in
                // onfirmed.
                queryArgs = new String[]{String.valueOf(AgendaRequestHandler.resolveAttendeeId()), String.valueOf(eventId), String.valueOf(LoginChecker.getAttendeeId(getActivity()))};
            } else {
                query = "Select distinct date(startdate) as startdate,starttime,endtime,enddate from sessions " +
                        "JOIN myagenda ON sessions.id=myagenda.sessionid  where  myagenda.registrantid= ?" +
                        " AND sessions.meeting=\'0\' AND sessions.eventid= ? " +
                        "AND sessions.startdate  NOT like \'0000-00-00%\' AND sessions.enddate  " +
                        "NOT like \'0000-00-00%\' AND (sessions.parentid = 0 OR sessions.parentid IS NULL) ";
                queryArgs = new String[]{String.valueOf(AgendaRequestHandler.resolveAttendeeId()), String.valueOf(eventId)};
            }
        } else {
            query = "Select distinct date(startdate) as startdate,starttime,endtime,enddate from sessions where " +
                    "meeting=\'0\' AND eventid= ? AND " +
                    "sessions.startdate  NOT like \'0000-00-00%\' AND sessions.enddate  " +
                    "NOT like \'0000-00-00%\' AND (sessions.parentid = 0 OR sessions.parentid IS NULL) ORDER BY startdate,starttime ";
            queryArgs = new String[]{String.valueOf(eventId)};
        }
        if (!TextHelper.isBlank(query)) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, queryArgs);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    do {
                        DataRow row = new DataRow(cursor);
                        String sdate = row.getString("startdate");
                        String stime = row.getString("starttime");
                        String etime = row.getString("endtime");
                        String edate = row.getString("enddate");

                        simpleDateFormat = new SimpleDateFormat("yyy-M-dd");

                        if (!TextHelper.isBlank(sdate)) {
                            sdate = formatDate(sdate);
                        }
                        if (!TextHelper.isBlank(edate)) {
                            edate = formatDate(edate);
                        }

                        // Entries on other days leave the flag false; the loop goes on until a
                        // match breaks out of it.
                        if (!currentDateString.equals(sdate)) {
                            hasSessionNow = false;
                        } else {
                            String currentTime = currentTimeHhMm();
                            String[] currentTimeArr = currentTime.split("\\.");
                            String startTimeArr[] = stime.split("h");
                            String endTimeArr[] = etime.split("h");
                            int currentTimeMin = Integer.parseInt(currentTimeArr[0]) * 60 + Integer.parseInt(currentTimeArr[1].substring(0, 2));
                            // An entry that ends on a later day is treated as running until
                            // midnight.
                            if (!sdate.equalsIgnoreCase(edate)) {
                                endTimeArr[0] = "24";
                                endTimeArr[1] = "00";
                            }
                            int startTimeMin = Integer.parseInt(startTimeArr[0]) * 60 + Integer.parseInt(startTimeArr[1].substring(0, 2));
                            int endTimeMin = Integer.parseInt(endTimeArr[0]) * 60 + Integer.parseInt(endTimeArr[1].substring(0, 2));
                            if (currentTimeMin > startTimeMin && currentTimeMin < endTimeMin) {
                                hasSessionNow = true;
                                break;
                            } else
                                hasSessionNow = false;
                        }
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return hasSessionNow;
    }

    /**
     * Handles every loader result. Ids 100019, 100026 and 100028 to 100031 carry query rows to
     * render. 100020 and 100021 carry the result of a server agenda change. 100024 and 100025
     * report finished downloads and start the matching local query. 100027 follows the logged-in
     * download when meetings are kept on the server. Any other id falls to default and changes
     * nothing.
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case 100019:
            case 100026:
            case 100028:
            case 100029:
            case 100030:
            case 100031:
                // Screen width in pixels; the scroll listeners use it to judge whether the now
                // line is on screen.
                final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                final int padding = AgendaRequestHandler.dpToPx(paddingDp);
                swipeRefresh.setRefreshing(false);
                if (sessionMode == AgendaTypes.ViewKind.TimeLine) {
                    // groupRows runs twice: once to keep the location map for drawing, and once to
                    // build the flat item list that agenda-change results search.
                    timelineGroups = groupRows((ArrayList) data, sessionMode, loader.getId());
                    items = flattenGroups(groupRows((ArrayList) data, sessionMode, loader.getId()));
                    final Set<String> keys = timelineGroups.keySet();
                    if (null != keys && keys.size() != 0) {
                        showTimeline();
                        // View.setOnScrollChangeListener exists only from Marshmallow on, so older
                        // devices listen through the ViewTreeObserver instead. Both listeners do
                        // the same work.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            if (timelineScrollListener != null) {
                                timelineScroll.getViewTreeObserver().removeOnScrollChangedListener(timelineScrollListener);
                            }
                            timelineScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                                @Override
                                public void onScrollChanged() {
                                    // Pins the location labels to the left edge by padding their
                                    // container by the scroll offset, and toggles the Now button.
                                    // Example: screen 1080px, now line at 2000px and scroll limit
                                    // 1500px give totalWidth 580. The button shows when scrollX -
                                    // padding exceeds 2000 or is below 1500 - 580 = 920, and hides
                                    // in between.
                                    int totalWidth = screenWidth - (timelineStartX - timelineScrollLimit);
                                    int scrollX = timelineScroll.getScrollX();
                                    locationContainer.setPadding(scrollX + paddingDp, 0, 0, 0);
                                    if (timelineStartX > 0) {

                                        if (scrollX - padding > timelineStartX) {
                                            showNowLine();
                                        } else {
                                            if (timelineScrollLimit - totalWidth > scrollX - padding) {
                                                showNowLine();
                                            } else {
                                                hideNowLine();
                                            }
                                        }
                                    }
                                }
                            };
                            timelineScroll.getViewTreeObserver().addOnScrollChangedListener(timelineScrollListener);
                        } else {
                            timelineScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                                @Override
                                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                    locationContainer.setPadding(scrollX + paddingDp, 0, 0, 0);
                                    int totalWidth = screenWidth - (timelineStartX - timelineScrollLimit);
                                    if (timelineStartX > 0) {

                                        if (scrollX - padding > timelineStartX) {
                                            showNowLine();
                                        } else {
                                            if (timelineScrollLimit - totalWidth > scrollX - padding) {
                                                showNowLine();
                                            } else {
                                                hideNowLine();
                                            }
                                        }
                                    }
                                }
                            });
                        }

                        int measuredHeight = 0;
                        // Adds one label and one row of cards per location, in sorted key order.
                        // Each label's top margin is the previous card row's height minus 2dp, so
                        // labels line up with their rows even though they sit in a separate
                        // container.
                        for (String location : keys) {

                            LinearLayout locationLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_time_line_location_item, null);
                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llp.setMargins(0, measuredHeight, 0, AgendaRequestHandler.dpToPx(4));
                            locationLayout.setLayoutParams(llp);

                            List<DataRow> rows = timelineGroups.get(location);

                            final LinearLayout sessionRowView = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_time_line_item, null);
                            sessionRowView.setPadding(AgendaRequestHandler.dpToPx(paddingDp), 0, 0, 0);

                            LinearLayout timeLineItem = (LinearLayout) sessionRowView.findViewById(R.id.ll_time_line);
                            TextView text = (TextView) locationLayout.findViewById(R.id.tv_location);
                            text.setText(location.toUpperCase());
                            text.setTextColor(timelineColor);
                            locationContainer.addView(locationLayout);
                            locationLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                            final int locationTextHeight = locationLayout.getMeasuredHeight();
                            for (DataRow singleRow : rows) {
                                // Cards are placed in pixels from the grid start, firstStartTime:
                                // minutes times minuteWidth plus one tick per full quarter.
                                // Example with the grid at 09.00 and a start of 10h30: 90 minutes
                                // and 6 quarters give 90 * minuteWidth + 6 * quarterHourWidth.
                                String startTimeArr[] = singleRow.getString("starttime").split("h");
                                String startTimeArrLabel[] = firstStartTime.split("\\.");
                                String endTimeArrLabel[] = lastEndTime.split("\\.");
                                int sessionStartTimeInMin = Integer.parseInt(startTimeArr[0]) * 60 + Integer.parseInt(startTimeArr[1].substring(0, 2));
                                int timelineStartTime = Integer.parseInt(startTimeArrLabel[0]) * 60 + Integer.parseInt(startTimeArrLabel[1].substring(0, 2));
                                int sessionEndTime = Integer.parseInt(endTimeArrLabel[0]) * 60 + Integer.parseInt(endTimeArrLabel[1].substring(0, 2));
                                int differenceStarts = sessionStartTimeInMin - timelineStartTime;
                                int startsQuarter = Math.round(differenceStarts / 15);
                                int startsInDp = differenceStarts * minuteWidth + (startsQuarter * quarterHourWidth);
                                String sdate = "";
                                String edate = "";
                                // The formatted dates are written into the row here because
                                // bindSessionItem and findOrCreateColumn read them, so this step
                                // must come before both.
                                if (!TextHelper.isBlank(singleRow.getString("startdate"))) {
                                    sdate = formatDate(singleRow.getString("startdate"));
                                    singleRow.values.put("formattedStartDate", sdate);
                                }
                                if (!TextHelper.isBlank(singleRow.getString("enddate"))) {
                                    edate = formatDate(singleRow.getString("enddate"));
                                    singleRow.values.put("formattedEndDate", edate);
                                }
                                String endTimeArr[] = null;
                                // Entries that end on a later day are drawn up to 24h00.
                                if (!sdate.equalsIgnoreCase(edate)) {
                                    endTimeArr = "24h00".split("h");
                                } else {
                                    endTimeArr = singleRow.getString("endtime").split("h");
                                }
                                // Width uses the same units as the offset, minus 4dp to leave a
                                // gap between cards. A zero duration counts as one minute, and the
                                // width never drops below one pixel. Example: 45 minutes gives 45
                                // * minuteWidth + 3 * quarterHourWidth - 4dp.
                                int totalDuration = Integer.parseInt(endTimeArr[0]) * 60 + Integer.parseInt(endTimeArr[1].substring(0, 2)) - sessionStartTimeInMin;
                                if (totalDuration == 0) {
                                    totalDuration = 1;
                                }
                                int totalQuarterInDp = Math.round(totalDuration / 15);
                                int totalInDp = totalDuration * minuteWidth + (totalQuarterInDp * quarterHourWidth);
                                totalInDp = totalInDp - AgendaRequestHandler.dpToPx(4);

                                if (totalInDp <= 0) {
                                    totalInDp = 1;
                                }


                                RelativeLayout.LayoutParams lpSessionRowView = new RelativeLayout.LayoutParams(totalInDp, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lpSessionRowView.setMargins(startsInDp, 0, 0, 0);
                                // Cells reuse the list card layout with its side line hidden, and
                                // carry their row as the view tag.
                                final View timelineCell = getLayoutInflater().inflate(R.layout.agenda_recycle_view, null);
                                timelineCell.setLayoutParams(lpSessionRowView);
                                timelineCell.findViewById(R.id.side_line).setVisibility(View.GONE);
                                timelineCell.setTag(singleRow);

                                SessionViewHolder holder = new SessionViewHolder(timelineCell);
                                bindSessionItem(holder, singleRow);


                                RelativeLayout column = findOrCreateColumn(singleRow, timeLineItem, 4);
                                column.addView(timelineCell);
                            }
                            int measuredHeight1 = AgendaRequestHandler.dpToPx(2) + locationTextHeight;
                            LinearLayout.LayoutParams locationItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            locationItemParams.setMargins(0, measuredHeight1, 0, 0);
                            sessionRowView.setLayoutParams(locationItemParams);
                            timeLayoutContainer.addView(sessionRowView);
                            sessionRowView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                            // This location's measured card-row height becomes the top margin of
                            // the next label.
                            measuredHeight = sessionRowView.getMeasuredHeight() - AgendaRequestHandler.dpToPx(2);
                        }

                        // Now-line placement starts here: minutes since the grid start, taken from
                        // the clock snapshot of showTimeline.
                        String currCurrentTimeArr[] = this.currentTime.split("\\.");
                        String startTimeArrLabel[] = firstStartTime.split("\\.");
                        String endTimeArrLabel[] = lastEndTime.split("\\.");
                        int currentTime = Integer.parseInt(currCurrentTimeArr[0]) * 60 + Integer.parseInt(currCurrentTimeArr[1].substring(0, 2));
                        int timelineStartTime = Integer.parseInt(startTimeArrLabel[0]) * 60 + Integer.parseInt(startTimeArrLabel[1].substring(0, 2));
                        int sessionEndTime = Integer.parseInt(endTimeArrLabel[0]) * 60 + Integer.parseInt(endTimeArrLabel[1].substring(0, 2));
                        int differenceStarts = currentTime - timelineStartTime;

                        //check if filterid has today date
                        Date todayDate = null;
                        try {
                            // Formatting today and parsing it back drops the time part, so the
                            // Date can be compared with the date in filterId.
                            todayDate = isoDateFormat.parse(isoDateFormat.format(new Date()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        Date filterIdDate = null;
                        try {
                            filterIdDate = isoDateFormat.parse(filterId);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // For another day no now line is drawn. The Now button shows only if
                        // something runs at this moment, and the saved scroll position is
                        // restored.
                        if (!todayDate.equals(filterIdDate)) {
                            // show other day time line
                            currentTimeLayout.setVisibility(View.GONE);
                            if (hasSessionNow()) {
                                nowOval.setVisibility(View.VISIBLE);
                                nowLabel.setVisibility(View.VISIBLE);
                            } else {
                                nowOval.setVisibility(View.GONE);
                                nowLabel.setVisibility(View.GONE);
                            }

                            // Posting puts off scrolling until the views just added have been laid
                            // out.
                            timelineScroll.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    timelineScroll.scrollTo(Integer.parseInt(scrollXPos), Integer.parseInt(scrollYPos));
                                    loadingProgress.setVisibility(View.GONE);
                                    agendaListener.onRefresh();
                                }
                            }, 0);
                        } else {
                            // Today, within the grid's hours, the now line is drawn only when some
                            // entry is running; otherwise the saved position is restored.
                            if (currentTime >= timelineStartTime && currentTime <= sessionEndTime) {
                                // This inner test holds only if the grid start, the grid end and
                                // the current minute are all the same value.
                                if (currentTime <= timelineStartTime && currentTime >= sessionEndTime) {
                                    loadingProgress.setVisibility(View.GONE);
                                    agendaListener.onRefresh();
                                } else if (hasSessionNow()) {
                                    nowOval.setVisibility(View.GONE);
                                    nowLabel.setVisibility(View.GONE);
                                    currentTimeLayout.setVisibility(View.VISIBLE);
                                    positionNowLine(differenceStarts, currentTimeLayout);
                                } else {
                                    loadingProgress.setVisibility(View.GONE);
                                    timelineScroll.scrollTo(Integer.parseInt(scrollXPos), Integer.parseInt(scrollYPos));
                                    agendaListener.onRefresh();
                                }
                            } else {
                                // show other day time line
                                currentTimeLayout.setVisibility(View.GONE);
                                // Today but outside the grid's hours is handled as another day:
                                // only the Now button may show.
                                if (hasSessionNow()) {
                                    nowOval.setVisibility(View.VISIBLE);
                                    nowLabel.setVisibility(View.VISIBLE);
                                } else {
                                    nowOval.setVisibility(View.GONE);
                                    nowLabel.setVisibility(View.GONE);
                                }
                                loadingProgress.setVisibility(View.GONE);
                                agendaListener.onRefresh();
                            }
                        }
                    } else {
                        // With no location keys there are no rows for this day.
                        agendaListener.onOptionChanged(true);
                        showEmptyState();
                        loadingProgress.setVisibility(View.GONE);
                        agendaListener.onRefresh();
                    }

                } else {
                    loadingProgress.setVisibility(View.GONE);
                    // List modes group and flatten the rows and hand them to the adapter, creating
                    // the adapter on the first load.
                    if (data != null) {
                        items = flattenGroups(groupRows((ArrayList) data, sessionMode, loader.getId()));
                        if (items.size() == 0) {
                            showEmptyState();
                        }
                        // When no recent list is stored yet, the first five session ids shown are
                        // saved; search mode later offers them through allSessionsQuery.
                        if (TextHelper.isBlank(AgendaRequestHandler.getRecentAgenda())) {
                            LinkedList<String> list = new LinkedList<>();
                            for (ItemCounter item : items) {
                                if (item instanceof SessionItem) {
                                    SessionItem itemSession = (SessionItem) item;
                                    DataRow sessionItem = itemSession.getRecord();
                                    list.add(sessionItem.getString("id"));
                                    if (list.size() == 5) {
                                        break;
                                    }
                                }
                            }
                            AgendaRequestHandler.saveRecentAgenda(list);
                        }

                        if (null != adapter) {
                            adapter.updateData(items, sessionMode, filterRow, loggedIn);
                        } else {
                            adapter = new AgendaAdapter(items, getActivity(), this, sessionMode, filterRow, loggedIn);
                            selectionListener = adapter;
                            recyclerView.setAdapter(adapter);
                        }
                        // The Alpha sections come from the groupRows call just made.
                        if (sessionMode == AgendaTypes.ViewKind.Alpha) {
                            fastScroller.setVisibility(View.VISIBLE);
                            fastScroller.attach(recyclerView, items);
                            fastScroller.setSections(mAlphabetItems, true);
                        }
                    }
                }
                break;
            case 100020:
            case 100021:
                // Server result for one session: its ismyagenda value is copied onto the matching
                // entry. Entries whose getCount() is 1 are treated as session items.
                final DataRow resultRow = (DataRow) data;
                if (null != resultRow) {
                    for (ItemCounter item : items) {
                        if (item.getCount() == 1) {
                            SessionItem itemSession = (SessionItem) item;
                            DataRow sessionItem = itemSession.getRecord();
                            if (null != resultRow.getString("id") && resultRow.getString("id").equalsIgnoreCase(sessionItem.getString("id"))) {
                                String myAgenda = resultRow.getString("ismyagenda");
                                sessionItem.values.put("ismyagenda", myAgenda);
                                // For a replace (100021) the server names a session to add in
                                // sessionIdToAdd, which is then added with a plain 100020 request.
                                if (resultRow.getString("sessionIdToAdd") != null && loader.getId() == 100021) {
                                    DataRow dr = new DataRow();
                                    dr.values.put("id", resultRow.getString("sessionIdToAdd"));
                                    onItemSelected(dr);
                                }
                                break;
                            }
                        }
                    }
                    if (resultRow.hasValue("errormessage")) {
                        Snackbar.make(rootView, resultRow.getString("errormessage"), Snackbar.LENGTH_LONG).show();
                    }
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(items, false);
                    }
                    if (null != agendaListener) {
                        agendaListener.onOptionChanged(false);
                    }
                    loadAppInfo();
                }
                break;
            case 100024:
                // A Boolean result marks a finished guest download, after which the guest query
                // runs as grid or list.
                if (data != null && data instanceof Boolean) {
                    if (sessionMode == AgendaTypes.ViewKind.TimeLine) {
                        startSearchLoader(sessionsQuery, 100028);
                    } else
                        startSearchLoader(sessionsQuery, 100019);
                }
                break;
            case 100025:
                // Logged in without the agenda module, or with meetings stored locally, the query
                // runs at once. With meetings kept on the server, loader 100027 runs first and
                // starts the query when it is done.
                if (data != null && data instanceof Boolean) {
                    if (!AgendaSettings.hasAgendaModule()) {
                        if (sessionMode == AgendaTypes.ViewKind.TimeLine) {
                            startSearchLoader(sessionsQueryAll, 100029);
                        } else {
                            startSearchLoader(sessionsQueryAll, 100026);
                        }
                    } else if (!AgendaSettings.getInstance().isStoreLocally()) {
                        startLoaderByKey(false, 100027);
                    } else {
                        if (sessionMode == AgendaTypes.ViewKind.TimeLine) {
                            startSearchLoader(sessionsQueryAll, 100029);
                        } else {
                            startSearchLoader(sessionsQueryAll, 100026);
                        }
                    }
                }
                break;
            case 100027:
                // TimeLine skips the pending meetings banner; loadPendingMeetingCount would hide
                // it in that mode anyway.
                if (sessionMode == AgendaTypes.ViewKind.TimeLine) {
                    startSearchLoader(sessionsQueryAll, 100029);
                    break;
                }
                startSearchLoader(sessionsQueryAll, 100026);
                loadPendingMeetingCount();
                break;
            default:
                break;
        }


    }

    /**
     * Toggles only the Now button and its label; the drawn now line is currentTimeLayout.
     */
    private void hideNowLine() {
        nowOval.setVisibility(View.GONE);
        nowLabel.setVisibility(View.GONE);
    }

    private void showNowLine() {
        nowOval.setVisibility(View.VISIBLE);
        nowLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Places the now marker differenceStarts minutes into the grid and scrolls toward it. The
     * first offset computed is kept in timelineStartX for the scroll listeners. When now is at
     * least an hour past the grid start, the grid scrolls so the marker sits one hour-width from
     * the left edge. Example: 150 minutes gives an offset of 150 * minuteWidth + 10 ticks and a
     * limit of 90 * minuteWidth + 6 ticks, the offset of minute 90. Otherwise the saved position
     * is restored.
     */
    private void positionNowLine(int differenceStarts, LinearLayout viewNowPoint) {
        final int limit;
        int firstTimeWidth = minuteWidth * 60;
        int firstDoubleTimeWidth = quarterHourWidth * 4 + firstTimeWidth;
        viewNowPoint.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewNowPoint.getLayoutParams();
        int startsQuarter = differenceStarts / 15;
        int startsInDp = differenceStarts * minuteWidth + (startsQuarter * quarterHourWidth);
        if (timelineStartX == 0) {
            timelineStartX = startsInDp;
        }
        params.setMargins(startsInDp, AgendaRequestHandler.dpToPx(20), 0, 0);
        viewNowPoint.setLayoutParams(params);
        // scroll the timeline towards the current time
        if (differenceStarts >= 60) {
            if (timelineScrollLimit == 0) {
                timelineScrollLimit = differenceStarts * minuteWidth + (differenceStarts / 15 * quarterHourWidth) - firstDoubleTimeWidth;
            }
            limit = timelineScrollLimit;
            int scrolledPixel = timelineScroll.getScrollX();
            // If the view is already scrolled past the limit it jumps back to 0. After 10ms it
            // scrolls to 5 and then smoothly by limit.
            if (scrolledPixel > limit) {
                timelineScroll.setScrollX(0);
            }
            timelineScroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timelineScroll.scrollTo(5, 0);
                    timelineScroll.smoothScrollBy(limit, 0);
                    loadingProgress.setVisibility(View.GONE);
                    agendaListener.onRefresh();
                }
            }, 10);
        } else {
            loadingProgress.setVisibility(View.GONE);
            timelineScroll.scrollTo(Integer.parseInt(scrollXPos), Integer.parseInt(scrollYPos));
        }

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Groups rows in input order in a LinkedHashMap. Day, Location, Topic, Track and MEETINGS
     * group by the date column, with "00/00/0000" as the default. TimeLine groups by the
     * upper-cased location: the meeting location, the location name, or the localized
     * location-not-defined label when locationid is "0" or nothing is set. Alpha groups by first
     * letter, maps a digit to "#", skips unnamed rows and records a section at each new letter.
     * Any other case, including search with no mode, uses one group: popular sessions for loader
     * 100030, otherwise an empty title.
     */
    private HashMap<String, List<DataRow>> groupRows(List<DataRow> rows, AgendaTypes.ViewKind sessionOption, int loaderId) {
        mAlphabetItems = new ArrayList<>();
        LinkedHashMap<String, List<DataRow>> groups = new LinkedHashMap<String, List<DataRow>>();
        for (int i = 0; i < rows.size(); i++) {
            DataRow row = rows.get(i);
            if (sessionOption == AgendaTypes.ViewKind.Day || sessionOption == AgendaTypes.ViewKind.Location || sessionOption == AgendaTypes.ViewKind.Topic || sessionOption == AgendaTypes.ViewKind.Track || sessionOption == AgendaTypes.ViewKind.TimeLine || sessionOption == AgendaTypes.ViewKind.MEETINGS) {
                String key = "";
                if (sessionOption == AgendaTypes.ViewKind.TimeLine) {
                    if (row.getString("meeting", "0").equals("1")) {
                        if (row.hasValue("location")) {
                            key = row.getString("location").toUpperCase();
                        }
                    } else if (row.hasValue("locationname")) {
                        key = row.getString("locationname", "").toUpperCase();
                    } else if (row.hasValue("location")) {
                        if (row.hasValue("locationid") && row.getString("locationid", "1").equalsIgnoreCase("0")) {
                            key = Localization.getLocalizedValue(getActivity(), "session_label_location_not_defined");
                        } else {
                            key = row.getString("location").toUpperCase();
                        }
                    } else
                        key = Localization.getLocalizedValue(getActivity(), "session_label_location_not_defined");
                } else {
                    key = row.getString("date", "00/00/0000");
                }
                if (groups.containsKey(key)) {
                    groups.get(key).add(row);
                } else {
                    List<DataRow> sessions = new ArrayList<>();
                    sessions.add(row);
                    groups.put(key, sessions);
                }
            } else if (sessionOption == AgendaTypes.ViewKind.Alpha) {
                String sessionTitle = row.getString("name");
                if (sessionTitle != null && !sessionTitle.trim().isEmpty()) {
                    String key = sessionTitle.substring(0, 1).toUpperCase();
                    if (key.matches(".*\\d+.*")) {
                        key = "#";
                    }
                    if (groups.containsKey(key)) {
                        groups.get(key).add(row);
                    } else {
                        List<DataRow> sessions = new ArrayList<>();
                        sessions.add(row);
                        groups.put(key, sessions);
                        mAlphabetItems.add(new AlphabetItem(i, key, false));
                    }
                }
            } else {
                String key = "";
                if (loaderId == 100030) {
                    key = Localization.getLocalizedValue(getActivity(), "agenda_label_popular_sessions");
                }
                if (groups.containsKey(key)) {
                    groups.get(key).add(row);
                } else {
                    List<DataRow> sessions = new ArrayList<>();
                    sessions.add(row);
                    groups.put(key, sessions);
                }
            }
        }
        // TimeLine keys are put back in TreeMap order, so locations appear sorted by
        // case-sensitive string order.
        if (sessionOption == AgendaTypes.ViewKind.TimeLine) {
            TreeMap<String, List<DataRow>> sortedGroups = new TreeMap<String, List<DataRow>>(groups);
            groups.clear();
            groups.putAll(sortedGroups);
        }
        return groups;
    }

    /**
     * Turns the groups into the adapter list: each key becomes a TitleItem followed by one
     * SessionItem per row, in the map's order.
     */
    private List<ItemCounter> flattenGroups(HashMap<String, List<DataRow>> groups) {
        List<ItemCounter> items = new ArrayList<>();
        final Set<String> keys = groups.keySet();
        for (String key : keys) {
            TitleItem title = new TitleItem();
            title.setTitle(key);
            items.add(title);
            List<DataRow> rows = groups.get(key);
            for (DataRow row : rows) {
                SessionItem sessionItem = new SessionItem();
                sessionItem.setRecord(row);
                items.add(sessionItem);
            }
        }
        return items;
    }

    /**
     * Adds a session on the server through loader 100020 with the event and session ids; the
     * adapter calls it as well. restartLoader makes a repeated selection run again with the new
     * arguments.
     */
    @Override
    public void onItemSelected(final Object item) {
        final DataRow row = (DataRow) item;
        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", this.eventId));
        params.add(new ParcelableNameValuePair("sessionid", row.getString("id")));
        AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false);
        AsyncInputOperations agendaOperations = new AsyncInputOperations(100020, agendaRequestObject);
        Bundle args = new Bundle();
        args.putParcelable("agendaRequestObject", agendaOperations);
        if (null != getActivity().getSupportLoaderManager().getLoader(100020)) {
            getActivity().getSupportLoaderManager().restartLoader(100020, args, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(100020, args, this).forceLoad();
        }
    }

    /**
     * Replace request on loader 100021. item is sent as sessionid, and time, when given, supplies
     * the id placed in the request's search query field. onLoadFinished then adds the session
     * named in sessionIdToAdd.
     */
    @Override
    public void onItemSelected(final Object item, final Object time) {
        final DataRow row = (DataRow) item;
        DataRow time1 = (DataRow) time;
        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", this.eventId));
        params.add(new ParcelableNameValuePair("sessionid", row.getString("id")));
        AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false);
        if (null != time1) {
            agendaRequestObject.setSearchQuery(time1.getString("id"));
            loadingProgress.setVisibility(View.VISIBLE);
        }
        AsyncInputOperations agendaOperations = new AsyncInputOperations(100021, agendaRequestObject);
        Bundle args = new Bundle();
        args.putParcelable("agendaRequestObject", agendaOperations);
        if (null != getActivity().getSupportLoaderManager().getLoader(100021)) {
            getActivity().getSupportLoaderManager().restartLoader(100021, args, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(100021, args, this).forceLoad();
        }
    }

    /**
     * Writes a local myagenda row for the session with this event and the device ANDROID_ID as
     * registrant. It updates rows with that sessionid if one exists and inserts otherwise.
     * Failures are logged and the host is not notified.
     */
    @Override
    public void onItemDeselected(final Object item) {
        final String deviceUniqueIdentifier = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        DataRow row = (DataRow) item;
        String sessionId = row.getString("id");
        ContentValues values = new ContentValues();
        values.put("sessionid", row.getString("id"));
        values.put("eventid", this.eventId);
        values.put("registrantid", deviceUniqueIdentifier);
        try {
            DataRow existingRow = DatabaseHelper.queryFirst("myagenda", "sessionid", sessionId);
            if (existingRow.hasValue("id")) {
                DatabaseHelper.updateRow("myagenda", values, "sessionid=?", new String[]{sessionId});
            } else {
                DatabaseHelper.insertRow("myagenda", values);
            }
            if (null != agendaListener) {
                agendaListener.onOptionChanged(false);
            }
        } catch (Exception e) {
            AppConfig.Logger.logTagged("ADD AGENDA LOCALLY", "Error while updating dttb MY AGENDA ADD LOCALLY " + e.getMessage());
        }
    }

    /**
     * If time is given, it is first marked as in the agenda and stored through the one-argument
     * form. Then every myagenda row for item's session is deleted and the host is told through
     * onOptionChanged(false).
     */
    @Override
    public void onItemDeselected(final Object item, final Object time) {
        DataRow row = (DataRow) item;
        DataRow time1 = (DataRow) time;
        String sessionId = row.getString("id");
        ContentValues values = new ContentValues();
        values.put("sessionid", row.getString("id"));
        values.put("eventid", this.eventId);
        if (time1 != null) {
            time1.values.put("ismyagenda", "1");
            onItemDeselected(time1);
        }
        try {
            DatabaseHelper.deleteWhereEquals("myagenda", "sessionid", sessionId);
            if (null != agendaListener) {
                agendaListener.onOptionChanged(false);
            }
        } catch (Exception e) {
            AppConfig.Logger.logTagged("REMOVE AGENDA LOCALLY", "Error while updating db MY AGENDA REMOVE LOCALLY " + e.getMessage());
        }
    }

    /**
     * 24-hour clock as "HH.mm", for example "14.05". Callers split on the dot to get minutes since
     * midnight.
     */
    private String currentTimeHhMm() {
        return new SimpleDateFormat("HH.mm").format(Calendar.getInstance().getTime());
    }

    /**
     * When online, with the agenda not stored locally and registration-required sessions present,
     * starts loader 100032 with the event and app ids. It runs from loadQuery and after each
     * server agenda change.
     */
    public void loadAppInfo() {

        if (AppUtils.isOnline(getActivity())) {
            if (!AgendaSettings.getInstance().isStoreLocally()) {
                if (AgendaRequestHandler.hasRegistrationRequiredSessions()) {
                    List<ParcelableNameValuePair> params = new ArrayList<>();
                    params.add(new ParcelableNameValuePair("eventid", eventId));
                    params.add(new ParcelableNameValuePair("appid", AppConfig.appId));
                    AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false);
                    AsyncInputOperations agendaOperations = new AsyncInputOperations(100032, agendaRequestObject);
                    Bundle args = new Bundle();
                    args.putParcelable("agendaRequestObject", agendaOperations);
                    if (null != getActivity().getSupportLoaderManager().getLoader(100032)) {
                        getActivity().getSupportLoaderManager().restartLoader(100032, args, this).forceLoad();
                    } else {
                        getActivity().getSupportLoaderManager().initLoader(100032, args, this).forceLoad();
                    }
                }
            }
        }
    }

    /**
     * Looks up one card's views once so bindSessionItem can fill them; used for the timeline cells
     * built in onLoadFinished and for redraws after the confirm dialog.
     */
    class SessionViewHolder {
        private View itemView;
        private TextView sessionNameView;
        private TextView extraLineView;
        private TextView dateTimeView;
        private TextView locationView;
        private TextView speakersView;
        private ImageView starView;
        private ImageView track1View;
        private ImageView track2View;
        private ImageView track3View;
        private ImageView track4View;
        private ImageView track5View;
        private LinearLayout sessionRow;
        private RelativeLayout locationLayout;
        private RelativeLayout speakerLayout;
        private LinearLayout tagContainer;
        private LinearLayout circleContainer;
        private View sideLine;
        private ImageView meetingImage;

        private ImageView speakerIcon;
        private ImageView locationIcon;

        private GradientDrawable track1Circle;
        private GradientDrawable track2Circle;
        private GradientDrawable track3Circle;
        private GradientDrawable track4Circle;
        private GradientDrawable track5Circle;


        public SessionViewHolder(View view) {
            this.itemView = view;
            this.sessionNameView = (TextView) view.findViewById(R.id.tv_session_name);
            this.extraLineView = (TextView) view.findViewById(R.id.tv_session_premium_extra_line);
            this.dateTimeView = (TextView) view.findViewById(R.id.tv_session_date_and_time);
            this.locationView = (TextView) view.findViewById(R.id.tv_session_location);
            this.speakersView = (TextView) view.findViewById(R.id.tv_session_speakers);
            this.starView = (ImageView) view.findViewById(R.id.image_view_star_my_agenda_timeline);
            this.track1View = (ImageView) view.findViewById(R.id.track_color1);
            this.track2View = (ImageView) view.findViewById(R.id.track_color2);
            this.track3View = (ImageView) view.findViewById(R.id.track_color3);
            this.track4View = (ImageView) view.findViewById(R.id.track_color4);
            this.track5View = (ImageView) view.findViewById(R.id.track_color5);
            this.sessionRow = (LinearLayout) view.findViewById(R.id.linear_agenda_session);
            this.locationLayout = (RelativeLayout) view.findViewById(R.id.rel_session_location);
            this.speakerLayout = (RelativeLayout) view.findViewById(R.id.rel_session_speaker);
            this.tagContainer = (LinearLayout) view.findViewById(R.id.tag_container);
            this.circleContainer = (LinearLayout) view.findViewById(R.id.linear_circle);
            this.sideLine = view.findViewById(R.id.side_line);
            this.meetingImage = (ImageView) view.findViewById(R.id.meeting_image);

            speakerIcon = (ImageView) view.findViewById(R.id.iv_session_speaker);
            locationIcon = (ImageView) view.findViewById(R.id.iv_session_location);
            /**
             * Style here at last
             */
            ViewStyler.styleText(sessionNameView);
            ViewStyler.styleTextById(R.id.tv_session_name, textColor, view);
            ViewStyler.styleText(extraLineView);
            ViewStyler.styleTextById(R.id.tv_session_premium_extra_line, textColor, view);
            ViewStyler.styleText(dateTimeView);
            ViewStyler.styleTextById(R.id.tv_session_date_and_time, textColor, view);
            ViewStyler.styleText(locationView);
            ViewStyler.styleTextById(R.id.tv_session_location, textColor, view);
            ViewStyler.styleText(speakersView);
            ViewStyler.styleTextById(R.id.tv_session_speakers, textColor, view);

            // mutate gives each holder its own drawable state, so coloring one card's track dots
            // does not change other cards that load the same drawable resource.
            LayerDrawable shape1 = (LayerDrawable) this.track1View.getDrawable().mutate();
            LayerDrawable shape2 = (LayerDrawable) this.track2View.getDrawable().mutate();
            LayerDrawable shape3 = (LayerDrawable) this.track3View.getDrawable().mutate();
            LayerDrawable shape4 = (LayerDrawable) this.track4View.getDrawable().mutate();
            LayerDrawable shape5 = (LayerDrawable) this.track5View.getDrawable().mutate();

            this.track1Circle = (GradientDrawable) shape1
                    .findDrawableByLayerId(R.id.track_circle);
            this.track2Circle = (GradientDrawable) shape2
                    .findDrawableByLayerId(R.id.track_circle);
            this.track3Circle = (GradientDrawable) shape3
                    .findDrawableByLayerId(R.id.track_circle);
            this.track4Circle = (GradientDrawable) shape4
                    .findDrawableByLayerId(R.id.track_circle);
            this.track5Circle = (GradientDrawable) shape5
                    .findDrawableByLayerId(R.id.track_circle);
        }

        /**
         * Shows the location row with the given text; hideLocation takes the row out of the layout
         * with GONE.
         */
        public void showLocation(String location) {
            locationLayout.setVisibility(View.VISIBLE);
            locationView.setText(location);
        }

        public void hideLocation() {
            locationLayout.setVisibility(View.GONE);
        }
    }

}
