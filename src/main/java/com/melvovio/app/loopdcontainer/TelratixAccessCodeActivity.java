/*
 * Lets the user enter or scan an access code, looks it up with a GET request to the global service
 * and, when the reply is a non-empty JSON array, opens the matching container app. The stored rows
 * for that code are replaced, the current app and event are set, appearance and theme images are
 * fetched, and then the splash activity starts. onResume picks one of two layouts depending on
 * whether any recent events are stored. setupLayout then wires the buttons, the horizontal
 * recent-events list with its edit mode, any code or event id passed in the launching intent, and
 * the update banner. While a request runs, the OK button shows progress and the window ignores
 * touches; hideProgress undoes both.
 */
package com.melvovio.app.loopdcontainer;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ApiRequest2;
import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.StartupTask;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.UpdateStateHelper;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.DownloadListener;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.locale.LocalizationSync;
import com.melvovio.app.views.loopdcontainer.TelratixContainerButton;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelratixAccessCodeActivity extends TCActivity {
    private TelratixContainerButton okButton;
    private boolean hasRecentEvents;
    private RecyclerView recentEventsList;
    private List<DataRow> recentEvents;
    private EventCardAdapter recentEventsAdapter;
    private TextView updateTextView;
    private Button updateButton;
    private LinearLayout updateBox;
    private TelratixContainerButton qrButton;
    private UploadReceiver updateReceiver;

    /**
     * Reloads events from the database after the adapter reports a deletion and hands the fresh
     * list to the adapter. It hides the whole recent-events section once no events remain and
     * shows it again otherwise.
     */
    private class EventsReloadListener implements EventCardAdapter.EventDeleteListener {

        @Override
        public void onEventDeleted() {
            recentEvents = loadRecentEvents();
            recentEventsAdapter.setEvents(recentEvents);
            recentEventsAdapter.notifyDataSetChanged();
            if (recentEvents.size() == 0) {
                findViewById(R.id.recent_events_wrapper).setVisibility(View.GONE);
            } else {
                findViewById(R.id.recent_events_wrapper).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here so the same instance is registered in onResume and unregistered in
        // onPause; unregisterReceiver needs the identical object that was registered.
        updateReceiver = new UploadReceiver();
        new StartupTask(this).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The layout is rebuilt on every resume rather than once in onCreate, so the layout choice
        // and list contents follow events added or deleted while the activity was in the
        // background.
        recentEvents = loadRecentEvents();
        hasRecentEvents = recentEvents.size() > 0;

        if (hasRecentEvents) {
            setContentView(R.layout.layout_telratix_login_with_content);
        } else {
            setContentView(R.layout.layout_telratix_login);
        }

        // Must run after setContentView, because every findViewById in setupLayout looks in the
        // layout just inflated.
        setupLayout();

        // Broadcasts with the "appUpdate" action re-check the update banner for as long as the
        // activity stays in the foreground.
        IntentFilter updateFilter = new IntentFilter("appUpdate");
        registerReceiver(updateReceiver, updateFilter);
    }

    /**
     * Returns only events flagged as coming from the get-event call, one row per event id, ordered
     * by start date and then by name; the size of this list decides which layout onResume uses.
     */
    private List<DataRow> loadRecentEvents() {
        String sql = "SELECT "
                + "events.* "
                + "FROM events "
                + "WHERE events.datafromgeteventcall = '1' "
                + "GROUP BY events.id "
                + "ORDER BY events.datefrom ASC, events.name ASC";
        return DatabaseHelper.queryRaw(sql);
    }

    public void setupLayout() {
        TextView tv = (TextView) findViewById(R.id.access_code_label);
        Localization.applyText(tv, "homescreen_label_access_code");

        tv = (TextView) findViewById(R.id.access_code_or);
        Localization.applyText(tv, "homescreen_label_or");

        TelratixContainerButton b = (TelratixContainerButton) findViewById(R.id.access_code_ok);
        Localization.applyButtonText(b, "homescreen_action_go");

        tv = (TextView) findViewById(R.id.access_code_lost);
        Localization.applyText(tv, "homescreen_action_lost_access_code");
        // The scanner is started for a result with the shared request code; the scanned code comes
        // back through onActivityResult.
        qrButton = (TelratixContainerButton) findViewById(R.id.access_code_qr);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), TelratixScanAccessCodeActivity.class);
                startActivityForResult(i, AccessCodeFragment.scanRequestCode);
            }
        });

        // With recent events the QR button becomes an icon without text; without them it keeps a
        // localized text label instead.
        if (hasRecentEvents) {
            qrButton.setText(null);
            qrButton.setImageResource(R.drawable.qr_scan);
            tv = (TextView) findViewById(R.id.access_code_recent_events);
            Localization.applyText(tv, "homescreen_label_recent_events");
        } else {
            TelratixContainerButton button = (TelratixContainerButton) findViewById(R.id.access_code_qr);
            Localization.applyButtonText(button, "homescreen_action_scan_code");
        }

        findViewById(R.id.access_code_lost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLostAccessCode();
            }
        });

        okButton = (TelratixContainerButton) findViewById(R.id.access_code_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAccessCode();
            }
        });

        if (hasRecentEvents) {
            recentEventsList = (RecyclerView) findViewById(R.id.recyclerView);
            recentEventsList.setHasFixedSize(true);
            // Cards scroll sideways, and the false flag keeps the normal left-to-right order.
            RecyclerView.LayoutManager recentEventsListLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recentEventsList.setLayoutManager(recentEventsListLayoutManager);
            recentEventsAdapter = new EventCardAdapter(this, recentEvents, new EventsReloadListener());
            recentEventsList.setAdapter(recentEventsAdapter);
            // The scroll is skipped for an empty adapter, where there is no position to scroll to.
            if (recentEventsAdapter.getItemCount() > 0) {
                recentEventsList.scrollToPosition(recentEventsAdapter.getCurrentPosition());
            }

            // The done label starts hidden. The gear and done views swap visibility with each
            // other and switch the adapter's editing mode on or off.
            tv = (TextView)findViewById(R.id.access_code_recent_events_gear_done);
            tv.setVisibility(View.GONE);
            Localization.applyText(tv, "general_action_done");

            findViewById(R.id.access_code_recent_events_gear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.access_code_recent_events_gear_done).setVisibility(View.VISIBLE);
                    findViewById(R.id.access_code_recent_events_gear).setVisibility(View.GONE);
                    recentEventsAdapter.startEditing();
                }
            });
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.access_code_recent_events_gear).setVisibility(View.VISIBLE);
                    findViewById(R.id.access_code_recent_events_gear_done).setVisibility(View.GONE);
                    recentEventsAdapter.stopEditing();
                }
            });
        }

        // Each extra is removed after use. onResume calls setupLayout again with the same intent,
        // so a kept extra would resubmit the code or reopen the event on every resume.
        Intent intent = getIntent();
        if (intent.hasExtra("accessCode")) {
            String accessCode = intent.getStringExtra("accessCode");
            intent.removeExtra("accessCode");
            fillAccessCode(accessCode);
        }

        if (intent.hasExtra("openEventId")) {
            String openEventId = intent.getStringExtra("openEventId");
            EventLauncher.openEvent(this, openEventId);
            intent.removeExtra("openEventId");
        }

        updateTextView = (TextView) findViewById(R.id.text_view_update_text);
        ViewStyler.applyStyle(updateTextView);
        String updateText = Localization.getLocalizedValue(this, "update_app_label_update_available_android");
        updateTextView.setText(updateText);

        updateButton = (Button) findViewById(R.id.button_update_text);
        updateButton.setText(Localization.getLocalizedValue(this, "update_app_action_update"));

        updateBox = (LinearLayout) findViewById(R.id.linear_update_box);

        // Banner visibility is decided here on each setup and again by the receiver whenever an
        // update broadcast arrives.
        if (UpdateStateHelper.shouldNotifyAboutUpdate(this)) {
            updateBox.setVisibility(View.VISIBLE);
        } else {
            updateBox.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                String appId = context.getPackageName();
                // Tries the store app's market URI for this package first; if no activity can
                // handle it, it falls back to the store web page for the same package name.
                try {
                    Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
                    startActivity(activityIntent);
                } catch (ActivityNotFoundException anfe) {
                    Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
                    startActivity(activityIntent);
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the scanner request that carry the access-code extra are used; a
        // cancelled scan returning null data is ignored.
        if (requestCode == AccessCodeFragment.scanRequestCode) {
            if (data != null && data.hasExtra(AccessCodeFragment.accessCodeExtraKey)) {
                String accessCode = data.getStringExtra(AccessCodeFragment.accessCodeExtraKey);
                fillAccessCode(accessCode);
            }
        }
    }

    /**
     * Puts the code into the input field and submits it at once, so a scanned or passed-in code
     * needs no tap on OK. Nothing happens if the code is null or the layout has no input field.
     */
    private void fillAccessCode(String accessCode) {
        if (accessCode != null) {
            EditText accessCodeInput = (EditText) findViewById(R.id.access_code_input);
            if (accessCodeInput != null) {
                accessCodeInput.setText(accessCode);
                submitAccessCode();
            }
        }
    }

    private void submitAccessCode() {
        EditText accessCodeInput = (EditText) findViewById(R.id.access_code_input);
        if (accessCodeInput != null) {
            final String accessCode = accessCodeInput.getText().toString();
            // The code is URL-encoded, so for example "ab c" is sent as "ab%20c" and spaces or
            // reserved characters cannot break the query string.
            String route = "containerapps" + "?accesscode=" + Uri.encode(accessCode);
            ApiRequest2 request = new ApiRequest2(this, ApiUrls.getGlobalServiceUrl(this, route), ApiRequest2.HttpMethod.GET);
            request.setCallback(new ApiRequest2.Callback() {
                @Override
                public void onStart() {
                    super.onStart();
                    if (okButton != null) {
                        okButton.showProgress();
                    }
                    // Blocking touches on the whole window prevents a second submission or other
                    // taps while the request is in flight. Every path that ends the flow has to
                    // call hideProgress to lift this block again.
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }

                @Override
                protected void onReceivedJsonArray(JSONArray jsonArray) {
                    super.onReceivedJsonArray(jsonArray);
                    // A null or empty array means the code matched nothing, so only the progress
                    // state is reset and the user stays on this screen.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        // Rows for this access code are deleted before the response is inserted,
                        // so repeated logins with the same code do not pile up duplicates. The row
                        // read back afterwards supplies both the app id and the event id.
                        DatabaseHelper.deleteWhereEquals("appcontainer", "accesscode", accessCode);
                        JsonSyncHelper.insertAll("appcontainer", jsonArray);
                        DataRow row = DatabaseHelper.queryFirst("appcontainer", "accesscode", accessCode);

                        AppConfig.appId = row.getString("tcappid");

                        // The event id is stored as the current event and the localization sync is
                        // started for it before appearance loading begins.
                        CurrentEvent.getInstance().setEventId(TelratixAccessCodeActivity.this, row.getString("tceventid"));
                        LocalizationSync.startSync(TelratixAccessCodeActivity.this, row.getString("tceventid"));
                        openContainerApp(row.getString("tcappid"), row.getString("tceventid"));
                    } else {
                        hideProgress();
                    }
                }

                @Override
                public void onError(String message) {
                    super.onError(message);
                    hideProgress();
                }
            });
            request.run();
        }
    }

    /**
     * Reverses both effects of onStart: stops the button's progress display and makes the window
     * touchable again.
     */
    private void hideProgress() {
        if (okButton != null) {
            okButton.hideProgress();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void openLostAccessCode() {
        Intent i = new Intent(getApplicationContext(), TelratixLostAccessCodeActivity.class);
        startActivity(i);
    }

    private void openContainerApp(String appId, String eventId) {
        // Load the app's appearance, then preload its images before showing the splash
        AppearanceLoader.fetchAppearance(this, appId, new SplashCallback(this, appId, eventId));
    }

    /**
     * hideProgress runs after the splash is started, so this screen is touchable again when the
     * user comes back to it.
     */
    private void openSplash(String eventId) {
        Intent intent = new Intent(TelratixAccessCodeActivity.this, TelratixSplashActivity.class);
        intent.putExtra("eventid", eventId);
        startActivity(intent);
        hideProgress();
    }
    
    
    /**
     * Registered from the activity without a handler, so onReceive runs on the main thread and may
     * change view visibility directly.
     */
    public class UploadReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (UpdateStateHelper.shouldNotifyAboutUpdate(TelratixAccessCodeActivity.this)) {
                updateBox.setVisibility(View.VISIBLE);
            } else {
                updateBox.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Carries the app and event ids through a chain: appearance reply, then splash image, then
     * navbar title image, then openSplash. A missing or failed splash image still moves the chain
     * on, while an appearance error ends it with hideProgress.
     */
    private class SplashCallback extends AppearanceLoader.AppearanceResponseHandler {
        private Context context;
        private String appId;
        private String eventId;
        
        public SplashCallback(Context context, String appId, String eventId) {
            super();
            this.context = context;
            this.appId = appId;
            this.eventId = eventId;
        }

        @Override
        public void onError(String message) {
            super.onError(message);
            hideProgress();
        }

        @Override
        protected void onReceivedJsonObject(JSONObject jsonObject) throws JSONException {
            super.onReceivedJsonObject(jsonObject);
            loadSplash();
        }

        private void loadSplash() {
            String imageUrl = ThemeColors.getThemeImage("splashscreeniPhone5", appId, eventId);
            // With no splash image configured for this app and event, the Glide step is skipped
            // and the chain goes straight to the navbar image.
            if (imageUrl != null) {
                Glide
                        .with(context)
                        .load(imageUrl)
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                loadNavbarTitle();
                            }

                            // A failed load also continues the chain, so a broken splash URL does
                            // not stall the login.
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                loadNavbarTitle();
                            }
                        });
            } else {
                loadNavbarTitle();
            }
        }

        private void loadNavbarTitle() {
            String imageUrl = ThemeColors.getThemeImage("navbarTitleImage", appId, eventId);
            if (imageUrl != null) {
                // The splash activity is only started from the download-finished callback, after
                // the navbar image has been preloaded.
                ImageLoader.preloadImage(context, imageUrl, new DownloadListener() {
                    @Override
                    public void onDownloadFinished() {
                        openSplash(eventId);
                    }
                });
            } else {
                openSplash(eventId);
            }
        }
    }
}
