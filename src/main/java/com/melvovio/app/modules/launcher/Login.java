/*
 * Runs the sign-in screen. onCreate builds either a single pincode field or login and password
 * fields, and it starts fingerprint authentication when the device supports it and a fingerprint
 * login is stored. The submit button and a matched fingerprint both end in submit(userName, hash),
 * which resets stored timestamps, schedules a data preload and runs LoginTask off the UI thread.
 * LoginTask calls getEvent when the launching intent names an event; otherwise it calls getApp,
 * followed by getEvent when exactly one event is stored, and it saves the login on success. A
 * successful result then passes through checkFingerprintOrContinue and continueToApp, or
 * openEvent, to launch the next screen, and the userName and password fields carry the credentials
 * between these steps.
 */
package com.melvovio.app.modules.launcher;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telratix.loopdmodules.util.PubNubManager;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.loopdcontainer.FingerprintActivity;
import com.melvovio.app.loopdcontainer.TelratixLoginActivity;
import com.melvovio.app.modules.inbox.DataPreloader;
import com.melvovio.app.modules.notes.NoteSync;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventLaunchHelper;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.MyProgramApi;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.SyncResponseParser;
import com.melvovio.app.utils.SyncResponseParser.LoginStatus;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TitleUtils;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.LocalizationSync;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Login extends TCActivity {
    /**
     * Request code for FingerprintActivity. onActivityResult uses it to tell that result apart
     * from all others, which instead close this screen and pass the same code and data back to the
     * caller.
     */
    public static int       fingerprintRequestCode = 0x1CA;
    /**
     * Maps keys to the fields made by addInputField: only 'pincode' in pincode mode, otherwise
     * 'name' and 'password'. Code that reads 'name' must allow for it being absent in pincode
     * mode, as the fingerprint callback does.
     */
    HashMap<String, EditText> inputFields          = new HashMap<String, EditText>();
    /**
     * Set by submit(View) or by a fingerprint match, and read by LoginTask when it saves the
     * login. password holds a hash from hashPassword or the stored passhash, not the typed text.
     */
    private String    userName;
    private String    password;
    private FingerprintManager   fingerprintManager;
    /**
     * initFingerprint clears this when hardware, enrolled fingerprints or a secure lock screen is
     * missing, then narrows it to whether a fingerprint login is stored for this app and event.
     * onCreate uses it to decide whether to show the prompt view.
     */
    private boolean         fingerprintAvailable;
    /**
     * Kept so onDestroy can cancel a pending listen. It stays null when no fingerprint
     * authentication was started.
     */
    private FingerprintCallback authCallback;
    ViewGroup inputContainer;

    /**
     * Picks the login activity by the loopdapp boolean resource: TelratixLoginActivity when it is
     * true, this class otherwise. A null context always yields this class.
     */
    public static Intent createIntent(Context context) {
        if (context != null && context.getResources().getBoolean(R.bool.loopdapp)) {
            return new Intent(context, TelratixLoginActivity.class);
        } else {
            return new Intent(context, Login.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be in place before the container, loginintro, submit and fingerprint
        // views are looked up below.
        setContentView(R.layout.conference_bag_layout);

        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        findViewById(android.support.v4.R.id.icon).setVisibility(View.VISIBLE);
        // toHexString gives eight digits when the alpha byte is nonzero, so an opaque white gives
        // ffffffff, which the next step cuts to ffffff for the HTML font tag. A color whose alpha
        // is zero gives six or fewer digits and passes through unchanged.
        String hexColor = Integer.toHexString(ThemeColors.getColor("navigationColor"));
       /* drop the alpha byte */
        if (hexColor.length() == 8) hexColor = hexColor.substring(2);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(Html.fromHtml("<font color='#" + hexColor + "'>" + getString(R.string.app_name).toUpperCase() + "</font>"));
        // When a navbar drawable exists, it is cast to BitmapDrawable and its bitmap is wrapped in
        // a new drawable; otherwise the flat navbarColor is used.
        if (ThemeColors.getDrawable(this, "navbar") != null) {
            actionBar.setBackgroundDrawable(new BitmapDrawable(getResources(), ((BitmapDrawable) ThemeColors.getDrawable(this, "navbar")).getBitmap()));
        } else {
            actionBar.setBackgroundDrawable(new ColorDrawable(ThemeColors.getColor("navbarColor")));
        }

        if (getIntent().getBooleanExtra("homebutton", false))
            actionBar.setDisplayHomeAsUpEnabled(true);

        inputContainer = (ViewGroup) findViewById(R.id.container);
        // The isPincode extra switches to a single phone-keypad field keyed 'pincode'.
        // submit(View) reads the same extra to choose which fields to read.
        if (getIntent().getBooleanExtra("isPincode", false)) {
            addInputField("RIZIV / BIG", "pincode", InputType.TYPE_CLASS_PHONE);
        } else {
            addInputField("Login", "name", InputType.TYPE_CLASS_TEXT);
            addInputField("Password", "password", InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            Localization.applyHint(inputFields.get("name"), "login_placeholder_login");
            Localization.applyHint(inputFields.get("password"), "login_placeholder_password");
        }

        // Prefills the remembered login for this app and event. This is skipped in pincode mode
        // because no 'name' field exists there.
        String loginName = PrefsHelper.LoginCredentialStore.getLogin(this, AppConfig.appId, CurrentEvent.getInstance().getEventId());
        if (!TextHelper.isBlank(loginName) && inputFields.containsKey("name")) {
            inputFields.get("name").setText(loginName);
        }

        String intro = Localization.getLocalizedValue(getApplicationContext(), "login_label_intro");
        // A value equal to its own key is treated as having no translation, so the layout's
        // default intro text is kept.
        if (!TextHelper.isBlank(intro) && !"login_label_intro".equals(intro)) {
            TextView introLabel = (TextView) findViewById(R.id.loginintro);
            introLabel.setText(intro);
        }
        Button button = (Button) findViewById(R.id.submit);
        button.setBackgroundColor(ThemeColors.getColor("buttonBackgroundColor"));
        button.setText(Localization.getLocalizedValue(this, "login_action_login").toUpperCase());
        button.setTextColor(ThemeColors.getColor("textcolorButtons"));
        // initFingerprint may already start listening for a fingerprint before the prompt view is
        // shown on the next line.
        initFingerprint();
        if (fingerprintAvailable) showFingerprintPrompt();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending fingerprint listen so the callback cannot fire after the activity is
        // gone. The version check matches the API level that FingerprintCallback requires.
        if (authCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) authCallback.cancel();
        super.onDestroy();
    }

    /**
     * Creates a full-width field with the given hint and input type and appends it to
     * inputContainer in call order. It registers the field under key, replacing any earlier map
     * entry with that key.
     */
    public void addInputField(String hint, String key, int inputType) {
        LabeledEditText inputText = new LabeledEditText(this, hint);
        inputText.setInputType(inputType);
        inputContainer.addView(inputText);
        inputFields.put(key, inputText);
    }

    /**
     * Trims the input, appends a fixed suffix and hashes the result with HtmlText.hash, so equal
     * trimmed text always gives an equal hash. That hash is what LoginChecker receives and what
     * saveLogin stores. A null input skips the trim and is concatenated as the text null.
     */
    private String hashPassword(String password) {
        if (password != null) {
            password = password.trim();
        }
        password = HtmlText.hash(password + "SALT_PLACEHOLDER");
        return password;
    }

    /**
     * Button handler. The user name is lowercased and trimmed. In pincode mode the pincode serves
     * as the user name and, hashed, as the password.
     */
    public void submit(View view) {
        if (getIntent().getBooleanExtra("isPincode", false)) {
            userName = inputFields.get("pincode").getText().toString().toLowerCase().trim();
            password = hashPassword(inputFields.get("pincode").getText().toString());
        } else {
            userName = inputFields.get("name").getText().toString().toLowerCase().trim();
            password = hashPassword(inputFields.get("password").getText().toString());
        }
        submit(userName, password);
    }

    /**
     * Shared by the submit button and the fingerprint callback. hashedPasword must already be a
     * hash, since it is sent as is.
     */
    public void submit(String userName, String hashedPasword) {
        String eventid = CurrentEvent.getInstance().getEventId();


        // Sets the stored timestamp to -1 on the app row and, when an event is current, also on
        // that event's row before the sync request.
        ContentValues values = new ContentValues();
        values.put("timestamp", "-1");

        if (eventid == null) {
            DatabaseHelper.updateRow("app", values);
        } else {
            DatabaseHelper.updateRow("app", values);
            // Single quotes in the event id are doubled so the id stays inside the quoted SQL
            // literal.
            DatabaseHelper.updateRow("events", values, "id = '" + eventid.replace("'", "''") + "'");
        }

        // One-shot timer: after 10 ms it cancels itself and posts DataPreloader.preload to the UI
        // thread, separately from the LoginTask started below.
        final Timer t = new Timer();
        t.schedule(new TimerTask(){
            @Override
            public void run() {
                t.cancel();
                Login.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DataPreloader.preload(Login.this.getApplicationContext());
                    }
                });
            }
        },10);


        String bundleId = getPackageName();
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("appid", AppConfig.appId));
        // Packs manufacturer, model and OS release. For example, manufacturer M, model X and
        // release 11 give android__M X__11.
        params.add(new BasicNameValuePair("devicetype", "android__" + Build.MANUFACTURER + " " + Build.MODEL + "__" + Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("lang", DeviceUtils.resolveLanguage(this, null)));
        params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(this)));
        params.add(new BasicNameValuePair("bundleid", bundleId));
        // LoginChecker adds the credential parameters. LoginTask then takes over the list and may
        // append eventid, timestamp or status before sending it.
        params.addAll(LoginChecker.getLoginParams(this, userName, hashedPasword));
        new LoginTask(params).execute();
    }

    /**
     * Routes after a successful login. An eventid extra opens that event directly. A restart extra
     * returns result 415 to the caller and closes this screen. Otherwise the events list opens.
     */
    private void continueToApp() {
        if (getIntent().hasExtra("eventid")) {
            final String eventId = getIntent().getStringExtra("eventid");

            openEvent(eventId);
        } else {
            DatabaseHelper.queryFirst("app", "id", AppConfig.appId);

            if (getIntent().getBooleanExtra("restart", false)) {
                setResult(415);
                finish();
            } else {
                EventLaunchHelper.openEvents(this, getIntent());
                // Half a second after the events screen opens, networking push notifications are
                // enabled. This happens only when a nonzero last session time is recorded and a
                // push token exists.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        long lastSessionTime = LoginChecker.getLastSessionTime(getApplicationContext());
                        if (lastSessionTime != 0) {
                            String token = PushUtil.getRegistrationId(getApplicationContext());
                            if (token != null) {
                                PubNubManager.INSTANCE.enablePushNotificationsForNetworking(token, lastSessionTime);
                            }
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * A user whom LoginChecker already reports as logged in goes straight on. Otherwise the
     * fingerprint preference decides between starting FingerprintActivity and continuing.
     */
    private void checkFingerprintOrContinue() {
        if (LoginChecker.isLoggedIn(getApplicationContext())) {
            continueToApp();
        } else {
            //Show ask fingerprint login view
            if (!PrefsHelper.FingerprintPrefs.shouldShowFingerprintPrompt(getApplicationContext())) {
                startActivityForResult(new Intent(this, FingerprintActivity.class), fingerprintRequestCode);
            } else {
                continueToApp();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fingerprint screen's result is ignored and the login check runs again.
        if (requestCode == fingerprintRequestCode) {
            checkFingerprintOrContinue();
        } else {
            setResult(resultCode, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the current event and its language, then either hands off to data capture or opens the
     * event's launcher.
     */
    private void openEvent(String eventid) {
        CurrentEvent.getInstance().setEventId(this, eventid);
        DeviceUtils.resolveLanguage(this, eventid);
        TCApplication.updateLanguage(this, eventid);

        // When showDataCapture returns true, this screen only finishes.
        if (EventLaunchHelper.showDataCapture(this, eventid)) {
            finish();
        } else {
            DataRow datarow = null;

            long launcherrowcount = DatabaseHelper.countRows("launchers", "eventid", eventid);
            List<DataRow> launcherrows;
            // A single launcher row opens that title directly if it is eligible, and this screen
            // is not finished. Several rows open the launcher activity chosen by the event's
            // launcherview. Zero rows do nothing.
            if (launcherrowcount > 0) {
                launcherrows = DatabaseHelper.queryAll("launchers", "eventid", eventid);
                if (launcherrows.size() == 1) {
                    for (DataRow t : launcherrows) {
                        if (TitleUtils.isEligible(t)) {
                            TitleUtils.openTitle(this, t.get("id"));
                        }
                    }
                } else if (launcherrows.size() > 1) {
                    datarow = DatabaseHelper.queryFirst("events", "id", eventid);
                    String viewtype = datarow.getOrDefault("launcherview", "");


                    Intent intent = EventLaunchHelper.createLauncherIntent(this, viewtype, eventid);


                    intent.putExtra("type", "eventid");
                    intent.putExtra("typeid", eventid);
                    // linktomodule is forwarded unchanged from the intent that opened this screen.
                    if (getIntent().hasExtra("linktomodule")) intent.putExtra("linktomodule", getIntent().getStringExtra("linktomodule"));

                    // With more than one stored event, the launcher gets an up button and the
                    // event's name as its title.
                    if (DatabaseHelper.countRows("events") > 1) {
                        intent.putExtra(BaseFragment.showHomeAsUpArgument, true);
                        intent.putExtra("title", DatabaseHelper.queryFirst("events", "id", eventid).get("name"));
                    }

                    startActivity(intent);

                    finish();
                }
            }
        }
    }

    /**
     * Shows the fingerprint area and styles its label and icon. Pan mode makes the window pan
     * rather than resize when the keyboard opens.
     */
    private void showFingerprintPrompt() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        findViewById(R.id.fingerprint_container).setVisibility(View.VISIBLE);
        TextView labelText = (TextView) findViewById(R.id.fingerprint_label);
        Localization.applyText(labelText, "login_label_logging_in_with_touchid");
        int textColor = ThemeColors.getColor("textcolorButtons");
        // A white textcolorButtons is replaced by buttonBackgroundColor for both the label and the
        // icon tint.
        if (textColor == Color.WHITE) textColor = ThemeColors.getColor("buttonBackgroundColor");
        labelText.setTextColor(textColor);
        ViewStyler.applyIconTint(this, R.drawable.touch_id, textColor);
    }

    /**
     * On API 23 and up, checks for hardware, enrolled fingerprints and a secure lock screen. With
     * all three present and a fingerprint login stored, it starts listening right away. Below API
     * 23 the flag stays false.
     */
    private void initFingerprint() {
        fingerprintAvailable = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            try {
                fingerprintAvailable = true;
                if (fingerprintManager != null && !fingerprintManager.isHardwareDetected()) {
                    // Device doesn't support fingerprint authentication
                    fingerprintAvailable = false;
                }
                if (fingerprintManager != null && !fingerprintManager.hasEnrolledFingerprints()) {
                    // User hasn't enrolled any fingerprints to authenticate with
                    fingerprintAvailable = false;
                }
                if (!keyguardManager.isKeyguardSecure()) {
                    // Device lock screen not set up
                    fingerprintAvailable = false;
                }
            } catch (SecurityException se) {
                // A SecurityException leaves the flag with whatever value it had when the
                // exception was thrown.
                se.printStackTrace();
            }


            if (fingerprintManager != null && fingerprintAvailable && PrefsHelper.FingerprintPrefs.hasFingerprintLogin(this, AppConfig.appId, CurrentEvent.getInstance().getEventId())) {
                authCallback = new FingerprintCallback();
                authCallback.authenticate(fingerprintManager, null);
            }
        }
        // The final value also requires a stored fingerprint login for this app and event.
        if (fingerprintAvailable) {
            fingerprintAvailable = PrefsHelper.FingerprintPrefs.hasFingerprintLogin(this, AppConfig.appId, CurrentEvent.getInstance().getEventId());
        }
    }

    /**
     * Listens for a fingerprint and, on a match, logs in with the stored login and password hash.
     * The typed login must equal the stored one, ignoring case. On a mismatch it shows the error
     * toast and listens again. With no login field, as in pincode mode, it only shows the toast.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
        private CancellationSignal cancellationSignal;

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {

            super.onAuthenticationError(errorCode, errString);
            // Errors, including the cancellation caused by onDestroy, are only logged.
            Log.v("ET_FINGERPRINT", errString.toString());
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);

            userName = PrefsHelper.LoginCredentialStore.getLogin(Login.this, AppConfig.appId, CurrentEvent.getInstance().getEventId());
            password = PrefsHelper.LoginCredentialStore.getPasshash(Login.this, AppConfig.appId, CurrentEvent.getInstance().getEventId());

            EditText nameField = inputFields.get("name");
            String loginField = nameField != null ? nameField.getText().toString().toLowerCase().trim() : null;

            String errorMsg = Localization.getLocalizedValue(Login.this, "login_alert_message_incorrect_credentials");
            if (loginField != null) { //check username

                // A null stored login never matches, so it takes the retry path.
                if (!loginField.equalsIgnoreCase(userName)) {
                    Toast.makeText(Login.this, errorMsg, Toast.LENGTH_SHORT).show();
                    if (fingerprintManager != null) authenticate(fingerprintManager, null);
                } else {
                    submit(userName, password);
                }
            } else {
                Toast.makeText(Login.this, errorMsg, Toast.LENGTH_SHORT).show();
            }

        }

        void cancel() {
            if (cancellationSignal != null) cancellationSignal.cancel();
        }

        /**
         * Each call replaces cancellationSignal, so cancel() stops only the most recent listen.
         */
        public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject crytpoObject) {
            cancellationSignal = new CancellationSignal();
            try {
                manager.authenticate(crytpoObject, cancellationSignal, 0, this, null);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain text field with a hint, sized full width by wrap content for a LinearLayout parent.
     */
    private class LabeledEditText extends AppCompatEditText {

        public LabeledEditText(Context context, String hint) {
            super(context);
            setHint(hint);
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Runs the login request on a background thread behind a non-cancelable progress dialog. Back
     * on the UI thread, it either continues into the app or shows errorMessage.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        List<NameValuePair> params;
        ProgressDialog progressDialog;
        /**
         * Starts as the incorrect-credentials text and is replaced by the suspended or
         * access-denied text as checks fail. It is written on the background thread and read in
         * onLoginResult.
         */
        String errorMessage;

        public LoginTask(List<NameValuePair> params) {
            this.params = params;
        }

        /**
         * Runs off the UI thread. It returns true only when the server sync reports Continue and,
         * where checked, event access is allowed.
         */
        protected Boolean performLogin(Void... v) {
            errorMessage = Localization.getLocalizedValue(Login.this, "login_alert_message_incorrect_credentials");
            boolean loggedIn = false;
            try {
                SyncResponseParser parser = new SyncResponseParser(Login.this);

                // With an eventid extra, it logs straight into that event, sending the event's
                // stored timestamp alongside the credentials.
                if (getIntent().hasExtra("eventid")) {
                    //Login to existing event.
                    final String eventid = getIntent().getStringExtra("eventid");
                    params.add(new BasicNameValuePair("eventid", eventid));
                    DataRow eventrow = DatabaseHelper.queryFirst("events", "id", eventid);
                    params.add(new BasicNameValuePair("timestamp", eventrow.get("timestamp")));
                    boolean deleteAllEventData = getIntent().getBooleanExtra("deleteAllEventData", false);
                    LoginStatus status = parser.parseEventSync(ApiClient.openStream("getEvent", params, Login.this, true), eventid, deleteAllEventData);

                    // Suspended counts as a failure but swaps in the suspended-account message.
                    loggedIn = (status == LoginStatus.Continue);
                    if (status == LoginStatus.Suspended) {
                        errorMessage = Localization.getLocalizedValue(Login.this, "login_alert_message_account_suspended");
                    }
                    LocalizationSync.startSync(Login.this, eventid);
                } else {
                    String bundle = getPackageName();
                    // Package names containing .demoapp also ask the server for pre-event status.
                    if (bundle != null && bundle.contains(".demoapp")) {
                        params.add(new BasicNameValuePair("status", "pre-event"));
                    }
                    LoginStatus loginStatus = parser.parseLogin(ApiClient.openStream("getApp", params, Login.this, true), true);
                    loggedIn = (loginStatus == LoginStatus.Continue);

                    LocalizationSync.startSync(Login.this, null);

                    DeviceUtils.resolveLanguage(Login.this, null);
                    TCApplication.updateLanguage(getBaseContext(), null);
                    try {
                        ThemeColors.loadTheme(Login.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (loggedIn) {
                        // With exactly one stored event, the same event sync as above runs after
                        // checkEventAccess. With zero events, access is checked with an empty id.
                        // With two or more, loggedIn keeps the getApp result.
                        int eventcount = DatabaseHelper.countRows("events");
                        if (eventcount == 1) { // Auto login if there is only 1 event

                            String eventid = DatabaseHelper.queryFirst("events").get("id");
                            if (!checkEventAccess(eventid)) return false;

                            params.add(new BasicNameValuePair("eventid", eventid));

                            DataRow eventrow = DatabaseHelper.queryFirst("events", "id", eventid);
                            params.add(new BasicNameValuePair("timestamp", eventrow.get("timestamp")));

                            boolean deleteAllEventData = getIntent().getBooleanExtra("deleteAllEventData", false);
                            LoginStatus status = parser.parseEventSync(ApiClient.openStream("getEvent", params, Login.this, true), eventid, deleteAllEventData);
                            loggedIn = (status == LoginStatus.Continue);
                            if (status == LoginStatus.Suspended) {
                                errorMessage = Localization.getLocalizedValue(Login.this, "login_alert_message_account_suspended");
                            }
                            LocalizationSync.startSync(Login.this, eventid);
                        } else if (eventcount == 0) {
                            String eventid = "";
                            // An empty id fails in checkEventAccess whenever any
                            // notaccessibleevents row exists.
                            loggedIn = checkEventAccess(eventid);
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception, from the network or from parsing, counts as a failed login with
                // the current errorMessage.
                e.printStackTrace();
                loggedIn = false;
            }

            // After success, saves the credentials, fetches notes and program data and preloads,
            // all still on the background thread.
            if (loggedIn) {
                LoginChecker.saveLogin(Login.this, userName, password);

                DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
                String restartuserid = LoginChecker.getLoggedInUserId(Login.this);
                NoteSync.fetchNotes(Login.this, restartuserid);

                String eventid = DatabaseHelper.queryFirst("events").get("id");

                // The program search runs only when the first stored event has an id.
                if (eventid != null) MyProgramApi.search(Login.this, eventid);

                DataPreloader.preload(Login.this);

            }
            return loggedIn;
        }

        /**
         * Returns false and sets errorMessage when the user may not enter the event. An empty id
         * fails whenever any notaccessibleevents row exists. Otherwise, a row for this id that has
         * both id and status blocks access. It shows the unable-to-launch text for pre-event
         * status outside demo builds, and the permissions text in every other case. For example, a
         * pre-event status in a demo build gives the permissions text.
         */
        private boolean checkEventAccess(String eventid) {
            boolean accessToEvent = true;
            String errormessage = null;
            boolean debugBundle = getPackageName() != null && getPackageName().contains(".demoapp");

            if (TextHelper.isBlank(eventid) && DatabaseHelper.countRows("notaccessibleevents") > 0) {
                errormessage = Localization.getLocalizedValue(getApplicationContext(), "splashscreen_error_user_permissions");
                accessToEvent = false;
            } else {
                boolean preEvent = false;
                boolean isEvent = false;
                DataRow notaccessibleevent = DatabaseHelper.queryFirst("notaccessibleevents", "id", eventid);

                if (notaccessibleevent != null && notaccessibleevent.has("id") && notaccessibleevent.has("status")) {
                    isEvent = true;
                    preEvent = notaccessibleevent.get("status").equals("pre-event");
                }

                if (isEvent) {
                    accessToEvent = false;
                    if (preEvent && !debugBundle) {
                        errormessage = Localization.getLocalizedValue(getApplicationContext(), "splashscreen_error_unable_to_launch_event");
                    } else {
                        errormessage = Localization.getLocalizedValue(getApplicationContext(), "splashscreen_error_user_permissions");
                    }
                }
            }

            if (!accessToEvent) {
                errorMessage = errormessage;
            }

            return accessToEvent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No dialog is shown while the activity is finishing, which is why onLoginResult
            // checks for null.
            if (!isFinishing()) {
                progressDialog = new ProgressDialog(Login.this);
                progressDialog.setMessage(Localization.getLocalizedValue(Login.this, "general_alert_message_loading"));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        /**
         * Dismisses the dialog, then continues on success or shows errorMessage in an OK-only
         * alert.
         */
        protected void onLoginResult(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result) {
                checkFingerprintOrContinue();
            } else {
                AlertDialog dlgAlert = new AlertDialog.Builder(Login.this).setMessage(errorMessage).setPositiveButton(Localization.getLocalizedValue(Login.this, "general_alert_button_ok"), null).create();
                dlgAlert.show();
            }

            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // performLogin runs here, on the background thread.
            return performLogin(arg0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread with the value performLogin returned.
            onLoginResult(result);
        }

    }

}
