/*
 * Shows the check-in count for one item and, when the event's check-in settings allow it, a
 * section that lets staff download registrants for offline check-in. onResume redraws both parts
 * each time. The offline switch and refresh icon start background tasks through
 * BackgroundTaskUtil, with this fragment as listener: onPreTask puts the section into a
 * downloading state, performTask does the work, and onPostTask stores offline usage as enabled and
 * restores the controls. Turning the switch off stores the choice and, when online, uploads
 * check-ins with a progress dialog. All methods share the cached root view v, so none may run
 * before onCreateView.
 */
package com.melvovio.app.modules.checkin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.selfservice.CheckInSync;
import com.melvovio.app.modules.checkin.selfservice.CheckinManager;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.sync.RegistrantDownloader;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

public class CheckinDashboardFragment  extends BaseFragment implements BackgroundTaskUtil.BackgroundTaskListener {

    /**
     * Root view kept across onCreateView calls; every method looks up its widgets through it.
     */
    private View v;
    /**
     * Set only by newInstance; the value "session" makes updateCounter read a registration total
     * for itemId.
     */
    private String itemType;
    private String itemId;

    /**
     * Reads the stored offline-usage flag for the current event, so each event has its own
     * setting.
     */
    private boolean isOfflineEnabled() {
        Context context = getContext();
        String eventId = CurrentEvent.getInstance().getEventId();
        return PrefsHelper.OfflineCheckinStore.isOfflineUsage(context, eventId);
    }

    public static CheckinDashboardFragment newInstance(String itemType, String itemId) {
        CheckinDashboardFragment fragment = new CheckinDashboardFragment();
        fragment.itemType = itemType;
        fragment.itemId = itemId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view is inflated when none is cached or the cached one has no parent; a cached
        // view that is still attached is detached so it can be returned again.
        if (v == null || v.getClass() == ViewGroup.class || v.getParent() == null) {
            v = inflater.inflate(R.layout.fragment_checkin_dashboard, container, false);
        } else {
            ((ViewGroup) v.getParent()).removeView(v);
        }

        // Labels are localized on every call, including when a cached view is reused.
        Localization.applyTextById(v, R.id.dashboard_text, "checkin_label_total_checkins");
        Localization.applyTextById(v, R.id.leadtracking_label_explain_scan_code, "checkin_label_explain_scan_code");
        Localization.applyTextById(v, R.id.leadtracking_label_explain_email_leads, "checkin_label_search_for_attendees");


        return v;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Both parts are rebuilt on each resume so counts and offline state reflect check-ins or
        // downloads made while the fragment was away.
        updateCounter();
        refreshOfflineSection();


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void refreshOfflineSection() {

        // A missing setting reads as "0", which hides the whole offline section.
        String forceOnlineBehaviour = DatabaseHelper.queryFirst("checkinsettings", "eventid", CurrentEvent.getInstance().getEventId())
                .getString("supportofflinebehaviour", "0");

        if (forceOnlineBehaviour.equals("0")) { // forcing online
            v.findViewById(R.id.offline_container).setVisibility(View.GONE);
        } else {


            ImageView refreshIcon = (ImageView) v.findViewById(R.id.offline_refresh_icon);
            refreshIcon.setImageDrawable(ViewStyler.getInstance(getContext(), R.drawable.ic_sync, ThemeColors.getInstance("navbarColor")));
            refreshIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The refresh icon reruns the same download task that turning the switch on
                    // starts.
                    BackgroundTaskUtil.executeTaskWithOwner(CheckinDashboardFragment.this, CheckinDashboardFragment.this, "download_registrants_and_checkins", null);
                }
            });

            TextView downloadSubtitle = (TextView) v.findViewById(R.id.offline_subtitle);
            downloadSubtitle.setText(getSyncStatusText());

            SwitchCompat switchCompat = (SwitchCompat) v.findViewById(R.id.offline_switch);
            // refreshOfflineSection runs more than once, so the listener from an earlier call is
            // removed first so that setting the checked state here does not fire it.
            switchCompat.setOnCheckedChangeListener(null);
            switchCompat.setChecked(isOfflineEnabled());
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Called when the switch changes state; isChecked is the new state
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                    // Turning on does not store the flag here; onPostTask stores true once the
                    // download task has finished.
                    if (isChecked) {
                        if (AppUtils.isOnline(getContext())) {
                            BackgroundTaskUtil.executeTaskWithOwner(CheckinDashboardFragment.this, CheckinDashboardFragment.this, "download_registrants_and_checkins", null);
                        } else {
                            // Calling setChecked(false) below fires this listener again with
                            // false, so the else branch stores false, hides the subtitle and icon,
                            // and rebuilds the section; because the device is offline, no sync
                            // starts.
                            Toast.makeText(buttonView.getContext(), Localization.getLocalizedValue(buttonView.getContext(), "general_alert_message_please_check_your_connection"), Toast.LENGTH_SHORT).show();

                            // Reset the switch
                            buttonView.setChecked(false);
                            // Return here because there are no actions to be done
                            return;
                        }
                    } else {
                        // Offline usage is set to disabled

                        // Hide download date items
                        v.findViewById(R.id.offline_subtitle).setVisibility(View.GONE);
                        // Hide refresh icon
                        v.findViewById(R.id.offline_refresh_icon).setVisibility(View.GONE);


                        // Store the value
                        PrefsHelper.OfflineCheckinStore.setOfflineUsage(getContext(), CurrentEvent.getInstance().getEventId(), isChecked);

                        // Refresh the screen
                        refreshOfflineSection();

                        // Start sync
                        if (AppUtils.isOnline(getContext())) {
                            // The application context is passed so the sync is not tied to this
                            // fragment's context.
                            startSync(getContext().getApplicationContext());
                        }
                    }
                }
            });


            // Both branches set the same title; only the subtitle and refresh icon depend on the
            // stored flag.
            if (isOfflineEnabled()) {
                Localization.applyTextById(v, R.id.offline_title, "checkin_label_download_all_registrants");
                v.findViewById(R.id.offline_subtitle).setVisibility(View.VISIBLE);
                TextView subText = (TextView) v.findViewById(R.id.offline_subtitle);
                subText.setText(getSyncStatusText());
                v.findViewById(R.id.offline_refresh_icon).setVisibility(View.VISIBLE);
            } else {
                Localization.applyTextById(v, R.id.offline_title, "checkin_label_download_all_registrants");
                v.findViewById(R.id.offline_subtitle).setVisibility(View.GONE);
                v.findViewById(R.id.offline_refresh_icon).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asynchronously syncs the offline check-ins, showing an uploading message
     */
    private void startSync(Context context) {
        // TASK_SYNC is started with a dialog showing the uploading message, so onPreTask has no UI
        // work for it.
        BackgroundTaskUtil.executeTaskWithDialogAndOwner(this, this, "TASK_SYNC", null,
                Localization.getLocalizedValue(context.getApplicationContext(), "photosharer_alert_message_uploading"));
    }

    public void updateCounter() {

        View widget = v.findViewById(R.id.widget);
        View noContent = v.findViewById(R.id.no_content);

        // Count of check-ins already recorded for this item type and id.
        int checkinCount = new CheckinManager(getActivity(), itemType, itemId).getCheckinCount();
        String total;
        ProgressBar progressBar;
        // Only sessions have a total; any other type, or a session row without regcount, gives
        // "-".
        if (itemType.equals("session")) {
            total = DatabaseHelper.queryFirst("sessions", "id", itemId).getString("regcount", "-");
        } else {
            total = "-";
        }
        // A count of zero or less shows the no-content view in place of the counter widget.
        if (checkinCount <= 0) {
            noContent.setVisibility(View.VISIBLE);
            widget.setVisibility(View.GONE);
        } else {
            noContent.setVisibility(View.GONE);
            widget.setVisibility(View.VISIBLE);
            progressBar = ((ProgressBar) v.findViewById(R.id.progressBar));

            // setProgressTintList needs API 21, so older devices keep the default bar color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar.setProgressTintList(ColorStateList.valueOf(ThemeColors.getInstance("buttonBackgroundColor")));
            }

            // With no usable total the counter shows the bare count and the bar is drawn full,
            // e.g. 12 check-ins shows "12" with progress 100 of 100.
            if (total.equals("-") || total.equals("0")) {
                ((TextView) v.findViewById(R.id.total_counter)).setText(String.valueOf(checkinCount));
                progressBar.setMax(100);
                progressBar.setProgress(100);
            } else {
                // Here regcount must be a numeric string, since Integer.parseInt throws
                // NumberFormatException otherwise; e.g. 12 check-ins of "40" gives max 40,
                // progress 12 and the text "12/40".
                progressBar.setMax(Integer.parseInt(total));
                progressBar.setProgress(checkinCount);
                ((TextView) v.findViewById(R.id.total_counter)).setText(checkinCount + "/" + total);
            }
        }

    }

    @Override
    public void onPreTask(String taskName) {
        // The switch is disabled while downloading, so it cannot be toggled until onPostTask
        // enables it again.
        if ("download_registrants_and_checkins".equals(taskName)) {
            v.findViewById(R.id.offline_switch).setEnabled(false);
            Localization.applyTextById(v, R.id.offline_subtitle, "checkin_label_downloading");
            v.findViewById(R.id.offline_subtitle).setVisibility(View.VISIBLE);
            v.findViewById(R.id.offline_progress_bar).setVisibility(View.VISIBLE);
            v.findViewById(R.id.offline_refresh_icon).setVisibility(View.GONE);
        }
    }

    @Override
    public Object performTask(String taskName, final Object param) {
        if ("download_registrants_and_checkins".equals(taskName)) {

            // The download task's work is this getInstance call for the current event; its return
            // value is not kept.
            RegistrantDownloader.getInstance(getContext(), CurrentEvent.getInstance().getEventId());

        } else if ("TASK_SYNC".equals(taskName)) {
            // Uploads check-ins using the application context; the same call runs whether the sync
            // came from turning offline use off.
            CheckInSync.syncCheckIns(getContext().getApplicationContext(), true);
        }
        // Both tasks return null.
        return null;
    }

    /**
     * A blank stored timestamp shows the downloading label; otherwise the text reads downloaded,
     * then " - ", then the last-sync label, ": " and the timestamp.
     */
    private String getSyncStatusText() {
        String last = PrefsHelper.OfflineCheckinStore.getSyncTimestamp(getContext(), CurrentEvent.getInstance().getEventId());
        if (TextHelper.isBlank(last)) {
            return Localization.getLocalizedValue(getContext(), "checkin_label_downloading");
        } else {
            return Localization.getLocalizedValue(getContext(), "checkin_label_downloaded") + " - "
                    + Localization.getLocalizedValue(getContext(), "checkin_label_last_sync")
                    + ": " + last;
        }
    }

    @Override
    public void onCancelTask(String taskName, Object param) {
    }

    /**
     * Only the download task needs UI work afterwards; TASK_SYNC's dialog is managed by
     * BackgroundTaskUtil.
     */
    @Override
    public void onPostTask(String taskName, final Object param) {
        if ("download_registrants_and_checkins".equals(taskName)) {

            // Re-enables the switch that onPreTask disabled.
            v.findViewById(R.id.offline_switch).setEnabled(true);

            // Download registrants was OK so confirm that offline is enabled
            PrefsHelper.OfflineCheckinStore.setOfflineUsage(getContext(), CurrentEvent.getInstance().getEventId(), true);

            // Refresh the screen
            refreshOfflineSection();

            // These steps come after refreshOfflineSection, so the subtitle and icon end up
            // visible even if the rebuild hid them.
            TextView subTitle = (TextView) v.findViewById(R.id.offline_subtitle);
            subTitle.setText(getSyncStatusText());
            v.findViewById(R.id.offline_subtitle).setVisibility(View.VISIBLE);
            // refreshOfflineSection never changes the progress bar, so the one shown by onPreTask
            // is hidden here.
            v.findViewById(R.id.offline_progress_bar).setVisibility(View.GONE);
            v.findViewById(R.id.offline_refresh_icon).setVisibility(View.VISIBLE);
        }
    }
}
