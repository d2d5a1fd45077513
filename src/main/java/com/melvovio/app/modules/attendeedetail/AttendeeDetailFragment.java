/*
 * Shows one registrant's detail screen. It looks the row up by the "id" argument, or by the saved
 * id when the argument gives none, then fills the header with an image or initials, a name and a
 * role line. It then appends rows for description, email, phone, country and address, followed by
 * meta values. The loaded registrant and its launcher id stay in fields so the click listeners and
 * onActivityResult can use them later, which requires onCreateView to have run first.
 */
package com.melvovio.app.modules.attendeedetail;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;

public class AttendeeDetailFragment extends BaseFragment {

	/**
	 * Row loaded in onCreateView; the click listeners read values from it again at click time
	 * rather than keeping their own copies.
	 */
	DataRow registrant;
	private String registrantId;
	/**
	 * Set from the registrant's event id in onCreateView and used in onActivityResult to build the
	 * module link.
	 */
	private String launcherId;

	private final int initialCode = 5333, secondaryCode = initialCode + 0xD;


	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		// Stored under the same key as the argument so onCreateView can read it back when the
		// arguments give no id.
		out.putString("id", registrantId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attendee_detail, container, false);

		registrantId = getArguments().getString("id");

		// The argument takes precedence; saved state is consulted only when the argument gave no
		// id.
		if (registrantId != null)
			registrant = DatabaseHelper.queryFirst("registrant", "id", registrantId);

		if (savedInstanceState != null && registrantId == null) {
			registrantId = savedInstanceState.getString("id");

			registrant = DatabaseHelper.queryFirst("registrant", "id", registrantId);
		}

		// Passes a module link built from the fixed "91", "detail" and this registrant id to the
		// module loader before the views are filled.
		ModuleLoader.openModule(this, ModuleLoader.buildModuleLink("91", "detail", registrantId));

		RoundedImageView iv = (RoundedImageView) rootView.findViewById(R.id.image);
		TextView name = (TextView) rootView.findViewById(R.id.name);
		TextView function = (TextView) rootView.findViewById(R.id.sub);

		// Needs registrant to be non-null, so one of the two lookups above must have found a row.
		launcherId = LauncherHelper.getLauncherId("91", registrant.getString("eventid"));

		if(registrant.hasValue("imageurl")) {
			ImageLoader imgLoader = new ImageLoader(getActivity());
			imgLoader.displayImage(registrant.getString("imageurl"), iv);
		}
		//Show initial
		else {
			iv.setVisibility(View.GONE);
			TextView tv = (TextView) rootView.findViewById(R.id.initial);
			tv.setVisibility(View.VISIBLE);
			// Initials come from the first two words of the joined name, e.g. firstname "anna" and
			// name "van dijk" split on runs of spaces into ["anna","van","dijk"] and give "AV"; an
			// empty firstname is trimmed away, so "Smith" alone gives "S".
			String[] titles = (registrant.getString("firstname") + " " + registrant.getString("name")).trim().split(" +");
			tv.setText((titles[0].substring(0, 1) + ((titles.length > 1) ? titles[1].substring(0, 1) : "")).toUpperCase());
		}

		name.setText(registrant.getString("firstname") + " " + registrant.getString("name"));

		String func = registrant.getStringOrDefault("function", "");
		// With a company the line becomes function plus ", " plus company, e.g. "Engineer, Acme";
		// an empty function gives a single space before the company, and without a company only
		// the function is shown.
		function.setText(registrant.hasValue("company") ? func + ((func.length() > 0) ? ", " : " ")+ registrant.getString("company") : func);

		if(registrant.hasValue("description")){
			// The description is parsed as HTML, so tags in it render as formatting instead of
			// appearing as text.
			Cell cell = ViewStyler.createCell(rootView, Html.fromHtml(registrant.getString("description")));
			cell.setBackgroundDrawable(ViewStyler.getCellBackground());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			cell.setLayoutParams(params);
		}

		// Like the phone and address rows below, the email row is added only when there is one.
		View row;
		if(registrant.hasValue("email")){
			row = ViewStyler.addActionRow(rootView, registrant.getString("email"), new OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.sendEmail(getActivity(), registrant.getString("email"));
				}
			}, ViewStyler.getIconDrawable(getActivity(), R.drawable.icon_email, ThemeColors.getColor("actionImageOverlayColor")));

			row.setBackgroundDrawable(ViewStyler.getCellBackground());
		}

		if(registrant.hasValue("phonenr")){
			row = ViewStyler.addActionRow(rootView, registrant.getString("phonenr"), new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the email and address actions, the call action also receives this
					// fragment along with the activity.
					IntentUtils.call(getActivity(), registrant.getString("phonenr"), AttendeeDetailFragment.this);
				}
			}, ViewStyler.getIconDrawable(getActivity(), R.drawable.icon_tel, ThemeColors.getColor("actionImageOverlayColor")));
			row.setBackgroundDrawable(ViewStyler.getCellBackground());
		}

		if(registrant.hasValue("country")){
			// The country row gets no click listener and no cell background, unlike the other
			// contact rows.
			row = ViewStyler.addActionRow(rootView, registrant.getString("country"), null, ViewStyler.getIconDrawable(getActivity(), R.drawable.icon_flag, ThemeColors.getColor("actionImageOverlayColor")));
		}

		if (registrant.hasValue("address")){
			row = ViewStyler.addActionRow(rootView, registrant.getString("address"), new OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.navigate(getActivity(), registrant.getString("address"));
				}
			}, ViewStyler.getIconDrawable(getActivity(), R.drawable.icon_navigate_white, ThemeColors.getColor("actionImageOverlayColor")));
			row.setBackgroundDrawable(ViewStyler.getCellBackground());
		}



		// Called last, after all fixed rows, with the registrantmetavalue entries whose
		// registrantid matches this registrant.
		ViewStyler.loadMetaValues(this, "registrantmetavalue", "registrantid", registrantId, rootView, false);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 415 arriving without a data intent is handled: a result is built
		// carrying the event id and a link such as "/launcherId:L/detailId:7", handed to the
		// activity under the same code, and the activity is finished. The superclass call below
		// still runs in every case.
		if(resultCode==415) {
		if (data == null) {
			data = new Intent();
			data.putExtra("eventid", registrant.getString("eventid"));
			data.putExtra("linktomodule", "/launcherId:" + launcherId + "/detailId:" + registrantId);
			getActivity().setResult(415,data);
			getActivity().finish();
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
