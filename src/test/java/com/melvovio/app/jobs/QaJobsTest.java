/*
 * Drives the app's question, like, moderation and rating screens end to end under Robolectric, and
 * checks both what the screens show and what the test server has stored. Each test launches the
 * app through StartHarness, moves through tiles and lists by visible text, and reads or edits the
 * server's JSON tables in place. The with-helpers (withClosingPanelOpen, withRow, withRole) change
 * the rows a test needs for as long as its Job runs and undo those changes in finally. Rows a test
 * adds are removed by the test itself, or the whole questions table is restored from a deep copy,
 * so each test finds the fixture data unchanged.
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
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.JsonReader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.SyncResponseParser;
import com.melvovio.stub.server.QaEndpoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** Ask a question (list, like, staff actions), rate and review a session. */
@RunWith(RobolectricTestRunner.class)
public class QaJobsTest {

    /**
     * Runs before every test: the server must be up before any launch, and both location
     * permissions are granted on the application's shadow, so any permission check in the app
     * finds them already held.
     */
    @Before
    public void grantLocation() throws Exception {
        StartHarness.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Returns the server's live table, not a copy, so adding, editing or removing its rows changes
     * what the app is sent from then on.
     */
    private static JsonArray serverTable(String name) {
        return QaEndpoints.table(StartHarness.server(), name);
    }

    /**
     * Linear scan that returns the first row whose column, read as a string, equals the value.
     * Because Gson compares the string form, a numeric 3004 and the text "3004" both match. Rows
     * where the column is missing or JSON null are skipped, and the result is null when nothing
     * matches. The returned object is the table's own element, so callers can edit the row in
     * place.
     */
    private static JsonObject serverRow(String table, String column, String value) {
        for (JsonElement row : serverTable(table)) {
            JsonElement v = row.getAsJsonObject().get(column);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    /** Lets the sample event's Closing Panel (3004) take questions and ratings while the job runs. */
    private interface Job {
        /**
         * A test body that may throw checked exceptions, which lets the with-helpers run it inside
         * try/finally and lets lambdas call harness methods that throw.
         */
        void run() throws Exception;
    }

    /**
     * Fails with a NullPointerException if the sessions table has no row 3004, because the deep
     * copy is taken before anything is changed.
     */
    private static void withClosingPanelOpen(Job job) throws Exception {
        JsonObject session = serverRow("sessions", "id", "3004");
        // The deep copy records which columns the row had before, so the finally block can tell a
        // changed value from a column that was added.
        JsonObject before = session.deepCopy();
        session.addProperty("allowQandA", "1");
        session.addProperty("allowSessionRating", "1");
        session.addProperty("allowsessionreview", "1");
        try {
            job.run();
        } finally {
            // Each column is removed and then added back only if the copy had it. A column that
            // was absent before stays absent, and one that had a value gets that exact JSON
            // element back.
            for (String column : new String[] {"allowQandA", "allowSessionRating", "allowsessionreview"}) {
                session.remove(column);
                if (before.has(column)) {
                    session.add(column, before.get(column));
                }
            }
        }
    }

    /** Swipes through the home pages to the tile with the title and taps it. */
    private static StartHarness tapTile(StartHarness h, String title) throws Exception {
        // Kept as a thin wrapper so the tests read the same way whether or not they chain further
        // taps on the returned harness.
        return h.tapTile(title);
    }

    /**
     * Depth-first search that collects views of the type in tree order. A view that matches is
     * added but not searched further, so a match nested inside another match is never collected.
     */
    private static <T extends View> void find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** The views with the id in the tree. */
    private static int count(View v, int id) {
        // Counts the view itself as well as every descendant, so a root carrying the id adds one.
        // Views that are not ViewGroups end the recursion through the loop's condition.
        int n = v.getId() == id ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += count(((ViewGroup) v).getChildAt(i), id);
        }
        return n;
    }

    /** Starts the app as Lena Vogt (registrant 5101), stored as Login does with the server's checklogin settings. */
    private static StartHarness startLoggedIn() throws Exception {
        // The login is written into storage after the app has started, so the screens opened
        // afterwards read it. The settings JSON supplies the registrant id 5101 that the server
        // records as the voter in the like and dislike tests.
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        LoginChecker.saveLogin(h.app, "lena.vogt@brakeline.example", "a90bc9bd86fea4278db226a3eb67a278453e718f");
        SyncResponseParser.parseUserSettings(h.app, new JsonReader(new StringReader("{\"settings\":{\"userid\":\"7101\","
                + "\"attendeeid\":\"4101\",\"userregistrantid\":\"5101\",\"externaluserid\":\"88101\",\"role\":\"attendee\"}}")), "");
        return h;
    }

    /** The view with the id on the card of the question with the text. */
    private static View onCard(StartHarness h, String question, int id) {
        // Finds the question text first and then walks up through the parents to the nearest
        // CardView, so the id lookup stays inside that question's card even when every card in the
        // list uses the same ids.
        View v = h.findText(question);
        assertNotNull(h.screen(), v);
        while (!(v instanceof CardView)) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    /** Picks the item with the title in the menu dialog on top (a context menu). */
    private static void chooseInMenu(StartHarness h, String title) throws Exception {
        List<ListView> lists = new ArrayList<>();
        // Only the first ListView in the latest dialog is searched, and items are matched by the
        // String.valueOf of the adapter item, so the title must equal the item's string form
        // exactly.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, lists);
        ListView list = lists.get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Builds a fresh row view from the adapter and clicks it through the list, which
                // calls the menu's item listener the same way a real tap on that row would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                h.follow(1000, 20000);
                return;
            }
        }
        // Reached only when no adapter item matched the title.
        throw new AssertionError("no " + title + " in the menu");
    }

    /** The texts of the dialog on top. */
    private static List<String> dialogTexts() {
        // Returns an empty list when no dialog has been shown yet, which lets polling loops call
        // this before the dialog appears.
        List<String> texts = new ArrayList<>();
        if (ShadowDialog.getLatestDialog() != null) {
            StartHarness.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** A new user asks the Closing Panel a question and sees it in the session's list. */
    @Test
    public void askQuestionInSessionShowsItInTheList() throws Exception {
        // Session 3004 is opened for questions only while this test runs; the row goes back to its
        // earlier state afterwards even if an assertion fails.
        withClosingPanelOpen(() -> {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            tapTile(h, "Ask a question");
            h.tap("Closing Panel");
            // The list activity is kept so that, after the form finishes, the form's result can be
            // handed back to it.
            Activity list = h.current();
            assertNotNull(h.screen(), h.findText("How do you handle returns of electrical parts?"));
            h.tap("Type your question");
            Activity form = h.current();
            h.type(R.id.tv_question, "Which brands join the loyalty scheme?");
            shadowOf(form).clickMenuItem(9000);
            // The first submit is sent without a name; the notice asserted here shows that this
            // anonymous user must add a name and company before the question is accepted.
            assertNotNull(h.follow(1000, 20000).screen(), h.findText("Please type your name and company."));
            h.type(R.id.et_name_attendee, "Sam Ortiz");
            h.type(R.id.et_company_attendee, "Ortiz Garage");
            shadowOf(form).clickMenuItem(9000);
            h.follow(1000, 20000);
            // the system's part: the list hears that the form it opened has closed
            shadowOf(list).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
            h.follow(1000, 20000);
            // Checks that the server row carries the session id and the typed name, and not only
            // that the text appeared on screen.
            JsonObject asked = serverRow("questions", "question_description", "Which brands join the loyalty scheme?");
            assertNotNull(asked);
            assertEquals("3004", asked.get("question_sessionid").getAsString());
            assertEquals("Sam Ortiz", asked.get("question_askedbyname").getAsString());
            assertNotNull(h.screen(), h.findText("Which brands join the loyalty scheme?"));
            // Deletes the added row so later tests see the questions table as it was before.
            serverTable("questions").remove(asked);
        });
    }

    /** A logged-in attendee likes a question; the count goes up on screen and the stand-in keeps the vote. */
    @Test
    public void likeQuestion() throws Exception {
        withClosingPanelOpen(() -> {
            StartHarness h = startLoggedIn();
            tapTile(h, "Ask a question");
            h.tap("Closing Panel");
            String question = "How do you handle returns of electrical parts?";
            // Before the tap the card shows a count of zero, which ties the later "1" to this tap.
            assertEquals("0", ((TextView) onCard(h, question, R.id.tv_likeCount_question_attendee)).getText().toString());
            h.tap(onCard(h, question, R.id.iv_like_question_attendee));
            // The server answers on its own thread, so the app is run in short steps, at most 50
            // of them, until the vote row for question 6102 and registrant 5101 appears.
            for (int i = 0; i < 50 && serverVote("6102", "5101") == null; i++) {
                h.follow(100, 200);
            }
            assertEquals("like", serverVote("6102", "5101").get("vote").getAsString());
            assertEquals("1", ((TextView) onCard(h, question, R.id.tv_likeCount_question_attendee)).getText().toString());
            // Removes the vote so a later like or dislike by the same registrant starts from no
            // vote.
            serverTable("questionvotes").remove(serverVote("6102", "5101"));
        });
    }

    /**
     * Returns the first vote row matching both question id and voter; every row read must hold
     * both columns, since getAsString is called on them directly.
     */
    private static JsonObject serverVote(String questionId, String voter) {
        for (JsonElement row : serverTable("questionvotes")) {
            JsonObject vote = row.getAsJsonObject();
            if (vote.get("questionid").getAsString().equals(questionId) && vote.get("voter").getAsString().equals(voter)) {
                return vote;
            }
        }
        return null;
    }

    /** The texts of the one review the results screen lists. */
    private static List<String> onlyReview(StartHarness h) {
        // Asserts there is exactly one review, then creates and binds a holder for position 0 with
        // view type 0 outside any layout pass, so the row's texts can be read whether or not the
        // RecyclerView has laid it out.
        RecyclerView reviews = h.current().findViewById(R.id.rv_reviews);
        assertEquals(1, reviews.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = reviews.getAdapter().createViewHolder(reviews, 0);
        reviews.getAdapter().bindViewHolder(row, 0);
        List<String> texts = new ArrayList<>();
        StartHarness.visibleTexts(row.itemView, texts);
        return texts;
    }

    /** A tap three quarters into the fifth star the bar draws, as a user's finger on it. */
    private static void tapFifthStar(RatingBar bar) {
        // x is the left padding plus 4.75 star widths. With padding 8 and a star 40 wide, x = 8 +
        // 190 = 198, which lies in the fifth star's span from 168 to 208, three quarters of the
        // way across.
        float x = bar.getPaddingLeft() + 4.75f * bar.getProgressDrawable().getIntrinsicWidth();
        float y = bar.getHeight() / 2f;
        // Both events share the same down time, and the up event comes 50 ms after the down,
        // forming one short tap that the bar handles as a touch.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A new user rates and reviews the Closing Panel, sees the thanks dialog, then the star summary and reviews. */
    @Test
    public void rateSessionShowsThanksThenResults() throws Exception {
        withClosingPanelOpen(() -> {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            tapTile(h, "Ratings & reviews");
            h.tap("Closing Panel");
            // The rating is set by a real touch rather than setRating, so the bar's own touch
            // handling produces the value, and the server must store it as 5.0.
            tapFifthStar((RatingBar) h.current().findViewById(R.id.ratingBar));
            h.type(R.id.et_review, "Clear answers on returns");
            shadowOf(h.current()).clickMenuItem(777);
            // Polls until the thanks text shows up in the top dialog, because the reply comes from
            // another thread; the assertion that follows prints the dialog's texts if it never
            // appears.
            for (int i = 0; i < 50 && !dialogTexts().contains("Thanks for your rating."); i++) {
                h.follow(100, 200);
            }
            assertTrue(dialogTexts().toString(), dialogTexts().contains("Thanks for your rating."));
            JsonObject rating = serverRow("ratingreviews", "rr_review", "Clear answers on returns");
            assertEquals("3004", rating.get("rr_sessionid").getAsString());
            assertEquals("5.0", rating.get("rr_score").getAsString());
            ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
            h.follow(1000, 20000);
            assertNotNull(h.screen(), h.findText("5.0"));
            List<String> review = onlyReview(h);
            assertTrue(review.toString(), review.contains("Clear answers on returns"));
            // A non-zero height shows that the list is really laid out on screen, not only filled
            // by its adapter.
            assertTrue(h.current().findViewById(R.id.rv_reviews).getHeight() > 0);
            serverTable("ratingreviews").remove(rating);
        });
    }

    /** From a session's detail: a touch on the stars opens the rating form for that session; a session without rating shows no rating row. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void sessionDetailStarsOpenTheRatingForm() throws Exception {
        // The rating flags are turned on for session 3003 only, so the session opened first serves
        // as the case without a rating row, and KEY_ID later proves which session the form opened.
        withRow(serverRow("sessions", "id", "3003"), new String[] {"allowSessionRating", "1", "allowsessionreview", "1"}, () -> {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            tapTile(h, "Sessions").tap("Opening Keynote");
            assertFalse(h.current().findViewById(R.id.rb_speaker).isShown());
            h.back().tap("Digital Parts Catalogue");
            // one rating cell for the session, not one per rating block
            assertEquals(1, count(h.current().getWindow().getDecorView(), R.id.confbag));
            View stars = h.current().findViewById(R.id.rb_speaker);
            // The stars' position in the window, plus 10 pixels on each axis, gives a point just
            // inside their top-left corner. Sending the events through the decor view lets normal
            // hit testing choose the view that gets the touch.
            int[] at = new int[2];
            stars.getLocationInWindow(at);
            View window = h.current().getWindow().getDecorView();
            long t = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
            h.follow(1000, 20000);
            assertNotNull(h.screen(), h.current().findViewById(R.id.ratingBar));
            assertEquals("3003", h.current().getIntent().getStringExtra("KEY_ID"));
        });
    }

    /** A logged-in attendee dislikes a question; the count goes up on screen and the stand-in keeps the vote. */
    @Test
    public void dislikeQuestion() throws Exception {
        withClosingPanelOpen(() -> {
            StartHarness h = startLoggedIn();
            tapTile(h, "Ask a question");
            h.tap("Closing Panel");
            // The test uses a different question and registrant-question pair than likeQuestion,
            // so the two tests' vote rows never match each other.
            String question = "Will the new supplier portal show stock per store?";
            h.tap(onCard(h, question, R.id.iv_dislike_question_attendee));
            // Polls until the dislike vote row for 6101 by 5101 exists, then checks its value and
            // the dislike count on the card.
            for (int i = 0; i < 50 && serverVote("6101", "5101") == null; i++) {
                h.follow(100, 200);
            }
            assertEquals("dislike", serverVote("6101", "5101").get("vote").getAsString());
            assertEquals("1", ((TextView) onCard(h, question, R.id.tv_DislikeCount_question_attendee)).getText().toString());
            serverTable("questionvotes").remove(serverVote("6101", "5101"));
        });
    }

    /** The list comes newest first; "Most popular" from the filter puts the most liked question first. */
    @Test
    public void sortQuestionsByRecentOrPopular() throws Exception {
        withClosingPanelOpen(() -> {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            tapTile(h, "Ask a question");
            h.tap("Closing Panel");
            String liked = "Will the new supplier portal show stock per store?";
            String newer = "How do you handle returns of electrical parts?";
            // Positions in the screen text give the order on screen: a smaller index means the
            // question is drawn higher in the list.
            assertTrue(h.screen(), h.screen().indexOf(newer) < h.screen().indexOf(liked));
            // Options item 2361 opens the context menu searched by chooseInMenu; after "Most
            // popular" the order of the two questions must be reversed.
            shadowOf(h.current()).clickMenuItem(2361);
            chooseInMenu(h, "Most popular");
            assertTrue(h.screen(), h.screen().indexOf(liked) < h.screen().indexOf(newer));
        });
    }

    /** A new user opens a speaker, asks him a question anonymously and sees it in the speaker's list. */
    @Test
    public void askSpeakerAnonymously() throws Exception {
        // Speaker 3511 gets allowQandA only for this test; the finally block removes the column
        // whatever value it had before.
        JsonObject speaker = serverRow("speakers", "id", "3511");
        speaker.addProperty("allowQandA", "1");
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            tapTile(h, "Speakers");
            h.tap("Moreau");
            h.tap("Questions");
            Activity list = h.current();
            h.tap("Type your question");
            Activity form = h.current();
            // Tapping the anonymous toggle before typing means the server row must carry
            // question_anonymous "1" and an empty asked-by name.
            h.tap(form.findViewById(R.id.image_button_checked_anonymous));
            h.type(R.id.tv_question, "How will the programme change next year?");
            shadowOf(form).clickMenuItem(9000);
            h.follow(1000, 20000);
            // As in the session test, the form's result is delivered to the speaker's question
            // list by hand.
            shadowOf(list).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
            h.follow(1000, 20000);
            JsonObject asked = serverRow("questions", "question_description", "How will the programme change next year?");
            assertEquals("3511", asked.get("question_speakerid").getAsString());
            assertEquals("1", asked.get("question_anonymous").getAsString());
            assertEquals("", asked.get("question_askedbyname").getAsString());
            assertNotNull(h.screen(), h.findText("How will the programme change next year?"));
            serverTable("questions").remove(asked);
        } finally {
            speaker.remove("allowQandA");
        }
    }

    /** An empty question is refused on the form with a notice; nothing reaches the stand-in. */
    @Test
    public void emptyQuestionIsRefused() throws Exception {
        withClosingPanelOpen(() -> {
            StartHarness h = startLoggedIn();
            tapTile(h, "Ask a question");
            h.tap("Closing Panel");
            h.tap("Type your question");
            // The row count is read before submitting, so an equal count afterwards shows that no
            // row was added.
            int before = serverTable("questions").size();
            // Three spaces count as empty: the form shows its notice, and the table size stays the
            // same.
            h.type(R.id.tv_question, "   ");
            shadowOf(h.current()).clickMenuItem(9000);
            h.follow(1000, 20000);
            assertNotNull(h.screen(), h.findText("Please type a question."));
            assertEquals(before, serverTable("questions").size());
        });
    }

    /** Runs the job with the registrant's reg_roles set to the one role, then takes it off again. */
    private static void withRole(String registrantId, String role, Job job) throws Exception {
        // The role array replaces any reg_roles the registrant had, and the finally block removes
        // the column outright rather than restoring an earlier value.
        JsonObject registrant = serverRow("registrant", "id", registrantId);
        JsonArray roles = new JsonArray();
        roles.add(role);
        registrant.add("reg_roles", roles);
        try {
            job.run();
        } finally {
            registrant.remove("reg_roles");
        }
    }

    /** Runs the job with the columns of a stand-in row set, then puts the row back as it was. */
    private static void withRow(JsonObject row, String[] columnsAndValues, Job job) throws Exception {
        // columnsAndValues alternates column and value, so index i is a column and i + 1 its
        // value; an odd-length array throws ArrayIndexOutOfBoundsException on the last column.
        JsonObject before = row.deepCopy();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.addProperty(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        try {
            job.run();
        } finally {
            // Same restore rule as withClosingPanelOpen: each changed column is removed, and its
            // earlier JSON element is put back only if the row had one.
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                row.remove(columnsAndValues[i]);
                if (before.has(columnsAndValues[i])) {
                    row.add(columnsAndValues[i], before.get(columnsAndValues[i]));
                }
            }
        }
    }

    /**
     * A condition that waitFor checks once before each step and once more for its final assertion.
     */
    private interface Check {
        boolean ok();
    }

    /** Lets the app run until the check holds (the stand-in answers on its own thread). */
    private static void waitFor(StartHarness h, Check check) throws Exception {
        // At most 50 steps of follow(100, 200); when the check never holds, the assertion fails
        // with the current screen text as its message.
        for (int i = 0; i < 50 && !check.ok(); i++) {
            h.follow(100, 200);
        }
        assertTrue(h.screen(), check.ok());
    }

    private static String serverQuestion(String id, String column) {
        // Reads a column of the question with the given question_questionid as a string; an absent
        // id or column throws a NullPointerException, which fails the calling check.
        return serverRow("questions", "question_questionid", id).get(column).getAsString();
    }

    /** Lena as moderator (two-step moderation) denies, approves, sends to the speaker, shows on the screen, marks answered and deletes. */
    @Test
    public void moderatorActionsOnQuestions() throws Exception {
        // The actions change status, screen and deletion columns on several rows, so the whole
        // table is deep-copied and restored afterwards instead of undoing each change.
        JsonArray saved = serverTable("questions").deepCopy();
        try {
        // The role, the two-step moderation setting and the session flags are nested, so each is
        // undone in reverse order as the lambdas return, even when an inner step fails.
        withRole("5101", "moderator", () ->
            withRow(serverRow("questionsettings", "eventid", "1001"), new String[] {"moderation", "twostep"}, () ->
                withClosingPanelOpen(() -> {
                    StartHarness h = startLoggedIn();
                    tapTile(h, "Ask a question");
                    h.tap("Closing Panel");
                    String returns = "How do you handle returns of electrical parts?";
                    String portal = "Will the new supplier portal show stock per store?";
                    // Deny and then approve are done on the same question, so the second wait also
                    // shows that a denied question can be approved again.
                    h.tap(onCard(h, returns, R.id.rel_deny_question_moderator));
                    waitFor(h, () -> serverQuestion("6102", "question_questionstatus").equals("denied"));
                    assertEquals("Denied", ((TextView) onCard(h, returns, R.id.tv_question_status)).getText().toString());
                    h.tap(onCard(h, returns, R.id.rel_approve_question_moderator));
                    waitFor(h, () -> serverQuestion("6102", "question_questionstatus").equals("approved"));
                    h.tap(onCard(h, portal, R.id.rel_send_to_speaker_question_moderator));
                    waitFor(h, () -> serverQuestion("6101", "question_questionstatus").equals("senttospeaker"));
                    h.tap(onCard(h, portal, R.id.rel_send_to_screen_question_moderator));
                    waitFor(h, () -> serverQuestion("6101", "question_showonexternalscreen").equals("1"));
                    h.tap(onCard(h, returns, R.id.rel_mark_as_question_moderator));
                    waitFor(h, () -> serverQuestion("6102", "question_isanswered").equals("1"));
                    assertEquals("Answered", ((TextView) onCard(h, returns, R.id.tv_question_status)).getText().toString());
                    // Options item 2363 comes before the delete icon is tapped; the dialog's
                    // positive button confirms, and the deleted question must vanish from the
                    // screen.
                    shadowOf(h.current()).clickMenuItem(2363);
                    h.tap(onCard(h, portal, R.id.iv_delete_question));
                    ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
                    waitFor(h, () -> serverQuestion("6101", "question_isdeleted").equals("1"));
                    assertNull(h.screen(), h.findText(portal));
                })));
        } finally {
            restoreQuestions(saved);
        }
    }

    /**
     * The table is emptied in place and then refilled, so the server keeps the same JsonArray
     * object it already holds while its rows go back to the saved copy.
     */
    private static void restoreQuestions(JsonArray saved) {
        JsonArray questions = serverTable("questions");
        while (questions.size() > 0) {
            questions.remove(0);
        }
        questions.addAll(saved);
    }

    /** Lena, registered as speaker Claire Moreau, opens her questions from her speaker page and answers one. */
    @Test
    public void speakerAnswersQuestion() throws Exception {
        // Answering writes to question 6103, so the questions table is saved and restored the same
        // way as in the moderator test.
        JsonArray saved = serverTable("questions").deepCopy();
        try {
            withRole("5101", "speaker", () ->
                withRow(serverRow("speakers", "id", "3511"), new String[] {"registrantid", "5101", "allowQandA", "1"}, () -> {
                    StartHarness h = startLoggedIn();
                    tapTile(h, "Speakers");
                    h.tap("Moreau");
                    h.tap("Questions");
                    h.tap("Do the new pads fit older delivery vans?");
                    h.type(R.id.edit_text_answer, "Yes, from the 2015 models on.");
                    shadowOf(h.current()).clickMenuItem(9012);
                    waitFor(h, () -> serverQuestion("6103", "question_isanswered").equals("1"));
                    assertEquals("Yes, from the 2015 models on.", serverQuestion("6103", "question_answer"));
                    // opened again, the answered question shows its answer and no answer input
                    h.follow(1000, 20000).resumed().tap("Do the new pads fit older delivery vans?");
                    TextView answer = h.current().findViewById(R.id.tv_answer);
                    assertEquals("Yes, from the 2015 models on.", answer.getText().toString());
                    // getGlobalVisibleRect is true only when part of the view is actually visible,
                    // so these two checks separate a shown answer from a hidden answer input
                    // better than reading visibility flags would.
                    assertTrue(answer.getGlobalVisibleRect(new Rect()));
                    assertFalse(h.current().findViewById(R.id.edit_text_answer).getGlobalVisibleRect(new Rect()));
                }));
        } finally {
            restoreQuestions(saved);
        }
    }

    /** A new user rates and reviews a speaker; reviews are moderated, so the moderation dialog shows and the review list keeps only approved ones. */
    @Test
    public void rateSpeakerShowsModerationThenResults() throws Exception {
        withRow(serverRow("speakers", "id", "3511"), new String[] {"allowspeakerrating", "1", "allowspeakerreview", "1", "allowQandA", "1"}, () -> {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            tapTile(h, "Ratings & reviews");
            h.tap("Moreau");
            ((RatingBar) h.current().findViewById(R.id.ratingBar)).setRating(4f);
            h.type(R.id.et_review, "Good detail on brake wear");
            shadowOf(h.current()).clickMenuItem(777);
            String moderation = "Your review will be shown once a moderator approves it.";
            waitFor(h, () -> dialogTexts().contains(moderation));
            JsonObject rating = serverRow("ratingreviews", "rr_review", "Good detail on brake wear");
            try {
                assertEquals("3511", rating.get("rr_speakerid").getAsString());
                // The new review is stored as pending; that is why the one listed review is an
                // approved one that was already there and not the review just written.
                assertEquals("pending", rating.get("rr_ratingreviewstatus").getAsString());
                ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
                h.follow(1000, 20000);
                assertNotNull(h.screen(), h.findText("4.5"));
                List<String> review = onlyReview(h);
                assertTrue(review.toString(), review.contains("Claire explains friction materials clearly."));
            } finally {
                // The pending row is removed inside this inner finally, so it is cleaned up even
                // when one of the screen assertions fails.
                serverTable("ratingreviews").remove(rating);
            }
        });
    }

    /** Under two-step moderation Lena's new question waits for a moderator: the stand-in keeps it pending and her card says so. */
    @Test
    public void moderatedQuestionShowsPendingToItsAsker() throws Exception {
        // Two-step moderation is set for event 1001 before the panel is opened, so the new
        // question is stored as pending.
        withRow(serverRow("questionsettings", "eventid", "1001"), new String[] {"moderation", "twostep"}, () ->
            withClosingPanelOpen(() -> {
                StartHarness h = startLoggedIn();
                tapTile(h, "Ask a question");
                h.tap("Closing Panel");
                Activity list = h.current();
                h.tap("Type your question");
                Activity form = h.current();
                h.type(R.id.tv_question, "Is there a trade discount for fleets?");
                shadowOf(form).clickMenuItem(9000);
                h.follow(1000, 20000);
                shadowOf(list).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
                h.follow(1000, 20000);
                JsonObject asked = serverRow("questions", "question_description", "Is there a trade discount for fleets?");
                try {
                    // Checks both the stored status and the card's status text seen by the person
                    // who asked, then removes the row in finally.
                    assertEquals("pending", asked.get("question_questionstatus").getAsString());
                    assertEquals("Pending", ((TextView) onCard(h, "Is there a trade discount for fleets?", R.id.tv_question_status)).getText().toString());
                } finally {
                    serverTable("questions").remove(asked);
                }
            }));
    }
}
