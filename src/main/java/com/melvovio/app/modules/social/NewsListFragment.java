/*
 * Shows news rows from the local database that match one column and value: the newest row becomes
 * a header half as tall as the screen is wide, and the rest fill a grid through NewsAdapter.
 * newInstance sets the filter fields directly, and onSaveInstanceState and onCreate carry them
 * across recreation. onCreateView keeps one inflated root view; when it returns that view again it
 * sets isViewReused, so onActivityCreated skips the query. Tapping the header or a grid cell that
 * has an id opens the news detail screen through FormNavigator, with the row id as the "id" extra.
 */
package com.melvovio.app.modules.social;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.GridViewWithHeaderAndFooter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NewsListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private String filterColumn;
    private String filterValue;
    private GridViewWithHeaderAndFooter gridView;

    public static NewsListFragment newInstance(String column, String value) {
        NewsListFragment fragment = new NewsListFragment();
        fragment.filterColumn = column;
        fragment.filterValue = value;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only while filterColumn is still null, so values set by newInstance on this
        // same instance take precedence over the saved bundle.
        if (savedInstanceState != null && filterColumn == null) {
            filterColumn = savedInstanceState.getString("filterColumn");
            filterValue = savedInstanceState.getString("filterValue");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filterColumn", filterColumn);
        outState.putString("filterValue", filterValue);
    }

    @Override
    public void onResume() {
        super.onResume();

        // newInstance sets no arguments, so a page is tracked only when some caller has supplied
        // arguments that contain "launcherid".
        if (getArguments() != null) {
            if (getArguments().containsKey("launcherid")) {
                AnalyticsTracker.instance.trackPage("launcher",
                        getArguments().getString("launcherid", null));
            }
        }
    }

	private View rootView;
	private boolean isViewReused;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new layout is inflated only when rootView is not inside a ViewGroup; otherwise the
		// kept view is removed from its old parent first, because a view can have only one parent.
		if(AppUtils.isNotInViewGroup(rootView))
			rootView = inflater.inflate(R.layout.fragment_newslist, container, false);
		else {
			((ViewGroup)rootView.getParent()).removeView(rootView);
			isViewReused = true;
		}
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!isViewReused){
			gridView = (GridViewWithHeaderAndFooter)this.getView().findViewById(R.id.grid);
	
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
			ArrayList<NewsItem> newsItems = new ArrayList<NewsListFragment.NewsItem>();
	
			// filterValue is bound as a parameter, and String.valueOf turns a null value into the
			// text "null". Sorting by datum descending puts the newest row first, and that row
			// becomes the header.
			Cursor c = DatabaseHelper.getDatabase().rawQuery("SELECT id, datum, title, image FROM news WHERE " + filterColumn + " == ? ORDER BY datum DESC", new String[]{String.valueOf(filterValue)});
			// With no rows there is no header and the list stays empty; zero is even, so no filler
			// cell is added.
			if(c.moveToFirst()){
				int iId = c.getColumnIndex("id");
				int iDatum = c.getColumnIndex("datum");
				int iTitle = c.getColumnIndex("title");
				int iImage = c.getColumnIndex("image");
				// The first row is used here, so the loop below starts at the second row.
				addHeader(c.getString(iId), c.getString(iTitle), c.getString(iImage), c.getString(iDatum));
				while(c.moveToNext()){
					 format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
					// Each datum is read as wall-clock time in this fixed zone and then shown
					// relative to the current time.
					format.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
					Date date = new Date();
					// If parsing fails, date keeps the time at which it was created, so the item
					// is shown as if posted now.
					try {
						date = format.parse(c.getString(iDatum));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The relative string has the form "relative part, time". getView keeps only
					// the text before the first comma.
					newsItems.add(new NewsItem(c.getString(iId), c.getString(iTitle), DateUtils.getRelativeDateTimeString(getActivity(), date.getTime(), DateUtils.MINUTE_IN_MILLIS,DateUtils.WEEK_IN_MILLIS,0).toString()));
				}
			}
	
			c.close();
			// Pad to an even count so the two-column grid is filled
			if(newsItems.size() % 2 == 1){
				// The filler has a null id, so onItemClick ignores taps on it. For example, 5 rows
				// become 6 cells.
				newsItems.add(new NewsItem(null, "", ""));
			}
	
			gridView.setAdapter(new NewsAdapter(newsItems));
	
			gridView.setOnItemClickListener(this);
		}
	}

	/**
	 * Runs from the cursor loop, so the header is added to gridView before onActivityCreated sets
	 * the adapter.
	 */
	private void addHeader(final String id, String title, String image, String datum){
		// Inflating against gridView gives the header AbsListView.LayoutParams, which the cast
		// below needs.
		View header = LayoutInflater.from(getActivity()).inflate(R.layout.view_news_header, gridView, false);
		ViewStyler.applyStyle((ViewGroup)header);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;

		AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
		// A display 1080 px wide gives a header 540 px tall.
		params.height = width/2;
		header.setLayoutParams(params);

		TextView text = (TextView)header.findViewById(android.support.v4.R.id.text);
		TextView timeago = (TextView)header.findViewById(R.id.timeago);
		ImageView adimage = (ImageView)header.findViewById(android.support.v4.R.id.icon);

		text.setText(Html.fromHtml(title));

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
		Date date = new Date();
		try {
			date = format.parse(datum);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Keeps only the relative part before the first comma, the same way getView does for grid
		// cells.
		timeago.setText(DateUtils.getRelativeDateTimeString(getActivity(), date.getTime(), DateUtils.MINUTE_IN_MILLIS,DateUtils.WEEK_IN_MILLIS,0).toString().split(",")[0]);

		ImageLoader loader = new ImageLoader(getActivity());
		loader.displayImage(image, adimage);

		gridView.addHeaderView(header);

		// The id is captured as a final parameter, so each header opens the row it was built from.
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("id", id);
				FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.NEWS_DETAIL, Localization.getLocalizedValue(getActivity(), "news_title_detail"));
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The blank filler cell has a null id, so tapping it does nothing.
		NewsItem item = (NewsItem) parent.getItemAtPosition(position);
		if(item.id != null){
			Intent i = new Intent();
			i.putExtra("id", item.id);
			FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.NEWS_DETAIL, Localization.getLocalizedValue(getActivity(), "news_title_detail"));
		}
	}

	/**
	 * Keeps the list it is given rather than a copy. getItemId always returns 0, so callers look
	 * items up by position.
	 */
	private class NewsAdapter extends BaseAdapter{
		private ArrayList<NewsItem> items;

		public NewsAdapter(ArrayList<NewsItem> newsItems) {
			items = newsItems;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			View v = arg1;
			// A recycled view keeps the style it got when it was first inflated, so applyStyle
			// runs only for new views.
			if(v == null){
				v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_newsitem, arg2, false);
				ViewStyler.applyStyle((ViewGroup)v);
			}

			TextView text = (TextView)v.findViewById(android.support.v4.R.id.text);
			TextView timeago = (TextView)v.findViewById(android.support.v4.R.id.time);

			NewsItem item = (NewsItem) getItem(arg0);
			text.setText(Html.fromHtml(item.title));

			// For the filler's empty date, split returns one empty string, so the cell stays
			// blank.
			timeago.setText(item.date.split(",")[0]);

			return v;
		}

	}

	private class NewsItem{
		public NewsItem(String id, String title, String date){
			this.id = id;
			this.title = title;
			this.date = date;
		}
		public String id;
		public String title;
		public String date;
	}
}
