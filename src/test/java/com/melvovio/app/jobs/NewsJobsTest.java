/*
 * Exercises the news and social feeds, the inbox and the notes module under Robolectric, reading
 * and changing the server's tables through NewsEndpoints.table. Tests that change server data keep
 * the old values or a deep copy first and restore them in finally, so the seeded rows stay the
 * same for other tests. serverRow and awaitServerRow find rows by a column value. menu taps an
 * action-bar item and moves to the resumed screen when the tapped one closes. drag builds raw
 * touch events for list rows, and bold renders inbox rows through the list adapter to read their
 * typeface.
 */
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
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
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.stub.server.NewsEndpoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** News and social feeds, inbox, notes. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    /**
     * Only location is granted before every test; tests that edit server rows start the server
     * themselves.
     */
    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Taps the home tile with the title, also on a grid page not shown (the grid lays out only what fits). */
    private static StartHarness tapTile(StartHarness h, String title) throws Exception {
        // Delegates to the harness's own tile tap.
        return h.tapTile(title);
    }

    /**
     * The tests edit the array returned here in place and restore it afterwards, and serverRow
     * reads it on every call.
     */
    private static JsonArray serverTable(String name) {
        return NewsEndpoints.table(StartHarness.server(), name);
    }

    private static JsonObject serverRow(String table, String column, String value) {
        // Returns the first row whose column is present, not JSON null and equal as a string to
        // the value; an empty table or no match gives null.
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
        // Tries at most 100 rounds of follow(100, 200) and then looks once more; the result can
        // still be null, so callers assert on it.
        for (int i = 0; i < 100 && serverRow(table, column, value) == null; i++) {
            h.follow(100, 200);
        }
        return serverRow(table, column, value);
    }

    private static StartHarness menu(StartHarness h, int id) throws Exception {
        Activity screen = h.current();
        shadowOf(screen).clickMenuItem(id);
        h.follow(1000, 20000);
        // When the tapped screen closes, for example after a save, the harness moves to the screen
        // now resumed; otherwise it stays where it is.
        return screen.isFinishing() ? h.resumed() : h;
    }

    /** Whether the inbox adapter draws the row with the title in bold. */
    private static boolean bold(StartHarness h, String title) {
        android.widget.ListView list = (android.widget.ListView) h.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, so rows that
            // are scrolled out of sight are checked too.
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text);
            if (title.contentEquals(text.getText())) {
                // Tests the BOLD bit of the row's typeface style.
                return (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
            }
        }
        // No matching row fails the test with the screen dump, rather than returning false.
        throw new AssertionError("no row " + title + "\n" + h.screen());
    }

    @Test
    public void readNewsAndSocialFeedsOpenAnItemAndShareIt() throws Exception {
        StartHarness h = tapTile(StartHarness.launch(null).follow(3000, 60000), "News");
        assertNotNull(h.screen(), h.findText("Registration desk opens early"));
        h.tap("TWITTER");
        assertNotNull(h.screen(), h.findText("Great first day at #PartsSummit, the brake line demo was packed"));
        // Shows that the feed is filtered to the event's search.
        assertNull("only tweets of the event's search", h.findText("Unrelated tweet about cars"));
        h.tap("FACEBOOK");
        assertNotNull(h.screen(), h.findText("Doors open tomorrow at 8:00. See you in the Expo Hall North!"));
        h.tap("INSTAGRAM");
        assertNotNull(h.screen(), h.findText("Booth 12 is ready #partssummit"));
        h.tap("NEWS").tap("Registration desk opens early");
        assertNotNull(h.screen(), h.findText("Badges can be collected from 7:30 in the North Hall lobby on all three days."));

        // Storage permissions are granted before the share menu tap.
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(h.current()).clickMenuItem(434);
        // The started intent is a chooser, and the actual send intent is in its EXTRA_INTENT
        // extra.
        Intent chooser = shadowOf(h.app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title, a space, a newline, then the body.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Registration desk opens early \nBadges can be collected"));
    }

    @Test
    public void onlySourcesThatArePresentGetATab() throws Exception {
        StartHarness.startServer();
        // Event 1001's social row loses its Facebook and Instagram keys; remove returns the old
        // values, which the finally block puts back.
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

    /** Starts the app and logs Lena (user 7101) in, as the login screen leaves it. */
    private static StartHarness startLoggedIn() throws Exception {
        return StartHarness.launchLoggedIn("7101", "5101", "4101", "lena.vogt@brakeline.example", "a90bc9bd86fea4278db226a3eb67a278453e718f");
    }

    @Test
    public void inboxShowsUnreadInBoldAndOpeningMarksRead() throws Exception {
        StartHarness h = tapTile(startLoggedIn(), "Inbox");
        // Unread message and notice rows both draw in bold.
        assertTrue(bold(h, "Dana Whitfield"));
        assertTrue(bold(h, "Keynote moved to Hall B"));
        assertNotNull(h.findText("Brake line demo (Confirmed)"));
        assertNull("deleted and other users' messages are not listed", h.findText("Old stand pass"));
        assertNull(h.findText("Meeting at booth 12"));
        // touch sends a raw down and up to the list row instead of a view click.
        touch(h, "Dana Whitfield");
        assertNotNull(h.screen(), h.findText("Thanks for the request, see you at booth 12 on Wednesday at 14:00."));
        // Opening the message sets its local read flag to "1".
        assertEquals("1", DatabaseHelper.queryFirst("messages", "id", "3411").getString("read"));
        // resumed() moves the harness back to the inbox, so bold re-reads the list after the
        // return.
        h = h.back().resumed();
        assertFalse(bold(h, "Dana Whitfield"));
        assertTrue(bold(h, "Keynote moved to Hall B"));
    }

    /**
     * A resync that sends the messages again keeps each once, on the phone and in the inbox;
     * a message or notice changed on the server takes the held row's place, one deleted there
     * goes, and an opened message stays read.
     */
    @Test
    public void inboxKeepsEachMessageOnceAfterResync() throws Exception {
        StartHarness.startServer();
        JsonObject message = serverRow("messages", "id", "3411");
        // Message 3412 is marked not deleted first, so the first sync lists it; deleting it later
        // tests removal on the resync.
        JsonObject stale = serverRow("messages", "id", "3412");
        JsonObject notice = serverRow("push", "id", "3301");
        stale.addProperty("deleted", "0");
        try {
            StartHarness first = tapTile(startLoggedIn(), "Inbox");
            assertNotNull(first.screen(), first.findText("Old stand pass"));
            touch(first, "Dana Whitfield");
            // A newer timestampupdated and a new title make the second sync see the message as
            // changed.
            message.addProperty("timestampupdated", "1900000000");
            message.addProperty("title", "Brake line demo moved");
            stale.addProperty("deleted", "1");
            notice.addProperty("title", "Keynote moved to Hall C");

            // A fresh launch syncs everything from the server again.
            StartHarness h = tapTile(StartHarness.launch(null).follow(3000, 60000), "Inbox");
            // Despite the resend, each id has one local row.
            assertEquals(1, DatabaseHelper.countRows("messages", "id", "3411"));
            assertEquals(1, DatabaseHelper.countRows("push", "id", "3301"));
            List<String> texts = new ArrayList<>();
            StartHarness.visibleTexts(h.current().findViewById(android.R.id.list), texts);
            // Counts the name among the visible texts, so a duplicate row would give 2.
            assertEquals(texts.toString(), 1, java.util.Collections.frequency(texts, "Dana Whitfield"));
            assertTrue(texts.toString(), texts.contains("Brake line demo moved (Confirmed)") && texts.contains("Keynote moved to Hall C"));
            assertFalse(texts.toString(), texts.contains("Old stand pass") || texts.contains("Keynote moved to Hall B"));
            // The opened message stays read after the server changed it.
            assertFalse(bold(h, "Dana Whitfield"));
        } finally {
            // Puts back the seeded values, with 3412 deleted again as it started.
            message.addProperty("timestampupdated", "1765800200");
            message.addProperty("title", "Brake line demo");
            stale.addProperty("deleted", "1");
            notice.addProperty("title", "Keynote moved to Hall B");
        }
    }

    /** A finger on the list row showing the text: down, moved sideways by dx, up. */
    private static StartHarness drag(StartHarness h, String text, float dx) throws Exception {
        View row = h.findText(text);
        // Climbs from the text view to the direct child of the ListView, which is the row.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // Touches a quarter of the way across the row and at its middle, in list coordinates.
        float x = row.getLeft() + row.getWidth() / 4f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, at, x, y));
        // Lets the list handle the down before any movement arrives.
        h.follow(200, 2000);
        // With dx 0 only down and up are sent, which is a tap; otherwise two moves reach half and
        // then the full distance.
        if (dx != 0) {
            list.dispatchTouchEvent(event(t + 50, MotionEvent.ACTION_MOVE, at, x + dx / 2, y));
            list.dispatchTouchEvent(event(t + 100, MotionEvent.ACTION_MOVE, at, x + dx, y));
        }
        list.dispatchTouchEvent(event(t + 150, MotionEvent.ACTION_UP, at, x + dx, y));
        return h.follow(1000, 20000);
    }

    private static MotionEvent event(long time, int action, int[] listAt, float x, float y) {
        // Built at screen coordinates, then offset back into list coordinates, so getX is local
        // while the raw position stays on screen; the down time is set 150 ms before the event
        // time.
        MotionEvent e = MotionEvent.obtain(time - 150, time, action, listAt[0] + x, listAt[1] + y, 0);
        e.offsetLocation(-listAt[0], -listAt[1]);
        return e;
    }

    private static StartHarness touch(StartHarness h, String text) throws Exception {
        return drag(h, text, 0);
    }

    private static StartHarness swipe(StartHarness h, String text) throws Exception {
        // Moves 70% of the list width; for a 480-pixel list that is 336 pixels.
        return drag(h, text, h.current().findViewById(android.R.id.list).getWidth() * 0.7f);
    }

    @Test
    public void writeEditDeleteAndMailNotes() throws Exception {
        StartHarness.startServer();
        // A deep copy is taken before any change, so finally can rebuild the table whatever the
        // test did.
        JsonArray notes = serverTable("usernotes").deepCopy();
        try {
            StartHarness h = tapTile(startLoggedIn(), "My Notes");
            assertNotNull("notes kept on the server are listed", h.findText("Stand checklist"));
            h.tap(h.current().findViewById(R.id.add_button));
            h.type(R.id.note_title, "Brake line questions").type(R.id.note_text, "Ask about the ceramic pads");
            // The form closes after this menu tap, and the new note must reach the server with the
            // user id 7101.
            h = menu(h, 990);
            JsonObject stored = awaitServerRow(h, "usernotes", "title", "Brake line questions");
            assertEquals("7101", stored.get("userid").getAsString());

            h = touch(h, "Brake line questions");
            assertNotNull(h.screen(), h.findText("Ask about the ceramic pads"));
            // After this menu tap the note text field holds the saved text, ready to edit.
            h = menu(h, 987);
            assertEquals("Ask about the ceramic pads", ((TextView) h.current().findViewById(R.id.note_text)).getText().toString());
            h = menu(h.type(R.id.note_text, "Ask about ceramic and organic pads"), 990);
            assertNotNull(h.screen(), h.findText("Ask about ceramic and organic pads"));
            assertNotNull(awaitServerRow(h, "usernotes", "message", "Ask about ceramic and organic pads"));
            // The edited note matches the row stored earlier, so the edit changed that row instead
            // of adding a second one.
            assertEquals(stored, serverRow("usernotes", "message", "Ask about ceramic and organic pads"));

            h = h.back().resumed();
            // A sideways swipe removes the note from the list first; the loop then waits for the
            // server to drop it too.
            h = swipe(h, "Stand checklist");
            assertNull(h.findText("Stand checklist"));
            for (int i = 0; i < 100 && serverRow("usernotes", "title", "Stand checklist") != null; i++) {
                h.follow(100, 200);
            }
            assertNull(serverRow("usernotes", "title", "Stand checklist"));

            // The mail dialog takes an address, and its positive button sends the notes.
            h = menu(h, 347);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText("lena.vogt@brakeline.example");
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            h.follow(1000, 20000);
            assertEquals("Your notes have been sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            JsonObject mail = awaitServerRow(h, "notemails", "email", "lena.vogt@brakeline.example");
            // The mail carries the two notes left after the delete.
            assertEquals(2, mail.getAsJsonArray("notes").size());
        } finally {
            // Empties the same array in place and refills it from the copy, so the server keeps
            // its reference to the table.
            while (serverTable("usernotes").size() > 0) {
                serverTable("usernotes").remove(0);
            }
            serverTable("usernotes").addAll(notes);
        }
    }

    @Test
    public void anEmptyNoteIsNotSavedAndMailNeedsAValidAddress() throws Exception {
        StartHarness h = tapTile(startLoggedIn(), "My Notes");
        h.tap(h.current().findViewById(R.id.add_button));
        // Saving an empty form is refused with an alert, and the form stays open.
        h = menu(h, 990);
        assertEquals("Write a title or a note first", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull("the form stays open", h.current().findViewById(R.id.note_title));
        // The local note table still holds only its two rows.
        assertEquals(2, DatabaseHelper.countRows("note"));

        h = h.back().resumed();
        h = menu(h, 347);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("lena.vogt");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.follow(1000, 20000);
        // An address without a domain leaves the same dialog as the latest one and sends nothing.
        assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(serverRow("notemails", "email", "lena.vogt"));

        // This dialog sets the address used for later mailings.
        h = menu(h, 234);
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter the e-mail address your notes are sent to", shadowOf(change).getMessage().toString());
        ((EditText) shadowOf(change).getView()).setText("lena@brakeline.example");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The next mailing goes to the changed address without another prompt.
        h = menu(h.follow(1000, 20000), 347);
        assertEquals("Your notes have been sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(awaitServerRow(h, "notemails", "email", "lena@brakeline.example"));
    }
}
