/*
 * Drives the profile, interests, status, travel details, settings, language change, a session
 * reminder and a Bluetooth check under Robolectric, working against the server that the @Before
 * method starts. Most tests log in through startLoggedIn, which passes login settings for
 * registrant 5101 straight to SyncResponseParser instead of filling in the login screen, and then
 * open home tiles by title. Server rows are live JsonObjects fetched with serverRow or
 * ProfileEndpoints.table, so a test can read what the app sent and change what the server returns.
 * Tests that change those rows restore them in finally blocks: they copy fields back, trim added
 * rows or reset flags.
 */
package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.JsonReader;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.utils.SyncResponseParser;
import com.melvovio.stub.server.ProfileEndpoints;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.notifications.NotificationFragment;

import org.junit.Before;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** My profile, settings, travel details, help and device settings, loading another event; as Lena Vogt (registrant 5101). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Starts the server before every test because startLoggedIn, serverRow and the table lookups
     * all read StartHarness.server().
     */
    @Before
    public void grant() throws Exception {
        StartHarness.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the app and stores Lena's login as Login does with the server's checklogin settings. */
    private static StartHarness startLoggedIn() throws Exception {
        // The settings JSON has userid 7101, attendeeid 4101, userregistrantid 5101,
        // externaluserid 88101 and role attendee, and it is parsed after the app has started and
        // settled.
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        SyncResponseParser.parseUserSettings(h.app, new JsonReader(new StringReader("{\"settings\":{\"userid\":\"7101\","
                + "\"attendeeid\":\"4101\",\"userregistrantid\":\"5101\",\"externaluserid\":\"88101\",\"role\":\"attendee\"}}")), "");
        return h;
    }

    /**
     * A linear scan of a server table that compares each row's "id" as a string. It returns the
     * row object held in the array, so a caller's changes show up in the server's data, and it
     * returns null when no row matches.
     */
    private static JsonObject serverRow(String table, String id) {
        for (JsonElement row : ProfileEndpoints.table(StartHarness.server(), table)) {
            if (id.equals(row.getAsJsonObject().get("id").getAsString())) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    /** Swipes through the home pages to the tile with the title and taps it. */
    private static StartHarness tapTile(StartHarness h, String title) throws Exception {
        return h.tapTile(title);
    }

    /**
     * A typed depth-first search that returns the first view of the type, checking v itself first,
     * or null when none matches.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The profile shows Lena, her badge code, interests and status; she edits her company and saves. */
    @Test
    public void profileShowsBadgeInterestsStatusAndSavesEditedFields() throws Exception {
        JsonObject lena = serverRow("registrant", "5101");
        // A deep copy is taken before the edit so the finally block can write the original values
        // back into the live row.
        JsonObject saved = lena.deepCopy();
        try {
            StartHarness h = tapTile(startLoggedIn(), "My profile");
            assertNotNull(h.findText("Lena Vogt"));
            assertNotNull(h.findText("PS27-5101"));
            assertNotNull(h.findText("Brake systems, Fleet sales"));
            assertNotNull(h.findText("Looking to network"));
            h.tap("Personal info");
            h.type(R.id.et_company, "Brakeline Group").type(R.id.et_email, "lena.vogt@brakeline.example");
            // Clicks the menu item with id 769 on the current screen; the assertions that follow
            // expect this to have sent the edited fields to the server.
            shadowOf(h.current()).clickMenuItem(769);
            h.follow(3000, 20000).resumed();
            assertEquals("Brakeline Group", lena.get("company").getAsString());
            // The function field was not edited and must still reach the server unchanged as
            // "Purchasing Manager".
            assertEquals("Purchasing Manager", lena.get("function").getAsString());
            assertNotNull(h.findText("Brakeline Group"));
        } finally {
            // Only keys present in the copy are written back; a key that the save added to the row
            // is left in place.
            for (String field : saved.keySet()) {
                lena.add(field, saved.get(field));
            }
        }
    }

    /** Interests are added (a comma list, blanks skipped) and deleted in edit mode; a duplicate is refused. */
    @Test
    public void interestsAddAndDelete() throws Exception {
        JsonArray interests = ProfileEndpoints.table(StartHarness.server(), "interests");
        int before = interests.size();
        try {
            StartHarness h = tapTile(startLoggedIn(), "My profile");
            h.tap("Interests");
            EditText add = (EditText) h.current().findViewById(R.id.et_interests);
            // "Diagnostics, , Fleet sales, Tyres" splits into four entries. The blank one is
            // skipped and "Fleet sales" already exists, which raises the duplicate toast, so only
            // Diagnostics and Tyres are added, giving before + 2.
            add.setText("Diagnostics, , Fleet sales, Tyres");
            add.onEditorAction(EditorInfo.IME_ACTION_DONE);
            h.follow(1000, 20000);
            assertEquals(before + 2, interests.size());
            assertNotNull(h.findText("Diagnostics"));
            assertNotNull(h.findText("Tyres"));
            assertEquals("You already have this interest", ShadowToast.getTextOfLatestToast());

            // Menu item 1 switches the list to edit mode, where each row reads "name      X".
            shadowOf(h.current()).clickMenuItem(1);
            h.follow(1000, 20000);
            h.tap("Brake systems      X");
            // Deleting sets isdeleted to "1" on the server row for interest 6101; the row itself
            // stays in the table.
            assertEquals("1", serverRow("interests", "6101").get("isdeleted").getAsString());
            assertNull(h.findText("Brake systems      X"));
            assertNotNull(h.findText("Fleet sales      X"));
        } finally {
            // Drops the added rows from the end and clears the delete flag on 6101.
            while (interests.size() > before) {
                interests.remove(interests.size() - 1);
            }
            serverRow("interests", "6101").addProperty("isdeleted", "0");
        }
    }

    /** A preset status is saved to the server and shown on the profile. */
    @Test
    public void statusPresetIsSavedAndShown() throws Exception {
        JsonObject mood = serverRow("mood", "6201");
        try {
            StartHarness h = tapTile(startLoggedIn(), "My profile");
            h.tap("Status");
            h.tap("Busy");
            // Menu.FIRST is the item whose click saves the chosen preset.
            shadowOf(h.current()).clickMenuItem(Menu.FIRST);
            h.follow(3000, 20000).resumed();
            assertEquals("Busy", mood.get("name").getAsString());
            assertNotNull(h.findText("Busy"));
        } finally {
            // Restores the name that profileShowsBadgeInterestsStatusAndSavesEditedFields expects
            // to see.
            mood.addProperty("name", "Looking to network");
        }
    }

    /** The travel details from the server: the flight, the hotel and a note; not those of another event. */
    @Test
    public void travelDetailsShowFlightHotelAndNote() throws Exception {
        StartHarness h = tapTile(startLoggedIn(), "My profile");
        h.tap("Travel details");
        assertNotNull(h.findText("Berlin to Brussels"));
        assertNotNull(h.findText("Brussels Airlines"));
        assertNotNull(h.findText("SN 2588"));
        assertNotNull(h.findText("Hotel Expo Brussels"));
        assertNotNull(h.findText("A shuttle leaves the hotel for the expo hall every 20 minutes from 7:30."));
        // The Chicago hotel belongs to another event's travel data and must not appear.
        assertNull(h.findText("Lakeside Hotel Chicago"));
    }

    /** The settings show the version and language; distance unit and push switch are changed. */
    @Test
    public void settingsDistanceUnitAndPush() throws Exception {
        JsonArray registrations = ProfileEndpoints.table(StartHarness.server(), "pushregistrations");
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            // Registering a token directly through PushUtil must leave exactly one row in the
            // server table.
            new PushUtil().onTokenReceived("fcm-token-5101");
            h.follow(1000, 20000);
            assertEquals(1, registrations.size());
            tapTile(h, "Settings");
            assertNotNull(h.findText("English"));
            assertNotNull(h.findText("Miles"));
            SwitchCompat push = (SwitchCompat) h.current().findViewById(R.id.switchview);
            // The push switch starts checked because the token was registered before the settings
            // screen opened.
            assertTrue(push.isChecked());

            // The settings fragment is taken as the first fragment of the activity, and its
            // context menu pick is called directly.
            Fragment settings = ((FragmentActivity) h.current()).getSupportFragmentManager().getFragments().get(0);
            // The fragment tells the menus apart by group id, so the fake item returns R.id.metric
            // and carries the title "Kilometers".
            settings.onContextItemSelected(new RoboMenuItem(0) {
                @Override public int getGroupId() { return R.id.metric; }
            }.setTitle("Kilometers"));
            assertNotNull(h.findText("Kilometers"));
            assertEquals("metric", DeviceUtils.getDistanceUnit(h.app).toString());

            h.tap(push);
            h.follow(3000, 20000);
            // Switching push off marks the registration with isdisabled "1" on the server and
            // turns push off locally for event 1001; switching it on again sets isdisabled back to
            // "0".
            assertEquals("1", registrations.get(0).getAsJsonObject().get("isdisabled").getAsString());
            assertFalse(PushUtil.isPushEnabled("1001"));
            h.tap(push);
            h.follow(3000, 20000);
            assertEquals("0", registrations.get(0).getAsJsonObject().get("isdisabled").getAsString());
        } finally {
            // Empties the whole table, which the assertion on size 1 shows held no registration
            // before this test.
            while (registrations.size() > 0) {
                registrations.remove(0);
            }
        }
    }

    /** Choosing another language stores it, clears the content and syncs the event again in that language; a text that only another event words its own way comes from the texts for every event. */
    @Test
    public void languageChangeResyncs() throws Exception {
        JsonArray texts = com.melvovio.stub.server.StartStore.rows(StartHarness.server(), "localization");
        // A German text for event 2002 under the key settings_action_metric. It is placed first in
        // the localization rows, so event 1001 must not pick it up in place of its own wording.
        JsonObject otherEvents = new com.google.gson.JsonParser().parse("{\"event_id\":\"2002\",\"language_id\":\"de\",\"key\":\"settings_action_metric\",\"value\":\"Maßeinheit der Messe 2002\",\"timestampupdated\":\"1765800000\"}").getAsJsonObject();
        JsonArray reordered = new JsonArray();
        reordered.add(otherEvents);
        reordered.addAll(texts);
        // The shared array is refilled in place instead of being replaced, so the server keeps
        // reading the same object.
        while (texts.size() > 0) {
            texts.remove(0);
        }
        texts.addAll(reordered);
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        // The home activity is kept so it can receive the settings screen's result later.
        Activity home = h.current();
        tapTile(h, "Settings");
        Activity settingsScreen = h.current();
        Fragment settings = ((FragmentActivity) settingsScreen).getSupportFragmentManager().getFragments().get(0);
        h.tap("English");
        // Same direct context menu pick as in the distance unit test, using the R.id.lang group.
        settings.onContextItemSelected(new RoboMenuItem(0) {
            @Override public int getGroupId() { return R.id.lang; }
        }.setTitle("German"));
        h.follow(1000, 20000);
        // Choosing a language finishes the settings screen. Robolectric does not pass its result
        // back on its own, so the test hands the result code and intent to the home activity with
        // receiveResult.
        assertTrue(settingsScreen.isFinishing());
        shadowOf(home).receiveResult(settingsScreen.getIntent(), shadowOf(settingsScreen).getResultCode(), shadowOf(settingsScreen).getResultIntent());
        // The longer 60 s limit leaves time for the full resync in German.
        h.follow(3000, 60000);
        // The extra event 2002 row is removed only after the resync has read the rows.
        texts.remove(otherEvents);
        assertEquals("de", DeviceUtils.getLanguage(h.app, "1001"));
        // The event row is stored again after the resync and keeps its name.
        assertEquals("Parts Summit 2027", DatabaseHelper.queryFirst("events", "id", "1001").getString("name"));
        // the settings screen reads in the event's German texts
        tapTile(h, "Settings");
        // The generic German text has to show here, not the event 2002 row inserted for
        // settings_action_metric.
        assertNotNull(h.findText("Entfernungseinheit"));
        assertNotNull(h.findText("Benachrichtigungen erlauben"));
        // logging in from a private tile keeps the event's language
        tapTile(h.back(), "Meetings");
        // The Meetings tile asks for a login; the form's first two children are the email and
        // password fields.
        ViewGroup fields = (ViewGroup) h.current().findViewById(R.id.container);
        ((EditText) fields.getChildAt(0)).setText("lena.vogt@brakeline.example");
        ((EditText) fields.getChildAt(1)).setText("brakes2027");
        h.tap(h.current().findViewById(R.id.submit));
        // Logging in from that tile must keep the language stored for event 1001.
        assertEquals("de", DeviceUtils.getLanguage(h.app, "1001"));
    }

    /** Loading another event: a session reminder opens the event by getEvent, then the session. */
    @Test
    public void reminderLoadsTheEventThenOpensTheSession() throws Exception {
        StartHarness h = startLoggedIn();
        // The forward intent names session 3001 and the form fragment class, which the reminder
        // opens after the event has loaded.
        Intent forward = new Intent();
        forward.putExtra("title", "Session");
        forward.putExtra("id", "3001");
        forward.putExtra("clazz", FormNavigator.fragmentClass);
        Intent reminder = new Intent(h.app, BaseActivity.class);
        reminder.putExtra("eventid", "1001");
        reminder.putExtra("clazz", NotificationFragment.class.getCanonicalName());
        reminder.putExtra("forwardIntent", forward);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an activity.
        h.app.startActivity(reminder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        h.follow(4000, 60000);
        // The session page shows its title in upper case.
        assertNotNull(h.findText("OPENING KEYNOTE"));
    }

    /** Device settings: a module that needs Bluetooth, with Bluetooth off, opens the page that leads to the system setting. */
    @Test
    public void bluetoothRequiredOpensTheDeviceSettingsPage() throws Exception {
        JsonObject profileTile = serverRow("launchers", "2090");
        // Setting bluetoothrequired on launcher 2090 makes that tile need Bluetooth; the finally
        // block removes the property again.
        profileTile.addProperty("bluetoothrequired", "1");
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            h.current().findViewById(R.id.button).performClick();
            // The click has to start the system Bluetooth settings, which Robolectric records as
            // the next started activity.
            assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(h.app).getNextStartedActivity().getAction());
        } finally {
            profileTile.remove("bluetoothrequired");
        }
    }
}
