/*
 * Shows the signed-in attendee's profile for one event: a header with name, title, company and
 * photo or initials, then rows for personal info, barcode, interests, status, check-in, travel,
 * badge contacts, settings, privacy, a push switch and logout or login. refresh rebuilds all of it
 * from the local database and the logged-in user row. It runs when the view is created, on each
 * resume, and after loadProfile has fetched and saved the server's copy. The push switch calls
 * setPushEnabled, whose background task reaches performTask. logout may first warn about unsynced
 * content, then ends the session or leaves with result codes for the calling activity.
 */
package com.melvovio.app.modules.interests;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.selfservice.SelfServiceCheckin;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.pushregistration.PushRegistrar;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.telratix.contactexchange.presenter.DownloadBadgeContactsFragment;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.QrBitmapEncoder;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.ActionItemView;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Acts as the listener for the background task it starts itself, so the BackgroundTaskListener
 * callbacks at the end of the class belong to that task.
 */
public class ProfileFragment extends BaseFragment implements BackgroundTaskUtil.BackgroundTaskListener {
    /**
     * Logged-in user row, reassigned by each refresh when a context is available; the header, rows
     * and click handlers built in refresh read from it.
     */
    private DataRow profile;
    /**
     * Set once the user accepts the unsynced-content warning; no code here resets it, so later
     * logouts from the same fragment skip the warning.
     */
    private boolean logoutConfirmed;
    /**
     * Copied from the "eventid" argument at the start of refresh and sent back to the caller by
     * onActivityResult.
     */
    private String eventId;
    /**
     * Read by registrationCallback, which dismisses it only when it is non-null and showing.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation; on reuse it is first detached from its
        // old parent, because a view that still has a parent cannot be attached to the new
        // container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_profile_new, container, false);
        } else {
            viewRecreated = true;
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fill the screen straight away from locally stored data; the network fetch only starts in
        // onResume.
        refresh();
    }

    /**
     * Fetches the current profile from the server off the main thread, stores it locally, then
     * redraws from the stored data.
     */
    private void loadProfile() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // context is null once the fragment is detached; the request is then skipped, but
                // onPostExecute still calls refresh.
                var context = getContext();
                if (context != null) {
                    var me = LoginChecker.getLoggedInUser(context);
                    List<NameValuePair> nvps = new ArrayList<>();
                    nvps.add(new BasicNameValuePair("registrantid", me.getString("id")));
                    nvps.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
                    // The request carries the logged-in registrant id and the event id from
                    // CurrentEvent, not the eventid argument that refresh reads.
                    var response = ApiClient.request("profile/get", nvps, context);
                    try {
                        var j = new JSONObject(response);
                        // Only a "200" status string saves the returned data object; other
                        // statuses and any parse or save exception leave the local data as it was.
                        if (j.getString("status").equals("200")) {
                            JsonSyncHelper.saveRegistrant(j.getJSONObject("data"));
                        } else {
                            var error = j.getString("error");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread after the request, so the screen shows whatever was just
                // saved; refresh skips its view work when there is no context.
                refresh();
            }
        }.execute();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the server fetch; it finishes later and calls refresh a second time.
        loadProfile();

        // Logs a page view under the "launcherid" argument, or null when that argument is absent.
        AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));

        // Redraws at once from local data so the screen is current before the fetch returns.
        refresh();
    }

    /**
     * Rebuilds the whole screen. Each section container is emptied before rows are added, so the
     * repeated calls from onViewCreated, onResume and loadProfile do not stack duplicate rows.
     */
    public void refresh() {
        eventId = getArguments().getString("eventid");
        Context context = getContext();

        // Per-event profile settings, the app row that supplies the privacy url, and the event row
        // whose permissions decide the logout row.
        DataRow myprofilesettings = DatabaseHelper.queryFirst("myprofilesettings", "eventid", eventId);
        DataRow app = DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
        DataRow event = DatabaseHelper.queryFirst("events", "id", eventId);


        if (context != null) {
            profile = LoginChecker.getLoggedInUser(context);

            // A user row without "id" counts as not signed in here: the header is hidden and every
            // id-dependent row below is skipped.
            if (!profile.has("id")) {
                rootView.findViewById(R.id.header_container).setVisibility(View.GONE);
            } else {
                // The first non-empty value of firstname, name, function or company is handed to
                // ViewStyler together with the header container.
                ViewStyler.applyHeaderColor(rootView.findViewById(R.id.header_container), profile.getFirstNonEmpty("firstname", "name", "function", "company"));
                ((TextView) rootView.findViewById(R.id.name)).setText(profile.getString("firstname", "") + " " + profile.getString("name", ""));
                // Title and company are hidden, not left blank, when the field is missing.
                if (profile.has("function")) {
                    ((TextView) rootView.findViewById(R.id.title)).setText(profile.getString("function"));
                } else {
                    rootView.findViewById(R.id.title).setVisibility(View.GONE);
                }

                if (profile.has("company")) {
                    ((TextView) rootView.findViewById(R.id.company)).setText(profile.getString("company"));
                } else {
                    rootView.findViewById(R.id.company).setVisibility(View.GONE);
                }

                var image = (RoundedImageView) rootView.findViewById(R.id.image);
                var initial = (TextView) rootView.findViewById(R.id.initial);

                // With a photo url the round image gets a 4-wide white border and loads the photo;
                // without one, the initials text is built from first name plus name and shown in
                // its place.
                if (profile.has("imageurl")) {
                    image.setVisibility(View.VISIBLE);
                    image.setBorderWidth(4);
                    image.setColor(Color.WHITE);

                    initial.setVisibility(View.GONE);
                    new ImageLoader(getActivity()).displayImage(profile.getString("imageurl"), image);
                } else {
                    image.setVisibility(View.GONE);

                    initial.setVisibility(View.VISIBLE);
                    initial.setText(HtmlText.getInitials(profile.getString("firstname", "") + " " + profile.getString("name", "")));
                }
            }

            // info
            var container_1 = (LinearLayout) rootView.findViewById(R.id.container_1);
            // The inner layout is taken before container_1 is cleared and added back later, so on
            // every later refresh it is found again as a child of container_1.
            var ll = (LinearLayout) container_1.findViewById(R.id.container);
            // Rows then go in this order: personal info, barcode, the inner layout, interests,
            // status and check-in, with addMetaValues given container_1 in between.
            container_1.removeAllViews();
            if (profile.has("id")) {
                // Only signed-in users get the personal info row.
                var cell = new Cell(context, Localization.getLocalizedValue(context, "profile_label_personal_info"), true);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        var intent = new Intent();
                        FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.PAGE_PERSONAL_INFO, getArguments().getString("title"));
                    }
                });

                container_1.addView(cell);
            }

            // barcode
            if (myprofilesettings.getString("showbarcode", "0").equals("1") && profile.has("scancode")) {
                // Reached only when the settings have showbarcode "1" (default "0") and the user
                // has a scancode; the cell is inflated against container_1 without attaching, and
                // it is added once filled.
                View cb = LayoutInflater.from(getActivity()).inflate(R.layout.cell_barcode, container_1, false);

                ((TextView) cb.findViewById(R.id.text)).setText(profile.getString("scancode"));

                // The barcode is encoded as CODE_128 at the full display width and 84 dp high,
                // converted to pixels for the device.
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                var imageView = (ImageView) cb.findViewById(R.id.barcode);
                // If encoding throws, the trace is printed and the cell is still added, showing
                // the code text with no image.
                try {

                    Bitmap bitmap = QrBitmapEncoder.encodeBitmap(profile.getString("scancode"), BarcodeFormat.CODE_128, width, HtmlText.dpToPx(84, getActivity()));
                    imageView.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                container_1.addView(cb);
            }

            // The inner layout is emptied and put back after the barcode, keeping its place in the
            // order.
            ll.removeAllViews();

            container_1.addView(ll);

            ViewStyler.addMetaValues(this, "registrantmetavalue", "registrantid", profile.getString("id"), container_1, false);

            // Interests show for signed-in users unless hideattendeesinterests holds something
            // other than "0"; a missing setting defaults to "0", which means shown.
            if (profile.has("id") && myprofilesettings.getString("hideattendeesinterests", "0").equals("0")) {
                // Only non-deleted interests of this registrant are read; the condition on
                // isdeleted is part of the column argument.
                var interests = DatabaseHelper.queryAll("interests", "isdeleted = '0' AND registrantid", profile.getString("id"));
                var interestString = "";

                // Names are joined with ", " and no trailing separator, e.g. rows "Music" and
                // "Design" give "Music, Design"; no rows give an empty hint.
                for (var interest: interests) {
                    if (!interestString.equals("")) {
                        interestString += ", ";
                    }

                    interestString += interest.getString("name", "");
                }

                // Tapping the row opens the interests page with its localized title.
                container_1.addView(new ActionItemView(context, R.layout.cell_info_data_hint)
                        .setText(R.id.text, Localization.getLocalizedValue(context, "profile_label_interests"))
                        .setText(R.id.hint,interestString)
                        .setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                var intent = new Intent();
                                FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.PAGE_INTERESTS, Localization.getLocalizedValue(context, "interests_title_interests"));
                            }
                        }));
            }

            // The status row follows the same rule with hideattendeestatus; its hint is the name
            // of the first non-deleted mood row, or "" when that row has no name.
            if (profile.has("id") && myprofilesettings.getString("hideattendeestatus", "0").equals("0")) {
                var mood = DatabaseHelper.queryFirst("mood", "isdeleted = '0' AND registrantid", profile.getString("id"));

                container_1.addView(new ActionItemView(context, R.layout.cell_info_data_hint)
                        .setText(R.id.text, Localization.getLocalizedValue(context, "profile_label_status"))
                        .setText(R.id.hint,mood.getString("name", ""))
                        .setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                var intent = new Intent();
                                FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.PAGE_STATUS, Localization.getLocalizedValue(context, "status_title_status"));
                            }
                        }));

            }

            // The check-in cell uses the eventid stored on the user row, not the eventId argument.
            SelfServiceCheckin.addCheckinCell(container_1, profile.getString("eventid"), null, getActivity(), false, true, false);


            // traveldetails
            if (myprofilesettings.getString("traveldetailsenabled", "0").equals("1")) {
                // The travel row appears only when traveldetailsenabled is "1"; otherwise
                // container_2 is hidden.
                rootView.findViewById(R.id.container_2).setVisibility(View.VISIBLE);
                var container_2 = (LinearLayout) rootView.findViewById(R.id.container_2);
                container_2.removeAllViews();

                var cell = new Cell(context, Localization.getLocalizedValue(context, "profile_action_traveldetails"),
                        ViewStyler.createTintedIcon(getActivity(), R.drawable.icon_travel, ThemeColors.getThemeColor("actionImageOverlayColor")));
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        var intent = new Intent();
                        FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.PAGE_TRAVEL_DETAILS, Localization.getLocalizedValue(context, "traveldetails_title_traveldetails"));
                    }
                });

                container_2.addView(cell);
            } else {
                rootView.findViewById(R.id.container_2).setVisibility(View.GONE);
            }

            // This section shows only when launcher "100" belongs to the current event; it holds
            // the download-contacts row followed by the badge sync row.
            if (LauncherHelper.isLauncherInCurrentEvent("100")) {
                var container_3 = (LinearLayout) rootView.findViewById(R.id.container_3);
                container_3.removeAllViews();

                var cell = new Cell(context, Localization.getLocalizedValue(context, "profile_label_load_contacts"),
                        ViewStyler.createTintedIcon(getActivity(), R.drawable.icon_download, ThemeColors.getThemeColor("actionImageOverlayColor")));
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadContacts();
                    }
                });

                container_3.addView(cell);

                // The badge sync screen links the badge whose contacts the cell above loads.
                var badgeSyncCell = new Cell(context, getString(R.string.page_title_user_settings_sync_badge),
                        ViewStyler.createTintedIcon(getActivity(), R.drawable.ic_sync, ThemeColors.getThemeColor("actionImageOverlayColor")));
                badgeSyncCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FormNavigator.navigateToClassName(getActivity(), new Intent(), FormNavigator.badgeSyncClassName, getString(R.string.page_title_user_settings_sync_badge));
                    }
                });

                container_3.addView(badgeSyncCell);
            } else {
                rootView.findViewById(R.id.container_3).setVisibility(View.GONE);
            }

            // settings
            var container_4 = (LinearLayout) rootView.findViewById(R.id.container_4);
            // The switch row comes from the layout, so it is taken before clearing and re-added;
            // because it stays inside container_4, later refreshes find it again.
            var switchViewParent = container_4.findViewById(R.id.switchViewParent);
            container_4.removeAllViews();

            if (switchViewParent != null) {
                // Screen readers are told the container is a Switch, so the row is announced as a
                // toggle.
                container_4.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setClassName(Switch.class.getName());
                    }
                });

                container_4.addView(switchViewParent);
            }

            var settings = new Cell(context, Localization.getLocalizedValue(context, "profile_action_settings"),
                    ViewStyler.createTintedIcon(getActivity(), R.drawable.icon_settings, ThemeColors.getThemeColor("actionImageOverlayColor")));
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("from_my_profile", true);
                    FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.PAGE_SETTINGS, Localization.getLocalizedValue(context, "settings_title_page"));
                }
            });

            // Inserted at index 0 so Settings sits above the push switch row.
            container_4.addView(settings, 0);

            // privacy
            var container_5 = (LinearLayout) rootView.findViewById(R.id.container_5);
            container_5.removeAllViews();

            // The privacy row appears only when the app row has a privacyurl; a tap passes it as
            // the "url" extra and logs a "privacy" action carrying the same url.
            if (app.has("privacyurl")) {
                var cell = new Cell(context, Localization.getLocalizedValue(context, "profile_action_privacy"),
                        ViewStyler.createTintedIcon(getActivity(), R.drawable.icon_privacy, ThemeColors.getThemeColor("actionImageOverlayColor")));

                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        var url = app.getString("privacyurl");
                        Intent intent = new Intent();
                        intent.putExtra("url", url);
                        FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.PAGE_PRIVACY, null);

                        AnalyticsTracker.instance.trackActionWithExtra("privacy", "app", AppConfig.appId, url);
                    }
                });

                container_5.addView(cell);
            }

            // push
            boolean pushEnabled = PushUtil.isPushEnabled(CurrentEvent.getInstance().getEventId());

            // The listener is removed before setChecked and attached again after, so restoring the
            // stored state does not call setPushEnabled and start a background task on every
            // refresh.
            var switchView = (SwitchCompat) rootView.findViewById(R.id.switchview);
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(pushEnabled);
            var title = (TextView) rootView.findViewById(R.id.push);
            title.setText(Localization.getLocalizedValue(context, "profile_action_allow_push"));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setPushEnabled(isChecked);
                }
            });


            // logout
            boolean doeShowLogout = false;
            // For a "public" event (also the default when permissions is missing) the row shows
            // only in "loginenabled" or "private" login mode; any other permissions value always
            // shows it. E.g. public with login mode "loginenabled" shows it, public with any other
            // mode hides container_6.
            if (event.getString("permissions", "public").equals("public")) {
                if (!LoginChecker.getLoginMode(context).equals("loginenabled") && !LoginChecker.getLoginMode(context).equals("private")) {
                    doeShowLogout = false;
                } else {
                    doeShowLogout = true;
                }
            } else {
                doeShowLogout = true;
            }

            if (doeShowLogout) {
                var container_6 = (LinearLayout) rootView.findViewById(R.id.container_6);
                container_6.removeAllViews();
                Cell logout;
                // Signed-in users get a logout row; others get a login row that opens Login for a
                // result, which onActivityResult handles.
                if (LoginChecker.isLoggedIn(getActivity())) {
                    logout = new Cell(context, Localization.getLocalizedValue(context, "profile_action_logout"),
                            ViewStyler.createTintedIcon(getActivity(), R.drawable.icon_logout, ThemeColors.getThemeColor("actionImageOverlayColor")));
                    logout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logout();
                        }
                    });
                } else {
                    logout = new Cell(context, Localization.getLocalizedValue(context, "profile_action_login"),
                            ViewStyler.createTintedIcon(getActivity(), R.drawable.icon_logout, ThemeColors.getThemeColor("actionImageOverlayColor")));
                    logout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Login is opened with homebutton and restart set to true and request
                            // code 0.
                            var intent = Login.createIntent(getActivity());
                            intent.putExtra("homebutton", true);
                            intent.putExtra("restart", true);
                            startActivityForResult(intent, 0);
                        }
                    });
                }

                container_6.addView(logout);
            } else {
                rootView.findViewById(R.id.container_6).setVisibility(View.GONE);
            }
        }

        // Theme colours are applied even when no context was available.
        applyTheme();
    }

    /**
     * Logs the new switch state, then hands the flag to BackgroundTaskUtil as the parameter of a
     * task named "MyProfileTask", with this fragment as both listener and owner.
     */
    private void setPushEnabled(boolean isEnabled) {
        AnalyticsTracker.instance.trackActionWithExtra("pushpermission", "event", CurrentEvent.getInstance().getEventId(), isEnabled ? "enabled" : "disabled");
        // The flag is passed as the task parameter and reaches performTask as a Boolean.
        BackgroundTaskUtil.executeTaskWithLoadingDialogAndOwner(this, this, "MyProfileTask", isEnabled);
    }

    /**
     * Colours the header background and the name, title and company text; skipped while the
     * fragment has no view.
     */
    private void applyTheme() {
        var view = getView();
        if (view != null) {
            view.findViewById(R.id.header).setBackgroundColor(ThemeColors.getThemeColor("titleBackgroundColor"));
            ((TextView) view.findViewById(R.id.name)).setTextColor(ThemeColors.getThemeColor("titleFontColor"));
            ((TextView) view.findViewById(R.id.title)).setTextColor(ThemeColors.getThemeColor("titleFontColor"));
            ((TextView) view.findViewById(R.id.company)).setTextColor(ThemeColors.getThemeColor("titleFontColor"));
        }
    }

    /**
     * Runs in two passes when the sync queue is not empty: the first shows a warning, and
     * confirming it sets logoutConfirmed and calls logout again, which now passes the guard.
     * Cancel leaves everything as it was.
     */
    private void logout() {
        if (!logoutConfirmed && !NetworkChangeReceiver.isQueueEmpty(getActivity())) {
            new AlertDialog.Builder(getActivity()).setMessage(Localization.getLocalizedValue(getActivity(), "profile_alert_message_not_all_content_synced")).setPositiveButton(Localization.getLocalizedValue(getActivity(), "profile_action_logout"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logoutConfirmed = true;
                    logout();
                }
            }).setNegativeButton(Localization.getLocalizedValue(getContext(), "general_alert_button_cancel"), null).show();
        } else {
            // In "loginenabled" mode the session is cleared before leaving; other modes keep it.
            // Inside a BaseLauncher the activity navigates itself; otherwise the activity finishes
            // with result 415 or 245 for its caller.
            if (LoginChecker.getLoginMode(getActivity()).equals("loginenabled")) {
                LoginChecker.clearSession(getActivity());
                if (getActivity() instanceof BaseLauncher) {
                    ((BaseLauncher) getActivity()).navigateHome((Intent) null);
                } else {
                    getActivity().setResult(415);
                    getActivity().finish();
                }

            } else {
                if (getActivity() instanceof BaseLauncher) {
                    ((BaseLauncher) getActivity()).returnToLauncher();
                } else {
                    getActivity().setResult(245);
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a child finishes with 415 and no data, a result is built with eventid and a
        // linktomodule for this launcher, e.g. launcherid "42" gives "/launcherId:42", then 415 is
        // passed up and this activity finishes. super receives the built intent; other results go
        // to super unchanged.
        if (resultCode == 415 && data == null) {
            data = new Intent();
            data.putExtra("eventid", eventId);
            data.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
            getActivity().setResult(415, data);
            getActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the download-contacts page with the intent that DownloadBadgeContactsFragment creates
     * and its localized title.
     */
    private void downloadContacts() {
        FormNavigator.navigateToClassName(getActivity(), DownloadBadgeContactsFragment.Companion.createIntent(), FormNavigator.PAGE_DOWNLOAD_CONTACTS, getString(R.string.page_title_user_settings_download_badge_contacts));
    }

    /**
     * Passed only to disablePush; success dismisses progressDialog when it is showing, and errors
     * change nothing.
     */
    private PushRegistrar.RegistrationCallback registrationCallback = new PushRegistrar.RegistrationCallback() {
        @Override
        public void onSuccess() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onError() {

        }
    };


    /**
     * The pre, post and cancel callbacks do nothing; the only task started here, MyProfileTask,
     * does all its work in performTask.
     */
    @Override
    public void onPreTask(String taskName) {

    }

    /**
     * Acts only on the Boolean that setPushEnabled passes; any other parameter does nothing.
     * Enabling uses the application context, disabling passes registrationCallback and the
     * activity, and the result is null in every case.
     */
    @Override
    public Object performTask(String taskName, Object parameter) {
        if (parameter instanceof Boolean) {
            Boolean isEnabled = ((Boolean)parameter).booleanValue();

            if (isEnabled) {
                PushRegistrar.enablePush(getContext().getApplicationContext());
            } else {
                PushRegistrar.disablePush(registrationCallback, getActivity());
            }
        }

        return null;
    }

    @Override
    public void onPostTask(String taskName, Object result) {

    }

    @Override
    public void onCancelTask(String taskName, Object params) {

    }
}
