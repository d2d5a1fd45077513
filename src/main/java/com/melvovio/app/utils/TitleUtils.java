package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.utils.database.DatabaseHelper;

/**
 * Opens the screens behind the home-screen tiles (rows of "launchers") and decides which tiles
 * show. Native launchers open the screen of their module type; any other launcher opens its
 * mobileurl in a WebFragment.
 */
public class TitleUtils {

	/**
	 * The start screen of each module type.
	 */
	static String getModuleClassName(String moduleTypeId) {
		switch (moduleTypeId) {
			case "1": return com.melvovio.app.modules.social.SocialTabsFragment.class.getName();
			case "2": case "15": return FormNavigator.groupListClassName;
			case "5": return FormNavigator.mapClassName;
			case "10": case "107": return FormNavigator.agendaFilterClassName;
			case "14": return FormNavigator.attendeeListClassName;
			case "19": return com.melvovio.app.modules.sponsors.SponsorsFragment.class.getName();
			case "35": return com.melvovio.app.modules.notes.NotesFragment.class.getName();
			case "40": return FormNavigator.speakerListClassName;
			case "42": case "43": return FormNavigator.agendaTabsClassName;
			case "44": return com.melvovio.app.modules.form.FormFragment.class.getName();
			case "49": return FormNavigator.settingsClassName;
			case "54": return com.melvovio.app.modules.map.PlacesTabsFragment.class.getName();
			case "62": case "99": return FormNavigator.formClassName;
			case "65": return com.melvovio.app.modules.inbox.InboxFragment.class.getName();
			case "72": return FormNavigator.floorPlanClassName;
			case "74": return FormNavigator.FAVORITES_ACTIVITY;
			case "90": return FormNavigator.profileClassName;
			case "91": return FormNavigator.leadTabsClassName;
			case "93": return FormNavigator.checkinMenuClassName;
			case "94": return FormNavigator.activityFeedTabsClassName;
			case "95": return com.melvovio.app.modules.meetings.MeetingRequestFragment.class.getName();
			case "96": return FormNavigator.GROUP;
			case "100": return FormNavigator.contactsClassName;
			case "101": return FormNavigator.conversationListClassName;
			case "102": case "106": return FormNavigator.askQuestionClassName;
			case "103": return FormNavigator.activityFeedClassName;
			case "104": return FormNavigator.leaderboardListClassName;
			case "105": return FormNavigator.pollsClassName;
			default: return null;
		}
	}

	public static void openModule(Activity activity, String launcherId, FormNavigator.NavigationMode mode, boolean cleanStack) {
		DataRow launcher = DatabaseHelper.queryFirst("launchers", "id", launcherId);
		if (LoginChecker.requiresLogin(activity, launcherId)) {
			LoginChecker.openAfterLogin(activity, null, launcherId, launcher.getString("title"));
			return;
		}
		String moduleTypeId = launcher.getString("moduletypeid", "");
		String eventId = launcher.getString("eventid", CurrentEvent.getInstance().getEventId());

		Intent intent = new Intent();
		intent.putExtra("launcherid", launcherId);
		intent.putExtra("eventid", eventId);
		intent.putExtra("moduletypeid", moduleTypeId);
		intent.putExtra("type", "eventid");
		intent.putExtra("typeid", eventId);
		if (launcher.hasValue("groupid")) {
			intent.putExtra("groupid", launcher.getString("groupid"));
		}

		// Exhibitors and catalog open the group tree below the launcher's own group
		if (moduleTypeId.equals("2") || moduleTypeId.equals("15")) {
			intent.putExtra("type", "parentid");
			intent.putExtra("typeid", launcher.getString("groupid", "0"));
		}

		String className = getModuleClassName(moduleTypeId);
		if (moduleTypeId.equals("103")) {
			className = firstFeedScreen(activity, className);
		}
		if (className == null || !launcher.getString("displaytype", "native").equals("native")) {
			className = FormNavigator.webClassName;
			intent.putExtra("url", UrlBuilder.buildUrl(activity, launcher, true));
		}
		FormNavigator.navigateWithMode((FragmentActivity) activity, intent, className, launcher.getString("title"), mode, cleanStack);
	}

	/**
	 * The activity feed v2 asks a logged-in user once per event for the speakers (when the event
	 * allows following them) and the topics to follow before the feed opens.
	 */
	private static String firstFeedScreen(Context context, String feedClassName) {
		String state = new com.melvovio.app.modules.activityFeed1.ActivityFeedRepository().getSpeakerFollowState(context);
		if (state.equals(FormNavigator.SPEAKER_LIST)) {
			return com.melvovio.app.modules.activityFeed1.SpeakerSelectFragment.class.getName();
		}
		return state.equals(FormNavigator.SPEAKER_DETAIL) ? FormNavigator.subscribeClassName : feedClassName;
	}

	public static void openItem(Activity activity, String launcherId) {
		openModule(activity, launcherId, FormNavigator.NavigationMode.Activity, false);
	}

	public static void openLauncher(Activity activity, String launcherId) {
		openItem(activity, launcherId);
	}

	public static void openTitle(Activity activity, String launcherId) {
		openItem(activity, launcherId);
	}

	/**
	 * A tile shows unless it is the data-capture form (type 99, opened before the home screen) or
	 * its status is "0".
	 */
	public static boolean isAvailable(DataRow launcher) {
		return !"99".equals(launcher.getString("moduletypeid")) && !"0".equals(launcher.getString("status"));
	}

	public static boolean isVisible(DataRow launcher) {
		return isAvailable(launcher);
	}

	public static boolean isHidden(DataRow launcher) {
		return isAvailable(launcher);
	}

	public static boolean shouldHide(DataRow launcher) {
		return isAvailable(launcher);
	}

	public static boolean isEligible(DataRow launcher) {
		return isAvailable(launcher);
	}

	/**
	 * Badge text of a tile: the unread chat messages of the event for type 101, else "".
	 */
	public static String getBadgeText(Context context, String moduleTypeId) {
		if ("101".equals(moduleTypeId)) {
			int unread = DatabaseHelper.countRows("conversationmessage", "read = '0' AND eventid", CurrentEvent.getInstance().getEventId());
			if (unread > 0) {
				return String.valueOf(unread);
			}
		}
		return "";
	}

	public static String getModuleTitle(Context context, String moduleTypeId) {
		return getBadgeText(context, moduleTypeId);
	}

	/**
	 * The names of the groups picked in the multiple-choice group list, or "" when none are.
	 */
	public static String getTitle(Activity activity) {
		String selected = activity.getSharedPreferences("multiplechoice", Activity.MODE_PRIVATE).getString("selecteditems", "");
		StringBuilder title = new StringBuilder();
		for (String item : selected.split(",")) {
			if (item.startsWith("group:")) {
				String name = DatabaseHelper.queryFirst("groups", "id", item.substring(6)).getString("name");
				if (!TextHelper.isBlank(name)) {
					title.append(title.length() > 0 ? ", " : "").append(name);
				}
			}
		}
		return title.toString();
	}

	/**
	 * Once the data-capture form is done, the event's home screen opens.
	 */
	public static void setTitle(Fragment fragment, String eventId, boolean showBack) {
		Activity activity = fragment.getActivity();
		EventLaunchHelper.openEventScreen(activity, activity.getIntent(), eventId, showBack);
	}

	/**
	 * Titles the screen with the event name and, when asked, opens the event's home screen.
	 */
	public static void applyTitle(Fragment fragment, String eventId, boolean openEvent) {
		Activity activity = fragment.getActivity();
		activity.setTitle(DatabaseHelper.queryFirst("events", "id", eventId).getString("name"));
		if (openEvent) {
			EventLaunchHelper.openEvent(activity, activity.getIntent(), eventId);
		}
	}
}
