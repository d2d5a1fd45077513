/*
 * Hosts an event's activity feed and, unless its settings disable it, a leaderboard as tabs in a
 * ViewPager. It reads eventid and launcherid from the arguments. Scrolling onto the leaderboard
 * page shows the shared loading dialog and requests leaderboard data. A result code of 415 with no
 * data is passed up to the host activity, which then finishes.
 */
package com.melvovio.app.modules.activityfeed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.api.FeedRequests;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.tabs.TabItem;
import com.melvovio.app.utils.tabs.TabPagerAdapter;
import com.melvovio.app.views.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class ActivityFeedTabsFragment extends BaseFragment {
	private String eventId;
	private boolean leaderboardEnabled = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView and viewRecreated come from BaseFragment. A kept view is detached from its old
		// parent and returned again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
		} else {
			if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
			viewRecreated = true;
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records a page view on every resume, passing null when launcherid is absent.
		AnalyticsTracker.instance.trackPage("launcher", this.getArguments().getString("launcherid", null));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		eventId = getArguments().getString("eventid");

		// A missing key defaults to "0", so the leaderboard is on unless the stored value differs
		// from "0". For example, "1" yields false.
		leaderboardEnabled = DatabaseHelper.queryFirst("activityfeedsettings", "eventid", eventId)
				.getValueOrDefault("disable_leaderboard", "0").equals("0");

		final List<TabItem> fragmentList = new ArrayList<>();

		ActivityFeedFragment fragment = ActivityFeedFragment.newInstance(eventId, loadingDialog);
		// On a fresh ActivityFeedFragment feedView is still null, so this does nothing; loading
		// actually starts in its onResume.
		fragment.loadData();
		fragmentList.add(new TabItem(fragment, Localization.getLocalizedValue(getActivity(), "activityfeed_label_activity_feed")));

		if (leaderboardEnabled) {
			LeaderboardFragment f2;
			f2 = LeaderboardFragment.newInstance(eventId, loadingDialog);
			f2.loadData();
			fragmentList.add(new TabItem(f2, Localization.getLocalizedValue(getActivity(), "activityfeed_label_leadboard")));
		}

		final TabPagerAdapter adapter = new TabPagerAdapter(fragmentList, getChildFragmentManager());

		ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
		pager.setAdapter(adapter);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
		tabs.setShouldExpand(true);
		tabs.setViewPager(pager);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {
				// onPageScrolled can fire many times per gesture, and each call whose page i is
				// exactly LeaderboardFragment (not a subclass) sends another leaderboard request.
				Fragment item = adapter.getItem(i);
				if (item.getClass() == LeaderboardFragment.class) {
					if (loadingDialog != null && !loadingDialog.isShowing()) {
						loadingDialog.show();
					}

					FeedRequests.loadLeaderboard(getActivity(), (LeaderboardFragment) item, eventId);
				}
			}

			@Override
			public void onPageSelected(int i) {

			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

		View container = getView().findViewById(R.id.tabscontainer);

		// With the leaderboard disabled only one tab remains, so the tab strip is hidden.
		if (fragmentList.size() < 2) {
			// no need for tabs
			container.setVisibility(View.GONE);
		}

		// colors
		container.setBackgroundColor(ThemeColors.getColor("topTabBackgroundcolor"));
		tabs.setIndicatorColor(ThemeColors.getColor("topTabBackgroundcolorHigh"));
		tabs.setTextColor(ThemeColors.getColor("topTabTextColor"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result up with the event id and a module link. For example, launcherid "12"
		// gives "/launcherId:12".
		if (resultCode == 415 && data == null) {
			Intent result = new Intent();
			result.putExtra("eventid", eventId);
			result.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
			getActivity().setResult(415, result);
			getActivity().finish();
		}
	}
}
