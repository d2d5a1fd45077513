/*
 * Binds a list of objects to rows inflated from the given layout. Each ListItem fills a title,
 * three subtitles and an icon image loaded through ImageLoader, and any other entry becomes an
 * empty placeholder View. Recycled rows are checked, so a placeholder is never reused as a bound
 * row.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.support.v4.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.image.ImageLoader;

import java.util.List;

public class ItemListAdapter extends BaseAdapter {

	private Context context;
	private List<Object> items;
	private int layoutId;
    private ImageLoader imageLoader;

	public ItemListAdapter(Context context, List<Object> items, int layoutId) {
		this.context = context;
		this.items = items;
		this.layoutId = layoutId;
        imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled bare View came from the placeholder branch and has no child views, so it is
		// inflated afresh just like a missing row.
		if (convertView == null || convertView.getClass() == View.class)
			convertView = LayoutInflater.from(context).inflate(layoutId, null);

		// A lookup returns null when the layout lacks that id; setTextOrHide and the icon check
		// tolerate this.
		TextView textView = (TextView) convertView.findViewById(R.id.text);
		// Subtitle ids come from the app's own resource class, while the title and icon ids come
		// from the support library R imported above.
		TextView sub1View = (TextView) convertView.findViewById(com.melvovio.advanceautoparts300001064.R.id.sub1);
		TextView sub2View = (TextView) convertView.findViewById(com.melvovio.advanceautoparts300001064.R.id.sub2);
        TextView sub3View = (TextView) convertView.findViewById(com.melvovio.advanceautoparts300001064.R.id.sub3);

        ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

		Object item = items.get(position);

		if(item instanceof ListItem) {
			ListItem listItem = (ListItem) item;

			setTextOrHide(textView, listItem.getTitle());
			setTextOrHide(sub1View, listItem.getSubtitle1());
			setTextOrHide(sub2View, listItem.getSubtitle2());
            setTextOrHide(sub3View, listItem.getSubtitle3());

            if (iconView != null) {
                // Clearing the drawable first stops a recycled row from keeping the previous
                // item's image.
                iconView.setImageDrawable(null);

                if (listItem.getImageUrl() == null ) {
                    iconView.setVisibility(View.GONE);
                } else {
                    iconView.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(listItem.getImageUrl(), iconView);
                }
            }
		} else {
			// Non-ListItem entries render as this bare View, which the class check at the top
			// recognizes when the view comes back for reuse.
			convertView = new View(context);
		}

		return convertView;
	}

	private void setTextOrHide(TextView view, String text) {
		if (view == null)
			return;

		// Only null hides the view; an empty string leaves it visible with no text.
		if (text == null)
			view.setVisibility(View.GONE);
		else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}

}
