/*
 * End-to-end Robolectric tests of the event-container flows: adding an event by access code,
 * recovering a lost code, the event list with its search and today carousel, removing a recent
 * event, the first-run wizard and login. Each test drives the app through StartHarness, which
 * launches an intent, follows the screens it opens and exposes the current activity and its texts.
 * Results are checked against the app's tables through DatabaseHelper and against the server's
 * in-memory tables. Tests that edit shared server rows restore them in finally, and
 * AppConfig.appId is saved and put back around every test. Tests with the mcc001 qualifier start
 * the container build at its own first screen; the others reach the container screens through the
 * access-code deep link.
 */
package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.TextView;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.loopdcontainer.TelratixAccessCodeActivity;
import com.melvovio.app.loopdcontainer.TelratixEventTimelineActivity;
import com.melvovio.app.loopdcontainer.TelratixLoginActivity;
import com.melvovio.app.loopdcontainer.TelratixLostAccessCodeActivity;
import com.melvovio.app.loopdcontainer.TelratixWizardActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.stub.server.ContainerEndpoints;
import com.melvovio.stub.server.StartStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Add an event with an access code, lost access code, my events, first-run wizard, container login.
 * The branded build reaches the container screens by the deep link; the container build (R.bool.loopdapp true)
 * is the mcc001 qualifier.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerJobsTest {

    /**
     * Copy of the static AppConfig.appId taken before each test; without it a change made during
     * one test, by the app or the test, would carry into the next test in the same JVM.
     */
    private String appId;

    @Before
    public void keepAppId() {
        appId = AppConfig.appId;
    }

    @After
    public void restoreAppId() {
        AppConfig.appId = appId;
    }

    /**
     * Builds a VIEW intent whose URI carries the access code after the scheme prefix, launches it
     * and follows the screens it opens, through the server lookup, to the screen the code leads
     * to.
     */
    private static StartHarness deepLink(String code) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("loopdevents://accesscode:" + code));
        return StartHarness.launch(link).follow(3000, 60000);
    }

    /**
     * Grants both location permissions before launching with no intent; firstRunWizard launches
     * the same way without the grant and lands on the wizard, while this helper lands on the
     * access code screen.
     */
    private static StartHarness containerApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return StartHarness.launch(null).follow(2000, 60000);
    }

    /**
     * Reads the standard message view of the latest dialog, so it relies on a dialog that has
     * android.R.id.message, as AlertDialog does; it returns null when no dialog was shown.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Counts rows of the server's lostaccesscodemails table whose email equals the argument
     * exactly; callers compare counts before and after, so mails already stored do not affect
     * them.
     */
    private static int mails(String email) {
        int n = 0;
        for (JsonElement mail : ContainerEndpoints.table(StartHarness.server(), "lostaccesscodemails")) {
            n += email.equals(mail.getAsJsonObject().get("email").getAsString()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void addAnEventByDeepLink() throws Exception {
        StartHarness h = deepLink("expo28");
        assertTrue(h.screen(), h.current() instanceof TelratixEventTimelineActivity);
        assertNotNull(h.screen(), h.findText("Trade Expo Amsterdam 2028"));
        assertNotNull(h.findText("RAI Hall 5"));
        // The code lookup stores both the container row for the code and the app row it points to;
        // the second query uses the tcappid read back from the first.
        assertEquals("300002210", DatabaseHelper.queryFirst("appcontainer", "accesscode", "expo28").getString("tcappid"));
        assertEquals("Trade Expo", DatabaseHelper.queryFirst("app", "id", "300002210").getString("name"));
        // the opened event's action bar: its title reads on the bar's colour
        h.tap("Trade Expo Amsterdam 2028");
        // Keeps the last TextView child of the action bar as its title; if there is none, title
        // stays null and the assertion below fails with a NullPointerException.
        ViewGroup bar = h.current().findViewById(R.id.action_bar);
        TextView title = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            title = bar.getChildAt(i) instanceof TextView ? (TextView) bar.getChildAt(i) : title;
        }
        assertEquals("Trade Expo Amsterdam 2028", title.getText().toString());
        // The background is read from a private field by reflection and cast to ColorDrawable;
        // comparing its colour with the title's text colour checks that the title does not vanish
        // into the bar.
        ColorDrawable background = ReflectionHelpers.getField(h.current().findViewById(R.id.action_bar_container), "mBackground");
        assertNotEquals(background.getColor(), title.getCurrentTextColor());
    }

    /** Back from the event list that a deep link opened, the access code screen stays: the link's code is not sent again. */
    @Test
    public void backFromTheLinkedEventsStaysOnTheAccessCode() throws Exception {
        StartHarness h = deepLink("expo28");
        assertTrue(h.screen(), h.current() instanceof TelratixEventTimelineActivity);
        // back() finishes the event list and resumed() brings up the activity below it, which must
        // again be the access code screen rather than a fresh submission of the linked code.
        h = h.back().resumed();
        assertTrue(h.screen(), h.current() instanceof TelratixAccessCodeActivity);
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void addAnEventByTypedCode() throws Exception {
        StartHarness h = containerApp();
        assertTrue(h.screen(), h.current() instanceof TelratixAccessCodeActivity);
        // Types the code into the input and taps OK; follow then runs the server call and the
        // event download.
        h.type(R.id.access_code_input, "summit27").tap(h.current().findViewById(R.id.access_code_ok));
        h.follow(3000, 60000);
        assertTrue(h.screen(), h.current() instanceof BaseLauncher);
        assertNotNull(h.screen(), h.findText("Parts Summit 2027"));
        // The row of the event the code belongs to must carry "1" in this column once the event's
        // data has been fetched.
        assertEquals("1", DatabaseHelper.queryFirst("events", "id", "1001").getString("datafromgeteventcall"));
    }

    @Test
    public void aWrongAccessCodeLoadsNothing() throws Exception {
        // A code the server does not know: the app stays on the access code screen, shows the
        // error, and writes no row to either table, so nothing partial is stored before the code
        // is validated.
        StartHarness h = deepLink("expo99");
        assertTrue(h.screen(), h.current() instanceof TelratixAccessCodeActivity);
        assertEquals("Invalid access code", dialogMessage());
        assertEquals(0, DatabaseHelper.countRows("appcontainer"));
        assertEquals(0, DatabaseHelper.countRows("app"));
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void recoverALostAccessCode() throws Exception {
        // The action is found by its localized label, so the test follows whatever text the
        // Localization table supplies for that key.
        StartHarness h = containerApp().tap(Localization.getLocalizedValue(RuntimeEnvironment.getApplication(), "homescreen_action_lost_access_code"));
        assertTrue(h.screen(), h.current() instanceof TelratixLostAccessCodeActivity);
        // Counted before submitting so the later check only needs the count to grow, whatever
        // mails earlier runs left.
        int before = mails("dana.reyes@tradeexpo.example");
        h.type(R.id.access_code_lost_email_input, "dana.reyes@tradeexpo.example")
                .tap(h.current().findViewById(R.id.access_code_lost_submit_button));
        assertEquals(Localization.getLocalizedValue(h.app, "lostcode_label_email_sent"), dialogMessage());
        assertTrue(mails("dana.reyes@tradeexpo.example") > before);
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void anUnknownEmailGetsNotFound() throws Exception {
        StartHarness h = containerApp().tap(Localization.getLocalizedValue(RuntimeEnvironment.getApplication(), "homescreen_action_lost_access_code"));
        h.type(R.id.access_code_lost_email_input, "nobody@nowhere.example")
                .tap(h.current().findViewById(R.id.access_code_lost_submit_button));
        assertEquals(Localization.getLocalizedValue(h.app, "lostcode_label_not_found"), dialogMessage());
        assertEquals(0, mails("nobody@nowhere.example"));
        assertTrue(h.current() instanceof TelratixLostAccessCodeActivity);
    }

    /**
     * Depth-first, pre-order search returning the first view of the type, v itself included; a
     * view that is not a ViewGroup ends the loop at once through its condition, and null means no
     * match.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void myEventsByMonthSearchAndOpen() throws Exception {
        StartHarness h = deepLink("expo28");
        assertNotNull(h.screen(), h.findText("May 2028"));
        assertNotNull(h.findText("September 2028"));
        assertNotNull(h.findText("Trade Expo Chicago 2028"));
        h.tap(h.current().findViewById(R.id.search));
        // The SearchView sits in the action bar, so it is searched from the decor view; setQuery
        // with submit false only changes the text, and follow(500, 5000) lets the filter apply.
        find(h.current().getWindow().getDecorView(), SearchView.class).setQuery("mccormick", false);
        h.follow(500, 5000);
        // The query text is not in the Chicago event's title, yet that event stays listed and is
        // tapped below, so the filter matches on data other than the shown name.
        assertNull(h.screen(), h.findText("Trade Expo Amsterdam 2028"));
        h.tap("Trade Expo Chicago 2028").follow(3000, 60000);
        assertTrue(h.screen(), h.current() instanceof BaseLauncher);
        assertNotNull(h.screen(), h.findText("Programme"));
        assertEquals("1", DatabaseHelper.queryFirst("events", "id", "2202").getString("datafromgeteventcall"));
    }

    @Test
    public void eventsRunningTodayShowInTheCarousel() throws Exception {
        // The server is started first so its event rows exist and can be edited in place before
        // the deep link fetches them.
        StartHarness.startServer();
        // Formatted in the same yyyy-MM-dd form as the seeded values restored in finally.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        JsonObject amsterdam = StartStore.row(StartHarness.server(), "events", "id", "2201");
        JsonObject chicago = StartStore.row(StartHarness.server(), "events", "id", "2202");
        // Amsterdam runs from today to today; Chicago only gets a start of today and keeps its
        // later end, so both events count as running today and the carousel holds 2 items.
        amsterdam.addProperty("datefrom", today);
        amsterdam.addProperty("dateto", today);
        chicago.addProperty("datefrom", today);
        try {
            StartHarness h = deepLink("expo28");
            RecyclerView carousel = (RecyclerView) h.current().findViewById(R.id.recyclerView);
            assertEquals(View.VISIBLE, h.current().findViewById(R.id.recyclerViewWrapper).getVisibility());
            assertEquals(2, carousel.getAdapter().getItemCount());
            // the list of all events keeps its room below the carousel
            assertTrue(h.current().findViewById(R.id.listView).getHeight() > 0);
        } finally {
            // Puts the seeded dates back, since these row objects are shared server state that
            // later tests read.
            amsterdam.addProperty("datefrom", "2028-05-16");
            amsterdam.addProperty("dateto", "2028-05-18");
            chicago.addProperty("datefrom", "2028-09-12");
        }
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void removeARecentEvent() throws Exception {
        StartHarness h = containerApp();
        h.type(R.id.access_code_input, "summit27").tap(h.current().findViewById(R.id.access_code_ok)).follow(3000, 60000);
        // Adding the event downloads its launchers; at least one launcher row for event 1001 must
        // exist before it can be removed.
        assertTrue(DatabaseHelper.countRows("launchers", "eventid", "1001") > 0);
        // Launching again shows the access code screen with the event in its recent events list.
        h = containerApp();
        assertNotNull(h.screen(), h.findText("Parts Summit 2027"));
        h.tap(h.current().findViewById(R.id.access_code_recent_events_gear));
        h.tap(h.current().findViewById(R.id.event_delete));
        // Deleting removes the event's launchers and resets its timestamp to "0" but keeps the
        // events row itself, since queryFirst still finds it.
        assertEquals(0, DatabaseHelper.countRows("launchers", "eventid", "1001"));
        assertEquals("0", DatabaseHelper.queryFirst("events", "id", "1001").getString("timestamp"));
        assertNull(h.screen(), h.findText("Parts Summit 2027"));
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void firstRunWizard() throws Exception {
        // No location permission is granted, so the container build starts on the wizard.
        StartHarness h = StartHarness.launch(null).follow(2000, 30000);
        assertTrue(h.screen(), h.current() instanceof TelratixWizardActivity);
        h.tap(Localization.getLocalizedValue(h.app, "wizard_action_allow_location"));
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(h.app).grantPermissions(location);
        // Robolectric does not answer permission requests itself, so the test grants both
        // permissions and delivers the result to the activity by hand.
        h.current().onRequestPermissionsResult(1, location, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        h.follow(1000, 10000);
        // Once location is granted the pager has moved from the first page (index 0) to the
        // second.
        assertEquals(1, ((ViewPager) h.current().findViewById(R.id.viewerpager)).getCurrentItem());
        h.tap(Localization.getLocalizedValue(h.app, "wizard_action_ready"));
        assertTrue(h.screen(), h.current() instanceof TelratixAccessCodeActivity);
    }

    /** Types the login and password and taps "log in"; its result goes back to the splash that asked, as the system does. */
    private static StartHarness logIn(StartHarness h, String login, String password) throws Exception {
        // The splash is taken as the activity just below the login screen in the harness's list,
        // so at least two activities must be open.
        Activity splash = h.activities.get(h.activities.size() - 2).get();
        Activity screen = h.current();
        assertTrue(h.screen(), screen instanceof TelratixLoginActivity);
        List<EditText> fields = new ArrayList<>();
        // EditTexts are collected in pre-order, so the first is taken as the login field and the
        // second as the password field, by layout order.
        collect(screen.getWindow().getDecorView(), fields);
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        h.tap(Localization.getLocalizedValue(h.app, "login_action_login"));
        // Robolectric does not pass a finished activity's result back to its caller, so the login
        // screen's result code and data are forwarded to the splash here.
        shadowOf(splash).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return h.follow(3000, 60000);
    }

    /**
     * Pre-order collection of every EditText under v, v included; the loop condition stops at
     * views that are not groups.
     */
    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) {
            out.add((EditText) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void loginInContainerMode() throws Exception {
        // This access code leads to a login screen before its events, so the login helper runs
        // straight after the deep link.
        StartHarness h = logIn(deepLink("members29"), "noor.haddad@fleetco.example", "Expo2028!");
        assertTrue(h.screen(), h.current() instanceof BaseLauncher);
        assertNotNull(h.screen(), h.findText("Fleet Members Day 2028"));
        // The login preferences keep the user id the server returned for the account.
        assertEquals("7201", LoginChecker.getLoginPreferences(h.app).getString("userid", null));
    }
}
