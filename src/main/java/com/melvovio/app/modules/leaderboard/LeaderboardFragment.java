/*
 * Shows a ranked leaderboard: a background LoadLeaderboardTask fetches a page of rows from
 * LeaderboardRepository at an offset, and showEntries splits the result so that rows 0 to 2 fill
 * three header slots and rows from index 3 on feed the RecyclerView. Swipe-to-refresh and
 * scrolling to the bottom both go through requestLoad, which skips while a task is running;
 * otherwise resolveOffsetAndLoad derives an offset from a row's Position field and startLoad
 * cancels any earlier task before starting the next. The task holds the fragment weakly and,
 * whether it finishes or is cancelled, hands its result to showEntries and then clears the
 * matching loading indicator. The fragment is retained across configuration changes, so entries,
 * offsets and any running task survive while the views are rebuilt in onCreateView.
 */
package com.melvovio.app.modules.leaderboard;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class LeaderboardFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * The single load in flight; startLoad cancels it before replacing it, and requestLoad and
     * resolveOffsetAndLoad read its status to avoid starting duplicate loads.
     */
    private LoadLeaderboardTask loadTask;
    private ImageLoader imageLoader;
    private String currentUserId;
    private LeaderboardAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar loadingBar;
    /**
     * Last non-empty result; each load result replaces it as a whole, and empty or null results
     * never overwrite it. Indexes 0 to 2 go to the header and the adapter reads index 3 onwards
     * directly from this field.
     */
    private List<DataRow> entries;
    /**
     * Set only on the first load, to the logged-in user's entry index minus two; it is used to
     * scroll the list near that user.
     */
    private int currentUserPosition;
    /**
     * -1 marks the first load, which onCreate starts directly; later values are the offsets
     * computed by resolveOffsetAndLoad and compared there to detect a repeat request.
     */
    private int currentOffset = -1;
    private int textColor;
    /**
     * Limits the offline toast in requestLoad to once per fragment instance.
     */
    private boolean offlineWarningShown = false;
    /**
     * Being final and set from a constant, this is a compile-time constant, which lets it serve as
     * a case label in onOptionsItemSelected.
     */
    private final int menuId = 77;

    private RoundedImageView profilePicture1, profilePicture2, profilePicture3;
    private TextView name1, name2, name3, points1, points2, points3, initialText1, initialText2, initialText3;
    /**
     * Scratch values filled on each downward scroll to test whether the last loaded row has become
     * visible.
     */
    private int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * Set to true only when the user starts dragging and cleared as soon as a load is requested,
     * so one drag gesture triggers at most one append load.
     */
    private boolean canLoadMore;

    /**
     * Starts the first load with offset -1 before any view exists. currentUserId is read after
     * startLoad, but the task delivers its result on the main thread only after onCreate returns,
     * so the id is set by the time showEntries compares against it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps entries, the offsets and the running task across rotation;
        // only the view references are re-bound in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        imageLoader = new ImageLoader(getContext());

        //noinspection ConstantConditions
        startLoad(currentOffset, false);
        currentUserId = LoginChecker.getInstance(getContext().getApplicationContext()).getString("id");

        // Page tracking runs only when arguments were supplied, passing the optional launcher id.
        if (getArguments() != null)
            AnalyticsTracker.instance.trackPageWithExtra("launcher", getArguments().getString("launcherid", null), "leaderboardv2");
    }

    /**
     * Runs again each time the view is recreated, so every view field is reassigned here, and the
     * theme text colour is reread for adapters created afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.layout_leader_board, container, false);
        recyclerView = (RecyclerView) layout.findViewById(R.id.rv_leader);
        textColor = ThemeColors.getColor("textcolor");
        layout.findViewById(R.id.rl_top_leader).setBackgroundColor(ThemeColors.getColor("navbarColor"));

        // The first-place frame gets a 4dp white border and the other two get 2dp, each converted
        // to pixels. The stroke is applied only when the background is a GradientDrawable.
        final int borderWidthPx = HtmlText.dpToPx(4.0F, getContext());
        int borderWidthSmallPx = HtmlText.dpToPx(2.0F, getContext());
        Drawable profile1Back = layout.findViewById(R.id.view_profile_pic1).getBackground();
        if (profile1Back instanceof GradientDrawable) {
            GradientDrawable background = (GradientDrawable)profile1Back;
            background.setStroke(borderWidthPx, 0xFFFFFFFF);
        }
        Drawable profile2Back = layout.findViewById(R.id.view_profile_pic2).getBackground();
        if (profile2Back instanceof GradientDrawable) {
            GradientDrawable background = (GradientDrawable)profile2Back;
            background.setStroke(borderWidthSmallPx, 0xFFFFFFFF);
        }
        Drawable profile3Back = layout.findViewById(R.id.view_profile_pic3).getBackground();
        if (profile3Back instanceof GradientDrawable) {
            GradientDrawable background = (GradientDrawable)profile3Back;
            background.setStroke(borderWidthSmallPx, 0xFFFFFFFF);
        }

        profilePicture1 = (RoundedImageView) layout.findViewById(R.id.iv_profile_picture1);
        profilePicture2 =  (RoundedImageView) layout.findViewById(R.id.iv_profile_picture2);
        profilePicture3 =  (RoundedImageView) layout.findViewById(R.id.iv_profile_picture3);
        // Clicks on a picture or on its initials go to onClick, which opens the DataRow that
        // showEntries stored in the view's tag.
        profilePicture1.setOnClickListener(this);
        profilePicture2.setOnClickListener(this);
        profilePicture3.setOnClickListener(this);

        name1 = (TextView) layout.findViewById(R.id.tv_name1);
        name2 = (TextView) layout.findViewById(R.id.tv_name2);
        name3 = (TextView) layout.findViewById(R.id.tv_name3);

        points1 = (TextView) layout.findViewById(R.id.tv_point1);
        points2 = (TextView) layout.findViewById(R.id.tv_point2);
        points3 = (TextView) layout.findViewById(R.id.tv_point3);

        initialText1 = (TextView) layout.findViewById(R.id.tv_profile_initial1);
        initialText2 = (TextView) layout.findViewById(R.id.tv_profile_initial2);
        initialText3 = (TextView) layout.findViewById(R.id.tv_profile_initial3);
        initialText1.setOnClickListener(this);
        initialText2.setOnClickListener(this);
        initialText3.setOnClickListener(this);

        loadingBar = (ProgressBar) layout.findViewById(R.id.pb_loading);
        swipeRefresh = (SwipeRefreshLayout) layout.findViewById(R.id.view_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);

        ViewStyler.applyStyle((ViewGroup) layout);

        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds one item with id menuId, tinted with the navigation colour; selecting it opens the
        // info screen.
        MenuItem item = menu.add(0, menuId, 0, Localization.getLocalizedValue(getActivity(), "session_action_filter"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(ViewStyler.tintIcon(getActivity(), R.drawable.ic_info, ThemeColors.getColor("navigationColor")));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only menuId is handled here; every item, including that one, still passes on to the
        // superclass.
        switch (item.getItemId()) {
            case menuId:
                showInfo();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    private void showInfo() {
        FormNavigator.navigateWithMode(getActivity(), new Intent(), FormNavigator.leaderboardInfoClassName, Localization.getLocalizedValue(getActivity(), "aroundme_label_info"), FormNavigator.NavigationMode.Activity, true);
    }

    /**
     * Chooses a reference row and derives the next offset from its Position. With one row it uses
     * row 0; with two or three rows it uses the last; with more rows it uses the last row when
     * appending and row 3, the first list row, when refreshing. Append uses Position as is;
     * refresh steps back 25 and clamps at 0. For example, a refresh with row 3 at Position 40
     * gives offset 15, Position 10 gives 0, and an append whose last row is at Position 60 gives
     * 60.
     */
    private synchronized void resolveOffsetAndLoad(boolean append) {
        int checkOffset;

        // With nothing loaded yet, both refresh and append start from offset 0.
        if (entries == null || entries.isEmpty()) {
            checkOffset = 0;
        } else {
            DataRow leayout;

            int size = entries.size();
            if (1 == size) {
                leayout = entries.get(0);
            } else if (3 >= size) {
                leayout = entries.get(size - 1);
            } else {
                if (append) {
                    leayout = entries.get(size - 1);
                } else {
                    leayout = entries.get(3);
                }
            }

            try {
                // Integer.valueOf throws NumberFormatException for a missing or non-numeric
                // Position, which ends the request below without loading anything.
                int target = Integer.valueOf(leayout.fields.get("Position"));
                if (append) {
                    checkOffset = target;
                } else {
                    checkOffset = target - 25;
                    if (checkOffset < 0) {
                        checkOffset = 0;
                    }
                }
            } catch (NumberFormatException nfe) {
                // Only a refresh has a swipe spinner that needs stopping when the request is
                // abandoned.
                if (!append) {
                    swipeRefresh.setRefreshing(false);
                }
                return;
            }
        }

        Log.i("TC : Leaderboard", "Offsets : " + currentOffset + " : " + checkOffset);

        // A repeat request for the same offset while a task is still running is dropped; any other
        // request records the new offset and restarts loading.
        if (currentOffset == checkOffset && loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            Log.i("TC : Leaderboard", "Already loading data so skip");
        } else {
            currentOffset = checkOffset;
            startLoad(currentOffset, append);
        }

    }

    /**
     * Cancelling with interruption ensures only the newest task stays referenced. The new task
     * carries append and offset so its callbacks know how to render and which indicator to clear.
     */
    private void startLoad(int offset, boolean append) {
        Log.i("TC : Leaderboard", "Loading data from offset : " + offset);

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadLeaderboardTask(this, append, offset);
        loadTask.execute();
    }


    /**
     * An empty or null result keeps the current list and shows the empty state only when nothing
     * has been shown yet. A non-empty result replaces the list, then goes either to the header
     * alone (three rows or fewer) or to the header plus the scrolling list.
     */
    private void showEntries(List<DataRow> entries, boolean append, int offset) {
        if (entries == null || entries.isEmpty()) {
            if (this.entries == null || this.entries.isEmpty()) {
                showEmptyState();
            }
            return;
        }

        this.entries = entries;

        final int size = entries.size();
        Log.i("TC : Leaderboard", "Got size of record : " + size);

        // With three or fewer rows, only as many header slots as there are rows are bound, and the
        // empty state is then shown in place of the list.
        if (3 >= size) {
            switch (size) {
                case 3:
                    profilePicture1.setTag(entries.get(0));
                    initialText1.setTag(entries.get(0));
                    bindEntry(entries.get(0).fields.get("ImageUrl"), entries.get(0).fields.get("FirstName"), entries.get(0).fields.get("Name"), entries.get(0).fields.get("Points"), profilePicture1, name1, points1, initialText1);

                    profilePicture2.setTag(entries.get(1));
                    initialText2.setTag(entries.get(1));
                    bindEntry(entries.get(1).fields.get("ImageUrl"), entries.get(1).fields.get("FirstName"), entries.get(1).fields.get("Name"), entries.get(1).fields.get("Points"), profilePicture2, name2, points2, initialText2);

                    profilePicture3.setTag(entries.get(2));
                    initialText3.setTag(entries.get(2));
                    bindEntry(entries.get(2).fields.get("ImageUrl"), entries.get(2).fields.get("FirstName"), entries.get(2).fields.get("Name"), entries.get(2).fields.get("Points"), profilePicture3, name3, points3, initialText3);
                    break;
                case 2:
                    profilePicture1.setTag(entries.get(0));
                    initialText1.setTag(entries.get(0));
                    bindEntry(entries.get(0).fields.get("ImageUrl"), entries.get(0).fields.get("FirstName"), entries.get(0).fields.get("Name"), entries.get(0).fields.get("Points"), profilePicture1, name1, points1, initialText1);

                    profilePicture2.setTag(entries.get(1));
                    initialText2.setTag(entries.get(1));
                    bindEntry(entries.get(1).fields.get("ImageUrl"), entries.get(1).fields.get("FirstName"), entries.get(1).fields.get("Name"), entries.get(1).fields.get("Points"), profilePicture2, name2, points2, initialText2);
                    break;
                case 1:
                    profilePicture1.setTag(entries.get(0));
                    initialText1.setTag(entries.get(0));
                    bindEntry(entries.get(0).fields.get("ImageUrl"), entries.get(0).fields.get("FirstName"), entries.get(0).fields.get("Name"), entries.get(0).fields.get("Points"), profilePicture1, name1, points1, initialText1);
                    break;
            }
            showEmptyState();
            return;
        }

        // More than three rows: the first three always fill the header, and everything after them
        // belongs to the list.
        profilePicture1.setTag(entries.get(0));
        initialText1.setTag(entries.get(0));
        bindEntry(entries.get(0).fields.get("ImageUrl"), entries.get(0).fields.get("FirstName"), entries.get(0).fields.get("Name"), entries.get(0).fields.get("Points"), profilePicture1, name1, points1, initialText1);

        profilePicture2.setTag(entries.get(1));
        initialText2.setTag(entries.get(1));
        bindEntry(entries.get(1).fields.get("ImageUrl"), entries.get(1).fields.get("FirstName"), entries.get(1).fields.get("Name"), entries.get(1).fields.get("Points"), profilePicture2, name2, points2, initialText2);

        profilePicture3.setTag(entries.get(2));
        initialText3.setTag(entries.get(2));
        bindEntry(entries.get(2).fields.get("ImageUrl"), entries.get(2).fields.get("FirstName"), entries.get(2).fields.get("Name"), entries.get(2).fields.get("Points"), profilePicture3, name3, points3, initialText3);

        if (getView() != null) {
            getView().findViewById(R.id.view_empty).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
        }

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        // showEntries runs after every load, so old listeners are cleared first; otherwise each
        // load would add another listener and trigger extra loads.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    canLoadMore = true;
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls are checked. The bottom counts as reached when the first
                // visible position plus the visible count reaches the item count; for example, 10
                // visible items from position 30 with 40 items gives 40 >= 40, which starts an
                // append load.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    if (canLoadMore && (visibleItemCount + firstVisibleItem) >= totalItemCount) {
                        canLoadMore = false;
                        requestLoad(true);
                    }
                }
            }
        });
        // A new adapter and divider are attached only on the first load or after the view was
        // recreated with a new RecyclerView. Otherwise the existing adapter is just notified,
        // which keeps dividers from stacking on the same view.
        if (adapter == null || recyclerView.getAdapter() != adapter) {
            adapter = new LeaderboardAdapter(this, textColor);
            DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }


        // Only the first load (offset -1) searches for the logged-in user among the list rows. For
        // example, the user at entry index 10 gives currentUserPosition 8, which is above 4, so
        // the list scrolls to position 6.
        if (offset < 0) {
            for (int i = 3; i < size; i++) {
                final DataRow entry = entries.get(i);
                if (!TextHelper.isBlank(currentUserId) && entry.fields.get("RegistrantId").equals(currentUserId)) {
                    currentUserPosition = i - 2;
                    break;
                }
            }

            if (currentUserPosition > 0 && 4 < currentUserPosition) {
                layoutManager.scrollToPosition(currentUserPosition - 2);
            }
        }

        // A refresh from an offset above 3 loads rows that lead up to the previous page, so the
        // layout is stacked from the end to start the view at the bottom of the loaded page.
        if (!append && 3 < offset) {
            layoutManager.setStackFromEnd(true);
        }

    }

    /**
     * Used when a request is skipped because a task is already running. An append hides the bottom
     * progress bar, and a refresh stops the swipe spinner. Both views are bound together in
     * onCreateView, so the loadingBar check also stands in for swipeRefresh.
     */
    private void updateLoadingIndicator(boolean append) {
        if (append) {
            if (loadingBar != null)
                loadingBar.setVisibility(View.GONE);
        } else {
            if (loadingBar != null)
                swipeRefresh.setRefreshing(false);
        }

    }

    /**
     * Does nothing when the view is gone, for example when a load finishes before onCreateView or
     * after the view is destroyed.
     */
    private void showEmptyState() {
        if (getView() != null) {
            getView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);

            final TextView textMessage = (TextView) getView().findViewById(R.id.tv_message);
            textMessage.setText(Localization.getLocalizedValue(getContext(), "leaderboard_label_instruction_text"));
        }
    }


    /**
     * Builds the shown name as "FirstName Name", leaving out blank parts, and suffixes the points
     * with "pt" (120 becomes "120pt"). With a blank image URL it shows initials instead of the
     * picture; otherwise it loads the image at the size given in the picture's layout parameters.
     */
    private void bindEntry(final String imageUrl, final String firstName, final String name, final String points, final RoundedImageView profilePicture, final TextView nameText, final TextView pointText, final TextView initialText) {
        final StringBuilder nameTextBuilder = new StringBuilder();
        if (!TextHelper.isBlank(firstName)) {
            nameTextBuilder.append(firstName);
            nameTextBuilder.append(" ");
        }
        if (!TextHelper.isBlank(name)) {
            nameTextBuilder.append(name);
        }
        nameText.setText(nameTextBuilder);

        pointText.setText(points+"pt");
        if (TextHelper.isBlank(imageUrl)) {
            profilePicture.setVisibility(View.GONE);
            initialText.setVisibility(View.VISIBLE);
            initialText.setText(TextHelper.getInitials(new String[]{firstName, name}));
        } else {
            int height = profilePicture.getLayoutParams().height;
            int width = profilePicture.getLayoutParams().width;

            profilePicture.setVisibility(View.VISIBLE);
            initialText.setVisibility(View.GONE);
            imageLoader.displayImage(imageUrl, profilePicture, height, width);
        }
    }

    /**
     * Header slots and list rows all route here; views whose tag is not a DataRow are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof DataRow) {
            openDetails((DataRow) v.getTag());
        }
    }

    /**
     * Details are blocked only when the user is logged out and the login mode is "loginenabled";
     * in any other mode, anonymous users may open them. The detail screen receives the
     * RegistrantId as "id".
     */
    private void openDetails(final DataRow entry) {
        if (!LoginChecker.isLoggedIn(getContext()) && LoginChecker.getLoginMode(getContext()).equals("loginenabled")) {
            Log.i("TC: Leaderboard", "No permission for details");
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("id", entry.fields.get("RegistrantId"));
        FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.userDetailClassName, Localization.getLocalizedValue(getActivity(), "attendee_title_detail"));
    }

    /**
     * A swipe always reloads around the top of the current list rather than appending.
     */
    @Override
    public void onRefresh() {
        requestLoad(false);
    }

    /**
     * Single entry point for both refresh and append. While a task runs it only resets the
     * indicator so the spinner does not stay visible. Otherwise it computes the offset and loads,
     * and it still tries the load when offline, showing the connection toast at most once.
     */
    private void requestLoad(boolean append) {
        if (loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            Log.i("TC : Leaderboard", "Skip Loading already loading : " + append);
            updateLoadingIndicator(append);
        } else {
            resolveOffsetAndLoad(append);

            if (!offlineWarningShown && !AppUtils.isOnline(getContext())) {
                Toast.makeText(getContext(), Localization.getLocalizedValue(getActivity(), "general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
                offlineWarningShown = true;
            }
        }

    }

    /**
     * Only a running task is cancelled; its onCancelled still passes any result to showEntries,
     * whose view access is guarded by getView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }

    }

    /**
     * Holds the fragment weakly and reads its entries list live on every bind and count, so
     * notifyDataSetChanged is enough after the list is replaced. Item positions are shifted by
     * three past the header rows: for example, 28 rows give 25 items, and item 0 shows row 3.
     */
    private static class LeaderboardAdapter extends RecyclerView.Adapter {
        private WeakReference<LeaderboardFragment> fragmentRef;
        private int textColor;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        private LeaderboardAdapter(LeaderboardFragment fragment, int textColor) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @SuppressWarnings("ConstantConditions")
        public LeaderboardViewHolder createHolder(ViewGroup viewGroup, int i) {
            View layout = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_leader_board_list_item, viewGroup, false);
            return new LeaderboardViewHolder(layout, textColor);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindHolder((LeaderboardViewHolder) viewHolder, i);
        }

        /**
         * Every bind is skipped once the fragment is gone.
         */
        public void bindHolder(final LeaderboardViewHolder holder, final int index) {
            if (fragmentRef.get() != null) {
                // the top three entries are shown in the header, the list starts after them
                final DataRow entry = fragmentRef.get().entries.get(index+3);

                holder.rankText.setText(entry.fields.get("Position"));
                holder.pointsText.setText(entry.fields.get("Points"));

                String firstName = entry.fields.get("FirstName");
                String name = entry.fields.get("Name");

                final StringBuilder nameTextBuilder = new StringBuilder();
                if (!TextHelper.isBlank(firstName)) {
                    nameTextBuilder.append(firstName);
                    nameTextBuilder.append(" ");
                }
                if (!TextHelper.isBlank(name)) {
                    nameTextBuilder.append(name);
                }
                holder.nameText.setText(nameTextBuilder.toString());

                String imageUrl = entry.fields.get("ImageUrl");
                // Unlike the header, the literal text "null" also counts as a missing image here,
                // and the row then shows initials.
                if (imageUrl == null
                        || imageUrl.isEmpty()
                        || "null".equals(imageUrl)) {
                    holder.pictureView.setVisibility(View.GONE);
                    holder.initialText.setVisibility(View.VISIBLE);
                    holder.initialText.setText(TextHelper.getInitials(new String[]{firstName, name}));
                } else {
                    holder.pictureView.setVisibility(View.VISIBLE);
                    holder.initialText.setVisibility(View.GONE);

                    int height = holder.pictureView.getLayoutParams().height;
                    int width = holder.pictureView.getLayoutParams().width;

                    // The image loader is created in onCreate; this check skips image loading if
                    // it is not set.
                    if (fragmentRef.get().imageLoader != null)
                        fragmentRef.get().imageLoader.displayImage(entry.fields.get("ImageUrl"), holder.pictureView, height, width);
                }


                // Both branches set a colour because holders are recycled. Without the white
                // reset, the current user's highlight would carry over to other rows.
                if (!TextHelper.isBlank(fragmentRef.get().currentUserId) && entry.fields.get("RegistrantId").equals(fragmentRef.get().currentUserId)) {
                    holder.itemView.setBackgroundColor(ThemeColors.getColor("premiumCellBgColor"));
                }else{
                    holder.itemView.setBackgroundColor(Color.WHITE);
                }

                // Rows share the fragment's click handling, which reads the DataRow stored in the
                // tag below.
                holder.itemView.setOnClickListener(fragmentRef.get());
                holder.itemView.setTag(entry);
            }
        }

        /**
         * Counts only the rows below the three header entries; it is 0 before the first load or
         * once the fragment is collected.
         */
        @Override
        public int getItemCount() {
            return fragmentRef.get() != null && fragmentRef.get().entries != null ? fragmentRef.get().entries.size() -3 : 0;
        }

    }

    /**
     * Caches the row's views once per inflated layout so the adapter's bind only sets values.
     */
    private static class LeaderboardViewHolder extends RecyclerView.ViewHolder {
        private TextView rankText, pointsText, nameText, initialText;
        private RoundedImageView pictureView;


        @SuppressWarnings("ConstantConditions")
        private LeaderboardViewHolder(View itemView, int textColor) {
            super(itemView);
            rankText = (TextView) itemView.findViewById(R.id.tv_rank);
            pointsText = (TextView) itemView.findViewById(R.id.tv_points);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            initialText = (TextView) itemView.findViewById(R.id.tv_profile_initial);

            pictureView = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
            pictureView.setIconType(1);

            // The theme text colour is set after the shared styling, so it takes effect on these
            // four views over whatever the styler applied to them.
            ViewStyler.applyStyle((ViewGroup) itemView);

            rankText.setTextColor(textColor);
            pointsText.setTextColor(textColor);
            nameText.setTextColor(textColor);
            initialText.setTextColor(textColor);
        }

    }

    /**
     * The execute parameters are unused; the offset and mode come from the constructor, and the
     * fragment is held weakly so a finished task never keeps it alive.
     */
    private static class LoadLeaderboardTask extends AsyncTask<Integer, Void, List<DataRow>> {
        private WeakReference<LeaderboardFragment> fragmentRef;
        private boolean append;
        private int offset;

        private LoadLeaderboardTask(LeaderboardFragment fragment, boolean append, int offset) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
            this.append = append;
            this.offset = offset;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (fragmentRef.get() != null && fragmentRef.get().loadingBar != null) {
                if (append) {
                    fragmentRef.get().loadingBar.setVisibility(View.VISIBLE);
                } else {
                    fragmentRef.get().loadingBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected List<DataRow> doInBackground(Integer... nope) {
            LeaderboardRepository repository = new LeaderboardRepository();
            //noinspection ConstantConditions
            return repository.fetchLeaderboard(fragmentRef.get().getContext().getApplicationContext(), offset);
        }

        /**
         * A cancelled task still renders whatever result it produced and clears the same indicator
         * as a normal finish, so a cancelled refresh does not leave the spinner running.
         */
        @Override
        protected void onCancelled(List<DataRow> entries) {
            super.onCancelled(entries);
            if (fragmentRef.get() != null) {
                fragmentRef.get().showEntries(entries, append, offset);
                if (fragmentRef.get().loadingBar != null) {
                    if (append) {
                        fragmentRef.get().loadingBar.setVisibility(View.GONE);
                    } else {
                        fragmentRef.get().swipeRefresh.setRefreshing(false);
                    }
                }
            }

        }

        @Override
        protected void onPostExecute(List<DataRow> entries) {
            super.onPostExecute(entries);
            if (fragmentRef.get() != null) {
                fragmentRef.get().showEntries(entries, append, offset);
                if (append) {
                    if (fragmentRef.get().loadingBar != null)
                        fragmentRef.get().loadingBar.setVisibility(View.GONE);
                } else {
                    if (fragmentRef.get().loadingBar != null)
                        fragmentRef.get().swipeRefresh.setRefreshing(false);
                }
            }
        }

    }

}
