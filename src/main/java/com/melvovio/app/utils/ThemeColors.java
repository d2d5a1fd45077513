package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's look as set on the server: colours and images by control name, from the synced
 * "appearance" rows of the app and the "eventappearance" rows of the event, the event's winning.
 * Values are read once per event and kept until cleared.
 */
public class ThemeColors {

	private static Map<String, String> values;
	private static String loadedEventId;
	private static final Map<String, Bitmap> bitmaps = new HashMap<>();

	private static synchronized Map<String, String> values() {
		String eventId = CurrentEvent.getInstance().getEventId();
		if (values == null || !String.valueOf(eventId).equals(String.valueOf(loadedEventId))) {
			values = load(AppConfig.appId, eventId);
			loadedEventId = eventId;
			bitmaps.clear();
		}
		return values;
	}

	private static Map<String, String> load(String appId, String eventId) {
		Map<String, String> result = new HashMap<>();
		for (DataRow row : DatabaseHelper.queryAll("appearance", "appid", appId)) {
			result.put(row.getString("controlname", ""), row.getString("value", ""));
		}
		if (!TextHelper.isBlank(eventId)) {
			for (DataRow row : DatabaseHelper.queryAll("eventappearance", "eventid", eventId)) {
				result.put(row.getString("controlname", ""), row.getString("value", ""));
			}
		}
		return result;
	}

	/**
	 * The raw value for the control name, or null when it is not set.
	 */
	public static String getThemeValue(String key) {
		String value = values().get(key);
		return TextHelper.isBlank(value) ? null : value;
	}

	public static String getImageUrl(String key) {
		return getThemeValue(key);
	}

	public static String getBackgroundImage(String key) {
		return getThemeValue(key);
	}

	/**
	 * The image of another app or event than the current one, e.g. for the container's event list.
	 */
	public static String getThemeImage(String key, String appId, String eventId) {
		String value = load(appId, eventId).get(key);
		return TextHelper.isBlank(value) ? null : value;
	}

	/*
	 * Colours
	 */
	public static int getColor(String key) {
		return parseColor(key, values().get(key));
	}

	public static int getColor(String key, String appId, String eventId) {
		return parseColor(key, load(appId, eventId).get(key));
	}

	public static int getThemeColor(String key) {
		return getColor(key);
	}

	public static int get(String key) {
		return getColor(key);
	}

	public static int getInstance(String key) {
		return getColor(key);
	}

	/**
	 * Reads "#RRGGBB", "#AARRGGBB", the same without "#", or "r,g,b[,a]". A colour that is not set
	 * is white for backgrounds and black for everything drawn on them.
	 */
	private static int parseColor(String key, String value) {
		if (!TextHelper.isBlank(value)) {
			value = value.trim();
			try {
				if (value.contains(",")) {
					String[] parts = value.replaceAll("[^0-9.,]", "").split(",");
					int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3]) * (Float.parseFloat(parts[3]) <= 1 ? 255 : 1)) : 255;
					return Color.argb(alpha, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
				}
				return Color.parseColor(value.startsWith("#") ? value : "#" + value);
			} catch (IllegalArgumentException e) {
				// falls through to the default
			}
		}
		return key.toLowerCase().matches(".*(background|bgcolor|navbarcolor).*") ? Color.WHITE : Color.BLACK;
	}

	/*
	 * Images
	 */

	/**
	 * The image for the control name from the image cache the sync filled, or null when none is
	 * set or it has not been downloaded.
	 */
	public static Drawable getDrawable(Context context, String key) {
		Bitmap bitmap = getBitmap(context, key);
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	public static Drawable getThemeDrawable(Activity activity, String key) {
		return getDrawable(activity, key);
	}

	private static synchronized Bitmap getBitmap(Context context, String key) {
		String url = getThemeValue(key);
		if (url == null) {
			return null;
		}
		if (!bitmaps.containsKey(key)) {
			if (!url.startsWith("http")) {
				url = ApiUrls.getUploadUrl(context) + url;
			}
			File file = new File(new ImageLoader(context).getCachedPath(url));
			bitmaps.put(key, file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null);
		}
		return bitmaps.get(key);
	}

	/**
	 * The navigation bar background: the "navbar" image, or a plain bar in navbarColor.
	 */
	public static Bitmap getNavbarBitmap(Activity activity) {
		Bitmap bitmap = getBitmap(activity, "navbar");
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(getColor("navbarColor"));
		}
		return bitmap;
	}

	public static Bitmap getNavBarTitleImage(Activity activity) {
		return getNavbarBitmap(activity);
	}

	public static Bitmap getBackgroundBitmap(Activity activity) {
		return getNavbarBitmap(activity);
	}

	public static Bitmap getActionBarBackground(Activity activity) {
		return getNavbarBitmap(activity);
	}

	/*
	 * Lifecycle
	 */
	public static synchronized void loadTheme(Activity activity) {
		clearThemeColors(activity);
		values();
	}

	public static synchronized void clearThemeColors(Context context) {
		values = null;
		bitmaps.clear();
	}
}
