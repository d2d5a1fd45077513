/*
 * Sets up the process on start. It applies any saved language, stores a first-launch timestamp,
 * initializes Realm, fonts and error-message mapping, and subscribes to the PubNub message stream.
 * It also resets a per-session database flag, listens for connectivity changes and loads the
 * package signatures. Static fields hold state shared with activities: setActivity and
 * clearActivity mark which activity may show incoming messages. initPubNub keeps one PubNub client
 * per event id. Process lifecycle callbacks reset timeouts once no activity remains on the stack.
 */
package com.melvovio.app;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.support.multidex.MultiDex;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.telratix.loopdmodules.errormessage.ErrorMessageMapper;
import com.telratix.loopdmodules.errormessage.ErrorMessageConfig;
import com.telratix.loopdmodules.messages.ApiPayload;
import com.telratix.loopdmodules.util.AppUtils;
import com.telratix.loopdmodules.util.GsonResponseParser;
import com.telratix.loopdmodules.util.PubNubManager;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AesCipher;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.PubNubEvents;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.timeout.TimeoutHelper;
import com.melvovio.app.modules.telratix.tracking.events.AnalyticsLogger;

import io.realm.Realm;

import java.util.List;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class TCApplication extends Application implements LifecycleObserver {

    /**
     * Assigned in onCreate and only when still null, so getInstance returns null until the
     * application has been created.
     */
    private static TCApplication instance;
    private static Signature[] sigs;
    private static NetworkChangeReceiver receiver;
    private static boolean hasActivity;
    /**
     * clearActivity leaves this reference in place, so readers must check hasActivity first, as
     * the message subscriber does.
     */
    private static BaseActivity currentActivity;
    private static PubNub pubNub = null;
    /**
     * Event id the cached PubNub client was built for; initPubNub compares against it to decide
     * whether to rebuild.
     */
    private static String currentEventId = "";

    public static synchronized TCApplication getInstance() {
        return instance;
    }


    @Override
    public void onCreate() {
        AesCipher.defaultValue = "QFZ";

        // Set before the startup steps below, so any of them that reach getInstance already get
        // this object.
        if (instance == null)
            instance = this;

        super.onCreate();


        // The second argument is not read by updateLanguage; the language comes from shared
        // preferences.
        TCApplication.updateLanguage(this, null);

        recordFirstLaunch();

        initLibraries();

        resetSessionLogFlag();

        registerNetworkReceiver();

        // Registers this object so the annotated lifecycle methods below run on process start,
        // pause and destroy events.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        loadSignatures();

        initUtils();

    }


    /**
     * On any failure the error is logged and sigs keeps its previous value, which is null if it
     * was never set.
     */
    private void loadSignatures() {
        Context context = getApplicationContext();
        try {

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            sigs = packageInfo.signatures;

        } catch (Exception e) {
            String TAG = "App";
            AppConfig.Logger.logTagged(TAG, "S not found");
        }

    }

    private void initUtils() {

        TextHelper.fetchConfig(getApplicationContext());

    }


    /**
     * MultiDex is installed here because this runs before onCreate, so classes from secondary dex
     * files can load during startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);

    }

    private void registerNetworkReceiver() {

        receiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(receiver, intentFilter);

    }

    private void recordFirstLaunch() {

        // Reads with an empty default, so a key that was never written counts as blank and
        // triggers the write below.
        String firstlaunchdate = PrefsHelper.getString2(getApplicationContext(), "QXBw", getString(R.string.barcode), "");

        // The timestamp is written only once; later launches find a non-blank value and keep it.
        if (TextHelper.isBlank(firstlaunchdate)) {
            String date = String.valueOf(System.currentTimeMillis());
            PrefsHelper.putString2(getApplicationContext(), "QXBw", getString(R.string.barcode), date);
        }

    }

    /**
     * Runs on every process start, so the logged_this_session column of table "ad" is "0" again
     * for each new process.
     */
    private void resetSessionLogFlag() {
        ContentValues cv = new ContentValues();
        cv.put("logged_this_session", "0");

        Context context = getApplicationContext();
        if (context != null) {
            // Called only for its effect; the returned helper is discarded before the static
            // updateRow call.
            DatabaseHelper.getInstance(context);
            DatabaseHelper.updateRow("ad", cv);
        }
    }

    private void initRealm() {
        Realm.init(this);
    }

    private void initPlaceholder() {
    }


    /**
     * Reads the "language" preference from the per-app preferences file; an empty value means no
     * override and nothing changes.
     */
    public static void updateLanguage(Context ctx, String lang) {
        SharedPreferences sharedPref = ctx.getSharedPreferences("melvovio" + AppConfig.appId, 0);
        Configuration cfg = ctx.getResources().getConfiguration();

        String language = sharedPref.getString("language", "");
        Log.v("FRD_LNG_TCA", "Lang: " + language);

        if (!language.equals("")) {
            String conflang;
            // Builds a comparable tag from the device default: a supported full locale such as
            // en_US becomes "en-US", otherwise only the language code such as "fr" is kept.
            if (DeviceUtils.supportedLocales.containsKey(Locale.getDefault().toString())
                    || DeviceUtils.supportedLocales.containsKey(Locale.getDefault().toString().replace("_", "-"))) {
                conflang = Locale.getDefault().toString().replace("_", "-");
            } else
                conflang = Locale.getDefault().getLanguage().split("_")[0];

            Log.v("FRD_LNG_TCA", "Locale Default: " + Locale.getDefault().toString());
            Log.v("FRD_LNG_TCA", "Conflang: " + conflang);

            // The locale is rewritten only when the saved value differs, e.g. a saved "en-US"
            // against a supported default en_US leaves everything as is.
            if (!language.equals(conflang))
             {
                Locale locale;
                // zh_CN and zh_TW map to the built-in Chinese locales; any other value, e.g. "de",
                // is passed to the Locale constructor as a language code.
                if (language.equals("zh_CN"))
                    locale = Locale.SIMPLIFIED_CHINESE;
                else if (language.equals("zh_TW"))
                    locale = Locale.TRADITIONAL_CHINESE;
                else locale = new Locale(language);
                Log.v("FRD_LNG_TCA", "Locale set by updateLanguae: " + locale.toString());
                cfg.locale = locale;
                Locale.setDefault(locale);
                ctx.getResources().updateConfiguration(cfg, ctx.getResources().getDisplayMetrics());

                // The system resources get the same locale so that strings resolved through them
                // match the app's language.
                Configuration sysConfig = Resources.getSystem().getConfiguration();
                sysConfig.locale = locale;
                Resources.getSystem().updateConfiguration(sysConfig, Resources.getSystem().getDisplayMetrics());
            }
        }
    }

    /**
     * Order matters: Realm is initialized first, and the message subscription is set up last,
     * after the error mapping it may rely on.
     */
    private void initLibraries() {
        initRealm();
        initPlaceholder();
        initCalligraphy();
        initErrorMessages();
        subscribeToDataEvents();
    }

    private void initCalligraphy() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    /**
     * Server errors are matched either by message text or by numeric code; anything unmatched
     * falls back to the unknown-error string.
     */
    private void initErrorMessages() {
        ErrorMessageConfig errorMessageMapping = new ErrorMessageConfig.Builder(this, new GsonResponseParser())
                .setDefaultErrorMessage(R.string.message_unknown_error)
                .addHandledErrorMessage("No address associated with hostname", R.string.message_no_internet_connection)
                .addHandledErrorMessage("username or email is required", R.string.message_email_is_required)
                .addHandledErrorCode(101, R.string.message_account_not_exist)
                .addHandledErrorCode(102, R.string.message_wrong_password)
                .addHandledErrorMessage("Badge not found.", R.string.message_no_data_found)
                .addHandledErrorCode(702, R.string.message_email_has_already_been_registrered)
                .addHandledErrorCode(703, R.string.message_email_is_not_in_the_attendee_list)
                .addHandledErrorCode(801, R.string.message_this_badge_is_already_synced_to_other_attendee)
                .addHandledErrorCode(802, R.string.message_attendee_is_already_synced_to_other_badge)
                .addHandledErrorCode(803, R.string.message_this_badge_has_been_already_synced_to_this_attendee)
                .addHandledErrorCode(804, R.string.message_badge_has_not_been_synced)
                .addHandledErrorCode(805, R.string.message_badge_has_not_been_synced_to_specified_attendee)
                .addHandledErrorCode(806, R.string.message_cannot_release_this_badge)
                .addHandledErrorCode(901, R.string.message_badge_is_not_active_for_this_event)
                .addHandledErrorCode(903, R.string.message_link_to_badge_is_not_active_for_this_event)
                .addHandledErrorCode(904, R.string.message_you_have_no_active_badge)
                .addHandledErrorCode(1002, R.string.message_relationship_already_exists)
                .build();

        ErrorMessageMapper.INSTANCE.setErrorMessageConfig(errorMessageMapping);
    }

    public static boolean isActivityAttached() {
        return hasActivity;
    }

    public static void setActivity(BaseActivity activity) {
        hasActivity = true;
        currentActivity = activity;
    }

    public static void clearActivity() {
        hasActivity = false;
    }

    /**
     * Messages are delivered on the main thread so the handler can touch the current activity's
     * views and fragments.
     */
    private static void subscribeToDataEvents() {
        PubNubManager.INSTANCE.getMessageSubject()
                .asObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiPayload>() {
                    @Override
                    public void call(ApiPayload apiPayload) {
                        // Messages arriving while no activity is attached are dropped, not queued.
                        if (!hasActivity || currentActivity == null) {
                            return;
                        }

                        // An open dialog takes the message instead of a crouton, so the crouton
                        // and vibration happen only when no dialog is showing.
                        DialogFragment activeDialog = findTopDialogFragment();
                        if (activeDialog != null) {
                            notifyDialogFragment(activeDialog, apiPayload.getMessage());
                        } else {
                            AppUtils.INSTANCE.showCrouton(currentActivity, apiPayload.getMessage(), null, (android.view.ViewGroup) null);
                            AppUtils.INSTANCE.vibrate(currentActivity, 200);
                        }
                    }
                });
    }

    /**
     * Returns the last DialogFragment in the manager's list, e.g. [ListFragment, DialogA, Detail,
     * DialogB] gives DialogB; with no dialogs or a null list it returns null.
     */
    private static DialogFragment findTopDialogFragment() {
        List<Fragment> activeFragments = currentActivity.getSupportFragmentManager().getFragments();

        DialogFragment result = null;
        if (activeFragments != null) {
            for (Fragment fragment : activeFragments) {
                result = fragment instanceof DialogFragment ? (DialogFragment) fragment : result;
            }
        }

        return result;
    }

    /**
     * Trace: "e1" builds a client, a second "e1" does nothing, and "e2" discards it and builds a
     * new one. A blank id only clears the client when it differs from the current id.
     */
    public static void initPubNub(String eventId) {

        if (!currentEventId.equals(eventId)) { // new event id

            pubNub = null;  // trigger new pubnub initialisation when new event id is set

        }

        if (pubNub == null && !TextHelper.isBlank(eventId)) {

            // Expects a messagingsettings row for this event id.
            DataRow dr = DatabaseHelper.queryFirst("messagingsettings", "eventid", eventId);

            PNConfiguration pubnubConfiguration = new PNConfiguration();

            // The keys are applied only when both columns have a value; otherwise the
            // configuration keeps its defaults.
            if(dr.hasKey("pubnubsubscribekey") && dr.hasKey("pubnubpublishkey")) {

                pubnubConfiguration.setSubscribeKey(dr.getString("pubnubsubscribekey"));
                pubnubConfiguration.setPublishKey(dr.getString("pubnubpublishkey"));

            }
            // Origin and TLS flag come from app resources, not from the per-event row.
            pubnubConfiguration.setOrigin(getInstance().getString(R.string.pubnub_origin));
            pubnubConfiguration.setSecure(getInstance().getResources().getBoolean(R.bool.pubnub_secure));

            // Auth key
            if (TCApplication.getInstance().getApplicationContext() != null) {

                // The client UUID is the device UUID, and the auth key is derived from that same
                // UUID.
                String deviceUUID = DeviceUtils.getDeviceUuid(TCApplication.getInstance().getApplicationContext());
                pubnubConfiguration.setUuid(deviceUUID);

                String authKey = HtmlText.buildAuthKey(deviceUUID);
                pubnubConfiguration.setAuthKey(authKey);

            }

            PubNub pubnub = new PubNub(pubnubConfiguration);
            // The listener is attached before the client is published through the static field.
            pubnub.addListener(new PubNubEvents.PubNubListener(TCApplication.getInstance().getApplicationContext()));
            pubNub = pubnub;

            // Recorded only after a client is built, so a blank id never becomes the current id.
            currentEventId = eventId;

        }
    }

    /**
     * Returns null until initPubNub has run with a non-blank event id.
     */
    public static PubNub getPubNub () {
        return pubNub;
    }

    public static Signature[] getSignatures() {
        return sigs;
    }

    public static void clearSignatures() {
        sigs = null;
    }

    /**
     * Dialogs that are not AnalyticsLogger instances receive nothing, so the message is
     * effectively discarded for them.
     */
    private static void notifyDialogFragment(DialogFragment fragment, String message) {
        if (fragment instanceof AnalyticsLogger) {
            ((AnalyticsLogger) fragment).logEvent(message, null);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onAppDestroy() {
        clearDataIfIdle();
    }

    /**
     * Timeouts are reset only when the activity stack is missing or empty; with any activity still
     * stacked the data is kept.
     */
    private void clearDataIfIdle() {
        // Keep the data while activities are still on the stack
        if (BaseActivity.activityStack != null
                && !BaseActivity.activityStack.isEmpty()) {
            return;
        }
        Log.v("FRD_TIMEOUT", "Data cleared (by app destroy or app launch)");
        TimeoutHelper.resetAllTimeouts(getApplicationContext());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onAppBackgrounded() {

    }

    /**
     * Each return of the process to the foreground repeats the idle check, so timeouts reset on a
     * start with no stacked activities.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        clearDataIfIdle();
    }
}
