/*
 * Shows the current event's or venue's home screen web page as the launcher, hosting WebFragment
 * in contentbox1 and an ad view in the ads container. loadWebFragment reads the events table when
 * idType equals "eventid" and the venues table otherwise. It takes that row's homescreenurl and
 * appends showads=0 before handing it to the fragment. The same conditional settings menu item as
 * in the list launcher is offered.
 */
package com.melvovio.app.modules.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.forms.WebFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

public class WebLauncher extends BaseLauncher {

	/**
	 * Menu item ID for settings, matched again in onOptionsItemSelected.
	 */
	private final int settingsMenuId = 415;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadWebFragment();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Settings appears only with more than one language row or any launcher of moduletypeid
		// "49", and only if myProfile has no launcher.
		if((DatabaseHelper.countRows("languages") > 1 ||
				DatabaseHelper.countRows("launchers", "moduletypeid", "49") > 0)
				&& !LauncherHelper.hasLauncher(LauncherHelper.myProfile))
			menu.add(0, settingsMenuId, 0, Localization.getLocalizedValue(this,"settings_title_page"))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==settingsMenuId)
			FormNavigator.navigateToClassName(this, new Intent(), FormNavigator.settingsClassName, Localization.getLocalizedValue(this,"settings_title_page"));
		return super.onOptionsItemSelected(item);
	}
	
	private void loadWebFragment() {

		WebFragment fragment = new WebFragment();
		Bundle args = new Bundle();

		DataRow launcher = DatabaseHelper.queryFirst(idType.equals("eventid") ? "events" : "venues", "id", currentId);
		String url = launcher.getString("homescreenurl");
		// The separator depends on whether the URL already has a query: "page" becomes
		// "page?showads=0", while "page?a=1" becomes "page?a=1&showads=0".
		args.putString("url", url + (url.contains("?") ? "&" : "?")+"showads=0");
		args.putString("adpath", "");
		if(getIntent().hasExtra("title"))
			args.putString("title", getIntent().getStringExtra("title"));
		
		// Unlike TileLauncher, the up arrow follows the launching intent's extra, and it defaults
		// to false when that extra is absent.
		args.putBoolean(BaseFragment.showHomeAsUpArgument, getIntent().getBooleanExtra(BaseFragment.showHomeAsUpArgument, false));
		fragment.setArguments(args);

		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.contentbox1, fragment).commit();
		fragmentManager.beginTransaction().replace(R.id.contentbox1, fragment).replace(R.id.ads, createAdView()).commit();
	}
}
