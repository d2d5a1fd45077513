package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.JsonReader;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.view.ViewGroup;
import android.widget.GridView;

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

/** J28 ask a question (list, like, staff actions), J30 rate and review a session. */
@RunWith(RobolectricTestRunner.class)
public class QaJobsTest {

    @Before
    public void grantLocation() throws Exception {
        StartHarness.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static JsonArray serverTable(String name) {
        return QaEndpoints.table(StartHarness.server(), name);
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

    /** Lets the sample event's Closing Panel (3004) take questions and ratings while the job runs. */
    private interface Job {
        void run() throws Exception;
    }

    private static void withClosingPanelOpen(Job job) throws Exception {
        JsonObject session = serverRow("sessions", "id", "3004");
        JsonObject before = session.deepCopy();
        session.addProperty("allowQandA", "1");
        session.addProperty("allowSessionRating", "1");
        session.addProperty("allowsessionreview", "1");
        try {
            job.run();
        } finally {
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
        return h.tapTile(title);
    }

    private static <T extends View> void find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** Starts the app as Lena Vogt (registrant 5101), stored as Login does with the server's checklogin settings. */
    private static StartHarness startLoggedIn() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        LoginChecker.saveLogin(h.app, "lena.vogt@brakeline.example", "a90bc9bd86fea4278db226a3eb67a278453e718f");
        SyncResponseParser.parseUserSettings(h.app, new JsonReader(new StringReader("{\"settings\":{\"userid\":\"7101\","
                + "\"attendeeid\":\"4101\",\"userregistrantid\":\"5101\",\"externaluserid\":\"88101\",\"role\":\"attendee\"}}")), "");
        return h;
    }

    /** The view with the id on the card of the question with the text. */
    private static View onCard(StartHarness h, String question, int id) {
        View v = h.findText(question);
        assertNotNull(h.screen(), v);
        while (!(v instanceof CardView)) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    /** The texts of the dialog on top. */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        if (ShadowDialog.getLatestDialog() != null) {
            StartHarness.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** J28: a new user asks the Closing Panel a question and sees it in the session's list. */
    @Test
    public void askQuestionInSessionShowsItInTheList() throws Exception {
        withClosingPanelOpen(() -> {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            tapTile(h, "Ask a question");
            h.tap("Closing Panel");
            Activity list = h.current();
            assertNotNull(h.screen(), h.findText("How do you handle returns of electrical parts?"));
            h.tap("Type your question");
            Activity form = h.current();
            h.type(R.id.tv_question, "Which brands join the loyalty scheme?");
            h.type(R.id.et_name_attendee, "Sam Ortiz");
            h.type(R.id.et_company_attendee, "Ortiz Garage");
            shadowOf(form).clickMenuItem(9000);
            h.follow(1000, 20000);
            // the system's part: the list hears that the form it opened has closed
            shadowOf(list).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
            h.follow(1000, 20000);
            JsonObject asked = serverRow("questions", "question_description", "Which brands join the loyalty scheme?");
            assertNotNull(asked);
            assertEquals("3004", asked.get("question_sessionid").getAsString());
            assertEquals("Sam Ortiz", asked.get("question_askedbyname").getAsString());
            assertNotNull(h.screen(), h.findText("Which brands join the loyalty scheme?"));
        });
    }

    /** J28: a logged-in attendee likes a question; the count goes up on screen and the stand-in keeps the vote. */
    @Test
    public void likeQuestion() throws Exception {
        withClosingPanelOpen(() -> {
            StartHarness h = startLoggedIn();
            tapTile(h, "Ask a question");
            h.tap("Closing Panel");
            String question = "How do you handle returns of electrical parts?";
            assertEquals("0", ((TextView) onCard(h, question, R.id.tv_likeCount_question_attendee)).getText().toString());
            h.tap(onCard(h, question, R.id.iv_like_question_attendee));
            for (int i = 0; i < 50 && serverVote("6102", "5101") == null; i++) {
                h.follow(100, 200);
            }
            assertEquals("like", serverVote("6102", "5101").get("vote").getAsString());
            assertEquals("1", ((TextView) onCard(h, question, R.id.tv_likeCount_question_attendee)).getText().toString());
            serverTable("questionvotes").remove(serverVote("6102", "5101"));
        });
    }

    private static JsonObject serverVote(String questionId, String voter) {
        for (JsonElement row : serverTable("questionvotes")) {
            JsonObject vote = row.getAsJsonObject();
            if (vote.get("questionid").getAsString().equals(questionId) && vote.get("voter").getAsString().equals(voter)) {
                return vote;
            }
        }
        return null;
    }

    /** J30: a new user rates and reviews the Closing Panel, sees the thanks dialog, then the star summary and reviews. */
    @Test
    public void rateSessionShowsThanksThenResults() throws Exception {
        withClosingPanelOpen(() -> {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            tapTile(h, "Ratings & reviews");
            h.tap("Closing Panel");
            ((RatingBar) h.current().findViewById(R.id.ratingBar)).setRating(5f);
            h.type(R.id.et_review, "Clear answers on returns");
            shadowOf(h.current()).clickMenuItem(777);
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
            RecyclerView reviews = h.current().findViewById(R.id.rv_reviews);
            assertEquals(1, reviews.getAdapter().getItemCount());
            RecyclerView.ViewHolder row = reviews.getAdapter().createViewHolder(reviews, 0);
            reviews.getAdapter().bindViewHolder(row, 0);
            List<String> texts = new ArrayList<>();
            StartHarness.visibleTexts(row.itemView, texts);
            assertTrue(texts.toString(), texts.contains("Clear answers on returns"));
            serverTable("ratingreviews").remove(rating);
        });
    }
}
