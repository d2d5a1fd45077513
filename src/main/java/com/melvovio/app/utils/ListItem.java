/*
 * Models a list row and draws lists that mix these rows with String headers. ListItem holds an id,
 * a title, subtitles, an image URL, person fields, search text, tags and labels; many of its
 * getters are aliases over the id, subtitle1 and subtitle2. ListItemAdapter fills one reusable
 * cell layout per ListItem, turns each String into a separator and anything else into an empty
 * view. It keeps its own copy of the full list, so its Filter can rebuild the shown rows from
 * scratch for each query. ItemAdapter instead inflates each item's own layoutId and fills the
 * texts map by view id.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.views.LabelView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a list: an id, a title, up to three subtitle lines and an image. Lists mix these with
 * plain Strings, which are shown as section headers.
 */
public class ListItem {

	public String id;
	private String title;
	private String subtitle1;
	private String subtitle2;
	private String subtitle3;
	public String imageUrl;
	/**
	 * name and firstName start as the title; fillFromRow replaces them with column values.
	 */
	private String name;
	private String firstName;
	private String company;
	/**
	 * The comma-joined extra columns, or null when they join to nothing.
	 */
	private String extra;
	private String color;
	/**
	 * Matched by ListItemAdapter's filter besides the title; set by setSearchText, setLabel and
	 * fillFromRow, and each call replaces the previous value.
	 */
	private String searchText;
	private boolean checked;
	private boolean header;
	/**
	 * When shown, each LabelView is moved into the row's label container, so a label appears in
	 * one row at a time.
	 */
	private List<LabelView> labels = new ArrayList<LabelView>();

	/**
	 * premium and highlighted both switch the row to the premium text and background colors.
	 */
	public boolean premium;
	public boolean highlighted;
	public boolean selectable = true;
	/**
	 * Filled by setTags and setTag; entries accumulate and duplicates are kept.
	 */
	public List<String> tags = new ArrayList<String>();

	// Free-form rows: each text goes to the view with that id in the item's own layout.
	public Map<Integer, String> texts = new HashMap<Integer, String>();
	public Date date;
	/**
	 * Read by ItemAdapter, which inflates this layout; the default 0 is not a layout resource.
	 */
	public int layoutId;

	public ListItem() {
	}

	/**
	 * subtitle3 and imageUrl stay null.
	 */
	public ListItem(String id, String title, String subtitle1, String subtitle2) {
		this(id, title, subtitle1, subtitle2, null, null);
	}

	public ListItem(String id, String title, String subtitle1, String subtitle2, String imageUrl) {
		this(id, title, subtitle1, subtitle2, null, imageUrl);
	}

	/**
	 * premium is set after the shared constructor, which leaves it false.
	 */
	public ListItem(String id, String title, String subtitle1, String subtitle2, String imageUrl, boolean premium) {
		this(id, title, subtitle1, subtitle2, null, imageUrl);
		this.premium = premium;
	}

	/**
	 * The constructor the others delegate to. It also seeds name and firstName with the title.
	 */
	public ListItem(String id, String title, String subtitle1, String subtitle2, String subtitle3, String imageUrl) {
		this.id = id;
		this.title = title;
		this.name = title;
		this.firstName = title;
		this.subtitle1 = subtitle1;
		this.subtitle2 = subtitle2;
		this.subtitle3 = subtitle3;
		this.imageUrl = imageUrl;
	}

	/**
	 * An inbox row: the title, the message text as detail and the time as subtitle. The meeting
	 * status is already part of the text.
	 */
	public ListItem(String id, CharSequence status, String title, String detail, String subtitle, String imageUrl) {
		// The arguments are reordered: subtitle becomes subtitle1 and detail becomes subtitle2.
		this(id, title, subtitle, detail, null, imageUrl);
	}

	/**
	 * Reads each part from the named column of the row; a null column name leaves that part null.
	 */
	public ListItem(DataRow row, String idColumn, String titleColumn, String subtitle1Column, String subtitle2Column, String imageColumn) {
		this(column(row, idColumn), column(row, titleColumn), column(row, subtitle1Column), column(row, subtitle2Column), null, column(row, imageColumn));
	}

	static String column(DataRow row, String column) {
		// A null column name yields null without reading the row.
		return column == null ? null : row.getString(column);
	}

	public String getId() {
		return id;
	}

	/**
	 * getKey, getGuid, getScanCode, getTypeAndId and getItemId all return the same id field.
	 */
	public String getKey() {
		return id;
	}

	public String getGuid() {
		return id;
	}

	public String getScanCode() {
		return id;
	}

	public String getTypeAndId() {
		return id;
	}

	public String getItemId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getCompany() {
		return company;
	}

	public String getSubtitle1() {
		return subtitle1;
	}

	/**
	 * getSubtitle and getValue return subtitle1; getDetail and getSection return subtitle2.
	 */
	public String getSubtitle() {
		return subtitle1;
	}

	public String getValue() {
		return subtitle1;
	}

	public String getSubtitle2() {
		return subtitle2;
	}

	public String getDetail() {
		return subtitle2;
	}

	public String getSection() {
		return subtitle2;
	}

	public String getSubtitle3() {
		return subtitle3;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getExtra() {
		return extra;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getSearchText() {
		return searchText;
	}

	public ListItem setSearchText(String searchText) {
		this.searchText = searchText;
		return this;
	}

	// The label is what the list filter matches besides the title.
	public ListItem setLabel(String label) {
		// Replaces the search text rather than adding to it.
		return setSearchText(label);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isHeader() {
		return header;
	}

	public void markAsHeader() {
		header = true;
	}

	public void addLabel(LabelView label) {
		labels.add(label);
	}

	public List<LabelView> getLabels() {
		return labels;
	}

	/**
	 * Space-separated tags, as GROUP_CONCAT(tag, ' ') returns them.
	 */
	public ListItem setTags(String tagList) {
		// "vip  speaker" adds "vip" and "speaker": the double space gives an empty piece, which is
		// skipped. A blank or null list adds nothing.
		if (!TextHelper.isBlank(tagList)) {
			for (String tag : tagList.split(" ")) {
				if (tag.length() > 0) tags.add(tag);
			}
		}
		return this;
	}

	public ListItem setTag(String tag) {
		// Also split on spaces, so a value such as "a b" becomes two tags.
		return setTags(tag);
	}

	public void setFields(DataRow row, String firstNameColumn, String nameColumn, String companyColumn) {
		fillFromRow(row, firstNameColumn, nameColumn, companyColumn);
	}

	/**
	 * The extra columns are joined into the extra line, and every part also goes into the search
	 * text.
	 */
	public void fillFromRow(DataRow row, String firstNameColumn, String nameColumn, String companyColumn, String... extraColumns) {
		// Each field is overwritten, even when the column gives null.
		firstName = row.getString(firstNameColumn);
		name = row.getString(nameColumn);
		company = row.getString(companyColumn);

		String[] extras = new String[extraColumns.length];
		for (int i = 0; i < extraColumns.length; i++) {
			extras[i] = row.getString(extraColumns[i]);
		}
		// With no extra columns, extra keeps whatever it held before.
		if (extras.length > 0) {
			String joined = TextHelper.joinWith(", ", extras);
			extra = joined.length() == 0 ? null : joined;
		}
		// Rebuilt from the new fields, discarding any earlier setSearchText value.
		searchText = TextHelper.joinWords(firstName, name, company, extra);
	}

	@Override
	public String toString() {
		return title;
	}

	/**
	 * Shows ListItems in the item layout and Strings as section separators. A placeholder drawable
	 * is shown while an image loads or when an item has none; 0 means no placeholder.
	 */
	public static class ListItemAdapter extends ArrayAdapter<Object> {

		/**
		 * Used for every ListItem row until setItemLayout changes it.
		 */
		private int layoutResId = R.layout.cell_tcobject;
		private int imagePlaceholder;
		private boolean showIcons = true;
		/**
		 * Non-zero shows title initials in place of a missing image; it is set by setMode or by a
		 * small value passed as the placeholder.
		 */
		private int initialsMode = 0;
		/**
		 * Side in dp; 0 keeps the size from the layout.
		 */
		private int imageSize = 0;
		private int columnCount = 1;
		/**
		 * Read once when the adapter is built, not on each row.
		 */
		private int textColor = ThemeColors.getColor("textcolor");
		private ImageLoader imageLoader;
		/**
		 * A separate copy of every item, so filtering can restore rows after the shown list has
		 * been narrowed.
		 */
		private List<Object> allItems = new ArrayList<Object>();

		public ListItemAdapter(Context context, List items) {
			this(context, items, 0, true);
		}

		public ListItemAdapter(Context context, List items, int imagePlaceholder) {
			this(context, items, imagePlaceholder, true);
		}

		@SuppressWarnings("unchecked")
		public ListItemAdapter(Context context, List items, int imagePlaceholder, boolean showIcons) {
			// ArrayAdapter keeps the given list as its backing store, so clear and addAll in
			// publishResults change the caller's list too.
			super(context, 0, items);
			this.imagePlaceholder = imagePlaceholder;
			// Some lists pass their view mode here (1: initials) rather than a drawable id.
			if ((imagePlaceholder >>> 24) == 0) {
				this.imagePlaceholder = 0;
				this.initialsMode = imagePlaceholder;
			}
			this.showIcons = showIcons;
			// The copy is taken once, so items added to the adapter later are missing from it and
			// vanish after the next filter.
			allItems.addAll(items);
			imageLoader = new ImageLoader(context);
		}

		public void setItemLayout(int layoutResId) {
			// Takes effect for rows drawn afterwards; recycled rows from the old layout fail the
			// tag check in getView and are inflated anew.
			this.layoutResId = layoutResId;
		}

		public void setLayoutRes(int layoutResId) {
			setItemLayout(layoutResId);
		}

		public void setLayoutResource(int layoutResId) {
			setItemLayout(layoutResId);
		}

		public void setCellLayout(int layoutResId) {
			setItemLayout(layoutResId);
		}

		public void setLayout(int layoutResId) {
			setItemLayout(layoutResId);
		}

		/**
		 * A non-zero mode shows the initials of the title where an item has no image.
		 */
		public void setMode(int mode) {
			this.initialsMode = mode;
		}

		// Side of the image in dp.
		public void setImageSize(int size) {
			this.imageSize = size;
		}

		// Applied when the adapter backs a GridView.
		public void setColumnCount(int columnCount) {
			this.columnCount = columnCount;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			Object o = getItem(position);

			if (o instanceof ListItem) {
				ListItem item = (ListItem) o;

				// The tag records which layout built a recycled row. Separator rows carry no tag,
				// and rows from an earlier setItemLayout carry another one, so both are inflated
				// afresh.
				if (row == null || !Integer.valueOf(layoutResId).equals(row.getTag())) {
					row = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
					row.setTag(layoutResId);
				}

				// Any of these views may be absent from the layout; each helper below skips null
				// views.
				TextView title = (TextView) row.findViewById(android.support.v4.R.id.text);
				TextView sub1 = (TextView) row.findViewById(R.id.sub1);
				TextView sub2 = (TextView) row.findViewById(R.id.sub2);
				TextView sub3 = (TextView) row.findViewById(R.id.sub3);
				TextView initial = (TextView) row.findViewById(R.id.initial);
				ImageView icon = (ImageView) row.findViewById(android.support.v4.R.id.icon);
				ViewGroup labelContainer = (ViewGroup) row.findViewById(R.id.labels);

				setTextOrHide(title, item.getTitle());
				setTextOrHide(sub1, item.getSubtitle1());
				setTextOrHide(sub2, item.getSubtitle2());
				setTextOrHide(sub3, item.getSubtitle3());

				// Both text colors and the background are set on every call, so a recycled row
				// never keeps the premium look of a previous item.
				if (item.premium || item.highlighted) {
					int c = ThemeColors.getThemeColor("premiumCellTextColor");
					setColor(c, title, sub1, sub2, sub3);
					row.setBackgroundColor(ThemeColors.getThemeColor("premiumCellBgColor"));
				} else {
					setColor(textColor, title, sub1, sub2, sub3);
					row.setBackgroundColor(Color.TRANSPARENT);
				}

				// Hidden first, so a recycled row does not keep showing a previous item's
				// initials.
				if (initial != null) initial.setVisibility(View.GONE);
				if (icon != null) {
					// Cleared so a recycled row does not flash the previous item's image while the
					// new one loads.
					icon.setImageDrawable(null);
					if (imageSize > 0) {
						// The dp side is scaled by screen density and truncated; for example, 48
						// dp at density 2.0 gives 96 px.
						int px = (int) (imageSize * getContext().getResources().getDisplayMetrics().density);
						icon.getLayoutParams().width = px;
						icon.getLayoutParams().height = px;
					}
					// The cases are tried in this order: icons off, then an image URL, then
					// initials, then a placeholder alone, else the icon is hidden.
					if (!showIcons) {
						icon.setVisibility(View.GONE);
					} else if (!TextHelper.isBlank(item.getImageUrl())) {
						icon.setVisibility(View.VISIBLE);
						if (imagePlaceholder != 0) icon.setImageResource(imagePlaceholder);
						imageLoader.displayImage(item.getImageUrl(), icon);
					} else if (initialsMode != 0 && initial != null && !TextHelper.isBlank(item.getTitle())) {
						icon.setVisibility(View.GONE);
						initial.setText(TextHelper.getInitials(item.getTitle()));
						initial.setVisibility(View.VISIBLE);
					} else if (imagePlaceholder != 0) {
						icon.setVisibility(View.VISIBLE);
						icon.setImageResource(imagePlaceholder);
					} else {
						icon.setVisibility(View.GONE);
					}
				}

				if (labelContainer != null) {
					labelContainer.removeAllViews();
					for (LabelView label : item.getLabels()) {
						// A view can have only one parent and addView throws IllegalStateException
						// otherwise, so the label is detached from any row that showed it before.
						if (label.getParent() != null) ((ViewGroup) label.getParent()).removeView(label);
						labelContainer.addView(label);
					}
				}

				// The GridView is changed only when its column count differs, so layout is not
				// requested again on every row.
				if (parent instanceof GridView && ((GridView) parent).getNumColumns() != columnCount) {
					((GridView) parent).setNumColumns(columnCount);
				}
			} else if (o instanceof String) {
				// Separators are always inflated fresh, never reused from row.
				row = LayoutInflater.from(getContext()).inflate(R.layout.separator, parent, false);
				TextView sep = (TextView) row.findViewById(android.support.v4.R.id.text);
				sep.setBackgroundColor(ThemeColors.getColor("seperatorBackgroundColor"));
				sep.setTextColor(ThemeColors.getColor("separatorTextColor"));
				sep.setText((String) o);
			} else {
				// Any other object type is drawn as an empty View.
				row = new View(getContext());
			}

			return row;
		}

		private void setTextOrHide(TextView view, String text) {
			if (view == null) return;
			if (text == null) {
				view.setVisibility(View.GONE);
			} else {
				// subtitles may carry line breaks as <br>
				view.setText(text.contains("<br>") ? android.text.Html.fromHtml(text) : text);
				view.setVisibility(View.VISIBLE);
			}
		}

		private void setColor(int color, TextView... views) {
			for (TextView view : views) {
				if (view != null) view.setTextColor(color);
			}
		}

		/**
		 * Matches the title or the search text; a header stays only when an item under it matches.
		 */
		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// The query and the title are both lowercased with the default locale. The
					// title is also matched after folding, so "emile" finds "Émile", while the
					// search text is matched only as is.
					String query = constraint == null ? "" : constraint.toString().toLowerCase();
					List<Object> filtered = new ArrayList<Object>();
					String pendingHeader = null;

					for (Object o : allItems) {
						if (o instanceof ListItem) {
							ListItem item = (ListItem) o;
							String title = item.getTitle() == null ? "" : item.getTitle().toLowerCase();
							String search = item.getSearchText() == null ? "" : item.getSearchText().toLowerCase();
							if (query.length() == 0 || title.contains(query) || LetterFolder.fold(title).contains(query) || search.contains(query)) {
								// A header is added just before the first item under it that
								// matches, and at most once; headers with no matching items are
								// dropped.
								if (pendingHeader != null) {
									filtered.add(pendingHeader);
									pendingHeader = null;
								}
								filtered.add(item);
							}
						} else if (o instanceof String) {
							pendingHeader = (String) o;
						} else if (query.length() == 0) {
							filtered.add(o);
						}
					}

					FilterResults results = new FilterResults();
					results.values = filtered;
					results.count = filtered.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Stops clear and addAll from each notifying; notifyDataSetChanged then sends
					// one update and turns notify-on-change back on.
					setNotifyOnChange(false);
					clear();
					addAll((List<Object>) results.values);
					notifyDataSetChanged();
				}
			};
		}
	}

	/**
	 * For free-form rows: each item inflates its own layoutId and fills the texts map by view id.
	 */
	public static class ItemAdapter extends ArrayAdapter<ListItem> {

		private ImageLoader imageLoader;

		public ItemAdapter(Activity activity, List<ListItem> items) {
			super(activity, 0, items);
			imageLoader = new ImageLoader(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem item = getItem(position);
			// Inflated fresh for each position, since every item can name a different layout.
			View row = LayoutInflater.from(getContext()).inflate(item.layoutId, parent, false);

			for (Map.Entry<Integer, String> entry : item.texts.entrySet()) {
				TextView text = (TextView) row.findViewById(entry.getKey());
				if (text != null) text.setText(entry.getValue());
			}

			ImageView icon = (ImageView) row.findViewById(android.support.v4.R.id.icon);
			// Only the icon view gets an image, and only when imageUrl is not null.
			if (icon != null && item.imageUrl != null) {
				imageLoader.displayImage(item.imageUrl, icon);
			}
			return row;
		}
	}
}
