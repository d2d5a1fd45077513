/*
 * Works out which device settings (internet, Bluetooth, location) the launchers of an event
 * require, and which of those are currently off. When at least one is off, it shows a pager with
 * one page per missing setting, each with a button that opens the matching system settings screen.
 * Every onResume repeats the check, so returning from system settings drops pages that are now
 * satisfied. When none remain, the hosting activity finishes. The static showPermissionsScreen
 * runs the same scan first and opens this screen only when something is missing.
 */
package com.melvovio.app.modules.devicesettings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsFragment extends BaseFragment implements ViewPager.OnPageChangeListener{;

	/**
	 * Page order comes from the order onResume adds entries (Internet, Bluetooth,
	 * LocationServices), not from the order declared here.
	 */
	public enum PermissionType {Bluetooth,LocationServices,Internet}

	/**
	 * Builds one inflated page per entry in the list it is given; a new adapter is created on each
	 * onResume.
	 */
	private class PermissionPagerAdapter extends PagerAdapter{
		private List<PermissionType> permissions;
		private LayoutInflater  inflater;
		public PermissionPagerAdapter(List<PermissionType> permissions){
			this.permissions = permissions;
			inflater = LayoutInflater.from(getActivity());
		}
		@Override
		public int getCount() {
			return permissions.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PermissionType type = permissions.get(position);
			View view = null;
			switch(type){
				case Bluetooth: view = inflater.inflate(R.layout.view_permission_bluetooth,container,false);break;
				case LocationServices: view = inflater.inflate(R.layout.view_permission_location,container,false);break;
				case Internet: view = inflater.inflate(R.layout.view_permission_internet,container,false);break;
			}

			// Each of the three layouts must contain a TextView with id button, or the cast or the
			// calls below fail.
			TextView button = (TextView)view.findViewById(R.id.button);
			button.setTextColor(ThemeColors.getColor("textcolorButtons"));
			button.setBackgroundDrawable(ViewStyler.createBackgroundDrawable(ThemeColors.getColor("buttonBackgroundColor")));
			switch(type){
				case Bluetooth: button.setOnClickListener(bluetoothClickListener); break;
				case LocationServices: button.setOnClickListener(locationClickListener); break;
				case Internet: button.setOnClickListener(wifiClickListener); break;
			}

			// The adapter adds the page to the container itself and returns that same view as the
			// page key, which isViewFromObject then matches by identity.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View)object;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Returning null means the pager keeps no adapter state, so pages are always rebuilt from
		 * the current check.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		/**
		 * Opening a settings screen pauses this fragment, and coming back runs onResume, which
		 * re-checks every setting.
		 */
		private View.OnClickListener wifiClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivity(in);
			}
		};

		private View.OnClickListener locationClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(in);
			}
		};


		private View.OnClickListener bluetoothClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent in = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(in);
			}
		};


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		// The inflated root is kept across view recreation. On reuse it is detached from its old
		// parent first, because a view with a parent cannot be added to a new container.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_device_settings,container, false);
		} else {
			viewRecreated = true;
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onResume(){
		super.onResume();

		// Each flag is ORed over all launcher rows of the event, so one row with "1" is enough.
		// For example, rows with internetrequired "0" and "1" give true. A missing column counts
		// as "0", and only the exact string "1" counts as required.
		boolean mustCheckInternet = false;
		boolean mustCheckBluetooth = false;
		boolean mustCheckLocationServices = false;

		for(DataRow row : DatabaseHelper.queryAllOrdered("launchers","eventid",getArguments().getString("eventid"),"order_value +0 DESC, id")){
			if(row.getString("internetrequired", "0").equals("1")) mustCheckInternet = true;
			if(row.getString("bluetoothrequired", "0").equals("1")) mustCheckBluetooth = true;
			if(row.getString("locationservicesrequired", "0").equals("1")) mustCheckLocationServices = true;
		}

		List<PermissionType> permissions = new ArrayList<DeviceSettingsFragment.PermissionType>();
		// Adding only settings that are both required and currently off means an enabled setting
		// gets no page.
		if(mustCheckInternet && !hasInternet(getActivity())) permissions.add(PermissionType.Internet);
		if(mustCheckBluetooth && !isBluetoothEnabled(getActivity())) permissions.add(PermissionType.Bluetooth);
		if(mustCheckLocationServices && !isLocationEnabled(getActivity())) permissions.add(PermissionType.LocationServices);

		// If no permissions to change, close this screen
		if(permissions.size() == 0){
			// Reached, for example, after the user turns on the only missing setting and comes
			// back; the whole activity closes, not just this fragment.
			getActivity().finish();
			return;
		}

		// Otherwise show pager
		ViewPager pager = ((ViewPager)getView().findViewById(R.id.viewerpager));
		ViewGroup markers = (ViewGroup)getView().findViewById(R.id.pager);
		// Clearing the dots first keeps repeated onResume calls from piling up extra markers.
		markers.removeAllViews();

		// If only 1 permission, hide markers
		if(permissions.size() <= 1) markers.setVisibility(View.GONE);
		else markers.setVisibility(View.VISIBLE);

		ViewStyler.applyMarkerColor(getActivity(),R.drawable.viewpager_marker_active, ThemeColors.getColor("launcherTextColor"));
		ViewStyler.applyMarkerColor(getActivity(),R.drawable.viewpager_marker_inactive, ThemeColors.getColor("launcherTextColor"));
		// One dot per page, built from the same list as the adapter, so dot index i matches page
		// i. The first dot starts active because a new adapter opens on page 0. The 4-unit margins
		// are in pixels.
		for (int i = 0; i < permissions.size(); i++) {
			ImageView imageView = new ImageView(getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 4;
			lp.rightMargin = 4;
			imageView.setLayoutParams(lp);
			imageView.setBackgroundDrawable(getResources().getDrawable(i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
			markers.addView(imageView);
		}
		pager.setAdapter(new PermissionPagerAdapter(permissions));
		pager.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int position) {
		// Marks only the dot at the selected position as active and resets all the others.
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.pager);
		int mcount = ll.getChildCount();
		for (int i = 0; i < mcount; i++) {
			ImageView iv = (ImageView) ll.getChildAt(i);
			iv.setBackgroundDrawable(getResources().getDrawable(i == position ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
		}
	}


	// Static methods
	public static void showPermissionsScreen(FragmentActivity activity,String eventid){
		boolean mustCheckInternet = false;
		boolean mustCheckBluetooth = false;
		boolean mustCheckLocationServices = false;

		for(DataRow row : DatabaseHelper.queryAllOrdered("launchers","eventid",eventid,"order_value +0 DESC, id")){
			if(row.getString("internetrequired", "0").equals("1")) mustCheckInternet = true;
			if(row.getString("bluetoothrequired", "0").equals("1")) mustCheckBluetooth = true;
			if(row.getString("locationservicesrequired", "0").equals("1")) mustCheckLocationServices = true;
		}

		boolean permissionMissing = false;
		if(mustCheckInternet && !hasInternet(activity)) permissionMissing = true;
		if(mustCheckBluetooth && !isBluetoothEnabled(activity)) permissionMissing = true;
		if(mustCheckLocationServices && !isLocationEnabled(activity)) permissionMissing = true;

		Intent intent = new Intent();
		intent.putExtra("eventid", eventid);
		if(permissionMissing) FormNavigator.navigateToClassName(activity,intent, FormNavigator.DEVICE_SETTINGS,Localization.getLocalizedValue(activity, "settings_title_page"));
	}
	private static boolean hasInternet(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// A null active network means none is available, so this returns false.
		return activeNetwork != null && activeNetwork.isConnected();
	}
	private static boolean isBluetoothEnabled(Context context){
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The default adapter is null on devices without Bluetooth, which counts as not enabled.
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}
	private static boolean isLocationEnabled(Context context){
		// From API 19 the location mode setting is read directly.
		if(Build.VERSION.SDK_INT >= 19){
			int locationMode = 0;
			try {
				// If the setting is not found, locationMode stays 0, which equals
				// LOCATION_MODE_OFF, so location is treated as off.
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		}else{
			// Older releases store the allowed providers as one string; a null or empty value
			// means no provider is enabled.
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}
}
