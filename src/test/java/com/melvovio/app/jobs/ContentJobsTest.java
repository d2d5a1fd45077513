/*
 * Robolectric journeys through event content: following a speaker, exhibitors by category and on
 * the floor plan, catalog items with their website and PDF, and sponsors by group. Each test
 * launches the app with StartHarness, reaches a home tile with tapTile and drills down with
 * tapRow, which item-clicks the ListView row showing a text and follows what it opens. click and
 * findTextStarting are used where an action starts another activity, so the test reads the started
 * intent instead of following it. Tests that add or edit server rows before launch undo the change
 * in finally, so other tests see the seeded data.
 */
package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.util.JsonReader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.utils.SyncResponseParser;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.stub.server.ContentEndpoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** Speakers (follow), exhibitors by category and on the floor plan, catalog, sponsors. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

    /**
     * Both location permissions are granted before every test, ahead of any launch.
     */
    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Lena opens a speaker, follows and unfollows him; the server keeps the follow (feed v2 module present). */
    @Test
    public void browseSpeakersAndFollow() throws Exception {
        // The server is started before launch so its tables can be edited; the added launcher row
        // and the enabled follow setting are both undone in finally.
        StartHarness.startServer();
        JsonArray launchers = ContentEndpoints.table(StartHarness.server(), "launchers");
        JsonObject feed = new JsonObject();
        feed.addProperty("id", "2499");
        feed.addProperty("eventid", "1001");
        feed.addProperty("title", "Topics");
        feed.addProperty("moduletypeid", "103");
        feed.addProperty("order_value", "0");
        feed.addProperty("displaytype", "native");
        feed.addProperty("timestampupdated", "1765800200");
        // Only the first activity feed settings row is changed, and it is reset to "0" afterwards.
        JsonObject settings = ContentEndpoints.table(StartHarness.server(), "activityfeedsettings").get(0).getAsJsonObject();
        launchers.add(feed);
        settings.addProperty("allowspeakerfollowings", "1");
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            // Parses a user-settings payload as a sync would, giving the session its user,
            // attendee and registrant ids; the follow checks below look up registrant 5101 from
            // it.
            SyncResponseParser.parseUserSettings(h.app, new JsonReader(new StringReader("{\"settings\":{\"userid\":\"7101\","
                    + "\"attendeeid\":\"4101\",\"userregistrantid\":\"5101\",\"externaluserid\":\"88101\",\"role\":\"attendee\"}}")), "");
            tapTile(h, "Our Speakers");
            assertNotNull(h.findText("Moreau"));
            tapRow(h, "Baptiste");
            assertNotNull(h.screen(), h.findText("Hugo Baptiste"));
            assertNotNull(h.findText("Product Lead, Filtra"));
            TextView follow = h.current().findViewById(R.id.tv_status);
            // The label before the first tap, compared after each tap: following must change it
            // and unfollowing must bring it back.
            String followText = follow.getText().toString();
            h.tap(follow);
            // Each tap must reach the server at once: the follow of speaker 3512 by registrant
            // 5101 exists after the first tap and is gone after the second.
            assertTrue(ContentEndpoints.follows(StartHarness.server(), "3512", "5101"));
            assertFalse(followText.equals(follow.getText().toString()));
            h.tap(follow);
            assertFalse(ContentEndpoints.follows(StartHarness.server(), "3512", "5101"));
            assertEquals(followText, follow.getText().toString());
        } finally {
            launchers.remove(feed);
            settings.addProperty("allowspeakerfollowings", "0");
        }
    }

    /** Exhibitors by category, an exhibitor's detail, and "show on" the floor plan only for a placed one; a category on two floors opens the plan. */
    @Test
    public void browseExhibitorsByCategory() throws Exception {
        StartHarness.startServer();
        // Torque Tools, upstairs, is in Brakes too: the category stands on two floors
        JsonArray groupitems = ContentEndpoints.table(StartHarness.server(), "groupitems");
        JsonObject upstairs = new JsonObject();
        upstairs.addProperty("id", "6509");
        upstairs.addProperty("eventid", "1001");
        upstairs.addProperty("groupid", "6102");
        upstairs.addProperty("itemid", "4304");
        upstairs.addProperty("itemtable", "exhibitor");
        upstairs.addProperty("timestampupdated", "1765800200");
        // The extra groupitems row is removed in finally so the seeded categories stay as they
        // were.
        groupitems.add(upstairs);
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            tapTile(h, "Exhibitors");
            assertNotNull(h.findText("Filters"));
            tapRow(h, "Brakes");
            assertNotNull(h.findText("B14"));
            tapRow(h, "StopTech Parts");
            assertNotNull(h.findText("Callipers and brake fluid."));
            // This exhibitor has no place on the floor plan, so no action starting with the
            // localized "show on" label is present; the prefix match lets the label carry more
            // text after it.
            assertNull(findTextStarting(h.current().getWindow().getDecorView(), Localization.getLocalizedValue(h.app, "exhibitor_action_show_on")));
            h.back();
            tapRow(h, "Brakeline");
            assertNotNull(h.screen(), h.findText("Brake pads and discs for vans."));
            View showOn = findTextStarting(h.current().getWindow().getDecorView(), Localization.getLocalizedValue(h.app, "exhibitor_action_show_on"));
            // click starts the activity without following it, so the started intent can be read
            // and its extras checked: fragment class, map id and exhibitor id.
            click(showOn);
            Intent opened = shadowOf(h.app).getNextStartedActivity();
            assertEquals("com.melvovio.app.modules.floorplan.FloorPlanFragment", opened.getStringExtra("clazz"));
            assertEquals("4601", opened.getStringExtra("mapid"));
            assertEquals("4301", opened.getStringExtra("exhibitorid"));

            // the category's "show on" action opens the floor plan
            h.back();
            // Clicks a menu item by its numeric id on the category screen; the dump of the screen
            // after following must then name the floor plan fragment.
            shadowOf(h.current()).clickMenuItem(49843);
            assertTrue(h.screen(), h.follow(1000, 20000).screen().contains("fragment: com.melvovio.app.modules.floorplan.FloorPlanFragment"));
        } finally {
            groupitems.remove(upstairs);
        }
    }

    /** A catalog item opens its website and, once storage is allowed, its PDF; an item without them offers neither. */
    @Test
    public void browseCatalogAndOpenItem() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        tapTile(h, "Product Catalog");
        tapRow(h, "Brochures");
        tapRow(h, "Filter Guide");
        assertNotNull(h.findText("Which filter fits which engine."));
        // The item without a website or PDF shows neither the website action nor any link text.
        assertNull(h.findText("Open the range online"));
        assertNull(h.findText("http://"));
        h.back();
        tapRow(h, "Brake Range 2027");
        assertNotNull(h.screen(), h.findText("All brake parts of the 2027 range."));
        click(h.findText("Open the range online"));
        Intent web = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://brakeline.example/range", web.getDataString());
        // the PDF asks for storage first
        click(h.findText("http://localhost:8089/catalog/range2027.pdf"));
        // Tapping the PDF link first asks for read storage; nothing is downloaded before the
        // permission result.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(h.current()).getLastRequestedPermission().requestedPermissions[0]);
        // once allowed, it is downloaded and opened through the app's FileProvider
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(h.app).grantPermissions(storage);
        // Robolectric does not answer the request, so the grant is delivered by hand with the
        // request code the screen asked with.
        h.current().onRequestPermissionsResult(80, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent pdf = null;
        // The download runs off the main thread, so this polls up to 1000 times with a 20 ms
        // sleep, about 20 s, idling the main looper each round so posted callbacks can start the
        // viewer; if none starts, pdf stays null and the next line fails.
        for (int i = 0; pdf == null && i < 1000; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            pdf = shadowOf(h.app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals(h.app.getPackageName() + ".fileprovider", pdf.getData().getAuthority());
        // The FileProvider URI must resolve to a file with the server file's name and the same
        // size as the copy on disk, found relative to the working directory.
        try (Cursor file = h.app.getContentResolver().query(pdf.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("range2027.pdf", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File("stubs/server/data/range2027.pdf").length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** Sponsors grouped under their group headings (highest group first); one opens its detail. */
    @Test
    public void browseSponsorsByGroup() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        tapTile(h, "Sponsors");
        List<String> texts = new ArrayList<>();
        StartHarness.visibleTexts(h.current().findViewById(android.R.id.list), texts);
        // visibleTexts lists texts top to bottom, so each group heading comes before its sponsors
        // and the highest group comes first.
        assertEquals(h.screen(), "[GOLD, Brakeline, SILVER, Filtra, Torque Tools]", texts.toString());
        tapRow(h, "Filtra");
        assertNotNull(h.screen(), h.findText("FILTRA"));
        assertNotNull(h.findText("Sponsors the coffee corner."));
    }

    /** Taps the list row showing the text (an item click of its list). */
    private static StartHarness tapRow(StartHarness h, String text) throws Exception {
        View child = h.findText(text);
        assertNotNull("no " + text + "\n" + h.screen(), child);
        // Climbs from the text view to the direct child of the ListView, which is what
        // getPositionForView and performItemClick expect.
        while (!(child.getParent() instanceof ListView)) {
            child = (View) child.getParent();
        }
        ListView list = (ListView) child.getParent();
        int position = list.getPositionForView(child);
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
        return h.follow(1000, 20000);
    }

    /** Clicks the view a touch on v reaches, without following what it starts. */
    private static void click(View v) {
        // Climbs to the first clickable view, v itself included, as a touch would be handed up.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /**
     * Pre-order search for the first TextView whose text starts with the prefix, v itself
     * included; null when none matches.
     */
    private static View findTextStarting(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findTextStarting(((ViewGroup) v).getChildAt(i), prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Swipes through the home pages to the tile with the title and taps it. */
    private static StartHarness tapTile(StartHarness h, String title) throws Exception {
        // Delegates to the harness, which swipes the home pages to the tile and taps it.
        return h.tapTile(title);
    }

    private static View find(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        findAll(v, type, out);
        return out.isEmpty() ? null : out.get(0);
    }

    /**
     * Collects every view of the type in pre-order but does not descend into a view that already
     * matched; find returns the first of them or null.
     */
    private static void findAll(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                findAll(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }
}
