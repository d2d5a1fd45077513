/*
 * Keeps scavenger-hunt scan records in the local "scavengerhunt_queue" table and posts them to
 * "scavengerhunt/add" on a background thread. Each upload pass re-reads the whole queue, so rows
 * left by earlier failed posts are retried along with the new one. Passes run one at a time under
 * the class lock.
 */
package com.melvovio.app.modules.scavengerhunt;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.modules.favorites.EmailConfirmDialog;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReminderScheduler {
	
	public static void enqueue(Context context, String eventid, String catalogid) {

		ContentValues cv = new ContentValues();
		cv.put("appid", AppConfig.appId);
		cv.put("eventid", eventid);
		
		// userid is stored only when the user is logged in; otherwise the upload sends an empty
		// string.
		if(LoginChecker.isLoggedIn(context)) {
			cv.put("userid", LoginChecker.getUserId(context));
		}
		
		cv.put("email", EmailConfirmDialog.getEmail(context));
		cv.put("catalogid", catalogid);

		DatabaseHelper.insertRow("scavengerhunt_queue", cv);
		startUpload(context);
	} 
	
	public static void startUpload(Context context) {
		new UploadThread(context).start();
	}
	
	private static class UploadThread extends Thread {

		private Context context;
		
		public UploadThread(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
			super.run();
			synchronized (ReminderScheduler.class) {

			List<DataRow> rows = DatabaseHelper.queryAll("scavengerhunt_queue");
			
			//Upload all queued items one by one
			for(DataRow row : rows) {
						
				List<NameValuePair> nvp = new ArrayList<NameValuePair>();
				// A new id is made on every attempt, so a retried row is posted with a different
				// id.
				nvp.add(new BasicNameValuePair("id", UUID.randomUUID().toString()));
				nvp.add(new BasicNameValuePair("appid", AppConfig.appId));
				nvp.add(new BasicNameValuePair("eventid", row.getString("eventid")));
				nvp.add(new BasicNameValuePair("userid", row.getString("userid", "")));
				nvp.add(new BasicNameValuePair("email", row.getString("email", "")));
				nvp.add(new BasicNameValuePair("catalogid", row.getString("catalogid")));
			
				String answer = ApiClient.post("scavengerhunt/add", nvp, context);
			
				if (answer.equals("succes")) {
					
					// Deletion matches catalogid, so every queued row for that item is removed.
					// Rows without an exact "succes" answer stay queued for the next pass.
					DatabaseHelper.deleteWhereEquals("scavengerhunt_queue", "catalogid", row.getString("catalogid"));
				}
			}
			}
		}
	}
}
