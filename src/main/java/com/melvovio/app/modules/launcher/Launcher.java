/*
 * Builds the launcher screen on creation. It assembles a fragment argument Bundle from the launch
 * extras and the inherited idType and currentId, then picks LauncherFragment3 when more than one
 * event exists and the type is not eventid, or LauncherFragment2 otherwise, and swaps it and the
 * ad fragment into their containers in one transaction.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.database.DatabaseHelper;

public class Launcher extends BaseLauncher {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showContent();


	}

	/**
	 * Replaces the content fragment and the ads fragment
	 */
	private void showContent() {
		Bundle bundle;
		// Without extras a fresh Bundle is made with the home-as-up flag set false; with extras,
		// they are reused and only type and typeid are overwritten, so any flag passed in stands.
		if (getIntent().getExtras() == null || getIntent().getExtras().isEmpty()) {
			bundle = new Bundle();
			bundle.putString("type", idType);
			bundle.putString("typeid", currentId);
			bundle.putBoolean(BaseFragment.showHomeAsUpArgument, false);
		} else {
			bundle = getIntent().getExtras();
			bundle.putString("type", idType);
			bundle.putString("typeid", currentId);
		}
		BaseFragment lf;
		if (DatabaseHelper.countRows("events") > 1
				&& !idType.equals("eventid")) {
			lf = new LauncherFragment3();
			DataRow apptmp = DatabaseHelper.queryFirst("app", "id",
					AppConfig.appId);
			bundle.putString("title", apptmp.getString("name"));
		} else {
			lf = new LauncherFragment2();
			// The title is the name of the events row given by the eventid extra; a blank id or a
			// blank name leaves no title set.
			String eventid = getIntent().getStringExtra("eventid");
			if (!TextHelper.isBlank(eventid)) {
				DataRow event = DatabaseHelper.queryFirst("events",
						"id", eventid);
				String eventName = event.getString("name");
				if (!TextHelper.isBlank(eventName))
					bundle.putString("title", eventName);

			}
		}

		lf.setArguments(bundle);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.contentbox1, lf);
		fragmentTransaction.replace(R.id.ads, getLauncherFragment());
		fragmentTransaction.commit();
	}
}
