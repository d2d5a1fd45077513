/*
 * A PagerAdapter that builds one ImageView per page and dims all but the current page's dot. Each
 * image is either loaded from a URL through one shared ImageLoader or decoded directly from a
 * local file. The dots are created once in the constructor, one per image, and setPrimaryItem only
 * restyles them while their count still matches the image list. The ScaleType constructor chains
 * to the boolean one with localFiles false, then replaces the default FIT_CENTER.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.melvovio.app.utils.image.ImageLoader;

import java.util.List;

/**
 * Pages through images, one per page, with a row of dots showing the current page. Images are
 * URLs, or local file paths when localFiles is set.
 */
public class AgendaSession extends PagerAdapter {

	private Activity activity;
	private List<String> images;
	private LinearLayout dots;
	private ScaleType scaleType = ScaleType.FIT_CENTER;
	private boolean localFiles;
	private ImageLoader imageLoader;
	/**
	 * -1 matches no page, so the first setPrimaryItem call always styles the dots.
	 */
	private int currentPage = -1;

	public AgendaSession(Activity activity, List<String> images, LinearLayout dots, ScaleType scaleType) {
		this(activity, images, dots, false);
		// This is set after the chained constructor, which leaves FIT_CENTER in place. This
		// constructor therefore serves URL images only.
		this.scaleType = scaleType;
	}

	public AgendaSession(Activity activity, List<String> images, LinearLayout dots, boolean localFiles) {
		this.activity = activity;
		this.images = images;
		this.dots = dots;
		this.localFiles = localFiles;
		imageLoader = new ImageLoader(activity);

		// One dot per image; a single image needs none.
		if (dots != null && images.size() > 1) {
			// 8 dp in pixels: at density 2.0 a dot is 16 px square, with 8 px of margin on each
			// side.
			int size = (int) (8 * activity.getResources().getDisplayMetrics().density);
			for (int i = 0; i < images.size(); i++) {
				View dot = new View(activity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
				params.setMargins(size / 2, 0, size / 2, 0);
				dot.setLayoutParams(params);
				// All dots share the text colour; the current one differs only by the alpha set in
				// setPrimaryItem.
				dot.setBackgroundDrawable(ViewStyler.colorDrawable(ThemeColors.getColor("textcolor")));
				dots.addView(dot);
			}
		}
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(activity);
		imageView.setScaleType(scaleType);
		if (localFiles) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size, so inSampleSize can be chosen before the
			// real decode allocates the full bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(images.get(position), options);
			options.inSampleSize = ImageLoader.calculateInSampleSize(options, 0, 0);
			// This must be reset, or the second decode would again return no bitmap.
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(images.get(position), options);
			imageView.setImageBitmap(bitmap);
		} else {
			imageLoader.displayImage(images.get(position), imageView);
		}
		// The pager expects instantiateItem to add the view itself. The view is also returned as
		// the page key, which is why isViewFromObject compares by identity.
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// Skipped when the page has not changed. Also skipped when the dot count differs from the
		// image list, as with a single image that got no dots, so getChildAt never indexes past
		// the dots.
		if (position != currentPage && dots != null && dots.getChildCount() == images.size()) {
			for (int i = 0; i < dots.getChildCount(); i++) {
				// The current page's dot is fully opaque; the others are at 30%.
				dots.getChildAt(i).setAlpha(i == position ? 1f : 0.3f);
			}
			currentPage = position;
		}
	}
}
