/*
 * Shows a tabbed pager of social feeds for one type and typeid. On the first view creation,
 * onActivityCreated reads the arguments, queries the social row and the news row count, and adds a
 * tab for each source present, in the order news, Twitter, Facebook, Instagram. A TabsPagerAdapter
 * serves those fragments to the ViewPager, while PagerSlidingTabStrip shows their titles. type and
 * typeid are also written in onSaveInstanceState and read back in onCreateView. A share item is
 * added to the options menu when the typeid argument is "1"; selecting it calls share(), which
 * sends the row's Twitter text through a chooser.
 */
package com.melvovio.app.modules.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.StringHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class SocialTabsFragment
    extends BaseFragment
{
    private String type, typeId;
    /**
     * Used both to add the share item and to recognise it in onOptionsItemSelected.
     */
    private final int SHARE_MENU_ID = 434;

    @Override
    public void onResume()
    {
        super.onResume();
        // Expects arguments to be set; a missing launcherid is passed as null.
        AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle av)
    {
        // Saved values are restored only when both fields are still null. Saved state uses the
        // lowercase key "typeid", matching onSaveInstanceState.
        if (this.type == null)
            if (this.typeId == null)
                if (av != null)
                {
                    this.type = av.getString("type");
                    this.typeId = av.getString("typeid");
                }

        // rootView and viewRecreated come from BaseFragment. Reusing the view sets viewRecreated,
        // so onActivityCreated keeps the existing tabs instead of building them again.
        if (this.rootView == null)
            this.rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
        else
        {
            if (this.rootView.getParent() != null) ((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
            this.viewRecreated = true;
        }
        return this.rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("type", this.type);
        outState.putString("typeid", this.typeId);
    }

    @Override
    public void onCreate(Bundle av)
    {
        // Without this flag onCreateOptionsMenu is never called, so the share item would not
        // appear.
        setHasOptionsMenu(true);
        super.onCreate(av);
    }

    @Override
	public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater)
    {

        // The value compared here is the "typeid" argument, despite the variable name. Only a
        // typeid of "1" gets the share item.
        final String launcherId = getArguments().getString("typeid");
        final boolean isSharable = StringHelper.isEqual("1", launcherId);

        if(isSharable)
        {
            MenuItem share = menu.add(0, SHARE_MENU_ID, 0, Localization.getLocalizedValue(getActivity(), "news_action_share"));
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // The share icon is tinted with the theme's navigationColor.
            share.setIcon(ViewStyler.getColoredDrawable(getActivity(), R.drawable.icon_share, ThemeColors.getColor("navigationColor")));
        }
        super.onCreateOptionsMenu(menu, inflater);
    };

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        switch (item.getItemId())
        {
            case SHARE_MENU_ID:
                share();
                break;
        }

        // After share runs, the item is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void share()
    {
        // This reads the social row for the shown type and typeid, like onActivityCreated.
        DataRow social = DatabaseHelper.queryFirst("social", type, typeId);
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, CurrentEvent.getInstance().getEventName(getActivity()));
        // The share text is the row's twithash value read through getOrDefault, with the twitter
        // value passed as the default.
        share.putExtra(android.content.Intent.EXTRA_TEXT, social.getOrDefault("twithash", social.getString("twitter")));
        startActivity(Intent.createChooser(share, Localization.getLocalizedValue(getActivity(), "news_action_share")));
    }

    @Override
    public void onActivityCreated(Bundle arg0)
    {
        super.onActivityCreated(arg0);

        if (!this.viewRecreated)
        {
            ModuleLoader.attach(this, ModuleLoader.build("1", "list", null));
            Bundle arguments = getArguments();
            this.type = arguments.getString("type");
            this.typeId = arguments.getString("typeid");
            final String tab = arguments.getString("tab");

            // The row's keys decide the Twitter, Facebook and Instagram tabs; the news tab depends
            // only on the news table count.
            DataRow social = DatabaseHelper.queryFirst("social", type, typeId);
            List<TabEntry> tabs = new ArrayList<SocialTabsFragment.TabEntry>();

            if (DatabaseHelper.countRows("news", type, typeId) > 0)
                tabs.add(new TabEntry(NewsListFragment.newInstance(type, typeId), Localization.getLocalizedValue(getActivity(), "news_label_news")));

            if (social.has("twittersearchurl"))
                tabs.add(new TabEntry(TwitterListFragment.newInstance(type, typeId), Localization.getLocalizedValue(getActivity(), "news_label_twitter")));

            if (social.has("facebookid"))
                tabs.add(new TabEntry(SocialFeedFragment.newInstance(type, typeId), Localization.getLocalizedValue(getActivity(), "news_label_facebook")));

            if (social.has("instagramsearchurl"))
                tabs.add(new TabEntry(InstagramListFragment.newInstance(type, typeId), Localization.getLocalizedValue(getActivity(), "news_label_instagram")));

            // With no sources the pager gets no adapter and the tab strip stays unconfigured.
            if (tabs.size() == 0)
                return;

            TabsPagerAdapter adapter = new TabsPagerAdapter(tabs, getChildFragmentManager());
            final ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
            pager.setAdapter(adapter);
            PagerSlidingTabStrip tabstrip = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
            tabstrip.setShouldExpand(true);
            tabstrip.setViewPager(pager);

            // tabstrip header
            View tabscontainer = getView().findViewById(R.id.tabscontainer);
            // A single tab needs no header, so the whole strip container is hidden.
            if (tabs.size()<2)
                tabscontainer.setVisibility(View.GONE);

            tabscontainer.setBackgroundColor(ThemeColors.getColor("topTabBackgroundcolor"));

            tabstrip.setIndicatorColor(ThemeColors.getColor("topTabBackgroundcolorHigh"));
            tabstrip.setTextColor(ThemeColors.getColor("topTabTextColor"));

            // Instagram is always added last when present, so the last index selects it. If the
            // tab argument is "instagram" but there is no Instagram tab, the last tab is selected
            // anyway.
            if (tab!=null&&tab.equals("instagram"))
                pager.setCurrentItem(adapter.getCount()-1);
        }
    }

    /**
     * Pairs a prebuilt tab fragment with its localized title.
     */
    private class TabEntry
    {
        public Fragment fragment;
        public String title;

        public TabEntry(Fragment fragment, String title)
        {
            this.fragment = fragment;
            this.title = title;
        }
    }

    /** adapter for viewpager **/
    public class TabsPagerAdapter extends FragmentPagerAdapter
    {
        private List<TabEntry> tabs;

        public TabsPagerAdapter(List<TabEntry> list, FragmentManager fragmentManager)
        {
            super(fragmentManager);
            this.tabs = list;
        }

        @Override
        public Fragment getItem(int index)
        {
            // Returns the fragment built in onActivityCreated. FragmentPagerAdapter calls this
            // only when the FragmentManager has no fragment for that position yet.
            return this.tabs.get(index).fragment;
        }

        @Override
        public int getCount()
        {
            return this.tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return this.tabs.get(position).title;
        }
    }
}
