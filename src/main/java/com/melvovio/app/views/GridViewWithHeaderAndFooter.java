/*
 * Wraps the adapter passed to setAdapter in a HeaderAdapter whenever headers exist. The
 * HeaderAdapter puts headers.size() × columns cells before the real items. Each header row starts
 * with the header inside a FullWidthLayout, and the rest of that row is invisible filler. The
 * wrapper shifts every later position back by the header cells before asking the inner adapter,
 * and it passes the inner adapter's change notices on to the grid.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with full-width header rows above the items. Each header takes one whole grid row: the
 * first cell holds the header measured at the grid's width, the other cells of that row stay empty.
 */
public class GridViewWithHeaderAndFooter extends GridView {

	private List<View> headers = new ArrayList<>();
	private ListAdapter innerAdapter;

	public GridViewWithHeaderAndFooter(Context context) {
		super(context);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View header) {
		headers.add(header);
		if (innerAdapter != null) {
			// If no header existed before, the grid holds the bare adapter, so the adapter must be
			// wrapped again to gain header rows.
			setAdapter(innerAdapter);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		innerAdapter = adapter;
		// innerAdapter keeps the caller's adapter, so a later addHeaderView wraps that adapter
		// rather than the wrapper.
		super.setAdapter(headers.isEmpty() ? adapter : new HeaderAdapter(adapter));
	}

	private int columns() {
		int columns = getNumColumns();
		// Falls back to one column when getNumColumns gives zero or less, so the products and
		// modulos below never use zero.
		return columns > 0 ? columns : 1;
	}

	/**
	 * Holds a header and measures it across the full grid width.
	 */
	private class FullWidthLayout extends FrameLayout {
		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The header is measured at the grid's inner width, not at the cell width it is
			// offered, e.g. 720 px minus 16 px padding on each side gives 688.
			int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
					- GridViewWithHeaderAndFooter.this.getPaddingLeft()
					- GridViewWithHeaderAndFooter.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	private class HeaderAdapter extends BaseAdapter {
		private final ListAdapter adapter;

		private final DataSetObserver innerObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};
		private int observerCount;

		HeaderAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
			// The inner adapter gets one forwarding observer, added for the first outer observer
			// and removed after the last, so each change is relayed once.
			if (observerCount++ == 0) {
				adapter.registerDataSetObserver(innerObserver);
			}
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			if (--observerCount == 0) {
				adapter.unregisterDataSetObserver(innerObserver);
			}
		}

		private int headerCells() {
			// E.g. 2 headers with 3 columns take 6 cells, so inner item 0 sits at position 6.
			return headers.size() * columns();
		}

		@Override
		public int getCount() {
			return headerCells() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < headerCells() ? null : adapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Header and filler cells are disabled through isEnabled, so not every item is
			// enabled.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= headerCells() && adapter.isEnabled(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			// Makes room for the filler type, which is numbered after the inner adapter's own
			// types.
			return adapter.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (position < headerCells()) {
				// Headers are never recycled; the empty filler cells are.
				return position % columns() == 0 ? IGNORE_ITEM_VIEW_TYPE : adapter.getViewTypeCount() + 1;
			}
			return adapter.getItemViewType(position - headerCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= headerCells()) {
				return adapter.getView(position - headerCells(), convertView, parent);
			}
			// E.g. position 4 with 3 columns falls in row 1, column 1, which is a filler cell of
			// the second header.
			int row = position / columns();
			if (position % columns() == 0) {
				View header = headers.get(row);
				// A view can have only one parent, so the header is taken out of the container
				// from an earlier getView before it is added again.
				ViewGroup oldParent = (ViewGroup) header.getParent();
				if (oldParent != null) {
					oldParent.removeView(header);
				}
				FullWidthLayout container = new FullWidthLayout(parent.getContext());
				container.addView(header);
				container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				return container;
			}
			// The filler cell takes the header's height so the row lines up.
			View filler = convertView != null ? convertView : new View(parent.getContext());
			// Only an explicit height is copied; WRAP_CONTENT and MATCH_PARENT are negative and
			// clamp to 0.
			int height = headers.get(row).getLayoutParams() != null ? headers.get(row).getLayoutParams().height : 0;
			filler.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.max(height, 0)));
			filler.setVisibility(View.INVISIBLE);
			return filler;
		}
	}
}
