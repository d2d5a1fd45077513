/*
 * Shows an event's polls in a list, loading them in the background and dropping polls marked
 * hidden. A load starts through a new VotingLoaderCallbacks on this fragment: on view creation
 * with a progress bar, on every resume, and on pull-to-refresh when online. onLoadFinished handles
 * the ID_POLL result: it fills a new PollsAdapter or reuses one, shows the empty view, or shows an
 * error snackbar. The adapter lives past view recreation and is stopped in onDestroy, while view
 * references are dropped in onDestroyView.
 */
package com.melvovio.app.modules.voting;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.AsyncOperationLoader;

import java.util.ArrayList;
import java.util.List;

public class PollsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object> {

    /**
     * Loader id; onLoadFinished acts only on results carrying it, and onDestroyView destroys it.
     */
    private static final int ID_POLL = 200001;
    private View rootView;
    private RecyclerView pollsList;
    private ProgressBar progressBar;
    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;
    private String eventId;
    private LinearLayout emptyView;

    private PollsAdapter adapter;

    private List<PollObject> polls;

    public PollsFragment() {
        polls = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; throws if the fragment was created without arguments.
        eventId = getArguments().getString("eventid");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_polls, container, false);

        initViews();

        setupRefresh();

        return rootView;
    }

    private void initViews() {
        pollsList = (RecyclerView) rootView.findViewById(R.id.recycle_view_polls);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        emptyText = (TextView) rootView.findViewById(R.id.tv_polls_not_available);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // This layout manager's smooth scroll takes 300/densityDpi milliseconds per pixel, so at
        // 480 dpi each pixel takes 0.625 ms.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getActivity()) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return 300f / displayMetrics.densityDpi;
                    }

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return null;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };
        pollsList.setLayoutManager(layoutManager);
        emptyView = (LinearLayout) rootView.findViewById(R.id.view_no_content);
        emptyView.setVisibility(View.GONE);

        emptyText.setText(Localization.getLocalizedValue(getActivity(), "activityfeed_label_no_content_yet"));
        // With nested scrolling off, the list does not pass its scrolls to an enclosing
        // nested-scrolling parent.
        pollsList.setNestedScrollingEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The page is tracked only when the arguments carry a launcher id, and each resume counts
        // again.
        if (getArguments() != null && getArguments().containsKey("launcherid")) {
            AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));
        }
        // Reloads without the progress bar on every resume, including the first, which follows
        // straight after the load started from onCreateView.
        loadPolls(false);
    }

    private void setupRefresh() {
        //just init a swipe refresh state, and than use it for forcing refresh

        loadPolls(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When offline, stops the spinner at once and shows a snackbar instead of starting
                // a load.
                if (AppUtils.isOnline(getActivity()))
                    loadPolls(false);
                else {
                    refreshLayout.setRefreshing(false);
                    Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.checkinNoInternetLabel), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    private void loadPolls(boolean showProgress) {

        // The progress bar is shown only here and hidden by onLoadFinished, so quiet reloads leave
        // it as it was.
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // A new callbacks object is built for each load and handed this fragment.
        new VotingLoaderCallbacks(this).startLoading();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopped here rather than in onDestroyView, because the adapter is kept across view
        // recreation and reattached in onLoadFinished.
        if (adapter != null) {
            adapter.stopRefresh();
            adapter.stopTimer();
        }
        adapter = null;
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Takes its input from the "votingRequestObject" parcelable when arguments exist;
        // otherwise the loader gets null input.
        AsyncInputOperations obInput = null;
        if (args != null)
            obInput = args.getParcelable("votingRequestObject");
        return new AsyncOperationLoader<Object>(getActivity(), new VotingLoaderCallbacks(this), obInput);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object obj) {

        switch (loader.getId()) {

            case ID_POLL:
                // Both spinners are cleared for any ID_POLL result, before the response is
                // checked.
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                VotingResponseObject votingResponse = null;
                if (obj != null) {
                    votingResponse = (VotingResponseObject) obj;
                    if (votingResponse != null) {
                        // Success needs a status and no message. A message or a missing status
                        // shows the error snackbar. Any other status with no message leaves the
                        // list as it was.
                        if (votingResponse.getStatus() != null && votingResponse.getMessage() == null) {
                            if (votingResponse.getStatus().equalsIgnoreCase("200") || votingResponse.getStatus().equalsIgnoreCase("dbsuccess")) {

                                // An unchecked cast: the result is taken as a list of PollObject,
                                // filtered in place, and that same list goes to the adapter.
                                polls = (List<PollObject>) votingResponse.getResult();

                                // Hidden polls are filtered out before the size is checked, so a
                                // response whose polls are all hidden shows the empty view.
                                // The loop runs over a copy because removing from the list
                                // being iterated throws ConcurrentModificationException.
                                List<PollObject> tempPolls = new ArrayList<>();
                                tempPolls.addAll(polls);
                                for (PollObject poll : tempPolls) {
                                    // Only the value "0", ignoring case, hides a poll; a null
                                    // value throws.
                                    if (poll.getShowInPollOverviewInApp().equalsIgnoreCase("0")) {
                                        polls.remove(poll);
                                    }
                                }
                                if (polls.size() > 0) {
                                    pollsList.setVisibility(View.VISIBLE);
                                    emptyView.setVisibility(View.GONE);
                                    refreshLayout.setEnabled(true);
                                    // An existing adapter gets the new polls and is set on the
                                    // list again if the list view was recreated without it.
                                    if (adapter != null) {
                                        adapter.replacePolls(polls);
                                        if (pollsList.getAdapter() != adapter) {
                                            pollsList.setAdapter(adapter);
                                        }
                                    } else {
                                        adapter = new PollsAdapter(polls, getActivity(), getActivity(), "105", false);
                                        pollsList.setAdapter(adapter);
                                    }
                                } else if (polls.size() == 0) {
                                    // INVISIBLE keeps the list's space in the layout while the
                                    // empty view shows.
                                    pollsList.setVisibility(View.INVISIBLE);
                                    emptyView.setVisibility(View.VISIBLE);
                                    // Pull-to-refresh is turned back on when a later load, such
                                    // as the one from onResume, returns polls.
                                    refreshLayout.setEnabled(false);
                                }
                            }
                        } else {
                            Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.somethingWrongAlertMessage), Snackbar.LENGTH_LONG).show();
                        }

                    } else {
                        Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.somethingWrongAlertMessage), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.somethingWrongAlertMessage), Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public void onDestroyView() {
        // The activity's loader would otherwise hand a later result to the dropped views.
        getActivity().getSupportLoaderManager().destroyLoader(ID_POLL);
        super.onDestroyView();
        // Drops the views so the fragment holds no view tree while detached; the adapter and polls
        // stay.
        pollsList = null;
        rootView = null;
        progressBar = null;
        emptyText = null;
        refreshLayout = null;
        eventId = null;
        // The base fragment's own rootView field is separate from this one and is cleared too.
        super.rootView = null;
        emptyView = null;
    }
}
