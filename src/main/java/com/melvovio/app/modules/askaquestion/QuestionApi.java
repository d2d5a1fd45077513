/*
 * Carries out question operations for an event by posting request parameters to a remote API,
 * reading the JSON reply, and mirroring the outcome into the local "question" and "registrant"
 * tables. execute picks a private handler from the operation code. Most handlers post, parse
 * through parseJson, check that status is "200" and error is empty, then copy fields from the
 * reply's data object into a DataRow returned to the caller and into ContentValues written to the
 * row with the matching id. The update handlers return a DataRow on success, the server's error
 * string on a rejected reply, or null when no reply or no parseable JSON came back, so callers
 * must check the runtime type. Two handlers only read the local database through SQL carried in
 * the request, and getQuestions refreshes the cache from the server and hands the parsed rows back
 * attached to the request.
 */
package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DataSource so that execute is the single entry point. Every network handler below
 * repeats the same post, parse, check, copy and write sequence, so a change to the reply format
 * usually has to be made in each one.
 */
public class QuestionApi implements DataSource{

	/**
	 * Passed to every ApiClient.post call; it is set once in the constructor and not reassigned
	 * afterwards.
	 */
	private Context context;

	/**
	 * Stores the given context as is for all later API calls; nothing here checks it for null.
	 */
	public QuestionApi(Context context)
	{
		this.context = context;
	}

	/**
	 * Reads the whole stream as UTF-8 and parses it as one JSON object. Returns null when reading
	 * fails or the text is not a JSON object, for example an HTML error page, so callers treat
	 * null as no usable reply. The finally block closes the stream in every case, so callers must
	 * not read from it again.
	 */
	private JSONObject parseJson(InputStream response) {

		JSONObject jsonObj = null;
		try{

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(response,"UTF-8"));
			String line = null; 
			StringBuilder builder = new StringBuilder();
			// readLine strips line endings, which JSON does not need between tokens, so the joined
			// text parses the same as the text that was sent.
			while ((line = reader.readLine()) != null) 
			{
				builder.append(line); 
			} 
			String urlresponse = builder.toString();
			jsonObj = new JSONObject(urlresponse);
		} 
		catch (IOException e) 
		{
			AppConfig.Logger.log(e.getMessage());
		}
		catch (JSONException e) 
		{
			AppConfig.Logger.log(e.getMessage());
		}
		finally
		{
			try {
				response.close();
			} catch (IOException e) {
				AppConfig.Logger.log(e.getMessage());
			}
		}

		return jsonObj;
	}

	/**
	 * The payload is cast before dispatch, so every operation, including the fetch handled by
	 * getQuestions, needs a QuestionRequestObject payload or a ClassCastException is thrown here.
	 * An unknown operation code returns null, the same value a handler returns when the server
	 * gives no reply.
	 */
	@Override
	public Object execute(AsyncInputOperations input) {
		
		QuestionRequestObject r1 = (QuestionRequestObject) input.getPayload();
		
		switch (input.getOperationCode()) {
		case 10001:
			// Unlike the other network handlers, addQuestion returns the raw parsed JSON reply
			// rather than a DataRow or an error string.
			return  addQuestion(r1);
		case 10002:
			return  loadQuestionsFromDb(r1);
			
		case 10004:
			return  addLike(r1);
		case 10005:
			return  removeLike(r1);
		case 10006:
			return  addDislike(r1);
		case 10007:
			return  removeDislike(r1);
		case 10008:
			return  markAnswered(r1);
		case 10009:
			return  approveQuestion(r1);
		case 10010:
			return  denyQuestion(r1);
		case 10011:
			return  sendToSpeaker(r1);
		case 10012:
			return  showOnExternalScreen(r1);
		case 10013:
			return  deleteQuestion(r1);			
		case 10016:
			return  removeFromExternalScreen(r1);
		case 100014:
			return  sendAnswer(r1);
		case 100015:
			return  listQuestionsFromDb(r1);
		case 100018:
			return  pullBackFromSpeaker(r1);
		case 100017:
			return  markUnanswered(r1);

		// getQuestions receives the whole input rather than the cast payload and casts it again
		// itself.
		case 10003:
			return  getQuestions(input);
			default:
				return null;
		}
		
	}

	/**
	 * Posts the request pairs to question/addlike and, on success, stores the returned like and
	 * dislike counts with like_dislike set to "like", both in the returned DataRow and in the
	 * local question row. A reply such as {"status":"403","error":"denied"} returns the string
	 * "denied"; no reply or non-JSON text returns null.
	 */
	private Object addLike(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		// The pair collection is copied into a new ArrayList before posting, so the request
		// object's own collection is not handed to ApiClient.
		InputStream response = ApiClient.post(
				"question/addlike",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

		if (response != null) {
			
			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {


				// optString gives "" for a missing key, so a reply without status falls into the
				// error branch and a reply without error counts as having no error.
				String status = jobj.optString("status");
				String error = jobj.optString("error");
				// The DataRow is created before the status check, so a parseable reply that passes
				// the check always yields a non-null row, which holds no fields when data is
				// absent.
				result = new DataRow();

				// Stays "" when data is missing or parsing throws; the update below then runs with
				// id "" and whatever cv holds at that point.
				String question_id = "";

				if (status.equalsIgnoreCase("200")&& error.equalsIgnoreCase("")) {

					try {

						// optJSONObject returns null for a missing or non-object data value, which
						// skips the copy and leaves both result and cv empty.
						JSONObject data = jobj.optJSONObject("data");
						if (data != null) {
							question_id = data.optString("questionid");
							String registrant_id = data
									.optString("registrant");
							String like_count = data.optString("likecount");

							String dislike_count = data
									.optString("dislikecount");

							result.map.put("id", question_id);

							result.map.put("like_count", like_count);
							result.map.put("dislike_count", dislike_count);
							
							result.map.put("like_dislike", "like");
							
							cv.put("like_dislike", "like");
							cv.put("like_count", like_count);
							cv.put("dislike_count", dislike_count);

						}

					} catch (Exception e) {

						AppConfig.Logger.logTagged("Ask a question",
								"Error while parsing Question ADD LIKE " + e.getMessage());

					}
					// The local update has its own try after parsing, so a parsing failure still
					// lets it run with a partly filled cv, and a database failure is only logged
					// while the caller still gets the row built from the reply.
					try {
						
						DatabaseHelper.updateRow("question", cv, "id=?",
								new String[] { question_id });

					} catch (Exception e) {
						AppConfig.Logger.logTagged("Ask a question",
								"Error while updating db Question ADD LIKE " + e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question", "Error code question add like api status:" + status
							+ "error: " + error);

					// The error string is returned in place of the row, so callers tell success
					// from a rejection by the returned type.
					return error;
				}
			}
		}

		return result;
	}
	
	/**
	 * Mirrors addLike against question/removelike but clears the vote: the returned row maps
	 * like_dislike to null while the table gets "", so code reading this field must handle both
	 * null and empty.
	 */
	private Object removeLike(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		InputStream response = ApiClient.post(
				"question/removelike",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

		if (response != null) {

			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {
				

				String status = jobj.optString("status");
				String error = jobj.optString("error");
				result = new DataRow();

				String question_id = "";

				if (status.equalsIgnoreCase("200")
						&& error.equalsIgnoreCase("")) {
					try {

						JSONObject data = jobj.optJSONObject("data");
						if (data != null) {
							question_id = data.optString("questionid");
							String registrant_id = data
									.optString("registrant");
							String like_count = data.optString("likecount");

							String dislike_count = data
									.optString("dislikecount");

							result.map.put("id", question_id);

							result.map.put("like_count", like_count);
							result.map.put("dislike_count", dislike_count);
							
							result.map.put("like_dislike", null);
							
							cv.put("like_dislike", "");
							cv.put("like_count", like_count);
							cv.put("dislike_count", dislike_count);

						}

					} catch (Exception e) {

						AppConfig.Logger.logTagged(
								"Ask a question",
								"Error while parsing Question REMOVE LIKE "
										+ e.getMessage());

					}
					try {

						DatabaseHelper.updateRow("question", cv, "id=?",
								new String[] { question_id });

					} catch (Exception e) {
						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while updating db Question REMOVE LIKE "
												+ e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question",
							"Error code remove like api status:" + status
									+ "error: " + error);

					return error;
				}
			}
		}

		return result;
	}
	
	/**
	 * Same flow as removeLike against question/removedislike; clearing uses the same null in the
	 * row and "" in the table, so after either removal the local row no longer records which vote
	 * was cast.
	 */
	private Object removeDislike(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		InputStream response = ApiClient.post(
				"question/removedislike",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

		if (response != null) {

			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {
				
				

				String status = jobj.optString("status");
				String error = jobj.optString("error");
				result = new DataRow();

				String question_id = "";

				if (status.equalsIgnoreCase("200")
						&& error.equalsIgnoreCase("")) {

					try {

						JSONObject data = jobj.optJSONObject("data");
						if (data != null) {
							question_id = data.optString("questionid");
							String registrant_id = data
									.optString("registrant");
							String like_count = data.optString("likecount");

							String dislike_count = data
									.optString("dislikecount");

							result.map.put("id", question_id);

							result.map.put("like_count", like_count);
							result.map.put("dislike_count", dislike_count);
							
							result.map.put("like_dislike", null);
							
							cv.put("like_dislike", "");
							cv.put("like_count", like_count);
							cv.put("dislike_count", dislike_count);

						}

					} catch (Exception e) {

						AppConfig.Logger.logTagged(
								"Ask a question",
								"Error while parsing Question REMOVE DISLIKE "
										+ e.getMessage());

					}
					try {

						DatabaseHelper.updateRow("question", cv, "id=?",
								new String[] { question_id });

					} catch (Exception e) {
						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while updating db Question REMOVE DISLIKE "
												+ e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question",
							"Error code question remove dislike api status: "
									+ status + "error: " + error);

					return error;
				}
			}
		}

		return result;
	}
	
	
	/**
	 * Posts to question/markanswered and copies the isanswered value from data into
	 * question_isanswered exactly as the server sends it; the value is not forced to a fixed flag
	 * here, so the local row follows whatever the server reports.
	 */
	private Object markAnswered(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		InputStream response = ApiClient.post(
				"question/markanswered",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

		if (response != null) {

			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {
				

				String status = jobj.optString("status");
				String error = jobj.optString("error");
				result = new DataRow();

				String question_id = "";

				if (status.equalsIgnoreCase("200")
						&& error.equalsIgnoreCase("")) {

					try {

						JSONObject data = jobj.optJSONObject("data");
						if (data != null) {
							question_id = data.optString("questionid");
							String isAnswered = data
									.optString("isanswered");

							result.map.put("id", question_id);

							result.map.put("question_isanswered", isAnswered);

							cv.put("question_isanswered", isAnswered);

						}

					} catch (Exception e) {

						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while parsing Question Mark Answered "
												+ e.getMessage());

					}
					
					try {
						DatabaseHelper.updateRow("question", cv,
								"id=?", new String[] { question_id });

					} catch (Exception e) {
						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while updating db Question MARK ANSWERED "
												+ e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question",
							"Error code question mark answered api status:"
									+ status + "error: " + error);

					return error;
				}
			}
		}

		return result;
	}
	

	/**
	 * Posts to question/approve and stores the server's questionstatus in question_questionstatus.
	 * Approve, deny, send to speaker and pull back all write this same column from the reply and
	 * differ only in endpoint and log text.
	 */
	private Object approveQuestion(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		InputStream response = ApiClient.post(
				"question/approve",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

		if (response != null) {

			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {
				

				String status = jobj.optString("status");
				String error = jobj.optString("error");
				result = new DataRow();

				String question_id = "";

				if (status.equalsIgnoreCase("200")
						&& error.equalsIgnoreCase("")) {

					try {

						JSONObject data = jobj.optJSONObject("data");
						if (data != null) {

							question_id = data.optString("questionid");
							String question_status = data
									.optString("questionstatus");
							result.map.put("id", question_id);
							result.map.put("question_questionstatus",question_status);
							cv.put("question_questionstatus", question_status);

						}

					} catch (Exception e) {

						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while parsing Question Approved status "
												+ e.getMessage());

					}
					try {

						DatabaseHelper.updateRow("question", cv,
								"id=?", new String[] { question_id });

					} catch (Exception e) {
						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while updating db Question Approved status "
												+ e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question",
							"Error code question approved api status: "
									+ status + "error: " + error);

					return error;
				}
			}
		}

		return result;
	}

	/**
	 * Same flow as approveQuestion against question/deny; the stored questionstatus is whatever
	 * the server returns, not a value chosen here.
	 */
	private Object denyQuestion(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		InputStream response = ApiClient.post(
				"question/deny",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

		if (response != null) {

			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {
				

				String status = jobj.optString("status");
				String error = jobj.optString("error");
				result = new DataRow();

				String question_id = "";

				if (status.equalsIgnoreCase("200")
						&& error.equalsIgnoreCase("")) {

					try {

						JSONObject data = jobj.optJSONObject("data");
						if (data != null) {
							question_id = data.optString("questionid");
							String question_status = data
									.optString("questionstatus");

							result.map.put("id", question_id);

							result.map.put("question_questionstatus", question_status);

							cv.put("question_questionstatus", question_status);

						}

					} catch (Exception e) {

						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while parsing Question deny status "
												+ e.getMessage());

					}
					try {

						DatabaseHelper.updateRow("question", cv,
								"id=?", new String[] { question_id });

					} catch (Exception e) {
						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while updating db Question deny status "
												+ e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question",
							"Error code question deny api status: "
									+ status + "error: " + error);

					return error;
				}
			}
		}

		return result;
	}
	
	
	/**
	 * Posts to question/sendtospeaker and stores the returned questionstatus; pullBackFromSpeaker
	 * writes the same column when a question is taken back.
	 */
	private Object sendToSpeaker(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		InputStream response = ApiClient.post(
				"question/sendtospeaker",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

		if (response != null) {

			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {

				String status = jobj.optString("status");
				String error = jobj.optString("error");
				result = new DataRow();

				String question_id = "";

				if (status.equalsIgnoreCase("200")
						&& error.equalsIgnoreCase("")) {

					try {

						JSONObject data = jobj.optJSONObject("data");
						if (data != null) {

							question_id = data.optString("questionid");
							String question_status = data
									.optString("questionstatus");
							result.map.put("id", question_id);

							result.map.put("question_questionstatus",
									question_status);

							cv.put("question_questionstatus", question_status);

						}

					} catch (Exception e) {

						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while parsing response Send to speaker "
												+ e.getMessage());

					}
					try {

						DatabaseHelper.updateRow("question", cv,
								"id=?", new String[] { question_id });

					} catch (Exception e) {
						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while updating db Question Send to speaker status "
												+ e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question",
							"Error code send to speaker api status: "
									+ status + " error: " + error);

					return error;
				}
			}
		}

		return result;
	}
	
	/**
	 * Posts to question/showonexternalscreen and, on success, sets question_showonexternalscreen
	 * to the literal "1" locally instead of reading a value from the reply; only questionid is
	 * taken from data.
	 */
	private Object showOnExternalScreen(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		InputStream response = ApiClient.post(
				"question/showonexternalscreen",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

		if (response != null) {

			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {

				String status = jobj.optString("status");
				String error = jobj.optString("error");
				result = new DataRow();

				String question_id = "";

				if (status.equalsIgnoreCase("200")
						&& error.equalsIgnoreCase("")) {

					try {

						JSONObject data = jobj.optJSONObject("data");
						if (data != null) {
							question_id = data.optString("questionid");
							
							result.map.put("id", question_id);

							result.map.put("question_showonexternalscreen", "1");

							cv.put("question_showonexternalscreen", "1");

						}

					} catch (Exception e) {

						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while parsing response Send to screen "
												+ e.getMessage());

					}
					try {

						DatabaseHelper.updateRow("question", cv,
								"id=?", new String[] { question_id });

					} catch (Exception e) {
						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while updating db Question  Send to screen status "
												+ e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question",
							"Error code Send to screen api status: "
									+ status + "error: " + error);

					return error;
				}
			}
		}

		return result;
	}

	
	/**
	 * Posts to question/delete and, on success, removes the local row with the returned id rather
	 * than updating it. The returned DataRow holds only the id, and cv is never filled.
	 */
	private Object deleteQuestion(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		InputStream response = ApiClient.post(
				"question/delete",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				this.context, r1.isFlag());

		if (response != null) {

			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {

				String status = jobj.optString("status");
				String error = jobj.optString("error");
				result = new DataRow();

				String question_id = "";

				if (status.equalsIgnoreCase("200")
						&& error.equalsIgnoreCase("")) {

					try {

						// getJSONObject throws when data is missing, unlike the optJSONObject used
						// by the other handlers; the catch logs it, question_id stays "" and the
						// delete below runs with that value.
						JSONObject data = jobj.getJSONObject("data");
						if (data != null) {
							question_id = data.optString("questionid");
							
							
							result.map.put("id", question_id);

						}

					} catch (Exception e) {

						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while parsing  response question delete "
												+ e.getMessage());

					}
					try {
						DatabaseHelper.deleteWhereEquals("question", "id", question_id);
					} catch (Exception e) {
						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while updating db Question  delete "
												+ e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question",
							"Error code delete question api status: "
									+ status + "error: " + error);

					return error;
				}
			}
		}

		return result;
	}
	
	/**
	 * Counterpart of showOnExternalScreen: posts to question/removedfromexternalscreen and writes
	 * the literal "0", so these two handlers set that column locally only to "0" or "1".
	 */
	private Object removeFromExternalScreen(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		InputStream response = ApiClient.post(
				"question/removedfromexternalscreen",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

		if (response != null) {

			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {
				
				String status = jobj.optString("status");
				String error = jobj.optString("error");
				result = new DataRow();

				String question_id = "";

				if (status.equalsIgnoreCase("200")
						&& error.equalsIgnoreCase("")) {

					try {

						JSONObject data = jobj.optJSONObject("data");
						if (data != null) {
							question_id = data.optString("questionid");
							
							result.map.put("id", question_id);

							result.map.put("question_showonexternalscreen", "0");

							cv.put("question_showonexternalscreen", "0");

						}

					} catch (Exception e) {

						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while parsing response remove from  screen "
												+ e.getMessage());

					}
					try {

						DatabaseHelper.updateRow("question", cv,
								"id=?", new String[] { question_id });

					} catch (Exception e) {
						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while updating db Question  remove from  screen status "
												+ e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question",
							"Error code remove question from screen api status: "
									+ status + "error: " + error);

					return error;
				}
			}
		}

		return result;
	}
	
	
	/**
	 * Posts to question/answer and stores three fields. isanswered is read from the data object,
	 * while answer and answeredtimestamp are read from the top level of the reply; a key missing
	 * there gives "" through optString, and that "" is written to the table.
	 */
	private Object sendAnswer(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		InputStream response = ApiClient.post(
				"question/answer",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

		if (response != null) {
			
			

			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {
				
				

				String status = jobj.optString("status");
				String error = jobj.optString("error");
				result = new DataRow();

				String question_id = "";

				if (status.equalsIgnoreCase("200")
						&& error.equalsIgnoreCase("")) {

					try {

						JSONObject data = jobj.optJSONObject("data");
						if (data != null) {
							question_id = data.optString("questionid");

							String isAnswered = data
									.optString("isanswered");
							String answer = jobj.optString("answer");
							String answeredtimestamp = jobj
									.optString("answeredtimestamp");

							result.map.put("id", question_id);

							result.map.put("question_answer", answer);
							result.map.put("question_isanswered",
									isAnswered);
							result.map.put("question_answeredtimestamp",
									answeredtimestamp);

							cv.put("question_answer", answer);
							cv.put("question_isanswered", isAnswered);
							cv.put("question_answeredtimestamp",
									answeredtimestamp);

						}

					} catch (Exception e) {

						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while parsing send answer response "
												+ e.getMessage());

					}
					try {
						DatabaseHelper.updateRow("question", cv,
								"id=?", new String[] { question_id });

					} catch (Exception e) {
						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while updating db send answer response "
												+ e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question",
							"Error code send answer of question api status: "
									+ status + "error: " + error);

					return error;
				}
			}
		}

		return result;
	}

	
	/**
	 * Same flow as addLike against question/adddislike, with like_dislike set to "dislike" in both
	 * the returned row and the table; both counts are taken from the reply, not adjusted locally.
	 */
	private Object addDislike(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		InputStream response = ApiClient.post(
				"question/adddislike",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

		if (response != null) {
			
			

			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {

				String status = jobj.optString("status");
				String error = jobj.optString("error");
				result = new DataRow();

				String question_id = "";

				if (status.equalsIgnoreCase("200")
						&& error.equalsIgnoreCase("")) {

					try {

						JSONObject data = jobj.optJSONObject("data");
						if (data != null) {
							question_id = data.optString("questionid");
							String registrant_id = data
									.optString("registrant");
							String like_count = data.optString("likecount");

							String dislike_count = data
									.optString("dislikecount");

							result.map.put("id", question_id);

							result.map.put("like_count", like_count);
							result.map.put("dislike_count", dislike_count);
							
							result.map.put("like_dislike", "dislike");

							cv.put("like_dislike", "dislike");
							cv.put("like_count", like_count);
							cv.put("dislike_count", dislike_count);

						}

					} catch (Exception e) {

						AppConfig.Logger.logTagged("Ask a question", "Error while parsing Question ADD DISLIKE " + e.getMessage());

					}
					try {
						
						
						DatabaseHelper.updateRow("question", cv, "id=?", new String[] { question_id });

					} catch (Exception e) {
						AppConfig.Logger.logTagged("Ask a question", "Error while updating db Question ADD DISLIKE " + e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question", "Error code question dislike api status: " + status
							+ "error: " + error);

					return error;
				}
			}
		}

		return result;
	}


	
	/**
	 * Runs the SQL text carried in the request and turns each result row into a DataRow. Returns
	 * an empty list, never null, when the cursor is null or has no rows.
	 */
	private Object listQuestionsFromDb(QuestionRequestObject r1)
	{

			Cursor cc = null;
			// The query text is run as given with null bind arguments, so any values must already
			// be part of the SQL string.
			cc = DatabaseHelper.getDatabase().rawQuery(r1.getText(), null);

			List<DataRow> result = new ArrayList<DataRow>();

			if (cc != null) {

				// A new cursor sits before the first row, so the first moveToNext both tests for
				// emptiness and moves to row one; the do-while then reads each remaining row once.
				if (cc.moveToNext()) {
					do {
						DataRow row = new DataRow(cc);

						result.add(row);

					} while (cc.moveToNext());
				}
				cc.close();
			}

			return result;
	}
	
	
	/**
	 * Fetches questions from question/get, refreshes the local question and registrant tables from
	 * the reply, and returns the request object itself with the parsed question rows set as its
	 * attachment. Returns the server error string on a rejected reply, and null when there is no
	 * reply or it is not JSON.
	 */
	private Object getQuestions(AsyncInputOperations input) {

		List<DataRow> result = new ArrayList<DataRow>();

		QuestionRequestObject r1 = (QuestionRequestObject)input.getPayload();
		
    	InputStream response = ApiClient.post(
    			"question/get",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

    	
		if (response != null) {
			
			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {

				// read the session, speaker and offset from the request parameters
				String sessionID = "";
				String speakerID = "";
				String offset = "";

				// The loop stops at the first offset pair, so sessionid or speakerid pairs placed
				// after offset are not read and keep their "" default.
				for (ParcelableNameValuePair pair : r1.getQuestions()) {
					
					if (pair.getName().equalsIgnoreCase("sessionid")) {
						sessionID = pair.getValue();
					}
					if (pair.getName().equalsIgnoreCase("speakerid")) {
						speakerID = pair.getValue();
					}
					if (pair.getName().equalsIgnoreCase("offset")) {
						offset = pair.getValue();
						break;
					}

				}
				// clear the question database if offset is 0

				if (offset.equalsIgnoreCase("0")) {
					
					// An offset of "0" marks the first page, so cached questions for the session,
					// or for the speaker when no session id was sent, are deleted before new ones
					// are stored; sessionid "12" with offset "0" deletes every row whose
					// question_sessionid is "12". This runs before the status check, so a rejected
					// first-page reply still clears those rows.
					if(sessionID.length() > 0){
						try {

							DatabaseHelper.deleteWhereEquals("question", "question_sessionid",sessionID);

						} catch (Exception e) {

							AppConfig.Logger
									.logTagged(
											"Ask a question remove session id ",
											e.getMessage());

						}
					}
					else
					{
						try {

							// Reached with speakerID "" when neither id was sent, in which case
							// the delete matches rows whose question_speakerid is "".
							DatabaseHelper.deleteWhereEquals("question", "question_speakerid",speakerID);

						} catch (Exception e) {

							AppConfig.Logger
									.logTagged(
											"Ask a question remove speaker id ",
											e.getMessage());

						}
					}
				}
				
				String status = jobj.optString("status");
				String error = jobj.optString("error");

				if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
					
					try{
						
					// data comes from optJSONObject, so a missing data object makes the next call
					// throw a NullPointerException that the catch logs; result then stays the
					// empty list.
					JSONObject data = jobj.optJSONObject("data");
						JSONArray JSON_Questions = data.getJSONArray("question");
						
						 
				        result = parseQuestions(JSON_Questions);
				        
						// Registrants are read after the questions are parsed and stored, so a
						// missing or malformed registrant object leaves result filled and the
						// question table updated, with only the registrant save skipped.
						JSONObject registrants = data.getJSONObject("registrant");
						saveRegistrants(registrants);
					}catch (Exception e) {

						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while parsing getQuestion api  data "
												+ e.getMessage());

					}
					
				}
				
				else{
					AppConfig.Logger.logTagged("Ask a question", "Error code  get question api status: " + status
							+ "error: " + error);

					return error;
				}

				// The parsed rows travel back on the request object, so the caller gets its
				// original parameters and the list from one return value.
				r1.setAttachment(result);
				
				return r1;
			}
		}

		// Reached when there is no reply or it is not JSON; nothing is deleted then, because the
		// offset handling runs only after parsing succeeds.
		return null;
	}

	
	/**
	 * Posts the new question to question/add and returns the parsed reply as is, or null when
	 * there is no reply or it is not JSON. Status is not checked and nothing is written locally,
	 * so the caller must inspect status and error itself.
	 */
	private Object addQuestion(QuestionRequestObject r1) {

		JSONObject jobj = null;
		
		InputStream response = ApiClient.post(
				"question/add",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());
		
		if(response != null){
			jobj = parseJson(response);
		}
		
		return jobj;
	}
	
	
	/**
	 * Like listQuestionsFromDb but gated by the question settings row of the current event: when
	 * disableaskaquestionforspeakers is "1" the empty list is returned without running the query.
	 * A missing setting defaults to "0", so the query runs.
	 */
	private Object loadQuestionsFromDb(QuestionRequestObject r1)
	{	
			Cursor cc = null;
			List<DataRow> result = new ArrayList<DataRow>();
			
			
				DataRow questionSettings = DatabaseHelper
						.queryFirst("questionsettings", "eventid", CurrentEvent.getInstance()
								.getEventId());
	
				// disable ask a question
			if (questionSettings.getString("disableaskaquestionforspeakers","0").equals("1")) {
				return result;
			}

					cc = DatabaseHelper.getDatabase().rawQuery(r1.getText(), null);

					

							if (cc != null) {

								if (cc.moveToNext()) {
									do {
										DataRow row = new DataRow(cc);

										result.add(row);

									} while (cc.moveToNext());
								}
								cc.close();
							}

							

				return result;
		
	}




	/**
	 * Upserts each registrant in the reply's registrant object, whose values are objects under
	 * arbitrary keys; the key itself is not stored, only the registrant_id field inside each
	 * value. A row is updated when queryFirst returns one containing id, otherwise inserted. Each
	 * entry has its own try, so one bad entry is logged and the rest are still saved.
	 */
	private void saveRegistrants(JSONObject data) {

		Iterator<?> keys = data.keys();

		while (keys.hasNext()) {

			String key = (String) keys.next();
			try {
			// The cast throws ClassCastException when a value is not a JSON object; the catch then
			// skips that entry.
			JSONObject row = (JSONObject) data.get(key);
			
			ContentValues cv = new ContentValues();
			cv.put("id", row.optString("registrant_id"));
			cv.put("external_id",row.optString("registrant_external_id"));
			cv.put("eventid", row.optString("registrant_eventid"));
			cv.put("scancode", row.optString("registrant_scancode"));
			cv.put("name", row.optString("registrant_name"));
			cv.put("firstname", row.optString("registrant_firstname"));
			cv.put("imageurl", row.optString("registrant_imageurl"));
			cv.put("email", row.optString("registrant_email"));
			cv.put("company", row.optString("registrant_company"));
			
			DataRow registrant = DatabaseHelper.queryFirst("registrant", "id", row.optString("registrant_id"));
			
				if(registrant.contains("id")){
					DatabaseHelper.updateRow("registrant", cv, "id=?", new String[] { row.optString("registrant_id") });
				}else{

					
				DatabaseHelper.insertRow("registrant", cv);
				}
				
			} catch (Exception e) {

				AppConfig.Logger
						.logTagged("Ask a question",
								"Error while updating or inserting registrant data "
										+ e.getMessage());

			}
		}
	}



	/**
	 * Converts each element of the question array into both a DataRow for the caller and
	 * ContentValues for the question table, with the same keys in each. Only question_questionid
	 * and question_eventid are renamed, to id and eventid; every other field keeps its name from
	 * the reply. A null array yields an empty list.
	 */
	private List<DataRow> parseQuestions(JSONArray questionsArray) {
		
		ArrayList<DataRow> result = new ArrayList<DataRow>();

		int len = questionsArray == null ? 0 : questionsArray.length();

		for (int i = 0; i < len; i++) {

			try {
				
			JSONObject question = questionsArray.getJSONObject(i);

			DataRow row = new DataRow();
			ContentValues cv = new ContentValues();

			cv.put("id", question.optString("question_questionid"));
			// optString already returns a String, so toString does not change the value; missing
			// fields become "".
			row.map.put("id", question.optString("question_questionid").toString());
			
			cv.put("eventid", question.optString("question_eventid"));
			row.map.put("eventid", question.optString("question_eventid").toString());
			
			cv.put("question_registrantid", question.optString("question_registrantid"));
			row.map.put("question_registrantid", question.optString("question_registrantid").toString());
			
			cv.put("question_askedbyname",question.optString("question_askedbyname"));
			row.map.put("question_askedbyname",question.optString("question_askedbyname").toString());
			
			cv.put("question_askedbycompany",question.optString("question_askedbycompany"));
			row.map.put("question_askedbycompany",question.optString("question_askedbycompany").toString());
			
			cv.put("question_description",question.optString("question_description"));
			row.map.put("question_description",question.optString("question_description").toString());
			
			cv.put("question_answer",question.optString("question_answer"));
			row.map.put("question_answer",question.optString("question_answer").toString());
			
			cv.put("question_answeredtimestamp",question.optString("question_answeredtimestamp"));
			row.map.put("question_answeredtimestamp",question.optString("question_answeredtimestamp").toString());
			
			cv.put("question_questionstatus",question.optString("question_questionstatus"));
			row.map.put("question_questionstatus",question.optString("question_questionstatus").toString());
			
			cv.put("question_sessionid",question.optString("question_sessionid"));
			row.map.put("question_sessionid",question.optString("question_sessionid").toString());
			
			cv.put("question_speakerid",question.optString("question_speakerid"));
			row.map.put("question_speakerid",question.optString("question_speakerid").toString());
			
			cv.put("question_sortorder",question.optString("question_sortorder"));
			row.map.put("question_sortorder",question.optString("question_sortorder").toString());
			
			cv.put("question_anonymous",question.optString("question_anonymous"));
			row.map.put("question_anonymous",question.optString("question_anonymous").toString());
			
			cv.put("question_showonexternalscreen",question.optString("question_showonexternalscreen"));
			row.map.put("question_showonexternalscreen",question.optString("question_showonexternalscreen").toString());
			
			cv.put("question_isanswered",question.optString("question_isanswered"));
			row.map.put("question_isanswered",question.optString("question_isanswered").toString());
			
			cv.put("question_timestampcreated",question.optString("question_timestampcreated"));
			row.map.put("question_timestampcreated",question.optString("question_timestampcreated").toString());
			
			cv.put("question_isdeleted",question.optString("question_isdeleted"));
			row.map.put("question_isdeleted",question.optString("question_isdeleted").toString());
			
			cv.put("registrant_id",question.optString("registrant_id"));
			row.map.put("registrant_id",question.optString("registrant_id").toString());
			
			cv.put("like_count",question.optString("like_count"));
			row.map.put("like_count",question.optString("like_count").toString());
			
			cv.put("dislike_count",question.optString("dislike_count"));
			row.map.put("dislike_count",question.optString("dislike_count").toString());
			
			
			cv.put("like_dislike",question.optString("like_dislike"));
			
			row.map.put("like_dislike",question.optString("like_dislike").toString());
			
			// The row is added before the database write, so a failure in the write below is
			// logged while the question still appears in the returned list; a failure reading the
			// element skips it in both.
			result.add(row);
			
			// An existing local row, found through queryFirst containing id, is updated in place;
			// otherwise a new row is inserted.
			DataRow questionData = DatabaseHelper.queryFirst("question", "id", question.optString("question_questionid"));
			
			if(questionData.contains("id")){
				DatabaseHelper.updateRow("question", cv, "id=?", new String[] { question.optString("question_questionid") });
			}else{
				DatabaseHelper.insertRow("question", cv);
			}
			
			} catch (Exception e) {

				AppConfig.Logger
						.logTagged("Ask a question",
								"Error while updating or inserting question table "
										+ e.getMessage());

			}
		}
		 
		return result;
	}
	
	
	/**
	 * Reverses sendToSpeaker through question/pullbackfromspeaker, storing the returned
	 * questionstatus. Unlike most handlers it skips the local update when cv is empty, which
	 * happens when data is absent or parsing failed, so no update is attempted with id "".
	 */
	private Object pullBackFromSpeaker(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		InputStream response = ApiClient.post(
				"question/pullbackfromspeaker",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

		if (response != null) {

			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {

				String status = jobj.optString("status");
				String error = jobj.optString("error");
				result = new DataRow();

				String question_id = "";

				if (status.equalsIgnoreCase("200")
						&& error.equalsIgnoreCase("")) {

					try {

						JSONObject data = jobj.optJSONObject("data");
						if (data != null) {

							question_id = data.optString("questionid");
							String question_status = data.optString("questionstatus");
							result.map.put("id", question_id);

							result.map.put("question_questionstatus",
									question_status);

							cv.put("question_questionstatus", question_status);

						}

					} catch (Exception e) {

						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while parsing response pull from speaker "
												+ e.getMessage());

					}
					try {

						if(cv.keySet() != null && cv.keySet().size() > 0)
						{
						DatabaseHelper.updateRow("question", cv,
								"id=?", new String[] { question_id });
						}

					} catch (Exception e) {
						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while updating db Question pull from speaker status "
												+ e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question",
							"Error code Pull from speaker api status: "
									+ status + "error: " + error);

					return error;
				}
			}
		}

		return result;
	}

	/**
	 * Counterpart of markAnswered through question/markunanswered; the isanswered value still
	 * comes from the reply, and as in pullBackFromSpeaker the update runs only when cv holds a
	 * value.
	 */
	private Object markUnanswered(QuestionRequestObject r1) {

		DataRow result = null;
		ContentValues cv = new ContentValues();

		InputStream response = ApiClient.post(
				"question/markunanswered",
				new ArrayList<ParcelableNameValuePair>(r1.getQuestions()),
				context, r1.isFlag());

		if (response != null) {

			JSONObject jobj = null;

			jobj = parseJson(response);

			if (jobj != null) {
				
				

				String status = jobj.optString("status");
				String error = jobj.optString("error");
				result = new DataRow();

				String question_id = "";

				if (status.equalsIgnoreCase("200")
						&& error.equalsIgnoreCase("")) {

					try {

						JSONObject data = jobj.optJSONObject("data");
						if (data != null) {
							question_id = data.optString("questionid");
							String isAnswered = data
									.optString("isanswered");

							result.map.put("id", question_id);

							result.map.put("question_isanswered", isAnswered);

							cv.put("question_isanswered", isAnswered);

						}

					} catch (Exception e) {

						AppConfig.Logger.logTagged("Ask a question",
								"Error while parsing Question UnAnswered url "
										+ e.getMessage());

					}
					try {

						if(cv.keySet() != null && cv.keySet().size() > 0)
						{
						
						DatabaseHelper.updateRow("question", cv,
								"id=?", new String[] { question_id });
						
						}

					} catch (Exception e) {
						AppConfig.Logger
								.logTagged("Ask a question",
										"Error while updating db Question MARK UnAnswered "
												+ e.getMessage());

					}

				}

				else {
					AppConfig.Logger.logTagged("Ask a question",
							"Error code  question unAnswer api status: "
									+ status + "error: " + error);

					return error;
				}
			}
		}

		return result;
	}

	
	
	
}
