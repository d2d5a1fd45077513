/*
 * Opens NewMessageActivity for an incoming message broadcast, but only when the package extra
 * equals this app's package and the id extra matches a stored message row. All extras are passed
 * on, and NEW_TASK is needed because a receiver has no activity task to start from.
 */
package com.melvovio.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;

public class NewMessageReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {

		final String pkg = intent.getStringExtra("package");
		final String id = intent.getStringExtra("id");
		
		Log.v("FRD_GCM",pkg);
		
		if(pkg.equals(context.getPackageName())) {
			DataRow row = DatabaseHelper.queryFirst("messages","id",id);
			if(row.isSet("id")){
				Intent i = new Intent(context, NewMessageActivity.class);
				i.putExtras(intent.getExtras());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);		
			}
		}
	}
}
