/*
 * Shows a splash screen while a background task syncs one event, downloads its images into a
 * cache, and then opens the event, opens a login screen, or closes the host activity.
 * onActivityCreated picks a splash image and reads the event id and an optional forward intent
 * from the arguments. It then starts LoadEventTask. The task builds the request parameters, parses
 * the sync reply into a LoginStatus and keeps that status in its result field. It also keeps
 * itself running for at least three seconds. onPostExecute acts on that status. The login screens
 * are started for a result, and onActivityResult then finishes the host activity.
 */
package com.melvovio.app.modules.loadevent;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventLaunchHelper;
import com.melvovio.app.utils.SyncResponseParser;
import com.melvovio.app.utils.TitleUtils;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.LocalizationSync;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.CurrentEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoadEventFragment extends BaseFragment {
    /**
     * Read from the arguments in onActivityCreated. If it is set, openEvent navigates to it once
     * and then sets it to null so the navigation is not repeated; applyTitle is also told whether
     * it is null.
     */
    private Intent forwardIntent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls. A reused view must first be detached from its old parent,
        // because Android throws if a view that already has a parent is added to a new container.
        // The viewRecreated flag makes onActivityCreated skip a second load.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_load_event, container, false);
        } else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewRecreated = true;
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewStyler.apply(getActivity());
    }

    @Override
    public void onPause() {
        // While paused, setting the image resource to 0 drops the splash image from the ImageView.
        super.onPause();
        ((ImageView) getView().findViewById(R.id.splash)).setImageResource(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skip initialization if the view was reused
        if (viewRecreated) return;

        Activity activity = getActivity();
        if (activity != null) {
	        // display stays null when there is no WindowManager, and in that case no splash image
	        // is requested. The toolbar is hidden only when a WindowManager exists.
	        Display display = null;
	        WindowManager wm = activity.getWindowManager();
	        if (wm != null) {
	        	View toolbar = activity.findViewById(R.id.toolbar);
				if(toolbar != null) {
					toolbar.setVisibility(View.GONE);
				}
		        display = wm.getDefaultDisplay();
	        }

	        if (display != null) {
				// Tablets choose a landscape or portrait themed image from the current
				// orientation, and phones use a single image. Each call passes the display height
				// before the width, and each callback falls back to a bundled drawable when the
				// bitmap is null.
				if (AppUtils.isTablet(getContext())) {
		        	int orientation = getResources().getConfiguration().orientation;
			    	if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						new ImageLoader(activity).loadScaledBitmapAsync(ThemeColors.getImageUrl("splashscreenipadlandscape"), new ImageLoader.BitmapCallback() {
							@Override
							public void onBitmapLoaded(Bitmap bitmap) {
								setSplashImage(bitmap, R.drawable.splash_tablet_landscape);
							}
						}, display.getHeight(), display.getWidth(), activity);
			    	} else {
			    		new ImageLoader(activity).loadScaledBitmapAsync(ThemeColors.getImageUrl("splashscreenipadportrait"), new ImageLoader.BitmapCallback() {
							@Override
							public void onBitmapLoaded(Bitmap bitmap) {
								setSplashImage(bitmap, R.drawable.splash_tablet_portrait);
							}
						}, display.getHeight(), display.getWidth(), activity);
			    	}
		        } else {
					new ImageLoader(activity).loadScaledBitmapAsync(ThemeColors.getImageUrl("splashscreeniPhone5"), new ImageLoader.BitmapCallback() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap) {
							setSplashImage(bitmap, R.drawable.splash);
						}
					}, display.getHeight(), display.getWidth(), activity);
		        }
	        }

            // Assumes the arguments carry an "eventid" string; "forwardIntent" may be absent,
            // which leaves the field null.
            String eventid = getArguments().getString("eventid");
            forwardIntent = (Intent) getArguments().getParcelable("forwardIntent");
	        new LoadEventTask(eventid).execute();
        }
    }

    /**
     * Set splash image, either remote or local fallback
     */
    private void setSplashImage(Bitmap bitmap, int localFallback) {
        // The image callback can arrive after the view is gone, so a missing view or missing
        // ImageView ends the method quietly.
        View rv = getView();
        if (rv == null) return;
        ImageView splash = (ImageView) rv.findViewById(R.id.splash);
        if (splash == null) return;
        if (bitmap != null) {
            splash.setImageBitmap(bitmap);
        } else {
            splash.setImageResource(localFallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After handling, the host activity is finished whatever the result code was, so returning
        // from either login screen ends this screen.
        handleActivityResult(resultCode, data);
        
        // Close the hosting activity after result handling
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * The Boolean returned by doInBackground is always true. onPostExecute branches on the result
     * field instead.
     */
    public class LoadEventTask extends AsyncTask<Void, Integer, Boolean> {
    	String eventId;
    	SyncResponseParser.LoginStatus result;

    	public LoadEventTask(String eventId) {
    		this.eventId = eventId;
    	}

        @Override
        protected Boolean doInBackground(Void... params) {
			Activity context = getActivity();
			long t = System.currentTimeMillis();

			// Current time in whole seconds since the epoch, cast to int.
			String currenttimestamp = String.valueOf((int)(System.currentTimeMillis() / 1000));
			String language = DeviceUtils.getLanguage(context, eventId);

			// Changes Chinese locale codes into script tags, for example zh_CN to zh-Hans; all
			// other codes are sent unchanged.
			if (language.equals("zh_CN")) {
				language = "zh-Hans";
			} else if (language.equals("zh_TW")) {
				language = "zh-Hant";
			}

			List<NameValuePair> kp = new ArrayList<>();
			kp.add(new BasicNameValuePair("appid", AppConfig.appId));
			kp.add(new BasicNameValuePair("eventid", eventId));
			kp.add(new BasicNameValuePair("lang", language));
			kp.add(new BasicNameValuePair("currenttimestamp", currenttimestamp));

			// The events row is used without a null check, so the event must already be stored
			// locally; its stored timestamp is sent with the request.
			DataRow dr = DatabaseHelper.queryFirst("events", "id", eventId);
			String ts = dr.getString("timestamp");
			kp.add(new BasicNameValuePair("timestamp", ts));

			// Without an activity, the bundleid and deviceid parameters are left out.
			if(context != null) {
				kp.add(new BasicNameValuePair("bundleid", context.getPackageName()));
				kp.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(context)));
			}

			kp.addAll(LoginChecker.buildParams(getContext()));

            SyncResponseParser parser = new SyncResponseParser(context);

			// The parser fetches and parses the getEvent request. Localization sync is started
			// whatever status comes back.
			String url = ApiClient.buildRequest("getEvent", kp, context, true);
			result = parser.parseEventSync(url, eventId);
			LocalizationSync.startSync(context, eventId);

	        // When access is denied or suspended, the task returns at once. Image caching and the
	        // minimum delay are skipped so the login screen appears without waiting.
	        if (result == SyncResponseParser.LoginStatus.NoAccess || result == SyncResponseParser.LoginStatus.Suspended) {
		        return true;
	        }

			ImageLoader il = new ImageLoader(context);

			// Downloads into the cache every image value from the app-wide appearance rows and the
			// event appearance rows; a missing value defaults to an empty string.
			List<DataRow> appearances = DatabaseHelper.queryAll("appearance", "type = 'image' AND appid", AppConfig.appId);

			for(DataRow dr2: appearances){
				il.downloadToCache(dr2.getString("value", ""));
			}

			appearances = DatabaseHelper.queryAll("eventappearance", "type", "image");

			for(DataRow dr2: appearances){
				il.downloadToCache(dr2.getString("value", ""));
			}

            List<DataRow> ads = DatabaseHelper.queryAll("ad");

            for (DataRow dr2 : ads) {
                il.downloadToCache(dr2.getString("image"));
                // The iPad image of each ad is downloaded only when slide-in is enabled.
                if (AppConfig.slideInEnabled) {
                    il.downloadToCache(dr2.getString("image_ipad"));
                }
            }

            List<DataRow> launchers = DatabaseHelper.queryAll("launchers");
            for (DataRow launcher : launchers) {
                il.downloadToCache(launcher.getString("icon"));
            }

			// Keeps the splash on screen for at least 3000 ms in total. For example, d = 1200
			// sleeps 1800 ms; d = 3500 returns at once.
			long d = System.currentTimeMillis() - t;

			if(d > 3000){
				return true;
			} else {
				try{
					Thread.sleep(3000 - d);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

            return true;
        }

		@Override
		protected void onPostExecute(Boolean result) {
			// Nothing happens if the fragment has lost its activity. A status other than the ones
			// handled here leaves the splash showing.
			if (getActivity() != null) {
				if (this.result == SyncResponseParser.LoginStatus.Continue) {
					openEvent(eventId);
				} else if (this.result == SyncResponseParser.LoginStatus.LoginText) {
					openLogin();
				} else if (this.result == SyncResponseParser.LoginStatus.NoAccess || this.result == SyncResponseParser.LoginStatus.Suspended) {
					openLoginAndClear();
				}
			}
		}

		private void openEvent(String eventId) {
			// Stores the current event and updates the language before the data capture and
			// launcher checks.
			CurrentEvent.getInstance().setEventId(getContext(), eventId);
			DeviceUtils.getLanguage(getActivity(), eventId);

			TCApplication.updateLanguage(getActivity(), eventId);

			Activity activity = getActivity();
			if (EventLaunchHelper.hasLauncherForEvent(eventId) && activity.getClass() == TCActivity.class) {
			}

			// If data capture is shown, the host activity is closed. Otherwise, an event with
			// launchers gets its title applied, the splash cleared and any pending forward
			// navigation run; an event without launchers closes the host activity.
			if (EventLaunchHelper.showDataCapture(getActivity(), eventId)) {
				if (activity != null) {
					activity.finish();
				}
			} else {
				if (DatabaseHelper.countRows("launchers", "eventid", eventId) > 0) {
					TitleUtils.applyTitle(LoadEventFragment.this, eventId, forwardIntent == null);

					ImageView splash = (ImageView) getView().findViewById(R.id.splash);
					splash.setImageDrawable(null);

					if (forwardIntent != null) {
						FormNavigator.navigateToClassName(getActivity(), forwardIntent, forwardIntent.getStringExtra("clazz"), forwardIntent.getStringExtra("title"));
						forwardIntent = null;
					}
				} else {
					if (activity != null) activity.finish();
				}
			}
		}

		/**
		 * Opens login with no home button, using request code 0; its result comes back to
		 * onActivityResult.
		 */
		private void openLogin() {
			Intent login = Login.createIntent(getActivity());
			login.putExtra("homebutton", false);
			login.putExtra("eventid", eventId);
			startActivityForResult(login, 0);
		}

		/**
		 * Same as openLogin, but shows the home button and asks the login screen to delete all
		 * event data.
		 */
		private void openLoginAndClear() {
			Intent login = Login.createIntent(getActivity());
			login.putExtra("homebutton", true);
			login.putExtra("deleteAllEventData", true);
			login.putExtra("eventid", eventId);
			startActivityForResult(login, 0);
		}
    }

}
