/*
 * Splits the "urls" extra into a list and pages through it in a ViewPager. Its adapter creates one
 * ImageView per page the pager asks for and removes it when the pager drops that page. Local
 * entries load straight from file paths; remote ones go through a single ImageLoader shared by all
 * pages. An optional close button overlays the top end corner.
 */
package com.melvovio.app.modules;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melvovio.app.utils.image.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen image viewer. Extras: "urls" (comma-separated), "local" (the urls are file paths),
 * "index" (first page shown) and "showClose" (adds a close button).
 */
public class Gallery extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean local = getIntent().getBooleanExtra("local", false);
		final List<String> urls = new ArrayList<String>();
		// Blank pieces are skipped, so "a.jpg,,b.jpg " yields two pages, "a.jpg" and "b.jpg".
		for (String url : getIntent().getStringExtra("urls").split(","))
			if (url.trim().length() > 0)
				urls.add(url.trim());
		final ImageLoader imageLoader = new ImageLoader(this);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);

		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so an identity
				// check is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(Gallery.this);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				if (local)
					image.setImageURI(Uri.fromFile(new File(urls.get(position))));
				else
					imageLoader.displayImage(urls.get(position), image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// ViewPager clamps the index to the page range, so a negative or too large "index" shows
		// the first or the last page.
		pager.setCurrentItem(getIntent().getIntExtra("index", 0));
		root.addView(pager);

		if (getIntent().getBooleanExtra("showClose", false)) {
			ImageButton close = new ImageButton(this);
			close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
			close.setBackgroundColor(Color.TRANSPARENT);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// Added after the pager, so the FrameLayout draws it on top of the images.
			root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		}

		setContentView(root);
	}
}
