/*
 * Shows a paged grid of launcher entries for the current event, together with a banner that offers
 * an app update. When the view is created, the code works out how many 120dp rows fit on screen.
 * On each resume it reads the launcher rows from the database, drops the unavailable ones and
 * splits the rest into pages of itemsPerPage * 3 cells. A ViewPager with one dot marker per page
 * shows these pages. A local broadcast registered in onCreate and removed in onDestroy refreshes
 * the badge text of matching cells. The menu and activity-result handlers forward to settings,
 * self-service check-in or the parent activity using launcherTypeId, which is only assigned while
 * pages load.
 */
package com.melvovio.app.modules.launcher;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.MelvoVioFragment;
import com.melvovio.app.modules.checkin.selfservice.SelfServiceCheckin;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FiveStrings;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.LocalBroadcastHelper;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TitleUtils;
import com.melvovio.app.utils.UpdateStateHelper;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class LauncherFragment2 extends MelvoVioFragment {

	/** Constants **/
	private final int SETTINGS_MENU_ID = 416;
	/**
	 * Rows of cells per page; it is recomputed in onCreateView before any page is loaded, and each
	 * page holds this many rows of three cells.
	 */
	private int itemsPerPage = 3;

	/** BroadcastReceivers **/
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The module type id comes from the broadcast extra and may be null; refreshModuleItem
			// rejects blank values.
			String moduleTypeId = intent.getStringExtra("MODULE_TYPE_ID");
			refreshModuleItem(moduleTypeId);
		}
	};

	
	private LinearLayout updateBox;
	private Button updateButton;
	private TextView updateText;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.viewpager, container, false);
		// The returned instance is not kept; the call runs before the static DatabaseHelper
		// queries below.
		DatabaseHelper.getInstance(getActivity());

		int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();

		// When the "ad" table has rows for the current event, 56dp is reserved so the grid does
		// not count that height as usable.
		if (DatabaseHelper.countRows("ad", "eventid", CurrentEvent
				.getInstance().getEventId()) > 0) {
			height = height - HtmlText.toPixels(56f, getActivity());
		}

		int actionsize = 0;
		TypedValue tv = new TypedValue();
		if (getActivity().getTheme().resolveAttribute(
				android.R.attr.actionBarSize, tv, true)) {
			actionsize = TypedValue.complexToDimensionPixelSize(tv.data,
					getActivity().getResources().getDisplayMetrics());
		}
		// resolveAttribute can fail or yield zero, so a 48dp action bar height is assumed in that
		// case.
		if (actionsize == 0)// fallback
			actionsize = HtmlText.toPixels(48f, getActivity());
		height = height - actionsize;

		// Count how many rows of 120dp fit in the remaining height
		int pixels = HtmlText.toPixels(120.0f, getActivity());
		// The loop counts whole 120dp rows, and because it compares strictly, leftover space
		// exactly equal to one row is not counted. Example with 360px rows: a height of 1752 gives
		// 4 rows (312px left over), while a height of 720 gives 1.
		itemsPerPage = 0;
		while (height > pixels) {
			height -= pixels;
			itemsPerPage++;
		}

		// Deep-link forwarding runs only when this fragment is hosted outside BaseLauncher.
		// getArguments() must be non-null here, and nothing happens if the link does not resolve.
		if (!(getActivity() instanceof BaseLauncher)) {
			if (getArguments().containsKey("linktomodule")) {
				String link = getArguments().getString("linktomodule");

				FormNavigator.NavigationTarget target = DeepLinkRouter.resolveDeepLink(getActivity(), link);
				if (target != null)
					FormNavigator.navigateToClassName(getActivity(), target.intent, target.clazz, target.title);
			}
		}

		updateText = (TextView) rootView.findViewById(R.id.text_view_update_text);
		ViewStyler.applyTextStyle(updateText);
		updateText.setTextColor(ThemeColors.getColor("textcolor"));
		updateText.setText(Localization.getLocalizedValue(getActivity(), "update_app_label_update_available_android"));
		
		updateButton = (Button) rootView.findViewById(R.id.button_update_text);
		updateButton.setText(Localization.getLocalizedValue(getActivity(), "update_app_action_update"));
		updateButton.setTextColor(ThemeColors
				.getColor("textcolorButtons"));
		updateButton.setBackgroundColor(ThemeColors
				.getColor("buttonBackgroundColor"));
		updateBox = (LinearLayout) rootView
				.findViewById(R.id.linear_update_box);

		// The update banner is shown or hidden once per view creation and is not re-evaluated on
		// resume.
		if (UpdateStateHelper
				.shouldShowUpdateDialog(getActivity())) {
			updateBox.setVisibility(View.VISIBLE);
		} else {
			updateBox.setVisibility(View.GONE);
		}

		
		 updateButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 final String appPackageName = v.getContext().getPackageName();
                 // The store app is tried first through its market scheme. If no activity can
                 // handle that intent, the web page for the same package id is opened instead.
                 try {
                     startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                 } catch (android.content.ActivityNotFoundException anfe) {
                     startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                 }
             }
         });
			
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsTracker.instance.trackPage(
				"event",
				CurrentEvent.getInstance().getEventId());
		// Pages are rebuilt on every resume, so database changes made while away show up once the
		// fragment returns.
		ModuleLoader.initModule(this, "");

		loadLauncherPages();
		BaseLauncher.refreshLauncher(getActivity());
	}

	/** This method is used to refresh a module item **/
	private void refreshModuleItem(String moduleTypeId) {

		// Check if the adapter is not null
		if (pagerAdapter != null
		// Check if the MODULE_TYPE_ID is not blank
				&& !TextHelper.isBlank(moduleTypeId)
				// Check if the MODULE_TYPE_ID equals 101, 65 or 91
				&& ("101".equals(moduleTypeId) || "65".equals(moduleTypeId) || "91"
						.equals(moduleTypeId))) {

			// Sync this method call
			synchronized (pagerAdapter) {
				// check if the gridAdapter is not empty
				if (!pagerAdapter.getGridAdapters().isEmpty()) {
					// Create a collection from the gridAdapter
					Collection<LauncherGridAdapter> gridAdapter = pagerAdapter
							.getGridAdapters().values();
					// Check if the grid adapter is not null
					if (gridAdapter != null) {
						// Loop over all the grid Adapter items
						for (LauncherGridAdapter launcherGridAdapter : gridAdapter) {
							// Get the count of the launcherGrid adapter count
							int count = launcherGridAdapter.getCount();
							// check if the adapter has items
							if (count > 0) {
								// Create a boolean as check
								boolean modify = false;
								// Loop over the items in the adapter count
								for (int i = 0; i < count; i++) {
									// Get the item for the for position
									FiveStrings item = launcherGridAdapter
											.getItem(i);
									// Compare the MODULE_TYPE_ID
									if (moduleTypeId.equals(item.getFifth())) {
										// Refresh the badge value
										item.setFourth(TitleUtils
												.getModuleTitle(getContext(),
														item.getFifth()));
										// Modify is true
										modify = true;
										// One match per adapter is enough, since only this
										// adapter's data set needs to be redrawn.
										break;
									}
								}
								// check if it needs to be modify
								if (modify) {
									launcherGridAdapter.notifyDataSetChanged();
									return;
								}
							}
						}

					}

				}

			}
		}
	}

	/**
	 * These hold the "type" and "typeid" arguments, copied each time loadLauncherPages runs;
	 * launcherTypeId is also used as the event id by the menu and result handlers.
	 */
	private String launcherType, launcherTypeId;
	/**
	 * The adapter is replaced on every load; refreshModuleItem synchronizes on whichever instance
	 * is current.
	 */
	private LauncherPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	/**
	 * The last registered listener is kept so that it can be removed before a new one is added,
	 * which stops listeners from piling up across resumes.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener;

	/**
	 * Reads launcher rows and rebuilds the background, the pager and the page markers on the UI
	 * thread. It returns early when the fragment is detached. If exactly one entry is available,
	 * that entry is opened and this screen is popped instead of showing a grid.
	 */
	private void loadLauncherPages() {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View v = getView();

				// Load launcher Properties
				Bundle args = LauncherFragment2.this.getArguments();
				launcherType = args.getString("type");
				launcherTypeId = args.getString("typeid");

				if (v != null) {
					ImageView bg = (ImageView) v.findViewById(R.id.bg);
					// Without a background image value the plain theme colour is used. Otherwise
					// the bitmap loads asynchronously, and the callback looks up the view again
					// because it may have been destroyed in the meantime.
					if (ThemeColors.getThemeValue("iPhone5launcherBackground") == null){
						bg.setBackgroundColor(ThemeColors
								.getColor("launcherBackgroundColor"));
					}else{
						ImageLoader imageLoader = new ImageLoader(getActivity());
						imageLoader.loadBitmapAsync(
								ThemeColors.getThemeValue("iPhone5launcherBackground"),
								new ImageLoader.BitmapCallback() {

									@Override
									public void onBitmapLoaded(
											Bitmap bitmap) {
										View v = getView();
										if (v != null){
											ImageView bg = (ImageView) v
												.findViewById(R.id.bg);
										if (bg != null)
												bg.setImageBitmap(bitmap);
										}
									}
								}, getActivity());
					}
				}

				// Get rows to display to check if we need to switch to only one
				// item
				// If so skip launcher menu go directly to the only one item
				double count = DatabaseHelper.countRows("launchers",
						launcherType, launcherTypeId);

				// Get items from database and remove the disabled ones
				List<DataRow> items = DatabaseHelper.queryAllOrdered(
						"launchers", launcherType, launcherTypeId,
						"order_value +0 DESC, id");
				// The count starts from all matching rows and is reduced by each row that
				// TitleUtils.isAvailable rejects. This keeps it consistent with the filtering in
				// loadPageItems.
				for (DataRow item : items) {
					if (!TitleUtils.isAvailable(item))
						count--;
				}

				// Only one available row remains here, so the loop opens exactly one item before
				// going back.
				if (count == 1d) {
					for (DataRow item : items) {
						if (TitleUtils.isAvailable(item))
							TitleUtils.openItem(getActivity(), item.get("id"));
					}
					FormNavigator.goBack(LauncherFragment2.this);
					return;
				}

				// Calculate the number of pages, rounded up
				double pages = (count / (itemsPerPage * 3));
				// Pages are rounded up by checking whether the decimal text of the quotient has a
				// non-zero fractional part. Example: 10 items with itemsPerPage 3 gives 10 / 9 =
				// 1.111…, whose fraction is non-zero, so there are 2 pages; 9 items gives "1.0", a
				// fraction of 0, so 1 page.
				long splitForDecimal = 0l;

				splitForDecimal = Long.parseLong((pages + "").split("\\.")[1]);

				pages = (int) pages;

				if (splitForDecimal > 0l) {
					pages = pages + 1;
				}

				if (v != null) {
					View header = v.findViewById(R.id.header);
					header.setVisibility(View.GONE);

					// Init adapter

					pagerAdapter = new LauncherPagerAdapter((int) pages,
							getActivity(), launcherType, launcherTypeId);

					viewPager = (ViewPager) v.findViewById(R.id.viewerpager);
					// The old listener is removed before the new one is added, so each selection
					// updates the markers only once.
					if (pageChangeListener != null)
						viewPager.removeOnPageChangeListener(pageChangeListener);
					pageChangeListener = new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageScrollStateChanged(int arg0) {
						}

						@Override
						public void onPageScrolled(int arg0, float arg1,
								int arg2) {
						}

						@Override
						public void onPageSelected(int arg0) {
							// The marker at the selected index gets the active drawable and all
							// others the inactive one. This relies on every child of R.id.pager
							// being one of the ImageViews added below, in page order.
							View v = getView();

							if (v != null) {
								LinearLayout pager = (LinearLayout) v
										.findViewById(R.id.pager);

								int len = pager.getChildCount();
								for (int i = 0; i < len; i++) {
									((ImageView) pager.getChildAt(i))
											.setBackgroundDrawable(getResources()
													.getDrawable(
															i == arg0 ? R.drawable.viewpager_marker_active
																	: R.drawable.viewpager_marker_inactive));
								}

							}
						}
					};

					viewPager.addOnPageChangeListener(pageChangeListener);

					viewPager.setAdapter(pagerAdapter);

					LinearLayout pager = (LinearLayout) v
							.findViewById(R.id.pager);
					// Markers are cleared on each load and recreated only when there is more than
					// one page, so a single page shows no dots.
					pager.removeAllViews();
					if (pages > 1d) {
						// Both marker drawables are styled with the launcher text colour before
						// any markers are created from them.
						ViewStyler.applyMarkerStyle(getActivity(),
								R.drawable.viewpager_marker_active,
								ThemeColors.getColor("launcherTextColor"));
						ViewStyler.applyMarkerStyle(getActivity(),
								R.drawable.viewpager_marker_inactive,
								ThemeColors.getColor("launcherTextColor"));

						for (int i = 0; i < pages; i++) {

							ImageView img = new ImageView(getActivity());
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							int pargin = 4;
							params.leftMargin = pargin;
							params.rightMargin = pargin;
							img.setLayoutParams(params);
							// The first marker starts out active to match the pager's initial page
							// 0.
							img.setBackgroundDrawable(getResources()
									.getDrawable(
											i == 0 ? R.drawable.viewpager_marker_active
													: R.drawable.viewpager_marker_inactive));
							pager.addView(img);
						}
					}

				}

			}
		});
	}

	/**
	 * Feeds one grid page per position to the ViewPager; the page count is fixed when the adapter
	 * is created. Each instantiated page's grid adapter is stored by position for later badge
	 * refreshes.
	 */
	public class LauncherPagerAdapter extends PagerAdapter {
		private int pageCount;
		/**
		 * Holds only the most recently created grid adapter; lookups use gridAdapters.
		 */
		private LauncherGridAdapter gridAdapter;
		private Context context;
		String launcherType, launcherTypeId;
		/**
		 * Entries are added or replaced in instantiateItem and never removed in destroyItem, so
		 * the map holds every page built so far.
		 */
		private HashMap<Integer, LauncherGridAdapter> gridAdapters = new HashMap<Integer, LauncherGridAdapter>();

		public LauncherPagerAdapter(int pages, Context context,
				String launcherType, String launcherTypeId) {
			this.pageCount = pages;
			this.context = context;
			this.launcherType = launcherType;
			this.launcherTypeId = launcherTypeId;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Object instantiateItem(View view, int position) {

			ViewPager viewPager = (ViewPager) view;
			LayoutInflater inf = LayoutInflater.from(this.context);
			View v = inf.inflate(R.layout.tclauncher, viewPager, false);
			
			// Each page runs its own database query, sliced to this position.
			List<FiveStrings> items = loadPageItems(position, launcherType,
					launcherTypeId);

			gridAdapter = new LauncherGridAdapter(context, items);
			gridAdapters.put(position, gridAdapter);

			((GridView) v.findViewById(R.id.grid)).setAdapter(gridAdapter);

			((ViewPager) view).addView(v);

			return v;
		}

		public HashMap<Integer, LauncherGridAdapter> getGridAdapters() {
			return gridAdapters;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by identity, because instantiateItem returns the page view itself
			// as its key.
			return view == (View) object;

		}

		@Override
		public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores its input, so pages are always
			// rebuilt from the database.
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}
	}

	/**
	 * Returns the cells for one page: the available launcher rows, in the same order used for
	 * counting, sliced from index page * itemsPerPage * 3. Example with itemsPerPage 3: page 1
	 * covers indices 9 to 17, or fewer on the last page.
	 */
	private List<FiveStrings> loadPageItems(int page, String launcherType,
			String launcherTypeId) {
		List<FiveStrings> pageItems = new ArrayList<FiveStrings>();

		List<DataRow> items = DatabaseHelper.queryAllOrdered("launchers",
				launcherType, launcherTypeId, "order_value +0 DESC, id");

		// Unavailable rows are collected first and removed afterwards, because removing them while
		// iterating the same list would break the iteration.
		List<DataRow> toBeRemoved = new ArrayList<DataRow>();
		for (DataRow item : items) {
			if (!TitleUtils.isAvailable(item))
				toBeRemoved.add(item);
		}
		for (DataRow item : toBeRemoved) {
			items.remove(item);
		}

		for (int i = (itemsPerPage * 3) * page; i < items.size()
				&& i < (page + 1) * (itemsPerPage * 3); i++) {
			DataRow item = items.get(i);

			// Load data from database
			String id = item.get("id");

			String title = item.get("title");
			String imagepath = item.get("icon");

			String moduleTypeId = item.get("moduletypeid");

			String moduleTitle = TitleUtils.getModuleTitle(getContext(),
					moduleTypeId);

			// The five fields are, in order: id, title, icon path, module title (shown as the
			// badge) and module type id (matched by refreshModuleItem).
			pageItems.add(new FiveStrings(id, title, imagepath, moduleTitle,
					moduleTypeId));
		}
		return pageItems;
	}

	/**
	 * Renders a launcher cell with its icon, optional badge and label, and opens its item on
	 * click. Every cell is reported as enabled.
	 */
	private class LauncherGridAdapter extends ArrayAdapter<FiveStrings> {
		Context context;
		ImageLoader imageLoader;

		public LauncherGridAdapter(Context context, List<FiveStrings> pageItems) {
			super(context, 0, pageItems);
			this.context = context;
			imageLoader = new ImageLoader(context);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = LayoutInflater.from(context);

			final FiveStrings item = getItem(position);

			// Recycled views are reused as they are, so every field below is set on every call to
			// overwrite the previous cell's content.
			if (convertView == null) {
				convertView = vi.inflate(R.layout.cell_launcher, parent, false);
			}

			// Set ImageThumbnail and its properties
			if (item.getThird() != null && !item.getThird().equals("")){
				imageLoader
						.displayImage(
								item.getThird(),
								(ImageView) convertView
										.findViewById(android.support.v4.R.id.icon));
			}else{
				((ImageView) convertView
						.findViewById(android.support.v4.R.id.icon)).setImageResource(R.drawable.icon);
			}

			// Set number with given count
			TextView number = (TextView) convertView.findViewById(R.id.number);
			String badgeCount = item.getFourth();
			
			// A null badge hides the number view, and any other value, including an empty string,
			// is shown.
			if (badgeCount != null) {
				number.setText(badgeCount);
				number.setVisibility(View.VISIBLE);
			} else {
				number.setVisibility(View.GONE);
			}

			TextView text = ((TextView) convertView
					.findViewById(android.support.v4.R.id.text));
			text.setText(item.getSecond());
			text.setTextColor(ThemeColors.getColor("launcherTextColor"));

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						// Items that need a login go through LoginChecker with this fragment; the
						// rest open directly. Any exception is only printed, so a failed open
						// leaves the user on the launcher.
						if (LoginChecker.requiresLogin(getActivity(), item.getFirst()))
							LoginChecker.openAfterLogin(getActivity(), LauncherFragment2.this, item.getFirst(), item.getSecond());
						else
							TitleUtils.openItem(getActivity(), item.getFirst());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			return convertView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The receiver is registered for the package name plus "ACTION_UPDATE_LAUNCHER" and stays
		// registered until onDestroy, so broadcasts arrive even while the view is not shown.
		LocalBroadcastHelper.registerReceiver(getContext(),
				getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER",
				updateReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastHelper.unregisterReceiver(getContext(), updateReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inf) {
		// launcherTypeId is only set by loadLauncherPages, so this uses the value from the most
		// recent load.
		SelfServiceCheckin
				.addCheckinMenuItem(menu, inf, launcherTypeId, null, getActivity());
		super.onCreateOptionsMenu(menu, inf);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The settings page receives launcherTypeId as its "eventid" extra; every other item goes
		// to self-service check-in and then to the default handling.
		if (item.getItemId() == SETTINGS_MENU_ID) {

			Intent intent = new Intent();
			intent.putExtra("eventid", launcherTypeId);

			FormNavigator.navigateToClassName(getActivity(), intent,
					FormNavigator.SETTINGS,
					Localization.getLocalizedValue(getActivity(), "settings_title_page"));

			return true;
		} else {
			SelfServiceCheckin.handleMenuItemSelected(item,
					launcherTypeId, null, getActivity());
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result code of 415 with no data is passed up to the parent activity, with
		// launcherTypeId as "eventid", and the activity is then finished.
		if (resultCode == 415 && data == null) {
			Intent intent = new Intent();
			intent.putExtra("eventid", launcherTypeId);
			getActivity().setResult(415, intent);
			getActivity().finish();
		}
	}
}
