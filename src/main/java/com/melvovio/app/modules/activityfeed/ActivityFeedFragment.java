/*
 * Shows one event's activity feed inside a pull-to-refresh layout and, for logged-in users, adds a
 * menu action that opens a form for that event. The creator hands in a progress dialog that this
 * fragment shows on creation and on view creation, then dismisses when the feed view reports
 * through the FeedCallback that loading has finished. Loading starts in onResume, and the refresh
 * gesture goes back through onResume to reload.
 */
package com.melvovio.app.modules.activityfeed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;

public class ActivityFeedFragment extends BaseFragment implements ActivityFeedView.FeedCallback {
    private ActivityFeedView feedView;
    private String eventId;
    private SwipeRefreshLayout refreshLayout;
    private ProgressDialog progressDialog;
    /**
     * Id of the menu item added in onCreateOptionsMenu; onOptionsItemSelected matches clicks
     * against it.
     */
    private final int addMenuId = 2016;

    public static ActivityFeedFragment newInstance(String eventId, ProgressDialog progressDialog) {
        ActivityFeedFragment f = new ActivityFeedFragment();
        f.eventId = eventId;
        f.progressDialog = progressDialog;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The isShowing check keeps a dialog that is already visible from being shown a second
        // time.
        if (progressDialog != null && !progressDialog.isShowing()) progressDialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The add item is only created for a logged-in user, so logged-out users cannot reach the
        // form from here.
        if (LoginChecker.isLoggedIn(getActivity())) {
            MenuItem item = menu.add(0, addMenuId, 0, Localization.getLocalizedValue(getActivity(), "activityfeed_action_add"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(ViewStyler.tintDrawable(
                    getActivity(),
                    R.drawable.icon_notes_agenda,
                    ThemeColors.getColor("navigationColor")));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == addMenuId) {
            Intent intent = new Intent();
            intent.putExtra("eventid", eventId);
            intent.putExtra("adjustResize", true);
            // The form receives the event id and the adjustResize flag as extras.
            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.FORM_ACTIVITY, "");
        }

        // Always returns super's result, even after handling the add item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and feed view are built only once and reused when the view is created again.
        // The old parent must be detached first because a view can have only one parent.
        if (refreshLayout == null) {
            refreshLayout = new SwipeRefreshLayout(getActivity());
            feedView = new ActivityFeedView(
                    getActivity(),
                    eventId,
                    null,
                    null,
                    this);

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A swipe reuses onResume, so the refresh runs the same startLoading path as a
                    // normal resume.
                    onResume();
                }
            });
            refreshLayout.addView(feedView);
        } else {
            if (refreshLayout.getParent() != null) {
                ((ViewGroup) refreshLayout.getParent()).removeView(refreshLayout);
            }
        }
        if (progressDialog != null && !progressDialog.isShowing()) progressDialog.show();
        return refreshLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // feedView is set here because onCreateView always runs before onResume.
        feedView.startLoading();
    }

    /**
     * Starts loading the feed; before the view is made, onResume starts it instead.
     */
    public void loadData() {
        if (feedView != null) feedView.startLoading();
    }

    @Override
    public void onFeedLoaded() {
        // Stops the swipe spinner and hides the shared dialog once the feed view reports that it
        // has loaded.
        refreshLayout.setRefreshing(false);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
