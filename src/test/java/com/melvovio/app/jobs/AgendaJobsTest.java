package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.utils.AlarmBroadcastReceiver;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.stub.server.AgendaEndpoints;
import com.melvovio.app.modules.agenda.AgendaTypes;
import com.melvovio.app.modules.eventtimeline.SessionDetailFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Programme jobs (issue 5): agenda, session detail, my agenda, personal programme, reminders, favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AgendaJobsTest {

    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Taps the home-screen tile with the title, on whichever grid page it is (the grid lays out only what fits). */
    private static void tapTile(StartHarness h, String title) throws Exception {
        List<GridView> grids = new ArrayList<>();
        findGrids(h.current().getWindow().getDecorView(), grids);
        for (GridView grid : grids) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View tile = grid.getAdapter().getView(i, null, grid);
                List<String> texts = new ArrayList<>();
                StartHarness.visibleTexts(tile, texts);
                if (texts.contains(title)) {
                    tile.performClick();
                    h.follow(1000, 20000);
                    return;
                }
            }
        }
        h.tap(title);
    }

    private static void findGrids(View v, List<GridView> out) {
        if (v instanceof GridView) {
            out.add((GridView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                findGrids(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** J11: the Sessions tile lists the day's sessions; a tap opens the session's detail. */
    @Test
    public void browseAgendaAndOpenSession() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        tapTile(h, "Sessions");
        System.out.println("=== agenda ===\n" + h.screen());
        assertTrue(((android.support.v4.app.FragmentActivity) h.current()).getSupportFragmentManager().getFragments().get(0) instanceof AgendaTypes);
        assertNotNull(h.findText("9:00 AM - 10:00 AM"));
        h.tap("Opening Keynote");
        System.out.println("=== detail ===\n" + h.screen());
        assertTrue(((android.support.v4.app.FragmentActivity) h.current()).getSupportFragmentManager().getFragments().get(0) instanceof SessionDetailFragment);
        assertNotNull(h.findText("Where the aftermarket is heading in 2027."));
        assertNotNull(h.findText("Ada Okafor"));
        assertNotNull(h.findText("Main Hall"));
    }

    /** Starts the app and logs Lena (user 7101, registrant 5101) in, as the login screen leaves it. */
    private static StartHarness startLoggedIn() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000);
        LoginChecker.getLoginPreferences(h.app).edit().putString("userid", "7101")
                .putString("userregistrantid", "5101").putString("attendeeid", "4101").commit();
        LoginChecker.saveLogin(h.app, "lena.vogt@brakeline.example", "a90bc9bd86fea4278db226a3eb67a278453e718f");
        return h;
    }

    private static JsonArray table(String name) {
        return AgendaEndpoints.table(StartHarness.server(), name);
    }

    /** The session ids of a table's rows whose column has the value. */
    private static List<String> ids(String name, String column, String value, String idColumn) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : table(name)) {
            if (value.equals(e.getAsJsonObject().get(column).getAsString())) {
                out.add(e.getAsJsonObject().get(idColumn).getAsString());
            }
        }
        return out;
    }

    private static void removeWhere(String name, String column, String value) {
        JsonArray rows = table(name);
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (value.equals(rows.get(i).getAsJsonObject().get(column).getAsString())) {
                rows.remove(i);
            }
        }
    }

    /** Taps the star of the agenda row showing the session name. */
    private static void tapStar(StartHarness h, String name) throws Exception {
        View row = h.findText(name);
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        h.tap(row.findViewById(R.id.image_view_star_my_agenda));
    }

    private static void confirmDialog(StartHarness h) throws Exception {
        h.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_positive));
    }

    /** J12: the star adds a session to My agenda on the server; a parallel one replaces it (when the event says so); a second tap removes it. */
}
