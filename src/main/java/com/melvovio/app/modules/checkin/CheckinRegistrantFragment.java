/*
 * Shows a searchable list of registrants for one event, lets staff check each person in or out,
 * and keeps three counters (total, currently in, checked out) up to date. onActivityCreated reads
 * the event, parent type and parent id from the fragment arguments and wires the counter panel.
 * onResume starts a 30-second poll and a broadcast receiver that both lead to refreshCounts, and
 * onPause stops them. A submitted search runs RegistrantSearchTask, and its cancel callback
 * rebuilds the list from the tmp_registrant table. Each row's buttons call CheckinManager with the
 * row's scan code, briefly tint the row and show any returned message in the error panel.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.listeners.Callbacks;
import com.melvovio.app.modules.checkin.selfservice.CheckinCountTask;
import com.melvovio.app.modules.checkin.selfservice.CheckinManager;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.tasks.RegistrantSearchTask;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.SearchMenu;

import java.util.ArrayList;
import java.util.List;

public class CheckinRegistrantFragment extends BaseListFragment implements SearchMenu.SearchListener
{
    /**
     * Set once in onActivityCreated from the event's check-in settings; when true, every row hides
     * its checkout button.
     */
    private boolean    checkoutDisabled;
    private TextView   totalCountView;
    private TextView   checkinCountView;
    private TextView   checkoutCountView;
    private SearchMenu searchMenu;
    private String eventId;

    /**
     * Any broadcast matching the filter registered in onResume re-reads the counters from local
     * data.
     */
    private BroadcastReceiver countUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCounts();
        }
    };

    private RegistrantAdapter registrantAdapter;

    
    /**
     * Guards the poll runnable so that a run already queued when onPause clears the flag does not
     * post another one.
     */
    private boolean isPolling;
    Handler pollHandler = new Handler();
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run starts a count task and re-posts itself, so polling continues only while
            // isPolling stays true.
            if (isPolling) {
                // Poll for updates
                new CheckinCountTask(getContext()).execute();
                // Schedule next poll
                pollHandler.postDelayed(pollRunnable, 30000); // Poll every 30 seconds
            }
        }
    };
    /**
     * Built in onActivityCreated and used by the row click listeners; refreshCounts builds its own
     * local instance instead of using this one.
     */
    private CheckinManager checkinPresenter;
    
    @Override
    public void onResume() {
        super.onResume();
        // Counters are filled from local data right away, before the count task started below has
        // finished.
        refreshCounts();
        new CheckinCountTask(getContext()).execute();
        Context context = getContext();
        if (context != null) {
            // The action name is prefixed with the package name, so a sender must use the same
            // prefix for this receiver to match. Every registration here is paired with the
            // unregister in onPause; Android throws when a receiver is unregistered without having
            // been registered.
            context.registerReceiver(countUpdateReceiver, new IntentFilter(context.getPackageName() + ".checkin_count_updated"));
        }
        
        isPolling = true;
        // post queues the first run without delay, so a second count task starts from the poll
        // alongside the direct one above.
        pollHandler.post(pollRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(countUpdateReceiver);
        }
        isPolling = false;
        // Removes the pending 30-second callback so no poll stays queued while the fragment is
        // paused.
        pollHandler.removeCallbacks(pollRunnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in the inherited rootView and reused when the fragment's view
        // is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.registrant_listview, container, false);
        } else {
            viewRecreated = true;
            // A reused view may still be attached to its previous container, and Android refuses
            // to add a view that already has a parent, so it is detached first.
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 44 is the id given to the refresh item in onCreateOptionsMenu; tapping it starts a count
        // task, and the call then falls through to the base handler.
        if (item.getItemId() == 44) {
            new CheckinCountTask(getContext()).execute();
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The list starts empty, with the start-typing placeholder, until a search is submitted.
        showStartTypingPlaceholder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both branches add the same item id 44; only the icon differs, depending on whether any
        // row in checkins still has synced equal to "0".
        if (DatabaseHelper.countRows("checkins", "synced", "0") > 0) {
            MenuItem item = menu.add(0, 44, 0, "refresh");
            item.setIcon(R.drawable.navbar_sync_unsynceditems);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem item = menu.add(0, 44, 0, "refresh");
            item.setIcon(R.drawable.navbar_sync);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // The search action view is expanded at once so the search field is open as soon as the
        // menu appears.
        searchMenu = new SearchMenu(getContext(), this);
        searchMenu.setupSearchMenu(menu, inflater);
        menu.findItem(R.id.search).expandActionView();
        
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // parenttype and parentid must be in the arguments; they are read again in refreshCounts
        // and in each counter click handler.
        checkinPresenter = new CheckinManager(getActivity(), getArguments().getString("parenttype"), getArguments().getString("parentid"));
        eventId = getArguments().getString("eventid");
        // A missing disablecheckout value defaults to "0", which leaves checkout enabled; any
        // other value disables it.
        checkoutDisabled = !DatabaseHelper.queryFirst("checkinsettings", "eventid", eventId).getStringOrDefault("disablecheckout", "0").equals("0");
        
        Localization.applyTextById(getView(), R.id.checkins_in_lbl, "checkin_label_currently_in");
        Localization.applyTextById(getView(), R.id.checkins_total_lbl, "checkin_label_checked_in");
        Localization.applyTextById(getView(), R.id.checkins_out_lbl, "checkin_label_checked_out");
        // These three views stay null until this method runs, which is why refreshCounts
        // null-checks them.
        totalCountView = (TextView)getView().findViewById(R.id.checkins_total);
        checkinCountView = (TextView)getView().findViewById(R.id.checkins_in);
        checkoutCountView = (TextView)getView().findViewById(R.id.checkins_out);
        
        Localization.applyHintById(getView(), R.id.search_box, "general_label_search");
        getView().findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(ThemeColors.getThemeColor("actionbarBackgroundColor"));
        getView().findViewById(R.id.checkins_counter_border_1).setBackgroundColor(ThemeColors.getThemeColor("actionbarContentColor"));
        getView().findViewById(R.id.checkins_counter_border_2).setBackgroundColor(ThemeColors.getThemeColor("actionbarContentColor"));
        
        ((TextView)getView().findViewById(R.id.checkins_in_lbl)).setTextColor(ThemeColors.getThemeColor("actionbarContentColor"));
        ((TextView)getView().findViewById(R.id.checkins_total_lbl)).setTextColor(ThemeColors.getThemeColor("actionbarContentColor"));
        ((TextView)getView().findViewById(R.id.checkins_out_lbl)).setTextColor(ThemeColors.getThemeColor("actionbarContentColor"));
        
        totalCountView.setTextColor(ThemeColors.getThemeColor("actionbarContentColor"));
        // The three counter panels are looked up in the activity, not the fragment view. Each
        // opens CheckinListFragment2 with a mode number: 0 here for total, 1 for currently in, 2
        // for checked out.
        getActivity().findViewById(R.id.checkins_total_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick( View v ) {
                String title = Localization.getLocalizedValue(getContext(), "checkin_label_checked_in");
                Intent intent = CheckinListFragment2.createIntent(0, getArguments().getString("parenttype"), getArguments().getString("parentid"));
                FormNavigator.navigateToClass(getActivity(), intent, CheckinListFragment2.class, title);
            }
        });
        
        checkinCountView.setTextColor(ThemeColors.getThemeColor("actionbarContentColor"));
        getActivity().findViewById(R.id.checkins_in_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick( View v ) {
                String title = Localization.getLocalizedValue(getContext(), "checkin_label_currently_in");
                Intent intent = CheckinListFragment2.createIntent(1, getArguments().getString("parenttype"), getArguments().getString("parentid"));
                FormNavigator.navigateToClass(getActivity(), intent, CheckinListFragment2.class, title);
            }
        });
        
        checkoutCountView.setTextColor(ThemeColors.getThemeColor("actionbarContentColor"));
        getActivity().findViewById(R.id.checkins_out_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick( View v ) {
                String title = Localization.getLocalizedValue(getContext(), "checkin_label_checked_out");
                Intent intent = CheckinListFragment2.createIntent(2, getArguments().getString("parenttype"), getArguments().getString("parentid"));
                FormNavigator.navigateToClass(getActivity(), intent, CheckinListFragment2.class, title);
            }
        });
        
        // Assigned to inherited receiver fields: one shows a red no-internet message and the other
        // dismisses whatever message is showing.
        offlineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                ViewStyler.showMessage(getActivity(), Localization.getLocalizedValue(context, "checkin_label_no_internet"), Color.parseColor("#F44336"));
            }
        };
        
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                ViewStyler.dismissMessage(getActivity());
            }
        };
    }

    /**
     * Each call builds a fresh CheckinManager from the arguments. The middle counter, labelled
     * currently in, is filled from getTodayCheckinCount, and the other two from getCheckinCount
     * and getCheckoutCount.
     */
    private void refreshCounts(){
        CheckinManager checkinPresenter = new CheckinManager(getActivity(), getArguments().getString("parenttype"), getArguments().getString("parentid"));
        
        int totalCount = checkinPresenter.getCheckinCount();
        int checkoutCount = checkinPresenter.getCheckoutCount();
        int checkinCount = checkinPresenter.getTodayCheckinCount();
        
        if (totalCountView != null) {
            // Concatenating with an empty string turns the int into its decimal text, e.g. 12
            // becomes "12".
            totalCountView.setText(""+totalCount);
        }
        
        if (checkinCountView != null) {
            checkinCountView.setText(""+checkinCount);
        }
        
        if (checkoutCountView != null) {
            checkoutCountView.setText(""+checkoutCount);
        }
    }

    /**
     * Rebuilds the adapter from every tmp_registrant row of this event, sorted by first name then
     * name. IFNULL turns missing name parts into empty strings, so a firstname of Ana with a null
     * name gives "Ana " rather than null.
     */
    private void loadRegistrants() {
        List<DataRow> data = DatabaseHelper.queryRaw(String.format(
                "SELECT id, IFNULL(firstname, '') || ' ' || IFNULL(name, '') AS name, imageurl, scancode FROM tmp_registrant WHERE eventid == '%1$s' ORDER BY firstname, name",
                eventId == null ? null : eventId.replace("'", "''")));
        
        List<Object> items = new ArrayList<Object>();
        for (DataRow row : data) {
            // Each row becomes a ListItem with the scan code first, the display name second and
            // the image url last, where a missing url becomes an empty string so the adapter shows
            // initials.
            items.add(new ListItem(row.getString("scancode"), row.getString("name"), null, null, row.getStringOrDefault("imageurl", "")));
        }
        
        // A new adapter replaces the previous one on each load, so earlier results are not merged
        // in.
        registrantAdapter = new RegistrantAdapter(getActivity(), items);
        setListAdapter(registrantAdapter);
        
        // When no rows match, the list is set empty and a message-only dialog reports no results.
        if (data.size() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(Localization.getLocalizedValue(getActivity(), "inbox_error_no_results"));
            dialog.show();
        }
    }

    /**
     * Reuses the no-content panel with the start-typing text and the search image.
     */
    private void showStartTypingPlaceholder() {
        Localization.applyTextById(rootView, R.id.no_content_text, "checkin_label_start_typing");
        ((ImageView)rootView.findViewById(R.id.no_content_img)).setImageResource(R.drawable.placeholder_search_contacts);
        rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
    }
    @Override
    public void onTextChanged( CharSequence arg0, int arg1 ) {}
    
    @Override
    public void onSubmit( String query ) {
        // An empty query restores the placeholder without searching; any other text hides it and
        // runs the search task.
        if (query.equals("")) {
            showStartTypingPlaceholder();
        } else {
            rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
            // The loading dialog is inherited and may be null, so each callback checks it. onBegin
            // shows it, onBegin with a message dismisses it, and onCancel dismisses it and then
            // reloads the list from tmp_registrant.
            RegistrantSearchTask task = new RegistrantSearchTask(new Callbacks.CancelListener() {
                @Override
                public void onCancel() {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    
                    loadRegistrants();
                }

                @Override
                public void onBegin() {
                    if (loadingDialog != null && !loadingDialog.isShowing()) loadingDialog.show();
                }

                @Override
                public void onBegin(String message) {
                    if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
                }
            }, getActivity());
            task.execute(query);
        }
    }

    /**
     * The onClick parameter named view shadows the row field, so inside these callbacks view is
     * the clicked check-in control, not the row. Its parent is what gets tinted, and the error
     * panel is looked up in the fragment's root view.
     */
    private class CheckInClickListener implements View.OnClickListener
    {
        /**
         * Supplies the scan code that is sent to CheckinManager when this row's check-in button is
         * tapped.
         */
        private ListItem item;
        private View     view;

        public CheckInClickListener( ListItem item, View view ) {
            this.item = item;
            this.view = view;
        }

        @Override
        public void onClick( final View view ) {
            // The result arrives through callbacks: onCheckinStatus tints the row and onResult
            // shows any message in the error panel.
            checkinPresenter.checkIn(item.getScanCode(), new CheckinManager.CheckinListener() {
                @Override
                public void onCheckinStatus( String id, boolean success ) {
                    ((View)view.getParent()).setBackgroundColor(Color.parseColor("#995cb85c"));
                    
                    // The row tint stays for two seconds on a background thread and is then
                    // cleared on the UI thread, but only if the fragment still has an activity.
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(2000);
                            } catch( InterruptedException e ) {}
                            
                            Activity act = getActivity();
                            if (act != null && view != null) {
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((View)view.getParent()).setBackgroundColor(Color.TRANSPARENT);
                                    }
                                });
                            }
                        }
                    }.start();
                }
                
                @Override
                public void onSuccess() {}
                
                @Override
                public void onResult( String id, String result, String message ) {
                    // A null message leaves the error panel as it is; otherwise the panel gets the
                    // text, a white-tinted icon and an OK button that hides it again.
                    final View errorView = rootView.findViewById(R.id.error);
                    if (message != null) {
                        ((TextView)errorView.findViewById(R.id.error_msg)).setText(message);
                        ((ImageView)errorView.findViewById(R.id.error_icon)).setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_acces_denied, Color.parseColor("#ffffff")));
                        errorView.findViewById(R.id.error_ok_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                errorView.setVisibility(View.GONE);
                            }
                        });
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    
    /**
     * Mirrors the check-in listener, calling checkOut with the row's scan code and tinting with a
     * different colour.
     */
    private class CheckOutClickListener implements View.OnClickListener
    {
        private ListItem item;
        private View     view;

        public CheckOutClickListener( ListItem item, View view ) {
            this.item = item;
            this.view = view;
        }

        @Override
        public void onClick( final View view ) {
            checkinPresenter.checkOut(item.getScanCode(), new CheckinManager.CheckinListener() {
                @Override
                public void onCheckinStatus( String id, boolean success ) {
                    // The guard tests the row stored in the field, while the tint goes to the
                    // parent of the clicked control passed to onClick.
                    if (CheckOutClickListener.this.view != null) {
                        ((View)view.getParent()).setBackgroundColor(Color.parseColor("#99d9534f"));
                        
                        // As with check-in, the tint is cleared after two seconds on the UI
                        // thread, and only while the fragment is attached.
                        new Thread() {
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                } catch( InterruptedException e ) {}
                                
                                Activity act = getActivity();
                                if (act != null && view != null) {
                                    act.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((View)view.getParent()).setBackgroundColor(Color.TRANSPARENT);
                                        }
                                    });
                                }
                            }
                        }.start();

                    }
                }

                @Override
                public void onResult( String id, String result, String message ) {
                    // The error panel is looked up in the fragment root, not the row, so only one
                    // message shows at a time.
                    final View errorView = rootView.findViewById(R.id.error);
                    if (message != null) {
                        ((TextView)errorView.findViewById(R.id.error_msg)).setText(message);
                        ((ImageView)errorView.findViewById(R.id.error_icon)).setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_acces_denied, Color.parseColor("#ffffff")));
                        errorView.findViewById(R.id.error_ok_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                errorView.setVisibility(View.GONE);
                            }
                        });
                        errorView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onSuccess() {
                }
            });
        }
    }

    /**
     * Serves ListItem rows to the list, showing a photo or initials and binding fresh check-in and
     * checkout listeners for the row's item on each bind.
     */
    private class RegistrantAdapter extends ArrayAdapter<Object>
    {
        /**
         * Holds its own copy of the items, and getItem and getCount read from this copy rather
         * than from the list passed to the base adapter.
         */
        private List<Object> items = new ArrayList<Object>();
        private ImageLoader  imageLoader;

        public RegistrantAdapter( Context context, List<Object> items ) {
            super(context, 0, items);
            this.items.addAll(items);
            
            // One image loader serves all rows of this adapter.
            imageLoader = new ImageLoader(context);
        }

        @Override
        public Object getItem( int pos ) {
            return items.get(pos);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView( int pos, View v, ViewGroup parent ) {
            // Styles are applied only when a cell is first inflated; recycled cells keep the
            // styling they already have.
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.cell_checkin_out, parent, false);
                ViewStyler.applyStyles((ViewGroup)v);
            }
            
            ListItem item = (ListItem)getItem(pos);
            
            ImageView img = (ImageView)v.findViewById(android.support.v4.R.id.icon);
            TextView initial = (TextView)v.findViewById(R.id.initial);
            TextView text = (TextView)v.findViewById(android.support.v4.R.id.text);
            TextView text2 = (TextView)v.findViewById(R.id.sub1);
            View checkinView = v.findViewById(R.id.checkin);
            View checkoutView = v.findViewById(R.id.checkout);
            
            // The checkout button is hidden but never made visible again, which holds because
            // checkoutDisabled does not change for the fragment's life.
            if (checkoutDisabled) {
                checkoutView.setVisibility(View.GONE);
            }
            
            // An empty url shows the uppercased first initial of the name in place of the photo,
            // e.g. "ana " shows "A".
            if (item.getImageUrl().equals("")) {
                initial.setVisibility(View.VISIBLE);
                img.setVisibility(View.GONE);

                initial.setText(HtmlText.getInitial(item.getName()).toUpperCase());
            } else {
                initial.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                imageLoader.displayImage(item.getImageUrl(), img);
            }
            
            text.setText(item.getName());
            text2.setVisibility(View.GONE);
            
            // New listeners are attached on every bind, so a recycled cell always acts on the item
            // now shown in it.
            checkinView.setOnClickListener(new CheckInClickListener(item, v));
            checkoutView.setOnClickListener(new CheckOutClickListener(item, v));
            
            return v;
        }
    }
}
