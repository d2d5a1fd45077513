/*
 * Robolectric tests that start the app through StartHarness against the local EventServer and
 * check the home screen variants, tile taps, login gates, sponsor ads and deep links. The server's
 * rows are JSON objects and arrays that the tests edit in place, through StartStore.row/rows or
 * HomeEndpoints.table, before launching. Each edit is undone in a finally block, because the
 * server stays up across tests in the JVM. The helpers at the end read what the app shows:
 * content() gives the fragment in contentbox1, loadedUrl() gives a WebView's last URL, and find()
 * collects views of a type depth first.
 */
package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.StartHarness;
import com.melvovio.stub.server.StartStore;
import com.melvovio.app.modules.forms.WebFragment;
import com.melvovio.app.modules.grouplist.GroupListFragment;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.EventsLauncher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.modules.launcher.WebLauncher;
import com.melvovio.app.modules.social.SocialTabsFragment;
import com.melvovio.app.modules.speakers.SpeakerDetailFragment;
import com.melvovio.app.modules.sponsors.SponsorsFragment;
import com.melvovio.stub.server.EventServer;
import com.melvovio.stub.server.HomeEndpoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home screens and module navigation: pick a module, sponsor ads, deep links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp") // a tall phone: the whole grid fits one page
public class HomeJobsTest {

    /** Tiles of the sample event in order_value order (40, 35, 10, 9); "Old Floor Plan" (38) is switched off. */
    private static final String[] TILES = {"Venue Guide", "Members Lounge", "Agenda", "Speakers"};

    /**
     * Runs before every test, so each test finds the server running and location permissions
     * granted on the Robolectric application.
     */
    @Before
    public void grantLocation() throws Exception {
        // server() blocks until StartHarness has a server, so the row lookups in the tests below
        // never see a null server.
        server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void everyHomeScreenListsTheTilesInOrder() throws Exception {
        // The row is the server's own object, so properties added here are what the app launched
        // below receives; the finally block puts them back.
        JsonObject event = StartStore.row(server(), "events", "id", "1001");
        // Each pair holds a launcherview value and the home activity class it must produce; the
        // empty string is expected to give the plain Launcher.
        Object[][] views = {{"", Launcher.class}, {"list", LauncherList.class}, {"slidein", LauncherDrawer.class},
                {"tile", TileLauncher.class}, {"web", WebLauncher.class}};
        try {
            // Set once for all views, though only the web home checks it, expecting "&showads=0"
            // appended to the configured URL.
            event.addProperty("homescreenurl", "http://localhost:8089/home?v=2");
            for (Object[] view : views) {
                event.addProperty("launcherview", (String) view[0]);
                // A fresh launch per view, so the launcherview just set is the one the app starts
                // with.
                StartHarness h = StartHarness.launch(null).follow(3000, 60000);
                assertEquals(view[1], h.current().getClass());
                // Class objects are unique per class loader, so == compares the expected home
                // class exactly.
                if (view[1] == WebLauncher.class) {
                    assertEquals("http://localhost:8089/home?v=2&showads=0", loadedUrl(h.current()));
                } else if (view[1] == LauncherDrawer.class) {
                    // the drawer opens its first module at once; the user slides the drawer out
                    // (no frames are drawn here, so without animation)
                    assertEquals("Venue Guide", content(h.current()).getArguments().getString("title"));
                    ((DrawerLayout) h.current().findViewById(R.id.drawer_layout)).openDrawer(h.current().findViewById(R.id.drawer), false);
                    // After the drawer opens, only the drawer view is searched, so the module
                    // already shown behind it cannot supply tile titles.
                    assertTilesInOrder(h.follow(500, 5000), h.current().findViewById(R.id.drawer));
                } else {
                    // The other homes draw their tiles in the window itself, so the whole decor
                    // view is searched.
                    assertTilesInOrder(h, h.current().getWindow().getDecorView());
                }
                // Closed before the next iteration so the next launch does not find this run's
                // activities.
                close(h);
            }
        } finally {
            // Both properties are set back to empty strings, which the first entry of views treats
            // as the default home.
            event.addProperty("launcherview", "");
            event.addProperty("homescreenurl", "");
        }
    }

    @Test
    public void tappingATileOpensItsModule() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        tapTile(h, "Venue Guide");
        assertEquals(BaseActivity.class, h.current().getClass());
        assertTrue(content(h.current()) instanceof WebFragment);
        // Only the prefix is compared, so further query parameters after eventid do not fail the
        // test.
        assertTrue(loadedUrl(h.current()).startsWith("http://localhost:8089/venue-guide?appid=300001064&eventid=1001"));

        // Back to the home grid before the second tap; tapTile looks the title up on the current
        // screen.
        h.back();
        tapTile(h, "Sponsors");
        assertEquals(BaseActivity.class, h.current().getClass());
        assertTrue(content(h.current()) instanceof SponsorsFragment);
    }

    @Test
    public void aTileThatNeedsLoginOpensLoginFirst() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        tapTile(h, "Members Lounge");
        assertEquals(Login.class, h.current().getClass());
    }

    @Test
    public void aPrivateTileOnTheListHomeAsksForLoginAndThenOpensTheTile() throws Exception {
        JsonObject event = StartStore.row(server(), "events", "id", "1001");
        try {
            event.addProperty("launcherview", "list");
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            h.tap("Members Lounge");
            assertEquals(Login.class, h.current().getClass());

            // The form's first two children are taken as the login and password fields, in that
            // order.
            ViewGroup fields = (ViewGroup) h.current().findViewById(R.id.container);
            ((EditText) fields.getChildAt(0)).setText("lena.vogt@brakeline.example");
            ((EditText) fields.getChildAt(1)).setText("brakes2027");
            // After a successful submit the app goes straight to the tile's module, checked by the
            // title argument below.
            h.tap(h.current().findViewById(R.id.submit));
            assertEquals(BaseActivity.class, h.current().getClass());
            assertTrue(content(h.current()) instanceof WebFragment);
            assertEquals("Members Lounge", content(h.current()).getArguments().getString("title"));
        } finally {
            event.addProperty("launcherview", "");
        }
    }

    @Test
    public void withTwoEventsTheSecondOpensWithItsTiles() throws Exception {
        // deepCopy, so changing id and name builds a second event and leaves event 1001 untouched.
        JsonObject spring = StartStore.row(server(), "events", "id", "1001").deepCopy();
        spring.addProperty("id", "1002");
        spring.addProperty("name", "Parts Summit Spring");
        List<JsonObject> tiles = new ArrayList<>();
        for (String id : new String[] {"2001", "2002"}) {
            JsonObject tile = StartStore.row(server(), "launchers", "id", id).deepCopy();
            // Prefixing "1" gives new ids that cannot clash with the originals, e.g. "2001"
            // becomes "12001".
            tile.addProperty("id", "1" + id);
            tile.addProperty("eventid", "1002");
            // A title "X" becomes "Spring X", so the tap below can only hit the copy, not the
            // original tile.
            tile.addProperty("title", "Spring " + tile.get("title").getAsString());
            tiles.add(tile);
        }
        // The copies are added only once fully built; with two events the app is expected to open
        // the event list first.
        StartStore.rows(server(), "events").add(spring);
        tiles.forEach(StartStore.rows(server(), "launchers")::add);
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            assertEquals(EventsLauncher.class, h.current().getClass());
            h.tap("Parts Summit Spring");
            assertEquals(Launcher.class, h.current().getClass());
            h.tapTile("Spring Speakers");
            assertEquals(BaseActivity.class, h.current().getClass());
        } finally {
            // JsonArray.remove(JsonElement) removes the first equal element, here the added
            // objects, leaving the original rows.
            StartStore.rows(server(), "events").remove(spring);
            tiles.forEach(StartStore.rows(server(), "launchers")::remove);
        }
    }

    @Test
    public void twoAdsWithoutATimeRotate() throws Exception {
        // A copy of ad 3001 with a new id gives two ads with the same image and link, differing
        // only in id.
        JsonObject second = StartStore.row(server(), "ad", "id", "3001").deepCopy();
        second.addProperty("id", "3002");
        StartStore.rows(server(), "ad").add(second);
        try {
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            List<ImageView> ads = new ArrayList<>();
            find(h.current().findViewById(R.id.ads), ImageView.class, ads);
            // One ImageView per ad row is expected in the ad slot; with both ads present only the
            // first is visible at start.
            assertEquals(2, ads.size());
            assertEquals(View.VISIBLE, ads.get(0).getVisibility());
            assertEquals(View.GONE, ads.get(1).getVisibility());
            assertNotNull(ads.get(0).getDrawable()); // the stand-in serves the ad's image

            // Advances the paused main looper's clock by six seconds, running the delayed tasks
            // due by then; the rotation must have switched to the second ad within that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(View.VISIBLE, ads.get(1).getVisibility());
        } finally {
            StartStore.rows(server(), "ad").remove(second);
        }
    }

    @Test
    public void aTabLinkOpensThatTabAndADetailLinkItsScreen() throws Exception {
        // A first normal launch, closed at once, so the launchers are stored before the deep links
        // below are opened.
        close(StartHarness.launch(null).follow(3000, 60000));
        StartHarness h = StartHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("loopdevents://launcherId:2901/instagram")))
                .follow(2000, 30000);
        assertEquals(SocialTabsFragment.class, content(h.current()).getClass());
        ViewPager pager = h.current().findViewById(R.id.pager);
        // The "instagram" segment must select the pager's last page, e.g. item 2 when the adapter
        // has 3 tabs.
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
        close(h);

        // A launcherId plus detailId link must open the detail screen directly, here a speaker
        // detail.
        h = StartHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("loopdevents://launcherId:2002/detailId:3511")))
                .follow(3000, 60000);
        assertEquals(BaseActivity.class, h.current().getClass());
        assertEquals(SpeakerDetailFragment.class, content(h.current()).getClass());
        assertNotNull(h.findText("Claire Moreau"));
    }

    @Test
    public void aDetailLinkToAPrivateTileAsksForLogin() throws Exception {
        // The live launcher row is marked private for this test only; the finally block removes
        // the property.
        JsonObject speakers = StartStore.row(server(), "launchers", "id", "2002");
        speakers.addProperty("status", "private");
        try {
            close(StartHarness.launch(null).follow(3000, 60000));
            StartHarness h = StartHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("loopdevents://launcherId:2002/detailId:3511")))
                    .follow(3000, 60000);
            assertEquals(Login.class, h.current().getClass());
        } finally {
            speakers.remove("status");
        }
    }

    @Test
    public void aLinkToALauncherNotStoredStartsTheAppAsUsual() throws Exception {
        // before the first sync, then a wrong id with a tab
        for (String link : new String[] {"loopdevents://launcherId:2002", "loopdevents://launcherId:9999/instagram"}) {
            // The first link comes before any launch has stored data, the second names an id not
            // in the data; both must still show the home screen.
            StartHarness h = StartHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).follow(3000, 60000);
            // The link is the assertion message, so a failure names which of the two links broke.
            assertEquals(link, Launcher.class, h.current().getClass());
            close(h);
        }
    }

    @Test
    public void withOneAvailableTileItsModuleOpensDirectly() throws Exception {
        JsonArray launchers = HomeEndpoints.table(server(), "launchers");
        // The deep copy keeps every original row for the finally block to restore.
        JsonArray saved = launchers.deepCopy();
        try {
            // left: "Venue Guide" and the switched-off "Old Floor Plan"
            for (JsonElement row : saved) {
                String id = row.getAsJsonObject().get("id").getAsString();
                // Keeps ids 2801 and 2803, which per the comment above are the one active tile and
                // the switched-off one.
                if (!id.equals("2801") && !id.equals("2803")) {
                    launchers.remove(row);
                }
            }
            StartHarness h = StartHarness.launch(null).follow(3000, 60000);
            assertEquals(BaseActivity.class, h.current().getClass());
            assertEquals("Venue Guide", content(h.current()).getArguments().getString("title"));
            // Any Launcher among the started activities must be finishing, so a single active tile
            // skips the home screen.
            for (ActivityController<?> c : h.activities) {
                assertTrue("the home screen is left", !(c.get() instanceof Launcher) || c.get().isFinishing());
            }
        } finally {
            // The live array is emptied and refilled in place rather than replaced, since the
            // server keeps reading this same array object.
            while (launchers.size() > 0) {
                launchers.remove(0);
            }
            launchers.addAll(saved);
        }
    }

    @Test
    public void theAdShowsInTheAdSlotAndATapOpensTheSponsorSite() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        List<ImageView> ads = new ArrayList<>();
        find(h.current().findViewById(R.id.ads), ImageView.class, ads);
        assertEquals(1, ads.size());
        assertEquals(View.VISIBLE, ads.get(0).getVisibility());

        ads.get(0).performClick();
        // peekNextStartedActivity reads the intent the ad tap started without removing it from the
        // queue.
        Intent browser = shadowOf(h.app).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://localhost:8089/sponsors/partsplus"), browser.getData());
        // the stand-in serves only the images that ad rows name
        assertEquals(404, ((HttpURLConnection) new URL("http://localhost:8089/ads/other.png").openConnection()).getResponseCode());
    }

    @Test
    public void aLauncherDeepLinkOpensItsModule() throws Exception {
        close(StartHarness.launch(null).follow(3000, 60000));
        StartHarness h = StartHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("loopdevents://launcherId:2402")))
                .follow(2000, 30000);
        assertEquals(BaseActivity.class, h.current().getClass());
        // The deep link's launcher id reaches the module fragment as its "launcherid" argument.
        assertEquals("2402", content(h.current()).getArguments().getString("launcherid"));
        assertEquals(GroupListFragment.class, content(h.current()).getClass());
    }

    /** The stand-in of this JVM (while another test JVM holds the port, waits for it). */
    private static EventServer server() throws Exception {
        // Calls startServer and retries every 500 ms, with no limit, until StartHarness reports a
        // server.
        for (StartHarness.startServer(); StartHarness.server() == null; StartHarness.startServer()) {
            Thread.sleep(500);
        }
        return StartHarness.server();
    }

    /** The system's part when the user leaves the app: its screens are destroyed (their receivers go). */
    private static void close(StartHarness h) {
        h.close();
        // Clears the intents recorded so far, so a later peekNextStartedActivity sees only intents
        // from the next run.
        shadowOf(h.app).clearNextStartedActivities();
    }

    private static void assertTilesInOrder(StartHarness h, View screen) {
        List<String> texts = new ArrayList<>();
        StartHarness.visibleTexts(screen, texts);
        // retainAll keeps order and duplicates, so a tile shown twice, missing or out of order
        // fails the list comparison below.
        texts.retainAll(Arrays.asList(TILES));
        // h.screen() serves as the failure message, and below it is also searched for the
        // switched-off tile's title.
        assertEquals(h.screen(), Arrays.asList(TILES), texts);
        assertFalse(h.screen(), h.screen().contains("Old Floor Plan"));
    }

    /** Taps a grid tile: the tile's own click listener, as a finger on it would. */
    private static void tapTile(StartHarness h, String title) throws Exception {
        // Climbs from the title text to the nearest ancestor with a click listener, which is the
        // tile itself.
        View v = h.findText(title);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Lets the app handle the click and any started activity before the caller asserts.
        h.follow(1000, 20000);
    }

    private static Fragment content(Activity a) {
        // Assumes the activity is a FragmentActivity; returns whatever fragment occupies
        // contentbox1, or null.
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    private static String loadedUrl(Activity a) {
        List<WebView> webViews = new ArrayList<>();
        find(a.getWindow().getDecorView(), WebView.class, webViews);
        // Takes the first WebView in depth-first order; a screen without one fails with an index
        // error.
        return shadowOf(webViews.get(0)).getLastLoadedUrl();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> void find(View v, Class<T> type, List<T> out) {
        // A matching view is added and its children are not searched, so nested matches inside it
        // are skipped.
        if (type.isInstance(v)) {
            out.add((T) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }
}
