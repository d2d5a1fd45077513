package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.modules.floorplan.FloorPlanFragment;
import com.melvovio.app.modules.floorplan2.IndoorRouter;
import com.melvovio.app.modules.map.MapDetailFragment;
import com.melvovio.app.modules.map.PlacesMapFragment;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Floor plan (markers, route across floors), places (list, map, category filter). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp") // a tall phone: the pickers' lists fit one screen
public class MapJobsTest {

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The floor plan opens; a tap near a booth shows the exhibitor's marker, a tap near the stage lists its sessions. */
    @Test
    public void floorPlanShowsExhibitorAndSessionMarkers() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        h.tapTile("Floor Plan");
        assertTrue(h.screen(), h.screen().contains(FloorPlanFragment.class.getName()));
        tapMap(h, 120, 80);
        View marker = h.findText("Brakeline");
        assertNotNull(h.screen(), marker);
        // the marker is the 100 dp wide box its class places it by, the name unbroken in it
        assertEquals(HtmlText.dpToPx(100, h.current()), ((View) marker.getParent()).getWidth());
        assertEquals(1, ((TextView) marker).getLineCount());
        tapMap(h, 560, 420);
        List<String> texts = new ArrayList<>();
        StartHarness.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Brake Fitting Demo") && texts.contains("Demo Stage"));
        ShadowDialog.getLatestDialog().dismiss();
        tapMap(h, 120, 80);
        h.tap("Brakeline");
        assertNotNull(h.screen(), h.findText("Brake pads and discs for vans."));
    }

    /** Places as a list and on the map (only placed ones); a category filter narrows both; a marker opens the place. */
    @Test
    public void placesListMapFilterAndDetail() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        h.tapTile("Places");
        View list = h.current().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Airport Shuttle Stop", "Brussels Airport, Arrivals Hall", "Expo Car Park",
                "Place de Belgique 1, Brussels", "Hotel Sablon", "Rue de Rollebeek 2, Brussels", "Info Desk", "Unknown"), texts(list));
        h.tap("MAP");
        View map = h.current().findViewById(PlacesMapFragment.containerId);
        assertEquals(Arrays.asList("Airport Shuttle Stop", "Expo Car Park", "Hotel Sablon"), texts(map));
        Fragment places = ((FragmentActivity) h.current()).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        places.onOptionsItemSelected(new RoboMenuItem(41));
        h.follow(1000, 10000);
        Activity filter = h.current();
        h.tap("Hotels");
        ((FragmentActivity) filter).getSupportFragmentManager().findFragmentById(R.id.contentbox1).onOptionsItemSelected(new RoboMenuItem(42));
        h.follow(1000, 10000);
        shadowOf(h.current()).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        h.follow(1000, 10000);
        assertEquals(Arrays.asList("Hotel Sablon", "Rue de Rollebeek 2, Brussels"), texts(list));
        assertEquals(Arrays.asList("Hotel Sablon"), texts(map));
        h.tap(findIn(map, "Hotel Sablon"));
        assertNotNull(h.screen(), h.findText("Rue de Rollebeek 2, Brussels"));
        assertTrue(h.screen(), h.screen().contains(MapDetailFragment.class.getName()));
    }

    /** Rule: with several categories chosen, a place in two of them shows once in the list and once on the map. */
    @Test
    public void placeInTwoChosenCategoriesShowsOnce() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        h.tapTile("Places");
        h.tap("MAP");
        Intent chosen = new Intent().putStringArrayListExtra("checkeditems", new ArrayList<>(Arrays.asList("Transport", "Parking")));
        ((FragmentActivity) h.current()).getSupportFragmentManager().findFragmentById(R.id.contentbox1)
                .onActivityResult(0, Activity.RESULT_OK, chosen);
        h.follow(1000, 10000);
        assertEquals(Arrays.asList("Airport Shuttle Stop", "Brussels Airport, Arrivals Hall", "Expo Car Park", "Place de Belgique 1, Brussels"),
                texts(h.current().findViewById(android.R.id.list)));
        // the map adds category by category in name order: Parking, then Transport without the car park again
        assertEquals(Arrays.asList("Expo Car Park", "Airport Shuttle Stop"), texts(h.current().findViewById(PlacesMapFragment.containerId)));
    }

    /** By link: a link to the Places tile with a category opens the places of that category. */
    @Test
    public void aCategoryLinkOpensThePlacesOfThatCategory() throws Exception {
        StartHarness first = StartHarness.launch(null).follow(3000, 60000);
        first.close();
        shadowOf(first.app).clearNextStartedActivities();
        StartHarness h = StartHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("loopdevents://launcherId:2762/groupId:7952")))
                .follow(3000, 60000);
        assertEquals(Arrays.asList("Hotel Sablon", "Rue de Rollebeek 2, Brussels"), texts(h.current().findViewById(android.R.id.list)));
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        StartHarness.visibleTexts(v, out);
        // the generated list cell shows a check box reading "Select"
        out.removeAll(java.util.Collections.singleton("Select"));
        return out;
    }

    private static View findIn(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findIn(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** From Brakeline (hall) to Torque Tools (upper floor): the route leads to the stairs, then on upstairs. */
    @Test
    public void routeAcrossFloors() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        h.tapTile("Floor Plan");
        h.tap("Route");
        pick(h, R.id.from, "Brakeline");
        pick(h, R.id.to, "Torque Tools");
        assertEquals("Brakeline", ((TextView) h.current().findViewById(R.id.start)).getText().toString());
        assertEquals("Torque Tools", ((TextView) h.current().findViewById(R.id.end)).getText().toString());
        h.tap(h.current().findViewById(R.id.navigate));
        // pin A on the booth; the arrow at the stairs names the floor the route goes on to
        assertEquals(1, ((ViewGroup) h.current().findViewById(R.id.routeacontainer)).getChildCount());
        View next = h.current().findViewById(R.id.routebcontainer);
        List<String> texts = new ArrayList<>();
        StartHarness.visibleTexts(next, texts);
        assertEquals(Arrays.asList("Upper Floor"), texts);
        h.tap("Upper Floor");
        // upstairs: the arrow where the route arrives names the hall, pin B on the booth
        texts.clear();
        StartHarness.visibleTexts(h.current().findViewById(R.id.routeacontainer), texts);
        assertEquals(Arrays.asList("Expo Hall"), texts);
        assertEquals(1, ((ViewGroup) h.current().findViewById(R.id.routebcontainer)).getChildCount());
        assertEquals("Torque Tools", ((TextView) h.current().findViewById(R.id.end)).getText().toString());
    }

    /** Rule: no route without both ends, nor to a booth whose nearest routing point no path reaches. */
    @Test
    public void routeThatCannotBeFoundIsSaid() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        h.tapTile("Floor Plan");
        h.tap("Route");
        pick(h, R.id.to, "Torque Tools");
        h.tap(h.current().findViewById(R.id.navigate));
        assertEquals(NO_ROUTE, alertMessage());
        ShadowAlertDialog.reset();
        pick(h, R.id.from, "Lube Corner");
        h.tap(h.current().findViewById(R.id.navigate));
        assertEquals(NO_ROUTE, alertMessage());
        assertEquals(0, ((ViewGroup) h.current().findViewById(R.id.routebcontainer)).getChildCount());
    }

    /** Rule (IndoorRouter): the shortest way over the event's paths, across floors; none to an unlinked point or to the start. */
    @Test
    public void indoorRouterTakesTheShortestWayAcrossFloors() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        final boolean[] ready = {false};
        IndoorRouter router = new IndoorRouter("4601", "1001");
        router.load(h.current(), new IndoorRouter.OnRouteReadyListener() {
            @Override
            public void onReady() {
                ready[0] = true;
            }
        });
        for (int i = 0; i < 100 && !ready[0]; i++) {
            h.follow(50, 100);
        }
        IndoorRouter.RoutePoint start = new IndoorRouter.RoutePoint("7701", "4601", "120", "100");
        router.computeShortestPaths(start);
        List<String> ids = new ArrayList<>();
        for (IndoorRouter.RoutePoint p : router.pathTo(new IndoorRouter.RoutePoint("7705", "4602", "400", "320"))) {
            ids.add(p.id + "@" + p.mapId);
        }
        // via the hall centre (255 + 375) rather than the direct corridor (900), then up the stairs
        assertEquals(Arrays.asList("7701@4601", "7702@4601", "7703@4601", "7704@4602", "7705@4602"), ids);
        assertNull(router.pathTo(new IndoorRouter.RoutePoint("7706", "4601", "60", "560")));
        assertNull(router.pathTo(start));
    }

    private static final String NO_ROUTE = "No route could be found between these two places.";

    private static String alertMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Picks a route end in the location picker; the picker's result goes back to the plan. */
    private static void pick(StartHarness h, int field, String name) throws Exception {
        Activity plan = h.current();
        h.tap(plan.findViewById(field));
        Activity picker = h.current();
        h.tap(name);
        shadowOf(plan).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        h.follow(500, 5000);
    }

    /** Taps the floor plan at a point given in map units (the map row's width and height). */
    private static void tapMap(StartHarness h, float x, float y) throws Exception {
        ImageViewTouch plan = h.current().findViewById(R.id.floorplan);
        float scale = 600f / plan.getDrawable().getIntrinsicHeight();
        float[] p = {x / scale, y / scale};
        plan.getImageViewMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        plan.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        plan.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        h.follow(1000, 10000);
    }
}
