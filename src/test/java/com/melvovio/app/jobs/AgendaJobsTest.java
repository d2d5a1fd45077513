package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.Switch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.utils.AlarmBroadcastReceiver;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.stub.server.AgendaEndpoints;
import com.melvovio.app.modules.agenda.AgendaTypes;
import com.melvovio.app.modules.eventtimeline.SessionDetailFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Programme jobs: agenda, session detail, my agenda, personal programme, reminders, favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AgendaJobsTest {

    @Before
    public void grantLocation() throws Exception {
        StartHarness.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Taps the home-screen tile with the title, on whichever grid page it is (the grid lays out only what fits). */
    private static void tapTile(StartHarness h, String title) throws Exception {
        h.tapTile(title);
    }

    /** The Sessions tile lists the day's sessions; a tap opens the session's detail. */
    @Test
    public void browseAgendaAndOpenSession() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        tapTile(h, "Sessions");
        assertTrue(((android.support.v4.app.FragmentActivity) h.current()).getSupportFragmentManager().getFragments().get(0) instanceof AgendaTypes);
        assertNotNull(h.findText("9:00 AM - 10:00 AM"));
        h.tap("Opening Keynote");
        assertTrue(((android.support.v4.app.FragmentActivity) h.current()).getSupportFragmentManager().getFragments().get(0) instanceof SessionDetailFragment);
        assertNotNull(h.findText("Where the aftermarket is heading in 2027."));
        assertNotNull(h.findText("Ada Okafor"));
        assertNotNull(h.findText("Main Hall"));
        // a session that needs registration says so in a label that can be seen
        View row = h.back().findText("Opening Keynote");
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        ((View) row.getParent()).scrollBy(0, row.getHeight() * 2);
        h.follow(300, 2000).tap("Supply Chain Workshop");
        assertNotEquals(0, ((android.widget.TextView) h.findText("Registration required")).getCurrentTextColor());
    }

    /** The agenda filtered by type lists the session groups, each with its switch on. */
    @Test
    public void typeFilterListsTheSessionGroups() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        tapTile(h, "Sessions");
        AgendaTypes agenda = (AgendaTypes) ((android.support.v4.app.FragmentActivity) h.current()).getSupportFragmentManager().getFragments().get(0);
        agenda.onContextItemSelected(new RoboMenuItem(2));
        h.tap(h.current().findViewById(R.id.linear_layout_Filter));
        View row = (View) h.findText("Plenary").getParent();
        assertTrue(((Switch) row.findViewById(R.id.switch_topic)).isChecked());
    }

    /** The timeline view lays the day's sessions out by location; its day strip picks another day. */
    @Test
    public void timelineShowsTheDaysSessions() throws Exception {
        StartHarness h = openTimeline();
        assertNotNull(h.screen(), h.findText("MAIN HALL"));
        assertNotNull(h.findText("Opening Keynote"));
        // a later session lies in the timeline's scroll view and comes on screen when scrolled to
        View later = h.findText("Supply Chain Workshop");
        HorizontalScrollView timeline = h.current().findViewById(R.id.hsv_timeline);
        ViewParent parent = later.getParent();
        while (parent != null && parent != timeline) {
            parent = parent.getParent();
        }
        assertEquals(timeline, parent);
        int[] cell = new int[2];
        int[] scroll = new int[2];
        later.getLocationInWindow(cell);
        timeline.getLocationInWindow(scroll);
        timeline.scrollTo(timeline.getScrollX() + cell[0] - scroll[0], 0);
        h.follow(300, 2000);
        assertTrue(later.getGlobalVisibleRect(new Rect()));

        // the day strip under it: each day has its width, and a touch where the second day is drawn shows that day
        ViewGroup strip = h.current().findViewById(R.id.calendarView);
        View second = strip.getChildAt(1);
        assertTrue(strip.getChildAt(0).getWidth() > 0 && second.getGlobalVisibleRect(new Rect()));
        int[] at = new int[2];
        second.getLocationInWindow(at);
        float x = at[0] + second.getWidth() / 2f;
        float y = at[1] + second.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = h.current().getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        h.follow(1000, 20000);
        assertNotNull(h.screen(), h.findText("Closing Panel"));
        assertNull(h.findText("Opening Keynote"));
    }

    /** On today, with a session running now, the timeline shows the now line. */
    @Test
    public void timelineOnTodayShowsTheNowLine() throws Exception {
        JsonObject running = table("sessions").get(0).getAsJsonObject().deepCopy();
        java.util.Date today = new java.util.Date();
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(today);
        running.addProperty("id", "3099");
        running.addProperty("name", "Counter Talk Live");
        running.addProperty("date", new java.text.SimpleDateFormat("dd/MM/yyyy").format(today));
        running.addProperty("startdate", day + " 00:00:00");
        running.addProperty("enddate", day + " 23:59:00");
        running.addProperty("starttime", "00h00");
        running.addProperty("endtime", "23h59");
        table("sessions").add(running);
        try {
            StartHarness h = openTimeline();
            assertNotNull(h.screen(), h.findText("Counter Talk Live"));
            assertNotNull(h.findText("NOW"));
        } finally {
            removeWhere("sessions", "id", "3099");
        }
    }

    /** Starts the app, opens Sessions and picks Timeline in the filter menu. */
    private static StartHarness openTimeline() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        tapTile(h, "Sessions");
        AgendaTypes agenda = (AgendaTypes) ((android.support.v4.app.FragmentActivity) h.current()).getSupportFragmentManager().getFragments().get(0);
        agenda.onContextItemSelected(new RoboMenuItem(3));
        return h.follow(1000, 20000);
    }

    /** Starts the app and logs Lena (user 7101, registrant 5101) in, as the login screen leaves it. */
    private static StartHarness startLoggedIn() throws Exception {
        return StartHarness.launchLoggedIn("7101", "5101", "4101", "lena.vogt@brakeline.example", "a90bc9bd86fea4278db226a3eb67a278453e718f");
    }

    private static JsonArray table(String name) {
        return AgendaEndpoints.table(StartHarness.server(), name);
    }

    /** The session ids of a table's rows whose column has the value. */
    private static List<String> ids(String name, String column, String value, String idColumn) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : table(name)) {
            if (value.equals(e.getAsJsonObject().get(column).getAsString())) {
                out.add(e.getAsJsonObject().get(idColumn).getAsString());
            }
        }
        return out;
    }

    private static void removeWhere(String name, String column, String value) {
        JsonArray rows = table(name);
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (value.equals(rows.get(i).getAsJsonObject().get(column).getAsString())) {
                rows.remove(i);
            }
        }
    }

    /** Taps the star of the agenda row showing the session name (the row when it has none), scrolling the list down to it as a user would. */
    private static void tapStar(StartHarness h, String name) throws Exception {
        View row = h.findText(name);
        for (int i = 0; row == null && i < 5; i++) {
            h.current().findViewById(R.id.recycle_view_agenda_sessions).scrollBy(0, 200);
            row = h.follow(300, 5000).findText(name);
        }
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        View star = row.findViewById(R.id.image_view_star_my_agenda);
        h.tap(star.getVisibility() == View.VISIBLE ? star : row);
    }

    /** Swipes the agenda to the page (0 the sessions, 1 My agenda) and gives the texts it shows. */
    private static List<String> showPage(StartHarness h, int page) throws Exception {
        android.support.v4.app.Fragment agenda = ((android.support.v4.app.FragmentActivity) h.current()).getSupportFragmentManager().getFragments().get(0);
        android.support.v4.view.ViewPager pager = agenda.getView().findViewById(R.id.pager);
        pager.setCurrentItem(page, false);
        h.follow(1000, 20000);
        List<String> texts = new ArrayList<>();
        StartHarness.visibleTexts(page(h, page), texts);
        return texts;
    }

    /** The view of the Sessions screen's page. */
    private static View page(StartHarness h, int page) {
        android.support.v4.app.Fragment agenda = ((android.support.v4.app.FragmentActivity) h.current()).getSupportFragmentManager().getFragments().get(0);
        android.support.v4.view.ViewPager pager = agenda.getView().findViewById(R.id.pager);
        return agenda.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + page).getView();
    }

    private static void confirmDialog(StartHarness h) throws Exception {
        h.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_positive));
    }

    /** The star adds a session to My agenda on the server; a parallel one replaces it (when the event says so); a second tap removes it. */
    @Test
    public void addAndRemoveSessionInMyAgenda() throws Exception {
        JsonObject settings = table("agendasettings").get(0).getAsJsonObject();
        settings.addProperty("notallowparallelsessions", "1");
        try {
            StartHarness h = startLoggedIn();
            tapTile(h, "Sessions");
            // the list takes the page below the tabs; the timeline and its Now button stay hidden out of timeline mode
            View page = page(h, 0);
            assertEquals(View.GONE, page.findViewById(R.id.hsv_timeline).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.rel_oval_now).getVisibility());
            assertEquals(page.getHeight(), page.findViewById(R.id.rel_agenda_list).getBottom());
            tapStar(h, "Digital Parts Catalogue");
            assertEquals(java.util.Arrays.asList("3003"), ids("agendaentries", "registrantid", "5101", "sessionid"));
            // My agenda, the second page, lists her session and no other
            List<String> myAgenda = showPage(h, 1);
            assertTrue(myAgenda.toString(), myAgenda.contains("Digital Parts Catalogue") && !myAgenda.contains("Opening Keynote"));
            showPage(h, 0);

            // the parallel workshop needs a registration: its detail's register button replaces the catalogue session
            tapStar(h, "Supply Chain Workshop");
            h.tap(h.current().findViewById(R.id.session_register_button));
            confirmDialog(h);
            assertEquals(java.util.Arrays.asList("3002"), ids("agendaentries", "registrantid", "5101", "sessionid"));

            h.tap(h.current().findViewById(R.id.session_unregister_button));
            confirmDialog(h);
            assertEquals(0, ids("agendaentries", "registrantid", "5101", "sessionid").size());
        } finally {
            settings.addProperty("notallowparallelsessions", "0");
            removeWhere("agendaentries", "registrantid", "5101");
        }
    }

    /** Registering for the limited Closing Panel stores it in the programme, fills the session and sets the 15-minute reminder. */
    @Test
    public void registerForLimitedSessionAndGetReminder() throws Exception {
        try {
            StartHarness h = startLoggedIn();
            Intent open = new Intent().putExtra("id", "3004");
            FormNavigator.navigateToClassName((android.support.v4.app.FragmentActivity) h.current(), open, FormNavigator.SESSION_DETAIL, "Session");
            h.follow(1000, 20000);
            assertNotNull(h.findText("Registration required"));
            h.tap(h.current().findViewById(R.id.session_register_button_prev));
            assertEquals(java.util.Arrays.asList("3004"), ids("programitems", "userid", "7101", "objectid"));
            assertEquals("1", DatabaseHelper.queryFirst("sessions", "id", "3004").getString("isfull"));

            AlarmManager alarms = (AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            assertEquals(sdf.parse("2027-03-11 14:45:00").getTime(), alarm.triggerAtTime);
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            new AlarmBroadcastReceiver().onReceive(h.app, fired);
            NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("Closing Panel starts in 15 minutes", n.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            removeWhere("programitems", "userid", "7101");
        }
    }

    /** With parallel sessions not allowed, the mandatory catalogue session in Lena's programme refuses the workshop at the same time. */
    @Test
    public void mandatorySessionRefusesAParallelRegistration() throws Exception {
        JsonObject settings = table("personalsettings").get(0).getAsJsonObject();
        settings.addProperty("notallowparallelsessions", "1");
        addToProgramme("3003");
        table("programitems").get(table("programitems").size() - 1).getAsJsonObject().addProperty("mandatory", "1");
        try {
            StartHarness h = startLoggedIn();
            tapTile(h, "My Programme");
            FormNavigator.navigateToClassName((android.support.v4.app.FragmentActivity) h.current(), new Intent().putExtra("id", "3002"), FormNavigator.SESSION_DETAIL, "Session");
            h.follow(1000, 20000).tap(h.current().findViewById(R.id.session_register_button_prev));
            assertEquals("You already have a session at this time.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            assertEquals(java.util.Arrays.asList("3003"), ids("programitems", "userid", "7101", "objectid"));
        } finally {
            settings.remove("notallowparallelsessions");
            removeWhere("programitems", "userid", "7101");
        }
    }

    /** Long-presses the list row showing the text, as the list passes a long press on. */
    private static void longPress(StartHarness h, String text) throws Exception {
        View row = h.findText(text);
        while (!(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        h.follow(500, 5000);
    }

    /** Puts the session into Lena's programme on the server, as another device of hers would. */
    private static void addToProgramme(String session) {
        JsonObject item = new JsonObject();
        item.addProperty("id", "69" + session);
        item.addProperty("userid", "7101");
        item.addProperty("object", "session");
        item.addProperty("objectid", session);
        item.addProperty("event", "1001");
        table("programitems").add(item);
    }

    /** The time of the one reminder alarm set. */
    private static long reminderAt(StartHarness h) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        return alarms.get(0).triggerAtTime;
    }

    private static long time(String local) throws Exception {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(local).getTime();
    }

    /** My Programme lists the sessions the server keeps for the user; a long press and "yes" removes one there too; a mandatory one can't be removed. */
    @Test
    public void viewMyProgrammeAndRemoveItem() throws Exception {
        addToProgramme("3001");
        table("programitems").get(table("programitems").size() - 1).getAsJsonObject().addProperty("mandatory", "1");
        addToProgramme("3003");
        try {
            StartHarness h = startLoggedIn();
            tapTile(h, "My Programme");
            assertNotNull(h.findText("Opening Keynote"));
            longPress(h, "Opening Keynote");
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
            longPress(h, "Digital Parts Catalogue");
            h.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals(java.util.Arrays.asList("3001"), ids("programitems", "userid", "7101", "objectid"));
            assertEquals(null, h.findText("Digital Parts Catalogue"));
            assertNotNull(h.findText("Opening Keynote"));
        } finally {
            removeWhere("programitems", "userid", "7101");
        }
    }

    /** A session's detail marks it favourite (after asking the e-mail once); the favourite is synced and shown in the favourites list. */
    @Test
    public void markSessionFavouriteFromDetail() throws Exception {
        try {
            StartHarness h = startLoggedIn();
            tapTile(h, "Sessions");
            h.tap("Opening Keynote");
            h.tap("Add to Favourites");
            android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((android.widget.EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText("lena.vogt@brakeline.example");
            h.tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
            android.app.AlertDialog added = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("The item was added to Favourites", shadowOf(added).getMessage());
            assertEquals(java.util.Arrays.asList("3001"), ids("favoritesstore", "isDeleted", "0", "tableid"));

            // "Show Favourites" lists it; from there its detail takes it out again, on the server too
            h.tap(added.getButton(DialogInterface.BUTTON_NEGATIVE));
            h.tap("Opening Keynote");
            h.tap("Remove from Favourites");
            assertEquals(java.util.Arrays.asList("3001"), ids("favoritesstore", "isDeleted", "1", "tableid"));
            assertNotNull(h.findText("Add to Favourites"));
        } finally {
            removeWhere("favoritesstore", "userid", "7101");
        }
    }

    /** When a sync brings a new start time for a session in the programme, its reminder moves with it. */
    @Test
    public void reminderMovesAfterSync() throws Exception {
        JsonObject keynote = null;
        for (JsonElement e : table("sessions")) {
            keynote = "3001".equals(e.getAsJsonObject().get("id").getAsString()) ? e.getAsJsonObject() : keynote;
        }
        addToProgramme("3001");
        try {
            StartHarness h = startLoggedIn();
            tapTile(h, "My Programme");
            assertEquals(time("2027-03-10 08:45"), reminderAt(h));

            keynote.addProperty("startdate", "2027-03-10 09:30:00");
            keynote.addProperty("timestampupdated", "1900000000");
            StartHarness.launch(null).follow(3000, 60000);
            assertEquals(time("2027-03-10 09:15"), reminderAt(h));
        } finally {
            keynote.addProperty("startdate", "2027-03-10 09:00:00");
            keynote.addProperty("timestampupdated", "1765800200");
            removeWhere("programitems", "userid", "7101");
        }
    }

    /** When the device's time zone changes, the reminder is set again for the session's start in the new zone. */
    @Test
    public void reminderMovesAfterTimezoneChange() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        addToProgramme("3001");
        try {
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Brussels"));
            StartHarness h = startLoggedIn();
            tapTile(h, "My Programme");
            assertEquals(time("2027-03-10 08:45"), reminderAt(h));

            // as the system does: the zone changes, then ACTION_TIMEZONE_CHANGED goes out
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
            h.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "America/New_York"));
            h.follow(500, 5000);
            assertEquals(time("2027-03-10 08:45"), reminderAt(h));
        } finally {
            java.util.TimeZone.setDefault(zone);
            removeWhere("programitems", "userid", "7101");
        }
    }
}
