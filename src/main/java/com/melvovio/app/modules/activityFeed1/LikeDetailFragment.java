/*
 * Shows a paged list of the users who liked one post. onCreate reads the post id and starts a
 * UsersLoadTask at offset 0. Each task fetches rows from ActivityFeedRepository off the main
 * thread and hands them to onItemsLoaded, which appends them to the fragment's items list and, on
 * the first delivery, wires up the RecyclerView, adapter and scroll listener. UserAdapter reads
 * rows straight from that shared list through a weak reference. The scroll listener calls
 * loadNextPage, which uses the current row count as the next offset. The fragment is retained, so
 * items and the running task survive a configuration change while onViewCreated rebinds the rows
 * to the new view.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The like detail screen
 */
public class LikeDetailFragment extends BaseFragment {

    /**
     * Post whose likes are listed; read from the "KEY_EXTRA_DATA" argument and passed to each task
     * as its only parameter.
     */
    private String postId;
    private RecyclerView recyclerView;
    /**
     * All rows loaded so far, in page order; null until the first result reaches a live view. The
     * adapter indexes into this list directly.
     */
    private List<DataRow> items;
    /**
     * Most recently started task, kept after it finishes; loadData compares its offset with new
     * requests.
     */
    private UsersLoadTask loadTask;
    /**
     * Offset of the last requested page, taken from items.size() by loadNextPage.
     */
    private int currentOffset = 0;
    private int textColor;
    private UserAdapter adapter;

    //To implement pagination
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Set when a touch drag starts and cleared when a page load is triggered, so one drag requests
     * at most one page.
     */
    private boolean userScrolled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            postId = getArguments().getString("KEY_EXTRA_DATA");
        }
        if (TextHelper.isBlank(postId)) {
            Log.i("TC : ActivityFeedFragment", "Like detail screen data not available");
            getActivity().finish();
        } else{
            // Retaining keeps items and loadTask across rotation, so onCreate and this first fetch
            // do not run again.
            setRetainInstance(true);
            //Fetch the user info
            loadData(true, currentOffset);
        }
    }

    /**
     * A first load always replaces any running task. Otherwise a task at a different offset is
     * cancelled and replaced, and a task at the same offset makes the call return. loadTask is not
     * cleared when a task completes, so a repeat request for the same offset is skipped, for
     * example after a page that added no rows and left items.size() unchanged.
     */
    private void loadData(boolean firstLoad, int offset) {
        if (loadTask != null) {
            if (firstLoad || offset != loadTask.getOffset()) {
                loadTask.cancel(true);
                loadTask = null;
            } else {
                return;
            }
        }
        loadTask = new UsersLoadTask(this, offset);
        loadTask.execute(postId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        recyclerView = (RecyclerView)view.findViewById(R.id.rv_data);
        // Read here, before any adapter exists, because the adapter and its view holders receive
        // this colour when they are created.
        textColor = ThemeColors.getColor("textcolor");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A retained instance gets a new list view after a configuration change, so the rows
        // already held are set up again in it.
        if (items != null) {
            adapter = null;
            onItemsLoaded(new ArrayList<DataRow>());
        }
    }

    /**
     * Appends a page of rows and shows the list. It returns early on a null page, which a
     * cancelled task may deliver, and when there is no view, so rows that arrive without a view
     * are dropped. The first call wires the layout manager, divider, adapter and scroll listener;
     * later calls only notify the adapter. onViewCreated passes an empty list to rebuild the
     * wiring without adding rows.
     */
    private void onItemsLoaded(List<DataRow> items) {
        if (items == null || getView() == null) return;
        //Set or add the data
        if (this.items == null) this.items = new ArrayList<>();
        this.items.addAll(items);

        // Hidden on every delivery, including an empty page, so the spinner is not left showing.
        View progressBar = getView().findViewById(R.id.pb_loading);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        //Initialize the adapter
        if (adapter == null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new UserAdapter(this, textColor);
            DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
            recyclerView.addItemDecoration(decoration);
            recyclerView.setAdapter(adapter);
            //Implement the pagination
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // AbsListView's touch-scroll constant has the same value (1) as RecyclerView's
                    // dragging state, so this fires when a finger drag starts; settling after a
                    // fling does not set the flag.
                    if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        userScrolled = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls can reach the end of the list.
                    if (dy > 0) {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        // Example: 20 rows, first visible position 14 and 6 children laid out
                        // gives 14 + 6 = 20 >= 20, so the next page is requested at offset 20.
                        if (userScrolled
                                && (visibleItemCount + firstVisibleItem) >= totalItemCount) {
                            // Cleared before the request so further onScrolled calls in the same
                            // drag do not request again.
                            userScrolled = false;
                            loadNextPage();
                        }
                    }
                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void openUserProfile(DataRow row) {
        Intent intent = new Intent();
        // The liker's user id is passed under "id" to the attendee detail screen.
        intent.putExtra("id", row.data.get("PostLikeUserId"));
        FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.ATTENDEE_DETAIL_FORM, Localization.getLocalizedValue(getActivity(),"attendee_title_detail"));
    }

    /**
     * Before the first page arrives items is null, so nothing is requested.
     */
    private void loadNextPage() {
        if (items != null) {
            currentOffset = items.size();
            loadData(false, currentOffset);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A retained fragment is not destroyed on rotation, so a running fetch is cancelled here
        // only when the screen really goes away.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    //Initialize and configure the profile view holder
    private static class UserViewHolder extends RecyclerView.ViewHolder {

        //Ui
        private RoundedImageView profileImage;
        private TextView initialsText, nameText, positionText;


        /**
         * Finds the row views once and applies the theme text colour, so binding only sets content
         * and visibility.
         */
        public UserViewHolder(View itemView, int mTextColor) {
            super(itemView);
            //Initialize the ui ref
            profileImage = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
            initialsText = (TextView) itemView.findViewById(R.id.tv_initial);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            positionText = (TextView) itemView.findViewById(R.id.tv_position);

            //Apply color
            initialsText.setTextColor(mTextColor);
            nameText.setTextColor(mTextColor);
            positionText.setTextColor(mTextColor);
        }
    }

    //Create and configure the recyclerview adapter
    private static class UserAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        /**
         * Weak so the adapter does not keep the fragment alive. Once the reference is cleared,
         * binding and clicks do nothing and the row count is zero.
         */
        private WeakReference<LikeDetailFragment> fragmentRef;
        private int textColor;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((UserViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItemView(parent, viewType);
        }

        private UserAdapter(LikeDetailFragment fragment, int textColor){
            fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        public UserViewHolder inflateItemView(ViewGroup parent, int viewType) {
            //Inflate the view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_image_text, parent, false);
            return new UserViewHolder(view, textColor);
        }

        /**
         * A blank image URL shows initials from FirstName and name in place of the picture. The
         * shown name is FirstName, a space, then name, with blank parts skipped: "Ann" and "Lee"
         * give "Ann Lee", and "Ann" alone gives "Ann " with a trailing space. When both are blank,
         * UserName is used.
         */
        public void bindItem(UserViewHolder holder, int position) {
            if(fragmentRef.get() != null) {
                DataRow row = fragmentRef.get().items.get(position);
                //Bind the data
                String firstname = row.data.get("FirstName");
                String lastname = row.data.get("name");
                String imageUrl = row.data.get("imageurl");
                if (TextHelper.isBlank(imageUrl)) {
                    holder.profileImage.setVisibility(View.GONE);
                    holder.initialsText.setVisibility(View.VISIBLE);
                    holder.initialsText.setText(TextHelper.getInitials(firstname, lastname));
                } else {
                    holder.profileImage.setVisibility(View.VISIBLE);
                    holder.initialsText.setVisibility(View.GONE);
                    if (fragmentRef.get() != null) {
                        ImageUtil.loadWithPlaceholder(fragmentRef.get().getContext(),
                                holder.profileImage, imageUrl, R.drawable.icon_exhibitors);
                    }
                }

                StringBuilder builder = new StringBuilder();
                if(!TextHelper.isBlank(firstname)) {
                    builder.append(firstname);
                    builder.append(" ");
                }
                if(!TextHelper.isBlank(lastname)) {
                    builder.append(lastname);
                }
                if(TextHelper.isBlank(builder.toString())) {
                    String username = row.getString("UserName", "");
                    if(!TextHelper.isBlank(username)) builder.append(username);
                }
                holder.nameText.setText(builder);
                //Set the position if it's available
                String designation = row.data.get("Designation");
                if (TextHelper.isBlank(designation)) {
                    holder.positionText.setVisibility(View.GONE);
                } else {
                    holder.positionText.setVisibility(View.VISIBLE);
                    holder.positionText.setText(designation);
                }

                // The row is stored on the item view so the shared click listener can tell which
                // user was tapped.
                holder.itemView.setTag(row);
                holder.itemView.setOnClickListener(this);
            }
        }

        @Override
        public int getItemCount() {
            return fragmentRef.get() != null && fragmentRef.get().items != null
                    ? fragmentRef.get().items.size() : 0;
        }

        @Override
        public void onClick(View view) {
            if (fragmentRef.get() == null) return;
            Object tag = view.getTag();
            if (tag instanceof DataRow) {
                DataRow row = (DataRow) tag;
                fragmentRef.get().openUserProfile(row);
            }
        }
    }

    /**
     * Fetches one page of likers for the post id passed to execute, at the offset fixed when the
     * task is built, and returns the rows to the fragment on the main thread.
     */
    private static class UsersLoadTask extends AsyncTask<String, Void, List<DataRow>> {
        private WeakReference<LikeDetailFragment> fragmentRef;
        private int offset;

        private UsersLoadTask(LikeDetailFragment fragment, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.offset = offset;
        }

        @Override
        protected List<DataRow> doInBackground(String... params) {
            return fetchUsers(params);
        }

        protected List<DataRow> fetchUsers(String... params) {
            ActivityFeedRepository repository = new ActivityFeedRepository();
            // The repository gets the fragment's context, the post id and the offset as text.
            return repository.fetchPostLikes(fragmentRef.get().getContext(), params[0], String.valueOf(offset));
        }

        /**
         * A cancelled task still hands whatever doInBackground returned to onItemsLoaded, which
         * ignores a null result.
         */
        @Override
        protected void onCancelled(List<DataRow> dataRows) {
            onCancelledResult(dataRows);
        }

        @Override
        protected void onPostExecute(List<DataRow> models) {
            onResult(models);
        }

        /**
         * Rows go to the fragment only while the weak reference still holds it.
         */
        protected void onResult(List<DataRow> models) {
            super.onPostExecute(models);
            if (fragmentRef.get() != null) {
                fragmentRef.get().onItemsLoaded(models);
            }
        }

        protected void onCancelledResult(List<DataRow> models) {
            super.onCancelled(models);
            if (fragmentRef.get() != null) {
                fragmentRef.get().onItemsLoaded(models);
            }
        }

        /**
         * Read by loadData to tell whether a new request is for this task's page.
         */
        public int getOffset() {
            return offset;
        }
    }
}
