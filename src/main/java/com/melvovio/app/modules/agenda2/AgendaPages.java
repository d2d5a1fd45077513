/*
 * Shows a list of saved items (sessions, exhibitors, attendees, catalog entries or links) and
 * opens a detail screen when a row is tapped. A long press asks for confirmation and then removes
 * the item. The adapter, page type and scope are set only through newInstance and must be in place
 * before onActivityCreated binds the adapter. Removal from the conference bag marks matching
 * "personal" rows as deleted and unsynced, then starts a sync. Removal from the personal program
 * deletes from "persprog" and calls MyProgramApi.remove. In both cases the item then leaves the
 * adapter and an analytics action is recorded.
 */
package com.melvovio.app.modules.agenda2;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ListItem.ListItemAdapter;
import com.melvovio.app.utils.MyProgramApi;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

public class AgendaPages extends ListFragment implements OnItemLongClickListener {
	public static enum PageType {
		Session, Exhibitor, Attendee, Catalog, Other, Agenda
	}

	public static enum PageScope {
		Confbag, Personal
	}

	/**
	 * Stores the arguments straight in fields rather than in an arguments Bundle, so every other
	 * method reads them from the instance.
	 */
	public static AgendaPages newInstance(ListItemAdapter adapter,
			PageType type, PageScope mode) {
		AgendaPages fragment = new AgendaPages();
		fragment.adapter = adapter;
		fragment.itemType = type;
		fragment.listType = mode;
		return fragment;
	}

	private ListItemAdapter adapter;
	private View contentView;
	private PageType itemType;
	private PageScope listType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When AppUtils.isNotInViewGroup reports true, a fresh layout is inflated. Otherwise the
		// kept view is detached from its old parent first, because Android lets a view have only
		// one parent and the view is returned to be attached again.
		if (AppUtils.isNotInViewGroup(contentView))
			contentView = inflater.inflate(R.layout.listview, container, false);
		else
			((ViewGroup) contentView.getParent()).removeView(contentView);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(this);

		// A null adapter also shows the empty message. onResume sets the empty image only for a
		// non-null adapter, so in that case the message appears without a picture.
		if (adapter == null || adapter.getCount() == 0) {
			getView().findViewById(R.id.emptycontainer)
					.setVisibility(View.VISIBLE);
			((TextView) contentView.findViewById(R.id.empty))
					.setText(Localization.getLocalizedValue(getActivity(),
							"favorites_alert_message_add_content"));
		}
	}

	@Override
	public void onPause() {
		// Clears the empty-state drawable while the fragment is not visible. onResume sets it
		// again if the list is still empty.
		super.onPause();
		((ImageView) contentView.findViewById(R.id.emptyimg))
				.setImageDrawable(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null && adapter.getCount() == 0) {
			ImageView emptyimg = ((ImageView) contentView
					.findViewById(R.id.emptyimg));
			// The picture depends on scope: Confbag uses empty_conf_bag and Personal uses
			// empty_pers_prog.
			emptyimg.setImageResource((listType == PageScope.Confbag) ? R.drawable.empty_conf_bag
					: R.drawable.empty_pers_prog);

			LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) emptyimg
					.getLayoutParams();
			// Converts 200dp to pixels for the screen density, so the image keeps the same
			// physical size on different screens.
			params.height = HtmlText.dpToPx(200f, getActivity());
			params.width = HtmlText.dpToPx(200f, getActivity());
			emptyimg.setLayoutParams(params);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);

		if (item instanceof ListItem) {
			String itemId = ((ListItem) item).getId();
			Intent intent = new Intent();

			// Agenda has no case and falls to default, so tapping a row on an Agenda page does
			// nothing. Non-ListItem rows are ignored by the instanceof check above.
			switch (itemType) {
			case Session:
				intent.putExtra("id", itemId);
				// Both branches open the same session detail screen. When the LauncherHelper check
				// is true, the intent only gains an extra isFromAgenda flag.
				if (LauncherHelper.isLauncherInCurrentEvent("107")) {
					intent.putExtra("isFromAgenda", true);
					FormNavigator.navigateToClassName(getActivity(), intent,
							FormNavigator.SESSION_DETAIL,
							Localization.getLocalizedValue(getActivity(),
									"session_title_detail"));
				} else {
					FormNavigator.navigateToClassName(getActivity(), intent,
							FormNavigator.SESSION_DETAIL,
							Localization.getLocalizedValue(getActivity(),
									"session_title_detail"));
				}


				break;
			case Exhibitor:
				intent.putExtra("id", itemId);
				FormNavigator.navigateToClassName(getActivity(), intent,
						FormNavigator.EXHIBITOR_DETAIL,
						Localization.getLocalizedValue(getActivity(),
								"exhibitor_title_detail"));
				break;
			case Attendee:
				intent.putExtra("id", itemId);
				FormNavigator.navigateToClassName(getActivity(), intent,
						FormNavigator.ATTENDEE_DETAIL,
						Localization.getLocalizedValue(getActivity(),
								"attendee_title_detail"));
				break;
			case Catalog:
				intent.putExtra("id", itemId);
				FormNavigator.navigateToClassName(getActivity(), intent,
						FormNavigator.CATALOG_DETAIL,
						Localization.getLocalizedValue(getActivity(),
								"catalog_title_detail"));
				break;
			case Other:
				// Other items carry no detail id; their URL comes from the "extra" column of the
				// personal row with this id, and the row title becomes the screen title.
				intent.putExtra("url", DatabaseHelper.queryFirst("personal", "id", itemId)
						.getString("extra"));
				FormNavigator.navigateToClassName(getActivity(), intent,
						FormNavigator.OTHER,
						((ListItem) item).getTitle());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position,
			long id) {
		final Object item = l.getItemAtPosition(position);
		// Copies the fields into final locals so the anonymous dialog listener below can capture
		// them.
		final PageType itemType = this.itemType;
		final PageScope listType = this.listType;

		if (item instanceof ListItem) {
			// Only personal-program sessions are checked. The persprog row is found by session id
			// and the settings row by the current event id. A missing column reads as "0", which
			// allows removal. Returning false leaves the long press unconsumed.
			if (listType == PageScope.Personal
					&& itemType == PageType.Session) {
				DataRow cur = DatabaseHelper.queryFirst("persprog", "sessionid",
						((ListItem) item).getId());
				DataRow persSet = DatabaseHelper.queryFirst("personalsettings", "eventid",
						CurrentEvent.getInstance().getEventId());

				String mandatory = cur.getString("mandatory", "0");
				String myAgendaReadOnly = persSet.getString("myagendareadonly",
						"0");
				// mandatory sessions and read-only agendas can't be removed
				if (mandatory.equals("1") || myAgendaReadOnly.equals("1"))
					return false;
			}

			new AlertDialog.Builder(getActivity())
					.setMessage(
							Localization.getLocalizedValue(
									getActivity(),
									"favorites_alert_message_are_you_sure_delete"))
					.setPositiveButton(
							Localization.getLocalizedValue(getContext(),
									"general_alert_button_yes"),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The conference bag uses a soft delete: the row stays with
									// deleted=1 and synced=0 so the following sync can send the
									// change. Other items match on their own id; every other type
									// matches on tableid plus the table name from getTypeName.
									if (listType == PageScope.Confbag) {
										ContentValues cv = new ContentValues();
										cv.put("deleted", "1");
										cv.put("synced", "0");
										if (itemType == PageType.Other) {
											DatabaseHelper.updateRow(
													"personal",
													cv,
													"type == 'confbag' AND id =='"
															+ escapeSql(((ListItem) item)
																	.getId())
															+ "'");
										} else {
											DatabaseHelper.updateRow(
													"personal",
													cv,
													"type == 'confbag' AND tableid =='"
															+ escapeSql(((ListItem) item)
																	.getId())
															+ "' AND table_value == '"
															+ getTypeName(itemType)
															+ "'");
										}

										// Passes a null Handler, so nothing here waits for the
										// sync result; the list is updated right away.
										ApiClient.sync(getActivity(),
												(Handler) null);
									} else {
										// Builds the persprog column from the type name. For
										// example, Session gives "sessionid" and Attendee gives
										// "attendeeid", while Exhibitor becomes "exhibitorsid".
										// MyProgramApi still receives the unpluralised
										// "exhibitor".
										String itemTypeString = itemType
												.toString().toLowerCase();
										if (itemTypeString
												.equals("exhibitor"))
											itemTypeString = "exhibitors";

										DatabaseHelper.deleteWhereEquals(
												"persprog", itemTypeString
														+ "id",
												((ListItem) item).getId());
										MyProgramApi.remove(
												getActivity(),
												CurrentEvent.getInstance()
														.getEventId(),
												itemType.toString()
														.toLowerCase(),
												((ListItem) item).getId());
									}
									// The adapter is changed only after the database calls, and
									// notifyDataSetChanged redraws the list without the removed
									// row.
									adapter.remove(item);
									adapter.notifyDataSetChanged();

									if (listType == PageScope.Confbag) {
										AnalyticsTracker.instance
												.trackAction(
														"removeconfbag",
														"confbag",
														((ListItem) item)
																.getId());
									} else if (listType == PageScope.Personal) {
										AnalyticsTracker.instance
												.trackAction(
														"removepersprog",
														"persprog",
														((ListItem) item)
																.getId());
									}
								}
							})
					.setNegativeButton(
							Localization.getLocalizedValue(getContext(),
									"general_alert_button_no"), null)
					.show();
		}
		// Reports the long press as handled even for rows that are not ListItems, and even when
		// the dialog is cancelled.
		return true;
	}

	/** Doubles single quotes so the value can sit inside a quoted SQL literal. */
	private static String escapeSql(String value) {
		// For example, O'Brien becomes O''Brien. A null value passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Gives the table_value stored with confbag rows for each page type. Agenda maps to
	 * "sessions", the same as Session, so both remove the same kind of row.
	 */
	private String getTypeName(PageType type) {
		switch (type) {
		case Session:
			return "sessions";
		case Exhibitor:
			return "exhibitors";
		case Attendee:
			return "attendees";
		case Catalog:
			return "catalog";
		case Other:
			return "other";
		case Agenda:
			return "sessions";
		default:
			return type.toString();
		}
	}
}
