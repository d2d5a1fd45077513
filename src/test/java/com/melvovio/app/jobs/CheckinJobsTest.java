package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.JsonReader;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.utils.SyncResponseParser;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.stub.server.CheckinEndpoints;

import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Staff check-in and check-out, self-service check-in; at the sample event 1001. */
@RunWith(RobolectricTestRunner.class)
public class CheckinJobsTest {

    @Before
    public void grant() throws Exception {
        StartHarness.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    /** From the home screen to the event's check-in scanner. */
    private static StartHarness openScanner() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000).tapTile("Check-in");
        h.tap("Parts Summit 2027");
        h.tap(h.current().findViewById(R.id.scan));
        return h;
    }

    /** Types the code in the keyboard entry of the scanner, as a badge that can't be read. */
    private static StartHarness typeCode(StartHarness h, String code) throws Exception {
        h.tap(h.current().findViewById(R.id.scan_manual_input));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StartHarness.editText(dialog.getWindow().getDecorView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return h.follow(1500, 20000);
    }

    /** The scans the server keeps of the registrant at the event or session. */
    private static int scans(String registrantId, String action, String parentId) {
        int n = 0;
        for (JsonElement e : CheckinEndpoints.table(StartHarness.server(), "checkinlog")) {
            JsonObject row = e.getAsJsonObject();
            if (registrantId.equals(row.get("registrantid").getAsString()) && action.equals(row.get("action").getAsString())
                    && parentId.equals(row.get("parentid").getAsString())) {
                n++;
            }
        }
        return n;
    }

    /** A typed badge code checks Tom in at the event; the server keeps the scan and the popup names him; his extra values come with the answer. */
    @Test
    public void typedCodeChecksInAtTheEvent() throws Exception {
        StartHarness h = openScanner();
        int before = scans("5104", "checkin", "1001");
        typeCode(h, "PS27-5104");
        assertEquals(before + 1, scans("5104", "checkin", "1001"));
        assertNotNull(h.findText("TOM BECKER CHECKED IN"));
        assertEquals(1, DatabaseHelper.countRows("registrantmetavalue", "registrantid", "5104"));
    }

    /** Categories: Aisha's two categories come with her scan; the popup names them, and so does her detail after a check-out. */
    @Test
    public void checkinShowsTheCategories() throws Exception {
        JsonArray categories = CheckinEndpoints.table(StartHarness.server(), "registrantcategory");
        JsonArray aisha = new com.google.gson.JsonParser().parse("[{\"registrantid\": \"5103\", \"categoryid\": \"61\", \"name\": \"VIP\"},"
                + " {\"registrantid\": \"5103\", \"categoryid\": \"62\", \"name\": \"Press\"}]").getAsJsonArray();
        categories.addAll(aisha);
        try {
            StartHarness h = openScanner();
            typeCode(h, "PS27-5103");
            assertTrue(h.screen(), h.findText("AISHA KHAN CHECKED IN\nVIP, PRESS") != null || h.findText("AISHA KHAN ALREADY CHECKED IN\nVIP, PRESS") != null);
            h.tap(h.current().findViewById(R.id.checkins_total_ll));
            filter(h, "khan");
            h.tap("Aisha Khan").tap(h.current().findViewById(R.id.iv_check_out));
            assertNotNull(h.screen(), h.findText("VIP, PRESS"));
        } finally {
            categories.remove(aisha.get(0));
            categories.remove(aisha.get(1));
        }
    }

    /** By camera: a preview frame showing Tom's badge QR code is decoded by the scanner and checks him in. */
    @Test
    public void cameraFrameOfABadgeChecksIn() throws Exception {
        StartHarness h = openScanner();
        int before = scans("5104", "checkin", "1001");
        int width = 480, height = 360;
        BitMatrix qr = new QRCodeWriter().encode("PS27-5104", BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                frame[(y + 30) * width + x + 90] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        ((ZXingScannerView) h.current().findViewById(R.id.scanner)).onPreviewFrame(frame, camera);
        h.follow(1500, 20000);
        camera.release();
        assertEquals(before + 1, scans("5104", "checkin", "1001"));
        assertTrue(h.screen(), h.findText("TOM BECKER CHECKED IN") != null || h.findText("TOM BECKER ALREADY CHECKED IN") != null);
    }

    /** Rules: a badge scanned twice is already checked in the second time (both kept); an unknown code shows "Invalid code" and is not kept. */
    @Test
    public void alreadyCheckedInAndInvalidCode() throws Exception {
        StartHarness h = openScanner();
        int before = CheckinEndpoints.table(StartHarness.server(), "checkinlog").size();
        typeCode(h, "PS27-5103");
        typeCode(h, "PS27-5103");
        assertNotNull(h.screen(), h.findText("AISHA KHAN ALREADY CHECKED IN"));
        typeCode(h, "PS27-9999");
        assertNotNull(h.findText("Invalid code"));
        assertEquals(before + 2, CheckinEndpoints.table(StartHarness.server(), "checkinlog").size());
    }

    /** At a session: a restricted session admits Lena, who has it in her agenda, and denies Marco. */
    @Test
    public void restrictedSessionAdmitsRegisteredAndDeniesOthers() throws Exception {
        JsonObject session = row("sessions", "id", "3001");
        JsonObject entry = new JsonObject();
        entry.addProperty("id", "99001");
        entry.addProperty("registrantid", "5101");
        entry.addProperty("sessionid", "3001");
        entry.addProperty("event", "1001");
        session.addProperty("restrict", "1");
        CheckinEndpoints.table(StartHarness.server(), "agendaentries").add(entry);
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000).tapTile("Check-in");
            h.tap("Agenda");
            h.tap("Opening Keynote");
            h.tap(h.current().findViewById(R.id.scan));
            typeCode(h, "PS27-5101");
            assertNotNull(h.screen(), h.findText("LENA VOGT CHECKED IN"));
            typeCode(h, "PS27-5102");
            assertNotNull(h.findText("Access denied"));
            assertEquals(1, scans("5101", "checkin", "3001"));
            assertEquals(0, scans("5102", "checkin", "3001"));
        } finally {
            session.remove("restrict");
            CheckinEndpoints.table(StartHarness.server(), "agendaentries").remove(entry);
        }
    }

    /** By search, and check out all: Marco is found by name and checked in; then everyone in is checked out. */
    @Test
    public void searchChecksInAndCheckOutAllEmptiesTheEvent() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000).tapTile("Check-in");
        h.tap("Parts Summit 2027");
        h.tap(h.current().findViewById(R.id.search));
        find(h.current().getWindow().getDecorView(), SearchView.class).setQuery("rossi", true);
        h.follow(1500, 20000);
        assertNotNull(h.findText("Marco Rossi"));
        int before = scans("5102", "checkin", "1001");
        h.tap(h.current().findViewById(R.id.iv_check_in));
        assertEquals(before + 1, scans("5102", "checkin", "1001"));
        h.back();
        // a tap on the dashboard's "currently in" count opens the currently-in list, which holds Marco
        h.tap(h.current().findViewById(R.id.checkins_in));
        assertTrue(h.screen(), h.screen().contains("fragment: com.melvovio.app.modules.checkin.CheckinListFragment2"));
        filter(h, "rossi");
        assertNotNull(h.findText("Marco Rossi"));
        h.back();
        shadowOf(h.current()).clickMenuItem(43);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.follow(3000, 20000);
        assertEquals(0, currentlyIn("1001"));
        shadowOf(h.current()).clickMenuItem(44);
        h.follow(1500, 20000);
        assertEquals("0", ((TextView) h.current().findViewById(R.id.checkins_in)).getText().toString());
    }

    /** Offline: a scan without network is kept on the device and reaches the server when the network returns. */
    @Test
    public void offlineScanSyncsWhenTheNetworkReturns() throws Exception {
        StartHarness h = openScanner();
        int before = scans("5102", "checkin", "1001");
        setNetwork(false);
        typeCode(h, "PS27-5102");
        assertNotNull(h.screen(), h.findText("MARCO ROSSI CHECKED IN"));
        assertEquals(before, scans("5102", "checkin", "1001"));
        assertEquals(1, DatabaseHelper.countRows("checkins", "synced", "0"));
        setNetwork(true);
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        h.follow(2000, 20000);
        assertEquals(before + 1, scans("5102", "checkin", "1001"));
        assertEquals(0, DatabaseHelper.countRows("checkins", "synced", "0"));
    }

    /** Lists and detail: Tom, checked in, is on the checked-in list; from his detail he is checked out, then he is on
     *  the checked-out list and no longer on the currently-in list. */
    @Test
    public void listsAndRegistrantDetailCheckOut() throws Exception {
        StartHarness h = openScanner();
        typeCode(h, "PS27-5104");
        h.tap(h.current().findViewById(R.id.checkins_total_ll));
        filter(h, "becker");
        h.tap("Tom Becker");
        assertNotNull(h.findText("Account Manager at Parts Summit"));
        int out = scans("5104", "checkout", "1001");
        h.tap(h.current().findViewById(R.id.iv_check_out));
        assertEquals(out + 1, scans("5104", "checkout", "1001"));
        assertNotNull(h.findText("TOM BECKER CHECKED OUT"));
        h.back().back();
        h.tap(h.current().findViewById(R.id.checkins_in_ll));
        filter(h, "becker");
        assertNull(h.findText("Tom Becker"));
        h.back().tap(h.current().findViewById(R.id.checkins_out_ll));
        filter(h, "becker");
        assertNotNull(h.findText("Tom Becker"));
    }

    /** Offline: the dashboard downloads the registrants to the device; then, with no network, a restricted event
     *  admits a code of a downloaded registrant by name and refuses an unknown one, and the checked-in list comes from
     *  the device. */
    @Test
    public void offlineDownloadJudgesScansOnTheDevice() throws Exception {
        JsonObject settings = row("checkinsettings", "eventid", "1001");
        settings.addProperty("supportofflinebehaviour", "1");
        settings.addProperty("restrict", "1");
        JsonObject sofia = new JsonObject();
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000).tapTile("Check-in");
            h.tap("Parts Summit 2027");
            for (String[] c : new String[][] {{"id", "5105"}, {"eventid", "1001"}, {"scancode", "PS27-5105"}, {"firstname", "Sofia"},
                    {"name", "Lind"}, {"company", "Lind Motors"}, {"timestampupdated", "1765800300"}}) {
                sofia.addProperty(c[0], c[1]);
            }
            CheckinEndpoints.table(StartHarness.server(), "registrant").add(sofia);
            int before = CheckinEndpoints.table(StartHarness.server(), "checkinlog").size();
            h.tap(h.current().findViewById(R.id.offline_switch));
            assertEquals(1, DatabaseHelper.countRows("registrant", "scancode", "PS27-5105"));
            setNetwork(false);
            h.tap(h.current().findViewById(R.id.scan));
            typeCode(h, "PS27-5105");
            assertNotNull(h.screen(), h.findText("SOFIA LIND CHECKED IN"));
            typeCode(h, "PS27-9999");
            assertNotNull(h.findText("Invalid code"));
            assertEquals(1, DatabaseHelper.countRows("checkins", "synced", "0"));
            h.tap(h.current().findViewById(R.id.checkins_total_ll));
            filter(h, "lind");
            assertNotNull(h.findText("Sofia Lind"));
            assertEquals(before, CheckinEndpoints.table(StartHarness.server(), "checkinlog").size());
        } finally {
            setNetwork(true);
            settings.remove("supportofflinebehaviour");
            settings.addProperty("restrict", "0");
            CheckinEndpoints.table(StartHarness.server(), "registrant").remove(sofia);
        }
    }

    /** Offline at a session: the download brings the check-ins and who has an agenda, so the dashboard tells when it
     *  last synced, and with no network a restricted session admits Lena, who has it in her agenda, and denies Marco. */
    @Test
    public void offlineRestrictedSessionJudgesByTheDownloadedAgendas() throws Exception {
        JsonObject settings = row("checkinsettings", "eventid", "1001");
        settings.addProperty("supportofflinebehaviour", "1");
        JsonObject session = row("sessions", "id", "3001");
        session.addProperty("restrict", "1");
        JsonObject entry = new JsonObject();
        for (String[] c : new String[][] {{"id", "99002"}, {"registrantid", "5101"}, {"sessionid", "3001"}, {"event", "1001"}}) {
            entry.addProperty(c[0], c[1]);
        }
        CheckinEndpoints.table(StartHarness.server(), "agendaentries").add(entry);
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000).tapTile("Check-in");
            h.tap("Parts Summit 2027");
            h.tap(h.current().findViewById(R.id.offline_switch));
            String status = ((TextView) h.current().findViewById(R.id.offline_subtitle)).getText().toString();
            assertTrue(status, status.startsWith("Downloaded - Last sync: "));
            h.back().tap("Agenda").tap("Opening Keynote");
            setNetwork(false);
            h.tap(h.current().findViewById(R.id.scan));
            typeCode(h, "PS27-5101");
            assertNotNull(h.screen(), h.findText("LENA VOGT CHECKED IN"));
            typeCode(h, "PS27-5102");
            assertNotNull(h.findText("Access denied"));
        } finally {
            setNetwork(true);
            settings.remove("supportofflinebehaviour");
            session.remove("restrict");
            CheckinEndpoints.table(StartHarness.server(), "agendaentries").remove(entry);
        }
    }

    /** Seating: with e-seating on, Tom's detail, opened from a search, shows his plan, table and seat; the search brings his extra values. */
    @Test
    public void registrantDetailShowsSeating() throws Exception {
        JsonObject settings = row("checkinsettings", "eventid", "1001");
        settings.addProperty("eseating", "1");
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000).tapTile("Check-in");
            h.tap("Parts Summit 2027");
            h.tap(h.current().findViewById(R.id.search));
            find(h.current().getWindow().getDecorView(), SearchView.class).setQuery("becker", true);
            h.follow(1500, 20000).tap("Tom Becker");
            assertTrue(onScreen(h.current().findViewById(R.id.tv_name)) && onScreen(h.current().findViewById(R.id.iv_check_in)));
            assertEquals(1, DatabaseHelper.countRows("registrantmetavalue", "registrantid", "5104"));
            assertNotNull(h.findText("GALA DINNER"));
            assertNotNull(h.findText("TABLE 4"));
            assertNotNull(h.findText("12"));
        } finally {
            settings.addProperty("eseating", "0");
        }
    }

    /** The view shows a part of itself inside the window. */
    private static boolean onScreen(View v) {
        return v.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /** Searches a registrant list, as a user narrows a long list. */
    private static void filter(StartHarness h, String text) throws Exception {
        h.tap(h.current().findViewById(R.id.search));
        find(h.current().getWindow().getDecorView(), SearchView.class).setQuery(text, true);
        h.follow(1000, 20000);
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** Lena checks herself in and out at the event from her profile, then in at a session from its detail. */
    @Test
    public void selfServiceTogglesAtTheEventAndChecksInAtASession() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        SyncResponseParser.parseUserSettings(h.app, new JsonReader(new StringReader("{\"settings\":{\"userid\":\"7101\","
                + "\"attendeeid\":\"4101\",\"userregistrantid\":\"5101\",\"externaluserid\":\"88101\",\"role\":\"attendee\"}}")), "");
        h.tapTile("My profile");
        int in = scans("5101", "checkin", "1001");
        int out = scans("5101", "checkout", "1001");
        h.tap("Check in");
        assertEquals(in + 1, scans("5101", "checkin", "1001"));
        h.tap("Check out");
        assertEquals(out + 1, scans("5101", "checkout", "1001"));
        assertNotNull(h.findText("Check in"));
        h.back().tapTile("Sessions");
        h.tap("Opening Keynote");
        String sessionId = row("sessions", "name", "Opening Keynote").get("id").getAsString();
        int before = scans("5101", "checkin", sessionId);
        h.tap("Check in");
        assertEquals(before + 1, scans("5101", "checkin", sessionId));
        assertNotNull(h.findText("Check out"));
        // the session's other tests start with Lena not checked in there
        JsonArray log = CheckinEndpoints.table(StartHarness.server(), "checkinlog");
        for (int i = log.size() - 1; i >= 0; i--) {
            JsonObject row = log.get(i).getAsJsonObject();
            if ("5101".equals(row.get("registrantid").getAsString()) && sessionId.equals(row.get("parentid").getAsString())) {
                log.remove(i);
            }
        }
    }

    /** The registrants whose last scan the server keeps at the parent is a check-in. */
    private static int currentlyIn(String parentId) {
        java.util.Map<String, String> last = new java.util.HashMap<>();
        for (JsonElement e : CheckinEndpoints.table(StartHarness.server(), "checkinlog")) {
            JsonObject row = e.getAsJsonObject();
            if (parentId.equals(row.get("parentid").getAsString())) {
                last.put(row.get("registrantid").getAsString(), row.get("action").getAsString());
            }
        }
        return java.util.Collections.frequency(last.values(), "checkin");
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return (T) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static JsonObject row(String table, String column, String value) {
        for (JsonElement e : CheckinEndpoints.table(StartHarness.server(), table)) {
            if (value.equals(e.getAsJsonObject().get(column).getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
