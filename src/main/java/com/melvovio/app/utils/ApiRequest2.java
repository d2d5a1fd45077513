/*
 * Sends one HTTP request to an API endpoint, can copy the tables in the JSON reply into local
 * database tables, and reports the reply to a Callback. Callers chain setters that fill the
 * parameter map, table aliases, per-table column values and table specs, then call run(). run()
 * starts an inner AsyncTask: onPreExecute shows the progress dialog and calls onStart, doRequest
 * sends the request and stores data in the background, and onPostExecute dismisses the dialog and
 * hands data or an error to the callback before onEnd. runSync calls doRequest on the calling
 * thread, so neither the dialog nor any callback method is invoked. rowCounts is filled during
 * parsing and read afterwards through getRowCounts.
 */
package com.melvovio.app.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melvovio.app.utils.database.DatabaseSchema;
import com.melvovio.app.utils.locale.Localization;

/**
 * A fluent builder for one API call. It can store the returned tables into the local database and
 * report the outcome through a Callback.
 */
public class ApiRequest2 {
	protected Context context;
	protected String url;
	protected HashMap<String, String> params;
	/**
	 * Records received per table name, keyed by the resolved name (after alias and singular
	 * lookup), plus "tmp_" keys for temp copies; written only in doRequest.
	 */
	protected HashMap<String, Integer> rowCounts;
	/**
	 * Maps a key of the reply's data object to a local table name; applied before the schema
	 * lookup.
	 */
	protected HashMap<String, String> tableAliases;
	/**
	 * Extra column values per resolved table name, passed to every insert into that table; a table
	 * with none added gets null.
	 */
	protected HashMap<String, ContentValues> columnValues;
	/**
	 * Looked up with the table name after alias and singular resolution, so the key given to
	 * addTableSpec must match that resolved name to take effect.
	 */
	protected HashMap<String, TableSpec> tableSpecs;
	/**
	 * Off by default; doRequest writes to the database only when this is true.
	 */
	protected boolean parseResults = false;
	protected boolean useTempTables = false;
	protected boolean showAlerts = true;
	protected boolean allowRedirects = true;
	protected Callback callback;
	protected HttpMethod method = HttpMethod.POST;
	private ProgressDialog progressDialog;
	/**
	 * Set to true by doRequest when the reply text is blank; this class never sets it to false.
	 */
	public boolean dataUpdated;
	
	public ApiRequest2(Context context, String url, HttpMethod method) {
		this.context = context;
		this.url = url;
		this.method = method;
		this.params = new HashMap<String, String>();
		this.rowCounts = new HashMap<String, Integer>();
		this.tableAliases = new HashMap<String, String>();
		this.columnValues = new HashMap<String, ContentValues>();
		this.tableSpecs = new HashMap<String, TableSpec>();
	}
	
	public ApiRequest2(Context context, String url) {
		this(context, url, HttpMethod.POST);
	}
	
	/**
	 * Gives null both for an absent key and for a key mapped to null.
	 */
	public String getParam(String key) {
		if (this.params.containsKey(key))
			return this.params.get(key);
		else
			return null;
	}
	
	public Map<String, Integer> getRowCounts() {
		return this.rowCounts;
	}
	
	/**
	 * Entries with a null key or value are skipped; pair order follows HashMap iteration, not the
	 * order params were added.
	 */
	public List<NameValuePair> toNameValuePairs() {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		
		for (Map.Entry<String, String> entry : this.params.entrySet()) {
			if (entry != null) {
	            Object key = entry.getKey();
	            Object value = entry.getValue();
	            if (key != null && value != null) {
	            	BasicNameValuePair bnvp = new BasicNameValuePair(key.toString(), value.toString());
	            	pairs.add(bnvp);
	            }
			}
		}
		
		return pairs;
	}
	
	public ApiRequest2 addParam(String key, String value) {
		this.params.put(key, value);
		return this;
	}
	
	/**
	 * Pairs go into the same map, so a later pair with an existing name replaces the earlier
	 * value.
	 */
	public ApiRequest2 addParams(List<BasicNameValuePair> params) {
		for (BasicNameValuePair bnvp : params) {
			this.params.put(bnvp.getName(), bnvp.getValue());
		}
		return this;
	}
	
	/**
	 * Merges into the table's existing ContentValues, so addColumnValue("orders","user","5")
	 * followed by addColumnValue("orders","shop","2") leaves one set holding both columns.
	 */
	public ApiRequest2 addColumnValue(String table, String column, String value) {
		ContentValues values;
		
		if (this.columnValues.containsKey(table)) {
			values = this.columnValues.get(table);
			if (values == null) values = new ContentValues();
		} else {
			values = new ContentValues();
		}
		
		values.put(column, value);
		this.columnValues.put(table, values);
		
		return this;
	}
	
	public ApiRequest2 addTableAlias(String alias, String tableName) {
		this.tableAliases.put(alias, tableName);
		return this;
	}
	
	public ApiRequest2 addTableSpec(String alias, String tableName, String[] columns) {
		this.tableSpecs.put(alias, new TableSpec(tableName, columns));
		return this;
	}
	
	/**
	 * attach gives the callback a back-reference readable through getOwner. With a null callback,
	 * onPostExecute also skips every showError call, so no alert appears.
	 */
	public ApiRequest2 setCallback(Callback callback) {
		this.callback = callback;
		if (this.callback != null) this.callback.attach(this);
		return this;
	}
	
	public ApiRequest2 enableParsing() {
		this.parseResults = true;
		return this;
	}
	
	public ApiRequest2 enableTempTables() {
		this.useTempTables = true;
		return this;
	}
	
	public ApiRequest2 disableAlerts() {
		this.showAlerts = false;
		return this;
	}
	
	public ApiRequest2 disableRedirects() {
		this.allowRedirects = false;
		return this;
	}
	
	public ApiRequest2 setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
		return this;
	}
	
	/**
	 * Each call creates a fresh task, so the same request can be run again; AsyncTask.execute is
	 * meant to be called from the main thread.
	 */
	public void run() {
		new RequestTask().execute();
	}
	
	public void runSync() {
		// Runs on the calling thread with no dialog, onStart, onEnd or reply dispatch; results are
		// seen only through rowCounts, dataUpdated and the database.
		new RequestTask().doRequest();
	}
	
	/**
	 * The alert depends on showAlerts, but onError is called either way; a failing show() is
	 * caught so the callback still runs.
	 */
	protected void showError(String message) {
		if (this.showAlerts) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setMessage(message);
			builder.setPositiveButton(Localization.getLocalizedValue(this.context, "general_alert_button_ok"), null);
			
			try {
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (this.callback != null) this.callback.onError(message);
	}
	
	/**
	 * Every default method only logs; subclasses override the ones they need.
	 */
	public abstract static class Callback {
		private ApiRequest2 owner;
		
		public void onStart() { Log.v("FRD_RequestCallback", "RequestCallback.start()"); }
		public void onEnd() { Log.v("FRD_RequestCallback", "RequestCallback.end()"); }
		public void onError(String message) { Log.v("FRD_RequestCallback", "RequestCallback.error() - " + message); }
		protected void onReceivedJsonObject(JSONObject jsonObject) throws JSONException { Log.v("FRD_RequestCallback", "RequestCallback.receivedJsonObject()"); }
		protected void onReceivedJsonArray(JSONArray jsonArray) { Log.v("FRD_RequestCallback", "RequestCallback.receivedJsonArray()"); }
		protected void onReceivedString(String data) { Log.v("FRD_RequestCallback", "RequestCallback.receivedString()"); }
		
		public void attach(ApiRequest2 owner) { this.owner = owner; }
		public ApiRequest2 getOwner() { return this.owner; }
	}
	
	public enum HttpMethod {
		POST, GET
	}
	
	/**
	 * Target table name and column list passed to JsonSyncHelper.insertAll in place of the default
	 * insert.
	 */
	private final static class TableSpec {
		private String tableName;
		private String[] columns;
		
		public TableSpec(String tableName, String[] columns) {
			this.tableName = tableName;
			this.columns = columns;
		}
		
		public String getTableName() { return this.tableName; }
		public String[] getColumns() { return this.columns; }
	}
	
	private class RequestTask extends AsyncTask<Void, Void, String> {
		private String url;
		
		public RequestTask() {
			this(ApiRequest2.this.url);
		}
		
		public RequestTask(String url) {
			this.url = url;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return doRequest(params);
		}
		
		/**
		 * Keys are checked in order status, httpstatus, results; the first present one decides.
		 * For example {"status":"404","results":{}} gives false, since status is checked before
		 * results.
		 */
		private boolean isSuccess(JSONObject result) {
			boolean status = false;
			try {
				if (result != null) {
					if (result.has("status")) {
						status = result.getString("status").equals("200");
					} else if (result.has("httpstatus")) {
						status = result.getString("httpstatus").equals("200");
					} else if (result.has("results")) {
						status = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return status;
		}
		
		/**
		 * POST passes allowRedirects to the client; GET does not take it.
		 */
		protected String doRequest(Void... params) {			
			String result;
			
			// Execute request and get result
			if (ApiRequest2.this.method == HttpMethod.POST) {
				result = ApiClient.post(this.url, toNameValuePairs(), ApiRequest2.this.context, ApiRequest2.this.allowRedirects);
			} else {
				result = ApiClient.get(this.url, toNameValuePairs(), ApiRequest2.this.context);
			}
			if(TextHelper.isBlank(result)) {
				dataUpdated = true;
			}
			// Automatically parse results into local database
			if (ApiRequest2.this.parseResults) {
				// A null or non-JSON reply makes this constructor throw; the catch below skips all
				// storing and the raw result is still returned.
				try {
					JSONObject resultSet = new JSONObject(result);
					if (isSuccess(resultSet)) {
						Object object = null;
						
						// Top-level "data" wins over "results"; results.data must be an array, or
						// getJSONArray throws and storing is skipped for the whole reply.
						if (resultSet.has("data")) {
							// "data"
							object = resultSet.get("data");
						} else if (resultSet.has("results")) {
							// "results" : { "data" : [ ] }
							JSONObject subResult = resultSet.getJSONObject("results");
							if (subResult.has("data")) {
								object = subResult.getJSONArray("data");
							}
						}
						
						// Only the object form is stored: each key names a table and its value
						// should be an array of records.
						if (object instanceof JSONObject) {
							/*******
							 * Parse each table (contains a JSONArray for each table)
							 ******/
							
							JSONObject tableCollection = (JSONObject)object;
							
							Iterator<String> iter = tableCollection.keys();
						    while (iter.hasNext()) {
						        String tableName = iter.next();
						        Log.v("FRD_PARSE", "Parsing "+tableName);
						        
						        // Each table has its own try, so one failing table does not stop
						        // the rest.
						        try {
						        	Object tableObject = tableCollection.get(tableName);
						        	
						        	if (tableObject instanceof JSONArray) {
						        		// Check table alias
						        		if (ApiRequest2.this.tableAliases.containsKey(tableName)) {
						        			tableName = ApiRequest2.this.tableAliases.get(tableName);
						        		}
						        		
						        		boolean supported = false;
						        		
						        		// On a miss the name is replaced by its singular form even
						        		// if that also misses, so the log below shows the singular
						        		// name.
						        		if (DatabaseSchema.tables.containsKey(tableName)) {
						        			supported = true;
						        		} else {
						        			// Try with singular version of the specified tablename
						        			tableName = TextHelper.singular(tableName);
						        			if (DatabaseSchema.tables.containsKey(tableName)) {
						        				supported = true;
						        			}
						        		}
						        		
						        		if (supported) {
						        			JSONArray tableArray = (JSONArray)tableObject;
						            		
							            	if (tableArray != null) {
							            		if (ApiRequest2.this.tableSpecs.get(tableName) == null) {
							            			// Insert records
									            	JsonSyncHelper.insertAll(tableName, tableArray, ApiRequest2.this.columnValues.get(tableName));
							            		} else {
							            			// Insert record using specification
							            			JsonSyncHelper.insertAll(tableName, tableArray, ApiRequest2.this.columnValues.get(tableName), ApiRequest2.this.tableSpecs.get(tableName).getTableName(), ApiRequest2.this.tableSpecs.get(tableName).getColumns());
							            		}
							            		
							            		// Two reply keys that resolve to the same table
							            		// overwrite each other's count; the later one
							            		// processed stays.
							            		ApiRequest2.this.rowCounts.put(tableName, tableArray.length());
							            		
							            		// Additionally, automatically insert records to temporary table
							            		if (ApiRequest2.this.useTempTables) {
							            			String tempTableName = "tmp_"+tableName;
							            			
							            			// Copies go only to tables listed in
							            			// tempEnabledTables, under a "tmp_" prefix, so
							            			// "orders" is also written to "tmp_orders".
							            			if (Arrays.asList(DatabaseSchema.tempEnabledTables).contains(tableName)) {
							            				if (ApiRequest2.this.tableSpecs.get(tableName) == null) {
									            			// Insert records
											            	JsonSyncHelper.insertAll(tempTableName, tableArray, ApiRequest2.this.columnValues.get(tableName));
									            		} else {
									            			// Insert record using specification
									            			JsonSyncHelper.insertAll(tempTableName, tableArray, ApiRequest2.this.columnValues.get(tableName), ApiRequest2.this.tableSpecs.get(tableName).getTableName(), ApiRequest2.this.tableSpecs.get(tableName).getColumns());
									            		}
									            		
									            		ApiRequest2.this.rowCounts.put(tempTableName, tableArray.length());
							            			}
							            		}
							            	}
							            	
							            	Log.v("FRD_PARSE", "Automatically stored "+tableArray.length()+" items in the '"+tableName+"' table");
						        		} else {
						        			Log.v("FRD_PARSE", "Unable to parse "+tableName);
						        		}
						        	}
						        } catch (Exception e) { e.printStackTrace(); }
						    }
						} else if (object instanceof JSONArray) {
							// A single table is not parsed
						}
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
			
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Shown only if not already visible, so a dialog the caller showed is reused.
			if (ApiRequest2.this.progressDialog != null) {
				if (!ApiRequest2.this.progressDialog.isShowing())
					ApiRequest2.this.progressDialog.show();
			}
			
			if (ApiRequest2.this.callback != null) ApiRequest2.this.callback.onStart();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			//Stop progressbar
			if (ApiRequest2.this.progressDialog != null) {
				if (ApiRequest2.this.progressDialog.isShowing())
					ApiRequest2.this.progressDialog.dismiss();
			}
			
			// Null or empty text gives the connection error; whitespace-only text instead fails
			// JSON parsing and gives the generic error.
			if (result != null && !result.equals("")) {
				try {
					JSONObject resultSet = new JSONObject(result);
					boolean status = false;
					
					// Same key precedence as isSuccess.
					if (resultSet.has("status")) {
						status = resultSet.getString("status").equals("200");
					} else if (resultSet.has("httpstatus")) {
						status = resultSet.getString("httpstatus").equals("200");
					} else if (resultSet.has("results")) {
						status = true;
					}
					
					// Handle data
					if (status) {
						Object object = null;
						
						if (resultSet.has("data")) {
							// "data"
							object = resultSet.get("data");
						} else if (resultSet.has("results")) {
							// "results" : { "data" : [ ] }
							JSONObject subResult = resultSet.getJSONObject("results");
							if (subResult.has("data")) {
								object = subResult.getJSONArray("data");
							}
						}
						
						// Dispatch by type of the data value; with no data at all,
						// onReceivedString gets an empty string.
						if (object instanceof JSONObject) {
							// Returns JSONObject
							if (ApiRequest2.this.callback != null) {
								ApiRequest2.this.callback.onReceivedJsonObject((JSONObject)object);
							}
						} else if (object instanceof JSONArray) {
							// Returns JSONArray
							if (ApiRequest2.this.callback != null) {
								ApiRequest2.this.callback.onReceivedJsonArray((JSONArray)object);
							}
						} else {
							// Returns String
							if (ApiRequest2.this.callback != null) {
								ApiRequest2.this.callback.onReceivedString(object != null ? object.toString() : "");
							}
						}
					} else {
						// On failure, login settings found under data.checklogin are still stored
						// before the error is reported.
						if (resultSet.has("data")) {
							Object object = resultSet.get("data");
							
							if (object instanceof JSONObject) {
								JSONObject dataObject = (JSONObject)object;
								
								if (dataObject.has("checklogin")) {
									JSONObject loginObject = dataObject.getJSONObject("checklogin");
									
									if (loginObject.has("settings")) {
										Log.v("FRD_USERMODULE", "Saved settings after incorrect login");
										JSONObject settingsObject = loginObject.getJSONObject("settings");
										JsonSyncHelper.insertObject("usermodulesettings", settingsObject);
									}
								}
							}
						}
						
						// A reply without an "error" key makes getString throw, and the catch
						// below shows the generic message instead.
						if (ApiRequest2.this.callback != null) showError(resultSet.getString("error"));
					}
				} catch (Exception e) { e.printStackTrace(); if (ApiRequest2.this.callback != null) showError(Localization.getLocalizedValue(ApiRequest2.this.context, "general_alert_message_something_wrong")); }
			} else {
				if (ApiRequest2.this.callback != null) showError(Localization.getLocalizedValue(ApiRequest2.this.context, "general_alert_message_please_check_your_connection"));
			}
			// Runs after every branch, including errors and exceptions thrown by the receive
			// callbacks, as long as a callback is set.
			if (ApiRequest2.this.callback != null) ApiRequest2.this.callback.onEnd();
		}
	}
}
