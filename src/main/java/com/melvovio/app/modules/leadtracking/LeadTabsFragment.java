/*
 * Builds the lead tabs. Every user gets a tab of their own leads, and a user whose role is exactly
 * "exhibitor admin" also gets an all-leads tab; both are created through
 * LeadTrackingFragment.newInstance for the same event. All tabs are added before setupTabs is
 * called, and each resume is reported as a launcher page view.
 */
package com.melvovio.app.modules.leadtracking;

import android.os.Bundle;

import com.melvovio.app.TabsFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.tabs.TabItem;

public class LeadTabsFragment extends TabsFragment{

    private boolean defaultVisible = true, isExhibitorAdmin = false;

    @Override
    public void onResume() {
        super.onResume();
        // When the launcherid argument is missing, the page view is tracked with null.
        AnalyticsTracker.INSTANCE.trackPage("launcher",
                getArguments().getString("launcherid", null));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String role = LoginChecker.getRole(getContext());

        if (role != null && role.equals("exhibitor admin"))
            this.isExhibitorAdmin = true;

        tabs.add(new TabItem(LeadTrackingFragment.newInstance(eventId, false),
                Localization.getLocalizedValue(getActivity(), "leadtracking_label_your_leads")));

        if(isExhibitorAdmin) {
            tabs.add(new TabItem(LeadTrackingFragment.newInstance(eventId, true),
                    Localization.getLocalizedValue(getActivity(), "leadtracking_label_all_leads")));
        }

        setupTabs();
    }

    /**
     * Resume is forwarded directly to each tab's fragment, in tab order.
     */
    protected void resumeTabs() {
        for (TabItem tab : tabs)
            tab.fragment.onResume();
    }
}
