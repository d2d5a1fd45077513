/*
 * Reads the event, session and parent post ids from the arguments. It shows one text field and an
 * always-visible post action in the menu. That action sends the trimmed text with the ids through
 * FeedRequests.addPost behind a non-cancelable progress dialog. On success it logs an analytics
 * action and closes the host activity. On failure it only shows a toast, so the same text can be
 * sent again.
 */
package com.melvovio.app.modules.activityfeed;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.api.FeedRequests;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.locale.Localization;

/**
 * Post composer of the activity feed: a post to the event or a session, or a comment when a
 * parent post id is given. Closes after the server has stored it; the feed reloads on resume.
 */
public class AddPostFragment extends BaseFragment {

    /**
     * Id given to the post action and matched in onOptionsItemSelected.
     */
    private final int postMenuId = 2017;
    private String eventId, sessionId, parentPostId;
    private EditText postText;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        eventId = getArguments().getString("eventid");
        sessionId = getArguments().getString("sessionid");
        // parentPostId stays null when no parent is given, and analytics then records "addpost"
        // instead of "addcomment".
        parentPostId = getArguments().getString("parentpostid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feed_post, container, false);
        postText = (EditText) v.findViewById(R.id.post_text);
        postText.setHint(Localization.getLocalizedValue(getActivity(), "activityfeed_action_comment"));
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(0, postMenuId, 0, Localization.getLocalizedValue(getActivity(), "activityfeed_action_post"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == postMenuId) {
            submit();
        }
        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        final String text = postText.getText().toString().trim();
        // Empty or whitespace-only text sends nothing and shows no message.
        if (TextHelper.isBlank(text)) {
            return;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_loading"));
        // Not cancelable, so the screen stays covered until the request reports back and the
        // action cannot be tapped again meanwhile.
        progressDialog.setCancelable(false);
        progressDialog.show();
        FeedRequests.addPost(getActivity(), new FeedRequests.FeedListener() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                // The tracked id is parentPostId, which is null for a top-level post.
                AnalyticsTracker.instance.trackAction(parentPostId == null ? "addpost" : "addcomment", "post", parentPostId);
                // Finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }

            @Override
            public void onFailure() {
                // The text stays in the field, so posting can be retried.
                progressDialog.dismiss();
                Toast.makeText(getActivity(), Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            }
        }, eventId, sessionId, parentPostId, text);
    }
}
