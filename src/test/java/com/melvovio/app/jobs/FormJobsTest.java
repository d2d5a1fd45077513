/*
 * Robolectric tests drive the app through StartHarness against a server whose tables, handed out
 * as Gson JsonArrays by FormsEndpoints, the tests read and edit directly. They add rows to set up
 * a case, inspect the rows the app submits, and trim those rows back in finally blocks so later
 * tests start from the same data. Each test launches the app, taps its way through screens by
 * visible text, and asserts on dialogs, labels and stored rows. Some tests close and relaunch the
 * app to check what it keeps across starts. The helpers type, find and chooseInDialog locate views
 * by label, by class through a depth-first walk, or by item text in a dialog.
 */
package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.modules.form.FormSuccessFragment;
import com.melvovio.stub.server.FormsEndpoints;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Forms: the data-capture form before the event, native forms, forms v2, web forms, and their offline queue. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {

    /**
     * Runs before every test, so every launch below finds the server started and both location
     * permissions already granted to the application.
     */
    @Before
    public void grant() throws Exception {
        StartHarness.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A data-capture form (launcher 99) comes before the home screen; once sent, the home screen follows, and the next start skips it. */
    @Test
    public void dataCaptureFormBeforeHomeScreen() throws Exception {
        // The launcher row must be in the table before the app starts, because the first launch
        // below is expected to show the data-capture form ahead of the home screen.
        JsonArray launchers = FormsEndpoints.table(StartHarness.server(), "launchers");
        JsonArray stored = FormsEndpoints.table(StartHarness.server(), "formsubmissions");
        // The count taken here marks where this test's submissions begin: the new row is read at
        // index before, and the finally block trims everything past it.
        int before = stored.size();
        JsonObject capture = new JsonObject();
        capture.addProperty("id", "2799");
        capture.addProperty("eventid", "1001");
        capture.addProperty("title", "Welcome");
        capture.addProperty("moduletypeid", "99");
        capture.addProperty("order_value", "0");
        capture.addProperty("displaytype", "native");
        capture.addProperty("timestampupdated", "1765800200");
        launchers.add(capture);
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            // h.screen() serves as the failure message, so a missing view prints what the screen
            // held instead.
            assertNotNull(h.screen(), h.findText("Welcome to Parts Summit"));
            type(h, "Company", "Berg Motors AB");
            h.tap("Parts buyer");
            h.tap("Enter the event");
            assertNotNull(h.screen(), h.findText("Workshop Survey"));
            assertEquals(before + 1, stored.size());
            // The expected JSON fixes both the field order and the stored values; the tapped
            // option is stored as its label text.
            assertEquals("[{\"formfieldid\":\"72111\",\"value\":\"Berg Motors AB\"},{\"formfieldid\":\"72112\",\"value\":\"Parts buyer\"}]",
                    stored.get(before).getAsJsonObject().get("fields").toString());
            h.close();

            // A second launch in the same test must skip the form and open on the home screen, so
            // the app has to remember the sent form across a close and restart.
            h = StartHarness.launch(null).follow(3000, 60000);
            assertNull(h.screen(), h.findText("Enter the event"));
            assertNotNull(h.screen(), h.findText("Workshop Survey"));
            h.close();
        } finally {
            // JsonArray.remove(JsonElement) drops the first element equal to the added row, which
            // removes exactly the launcher inserted above.
            launchers.remove(capture);
            // Trimming from the end removes only rows added after the recorded count and leaves
            // the seeded submissions untouched.
            while (stored.size() > before) {
                stored.remove(stored.size() - 1);
            }
        }
    }

    /** The native survey's two screens, with text, e-mail, option and picture fields; the answers and the photo reach the stand-in and the confirmation shows. */
    @Test
    public void fillAndSubmitNativeForm() throws Exception {
        JsonArray stored = FormsEndpoints.table(StartHarness.server(), "formsubmissions");
        JsonArray photos = FormsEndpoints.table(StartHarness.server(), "photouploads");
        int before = stored.size();
        // These permissions are granted before launch so that the picture field can go on to the
        // camera without stopping at a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        try {
            h.tapTile("Workshop Survey");
            type(h, "Your name", "Jonas Berg");
            type(h, "E-mail", "jonas@bergmotors.se");
            h.tap("Semi-metallic");
            h.tap("Next");
            type(h, "Anything else?", "More EV parts please");

            // the picture: take one with the camera, which saves it where the app asked
            View photoField = (View) h.findText("A photo of your workshop").getParent();
            h.tap(find(photoField, ImageView.class));
            chooseInDialog(h, "Take a picture");
            // The camera is never run; the test takes the intent the app started and writes the
            // picture file itself.
            Intent camera = shadowOf(h.current()).getNextStartedActivityForResult().intent;
            assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
            // The file name carries the field id: field 70121 gives form70121.png, matching the
            // filename asserted on the upload row.
            File picture = new File(Environment.getExternalStorageDirectory(), "AppData/form70121.png");
            picture.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // Exactly twelve bytes are written, which is why the upload row's size must read
                // "12".
                out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13});
            }

            h.tap("Send survey");
            AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Thanks for taking part in our workshop survey!", shadowOf(confirmation).getMessage().toString());
            assertEquals(before + 1, stored.size());
            JsonObject photo = photos.get(photos.size() - 1).getAsJsonObject();
            assertEquals("form70121.png", photo.get("filename").getAsString());
            assertEquals("12", photo.get("size").getAsString());
            // The picture field's value must equal the URL recorded for the upload. The second
            // screen's fields are listed before the first screen's, so any change in how the app
            // gathers fields breaks this exact match.
            assertEquals("[{\"formfieldid\":\"70121\",\"value\":\"" + photo.get("url").getAsString() + "\"},"
                    + "{\"formfieldid\":\"70122\",\"value\":\"More EV parts please\"},"
                    + "{\"formfieldid\":\"70111\",\"value\":\"Jonas Berg\"},"
                    + "{\"formfieldid\":\"70112\",\"value\":\"jonas@bergmotors.se\"},"
                    + "{\"formfieldid\":\"70113\",\"value\":\"Semi-metallic\"}]",
                    stored.get(before).getAsJsonObject().get("fields").toString());
            // Confirming the dialog must lead to a screen showing the Dealer Sign-up tile.
            h.tap(confirmation.getButton(AlertDialog.BUTTON_POSITIVE));
            assertNotNull(h.screen(), h.findText("Dealer Sign-up"));
        } finally {
            // Closing in finally shuts the app even when an assertion fails, before the rows are
            // trimmed.
            h.close();
            while (stored.size() > before) {
                stored.remove(stored.size() - 1);
            }
        }
    }

    /** Rules: an empty mandatory field, or an e-mail that is no address, keeps the native form on its screen and sends nothing. */
    @Test
    public void nativeFormRefusesEmptyOrInvalidFields() throws Exception {
        JsonArray stored = FormsEndpoints.table(StartHarness.server(), "formsubmissions");
        int before = stored.size();
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        try {
            h.tapTile("Workshop Survey");
            type(h, "E-mail", "jonas@bergmotors.se");
            h.tap("Semi-metallic");
            h.tap("Next");
            // The name field is left empty, so Next must raise this dialog and keep the first
            // screen on display.
            assertEquals("Please complete the form", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            assertNull(h.findText("Anything else?"));
            // The unfilled mandatory field's label must change its text colour to this exact
            // value.
            assertEquals(0xFFFF0000, ((TextView) h.findText("Your name")).getCurrentTextColor());

            type(h, "Your name", "Jonas Berg");
            // The name is now filled, so only the e-mail with no "@" remains to block the step.
            type(h, "E-mail", "jonas(at)bergmotors");
            // Resetting the dialog record means a non-null latest dialog below can only come from
            // this tap, not from the earlier one.
            ShadowDialog.reset();
            h.tap("Next");
            assertNotNull(ShadowDialog.getLatestDialog());
            assertNull(h.findText("Anything else?"));

            type(h, "E-mail", "jonas@bergmotors.se");
            h.tap("Next");
            assertNotNull(h.screen(), h.findText("Anything else?"));
            // Passing from one screen to the next must not send anything, so the submission count
            // is unchanged.
            assertEquals(before, stored.size());
        } finally {
            h.close();
        }
    }

    /** A form v2 linked to a session: rate the keynote from its detail screen; the answers (a typed one as typed) reach the stand-in and the confirmation screen follows. */
    @Test
    public void submitFormLinkedToSession() throws Exception {
        JsonArray stored = FormsEndpoints.table(StartHarness.server(), "formsubmissionsv2");
        int before = stored.size();
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        try {
            h.tapTile("Sessions");
            h.tap("Opening Keynote");
            h.tap("Rate the keynote");
            Button send = (Button) h.findText("Send rating");
            // The send button starts disabled and turns enabled only once an option is chosen.
            assertFalse(send.isEnabled());
            h.tap("Very useful");
            assertTrue(send.isEnabled());
            type(h, "What should we change?", "More time for Q&A");
            h.tap("Send rating");
            // screen() is expected to include fragment class names, so this checks that
            // FormSuccessFragment is showing.
            assertTrue(h.screen(), h.screen().contains(FormSuccessFragment.class.getName()));
            assertNotNull(h.screen(), h.findText("Thank you! Your rating goes straight to the speakers."));
            assertEquals(before + 1, stored.size());
            JsonObject row = stored.get(before).getAsJsonObject();
            // The form id 7101 and the linked object id 7501 tie the submission to the keynote
            // session it was opened from.
            assertEquals("7101", row.get("formid").getAsString());
            assertEquals("7501", row.get("linkedobjectid").getAsString());
            // The typed answer sits at index 0 and the option's answer at index 1.
            assertEquals("More time for Q&A", row.getAsJsonArray("fields").get(0).getAsJsonObject().get("value").getAsString());
            assertEquals("Very useful", row.getAsJsonArray("fields").get(1).getAsJsonObject().get("value").getAsString());
            h.close();

            // one submission per person: the form says so when opened again
            h = StartHarness.launch(null).follow(3000, 60000);
            h.tapTile("Sessions");
            h.tap("Opening Keynote");
            h.tap("Rate the keynote");
            assertEquals("You already filled in this form", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        } finally {
            // h is reassigned on relaunch, so this closes whichever instance is current.
            h.close();
            while (stored.size() > before) {
                stored.remove(stored.size() - 1);
            }
        }
    }

    /** A form v2 of two screens opens at the first screen by order and goes on to the second. */
    @Test
    public void formScreensRunInTheirOrder() throws Exception {
        JsonArray screens = FormsEndpoints.table(StartHarness.server(), "formscreens");
        JsonArray fields = FormsEndpoints.table(StartHarness.server(), "formfields");
        // Order and sort values of 2 place this screen after the form's first screen, and form id
        // 7101 attaches it to the keynote rating. The optional text field below belongs to this
        // screen through formscreenid 7112.
        JsonObject screen = new com.google.gson.JsonParser().parse("{\"id\":\"7112\",\"eventid\":\"1001\",\"formid\":\"7101\",\"order_value\":\"2\",\"sortorder\":\"2\",\"visible\":\"1\"}").getAsJsonObject();
        JsonObject field = new com.google.gson.JsonParser().parse("{\"id\":\"71121\",\"eventid\":\"1001\",\"formscreenid\":\"7112\",\"order_value\":\"1\",\"sortorder\":\"1\",\"formfieldtypeid\":\"1\",\"label\":\"Which session comes next?\",\"placeholder\":\"\",\"defaultvalue\":\"\",\"required\":\"no\",\"sticky\":\"0\"}").getAsJsonObject();
        screens.add(screen);
        fields.add(field);
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        try {
            h.tapTile("Sessions");
            h.tap("Opening Keynote");
            h.tap("Rate the keynote");
            assertNotNull(h.screen(), h.findText("What should we change?"));
            // Only the first screen is shown at the start, so the added screen's field must be
            // absent.
            assertNull(h.screen(), h.findText("Which session comes next?"));
            h.tap("Very useful");
            // The second screen appears only after the next button is tapped, and only once the
            // required option is chosen.
            h.tap(h.current().findViewById(R.id.bt_next));
            assertNotNull(h.screen(), h.findText("Which session comes next?"));
        } finally {
            h.close();
            screens.remove(screen);
            fields.remove(field);
        }
    }

    /** A v2 form sent offline is kept; when the network returns (the system's broadcast), it reaches the stand-in. */
    @Test
    public void formSentOfflineGoesOutWhenNetworkReturns() throws Exception {
        JsonArray stored = FormsEndpoints.table(StartHarness.server(), "formsubmissionsv2");
        int before = stored.size();
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so the finally block can restore it even if an
        // assertion fails.
        NetworkInfo online = cm.getActiveNetworkInfo();
        try {
            h.tapTile("Sessions");
            h.tap("Opening Keynote");
            // A null active network makes the app see no connection, and the broadcast lets its
            // receivers react before the form is opened.
            shadowOf(cm).setActiveNetworkInfo(null);
            h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            h.tap("Rate the keynote");
            h.tap("Somewhat");
            h.tap("Send rating");
            AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("You are offline. Your answers are sent as soon as you are back online.", shadowOf(offline).getMessage().toString());
            h.tap(offline.getButton(AlertDialog.BUTTON_POSITIVE));
            assertNotNull(h.screen(), h.findText("Thank you! Your rating goes straight to the speakers."));
            // While offline nothing reaches the server, even though the thank-you screen already
            // shows.
            assertEquals(before, stored.size());

            // Restoring the network and broadcasting again is what triggers the queued send.
            shadowOf(cm).setActiveNetworkInfo(online);
            h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The loop polls up to 50 times and stops as soon as one row has arrived.
            for (int i = 0; i < 50 && stored.size() == before; i++) {
                h.follow(200, 2000);
            }
            assertEquals(before + 1, stored.size());
            JsonObject row = stored.get(before).getAsJsonObject();
            assertEquals("7501", row.get("linkedobjectid").getAsString());
            // In the previous test the option was at index 1 after a typed answer; here it is at
            // index 0, so an unanswered typed field adds no entry before it.
            assertEquals("Somewhat", row.getAsJsonArray("fields").get(0).getAsJsonObject().get("value").getAsString());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
            h.close();
            while (stored.size() > before) {
                stored.remove(stored.size() - 1);
            }
        }
    }

    /** A web form opens its page with the event's parameters; when the page reports it was sent, the app confirms and closes it. */
    @Test
    public void webFormConfirmsSubmission() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        try {
            h.tapTile("Dealer Sign-up");
            WebView web = find(h.current().getWindow().getDecorView(), WebView.class);
            String url = shadowOf(web).getLastLoadedUrl();
            // The loaded URL must start with the form's page and its form id, carry the event id,
            // and end with the language parameter.
            assertTrue(url, url.startsWith("http://localhost:8089/webforms/dealer-signup?formid=7301&"));
            assertTrue(url, url.contains("eventid=1001") && url.endsWith("&lang=en"));
            // the page, once its form is sent, goes on to its "submitted" address
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8089/webforms/dealer-signup?formid=7301&submitted=1");
            // Calling the client's shouldOverrideUrlLoading with the submitted address plays the
            // page's own navigation, and the app answers with this dialog.
            AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Your form has been submitted", shadowOf(done).getMessage().toString());
        } finally {
            h.close();
        }
    }

    /** Picks the item with the text in the list dialog on screen. */
    private static void chooseInDialog(StartHarness h, String item) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        // The cast assumes the latest dialog is a support AlertDialog; any other dialog type
        // throws a ClassCastException here.
        android.widget.ListView list = ((android.support.v7.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by String.valueOf, so an adapter item must render as exactly this
            // text to be chosen.
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The click passes a null view and uses the position as its id, which is enough
                // for the dialog's item listener to receive the choice.
                list.performItemClick(null, i, i);
                h.follow(500, 5000);
                return;
            }
        }
        // If no item matches, the test fails with the missing text instead of tapping something
        // else.
        throw new AssertionError("no " + item + " in the dialog");
    }

    /** Types into the text field under the label. */
    private static void type(StartHarness h, String label, String text) {
        View l = h.findText(label);
        // The label must be on screen, and the failure message includes the screen to show why it
        // wasn't.
        assertNotNull("no " + label + "\n" + h.screen(), l);
        // The field is looked up inside the label's parent, so it must share the label's
        // container; if there are several, the first one in depth-first order is used. setText
        // sets the field's text directly instead of sending key events.
        find((View) l.getParent(), EditText.class).setText(text);
    }

    /**
     * The search is depth-first and pre-order: v itself is checked before its children, and the
     * first match ends the search.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means nothing under v matched; type and the picture tap would then fail with a
        // NullPointerException.
        return null;
    }
}
