/*
 * Html.fromHtml calls handleTag for tags it does not handle itself; this handler uses those calls
 * to add ul and ol lists. Each list item gets a newline, a tab and then a bullet or a running
 * number. listType remembers the most recent list tag, and itemNumber restarts at each opening ol.
 */
package com.melvovio.app.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {

	boolean isFirstItem = true;

	String listType = null;

	int itemNumber = 1;

	@Override
	public void handleTag(final boolean opening, final String tag,
			final Editable output, final XMLReader xmlReader) {

		if (tag.equals("ul"))
			listType = "ul";
		else if (tag.equals("ol")) {
			listType = "ol";
			if (opening)
				itemNumber = 1;
		}
		// li needs an earlier ul or ol tag to have set listType.
		if (tag.equals("li")) {
			if (listType.equals("ul")) {
				// isFirstItem flips on every li call and ignores the opening flag. With balanced
				// tags, opening and closing calls alternate, so only the opening tag adds a
				// marker.
				if (isFirstItem) {
					output.append("\n\t" + Html.fromHtml("&bull;"));
					isFirstItem = false;
				} else
					isFirstItem = true;
			} else {
				if (isFirstItem) {
					// The third item of an ordered list gets "\n\t3. ".
					output.append("\n\t" + itemNumber + ". ");
					isFirstItem = false;
					itemNumber++;
				} else
					isFirstItem = true;
			}
		}
	}

}
