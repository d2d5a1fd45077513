/*
 * Base activity for the app's screens. It installs the toolbar as the action bar, locks phones to
 * portrait and starts the database helper. On resume it enforces a per-event session timeout.
 * Resumes spaced more than five minutes apart also refresh app and event data on background
 * threads. Timers live in a static map keyed by event id and shared by every activity instance.
 * Each user interaction calls checkSession, which moves the pending timeout task later, so the
 * timeout fires only after that much idle time.
 */
package com.melvovio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.loopdcontainer.TelratixLoginActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.sync.RegistrantDownloader;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.SyncResponseParser;
import com.melvovio.app.utils.timeout.TimeoutHelper;
import com.melvovio.app.views.SpinnerImagePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TCActivity extends AppCompatActivity {

    /**
     * Shared by all activities and keyed by event id. An event whose timeout works out to zero or
     * less is never stored here.
     */
    public static HashMap<String, SessionTimer> sessionTimers = new HashMap<String, SessionTimer>();
    /**
     * Per instance; 0 means this activity has not been resumed yet. It throttles the background
     * sync in onResume.
     */
    long lastCheckTime = 0;

    public Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.colouredtoolbar);
    }

    /**
     * The bar holding the screen title; callers make it tappable.
     */
    public View getHeaderView() {
        View toolbar = getToolbar();
        // without a toolbar of its own, the window's action bar holds the title
        return toolbar != null ? toolbar : findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    /**
     * Builds the navigation spinner pair from children of the view with id toolbar. That is a
     * different id from the colouredtoolbar that getToolbar uses.
     */
    public SpinnerImagePair createNavView() {

        Spinner nav = (Spinner) findViewById(R.id.toolbar).findViewById(R.id.spinner_nav);
        ImageView navIcon = (ImageView) findViewById(R.id.toolbar).findViewById(R.id.spinner_nav_icon);

        SpinnerImagePair spinnerImagePair = new SpinnerImagePair(nav, navIcon);

        return spinnerImagePair;

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar toolbar = getToolbar();

        // Layouts without a coloured toolbar keep whatever action bar the window already has.
        if (toolbar != null) {
            // Any throwable from setSupportActionBar is swallowed, so a layout whose window
            // already supplies an action bar still loads.
            try {
                setSupportActionBar(toolbar);
            } catch (Throwable t) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tablet boolean resource decides both slide-in mode and orientation: tablets may
        // rotate freely, phones are held in portrait.
        AppConfig.slideInEnabled = getResources().getBoolean(R.bool.tablet);
        if (AppConfig.slideInEnabled) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Called only for its effect; the returned instance is not kept.
        DatabaseHelper.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // AppConfig.slideInEnabled is static, so it is re-read on every resume to match this
        // activity's resources.
        AppConfig.slideInEnabled = getResources().getBoolean(R.bool.tablet);

        // The session check runs before the sync throttle, so it happens on every resume.
        checkSession();

        long currentTime = System.currentTimeMillis();

        // On the first resume the mark is set five minutes ahead. For example, a first resume at
        // t=0 stores 300000, so the difference stays at or below 300000 until a resume after
        // t=600000, about ten minutes later.
        if (lastCheckTime == 0) {
            lastCheckTime = currentTime + 300000;
        }

        // After the first sync, later resumes trigger another only once more than 300000 ms (five
        // minutes) have passed since the last one.
        if (currentTime - lastCheckTime > 300000) {
            lastCheckTime = currentTime;
            // Refreshes app data, then the current event's data if one is selected, then downloads
            // registrants.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String eventId = CurrentEvent.getInstance().getEventId();
                    SyncResponseParser rp;
                    final List<NameValuePair> attrs = new ArrayList<NameValuePair>();

                    attrs.add(new BasicNameValuePair("appid", AppConfig.appId));
                    attrs.add(new BasicNameValuePair("bundleid", getPackageName()));
                    attrs.add(new BasicNameValuePair("lang", DeviceUtils.getLanguage(TCActivity.this, eventId)));

                    // Reads the app row's stored timestamp to send with the app request.
                    BasicNameValuePair timestampParam = new BasicNameValuePair("timestamp", DatabaseHelper.queryFirst("app", "id", AppConfig.appId).getValue("timestamp"));
                    attrs.add(timestampParam);


                    attrs.addAll(LoginChecker.getSessionParams(TCActivity.this));

                    String pkg = getPackageName();
                    //demo apps request their data with the pre-event status
                    if (pkg != null && pkg.contains(".demoapp")) {
                        attrs.add(new BasicNameValuePair("status", "pre-event"));
                    }

                    rp = new SyncResponseParser(TCActivity.this);
                    // The parsed app response may update the stored app timestamp, which is why
                    // the event request re-reads it below.
                    rp.parseLogin(ApiClient.request("getApp", attrs, TCActivity.this, true), true);
                    if (eventId != null) {
                        attrs.add(new BasicNameValuePair("eventid", eventId));
                        // Replaces the earlier timestamp pair in place with the freshly stored app
                        // timestamp. indexOf finds it because the same pair object was added to
                        // the list.
                        attrs.set(attrs.indexOf(timestampParam), new BasicNameValuePair("timestamp", DatabaseHelper.queryFirst("app", "id", AppConfig.appId).getValue("timestamp")));
                        // Appended as a second timestamp pair, so the event request carries the
                        // app timestamp first and the event timestamp after it.
                        attrs.add(new BasicNameValuePair("timestamp", DatabaseHelper.queryFirst("events", "id", eventId).getValue("timestamp")));
                        rp.parseEventSync(ApiClient.request("getEvent", attrs, TCActivity.this, true), eventId, false);
                    }

                    // Runs even when no event is selected, with a null event id in that case.
                    RegistrantDownloader.download(getApplicationContext(), eventId);
                }
            }).start();
            // Repeats the same app and event requests on its own thread, without the registrant
            // download.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String eventId = CurrentEvent.getInstance().getEventId();
                    SyncResponseParser rp;
                    final List<NameValuePair> attrs = new ArrayList<NameValuePair>();

                    attrs.add(new BasicNameValuePair("appid", AppConfig.appId));
                    attrs.add(new BasicNameValuePair("bundleid", getPackageName()));
                    attrs.add(new BasicNameValuePair("lang", DeviceUtils.getLanguage(TCActivity.this, eventId)));

                    BasicNameValuePair timestampParam = new BasicNameValuePair("timestamp", DatabaseHelper.queryFirst("app", "id", AppConfig.appId).getValue("timestamp"));
                    attrs.add(timestampParam);

                    attrs.addAll(LoginChecker.getSessionParams(TCActivity.this));

                    String pkg = getPackageName();
                    //demo apps request their data with the pre-event status
                    if (pkg != null && pkg.contains(".demoapp")) {
                        attrs.add(new BasicNameValuePair("status", "pre-event"));
                    }

                    rp = new SyncResponseParser(TCActivity.this);
                    rp.parseLogin(ApiClient.request("getApp", attrs, TCActivity.this, true), true);
                    if (eventId != null) {
                        attrs.add(new BasicNameValuePair("eventid", eventId));
                        attrs.set(attrs.indexOf(timestampParam), new BasicNameValuePair("timestamp", DatabaseHelper.queryFirst("app", "id", AppConfig.appId).getValue("timestamp")));
                        attrs.add(new BasicNameValuePair("timestamp", DatabaseHelper.queryFirst("events", "id", eventId).getValue("timestamp")));
                        rp.parseEventSync(ApiClient.request("getEvent", attrs, TCActivity.this, true), eventId, false);
                    }
                }
            }).start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // An intent carrying the isChildActivity extra skips going back here. In both
                // cases the item is still passed to the superclass.
                if (!getIntent().hasExtra("isChildActivity"))
                    onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles a pending timeout logout and restarts the session timeout timer
     * for the current event while the user is logged in.
     */
    public void checkSession() {
        final String eventId = CurrentEvent.getInstance().getEventId();

        // Login screens are excluded, so they are never finished by a pending timeout and never
        // start a timer.
        if (eventId != null && !(this instanceof Login) && !(this instanceof TelratixLoginActivity)) {
            Log.v("FRD_TIMEOUT", getLocalClassName());
            //check for timeout logout
            if (PrefsHelper.TimeoutLogoutStore.isTimeoutLogout(this, eventId)) {
                // The flag is cleared first, so a pending timeout logout is handled only once per
                // event.
                PrefsHelper.TimeoutLogoutStore.setTimeoutLogout(this, eventId, false);
                // A launcher reopens the splash picker in place. Any other screen returns result
                // code 415 to its caller and closes.
                if (this instanceof BaseLauncher) {
                    ((BaseLauncher) this).openSplashPicker((Intent) null);
                } else if (this instanceof Activity) {
                    setResult(415);
                    finish();
                }
            }
            //create new sessiontimer if timer is not created for this event
            if (!sessionTimers.containsKey(eventId)) {
                // The constructor reads the event's timeout from the database. An event with zero
                // timeout is never stored, so it gets a new timer and a new query on every call.
                final SessionTimer newSessionTimer = new SessionTimer(this, eventId);
                if (newSessionTimer.timeoutMillis > 0) //don't save timeout timer if the timeout value is 0
                    sessionTimers.put(eventId, newSessionTimer);
            }
            //keep reseting timer while user interacts with the app as long as user is logged in
            if (sessionTimers.containsKey(eventId)) {
                if (LoginChecker.isLoggedIn(this, eventId)) {
                    final SessionTimer sessionTimer = sessionTimers.get(eventId);
                    if (sessionTimer != null) {
                        final Handler handler = sessionTimer.getHandler();
                        if (handler != null) {
                            final Runnable timeoutTask = sessionTimer.getTimeoutTask();
                            // Removing the pending task before posting it again means each
                            // interaction pushes the timeout a full period later instead of
                            // stacking tasks.
                            handler.removeCallbacks(timeoutTask);
                            if (timeoutTask != null) {
                                // For example, a setting of "15" minutes becomes 900000 ms, so the
                                // task runs 15 idle minutes after the last interaction.
                                int time = sessionTimer.getTimeoutMillis();
                                if (time != 0)//0 means no timeout lougout
                                    handler.postDelayed(timeoutTask, time);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the pending timeout task for the current event. The timer stays in the map, so the
     * next checkSession posts it again.
     */
    public void cancelSessionTimer() {
        final String eventId = CurrentEvent.getInstance().getEventId();
        if (sessionTimers.containsKey(eventId)) {
            final SessionTimer sessionTimer = sessionTimers.get(eventId);
            if (sessionTimer != null) {
                final Handler handler = sessionTimer.getHandler();
                if (handler != null) {
                    handler.removeCallbacks(sessionTimer.getTimeoutTask());
                }
            }
        }
    }

    @Override
    public void onUserInteraction() {
        // Runs on every touch, key or trackball event dispatched to this activity.
        checkSession();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Holds one event's timeout length along with the handler and task used to schedule it.
     */
    private class SessionTimer {
        private Handler handler;
        private Runnable timeoutTask; //needs to be same object or removeCallbacks does not work
        /**
         * Stays 0 when reading or parsing the setting throws. A value above 35791 minutes
         * overflows int and can turn negative, so it is not stored either.
         */
        private int timeoutMillis;
        private TCActivity activity;
        private String eventId;

        public int getTimeoutMillis() {
            return timeoutMillis;
        }

        public Handler getHandler() {
            return handler;
        }

        public Runnable getTimeoutTask() {
            return timeoutTask;
        }

        /**
         * The handler is created on the calling thread; calls come from onResume and
         * onUserInteraction.
         */
        public SessionTimer(final TCActivity activity, final String eventId) {
            this.activity = activity;
            this.eventId = eventId;

            // Timeout is stored in minutes per event in loginsettings, with "0" as the default
            // when the column is missing.
            DataRow loginSettings = DatabaseHelper.queryFirst("loginsettings", "eventid", eventId);
            try {
                String timeout = loginSettings.getString("timeout", "0");
                timeoutMillis = Integer.parseInt(timeout) * 1000 * 60; //convert from minutes to milliseconds
            } catch (Exception e) {
                e.printStackTrace();
            }
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // Cancellation uses the event that is current when the task runs, which may
                    // differ from this timer's eventId.
                    TCActivity.this.cancelSessionTimer();
                    TimeoutHelper.resetTimeout(activity, eventId);
                }
            };

            // The callback consumes plain messages, while runnables posted with postDelayed still
            // run on this handler.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    return true;
                }
            });

        }
    }
}
