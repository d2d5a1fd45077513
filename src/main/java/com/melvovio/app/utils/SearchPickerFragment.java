/*
 * Shows a list of items loaded for the query passed in the "query" argument and adds a search
 * menu. When a row is tapped, it returns that item's id to the caller as a RESULT_OK result and
 * navigates back. It reuses its inflated view when the view is recreated, and the viewRecreated
 * flag stops the list from being reloaded in that case.
 */
package com.melvovio.app.utils;

import android.app.Activity;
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
import com.melvovio.app.views.SearchMenu;

import java.util.ArrayList;

public class SearchPickerFragment extends BaseListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            // A view can have only one parent, so the kept rootView is detached from its old
            // container before it is returned again.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewRecreated = true;
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SearchMenu searchMenu = new SearchMenu(this);
        searchMenu.setupSearchMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is loaded only on first creation; after recreation the adapter already set
        // stays in place.
        if (!viewRecreated) {
            String query = getArguments().getString("query");

            ArrayList<Object> items = ItemLoader.load(query, new ItemLoader.ItemTemplate("name", null, null));

            ListItem.ListItemAdapter adapter = new ListItem.ListItemAdapter(getActivity(), items);

            setListAdapter(adapter);
        }
    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        Object obj = listView.getItemAtPosition(position);

        // Only ListItem rows produce a result; a tap on any other object returns nothing and
        // leaves the screen open.
        if (obj instanceof ListItem) {
            ListItem item = (ListItem) obj;

            Intent intent = new Intent();
            intent.putExtra("id",item.getId());
            // The caller receives the item id under the "id" extra, and the simulated back press
            // then closes this screen.
            setResult(Activity.RESULT_OK, intent);
            getActivity().onBackPressed();

        }
    }
}
