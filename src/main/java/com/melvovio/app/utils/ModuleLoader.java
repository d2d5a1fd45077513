/*
 * Static state is shared by all screens: the scope map, the loaded flag, the enabled flag and the
 * last activity class name. loadModule(idType, id) sets the scope and clears the loaded flag.
 * loadModule with a fragment or activity finds the screen's AdLauncherFragment and calls show.
 * show sets the flags and passes the fragment a Launcher built from the "ad" rows of the scoped
 * event. The many aliases delegate to buildModuleKey or to loadModule(Fragment, String).
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.launcher.AdLauncherFragment;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the sponsor ads ("ad" table) of the current event into the ad strip of the screen that
 * registers its module path (e.g. "/15/detail/42"). The path is what ad views and clicks are
 * logged under.
 */
public class ModuleLoader {

	/**
	 * True when the last shown path was not blank.
	 */
	public static boolean enabled;
	/**
	 * Class name of the activity whose ad strip was set up last.
	 */
	public static String launcherClassName;

	private static boolean moduleLoaded;
	/**
	 * One map for the whole process; later stores under the same key replace earlier ones.
	 * Launcher reads only "eventid".
	 */
	private static final HashMap<String, String> values = new HashMap<String, String>();

	public static void storeValue(String key, String value) {
		values.put(key, value);
	}

	/**
	 * The module path of a screen: "/<moduletypeid>/<list|detail>[/<id>]".
	 */
	public static String buildModuleKey(String moduleTypeId, String kind, String id) {
		// ("15", "detail", "42") gives "/15/detail/42", and a null id gives "/15/list" for ("15",
		// "list", null).
		return "/" + moduleTypeId + "/" + kind + (id == null ? "" : "/" + id);
	}

	public static String moduleKey(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }
	public static String find(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }
	public static String findModule(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }
	public static String buildUrl(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }
	public static String build(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }
	public static String buildScreenKey(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }
	public static String createModuleInfo(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }
	public static String buildModuleLink(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }
	public static String buildModuleUrl(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }
	public static String createArgs(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }
	public static String createLauncherId(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }
	public static String getModule(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }
	public static String getModuleInfo(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }
	public static String loadModule(String moduleTypeId, String kind, String id) { return buildModuleKey(moduleTypeId, kind, id); }

	/**
	 * Sets the scope (e.g. "eventid" and its id) whose ads load next; nothing is loaded yet.
	 */
	public static void loadModule(String idType, String id) {
		storeValue(idType, id);
		// Clears the flag so isModuleLoaded reports false until the next show.
		moduleLoaded = false;
	}

	public static boolean isModuleLoaded() {
		return moduleLoaded;
	}

	public static void loadModule(Fragment fragment, String path) {
		// The fragment is used itself when it holds the ad strip, otherwise the host activity's
		// launcher fragment. Any other case does nothing.
		if (fragment instanceof AdLauncherFragment) {
			show((AdLauncherFragment) fragment, fragment.getActivity(), path);
		} else if (fragment.getActivity() instanceof BaseActivity) {
			show(((BaseActivity) fragment.getActivity()).getLauncherFragment(), fragment.getActivity(), path);
		}
	}

	public static void loadModule(Activity activity, String path) {
		if (activity instanceof BaseActivity) {
			show(((BaseActivity) activity).getLauncherFragment(), activity, path);
		}
	}

	public static void load(Fragment fragment, String path) { loadModule(fragment, path); }
	public static void attach(Fragment fragment, String path) { loadModule(fragment, path); }
	public static void attachModule(Fragment fragment, String path) { loadModule(fragment, path); }
	public static void bindScreen(Fragment fragment, String path) { loadModule(fragment, path); }
	public static void setModuleInfo(Fragment fragment, String path) { loadModule(fragment, path); }
	public static void openModule(Fragment fragment, String path) { loadModule(fragment, path); }
	public static void initFragment(Fragment fragment, String path) { loadModule(fragment, path); }
	public static void registerFragment(Fragment fragment, String path) { loadModule(fragment, path); }
	public static void setupListView(Fragment fragment, String path) { loadModule(fragment, path); }
	public static void initModule(Fragment fragment, String path) { loadModule(fragment, path); }

	private static void show(AdLauncherFragment adFragment, Activity activity, String path) {
		// A screen without an ad strip, or a fragment not attached to an activity, returns before
		// any flag changes.
		if (adFragment == null || activity == null) {
			return;
		}
		// A blank path leaves ads shown but gives each item a null path.
		enabled = !TextHelper.isBlank(path);
		launcherClassName = activity.getClass().getName();
		moduleLoaded = true;
		// The Launcher constructor queries the database on the calling thread.
		adFragment.setupAds(new Launcher(path), activity);
	}

	/**
	 * Seed of the local database password: this build's app id.
	 */
	public static String getPasswordSeed() {
		return "300001064";
	}

	/**
	 * The ads of the stored (or current) event, each logged under the module path.
	 */
	public static class Launcher {
		private final List<AdItem> items = new ArrayList<AdItem>();

		public Launcher(String path) {
			// A stored non-null "eventid" wins over the current event. It stays in use for every
			// later screen until it is stored again.
			String eventId = values.containsKey("eventid") && values.get("eventid") != null ? values.get("eventid") : CurrentEvent.getInstance().getEventId();
			for (DataRow row : DatabaseHelper.queryAll("ad", "eventid", eventId)) {
				// Path "/15/detail/42" and ad "3" give "/15/detail/42/3".
				items.add(new AdItem(row, TextHelper.isBlank(path) ? null : path + "/" + row.getString("id")));
			}
		}

		public List<AdItem> getItems() {
			return items;
		}
	}

	public static class AdItem {
		private final DataRow row;
		private final String path;

		public AdItem(DataRow row, String path) {
			this.row = row;
			this.path = path;
		}

		public String getId() {
			return row.getString("id");
		}

		public String getPath() {
			return path;
		}

		public String getClickUrl() {
			return row.getString("website");
		}

		public String getImageUrl() {
			// "image_ipad" is used only when slide-in is enabled and that field is not blank;
			// otherwise "image" is used.
			String image = AppConfig.slideInEnabled ? row.getString("image_ipad") : null;
			return TextHelper.isBlank(image) ? row.getString("image") : image;
		}

		/**
		 * Display time in ms; the row gives seconds, 5 when unset or blank.
		 */
		public long getDuration() {
			// A "time" of "8" gives 8000 ms. Text that is not a number makes Long.parseLong throw
			// NumberFormatException.
			return Long.parseLong(row.hasValue("time") ? row.getString("time") : "5") * 1000;
		}

		public String getLogged() {
			// Reads "0" until setLogged stores a value.
			return row.getString("logged_this_session", "0");
		}

		public void setLogged(String logged) {
			// Puts the flag straight into the row's values map, so getLogged on this item sees it
			// at once.
			row.values.put("logged_this_session", logged);
		}
	}
}
