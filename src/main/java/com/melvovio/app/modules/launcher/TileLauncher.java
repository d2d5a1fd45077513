/*
 * Shows the launcher as a tile grid by hosting LauncherFragment2 in contentbox1 and an ad view in
 * the ads container. onCreate first takes an optional event id from the launching intent.
 * loadTileFragment then passes the inherited idType and currentId, the event id with its name as
 * title, and any linktomodule extra to the fragment as arguments.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.database.DatabaseHelper;

public class TileLauncher extends BaseLauncher {

	String eventId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getIntent().hasExtra("eventid")){
			eventId = getIntent().getStringExtra("eventid");
			// Removing the extra keeps later reads of this intent from seeing the event id again.
			getIntent().removeExtra("eventid");
		}

		loadTileFragment();
	}

	private void loadTileFragment() {

		Bundle fragmentArguments = new Bundle();

		fragmentArguments.putString("type", idType);
		fragmentArguments.putString("typeid", currentId);

		if(eventId!=null){
			fragmentArguments.putString("eventid", eventId);
			DataRow e = DatabaseHelper.queryFirst("events", "id", eventId);
			String title = e.getString("name");
			// A blank event name puts no title argument into the bundle.
			if(!TextHelper.isBlank(title))
				fragmentArguments.putString("title", title);
		}

		if(getIntent().hasExtra("linktomodule"))
			fragmentArguments.putString("linktomodule", getIntent().getStringExtra("linktomodule"));

		// This fragment is always told not to show home as up.
		fragmentArguments.putBoolean(BaseFragment.showHomeAsUpArgument, false);

		BaseFragment fragment = new LauncherFragment2();
		fragment.setArguments(fragmentArguments);

		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.contentbox1, fragment).replace(R.id.ads, createAdView()).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The update dialog check runs on every resume, not only after onCreate.
		showUpdateDialog(this);
	}
}
