/*
 * Shows the attendees of one event whose ids appear in a comma-separated invitee string, read from
 * the local attendees table, and opens an attendee's detail screen when a row is tapped. The
 * invitee string first comes from the fragment arguments, and when it is empty the picker opens at
 * once instead of loading. The picker can report back in two ways: through onActivityResult with
 * REQUEST_PICK, or through onInviteesChanged, because this fragment passes itself as the
 * Serializable "interface" extra. Either route updates invitees and then reloads the list, or, for
 * an empty selection, hands the empty string back through shouldHideTitle.
 */
package com.melvovio.app.modules.meetings;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.List;

public class InviteeListFragment extends BaseListFragment implements InviteePickerFragment.InviteesCallback {
    /**
     * Set by onInviteesChanged so that the next onActivityCreated reloads from the picked ids
     * instead of reading the old ids back from the arguments.
     */
    private boolean inviteesChanged;
    private String eventId, invitees;
    private final int MENU_ADD = 18987;
    /**
     * Must be the same code in openPicker and onActivityResult for the picker's result to be
     * recognised.
     */
    private final int REQUEST_PICK = 786;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept root view is reused. It is detached from its old parent first, because Android
        // rejects adding a view that already has one, and viewRecreated tells onActivityCreated to
        // skip setup.
        if (AppUtils.isNotInViewGroup(this.rootView)) {
            this.rootView = inflater.inflate(R.layout.listview, container,false);
        } else {
            ((ViewGroup) this.rootView.getParent()).removeView(rootView);
            this.viewRecreated = true;
        }

        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A reused view neither rereads the arguments nor reopens the picker.
        if (!viewRecreated) {
            if (inviteesChanged) {
                loadAttendees();
            } else {
                eventId = getArguments().getString("eventid");
                invitees = getArguments().getString("invitees");

                if (invitees == null || invitees.isEmpty()) {
                    openPicker();
                } else {
                    loadAttendees();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TCActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadAttendees() {
        // Both sides of the IN get "+ 0", which makes SQLite compare numbers, so a quoted id such
        // as '12' matches a stored 12.
        String sql = String.format("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid == %1$s AND id + 0 IN (%2$s) ORDER BY name COLLATE NOCASE", DatabaseUtils.sqlEscapeString(String.valueOf(eventId)), toNumericInList(invitees));
        List<DataRow> array = DatabaseHelper.queryRaw(sql);

        String id;

        List<ListItem> items = new ArrayList<ListItem>();
        for (DataRow dr : array) {
            id = dr.get("id");
            items.add(new ListItem(id, dr.get("name"), null, null, null));
        }

        this.setListAdapter(new ListItem.ListItemAdapter(getActivity(), items));
    }

    /**
     * Each piece is trimmed, quoted with sqlEscapeString and followed by " + 0", so "12, 7"
     * becomes "'12' + 0,'7' + 0". Null or empty input yields an empty string.
     */
    private static String toNumericInList(String ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : TextUtils.split(ids == null ? "" : ids, ",")) {
            // A separator goes before every item except the first.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(DatabaseUtils.sqlEscapeString(id.trim())).append(" + 0");
        }
        return sb.toString();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item's id is the attendee id selected by loadAttendees, and it is passed to the
        // detail screen as the "id" extra.
        ListItem item = (ListItem)l.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("id", item.getId());
        FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.ATTENDEE_DETAIL, Localization.getLocalizedValue(getContext(), "attendee_title_detail"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the add item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.add(0, MENU_ADD, 0, Localization.getLocalizedValue(getActivity(), "meetingrequest_action_add_new")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD:
                // Passes the current invitees and event id, so the picker starts with those ids
                // ticked.
                openPicker();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openPicker() {
        Intent intent = new Intent();
        intent.putExtra("invitees", invitees);
        intent.putExtra("eventid", eventId);
        intent.putExtra("interface", this);
        FormNavigator.navigateForResult(getActivity(), intent, FormNavigator.INVITEES_PICKER, Localization.getLocalizedValue(getContext(), "meetingrequest_label_invitees"), REQUEST_PICK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker also closes this screen. The method does not return here, but the OK
        // branch below cannot match the same result code.
        if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_CANCELED) {
            FormNavigator.goBack(this);
        }

        if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            invitees = data.getStringExtra("invitees");

            // An empty selection is reported straight back through shouldHideTitle instead of
            // showing an empty list.
            if (invitees == null || invitees.isEmpty()) {
                shouldHideTitle();
            } else {
                loadAttendees();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean shouldHideTitle() {
        // Returns the current invitee string as RESULT_OK through the base class, which also
        // supplies the return value.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("invitees", invitees);
        launchActivityForResult(Activity.RESULT_OK, resultIntent);

        return super.shouldHideTitle();
    }

    @Override
    public void onInviteesChanged(String invitees) {
        // The flag records that invitees now differ from the arguments. An empty selection makes
        // this screen report the empty string and close as well.
        inviteesChanged = true;
        this.invitees = invitees;

        if (this.invitees == null || this.invitees.isEmpty()) {
            shouldHideTitle();
            FormNavigator.goBack(this);
        }
    }
}
