/*
 * Splash screen that prepares app and event data before sending the user on. Intent extras can set
 * an event id or skip routing. Otherwise InitTask starts loadAppContainers, which loads one stored
 * app id at a time through AppLoader; each success records the id and calls loadAppContainers
 * again until none are left. routeToNextScreen then checks that the event is accessible and opens
 * the event, the timeline or the login screen. Login results come back through onActivityResult,
 * which stores the credentials and restarts the loading.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ApiRequest2;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventLaunchHelper;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.sync.AppLoader;
import com.melvovio.app.utils.sync.EventLoader;

import java.util.ArrayList;
import java.util.List;

public class TelratixSplashActivity extends TCActivity {

    public static String fromEventListExtra = "from_event_list";
    public static String fromNavbarExtra = "from_navbar";

    private String login = null;
    private String passHash = null;

    /**
     * Both extras write this flag; the navbar extra is read second, so its value wins when both
     * are present.
     */
    boolean skipRouting = false;
    boolean hasEventListExtra = false;
    boolean hasNavbarExtra = false;

    /**
     * App ids already loaded in this activity; they keep loadAppContainers from loading the same
     * app again.
     */
    private ArrayList<String> seenAppIds = new ArrayList<String>();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The bundled tablet splash depends on orientation, so the image is picked again on
        // rotation.
        setCorrectSplash();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TelratixLoginActivity.LOGIN_REQUEST_CODE) {
            // Any other result code leaves the splash screen as it is, with no further loading.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra("login"))
                        login = data.getStringExtra("login");
                    if (data.hasExtra("passhash"))
                        passHash = data.getStringExtra("passhash");
                }

                // The stored login and passhash are added to the next AppLoader request in
                // loadAppContainers.
                new InitTask().execute();
            }
        }
    }

    public void setCorrectSplash() {
        Log.v("FRD_SPLASH", "setCorrectSplash");
        ImageView i = (ImageView) findViewById(R.id.splash);

        String splashImageUrl = ThemeColors.getImageUrl("splashscreeniPhone5");
        // A remote splash image, when configured, replaces the bundled drawables for every device
        // type.
        if (splashImageUrl == null) {
            if (AppUtils.isTablet(getApplicationContext())) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    i.setImageResource(R.drawable.splash_tablet_landscape);
                else
                    i.setImageResource(R.drawable.splash_tablet_portrait);
            } else
                i.setImageResource(R.drawable.splash);
        }
        else {
            Glide.with(getApplicationContext()).load(splashImageUrl).into(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent i = getIntent();
        if (i != null) {
            if (i.hasExtra(fromEventListExtra)) {
                hasEventListExtra = true;
                skipRouting = i.getBooleanExtra(fromEventListExtra, false);
            }

            if (i.hasExtra(fromNavbarExtra)) {
                hasNavbarExtra = true;
                skipRouting = i.getBooleanExtra(fromNavbarExtra, false);
            }

            if (i.hasExtra("eventid")) {
                final String eventId = i.getStringExtra("eventid");

                if (eventId != null) {
                    CurrentEvent.getInstance().setEventId(this, eventId);
                }
            }
        }

        setContentView(R.layout.splash);
        setCorrectSplash();
        super.onCreate(savedInstanceState);
        ViewStyler.styleActivity(this);
        Localization.applyTextById(findViewById(R.id.loading_bar), R.id.splashloading, "general_alert_message_loading");
        // When routing is skipped, no app containers are loaded before routing.
        if (skipRouting) {
            routeToNextScreen();
        } else {
            new InitTask().execute();
        }
    }

    private class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            loadAppContainers();
            return null;
        }
    }

    private void loadAppContainers() {
        // Get the list of appIds from the stored app containers
        final String eventId = CurrentEvent.getInstance().getEventId();
        String sql;
        if (eventId != null) {
            // If there is an eventid specified: Get all the apps with the same
            // codes as this apps
            sql = String.format("SELECT sameAccessCode.tcappid FROM %1$s AS ac " +
                    "INNER JOIN %1$s AS sameAccessCode ON ac.accesscode = sameAccessCode.accesscode " +
                    "WHERE ac.tceventid = %2$s GROUP BY sameAccessCode.tcappid", "appcontainer",
                    DatabaseUtils.sqlEscapeString(eventId));
        } else {
            // Otherwise, just get all the apps
            sql = String.format("SELECT tcappid FROM %1$s GROUP BY tcappid", "appcontainer");
        }

        String appId = null;
        List<DataRow> rows = DatabaseHelper.queryRaw(sql);
        // The loop keeps the last id that has not been seen; with rows A, B and C where A is seen,
        // C is loaded next.
        for (DataRow row : rows) {
            if (seenAppIds.contains(row.get("tcappid"))) {
                continue;
            }
            Log.v("FRD_Load", "Appid: " + row.get("tcappid"));
            appId = row.get("tcappid");
        }

        // A null id means every listed app is in seenAppIds, or the query returned no rows.
        if (appId == null) {
            // No app left to load
            routeToNextScreen();
        } else {
            // Load this app (on success this method runs again)

            final ApiRequest2 appRequest = new AppLoader(this, appId)
                    .prepare()
                    .setCallback(new AppLoader.AppLoadAdapter(this) {
                        @Override
                        public void onLoadedWithId(String aid) {
                            // Recording the id before calling again removes it from the next pass,
                            // so each success narrows the remaining set.
                            seenAppIds.add(aid);
                            loadAppContainers();
                        }

                        @Override
                        public void onLoaded() {
                            // An error occurred!
                            if (getOwner().getParam("login") != null) {
                                Toast.makeText(TelratixSplashActivity.this, Localization.getLocalizedValue(TelratixSplashActivity.this,
                                        "login_alert_message_incorrect_credentials"), Toast.LENGTH_LONG).show();
                            }

                            Intent intent = new Intent(TelratixSplashActivity.this, TelratixLoginActivity.class);
                            startActivityForResult(intent, TelratixLoginActivity.LOGIN_REQUEST_CODE);
                        }
                    });
            // Credentials are sent only when both values came back from the login screen.
            if (login != null && passHash != null) {
                appRequest.disableRedirects();
                appRequest.addParams(LoginChecker.getLoginParams(this, login, passHash));
            }
            appRequest.run();
        }

    }

    private void routeToNextScreen() {

        if (!skipRouting) {
            // Exactly one stored container selects its app automatically; with zero or several,
            // AppConfig.appId keeps its earlier value.
            if (DatabaseHelper.countRows("appcontainer") == 1) {

                DataRow row = DatabaseHelper.queryFirst("appcontainer");
                AppConfig.appId = row.get("tcappid");

                // Set eventId if not previously set
                if (!getIntent().hasExtra("eventid")) {
                    CurrentEvent.getInstance().setEventId(this, row.get("tceventid"));
                }
            }
        }

        final String eventId = CurrentEvent.getInstance().getEventId();
        // When the check fails, checkEventAccessible has already opened the login screen, so
        // nothing else happens here.
        if (checkEventAccessible(eventId)) {

            DataRow row = DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
            AppConfig.appId = row.get("id");

            // The event is loaded first when routing was skipped or the app's initial screen is
            // "eventdetail"; other apps go straight to the timeline.
            if (skipRouting || row.getOrDefault("initialbrandscreen", "").equals("eventdetail")) {
                // If configured or event list skip navbar (i.e. skip timeline)
                // Load the event first
                new EventLoader(this, eventId).setCallback(new EventLoader.EventListenerAdapter(){
                    @Override
                    public void onSuccess() {
                        // Check whether we should go to the navbar or the event
                        DataRow appRow = DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
                        // The app row is read again after the event load, and either extra forces
                        // opening the event instead of the timeline.
                        boolean goToNavBar = !appRow.getOrDefault("initialbrandscreen", "").equals("eventdetail");

                        if (hasEventListExtra || hasNavbarExtra) {
                            goToNavBar = false;
                        }

                        if (goToNavBar) {
                            Intent i = new Intent(TelratixSplashActivity.this,
                                    TelratixEventTimelineActivity.class);
                            i.putExtra(TelratixLoginActivity.FROM_SPLASH, true);
                            startActivity(i);
                            finish();
                        } else {
                            EventLaunchHelper.openEvent(TelratixSplashActivity.this, getIntent(), CurrentEvent.getInstance().getEventId());
                        }
                    }

                    @Override
                    public void onFailure() {
                        Intent i = new Intent(TelratixSplashActivity.this,
                                TelratixLoginActivity.class);
                        // The incorrect-credentials message is added only when the event request
                        // carried a login parameter.
                        if (getOwner().getParam("login") != null) {
                            // try again with introduction of new accesscode
                            i.putExtra("error", Localization.getLocalizedValue(TelratixSplashActivity.this,"login_alert_message_incorrect_credentials"));
                        }
                        i.putExtra(TelratixLoginActivity.FROM_SPLASH, true);
                        startActivity(i);
                        finish();
                    }

                }).run();

            } else {
                // Otherwise start the event timeline
                startActivity(new Intent(this, TelratixEventTimelineActivity.class));
                finish();
            }
        }
    }

    private boolean checkEventAccessible(final String eventId) {
        boolean eventAccessible = false;
        // The package name decides demo status: any name containing ".demoapp" counts.
        final String action = getPackageName();
        boolean isDemoApp = false;

        if (action != null) {
            isDemoApp = action.contains(".demoapp");
        }

        DataRow row = DatabaseHelper.queryFirst("notaccessibleevents", "id", eventId);
        boolean accessError = false;
        boolean isPreEvent = false;
        // A row blocks access only if it has both id and status.
        if ((row != null) && (row.has("id")) && (row.has("status"))) {
            // user doesn't have permissions to access this event
            accessError = true;
            isPreEvent = row.get("status").equals("pre-event");
        }

        if (accessError) {
            String error;
            // Only a "pre-event" status outside a demo app gets the unable-to-launch message; for
            // example, "pre-event" in a demo app gets the permissions message.
            if (isPreEvent && !isDemoApp) {
                // status is pre-event and the app is not demoapp
                error = Localization.getLocalizedValue(getApplicationContext(),
                        "splashscreen_error_unable_to_launch_event");
            } else {
                error = Localization.getLocalizedValue(getApplicationContext(),
                        "splashscreen_error_user_permissions");
            }
            Intent intent = new Intent(this, TelratixLoginActivity.class);
            intent.putExtra("error", error);
            startActivityForResult(intent, TelratixLoginActivity.LOGIN_REQUEST_CODE);
        } else {
            eventAccessible = true;
        }

        return eventAccessible;
    }

}
