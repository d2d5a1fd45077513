/*
 * Builds the form action cells of a detail screen. The string-keyed overload queries the links
 * from the item to active, non-deleted forms and hands them to the list overload, which adds one
 * tinted cell per link to the view. setup and configure are other entry points to the same query.
 * Tapping a cell opens the form screen through FormNavigator, with the link's id as the
 * linkedObjectId extra.
 */
package com.melvovio.app.utils;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.views.Cell;

import java.util.List;

/**
 * Adds one action cell per active form linked to a detail item; a tap opens the form.
 */
public class ActionBarHelper {

	public static void addActions(Fragment fragment, View view, String type, String id) {
		// The join keeps only links whose destination is a form with isactive '1' and isdeleted
		// '0'. Only linkedobject columns come back, so each row's id is the link's own id.
		List<DataRow> forms = DatabaseHelper.queryAll(false,
				"linkedobject JOIN forms ON (linkedobject.destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0')",
				new String[] { "linkedobject.*" }, "linkedobject.originitemid = ?", new String[] { id },
				"linkedobject.destinationitemid", null, null, null);
		addActions(fragment, view, forms, false);
	}

	public static void setup(Fragment fragment, View view, String type, String id) {
		addActions(fragment, view, type, id);
	}

	public static void configure(Fragment fragment, View view, String type, String id) {
		addActions(fragment, view, type, id);
	}

	/**
	 * Each row is a linkedobject row; its destination is the form.
	 */
	public static void addActions(final Fragment fragment, View view, List<DataRow> links, boolean agendaMode) {
		for (final DataRow link : links) {
			// The title is read once while the cells are built, so a form renamed later keeps its
			// old label until they are rebuilt. A missing title gives an empty label.
			final String title = DatabaseHelper.queryFirst("forms", "id", link.getString("destinationitemid")).getString("title", "");

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The form screen receives the link id, not the form id.
					intent.putExtra("linkedObjectId", link.getString("id"));
					FormNavigator.navigateToClassName(fragment.getActivity(), intent, FormNavigator.formFragmentClassName, title);
				}
			};

			Cell cell;
			// agendaMode only picks the cell layout; the icon, tint and listener are the same
			// either way.
			if (agendaMode) {
				cell = ViewStyler.createAgendaCell(view, title, listener,
						ViewStyler.tintedIcon(fragment.getActivity(), R.drawable.icon_form, ThemeColors.getColor("actionImageOverlayColor")));
			} else {
				cell = ViewStyler.createActionCell(view, title, listener,
						ViewStyler.tintedIcon(fragment.getActivity(), R.drawable.icon_form, ThemeColors.getColor("actionImageOverlayColor")));
			}
			// Set after creation, this replaces any background the create method gave the cell.
			cell.setBackgroundDrawable(ViewStyler.cellBackground());
		}
	}
}
