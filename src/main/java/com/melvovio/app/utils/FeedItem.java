/*
 * Holds one feed post and draws it as a list row. A FeedItem carries its texts and image URLs
 * keyed by view id, plus the layout to inflate. FeedItemAdapter inflates that layout for each row,
 * writes each text, and hands each image URL and the author image to one ImageLoader shared by all
 * rows. Ids that are missing from the layout are skipped, so one item type can serve layouts that
 * show different subsets of views.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.image.ImageLoader;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One post of a social feed. Texts and images are keyed by the id of the view in layoutId that
 * shows them.
 */
public class FeedItem {
	public String url;
	public Date date;
	public Map<Integer, String> texts = new HashMap<Integer, String>();
	public Map<Integer, String> images = new HashMap<Integer, String>();
	public int layoutId;
	public String authorImage;
	public String videoSource;

	public static class FeedItemAdapter extends ArrayAdapter<FeedItem> {

		private ImageLoader imageLoader;

		public FeedItemAdapter(Activity activity, List<FeedItem> items) {
			super(activity, 0, items);
			imageLoader = new ImageLoader(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FeedItem item = getItem(position);
			// A fresh row is inflated every time and convertView is ignored, since each item may
			// name a different layoutId and a recycled row could lack the needed views.
			View row = LayoutInflater.from(getContext()).inflate(item.layoutId, parent, false);

			for (Map.Entry<Integer, String> text : item.texts.entrySet()) {
				TextView view = (TextView) row.findViewById(text.getKey());
				if (view != null) view.setText(text.getValue());
			}
			for (Map.Entry<Integer, String> image : item.images.entrySet()) {
				ImageView view = (ImageView) row.findViewById(image.getKey());
				if (view != null) imageLoader.displayImage(image.getValue(), view);
			}
			ImageView author = (ImageView) row.findViewById(android.support.v4.R.id.icon);
			if (author != null && item.authorImage != null) {
				imageLoader.displayImage(item.authorImage, author);
			}
			return row;
		}
	}
}
