/*
 * Shows check-in totals for one event parent: total checked in, currently in and checked out, with
 * a one-page pager that holds the dashboard, scan and search buttons, and a menu with sync and
 * check-out-all actions. onActivityCreated reads the fragment arguments and the event's
 * checkinsettings row, then binds and themes the views. onResume refreshes the counters and starts
 * a loop that runs CheckinCountTask every 30 seconds while the fragment is resumed. Network
 * broadcasts toggle the search button, and a reconnect starts a 500 ms poll that rebuilds the menu
 * once no unsynced checkins remain. Check-out-all runs through BackgroundTaskUtil, with this
 * fragment supplying performTask and onPostTask.
 */
package com.melvovio.app.modules.checkin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.listeners.Callbacks;
import com.melvovio.app.modules.checkin.selfservice.CheckinCountTask;
import com.melvovio.app.modules.checkin.selfservice.CheckinManager;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.List;

public class InterestsView extends BaseFragment implements View.OnClickListener, BackgroundTaskUtil.BackgroundTaskListener {
    private String eventId;
    private String parentId;
    private String parentType;
    /**
     * Holds the single page built in onActivityCreated. TabsAdapter keeps the same list reference,
     * and onCancel and onPostTask iterate it.
     */
    private List<FragmentTab> tabList;
    private TextView totalView, inView, outView;
    /**
     * Set in onResume and cleared in onPause. refreshRunnable checks it, so the 30-second loop
     * stops on its first run after a pause.
     */
    private boolean isResumed;
    /**
     * elapsedRealtime of the last counter tap that openListForTab accepted. Ignored taps leave it
     * unchanged.
     */
    private long lastClickTime;
    /**
     * Derived from the disablecheckout setting. When true, the in and out counter tiles and the
     * check-out-all menu item are not shown.
     */
    private boolean checkoutDisabled;

    /**
     * As a final int with a constant initializer, this is a compile-time constant, so
     * onRequestPermissionsResult can use it as a case label. The request and the result handler
     * must use the same value.
     */
    final private int cameraRequestCode = 185;

    /**
     * Pairs a page fragment with the title that TabsAdapter.getPageTitle returns for it.
     */
    private class FragmentTab {
        public FragmentTab(Fragment fragment, String title) {
            this.fragment = fragment;
            this.title = title;
        }
        public Fragment fragment;
        public String title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view recreation. A kept view must be detached from its old parent
        // before it is returned, because Android throws IllegalStateException when a view that
        // already has a parent is added to another one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_checkin_detail, container, false);
        }
        else if(rootView != null) {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewRecreated = true;
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the icon depends on whether any checkins row has synced "0". Both branches add id
        // 44, which onOptionsItemSelected handles as a count refresh.
        if(DatabaseHelper.countRows("checkins", "synced", "0") > 0) {
            MenuItem item = menu.add(0, 44, 0, "refresh");
            item.setIcon(R.drawable.navbar_sync_unsynceditems);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem item = menu.add(0, 44, 0, "refresh");
            item.setIcon(R.drawable.navbar_sync);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Id 43 is check-out-all, handled in onOptionsItemSelected.
        if(!checkoutDisabled) {
            menu.add(0, 43, 0, Localization.getLocalizedValue(getActivity(), "checkin_action_check_out_all_attendees")).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 43) {
            // The "No" button has a null listener, so it only dismisses the dialog.
            new AlertDialog.Builder(getActivity()).setMessage(Localization.getLocalizedValue(getActivity(), "checkin_alert_message_are_you_sure_check_out_all_attendees")).setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The tabs and counters are reloaded in onPostTask once the checkout finishes.
                    checkOutAll();
                }
            }).setNegativeButton(Localization.getLocalizedValue(getContext(), "general_alert_button_no"), null).show();
        }
        else if(item.getItemId() == 44) {
            // Runs on the thread pool executor, so it does not queue behind AsyncTasks on the
            // default serial executor. taskCallback.onCancel is where the counters and the
            // dashboard tab are refreshed.
            CheckinCountTask checkinCountTask = new CheckinCountTask(getContext(), taskCallback);
            checkinCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Returns the superclass result, so this method does not itself report the item as
        // consumed.
        return super.onOptionsItemSelected(item);
    }

    private void checkOutAll() {
        // "TASK_CHECKOUT_ALL" must match the case in performTask. This fragment is both the task
        // owner and its listener.
        BackgroundTaskUtil.executeTaskWithDialogAndOwner(this, this, "TASK_CHECKOUT_ALL", null, Localization.getLocalizedValue(getContext().getApplicationContext(), "photosharer_alert_message_uploading"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Localization.applyTextById(getView(), R.id.checkins_in_lbl, "checkin_label_currently_in");
        Localization.applyTextById(getView(), R.id.checkins_total_lbl, "checkin_label_checked_in");
        Localization.applyTextById(getView(), R.id.checkins_out_lbl, "checkin_label_checked_out");

        // The arguments must carry these three keys. TabsAdapter later copies the same Bundle onto
        // each page fragment.
        eventId = getArguments().getString("eventid");
        parentType = getArguments().getString("parenttype");
        parentId = getArguments().getString("parentid");

        DataRow settings = DatabaseHelper.queryFirst("checkinsettings", "eventid", eventId);
        // Any value other than "0" disables checkout. For example, "1" gives true, and a missing
        // value falls back to "0" and gives false.
        checkoutDisabled = !settings.getString("disablecheckout", "0").equals("0");
        // Overwrites the field default. The value is passed as the checkInType extra to the list,
        // scan and search screens.
        checkInType = settings.getString("checkintype", "fastscan");

        totalView = (TextView)getView().findViewById(R.id.checkins_total);
        inView = (TextView)getView().findViewById(R.id.checkins_in);
        outView = (TextView)getView().findViewById(R.id.checkins_out);

        getView().findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(ThemeColors.getColor("actionbarBackgroundColor"));
        getView().findViewById(R.id.checkins_counter_border_1).setBackgroundColor(ThemeColors.getColor("actionbarContentColor"));
        getView().findViewById(R.id.checkins_counter_border_2).setBackgroundColor(ThemeColors.getColor("actionbarContentColor"));
        ((TextView)getView().findViewById(R.id.checkins_in_lbl)).setTextColor(ThemeColors.getColor("actionbarContentColor"));
        ((TextView)getView().findViewById(R.id.checkins_total_lbl)).setTextColor(ThemeColors.getColor("actionbarContentColor"));
        ((TextView)getView().findViewById(R.id.checkins_out_lbl)).setTextColor(ThemeColors.getColor("actionbarContentColor"));
        totalView.setTextColor(ThemeColors.getColor("actionbarContentColor"));
        inView.setTextColor(ThemeColors.getColor("actionbarContentColor"));
        outView.setTextColor(ThemeColors.getColor("actionbarContentColor"));



        // All three counter tiles route to onClick, which forwards them to openListForTab.
        getActivity().findViewById(R.id.checkins_total_ll).setOnClickListener(this);
        getActivity().findViewById(R.id.checkins_in_ll).setOnClickListener(this);
        getActivity().findViewById(R.id.checkins_out_ll).setOnClickListener(this);

        final ImageView scanButton = (ImageView)getView().findViewById(R.id.scan);
        ShapeDrawable buttonWrapperScan = new ShapeDrawable(new OvalShape());
        buttonWrapperScan.getPaint().setColor(ThemeColors.getColor("navbarColor"));
        // Only for a white navbar is the icon replaced with a copy tinted in navigationColor. For
        // other navbar colours the layout's own icon stays on the oval background.
        if(ThemeColors.getColor("navbarColor") == Color.WHITE) {
            scanButton.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_barcode, ThemeColors.getColor("navigationColor")));
        }
        scanButton.setBackgroundDrawable(buttonWrapperScan);
        scanButton.setContentDescription(Localization.getLocalizedValue(getContext(), "general_action_scan"));
        scanButton.setOnClickListener(this);

        final ImageView searchButton = (ImageView)getView().findViewById(R.id.search);
        ShapeDrawable buttonWrapperSearch = new ShapeDrawable(new OvalShape());
        buttonWrapperSearch.getPaint().setColor(ThemeColors.getColor("navbarColor"));
        if(ThemeColors.getColor("navbarColor") == Color.WHITE) {
            searchButton.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_search, ThemeColors.getColor("navigationColor")));
        }
        searchButton.setBackgroundDrawable(buttonWrapperSearch);
        searchButton.setContentDescription(Localization.getLocalizedValue(getContext(), "general_label_search"));
        searchButton.setOnClickListener(this);

        // The child manager nests the pager's page fragments under this fragment.
        FragmentManager fm = getChildFragmentManager();

        tabList = new ArrayList<>();

        tabList.add(new FragmentTab(CheckinDashboardFragment.newInstance(parentType, parentId), Localization.getLocalizedValue(getActivity(), "checkin_label_checked_in")));

        View outWrapper = getView().findViewById(R.id.checkins_out_ll);
        View outBorder = getView().findViewById(R.id.checkins_counter_border_2);
        View inWrapper = getView().findViewById(R.id.checkins_in_ll);
        View inBorder = getView().findViewById(R.id.checkins_counter_border_1);
        // With checkout disabled, the in and out tiles and both borders are hidden, and only the
        // total tile remains.
        if(checkoutDisabled) {
            outWrapper.setVisibility(View.GONE);
            outBorder.setVisibility(View.GONE);
            inWrapper.setVisibility(View.GONE);
            inBorder.setVisibility(View.GONE);
        } else {
            outWrapper.setVisibility(View.VISIBLE);
            outBorder.setVisibility(View.VISIBLE);
            inWrapper.setVisibility(View.VISIBLE);
            inBorder.setVisibility(View.VISIBLE);
        }

        // The adapter shares tabList, so onPostTask and onCancel reach the same fragment instances
        // that the pager shows.
        TabsAdapter adapter = new TabsAdapter(tabList, fm);
        ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // On going offline, a red banner is shown. Search is greyed out and made unclickable only
        // when offline usage is not enabled for this event; otherwise it stays usable.
        offlineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewStyler.showBanner(getActivity(), Localization.getLocalizedValue(context, "checkin_label_no_internet"), Color.parseColor("#F44336"));
                if(!PrefsHelper.OfflineCheckinStore.isOfflineUsage(context, eventId)) {
                    searchButton.setClickable(false);
                    ShapeDrawable buttonWrapperSearch = new ShapeDrawable(new OvalShape());
                    buttonWrapperSearch.getPaint().setColor(Color.parseColor("#eaeaea"));
                    if (ThemeColors.getColor("navbarColor") == Color.WHITE) {
                        searchButton.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_search, ThemeColors.getColor("navigationColor")));
                    }
                    searchButton.setBackgroundDrawable(buttonWrapperSearch);
                }
            }
        };

        // On reconnect, the banner is hidden, the search button is restored to its themed look,
        // and the unsynced-row poll is started.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewStyler.hideBanner(getActivity());
                searchButton.setClickable(true);
                ShapeDrawable buttonWrapperSearch = new ShapeDrawable(new OvalShape());
                buttonWrapperSearch.getPaint().setColor(ThemeColors.getColor("navbarColor"));
                if (ThemeColors.getColor("navbarColor") == Color.WHITE) {
                    searchButton.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_search, ThemeColors.getColor("navigationColor")));
                }
                searchButton.setBackgroundDrawable(buttonWrapperSearch);
                syncHandler.post(syncCheckRunnable);
            }
        };
    }

    /**
     * Defaults to "fastscan" until onActivityCreated reads the checkintype setting.
     */
    private String checkInType = "fastscan";

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding the menu reruns onCreateOptionsMenu, so the sync icon reflects the current
        // count of unsynced rows.
        Activity activity = getActivity();
        if (activity != null)
            activity.invalidateOptionsMenu();

        refreshCounters();

        isResumed = true;
        // Starts the refresh loop. The first count task runs immediately, and refreshRunnable then
        // reposts itself every 30 seconds while isResumed stays true.
        refreshHandler.post(refreshRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The posted runnable is not removed here. It sees isResumed as false on its next run and
        // does not repost.
        isResumed = false;
    }

    /**
     * Reads all three counts from a CheckinManager for the current parent: total from
     * getCheckinCount, out from getCheckoutCount and in from getTodayCheckinCount. The null checks
     * skip text views that onActivityCreated has not bound yet.
     */
    private void refreshCounters() {
        CheckinManager checkinManager = new CheckinManager(getActivity(), parentType, parentId);

        int total = checkinManager.getCheckinCount();
        int out = checkinManager.getCheckoutCount();
        int in = checkinManager.getTodayCheckinCount();

        if (totalView != null)
            totalView.setText(total + "");
        if (inView != null)
            inView.setText(in + "");
        if (outView != null)
            outView.setText(out + "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkins_in_ll:
            case R.id.checkins_out_ll:
            case R.id.checkins_total_ll:
                openListForTab(v.getId());
                break;
            case R.id.scan:
                // Without camera permission, only the request is made, and
                // onRequestPermissionsResult opens the scanner once it is granted. With
                // permission, the scanner opens at once.
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
                }
                else {
                    FormNavigator.navigateToClassName(getActivity(), buildBaseIntent(), FormNavigator.SCAN, Localization.getLocalizedValue(getActivity(), "checkin_action_scan"));
                }
                break;
            case R.id.search:
                Intent intent = buildBaseIntent();
                // Tells the search screen to open with search active. The other extras come from
                // buildBaseIntent.
                intent.putExtra("intent_extra_open_search", true);
                FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.SEARCH, Localization.getLocalizedValue(getActivity(), "checkin_action_search"));
                break;
        }
    }

    private void openListForTab(int listType) {
        // Taps within 1000 ms of the last accepted tap are dropped. For example, with a tap
        // accepted at 5000, a tap at 5600 (600 ms) is ignored, and one at 6200 (1200 ms) is
        // accepted and sets lastClickTime to 6200.
        long currentTime = SystemClock.elapsedRealtime();
        long timeElapsed = currentTime - lastClickTime;
        if (timeElapsed < 1000) {
            return;
        }
        else
            lastClickTime = SystemClock.elapsedRealtime();

        String title = "";
        Intent intent = null;
        // list modes: 0 = total, 1 = currently in, 2 = checked out
        switch (listType) {
            case R.id.checkins_in_ll:
                title = Localization.getLocalizedValue(getContext(), "checkin_label_currently_in");
                intent = CheckinListFragment2.createIntent(1, parentType, parentId);
                break;
            case R.id.checkins_out_ll:
                title = Localization.getLocalizedValue(getContext(), "checkin_label_checked_out");
                intent = CheckinListFragment2.createIntent(2, parentType, parentId);
                break;
            case R.id.checkins_total_ll:
                title = Localization.getLocalizedValue(getContext(), "checkin_label_checked_in");
                intent = CheckinListFragment2.createIntent(0, parentType, parentId);
                break;
        }

        // An id that matches no case leaves intent null, and nothing opens.
        if(intent != null) {
            intent.putExtra("checkInType", checkInType);
            FormNavigator.navigateToClass(getActivity(), intent, CheckinListFragment2.class, title);
        }
    }

    /**
     * These are the extras shared by the scan and search screens. The permission-result path
     * builds its own intent with the same extras.
     */
    private Intent buildBaseIntent() {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("parenttype", parentType);
        intent.putExtra("parentid", parentId);
        intent.putExtra("checkInType", checkInType);
        return intent;
    }

    /**
     * Serves the fixed fragments in tabList. getArguments here resolves to the enclosing
     * InterestsView, because TabsAdapter itself is not a Fragment.
     */
    public class TabsAdapter extends FragmentPagerAdapter {

        private List<FragmentTab> tabs;

        public TabsAdapter(List<FragmentTab> tabList, FragmentManager fm) {
            super(fm);
            tabs = tabList;
        }

        @Override
        public Fragment getItem(int position) {
            // Hands each page the parent fragment's arguments (eventid, parenttype, parentid)
            // before the pager attaches it.
            tabs.get(position).fragment.setArguments(getArguments());
            return tabs.get(position).fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            // A denied request does nothing. Navigation happens only when a fresh permission check
            // shows the camera is granted.
            case cameraRequestCode: {

                Intent intent = new Intent();
                intent.putExtra("eventid", eventId);
                intent.putExtra("parenttype", parentType);
                intent.putExtra("parentid", parentId);
                intent.putExtra("checkInType", checkInType);

                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.SCAN, Localization.getLocalizedValue(getActivity(), "checkin_action_scan"));
                }
                break;
            }
        }
    }

    /**
     * Passed to every CheckinCountTask, from both the refresh loop and the sync menu item.
     */
    private Callbacks.CancelListener taskCallback = new Callbacks.CancelListener() {
        @Override
        public void onBegin(String taskId) {
            if(loadingDialog != null && loadingDialog.isShowing()) {
            }
        }

        @Override
        public void onCancel() {
            if(loadingDialog != null && loadingDialog.isShowing()) {
            }
            refreshCounters();

            // The size guard protects get(0). Only a CheckinDashboardFragment in the first slot is
            // told to update its counter.
            if(tabList.size() > 0) {
                FragmentTab fragmentTab = tabList.get(0);
                if(fragmentTab.fragment instanceof CheckinDashboardFragment) {
                    ((CheckinDashboardFragment) fragmentTab.fragment).updateCounter();
                }
            }
        }

        @Override
        public void onBegin() {
            if(loadingDialog != null) {
            }
        }
    };

    /**
     * Handler() binds to the Looper of the thread that constructs this fragment, and both polling
     * runnables run there.
     */
    Handler syncHandler = new Handler();
    /**
     * Reposts itself every 500 ms while any checkins row has synced "0". Once the count reaches
     * zero, it rebuilds the menu so the plain sync icon replaces the unsynced one.
     */
    private Runnable syncCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if(DatabaseHelper.countRows("checkins", "synced", "0") > 0) {

                syncHandler.postDelayed(syncCheckRunnable, 500);
            } else {
                android.app.Activity activity = getActivity();
                if (activity != null)
                    activity.invalidateOptionsMenu();
            }
        }
    };

    Handler refreshHandler = new Handler();
    /**
     * Uses the default execute, unlike the menu refresh, and schedules itself again after 30*1000
     * = 30000 ms.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if(isResumed) {
                CheckinCountTask checkinCountTask = new CheckinCountTask(getContext(), taskCallback);
                checkinCountTask.execute();
                refreshHandler.postDelayed(refreshRunnable, 30*1000);
            }
        }
    };

    @Override
    public void onPreTask(String taskId) {

    }

    /**
     * Only "TASK_CHECKOUT_ALL" does any work: it builds a CheckinManager on the application
     * context and calls processStoredCheckins. Every task id returns null, and unknown ids do
     * nothing.
     */
    @Override
    public Object performTask(String taskId, Object parameter) {
        switch(taskId) {
            case "TASK_CHECKOUT_ALL":
                CheckinManager checkinManager = new CheckinManager(getContext().getApplicationContext(), parentType, parentId);
                checkinManager.processStoredCheckins();
                break;
        }
        return null;
    }

    @Override
    public void onPostTask(String taskId, Object result) {
        // Runs only for the check-out-all task, and only while this fragment is still added. It
        // calls onResume on each added page fragment and then on this fragment, which refreshes
        // the counters, rebuilds the menu and posts refreshRunnable again.
        if ("TASK_CHECKOUT_ALL".equals(taskId) && isAdded()) {
            for(FragmentTab fragmentTab : tabList) {
                if (fragmentTab.fragment.isAdded()) {
                    fragmentTab.fragment.onResume();
                }
            }
            onResume();
        }
    }

    /**
     * Cancelling a task needs no cleanup here.
     */
    @Override
    public void onCancelTask(String taskId, Object parameter) {

    }
}
