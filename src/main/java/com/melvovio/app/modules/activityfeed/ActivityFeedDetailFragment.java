/*
 * Shows one activity-feed post as a header above its thread, which ActivityFeedView renders. The
 * post, the feed settings and a launcher id are looked up in the local database by the ids passed
 * as arguments. The header and feedView are built only on the first onCreateView call; later calls
 * detach and return the same view. Like and share taps both go through a login check. A successful
 * like updates the local post row and the header in place. A login opened from here that returns
 * result code 415 hands the event id and a link path to the host activity, then closes it.
 */
package com.melvovio.app.modules.activityfeed;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.api.FeedRequests;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("InlinedApi")
public class ActivityFeedDetailFragment extends BaseFragment implements View.OnClickListener {

    private String eventId;
    /**
     * Id of the first launchers row for this event whose moduletypeid is '94'; it is used only to
     * build the link path in onActivityResult.
     */
    private String launcherId;
    private String parentPostId;
    /**
     * Row of the post being shown. toggleLike changes it in place, so the header and the next like
     * request both see the current liked state and count.
     */
    private DataRow post;
    /**
     * These defaults are replaced in onCreateView when the view is first built.
     */
    private boolean likesEnabled = true;
    private boolean commentsEnabled = true;
    private boolean shareEnabled = false;

    /**
     * A non-null value marks the header and the feed as already built; it is reused across view
     * recreations.
     */
    private ActivityFeedView feedView;
    private ProgressDialog progressDialog;
    /**
     * Kept as fields so the like callback can refresh them after the view is built.
     */
    private ImageView likesIcon;
    private TextView likesText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On later calls the cached view may still belong to an old container, and Android will
        // not add a view that already has a parent, so the else branch detaches it first.
        if (feedView == null) {
            eventId = getArguments().getString("eventid");
            shareEnabled = getArguments().getBoolean("shareEnabled", false);
            parentPostId = getArguments().getString("parentpostid");

            launcherId = DatabaseHelper.queryFirst("launchers", "moduletypeid == '94' AND eventid", eventId).get("id");

            post = DatabaseHelper.queryFirst("posts", "postid", parentPostId);
            DataRow settings = DatabaseHelper.queryFirst("activityfeedsettings", "eventid", eventId);
            // A feature stays enabled unless its column holds something other than "0"; a missing
            // column counts as "0". For example, disable_likes "1" makes likesEnabled false.
            likesEnabled = settings.getOrDefault("disable_likes", "0").equals("0");
            commentsEnabled = settings.getOrDefault("disable_comments", "0").equals("0");

            // Inflated with no parent because it becomes the header that ActivityFeedView hosts.
            View v = inflater.inflate(R.layout.cell_feed_header, null, false);

            ImageView image = (ImageView) v.findViewById(R.id.image);
            TextView initial = (TextView) v.findViewById(R.id.initial);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            TextView name = (TextView) v.findViewById(R.id.name);
            TextView time = (TextView) v.findViewById(R.id.time);
            TextView text = (TextView) v.findViewById(R.id.text);
            likesText = (TextView) v.findViewById(R.id.likesTxt);
            likesIcon = (ImageView) v.findViewById(R.id.likes);
            TextView commentsText = (TextView) v.findViewById(R.id.commentsTxt);
            ImageView commentsIcon = (ImageView) v.findViewById(R.id.comments);
            View ll_share = v.findViewById(R.id.ll_share);
            ImageView iv_share = (ImageView) v.findViewById(R.id.share);

            if(!likesEnabled){
                likesText.setVisibility(View.GONE);
                likesIcon.setVisibility(View.GONE);
            }

            if(!commentsEnabled){
                commentsText.setVisibility(View.GONE);
                commentsIcon.setVisibility(View.GONE);
            }

            // Picture posts show the full image. FIT_CENTER with an unbounded max height lets it
            // grow to its natural aspect. Other post types hide the image view.
            if (post.get("type").equals("picture")) {
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setMaxHeight(Integer.MAX_VALUE);
                image.setVisibility(View.VISIBLE);
                new ImageLoader(getActivity()).displayImage(post.get("url"), image);
            } else {
                image.setVisibility(View.GONE);
            }

            // The literal string "null" marks a missing value. With no avatar URL, initials come
            // from firstname plus name, else username, else the localized anonymous label. For
            // example, firstname "ann" and name "lee" pass "ANN LEE" to getInitials.
            String url = post.getOrDefault("imageurl", "null");
            if (url.equals("null")) {
                icon.setVisibility(View.GONE);
                if (!post.getOrDefault("firstname", "null").equals("null")) {
                    initial.setText(HtmlText.getInitials((post.get("firstname") + " " + post.get("name")).toUpperCase(Locale.getDefault())));
                } else if (!post.getOrDefault("username", "null").equals("null")) {
                    initial.setText(HtmlText.getInitials(post.get("username").toUpperCase(Locale.getDefault())));
                } else {
                    initial.setText(HtmlText.getInitials(Localization.getLocalizedValue(getActivity(), "activityfeed_label_anonymous").toUpperCase(Locale.getDefault())));
                }
            } else {
                initial.setVisibility(View.GONE);
                new ImageLoader(getActivity()).displayImage(url, icon);
            }

            // timestampcreated is read as GMT in "yyyy-MM-dd HH:mm:ss" form. Locale.ENGLISH keeps
            // parsing independent of the device locale. If parsing fails, d keeps the current
            // time, so the post appears as just created.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = new Date();
            try {
                d = sdf.parse(post.get("timestampcreated"));
            } catch (ParseException e) {
                e.printStackTrace();
            }


            // Uses the same fallback order as the initials above, so the name and the initials
            // always agree.
            if (!post.getOrDefault("firstname", "null").equals("null")) {
                name.setText(post.get("firstname") + " " + post.get("name"));
            } else if (!post.getOrDefault("username", "null").equals("null")) {
                name.setText(post.get("username"));
            } else {
                name.setText(Localization.getLocalizedValue(getActivity(), "activityfeed_label_anonymous"));
            }

            time.setText(TimeFormatter.formatTimestamp(d.getTime(), getActivity()));
            text.setText(post.get("text"));
            likesText.setText(post.getOrDefault("numberoflikes", "0"));
            likesText.setTextColor(ThemeColors.getColor("seperatorBackgroundColor"));
            // A liked value of "1" picks the filled liked drawable; any other value picks the
            // outline.
            likesIcon.setImageDrawable(ViewStyler.getTintedDrawable(getActivity(), post.getOrDefault("liked", "0").equals("1") ? R.drawable.liked : R.drawable.likes, ThemeColors.getColor("seperatorBackgroundColor")));
            commentsText.setText(post.getOrDefault("numberofcomments", "0"));
            commentsText.setTextColor(ThemeColors.getColor("seperatorBackgroundColor"));
            commentsIcon.setImageDrawable(ViewStyler.getTintedDrawable(getActivity(), R.drawable.comments, ThemeColors.getColor("seperatorBackgroundColor")));

            // Sharing is offered only when the caller passed shareEnabled; otherwise both the row
            // and the icon are hidden.
            if(shareEnabled){
                ll_share.setVisibility(View.VISIBLE);
                iv_share.setImageDrawable(ViewStyler.getTintedDrawable(getActivity(), R.drawable.icon_share_big, ThemeColors.getColor("seperatorBackgroundColor")));
                iv_share.setOnClickListener(this);
            }else{
                ll_share.setVisibility(View.GONE);
                iv_share.setVisibility(View.GONE);
            }

            likesIcon.setOnClickListener(this);

            ViewStyler.applyStyle((ViewGroup) v);
            feedView = new ActivityFeedView(getActivity(), eventId, null, parentPostId, v);
        } else if (feedView.getParent() != null) {
            ((ViewGroup) feedView.getParent()).removeView(feedView);
        }

        // Runs on every call, including when the cached view is reused, so the module info is set
        // each time the view is attached.
        ModuleLoader.setModuleInfo(this, ModuleLoader.createModuleInfo("94", "detail", parentPostId));

        return feedView;
    }

    /**
     * Uses request code 0; the result is handled in onActivityResult.
     */
    private void openLogin() {
        Intent in = Login.createIntent(getActivity());
        in.putExtra("homebutton", true);
        in.putExtra("restart", true);
        startActivityForResult(in, 0);
    }

    @Override
    public void onClick(View v) {
        // A logged-out user is sent to login instead of getting the action, and the tapped action
        // is not repeated after login.
        if (!LoginChecker.isLoggedIn(getActivity())) {
            openLogin();
        } else {
            switch (v.getId()) {
                case R.id.likes:
                    toggleLike();
                    break;
                case R.id.share:
                    share();
                    break;
            }
        }
    }


    /**
     * The dialog cannot be cancelled, so it blocks further taps until the request answers. The
     * last argument passed to setLike is the requested new state: true when the post is not yet
     * liked.
     */
    private void toggleLike() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_loading"));
        progressDialog.setCancelable(false);
        progressDialog.show();
        FeedRequests.setLike(getActivity(), new FeedRequests.FeedListener() {
            @Override
            public void onSuccess() {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // toggle like state
                post.values.put("liked", post.getOrDefault("liked", "0").equals("1") ? "0" : "1");
                // increment/decrement the numberoflikes
                int numberOfLikes = Integer.parseInt(post.getOrDefault("numberoflikes", "0"));
                // The flag was flipped just above, so this reads the new state. For example, liked
                // "0" with count "4" becomes liked "1" with count 5, and "addlike" is tracked.
                if (post.getOrDefault("liked", "0").equals("1")) {
                    numberOfLikes += 1;
                    AnalyticsTracker.instance.trackAction( "addlike", "post", parentPostId);
                } else {
                    numberOfLikes -= 1;
                    AnalyticsTracker.instance.trackAction( "removelike", "post", parentPostId);
                }
                // Stored back as a string, like every other value in the row.
                post.values.put("numberoflikes", "" + numberOfLikes);

                // refresh the view
                likesText.setText(post.getOrDefault("numberoflikes", "0"));
                likesIcon.setImageDrawable(ViewStyler.getTintedDrawable(getActivity(), post.getOrDefault("liked", "0").equals("1") ? R.drawable.liked : R.drawable.likes, ThemeColors.getColor("seperatorBackgroundColor")));
            }

            @Override
            public void onFailure() {
                // On failure the local row and the header are left unchanged.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(getActivity(), Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            }
        }, post.get("eventid"), post.get("postid"), !post.getOrDefault("liked", "0").equals("1"));
    }

    /**
     * Starts as a plain-text share of the post text. Picture posts also try to attach the image
     * file.
     */
    private void share(){

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        if(post.get("type").equals("picture")){
            String url = post.get("url");

            // The copy goes into a fixed folder under external storage. The file name is the URL's
            // hashCode in decimal, so sharing the same URL again overwrites the same file; a
            // negative hash gives a name starting with "-".
            File melvovioDirectory = new File(Environment.getExternalStorageDirectory(),"Melvovio");
            melvovioDirectory.mkdirs();
            String fileName = String.valueOf(url.hashCode());
            File image = new File(melvovioDirectory,fileName);

            // The source is the image loader's cached copy of the URL. If opening or copying
            // throws, the exception is printed and the intent is still sent without an attached
            // stream.
            File cacheFile = new File(new ImageLoader(getActivity()).getCachedPath(url));
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(cacheFile);
                out = new FileOutputStream(image);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                // The type changes to image only after the copy has finished.
                sendIntent.setType("image/*");

                Uri imageUri;
                // On API 24 and above a content Uri comes from FileProvider, with authority set to
                // the package name plus ".fileprovider". getUriForFile throws if no provider with
                // that authority is configured. Older versions use a file Uri.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", image);
                } else {
                    imageUri = Uri.fromFile(image);
                }
                // Lets the receiving app read the content Uri.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }catch (Exception exc){
                exc.printStackTrace();
            } finally {
                // Closes the streams on the path where an exception skipped the closes above.
                try { if (in != null) in.close(); } catch (IOException ignored) {}
                try { if (out != null) out.close(); } catch (IOException ignored) {}
            }
        }

        // The text is always included, so picture shares carry the caption as well.
        sendIntent.putExtra(Intent.EXTRA_TEXT, post.get("text"));

        startActivity(sendIntent);
        AnalyticsTracker.instance.trackAction( "sharepost", "post", parentPostId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the thread on every resume, including after returning from login or from a share
        // target.
        feedView.startLoading();
        AnalyticsTracker.instance.trackPage( "post", parentPostId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; any result 415 passes the event id and a
        // "/launcherId:<id>/detailId:<postid>" path to the host activity, then finishes it. A new
        // Intent is created when data is null so the extras have a carrier.
        if (resultCode == 415) {
            if (data == null)
                data = new Intent();
            data.putExtra("eventid", eventId);
            data.putExtra("linktomodule", "/launcherId:" + launcherId + "/detailId:" + parentPostId);
            getActivity().setResult(415, data);
            getActivity().finish();
        }
    }
}
