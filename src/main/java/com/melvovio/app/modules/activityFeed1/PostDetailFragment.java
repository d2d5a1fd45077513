/*
 * Shows one activity-feed post with its comments and lets the user like, reply to, share or open
 * it. onCreate reads the post id from the arguments and starts a CommentLoadTask. That task reads
 * the event's feed settings, can fetch the post details and hand them to bindPost through a
 * progress update, and then fetches one page of comments that showComments appends to the list
 * CommentAdapter reads. Scrolling down to the end after a drag requests the next page, using the
 * number of comments already loaded as the offset. Like and reply changes are kept in fields and
 * handed back to the calling screen as the activity result.
 */
package com.melvovio.app.modules.activityFeed1;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.PrefsHelper;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Comment offset of the page asked for most recently. A refresh sets it back to 0, and paging
     * sets it to the number of comments already loaded.
     */
    private int offset = 0;
    private String postId;
    /**
     * Parses server timestamps as UTC. It is created in onCreate and also used by CommentAdapter
     * for comment times, so it must exist before any comment is bound.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Backing list for CommentAdapter, read directly through the adapter's weak reference. It
     * stays null until the first non-empty page arrives and is set to null again in onDestroy.
     */
    private List<DataRow> comments;

    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView commentList;

    private CommentAdapter commentAdapter;

    /**
     * The load in flight, if any. loadComments either keeps it or cancels it, so at most one task
     * is tracked at a time.
     */
    private CommentLoadTask loadTask;

    /**
     * Armed when the user starts dragging the list and cleared by the first downward scroll that
     * reaches the end, so one drag asks for at most one further page.
     */
    private boolean loadMorePending;
    /**
     * Last measurements taken by the scroll listener. Only the end-of-list check reads them.
     */
    private int visibleItemCount;
    private int firstVisiblePosition;
    private int totalItemCount;

    /**
     * Theme text color, read once in onCreateView and passed to every comment row.
     */
    private int textColor;

    private View shareView;
    /**
     * The view handed to the share task together with the post.
     */
    private View postImageContainer;

    private View likeView;

    /**
     * Its alpha shows whether the current user has liked the post: 0.2 for not liked, 1.0 for
     * liked.
     */
    private ImageView likeButtonIcon;
    /**
     * Shows the post's like count.
     */
    private TextView initialLabel;

    private ImageView replyIcon;
    private TextView replyCountText;
    private View replyView;

    private HashMap<String, String> mentions;

    private RoundedImageView profileImage;
    private TextView initialText;
    private TextView nameText;
    /**
     * The row currently bound. It stays null until post details arrive, which is why most click
     * handlers check it first.
     */
    private DataRow post;
    private MelvovioTextView postText;
    private ImageView postImage;

    private TextView locationText;

    private TextView timeText;
    private TextView commentsCountText;

    private ImageView shareIcon;

    private TextView likedByText;
    private ImageView likeIcon;
    private ImageView postTypeIcon;

    /**
     * The share in progress. sharePost cancels it before starting another.
     */
    private ShareUtils.ShareImageTask shareTask;

    /**
     * Post that is waiting for the storage permission answer; onRequestPermissionsResult clears
     * it.
     */
    private DataRow pendingShareItem;

    /**
     * Like state and counts changed on this screen. shouldHideTitle returns any that are set to
     * the caller.
     */
    private String likedByUser;
    private String newLikeCount;
    private String newCommentCount;

    /**
     * Set by CommentLoadTask from the event's feed settings before post details are published, so
     * bindPost and bindLikes already see the final values.
     */
    private boolean likesDisabled = false;
    private boolean commentsDisabled = false;
    private boolean shareEnabled = false;

    /**
     * Without a non-blank post id, the host activity is finished and the method returns before the
     * options menu, the date format or any load is set up. Otherwise the first load uses offset 0
     * and also fetches the post details.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getArguments()) {
            // A missing key gives an empty string, which fails the blank check below just as a
            // missing argument bundle does.
            postId = getArguments().getString("KEY_EXTRA_DATA", "");
            shareEnabled = getArguments().getBoolean("shareEnabled", false);
        }
        if (TextHelper.isBlank(postId)) {
            AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Detail screen data not available");
            getActivity().finish();
            return;
        }
        AnalyticsTracker.instance.trackPageWithExtra("post", postId, "postDetail");
        // Keeping the instance keeps loadTask, comments and post across configuration changes, so
        // the running load is not restarted.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        loadComments(true, true, offset);
    }

    /**
     * showProgressBar becomes the task's loadComments flag, which decides whether post details are
     * fetched and whether old comments are replaced. A running task is kept only when this call is
     * a page load for the same offset. For example, a second page request for offset 20 while
     * offset 20 is loading is skipped, but a refresh cancels it.
     */
    private void loadComments(boolean clearAdapter, boolean showProgressBar, int loadOffset) {
        if (null != loadTask) {
            // A running task for the same page is kept unless a full reload is requested
            if (clearAdapter || loadOffset != loadTask.getPage()) {
                // Cancelling still runs the task's onCancelled path, which reaches showComments
                // with clearing turned on.
                loadTask.cancel(true);
                loadTask = null;
            } else {
                AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Skipping ");
                return;
            }
        }
        // The task holds the fragment weakly and receives the post id as its single parameter.
        loadTask = new CommentLoadTask(this, showProgressBar, loadOffset);
        loadTask.execute(this.postId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view lookups below must finish before any load result arrives, because bindPost and
        // showComments write to these fields.
        View result = inflater.inflate(R.layout.layout_post_detail, container, false);

        likedByText = (TextView) result.findViewById(R.id.tv_like_detail);
        likeIcon = (ImageView) result.findViewById(R.id.iv_like_detail);

        profileImage = (RoundedImageView) result.findViewById(R.id.iv_profile_picture);
        initialText = (TextView) result.findViewById(R.id.tv_initial);
        nameText = (TextView) result.findViewById(R.id.tv_name);
        postText = (MelvovioTextView) result.findViewById(R.id.tv_post_text);
        postImage = (ImageView) result.findViewById(R.id.iv_post_image);

        likeView = result.findViewById(R.id.view_like);
        likeButtonIcon = (ImageView) result.findViewById(R.id.iv_like);
        initialLabel = (TextView) result.findViewById(R.id.tv_like);

        replyView = result.findViewById(R.id.view_reply);
        replyIcon = (ImageView) result.findViewById(R.id.iv_reply);
        replyCountText = (TextView) result.findViewById(R.id.tv_reply);

        shareIcon = (ImageView) result.findViewById(R.id.iv_share);
        shareView = result.findViewById(R.id.ll_share);

        postTypeIcon = (ImageView) result.findViewById(R.id.iv_post_type);
        timeText = (TextView) result.findViewById(R.id.tv_post_time);

        commentsCountText = (TextView) result.findViewById(R.id.tv_comments);

        commentList = (RecyclerView) result.findViewById(R.id.rv_comments);

        locationText = (TextView) result.findViewById(R.id.tv_location);

        postImageContainer = result.findViewById(R.id.view_post_image_text);

        swipeRefresh = (SwipeRefreshLayout) result.findViewById(R.id.view_swipe_refresh);

        postText.setModeType(2);
        postText.setModeType(0);
        // Routes taps inside the post text by the kind of match. Mode 0 drops the first character
        // before lookup, so "#expo" becomes "expo". Mode 2 opens the text as a URL, and mode 5
        // handles the mention tokens registered in bindPost. Other modes are ignored.
        postText.setClickListener(new MelvovioTextView.LinkClickListener() {
            @Override
            public void onClick(Context context, int mode, String data, int index, int type) {
                if (TextHelper.isBlank(data)) {
                    Toast.makeText(context, Localization.getLocalizedValue(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (mode) {
                    case 0: {
                        openSourceForPost(data.trim().substring(1));
                        break;
                    }
                    case 2: {
                        openUrlInBrowser(data);
                        break;
                    }
                    case 5: {
                        // The tapped match's index is passed where openSourceItem expects its
                        // second argument.
                        openSourceItem(data.trim(), index);
                        break;
                    }
                }
            }
        });

        // The explicit text colors below are set after the general styling, so they replace
        // whatever it applied to these views.
        ViewStyler.styleViews((ViewGroup) result);

        textColor = ThemeColors.getColor("textcolor");
        initialText.setTextColor(textColor);
        nameText.setTextColor(textColor);
        postText.setTextColor(textColor);
        initialLabel.setTextColor(textColor);
        replyCountText.setTextColor(textColor);
        timeText.setTextColor(textColor);
        commentsCountText.setTextColor(textColor);
        locationText.setTextColor(textColor);

        // bindPost sets this listener again once a post is shown.
        postImage.setOnClickListener(this);

        return result;
    }

    /**
     * Handles a tapped mention. For a post that came from Facebook or Twitter, the original post
     * opens instead, and only when the device is online. For any other source, the token is looked
     * up in the mentions map. A blank token or a negative second argument only shows an error
     * toast.
     */
    private void openSourceItem(String data, int type) {
        if (TextHelper.isBlank(data) || type < 0) {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        // post has been assigned by the time text can be tapped, because bindPost sets it before
        // it sets the post text.
        String sourceType = post.values.get("SourceType");
        if (TextHelper.isBlank(sourceType)) {
            openMention(data, type);
            return;
        }
        switch (sourceType) {
            case "facebook": {
                if (AppUtils.isOnline(getContext())) {
                    openFacebookPost(data);
                } else {
                    Toast.makeText(getContext(), Localization.getLocalizedValue(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case "twitter": {
                if (AppUtils.isOnline(getContext())) {
                    openTwitterPost(data);
                } else {
                    Toast.makeText(getContext(), Localization.getLocalizedValue(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                openMention(data, type);
                break;
            }
        }
    }

    /**
     * A token that is not in the map, or a map never built because the post had no mentions, gives
     * the error toast. When the user is logged out and the login mode is "loginenabled", the tap
     * is dropped with only a log entry.
     */
    private void openMention(String data, int type) {
        String resultId = null;
        if (null != mentions) {
            resultId = mentions.get(data);
        }
        if (TextHelper.isBlank(resultId)) {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        if (!LoginChecker.isLoggedIn(getContext()) && LoginChecker.getLoginMode(getContext()).equals("loginenabled")) {
            Log.i("TC: Leaderboard", "No permission for details");
            return;
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("id", resultId);
        FormNavigator.navigateToClassName(getActivity(), resultIntent, FormNavigator.ATTENDEE_DETAIL, Localization.getLocalizedValue(getActivity(), "attendee_title_detail"));
    }

    /**
     * Handles a tapped hashtag, which arrives with its leading character removed. A Facebook post
     * opens the post itself, a Twitter post opens the hashtag page on Twitter, and any other
     * source opens the in-app hashtag feed.
     */
    private void openSourceForPost(String data) {
        if (TextHelper.isBlank(data)) {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        if (!AppUtils.isOnline(getContext())) {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }
        String sourceType = post.values.get("SourceType");
        if (TextHelper.isBlank(sourceType)) {
            openHashtagFeed(data);
            return;
        }
        switch (sourceType) {
            case "facebook": {
                openFacebookPost(data);
                break;
            }
            case "twitter": {
                openTwitterHashtag(data);
                break;
            }
            default: {
                openHashtagFeed(data);
                break;
            }
        }
    }

    /**
     * The link is built only from the bound row's PostId. A blank id does nothing.
     */
    private void openFacebookPost(String source) {
        String rawFacebookId = post.values.get("PostId");
        if (!TextHelper.isBlank(rawFacebookId)) {
            // The post id has the form <page>_<post>
            openFacebookUrl(rawFacebookId.split("_"));
        }
    }

    /**
     * Needs at least two segments, and any beyond the second are ignored. For example, "123_456"
     * gives ".../123/posts/456". If the named package is installed, an intent aimed at it is tried
     * first. The browser is used when it is missing or no activity resolves the intent.
     */
    private void openFacebookUrl(String[] segments) {
        if (null != segments && 2 <= segments.length) {
            String fbUrl = String.format("https://www.facebook.com/%1$s/posts/%2$s", segments[0], segments[1]);
            if (isAppInstalled(getContext().getApplicationContext(), "com.facebook.katana")) {
                // The skip-next-logout flag is stored before the app is left for the other
                // package.
                PrefsHelper.LoginCredentialStore.setSkipNextLogout(getContext(), true);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.facebook.katana");
                intent.setData(Uri.parse(fbUrl));

                PackageManager manager = getContext().getPackageManager();
                if (null == manager.resolveActivity(intent, PackageManager.GET_META_DATA)) {
                    openUrlInBrowser(fbUrl);
                } else {
                    startActivity(intent);
                }
            } else {
                openUrlInBrowser(fbUrl);
            }
        }
    }

    /**
     * Uses the row's UserName and PostId. If either is blank, openTwitterStatus does nothing.
     */
    private void openTwitterPost(String source) {
        String tweetId = post.values.get("PostId");
        String username = post.values.get("UserName");
        openTwitterStatus(username, tweetId);
    }

    private void openTwitterStatus(String userName, String statusId) {
        if (!TextHelper.isBlank(userName) && !TextHelper.isBlank(statusId)) {
            // For example, user "acme" and status "99" give ".../acme/status/99".
            String twitterUrl = String.format("https://twitter.com/%1$s/status/%2$s", userName, statusId);
            if (isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
                PrefsHelper.LoginCredentialStore.setSkipNextLogout(getContext(), true);
                Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
                twitterIntent.setPackage("com.twitter.android");
                twitterIntent.setData(Uri.parse(twitterUrl));

                PackageManager manager = getContext().getPackageManager();
                if (null == manager.resolveActivity(twitterIntent, PackageManager.GET_META_DATA)) {
                    openUrlInBrowser(twitterUrl);
                } else {
                    startActivity(twitterIntent);
                }
            } else {
                openUrlInBrowser(twitterUrl);
            }
        }
    }

    /**
     * The hashtag is added to the path as given, without encoding. The app-then-browser fallback
     * is the same one used for posts.
     */
    private void openTwitterHashtag(String hashtag) {
        String twitterUrl = "https://twitter.com/hashtag/" + hashtag;
        if (isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
            PrefsHelper.LoginCredentialStore.setSkipNextLogout(getContext(), true);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.twitter.android");
            intent.setData(Uri.parse(twitterUrl));

            PackageManager manager = getContext().getPackageManager();
            if (null == manager.resolveActivity(intent, PackageManager.GET_META_DATA)) {
                openUrlInBrowser(twitterUrl);
            } else {
                startActivity(intent);
            }
        } else {
            openUrlInBrowser(twitterUrl);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
     * the assignment means the package was found.
     */
    private boolean isAppInstalled(Context context, String packageName) {
        boolean result = false;
        PackageManager manager = context.getPackageManager();
        try {
            int flags = PackageManager.GET_META_DATA;
            manager.getPackageInfo(packageName, flags);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Opens FeedContentFragment in a new activity and passes the hashtag as its extra data
     * together with the hashtag source type.
     */
    private void openHashtagFeed(String data) {
        Intent intent = new Intent();
        intent.putExtra("type", "KEY_SOURCE_HASHTAG");
        intent.putExtra("KEY_EXTRA_DATA", data);
        FormNavigator.navigateWithMode(getActivity(),intent,FeedContentFragment.class.getCanonicalName(),Localization.getLocalizedValue(getActivity(),"attendee_title_detail"), FormNavigator.NavigationMode.Activity,true);
    }

    /**
     * A blank URL or no network only shows a toast. Otherwise the trimmed text is handed to
     * IntentUtils.
     */
    private void openUrlInBrowser(String data) {

        if (TextHelper.isBlank(data)) {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        if (!AppUtils.isOnline(getContext())) {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }
        IntentUtils.openUrl((Fragment) this, data.trim());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (shareEnabled) {
            // Item id 77 must match the case in onOptionsItemSelected. The icon is tinted with the
            // navigation color so it shows up on the toolbar.
            MenuItem shareMenuItem = menu.add(Menu.NONE, 77, 0, Localization.getLocalizedValue(getActivity(), "session_action_filter"));
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            Drawable iconShare = ViewStyler.tintDrawable(getActivity(), R.drawable.ic_holo_share, ThemeColors.getColor("navigationColor"));
            shareMenuItem.setIcon(iconShare);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns the superclass result, so this method only adds side effects. A
        // share tap before the post has loaded is ignored, and a logged-out user is sent to login
        // first.
        switch (item.getItemId()) {
            case 77: {
                if (null == this.post) {
                    return super.onOptionsItemSelected(item);
                }
                if (!isLoggedIn()) {
                    openLogin();
                    return super.onOptionsItemSelected(item);
                } else {
                    sharePostWithPermission(this.post);
                    return super.onOptionsItemSelected(item);
                }
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.parseColor("#eeeeee"));
        int actionImageTint = ThemeColors.getColor("navbarColor");
        likedByText.setTextColor(actionImageTint);
        // Worked example: an overlay color of -1 stays -1 as the tint, and any other value is
        // replaced by the navbar color. bindPost applies the same rule to the post type icon.
        int tintLiked = ThemeColors.getColor("actionImageOverlayColor");
        // The navbar color is used whenever an overlay color is configured
        if (tintLiked != -1) {
            tintLiked = actionImageTint;
        }
        Drawable iconLiked = ViewStyler.tintDrawable(getContext(), R.drawable.liked, tintLiked);
        likeIcon.setImageDrawable(iconLiked);
        // A pull-to-refresh runs onRefresh, which reloads the post and the first page.
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onClick(View source) {
        // Dispatches taps for views whose listener bindPost, bindSocialButton or onCreateView set
        // to this fragment. Liking and replying need a logged-in user, and otherwise the login
        // screen opens instead.
        switch (source.getId()) {
            case R.id.ll_profile_picture:
                if (null != post) {
                    openSpeakerOrAttendee(post);
                }
                break;
            case R.id.tv_name:
                if (null != post) {
                    openSpeakerOrAttendee(post);
                }
                break;
            case R.id.iv_post_image:
                openPictureViewer(post);
                break;
            case R.id.ll_share:
                if (null != post) {
                    if (!isLoggedIn()) {
                        openLogin();
                    } else {
                        sharePostWithPermission(post);
                    }
                }
                break;
            case R.id.tv_like_detail:
                if (null != post) {
                    // Opens the list of users who liked the post, keyed by its PostId.
                    openLikedBy(post.values.get("PostId"));
                }
                break;
            case R.id.view_like:
                if (null != post) {
                    if (isLoggedIn()) {
                        likePost(post);
                    } else {
                        openLogin();
                    }
                }
                break;
            case R.id.view_reply:
                if (null != post) {
                    if (isLoggedIn()) {
                        openCommentScreen(post);
                    } else {
                        openLogin();
                    }
                }
                break;
            case R.id.view_on_social:
                openSourceForItem(post);
                break;
            default:
                break;
        }
    }

    /**
     * Reached only from the social button, which bindSocialButton shows for Facebook, Twitter and
     * Instagram posts. The empty argument has no effect because both openers use fields of the
     * bound row. Instagram posts do nothing.
     */
    private void openSourceForItem(DataRow post) {
        String sourceType = post.values.get("SourceType");
        switch (sourceType) {
            case "facebook": {
                openFacebookPost("");
                break;
            }
            case "twitter": {
                openTwitterPost("");
                break;
            }
            case "instagram": {
                break;
            }
        }
    }

    /**
     * When both name fields are blank, the user name is used as the first name. The full image URL
     * is added only for "picture" posts, so other posts show just the profile picture.
     */
    private void openPictureViewer(DataRow post) {
        AnalyticsTracker.instance.trackAction("showpicture", "post", postId);
        String userfirstname = post.values.get("FirstName");
        String userlastname = post.values.get("name");
        if (TextHelper.isBlank(userfirstname) && TextHelper.isBlank(userlastname)) {
            userfirstname = post.get("UserName", "");
        }
        String type = post.values.get("Type");
        String imageUrl = "";
        if (!TextHelper.isBlank(type) && "picture".equals(type)) {
            imageUrl = post.values.get("PostImage");
        }
        Intent intent = new Intent();
        intent.putExtra("KEY_FIRST_NAME", userfirstname);
        intent.putExtra("KEY_LAST_NAME", userlastname);
        intent.putExtra("KEY_PROFILE_URL", post.values.get("imageurl"));
        if (!TextHelper.isBlank(imageUrl)) {
            intent.putExtra("KEY_IMAGE_URL", imageUrl);
        }
        FormNavigator.navigateWithMode(getActivity(), intent, FormNavigator.PROFILE_PICTURE, " ", FormNavigator.NavigationMode.Activity, true);
    }

    /**
     * Only posts whose source is "speaker" or "attendee" and that have a non-blank RegistrantId
     * open a detail screen. Every other source ignores the tap.
     */
    private void openSpeakerOrAttendee(DataRow post) {
        String sourceType = post.values.get("SourceType");
        if (TextHelper.isBlank(sourceType)) {
            return;
        }
        String registrantId;
        switch (sourceType) {
            case "speaker":
            case "attendee": {
                registrantId = post.values.get("RegistrantId");
                if (!TextHelper.isBlank(registrantId)) {
                    openAttendeeDetail(registrantId);
                }
                break;
            }
        }
    }

    private void openAttendeeDetail(String registrantId) {
        Intent intent = new Intent();
        intent.putExtra("id", registrantId);
        FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.ATTENDEE_DETAIL, Localization.getLocalizedValue(getActivity(), "attendee_title_detail"));
    }

    /**
     * From API 23 on, sharing needs both storage permissions to be granted at run time. If either
     * is missing, the post is stored and a request with code 77 is made. Earlier versions share at
     * once.
     */
    private void sharePostWithPermission(DataRow post) {
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                pendingShareItem = post;
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 77);
            } else {
                sharePost(post);
            }
        } else {
            sharePost(post);
        }
    }

    /**
     * Only the first grant result is checked, which is the write permission in the order
     * requested. The pending post is cleared whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 77: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sharePost(pendingShareItem);
                }
                pendingShareItem = null;
                return;
            }
        }
    }

    /**
     * Any earlier share task is cancelled before a new one starts. The share link is formed from
     * the event id and the post's PostId. An image URL is passed only for "picture" posts, and an
     * empty string otherwise.
     */
    private void sharePost(DataRow post) {
        AnalyticsTracker.instance.trackAction("share", "post", postId);
        String type = post.values.get("Type");
        String imageUrl = "";
        if (!TextHelper.isBlank(type) && "picture".equals(type)) {
            imageUrl = post.values.get("PostImage");
        }
        if (null != shareTask) {
            shareTask.cancel(true);
            shareTask = null;
        }
        String shareUrlTemplate = ApiUrls.getCookieUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s");
        // The format has two placeholders, so the third argument is not used.
        String shareUrl = String.format(shareUrlTemplate, CurrentEvent.getInstance().getEventId(), post.get("PostId"), "");
        shareTask = new ShareUtils.ShareImageTask(this, shareUrl, postImageContainer, post);
        shareTask.execute(imageUrl);
    }

    private boolean isLoggedIn() {
        return LoginChecker.isLoggedIn(getContext());
    }

    /**
     * Started through the activity with request code 0. onActivityResult treats code 0 as a
     * possible comment result and acts only on the extras it expects.
     */
    private void openLogin() {
        Intent intent = Login.createIntent(getActivity());
        intent.putExtra("homebutton", true);
        intent.putExtra("restart", true);
        getActivity().startActivityForResult(intent, 0);
    }

    private void openCommentScreen(DataRow post) {
        String postId = post.values.get("PostId");
        String title = Localization.getLocalizedValue(getActivity(), "activityfeed_action_comment");
        openScreen(1, title, postId);
    }

    /**
     * Screen type 1 and the post id are passed to the comment screen, which opens in its own
     * activity.
     */
    private void openScreen(int type, String title, String postId) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", type);
        intent.putExtra("KEY_EXTRA_DATA", postId);
        FormNavigator.navigateWithMode(getActivity(), intent, FormNavigator.COMMENT_SCREEN, title, FormNavigator.NavigationMode.Activity, true);
    }

    /**
     * Needs a network connection. The repository toggles the like and calls back with the updated
     * post row as result and the like data as params. Like, LikeCount and LastLike are copied from
     * the second into the first, kept for the caller's result and shown again through bindLikes.
     */
    private void likePost(DataRow post) {
        if (!AppUtils.isOnline(getContext())) {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }

        ActivityFeedRepository.Callback callback = new ActivityFeedRepository.Callback() {
            @Override
            public void onResult(Object result, Object params) {
                // A callback that is missing either object, or that gets objects which are not
                // DataRow, leaves the screen unchanged.
                if (null == result || null == params) {
                    return;
                }
                DataRow updatePost = null;
                DataRow updateLike = null;
                if (result instanceof DataRow) {
                    updatePost = (DataRow) result;
                }
                if (params instanceof DataRow) {
                    updateLike = (DataRow) params;
                }
                if (null == updatePost || null == updateLike) {
                    return;
                }
                updatePost.values.put("Like", updateLike.values.get("Like"));
                updatePost.values.put("LikeCount", updateLike.values.get("LikeCount"));
                updatePost.values.put("LastLike", updateLike.values.get("LastLike"));
                likedByUser = updateLike.values.get("Like");
                newLikeCount = updateLike.values.get("LikeCount");
                bindLikes(updatePost);
            }
        };

        likeInBackground(getContext().getApplicationContext(), post, callback);
    }

    /**
     * Each tap starts its own thread, so the repository call runs off the caller's thread. The
     * application context is passed so the work does not hold the activity.
     */
    private void likeInBackground(final Context context, final DataRow post, final ActivityFeedRepository.Callback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ActivityFeedRepository activityFeedRepository = new ActivityFeedRepository();
                activityFeedRepository.togglePostLike(context, post, callback);
            }
        });
        thread.start();
    }

    /**
     * Type 1 and the post id open the liked-by list in its own activity.
     */
    private void openLikedBy(String postId) {
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        intent.putExtra("KEY_EXTRA_DATA", postId);
        FormNavigator.navigateWithMode(getActivity(), intent, FormNavigator.LIKED_BY_SCREEN, Localization.getLocalizedValue(getActivity(), "activityfeed_title_likedby"), FormNavigator.NavigationMode.Activity, true);
    }

    /**
     * Reloads the post details and the first page and clears old comments. The swipe spinner is
     * stopped right away instead of when the load finishes.
     */
    @Override
    public void onRefresh() {
        offset = 0;
        loadComments(true, true, this.offset);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * A null or empty page is ignored, so a reload that returns no comments leaves the previous
     * list in place. The first page creates the layout manager, the adapter and the scroll
     * listener once. Later pages only notify the existing adapter. Nested scrolling is off so the
     * list scrolls with the page around it.
     */
    private void showComments(List<DataRow> result, boolean clearOldData) {
        if (null == result || result.isEmpty()) {
            return;
        }
        commentsCountText.setVisibility(View.VISIBLE);
        if (null == this.comments) {
            this.comments = new ArrayList<>();
        }
        if (clearOldData) {
            this.comments.clear();
        }
        this.comments.addAll(result);

        if (null == commentAdapter) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            commentList.setLayoutManager(layoutManager);
            commentList.setNestedScrollingEnabled(false);
            commentAdapter = new CommentAdapter(this, textColor);
            commentList.setAdapter(commentAdapter);
            commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        loadMorePending = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (dy > 0) {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                        // Worked example: 6 children shown from position 14 of 20 items gives 6 +
                        // 14 = 20, which is at least 20, so after a drag the next page is
                        // requested at offset 20.
                        if (loadMorePending && (visibleItemCount + firstVisiblePosition) >= totalItemCount) {
                            loadMorePending = false;
                            loadMoreComments();
                        }
                    }
                }
            });
        } else {
            commentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the main thread from the task's progress update and does nothing once the view is
     * gone. Setting post first enables the click handlers and the text-link routing that read it.
     */
    private void bindPost(DataRow row) {
        if (null == row || null == getView()) {
            return;
        }

        getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);

        this.post = row;

        String firstname = row.values.get("FirstName");
        String lastname = row.values.get("name");

        String mentionsJson = row.values.get("Mentions");
        if (!TextHelper.isBlank(mentionsJson)) {
            try {
                JSONArray mentionsArray = new JSONArray(mentionsJson);
                int mentionsCount = mentionsArray.length();
                if (0 < mentionsCount) {
                    // Builds each token from the mention's names, joined with an underscore, and
                    // then turns spaces into underscores. For example, FirstName "Ann Marie" and
                    // name "Lee" give "@Ann_Marie_Lee", only "Ann" gives "@Ann", and only "Lee"
                    // gives "@Lee". Each token maps to the mention's id, and a repeated token
                    // keeps the last id. A JSON error leaves the entries added up to that point.
                    this.mentions = new HashMap<>(mentionsCount);
                    ArrayList<String> mentionNames = new ArrayList<>(mentionsCount);

                    for (int i = 0; i < mentionsCount; i++) {
                        JSONObject mentionObject = mentionsArray.getJSONObject(i);
                        StringBuilder mentionNameBuilder = new StringBuilder();
                        String mentionFirstname = mentionObject.optString("FirstName");
                        if (!TextHelper.isBlank(mentionFirstname)) {
                            mentionNameBuilder.append("@");
                            mentionNameBuilder.append(mentionFirstname);
                        }

                        String mentionUsername = mentionObject.optString("name");
                        if (!TextHelper.isBlank(mentionUsername)) {
                            if (TextHelper.isBlank(mentionNameBuilder.toString())) {
                                mentionNameBuilder.append("@");
                            } else {
                                mentionNameBuilder.append("_");
                            }
                            mentionNameBuilder.append(mentionUsername);
                        }
                        String mentionName = mentionNameBuilder.toString().replaceAll(" ", "_");
                        mentionNames.add(mentionName);
                        this.mentions.put(mentionName, mentionObject.optString("id"));
                    }
                    if (!mentionNames.isEmpty()) {
                        // Mode 5 and the custom pattern are set only when the array held entries,
                        // so posts without mentions do not match this mode.
                        postText.setModeType(5);
                        postText.setCustomPattern(mentionNames);
                    }

                }
            } catch (JSONException ex) {

            }
        }


        String imageUrl = row.values.get("imageurl");

        if (TextHelper.isBlank(imageUrl)) {
            profileImage.setVisibility(View.GONE);
            initialText.setVisibility(View.VISIBLE);
            // With no profile image, initials from the first name and the name are shown in its
            // place.
            initialText.setText(TextHelper.getInitials(new String[]{firstname, lastname}));
        } else {
            profileImage.setVisibility(View.VISIBLE);
            initialText.setVisibility(View.GONE);
            ImageUtil.loadWithPlaceholder(getContext(), profileImage, imageUrl, R.drawable.icon_exhibitors);
        }

        View ll_profile_picture = getView().findViewById(R.id.ll_profile_picture);
        ll_profile_picture.setOnClickListener(this);
        ll_profile_picture.setTag(row);
        // Shows "First Last". When both are blank, the user name is shown, and if that is also
        // blank, nothing is shown.
        StringBuilder nameBuilder = new StringBuilder();
        if (!TextHelper.isBlank(firstname)) {
            nameBuilder.append(firstname);
            nameBuilder.append(" ");
        }
        if (!TextHelper.isBlank(lastname)) {
            nameBuilder.append(lastname);
        }
        if (TextHelper.isBlank(nameBuilder.toString())) {
            String username = row.get("UserName", "");
            if (!TextHelper.isBlank(username)) {
                nameBuilder.append(username);
            }
        }
        nameText.setText(nameBuilder);
        nameText.setOnClickListener(this);
        nameText.setTag(row);

        String text = row.values.get("PostText");

        if (TextHelper.isBlank(text)) {
            postText.setVisibility(View.GONE);
        } else {
            postText.setVisibility(View.VISIBLE);
            try {
                // Post text is stored URL-encoded, for example "Hi%20all" becomes "Hi all".
                // URLDecoder also turns "+" into a space. If decoding fails, the raw text is
                // shown.
                text = URLDecoder.decode(text, "UTF-8");
            } catch (Exception ex) {

            }
            postText.setText(text);
        }

        String type = row.values.get("Type");
        String postImageUrl = "";
        if (!TextHelper.isBlank(type) && "picture".equals(type)) {
            postImageUrl = row.values.get("PostImage");
        }

        if (TextHelper.isBlank(postImageUrl)) {
            postImage.setVisibility(View.GONE);
        } else {
            // For example, a 1080 px wide screen at density 3 gives 1080 - 120 = 960, so portrait
            // and square images load cropped to 960 by 960.
            int cropWidth = getResources().getDisplayMetrics().widthPixels - ViewStyler.dp(40);
            postImage.setVisibility(View.VISIBLE);

            String strWidth = row.values.get("width");
            String strHeight = row.values.get("height");

            if (TextHelper.isBlank(strWidth) || TextHelper.isBlank(strHeight)) {
                ImageUtil.load(getContext(), postImage, postImageUrl);
            } else {
                // A failed parse leaves a zero on at least one side. If width fails, both sides
                // are 0. If height fails, the width is greater than 0. Either way, the image loads
                // uncropped.
                int width = 0, height = 0;
                try {
                    width = Integer.parseInt(strWidth);
                    height = Integer.parseInt(strHeight);
                } catch (NumberFormatException e) {
                    width = 0;
                }
                // Portrait and square images are cropped to a square of the available width
                if (0 == height && 0 == width) {
                    ImageUtil.load(getContext(), postImage, postImageUrl);
                } else if (width > height) {
                    ImageUtil.load(getContext(), postImage, postImageUrl);
                } else {
                    ImageUtil.loadCropped(getContext(), postImage, postImageUrl, cropWidth, cropWidth);
                }
            }
            postImage.setTag(row);
            postImage.setOnClickListener(this);
        }


        String location = row.get("Location", "");
        if (TextHelper.isBlank(location)) {
            locationText.setVisibility(View.GONE);
        } else {
            locationText.setVisibility(View.VISIBLE);
            locationText.setText(location);
        }

        // Like views are bound by the same method that refreshes them after a like toggle.
        bindLikes(row);

        String sourceType = row.values.get("SourceType");

        if (this.commentsDisabled) {
            replyView.setVisibility(View.GONE);
        } else {
            // A blank ReplyCount hides the reply button. Otherwise the raw count is shown, and the
            // button is clickable except for Facebook, Twitter and Instagram posts.
            String replyCount = row.values.get("ReplyCount");
            if (TextHelper.isBlank(replyCount)) {
                replyView.setVisibility(View.GONE);
            } else {
                replyView.setVisibility(View.VISIBLE);
                if (TextHelper.isBlank(sourceType)) {
                    replyView.setEnabled(true);
                    replyView.setOnClickListener(PostDetailFragment.this);
                } else {
                    // Replies to posts from social networks are not possible in the app
                    switch (sourceType) {
                        case "facebook":
                        case "twitter":
                        case "instagram": {
                            replyView.setEnabled(false);
                            replyView.setOnClickListener(null);
                            break;
                        }
                        default: {
                            replyView.setEnabled(true);
                            replyView.setOnClickListener(PostDetailFragment.this);
                            break;
                        }
                    }

                }
                replyView.setTag(row);
                int rc = 0;
                try {
                    rc = Integer.valueOf(replyCount);
                } catch (NumberFormatException e) {
                    rc = 0;
                }
                // The reply icon always stays dimmed, whatever the count.
                replyIcon.setAlpha(0.2f);
                replyCountText.setText(replyCount);
            }
        }

        // Shown only when the opener passed shareEnabled.
        if (this.shareEnabled) {
            shareView.setVisibility(View.VISIBLE);
            shareView.setTag(row);
            shareView.setOnClickListener(this);
        } else {
            shareView.setVisibility(View.GONE);
        }

        // The creation time is shown relative to now. A missing or unparseable timestamp hides it.
        String timeCreated = row.values.get("TimeStampCreated");
        if (!TextHelper.isBlank(timeCreated) && null != dateFormat) {
            try {
                Date postDate = dateFormat.parse(timeCreated);
                String formatted = TimeFormatter.formatRelative(getContext(), postDate.getTime());
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(formatted);
            } catch (ParseException ex) {
                timeText.setVisibility(View.GONE);
            }
        } else {
            timeText.setVisibility(View.GONE);
        }

        int navbarTint = ThemeColors.getColor("navbarColor");
        int actionImageTint = ThemeColors.getColor("actionImageOverlayColor");
        // The navbar color is used whenever an overlay color is configured
        if (actionImageTint != -1) {
            actionImageTint = navbarTint;
        }
        // Picks the source icon. Facebook, Twitter and Instagram posts also get the button that
        // opens the original post. Unknown or blank sources get the message icon.
        if (TextHelper.isBlank(sourceType)) {
            postTypeIcon.setImageDrawable(ViewStyler.tintDrawable(getContext(), R.drawable.icon_activity_message, actionImageTint));
        } else {
            switch (sourceType) {
                case "facebook": {
                    postTypeIcon.setImageDrawable(ViewStyler.tintDrawable(getContext(), R.drawable.icon_activity_facebook, actionImageTint));
                    bindSocialButton(sourceType);
                    break;
                }
                case "organizer": {
                    postTypeIcon.setImageDrawable(ViewStyler.tintDrawable(getContext(), R.drawable.icon_activity_news, actionImageTint));
                    break;
                }
                case "attendee": {
                    postTypeIcon.setImageDrawable(ViewStyler.tintDrawable(getContext(), R.drawable.ic_post_attendee, actionImageTint));
                    break;
                }
                case "speaker": {
                    postTypeIcon.setImageDrawable(ViewStyler.tintDrawable(getContext(), R.drawable.ic_post_speaker, actionImageTint));
                    break;
                }
                case "twitter": {
                    postTypeIcon.setImageDrawable(ViewStyler.tintDrawable(getContext(), R.drawable.icon_activity_twitter, actionImageTint));
                    bindSocialButton(sourceType);
                    break;
                }
                case "instagram": {
                    postTypeIcon.setImageDrawable(ViewStyler.tintDrawable(getContext(), R.drawable.icon_activity_instagram, actionImageTint));
                    bindSocialButton(sourceType);
                    break;
                }
                default: {
                    postTypeIcon.setImageDrawable(ViewStyler.tintDrawable(getContext(), R.drawable.icon_activity_message, actionImageTint));
                    break;
                }
            }
        }
    }

    /**
     * Shows and styles the open-on-network button. The source name is first mapped to an index. A
     * name outside the three known ones would leave the button visible but unstyled. The local
     * nameText hides the field of the same name.
     */
    private void bindSocialButton(String sourceType) {
        if (null != getView()) {
            View view = getView().findViewById(R.id.view_on_social);
            view.setVisibility(View.VISIBLE);
            TextView nameText = (TextView) view.findViewById(R.id.tv_social);
            ImageView icon = (ImageView) view.findViewById(R.id.iv_social);
            view.setOnClickListener(this);
            // 0 = facebook, 1 = twitter, 2 = instagram
            int sourceTypeValue = -1;
            switch (sourceType) {
                case "facebook": {
                    sourceTypeValue = 0;
                    break;
                }
                case "twitter": {
                    sourceTypeValue = 1;
                    break;
                }
                case "instagram": {
                    sourceTypeValue = 2;
                    break;
                }
            }
            switch (sourceTypeValue) {
                case 0: {
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.facebook));
                    nameText.setText(Localization.getLocalizedValue(getActivity(), "news_action_open_facebook"));
                    icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_share_facebook));
                    break;
                }
                case 1: {
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.twitter));
                    nameText.setText(Localization.getLocalizedValue(getActivity(), "news_action_open_twitter"));
                    icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_share_twitter));
                    break;
                }
                case 2: {
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.instagram));
                    nameText.setText(Localization.getLocalizedValue(getActivity(), "news_action_open_instagram"));
                    icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_share_instagram));
                    break;
                }
            }
        }
    }

    /**
     * Called from bindPost and from the like callback. A blank LikeCount hides both the like
     * button and the liked-by line. Facebook, Twitter and Instagram posts show the count but
     * cannot be liked.
     */
    private void bindLikes(DataRow row) {
        String sourceType = row.values.get("SourceType");
        if (this.likesDisabled) {
            likeView.setVisibility(View.GONE);
        } else {
            String likeCount = row.values.get("LikeCount");
            String sourceTypeForPost = sourceType;
            if (TextHelper.isBlank(likeCount)) {
                likeView.setVisibility(View.GONE);
            } else {
                likeView.setVisibility(View.VISIBLE);
                if (TextHelper.isBlank(sourceTypeForPost)) {
                    likeView.setEnabled(true);
                    likeView.setOnClickListener(PostDetailFragment.this);
                } else {
                    // Posts from social networks cannot be liked in the app
                    switch (sourceTypeForPost) {
                        case "facebook":
                        case "twitter":
                        case "instagram": {
                            likeView.setEnabled(false);
                            likeView.setOnClickListener(null);
                            break;
                        }
                        default: {
                            likeView.setEnabled(true);
                            likeView.setOnClickListener(PostDetailFragment.this);
                            break;
                        }
                    }
                }
                likeView.setTag(row);
                initialLabel.setText(likeCount);
            }
            // Like "0" or a blank count dims the icon and Like "1" shows it fully. Any other value
            // leaves the earlier alpha unchanged.
            String likedByUser = row.values.get("Like");
            if (TextHelper.isBlank(likeCount) || "0".equals(likedByUser)) {
                likeButtonIcon.setAlpha(0.2f);
            } else if ("1".equals(likedByUser)) {
                likeButtonIcon.setAlpha(1.0f);
            }

            if (null != getView()) {
                if (TextHelper.isBlank(likeCount)) {
                    getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
                } else {
                    String lastLike = row.values.get("LastLike");
                    int likeCountInt = 0;
                    try {
                        likeCountInt = Integer.valueOf(likeCount);
                    } catch (NumberFormatException ex) {
                        likeCountInt = 0;
                    }
                    // Worked example: LastLike "Ann" with count 3 gives "Ann", then the localized
                    // "and", then "2", then the localized "others". With count 1, only "Ann" is
                    // shown. A count that is not a number, or a blank LastLike, hides the line.
                    if (0 < likeCountInt && !TextHelper.isBlank(lastLike)) {
                        getView().findViewById(R.id.view_detail).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.view_detail_separator).setVisibility(View.VISIBLE);
                        StringBuilder formattedLike = new StringBuilder();
                        formattedLike.append(lastLike);
                        if (0 < likeCountInt - 1) {
                            formattedLike.append(" ");
                            formattedLike.append(Localization.getLocalizedValue(getActivity(), "activityfeed_label_and"));
                            formattedLike.append(" ");
                            formattedLike.append(likeCountInt - 1);
                            formattedLike.append(" ");
                            formattedLike.append(Localization.getLocalizedValue(getActivity(), "activityfeed_label_others"));
                        }
                        likedByText.setText(formattedLike.toString());
                        likedByText.setOnClickListener(PostDetailFragment.this);
                    } else {
                        getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                        getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Uses the current comment count as the next offset, so 20 loaded comments ask for offset 20.
     * It asks for neither post details nor clearing. Nothing happens before the first page has
     * arrived.
     */
    private void loadMoreComments() {
        if (null != comments) {
            this.offset = comments.size();
            loadComments(false, false, this.offset);
        }
    }

    /**
     * Cancelling the load and dropping the list make the adapter report zero items if it is still
     * asked.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != loadTask) {
            loadTask.cancel(true);
            loadTask = null;
        }
        comments = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the login screen started by openLogin. Only an OK result whose
        // type is "KEY_COMMENT_SUCCESS" and that carries a post id adds the new reply to this
        // screen.
        switch (requestCode) {
            case 0: {
                if (Activity.RESULT_OK == resultCode && null != data) {
                    String requestType = data.getStringExtra("type");
                    String postId = data.getStringExtra("KEY_EXTRA_DATA");
                    if (!TextHelper.isBlank(requestType) && !TextHelper.isBlank(postId) && "KEY_COMMENT_SUCCESS".equals(requestType)) {
                        addReply(postId);
                    }
                }
                break;
            }
        }
    }

    /**
     * Adds one to the stored reply count, so "4" becomes "5". It then looks up the new comment by
     * id and appends it without clearing, and records the new count for the caller. A blank or
     * non-numeric count changes nothing.
     */
    private void addReply(String postId) {
        if (null != post) {
            String replyCount = post.values.get("ReplyCount");
            if (!TextHelper.isBlank(replyCount)) {
                try {
                    int rc = Integer.parseInt(replyCount);
                    rc++;
                    post.values.put("ReplyCount", String.valueOf(rc));
                    replyCountText.setText(String.valueOf(rc));
                    replyIcon.setAlpha(0.2f);
                    DataRow result = new ActivityFeedRepository().findPostById(postId);
                    List<DataRow> resultList = new ArrayList<>();
                    resultList.add(result);
                    showComments(resultList, false);
                    this.newCommentCount = post.values.get("ReplyCount");
                } catch (NumberFormatException ex) {

                }
            }
        }
    }

    // Hands changed like and comment data back to the calling screen
    @Override
    public boolean shouldHideTitle() {
        // The result is set only when a like or a comment changed something here. Only the values
        // that are set go into the intent.
        if (!TextHelper.isBlank(this.newLikeCount) || !TextHelper.isBlank(this.newCommentCount) || !TextHelper.isBlank(this.likedByUser)) {
            Intent data = new Intent();
            data.putExtra("type", "KEY_UPDATE_POST");
            if (!TextHelper.isBlank(this.newLikeCount)) {
                data.putExtra("KEY_LIKE_COUNT", this.newLikeCount);
            }
            if (!TextHelper.isBlank(this.newCommentCount)) {
                data.putExtra("KEY_COMMENT_COUNT", this.newCommentCount);
            }
            if (!TextHelper.isBlank(this.likedByUser)) {
                data.putExtra("KEY_POST_LIKED_BY_USER", this.likedByUser);
            }

            getActivity().setResult(Activity.RESULT_OK, data);
        }
        return super.shouldHideTitle();
    }

    /**
     * Runs one load for a single offset. The fragment is held weakly, so a destroyed fragment ends
     * the work early or drops the UI update. loadComments says whether post details are fetched
     * first and whether the result replaces the current comments.
     */
    private static class CommentLoadTask extends AsyncTask<String, DataRow, List<DataRow>> {
        private WeakReference<PostDetailFragment> fragmentRef;
        private boolean loadComments;
        private int page;

        private CommentLoadTask(PostDetailFragment fragment, boolean loadComments, int page) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.loadComments = loadComments;
            this.page = page;
        }

        @Override
        protected List<DataRow> doInBackground(String... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onCancelled(List<DataRow> result) {
            showCancelled(result);
        }

        @Override
        protected void onPostExecute(List<DataRow> result) {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(DataRow... result) {
            showProgress(result);
        }


        /**
         * Runs off the main thread. The settings row is read first and its flags are written onto
         * the fragment before the details are published, so bindPost hides likes or replies as
         * configured. Missing settings default to "0", which leaves them enabled. A task cancelled
         * after the details step skips the comment fetch and returns null.
         */
        protected List<DataRow> loadInBackground(String... params) {
            if (null == fragmentRef.get()) {
                return null;
            }

            DataRow activityFeedSettings = DatabaseHelper.queryFirst("activityfeedsettings", "eventid", CurrentEvent.getInstance().getEventId());
            String disableLikes = activityFeedSettings.get("disable_likes", "0");
            fragmentRef.get().likesDisabled = "1".equals(disableLikes);
            String disableComments = activityFeedSettings.get("disable_comments", "0");
            fragmentRef.get().commentsDisabled = "1".equals(disableComments);

            if (loadComments) {
                DataRow postDetails = new ActivityFeedRepository().fetchPostDetails(fragmentRef.get().getContext().getApplicationContext(),params[0]);
                publishProgress(postDetails);
            }

            if (isCancelled()) {
                return null;
            }

            // The page offset is sent as text. For example, page 20 becomes "20".
            return new ActivityFeedRepository().fetchPostComments(fragmentRef.get().getContext().getApplicationContext(), params[0], String.valueOf(page));
        }


        /**
         * Binds the details on the main thread. A missing fragment or a null details row is only
         * logged.
         */
        protected void showProgress(DataRow... result) {
            super.onProgressUpdate(result);
            if (null == fragmentRef.get() || null == result[0]) {
                AppConfig.Logger.logTagged("TC: ActivityFeedFragment", "Post Details UI Or Details not available");
                return;
            }

            fragmentRef.get().bindPost(result[0]);
        }

        /**
         * Runs on the main thread after a load that was not cancelled.
         */
        protected void showResult(List<DataRow> result) {
            super.onPostExecute(result);
            if (null == fragmentRef.get()) {

                AppConfig.Logger.logTagged("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }

            // Every finished load goes through showComments, clearing old data only when post
            // details were loaded too. A cancelled task clears as well, and its null result is
            // ignored there.
            fragmentRef.get().showComments(result, loadComments);
        }

        /**
         * A cancelled result is passed on with clearing turned on. A null result is dropped by
         * showComments.
         */
        protected void showCancelled(List<DataRow> result) {
            super.onCancelled(result);
            if (null == fragmentRef.get()) {
                AppConfig.Logger.logTagged("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }

            fragmentRef.get().showComments(result, true);
        }

        /**
         * loadComments compares this offset with a new request to decide whether the running task
         * can be reused.
         */
        public int getPage() {
            return page;
        }
    }

    /**
     * Reads the fragment's comments list directly through a weak reference, so adding to that list
     * and notifying the adapter are enough to refresh the rows. It reports zero items once the
     * fragment or the list is gone.
     */
    private static class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        private WeakReference<PostDetailFragment> fragmentRef;
        private int textColor;

        private CommentAdapter(PostDetailFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        public CommentViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_post_comment_item, parent, false);
            return new CommentViewHolder(row, this.textColor);
        }

        @Override
        public void onBindViewHolder(PostDetailFragment.CommentViewHolder holder, int position) {
            bindCommentHolder(holder, position);
        }

        @Override
        public PostDetailFragment.CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        /**
         * Fills one row from the comment at this position. Names fall back to the user name, as
         * they do for the post. Text is URL-decoded. The timestamp is first shown raw and then
         * replaced by a relative time, or hidden when it cannot be parsed.
         */
        public void bindCommentHolder(CommentViewHolder holder, int position) {
            if (null == fragmentRef.get()) {
                return;
            }
            DataRow commentObject = fragmentRef.get().comments.get(position);

            String firstName = commentObject.values.get("FirstName");
            String lastName = commentObject.values.get("name");

            String imageUrl = commentObject.values.get("imageurl");

            if (TextHelper.isBlank(imageUrl)) {
                holder.avatar.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                holder.initialText.setText(TextHelper.getInitials(new String[]{firstName, lastName}));
            } else {
                holder.avatar.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                if (null != fragmentRef.get()) {
                    ImageUtil.loadWithPlaceholder(fragmentRef.get().getContext(), holder.avatar, imageUrl, R.drawable.icon_exhibitors);
                }
            }

            StringBuilder nameBuilder = new StringBuilder();
            if (!TextHelper.isBlank(firstName)) {
                nameBuilder.append(firstName);
                nameBuilder.append(" ");
            }
            if (!TextHelper.isBlank(lastName)) {
                nameBuilder.append(lastName);
            }
            if (TextHelper.isBlank(nameBuilder.toString())) {
                String username = commentObject.get("UserName", "");
                if (!TextHelper.isBlank(username)) {
                    nameBuilder.append(username);
                }
            }
            holder.nameText.setText(nameBuilder);

            String text = commentObject.values.get("PostText");

            if (TextHelper.isBlank(text)) {
                holder.commentText.setVisibility(View.GONE);
            } else {
                holder.commentText.setVisibility(View.VISIBLE);
                try {
                    text = URLDecoder.decode(text, "UTF-8");
                } catch (Exception ex) {

                }
                holder.commentText.setText(text);
            }

            String timeStamp = commentObject.values.get("TimeStampCreated");
            if (TextHelper.isBlank(timeStamp)) {
                holder.timeText.setVisibility(View.GONE);
            } else {
                holder.timeText.setVisibility(View.VISIBLE);
                // This raw text remains only if the fragment has been released, because parsing
                // needs its date format.
                holder.timeText.setText(timeStamp);

                if (null != fragmentRef.get()) {
                    try {
                        Date commentDate = fragmentRef.get().dateFormat.parse(timeStamp);
                        String formatted = TimeFormatter.formatRelative(fragmentRef.get().getContext(), commentDate.getTime());
                        holder.timeText.setVisibility(View.VISIBLE);
                        holder.timeText.setText(formatted);
                    } catch (ParseException ex) {
                        holder.timeText.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return (null != fragmentRef.get() && null != fragmentRef.get().comments) ? fragmentRef.get().comments.size() : 0;
        }
    }

    /**
     * Looks up the row's views once. The shared styling is applied before the theme text color, so
     * the color set afterwards replaces any color the styling gave these views.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView avatar;
        private TextView initialText;
        private TextView nameText;
        private TextView commentText;
        private TextView timeText;

        public CommentViewHolder(View itemView, int textColor) {
            super(itemView);
            this.timeText = (TextView) itemView.findViewById(R.id.tv_comment_time);
            this.avatar = (RoundedImageView) itemView.findViewById(R.id.iv_comment_user_profile_picture);
            this.initialText = (TextView) itemView.findViewById(R.id.tv_comment_user_initial);
            this.nameText = (TextView) itemView.findViewById(R.id.tv_comment_user_name);
            this.commentText = (TextView) itemView.findViewById(R.id.tv_comment);

            ViewStyler.styleViews((ViewGroup) itemView);
            timeText.setTextColor(textColor);
            initialText.setTextColor(textColor);
            nameText.setTextColor(textColor);
            commentText.setTextColor(textColor);
        }
    }
}
