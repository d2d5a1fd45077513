/*
 * Shows one feed of news, Facebook, Twitter and Instagram items for the current event, fetched
 * from the "getNews/complete" endpoint, sorted newest first and listed through NewsAdapter.
 * onActivityCreated works out which sources the event has, counts them and starts the fetch task.
 * BackgroundTaskUtil then calls onPreTask, performTask and onPostTask by task name: these show the
 * loading bar, do the work and hide the bar again. The full fetched list is kept in newsItems, and
 * the filter bar's four show flags decide which of its items a filter task hands to the adapter.
 * Tapping a row opens the detail screen with the item's JSON and a content type.
 */
package com.melvovio.app.modules.social;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFeedFragment extends BaseListFragment implements BackgroundTaskUtil.BackgroundTaskListener {

	/**
	 * Set when onCreateView reuses the existing rootView, so onActivityCreated does not fetch the
	 * list again.
	 */
	private boolean viewRestored;
	private View rootView;
	/**
	 * Complete fetched list, newest first. Filter tasks always start from this list, never from
	 * the subset on screen, so a source that is hidden and then shown again comes back.
	 */
	private ArrayList<NewsItem> newsItems;
  private View filterView;
  private MenuItem filterMenuItem;
  /**
   * Whether each source is set up for the event, filled in by onActivityCreated.
   */
  private boolean newsEnabled;
  private boolean facebookEnabled;
  private boolean twitterEnabled;
  private boolean instagramEnabled;
  private String languageCode;

  /**
   * Per-source filter flags. They all start true, so the first display is unfiltered. When the
   * filter bar is first built, the flag of each disabled source is cleared.
   */
  private boolean showNews = true;
  private boolean showFacebook = true;
  private boolean showTwitter = true;
  private boolean showInstagram = true;

  /**
   * Number of enabled sources, from 0 to 4. The filter menu item is added only when it is above 1.
   */
  private short sourceCount = 0;

  /**
   * Tracks whether the filter bar has been slid into view. It flips each time the filter item is
   * chosen.
   */
  boolean filterVisible = false;

  @Override
  public void onResume() {
    super.onResume();
    // Expects the fragment to have arguments. The launcher id defaults to null when that key is
    // absent.
    AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Prevent view reinflation.
    if (AppUtils.isNotInViewGroup(rootView)) {
      rootView = inflater.inflate(R.layout.listview, container, false);
    } else {
      ((ViewGroup) rootView.getParent()).removeView(rootView);
      viewRestored = true;
    }

    setHasOptionsMenu(true);
    return rootView;
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // sourceCount is set in onActivityCreated. For example, news plus Twitter gives 2, so the item
    // is added, while a single source gives no filter item. If the menu is built while the count
    // is still 0, no item appears.
    if (sourceCount > 1) {
      // Only add the filter menu when necessary.
      filterMenuItem = menu.add(0, 2011, 0, "Filter");
      filterMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      Drawable icon = ViewStyler.tintIcon(getActivity(), R.drawable.feed_selection, ThemeColors.getColor("navigationColor"));
      filterMenuItem.setIcon(icon);
    }

  }
  
  @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

    // Determine the active sources
    String eventId = CurrentEvent.getInstance().getEventId();
    newsEnabled = LauncherHelper.hasLauncherForEvent(LauncherHelper.news, eventId);
    // Only the first social row for the event is read. Its facebookid, twittersearchurl and
    // instagramsearchurl columns, read through getBoolean, decide whether each social source is
    // on.
    DataRow msData = DatabaseHelper.queryFirst("social", "eventid", eventId);
    facebookEnabled = msData.getBoolean("facebookid");
    twitterEnabled = msData.getBoolean("twittersearchurl");
    instagramEnabled = msData.getBoolean("instagramsearchurl");

    // Count the number of enabled sources.
    sourceCount = 0;
    // The count is reset just above, so a repeated onActivityCreated does not add to an old total.
    if (newsEnabled) ++sourceCount;
    if (facebookEnabled) ++sourceCount;
    if (twitterEnabled) ++sourceCount;
    if (instagramEnabled) ++sourceCount;

    // Fetch the news unless the view was restored.
		if (!viewRestored) {
      // The result arrives in onFetchResult, which stores it as newsItems and displays it.
      BackgroundTaskUtil.executeTask(this, "TASK_FETCH_NEWS", null);
		}
	}

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Matches the filter item's id. Any other item goes straight to the superclass.
    if (2011 == item.getItemId()) {
      // The filter bar is built on the first selection and reused after that.
      if (filterView == null) {

        // Inflate the filter bar.
        LinearLayout buffer = (LinearLayout) getActivity().findViewById(R.id.abovelist);
        // The container is hidden while the bar is added and then shown again. The bar is then
        // shifted up by its current height, the same offset used later to slide it away.
        buffer.setVisibility(View.INVISIBLE);

        LayoutInflater inflater = getLayoutInflater(getActivity().getIntent().getExtras());
        filterView = inflater.inflate(R.layout.feed_filter, null);
        buffer.addView(filterView);
        buffer.setVisibility(View.VISIBLE);
        filterView.requestFocus();
        filterView.setTranslationY(-filterView.getHeight());

        // Set the content descriptions for accessibility
        View composeButton = filterView.findViewById(R.id.toggle_news);
        composeButton.setContentDescription(Localization.getLocalizedValue(getContext(), "news_label_news"));
        composeButton = filterView.findViewById(R.id.toggle_facebook);
        composeButton.setContentDescription(Localization.getLocalizedValue(getContext(), "news_label_facebook"));
        composeButton = filterView.findViewById(R.id.toggle_instagram);
        composeButton.setContentDescription(Localization.getLocalizedValue(getContext(), "news_label_instagram"));
        composeButton = filterView.findViewById(R.id.toggle_twitter);
        composeButton.setContentDescription(Localization.getLocalizedValue(getContext(), "news_label_twitter"));

        // Apply the default filter for the active sources.
        if (!newsEnabled) {
          filterView.findViewById(R.id.toggle_news).setVisibility(View.GONE);
          showNews = false;
        } else {
          filterView.findViewById(R.id.toggle_news).setSelected(true);
        }
        if (!facebookEnabled) {
          filterView.findViewById(R.id.toggle_facebook).setVisibility(View.GONE);
          showFacebook = false;
        } else {
          filterView.findViewById(R.id.toggle_facebook).setSelected(true);
        }
        if (!instagramEnabled) {
          filterView.findViewById(R.id.toggle_instagram).setVisibility(View.GONE);
          showInstagram = false;
        } else {
          filterView.findViewById(R.id.toggle_instagram).setSelected(true);
        }
        if (!twitterEnabled) {
          filterView.findViewById(R.id.toggle_twitter).setVisibility(View.GONE);
          showTwitter = false;
        } else {
          filterView.findViewById(R.id.toggle_twitter).setSelected(true);
        }

        // Add click listeners
        filterView.findViewById(R.id.toggle_news).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View btn) {
            showNews = !showNews;
            btn.setSelected(showNews);
            if (showNews) {
              ((ImageView) btn).setImageResource(R.drawable.feed_news_on);
            } else {
              ((ImageView) btn).setImageResource(R.drawable.feed_news);
            }
            filterNews();
          }
        });
        filterView.findViewById(R.id.toggle_facebook).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View btn) {
            showFacebook = !showFacebook;
            btn.setSelected(showFacebook);
            if (showFacebook) {
              ((ImageView) btn).setImageResource(R.drawable.feed_facebook_on);
            } else {
              ((ImageView) btn).setImageResource(R.drawable.feed_facebook);
            }
            filterNews();
          }
        });
        filterView.findViewById(R.id.toggle_instagram).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View btn) {
            showInstagram = !showInstagram;
            btn.setSelected(showInstagram);
            if (showInstagram) {
              ((ImageView) btn).setImageResource(R.drawable.feed_instagram_on);
            } else {
              ((ImageView) btn).setImageResource(R.drawable.feed_instagram);
            }
            filterNews();
          }
        });
        filterView.findViewById(R.id.toggle_twitter).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View btn) {
            showTwitter = !showTwitter;
            btn.setSelected(showTwitter);
            if (showTwitter) {
              ((ImageView) btn).setImageResource(R.drawable.feed_twitter_on);
            } else {
              ((ImageView) btn).setImageResource(R.drawable.feed_twitter);
            }
            filterNews();
          }
        });
      }

      // Translation 0 shows the bar, and minus its height moves it back up. filterVisible records
      // which of the two was done.
      if (filterVisible) {
        filterView.animate().translationY(-filterView.getHeight());
        filterVisible = false;
      } else {
        filterView.animate().translationY(0);
        filterVisible = true;
      }

    }

    // The superclass receives every item, the filter item included.
    return super.onOptionsItemSelected(item);
  }

  private void filterNews(){
    // Filtering is skipped while a fetch is running or before any items exist. The full list is
    // passed so that hidden sources can return.
    if (!BackgroundTaskUtil.isTaskRunning("TASK_FETCH_NEWS") && newsItems != null && !newsItems.isEmpty()) {
      BackgroundTaskUtil.executeTask(this, "TASK_FILTER_NEWS", newsItems);
    }
  }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only NewsItem rows open details; any other list object is ignored.
		Object obj = l.getItemAtPosition(position);
		if (obj instanceof NewsItem) {
			NewsItem item = (NewsItem) obj;
			Intent in = new Intent();
			in.putExtra("id", item.id);
			in.putExtra("feedObject", item.toJson());
			// Maps the source to the detail content type. A source outside these four gets no
			// newsType extra either.
			if (item.source.equals("twitter")) {
				in.putExtra("newsType", NewsDetailFragment.ContentType.TWITTER);
			} else if (item.source.equals("facebook")) {
				in.putExtra("newsType", NewsDetailFragment.ContentType.FACEBOOK);
			} else if (item.source.equals("instagram")) {
				// Instagram items carry no news type.
			} else if (item.source.equals("news")) {
				in.putExtra("newsType", NewsDetailFragment.ContentType.NEWS);
			}
			
			// Opens the detail screen under a localized title, carrying the id, the item JSON and
			// the type chosen above.
			FormNavigator.navigateToClassName(getActivity(), in, FormNavigator.newsDetailScreen, Localization.getLocalizedValue(getActivity(), "news_title_detail"));
		}
	}

  @Override
  public void onPreTask(String taskName) {
    // Runs for both tasks, so a filter also shows the loading bar until onPostTask hides it.
    showLoading();
  }

  private void showLoading() {
    rootView.findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    rootView.findViewById(R.id.loading_bar).setVisibility(View.GONE);
  }

  @Override
  public Object performTask(String taskName, Object argument) {
    Object results = null;
    // The task name picks the work. An unknown name yields null, and onPostTask has no branch for
    // it.
    switch (taskName) {
      case "TASK_FETCH_NEWS":
        results = fetchNews();
        break;
      case "TASK_FILTER_NEWS":
        results = filterItems(argument);
        break;
    }
    return results;
  }

  private ArrayList<NewsItem> filterItems(Object argument) {
    ArrayList<NewsItem> results = null;
    // Returns null for anything but an ArrayList, and onFilterResult ignores null. Example: with
    // showTwitter false, a list of one news item and one Twitter item becomes just the news item.
    // Items whose source is none of the four names are dropped whenever filtering runs, although
    // the fetched list shows them.
    if (argument != null && argument instanceof ArrayList) {
      results = new ArrayList<>();
      ArrayList<NewsItem> originals = (ArrayList<NewsItem>) argument;
      for (NewsItem item : originals) {
        if ((item.source.equals("news") && showNews)
        || (item.source.equals("twitter") && showTwitter)
        || (item.source.equals("facebook") && showFacebook)
        || (item.source.equals("instagram") && showInstagram)) {
          // Add this item if the filter allows it.
          results.add(item);
        }
      }
    }
    return results;
  }

  private ArrayList<NewsItem> fetchNews() {
    List<NameValuePair> properties = new ArrayList<>();
    properties.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
    properties.add(new BasicNameValuePair("lang", DeviceUtils.resolveLanguage(getContext(), languageCode)));

    // Requests the event's items in the resolved language.
    String json = ApiClient.fetchJson("getNews/complete", properties, getActivity(), false);
    ArrayList<NewsItem> tmpItems = new ArrayList<>();
    // Any failure, such as an unparsable body or a missing data array, is logged. Items built
    // before the failure are kept, so an error gives a partial or empty list rather than null.
    try {
      JSONObject o = new JSONObject(json);
      JSONArray users = o.getJSONArray("data");
      int maxLength = users.length();
      for (int i=0; i<maxLength; i++) {
        JSONObject json1 = users.getJSONObject(i);
        tmpItems.add(new NewsItem(json1));
      } 
    } catch (Exception e) {
      AppConfig.Logger.logTagged("News", "Error while fetching news : " + e.getMessage());
    }
    // Sorted newest first by NewsDateComparator. filterItems keeps this order because it copies
    // items in sequence.
    Collections.sort(tmpItems, new NewsDateComparator());
    return tmpItems;
  }

  @Override
  public void onPostTask(String taskName, Object results) {
    // The loading bar is hidden for every task, whatever the result.
    hideLoading();
    switch (taskName) {
      case "TASK_FETCH_NEWS":
        onFetchResult(results);
        break;
      case "TASK_FILTER_NEWS":
        onFilterResult(results);
        break;
    }
  }

  /**
   * Shows the subset without replacing newsItems, which stays the source for later filters.
   */
  private void onFilterResult(Object results) {
    if (results != null && results instanceof ArrayList) {
      displayNews((ArrayList) results);
    }
  }

  private void onFetchResult(Object results) {
    if (results != null && results instanceof ArrayList) {
      // Stored as the full list that filterNews works from.
      newsItems = (ArrayList<NewsItem>) results;
      displayNews(newsItems);
    }
  }

  private void displayNews(ArrayList<NewsItem> results) {
    FragmentActivity activity = getActivity();
    // getActivity is null once the fragment is detached, so a task that finishes late shows
    // nothing.
    if (activity != null) {
      setListAdapter(new NewsAdapter(activity, results));
    }
  }

  @Override
  public void onCancelTask(String taskName, Object argument) {
  }

  /**
   * Builds one feed cell per item: a source badge, an optional author avatar and content image,
   * text chosen by source, and a relative time.
   */
  private class NewsAdapter extends ArrayAdapter<NewsItem> {

    private ImageLoader imageLoader;

    public NewsAdapter(Context context, List<NewsItem> objects) {
      super(context, 0, objects);
      // Each displayNews call creates a new adapter, and with it a new ImageLoader.
      imageLoader = new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      // A new cell is inflated for every position; convertView is not reused.
      convertView = inflater.inflate(R.layout.cell_news_feed, parent, false);
      NewsItem item = getItem(position);
      RoundedImageView userImage = (RoundedImageView)convertView.findViewById(R.id.icon);
      userImage.setBorderWidth(0);
      userImage.setBackgroundColor(Color.parseColor("#ffffff"));
      userImage.setInnerColor(Color.parseColor("#ffffff"));
      userImage.setColor(Color.parseColor("#ffffff"));
      TextView titleTV = (TextView)convertView.findViewById(R.id.name);
      TextView descriptionTV = (TextView)convertView.findViewById(R.id.text);
      ImageView contentImage = (ImageView)convertView.findViewById(R.id.image);
      ImageView imageType = (ImageView)convertView.findViewById(R.id.imagetype);
      TextView dateTV = (TextView)convertView.findViewById(R.id.time);

      // Picks the source badge. An unrecognized source falls back to the news icon.
      if (item.source.equals("news")){
        imageType.setImageResource(R.drawable.feed_news);
      }
      else if (item.source.equals("twitter")){
        imageType.setImageResource(R.drawable.feed_twitter);
      }
      else if (item.source.equals("facebook")){
        imageType.setImageResource(R.drawable.feed_facebook);
      }
      else if (item.source.equals("instagram")){
        imageType.setImageResource(R.drawable.feed_instagram);
      }
      else{
        imageType.setImageResource(R.drawable.feed_news);
      }

      userImage.setImageDrawable(null);

      // An empty value or the literal text "null" means there is no avatar, and the view is
      // removed from the layout.
      if (item.authorImage.isEmpty() || item.authorImage.equals("null")) {
        userImage.setVisibility(View.GONE);
      } else {
        userImage.setVisibility(View.VISIBLE);
        // Facebook URLs are changed from http to https and written back into the item, so the
        // rewritten URL is kept. The avatar is requested at 80 by 80.
        item.authorImage = item.source.equals("facebook")?item.authorImage.replace("http://","https://"):item.authorImage;
        imageLoader.displayImage(item.authorImage, userImage, 80, 80);
      }

      int mPlaceHolderHeight = contentImage.getLayoutParams().height;
      int mPlaceHolderWidth = contentImage.getLayoutParams().width;
      // The same empty or "null" rule hides the content image.
      if (item.imageUrl.isEmpty() || item.imageUrl.equals("null")) {
        contentImage.setVisibility(View.GONE);
      } else {
        contentImage.setVisibility(View.VISIBLE);
        item.imageUrl = item.source.equals("facebook")?item.imageUrl.replace("http://", "https://"):item.imageUrl;
        if (item.source.equals("facebook")) {
          Log.v("FRD_IMG", item.content);
          Log.v("FRD_IMG", item.imageUrl);
        }
        // The image is requested at the placeholder's layout height and width.
        imageLoader.displayImage(item.imageUrl, contentImage, contentImage.getLayoutParams().height, contentImage.getLayoutParams().width);
      }

      // News items render title and content as HTML. Social items use the author name as the
      // title, hidden when it is the text "null". They show content for Twitter and Facebook, and
      // the title field for Instagram and any other source.
      if (item.source.equals("news")){
        descriptionTV.setText(Html.fromHtml(item.content));
        titleTV.setText(Html.fromHtml(item.title));
      }
      else{
        if (item.authorName.equals("null")) {
          titleTV.setVisibility(View.GONE);
        } else {
          titleTV.setText(item.authorName);
        }

        if (item.source.equals("twitter")||item.source.equals("facebook")) {
          descriptionTV.setText(item.content);
        } else {
          descriptionTV.setText(item.title);
        }
      }

      titleTV.setTextColor(ThemeColors.getColor("textcolor"));
      descriptionTV.setTextColor(ThemeColors.getColor("textcolor"));
      dateTV.setTextColor(ThemeColors.getColor("textcolor"));

      // Timestamps are parsed in this pattern as GMT. If parsing fails, date keeps the current
      // time, so the cell shows a time relative to now.
      SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

      sdfTimestamp.setTimeZone(TimeZone.getTimeZone("GMT"));

      Date date = new Date();

      try {
        date = sdfTimestamp.parse(item.date);
      }catch (Exception e) {
        e.printStackTrace();
      }

      dateTV.setText(TimeFormatter.formatRelative(date.getTime(), getContext()));

      // Applies the shared view styling to the whole cell before it is returned.
      ViewStyler.applyStyle((ViewGroup) convertView);
      return convertView;
    }

  }

  /**
   * Orders NewsItem objects newest first by their raw date text.
   */
  public class NewsDateComparator implements Comparator {
    @Override
    public int compare(Object obj1,Object obj2) {
      NewsItem feed1 = (NewsItem) obj1;
      NewsItem feed2 = (NewsItem) obj2;
      return compareItems(feed1,feed2);
    }

    public int compareItems(NewsItem obj1, NewsItem obj2) {
      // Compares the date strings with the operands reversed, so the larger string sorts first.
      // For fixed-width strings in the pattern the adapter parses, larger means later, so the
      // newest item leads.
      return (obj2.date).compareTo(obj1.date);
    }
  }
}
