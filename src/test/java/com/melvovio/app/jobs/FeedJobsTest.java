package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.stub.server.EventServer;
import com.melvovio.stub.server.FeedEndpoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Activity feed v1, leaderboard v2, scavenger hunt, as user Maya Chen (user 7106, registrant 9501). */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the app and logs Maya in, as the login screen leaves it. */
    private static StartHarness startLoggedIn() throws Exception {
        return StartHarness.launchLoggedIn("7106", "9501", "9501", "maya.chen@example.com", "5f4dcc3b");
    }

    private static JsonArray table(String name) {
        return FeedEndpoints.table(StartHarness.server(), name);
    }

    /** Removes the rows a test added to a table of the stand-in. */
    private static void removeWhere(String name, String column, String value) {
        JsonArray rows = table(name);
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonElement v = rows.get(i).getAsJsonObject().get(column);
            if (v != null && v.getAsString().equals(value)) {
                rows.remove(i);
            }
        }
    }

    private static int count(String name, String column, String value) {
        int n = 0;
        for (JsonElement row : table(name)) {
            JsonElement v = row.getAsJsonObject().get(column);
            n += v != null && v.getAsString().equals(value) ? 1 : 0;
        }
        return n;
    }

    /** Taps the home tile with the title, paging the home screen as a user swipes. */
    private static StartHarness tapTile(StartHarness h, String title) throws Exception {
        return h.tapTile(title);
    }

    /** The views of the type inside v. */
    private static List<View> views(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(v)) {
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return out;
    }

    /** The view showing the text inside the visible part of the screen (not on a page swiped away). */
    private static View onScreen(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())
                && v.getGlobalVisibleRect(new android.graphics.Rect())) {
            return v;
        }
        View found = null;
        for (int i = 0; v instanceof ViewGroup && found == null && i < ((ViewGroup) v).getChildCount(); i++) {
            found = onScreen(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    /** Scrolls the lists of the screen row by row, as a user swipes, until the text shows. */
    private static View show(StartHarness h, String text) throws Exception {
        View decor = h.current().getWindow().getDecorView();
        for (int row = 0; onScreen(decor, text) == null && row < 30; row++) {
            for (View list : views(decor, AbsListView.class)) {
                ((AbsListView) list).setSelection(row);
            }
            for (View list : views(decor, RecyclerView.class)) {
                ((RecyclerView) list).scrollToPosition(row);
            }
            h.follow(100, 5000);
        }
        assertNotNull("no \"" + text + "\" on screen:\n" + h.screen(), onScreen(decor, text));
        return onScreen(decor, text);
    }

    /** Taps the list row showing the text: the list takes the touch as an item click. */
    private static StartHarness tapRow(StartHarness h, String text) throws Exception {
        View row = show(h, text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return h.follow(1000, 20000);
    }

    /** The view with the id in the same list row as the text. */
    private static View inRow(StartHarness h, String text, int id) throws Exception {
        View v = show(h, text);
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    private static String text(View v) {
        return ((android.widget.TextView) v).getText().toString();
    }

    /** Presses the action-bar item of the screen on top. */
    private static StartHarness menu(StartHarness h, int itemId) throws Exception {
        shadowOf(h.current()).clickMenuItem(itemId);
        return h.follow(1000, 20000);
    }

    /** Types a code in the scanner's keyboard dialog and hands the result back, as the system does. */
    private static StartHarness typeCode(StartHarness h, String code) throws Exception {
        Activity hunt = h.current();
        h.tap(hunt.findViewById(R.id.add_button));
        Activity scanner = h.current();
        h.tap(scanner.findViewById(R.id.scan_manual_input));
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) views(dialog.getWindow().getDecorView(), EditText.class).get(0)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.follow(500, 10000);
        assertTrue(scanner.isFinishing());
        shadowOf(hunt).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return h.follow(1500, 20000);
    }

    /** The feed with its posts, like and unlike a post, and the leaderboard tab with the scores. */
    @Test
    public void feedLikeAndLeaderboardTab() throws Exception {
        StartHarness h = tapTile(startLoggedIn(), "Activity Feed");
        show(h, "Booth 14 has the new brake line demo running, come by!");
        show(h, "Jonas Berg");
        View likes = inRow(h, "Great fleet panel this morning, lots to take home.", R.id.likes);
        try {
            h.tap(likes);
            assertEquals(3, count("feedlikes", "attendeeid", "9501"));
            assertEquals("4", text(inRow(h, "Great fleet panel this morning, lots to take home.", R.id.likesTxt)));
            h.tap(inRow(h, "Great fleet panel this morning, lots to take home.", R.id.likes));
            assertEquals(2, count("feedlikes", "attendeeid", "9501"));
            assertEquals("3", text(inRow(h, "Great fleet panel this morning, lots to take home.", R.id.likesTxt)));
        } finally {
            removeLike("9705", "9501");
        }
        h.tap("LEADERBOARD");
        // the pager's slide to the tab runs in frames the harness doesn't draw: the next frame ends it
        ((android.support.v4.view.ViewPager) h.current().findViewById(R.id.pager)).computeScroll();
        h.follow(1000, 20000);
        assertEquals(h.screen(), "24 pts", text(inRow(h, "Jonas Berg", R.id.sub1)));
        assertEquals("9 pts", text(inRow(h, "Maya Chen", R.id.sub1)));
    }

    private static void removeLike(String postId, String attendeeId) {
        JsonArray likes = table("feedlikes");
        for (int i = likes.size() - 1; i >= 0; i--) {
            if (likes.get(i).getAsJsonObject().get("postid").getAsString().equals(postId)
                    && likes.get(i).getAsJsonObject().get("attendeeid").getAsString().equals(attendeeId)) {
                likes.remove(i);
            }
        }
    }

    /** Post to the feed (an empty post is not sent), then comment on it from its detail screen. */
    @Test
    public void postAndComment() throws Exception {
        StartHarness h = tapTile(startLoggedIn(), "Activity Feed");
        int posts = table("feedposts").size();
        try {
            tapRow(h, "What's on your mind?");
            menu(h, 2017);
            assertEquals(posts, table("feedposts").size());
            h.type(R.id.post_text, "Anyone driving to the expo from Denver?");
            menu(h, 2017).resumed();
            assertEquals(posts + 1, table("feedposts").size());
            String postId = table("feedposts").get(posts).getAsJsonObject().get("id").getAsString();
            assertEquals("Maya Chen", text(inRow(h, "Anyone driving to the expo from Denver?", R.id.name)));

            tapRow(h, "Anyone driving to the expo from Denver?");
            tapRow(h, "What's on your mind?");
            h.type(R.id.post_text, "I can share a ride.");
            menu(h, 2017).resumed();
            assertEquals(1, count("feedposts", "parentpostid", postId));
            show(h, "I can share a ride.");
        } finally {
            removeWhere("feedposts", "attendeeid", "9501");
            table("feedposts").add(new com.google.gson.JsonParser().parse("{\"id\":\"9708\",\"eventid\":\"1001\",\"parentpostid\":\"9701\",\"attendeeid\":\"9501\",\"type\":\"text\",\"text\":\"The quick-connect fitting is clever.\",\"url\":\"\",\"timestampcreated\":\"2027-03-10 09:55:00\"}"));
        }
    }

    /** The ranking with my own row marked at my position, then another user's detail; a hunt scan of mine counts for me. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1000dp") // the generated podium layout stacks its 16 views and leaves the list no room on a small screen
    public void leaderboardMyPositionAndUserDetail() throws Exception {
        StartHarness h = tapTile(startLoggedIn(), "Leaderboard");
        show(h, "Jonas Berg");
        assertEquals("24pt", text(h.current().findViewById(R.id.tv_point1)));
        View myRank = inRow(h, "Maya Chen", R.id.tv_rank);
        assertEquals("5", text(myRank));
        h.tap(show(h, "Lena Ortiz"));
        show(h, "Fleet Buyer, City Fleet Services");
        try {
            typeCode(tapTile(h.back().back(), "Parts Hunt"), "HUNT-BRAKE-17");
            tapTile(h.back(), "Leaderboard");
            assertEquals("29pt", text(h.current().findViewById(R.id.tv_point1)));
        } finally {
            removeWhere("scavengerhunt_scans", "userid", "7106");
        }
    }

    /** Typed codes check the items off, a repeat says so, an unknown code is refused, the last one congratulates. */
    @Test
    public void scavengerHunt() throws Exception {
        StartHarness h = tapTile(startLoggedIn(), "Parts Hunt");
        try {
            show(h, "Cabin Air Filter");
            typeCode(h, "HUNT-OIL-42");
            ImageView icon = (ImageView) inRow(h, "Synthetic Oil 5W-30", R.id.icon);
            assertEquals(R.drawable.scavenger_checked, shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(1, count("scavengerhunt_scans", "catalogid", "9612"));

            typeCode(h, "HUNT-OIL-42");
            assertEquals("You already scanned this code", ShadowToast.getTextOfLatestToast());
            typeCode(h, "HUNT-WIPER-99");
            assertEquals("No part has this code", ShadowToast.getTextOfLatestToast());
            assertEquals(1, count("scavengerhunt_scans", "catalogid", "9612"));

            typeCode(h, "HUNT-BRAKE-17");
            typeCode(h, "HUNT-FILTER-08");
            assertEquals("You found every part! Show this screen at the info desk for your prize.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(3, count("scavengerhunt_scans", "userid", "7106"));
        } finally {
            removeWhere("scavengerhunt_scans", "userid", "7106");
        }
    }

    /** A scan made while the server can't be reached stays queued and is sent when the network is back. */
    @Test
    public void scavengerHuntOfflineQueue() throws Exception {
        StartHarness h = tapTile(startLoggedIn(), "Parts Hunt");
        EventServer server = StartHarness.server();
        server.stop();
        try {
            typeCode(h, "HUNT-BRAKE-17");
            assertEquals(1, DatabaseHelper.countRows("scavengerhunt_queue", "catalogid", "9611"));
            assertEquals(0, count("scavengerhunt_scans", "userid", "7106"));
        } finally {
            server.start(EventServer.PORT);
        }
        try {
            new NetworkChangeReceiver().onReceive(h.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            h.follow(1500, 10000);
            assertEquals(0, DatabaseHelper.countRows("scavengerhunt_queue", "catalogid", "9611"));
            assertEquals(1, count("scavengerhunt_scans", "catalogid", "9611"));
        } finally {
            removeWhere("scavengerhunt_scans", "userid", "7106");
        }
    }
}
