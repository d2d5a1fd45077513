package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.stub.server.NewsEndpoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** J24 news and social feeds, J25 inbox, J26 notes. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Taps the home tile with the title, also on a grid page not shown (the grid lays out only what fits). */
    private static StartHarness tapTile(StartHarness h, String title) throws Exception {
        return h.tapTile(title);
    }


    private static JsonArray serverTable(String name) {
        return NewsEndpoints.table(StartHarness.server(), name);
    }

    private static JsonObject serverRow(String table, String column, String value) {
        for (JsonElement row : serverTable(table)) {
            JsonElement v = row.getAsJsonObject().get(column);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    /** Waits for the app's background calls to reach the stand-in. */
    private static JsonObject awaitServerRow(StartHarness h, String table, String column, String value) throws Exception {
        for (int i = 0; i < 100 && serverRow(table, column, value) == null; i++) {
            h.follow(100, 200);
        }
        return serverRow(table, column, value);
    }

    private static StartHarness menu(StartHarness h, int id) throws Exception {
        Activity screen = h.current();
        shadowOf(screen).clickMenuItem(id);
        h.follow(1000, 20000);
        return screen.isFinishing() ? resumed(h) : h;
    }

    /** Does the system's part when the screen on top has finished: the one below it resumes. */
    private static StartHarness resumed(StartHarness h) throws Exception {
        for (ActivityController<? extends Activity> c : h.activities) {
            if (c.get() == h.current()) {
                c.pause().resume();
            }
        }
        return h.follow(1000, 20000);
    }

    /** Whether the inbox adapter draws the row with the title in bold. */
    private static boolean bold(StartHarness h, String title) {
        android.widget.ListView list = (android.widget.ListView) h.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text);
            if (title.contentEquals(text.getText())) {
                return text.getTypeface().isBold();
            }
        }
        throw new AssertionError("no row " + title + "\n" + h.screen());
    }

    @Test
    public void readNewsAndSocialFeedsOpenAnItemAndShareIt() throws Exception {
        StartHarness h = tapTile(StartHarness.launch(null).follow(3000, 60000), "News");
        assertNotNull(h.screen(), h.findText("Registration desk opens early"));
        h.tap("TWITTER");
        assertNotNull(h.screen(), h.findText("Great first day at #PartsSummit, the brake line demo was packed"));
        assertNull("only tweets of the event's search", h.findText("Unrelated tweet about cars"));
        h.tap("FACEBOOK");
        assertNotNull(h.screen(), h.findText("Doors open tomorrow at 8:00. See you in the Expo Hall North!"));
        h.tap("INSTAGRAM");
        assertNotNull(h.screen(), h.findText("Booth 12 is ready #partssummit"));
        h.tap("NEWS").tap("Registration desk opens early");
        assertNotNull(h.screen(), h.findText("Badges can be collected from 7:30 in the North Hall lobby on all three days."));

        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(h.current()).clickMenuItem(434);
        Intent chooser = shadowOf(h.app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Registration desk opens early \nBadges can be collected"));
    }

    @Test
    public void onlySourcesThatArePresentGetATab() throws Exception {
        StartHarness.startServer();
        JsonObject social = serverRow("social", "eventid", "1001");
        JsonElement facebook = social.remove("facebookid");
        JsonElement instagram = social.remove("instagramsearchurl");
        try {
            StartHarness h = tapTile(StartHarness.launch(null).follow(3000, 60000), "News");
            assertNotNull(h.screen(), h.findText("NEWS"));
            assertNotNull(h.screen(), h.findText("TWITTER"));
            assertNull(h.findText("FACEBOOK"));
            assertNull(h.findText("INSTAGRAM"));
        } finally {
            social.add("facebookid", facebook);
            social.add("instagramsearchurl", instagram);
        }
    }

}
