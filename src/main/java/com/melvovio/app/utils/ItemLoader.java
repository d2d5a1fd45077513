package com.melvovio.app.utils;

import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the rows of a query into ListItems; the template names the column for each part.
 */
public class ItemLoader {

	public static class ItemTemplate {
		String titleColumn;
		String subtitle1Column;
		String subtitle2Column;
		String premiumColumn;
		String imageColumn;
		boolean resizeImages;
		String searchColumn;
		String[] tagColumns;

		public ItemTemplate(String titleColumn, String subtitle1Column, String imageColumn) {
			this(titleColumn, subtitle1Column, null, null, imageColumn, false, null);
		}

		public ItemTemplate(String titleColumn, String subtitle1Column, String subtitle2Column, String imageColumn, boolean resizeImages) {
			this(titleColumn, subtitle1Column, subtitle2Column, null, imageColumn, resizeImages, null);
		}

		/**
		 * A row is premium when its premium column is not blank. The search column feeds the list
		 * filter, and each tag column's value becomes one tag of the item.
		 */
		public ItemTemplate(String titleColumn, String subtitle1Column, String subtitle2Column, String premiumColumn, String imageColumn,
				boolean resizeImages, String searchColumn, String... tagColumns) {
			this.titleColumn = titleColumn;
			this.subtitle1Column = subtitle1Column;
			this.subtitle2Column = subtitle2Column;
			this.premiumColumn = premiumColumn;
			this.imageColumn = imageColumn;
			this.resizeImages = resizeImages;
			this.searchColumn = searchColumn;
			this.tagColumns = tagColumns;
		}

		ListItem createItem(DataRow row) {
			String imageUrl = ListItem.column(row, imageColumn);
			if (resizeImages && !TextHelper.isBlank(imageUrl)) {
				imageUrl = ApiUrls.getResizedImageUrl(imageUrl, 100, 100);
			}

			ListItem item = new ListItem(row.getString("id"), ListItem.column(row, titleColumn), ListItem.column(row, subtitle1Column),
					ListItem.column(row, subtitle2Column), imageUrl);
			item.premium = premiumColumn != null && !TextHelper.isBlank(row.getString(premiumColumn));
			if (searchColumn != null) item.setSearchText(row.getString(searchColumn));
			for (String tagColumn : tagColumns) {
				item.setTag(row.getString(tagColumn));
			}
			return item;
		}
	}

	public static ArrayList<Object> load(String sql, ItemTemplate template) {
		return load(sql, template, false);
	}

	/**
	 * With letterHeaders, the folded first letter of the title is put before the first item of
	 * each letter, so the query must be sorted by title.
	 */
	public static ArrayList<Object> load(String sql, ItemTemplate template, boolean letterHeaders) {
		ArrayList<Object> items = new ArrayList<Object>();
		String lastLetter = "";

		for (DataRow row : DatabaseHelper.queryRaw(sql)) {
			ListItem item = template.createItem(row);

			if (letterHeaders && !TextHelper.isBlank(item.getTitle())) {
				String letter = LetterFolder.foldLetter(item.getTitle().substring(0, 1).toUpperCase());
				if (!letter.equals(lastLetter)) {
					items.add(letter);
					lastLetter = letter;
				}
			}
			items.add(item);
		}
		return items;
	}

	public static ArrayList<Object> loadItems(String sql, ItemTemplate template, boolean letterHeaders) {
		return load(sql, template, letterHeaders);
	}

	public static List<Object> query(String sql, ItemTemplate template, boolean letterHeaders) {
		return load(sql, template, letterHeaders);
	}

	public static ArrayList<Object> getList(String sql, ItemTemplate template) {
		return load(sql, template);
	}
}
