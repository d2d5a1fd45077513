/*
 * Robolectric tests that start the app through StartHarness against an in-process EventServer,
 * then check which activity ends up on screen and what landed in the local database. Each test
 * first edits server rows reached through StartStore, such as the applogin flags, the event's
 * permissions or an added loginsettings row, and then launches. appLogin and event are fetched
 * fresh before every test and edited in place, and restore puts their flags back afterwards. It
 * also clears the static TCActivity.sessionTimers so no timer carries over into the next test.
 */
package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.Splash;
import com.melvovio.app.StartHarness;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.stub.server.EventServer;
import com.melvovio.stub.server.StartStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

/** Startup sync, log in, log out and the session timeout, from SplashPicker against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Login used by the credential tests; with the password "brakes2027" it signs in as user 7101.
     */
    private static final String LENA = "lena.vogt@brakeline.example";
    /**
     * Server rows read in grant and edited in place by tests; restore resets the fields tests
     * touch, whichever test ran.
     */
    private JsonObject appLogin;
    private JsonObject event;
    /**
     * Set only by the session-timeout test and null in every other test, where restore still
     * passes it to remove.
     */
    private JsonObject timeout;

    @Before
    public void grant() throws Exception {
        // Both location permissions are granted before each launch, so startup never runs with
        // them denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // the stand-in must be this JVM's: other builds running side by side may hold the port for a while
        for (int i = 0; StartHarness.server() == null && i < 600; i++) {
            // The sleep comes before each start attempt, so the loop waits at most 600 × 0.5 s =
            // 300 s for the port.
            Thread.sleep(500);
            StartHarness.startServer();
        }
        // The row for app 300001064 holds the "required" and "pincodes" flags that decide how
        // login looks at startup.
        appLogin = StartStore.row(StartHarness.server(), "applogin", "appid", "300001064");
        event = StartStore.row(StartHarness.server(), "events", "id", "1001");
    }

    @After
    public void restore() {
        // Both flags go back to "0" unconditionally, so a test that set only one still leaves the
        // row clean.
        appLogin.addProperty("required", "0");
        appLogin.addProperty("pincodes", "0");
        event.remove("permissions");
        StartStore.rows(StartHarness.server(), "loginsettings").remove(timeout);
        // The timers are static and would otherwise outlive the test that started them.
        TCActivity.sessionTimers.clear();
    }

    @Test
    public void startSyncsTheSampleEventAndOpensItsHomeScreen() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);

        assertEquals(Launcher.class, h.current().getClass());
        h.tapTile("Agenda");
        // Every check reads the local database, so it shows the startup sync stored the server's
        // app, event and launcher rows.
        assertEquals("1", DatabaseHelper.queryFirst("app", "id", "300001064").getString("apptypeid"));
        assertEquals("Parts Summit 2027", DatabaseHelper.queryFirst("events", "id", "1001").getString("name"));
        assertEquals("Speakers", DatabaseHelper.queryFirst("launchers", "id", "2002").getString("title"));
        assertEquals("1", DatabaseHelper.queryFirst("events", "id", "1001").getString("datafromgeteventcall"));
    }

    /** Rule: a device in traditional Chinese whose language stays the same syncs only what changed; a stand-in row changed without a new timestamp stays as it was. */
    @Test
    public void unchangedChineseLanguageSyncsOnlyChanges() throws Exception {
        // Adds zh_TW to the languages offered for the app; restore never touches this table, so
        // the finally block removes it.
        JsonObject chinese = new com.google.gson.JsonParser().parse("{\"appid\":\"300001064\",\"language\":\"zh_TW\"}").getAsJsonObject();
        StartStore.rows(StartHarness.server(), "languages").add(chinese);
        JsonObject app = StartStore.row(StartHarness.server(), "app", "id", "300001064");
        String name = app.get("name").getAsString();
        java.util.Locale device = java.util.Locale.getDefault();
        // Locale.TAIWAN is zh_TW, the same language as the row just added.
        java.util.Locale.setDefault(java.util.Locale.TAIWAN);
        try {
            // the first start reads the offered languages, the second syncs in Chinese
            StartHarness.launch(null).follow(3000, 60000).close();
            StartHarness.launch(null).follow(3000, 60000).close();
            // Only the server row changes, with no new timestamp, so the third start must keep the
            // name synced earlier.
            app.addProperty("name", name + " (changed)");
            StartHarness.launch(null).follow(3000, 60000);
            assertEquals(name, DatabaseHelper.queryFirst("app", "id", "300001064").getString("name"));
        } finally {
            // The name, device locale and languages row are restored even when an assertion fails.
            app.addProperty("name", name);
            java.util.Locale.setDefault(device);
            StartStore.rows(StartHarness.server(), "languages").remove(chinese);
        }
    }

    @Test
    public void withTheStandInDownAndNothingStoredUnableToConnectShows() throws Exception {
        EventServer server = StartHarness.server();
        // The server is stopped, so nothing stored and no answer means startup cannot load the
        // event.
        server.stop();
        // the port stays taken while the stand-in is down (builds side by side), answering nothing
        ServerSocket down = new ServerSocket();
        // SO_REUSEADDR lets the bind succeed while the just-closed server's port may still be in
        // TIME_WAIT.
        down.setReuseAddress(true);
        down.bind(new InetSocketAddress("127.0.0.1", EventServer.PORT));
        Thread answersNothing = new Thread(() -> {
            try {
                while (true) {
                    // Each connection is accepted and closed at once, so the app reaches the port
                    // but gets no reply; closing the socket makes accept throw and ends the loop.
                    down.accept().close();
                }
            } catch (IOException closed) {
                // the stand-in is back
            }
        });
        answersNothing.start();
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            assertEquals(Splash.class, h.current().getClass());
            assertTrue(h.current().findViewById(R.id.unable).isShown());
            // the app's own texts, before any sync
            assertEquals("Unable to connect", ((TextView) h.current().findViewById(R.id.unable_to_connect_label)).getText().toString());
            assertEquals(0, DatabaseHelper.countRows("events"));
        } finally {
            down.close();
            answersNothing.join(); // the port is free only once its accept has returned
            // The server returns on the same port, so later tests find it again.
            server.start(EventServer.PORT);
        }
    }

    @Test
    public void loginRequiredOpensLoginThatChecksTheCredentialsAndLeadsHome() throws Exception {
        // With "required" at "1", startup opens Login instead of the launcher.
        appLogin.addProperty("required", "1");
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        assertEquals(Login.class, h.current().getClass());
        assertEquals("LOG IN", ((Button) h.current().findViewById(R.id.submit)).getText().toString());
        assertEquals("E-mail or login", StartHarness.editText(h.current().findViewById(R.id.container)).getHint().toString());

        // Three refusals: empty fields, the right login with a wrong password, and another
        // account's credentials; each shows the same localized message and the screen stays on
        // Login.
        submit(h, "", "");
        String incorrect = dialogMessage();
        assertEquals(Localization.getLocalizedValue(h.current(), "login_alert_message_incorrect_credentials"), incorrect);
        submit(h, LENA, "wrong");
        assertEquals(incorrect, dialogMessage());
        submit(h, "marco@rossiauto.example", "rossi2027");
        assertEquals(incorrect, dialogMessage());
        assertEquals(Login.class, h.current().getClass());

        // Only the right pair gets through; the stored user id then reads 7101.
        submit(h, LENA, "brakes2027");
        assertEquals(Launcher.class, h.current().getClass());
        h.tapTile("Agenda");
        assertEquals("7101", LoginChecker.getUserId(h.current()));
    }

    @Test
    public void anEmptyLoginFromAPrivateTileIsRefused() throws Exception {
        // Here login is not required, so startup reaches the launcher and only the tile opens
        // Login.
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        h.tapTile("Members Lounge");
        submit(h, "", "");
        // Compared with the literal English text rather than the localized value used in the
        // earlier test.
        assertEquals("Incorrect login or password.", dialogMessage());
        assertEquals(Login.class, h.current().getClass());
    }

    @Test
    public void pincodeLoginShowsOneFieldAndTheRightPincodeLeadsHome() throws Exception {
        appLogin.addProperty("required", "1");
        // Pincode mode shows one field, so the two-field submit helper cannot be used and the test
        // fills the field directly.
        appLogin.addProperty("pincodes", "1");
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        ViewGroup fields = (ViewGroup) h.current().findViewById(R.id.container);
        assertEquals(1, fields.getChildCount());
        assertEquals("RIZIV / BIG", ((EditText) fields.getChildAt(0)).getHint().toString());

        ((EditText) fields.getChildAt(0)).setText("19023456701");
        h.tap(h.current().findViewById(R.id.submit));
        assertEquals(Launcher.class, h.current().getClass());
        // The pincode alone identifies the user as 7103.
        assertEquals("7103", LoginChecker.getUserId(h.current()));
    }

    @Test
    public void logoutReturnsToTheStartAndLogin() throws Exception {
        appLogin.addProperty("required", "1");
        // The event permission "loginenabled" is set alongside required login for the logout flow.
        event.addProperty("permissions", "loginenabled");
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        submit(h, LENA, "brakes2027");
        h.tapTile("Settings");
        Activity settings = h.current();
        h.tap(settings.findViewById(R.id.logout));
        // Logging out finishes the settings screen, and following the restart lands on Login.
        assertTrue(settings.isFinishing());
        h.follow(3000, 60000);
        assertEquals(Login.class, h.current().getClass());
        assertFalse(LoginChecker.isLoggedIn(h.current()));
    }

    @Test
    public void settingsLogoutInTheAppThatRequiresALoginLeadsToLoginOnTheNextStart() throws Exception {
        appLogin.addProperty("required", "1");
        event.addProperty("permissions", "private");
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        submit(h, LENA, "brakes2027");
        h.tapTile("Settings");
        h.tap(h.current().findViewById(R.id.logout));
        // Checked on h.app, not an activity, since the settings screen is closing.
        assertFalse(LoginChecker.isLoggedIn(h.app));
        // Closing and launching again checks that the logout persists into a fresh start.
        h.close();

        h = StartHarness.launch(null).follow(3000, 60000);
        assertEquals(Login.class, h.current().getClass());
    }

    @Test
    public void sessionTimeoutLogsOutAndReturnsToLogin() throws Exception {
        appLogin.addProperty("required", "1");
        timeout = new JsonObject();
        timeout.addProperty("eventid", "1001");
        timeout.addProperty("timeout", "1");
        timeout.addProperty("timeoutenabled", "0");
        // With this loginsettings row for event 1001, the app is expected to log out once the main
        // looper has advanced 61 s.
        StartStore.rows(StartHarness.server(), "loginsettings").add(timeout);
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        submit(h, LENA, "brakes2027");
        assertEquals(Launcher.class, h.current().getClass());

        // Robolectric's paused main looper runs every task posted within the next 61 seconds of
        // virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        h.follow(3000, 60000);
        assertEquals(Login.class, h.current().getClass());
        assertFalse(LoginChecker.isLoggedIn(h.current()));
        // A timed-out logout also resets the stored app timestamp to "0".
        assertEquals("0", DatabaseHelper.queryFirst("app", "id", "300001064").getString("timestamp"));
    }

    /**
     * Assumes the container's first two children are the login and password fields, as in
     * non-pincode mode.
     */
    private static void submit(StartHarness h, String login, String password) throws Exception {
        ViewGroup fields = (ViewGroup) h.current().findViewById(R.id.container);
        ((EditText) fields.getChildAt(0)).setText(login);
        ((EditText) fields.getChildAt(1)).setText(password);
        h.tap(h.current().findViewById(R.id.submit));
    }

    /**
     * Reads the most recently created dialog and dismisses it, so each failed submit is checked on
     * its own dialog.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }
}
