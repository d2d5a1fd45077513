/*
 * Base for screens that show the fragments in tabs through a ViewPager and a sliding tab strip.
 * Subclasses fill tabs and call setupTabs once the view exists; the root view is inflated once and
 * reused when the fragment's view is created again. A 415 result with no data is passed up to the
 * activity with the event id and launcher link before the activity finishes.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.tabs.TabItem;
import com.melvovio.app.utils.tabs.TabPagerAdapter;
import com.melvovio.app.views.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows its child fragments in tabs.
 *
 */
public abstract class TabsFragment extends BaseFragment {
	/**
	 * Each item's fragment must be non-null, as setupTabs calls it directly.
	 */
	public List<TabItem> tabs = new ArrayList<>();

	/**
	 * Read from the "eventid" argument in onActivityCreated and sent back with a 415 result.
	 */
	public String eventId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_tabs, container, false);

			View addButton = rootView.findViewById(R.id.add_button);
			// Add button and floating button are always hidden on tab screens.
			addButton.setVisibility(View.GONE);
			View fab = rootView.findViewById(R.id.fab);
			fab.setVisibility(View.GONE);
		} else {
			// The cached view may still be attached to its old container, and a view can have only
			// one parent, so it is detached first.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			viewRecreated = true;
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = this.getArguments();
		// Arguments must be set; a null bundle throws here.
		eventId = args.getString("eventid");
	}

	protected void setupTabs() {
		// Child fragment manager ties the tab fragments' lifecycle to this fragment.
		TabPagerAdapter adapter = new TabPagerAdapter(tabs, getChildFragmentManager());

		ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
		pager.setAdapter(adapter);

		PagerSlidingTabStrip tabsIndicator = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
		tabsIndicator.setShouldExpand(true);
		tabsIndicator.setViewPager(pager);

		final View tabscontainer = getView().findViewById(R.id.tabscontainer);
		// With zero or one tab the strip is hidden, since there is nothing to switch between.
		if (tabs.size() < 2) {
			tabscontainer.setVisibility(View.GONE);
		}

		for (TabItem tabItem : tabs) {
			// Tab children must not restyle the action bar that this fragment has already styled.
			tabItem.fragment.disableActionBarStyling();
		}

		tabsIndicator.attachTo(getActivity(), tabscontainer);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 415) {
			if (data == null) {
				Intent intent = new Intent();
				intent.putExtra("eventid", eventId);
				// The link takes the form "/launcherId:" plus the launcher id, e.g.
				// "/launcherId:7" when the argument is "7".
				intent.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
				getActivity().setResult(415, intent);
				getActivity().finish();
			}
		}
	}
}
