/*
 * Builds an event's check-in menu with at most two entries. The "event" entry appears unless
 * check-in settings disable event check-in. The "session" entry comes from the event's launcher of
 * module type 10, or of type 107 if there is none of type 10. Creating the activity starts a
 * CheckinCountTask. Tapping an entry opens the session or event screen through FormNavigator,
 * passing the event id. Two receivers are assigned to the inherited fields: the offline one shows
 * a no-internet message and the network one hides it.
 */
package com.melvovio.app.modules.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.checkin.selfservice.CheckinCountTask;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ListItem.ListItemAdapter;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.ViewStyler;

import java.util.ArrayList;
import java.util.List;

public class CheckinMenuFragment extends BaseListFragment {

    private String typeId;
    private int sessionViewType = 1;
    private int eventViewType = 2;

    @Override
    public void onResume() {
        super.onResume();
        // Each resume records a page view for the launcher, using the launcherid argument or null
        // if there is none.
        AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            viewRecreated = true;
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The count task is started again every time the activity is created.
        new CheckinCountTask(getContext()).execute();
        typeId = getArguments().getString("typeid");
        DataRow row = DatabaseHelper.queryFirst("events", "id", typeId);
        // The column argument carries an extra condition, so the lookup matches only launchers of
        // module type 10 for this event.
        DataRow sessionLauncher = DatabaseHelper.queryFirst("launchers", "moduletypeid == '10' AND eventid", typeId);

        List<ListItem> list = new ArrayList<ListItem>();
        DataRow checkinSettings = DatabaseHelper.queryFirst("checkinsettings", "eventid", typeId);

        // A missing setting counts as "0", so the event entry is shown unless disableeventcheckin
        // holds some other value.
        if (checkinSettings.getString("disableeventcheckin","0").equals("0")) {
            list.add(new ListItem("event",
                    row.getString("name"),
                    null,
                    null,
                    row.getString("imageurl", "")));
        }


        // A title is taken as the sign that a launcher was found. Without one, a launcher of type
        // 107 is tried, and if that has no title either, no session entry is added.
        if (sessionLauncher.has("title")) {

            list.add(new ListItem("session", sessionLauncher.getString("title"), null, null, sessionLauncher.getString("icon", "")));
        } else {
            sessionLauncher = DatabaseHelper.queryFirst("launchers", "moduletypeid == '107' AND eventid", typeId);

            if (sessionLauncher.has("title")) {

                list.add(new ListItem("session", sessionLauncher.getString("title"), null, null, sessionLauncher.getString("icon", "")));
            }
        }


        ListItemAdapter adapter = new ListItemAdapter(getActivity(), list);
        adapter.setMode(3);
        setListAdapter(adapter);

        offlineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // The message text comes from the localized "checkin_label_no_internet" key.
                ViewStyler.showMessage(getActivity(), Localization.getLocalizedValue(context, "checkin_label_no_internet"), Color.parseColor("#F44336"));
            }
        };

        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                ViewStyler.hideMessage(getActivity());
            }
        };

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ListItem li = (ListItem) l.getItemAtPosition(position);
        final Intent i = new Intent();
        i.putExtra("eventid", typeId);
        // Only the "session" key leads to the session screen. Any other key leads to the event
        // screen, which also gets parenttype "event" and the event id as parentid.
        if (li.getKey().equals("session")) {
            FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.SESSION_CLASS_NAME, li.getId());
        } else {
            i.putExtra("parenttype", "event");
            i.putExtra("parentid", typeId);

            FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.EVENT_CLASS_NAME, li.getId());
        }
    }
}
