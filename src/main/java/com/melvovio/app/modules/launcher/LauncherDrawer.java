/*
 * Hosts launcher modules behind a side drawer. onCreate starts data preloading on a background
 * thread, styles the drawer header and update banner, fills the drawer list from visible launcher
 * rows, and simulates a click so a module shows at once. configureDrawer decides from the slide-in
 * setting and orientation whether the drawer is pinned open beside the content or slides over it
 * with a toolbar toggle, and runs again after configuration changes. Clicks on DataRow items open
 * modules in the content box, while the EVENTS and SETTINGS String entries navigate, and
 * DrawerListAdapter draws each kind of row.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.selfservice.SelfServiceCheckin;
import com.melvovio.app.modules.inbox.DataPreloader;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.TitleUtils;
import com.melvovio.app.utils.UpdateStateHelper;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.Separator;
import com.melvovio.app.views.TCDrawer;

import java.util.ArrayList;
import java.util.List;

public class LauncherDrawer extends BaseLauncher implements
		AdapterView.OnItemClickListener {

	/**
	 * Menu item id that onOptionsItemSelected routes to the settings page.
	 */
	private final int settingsItemId = 415;

	private TCDrawer drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private ListView drawerList;
	private View drawerView;

	/**
	 * True only when slide-in is enabled and the landscape resource flag is set; recomputed by
	 * configureDrawer and read by onItemClick to decide whether to close the drawer after a pick.
	 */
	private boolean drawerPinned = true;
	private TextView updateText;
	private Button updateButton;
	private LinearLayout updateBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preloading runs on its own thread so the layout setup below does not wait for it;
		// nothing here waits for it to finish.
		new Thread(new Runnable() {

			@Override
			public void run() {
				DataPreloader.preload(getApplication());
			}
		}).start();

		setContentView(R.layout.launcher_drawer);


		Log.v("FRD_ADS", "newInstance from LauncherDrawer");
		launcherFragment = AdLauncherFragment.newInstance();

		ModuleLoader.loadModule(idType, currentId);
		// When the lookup for idType and currentId leaves ModuleLoader reporting no module loaded,
		// the ad fragment is attached to the drawer's ad container and the drawer module is loaded
		// instead.
		if (!ModuleLoader.isModuleLoaded()) {
			getSupportFragmentManager().beginTransaction().add(R.id.adsDrawer, launcherFragment).commit();
			ModuleLoader.loadModule(this, "drawer");
		}


		drawerList = (ListView) findViewById(android.R.id.list);
		drawerList.setOnItemClickListener(this);

		drawerLayout = (TCDrawer) findViewById(R.id.drawer_layout);
		drawerView = findViewById(R.id.drawer);
		drawerView.setBackgroundColor((ThemeColors.getColor("launcherBackgroundColor")));
		findViewById(R.id.drawer_top).setBackgroundColor(ThemeColors.getColor("navbarColor"));

		// A themed title image, when present, replaces the text header; otherwise the header shows
		// the name of the event whose id is currentId, or an empty string.
		Drawable drawable = ThemeColors.getDrawable(getApplicationContext(), "navbarTitleImage");
		if (drawable != null) {
			ImageView drawerImageBackground = (ImageView) findViewById(R.id.drawer_top_image);
			drawerImageBackground.setImageDrawable(drawable);

			View text = findViewById(R.id.drawer_top_text);
			text.setVisibility(View.GONE);
			drawerImageBackground.setVisibility(View.VISIBLE);

		} else {
			TextView textview = (TextView) findViewById(R.id.drawer_top_text);
			DataRow event = DatabaseHelper.queryFirst("events", "id", currentId);
			textview.setText(event.getString("name", ""));
			textview.setTextColor(ThemeColors.getColor("navigationColor"));
		}
		// Drawer setup and the list adapter must be in place before the simulated click below,
		// which reads its item from the adapter and checks drawerPinned.
		configureDrawer();
		loadDrawerItems();

		// Open the first module of the list
		int index = DatabaseHelper.countRows("events") > 1 ? 2 : 0;

		Handler h = new Handler();
		// With more than one event the list starts with the EVENTS entry and a separator, so
		// position 2 is the first module; otherwise position 0 is. If no module title is visible,
		// that position is a separator and nothing opens.
		onItemClick(null, null, index, -1);

		updateText = ((TextView) findViewById(R.id.text_view_update_text));
		ViewStyler.applyTextStyle(updateText);
		updateText.setTextColor(ThemeColors.getColor("textcolor"));
		updateText.setText(Localization.getLocalizedValue(this, "update_app_label_update_available_android"));
		updateButton = ((Button) findViewById(R.id.button_update_text));
		updateButton.setText(Localization.getLocalizedValue(this, "update_app_action_update"));
		updateButton.setTextColor(ThemeColors.getColor("textcolorButtons"));
		updateButton.setBackgroundColor(ThemeColors.getColor("buttonBackgroundColor"));
		updateBox = ((LinearLayout) findViewById(R.id.linear_update_box));
		if (UpdateStateHelper.shouldShowUpdateDialog(this))
			updateBox.setVisibility(View.VISIBLE);
		else updateBox.setVisibility(View.GONE);
		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final String appPackageName = view.getContext().getPackageName();
				// The store app link is tried first; if no activity can open it,
				// ActivityNotFoundException is caught and the store's web page is opened instead.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (android.content.ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// A finishing activity is left alone; otherwise the pinned state is recomputed, since the
		// landscape flag may differ after the change.
		if (isFinishing()) {
			return;
		}

		configureDrawer();
	}

	/**
	 * Locks and unlocks the drawer layout and
	 * also adds/removes the listener
	 */
	private void configureDrawer() {
		boolean landscape = getResources().getBoolean(R.bool.landscape);
		// Pinning needs both slide-in and landscape; for example, slide-in on in portrait gives an
		// unpinned drawer that opens over the content.
		drawerPinned = AppConfig.slideInEnabled && landscape;


		if (AppConfig.slideInEnabled) {
			// With slide-in enabled the drawer panel is set 400 pixels wide, the same amount used
			// as left content padding below, so a pinned drawer sits beside the content rather
			// than over it.
			ViewGroup.LayoutParams params = drawerView.getLayoutParams();
			params.width = 400;

			drawerView.setLayoutParams(params);
		}

		// Set to pinned or not
		if (drawerPinned) {
			drawerLayout.setDrawerLockMode(TCDrawer.LOCK_MODE_LOCKED_OPEN);
			// Locked open with a transparent scrim, the drawer acts as a side panel; unlocked, it
			// slides over content dimmed by semi-transparent black.
			drawerLayout.setScrimColor(Color.TRANSPARENT);

			findViewById(R.id.drawer_content).setPadding(400, 0, 0, 0);
		} else {
			drawerLayout.setDrawerLockMode(TCDrawer.LOCK_MODE_UNLOCKED);
			drawerLayout.setScrimColor(0x99000000);

			findViewById(R.id.drawer_content).setPadding(0, 0, 0, 0);
		}

		// In portrait the drawer is closed on each call, including after rotating out of landscape
		// where it was locked open.
		if (!landscape) {
			closeDrawer();
		}

		if (drawerPinned) {

			// A toggle made by an earlier unpinned call has its indicator turned off and stops
			// listening, so it no longer drives a drawer that is locked open.
			if (drawerToggle != null) {
				drawerToggle.setDrawerIndicatorEnabled(false);
				drawerLayout.removeDrawerListener(drawerToggle);
				drawerToggle.syncState();
			}
		} else {
			// A new toggle is built on every unpinned call and set as the drawer listener, tying
			// the toolbar icon to the drawer's open and closed state.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(), R.string.app_name, R.string.app_name) {

				/**
				 * Called when a drawer has settled in a completely closed state.
				 */
				@Override
				public void onDrawerClosed(View view) {
					super.onDrawerClosed(view);
					invalidateOptionsMenu(); // creates call to
					// onPrepareOptionsMenu()
					syncState();
				}

				/**
				 * Called when a drawer has settled in a completely open state.
				 */
				@Override
				public void onDrawerOpened(View drawerView) {
					// Besides refreshing the menu, opening the drawer redraws the list so the
					// badge counts in getView are recounted each time it is shown.
					super.onDrawerOpened(drawerView);
					invalidateOptionsMenu(); // creates call to
					// onPrepareOptionsMenu()
					syncState();

					((DrawerListAdapter) drawerList.getAdapter()).notifyDataSetChanged();
				}
			};
			drawerToggle.setDrawerIndicatorEnabled(true);
			drawerLayout.setDrawerListener(drawerToggle);
			drawerToggle.syncState();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add check in button to the menu.
		SelfServiceCheckin.addCheckinMenuItem(menu, null, currentId, null, this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Settings opens the generic fragment page with a localized title and consumes the event;
		// every other item goes to the check-in helper first, and the superclass result is
		// returned.
		if (item.getItemId() == settingsItemId) { // Settings menu item.
			FormNavigator.navigateToClassName(this, new Intent(),
					FormNavigator.fragmentClassName,
					Localization.getLocalizedValue(this, "settings_title_page"));
			result = true;
		} else {
			SelfServiceCheckin.handleMenuItemSelected(item,
					currentId, null, this);
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Loads the items in the drawer
	 */
	public void loadDrawerItems() {
		// Load all launchers ordered by order_value and id
		List<DataRow> titles = DatabaseHelper.queryAllOrdered(
                "launchers", idType, currentId, "order_value +0 DESC, id");

		// Remove titles that are not shown
		List<DataRow> remove = new ArrayList<DataRow>();

		// Events item
		List<Object> all = new ArrayList<Object>();

		// Only if there are more then 1 event available
		if (DatabaseHelper.countRows("events") > 1) {
			// The EVENTS entry is followed by an empty string, which getView draws as a separator.
			all.add("EVENTS");
			all.add("");
		}

		// Filter by visibility and enter to the new list
		for (DataRow d : titles) {
			// Hidden titles are collected first and removed in a second loop, since removing from
			// titles inside its own for-each would throw ConcurrentModificationException.
			if (!TitleUtils.isVisible(d))
				remove.add(d);
		}
		for (DataRow row : remove) {
			titles.remove(row);
		}

		// Add all titles
		for (Object t : titles) {
			// Titles arrive ordered by order_value as a number, highest first, then by id; the +0
			// in the sort makes SQLite compare the value numerically.
			all.add(t);
		}

		// Settings item
		all.add("");
		// The list always ends with a separator and SETTINGS; for example, two events and three
		// visible titles give EVENTS, separator, three titles, separator, SETTINGS, seven rows in
		// all.
		all.add("SETTINGS");
		drawerList.setAdapter(new DrawerListAdapter(this, all));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// Every click, including the simulated one from onCreate, first asks for a fullscreen ad.
		showFullscreenAd();

		// Rows are told apart by exact class: DataRow items open their module in the content box,
		// the strings EVENTS and SETTINGS act as commands, and empty-string separators do nothing.
		if (drawerList.getItemAtPosition(position).getClass() == DataRow.class) {
			DataRow title = (DataRow) drawerList.getItemAtPosition(position);

			TitleUtils.openModule(this, title.getString("id"),
					FormNavigator.NavigationMode.ContextBox, true);

			// The close is posted to the drawer's queue so it runs after the current click
			// handling, and only for an unpinned drawer.
			if (!drawerPinned) {
				// Close the drawer when the module is chosen
				drawerLayout.post(new Runnable() {
					@Override
					public void run() {
						closeDrawer();
					}
				});
			}

		} else if (drawerList.getItemAtPosition(position).getClass() == String.class) {
			final String item = (String) drawerList.getItemAtPosition(position);

			if (item.equals("SETTINGS")) {
				FormNavigator.navigateToClassName(this, new Intent(),
						FormNavigator.fragmentClassName,
						Localization.getLocalizedValue(this, "settings_title_page"));
			} else if (item.equals("EVENTS")) {
				// The EVENTS entry reuses back handling; with the drawer open this reaches the
				// default back action.
				onBackPressed();
			}
		}
	}

	public void openDrawer() {
		drawerLayout.openDrawer(drawerView);
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(drawerView);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.contentbox1);

		// With no content fragment back acts as usual; otherwise, unless a BaseFragment hides its
		// title, the first press opens the drawer and a press while it is open acts as usual. A
		// fragment that hides its title makes back do nothing.
		if (fragment == null) {
			super.onBackPressed();
		} else if (!(fragment instanceof BaseFragment) || !((BaseFragment) fragment).shouldHideTitle()) {
			if (!drawerLayout.isDrawerOpen(drawerView)) {
				openDrawer();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshLauncher(this);
	}

	/**
	 * Renders the mixed list from loadDrawerItems: strings become the settings row, the back row
	 * or a Separator, and DataRows become module rows with icon, title and optional badge.
	 * convertView is never reused, so every call builds a new row.
	 */
	private class DrawerListAdapter extends ArrayAdapter<Object> {

		private LayoutInflater inflater;
		private ImageLoader imageLoader;

		public DrawerListAdapter(Context context, List<Object> titles) {
			super(context, 0, titles);
			inflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);

			View v;

			if (item.getClass() == String.class) {
				if (item.equals("SETTINGS")) {
					v = inflater.inflate(R.layout.cell_launcher_drawer, parent,
							false);

					ImageView image = (ImageView) v
							.findViewById(android.support.v4.R.id.icon);
					image.setImageDrawable(ViewStyler.tintDrawable(LauncherDrawer.this, R.drawable.more, ThemeColors.getColor("launcherTextColor")));
					image.setPadding(15, 15, 15, 15);

					TextView text = (TextView) v
							.findViewById(android.support.v4.R.id.text);
					text.setText(Localization.getLocalizedValue(LauncherDrawer.this, "general_alert_button_settings"));
					text.setTextColor(ThemeColors.getColor("launcherTextColor"));

					TextView number = (TextView) v.findViewById(R.id.number);
					number.setVisibility(View.GONE);
				} else if (item.equals("EVENTS")) {
					v = inflater.inflate(R.layout.cell_launcher_drawer, parent,
							false);

					ImageView image = (ImageView) v
							.findViewById(android.support.v4.R.id.icon);
					image.setImageDrawable(ViewStyler.tintDrawable(LauncherDrawer.this, R.drawable.arrow_back, ThemeColors.getColor("launcherTextColor")));
					image.setPadding(15, 15, 15, 15);

					TextView text = (TextView) v
							.findViewById(android.support.v4.R.id.text);
					text.setText(Localization.getLocalizedValue(LauncherDrawer.this, "general_label_back"));
					text.setTextColor(ThemeColors.getColor("launcherTextColor"));

					TextView number = (TextView) v.findViewById(R.id.number);
					number.setVisibility(View.GONE);
				} else {

					v = new Separator(getContext(), "");
				}
			} else {
				DataRow moduletitle = (DataRow) item;

				v = inflater.inflate(R.layout.cell_launcher_drawer, parent,
						false);

				// Get the title views
				ImageView image = (ImageView) v
						.findViewById(android.support.v4.R.id.icon);
				TextView text = (TextView) v.findViewById(android.support.v4.R.id.text);
				TextView number = (TextView) v.findViewById(R.id.number);

				String iconUrl = moduletitle.getString("icon");
				if(image != null) {
					int height = image.getHeight();
					int width = image.getWidth();
					imageLoader.displayImage(iconUrl, image, height, width);
				}

				text.setText(moduletitle.getString("title"));
				text.setTextColor(ThemeColors.getColor("launcherTextColor"));
				// The badge starts hidden and is shown only for the three module types below, with
				// a non-zero count or non-blank text.
				number.setVisibility(View.GONE);

				// Add badge count
				if (moduletitle.getString("moduletypeid").equals("65")) {
					// Module type 65 counts unread push rows, plus the logged-in user's unread,
					// undeleted messages when a user id exists; for example, 3 unread pushes and 2
					// such messages show 5.
					int messages = DatabaseHelper.countRows("push",
							"read", "0");

					// Add count when acount
					if (LoginChecker.getUserId(getContext()) != null) {
						// Quotes in the user id are escaped for the SQL literal
						messages += DatabaseHelper.countRows(
                                "messages", "deleted == '0' AND userid == '"
                                + String.valueOf(LoginChecker.getUserId(getContext())).replace("'", "''")
                                + "' AND read", "0");
					}

					if (messages > 0) {
						number.setVisibility(View.VISIBLE);
						number.setText(String.valueOf(messages));
					}
				} else if (moduletitle.getString("moduletypeid").equals("91")) {
					int freeLeads = DatabaseHelper.countRows("leads",
							"synced", "0");

					if (freeLeads > 0) {
						number.setVisibility(View.VISIBLE);
						number.setText(String.valueOf(freeLeads));
					}
				} else if (moduletitle.getString("moduletypeid").equals("101")) {
					// Module type 101 puts the non-blank text that TitleUtils returns for it in
					// the badge slot.
					String version = TitleUtils.getModuleTitle(getContext(), moduletitle.getString("moduletypeid"));

					if (!TextHelper.isBlank(version)) {
						number.setVisibility(View.VISIBLE);
						number.setText(version);
					}
				}
			}
			return v;
		}

	}
}
