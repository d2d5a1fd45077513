/*
 * Robolectric tests of lead capture: an exhibitor admin and a staff member log in, enter badge
 * codes through the scanner's keyboard dialog, fill the lead form, browse and e-mail leads, and
 * sync leads taken offline. openLeads and typeCode drive the UI through StartHarness. lead()
 * checks the server's "leadstore" table through LeadEndpoints, and DatabaseHelper.countRows checks
 * the app's local "leads" and "push" tables. The offline tests stop the server and fake a
 * disconnected network with setNetwork. Then they restart the server before asserting, so later
 * tests still find it on EventServer.PORT.
 */
package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.stub.server.EventServer;
import com.melvovio.stub.server.LeadEndpoints;
import com.melvovio.stub.server.StartStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Lead capture at booth C03 (Filtra): Sam Ortega, exhibitor admin, and his colleague Nina Park. */
@RunWith(RobolectricTestRunner.class)
public class LeadJobsTest {

    /**
     * Camera is granted too, so the scanner screen can open without a permission prompt.
     */
    @Before
    public void grant() throws Exception {
        StartHarness.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    /** Opens the lead module from the home screen; it asks for a login first. */
    private static StartHarness openLeads(String login, String password) throws Exception {
        // tapTile returns the harness, so the launch and the first tap chain; a login screen is
        // expected first.
        StartHarness h = StartHarness.launch(null).follow(3000, 60000).tapTile("Lead Capture");
        ViewGroup fields = (ViewGroup) h.current().findViewById(R.id.container);
        ((EditText) fields.getChildAt(0)).setText(login);
        ((EditText) fields.getChildAt(1)).setText(password);
        // Per the comment below, the login returns to the home screen, so the tile is tapped a
        // second time.
        h.tap(h.current().findViewById(R.id.submit));
        // the login restarts at the home screen; the tile now opens the leads
        h.tapTile("Lead Capture");
        // The harness is returned with the leads screen current.
        return h;
    }

    /** Types the code in the scanner's keyboard entry. */
    private static StartHarness typeCode(StartHarness h, String code) throws Exception {
        // The manual input button opens an AlertDialog, picked up as the latest dialog.
        h.tap(h.current().findViewById(R.id.scan_manual_input));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StartHarness.editText(dialog.getWindow().getDecorView()).setText(code);
        // The positive button submits the code, and follow gives the app time to process the scan
        // before the harness returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return h.follow(1500, 20000);
    }

    /**
     * A linear scan of the server's "leadstore" table for the first row with this user id and
     * scanned code; returns null if none matches. Every row must carry both fields, or getAsString
     * fails on a missing one.
     */
    private static JsonObject lead(String userId, String code) {
        for (JsonElement e : LeadEndpoints.table(StartHarness.server(), "leadstore")) {
            JsonObject row = e.getAsJsonObject();
            if (userId.equals(row.get("userid").getAsString()) && code.equals(row.get("scannedcode").getAsString())) {
                return row;
            }
        }
        return null;
    }

    /** Sam logs in, scans Tom's badge by keyboard and fills Filtra's lead form; the server keeps the lead with the answers, and his list shows Tom. */
    @Test
    public void typedBadgeBecomesALead() throws Exception {
        StartHarness h = openLeads("sam.ortega@filtra.example", "filtra-c03");
        h.tap("Scan");
        // Kept so the test can check, after saving, that the scanner is still the current screen.
        Activity scanner = h.current();
        typeCode(h, "PS27-5104");
        // The row is the server's own object; the save below adds "leadform" to it, which the wait
        // loop polls for.
        JsonObject lead = lead("7104", "PS27-5104");
        assertNotNull(lead);
        assertEquals("5104", lead.get("scannedregistrantid").getAsString());
        // The scanner's container shows the scan confirmation as its first child.
        assertEquals("Tom Becker has been scanned", ((TextView) ((ViewGroup) scanner.findViewById(R.id.container)).getChildAt(0)).getText().toString());
        // the lead form: its required field first left empty
        h.tap("Save lead");
        // Saving with the required answer unchosen must show a dialog instead of sending.
        assertEquals("Please complete the form", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        h.tap("Cabin air filters");
        // The notes field is found through the parent of its label text.
        StartHarness.editText((View) h.findText("Follow-up notes").getParent()).setText("Fleet of 40 vans, call in January");
        h.tap("Save lead");
        // Polls up to 50 times, following the app between checks, until the server has stored the
        // form answers on this row.
        for (int i = 0; i < 50 && !lead.has("leadform"); i++) {
            h.follow(200, 2000);
        }
        // The answers are stored as a JSON array in form field order, each with the field id and
        // the value entered.
        assertEquals("[{\"formfieldid\":\"74111\",\"value\":\"Cabin air filters\"},{\"formfieldid\":\"74112\",\"value\":\"Fleet of 40 vans, call in January\"}]",
                String.valueOf(lead.get("leadform")));
        assertEquals(scanner, h.current());
        // Back to the lead list, resumed, so it can show the newly scanned attendee.
        h.back().resumed();
        assertNotNull(h.findText("Tom Becker"));
    }

    /** The exhibitor admin sees Nina's lead under "All leads", opens its detail, and e-mails the leads. */
    @Test
    public void adminSeesAllLeadsOpensOneAndMailsThem() throws Exception {
        StartHarness h = openLeads("sam.ortega@filtra.example", "filtra-c03");
        // The "ALL LEADS" heading is shown to the admin; the staff login in the offline test must
        // not see it.
        assertNotNull(h.findText("ALL LEADS"));
        h.tap("Aisha Khan");
        assertNotNull(h.findText("aisha.khan@northwind.example"));
        h.back().resumed();
        h.tap("E-mail leads");
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        StartHarness.editText(ask.getWindow().getDecorView()).setText("sam.ortega@filtra.example");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.follow(1500, 20000);
        android.app.AlertDialog sent = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The e-mail has been sent", shadowOf(sent).getMessage().toString());
        JsonArray mails = LeadEndpoints.table(StartHarness.server(), "leadmails");
        // The newest mail is the last row of "leadmails"; it must carry the address entered and
        // the admin's user id.
        JsonObject mail = mails.get(mails.size() - 1).getAsJsonObject();
        assertEquals("sam.ortega@filtra.example", mail.get("email").getAsString());
        assertEquals("7104", mail.get("userid").getAsString());
    }

    /** E-mail prompt: a malformed address is refused with a word to the user, and no mail is sent. */
    @Test
    public void malformedEmailIsRefused() throws Exception {
        StartHarness h = openLeads("sam.ortega@filtra.example", "filtra-c03");
        // The mail count before the attempt, so the end can prove nothing was added.
        int before = LeadEndpoints.table(StartHarness.server(), "leadmails").size();
        h.tap("E-mail leads");
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        StartHarness.editText(ask.getWindow().getDecorView()).setText("sam.ortega@");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.follow(1500, 20000);
        // The refusal is a toast, not a dialog, read from Robolectric's latest toast.
        assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast());
        assertEquals(before, LeadEndpoints.table(StartHarness.server(), "leadmails").size());
    }

    /** "sync now": while Nina's lead scanned offline waits unsynced, her list's menu offers "Sync now"; a tap asks, sends it, and the item goes. */
    @Test
    public void syncNowSendsTheUnsyncedLeads() throws Exception {
        StartHarness h = openLeads("nina.park@filtra.example", "filtra-staff");
        h.tap("Scan");
        // Stopping the server and reporting no network makes the scan below stay local and
        // unsynced.
        StartHarness.server().stop();
        setNetwork(false);
        try {
            typeCode(h, "PS27-5104");
        } finally {
            // Restarted in finally, so a failing scan still leaves the server up for the next
            // tests.
            StartHarness.server().start(EventServer.PORT);
            setNetwork(true);
        }
        h.back().resumed();
        // Looks up the menu item by its numeric id, which must be visible while a lead is
        // unsynced.
        MenuItem sync = shadowOf(h.current()).getOptionsMenu().findItem(649);
        assertTrue(sync.isVisible());
        shadowOf(h.current()).clickMenuItem(649);
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Some leads are not synced yet", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.follow(2000, 20000);
        // After confirming, the lead reaches the server under the staff member's user id.
        assertNotNull(lead("7105", "PS27-5104"));
        // The same MenuItem object is checked again; it must be hidden once nothing is left to
        // sync.
        assertFalse(sync.isVisible());
    }

    /** Offline: Nina scans without network; the lead waits unsynced, counted on the home list's tile, and reaches the server when the network returns. */
    @Test
    public void offlineLeadSyncsWhenTheNetworkReturns() throws Exception {
        JsonObject event = StartStore.row(StartHarness.server(), "events", "id", "1001");
        // The list home is used because it draws the count on the lead tile; the finally block
        // sets it back.
        event.addProperty("launcherview", "list");
        try {
            StartHarness h = openLeads("nina.park@filtra.example", "filtra-staff");
            assertNull(h.findText("ALL LEADS"));
            h.tap("Scan");
            StartHarness.server().stop();
            setNetwork(false);
            try {
                typeCode(h, "PS27-5102");
            } finally {
                // The server is back, but the network stays reported as off, so the app keeps the
                // lead local until setNetwork(true).
                StartHarness.server().start(EventServer.PORT);
            }
            assertNull(lead("7105", "PS27-5102"));
            // Exactly one local lead row waits with synced = 0.
            assertEquals(1, DatabaseHelper.countRows("leads", "synced", "0"));
            // Two backs return from the scanner to the lead list, then to the home list.
            h.back().resumed().back().resumed();
            // the tile counts the unread pushes too
            int unread = DatabaseHelper.countRows("push", "read", "0");
            // The badge adds unread pushes and unsynced leads, e.g. 2 unread pushes and 1 waiting
            // lead give "3".
            assertEquals(String.valueOf(unread + 1), badge(h).getText().toString());
            setNetwork(true);
            // The broadcast tells the app's receivers that connectivity changed, which starts the
            // sync.
            h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            h.follow(2000, 20000);
            assertNotNull(lead("7105", "PS27-5102"));
            assertEquals(0, DatabaseHelper.countRows("leads", "synced", "0"));
            // the home list counts again when it comes back to the front
            for (ActivityController<? extends Activity> c : h.activities) {
                if (c.get() == h.current()) {
                    // Pausing and resuming the current home activity runs its lifecycle again, so
                    // it recounts with the lead now synced.
                    c.pause().stop().start().resume();
                }
            }
            assertEquals(String.valueOf(unread), badge(h).getText().toString());
        } finally {
            event.addProperty("launcherview", "");
        }
    }

    /** The count on the lead tile of the home list, as drawn once the user has scrolled to it. */
    private static TextView badge(StartHarness h) throws Exception {
        // Selects the row whose DataRow title is the lead tile, so the list draws it; if several
        // rows match, the last one is selected.
        ListView list = (ListView) h.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if ("Lead Capture".equals(((DataRow) list.getItemAtPosition(i)).getValue("title"))) {
                list.setSelection(i);
            }
        }
        // Lets the list lay out the selected row before its title is searched.
        h.follow(300, 5000);
        View title = h.findText("Lead Capture");
        assertNotNull(h.screen(), title);
        // The count is the numberLT view in the same row as the tile's title.
        return (TextView) ((View) title.getParent()).findViewById(R.id.numberLT);
    }

    private static void setNetwork(boolean connected) {
        // Replaces the active network Robolectric reports with a Wi-Fi network, connected or
        // disconnected as asked.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }
}
