/*
 * Shows an event's activity feed: a pageable list of posts inside a NestedScrollView, with a
 * profile header, a prompt to write a post and, on the general feed, a horizontal strip of live
 * polls. onCreate reads the arguments to choose either hashtag mode or a feed filtered by source,
 * then starts a RegistrantTask for the header and a PostLoadTask for the first page. The load task
 * fills shared fields (disabled flags, tinted source icons) in the background and hands its rows
 * to showPosts, which merges them into the posts list that PostAdapter reads through a weak
 * reference. Bottom-of-scroll paging, swipe refresh, sort and filter changes all go through
 * loadPosts or loadHashtagPosts, which cancel or skip a load already running. Comment and detail
 * screens report back through onActivityResult, which writes the returned counts into
 * commentTarget or updatedPost; these must be set before the screen is opened.
 */
package com.melvovio.app.modules.activityFeed1;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollsAdapter;
import com.melvovio.app.modules.voting.VotingLoaderCallbacks;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedContentFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Screen types passed to the composer as KEY_SCREEN_TYPE: openCommentScreen sends 1 for a
     * comment on a post, and the post prompt sends 2 for a new post.
     */
    private final int screenTypeComment = 1;
    private final int screenTypePost = 2;
    private final int screenTypeThird = 3;
    private final int screenTypeFourth = 4;

    /**
     * Running sum of the KEY_POST_COUNT values reported by loaded pages. It is reset to the first
     * page's value when pageOffset is 0, and loadNextPage uses it as the next offset; pages
     * reporting 20 and then 15 give 35.
     */
    private int  totalPostCount;

    /**
     * Set only in hashtag mode, from the KEY_EXTRA_DATA argument; a blank value makes PostLoadTask
     * fetch the normal feed instead.
     */
    private String  hashtag;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView postList;
    private RecyclerView pollList;
    private RelativeLayout pollContainer;
    private PostAdapter postAdapter;
    private PollsAdapter pollAdapter;

    private RoundedImageView profileImage;
    private TextView initialsText;

    /**
     * Post whose comment screen was opened last; incrementReplyCount bumps its ReplyCount when the
     * composer reports KEY_COMMENT_SUCCESS.
     */
    private DataRow commentTarget;
    /**
     * Post opened in the detail screen; updatePostCounts writes the like and comment counts
     * returned by KEY_UPDATE_POST into it.
     */
    private DataRow updatedPost;

    /**
     * Post and view parked while the storage permission request with code 77 is pending, so
     * onRequestPermissionsResult can finish the share.
     */
    private DataRow pendingSharePost;
    private View pendingShareView;
    private TextView postPrompt;

    /**
     * Feed id from the "id" argument, sent to fetchPosts as params[0]. A blank value or
     * "TOPIC_ID_GENERAL_" marks the general feed, the only one that shows the poll strip.
     */
    private String  userId;
    /**
     * Source filters sent with every non-hashtag load; onCreate seeds them from the arguments and
     * setFilters replaces them.
     */
    private boolean includeOrganizer = true;
    private boolean includeSpeaker = true;
    private boolean includeAttendee = true;
    private boolean includeTwitter = true;
    private boolean includeFacebook = true;
    private boolean includeInstagram = true;

    /**
     * Written by PostLoadTask.doInBackground from the event's activityfeedsettings row;
     * bindPostViewHolder hides like or reply buttons when they are set.
     */
    private boolean likesDisabled;
    private boolean commentsDisabled;

    /**
     * Source icons tinted by PostLoadTask.doInBackground before each load returns;
     * bindPostViewHolder picks one per post by its SourceType.
     */
    private Drawable defaultIcon;
    private Drawable twitterIcon;
    private Drawable facebookIcon;
    private Drawable instagramIcon;
    private Drawable speakerIcon;
    private Drawable attendeeIcon;
    private Drawable organizerIcon;

    private ImageView postTypeIcon;
    private View sideLine;
    /**
     * Parses post TimeStampCreated values such as "2020-01-31 14:05:00" as UTC; built in onCreate
     * before any load can finish.
     */
    private SimpleDateFormat dateFormat;
    private boolean hashtagMode;
    private boolean shareEnabled;
    private int textColor;

    private RegistrantTask registrantTask;
    private PostLoadTask postLoadTask;
    private ShareUtils.ShareImageTask shareTask;
    /**
     * Set in onCreate when the launchers table has a matching row for the current event; it gates
     * the poll container, the poll loader in onResume and setupPollList.
     */
    private boolean hasLivePoll;
    private  List<PollObject> polls;

    /**
     * Offset of the page being requested; 0 means a fresh first page, and later pages use
     * totalPostCount.
     */
    private int pageOffset;
    /**
     * Either "mostrecent" or "mostpopular"; it is sent with each load, and addPost uses it to
     * decide where a new post goes.
     */
    private String sortOrder = "mostrecent";
    /**
     * Rows shown by PostAdapter, shared by the fragment, the adapter and the load tasks. It is
     * null from onDestroyView until the next load, and showPosts may replace it wholesale with a
     * task's result list.
     */
    private volatile List<DataRow> posts = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps its fields and running tasks across activity re-creation;
        // onDestroyView drops only view state and posts, and onViewCreated reloads them.
        setRetainInstance(true);

        if (getArguments() != null) {
            // A type of "KEY_SOURCE_HASHTAG" selects hashtag mode. In that mode organizer, speaker
            // and attendee posts are on and the three social sources are off, whatever else the
            // arguments say.
            hashtagMode = getArguments().getString("type", "").equals("KEY_SOURCE_HASHTAG");
            if (hashtagMode) {
                hashtag = getArguments().getString("KEY_EXTRA_DATA", "");
                includeOrganizer = includeSpeaker = includeAttendee = true;
                includeFacebook = includeTwitter = includeInstagram = false;
            } else {
                userId = getArguments().getString("id");
                includeOrganizer = getArguments().getBoolean("organizer", true);
                includeSpeaker = getArguments().getBoolean("speaker", true);
                includeAttendee = getArguments().getBoolean("attendee", true);
                // Social sources default to off and people sources to on when the arguments omit a
                // flag.
                includeFacebook = getArguments().getBoolean("facebook", false);
                includeTwitter = getArguments().getBoolean("twitter", false);
                includeInstagram = getArguments().getBoolean("instagram", false);
            }
            AnalyticsTracker.instance.trackPageWithExtra("launcher", getArguments().getString("launcherid", null), "feed");
        }
        // Timestamps from the server are parsed in UTC with a fixed English locale, so the device
        // locale cannot change how digits or separators are read.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Going offline only shows a warning; the user and post loads below still start.
        if(!AppUtils.isOnline(getContext())){
            Toast.makeText(getContext(), Localization.getLocalizedValue(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        }


        // Cancel any earlier header load before starting a new one, so only one can call
        // showUserHeader.
        if (registrantTask != null) {
            registrantTask.cancel(true);
            registrantTask = null;
        }
        registrantTask = new RegistrantTask(this);
        registrantTask.execute();

        if (hashtagMode) {
            // The first load always starts at offset 0 and overwrites the list, without the
            // progress dialog.
            loadHashtagPosts(true, pageOffset, sortOrder, hashtag, true);
        } else {
            loadPosts(true, pageOffset, sortOrder, includeOrganizer, includeAttendee, includeSpeaker, includeFacebook, includeTwitter, false, false);
        }

        String eventId = CurrentEvent.getInstance().getEventId();
        String whereClause = "eventid == '"+eventId+"' AND moduletypeid";
        // hasLivePoll stays false unless countRows reports at least one launcher row for this
        // event.
        if(DatabaseHelper.countRows("launchers",whereClause,"105")>0){
            hasLivePoll = true;
        }
    }

    /**
     * Public entry for the filter screen: stores the new sources, restarts from offset 0 and
     * reloads with the progress dialog, replacing the list.
     */
    public void setFilters(boolean includeOrganizer, boolean includeAttendee, boolean includeSpeaker, boolean includeTwitter, boolean includeFacebook, boolean includeInstagram) {
        this.includeOrganizer = includeOrganizer;
        this.includeAttendee = includeAttendee;
        this.includeSpeaker = includeSpeaker;
        this.includeTwitter = includeTwitter;
        this.includeFacebook = includeFacebook;
        this.includeInstagram = includeInstagram;
        pageOffset = 0;
        loadPosts(true, pageOffset, sortOrder, includeOrganizer, includeAttendee, includeSpeaker, includeFacebook, includeTwitter, true, false);
    }

    private void loadPosts(boolean overwriteList, int pageOffset, String order, boolean includeOrganizer, boolean includeAttendee, boolean includeSpeaker, boolean includeFacebook, boolean includeTwitter, boolean showLoader, boolean isLoadMore) {
        // A running load is cancelled when the new request overwrites the list or asks for a
        // different offset. A repeat append for the same offset is dropped, so several scroll
        // events at offset 20 start only one task.
        if (postLoadTask != null) {
            if (overwriteList || pageOffset != postLoadTask.getPageNumber()) {
                postLoadTask.cancel(true);
                postLoadTask = null;
            } else {
                AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "loading post skip : Already loading");
                return;
            }
        }
        postLoadTask = new PostLoadTask(this, pageOffset, order, includeOrganizer, includeSpeaker, includeAttendee, includeFacebook, includeTwitter, overwriteList, showLoader, isLoadMore);
        // userId becomes params[0] in doInBackground and selects which feed fetchPosts reads.
        postLoadTask.execute(userId);
    }

    private void loadHashtagPosts(boolean overwriteList, int pageOffset, String order, String hashtag, boolean isLoadMore) {
        // Same cancel-or-skip rule as loadPosts; the hashtag constructor leaves showProgress
        // false, so these loads never show the dialog.
        if (postLoadTask != null) {
            if (overwriteList || pageOffset != postLoadTask.getPageNumber()) {
                postLoadTask.cancel(true);
                postLoadTask = null;
            } else {
                AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "loading post skip : Already loading");
                return;
            }
        }
        postLoadTask = new PostLoadTask(this, pageOffset, order, hashtag, overwriteList, isLoadMore);
        postLoadTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_activity_feed, container, false);
        profileImage = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
        initialsText = (TextView) view.findViewById(R.id.tv_initial);
        postList = (RecyclerView) view.findViewById(R.id.rv_posts);
        postPrompt = (TextView) view.findViewById(R.id.tv_post);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.view_swipe_refresh);
        pollList=(RecyclerView) view.findViewById(R.id.recycle_view_poll);
        // The RecyclerView does not scroll by itself; the outer NestedScrollView scrolls it,
        // together with the layout manager in setupPostAdapter that refuses vertical scrolling.
        postList.setNestedScrollingEnabled(false);
        postTypeIcon=(ImageView)view.findViewById(R.id.iv_post_type);
        pollContainer = (RelativeLayout) view.findViewById(R.id.rel_poll_vote);

        Localization.applyTextById(view, R.id.no_content_text, "activityfeed_label_no_content_yet");

        int activeColor = ThemeColors.getThemeColor("navbarColor");
        int tintColor = ThemeColors.getThemeColor("actionImageOverlayColor");
        // The icon colour is navbarColor when actionImageOverlayColor is anything but -1, and -1
        // otherwise; PostLoadTask and the speaker border use the same rule.
        int iconColor = tintColor != -1 ? activeColor : tintColor;

        if(hasLivePoll) {
            pollContainer.setVisibility(View.VISIBLE);
            postTypeIcon.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.poll_icon_live, iconColor));
        }

        ViewStyler.applyStyles((ViewGroup) view);

        textColor = ThemeColors.getThemeColor("textcolor");
        initialsText.setTextColor(textColor);
        sideLine=view.findViewById(R.id.side_line);

        // Read once per view; the value is passed to PostAdapter and to the composer and detail
        // screens as "shareEnabled".
        shareEnabled = LauncherHelper.isSocialShareEnabled("103", CurrentEvent.getInstance().getEventId());


        NestedScrollView mNestedScrollView = (NestedScrollView) view.findViewById(R.id.scroller);
        mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldscrollX, int oldScrollY) {
                // Paging starts when the scroll reaches the bottom: with content 3000 px tall in a
                // 1200 px viewport, it fires once scrollY is at least 1800 and only while moving
                // down, since scrollY must exceed oldScrollY.
                if (scrollY >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight())) {
                    if (scrollY > oldScrollY) {
                        loadNextPage();
                    }
                }
            }
        });


        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
       // Hashtag mode adds no items; otherwise Menu.FIRST opens the sort menu and Menu.FIRST + 1
       // opens the filter screen, as routed in onOptionsItemSelected.
       if(hashtagMode){
           super.onCreateOptionsMenu(menu,inflater);
       }else{
           int mainColor = ThemeColors.getThemeColor("navigationColor");
           MenuItem filterMenuItem = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, Localization.getLocalizedValue(getActivity(), "session_action_filter"));
           filterMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
           filterMenuItem.setIcon(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_sessionfilter, mainColor));

           // The second item uses the same localized label but a different icon; its order value
           // differs so it sorts after the first.
           filterMenuItem = menu.add(Menu.NONE, Menu.FIRST + 1, Menu.FIRST, Localization.getLocalizedValue(getActivity(), "session_action_filter"));
           filterMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
           filterMenuItem.setIcon(ViewStyler.tintDrawable(getActivity(), R.drawable.ic_filter, mainColor));
           super.onCreateOptionsMenu(menu, inflater);
       }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hashtag mode has no swipe refresh and no add-post button; onRefresh always loads the
        // source-filtered feed.
        if (hashtagMode) {
            swipeRefresh.setEnabled(false);
            swipeRefresh.setRefreshing(false);
        } else {
            View addButton = view.findViewById(R.id.view_add_post);
            addButton.setVisibility(View.VISIBLE);
            swipeRefresh.setOnRefreshListener(this);
        }
        // The fixed light grey background shows between the feed's cards.
        view.setBackgroundColor(Color.parseColor("#eeeeee"));
        // A view made again for this retained instance, after onDestroyView dropped the posts,
        // loads them again; the first view gets the load started in onCreate.
        if (posts == null && postAdapter != null) {
            // Reload from the first page, since totalPostCount and the list from the previous view
            // no longer match a fresh adapter.
            pageOffset = 0;
            if (hashtagMode) {
                loadHashtagPosts(true, pageOffset, sortOrder, hashtag, true);
            } else {
                loadPosts(true, pageOffset, sortOrder, includeOrganizer, includeAttendee, includeSpeaker, includeFacebook, includeTwitter, false, false);
            }
        }
        postPrompt.setText(Localization.getLocalizedValue(getActivity(), "activityfeed_label_on_your_mind"));
        postPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged-in users get the composer in post mode with userId as its data; anyone
                // else is sent to login first.
                if (isUserLoggedIn()) {
                    String action = Localization.getLocalizedValue(getActivity(), "activityfeed_action_post");
                    openComposer(screenTypePost, action, userId);
                } else {
                    openLogin();
                }
            }
        });
    }

    /**
     * Shared launcher for the composer; the screen type tells it whether to post or comment, and
     * KEY_EXTRA_DATA carries the feed id or the post id.
     */
    private void openComposer(int type, String title, String data) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", type);
        intent.putExtra("shareEnabled", shareEnabled);
        intent.putExtra("KEY_EXTRA_DATA", data);
        FormNavigator.navigateWithMode(getActivity(), intent, FormNavigator.POST_COMPOSER, title, FormNavigator.NavigationMode.Activity, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 0 is handled; it is the code openLogin uses.
        switch (requestCode) {
            case 0:
                if (Activity.RESULT_OK == resultCode) {
                    // An OK result with no intent or a blank type breaks out of the switch before
                    // the clearing below, so commentTarget and updatedPost keep their values.
                    if (intent == null) {
                        break;
                    }
                    String action = intent.getStringExtra("type");
                    if (TextHelper.isBlank(action)) {
                        break;
                    }
                    if ("KEY_COMMENT_SUCCESS".equals(action)) {
                        // KEY_COMMENT_SUCCESS bumps the count on commentTarget, KEY_POST_SUCCESS
                        // inserts the new post by id, and KEY_UPDATE_POST copies the detail
                        // screen's counts onto updatedPost.
                        incrementReplyCount();
                    } else if ("KEY_POST_SUCCESS".equals(action)) {
                        addPost(intent.getStringExtra("KEY_EXTRA_DATA"));
                    } else if ("KEY_UPDATE_POST".equals(action)) {
                        updatePostCounts(intent.getStringExtra("KEY_LIKE_COUNT"), intent.getStringExtra("KEY_COMMENT_COUNT"), intent.getStringExtra("KEY_POST_LIKED_BY_USER"));
                    }
                }
                // Any other result under this code, including a cancel, clears both targets so a
                // later result cannot change the wrong post.
                commentTarget = null;
                updatedPost = null;
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The poll strip appears only on the general feed while online; on a specific feed it is
        // hidden and no poll loader starts.
        if (hasLivePoll){
            if (AppUtils.isOnline(getActivity())){
                if(!TextHelper.isBlank(userId) && !"TOPIC_ID_GENERAL_".equals(userId)) {
                    pollContainer.setVisibility(View.GONE);
                }else {
                    VotingLoaderCallbacks callbackLoader=new VotingLoaderCallbacks(this);
                    callbackLoader.startLoading();
                    pollContainer.setVisibility(View.VISIBLE);
                }
            }}
    }

    private void updatePostCounts(String likeCounts, String commentCount, String likedByUser) {
        // Nothing happens without an open detail post or when all three values are blank; each
        // non-blank value is stored as the raw string received.
        if (updatedPost == null || (TextHelper.isBlank(likeCounts) && TextHelper.isBlank(commentCount) && TextHelper.isBlank(likedByUser))) {
            return;
        }
        if (!TextHelper.isBlank(likeCounts)) {
            updatedPost.values.put("LikeCount", likeCounts);
        }
        if (!TextHelper.isBlank(commentCount)) {
            updatedPost.values.put("ReplyCount", commentCount);
        }
        if (!TextHelper.isBlank(likedByUser)) {
            updatedPost.values.put("Like", likedByUser);
        }
        // Update Adapter
        if (postAdapter != null) {
            postAdapter.notifyDataSetChanged();
        }
    }

    private void addPost(String postId) {
        // The new post is read from the repository cache by the id the composer returned.
        ActivityFeedRepository repository = new ActivityFeedRepository();
        DataRow post = repository.getCachedPost(postId);

        if (posts == null) {
            posts = new ArrayList<>();
        }
        // In most-recent order the new post goes to the top; in any other order it is appended to
        // the end.
        if (sortOrder == "mostrecent") {
            posts.add(0, post);
        } else {
            posts.add(posts.size(), post);
        }
        // Without a view only the list changes; the next view built shows it through
        // setupPostAdapter.
        if (getView() != null) {
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            sideLine.setVisibility(View.VISIBLE);
            postTypeIcon.setVisibility(View.VISIBLE);
            // false keeps the current scroll position instead of jumping to the top.
            setupPostAdapter(false);
        }
    }

    private void incrementReplyCount() {
        if (commentTarget == null) {
            return;
        }
        String commentCount = commentTarget.values.get("ReplyCount");
        // A count of "4" becomes "5" and the list rebinds; a blank or non-numeric count is left as
        // it is and nothing is redrawn.
        if (!TextHelper.isBlank(commentCount)) {
            try {
                int current = Integer.parseInt(commentCount);
                current += 1;
                commentTarget.values.put("ReplyCount", String.valueOf(current));
                // Update Adapter
                if (postAdapter != null) {
                    postAdapter.notifyDataSetChanged();
                }
            } catch (NumberFormatException nfe) {
                // commentCount is invalid
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                showSortMenu();
                break;
            case Menu.FIRST + 1:
                openFilterScreen();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openFilterScreen() {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (fragment instanceof ActivityFeedFragment) {
            ((ActivityFeedFragment) fragment).toggleFilter();
        }
    }

    private void showSortMenu() {
        if (getView() == null || getActivity() == null) {
            return;
        }
        // The root view is registered only while the sort menu opens; onContextItemSelected
        // unregisters it, so long presses elsewhere do not bring it up.
        registerForContextMenu(getView());
        getActivity().openContextMenu(getView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Sort items are added only when the menu is for this fragment's own root view; ids 3 and
        // 4 are matched in onContextItemSelected.
        if (getView() != null && v.equals(getView())) {
            menu.add(Menu.NONE, 3, Menu.NONE, Localization.getLocalizedValue(getActivity(), "activityfeed_action_most_recent"));
            menu.add(Menu.NONE, 4, Menu.NONE, Localization.getLocalizedValue(getActivity(), "activityfeed_action_most_popular"));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getView() != null) {
            unregisterForContextMenu(getView());
        }
        switch (item.getItemId()) {
            case 3:
                sortOrder = "mostrecent";
                pageOffset = 0;
                loadPosts(true,pageOffset,sortOrder,includeOrganizer, includeAttendee, includeSpeaker, includeFacebook, includeTwitter,true,false);
                break;
            case 4:
                // Popular order needs the network, so offline it only shows a toast and keeps the
                // current order; most-recent does not check.
                if(!AppUtils.isOnline(getContext())){
                    Toast.makeText(getContext(), Localization.getLocalizedValue(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                    break;
                }
                sortOrder = "mostpopular";
                pageOffset = 0;
                loadPosts(true, pageOffset, sortOrder, includeOrganizer, includeAttendee, includeSpeaker, includeFacebook, includeTwitter,true,false);
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // A swipe always reloads from offset 0 and replaces the list. The spinner is stopped at
        // once instead of when the load ends, and showProgress is false, so no loading indicator
        // stays up.
        pageOffset = 0;
        loadPosts(true, pageOffset, sortOrder, includeOrganizer, includeAttendee, includeSpeaker, includeFacebook, includeTwitter,false, false);
        swipeRefresh.setRefreshing(false);
    }

    private void showPosts(List<DataRow> posts,boolean overWriteList) {
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
        // The data branch runs when new rows arrived, or when appending to a list that already has
        // rows; an empty overwrite falls to the else branch.
        if ((!overWriteList && this.posts != null && !this.posts.isEmpty()) || (posts != null && !posts.isEmpty())) {
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            sideLine.setVisibility(View.VISIBLE);
            postTypeIcon.setVisibility(View.VISIBLE);
            int count = 0;
            if (this.posts == null) {
                this.posts = new ArrayList<>();
            }

            // The first row of a page may carry only KEY_POST_COUNT. Page 0 reporting 20 sets
            // totalPostCount to 20, the next page reporting 20 raises it to 40, and loadNextPage
            // then asks for offset 40.
            if (posts != null && !posts.isEmpty() && posts.get(0).containsKey("KEY_POST_COUNT")) {
                count = Integer.valueOf(posts.get(0).get("KEY_POST_COUNT","0"));
                if (pageOffset == 0) {
                    totalPostCount = count;
                } else {
                    totalPostCount = totalPostCount + count;
                }
                // The header row is removed from the task's own list before it is merged or used
                // as the new list.
                posts.remove(0); // The first item only holds the post count
            }

            if (overWriteList) {
                this.posts = posts;
            } else if (posts != null) {
                // A one-row page is appended only when its PostId is new, so a single post already
                // added through addPost is not shown twice; larger pages are appended as they are.
                if (posts.size() == 1 && !containsPost(this.posts, posts.get(0).get("PostId"))) {
                    this.posts.addAll(posts);
                } else if (posts.size() > 1) {
                    this.posts .addAll(posts);

                }
            }
            setupPostAdapter(overWriteList);
            // An overwrite whose page held only the header row leaves an empty list here, so the
            // no-content view is shown again.
            if (this.posts == null || this.posts.isEmpty()) {
                getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
                sideLine.setVisibility(View.GONE);
                postTypeIcon.setVisibility(View.GONE);
            }
        } else {
            if (this.posts != null) {
                if (overWriteList) {
                    // An empty overwrite clears the list, or takes the empty list returned, so the
                    // adapter shows nothing; an empty append adds nothing.
                    if (posts == null) {
                        this.posts.clear();
                    } else {
                        this.posts = posts;
                    }
                } else if (posts != null) {
                    this.posts.addAll(posts);
                }
                setupPostAdapter(overWriteList);
            }
            getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            sideLine.setVisibility(View.GONE);
            postTypeIcon.setVisibility(View.GONE);
        }
        // The poll strip is rebuilt after every load of the general feed, so the polls shown match
        // the current time window.
        if(hasLivePoll) {
            if(TextHelper.isBlank(userId) || "TOPIC_ID_GENERAL_".equals(userId))
                setupPollList();
        }

    }

    /**
     * Linear scan by PostId; null rows and rows without a PostId never match, and an empty list
     * returns false.
     */
    public static boolean containsPost(List<DataRow> posts, String id) {
        for (DataRow post : posts) {
            if (post != null && post.containsKey("PostId") && post.get("PostId").equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void setupPostAdapter(boolean overWriteList) {
        // A new adapter is made on first use or when the RecyclerView is a fresh one from a new
        // view. Otherwise a notify is enough, because the adapter reads posts through the
        // fragment.
        if (postAdapter == null || postList.getAdapter() != postAdapter) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false; // Since we are inside NestedScrollView.
                }
            };
            postAdapter = new PostAdapter(this, textColor, shareEnabled);
            postList.setLayoutManager(layoutManager);
            postList.setAdapter(postAdapter);
        } else {
            postAdapter.notifyDataSetChanged();
            // An overwrite scrolls back to the first post so a new sort or refresh starts at the
            // top.
            if (overWriteList && postAdapter.getItemCount() > 0) {
                postList.scrollToPosition(0);
            }
        }
    }

    private void loadNextPage() {
        // posts is null between onDestroyView and the next load; paging then waits for that load.
        if (posts == null) {
            return;
        }
        // The next page starts where the summed counts end, for example offset 40 after two pages
        // of 20.
        pageOffset = totalPostCount;
        if (hashtagMode) {
            loadHashtagPosts(false,pageOffset, sortOrder, hashtag, true);
        } else {
            loadPosts(false, pageOffset, sortOrder, includeOrganizer, includeAttendee, includeSpeaker, includeFacebook, includeTwitter, false, true);
        }
    }


    private boolean isUserLoggedIn() {
        return LoginChecker.isLoggedIn(getContext());
    }

    private void openLogin() {
        // The login screen is started from the activity with request code 0, the code
        // onActivityResult handles.
        Intent intent = Login.createIntent(getActivity());
        intent.putExtra("homebutton", true);
        intent.putExtra("restart", true);
        getActivity().startActivityForResult(intent, 0);
    }

    private void openCommentScreen(DataRow post) {
        // Stored before the composer opens so a KEY_COMMENT_SUCCESS result knows which post to
        // update.
        commentTarget = post;
        String action = Localization.getLocalizedValue(getActivity(), "activityfeed_action_comment");
        String postId = post.values.get("PostId");
        openComposer(screenTypeComment, action, postId);
    }

    private void openShareScreen(DataRow post, boolean isShareEnabled) {
        // Despite its name this opens the post detail screen; updatedPost receives the counts it
        // returns through KEY_UPDATE_POST.
        updatedPost = post;
        Intent intent = new Intent();
        intent.putExtra("KEY_EXTRA_DATA", post.values.get("PostId"));
        intent.putExtra("shareEnabled", isShareEnabled);
        FormNavigator.navigateWithMode(getActivity(), intent, PostDetailFragment.class.getCanonicalName(), Localization.getLocalizedValue(getActivity(), "attendee_title_detail"), FormNavigator.NavigationMode.Activity, true);
    }

    private void checkStoragePermissionAndShare(DataRow post, View shareButton) {
        // Only the post's image/text view can be shared.
        if (R.id.view_post_image_text != shareButton.getId()) {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Runtime permissions are only needed from Android Marshmallow on.
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            // Both read and write storage permission must be granted; otherwise the post and view
            // are parked and requested with code 77.
            if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                sharePost(post, shareButton);
            } else {
                pendingSharePost = post;
                pendingShareView = shareButton;
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 77);
            }
        } else {
            sharePost(post, shareButton);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 77:
                // If granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sharePost(pendingSharePost, pendingShareView);
                }
                pendingSharePost = null;
                pendingShareView = null;
                break;
        }
    }

    private void sharePost(DataRow post, View postImage) {
        String postId = post.values.get("PostId");
        AnalyticsTracker.instance.trackAction("sharepost", "post", postId);
        // Only picture posts send an image URL; others pass an empty string to the share task.
        String imageUrl = "";
        String type = post.values.get("Type");
        if (!TextHelper.isBlank(type) && "picture".equals(type)) {
            imageUrl = post.values.get("PostImage");
        }

        // A share still running for an earlier post is cancelled so only the latest one completes.
        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }
        String urlFormat = ApiUrls.getCookieUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s");
        // The format takes the event id and post id; the third argument has no placeholder and is
        // ignored.
        String url = String.format(urlFormat,CurrentEvent.getInstance().getEventId(),post.get("PostId"),"");

        shareTask = new ShareUtils.ShareImageTask(this,url,postImage,post);
        shareTask.execute(imageUrl);
    }

    private void likePost(final Context context, final DataRow post, final ActivityFeedRepository.Callback callback) {
        // Offline, the like is dropped with a toast; online, the toggle runs on a new thread and
        // the repository reports through callback.
        if (!AppUtils.isOnline(getContext())) {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivityFeedRepository repository = new ActivityFeedRepository();
                    repository.togglePostLike(context, post, callback);
                }
            });
            thread.start();
        }
    }

    private void openPictureViewer(DataRow post) {
        AnalyticsTracker.instance.trackAction("showpicture", "post", post.values.get("PostId"));
        String firstName = post.values.get("FirstName");
        String lastName = post.values.get("name");
        // When both name parts are blank the viewer shows UserName as the first name.
        if (TextHelper.isBlank(firstName) && TextHelper.isBlank(lastName)) {
            firstName = post.get("UserName", "");
        }
        String imageUrl = "";
        String type = post.values.get("Type");
        if (!TextHelper.isBlank(type) && "picture".equals(type)) {
            imageUrl = post.values.get("PostImage");
        }
        Intent intent = new Intent();
        intent.putExtra("KEY_FIRST_NAME", firstName);
        intent.putExtra("KEY_LAST_NAME", lastName);
        intent.putExtra("KEY_PROFILE_URL", post.values.get("imageurl"));
        if (!TextHelper.isBlank(imageUrl)) {
            intent.putExtra("KEY_IMAGE_URL", imageUrl);
        }
        // The viewer opens with a single space as its title.
        FormNavigator.navigateWithMode(getActivity(), intent, FormNavigator.PICTURE_VIEWER, " ", FormNavigator.NavigationMode.Activity, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the tasks stops later callbacks into a fragment that is going away;
        // onCancelled still dismisses any progress dialog.
        if (registrantTask != null) {
            registrantTask.cancel(true);
            registrantTask = null;
        }
        if (postLoadTask != null) {
            postLoadTask.cancel(true);
            postLoadTask = null;
        }
    }

    private void showUserHeader(DataRow user) {
        if (user == null) {
            AppConfig.Logger.logTagged("ActivityFeedFragment", "Activity Feed UI : Registrant details not found");
            return;
        }
        String firstName = user.get("firstname");
        String lastName = user.get("name");
        String imageUrl = user.get("imageurl", "");
        // Without a profile image the header shows initials from the first and last name, for
        // example "AL" for "Ana" and "Lopez".
        if (TextHelper.isBlank(imageUrl)) {
            profileImage.setVisibility(View.GONE);
            initialsText.setVisibility(View.VISIBLE);
            initialsText.setText(TextHelper.getInitials(new String[]{firstName, lastName}));
        } else {
            initialsText.setVisibility(View.GONE);
            profileImage.setVisibility(View.VISIBLE);
            ImageUtil.loadWithPlaceholder(getContext(), profileImage, imageUrl, R.drawable.icon_exhibitors);
        }
    }

    private class RegistrantTask extends AsyncTask<Void, Void, DataRow> {

        /**
         * The weak reference lets the fragment be collected while the lookup runs; onPostExecute
         * then skips the header.
         */
        private WeakReference<FeedContentFragment> owner;

        public RegistrantTask(FeedContentFragment owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        protected DataRow doInBackground(Void... params) {
            if (owner.get() == null) {
                return null;
            }
            ActivityFeedRepository repository = new ActivityFeedRepository();
            // The application context is handed to the repository so the lookup does not hold the
            // fragment's activity.
            Context context = owner.get().getContext().getApplicationContext();
            return repository.getCurrentUser(context);
        }

        @Override
        protected void onCancelled(DataRow s) {
            super.onCancelled(s);
        }

        @Override
        protected void onPostExecute(DataRow s) {
            super.onPostExecute(s);
            if (owner.get() != null) {
                owner.get().showUserHeader(s);
            }
        }
    }

    /**
     * Looks up each view of a post row once and applies the theme text colour when the holder is
     * created; binding then only changes content and visibility.
     */
    private static class PostViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout postDetail;
        private RoundedImageView profileImage;
        private TextView initials;
        private TextView nameText;
        private MelvovioTextView postText;
        private ImageView postImage;
        private View likeButton;
        private ImageView likeIcon;
        private TextView likeCount;
        private View replyButton;
        private ImageView replyIcon;
        private TextView replyCount;
        private ImageView shareIcon;
        private ImageView postTypeIcon;
        private TextView timeText;
        private ImageView profilePostTypeIcon;
        private TextView locationText;
        private View postImageText;
        private View shareButton;

        private PostViewHolder(View itemView, int textColor) {
            super(itemView);

            postDetail = (LinearLayout) itemView.findViewById(R.id.view_post_detail);
            profileImage = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
            initials = (TextView) itemView.findViewById(R.id.tv_initial);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            postText = (MelvovioTextView) itemView.findViewById(R.id.tv_post_text);
            postImage = (ImageView) itemView.findViewById(R.id.iv_post_image);
            likeButton = itemView.findViewById(R.id.view_like);
            likeIcon = (ImageView) itemView.findViewById(R.id.iv_like);
            likeCount = (TextView) itemView.findViewById(R.id.tv_like);
            replyButton = itemView.findViewById(R.id.view_reply);
            replyIcon = (ImageView) itemView.findViewById(R.id.iv_reply);
            replyCount = (TextView) itemView.findViewById(R.id.tv_reply);
            shareIcon = (ImageView) itemView.findViewById(R.id.iv_share);
            postTypeIcon = (ImageView) itemView.findViewById(R.id.iv_post_type);
            timeText = (TextView) itemView.findViewById(R.id.tv_post_time);
            profilePostTypeIcon = (ImageView) itemView.findViewById(R.id.iv_profile_post_type);
            locationText = (TextView) itemView.findViewById(R.id.tv_location);
            postImageText = itemView.findViewById(R.id.view_post_image_text);
            shareButton = itemView.findViewById(R.id.ll_share);

            ViewStyler.applyStyles((ViewGroup) itemView);
            initials.setTextColor(textColor);
            nameText.setTextColor(textColor);
            postText.setTextColor(textColor);
            likeCount.setTextColor(textColor);
            replyCount.setTextColor(textColor);
            timeText.setTextColor(textColor);
            locationText.setTextColor(textColor);
        }
    }

    /**
     * The adapter holds no data of its own: it counts and binds the owner fragment's posts list
     * and routes every click in a row through onClick by view id.
     */
    private static class PostAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private WeakReference<FeedContentFragment> owner;
        private int textColor;
        private boolean showShare;
        /**
         * Screen width minus 40 dp, for example 960 px on a 1080 px screen if 40 dp is 120 px;
         * tall and square pictures are cropped to this square size.
         */
        private int imageWidth; // Width used for cropped post images.

        private PostAdapter(FeedContentFragment owner, int textColor, boolean showShare) {
            this.owner = new WeakReference<>(owner);
            this.textColor = textColor;
            this.showShare = showShare;
            imageWidth = owner.getResources().getDisplayMetrics().widthPixels - ViewStyler.dpToPixels(40);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPostViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPostViewHolder((PostViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // Zero when the fragment is gone or its list was dropped in onDestroyView, so the
            // RecyclerView shows nothing instead of reading a null list.
            return owner.get() == null || owner.get().posts == null ? 0 : owner.get().posts.size();
        }

        public PostViewHolder createPostViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_activity_feed_post, parent, false);
            return new PostViewHolder(item, textColor);
        }

        public void bindPostViewHolder(PostViewHolder holder, int position) {
            if (owner.get() == null) {
                return;
            }

            DataRow post = owner.get().posts.get(position);
            holder.postText.setModeType(2);
            holder.postText.setModeType(0); // Reset since we are reusing.
            // Mentions is a JSON array of objects with FirstName and name; each becomes a pattern
            // such as "@Ana_Maria_Lopez" for "Ana Maria" and "Lopez", or "@Lopez" when only the
            // last name is present.
            String mentions = post.values.get("Mentions");
            if (!TextHelper.isBlank(mentions)) {
                try {
                    JSONArray jsonArray = new JSONArray(mentions);
                    int size = jsonArray.length();
                    if (size > 0) {
                        JSONObject jsonObject;
                        ArrayList<String> patterns = new ArrayList<>(size);
                        for (int i = 0; i < size; i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            StringBuilder nameBuilder = new StringBuilder();
                            String firstName = jsonObject.optString("FirstName");
                            if (!TextHelper.isBlank(firstName)) {
                                nameBuilder.append("@").append(firstName);
                            }
                            String lastName = jsonObject.optString("name");
                            if (!TextHelper.isBlank(lastName)) {
                                if (TextHelper.isBlank(nameBuilder.toString())) {
                                    nameBuilder.append("@");
                                } else {
                                    nameBuilder.append("_");
                                }
                                nameBuilder.append(lastName);
                            }
                            // Spaces become underscores to match how the name appears in the post
                            // text; an object with neither name adds an empty pattern.
                            patterns.add(nameBuilder.toString().replaceAll(" ", "_"));
                        }
                        // Mode 5 with the custom patterns is set only after the whole array is
                        // parsed, so a JSON error leaves the plain mode set above.
                        if (!patterns.isEmpty()) {
                            holder.postText.setModeType(5);
                            holder.postText.setCustomPattern(patterns);
                        }
                    }
                } catch (JSONException e) {
                    // Unable to parse mentions.
                }
            }

            String firstName = post.values.get("FirstName");
            String lastName = post.values.get("name");
            String imageUrl = post.values.get("imageurl");
            if (TextHelper.isBlank(imageUrl)) {
                holder.profileImage.setVisibility(View.GONE);
                holder.initials.setVisibility(View.VISIBLE);
                holder.initials.setText(TextHelper.getInitials(new String[]{firstName, lastName}));
            } else {
                holder.profileImage.setVisibility(View.VISIBLE);
                holder.initials.setVisibility(View.GONE);
                if (owner.get() != null) {
                    ImageUtil.loadWithPlaceholder(owner.get().getContext(), holder.profileImage, imageUrl, R.drawable.icon_exhibitors);
                }
            }

            // The display name is "First Last", with a trailing space when only the first name is
            // present, or the UserName when both are blank.
            StringBuilder nameBuilder = new StringBuilder();
            if (!TextHelper.isBlank(firstName)) {
                nameBuilder.append(firstName).append(" ");
            }
            if (!TextHelper.isBlank(lastName)) {
                nameBuilder.append(lastName);
            }
            if (TextHelper.isBlank(nameBuilder.toString())) {
                String userName = post.get("UserName", "");
                if (!TextHelper.isBlank(userName)) {
                    nameBuilder.append(userName);
                }
            }
            holder.nameText.setText(nameBuilder);

            String postText = post.values.get("PostText");
            if (TextHelper.isBlank(postText)) {
                holder.postText.setVisibility(View.GONE);
            } else {
                holder.postText.setVisibility(View.VISIBLE);
                try {
                    // Post text is stored URL-encoded; if decoding fails the raw text is shown.
                    postText = URLDecoder.decode(postText, "UTF-8");
                } catch (Exception e) {
                    // Unable to decode.
                }
                holder.postText.setText(postText);
                holder.postText.setTag(post);
                holder.postText.setOnClickListener(this);
            }

            String postImage = "";
            String type = post.values.get("Type");
            if (!TextHelper.isBlank(type) && "picture".equals(type)) {
                postImage = post.values.get("PostImage");
            }
            if (TextHelper.isBlank(postImage)) {
                holder.postImage.setVisibility(View.GONE);
            } else {
                if (owner.get() != null) {
                    String postImageWidth = post.values.get("width");
                    String postImageHeight = post.values.get("height");
                    holder.postImage.setVisibility(View.VISIBLE);
                    // Without stored dimensions the image loads at its own size. With them,
                    // 800x600 loads as is, while 600x800 or 700x700 is cropped to imageWidth by
                    // imageWidth.
                    if (TextHelper.isBlank(postImageWidth) || TextHelper.isBlank(postImageHeight)) {
                        ImageUtil.load(owner.get().getContext(), holder.postImage, postImage);
                    } else {
                        int width;
                        int height = 0;
                        // If either number fails to parse, width is reset to 0 and height is still
                        // 0, so the image loads at its own size.
                        try {
                            width = Integer.parseInt(postImageWidth);
                            height = Integer.parseInt(postImageHeight);
                        } catch (NumberFormatException nfe) {
                            //Unable to parse:
                            width = 0;
                        }
                        if (height == 0 && width == 0) {
                            ImageUtil.load(owner.get().getContext(), holder.postImage, postImage);
                        } else if (width > height) {
                            ImageUtil.load(owner.get().getContext(), holder.postImage, postImage);
                        } else {
                            ImageUtil.loadCropped(owner.get().getContext(), holder.postImage, postImage, imageWidth, imageWidth);
                        }
                    }
                }
                holder.postImage.setTag(post);
                holder.postImage.setOnClickListener(this);
            }

            String location = post.get("Location", "");
            if (TextHelper.isBlank(location)) {
                holder.locationText.setVisibility(View.GONE);
            } else {
                holder.locationText.setVisibility(View.VISIBLE);
                holder.locationText.setText(location);
            }

            String sourceType = post.values.get("SourceType");
            // Likes hidden by the event settings remove the button; a blank LikeCount also hides
            // it.
            if (owner.get().likesDisabled) {
                holder.likeButton.setVisibility(View.GONE);
            } else {
                String likeCount = post.values.get("LikeCount");
                if (TextHelper.isBlank(likeCount)) {
                    holder.likeButton.setVisibility(View.GONE);
                } else {
                    holder.likeButton.setVisibility(View.VISIBLE);
                    // Posts from Facebook, Twitter or Instagram show their counts but cannot be
                    // liked or replied to here; their buttons are disabled with no listener.
                    switch (sourceType == null ? "" : sourceType) {
                        case "facebook":
                        case "twitter":
                        case "instagram":
                            holder.likeButton.setEnabled(false);
                            holder.likeButton.setOnClickListener(null);
                            break;
                        default:
                            holder.likeButton.setEnabled(true);
                            holder.likeButton.setOnClickListener(this);
                            break;
                    }
                    holder.likeButton.setTag(post);
                    holder.likeCount.setText(likeCount);
                }
                String liked = post.values.get("Like");
                // A blank count or Like "0" dims the icon to 0.2 and "1" makes it opaque; any
                // other value leaves the alpha the recycled view already had.
                if (TextHelper.isBlank(likeCount) || "0".equals(liked)) {
                    holder.likeIcon.setAlpha(.2F);
                } else if ("1".equals(liked)) {
                    holder.likeIcon.setAlpha(1F);
                }
            }

            if (owner.get().commentsDisabled) {
                holder.replyButton.setVisibility(View.GONE);
            } else {
                String commentCount = post.values.get("ReplyCount");
                if (TextHelper.isBlank(commentCount)) {
                    holder.replyButton.setVisibility(View.GONE);
                } else {
                    // Reply buttons follow the same rule as likes: they are hidden when disabled
                    // or the count is blank, and disabled for social sources.
                    holder.replyButton.setVisibility(View.VISIBLE);
                    switch (sourceType == null ? "" : sourceType) {
                        case "facebook":
                        case "twitter":
                        case "instagram":
                            holder.replyButton.setEnabled(false);
                            holder.replyButton.setOnClickListener(null);
                            break;
                        default:
                            holder.replyButton.setEnabled(true);
                            holder.replyButton.setOnClickListener(this);
                            break;
                    }
                    holder.replyButton.setTag(post);
                    try {
                        Integer.valueOf(commentCount);
                    } catch (NumberFormatException nfe) {
                        //  Unable to Parse
                    }
                    // The reply icon is always drawn dimmed; only the count text changes between
                    // posts.
                    holder.replyIcon.setAlpha(.2F);
                    holder.replyCount.setText(commentCount);
                }
            }

            if (showShare) {
                holder.shareButton.setVisibility(View.VISIBLE);
                // The plain tag carries the post for onClick, and the keyed tag carries this row's
                // image-and-text view, which checkStoragePermissionAndShare requires as the view
                // to share.
                holder.shareButton.setTag(post);
                holder.shareButton.setTag(R.id.view_post_image_text, holder.postImageText);
                holder.shareButton.setOnClickListener(this);
            } else {
                holder.shareButton.setVisibility(View.GONE);
            }

            String timeStampCreated = post.values.get("TimeStampCreated");
            // The time is hidden when the timestamp is blank or does not parse; otherwise
            // TimeFormatter turns the UTC instant into display text.
            if (TextHelper.isBlank(timeStampCreated) || owner.get().dateFormat == null) {
                holder.timeText.setVisibility(View.GONE);
            } else {
                try {
                    Date date = owner.get().dateFormat.parse(timeStampCreated);
                    String time = TimeFormatter.formatTimestamp(owner.get().getContext(), date.getTime());
                    holder.timeText.setVisibility(View.VISIBLE);
                    holder.timeText.setText(time);
                } catch (ParseException pe) {
                    holder.timeText.setVisibility(View.GONE);
                }
            }

            GradientDrawable profileBorder = null;
            Drawable pictureBackground = holder.postDetail.getBackground();
            if (pictureBackground instanceof GradientDrawable) {
                // mutate gives this row its own drawable state so changing the stroke does not
                // affect other rows sharing the background; the default is a 2 px white stroke,
                // since -1 is opaque white as ARGB.
                profileBorder = (GradientDrawable) pictureBackground.mutate();
                profileBorder.setStroke(2, -1);
            }
            // The small badge on the profile picture is hidden by default because recycled rows
            // may have shown it for a speaker.
            holder.profilePostTypeIcon.setVisibility(View.GONE);
            if (TextHelper.isBlank(sourceType)) {
                holder.postTypeIcon.setImageDrawable(owner.get().defaultIcon);
            } else {
                switch (sourceType) {
                    case "twitter":
                        holder.postTypeIcon.setImageDrawable(owner.get().twitterIcon);
                        break;
                    case "facebook":
                        holder.postTypeIcon.setImageDrawable(owner.get().facebookIcon);
                        break;
                    case "instagram":
                        holder.postTypeIcon.setImageDrawable(owner.get().instagramIcon);
                        break;
                    case "organizer":
                        holder.postTypeIcon.setImageDrawable(owner.get().organizerIcon);
                        break;
                    case "attendee":
                        holder.postTypeIcon.setImageDrawable(owner.get().attendeeIcon);
                        break;
                    // Speaker posts also show the icon over the profile picture and get a border
                    // in the theme icon colour, using the same colour rule as the feed header.
                    case "speaker":
                        holder.postTypeIcon.setImageDrawable(owner.get().speakerIcon);
                        holder.profilePostTypeIcon.setVisibility(View.VISIBLE);
                        holder.profilePostTypeIcon.setImageDrawable(owner.get().speakerIcon);
                        if (profileBorder != null) {
                            int activeColor = ThemeColors.getThemeColor("navbarColor");
                            int tintColor = ThemeColors.getThemeColor("actionImageOverlayColor");
                            int iconColor = tintColor != -1 ? activeColor : tintColor;
                            profileBorder.setStroke(2, iconColor);
                        }
                        break;
                    default:
                        holder.postTypeIcon.setImageDrawable(owner.get().defaultIcon);
                        break;
                }
            }

            // A tap anywhere else on the row falls to the default case in onClick and opens the
            // detail screen.
            holder.itemView.setTag(post);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Views bound without a DataRow tag, and clicks after the fragment is gone, are
            // ignored.
            if (owner.get() == null || !(view.getTag() instanceof DataRow)) {
                return;
            }
            DataRow post = (DataRow) view.getTag();
            switch (view.getId()) {
                case R.id.iv_post_image:
                    owner.get().openPictureViewer(post);
                    break;
                case R.id.tv_post_text:
                    owner.get().openShareScreen(post, showShare);
                    break;
                case R.id.view_like:
                    if(!AppUtils.isOnline(owner.get().getContext())){
                        Toast.makeText(owner.get().getContext(), Localization.getLocalizedValue(owner.get().getContext(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                    }else {
                        if (owner.get().isUserLoggedIn()) {
                            owner.get().likePost(view.getContext().getApplicationContext(), post, new ActivityFeedRepository.Callback() {
                                @Override
                                public void onResult(Object original, Object updated) {
                                    // The callback copies Like and LikeCount from the updated row
                                    // onto the row held in the list, so the rebind shows the new
                                    // state without reloading the page.
                                    if (original != null && updated != null) {
                                        DataRow originalPost;
                                        if (original instanceof DataRow) {
                                            originalPost = (DataRow) original;
                                        } else {
                                            originalPost = null;
                                        }
                                        if (updated instanceof DataRow) {
                                            DataRow updatedPost = (DataRow) updated;
                                            if (originalPost != null && updatedPost != null) {
                                                originalPost.values.put("Like", updatedPost.values.get("Like"));
                                                originalPost.values.put("LikeCount", updatedPost.values.get("LikeCount"));
                                                notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            owner.get().openLogin();
                        }
                    }
                    break;
                case R.id.view_reply:
                    // Reply and share require login; otherwise the login screen opens and the
                    // action is not resumed afterwards.
                    if (owner.get().isUserLoggedIn()) {
                        owner.get().openCommentScreen(post);
                    } else {
                        owner.get().openLogin();
                    }
                    break;
                case R.id.ll_share:
                    if (owner.get().isUserLoggedIn()) {
                        owner.get().checkStoragePermissionAndShare(post, (View) view.getTag(R.id.view_post_image_text));
                    } else {
                        owner.get().openLogin();
                    }
                    break;
                default:
                    owner.get().openShareScreen(post, showShare);
                    break;
            }

        }
    }

    /**
     * Background page loader. One constructor serves the filtered feed and the other serves
     * hashtag search; getPageNumber lets loadPosts decide whether a new request repeats this one.
     */
    private static class PostLoadTask extends AsyncTask<String, Void, List<DataRow>> {
        private WeakReference<FeedContentFragment> owner;
        private ProgressDialog progressDialog;
        /**
         * Offset the task was created with; loadPosts compares it to decide between cancelling and
         * skipping a new request.
         */
        private int pageNumber = 0;
        private boolean overwriteList;
        private String sortOrder;
        private String hashtag;
        private boolean loadMore;
        private boolean includeOrganizer, includeSpeaker, includeAttendee, includeTwitter,
                includeFacebook;
        private boolean showProgress;
        private PostLoadTask(FeedContentFragment owner, int pageNumber,
                            String sortOrder, boolean includeOrganizer, boolean
                                    includeSpeaker, boolean includeAttendee,
                            boolean includeFacebook, boolean includeTwitter,
                            boolean overwriteList, boolean showProgress, boolean loadMore) {
            this.owner = new WeakReference<>(owner);
            this.pageNumber = pageNumber;
            this.sortOrder = sortOrder;
            this.includeOrganizer = includeOrganizer;
            this.includeSpeaker = includeSpeaker;
            this.includeAttendee = includeAttendee;
            this.includeFacebook = includeFacebook;
            this.includeTwitter = includeTwitter;
            this.overwriteList = overwriteList;
            this.showProgress = showProgress;
            this.loadMore = loadMore;
        }

        /**
         * Hashtag loads leave the source flags and showProgress false, so they never show the
         * dialog and send no source filters.
         */
        public PostLoadTask(FeedContentFragment owner, int pageNumber, String sortOrder, String hashtag, boolean overwriteList, boolean loadMore) {
            this.owner = new WeakReference<>(owner);
            this.pageNumber = pageNumber;
            this.sortOrder = sortOrder;
            this.overwriteList = overwriteList;
            this.hashtag = hashtag;
            this.loadMore = loadMore;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                // The dialog is built on first use with the owner's context and shown only if it
                // is not already up.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(owner.get().getContext());
                    String message = Localization.getLocalizedValue(owner.get().getContext(), "general_alert_message_loading");
                    progressDialog.setMessage(message);
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected List<DataRow> doInBackground(String... params) {
            if (owner.get() == null) {
                return null;
            }

            // The event settings and tinted icons are refreshed on the worker thread before the
            // fetch, so they are in place when onPostExecute calls showPosts and the adapter
            // rebinds.
            DataRow eventSettings = DatabaseHelper.queryFirst("activityfeedsettings", "eventid", CurrentEvent.getInstance().getEventId());
            String disableLikes = eventSettings.get("disable_likes", "0");
            owner.get().likesDisabled = "1".equals(disableLikes);

            String disableComments = eventSettings.get("disable_comments", "0");
            owner.get().commentsDisabled = "1".equals(disableComments);

            int activeColor = ThemeColors.getThemeColor("navbarColor");
            int tintColor = ThemeColors.getThemeColor("actionImageOverlayColor");
            int iconColor = tintColor != -1 ? activeColor : tintColor;
            owner.get().defaultIcon = ViewStyler.tintDrawable(owner.get().getContext(), R.drawable.icon_activity_message, iconColor);
            owner.get().twitterIcon = ViewStyler.tintDrawable(owner.get().getContext(), R.drawable.icon_activity_twitter, iconColor);
            owner.get().facebookIcon = ViewStyler.tintDrawable(owner.get().getContext(), R.drawable.icon_activity_facebook, iconColor);
            owner.get().instagramIcon = ViewStyler.tintDrawable(owner.get().getContext(), R.drawable.icon_activity_instagram, iconColor);
            owner.get().speakerIcon = ViewStyler.tintDrawable(owner.get().getContext(),R.drawable.ic_post_speaker,iconColor);
            owner.get().attendeeIcon = ViewStyler.tintDrawable(owner.get().getContext(),R.drawable.ic_post_attendee,iconColor);
            owner.get().organizerIcon = ViewStyler.tintDrawable(owner.get().getContext(),R.drawable.icon_activity_news,iconColor);
            // A blank hashtag selects the filtered feed for params[0], the userId passed by
            // loadPosts; otherwise posts are fetched for the hashtag alone.
            if (TextHelper.isBlank(hashtag)) {
                ActivityFeedRepository repository = new ActivityFeedRepository();
                return repository.fetchPosts(owner.get().getContext(), params[0], sortOrder, String.valueOf(pageNumber), includeOrganizer, includeSpeaker, includeAttendee, includeTwitter, includeFacebook, loadMore);
            } else {
                ActivityFeedRepository repository = new ActivityFeedRepository();
                return repository.fetchPostsByHashtag(owner.get().getContext(), sortOrder, String.valueOf(pageNumber), hashtag, loadMore);
            }
        }

        @Override
        protected void onCancelled(List<DataRow> posts) {
            super.onCancelled(posts);
            // A cancelled load only dismisses its dialog; showPosts is not called, so the list
            // keeps its earlier content.
            if (showProgress && progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        }


        @Override
        protected void onPostExecute(List<DataRow> posts) {
            super.onPostExecute(posts);
            // Results are dropped if the fragment was collected; otherwise the dialog closes
            // before the rows are merged.
            if (owner.get() != null) {
                if (showProgress && progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
                owner.get().showPosts(posts,overwriteList);
            }
        }

        public int getPageNumber() {
            return pageNumber;
        }
    }

    /**
     * Public entry for refreshing the strip. It acts only once setupPollList has built an adapter,
     * and an empty result keeps the polls already shown.
     */
    public void refreshPolls(){
        if(pollAdapter != null) {
            polls = loadActivePolls();
            if (polls.size() > 0)
                pollAdapter.replacePolls(polls);
        }
    }

    private List<PollObject> loadActivePolls(){
        String eventId = CurrentEvent.getInstance().getEventId();
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM votingpolls WHERE votingpolls.showinactivityfeed==1 and votingpolls.isactive==1 and votingpolls.eventid == " + eventId, null);
        List<PollObject> pollList = new PollObject().fromCursor(cursor);
        cursor.close();
        // Iterates a copy so that out-of-window polls can be removed from pollList during the
        // loop.
        ArrayList nonNullPolList= new ArrayList();
        nonNullPolList.addAll(pollList);
        for ( PollObject pollItem: (ArrayList<PollObject>)nonNullPolList) {
            String startDate = pollItem.getScheduledFromTimestamp();
            String endDate = pollItem.getScheduledToTimestamp();
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss",Locale.ENGLISH);
            DataRow cRow=  DatabaseHelper.queryFirst("events","id",CurrentEvent.getInstance().getEventId());
            String eventTz = cRow.get("timezone");
            // The parser uses UTC when the event row has a non-blank timezone; otherwise it keeps
            // the device's default zone.
            if(!TextHelper.isBlank(eventTz)){
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            // A poll with an all-zero start or end timestamp has no schedule and is always kept.
            if(!startDate.equalsIgnoreCase("0000-00-00 00:00:00")&& !endDate.equalsIgnoreCase("0000-00-00 00:00:00")){
                Date startD = null;
                Date endD = null;

                try {
                    startD = sdf.parse(startDate);
                    endD = sdf.parse(endDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    endD = null;
                }
                long dateInMiliStart = startD.getTime();
                long dateInMiliEnd = endD.getTime();

                long now = System.currentTimeMillis();
                // Keep only polls whose schedule contains the current time
                if (now - dateInMiliStart > 0 && dateInMiliEnd - now > 0) {
                    continue;
                }
                pollList.remove(pollItem);
            }
        }
        return pollList;
    }

    private void setupPollList() {
        // Rebuilt on every call; the strip scrolls sideways and snaps one poll at a time.
        polls=new ArrayList<>();
        pollList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        pollList.setLayoutManager(layoutManager);
        pollList.setPadding(0,0,0,5);
        polls = loadActivePolls();
        if(polls.size()>0)
        {
            pollAdapter=new PollsAdapter(polls, getActivity(), getActivity(),"103",false);

            SnapHelper snapHelper = new PagerSnapHelper();
            // attachToRecyclerView throws if the list already has a fling listener, and
            // setupPollList runs after every feed load, so the old one is cleared first.
            pollList.setOnFlingListener(null);
            snapHelper.attachToRecyclerView(pollList);

            pollList.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if(newState != 1 && newState == 0){ // Stopped dragging
                        ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Each scroll step rebinds all poll cards.
                    pollAdapter.notifyDataSetChanged();
                }
            });
            // Active polls count as content, so the data area and side line show even when the
            // post list is empty.
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            sideLine.setVisibility(View.VISIBLE);
            postTypeIcon.setVisibility(View.VISIBLE);
            pollList.setAdapter(pollAdapter);

        }else {
            // With no poll in its window the strip is hidden; the surrounding poll container keeps
            // the visibility onResume gave it.
            pollList.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views and view-bound adapters are dropped, while the retained fragment and its tasks
        // live on.
        pollAdapter=null;
        loadingDialog=null;
        initialsText=null;
        postTypeIcon=null;
        pollContainer=null;
        sideLine=null;
        pollList=null;

        // Clearing posts makes onViewCreated reload the feed from offset 0 for the next view and
        // stops paging until then.
        posts=null;
        polls=null;
    }
}
