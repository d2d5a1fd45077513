/*
 * Lets the user tick attendees of one event as invitees and returns the chosen ids as a
 * comma-separated string. The ticked ids live in selectedIds: they are seeded from the invitees
 * argument, toggled by row clicks, and read by InviteeAdapter when it draws each checkbox. When
 * LauncherHelper reports offline attendees for the event, the list starts empty with a prompt. A
 * submitted search then prunes the local attendees table, fetches matches from "attendees/search"
 * on a worker thread and stores them, after which refreshHandler reloads the list on its own
 * thread. In the other mode the list is read from the local table straight away. shouldHideTitle
 * turns the selection into the result and passes it to the InviteesCallback taken from the
 * arguments.
 */
package com.melvovio.app.modules.meetings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.SearchMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class InviteePickerFragment extends BaseListFragment {
    private InviteesCallback callback;
    private SearchMenu searchMenu;
    /**
     * Set only by the Done item, and read by shouldHideTitle to choose between returning the
     * selection and cancelling.
     */
    private boolean doneSelected;
    private final int MENU_DONE = 584;
    private String eventId, invitees;
    /**
     * Holds the seeded ids followed by ids in the order they were ticked, and shouldHideTitle
     * joins them in that order.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();

    /**
     * Stays true until the first search is submitted. While it holds in offline mode,
     * loadAttendees shows no rows and does not query.
     */
    private boolean showingInitial = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates only on the first call. Later calls detach the kept view from any old parent
        // and set viewRecreated so onActivityCreated skips setup.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.listview, container,
                    false);

        } else {
            if (this.rootView.getParent() != null) {
                ((ViewGroup) this.rootView.getParent()).removeView(rootView);
            }
            this.viewRecreated = true;
        }

        return this.rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TCActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.add(0, MENU_DONE, 0, Localization.getLocalizedValue(getActivity(), "meetingrequest_action_done")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The search menu is added only in offline-attendee mode, where the list is filled from
        // search results.
        if(LauncherHelper.isOfflineAttendeesEnabled(eventId)) {
            searchMenu = new SearchMenu(this);
            searchMenu.setupSearchMenu(menu, inflater);

            searchMenu.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String query) {
                    // Shows again the items that onQueryTextChange hid while the user was typing.
                    for(int i = 0; i < menu.size(); i++) {
                        menu.getItem(i).setVisible(true);
                    }

                    // From now on loadAttendees queries the table, and it also dismisses the
                    // loading dialog shown here.
                    showingInitial = false;
                    loadingDialog.show();

                    // Delete cached attendees that aren't already invitees
                    if(!invitees.isEmpty()) {
                        // Builds a quoted id list, so "12,7" gives "'12','7'", and the DELETE
                        // removes each attendee row whose id is outside it. When invitees is
                        // empty, nothing is deleted and earlier search results remain.
                        String deleteQuery = "";
                        for(String id : invitees.split(",")) {
                            if(!deleteQuery.isEmpty()) {
                                deleteQuery += ",";
                            }
                            deleteQuery += DatabaseUtils.sqlEscapeString(id);
                        }
                        DatabaseHelper.queryRaw("DELETE FROM attendees WHERE id NOT IN (" + deleteQuery + ");");
                    }

                    // The network call runs off the UI thread. The worker only writes to the
                    // database and signals refreshHandler, leaving all view work to the handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                            parameters.add(new BasicNameValuePair("eventid", eventId));
                            parameters.add(new BasicNameValuePair("search", query));
                            parameters.add(new BasicNameValuePair("lang", DeviceUtils.getLanguage(getContext(), eventId)));
                            parameters.add(new BasicNameValuePair("userid", LoginChecker.getUserId(getContext())));
                            String response = ApiClient.request("attendees/search", parameters, getContext());

                            try {
                                // An empty response skips parsing. Otherwise the expected shape is
                                // {"data":{"attendees":[...]}}.
                                if(!response.isEmpty()) {
                                    JSONObject jobj = new JSONObject(response);
                                    jobj = jobj.getJSONObject("data");
                                    JSONArray array = jobj.getJSONArray("attendees");
                                    for(int i=0;i<array.length();i++) {
                                        // Each attendee is saved inside its own try, so one bad
                                        // record does not stop the rest from being stored.
                                        try {
                                            JsonSyncHelper.saveAttendees(array.getJSONObject(i));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Sent whether or not the request succeeded, so the list always
                            // reloads and the loading dialog is dismissed.
                            refreshHandler.sendEmptyMessage(1);
                        }
                    }).start();

                    // Returning false leaves SearchView to run its default submit handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Hides every item in the menu, Done included, while the query is being typed.
                    for(int i = 0; i < menu.size(); i++) {
                        menu.getItem(i).setVisible(false);
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DONE:
                doneSelected = true;
                // doneSelected is set before going back so that shouldHideTitle returns the ticked
                // ids instead of cancelling.
                getActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(!viewRecreated) {
            eventId = getArguments().getString("eventid");
            invitees = getArguments().getString("invitees");
            // Casts the object that the opener put in the "interface" extra back to the callback
            // type.
            callback = (InviteesCallback)getArguments().get("interface");

            // Splits the argument into a list, so "12,7" gives ["12","7"] and an empty string
            // gives an empty list.
            selectedIds = new ArrayList<String>(Arrays.asList(TextUtils.split(invitees, ",")));

            // In offline mode nothing is loaded yet, and the empty view shows the "start typing"
            // prompt until a search is submitted.
            if(LauncherHelper.isOfflineAttendeesEnabled(eventId)) {
                getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
                ((TextView)getView().findViewById(R.id.empty)).setText(Localization.getLocalizedValue(getActivity(), "attendees_label_start_typing"));
                ((TextView)getView().findViewById(R.id.empty)).setTextSize(30);
            }else {
                loadAttendees();
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ListItem item = (ListItem)l.getItemAtPosition(position);
        // The row's checkbox is not clickable, so the tap arrives here. The checkbox is updated
        // directly, and selectedIds keeps the state for when the adapter redraws the row.
        CheckBox checkbox = (CheckBox)v.findViewById(R.id.checkbox);

        if(selectedIds.contains(item.getId())) {
            selectedIds.remove(item.getId());
            checkbox.setChecked(false);
        } else {
            selectedIds.add(item.getId());
            checkbox.setChecked(true);
        }
    }


    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                loadAttendees();
            }
        }
    };

    private void loadAttendees() {
        List<DataRow> array;

        // Offline mode shows nothing before the first search. After that, and in the other mode,
        // rows come from the table, leaving out the signed-in attendee's id when it is known.
        if(LauncherHelper.isOfflineAttendeesEnabled(eventId) && showingInitial) {
            array = new ArrayList<>();
        }else {
            String userId = LoginChecker.getAttendeeId(getContext());
            if (userId != null) {
                array = DatabaseHelper.queryRaw(String.format("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid == %1$s AND id != %2$s ORDER BY name COLLATE NOCASE", DatabaseUtils.sqlEscapeString(String.valueOf(eventId)), DatabaseUtils.sqlEscapeString(userId)));
            } else {
                array = DatabaseHelper.queryRaw(String.format("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid == %1$s ORDER BY name COLLATE NOCASE", DatabaseUtils.sqlEscapeString(String.valueOf(eventId))));
            }
        }

        List<ListItem> items = new ArrayList<ListItem>();

        String id;
        String userId = LoginChecker.getAttendeeId(getContext());
        for (DataRow dr : array) {
            // Drops the signed-in attendee's row here as well. When getAttendeeId returns null,
            // equals is false and every row is kept.
            if (!dr.get("id").equals(userId)) {
                id = dr.get("id");
                items.add(new ListItem(id, dr.get("name"), null, null, null));
            }
        }

        this.setListAdapter(new InviteeAdapter(getActivity(), items));

        // With no rows, the empty container shows the prompt in offline mode or the no-items text
        // otherwise, and the image is hidden in both cases.
        if (items.size() == 0) {
            getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
            if(LauncherHelper.isOfflineAttendeesEnabled(eventId)) {
                ((TextView) getView().findViewById(R.id.empty)).setText(Localization.getLocalizedValue(getActivity(), "attendees_label_start_typing"));
                ((TextView)getView().findViewById(R.id.empty)).setTextSize(30);
            } else {
                ((TextView) getView().findViewById(R.id.empty)).setText(Localization.getLocalizedValue(getActivity(), "attendee_label_no_items"));
            }
        } else {
            getView().findViewById(R.id.emptycontainer).setVisibility(View.GONE);
        }


        // Closes the dialog opened by a search submit. The null and isShowing checks cover loads
        // that were not started by a search.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Draws each attendee as a title next to a checkbox whose state comes from selectedIds, so
     * ticks survive row recycling.
     */
    private class InviteeAdapter extends ArrayAdapter<ListItem> {
        public InviteeAdapter(Context context, List<ListItem> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Unused parts of the cell are hidden only when a row is inflated, and recycled rows
            // keep that state.
            if (view == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                view = vi.inflate(R.layout.cell_tcobject_checkbox, parent, false);

                view.findViewById(R.id.initial).setVisibility(View.GONE);
                view.findViewById(R.id.icon).setVisibility(View.GONE);
                view.findViewById(R.id.sub1).setVisibility(View.GONE);
                view.findViewById(R.id.sub2).setVisibility(View.GONE);
            }


            ListItem p = getItem(position);

            TextView title = (TextView) view.findViewById(R.id.text);
            CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);

            title.setText(p.getTitle());
            // Not clickable, so taps fall through to onListItemClick, which owns the toggle.
            checkbox.setClickable(false);
            checkbox.setChecked(selectedIds.contains(p.getId()));

            return view;
        }
    }

    @Override
    public boolean shouldHideTitle() {
        // For example, ticking "12" and then "7" sends "12,7" as the invitees extra. Without Done,
        // RESULT_CANCELED is sent with no data and invitees keeps the value from the arguments.
        if (doneSelected) {
            Intent resultIntent = new Intent();

            invitees = TextUtils.join(",", selectedIds);

            resultIntent.putExtra("invitees", invitees);
            launchActivityForResult(Activity.RESULT_OK, resultIntent);
        } else {
            launchActivityForResult(Activity.RESULT_CANCELED, null);
        }

        // The callback is told in both cases, so on cancel it receives the unchanged starting
        // string.
        callback.onInviteesChanged(invitees);
        return false;
    }

    /**
     * Serializable, so the opener can pass itself in an Intent extra.
     */
    interface InviteesCallback extends Serializable {
        void onInviteesChanged(String invitees);
    }
}
