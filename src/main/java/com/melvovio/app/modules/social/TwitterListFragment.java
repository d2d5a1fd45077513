/*
 * Lists tweets fetched from a search URL stored for this app and module in the "social" table.
 * SearchTask runs once for each freshly inflated view: onPreExecute shows the loading bar and may
 * install an adapter over its tweets list; doInBackground parses the "results" array and publishes
 * each tweet; addTweet appends it on the UI thread; and hideLoading hides the bar again. Tapping a
 * row opens that tweet's status URL, in the Twitter app when it is installed, and records the tap.
 * The ids are kept in the arguments, so onActivityCreated can restore them after recreation.
 */
package com.melvovio.app.modules.social;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterListFragment extends ListFragment {

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onActivityCreated, which has already reloaded moduleId from the
        // arguments.
        AnalyticsTracker.instance.trackAction("twitter",
                "twitter", moduleId);
    }

    /**
     * The ids are kept in fields and in the arguments, which survive recreation.
     */
    public static TwitterListFragment newInstance(String appId, String moduleId) {
        TwitterListFragment myFragment = new TwitterListFragment();
        myFragment.appId = appId;
        myFragment.moduleId = moduleId;
        Bundle args = new Bundle();
        args.putString("appId", appId);
        args.putString("moduleId", moduleId);
        myFragment.setArguments(args);
        return myFragment;
    }

    private String appId;
    private String moduleId;

	private View rootView;
	private boolean isViewReused;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(AppUtils.isNotInViewGroup(rootView))
			rootView = inflater.inflate(R.layout.listview, container, false);
		else {
			((ViewGroup)rootView.getParent()).removeView(rootView);
			isViewReused = true;
		}
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fields set by newInstance are lost on recreation, but the arguments survive, so the
		// ids are read back from them here.
		if (getArguments() != null) {
			appId = getArguments().getString("appId");
			moduleId = getArguments().getString("moduleId");
		}
		// Starts a search only for a newly inflated view whose loading bar is hidden. SearchTask
		// keeps the bar visible while it runs.
		if(!isViewReused && rootView.findViewById(R.id.loading_bar).getVisibility() == View.GONE){
			new SearchTask().execute();
		}
	}

	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The user name is the text stored under android.support.v4.R.id.text, which SearchTask
        // fills from "from_user".
        ListItem tfd = (ListItem) l.getAdapter().getItem(position);

        String tweetid = tfd.id;
        String user = tfd.texts.get(android.support.v4.R.id.text);

        Intent intent;
        if (!isAppInstalled("com.twitter.android", getActivity())) {
            PrefsHelper.LoginCredentialStore.setSkipNextLogout(getContext(), true);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format("https://twitter.com/%1$s/status/%2$s", user, tweetid)));
            startActivity(intent);
        } else {
            PrefsHelper.LoginCredentialStore.setSkipNextLogout(getContext(), true);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.twitter.android");
            intent.setData(Uri.parse(String.format("https://twitter.com/%1$s/status/%2$s", user, tweetid)));
            startActivity(intent);
        }
        AnalyticsTracker.instance.trackActionWithExtra("twitter",
                "twitter", tweetid, user + ";" + tweetid);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the false case.
     */
    private boolean isAppInstalled(String uri, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private class SearchTask extends AsyncTask<Void, ListItem, List<ListItem>>{
        /**
         * Stays true when the fragment already had a list adapter. In that case this task creates
         * no adapter, and addTweet skips notifyDataSetChanged.
         */
        boolean adapterPending = true;
        List<ListItem> tweets;
        ListItem.ItemAdapter adapter;
        @Override
        protected void onPreExecute() {
            
            // The adapter shares this list, and only addTweet adds to it, on the UI thread.
            tweets = new ArrayList<ListItem>();
            if(TwitterListFragment.this.getListAdapter() == null)
            {
                adapterPending = false;
                adapter = new ListItem.ItemAdapter(getActivity(), tweets);
                setListAdapter(adapter);
            }
            rootView.findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected List<ListItem> doInBackground(Void... foo) {
            try{
                String urlString = DatabaseHelper.queryFirst("social", appId, moduleId).get("twittersearchurl");

                JSONObject obj = new JSONObject(ApiClient.fetch(urlString, null, getActivity()));
                if(obj.has("results")){
                    JSONArray results = obj.getJSONArray("results");
                    // Each result is parsed in its own try block, so one result with a missing
                    // field is skipped while the rest are still shown.
                    for (int i = 0; i < results.length(); i++) {
                        try{
                            ListItem td = new ListItem();

                            JSONObject o =  (JSONObject) results.get(i);

                            td.id = o.getString("id");

                            td.imageUrl = o.getString("profile_image_url");

                            String text = Html.fromHtml(o.getString("text")).toString();
                            td.texts.put(R.id.sub2, text);

                            String afzender = Html.fromHtml(o.getString("from_user")).toString();
                            td.texts.put(android.support.v4.R.id.text, afzender);

                            String datum = o.getString("created_at");
                            td.texts.put(R.id.sub1, HtmlText.formatDate(datum));
                            // If the date cannot be parsed, td.date stays unset, but the item is
                            // still published with its formatted text.
                            try{td.date = new Date(datum );}catch(Exception e){e.printStackTrace();}

                            td.layoutId = R.layout.cell_twitobject;

                            // Hands the item to onProgressUpdate. The background thread never
                            // touches tweets, so the list it returns is filled only through
                            // addTweet.
                            publishProgress(td);
                        }catch(Exception e){}
                    }
                }

            } catch (Exception e) {
                // A failed fetch or an unparseable response leaves the list with whatever items
                // were already published, and onPostExecute still hides the loading bar.
                e.printStackTrace();
            }
            return tweets;
        }

        @Override
        protected void onProgressUpdate(ListItem... values) {
            addTweet(values);
        }
        @Override
        protected void onPostExecute(List<ListItem> result) {
            hideLoading(result);
        }

        protected void addTweet(ListItem... values) {
            tweets.add(values[0]);
            // Refreshes only the adapter this task created itself.
            if(!adapterPending)adapter.notifyDataSetChanged();
            super.onProgressUpdate(values);
        }

        protected void hideLoading(List<ListItem> tweets) {
            // Hiding the bar lets a later onActivityCreated on a new view start another search.
            rootView.findViewById(R.id.loading_bar).setVisibility(View.GONE);
            super.onPostExecute(tweets);
        }

    }
}
