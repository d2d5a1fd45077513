/*
 * Shows a zoomable floor-plan image with map markers, counts for selected groups, and an indoor
 * route between two picked exhibitors. onActivityCreated reads the map record, scales the marker
 * bitmaps, starts the router and starts the base image load. onBitmapLoaded then fixes initScale,
 * starts the MarkerLoader and applies any exhibitor, session, group or preset-route arguments.
 * Each matrix change from the touch view is pushed to the PathDrawer and to the MapMarker tags in
 * four overlay containers, so markers follow pan and zoom. Zoom changes can swap in images from
 * mapv2 rows, and onPause schedules releasing the image, which onResume cancels or reloads. Route
 * endpoints arrive through onActivityResult, and navigate() draws the path with pins or arrows.
 */
package com.melvovio.app.modules.floorplan;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.floorplan2.ExhibitorMarker;
import com.melvovio.app.modules.floorplan2.GroupMarker;
import com.melvovio.app.modules.floorplan2.IndoorRouter;
import com.melvovio.app.modules.floorplan2.IndoorRouter.RoutePoint;
import com.melvovio.app.modules.floorplan2.BeaconView;
import com.melvovio.app.modules.floorplan2.GroupMarkerOverlay;
import com.melvovio.app.modules.floorplan2.MarkerLoader;
import com.melvovio.app.modules.floorplan2.SessionMarker;
import com.melvovio.app.modules.floorplan2.MapMarker;
import com.melvovio.app.modules.floorplan2.ZoomLevel;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TitleUtils;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.PathDrawer;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app.views.imageviewtouch.ImageViewTouchBase;
import com.melvovio.app.views.imageviewtouch.graphics.BitmapImageDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the callback target for clicks, router readiness, the base bitmap load,
 * and matrix and zoom changes of the touch view.
 */
public class FloorPlanFragment extends BaseFragment implements
		View.OnClickListener,
		IndoorRouter.OnRouteReadyListener,
		ImageLoader.BitmapCallback,
		ImageViewTouchBase.OnMatrixChangedListener,
		ImageViewTouchBase.OnZoomChangedListener {

	private PathDrawer pathDrawer;
	/**
	 * markersContainer holds the one marker shown by showMarker, groupsContainer holds group
	 * markers and count overlays, and the two route containers hold the start and end pin or
	 * arrow.
	 */
	private ViewGroup markersContainer, groupsContainer, routeAContainer, routeBContainer;
	private TextView startLabel, endLabel;

	/**
	 * Last matrix reported by the touch view; all markers and the path are positioned with it, and
	 * getMatrixValue fills it from the view if it is still null.
	 */
	private Matrix imageMatrix;
	private String eventId;
	private String mapId;
	private String startId;
	private String endId;
	/**
	 * -1 means the base bitmap has not arrived yet; onReady checks it so a preset route is only
	 * drawn once both router and image are ready.
	 */
	private float initScale = -1;
	private DataRow mapRecord;
	private ZoomLevel currentZoomLevel;
	/**
	 * Only a true result is remembered: once set, isLowMemoryDevice returns true at once, while a
	 * false result is computed again on each call.
	 */
	private boolean lowMemoryCached;

	private View routePicker;

	/**
	 * REQUEST_FROM and REQUEST_TO are passed as request codes to the location picker, so
	 * onActivityResult can tell which route end was picked.
	 */
	private final int REQUEST_FROM = 101, REQUEST_TO = 102, REQUEST_CATEGORIES = 103;
	/**
	 * returningFromPicker stops onPause from scheduling the image release and onResume from
	 * reloading; suspended makes onMatrixChanged ignore matrix updates until a reloaded image
	 * arrives.
	 */
	private boolean returningFromPicker, suspended;

	private Bitmap markerBitmap, pinABitmap, pinBBitmap, arrowBitmap;
	/**
	 * When non-null, the callback in loadImageFrom adds group markers for each row's id,
	 * highlights those groups and then sets this back to null.
	 */
	private List<DataRow> pendingItems;
	private IndoorRouter router;
	private ImageViewTouch floorPlanView;
	/**
	 * Set by showPresetRoute; it lets navigate draw the route here even when neither picked
	 * exhibitor lies on this map.
	 */
	private boolean hasPresetRoute;
	/**
	 * Written by highlightGroups; handed to a tapped GroupMarker and reapplied once the
	 * MarkerLoader delivers markers.
	 */
	private ArrayList<String> selectedGroupIds;

	/**
	 * Replaced as a whole by the MarkerLoader result; onMapTapped and highlightGroups search this
	 * list.
	 */
	private ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
	/**
	 * Entry 0 is the map's own image at zoom 1.0, followed by the mapv2 rows in ascending
	 * zoomlevel order, which onZoomChanged relies on.
	 */
	private ArrayList<ZoomLevel> zoomLevels = new ArrayList<ZoomLevel>();

	/**
	 * The pending release posted in onPause; onResume removes it if the fragment comes back within
	 * the delay.
	 */
	private Handler releaseHandler;
	private Runnable releaseImage;

	/**
	 * A marker is non-null only when the picked exhibitor is on this map; the RoutePoint is the
	 * routing point nearest to the exhibitor, on any map.
	 */
	private MapMarker startMarker, endMarker;
	private RoutePoint startPoint, endPoint;
	/**
	 * Texture limit used on low-memory devices; the requested bitmap bounds are 1.5 times this, so
	 * 900 pixels.
	 */
	private int fallbackImageSize = 600;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across calls; when reused it is detached from its old parent
		// first, because a view can only have one parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_map, container, false);
		} else {
			// Already created, so remove it from its parent to avoid a leak
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);

				// Setting this to true, means we won't setup the view again
				viewRecreated = true;
			}
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A non-empty title is stored in the arguments before the super call, and it also switches
		// on the selection handling at the end of this method and in onResume.
		String title = TitleUtils.getTitle(getActivity());
		if(!title.isEmpty())
			getArguments().putString("title", title);
		
		super.onActivityCreated(savedInstanceState);

		String analyticsid = ModuleLoader.findModule("72", "detail", null);
		ModuleLoader.load(this, analyticsid);

		// viewRecreated skips all setup when the kept view is reattached, since its listeners,
		// bitmaps and markers still exist.
		if (!viewRecreated) {

			//Localization
			Localization.applyText((TextView) getView().findViewById(R.id.fromTxt), "floorplan_label_from");
			Localization.applyText((TextView) getView().findViewById(R.id.toTxt), "floorplan_label_to");
			Localization.applyText((TextView) getView().findViewById(R.id.openSearch), "floorplan_action_categories");

			eventId = getArguments().getString("eventid");
			mapId = getArguments().getString("mapid");

			// Clear the selection unless the caller asked to keep it
			if (!getActivity().getIntent().hasExtra("doNotRemoveSelection"))
				getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();

			// Without a mapid argument the event's map row whose parentId is '0' is used, and its
			// id becomes mapId for all later queries.
			if (mapId == null) {
				mapRecord = DatabaseHelper.queryFirst("map", "parentId == '0' AND eventid", eventId);
				mapId = mapRecord.getString("id");
			} else {
				mapRecord = DatabaseHelper.queryFirst("map", "id", mapId);
			}

			// tapListener returns false, so ImageViewTouch still receives every event for its own
			// pan and zoom.
			floorPlanView = (ImageViewTouch) getView().findViewById(R.id.floorplan);
			floorPlanView.setOnTouchListener(tapListener);
			// Set the OnMatrixChangedListener to be notified when the image is zoomed or scrolled:
			floorPlanView.setOnMatrixChangedListener(this);
			// Set the OnZoomChangedListener to be notified when the image is zoomed:
			floorPlanView.setOnZoomChangedListener(this);
			floorPlanView.setFitToScreen(true);
			pathDrawer = (PathDrawer) getView().findViewById(R.id.pathdrawer);
			markersContainer  = (ViewGroup) getView().findViewById(R.id.markerscontainer);
			groupsContainer = (ViewGroup) getView().findViewById(R.id.groupcontainer);
			routeAContainer = (ViewGroup) getView().findViewById(R.id.routeacontainer);
			routeBContainer = (ViewGroup) getView().findViewById(R.id.routebcontainer);
			routePicker = getView().findViewById(R.id.routepicker);
			startLabel = (TextView) getView().findViewById(android.support.v4.R.id.start);
			endLabel = (TextView) getView().findViewById(android.support.v4.R.id.end);

			getView().findViewById(R.id.from).setOnClickListener(this);
			getView().findViewById(R.id.to).setOnClickListener(this);
			getView().findViewById(R.id.clearStart).setOnClickListener(this);
			getView().findViewById(R.id.clearEnd).setOnClickListener(this);
			getView().findViewById(R.id.navigate).setOnClickListener(this);

			getView().findViewById(R.id.bottombar).setBackgroundColor(ThemeColors.getColor("actionbarBackgroundColor"));

			TextView tv = (TextView) getView().findViewById(R.id.openSearch);
			tv.setTextColor(ThemeColors.getColor("actionbarContentColor"));
			tv.setOnClickListener(this);

			tv = (TextView) getView().findViewById(R.id.clearFilter);
			tv.setTextColor(ThemeColors.getColor("actionbarContentColor"));
			tv.setOnClickListener(this);
			Localization.applyText(tv, "general_alert_button_cancel");

			// A themed marker drawable takes precedence; the bundled floorplanmarker is only used
			// when the theme supplies none.
			if (ThemeColors.getDrawable(getActivity(), "navigationMarker") != null) {
				markerBitmap = ((BitmapDrawable) ThemeColors.getDrawable(getActivity(), "navigationMarker")).getBitmap();
			}

			if (markerBitmap == null) {
				markerBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap();
			}

			// Marker and pin bitmaps fit a 30 by 20 dp box and the route arrow a 40 by 40 dp box,
			// converted to pixels for this screen.
			markerBitmap = scaleMarkerBitmap(markerBitmap);

			pinABitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_a)).getBitmap();
			pinABitmap = scaleMarkerBitmap(pinABitmap);

			pinBBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_b)).getBitmap();
			pinBBitmap = scaleMarkerBitmap(pinBBitmap);

			arrowBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.floorplan_arrow)).getBitmap();
			arrowBitmap = scaleBitmap(arrowBitmap, 40, 40);

			// The router loads in the background and reports through onReady; onBitmapLoaded
			// checks isLoaded, so whichever finishes second shows the preset route.
			router = new IndoorRouter(mapId, eventId);
			router.load(getActivity(), this);

			// Lists groups that hold at least one exhibitor with non-zero coordinates on a map in
			// this event; with none, the category button is hidden.
			List<DataRow> groups = DatabaseHelper.queryRaw("SELECT name FROM groups WHERE id IN " +
					"(SELECT groupid FROM groupitems INNER JOIN exhibitors ON groupitems.itemid == exhibitors.id WHERE " +
					"itemtable == 'exhibitor' AND x1 != '0' AND y1 != '0' AND exhibitors.eventid == '" + eventId + "' AND exhibitors.mapid != '0') " +
					"ORDER BY name COLLATE NOCASE");

			if (groups.size() == 0)
				getView().findViewById(R.id.openSearch).setVisibility(View.GONE);

			// Without any rows in indoor_routing_paths no route can be found, so the navigate
			// button is hidden instead of being set up.
			if (DatabaseHelper.countRows("indoor_routing_paths") == 0) {
				getView().findViewById(R.id.openNavigate).setVisibility(View.GONE);
			} else {
                ViewStyler.setupButton(this, R.id.openNavigate, R.drawable.navigate, Localization.getLocalizedValue(getContext(),"floorplan_action_navigate"),
						new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
								toggleRoutePicker();
                            }
                        });
			}

			// Zoom levels must exist before any image load, because onZoomChanged and onResume
			// read currentZoomLevel.
			loadZoomLevels();
			loadFloorImage();
			if(!title.isEmpty())
			{
				// The selection is a comma list of "group:" ids. Example: ",group:5,group:7" loses
				// its leading comma, becomes "'5','7'", splits into "'5'" and "'7'", and the
				// quotes are stripped to 5 and 7. An empty selection yields one empty id.
				String sIds = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
				if(sIds.startsWith(","))
					sIds = sIds.replaceFirst(",", "");

				// Put quotes around the groupids
				sIds = sIds.equals("") ? sIds : "'" + sIds.replaceAll("group:", "").replaceAll(",", "','") + "'";

				ArrayList<String>  ids = new ArrayList<String>();

				for (final String id : sIds.split(",")) {

					// Each group's markers are added after 300 ms, leaving time for the containers
					// to be laid out and the image matrix to be set.
					Handler h = new Handler();

					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							addGroupMarkers(id.replaceAll("'", ""));
						}

					}, 300);

					ids.add(id.replaceAll("'", ""));
				}
				pendingItems = null;
			}
		}
	}

	@Override
	public void onMatrixChanged(Matrix currentMatrix) {

		// While suspended the image may already be released, so its matrix is not passed on to the
		// markers.
		if (suspended)
			return;

		imageMatrix = currentMatrix;

		// The path and all four containers must get the same matrix, or pins, arrows and the line
		// would drift apart during pan and zoom.
		pathDrawer.setMatrix(imageMatrix);
		applyMatrixToChildren(markersContainer);
		applyMatrixToChildren(groupsContainer);
		applyMatrixToChildren(routeAContainer);
		applyMatrixToChildren(routeBContainer);
	}

	@Override
	public void onZoomChanged(float zoom) {
		// Called after a zoom event.
		if (zoomLevels.size() < 2) {
			// With only the base level there is no other image to swap to.
			return;
		}

		ZoomLevel newZoomLevel = null;

		// Because levels are in ascending order, the last level below the zoom wins. Example:
		// levels 1.0, 2.0 and 4.0 at zoom 2.5 pick 2.0; at zoom 1.0 none is below, so nothing
		// changes.
		for (ZoomLevel level : zoomLevels) {
			if (level.value >= zoom) {
				continue;
			}

			newZoomLevel = level;
		}

		// The image is only reloaded when the chosen level differs, so small zoom steps within one
		// level cost no load.
		if (newZoomLevel != null && newZoomLevel.value != currentZoomLevel.value) {
			currentZoomLevel = newZoomLevel;
			loadImageFrom(currentZoomLevel.label);
		}
	}

	/**
	 * Only children tagged with a MapMarker are moved; other children keep their position.
	 */
	private void applyMatrixToChildren(ViewGroup markers) {
		int count = markers.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = markers.getChildAt(i);
			if (v == null || v.getTag() == null) continue;
			if (!(v.getTag() instanceof MapMarker)) continue;
			MapMarker child = (MapMarker) v.getTag();
			child.position(imageMatrix);
		}
	}

	/**
	 * Reads the memory class from ActivityManager once per call until a low result has been
	 * cached.
	 */
	private boolean isLowMemoryDevice() {
		if (lowMemoryCached) {
			return true;
		}

		ActivityManager am = (ActivityManager) getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();

		// A memory class below 129 counts as low, except for the checked manufacturer, where the
		// cutoff is 33. Example: a class of 64 is low in general but not for that manufacturer.
		if (memoryClass < 129) {
			// Samsung devices only count as low-memory below a memory class of 33
			if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
				lowMemoryCached = (memoryClass < 33);
			} else {
				lowMemoryCached = true;
			}
		} else {
			lowMemoryCached = false;
		}

		return lowMemoryCached;
	}

	/**
	 * Base level comes from the map record itself and starts as the current level.
	 */
	private void loadZoomLevels() {
		zoomLevels.add(new ZoomLevel(1.0f, mapRecord.getString("imageurl")));
		currentZoomLevel = zoomLevels.get(0);

		// "zoomlevel +0" makes SQLite sort the stored text numerically, so "50" comes before
		// "150".
		List<DataRow> levels = DatabaseHelper.queryAllOrdered("mapv2", "mapid", mapRecord.getString("id"), "zoomlevel +0 ASC");

		for (DataRow dr : levels) {
			// Stored zoom levels are percentages: a row with "150" becomes 1.5.
			ZoomLevel zoomLevel = new ZoomLevel(Float.valueOf(dr.getString("zoomlevel")) / 100f, dr.getString("imageurl"));
			zoomLevels.add(zoomLevel);
		}
	}

	/**
	 * Requests the base image at a size bounded by the device texture limit, and reports to
	 * onBitmapLoaded.
	 */
	private void loadFloorImage() {
		int[] maxSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		// Half of the GL maximum texture size is used; when the query yields 0, the limit is taken
		// from the screen instead.
		int mTextureLimit = maxSize[0] / 2;

		if (mTextureLimit == 0) {
			// Height minus 45 dp, minus 100 more when the event has ad rows, then raised to the
			// width minus 300 in landscape or 120 in portrait. Example: 1920 high, 45 dp = 135 px,
			// no ads, 1080 wide portrait: 1785 against 960, so 1785 stays.
			mTextureLimit = getActivity().getWindowManager().getDefaultDisplay().getHeight() - HtmlText.dpToPx(45, getActivity());
				if(DatabaseHelper.countRows("ad","eventid", CurrentEvent.getInstance().getEventId()) > 0)
					mTextureLimit -=100;
			int i = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			if(getResources().getConfiguration().orientation  == Configuration.ORIENTATION_LANDSCAPE)
				i = i-300;
			else
				i = i-120;

			if (mTextureLimit <= i)
				mTextureLimit = i;
		}

		if (isLowMemoryDevice()) {
			mTextureLimit = fallbackImageSize;
		}

		ImageLoader il = new ImageLoader(getActivity());
		// Both bounds are 1.5 times the limit, so the example limit of 1785 requests at most 2677
		// pixels a side.
		il.loadScaledBitmapAsync(mapRecord.getString("imageurl"), this, (int) (mTextureLimit * 1.5), (int) (mTextureLimit * 1.5), getActivity());
	}

	@Override
	public void onPause() {

		super.onPause();

		// Going to the location picker keeps the image; otherwise it is dropped one second later
		// to free memory, unless onResume cancels it first.
		if (!returningFromPicker) {
			suspended = true;
			releaseHandler = new Handler();
			releaseImage = new Runnable() {
				@Override
				public void run() {
					floorPlanView.setImageDrawable(null, false, imageMatrix, -1.0f);
				}
			};
			releaseHandler.postDelayed(releaseImage, 1000);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.instance.trackPage("launcher",getArguments().getString("launcherid", null));
		
		// Cancelling here keeps the image when the fragment returns within the one-second delay.
		if (releaseHandler != null) {
			releaseHandler.removeCallbacks(releaseImage);
		}

		// The image was released or about to be, so the image of the current zoom level is loaded
		// again; loadImageFrom clears suspended when it arrives.
		if (suspended && !returningFromPicker) {
			loadImageFrom(currentZoomLevel.label);
		}


		returningFromPicker = false;
		String title = TitleUtils.getTitle(getActivity());
		// A non-empty title means filter mode: selected groups get markers and counts and the
		// clear-filter button is shown; otherwise the markers are cleared and the map or launcher
		// title is shown.
		if(!title.isEmpty())
		{
			ActionBar bar = ((TCActivity) getActivity()).getSupportActionBar();
			bar.setTitle(title);
			bar.setDisplayShowTitleEnabled(true);
			
			bar.setBackgroundDrawable(new BitmapDrawable(getResources(), ThemeColors.getActionBarBackground(getActivity())));
			
			selectedGroupIds = null;
			String sIds = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
			if(sIds.startsWith(","))
				sIds = sIds.replaceFirst(",", "");

			// Put quotes around the groupids
			sIds = sIds.equals("") ? sIds : "'" + sIds.replaceAll("group:", "").replaceAll(",", "','") + "'";
			ArrayList<String>  ids = new ArrayList<String>();

			// Same parsing as in onActivityCreated, but the markers are added at once and the ids
			// are passed to highlightGroups.
			for (String id : sIds.split(",")) {
				addGroupMarkers(id.replaceAll("'", ""));
				ids.add(id.replaceAll("'", ""));
			}

			rootView.findViewById(R.id.clearFilter).setVisibility(View.VISIBLE);

			highlightGroups(ids);

			pendingItems = null;
		}else{
			rootView.findViewById(R.id.clearFilter).setVisibility(View.GONE);
			String mttitle = "";
			// mapId is normally set by onActivityCreated; when null the title comes from the
			// launcher row with moduletypeid "72".
			if (mapId == null) {
				DataRow mtRow = DatabaseHelper.queryFirst("launchers", "moduletypeid", "72");
				mttitle = mtRow.getString("title", "");
			} else {
				mapRecord = DatabaseHelper.queryFirst("map", "id", mapId);
				mttitle = mapRecord.getString("title", "");
			}

			clearMarkerViews(markersContainer);
			clearMarkerViews(groupsContainer);

			ActionBar bar = ((TCActivity) getActivity()).getSupportActionBar();
			bar.setTitle(mttitle);
			bar.setDisplayShowTitleEnabled(true);

			bar.setBackgroundDrawable(new BitmapDrawable(getResources(), ThemeColors.getActionBarBackground(getActivity())));
		}
	}

	/**
	 * Loads another image for the same map with the same size limits, keeping the current view
	 * position.
	 */
	private void loadImageFrom(String imageUrl) {
		int[] maxSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		int mTextureLimit = maxSize[0] / 2;

		if (mTextureLimit == 0) {
			mTextureLimit = getActivity().getWindowManager().getDefaultDisplay().getHeight() - HtmlText.dpToPx(45, getActivity());
			if(DatabaseHelper.countRows("ad","eventid", CurrentEvent.getInstance().getEventId()) > 0)
				mTextureLimit -=100;
			int i = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			if(getResources().getConfiguration().orientation  == Configuration.ORIENTATION_LANDSCAPE)
				i = i-300;
			else
				i = i-120;
			if (mTextureLimit <= i)
				mTextureLimit = i;
		}

		if (isLowMemoryDevice()) {
			mTextureLimit = fallbackImageSize;
		}

		ImageLoader il = new ImageLoader(getActivity());
		il.loadScaledBitmapAsync(imageUrl, new ImageLoader.BitmapCallback() {
			@Override
			public void onBitmapLoaded(Bitmap bmp) {
				if (bmp == null) return;
				// The matrix is copied so the new bitmap is placed where the old one was, and
				// later matrix updates do not change the argument.
				Matrix old = new Matrix(imageMatrix);
				floorPlanView.setImageDrawable(new BitmapImageDrawable(bmp), false, old, -1.0f);
				pathDrawer.setMatrix(imageMatrix);
				// Clearing suspended lets matrix updates reach the markers again now that an image
				// is shown.
				suspended = false;
				if (pendingItems != null) {
					ArrayList<String> ids = new ArrayList<String>();
					for (DataRow item : pendingItems) {
						addGroupMarkers(item.getString("id"));
						ids.add(item.getString("id"));
					}
					highlightGroups(ids);
					pendingItems = null;
				}
			}
		}, (int) (mTextureLimit * 1.5), (int) (mTextureLimit * 1.5), getActivity());
	}

	/**
	 * Handles the base bitmap: fixes the map-to-bitmap scale, loads markers, shows the image and
	 * applies the requested marker or route.
	 */
	@Override
	public void onBitmapLoaded(Bitmap b) {
		if (b == null) {
			return;
		}

		// initScale is the rounded map height over the bitmap height. Example: a map height of
		// 3000 and a 1500-pixel bitmap give 2.0. A zero result is replaced by 1.
		initScale = (float) Math.round(Float.parseFloat(mapRecord.getString("height"))) / b.getHeight();

		if(initScale == 0)
			initScale = 1;

		pathDrawer.setinitScale(initScale);

		// The loader runs via start() and its callback is moved to the UI thread; a detached
		// fragment has no activity, and then the result is only stored.
		MarkerLoader markerLoader = new MarkerLoader(this, new MarkerLoader.LoadCallback() {
			@Override
			public void onMarkersLoaded(ArrayList<MapMarker> arrayList) {
				markers = arrayList;

				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Highlight the markers on the map when they are in the same group
							highlightGroups(selectedGroupIds);
							if (selectedGroupIds != null) {
								for (String id : selectedGroupIds) {
									addGroupMarkers(id);
								}
							}
						}
					});
				}
			}
		}, mapId, eventId, initScale);

		markerLoader.start();

		floorPlanView.setImageDrawable(new BitmapImageDrawable(b));

		// The matrix is read back after setting the image so that markers and path use the view's
		// fitted placement from the start.
		imageMatrix = floorPlanView.getImageViewMatrix();
		pathDrawer.setMatrix(imageMatrix);

		// The top-left pixel colour fills the area around the image, so the plan's edges blend
		// into the background.
		int color = b.getPixel(0, 0);
		floorPlanView.setBackgroundColor(color);

		// If the router finished first, onReady has already passed, so the preset route is drawn
		// here.
		if (router.isLoaded()) {
			showPresetRoute();
		}

		// An exhibitor or session passed in the arguments is shown with the single marker and
		// centred.
		if(getArguments().containsKey("exhibitorid"))
		{
			MapMarker marker = new ExhibitorMarker(this, DatabaseHelper.queryFirst("exhibitors", "id", getArguments().getString("exhibitorid")), "x1", "y1", initScale);
			showMarker(marker);
			centerOnMarker(marker);
		}
		if(getArguments().containsKey("sessionid")){
			MapMarker marker = new SessionMarker(this, DatabaseHelper.queryFirst("sessions", "id", getArguments().getString("sessionid")), "xpos", "ypos", initScale);
			showMarker(marker);
			centerOnMarker(marker);
		}
		if(getArguments().containsKey("groupid")){

			ArrayList<String> ids = getArguments().getStringArrayList("groupid");
			for (String id : ids)
				addGroupMarkers(id);
			highlightGroups(ids);
		}
	}

	/**
	 * Draws the preset route only after the bitmap has set initScale; otherwise onBitmapLoaded
	 * does it.
	 */
	@Override
	public void onReady() {
		if(initScale != -1)
			showPresetRoute();
	}

	/**
	 * Rebuilds a route passed as startId and endId, used when navigate opens this map for a route
	 * that started elsewhere.
	 */
	private void showPresetRoute() {
		Bundle args = getArguments();
		if (!args.containsKey("startId") || !args.containsKey("endId")) {
			return;
		}

		hasPresetRoute = true;

		// Feeds both ids through onActivityResult as if picked; the same Intent is reused, so the
		// second putExtra replaces the first id.
		Intent data = new Intent();
		data.putExtra("id", args.getString("startId"));
		onActivityResult(REQUEST_FROM, Activity.RESULT_OK, data);

		data.putExtra("id", args.getString("endId"));
		onActivityResult(REQUEST_TO, Activity.RESULT_OK, data);

		showRoutePicker();

		navigate();
	}

	// A touch that ends within the touch slop of where it started counts as a tap on the map
	private View.OnTouchListener tapListener = new View.OnTouchListener() {

		// Position of the last ACTION_DOWN, compared with where the gesture ends.
		private float x, y;
		private int touchSlop;

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// The slop is read lazily because the activity is needed and is not passed to this
			// listener.
			if (touchSlop == 0) {
				touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
			}

			int action = motionEvent.getAction();

			if (action == MotionEvent.ACTION_DOWN) {
				x = motionEvent.getX();
				y = motionEvent.getY();
			}

			// A cancelled gesture that ended near its start is also treated as a tap.
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				float newX = motionEvent.getX();
				float newY = motionEvent.getY();
				int dist = (int) Math.sqrt((newX-x) * (newX-x) + (newY-y) * (newY-y));

				if (dist <= touchSlop) {
					onMapTapped(newX, newY);
				}
			}

			// Returning false leaves the event to the touch view, so a tap never blocks panning or
			// zooming.
			return false;
		}
	};

	/**
	 * Converts the tap to image coordinates and picks the nearest marker.
	 */
	private void onMapTapped(float x, float y) {
		float zoom = getMatrixValue(Matrix.MSCALE_X);
		float deltaX = getMatrixValue(Matrix.MTRANS_X);
		float deltaY = getMatrixValue(Matrix.MTRANS_Y);

		// Undoes translation and scale. Example: zoom 2 and translation -100 map a screen x of 300
		// to (300 + 100) / 2 = 200.
		x = (x - deltaX) / zoom;
		y = (y - deltaY) / zoom;

		MapMarker tappedMarker = null;
		float shortestDist = Float.MAX_VALUE;
		// There is no distance limit: while the list has markers, every tap selects the closest
		// one.
		for (MapMarker u : markers) {
			if (tappedMarker == null) {
				tappedMarker = u;
				shortestDist = u.distanceTo(x, y);
			} else {
				float dist = u.distanceTo(x, y);
				if (dist < shortestDist) {
					tappedMarker = u;
					shortestDist = dist;
				}
			}
		}

		if (tappedMarker != null) {
			// Group markers open with the current group selection and are neither shown as the
			// single marker nor centred.
			if (tappedMarker instanceof GroupMarker) {
				((GroupMarker) tappedMarker).openWithGroups(selectedGroupIds);
			} else {
				tappedMarker.onClick();
			}

			if (tappedMarker instanceof GroupMarker == false) {
				showMarker(tappedMarker);
				centerOnMarker(tappedMarker);
			}
		}
	}

	/**
	 * The container is cleared first, so only one such marker is visible at a time.
	 */
	public void showMarker(MapMarker u) {
		clearMarkerViews(markersContainer);
		u.addMarker(markersContainer, markerBitmap, imageMatrix);
	}

	/**
	 * Each tagged marker detaches itself before all children, tagged or not, are removed.
	 */
	private void clearMarkerViews(ViewGroup v) {
		int c = v.getChildCount();
		for (int i = 0; i < c; i++) {
			View vc = v.getChildAt(i);
			if (vc == null || vc.getTag() == null) {
				continue;
			}
			if (!(vc.getTag() instanceof MapMarker)) {
				continue;
			}
			((MapMarker) vc.getTag()).removeMarker();
		}

		v.removeAllViews();
	}

	/**
	 * Animates the image so the marker's point sits in the centre of the view.
	 */
	public void centerOnMarker(MapMarker u) {
		float zoom = getMatrixValue(Matrix.MSCALE_X);
		float deltaX = getMatrixValue(Matrix.MTRANS_X);
		float deltaY = getMatrixValue(Matrix.MTRANS_Y);
		int viewHeight = floorPlanView.getMeasuredHeight();
		int viewWidth = floorPlanView.getMeasuredWidth();

		// Target translation that puts the scaled marker at mid-view; the animation gets the
		// difference from the current translation. Example: x 500, zoom 2, width 1000 give -500;
		// from -200 it moves by -300 over 1000 ms.
		float centerX = -(u.x*zoom) + (viewWidth / 2);
	    float centerY = -(u.y*zoom) + (viewHeight / 2);

	    floorPlanView.animateTo(centerX - deltaX, centerY - deltaY, 1000);
	    floorPlanView.invalidate();
	}

	/**
	 * Reads one entry of the current image matrix, taking the view's matrix if none has been
	 * reported yet.
	 */
	private float getMatrixValue(int index) {
		float[] f = new float[9];
		if (imageMatrix == null) {
			imageMatrix = floorPlanView.getImageMatrix();
		}
		imageMatrix.getValues(f);
	    return f[index];
	}

	private Bitmap scaleMarkerBitmap(Bitmap bitMap) {
		return scaleBitmap(bitMap, 30, 20);
	}

	/**
	 * Scales both sides by one factor, so the source aspect ratio is kept; the factor divides one
	 * target side by one source side, chosen by comparing the source width/height ratio with the
	 * target height/width ratio.
	 */
	private Bitmap scaleBitmap(Bitmap src, int dSizeDpW, int dSizeDpH) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		int dSizeH = HtmlText.dpToPx(dSizeDpH, getActivity());

		int dSizeW = HtmlText.dpToPx(dSizeDpW, getActivity());

		double srcRatio = (double) srcW / srcH;
		double dRatio = (double) dSizeH / dSizeW;

		double convertRatio;

		if (srcRatio < dRatio) {
			// src ratio is lower then dest ratio
			convertRatio = (double) dSizeW / srcH;
		} else {
			// src ratio is bigger then dest ratio
			convertRatio = (double) dSizeH / srcW;
		}

		int dW = (int) ((float) srcW * (float) convertRatio);
		int dH = (int) ((float) convertRatio * srcH);

		return Bitmap.createScaledBitmap(src, dW, dH, true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.openSearch:
				openCategorySearch();
				break;
			case R.id.from:
				openLocationPicker(REQUEST_FROM);
				break;
			case R.id.to:
				openLocationPicker(REQUEST_TO);
				break;
			case R.id.navigate:
				navigate();
				break;
			// Clearing either end removes the drawn path and both pins or arrows, since the old
			// route no longer matches.
			case R.id.clearStart:
				pathDrawer.setPath(null, null);
				clearMarkerViews(routeAContainer);
				clearMarkerViews(routeBContainer);
				startLabel.setText("");
				startPoint = null;
				startMarker = null;
				break;
			case R.id.clearEnd:
				pathDrawer.setPath(null, null);
				clearMarkerViews(routeAContainer);
				clearMarkerViews(routeBContainer);
				endLabel.setText("");
				endPoint = null;
				endMarker = null;
				break;
			// Clears the stored selection and every place a groupid was passed in, then reloads
			// the fragment so it starts without a filter.
			case R.id.clearFilter:
				getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();
				getArguments().remove("groupid");
				getArguments().remove("groupid");
				getActivity().getIntent().removeExtra("groupid");
				selectedGroupIds = null;
				FormNavigator.reloadFragment(getActivity(), this);
				break;
		}
	}

	private void toggleRoutePicker() {
		if (routePicker.getVisibility() == View.VISIBLE) {
			hideRoutePicker();
		} else {
			showRoutePicker();
		}
	}

	/**
	 * The picker is measured at the containers' width while still hidden, so its height is known
	 * for the slide-in and for lifting the navigate button by the same amount.
	 */
	private void showRoutePicker() {
		if(routePicker.getVisibility() == View.GONE) {
			int wms = View.MeasureSpec.makeMeasureSpec(markersContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
			int hms = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
			routePicker.measure(wms, hms);
			int height = routePicker.getMeasuredHeight();
			TranslateAnimation ta = new TranslateAnimation(0, 0, height, 0);
			ta.setDuration(200);
			routePicker.setVisibility(View.VISIBLE);
			routePicker.startAnimation(ta);

			rootView.findViewById(R.id.openNavigate).animate().translationY(-height).setDuration(200);
		}
	}

	/**
	 * Height is taken from the earlier measure; the picker slides down and the navigate button
	 * returns to its rest position.
	 */
	private void hideRoutePicker() {
		if(routePicker.getVisibility() == View.VISIBLE) {
			int height = routePicker.getMeasuredHeight();
			TranslateAnimation ta = new TranslateAnimation(0, 0, 0, height);
			ta.setDuration(200);
			routePicker.startAnimation(ta);
			routePicker.setVisibility(View.GONE);

			rootView.findViewById(R.id.openNavigate).animate().translationY(0).setDuration(200);
		}
	}

	private void openCategorySearch() {
		/**
		 * Open category picker
		 * Shows the child categories of the 'exhibitorcategories' group
		 */
		Intent intent = new Intent();
		intent.putExtra("eventid", eventId);
		intent.putExtra("callerClazz", FormNavigator.FLOOR_PLAN_FRAGMENT);
		intent.putExtra("type", "parentid");
		// The category list opens on the children of this event's group named
		// "exhibitorcategories".
		intent.putExtra("typeid", DatabaseHelper.queryFirst("groups", "eventid == " + eventId + " AND name", "exhibitorcategories").getString("id"));
		intent.putExtra("mapid", mapId);
		FormNavigator.navigateWithMode(getActivity(), intent, FormNavigator.CATEGORY_LIST_CLASS, Localization.getLocalizedValue(getActivity(),"floorplan_action_categories"), FormNavigator.NavigationMode.Activity, false);
	}

	/**
	 * side is used as the request code, so the picked item comes back as the start or end of the
	 * route.
	 */
	private void openLocationPicker(int side) {
		returningFromPicker = true;

		Intent intent = new Intent();
		// Missing width or height are sent as 0.
		intent.putExtra("mapwidth", Integer.valueOf(mapRecord.getString("width", "0")));
		intent.putExtra("mapheight", Integer.valueOf(mapRecord.getString("height", "0")));
		intent.putExtra("eventid", eventId);
		FormNavigator.navigateForResult(getActivity(), intent, FormNavigator.LOCATION_PICKER_CLASS, "", side);
	}

	/**
	 * Sets one route end from a picked exhibitor id; results other than RESULT_OK are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (requestCode == REQUEST_CATEGORIES) {

		} else if (requestCode == REQUEST_FROM || requestCode == REQUEST_TO) {
			// A new end invalidates the shown marker, the drawn path and both pins, so they are
			// cleared before the new end is stored.
			clearMarkerViews(markersContainer);

			pathDrawer.setPath(null, null);
			clearMarkerViews(routeAContainer);
			clearMarkerViews(routeBContainer);

			DataRow item = DatabaseHelper.queryFirst("exhibitors", "id", data.getExtras().getString("id"));
			// Finds the routing point on the exhibitor's map with the smallest squared distance.
			// Example: exhibitor at (100, 200) against points (90, 200) and (100, 230) gives 100
			// and 900, so the first is chosen.
			String sql = "SELECT *, (%1$s - x) * (%1$s - x) + (%2$s - y) * (%2$s - y) AS distance "
					+ "FROM indoor_routing_points "
					+ "WHERE mapid == '%3$s' ORDER BY distance ASC LIMIT 1";

			String x = item.getString("x1");
			String y = item.getString("y1");
			List<DataRow> points = DatabaseHelper.queryRaw(String.format(sql, x, y, item.getString("mapid")));

			// With no routing points on that map the end stays null, and navigate later shows the
			// could-not-be-calculated alert.
			RoutePoint actualPoint = null;
			if (points.size() > 0) {
				DataRow p = points.get(0);
				actualPoint = new RoutePoint(p.getString("id"), p.getString("mapid"), p.getString("x"), p.getString("y"));
			}

			if (requestCode == REQUEST_FROM) {
				startLabel.setText(item.getString("name"));
				startPoint = actualPoint;
				startMarker = null;
				startId = item.getString("id");

				// A marker is only made when the exhibitor is on this map; otherwise that end is
				// shown by an arrow where the path leaves or enters the map.
				if (item.getString("mapid").equals(mapId)) {
					startMarker = new MapMarker(this, item, "x1", "y1", initScale);
				}
			} else {
				endLabel.setText(item.getString("name"));
				endPoint = actualPoint;
				endMarker = null;
				endId = item.getString("id");

				if (item.getString("mapid").equals(mapId)) {
					endMarker = new MapMarker(this, item, "x1", "y1", initScale);
				}
			}
		}
	}

	/**
	 * Stores the ids even when null or empty; for each group marker counts the exhibitors on its
	 * map in any selected group and places a count overlay, skipping counts of zero.
	 */
	private void highlightGroups(ArrayList<String> ids) {
		selectedGroupIds = ids;
		if (ids == null || ids.size() == 0) {
			return;
		}

		String idsString = "";
		for (String id : ids) {
			// Ids are joined without quotes, e.g. 5 and 7 become "5,7" for the IN list.
			idsString = idsString.length() > 0 ? idsString + "," + id : id;
		}

		for (MapMarker u : markers) {
			if (!(u instanceof GroupMarker)) {
				continue;
			}

			GroupMarker um = (GroupMarker) u;

			String query = String.format("SELECT COUNT(exhibitors.id) AS count " +
					"FROM exhibitors INNER JOIN groupitems ON groupitems.itemtable == 'exhibitor' AND groupitems.itemid == exhibitors.id " +
					"WHERE exhibitors.mapid = '%1$s' AND groupitems.groupid IN (%2$s)", um.mapId, idsString);
			DataRow countResult = DatabaseHelper.queryRaw(query).get(0);
			int count = Integer.parseInt(countResult.getString("count"));

			if (count == 0) {
				continue;
			}

			// The marker position is multiplied by initScale before creating the overlay.
			float x = initScale * um.x;
			float y = um.y * initScale;
			GroupMarkerOverlay overlay = new GroupMarkerOverlay(this, x, y, initScale, count);
			overlay.addMarker(groupsContainer, null, imageMatrix);
		}
	}

	/**
	 * Adds a marker for each exhibitor of this event, on this map, in the given group.
	 */
	private void addGroupMarkers(String id) {
		List<DataRow> items = DatabaseHelper.queryRaw("SELECT * FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid " +
				"WHERE exhibitors.mapid == '" + mapId + "' AND groupid == '" + id + "' AND exhibitors.eventid =='" + eventId + "'");

		for (DataRow item : items) {
			// Exhibitors whose x1 and y1 are both "0" have no position and are skipped.
			if (item.getString("x1", "").equals("0") && item.getString("y1", "").equals("0")) {
				continue;
			}

			MapMarker mm = new MapMarker(this, item, "x1", "y1", initScale);
			mm.addMarker(groupsContainer, markerBitmap, imageMatrix);
		}
	}

	/**
	 * Needs both route ends; shows an alert when either has no routing point.
	 */
	public void navigate() {
		if (startPoint == null || endPoint == null) {
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(Localization.getLocalizedValue(getActivity(),"floorplan_alert_title_route_calculation"))
					.setMessage(Localization.getLocalizedValue(getActivity(),"floorplan_alert_message_route_could_not_be_calculated")).setPositiveButton(Localization.getLocalizedValue(getContext(),"general_alert_button_ok"), null).show();
			return;
		}

		// When neither end is on this map and no preset route exists, the user is asked to open
		// the start point's map instead.
		if (startMarker == null && endMarker == null && !hasPresetRoute) {

			DataRow dr = DatabaseHelper.queryFirst("map",
					"id",
					startPoint.mapId);
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setMessage(String.format(Localization.getLocalizedValue(getActivity(),"floorplan_alert_message_go_to_android"), dr.getString("title"))).setPositiveButton(Localization.getLocalizedValue(getContext(),"general_alert_button_ok"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					returningFromPicker = false;
					// The current image is dropped before opening the other map.
					floorPlanView.setImageDrawable(null);

					Intent i = new Intent();
					i.putExtra("eventid", eventId);
					i.putExtra("mapid", startPoint.mapId);
					// startId and endId make the new fragment call showPresetRoute, and
					// doNotRemoveSelection keeps the group selection.
					i.putExtra("startId",startId);
					i.putExtra("endId",endId);
					i.putExtra("doNotRemoveSelection", true);
					FormNavigator.navigateToClassName(getActivity(), i , FormNavigator.FLOOR_PLAN_FRAGMENT,  DatabaseHelper.queryFirst("map",
							"id",
							startPoint.mapId).getString("title"));
					return;
				}
			}).setNegativeButton(Localization.getLocalizedValue(getContext(),"general_alert_button_no"), null).show();
		} else {
			AnalyticsTracker.instance.trackActionWithExtra("navigateonfloorplan","venue","", startId +";"+endId);
			clearMarkerViews(routeAContainer);
			clearMarkerViews(routeBContainer);

			// Shortest paths are computed from the start point, then the path to the end point is
			// read; null means the ends are not connected.
			router.computeShortestPaths(startPoint);

			List<RoutePoint> path = router.pathTo(endPoint);
			if (path == null) {
				new AlertDialog.Builder(getActivity()).setTitle(Localization.getLocalizedValue(getActivity(),"floorplan_alert_title_route_calculation"))
						.setMessage(Localization.getLocalizedValue(getActivity(),"floorplan_alert_message_route_could_not_be_calculated")).setPositiveButton(Localization.getLocalizedValue(getContext(),"general_alert_button_ok"), null).show();
				return;
			}

			// Exact exhibitor positions, scaled by initScale, are added at both ends, so the line
			// reaches the pins and not just the nearest routing points.
			if (startMarker != null) {
				RoutePoint p = new RoutePoint(
						startId, mapId, "" + (int) (startMarker.x * initScale),
						"" + (int) (startMarker.y * initScale)
				);
				path.add(0, p);
			}

			if (endMarker != null) {
				RoutePoint p = new RoutePoint(endId, mapId, "" + (int) (endMarker.x * initScale), "" + (int) (endMarker.y * initScale));
				path.add(p);
			}

			pathDrawer.setPath(path, mapId);

			// A start off this map gets an arrow at the first path point on this map, with the map
			// id of the point before it.
			if (startMarker == null) {
				// Start point was exhibitor or category - add arrow
				int len = path.size();
				for (int i = 0; i < len; i++) {
					RoutePoint f = path.get(i);
					if (!f.mapId.equals(mapId)) {
						continue;
					}

					BeaconView seg = new BeaconView(this, f.x, f.y, initScale, path.get(i - 1).mapId, eventId, startId, endId);
					seg.addMarker(routeAContainer, arrowBitmap, imageMatrix);

					break;
				}
			} else {
				startMarker.addMarker(routeAContainer, pinABitmap, imageMatrix);
			}

			// An end off this map gets an arrow at the last path point on this map, with the map
			// id of the point after it.
			if (endMarker == null) {
				// End point was exhibitor or category - add arrow
				int len = path.size();
				for (int i = len - 1; i >= 0; i--) {
					RoutePoint f = path.get(i);
					if (!f.mapId.equals(mapId)) {
						continue;
					}

					BeaconView seg = new BeaconView(this, f.x, f.y, initScale, path.get(i + 1).mapId, eventId, startId, endId);
					seg.addMarker(routeBContainer, arrowBitmap, imageMatrix);

					break;
				}
			} else {
				endMarker.addMarker(routeBContainer, pinBBitmap, imageMatrix);
			}
		}
	}
}
