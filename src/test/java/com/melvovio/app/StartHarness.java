package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.LoginChecker;
import com.melvovio.stub.server.EventServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part of starting the app under Robolectric, and no more: launches SplashPicker,
 * starts each activity and service the app asks for, idles the main looper (which delivers
 * broadcasts and posted work) while the app's background threads run, and describes the screen.
 */
public class StartHarness {

    private static EventServer server;

    public final Application app;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    public final List<Intent> startedServices = new ArrayList<>();
    /** For an activity started for a result: the activity that asked and the intent it used. */
    private final Map<Activity, Object[]> requesters = new HashMap<>();
    private final List<Activity> destroyed = new ArrayList<>();

    private StartHarness() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the server stand-in once per test JVM. */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            server = EventServer.startDefault();
        }
    }

    /** The running server stand-in, for tests that look at or change what it keeps. */
    public static EventServer server() {
        return server;
    }

    /** Launches the LAUNCHER activity with the given intent (null: a plain start). */
    public static StartHarness launch(Intent intent) throws Exception {
        if (System.getenv("HARNESS_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        startServer();
        StartHarness h = new StartHarness();
        Intent start = intent != null ? intent : new Intent(Intent.ACTION_MAIN);
        h.start(SplashPicker.class, start);
        return h;
    }

    @SuppressWarnings("unchecked")
    private void start(Class<? extends Activity> type, Intent intent) {
        if (System.getenv("HARNESS_LOG") != null) {
            System.out.println("harness: start " + type.getName() + " " + intent.getExtras());
        }
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Follows the app until it is quiet for quietMs, or until timeoutMs. */
    @SuppressWarnings("unchecked")
    public StartHarness follow(long quietMs, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            // time passes on the main thread too: delayed work and frames (layout) run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                // a system screen (e.g. the permission dialog): the user has not answered it
                System.out.println("harness: system activity " + next.getAction());
            } else if (next != null) {
                Activity requester = requesterOf(next);
                start((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
                if (requester != null) {
                    requesters.put(activities.get(activities.size() - 1).get(), new Object[] {requester, next});
                }
                busy = true;
            }
            busy |= closeFinished();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startedServices.add(service);
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, service).create();
                    services.put(type, controller);
                }
                controller.withIntent(service).startCommand(0, startedServices.size());
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= quietMs) {
                break;
            }
            Thread.sleep(20);
        }
        return this;
    }

    private Activity requesterOf(Intent started) {
        // Robolectric keeps one list for all activities: the one that asked is the top one still running
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            ShadowActivity.IntentForResult asked = shadowOf(c.get()).peekNextStartedActivityForResult();
            if (asked != null && asked.intent == started && !destroyed.contains(c.get())) {
                shadowOf(c.get()).getNextStartedActivityForResult();
                return c.get();
            }
        }
        return null;
    }

    /** As the system does: a finished activity hands its result to the one that asked, and is destroyed. */
    private boolean closeFinished() {
        boolean closed = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            Activity a = c.get();
            if (a.isFinishing() && !destroyed.contains(a)) {
                destroyed.add(a);
                Object[] asked = requesters.remove(a);
                c.pause().stop().destroy();
                if (asked != null && !((Activity) asked[0]).isFinishing()) {
                    shadowOf((Activity) asked[0]).receiveResult((Intent) asked[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                closed = true;
            }
        }
        return closed;
    }

    /** The system's part when the user leaves the app: every screen still there is destroyed. */
    public void close() {
        for (ActivityController<? extends Activity> c : activities) {
            if (!destroyed.contains(c.get())) {
                destroyed.add(c.get());
                c.pause().stop().destroy();
            }
        }
    }

    /** The activity on top: the last one started that has not finished. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing()) {
                return a;
            }
        }
        return null;
    }

    /** The activity, its fragments and the texts a user sees. */
    public String screen() {
        Activity a = current();
        if (a == null) {
            return "(no activity)";
        }
        StringBuilder sb = new StringBuilder("activity: ").append(a.getClass().getName());
        if (a instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                sb.append("\nfragment: ").append(f.getClass().getName());
            }
        }
        List<String> texts = new ArrayList<>();
        visibleTexts(a.getWindow().getDecorView(), texts);
        for (String t : texts) {
            sb.append("\ntext: ").append(t);
        }
        return sb.toString();
    }

    /** The visible view whose text is the given one, searched on the current screen. */
    public View findText(String text) {
        return findText(current().getWindow().getDecorView(), text);
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing the text as a user would: a list or grid row, or the clickable view. */
    public StartHarness tap(String text) throws Exception {
        View v = findText(text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on screen:\n" + screen());
        }
        return tap(v);
    }

    public StartHarness tap(View v) throws Exception {
        // the touch goes to the innermost clickable view; a row of a list or grid without one is an item click
        View child = v;
        for (View target = v; ; child = target, target = (View) target.getParent()) {
            if (target instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                break;
            }
            if (target.isClickable()) {
                target.performClick();
                break;
            }
            if (!(target.getParent() instanceof View)) {
                break;
            }
        }
        return follow(1000, 20000);
    }

    /** Taps the home tile with the title, on any page of the home screen (grids lay out only what fits). */
    public StartHarness tapTile(String title) throws Exception {
        List<ViewPager> pagers = new ArrayList<>();
        find(current().getWindow().getDecorView(), ViewPager.class, pagers);
        int pages = pagers.isEmpty() ? 1 : pagers.get(0).getAdapter().getCount();
        for (int page = 0; page < pages; page++) {
            if (!pagers.isEmpty()) {
                pagers.get(0).setCurrentItem(page, false);
                follow(200, 5000);
            }
            List<AdapterView> lists = new ArrayList<>();
            find(current().getWindow().getDecorView(), AdapterView.class, lists);
            for (AdapterView<?> list : lists) {
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    View tile = list.getAdapter().getView(i, null, list);
                    List<String> texts = new ArrayList<>();
                    visibleTexts(tile, texts);
                    if (texts.contains(title)) {
                        if (tile.isClickable()) {
                            tile.performClick();
                        } else {
                            list.performItemClick(tile, i, list.getItemIdAtPosition(i));
                        }
                        return follow(1000, 20000);
                    }
                }
            }
        }
        throw new AssertionError("no tile " + title + "\n" + screen());
    }

    private static <T> void find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** Types into the field with the id. */
    public StartHarness type(int id, String text) {
        ((TextView) current().findViewById(id)).setText(text);
        return this;
    }

    public StartHarness back() throws Exception {
        current().onBackPressed();
        return follow(1000, 20000);
    }

    /** The system's part when the screen on top has finished: the one below it resumes. */
    public StartHarness resumed() throws Exception {
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() == current()) {
                c.pause().resume();
            }
        }
        return follow(1000, 20000);
    }

    /** Starts the app with the user logged in, as the login screen leaves it. */
    public static StartHarness launchLoggedIn(String userId, String registrantId, String attendeeId, String login, String passHash) throws Exception {
        StartHarness h = launch(null).follow(3000, 60000);
        LoginChecker.getLoginPreferences(h.app).edit().putString("userid", userId)
                .putString("userregistrantid", registrantId).putString("attendeeid", attendeeId).commit();
        LoginChecker.saveLogin(h.app, login, passHash);
        return h;
    }

    /** The first text field in the view's tree, or null. */
    public static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void visibleTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                visibleTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
