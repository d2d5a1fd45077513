/*
 * Shows the current entity's launchers as a vertical list and opens the chosen one's module inside
 * the same screen. onCreate builds the list through loadLaunchers, which reads launcher rows
 * filtered by the inherited idType and currentId and binds them to LauncherAdapter. It then
 * selects position 0 at once, so the first module appears without a tap. Later taps go through
 * onItemClick, which clears the fragment back stack before opening the new module. A settings menu
 * item is offered only under conditions read from the database.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TitleUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.List;

public class LauncherListLeft extends BaseLauncher implements OnItemClickListener {

	/**
	 * Assigned in onCreate before loadLaunchers and onItemClick run, since both use it.
	 */
	private ListView listView;
	/**
	 * Menu item ID for settings, used both when adding the item and when matching the selected
	 * item.
	 */
	private final int settingsMenuId = 415;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher_list_left);

		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setBackgroundColor(ThemeColors.getThemeColor("launcherBackgroundColor"));

		loadLaunchers();
		// Opens the first launcher on start; with an empty list getCount() is 0, so onItemClick
		// does nothing.
		onItemClick(null, null, 0, -1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// The settings item is added only if there is more than one language row or any launcher
		// row with moduletypeid "49", and LauncherHelper.hasLauncher returns false for myProfile.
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


	public void loadLaunchers() {
		// Rows sort by order_value in descending order, where "+0" makes SQL compare the values as
		// numbers, so 10 sorts before 9; ties fall back to id.
		List<DataRow> launchers = DatabaseHelper.queryAllOrdered("launchers", idType, currentId, "order_value +0 DESC, id");

		// Rows are gathered first and removed in a second loop, because removing from launchers
		// during the for-each pass could throw ConcurrentModificationException.
		List<DataRow> remove = new ArrayList<DataRow>();
		for (DataRow m : launchers)
			if(!TitleUtils.shouldHide(m))
				remove.add(m);
		for (DataRow r : remove)
			launchers.remove(r);

		listView.setAdapter(new LauncherAdapter(this, launchers));
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		// Positions at or beyond the list's item count are ignored.
		if(listView.getCount() > arg2) {

	    	FragmentManager fragmentManager = getSupportFragmentManager();
	    	// Pops every entry, including the bottom one, so Back no longer steps through modules
	    	// opened by earlier taps.
	    	fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);

			DataRow launcher = ((DataRow)listView.getItemAtPosition(arg2));
			String id = launcher.getString("id");
			// Only the row's id is passed on to TitleUtils.openModule, with ContextBox navigation
			// mode.
			TitleUtils.openModule(this, id, FormNavigator.NavigationMode.ContextBox, true);
		}
	}

	/**
	 * Binds each launcher row to a square cell with its icon and title; one ImageLoader serves all
	 * cells of this adapter.
	 */
	private class LauncherAdapter extends ArrayAdapter<DataRow> {

		private ImageLoader imageLoader;
		private LayoutInflater inflater;

		public LauncherAdapter(Context context, List<DataRow> data) {
			super(context, 0, data);

			inflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DataRow launcher = getItem(position);

			// Recycled rows are reused as they are, so each field set below must be set again for
			// every position.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.cell_tcobject_square, parent, false);

			// The cell layout's two subtitle views are hidden, since a launcher row fills only the
			// icon and the title.
			convertView.findViewById(R.id.sub1).setVisibility(View.GONE);
			convertView.findViewById(R.id.sub2).setVisibility(View.GONE);

			ImageView image = (ImageView) convertView.findViewById(R.id.icon);
			TextView name = (TextView) convertView.findViewById(R.id.text);

			String url = launcher.getString("icon");
			// For a newly inflated view that has not been laid out yet, both sizes are 0.
			int height = image.getHeight();
			int width = image.getWidth();

			imageLoader.displayImage(url, image, height, width);
			name.setText(launcher.getString("title"));

			name.setTextColor(ThemeColors.getThemeColor("launcherTextColor"));

			return convertView;
		}
	}
}
