/*
 * Hosts an AccessCodeFragment as the whole content view and passes runtime permission results on
 * to it.
 */
package com.melvovio.app.loopdcontainer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.melvovio.app.TCActivity;

public class TelratixScanAccessCodeActivity extends TCActivity {

	private AccessCodeFragment scanFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new fragment is created on each onCreate, and replace swaps out any instance already
		// attached to the content view.
		scanFragment = new AccessCodeFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(android.R.id.content, scanFragment);
		ft.commit();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results are forwarded by hand so the fragment that asked for the permission receives
		// them.
		if (scanFragment != null)
			scanFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
