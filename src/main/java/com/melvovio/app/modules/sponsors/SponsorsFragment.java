/*
 * Builds a two-column list of the sponsors that belong to the entity given by the "type" and
 * "typeid" arguments, reading them from the local database, and opens a detail screen when a
 * sponsor is tapped. When sponsor groups exist, ungrouped sponsors come first, followed by each
 * non-empty group under an upper-cased header string. Otherwise all matching sponsors are listed
 * flat. The list is filled in onActivityCreated, once the view exists. Only ListItem rows
 * navigate, so the tap handler relies on the headers being plain strings.
 */
package com.melvovio.app.modules.sponsors;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.BaseListFragment;

import java.util.ArrayList;
import java.util.List;

public class SponsorsFragment extends BaseListFragment {

    /**
     * Column name used to filter both groups and sponsors, as in "type =?". typeId is the value
     * matched against it.
     */
    private String type;
    private String typeId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Assumes getArguments() is non-null. A missing "launcherid" is tracked as null.
        AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getArguments();
        type = extras.getString("type");
        typeId = extras.getString("typeid");

        ModuleLoader.attach(this, ModuleLoader.find("19", "list", null));

        // The "+0" makes order_value sort numerically, so "10" comes before "9" in descending
        // order. Names then sort case-insensitively.
        List<DataRow> groups = DatabaseHelper.queryAllOrdered("sponsorgroups", type, typeId, "order_value +0 DESC, name COLLATE NOCASE");
        List<Object> items = new ArrayList<Object>();

        ListItem.ListItemAdapter adapter;
        if (groups.size() > 0) {
            // Sponsors without a group are listed first
            List<DataRow> sponsors = DatabaseHelper.queryAll(true, "sponsors", null, type + " =? AND sponsorgroupid =?", new String[]{typeId, "0"}, null, null, "order_value +0 DESC, name", null);
            if (sponsors != null && !sponsors.isEmpty()) {
                for (DataRow obj : sponsors) {
                    items.add(new ListItem(obj.getString("id"), obj.getString("name"), "", "", obj.getString("image", ""), true));
                }
            }

            for (DataRow group : groups) {
                List<DataRow> sponsorsInGroup = DatabaseHelper.queryAllOrdered("sponsors", "sponsorgroupid", group.getString("id"), "order_value +0 DESC, name");
                // Groups with no sponsors are skipped, so no header appears without rows under it.
                if (sponsorsInGroup.size() > 0) {
                    // Group names are added as plain strings and act as section headers
                    items.add(group.getString("name").toUpperCase());
                    for (DataRow obj : sponsorsInGroup) {
                        items.add(new ListItem(obj.getString("id", ""), obj.getString("name", ""), null, null, obj.getString("image", "")));
                    }
                }
            }
            adapter = new ListItem.ListItemAdapter(getActivity(), items, R.drawable.l_def_exhibitors);
        } else {
            List<DataRow> sponsors = DatabaseHelper.queryAllOrdered("sponsors", type, typeId, "order_value +0 DESC, name");
            for (DataRow obj : sponsors) {
                items.add(new ListItem(obj.getString("id"), obj.getString("name"), "", "", obj.getString("image", ""), true));
            }
            adapter = new ListItem.ListItemAdapter(getActivity(), items, R.drawable.l_def_exhibitors, false);
        }

        adapter.setItemLayout(R.layout.cell_tcobject_rectangle);
        adapter.setColumnCount(2);
        setListAdapter(adapter);
        // With no rows at all, the empty container shows the localized no-items text and hides its
        // image.
        if (adapter.getCount() == 0) {
            getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.empty)).setText(Localization.getLocalizedValue(getActivity(), "sponsor_label_no_items"));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object obj = l.getAdapter().getItem(position);
        // This is an exact class check. Header strings, and any ListItem subclass, fall through
        // and do nothing.
        if (obj.getClass() == ListItem.class) {
            ListItem item = (ListItem) obj;
            Intent intent = new Intent();
            // Only the sponsor id is passed. The detail screen has to look up everything else
            // itself.
            intent.putExtra("id", item.getId());
            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.DETAIL_SCREEN, Localization.getLocalizedValue(getActivity(), "sponsor_title_detail"));
        }
    }

}
