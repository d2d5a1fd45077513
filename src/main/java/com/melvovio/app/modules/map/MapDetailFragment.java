/*
 * Shows one row of the places table in the general detail layout: its title with HTML markup
 * turned into text and normalized, and its address as the description. The view is built once and
 * kept in rootView, so later onCreateView calls return it without querying again.
 */
package com.melvovio.app.modules.map;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;

/**
 * The place detail: the place's title and address, opened from the places list and map with the
 * place's "id".
 */
public class MapDetailFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.generaldetail, null, false);

			DataRow place = DatabaseHelper.queryFirst("places", "id", getArguments().getString("id"));
			String title = place.getString("title");
			// A null title shows as empty text. A title "A &amp; B" becomes "A & B" before
			// HtmlText.normalize.
			ViewStyler.setText(R.id.name, title == null ? "" : HtmlText.normalize(Html.fromHtml(title).toString()), rootView);
			ViewStyler.setDescription(rootView, place.getString("addr"));
		}
		return rootView;
	}
}
