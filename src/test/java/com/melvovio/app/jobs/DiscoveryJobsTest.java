/*
 * Robolectric tests of networking: nearby discovery, the visibility toggle, linking a badge and
 * exchanging the contacts a badge collected. Before each test the server starts, location is
 * granted, Realm's static store map is cleared, Bluetooth is switched on and an empty beacon list
 * is written. The beacons helper writes the JSON file in the app's files dir that nearby badges
 * are read from, so each test decides which badges are in reach, with which signal strength and
 * contacts, before the screen that reads them. loggedIn, discover, badgeSync and loadContacts
 * chain screens through StartHarness, and rows a test adds to the server are removed in finally.
 */
package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.stub.server.StartStore;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Nearby discovery, badge sync and contact exchange against the stand-in's
 * /telratix/ API; the badges in reach of the phone are the ones the beacon SDK stand-in reads from
 * telratix_beacons.json in the app's files dir.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobsTest {

    private static final String LENA = "lena.vogt@brakeline.example";

    @Before
    public void newUser() throws Exception {
        StartHarness.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // the phone's Realm files are new too
        Field stores = io.realm.Realm.class.getDeclaredField("STORES");
        stores.setAccessible(true);
        ((Map<?, ?>) stores.get(null)).clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With no arguments the file holds an empty beacons array, so no badge is in reach until a
        // test writes one.
        beacons();
    }

    /** Discovery at the event lists the attendees marked by relationship; a profile card sends a contact request. */
    @Test
    public void discoverListsAttendeesAndTheProfileCardSendsAContactRequest() throws Exception {
        try {
            StartHarness h = discover(contacts());
            // The relationship label is the last visible text of an attendee's row.
            assertEquals("In contacts", row(h, "Rossi").get(row(h, "Rossi").size() - 1));
            List<String> aisha = row(h, "Khan");
            assertTrue(aisha.toString(), aisha.contains("Aisha") && aisha.contains("Northwind Retail") && aisha.contains("Not in contacts"));

            tapRow(h, "Khan");
            assertNotNull(h.screen(), h.findText("Aisha Khan"));
            h.tap(page(h, "Aisha Khan").findViewById(R.id.sendRequestButton));
            // The request goes from attendee 4101 to 4103 and carries the latitude discover()
            // simulated, 50.8985, as a string.
            JsonObject request = StartStore.row(StartHarness.server(), "networkingrequests", "attendeeToId", "4103");
            assertEquals("4101", request.get("attendeeFromId").getAsString());
            assertEquals("50.8985", request.get("lat").getAsString());
            assertEquals(View.VISIBLE, page(h, "Aisha Khan").findViewById(R.id.requestSentButton).getVisibility());
        } finally {
            // Removes the request row so a later run can send it again.
            StartStore.rows(StartHarness.server(), "networkingrequests").remove(StartStore.row(StartHarness.server(), "networkingrequests", "attendeeToId", "4103"));
        }
    }

    /** Visibility toggle: privacy on hides me from discovery at the server, privacy off shows me again. */
    @Test
    public void visibilityToggleIsKeptByTheServer() throws Exception {
        // The row the server updates for attendee 4101; finally sets isDiscoverable back to "1"
        // whatever the test left.
        JsonObject config = StartStore.row(StartHarness.server(), "networkingconfigs", "attendeeId", "4101");
        try {
            StartHarness h = discover(contacts());
            View dialog = dialogView(h);
            h.tap(dialog.findViewById(R.id.privacyOnButton));
            assertEquals("0", config.get("isDiscoverable").getAsString());
            // After a tap the chosen button is drawn at full alpha, 1, marking the active setting.
            assertEquals(1f, dialog.findViewById(R.id.privacyOnButton).getAlpha(), 0f);
            h.tap(dialog.findViewById(R.id.privacyOffButton));
            assertEquals("1", config.get("isDiscoverable").getAsString());
            assertEquals(1f, dialog.findViewById(R.id.privacyOffButton).getAlpha(), 0f);
        } finally {
            config.addProperty("isDiscoverable", "1");
        }
    }

    /** The badge held against the phone is linked to my account. */
    @Test
    public void placedBadgeIsLinkedToMe() throws Exception {
        try {
            // At -40 dBm the badge is stronger than the -45 dBm limit and is read.
            beacons("{\"id\":\"BDG-4101\",\"name\":\"Badge 4101\",\"rssi\":-40}");
            StartHarness h = badgeSync(loggedIn());
            assertNotNull(h.screen(), h.findText("Your badge is linked"));
            assertEquals("4101", StartStore.row(StartHarness.server(), "networkingbadges", "badgeId", "BDG-4101").get("attendeeId").getAsString());
        } finally {
            StartStore.rows(StartHarness.server(), "networkingbadges").remove(StartStore.row(StartHarness.server(), "networkingbadges", "badgeId", "BDG-4101"));
        }
    }

    /** Rules: a badge out of reach (weaker than -45 dBm) is not read; someone else's badge is refused (801). */
    @Test
    public void farBadgeIsIgnoredAndSomeoneElsesBadgeIsRefused() throws Exception {
        // BDG-4101 at -70 dBm is weaker than -45 dBm and is skipped, so only BDG-4102, linked to
        // someone else, is read: a toast refuses it and no link for BDG-4101 is created.
        beacons("{\"id\":\"BDG-4101\",\"rssi\":-70}", "{\"id\":\"BDG-4102\",\"rssi\":-40}");
        StartHarness h = badgeSync(loggedIn());
        assertEquals("This badge is already linked to another attendee.", ShadowToast.getTextOfLatestToast());
        assertNull(h.findText("Your badge is linked"));
        assertNull(StartStore.row(StartHarness.server(), "networkingbadges", "badgeId", "BDG-4101"));
    }

    /** My badge hands over the badges it met; those of attendees become my contacts at the server. */
    @Test
    public void badgeContactsAreDownloadedAndExchanged() throws Exception {
        // The badge is linked to the test user first, since contacts are exchanged only from one's
        // own badge.
        JsonObject link = link("BDG-4101");
        try {
            beacons("{\"id\":\"BDG-4101\",\"rssi\":-40,\"contactExchangeData\":[\"BDG-4103\",\"BDG-9999\"]}");
            StartHarness h = loadContacts(loggedIn());
            // The message counts both ids the badge handed over, while only BDG-4103 belongs to an
            // attendee and is checked below as a relationship row.
            assertEquals("2 contacts exchanged!", dialogTexts().get(0));
            JsonObject contact = StartStore.row(StartHarness.server(), "networkingrelationships", "attendeeToId", "4103");
            assertEquals("4101", contact.get("attendeeFromId").getAsString());
            assertEquals("badge", contact.get("connectionSource").getAsString());
        } finally {
            StartStore.rows(StartHarness.server(), "networkingbadges").remove(link);
            StartStore.rows(StartHarness.server(), "networkingrelationships").remove(StartStore.row(StartHarness.server(), "networkingrelationships", "attendeeToId", "4103"));
        }
    }

    /** Rules: with location off the screen asks for location, not for Bluetooth, and its OK checks again; a paused screen exchanges nothing until it resumes. */
    @Test
    public void badgeContactsWaitForLocationAndForTheOpenScreen() throws Exception {
        JsonObject link = link("BDG-4101");
        String relationship = "{\"id\":\"BDG-4101\",\"rssi\":-40,\"contactExchangeData\":[\"BDG-4103\"]}";
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        try {
            StartHarness h = loggedIn();
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            loadContacts(h);
            // Drains every activity started for a result and checks that none of them asks to
            // enable Bluetooth.
            for (org.robolectric.shadows.ShadowActivity.IntentForResult asked; (asked = shadowOf(h.current()).getNextStartedActivityForResult()) != null; ) {
                assertTrue(!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.intent.getAction()));
            }
            assertEquals(h.current().getString(R.string.error_location_disabled), dialogTexts().get(0));
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            beacons(relationship);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            h.follow(3000, 10000);
            assertEquals("1 contacts exchanged!", dialogTexts().get(0));
            // The first harness is closed before the second launch in the same test.
            h.close();

            // The relationship from the first part is removed so the paused-screen part starts
            // with none.
            StartStore.rows(StartHarness.server(), "networkingrelationships").remove(StartStore.row(StartHarness.server(), "networkingrelationships", "attendeeToId", "4103"));
            // No badge is in reach while the app starts, and it appears only once the
            // load-contacts screen is open.
            beacons();
            h = loadContacts(StartHarness.launch(null).follow(3000, 60000));
            beacons(relationship);
            // Finds the controller of the current activity, pauses it and lets time pass: no
            // relationship may appear while paused; after resume the exchange must happen.
            for (org.robolectric.android.controller.ActivityController<? extends android.app.Activity> c : h.activities) {
                if (c.get() == h.current()) {
                    c.pause();
                    h.follow(3000, 10000);
                    assertNull(StartStore.row(StartHarness.server(), "networkingrelationships", "attendeeToId", "4103"));
                    c.resume();
                }
            }
            h.follow(3000, 10000);
            assertEquals("badge", StartStore.row(StartHarness.server(), "networkingrelationships", "attendeeToId", "4103").get("connectionSource").getAsString());
        } finally {
            StartStore.rows(StartHarness.server(), "networkingbadges").remove(link);
            StartStore.rows(StartHarness.server(), "networkingrelationships").remove(StartStore.row(StartHarness.server(), "networkingrelationships", "attendeeToId", "4103"));
        }
    }

    /** Rules: a released badge is not mine; my own badge without collected contacts has nothing to exchange. */
    @Test
    public void releasedBadgeIsNotMineAndAnEmptyBadgeHasNoData() throws Exception {
        JsonObject link = null;
        try {
            // A badge id not linked to the test user is refused as not theirs.
            beacons("{\"id\":\"BDG-4101-A\",\"rssi\":-40,\"contactExchangeData\":[\"BDG-4103\"]}");
            StartHarness h = loadContacts(loggedIn());
            assertEquals("This is not your badge.", dialogTexts().get(0));

            // The user's own badge is then linked and placed with no contact exchange data, and OK
            // on the error dialog retries the read.
            link = link("BDG-4101");
            beacons("{\"id\":\"BDG-4101\",\"rssi\":-40}");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            h.follow(3000, 10000);
            assertEquals("This badge holds no contact details to exchange.", dialogTexts().get(0));
            assertNull(StartStore.row(StartHarness.server(), "networkingrelationships", "attendeeToId", "4103"));
        } finally {
            StartStore.rows(StartHarness.server(), "networkingbadges").remove(link);
        }
    }

    /** Lena's badge linked at the registration desk. */
    private static JsonObject link(String badgeId) {
        // Links the badge to attendee 4101 for event 1001 under a fixed row id; the same object is
        // returned so finally can remove exactly that row.
        JsonObject row = new JsonObject();
        row.addProperty("id", "99");
        row.addProperty("eventId", "1001");
        row.addProperty("badgeId", badgeId);
        row.addProperty("attendeeId", "4101");
        StartStore.rows(StartHarness.server(), "networkingbadges").add(row);
        return row;
    }

    private static StartHarness contacts() throws Exception {
        // loggedIn ends back home, so the Contacts tile is tapped again to open the contacts
        // screen.
        return loggedIn().tapTile("Contacts");
    }

    /** Lena logs in (the Contacts tile asks for it) and is back home. */
    private static StartHarness loggedIn() throws Exception {
        // The first tap on Contacts opens the login form; its first two children of R.id.container
        // are the email and password fields.
        StartHarness h = StartHarness.launch(null).follow(3000, 60000).tapTile("Contacts");
        ViewGroup fields = (ViewGroup) h.current().findViewById(R.id.container);
        ((EditText) fields.getChildAt(0)).setText(LENA);
        ((EditText) fields.getChildAt(1)).setText("brakes2027");
        return h.tap(h.current().findViewById(R.id.submit)).follow(2000, 20000);
    }

    /** The badge sync screen, from My profile beside the badge's contacts. */
    private static StartHarness badgeSync(StartHarness h) throws Exception {
        return h.tapTile("My profile").tap("Link my badge").follow(3000, 20000);
    }

    private static StartHarness loadContacts(StartHarness h) throws Exception {
        return h.tapTile("My profile").tap("Load contacts from my badge").follow(3000, 20000);
    }

    /** Slides up the discover panel, gives the phone a location fix and waits for the radar to end in the nearby list. */
    private static StartHarness discover(StartHarness h) throws Exception {
        // The panel slides up only as frames are drawn, so frames() runs its animation before a
        // location fix is simulated.
        h.tap(h.current().findViewById(R.id.discoverButton));
        frames(h, 1000);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.8985);
        here.setLongitude(4.3402);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        return h.follow(3000, 30000);
    }

    /** Draws frames for a while, as the screen would: running animations (the sliding panel) move on. */
    private static void frames(StartHarness h, long ms) throws Exception {
        View decor = h.current().getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a decor view not yet laid out
        // still gets a 1x1 canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        // One draw and 16 ms of looper time per step; for 1000 ms that is 63 steps, t = 0 to 992.
        for (long t = 0; t < ms; t += 16) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        h.follow(1000, 20000);
    }

    private static View dialogView(StartHarness h) {
        // The discover panel is the fragment tagged "DiscoverFragment" in the activity's support
        // fragment manager.
        return ((FragmentActivity) h.current()).getSupportFragmentManager().findFragmentByTag("DiscoverFragment").getView();
    }

    /** The row of the nearby list that shows the name. */
    private static View rowView(StartHarness h, String name) {
        // Only the rows the list has laid out are searched; a missing name fails the test with an
        // AssertionError.
        HListView list = dialogView(h).findViewById(R.id.discoveredUserList);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            StartHarness.visibleTexts(list.getChildAt(i), texts);
            if (texts.contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no " + name + " in the nearby list");
    }

    private static List<String> row(StartHarness h, String name) {
        List<String> texts = new ArrayList<>();
        StartHarness.visibleTexts(rowView(h, name), texts);
        return texts;
    }

    private static void tapRow(StartHarness h, String name) throws Exception {
        View row = rowView(h, name);
        HListView list = dialogView(h).findViewById(R.id.discoveredUserList);
        // Touches the list at the row's horizontal centre and 10 px from the top, sending down and
        // up straight to onTouchEvent so the list treats it as a tap.
        float x = (row.getLeft() + row.getRight()) / 2f;
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        h.follow(2000, 20000);
    }

    /** The profile card (pager page) of the attendee. */
    private static View page(StartHarness h, String fullName) {
        View name = h.findText(fullName);
        // The profile card is taken as the direct parent of the view showing the full name.
        return (View) name.getParent();
    }

    private static List<String> dialogTexts() {
        // Reads the latest dialog; with no dialog shown this throws a NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        StartHarness.visibleTexts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The badges in reach of the phone, as the beacon SDK stand-in reads them. */
    private static void beacons(String... beacons) throws Exception {
        // Joins the given beacon objects into one beacons array and overwrites the file, so each
        // call replaces the set in reach.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "telratix_beacons.json").toPath(),
                ("{\"beacons\":[" + String.join(",", beacons) + "]}").getBytes(StandardCharsets.UTF_8));
    }
}
