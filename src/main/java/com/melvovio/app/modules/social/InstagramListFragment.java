/*
 * Shows a list of Instagram posts for one social record, identified by type and typeId.
 * onActivityCreated reads both values back from the arguments and, on a fresh view whose loading
 * bar is hidden, starts LoadPostsThread. That thread looks up the social row, fetches its
 * instagramsearchurl and parses the "results" array into InstagramPost objects. It then switches
 * to the UI thread to install an InstagramAdapter and hide the loading bar. When rootView already
 * exists, onCreateView reuses it and sets viewCreated so the load is not started again.
 */
package com.melvovio.app.modules.social;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstagramListFragment
    extends ListFragment
{
    /**
     * Kept across onCreateView calls so the inflated list and its adapter survive when the
     * fragment's view is re-created.
     */
    private View rootView;
    /**
     * Set only when rootView is reused; onActivityCreated then skips starting another load.
     */
    private boolean viewCreated;
    private String typeId;
    private String type;

    /**
     * type and typeId are stored in fields and in the arguments Bundle.
     */
    public static InstagramListFragment newInstance(String type, String typeId)
    {
        // The fields serve the fresh instance; the arguments let the values come back after the
        // system re-creates the fragment, which is why onActivityCreated reads them again.
        final InstagramListFragment f = new InstagramListFragment();
        f.type = type;
        f.typeId = typeId;
        final Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("typeId", typeId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // When AppUtils.isNotInViewGroup reports false, the old view is detached from its previous
        // parent before being returned, since a view can have only one parent.
        if (AppUtils.isNotInViewGroup(this.rootView))
            this.rootView = inflater.inflate(R.layout.listview, container, false);
        else
        {
            ((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
            this.viewCreated = true;
        }
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle av)
    {
        super.onActivityCreated(av);
        if (this.getArguments() != null)
        {
            this.type = this.getArguments().getString("type");
            this.typeId = this.getArguments().getString("typeId");
        }
        // The thread sets the bar back to GONE when it finishes, so a visible bar here means a
        // load is still pending and no second thread is started.
        if (!this.viewCreated && rootView.findViewById(R.id.loading_bar).getVisibility() == View.GONE)
        {
            new LoadPostsThread().start();
            // The spinner appears only while the list has nothing to show.
            if (getListAdapter() == null)
                rootView.findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Missing JSON keys become empty strings through optString, so a cell can still be bound for
     * an incomplete post.
     */
    private class InstagramPost
    {
        public String url, username, profilePictureUrl, date, caption;

        public InstagramPost(JSONObject json)
        {
            this.url = json.optString("url");
            this.username = json.optString("username");
            this.profilePictureUrl = json.optString("profilepictureurl");
            this.date = json.optString("date");
            this.caption = json.optString("caption");
        }
    }

    private class InstagramAdapter
        extends ArrayAdapter<InstagramPost>
    {
        private ImageLoader imageLoader;

        public InstagramAdapter(final Context context, final List<InstagramPost> objects)
        {
            // Resource id 0 is passed because getView inflates cell_instagram itself.
            super(context, 0, objects);
            this.imageLoader = new ImageLoader(context);
        }

        @Override
        public View getView(final int position, View convertview, final  ViewGroup parent)
        {
            // A null convertview means there is no recycled row to reuse, so a new cell is
            // inflated.
            if (convertview == null)
                convertview = LayoutInflater.from(this.getContext()).inflate(R.layout.cell_instagram, parent, false);
            InstagramPost post = this.getItem(position);
            ImageView url = (ImageView) convertview.findViewById(R.id.url);
            TextView username = (TextView) convertview.findViewById(R.id.username);
            TextView username2 = (TextView) convertview.findViewById(R.id.username2);
            ImageView profilepictureurl = (ImageView) convertview.findViewById(R.id.profilepictureurl);
            TextView date = (TextView) convertview.findViewById(R.id.date);
            TextView caption = (TextView) convertview.findViewById(R.id.caption);

            // The sizes from the layout params are passed to the loader as height and then width.
            int h = url.getLayoutParams().height;
            int w = url.getLayoutParams().width;

            // Clearing first stops a recycled row from showing the previous post's picture while
            // the new one loads.
            url.setImageDrawable(null);
            this.imageLoader.displayImage(post.url, url, h, w);

            h = profilepictureurl.getLayoutParams().height;
            w = profilepictureurl.getLayoutParams().width;
            this.imageLoader.displayImage(post.profilePictureUrl, profilepictureurl, h, w);

            username.setText(post.username);
            username2.setText(post.username);
            // date holds epoch seconds and is scaled to milliseconds. An empty or non-numeric date
            // leaves the text blank. The relative string looks like "2 hours ago, 3:15 PM";
            // splitting on the comma keeps "2 hours ago".
            try
            {
                // Times less than 52 weeks old get a relative phrase at minute resolution; older
                // ones are given as an absolute date.
                date.setText(DateUtils.getRelativeDateTimeString(InstagramListFragment.this.getActivity(), (Long.parseLong(post.date) * 1000), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS * 52, 0).toString().split(",")[0]);
            }
            catch (final NumberFormatException e)
            {
                date.setText("");
            }
            caption.setText(post.caption);
            return convertview;
        }
    }

    private class LoadPostsThread
        extends Thread
    {
        /**
         * Filled on the worker thread and handed to the adapter only from the UI runnable.
         */
        private ArrayList<InstagramPost> posts;

        @Override
        public void run()
        {
            super.run();

            final DataRow social = DatabaseHelper.queryFirst("social", InstagramListFragment.this.type, InstagramListFragment.this.typeId);

            // A blocking network call, which is why it runs on this thread rather than the UI
            // thread.
            final String response = ApiClient.fetch(social.getString("instagramsearchurl"), null, InstagramListFragment.this.getActivity());
            // The list is created before parsing. A failed fetch or parse leaves the posts parsed
            // so far, possibly none, and the list shows only those.
            this.posts = new ArrayList<InstagramListFragment.InstagramPost>();
            try
            {
                final JSONObject json = new JSONObject(response);
                JSONArray results = json.getJSONArray("results");
                final int length = results.length();
                for (int i = 0; i < length; i++)
                    this.posts.add(new InstagramPost(results.getJSONObject(i)));
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }

            // The fragment may have been detached during the fetch, leaving no activity to post
            // to.
            if (InstagramListFragment.this.getActivity() == null)
                return;
            InstagramListFragment.this.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again because detachment can happen between posting the runnable and
                    // its running.
                    if (InstagramListFragment.this.getActivity() == null)
                        return;
                    InstagramListFragment.this.setListAdapter(new InstagramAdapter(InstagramListFragment.this.getActivity(), LoadPostsThread.this.posts));
                    InstagramListFragment.this.rootView.findViewById(R.id.loading_bar).setVisibility(View.GONE);
                }
            });
        }
    }
}
