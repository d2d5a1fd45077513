/*
 * Shows a strip of ad images inside a container view and rotates them on per-ad timers. It also
 * counts ad views in a local table and reports those counts to analytics on pause. `showAds`
 * builds one `ImageView` per item of a `ModuleLoader.Launcher` and loads each bitmap
 * asynchronously. A lone ad is shown directly; otherwise each ad becomes an `AdSlide` whose
 * `CountDownTimer`, when it finishes, animates the current slide out and the next one in, wrapping
 * to the first. If `showAds` runs before the fragment has a view, the launcher is kept in
 * `pendingAdSource` and replayed from `onResume`. Slide timers stop in `onPause` and restart in
 * `onResume`.
 */
package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.ModuleLoader.AdItem;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import kotlin.Pair;
import com.melvovio.app.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AdLauncherFragment extends Fragment
{
	public static AdLauncherFragment newInstance() {
		AdLauncherFragment ret = new AdLauncherFragment();
		return ret;
	}
	
	/**
	 * Starts the timer of the current slide
	 */
	public void startCurrentSlide(){
		// The size check covers both an empty list and a launcher with a single ad, which builds
		// no slides; `currentIndex` names the slide whose timer drives the rotation.
		if(slides!=null && slides.size() > 0)
			slides.get(currentIndex).startTimer();
	}
	
	/**
	 * Cancels the timer for the current slide, so the slide won't cycle
	 */
	public void stopCurrentSlide(){	
		if(slides!=null && slides.size() > 0)
			slides.get(currentIndex).cancelTimer();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		Activity callingActivity = getActivity();
		
		if(slides!=null && callingActivity != null) {
			// Gives the new screen width to every slide's animations, then hides all slides, so
			// nothing is visible until the running timer finishes and brings in the next slide.
			int screenWidth = callingActivity.getWindowManager().getDefaultDisplay().getWidth();
			
			for(AdSlide as : slides){
	            as.slideInAnimation.initialize(screenWidth, 0, 0, 0);
	            as.slideOutAnimation.initialize(0, -screenWidth, 0, 0);
	            as.hide();
	        }
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The field is cleared before the call so the launcher is replayed once; `showAds` stores
		// it again only if there is still no view.
		if(pendingAdSource != null){
			ModuleLoader.Launcher pending = pendingAdSource;
			pendingAdSource = null;
			showAds(pending);
		}else if(AppUtils.isLauncherClass(getActivity().getClass())){
			// the activity is the launcher, so load the launcher module
			ModuleLoader.loadModule(this, "");		
		}
		// Restarts the timer that `onPause` cancelled, which runs the current slide's full
		// duration again.
		startCurrentSlide();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A retained `adView` that still has a parent is detached so it can be returned again;
		// `adViewDetached` then makes `onActivityCreated` skip rebuilding the image loader and
		// hiding the separator.
		if(AppUtils.isNotInViewGroup(adView))
			adView = inflater.inflate(R.layout.ads, container, false);
		else{
			ViewGroup vg = (ViewGroup) adView.getParent();
			vg.removeView(adView);
			adViewDetached = true;
		}
		// This is the fragment manager's parent view; `setupAds` later replaces it with the
		// activity's container.
		this.container = container;
		
		return adView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!adViewDetached){
			// Falls back to the static `cachedActivity` when the fragment is not attached.
			Activity callingActivity = getActivity() == null ? cachedActivity : getActivity();
			if(callingActivity != null)
				imageLoader = new ImageLoader(callingActivity);
			getView().findViewById(R.id.sep).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Points `container` at the activity's container view, builds the image loader and caches the
	 * activity statically so slides can reach it when the fragment is detached. It then builds the
	 * slides and starts the first timer.
	 */
	public void setupAds(ModuleLoader.Launcher al, Activity a){
		container = (ViewGroup)a.findViewById(android.support.design.R.id.container);
		Activity callingActivity = a == null ? getActivity() == null ? cachedActivity : getActivity() : a;
		if(callingActivity != null)
			imageLoader = new ImageLoader(callingActivity);
		cachedActivity = callingActivity;
		showAds(al);
		startCurrentSlide();
	}
	
	/**
	 * Converts 55dp to pixels with the container's display metrics, then doubles the result in
	 * slide-in mode; at density 2.0 this gives 110px, or 220px with slide-in. `container` must
	 * already be set.
	 */
	public int adHeight() {
		int adHeightDP = 55;
		int adHeightPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeightDP, container.getResources().getDisplayMetrics());
		if(AppConfig.slideInEnabled)
		{
			adHeightPX *= 2;
		}
		return adHeightPX;
	}
	
	private void sizeAdView(ImageView view) {
		// Without a container the view keeps its default layout params.
		if (container == null || container.getResources() == null || view == null)
			return;
		
		int adHeightPX = adHeight();
		android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,adHeightPX);
		view.setLayoutParams(params);
	}
	
	public void showAds(final ModuleLoader.Launcher al){	
		final View root = getView();
		final Activity callingActivity = getActivity() == null ? cachedActivity : getActivity();
		final View target = root == null ? container  : root;
		
		// When the current event's `launcherview` is "slidein", the running slides are kept.
		// Otherwise every old timer is cancelled so that no stale `onFinish` runs against the
		// rebuilt list.
		if(slides != null){
			DataRow drEvent = DatabaseHelper.queryFirst("events", "id", CurrentEvent.getInstance().getEventId());
			String launcherview = drEvent.getString("launcherview", "");
			//if the launcherview is set to slide in, keep the running slides
			if(launcherview.equals("slidein")){
				return;
			}
			for(AdSlide ad : slides){
				ad.timer.cancel();
			}
		}
		
		//is the view laid out yet?
		
		if(getView() == null){
			// Remembers the launcher for `onResume`; building still goes ahead if the stored
			// container can stand in for the missing view.
			pendingAdSource = al;
			if(target == null)
				return;
		}
		
		if(AppConfig.slideInEnabled && slides != null){
			//we've already created the slides, so no need to regenerate them
			return;
		}
		
		if(container == null){
			return;
		}
		
		// Rebuilding starts from index 0, and `removeAllViews` below drops the images of the
		// previous slides.
		slides = new ArrayList<AdLauncherFragment.AdSlide>();
		currentIndex = 0;
		
		List<AdItem> ads = al.getItems();
		container.removeAllViews();
		int totalCount = ads.size();
		
		for(int i = 0; i < totalCount; i++){
			
			AdItem ad = ads.get(i); 
			
			final AdItem item = ad;
			final int currentIndex = i;
			// Wraps to the first ad: with 3 ads, i=2 gives 0.
			final int nextIndex = i + 1 > totalCount - 1 ? 0 :  i + 1;
			
			final ImageView iv = new ImageView(container.getContext());
			
			sizeAdView(iv);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks do nothing without a click URL; the click is tracked only when the ad
					// has a path.
					if (item.getClickUrl() == null || item.getClickUrl().equals("")) return;
					if (item.getPath() != null){
						AnalyticsTracker.instance.trackAction("adclick", "ad", item.getId());
					}
					IntentUtils.openUrl((FragmentActivity)callingActivity, item.getClickUrl());
				}
			});
			
			imageLoader.loadBitmapAsync(
					item.getImageUrl(),
					new ImageLoader.BitmapCallback() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap) {
							if(bitmap != null){
								iv.setImageBitmap(bitmap);
								// Fills the background with the top-left pixel's colour so that
								// the space left around a `FIT_CENTER` image matches its edge.
								int color = bitmap.getPixel(0,0);
								iv.setBackgroundColor(color);
							}
						}
					},
					callingActivity);

			// A single ad gets no `AdSlide` or timer; its view is logged once per session through
			// the logged flag, which is mirrored into the ad table.
			if(ads.size() == 1){ // if only one ad, don't start timers, just show it and log the view
				container.addView(iv);
				
				if(item.getLogged().equals("0")){
					if(item.getPath() != null){
						logScore(item.getId(), item.getPath()+"/view");
						AnalyticsTracker.instance.trackAction("adview", "ad", item.getId());

						item.setLogged("1");
						//change in localdb
						ContentValues values = new ContentValues();
						values.put("logged_this_session", "1");
						DatabaseHelper.updateRow("ad", values, "id = '" + String.valueOf(item.getId()).replace("'", "''") + "'");
					}
				}
			}else{
				// This runs on every loop iteration, but `logScore` ignores a path equal to
				// `lastPath`. With 3 ads only the first call counts, and none counts if `lastPath`
				// already holds that path.
				if(ads.size() > 1){ // if two or more ads, log a view for the first one
					AdItem fi = ads.get(0);
					if(fi != null){
						String path = fi.getPath();
						if(path != null){
							logScore(fi.getId(), path+"/view");
						}
					}
				}
				// create new slide
				CountDownTimer timer = new CountDownTimer(item.getDuration(), item.getDuration()) {
					
					@Override
					public void onFinish() {
						//stop and hide all slides first
						for(AdSlide slide : slides){
							slide.stopAndHide();
						}
						
						//hide ad currently on display
						AdSlide currentSlide = slides.get(currentIndex);
						currentSlide.hideAnimated();
						
						//display next slide on the wheel
						AdSlide nextSlide = slides.get(nextIndex);
						nextSlide.showAndLogView();
						nextSlide.startTimer();
						
						//set current index to next
						AdLauncherFragment.this.currentIndex = nextIndex;
					}
					
					@Override
					public void onTick(long millisUntilFinished) {
					}
				};
				
				// The slide's "clickUrl" receives the item's path, which `showAndLogView` uses to
				// log views; the constructor adds the image to the container and hides it.
				slides.add(new AdSlide(timer, iv, container, this, item.getPath(), item.getId()));
			}
		}
		// With exactly one ad the list stays empty, so this only starts the rotation for two or
		// more slides.
		if(slides.size() > 1){
			//show first slide and start timer if there is more than one slide
			slides.get(0).show();
			slides.get(0).startTimer();	           		
		}

		View sep2 = container.findViewById(R.id.sep);
		// An empty launcher hides both the container and its separator.
		if(al.getItems().size() == 0){
			container.setVisibility(View.GONE);
			if(sep2 != null)
				sep2.setVisibility(View.GONE);
		}else{
			container.setVisibility(View.VISIBLE);
			if(sep2 != null)
				sep2.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	
	/**
	 * Holds the last logged path so that consecutive calls with the same path count once; it is
	 * overwritten even when the call is skipped.
	 */
	private String lastPath = "";
	
	/**
	 * Increments the stored score for the path (stored as a string, so "4" becomes "5") or inserts
	 * a new row with score 1.
	 */
	private void logScore(String adId, String path){
		if(path == null || path.isEmpty() || lastPath.equals(path)){
			lastPath = path;
			return;
		}
			
		
		DataRow score = DatabaseHelper.queryFirst("logscores", "path", path);
		if(score.contains("path")){
			//increase the stored score by one
			int newScore = Integer.parseInt(score.getString("score", "0")) + 1;
			//track score
			ContentValues values = new ContentValues();
			values.put("score", newScore + "");
			DatabaseHelper.updateRow("logscores", values, "path = '" + String.valueOf(score.getString("path")).replace("'", "''") + "'");
		}else{
			//insert row;
			ContentValues values = new ContentValues();
			values.put("adid", adId);
			values.put("path", path);
			values.put("score", "1");
			DatabaseHelper.insertRow("logscores", values);
		}
		lastPath = path;
	}
	
	@Override
	public void onPause()
	{
		// Scores are flushed before the timer stops, so views logged up to the pause are reported.
		Activity callingActivity = getActivity();
		if(callingActivity != null){
			Context context = callingActivity.getApplicationContext();
			if(context != null)
				flushScores(context);
		}
		
		super.onPause();
		stopCurrentSlide();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private void flushScores(Context ctx){
		// Each row is reported as an "adview" action carrying its score, and then every row is
		// deleted, so each count is sent once.
		List<DataRow> scores = DatabaseHelper.queryAll("logscores");
		
		for(DataRow score : scores){
			Pair<String, String> scoreParam = new Pair<String, String>("score", score.getString("score", "0"));
			//do server logging
			AnalyticsTracker.instance.trackAction("adview", "ad", score.getString("adid"), scoreParam);
		}
		//delete all from db;
		DatabaseHelper.deleteWhereEquals("logscores", null, null);
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Clearing `adView` makes the next `onCreateView` inflate a fresh layout.
		cachedActivity = null;
		adView = null;
	}
	
	/**
	 * Pairs one ad image with its timer and its slide animations, and calls back into the owning
	 * fragment for activity lookup and view logging.
	 */
	private static class AdSlide {
		private CountDownTimer timer;
		private ImageView imageView;
		private String clickUrl;
		private String adId;
		TranslateAnimation slideInAnimation, slideOutAnimation;
		private AdLauncherFragment owner;
		
		/**
		 * The in-animation moves from one screen width to the right into place and the
		 * out-animation moves one width to the left, each over 500ms with `fillAfter`. When the
		 * out-animation ends, the view is hidden.
		 */
		private void prepareAnimations(Activity context){
			int screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();
	
	        slideInAnimation = new TranslateAnimation(screenWidth, 0, 0, 0);
	        slideOutAnimation = new TranslateAnimation(0, -screenWidth, 0, 0);
	        slideInAnimation.setDuration(500);
	        slideOutAnimation.setDuration(500);
	        slideOutAnimation.setFillAfter(true);
	        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					AdSlide.this.hide();
					
				}
	        });
	        slideInAnimation.setFillAfter(true);
		}

		public AdSlide(CountDownTimer timer, ImageView imageView,ViewGroup container, AdLauncherFragment owner,String clickUrl, String adId){
			// `prepareAnimations` needs a non-null activity, taken from the owner or from the
			// static cache.
			Activity context = owner.getActivity() == null ? cachedActivity : owner.getActivity();
			this.timer = timer;
			this.imageView = imageView;
			this.owner = owner;
			this.clickUrl = clickUrl;
			this.adId = adId;
			container.addView(this.imageView);
			prepareAnimations(context);
			// Slides start hidden; only `show` or `showAndLogView` makes one visible.
			this.hide();
		}
		
		public void stopAndHide(){
			timer.cancel();
			hide();
		}
		
		public void hide(){
			this.imageView.setVisibility(View.GONE);
		}
		
		public void show(){
			this.imageView.setVisibility(View.VISIBLE);
		}
		
		public void showAndLogView() {
			// The animations are rebuilt before each use so that they use the current screen
			// width.
			Activity context = owner.getActivity() == null ? cachedActivity : owner.getActivity();
			if(context != null){
				prepareAnimations(context);
			}
			this.imageView.setVisibility(View.VISIBLE);
			this.imageView.startAnimation(slideInAnimation);
	
		
			// A view is logged only for a non-empty path, and only when module loading is enabled
			// or the launcher class name matches.
			if(clickUrl != null && !clickUrl.isEmpty() && (ModuleLoader.enabled || AppUtils.isLauncherClassName(ModuleLoader.launcherClassName))){
				owner.logScore(adId, clickUrl+"/view");
			}
		}
		
		public void hideAnimated(){
			Activity context = owner.getActivity() == null ? cachedActivity : owner.getActivity();
			if(context != null){
				prepareAnimations(context);
			}
			// `onFinish` has just hidden every slide, so the view is made visible again for the
			// out-animation to be seen.
			imageView.setVisibility(View.VISIBLE);
			this.imageView.startAnimation(slideOutAnimation);
		}
		
		public void startTimer(){
			timer.start();
		}
		
		public void cancelTimer(){
			timer.cancel();
		}
	}
	
	/**
	 * Stays null until the first `showAds` that reaches the build step.
	 */
	private List<AdSlide> slides;
	private int currentIndex;
	int lastSlide = 0;
	private View adView;
	private ViewGroup container;
	private boolean adViewDetached;
	/**
	 * Static, so it is shared by every instance and by `AdSlide`; `onDestroyView` clears it.
	 */
	private static Activity cachedActivity;
	private ModuleLoader.Launcher pendingAdSource;
	private ImageLoader imageLoader;
}
