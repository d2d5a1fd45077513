/*
 * Shows places from the local database as clustered markers on a map inside a fragment and opens a
 * place's detail page when its marker is tapped. The fragment builds a reusable container view and
 * adds a retained map holder fragment into it; once that holder's activity is created it calls
 * initMap, which waits for the map asynchronously, sets it up and starts a LoadPlacesTask. The
 * task clears old markers on the UI thread, queries places and icons in the background, then adds
 * the markers and moves the camera. The markerToPlaceId map, filled only by the task and read by
 * clicks, is shared state between them, and setGroupNames restarts the task whenever the group
 * filter changes.
 */
package com.melvovio.app.modules.map;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.ClusterIconGenerator;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mapext.support.android.maps.clustering.ClusterSettings;
import mapext.support.android.maps.clustering.ExtendedMap;
import mapext.support.android.maps.clustering.ExtendedMapFragment;
import mapext.support.android.maps.clustering.MapMarker;
import mapext.support.android.maps.clustering.impl.ExtendedMapImpl;
import net.sqlcipher.Cursor;

public class PlacesMapFragment extends Fragment implements ExtendedMap.OnMarkerClickListener {
	/**
	 * View id given to the container FrameLayout; onActivityCreated looks the map fragment up by
	 * it and places the map holder into it.
	 */
	public static int containerId = 5232813;
	
	private ExtendedMapFragment mapFragment;
	private ExtendedMap map;
	private String parentId;
	private String filterId;
	/**
	 * Filled in showPlaces and emptied in onPreExecute, so it only holds markers currently on the
	 * map; cluster markers have no entry.
	 */
	private HashMap<MapMarker, String> markerToPlaceId = new HashMap<MapMarker, String>();
	/**
	 * Set when onCreateView reuses an existing container, telling onActivityCreated that the map
	 * holder is already in place.
	 */
	private boolean viewRecreated;
	private LoadPlacesTask loadTask;
	private ArrayList<String> groupNames;
	private double latitude;
	private double longitude;
	
	private FrameLayout container;

	/**
	 * Values are stored straight into fields; filterId, latitude and longitude describe one extra
	 * highlighted marker, and a null groupNames means places are selected by parentId instead.
	 */
	public static PlacesMapFragment newInstance(String parentId, String filterId, double latitude, double longitude, ArrayList<String> groupNames) {
		PlacesMapFragment pmf = new PlacesMapFragment();
		pmf.parentId = parentId;
		pmf.filterId = filterId;
		pmf.latitude = latitude;
		pmf.longitude = longitude;
		pmf.groupNames = groupNames;
		
		return pmf;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container is created once and kept across view recreation, so the map inside it
		// survives; a reused container must be detached from its old parent before it can be
		// returned again.
		if (this.container == null) {
			this.container = new FrameLayout(getActivity());
			this.container.setId(containerId);
		} else {
			if (this.container.getParent() != null) {
				((ViewGroup) this.container.getParent()).removeView(this.container);
			}
			viewRecreated = true;
		}

		return this.container;
	}
	
	/**
	 * Reloads only when the filter actually involves a list. Going from a list to null clears the
	 * filter and reloads; otherwise, if either value is non-null, the new list (non-null in that
	 * branch) is sorted in place and reloaded. Null to null does nothing. Any running load is
	 * cancelled first so two tasks never fill the markers together.
	 */
	public void setGroupNames(ArrayList<String> groupNames) {
		if(this.groupNames != null && groupNames == null) {
			if(groupNames == null && this.groupNames != null) {
				this.groupNames = groupNames;
				if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
					loadTask.cancel(true);
				}
				loadTask = new LoadPlacesTask();
				loadTask.execute();
			}
		} else if(this.groupNames != null || groupNames != null) {
			this.groupNames = groupNames;
			Collections.sort(this.groupNames);
			if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				loadTask.cancel(true);
			}
			loadTask = new LoadPlacesTask();
			loadTask.execute();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!viewRecreated) {
			// Only when the view is new: if no map fragment exists under containerId, a retained
			// MapHolderFragment is created; its own onActivityCreated then calls initMap.
			mapFragment = (ExtendedMapFragment) getActivity().getSupportFragmentManager().findFragmentById(containerId);
			if (mapFragment == null) {
				mapFragment = MapHolderFragment.newInstance(this);
				mapFragment.setRetainInstance(true);
				getChildFragmentManager().beginTransaction().replace(containerId, mapFragment).commit();
			}
		} 
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Either location permission is enough for the my-location layer; map is null until
		// onMapReady has run, so nothing is enabled before that.
		if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				&& map != null) {
			map.setMyLocationEnabled(true);
		}
	}
	
	/**
	 * Requires mapFragment to be set, which onActivityCreated ensures before the holder calls
	 * this.
	 */
	private void initMap() {
		mapFragment.getMapAsync(new ExtendedMapFragment.OnMapReadyCallback() {
			@Override
			public void onMapReady(ExtendedMapImpl m) {
				if(m != null) {
					// Setting the field releases the polling loop in any LoadPlacesTask already
					// waiting in loadPlaces.
					map = m;

					if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
						m.setMyLocationEnabled(true);
					}
					
					// Markers within a cluster size of 180 are grouped and drawn with icons from
					// ClusterIconGenerator; dynamic adding lets markers be added while the map is
					// showing.
					m.setClustering(new ClusterSettings().clusterSize(180d).addMarkersDynamically(true).iconDataProvider(new ClusterIconGenerator(getActivity())));
					m.getUiSettings().setZoomControlsEnabled(true);
					// Initial fixed view at zoom 7; showPlaces later animates to the loaded
					// markers or the filter position.
					m.moveCamera(
							CameraUpdateFactory.newLatLngZoom(
									new LatLng(50.7225468336323, 4.5263671875), 7));
					m.setOnMarkerClickListener(PlacesMapFragment.this);
					loadTask = new LoadPlacesTask();
					loadTask.execute();
				}
			}
		});
	}

	@Override
	public void onMarkerClick(MapMarker marker) {
		String clickedId = markerToPlaceId.get(marker);
		
		// Clicking the filter's own marker, or a cluster marker that has no place id, does not
		// open a detail page.
		if(clickedId != null && (filterId == null || !clickedId.equals(filterId))) {
			Intent intent = new Intent();
			// The place id is read again from the same map entry, so it equals clickedId.
			intent.putExtra("id", markerToPlaceId.get(marker));
	
			FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.PLACE_DETAIL, Localization.getLocalizedValue(getActivity(), "place_title_detail"));
		}
	}

	/**
	 * Runs once per load: onPreExecute on the UI thread, loadPlaces in the background, showPlaces
	 * back on the UI thread. A cancelled task skips onPostExecute, so its markers are never added.
	 */
	private class LoadPlacesTask extends AsyncTask<Void, Void, Void> {

		private List<PlaceMarker> markers;
		private LatLngBounds.Builder bounds;
		private ImageLoader markerIconCache;
		/**
		 * Place ids already turned into markers by this task, so a place belonging to several
		 * groups gets only one marker.
		 */
		private HashSet<String> seenIds = new HashSet<String>();

		@Override
		protected Void doInBackground(Void... params) {
			return loadPlaces(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showPlaces(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			markerIconCache = new ImageLoader(getActivity());
			// Removes every marker from the previous load from the map before forgetting the
			// mapping.
			Iterator<Map.Entry<MapMarker, String>> it = markerToPlaceId.entrySet().iterator();
			while(it.hasNext()) {
				it.next().getKey().remove();
			}
			markerToPlaceId.clear();
		}

		protected Void loadPlaces(Void... params) {
			// wait until the map is ready
			while(map == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}
			
			String sql = null;
			
			String url;
			// Downloads every place marker icon into the cache first, so cursorToMarkers can read
			// bitmaps synchronously by URL.
			for (DataRow dr : DatabaseHelper.queryRaw("SELECT value FROM metavalues WHERE parentType == 'place' AND type == 'markericon'")) {
				url = dr.getString("value");
				markerIconCache.downloadToCache(url);
			}
			
			if(groupNames == null) {
				// Places with a zero latitude or longitude are left out; the left join keeps
				// places with no marker icon, giving a null marker column.
				sql = "SELECT places.id, places.lat, places.title, places.lng AS lon, metavalues.value AS marker FROM places LEFT OUTER JOIN metavalues ON metavalues.parentId == places.id AND metavalues.parentType == 'place' AND metavalues.type == 'markericon' "+
						"WHERE places.parentId == ? AND lat != '0.000000' AND lon != '0.000000' ORDER BY title";
				markers = cursorToMarkers(DatabaseHelper.getDatabase().rawQuery(sql, new String[] { String.valueOf(parentId) }));
			} else {
				markers = new ArrayList<PlaceMarker>();
				//loop groupNames
				for(String name : groupNames) {
					sql = "SELECT places.id, places.lat, places.title, places.lng AS lon, metavalues.value AS marker "+
							"FROM places LEFT OUTER JOIN metavalues ON metavalues.parentId == places.id "+
								"AND metavalues.parentType == 'place' AND metavalues.type == 'markericon' "+
							"WHERE places.id IN (SELECT itemid FROM groupitems WHERE groupid IN (SELECT id FROM groups WHERE groups.name == ?)) AND lat != '0.000000' AND lon != '0.000000' ORDER BY title";
					Cursor cc =  DatabaseHelper.getDatabase().rawQuery(sql, new String[] { String.valueOf(name) });
					//add markers for this groupName
					markers.addAll(cursorToMarkers(cc));
				}
			}
			
			// Adds the highlighted marker at the given coordinates, titled with the exhibitor
			// name; an id such as "ex:12" is looked up as "12".
			if(filterId != null) {
				final Bitmap originalIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
				Bitmap premiumMarkerIcon = originalIcon;
				if (ThemeColors.getDrawable(getActivity(), "navigationMarker") != null) 
					premiumMarkerIcon = ((BitmapDrawable) ThemeColors.getDrawable(getActivity(), "navigationMarker")).getBitmap();
				
				markers.add(new PlaceMarker(filterId, new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromBitmap(premiumMarkerIcon))
					.position(new LatLng(latitude, longitude))
					.title(Html.fromHtml(DatabaseHelper.queryFirst("exhibitors", "id", filterId.replace("ex:", "")).getString("name")).toString()), new LatLng(latitude, longitude)));
				
			}
			
			// Bounds cover every marker, including the filter marker, for the fit-to-markers
			// camera move.
			bounds = new LatLngBounds.Builder();
			for (PlaceMarker place : markers)
				bounds.include(place.position);

			return null;
		}

		protected void showPlaces(Void result) {
			// Called from onPostExecute, so a detached fragment (null activity) gets no camera
			// move and no markers.
			super.onPostExecute(result);
			Activity activity = getActivity();
			if (activity != null) {
				if(filterId != null) { // zoom to exhibitor
					if(map!=null)
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10));
				}else {
					// An empty builder cannot be built, so the camera only fits bounds when there
					// is at least one marker, with 70 px padding.
					if (markers.size() > 0) {
						CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds.build(), 70);
						if(map!=null)
							map.animateCamera(update);
					}
				}
				for (PlaceMarker marker : markers) {
					// map can be nulled by MapHolderFragment.onDestroyView between loading and
					// showing; then no markers are added or recorded.
					if(map!=null)
						markerToPlaceId.put(map.addMarker(marker.options), marker.id);
				}
			}
		}

		public List<PlaceMarker> cursorToMarkers(android.database.Cursor cursor) {
			int idColumnIndex = cursor.getColumnIndex("id");
			int latColumnIndex = cursor.getColumnIndex("lat");
			int lonColumnIndex = cursor.getColumnIndex("lon");
			int titleColumnIndex = cursor.getColumnIndex("title");
			int markerColumnIndex = cursor.getColumnIndex("marker");
			
			List<PlaceMarker> localMarkers = new ArrayList<PlaceMarker>();
			
			// Default icon for rows without a cached icon: the theme's navigationMarker drawable
			// if one exists, else marker_premium.
			final Bitmap originalIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
			Bitmap premiumMarkerIcon = originalIcon;
			if (ThemeColors.getDrawable(getActivity(), "navigationMarker") != null) 
				premiumMarkerIcon = ((BitmapDrawable) ThemeColors.getDrawable(getActivity(), "navigationMarker")).getBitmap();
			
			if (cursor.moveToFirst()) {
				do {
					// Skips ids already taken from an earlier group query; the first occurrence
					// wins.
					if(!seenIds.contains(cursor.getString(idColumnIndex))) {
	
						double lat = cursor.getDouble(latColumnIndex);
						double lng = cursor.getDouble(lonColumnIndex);
						// A null URL or one not in the cache yields no bitmap here, so the default
						// icon is used.
						Bitmap markerIcon = markerIconCache.getBitmap(cursor.getString(markerColumnIndex));
						LatLng position = new LatLng(lat, lng);
	
						if (markerIcon == null) {
							localMarkers.add(new PlaceMarker(cursor.getString(idColumnIndex),
									new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(premiumMarkerIcon)).position(position)
											.title(HtmlText.normalize(Html.fromHtml(cursor.getString(titleColumnIndex)).toString())), position));
						} else {
							localMarkers.add(new PlaceMarker(cursor.getString(idColumnIndex),
									new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(markerIcon)).position(position)
											.title(HtmlText.normalize(Html.fromHtml(cursor.getString(titleColumnIndex)).toString())), position));
						}
						
						seenIds.add(cursor.getString(idColumnIndex));
					}
				} while (cursor.moveToNext());
			}
			
			// Each cursor passed in is closed here, after all rows are read.
			cursor.close();
			return localMarkers;
		}

		/**
		 * Pairs marker options with the place id for click handling and the position for bounds.
		 */
		public class PlaceMarker {
			public MarkerOptions options;
			public LatLng position;
			public String id;

			public PlaceMarker(String id, MarkerOptions opt, LatLng pos) {
				this.id = id;
				options = opt;
				position = pos;
			}
		}
	}

	/**
	 * Map fragment that links its lifecycle back to the owning PlacesMapFragment.
	 */
	public static class MapHolderFragment extends ExtendedMapFragment
	{
		PlacesMapFragment owner;
		
		public static MapHolderFragment newInstance(PlacesMapFragment owner) {
			MapHolderFragment mapHolderFragment = new MapHolderFragment();
			mapHolderFragment.owner = owner;
			return mapHolderFragment;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if(owner != null) {
				// Starts map setup only once this fragment's activity exists.
				owner.initMap();
			}
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			if(owner != null) {
				// Clearing the owner's map stops later loads from using a map whose view is gone;
				// loadPlaces then waits until initMap sets it again.
				owner.map = null;
			}
		}
	}
}
