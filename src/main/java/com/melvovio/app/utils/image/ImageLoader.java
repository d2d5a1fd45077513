/*
 * Loads images into ImageViews and hands bitmaps to callers, using memoryCache and files from
 * DiskCache. displayImage records each view's latest URL and shows a memory hit at once. On a miss
 * it queues a LoadRunnable on a five-thread pool; that runnable calls loadBitmap, stores the
 * result and posts a DisplayRunnable to the UI thread. isStale drops work whose view now wants
 * another URL. Relative URLs get the upload base prefix, and toRequestUrl derives the address
 * actually fetched from that cache-key URL.
 */
package com.melvovio.app.utils.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.melvovio.app.utils.ApiUrls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	MemoryCache memoryCache = new MemoryCache();
	/**
	 * Holds the latest URL asked for by each view. It is read on pool threads and on the UI
	 * thread, so it is synchronized, and its weak keys let a discarded view leave the map.
	 */
	private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	Context context;
	ExecutorService executor;
	DiskCache diskCache;

	public ImageLoader(Context context) {
		this.context = context;
		diskCache = new DiskCache(context);
		executor = Executors.newFixedThreadPool(5);
	}

	public void displayImage(String url, ImageView imageView) {
		displayImage(url, imageView, 0, 0);
	}
	
	/**
	 * A width and height of 0 mean no requested size, so decodeFile applies only its 3379-pixel
	 * cap.
	 */
	public void displayImage(String url, ImageView imageView, int width, int height) {
		if (url == null) return;
		if(!url.startsWith("http")) url = ApiUrls.getUploadUrl(context) + url;
		
		// Recorded before the lookup, so a queued load for an older URL on this view finds itself
		// stale.
		viewUrls.put(imageView, url);
		Bitmap bitmap = memoryCache.getBitmap(url);
		if (bitmap != null) {
			try {
				// Rotation reads EXIF from this URL's disk-cache file and creates a new bitmap. An
				// exception here leaves the view unchanged.
				bitmap = applyExifRotation(bitmap,url);
				imageView.setImageBitmap(bitmap);
			} catch (Exception e) {
									
			}
		} else {
			enqueueLoad(url, imageView, width, height);
		}
	}

	private void enqueueLoad(String url, ImageView imageView, int width, int height) {
		LoadRequest p = new LoadRequest(url, imageView, width, height);
		executor.submit(new LoadRunnable(p));
	}

	public Bitmap getBitmap(String url) {
		return loadBitmap(url, 0, 0);
	}
	
	
	public interface BitmapCallback {
		void onBitmapLoaded(Bitmap bitmap);
	}

	/**
	 * Loads on a new thread without touching memoryCache or viewUrls, and delivers the result on
	 * the activity's UI thread, possibly as null. If activity is null, the result is dropped.
	 */
	public void loadBitmapAsync(final String url, final BitmapCallback callback, final Activity activity) {
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (callback != null) callback.onBitmapLoaded(bitmap);
						}
					});
				}
			}
		}).start();
	}



	public void loadScaledBitmapAsync(final String url, final BitmapCallback callback, final int width, final int height,final Activity activity) {
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = loadBitmap(url, width, height);
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (callback != null) callback.onBitmapLoaded(bitmap);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Returns null for a null or empty url, and when neither the cached file nor a fresh download
	 * decodes.
	 */
	private Bitmap loadBitmap(String url, int width, int height) {
		Bitmap bitmap = null;
		if (url == null) return null;
		if(url.length() == 0) return null;
		
		File f = null;
		// A path under external storage is read directly, with no prefix and no disk-cache lookup.
		if(url.contains(Environment.getExternalStorageDirectory().toString())) {
			f = new File(url);
		} else {
			if(!url.startsWith("http")) url = ApiUrls.getUploadUrl(context) + url;
			
			// Location of the file in the disk cache
			f = diskCache.getFile(url);
		}
		
		// Decode the cached file if it is present
		if (f.exists()) {
			bitmap = decodeFile(f, width, height);
		}
		
		// If all fails check if url exists and get the image from given url
		if(bitmap == null) {
			try {
				URL imageUrl = new URL(toRequestUrl(url));
				HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				// The body goes to a temporary file, which then replaces the cache file and is
				// decoded from disk, so the next call finds it cached.
				File tmp = new File(f.getPath() + "." + Thread.currentThread().getId() + ".tmp");
				try {
					OutputStream os = new FileOutputStream(tmp);
					try {
						ImageUtils.copyStream(is, os);
					} finally {
						os.close();
					}
					// The thread id in the temp name stops two pool threads that fetch one URL
					// from writing the same temp file.
					tmp.renameTo(f);
				} finally {
					// After a successful rename the temp path no longer exists, so this only
					// removes what a failed copy or rename left behind.
					tmp.delete();
					is.close();
					conn.disconnect();
				}
				bitmap = decodeFile(f, width, height);
			} catch (FileNotFoundException e) {
				// HttpURLConnection throws FileNotFoundException for a 404 response, so a missing
				// image is only logged and null is returned.
				Log.v("FRD_FIL", "Image file not found: " + url);
			} catch (Throwable ex) {
				ex.printStackTrace();
				// Catching Throwable also covers memory exhaustion, which clears memoryCache
				// before null is returned.
				if (ex instanceof OutOfMemoryError)
					memoryCache.clear();
			}
		}
		return bitmap;
	}

	// decode the file to Bitmap
	// Dimensions above 400 are used as the maximum decode size
	private Bitmap decodeFile(File f, int reqWidth, int reqHeight) {
		Bitmap b = null;
		try {
			// Read the bounds only
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			o.inJustDecodeBounds = true;
			FileInputStream fis1 = new FileInputStream(f);
			BitmapFactory.decodeStream(fis1, null, o);
			fis1.close();
			o.inJustDecodeBounds = false;

			// Unless both requested sides exceed 400, the image's own size is passed as the
			// request, so only the 3379 cap applies. For example, 8000x6000 gets sample 4 and
			// decodes at 2000x1500. If both sides exceed 400, they become the maximum limits and
			// there is no request.
			if (reqWidth <= 400 || reqHeight <= 400) {
				o.inSampleSize = calculateInSampleSize(o, o.outWidth, o.outHeight);
			} else o.inSampleSize = calculateInSampleSize(o, 0, 0, reqHeight, reqWidth);

			FileInputStream fis2 = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis2, null, o);
			fis2.close();
			
		} catch (Exception e) { e.printStackTrace();}
		return b;
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
		return calculateInSampleSize(options, reqWidth, reqHeight, 0, 0);
	}

	
	/**
	 * Returns a power-of-two divisor for both sides. A limit of 0, or of 3379 or more, means 3379.
	 * An image inside the limits and larger than the request on both sides keeps 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int maxWidth, int maxHeight) {
	
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    
	    // Unset or oversized limits are capped at 3379 pixels
	    if(maxHeight == 0 || maxHeight >= 3379)
	    	maxHeight = 3379;
	    
	    if(maxWidth == 0 || maxWidth >= 3379)
	    	maxWidth = 3379;
	    
	    if(height >= maxHeight || width >= maxWidth || height <= reqHeight || width <= reqWidth) {
	    	final int halfHeight = height / 2;
	    	final int halfWidth = width / 2;

	    	if(reqWidth <= 0 || reqHeight <= 0 ) {
		        // Halves until each doubled half-side fits its limit. For example, height 5000
		        // with limit 3379 gives 5000 at sample 1 and 2500 at sample 2, so sample 2.
		        while(maxHeight < (halfHeight / inSampleSize) * 2 ||
		              maxWidth  < (halfWidth / inSampleSize) * 2)
		      		inSampleSize *= 2;
	    	}
	    	else {
		        // Keeps halving while both halved sides still exceed the request, or while either
		        // side breaks its limit.
		        while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth ||
		        		(maxHeight < (halfHeight / inSampleSize) * 2 ||
		        		maxWidth  < (halfWidth / inSampleSize) * 2))
		      		inSampleSize *= 2;
	    	}
	    }
	    
	    return inSampleSize;
	}

	/**
	 * True when the view has been rebound to another URL or dropped from viewUrls, so this
	 * request's result must not reach it.
	 */
	boolean isStale(LoadRequest p) {
		String url = viewUrls.get(p.view);
		return (url == null || !url.equals(p.url));
	}

	class LoadRunnable implements Runnable {
		LoadRequest request;

		LoadRunnable(LoadRequest request) {
			this.request = request;
		}

		public void run() {
			
			try {
				// Checked before loading and again after, because the view can be rebound while
				// the request waits or downloads.
				if (isStale(request))return;
				Bitmap bitmap = loadBitmap(request.url, request.width, request.height);
				// Stored even if the view has moved on, so a later request for this URL can use
				// it. A null result is passed to put as well.
				memoryCache.put(request.url, bitmap);
				if (isStale(request)) return;
				// Assumes the view's context is an Activity. A failed cast is caught below and
				// only printed.
				DisplayRunnable runnable = new DisplayRunnable(bitmap, request);
				((Activity) request.view.getContext()).runOnUiThread(runnable);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on the UI thread and checks staleness again, because the view can be rebound between
	 * posting and running. A null bitmap leaves the view as it was.
	 */
	class DisplayRunnable implements Runnable {
		Bitmap bitmap;
		LoadRequest request;

		public DisplayRunnable(Bitmap b, LoadRequest p) {
			bitmap = b;
			request = p;
		}

		public void run() {
			if (isStale(request))return;
			if (bitmap != null)
				request.view.setImageBitmap(applyExifRotation(bitmap,request.url));
		}
	}

	private class LoadRequest {

		public String url;
		public ImageView view;
		int width;
		int height;

		public LoadRequest(String url, ImageView view, int w, int h) {
			this.url = url;
			this.view = view;
			this.width = w;
			this.height = h;
		}

	}

	/**
	 * Downloads and puts image in cache
	 */
	public void downloadToCache(String url) {
		if (url == null) return;
		if(url.length() == 0) return;
		if(!url.startsWith("http")) url = ApiUrls.getUploadUrl(context) + url;

		File f = diskCache.getFile(url);
		
		// Drop a cached file that no longer decodes
		if(f.exists()) {
			// loadBitmap already re-downloads into f when the file fails to decode, so null here
			// means that retry failed too. The file is then deleted and fetched again below. A
			// good bitmap is recycled because only success matters.
			Bitmap b = loadBitmap(url, 1, 1);
			if(b == null)
				f.delete();
			else b.recycle();
		}
		
		// Download when not cached
		if(!f.exists()) {
			try {
				URL imageUrl = new URL(toRequestUrl(url));
				HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				try {
					// Unlike loadBitmap, this writes straight into the cache file, with no temp
					// file.
					OutputStream os = new FileOutputStream(f);
					try {
						ImageUtils.copyStream(is, os);
					} finally {
						os.close();
					}
				} finally {
					is.close();
					conn.disconnect();
				}
			} catch(Exception e){e.printStackTrace();}
		}
	}

	// The cache file stays keyed by the full URL. Stripping the themeid part and encoding the name
	// change only the request URL.
	private String toRequestUrl(String url) throws UnsupportedEncodingException {
		//cut off themeid from url if exists
		url = url.split("\\?themeid")[0];
		// With U as the upload base, U + "my pic.jpg?themeid=2" is cut to U + "my pic.jpg", and
		// the filename is "my pic.jpg".
		String filename = url.substring(url.lastIndexOf('/') + 1);
		if (url.contains(ApiUrls.getUploadUrl(context))){
			// URLEncoder writes spaces as '+'; the replace turns them into "%20", giving
			// "my%20pic.jpg". Only files under U are encoded.
			filename = URLEncoder.encode(filename,"UTF-8").replace("+", "%20");
		}
		url = url.subSequence(0, url.lastIndexOf('/') + 1) + filename;
		if(url.contains(".cloudfront.net/") && url.startsWith("http://"))
			url = url.replaceFirst("http://", "https://");
		return url;
	}

	/**
	 * Runs getBitmap synchronously, including any download, and wraps whatever it returns, null
	 * included.
	 */
	public Drawable getDrawable(String url) {
		if (url == null)
			return null;
		Bitmap bitmap = getBitmap(url);
		Drawable draw = new BitmapDrawable(bitmap);
		return draw;
	}
	/**
	 * Returns path to cached image
	 */
	public String getCachedPath(String url) {
		// Adds no prefix, so url must already be the absolute form used as the cache key.
		return diskCache.getFile(url).getPath();
	}
	
	/**
	 * EXIF orientation 3, 6 and 8 rotate by 180, 90 and 270 degrees into a new bitmap. Any other
	 * value, a missing tag (read as 1), or a read failure returns the input unchanged.
	 */
	private Bitmap applyExifRotation(Bitmap bitmap, String url){
		try{	
			Log.v("FRD_URL",url);
			ExifInterface exif = new ExifInterface(getCachedPath(url));
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			Matrix matrix = new Matrix();
			if (orientation == 3) {
				matrix.postRotate(180);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true); 
			}else if (orientation == 6) {
				matrix.postRotate(90);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true); 
			}
			else if (orientation == 8) {
				matrix.postRotate(270);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true); 
			} 
		}catch(Exception e){
		}
		return bitmap;
	}
	
	/**
	 * Fills the disk cache in the background, then calls onDownloadFinished on the UI thread once
	 * downloadToCache returns, whether or not the fetch succeeded.
	 */
	public static void preloadImage(Context context, String url,DownloadListener callback){
		PreloadTask pt = new PreloadTask(context, url,callback);
        pt.execute();
	}
	
	private static class PreloadTask extends AsyncTask<Void, Void, Void> {
		private DownloadListener callback;
		private ImageLoader loader;
		private String url;
		
		public PreloadTask(Context context, String imageUrl,DownloadListener callback){
			this.callback = callback;
			// Each task builds its own ImageLoader, with its own pool and memoryCache, but uses
			// the same files-directory image folder.
			loader = new ImageLoader(context);
			url = imageUrl;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			loader.downloadToCache(url);
			return null;
		}

		@Override
	    protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (callback != null){
				callback.onDownloadFinished();
			}
	    }
	}
}
