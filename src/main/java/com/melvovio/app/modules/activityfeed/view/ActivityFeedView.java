/*
 * Shows a feed of posts read from the local "posts" table, scoped to an event, a session, or the
 * replies to one parent post. When comments are enabled, a compose row comes first. setup reads
 * the event's feed settings and builds the list right away from the database. startLoading asks
 * FeedRequests to refresh the posts, and for the top-level event feed also social media, and the
 * list is rebuilt once the needed responses succeed. Tapping a row opens the post detail, an
 * external social link, the compose screen or login. Like and share buttons go through
 * ActionClickListener, which requires a logged-in user.
 */
package com.melvovio.app.modules.activityfeed.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.modules.activityfeed.api.FeedRequests;
import com.melvovio.app.modules.activityfeed.api.FeedRequests.FeedListener;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.locale.Localization;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The list holds a mix of two kinds of item: plain Object placeholders for the compose row and
 * DataRow posts. Both the adapter and the click handler branch on that type, and the view acts as
 * its own item-click listener.
 */
public class ActivityFeedView extends ListView implements AdapterView.OnItemClickListener{

    private FragmentActivity activity;
    /**
     * Which of sessionId and parentPostId is non-null picks the feed scope. parentPostId is
     * checked first, then sessionId; if both are null, the event-wide feed is shown.
     */
    private String eventId, sessionId, parentPostId, serverUrl;
    private FeedAdapter adapter;
    /**
     * Parses the stored timestampcreated strings in the "yyyy-MM-dd HH:mm:ss" form as GMT before
     * they are formatted for display.
     */
    private SimpleDateFormat timestampFormat;
    private View headerView;
    /**
     * The three enable flags start true and are overwritten in setup. listLoaded and
     * settingsLoaded gate the combined refresh that startLoading begins for the event-level feed.
     */
    private boolean likesEnabled = true, commentsEnabled = true, socialFeedsEnabled = true, listLoaded, settingsLoaded, shareEnabled = false;
    /**
     * Kept in a field so the like request's callbacks can dismiss the dialog that toggleLike
     * showed.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only by the FeedCallback constructor; loadFeed calls it after every rebuild.
     */
    private FeedCallback callback;

    /**
     * Notified each time loadFeed has applied items to the adapter, including the first build,
     * which runs synchronously inside setup.
     */
    public interface FeedCallback {
        void onFeedLoaded();
    }

    /**
     * The layout-inflation constructors do not call setup. A caller must call setup before the
     * view is used, because loadFeed and the click handling read activity and the scope ids.
     */
    public ActivityFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityFeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The header view is stored by setup and attached by the first loadFeed call, before the
     * adapter is set.
     */
    public ActivityFeedView(FragmentActivity _activity, String eventId, String sessionId, String parentPostId, View headerView) {
        super(_activity);
        setup(_activity, eventId, sessionId, parentPostId, headerView);
    }

    /**
     * The callback is assigned before setup because setup ends in loadFeed, which already invokes
     * it.
     */
    public ActivityFeedView(FragmentActivity _activity, String eventId, String sessionId, String parentPostId, FeedCallback callback) {
        super(_activity);
        this.callback = callback;
        setup(_activity, eventId, sessionId, parentPostId);
    }

    public void setup(FragmentActivity _activity, String eventId, String sessionId, String parentPostId) {
        setup(_activity, eventId, sessionId, parentPostId, null);
    }

    /**
     * The feed settings must be read before loadFeed runs, since they decide whether the compose
     * row appears and which query is used.
     */
    public void setup(FragmentActivity _activity, String eventId, String sessionId, String parentPostId, View headerView) {

        activity = _activity;
        setDividerHeight(HtmlText.dpToPx(0, activity));
        setOnItemClickListener(this);

        this.eventId = eventId;
        this.sessionId = sessionId;
        this.parentPostId = parentPostId;
        this.headerView = headerView;
        this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The server URL is looked up with CurrentEvent's event id, not with the eventId argument.
        serverUrl = DeviceUtils.getServerUrl(activity, CurrentEvent.getInstance().getEventId());

        // Each disable_ column counts as "enabled" when it is stored as "0" or falls back to the
        // "0" default. Any other value disables the feature; for example, disable_likes "1" makes
        // likesEnabled false.
        DataRow feedsettings = DatabaseHelper.queryFirst("activityfeedsettings", "eventid", eventId);
        likesEnabled = feedsettings.getStringOrDefault("disable_likes", "0").equals("0");
        commentsEnabled = feedsettings.getStringOrDefault("disable_comments", "0").equals("0");
        socialFeedsEnabled = feedsettings.getStringOrDefault("disable_socialfeeds", "0").equals("0");
        shareEnabled = LauncherHelper.isSocialShareEnabled("94", CurrentEvent.getInstance().getEventId());

        // The first build uses only rows already cached locally. Fresh data comes only when
        // startLoading is called separately.
        loadFeed();
    }

    /**
     * Both flags are reset so that a combined refresh waits for two fresh successful responses,
     * not for results left over from an earlier load.
     */
    public void startLoading() {
        listLoaded = false;
        settingsLoaded = false;
        FeedRequests.loadPosts(activity, feedListener, eventId, sessionId, parentPostId);
        // This condition matches the one in feedListener. If the two diverged, feedListener would
        // wait for a social-media response that was never requested.
        if(sessionId == null && parentPostId == null && socialFeedsEnabled)
            FeedRequests.loadSocialMedia(activity, settingsListener, eventId);
    }

    /**
     * The list is rebuilt only when both halves have succeeded. For example, if posts return
     * first, listLoaded is true and settingsLoaded is false, so nothing happens; when the social
     * response arrives, both are true and loadFeed runs once.
     */
    private void refreshIfReady() {
        if(listLoaded && settingsLoaded) {
            loadFeed();
        }
    }

    /**
     * In the event-level social mode, success only marks the posts half done; in any other scope
     * it rebuilds at once. onFailure does nothing, so the list keeps its current rows.
     */
    private FeedListener feedListener = new FeedListener() {
        @Override
        public void onSuccess() {
            if (sessionId == null && parentPostId == null && socialFeedsEnabled) {
                listLoaded = true;
                refreshIfReady();
            } else {
                loadFeed();
            }
        }

        @Override
        public void onFailure() {
        }
    };

    /**
     * Passed to loadSocialMedia, so its success marks the social-media half of the combined
     * refresh as done.
     */
    private FeedListener settingsListener = new FeedListener() {
        @Override
        public void onSuccess() {
            settingsLoaded = true;
            refreshIfReady();
        }

        @Override
        public void onFailure() {
        }
    };

    // Doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSql(String value) {
        // For example, "O'Hara" becomes "O''Hara". A null input stays null, and String.format then
        // writes the text null into the query.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a fresh list on each call, with the compose placeholder first and then matching posts
     * ordered newest first by DATETIME(timestampcreated).
     */
    private void loadFeed() {
        ArrayList<Object> items = new ArrayList<Object>();

        if (commentsEnabled) {
            // Any non-DataRow item is treated by getView and onItemClick as the compose row.
            items.add(new Object());
        }
        if(parentPostId != null) {
            // Reply scope: every post whose parentpostid equals the given parent id.
            items.addAll(DatabaseHelper.queryAllOrdered("posts", "parentpostid", parentPostId, "DATETIME(timestampcreated) DESC"));
        } else if(sessionId != null) {
            // Session scope: top-level posts of the session. A missing parent may be stored as SQL
            // NULL or as the literal text 'null', so both are matched.
            items.addAll(
                    DatabaseHelper.queryRaw(String.format(
                            "SELECT * FROM posts " +
                            "WHERE sessionid == '%1$s' AND (parentpostid == 'null' OR parentpostid IS NULL) " +
                            "ORDER BY DATETIME(timestampcreated) DESC",
                            escapeSql(sessionId))));
        } else if (socialFeedsEnabled) {
            // Event scope with social feeds on: posts with no session and no parent, from any
            // source.
            items.addAll(DatabaseHelper.queryRaw(String.format(
                            "SELECT * FROM posts " +
                            "WHERE eventid == '%1$s' AND (sessionid == 'null' OR sessionid IS NULL) AND (parentpostid == 'null' OR parentpostid IS NULL) " +
                            "ORDER BY DATETIME(timestampcreated) DESC",
                            escapeSql(eventId))));
        } else {
            // Event scope with social feeds off: the same filter plus source 'activityfeed', so
            // cached twitter, facebook and instagram rows are hidden.
            items.addAll(
                    DatabaseHelper.queryRaw(String.format(
                    "SELECT * FROM posts " +
                    "WHERE eventid == '%1$s' AND (sessionid == 'null' OR sessionid IS NULL) AND (parentpostid == 'null' OR parentpostid IS NULL) AND source== 'activityfeed' " +
                    "ORDER BY DATETIME(timestampcreated) DESC",
                    escapeSql(eventId))));
        }

        // The header is added before setAdapter, which older ListView versions require, and only
        // on the first call, so it is never attached twice.
        if(adapter == null) {
            if(headerView != null) {
                addHeaderView(headerView);
            }
            adapter = new FeedAdapter(getContext(), items, shareEnabled);
            setAdapter(adapter);
        } else {
            // The adapter reads its own items field, so swapping that list and notifying is what
            // refreshes the rows.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }

        if (callback != null) {
            callback.onFeedLoaded();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition accounts for the header offset. The header's data item is null, and
        // null matches neither instanceof branch, so tapping the header does nothing.
        Object item = parent.getItemAtPosition(position);

        if(item instanceof DataRow) {
            final DataRow d = (DataRow) item;

            // An own-feed post opens the detail screen with this post's id as parentpostid, so
            // that screen lists its replies.
            if(d.getString("source").equals("activityfeed")) {
                Intent i = new Intent();
                i.putExtra("eventid", d.getString("eventid"));
                i.putExtra("parentpostid", d.getString("postid"));
                i.putExtra("shareEnabled", shareEnabled);
                FormNavigator.navigateToClassName(activity, i, FormNavigator.SOCIAL_DETAIL_CLASS, Localization.getLocalizedValue(activity, "activityfeed_title_detail"));
            } else if(d.getString("source").equals("twitter")) {
                // Both branches open the same status URL built from username and postid. The first
                // pins the intent to the Twitter app when it is installed.
                if(isPackageInstalled("com.twitter.android", activity)) {
                    // Sets the store's skip-next-logout flag before handing off to an outside
                    // viewer; every social branch does this before starting its activity.
                    PrefsHelper.LoginCredentialStore.setSkipNextLogout(activity, true);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setPackage("com.twitter.android");
                    i.setData(Uri.parse(String.format("https://twitter.com/%1$s/status/%2$s", d.getString("username"), d.getString("postid"))));
                    activity.startActivity(i);
                } else {
                    PrefsHelper.LoginCredentialStore.setSkipNextLogout(activity, true);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(String.format("https://twitter.com/%1$s/status/%2$s", d.getString("username"), d.getString("postid"))));
                    activity.startActivity(i);
                }
            } else if(d.getString("source").equals("facebook")) {
                // The postid is expected as two parts joined by an underscore. For example,
                // "111_222" gives split[0] "111" and split[1] "222". An id without an underscore
                // opens nothing.
                String[] split = d.getString("postid").split("_");
                if(split.length > 1) {
                    PrefsHelper.LoginCredentialStore.setSkipNextLogout(activity, true);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(String.format("https://www.facebook.com/%1$s/posts/%2$s", split[0], split[1])));
                    activity.startActivity(i);
                }
            } else if(d.getString("source").equals("instagram")) {
                PrefsHelper.LoginCredentialStore.setSkipNextLogout(activity, true);
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Instagram posts open the stored url as given.
                i.setData(Uri.parse(d.getString("url")));
                activity.startActivity(i);
            }
        } else if(item instanceof Object) {

            // Compose row: a logged-in user goes to the compose screen with the same event,
            // session and parent scope; anyone else is sent to login.
            if(LoginChecker.isLoggedIn(activity)) {
                Intent i = new Intent();
                i.putExtra("eventid", eventId);
                i.putExtra("sessionid", sessionId);
                i.putExtra("parentpostid", parentPostId);
                i.putExtra("adjustResize", true);
                FormNavigator.navigateToClassName(activity, i, FormNavigator.FEED_CLASS, "");
            } else {
                openLogin();
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * is turned into false.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts Login for a result with request code 0, passing the homebutton and restart extras.
     */
    private void openLogin() {
        Intent i = Login.createIntent(activity);
        i.putExtra("homebutton", true);
        i.putExtra("restart", true);
        activity.startActivityForResult(i, 0);
    }

    /**
     * Keeps its own items list and overrides getCount and getItem to read from it. setItems
     * followed by notifyDataSetChanged is the way content changes; ArrayAdapter's own add and
     * clear work on a separate list that these overrides do not read.
     */
    private class FeedAdapter extends ArrayAdapter<Object> {

        private ArrayList<Object> items = new ArrayList<Object>();
        private LayoutInflater inflater;
        private ImageLoader imageLoader;
        private SimpleDateFormat dateFormat;
        /**
         * Tinted once in the constructor and reused by every row.
         */
        private Drawable likeIcon, likedIcon, commentIcon, shareIcon, likeGreyIcon, likedGreyIcon, commentGreyIcon, activityIcon, twitterIcon, facebookIcon, instagramIcon;
        /**
         * avatarSize (160 dp in pixels) is the target size passed when loading post pictures in
         * getView. placeholderRes 0 is passed with it.
         */
        private int avatarSize, placeholderRes;
        private boolean showShare;

        public FeedAdapter(Context context, List<Object> objects, boolean _showShare) {
            super(context, 0, objects);

            // Copies the given list into this adapter's own list.
            items.addAll(objects);
            inflater = LayoutInflater.from(context);
            imageLoader = new ImageLoader(context);
            dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            likeIcon = ViewStyler.loadTintedDrawable(context, R.drawable.likes, ThemeColors.getThemeColor("actionImageOverlayColor"));
            likedIcon = ViewStyler.loadTintedDrawable(context, R.drawable.liked, ThemeColors.getThemeColor("actionImageOverlayColor"));
            commentIcon = ViewStyler.loadTintedDrawable(context, R.drawable.comments, ThemeColors.getThemeColor("actionImageOverlayColor"));
            shareIcon = ViewStyler.loadTintedDrawable(context, R.drawable.icon_share_big, ThemeColors.getThemeColor("actionImageOverlayColor"));
            likeGreyIcon = ViewStyler.loadTintedDrawable(context, R.drawable.likes_grey, Color.parseColor("#E6E6E6"));
            likedGreyIcon = ViewStyler.loadTintedDrawable(context, R.drawable.liked_grey, Color.parseColor("#E6E6E6"));
            commentGreyIcon = ViewStyler.loadTintedDrawable(context, R.drawable.comments_grey, Color.parseColor("#E6E6E6"));
            // The source icons use actionImageOverlayColor when it is exactly white; otherwise
            // they use navbarColor.
            if (ThemeColors.getThemeColor("actionImageOverlayColor") == Color.WHITE) {
                activityIcon = ViewStyler.loadTintedDrawable(context, R.drawable.icon_activity_message, ThemeColors.getThemeColor("actionImageOverlayColor"));
            } else {
                activityIcon = ViewStyler.loadTintedDrawable(context, R.drawable.icon_activity_message, ThemeColors.getThemeColor("navbarColor"));
            }
            if (ThemeColors.getThemeColor("actionImageOverlayColor") == Color.WHITE) {
                twitterIcon = ViewStyler.loadTintedDrawable(context, R.drawable.icon_activity_twitter, ThemeColors.getThemeColor("actionImageOverlayColor"));
            } else {
                twitterIcon = ViewStyler.loadTintedDrawable(context, R.drawable.icon_activity_twitter, ThemeColors.getThemeColor("navbarColor"));
            }
            if (ThemeColors.getThemeColor("actionImageOverlayColor") == Color.WHITE) {
                facebookIcon = ViewStyler.loadTintedDrawable(context, R.drawable.icon_activity_facebook, ThemeColors.getThemeColor("actionImageOverlayColor"));
            } else {
                facebookIcon = ViewStyler.loadTintedDrawable(context, R.drawable.icon_activity_facebook, ThemeColors.getThemeColor("navbarColor"));
            }
            if (ThemeColors.getThemeColor("actionImageOverlayColor") == Color.WHITE) {
                instagramIcon = ViewStyler.loadTintedDrawable(context, R.drawable.icon_activity_instagram, ThemeColors.getThemeColor("actionImageOverlayColor"));
            } else {
                instagramIcon = ViewStyler.loadTintedDrawable(context, R.drawable.icon_activity_instagram, ThemeColors.getThemeColor("navbarColor"));
            }
            avatarSize = HtmlText.dpToPx(160, activity);
            placeholderRes = 0;
            showShare = _showShare;
        }

        public void setItems(ArrayList<Object> _items) {
            this.items = _items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            Object obj = getItem(position);

            if(obj instanceof DataRow) {
                DataRow item = (DataRow) obj;

                row = inflater.inflate(R.layout.cell_feed, parent, false);

                ImageView imageType = (ImageView)row.findViewById(R.id.imagetype), image = (ImageView)row.findViewById(R.id.image), avatar = (ImageView)row.findViewById(R.id.icon);
                TextView initial = (TextView) row.findViewById(R.id.initial), name = (TextView)row.findViewById(R.id.name), time = (TextView)row.findViewById(R.id.time), text = (TextView)row.findViewById(R.id.text), likesTxt = (TextView) row.findViewById(R.id.likesTxt), commentsText = (TextView) row.findViewById(R.id.commentsTxt);
                ImageView likes = (ImageView) row.findViewById(R.id.likes), comments = (ImageView) row.findViewById(R.id.comments);
                ImageView share = (ImageView) row.findViewById(R.id.share);
                View ll_share = row.findViewById(R.id.ll_share);

                // Remove like action from grid
                if (!likesEnabled) {
                    likesTxt.setVisibility(GONE);
                    likes.setVisibility(GONE);
                }

                // Set top left label
                if (item.getString("source").equals("activityfeed")) {
                    imageType.setImageDrawable(activityIcon);
                } else if (item.getString("source").equals("twitter")) {
                    imageType.setImageDrawable(twitterIcon);
                } else if (item.getString("source").equals("facebook")) {
                    imageType.setImageDrawable(facebookIcon);
                } else if (item.getString("source").equals("instagram")) {
                    imageType.setImageDrawable(instagramIcon);
                } else {
                    imageType.setImageDrawable(null);
                }

                // In reply scope, the left column of each row is hidden.
                if(parentPostId != null) {
                    View ll = row.findViewById(R.id.leftview);
                    ll.setVisibility(GONE);
                }

                // Only posts of type "picture" show the image view, loaded from their url.
                if(item.getString("type").equals("picture")) {
                    imageLoader.displayImage(item.getString("url"), image, avatarSize, placeholderRes);
                    image.setVisibility(VISIBLE);
                } else {
                    image.setVisibility(GONE);
                }

                // The literal text "null" marks a missing avatar. Without an avatar, the initial
                // view shows an uppercased name: first name plus name, then username, then the
                // localized anonymous label. For example, "ann" and "lee" become "ANN LEE".
                String imageUrl = item.getStringOrDefault("imageurl", "null");
                if(imageUrl.equals("null")) {
                    avatar.setVisibility(GONE);
                    if (!item.getStringOrDefault("firstname", "null").equals("null")) {
                        initial.setText(HtmlText.toDisplayText((item.getString("firstname") + " " + item.getString("name")).toUpperCase(Locale.getDefault())));
                    } else if (!item.getStringOrDefault("username", "null").equals("null")) {
                        initial.setText(HtmlText.toDisplayText(item.getString("username").toUpperCase(Locale.getDefault())));
                    } else {
                        initial.setText(HtmlText.toDisplayText(Localization.getLocalizedValue(activity, "activityfeed_label_anonymous").toUpperCase(Locale.getDefault())));
                    }
                } else {
                    initial.setVisibility(GONE);
                    if (item.getString("source").equals("facebook")) {
                        // Facebook avatar URLs are switched from http to https before loading.
                        imageUrl = imageUrl.replace("http://", "https://");
                    }
                    // The avatar's layout height and width are passed as the load size.
                    imageLoader.displayImage(imageUrl, avatar, avatar.getLayoutParams().height, avatar.getLayoutParams().width);
                }

                String times = "";
                try {
                    // If the timestamp cannot be parsed, the error is printed and the time label
                    // stays empty.
                    Date d = timestampFormat.parse(item.getString("timestampcreated"));
                    TimeZone tz = TimeZone.getDefault();
                    times = TimeFormatter.formatTimestamp(d.getTime(), activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!item.getStringOrDefault("firstname", "null").equals("null")) {
                    name.setText(item.getString("firstname") +  " "  + item.getString("name"));
                } else if (!item.getStringOrDefault("username", "null").equals("null")) {
                    name.setText(item.getString("username"));
                } else {
                    name.setText(Localization.getLocalizedValue(activity, "activityfeed_label_anonymous"));
                }
                time.setText(times);
                text.setText(item.getString("text"));

                // Own-feed posts get theme-colored, active icons, with a filled heart when liked
                // is "1". Posts from other sources use the grey set.
                if(item.getString("source").equals("activityfeed")) {
                    likesTxt.setTextColor(ThemeColors.getThemeColor("seperatorBackgroundColor"));
                    likes.setImageDrawable(item.getStringOrDefault("liked", "0").equals("1") ? likedIcon:likeIcon);
                    commentsText.setTextColor(ThemeColors.getThemeColor("seperatorBackgroundColor"));
                    comments.setImageDrawable(commentIcon);
                } else {
                    likesTxt.setTextColor(Color.parseColor("#E6E6E6"));
                    likes.setImageDrawable(item.getStringOrDefault("liked", "0").equals("1") ? likedGreyIcon:likeGreyIcon);
                    commentsText.setTextColor(Color.parseColor("#E6E6E6"));
                    comments.setImageDrawable(commentGreyIcon);
                }
                // Both counts default to "0" when absent.
                commentsText.setText(item.getStringOrDefault("numberofcomments", "0"));
                likesTxt.setText(item.getStringOrDefault("numberoflikes", "0"));

                // Remove comment count from grid
                if (item.getStringOrDefault("numberofcomments", "0").equals("null")) {
                    commentsText.setVisibility(GONE);
                    comments.setVisibility(GONE);
                } else {
                    commentsText.setVisibility(VISIBLE);
                    comments.setVisibility(VISIBLE);
                }
                if (!commentsEnabled) {
                    commentsText.setVisibility(GONE);
                    comments.setVisibility(GONE);
                }

                // Only activityfeed posts get a like listener; other sources get null, so their
                // like controls do nothing when tapped.
                likesTxt.setOnClickListener(item.getString("source").equals("activityfeed") ? new ActionClickListener(item) : null);
                likes.setOnClickListener(item.getString("source").equals("activityfeed") ? new ActionClickListener(item) : null);
                // When share is on, it is offered for posts from every source.
                if (showShare) {
                    ll_share.setVisibility(VISIBLE);
                    share.setImageDrawable(shareIcon);
                    share.setOnClickListener(new ActionClickListener(item));
                }
                else {
                    ll_share.setVisibility(GONE);
                }

                // Rows that report a parentpostid value hide the whole action bar, so replies show
                // no like, comment or share controls.
                if (item.hasValue("parentpostid")) {
                    View actions = row.findViewById(R.id.actions);
                    actions.setVisibility(View.GONE);
                }
            } else if(obj instanceof Object) {
                // Compose row: a prompt text and, for a logged-in user, their avatar.
                row = inflater.inflate(R.layout.cell_feed_mind, parent, false);

                if(parentPostId != null) {
                    TextView text = (TextView)row.findViewById(R.id.text);
                    // In reply scope, the prompt text is given four lines.
                    text.setLines(4);
                }

                TextView text = (TextView)row.findViewById(R.id.text);
                text.setText(Localization.getLocalizedValue(activity, "activityfeed_action_comment"));
                ImageView icon = (ImageView) row.findViewById(R.id.icon);
                if (LoginChecker.isLoggedIn(getContext())) {
                    // The current user's attendee row is looked up by login id. The icon is shown
                    // only when that row has an imageurl.
                    DataRow user = DatabaseHelper.queryFirst("attendees", "id", LoginChecker.getUserId(getContext()));

                    if (user.hasValue("imageurl")) {
                        icon.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(user.getString("imageurl"), icon, icon.getLayoutParams().height, icon.getLayoutParams().width);
                    }
                }
            }
            // Styles are applied to every row after it is bound.
            ViewStyler.applyStyles((ViewGroup) row);
            return row;
        }
    }

    /**
     * One instance is created per clicked view, bound to that row's DataRow, and onClick
     * dispatches on the clicked view's id.
     */
    private class ActionClickListener implements OnClickListener {

        private DataRow item;

        public ActionClickListener(DataRow item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Like and share both require a logged-in user; otherwise login opens and nothing else
            // happens.
            if(!LoginChecker.isLoggedIn(activity)) {
                openLogin();
                return;
            }

            switch(v.getId()) {
                case R.id.likesTxt:
                case R.id.likes:
                    toggleLike();
                    break;
                case R.id.share:
                    share();
                    break;
            }
        }

        private void toggleLike() {
            // A modal, non-cancelable dialog blocks further taps until the request finishes.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(Localization.getLocalizedValue(activity, "general_alert_message_loading"));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The current liked flag decides the direction: "1" means the request unlikes (false),
            // and anything else likes.
            final boolean isLike = !item.getStringOrDefault("liked", "0").equals("1");

            FeedRequests.setLike(activity, new FeedListener() {

                @Override
                public void onSuccess() {
                    if (isLike) {
                        // track like action
                        AnalyticsTracker.instance.trackAction("addlike", "activityfeedsettings", item.getString("id"));
                    } else {
                        // track unlike action
                        AnalyticsTracker.instance.trackAction("removelike", "activityfeedsettings", item.getString("id"));
                    }
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // After a successful like, posts are fetched again so the counts and icons
                    // refresh. A failure only shows a toast and does not reload.
                    startLoading();
                }

                @Override
                public void onFailure() {
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(activity, Localization.getLocalizedValue(activity, "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                }
            }, item.getString("eventid"), item.getString("postid"), isLike);

        }

        private void share() {
            // Shares plain text by default. For pictures, the cached image is copied to a public
            // file and attached as a stream.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            if (item.getString("type").equals("picture")) {
                String url = item.getString("url");
                // FileOutputStream throws unless the SharedMedia directory exists, so it is created first.
                File path = new File(Environment.getExternalStorageDirectory(), "SharedMedia");
                path.mkdirs();
                // The file is named by the url's hashCode, which can be negative, so sharing the
                // same url again overwrites the same file.
                String title = String.valueOf(url.hashCode());
                File newFile = new File(path, title);
                // The picture must already be in the image cache. If opening it fails, the
                // exception is caught and the share continues as text only, since the type is
                // switched to image only after a successful copy.
                File f = new File(new ImageLoader(activity).getCachedPath(url));
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = new FileInputStream(f);
                    os = new FileOutputStream(newFile);
                    byte[] buffer = new byte[1024];
                    int length; // bytes read in this pass

                    while((length = is.read(buffer)) != -1) { // read the original file bytes into the buffer
                        // write file bytes from buffer
                        os.write(buffer, 0 , length); // write output file
                    }

                    // Close the streams
                    is.close();
                    os.close();
                    shareIntent.setType("image/*");
                    Uri uri = Build.VERSION.SDK_INT >= 24 ?
                            FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", newFile) :
                            Uri.fromFile(newFile);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Both streams are closed again quietly, so an exception mid-copy still
                    // releases them.
                    try { if (is != null) is.close(); } catch (Exception ignored) { }
                    try { if (os != null) os.close(); } catch (Exception ignored) { }
                }
            }
            // The post text is always attached, whether or not an image was copied.
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.getString("text"));
            activity.startActivity(shareIntent);
            // Tracking runs after the share chooser has been started.
            AnalyticsTracker.instance.trackAction("share", "activityfeedsettings", item.getString("id"));
        }
    }
}
