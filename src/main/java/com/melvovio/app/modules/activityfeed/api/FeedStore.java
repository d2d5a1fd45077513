package com.melvovio.app.modules.activityfeed.api;

import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.database.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class FeedStore is responsible for storing data from the API into the database.
 */
public class FeedStore {

	/**
	 * Replaces the stored posts of the given scope with the new ones. Activity feed posts are kept apart from posts of other sources.
	 *
	 * @param array a JSONArray of posts
	 * @param eventId the event id
	 * @param sessionId the session id (optional)
	 * @param parentPostId the parent post id (optional)
	 * @param fromActivityFeed whether we're storing posts from the activity feed
	 * @throws JSONException json exception
	 */
	public static void savePosts(JSONArray array, String eventId, String sessionId, String parentPostId, boolean fromActivityFeed) throws JSONException {

		// The source condition is put in front of the column name given to deleteWhereEquals. This
		// way a delete touches only activity feed posts, or only posts from other sources, never
		// both.
		String source = "source != 'activityfeed' AND ";
		if(fromActivityFeed) source = "source == 'activityfeed' AND ";

		// The narrowest scope given wins: parent post, then session, then event. The old posts are
		// removed before any new ones are saved. If a JSON error is thrown partway through, that
		// scope is left only partly filled.
		if(parentPostId != null) DatabaseHelper.deleteWhereEquals("posts", source + "parentpostid" , parentPostId);
		else if(sessionId != null) DatabaseHelper.deleteWhereEquals("posts", source + "sessionid", sessionId);
		else DatabaseHelper.deleteWhereEquals("posts", source + "eventid" , eventId);


		final int posts = array.length();
		for (int i = 0; i < posts; i++) {
			JSONObject jsonPost = array.getJSONObject(i);
			JsonSyncHelper.savePost(jsonPost);
		}
	}

	/**
	 * Replaces all stored user scores.
	 *
	 * @param array the array containing all user scores
	 * @throws JSONException the jSON exception
	 */
	public static void saveUserScores( JSONArray array ) throws JSONException {
		// Every score is deleted first, so scores missing from the array disappear and an empty
		// array clears the leaderboard.
		DatabaseHelper.deleteAll("userscore");

		final int posts = array.length();
		for (int i = 0; i < posts; i++) {
			JSONObject jsonScore = array.getJSONObject(i);
			JsonSyncHelper.insertObject("userscore", jsonScore);
		}
	}
}
