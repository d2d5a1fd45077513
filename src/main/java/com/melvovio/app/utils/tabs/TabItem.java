/*
 * Pairs a fragment with the title that TabPagerAdapter shows for its tab.
 */
package com.melvovio.app.utils.tabs;

import com.melvovio.app.BaseFragment;

public class TabItem {

	public BaseFragment fragment;
	public String title;
	
	public TabItem(BaseFragment fragment, String title) {
		this.fragment = fragment;
		this.title = title;
	}
	
}
