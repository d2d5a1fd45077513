/*
 * Builds a screen listing the events related to an event id taken from the CurrentEvent session,
 * with a month heading string placed before the events of that month, so the list holds both
 * String and DataRow entries. While loading, the events whose start-to-end range covers today are
 * also collected into a horizontal pager shown above the list. A search from the action bar swaps
 * in an adapter over the matching events, kept in filteredItems. The row click handler reads from
 * filteredItems when it is non-empty and from items otherwise. Picking an event stores its id in
 * the session and opens the splash screen for it, and a banner links to the app's store page when
 * an update should be announced.
 */
package com.melvovio.app.loopdcontainer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.UpdateStateHelper;
import com.melvovio.app.utils.ViewStyler;

import cz.intik.overflowindicator.OverflowPagerIndicator;
import cz.intik.overflowindicator.SimpleSnapHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The list adapter and the click handler both read the shared items and filteredItems lists, so
 * positions in the shown list must match the list the click handler picks.
 */
public class TelratixEventTimelineActivity extends BaseActivity {

    private EventAdapter adapter;
    private ListView listView;
    /**
     * Month heading Strings and event DataRows in display order. The contains check adds each
     * month string at most once.
     */
    private List items = new ArrayList();
    /**
     * Id whose related events are listed. It is saved in onSaveInstanceState because the session
     * copy is cleared once onCreate has read it.
     */
    private String dataSource = null;
    /**
     * Matches from the last non-empty search. It is empty when no search is active, and clicks
     * then index into items.
     */
    private List filteredItems = new ArrayList();

    private MenuItem searchItem;
    private TextView updateText;
    private Button updateButton;
    private LinearLayout updateBox;

    /**
     * Today as a yyyyMMdd integer. Year, month and day digits fall in significance, so comparing
     * these integers orders days, which lets the date range check use plain ints.
     */
    private int today;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The id is read and then cleared from the session, so it only affects this launch; a
        // recreated screen restores it from saved state, and a later start with no new id gets a
        // null data source.
        if (savedInstanceState != null)
            dataSource = savedInstanceState.getString("dataSource");
        else
            dataSource = CurrentEvent.getInstance().getEventId();
        CurrentEvent.getInstance().clearEventId();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.telratix_events);
        ViewStyler.styleActivity(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        // A fixed English locale keeps the formatted digits independent of device settings before
        // parseInt reads them.
        today = Integer.parseInt(sdfDate.format(calendar.getTime()));

        List<DataRow> current = new ArrayList<>();

        // Each event adds its month heading if new, then itself, to items, in the order this call
        // returns them.
        List<DataRow> events = EventLauncher.getRelatedEvents(dataSource, true);
        for (DataRow event : events) {

            String month = formatMonth(event.getValue("datefrom"));
            if (!items.contains(month))
                items.add(month);

            // The first venue row with a matching eventid supplies the name stored on the event as
            // address. The adapter shows that value as the location, and search matches against
            // it.
            DataRow venue = DatabaseHelper.queryFirst("venues", "eventid", event.getValueOrDefault("id", ""));

            event.values.put("address", venue.getValueOrDefault("name", null));
            items.add(event);

            // Dashes are stripped to get the same yyyyMMdd integer form as today. A missing start
            // date becomes 0; an event without an end date ends on its start day.
            int datefrom = Integer.parseInt(event.getValueOrDefault("datefrom", "0").replace("-", ""));
            String datetoValue = event.getValueOrDefault("dateto", "");
            int dateto = TextHelper.isBlank(datetoValue) ? datefrom : Integer.parseInt(datetoValue.replace("-", ""));

            // Both ends are inclusive, so an event that starts or ends today counts as current.
            if (datefrom <= today && today <= dateto) {
                current.add(event);
            }
        }

        listView = (ListView) findViewById(R.id.listView);
        adapter = new EventAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes whatever list the current adapter shows: filteredItems after
                // a search with matches, items otherwise.
                Object obj;
                if (filteredItems.size() > 0)
                    obj = filteredItems.get(i);
                else
                    obj = items.get(i);

                // Month heading strings are ignored here; only event rows open a screen.
                if (obj instanceof DataRow) {
                    DataRow currentEvent = (DataRow) obj;
                    Intent intent = new Intent(TelratixEventTimelineActivity.this, TelratixSplashActivity.class);
                    intent.putExtra(TelratixSplashActivity.fromEventListExtra, true);
                    intent.putExtra("eventid", currentEvent.getValue("id"));
                    // The id travels both as an intent extra and through the shared CurrentEvent
                    // session.
                    CurrentEvent.getInstance().setEventId(TelratixEventTimelineActivity.this, currentEvent.getValue("id"));
                    startActivity(intent);
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The pager adapter gets only the events running today, in list order.
        recyclerView.setAdapter(new EventTimelineAdapter(this, current));

        OverflowPagerIndicator indicator = (OverflowPagerIndicator) findViewById(R.id.view_pager_indicator);
        // The indicator and snap helper are attached only for two or more current events. With
        // zero or one, the pager wrapper and indicator are hidden, so a single current event shows
        // only in the list.
        if (current.size() > 1) {
            indicator.attachToRecyclerView(recyclerView);
            SimpleSnapHelper snapHelper = new SimpleSnapHelper(indicator);
            snapHelper.attachToRecyclerView(recyclerView);
        } else {
            findViewById(R.id.recyclerViewWrapper).setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        }


        //update notification
        updateText = (TextView) findViewById(R.id.text_view_update_text);
        ViewStyler.styleTextView(updateText);
        updateText.setTextColor(ThemeColors.getColor("textcolor"));
        updateText.setText(Localization.getLocalizedValue(TelratixEventTimelineActivity.this, "update_app_label_update_available_android"));


        updateButton = (Button) findViewById(R.id.button_update_text);
        updateButton.setText(Localization.getLocalizedValue(TelratixEventTimelineActivity.this, "update_app_action_update"));
        updateButton.setTextColor(ThemeColors.getColor("textcolorButtons"));
        updateButton.setBackgroundColor(ThemeColors.getColor("buttonBackgroundColor"));

        updateBox = (LinearLayout) findViewById(R.id.linear_update_box);

        // The banner's visibility is fixed here from the helper's answer and is not rechecked
        // while the screen stays open.
        if (UpdateStateHelper.shouldNotifyAboutUpdate(this)) {
            updateBox.setVisibility(View.VISIBLE);
        } else {
            updateBox.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                String pname = context.getPackageName();
                // The market scheme needs an installed store app. Without one, startActivity
                // throws ActivityNotFoundException, and the web store page for the same package
                // name is opened instead.
                try {
                    startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                            "market://details?id=" + pname)));
                } catch (ActivityNotFoundException e) {
                    startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                            "https://play.google.com/store/apps/details?id="
                                                    + pname)));
                }

            }
        });

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored first thing in onCreate, before the session id would be consulted.
        outState.putString("dataSource", dataSource);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchItem = menu.findItem(R.id.search);
        searchItem.setIcon(ViewStyler.tintDrawable(searchItem.getIcon(), ThemeColors.getColor("navigationColor")));
        // Collapsing to an action view is what triggers the expand and collapse callbacks below.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchItem.setVisible(true);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The top_part view is hidden while the search field is open and shown again when
                // it collapses.
                findViewById(R.id.top_part).setVisibility(View.GONE);
                return true;
            }


            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                findViewById(R.id.top_part).setVisibility(View.VISIBLE);
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering both on submit and on each text change keeps the list in step with the
                // query as it is typed.
                if (adapter != null) {
                    adapter.filter(query);
                }
                return true;
            }


            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) {
                    adapter.filter(newText);
                }
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Draws event rows itself and hands every other entry, such as month heading strings, to the
     * ListItem base adapter.
     */
    private class EventAdapter extends ListItem.ListItemAdapter {

        private LayoutInflater inflater;
        private List events;

        public EventAdapter(Context context, List events) {
            super(context, events);
            this.events = events;

            inflater = TelratixEventTimelineActivity.this.getLayoutInflater();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object object = events.get(position);
            // An exact class comparison, so only plain DataRow instances get the event layout.
            if (object.getClass() == DataRow.class) {
                DataRow event = (DataRow) object;
                // A fresh row is inflated on every call; convertView is not reused for event rows.
                View v = inflater.inflate(R.layout.cell_telratix_event_cell, parent, false);

                TextView name = (TextView) v.findViewById(android.support.v4.R.id.text);
                TextView location = (TextView) v.findViewById(R.id.location);
                TextView startDate = (TextView) v.findViewById(R.id.event_start_date);
                TextView endDate = (TextView) v.findViewById(R.id.event_end_date);


                ImageView avatar = (ImageView) v.findViewById(android.support.v4.R.id.icon);
                TextView initial = (TextView) v.findViewById(R.id.initial);

                name.setText(event.getValue("name"));
                if (event.has("address"))
                    location.setText(event.getValue("address"));
                else
                    v.findViewById(R.id.location_wrapper).setVisibility(View.GONE);

                String fromString = event.getValueOrDefault("datefrom", "");
                String toString = event.getValueOrDefault("dateto", "");

                startDate.setText(formatDay(fromString));

                // A one-day event, or one without an end date, shows only its start day.
                if (fromString.equals(toString) || toString.isEmpty()) {
                    endDate.setVisibility(View.GONE);
                } else {
                    endDate.setText("-\n" + formatDay(toString));
                }

                // Without a logo, the uppercased initials of the name are shown on a rounded
                // background. If they are blank, the initial view keeps whatever visibility the
                // layout gave it.
                if (event.has("eventlogo")) {
                    initial.setVisibility(View.GONE);
                    avatar.setVisibility(View.VISIBLE);
                    ImageUtil.load(getContext(), avatar, event.getValue("eventlogo"));
                } else {
                    avatar.setVisibility(View.GONE);
                    String name2 = HtmlText.getInitials(event.getValue("name")).toUpperCase();
                    if (!TextHelper.isBlank(name2)) {
                        initial.setVisibility(View.VISIBLE);
                        initial.setText(name2);
                        initial.setBackgroundResource(R.drawable.initial_bg_rounded_rectangle);
                    }
                }
                return v;
            } else {
                return super.getView(position, convertView, parent);
            }
        }


        /**
         * Replaces the ListView's adapter rather than changing this adapter's data. The activity's
         * adapter field keeps pointing at the first adapter, which works because filter reads and
         * writes the activity's own lists.
         */
        public void updateList(List list) {
            listView.setAdapter(null);
            listView.setAdapter(new EventAdapter(getContext(), list));
        }

        /**
         * An empty query clears the matches and shows items again. Otherwise, event rows whose
         * name or address contains the query, with both sides lowercased, are gathered once each,
         * so "EXP" matches a row named "Expo Hall". Month headings never match, so the results
         * form a flat event list.
         */
        public void filter(String queryText) {

            filteredItems.clear();
            if (queryText.isEmpty()) {
                updateList(items);
            } else {
                queryText = queryText.toLowerCase();

                for (Object obj : items) {

                    if (obj instanceof DataRow) {
                        DataRow row = (DataRow) obj;
                        if (((row.getValue("name") != null && row.getValue("name").toLowerCase().contains(queryText))
                                || (row.getValue("address") != null && row.getValue("address").toLowerCase().contains(queryText)))
                                && !filteredItems.contains(row)) {
                            filteredItems.add(row);
                        }
                    }
                    updateList(filteredItems);
                }
            }
        }
    }

    /**
     * Abbreviated English weekday and day of month, such as "Mon 3", shown as a row's start or end
     * day.
     */
    private String formatDay(String s) {
        Date date = parseDate(s);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d", Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * Full English month name and year. Events in the same month produce equal strings, which is
     * what lets the contains check share one heading.
     */
    private String formatMonth(String s) {
        Date date = parseDate(s);
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * Reads fixed positions after removing dashes, so both yyyyMMdd and yyyy-MM-dd work. A string
     * under eight characters throws from substring, and non-digits throw from parseInt. The Date
     * constructor takes years since 1900 and a zero-based month, hence the offsets, and interprets
     * the day in the default time zone.
     */
    private Date parseDate(String s) {
        s = s.replace("-", "");
        int year = Integer.parseInt(s.substring(0, 4));
        int month = Integer.parseInt(s.substring(4, 6));
        int day = Integer.parseInt(s.substring(6, 8));
        Date scheduleDate = new Date(year - 1900, month - 1, day);
        return scheduleDate;
    }
}
