/*
 * Drives the check-in search screen: a list of registrants for the current event, a counter strip
 * with check-in and check-out totals, and check-in and check-out buttons on each row. The options
 * menu holds a search field and an optional sync item. Submitting a query either filters rows read
 * from the local registrant table or starts a RegistrantSearchTask against the remote endpoint.
 * Row taps pass a SearchResultTag to the base class queue methods. performTask then runs the
 * operation, and onPostTask turns the registrant's "result" value into row status, navigation, a
 * count refresh or an error panel. A broadcast receiver, live from onViewCreated to onDestroyView,
 * refreshes the counters when a count-update intent arrives.
 */
package com.melvovio.app.modules.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.listeners.Callbacks;
import com.melvovio.app.modules.checkin.selfservice.CheckinCountTask;
import com.melvovio.app.modules.checkin.selfservice.CheckinManager;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.tasks.RegistrantSearchTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Inherits processCheckIn, processCheckOut, queueCheckIn, queueCheckOut and loadingDialog from
 * CheckInOutBase, and overrides its performTask, onPostTask and onCancelTask hooks.
 */
public class CheckinSearchFragment extends CheckInOutBase {
    protected RecyclerView recyclerView;
    private TextView totalCountText;
    protected SearchView searchView;
    protected MenuItem searchMenuItem;
    private TextView checkInCountText, checkOutCountText, emptyTitleText, emptyDescText;
    protected View rootView;
    private View emptyView, errorView;

    protected CheckinRegistrantAdapter adapter;
    /**
     * Set from the "disablecheckout" setting in setupViews and read by the adapter on every bind
     * to hide or show each row's check-out button.
     */
    private boolean checkoutDisabled = false;
    /**
     * Only the value "scanwithdetailpages" changes behaviour: it makes dispatchRegistrantResult
     * open the detail form and adds the "result" extra in openRegistrantDetail. The default is
     * replaced by the "checkInType" argument whenever arguments exist, even if that argument is
     * absent.
     */
    private String checkInType = "fastscan";
    /**
     * Written together with selectedPosition in openRegistrantDetail just before navigating to the
     * detail form.
     */
    private DataRow selectedRegistrant;
    protected String parentType, parentId;

    private int selectedPosition = -1;
    /**
     * Read in setupViews to show the counter strip and in onCreateOptionsMenu to expand the search
     * field; it stays false when the fragment has no arguments.
     */
    private boolean openSearchOnStart;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            parentType = getArguments().getString("parenttype");
            parentId = getArguments().getString("parentid");
            checkInType = getArguments().getString("checkInType");
            openSearchOnStart = getArguments().getBoolean("intent_extra_open_search", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_checkin_search, container, false);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registers the count receiver here, and unregisters it in onDestroyView, so the pair
        // follows the view's lifetime. refreshCounts writes to text views that only exist once
        // setupViews has run.
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        if (context != null) {
            // The action is the package name plus ".checkin_count_updated", so only intents with
            // that exact action reach refreshCounts.
            context.registerReceiver(
                    this.checkinCountReceiver,
                    new IntentFilter(context.getPackageName() + ".checkin_count_updated")
            );
        }
        refreshCounts();
    }

    @Override
    public void onDestroyView() {
        // Unregisters the same receiver instance that onViewCreated registered; the field is
        // created once per fragment, so both calls see the same object.
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(this.checkinCountReceiver);
        }
    }

    /**
     * Finds and themes every view of the layout, then reads the event's check-in settings to
     * decide which counter tiles are shown and clickable. It is called from onCreateView, so each
     * new view gets fresh listeners.
     */
    private void setupViews(View view) {
        recyclerView = view.findViewById(R.id.recycle_view_search_registrant);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                linearLayoutManager.getOrientation());

        // Builds the list divider: a 2 by 2 rectangle in the theme's cellSeparator colour, which
        // DividerItemDecoration draws between rows.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setSize(2, 2);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        int cellSeparator = ThemeColors.getColor("cellSeparator");

        gradientDrawable.setColor(cellSeparator);
        dividerItemDecoration.setDrawable(gradientDrawable);
        recyclerView.addItemDecoration(dividerItemDecoration);


        emptyView = view.findViewById(R.id.ll_msg_view);
        emptyTitleText = emptyView.findViewById(R.id.tv_msg_title);
        emptyDescText = emptyView.findViewById(R.id.tv_msg_desc);

        // Before any search, the empty panel shows a search prompt. showEmptyState later replaces
        // these texts with the "nothing found" ones.
        emptyTitleText.setText(Localization.getLocalizedValue(getContext(), "checkin_action_search"));
        emptyDescText.setText(Localization.getLocalizedValue(getContext(), "checkin_label_search_for_attendees"));
        totalCountText = view.findViewById(R.id.checkins_total);
        checkInCountText = view.findViewById(R.id.checkins_in);
        checkOutCountText = view.findViewById(R.id.checkins_out);
        errorView = view.findViewById(R.id.view_error);
        // The counter strip appears only when the fragment was opened with the open-search flag.
        // Otherwise it is GONE, though its tiles are still set up below.
        if (openSearchOnStart)
            view.findViewById(R.id.checkins_counter_wrapper).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.checkins_counter_wrapper).setVisibility(View.GONE);

        view.findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(ThemeColors.getColor("actionbarBackgroundColor"));
        view.findViewById(R.id.checkins_counter_border_1).setBackgroundColor(ThemeColors.getColor("actionbarContentColor"));
        view.findViewById(R.id.checkins_counter_border_2).setBackgroundColor(ThemeColors.getColor("actionbarContentColor"));

        ((TextView) view.findViewById(R.id.checkins_in_lbl)).setTextColor(ThemeColors.getColor("actionbarContentColor"));
        ((TextView) view.findViewById(R.id.checkins_total_lbl)).setTextColor(ThemeColors.getColor("actionbarContentColor"));
        ((TextView) view.findViewById(R.id.checkins_out_lbl)).setTextColor(ThemeColors.getColor("actionbarContentColor"));

        checkInCountText.setTextColor(ThemeColors.getColor("actionbarContentColor"));
        totalCountText.setTextColor(ThemeColors.getColor("actionbarContentColor"));
        checkOutCountText.setTextColor(ThemeColors.getColor("actionbarContentColor"));

        ((TextView) view.findViewById(R.id.checkins_total_lbl)).setText(Localization.getLocalizedValue(getContext(), "checkin_label_checked_in"));
        ((TextView) view.findViewById(R.id.checkins_in_lbl)).setText(Localization.getLocalizedValue(getContext(), "checkin_label_currently_in"));
        ((TextView) view.findViewById(R.id.checkins_out_lbl)).setText(Localization.getLocalizedValue(getContext(), "checkin_label_checked_out"));

        view.findViewById(R.id.checkins_total_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = Localization.getLocalizedValue(getContext(), "checkin_label_checked_in");
                // The first createIntent argument picks the list kind: 0 for this total tile, 1
                // for the currently-in tile and 2 for the checked-out tile. Each also passes the
                // parent type and id given in the arguments.
                Intent intent = CheckinListFragment2.createIntent(
                        0,
                        parentType, parentId);
                FormNavigator.navigateToClass(
                        getActivity(),
                        intent,
                        CheckinListFragment2.class,
                        title);
            }
        });

        // Loads the first checkinsettings row for the current event. Its "disablecheckout" flag
        // decides whether the checkout and currently-in tiles exist.
        DataRow settings = DatabaseHelper.queryFirst(
                "checkinsettings",
                "eventid",
                CurrentEvent.getInstance().getEventId());


        View checkout = view.findViewById(R.id.checkins_out_ll);
        View borderRight = view.findViewById(R.id.checkins_counter_border_2);
        View checkin = view.findViewById(R.id.checkins_in_ll);
        View borderleft = view.findViewById(R.id.checkins_counter_border_1);

        // Only the exact string "1" disables checkout; a missing value defaults to "0", so
        // checkout stays on.
        checkoutDisabled = settings.getString("disablecheckout", "0").equals("1");
        // When checkout is on, both the checked-out and currently-in tiles and their borders are
        // shown. When it is off, all four views are GONE and only the total tile remains.
        if (!checkoutDisabled) {
            checkout.setVisibility(View.VISIBLE);
            borderRight.setVisibility(View.VISIBLE);
            checkout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title = Localization.getLocalizedValue(getContext(), "checkin_label_checked_out");
                    Intent intent = CheckinListFragment2.createIntent(
                            2,
                            parentType, parentId);
                    FormNavigator.navigateToClass(
                            getActivity(),
                            intent,
                            CheckinListFragment2.class,
                            title);
                }
            });

            checkin.setVisibility(View.VISIBLE);
            borderleft.setVisibility(View.VISIBLE);
            checkin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String title = Localization.getLocalizedValue(getContext(), "checkin_label_currently_in");
                    Intent intent = CheckinListFragment2.createIntent(
                            1,
                            parentType, parentId);
                    FormNavigator.navigateToClass(
                            getActivity(),
                            intent,
                            CheckinListFragment2.class,
                            title);
                }
            });

        } else {
            checkout.setVisibility(View.GONE);
            borderRight.setVisibility(View.GONE);
            checkin.setVisibility(View.GONE);
            borderleft.setVisibility(View.GONE);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        searchMenuItem = menu.findItem(R.id.search);
        searchMenuItem.setTitle(Localization.getLocalizedValue(getContext(), "general_label_search"));
        searchMenuItem.setIcon(
                ViewStyler.tint(searchMenuItem.getIcon(),
                        ThemeColors.getColor("navigationColor")
                )
        );

        // COLLAPSE_ACTION_VIEW lets the item collapse into an icon and expand into the SearchView,
        // which is what expandActionView below relies on.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) searchMenuItem.getActionView();

        searchMenuItem.setVisible(true);

        // Looks up the same R.id.search item again; expanding it opens the search field straight
        // away when the open-search flag was passed.
        MenuItem searchItem = menu.findItem(R.id.search);
        if (openSearchOnStart) {
            searchItem.expandActionView();
        }

        // showSyncItem is protected and defaults to true. When it is false, no item with id 777
        // exists, and onOptionsItemSelected never calls syncCheckins from the menu.
        if (showSyncItem) {
            // the sync icon shows whether there are check-ins not yet synced
            int unsyncedItems = DatabaseHelper.countRows("checkins", "synced", "0");
            if (unsyncedItems > 0) {
                MenuItem syncItem = menu.add(0, 777, 0, "refresh");
                syncItem.setIcon(R.drawable.navbar_sync_unsynceditems);
                syncItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuItem syncItem = menu.add(0, 777, 0, "refresh");
                syncItem.setIcon(R.drawable.navbar_sync);
                syncItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        // Typing alone does not search. Only a submit runs a query, and only clearing the text
        // resets the list through filterList("").
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Hides the soft keyboard using the root view's window token, so the results are
                // not covered after submit.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                // In offline usage the list is rebuilt from the local "registrant" table and then
                // narrowed in memory. For example, submitting "lee" reloads all rows, then keeps
                // those whose name, first name or company contains "lee".
                if (PrefsHelper.OfflineCheckinStore.isOfflineUsage(CheckinSearchFragment.this.getContext(),
                        CurrentEvent.getInstance().getEventId())) {
                    reloadList();
                    filterList(query);
                } else {
                    // The remote search asks for three extra fields, using indexed parameter names
                    // fields[0] to fields[2].
                    List<BasicNameValuePair> nvp = new ArrayList<>();
                    nvp.add(new BasicNameValuePair("fields[0]", "registrantmetavalue"));
                    nvp.add(new BasicNameValuePair("fields[1]", "registrantcategory"));
                    nvp.add(new BasicNameValuePair("fields[2]", "registranteseatingdata"));
                    // The listener only shows and hides loadingDialog. The list is reloaded from
                    // the local table solely in onCancel; the two onBegin variants never touch the
                    // list.
                    RegistrantSearchTask searchTask = new RegistrantSearchTask(
                            new Callbacks.CancelListener() {
                                @Override
                                public void onBegin() {
                                    if (loadingDialog != null && !loadingDialog.isShowing())
                                        loadingDialog.show();
                                }

                                @Override
                                public void onCancel() {
                                    if (loadingDialog != null && loadingDialog.isShowing())
                                        loadingDialog.dismiss();
                                    reloadList();
                                }

                                @Override
                                public void onBegin(String message) {
                                    if (loadingDialog != null && loadingDialog.isShowing())
                                        loadingDialog.dismiss();
                                }
                            },
                            getActivity(),
                            "registrant/checkinsearch",
                            nvp);
                    // The submitted query text is the task's single execute argument.
                    searchTask.execute(query);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (TextHelper.isBlank(newText)) {
                    filterList("");
                }
                return true;
            }
        });
    }


    /**
     * Chooses the table by storage mode: "registrant" in offline usage, otherwise
     * "tmp_registrant". Either way, only rows of the current event that are not marked deleted are
     * returned.
     */
    protected String buildSearchQuery() {
        String table = "tmp_registrant";
        if (PrefsHelper.OfflineCheckinStore.isOfflineUsage(getContext(),
                CurrentEvent.getInstance().getEventId())) {
            table = "registrant";
        }

        // Joins first name and name with one space, using '' for nulls. For example, firstname
        // "Ann" and name "Lee" give "Ann Lee", and a null firstname gives " Lee". The event id is
        // formatted into the WHERE clause, and rows with a NULL isdeleted count as not deleted.
        return String.format(
                "SELECT id, IFNULL(firstname, '') || ' ' || IFNULL(name, '') AS name,company, imageurl, scancode FROM "
                        + table +
                        " WHERE eventid == '%1$s' AND (isdeleted = 0 OR isdeleted IS NULL) ORDER BY firstname, name;",
                CurrentEvent.getInstance().getEventId());
    }

    /**
     * Replaces the adapter with a new one built from a fresh query. allItems and displayedItems
     * both start as the full result, and the empty panel or the list is shown to match.
     */
    protected void reloadList() {
        List<DataRow> registrants = DatabaseHelper.queryRaw(buildSearchQuery());

        // Clears the old adapter before attaching the new one, so no view holders bound to the
        // previous lists are reused.
        recyclerView.setAdapter(null);
        adapter = new CheckinRegistrantAdapter(registrants, this);

        recyclerView.setAdapter(adapter);
        // A null or empty query result switches to the "nothing found" panel; otherwise the list
        // is shown and the panel hidden.
        if (registrants == null || registrants.isEmpty()) {
            showEmptyState();
        } else {
            showList();
        }
    }

    private void showList() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the list and shows the panel with the "oops / nothing found" texts and icon. It is
     * used both for empty reloads and for empty filter results.
     */
    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyTitleText.setText(Localization.getLocalizedValue(getContext(), "empty_label_oops"));
        emptyDescText.setText(Localization.getLocalizedValue(getContext(), "empty_label_nothing_found"));
        ImageView emptyIcon = emptyView.findViewById(R.id.iv_message);
        emptyIcon.setImageResource(R.drawable.ic_search_no_result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 777 is the id given to the sync item in onCreateOptionsMenu. Other items fall through to
        // the base class.
        if (item.getItemId() == 777) {
            syncCheckins();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Protected switch read in onCreateOptionsMenu; when false, the sync item is not added.
     */
    protected boolean showSyncItem = true;
    /**
     * Protected switch read in filterList: with true, a blank filter shows no rows; with false, it
     * shows every row.
     */
    protected boolean showEmptyOnBlankQuery = true;

    /**
     * Builds a CheckinManager for the parent type and id and writes three counts into the strip.
     * The total tile shows getCheckinCount, the "currently in" tile shows getTodayCheckinCount,
     * and the checked-out tile shows getCheckoutCount.
     */
    private void refreshCounts() {
        CheckinManager checkinManager = new CheckinManager(getActivity(), parentType, parentId);
        int checkinCount = checkinManager.getCheckinCount();
        int checkoutCount = checkinManager.getCheckoutCount();
        int todayCheckinCount = checkinManager.getTodayCheckinCount();

        // Concatenating with "" turns each int into text. Passing a bare int to setText would be
        // taken as a string resource id instead.
        totalCountText.setText("" + checkinCount);
        checkInCountText.setText("" + todayCheckinCount);
        checkOutCountText.setText("" + checkoutCount);
    }

    /**
     * Carries one row's registrant, its adapter position and the requested operation from the
     * click handler through performTask to onPostTask. A new tag is made on every bind and
     * attached to the row's buttons and detail area.
     */
    private static class SearchResultTag {
        public DataRow getRegistrant() {
            return registrant;
        }

        private DataRow registrant;

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        private String operation;
        private CheckinRegistrantAdapter.RegistrantViewHolder holder;
        private int position;

        public int getPosition() {
            return position;
        }

        public SearchResultTag(DataRow registrant, CheckinRegistrantAdapter.RegistrantViewHolder holder, int position) {
            this.registrant = registrant;
            this.holder = holder;
            this.position = position;
        }
    }


    @Override
    public Object performTask(String tag, Object param) {
        SearchResultTag resultTag = (SearchResultTag) param;
        // Rows from the search query may lack a scancode. It is then fetched from the "registrant"
        // table by id and copied into the row, so the check-in or check-out step has one to use.
        if (!resultTag.getRegistrant().has("scancode")) {
            DataRow selected = DatabaseHelper.queryFirst(
                    "registrant",
                    "id",
                    resultTag.getRegistrant().getString("id"));
            if (selected.has("scancode")) {
                resultTag.getRegistrant().values.put("scancode", selected.getString("scancode"));
            } else {
                return null;
            }
        }

        // The operation was set by the adapter's onClick to either "OPERATION_CHECK_IN" or
        // "OPERATION_CHECK_OUT".
        switch (resultTag.getOperation()) {
            case "OPERATION_CHECK_IN":
                processCheckIn(parentType, parentId, resultTag.getRegistrant());
                break;
            case "OPERATION_CHECK_OUT":
                processCheckOut(parentType, parentId, resultTag.getRegistrant());
                break;
            default:
                resultTag = null;
                break;
        }
        return resultTag;
    }

    @Override
    public void onPostTask(String tag, Object param) {
        if (param == null) {
            Toast.makeText(getContext(),
                    Localization.getLocalizedValue(getContext(), "general_alert_message_something_wrong"),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        SearchResultTag result = (SearchResultTag) param;
        // The four success and "already" results share one path. "RESULT_ADDED_TO_QUEUE" does
        // nothing. Failures and denials open the error panel, and any other value shows the
        // generic toast.
        switch (result.getRegistrant().getString("result", "RESULT_FAILED")) {
            case "RESULT_CHECK_IN_SUCCESS":
            case "RESULT_ALREADY_CHECK_IN":
            case "RESULT_CHECK_OUT_SUCCESS":
            case "RESULT_ALREADY_CHECK_OUT":
                // Rebinding the row makes bindViewHolder read the same "result" value and show the
                // matching status text and button icon.
                if (adapter != null)
                    adapter.notifyItemChanged(result.getPosition());
                dispatchRegistrantResult(result.getRegistrant(), result.getPosition());
                syncCheckins();

                // counts are refreshed locally unless the online store is used
                if (!AppUtils.isOnline(getContext()) ||
                        PrefsHelper.OfflineCheckinStore.isOfflineUsage(getContext(),
                                CurrentEvent.getInstance().getEventId())) {
                    refreshCounts();
                }
                break;
            case "RESULT_ADDED_TO_QUEUE":
                break;
            // Passes the row's "error" text to onSubmit, which maps two known server messages to
            // localized texts. For example, "Invalid registrant" becomes the invalid-code message.
            case "RESULT_FAILED":
                onSubmit(result.getRegistrant().getString("error", ""));
                break;
            case "RESULT_ACCESS_DENIED":
                onSubmit(Localization.getLocalizedValue(getContext(), "checkin_label_access_denied"));
                break;
            case "RESULT_INVALID_REGISTRANT":
                onSubmit(Localization.getLocalizedValue(getContext(), "checkin_label_invalid_code"));
                break;
            default:
                Toast.makeText(getContext(),
                        Localization.getLocalizedValue(getContext(), "general_alert_message_something_wrong"),
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onCancelTask(String tag, Object progress) {

    }

    /**
     * Starts a CheckinCountTask with the fragment's context. It is called from the sync menu item
     * and after each success or "already" result in onPostTask.
     */
    private void syncCheckins() {
        CheckinCountTask checkinCountTask = new CheckinCountTask(getContext());
        checkinCountTask.execute();
    }

    /**
     * Picks the message and shows it in the error view. "Invalid registrant" must match exactly,
     * while the permission text is matched ignoring case; any other text, including "", gives the
     * generic message.
     */
    private void onSubmit(String error) {
        String ERROR_MESSAGE = Localization.getLocalizedValue(getContext(), "general_alert_message_something_wrong");
        if ("Invalid registrant".equals(error)) {
            ERROR_MESSAGE = Localization.getLocalizedValue(getContext(), "checkin_label_invalid_code");
        } else if ((error).equalsIgnoreCase("Permission denied! Session is restricted for this registrant.")) {
            ERROR_MESSAGE = Localization.getLocalizedValue(getContext(), "checkin_label_access_denied");
        }
        errorView.setVisibility(View.VISIBLE);
        TextView text = errorView.findViewById(R.id.error_msg);
        text.setText(ERROR_MESSAGE);
        errorView.requestFocus();
        errorView.setClickable(true);
    }

    /**
     * Opens the detail form only for the "scanwithdetailpages" check-in type; other types just
     * log. fromSearch is false here, so the detail intent carries the result.
     */
    private void dispatchRegistrantResult(DataRow registrant, int position) {
        if ("scanwithdetailpages".equals(checkInType)) {
            openRegistrantDetail(registrant, position, false);
        } else {
            AppConfig.Logger.logTagged("CheckIn Search", "Skipping checkIn Type as its not with detail");
        }
    }

    /**
     * Created once per fragment instance, so the same object is registered in onViewCreated and
     * unregistered in onDestroyView.
     */
    private BroadcastReceiver checkinCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCounts();
        }
    };

    /**
     * Records the selected row and opens the detail form with the registrant id, the parent type
     * and id, and the row's "error" value. The "result" extra is added only for the
     * "scanwithdetailpages" type when the call does not come from a row tap.
     */
    private void openRegistrantDetail(DataRow registrant, int position, boolean fromSearch) {
        selectedRegistrant = registrant;
        selectedPosition = position;

        Intent intent = new Intent();
        //when opening from search page then let result be null
        if ("scanwithdetailpages".equals(checkInType) && !fromSearch)
            intent.putExtra("result", registrant.getString("result"));

        intent.putExtra("id", registrant.getString("id"));
        intent.putExtra("parenttype", parentType);
        intent.putExtra("parentid", parentId);
        intent.putExtra("error", registrant.getString("error"));
        FormNavigator.navigateToClassName(
                getActivity(),
                intent,
                FormNavigator.DETAIL_FORM,
                Localization.getLocalizedValue(getActivity(), "checkin_title_detail"));

    }

    /**
     * Shows the "already checked out" status text but, unlike the other status helpers, does not
     * change or disable the check-out button and never hides the text again.
     */
    private void showAlreadyCheckedOut(final CheckinRegistrantAdapter.RegistrantViewHolder holder) {
        holder.getStatusText().setVisibility(View.VISIBLE);
        holder.getStatusText().setTextColor(Color.parseColor("#F5A623"));
        holder.getStatusText().setText(Localization.getLocalizedValue(getContext(), "ALREADY_CHECKED_OUT"));
    }

    /**
     * Shows the checked-out status and the filled check-out icon, then disables the button. After
     * 1500 ms the icon is restored and the status hidden, but the button stays disabled until
     * bindViewHolder re-enables it on the next bind.
     */
    private void showCheckedOut(final CheckinRegistrantAdapter.RegistrantViewHolder holder) {
        holder.getStatusText().setVisibility(View.VISIBLE);
        holder.getStatusText().setTextColor(Color.parseColor("#EC1C19"));
        holder.getStatusText().setText(
                Localization.getLocalizedValue(getContext(), "checkin_label_checked_out").toUpperCase());
        holder.getCheckOutButton().setImageResource(R.drawable.ic_fill_checkout);
        holder.getCheckOutButton().setEnabled(false);
        // A Handler made with no argument posts to the looper of the calling thread;
        // bindViewHolder runs on the UI thread, so the runnable touches the views there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.getCheckOutButton().setImageResource(R.drawable.ic_checkout);
                holder.getStatusText().setVisibility(View.GONE);
            }
        }, 1500);
    }

    /**
     * Shows the "already checked in" status and filled icon and disables the check-in button.
     * After 1500 ms it reverts the icon and hides the status, leaving the button disabled until
     * the next bind.
     */
    private void showAlreadyCheckedIn(final CheckinRegistrantAdapter.RegistrantViewHolder holder) {
        holder.getStatusText().setVisibility(View.VISIBLE);
        holder.getStatusText().setTextColor(Color.parseColor("#F5A623"));
        holder.getStatusText().setText(
                Localization.getLocalizedValue(getContext(), "checkin_label_already_checked_in").toUpperCase());
        holder.getCheckInButton().setImageResource(R.drawable.ic_fill_already_checkin);
        holder.getCheckInButton().setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.getCheckInButton().setImageResource(R.drawable.ic_checkin);
                holder.getStatusText().setVisibility(View.GONE);
            }
        }, 1500);
    }

    /**
     * Shows the checked-in status with the filled check-in icon and disables the button. After
     * 1500 ms it restores the plain icon and hides the status text.
     */
    private void showCheckedIn(final CheckinRegistrantAdapter.RegistrantViewHolder holder) {
        holder.getStatusText().setVisibility(View.VISIBLE);
        holder.getStatusText().setTextColor(Color.parseColor("#7ED321"));
        holder.getStatusText().setText(
                Localization.getLocalizedValue(getContext(), "checkin_label_checked_in").toUpperCase());
        holder.getCheckInButton().setImageResource(R.drawable.ic_fill_checkin);
        holder.getCheckInButton().setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.getCheckInButton().setImageResource(R.drawable.ic_checkin);
                holder.getStatusText().setVisibility(View.GONE);
            }
        }, 1500);
    }

    /**
     * Filters adapter.allItems into displayedItems by a case-insensitive substring match on first
     * name, name and company, then shows the list or the empty panel and redraws. It is
     * synchronized on the fragment, so two calls never replace displayedItems at the same time.
     */
    synchronized protected void filterList(String text) {
        String filterText = text.toLowerCase();
        List<DataRow> newRegistrantList = new ArrayList<>();
        // Does nothing before the first reloadList, when there is no adapter, or when the query
        // returned null.
        if (adapter == null || adapter.allItems == null) {
            return;
        }

        // An empty filter shows either nothing or every row, depending on showEmptyOnBlankQuery.
        // The default true gives an empty list and the "nothing found" panel.
        if (filterText.equals("")) {
            if (showEmptyOnBlankQuery) {
                adapter.displayedItems = newRegistrantList;
            } else {
                adapter.displayedItems = adapter.allItems;
            }

            if (adapter.displayedItems.size() == 0) {
                showEmptyState();
            } else {
                showList();
            }

        } else {
            // Each row is kept if any one of its three fields contains the filter. For example,
            // "acm" keeps a row whose company is "Acme" even if neither name matches.
            for (Object obj : adapter.allItems) {
                if (obj instanceof DataRow) {
                    DataRow row = (DataRow) obj;
                    String firstName = row.getString("firstname", "").toLowerCase();
                    String lastName = row.getString("name", "").toLowerCase();
                    String company = row.getString("company", "").toLowerCase();
                    if (firstName.contains(filterText) ||
                            lastName.contains(filterText) ||
                            company.contains(filterText)) {
                        newRegistrantList.add(row);
                    }
                }
            }

            adapter.displayedItems = newRegistrantList;
            if (adapter.displayedItems.size() == 0) {
                showEmptyState();
            } else {
                showList();
            }
        }

        // A full data-set refresh is needed because displayedItems was replaced as a whole list.
        adapter.notifyDataSetChanged();

    }

    /**
     * Binds registrant rows to item views and routes their clicks back to the fragment. It holds
     * the fragment only through a WeakReference, and every bind and click checks that the
     * reference is still set.
     */
    public static class CheckinRegistrantAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        /**
         * The full query result, the source list for filterList. displayedItems is what
         * getItemCount and binding use.
         */
        private List<DataRow> allItems;
        private List<DataRow> displayedItems;
        private WeakReference<CheckinSearchFragment> fragmentRef;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((CheckinRegistrantAdapter.RegistrantViewHolder) holder, position);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        /**
         * Both lists start as the same list object, so every row is shown until filterList
         * replaces displayedItems.
         */
        public CheckinRegistrantAdapter(List<DataRow> allItems, CheckinSearchFragment CheckinSearchFragment) {
            this.allItems = allItems;
            this.displayedItems = allItems;
            this.fragmentRef = new WeakReference<>(CheckinSearchFragment);
        }

        public RegistrantViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_checkin_registrant_search_item, parent, false);
            return new RegistrantViewHolder(view);
        }

        @Override
        public void onClick(View v) {
            // The tag on each clickable view was set in bindViewHolder. Check-in and check-out
            // record the operation and pass the tag to the fragment's queue methods, while the
            // detail area opens the detail form with fromSearch true.
            if (fragmentRef.get() != null) {
                SearchResultTag tag = (SearchResultTag) v.getTag();
                switch (v.getId()) {
                    case R.id.iv_check_in:
                        tag.setOperation("OPERATION_CHECK_IN");
                        fragmentRef.get().queueCheckIn(tag);
                        break;
                    case R.id.iv_check_out:
                        tag.setOperation("OPERATION_CHECK_OUT");
                        fragmentRef.get().queueCheckOut(tag);
                        break;
                    case R.id.ll_detail:
                        fragmentRef.get().openRegistrantDetail(tag.getRegistrant(), tag.getPosition(), true);
                        break;
                }
            }
        }

        /**
         * Fills one row from displayedItems: photo or initials, name, company, buttons and status.
         * Nothing is bound if the fragment is gone. The tag records the position at bind time, and
         * onPostTask later uses it with notifyItemChanged.
         */
        public void bindViewHolder(RegistrantViewHolder holder, int position) {
            if (fragmentRef.get() != null) {
                DataRow registrant = displayedItems.get(position);
                SearchResultTag tag = new SearchResultTag(registrant, holder, position);

                // The "name" column holds "first last" from buildSearchQuery. Only the first two
                // space-separated tokens become the initials' parts: "Ann Lee" gives "Ann" and
                // "Lee", and "Mary Ann Lee" gives "Mary" and "Ann".
                String fullName = registrant.getString("name");
                String[] fullNameTokens = fullName.split(" ");
                String first = "";
                String last = fullName;

                // With fewer than two tokens, first stays "" and last keeps the whole text. For
                // example, "Cher " splits into just ["Cher"], so last is "Cher ".
                if (fullNameTokens != null) {
                    if (2 <= fullNameTokens.length) {
                        first = fullNameTokens[0];
                        last = fullNameTokens[1];
                    }
                }

                // A blank image URL shows initials instead of the photo view. Otherwise the image
                // is loaded through the application context with a placeholder.
                String photoUrl = registrant.getString("imageurl");
                if (TextHelper.isBlank(photoUrl)) {
                    holder.photoView.setVisibility(View.GONE);
                    holder.initialsText.setVisibility(View.VISIBLE);
                    holder.initialsText.setText(TextHelper.getInitials(new String[]{first, last}));
                } else {
                    holder.photoView.setVisibility(View.VISIBLE);
                    holder.initialsText.setVisibility(View.GONE);
                    ImageUtil.loadWithPlaceholder(
                            holder.itemView.getContext().getApplicationContext(),
                            holder.photoView,
                            photoUrl,
                            R.drawable.icon_exhibitors);
                }


                holder.nameText.setText(fullName);
                // Company is shown only when the row has a value for it.
                if (displayedItems.get(position).has("company")) {
                    holder.companyText.setVisibility(View.VISIBLE);
                    holder.companyText.setText(displayedItems.get(position).getString("company"));
                } else {
                    holder.companyText.setVisibility(View.GONE);
                }

                // Every bind resets the check-in button to its plain, enabled state, because
                // recycled holders may still show the disabled look from a status helper.
                holder.checkInButton.setImageResource(R.drawable.ic_checkin);
                holder.checkInButton.setTag(tag);
                holder.checkInButton.setOnClickListener(this);
                holder.checkInButton.setEnabled(true);

                // Reads the fragment's checkoutDisabled flag, set from settings in setupViews, to
                // hide the check-out button for every row.
                if (fragmentRef.get().checkoutDisabled) {
                    holder.checkOutButton.setVisibility(View.GONE);

                } else {
                    holder.checkOutButton.setVisibility(View.VISIBLE);
                    holder.checkOutButton.setEnabled(true);
                    holder.checkOutButton.setImageResource(R.drawable.ic_checkout);
                    holder.checkOutButton.setTag(tag);
                    holder.checkOutButton.setOnClickListener(this);
                }

                // The detail area gets the same tag, so onClick can open the detail form for this
                // row's registrant and position.
                holder.itemView.findViewById(R.id.ll_detail).setTag(tag);
                holder.itemView.findViewById(R.id.ll_detail).setOnClickListener(this);


                holder.forwardIcon.setVisibility(View.VISIBLE);
                // Shows the status that matches the row's last "result". Rows without one default
                // to "RESULT_FAILED" and have the status text hidden.
                switch (registrant.getString("result", "RESULT_FAILED")) {
                    case "RESULT_CHECK_IN_SUCCESS":
                        fragmentRef.get().showCheckedIn(holder);
                        break;
                    case "RESULT_ALREADY_CHECK_IN":
                        fragmentRef.get().showAlreadyCheckedIn(holder);
                        break;
                    case "RESULT_CHECK_OUT_SUCCESS":
                        fragmentRef.get().showCheckedOut(holder);
                        break;
                    case "RESULT_ALREADY_CHECK_OUT":
                        fragmentRef.get().showAlreadyCheckedOut(holder);
                        break;
                    default:
                        holder.statusText.setVisibility(View.GONE);
                        break;

                }
            }
        }

        @Override
        public int getItemCount() {
            return displayedItems.size();
        }

        /**
         * Holds the row's views, found once when the holder is made. The name and company texts
         * are styled by ViewStyler; the getters serve the fragment's status helpers.
         */
        class RegistrantViewHolder extends RecyclerView.ViewHolder {

            public TextView getStatusText() {
                return statusText;
            }

            public ImageView getCheckInButton() {
                return checkInButton;
            }

            public ImageView getCheckOutButton() {
                return checkOutButton;
            }

            private TextView initialsText;
            private ImageView photoView;
            private TextView nameText;
            private TextView companyText;
            private TextView statusText;
            private ImageView checkInButton;
            private ImageView checkOutButton;
            private ImageView forwardIcon;

            public RegistrantViewHolder(View itemView) {
                super(itemView);
                initialsText = itemView.findViewById(R.id.tv_profile_initial);
                photoView = itemView.findViewById(R.id.rounded_image_registrant_item);
                nameText = itemView.findViewById(R.id.tv_registrant_name);
                companyText = itemView.findViewById(R.id.tv_registrant_company_name);
                statusText = itemView.findViewById(R.id.tv_registrant_checkin_status);
                checkInButton = itemView.findViewById(R.id.iv_check_in);
                checkOutButton = itemView.findViewById(R.id.iv_check_out);
                forwardIcon = itemView.findViewById(R.id.iv_forward);

                ViewStyler.applyStyle(nameText);
                ViewStyler.applyStyle(companyText);
            }
        }
    }
}
