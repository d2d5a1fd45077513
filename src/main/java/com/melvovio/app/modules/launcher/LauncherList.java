/*
 * Shows the list-style launcher: onCreate builds fragment arguments from the launch extras and the
 * inherited idType and currentId, then swaps a LauncherListFragment and the ad fragment into their
 * containers in one transaction.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.database.DatabaseHelper;

public class LauncherList extends BaseLauncher {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showContent();
	}

	private void showContent() {
		// A null extras bundle becomes an empty one so the isEmpty and getString checks below need
		// no null test; an empty bundle also gets the home-as-up flag set false.
		Bundle intentBundle = getIntent().getExtras();
		if (intentBundle == null)
			intentBundle = new Bundle();
		Bundle bundle = new Bundle();
		if (intentBundle.isEmpty()) {
			bundle = new Bundle();
			bundle.putString("type", idType);
			bundle.putString("typeid", currentId);
			bundle.putBoolean(BaseFragment.showHomeAsUpArgument, false);
		} else {
			bundle = getIntent().getExtras();
			bundle.putString("type", idType);
			bundle.putString("typeid", currentId);
		}
		// An explicit title extra wins; otherwise the name of the event given by eventid is used,
		// and if both are blank no title is set.
		if ((intentBundle.getString("title", "")).equals("")) {
			String eventid = intentBundle.getString("eventid", "");
			if (!TextHelper.isBlank(eventid)) {
				DataRow event = DatabaseHelper.queryFirst("events",
						"id", eventid);
				String eventName = event.getString("name");
				if (!TextHelper.isBlank(eventName))
					bundle.putString("title", eventName);

			}
		} else {
			bundle.putString("title", intentBundle.getString("title", ""));
		}
		BaseFragment lf = new LauncherListFragment();
		lf.setArguments(bundle);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.contentbox1, lf);
		fragmentTransaction.replace(R.id.ads, getLauncherFragment());
		fragmentTransaction.commit();
	}

}
