/*
 * Drives the app under Robolectric through its poll screens: the live poll list with open, closed
 * and upcoming cards, answering both questions of poll 8801, the results of a closed poll, and a
 * poll shown on a session page. Each test launches the app through StartHarness, lets it settle
 * with follow, then finds views by their visible text and clicks them. Tests that change the
 * server's JSON rows, such as the vote list or poll 8801's fields, put them back in a finally
 * block so later tests see the data unchanged.
 */
package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.modules.voting.PieChartView;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.stub.server.PollEndpoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The list of live polls, voting in an open poll, and the results chart. */
@RunWith(RobolectricTestRunner.class)
public class PollJobsTest {

    /**
     * Written as the secure ANDROID_ID before each test; the vote test expects the posted vote to
     * carry exactly this value as its udid.
     */
    private static final String DEVICE = "5f3e9a7c1d2b4e60";

    /**
     * Runs before every test: grants both location permissions to the application and sets
     * ANDROID_ID, so the device id the app reads is DEVICE.
     */
    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    /** The list tells an open poll, a closed one (with its voters) and one that opens later apart. */
    @Test
    public void listShowsOpenClosedAndUpcomingPolls() throws Exception {
        // Launches with no start intent and lets the app settle before the first tap.
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        try {
            tapTile(h, "Live Polls");
            View open = card(h, "Brake pads in your workshop");
            // Passing h.screen() as the message makes a failure print what the current screen
            // shows.
            assertTrue(h.screen(), texts(open).contains("Open for voting"));
            assertTrue(texts(open).contains("Vote now"));
            View closed = card(h, "Best booth of day one");
            assertTrue(texts(closed).contains("Voting has closed"));
            // The closed poll's voter count of 3 is the same total the results test checks as "3
            // votes".
            assertTrue(texts(closed).contains("3 people took the poll"));
            assertTrue(texts(closed).contains("View results"));
            ((RecyclerView) h.current().findViewById(R.id.recycle_view_polls)).scrollToPosition(2);
            // The upcoming poll is the third row (position 2), so the list is scrolled to it and
            // given time to bind the card before card() looks it up.
            h.follow(600, 20000);
            View later = card(h, "Closing keynote feedback");
            String countdown = ((TextView) later.findViewById(R.id.tv_poll_time)).getText().toString();
            // Only the shape "Opens in N days and ..." is checked, because the remaining time
            // depends on the clock when the test runs.
            assertTrue(countdown, countdown.startsWith("Opens in ") && countdown.contains(" days and "));
        } finally {
            h.close();
        }
    }

    /** Lena answers both questions of the open poll; each vote reaches the stand-in, then the confirmation and the pie chart. */
    @Test
    public void answerPollShowsConfirmationAndResults() throws Exception {
        StartHarness.startServer();
        // Holds the server's own vote array, so its size shows what the app posted; before lets
        // the test count only its own votes.
        JsonArray votes = PollEndpoints.votes(StartHarness.server());
        int before = votes.size();
        // The server's row object for poll 8801, changed below to force a resync and reset in the
        // finally block.
        JsonObject poll = PollEndpoints.poll(StartHarness.server(), "8801");
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            tapTile(h, "Live Polls");
            press(h, button(card(h, "Brake pads in your workshop"), "Vote now"));
            assertNotNull(h.screen(), h.findText("Which brake pads do you fit most?"));
            assertNotNull(h.findText("1 of 2"));
            press(h, "Vote");
            // Pressing Vote with no option chosen must post nothing, so the count is still before.
            assertEquals(before, votes.size());
            press(h, "Ceramic");
            press(h, "Vote");
            assertNotNull(h.screen(), h.findText("How often do you replace the discs too?"));
            assertNotNull(h.findText("2 of 2"));
            press(h, "Every time");
            press(h, "Vote");
            // One vote per question gives two new entries.
            assertEquals(before + 2, votes.size());
            JsonObject last = votes.get(votes.size() - 1).getAsJsonObject();
            // The last entry belongs to the second question, answered "Every time", and the server
            // receives answer id 8843 for it.
            assertEquals("8843", last.get("votingpollquestionanswerid").getAsString());
            assertEquals(DEVICE, last.get("udid").getAsString());

            // The confirmation is the most recent dialog Robolectric recorded.
            Dialog confirmation = ShadowDialog.getLatestDialog();
            assertEquals("Thank you for voting!", ((TextView) confirmation.findViewById(R.id.text_view_confirmation)).getText().toString());
            press(h, confirmation.findViewById(R.id.button_confirmation_ok));
            assertNotNull(h.screen(), h.findText("Which brake pads do you fit most?"));
            // After the single vote on the first question, the results read "1 votes", as the app
            // words it.
            assertNotNull(h.screen(), h.findText("1 votes"));
            assertNotNull(h.screen(), h.findText("Ceramic"));
            assertNotNull(h.findText("Semi-metallic"));
            PieChartView chart = h.current().findViewById(R.id.pie_chart_view);
            assertEquals(View.VISIBLE, chart.getVisibility());
            // Closed here so the next launch starts a fresh app run against the changed poll row.
            h.close();

            // a resync keeps this device's vote on the phone
            poll.addProperty("timestampupdated", "1900000000");
            // Raising timestampupdated from 1765800200 to 1900000000 gives the relaunch's sync a
            // newer poll 8801; the local row must still have isvotesubmitted set to 1.
            StartHarness.launch(null).follow(3000, 60000).close();
            assertEquals("1", DatabaseHelper.queryFirst("votingpolls", "id", "8801").getString("isvotesubmitted"));
        } finally {
            // Puts the original timestamp back and drops every vote past before, removing from the
            // end.
            poll.addProperty("timestampupdated", "1765800200");
            while (votes.size() > before) {
                votes.remove(votes.size() - 1);
            }
        }
    }

    /** The results of a closed poll show each option's share of the votes the stand-in counted. */
    @Test
    public void resultsOfClosedPollFollowTheCounts() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        try {
            tapTile(h, "Live Polls");
            // button() picks the visible button labelled "View results" from the two button ids a
            // card has.
            press(h, button(card(h, "Best booth of day one"), "View results"));
            assertNotNull(h.screen(), h.findText("Which booth did you like best?"));
            assertNotNull(h.screen(), h.findText("3 votes"));
            // With 3 votes split 2 and 1, the shares are 2/3 = 66.7% and 1/3 = 33.3%, shown to one
            // decimal.
            assertNotNull(h.screen(), h.findText("66.7%"));
            assertNotNull(h.screen(), h.findText("33.3%"));
        } finally {
            h.close();
        }
    }

    /** A poll of a session shows on the session's page, opened right after the start (before the poll list). */
    @Test
    public void sessionPollShowsOnItsSessionPage() throws Exception {
        StartHarness.startServer();
        JsonObject poll = PollEndpoints.poll(StartHarness.server(), "8801");
        // Linking poll 8801 to session 3001 makes it appear on that session's page; the finally
        // block sets sessionid back to "0".
        poll.addProperty("sessionid", "3001");
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            tapTile(h, "Sessions");
            press(h, "Opening Keynote");
            assertNotNull(h.screen(), h.findText("Brake pads in your workshop"));
            assertNotNull(h.findText("Vote now"));
            // The session page has to show the plain "Vote now" label, not the combined "Vote now
            // or view result" label.
            assertNull("only the agenda style's button", h.findText("Vote now or view result"));
            h.close();
        } finally {
            poll.addProperty("sessionid", "0");
        }
    }

    /**
     * Taps as StartHarness.tap does, but settles after 600 ms: the poll list ticks every second
     * for its countdowns, so the app is never quiet for a whole second.
     */
    private static void press(StartHarness h, String text) throws Exception {
        View v = h.findText(text);
        // Fails with a dump of the current screen when no view shows the text.
        assertNotNull("no " + text + "\n" + h.screen(), v);
        press(h, v);
    }

    /**
     * Clicks the nearest clickable view at or above v, then waits 600 ms for the app to settle.
     */
    private static void press(StartHarness h, View v) throws Exception {
        // A view found by its text is often a label inside a clickable row, so the loop walks up
        // the parents to the first clickable one.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        h.follow(600, 20000);
    }

    /** The list row (card) showing the poll's title. */
    private static View card(StartHarness h, String title) {
        // The card is the direct parent of the title's view, so the title has to sit directly
        // inside the row layout.
        View v = h.findText(title);
        assertNotNull("no " + title + "\n" + h.screen(), v);
        return (View) v.getParent();
    }

    /**
     * Checks the card's two button ids in order and returns the first one that is visible and
     * whose text matches exactly; otherwise it fails and lists the card's visible texts.
     */
    private static View button(View card, String text) {
        for (View b : new View[] {card.findViewById(R.id.button_vote_now_or_view_result), card.findViewById(R.id.button_view_result)}) {
            if (b.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) b).getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text + " in " + texts(card));
    }

    /**
     * Collects the visible texts under v through StartHarness.visibleTexts, in the order it adds
     * them.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        StartHarness.visibleTexts(v, out);
        return out;
    }

    /** Swipes through the home pages to the tile with the title and taps it. */
    private static StartHarness tapTile(StartHarness h, String title) throws Exception {
        return h.tapTile(title);
    }

    /**
     * Returns the first view of the type in depth-first order, or null when there is none.
     */
    private static View find(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        findAll(v, type, out);
        return out.isEmpty() ? null : out.get(0);
    }

    /**
     * A matching view is added without searching its children, so a matching ViewGroup hides any
     * matches nested inside it.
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
