/*
 * Supplies pages to a ViewPager from a list of objects, inflating one card layout per page. For
 * each ListItem it fills a title, three subtitle lines and an icon, hiding any view whose value is
 * null; any other item becomes an empty View. The object that instantiateItem returns is the page
 * view itself, which isViewFromObject matches by identity and destroyItem removes from the pager.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.R;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.image.ImageLoader;

import java.util.List;

public class CardPagerAdapter extends PagerAdapter {

	private Context context;
	private List<Object> items;
	private int layoutResId;
	private Fragment fragment;
	private String key;
	private ImageLoader imageLoader;

	public CardPagerAdapter(Context context, List<Object> items,
			int layoutResId) {
		this(context, items, layoutResId, null, null);
	}

	public CardPagerAdapter(Context context, List<Object> items,
			int layoutResId, Fragment fragment, String key) {
		this.context = context;
		this.items = items;
		this.layoutResId = layoutResId;
		this.fragment = fragment;
		this.key = key;
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Object item = items.get(position);
		// Items that are not ListItem get an empty title rather than null.
		return item instanceof ListItem ? ((ListItem) item).getTitle() : "";
	}

	@Override
	public void startUpdate(View arg0) {

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated with no parent, so the view is only attached by the addView calls below.
		View view = LayoutInflater.from(context).inflate(layoutResId, null);
		TextView text = (TextView) view.findViewById(R.id.text);
		TextView sub1 = (TextView) view.findViewById(com.melvovio.advanceautoparts300001064.R.id.sub1);
		TextView sub2 = (TextView) view.findViewById(com.melvovio.advanceautoparts300001064.R.id.sub2);
		TextView sub3 = (TextView) view.findViewById(com.melvovio.advanceautoparts300001064.R.id.sub3);

		ImageView icon = (ImageView) view.findViewById(R.id.icon);

		Object item = items.get(position);

		if (item instanceof ListItem) {
			ListItem li = (ListItem) item;

			setTextOrHide(text, li.getTitle());
			setTextOrHide(sub1, li.getSubtitle1());
			setTextOrHide(sub2, li.getSubtitle2());
			setTextOrHide(sub3, li.getSubtitle3());

			if (icon != null) {
				// The icon is cleared first; a null URL hides it instead of loading an image.
				icon.setImageDrawable(null);
				if (li.getImageUrl() == null)
					icon.setVisibility(View.GONE);
				else
					imageLoader.displayImage(li.getImageUrl(), icon);
			}

			container.addView(view);
		} else {
			// The inflated card is dropped, so items that are not ListItem show as a blank page.
			view = new View(context);
			container.addView(view);
		}

		return view;
	}

	/**
	 * A null view means the layout has no such id and is skipped; null text sets GONE, so an item
	 * with only a title and sub1 shows two lines with no gaps.
	 */
	private void setTextOrHide(TextView view, String text) {
		if (view != null) {
			if (text == null)
				view.setVisibility(View.GONE);
			else
				view.setText(text);
		}
	}

	@Override
	public void finishUpdate(View arg0) {

	}

	@Override
	public void destroyItem(View view, int position, Object object) {
		((ViewPager) view).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved, which matches the empty restoreState.
		return null;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {

	}
}
