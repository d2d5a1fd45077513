package com.melvovio.app.modules.sponsors;

import android.os.Bundle;

import com.melvovio.app.modules.detaillist.GeneralDetailFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;

/**
 * The sponsor detail (FormNavigator.DETAIL_SCREEN): the sponsor given by "id", shown as a general
 * detail with its name and description.
 */
public class SponsorDetailFragment extends GeneralDetailFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		DataRow sponsor = DatabaseHelper.queryFirst("sponsors", "id", args.getString("id"));
		args.putString("name", sponsor.getString("name"));
		args.putString("description", sponsor.getString("description"));
		super.onCreate(savedInstanceState);
	}
}
