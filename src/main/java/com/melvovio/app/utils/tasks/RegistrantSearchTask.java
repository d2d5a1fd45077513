/*
 * Background search for registrants of the current event: the first execute argument is the search
 * text, sent with the event id and any extra pairs to an API path, and registrant rows from the
 * reply are written to the local database. onPreExecute notifies the listener and runs a delete on
 * tmp_registrant on the UI thread, search runs off it, and deliverResult maps the returned string
 * onto the listener. A null result calls onCancel and any string calls onBegin(result).
 */
package com.melvovio.app.utils.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.melvovio.app.listeners.Callbacks.CancelListener;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrantSearchTask extends AsyncTask<String, Void, String> {

	Activity activity;
	private String path;
	private List<BasicNameValuePair> params;
	CancelListener callback;
	
	public RegistrantSearchTask(CancelListener callback, Activity activity) {
		this.callback = callback;
		this.activity = activity;
	}

    public RegistrantSearchTask(CancelListener callback, Activity activity, String path, List<BasicNameValuePair> params) {
        this.callback = callback;
        this.activity = activity;
        this.path = path;
        this.params = params;
    }
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		callback.onBegin();
		DatabaseHelper.deleteWhereEquals("tmp_registrant", null, null);
	}
	
	@Override
	protected String doInBackground(String... params) {
		return search(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}
	
	/**
	 * Protected so subclasses can change how the result string is reported.
	 */
	protected void deliverResult(String result) {
		super.onPostExecute(result);
		if(result==null){
			callback.onCancel();
		} else {
			callback.onBegin(result);
		}
	}
	
	protected String search(String... params) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
		// execute must get at least one argument; with none, params[0] throws before the try and
		// is not caught here.
		data.add(new BasicNameValuePair("search", params[0]));

		if(this.params!=null){
            for (BasicNameValuePair basicnamevaluepair : this.params) {
                data.add(basicnamevaluepair);
            }
        }
		
		try {
			String jsonresponse = null;
			
			// Without an activity no request is made and the method falls through to "Something
			// went wrong".
			if(activity!=null){
				if(TextHelper.isBlank(path)){
                    path = "registrant/search";
				}
				
				String url = ApiClient.post(path, data, activity);
				JSONObject response = new JSONObject(url);
				if(response.getString("status").equals("200")){
					Object obj = response.get("data");
					// The reply's data is either an object carrying registrants and related
					// tables, or a bare array of registrants; any other type saves nothing.
					if(obj instanceof JSONObject){
						JSONObject dataobj = response.getJSONObject("data");
						if(dataobj.has("registrants")){
							if(dataobj.get("registrants") instanceof JSONArray){
								JSONArray registrantqueries = dataobj.getJSONArray("registrants");
								for (int i = 0; i < registrantqueries.length(); i++) {
									JSONObject registrantobj = registrantqueries.getJSONObject(i);
									JsonSyncHelper.saveRegistrant(registrantobj);
                                }
							}
						}
						
						if(dataobj.has("registrantcategories")){
							String[] s = {"registrantid", "categoryid"};
							// Each related table is written with its key columns and a matching
							// where clause; a value that is not a JSON array throws, which is
							// caught below after the registrants were already saved.
							JsonSyncHelper.insertAll("registrantcategory", dataobj.getJSONArray("registrantcategories"), "registrantid =? AND categoryid =?", s);
						}
						
						if(dataobj.has("registrantmetavalues")){
							JsonSyncHelper.insertAll("registrantmetavalue", dataobj.getJSONArray("registrantmetavalues"));
						}
						
						if(dataobj.has("registranteseatingdata")){
							String[] s = {"registrantid", "tableid", "seatnumber"};
							JsonSyncHelper.insertAll("registranteseatingdata", dataobj.getJSONArray("registranteseatingdata"), "registrantid =? AND tableid =? AND seatnumber=?", s);
						}
					} else if(obj instanceof JSONArray){
						JSONArray registrantqueries = response.getJSONArray("data");
						for (int i = 0; i < registrantqueries.length(); i++) {
							JSONObject registrantobj = registrantqueries.getJSONObject(i);
							JsonSyncHelper.saveRegistrant(registrantobj);
                        }
					}
					
					// Returns null after a 200 reply, which deliverResult reports through
					// onCancel.
					return jsonresponse;
				} else if(response.getString("status").equals("400")){
					return response.getString("error");
				}
			}
			
	    } catch (Exception e) {
	       e.printStackTrace();
	       // Parse, network or database errors return the exception's message, which may itself be
	       // null.
	       return e.getLocalizedMessage();
	    }
		
		// Reached without an activity or when the status is neither "200" nor "400".
		return "Something went wrong";
	}
}
