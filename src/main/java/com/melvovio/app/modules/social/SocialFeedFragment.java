/*
 * Shows an event's social feed. A background FeedLoader calls ApiClient's "getFacebook" with the
 * event id and language, unwraps the feed JSON nested inside the response, and turns each post
 * into a FeedItem whose layout depends on the post's type. Posts are published one at a time to
 * the UI thread. If the fragment had no adapter, the list fills in as posts arrive; otherwise a
 * new adapter is set once loading ends. Tapping a post that has a link opens it in the web view
 * screen.
 */
package com.melvovio.app.modules.social;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.locale.Localization;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SocialFeedFragment extends ListFragment {
	
	private View rootView;
	private boolean viewReused;
	
	private String title;
	private String eventId;
	
	/**
	 * Title and event id are kept in fields and in the arguments bundle, so a recreated
	 * instance restores them in onCreate.
	 */
	public static SocialFeedFragment newInstance(String title, String eventId){
		SocialFeedFragment instance = new SocialFeedFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("eventId", eventId);
		instance.setArguments(args);
		instance.title = title;
		instance.eventId = eventId;
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			title = args.getString("title");
			eventId = args.getString("eventId");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {
		// If the cached view has no parent, a new layout is inflated. Otherwise the view is
		// detached from its old parent and reused, and viewReused stops a second load.
		if (AppUtils.isNotInViewGroup(rootView)) {
			rootView = inflater.inflate(R.layout.listview_social, container, false);
		} else {
	        ((ViewGroup) rootView.getParent()).removeView(rootView);
	        viewReused = true;
		}
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Localization.applyTextById(view, R.id.loading_label, "general_alert_message_loading");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A visible loading bar means a FeedLoader is already running, so no second loader is
		// started. A reused view keeps its list and skips the load.
		if (!viewReused && rootView.findViewById(R.id.loading_bar).getVisibility() == View.GONE) {
			FeedLoader loader = new FeedLoader();
			loader.execute();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ListAdapter adapter = l.getAdapter();
		FeedItem item = (FeedItem) adapter.getItem(position);
		
		TextView tv = (TextView) v.findViewById(android.support.v4.R.id.text);
		String msg = CurrentEvent.getInstance().getEventName(getContext());
		if (tv != null) {
			msg = tv.getText().toString();
		}
		
		// Only posts with a "link" navigate. The link is passed as the "url" extra, and the screen
		// title comes from the localized "news_title_detail" key.
		if (item.url != null) {
			Intent i = new Intent();
			i.putExtra("url", item.url);
			FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.WEBVIEW_CLASS, Localization.getLocalizedValue(getActivity(), "news_title_detail"));
		}
	}

	
	/**
	 * items is created in onPreExecute and added to only in onProgressUpdate, so it changes only
	 * on the UI thread. doInBackground returns the same list reference.
	 */
	private class FeedLoader extends AsyncTask<Void, FeedItem, List<FeedItem>> {
		/**
		 * True when an adapter already existed before this run. In that case the visible list
		 * stays unchanged until onPostExecute swaps in a new adapter built on items.
		 */
		boolean hasListAdapter = true;
		
		List<FeedItem> items;
		FeedItem.FeedItemAdapter adapter;
		
		@Override
		protected void onPreExecute() {
			items = new ArrayList<FeedItem>();
			// With no adapter yet, the new adapter wraps items directly, so each published post
			// shows up after notifyDataSetChanged.
			if (getListAdapter() == null) {
				hasListAdapter = false;
				adapter = new FeedItem.FeedItemAdapter(getActivity(), items);
				setListAdapter(adapter);
			}
			rootView.findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

	    @Override
	    protected List<FeedItem> doInBackground(Void... args) {
	    	ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("type", "event"));
			data.add(new BasicNameValuePair("id", eventId));
			data.add(new BasicNameValuePair("lang", DeviceUtils.getLanguage(getActivity(), eventId)));

			try {
				// The response must be an object whose key "0" holds an object with a "json"
				// string, which is itself the feed. A network or parse failure is caught below,
				// and the loader then returns an empty list.
				JSONObject json = new JSONObject(ApiClient.call("getFacebook", data, getActivity()));
				
				int num = 0;
				
				String jsonstr = json.getJSONObject("" + num).getString("json");
				
				JSONObject feed = new JSONObject(jsonstr);
				
				// A response without "hash" throws at this point, so no post from the feed is
				// published.
				String hash = json.getString("hash");
				hash = URLEncoder.encode(hash, "UTF-8");
				
				if (feed.has("data")) {
					JSONArray arr = feed.getJSONArray("data");
					int len = arr.length();
					
					for (int i = 0; i < len; i++) {
						// Each post is parsed in its own try block. A post without "type" or
						// "from", or with a time that cannot be parsed, is skipped, and the
						// remaining posts still load.
						try {
							JSONObject item = arr.getJSONObject(i);
							
							FeedItem feeditem = new FeedItem();

							String type = item.getString("type");
							
							// A post without a link keeps url null, so tapping it does nothing.
							if(item.has("link"))
								feeditem.url = item.getString("link");
							else
								feeditem.url = null;
							
							if (item.has("created_time")) {
								// The English locale keeps parsing the same whatever the device
								// locale is. The time also fills the timeago text.
								SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
								Date date = dateformat.parse(item.getString("created_time"));
								feeditem.date = date;
								feeditem.texts.put(R.id.timeago, HtmlText.getTimeAgo(date));
							}

							// Types are tested in order: photo, link, video, status. Any other
							// type, or an unknown one, gets the event layout.
							if (type.equals("photo")) {
								feeditem.layoutId = R.layout.cell_fbphoto;
								
								// Photo posts require "full_picture" and video posts require
								// "source". If either key is missing, that post is skipped.
								feeditem.images.put(R.id.img, item.getString("full_picture"));
								
								JSONObject obj = item.getJSONObject("from");
								if (obj.has("id")) {
									// The author picture URL is built from the sender's id in
									// "from". Each branch repeats this same step.
									feeditem.authorImage = "https://graph.facebook.com/" + obj.getString("id") + "/picture";
								}
								if (obj.has("name")) {
									feeditem.texts.put(android.support.v4.R.id.text, obj.getString("name"));
								}
								if (item.has("message")) {
									feeditem.texts.put(android.support.design.R.id.message, item.getString("message"));
								} else if (item.has("story")) {
									feeditem.texts.put(android.support.design.R.id.message, item.getString("story"));
								}
							} else if (type.equals("link")) {
								feeditem.layoutId = R.layout.cell_fblink;
								
								JSONObject obj = item.getJSONObject("from");
								if (obj.has("id")) {
									feeditem.authorImage = "https://graph.facebook.com/" + obj.getString("id") + "/picture";
								}
								if (obj.has("name")) {
									feeditem.texts.put(android.support.v4.R.id.text, obj.getString("name"));
								}
								if (item.has("picture")) {
									feeditem.images.put(R.id.img, item.getString("picture"));
								}
								if (item.has("name")) {
									feeditem.texts.put(R.id.name, item.getString("name"));
								}
								if (item.has("description")) {
									feeditem.texts.put(R.id.description, item.getString("description"));
								}
							} else if (type.equals("video")) {
								feeditem.layoutId = R.layout.cell_fbvideo;
								
								JSONObject obj = item.getJSONObject("from");
								if (obj.has("id")) {
									feeditem.authorImage = "https://graph.facebook.com/" + obj.getString("id") + "/picture";
								}
								if (obj.has("name")) {
									feeditem.texts.put(android.support.v4.R.id.text, obj.getString("name"));
								}
								if (item.has("name")) {
									feeditem.texts.put(R.id.name, item.getString("name"));
								}
								if (item.has("description")) {
									feeditem.texts.put(R.id.description, item.getString("description"));
								}
								
								feeditem.videoSource = item.getString("source");
							} else if (type.equals("status")) {
								feeditem.layoutId = R.layout.cell_fbstatus;
								
								JSONObject obj = item.getJSONObject("from");
								if (obj.has("id")) {
									feeditem.authorImage = "https://graph.facebook.com/" + obj.getString("id") + "/picture";
								}
								if (obj.has("name")) {
									feeditem.texts.put(android.support.v4.R.id.text, obj.getString("name"));
								}
								if (item.has("message")) {
									feeditem.texts.put(R.id.description, item.getString("message"));
								}
							} else {
								feeditem.layoutId = R.layout.cell_fbevent;
								
								JSONObject obj = item.getJSONObject("from");
								if (obj.has("id")) {
									feeditem.authorImage = "https://graph.facebook.com/" + obj.getString("id") + "/picture";
								}
								if (obj.has("name")) {
									feeditem.texts.put(android.support.v4.R.id.text, obj.getString("name"));
								}
								if (item.has("picture")) {
									feeditem.images.put(R.id.img, item.getString("picture"));
								}
								if (item.has("name")) {
									feeditem.texts.put(R.id.name, item.getString("name"));
								}
								if (item.has("story")) {
									feeditem.texts.put(R.id.description, item.getString("story"));
								}
							}
							
							if (feeditem.layoutId != 0) {
								// publishProgress passes the item to onProgressUpdate on the UI
								// thread instead of touching items from this background thread.
								publishProgress(feeditem);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return items;
	    }

	    @Override
	    protected void onProgressUpdate(FeedItem... item) {
	    	// Each publishProgress call passes a single item, so only the first element is read.
	    	items.add(item[0]);
	    	// When an adapter existed before, nothing is redrawn here. The new posts appear only
	    	// when onPostExecute installs the fresh adapter.
	    	if (!hasListAdapter) adapter.notifyDataSetChanged();
	        super.onProgressUpdate(item);
	    }
	    
	    @Override
	    protected void onPostExecute(List<FeedItem> result) {
			// Hiding the bar marks loading as finished, which lets a later onActivityCreated on a
			// new view start another load.
			rootView.findViewById(R.id.loading_bar).setVisibility(View.GONE);
			
			if (hasListAdapter) {
				adapter = new FeedItem.FeedItemAdapter(getActivity(), items);
				setListAdapter(adapter);
			}
			
			super.onPostExecute(result);
	    }
	}

}
