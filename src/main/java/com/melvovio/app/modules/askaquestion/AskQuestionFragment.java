/*
 * Shows an event's sessions and speakers as two tabs, either for asking questions or, when the
 * module type id is "106", for ratings and reviews. onCreate reads the event and mode from the
 * arguments, and in question mode it can hand off at once to a speaker's form. onCreateView builds
 * the session SQL for the mode. updateTabs then uses database settings and launcher presence to
 * choose a single tab, both tabs or an empty state. The session tab loads query rows into the
 * shared sessions list and a new adapter that the search box filters. The speaker tab puts a
 * SpeakerListFragment in the frame container, and speakerTabSelected tells the menu,
 * updateTabContent and onClick which tab is current.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.speakers.SpeakerListFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for module ask a question. This is a container fragment which holds {@link SpeakerListFragment} and {@link AskQuestionSessionAdapter}
 * displayed as tabs
 */

public class AskQuestionFragment extends BaseFragment implements View.OnClickListener {
    private TextView sessionLabel;
    private TextView speakerLabel;
    private RecyclerView recyclerView;
    private LinearLayout tabsLayout;
    private View divider;
    /**
     * True while the speaker tab is current. onCreateOptionsMenu reads it to decide on search,
     * onClick reads it to skip taps on the tab already shown, and updateTabContent reads it to
     * pick what to show.
     */
    private boolean speakerTabSelected;
    private String eventId;
    private String moduleTypeId;
    private SpeakerListFragment speakerListFragment;
    private AskQuestionSessionAdapter sessionAdapter;
    private TextView emptyText;
    /**
     * One list reused across loads: updateTabContent clears it and refills it before handing it to
     * a new adapter.
     */
    private List<DataRow> sessions = new ArrayList<>();
    /**
     * Set in onCreateView before updateTabs runs, because both hasSessionQuestions and
     * updateTabContent execute it.
     */
    private String sessionQuery;
    /**
     * These four values are read only in mode "106"; they default to "0" when the settings row
     * lacks the column.
     */
    private String sessionRatingsSetting;
    private String sessionReviewsSetting;
    private String speakerRatingsSetting;
    private String speakerReviewsSetting;
    private DataRow ratingsSettings;
    /**
     * Set by updateTabs when both the ratings and the reviews setting for that side are "0"; if
     * both flags are set, the screen shows the empty state.
     */
    private boolean sessionRatingsDisabled;
    private boolean speakerRatingsDisabled;
    /**
     * Stays null until the menu is inflated with the session tab current, so every later use
     * checks for null.
     */
    private MenuItem searchMenuItem;
    private FrameLayout sessionListContainer;
    private String speakerId;
    private String speakerName;
    private DataRow questionSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // getArguments must not be null here, because eventid and moduletypeid are read from it
        // directly.
        Bundle arguments = getArguments();
        eventId = arguments.getString("eventid");
        moduleTypeId = arguments.getString("moduletypeid", "");

        // Mode "106" only tracks the launcher page here. Question mode loads the event's question
        // settings, which are later passed to the session adapter.
        if ("106".equals(moduleTypeId)) {
            AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));
        } else {
            questionSettings = DatabaseHelper.queryFirst("questionsettings", "eventid", eventId);
            // When a speaker id is supplied, no list is shown: the speaker's form opens in a new
            // activity titled with the speaker name, and the host activity finishes.
            if (arguments.containsKey("speakerid") && arguments.getString("speakerid") != null) {
                speakerId = arguments.getString("speakerid");
                speakerName = arguments.getString("speakername");
                Intent i = new Intent();
                i.putExtra("speakerid", speakerId);
                i.putExtra("eventid", eventId);
                i.putExtra("speakername", speakerName);
                FormNavigator.navigateWithMode(getActivity(), i, FormNavigator.ACTIVITY_CLASS_NAME, speakerName, FormNavigator.NavigationMode.Activity, false);
                getActivity().finish();
            }
        }
        // Needed so onCreateOptionsMenu is called and the search item can be added.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * The search menu item is hidden when the speaker tab is selected and displayed when the session tab is selected
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search menu is inflated only when the session tab is current. Both typing and
        // submitting pass the text to the adapter's filter. Returning true stops SearchView from
        // running its own default handling.
        if (!speakerTabSelected) {
            inflater.inflate(R.menu.menu_search, menu);
            searchMenuItem = menu.findItem(R.id.search);
            searchMenuItem.setTitle(Localization.getLocalizedValue(getContext(), "general_label_search"));
            searchMenuItem.setIcon(ViewStyler.tintDrawable(searchMenuItem.getIcon(), ThemeColors.getColor("navigationColor")));
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            // The action view comes from menu_search and is expected to be a support SearchView.
            final SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchMenuItem.setVisible(true);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (sessionAdapter != null) {
                        sessionAdapter.filter(query);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (sessionAdapter != null) {
                        sessionAdapter.filter(newText);
                    }
                    return true;
                }
            });

        } else {
            // The menu isn't inflated in this branch, so the item kept from an earlier creation is
            // hidden instead.
            if (searchMenuItem != null)
                searchMenuItem.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Track this page
        Bundle bundle = getArguments();
        // Tracks only when a launcher id was passed. In mode "106", onCreate has already tracked
        // the same page once.
        if (bundle != null && bundle.containsKey("launcherid")) {
            AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ask_a_question, null, false);
        initViews(view);
        // Mode "106" lists non-meeting sessions that allow rating or review. DISTINCT collapses
        // the duplicate rows the LEFT JOIN with persprog can produce. speakernames joins each
        // speaker's "firstname name", ordered by speaker name and separated by ", ". Both queries
        // sort by start date text ignoring case, then start time, then name.
        if ("106".equals(moduleTypeId)) {
            sessionQuery = "SELECT distinct sessions.name,sessions.id, sessions.location,sessions.allowsessionreview, sessions.allowSessionRating, sessions.starttime, sessions.endtime,sessions.startdate,sessions.eventid,\n" +
                    " (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') \n" +
                    "FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                    " WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name)) AS speakernames FROM (sessions LEFT JOIN persprog ON sessions.id = persprog.sessionid) \n" +
                    " Where sessions.meeting = 0 AND sessions.eventid=" + eventId + " and (allowSessionRating = 1 OR allowsessionreview = 1 ) " +
                    " ORDER BY\n" +
                    " sessions.startdate COLLATE NOCASE, sessions.starttime, name\n ";
            // The ratings and reviews switches are read only in this mode, as strings compared
            // against "0" in updateTabs.
            ratingsSettings = DatabaseHelper.queryFirst("ratingsnreviewssettings");
            sessionRatingsSetting = ratingsSettings.getString("allowsessionratings", "0");
            sessionReviewsSetting = ratingsSettings.getString("allowsessionreviews", "0");
            speakerRatingsSetting = ratingsSettings.getString("allowspeakerratings", "0");
            speakerReviewsSetting = ratingsSettings.getString("allowspeakerreviews", "0");
        } else {
            // Question mode lists the event's non-meeting sessions that have allowQandA = 1, with
            // the same speaker-name column.
            sessionQuery = "SELECT  sessions.name,sessions.id, sessions.location,sessions.starttime, sessions.endtime,sessions.startdate,sessions.eventid,\n" +
                    " (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') \n" +
                    "FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                    " WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name)) AS speakernames FROM sessions \n" +
                    " Where sessions.eventid=" + eventId + " and sessions.meeting = 0 and sessions.allowQandA = 1 " +
                    " ORDER BY\n" +
                    " sessions.startdate COLLATE NOCASE,sessions.starttime,name\n ";
        }
        // Must run after sessionQuery and the ratings settings are set, because its checks depend
        // on both.
        updateTabs();

        return view;
    }

    private void initViews(View view) {
        sessionLabel = (TextView) view.findViewById(R.id.tv_session_label);
        speakerLabel = (TextView) view.findViewById(R.id.tv_speaker_label);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view_sessions_speaker);
        sessionListContainer = (FrameLayout) view.findViewById(R.id.frame_layout_session_list);
        tabsLayout = (LinearLayout) view.findViewById(R.id.linear_layout_tabs_ask_question);
        divider = view.findViewById(R.id.line);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        // Adds the divider between items
        DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), llm.getOrientation());
        // A 2×2 rectangle filled with the separator colour draws a 2-pixel line between rows of
        // the vertical list.
        GradientDrawable dr = new GradientDrawable();
        dr.setSize(2, 2);
        dr.setShape(GradientDrawable.RECTANGLE);
        dr.setColor(ThemeColors.getColor("cellSeparator"));
        decoration.setDrawable(dr);
        recyclerView.addItemDecoration(decoration);

        sessionLabel.setOnClickListener(this);
        speakerLabel.setOnClickListener(this);
        view.findViewById(R.id.line).setBackgroundColor(ThemeColors.getColor("cellSeparator"));
        emptyText = (TextView) view.findViewById(R.id.tv_content_not_available);

        ViewStyler.styleText(emptyText);
        ViewStyler.tintTextById(R.id.tv_content_not_available, ThemeColors.getColor("textcolor"), view);

    }

    /**
     * update the labels for session and speaker tabs based on the settings
     */
    private void updateTabs() {

        // Set session label
        String moduleId = "";
        // The session tab title comes from the launcher for module type 107 if it exists,
        // otherwise from module type 10.
        if (LauncherHelper.isLauncherInCurrentEvent("107")) {
            moduleId = "107";
        } else if (LauncherHelper.isLauncherInCurrentEvent("10")) {
            moduleId = "10";
        }
        String sessionLabelText;
        if (TextHelper.isBlank(moduleId)) {
            // When neither launcher exists, the localized "agenda_title_sessions" text is itself
            // used as a key for a second lookup.
            sessionLabelText = Localization.getLocalizedValue(getActivity(), Localization.getLocalizedValue(getActivity(), "agenda_title_sessions"));
        } else {
            sessionLabelText = DatabaseHelper.queryFirst("launchers", "moduletypeid =? AND eventid =?", new String[]{moduleId, eventId}).getString("title");
        }
        sessionLabel.setText(sessionLabelText);

        // Set speaker label
        DataRow speakerRow = DatabaseHelper.queryFirst("launchers", "moduletypeid", "40");
        String speakerLabelText = speakerRow.getString("title");
        speakerLabel.setText(speakerLabelText);

        // With content on neither side, only the empty message is shown and no tab content loads.
        if (!hasSpeakerQuestions() && !hasSessionQuestions()) {
            showEmptyState();
        } else {
            // Show appropriate tab
            if (!hasSessionQuestions()) {
                if (hasSpeakerQuestions()) {
                    selectSpeakerTab();
                }
            } else if (!hasSpeakerQuestions()) {
                selectSessionTab();
            }
            // In mode "106" the ratings settings override the choice above. For example, session
            // settings "0"/"0" with speaker settings "1"/"0" force the speaker tab and set
            // sessionRatingsDisabled. When both sides are "0"/"0", both select methods run, both
            // labels end up hidden, and the empty state replaces everything.
            if ("106".equals(moduleTypeId)) {
                if (sessionRatingsSetting.equalsIgnoreCase("0") && sessionReviewsSetting.equalsIgnoreCase("0")) {
                    selectSpeakerTab();
                    sessionRatingsDisabled = true;
                }
                if (speakerRatingsSetting.equalsIgnoreCase("0") && speakerReviewsSetting.equalsIgnoreCase("0")) {
                    selectSessionTab();
                    speakerRatingsDisabled = true;
                }
                if (sessionRatingsDisabled && speakerRatingsDisabled) {
                    showEmptyState();
                    return;
                }
            }
            // Guards the load, because the mode "106" overrides may pick a tab that has no
            // question content.
            if (hasSpeakerQuestions() || hasSessionQuestions()) {
                updateTabContent();
            }
        }
    }

    /**
     * shows empty state when no session or speakers are available or when ratings and reviews are disabled for both
     */
    private void showEmptyState() {
        // Hides the tab bar, divider and both content areas so that only the message is visible.
        tabsLayout.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        sessionListContainer.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        // The label key is looked up, and the result is looked up again as a key.
        emptyText.setText(Localization.getLocalizedValue(getActivity(), Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.contentUnavailableLabel)));

    }

    private void selectSessionTab() {

        // Single-tab mode: the speaker label and the whole tab bar are hidden, and the session
        // label takes the full weight. tab_background gives the label the background that
        // updateTabContent casts to GradientDrawable.
        speakerTabSelected = false;
        speakerLabel.setVisibility(View.GONE);
        sessionLabel.setBackgroundResource(R.drawable.tab_background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        sessionLabel.setLayoutParams(params);
        tabsLayout.setVisibility(View.GONE);
    }

    private void selectSpeakerTab() {

        // The speaker counterpart of selectSessionTab: it marks the speaker tab current and hides
        // the session label and the tab bar.
        speakerTabSelected = true;
        sessionLabel.setVisibility(View.GONE);
        speakerLabel.setBackgroundResource(R.drawable.tab_background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        speakerLabel.setLayoutParams(params);
        tabsLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the content of the selected tab
     * The selected tab is highlighted
     */
    private void updateTabContent() {
        Drawable sessionBackground = sessionLabel.getBackground();
        Drawable speakerBackground = speakerLabel.getBackground();
        // Both label backgrounds must be GradientDrawables, from the layout or from
        // tab_background, or these casts throw.
        GradientDrawable sessionBackgroundDrawable = (GradientDrawable) sessionBackground;
        GradientDrawable speakerBackgroundDrawable = (GradientDrawable) speakerBackground;
        int color = ThemeColors.getColor("topTabBackgroundcolorHigh");

        // Both tabs get a 2-pixel border in the highlight colour. The current tab is filled with
        // that colour and uses the button text colour, while the other tab is filled white with
        // text in the highlight colour.
        sessionBackgroundDrawable.setStroke(2, color);
        speakerBackgroundDrawable.setStroke(2, color);
        FragmentTransaction transaction;
        Bundle bundle = new Bundle();
        bundle.putString("eventid", eventId);
        bundle.putBoolean("coming_from_askAQuestion", true);
        bundle.putString("moduletypeid", moduleTypeId);
        // A fresh SpeakerListFragment is built on every call. With coming_from_askAQuestion and
        // the mode in its arguments, it replaces whatever is in the frame under the tag "speaker".
        speakerListFragment = new SpeakerListFragment();
        if (speakerTabSelected) {
            sessionListContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            speakerBackgroundDrawable.setColor(color);
            speakerLabel.setTextColor(ThemeColors.getColor("textcolorButtons"));
            sessionLabel.setTextColor(color);
            sessionBackgroundDrawable.setColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            speakerListFragment.initialize();
            speakerListFragment.setArguments(bundle);

            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_layout_session_list, speakerListFragment, "speaker")
                    .commit();

            // Search applies only to sessions, so it is hidden while speakers show.
            if (searchMenuItem != null)
                searchMenuItem.setVisible(false);

        } else {
            sessionListContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            sessionBackgroundDrawable.setColor(color);
            sessionLabel.setTextColor(ThemeColors.getColor("textcolorButtons"));
            speakerLabel.setTextColor(color);
            speakerBackgroundDrawable.setColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Looked up by the tag used in the speaker branch, so any speaker list is removed
            // before the session list shows.
            Fragment speakerListFragment = getActivity().getSupportFragmentManager().findFragmentByTag("speaker");
            if (speakerListFragment != null) {
                transaction.remove(speakerListFragment);
                transaction.commit();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            }

            if (searchMenuItem != null)
                searchMenuItem.setVisible(true);

            // Each call runs sessionQuery again and rebuilds the list from scratch, so filtering
            // and adapter state start fresh.
            Cursor cursor = DatabaseHelper.getDatabase()
                    .rawQuery(sessionQuery, null);

            sessions.clear();

            if (cursor != null && cursor.moveToNext()) {
                do {
                    // startdate, starttime and endtime are replaced in the row with display
                    // strings. For example, a start time of "13h30" becomes "01:30 PM".
                    DataRow row = new DataRow(cursor);
                    String date = row.getString("startdate");
                    if (date != null) {
                        String formattedDate = formatDate(date);
                        row.values.put("startdate", formattedDate);
                    }
                    String starttime = row.getString("starttime");
                    String endTime = row.getString("endtime");
                    if (starttime != null) {
                        String formattedTime = formatTime(starttime);
                        row.values.put("starttime", formattedTime);
                    }
                    if (endTime != null) {
                        String formattedTime = formatTime(endTime);
                        row.values.put("endtime", formattedTime);
                    }

                    sessions.add(row);
                } while (cursor.moveToNext());

                // A new adapter is set only when the query returned rows. With no rows, the cursor
                // is just closed and the existing adapter stays on the view.
                recyclerView.setAdapter(null);
                sessionAdapter = new AskQuestionSessionAdapter(sessions, getActivity(), questionSettings);
                sessionAdapter.setModuleId(moduleTypeId);
                recyclerView.setAdapter(sessionAdapter);
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * formats given time string to 12hr format
     *
     * @param time : time as 24hours
     * @return time as 12 hours format
     */
    private String formatTime(String time) {
        String ap;
        // Expects hours and minutes separated by "h". The minutes part is copied as is, and only
        // the hour is converted.
        String[] hourMin = time.split("h");
        int hour = 0;
        try {
            hour = Integer.parseInt(hourMin[0]);
        } catch (NumberFormatException e) {
            // A non-numeric hour returns the input unchanged.
            return time;
        }

        // Hours 0–11 and 24 are AM, with 24 shown as 0. For example, "24h15" gives "00:15 AM" and
        // "9h05" gives "09:05 AM".
        if (hour < 12 || hour == 24) {

            if (hour == 24)
                hour = 0;
            if (10 > hour) {
                ap = "0" + hour + ":" + hourMin[1] + " AM";
            } else {
                ap = hour + ":" + hourMin[1] + " AM";
            }

        } else {
            // Hours 12–23 are PM. 12 maps to 0 and then back to 12, so "12h00" gives "12:00 PM"
            // and "23h45" gives "11:45 PM".
            hour = hour - 12;
            if (hour == 0)
                hour = 12;
            if (10 > hour) {
                ap = "0" + hour + ":" + hourMin[1] + " PM";
            } else {
                ap = hour + ":" + hourMin[1] + " PM";
            }

        }
        return ap;
    }

    /**
     * Formats given date string to "MMM d"
     *
     * @param date: date to format
     * @return formatted date
     */
    private String formatDate(String date) {
        Date secondDate = null;
        // An English locale keeps parsing and month names independent of the device locale. The
        // input must be yyyy-MM-dd.
        SimpleDateFormat firstSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        try {
            secondDate = firstSdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unparseable dates are shown exactly as stored.
            return date;
        }

        SimpleDateFormat secondSdf = new SimpleDateFormat("MMM d", Locale.ENGLISH);
        String formattedDate = secondSdf.format(secondDate);
        // Gives an upper-case month abbreviation followed by the day without a leading zero.
        return formattedDate.toUpperCase();
    }

    private boolean hasSpeakerQuestions() {
        String query;
        // Settings are read again on each call, and updateTabs can call this several times. The
        // result is true only if the setting isn't "1", at least one of the event's speakers has
        // allowQandA = 1, and a speaker launcher (module type 40) exists.
        DataRow questionSettings = DatabaseHelper.queryFirst("questionsettings", "eventid", eventId);
        String disableSpeakerQuestion = questionSettings.getString("disableaskaquestionforspeakers", "0");
        if (!disableSpeakerQuestion.equals("1")) {

            query = "SELECT * FROM speakers where eventid = " + eventId + " AND allowQandA = 1";
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, null);
            if (cursor != null) {
                if (!cursor.moveToNext()) {
                    cursor.close();
                } else {
                    cursor.close();
                    return hasSpeakerModule();
                }
            }
        }
        return false;
    }

    private boolean hasSessionQuestions() {
        // Runs the full session query only to see whether it returns a first row. The result is
        // true only with at least one row and a session launcher, module type 107 or 10.
        String query = sessionQuery;
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, null);
        if (cursor != null && cursor.moveToNext()) {
            cursor.close();
            return isSessionModule();
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    private boolean isSessionModule() {
        return (LauncherHelper.isLauncherInCurrentEvent("107") || LauncherHelper.isLauncherInCurrentEvent("10"));
    }

    private boolean hasSpeakerModule() {
        return (LauncherHelper.isLauncherInCurrentEvent("40"));

    }

    @Override
    public void onClick(View v) {
        // Each case acts only when switching away from the current tab, so tapping the tab already
        // shown doesn't rebuild its content.
        switch (v.getId()) {
            case R.id.tv_session_label:
                if (speakerTabSelected) {
                    speakerTabSelected = false;
                    updateTabContent();
                }
                break;
            case R.id.tv_speaker_label:
                if (!speakerTabSelected) {
                    speakerTabSelected = true;
                    updateTabContent();
                }
                break;

        }
    }
}
