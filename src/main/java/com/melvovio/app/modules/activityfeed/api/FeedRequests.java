package com.melvovio.app.modules.activityfeed.api;

import android.app.Activity;
import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.LoginChecker;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class FeedRequests makes API requests for getting data related to the feed.
 */
public class FeedRequests {

	/**
	 * Notified on the UI thread of the result of a request.
	 */
	public interface FeedListener {
		/**
		 * Both callbacks run on the UI thread, and only when the request was made with an Activity
		 * context.
		 */
		public void onSuccess();

		public void onFailure();
	}

	/**
	 * Loads posts.
	 *
	 * @param context the context used for the request and to notify the listener on the UI thread
	 * @param listener the feed listener which will be notified of the result
	 * @param eventId the event id
	 * @param sessionId the session id (optional)
	 * @param parentPostId the parent post id (optional)
	 */
	public static void loadPosts(Context context, FeedListener listener, String eventId, String sessionId, String parentPostId) {
		// Each call starts a new thread. Overlapping calls for the same scope each delete and save
		// posts, so the last one to finish sets the stored result.
		Thread t = new PostsThread(context, listener, eventId, sessionId, parentPostId);
		t.start();
	}

	/**
	 * Loads social media posts.
	 *
	 * @param context the context used for the request and to notify the listener on the UI thread
	 * @param listener the feed listener which will be notified of the result
	 * @param eventId the event id
	 */
	public static void loadSocialMedia(Context context, FeedListener listener, String eventId) {
		Thread t = new SocialMediaThread(context, listener, eventId);
		t.start();
	}

	/**
	 * Loads the leaderboard information.
	 *
	 * @param context the context used for the request and to notify the listener on the UI thread
	 * @param listener the feed listener which will be notified of the result
	 * @param eventId the event id
	 */
	public static void loadLeaderboard(Context context, FeedListener listener, String eventId) {
		Thread t = new LeaderboardThread(context, listener, eventId);
		t.start();
	}

	/**
	 * Sets the like status of a post.
	 *
	 * @param context the context of the activity
	 * @param listener the feed listener which will be notified of the result
	 * @param eventId the event id
	 * @param postId the post id.
	 * @param addLike if true, like gets added. If false, like gets removed
	 */
	public static void setLike(Context context, FeedListener listener, String eventId, String postId, boolean addLike){
		Thread t = new LikeThread(context, listener, eventId, postId, addLike);
		t.start();
	}

	/**
	 * Adds a post to the event's feed, to a session's feed, or as a comment on a parent post.
	 */
	public static void addPost(Context context, FeedListener listener, String eventId, String sessionId, String parentPostId, String text) {
		Thread t = new AddPostThread(context, listener, eventId, sessionId, parentPostId, text);
		t.start();
	}


	// ASYNC THREADS

	/**
	 * Thread for performing the posts request.
	 */
	private static class PostsThread extends Thread {

		/** The feed listener of this thread. */
		private FeedListener listener;

		/** The context. */
		private Context context;

		/** The event id. */
		private String eventId,
		/** The session id. */
		sessionId,
		/** The parent post id. */
		parentPostId;

		/**
		 * Instantiates a new posts thread.
		 *
		 * @param context the context used for the request and to notify the listener on the UI thread
		 * @param listener the feed listener which will be notified of the result
		 * @param eventId the event id
		 * @param sessionId the session id (optional)
		 * @param parentPostId the parent post id (optional)
		 */
		public PostsThread(Context context, FeedListener listener, String eventId, String sessionId, String parentPostId) {
			this.context = context;
			this.listener = listener;
			this.eventId = eventId;
			this.sessionId = sessionId;
			this.parentPostId = parentPostId;
		}

		@Override
		public void run() {
			super.run();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("eventid", eventId));
			if (sessionId != null) params.add(new BasicNameValuePair("sessionid", sessionId));
			if (parentPostId != null) params.add(new BasicNameValuePair("parentpostid", parentPostId));

			// Auth params and a timestamp are added only when the user is logged in. Otherwise the
			// request carries just the ids.
			params = withAuthParams(context, params);

			// Any status other than "200", a body that is not JSON, or a missing field counts as a
			// failure. A failure leaves the stored posts untouched.
			String result = ApiClient.post("activity/getPosts", params, context, false);
			try {
				JSONObject response = new JSONObject(result);
				String status = response.getString("status");
				if (status.equals("200")) {
					JSONArray data = response.getJSONArray("data");
					// The data is stored before the listener is notified, so a listener that
					// reloads from the database in onSuccess sees the new rows.
					FeedStore.savePosts(data, eventId, sessionId, parentPostId, true);
					postToMainThread(context, new SuccessNotifier(listener));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			postToMainThread(context, new FailureNotifier(listener));
		}
	}

	/**
	 * Thread for handling the social media request.
	 */
	private static class SocialMediaThread extends Thread {

		/** The listener of this thread. */
		private FeedListener listener;

		/** The context. */
		private Context context;

		/** The event id. */
		private String eventId;

		/**
		 * Instantiates a new social media thread.
		 *
		 * @param context the context used for the request and to notify the listener on the UI thread
		 * @param listener the listener which will be notified of any success or failure
		 * @param eventId the event id
		 */
		public SocialMediaThread(Context context, FeedListener listener, String eventId) {
			this.context = context;
			this.listener = listener;
			this.eventId = eventId;
		}

		@Override
		public void run() {
			super.run();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("eventid", eventId));

			params = withAuthParams(context, params);

			String result = ApiClient.post("getSocialmedia/complete", params, context, false);
			try {
				JSONObject response = new JSONObject(result);
				String status = response.getString("status");
				if (status.equals("200")) {
					JSONArray data = response.getJSONArray("data");
					// Passing false as fromActivityFeed means only posts from other sources are
					// replaced for this event, and activity feed posts are kept.
					FeedStore.savePosts(data, eventId, null, null, false);
					postToMainThread(context, new SuccessNotifier(listener));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			postToMainThread(context, new FailureNotifier(listener));
		}

	}

	/**
	 * Thread for handling the leaderboard information request.
	 */
	private static class LeaderboardThread extends Thread {

		/** The listener of this thread. */
		private FeedListener listener;

		/** The context. */
		private Context context;

		/** The event id. */
		private String eventId;

		/**
		 * Instantiates a new leaderboard thread.
		 *
		 * @param context the context used for the request and to notify the listener on the UI thread
		 * @param listener the listener which will be notified of any success or failure
		 * @param eventId the event id
		 */
		public LeaderboardThread(Context context, FeedListener listener, String eventId) {
			this.context = context;
			this.listener = listener;
			this.eventId = eventId;
		}

		@Override
		public void run() {
			super.run();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("eventid", eventId));

			params = withAuthParams(context, params);

			String result = ApiClient.post("activity/getLeaderBoard", params, context, false);
			try {
				JSONObject response = new JSONObject(result);
				String status = response.getString("status");
				if (status.equals("200")) {
					JSONArray data = response.getJSONArray("data");
					// The scores are stored before the listener is notified, so
					// LeaderboardFragment's onSuccess reads the new table.
					FeedStore.saveUserScores(data);
					postToMainThread(context, new SuccessNotifier(listener));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			postToMainThread(context, new FailureNotifier(listener));
		}
	}

	/**
	 * Thread for handling liking a post.
	 */
	private static class LikeThread extends Thread {

		/** The listener of this thread. */
		private FeedListener listener;

		/** The context. */
		private Context context;

		/** The event id. */
		private String eventId,
		/** The post id. */
		postId;

		private boolean addLike;

		/**
		 * Instantiates a new like thread.
		 *
		 * @param context the context used for the request and to notify the listener on the UI thread
		 * @param listener the listener which will be notified of any success or failure
		 * @param eventId the event id
		 * @param postId the post id
		 */
		public LikeThread(Context context, FeedListener listener, String eventId, String postId, boolean addLike) {
			this.context = context;
			this.listener = listener;
			this.eventId = eventId;
			this.postId = postId;
			this.addLike = addLike;
		}

		@Override
		public void run() {
			super.run();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("eventid", eventId));
			params.add(new BasicNameValuePair("postid", postId));

			params = withAuthParams(context, params);

			// The flag picks the endpoint. Nothing is stored locally, so after success the
			// listener has to refresh the posts itself.
			String api = "activity/removeLike";
			if (addLike)api = "activity/addLike";

			String result = ApiClient.post(api, params, context, false);
			try {
				JSONObject response = new JSONObject(result);
				String status = response.getString("status");
				if (status.equals("200")) {
					postToMainThread(context, new SuccessNotifier(listener));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			postToMainThread(context, new FailureNotifier(listener));
		}

	}

	/**
	 * Thread for adding a post or a comment.
	 */
	private static class AddPostThread extends Thread {

		private FeedListener listener;
		private Context context;
		private String eventId, sessionId, parentPostId, text;

		public AddPostThread(Context context, FeedListener listener, String eventId, String sessionId, String parentPostId, String text) {
			this.context = context;
			this.listener = listener;
			this.eventId = eventId;
			this.sessionId = sessionId;
			this.parentPostId = parentPostId;
			this.text = text;
		}

		@Override
		public void run() {
			super.run();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("eventid", eventId));
			if (sessionId != null) params.add(new BasicNameValuePair("sessionid", sessionId));
			if (parentPostId != null) params.add(new BasicNameValuePair("parentpostid", parentPostId));
			params.add(new BasicNameValuePair("text", text));

			params = withAuthParams(context, params);

			String result = ApiClient.post("activity/addPost", params, context, false);
			try {
				JSONObject response = new JSONObject(result);
				if (response.getString("status").equals("200")) {
					postToMainThread(context, new SuccessNotifier(listener));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			postToMainThread(context, new FailureNotifier(listener));
		}
	}

	// INTERNAL NOTIFIERS

	/**
	 * Notifies the feed listener that the request was successful.
	 */
	private static class SuccessNotifier implements Runnable {

		/** The feed listener. */
		private FeedListener listener;

		/**
		 * Instantiates a new success notifier.
		 *
		 * @param listener the feed listener which will be notified of the success
		 */
		public SuccessNotifier(FeedListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			// A null listener is allowed; the result is then dropped.
			if(listener != null) listener.onSuccess();
		}

	}

	/**
	 * Notifier responsible for notifying the feedlistener if the performing thread had a failure.
	 */
	private static class FailureNotifier implements Runnable {

		/** The listener. */
		private FeedListener listener;

		/**
		 * Instantiates a new failure notifier
		 *
		 * @param listener the listener which will be notified of the failure
		 */
		public FailureNotifier(FeedListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			// A null listener is allowed here too.
			if(listener != null) listener.onFailure();
		}

	}

	// INTERNAL SHARED HELPERS

	/**
	 * Adds the auth params and a timestamp to the params when the user is logged in.
	 *
	 * @param context the context used to check the login state
	 * @param params the params which will get the auth params
	 * @return the same params list
	 */
	private static ArrayList<NameValuePair> withAuthParams(Context context, ArrayList<NameValuePair> params) {
		// The timestamp is sent only together with the auth params.
		if (LoginChecker.isLoggedIn(context)) {
			params.addAll(LoginChecker.getAuthParams(context));
			params.add(new BasicNameValuePair("timestamp", TimeFormatter.now()));
		}
		return params;
	}

	/**
	 * Helper method for posting a runnable to the UI thread of a certain context
	 *
	 * @param context the context. if not an Activity, no posting occurs
	 * @param runnable the runnable
	 */
	private static void postToMainThread(Context context,  Runnable runnable) {
		// For a context that is not an Activity, such as an application context, the runnable is
		// never run and the listener is never notified.
		if(context instanceof Activity) {
    		((Activity) context).runOnUiThread(runnable);
    	}
	}
}
