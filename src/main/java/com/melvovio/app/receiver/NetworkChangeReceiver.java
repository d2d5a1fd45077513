/*
 * Handles connectivity-change broadcasts. It rebroadcasts the new state as a package-prefixed
 * connected or disconnected action. On connect it starts each pending upload: form submissions,
 * leads, the scavenger hunt queue and check-ins. isConnected reads the active network from
 * ConnectivityManager, and isQueueEmpty sums the pending rows across those same queues to tell
 * whether anything still waits to go out.
 */
package com.melvovio.app.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.melvovio.app.modules.checkin.selfservice.CheckInSync;
import com.melvovio.app.modules.forms.FormSubmitThread;
import com.melvovio.app.modules.form.FormManager;
import com.melvovio.app.modules.leads.scan.LeadScanner;
import com.melvovio.app.modules.scavengerhunt.ReminderScheduler;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.database.DatabaseHelper;

public class NetworkChangeReceiver extends WakefulBroadcastReceiver {
	public static String ConnectedAction = "network_changed_connected", DisconnectedAction = "network_changed_disconnected";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			boolean isConnected = isConnected(context);
			if(context != null){
				// The action is the package name plus a suffix, so a package a.b yields
				// a.b.network_changed_connected, and only receivers registered for that exact
				// string get it.
				Intent broadcast = new Intent(context.getPackageName()+"."+(isConnected?ConnectedAction:DisconnectedAction));
				context.sendBroadcast(broadcast);
			}
			if(isConnected){
				// Called only for its side effect, before the sync calls below that query the
				// database.
				DatabaseHelper.getInstance(context);
				
				// Submit pending form submissions
				FormSubmitThread formSubmitThread = new FormSubmitThread(context);
				formSubmitThread.start();
				new FormManager().submitPendingAsync(context);

				// Submit pending leads
				LeadScanner.syncLeads(context, null, 65);

				ReminderScheduler.startUpload(context);

				// Submit pending check-ins to server
				CheckInSync.syncCheckIns(context, false);
			}
		}
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetInfo != null && activeNetInfo.isConnected());
	}

	/**
	 * Adds the five counts and compares the total to zero, so one pending row in any queue returns
	 * false; scavenger hunt rows count only for the current event id.
	 */
	public static boolean isQueueEmpty(Context context) {
		// All pending queues together must be empty
		return DatabaseHelper.countRows("formsubmission")
				+ new FormManager().countPendingSubmissions()
				+ DatabaseHelper.queryAll("leads", "synced", "0").size()
				+ DatabaseHelper.countRows("scavengerhunt_queue", "eventid",
						CurrentEvent.getInstance().getEventId())
				+ DatabaseHelper.queryAll("checkins", "synced", "0").size() == 0;
	}

}
