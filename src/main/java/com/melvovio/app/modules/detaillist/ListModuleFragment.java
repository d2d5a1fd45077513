/*
 * Lists the records of one module type for the current event and returns the tapped record to the
 * caller as a path string. onViewCreated looks up the launcher named by the "launcherid" argument,
 * picks a query by its module type id, and feeds the resulting items to a ListItem adapter. The
 * launcher id is kept in a field so that onListItemClick can build the result path. Session lists
 * also carry date header entries between the ListItems.
 */
package com.melvovio.app.modules.detaillist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ItemLoader;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.views.SearchMenu;

import java.util.ArrayList;
import java.util.List;

public class ListModuleFragment extends BaseListFragment {

    private String launcherId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search menu is never added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            // Flags that the cached view is being reused rather than freshly inflated.
            viewRecreated = true;
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SearchMenu searchMenu = new SearchMenu(this);
        searchMenu.setupSearchMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context c = getContext();
        // The context is needed for date formatting and for the adapter, so nothing is loaded
        // without it.
        if(c == null) return;

        launcherId = getArguments().getString("launcherid");
        DataRow launcher = DatabaseHelper.queryFirst("launchers", "id", launcherId);
        // Left as a raw list because session lists mix header values with ListItems; it stays
        // empty when no module type matches.
        List items = new ArrayList<>();
        // The empty-string default keeps the equals checks below from running on null.
        String moduleTypeId = launcher.getString("moduletypeid", "");
        if (moduleTypeId.equals(LauncherHelper.moduleTypeIds.get(LauncherHelper.places))) {
            String q = String.format("SELECT * FROM places WHERE eventid = '%1$s' ORDER BY title ASC", CurrentEvent.getInstance().getEventId());
            items = ItemLoader.load(q, new ItemLoader.ItemTemplate("title", "addr", "imageurl"), false);

        } else if (moduleTypeId.equals(LauncherHelper.moduleTypeIds.get(LauncherHelper.attendees))) {
            // The title column is built in SQL from first name and name joined by a space, and the
            // list is sorted on that combined value.
            String q = String.format("SELECT firstname || ' ' || name as full_name, attendees.* FROM attendees WHERE eventid = '%1$s' ORDER BY full_name ASC", CurrentEvent.getInstance().getEventId());
            items = ItemLoader.load(q, new ItemLoader.ItemTemplate("full_name", "company", "imageurl"), false);

        } else if (moduleTypeId.equals(LauncherHelper.moduleTypeIds.get(LauncherHelper.sponsors))) {
            String q = String.format("SELECT * FROM sponsors WHERE eventid = '%1$s' ORDER BY name ASC", CurrentEvent.getInstance().getEventId());
            // Sponsors get no second line, so null is passed for it.
            items = ItemLoader.load(q, new ItemLoader.ItemTemplate("name", null, "imageurl"), false);
        } else if (moduleTypeId.equals(LauncherHelper.moduleTypeIds.get(LauncherHelper.speakers))) {
            String q = String.format("SELECT * FROM speakers WHERE eventid = '%1$s' ORDER BY name ASC", CurrentEvent.getInstance().getEventId());
            items = ItemLoader.load(q, new ItemLoader.ItemTemplate("name", "company", "imageurl"), false);

        } else if (moduleTypeId.equals(LauncherHelper.moduleTypeIds.get(LauncherHelper.sessions))) {
            // line2 is the time range, for example starttime 09:00 and endtime 10:30 give "09:00 -
            // 10:30". Rows are sorted by date first so that equal dates sit together for the
            // header grouping below.
            String q = String.format("SELECT starttime || ' - ' || endtime as line2, sessions.* FROM sessions WHERE meeting = '0' AND eventid = '%1$s' ORDER BY date, starttime, name ASC", CurrentEvent.getInstance().getEventId());
            List<DataRow> sessions = DatabaseHelper.queryRaw(q);
            items = new ArrayList<>();

            // A date header is inserted whenever the session date changes
            String date_last = "";
            for (DataRow session : sessions) {

                String date = session.getString("date", "");
                // For dates A, A, B the list becomes header A, session, session, header B,
                // session; a header is added only when the date differs from the previous row.
                if (!date.equals(date_last)) {
                    items.add(TimeFormatter.format(c, date, "dd/MM/yyyy"));
                } else {
                    date = date_last;
                }
                items.add(new ListItem(session, "id", "name", "line2", null, "imageurl"));
                date_last = date;
            }

        } else if (moduleTypeId.equals(LauncherHelper.moduleTypeIds.get(LauncherHelper.exhibitors))) {
            String q = String.format("SELECT * FROM exhibitors WHERE eventid = '%1$s' ORDER BY name ASC", CurrentEvent.getInstance().getEventId());
            items = ItemLoader.load(q, new ItemLoader.ItemTemplate("name", "booth", "imageurl"), false);
        }

        ListItem.ListItemAdapter adapter = new ListItem.ListItemAdapter(c, items);
        // Every row, headers included, goes through the same adapter with the cell_tcobject
        // layout.
        adapter.setItemLayout(R.layout.cell_tcobject);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Object obj = l.getItemAtPosition(position);
        // Date headers are not ListItems, so taps on them are ignored.
        if(obj == null || !(obj instanceof ListItem)) return;
        ListItem item = (ListItem) obj;

        Intent extra = new Intent();
        // For launcherId "12" and item id "7" the path is "path:launcherId:12/detailId:7".
        extra.putExtra("path", "path:launcherId:" + launcherId + "/detailId:" + item.getId());
        setResult(Activity.RESULT_OK, extra);
        // The result is set before navigating back so that the caller receives the path.
        FormNavigator.goBack(this);
    }
}
