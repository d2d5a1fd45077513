package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.gson.JsonObject;
import com.melvovio.app.StartHarness;
import com.melvovio.app.views.SearchMenu;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.stub.server.StartStore;

import java.lang.reflect.Field;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AttendeeJobsTest {

    @Before
    public void grantLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Taps the home-screen tile with the title, on whichever grid page it is (the grid or list lays out only what fits). */
    private static StartHarness tapTile(StartHarness h, String title) throws Exception {
        return h.tapTile(title);
    }

    /** A touch on a list row goes to the list (ListView is clickable itself, so StartHarness.tap only clicks the list). */
    private static StartHarness tapRow(StartHarness h, String text) throws Exception {
        View row = h.findText(text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return h.follow(1000, 20000);
    }


    /** Browse: the Attendees tile lists the event's attendees, name, company and details per row. */
    @Test
    public void browseAttendees() throws Exception {
        StartHarness h = tapTile(StartHarness.launch(null).follow(3000, 60000), "Attendees");
        String screen = h.screen();
        assertTrue(screen, screen.contains("fragment: com.melvovio.app.modules.attendees.AttendeeListFragment"));
        assertTrue(screen, screen.contains("text: Khan") && screen.contains("text: Northwind Retail"));
        // a row's first name and name run on one line
        int[] first = new int[2], name = new int[2];
        h.findText("Tom ").getLocationInWindow(first);
        h.findText("Becker").getLocationInWindow(name);
        assertTrue(first[1] + " " + name[1], first[1] == name[1] && name[0] >= first[0] + h.findText("Tom ").getWidth());
    }

    /** Profile: tapping a row opens the profile; an attendee not stored on the device is fetched with attendees/get. */
    @Test
    public void openProfileFetchesAnAttendeeNotOnTheDevice() throws Exception {
        StartHarness h = tapTile(StartHarness.launch(null).follow(3000, 60000), "Attendees");
        DatabaseHelper.getDatabase().delete("attendees", "id = ?", new String[] {"4103"});
        String screen = tapRow(h, "Khan").screen();
        assertTrue(screen, screen.contains("fragment: com.melvovio.app.modules.attendees.AttendeeDetailFragment"));
        assertTrue(screen, screen.contains("text: Aisha Khan") && screen.contains("text: Buyer, Northwind Retail"));
        assertEquals("Northwind Retail", DatabaseHelper.queryFirst("attendees", "id", "4103").getString("company"));
    }

    /** Contact: the profile's buttons mail, call and add the attendee to the phone's contacts; share sends the name. */
    @Test
    public void contactFromTheProfile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        StartHarness h = tapRow(tapTile(StartHarness.launch(null).follow(3000, 60000), "Attendees"), "Khan");
        // she has no LinkedIn, Twitter or Facebook link: no buttons for them
        assertNull(h.findText(Localization.getLocalizedValue(h.current(), "attendee_action_show_linkedin")));
        assertNull(h.findText("Twitter"));
        assertNull(h.findText("Facebook"));
        Application app = RuntimeEnvironment.getApplication();
        click(h, "aisha.khan@northwind.example");
        assertEquals("aisha.khan@northwind.example", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
        click(h, "+44 20 7946 0011");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+442079460011", call.getData().toString());
        click(h, Localization.getLocalizedValue(h.current(), "attendee_action_add_to_contacts"));
        Intent contact = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Aisha Khan", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+44 20 7946 0011", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        ((FragmentActivity) h.current()).getSupportFragmentManager().getFragments().get(0).onOptionsItemSelected(new RoboMenuItem(5346));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("Aisha Khan", share.getParcelableExtra(Intent.EXTRA_INTENT) == null ? share.getStringExtra(Intent.EXTRA_TEXT)
                : ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Search: with offline attendees off the list starts empty and a search asks attendees/search. */
    @Test
    public void searchAsksTheServerWhenAttendeesAreNotOffline() throws Exception {
        StartHarness.startServer();
        JsonObject settings = StartStore.row(StartHarness.server(), "attendeessettings", "id", "4301");
        settings.addProperty("offlineattendees", "0");
        try {
            StartHarness h = tapTile(StartHarness.launch(null).follow(3000, 60000), "Attendees");
            assertNull(h.screen(), h.findText("Khan"));
            Fragment list = ((FragmentActivity) h.current()).getSupportFragmentManager().getFragments().get(0);
            Field helper = list.getClass().getDeclaredField("searchHelper");
            helper.setAccessible(true);
            ((SearchMenu) helper.get(list)).getSearchView().setQuery("north", true);
            String screen = h.follow(1000, 20000).screen();
            assertTrue(screen, screen.contains("text: Khan") && !screen.contains("text: Vogt"));
        } finally {
            settings.addProperty("offlineattendees", "1");
        }
    }

    /** Filter: Categories lists the attendee categories; a ticked category and Done bring back the list of that category only. */
    @Test
    public void categoryFilterShowsOnlyThatCategory() throws Exception {
        StartHarness h = tapTile(StartHarness.launch(null).follow(3000, 60000), "Attendees");
        shadowOf(h.current()).clickMenuItem(0);
        h.follow(1000, 20000);
        String screen = h.screen();
        assertTrue(screen, screen.contains("fragment: com.melvovio.app.modules.grouplist.GroupListFragment2") && screen.contains("text: Suppliers"));
        View row = h.findText("Retailers");
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        h.tap(row.findViewById(com.melvovio.advanceautoparts300001064.R.id.checkbox));
        shadowOf(h.current()).clickMenuItem(64);
        screen = h.follow(3000, 20000).screen();
        assertTrue(screen, screen.contains("fragment: com.melvovio.app.modules.attendees.AttendeeListFragment"));
        assertTrue(screen, screen.contains("text: Khan") && !screen.contains("text: Vogt") && !screen.contains("text: Becker"));
    }

    /** A tap on a button of the screen, without following the app (the started intent stays to be read). */
    private static void click(StartHarness h, String text) {
        View v = h.findText(text);
        assertNotNull(text + "\n" + h.screen(), v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
