/*
 * Robolectric tests drive the logged-in app through the community feed screens and check both what
 * the screen shows and the rows in the stub server's JSON tables. Each test logs in as registrant
 * 9501 and moves through the screens with taps, menu item ids and typed text. After each step it
 * waits on the harness's follow and resumed calls for the app to settle. The tables are shared and
 * changed in place, so any test that edits settings, subscriptions or poll flags restores them in
 * finally and removes the rows it wrote under that registrant id. Helpers count or delete matching
 * rows, read screen text in display order, and find fragments, list rows and intents handed to the
 * system.
 */
package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.app.modules.activityFeed1.FeedContentFragment;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.stub.server.Feed2Endpoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/** Activity feed v2, as user Maya Chen (registrant 9501). */
@RunWith(RobolectricTestRunner.class)
public class Feed2JobsTest {

    /**
     * Runs before every test so the app's location checks find both permissions already granted;
     * camera and storage are granted only in the tests that use them.
     */
    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The registrant id given here is the value that count and removeWhere match in the
     * registrantid column.
     */
    private static StartHarness startLoggedIn() throws Exception {
        return StartHarness.launchLoggedIn("9501", "9501", "9501", "maya.chen@example.com", "5f4dcc3b");
    }

    /**
     * Tests edit the returned array in place and expect the app to see those edits, so it must be
     * the server's own table rather than a snapshot.
     */
    private static JsonArray table(String name) {
        return Feed2Endpoints.table(StartHarness.server(), name);
    }

    private static void removeWhere(String name, String column, String value) {
        JsonArray rows = table(name);
        // The loop walks backwards so removing index i does not shift rows still to be checked;
        // with matches at 1 and 2, row 2 goes first and row 1 keeps its index.
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonElement v = rows.get(i).getAsJsonObject().get(column);
            // Rows without the column are skipped, and values are compared as strings, so a
            // numeric 9501 and the text "9501" both match.
            if (v != null && v.getAsString().equals(value)) {
                rows.remove(i);
            }
        }
    }

    private static JsonObject settings() {
        // Settings are read from the table's first row; tests set its string flags to "1" and put
        // back "0" in finally.
        return table("activityfeedsettings").get(0).getAsJsonObject();
    }

    /** Presses the action-bar item of the screen on top. */
    private static StartHarness menu(StartHarness h, int itemId) throws Exception {
        // The item id is fired on the top activity, then follow waits with the same bounds used
        // everywhere in these tests before the next step reads the screen.
        shadowOf(h.current()).clickMenuItem(itemId);
        return h.follow(1000, 20000);
    }

    /** Presses Post on the composer; the harness hands its result to the screen below, which resumes. */
    private static StartHarness submit(StartHarness h) throws Exception {
        Activity composer = h.current();
        // Item 0 is Post; requiring the composer to be finishing shows the post was accepted
        // rather than refused with a toast.
        menu(h, 0);
        assertTrue(h.screen(), composer.isFinishing());
        return h.resumed();
    }

    /** The texts of the screen in the order they show, for checking the order of posts. */
    private static String texts(StartHarness h) {
        List<String> out = new ArrayList<>();
        // Joined with newlines, the texts keep their on-screen order, so comparing indexOf values
        // tells which post shows higher up.
        StartHarness.visibleTexts(h.current().getWindow().getDecorView(), out);
        return String.join("\n", out);
    }

    /** Taps the tile; a new user passes the topics screen on the first visit with Next. */
    private static StartHarness openFeed(StartHarness h) throws Exception {
        h.tapTile("Community");
        // The topics prompt must appear before item 1 (Next) leads into the feed; this path
        // assumes speaker following is switched off.
        assertNotNull(h.screen(), h.findText("Pick the topics you want to follow."));
        return menu(h, 1);
    }

    /** On the first visit pick speakers, then topics, to follow; the feed then has the topic's tab. */
    @Test
    public void followSpeakersAndTopicsOnFirstVisit() throws Exception {
        // The server is started before its settings row is edited, so the change is in place when
        // the app logs in.
        StartHarness.startServer();
        // With speaker following on, the first visit opens a speakers screen ahead of the topics
        // screen that openFeed expects.
        settings().addProperty("allowspeakerfollowings", "1");
        try {
            StartHarness h = startLoggedIn().tapTile("Community");
            assertNotNull(h.screen(), h.findText("Follow speakers to see their posts."));
            // The follow button is looked up inside the speaker name's parent row, because every
            // row has its own tv_status view.
            h.tap(h.findText("Claire Moreau").getParent() instanceof ViewGroup
                    ? ((ViewGroup) h.findText("Claire Moreau").getParent()).findViewById(R.id.tv_status) : null);
            // Exactly one follower row for the registrant shows the tap reached the server, and
            // the button label flips to Unfollow.
            assertEquals(1, count("speakerfollowers", "registrantid", "9501"));
            assertEquals("Unfollow", text(((ViewGroup) h.findText("Claire Moreau").getParent()).findViewById(R.id.tv_status)));
            // Item 111 moves on from speakers to topics; item 1 then leaves topics for the feed,
            // as in openFeed.
            menu(h, 111);
            h.tap("Fleet Maintenance");
            // Tapping a topic writes one subscription row; the feed then shows that topic's tab
            // beside the general posts.
            assertEquals(1, count("feed2subscriptions", "registrantid", "9501"));
            menu(h, 1);
            assertNotNull(h.screen(), h.findText("Fleet Maintenance"));
            assertNotNull(h.screen(), h.findText("Doors open at 8:30. Coffee is on us at the north entrance."));
        } finally {
            // Flags and rows are reset even on failure, so later tests see a first visit without
            // speaker following.
            settings().addProperty("allowspeakerfollowings", "0");
            removeWhere("speakerfollowers", "registrantid", "9501");
            removeWhere("feed2subscriptions", "registrantid", "9501");
        }
    }

    /** The general feed newest first, then most popular first; a topic's tab shows only its posts. */
    @Test
    public void readFilterAndTopicTab() throws Exception {
        StartHarness.startServer();
        // The subscription is inserted straight into the table so the feed opens with a topic tab
        // without picking one on screen.
        table("feed2subscriptions").add(new JsonParser().parse("{\"eventid\":\"1001\",\"channelid\":\"9812\",\"registrantid\":\"9501\"}"));
        try {
            StartHarness h = openFeed(startLoggedIn());
            String recent = texts(h);
            // Newest first means the three seeded posts must appear in exactly this order.
            assertTrue(recent, recent.indexOf("Slides from my #brakes talk") < recent.indexOf("Who else is at the torque wrench demo?")
                    && recent.indexOf("Who else is at the torque wrench demo?") < recent.indexOf("Doors open at 8:30."));
            // The pad wear post belongs only to the topic, so it must not appear in the general
            // list.
            assertTrue(recent, !recent.contains("pad wear"));
            // Menu.FIRST opens the filter; the choice is then handed to the fragment directly as
            // context item 4, and the list reloads under follow.
            menu(h, Menu.FIRST);
            fragment(h, FeedContentFragment.class).onContextItemSelected(new RoboMenuItem(4));
            String popular = texts(h.follow(1000, 20000));
            // Under the popular order the torque wrench post must come before the slides post, the
            // reverse of the newest-first order above.
            assertTrue(popular, popular.indexOf("Who else is at the torque wrench demo?") < popular.indexOf("Slides from my #brakes talk"));

            // The topic tab must show its own post and leave out the general welcome post.
            h.tap("Fleet Maintenance");
            assertNotNull(h.screen(), h.findText("Our fleet cut pad wear by a third with the new compound."));
            assertTrue(h.screen(), h.findText("Doors open at 8:30. Coffee is on us at the north entrance.") == null);
        } finally {
            removeWhere("feed2subscriptions", "registrantid", "9501");
        }
    }

    /** A post with an @mention picked from the suggestions is stored with the mention and shows on top. */
    @Test
    public void postWithMention() throws Exception {
        // This test relies on the tables as already loaded and deletes only the posts it creates.
        StartHarness h = openFeed(startLoggedIn());
        try {
            h.tap("Share something with the summit");
            EditText field = (EditText) h.current().findViewById(R.id.et_post_text);
            // Typing the partial mention and waiting lets the suggestion list fill; picking a name
            // replaces "@Jon" with the underscore form plus a trailing space.
            field.getText().append("Great demo @Jon");
            h.follow(1000, 20000);
            h.tap("Jonas Berg");
            assertEquals("Great demo @Jonas_Berg ", field.getText().toString());
            field.getText().append("thanks!");
            submit(h);
            // The new post is the table's last row; mentions holds the chosen person's registrant
            // id, and text is stored URL-encoded, hence the UTF-8 decode.
            JsonObject post = table("feed2posts").get(table("feed2posts").size() - 1).getAsJsonObject();
            assertEquals("9501", post.get("registrantid").getAsString());
            assertEquals("9502", post.get("mentions").getAsString());
            assertEquals("Great demo @Jonas_Berg thanks!", URLDecoder.decode(post.get("text").getAsString(), "UTF-8"));
            String feed = texts(h);
            // The new post must be present (index 0 or more) and above the newest seeded post.
            assertTrue(feed, feed.indexOf("Great demo @Jonas_Berg thanks!") >= 0
                    && feed.indexOf("Great demo @Jonas_Berg thanks!") < feed.indexOf("Slides from my #brakes talk"));
        } finally {
            removeWhere("feed2posts", "registrantid", "9501");
        }
    }

    /** On a post's detail like it, see who liked it, unlike it, and comment on it. */
    @Test
    public void likeLikersUnlikeAndComment() throws Exception {
        StartHarness h = openFeed(startLoggedIn());
        try {
            // Opening the post leads to its detail screen, where the seeded reply shows.
            h.tap("Who else is at the torque wrench demo? Hall B, stand 12.");
            assertNotNull(h.screen(), h.findText("On my way over now."));
            // Liking writes one like row and raises the shown count from 3 to 4; the likers link
            // then reads the registrant's own name plus 3 others.
            h.tap(h.current().findViewById(R.id.view_like));
            assertEquals(1, count("feed2likes", "registrantid", "9501"));
            assertEquals("4", text(h.current().findViewById(R.id.tv_like)));
            h.tap("Maya Chen and 3 others");
            assertNotNull(h.screen(), h.findText("Sofia Rossi"));
            assertNotNull(h.screen(), h.findText("Maya Chen"));
            // back returns from the likers list to the detail, so the next tap on view_like
            // removes the like and the count drops back to 3.
            h.back();
            h.tap(h.current().findViewById(R.id.view_like));
            assertEquals(0, count("feed2likes", "registrantid", "9501"));
            assertEquals("3", text(h.current().findViewById(R.id.tv_like)));

            // Reply opens the composer; after submit, the new reply must show on the detail
            // screen.
            h.tap(h.current().findViewById(R.id.view_reply));
            h.type(R.id.et_post_text, "Count me in, bringing the Brakeworks kit.");
            submit(h);
            assertEquals(1, count("feed2posts", "parentpostid", "9853") - 1);
            assertNotNull(h.screen(), h.findText("Count me in, bringing the Brakeworks kit."));
        } finally {
            removeWhere("feed2likes", "registrantid", "9501");
            removeWhere("feed2posts", "registrantid", "9501");
        }
    }

    /** Rules: an empty post is refused in the app; in a moderated feed a post is held and not shown. */
    @Test
    public void emptyPostRefusedAndModeratedPostHeld() throws Exception {
        StartHarness.startServer();
        // Moderation is switched on for this test only and switched off again in finally.
        settings().addProperty("moderation", "1");
        // The table size before posting is kept so the test can check that a refused post adds no
        // row and then find the held post at that index.
        int posts = table("feed2posts").size();
        try {
            StartHarness h = openFeed(startLoggedIn());
            h.tap("Share something with the summit");
            // Posting with no text must show the toast and leave the table size unchanged; the
            // composer stays open for the next try.
            menu(h, 0);
            assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast());
            assertEquals(posts, table("feed2posts").size());

            h.type(R.id.et_post_text, "Selling two spare caliper kits, ask at stand 40.");
            menu(h, 0);
            // A moderated post is still written, with status pending, and the app explains the
            // hold in a dialog instead of closing at once.
            assertEquals("Your post will show once the organizer approves it.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals("pending", table("feed2posts").get(posts).getAsJsonObject().get("status").getAsString());
            // Confirming the dialog closes the composer; onRefresh then reloads the feed, which
            // must keep the seeded posts but not the held one.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            h.follow(1000, 20000).resumed();
            fragment(h, FeedContentFragment.class).onRefresh();
            String feed = texts(h.follow(1000, 20000));
            assertTrue(feed, feed.contains("Doors open at 8:30.") && !feed.contains("caliper"));
        } finally {
            settings().addProperty("moderation", "0");
            removeWhere("feed2posts", "registrantid", "9501");
        }
    }

    /** A post with a camera photo and a typed location: the picture goes to the stand-in and the post shows both. */
    @Test
    public void postPhotoAndLocation() throws Exception {
        // Camera and storage permissions let the picture picker open the camera and let the test
        // write the image file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartHarness h = openFeed(startLoggedIn());
        try {
            h.tap("Share something with the summit");
            h.type(R.id.et_post_text, "Brakeworks kit on the bench");
            h.tap(h.current().findViewById(R.id.iv_picture));
            // The picker is a list dialog; the loop clicks the entry whose label is the camera
            // option.
            ListView options = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            for (int i = 0; i < options.getCount(); i++) {
                if ("Take a picture".equals(options.getItemAtPosition(i))) {
                    options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
                }
            }
            // The camera intent is captured instead of run; the test writes a PNG to the file
            // named in its EXTRA_OUTPUT, under images/, and then returns RESULT_OK as a camera app
            // would.
            ShadowActivity.IntentForResult camera = shadowOf(h.current()).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            String name = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
            java.nio.file.Files.write(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "images/" + name).toPath(), png());
            shadowOf(h.current()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
            h.follow(1000, 20000);
            // The composer's image preview must turn visible once the picture result is handled.
            assertEquals(View.VISIBLE, h.current().findViewById(R.id.rl_post_image).getVisibility());

            // Item 77 confirms the typed location, which must then show on the composer.
            h.tap(h.current().findViewById(R.id.iv_location));
            h.type(R.id.et_location, "Hall B, stand 12");
            menu(h, 77);
            assertNotNull(h.screen(), h.findText("Hall B, stand 12"));
            submit(h);

            JsonObject post = table("feed2posts").get(table("feed2posts").size() - 1).getAsJsonObject();
            assertEquals("picture", post.get("type").getAsString());
            assertEquals("Hall B, stand 12", post.get("location").getAsString());
            // The stored url is fetched and decoded; a 40x30 size shows the uploaded picture is
            // the one the test wrote.
            java.awt.image.BufferedImage served = javax.imageio.ImageIO.read(new URL(post.get("url").getAsString()));
            assertEquals("40x30", served.getWidth() + "x" + served.getHeight());
            // The checks are scoped to this post's list row, so another post's location or image
            // cannot satisfy them.
            View row = row(h.findText("Brakeworks kit on the bench"));
            assertEquals("Hall B, stand 12", text(row.findViewById(R.id.tv_location)));
            assertEquals(View.VISIBLE, row.findViewById(R.id.iv_post_image).getVisibility());
        } finally {
            removeWhere("feed2posts", "registrantid", "9501");
        }
    }

    /** A post with "share on social media" ticked opens the share screen, whose share button sends the post's text. */
    @Test
    public void sharePost() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartHarness h = openFeed(startLoggedIn());
        try {
            h.tap("Share something with the summit");
            h.type(R.id.et_post_text, "Brakeworks demo at stand 12 in ten minutes.");
            // Ticking the share box before Post sends the app to a share screen that shows the
            // post's text.
            h.tap(h.current().findViewById(R.id.iv_share_post_on_social_media));
            menu(h, 0);
            assertNotNull(h.screen(), h.findText("Brakeworks demo at stand 12 in ten minutes."));
            // Item 77 is the share button here; systemIntent then waits for the chooser the app
            // hands to the system.
            shadowOf(h.current()).clickMenuItem(77);
            Intent share = systemIntent(h);
            assertEquals(Intent.ACTION_CHOOSER, share.getAction());
            // The chooser wraps an ACTION_SEND intent whose EXTRA_TEXT must be the post text
            // exactly.
            Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("Brakeworks demo at stand 12 in ten minutes.", sent.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            removeWhere("feed2posts", "registrantid", "9501");
        }
    }

    /** Tapping a hashtag in a post opens a feed of only the posts with that hashtag, from every topic. */
    @Test
    public void hashtagFeed() throws Exception {
        StartHarness h = openFeed(startLoggedIn());
        h.tap("Slides from my #brakes talk are up at the info desk.");
        android.widget.TextView text = (android.widget.TextView) h.findText("Slides from my #brakes talk are up at the info desk.");
        // The first ClickableSpan in the post text is the hashtag link, and it is clicked by
        // calling onClick directly.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(text);
        String feed = texts(h.follow(1000, 20000));
        // The hashtag feed must include #brakes posts from different topics and leave out posts
        // without the tag.
        assertTrue(feed, feed.contains("Slides from my #brakes talk") && feed.contains("Bench test of the new #brakes compound"));
        assertTrue(feed, !feed.contains("Doors open at 8:30.") && !feed.contains("torque wrench"));
    }

    /** With the live-polls module, a poll shown in the feed sits in a strip above the posts. */
    @Test
    public void livePollStrip() throws Exception {
        StartHarness.startServer();
        JsonObject poll = null;
        // The loop keeps the row whose id is 8801, or the last such row if there are several.
        for (JsonElement row : table("votingpolls")) {
            poll = "8801".equals(row.getAsJsonObject().get("id").getAsString()) ? row.getAsJsonObject() : poll;
        }
        // This flag puts the poll in the feed; finally sets it back to "0".
        poll.addProperty("showinactivityfeed", "1");
        try {
            StartHarness h = openFeed(startLoggedIn());
            // The poll strip must be visible, and the poll question must appear above the first
            // seeded post.
            assertEquals(View.VISIBLE, h.current().findViewById(R.id.rel_poll_vote).getVisibility());
            String feed = texts(h);
            assertTrue(feed, feed.indexOf("Brake pads in your workshop") >= 0
                    && feed.indexOf("Brake pads in your workshop") < feed.indexOf("Slides from my #brakes talk"));
        } finally {
            poll.addProperty("showinactivityfeed", "0");
        }
    }

    /** The row of a list that holds the view. */
    private static View row(View v) {
        // Climbs the parents until it reaches the view whose parent is the RecyclerView, which is
        // the list row.
        while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** A small real PNG, as a camera app would write it. */
    private static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Encodes a blank 40x30 RGB image as PNG; that size is what postPhotoAndLocation checks
        // after upload.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Runs the app until it hands an intent to the system (a chooser), and returns it. */
    private static Intent systemIntent(StartHarness h) throws Exception {
        // Waits up to 500 rounds of 20 ms main-looper idling plus a 20 ms sleep, about 20 s in
        // all; the sleep leaves time for background threads to finish.
        for (int i = 0; i < 500; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Reads started activities from the application's shadow.
            Intent next = shadowOf(h.app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        // The failure message includes the latest toast and a dump of the screen to show why
        // nothing was sent.
        throw new AssertionError("nothing sent, toast " + ShadowToast.getTextOfLatestToast() + "\n" + h.screen());
    }

    @SuppressWarnings("unchecked")
    private static <T> T fragment(StartHarness h, Class<T> type) {
        // Returns the first attached support fragment of the type and fails with a screen dump if
        // none is found.
        for (Fragment f : ((FragmentActivity) h.current()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + "\n" + h.screen());
    }

    private static int count(String name, String column, String value) {
        int n = 0;
        for (JsonElement row : table(name)) {
            JsonElement v = row.getAsJsonObject().get(column);
            // Matches the way removeWhere does: rows without the column are skipped, and values
            // are compared as strings.
            n += v != null && v.getAsString().equals(value) ? 1 : 0;
        }
        return n;
    }

    private static String text(View v) {
        // Casts to TextView, so passing any other kind of view throws ClassCastException.
        return ((android.widget.TextView) v).getText().toString();
    }
}
