/*
 * Feeds a list of TabItem entries to a ViewPager: each position returns that item's stored
 * fragment and title, and the page count is the list size. The list is kept as passed, not copied,
 * so later changes by the caller are read by the adapter.
 */
package com.melvovio.app.utils.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class TabPagerAdapter
        extends FragmentStatePagerAdapter {

    private List<TabItem> items;

    public TabPagerAdapter(List<TabItem> items,
                           FragmentManager fm) {
        super(fm);

        this.items = items;
    }

    @Override
    public Fragment getItem(int index) {
        // Returns the fragment already held in the item instead of creating a new one, so the
        // index must lie in 0..size-1.
        return this.items.get(index).fragment;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).title;
    }
}
