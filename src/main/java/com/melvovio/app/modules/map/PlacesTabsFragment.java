/*
 * Hosts a two-tab pager of places, a list page and a map page, and keeps both pages in step with
 * one set of selected place groups. Arguments are read once in onActivityCreated to build the two
 * child fragments. The inner adapter hands those children to the pager and swaps in the restored
 * instances after recreation. The filter menu action opens a filter screen listing every category
 * name, and its result updates both children. Location permission results are passed on to both
 * children as well.
 */
package com.melvovio.app.modules.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.filter.FilterExtras;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;

import java.util.ArrayList;

public class PlacesTabsFragment extends BaseFragment {

    /**
     * Child pages are first built in onActivityCreated, then replaced by instantiateItem with the
     * instances the pager actually shows, so filter and permission updates reach the visible
     * fragments.
     */
    private PlacesMapFragment mapFragment;
    private MapListFragment listFragment;
    /**
     * Must stay a compile-time constant because it is used as a case label in
     * onOptionsItemSelected.
     */
    private final int filterMenuItemId = 41;
    /**
     * Names of the chosen place groups; null means none was chosen yet. It is passed to the
     * children and back to the filter screen as the checked items.
     */
    private ArrayList<String> selectedGroups;
    private final int locationRequestCode = 185;
    /**
     * Used when the arguments carry no "parentid".
     */
    private String parentId = "0";
    private String exhibitorId;
    private double latitude;
    private double longitude;

    @Override
    public void onResume() {
        super.onResume();
        // Requires arguments to be set; the page is tracked with a null id when "launcherid" is
        // absent.
        AnalyticsTracker.instance.trackPage("launcher",
                getArguments().getString("launcherid", null)
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu for this fragment, so the
        // filter action would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The filter action is added only when at least one child group exists under
        // 'placescategories'. filter() runs the same query, so the menu never opens the screen
        // with an empty list.
        if (DatabaseHelper.queryRaw("SELECT name FROM groups WHERE parentid" +
                " IN (SELECT id FROM groups WHERE name = 'placescategories') ORDER BY name").size() > 0) {
            MenuItem filterMenuItem = menu.add(0, filterMenuItemId, 0,
                    Localization.getLocalizedValue(getActivity(),
                            "place_action_filter"));
            filterMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            filterMenuItem.setIcon(
                    ViewStyler.getTintedDrawable(getActivity(), R.drawable.filter,
                            ThemeColors.getColor("navigationColor")));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case filterMenuItemId:
                filter();
                break;
        }
        // Every item, the filter item included, still goes to super, so the returned value comes
        // from the base class.
        return super.onOptionsItemSelected(item);
    }

    public void filter() {
        ArrayList<String> groups = new ArrayList<String>();
        for (DataRow row : DatabaseHelper.queryRaw("SELECT name FROM groups WHERE parentid " +
                "IN (SELECT id FROM groups WHERE name = 'placescategories') ORDER BY name")) {
            groups.add(row.getString("name"));
        }

        Intent i = new Intent();
        // Full list of choices the filter screen offers, sorted by name by the query.
        i.putStringArrayListExtra("null", groups);
        // On the first open nothing is pre-checked; later opens pre-check the previous result.
        if(selectedGroups != null) {
            i.putStringArrayListExtra("checkeditems", selectedGroups);
        }

        FormNavigator.navigateForResult(getActivity(), i, FormNavigator.FILTER_ACTIVITY,
                Localization.getLocalizedValue(getActivity(), "place_action_filter"), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results leave the selection and the children untouched. Both child fields must
        // already be set when a result arrives.
        if (resultCode == Activity.RESULT_OK) {
            selectedGroups = data.getStringArrayListExtra(FilterExtras.GALLERY_REQUEST);
            listFragment.setGroupNames(selectedGroups);
            mapFragment.setGroupNames(selectedGroups);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView and viewRecreated are inherited state; the inflated view is kept across view
        // recreation instead of being inflated again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
        } else {
            //Remove the view from its current parent if already added.
            viewRecreated = true;
            // A View can have only one parent, so it must be detached before the framework
            // attaches it to the new container, or that add throws.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup runs only for a freshly inflated view; on reuse the existing pager, adapter and
        // children stay in place.
        if(!viewRecreated) {
            Bundle info = getArguments();
            parentId = info.getString("parentid", parentId);

            String groupId = info.getString("groupid");
            // A "groupid" argument preselects that one group by its name. For example, id "7"
            // whose row name is "Stores" gives selectedGroups ["Stores"].
            if (groupId != null) {
                selectedGroups = new ArrayList<String>();
                selectedGroups.add(DatabaseHelper.queryFirst("groups", "id", info.getString("groupid")).
                        getString("name")
                );
            }

            exhibitorId = info.getString("exhibitorid");

            // Bundle.getDouble returns 0.0 for a missing key, so absent coordinates reach the map
            // as 0.0, 0.0.
            latitude = info.getDouble("lat");
            longitude = info.getDouble("lon");

            listFragment = MapListFragment.create(parentId, selectedGroups);
            mapFragment = PlacesMapFragment.newInstance(parentId, exhibitorId, latitude, longitude,
                    selectedGroups);
            PlacesPagerAdapter adapter = new PlacesPagerAdapter(getChildFragmentManager());
            ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
            pager.setAdapter(adapter);
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
            tabs.setShouldExpand(true);
            // The strip reads the page count and titles from the pager's adapter, so the adapter
            // must be set before this call.
            tabs.setViewPager(pager);
            View tabscontainer = getView().findViewById(R.id.tabscontainer);

            // Opening with an exhibitor id jumps straight to the map tab at position 1.
            if (exhibitorId != null) {
                pager.setCurrentItem(1);
            }

            tabscontainer.setBackgroundColor(ThemeColors.getColor("topTabBackgroundcolor"));
            tabs.setIndicatorColor(ThemeColors.getColor("topTabBackgroundcolorHigh"));
            tabs.setTextColor(ThemeColors.getColor("topTabTextColor"));

            // Request location permissions if not yet granted
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    android.content.pm.PackageManager.PERMISSION_GRANTED
                    || android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                    ) {
                // Both permissions are requested together if either one is missing.
                android.support.v4.app.ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.ACCESS_FINE_LOCATION},
                        locationRequestCode
                );
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is forwarded to both children without checking the request code,
        // so each child decides whether the result is its own.
        listFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Maps position 0 to the list page and position 1 to the map page; getItem, getPageTitle and
     * getCount must agree on these two positions.
     */
    public class PlacesPagerAdapter extends FragmentPagerAdapter {

        public PlacesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the fragment manager holds no fragment for this position; any
            // position other than 0 or 1 yields null.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = listFragment;
                    break;
                case 1:
                    fragment = mapFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the pager reuses restored fragments, so the fields track those.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    listFragment = (MapListFragment) fragment;
                    break;
                case 1:
                    mapFragment = (PlacesMapFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the cases in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 and 1 get a null title.
            String title = null;
            switch (position) {
                case 0:
                    title = Localization.getLocalizedValue(getActivity(), "place_label_list");
                    break;
                case 1:
                    title = Localization.getLocalizedValue(getActivity(), "place_label_map");
                    break;
            }

            return title;
        }
    }
}
