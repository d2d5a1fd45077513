package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melvovio.advanceautoparts300001064.R;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.app.StartHarness;
import com.melvovio.app.TCActivity;
import com.melvovio.app.fcm.FCMFirebaseMessagingService;
import com.melvovio.app.fcm.FCMInstanceIDListenerService;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.stub.server.ChatEndpoints;
import com.melvovio.stub.server.CheckinEndpoints;
import com.melvovio.stub.server.ProfileEndpoints;
import com.melvovio.stub.server.StartStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Push messages and background work: push, token, network back, resync, update banner. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Before
    public void grant() throws Exception {
        StartHarness.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The stand-in's app login as the sample data has it. */
    @After
    public void restore() {
        StartStore.row(StartHarness.server(), "applogin", "appid", "300001064").addProperty("required", "0");
    }

    /** Firebase's part: the data of a push message goes to the app's messaging service. */
    private static void deliver(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(FCMFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static List<Notification> notifications(StartHarness h) {
        return shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notification on show with the text, or null. */
    private static Notification shown(StartHarness h, String text) {
        for (Notification n : notifications(h)) {
            if (text.equals(String.valueOf(shadowOf(n).getContentText()))) {
                return n;
            }
        }
        return null;
    }

    /** Logging in at the start registers the phone for pushes on Lena's networking channel; a message on it shows as a notice on the screen in use, with a short vibration. */
    @Test
    public void networkingMessageShowsANotice() throws Exception {
        StartStore.row(StartHarness.server(), "applogin", "appid", "300001064").addProperty("required", "1");
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        refreshToken(h);
        ViewGroup fields = (ViewGroup) h.current().findViewById(R.id.container);
        ((EditText) fields.getChildAt(0)).setText("lena.vogt@brakeline.example");
        ((EditText) fields.getChildAt(1)).setText("brakes2027");
        h.tap(h.current().findViewById(R.id.submit));
        h.follow(2000, 20000);
        String channel = "networking_" + LoginChecker.getExternalUserId(h.app);
        JsonArray pushes = ChatEndpoints.table(StartHarness.server(), "pubnubpush");
        assertTrue(pushes.toString(), pushes.toString().contains("{\"deviceid\":\"" + PushUtil.getRegistrationId(h.app) + "\",\"type\":\"gcm\",\"channel\":\"" + channel + "\"}"));
        h.tapTile("Contacts").follow(1500, 20000);
        JsonObject message = new JsonObject();
        message.addProperty("message", "Aisha Khan wants to connect");
        ChatEndpoints.publish(StartHarness.server(), channel, "device-5103", message);
        h.follow(1500, 25000);
        assertTrue(h.screen(), h.screen().contains("text: Aisha Khan wants to connect"));
        assertEquals(200, shadowOf((Vibrator) h.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        h.close();
    }

    /** A push message with a module link shows a notification; tapping it opens the app at that module. */
    @Test
    public void pushMessageNotifiesAndOpensTheLinkedModule() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        h.close();
        deliver("message", "The exhibition hall opens in 10 minutes", "payload", "{\"action\":\"linktomodule\",\"path\":\"/launcherId:2402\"}");
        Notification n = shown(h, "The exhibition hall opens in 10 minutes");

        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        StartHarness opened = StartHarness.launch(tapped).follow(3000, 60000);
        assertTrue(opened.screen(), opened.screen().contains("GroupListFragment"));
        opened.close();
    }

    /** A new token is registered at the stand-in for every stored event and kept in pushtoken. */
    @Test
    public void newTokenIsRegisteredForEveryStoredEvent() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        h.close();
        String token = FirebaseInstanceId.getInstance().getToken();
        JsonArray registrations = ProfileEndpoints.table(StartHarness.server(), "pushregistrations");
        int before = registrations.size();
        try {
            refreshToken(h);
            List<DataRow> events = DatabaseHelper.queryAll("events");
            for (DataRow event : events) {
                JsonObject registered = null;
                for (JsonElement e : registrations) {
                    if (event.getString("id").equals(e.getAsJsonObject().get("eventid").getAsString())
                            && token.equals(e.getAsJsonObject().get("token").getAsString())) {
                        registered = e.getAsJsonObject();
                    }
                }
                assertNotNull(event.getString("id"), registered);
                DataRow row = DatabaseHelper.queryFirst("pushtoken", "eventid", event.getString("id"));
                assertEquals(registered.get("id").getAsString(), row.getString("id"));
                assertEquals("1", row.getString("enabled"));
            }
        } finally {
            while (registrations.size() > before) {
                registrations.remove(registrations.size() - 1);
            }
        }
    }

    /** Firebase's part when the token changes: the app's instance-id service hears of it; then its registration is awaited. */
    private static void refreshToken(StartHarness h) throws Exception {
        Robolectric.buildService(FCMInstanceIDListenerService.class).create().get().onTokenRefresh();
        for (int i = 0; i < 50 && DatabaseHelper.countRows("pushtoken") == 0; i++) {
            h.follow(100, 1000);
        }
    }

    /** Rules: a chat push only for a conversation the app has, titled with the app's name when it has no title; a contact request only while no screen is in front; a message without a module link opens the app plainly. */
    @Test
    public void pushRules() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        // Tom's chat, as the chat list stores it
        ContentValues conversation = new ContentValues();
        conversation.put("id", "8101");
        conversation.put("eventid", "1001");
        DatabaseHelper.insertRow("conversation", conversation);
        deliver("type", "relationshipRequest", "summary", "Tom Becker wants to connect");
        assertEquals(0, notifications(h).size());
        h.close();
        deliver("type", "relationshipRequest", "summary", "Tom Becker wants to connect");
        assertNotNull(shown(h, "Tom Becker wants to connect"));

        deliver("alert", "{\"title\":\"Tom Becker\",\"body\":\"See you at B12\"}", "payload", "{\"conversationid\":\"9999\"}");
        assertEquals(1, notifications(h).size());
        deliver("alert", "{\"body\":\"See you at B12\"}", "payload", "{\"conversationid\":\"8101\"}");
        assertEquals(2, notifications(h).size());
        Notification chat = shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8101);
        assertEquals("See you at B12", shadowOf(chat).getContentText().toString());
        assertEquals(h.app.getString(R.string.app_name), shadowOf(chat).getContentTitle().toString());

        deliver("message", "Lunch is served", "payload", "{\"path\":\"/launcherId:2402\"}");
        Intent plain = shadowOf(shown(h, "Lunch is served").contentIntent).getSavedIntent();
        assertEquals("Lunch is served", plain.getStringExtra("notification"));
        assertFalse(plain.hasExtra("linktomodule"));
    }

    /** Offline, the check-in scanner shows "No internet connection" and keeps a scan; when the network returns the banner goes and the scan reaches the stand-in. */
    @Test
    public void networkBackSendsQueuedCheckInAndHidesBanner() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JsonArray log = CheckinEndpoints.table(StartHarness.server(), "checkinlog");
        int before = log.size();
        StartHarness h = StartHarness.launch(null).follow(3000, 60000).tapTile("Check-in");
        ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        try {
            h.tap("Parts Summit 2027");
            h.tap(h.current().findViewById(R.id.scan));
            network(h, null);
            assertNotNull(h.screen(), h.findText("No internet connection"));

            h.tap(h.current().findViewById(R.id.scan_manual_input));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            StartHarness.editText(dialog.getWindow().getDecorView()).setText("PS27-5102");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            h.follow(1500, 20000);
            assertEquals(1, DatabaseHelper.countRows("checkins", "synced", "0"));
            assertEquals(before, log.size());

            network(h, online);
            for (int i = 0; i < 50 && log.size() == before; i++) {
                h.follow(200, 2000);
            }
            assertEquals(before + 1, log.size());
            assertEquals("5102", log.get(before).getAsJsonObject().get("registrantid").getAsString());
            assertNull(h.screen(), h.findText("No internet connection"));
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
            h.close();
            while (log.size() > before) {
                log.remove(log.size() - 1);
            }
        }
    }

    /** The system's part when the network goes or returns: the connectivity broadcast. */
    private static void network(StartHarness h, NetworkInfo info) throws Exception {
        shadowOf((ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        h.follow(500, 5000);
    }

    /** While the app is in use, a screen shown again more than 10 minutes after the first start syncs the event again: the changed module title and the registrant list arrive. */
    @Test
    public void resyncWhileInUse() throws Exception {
        JsonObject news = launcher("2901");
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        try {
            news.addProperty("title", "News & updates");
            news.addProperty("timestampupdated", "1900000000");
            assertEquals("News", DatabaseHelper.queryFirst("launchers", "id", "2901").getString("title"));
            assertEquals(0, DatabaseHelper.countRows("registrant", "from_downloader", "1"));
            backAfter(h, Duration.ofMinutes(11));
            for (int i = 0; i < 50 && DatabaseHelper.countRows("registrant", "from_downloader", "1") == 0; i++) {
                h.follow(200, 2000);
            }
            assertEquals("News & updates", newsTitle(h, "News & updates"));
            assertTrue(DatabaseHelper.countRows("registrant", "from_downloader", "1") > 0);
        } finally {
            news.addProperty("title", "News");
            news.addProperty("timestampupdated", "1765800200");
            h.close();
        }
    }

    private static JsonObject launcher(String id) {
        for (JsonElement e : StartStore.rows(StartHarness.server(), "launchers")) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The user leaves the screen on top and comes back to it after the time. The app reads the wall
     * clock, which a test can't move, so the screen's last check is moved back by the time instead.
     */
    private static void backAfter(StartHarness h, Duration away) throws Exception {
        for (ActivityController<? extends Activity> c : h.activities) {
            if (c.get() == h.current()) {
                c.pause();
                Field lastCheck = TCActivity.class.getDeclaredField("lastCheckTime");
                lastCheck.setAccessible(true);
                lastCheck.setLong(c.get(), lastCheck.getLong(c.get()) - away.toMillis());
                c.resume();
            }
        }
        h.follow(2000, 10000);
    }

    /** The title of the News module in the app's database, once the app's background sync had time to store it. */
    private static String newsTitle(StartHarness h, String expected) throws Exception {
        for (int i = 0; i < 25 && !expected.equals(DatabaseHelper.queryFirst("launchers", "id", "2901").getString("title")); i++) {
            h.follow(200, 1000);
        }
        return DatabaseHelper.queryFirst("launchers", "id", "2901").getString("title");
    }

    /** Rules: no resync in the first 10 minutes of use; after one, the next comes only when 5 more minutes have passed. */
    @Test
    public void resyncWaitsTenMinutesThenFive() throws Exception {
        JsonObject news = launcher("2901");
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        try {
            news.addProperty("title", "News & updates");
            news.addProperty("timestampupdated", "1900000000");
            backAfter(h, Duration.ofMinutes(6));
            assertEquals("News", DatabaseHelper.queryFirst("launchers", "id", "2901").getString("title"));
            backAfter(h, Duration.ofMinutes(5));
            assertEquals("News & updates", newsTitle(h, "News & updates"));

            news.addProperty("title", "Latest news");
            news.addProperty("timestampupdated", "1900000100");
            backAfter(h, Duration.ofMinutes(3));
            assertEquals("News & updates", DatabaseHelper.queryFirst("launchers", "id", "2901").getString("title"));
            backAfter(h, Duration.ofMinutes(3));
            assertEquals("Latest news", newsTitle(h, "Latest news"));
        } finally {
            news.addProperty("title", "News");
            news.addProperty("timestampupdated", "1765800200");
            h.close();
        }
    }

    /** A newer version in the store: the home screen offers it once, then shows the update banner, whose button opens the store page. */
    @Test
    public void newerVersionShowsTheUpdateBanner() throws Exception {
        JsonArray updates = StartStore.rows(StartHarness.server(), "appupdates");
        JsonObject release = new JsonObject();
        release.addProperty("bundleid", "com.melvovio.advanceautoparts300001064");
        release.addProperty("version", "99.0");
        release.addProperty("notifyuser", "1");
        release.addProperty("storeurl", "market://details?id=com.melvovio.advanceautoparts300001064");
        updates.add(release);
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            android.app.AlertDialog offer = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("A new version of Parts Summit is available.", shadowOf(offer).getMessage().toString());
            h.tap(offer.getButton(DialogInterface.BUTTON_NEGATIVE));
            assertNull(h.screen(), h.findText("Update now"));
            h.close();

            h = StartHarness.launch(null).follow(3000, 60000);
            assertNotNull(h.screen(), h.findText("A new version of Parts Summit is available."));
            h.findText("Update now").performClick();
            Intent store = shadowOf(h.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.melvovio.advanceautoparts300001064", store.getDataString());
            h.close();
        } finally {
            updates.remove(release);
        }
    }

    /** Rules: a registration the server holds as switched off comes back disabled on a known event; a push message registers an event that has no token row yet. */
    @Test
    public void tokenRules() throws Exception {
        JsonArray registrations = ProfileEndpoints.table(StartHarness.server(), "pushregistrations");
        int before = registrations.size();
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        h.close();
        try {
            refreshToken(h);
            assertEquals("1", DatabaseHelper.queryFirst("pushtoken", "eventid", "1001").getString("enabled"));
            registrations.get(before).getAsJsonObject().addProperty("isdisabled", "1");
            Robolectric.buildService(FCMInstanceIDListenerService.class).create().get().onTokenRefresh();
            for (int i = 0; i < 50 && PushUtil.isPushEnabled("1001"); i++) {
                h.follow(100, 1000);
            }
            assertFalse(PushUtil.isPushEnabled("1001"));
            assertEquals(before + 1, registrations.size());

            DatabaseHelper.deleteRows("pushtoken", null, null);
            deliver("message", "Doors open at 9:00");
            for (int i = 0; i < 50 && DatabaseHelper.countRows("pushtoken") == 0; i++) {
                h.follow(100, 1000);
            }
            assertEquals(registrations.get(before).getAsJsonObject().get("id").getAsString(),
                    DatabaseHelper.queryFirst("pushtoken", "eventid", "1001").getString("id"));
        } finally {
            while (registrations.size() > before) {
                registrations.remove(registrations.size() - 1);
            }
        }
    }

    /** Rules: a newer version the server does not announce (notifyuser 0) shows nothing; once the store has no newer version, an earlier offer no longer shows. */
    @Test
    public void updateBannerRules() throws Exception {
        JsonArray updates = StartStore.rows(StartHarness.server(), "appupdates");
        JsonObject release = new JsonObject();
        release.addProperty("bundleid", "com.melvovio.advanceautoparts300001064");
        release.addProperty("version", "99.0");
        release.addProperty("notifyuser", "0");
        updates.add(release);
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            assertNull(ShadowDialog.getLatestDialog());
            h.close();

            release.addProperty("notifyuser", "1");
            h = StartHarness.launch(null).follow(3000, 60000);
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
            h.close();
            updates.remove(release);
            h = StartHarness.launch(null).follow(3000, 60000);
            assertNull(h.screen(), h.findText("Update now"));
            h.close();
        } finally {
            updates.remove(release);
        }
    }
}
