/*
 * Loads and stores event voting data for a fragment through the support LoaderManager. execute
 * picks a job by operation code: the poll list, one poll's questions, answer submission or vote
 * results. Each job posts to a voting endpoint with ApiClient.requestJson, or reads the local
 * tables when AppUtils.isOnline says the device is offline (answer submission has no offline
 * path). Server replies with status "200" are decoded with Gson and written into the votingpolls,
 * votingpollquestions, votingpollquestionoptions and participants tables, which the offline
 * readers query later. startLoading starts loader 200001, onCreateLoader hands the loader a fresh
 * instance as its operation, and onLoadFinished keeps the poll list and tells the owning fragment
 * to refresh.
 */
package com.melvovio.app.modules.voting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvovio.app.modules.activityFeed1.FeedContentFragment;
import com.melvovio.app.modules.eventtimeline.SessionDetailFragment;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.AsyncOperation;
import com.melvovio.app.utils.network.AsyncOperationLoader;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the LoaderCallbacks registered with the activity's LoaderManager and the
 * AsyncOperation the loader runs. onCreateLoader gives the loader a new instance built from the
 * same fragment, so the instance that runs execute is not the one whose onLoadFinished fills
 * pollObjects.
 */
public class VotingLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object>,
		AsyncOperation {
	/**
	 * Holds the poll list from the last accepted result of loader 200001. Only onLoadFinished
	 * assigns it; the loading methods use local lists of their own.
	 */
	private List<PollObject> pollObjects = new ArrayList<PollObject>();
	private Context context;
	private FragmentActivity activity;
	/**
	 * The owning fragment. onLoadFinished checks its concrete type to choose which refresh to
	 * call, and onCreateLoader passes it on to the background instance.
	 */
	Fragment fragment;

	/**
	 * Reads context and activity from the fragment once, here; every later call uses these
	 * captured references, so the fragment is expected to be attached when this runs.
	 */
	public VotingLoaderCallbacks(Fragment fragment) {
		context = fragment.getContext();
		activity = fragment.getActivity();
		this.fragment = fragment;
	}

	/**
	 * Maps the operation code to a job: 200001 is the poll list, 200002 one poll's questions,
	 * 200003 an answer submission and 200004 vote results. Any other code returns null.
	 */
	@Override
	public Object execute(AsyncInputOperations asyncInputOperations) {
		// When offline, the local database is used instead of the server
		switch (asyncInputOperations.getOperationCode()) {
			case 200001:
				// Offline, the cached poll list is returned whenever loadPollsFromDb gives back an
				// object. The network call below runs only when online or when that read returned
				// null.
				if (!AppUtils.isOnline(context)) {
					Object obj = loadPollsFromDb();
					if (obj != null) {
						return obj;
					}
				}
				return fetchPolls(asyncInputOperations);

			case 200002:
				// Offline, the database result is returned as it is, even when its status is
				// "dberror", so the server is not tried without a connection.
				if (!AppUtils.isOnline(context)) {
					Object obj = loadQuestionsFromDb(asyncInputOperations);
					return obj;
				}
				return fetchPoll(asyncInputOperations);

			case 200003:
				// Submission has no offline branch and always goes to the server, whatever the
				// connection state.
				return submitAnswer(asyncInputOperations);

			case 200004:
				if (!AppUtils.isOnline(context)) {
					Object obj = loadVoteCountsFromDb(asyncInputOperations);
					return obj;
				}
				return fetchPollResults(asyncInputOperations);

			default:
				return null;
		}
	}

	/**
	 * Builds the result view from the local tables. The operation's tag holds the full SQL for the
	 * questions, and each row must have the id, votingpollid, name and questionvotecount columns.
	 * For each question a second query loads its options ordered by sortorder, including the
	 * percentage and answervotecount columns that fetchPollResults writes. The method returns
	 * status "dbsuccess" with a list that may be empty, or "dberror" if any step throws.
	 */
	private Object loadVoteCountsFromDb(
			AsyncInputOperations asyncInputOperations) {
		List<PollQuestion> list = new ArrayList<PollQuestion>();
		Cursor cursor = null, cursor1 = null;
		VotingResponseObject responseObject = new VotingResponseObject();
		try {
			// The tag runs with no bind arguments, so it must be a complete SELECT that yields the
			// columns read below.
			String query = asyncInputOperations.getTag();
			cursor = DatabaseHelper.getDatabase().rawQuery(query, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					do {
						PollQuestion questionObj = new PollQuestion();
						String pollQuestionId = cursor
								.getString(cursor.getColumnIndex("id"));
						String pollId = cursor.getString(cursor
								.getColumnIndex("votingpollid"));

						questionObj.setVotingPollId(pollId);
						questionObj.setQuestion(cursor.getString(cursor
								.getColumnIndex("name")));
						questionObj.setQuestionId(pollQuestionId);
						questionObj.setVoteCount(cursor.getString(cursor
								.getColumnIndex("questionvotecount")));

						// The query variable is reused for the per-question option lookup, with
						// the question id bound as the argument.
						query = "Select  * from votingpollquestionoptions where votingpollquestionoptions.votingpollquestionid = ? order by sortorder ";
						cursor1 = DatabaseHelper.getDatabase()
								.rawQuery(query, new String[]{String.valueOf(pollQuestionId)});

						List<Option> optionList = new ArrayList<Option>();

						if (cursor1 != null && cursor1.moveToNext()) {
							do {
								Option questionOptionObject = new Option();

								questionOptionObject.setId(cursor1
										.getString(cursor1.getColumnIndex("id")));
								questionOptionObject
										.setVotingPollQuestionId(cursor1.getString(cursor1
												.getColumnIndex("votingpollquestionid")));
								questionOptionObject.setOptionType(cursor1.getString(cursor1
										.getColumnIndex("optiontype")));
								questionOptionObject.setName(cursor1.getString(cursor1
										.getColumnIndex("name")));
								questionOptionObject.setImageUrl(cursor1.getString(cursor1
										.getColumnIndex("imageurl")));
								questionOptionObject.setColor(cursor1.getString(cursor1
										.getColumnIndex("color")));
								questionOptionObject.setSortOrder(cursor1.getString(cursor1
										.getColumnIndex("sortorder")));
								questionOptionObject.setPercentage(cursor1.getString(cursor1
										.getColumnIndex("percentage")));
								questionOptionObject.setAnswerVoteCount(cursor1.getString(cursor1
										.getColumnIndex("answervotecount")));

								optionList.add(questionOptionObject);

							} while (cursor1.moveToNext());
						}
						// Each question's option cursor is closed before the next question opens
						// its own.
						cursor1.close();
						questionObj.setOptions(optionList);
						list.add(questionObj);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			responseObject.setResult(list);
			responseObject.setStatus("dbsuccess");

		} catch (Exception e) {
			// On failure the list built so far is never set as the result. The status records the
			// database error, and whichever cursors are still open get closed.
			e.printStackTrace();
			responseObject.setStatus("dberror");
			if (cursor1 != null) cursor1.close();
			if (cursor != null) cursor.close();
		}
		return responseObject;
	}

	/**
	 * Posts the request params to voting/votingpollresults. On status "200" it decodes data as a
	 * PollQuestion array and writes the counts back: each option's vote count and percentage into
	 * votingpollquestionoptions, and each question's questionvotecount into votingpollquestions.
	 * The decoded list becomes the result.
	 */
	private Object fetchPollResults(AsyncInputOperations asyncInputOperations) {
		VotingRequestObject votingRequestObject = (VotingRequestObject) asyncInputOperations
				.getPayload();
		String result = ApiClient.requestJson("voting/votingpollresults",
				new ArrayList(votingRequestObject.getParams()), context, true);
		List<PollQuestion> pollQuestions = new ArrayList<PollQuestion>();
		VotingResponseObject responseObject = new VotingResponseObject();
		responseObject.setRequest(votingRequestObject);
		JSONObject jsonObject = null;

		try {
			// A reply that is not valid JSON leaves jsonObject null, and the response carries only
			// the localized generic alert text.
			jsonObject = new JSONObject(result);
		} catch (JSONException e) {
			responseObject.setMessage(Localization.getLocalizedValue(context, StringKeys.VotingStrings.somethingWrongAlertMessage));
			e.printStackTrace();
		}
		if (jsonObject == null) {
			responseObject.setMessage(Localization.getLocalizedValue(context, StringKeys.VotingStrings.somethingWrongAlertMessage));
		} else {
			try {
				String status = jsonObject.getString("status");
				responseObject.setStatus(status);
				// Any other status is kept on the response, but no server error text is read here,
				// unlike fetchPoll and fetchPolls.
				if (status.equals("200")) {
					Object obj = jsonObject.get("data");
					Gson gson = new Gson();
					PollQuestion[] receivedPollQuestionObjects = null;
					try {
						receivedPollQuestionObjects = gson.fromJson(
								obj.toString(), PollQuestion[].class);
					} catch (JsonSyntaxException e) {
						responseObject.setMessage(Localization.getLocalizedValue(context, StringKeys.VotingStrings.somethingWrongAlertMessage));
						e.printStackTrace();
						// Returns early, so a data value that cannot be decoded leaves the result
						// unset even though the status is already "200".
						return responseObject;
					}

					List<PollQuestion> pollQuestionList = Arrays
							.asList(receivedPollQuestionObjects);

					if (pollQuestionList != null && pollQuestionList.size() > 0) {
						for (PollQuestion pollQuestion : pollQuestionList) {

							// Only the vote count goes into the question values, so the update
							// below changes that single column and leaves name, sort order and
							// flags as stored.
							ContentValues questionValues = new ContentValues();
							questionValues.put("questionvotecount",
									pollQuestion.getVoteCount());

							for (Option option : pollQuestion.getOptions()) {
								ContentValues optionValues = new ContentValues();
								optionValues.put("id", option.getId());
								// The option row is tied to the question it arrived under by
								// taking the parent question's id, not the option's own
								// votingpollquestionid field.
								optionValues.put("votingpollquestionid",
										pollQuestion.getQuestionId());
								optionValues.put("optiontype",
										option.getOptionType());
								optionValues.put("name", option.getName());
								optionValues.put("imageurl",
										option.getImageUrl());
								optionValues.put("color", option.getColor());
								optionValues.put("sortorder", option
										.getSortOrder());
								optionValues.put("answervotecount", option
										.getAnswerVoteCount());
								optionValues.put("percentage", option
										.getPercentage());

								// Whether queryFirst's result has an "id" key decides update or
								// insert. For example, an option id already stored gets its
								// percentage and answer count replaced, while an unseen id gets a
								// new row.
								if (DatabaseHelper
										.queryFirst(
												"votingpollquestionoptions",
												"id", option.getId())
										.containsKey("id")) {
									DatabaseHelper
											.updateRow(
													"votingpollquestionoptions",
													optionValues, "id=?",
													new String[]{option
															.getId()});
								} else {
									DatabaseHelper
											.insertRow(
													"votingpollquestionoptions",
													optionValues);
								}
							}

							// Questions are only updated here. A result for a question that has no
							// local row is not inserted, so its count exists only in the returned
							// list.
							if (DatabaseHelper
									.queryFirst("votingpollquestions",
											"id", pollQuestion
													.getQuestionId())
									.containsKey("id"))
								DatabaseHelper.updateRow(
										"votingpollquestions",
										questionValues, "id=?",
										new String[]{pollQuestion
												.getQuestionId()});

						}
						// An empty array from the server leaves the result unset while the status
						// stays "200".
						responseObject.setResult(pollQuestionList);

					}

				}
			} catch (JSONException e) {
				responseObject.setMessage(Localization.getLocalizedValue(context, StringKeys.VotingStrings.somethingWrongAlertMessage));
				e.printStackTrace();
			}
		}
		return responseObject;
	}

	/**
	 * The offline counterpart of fetchPoll. It runs the SQL held in the tag, reads each question's
	 * sortorder, isdeleted and isanswered into a PollQuestionObject, and attaches options ordered
	 * by sortorder, without the count and percentage columns. The status is "dbsuccess", or
	 * "dberror" if any step throws.
	 */
	private Object loadQuestionsFromDb(
			AsyncInputOperations asyncInputOperations) {
		List<PollQuestionObject> list = new ArrayList<PollQuestionObject>();
		Cursor cursor = null, cursor1 = null;
		VotingResponseObject responseObject = new VotingResponseObject();
		try {
			String query = asyncInputOperations.getTag();
			cursor = DatabaseHelper.getDatabase().rawQuery(query, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					do {
						PollQuestionObject questionObject = new PollQuestionObject();
						// The id is kept apart so it can be bound into the option query below.
						String pollQuestionId = cursor
								.getString(cursor.getColumnIndex("id"));
						questionObject.setQuestionId(cursor.getString(cursor
								.getColumnIndex("id")));
						questionObject.setVotingPollId(cursor.getString(cursor
								.getColumnIndex("votingpollid")));
						questionObject.setName(cursor.getString(cursor
								.getColumnIndex("name")));
						questionObject.setSortOrder(cursor.getString(cursor
								.getColumnIndex("sortorder")));
						questionObject.setIsDeleted(cursor.getString(cursor
								.getColumnIndex("isdeleted")));
						questionObject.setIsAnswered(cursor.getString(cursor
								.getColumnIndex("isanswered")));
						// This is the same per-question option lookup as in loadVoteCountsFromDb,
						// bound to this question's id.
						query = "Select  * from votingpollquestionoptions where votingpollquestionoptions.votingpollquestionid = ? order by sortorder ";
						cursor1 = DatabaseHelper.getDatabase()
								.rawQuery(query, new String[]{String.valueOf(pollQuestionId)});
						List<Option> optionList = new ArrayList<Option>();
						if (cursor1 != null && cursor1.moveToNext()) {
							do {
								Option questionOptionObject = new Option();
								questionOptionObject.setId(cursor1
										.getString(cursor1
												.getColumnIndex("id")));
								questionOptionObject
										.setVotingPollQuestionId(cursor1.getString(cursor1
												.getColumnIndex("votingpollquestionid")));
								questionOptionObject.setOptionType(cursor1.getString(cursor1
										.getColumnIndex("optiontype")));
								questionOptionObject.setName(cursor1.getString(cursor1
										.getColumnIndex("name")));
								questionOptionObject.setImageUrl(cursor1.getString(cursor1
										.getColumnIndex("imageurl")));
								questionOptionObject.setColor(cursor1.getString(cursor1
										.getColumnIndex("color")));
								questionOptionObject.setSortOrder(cursor1.getString(cursor1
										.getColumnIndex("sortorder")));
								optionList.add(questionOptionObject);
							} while (cursor1.moveToNext());
						}
						// The option cursor is closed on every pass before the next question's
						// query opens a new one.
						cursor1.close();
						questionObject.setOptions(optionList);
						list.add(questionObject);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			responseObject.setResult(list);
			responseObject.setStatus("dbsuccess");
		} catch (Exception e) {
			// The same failure handling as the vote-count reader: no result, a "dberror" status,
			// and any open cursors closed.
			e.printStackTrace();
			responseObject.setStatus("dberror");
			if (cursor1 != null) cursor1.close();
			if (cursor != null) cursor.close();
		}
		return responseObject;

	}

	/**
	 * Posts the params to voting/answerpollquestion and writes nothing locally. On "200" the
	 * result is the raw data value in whatever JSON type the server sent. Any other status puts
	 * the server's error text in the message.
	 */
	private Object submitAnswer(AsyncInputOperations asyncInputOperations) {
		VotingRequestObject votingRequestObject = (VotingRequestObject) asyncInputOperations
				.getPayload();
		String result = ApiClient.requestJson("voting/answerpollquestion",
				new ArrayList(votingRequestObject.getParams()), context, true);
		VotingResponseObject responseObject = new VotingResponseObject();
		responseObject.setRequest(votingRequestObject);
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(result);
		} catch (JSONException e) {
			responseObject.setMessage(Localization.getLocalizedValue(context, StringKeys.VotingStrings.somethingWrongAlertMessage));
			e.printStackTrace();
		}
		// An unreadable reply returns with no status and only the generic message.
		if (jsonObject != null) {
			try {
				String status = jsonObject.getString("status");
				responseObject.setStatus(status);
				if (status.equals("200")) {
					Object obj = jsonObject.get("data");
					responseObject.setResult(obj);
				} else {
					responseObject.setMessage(jsonObject
							.getString("error"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				responseObject.setMessage(Localization.getLocalizedValue(context, StringKeys.VotingStrings.somethingWrongAlertMessage));
			}
		}
		return responseObject;
	}

	/**
	 * Posts to voting/getpoll and decodes data into a PollObjectWithQuestion, which holds the poll
	 * details and its question list. It refreshes the poll's votingpolls row and upserts every
	 * question and its options, then returns the question list as the result.
	 */
	private Object fetchPoll(AsyncInputOperations asyncInputOperations) {
		VotingRequestObject votingRequestObject = (VotingRequestObject) asyncInputOperations
				.getPayload();
		String result = ApiClient.requestJson("voting/getpoll",
				new ArrayList(votingRequestObject.getParams()), context, true);
		List<PollQuestionObject> pollQuestions = new ArrayList<PollQuestionObject>();
		VotingResponseObject responseObject = new VotingResponseObject();
		responseObject.setRequest(votingRequestObject);
		JSONObject jsonObject = null;

		try {
			jsonObject = new JSONObject(result);
		} catch (JSONException e) {
			responseObject.setMessage(Localization.getLocalizedValue(context, StringKeys.VotingStrings.somethingWrongAlertMessage));
			e.printStackTrace();
		}
		if (jsonObject == null) {
			responseObject
					.setMessage(Localization.getLocalizedValue(context,
							StringKeys.VotingStrings.somethingWrongAlertMessage));
		} else {
			try {
				String status = jsonObject.getString("status");
				responseObject.setStatus(status);
				if (status.equals("200")) {
					Object obj = jsonObject.get("data");
					Gson gson = new Gson();
					PollObjectWithQuestion pollObjectWithQuestion = null;
					try {
						pollObjectWithQuestion = gson.fromJson(obj.toString(),
								PollObjectWithQuestion.class);
					} catch (JsonSyntaxException e) {
						responseObject.setMessage(Localization.getLocalizedValue(context, StringKeys.VotingStrings.somethingWrongAlertMessage));
						e.printStackTrace();
						return responseObject;
					}

					// Store questions to DB and update the poll
					List<PollQuestionObject> pollQuestionList = pollObjectWithQuestion
							.getQuestionData();

					// The poll row is only updated, never inserted. An exception during that
					// update is logged under the "Voting" tag and does not stop the question
					// writes below.
					PollObject poll = pollObjectWithQuestion.getPollDetails();
					if (poll != null) {
						ContentValues pollContentValues = new ContentValues();
						pollContentValues.put("id", poll.getPollId());
						pollContentValues.put("eventid", poll.getEventId());
						pollContentValues.put("launcherid",
								poll.getLauncherId());
						pollContentValues.put("sessionid",
								poll.getSessionId());
						pollContentValues.put("name", poll.getName());
						pollContentValues.put("isactive",
								poll.getIsActive());
						pollContentValues.put("visible", poll.getVisible());
						pollContentValues.put("displayparticipants",
								poll.getDisplayParticipants());
						pollContentValues.put("votingpollpermission",
								poll.getVotingPollPermission());
						pollContentValues
								.put("charttype", poll.getChartType());
						pollContentValues.put("scheduledfromtimestamp",
								poll.getScheduledFromTimestamp());
						pollContentValues.put("scheduledtotimestamp",
								poll.getScheduledToTimestamp());
						pollContentValues.put("showinpolloverviewinapp",
								poll.getShowInPollOverviewInApp());
						pollContentValues.put("showresultsinapp",
								poll.getShowResultsInApp());
						pollContentValues.put("showinactivityfeed",
								poll.getShowInActivityFeed());
						pollContentValues.put("allowmultiplesubmission",
								poll.getAllowMultipleSubmission());
						pollContentValues.put("confirmationtext",
								poll.getConfirmationText());
						pollContentValues.put("timestampcreated",
								poll.getTimestampCreated());
						pollContentValues
								.put("sortorder", poll.getSortOrder());
						pollContentValues.put("isdeleted",
								poll.getIsDeleted());

						try {
							DatabaseHelper.updateRow("votingpolls",
									pollContentValues, "id=?",
									new String[]{poll.getPollId()});
						} catch (Exception e) {
							AppConfig.Logger.logTagged("Voting",
									"Error while putting polls : "
											+ e.getMessage());
						}
					}

					// A missing or empty question list leaves the result unset while the status is
					// "200".
					if (pollQuestionList != null && pollQuestionList.size() > 0) {
						for (PollQuestionObject pollQuestion : pollQuestionList) {
							// Unlike fetchPollResults, the full question row is built here,
							// including isanswered, so that loadQuestionsFromDb can later read the
							// same fields offline.
							ContentValues questionValues = new ContentValues();
							questionValues
									.put("id", pollQuestion.getQuestionId());
							questionValues.put("votingpollid",
									pollQuestion.getVotingPollId());
							questionValues.put("name",
									pollQuestion.getName());
							questionValues.put("sortorder",
									pollQuestion.getSortOrder());
							questionValues.put("isdeleted",
									pollQuestion.getIsDeleted());
							questionValues.put("isanswered",
									pollQuestion.getIsAnswered());

							for (Option option : pollQuestion.getOptions()) {
								ContentValues optionValues = new ContentValues();
								optionValues.put("id", option.getId());
								// Here the option's own votingpollquestionid is stored, where
								// fetchPollResults uses the parent question's id instead.
								optionValues.put("votingpollquestionid",
										option.getVotingPollQuestionId());
								optionValues.put("optiontype",
										option.getOptionType());
								optionValues.put("name", option.getName());
								optionValues.put("imageurl",
										option.getImageUrl());
								optionValues.put("color", option.getColor());
								optionValues.put("sortorder", option
										.getSortOrder());

								// Options are upserted by id in the same way as in
								// fetchPollResults, keyed on whether queryFirst returns an "id"
								// entry.
								if (DatabaseHelper
										.queryFirst(
												"votingpollquestionoptions",
												"id", option.getId())
										.containsKey("id")) {
									DatabaseHelper
											.updateRow(
													"votingpollquestionoptions",
													optionValues, "id=?",
													new String[]{option
															.getId()});
								} else {
									DatabaseHelper
											.insertRow(
													"votingpollquestionoptions",
													optionValues);
								}
							}

							// Questions are inserted when absent, so a poll opened once online has
							// its questions stored for the offline path of operation 200002.
							if (DatabaseHelper
									.queryFirst("votingpollquestions",
											"id", pollQuestion
													.getQuestionId())
									.containsKey("id")) {
								DatabaseHelper.updateRow(
										"votingpollquestions",
										questionValues, "id=?",
										new String[]{pollQuestion
												.getQuestionId()});
							} else {
								DatabaseHelper.insertRow(
										"votingpollquestions",
										questionValues);
							}
						}
						responseObject.setResult(pollQuestionList);
					}
				} else {
					// Any status other than "200" takes the server's error field as the message.
					responseObject.setMessage(jsonObject
							.getString("error"));
				}
			} catch (JSONException e) {
				responseObject.setMessage(Localization.getLocalizedValue(context, StringKeys.VotingStrings.somethingWrongAlertMessage));
				e.printStackTrace();
			}
		}

		return responseObject;
	}

	/**
	 * Reads every votingpolls row ordered by sortorder and converts them through
	 * PollObject.fromCursor, giving status "dbsuccess". Only JsonSyntaxException is handled here;
	 * any other exception leaves the method and so leaves execute.
	 */
	private Object loadPollsFromDb() {
		List<PollObject> pollObjects = new ArrayList<PollObject>();
		VotingResponseObject responseObject = new VotingResponseObject();
		try {
			String query = "Select * from votingpolls order by sortorder";
			Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, null);
			pollObjects = new PollObject().fromCursor(cursor);
			cursor.close();
			responseObject.setResult(pollObjects);
			responseObject.setStatus("dbsuccess");
		} catch (JsonSyntaxException e) {
			responseObject.setStatus("dberror");
			e.printStackTrace();
		}
		return responseObject;
	}

	/**
	 * Posts the params from startLoading (eventid and udid) to voting/listpolls and decodes data
	 * as a PollObject array. For each poll it replaces the poll's participant rows and upserts its
	 * votingpolls row, including pollcount and isvotesubmitted. The polls, in server order, become
	 * the result.
	 */
	private Object fetchPolls(AsyncInputOperations asyncInputOperations) {
		VotingRequestObject votingRequestObject = (VotingRequestObject) asyncInputOperations
				.getPayload();
		// The params are copied into a new ArrayList before they are handed to ApiClient.
		ArrayList params = new ArrayList(votingRequestObject.getParams());
		List<PollObject> pollList = new ArrayList<PollObject>();
		VotingResponseObject responseObject = new VotingResponseObject();
		responseObject.setRequest(votingRequestObject);

		String result = ApiClient.requestJson("voting/listpolls", params,
				context, true);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(result);
			if (jsonObject == null) {
				responseObject
						.setMessage(Localization.getLocalizedValue(context,
								StringKeys.VotingStrings.somethingWrongAlertMessage));
			} else {
				String status = jsonObject.getString("status");
				responseObject.setStatus(status);

				if (status.equals("200")) {
					Object obj = jsonObject.get("data");
					Gson gson = new Gson();
					PollObject[] voteObjects = null;
					try {
						voteObjects = gson.fromJson(obj.toString(),
								PollObject[].class);
					} catch (JsonSyntaxException e) {
						responseObject
								.setMessage(Localization.getLocalizedValue(context, StringKeys.VotingStrings.somethingWrongAlertMessage));
						e.printStackTrace();
						return responseObject;
					}
					List<PollObject> pollObjects = Arrays.asList(voteObjects);
					if (pollObjects != null) {
						if (pollObjects.size() > 0) {
							for (PollObject poll : pollObjects) {
								ContentValues pollContentValues = new ContentValues();
								pollContentValues.put("id", poll.getPollId());
								pollContentValues.put("eventid",
										poll.getEventId());
								pollContentValues.put("launcherid",
										poll.getLauncherId());
								pollContentValues.put("sessionid",
										poll.getSessionId());
								pollContentValues.put("name", poll.getName());
								pollContentValues.put("isactive",
										poll.getIsActive());
								pollContentValues.put("visible",
										poll.getVisible());
								pollContentValues.put("displayparticipants",
										poll.getDisplayParticipants());
								pollContentValues
										.put("votingpollpermission", poll
												.getVotingPollPermission());
								pollContentValues.put("charttype",
										poll.getChartType());
								pollContentValues.put(
										"scheduledfromtimestamp",
										poll.getScheduledFromTimestamp());
								pollContentValues.put(
										"scheduledtotimestamp",
										poll.getScheduledToTimestamp());
								pollContentValues.put(
										"showinpolloverviewinapp",
										poll.getShowInPollOverviewInApp());
								pollContentValues.put("showresultsinapp",
										poll.getShowResultsInApp());
								pollContentValues.put("showinactivityfeed",
										poll.getShowInActivityFeed());
								pollContentValues
										.put("allowmultiplesubmission",
												poll.getAllowMultipleSubmission());
								pollContentValues.put("confirmationtext",
										poll.getConfirmationText());
								pollContentValues.put("timestampcreated",
										poll.getTimestampCreated());
								pollContentValues.put("sortorder",
										poll.getSortOrder());
								pollContentValues.put("isdeleted",
										poll.getIsDeleted());
								pollContentValues.put("pollcount",
										poll.getPollCount());

								pollContentValues.put("isvotesubmitted", poll.getIsVoteSubmitted());

								// This poll's participant rows are deleted first and then rebuilt
								// from the server list, so participants dropped on the server
								// disappear locally. After the delete, hasParticipant finds a row
								// only when the same participant id appears twice in this poll's
								// list, and then the later entry updates the earlier one.
								DatabaseHelper.deleteWhereEquals(
										"participants", "votingpollid",
										poll.getPollId());

								for (Participant participant : poll
										.getParticipants()) {
									ContentValues participantContentValues = new ContentValues();
									participantContentValues.put(
											"participantid",
											participant.getId());
									participantContentValues.put("eventid",
											poll.getEventId());
									participantContentValues.put("name",
											participant.getName());
									participantContentValues.put("firstname",
											participant.getFirstName());
									participantContentValues.put("imageurl",
											participant.getImageUrl());
									participantContentValues.put(
											"votingpollid", poll.getPollId());

									if (hasParticipant(participant.getId(),
											poll.getPollId()))
										DatabaseHelper.updateRow(
												"participants",
												participantContentValues,
												"participantid=? and votingpollid=?",
												new String[]{participant.getId(), poll.getPollId()});
									else
										DatabaseHelper.insertRow(
												"participants",
												participantContentValues);

								}

								// The poll row is upserted by id, using the same queryFirst "id"
								// check as the option writes.
								if (DatabaseHelper
										.queryFirst("votingpolls", "id",
												poll.getPollId())
										.containsKey("id")) { // update
									// only
									DatabaseHelper.updateRow(
											"votingpolls",
											pollContentValues, "id=?",
											new String[]{poll
													.getPollId()});
								} else { // insert
									DatabaseHelper.insertRow("votingpolls",
											pollContentValues);
								}
							}
							// The result is set even when the server sent an empty array, and it
							// is then an empty list. This differs from the question paths, which
							// leave the result unset.
							pollList.addAll(pollObjects);
						}
						responseObject.setResult(pollList);
					}

				} else {
					// Any status other than "200" takes the server's error text as the message.
					responseObject.setMessage(jsonObject.getString("error"));
				}
			}
		} catch (JSONException e) {
			// This also covers a reply with no status or error field, which then gets the generic
			// localized message.
			responseObject.setMessage(Localization.getLocalizedValue(context,
					StringKeys.VotingStrings.somethingWrongAlertMessage));
			e.printStackTrace();
		}
		return responseObject;
	}

	/**
	 * Returns true when at least one participants row matches both ids. String.valueOf turns a
	 * null id into the text "null", so a null id matches nothing unless such text is stored.
	 */
	private boolean hasParticipant(String participantId, String pollId) {
		boolean has = false;

		String query = "Select * from participants where participantid = ? and votingpollid = ?";

		Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query,
				new String[]{String.valueOf(participantId), String.valueOf(pollId)});
		if (cursor != null) {
			if (cursor.moveToNext())
				has = true;
			cursor.close();
		}
		return has;
	}

	/**
	 * Builds the poll-list request from the current event id and the device's ANDROID_ID, sent as
	 * "udid", with operation code 200001. The request goes into a Bundle under
	 * "votingRequestObject", the key onCreateLoader reads back.
	 */
	public void startLoading() {
		List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
		params.add(new ParcelableNameValuePair("eventid", CurrentEvent
				.getInstance().getEventId()));
		String deviceId = android.provider.Settings.Secure.getString(
				context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		params.add(new ParcelableNameValuePair("udid", deviceId));

		VotingRequestObject requestObject = new VotingRequestObject(params,
				true);
		AsyncInputOperations asyncInputOperations = new AsyncInputOperations(
				200001, requestObject);
		Bundle bundle = new Bundle();
		bundle.putParcelable("votingRequestObject", asyncInputOperations);

		// Uses the same number for the loader id and the operation code, so onLoadFinished's
		// switch on the loader id matches execute's case. An existing loader is restarted because
		// initLoader would keep that loader and its old arguments. forceLoad makes both branches
		// run the job right away.
		if (activity.getSupportLoaderManager().getLoader(
				200001) != null) {
			activity.getSupportLoaderManager()
					.restartLoader(200001, bundle, this)
					.forceLoad();
		} else {
			activity.getSupportLoaderManager()
					.initLoader(200001, bundle, this)
					.forceLoad();
		}
	}

	/**
	 * With no arguments the loader gets a null input holder. A new instance built from the same
	 * fragment serves as the operation the loader executes.
	 */
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		AsyncInputOperations taskInputHolder = null;

		if (args != null) {
			taskInputHolder = args.getParcelable("votingRequestObject");
		}
		return new AsyncOperationLoader<Object>(activity,
				new VotingLoaderCallbacks(this.fragment), taskInputHolder);

	}

	/**
	 * Handles only loader 200001 and accepts status "200" from the server or "dbsuccess" from the
	 * local table, ignoring case. The result is stored as the poll list, and a "200" reply whose
	 * data failed to decode passes with a null result. PollsFragment receives the full callback
	 * with the raw data, the feed and session fragments only refresh, and any other status
	 * notifies nobody.
	 */
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		VotingResponseObject responseObject;
		switch (loader.getId()) {
			case 200001:
				if (data != null) {
					responseObject = (VotingResponseObject) data;
					if (responseObject != null
							&& responseObject.getStatus() != null
							&& (responseObject.getStatus().equalsIgnoreCase(
							"200") || responseObject.getStatus().equalsIgnoreCase(
							"dbsuccess"))) {
						pollObjects = (List<PollObject>) responseObject
								.getResult();

						if (fragment instanceof PollsFragment) {
							((PollsFragment) fragment)
									.onLoadFinished(loader, data);
						} else if (fragment instanceof FeedContentFragment) {
							((FeedContentFragment) fragment).refreshPolls();
						} else if (fragment instanceof SessionDetailFragment) {
							((SessionDetailFragment) fragment).refreshPolls();
						}
					}
				}
		}
	}

	/**
	 * Does nothing on reset, so pollObjects keeps the last accepted list.
	 */
	@Override
	public void onLoaderReset(Loader<Object> arg0) {
	}
}
