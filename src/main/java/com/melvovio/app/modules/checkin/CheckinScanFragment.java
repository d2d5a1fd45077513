/*
 * Runs the camera check-in screen for the current event. A scanned or hand-typed code goes to the
 * check-in or the check-out list fragment, depending on which pager tab is open. The event's
 * "checkinsettings" row decides whether the camera switch button, the check-out tab and the
 * check-out counters appear, and which mode the lists use. The three counters come from
 * CheckinManager. They refresh on resume, on the "<package>.checkin_count_updated" broadcast, and
 * alongside a 30-second poll that starts CheckinCountTask. onActivityCreated must assign scanner
 * and viewPager before onResume and the scan callbacks use them.
 */
package com.melvovio.app.modules.checkin;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.Result;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.selfservice.CheckinCountTask;
import com.melvovio.app.modules.checkin.selfservice.CheckinManager;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ManualInputDialog;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.app.views.zxing.ZxingConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the scanner's result handler and as the page listener for the tab strip, so scans and
 * tab switches both come back to this fragment.
 */
public class CheckinScanFragment extends BaseFragment implements OnPageChangeListener, ZXingScannerView.ResultHandler {

    private TextView checkedInCountView;
    private TextView checkedOutCountView;
    private TextView totalCountView;
    private ZXingScannerView scanner;
    private boolean initialScroll=true;
    private CheckinListFragment checkInListFragment;
    private ViewPager viewPager;
    /**
     * One-shot flag that makes onPageSelected ignore the selection caused by its own "No" revert,
     * so the confirmation dialog does not reopen.
     */
    private boolean skipPageChange;
    private CheckinListFragment checkOutListFragment;
    /**
     * True when the event's "disablecheckout" setting is anything but "0". When set, only the
     * check-in tab and the total counter are shown.
     */
    private boolean checkoutDisabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is cached and reused when the view is recreated. A reused view must
        // first be removed from its old parent, because Android rejects adding a view that still
        // has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_scan_tabs, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            viewRecreated=true;
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The icon shows the action a tap will take: flash_on while the flash is off, and
        // flash_off while it is lit.
        ViewStyler.styleButton(this, R.id.scan_flash, R.drawable.flash_on, Localization.getLocalizedValue(getContext(), "scan_label_flash"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton imageButton = (ImageButton) v;
                ZXingScannerView scanner = (ZXingScannerView) getActivity().findViewById(R.id.scanner);
                if (scanner.getFlash()) {
                    scanner.setFlash(false);
                    imageButton.setImageResource(R.drawable.flash_on);
                } else {
                    scanner.setFlash(true);
                    imageButton.setImageResource(R.drawable.flash_off);
                }
            }
        });
        ZxingConfig.initScanner();
        int numberOfCameras = Camera.getNumberOfCameras();
        DataRow row = DatabaseHelper.queryFirst("checkinsettings", "eventid", CurrentEvent.getInstance().getEventId());
        // The switch-camera button appears only when the device has more than one camera and
        // "cameratype" is "both" (the default when the column is empty). For example, two cameras
        // with cameratype "back" leave the button hidden.
        if (numberOfCameras > 1 && row.getString("cameratype", "both").equals("both")) {
            ViewStyler.styleButton(this, R.id.scan_change_camera, R.drawable.selfie, Localization.getLocalizedValue(getContext(), "scan_change_camera"), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageButton imageButton = (ImageButton) v;
                    ZXingScannerView scanner = (ZXingScannerView) getActivity().findViewById(R.id.scanner);
                    scanner.switchCamera();
                }
            });
        } else {
            view.findViewById(R.id.scan_change_camera).setVisibility(View.GONE);
        }
        ViewStyler.styleButton(this, R.id.scan_manual_input, R.drawable.manual_input, Localization.getLocalizedValue(getContext(), "scan_label_keyboard"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                ManualInputDialog.OnSubmitListener onSubmitListener = new ManualInputDialog.OnSubmitListener() {
                    @Override
                    public void onSubmit(String qrcode) {
                        // The typed code is routed by the open tab: index 0 goes to the check-in
                        // list and index 1 to the check-out list, matching the order of the tabs
                        // built in onActivityCreated.
                        switch (viewPager.getCurrentItem()) {
                            case 0:
                                checkInListFragment.onScanResult(qrcode);
                                break;
                            case 1:
                                checkOutListFragment.onScanResult(qrcode);
                                break;
                        }
                    }
                };
                ManualInputDialog dlg = new ManualInputDialog(getContext(), onSubmitListener);
                dlg.show();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DataRow row = DatabaseHelper.queryFirst("checkinsettings", "eventid", CurrentEvent.getInstance().getEventId());
        // The default "0" leaves check-out enabled, so an event with no value keeps both tabs. A
        // value such as "1" disables check-out.
        checkoutDisabled=!row.getString("disablecheckout", "0").equals("0");
        Localization.applyTextById(getView(), R.id.checkins_in_lbl, "checkin_label_currently_in");
        Localization.applyTextById(getView(), R.id.checkins_total_lbl, "checkin_label_checked_in");
        Localization.applyTextById(getView(), R.id.checkins_out_lbl, "checkin_label_checked_out");
        totalCountView = (TextView) getView().findViewById(R.id.checkins_total);
        checkedInCountView = (TextView) getView().findViewById(R.id.checkins_in);
        checkedOutCountView = (TextView) getView().findViewById(R.id.checkins_out);

        // The total counter opens CheckinListFragment2 with list type 0. The check-out counter
        // uses type 2 and the currently-in counter type 1, all with the same parent type and id
        // from the arguments.
        getActivity().findViewById(R.id.checkins_total_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = Localization.getLocalizedValue(getContext(), "checkin_label_checked_in");
                Intent intent = CheckinListFragment2.createIntent(0,
                        getArguments().getString("parenttype"), getArguments().getString("parentid"));
                FormNavigator.navigateToClass(getActivity(), intent, CheckinListFragment2.class, title);
            }
        });
        // With check-out disabled, both the check-out and currently-in counters are hidden along
        // with their separators, leaving only the total.
        if (checkoutDisabled) {
            getView().findViewById(R.id.checkins_out_ll).setVisibility(View.GONE);
            getView().findViewById(R.id.checkout_separator).setVisibility(View.GONE);
            getView().findViewById(R.id.checkins_in_ll).setVisibility(View.GONE);
            getView().findViewById(R.id.currently_in_separator).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.checkins_out_ll).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.checkout_separator).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.checkins_out_ll).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = Localization.getLocalizedValue(getContext(), "checkin_label_checked_out");
                    Intent intent = CheckinListFragment2.createIntent(2,
                            getArguments().getString("parenttype"), getArguments().getString("parentid"));
                    FormNavigator.navigateToClass(getActivity(), intent, CheckinListFragment2.class, title);
                }
            });
            getView().findViewById(R.id.checkins_in_ll).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.currently_in_separator).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.checkins_in_ll).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = Localization.getLocalizedValue(getContext(), "checkin_label_currently_in");
                    Intent intent = CheckinListFragment2.createIntent(1,
                            getArguments().getString("parenttype"), getArguments().getString("parentid"));
                    FormNavigator.navigateToClass(getActivity(), intent, CheckinListFragment2.class, title);
                }
            });
        }


        // The third argument is true for the check-in list and false for the check-out list. Both
        // lists share the parent ids and the "checkintype" mode, which defaults to "fastscan".
        checkInListFragment = CheckinListFragment.newInstance(getArguments().getString("parenttype"), getArguments().getString("parentid"), true);
        checkInListFragment.setMode(row.getString("checkintype", "fastscan"));

        if (!checkoutDisabled) {
            checkOutListFragment = CheckinListFragment.newInstance(getArguments().getString("parenttype"), getArguments().getString("parentid"), false);
            checkOutListFragment.setMode(row.getString("checkintype", "fastscan"));
        }

        // The order of this list fixes the pager indices that handleResult and manual input switch
        // on: 0 is check-in, 1 is check-out.
        List<TabInfo> infos = new ArrayList<>();
        infos.add(new TabInfo(checkInListFragment, Localization.getLocalizedValue(getActivity(), "checkin_label_check_in")));
        if (!checkoutDisabled) {
            infos.add(new TabInfo(checkOutListFragment, Localization.getLocalizedValue(getActivity(), "checkin_label_check_out")));
        }
        CheckinPagerAdapter pagerAdapter = new CheckinPagerAdapter(infos, getChildFragmentManager());
        viewPager = (ViewPager) getView().findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setViewPager(viewPager);

        View tabscontainer = getView().findViewById(R.id.tabscontainer);
        // With a single tab there is nothing to switch, so the whole strip container is hidden.
        // Colours are still applied so the strip is styled either way.
        if (checkoutDisabled) {
            tabscontainer.setVisibility(View.GONE);
        }
        tabscontainer.setBackgroundColor(ThemeColors.getColor("topTabBackgroundcolor"));
        tabs.setIndicatorColor(ThemeColors.getColor("topTabBackgroundcolorHigh"));
        tabs.setTextColor(ThemeColors.getColor("topTabTextColor"));

        // Page changes reach onPageSelected through the tab strip's listener.
        tabs.setOnPageChangeListener(this);

        // The scanner field is set here, and onResume calls it without a null check, so this must
        // run first.
        scanner = (ZXingScannerView) getView().findViewById(R.id.scanner);
        scanner.setAutoFocus(true);
        scanner.setResultHandler(this);

        // The banner is always shown when offline. The blocking dialog appears only when offline
        // check-in use is not enabled for the current event.
        offlineReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewStyler.showBanner(getActivity(), Localization.getLocalizedValue(context, "checkin_label_no_internet"), Color.parseColor("#F44336"));

                if (!PrefsHelper.OfflineCheckinStore.isOfflineUsage(context, CurrentEvent.getInstance().getEventId())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_please_check_your_connection"));
                    builder.setPositiveButton(Localization.getLocalizedValue(getActivity(), "general_alert_button_ok"), null);
                    builder.show();
                }
            }
        };
        networkReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewStyler.hideBanner(getActivity());
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stopping before starting restarts the camera cleanly even if it is already running from
        // an earlier resume.
        scanner.stopCamera();
        scanner.startCamera();
        updateCounts();
        Context context = getContext();
        if (context!=null) {
            // This receiver is registered here and unregistered in onPause. Keeping the two paired
            // matters, because unregistering a receiver that was never registered throws
            // IllegalArgumentException.
            context.registerReceiver(checkinCountReceiver, new IntentFilter(context.getPackageName() + ".checkin_count_updated"));
        }
        // start polling for count updates
        isPolling = true;
        // The first poll runs on the next pass of the main looper, and each run then schedules the
        // next one.
        handler.post(pollRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanner!=null) {
            scanner.stopCamera();
        }
        Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(checkinCountReceiver);
        }
        // Clearing the flag makes any poll that still runs return without rescheduling.
        // removeCallbacks drops the one already queued.
        isPolling = false;
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (scanner!=null) {
            scanner.stopCamera();
        }
    }

    /**
     * A fresh CheckinManager is built for each refresh. The total goes to the total view, today's
     * check-ins to the currently-in view, and check-outs to the out view. Appending "" turns, for
     * example, 12 into "12".
     */
    private void updateCounts() {
        CheckinManager manager = new CheckinManager(getActivity(), getArguments().getString("parenttype"), getArguments().getString("parentid"));
        int checkins = manager.getCheckinCount();
        int checkouts = manager.getCheckoutCount();
        int todayCheckins = manager.getTodayCheckinCount();

        totalCountView.setText(checkins + "");
        checkedInCountView.setText(todayCheckins + "");
        checkedOutCountView.setText(checkouts + "");
    }

    @Override
    public void handleResult(Result result) {
        // The result is routed the same way as a typed code, by the open tab index. Other indices
        // are ignored.
        switch (viewPager.getCurrentItem()) {
            case 0:
                checkInListFragment.onScanResult(result);
                break;
            case 1:
                checkOutListFragment.onScanResult(result);
                break;
        }

        // Restarts the camera 2000 ms after each result. The guard skips the restart once the
        // fragment has left its activity or has no scanner.
        new Handler().postDelayed( new Runnable() {
                                      public void run() {
            // restart the camera so the next code can be scanned
            if (getActivity() == null || scanner == null) {
                return;
            }
            scanner.stopCamera();
            scanner.startCamera();
        }
    }

    , 2000);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        // The flag is consumed here. Only the selection caused by a revert is skipped; the next
        // user swipe asks again.
        if (skipPageChange) {
            skipPageChange=false;
            return;
        }

        // Every other page selection asks for confirmation. "OK" keeps the new tab; "No" returns
        // to the other one (position 1 goes to 0, anything else to 1).
        new AlertDialog.Builder(getActivity()).setMessage(Localization.getLocalizedValue(getActivity(), "checkin_alert_message_are_you_sure")).setCancelable(false)
                .setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), null)
                .setNegativeButton(Localization.getLocalizedValue(getContext(), "general_alert_button_no"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        skipPageChange=true;
                        // Example: the user swipes to tab 1 and picks "No". setCurrentItem(0) then
                        // fires onPageSelected(0), which the flag swallows.
                        viewPager.setCurrentItem((position==1 ? 0 : 1));
                    }
                }).show();

    }

    /**
     * Serves a fixed list of tabs. Position n maps to the nth TabInfo for both the fragment and
     * the strip title, and the count equals the list size (one or two here).
     */
    public class CheckinPagerAdapter extends FragmentPagerAdapter {
        private List<TabInfo> tabs;

        public CheckinPagerAdapter(List<TabInfo> tabs, FragmentManager fm) {
            super(fm);
            this.tabs=tabs;
        }

        @Override
        public Fragment getItem(int position) {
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
    /**
     * Pairs a tab's fragment with the title shown in the tab strip.
     */
    private class TabInfo {
        public TabInfo(Fragment fragment, String title) {
            this.fragment=fragment;
            this.title=title;
        }
        public Fragment fragment;
        public String title;
    }

    /**
     * Refreshes the counters whenever the count-updated broadcast arrives while the fragment is
     * resumed. It is created with the fragment, so it exists before onResume registers it.
     */
    private BroadcastReceiver checkinCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCounts();
        }
    };

    /**
     * Bound to the looper of the thread that constructs the fragment. Polling and its cancellation
     * both run through this one handler.
     */
    Handler handler = new Handler();
    private boolean isPolling;

    /**
     * Each run starts a CheckinCountTask and then re-posts itself after 30000 ms (30 s), for as
     * long as isPolling stays true.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isPolling) {
                return;
            }

            // refresh the check-in counts in the background
            CheckinCountTask task = new CheckinCountTask(getContext());
            task.execute();

            // run the runnable again after the polling interval
            handler.postDelayed(pollRunnable, 30000L);
        }
    };

}
